/*
 * Derives two per-sample attributes from each active trace without changing its samples. The
 * shared Spectrum builds a time-frequency matrix, and each time row is fitted with a straight line
 * over the decay frequency range. fitDecaySpectrum leaves its result in the shared regression
 * field, and performWork reads it straight after each call, so the fit and the read must stay
 * paired. Six text fields are parsed into parameters by readFieldValues, which then announces
 * "Modified". performWork reads parameters only, so unsaved field edits have no effect.
 */
package com.BrasaLin.Ensemble.Worker.Attribute;

import com.PecosCore.Data.TraceData;
import com.PecosCore.Windows.Parameter.ParameterListener;
import com.PecosCore.Windows.Shared.GridLayoutWidget;
import com.PecosCore.Windows.Shared.LinearLayoutWidget;
import com.PecosCore.ensemble.DataSet;
import com.PecosCore.ensemble.Trace;
import com.PecosCore.ensemble.worker.EnsembleWorker;
import com.PecosCore.spectral.Spectrum;
import com.PecosCore.util.ErrorLogger;
import com.PecosCore.util.NumberParser;
import com.BrasaLin.grid2.LinearTrend;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTextField;

/** Computes a sliding-window spectrum of each active trace and, for every time sample, fits a straight line
 * to the spectrum values within the decay frequency range. The slope and the intercept of the fit are stored
 * as the trace attributes DecaySlope and DecayAmp.
 */
public class EnsembleWorker_EnergyAbsorption extends EnsembleWorker implements ParameterListener, ActionListener {

	/**
	 * Reloaded with each trace's samples; its matrix and frequency step belong only to the trace
	 * loaded last.
	 */
	protected Spectrum spectrum = new Spectrum();
	protected DataSet ensemble = null;
	/**
	 * Sample buffer shared across traces and sized by resizeBuffer.
	 */
	protected float[] buffer = null;

	protected LinearLayoutWidget panel;
	protected JTextField windowField;
	protected JTextField taperField;
	protected JTextField decayMinField;
	protected JTextField decayMaxField;
	protected JTextField growMinField;
	protected JTextField growMaxField;

	public EnsembleWorker_EnergyAbsorption()
	{
		try
		{
			shortName = "ENERABS";
			displayName = "Energy absorption";
			category = "Attributes";
			enabled = true;
		}
		catch (Exception ex)
		{
			ErrorLogger.log(ex);
		}
	}

	@Override public String getTypeName()
	{
		return "EnsembleWorker_EnergyAbsorption";
	}

	public void onChanged(Object source)
	{
		try
		{
			readFieldValues();
		}
		catch (Exception ex)
		{
			ErrorLogger.log(ex);
		}
	}

	@Override public void actionPerformed(ActionEvent e)
	{
		try
		{
			// Enter in any of the six fields re-reads all of them.
			readFieldValues();
		}
		catch (Exception ex)
		{
			ErrorLogger.log(ex);
		}
	}

	protected void readFieldValues()
	{
		try
		{
			float decay_min = (float)NumberParser.parseDouble(decayMinField, 35.0, 0.0, 120.0);
			// Its lower bound is decay_min + 1, tying the maximum to the minimum just parsed; the
			// growth maximum is bounded the same way.
			float decay_max = (float)NumberParser.parseDouble(decayMaxField, 80.0, decay_min + 1, 240.0);
			float grow_min = (float)NumberParser.parseDouble(growMinField, 0.0, 0.0, 120.0);
			float grow_max = (float)NumberParser.parseDouble(growMaxField, 25.0, grow_min + 1, 240.0);
			float window = (float)NumberParser.parseDouble(windowField, 64.0, 10.0, 1020.0);
			float taper = (float)NumberParser.parseDouble(taperField, 12.0, 4.0, 100.0);
			parameters.setDouble("Window", window);
			parameters.setDouble("Taper", taper);
			parameters.setDouble("DecayMinFreq", decay_min);
			parameters.setDouble("DecayMaxFreq", decay_max);
			parameters.setDouble("GrowMinFreq", grow_min);
			parameters.setDouble("GrowMaxFreq", grow_max);
			// Listeners are notified on every read, including those made from saveSettings.
			notifyListeners(this, "Modified");
		}
		catch (Exception ex)
		{
			ErrorLogger.log(ex);
		}
	}

