/*
 * A pipeline worker that writes each incoming ensemble to a SEG-Y file and shows a panel that maps
 * shot, receiver and trace values to trace-header byte positions. buildPanel creates the tabs once
 * from the stored parameters, and saveOptions copies the widget values back into those parameters.
 * On the first non-empty ensemble seen in processing mode, processEnsemble builds the panel if
 * needed and saves the options. It then configures a SegyExporter from the parameters, including a
 * dictionary filled by the three TableOutputWidget tables, and opens it. That ensemble and each
 * later one is then written. Every ensemble received is also passed through unchanged on port 0.
 * Header name lists and highlight checks read the RefractionProject singleton, which is why
 * requiresProject returns true.
 */
package com.BrasaLin.Ensemble.Worker.Export;

import com.PecosCore.Data.DataTable;
import com.PecosCore.Data.DataType;
import com.PecosCore.Data.ParamFile;
import com.PecosCore.Data.picks.session.PickDataSession;
import com.PecosCore.Windows.Shared.ComboStringListWrapper;
import com.PecosCore.Windows.Shared.GridLayoutWidget;
import com.PecosCore.Windows.Shared.LinearLayoutWidget;
import com.PecosCore.ensemble.DataSet;
import com.PecosCore.ensemble.processing.EnsembleSource;
import com.PecosCore.ensemble.worker.EnsembleWorker;
import com.PecosCore.io.segy.PreStackDictionary;
import com.PecosCore.io.segy.SegyExporter;
import com.PecosCore.util.ActionBroadcaster;
import com.PecosCore.util.ErrorLogger;
import com.PecosCore.util.LayoutHelper;
import com.PecosCore.util.NumberParser;
import com.BrasaLin.Windows.Shared.FileWidget;
import com.BrasaLin.survey.RefractionProject;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.Collections;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;

/**
 * Acts both as the pipeline node and as the listener for its own file widget; the actionPerformed
 * and onChange handlers on this class do nothing.
 */
public class EnsembleWorker_ExportSegy_ProjectRequired extends EnsembleWorker implements ActionBroadcaster.ChangeListener2, ActionListener
{



	/**
	 * Set at the start of processEnsemble, before any early return, so isInputReady and getOutput
	 * see the ensemble even when nothing is exported.
	 */
	protected DataSet ensembleInput = null;

	
	public EnsembleWorker_ExportSegy_ProjectRequired()
	{
		try
		{
			// hasPanel set to true means the host calls buildPanel; the abbreviation and display
			// name only identify the worker.
			this.abbreviation = "SEGYEXP";
			this.displayName = "SEG-Y file export (project-based)";
			this.category = "Output";
			this.hasPanel = true;
			this.interactive = false;
		}
		catch (Exception e)
		{
			ErrorLogger.logException(e);
		}
	}






	/**
	 * Also serves as the "panel built" marker: buildPanel builds only while it is null, and
	 * saveOptions returns early while it is null.
	 */
	protected JTabbedPane tabs;
	protected FileWidget outputFile;

	/**
	 * Text fields are only parsed in saveOptions; their contents reach the exporter through the
	 * parameters.
	 */
	protected JTextField sampleCountField ;
	protected JTextField sampleIntervalField ;
	
	protected JCheckBox twoByteIntCheck;

	/**
	 * One table per header kind, created in buildPanel; processEnsemble treats a null shotTable as
	 * a sign that the panel still has to be built.
	 */
	protected TableOutputWidget shotTable;
	protected TableOutputWidget receiverTable;
	protected TableOutputWidget traceTable;
	
	protected JCheckBox excludeShotsCheck;
	protected JCheckBox excludeReceiversCheck;
	protected JCheckBox excludeTracesCheck;
	
	protected JCheckBox polarityCheck;
	/**
	 * Holds a 1-based header offset; saveOptions keeps it within 1 to 237 with a default of 35.
	 */
	protected JTextField polarityOffsetField;


	@Override public String getWorkerName() {return "EnsembleWorker_ExportSegy_ProjectRequired";}
	
