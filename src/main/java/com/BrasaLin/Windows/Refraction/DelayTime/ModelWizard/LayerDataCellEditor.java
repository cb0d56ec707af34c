package com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard;

import java.awt.Component;

import javax.swing.DefaultCellEditor;
import javax.swing.JCheckBox;
import javax.swing.JTable;

/**
 * Cell editor for the layer dialog that edits cells with a LayerDataControl
 */
public class LayerDataCellEditor extends DefaultCellEditor {
    /**
     * One control is shared by every edited cell; its colours are reset on each edit.
     */
    protected LayerDataControl layerControl = new LayerDataControl();
    private String editorText;
    private boolean editing;
    // edited value commit to cell when edit finishes
    private Object editedValue;


    /**
     * Create the LayerDataCellEditor with a JCheckBox as its ultimate parent
     *
     * @param parent parent control
     */
    public LayerDataCellEditor(JCheckBox parent) {
        super(parent);
        layerControl.setOpaque(true);
    }

    @Override
    public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {

        if (isSelected) {
            layerControl.setForeground(table.getSelectionForeground());
            layerControl.setBackground(table.getSelectionBackground());
        } else {
            layerControl.setForeground(table.getForeground());
            layerControl.setBackground(table.getBackground());
        }
        // Null becomes an empty string, so the editor text is never null.
        editorText = ((value == null) ? "" : value.toString());
        editing = true;
        editedValue = value;
        return layerControl;
    }

    /**
     * This method acquires the edited text to use for cell contents.
     */
    @Override
    public Object getCellEditorValue() {
        if (editing) {
        }
        editing = false;
        // Returns a new String of the text captured when editing began, so the committed value is
        // always a String.
        return new String(editorText);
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
