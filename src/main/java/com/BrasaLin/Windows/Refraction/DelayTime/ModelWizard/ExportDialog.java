/*
 * Modal dialog that lets the user pick one value to export and shows the output column name it
 * maps to. The constructor builds the combo, the text field and the Ok/Cancel buttons, then
 * populate fills the combo with one item per layer input parameter, kept in step with the entries
 * list, followed by the model's statics column names. Changing the selection recomputes the output
 * text through computeOutputText, except while populate is running. A caller calls showDialog,
 * which blocks until Ok or Cancel disposes the dialog, then reads isConfirmed and getOutputText.
 */
package com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard;

import com.PecosCore.Windows.Shared.LinearLayoutWidget;
import com.PecosCore.util.ActionBroadcaster;
import com.PecosCore.util.ErrorLogger;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTextField;

public class ExportDialog extends JDialog implements ActionBroadcaster.ChangeListener2,ActionListener,ItemListener{
	RefractionModel model;
	LinearLayoutWidget buttonPanel;
	LinearLayoutWidget exportPanel;
	
	JLabel exportLabel;
	public JComboBox<String> sourceCombo = new JComboBox<String>();
	JLabel columnLabel;
	JTextField outputField;
	
	JButton okButton;
	JButton cancelButton;
	
	boolean confirmed = false;
	/**
	 * True only while populate rebuilds the combo, so the item events fired by removeAllItems and
	 * addItem do not recompute the output text while entries still lags behind the combo.
	 */
	boolean populating = false;
	
	/**
	 * Parallel to the first combo items: index i holds the parameter behind combo item i, and the
	 * statics columns listed after them have no entry.
	 */
	ArrayList<ModelLayer> entries = new ArrayList<ModelLayer>();
	public ExportDialog(RefractionModel model){

		try{
			this.getContentPane().setLayout(new BorderLayout());
			this.setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
			this.setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);
			this.setSize(800, 600);
			this.setLocationRelativeTo(null);
			this.setTitle("Export to Main database");


			exportPanel = new LinearLayoutWidget(LinearLayoutWidget.Orientation.Horizontal, 0, null);
			exportLabel = exportPanel.addLabel("Export : ", 0, 0);
			exportPanel.addComponent(sourceCombo, 0);
			

			sourceCombo.addItemListener(this);
			


			columnLabel = exportPanel.addLabel("Output Column : ", 0, 0);
			outputField = exportPanel.addTextField("", this, 2);

			buttonPanel = new LinearLayoutWidget(LinearLayoutWidget.Orientation.Horizontal, 0, null);
			okButton = buttonPanel.addButton("Ok",this, 3);
			cancelButton = buttonPanel.addButton("Cancel",this, 3);
			this.getContentPane().add(buttonPanel,BorderLayout.SOUTH);
			this.getContentPane().add(exportPanel,BorderLayout.NORTH);

			populate(model);

		}catch(Exception e){
			ErrorLogger.log(e);
		}

	}
	public String getOutputText(){
		return outputField.getText();
	}

	public void populate(RefractionModel model){
		try{
			populating = true;
			this.model = model;

			// Both lists are cleared together so their indices keep matching. Example: two layers
			// with three parameters each plus two statics columns give eight items, where indices
			// 0 to 5 are backed by entries and 6 to 7 are label names.
			entries.clear();
			sourceCombo.removeAllItems();
			int layerCount = this.model.getLayerCount();
			for( int i = 0; i < layerCount; i++ )
			{
				Layer layer = this.model.getLayer(i);
				for(LayerAttribute att : layer.getInputParameters() )
				{
					ModelLayer entry = layer.getParameter(att);
					String valName = layer.getLayerName() + " : " + att.toString();
					
					
					sourceCombo.addItem(valName);
					entries.add(entry);
				}
			}

			ArrayList<String> extras = this.model.getStaticsColumns();
			for(int j =0; j<extras.size(); j++){
				String labelName = extras.get(j);
				sourceCombo.addItem(labelName);
			}
			
			populating = false;
			
			// re-select so that the output column is filled in for the first entry
			if(sourceCombo.getItemCount() > 1)
				sourceCombo.setSelectedIndex(1);
			sourceCombo.setSelectedIndex(0);
			// Also set directly, because with a single item the combo already has index 0
			// selected, so reselecting it fires no event.
			outputField.setText(computeOutputText());

		}catch(Exception e){
			ErrorLogger.log(e);
		}

	}
	public void showDialog(){
		try{
			// Because the dialog is application modal, setVisible blocks here until
			// actionPerformed disposes it or the window is closed and hidden.
			this.setVisible(true);
			this.requestFocus();
		}catch(Exception e){
			ErrorLogger.log(e);
		}

	}
	public Boolean isConfirmed(){
		return confirmed;
	}
	@Override
	public void actionPerformed(ActionEvent event) {
		try{
			if(event.getSource() == okButton)
			{
				// Disposing releases the blocking showDialog call, and confirmed then tells the
				// caller which button closed it. Closing the window only hides it and leaves
				// confirmed at its last value, which starts as false.
				confirmed = true;
				dispose();
			}
			if(event.getSource() == cancelButton)
			{
				confirmed = false;
				dispose();
			}
		}catch(Exception e){
			ErrorLogger.log(e);
		}
		
	}
	/**
	 * Returns an empty string when there is no model, no selection or an error. A label column
	 * yields its own name. A layer parameter yields the model's column name for that layer's
	 * model index and data type.
	 */
	public String computeOutputText(){
		try{
			if(model==null)
				return "";
			Boolean isLabelSource = false;
			Boolean append = false;

			int selectedIndex = sourceCombo.getSelectedIndex();
			if(selectedIndex<0)
				return "";

			String output = "";
			// Indices at or past entries.size() point at the statics column names that populate
			// appends after the parameters.
			if(selectedIndex>=entries.size()){
				isLabelSource = true;
			}

			if(isLabelSource){
				output =sourceCombo.getItemAt(selectedIndex).toString();
			}else if(!append){
				ModelLayer entry = entries.get(selectedIndex);
				Layer sourcLayer = entry.getModelSpec();
				output = model.columnName(sourcLayer.getModelIndex(), entry.getDataType());
			}
			return output;
		}catch(Exception e){
			ErrorLogger.log(e);
			return "";
		}
	}
	@Override
	public void onChange(Object that, Object value) {
		
	}
	@Override
	public void itemStateChanged(ItemEvent arg0) {
		try{
			if(arg0.getSource()!=sourceCombo)
				return;
			
			// A selection change fires both a deselect and a select event, and the text is
			// recomputed for each, so the last event sets the field.
			if(!populating){
				String output = computeOutputText();
				outputField.setText(output);
			}
		}catch(Exception e){
			ErrorLogger.log(e);
		}
		
	}

}