	@Override
	public boolean requiresProject() {return true;}

	
	

	/**
	 * One editable row of a header table: a header name, a 1-based byte offset as text, and a
	 * value type.
	 */
	public class ColumnRow
	{
		public ComboStringListWrapper nameCombo;
		public JTextField offsetField;
		public JComboBox<String> typeCombo;
		
		public ColumnRow()
		{
			nameCombo = new ComboStringListWrapper();
			offsetField = new JTextField();
			
			// The index order Int=0, Short=1, Float=2 is relied on by the settings restore, setRow
			// and writeEntries, so items must not be reordered.
			typeCombo = new JComboBox<String>();
			typeCombo.addItem(DataType.Int.Description);
			typeCombo.addItem(DataType.Short.Description);
			typeCombo.addItem(DataType.Float.Description);
			typeCombo.setSelectedIndex(0);
			
			// Editable, so a name not in the list can be typed; refreshHighlights then marks the
			// row yellow if the project data lacks that name.
			this.nameCombo.setEditable(true);
		}
	}




	
	/**
	 * A fixed 15-row grid that maps header names of one kind ("Shot", "Receiver" or "Trace") to
	 * byte offsets and types. It persists the rows in its own ParamFile section under the keys
	 * Column<i>, Offset<i> and Type<i>.
	 */
	public class TableOutputWidget extends LinearLayoutWidget implements ActionBroadcaster.ChangeListener2, ItemListener
	{
		public TableOutputWidget(String tabKind, ParamFile tabSettings)
		{
			super(LinearLayoutWidget.Orientation.Vertical, 0, null);
			
			try
			{
				this.settings = tabSettings;
				// saveSettings writes all 15 rows, so a missing Column0 means the section was
				// never saved; in that case the rows get kind-specific defaults instead of
				// restored values.
				boolean addDefaults = !this.settings.contains(this.columnKey(0));
				
				this.kind = tabKind;
				
				this.grid = this.addGrid(0, 10);
				
				RefractionProject project = RefractionProject.getInstance();

				// Trace names are the pick session columns plus four computed names, sorted. Shot
				// and Receiver names come from the geometry database columns of that kind.
				if (this.kind.equalsIgnoreCase("Trace"))
				{
					this.headerNames = project.getPickStore().getSession().getColumnNames();
					
					this.headerNames.add("Offset");
					this.headerNames.add("Azimuth");
					this.headerNames.add("CdpX");
					this.headerNames.add("CdpY");
					
					Collections.sort(this.headerNames);
				}
				else
				{
					this.headerNames = project.getGeometryDatabase().getColumnNames(this.kind);
				}
				
				// "UNUSED" at index 0 marks an empty row: writeEntries skips it, assignToUnused
				// fills it, and resetHeaders takes it out before sorting and puts it back first.
				this.headerNames.add(0, "UNUSED");
				
				for (int i = 0; i < 15; ++i)
				{
					ColumnRow row = new ColumnRow();
					row.nameCombo.setItems(this.headerNames);
					
					this.grid.addCell(row.nameCombo, i, 0, 0.0, 10.0);
					this.grid.addCell(row.offsetField, i, 1, 0.0, 6.0);
					this.grid.addCell(row.typeCombo, i, 2, 0.0, 6.0);
					
					this.rows.add(row);
					
					// Missing keys fall back to UNUSED, offset 1 and Int. Any stored type string
					// other than the Int or Short description selects Float.
					if (!addDefaults)
					{
						// restore the settings from the previous session
						
						String thiscol = this.settings.getString(this.columnKey(i), "UNUSED");
						row.nameCombo.selectItem(thiscol);
						
						int offset = this.settings.getInt(this.offsetKey(i), 1);
						row.offsetField.setText(Integer.toString(offset));
						
						String typestring = this.settings.getString(this.typeKey(i), DataType.Int.Description);
						if (typestring.equalsIgnoreCase(DataType.Int.Description))
							row.typeCombo.setSelectedIndex(0);
						else if (typestring.equalsIgnoreCase(DataType.Short.Description))
							row.typeCombo.setSelectedIndex(1);
						else
							row.typeCombo.setSelectedIndex(2);
					}
					// Registered after the restore, so each later name change re-runs
					// refreshHighlights and the yellow marking follows the selection.
					row.nameCombo.getBroadcaster().addListener((ActionBroadcaster.ChangeListener2) this);
				}
				
				// Defaults exist only for the three known kinds; any other kind starts with no
				// defaults applied.
				if (addDefaults)
				{
					if (this.kind.equalsIgnoreCase("Trace"))
						this.applyTraceDefaults();

					if (this.kind.equalsIgnoreCase("Shot"))
						this.applyShotDefaults();

					if (this.kind.equalsIgnoreCase("Receiver"))
						this.applyReceiverDefaults();
				}
				
				this.addSpacing(10);
				
				
		        LayoutHelper.applyLayout(this, -2, null, true);
				
				
				// Needed once here because the restore above ran before the name listeners were
				// attached.
				this.refreshHighlights();
			}
			catch (Exception e) {ErrorLogger.logException(e);}
		}


