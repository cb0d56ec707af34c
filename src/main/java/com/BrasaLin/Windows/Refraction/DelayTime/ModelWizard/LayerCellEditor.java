/*
 * Table cell editor that shows the cell value as a button in place of the check box passed to
 * DefaultCellEditor. Clicking the button stops editing, and the table then asks for the editor
 * value, which is where the work happens. A Layer opens LoadDataDialog and notifies "LayerData"
 * listeners, a LayerWrapper makes its model refresh its tables, and anything else gets a message.
 * The returned value is always the cell's original text.
 */
package com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JOptionPane;
import javax.swing.JTable;

public class LayerCellEditor extends DefaultCellEditor  {
	protected JButton editorButton = new JButton();
	private String text;
	private boolean editing;
	private Object value;

	public LayerCellEditor( JCheckBox box )
	{
		super(box);
		this.editorButton.setOpaque(true);
		this.editorButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent arg0) 
			{
				fireEditingStopped();
			}
		});
	}
	
	@Override
	public Component getTableCellEditorComponent(javax.swing.JTable table, Object val, boolean isSelected, int row, int column) {
		if (isSelected) {
			this.editorButton.setForeground(table.getSelectionForeground());
			this.editorButton.setBackground(table.getSelectionBackground());
		} else {
			this.editorButton.setForeground(table.getForeground());
			this.editorButton.setBackground(table.getBackground());
		}

		this.text = (val == null) ? "" : val.toString();
		this.editorButton.setText(text);
		this.editing = true;
		this.value = val;
		
		return this.editorButton;
	}
	
	
	@Override
	public Object getCellEditorValue() {
		// The flag separates the two ways editing can end. A button click leaves it true, so the
		// action runs. stopCellEditing clears it first, so ending the edit any other way returns
		// the text without acting.
		if (editing) {
			if(value instanceof Layer)
			{
				Layer lyr = (Layer)value;
				LoadDataDialog ldd = new LoadDataDialog(lyr);
				ldd.open();
				lyr.notifyListeners("LayerData");
			}
			else if(value instanceof LayerWrapper)
			{
				try { ((LayerWrapper)value).getLayer().getModel().refreshTables(); } catch (Exception ex) { com.PecosCore.util.ErrorLogger.log(ex); }
			}
			else
			{
				JOptionPane.showMessageDialog(editorButton, text + ": Invalid Layer");
			}
		}
		
		editing = false;

		return new String(text);
	}
	
	@Override
	public boolean stopCellEditing() {
		editing = false;
		return super.stopCellEditing();
	}
	
	@Override
	protected void fireEditingStopped() {
		super.fireEditingStopped();
	}

}
