/*
 * Builds a modal dialog that collects settings for a noise-level computation and hands them to an
 * Action_NoiseComputation, which is run through the RefractionProject singleton. The settings are
 * a window length, an optional kill of noisy traces above a percentage, and an optional kill of
 * traces with DC bias up to a maximum length. showDialog blocks until a button disposes the
 * dialog, and only the compute button leaves accepted true. computeNoise reads the fields on its
 * own and is not called by the dialog itself, so a caller checks accepted first and then calls it.
 */
package com.BrasaLin.Windows.Refraction.Picking;

import com.PecosCore.Windows.Shared.GridLayoutWidget;
import com.PecosCore.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Action.QC.Action_NoiseComputation;
import com.BrasaLin.survey.RefractionProject;
import com.PecosCore.util.ErrorLogger;
import com.PecosCore.util.NumberParser;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTextField;

public class NoiseLevelDialog extends JDialog implements ActionListener {

    protected JButton computeButton = new JButton("Create pick column");
    protected JButton  cancelButton = new JButton("Cancel");

    protected JTextField windowField = new JTextField("100");
    protected JTextField threshold = new JTextField("5");
    protected JCheckBox killNoisyCheck = new JCheckBox("Kill noisy traces");
    protected JCheckBox dcBiasCheck = new JCheckBox("Kill traces with DC bias");
    protected JTextField maxDcLengthField = new JTextField("150");



    /**
     * Only the compute button sets this to true. showDialog resets it, and closing with the
     * window's close button leaves it false.
     */
    public
    boolean accepted = false;

    public NoiseLevelDialog() {
        try {
            // gather components
            getContentPane().setLayout(new BorderLayout());

            LinearLayoutWidget
                    mainPanel = new LinearLayoutWidget(LinearLayoutWidget.Orientation.Vertical,3,null);

            mainPanel.addLabel("This will add a column named NoiseLevel \n" +
                    "to the shot/receiver tables",0,0);


            GridLayoutWidget
                    noiseOptions = mainPanel.addGrid(3, "NoiseLevel computation options", 0);
            noiseOptions.addRow(0, new JLabel("Window (milliseconds)"), windowField );
            noiseOptions.addRow(1,new JLabel(""),killNoisyCheck);

            noiseOptions.addRow(2, new JLabel("Kill threshold (percent)"), threshold);
            killNoisyCheck.setSelected(false);
            killNoisyCheck.addActionListener(this);
            // Each optional field starts disabled to match its unchecked box, and actionPerformed
            // keeps the two in step after that.
            threshold.setEnabled(killNoisyCheck.isSelected());

            GridLayoutWidget
                    killShotOptions = mainPanel.addGrid(3, "DC bias options", 0);
            killShotOptions.addRow(0,new JLabel(""),dcBiasCheck);
            killShotOptions.addRow(1, new JLabel("Maximum DC length (ms)") , maxDcLengthField);

            dcBiasCheck.addActionListener(this);
            maxDcLengthField.setEnabled(dcBiasCheck.isSelected());

            mainPanel.addSpacing(10);


            LinearLayoutWidget
                    buttonPanel = new LinearLayoutWidget(LinearLayoutWidget.Orientation.Horizontal,3,null);
            // The buttons returned by addButton replace the field values, so the identity checks
            // in actionPerformed compare against these registered buttons.
            cancelButton = buttonPanel.addButton("Cancel", this, 0);

            computeButton = buttonPanel.addButton("Compute noise levels", this, 0);

            buttonPanel.addSpacing(10);


            // stitch everthing together
            getContentPane().add(mainPanel, "Center");
            getContentPane().add(buttonPanel, "South");

            setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
            setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);
            pack();
            // Widens the packed size by 100 pixels and keeps the packed height.
            setSize(getSize().width+100,getSize().height);
            setTitle("Noise level computation");
            setLocationRelativeTo(null);

        } catch (Exception e) {
            ErrorLogger.report(e);
        }
    }

    public
    void showDialog(){
        try {
            accepted = false;
            // The dialog is application modal, so this call blocks until dispose or a window close
            // hides it. accepted is reset beforehand so the result of an earlier run cannot leak
            // through.
            setVisible(true);
            requestFocus();
        } catch (Exception e) {
            ErrorLogger.report(e);
        }
    }

    protected
    boolean isInputValid(){
        return true;
    }

    public
    void computeNoise(){
        try {
            // For each field, the first number matches the field's initial text and the other two
            // bracket it: 20 to 1000 ms for the window, and 1 to 50 for the percentage.
            double windowMillis = NumberParser.parseDouble(windowField,100.0,20.0,1000.0);
            double killThreshold = NumberParser.parseDouble(threshold,5.0,1.0,50.0);
            Action_NoiseComputation
                operation = new Action_NoiseComputation();
            // The DC-bias box sets killTracesEnabled, and the maximum DC length goes into
            // killThreshold. The noisy-trace percentage and its checkbox travel separately,
            // through the parameters map.
            operation.killTracesEnabled = dcBiasCheck.isSelected();
            operation.killThreshold = NumberParser.parseDouble(maxDcLengthField,150.0,50.0,2000.0);

            operation.parameters.setDouble("Window",windowMillis);
            operation.parameters.setDouble("Threshold",killThreshold);
            operation.parameters.setBoolean("Kill", killNoisyCheck.isSelected());

            RefractionProject.getInstance().runAction(operation);

        } catch (Exception e) {
            ErrorLogger.report(e);
        }

    }



    @Override
    public
    void actionPerformed(ActionEvent actionEvent) {
        try {
            // Both enable states are resynced on every event, whichever control fired it.
            threshold.setEnabled(killNoisyCheck.isSelected());
            maxDcLengthField.setEnabled(dcBiasCheck.isSelected());
            if( actionEvent.getSource() == killNoisyCheck ){
                if( killNoisyCheck.isSelected()){
                    computeButton.setText("Compute noise levels and kill noisy traces");
                } else {
                    computeButton.setText("Compute noise levels");
                }
            }
            if( actionEvent.getSource() == computeButton ){
                accepted = true;
                // dispose hides the modal dialog, which lets the blocked showDialog call return.
                dispose();
            }

            if( actionEvent.getSource() == cancelButton ){
                dispose();
            }
        } catch (Exception e) {
            ErrorLogger.report(e);
        }
    }
}
