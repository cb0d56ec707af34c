/*
 * Lets the user pick a modification method from a list, fill in its parameters on a matching card,
 * and copies all of those parameters into the shared ModificationInfo when the page is left. The
 * list entries and the card keys are the same label strings from ModificationInfo, so selecting an
 * entry shows the card registered under that string. Region combos offer no polygon, inside or
 * outside, and are only visible while the project has a polygon; reset refreshes that polygon from
 * the project. Column lists come from the shot and receiver tables of the RefractionModel and can
 * be reloaded on demand.
 */
package com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard;

import com.PecosCore.Data.DataTable;
import com.PecosCore.Windows.Shared.ComboStringListWrapper;
import com.PecosCore.Windows.Shared.LinearLayoutWidget;
import com.PecosCore.util.ActionBroadcaster;
import com.PecosCore.util.ErrorLogger;
import com.PecosCore.util.RegionType;
import com.PecosCore.util.NumberParser;
import com.BrasaLin.Windows.wizard.WizardPage;
import com.BrasaLin.refraction.ModificationInfo;
import com.BrasaLin.survey.RefractionProject;
import com.BrasaLin.survey.SurveyTools;

import java.awt.CardLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class Page_IMB_ModMethod extends LinearLayoutWidget 
		implements WizardPage, ActionListener, ListSelectionListener {
	/**
	 * Maps the selected index straight to the RegionType constant with that ordinal, so its three
	 * items must stay in the same order as the enum's constants; with nothing selected the index
	 * is -1 and the array lookup throws.
	 */
	protected class PolygonCombo extends JComboBox<String> {
		public PolygonCombo() {
			this.addItem("Do not use polygon");
			this.addItem("Inside polygon");
			this.addItem("Outside polygon");
		}
		public RegionType selectedRegion() {
			return RegionType.values()[getSelectedIndex()];
		}
	}
	
	protected ModificationInfo						model;
	protected JList<String>							methodList			= new JList<String>();
	protected JPanel								cardPanel			= new JPanel();
	protected CardLayout							cardLayout			= new CardLayout();
	
	protected LinearLayoutWidget					constantPanel;
	protected JTextField							constantValueField	= new JTextField("1000");
	protected JComboBox<String>						constantRegionBox	= new JComboBox<String>();
	
	protected LinearLayoutWidget					clipPanel;
	protected JTextField							clipMinField	= new JTextField("1000");
	protected JTextField							clipMaxField	= new JTextField("1000");
	protected JComboBox<String>						clipRegionBox	= new JComboBox<String>();
	
	protected LinearLayoutWidget					upholePanel;
	protected JTextField							upholeMinField		= new JTextField("1000");
	protected JTextField							upholeMaxField		= new JTextField("6000");
	
	protected LinearLayoutWidget					smoothingPanel;
	protected JTextField							smoothingRadiusField= new JTextField("1000");
	protected JComboBox<String>						smoothingRegionBox	= new JComboBox<String>();
	protected ComboStringListWrapper				weightColumnList	= new ComboStringListWrapper();
	protected JButton								reloadWeightButton;
	
	protected ComboStringListWrapper				columnList			= new ComboStringListWrapper();
	protected LinearLayoutWidget					columnPanel;
	protected JButton								reloadColumnsButton;
	
	protected LinearLayoutWidget					deletePanel;
	protected JComboBox<String>						deleteRegionBox		= new JComboBox<String>();
	
	/**
	 * Supplies the shot and receiver tables for the column lists and is read again on every reload
	 * button press.
	 */
	RefractionModel									settings;
	
	public Page_IMB_ModMethod(ModificationInfo info, RefractionModel settings) {
		super(Orientation.Horizontal, 3, null);
		try {
			this.settings = settings;
			// The tables are fetched before the panels are built because the import column list is
			// filled from them right away.
			DataTable shotTable = this.settings.getShotTable();
			DataTable receiverTable = this.settings.getReceiverTable();
			
			this.model = info;
			constantPanel	= new LinearLayoutWidget(Orientation.Vertical, 0, null);
			clipPanel	= new LinearLayoutWidget(Orientation.Vertical, 0, null);
			smoothingPanel	= new LinearLayoutWidget(Orientation.Vertical, 0, null);
			deletePanel		= new LinearLayoutWidget(Orientation.Vertical, 0, null);
			columnPanel		= new LinearLayoutWidget(Orientation.Vertical, 0, null);
			upholePanel = new LinearLayoutWidget(Orientation.Vertical, 0, null);
			
			columnPanel.addComponent(new JLabel("Select database column"), 0);
			columnPanel.addComponent(columnList, 0);
			reloadColumnsButton = columnPanel.addButton("Reload list of columns", this, 0);
			columnPanel.addSpacing(100);
			columnList.setItems(SurveyTools.listCommonColumns(shotTable, receiverTable));

			deleteRegionBox.addItem("Delete inside the polygon");
			deleteRegionBox.addItem("Delete outside the polygon");
			deleteRegionBox.setSelectedIndex(0);
			
			deletePanel.addComponent(new JLabel("Deleted region will be interpolated"), 0);
			deletePanel.addComponent(deleteRegionBox, 0);
			deletePanel.addSpacing(100);
			
			smoothingPanel.addComponent(new JLabel("Smoothing radius (ft/m)"), 0);
			smoothingPanel.addComponent(smoothingRadiusField, 0);
			smoothingPanel.addSpacing(10);
			smoothingPanel.addComponent(smoothingRegionBox, 0);
			smoothingPanel.addSpacing(10);
			smoothingPanel.addComponent(new JLabel("Weight the smoothing using a database column:"), 0);
			smoothingPanel.addComponent(weightColumnList, 0);
			reloadWeightButton = smoothingPanel.addButton("Reload list of columns", this, 0);
			smoothingPanel.addSpacing(100);
			
			ArrayList<String> columnsToDisplay = SurveyTools.listCommonShotReceiverColumns();
			// The placeholder sits at index 0, which is why leavePage treats only an index of 1 or
			// more as a real weight column.
			columnsToDisplay.add(0,"Do not use a column to weight smoothing");
			weightColumnList.setItems(columnsToDisplay);
			
			// addRegionItems reads model.projectPolygon, so this.model must already be set when
			// these calls run.
			addRegionItems(smoothingRegionBox);
			
			upholePanel.addComponent(new JLabel("Minimum allowed value:"), 0);
			upholePanel.addComponent(upholeMinField, 0);
			upholePanel.addComponent(new JLabel("Maximum allowed value:"), 0);
			upholePanel.addComponent(upholeMaxField, 0);
			upholePanel.addSpacing(100);
			
			clipPanel.addComponent(new JLabel("Minimum allowed value:"), 0);
			clipPanel.addComponent(clipMinField, 0);
			clipPanel.addComponent(new JLabel("Maximum allowed value:"), 0);
			clipPanel.addComponent(clipMaxField, 0);
			clipPanel.addSpacing(10);
			clipPanel.addComponent(clipRegionBox, 0);
			clipPanel.addSpacing(100);
			
			// Every region combo gets the same three items in the order getRegion decodes: 0 not
			// used, 1 inside, 2 outside.
			addRegionItems(clipRegionBox);
			
			constantPanel.addComponent(new JLabel("Constant value:"), 0);
			constantPanel.addComponent(constantValueField, 0);
			constantPanel.addSpacing(10);
			constantPanel.addComponent(constantRegionBox, 0);
			constantPanel.addSpacing(100);
			
			addRegionItems(constantRegionBox);
			
			
			
			cardPanel.setLayout(cardLayout);
			
			// This local list model shadows the model field, so the ModificationInfo labels are
			// read through this.model here.
			DefaultListModel<String> model = new DefaultListModel<String>();
			model.addElement(this.model.constantLabel);
			model.addElement(this.model.clipLabel);
			model.addElement(this.model.smoothLabel);
			model.addElement(this.model.polygonLabel);
			model.addElement(this.model.importLabel);
			
			cardPanel.add(constantPanel,this.model.constantLabel);
			cardPanel.add(clipPanel,this.model.clipLabel);
			cardPanel.add(smoothingPanel,this.model.smoothLabel);
			cardPanel.add(deletePanel,this.model.polygonLabel);
			cardPanel.add(columnPanel,this.model.importLabel);
			cardPanel.add(upholePanel,this.model.upholeLabel);
			
			methodList.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			methodList.getSelectionModel().addListSelectionListener(this);
			
			methodList.setModel(model);
			LinearLayoutWidget selectionPanel = addLayout(Orientation.Vertical, 3, null, 0);
			selectionPanel.addComponent(new JLabel("Modification method:"), 0);
			selectionPanel.addComponent(new JScrollPane(methodList), 10);
			addSpacing(30);	
			addComponent(cardPanel, 10);
			
			// The listener is already attached and updatingFlag starts false, so this selection
			// runs valueChanged, which stores the first method and shows its card.
			methodList.setSelectedIndex(0);
			
		}
		catch(Exception e) {
			ErrorLogger.logException(e);
		}
		
	}
	@Override
	public void actionPerformed(ActionEvent ev) {
		try {
		// The tables are fetched on each click so that a reload reflects whatever the
		// RefractionModel holds at that moment.
		DataTable shotTable = settings.getShotTable();
		DataTable receiverTable = settings.getReceiverTable();
			// The weight list is rebuilt with the placeholder at index 0 again, which keeps the
			// index-1-or-more rule in leavePage valid.
			if(ev.getSource() == reloadWeightButton) {
				ArrayList<String> columnsToDisplay = SurveyTools.listCommonColumns(shotTable, receiverTable);
				columnsToDisplay.add(0,"Do not use a column to weight smoothing");
				weightColumnList.setItems(columnsToDisplay);
			}
			else if(ev.getSource() == reloadColumnsButton) {
				columnList.setItems(SurveyTools.listCommonColumns(shotTable, receiverTable));
			}
		}
		catch(Exception e) {
			ErrorLogger.logException(e);
		}
	}
	@Override
	public void reset() {
		try {
			// The polygon is read from the project each time, since combo visibility and the
			// getRegion results depend on whether it currently has one.
			model.projectPolygon = RefractionProject.getInstance().getPolygon();
			constantRegionBox.setVisible(model.projectPolygon.hasPolygon());
			smoothingRegionBox.setVisible(model.projectPolygon.hasPolygon());
			clipRegionBox.setVisible(model.projectPolygon.hasPolygon());
			// Without a polygon, the hidden combos go back to index 0, so getRegion returns
			// NotUsed instead of a stale Inside or Outside choice.
			if(!model.projectPolygon.hasPolygon()) {
				constantRegionBox.setSelectedIndex(0);
				smoothingRegionBox.setSelectedIndex(0);
				clipRegionBox.setSelectedIndex(0);
			}
		}
		catch(Exception e) {
			ErrorLogger.logException(e);
		}
	}

	@Override
	public ActionBroadcaster getNotifier() {
		return null;
	}
	protected void addRegionItems(JComboBox<String> combo) {
		try {
			combo.addItem("Do not use the polygon");
			combo.addItem("Modify INSIDE the polygon");
			combo.addItem("Modify OUTSIDE the polygon");
			combo.setSelectedIndex(0);
			// Reads model.projectPolygon, so the model field must be set first; the combo starts
			// hidden unless a polygon already exists.
			combo.setVisible(model.projectPolygon.hasPolygon());
		}
		catch(Exception e) {
			ErrorLogger.logException(e);
		}
		
	}
	@Override
	public void valueChanged(ListSelectionEvent ev) {
		try {
			// Ignores the selection events raised while enterPage swaps the list model; enterPage
			// sets model.method itself.
			if(updatingFlag) return;
			
			model.method = methodList.getSelectedValue();
			cardLayout.show(cardPanel, model.method);
			
		}
		catch(Exception e) {
			ErrorLogger.logException(e);
		}
		
	}
	protected RegionType getRegion(JComboBox<String> combo) {
		try {
			// Index -1 (nothing selected) and index 0 both fall through to NotUsed.
			if(combo.getSelectedIndex() == 1) return RegionType.Inside;
			if(combo.getSelectedIndex() == 2) return RegionType.Outside;
			return RegionType.NotUsed;
		}
		catch(Exception e) {
			ErrorLogger.logException(e);
			return RegionType.NotUsed;
		}
	}

	@Override
	public boolean canAdvance() {
		return true;
	}

	@Override
	public void leavePage() {
		try {
			model.importColumn			= columnList.getSelectedString();
			
			// Index 0 is the "Delete inside" item, so insidePolygon is true only for that choice.
			model.insidePolygon			= deleteRegionBox.getSelectedIndex() == 0;
			
			model.smoothingRadius		= NumberParser.parseDouble(smoothingRadiusField, 1000.0, 1.0, 100000.0);
			model.smoothingPolygonMode	= getRegion(smoothingRegionBox);
		
			// At index 0, weightColumn still receives the placeholder text, so readers must check
			// useWeightColumn before using it.
			model.useWeightColumn		= weightColumnList.getSelectedIndex()>=1;
			model.weightColumn			= weightColumnList.getSelectedString();
			
			model.clipMin				= NumberParser.parseDouble(clipMinField, 0.0, -1e20, 1e20);
			model.clipMax				= NumberParser.parseDouble(clipMaxField, 0.0, -1e20, 1e20);
			model.clipPolygonMode		= getRegion(clipRegionBox);
		
			model.constantValue			= NumberParser.parseDouble(constantValueField, 0.0, -1e20, 1e20);
			model.constantPolygonMode	= getRegion(constantRegionBox);
			
			// Both uphole limits are parsed with the same three extra arguments, so they share one
			// fallback and range.
			model.minUphole				= NumberParser.parseDouble(upholeMinField, 1000.0, 100.0, 20000.0);

			model.maxUphole				= NumberParser.parseDouble(upholeMaxField, 1000.0, 100.0, 20000.0);
		}
		catch(Exception e) {
			ErrorLogger.logException(e);
		}
	}
	// Suppresses selection events while the method list is rebuilt
	protected boolean updatingFlag = false;
	@Override
	public void enterPage() {
		try {
			updatingFlag = true;
			
			// The previous selection is remembered so the rebuilt list can keep the user's choice.
			int index = methodList.getSelectedIndex();
			
			DefaultListModel<String> modListModel = new DefaultListModel<String>();
			modListModel.addElement(model.constantLabel);
			modListModel.addElement(model.clipLabel);
			modListModel.addElement(model.smoothLabel);
			modListModel.addElement(model.polygonLabel);
			modListModel.addElement(model.importLabel);
			// Clamps to 4, the last of the five entries: an index of 4 stays 4, and any larger one
			// becomes 4.
			index = Math.min(index,4);
			methodList.setModel(modListModel);
			methodList.setSelectedIndex(index);
			
			// Set directly, because valueChanged ignores the events raised above while
			// updatingFlag is true.
			model.method = methodList.getSelectedValue();
			cardLayout.show(cardPanel, model.method);
			
			updatingFlag = false;
		}
		catch(Exception e) {
			ErrorLogger.logException(e);
		}
		// Cleared again after the catch, so an exception inside the try does not leave selection
		// events suppressed.
		updatingFlag = false;
	}

}
