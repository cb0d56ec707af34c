/*
 * Edits the project's input processing settings: whether the input sequence is applied, offset
 * limits, azimuth limits, and the sequence shown in a splitter widget. The constructor does all
 * the work: it fills the controls from the RefractionProject singleton, then shows the
 * application-modal dialog and blocks until it is disposed. Pressing Close parses the fields,
 * writes them back to the project and disposes; closing the window writes none of the field values
 * back. The azimuth box and angles are read from and written to the project's AGC flag and
 * time-window start and end, stored in radians.
 */
package com.BrasaLin.Windows.Shared;

import com.PecosCore.Windows.Shared.GridLayoutWidget;
import com.PecosCore.Windows.Shared.LinearLayoutWidget;
import com.PecosCore.ensemble.processing.EnsembleSource;
import com.PecosCore.util.ErrorLogger;
import com.PecosCore.util.NumberParser;
import com.BrasaLin.Windows.Ensemble.Sequence.Sequence_SplitterWidget;
import com.BrasaLin.survey.RefractionProject;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.Timer;

public class InputSequenceDialog extends JDialog implements ActionListener{
	protected Sequence_SplitterWidget splitter;
	protected JCheckBox offsetLimitsBox = new JCheckBox("Apply offset limits");
	protected JTextField minOffsetField = new JTextField("0");
	protected JTextField maxOffsetField =  new JTextField("100000");
	
	protected JCheckBox azimuthLimitsBox = new JCheckBox("Apply azimuth limits");
	protected JTextField directionField = new JTextField("90");
	protected JTextField acceptanceAngleField = new JTextField("45");

	protected JCheckBox processingOptionsBox = new JCheckBox("Apply input processing options");
	
	public InputSequenceDialog() {
		try {
			RefractionProject project = RefractionProject.getInstance();

			LinearLayoutWidget layout = LinearLayoutWidget.create(5, null);
			getContentPane().setLayout(new BorderLayout());
			
			EnsembleSource ds = RefractionProject.getInstance().getSequenceModel();
			// Reloads the shared sequence model before the splitter widget is built on it.
			ds.reload();

			splitter = new Sequence_SplitterWidget(ds);
			
			ds.setSelectedIndex(0);
			
			// Checkbox for applying data sequence
			processingOptionsBox.setSelected(project.isInputDataSequenceOn());
			layout.addComponent(processingOptionsBox, 0);
			
			// Offset limits
			GridLayoutWidget offsetLayout = layout.addGrid(0, "Offset limits", 0);
			offsetLayout.addRow(0, new JLabel(""), offsetLimitsBox);
			offsetLayout.addRow(1, new JLabel("Minimum offset"), minOffsetField);
			offsetLayout.addRow(2, new JLabel("Maximum offset"), maxOffsetField);
			offsetLimitsBox.setSelected(project.isOffsetFilterOn());
			// These overwrite the field initialisers, so "0" and "100000" are only seen if the
			// constructor fails before reaching here.
			minOffsetField.setText(Double.toString(project.getOffsetMinimum()));
			maxOffsetField.setText(Double.toString(project.getOffsetMaximum()));

			// Azimuth limits, shown in degrees
			GridLayoutWidget azimuthLayout = layout.addGrid(0, "Azimuth limits", 0);
			azimuthLayout.addRow(0, new JLabel(""), azimuthLimitsBox);
			azimuthLayout.addRow(1, new JLabel("Direction"), directionField);
			azimuthLayout.addRow(2, new JLabel("Acceptance angle"), acceptanceAngleField);
			azimuthLimitsBox.setSelected(project.isAgcOn());
			// Converts the stored radians to degrees for display, e.g. a stored π/2 shows as 90.0.
			directionField.setText(Double.toString(180 * project.getTimeWindowStart() / Math.PI));
			acceptanceAngleField.setText(Double.toString(180 * project.getTimeWindowEnd() / Math.PI));
			
			// splitter panel
			layout.addComponent(splitter, 10);
			splitter.setBorder(BorderFactory.createLineBorder(Color.black));

			getContentPane().add(layout, BorderLayout.CENTER);
			
			// Controls
			LinearLayoutWidget controlLayout = new LinearLayoutWidget(LinearLayoutWidget.Orientation.Horizontal, 3, null );
			controlLayout.addSpacing(10);
			closeButton = controlLayout.addButton("Close", this, 0);
			controlLayout.addSpacing(10);
			getContentPane().add(controlLayout, BorderLayout.SOUTH);
			
			this.setModalityType(ModalityType.APPLICATION_MODAL);
			this.setDefaultCloseOperation(javax.swing.JDialog.DISPOSE_ON_CLOSE);
			pack();
			// Grows the packed size by 190 pixels in width and 500 in height.
			setSize(getSize().width + 190, getSize().height + 500);
			this.setTitle("Define input processing sequence");
			this.setLocationRelativeTo(null);
			// The timer already exists here because field initialisers run before the constructor
			// body, even though the field is declared below. It ticks once a second only while the
			// modal setVisible call blocks, and it is stopped once the dialog is disposed.
			timer.start();
			setVisible(true);
			timer.stop();
			this.requestFocus();
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}
	//----------------------------------------------------------------------------------
	protected JButton closeButton;
	/**
	 * Sends its ticks to actionPerformed, which does nothing with them.
	 */
	protected Timer timer = new Timer(1000, this);
	@Override
	public void actionPerformed(ActionEvent e) {
		try {
			RefractionProject project = RefractionProject.getInstance();

			if (e.getSource()==closeButton) {
				project.setInputDataSequenceOn(processingOptionsBox.isSelected());
				project.resetInputDataSequence();

				project.setOffsetFilterOn(offsetLimitsBox.isSelected());
				// The minimum uses default 0 and bounds 0 to 30000. The maximum then uses min +
				// 100 as both its default and its lower bound, e.g. a minimum of 500 gives 600.
				double min = NumberParser.parseDouble(minOffsetField, 0, 0.0, 30000.0);
				double max = NumberParser.parseDouble(maxOffsetField, min + 100, min + 100, 30000.0);
				project.setOffsetMinimum(min);
				project.setOffsetMaximum(max);
				
				// angles are entered in degrees and stored in radians
				double direction = Math.PI * NumberParser.parseDouble(directionField, 0.0, -360, 360.0) / 180;
				double acceptanceAngle = Math.PI * NumberParser.parseDouble(acceptanceAngleField, 45, 2, 90.0) / 180;
				project.setAgcOn(azimuthLimitsBox.isSelected());
				project.setTimeWindowStart(direction);
				project.setTimeWindowEnd(acceptanceAngle);
				
				// Ends the modal wait, so the constructor resumes at timer.stop.
				dispose();
			}
			if (e.getSource()==timer) {
				return;
			}
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}
	//----------------------------------------------------------------------------------	
}
