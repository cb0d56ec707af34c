/*
 * Builds a fold map by counting, per cell of the project's fold grid, the pick-store traces whose
 * midpoint falls in that cell. Only traces with an offset in [min, max) are counted, and, when the
 * box is checked, only those with a user value of at least 1. computeFoldMap fetches the grid and
 * parses the offset fields. It runs a FoldCounter over the pick-store session with this widget as
 * progress listener, then notifies listeners. getFoldMap hands out the grid only while the display
 * box is checked; toggling the box also notifies listeners.
 */
package com.BrasaLin.Windows.JDBC;

import com.PecosCore.Windows.Shared.ProgressListener;
import com.PecosCore.Windows.Shared.GridLayoutWidget;
import com.PecosCore.Windows.Shared.LinearLayoutWidget;
import com.PecosCore.util.NumberParser;
import com.PecosCore.util.ActionBroadcaster;
import com.PecosCore.util.ErrorLogger;
import com.BrasaLin.Data.export.TraceProcessor;
import com.BrasaLin.grid2.Grid3D;
import com.BrasaLin.survey.RefractionProject;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.JTextField;

public class FoldMapWidget
	extends LinearLayoutWidget
	implements ProgressListener, ActionBroadcaster.ChangeListener2, ActionListener
{
	/**
	 * A trace processor that adds one to a fold-grid cell for each qualifying trace, using the
	 * current trace's offset, userValue, midX and midY.
	 */
	protected class FoldCounter
		extends TraceProcessor
	{
		protected double minOffset;
		protected double maxOffset;
		protected Grid3D foldMap;
		protected boolean requireValidPick;

		//*************************************************************************
		//** Constructor
		//*************************************************************************
		/** Creates a new instance of this class.
		 */

			public FoldCounter(double minOffset,
							   double maxOffset,
							   boolean requireValidPick,
							   Grid3D foldMap)
			{
				try{
					this.minOffset = minOffset;
					this.maxOffset = maxOffset;
					this.foldMap = foldMap;
					this.requireValidPick = requireValidPick;

				}catch (Exception ex){
					ErrorLogger.log(ex);
				}
			}


		//*************************************************************************
		//** processTrace()
		//*************************************************************************
		/** Has the foldMap object increment the CMP bin count, if this trace is
		 * in the configured offset range.
		 */

			@Override
			public void processTrace() throws Exception
			{
				try{

					// The range is half-open: with min 0 and max 30000, offset 0 is counted and
					// offset 30000 is not.
					if (offset < minOffset)
						return;

					if (offset >= maxOffset)
						return;

					// A user value below 1 is treated as having no valid pick.
					if (requireValidPick && userValue < 1.0f)
						return;

					// increment the midpoint's fold count
					foldMap.locateCell(midX, midY);
					// The cell indices are read from foldMap's cellRow and cellColumn right after
					// locateCell, so locateCell has to run first.
					float[][] gridValues = foldMap.getGrid();
					int r = foldMap.cellRow;
					int s = foldMap.cellColumn;

					// Midpoints outside the grid, on any side, are dropped instead of counted.
					if (r < 0)
						return;
					else if (r >= foldMap.getRowCount())
						return;

					if (s < 0)
						return;
					else if (s >= foldMap.getColumnCount())
						return;

					gridValues[r][s] = gridValues[r][s] + 1.0f;

				}catch (Exception ex){
					ErrorLogger.log(ex);
				}
			}


		//*************************************************************************
		//** finish()
		//*************************************************************************
		/** Does nothing. */

			@Override
			public void finish() throws Exception
			{
			}
	}
	// End of class FoldCounter

	//*************************************************************************
	//** Major Components
	//*************************************************************************

	protected ActionBroadcaster listeners = new ActionBroadcaster();
	/**
	 * Listeners registered here are notified after a fold map is computed and whenever the display
	 * box is toggled.
	 */
	public ActionBroadcaster getListeners(){return listeners;}

	/**
	 * While this box is unchecked, getFoldMap returns null even if a grid has been computed.
	 */
	protected JCheckBox displayFoldBox = new JCheckBox("Display fold (if computed)");

	protected JTextField minOffsetField = new JTextField("0");
	protected JTextField maxOffsetField = new JTextField("30000");
	protected JCheckBox requireValidPickBox = new JCheckBox("Require valid pick");

	protected JProgressBar progressBar = new JProgressBar();

	protected JButton computeButton;

	//*************************************************************************
	//** Derived Components
	//*************************************************************************

	protected Grid3D foldMap;


	//*************************************************************************
	//** Constructor
	//*************************************************************************
	/** Creates a new instance of this class. */

	public FoldMapWidget()
	{
		super(LinearLayoutWidget.Orientation.Vertical, 0, null);

		try{
			addComponent(displayFoldBox, 0);
			displayFoldBox.addActionListener(this);

			GridLayoutWidget grid = addGrid(0, 0);
			grid.addRow(0, new JLabel("Min offset"), minOffsetField);
			grid.addRow(1, new JLabel("Max offset"), maxOffsetField);
			grid.addRow(2, new JLabel(" "), requireValidPickBox);
			computeButton = addButton("Compute fold map", this, 0);

			addComponent(progressBar, 0);
			// The bar runs from 0 to 1000; setProgress multiplies by 10, so a progress of 45.5
			// shows as 455.
			progressBar.setMaximum(1000);
			progressBar.setMinimum(0);

			addSpacing(10);
		}catch (Exception ex){
			ErrorLogger.log(ex);
		}
	}


	public void setMessage(String s)
	{

	}


	@Override
	public void setProgress(double progress)
	{
		try{

			if (progressBar != null)
			{
				int p = (int)(progress * 10.0);
				progressBar.setValue(p);
				// Painting at once lets the bar update while the count is still running inside the
				// button's action handler.
				progressBar.paintImmediately(0, 0, 777, 33);
			}

		}catch (Exception ex){
			ErrorLogger.log(ex);
		}
	}


	public Grid3D getFoldMap()
	{
		try{
			if (!displayFoldBox.isSelected())
				return null;
			else
				return foldMap;
		}catch (Exception ex){
			ErrorLogger.log(ex);
		}
		return null;
	}


	protected void computeFoldMap()
	{

		try{

			// Each run counts into a new, empty fold grid from the project.
			foldMap = RefractionProject.getInstance().getFoldGrid();

			// The box is checked so that listeners asking getFoldMap after the notification below
			// receive the new grid.
			displayFoldBox.setSelected(true);
			// The minimum offset defaults to 0 and is bounded to 0..100000.
			double min = NumberParser.parseDouble(minOffsetField, 0.0, 0.0, 100000.0);
			// The maximum offset defaults to 30000 and is bounded relative to the minimum; for
			// example, a minimum of 500 allows 501 to 100500.
			double max = NumberParser.parseDouble(maxOffsetField, 30000.0, min + 1.0, min + 100000.0);

			new FoldCounter(
				min,
				max,
				requireValidPickBox.isSelected(),
				foldMap).process(
					RefractionProject.getInstance().getPickStore().getSession(), this);

			// The bar is reset once processing has returned.
			progressBar.setValue(0);
			listeners.notifyListeners(this, null);

		}catch (Exception ex){
			ErrorLogger.log(ex);
		}
	}

	//*************************************************************************
	//** actionPerformed()
	//*************************************************************************

	@Override
	public void actionPerformed(ActionEvent evt)
	{
		try{
			if (evt.getSource() == computeButton)
			{
				computeFoldMap();
				return;
			}
			// Only the display box triggers the notification below, so listeners can show or hide
			// the fold map.
			if (evt.getSource() != displayFoldBox)
				return;

			listeners.notifyListeners(this, null);

		}catch (Exception ex){
			ErrorLogger.log(ex);
		}
	}


	//*************************************************************************
	//** onChange()
	//*************************************************************************

	public void onChange(Object sourceObj, Object hint)
	{

	}

}
// End of class FoldMapWidget
