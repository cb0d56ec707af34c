/*
 * Shows one SPS geometry project as tabs that all share one SpsReader: shot, receiver and relation
 * tabs pair an ASCII column editor with a reload button, status label and result table, followed
 * by header QC, SEG-Y map and SEG-Y export tabs. loadSection parses an editor's current lines with
 * its column model into a fresh table and stores that table in the project's tables map under the
 * section's key. Sections load once after construction and again when their reload button fires,
 * while file choices are written back to the project through onChange.
 */
package com.BrasaLin.Windows.Geometry;

import com.PecosCore.Data.DataTable;
import com.PecosCore.Data.MemoryDataTable;
import com.PecosCore.Windows.Shared.LinearLayoutWidget;
import com.PecosCore.util.ActionBroadcaster;
import com.PecosCore.util.ErrorLogger;
import com.BrasaLin.Data.EditableHeaderTableModel;
import com.BrasaLin.Windows.ASCII.AsciiColumnEditor;
import com.BrasaLin.Windows.ASCII.ColumnTableModel;
import com.BrasaLin.Windows.Shared.ScrollTable;
import com.BrasaLin.grid.SpsReader;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.table.DefaultTableModel;

public class SPSProjectWidget extends JTabbedPane implements ActionBroadcaster.ChangeListener2, ActionListener
{
	protected SpsReader project;
	protected AsciiColumnEditor shotAscii;
	protected AsciiColumnEditor receiverAscii;
	protected AsciiColumnEditor relationAscii;
	protected FileSection shotSection;
	protected FileSection receiverSection;
	protected FileSection relationSection;
	protected SPSHeaderCheckWidget headerCheck;
	protected SPSHeaderMapWidget headerMap;
	protected SpsSegyOutputWidget segyOutput;

	/**
	 * Per-tab state for one ASCII section; prefix and key stay empty until buildPanel sets them,
	 * so loadSection must not run on a section before its panel is built.
	 */
	protected class FileSection
	{
		public boolean loaded = false;
		/**
		 * Only lines starting with this text are parsed, e.g. with prefix "S" a line "S 101 ..."
		 * is read and a "# ..." line is skipped.
		 */
		public String prefix = "";
		/**
		 * Name under which the parsed table is stored in project.tables, and under which the
		 * editor's definition and data files are looked up.
		 */
		public String key = "";
		public ScrollTable table = new ScrollTable();
		public JButton reloadButton = new JButton("Reload table");
		public JLabel statusLabel = new JLabel("", JLabel.CENTER);
		// This will be the row/column structure that holds the info in memory
		public DataTable data = new MemoryDataTable();
	}

	/**
	 * If any step throws, the exception is logged and the widget keeps only the tabs added before
	 * the failure.
	 */
	public SPSProjectWidget(String name)
	{
		try
		{
			project = new SpsReader(name);
			shotAscii = new AsciiColumnEditor(false, true, project.getAsciiTable(SpsReader.shotName));
			receiverAscii = new AsciiColumnEditor(false, true, project.getAsciiTable(SpsReader.receiverName));
			relationAscii = new AsciiColumnEditor(false, true, project.getAsciiTable(SpsReader.relationName));
			shotSection = new FileSection();
			receiverSection = new FileSection();
			relationSection = new FileSection();
			addTab("Shot", buildPanel(shotAscii, shotSection, "S", SpsReader.shotName));
			addTab("Receiver", buildPanel(receiverAscii, receiverSection, "R", SpsReader.receiverName));
			addTab("Relation", buildPanel(relationAscii, relationSection, "X", SpsReader.relationName));
			headerCheck = new SPSHeaderCheckWidget(project);
			addTab("Header QC", headerCheck);
			headerMap = new SPSHeaderMapWidget(project);
			addTab("SEG-Y map", headerMap);
			segyOutput = new SpsSegyOutputWidget(project);
			addTab("SEG-Y export", segyOutput);

			// Runs after all three buildPanel calls, because loading depends on the prefix and key
			// they assign.
			reloadAll();
		}
		catch(Exception ex)
		{
			ErrorLogger.log(ex);
		}
	}

