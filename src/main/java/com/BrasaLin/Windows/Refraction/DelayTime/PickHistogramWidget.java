/*
 * Shows two pick error histograms, each tied to its own version, branch and anisotropy choice, so
 * the user can compare error cutoffs and kill picks whose error is above a maximum. Each Wrapper
 * pairs a control column with a HistogramWidget. The HistogramWidget draws the bins of a
 * RecordStore.Entry on a log10 count scale and records the centre x of every bar. Moving the mouse
 * over a histogram selects the nearest bar and notifies the outer widget, whose onChange then
 * shows that same cutoff in both wrappers. Other version, branch or radio button changes reload
 * both entries from the project's RecordStore through refreshHistograms.
 */
package com.BrasaLin.Windows.Refraction.DelayTime;

import com.PecosCore.Windows.Shared.ComboStringListWrapper;
import com.PecosCore.Windows.Shared.LinearLayoutWidget;
import com.PecosCore.util.ActionBroadcaster;
import com.PecosCore.util.Broadcaster;
import com.PecosCore.util.ErrorLogger;
import com.PecosCore.util.LayoutHelper;
import com.PecosCore.util.NumberFormatter;
import com.PecosCore.util.NumberParser;
import com.BrasaLin.Action.Refraction.DelayTime.Action_DelayTime_PickHistogram;
import com.BrasaLin.Windows.ApplicationFrames.WidgetDescriptor;
import com.BrasaLin.Windows.Refraction.Picking.PolygonLimitDialog;
import com.BrasaLin.Windows.Shared.PopupMenuButton;
import com.BrasaLin.survey.RecordStore;
import com.BrasaLin.survey.RefractionProject;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.util.ArrayList;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

public class PickHistogramWidget extends LinearLayoutWidget implements ActionBroadcaster.ChangeListener2, Broadcaster.BroadcastListener, WidgetDescriptor , PopupMenuButton.ItemSelectionListener, ActionListener , ItemListener
{
	@Override public String 		getClassName () {return "com.BrasaLin.Windows.Refraction.DelayTime.PickHistogramWidget";}
	@Override public String 		getTitle () {return "Pick histogram";}
	@Override public String 		getMenuTitle() {return "Pick error histogram";}
	@Override public boolean		isClosable() {return true;}

//--------------------------------------------------------------------------------------------------//

	protected class HistogramWidget extends JPanel implements MouseMotionListener
	{
		/**
		 * Entry whose bins are drawn; bar i is labelled i+1 on the millisecond axis, and
		 * showCutoff reads it the same way. While this is null, only the background is painted.
		 */
		public RecordStore.Entry	data = null;
		/**
		 * True only after a paint has finished with data and without error, so mouseMoved never
		 * searches bar positions that do not match the drawn bars.
		 */
		public boolean				ready = false;
		/**
		 * Centre x pixel of each drawn bar, filled by paintComponent and resized there to the bin
		 * count; the initial 100 slots are replaced or overwritten by the first complete paint.
		 */
		public int[]				barX = new int[100];
		public Color				background;
		/**
		 * Fires onChange in the outer widget, with this panel as source, each time the hover bar
		 * is recomputed.
		 */
		public ActionBroadcaster	notifier = new ActionBroadcaster();

		public HistogramWidget()
		{
			addMouseMotionListener(this);
		}

		@Override
		public void mouseDragged(MouseEvent e)
		{

		}

	//--------------------------------------------------------------------------------------------------//
		
		public int hoverIndex = 0;

		/**
		 * Picks the bar whose centre is nearest the cursor x, and ties keep the lower index
		 * because the test is strict. With centres 96, 106 and 116 and the cursor at 110, the
		 * distances are 14, 4 and 6, so hoverIndex becomes 1. Listeners are notified on every
		 * move, even when the index is unchanged.
		 */
		@Override
		public void mouseMoved(MouseEvent e) 
		{
			try
			{
				if (!ready) return;

				hoverIndex = 0;
				int		minX = 100000;
				for (int i = 0; i < barX.length; i++)
					if (Math.abs(e.getX() - barX[i]) < minX)
					{
						minX = Math.abs(e.getX() - barX[i]);
						hoverIndex = i;
					}

				notifier.notifyListeners(this, null);
			}
			catch (Exception ex) { ErrorLogger.log(ex); }
		}

