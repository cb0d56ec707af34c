/*
 * Shows a modal dialog with one row per assigned branch, each row holding a velocity field and an
 * Apply button, and writes the entered value as a constant refractor velocity. The constructor
 * builds the rows from the delay-time model's branch count and then shows the dialog, so it
 * returns only once the dialog is closed. applyButtons and velocityFields are filled in step, so
 * row index i pairs a button with its field and stands for branch i + 1.
 */
package com.BrasaLin.Windows.Refraction.DelayTime;

import com.PecosCore.Data.MessageLog;
import com.PecosCore.Windows.Shared.GridLayoutWidget;
import com.PecosCore.Windows.Shared.LinearLayoutWidget;
import com.PecosCore.util.NumberParser;
import com.PecosCore.util.ActionBroadcaster.ChangeListener2;
import com.PecosCore.util.ColumnNames;
import com.PecosCore.util.ErrorLogger;
import com.BrasaLin.survey.RefractionProject;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Locale;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTextField;

public class ConstantVelocityDialog extends JDialog implements ChangeListener2, ActionListener 
{
	protected JButton closeButton = new JButton("Close"); 
	protected ArrayList<JButton> applyButtons = new ArrayList<JButton>(); 
	protected ArrayList<JTextField> velocityFields = new ArrayList<JTextField>(); 
	
	public ConstantVelocityDialog() 
	{
		try {
			getContentPane().setLayout(new BorderLayout()); 
			
			RefractionProject.getInstance();
			int branchCount = RefractionProject.getInstance().getDelayTimeModel().getBranches().getBranchCount();
			
			GridLayoutWidget gridLayout = new GridLayoutWidget(3); 
			int rowNumber = 0; 
			
			// Branch numbers start at 1; with zero branches the dialog shows only the Close
			// button.
			for (int k = 1; k <= branchCount; k++) {
				String labelText = String.format("Refractor %d", k); 
					
				JTextField velocityField = new JTextField("2000.00"); 
				JButton applyButton = new JButton("Apply"); 
				applyButton.addActionListener(this); 
				
				applyButtons.add(applyButton); 
				velocityFields.add(velocityField); 
				
				gridLayout.addCell(new JLabel(labelText), rowNumber, 0, 1.0, 0); 
				gridLayout.addCell(velocityField, rowNumber, 1, 1.0, 2.0); 
				gridLayout.addCell(applyButton, rowNumber, 2, 1.0, 0.0); 
						
				rowNumber++; 
			}
			
			LinearLayoutWidget layoutBox = new LinearLayoutWidget(LinearLayoutWidget.Orientation.Horizontal, 3, null); 
			layoutBox.addSpacing(10); 
			layoutBox.addComponent(closeButton, 0); 
			layoutBox.addSpacing(10);
			closeButton.addActionListener(this);
			
			getContentPane().add(gridLayout, BorderLayout.CENTER); 
			getContentPane().add(layoutBox, BorderLayout.SOUTH);
			
			// Application-modal, so the setVisible(true) call below blocks until the dialog is
			// disposed.
			setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
			setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
			pack(); 
			// Widens the packed size by 100 pixels and leaves the height unchanged.
			setSize(getSize().width + 100, getSize().height); 
			
			setTitle("Refractor velocity assignment");
	
			setLocationRelativeTo(null); 		
	
			setVisible(true);
			requestFocus();
		}
		
		catch (Exception e) {
			ErrorLogger.log(e);
		}
	}

	@Override
	public void onChange(Object sender, Object flag) {
		
	}

	@Override
	public void actionPerformed(ActionEvent e) 
	{
		try {
			RefractionProject project = RefractionProject.getInstance(); 
			
			// Scans the rows for the clicked button; at most one can match.
			for (int i = 0; i < applyButtons.size(); i++) {
				if (e.getSource() == applyButtons.get(i)) {
					double velocity = NumberParser.parseDouble(velocityFields.get(i), 2000, 10, 50000);
					
					// Example: row index 0 updates branch 1's velocity column.
					int branchNumber = i + 1;
					String velocityColumn = ColumnNames.velocityColumn(branchNumber); 
					
					// Now assign the velocity value to each of the shots and receivers. 
					String command = String.format(Locale.ROOT, "UPDATE SHOT SET %s = %f", velocityColumn, velocity); 
					project.getGeometryDatabase().execute(command); 
					// Locale.ROOT keeps a period as the decimal separator in both SQL statements
					// whatever the default locale, so 1800 is written as 1800.000000. The RECEIVER
					// table gets the same value as SHOT.
					command = String.format(Locale.ROOT, "UPDATE RECEIVER SET %s = %f", velocityColumn, velocity); 
					project.getGeometryDatabase().execute(command); 
					
					project.refreshAll(); 
					
					// The change is recorded in the delay-time model's history as a heading plus a
					// "column = value" line.
					MessageLog messageLog = project.getDelayTimeModel().getHistory(); 
					messageLog.addHeading("Refractor velocity set to constant"); 
					messageLog.addLine(velocityColumn + " = " + Double.toString(velocity)); 
				}
			}
			
			// Close disposes the dialog, which lets the blocking setVisible call in the
			// constructor return.
			if (e.getSource() == closeButton) {
				dispose(); 
				return; 
			}
						
		}
		
		catch (Exception ex) {
			ErrorLogger.log(ex); 
		}		
	}

}
