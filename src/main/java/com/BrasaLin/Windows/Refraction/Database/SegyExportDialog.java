/*
 * Edits a list of SEG-Y header mappings, each naming a source table and column, a header offset
 * and a header type, and hands them to SegyExporter to write files into a chosen directory. The
 * list lives in mappings and is shown in a fixed grid of 25 widget rows, where mapping n uses row
 * n and rows past the end of the list are hidden. Edits update mappings and rewrite the dictionary
 * text file through saveMap, keeping the file in step with the screen. The constructor builds the
 * grid and loads the dictionary; display() must then be called to fetch column names and show the
 * dialog.
 */
package com.BrasaLin.Windows.Refraction.Database;

import com.PecosCore.Data.DataType;
import com.PecosCore.Windows.Shared.ProgressListener;
import com.PecosCore.Windows.Shared.ComboStringListWrapper;
import com.PecosCore.Windows.Shared.GridLayoutWidget;
import com.PecosCore.Windows.Shared.LinearLayoutWidget;
import com.PecosCore.util.AppContext;
import com.PecosCore.util.ErrorLogger;
import com.PecosCore.util.ActionBroadcaster.ChangeListener2;
import com.PecosCore.util.FileDialogs;
import com.PecosCore.util.FileUtils;
import com.PecosCore.util.LayoutHelper;
import com.PecosCore.util.NumberFormatter;
import com.BrasaLin.Data.export.SegyExporter;
import com.BrasaLin.survey.RefractionProject;
import com.BrasaLin.database.Database;
import com.BrasaLin.Windows.Shared.FileWidget;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;

public class SegyExportDialog extends JDialog implements ProgressListener, ChangeListener2, ActionListener
{
	/**
	 * One header entry: the table and column a value comes from, the header offset it goes to and
	 * the header type to write; a new entry starts as Shot, Easting, offset 73, Int.
	 */
	public static class HeaderMapping
	{
		public String table="Shot";
		public String column="Easting";
		public int offset=73;
		public DataType headerType=DataType.Int;
		public boolean resolved=false;
		public boolean fromShot=false;
		public boolean fromReceiver=false;
		public boolean fromTrace=false;
		public int index;
		public DataType sourceType=DataType.Int;
		public boolean isElevation=false;
		public boolean isCoordinate=false;
	}

	/**
	 * Entry n is edited through rowWidgets entry n; this list is what saveMap writes and what the
	 * exporter receives.
	 */
	public ArrayList<HeaderMapping> mappings=new ArrayList<>();
	/**
	 * The five controls of one grid row, shown or hidden together.
	 */
	protected class RowWidgets
	{
		public JButton removeButton=new JButton("Remove");
		public ComboStringListWrapper tableCombo=new ComboStringListWrapper("Shot");
		public ComboStringListWrapper columnCombo=new ComboStringListWrapper();
		public JTextField offsetField=new JTextField("0");
		public ComboStringListWrapper typeCombo=new ComboStringListWrapper();

		public void setRowVisible(boolean visible)
		{
			removeButton.setVisible(visible);;
			tableCombo.setVisible(visible);
			columnCombo.setVisible(visible);
			offsetField.setVisible(visible);
			typeCombo.setVisible(visible);
		}
	}

	/**
	 * Holds the 25 rows built once in the constructor; rows are hidden, never removed, when the
	 * mapping list shrinks.
	 */
	protected ArrayList<RowWidgets> rowWidgets=new ArrayList<>();

	protected FileWidget outputDirWidget;
	protected JButton saveButton,saveAsButton,openButton;
	protected JTextField dictionaryField=new JTextField("");
	protected RefractionProject project;
	protected JButton addButton=new JButton("Add");
	protected JButton cancelButton=new JButton("Cancel");
	protected JButton exportButton=new JButton("Export header information");

