/*
 * Rescales each active trace so that samples lose gain where recent absolute amplitude is small
 * next to all amplitude accumulated since the start of the trace. The result is written back into
 * the input waveforms. The ratio of a sliding foreground sum to a growing running sum is raised to
 * the configured power, floored at 0.2 and multiplied into each sample. The panel holds a window
 * slider and a power field, and updateParameters copies both into parameters. performWork reads
 * only parameters, falling back to 50 ms and power 2 when nothing was saved.
 */
package com.BrasaLin.Ensemble.Worker.Amplitude;

import com.PecosCore.Data.TraceData;
import com.PecosCore.Windows.Parameter.ParameterListener;
import com.PecosCore.Windows.Parameter.SliderWidget;
import com.PecosCore.Windows.Shared.GridLayoutWidget;
import com.PecosCore.Windows.Shared.LinearLayoutWidget;
import com.PecosCore.ensemble.DataSet;
import com.PecosCore.ensemble.Trace;
import com.PecosCore.ensemble.worker.EnsembleWorker;
import com.PecosCore.util.ErrorLogger;
import com.PecosCore.util.LayoutHelper;
import com.PecosCore.util.NumberParser;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTextField;

public class EnsembleWorker_WindowScaling extends EnsembleWorker implements ParameterListener, ActionListener {

	/**
	 * Set to the input at the start of performWork; getOutput returns this same, modified object.
	 */
	protected DataSet ensemble = null;
	protected float[] signal = null;
	/**
	 * Absolute sample values, with the first 2*foreground entries zeroed so they never enter
	 * either sum.
	 */
	protected float[] absBuffer = null;

	protected LinearLayoutWidget panel;
	protected SliderWidget windowSlider;
	protected JTextField powerField;

	public EnsembleWorker_WindowScaling()
	{
		try
		{
			shortName = "FWS";
			displayName = "Sliding window scaling";
			category = "Amplitude";
			enabled = true;
		}
		catch (Exception ex)
		{
			ErrorLogger.log(ex);
		}
	}

	@Override public String getTypeName() { return "EnsembleWorker_WindowScaling"; }

	public void onChanged(Object source)
	{
		try
		{
			updateParameters(true);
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
			// Only Enter in the power field is handled here; slider moves arrive through
			// onChanged.
			if (e.getSource() == powerField) updateParameters(true);
		}
		catch (Exception ex)
		{
			ErrorLogger.log(ex);
		}
	}

	protected void updateParameters(boolean changed)
	{
		try
		{
			if (panel == null) return;
			// Reads the power text, giving NumberParser 2, 1 and 20 as its fallback and bounds.
			int power = NumberParser.parseInt(powerField, 2, 1, 20);
			parameters.setInt("Power", power);
			parameters.setDouble("Window", windowSlider.getValue());
			// saveSettings passes false, so saving alone never raises a "Modified" notice.
			if (changed) notifyListeners(this, "Modified");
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
			updateParameters(false);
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

				double slidervalue = parameters.getDouble("Window", 50.0);
				windowSlider = new SliderWidget(this, null, "Foreground window (milliseconds)", 0, slidervalue, 1, 500);
				windowSlider.setLogScale(false);
				LayoutHelper.applyLayout(windowSlider, -1, null, true);
				panel.addComponent(windowSlider, 0);

				GridLayoutWidget grid = panel.addGrid(3, 0);
				int power = parameters.getInt("Power", 2);
				powerField = new JTextField(Integer.toString(power));
				powerField.addActionListener(this);
				grid.addRow(1, new JLabel("Foreground/background ratio"), powerField);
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

	protected void performWork(DataSet input) throws Exception
	{
		try
		{
			ensemble = input;
			int power = parameters.getInt("Power", 2);
			double fg = parameters.getDouble("Window", 50.0);
			for (int i = 0; i < input.getTraceCount(); i++)
			{
				Trace trace = input.getTrace(i);
				if (!trace.isActive()) continue;
				TraceData waveform = trace.getWaveform();
				if (signal == null) signal = new float[waveform.getSampleCount()];
				if (signal.length != waveform.getSampleCount()) signal = new float[waveform.getSampleCount()];
				if (absBuffer == null) absBuffer = new float[waveform.getSampleCount()];
				if (absBuffer.length != waveform.getSampleCount()) absBuffer = new float[waveform.getSampleCount()];
				waveform.getSamples(signal);

				int foreground = (int)(fg / waveform.getSampleInterval());
				// A 50 ms window at a 2 ms interval gives 25 samples, while 1 ms at 2 ms truncates
				// to 0 and is raised to 2.
				foreground = Math.max(2, foreground);
				int edge = Math.min(2 * foreground, signal.length);
				// The zeroed span is capped at the trace length, so short traces are zeroed
				// entirely.
				for (int j = 0; j < edge; j++) absBuffer[j] = 0.0f;
				for (int j = edge; j < signal.length; j++) absBuffer[j] = Math.abs(signal[j]);

				double sum_fg = 0;
				double sum_bg = 1.0e-40; // Avoid division by zero
				// These indices all lie in the zeroed span, so sum_fg ends at 0 and sum_bg at its
				// 1e-40 start.
				for (int j = 0; j < Math.min(foreground, signal.length); j++) { sum_fg += absBuffer[j]; sum_bg += absBuffer[j]; }
				// Samples before index foreground are never scaled.
				for (int j = foreground; j < signal.length; j++)
				{
					// sum_fg keeps the last foreground absolute values and sum_bg keeps all of
					// them from index 0 to j, so the ratio stays at or below about 1.
					sum_fg = sum_fg - absBuffer[j - foreground] + absBuffer[j];
					sum_bg += absBuffer[j];
					// Inside the zeroed span the ratio is 0, so those samples get the 0.2 floor;
					// with power 2, a window holding half the accumulated sum gives 0.25, and a
					// tenth gives 0.01, which is raised to 0.2.
					double scaling = Math.max(Math.pow(sum_fg/sum_bg, power), 0.2);
					signal[j] = signal[j] * (float) scaling;
				}
				waveform.setSamples(signal, signal.length);
			}
		}
		catch (Exception ex)
		{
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
		if (index == 0) return ensemble;
		else return null;
	}

}
