package com.BrasaLin.Job;

/**
 * A name with a numeric count.
 *
 */
public class NameCount 
{
	/**
	 * Plain public fields. The constructor always sets both.
	 */
	public String name = "";
	public long count = 0;
	
	
	public NameCount(String name, long count)
	{
		this.name = name;
		this.count = count;
	}
	
	
	
}