	//--------------------------------------------------------------------------------------------------//

		@Override
		public void paintComponent(Graphics	g)
		{
			try
			{
				// Cleared first, so that returning early for null data or failing partway leaves
				// hover lookups disabled.
				ready = false;

				Dimension			size = getSize();
				Graphics2D			g2 = (Graphics2D)g;
				g2.setColor(background);
				g2.fillRect(0, 0, size.width, size.height);

				if (data == null) return;

				int		marginX = 90;
				int		bottomY = 40;
				// Pixels per bar, at least 5: a width of 590 with 50 bins gives 500/50 = 10. An
				// empty bins array divides by zero; the exception is logged and ready stays
				// false.
				int		dx = Math.max((size.width - marginX)/data.bins.length, 5);
				// The bar width is forced odd so it spans halfWidth on each side of its centre. A
				// dx of 10 gives 7, so halfWidth is 3 and the bar covers columns x-3 to x+3. A dx
				// of 11 gives 8, which is bumped to 9.
				int		barWidth = dx - 3;
				if (barWidth%2 == 0) barWidth++;
				int		halfWidth = barWidth/2;
				int		spacing = dx-barWidth;

				int		maxCount = data.maxValue();
				// maxLogValue becomes the smallest power of ten not below the tallest bin, and is
				// at least 10: a maximum count of 250 gives 1000, and a maximum count of 7 gives
				// 10.
				int		maxLogValue = 10;
				while (maxCount > maxLogValue) maxLogValue *= 10;

				int		y0 = size.height-bottomY;
				int		topY = y0-7;
				// Negative scale so higher counts go up. A count of 1 sits at topY (7 px above the
				// axis), and maxLogValue sits at y = 7. With height 400 and max 1000: topY 353, dy
				// about -115.3, and a count of 10 is drawn at 237.
				double	dy = (7-topY)/Math.log10(maxLogValue);
				double	baseY = topY;
				int		textHeight = g2.getFontMetrics().getHeight();

				for (int logValue = 1; logValue <= maxLogValue; logValue *= 10)
				{
					int		y = (int)(Math.log10(logValue)*dy + baseY);

					g2.setColor(Color.LIGHT_GRAY);
					g2.drawLine(marginX, y, size.width, y);

					String	valueString = Integer.toString(logValue);
					int		textWidth = g2.getFontMetrics().stringWidth(valueString);

					g2.setColor(Color.black);
					g2.drawString(valueString, marginX-textWidth-3, y+4);
				}

				g2.setColor(Color.LIGHT_GRAY);
				g2.drawLine(marginX, 0, marginX, y0);
				g2.drawLine(marginX, y0, size.width, y0);

				// Reallocated only when the bin count changes, so mouseMoved searches exactly one
				// centre per bar.
				if (barX.length != data.bins.length)
					barX = new int[data.bins.length];

				int		x = marginX+1 + dx/2;
				int		lastLabelEnd = -9999;
				for (int i = 0; i < data.bins.length; i++, x += dx)
				{
					barX[i] = x;
					// An empty bin draws no bar, because log10 of 0 has no finite height; the slot
					// and its label still advance.
					if (data.bins[i] >= 1)
					{
						int		barTopY = (int)(Math.log10(data.bins[i])*dy + baseY);

						g2.setColor(Color.BLUE);
						for (int u = -halfWidth; u <= halfWidth; u++)
							g2.drawLine(x+u, y0, x+u, barTopY);
					}

					// draw the text

					String	valueString = Integer.toString(i+1);
					int		textWidth = g2.getFontMetrics().stringWidth(valueString);

					int		stringX = x-textWidth/2;
					// A label is drawn only if it starts past the previous drawn label plus a 12
					// px gap, so labels thin out on narrow bars instead of overlapping.
					if (stringX > lastLabelEnd)
					{
						g2.setColor(Color.black);
						g2.drawString(valueString, stringX, y0+2+textHeight);
						lastLabelEnd = stringX+textWidth+12;
					}
				}

				g2.setColor(Color.black);
				g2.drawString("Pick error (milliseconds)", size.width/2, size.height-3);
				ready = true;
			}
			catch (Exception ex) { ErrorLogger.log(ex); }
		}
	}

//--------------------------------------------------------------------------------------------------//

