/*
 * Modal tool that reads three numbers (a 1-based header offset and a minimum and maximum value)
 * and passes them, with an input SEG-Y file and a new output file name, to SegyFile.filter, which
 * writes the output. The constructor shows the dialog and blocks until it is disposed. Create
 * output file calls filterFile, which checks both files, reports the first failure in red on
 * statusLabel and returns false. Only a true result closes the dialog.
 */
package com.BrasaLin.Windows.Segy;

import com.PecosCore.Windows.Shared.GridLayoutWidget;
import com.PecosCore.Windows.Shared.LinearLayoutWidget;
import com.PecosCore.io.segy.SegyFile;
import com.PecosCore.util.ActionBroadcaster;
import com.PecosCore.util.ErrorLogger;
import com.PecosCore.util.FileUtils;
import com.PecosCore.util.NumberParser;
import com.BrasaLin.Windows.Shared.FileWidget;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTextField;

public class SegyHeaderFilterDialog extends JDialog implements ActionBroadcaster.ChangeListener2, ActionListener  {

    protected FileWidget inputFileWidget;
    protected FileWidget outputFileWidget;
    /**
     * The offset is entered 1-based, and filterFile subtracts one before using it.
     */
    protected JTextField headerOffsetField = new JTextField("97");
    protected JTextField minValueField = new JTextField("300");
    /**
     * The minimum and maximum both start at 300, so the default range holds only the value 300.
     */
    protected JTextField maxValueField = new JTextField("300");
    protected JLabel statusLabel = new JLabel("");
    protected JButton createButton;
    protected JButton cancelButton;


    public SegyHeaderFilterDialog() {
        try {

            inputFileWidget = new FileWidget(false, 3,"Input file name",this);
            outputFileWidget = new FileWidget(false, 3,"Output file name",this);
            outputFileWidget.enableEditing();

            LinearLayoutWidget controlPanel = LinearLayoutWidget.create(0,null);
            controlPanel.addComponent(inputFileWidget,0);
            controlPanel.addComponent(outputFileWidget,0);
            GridLayoutWidget gridLayoutWidget = controlPanel.addGrid(3,"Selection options",0);
            gridLayoutWidget.addRow(0,new JLabel("Header offset"),headerOffsetField);
            gridLayoutWidget.addRow(1,new JLabel("Minimum acceptable"),minValueField);
            gridLayoutWidget.addRow(2,new JLabel("Maximum acceptable"),maxValueField);

            LinearLayoutWidget buttonPanel = new LinearLayoutWidget(LinearLayoutWidget.Orientation.Horizontal,3,null);
            createButton = buttonPanel.addButton("Create output file", this,0);
            cancelButton = buttonPanel.addButton("Cancel", this,0);
            buttonPanel.addComponent(statusLabel,10);

            getContentPane().add(controlPanel,BorderLayout.CENTER);
            getContentPane().add(buttonPanel,BorderLayout.SOUTH);

            setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
            setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
            pack();
            setSize(850, getSize().height);
            setTitle("segy file header filter utility");
            setLocationRelativeTo(null);        // center align dialog on screen
            setVisible(true);
            requestFocus();

        }
        catch (Exception e) {
            ErrorLogger.log(e);
        }
    }


    @Override
    public void onChange(Object sender, Object args) {

    }

    /**
     * Checks run in order: the input exists, it opens as a valid SEG-Y file, the output does not
     * exist yet, and the two names differ ignoring case. Because an existing output is rejected
     * first, choosing the input's exact path as the output reports "Output file already exists"
     * rather than "Same files".
     */
    public boolean filterFile() {
        try {
            String inputFile = inputFileWidget.getPath();
            String outputFile = outputFileWidget.getPath();

            statusLabel.setForeground(Color.RED);
            if (!FileUtils.fileExists(inputFile)) {
                statusLabel.setText("Input file does not exist");
                return false;
            }

            SegyFile segyFile = new SegyFile();
            segyFile.open(inputFile);
            if (!segyFile.isValid()) {
                statusLabel.setText("Input file is not a valid segy file");
                return false;
            }

            if (FileUtils.fileExists(outputFile)) {
                statusLabel.setText("Output file already exists");
                return false;
            }

            if (inputFile.equalsIgnoreCase(outputFile)) {
                statusLabel.setText("Same files");
                return false;
            }

            statusLabel.setForeground(Color.BLUE);
            statusLabel.setText("");
            statusLabel.paintImmediately(0,0,1000,30);

            // Converts the 1-based field value to a 0-based offset, for example 97 becomes byte
            // offset 96.
            int byteOffset = NumberParser.parseInt(headerOffsetField,1,1,237) - 1;
            int minimumValue = NumberParser.parseInt(minValueField,1,-9999999,999999999);
            int maximumValue = NumberParser.parseInt(maxValueField,1,-9999999,999999999);

            segyFile.filter(outputFile,byteOffset,minimumValue,maximumValue);

            // Returns true once filter has been called, because the code checks nothing that
            // filter returns.
            return true;
        }
        catch (Exception e) {
            ErrorLogger.log(e);
        }
        return false;
    }


    @Override
    public void actionPerformed(ActionEvent e) {
        try {
            if (e.getSource() == createButton) {
                // On failure the dialog stays open with the status message.
                if (!filterFile())
                    return;
                dispose();
            }
            if (e.getSource() == cancelButton)
                dispose();
        }
        catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }


}
