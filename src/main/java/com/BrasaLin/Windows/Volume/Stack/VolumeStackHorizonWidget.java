/*
 * Pairs a control panel on the left with a Java2D basemap on the right to inspect picked horizons
 * from the stacks under the project's VolumeStacks directory. The plot selector decides which of
 * four grids refreshPlot builds: one stack horizon, the difference of two stack horizons, a
 * gridded well-top surface, or a stack horizon minus that surface with its mean removed. onChange
 * only shows or hides the matching input panels; a plot is built only when "Reload plot" is
 * pressed. The built grid is kept in currentHorizon and drawn with shot and receiver layers, and
 * the export panel samples it at every shot and receiver position into the geometry tables. Stack
 * names and well-top tables can be reloaded with buttons, while statics fields are read only at
 * construction.
 */
package com.BrasaLin.Windows.Volume.Stack;

import com.PecosCore.Data.DataTable;
import com.PecosCore.Data.DataType;
import com.PecosCore.Windows.Shared.ComboStringListWrapper;
import com.PecosCore.Windows.Shared.GridLayoutWidget;
import com.PecosCore.Windows.Shared.LinearLayoutWidget;
import com.PecosCore.util.ActionBroadcaster;
import com.PecosCore.util.Broadcaster;
import com.PecosCore.util.ErrorLogger;
import com.PecosCore.util.FileUtils;
import com.PecosCore.util.LayoutHelper;
import com.PecosCore.util.NumberParser;
import com.BrasaLin.Windows.Java2D.Java2D_SimpleComposite;
import com.BrasaLin.Windows.Java2D.Java2D_Widget;
import com.BrasaLin.Windows.Java2D.ViewTransform;
import com.BrasaLin.database.Database;
import com.BrasaLin.grid2.Grid3D;
import com.BrasaLin.grid3.StackVolume;
import com.BrasaLin.gridding.SurfaceGridder;
import com.BrasaLin.project2.Project;
import com.BrasaLin.survey.RefractionProject;
import com.BrasaLin.survey.SurveyTools;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.Collections;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JSplitPane;
import javax.swing.JTextField;

