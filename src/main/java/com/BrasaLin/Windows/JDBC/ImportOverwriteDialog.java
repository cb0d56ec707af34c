/*
 * Fills a value column of a geometry-database table by nearest-neighbour lookup. For each row, it
 * takes the chosen column's value from the closest shot or receiver, ignoring those marked killed.
 * loadColumns fills the source box from the current version's shot and receiver columns, and fills
 * the three coordinate and value boxes from the target table's columns. It runs at construction
 * and again each time showImportDialog opens the dialog. Import runs importValues and closes the
 * dialog only if that succeeds.
 */
package com.BrasaLin.Windows.JDBC;

import com.PecosCore.Data.DataTable;
import com.PecosCore.Windows.Shared.ComboStringListWrapper;
import com.PecosCore.Windows.Shared.GridLayoutWidget;
import com.PecosCore.Windows.Shared.LinearLayoutWidget;
import com.PecosCore.util.ActionBroadcaster;
import com.PecosCore.util.ColumnNames;
import com.PecosCore.util.ErrorLogger;
import com.BrasaLin.database.Database;
import com.BrasaLin.survey.RefractionProject;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;

public class ImportOverwriteDialog extends JDialog implements ActionBroadcaster.ChangeListener2, ActionListener
{
	/**
	 * Name of the geometry-database table whose rows get values. It is also the prefix of its ID
	 * column.
	 */
	protected String 	tableName;
	protected RefractionProject project;
	
	
	protected JButton	closeButton = new JButton("Close");
	protected JButton	importButton = new JButton("Import");
	
	protected ComboStringListWrapper	sourceColumnBox = new ComboStringListWrapper();

	protected ComboStringListWrapper	valueColumnBox = new ComboStringListWrapper();
	protected ComboStringListWrapper	eastingColumnBox = new ComboStringListWrapper();
	protected ComboStringListWrapper	northingColumnBox = new ComboStringListWrapper();

