/*
 * Wizard page where the user picks which imported columns hold easting, northing and elevation,
 * with a read-only preview of up to five rows from those columns. The three combos are filled from
 * importOptions.columnNames, and any change to one of them re-reads the CSV through
 * UpholeModel.readCsvTable and rebuilds the preview table model. enterPage refills the combos and
 * the preview so they match importOptions as it stands when the page is shown. canAdvance stops
 * the wizard while two combos name the same column, and applyColumnNames renames the chosen
 * entries in importOptions.columnNames to "Easting", "Northing" and "Elevation".
 */
package com.BrasaLin.Windows.Refraction.Uphole;

import com.PecosCore.Data.DataTable;
import com.PecosCore.Data.DataType;
import com.PecosCore.Data.MemoryDataTable;
import com.PecosCore.Windows.Shared.ComboStringListWrapper;
import com.PecosCore.Windows.Shared.GridLayoutWidget;
import com.PecosCore.Windows.Shared.LinearLayoutWidget;
import com.PecosCore.util.ActionBroadcaster;
import com.PecosCore.util.ErrorLogger;
import com.BrasaLin.Data.Table_CustomModel;
import com.BrasaLin.Windows.wizard.WizardPage;
import com.BrasaLin.curve.ItemInfo;
import com.BrasaLin.curve.UpholeModel;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTable;

