/*
 * Sets up a residual gravity step whose only setting is a weathering velocity, kept under the V0
 * parameter and edited with a slider that buildPanel creates. onChanged copies the slider value
 * into the parameters and then raises a Modified event. setInput stores the single incoming gather
 * and marks the input invalid when the stored velocity is near zero or the gather's offsets fail
 * the check for that velocity. There is one input, index 0, which getInput and isInputAvailable
 * read back from the stored gather.
 */
package com.BrasaLin.Ensemble.Worker.Gravity;

import com.PecosCore.Windows.Parameter.ParameterListener;
import com.PecosCore.Windows.Parameter.SliderWidget;
import com.PecosCore.Windows.Shared.LinearLayoutWidget;
import com.PecosCore.ensemble.DataSet;
import com.PecosCore.ensemble.EnsembleUtil;
import com.PecosCore.ensemble.worker.EnsembleWorker;
import com.PecosCore.util.LayoutHelper;
import com.PecosCore.util.ErrorLogger;

import javax.swing.JComponent;
import javax.swing.JLabel;

public class EnsembleWorker_ResidualGravityTest extends EnsembleWorker implements ParameterListener
{
	/**
	 * The one input gather, set by setInput; while it is null, isInputAvailable reports false.
	 */
	protected DataSet			gather							= null;
	protected float[]			samples							= null;

	public EnsembleWorker_ResidualGravityTest()
	{
		try
		{
			shortName = "RG";
			displayName = "Residual gravity analysis";
			category = "Gravity";
			acceptsInput = true;
		}
		catch (Exception e)
		{
			ErrorLogger.log(e);
		}
	}

	@Override
	public String getClassName()
	{
		return "EnsembleWorker_ResidualGravityTest";
	}

	public void onChanged(Object source)
	{
		try
		{
			// Saving comes first so that listeners of the Modified event already see the new V0.
			saveParameters();
			fireEvent(this, "Modified");
		}
		catch (Exception e)
		{
			ErrorLogger.log(e);
		}
	}

	@Override
	public void saveParameters()
	{
		try
		{
			// Before buildPanel runs there is no slider, so the stored V0 is left as it is.
			if (panel == null) return;
			parameters.setDouble("V0", velocitySlider.getValue());
		}
		catch (Exception e)
		{
			ErrorLogger.log(e);
		}
	}

	@Override
	public boolean isGuiSupported()
	{
		return true;
	}

	@Override
	public JComponent buildPanel() throws Exception
	{
		try
		{
			// The panel is built once and reused; V0 is read only at this first build, so later
			// changes to the parameter do not move the slider.
			if (panel == null)
			{
				panel = new LinearLayoutWidget(LinearLayoutWidget.Orientation.Vertical, 0, null);
				double V0 = parameters.getDouble("V0", 2000.0);
				velocitySlider = new SliderWidget(this, null, "Weathering velocity", 0, V0, 200.0, 12000.0);
				velocitySlider.setLogScale(false);
				String note = "<HTML>";
				note += "Note - this process will not work until you create a statics field in " + " the \"Delay Time Model\" window. It does the following:<br />";
				note += "1) Compute a temporary refractor model using the selected weathering velocity.<br />";
				note += "2) Compute statics through the temporary refractor model.<br />";
				note += "3) Force these statics to be zero-mean.<br />";
				note += "4) Apply the statics to the shot and detectors.<br />";
				note += "5) Compute a residual gravity field at each CMP location.<br />";
				note += "</HTML>";
				panel.addComponent(velocitySlider, 0);
				panel.addSpacing(20);
				panel.addComponent(new JLabel(note), 10);
				LayoutHelper.applyLayout(panel, -1, null, true);
			}
			return panel;
		}
		catch (Exception e)
		{
			ErrorLogger.log(e);
			// Logged and rethrown so the caller still sees the failure.
			throw e;
		}
	}

	// Save the source gather and check the velocity and offset headers.
	public void setInput(DataSet gatherIn) throws Exception
	{
		try
		{
			gather = gatherIn;
			// Until V0 has been saved, this uses the same 2000.0 default the slider starts at.
			double velocity = parameters.getDouble("V0", 2000.0);
			// Any velocity within 0.001 of zero, such as 0.0005, is rejected here before the
			// offset check, which would otherwise receive it.
			if (Math.abs(velocity) < 0.001)
			{
				inputValid = false;
				inputError = "Velocity too small";
				return;
			}
			if (!EnsembleUtil.hasValidOffsets(gatherIn, velocity))
			{
				inputValid = false;
				inputError = "Offset header value not valid";
			}
		}
		catch (Exception e)
		{
			ErrorLogger.log(e);
			// inputValid is only ever set false in this method; a gather that passes both checks
			// leaves the value it already had.
			inputValid = false;
			inputError = e.getMessage();
		}
	}

	public int getInputCount()
	{
		// This class uses a single default data set. No additional inputs are needed.
		return 1;
	}

	public boolean isInputAvailable(int inputIndex) throws Exception
	{
		boolean result = false;
		// Any index other than 0 reports no input.
		if (inputIndex == 0) result = gather != null;
		return result;
	}

	public String getInputName(int inputIndex) throws Exception
	{
		String result = "ERROR";
		// Indexes other than 0 keep the name ERROR.
		if (inputIndex == 0) result = "Default";
		return result;
	}

	@Override
	public DataSet getInput(int inputIndex) throws Exception
	{
		DataSet result = null;
		if (inputIndex == 0) result = gather;
		return result;
	}

	public void reset()
	{

	}

	protected LinearLayoutWidget	panel;
	protected SliderWidget			velocitySlider;
}
