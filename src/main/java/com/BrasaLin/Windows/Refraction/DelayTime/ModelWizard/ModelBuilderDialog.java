/*
 * Builds a new refraction model in a modal dialog. The constructor creates the model with a Free,
 * a Refracting and a Base layer and shows them in a table through ModelTableModel. It also adds a
 * name field plus Ok and Cancel buttons. Ok checks the name, checks that every layer is
 * determined, recalculates the layers from getStartValue and saves the model under that name. Any
 * failed step shows a message and leaves the dialog open. Callers open the dialog, which blocks,
 * and then read isAccepted and getModelName.
 */
package com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard;

import com.PecosCore.Windows.Shared.LinearLayoutWidget;
import com.PecosCore.util.ActionBroadcaster.ChangeListener2;
import com.PecosCore.util.ErrorLogger;
import com.PecosCore.util.NumberFormatter;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.table.TableColumn;

/**
 * A modal dialog for defining the layers of a new delay time model and
 * saving it under a name.
 */
public class ModelBuilderDialog extends JDialog implements ChangeListener2, ActionListener {

    JTable modelTable;
    RefractionModel modelSet;
    ModelTableModel tableModel;
    JButton okButton;
    JButton cancelButton;
    JTextField nameField;
    LinearLayoutWidget namePanel;
    LinearLayoutWidget buttonPanel;
    /**
     * Set to true only after a successful save, and it stays false on Cancel or when the window is
     * simply closed.
     */
    Boolean accepted=false;

