/*
 * Shows the project's shot and receiver positions on a map panel and lets the user define the
 * survey grid, either by dragging out an azimuth that opens a grid definition dialog or, in 3D
 * projects, through a three-corner dialog. The rubber-band handler reports drags to onChange,
 * which edits the shared survey grid and redraws it through refreshView. Apply, or a timer started
 * by the constructor, runs computeStatistics. That method copies the edited geometry into the
 * project grid, bins every shot-receiver pick into inline, crossline and fold counts, saves the
 * picks, and writes offsets, survey area and a fold table. The listener is told onDone after
 * statistics finish and onCancel from the Cancel button; it is dropped after the first onDone.
 */
package com.BrasaLin.Windows.Refraction;

import com.PecosCore.Data.DataTable;
import com.PecosCore.Data.DataType;
import com.PecosCore.Data.store.PickDataStore;
import com.PecosCore.Windows.Shared.LinearLayoutWidget;
import com.PecosCore.Windows.Markers.MarkerShape;
import com.PecosCore.index.IdFilter;
import com.PecosCore.grid.Grid;
import com.PecosCore.util.ActionBroadcaster;
import com.PecosCore.util.Broadcaster;
import com.PecosCore.util.Broadcaster.BroadcastEvent;
import com.PecosCore.util.ColumnNames;
import com.PecosCore.util.ErrorLogger;
import com.BrasaLin.Windows.Java2D.Geometry.PointLayer;
import com.BrasaLin.Windows.Java2D.Java2D_SimpleComposite;
import com.BrasaLin.Windows.Java2D.Java2D_Widget;
import com.BrasaLin.Windows.Java2D.UserEventHandler.RubberBandHandler;
import com.BrasaLin.Windows.Java2D.ViewTransform;
import com.BrasaLin.grid2.Grid3D;
import com.BrasaLin.grid2.GridDefinition2;
import com.BrasaLin.grid2.GridDefinition2D;
import com.BrasaLin.survey.RefractionProject;
import com.BrasaLin.survey.SurveyTools;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedWriter;
import java.io.FileWriter;
import java.lang.ref.WeakReference;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingConstants;
import javax.swing.Timer;

/**
 * Acts as ChangeListener2 for the rubber-band handler's drag reports and as ActionListener for its
 * own buttons and statistics timer.
 */
public class DefineGridWidget extends JPanel implements ActionBroadcaster.ChangeListener2, ActionListener
{

	/**
	 * Callback for the host of this panel: onDone is raised at the end of computeStatistics,
	 * onCancel by the Cancel button.
	 */
	public interface DefineGridListener
	{
		public void onCancel(DefineGridWidget source);
		public void onDone(DefineGridWidget source);
	}

	/**
	 * Set to null once onDone has been raised, so any later onDone or onCancel call is skipped.
	 */
	protected WeakReference<DefineGridListener> listenerRef;

	protected Java2D_SimpleComposite composite = new Java2D_SimpleComposite(false);
	/**
	 * Its dragging, shortDrag, angle and start world coordinates are read in onChange once a drag
	 * is reported.
	 */
	protected RubberBandHandler eventHandler = new RubberBandHandler();
	protected PointLayer shotLayer = new PointLayer();
	protected PointLayer receiverLayer = new PointLayer();

	protected JButton applyButton;
	protected JButton cancelButton;
	/**
	 * This and receiverInfoButton are created only for 3D projects and stay null otherwise, so
	 * their comparisons in actionPerformed never match.
	 */
	protected JButton cornerButton;
	protected JButton receiverInfoButton;
	protected JProgressBar progressBar = new JProgressBar();

	/**
	 * Decides whether a Cancel button is built and whether Apply broadcasts a Rebinned event.
	 */
	protected boolean  cancellable;
	/**
	 * Read once from the project in the constructor; refreshView draws the grid outline only when
	 * it is true.
	 */
	protected boolean threeCornerEnabled;

	/**
	 * The grid the definition dialogs edit; computeStatistics copies its cell sizes, origin, angle
	 * and counts onto the project grid.
	 */
	protected Grid survey;
	/**
	 * A copy of the project's grid definition, so the 2D dialog edits stay local until
	 * computeStatistics passes it to setGrid for 2D projects.
	 */
	protected GridDefinition2 geometry;

