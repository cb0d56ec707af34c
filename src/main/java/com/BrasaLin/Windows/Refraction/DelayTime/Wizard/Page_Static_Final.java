/*
 * Builds the final-datum wizard page from several parts: two editable tables over the model's
 * surface and layer tables, a combo of FinalDatumType descriptions that switches a card panel, and
 * a replacement velocity field. The cards for fixed elevation, fixed depth and database column are
 * keyed by the enum's Description strings, so itemStateChanged can show a card from the combo's
 * selected text. leavePage copies the datum type, selected column name and numeric fields into the
 * StaticsModel. enterPage and reset rebuild the table models from the model's tables. Reload
 * refills the column combo from the project's current version, and applyAndCheck stores the page
 * before calling SurveyTools on the statics column.
 */
package com.BrasaLin.Windows.Refraction.DelayTime.Wizard;

import com.PecosCore.Windows.Shared.GridLayoutWidget;
import com.PecosCore.Windows.Shared.LinearLayoutWidget;
import com.PecosCore.util.ActionBroadcaster;
import com.PecosCore.util.ErrorLogger;
import com.PecosCore.util.NumberParser;
import com.BrasaLin.Data.EditableHeaderTableModel;
import com.BrasaLin.Windows.wizard.WizardPage;
import com.BrasaLin.refraction.StaticsModel;
import com.BrasaLin.survey.RefractionProject;
import com.BrasaLin.survey.SurveyTools;

import java.awt.CardLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.Collections;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;