	protected class Wrapper extends LinearLayoutWidget
	{
		public HistogramWidget	histogram = new HistogramWidget();
		public ComboStringListWrapper	versionList = new ComboStringListWrapper();
		public JComboBox<String>	branchCombo = new JComboBox<String>();
		public ButtonGroup		group = new ButtonGroup();
		public	JRadioButton	withAnisotropy = new JRadioButton("With anisotropy term");
		public	JRadioButton	withoutAnisotropy = new JRadioButton("Without anisotropy term");
		public JButton			killButton;
		public JTextField		maxErrorField = new JTextField("20");
		public JLabel			cutoffLabel = new JLabel(" "),
								lessLabel = new JLabel(" "),
								greaterLabel = new JLabel(" "),
								percentLabel = new JLabel(" ");

		/**
		 * Builds the control column beside the histogram. The radio buttons and the kill button
		 * report to the outer widget's actionPerformed through actionListener.
		 */
		public Wrapper(Color backgroundColor, ActionListener actionListener)
		{
			super(Orientation.Horizontal, 0, null);
			try
			{
				int			border = 0;
				LinearLayoutWidget	column, section;

				column = addVerticalPanel(border, null, 0);

					section = column.addVerticalPanel(border, "Select version/branch", 0);
						section.addComponent(versionList, 0);
						section.addComponent(branchCombo, 0);

					section = column.addVerticalPanel(border, "Pick errors computed", 0);
						section.addComponent(withAnisotropy, 0);
						section.addComponent(withoutAnisotropy, 0);
						group.add(withAnisotropy);
						group.add(withoutAnisotropy);
						// Without the anisotropy term is the initial choice, so the first lookup
						// asks the store for the entry without anisotropy.
						withoutAnisotropy.setSelected(true);
						withAnisotropy.addActionListener(actionListener);
						withoutAnisotropy.addActionListener(actionListener);

					section = column.addVerticalPanel(border, "Info from cursor location", 0);
						section.addComponent(cutoffLabel, 0);
						section.addComponent(lessLabel, 0);
						section.addComponent(greaterLabel, 0);
						section.addComponent(percentLabel, 0);

					section = column.addVerticalPanel(border, "Kill bad picks", 0);
						killButton = section.addButton("Kill bad picks", actionListener, 0);
						section.addComponent(new JLabel("Max error (ms):"), 0);
						section.addComponent(maxErrorField, 0);

				column.addSpacing(10);
				addComponent(histogram, 10);
				histogram.background = backgroundColor;
			}
			catch (Exception ex) { ErrorLogger.log(ex); }
		}

		/**
		 * Shows how many picks fall at or below the given bar and how many fall above it. With
		 * bins 5, 3 and 2 and index 1, less is 8, greater is 2, and percent less is 100*8/10.001,
		 * about 79.99.
		 */
		public void showCutoff(int cutoffIndex)
		{
			try
			{
				clearInfo();
				if (histogram.data == null) return;
				// Clamps the hover index to the page range. Bar i is labelled i+1 ms, hence the +1
				// in the cutoff text. With no bins the index becomes -1 and both counts stay 0.
				int			index = Math.min(Math.max(cutoffIndex, 0), histogram.data.bins.length-1);

				int			lessCount = 0, greaterCount = 0;
				for (int i = 0; i <= index; i++) lessCount += histogram.data.bins[i];
				for (int i = index+1; i < histogram.data.bins.length; i++) greaterCount += histogram.data.bins[i];
				int			total = greaterCount+lessCount;
				// Adding 0.001 to the total avoids division by zero; an empty histogram then
				// reports 0 percent.
				double		percentLess = 100*(double)lessCount/(0.001+(double)total);
				double		percentGreater = 100*(double)greaterCount/(0.001+(double)total);
				String		percentString = NumberFormatter.format(percentLess, 3);
				cutoffLabel.setText("Cutoff error (ms): "+Integer.toString(index+1));
				lessLabel.setText("# less:  "+Integer.toString(lessCount));
				greaterLabel.setText("# greater:  "+Integer.toString(greaterCount));
				percentLabel.setText("Percent less:  "+percentString);
			}
			catch (Exception ex) { ErrorLogger.log(ex); }
		}

