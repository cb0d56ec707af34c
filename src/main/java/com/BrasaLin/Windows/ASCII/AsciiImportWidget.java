/*
 * Sets up an ASCII import screen: the column editor's file picker on the left, and tabs on the
 * right for defining columns and for import options. setNumber picks a numbered options file and
 * restores the definition file and first data line from it. Create builds an in-memory table from
 * the loaded lines using the column definitions, and Save writes that table to the geometry
 * database under a cleaned name with an added ID column. Changes reported by the editor cause the
 * definition file name to be written back to the options file.
 */
package com.BrasaLin.Windows.ASCII;

import com.PecosCore.Data.DataTable;
import com.PecosCore.Data.DataType;
import com.PecosCore.Data.MemoryDataTable;
import com.PecosCore.Data.ParamFile;
import com.PecosCore.Windows.Shared.LinearLayoutWidget;
import com.PecosCore.util.ActionBroadcaster;
import com.PecosCore.util.ErrorLogger;
import com.PecosCore.util.LayoutHelper;
import com.PecosCore.util.NumberFormatter;
import com.BrasaLin.Data.EditableHeaderTableModel;
import com.BrasaLin.Windows.ApplicationFrames.Numbered;
import com.BrasaLin.Windows.ApplicationFrames.WidgetDescriptor;
import com.BrasaLin.Windows.Shared.SettingsBinder;
import com.BrasaLin.database.Database;
import com.BrasaLin.survey.RefractionProject;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableModel;

