/*
 * Shows the layers of a RefractionModel in an editable table. The type column has a drop-down of
 * every LayerType, and the Load Data column has its own renderer and editor. The table reads and
 * writes through a ModelTableModel built on the same RefractionModel, so edits go straight to that
 * model. The wizard hooks and listener methods do no work, and canAdvance always lets the user
 * move on.
 */
package com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard;

import com.PecosCore.Windows.Shared.LinearLayoutWidget;
import com.PecosCore.util.ActionBroadcaster;
import com.PecosCore.util.ErrorLogger;
import com.BrasaLin.Windows.wizard.WizardPage;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;

import javax.swing.DefaultCellEditor;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.table.TableColumn;

public class Page_IMB_Model_Layers extends LinearLayoutWidget 
implements WizardPage, ActionListener, ItemListener, DocumentListener {
	RefractionModel					model;
	private JList<Layer>			layerList;
	JTable							layerTable;
	ModelTableModel 				layerTableModel;
	
	ArrayList<LayerWidget>			layerWidgets		= new ArrayList<LayerWidget>();

	public Page_IMB_Model_Layers(
			RefractionModel model) {
		super(Orientation.Vertical, 3, null);
		try {
			this.model = model;
			layerList = new JList<Layer>(model);
			layerTableModel = new ModelTableModel(model);
			layerTable = new JTable(layerTableModel);
			// Column 1 is looked up by view index, so the type editor goes on whichever column the
			// table currently shows second.
			TableColumn typeColumn = layerTable.getColumnModel().getColumn(1);
			JComboBox<LayerType> comboBox = new JComboBox<LayerType>();
			LayerType layerTypes[] = LayerType.values();
			// The combo lists each LayerType constant in declaration order.
			for(int i = 0; i < layerTypes.length; i++)
				comboBox.addItem(layerTypes[i]);
			typeColumn.setCellEditor(new DefaultCellEditor(comboBox));
			
			//Set up the renderer and editor for the Load Data column.
			layerTable.getColumn("Load Data")
			.setCellRenderer(new ButtonRenderer());

			// getColumn finds the column by its header value; if no column is named "Load Data" it
			// throws, the catch logs it, and the table is never added to the page.
			layerTable.getColumn("Load Data")
			.setCellEditor(new LayerCellEditor(new JCheckBox()));

			addComponent(new JScrollPane(layerTable), 10);
		}
		catch(Exception e) {
			ErrorLogger.logException(e);
		}
	}
	@Override
	public ActionBroadcaster getNotifier() {
		return null;
	}

	@Override
	public void reset() {
		
	}

	@Override
	public void insertUpdate(DocumentEvent ev) {
	}

	@Override
	public void removeUpdate(DocumentEvent ev) {
	}

	@Override
	public void changedUpdate(DocumentEvent ev) {
	}

	@Override
	public void leavePage() {
	}

	@Override
	public void enterPage() {
	}

	@Override
	public boolean canAdvance() {
		return true;
	}

	@Override
	public void actionPerformed(ActionEvent ev) {
	}

	@Override
	public void itemStateChanged(ItemEvent ev) {
	}

}
