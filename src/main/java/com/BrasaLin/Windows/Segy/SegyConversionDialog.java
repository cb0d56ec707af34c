/*
 * Batch tool that converts the SEG-Y files in one directory into another directory with a
 * user-chosen sample count, plus a second action that sets a timeout on every valid SEG-Y file in
 * the input directory. The constructor builds the dialog and shows it modally, so it does not
 * return until the dialog is disposed. Convert files runs convertAll, which checks both
 * directories and then passes each listed file name to convertFile. The dialog closes only if
 * convertAll returns true. statusLabel is shared by all steps: errors appear in red, and the name
 * of the file being worked on appears in blue.
 */
package com.BrasaLin.Windows.Segy;

import com.PecosCore.Windows.Shared.GridLayoutWidget;
import com.PecosCore.Windows.Shared.LinearLayoutWidget;
import com.PecosCore.util.ActionBroadcaster;
import com.PecosCore.util.ErrorLogger;
import com.PecosCore.io.segy.SegyFile;
import com.PecosCore.util.FileUtils;
import com.PecosCore.util.NumberParser;
import com.BrasaLin.Windows.Shared.FileWidget;
import com.BrasaLin.survey.RefractionProject;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTextField;

public class SegyConversionDialog extends JDialog implements ActionBroadcaster.ChangeListener2, ActionListener  {

    protected FileWidget inputDirWidget;
    protected FileWidget outputDirWidget;
    /**
     * convertFile reads this field again for every file it converts.
     */
    protected JTextField outputSampleCountField = new JTextField("300");
    protected JLabel statusLabel = new JLabel("");
    protected JButton convertButton, cancelButton,convertDigiButton;
    protected JCheckBox windowedCheckBox = new JCheckBox("Windowed compression format");
    protected boolean is3D;


