package com.BrasaLin.Windows.JDBC;

import com.PecosCore.Data.DataTable;
import com.PecosCore.Windows.Shared.ComboStringListWrapper;
import com.PecosCore.Windows.Shared.GridLayoutWidget;
import com.PecosCore.Windows.Shared.LinearLayoutWidget;
import com.PecosCore.collections.SpatialGrid;
import com.PecosCore.util.FileUtils;
import com.PecosCore.util.NumberParser;
import com.PecosCore.util.ActionBroadcaster;
import com.PecosCore.util.AppContext;
import com.PecosCore.util.ErrorLogger;
import com.PecosCore.util.Extent;
import com.BrasaLin.database.Database;
import com.BrasaLin.database.DatabaseHelper;
import com.BrasaLin.survey.RefractionProject;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

/** The import data dialog allows the user to import data from another project. */
public class ImportDataDialog extends JDialog
	implements ActionBroadcaster.ChangeListener2, ActionListener, ItemListener {
	/**
	 * Fields are created at construction and wired up in the constructor. Every action listener
	 * funnels into actionPerformed.
	 */
	protected JButton closeButton = new JButton("Close");
	protected JButton importButton = new JButton("Import");

	protected ComboStringListWrapper projectCombo = new ComboStringListWrapper();
	protected ComboStringListWrapper versionCombo = new ComboStringListWrapper();

	protected ComboStringListWrapper columnCombo = new ComboStringListWrapper();
	protected JCheckBox useSourcesCheck = new JCheckBox("Use the sources");
	protected JCheckBox useReceiversCheck = new JCheckBox("Use the receivers");

	protected ComboStringListWrapper modifyColumnCombo = new ComboStringListWrapper();
	protected JCheckBox modifySourcesCheck = new JCheckBox("Modify the sources");
	protected JCheckBox modifyReceiversCheck = new JCheckBox("Modify the receivers");

	protected ButtonGroup interpolationGroup = new ButtonGroup();
	protected JRadioButton nearestRadio = new JRadioButton("Use the value of the nearest shot or receiver");
	protected JRadioButton inverseSquareRadio = new JRadioButton("Use inverse-square interpolation");
	protected JRadioButton inverseFourthRadio = new JRadioButton("Use inverse-fourth interpolation");
	/**
	 * The text is parsed only when interpolation runs, so edits take effect on the next import
	 * without any listener.
	 */
	protected JTextField radiusField = new JTextField("1000");

	protected JProgressBar progressBar = new JProgressBar();

	/** The constructor. */
	public ImportDataDialog() {
	try {
		this.getContentPane().setLayout(new BorderLayout());

		// The source column panel.
		LinearLayoutWidget vBox = new LinearLayoutWidget(LinearLayoutWidget.Orientation.Vertical, 0, null);
		GridLayoutWidget sourcePanel =
			vBox.addGrid(0, "Select other project, version, and column", 0);
		int row = 0;
		sourcePanel.addRow(row++, new JLabel("Select other project"), this.projectCombo);
		sourcePanel.addRow(row++, new JLabel("Select version"), this.versionCombo);
		sourcePanel.addRow(row++, new JLabel("Select column"), this.columnCombo);
		sourcePanel.addRow(row++, new JLabel(" "), this.useReceiversCheck);
		sourcePanel.addRow(row++, new JLabel(" "), this.useSourcesCheck);
		this.projectCombo.getBroadcaster().addListener(this);
		this.versionCombo.getBroadcaster().addListener(this);
		this.columnCombo.getBroadcaster().addListener(this);
		this.useSourcesCheck.addActionListener(this);
		this.useReceiversCheck.addActionListener(this);
		// setSelected does not fire ActionEvents, so these defaults do not trigger a list refresh
		// here. showDialog fills the lists instead.
		this.useReceiversCheck.setSelected(true);
		this.useSourcesCheck.setSelected(true);

		// The destination column panel.
		GridLayoutWidget destinationPanel =
			vBox.addGrid(0, "Select column within current project", 0);
		int row2 = 0;
		destinationPanel.addRow(row2++, new JLabel("Modify this column"), this.modifyColumnCombo);
		destinationPanel.addRow(row2++, new JLabel(" "), this.modifyReceiversCheck);
		destinationPanel.addRow(row2++, new JLabel(" "), this.modifySourcesCheck);
		this.modifySourcesCheck.addActionListener(this);
		this.modifyReceiversCheck.addActionListener(this);
		this.modifySourcesCheck.setSelected(true);
		this.modifyReceiversCheck.setSelected(true);

		// The interpolation method panel.
		LinearLayoutWidget hBox = vBox.addVerticalPanel(row2, "Interpolation method", 0);
		int hBoxWeights = 0;
		hBox.addComponent(this.nearestRadio, hBoxWeights);
		hBox.addComponent(this.inverseSquareRadio, hBoxWeights);
		hBox.addComponent(this.inverseFourthRadio, hBoxWeights);
		hBox.addLabeled(new JLabel("Smoothing radius (ft/m)"), hBoxWeights, this.radiusField, 5);
		this.interpolationGroup.add(this.nearestRadio);
		this.interpolationGroup.add(this.inverseSquareRadio);
		this.interpolationGroup.add(this.inverseFourthRadio);
		this.nearestRadio.addActionListener(this);
		this.inverseSquareRadio.addActionListener(this);
		this.inverseFourthRadio.addActionListener(this);
		this.nearestRadio.setSelected(true);
		// The radius only affects the inverse weightings. actionPerformed keeps this enabled state
		// in step with the radio buttons.
		this.radiusField.setEnabled(!this.nearestRadio.isSelected());


		// The progress bar panel.
		vBox.addComponent(this.progressBar, 0);

		// The button panel.
		LinearLayoutWidget buttonPanel = new LinearLayoutWidget(LinearLayoutWidget.Orientation.Horizontal, 0, null);
		buttonPanel.addSpacing(10);
		buttonPanel.addComponent(this.importButton, 0);
		buttonPanel.addComponent(this.closeButton, 0);
		buttonPanel.addSpacing(10);
		this.importButton.addActionListener(this);
		this.closeButton.addActionListener(this);

		// Add the sub-panels to the dialog.
		this.getContentPane().add(vBox, BorderLayout.CENTER);
		this.getContentPane().add(buttonPanel, BorderLayout.SOUTH);

		// Size the dialog.
		this.setModalityType(ModalityType.APPLICATION_MODAL);
		// The window's close box only hides the dialog. The Close button disposes it instead.
		this.setDefaultCloseOperation(HIDE_ON_CLOSE);
		this.pack();
		// The width is the packed width plus 200 pixels. The height stays as packed.
		this.setSize(this.getSize().width + 200, this.getSize().height);
		this.setTitle("Import data from another project");
		this.setLocationRelativeTo(null);
	} catch (Exception e) {
		ErrorLogger.log(e);
	}
	}


	/** This method will open the database for the selected version of the selected project. */
	protected Database openVersionDatabase() {
	try {
		// Initialize the paths.
		String projectsRoot = AppContext.getDefaultPath();
		String projectName = this.projectCombo.getSelectedString();
		String projectPath = projectsRoot + "/" + projectName;
		String versionsPath = projectPath + "/" + "Versions";
		String versionName = this.versionCombo.getSelectedString();
		String versionPath = versionsPath + "/" + versionName;
		String fileName = "geometry.db";
		String filePath = versionPath + "/" + fileName;

		// Establish a connection with the database.
		String driverString = DatabaseHelper.readDriverName(projectPath);
		return DatabaseHelper.open(driverString, false, filePath);

	} catch (Exception e) {
		ErrorLogger.log(e);
		return null;
	}
	}

	/** This class houses a source or receiver with an associated data value. */
	protected class SamplePoint {
		public double x;
		public double y;
		public double value;

		/** The constructor.
		    @param x is the x-value of the point.
		    @param y is the y-value of the point.
		    @param value is the value of the point. */
		public SamplePoint(double x, double y , double value) {
			this.x = x;
			this.y = y;
			this.value = value;
		}
	}

	/**
	 * Shared by both interpolation passes, so the bar runs from 0 to the total number of rows to
	 * modify.
	 */
	protected int progress = 0;
	protected SpatialGrid<ArrayList<SamplePoint>> sampleGrid = new SpatialGrid<ArrayList<SamplePoint>>();
	/**
	 * The number of binned samples. The grid search uses it to stop once every sample has been
	 * reached.
	 */
	protected int sampleCount = 0;

	/** This method will import the data from the other project into the current project. */
	protected void importData() {
	try {
		// Initialize the method variables.
		this.xExtent.reset();
		this.yExtent.reset();

		// Open the databases to the other project and to the current project.
		Database currentDb = this.getDatabase();
		Database otherDb = this.openVersionDatabase();
		String inputColName = this.columnCombo.getSelectedString();
		String outputColName = this.modifyColumnCombo.getSelectedString();

		// Read the receivers and/or sources to tabular format.
		DataTable receiverTable = null;
		DataTable shotTable = null;
		int count = 0;
		if(this.useReceiversCheck.isSelected()) {
			String query = String.format("SELECT Easting, Northing, Killed, %s FROM Receiver", inputColName);
			// The query text holds the selected column name as is. The tables then carry that name
			// as their value column.
			receiverTable = otherDb.queryTable("Receiver", query, 10000000);
			this.updateExtents(receiverTable);
			count += receiverTable.getRowCount();
		}
		if(this.useSourcesCheck.isSelected()) {
			String query = String.format("SELECT Easting, Northing, Killed, %s FROM Shot", inputColName);
			shotTable = otherDb.queryTable("Shot", query, 10000000);
			this.updateExtents(shotTable);
			count += shotTable.getRowCount();
		}
		otherDb.close();

		// Determine whether we will be using direct interpolation or grid-based interpolation.
		int totalCount = 0;
		if(this.modifySourcesCheck.isSelected())
			totalCount += RefractionProject.getInstance().getShotTable().getRowCount();
		if(this.modifyReceiversCheck.isSelected())
			totalCount += RefractionProject.getInstance().getReceiverTable().getRowCount();
		// For example, 300 rows to modify plus 250 samples gives 550, which is over 500, so the
		// grid is used. Otherwise every row is checked against every sample.
		boolean interpolateFromGrid = (totalCount + count) > 500;

		// Bin the data into a grid.
		this.xExtent.expand(5.0); this.yExtent.expand(5.0);
		// The bin width aims at about 400 cells over the padded area. For example, 4000 by 1000
		// gives sqrt(4,000,000 / 400) = 100, which is 40 by 10 cells.
		double binWidth = Math.sqrt(this.xExtent.getRange() * this.yExtent.getRange() / 400.0);
		this.sampleGrid.clear();
		this.sampleCount = 0;
		// Samples are binned only in grid mode. In direct mode the grid stays empty and
		// sampleCount stays 0.
		if(interpolateFromGrid && receiverTable != null)
			this.binSamples(receiverTable, this.sampleGrid, binWidth);
		if(interpolateFromGrid && shotTable != null)
			this.binSamples(shotTable, this.sampleGrid, binWidth);

		// Interpolate the data from the other project.
		this.progressBar.setMaximum(totalCount);
		this.progressBar.setMinimum(0);
		this.progress = 0;
		if(!interpolateFromGrid) {
			if(this.modifySourcesCheck.isSelected())
				this.interpolateDirect(RefractionProject.getInstance().getShotTable(), shotTable, receiverTable);
			if(this.modifyReceiversCheck.isSelected())
				this.interpolateDirect(RefractionProject.getInstance().getReceiverTable(), shotTable, receiverTable);
		} else {
			if(this.modifySourcesCheck.isSelected())
				this.interpolateFromGrid(RefractionProject.getInstance().getShotTable(), binWidth);
			if(this.modifyReceiversCheck.isSelected())
				this.interpolateFromGrid(RefractionProject.getInstance().getReceiverTable(), binWidth);
		}
		this.progressBar.setValue(0);

	} catch (Exception e) {
		ErrorLogger.log(e);
	}
	}

	protected Extent xExtent = new Extent();
	protected Extent yExtent = new Extent();
	/**
	 * Adds each live row of the table to the grid cell holding it. Killed rows never become
	 * samples.
	 */
	protected void binSamples(DataTable table, SpatialGrid<ArrayList<SamplePoint>> grid, double binWidth) {
	try {
		// Establish the method variables.
		String colName = this.columnCombo.getSelectedString();

		// Iterate through the rows and add the data into the grid.
		int eastingColumn = table.getColumnIndex("Easting");
		int northingColumn = table.getColumnIndex("Northing");
		// This must match the column named in the query in importData, since both come from the
		// same combo box.
		int valueColumn = table.getColumnIndex(colName);
		int killedColumn = table.getColumnIndex("Killed");
		for(int i = 0; i < table.getRowCount(); ++i) {
			// Skip inactive cells.
			if(table.getBoolean(i, killedColumn))
				continue;

			// Pull the values and bin them into the spatial grid.
			double x = table.getDouble(i, eastingColumn);
			double y = table.getDouble(i, northingColumn);
			double value = table.getDouble(i, valueColumn);
			// The cast truncates toward zero, so cell 0 spans from -binWidth to +binWidth. For
			// example, with a width of 100, x = -50 and x = 50 both land in column 0.
			int col = (int)(x / binWidth);
			int row = (int)(y / binWidth);
			if(!grid.contains(col, row))
				grid.put(new ArrayList<SamplePoint>(), col, row);
			ArrayList<SamplePoint> cellData = grid.get(col, row);
			cellData.add(this.new SamplePoint(x, y, value));
			++this.sampleCount;
		}
	} catch (Exception e) {
		ErrorLogger.log(e);
	}
	}

	/**
	 * Grows the shared x and y extents to cover every live row. Killed rows do not widen the area.
	 */
	protected void updateExtents(DataTable table) {
	try {
		// Establish the method variables.
		int eastingColumn = table.getColumnIndex("Easting");
		int northingColumn = table.getColumnIndex("Northing");
		int killedColumn = table.getColumnIndex("Killed");

		// Iterate through the rows and expand the extents.
		for(int i = 0; i < table.getRowCount(); ++i) {
			// Skip inactive cells.
			if(table.getBoolean(i, killedColumn))
				continue;

			// Pull the coordinates and add them to the extents.
			double x = table.getDouble(i, eastingColumn);
			double y = table.getDouble(i, northingColumn);
			this.xExtent.include(x); this.yExtent.include(y);
		}
	} catch (Exception e) {
		ErrorLogger.log(e);
	}
	}


	/**
	 * Sets each row of the table from the binned samples near it, then writes the column back to
	 * the current database. The first pass covers 5 by 5 cells around the row's cell, and each
	 * further pass adds one ring of cells and recomputes from scratch.
	 */
	protected void interpolateFromGrid(DataTable table, double binWidth) {
	try {
		// Establish the method variables.
		String valueName = this.modifyColumnCombo.getSelectedString();
		int easting = table.getColumnIndex("Easting");
		int northing = table.getColumnIndex("Northing");
		int value = table.getColumnIndex(valueName);
		boolean nearest = this.nearestRadio.isSelected();
		boolean invSq = this.inverseSquareRadio.isSelected();
		boolean invFo = this.inverseFourthRadio.isSelected();
		double smoothingLength = NumberParser.parseDouble(this.radiusField, 1000, 10, 100000);
		double sqSmoothingLength = smoothingLength * smoothingLength;
		// This is the smoothing length to the fourth power, for the inverse-fourth weight.
		double foSmoothingLength = sqSmoothingLength * sqSmoothingLength;

		// Iterate through each point and establish its value using the samples.
		for(int i = 0; i < table.getRowCount(); ++i) {
			// Update the progress bar.
			if(this.progress % 10 == 0) {
				this.progressBar.setValue(this.progress);
				// The import runs on the event thread, so the bar is repainted directly every 10
				// rows.
				this.progressBar.paintImmediately(0, 0, 600, 44);
			}
			++this.progress;

			// Widen the search outward until enough samples are found.
			boolean keepGoing = true;
			int iter = 2;
			double result = 0;
			double nearestDist = 0.0;
			double resultSum = 0.0;
			// This tiny floor keeps the division finite when no samples are found. The weighted
			// result then comes out as 0.
			double weightSum = 1.0e-60;
			int count = 0;
			double x = table.getDouble(i, easting);
			double y = table.getDouble(i, northing);
			int col = (int)(x / binWidth);
			int row = (int)(y / binWidth);
			while(keepGoing) {
				// Initialize variables for this search iteration.
				count = 0;
				nearestDist = Double.MAX_VALUE;
				result = 0.0;
				resultSum = 0.0;
				weightSum = 1.0e-60;

				// Iterate over the neighbor cells.
				for(int i_col = col - iter; i_col <= col + iter; ++i_col) {
					for(int i_row = row - iter; i_row <= row + iter; ++i_row) {
						// Skip empty cells.
						if(!this.sampleGrid.contains(i_col, i_row))
							continue;

						// Iterate through the samples in the cell.
						ArrayList<SamplePoint> samples = this.sampleGrid.get(i_col, i_row);
						for(SamplePoint sample : samples) {
							// Calculate distance.
							++count;
							double nearX = x - sample.x, nearY = y - sample.y;
							double sqDist = nearX * nearX + nearY * nearY;
							double nearValue = sample.value;

							// Calculate nearest.
							if(sqDist < nearestDist) {
								nearestDist = sqDist;
								result = nearValue;
							}

							// Calculate the interpolation weight.
							double weight = 1.0;
							if(invSq)
								weight = sqSmoothingLength / (sqSmoothingLength + sqDist);
							if(invFo)
								weight = foSmoothingLength / (foSmoothingLength + sqDist * sqDist);
							resultSum += weight * nearValue;
							weightSum += weight;
							++count;
						}
					}
				}
				
				// Stop once the count reaches 500 or every binned sample has been reached (each sample is counted twice).
				keepGoing = count < 500 && count < 2 * this.sampleCount;
				++iter;
			}
			// The weighted mean replaces the nearest value. With the nearest option selected,
			// result keeps the closest sample's value.
			if(invSq)
				result = resultSum / weightSum;
			if(invFo)
				result = resultSum / weightSum;

			// Assign the resulting value.
			table.setDouble(i, value, result);
		}

		// Assign the data to the database.
		Database currentDb = this.getDatabase();
		// Rows are first set in the in-memory table and then pushed to the database as a single
		// column update.
		currentDb.updateColumnValues(table, valueName);

	} catch (Exception e) {
		ErrorLogger.log(e);
	}
	}

	/**
	 * Same weighting as interpolateFromGrid, but it scans every live row of both sample tables for
	 * each row. The cost is rows times samples, and either sample table may be null.
	 */
	protected void interpolateDirect(DataTable table, DataTable sources, DataTable receivers) {
	try {
		// Establish the method variables.
		String inputName = this.columnCombo.getSelectedString();
		String valueName = this.modifyColumnCombo.getSelectedString();
		int easting = table.getColumnIndex("Easting");
		int northing = table.getColumnIndex("Northing");
		int value = table.getColumnIndex(valueName);
		boolean nearest = this.nearestRadio.isSelected();
		boolean invSq = this.inverseSquareRadio.isSelected();
		boolean invFo = this.inverseFourthRadio.isSelected();
		double smoothingLength = NumberParser.parseDouble(this.radiusField, 1000, 10, 100000);
		double sqSmoothingLength = smoothingLength * smoothingLength;
		double foSmoothingLength = sqSmoothingLength * sqSmoothingLength;

		// Iterate through each point and establish its value using the samples.
		for(int i = 0; i < table.getRowCount(); ++i) {
			// Update the progress bar.
			if(this.progress % 10 == 0) {
				this.progressBar.setValue(this.progress);
				this.progressBar.paintImmediately(0, 0, 600, 44);
			}
			++this.progress;

			// Initialize the search metrics.
			double result = 0;
			double nearestDist = Double.MAX_VALUE;
			double resultSum = 0.0;
			double weightSum = 1e-60;
			double x = table.getDouble(i, easting);
			double y = table.getDouble(i, northing);

			// Calculate the receiver-based results.
			if(receivers != null) {
				int r_easting = receivers.getColumnIndex("Easting");
				int r_northing = receivers.getColumnIndex("Northing");
				int r_value = receivers.getColumnIndex(inputName);
				int r_killed = receivers.getColumnIndex("Killed");
				for(int j = 0; j < receivers.getRowCount(); ++j) {
					if(receivers.getBoolean(j, r_killed))
						continue;
					double nearX = x - receivers.getDouble(j, r_easting);
					double nearY = y - receivers.getDouble(j, r_northing);
					double sqDist = nearX * nearX + nearY * nearY;
					double nearValue = receivers.getDouble(j, r_value);

					// Calculate nearest.
					if(sqDist < nearestDist) {
						nearestDist = sqDist;
						result = nearValue;
					}

					// Calculate the interpolation weight.
					double weight = 1.0;
					if(invSq)
						weight = sqSmoothingLength / (sqSmoothingLength + sqDist);
					if(invFo)
						weight = foSmoothingLength / (foSmoothingLength + sqDist * sqDist);
					resultSum += weight * nearValue;
					weightSum += weight;
				}
			}

			// Calculate the shot-based results.
			if(sources != null) {
				int r_easting = sources.getColumnIndex("Easting");
				int r_northing = sources.getColumnIndex("Northing");
				int r_value = sources.getColumnIndex(inputName);
				int r_killed = sources.getColumnIndex("Killed");
				for(int j = 0; j < sources.getRowCount(); ++j) {
					if(sources.getBoolean(j, r_killed))
						continue;
					double nearX = x - sources.getDouble(j, r_easting);
					double nearY = y - sources.getDouble(j, r_northing);
					double sqDist = nearX * nearX + nearY * nearY;
					double nearValue = sources.getDouble(j, r_value);

					// Calculate nearest.
					if(sqDist < nearestDist) {
						nearestDist = sqDist;
						result = nearValue;
					}

					// Calculate the interpolation weight.
					double weight = 1.0;
					if(invSq)
						weight = sqSmoothingLength / (sqSmoothingLength + sqDist);
					if(invFo)
						weight = foSmoothingLength / (foSmoothingLength + sqDist * sqDist);
					resultSum += weight * nearValue;
					weightSum += weight;
				}
			}

			// Calculate the reported value.
			if(invSq) result = resultSum / weightSum;
			if(invFo) result = resultSum / weightSum;

			// Assign the resulting value.
			table.setDouble(i, value, result);
		}

		// Assign the data to the database.
		Database currentDb = this.getDatabase();
		currentDb.updateColumnValues(table, valueName);

	} catch (Exception e) {
		ErrorLogger.log(e);
	}
	}

	/** This method will refresh the list of modifiable columns from the database. */
	protected void refreshModifyColumnList() {
	try {
		// Pull the columns from the current project.
		Database geometryDb = this.getDatabase();
		ArrayList<String> colNames = new ArrayList<String>();
		if(this.modifyReceiversCheck.isSelected() && this.modifySourcesCheck.isSelected())
			colNames = geometryDb.getCommonColumns("Shot", "Receiver");
		if(this.modifyReceiversCheck.isSelected() && !this.modifySourcesCheck.isSelected())
			colNames = geometryDb.getColumnNames("Receiver");
		if(!this.modifyReceiversCheck.isSelected() && this.modifySourcesCheck.isSelected())
			colNames = geometryDb.getColumnNames("Shot");

		// Assign the list to the combo box.
		this.modifyColumnCombo.setItems(colNames);

	} catch (Exception e) {
		ErrorLogger.log(e);
	}
	}

	/** This method will refresh the list of columns from the selected version's database. */
	protected void refreshColumnList() {
	try {
		// Pull the columns from the selected project.
		Database geometryDb = this.openVersionDatabase();
		ArrayList<String> colNames = new ArrayList<String>();
		if(this.useReceiversCheck.isSelected() && this.useSourcesCheck.isSelected())
			colNames = geometryDb.getCommonColumns("Shot", "Receiver");
		if(this.useReceiversCheck.isSelected() && !this.useSourcesCheck.isSelected())
			colNames = geometryDb.getColumnNames("Receiver");
		if(!this.useReceiversCheck.isSelected() && this.useSourcesCheck.isSelected())
			colNames = geometryDb.getColumnNames("Shot");
		geometryDb.close();

		// Assign the list to the combo box.
		this.columnCombo.setItems(colNames);

	} catch (Exception e) {
		ErrorLogger.log(e);
	}
	}

	/** This method will refresh the list of versions from the selected project. */
	protected void refreshVersionList() {
	try {
		// Initialize the paths to the project.
		String projectsRoot = AppContext.getDefaultPath();
		String projectName = this.projectCombo.getSelectedString();
		String projectPath = projectsRoot + "/" + projectName;
		String versionsPath = projectPath + "/" + "Versions";

		// Scan the directory for sub-directories.
		ArrayList<String> versionNames = FileUtils.listDirectories(versionsPath, false);

		// Assign the list to the combo box.
		this.versionCombo.setItems(versionNames);
		// The column list depends on the chosen version, so it is rebuilt after every version
		// change.
		this.refreshColumnList();

	} catch (Exception e) {
		ErrorLogger.log(e);
	}
	}

	/** This method will refresh the list of valid projects. */
	protected void refreshProjectList() {
	try {
		// Get the name of the current project and the location holding all of the projects.
		String currentName = RefractionProject.getInstance().getProjectName();
		String projectsRoot = AppContext.getDefaultPath();

		// Scan over the subdirectories to see if they are valid projects.
		ArrayList<String> projectNames = FileUtils.listDirectories(projectsRoot, false);
		ArrayList<String> validNames = new ArrayList<String>();
		for(String projectName : projectNames) {
			// Formulate the full path to the project.
			boolean isCurrent = projectName.equalsIgnoreCase(currentName);
			String projectPath = projectsRoot + "/" + projectName;
			String descriptionPath = projectPath + "/" + "ProjectDescription.xml";

			// Add the project to the list if it is valid.
			if(!isCurrent && FileUtils.exists(descriptionPath))
				validNames.add(projectName);
		}

		// Assign the list to the combo box.
		this.projectCombo.setItems(validNames);
		// Refreshing the projects cascades to the versions and then the columns.
		this.refreshVersionList();

	} catch (Exception e) {
		ErrorLogger.log(e);
	}
	}

	/** This method shows the dialog modally. */
	public void showDialog() {
	try {
		// Initialize the lists.
		try {
			this.refreshProjectList();
			this.refreshModifyColumnList();
		} catch (Exception e) {
			// do nothing.
		}

		// Show the dialog.
		this.setVisible(true);
		this.requestFocus();

	} catch (Exception e) {
		ErrorLogger.log(e);
	}
	}

	protected Database getDatabase() {
	try {
		RefractionProject project = RefractionProject.getInstance();
		return project.getGeometryDatabase();
	} catch(Exception e) {
		ErrorLogger.log(e);
		return null;
	}
	}

	@Override
	public void onChange(Object comboBox, Object value) {
	try {
		// Handle the project combo box.
		if(comboBox == this.projectCombo) {
			this.refreshVersionList();
			return;
		}
		if(comboBox == this.versionCombo) {
			this.refreshColumnList();
			return;
		}

	} catch (Exception e) {
		ErrorLogger.log(e);
		return;
	}
	}

	@Override
	public void itemStateChanged(ItemEvent event) {
	}

	@Override
	public void actionPerformed(ActionEvent event) {
	// The enabled states are recomputed on every action event, before dispatching. Import needs at
	// least one use box and one modify box checked.
	try {
		// Handle the various events.
		boolean modifyChecked = this.modifyReceiversCheck.isSelected() || this.modifySourcesCheck.isSelected();
		boolean useChecked = this.useReceiversCheck.isSelected() || this.useSourcesCheck.isSelected();
		this.importButton.setEnabled(useChecked && modifyChecked);
		this.radiusField.setEnabled(!this.nearestRadio.isSelected());

		// Handle the check boxes.
		if(event.getSource() == this.modifyReceiversCheck || event.getSource() == this.modifySourcesCheck) {
			this.refreshModifyColumnList();
			return;
		}
		if(event.getSource() == this.useReceiversCheck || event.getSource() == this.useSourcesCheck) {
			this.refreshColumnList();
			return;
		}

		// Handle the import button.
		if(event.getSource() == this.importButton) {
			this.importData();
			return;
		}

		// Handle the close button.
		if(event.getSource() != this.closeButton)
			return;
		// Disposing releases the window. showDialog can still make it visible again later.
		this.dispose();

	} catch (Exception e) {
		ErrorLogger.log(e);
		return;
	}
	}
}