	@Override public void saveSettings()
	{
		try
		{
			if (panel == null) return;
			readFieldValues();
		}
		catch (Exception ex)
		{
			ErrorLogger.log(ex);
		}
	}

	@Override public boolean isConfigurable()
	{
		return true;
	}

	@Override public JComponent getSettingsPanel() throws Exception
	{
		try
		{
			if (panel == null)
			{
				panel = new LinearLayoutWidget(LinearLayoutWidget.Orientation.Vertical, 0, null);
				float window = (float)parameters.getDouble("Window", 64.0);
				float taper = (float)parameters.getDouble("Taper", 12.0);
				float decay_min = (float)parameters.getDouble("DecayMinFreq", 35.0);
				float decay_max = (float)parameters.getDouble("DecayMaxFreq", 80.0);
				float grow_min = (float)parameters.getDouble("GrowMinFreq", 5.0);
				float grow_max = (float)parameters.getDouble("GrowMaxFreq", 25.0);
				windowField = new JTextField(Float.toString(window));
				taperField = new JTextField(Float.toString(taper));
				decayMinField = new JTextField(Float.toString(decay_min));
				decayMaxField = new JTextField(Float.toString(decay_max));
				growMinField = new JTextField(Float.toString(grow_min));
				growMaxField = new JTextField(Float.toString(grow_max));

				windowField.addActionListener(this);
				taperField.addActionListener(this);
				decayMinField.addActionListener(this);
				decayMaxField.addActionListener(this);
				growMinField.addActionListener(this);
				growMaxField.addActionListener(this);

				GridLayoutWidget windowGrid = panel.addGrid(3, "Window parameters", 0);
				windowGrid.addRow(1, new JLabel("Window (ms)"), windowField);
				windowGrid.addRow(2, new JLabel("Taper (ms)"), taperField);

				GridLayoutWidget decayGrid = panel.addGrid(3, "High frequency decay", 0);
				decayGrid.addRow(1, new JLabel("Min frequency"), decayMinField);
				decayGrid.addRow(2, new JLabel("Max  frequency"), decayMaxField);

				GridLayoutWidget growGrid = panel.addGrid(3, "Low frequency growth", 0);
				growGrid.addRow(3, new JLabel("Min frequency"), growMinField);
				growGrid.addRow(4, new JLabel("Max frequency"), growMaxField);

				panel.addSpacing(10);
			}
			return panel;
		}
		catch (Exception ex)
		{
			ErrorLogger.log(ex);
			throw ex;
		}
	}

	/**
	 * Holds only the result of the latest fitDecaySpectrum call; each call resets and refits it.
	 */
	protected LinearTrend regression = new LinearTrend();

	protected void fitDecaySpectrum(float[] magnitudes, float binwidth, float min_freq, float max_freq, boolean log_values)
	{
		try
		{
			// Frequencies are rounded to bin indices: with a 3.9 Hz step, 35 Hz gives 9 and 80 Hz
			// gives 21, so bins 9 to 21, thirteen points, enter the fit.
			int i_min = (int) (0.5 + min_freq / binwidth); // Round to nearest bin
			int i_max = (int) (0.5 + max_freq / binwidth); // Round to nearest bin
			int iLow = Math.max(0, i_min);
			// The upper index is capped at half the row length, and the loop below includes both
			// ends.
			int iHigh = Math.min(i_max, magnitudes.length / 2);
			regression.reset();
			for (int i = iLow; i <= iHigh; i++)
			{
				float value = magnitudes[i];
				// With log_values the fit uses base-10 logarithms; performWork passes false, so
				// raw values are fitted.
				if (log_values) value = (float) Math.log10(value);
				// x is the bin's frequency, not its index, so the slope is per unit of frequency.
				regression.addPoint(binwidth * i, value);
			}
			regression.fit();
		}
		catch (Exception ex)
		{
			ErrorLogger.log(ex);
		}
	}