	/**
	 * Fires every 300 ms while running; actionPerformed stops it on the second tick and runs
	 * computeStatistics(false).
	 */
	protected Timer timer = new Timer(300, this);
	protected int timerCount = 0;


	/**
	 * Any exception is logged and construction ends early, which can leave a partly built panel; a
	 * null listener means no callbacks.
	 */
	public DefineGridWidget(boolean cancellable, DefineGridListener listener, boolean computeStatsOnStart)
	{
		try
		{
			if (listener != null)
				listenerRef = new WeakReference<DefineGridListener>(listener);

	// get the geometry object
			threeCornerEnabled = RefractionProject.getInstance().is3D();
			this.cancellable = cancellable;
			composite.setColorWidgetVisible(false);
			survey = RefractionProject.getInstance().getGrid();
			SurveyTools.addAllPointsToGridDefault(survey);
			// Copied so that dialog edits do not reach the project definition before statistics
			// are computed.
			geometry = RefractionProject.getInstance().getGridDefinition().copy();

	// create the bottom toolbar
			LinearLayoutWidget bottomToolbar = new LinearLayoutWidget(LinearLayoutWidget.Orientation.Horizontal, 3, null);
			if (this.cancellable)
				cancelButton  = bottomToolbar.addButton("Cancel", this, 0);
			if (RefractionProject.getInstance().is3D())
			{
				cornerButton  = bottomToolbar.addButton("3 corner definition", this, 0);
				receiverInfoButton = bottomToolbar.addButton("Use receiver info", this, 0);
			}
			applyButton = bottomToolbar.addButton("Apply", this, 0);

			bottomToolbar.addComponent(progressBar, 10);

	// create the CMP grid topbar
			JLabel labelWidget = new JLabel("<HTML><center>Left-click and drag to define the grid azimuth.  You will then be prompted to enter the bin sizes.<br></center></HTML>", SwingConstants.CENTER);
			labelWidget.setBorder(BorderFactory.createRaisedBevelBorder());

	// add widgets
			setLayout(new BorderLayout());
			add(labelWidget, BorderLayout.NORTH);
			add(composite, BorderLayout.CENTER);
			add(bottomToolbar, BorderLayout.SOUTH);

	// create the layers
			RefractionProject proj = RefractionProject.getInstance();

			shotLayer.setTable(proj.getShotTable());
			shotLayer.showLabels = false;
			shotLayer.markerSize = 3;
			shotLayer.color = Color.RED;
			shotLayer.markerShape = MarkerShape.X;
			shotLayer.setXFieldName("Easting");
			shotLayer.setYFieldName("Northing");

			receiverLayer.setTable(proj.getReceiverTable());
			receiverLayer.showLabels = false;
			receiverLayer.markerSize = 3;
			receiverLayer.color = Color.BLUE;
			receiverLayer.markerShape = MarkerShape.Plus;
			receiverLayer.setXFieldName("Easting");
			receiverLayer.setYFieldName("Northing");

	// setup the user event handler
			composite.getWidget().updateDrag();
			composite.getWidget().addEventHandler(eventHandler);
			// From here on, drag updates reach onChange, which ignores changes from any other
			// source.
			eventHandler.addListener(this);


	// update the view state here
			refreshView();

			// do we want to start the statistics timer??
			if (computeStatsOnStart)
				timer.start();
		}
		catch (Exception e) { ErrorLogger.log(e); }
	} // end of constructor


	/**
	 * Clears all elements before adding them again, so repeated calls do not stack layers, and
	 * builds a fresh Grid3D from survey so the outline reflects the latest dialog edits.
	 */
	protected void refreshView()
	{
		try
		{
			Java2D_Widget widget = composite.getWidget();
			widget.clearElements();
			if (threeCornerEnabled)
			{
				Grid3D survey3D = new Grid3D(survey);
				survey3D.fillCells = false;
				survey3D.drawGridLines = true;
				widget.addElement(survey3D, -9999);
			}
			widget.addElement(receiverLayer, -9999);
			widget.addElement(shotLayer, -9999);

			widget.getTransform().setLayerType(ViewTransform.LayerType.Basemap);
			widget.resetView();
		}
		catch (Exception e) { ErrorLogger.log(e); }
	}

