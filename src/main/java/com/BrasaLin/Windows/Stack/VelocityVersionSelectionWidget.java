/*
 * Shows the velocity-field version names in a combo box with refresh and new-version buttons. It
 * tells the one listener passed to the constructor whenever the selection changes or a version is
 * created. It also listens to the project's version manager and reloads the names only when a
 * version is added. The listener then reads the current name through getSelectedVersion.
 */
package com.BrasaLin.Windows.Stack;

import com.PecosCore.Windows.Shared.ComboStringListWrapper;
import com.PecosCore.Windows.Shared.LinearLayoutWidget;
import com.PecosCore.util.ActionBroadcaster;
import com.PecosCore.util.ErrorLogger;
import com.PecosCore.util.NumberFormatter;
import com.BrasaLin.grid3.VelocityVersions;
import com.BrasaLin.graphics.IconFactory;
import com.BrasaLin.graphics.ToolbarIcon;
import com.BrasaLin.survey.RefractionProject;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JOptionPane;

public class VelocityVersionSelectionWidget extends LinearLayoutWidget implements ActionBroadcaster.ChangeListener2, VelocityVersions.VersionListener, ActionListener, ItemListener
{
	protected VelocityVersions velocityManager;
	protected ComboStringListWrapper versionList = new ComboStringListWrapper();
	protected JButton refreshButton;
	protected JButton newVersionButton;
	/**
	 * Forwards changes to the listener given at construction. Every notice carries this widget as
	 * sender and a null parameter.
	 */
	protected ActionBroadcaster changeNotifier = new ActionBroadcaster();	
	
	public VelocityVersionSelectionWidget(ActionBroadcaster.ChangeListener2 listener)
	{
		super(LinearLayoutWidget.Orientation.Horizontal, 3, "Select velocity field version");
		
		try {	
			changeNotifier.addListener(listener);
			velocityManager = RefractionProject.getInstance().getVelocityVersions();
			velocityManager.addListener(this);
			
			addComponent(versionList, 100);

			// Combo selection changes arrive in onChange through the list's broadcaster.
			versionList.getBroadcaster().addListener(this);
			
			// Both buttons report to actionPerformed.
			refreshButton = IconFactory.addButton(this, ToolbarIcon.Refresh, this);
			newVersionButton = IconFactory.addButton(this, ToolbarIcon.FileNew, this);
			
			// Fills the list during construction, so the owner can read a selected name right
			// after building this widget.
			reloadVersions();
		}
		catch(Exception ex) { ErrorLogger.log(ex); }
	}
	
	@Override
	public void versionChanged(String sender, VelocityVersions.VersionChange change)
	{
		try {
			// Only VersionAdded events trigger a reload; all other changes leave the list as it
			// is.
			if(change != VelocityVersions.VersionChange.VersionAdded) return;
			reloadVersions();
		}
		catch(Exception ex) { ErrorLogger.log(ex); }		
	}
	
	/**
	 * Returns null when reading the selection throws.
	 */
	public String getSelectedVersion() {
		try {
			return versionList.getSelectedString();
		}
		catch(Exception ex) { ErrorLogger.log(ex); }
		
		return null;
	}
	
	public void reloadVersions()
	{
		try {	
			ArrayList<String> versions = velocityManager.listNames();
			// Replaces the combo contents with the manager's current names.
			versionList.setItems(versions);
		}
		catch(Exception ex) { ErrorLogger.log(ex); }
	}
	
	public void onChange(Object sender, Object parameter)
	{
		try {
			// Only changes from the combo are forwarded; other senders are ignored.
			if(sender == versionList) {
				changeNotifier.notifyListeners(this, null);
			}
		}
		catch(Exception ex) { ErrorLogger.log(ex); }		
	}
	
	@Override
	public void itemStateChanged(ItemEvent e) {
	}
	
	@Override
	public void actionPerformed(ActionEvent event) 
	{
		try {
			if(event.getSource() == refreshButton) {
				reloadVersions();
				return;
			}
			
			if(event.getSource() == newVersionButton) {
				String versionName = JOptionPane.showInputDialog(null, "Name of the new velocity version", "Version name", JOptionPane.PLAIN_MESSAGE);
				// A null name means the dialog was cancelled. An empty name, or one that fails
				// isValidName with both flags true, is rejected with a message and nothing is
				// created.
				if(versionName == null) return;
				if(versionName.length() < 1) {
					JOptionPane.showMessageDialog(null, "Name is zero length", "Name not valid", JOptionPane.ERROR_MESSAGE);
					return;
				}
				if(NumberFormatter.isValidName(versionName, true, true) == false) {
					JOptionPane.showMessageDialog(null, "Name cannot contains spaces or special characters", "Name not valid", JOptionPane.ERROR_MESSAGE);
					return;
				}
				// addModel returns the name it actually used. That name is selected and announced
				// to the listener; versionChanged also reloads the list if the manager reports
				// VersionAdded.
				versionName = velocityManager.addModel(versionName);
				versionList.setSelectedItem(versionName);
				changeNotifier.notifyListeners(this, null);
			}
			
		}
		catch(Exception ex) { ErrorLogger.log(ex); }
	}		
}
