/*
 * Holds a sample count and five float sums that add merges field by field; pack stores two ints in
 * one long as x*100000000+y, so pack(3,42) is 300000042, which unpacks to row 3 and column 42.
 */
package com.BrasaLin.grid2;

import java.io.Serializable;

public class CellAccumulator implements Serializable
{
public int count=0;
public float sum1=0;
public float sum2=0;
public float sum3=0;
public float sum4=0;
public float sum5=0;

public static  long pack(int x,int y)
    {
    return 100000000L*x+y;
    }
public static int unpackRow( long key)
    {
    return (int)(key/100000000L);
    }
public static int unpackColumn( long key)
    {
    return (int)(key%100000000L);
    }

public void add(CellAccumulator key)
    {
    count+=key.count;
    sum1+=key.sum1;
    sum2+=key.sum2;
    
    sum3+=key.sum3;
    sum4+=key.sum4;
    sum5+=key.sum5;
    }
}
