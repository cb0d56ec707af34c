/*
 * Builds the intermediate-datum wizard page from an elevation table over the model's surface
 * table, a combo of IntermediateDatumType descriptions, and a card panel. The panel has five
 * cards: fixed elevation, fixed depth, refractor surface, surface and database column. The
 * refractor card lists refractors that reset builds from layerCount, and a checkbox enables two
 * smoothing fields. actionPerformed uses the smoothingActive flag to keep those fields' text and
 * the model's smoothing values in step. leavePage writes the values of all cards into the
 * StaticsModel, whichever card is shown, so hidden cards still pass on their current text.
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

import java.awt.CardLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;

public class Page_Static_Intermediate extends LinearLayoutWidget implements WizardPage,
	ActionListener, ItemListener
{
	protected StaticsModel delayTimeSettings;
	protected JComboBox<String> datumCombo;
	protected JPanel cardPanel=new JPanel();
	/**
	 * Cards are named by each type's Description, so the combo's selected text picks the card to
	 * show.
	 */
	protected CardLayout cardLayout=new CardLayout();

	protected GridLayoutWidget columnPanel;
	protected JComboBox<String> columnCombo=new JComboBox<>();
	protected JButton reloadButton=new JButton("Reload");

	protected GridLayoutWidget surfacePanel;
	/**
	 * Used directly in the surface card and not replaced, so that card starts with 1000 and 500.
	 */
	protected JTextField smoothRadiusField=new JTextField("1000");
    protected JTextField downwardShiftField=new JTextField("500");

	protected GridLayoutWidget refractorSmoothPanel;
	protected JComboBox<String> refractorCombo;
	protected JCheckBox smoothCheckBox;
	protected JTextField smoothingRadiusField;
	protected JTextField smoothingShiftField;
	/**
	 * True while the smoothing fields hold numbers rather than the placeholder text;
	 * actionPerformed checks it to decide whether to save the fields before changing their text.
	 */
	protected boolean smoothingActive;

    /**
     * Replaced in the constructor by the fields addTextField returns, so the cards start at 200
     * and 0.
     */
    protected JTextField fixedDepthField=new JTextField("200"),fixedElevationField=new JTextField("1000");
    protected LinearLayoutWidget fixedDepthPanel,fixedElevationPanel;

	protected JTable elevationTable=new JTable();

	public Page_Static_Intermediate(StaticsModel inSettings)
	{
		super(Orientation.Vertical,3,null);

		// These four components are created before the try, so they exist even if building the
		// layout throws.
		refractorCombo=new JComboBox<>();
		smoothCheckBox=new JCheckBox("Smooth refractor surface");
		smoothingRadiusField=new JTextField("Only used if smoothing");
		smoothingShiftField=new JTextField("Only used if smoothing");
		smoothingActive=false;


		try
		{
			delayTimeSettings=inSettings;

			addComponent(new JLabel("Surface and refractor elevations"),0);
			elevationTable.setShowGrid(true);
			elevationTable.setGridColor(Color.LIGHT_GRAY);
			elevationTable.setModel(new EditableHeaderTableModel(delayTimeSettings.surfaceTable));
			addComponent(new JScrollPane(elevationTable),11);

			cardPanel.setLayout(cardLayout);


			surfacePanel=new GridLayoutWidget(0,null);
			{
				int theRow=0;
				final JLabel thePrompt=new JLabel("Smooth radius");
				surfacePanel.addRow(theRow++,thePrompt,smoothRadiusField);
				final JLabel theDownwardShift=new JLabel("Downward shift");
				surfacePanel.addRow(theRow++,theDownwardShift,downwardShiftField);
				final JLabel spaceLabel=new JLabel("");
				surfacePanel.addCell(spaceLabel,theRow	,0,5,5);
			}

			refractorSmoothPanel=new GridLayoutWidget(0,null);

			fixedDepthPanel=new LinearLayoutWidget(Orientation.Vertical,0,null);
			fixedElevationPanel=new LinearLayoutWidget(Orientation.Vertical,0,null);

			fixedDepthField=fixedDepthPanel.addTextField("Fixed depth (ft/m)","200",null);
			fixedDepthPanel.addSpacing(10);
			fixedElevationField=fixedElevationPanel.addTextField("Fixed Elevation (ft/m)","0",null);
			fixedElevationPanel.addSpacing(10);

			{
				int theRow=0;
				final JLabel theRefractor=new JLabel("Refractor");
				refractorSmoothPanel.addRow(theRow++,theRefractor,refractorCombo);
				final JLabel thePrompt=new JLabel(" ");
				refractorSmoothPanel.addRow(theRow++,thePrompt,smoothCheckBox);
				final JLabel theRadius=new JLabel("Smooth radius");
				refractorSmoothPanel.addRow(theRow++,theRadius,smoothingRadiusField);
				final JLabel theDownwardShift=new JLabel("Downward shift");
				refractorSmoothPanel.addRow(theRow++,theDownwardShift,smoothingShiftField);
				final JLabel spaceLabel=new JLabel("");
				refractorSmoothPanel.addCell(spaceLabel,theRow	,0,5,5);
				// The box starts unchecked, so both smoothing fields start disabled and show the
				// placeholder text.
				smoothCheckBox.setSelected(false);
				// An action listener is used, so the toggle handling in actionPerformed runs on
				// each click.
				smoothCheckBox.addActionListener(this);
				smoothingRadiusField.setEnabled(smoothCheckBox.isSelected());
				smoothingShiftField.setEnabled(smoothCheckBox.isSelected());
			}

			columnPanel=new GridLayoutWidget(0,null);
			{
				int theRow=0;
				final JLabel thePrompt=new JLabel("Select column");
				columnPanel.addRow(theRow++,thePrompt,columnCombo);
				reloadButton.addActionListener(this);
				columnPanel.addCell(reloadButton,theRow++,1);
				final JLabel spaceLabel=new JLabel("");
				columnPanel.addCell(spaceLabel,theRow	,0,5,5);
				RefractionProject LocalProject=RefractionProject.getInstance();
				ArrayList<String> columnNames=LocalProject.getColumnNames(LocalProject.getCurrentVersionName(),true);
				for(String columnName : columnNames) columnCombo.addItem(columnName);

			}
			addSpacing(10);
			datumCombo=addComboBox("Datum specification:",this);
			for (StaticsModel.IntermediateDatumType value : StaticsModel.IntermediateDatumType.values())
				datumCombo.addItem(value.Description);

			// Entries follow IntermediateDatumType.values() order, which leavePage uses to map the
			// selected index back to the enum.
			datumCombo.setSelectedIndex(0);
			cardPanel.add(fixedElevationPanel,StaticsModel.IntermediateDatumType.FixedElevation.Description);
			cardPanel.add(fixedDepthPanel,StaticsModel.IntermediateDatumType.FixedDepth.Description);
			cardPanel.add(refractorSmoothPanel,StaticsModel.IntermediateDatumType.RefractorSurface.Description);
			cardPanel.add(surfacePanel,StaticsModel.IntermediateDatumType.Surface.Description);
			cardPanel.add(columnPanel,StaticsModel.IntermediateDatumType.DatabaseColumn.Description);
			addComponent(cardPanel,10);

			// Shows the card for index 0, which was selected before the cards were added.
			cardLayout.show(cardPanel,(String)datumCombo.getSelectedItem());
		} catch(Exception LocalError)
		{
			ErrorLogger.logError(LocalError);
		}
	}

	@Override
	public void actionPerformed(ActionEvent event)
	{
		try
		{
			if(event.getSource()==reloadButton)
			{
				columnCombo.removeAllItems();
				RefractionProject LocalProject=RefractionProject.getInstance();
				ArrayList<String> columnNames=LocalProject.getColumnNames(LocalProject.getCurrentVersionName(),true);
				for(String columnName : columnNames) columnCombo.addItem(columnName);
			}
			else if(event.getSource()==smoothCheckBox)
			{
				// Saves first: if the box was checked before this click, the typed numbers are
				// stored in the model before the placeholder replaces them.
				if(smoothingActive)
				{
					delayTimeSettings.refractorSmoothRadius=NumberParser.parseDouble(smoothingRadiusField,100,1,999999);
					delayTimeSettings.refractorPushDown=NumberParser.parseDouble(smoothingShiftField,0,-9999,999999);
				}
				if(smoothCheckBox.isSelected()==false)
				{
					smoothingRadiusField.setText("Only used if smoothing");
					smoothingShiftField.setText("Only used if smoothing");
					smoothingActive=false;
				}
				else
				{
					// Re-checking restores the stored values as text. For example, typing 250 as
					// the radius, unchecking and checking again shows 250.0, because
					// Double.toString formats the saved double.
					smoothingRadiusField.setText(Double.toString(delayTimeSettings.refractorSmoothRadius));
					smoothingShiftField.setText(Double.toString(delayTimeSettings.refractorPushDown));
					smoothingActive=true;
				}
				smoothingRadiusField.setEnabled(smoothCheckBox.isSelected());
				smoothingShiftField.setEnabled(smoothCheckBox.isSelected());
			}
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
			elevationTable.setModel(new EditableHeaderTableModel(delayTimeSettings.surfaceTable));
			refractorCombo.removeAllItems();
			// Fills the combo with Refractor 1 through Refractor layerCount. A layerCount of 3
			// gives three entries, and 0 or less leaves the combo empty.
			for(int count=1; count<=delayTimeSettings.layerCount; count++)
			{
				final String refractorName=String.format("Refractor %d",count);
				refractorCombo.addItem(refractorName);
			}
		} catch(Exception LocalError)
		{
			ErrorLogger.logError(LocalError);
		}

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
			// On an empty selection this index is -1, and the enum lookup below throws; the catch
			// logs it after the column name is written, so the remaining fields are not stored.
			int intermediateDatumIndex= datumCombo.getSelectedIndex();
			// This runs before the datum type is stored. With an empty column list,
			// getSelectedItem is null and the column name keeps its previous model value.
			Object selectedColumn=columnCombo.getSelectedItem();
			if(selectedColumn!=null) delayTimeSettings.intermediateSourceColumnName=selectedColumn.toString();
			delayTimeSettings.intermediateDatumType=StaticsModel.IntermediateDatumType.values()[intermediateDatumIndex];

			delayTimeSettings.intermediateFixedDepth=NumberParser.parseDouble(fixedDepthField,
					200,-999999,999999);
			delayTimeSettings.intermediateFixedElevation=NumberParser.parseDouble(fixedElevationField,
					0,-999999,999999);

			// Combo index 0 is Refractor 1, so adding 1 gives the refractor number; with no
			// entries getSelectedIndex returns -1 and the stored index is 0.
			delayTimeSettings.refractorIndex=1+refractorCombo.getSelectedIndex();
			delayTimeSettings.smoothRefractor=smoothCheckBox.isSelected();
			// The smoothing fields are parsed even when the box is unchecked, when they hold the
			// placeholder text.
			delayTimeSettings.refractorSmoothRadius=NumberParser.parseDouble(smoothingRadiusField,100,1,999999);
			delayTimeSettings.refractorPushDown=NumberParser.parseDouble(smoothingShiftField,0,0,999999);
			// The surface card's two fields feed surfaceSmoothRadius and surfacePushDown, using
			// the same numbers as the refractor radius and shift.
			delayTimeSettings.surfaceSmoothRadius=NumberParser.parseDouble(smoothRadiusField,100,1,999999);
			delayTimeSettings.surfacePushDown=NumberParser.parseDouble(downwardShiftField,0,0,999999);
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
			// Only the elevation table is rebuilt on entry; the refractor list is refreshed only
			// by reset.
			elevationTable.setModel(new EditableHeaderTableModel(delayTimeSettings.surfaceTable));
		} catch(Exception theError)
		{
			ErrorLogger.logError(theError);
		}
	}


}
