package com.BrasaLin.Windows.Refraction.Picking;

import com.PecosCore.Data.DataType;
import com.PecosCore.Windows.Shared.GridLayoutWidget;
import com.PecosCore.Windows.Shared.LinearLayoutWidget;
import com.PecosCore.ensemble.processing.EnsembleSource;
import com.PecosCore.util.ErrorLogger;
import com.PecosCore.util.NumberParser;
import com.BrasaLin.Action.Sequence.Action_RunSequence;
import com.BrasaLin.Ensemble.Worker.Import.EnsembleWorker_ScanProjectTraces;
import com.BrasaLin.Ensemble.Worker.Output.EnsembleWorker_MergeTraceHeader;
import com.BrasaLin.Ensemble.Worker.Picker.EnsembleWorker_EnergyInWindow;
import com.BrasaLin.survey.RefractionProject;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

// The dialog to specify parameters for computing the energy in a time window
public class EnergyPickDialog extends JDialog implements ActionListener, DocumentListener
{
	// The dialog buttons
	protected JButton createPickColumnButton = new JButton("Create pick column");
	protected JButton cancelButton = new JButton("Cancel");

	// Time window parameters
	protected JTextField minTimeField = new JTextField("0");
	protected JTextField maxTimeField = new JTextField("50");

	protected JTextField traceColumnField = new JTextField("Energy1");

	// Confirmation flag
	public boolean confirmed = false;

	// Create the dialog
	public EnergyPickDialog()
	{
		try
		{
		    getContentPane().setLayout(new BorderLayout());

		    // The third argument is null for this layout and for the button row below.
		    LinearLayoutWidget centerLayout = new LinearLayoutWidget(LinearLayoutWidget.Orientation.Vertical, 3, null);
		    GridLayoutWidget parameterLayout = centerLayout.addGrid(3, 0);

		    parameterLayout.addRow(0, new JLabel("Minimum time"), minTimeField);
		    parameterLayout.addRow(1, new JLabel("Maximum time"), maxTimeField);
		    parameterLayout.addRow(2, new JLabel("Trace column name"), traceColumnField);

		    // Add a small border for appearances
		    centerLayout.setPadding(10);

		    LinearLayoutWidget buttonLayout = new LinearLayoutWidget(LinearLayoutWidget.Orientation.Horizontal, 3, null);
		    buttonLayout.addComponent(createPickColumnButton, 0);
		    buttonLayout.addComponent(cancelButton, 0);

		    // Listen to clicks
		    createPickColumnButton.addActionListener(this);
		    cancelButton.addActionListener(this);
		    traceColumnField.getDocument().addDocumentListener(this);

		    // Add a small border for appearances
		    buttonLayout.setPadding(10);

		    // Define the center and south panels
		    getContentPane().add(centerLayout, BorderLayout.CENTER);
		    getContentPane().add(buttonLayout, BorderLayout.SOUTH);

			// Define the window
			setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
		    setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);
			pack();

			// Adds 100 pixels to the packed width and keeps the packed height. This must run after
			// pack(), because pack() would reset the size.
			setSize(getSize().width + 100, getSize().height);
			setTitle("Compute the energy in a time window");
			// Runs after the final size is set, so the dialog is centred on the screen at its real
			// size.
			setLocationRelativeTo(null);
		}
		catch (Exception ex)
		{
			// If any step fails, the error is logged and the dialog may be left only partly built.
			ErrorLogger.logException(ex);
		}
	}

	// Disable the create button without a trace column name
	protected void disableCreateButton()
	{
		try
		{
			createPickColumnButton.setEnabled(traceColumnField.getText().trim().length() > 0);
		}
		catch (Exception ex)
		{
			ErrorLogger.logException(ex);
		}
	}

	// Follow the trace column name
	@Override
	public void insertUpdate(DocumentEvent de) { disableCreateButton(); }

	@Override
	public void removeUpdate(DocumentEvent de) { disableCreateButton(); }

	@Override
	public void changedUpdate(DocumentEvent de) { disableCreateButton(); }

	// Show the dialog
	public void showDialog()
	{
		try
		{
			// Reset before every showing, because PickingMenu reuses one instance and an earlier
			// confirmation must not carry over.
			confirmed = false;

			disableCreateButton();

			// Blocks here until the dialog is disposed or hidden, because it is application-modal.
			setVisible(true);

			requestFocus();
		}
		catch(Exception ex)
		{
			ErrorLogger.logException(ex);
		}
	}

	// Verify the input
	protected boolean checkInput()
	{
		return true;
	}

	// Run the project trace scan worker, the energy in the window and the merge into the trace column
	public void runEnergyWorker()
	{
		try
		{
			// Create the ensemble source and the trace scan worker
		    EnsembleSource source = new EnsembleSource(EnsembleSource.RunMode.Processing);

		    EnsembleWorker_ScanProjectTraces worker = new EnsembleWorker_ScanProjectTraces();
		    worker.setSortOrder(EnsembleWorker_ScanProjectTraces.SortOrder.Sequential);

		    // The energy worker takes the window and the column name; the merge writes the column
		    String columnName = traceColumnField.getText().trim();
		    EnsembleWorker_EnergyInWindow energyWorker = new EnsembleWorker_EnergyInWindow();
		    energyWorker.parameters.setDouble("MinTime", NumberParser.parseDouble(minTimeField, 0.0, 0.0, 5000.0));
		    energyWorker.parameters.setDouble("MaxTime", NumberParser.parseDouble(maxTimeField, 50.0, 0.0, 5000.0));
		    energyWorker.parameters.setString("Name", columnName);

		    RefractionProject project = RefractionProject.getInstance();
		    project.getPickStore().getTable().addColumn(columnName, DataType.Float);
		    EnsembleWorker_MergeTraceHeader mergeWorker = new EnsembleWorker_MergeTraceHeader();
		    mergeWorker.setColumnName(columnName);

		    source.addWorker(worker, false, false);
		    source.addWorker(energyWorker, false, false);
		    source.addWorker(mergeWorker, false, false);
		    source.setProject(project);

		    Action_RunSequence action = new Action_RunSequence();
		    action.sequence = source;
		    project.runAction(action);
		}
		catch (Exception ex)
		{
			ErrorLogger.logException(ex);
		}
	}

	// Handle events
	@Override
	public void actionPerformed(ActionEvent ae)
	{
		try
		{
			if (ae.getSource() == createPickColumnButton)
			{
			    // Only the create button sets the flag. Cancel and the window close button both
			    // leave it false.
			    confirmed = true;

			    // Close the dialog
			    dispose();
			}

			if (ae.getSource() == cancelButton)
			{
			    // Close the dialog
			    dispose();
			}
		}
		catch (Exception ex)
		{
			ErrorLogger.logException(ex);
		}
	}
}