		public ArrayList<String> headerNames = null;
		public String kind;
		protected ParamFile settings;
		protected GridLayoutWidget grid;
		public ArrayList<ColumnRow> rows = new ArrayList<>();





		
		/**
		 * Keys are per row within this kind's section; row 3, for example, uses Column3, Offset3
		 * and Type3.
		 */
		public String columnKey(int index)
		{
			return "Column" + Integer.toString(index);
		}
		public String offsetKey(int index)
		{
			return "Offset" + Integer.toString(index);
		}
		public String typeKey(int index)
		{
			return "Type" + Integer.toString(index);
		}
		
		
		
		


		
		@Override
		public void onChange(Object old, Object now)
		{
			try
			{
				this.refreshHighlights();
			}
			catch (Exception e) {ErrorLogger.logException(e);}
		}

		@Override
		public void itemStateChanged(ItemEvent e)
		{
		}
		

		
		
		/**
		 * Compares without regard to case, so calling resetHeaders repeatedly adds SSPN, FSPN or
		 * Channel only once.
		 */
		protected void addHeader(String name)
		{
			try
			{
				for (String h : this.headerNames)
					if (h.equalsIgnoreCase(name))
						return;
				
				this.headerNames.add(name);
			}
			catch (Exception e2) {ErrorLogger.logException(e2);}
		}


		
		
		
		/**
		 * Colours each row's offset field rather than its name: white when the selected name
		 * exists in the project data for this kind, yellow otherwise.
		 */
		public void refreshHighlights()
		{
			try
			{
				RefractionProject sp = RefractionProject.getInstance();
				
				// headers that are missing from the data are highlighted in yellow
				
				DataTable dt = null;

				PickDataSession dsPicks = null;
				
				// Only one of dt and dsPicks is set, chosen by kind; for any other kind both stay
				// null and every row turns yellow.
				if (this.kind.equalsIgnoreCase("Shot"))
					dt = sp.getShotTable();

				if (this.kind.equalsIgnoreCase("Receiver"))
					dt = sp.getReceiverTable();
				
				if (this.kind.equalsIgnoreCase("Trace"))
					dsPicks = sp.getPickStore().getSession();
				
				for (int i = 0; i < this.rows.size(); ++i)
				{
					ColumnRow row = this.rows.get(i);
					String name = row.nameCombo.getSelectedString();

					boolean isOk = false;
					
					if (dt != null)
						isOk = dt.hasColumn(name);

					// For Trace rows, Offset and Azimuth always pass, while any other name,
					// including CdpX and CdpY, passes only if the pick session reports it as a
					// header.
					if (dsPicks != null)
						isOk = (dsPicks.hasHeader(name) || name.equalsIgnoreCase("Offset")) || name.equalsIgnoreCase("Azimuth");
					
					if (isOk)
						row.offsetField.setBackground(Color.white);
					else
						row.offsetField.setBackground(Color.yellow);
				}
			}
			catch (Exception e) {ErrorLogger.logException(e);}
		}
		
		






