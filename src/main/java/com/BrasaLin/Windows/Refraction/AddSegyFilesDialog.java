/*
 * A modal Swing dialog that collects a SEG-Y dictionary path and a list of SEG-Y files, with Okay
 * and Cancel buttons. Because the dialog is application-modal, showDialog blocks until a button
 * disposes it or the window is closed, after which confirmed and the two getters report what was
 * chosen. addSelectedFiles drops files already recorded in the project's FileList table or failing
 * SegyFile validation, then hands the rest to Action_AddSegyFilesToProject through the shared
 * RefractionProject instance.
 */
package com.BrasaLin.Windows.Refraction;

import com.PecosCore.Data.DataTable;
import com.PecosCore.Data.DataTableReader;
import com.PecosCore.Windows.Shared.LinearLayoutWidget;
import com.PecosCore.io.segy.SegyFile;
import com.PecosCore.util.ErrorLogger;
import com.PecosCore.util.ActionBroadcaster;
import com.BrasaLin.Action.Import.Action_AddSegyFilesToProject;
import com.BrasaLin.Windows.Shared.FileWidget;
import com.BrasaLin.Windows.Shared.MultipleFileSelectionWidget;
import com.BrasaLin.survey.RefractionProject;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;

/**
 * ChangeListener2 lets the dialog be passed to the dictionary FileWidget, and ActionListener
 * receives the Okay and Cancel clicks.
 */
public class AddSegyFilesDialog extends JDialog implements ActionBroadcaster.ChangeListener2, ActionListener {

    //internal
    protected RefractionProject projectController;

    //gui
    protected FileWidget dictionaryWidget;
    protected MultipleFileSelectionWidget segyFilesWidget;
    protected JButton okayButton = new JButton("Okay");
    protected JButton cancelButton = new JButton("Cancel");

    /**
     * Becomes true only through the Okay button and is reset on every showDialog call.
     */
    public boolean confirmed = false;

    public AddSegyFilesDialog() {

        // A failure here is only logged, so the dialog may end up partly built but still
        // constructed.
        try {

            this.projectController = RefractionProject.getInstance();

            this.getContentPane().setLayout(new BorderLayout());

            LinearLayoutWidget linWid = new LinearLayoutWidget(LinearLayoutWidget.Orientation.Vertical, 3, null);
            // The dialog itself is passed as this widget's ChangeListener2.
            this.dictionaryWidget = new FileWidget(false, false, 3, "Select SEG-Y dictionary", this);
            linWid.addComponent(this.dictionaryWidget, 0);

            this.segyFilesWidget = new MultipleFileSelectionWidget("Select SEGY files");
            linWid.addComponent(this.segyFilesWidget, 10);

            LinearLayoutWidget buttonWidget = new LinearLayoutWidget(LinearLayoutWidget.Orientation.Horizontal, 3, null);
            buttonWidget.addComponent(this.okayButton, 0);
            buttonWidget.addComponent(this.cancelButton, 0);
            buttonWidget.addSpacing(10);
            this.okayButton.addActionListener(this);
            this.cancelButton.addActionListener(this);

            this.getContentPane().add(linWid, "Center");
            this.getContentPane().add(buttonWidget, "South");

            // Application modality makes setVisible in showDialog block until the dialog is hidden
            // or disposed.
            this.setModalityType(Dialog.ModalityType.APPLICATION_MODAL);

            // Closing the window hides the dialog rather than disposing it, and confirmed stays
            // false.
            this.setDefaultCloseOperation(HIDE_ON_CLOSE);
            this.pack();
            this.setTitle("Add SEG-Y files to an existing project");
            this.setLocationRelativeTo(null);

        }
        catch (Exception e) {
            ErrorLogger.log(e);
        }

    }

    public ArrayList<String> getSelectedFiles() {
        return segyFilesWidget.getFiles();
    }

    public String getDictionaryFile() {
        return dictionaryWidget.getPath();
    }

    public void showDialog() {

        try {

            // Cleared first so an Okay from an earlier showing does not carry over into this one.
            confirmed = false;

            this.setVisible(true);
            this.requestFocus();

        }
        catch (Exception e) {
            ErrorLogger.log(e);
        }

    }

    /**
     * Does nothing, so changes reported by the dictionary widget cause no reaction.
     */
    public void onChange(Object source, Object value) {

    }

    /**
     * Returns true only when the action was handed to the project; it returns false when no file
     * survives filtering or any step throws.
     */
    protected boolean addSelectedFiles() {

        try {

            Action_AddSegyFilesToProject action = new Action_AddSegyFilesToProject();

            String dictionary = dictionaryWidget.getPath();
            ArrayList<String> files = getSelectedFiles();

            action.parameters.setString("DictionaryFile", dictionary);

            // keep only readable SEG-Y files that are not already listed in the project
            ArrayList<String> validFiles = new ArrayList<>();
            for (String file : files) {

                boolean containedInProject = false;
                // The project's FileList table is read again for every selected file.
                DataTable fileList = DataTableReader.read(RefractionProject.getInstance().getProjectPath() + "/", "FileList");
                int nameCol = fileList.getColumnIndex("Name");
                int dirCol = fileList.getColumnIndex("Directory");
                for (int r = 0; r < fileList.getRowCount(); r++) {
                    // A stored row matches only if directory, a forward slash and name equal the
                    // selected path ignoring case; for example, Directory C:/data and Name
                    // shot1.sgy give C:/data/shot1.sgy.
                    String f = fileList.getString(r, dirCol) + "/" + fileList.getString(r, nameCol);
                    if (f.equalsIgnoreCase(file)) containedInProject = true;
                }

                SegyFile segyFile = new SegyFile();
                segyFile.open(file, true);
                // A file that fails validation is dropped without any message of its own.
                if (segyFile.isValid() && !containedInProject) validFiles.add(file);
            }

            // The user sees an error and the action is never run.
            if (validFiles.size() < 1) {
                JOptionPane.showMessageDialog(null, "No valid SEGY files selected", "No valid SEGY files selected", JOptionPane.ERROR_MESSAGE);
                return false;
            }

            action.parameters.setList("FileList", validFiles);

            this.projectController.runAction(action);


            return true;

        }
        catch (Exception e) {
            ErrorLogger.log(e);
        }

        return false;
    }

    public void actionPerformed(ActionEvent e) {

        try {

            // confirmed is set before dispose, so once the blocked showDialog call returns, the
            // caller already sees true.
            if (e.getSource() == this.okayButton) {
                confirmed = true;
                dispose();
            }

            if (e.getSource() == this.cancelButton) {
                dispose();
            }

        }
        catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

}
