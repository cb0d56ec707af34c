package com.BrasaLin.Windows.Refraction.Picking;

import com.PecosCore.util.ActionBroadcaster;
import com.PecosCore.util.ErrorLogger;
import com.PecosCore.Filters.AzimuthFilter;
import com.PecosCore.ensemble.DataSet;
import com.PecosCore.ensemble.Trace;
import com.PecosCore.util.NumberParser;
import com.PecosCore.Windows.Shared.LinearLayoutWidget;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.geom.Arc2D;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Lets the user limit traces by azimuth. Every control change is relayed through changeNotifier.
 */
public class AzimuthSelectorWidget extends LinearLayoutWidget implements ActionBroadcaster.ChangeListener2, ActionListener, ComponentListener, ChangeListener
{
	/**
	 *****************************************************************************************************************************************************************
	 * This class is used to display the angle to the user graphically.
	 * 
	 */
	protected class AzDispWidget extends JPanel
	{
		/**
		 * Both angles are in degrees. centerAngle is the centre of the arc and arcWidth is its full
		 * width. As in Arc2D, zero points along +X and angles run counterclockwise.
		 */
		public double centerAngle = 0;
		public double arcWidth = 45;
		public Color background = Color.LIGHT_GRAY;
		public Color circleColor = Color.RED;
		public Color arcColor = Color.GREEN;
		public boolean mirrored = false;

		/**
		 *************************************************************************************************************************************************************
		 * This function draws the widget.
		 */
		@Override
		public void paintComponent(Graphics g)
		{
			try
			{
				Dimension size = this.getSize();
				Graphics2D g2d = (Graphics2D)g;
				g2d.setColor(background);
				g2d.fillRect(0, 0, size.width, size.height);
				int centerX = size.width / 2;
				int centerY = size.height / 2;
				// The circle spans 2 * radius with a 5-pixel margin. A 70x70 panel gives 30, which
				// draws a 60-pixel circle.
				int radius = Math.min(centerX, centerY) - 5;
				g2d.setColor(circleColor);
				g2d.fillOval(centerX - radius, centerY - radius, 2 * radius, 2 * radius);

				g2d.setColor(arcColor);
				// The arc starts half its width before centerAngle, so direction 0 with acceptance
				// 45 fills -22.5 to 22.5 degrees.
				g2d.fill(new Arc2D.Double(centerX - radius, centerY - radius, 2 * radius, 2 * radius, centerAngle - arcWidth / 2, arcWidth, Arc2D.PIE));

				if (mirrored)
				{
					// With shot/receiver symmetry, the opposite direction is accepted too.
					g2d.fill(new Arc2D.Double(centerX - radius, centerY - radius, 2 * radius, 2 * radius, 180 + centerAngle - arcWidth / 2, arcWidth, Arc2D.PIE));
				}
			}
			catch (Exception caught)
			{
				ErrorLogger.logException(caught);
			}
		}
	}

	///// Event Handling \\\\\
	protected ActionBroadcaster changeNotifier = new ActionBroadcaster();

	public ActionBroadcaster getChangeNotifier()
	{
		return changeNotifier;
	}

	///// Controls \\\\\
	protected JCheckBox limitCheck = new JCheckBox("Apply azimuth limitations");
	protected JCheckBox symmetryCheck = new JCheckBox("Apply shot/receiver symmetry");
	protected JSlider directionSlider = new JSlider();
	protected JSlider acceptanceSlider = new JSlider();
	protected JTextField directionField = new JTextField("0");
	protected JTextField acceptanceField = new JTextField("45");
	protected AzDispWidget azimuthDisplay = new AzDispWidget();
	protected LinearLayoutWidget directionRow, acceptanceRow;

