/*
 * Gives tabs for shot and receiver ASCII files and a binning tab, all working over one
 * SurveyProject built from the project path. Each ASCII editor gets its definition and data file
 * from the project. loadTable parses the file's lines into a fresh MemoryDataTable and stores it
 * in the project's tables map under the tab's title. Tables load once at construction. Choosing a
 * new file reloads both, and each tab's reload button reloads only its own table.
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
import com.BrasaLin.grid.SurveyDataset;
import com.BrasaLin.grid.SurveyProject;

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

public class PatternProjectWidget
	extends JTabbedPane
	implements ActionBroadcaster.ChangeListener2,ActionListener	{

	protected SurveyProject dataSource;

	protected AsciiColumnEditor	shotAsciiWidget;
	protected AsciiColumnEditor	receiverAsciiWidget;
	
		/**
		 * Per-tab state. title is set in createTabPane and is the key under which loadTable stores
		 * data in the project's tables map.
		 */
		protected class TableTab	{
			public boolean ready=false;
			public String title="";
			public ScrollTable table;
			public JButton reloadButton;
			public JLabel statusLabel;
			public DataTable data;

			public TableTab()	{
				table=new ScrollTable();
				reloadButton=new JButton("Reload table");
				statusLabel=new JLabel("",JLabel.CENTER);
				data=new MemoryDataTable();
				}
		}
	
	protected TableTab shotTab,receiverTab;

	protected PatternBinningWidget binningWidget;

	/**
	 * The tabs are created before createTabPane sets their titles. loadAllTables runs last, so
	 * each table is stored under its base name and not under the empty default title.
	 */
	public	PatternProjectWidget(String projectPath)	{
		try	{
			dataSource=new SurveyProject(projectPath);

			shotAsciiWidget=new AsciiColumnEditor(true,true,dataSource.getAsciiTable(SurveyDataset.shotName));
			receiverAsciiWidget=new AsciiColumnEditor(true,true,dataSource.getAsciiTable(SurveyDataset.receiverName));

			shotTab=new TableTab();
			receiverTab=new TableTab();
			binningWidget=new PatternBinningWidget(dataSource);

			JComponent cmp;
			cmp=createTabPane(shotAsciiWidget,shotTab,SpsReader.shotName);
			addTab("Shot",cmp);

			cmp=createTabPane(receiverAsciiWidget,receiverTab,SpsReader.receiverName);
			addTab("Receiver",cmp);
			addTab("Binning",binningWidget);

			loadAllTables();
			}
		catch(Exception e)	{
			ErrorLogger.log(e);
			}
		}

	/**
	 * The grid is emptied, and a new empty table is put into the project map before any check. Any
	 * failure therefore leaves an empty table in the project and a red status message. On success
	 * the status shows the row count in blue and the grid shows the data.
	 */
	protected void loadTable(ArrayList<String> lines,ColumnTableModel defs,TableTab tab,int skipLines)	{
		
		try	{
			tab.table.getTable().setModel(new DefaultTableModel());
			tab.data=new MemoryDataTable();
			dataSource.tables.put(tab.title,tab.data);

			if(lines.size()<1)	{
				tab.statusLabel.setText("You must select an ASCII file first");
				tab.statusLabel.setForeground(Color.red);
				return;
				}
			if(defs.getColumnCount()<1)	{
				tab.statusLabel.setText("You must define at least one column first");
				tab.statusLabel.setForeground(Color.red);
				return;
				}
			DataTable dataTable;
			dataTable=tab.data;
			boolean ok;
			ok=defs.validateColumns(dataTable);
			if(!ok)	{
				tab.statusLabel.setText("Column definitions not valid");
				tab.statusLabel.setForeground(Color.red);
				return;
				}
			int i,skip;
			// first data line is counted from 1
			skip=skipLines;
			skip--;
			// With skipLines 3, skip becomes 2 and parsing starts at list index 2, the third line.
			for(i=skip;i<lines.size();i++)	{
				defs.extractValuesWithDefault(dataTable,lines.get(i),-999999);
				}
			// The empty table stays in the project map; setting the local to null does not remove
			// it.
			if(dataTable.getRowCount()<1)	{
				dataTable=null;
				tab.statusLabel.setText("No valid rows in ASCII file");
				tab.statusLabel.setForeground(Color.red);
				return;
				}

			tab.statusLabel.setText("Row count: "+dataTable.getRowCount());
			tab.statusLabel.setForeground(Color.blue);

			tab.table.getTable().setModel(new EditableHeaderTableModel(tab.data));
			}
		catch(Exception e)	{
			ErrorLogger.log(e);
			}
		}

	/**
	 * Receiver data loads before shot data, and both are reloaded even when only one file changed.
	 */
	protected void loadAllTables()	{

		try	{
			ArrayList<String> lines;
			ColumnTableModel model;

			lines=receiverAsciiWidget.getAsciiWidget().getLines();
			model=receiverAsciiWidget.getDataModel();
			loadTable(lines,model,receiverTab,receiverAsciiWidget.getFirstLine());

			shotAsciiWidget.getFirstLine();

			lines=shotAsciiWidget.getAsciiWidget().getLines();
			model=shotAsciiWidget.getDataModel();
			loadTable(lines,model,shotTab,shotAsciiWidget.getFirstLine());
			}
		catch(Exception e)	{
			ErrorLogger.log(e);
			}
		}

	/**
	 * The reload buttons are wired to this listener in createTabPane.
	 */
	@Override
	public void actionPerformed(ActionEvent event)	{
		try	{
			if(event.getSource()==receiverTab.reloadButton)	{
				loadTable(receiverAsciiWidget.getAsciiWidget().getLines(),receiverAsciiWidget.getDataModel(),receiverTab,receiverAsciiWidget.getFirstLine());
				return;
				}
			if(event.getSource()==shotTab.reloadButton)	{
				loadTable(shotAsciiWidget.getAsciiWidget().getLines(),shotAsciiWidget.getDataModel(),shotTab,shotAsciiWidget.getFirstLine());
				return;
				}
			}
		catch(Exception e)	{
			ErrorLogger.log(e);
			}
		}


	/**
	 * Registers this widget on the editor's data model and file widget. The top split holds the
	 * editor's table panel and file chooser. The bottom holds the reload button, status label and
	 * parsed-data grid. It also sets the tab's title to baseName.
	 */
	protected JComponent createTabPane(AsciiColumnEditor asciiWidget,TableTab tf,String baseName)	{

		try	{
			asciiWidget.getDataModel().getChangeSupport().addListener(this);
			asciiWidget.getFileWidget().getChangeSupport().addListener(this);

			JSplitPane s;
			s=new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
			asciiWidget.setDefinitionFile(dataSource.getColumnDefinition(baseName));
			asciiWidget.setDataFile(dataSource.getAsciiFile(baseName));
			asciiWidget.setEditable(false);
			asciiWidget.setColumnPanelVisible(true);
			s.setLeftComponent(asciiWidget.getTablePanel());
			s.setRightComponent(asciiWidget.getFileSelectPanel());

			tf.title=baseName;
			LinearLayoutWidget w,w2;
			w=LinearLayoutWidget.create(0,null);
			w2=w.addVerticalPanel(0,null,0);
			w2.addComponent(tf.reloadButton,0);
			w2.addComponent(tf.statusLabel,10);
			tf.reloadButton.addActionListener(this);
			w.addComponent(tf.table,10);

			JSplitPane s2;
			s2=new JSplitPane(JSplitPane.VERTICAL_SPLIT);
			s2.setTopComponent(s);
			s2.setBottomComponent(w);

			return(s2);
			}
		catch(Exception e)	{
			ErrorLogger.log(e);
			return(null);
			}
		}


	/**
	 * A new file path is saved into the project before both tables reload. Senders other than the
	 * two file widgets cause no action.
	 */
	@Override
	public void onChange(Object sender,Object info)	{

		try	{
			if(sender==shotAsciiWidget.getFileWidget())	{
				dataSource.setAsciiFile(SurveyDataset.shotName,shotAsciiWidget.getFileWidget().getPath());
				loadAllTables();
				return;
				}

			if(sender==receiverAsciiWidget.getFileWidget())	{
				dataSource.setAsciiFile(SurveyDataset.receiverName,receiverAsciiWidget.getFileWidget().getPath());
				loadAllTables();
				return;
				}
			}	
		catch(Exception e)	{
			ErrorLogger.log(e);
			}
		}

	}
