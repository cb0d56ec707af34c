/*
 * Modal dialog that lets the user choose how many refractors, from 1 to 10, the project's GLI
 * model uses, and writes that choice back to the shared RefractionProject instance. The
 * constructor preselects the combo from the project's current count. showDialog resets the
 * confirmation flag and shows the dialog. The OK handler stores the new count, and clears the
 * current model first whenever the count changes. Cancel only disposes the dialog and leaves both
 * the project and the flag untouched.
 */
package com.BrasaLin.Windows.Refraction.GLI;

import com.PecosCore.Windows.Parameter.ParameterListener;
import com.PecosCore.Windows.Shared.LinearLayoutWidget;
import com.PecosCore.util.ActionBroadcaster;
import com.PecosCore.util.ErrorLogger;
import com.BrasaLin.survey.RefractionProject;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;

public class RefractorCountDialog extends JDialog implements ParameterListener, ActionBroadcaster.ChangeListener2, ActionListener, ItemListener {
	
	// <editor-fold defaultstate="collapsed" desc="Member Variables">
	protected boolean confirmed = false;
	protected JButton okButton = new JButton("OK");
	protected JButton cancelButton = new JButton("Cancel");
	protected JComboBox countCombo = new JComboBox();
	// </editor-fold>
	
	// <editor-fold defaultstate="collapsed" desc="Constructors">
	public RefractorCountDialog()
	{
		super();
		try
		{
			getContentPane().setLayout(new BorderLayout());
			
			// Setup the combo
			for (int i = 1; i <= 10; i++) {
				String s = Integer.toString(i);
				countCombo.addItem(s);
			}
			// The combo index is the count minus one, because the items run "1" through "10"; for
			// example, a project count of 3 selects index 2.
			int i = RefractionProject.getInstance().getRefractorCount();
			countCombo.setSelectedIndex(i - 1);
			
			// Setup the widget
			LinearLayoutWidget main = new LinearLayoutWidget(LinearLayoutWidget.Orientation.Vertical, 3, null);
			LinearLayoutWidget group = main.addVerticalPanel(3, 
					"Please select the number of refractors in your GLI model", 0);
			group.add(countCombo);

			LinearLayoutWidget buttonPanel = new LinearLayoutWidget(LinearLayoutWidget.Orientation.Horizontal, 3, null);
			buttonPanel.addComponent(okButton, 0);
			buttonPanel.addComponent(cancelButton, 0);
			okButton.addActionListener(this);
			cancelButton.addActionListener(this);
			buttonPanel.addSpacing(10);

			getContentPane().add(main, BorderLayout.CENTER);
			getContentPane().add(buttonPanel, BorderLayout.SOUTH);

			// Application-modal, so setVisible(true) in showDialog blocks the caller until the
			// dialog is disposed or hidden.
			this.setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
			this.setDefaultCloseOperation(javax.swing.WindowConstants.HIDE_ON_CLOSE);
			this.setSize(350, 150);
			this.setTitle("GLI New Model Layer Selection");
			this.setLocationRelativeTo(null); //center it
		}
		catch (Exception e) {
			ErrorLogger.log(e);
		}
	}
	// </editor-fold>
	
	// <editor-fold defaultstate="collapsed" desc="Member Functions">
	public void showDialog()
	{
		try
		{
			confirmed = false;
			this.setVisible(true);
			this.requestFocus();
		}
		catch (Exception e) {
			ErrorLogger.log(e);
		}
	}
	// </editor-fold>
	
	// <editor-fold defaultstate="collapsed" desc="Events">
	@Override
	public void itemStateChanged(ItemEvent e)
	{
	}
	
	@Override
	public void actionPerformed(ActionEvent e)
	{
		try
		{
			if (e.getSource() == okButton) {
				// Reverses the constructor's mapping; for example, index 4 gives a count of 5.
				int i = countCombo.getSelectedIndex() + 1;
				// A different count clears the current model before the new count is stored, while
				// reselecting the same count keeps the model as it is.
				if (RefractionProject.getInstance().getRefractorCount() != i) {
					RefractionProject.getInstance().getCurrentModel().clear();
				}
				RefractionProject.getInstance().setRefractorCount(i);
				confirmed = true;
				this.dispose();
			}
			
			if (e.getSource() == cancelButton) {
				this.dispose();
			}
		}
		catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}
	
	public void onChange(Object sender, Object value)
	{
		try
		{
			if (sender == countCombo) {
				
			}
		}
		catch (Exception e) {
			ErrorLogger.log(e);
		}
	}
	
	public void onChanged(Object sender)
	{
	}
	// </editor-fold>
}
