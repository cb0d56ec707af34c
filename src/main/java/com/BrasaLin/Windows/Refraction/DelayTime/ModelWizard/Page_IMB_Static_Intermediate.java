/*
 * Collects how the intermediate datum for the statics is defined and stores it in the shared
 * DatumStaticsModel, while showing the surface and layer elevation table. A combo of
 * IntermediateDatumType descriptions picks one of four parameter cards: fixed elevation, fixed
 * depth, a chosen layer surface with optional smoothing, or a smoothed surface with a downward
 * shift. reset fills the layer combo from the model's layers and needs to run before leavePage,
 * which turns the layer index into a refractor number and parses every field into the model. The
 * smooth checkbox and actionPerformed keep the layer smoothing fields and the model's layer
 * smoothing values in step.
 */
package com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard;

import com.PecosCore.Windows.Shared.GridLayoutWidget;
import com.PecosCore.Windows.Shared.LinearLayoutWidget;
import com.PecosCore.util.ActionBroadcaster;
import com.PecosCore.util.ErrorLogger;
import com.PecosCore.util.NumberParser;
import com.BrasaLin.Data.EditableHeaderTableModel;
import com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard.DatumStaticsModel.IntermediateDatumType;
import com.BrasaLin.Windows.wizard.WizardPage;

import java.awt.CardLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;

//-------------------------------------------------------------------------------------------
//Wizard page to set the intermediate datum for the statics
//-------------------------------------------------------------------------------------------
public class Page_IMB_Static_Intermediate extends LinearLayoutWidget implements WizardPage, ActionListener, ItemListener
{
	protected DatumStaticsModel model;

	protected JComboBox<String> datumCombo;
	protected JPanel cardPanel = new JPanel();
	protected CardLayout cards = new CardLayout();

	/**
	 * Card for the smoothed-surface datum, holding a smoothing radius and a downward shift.
	 */
	protected GridLayoutWidget smoothPanel;
	protected JTextField smoothRadiusField = new JTextField("1000");
	protected JTextField downwardShiftField  = new JTextField("500");

	/**
	 * Card for the layer-surface datum, holding the layer choice and smoothing settings that are
	 * editable only while the smooth checkbox is ticked.
	 */
	protected GridLayoutWidget layerPanel;
	protected JComboBox<String> layerCombo = new JComboBox<String>();
	protected JCheckBox smoothCheckBox = new JCheckBox("Smooth layer surface");
	/**
	 * Placeholder text shown while smoothing is off; actionPerformed swaps it for the model's
	 * values when smoothing is turned on.
	 */
	protected JTextField layerSmoothRadiusField = new JTextField("Only used if smoothing");
	protected JTextField layerDownwardShiftField = new JTextField("Only used if smoothing");
	protected boolean smoothingActive = false; // true while the layer smoothing fields hold values to be saved

	protected LinearLayoutWidget fixedDepthPanel;
	protected JTextField fixedDepthField = new JTextField("200");

	protected LinearLayoutWidget fixedElevationPanel;
	protected JTextField fixedElevationField = new JTextField("1000");

	protected JTable surfaceTable = new JTable();

	public Page_IMB_Static_Intermediate(DatumStaticsModel newModel)
	{
		super(LinearLayoutWidget.Orientation.Vertical, 3, null);

		try
		{
			model = newModel;

			this.addComponent(new JLabel("Surface and layer elevations"), 0);
			surfaceTable.setShowGrid(true);
			surfaceTable.setGridColor(Color.LIGHT_GRAY);

			surfaceTable.setModel(new EditableHeaderTableModel(model.intermediateTable));

			JScrollPane surfaceScroller = new JScrollPane(surfaceTable);
			this.addComponent(surfaceScroller, 11);

			cardPanel.setLayout(cards);

			smoothPanel = new GridLayoutWidget(0, null);
			int row = 0;
			smoothPanel.addRow(row++,new JLabel("Smooth radius"),smoothRadiusField);
			smoothPanel.addRow(row++,new JLabel("Downward shift"),downwardShiftField);
			smoothPanel.addCell(new JLabel(""), row, 0, 5.0, 5.0);

			layerPanel = new GridLayoutWidget(0, null);
			fixedDepthPanel = new LinearLayoutWidget(LinearLayoutWidget.Orientation.Vertical, 0, null);
			fixedElevationPanel = new LinearLayoutWidget(LinearLayoutWidget.Orientation.Vertical, 0, null);

			// Replaces the field created at declaration, so the fixed depth starts at 200 and the
			// fixed elevation below starts at 0, not 1000.
			fixedDepthField = fixedDepthPanel.addTextField("Fixed depth (ft/m)", "200", null);
			fixedDepthPanel.addSpacing(10);

			fixedElevationField = fixedElevationPanel.addTextField("Fixed Elevation (ft/m)", "0", null);
			fixedElevationPanel.addSpacing(10);

			int row1 = 0;
			layerPanel.addRow(row1++,new JLabel("Select Layer"),layerCombo);
			layerPanel.addRow(row1++,new JLabel(" "), smoothCheckBox);
			layerPanel.addRow(row1++,new JLabel("Smooth radius"),layerSmoothRadiusField);
			layerPanel.addRow(row1++,new JLabel("Downward shift"),layerDownwardShiftField);
			layerPanel.addCell(new JLabel(""), row1, 0, 5.0, 5.0);

			// Starts unticked, so both layer smoothing fields begin disabled and showing their
			// placeholder text.
			smoothCheckBox.setSelected(false);
			smoothCheckBox.addActionListener(this);
			layerSmoothRadiusField.setEnabled(smoothCheckBox.isSelected() ? true : false);
			layerDownwardShiftField.setEnabled(smoothCheckBox.isSelected() ? true : false);

			this.addSpacing(10);

			datumCombo = this.addComboBox("Datum specification:", this);
			// Entries are added in IntermediateDatumType.values() order, which leavePage uses to
			// map the selected index back to a type.
			for (IntermediateDatumType intermediateDatum: IntermediateDatumType.values())
				datumCombo.addItem(intermediateDatum.Description);

			datumCombo.setSelectedIndex(0);

			cardPanel.add(fixedElevationPanel,IntermediateDatumType.FixedElevation.Description);
			cardPanel.add(fixedDepthPanel,IntermediateDatumType.FixedDepth.Description);
			// Each card is keyed by the Description its combo entry shows, so itemStateChanged can
			// show the card named by the selected text.
			cardPanel.add(layerPanel,IntermediateDatumType.LayerSurface.Description);
			cardPanel.add(smoothPanel,IntermediateDatumType.Surface.Description);

			this.addComponent(cardPanel, 10);
			cards.show(cardPanel, (String) datumCombo.getSelectedItem());
		}
		catch (Exception e)
		{
			ErrorLogger.log(e);
		}
	}