		/**
		 * Fills the first UNUSED row with this name, Int type and the given offset; it does
		 * nothing if the name is already shown in any row or no row is UNUSED.
		 */
		protected void assignToUnused(String name, int offset)
		{
			try
			{
				// make sure its not already in use
				
				for (int i = 0; i < this.rows.size(); ++i)
				{
					ColumnRow row = this.rows.get(i);
					String current = row.nameCombo.getSelectedString();
					
					if (current.equalsIgnoreCase(name))
						return;
				}
				
				// With the nine shot defaults in rows 0 to 8, the first UNUSED row is row 9, so
				// SSPN lands there and FSPN in row 10.
				for (int i = 0; i < this.rows.size(); ++i)
				{
					ColumnRow row = this.rows.get(i);
					String current = row.nameCombo.getSelectedString();
					
					if (current.equalsIgnoreCase("UNUSED") == true)
					{
						row.nameCombo.selectItem(name);

						row.typeCombo.setSelectedIndex(0); // int
						// The type is always set to Int.
						row.offsetField.setText(Integer.toString(offset));
						

						return;
					}
				}
			}
			catch (Exception e) {ErrorLogger.logException(e);}
		}
		


		/**
		 * Rebuilds the name list with extra kind-specific names, reloads it into every combo, then
		 * moves some names to fixed offsets.
		 */
		public void resetHeaders()
		{
			try
			{
				// Assumes index 0 still holds the "UNUSED" entry put there by the constructor;
				// removing it keeps it out of the sort below.
				this.headerNames.remove(0); // UNUSED
				
				if (this.kind.equalsIgnoreCase("Shot"))
				{
					this.addHeader("SSPN");
					this.addHeader("FSPN");
				}
				
				if (this.kind.equalsIgnoreCase("Trace"))
					this.addHeader("Channel");

				Collections.sort(this.headerNames);
				
				this.headerNames.add(0, "UNUSED");

				
				for (int i = 0; i < this.rows.size(); ++i)
					this.rows.get(i).nameCombo.setItems(this.headerNames);

				
				if (this.kind.equalsIgnoreCase("Shot"))
				{
					// Both get offset 9; because assignToUnused returns once it finds a free row,
					// each takes its own row, SSPN first.
					this.assignToUnused("SSPN", 9);
					this.assignToUnused("FSPN", 9);
					
					// These calls change only rows that already show the name, so a name missing
					// from the table gets no row here.
					this.setHeaderByName("PointNumber", 197, DataType.Int);
					this.setHeaderByName("PointIndex", 185, DataType.Int);
					this.setHeaderByName("LineNumber", 181, DataType.Int);
				}
				
				if (this.kind.equalsIgnoreCase("Receiver"))
				{
					this.setHeaderByName("PointNumber", 201, DataType.Int);
					this.setHeaderByName("PointIndex", 27, DataType.Int);
				}

				if (this.kind.equalsIgnoreCase("Trace"))
				{
					this.assignToUnused("Channel", 13);
				}
				
				this.refreshHighlights();
			}
			catch (Exception e) {ErrorLogger.logException(e);}
		}
		
		
		