		public void clearInfo()
		{
			cutoffLabel.setText("  ");
			lessLabel.setText("  ");
			greaterLabel.setText("  ");
			percentLabel.setText("  ");
		}
	}

//--------------------------------------------------------------------------------------------------//

	protected ArrayList<Wrapper>	wrappers = new ArrayList<Wrapper>();
	protected JButton				recomputeButton, reloadButton;
	protected PolygonLimitDialog	pickOptions;

	/**
	 * Builds the button row and both wrappers, wires every listener to this widget, then fills the
	 * version lists and loads the first histograms.
	 */
	public PickHistogramWidget()
	{
		super(Orientation.Vertical, 0, null);
		try
		{
			int			border = 3;

			LinearLayoutWidget	row, column;

			row = addHorizontalLayout(border, null, 0);
				recomputeButton = row.addButton("Recompute error histograms", this, 0);
				reloadButton = row.addButton("Reload histogram data", this, 0);

			row.addSpacing(10);
			column = addVerticalPanel(border, null, 10);

			for (int u = 0; u < 2; u++)
			{
				Color		color = new Color(255, 255, 245);
				// Alternating tints tell the two histograms apart; the first wrapper gets the cyan
				// tint.
				if (u%2 == 0) color = new Color(245, 255, 255);
				Wrapper		wrapper = new Wrapper(color, this);
				column.addComponent(wrapper, 10);
				wrapper.versionList.selectItem("FBP_User");

				// Items are "Branch 1" to "Branch 9"; combo index + 1 is used as the branch
				// number.
				for (int i = 1; i < 10; i++)
					wrapper.branchCombo.addItem("Branch "+Integer.toString(i));
				wrapper.branchCombo.setSelectedIndex(0);
				
				wrappers.add(wrapper);

				// Branch changes arrive in itemStateChanged. Version changes and hover changes
				// both arrive in onChange, which tells them apart by source.
				wrapper.branchCombo.addItemListener(this);
				wrapper.versionList.getBroadcaster().addListener(this);

				wrapper.histogram.notifier.addListener(this);
			}

			LayoutHelper.applyLayout(this, -2, null, true);
			Broadcaster.getInstance().addListener(this);
			populateVersions();
		}
		catch (Exception ex) { ErrorLogger.log(ex); }
	}

//--------------------------------------------------------------------------------------------------//

	protected void populateVersions()
	{
		try
		{
			// Every wrapper receives the same list of unique names from the record store; the
			// histograms are then reloaded for the current selections.
			ArrayList<String>	names = RefractionProject.getInstance().getRecordStore().uniqueNames();
			for (Wrapper wrapper : wrappers)
				wrapper.versionList.setItems(names);

			refreshHistograms();
		}
		catch (Exception ex) { ErrorLogger.log(ex); }
	}

//--------------------------------------------------------------------------------------------------//
	
	protected void refreshHistograms()
	{
		try
		{
			RecordStore		store = RefractionProject.getInstance().getRecordStore();

			for (Wrapper wrapper : wrappers)
			{
				// Each wrapper looks up its own entry from its version, branch and anisotropy
				// choice; a null result gives an empty plot.
				String		version = wrapper.versionList.getSelectedString();
				int			branch = wrapper.branchCombo.getSelectedIndex()+1;
				boolean		anisotropy = wrapper.withAnisotropy.isSelected();
				wrapper.histogram.data = store.findEntry(version, branch, anisotropy);
				wrapper.histogram.repaint();
				// The cursor info describes the old data, so it stays blank until the mouse moves
				// again.
				wrapper.clearInfo();
			}
		}
		catch (Exception ex) { ErrorLogger.log(ex); }
	}

//--------------------------------------------------------------------------------------------------//

