// Stand-in for the PecosCore library's Trace (one trace of a DataSet: its samples, its row of header values and its display state), written from its callers in this program.
package com.PecosCore.ensemble;

import com.PecosCore.Data.DataRow;
import com.PecosCore.Data.TraceData;
import com.PecosCore.dataset.TraceHeader;

public class Trace
{
	// Where the trace was last drawn, set by the plots that draw it.
	public static class Display
	{
		public boolean visible = true;
		public boolean included = true;
		public boolean hidden = false;
		public boolean enabled = true;
		public boolean inRange = true;
		public boolean nonZero = true;
		public boolean hasSignal = true;
		public boolean useCustomColor = false;
		public boolean useDelayColor = false;
		public boolean branchColors = false;
		public java.awt.Color customColor = null;
		public double position = 0;
		public int offset = 0;
		public int x = 0;
		public int pixelX = 0;
		public int screenX = 0;
		public double maxAmp = 0;
		public float amplitudeScale = 1;
		public double startY = 0;
		public double yStart = 0;
		public double pixelSpacing = 1;
		public double yStep = 1;
		public double inverseSpacing = 1;
		public double inverseStep = 1;
		public double inverseStart = 0;
		public double sampleOffset = 0;
	}

	public Display display = new Display();

	public static class State
	{
		public boolean visible = true;
		public boolean highlighted = false;
		public boolean enabled = true;
	}

	public State state = new State();
	public State master = new State();

	// Pick marks shown on the trace.
	public static class Marks
	{
		public boolean picked = false;
		public boolean extended = false;
		public boolean outlier = false;
	}

	protected Marks marks = new Marks();

	// The static shift (ms) applied to the trace so far; applying one moves the trace's time as TraceData.shift does.
	public class Statics
	{
		protected float shift = 0;

		public void add(float value) { shift += value; data.shift(value); }

		public void setShift(float value) { add(value - shift); }

		public float getShift() { return shift; }
	}

	protected Statics statics = new Statics();

	// The trace's shot and receiver positions, pick and near-surface corrections, as the statics work on them.
	public static class TracePoint
	{
		public double shotX, shotY, receiverX, receiverY;
		// The shot position used, after update.
		public double sourceX, sourceY;
		public double offset;
		public double shotMotionX, shotMotionY, receiverMotionX, receiverMotionY;
		public double initialShotMotionX, initialShotMotionY, initialReceiverMotionX, initialReceiverMotionY;
		public float pickTime = -9999f;
		// The refractor (branch) the trace belongs to, 0 for none.
		public int refractor = 0;
		public float[] shotCorrections = new float[10];
		public float[] receiverCorrections = new float[10];
		public boolean valid = false;

		// Clears the motions found so far; the positions, pick, refractor and corrections stay for the next pass
		// (the statics correction resets each point between passes and reads them after).
		public void reset()
		{
			shotMotionX = shotMotionY = receiverMotionX = receiverMotionY = 0;
		}

		// Takes the values set: the source is the shot moved by its motion, the offset the distance to the moved receiver.
		public void update()
		{
			sourceX = shotX + shotMotionX;
			sourceY = shotY + shotMotionY;
			offset = Math.hypot(receiverX + receiverMotionX - sourceX, receiverY + receiverMotionY - sourceY);
		}

		public void commit()
		{
			update();
			valid = true;
		}
	}

	protected TracePoint point = new TracePoint();

	// Sample series computed for the trace (attributes), by name.
	protected java.util.HashMap<String, TraceData> attributes = new java.util.HashMap<>();

	public void addAttribute(String name, float[] values, float sampleInterval, float startTime)
	{
		TraceData d = new TraceData();
		d.setSamples(values, values.length);
		d.setSampleInterval(sampleInterval);
		d.setStartTime(startTime);
		attributes.put(name, d);
	}

	public boolean hasAttribute(String name) { return attributes.containsKey(name); }

	public TraceData getAttribute(String name) { return attributes.get(name); }

	public TraceData getAttributes() { return data; }

	public TracePoint getPoint() { return point; }

