package com.BrasaLin.Windows.Refraction.Picking;

import com.PecosCore.Windows.Survey.Modes.AssignmentMode;
import com.PecosCore.util.ActionBroadcaster;
import com.PecosCore.util.ErrorLogger;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JComboBox;

/**
 * This UI element lets the user select the pick plane.
 * 
 *
 */
public class PickPlaneCombo extends JComboBox<String> implements ItemListener {

	/**
	 * List of objects to notify when the pick plane UI gets changed
	 */
	protected ActionBroadcaster notifier = new ActionBroadcaster();
	
	
	/**
	 * Constructor builds UI for this widget
	 */
	public PickPlaneCombo(ActionBroadcaster.ChangeListener2 listener, boolean showMidPoint) {
		
		try {

			if (showMidPoint) {
				
				// With showMidPoint the first four assignment modes are listed; otherwise only the
				// first three are.
				populate(listener,4);
			} else {
				populate(listener,3);
			}
			

		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}

		
	}
	
	
	/**
	 * Constructor builds UI for this widget
	 */
	public PickPlaneCombo(ActionBroadcaster.ChangeListener2 listener) {
		
		try {

			populate(listener,3);

		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}

		
	}	
	
	/**
	 * call this method to create combo on construction
	 * @param listener - listener to notify of changes, may be null
	 * @param itemCount - number of assignment modes to list
	 */
	protected void populate(ActionBroadcaster.ChangeListener2 listener, int itemCount) {
		
		try {
			
			// store and monitor the listener
			if (listener != null) notifier.addListener(listener);

			AssignmentMode[] modes = AssignmentMode.values();
			
			// This lists the first itemCount values of AssignmentMode in declaration order, so a
			// combo index equals the enum ordinal. The enum must have at least itemCount values.
			for (int i = 0; i < itemCount; i++) addItem(modes[i].Description);
			
			
			this.setSelectedIndex(0);
			this.setEditable(false);
			
			// The item listener is attached after index 0 is selected, so construction sends no
			// notification.
			this.addItemListener(this);

			
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}
	
	
	/**
	 * indicates that interface is being updated and we should ignore events
	 */
	protected boolean updating = false;
	
	
	/**
	 * Call this method to update the user interface so the specified plane is selected
	 * @param plane - The plane to select
	 * @param notify - if true, we notify selection has changed
	 */
	public void selectPlane(AssignmentMode plane, boolean notify) {
		
		try {
			
			// select the plane, but do not notify listeners
			updating=true;
			// plane.ordinal() must be below the item count. A plane that is not listed makes
			// setSelectedIndex throw, and that is logged.
			setSelectedIndex(plane.ordinal());
			updating =false;
			
			// if notification was requested, send that out now
			if (notify) notifier.notifyListeners(this,null);			
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
		
		// The flag is cleared again after the catch so that a failed selection cannot leave the
		// combo ignoring all later user changes.
		updating =false;
	}
	
	
	
	@Override
	public void itemStateChanged(ItemEvent arg0) {
		
		try {
			
			// if we are updating the interface, ignore events
			if (updating) return;
			
			// tell listeners that we changed
			notifier.notifyListeners(this, null);
			
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
		
	}


	/**
	 * @return Returns list of objects to notify when the pick plane UI gets changed
	 */
	public ActionBroadcaster getNotifier() {
		return notifier;
	}
	
	
	/**
	 * @return Call this method to return the assignment mode currently selected in the combo
	 */
	public AssignmentMode getSelectedPlane() {
		// This relies on the combo index equalling the ordinal. With no selection the index is -1
		// and this throws.
		return AssignmentMode.values()[getSelectedIndex()];
	}	
}
