/*
 * Wizard page for editing where the elevation, coordinate and time scalars sit in the header and
 * which numeric type each uses. Each ScalarRow ties one text field and one type combo to a
 * dictionary entry. enterPage looks the three entries up in the wizard state's dictionary and
 * loads them into the rows, and leavePage writes the edited values back into those entries.
 * canAdvance always returns true, so the page never blocks the wizard.
 */
package com.BrasaLin.Windows.Refraction.Import.WizardSegy;

import com.PecosCore.util.ActionBroadcaster;
import com.PecosCore.util.ErrorLogger;
import com.PecosCore.Data.DataType;
import com.PecosCore.io.segy.PreStackDictionary;
import com.PecosCore.util.NumberParser;
import com.PecosCore.Windows.Shared.GridLayoutWidget;
import com.PecosCore.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Windows.wizard.WizardPage;

import javax.swing.BorderFactory;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JTextField;

public class Page_SegyWiz_Scalars extends LinearLayoutWidget implements WizardPage, ActionBroadcaster.ChangeListener2
{
	/**
	 * Edits one dictionary entry: entry is null until load is called, and save writes into
	 * whichever entry load last stored.
	 */
	protected class ScalarRow
	{
		public PreStackDictionary.Entry entry;
		public JTextField offsetField = new JTextField("");
		public JComboBox<String> typeCombo = new JComboBox<String>();

		public ScalarRow()
		{
			// The combo index is used directly as a DataType ordinal in both load and save, so
			// these items must stay in the same order as the first three DataType constants.
			typeCombo.addItem(DataType.Short.Description);
			typeCombo.addItem(DataType.Int.Description);
			typeCombo.addItem(DataType.Float.Description);
		}

		public void load(PreStackDictionary.Entry entry)
		{
			this.entry = entry;
			// The field shows a 1-based byte position while entry.offset is 0-based; a stored
			// offset of 0 is shown as 1.
			offsetField.setText(Integer.toString(1 + entry.offset));
			typeCombo.setSelectedIndex(entry.dataType.ordinal());
		}

		public void save()
		{
			// Undoes the +1 from load, so a field showing 189 stores offset 188; if load never
			// ran, entry is null and this assignment throws.
			entry.offset = NumberParser.parseInt(offsetField, 1, 1, 237) - 1;
			entry.dataType = DataType.values()[typeCombo.getSelectedIndex()];
		}
	}

	/**
	 * Only the dictionary of this state is used, and enterPage reads it again each time, so a
	 * dictionary replaced after construction is still picked up.
	 */
	protected SegyWizardState wizardState;

	@Override
	public ActionBroadcaster getNotifier()
	{
		return null;
	}

	protected JLabel spacerLabel = new JLabel(" ");

	/**
	 * Built in the constructor with empty fields; they show real values only after enterPage.
	 */
	protected ScalarRow elevationRow;
	protected ScalarRow coordRow;
	protected ScalarRow timeRow;

	public Page_SegyWiz_Scalars(SegyWizardState wizardState)
	{
		super(Orientation.Vertical, 3, null);

		try
		{
			this.wizardState = wizardState;

			PreStackDictionary dict = this.wizardState.dictionary;

			JLabel introLabel = new JLabel("<HTML>The header locations of the coordinate, elevation and time scalars almost always follow the SEG-Y standard, so you probably don't need to modify anything on this page. Please see the SEG standards documents (free online at www.seg.org) for a complete explanation.</HTML>");
			introLabel.setBorder(BorderFactory.createRaisedBevelBorder());
			addComponent(introLabel, 0);

			addSpacing(30);
			elevationRow = new ScalarRow();
			coordRow = new ScalarRow();
			timeRow = new ScalarRow();

			// Row 0 holds the column headings in columns 1 and 2; each later row puts its label in
			// column 0, the offset field in column 1 and the type combo in column 2.
			GridLayoutWidget grid = addGrid(0, 0);
			int row = 0;

			grid.addCell(new JLabel("Byte offset"), row, 1, 1.0, 8.0);
			grid.addCell(new JLabel("Data type"), row, 2, 1.0, 8.0);
			row++;

			grid.addCell(new JLabel("Elevation scalar"), row, 0, 1.0, 1.0);
			grid.addCell(elevationRow.offsetField, row, 1, 1.0, 8.0);
			grid.addCell(elevationRow.typeCombo, row, 2, 1.0, 8.0);
			row++;

			grid.addCell(new JLabel("Coordinate scalar"), row, 0, 1.0, 1.0);
			grid.addCell(coordRow.offsetField, row, 1, 1.0, 8.0);
			grid.addCell(coordRow.typeCombo, row, 2, 1.0, 8.0);
			row++;

			grid.addCell(new JLabel("Time scalar"), row, 0, 1.0, 1.0);
			grid.addCell(timeRow.offsetField, row, 1, 1.0, 8.0);
			grid.addCell(timeRow.typeCombo, row, 2, 1.0, 8.0);

			addComponent(spacerLabel, 0);
			addSpacing(10);
		}
		catch (Exception caught)
		{
			// A failure here is only logged, so the page keeps whatever components were added
			// before it.
			ErrorLogger.logException(caught);
		}
	}

	@Override
	public void onChange(Object eventSource, Object eventArgs)
	{
		try
		{
			canAdvance();
		}
		catch (Exception caught)
		{
			ErrorLogger.logException(caught);
		}
	}

	/**
	 *****************************************************************************************************************************************************************
	 * This page has nothing to validate, so it always allows advancing.
	 */
	@Override
	public boolean canAdvance()
	{
		return true;
	}

	/**
	 *****************************************************************************************************************************************************************
	 * This function makes sure all of the page state has been stored in the wizard state structure.
	 */
	@Override
	public void leavePage()
	{
		try
		{
			// The three saves share one try block, so if one throws, the rows after it are not
			// written back.
			elevationRow.save();
			coordRow.save();
			timeRow.save();
		}
		catch (Exception caught)
		{
			ErrorLogger.logException(caught);
		}
	}

	@Override
	public void reset()
	{
	}

	/**
	 *****************************************************************************************************************************************************************
	 * This function gets called when the user enters the page, and syncronizes the displays with the wizard state.
	 */
	@Override
	public void enterPage()
	{
		try
		{
			canAdvance();

			PreStackDictionary dict = wizardState.dictionary;

			// The three loads share one try block, so an exception for one row leaves that row and
			// the rows after it showing their previous values.
			elevationRow.load(dict.findEntry("None", "SegyScalar_Elevation"));
			coordRow.load(dict.findEntry("None", "SegyScalar_Coord"));
			timeRow.load(dict.findEntry("None", "SegyScalar_Time"));
		}
		catch (Exception caught)
		{
			ErrorLogger.logException(caught);
		}
	}
}
