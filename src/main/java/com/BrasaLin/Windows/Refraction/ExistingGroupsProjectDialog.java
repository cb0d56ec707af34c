/*
 * Builds an application-modal form that collects a project name, a container directory prefilled
 * from the RefractionProjects folder setting, a project dimension, units and one or more GLI
 * files, and shows it from inside its own constructor. The launch and cancel buttons both only
 * dispose the dialog. isInputValid checks the name and the file selection, and onChange, which
 * ChangeListener2 requires, ignores every change.
 */
package com.BrasaLin.Windows.Refraction;

import com.PecosCore.util.AppContext;
import com.PecosCore.util.ErrorLogger;
import com.PecosCore.util.ActionBroadcaster.ChangeListener2;
import com.PecosCore.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Windows.Shared.DimensionSelectionWidget;
import com.BrasaLin.Windows.Shared.FileWidget;
import com.BrasaLin.Windows.Shared.MultipleFileSelectionWidget;
import com.BrasaLin.Windows.Shared.UnitsSelectionWidget;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;

/**
 * Dialog for creating a new refraction project from existing GLI groups.
 */
public class ExistingGroupsProjectDialog extends JDialog implements ChangeListener2,
    ActionListener {
  protected JButton launchButton = new JButton("Launch import");
  protected JButton cancelButton = new JButton("Cancel");
  /**
   * Built in the constructor rather than here, because it is given this dialog as its listener and
   * its path is prefilled there.
   */
  protected FileWidget containerDirWidget;
  // Project name dialog
  protected ProjectNameSelectionWidget projectNameWidget = new ProjectNameSelectionWidget(3,
      ProjectNameSelectionWidget.ProjectType.Statics);

  // Source gli file selection files
  protected MultipleFileSelectionWidget gliFilesWidget = new MultipleFileSelectionWidget(
      "Select GLI file(s)");
  // Units/dimension choices
  protected DimensionSelectionWidget dimensionWidget = new DimensionSelectionWidget(3,
      "Project dimension");
  protected UnitsSelectionWidget unitsWidget = new UnitsSelectionWidget(3);

  public ExistingGroupsProjectDialog() {
    try {
      getContentPane().setLayout(new BorderLayout());
      LinearLayoutWidget mainLayout =
          new LinearLayoutWidget(LinearLayoutWidget.Orientation.Vertical, 3, null);
      mainLayout.addComponent(projectNameWidget, 0);

      // Whatever folder the application context returns becomes the starting path shown in the
      // widget.
      String containerDir = AppContext.getInstance().getFolder("RefractionProjects");
      containerDirWidget = new FileWidget(true, 3, "Project container directory", this);
      containerDirWidget.setPath(containerDir);

      mainLayout.addComponent(containerDirWidget, 0);

      LinearLayoutWidget l4 =
          mainLayout.addLayout(LinearLayoutWidget.Orientation.Horizontal, 3, null, 0);
      l4.addComponent(dimensionWidget, 10);
      l4.addComponent(unitsWidget, 10);

      mainLayout.addComponent(gliFilesWidget, 10);

      LinearLayoutWidget l5 =
          new LinearLayoutWidget(LinearLayoutWidget.Orientation.Horizontal, 3, null);
      l5.addComponent(launchButton, 0);
      l5.addComponent(cancelButton, 0);
      launchButton.addActionListener(this);
      cancelButton.addActionListener(this);

      l5.addSpacing(10);

      getContentPane().add(mainLayout, BorderLayout.CENTER);
      getContentPane().add(l5, BorderLayout.SOUTH);

      // With application modality the setVisible call below blocks until the dialog is disposed,
      // so the constructor returns only after the user closes it.
      setModalityType(Dialog.ModalityType.APPLICATION_MODAL);

      setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
      setSize(650, 700);
      setTitle("Create a new refraction project using existing groups");
      setLocationRelativeTo(null);
      setVisible(true);
      requestFocus();

    } catch (Exception e) {
      // Any failure while building the form is logged, and the constructor returns normally,
      // possibly with a partly built dialog.
      ErrorLogger.log(e);
    }

  }

  /**
   * Accepts only when the project name passes validation and at least one GLI file is selected; an
   * exception while checking counts as invalid.
   */
  protected boolean isInputValid() {
    try {
      if (!projectNameWidget.validateName()) {
        return false;
      }
      if (gliFilesWidget.getFiles().size() < 1) {
        return false;
      }
      return true;
    } catch (Exception e) {
      ErrorLogger.log(e);
      return false;
    }
  }

  public void onChange(Object widget, Object value) {
  }

  @Override
  public void actionPerformed(ActionEvent o) {
    try {
      // Launch and cancel both just close the dialog; no import is started in this class.
      if (o.getSource() == launchButton) {
        this.dispose();
      }
      if (o.getSource() == cancelButton) {
        this.dispose();
      }
    } catch (Exception e) {
      ErrorLogger.log(e);
    }
  }
}