	/**
	 *****************************************************************************************************************************************************************
	 * This class is a widget used to request a trace azimuth range from users.
	 */
	public AzimuthSelectorWidget()
	{
		super(Orientation.Vertical, 3, "Trace azimuth selection (degrees, X axis is zero)");

		try
		{
			LinearLayoutWidget checkRow = addHorizontalLayout(3, null, 0);
			checkRow.addComponent(limitCheck, 1);
			checkRow.addComponent(symmetryCheck, 1);

			LinearLayoutWidget row = addHorizontalLayout(3, null, 10);

			directionRow = row.addVerticalPanel(0, "", 5);
			directionRow.addComponent(new JLabel("Direction"), 0);
			directionRow.addComponent(directionField, 0);
			directionRow.addComponent(directionSlider, 0);
			directionRow.addSpacing(10);

			acceptanceRow = row.addVerticalPanel(0, "", 5);
			acceptanceRow.addComponent(new JLabel("Acceptance"), 0);
			acceptanceRow.addComponent(acceptanceField, 0);
			acceptanceRow.addComponent(acceptanceSlider, 0);
			acceptanceRow.addSpacing(10);

			// Copy the background color from a label, virgin out of the box.
			JLabel dummyLabel = new JLabel("");
			azimuthDisplay.background = dummyLabel.getBackground();
			row.addComponent(azimuthDisplay, 5);

			int minSize = 70;
			azimuthDisplay.setMinimumSize(new Dimension(minSize, minSize));
			azimuthDisplay.setPreferredSize(new Dimension(minSize, minSize));

			// Direction axis is 360 degrees around.
			directionSlider.setMinimum(0);
			directionSlider.setMaximum(359);
			directionSlider.setValue(0);

			// Acceptance range is 0 to 180 degrees.
			acceptanceSlider.setMinimum(0);
			acceptanceSlider.setMaximum(180);
			acceptanceSlider.setValue(45);

			directionSlider.addChangeListener(this);
			acceptanceSlider.addChangeListener(this);
			limitCheck.addActionListener(this);
			symmetryCheck.addActionListener(this);
			directionField.addActionListener(this);
			acceptanceField.addActionListener(this);

			limitCheck.setSelected(false);
			// The fields and sliders start disabled to match the unchecked box. actionPerformed
			// repeats this on every action.
			directionField.setEnabled(limitCheck.isSelected());
			directionSlider.setEnabled(limitCheck.isSelected());
			acceptanceField.setEnabled(limitCheck.isSelected());
			acceptanceSlider.setEnabled(limitCheck.isSelected());

			this.addComponentListener(this);
		}
		catch (Exception caught)
		{
			ErrorLogger.logException(caught);
		}
	}

	// Filter used to test trace azimuths.
	protected AzimuthFilter azimuthFilter = new AzimuthFilter();

	/**
	 *****************************************************************************************************************************************************************
	 * This function applies the azimuth filter to all traces in a dataset, whether picked or not.
	 *
	 * @param set The dataset to be filtered.
	 * @param updateMaster If true, then the azimuth filter will also be applied to each trace's master flag.
	 */
	public void applyAzimuthFilter(DataSet set, boolean updateMaster)
	{
		try
		{
			if (set == null)
			{
				return; // No data is a nop.
			}

			// Every trace is reset to passing first, so each early return below leaves all traces
			// passing with no result left from an earlier call.
			for (int traceIndex = 0; traceIndex < set.getTraceCount(); traceIndex++)
			{
				set.getTrace(traceIndex).passesAzimuth = true;
			}

			if (!limitCheck.isSelected())
			{
				return; // limiting disabled, every trace passes.
			}

			if (!set.getHeaders().hasHeader("Trace", "Azimuth"))
			{
				return; // No azimuth header, so just leave the filter open.
			}

			// Converts degrees to radians; 90 becomes about 1.5708.
			double direction = Math.PI * NumberParser.parseDouble(directionField, 0.0, -720.0, 720.0) / 180;
			double acceptance = Math.PI * NumberParser.parseDouble(acceptanceField, 45.0, 0.0, 180.0) / 180;

			azimuthFilter.configure(direction, acceptance, symmetryCheck.isSelected());

			// The display is refreshed only on this path. When limiting is off or there is no
			// Azimuth header, it keeps its previous arc.
			azimuthDisplay.arcWidth = 180 * acceptance / Math.PI;
			azimuthDisplay.centerAngle = 180 * direction / Math.PI;
			azimuthDisplay.mirrored = symmetryCheck.isSelected();
			azimuthDisplay.repaint();

			int azimuthIndex = set.getHeaders().getHeaderIndex("Trace", "Azimuth");

			for (int traceIndex = 0; traceIndex < set.getTraceCount(); traceIndex++)
			{
				Trace trace = set.getTrace(traceIndex);
				double azimuth = trace.getHeaderRow().getDouble(azimuthIndex);
				trace.passesAzimuth = azimuthFilter.accepts(azimuth);

				if (updateMaster)
				{
					// The master flag can only be cleared here, never set, so a trace rejected
					// once stays disabled even if a later filter accepts it.
					trace.master.enabled = trace.master.enabled && trace.passesAzimuth;
				}
			}
		}
		catch (Exception caught)
		{
			ErrorLogger.logException(caught);
		}
	}

	/**
	 * Set around programmatic slider changes so that stateChanged neither rewrites the text fields
	 * nor notifies listeners.
	 */
	protected boolean updating = false;