public class Page_ImportUphole_Coords extends LinearLayoutWidget
implements ActionBroadcaster.ChangeListener2, WizardPage, ActionListener
{
	public Page_ImportUphole_Coords(ItemInfo importOptions)
	{
		super(Orientation.Vertical,3,null);

		try
		{
			this.importOptions=importOptions;

			GridLayoutWidget wid0=this.addGrid(3,"Select coordinate columns",0);
			int row=0;
			wid0.addRow(row++,new JLabel("Easting column"),this.eastingCombo);
			wid0.addRow(row++,new JLabel("Northing column"),this.northingCombo);
			wid0.addRow(row++,new JLabel("Elevation column"),this.elevationCombo);
			// Combos are filled before the listeners are attached, so filling them does not call
			// refreshQcView; the preview is built once, explicitly, at the end of the constructor.
			populateColumnCombos();

			// listen for changes in selected column in the combos
			this.eastingCombo.addActionListener(this);
			this.northingCombo.addActionListener(this);
			this.elevationCombo.addActionListener(this);

			LinearLayoutWidget wid1=this.addVerticalPanel(3,"Column QC view",0);
			this.qcTable.setGridColor(Color.BLACK);
			this.qcTable.setShowGrid(true);
			wid1.addComponent(new JScrollPane(this.qcTable),0);
			refreshQcView();
		}
		catch(Exception e)
		{
			ErrorLogger.logException(e);
		}
	}

	protected void populateColumnCombos()
	{
		try
		{
			// All three combos get the same full list, so the same column can be picked twice;
			// canAdvance catches that case.
			this.eastingCombo.setItems(this.importOptions.columnNames);
			this.northingCombo.setItems(this.importOptions.columnNames);
			this.elevationCombo.setItems(this.importOptions.columnNames);
		}
		catch(Exception e)
		{
			ErrorLogger.logException(e);
		}
	}

	protected void refreshQcView()
	{
		try
		{
			// A fresh local table is built on every call, so rows from an earlier selection never
			// carry over.
			MemoryDataTable qcTable=new MemoryDataTable();
			qcTable.setName("QC");
			int eastingCol=qcTable.addColumn("Easting",DataType.Double);
			int northingCol=qcTable.addColumn("Northing",DataType.Double);
			int elevationCol=qcTable.addColumn("Elevation",DataType.Double);

			// These early returns happen before the model swap, so if there is no table name or
			// any combo is empty, the JTable keeps its previous model and the new empty table is
			// discarded.
			if(this.importOptions.tableName.length()<1)return;
			if(this.eastingCombo.getSelectedString().length()<1)return;
			if(this.northingCombo.getSelectedString().length()<1)return;
			if(this.elevationCombo.getSelectedString().length()<1)return;

			// The whole CSV is read again on every combo change, even though only the first few
			// rows are shown.
			DataTable impTable=UpholeModel.readCsvTable(this.importOptions);
			int eastingColSrc=impTable.getColumnIndex(this.eastingCombo.getSelectedString());
			int northingColSrc=impTable.getColumnIndex(this.northingCombo.getSelectedString());
			int elevationColSrc=impTable.getColumnIndex(this.elevationCombo.getSelectedString());

			final int MAX_LINES=5;
			// For a source with 3 rows, rows 0 to 2 are added and rows 3 and 4 are skipped.
			// qcTable row indexes stay equal to source row indexes because rows are added in order
			// from 0.
			for(int row=0;row<MAX_LINES;row++)
			{
				if(row<impTable.getRowCount())
				{
					qcTable.addRow();
					// A missing source value leaves the preview cell empty instead of writing a
					// default.
					if(impTable.hasValue(row,eastingColSrc))
						qcTable.setValue(row,eastingCol,impTable.getDouble(row,eastingColSrc));
					if(impTable.hasValue(row,northingColSrc))
						qcTable.setValue(row,northingCol,impTable.getDouble(row,northingColSrc));
					if(impTable.hasValue(row, elevationColSrc))
						qcTable.setValue(row,elevationCol,impTable.getDouble(row,elevationColSrc));
				}
			}

			this.qcModel=new Table_CustomModel(qcTable);
			this.qcTable.setModel(this.qcModel);
			// Header renderers are set after setModel, because JTable rebuilds its column model
			// from the new model by default.
			Table_CustomModel.BoldCellRenderer renderer=this.qcModel.createBoldRenderer();
			for(int col=0;col<this.qcTable.getColumnCount();col++)
			{
				this.qcTable.getColumnModel().getColumn(col).setHeaderRenderer(renderer);
			}
			this.qcTable.repaint();
		}
		catch(Exception e)
		{
			ErrorLogger.logException(e);
		}
	}

	protected void applyColumnNames()
	{
		try
		{
			// set replaces an element without changing the list size, so updating the list while
			// iterating over it does not break the loop. For example, ["X","Y","Z"] with combos X,
			// Y, Z becomes ["Easting","Northing","Elevation"].
			for(String str : this.importOptions.columnNames)
			{
				if(str.equalsIgnoreCase(this.eastingCombo.getSelectedString()))
					this.importOptions.columnNames.set(this.importOptions.columnNames.indexOf(str),"Easting");
				if(str.equalsIgnoreCase(this.northingCombo.getSelectedString()))
					this.importOptions.columnNames.set(this.importOptions.columnNames.indexOf(str),"Northing");
				if(str.equalsIgnoreCase(this.elevationCombo.getSelectedString()))
					this.importOptions.columnNames.set(this.importOptions.columnNames.indexOf(str),"Elevation");
			}
		}
		catch(Exception e)
		{
			ErrorLogger.logException(e);
		}
	}

	@Override
	public void leavePage()
	{
	}

	@Override
	public void reset()
	{
	}

	@Override
	public ActionBroadcaster getNotifier()
	{
		return null;
	}

	@Override
	public boolean canAdvance()
	{
		try
		{
			// The three pairs are compared ignoring case, so "x" and "X" count as the same column,
			// and two empty selections also block advancing.
			if(this.eastingCombo.getSelectedString().equalsIgnoreCase(this.northingCombo.getSelectedString()) ||
				this.eastingCombo.getSelectedString().equalsIgnoreCase(this.elevationCombo.getSelectedString()) ||
				this.elevationCombo.getSelectedString().equalsIgnoreCase(this.northingCombo.getSelectedString()))
			{
				JOptionPane.showMessageDialog(null, "Easting, Northing, and Elevation cannot be the same column", "Error: columns not unique",JOptionPane.ERROR_MESSAGE);
				return false;
			}

			return true;
		}
		catch(Exception e)
		{
			ErrorLogger.logException(e);
			// An exception keeps the wizard on this page.
			return false;
		}
	}

	@Override
	public void actionPerformed(ActionEvent event)
	{
		try
		{
			// All three combos share one handler, because any of them changes which columns the
			// preview reads.
			if(event.getSource()==this.eastingCombo || event.getSource()==this.northingCombo || event.getSource()==this.elevationCombo)
			{
				refreshQcView();
			}
		}
		catch(Exception e)
		{
			ErrorLogger.logException(e);
		}
	}

	@Override
	public void enterPage()
	{
		populateColumnCombos();
		refreshQcView();
	}

	public void onChange(Object oldValue, Object newValue)
	{
	}

	protected ItemInfo importOptions;
	protected ComboStringListWrapper eastingCombo=new ComboStringListWrapper();
	protected ComboStringListWrapper northingCombo=new ComboStringListWrapper();
	protected ComboStringListWrapper elevationCombo=new ComboStringListWrapper();
	protected JTable qcTable=new JTable();
	protected Table_CustomModel qcModel;
}