    public SegyConversionDialog() {
        try {

            inputDirWidget = new FileWidget(true, 3,"Input directory",this);
            outputDirWidget = new FileWidget(true, 3,"Output directory",this);

            LinearLayoutWidget controlPanel = LinearLayoutWidget.create(0,null);
            controlPanel.addComponent(inputDirWidget,0);
            controlPanel.addComponent(outputDirWidget,0);
            GridLayoutWidget gridLayoutWidget = controlPanel.addGrid(3,"Number of output samples",0);
            gridLayoutWidget.addRow(0,new JLabel("Number of samples"),outputSampleCountField);

            is3D = RefractionProject.getInstance().is3D();

            LinearLayoutWidget buttonPanel = new LinearLayoutWidget(LinearLayoutWidget.Orientation.Horizontal,3,null);
            convertButton = buttonPanel.addButton("Convert files", this,0);
            cancelButton = buttonPanel.addButton("Cancel", this,0);
            convertDigiButton = buttonPanel.addButton("Convert Digi", this,0);


            buttonPanel.addComponent(statusLabel,10);
            buttonPanel.addComponent(windowedCheckBox,0);

            getContentPane().add(controlPanel,BorderLayout.CENTER);
            getContentPane().add(buttonPanel,BorderLayout.SOUTH);

            setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
            setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
            pack();
            setSize(850, getSize().height);
            setTitle("segy file conversion utility");
            setLocationRelativeTo(null);        // center align dialog on screen
            // The dialog is application modal, so the constructor blocks here until the dialog is
            // disposed, and all the work happens from button events while it waits.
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
     * Takes a bare file name relative to the input directory. The extension test is case-sensitive
     * per form, so "a.sgy" and "a.SEGY" pass but "a.Sgy" is skipped. The test also has no dot, so
     * any name ending in "sgy" passes. Files that are skipped or invalid return silently, and
     * exceptions are logged here so that convertAll's loop moves on to the next file.
     */
    protected void convertFile(String smallFilename) {
        try {
            // get relevant variables
            boolean isSegy = smallFilename.endsWith("sgy") ||
                    smallFilename.endsWith("segy") ||
                    smallFilename.endsWith("SGY") ||
                    smallFilename.endsWith("SEGY");
            if (!isSegy) return;
            int outputSampleCount = NumberParser.parseInt(outputSampleCountField,100,10,100000);
            String inputDir = inputDirWidget.getPath();
            String outputDir = outputDirWidget.getPath();
            String inputFilename = inputDir + "/" + smallFilename;
            // The output keeps the input's file name, which is why convertAll refuses to run when
            // the input and output directories are the same.
            String outputFilename = outputDir + "/" + smallFilename;

            // open segy file
            SegyFile segyFile = new SegyFile();
            segyFile.open(inputFilename);
            if (!segyFile.isValid()) return;

            // convert data of interest
            if (windowedCheckBox.isSelected()) {
                String newOutputFilename = "";
                if (outputFilename.endsWith(".xtref")) {
                    newOutputFilename = outputFilename.substring(0,outputFilename.length()-".xtref".length());
                } else {
                    newOutputFilename = outputFilename;
                }
                // Windowed output is written under the plain output name with "_wcf" appended, for
                // example out/shot1.sgy becomes out/shot1.sgy_wcf.
                segyFile.writeWindowed(outputFilename + "_wcf", outputSampleCount);
            }
            else
                segyFile.write(outputFilename, outputSampleCount);
        }
        catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    /**
     * Checks run in order: input directory, output directory, then whether the two paths match
     * ignoring case. The first failure leaves its message in red and returns false, which keeps
     * the dialog open. Once the checks pass it returns true even if some files failed, because
     * convertFile logs its own errors.
     */
    public boolean convertAll() {
        try {
            String inputDir = inputDirWidget.getPath();
            String outputDir = outputDirWidget.getPath();

            statusLabel.setForeground(Color.RED);
            if (!FileUtils.directoryExists(inputDir)) {
                statusLabel.setText("Input directory does not exist");
                return false;
            }
            else {
                if (!FileUtils.directoryExists(outputDir)) {
                    statusLabel.setText("Output directory does not exist");
                    return false;
                }
                else {
                    if (outputDir.equalsIgnoreCase(inputDir)) {
                        statusLabel.setText("Same directories");
                        return false;
                    }
                }
            }
            statusLabel.setForeground(Color.BLUE);
            statusLabel.setText("");
            // The loop runs on the event thread, so a normal repaint would only show once the loop
            // ends. Painting the label immediately shows each file name as it is processed.
            statusLabel.paintImmediately(0,0,1000,30);
            ArrayList fileList = FileUtils.listFiles(inputDir, false);
            for (Object filenameObject : fileList) {
                String smallFilename = (String) filenameObject;
                statusLabel.setText(smallFilename);
                statusLabel.paintImmediately(0,0,1000,30);
                convertFile(smallFilename);
            }

            return true;
        }
        catch (Exception e) {
            ErrorLogger.log(e);
        }
        return false;
    }

    /**
     * Uses only the input directory; the output directory is neither checked nor used. Every
     * listed file is opened whatever its extension, and only those that SegyFile reports as valid
     * get a timeout of 4000.
     */
    public boolean convertDigi() {
        try {
            // check validity of directories
            String inputDir = inputDirWidget.getPath();

            statusLabel.setForeground(Color.RED);
            if (!FileUtils.directoryExists(inputDir)) {
                statusLabel.setText("Input directory does not exist");
                return false;
            }
            statusLabel.setForeground(Color.BLUE);
            statusLabel.setText("");
            statusLabel.paintImmediately(0,0,1000,30);

            ArrayList<String> fileList = FileUtils.listFiles(inputDir, false);
            for (String iterationFilename : fileList) {
                String filename = inputDir + "/" + iterationFilename;
                // The full path is shown here, while convertAll shows only the bare file name.
                statusLabel.setText(filename);
                statusLabel.paintImmediately(0,0,1000,30);
                SegyFile segyFile = new SegyFile();
                segyFile.open(filename);
                if (segyFile.isValid())
                    segyFile.setTimeout(4000);
            }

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
            if (e.getSource() == convertDigiButton) {
                // Returns without disposing, so the dialog stays open after this action.
                convertDigi();    // batch mode
                return;
            }
            // A false result, from a failed check or a caught exception, returns before the
            // dispose below and leaves the red status message visible.
            if (e.getSource() == convertButton)
                if (!convertAll())    // batch mode
                    return;
            if (e.getSource() == convertButton)
                dispose();
            if (e.getSource() == cancelButton)
                dispose();
        }
        catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }


}
