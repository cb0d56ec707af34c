// Stand-in for the PecosCore library's TraceData (the samples of one trace with their start time and interval), written from its callers in this program.
package com.PecosCore.Data;

import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableModel;

public class TraceData
{
	protected float[] samples = new float[0];
	protected int sampleCount = 0;
	protected float sampleInterval = 1.0f;
	protected float startTime = 0.0f;
	// Sum of the time shifts applied to the trace.
	protected float timeShift = 0.0f;
	protected int polarity = 1;
	// For a semblance trace: the velocity step between its samples.
	protected float velocityIncrement = 0;

	public int getSampleCount() { return sampleCount; }
	public int sampleCount() { return sampleCount; }
	public int getLength() { return sampleCount; }
	public int length() { return sampleCount; }
	public int size() { return sampleCount; }
	public int count() { return sampleCount; }
	public int getPointCount() { return sampleCount; }

	public float getSampleInterval() { return sampleInterval; }
	public float sampleInterval() { return sampleInterval; }
	public float getInterval() { return sampleInterval; }
	public float interval() { return sampleInterval; }
	public float getStep() { return sampleInterval; }
	public float getSampleStep() { return sampleInterval; }
	public float step() { return sampleInterval; }

	public void setSampleInterval(float value) { sampleInterval = value; }
	public void setInterval(float value) { sampleInterval = value; }
	public void setSampleStep(float value) { sampleInterval = value; }
	public void setDigitization(float value) { sampleInterval = value; }
	public void setVelocityIncrement(float value) { velocityIncrement = value; }

	public float getStartTime() { return startTime; }
	public float startTime() { return startTime; }
	public float getStart() { return startTime; }
	public float getOrigin() { return startTime; }
	// The trace's own start time, before the shifts: the picker stores its picks on this axis.
	public float getTimeOrigin() { return startTime - timeShift; }

	public void setStartTime(float value) { startTime = value; }
	public void setOrigin(float value) { startTime = value; }
	public void setMinTime(float value) { startTime = value; }
	public void setStartValue(float value) { startTime = value; }

	public float getEndTime() { return startTime + (sampleCount - 1) * sampleInterval; }

	public float getTimeShift() { return timeShift; }
	public float getTimeOffset() { return timeShift; }
	public float timeOffset() { return timeShift; }
	public float getDisplayShift() { return timeShift; }

	// The live array: changes to it change the trace.
	public float[] getSamples() { return samples; }

	// The smallest and largest of the samples.
	public com.PecosCore.util.Extent getRange()
	{
		com.PecosCore.util.Extent range = new com.PecosCore.util.Extent();
		for (int k = 0; k < sampleCount; k++) range.include(samples[k]);
		return range;
	}

	public double getDouble(int index) { return samples[index]; }

	public float get(int index) { return samples[index]; }

	public int getInt(int index) { return Math.round(samples[index]); }

	// Copies the samples into buffer (grown when too small) and returns it.
	public float[] getSamples(float[] buffer)
	{
		if (buffer == null || buffer.length < sampleCount) buffer = new float[sampleCount];
		System.arraycopy(samples, 0, buffer, 0, sampleCount);
		return buffer;
	}

	public float[] copySamples(float[] buffer) { return getSamples(buffer); }
	public float[] copyTo(float[] buffer) { return getSamples(buffer); }
	public float[] readSamples(float[] buffer) { return getSamples(buffer); }
	public float[] copyValues(float[] buffer) { return getSamples(buffer); }

	public void setSamples(float[] values, int count)
	{
		if (samples.length < count) samples = new float[count];
		System.arraycopy(values, 0, samples, 0, count);
		sampleCount = count;
	}

	public void setValues(float[] values, int count) { setSamples(values, count); }
	public void setData(float[] values, int count) { setSamples(values, count); }
	public void copyFrom(float[] values, int count) { setSamples(values, count); }
	public void writeSamples(float[] values, int count) { setSamples(values, count); }

	// Moves the trace later in time by shift (ms): its start time and the summed shift grow by it, the samples stay.
	public void shift(float shift)
	{
		timeShift += shift;
		startTime += shift;
	}

	public void setTimeShift(float value) { shift(value); }
	public void setShift(float value) { shift(value); }
	public void setStaticShift(float value) { shift(value); }

	public void scale(float factor) { for (int i = 0; i < sampleCount; i++) samples[i] *= factor; }

	// Sets the polarity (1 or -1), flipping the samples when it changes.
	public void setScale(int value)
	{
		if (value != polarity) scale(-1f);
		polarity = value;
	}

	public void setPolarity(int value) { setScale(value); }

	public float getMaxAbs()
	{
		float max = 0;
		for (int i = 0; i < sampleCount; i++) max = Math.max(max, Math.abs(samples[i]));
		return max;
	}

	public float maxAmplitude() { return getMaxAbs(); }

	// Scales the samples to 16-bit integers, the largest magnitude to 32767; returns the factor (sample = value / factor).
	public float compress(short[] out)
	{
		float max = getMaxAbs();
		float factor = max > 0 ? 32767f / max : 1f;
		for (int i = 0; i < sampleCount && i < out.length; i++) out[i] = (short) Math.round(samples[i] * factor);
		return factor;
	}

	// Root mean square of the samples from the given one on.
	public float getRms(int start)
	{
		double sum = 0;
		int n = 0;
		for (int i = Math.max(0, start); i < sampleCount; i++, n++) sum += samples[i] * samples[i];
		return n == 0 ? 0f : (float) Math.sqrt(sum / n);
	}

	// Sample number, time and value, one row a sample.
	public TableModel getTableModel()
	{
		return new AbstractTableModel() {
			public int getRowCount() { return sampleCount; }
			public int getColumnCount() { return 3; }
			public String getColumnName(int c) { return c == 0 ? "Sample" : c == 1 ? "Time" : "Value"; }
			public Object getValueAt(int r, int c) { return c == 0 ? (Object) r : c == 1 ? (Object) (startTime + r * sampleInterval) : (Object) samples[r]; }
		};
	}
}