		/**
		 * Adds one dictionary entry for each row whose name is not UNUSED, so fewer than 15
		 * entries can result.
		 */
		public void writeEntries(PreStackDictionary sd)
		{
			try
			{
				for (int i = 0; i < this.rows.size(); ++i)
				{
					ColumnRow row = this.rows.get(i);
					
					String hname = row.nameCombo.getSelectedString();
					// The offset is parsed with a default of 1 and limits of 1 and 237. The
					// dictionary receives it 0-based: for example, a typed 9 is passed as 8.
					int offset = NumberParser.parseInt(row.offsetField, 1, 1, 237);
					
					DataType type = DataType.Int;
					if (row.typeCombo.getSelectedIndex() == 1)
						type = DataType.Short;
					if (row.typeCombo.getSelectedIndex() == 2)
						type = DataType.Float;
					
					if (hname.equalsIgnoreCase("UNUSED") == false)
						sd.addEntry(this.kind, hname, type, DataType.Int, offset - 1, PreStackDictionary.Modification.None, 1);
				}
			}
			catch (Exception e) {ErrorLogger.logException(e);}
		}
		


		
		/**
		 * set the column and data type identified by its name
		 * caution! there may be multiple columns with this name
		 */
		protected void setHeaderByName(String name, int offset, DataType type)
		{
			try
			{
				// Matches every row with that name, ignoring case. Each match is passed its own
				// current text, so the name stays and only the offset and type change.
				for (int i = 0; i < this.rows.size(); ++i)
				{
					ColumnRow row = this.rows.get(i);
					String current = row.nameCombo.getSelectedString();
					if (current.equalsIgnoreCase(name))
						this.setRow(i, current, offset, type);
				}
			}
			catch (Exception e) {ErrorLogger.logException(e);}
		}
		
		/**
		 * set the provided row to these values
		 */
		protected void setRow(int rowSlot, String name, int offset, DataType type)
		{
			try
			{
				// A rowSlot outside the 15 rows throws here; the catch only logs it, and no field
				// of any row changes.
				ColumnRow row = this.rows.get(rowSlot);
				row.nameCombo.selectItem(name);
				row.offsetField.setText(Integer.toString(offset));
				// Types are compared by reference to the three constants, and any other type
				// leaves the combo as it was.
				if (type == DataType.Int)
					row.typeCombo.setSelectedIndex(0);
				if (type == DataType.Short)
					row.typeCombo.setSelectedIndex(1);
				if (type == DataType.Float)
					row.typeCombo.setSelectedIndex(2);
			}
			catch (Exception e) {ErrorLogger.logException(e);}
		}
		

		
		
		
		/**
		 * Fills rows 0 to 8 in order with 1-based offsets; the receiver and trace defaults below
		 * fill rows 0 to 5 and 0 to 1.
		 */
		public void applyShotDefaults()
		{
			try
			{
				int i = 0;
				this.setRow(i++, "FFID", 9, DataType.Int);
				this.setRow(i++, "Easting", 73, DataType.Int);
				this.setRow(i++, "Northing", 77, DataType.Int);
				this.setRow(i++, "Elevation", 45, DataType.Int);
				this.setRow(i++, "PointDepth", 49, DataType.Int);
				this.setRow(i++, "UpholeTime", 95, DataType.Short);
				this.setRow(i++, "LineNumber", 201, DataType.Int);
				this.setRow(i++, "PointNumber", 205, DataType.Int);
				this.setRow(i++, "PointIndex", 209, DataType.Int);
			}
			catch (Exception e) {ErrorLogger.logException(e);}
		}
		
		public void applyReceiverDefaults()
		{
			try
			{
				int i = 0;
				this.setRow(i++, "Easting", 81, DataType.Int);
				this.setRow(i++, "Northing", 85, DataType.Int);
				this.setRow(i++, "Elevation", 41, DataType.Int);
				this.setRow(i++, "LineNumber", 213, DataType.Int);
				this.setRow(i++, "PointNumber", 217, DataType.Int);
				this.setRow(i++, "PointIndex", 221, DataType.Int);
			}
			catch (Exception e) {ErrorLogger.logException(e);}
		}
		
		public void applyTraceDefaults()
		{
			try
			{
				int i = 0;
				this.setRow(i++, "TraceCode", 29, DataType.Short);
				this.setRow(i++, "Channel", 13, DataType.Int);
			}
			catch (Exception e) {ErrorLogger.logException(e);}
		}



		
		
