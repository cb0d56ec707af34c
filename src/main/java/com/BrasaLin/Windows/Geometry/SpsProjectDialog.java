/*
 * Collects a project name, three SPS file paths (source, receiver, relational) and an SPS revision
 * in a modal dialog, then creates a geometry project from them. Changes reported by the name
 * widget, and every action event, rerun validateInputs, which enables the create button only when
 * the name and all three paths pass their checks. Pressing create runs saveProject, which
 * configures an SpsReader and saves it; the dialog is disposed whether or not the save succeeded.
 * The public fields confirmed and projectName carry the outcome out once the dialog closes.
 */
package com.BrasaLin.Windows.Geometry;

import com.PecosCore.Windows.Shared.GridLayoutWidget;
import com.PecosCore.Windows.Shared.LinearLayoutWidget;
import com.PecosCore.util.ActionBroadcaster;
import com.PecosCore.util.ColumnNames;
import com.PecosCore.util.ErrorLogger;
import com.BrasaLin.Windows.Refraction.ProjectNameSelectionWidget;
import com.BrasaLin.Windows.Shared.PathField;
import com.BrasaLin.Windows.Shared.RadioPanel;
import com.BrasaLin.grid.SpsReader;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.util.Date;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;

public class SpsProjectDialog extends JDialog implements
		ActionBroadcaster.ChangeListener2, ActionListener {
	protected ProjectNameSelectionWidget projectNameWidget = new ProjectNameSelectionWidget(
			3, ProjectNameSelectionWidget.ProjectType.Geometry);

	protected JButton createButton;
	protected JButton cancelButton;

	protected PathField sourceFileChooser;
	protected PathField receiverFileChooser;
	protected PathField relationalFileChooser;

	protected JLabel statusLabel = new JLabel("Status", JLabel.CENTER);
	protected RadioPanel versionPanel;

	/**
	 * Stays false on cancel, on closing the window, and when saveProject logs a failure.
	 */
	public boolean confirmed = false;
	public String projectName;

	public SpsProjectDialog(Frame parent) {
		// The final argument makes the dialog modal, so setVisible(true) in showDialog blocks
		// until the dialog is hidden or disposed.
		super(parent, "New project using SPS files", true);

		try {
			LinearLayoutWidget dialogPanel = LinearLayoutWidget.create(
					0, null);

			dialogPanel.addComponent(projectNameWidget, 0);
			projectNameWidget.projectType = ProjectNameSelectionWidget.ProjectType.Geometry;
			projectNameWidget.getChangeSupport().addListener(this);

			// Create file selection panels
			GridLayoutWidget filePanel = dialogPanel.addGrid(3,
					"File selection", 0);

			sourceFileChooser = new PathField(filePanel, 0, "Source file", this);
			receiverFileChooser = new PathField(filePanel, 1, "Receiver file",
					this);
			relationalFileChooser = new PathField(filePanel, 2,
					"Relational file", this);

			// SPS version panel
			versionPanel = new RadioPanel(LinearLayoutWidget.Orientation.Horizontal,
					"Select SPS version",
					"Revision 0 (1993)", "Revision 2.1 (2006)");
			dialogPanel.addComponent(versionPanel, 0);

			// Bottom button bar
			LinearLayoutWidget buttonPanel = dialogPanel.addVerticalPanel(
					0, null, 0);

			createButton = buttonPanel.addButton("Create project", this, 0);
			cancelButton = buttonPanel.addButton("Cancel", this, 0);

			buttonPanel.addComponent(statusLabel, 10);

			getContentPane().setLayout(new BorderLayout());
			getContentPane().add(dialogPanel, BorderLayout.CENTER);

			// Closing from the window frame only hides the dialog and leaves confirmed unchanged.
			setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);

			pack();
			// Widens the packed size by 200 pixels so the path fields have room for long paths.
			setSize(getSize().width + 200, getSize().height);
			setLocationRelativeTo(null);

			sourceFileChooser.textField
			.setText("/Users/jdoe/Data/SPS/sps4jdoe/LASKI3D_Swath01.sps");
			receiverFileChooser.textField
			.setText("/Users/jdoe/Data/SPS/sps4jdoe/LASKI3D_Swath01.rps");
			relationalFileChooser.textField
			.setText("/Users/jdoe/Data/SPS/sps4jdoe/LASKI3D_Swath01.xps");
		} catch (Exception e) {
			ErrorLogger.log(e);
		}
	}

	/**
	 * Starts pessimistic, with red text and a disabled create button, so every early return leaves
	 * creation blocked. The checks run in a fixed order, and only the first failure is reported.
	 */
	protected void validateInputs() {
		try {
			statusLabel.setForeground(Color.red);
			createButton.setEnabled(false);

			if (!projectNameWidget.validateName()) {
				statusLabel.setText("Project name not valid");
				return;
			}

			if (!sourceFileChooser.isNameValid()) {
				statusLabel.setText("Source file name not valid");
				return;
			}

			if (!receiverFileChooser.isNameValid()) {
				statusLabel.setText("Receiver file name not valid");
				return;
			}

			if (!relationalFileChooser.isNameValid()) {
				statusLabel.setText("Relational file name not valid");
				return;
			}

			statusLabel.setText("Options look okay");
			statusLabel.setForeground(Color.blue);
			createButton.setEnabled(true);
		} catch (Exception e) {
			ErrorLogger.log(e);
		}
	}

	public void showDialog() {
		try {
			// Validates before showing so the button state and status text match the pre-filled
			// paths on first display.
			validateInputs();
			setVisible(true);
			requestFocus();
		} catch (Exception e) {
			ErrorLogger.log(e);
		}
	}

	@Override
	public void onChange(Object source, Object e) {
		try {
			validateInputs();
		} catch (Exception e2) {
			ErrorLogger.log(e2);
		}
	}

	/*
	 * Revalidates the inputs on item events.
	 */
	public void onItemChanged(ItemEvent e) {
		try {
			validateInputs();
		} catch (Exception e2) {
			ErrorLogger.log(e2);
		}
	}

	/**
	 * Exceptions are logged here and not propagated; confirmed is set to true only when the save
	 * completes.
	 */
	protected void saveProject() {
		try {
			// projectName is assigned before anything that can throw, so it may be set even when
			// confirmed ends false.
			projectName = projectNameWidget.getProjectName();
			SpsReader reader = new SpsReader(projectName);

			// Project properties
			reader.getProperties().setString("Origin", ColumnNames.ORIGIN_SPS);
			reader.getProperties().setString("DateCreated", new Date().toString());

			reader.setAsciiFile(SpsReader.shotName, sourceFileChooser.textField
					.getText());
			reader.setAsciiFile(SpsReader.receiverName, receiverFileChooser.textField
					.getText());
			reader.setAsciiFile(SpsReader.relationName, relationalFileChooser.textField
					.getText());

			// Based on versionPanel's selected index, set versions
			if (versionPanel.getSelectedIndex() == 0) {
				reader.getAsciiTable(SpsReader.shotName).loadRecordColumnsB();
				reader.getAsciiTable(SpsReader.receiverName).loadRecordColumnsB();
				reader.getAsciiTable(SpsReader.relationName).loadShortFfidColumns();
			} else {
				reader.getAsciiTable(SpsReader.shotName).loadRecordColumnsA();
				reader.getAsciiTable(SpsReader.receiverName).loadRecordColumnsA();
				reader.getAsciiTable(SpsReader.relationName).loadLongFfidColumns();
			}

			// The project is saved before its column layouts are written.
			reader.save();
			reader.saveAsciiTables();
			confirmed = true;
		} catch (Exception e) {
			ErrorLogger.log(e);
		}

	}

	@Override
	public void actionPerformed(ActionEvent e) {
		try {
			// Runs for every action event; events from sources other than the two buttons end
			// here.
			validateInputs();

			if (e.getSource() == createButton) {
				// saveProject sets confirmed to true only when the save succeeds.
				confirmed = false;
				saveProject();
				// Disposes even after a failed save, so the caller tells success from failure only
				// through confirmed.
				dispose();
			} else if (e.getSource() == cancelButton) {
				confirmed = false;
				dispose();
			}
		} catch (Exception e2) {
			ErrorLogger.log(e2);
		}
	}

}
