/*
 * Numbers each trace with a CDP value from its inline and crossline position and stores it in a
 * new integer session variable named CDP. The constructor runs the session through the processor
 * twice. While firstPass is set, processTrace only widens the inline and crossline bounds. After
 * the flag is cleared, the same method numbers each trace from those bounds, and finish prints the
 * lowest and highest numbers assigned.
 */
package com.BrasaLin.Data.export;

import com.PecosCore.Data.DataType;
import com.PecosCore.Data.picks.session.PickDataSession;
import com.PecosCore.util.ErrorLogger;

public class CdpRangeTracker extends TraceProcessor
	{
	protected int minIl = Integer.MAX_VALUE;
	protected int maxIl = Integer.MIN_VALUE;
	protected int minXl = Integer.MAX_VALUE;
	protected int maxXl = Integer.MIN_VALUE;

	protected boolean firstPass = true;


	public CdpRangeTracker(PickDataSession session)
		{
		try
			{
			// first pass collects the inline/crossline ranges, second pass numbers the CDPs
			super.process(session, null);
			// Clearing the flag before the second call switches processTrace from collecting
			// ranges to numbering traces.
			this.firstPass = false;
			this.cdpIndex = session.addVariable("CDP", DataType.Int);

			super.process(session, null);



			}
		catch(Exception ex)
			{

			ErrorLogger.log(ex);
			}
		}

	protected int cdpIndex;

	protected int minIndex = Integer.MAX_VALUE;
	protected int maxIndex = Integer.MIN_VALUE;

	@Override
	public void finish() throws Exception
		{
		try
			{
			System.out.println("Min CDP: " + this.minIndex);
			System.out.println("Max CDP: " + this.maxIndex);
			}
		catch(Exception ex)
			{

			ErrorLogger.log(ex);
			throw ex;
			}
		}

	@Override
	public void processTrace() throws Exception
		{
		try
			{
			if(this.firstPass)
				{
				this.minIl = Math.min(minIl, inlineValue);
				this.maxIl = Math.max(maxIl, inlineValue);
				this.minXl = Math.min(minXl, crosslineValue);
				this.maxXl = Math.max(maxXl, crosslineValue);
				return;
				}

			int nil = ((1 + this.maxIl - this.minIl));
			int nxl = ((1 + this.maxXl - this.minXl));

			int i = this.inlineValue - this.minIl;

			// Inline varies fastest. With minIl 100, maxIl 109 (nil 10) and minXl 200, a trace at
			// inline 103, crossline 202 gets 1 + 2*10 + 3 = 24, and the corner at the minimum of
			// both gets 1.
			int cdpValue = 1 + (this.crosslineValue - this.minXl) * nil + i;

			this.traceData.setInt(this.traceIndex, this.cdpIndex, cdpValue);

			if(cdpValue > this.maxIndex)
				this.maxIndex = cdpValue;

			if(cdpValue < this.minIndex)
				this.minIndex = cdpValue;
			}
		catch(Exception ex)
			{

			ErrorLogger.log(ex);
			throw ex;
			}
		}



	}// end of class