	public ImportOverwriteDialog(String tableName)
	{
		try
		{
			this.tableName = tableName;
			project = RefractionProject.getInstance();

			getContentPane().setLayout(new BorderLayout());

			LinearLayoutWidget layout = new LinearLayoutWidget(LinearLayoutWidget.Orientation.Vertical, 3, null);

			GridLayoutWidget options = layout.addGrid(3, "Select the columns", 0);
			int	row = 0;
			options.addRow(row++, new JLabel("Easting column"), eastingColumnBox);
			options.addRow(row++, new JLabel("Northing column"), northingColumnBox);
			options.addRow(row++, new JLabel("Value column"), valueColumnBox);

			LinearLayoutWidget columns = layout.addLayout(LinearLayoutWidget.Orientation.Vertical, 3, "Select column from shot/receiver tables", 0);			
			columns.addComponent(sourceColumnBox, 0);
		
			// Buttons
			LinearLayoutWidget buttons = new LinearLayoutWidget(LinearLayoutWidget.Orientation.Horizontal, 3, null);
			buttons.addSpacing(10);
			buttons.addComponent(importButton, 0);
			buttons.addComponent(closeButton, 0);
			buttons.addSpacing(10);
			importButton.addActionListener(this);
			closeButton.addActionListener(this);

			getContentPane().add(layout, BorderLayout.CENTER);
			getContentPane().add(buttons, BorderLayout.SOUTH);

			setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
			setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);
			// pack() runs before the boxes are filled, and the width is then increased by 200
			// pixels.
			pack();

			// load the column names into the combo boxes
			loadColumns();
			setSize(getSize().width + 200,getSize().height);
			setTitle("Overwrite using imported data");
			setLocationRelativeTo(null);
		}
		catch (Exception ex)
		{
			ErrorLogger.log(ex);
		}
	}
	
	
	public void showImportDialog()
	{
		try
		{
			// Anything that escapes loadColumns is ignored so the dialog still opens with whatever
			// lists it already had.
			try
			{
				loadColumns();
			}
			catch (Exception ex)
			{
			}
			
			setVisible(true);
			requestFocus();
		}
		catch (Exception ex)
		{
			ErrorLogger.log(ex);
		}
	}
		
	
	protected void loadColumns()
	{
		try
		{
			String version = project.getCurrentVersionName();
			
			// The source list uses the combined shot and receiver column names of the current
			// version. importValues looks this name up in both tables.
			ArrayList<String>	columns = project.getColumnNames(version, true);			
			sourceColumnBox.setItems(columns);

			columns = project.getGeometryDatabase().getColumnNames(tableName);
			valueColumnBox.setItems(columns);
			eastingColumnBox.setItems(columns);
			northingColumnBox.setItems(columns);
		}
		catch (Exception ex)
		{
			ErrorLogger.log(ex);
		}
	}
	
	
	/**
	 * Returns the project's geometry database, or null after logging if it cannot be obtained.
	 */
	protected Database getDatabase()
	{
		try
		{
			return (RefractionProject.getInstance().getGeometryDatabase());
		}
		catch (Exception ex)
		{
			ErrorLogger.log(ex);
			return (null);
		}
	}
	
	
	/**
	 * No change events are handled here.
	 */
	public void onChange(Object sender, Object object)
	{
	}
		
	
	/**
	 * Sets each imported row's value to the value of the nearest shot or receiver.
	 */
	protected boolean importValues()
	{
		try
		{
			String sourceName = sourceColumnBox.getSelectedString();
			String valueName = valueColumnBox.getSelectedString();
			String eastingName = eastingColumnBox.getSelectedString();
			String northingName = northingColumnBox.getSelectedString();
			
			// The ID column is selected along with easting, northing and value. Only the value
			// column is written back later.
			String query = String.format("SELECT %s, %s, %s, %s FROM %s", eastingName, northingName, valueName, tableName + "ID", tableName);			
			DataTable	parentTable = project.getGeometryDatabase().queryTable(tableName, query, ColumnNames.DEFAULT);
			int parentEastingIndex = parentTable.getColumnIndex(eastingName);
			int parentNorthingIndex = parentTable.getColumnIndex(northingName);
			int parentValueIndex = parentTable.getColumnIndex(valueName);
			
			DataTable	shotTable = project.getShotTable();
			int shotEastingIndex = shotTable.getColumnIndex("Easting");
			int shotNorthingIndex = shotTable.getColumnIndex("Northing");

			int shotValueIndex = shotTable.getColumnIndex(sourceName);
			int shotKilledIndex = shotTable.getColumnIndex("Killed");

			DataTable	receiverTable = project.getReceiverTable();
			int receiverEastingIndex = receiverTable.getColumnIndex("Easting");
			int receiverNorthingIndex = receiverTable.getColumnIndex("Northing");
			int receiverValueIndex = receiverTable.getColumnIndex(sourceName);
			int receiverKilledIndex = receiverTable.getColumnIndex("Killed");

			double	distance, smallestDistance;
			double	easting, northing, value;			
			double	shotEasting, shotNorthing;
			double	receiverEasting, receiverNorthing;			
			
			// Each row starts with value 0, so a row with no live shot or receiver in range gets
			// 0.
			for (int row = 0; row < parentTable.getRowCount(); row++)
			{
				value = 0;
				// 1E50 is larger than any real squared distance, so the first live shot or
				// receiver always becomes the initial nearest.
				smallestDistance = 1E50;
				
				easting = parentTable.getDouble(row, parentEastingIndex);
				northing = parentTable.getDouble(row, parentNorthingIndex);

				for (int row2 = 0; row2 < shotTable.getRowCount(); row2++)
				{
					// A nonzero Killed value excludes that shot from the search.
					if (shotTable.getDouble(row2, shotKilledIndex) != 0)
						continue;
					shotEasting = shotTable.getDouble(row2, shotEastingIndex);
					shotNorthing = shotTable.getDouble(row2, shotNorthingIndex);

					// Squared distance is compared directly: skipping the square root keeps the
					// same order. Example: for a point at (0,0), a shot at (3,4) scores 25 and a
					// receiver at (1,1) scores 2, so the receiver's value wins.
					distance = (easting - shotEasting) * (easting - shotEasting) + (northing - shotNorthing) * (northing - shotNorthing);
					if (distance < smallestDistance)
					{
						smallestDistance = distance;
						value = shotTable.getDouble(row2, shotValueIndex);
					}
				}

				// Receivers are searched after shots and must be strictly closer to replace a
				// shot. On an exact tie, the shot, or the earlier row, keeps the match.
				for (int row2 = 0; row2 < receiverTable.getRowCount(); row2++)
				{
					if (receiverTable.getDouble(row2, receiverKilledIndex) != 0)
						continue;
					receiverEasting = receiverTable.getDouble(row2, receiverEastingIndex);
					receiverNorthing = receiverTable.getDouble(row2, receiverNorthingIndex);

					distance = (easting - receiverEasting) * (easting - receiverEasting) + (northing - receiverNorthing) * (northing - receiverNorthing);
					if (distance < smallestDistance)
					{
						smallestDistance = distance;
						value = receiverTable.getDouble(row2, receiverValueIndex);
					}
				}
				parentTable.setDouble(row, parentValueIndex, value);
			}
			// Only the value column is saved. true tells actionPerformed to close the dialog,
			// while false, returned after logging, keeps it open.
			project.getGeometryDatabase().saveColumn(parentTable, valueName);
			return (true);
		}
		catch (Exception ex)
		{
			ErrorLogger.log(ex);
			return (false);
		}
	}
	
	
	@Override
	public void actionPerformed(ActionEvent e)
	{
		try
		{
			if (e.getSource() == importButton)
			{
				// On failure the dialog stays open so the user can change the columns and retry.
				if (!importValues())
				{
					return;
				}
				dispose();
			}
			else if (e.getSource() == closeButton)
			{
				dispose();
			}
		}
		catch (Exception ex)
		{
			ErrorLogger.log(ex);
		}
	}
	
	
}
