/*
 * Builds a simple 2D synthetic dataset along a straight line. prepare lays out two station lists
 * at a 50 m spacing, giving each station a near-surface velocity, a vertical weathering time and a
 * refractor delay time. Each step uses the station at shotIndex in the receivers list as the
 * source. It emits one gather with a trace for every station in the shots list within the offset
 * range, summing hyperbolic reflection wavelets with noise and one refracted or direct arrival.
 * step reads eventTimeFields, which buildPanel creates, so the editor must be built before a run.
 */
package com.BrasaLin.Ensemble.Worker.Synthetic;

import com.PecosCore.Data.DataType;
import com.PecosCore.Windows.Shared.GridLayoutWidget;
import com.PecosCore.Windows.Shared.LinearLayoutWidget;
import com.PecosCore.ensemble.DataSet;
import com.PecosCore.ensemble.Trace;
import com.PecosCore.ensemble.worker.EnsembleWorker;
import com.PecosCore.util.ErrorLogger;
import com.PecosCore.util.NumberParser;

import java.util.ArrayList;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTextField;

/** Ensemble worker to create a simple 2D synthetic dataset */
public class EnsembleWorker_Simple2DSynthetic extends EnsembleWorker
{
	protected DataSet input = null;
	
	public EnsembleWorker_Simple2DSynthetic()
	{
		try
		{
			workerId = "SYN2D";
			displayName = "Synthetic 2D";
			category = "Input";
			requiresInput = false;
			modifiesInput = false;
			generatesOutput = true;
		}
		catch (Exception ex) { ErrorLogger.log(ex); }
	}
	@Override
	public String getName() { return "EnsembleWorker_Simple2DSynthetic"; }
	
	/**
	 * One surface point. time is the vertical weathering time in ms; delayTime holds the
	 * refractor delay in seconds.
	 */
	protected class Station
	{
		public int index;
		public double offset;
		public double velocity;
		public double time;
		public double delayTime;
	}
	/**
	 * The receivers list (offsets 25, 75, …) supplies the source station of each gather, and the
	 * shots list (offsets 0, 50, …) supplies the stations that become traces.
	 */
	protected ArrayList<Station> shots = new ArrayList<Station>(), receivers = new ArrayList<Station>();
	protected int shotIndex = 0;
	
	/**
	 * Piecewise-linear weathering velocity along the line: maxV0 everywhere except a ramp down
	 * over 5000–6000 m, a plateau at minV0 for wavelength metres, then a ramp back up over 1000 m.
	 * With max 1300, min 1000 and wavelength 8000: x = 5500 gives 1150, x = 10000 gives 1000, x =
	 * 14500 gives 1150, and x = 20000 gives 1300.
	 */
	public double interpolateVelocity(double offset, double maxV0, double minV0, double wavelength)
	{
		try
		{
			double x0 = 5000, x1 = 6000;
			double x2 = x1 + wavelength, x3 = x2 + 1000;
			double v0 = maxV0, v1 = minV0;
			if ((offset >= x0) && (offset <= x1))
				return v0 + (v1 - v0) * (offset - x0)/(x1 - x0);
			if ((offset >= x2) && (offset <= x3))
				return v1 + (v0 - v1) * (offset - x2)/(x3 - x2);
			if ((offset >= x1) && (offset <= x2)) return v1;
			return v0;
		}
		catch (Exception ex)
		{
			ErrorLogger.log(ex);
			return 1000;
		}
	}
	/**
	 * Vertical travel time in milliseconds; e.g. 50 m at 1000 m/s gives 50 ms.
	 */
	public double computeTime(double velocity, double thickness)
	{
		return 1000 * thickness/velocity;
	}
	/**
	 * Pulls the panel values into parameters first, then rebuilds both station lists; it returns
	 * true even if an exception was logged.
	 */
	public boolean prepare()
	{
		try
		{
			onParameterChange();
			shots.clear();
			receivers.clear();
			shotIndex = 0;
			
			double surveyLength = parameters.getDouble("Length", 20000);
			double thickness = parameters.getDouble("Thickness", 50);
			double V0max = parameters.getDouble("MaxV0", 1300);
			double V0min = parameters.getDouble("MinV0", 1000);
			double wavelength = parameters.getDouble("Wavelength", 8000);
			// Keeps V1 at least 200 above MaxV0 and writes it back so step uses the same value,
			// e.g. MaxV0 1300 with a stored V1 of 1400 becomes 1500.
			double minRefractorVelocity = Math.max(parameters.getDouble("V1", 2000), V0max + 200);
			parameters.setDouble("V1", minRefractorVelocity);
			
			Station station;
			int index;
			double x;
			
			// Point numbers start at 1000; a 20000 m line gives 401 shots-list stations
			// (1000–1400) and 400 receivers-list stations, since that loop starts at 25 m.
			index = 1000;
			for (x = 0; x <= surveyLength; x += 50, index++)
			{
				station = new Station();
				station.index = index;
				station.offset = x;
				station.velocity = interpolateVelocity(x, V0max, V0min, wavelength);
				station.time = computeTime(station.velocity, thickness);
				// Refractor delay in seconds, h·√(V1²−v²)/(V1·v); with h = 50, v = 1000 and V1 =
				// 2000 this is 50·1732.05/2 000 000 ≈ 0.0433 s.
				station.delayTime = thickness * Math.sqrt(minRefractorVelocity*minRefractorVelocity - station.velocity*station.velocity)/(minRefractorVelocity * station.velocity);
				shots.add(station);
			}
			
			index = 1000;
			for (x = 25; x <= surveyLength; x += 50, index++)
			{
				station = new Station();
				station.index = index;
				station.offset = x;
				station.velocity = interpolateVelocity(x, V0max, V0min, wavelength);
				station.time = computeTime(station.velocity, thickness);
				station.delayTime = thickness * Math.sqrt(minRefractorVelocity*minRefractorVelocity - station.velocity*station.velocity)/(minRefractorVelocity * station.velocity);
				receivers.add(station);
			}
		}
		catch (Exception ex) { ErrorLogger.log(ex); }
		return true;
	}
	