	public void onChange(Object	source, Object extra)
	{
		try
		{
			// hoverIndex is never negative, so the -9999 sentinel remains only when the source is
			// neither histogram.
			int		barIndex = -9999;

			for (Wrapper wrapper : wrappers)
				if (source == wrapper.histogram) barIndex = wrapper.histogram.hoverIndex;

			if (barIndex >= 0)
			{
				for (Wrapper wrapper : wrappers)
					wrapper.showCutoff(barIndex);
			}
			else refreshHistograms();
		}
		catch(Exception ex) { ErrorLogger.log(ex); }
	}

	public void onBroadcast(Broadcaster.BroadcastEvent event, Object source, Object extra) { }
	@Override public void onItemSelected(PopupMenuButton sender, String value) { }

	@Override
	public void actionPerformed(ActionEvent e)
	{
		try
		{
			RecordStore		store = RefractionProject.getInstance().getRecordStore();

			// Recompute runs the action and returns without calling refreshHistograms.
			if (e.getSource() == recomputeButton)
			{
				Action_DelayTime_PickHistogram		action = new Action_DelayTime_PickHistogram();
				RefractionProject.getInstance().runAction(action);
				return;
			}

			if (e.getSource() == reloadButton)
			{
				populateVersions();
				return;
			}

			// The kill settings come from the wrapper whose button was pressed, and nothing runs
			// if its selection has no entry.
			for (Wrapper wrapper : wrappers)
				if (e.getSource() == wrapper.killButton)
				{
					String			version = wrapper.versionList.getSelectedString();
					int				branch = wrapper.branchCombo.getSelectedIndex()+1;
					boolean			anisotropy = wrapper.withAnisotropy.isSelected();
					RecordStore.Entry		entry = store.findEntry(version, branch, anisotropy);
					if (entry == null) return;

					float		maxError = (float)NumberParser.parseDouble(wrapper.maxErrorField, 20.0, 5.0, 1000.0);
					Action_DelayTime_PickHistogram	action = new Action_DelayTime_PickHistogram();
					action.stationFilterIndex = anisotropy;
					action.filterNumber = branch;
					action.stationFilter = version;
					action.bigErrorThreshold = maxError;

					// When the project has a selection polygon, the action receives the polygon
					// and the inside or outside choices from the options dialog. That dialog is
					// created once and reused. If the dialog fails, the error is logged and the
					// action still runs with whatever options were set before the failure.
					if (RefractionProject.getInstance().getPolygon() != null)
					{
						action.selectionArea = RefractionProject.getInstance().getPolygon();
				
						try
						{
							if (pickOptions == null)
								pickOptions = new PolygonLimitDialog(true);
							pickOptions.open();
							action.invertFilter = pickOptions.killInsideRadio.isSelected();
							action.filterByShot = pickOptions.shotInsideCheck.isSelected();
							action.filterByReceiver = pickOptions.receiverInsideCheck.isSelected();
							action.filterByMidpoint = pickOptions.midpointInsideCheck.isSelected();
						}
						catch(Exception ex) { ErrorLogger.log(ex); }
					}

					RefractionProject.getInstance().runAction(action);
					refreshHistograms();
					return;
				}

			// Reached by the anisotropy radio buttons, which share this listener and only need a
			// reload.
			refreshHistograms();
		}
		catch (Exception ex) { ErrorLogger.log(ex); }
	}

	@Override
	public void itemStateChanged(ItemEvent arg0)
	{
		try
		{
			// Swing delivers both the deselect and the select event of a branch change here, so a
			// single change reloads twice.
			refreshHistograms();
		}
		catch (Exception ex) { ErrorLogger.log(ex); }
	}
}