	/**
	 * Converts the drag angle from radians to degrees, so an angle of π/4 becomes 45. Returns
	 * while the drag is still in progress, and opens no dialog for a short drag.
	 */
	public void onChange(Object source, Object data)
	{
		try
		{
			if (source != eventHandler)
				return; // not for us

			int length = (int)eventHandler.length;
			double angleDegrees = eventHandler.angle * 180 / Math.PI;

	// if the user is only halfway through dragging, return
			if (eventHandler.dragging)
				return;

			// Repaints once the drag has ended, whether or not it was long enough to open a
			// dialog.
			composite.getWidget().repaint();


			if (!eventHandler.shortDrag)
			{
				if (RefractionProject.getInstance().is3D())
				{
					// The 3D dialog edits survey directly; the 2D branch works on the local
					// geometry copy and runs only when that copy is a GridDefinition2D.
					new GridDefinitionDialog3(survey, angleDegrees, eventHandler.startWorldX, eventHandler.startWorldY);
					SurveyTools.addAllPointsToGridDefault(survey);
				}
				else if (geometry instanceof GridDefinition2D)
					new GridDefinitionDialog2(survey, (GridDefinition2D)geometry, angleDegrees, eventHandler.startWorldX, eventHandler.startWorldY);

				refreshView();
			}
		}
		catch (Exception e) { ErrorLogger.log(e); }
	}


	/**
	 * Opens the three-corner dialog on survey and then redraws. Any failure is logged and reported
	 * in a message box, and that box is itself guarded so a second error is only logged.
	 */
	public void importGeometry()
	{
		try
		{
			new ThreeCornerGridDialog(survey, true);
			SurveyTools.addAllPointsToGridDefault(survey);
			refreshView();
		}
		catch (Exception e)
		{
			ErrorLogger.log(e);
			try
			{ JOptionPane.showMessageDialog(null, "Import failed", "Import failed", JOptionPane.ERROR_MESSAGE); }
			catch (Exception ee) { ErrorLogger.log(ee); }
		}
	}