public class Page_Static_Final extends LinearLayoutWidget implements WizardPage, ActionListener,
	ItemListener
{
	/**
	 * Shared settings model; this page writes the final datum fields and the replacement velocity
	 * into it.
	 */
	protected StaticsModel delayTimeSettings;
	protected JComboBox<String> datumCombo;
	/**
	 * Holds one card per datum type, each named by the type's Description, so the combo's text
	 * picks the card.
	 */
	protected JPanel cardPanel=new JPanel();
	protected CardLayout cardLayout=new CardLayout();

	protected JTextField replacementVelocityField;

	protected GridLayoutWidget columnPanel;
	protected JComboBox<String> columnCombo=new JComboBox<String>();
	protected JButton reloadButton=new JButton("Reload");

    /**
     * The constructor replaces these fields with the ones addTextField returns, so the texts shown
     * at start are 200, 0 and 0, not the initial values here.
     */
    protected JTextField fixedDepthField=new JTextField("200"),smoothRadiusField=new JTextField("0"),fixedElevationField=new JTextField("1000");
    protected LinearLayoutWidget fixedDepthPanel,fixedElevationPanel;


	protected JTable elevationTable=new JTable();
	protected JTable velocityTable=new JTable();

	public Page_Static_Final(StaticsModel inSettings)
	{
		super(Orientation.Vertical,0,null);

		try
		{
			delayTimeSettings=inSettings;

			addComponent(new JLabel("Surface and refractor elevations"),0);
			elevationTable.setShowGrid(true);
			elevationTable.setGridColor(Color.LIGHT_GRAY);
			// The table shows an EditableHeaderTableModel built over the model's surfaceTable. The
			// model is rebuilt on reset and enterPage so the view follows the table the settings
			// hold at that moment.
			elevationTable.setModel(new EditableHeaderTableModel(delayTimeSettings.surfaceTable));
			addComponent(new JScrollPane(elevationTable),11);

			addComponent(new JLabel("Layer velocities"),0);
			velocityTable.setShowGrid(true);
			velocityTable.setGridColor(Color.LIGHT_GRAY);
			velocityTable.setModel(new EditableHeaderTableModel(delayTimeSettings.layerTable));
			addComponent(new JScrollPane(velocityTable),11);

			cardPanel.setLayout(cardLayout);

			columnPanel=new GridLayoutWidget(0,null);
			{
				int theRow=0;
				final JLabel thePrompt=new JLabel("Select column");
				// Row 0 holds the prompt and combo, row 1 the Reload button in column 1, and row 2
				// a spacer label.
				columnPanel.addRow(theRow++,thePrompt,columnCombo);
				reloadButton.addActionListener(this);
				columnPanel.addCell(reloadButton,theRow++,1);
				final JLabel spaceLabel=new JLabel("");
				columnPanel.addCell(spaceLabel,theRow	,0,5,5);
				RefractionProject LocalProject=RefractionProject.getInstance();
 				// The combo is filled once here from the current version's column names and again
 				// on each Reload.
 				ArrayList<String> columnNames=LocalProject.getColumnNames(LocalProject.getCurrentVersionName(),true);
 				for(String columnName : columnNames) columnCombo.addItem(columnName);
			}

			fixedDepthPanel=new LinearLayoutWidget(Orientation.Vertical,0,null);
			fixedElevationPanel=new LinearLayoutWidget(Orientation.Vertical,0,null);

			fixedDepthField=fixedDepthPanel.addTextField("Fixed depth (ft/m)","200",null);
			smoothRadiusField=fixedDepthPanel.addTextField("Smooth radius ( Set < 1 for no smoothing)"+
					"","0",null);
			fixedDepthPanel.addSpacing(10);
			fixedElevationField=fixedElevationPanel.addTextField("Fixed Elevation (ft/m)","0",null);
			fixedElevationPanel.addSpacing(10);

			addSpacing(14);
			// This page is passed as the combo's listener, so selection changes reach
			// itemStateChanged, which switches the card.
			datumCombo=addComboBox("Datum specification:",this);
			// Combo entries follow FinalDatumType.values() order; leavePage relies on this to turn
			// the selected index back into the enum value.
			for (StaticsModel.FinalDatumType value : StaticsModel.FinalDatumType.values())
				datumCombo.addItem(value.Description);
			// Index 0 is selected before any card exists; the show call at the end of the
			// constructor brings the visible card in line with it.
			datumCombo.setSelectedIndex(0);

			cardPanel.add(fixedElevationPanel,StaticsModel.FinalDatumType.FixedElevation.Description);
			cardPanel.add(fixedDepthPanel,StaticsModel.FinalDatumType.FixedDepth.Description);
			cardPanel.add(columnPanel,StaticsModel.FinalDatumType.DatabaseColumn.Description);
			addComponent(cardPanel,10);

			replacementVelocityField=addTextField("Replacement velocity","1000",null);

			addSpacing(14);
			cardLayout.show(cardPanel,(String)datumCombo.getSelectedItem());
		} catch(Exception LocalError)
		{
			ErrorLogger.logError(LocalError);
		}
	}

	@Override
	public void reset()
	{
		try
		{
			// Only the elevation table is rebuilt here; the velocity table is rebuilt on
			// enterPage.
			elevationTable.setModel(new EditableHeaderTableModel(delayTimeSettings.surfaceTable));
		} catch(Exception theError)
		{
			ErrorLogger.logError(theError);
		}
	}

	@Override
	public void actionPerformed(ActionEvent event)
	{
		try
		{
			if(event.getSource()==reloadButton)
			{
				// Clearing first stops names from being added a second time when Reload is pressed
				// again.
				columnCombo.removeAllItems();
				RefractionProject LocalProject=RefractionProject.getInstance();
 				ArrayList<String> columnNames=LocalProject.getColumnNames(LocalProject.getCurrentVersionName(),true);
 				for(String columnName : columnNames) columnCombo.addItem(columnName);
			}
		} catch(Exception theError)
		{
			ErrorLogger.logError(theError);
		}

	}

	protected void applyAndCheck()
	{
		try
		{
			// leavePage runs first so delayTimeSettings holds the current field values, including
			// staticsColumnName, before SurveyTools reads it.
			leavePage();

			SurveyTools.averageColumnInRange(delayTimeSettings.staticsColumnName,-888.0,888.0);
		}catch(Exception theError) {ErrorLogger.logError(theError);};
	}


	@Override
	public void itemStateChanged(ItemEvent event)
	{
		try
		{
			cardLayout.show(cardPanel,(String)datumCombo.getSelectedItem());
		} catch(Exception theError)
		{
			ErrorLogger.logError(theError);
		}
	}

	@Override
	public ActionBroadcaster getNotifier()
	{
		return null;
	}

	@Override
	public boolean canAdvance()
	{
		return true;
	}

	@Override
	public void leavePage()
	{
		try
		{
			int finalDatumIndex= datumCombo.getSelectedIndex();
			// An empty combo gives index -1, which makes the array lookup throw; the catch logs
			// it, and none of the fields below are stored.
			delayTimeSettings.finalDatumType=StaticsModel.FinalDatumType.values()[finalDatumIndex];
			// This runs before the numeric fields are read. With an empty column list,
			// getSelectedItem is null and the column name keeps its previous model value.
			Object selectedColumn=columnCombo.getSelectedItem();
			if(selectedColumn!=null) delayTimeSettings.finalSourceColumnName=selectedColumn.toString();
			// Each numeric field goes through NumberParser with three numbers of its own: 200, 10
			// and 999999 for the velocity, and 0, 0 and 999999 for the smooth radius.
			delayTimeSettings.replacementVelocity=NumberParser.parseDouble(replacementVelocityField,
				200,10,999999);

			delayTimeSettings.finalFixedDepth=NumberParser.parseDouble(fixedDepthField,
					200,-999999,999999);
			delayTimeSettings.finalSmoothRadius=NumberParser.parseDouble(smoothRadiusField,
					0,0,999999);
			delayTimeSettings.finalFixedElevation=NumberParser.parseDouble(fixedElevationField,
					0,-999999,999999);

		} catch(Exception theError)
		{
			ErrorLogger.logError(theError);
		}
	}

	@Override
	public void enterPage()
	{
		try
		{
			// Both table models are rebuilt on entry, so the view reflects whatever tables the
			// model holds when the page opens.
			elevationTable.setModel(new EditableHeaderTableModel(delayTimeSettings.surfaceTable));
			velocityTable.setModel(new EditableHeaderTableModel(delayTimeSettings.layerTable));

			ArrayList<String> LocalList;
			LocalList=SurveyTools.listSharedColumnsWithPrefix("STATICS_");
			Collections.sort(LocalList);
		} catch(Exception theError)
		{
			ErrorLogger.logError(theError);
		}

	}

}
