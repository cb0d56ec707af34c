/*
 * Lets the user pick a table from the project's geometry database and its X, Y and value columns,
 * grids that table's samples, and writes the gridded value at each shot and receiver position into
 * one layer parameter. The constructor fills the table list, then restores the last table and X/Y
 * columns from the model's notes and after that the parameter's stored LayerStore. Choosing a
 * table refills all three column lists. Pressing Import saves the choices into the notes, computes
 * shot values and then receiver values, and locks the parameter only when both succeed. It then
 * updates the Filled/Empty label from that lock and stores the current selections back as a
 * LayerStore.
 */
package com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard;

import com.PecosCore.Data.DataTable;
import com.PecosCore.util.ErrorLogger;
import com.PecosCore.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.database.Database;
import com.BrasaLin.grid2.Grid3D;
import com.BrasaLin.survey.RefractionProject;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class ImportedAsciiDataSourcePanel extends JPanel implements ActionListener, ItemListener
{
	ArrayList<String> tableNames;
	LinearLayoutWidget row;
	JComboBox tableCombo;
	JComboBox xCombo;
	JComboBox yCombo;
	JComboBox valueCombo;
	JButton importButton;
	Layer model;
	LayerAttribute attribute;
	JLabel statusLabel;
	/**
	 * Holds the last value passed to setFilled; getSettings copies it into LayerStore.filled.
	 */
	Boolean filled = false;
	
	/**
	 * Any exception during construction is logged, which can leave the panel only partly built.
	 */
	public ImportedAsciiDataSourcePanel(Layer newModel, LayerAttribute newAttribute)
	{
		try
		{

			setLayout(new BorderLayout());
			this.model = newModel;
			this.attribute = newAttribute;
			Dimension size = new Dimension(20, 80);
			tableNames = RefractionProject.getInstance().getGeometryDatabase().getTableNames();
			row = new LinearLayoutWidget(LinearLayoutWidget.Orientation.Horizontal, 0, null);
			tableCombo = row.addComboBox("Table", this);
			xCombo = row.addComboBox("X", this);
			yCombo = row.addComboBox("Y", this);
			valueCombo = row.addComboBox(newAttribute.toString(), this);
			statusLabel = row.addLabel("Empty", 0, 1);
			Font font = new Font( "Courier", Font.BOLD,14) ;
			statusLabel.setFont(font);
			setFilled(false);
			importButton = row.addButton("Import",this,2);
			
			for (int i=0; i<tableNames.size();i++)
			{
				String item = tableNames.get(i);
				tableCombo.addItem(item);
			}
			if (tableCombo.getItemCount()>0)
				tableCombo.setSelectedIndex(0);
			add(row,BorderLayout.NORTH);

			LayerStore settings;
			settings = model.getParameter(newAttribute).getStore();
			String col1 = model.getModel().getFirstNote();
			String col2 = model.getModel().getSecondNote();
			String tab = model.getModel().getThirdNote();
			// The notes hold the table, X and Y names written by applyImport; setSettings below
			// can then override these selections from the stored LayerStore.
			selectItem(tableCombo,tab);
			selectItem(xCombo,col1);
			selectItem(yCombo,col2);
			setSettings(settings);

		}
		catch (Exception err)
		{
			ErrorLogger.log(err);
		}
	}
	
	void setFilled(Boolean newFilled)
	{
		try
		{
			filled = newFilled;
			if (filled == true)
			{
				statusLabel.setText("Filled");
				statusLabel.setForeground(Color.BLUE);
			}
			else
			{
				statusLabel.setText("Empty");
				statusLabel.setForeground(Color.RED);
			}
		}
		catch (Exception err)
		{
			ErrorLogger.log(err);
		}
	}

	/**
	 * Selects the last item whose toString equals value; when nothing matches, including when
	 * value is null, the current selection is kept.
	 */
	void selectItem(JComboBox box, String value)
	{
		try
		{

			int match = -1;
			for (int i=0; i<box.getItemCount();i++)
			{
				Object item = box.getItemAt(i);
				if (item.toString().equals(value))
					match = i;
			}
			if (match>=0)
			{
				box.setSelectedIndex(match);
			}
		}
		catch (Exception err)
		{
			ErrorLogger.log(err);
		}
	}

	/**
	 * Builds a new LayerStore from the current widgets; a combo with no selection leaves its field
	 * at the LayerStore default. If an exception occurs, it is logged and the partly filled store
	 * is returned.
	 */
	public LayerStore getSettings()
	{
		LayerStore result = null;
		try
		{

			result = new LayerStore();
			result.filled = filled;
			result.sourceType = ModelSourceType.AsciiTable;
			if (tableCombo.getSelectedItem()!=null)
				result.tableName = tableCombo.getSelectedItem().toString();
			if (xCombo.getSelectedItem()!=null)
				result.xColumn = xCombo.getSelectedItem().toString();
			if (yCombo.getSelectedItem()!=null)
				result.yColumn = yCombo.getSelectedItem().toString();
			if (valueCombo.getSelectedItem()!=null)
				result.valueColumn = valueCombo.getSelectedItem().toString();;		
		}
		catch (Exception err)
		{
			ErrorLogger.log(err);
		}
		return result;
	}

	/**
	 * Restores selections only when the stored table name is non-empty and exists in the database;
	 * the columns are repopulated first so the stored column names can be found. A null table name
	 * throws, is logged and skips the label update.
	 */
	public void setSettings(LayerStore newStore)
	{
		try
		{

			Database db = RefractionProject.getInstance().getGeometryDatabase();
			if (newStore.tableName.length() > 0)
				if (db.hasTable(newStore.tableName))
				{
					selectItem(tableCombo,newStore.tableName);
					populateColumns(newStore.tableName);
					selectItem(xCombo,newStore.xColumn);
					selectItem(yCombo,newStore.yColumn);
					selectItem(valueCombo,newStore.valueColumn);
				}
			// The Filled label follows the parameter's lock state, not the stored filled flag.
			setFilled(model.getParameter(attribute).isLocked());

		}
		catch (Exception err)
		{
			ErrorLogger.log(err);
		}
	}

	/**
	 * All three column lists are cleared before the table check, so an unknown table leaves them
	 * empty; each column name goes into all three lists in database order.
	 */
	void populateColumns(String tableName)
	{
		try
		{

			xCombo.removeAllItems();
			yCombo.removeAllItems();
			valueCombo.removeAllItems();
			
			Database db = RefractionProject.getInstance().getGeometryDatabase();
			if (db.hasTable(tableName))
			{

				ArrayList<String> names = db.getColumnNames(tableName);
				for (int i=0;i<names.size();i++)
				{
					String name = names.get(i);
					xCombo.addItem(name);
					yCombo.addItem(name);
					valueCombo.addItem(name);
				}
			}
		}
		catch (Exception err)
		{
			ErrorLogger.log(err);
		}
	}

	@Override
	public void itemStateChanged(ItemEvent e)
	{
		try
		{

			// Only table selection changes matter here; they rebuild the column choices, which
			// discards the current X, Y and value selections.
			if (e.getSource() == tableCombo)
			{
				populateColumns(tableCombo.getSelectedItem().toString());
			}
		}
		catch (Exception err)
		{
			ErrorLogger.log(err);
		}
	}
	
	// Grids the selected table's samples and samples the grid at each shot or receiver position.
	Boolean computeValues(Boolean isShot, ModelLayer layer)
	{
		Boolean result = false;
		try
		{
			
			// Passed to queryTable as its limit argument.
			int limit = 50000000;
			String col1 = xCombo.getSelectedItem().toString();
			String col2 = yCombo.getSelectedItem().toString();
			String col3 = valueCombo.getSelectedItem().toString();
			String tab = tableCombo.getSelectedItem().toString();
			
			Database db = RefractionProject.getInstance().getGeometryDatabase();
			DataTable sourceTab = db.queryTable(tab, "select * from "+tab,limit);	
			int rows = sourceTab.getRowCount();
			int x = sourceTab.getColumnIndex(col1);
			int y = sourceTab.getColumnIndex(col2);
			int v = sourceTab.getColumnIndex(col3);
			Grid3D grid;
			// Chooses between two createGrid parameter sets, depending on whether the project is
			// large-scale.
			if (RefractionProject.getInstance().isLargeScale())
				grid = RefractionProject.getInstance().createGrid(300.0, 600.0, 600.0);
			else	
				grid = RefractionProject.getInstance().createGrid(100.0, 200.0, 600.0);
			// The grid is reset and its accumulators cleared before any samples are added; each
			// row then contributes one sample of weight 1.0, with its value narrowed to float.
			grid.initializeDefault();
			grid.clearAccumulators();
			for (int i=0; i < rows; i++)
			{
				grid.addSample(sourceTab.getDouble(i,x), sourceTab.getDouble(i,y), (float) sourceTab.getDouble(i,v), 1.0F);
			}
			// Runs after every sample is added and before any sampleAt call.
			grid.computeGrid(3);
			
			DataTable targetTable;
			double[] output;
			int outCount;
			// Shot results go into getShotValues and receiver results into getReceiverValues. Each
			// array must hold at least as many entries as its table has rows, or the call fails,
			// logs the error and returns false.
			if (isShot)
			{
				targetTable = RefractionProject.getInstance().getShotTable();
				output = layer.getShotValues();
				outCount = targetTable.getRowCount();
			}
			else
			{
				targetTable = RefractionProject.getInstance().getReceiverTable();
				output = layer.getReceiverValues();
				outCount = targetTable.getRowCount();
			}
			// Target positions come from the Easting and Northing columns of the chosen shot or
			// receiver table.
			int coordX = targetTable.getColumnIndex("Easting");
			int coordY = targetTable.getColumnIndex("Northing");

			for (int i=0;i < outCount; i++)
			{
				double newX = targetTable.getDouble(i, coordX);
				double newY = targetTable.getDouble(i, coordY);
				double newV = grid.sampleAt(newX,newY);
				output[i] = newV;
			}
			// Reached only after every target row has been written; any exception leaves the
			// result false.
			result = true;
		}
		catch (Exception err)		
		{
			ErrorLogger.log(err);
		}
		return result;
	}
	
	void applyImport()
	{

		try
		{
			String col1 = xCombo.getSelectedItem().toString();
			String col2 = yCombo.getSelectedItem().toString();
			String col3 = valueCombo.getSelectedItem().toString();			
			String tab = tableCombo.getSelectedItem().toString();
			// These notes are read back by the constructor: the first note is the X column, the
			// second the Y column and the third the table.
			model.getModel().setFirstNote(col1);
			model.getModel().setSecondNote(col2);
			model.getModel().setThirdNote(tab);
			RefractionProject.getInstance().getGeometryDatabase();
			ModelLayer layer = model.getParameter(attribute);
			// Both computations run before the test, so receiver values are still computed when
			// the shot pass fails; the layer is locked only if both returned true.
			Boolean computedShot = computeValues(true, layer);
			Boolean computedReceiver = computeValues(false, layer);
			if ((computedShot) && (computedReceiver))
				layer.setLocked(true);
			else
				layer.setLocked(false);

			
		}
		catch (Exception err)
		{
			ErrorLogger.log(err);
		}

	}
	
	
	@Override
	public void actionPerformed(ActionEvent e)
	{
		try
		{

			// applyImport runs first so the lock state is current when the label is updated;
			// getSettings then captures the updated filled flag in the stored settings.
			if (e.getSource() == importButton)
			{
				applyImport();
				setFilled(model.getParameter(attribute).isLocked());
				LayerStore settings = getSettings();
				model.getParameter(attribute).setStore(settings);
			}
		}
		catch (Exception err)
		{
			ErrorLogger.log(err);
		}
	}
}