	/**
	 * Runs on the calling thread, which for the timer and buttons is the Swing event thread, so
	 * the display is blocked until the loop over all pick rows finishes.
	 */
	public void computeStatistics(boolean interactive)
	{
		try
		{
// get the grid database files etc.
			RefractionProject proj = RefractionProject.getInstance();
			// Reloads the tables first so that the picks, shots and receivers read below are
			// current.
			proj.reloadTables();
			boolean is2D = proj.is2D();
			GridDefinition2 gridDef = proj.getGridDefinition();
			Grid grid = proj.getGrid();

// if it's a 2D line, then we first need to apply the geometry
			if (is2D)
			{
				// Applies the edited 2D geometry and then reads the definition again, so the Bin2D
				// values come from the geometry just applied.
				proj.setGrid(geometry);
				gridDef = proj.getGridDefinition();
			}

// copy the geometry into the grid
			Grid3D grid3d;
			// Copies the dragged or dialog-defined geometry onto the project grid that locate uses
			// below.
			grid.setCellSize(survey.getInlineBinSize(), survey.getCrosslineBinSize());
			grid.setOrigin(survey.getOriginX(), survey.getOriginY());
			grid.setAngle(survey.getAngle());
			grid.setInlineCount(survey.getInlineCount());
			grid.setCrosslineCount(survey.getCrosslineCount());
			SurveyTools.addAllPointsToGridDefault(grid);

		// create and clear the fold grid
			proj.newGrid3D();
			// The Grid3D returned by this second call becomes the fold grid. It is zeroed so that
			// each live pair adds exactly 1 to its cell.
			grid3d = proj.newGrid3D();
			grid3d.fill(0.0f);
			float[][] fold = grid3d.getValues();

// get the column indexes required
			int errorCount = 0;
			PickDataStore.PickDataSession pds = proj.getPickStore().getSession();
			// Counts in thousands of rows: for 2,500,000 rows the maximum is 2500, and the value
			// is updated every 100,000 rows as row / 1000.
			progressBar.setMaximum(pds.getRowCount() / 1000);
			int inlineCol = pds.getColumnIndex("Inline");
			int crosslineCol = pds.getColumnIndex("Crossline");
			int srcIdCol = pds.getColumnIndex("ShotID");
			int recIdCol = pds.getColumnIndex("ReceiverID");
			// A placeholder that is read only when is2D is true and the column has been added.
			int bin2dCol = -9999;
			if (is2D)
			{
				bin2dCol = pds.addColumn("Bin2D", DataType.Int);
			}

			DataTable srcTable = proj.getShotTable();
			IdFilter srcFilter = proj.getShotFilter();
			int srcXCol = srcTable.getColumnIndex("Easting");
			int srcYCol = srcTable.getColumnIndex("Northing");
			int srcKilledCol = srcTable.getColumnIndex("Killed");

			DataTable recTable = proj.getReceiverTable();
			IdFilter recFilter = proj.getReceiverFilter();
			int recXCol = recTable.getColumnIndex("Easting");
			int recYCol = recTable.getColumnIndex("Northing");
			int recKilledCol = recTable.getColumnIndex("Killed");

// fill the bins!!!
			int maxOffset = 0;
			int minOffset = Integer.MAX_VALUE;
			for (long row = 0; row < pds.getRowCount(); row++)
			{
		// get the source and receiver location
				int srcId = pds.getInt(row, srcIdCol);
				int recId = pds.getInt(row, recIdCol);
				// A pair whose shot or receiver is outside its filter is skipped entirely: it gets
				// no inline or crossline numbers and does not affect the offsets.
				if (!srcFilter.contains(srcId) || !recFilter.contains(recId))
					continue;
				int srcRow = srcFilter.getRow(srcId);
				int recRow = recFilter.getRow(recId);
				double srcX = srcTable.getDouble(srcRow, srcXCol);
				double srcY = srcTable.getDouble(srcRow, srcYCol);
				boolean srcKilled = srcTable.getBoolean(srcRow, srcKilledCol);
				double recX = recTable.getDouble(recRow, recXCol);
				double recY = recTable.getDouble(recRow, recYCol);
				boolean recKilled = recTable.getBoolean(recRow, recKilledCol);

		// compute the midpoint and offset (and maxOffset)
				double sx = 0.5 * (srcX + recX);
				double sy = 0.5 * (srcY + recY);
				double dx = recX - srcX;
				double dy = recY - srcY;
				int distance = (int)Math.sqrt(0.001 + dx * dx + dy * dy);
				maxOffset = Math.max(maxOffset, distance);
				minOffset = Math.min(minOffset, distance);

		// compute and store the inline and crossline numbers
				grid.locate(sx, sy);
				pds.setValue(row, inlineCol, grid.inlineIndex);
				pds.setValue(row, crosslineCol, grid.crosslineIndex);

// compute bins
				boolean killed = srcKilled | recKilled;
				if (!killed)
					try
					{
						grid3d.locate(sx, sy);
						// Turns bin numbers into array indexes: with inlineMin 1001 and step 2,
						// inline 1007 maps to (1007-1001)/2 = 3. A midpoint outside the grid
						// throws; it is counted and skipped, and only the first nine such traces
						// are printed.
						fold[(grid3d.inlineIndex - grid3d.getInlineMin()) / grid3d.inlineStep][(grid3d.crosslineIndex - grid3d.getCrosslineMin()) / grid3d.crosslineStep] += 1.0f;
					}
					catch (Exception e)
					{
						errorCount++;
						if (errorCount < 10)
							e.printStackTrace();
					}

		// store the 2D bin
				if (is2D)
					pds.setValue(row, bin2dCol, gridDef.toCell(sx, sy));


		// update the progress bar
				if ((row % 100000) == 0)
				{
					// paintImmediately is needed because the loop holds the event thread, so
					// normal repaint requests would not be processed until it ends.
					progressBar.setValue((int)(row / 1000));
					progressBar.paintImmediately(0, 0, 1200, 25);
				}
			} // end of row loop
			progressBar.setValue(0);

// save the updated pick data
			pds.save();

// store the max and min offset values in the project table
			proj.getProjectSettings().setString("MaxOffset", Integer.toString(maxOffset));
			proj.getProjectSettings().setString("MinOffset", Integer.toString(minOffset));
			proj.saveProjectSettings();

// compute the bin area
			double binArea = grid.getInlineBinSize() / 1000.0 * (grid.getCrosslineBinSize() / 1000.0);
			if (proj.usesFeet())
				binArea = grid.getInlineBinSize() / 5280.0 * (grid.getCrosslineBinSize() / 5280.0);

// write out the report
			String fileName = proj.getProjectPath() + "/statistics.txt";
			BufferedWriter writer = null;
			try
			{
				writer = new BufferedWriter(new FileWriter(fileName));
				writer.write("Shot count = ");
				writer.write(Integer.toString(srcTable.getRowCount()));
				writer.newLine();
				writer.write("Receiver count = ");
				writer.write(Integer.toString(recTable.getRowCount()));
				writer.newLine();
				writer.write("MinimumFold, NumberOfBins, Area");
				writer.newLine();
				// Writes one row for each minimum fold, starting at 1. With fold values {0,1,3},
				// the rows are 1→2 bins, 2→1, 3→1 and 4→0, and the loop stops there, so the last
				// row always reports 0 bins.
				int minFold = 1;
				boolean more = true;
				while (more)
				{
			// count the bins reaching the minimum fold
					int foldSum = 0;
					// Fold cells hold whole counts, so comparing against minFold − 0.5 counts
					// every cell with fold ≥ minFold without relying on exact float equality.
					float requiredFold = minFold - 0.5f;
					for (int i = 0; i < fold.length; i++)
						for (int j = 0; j < fold[i].length; j++)
							if (fold[i][j] > requiredFold)
								foldSum++;
					double area = foldSum * binArea;
					writer.write(String.format("%d, %d, %f", minFold, foldSum, (float)area));
					writer.newLine();
					if (minFold == 1)
					{
						// The area at fold ≥ 1 is truncated to three decimals before it is stored,
						// so 12.34567 becomes 12.345.
						proj.getProjectSettings().setString("SurveyArea", Double.toString((int)(1000 * area) / 1000.0));
						proj.saveProjectSettings();
					}
					minFold++;
			// stop after the first fold level that no bin reaches
					more = foldSum >= 1;
				}
			}
			catch (Exception e)
			{
				// Write errors are only printed; the writer is still flushed and closed below.
				e.printStackTrace();
			}

			try
			{
				if (writer != null)
				{
					writer.flush();
					writer.close();
				}
			}
			catch (Exception e) { ErrorLogger.log(e); }

// if interactive, then let the user know we're done
			if (interactive)
				JOptionPane.showMessageDialog(null, "Project statistics saved in statistics.txt", " ", JOptionPane.INFORMATION_MESSAGE);

// if we were waiting for a done notification, do it
			if (listenerRef != null)
				listenerRef.get().onDone(this);

			// Clearing the reference means onDone is raised at most once, and a later Cancel no
			// longer calls onCancel.
			listenerRef = null;
		}
		catch (Exception e) { ErrorLogger.log(e); }
	}