	@Override
	public void stateChanged(ChangeEvent e)
	{
		try
		{
			if (updating)
			{
				return;
			}

			if (e.getSource() == directionSlider)
			{
				directionField.setText(Integer.toString(directionSlider.getValue()));
			}

			if (e.getSource() == acceptanceSlider)
			{
				acceptanceField.setText(Integer.toString(acceptanceSlider.getValue()));
			}

			changeNotifier.notifyListeners(this, null);
		}
		catch (Exception caught)
		{
			ErrorLogger.logException(caught);
		}
	}

	/** Acceptance limiting is enabled or disabled. */
	public void setLimitEnabled(boolean enabled)
	{
		// setSelected fires no ActionEvent, so actionPerformed is called directly to update the
		// enabled state of the fields and sliders and broadcast the change.
		limitCheck.setSelected(enabled);
		actionPerformed(new ActionEvent(limitCheck, ActionEvent.ACTION_PERFORMED, null));
	}

	/** Acceptance limiting is enabled or disabled. */
	public boolean isLimitEnabled()
	{
		return limitCheck.isSelected();
	}

	/** The primary azimuth direction, in radians. */
	public double getDirection()
	{
		// Reads whole degrees bounded to -360..360; 90 returns about 1.5708.
		return Math.PI * NumberParser.parseInt(directionField, 0, -360, 360) / 180;
	}

	/** The primary azimuth direction, in radians. */
	public void setDirection(double value)
	{
		try
		{
			// The cast truncates toward zero, so 1.0 rad becomes 57 and -1.0 rad becomes -57. The
			// slider cannot hold -57 below its minimum of 0, while the field still shows -57.
			int newValue = (int)(value * 180 / Math.PI);
			directionField.setText(Integer.toString(newValue));
			updating = true;
			directionSlider.setValue(newValue);
			updating = false;
		}
		catch (Exception caught)
		{
			ErrorLogger.logException(caught);
		}
	}

	/** The acceptance width around the primary direction, in radians. */
	public double getAcceptance()
	{
		// Reads whole degrees bounded to 0..180, matching the slider's range.
		return Math.PI * NumberParser.parseInt(acceptanceField, 45, 0, 180) / 180;
	}

	/** The acceptance width around the primary direction, in radians. */
	public void setAcceptance(double value)
	{
		try
		{
			int newValue = (int)(value * 180 / Math.PI);
			acceptanceField.setText(Integer.toString(newValue));
			updating = true;
			acceptanceSlider.setValue(newValue);
			updating = false;
		}
		catch (Exception caught)
		{
			ErrorLogger.logException(caught);
		}
	}

	@Override
	public void actionPerformed(ActionEvent e)
	{
		try
		{
			if (this.acceptanceField == e.getSource())
			{ // sync the field and slider
				// The value is truncated to whole degrees and held to the slider range 0..180.
				int degrees = Math.min(Math.max((int)NumberParser.parseDouble(acceptanceField, 45.0, 0.0, 180.0), 0), 180);
				updating = true;
				acceptanceSlider.setValue(degrees);
				updating = false;
			}

			if (this.directionField == e.getSource())
			{ // sync the field and slider
				// Wraps into 0..359 so the slider can show it. For example, -90 becomes 270 and
				// 450 becomes 90, and the field is rewritten with the wrapped value.
				int degrees = (int)NumberParser.parseDouble(directionField, 0.0, -720.0, 720.0);

				while (degrees < 0)
				{
					degrees += 360;
				}

				while (degrees >= 360)
				{
					degrees -= 360;
				}

				directionField.setText(Integer.toString(degrees));
				updating = true;
				directionSlider.setValue(degrees);
				updating = false;
			}

			// Toggling limitCheck takes effect here, because every action re-derives the enabled
			// state from it.
			directionField.setEnabled(limitCheck.isSelected());
			directionSlider.setEnabled(limitCheck.isSelected());
			acceptanceField.setEnabled(limitCheck.isSelected());
			acceptanceSlider.setEnabled(limitCheck.isSelected());

			changeNotifier.notifyListeners(this, null);
		}
		catch (Exception caught)
		{
			ErrorLogger.logException(caught);
		}
	}

	@Override
	public void onChange(Object eventSource, Object eventArgs)
	{
		try
		{
			changeNotifier.notifyListeners(this, null);
		}
		catch (Exception caught)
		{
			ErrorLogger.logException(caught);
		}
	}

	@Override
	public void componentHidden(ComponentEvent e)
	{
	}

	@Override
	public void componentMoved(ComponentEvent e)
	{
	}

	@Override
	public void componentResized(ComponentEvent e)
	{
	}

	@Override
	public void componentShown(ComponentEvent e)
	{
	}
}
