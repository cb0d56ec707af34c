/*
 * Copies an input session variable into an output variable for traces that pass a chain of
 * filters. The filters are an optional branch test, the midpoint, receiver and source inside flags
 * from the base processor, a minimum on the input, a test on the current output, and every enabled
 * range condition. Range conditions are resolved to table or field indices once, on the first
 * processTrace call. Values are read and written by the Float, Long or Int type recorded for each
 * variable in the constructor.
 */
package com.BrasaLin.Data.export;

import com.PecosCore.Data.DataType;
import com.PecosCore.Data.picks.session.PickDataSession;
import com.PecosCore.util.ErrorLogger;

import java.util.ArrayList;

public class ConditionalHeaderSetter extends TraceProcessor
	{
	public void clearConditions()
		{
		conditions.clear();
		}


	/**
	 * One filter on a shot, receiver or trace value. kind picks the source, and the flags and
	 * index are filled in on the first processTrace call.
	 */
	protected class RangeCondition
		{
		public String name;
		public String kind;

		public boolean enabled = false;

		public double minValue;
		public double maxValue;
		public int index;

		public boolean isShot = false;
		public boolean isReceiver = false;
		public boolean isTrace = false;

		public boolean isOffset = false;
		}

	/**
	 * Conditions must be added before the first trace. Later ones keep enabled false and are
	 * skipped, because resolution runs once and clearConditions does not reset initialized.
	 */
	public void addCondition(String rangeKind, String field, double min, double max)
		{
		try
			{
			RangeCondition condition = new RangeCondition();
			condition.name = field;
			condition.kind = rangeKind;
			condition.minValue = min;
			condition.maxValue = max;
			conditions.add(condition);
			}
		catch(Exception ex)
			{

			ErrorLogger.log(ex);
			}
		}

	/**
	 * overwrite becomes passAll, and topValue becomes the threshold the current output must be
	 * below. minValue is the lower bound on the input value, and exceptions are logged, not
	 * rethrown.
	 */
	public ConditionalHeaderSetter(PickDataSession session, String inputVariableName, String outputVariableName,

	                               boolean branchOnly, int branchNumber,
	                               boolean overwrite, float topValue, float minValue)
		{
		try
			{
			this.minValue = minValue;
			this.branchOnly = branchOnly;
			this.branchNumber = branchNumber;
			this.passAll = overwrite;

			this.outputIndex = session.getVariableIndex(outputVariableName);
			this.inputIndex = session.getVariableIndex(inputVariableName);
			this.threshold = topValue;
			this.outputType = session.getVariableType(this.outputIndex);
			this.inputType = session.getVariableType(this.inputIndex);
			}
		catch(Exception ex)
			{

			ErrorLogger.log(ex);
			}
		}

	@Override
	public void finish() throws Exception
		{

		}

	protected boolean branchOnly;
	protected int branchNumber = 0;

	protected boolean passAll;

	protected int inputIndex;
	protected int outputIndex;

	protected DataType inputType;
	protected DataType outputType;
	public boolean hasOffset = false;
	public float offset2 = 0;
	protected float threshold;
	public boolean initialized = false;
	protected float minValue = -9999999;
	protected ArrayList<RangeCondition> conditions = new ArrayList<RangeCondition>();

	@Override
	public void processTrace() throws Exception
		{
		try
			{
			if(this.initialized == false)
				{
				try
					{
					for(RangeCondition c1 : this.conditions)
						{
						c1.enabled = false;

						// Kinds compare case-insensitively. A kind other than Trace, Receiver or
						// Shot leaves the condition disabled, so it never filters anything.
						if("Trace".equalsIgnoreCase(c1.kind))
							{
							// An Offset condition tests the base processor's offset rather than a
							// stored field.
							if("Offset".equalsIgnoreCase(c1.name))
								{
								c1.enabled = true;
								c1.isOffset = true;
								c1.index = -9999;
								}
							else
								{
								c1.enabled = true;
								c1.isTrace = true;
								c1.index = this.traceData.getFieldIndex(c1.name);
								}
							}

						if("Receiver".equalsIgnoreCase(c1.kind))
							{
							c1.enabled = true;
							c1.isReceiver = true;
							c1.index = this.receiverTable.getColumnIndex(c1.name);
							}

						if("Shot".equalsIgnoreCase(c1.kind))
							{
							c1.enabled = true;
							c1.isShot = true;
							c1.index = this.shotTable.getColumnIndex(c1.name);
							}
						}
					}
				catch(Exception ex)
					{
					}
				}

			// Set even when resolution threw, so resolution is not retried and conditions keep
			// whatever state they reached.
			this.initialized = true;

			boolean pass1 = true;

			if(this.branchOnly)
				{

				// With branch selection on, gridIndex below 1 is skipped. A branchNumber below 1
				// accepts every other branch.
				if(this.gridIndex < 1)
					return;

				if(this.branchNumber >= 1)
					{
					if(this.gridIndex != this.branchNumber)
						return;
					}
				}

			if(this.checkMidpoint)
				{
				if(!this.midpointInside)
					pass1 = false;
				}

			if(this.checkReceiver)
				{
				if(!this.receiverInside)
					pass1 = false;
				}

			if(this.checkSource)
				{
				if(!this.sourceInside)
					pass1 = false;
				}

			if(!pass1)
				return;

			double value1 = -9999;

			// Only Float, Long and Int are read; any other input type leaves value1 at -9999.
			if(inputType == DataType.Float)
				value1 = traceData.getFloat(traceIndex, inputIndex);
			else if(inputType == DataType.Long)
				value1 = traceData.getLong(traceIndex, inputIndex);
			else if(inputType == DataType.Int)
				value1 = traceData.getInt(traceIndex, inputIndex);

			if(this.hasOffset)
				value1 += offset2;

			float value2 = -9999;

			if(outputType == DataType.Float)
				value2 = traceData.getFloat(traceIndex, outputIndex);
			else if(outputType == DataType.Long)
				value2 = traceData.getLong(traceIndex, outputIndex);
			else if(outputType == DataType.Int)
				value2 = traceData.getInt(traceIndex, outputIndex);

			if(value1 < this.minValue)
				return;

			boolean pass2;

			// Without overwrite, only outputs currently below threshold are replaced. With
			// threshold 0, an output of -9999 is rewritten and 150 is kept.
			if(passAll)
				pass2 = true;
			else
				pass2 = (value2 < threshold);

			if(!pass2)
				return;

			for(RangeCondition c1 : this.conditions)
				{
				if(!c1.enabled)
					continue;

				double actualValue = -99999;

				if(c1.isOffset)
					actualValue = this.offset;

				if(c1.isTrace)
					actualValue = this.traceData.getFloat(traceIndex, c1.index);

				if(c1.isReceiver)
					actualValue = this.receiverTable.getDouble(this.receiverTraceIndex, c1.index);

				if(c1.isShot)
					actualValue = this.shotTable.getDouble(this.sourceTraceIndex, c1.index);

				// Bounds are inclusive and every enabled condition must hold. Trace fields are
				// read as float whatever their type.
				if(actualValue < c1.minValue)
					return;

				if(actualValue > c1.maxValue)
					return;
				}

			// The cast truncates toward zero for Int and Long outputs, so 12.7 becomes 12.
			if(this.outputType == DataType.Float)
				{
				traceData.setFloat(traceIndex, outputIndex, (float)value1);
				}
			else if(this.outputType == DataType.Long)
				traceData.setLong(traceIndex, outputIndex, (long)value1);
			else if(this.outputType == DataType.Int)
				traceData.setInt(traceIndex, outputIndex, (int)value1);
			}
		catch(Exception ex)
			{

			ErrorLogger.log(ex);
			throw ex;
			}
		}




	}// end of class