	protected float[] resizeBuffer(int length, float[] buffer)
	{
		try
		{
			// Never smaller than 10, so a request for 4 yields a 10-element array.
			length = Math.max(10, length);
			if (buffer == null) return new float[length];
			// A matching buffer is returned as is; otherwise a new zeroed array replaces it and
			// the old contents are dropped.
			if (buffer.length == length) return buffer;
			else return new float[length];
		}
		catch (Exception ex)
		{
			ErrorLogger.log(ex);
			return new float[length];
		}
	}

	protected void performWork(DataSet input) throws Exception
	{
		try
		{
			ensemble = input;
			parameters.getInt("Length", 21);
			float decay_min = (float)parameters.getDouble("DecayMinFreq", 35.0);
			float decay_max = (float)parameters.getDouble("DecayMaxFreq", 80.0);
			float grow_min = (float)parameters.getDouble("GrowMinFreq", 5.0);
			float grow_max = (float)parameters.getDouble("GrowMaxFreq", 25.0);
			float window = (float)parameters.getDouble("Window", 64.0);
			float taper = (float)parameters.getDouble("Taper", 12.0);

			// resizeBuffer replaces these before first use, so the length of 10 only persists for
			// traces of 10 or fewer samples.
			float[] decay_slope_array = new float[10];
			float[] decay_amp_array = new float[10];
			for (int i = 0; i < input.getTraceCount(); i++)
			{
				Trace trace = input.getTrace(i);
				if (!trace.isActive()) continue;
				TraceData input_record = trace.getWaveform();
				decay_slope_array = resizeBuffer(input_record.getSampleCount(), decay_slope_array);
				decay_amp_array = resizeBuffer(input_record.getSampleCount(), decay_amp_array);
				buffer = resizeBuffer(input_record.getSampleCount(), buffer);
				input_record.getSamples(buffer);
				spectrum.load(buffer, input_record.getStartTime(), input_record.getSampleInterval());

				// load, prepare and computeTimeFrequency run in this order before the matrix is
				// fetched; window and taper are the millisecond values from the panel.
				spectrum.prepare();
				spectrum.computeTimeFrequency(window, taper, true);
				float[][] matrix = spectrum.getTimeFrequencyMatrix();
				// One matrix row is read per time sample, so the matrix needs at least as many
				// rows as the trace has samples.
				for (int tsamp = 0; tsamp < input_record.getSampleCount(); tsamp++)
				{
					// The next call overwrites regression, so intercept and slope are copied out
					// right here.
					fitDecaySpectrum(matrix[tsamp], spectrum.getFrequencyStep(), decay_min, decay_max, false);
					decay_amp_array[tsamp] = (float)regression.intercept;
					decay_slope_array[tsamp] = (float)regression.slope;
				}
				float interval = input_record.getSampleInterval();
				float start_time = input_record.getStartTime();
				// Both attributes use the trace's interval and start time, so attribute sample k
				// lines up with waveform sample k.
				trace.addAttribute("DecaySlope", decay_slope_array, interval, start_time);
				trace.addAttribute("DecayAmp", decay_amp_array, interval, start_time);
			}
		}
		catch (Exception ex)
		{
			// Errors are reported through success and errorMessage; attributes already added to
			// earlier traces remain.
			ErrorLogger.log(ex);
			success = false;
			errorMessage = ex.getMessage();
		}
	}

	public void reset()
	{
		// Nothing preservable
	}

	public int getOutputCount() {
		return 1;
	}

	public boolean hasOutput(int index) throws Exception {
		if (index == 0) return (ensemble != null);
		return false;
	}

	public String getOutputName(int index) throws Exception {
		if (index == 0) return "Default";
		else return "ERROR";
	}

	@Override public DataSet getOutput(int index) throws Exception {
		// The same data set performWork received, now carrying the added attributes.
		if (index == 0) return ensemble;
		else return null;
	}

}
