/*
 * Mutable holder of two long values in public fields.
 */
package com.BrasaLin.Job;

/**
 * pair of long values
 *
 */
public class LongPair {

	public long first = 0;
	public long second = 0;
	
	public LongPair(long first, long second)
	{
		this.first = first;
		this.second = second;
	}
	
}
