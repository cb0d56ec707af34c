/*
 * Applies a sliding-window amplitude scaling to every active trace of an incoming data set and
 * writes the result back into each trace's own waveform, so the output is the input data set
 * changed in place. A shared SpectrumAnalyzer does the per-sample arithmetic. Settings live in the
 * inherited parameters map, and performWork reads only that map. The lazily built panel edits them
 * through two sliders and two check boxes. When onChanged or actionPerformed fires, saveSettings
 * copies the widget values back and listeners then get a "Modified" notice.
 */
package com.BrasaLin.Ensemble.Worker.Amplitude;

import com.PecosCore.Data.SpectrumAnalyzer;
import com.PecosCore.Data.TraceData;
import com.PecosCore.Windows.Parameter.ParameterListener;
import com.PecosCore.Windows.Parameter.SliderWidget;
import com.PecosCore.Windows.Shared.LinearLayoutWidget;
import com.PecosCore.ensemble.DataSet;
import com.PecosCore.ensemble.Trace;
import com.PecosCore.ensemble.worker.EnsembleWorker;
import com.PecosCore.util.ErrorLogger;
import com.PecosCore.util.LayoutHelper;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;
import javax.swing.JComponent;

public class EnsembleWorker_WindowScalar extends EnsembleWorker implements ParameterListener, ActionListener {

	/**
	 * Shared across runs and traces; performWork hands it each trace's samples in turn.
	 */
	protected SpectrumAnalyzer scaler = new SpectrumAnalyzer();
	/**
	 * Set to the input at the start of performWork and returned by getOutput; it stays null until
	 * the first run.
	 */
	protected DataSet ensemble = null;
	protected float[] scratch = null;

	protected LinearLayoutWidget panel;
	protected SliderWidget windowSlider;
	protected SliderWidget biasSlider;
	protected JCheckBox envelopeBox;
	protected JCheckBox nonlinearBox;

	public EnsembleWorker_WindowScalar()
	{
		try
		{
			shortName = "Edge detector";
			displayName = shortName;
			category = "Amplitude";
			enabled = true;
			// These stored defaults are what later getDouble and getBoolean calls find, so their
			// own fallback values only matter if a key is removed.
			parameters.setDouble("Window", 50.0);
			parameters.setDouble("Bias", 2.0);
			parameters.setBoolean("Envelope", false);
			parameters.setBoolean("Nonlinear", false);
		}
		catch (Exception ex)
		{
			ErrorLogger.log(ex);
		}
	}

	@Override public String getTypeName()
	{
		return "EnsembleWorker_WindowScalar";
	}

	public void setWindowLength(double length)
	{
		try
		{
			// Lengths under 20 are raised to 20, so 8 is stored as 20; larger values pass through
			// unchanged.
			length = Math.max(20, length);
			parameters.setDouble("Window", length);
		}
		catch (Exception ex)
		{
			ErrorLogger.log(ex);
		}
	}

	public void onChanged(Object source)
	{
		try
		{
			// Widget values reach parameters before listeners are told, so anything reacting to
			// "Modified" sees the new settings.
			saveSettings();
			notifyListeners(this, "Modified");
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
			saveSettings();
			notifyListeners(this, "Modified");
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
			// Built once and cached; its existence is what lets saveSettings read the widgets.
			if (panel == null)
			{
				panel = new LinearLayoutWidget(LinearLayoutWidget.Orientation.Vertical, 0, null);
				double slidervalue = parameters.getDouble("Window", 50.0);
				windowSlider = new SliderWidget(this, null, "Window length, milliseconds", 0, slidervalue, 12, 400);
				windowSlider.setLogScale(false);
				LayoutHelper.applyLayout(windowSlider, -1, null, true);

				slidervalue = parameters.getDouble("Bias", 2.0);
				biasSlider = new SliderWidget(this, null, "Bias", 0, slidervalue, 1.0, 50.0);
				biasSlider.setLogScale(true);
				LayoutHelper.applyLayout(biasSlider, -1, null, true);

				envelopeBox = new JCheckBox("Just show edge envelope");
				envelopeBox.addActionListener(this);
				envelopeBox.setSelected(parameters.getBoolean("Envelope", false));

				nonlinearBox = new JCheckBox("Use nonlinear sample scaling");
				nonlinearBox.addActionListener(this);
				nonlinearBox.setSelected(parameters.getBoolean("Nonlinear", false));

				panel.addComponent(windowSlider, 0);
				panel.addComponent(biasSlider, 0);
				panel.addComponent(envelopeBox, 0);
				panel.addComponent(nonlinearBox, 0);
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

	@Override public void saveSettings()
	{
		try
		{
			// Without a panel the widgets are null, so the stored parameters are left as they are.
			if (panel == null) return;
			parameters.setDouble("Window", windowSlider.getValue());
			parameters.setDouble("Bias", biasSlider.getValue());
			parameters.setBoolean("Envelope", envelopeBox.isSelected());
			parameters.setBoolean("Nonlinear", nonlinearBox.isSelected());
		}
		catch (Exception ex)
		{
			ErrorLogger.log(ex);
		}
	}

	protected void performWork(DataSet input) throws Exception
	{
		try
		{
			ensemble = input;
			double windowlengthMS = parameters.getDouble("Window", 200.0);
			float bias = (float)parameters.getDouble("Bias", 2.0);
			boolean showenvelope = parameters.getBoolean("Envelope", false);
			boolean nonlinear = parameters.getBoolean("Nonlinear", false);
			// Bias is scaled down a hundredfold for the analyzer, so the default 2 becomes 0.02.
			float dbLimit = 0.01f * bias;
			// The run fails for windows shorter than 4 in magnitude, but ensemble is already set,
			// so hasOutput still reports an output.
			if (Math.abs(windowlengthMS) < 4)
			{
				success = false;
				errorMessage = "Window too short";
				return;
			}
			for (int i = 0; i < input.getTraceCount(); i++)
			{
				Trace trace= input.getTrace(i);
				if (!trace.isActive()) continue;
				TraceData waveform = trace.getWaveform();
				if (scratch == null) scratch = new float[waveform.getSampleCount()];
				// Traces of equal length share one buffer; a new one is made only when the sample
				// count changes.
				if (scratch.length != waveform.getSampleCount()) scratch = new float[waveform.getSampleCount()];
				waveform.getSamples(scratch);
				// Milliseconds become samples by truncation: a 50 ms window gives 25 samples at a
				// 2 ms interval and 16 at 3 ms.
				int windowsamples = (int)(windowlengthMS / (double)waveform.getSampleInterval());
				// The envelope flag is inverted, so this argument is true by default and false
				// when only the envelope is wanted.
				scaler.apply(scratch, dbLimit, windowsamples, !showenvelope, nonlinear);
				// Overwrites the trace's own samples, which is why the output is the input data
				// set itself.
				waveform.setSamples(scratch, scratch.length);
			}
		}
		catch (Exception ex)
		{
			// Failures are recorded in success and errorMessage rather than thrown to the caller.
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
		// True once performWork has run, even if that run failed.
		if (index == 0) return (ensemble != null);
		return false;
	}

	public String getOutputName(int index) throws Exception {
		if (index == 0) return "Default";
		else return "ERROR";
	}

	@Override public DataSet getOutput(int index) throws Exception {
		// Returns the same object performWork received, now holding the scaled samples.
		if (index == 0) return ensemble;
		else return null;
	}

}