	// The trace's branch and the misfit of its pick to the branch's delay-time solution (-9999 when not computed).
	public static class BranchResidual
	{
		public int branch = 0;
		public float residual = -9999f;
	}

	protected BranchResidual branchResidual = new BranchResidual();

	public BranchResidual getBranchResidual() { return branchResidual; }

	// A pick misfit accumulated over count evaluations.
	public static class Residual
	{
		public int count = 0;
		public float value = 0f;
	}

	protected Residual residual = new Residual();

	public Residual getResidual() { return residual; }

	public int id = 0;
	public int ensembleId = 0;
	public boolean killed = false;
	public boolean selected = false;
	public boolean nearTrace = false;
	public boolean noisy = false;
	public boolean passesAzimuth = true;
	public boolean dcFlagged = false;
	public boolean dcOnly = false;
	public boolean flagged = false;
	public boolean picked = false;
	public boolean onBranch = false;
	public boolean headerModified = false;
	public boolean modified = false;
	public boolean updated = false;
	public boolean loaded = false;
	public boolean locked = false;
	public boolean tagged = false;
	public boolean visible = true;
	public boolean m_dead = false;
	public boolean m_excluded = false;
	public boolean m_killed = false;
	public int record = 0;
	public java.nio.ByteBuffer rawRecord = null; // the whole record as read, kept when asked for
	public float receiverDelay = 0;
	public float refractorDelay = 0;
	public float upholeDelay = 0;
	public float staticShift = 0;
	public float refractorVelocity = 0;
	public float staticDelay = 0;
	public float upholeCorrection = 0;
	public float weatheringTime = 0;
	public float fillLevel = 0;

	protected TraceHeader header;
	protected int row;
	protected TraceData data = new TraceData();

	public Trace(TraceHeader header, int row)
	{
		this.header = header;
		this.row = row;
	}

	// The trace's row of header values, read and written in place.
	public DataRow getHeader() { return new DataRow(header.getTable(), row); }

	public DataRow getHeaders() { return getHeader(); }

	public DataRow getRow() { return getHeader(); }

	public DataRow getHeaderRow() { return getHeader(); }

	public DataRow getHeaderValues() { return getHeader(); }

	public DataRow headerValues() { return getHeader(); }

	public DataRow headers() { return getHeader(); }

	public DataRow header() { return getHeader(); }

	public DataRow getValues() { return getHeader(); }

	public Marks getMarks() { return marks; }

	public Statics getStatics() { return statics; }

	public TraceData getData() { return data; }

	public TraceData data() { return data; }

	public TraceData getSamples() { return data; }

	public TraceData getWaveform() { return data; }

	public TraceData getTimeAxis() { return data; }

	public TraceData getSampleAxis() { return data; }

	public TraceData getSampleInfo() { return data; }

	public TraceData axis() { return data; }

	public TraceData sampleData() { return data; }

	public TraceData getTraceData() { return data; }

	public TraceData getSampling() { return data; }

	public TraceData getTrace() { return data; }

	public TraceData samples() { return data; }

	public float[] getSamples(float[] buffer) { return data.getSamples(buffer); }

	public float[] copySamples(float[] buffer) { return data.getSamples(buffer); }

	public float[] copyValues(float[] buffer) { return data.getSamples(buffer); }

	public void setSamples(float[] values, int count) { data.setSamples(values, count); }

	public int getSampleCount() { return data.getSampleCount(); }

	public int length() { return data.getSampleCount(); }

	public float getSampleInterval() { return data.getSampleInterval(); }

	public void setSampleInterval(float value) { data.setSampleInterval(value); }

	public float getStartTime() { return data.getStartTime(); }

	public boolean hasData() { return data.getSampleCount() > 0; }

	public boolean hasSamples() { return hasData(); }

	public boolean isLive() { return !killed; }

	public boolean isActive() { return !killed && state.visible && master.enabled; }

	public boolean isEnabled() { return isActive(); }

	public boolean isValid() { return !killed; }

	public boolean isDisplayable() { return isActive(); }

	public boolean isSelected() { return selected; }

	public float getRms(int start) { return data.getRms(start); }
}