@SuppressWarnings("serial")
public class VolumeStackHorizonWidget extends JSplitPane
		implements ActionBroadcaster.ChangeListener2, Broadcaster.BroadcastListener, ActionListener, ItemListener
{
	// Highest level display widget
	protected Java2D_SimpleComposite plotView;

	protected LinearLayoutWidget controlPanel;

	protected ComboStringListWrapper plotSelector = new ComboStringListWrapper();

	// Plot options
	protected String firstStackOption = "Horizon of the first stack";

	protected String differenceOption = "First stack horizon minus second stack horizon";

	protected String wellTopOption = "Zero-mean well top surface";

	protected String differenceWellTopOption = "First stack horizon minus well top surface";

	protected ArrayList<String> plotOptions = new ArrayList<String>();

	// First stack / horizon
	protected GridLayoutWidget firstHorizonPanel;

	protected ComboStringListWrapper firstStackSelector = new ComboStringListWrapper();

	/**
	 * Holds the labels "1" to "4", but callers pass the selected index as the horizon id, so
	 * choosing "2" passes 1.
	 */
	protected JComboBox<String> firstHorizonSelector = new JComboBox<String>();

	// Second stack / horizon
	protected GridLayoutWidget secondHorizonPanel;

	protected ComboStringListWrapper secondStackSelector = new ComboStringListWrapper();

	protected JComboBox<String> secondHorizonSelector = new JComboBox<String>();

	// Launch plotting
	protected JButton reloadPlotButton;

	protected JButton reloadStacksButton;

	/**
	 * Set by loadStacks. While false, refreshPlot only clears the plot and resets the view.
	 */
	protected boolean stacksAvailable = false;

	// Export to shot / receiver table
	protected GridLayoutWidget exportPanel;

	protected JTextField exportNameField = new JTextField("Grid");

	protected JButton exportButton = new JButton("Export");

	// Compute surface statics using current grid
	protected GridLayoutWidget residualsPanel;

	protected JTextField residualsNameField = new JTextField("Statics_Residual");

	protected JCheckBox addStaticsCheckBox = new JCheckBox(
			"Add existing statics field");

	protected ComboStringListWrapper staticsFieldSelector = new ComboStringListWrapper();

	protected JButton computeButton = new JButton("Launch computation");

	// Well top configuration
	protected GridLayoutWidget wellTopPanel;

	protected ComboStringListWrapper wellTopTableSelector = new ComboStringListWrapper();

	protected JButton reloadTablesButton = new JButton("Reload tables");

	protected ComboStringListWrapper xCoordinateSelector = new ComboStringListWrapper();

	protected ComboStringListWrapper yCoordinateSelector = new ComboStringListWrapper();

	protected ComboStringListWrapper surfaceSelector = new ComboStringListWrapper();

	/**
	 * Parsed in createWellTopSurface. Its initial text matches the 10000.0 passed there alongside
	 * the text.
	 */
	protected JTextField velocityField = new JTextField("10000");

	// Currently plotted horizon
	protected Grid3D currentHorizon;

	public VolumeStackHorizonWidget()
	{
		super(JSplitPane.HORIZONTAL_SPLIT);

		try
		{
			// Create the two widgets
			plotView = new Java2D_SimpleComposite(false);
			// buildControlPanel ends by calling loadStacks, so the stack selectors are filled
			// before the well-top tables load.
			this.setLeftComponent(buildControlPanel());
			this.setRightComponent(plotView);

			// Load well top tables and statics fields
			this.loadWellTopTables();
			loadStaticsFields();

			// Assign listeners
			Broadcaster.getInstance().addListener(this);
		} catch (Exception e)
		{
			ErrorLogger.logException(e);
		}
	}

	protected JComponent buildControlPanel()
	{
		try
		{
			// Make selectors
			for (int index = 1; index <= 4; index++)
			{
				String item = Integer.toString(index);
				firstHorizonSelector.addItem(item);
				secondHorizonSelector.addItem(item);
			}
			this.firstHorizonSelector.setSelectedIndex(0);
			this.secondHorizonSelector.setSelectedIndex(0);

			// Main widget
			this.controlPanel = LinearLayoutWidget.create(0, null);

			// Add button to reload stacks
			reloadStacksButton = controlPanel.addButton("Reload list of stacks",
					this, 0);

			// Plot selector
			this.plotOptions.add(firstStackOption);
			this.plotOptions.add(differenceOption);
			this.plotOptions.add(wellTopOption);
			this.plotOptions.add(differenceWellTopOption);
			plotSelector.selectItem(firstStackOption);
			plotSelector.setItems(plotOptions);
			// Routes plot-type changes to onChange, which toggles the input panels.
			plotSelector.getBroadcaster().addListener(this);
			LinearLayoutWidget plotWidget = controlPanel
					.addVerticalPanel(0, "Select plot", 0);
			plotWidget.addComponent(plotSelector, 0);

			// First horizon panel
			this.firstHorizonPanel = this.controlPanel.addGrid(0, "First horizon",
					0);
			int row = 0;
			firstHorizonPanel.addRow(row++, new JLabel("Select stack"),
					firstStackSelector);
			firstHorizonPanel.addRow(row++, new JLabel("Select horizon"),
					this.firstHorizonSelector);

			// Second horizon panel
			this.secondHorizonPanel = this.controlPanel.addGrid(0,
					"Second horizon", 0);
			row = 0;
			secondHorizonPanel.addRow(row++, new JLabel("Select stack"),
					secondStackSelector);
			secondHorizonPanel.addRow(row++, new JLabel("Select horizon"),
					this.secondHorizonSelector);
			// Starts hidden because the initial plot option needs only the first horizon panel,
			// matching the visibility rules in onChange.
			secondHorizonPanel.setVisible(false);

			// Well top panel
			this.wellTopPanel = controlPanel.addGrid(0, "Well top", 0);
			row = 0;
			wellTopPanel.addRow(row++, new JLabel(" "), reloadTablesButton);
			wellTopPanel.addRow(row++, new JLabel("Well top table"),
					wellTopTableSelector);
			wellTopPanel.addRow(row++, new JLabel("X coordinate"),
					xCoordinateSelector);
			wellTopPanel.addRow(row++, new JLabel("Y coordinate"),
					yCoordinateSelector);
			wellTopPanel.addRow(row++, new JLabel("Surface"), surfaceSelector);
			wellTopPanel.addRow(row++, new JLabel("Velocity"), this.velocityField);
			reloadTablesButton.addActionListener(this);
			wellTopPanel.setVisible(false);

			// Give default values
			xCoordinateSelector.selectItem("SURFACEX");
			yCoordinateSelector.selectItem("SURFACEY");
			surfaceSelector.selectItem("KCTYGRP");

			// Plot replot button
			this.reloadPlotButton = controlPanel.addButton("Reload plot", this, 0);

			// Export panel
			exportPanel = controlPanel.addGrid(0,
					"Export plot to shot / receiver tables", 0);
			row = 0;
			exportPanel.addRow(row++, new JLabel("Output name"), exportNameField);
			exportPanel.addRow(row++, new JLabel(" "), exportButton);
			exportButton.addActionListener(this);
			exportPanel.setVisible(false);

			// Statics residual panel
			residualsPanel = controlPanel.addGrid(0,
					"Compute residuals using current grid", 0);
			row = 0;
			residualsPanel.addRow(row++, new JLabel("Output name"),
					residualsNameField);
			residualsPanel.addRow(row++, new JLabel(" "), addStaticsCheckBox);
			residualsPanel.addRow(row++, new JLabel("Existing statics field"),
					staticsFieldSelector);
			residualsPanel.addRow(row++, new JLabel(" "), computeButton);
			computeButton.addActionListener(this);
			residualsPanel.setVisible(false);

			// Finalize display
			controlPanel.addSpacing(10);
			LayoutHelper.applyLayout(this.controlPanel, -2, null, true);
			// Fills both stack selectors and sets stacksAvailable before the panel is returned.
			this.loadStacks();

			return this.controlPanel;
		} catch (Exception e)
		{
			ErrorLogger.logException(e);
			return null;
		}
	}

	/**
	 * Lists fields that exist in both Receiver and Shot, matched ignoring case, and whose receiver
	 * spelling starts with "STATICS_", which is case-sensitive. The list is sorted. For example,
	 * Receiver fields STATICS_A and STATICS_B with Shot field statics_a give only STATICS_A.
	 */
	protected void loadStaticsFields()
	{
		try
		{
			// Get shot and receiver geometry fields
			Database geometryDb = RefractionProject
					.getInstance().getGeometryDatabase();
			ArrayList<String> receiverFields = geometryDb
					.getColumnNames("Receiver");
			ArrayList<String> shotFields = geometryDb.getColumnNames("Shot");

			// Cleanup memory prior to creating data
			System.gc();

			// Populate statics fields present in both tables
			ArrayList<String> staticsFields = new ArrayList<String>();
			for (String rField : receiverFields)
			{
				boolean isGeometryField = false;
				for (String rgField : shotFields)
					if (rField.equalsIgnoreCase(rgField))
						isGeometryField = true;
				if (isGeometryField == true)
					if (rField.startsWith("STATICS_"))
						staticsFields.add(rField);
			}
			Collections.sort(staticsFields);
			staticsFieldSelector.setItems(staticsFields);
			staticsFieldSelector.setSelectedIndex(0);
		} catch (Exception e)
		{
			ErrorLogger.logException(e);
		}
	}

	/**
	 * Fills the table list from the database returned by getDatabase, then the column lists
	 * for the selected table. Within this class the column lists change only through this path.
	 */
	public void loadWellTopTables()
	{
		try
		{
			// Get the list of tables in the database
			Database surveyDb = this.getDatabase();
			ArrayList<String> tableNames = surveyDb.getTableNames();
			wellTopTableSelector.setItems(tableNames);
			updateWellTopColumns();
		} catch (Exception e)
		{
			ErrorLogger.logException(e);
		}
	}

	/**
	 * Returns early without touching the column lists when no table name is selected or the name
	 * is empty. The same column list goes to all three selectors.
	 */
	public void updateWellTopColumns()
	{
		try
		{
			// Get the well top table name
			String name = wellTopTableSelector.getSelectedString();
			if (name == null) return;
			if (name.length() < 1) return;

			// Get this table's columns
			Database db = this.getDatabase();
			ArrayList<String> columns = db.getColumnNames(name);

			// Load the columns in question
			xCoordinateSelector.setItems(columns);
			yCoordinateSelector.setItems(columns);
			surfaceSelector.setItems(columns);
		} catch (Exception e)
		{
			ErrorLogger.logException(e);
		}
	}

	/**
	 * Well-top tables come from Project's database. The statics and export paths use
	 * RefractionProject's geometry database instead.
	 */
	protected Database getDatabase()
	{
		return Project.getInstance().getDatabase();
	}

	/**
	 * Reads the stack at <project>/VolumeStacks/<stackName>. A missing directory or an unpicked
	 * horizon (buildGrid returns null) shows an error dialog and returns null. An exception is
	 * only logged and also returns null, and callers treat null as nothing to draw.
	 */
	protected Grid3D createHorizon(String stackName, int horizonId)
	{
		try
		{
			// Get the path to the selected stack name
			RefractionProject project = RefractionProject
					.getInstance();
			String path = project.getProjectPath();
			path = FileUtils.getSubdirectory(path, "VolumeStacks");
			path = path + "/" + stackName;
			boolean okay = FileUtils.directoryExists(path);
			if (!okay)
			{
				// Error when creating grid
				JOptionPane
						.showMessageDialog(null, "Horizon not valid",
								"Cannot create display",
								JOptionPane.ERROR_MESSAGE);
				return null;
			}

			// Load the stack volume
			StackVolume stackVolume = new StackVolume();
			stackVolume.load(path);

			// Make sure the horizon is picked
			Grid3D grid = stackVolume.buildGrid(horizonId);
			if (grid != null) return grid;

			// Error when creating grid
			JOptionPane.showMessageDialog(null,
					"Horizon not picked", "Cannot create display",
					JOptionPane.ERROR_MESSAGE);
			return null;
		} catch (Exception e)
		{
			ErrorLogger.logException(e);
			return null;
		}
	}

	protected Grid3D createWellTopSurface()
	{
		try
		{
			// The velocity text is parsed with 10000.0, 1000.0 and 30000.0 passed along, and the
			// three selected names pick the table and its X, Y and surface columns.
			Grid3D wellSurface = SurfaceGridder.createGrid(
					this.wellTopTableSelector.getSelectedString(),
					this.xCoordinateSelector.getSelectedString(),
					this.yCoordinateSelector.getSelectedString(),
					this.surfaceSelector.getSelectedString(),
					NumberParser.parseDouble(velocityField, 10000.0, 1000.0,
							30000.0));
			return wellSurface;
		} catch (Exception e)
		{
			ErrorLogger.logException(e);
			return null;
		}
	}

	protected Grid3D createFirstStackHorizon()
	{
		try
		{
			Grid3D grid = createHorizon(firstStackSelector.getSelectedString(),
					firstHorizonSelector.getSelectedIndex());
			return grid;
		} catch (Exception e)
		{
			ErrorLogger.logException(e);
			return null;
		}
	}

	/**
	 * The result is grid1 changed in place, so it keeps grid1's geometry. grid2 is read using
	 * grid1's row and column counts, so both grids must have the same shape. For example, a node
	 * with values 5 and 3 becomes 2. A null from either horizon stops the build with null.
	 */
	protected Grid3D createDifferenceHorizon()
	{
		try
		{

			// Create the two grids
			String stack1Name = firstStackSelector.getSelectedString();
			String stack2Name = secondStackSelector.getSelectedString();
			int horizonOneId = firstHorizonSelector.getSelectedIndex();
			int horizonTwoId = secondHorizonSelector.getSelectedIndex();
			Grid3D grid1 = createHorizon(stack1Name, horizonOneId);
			if (grid1 == null) return null;
			Grid3D grid2 = createHorizon(stack2Name, horizonTwoId);
			if (grid2 == null) return null;

			// Get the two grids
			float[][] values1 = grid1.getGrid();
			float[][] velues2 = grid2.getGrid();
			int nrows = values1.length;
			int ncols = values1[0].length;

			// Subtract 2 from 1
			for (int row = 0; row < nrows; row++)
				for (int col = 0; col < ncols; col++)
					values1[row][col] = values1[row][col]
							- velues2[row][col];

			// Send results back
			return grid1;
		} catch (Exception e)
		{
			ErrorLogger.logException(e);
			return null;
		}
	}

	protected Grid3D createWellTopHorizon()
	{
		try
		{
			return createWellTopSurface();
		} catch (Exception e)
		{
			ErrorLogger.logException(e);
			return null;
		}
	}

	/**
	 * Subtracts the well-top grid from the stack horizon node by node, sums the differences in a
	 * double, then subtracts their mean cast to float. For example, differences 1, 2, 3 and 6
	 * total 12, the mean is 3, and the result is -2, -1, 0 and 3.
	 */
	protected Grid3D createZeroMeanHorizon()
	{
		try
		{
			// Create the two grids
			String stackName = firstStackSelector.getSelectedString();
			int horizonId = firstHorizonSelector.getSelectedIndex();

			// Create the first grid
			Grid3D grid1 = createHorizon(stackName, horizonId);
			if (grid1 == null) return null;

			// Create the well top surface
			Grid3D grid2 = createWellTopSurface();
			if (grid2 == null) return null;

			// Get the two grids
			float[][] values1 = grid1.getGrid();
			float[][] velues2 = grid2.getGrid();
			int nrows = values1.length;
			int ncols = values1[0].length;

			// Subtract 2 from 1 and keep rolling sum
			double total = 0.0;
			for (int row = 0; row < nrows; row++)
				for (int col = 0; col < ncols; col++)
				{
					values1[row][col] = values1[row][col]
							- velues2[row][col];
					total += values1[row][col];
				}

			// Remove the mean
			total /= (nrows * ncols);
			for (int row = 0; row < nrows; row++)
				for (int col = 0; col < ncols; col++)
					values1[row][col] = values1[row][col] - (float) total;

			// Send results back
			return grid1;
		} catch (Exception e)
		{
			ErrorLogger.logException(e);
			return null;
		}
	}

	/**
	 * Clears the plot and hides the residuals and export panels first, so a failed build leaves
	 * neither visible. Only the well-top difference option can reveal the residuals panel. The
	 * shot and receiver layers are added even when no horizon was built.
	 */
	protected void refreshPlot()
	{
		try
		{
			// Reset the plot widget
			Java2D_Widget pw = this.plotView.getWidget();
			pw.clearElements();
			residualsPanel.setVisible(false);
			exportPanel.setVisible(false);
			if (stacksAvailable == false)
			{
				pw.resetView();
				return;
			}

			// The first layer is always the horizon
			String selection = plotSelector.getSelectedString();
			if (selection.equalsIgnoreCase(firstStackOption))
				currentHorizon = createFirstStackHorizon();
			if (selection.equalsIgnoreCase(differenceOption))
				currentHorizon = createDifferenceHorizon();
			if (selection.equalsIgnoreCase(wellTopOption))
				currentHorizon = createWellTopHorizon();
			if (selection.equalsIgnoreCase(differenceWellTopOption))
			{
				currentHorizon = createZeroMeanHorizon();
				residualsPanel.setVisible(currentHorizon != null);
			}
			if (currentHorizon != null)
				pw.addElement(currentHorizon, -9999);
			exportPanel.setVisible(currentHorizon != null);

			// The last two layers are always the shots and receivers
			pw.addElement(SurveyTools.createPointLayer("Shot"), -9999);
			pw.addElement(SurveyTools.createPointLayer("Receiver"), -9999);

			// Make sure we're in the right view and display the layers
			ViewTransform seisVt = pw.getTransform();
			seisVt.setLayerType(ViewTransform.LayerType.Basemap);
			pw.resizeTransform();
			pw.resetView();
		} catch (Exception e)
		{
			ErrorLogger.logException(e);
		}
	}

	/**
	 * Each directory name under VolumeStacks becomes a stack name, and both selectors receive the
	 * same list. One or more directories sets stacksAvailable to true.
	 */
	public void loadStacks()
	{
		try
		{
			// Get the stacks
			RefractionProject project = RefractionProject
					.getInstance();
			String path = project.getProjectPath();
			path = FileUtils.getSubdirectory(path, "VolumeStacks");
			ArrayList<String> stacks = FileUtils.listDirectories(path, false);
			stacksAvailable = stacks.size() >= 1;
			this.firstStackSelector.setItems(stacks);
			this.secondStackSelector.setItems(stacks);

		} catch (Exception e)
		{
			ErrorLogger.logException(e);
		}
	}

	@Override
	public void itemStateChanged(ItemEvent event)
	{
	}

	@Override
	public void onBroadcast(Broadcaster.BroadcastEvent event, Object source, Object data)
	{
	}

	/**
	 * Only plot-selector changes are handled. The first panel shows for the first stack,
	 * difference and well-top difference options, the second only for difference, and the well-top
	 * panel for the two well-top options. Residuals and export are hidden because currentHorizon
	 * no longer matches the selection until the plot is reloaded.
	 */
	public void onChange(Object source, Object data)
	{
		try
		{
			
			// Plot selection
			if (source == plotSelector)
			{
				String selection = plotSelector.getSelectedString();
				residualsPanel.setVisible(false);
				exportPanel.setVisible(false);

				// Manage the first panel
				boolean firstPanelOkay = false;
				if (selection.equalsIgnoreCase(differenceOption)) firstPanelOkay = true;
				if (selection.equalsIgnoreCase(firstStackOption)) firstPanelOkay = true;
				if (selection.equalsIgnoreCase(differenceWellTopOption)) firstPanelOkay = true;
				firstHorizonPanel.setVisible(firstPanelOkay);

				// Manage the second panel
				boolean secondPanelOkay = false;
				if (selection.equalsIgnoreCase(differenceOption)) secondPanelOkay = true;
				secondHorizonPanel.setVisible(secondPanelOkay);

				// Manage the well top panel
				boolean wellTopOkay = false;
				if (selection.equalsIgnoreCase(differenceWellTopOption)) wellTopOkay = true;
				if (selection.equalsIgnoreCase(wellTopOption)) wellTopOkay = true;
				this.wellTopPanel.setVisible(wellTopOkay);
			}
		} catch (Exception e)
		{
			ErrorLogger.logException(e);
		}
	}

	/**
	 * Samples the current horizon at each row's easting / northing and writes
	 * the values to a new column of the given table
	 * 
	 * @param table
	 */
	protected void writeSurfaceToTable(DataTable table)
	{
		try
		{
			// Get project instance
			RefractionProject project = RefractionProject
					.getInstance();
			String columnName = exportNameField.getText();

			// Get the surfacing values
			int eastingId = table.getColumnIndex("Easting");
			int northingId = table.getColumnIndex("Northing");
			int outputId = table.addColumn(columnName,
					DataType.Double);
			for (int row = 0; row < table.getRowCount(); row++)
			{
				double easting = table.getDouble(row, eastingId);
				double northing = table.getDouble(row, northingId);
				double horizonValue = currentHorizon.sampleAt(easting,
						northing);
				table.setValue(row, outputId, horizonValue);
			}

			// Update whatever is necessary
			project.getGeometryDatabase().updateColumnValues(table,
					columnName);
		} catch (Exception e)
		{
			ErrorLogger.logException(e);
		}
	}

	/**
	 * Writes the current horizon into the receiver table, then the shot table, then saves. It
	 * relies on currentHorizon being non-null, which holds whenever the export panel is visible.
	 */
	protected void exportPlot()
	{
		try
		{

			// Get project instance
			RefractionProject project = RefractionProject
					.getInstance();

			// Write the two grids
			this.writeSurfaceToTable(project.getReceiverTable());
			this.writeSurfaceToTable(project.getShotTable());

			// Save the project
			project.saveTables();

		} catch (Exception e)
		{
			ErrorLogger.logException(e);
		}
	}

	/**
	 * Dispatches on the event source, with each handled button returning after its single task.
	 */
	@Override
	public void actionPerformed(ActionEvent event)
	{
		try
		{
			// Get the current project
			RefractionProject project = RefractionProject
					.getInstance();

			// Manage export request
			if (event.getSource() == exportButton)
			{
				exportPlot();
				return;
			}

			// Manage reload table request
			if (event.getSource() == reloadTablesButton)
			{
				loadWellTopTables();
				return;
			}

			// Manage replot request
			if (event.getSource() == reloadPlotButton)
			{
				this.refreshPlot();
				return;
			}

			// Manage reload stack request
			if (event.getSource() == reloadStacksButton)
			{
				this.loadStacks();
				return;
			}

		} catch (Exception e)
		{
			ErrorLogger.logException(e);
		}

	}

}