	protected DataSet output = new DataSet();
	@Override
	public boolean step()
	{
		try
		{
			// The number of gathers equals the size of the receivers list.
			if (shotIndex >= receivers.size()) return false;
			if (shotIndex == receivers.size()/2) { System.out.println("_nextIndex == m_shtList.size()/2"); }
			
			double offsetRange = parameters.getDouble("Off", 3000);
			double traceLength_ms = parameters.getDouble("Time", 3000);
			
			Station shotStation = receivers.get(shotIndex);
			
			output.clear(false);
			
			// ensureField yields the header column index for each field, and the trace headers are
			// set through these indexes.
			int traceCodeIndex = output.getSchema().ensureField("Trace", "TraceCode", DataType.Int);
			int shotPointIndex = output.getSchema().ensureField("Shot", "PointNumber", DataType.Int);
			int shotEastingIndex = output.getSchema().ensureField("Shot", "Easting", DataType.Double);
			int shotNorthingIndex = output.getSchema().ensureField("Shot", "Northing", DataType.Double);
			int shotElevationIndex = output.getSchema().ensureField("Shot", "Elevation", DataType.Double);
			
			int recPointIndex = output.getSchema().ensureField("Receiver", "PointNumber", DataType.Int);
			int recEastingIndex = output.getSchema().ensureField("Receiver", "Easting", DataType.Double);
			int recNorthingIndex = output.getSchema().ensureField("Receiver", "Northing", DataType.Double);
			int recElevationIndex = output.getSchema().ensureField("Receiver", "Elevation", DataType.Double);
			
			// One travel time and velocity per event row in the editor, read from keys Time0…,
			// Vel0….
			double[] times = new double[eventTimeFields.length];
			double[] velocities = new double[eventTimeFields.length];
			int lineIndex, i;
			for (lineIndex = 0; lineIndex < eventTimeFields.length; lineIndex++)
			{
				times[lineIndex] = parameters.getDouble("Time" + Integer.toString(lineIndex), 500 + lineIndex * 200);
				velocities[lineIndex] = parameters.getDouble("Vel" + Integer.toString(lineIndex), 2000 + lineIndex * 200);
			}
			
			float dt_ms = 4.0f; // Sample interval (ms)
			// Samples every 4 ms from time zero; a 3000 ms trace gives 750 samples.
			int sampleCount = (int) (traceLength_ms / dt_ms);
			// One sample buffer is reused for every trace and zeroed before each is built.
			float[] values = new float[sampleCount];
			double t1_s, t2_s, offset, dx_d;
			float jitter, t3_f, t4_f;
			double V1 = parameters.getDouble("V1", 2000);
			
			for (Station recStation : shots)
			{
				// Offset is the absolute distance along the line; stations farther than Off are
				// skipped, e.g. a source at 25 m with Off 3000 keeps stations 0–3000 m, which is
				// 61 traces.
				offset = Math.abs(recStation.offset - shotStation.offset);
				if (offset > offsetRange) continue;
				
				Trace trc = output.addTrace();
				
				trc.getHeader().setValue(traceCodeIndex, 1);
				trc.getHeader().setValue(shotPointIndex, shotStation.index);
				trc.getHeader().setDouble(shotEastingIndex, shotStation.offset);
				// Northing is always 0 and elevation always 1000 for both ends, so the survey is
				// flat and straight.
				trc.getHeader().setDouble(shotNorthingIndex, 0.0);
				trc.getHeader().setDouble(shotElevationIndex, 1000.0);
				
				trc.getHeader().setValue(recPointIndex, recStation.index);
				trc.getHeader().setDouble(recEastingIndex, recStation.offset);
				trc.getHeader().setDouble(recNorthingIndex, 0.0);
				trc.getHeader().setDouble(recElevationIndex, 1000.0);

				for (i = 0; i < sampleCount; i++) values[i] = 0;
				
				for (lineIndex = 0; lineIndex < eventTimeFields.length; lineIndex++)
				{
					// Reflection time is √(t0² + (x/v)²) plus both stations' weathering times; t0
					// = 500 ms, x = 1000 m and v = 2000 m/s give 0.7071 s, plus 0.1 s if each
					// station time is 50 ms.
					t1_s = 0.001f * times[lineIndex];
					dx_d = offset / velocities[lineIndex];
					t2_s = Math.sqrt(t1_s*t1_s + dx_d*dx_d);
					t2_s += 0.001 * (shotStation.time + recStation.time);
					
					for (i = 0; i < sampleCount; i++)
					{
						// Damped cosine wavelet plus random noise
						jitter = 0.5f * (0.5f - (float) Math.random());
						t3_f = (float) (Math.abs(t2_s - i * 0.001 * dt_ms));
						// The wavelet is 3·cos(|Δt|/0.007)·e^(−|Δt|/0.012), peaking at 3 where Δt
						// is zero.
						t4_f = 3.0f * (float) (Math.cos(t3_f/0.007f) * Math.exp(0-t3_f/0.012f)) + jitter;
						values[i] += t4_f;
					}
				}
				
				// Refractor
				t2_s = shotStation.delayTime + recStation.delayTime + offset / V1;
				t1_s = offset / (0.5 * (recStation.velocity + shotStation.velocity));
				t2_s = Math.min(t1_s, t2_s);
				
				for (i = 0; i < sampleCount; i++)
				{
					t3_f = (float) (Math.abs(t2_s - i * 0.001 * dt_ms));
					t4_f = 3.0f * (float) (Math.cos(t3_f/0.007f) * Math.exp(0-t3_f/0.012f));
					values[i] += t4_f;
				}
				
				// Each trace is stored with a 4 ms interval starting at time zero.
				trc.getData().setSamples(values, sampleCount);
				trc.getData().setSampleInterval(dt_ms);
				trc.getData().setStartTime(0.0f);
			}
			
			shotIndex++;
			return true;
		}
		catch (Exception ex)
		{
			ErrorLogger.log(ex);
			return false;
		}
	}
	@Override
	public double getProgress()
	{
		// Adding 0.01 keeps the division defined before prepare fills the lists.
		return 100.0 * shotIndex / (0.01 + receivers.size());
	}
	@Override
	public DataSet getResult()
	{
		return output;
	}
	
