package com.BrasaLin.Windows.Shared;

import com.PecosCore.Windows.Shared.LinearLayoutWidget;
import com.PecosCore.util.ErrorLogger;
import com.BrasaLin.survey.RefractionProject;

import javax.swing.JCheckBox;
import javax.swing.JLabel;

/**
 * Select which points must be inside the project polygon
 *
 */
public class PolygonUsageWidget extends LinearLayoutWidget
{
	protected JLabel statusLabel = new JLabel("Polygon okay");
	protected JCheckBox shotCheck = new JCheckBox("Shot must be inside polygon");
	protected JCheckBox receiverCheck = new JCheckBox("Receiver must be inside polygon");
	protected JCheckBox midpointCheck = new JCheckBox("Trace midpoint must be inside polygon");

	/**
	 * Create
	 */
	public PolygonUsageWidget()
	{
		super(LinearLayoutWidget.Orientation.Vertical,0,"Polygon restrictions");
		try
		{
			addComponent(shotCheck, 0);
			addComponent(receiverCheck, 0);
			addComponent(midpointCheck, 0);
			// Runs after the boxes are added, so they start disabled when the project has no
			// polygon defined.
			updatePolygonState();
		}
		// Handle exception
		catch (Exception e)
		{
			ErrorLogger.logException(e);
		}
	}
	
	/**
	 * @return If true then the trace midpoint must be inside the polygon
	 */
	public boolean isMidpointRequired()
	{
		return midpointCheck.isSelected();
	}

	/**
	 * @return If true then the receiver must be inside the polygon
	 */
	public boolean isReceiverRequired()
	{
		return receiverCheck.isSelected();
	}

	/**
	 * @return If true then the shot must be inside the polygon
	 */
	public boolean isShotRequired()
	{
		return shotCheck.isSelected();
	}

	/**
	 * Call this to update the checkbox enabling state based on whether the polygon is defined.
	 */
	public void updatePolygonState()
	{
		// Trap errors
		try
		{
			// Any failure reaching the project polygon is logged by the catch below, and the boxes
			// keep their previous enable state.
			boolean defined = RefractionProject.getInstance().getPolygon().isValid();
			// All three boxes share one enable state. Disabling a box does not clear its
			// selection, so the is...Required getters can still return true.
			shotCheck.setEnabled(defined);
			receiverCheck.setEnabled(defined);
			midpointCheck.setEnabled(defined);
			if (defined)
				statusLabel.setText("Project polygon okay");
			else
				statusLabel.setText("Project polygon not defined");
		}
		// Handle exception
		catch (Exception e)
		{
			ErrorLogger.logException(e);
		}
	}
}