	@Override
	public void actionPerformed(ActionEvent actionEvent)
	{
		// First store the smoothing field values in the model if the fields were in use,
		// then set the text and enabled state of the smoothing fields from the smooth checkbox
		try
		{
			if (actionEvent.getSource() == smoothCheckBox)
			{
				// If smoothing was active, store the text field values in the model
				if(smoothingActive)
				{
					// Saving before the text is replaced keeps what the user typed: entering 250
					// and then turning smoothing off stores 250.0 in the model, and turning it
					// back on shows 250.0 again.
					model.layerSmoothRadius = NumberParser.parseDouble(layerSmoothRadiusField,100.0, 1.0, 999999.0);
					model.layerPushDown = NumberParser.parseDouble(layerDownwardShiftField,0.0,-9999.0,999999.0);
				}
				
				// Clear the text fields when smoothing is turned off, else show the values saved in the model
				if(smoothCheckBox.isSelected() == false)
				{
					layerSmoothRadiusField.setText("Only used if smoothing");
					layerDownwardShiftField.setText("Only used if smoothing");
					smoothingActive = false;					
				}
				else
				{
					layerSmoothRadiusField.setText(Double.toString(model.layerSmoothRadius));
					layerDownwardShiftField.setText(Double.toString(model.layerPushDown));
					smoothingActive = true;
				}

				// Set text fields enabled via checkbox value
				layerSmoothRadiusField.setEnabled(smoothCheckBox.isSelected() ? true : false);
				layerDownwardShiftField.setEnabled(smoothCheckBox.isSelected() ? true : false);
			}
		}
		catch (Exception exception)
		{
			ErrorLogger.log(exception);
		}
	}

	@Override
	public void reset()
	{
		try
		{
			// A fresh table model picks up the current contents of intermediateTable.
			surfaceTable.setModel( new EditableHeaderTableModel(model.intermediateTable) );

			// Cleared first so repeated resets do not list the layers twice.
			layerCombo.removeAllItems();

			RefractionModel refractionModel = model.getModel();
			int layerCount = refractionModel.getLayerCount();
			// Lists every layer except the last, so a model with 3 layers gives 2 entries.
			for(int layerIndex = 0; layerIndex < layerCount - 1; ++layerIndex)
			{
				String layerName = refractionModel.getLayer(layerIndex).getLayerName();
				layerCombo.addItem(layerName);
			}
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
			// The selected text is the card key registered in the constructor.
			cards.show(cardPanel, (String) datumCombo.getSelectedItem());
		}
		catch (Exception exception)
		{
			ErrorLogger.log(exception);
		}
	}

	@Override
	public void enterPage()
	{
		try
		{
			surfaceTable.setModel( new EditableHeaderTableModel(model.intermediateTable) );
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
			// Depends on the combo entries having been added in IntermediateDatumType.values()
			// order.
			model.intermediateDatumType = IntermediateDatumType.values()[sel];

			model.intermediateDepth = NumberParser.parseDouble(fixedDepthField, 200.0, -999999.0, 999999.0);
			model.intermediateDatumElevation = NumberParser.parseDouble(fixedElevationField, 0.0, -999999.0, 999999.0);

			// Adds 1 so the first listed layer, index 0, becomes refractor 1; with an empty layer
			// combo the index is -1 and the result is 0.
			model.refractorNumber = 1 + layerCombo.getSelectedIndex();

			model.smoothLayerSurface = smoothCheckBox.isSelected();
			// The layer smoothing fields are parsed whether or not smoothing is ticked, and while
			// it is unticked they hold placeholder text; smoothLayerSurface records whether these
			// values apply.
			model.layerSmoothRadius = NumberParser.parseDouble(layerSmoothRadiusField,100.0,1.0,999999.0);
			model.layerPushDown = NumberParser.parseDouble(layerDownwardShiftField,0.0,0.0,999999.0);

			// Values from the smoothed-surface card are stored whichever datum type is selected.
			model.surfaceSmoothRadius = NumberParser.parseDouble(smoothRadiusField,100.0,1.0,999999.0);
			model.surfacePushDown = NumberParser.parseDouble(downwardShiftField,0.0,0.0,999999.0);
		}
		catch (Exception e)
		{
			ErrorLogger.log(e);
		}
	}
}
