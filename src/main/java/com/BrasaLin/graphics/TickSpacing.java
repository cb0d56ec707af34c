/*
 * Picks a tick step from powers of ten, their halves and their fifths: range 37 with 10 intervals
 * climbs to step 10 (3 ticks), too few, so it returns 5 (7 ticks).
 */
package com.BrasaLin.graphics;

import com.PecosCore.util.ErrorLogger;

public class TickSpacing
{

	public static double niceInterval(double range, int nInterval)
	{
		try 
		{
			double x = 0.01;
			int nTick;

			// Clamping the count to 5 through 100 and the range to at least 0.01 keeps the loop
			// finite.
			nInterval = Math.max(Math.min(nInterval,100),5);

			int maxTicks = nInterval*2;
			int minTicks = nInterval/2;
			
			range = Math.max(0.01,range);
			
			nTick = (int)(range/x);
			while(nTick>maxTicks)
			{
				x = x*10.0;
				nTick = (int)(range/x);
			}

			if(nTick>minTicks) return x;

			x=x/2.0; nTick=(int)(range/x);

			if(nTick>minTicks) return x;

			return x/2.5;
		} 
		catch (Exception e) 
		{
			ErrorLogger.logException(e);
		}
		
		return range/5.0f;
	}
}