	/**
	 * Resets the view and registers a new empty table under the key before any check, so a failed
	 * load leaves an empty table in the project rather than stale rows. The checks (no lines, no
	 * columns, invalid columns) each set a red message and stop; otherwise each line matching the
	 * prefix is handed to the column model.
	 */
	protected void loadSection(ArrayList<String> asciiLines, ColumnTableModel tableModel, FileSection section)
	{
		try
		{
			DataTable data;

			section.table.getTable().setModel(new DefaultTableModel()); // empty before loading
			section.data = new MemoryDataTable();
			project.tables.put(section.key, section.data);
			if(asciiLines.size() < 1)
				{
					section.statusLabel.setText("You must select an ASCII file first");
					section.statusLabel.setForeground(Color.red);
				}
			else if(tableModel.getColumnCount() < 1)
				{
					section.statusLabel.setText("You must define at least one column first");
					section.statusLabel.setForeground(Color.red);
				}
			else
			{
				data = section.data;
				if(!tableModel.validateColumns(data))
					{
						section.statusLabel.setText("Column definitions not valid");
						section.statusLabel.setForeground(Color.red);
					}
				else
					{
						for(int irow = 0; irow < asciiLines.size(); irow++)
							{
								String line = asciiLines.get(irow);

								if(line.startsWith(section.prefix)) // skip the # lines etc
									tableModel.extractValuesWithDefault(data, line, 0);
							}
						// Here the local is cleared, but section.data still holds the empty table
						// already registered in the project.
						if(data.getRowCount() < 1)
							{
								data = null; // failed
								section.statusLabel.setText("No valid rows in ASCII file");
								section.statusLabel.setForeground(Color.red);
							}
						else
						{
							section.statusLabel.setText("Row count: " + data.getRowCount());
							section.statusLabel.setForeground(Color.blue);
							// The view wraps section.data itself, the same object stored in
							// project.tables.
							section.table.getTable().setModel(new EditableHeaderTableModel(section.data));
						}
					}
			}
		}
		catch(Exception ex)
		{
			ErrorLogger.log(ex);
		}
	}

	/**
	 * Each loadSection call catches its own exceptions, so one failing section does not stop the
	 * next.
	 */
	protected void reloadAll()
	{
		try
		{
			loadSection(receiverAscii.getAsciiWidget().getLines(), receiverAscii.getDataModel(), receiverSection);
			loadSection(relationAscii.getAsciiWidget().getLines(), relationAscii.getDataModel(), relationSection);
			loadSection(shotAscii.getAsciiWidget().getLines(), shotAscii.getDataModel(), shotSection);
		}
		catch(Exception ex)
		{
			ErrorLogger.log(ex);
		}

		return;
	}

	/**
	 * Matches the event source by identity against the three reload buttons and reloads only that
	 * section; any other source does nothing.
	 */
	@Override
	public void actionPerformed(ActionEvent ev)
	{
		try
		{
			if(ev.getSource() == receiverSection.reloadButton)
				loadSection(receiverAscii.getAsciiWidget().getLines(), receiverAscii.getDataModel(), receiverSection);
			else if(ev.getSource() == relationSection.reloadButton)
				loadSection(relationAscii.getAsciiWidget().getLines(), relationAscii.getDataModel(), relationSection);
			else if(ev.getSource() == shotSection.reloadButton)
				loadSection(shotAscii.getAsciiWidget().getLines(), shotAscii.getDataModel(), shotSection);
		}
		catch(Exception ex)
		{
			ErrorLogger.log(ex);
		}

		return;
	}

	/**
	 * Subscribes this widget to the editor's column model and file widget, gives the editor the
	 * project's definition and data files for the key, and stores prefix and key in the section.
	 * On top the file selector sits beside the column table; below, the reload button and status
	 * sit above the result table. On exception it logs and returns null, which the constructor
	 * then passes to addTab.
	 */
	protected JComponent buildPanel(AsciiColumnEditor asciiEditor, FileSection fileSection, String prefix, String key)
	{
		try
		{
			JSplitPane split1;
			JSplitPane split2;
			LinearLayoutWidget ll1;
			LinearLayoutWidget ll2;

			asciiEditor.getDataModel().getChangeSupport().addListener(this);
			asciiEditor.getFileWidget().getChangeSupport().addListener(this);
			split1 = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
			asciiEditor.setDefinitionFile(project.getColumnDefinition(key));
			asciiEditor.setDataFile(project.getAsciiFile(key));
			asciiEditor.setEditable(false);
			asciiEditor.setColumnPanelVisible(true);
			split1.setLeftComponent(asciiEditor.getFileSelectPanel());
			split1.setRightComponent(asciiEditor.getTablePanel());
			fileSection.prefix = prefix;
			fileSection.key = key;
			split2 = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
			ll2 = LinearLayoutWidget.create(0, null);
			ll1 = ll2.addVerticalPanel(0, null, 0);
			ll1.addComponent(fileSection.reloadButton, 0);
			ll1.addComponent(fileSection.statusLabel, 10);
			fileSection.reloadButton.addActionListener(this);
			ll2.addComponent(fileSection.table, 10);
			split2.setTopComponent(split1);
			split2.setBottomComponent(ll2);

			return(split2);
		}
		catch(Exception ex)
		{
			ErrorLogger.log(ex);
		}

		return(null);
	}

	/**
	 * Only a source equal to one of the three file widgets has an effect: its path is stored in
	 * the project under that section's name; anything else falls through.
	 */
	public void onChange(Object source, Object file)
	{
		try
		{
			if(source == shotAscii.getFileWidget())
				project.setAsciiFile(SpsReader.shotName, shotAscii.getFileWidget().getPath());
			else if(source == receiverAscii.getFileWidget())
				project.setAsciiFile(SpsReader.receiverName, receiverAscii.getFileWidget().getPath());
			else if(source == relationAscii.getFileWidget())
				project.setAsciiFile(SpsReader.relationName, relationAscii.getFileWidget().getPath());
		}
		catch(Exception ex)
		{
			ErrorLogger.log(ex);
		}

		return;
	}
}