public class AsciiImportWidget extends JSplitPane
	implements ActionBroadcaster.ChangeListener2,Numbered, WidgetDescriptor,ActionListener {
	protected AsciiColumnEditor editor;
	protected JTabbedPane tabs = new JTabbedPane();
	protected DataTable pendingTable = null;
	protected JTable previewTable = new JTable();
	protected ParamFile settings = new ParamFile();
	protected String optionsPath;
	protected SettingsBinder settingsBinder = new SettingsBinder();

	@Override
	public String getClassName() {
		return "com.BrasaLin.Windows.ASCII.AsciiImportWidget";
	}

	@Override
	public String getMenuTitle() {
		return "ASCII";
	}

	@Override
	public String getTitle() {
		return "ASCII import";
	}

	@Override
	public boolean isClosable() {
		return false;
	}

	public AsciiImportWidget() {
		super(JSplitPane.HORIZONTAL_SPLIT);
		try {
			editor = new AsciiColumnEditor(true, true, null);
			editor.getNotifier().addListener(this);
			setLeftComponent(buildFilePanel());
			setRightComponent(buildTabs());
			LayoutHelper.applyLayout(this, -2, null, true);
			editor.getNotifier().addListener(this);
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}

	protected int fileIndex = 1;

	@Override
	public int getNumber() {
		return fileIndex;
	}

	@Override
	public void setNumber(int fileIndex) {
		this.fileIndex = fileIndex;
		try {
			String optionBase = RefractionProject.getInstance()
				.getGuiOptionsPath() + "/ASCII" + Integer.toString(this.fileIndex);
			optionsPath = optionBase + "Options.xml";
			settings.load(optionsPath);

			String fileName = settings.getString("FileName", "");
			editor.setDefinitionFile(fileName);
			// The same stored name serves both as the editor's definition file and as the source
			// the column model loads.
			editor.getDataModel().loadFromFile(fileName);

			// FirstRow is one-based and defaults to 1, meaning import starts at the file's first
			// line.
			int firstLine = settings.getInt("FirstRow", 1);
			editor.setFirstLine(firstLine);

		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}

	protected JComponent buildFilePanel() {
		try {
			return editor.getFileSelectPanel();
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
		return null;
	}

	protected JComponent buildTabs() {
		try {

			tabs.addTab("ASCII file selection", editor.getTablePanel());
			tabs.addTab("Import options", buildOptionsPanel());

			return tabs;
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
		return null;
	}

	// UI elements
	protected JButton createTableButton;
	protected JLabel statusLabel = new JLabel("", SwingConstants.CENTER);
	protected JButton saveButton;
	protected JTextField tableNameField = new JTextField("TableName");

	protected JComponent buildOptionsPanel() {
		try {
			LinearLayoutWidget widget = LinearLayoutWidget
				.create(3, null);

			LinearLayoutWidget topRow = widget
				.addVerticalPanel(3, null, 0);
			createTableButton = topRow
				.addButton("Create table using current ASCII file", this, 0);
			topRow.addComponent(statusLabel, 10);
			widget.addComponent(new JScrollPane(previewTable), 10);
			previewTable.setGridColor(Color.LIGHT_GRAY);
			previewTable.setShowGrid(true);
			LinearLayoutWidget bottomRow = widget
				.addVerticalPanel(3, null, 0);
			saveButton = bottomRow.addButton("Save table in database", this, 0);
			JLabel label = new JLabel("Database table name:");
			bottomRow.addComponent(label, 0);
			bottomRow.addComponent(tableNameField, 1);
			bottomRow.addSpacing(8);
			// Must come last, because clearPreview disables saveButton, which exists only after
			// the bottom row is built.
			clearPreview();
			return widget;
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
		return null;
	}

	protected void refreshPreview() {
		try {
			// Clearing first means any check that fails below leaves no stale table and a disabled
			// Save button.
			clearPreview();
			if (editor.getAsciiWidget().getLines().size() < 1) {
				statusLabel.setText("You must select an ASCII file first");
				statusLabel.setForeground(Color.red);
				return;
			}
			ArrayList<String> lines = editor.getAsciiWidget().getLines();
			if (editor.getDataModel().getColumns().size() < 1) {
				statusLabel.setText("You must define at least one column first");
				statusLabel.setForeground(Color.red);
				return;
			}

			pendingTable = new MemoryDataTable();
			// validateColumns is given the empty table; a false result rejects the whole import.
			if (!editor.getDataModel().validateColumns(pendingTable)) {
				pendingTable = null;
				statusLabel.setText("Column definitions not valid");
				statusLabel.setForeground(Color.red);
				return;
			}

			// Converts the one-based first line to an index, e.g. FirstRow 3 starts at index 2 and
			// skips two lines; values below 1 start at index 0.
			for (int i = Math.max(editor.getFirstLine() - 1, 0); i < lines
				.size(); ++i) {
				String line = lines.get(i);
				// Blank lines are skipped and produce no row.
				if (line.isEmpty())
					continue;
				editor.getDataModel().extractValues(pendingTable, line);

			}
			// Fails if no row was added from any line, for example when every line was blank.
			if (pendingTable.getRowCount() < 1) {
				pendingTable = null;
				statusLabel.setText("No valid rows in ASCII file");
				statusLabel.setForeground(Color.red);
				return;
			}

			statusLabel.setText("Row count: " + pendingTable.getRowCount()
				+ " === NOTE, this table is NOT automatically saved in the database!");
			statusLabel.setForeground(Color.blue);

			previewTable
				.setModel(new EditableHeaderTableModel(pendingTable));
			saveButton.setEnabled(true);
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}

	// Save the preview table in the database
	protected void saveTable() {
		try {
			if (pendingTable == null) {
				clearPreview();
				return;
			}
			// The name is trimmed, stripped of whitespace and sanitized, then written back to the
			// field so the user sees the name that will be used.
			String s = NumberFormatter
				.sanitize(NumberFormatter.removeWhitespace(NumberFormatter.trim(tableNameField
					.getText())));
			tableNameField.setText(s);
			if (s.length() < 2) {
				JOptionPane.showMessageDialog(null,
					"Table name too short", "Invalid table name",
					JOptionPane.ERROR_MESSAGE);
				return;
			}
			Database db = RefractionProject.getInstance()
				.getGeometryDatabase();
			if (db.hasTable(s)) {
				JOptionPane.showMessageDialog(null,
					"Table already exists", "Table already exists",
					JOptionPane.ERROR_MESSAGE);
				return;
			}
			pendingTable.setName(s);
			// The ID column is named after the table, e.g. table Shots gets ShotsID.
			int id = pendingTable.addColumn(s + "ID", DataType.Int);

			// Fill the ID column, starting at 1000
			for (int i = 0; i < pendingTable.getRowCount(); ++i) {
				// IDs are numbered in row order, so three rows get 1000, 1001 and 1002.
				pendingTable.setValue(i, id, 1000 + i);
			}
			db.createTable(pendingTable);
			db.appendTable(pendingTable, 0);
			// Rebuilds the preview from the file, so the table that was just saved, with its ID
			// column, is no longer held here.
			refreshPreview();

		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}

	}

	protected void clearPreview() {
		try {
			statusLabel.setText(" ");
			previewTable.setModel(new DefaultTableModel());
			// Dropping the pending table together with disabling Save keeps saveTable from writing
			// a table that was never previewed.
			pendingTable = null;
			saveButton.setEnabled(false);

		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}

	protected void reloadDefinitionFile() {
		try {
			String name = editor.getDefinitionFileName();

			// An empty name means no definition file is set, so the current columns are kept.
			if (name.isEmpty())
				return;
			editor.getDataModel().loadFromFile(name);
			// The file view is marked dirty so its column highlights are redrawn from the reloaded
			// model.
			editor.getAsciiWidget().markDirty();
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}

	@Override
	public void actionPerformed(ActionEvent event) {
		try {
			// Buttons are told apart by object identity, since both send their events to this one
			// listener.
			if (event.getSource() == saveButton) {
				saveTable();
				return;
			}
			if (event.getSource() == createTableButton) {
				refreshPreview();
				return;
			}

		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}

	public void onRangeSelected(AsciiFileWidget widget, int firstColumn,
		int lastColumn) {
	}

	// Settings
	protected boolean settingsDirty = false;
	protected double tolerance = .001;

	protected void saveSettings() {
		try {

			// Only the definition file name is written back.
			settings.setString("FileName", editor.getDefinitionFileName());
			settings.save(optionsPath);
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}

	@Override
	public void onChange(Object sender, Object arg) {
		try {
			// Events from any sender other than the editor are ignored.
			if (sender == editor) {
				saveSettings();
				return;
			}

		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}

}