	public SegyExportDialog()
	{
		try
		{
			project=RefractionProject.getInstance();
			getContentPane().setLayout(new BorderLayout());

			int I=0;
			LinearLayoutWidget layout=new LinearLayoutWidget(LinearLayoutWidget.Orientation.Vertical,3,null);
			outputDirWidget=new FileWidget(true,false,I,"Output directory - SEG-Y files will be saved here",this);
			layout.add(outputDirWidget,I);
			LinearLayoutWidget mapLayout=layout.addHorizontalLayout(I,"Output dictionary file name",I);
			mapLayout.addComponent(dictionaryField,10); dictionaryField.setEditable(false);
			saveButton=mapLayout.addButton("Save",this,I);
			saveAsButton=mapLayout.addButton("Save as",this,I);
			openButton=mapLayout.addButton("Open",this,I);
			// The dictionary path comes from the SegyExportMap setting, which Save as and Open
			// update, with a file in the home directory as the fallback.
			String defaultMap=AppContext.getInstance().getHomeDirectory()+"/SegyExportMap.txt";
			String exportMap=AppContext.getInstance().getSettings().getString("SegyExportMap",defaultMap);
			dictionaryField.setText(exportMap);
			String path=AppContext.getInstance().getSettings().getString("SegyExportPath","");
			outputDirWidget.setPath(path);
			LinearLayoutWidget buttonLayout=layout.addHorizontalLayout(3,null,I);
			addButton=buttonLayout.addButton("Add",this,I);
			buttonLayout.addSpacing(10);
			cancelButton=buttonLayout.addButton("Cancel",this,I);
			exportButton=buttonLayout.addButton("Begin export",this,I);
			GridLayoutWidget grid=layout.addGrid(I,"",I);
			ArrayList<String> dataTypes=new ArrayList<>();
			dataTypes.add(DataType.Int.Description);
			dataTypes.add(DataType.Short.Description);
			dataTypes.add(DataType.Float.Description);
			ArrayList<String> tables=new ArrayList<>();
			tables.add("Shot");
			tables.add("Receiver");
			tables.add("Trace");

			int row=0;
			// Relative column widths, so the Column combo gets three times the space of the other
			// columns.
			double[] gridWeights={1.0,3.0,1.0,1.0};
			grid.addCell(new JLabel(" "),row,0,0.0,0.0);
			grid.addCell(new JLabel("Table"),row,1,0.0,gridWeights[0]);
			grid.addCell(new JLabel("Column"),row,2,0.0,gridWeights[1]);
			grid.addCell(new JLabel("Offset"),row,3,0.0,gridWeights[2]);
			grid.addCell(new JLabel("Header type"),row,4,0.0,gridWeights[2]);
			row++;
			// Each row's table combo gets the three fixed table names now; its column combo is
			// filled only later, once display() has fetched the column name lists.
			for(int n=0;n<25;n++)
			{
				RowWidgets rowWidgets=new RowWidgets();
				this.rowWidgets.add(rowWidgets);
				grid.addCell(rowWidgets.removeButton,row,0,0,0);
				grid.addCell(rowWidgets.tableCombo,row,1,0.0,gridWeights[0]);
				grid.addCell(rowWidgets.columnCombo,row,2,0.0,gridWeights[1]);
				grid.addCell(rowWidgets.offsetField,row,3,0.0,gridWeights[2]);
				grid.addCell(rowWidgets.typeCombo,row,4,0.0,gridWeights[3]);
				rowWidgets.offsetField.addActionListener(this);
				rowWidgets.removeButton.addActionListener(this);
				rowWidgets.tableCombo.getBroadcaster().addListener((ChangeListener2)this);
				rowWidgets.columnCombo.getBroadcaster().addListener((ChangeListener2)this);
				rowWidgets.typeCombo.getBroadcaster().addListener((ChangeListener2)this);

				rowWidgets.tableCombo.setItems(tables);
				rowWidgets.typeCombo.setItems(dataTypes);
				row++;
			}
			layout.addVerticalPanel(3,null,10);

			getContentPane().add(layout,BorderLayout.CENTER);
			LayoutHelper.applyLayout(layout, -2, null, true);
			setModalityType(ModalityType.APPLICATION_MODAL);
			// Closing the window only hides it, so the same instance and its mappings can be shown
			// again by display().
			this.setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);
			this.pack();
			this.setSize(this.getWidth()+300,600);
			setTitle("Export database to SEG-Y headers");
			setLocationRelativeTo(null);
			// Column lists are not fetched yet at this point, so the column combos only get their
			// real choices when display() runs populateWidgets again.
			loadMap();
		}
		catch(Exception e) {ErrorLogger.log(e);}
	}

	// Initializes shot and receiver list before display
	protected ArrayList<String> shotList;
	protected ArrayList<String> receiverList;
	/**
	 * Column names of the pick store session, offered when a row's table is Trace.
	 */
	protected ArrayList<String> traceList;
	/**
	 * Refuses to open unless the project has a SEGY origin. The column lists are fetched again on
	 * each call, so database changes since the last display are offered. refreshAllRows fills
	 * every row's column choices before populateWidgets selects the stored values, and the modal
	 * setVisible call blocks until the dialog closes.
	 */
	public void display()
	{
		try
		{
			project=RefractionProject.getInstance();
			if(project.hasOrigin("SEGY")==false)
			{
				JOptionPane.showMessageDialog(null,"Project must be based on SEG-Y files","",JOptionPane.ERROR_MESSAGE);
				return;
			}
			
			receiverList=getDatabase().getColumnNames("Receiver");
			shotList=getDatabase().getColumnNames("Shot");
			traceList=project.getPickStore().getSession().getColumnNames();
			refreshAllRows();
			populateWidgets();
			setVisible(true);
			requestFocus();
		}
		catch(Exception e) {ErrorLogger.log(e);}
	}

	@Override
	public void setProgress(double percent)
	{
		try
		{
			System.out.println("Percent segy update = "+percent);
		}
		catch(Exception e) {ErrorLogger.log(e);}
	}
	public void setMessage(String status){}
	
	/**
	 * Shows exactly the first mappings.size() rows; with 3 mappings, rows 0 to 2 are visible and
	 * rows 3 to 24 hidden.
	 */
	public void updateRowVisibility()
	{
		try
		{
			int count=mappings.size();
			for(int n=0;n<rowWidgets.size();n++)
				rowWidgets.get(n).setRowVisible(n<count);
		}
		catch(Exception e) {ErrorLogger.log(e);}
	}

	protected void refreshAllRows()
	{
		try
		{
			for(RowWidgets rowWidgets:rowWidgets)
				fillChoices(rowWidgets.tableCombo,rowWidgets.columnCombo);
		}
		catch(Exception e) {ErrorLogger.log(e);}
	}
	
	/**
	 * The table name is matched ignoring case; any table other than Shot or Receiver gets the
	 * trace column list.
	 */
	protected void fillChoices(ComboStringListWrapper tableCombo,ComboStringListWrapper columnCombo)
	{
		try
		{
			String table=tableCombo.getSelectedString();
			if(table.equalsIgnoreCase("Shot"))
				columnCombo.setItems(shotList);
			else if(table.equalsIgnoreCase("Receiver"))
				columnCombo.setItems(receiverList);
			else columnCombo.setItems(traceList);
		}
		catch(Exception e) {ErrorLogger.log(e);}
	}
	
	/**
	 * Returns null after logging if the geometry database can't be obtained.
	 */
	protected Database getDatabase()
	{
		try
		{
			return (RefractionProject.getInstance().getGeometryDatabase());
		}
		catch(Exception e) {ErrorLogger.log(e);}
		return null;
	}

	// Collect values from row widgets, and put them in mapping
	protected void collectRows()
	{
		try
		{
			for(int n=0;n<mappings.size();n++)
			{
				RowWidgets rowWidget=rowWidgets.get(n);
				HeaderMapping mapping=mappings.get(n);
				mapping.table=rowWidget.tableCombo.getSelectedString();
				mapping.column=rowWidget.columnCombo.getSelectedString();
				try {mapping.offset=Integer.parseInt(rowWidget.offsetField.getText());}
				catch(Exception e) {mapping.offset=-9999;	}
				mapping.headerType=DataType.typeFromDescription(rowWidget.typeCombo.getSelectedString());
			}
		}
		catch(Exception e) {ErrorLogger.log(e);}
	}

	/**
	 * Order matters for each row: the table is selected first and its column list loaded, and only
	 * then is the stored column selected, since the column combo may hold another table's names
	 * before that.
	 */
	protected void populateWidgets()
	{
		try
		{
			for(int n=0;n<mappings.size();n++)
			{
				RowWidgets rowWidget=rowWidgets.get(n);
				rowWidget.tableCombo.selectItem(mappings.get(n).table);
				fillChoices(rowWidget.tableCombo,rowWidget.columnCombo);
				rowWidget.columnCombo.selectItem(mappings.get(n).column);
				rowWidget.typeCombo.selectItem(mappings.get(n).headerType.Description);
				rowWidget.offsetField.setText(Integer.toString(mappings.get(n).offset));
			}
			updateRowVisibility();
		}
		catch(Exception e) {ErrorLogger.log(e);}
	}


	/**
	 * Writes a header line with the mapping count and a second number, then one line per mapping
	 * as table,column,offset,type description, for example Shot,Easting,73 followed by the type's
	 * description. loadMap parses this same layout.
	 */
	protected void saveMap()
	{
		try
		{
			BufferedWriter writer=new BufferedWriter(new FileWriter(dictionaryField.getText()));
			writer.write(String.format("%d,%d",mappings.size(),4));
			writer.newLine();
			for(int n=0;n<mappings.size();n++)
			{
				HeaderMapping mapping=mappings.get(n);
				writer.write(String.format("%s,%s,%d,%s",mapping.table,mapping.column,mapping.offset,mapping.headerType.Description));
				writer.newLine();
			}
			writer.close();
		}
		catch(Exception e) {ErrorLogger.log(e);}
	}

	protected void loadMap()
	{
		try
		{
			mappings.clear();
			if(FileUtils.fileExists(dictionaryField.getText())==false)
			{
				populateWidgets();
				saveMap(); // create file
				return;
			}
			BufferedReader reader=new BufferedReader(new FileReader(dictionaryField.getText()));
			ArrayList<String> tokens=NumberFormatter.split(reader.readLine(), ",", false);
			int linesCount=Integer.parseInt(tokens.get(0));
			// The second header number is parsed only as a check; a value that is not a number
			// aborts the load.
			Integer.parseInt(tokens.get(1));
			for(int n=0;n<linesCount;n++)
			{
				tokens=NumberFormatter.split(reader.readLine(), ",", false);
				HeaderMapping mapping=new HeaderMapping();
				mapping.table=tokens.get(0);
				mapping.column=tokens.get(1);
				mapping.offset=Integer.parseInt(tokens.get(2));
				mapping.headerType=DataType.typeFromDescription(tokens.get(3));
				mappings.add(mapping);
			}
			reader.close();
		}
		catch(Exception e) {ErrorLogger.log(e);}
		// Runs even when reading failed partway, so the grid shows the entries read so far and the
		// file is rewritten with only those entries.
		try
		{
			populateWidgets();
			saveMap();
		}
		catch(Exception e) {ErrorLogger.log(e);}
	}

	/**
	 * Stops with a message if the output directory doesn't exist; otherwise the directory is
	 * remembered under SegyExportPath for the next session before the export runs with the current
	 * mappings and this dialog as progress listener.
	 */
	protected void exportSegy()
	{
		try
		{
			String outputDir=outputDirWidget.getPath();
			if(FileUtils.directoryExists(outputDir)==false)
			{
				JOptionPane.showMessageDialog(null,"Output directory not valid","",JOptionPane.ERROR_MESSAGE);
				return;
			}
			AppContext.getInstance().getSettings().setString("SegyExportPath",outputDir);
			AppContext.getInstance().saveSettings();
			SegyExporter exporter=new SegyExporter(outputDir,mappings);
			exporter.process(project.getPickStore().getSession(),this);
		}
		catch(Exception e) {ErrorLogger.log(e);}
	}

	/**
	 * Finds the row whose combo sent the change and copies its new value into the matching
	 * mapping. A table change refills that row's column list and stores both table and column,
	 * since the old column may not belong to the new table. The map file is saved after every
	 * call.
	 */
	@Override
	public void onChange(Object sender,Object arg1)
	{
		// Could be any row's or sub-row's table or column value
		try
		{
			for(int n=0;n<rowWidgets.size();n++)
			{
				RowWidgets rowWidget=rowWidgets.get(n);
				if(sender==rowWidget.tableCombo)
				{
					fillChoices(rowWidget.tableCombo,rowWidget.columnCombo);
					mappings.get(n).table=rowWidget.tableCombo.getSelectedString();
					mappings.get(n).column=rowWidget.columnCombo.getSelectedString();
				}
				if(sender==rowWidget.columnCombo)
					mappings.get(n).column=rowWidget.columnCombo.getSelectedString();
				if(sender==rowWidget.typeCombo)
					mappings.get(n).headerType=DataType.typeFromDescription(rowWidget.typeCombo.getSelectedString());
			}
			saveMap();
		}
		catch(Exception e) {ErrorLogger.log(e);}
	}
	
	@Override
	public void actionPerformed(ActionEvent event)
	{
		try
		{
			if(event.getSource()==saveButton) {saveMap(); return;}
			if(event.getSource()==saveAsButton)
			{
				// The chosen path is stored in the SegyExportMap setting so the next dialog loads
				// this file.
				String path=FileDialogs.chooseSaveFile("txt");
				if(path==null) return;
				dictionaryField.setText(path);
				saveMap();
				AppContext.getInstance().getSettings().setString("SegyExportMap",path);
				AppContext.getInstance().saveSettings();
			}
			if(event.getSource()==openButton)
			{
				String path=FileDialogs.chooseFile();
				if(path==null) return;
				dictionaryField.setText(path);
				loadMap();
				AppContext.getInstance().getSettings().setString("SegyExportMap",path);
				AppContext.getInstance().saveSettings();
			}
			for(int n=0;n<rowWidgets.size();n++)
			{
				RowWidgets rowWidget=rowWidgets.get(n);
				// Removing mapping n shifts later mappings up one row; with 3 mappings, removing
				// row 1 shows the old row 2 in row 1 and hides row 2.
				if(event.getSource()==rowWidget.removeButton)
				{
					mappings.remove(n);
					saveMap();
					populateWidgets();
				}
			}
			for(int n=0;n<rowWidgets.size();n++)
			{
				RowWidgets rowWidget=rowWidgets.get(n);
				// A text field fires this on Enter; a non-integer makes parseInt throw, so the
				// mapping keeps its old offset and nothing is saved.
				if(event.getSource()==rowWidget.offsetField)
				{
					mappings.get(n).offset=Integer.parseInt(rowWidget.offsetField.getText());
					saveMap();
					return;
				}
			}
			// The new default mapping appears in the first hidden row once populateWidgets runs.
			if(event.getSource()==addButton)
			{
				mappings.add(new HeaderMapping());
				saveMap();
				populateWidgets();
				return;
			}
			
			if(event.getSource()==exportButton)
			{
				exportSegy();
				dispose();
			}
			if(event.getSource()==cancelButton)
				dispose();
		}
		catch(Exception e) {ErrorLogger.log(e);}
	}
}
