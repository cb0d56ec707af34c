package com.BrasaLin.Windows.Refraction.Import;

import com.PecosCore.Windows.Shared.LinearLayoutWidget;
import com.PecosCore.util.ActionBroadcaster;
import com.PecosCore.util.AppContext;
import com.PecosCore.util.ErrorLogger;
import com.BrasaLin.Action.Import.Action_ImportGLI;
import com.BrasaLin.Windows.Refraction.ProjectNameSelectionWidget;
import com.BrasaLin.Windows.Shared.DimensionSelectionWidget;
import com.BrasaLin.Windows.Shared.MultipleFileSelectionWidget;
import com.BrasaLin.Windows.Shared.UnitsSelectionWidget;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.WindowConstants;

/**
 * Modal dialog that collects a project name, dimension, units and GLI files. importAction stays
 * null unless a launch passes validation.
 */
public class GliImportDialog extends JDialog implements ActionBroadcaster.ChangeListener2, ActionListener {

    public GliImportDialog()
    {
        try
        {
            this.getContentPane().setLayout(new java.awt.BorderLayout());
            LinearLayoutWidget dialogLayout = new LinearLayoutWidget(LinearLayoutWidget.Orientation.Vertical, 3, null);

            //Add the name widget at the top
            dialogLayout.addComponent(this.projectNameWidget, 0);

            //Add dimension and units widgets
            LinearLayoutWidget widgetsLayout = dialogLayout.addLayout(LinearLayoutWidget.Orientation.Horizontal, 3, null, 0);
            widgetsLayout.addComponent(this.dimensionWidget, 10);
            widgetsLayout.addComponent(this.unitsWidget, 10);

            //Add the file selection widget
            dialogLayout.addComponent(this.fileSelectionWidget, 10);

            //Create the launch and cancel buttons
            LinearLayoutWidget buttonLayout = new LinearLayoutWidget(LinearLayoutWidget.Orientation.Horizontal, 3, null);
            buttonLayout.addComponent(this.launchButton, 0);
            buttonLayout.addComponent(this.cancelButton, 0);
            this.launchButton.addActionListener(this);
            this.cancelButton.addActionListener(this);
            buttonLayout.addSpacing(10);

            //Add the layouts to the dialog
            this.getContentPane().add(dialogLayout, BorderLayout.CENTER);
            this.getContentPane().add(buttonLayout, BorderLayout.SOUTH);

            //Configure the dialog and make it visible
            this.setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
            // Closing from the window frame disposes the dialog and leaves importAction as it was,
            // which is null unless launch ran.
            this.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
            this.setSize(650, 700);
            this.setTitle("Create a refraction project using GLI files");
            this.setLocationRelativeTo(null);
            // setVisible blocks on an application-modal dialog until it is closed, so the
            // statements after it run only after dismissal.
            this.setVisible(true);
            this.requestFocus();
            this.isInputValid();
        }
        catch (Exception ex)
        {
            ErrorLogger.log(ex);
        }
    }

    //UI elements
    // ****************************************************************************************
    protected JButton launchButton = new JButton("Launch import");
    protected JButton cancelButton = new JButton("Cancel");
    protected ProjectNameSelectionWidget projectNameWidget = new ProjectNameSelectionWidget(3, ProjectNameSelectionWidget.ProjectType.Statics);
    protected MultipleFileSelectionWidget fileSelectionWidget = new MultipleFileSelectionWidget("Select GLI file(s)");
    protected DimensionSelectionWidget dimensionWidget = new DimensionSelectionWidget(3, "Project dimension");
    protected UnitsSelectionWidget unitsWidget = new UnitsSelectionWidget(3);

    /**
     * Shows this dialog to the user.
     */
    public void showDialog()
    {
        try
        {
            //Show the dialog
            this.setVisible(true);
            this.requestFocus();
            this.isInputValid();
        }
        catch (Exception ex)
        {
            ErrorLogger.log(ex);
        }
    }

    /**
     * Indicates whether the data entered in the dialog is enough to advance.
     * The dialog can be dismissed for reasons other than the data being valid.
     * @return True if the input is ok
     */
    protected boolean isInputValid()
    {
        // This only reports validity and never changes the launch button state, so the check at
        // launch time decides.
        try
        {
            //Make sure the name is valid
            if (!this.projectNameWidget.validateName()) return false;

            //Make sure enough files are selected
            if (this.fileSelectionWidget.getFiles().size() < 1) return false;

            return true;
        }
        catch (Exception ex)
        {
            ErrorLogger.log(ex);
            return false;
        }
    }

    /**
     * Handler for data changes in the project name
     * @param sender The object sending the update
     * @param data Additional data related to the update, unused
     */
    @Override
    public void onChange(Object sender, Object data)
    {
    }

    /**
     * Returns the name of the new project.
     * @return The project name.
     */
    public String getProjectName()
    {
        // There is no catch here: an exception from the widget reaches the caller, while the merge
        // dialogs return "ERROR".
        return this.projectNameWidget.getProjectName();
    }

    //Results of the import action
    // ****************************************************************************************
    public Action_ImportGLI importAction = null;

    /**
     * Handler for launch and cancel actions.
     * @param e The details of the event that occurred.
     */
    @Override
    public void actionPerformed(ActionEvent e)
    {
        try
        {
            //Handle request to import the GLI files
            // ***************************************************************************
            if (e.getSource() == this.launchButton)
            {
                //Make sure input is valid
                if (!this.isInputValid()) return;

                //Build the import action
                this.importAction = new Action_ImportGLI();

                //Build the parameter list
                String parentPath = AppContext.getDefaultPath();
                // The parent path is read when launch is pressed, not when the dialog opened.
                this.importAction.parameters.setString("ParentPath", parentPath);
                this.importAction.parameters.setString("ProjectName", this.projectNameWidget.getProjectName());
                this.importAction.parameters.setString("Dimension", this.dimensionWidget.getDimension());
                this.importAction.parameters.setString("Units", this.unitsWidget.getSelectedUnits());
                this.importAction.parameters.setList("FileList", this.fileSelectionWidget.getFiles());

                //Close the dialog
                this.dispose();
            }

            //Handle request to cancel the import
            // ***************************************************************************
            if (e.getSource() == this.cancelButton)
            {
                //Clear the action
                this.importAction = null;

                //Close the dialog
                this.dispose();
            }
        }
        catch (Exception ex)
        {
            ErrorLogger.log(ex);
        }
    }
}