    /**
     * Creates a new instance of ModelBuilderDialog
     */
    public ModelBuilderDialog() {
        try {
            this.getContentPane().setLayout(new BorderLayout());
            this.setModalityType(ModalityType.APPLICATION_MODAL);
            this.setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);
            this.setSize(850, 600);
            this.setLocationRelativeTo(null);
            this.setTitle("Model Builder");

            // Layers are added in the order Free, Refracting, Base, and the table model is built
            // on this same model object.
            modelSet = RefractionModel.createModel();
            modelSet.addLayer(new Layer(LayerType.Free, modelSet));
            modelSet.addLayer(new Layer(LayerType.Refracting, modelSet));
            modelSet.addLayer(new Layer(LayerType.Base, modelSet));

            tableModel = new ModelTableModel(modelSet);
            modelTable = new JTable(tableModel);

            // Column 1 edits the layer type through a combo holding every LayerType value, in enum
            // order.
            TableColumn typeColumn = modelTable.getColumnModel().getColumn(1);
            JComboBox typeCombo = new JComboBox();
            LayerType[] layerTypes = LayerType.values();
            for (int i = 0; i < layerTypes.length; i++) {
                typeCombo.addItem(layerTypes[i]);
            }
            typeColumn.setCellEditor(new DefaultCellEditor(typeCombo));

            // The load data column draws each cell with ButtonRenderer and edits it with
            // LayerCellEditor, which is built around a check box.
            modelTable.getColumn(ModelTableModel.loadDataLabel).setCellRenderer(new ButtonRenderer());
            modelTable.getColumn(ModelTableModel.loadDataLabel).setCellEditor(
                    new LayerCellEditor(new JCheckBox()));

            // These widths expect the table model to have at least seven columns. A missing column
            // makes getColumn throw, and the constructor's catch then logs it.
            modelTable.getColumnModel().getColumn(0).setPreferredWidth(30);
            modelTable.getColumnModel().getColumn(1).setPreferredWidth(20);
            modelTable.getColumnModel().getColumn(2).setPreferredWidth(20);
            modelTable.getColumnModel().getColumn(3).setPreferredWidth(20);
            modelTable.getColumnModel().getColumn(4).setPreferredWidth(20);
            modelTable.getColumnModel().getColumn(5).setPreferredWidth(20);
            modelTable.getColumnModel().getColumn(6).setPreferredWidth(200);

            JScrollPane scroller = new JScrollPane(modelTable);
            this.getContentPane().add(scroller, BorderLayout.CENTER);

            buttonPanel = new LinearLayoutWidget(LinearLayoutWidget.Orientation.Horizontal, 3, null);
            okButton = buttonPanel.addButton("Ok", this, 3);
            cancelButton = buttonPanel.addButton("Cancel", this, 3);

            namePanel = new LinearLayoutWidget(LinearLayoutWidget.Orientation.Horizontal, 3, null);
            namePanel.addLabel("Model Name", 0, 3);
            // The name field starts as newModel, which already passes the length check.
            nameField = namePanel.addTextField("newModel", this, 3);

            this.getContentPane().add(buttonPanel, BorderLayout.SOUTH);
            this.getContentPane().add(namePanel, BorderLayout.NORTH);

        } catch (Exception e) {
            ErrorLogger.logException(e);
        }
    }

    /**
     * The start value handed to recalculateLayers is always zero.
     */
    public double getStartValue() {
        return 0;
    }

    public void open() {
        try {
            this.setVisible(true);
            this.requestFocus();
        } catch (Exception e) {
            ErrorLogger.logException(e);
        }
    }


    /**
     * Read after open returns, to learn whether a model was saved.
     */
    public Boolean isAccepted()
    {
        return accepted;
    }
    /**
     * Checks run in this order, and the first failure shows its own message and returns false:
     * null text, fewer than three characters, characters rejected by isValidName, a leading digit,
     * and a name already used by a stored model. For example, "ab" stops at the length check and
     * never reaches the existence check.
     */
    Boolean validateName(){
        try{
            String name=nameField.getText();
            if(name == null){
                JOptionPane.showMessageDialog(null, "Model name must have at least three characters",
                        "", JOptionPane.ERROR_MESSAGE);
                return false;
            }
            if(name.length() < 3){
                JOptionPane.showMessageDialog(null, "Model name must have at least three characters",
                        "", JOptionPane.ERROR_MESSAGE);
                return false;
            }
            if(!NumberFormatter.isValidName(name,true,false)){
                JOptionPane.showMessageDialog(null, "Spaces and special characters not allowed",
                        "", JOptionPane.ERROR_MESSAGE);
                return false;
            }
            if(NumberFormatter.startsWithDigit(name)){
                JOptionPane.showMessageDialog(null, "Model Name cannot start with a number",
                        "", JOptionPane.ERROR_MESSAGE);
                return false;
            }
            if(RefractionModel.modelExists(name)){
                JOptionPane.showMessageDialog(null, "Model already exists",
                        "", JOptionPane.ERROR_MESSAGE);
                return false;
            }

            return true;
        }
        catch(Exception e){
            ErrorLogger.logException(e);
            return false;
        }
    }
    public String getModelName(){
        return nameField.getText();
    }
    /**
     * Scans every layer but reports only the undetermined one with the highest index, as a 1-based
     * number. With layers 0 and 2 undetermined, the message names layer 3.
     */
    Boolean validateLayers(){
        try{
            int layerCount=modelSet.getLayerCount();
            Boolean result=true;
            int invalid=-1;
            for(int i=0;i<layerCount;i++){
                if(modelSet.getLayer(i).isDetermined()==false){
                    result=false;
                    invalid=i;
                }
            }
            if (result == false) {
                    JOptionPane.showMessageDialog(null,"Layer data is missing, please load data for layer" +
                            java.lang.Integer.toString(invalid + 1), "", JOptionPane.ERROR_MESSAGE);
                    return false;
            }
            return true;
        }
        catch(Exception e){
            ErrorLogger.logException(e);
            return false;
        }
    }
    @Override
    public void actionPerformed(ActionEvent e) {
        try {
            if (e.getSource() == okButton) {
                // The name read here is used for saving once both validations pass, and each
                // failed validation has already shown its message.
                String modelName = nameField.getText();
                if (!validateName()) {
                    return;
                }
                if(!validateLayers()){
                    return;
                }
                // Recalculation must succeed before saving. A failure shows its message and
                // returns with the dialog still open and nothing saved.
                try{
                    double start=getStartValue();
                    modelSet.recalculateLayers(start);
                    
                }
                catch(Exception exc){
                        JOptionPane.showMessageDialog(null, "error calculating model layers:" +
                            exc.getMessage(), "", JOptionPane.ERROR_MESSAGE);
                                return;
                }
                // Accepted is set only after saveAs returns. An exception from saveAs skips that
                // step and is logged by the outer catch.
                modelSet.saveAs(modelName,false);
                accepted=true;
                this.dispose();
            }

            // Cancel disposes the dialog without saving and marks it as not accepted.
            if (e.getSource() == cancelButton) {
                accepted=false;
                this.dispose();
            }

        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        }
    }

    public void onChange(Object source, Object notification) {
    }
}