	/**
	 * Stays null until buildPanel runs; onParameterChange uses that as its guard.
	 */
	protected LinearLayoutWidget panel = null;
	protected JTextField lengthField;
	protected JTextField thicknessField;
	protected JTextField minV0Field, maxV0Field;
	protected JTextField wavelengthField;
	protected JTextField refractorVelocityField;
	protected JTextField offsetField;
	protected JTextField timeField;
	/**
	 * Both event arrays are created with five entries in buildPanel.
	 */
	protected JTextField[] eventTimeFields;
	protected JTextField[] eventVelocityFields;
	
	/**
	 * Parses every editor field with a fallback and bounds and writes the result under the key
	 * that prepare and step read.
	 */
	@Override
	public void onParameterChange()
	{
		try
		{
			if (panel == null) return;
			
			for (int s = 0; s < eventTimeFields.length; s++)
			{
				// Event times are bounded to 100–3000 ms and event velocities to 500–100000.
				parameters.setDouble("Time" + Integer.toString(s), NumberParser.parseDouble(eventTimeFields[s], 500, 100, 3000));
				parameters.setDouble("Vel" + Integer.toString(s), NumberParser.parseDouble(eventVelocityFields[s], 2000, 500, 100000));
			}
			
			parameters.setDouble("Thickness", NumberParser.parseDouble(thicknessField, 50, 10, 200));
			parameters.setDouble("MinV0", NumberParser.parseDouble(minV0Field, 1000, 800, 3000));
			parameters.setDouble("MaxV0", NumberParser.parseDouble(maxV0Field, 1500, 1000, 4000));
			parameters.setDouble("Wavelength", NumberParser.parseDouble(wavelengthField, 8000, 2000, 20000));
			parameters.setDouble("V1", NumberParser.parseDouble(refractorVelocityField, 2000, 1000, 5000));
			// Survey length is limited to 10000–100000 m.
			parameters.setDouble("Length", NumberParser.parseDouble(lengthField, 40000, 10000, 100000));
			
			parameters.setDouble("Off", NumberParser.parseDouble(offsetField, 3000, 500, 6000));
			parameters.setDouble("Time", NumberParser.parseDouble(timeField, 3000, 1000, 10000));
		}
		catch (Exception ex)
		{
			ErrorLogger.log(ex);
		}
	}
	@Override
	public boolean hasEditor() { return true; }
	/**
	 * Builds the panel once and returns the same one afterwards. Fields start from fixed texts
	 * rather than stored parameters, and the closing onParameterChange writes those texts into
	 * parameters.
	 */
	@Override
	public JComponent buildPanel() throws Exception
	{
		try
		{
			if (panel == null)
			{
				panel = LinearLayoutWidget.create(3, null);
				
				thicknessField = new JTextField("50");
				minV0Field = new JTextField("1000");
				maxV0Field = new JTextField("1300");
				wavelengthField = new JTextField("9000");
				refractorVelocityField = new JTextField("2000");
				lengthField = new JTextField("40000");
				
				offsetField = new JTextField("3000");
				timeField = new JTextField("3000");
				
				eventTimeFields = new JTextField[5];
				eventVelocityFields = new JTextField[5];
				int row = 0;
				
				GridLayoutWidget subpanel = panel.addGrid(3, "Survey description", 0);
				row = 0;
				subpanel.addRow(row++, new JLabel("Survey length (m)"), lengthField);
				subpanel.addRow(row++, new JLabel("Weathering thickness (m)"), thicknessField);
				subpanel.addRow(row++, new JLabel("Min V0 (m/s)"), minV0Field);
				subpanel.addRow(row++, new JLabel("Max V0 (m/s)"), maxV0Field);
				subpanel.addRow(row++, new JLabel("V0 wavelength (m)"), wavelengthField);
				subpanel.addRow(row++, new JLabel("Refractor velocity"), refractorVelocityField);
				subpanel.addRow(row++, new JLabel("Maximum offset (m)"), offsetField);
				subpanel.addRow(row++, new JLabel("Trace time (ms)"), timeField);
				
				subpanel = panel.addGrid(3, "Events", 0);
				for (int s = 0; s < eventTimeFields.length; s++)
				{
					// Default events are at 500, 1000, …, 2500 ms with velocities 2000, 2200, …,
					// 2800.
					eventTimeFields[s] = new JTextField(Integer.toString(500 + s * 500));
					eventVelocityFields[s] = new JTextField(Integer.toString(2000 + s * 200));
					subpanel.addRow(s, new JLabel("Time, velocity"), eventTimeFields[s], eventVelocityFields[s]);
				}
				
				panel.addSpacing(10);
				onParameterChange();
			}
			
			return panel;
		}
		catch (Exception ex)
		{
			ErrorLogger.log(ex);
			throw ex;
		}
	}

	public void setInput(DataSet ds) throws Exception
	{
		try
		{
			input = ds;
		}
		catch (Exception ex)
		{
			ErrorLogger.log(ex);
			valid = false;
			errorMessage = ex.getMessage();
		}
	}
	public int getOutputCount() { return 1; }
	/**
	 * Only index 0 exists, and it reports output only once setInput has stored a DataSet;
	 * getOutput hands back that stored input.
	 */
	public boolean hasOutput(int index) throws Exception { return (index == 0) ? (input != null) : false; }
	public String getOutputName(int index) throws Exception { return (index == 0) ? "Default" : "ERROR"; }
	@Override
	public DataSet getOutput(int index) throws Exception { return (index == 0) ? input : null; }
	public void release() {}
	
}
