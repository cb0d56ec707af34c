/*
 * Passes each trace with a non-negative userValue to the display's assignNearby, together with its
 * midpoint, shot and receiver ids and offset. Once processing finishes, it calls unpackAll on the
 * display.
 */
package com.BrasaLin.Data.export;

import com.PecosCore.util.ErrorLogger;
import com.BrasaLin.Windows.Java2D.Geometry.BranchPickCollections;

public class DisplayStep extends TraceProcessor
	{
	public DisplayStep(BranchPickCollections display)
		{
		try
			{
			this.display = display;
			}
		catch(Exception ex)
			{

			ErrorLogger.log(ex);
			}
		}

	@Override
	public void finish() throws Exception
		{
		try
			{
			display.unpackAll();
			}
		catch(Exception ex)
			{

			ErrorLogger.log(ex);
			throw ex;
			}
		}
	

	protected BranchPickCollections display;



	@Override
	public void processTrace() throws Exception
		{
		try
			{
			// Traces with a negative user value are skipped entirely.
			if(this.userValue < 0)
				return;

			display.assignNearby(this.midX, this.midY, shotId, receiverId, this.userValue, (float)this.offset);

			}
		catch(Exception ex)
			{

			ErrorLogger.log(ex);
			throw ex;
			}
		}




	}// end of class