	/**
	 * Estimates the receiver point spacing from receivers sorted by line and then by point. A
	 * first pass averages the per-point step over nearby pairs on the same line; a second pass
	 * averages again using only the steps within 20% of the first average. The results are printed
	 * to standard output.
	 */
	protected void computeReceiverSpacing()
	{
		try
		{
			DataTable receiverTable = RefractionProject.getInstance().getGeometryDatabase().queryTable("Receiver", "SELECT * FROM Receiver ORDER BY LineNumber, PointNumber", ColumnNames.DEFAULT);
			System.out.println("Num rec = " + receiverTable.getRowCount());
			int lineNumberCol = receiverTable.getColumnIndex("LineNumber");
			int pointNumberCol = receiverTable.getColumnIndex("PointNumber");
			int xCol = receiverTable.getColumnIndex("Easting");
			int yCol = receiverTable.getColumnIndex("Northing");

// compute an unconstrained average spacing
			double avgDX = 0, avgDY = 0;
			// Starts just above zero so the division cannot fail when no pair qualifies; in that
			// case the averages stay 0.
			double sum_w = 1e-20;
			for (int i = 0; i < receiverTable.getRowCount(); i++)
			{
		// get the data for trace i
				double x1 = receiverTable.getDouble(i, xCol);
				double y1 = receiverTable.getDouble(i, yCol);
				double line = receiverTable.getInt(i, lineNumberCol);
				int point1 = receiverTable.getInt(i, pointNumberCol);
		// for each trace within the next 10 rows
				int nextTrace = Math.min(i + 10, receiverTable.getRowCount() - 1);
				for (int j = i + 1; j <=nextTrace; j++)
					if (line == receiverTable.getInt(j, lineNumberCol))
					{
						int point2 = receiverTable.getInt(j, pointNumberCol);
				// check the interval between points
						int pointInterval = point2 - point1;
						if (pointInterval >= 1 && pointInterval < 10)
						{
						// compute delta X and delta Y between point1 and point2
							double dx = (receiverTable.getDouble(j, xCol) - x1) / (point2 - point1);
							double dy = (receiverTable.getDouble(j, yCol) - y1) / (point2 - point1);
					// add current spacing to overall average
							avgDX += dx;
							avgDY += dy;
							sum_w += 1.0;
						}
					} // end of row j loop
			} // end of row i loop
			avgDX /= sum_w;
			avgDY /= sum_w;
			System.out.println("avgDX = " + avgDX);
			System.out.println("avgDY = " + avgDY);
			double distance = Math.sqrt(avgDX * avgDX + avgDY * avgDY);
			System.out.println("dist = " + distance);
			double threshold = 0.2;
			// The tolerance is 20% of each average's magnitude: with avgDX = 25, maxDX = 5, so a
			// pair with dx = 31 is rejected.
			double maxDX = threshold * Math.abs(avgDX);
			double maxDY = threshold * Math.abs(avgDY);

// recompute the mean spacing using only the 'good'
// values. Those whose X or Y spacing deviates from the
// first average by 20% or more are thrown away
// (they're probably cross-lines)
			double robustDX = 0, robustDY = 0;
			sum_w = 1e-20;
			for (int i = 0; i < receiverTable.getRowCount(); i++)
			{
		// get the data for trace i
				double x1 = receiverTable.getDouble(i, xCol);
				double y1 = receiverTable.getDouble(i, yCol);
				double line = receiverTable.getInt(i, lineNumberCol);
				int point1 = receiverTable.getInt(i, pointNumberCol);
		// for each trace within the next 10 rows
				int nextTrace = Math.min(i + 10, receiverTable.getRowCount() - 1);
				for (int j = i + 1; j <=nextTrace; j++)
					if (line == receiverTable.getInt(j, lineNumberCol))
					{
						int point2 = receiverTable.getInt(j, pointNumberCol);
				// check the interval between points
						int pointInterval = point2 - point1;
						if (pointInterval >= 1 && pointInterval < 10)
						{
						// compute delta X and delta Y between point1 and point2
							double dx = (receiverTable.getDouble(j, xCol) - x1) / (point2 - point1);
							double dy = (receiverTable.getDouble(j, yCol) - y1) / (point2 - point1);
					// compare the deltas with the first average
							double offsetX = Math.abs(dx - avgDX);
							double offsetY = Math.abs(dy - avgDY);
							if (offsetX < maxDX && offsetY < maxDY)
							{
					// add current spacing to overall average
								robustDX += dx;
								robustDY += dy;
								sum_w += 1.0;
							}
						}
					} // end of row j loop
			} // end of row i loop
			avgDX = robustDX / sum_w;
			avgDY = robustDY / sum_w;
			System.out.println("avgDX = " + avgDX);
			System.out.println("avgDY = " + avgDY);
			distance = Math.sqrt(avgDX * avgDX + avgDY * avgDY);
			System.out.println("dist = " + distance);
			// The angle is in radians, measured from the easting axis toward northing.
			double azimuth = Math.atan2(avgDY, avgDX);


		}
		catch (Exception e) { ErrorLogger.log(e); }
	} // end of computeReceiverSpacing