		/**
		 * Writes every row, including UNUSED ones, so the next constructor run finds Column0 and
		 * restores instead of applying defaults.
		 */
		public void saveSettings()
		{
			try
			{
				for (int i = 0; i < this.rows.size(); ++i)
				{
					ColumnRow row = this.rows.get(i);
					// The offset is stored after passing through the parser, so out-of-range or
					// unreadable text is saved as whatever NumberParser returns for limits 1 to
					// 237 and default 1.
					int offset = NumberParser.parseInt(row.offsetField, 1, 1, 237);

					this.settings.setString(this.columnKey(i), row.nameCombo.getSelectedString());
					this.settings.setString(this.offsetKey(i), Integer.toString(offset));
					// Stores the type's description text, which the constructor compares against
					// DataType.Int and DataType.Short descriptions on the next restore.
					this.settings.setString(this.typeKey(i), (String) row.typeCombo.getSelectedItem());
				}
				
				this.refreshHighlights();
			}
			catch (Exception e) {ErrorLogger.logException(e);}
		}
	}
	






	@Override
	public JComponent buildPanel() throws Exception
	{
		try
		{
			// Builds once; later calls return the same tabs. If building fails, the exception is
			// logged and null is returned.
			if (this.tabs == null)
			{
				this.tabs = new JTabbedPane();
				
				LinearLayoutWidget layout = LinearLayoutWidget.create(3, null);
				
				this.outputFile = new FileWidget(false, 3, "Select output SEG-Y file name", this);
				this.outputFile.useDefaultFilter = false;
				
				layout.addComponent(this.outputFile, 0);
				
				//--------------------------------------------
				// sample count
				
				JTabbedPane tabSamples = new JTabbedPane();
				layout.addComponent(tabSamples, 0);
				
				LinearLayoutWidget samplesLayout = LinearLayoutWidget.create(3, null);
				GridLayoutWidget sampleGrid = new GridLayoutWidget(3, null);
				
				this.sampleCountField = new JTextField();
				this.sampleIntervalField = new JTextField();
				this.twoByteIntCheck = new JCheckBox("Use two-byte integer format");
				// The parameter keys used here (TwoByteInt, ExcludeKilled*, ExportPolarity,
				// PolarityOffset, OutFile, NumSamp, Digi) are shared with saveOptions and
				// processEnsemble and must match exactly.
				this.twoByteIntCheck.setSelected(this.parameters.getBoolean("TwoByteInt", false));
				
				int i = 0;
				sampleGrid.addRow(i++, new JLabel("Output sample count"), this.sampleCountField);
				sampleGrid.addRow(i++, new JLabel("Sample interval (ms)"), this.sampleIntervalField);
				
				samplesLayout.addComponent(sampleGrid, 0);
				samplesLayout.addComponent(new JLabel("It is okay to have zero samples per trace"), 0);

				samplesLayout.addComponent(this.twoByteIntCheck, 0);
				
				samplesLayout.addSpacing(10);
				
				tabSamples.addTab("Data", samplesLayout);
				
				//--------------------------------------------
				// killed shots, receivers and traces
				
				LinearLayoutWidget killedLayout = LinearLayoutWidget.create(3, null);
				
				this.excludeShotsCheck = new JCheckBox("Exclude killed shots");
				this.excludeReceiversCheck = new JCheckBox("Exclude killed receivers");
				this.excludeTracesCheck = new JCheckBox("Exclude killed traces");
				
				// All three exclusions default to selected when no setting is stored.
				this.excludeShotsCheck.setSelected(this.parameters.getBoolean("ExcludeKilledShots", true));
				this.excludeReceiversCheck.setSelected(this.parameters.getBoolean("ExcludeKilledReceivers", true));
				this.excludeTracesCheck.setSelected(this.parameters.getBoolean("ExcludeKilledTraces", true));
				
				killedLayout.addComponent(this.excludeShotsCheck, 0);
				killedLayout.addComponent(this.excludeReceiversCheck, 0);
				killedLayout.addComponent(this.excludeTracesCheck, 0);
				killedLayout.addSpacing(i);
				
				tabSamples.addTab("Exclusions", killedLayout);
				
				
				//--------------------------------------------
				
				LinearLayoutWidget polarityLayout = LinearLayoutWidget.create(3, null);
				
				
		    	this.polarityCheck = new JCheckBox("Export trace polarity");
		    	this.polarityCheck.setSelected(this.parameters.getBoolean("ExportPolarity", true));
		    	polarityLayout.addComponent(this.polarityCheck, 0);
				
				// The default of 35 is repeated in saveOptions and processEnsemble, so all three
				// places agree when nothing is stored.
				int polarityOffset = this.parameters.getInt("PolarityOffset", 35);
				this.polarityOffsetField = new JTextField(Integer.toString(polarityOffset));

				
				polarityLayout.addLabeled(new JLabel("Offset in header"), 0, this.polarityOffsetField, 9);

				polarityLayout.addComponent(new JLabel("The polarity will be saved as a two byte integer"), 0);

				polarityLayout.addSpacing(i);
				
				tabSamples.addTab("Polarity", polarityLayout);
				
				
				//--------------------------------------------
				
				
				
				layout.addSpacing(10);
				
				String tempOutputFile = this.parameters.getString("OutFile", "");
				int numSamples = this.parameters.getInt("NumSamp", 500);
				double digi = this.parameters.getDouble("Digi", 4.0);
				
                // Keeps the shown interval between 0.2 and 12.0: for example, a stored 0.1 is
                // shown as 0.2 and a stored 20 as 12.0.
                digi = Math.min(Math.max(digi, 0.2), 12.0);
                
                this.sampleIntervalField.setText(Double.toString(digi));

				this.outputFile.setPath(tempOutputFile);
				this.sampleCountField.setText(Integer.toString(numSamples));
				
				// Each table reads and writes its own parameter section named after its kind, so
				// their per-row keys do not collide.
				this.shotTable = new TableOutputWidget("Shot", this.parameters.getSection("Shot"));
				this.receiverTable = new TableOutputWidget("Receiver", this.parameters.getSection("Receiver"));
				this.traceTable = new TableOutputWidget("Trace", this.parameters.getSection("Trace"));
				
				this.tabs.addTab("File", layout);
				this.tabs.addTab("Shot", this.shotTable);
				this.tabs.addTab("Receiver", this.receiverTable);
				this.tabs.addTab("Trace", this.traceTable);
			}
			
			return this.tabs;
		}
		catch (Exception e)
		{
			ErrorLogger.logException(e);
		}
		
		return null;
	}
	


	
	
