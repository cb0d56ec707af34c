/*
 * Shows the intermediate surface table and the layer velocity table from the shared
 * DatumStaticsModel, and collects the final datum type, replacement velocity, fixed depth with a
 * smoothing radius, and fixed elevation. The datum combo's description strings double as
 * CardLayout keys, so the combo selection chooses which parameter panel is visible. leavePage maps
 * the combo index straight onto FinalDatumType.values() and parses every field into the model,
 * whichever datum type is chosen. enterPage rebuilds both table models, so the tables reflect what
 * earlier pages put into the model.
 */
package com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard;

import com.PecosCore.Windows.Shared.LinearLayoutWidget;
import com.PecosCore.util.ActionBroadcaster;
import com.PecosCore.util.ErrorLogger;
import com.PecosCore.util.NumberParser;
import com.BrasaLin.Data.EditableHeaderTableModel;
import com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard.DatumStaticsModel.FinalDatumType;
import com.BrasaLin.Windows.wizard.WizardPage;
import com.BrasaLin.survey.RefractionProject;
import com.BrasaLin.survey.SurveyTools;

import java.awt.CardLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Collections;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;

//-------------------------------------------------------------------------------------------
//Wizard page to set the final datum and the replacement velocity for the statics
//-------------------------------------------------------------------------------------------
public class Page_IMB_Static_Final extends LinearLayoutWidget implements WizardPage, ActionListener, ItemListener
{
	/**
	 * Supplies the two tables shown and receives the final datum settings in leavePage.
	 */
	protected DatumStaticsModel model;

	protected JComboBox<String> datumCombo;
	protected JPanel cardPanel = new JPanel();
	protected CardLayout cards = new CardLayout();
	protected JTextField replacementVelocityField;

	protected LinearLayoutWidget fixedDepthPanel;
	protected JTextField fixedDepthField = new JTextField("200");
	
	protected JTextField smoothRadiusField = new JTextField("0");

	protected LinearLayoutWidget fixedElevationPanel;
	protected JTextField fixedElevationField = new JTextField("1000");

	protected JTable surfaceTable = new JTable();
	protected JTable velocityTable = new JTable();

	public Page_IMB_Static_Final(DatumStaticsModel newModel)
	{
		super(LinearLayoutWidget.Orientation.Vertical, 0, null);

		try
		{
			model = newModel;

			this.addComponent(new JLabel("Surface and refractor elevations"), 0);
			surfaceTable.setShowGrid(true);
			surfaceTable.setGridColor(Color.LIGHT_GRAY);

			surfaceTable.setModel(new EditableHeaderTableModel(model.intermediateTable));

			JScrollPane surfaceScroller = new JScrollPane(surfaceTable);
			this.addComponent(surfaceScroller, 11);

			this.addComponent(new JLabel("Layer velocities"), 0);
			velocityTable.setShowGrid(true);
			velocityTable.setGridColor(Color.LIGHT_GRAY);
			velocityTable.setModel(new EditableHeaderTableModel(model.layerTable));

			JScrollPane velocityScroller = new JScrollPane(velocityTable);
			this.addComponent(velocityScroller, 11);

			cardPanel.setLayout(cards);

			fixedDepthPanel = new LinearLayoutWidget(LinearLayoutWidget.Orientation.Vertical, 0, null);
			fixedElevationPanel = new LinearLayoutWidget(LinearLayoutWidget.Orientation.Vertical, 0, null);

			// The field returned here replaces the one created at declaration, so the default on
			// screen is the text passed to addTextField: 0 for the fixed elevation, not 1000.
			fixedDepthField = fixedDepthPanel.addTextField("Fixed depth (ft/m)", "200", null);
			smoothRadiusField = fixedDepthPanel.addTextField("Smooth radius ( Set < 1 for no smoothing)", "0", null);
			fixedDepthPanel.addSpacing(10);

			fixedElevationField = fixedElevationPanel.addTextField("Fixed Elevation (ft/m)", "0", null);
			fixedElevationPanel.addSpacing(10);

			this.addSpacing(14);

			// Entries are added in FinalDatumType.values() order, which leavePage relies on to
			// turn the selected index back into a type.
			datumCombo = this.addComboBox("Datum specification:", this);
			for (FinalDatumType finalDatum: FinalDatumType.values())
				datumCombo.addItem(finalDatum.Description);

			datumCombo.setSelectedIndex(0);

			// Cards are keyed by the same Description strings the combo shows, so the selected
			// text names the card to display; a description with no card leaves the current card
			// showing.
			cardPanel.add(fixedElevationPanel,FinalDatumType.FixedElevation.Description);
			cardPanel.add(fixedDepthPanel,FinalDatumType.FixedDepth.Description);

			this.addComponent(cardPanel, 10);

			// Replacement velocity is outside the card panel, so it stays visible for every datum
			// type.
			replacementVelocityField = this.addTextField("Replacement velocity", "1000", null);
			
			this.addSpacing(14);
			RefractionProject.getInstance();
			
			cards.show(cardPanel, (String) datumCombo.getSelectedItem());
		}
		catch (Exception e)
		{
			ErrorLogger.log(e);
		}
	}

	@Override
	public void reset()
	{
		try
		{
			// reset refreshes only the surface table; enterPage rebuilds both tables.
			surfaceTable.setModel( new EditableHeaderTableModel(model.intermediateTable) );
		}
		catch (Exception e)
		{
			ErrorLogger.log(e);
		}
	}

	@Override
	public void actionPerformed(ActionEvent actionEvent)
	{
	}

	protected void validateStatics()
	{
		try
		{
			this.leavePage();
			// Stores the current field values in the model first, so the averaging works on the
			// column name the model holds now.
			SurveyTools.averageColumnInRange(model.staticsColumnName, -888.0, 888.0);
		}
		catch (Exception e)
		{
			ErrorLogger.log(e);
		}
	}

	@Override
	public void itemStateChanged(ItemEvent arg0)
	{
		try
		{
			// The selected combo text is the card key registered in the constructor.
			cards.show(cardPanel, (String) datumCombo.getSelectedItem());
		}
		catch (Exception exception)
		{
			ErrorLogger.log(exception);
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
			int sel = datumCombo.getSelectedIndex();
			// Valid only while the combo order matches FinalDatumType.values(), as the constructor
			// sets it up.
			model.finalDatumType = FinalDatumType.values()[sel];

			// All four values are parsed whatever datum type is selected, so the model also keeps
			// values from the hidden card; the last two arguments bound each result.
			model.replacementVelocity = NumberParser.parseDouble(replacementVelocityField, 200.0, 10.0, 999999.0 );
			model.finalDepth = NumberParser.parseDouble(fixedDepthField, 200.0, -999999.0, 999999.0);
			model.finalSmoothRadius = NumberParser.parseDouble(smoothRadiusField, 0.0, 0.0, 999999.0);
			model.finalElevation = NumberParser.parseDouble(fixedElevationField, 0.0, -999999.0, 999999.0);
		}
		catch (Exception e)
		{
			ErrorLogger.log(e);
		}
	}

	@Override
	public void enterPage()
	{
		try
		{
			// New table models on every entry pick up the latest contents of intermediateTable and
			// layerTable.
			this.surfaceTable.setModel( new EditableHeaderTableModel(this.model.intermediateTable) );
			this.velocityTable.setModel( new EditableHeaderTableModel(this.model.layerTable) );

			Collections.sort(SurveyTools.listSharedColumnsWithPrefix("STATICS_"));
		}
		catch (Exception exception)
		{
			ErrorLogger.log(exception);
		}
	}
}
