/*
 * Replaces a trace header value with -9999 when it lies more than a tolerance from the
 * VelocityPicker's estimate at the trace's midpoint and offset.
 */
package com.BrasaLin.Data.export;

import com.PecosCore.util.ErrorLogger;
import com.BrasaLin.survey.VelocityPicker;

public class OutlierClamp extends TraceProcessor
{
	public OutlierClamp(String colunName, float range, VelocityPicker velEstimate)
	{
		try
		{
			this.estimator = velEstimate;

			this.tolerance = Math.max(range, 5);

			this.headerName = colunName;
		}
		catch(Exception ex)
		{
			ErrorLogger.log(ex);
		}
	}

	protected VelocityPicker estimator;

	protected float tolerance;

	protected String headerName;

	protected int headerIndex = -9999;

	@Override
	public void finish() throws Exception
	{

	}

	@Override
	public void processTrace() throws Exception
	{
		try
		{
			// An index above 1000 marks the header as missing, so later traces return at once. A
			// real field index above 1000 is treated the same way.
			if(this.headerIndex > 1000)
				return;

			// a missing header is marked with an index above the cut-off
			if(this.headerIndex < 0)
			{
				if(this.traceData.hasHeader(this.headerName))
					this.headerIndex = this.traceData.getFieldIndex(headerName);
				else
					this.headerIndex = 100000;
			}
			
			if(this.headerIndex > 1000)
				return;
			
			float estimatedValue = this.estimator.evaluate(this.midX, this.midY, (float)this.offset, true);

			// With an estimate of 300 and a tolerance of 5, values from 295 to 305 are kept. The
			// constructor keeps tolerance at 5 or more.
			float v1 = estimatedValue - this.tolerance;

			float v2 = estimatedValue + tolerance;

			float value = traceData.getFloat(this.traceIndex, this.headerIndex);

			if(value < v1 || value > v2)
			{
				this.traceData.setFloat(traceIndex, this.headerIndex, -9999);
			}

		}
		catch(Exception ex)
		{
			ErrorLogger.log(ex);
		}
	}

}// end of class