	/**
	 * Copies widget values into parameters; before buildPanel has run there are no widgets, so it
	 * leaves the parameters untouched.
	 */
	@Override
	public void saveOptions()
	{
		try
		{
            if (this.tabs == null)
            	return; // must not have been displayed yet
            
			this.parameters.setString("OutFile", this.outputFile.getPath());

			// The range starts at 0, which matches the panel note that zero samples per trace is
			// allowed; unreadable text is stored as whatever NumberParser returns for its default
			// of 100.
			int numSamples = NumberParser.parseInt(this.sampleCountField, 100, 0, 8000);
			this.parameters.setInt("NumSamp", numSamples);
			
			double digi = NumberParser.parseDouble(this.sampleIntervalField, 4.0, 0.25, 12.0);
			this.parameters.setDouble("Digi", digi);
			
			// Each table writes into its own section of the parameters.
			this.shotTable.saveSettings();
			this.receiverTable.saveSettings();
			this.traceTable.saveSettings();
			
			this.parameters.setBoolean("TwoByteInt", this.twoByteIntCheck.isSelected());
			
			this.parameters.setBoolean("ExcludeKilledShots", this.excludeShotsCheck.isSelected());
			this.parameters.setBoolean("ExcludeKilledReceivers", this.excludeReceiversCheck.isSelected());
			this.parameters.setBoolean("ExcludeKilledTraces", this.excludeTracesCheck.isSelected());
			
			this.parameters.setBoolean("ExportPolarity", this.polarityCheck.isSelected());
			this.parameters.setInt("PolarityOffset", NumberParser.parseInt(this.polarityOffsetField, 35, 1, 237));
		}
		catch (Exception e) {ErrorLogger.logException(e);}
		
	}
	