	/**
	 * The timer check and the button chain are separate if blocks, and each event has a single
	 * source. Apply runs interactive statistics, Cancel notifies the listener, and the other two
	 * buttons open the spacing estimate or the three-corner dialog.
	 */
	@Override
	public void actionPerformed(ActionEvent e)
	{
		try
		{
			if (e.getSource() == timer)
			{
				System.out.println("e.getSource() == m_timer");
				timerCount++;
				if (timerCount == 2)
				{
					timer.stop();
					System.out.println("m_timerCount == 2");
					computeStatistics(false);
				}
			}
			// receiverInfoButton and cornerButton exist only in 3D projects; in 2D projects these
			// tests never match.
			if (e.getSource() == receiverInfoButton)
				computeReceiverSpacing();
			else if (e.getSource() == cornerButton)
				importGeometry();
			else if (e.getSource() == applyButton)
			{

				computeStatistics(true);
				// The Rebinned event is broadcast only when the panel was created as cancellable.
				if (cancellable)
				Broadcaster.broadcast(BroadcastEvent.Rebinned, null, null);
			}

	// handle cancel button
			if (e.getSource() == cancelButton)
				if (listenerRef != null)
					listenerRef.get().onCancel(this);
		}
		catch (Exception ee) { ErrorLogger.log(ee); }
	}
} // end of class