	@Override public void actionPerformed(ActionEvent e) {}


	@Override
	public void onChange(Object old, Object now) {}
	
	
	
	
	
	
	
	
	/**
	 * Null until the first exported ensemble; once set, later ensembles skip setup and only call
	 * write.
	 */
	protected SegyExporter exporter = null;

	@Override
	public int getRequiredPorts() {return 1;}

	/**
	 * Port 0 counts as ready once any ensemble has been recorded, even an empty one; every other
	 * port reports not ready.
	 */
	@Override
	public boolean isInputReady(int portIndex) throws Exception
	{
		if (portIndex == 0)
			return this.ensembleInput != null;
		
		return false;
	}
	
	



	
	/**
	 * The order matters: record the input, skip empty ensembles, export only in processing mode,
	 * and set up the exporter on first use. Any exception is logged and stored as a failed result
	 * with its message.
	 */
	@Override
	protected void processEnsemble(DataSet ensemble) throws Exception
	{
		try
		{
			this.ensembleInput = ensemble;
			
			if (ensemble.size() < 1)
				return;

			if (this.source.mode != EnsembleSource.RunMode.Processing) // only export while processing
				return;
			
			
			if (this.exporter == null)
			{
				// saveOptions reads the widgets and returns early without them, so the panel is
				// built from the stored parameters first.
				if (this.shotTable == null)
					buildPanel();
				
				// Round-trips the parameters through the widgets, so the exporter below reads
				// values already limited by the NumberParser ranges.
				this.saveOptions();

				
				
				
				this.exporter = new SegyExporter();
				
				this.exporter.exportPolarity = this.parameters.getBoolean("ExportPolarity", true);
				this.exporter.polarityOffset = this.parameters.getInt("PolarityOffset", 35);
				
				this.exporter.excludeKilledReceivers = this.parameters.getBoolean("ExcludeKilledReceivers", true);
				this.exporter.excludeKilledShots = this.parameters.getBoolean("ExcludeKilledShots", true);
				this.exporter.excludeKilledTraces = this.parameters.getBoolean("ExcludeKilledTraces", true);
				
				// Entries are added in the order shot, receiver, trace, all into one dictionary.
				this.exporter.dictionary = new PreStackDictionary();
				
				this.shotTable.writeEntries(this.exporter.dictionary);
				this.receiverTable.writeEntries(this.exporter.dictionary);
				this.traceTable.writeEntries(this.exporter.dictionary);

				
				this.exporter.outputFile = this.parameters.getString("OutFile", "");
						
				this.exporter.sampleCount = this.parameters.getInt("NumSamp", 500);
						
				// The interval is stored as a double and narrowed to float for the exporter.
				this.exporter.sampleInterval = (float) this.parameters.getDouble("Digi", 4.0);
				
				this.exporter.open();
			}


			// Runs for every non-empty ensemble in processing mode, after the one-time setup
			// above.
			this.exporter.write(ensemble);
		}
		catch (Exception e)
		{
			ErrorLogger.logException(e);
			
			this.succeeded = false;
			this.errorMessage = e.getMessage();
		}
		
		
		
	}




	/**
	 * Port 0 carries the input ensemble through under the name "Default"; any other index returns
	 * "ERROR".
	 */
	@Override
	public String getOutputName(int portIndex) throws Exception
	{
		if (portIndex == 0)
			return "Default";
		
		return "ERROR";
	}
	


	@Override
	public DataSet getOutput(int portIndex) throws Exception
	{
		// Returns the last recorded input unchanged, or null before any ensemble has arrived.
		if (portIndex == 0)
			return this.ensembleInput;
		
		return null;
	}



	/**
	 * Leaves the exporter and the last recorded ensemble as they are.
	 */
	@Override
	public void cleanup()
	{
	}



}
