package com.BrasaLin.Windows.Refraction.Picking;

import com.PecosCore.util.ActionBroadcaster;
import com.PecosCore.util.ErrorLogger;
import com.BrasaLin.survey.PickEvent;
import com.BrasaLin.survey.PickerKeyBindings;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JComboBox;

/**
 * This UI element lets the user select the active pick event type.
 * 
 *
 */
public class PickEventCombo extends JComboBox<String> implements ActionBroadcaster.ChangeListener2, ItemListener {

	/**
	 * Indicates that we are currently updating this control and should ignore events
	 */
	public boolean suppressEvents = true;

	/**
	 * List of objects to notify when the pick event UI gets changed
	 */
	protected ActionBroadcaster notifier = new ActionBroadcaster();
	
	
	/**
	 * @return Returns list of objects to notify when the pick event UI gets changed
	 */
	public ActionBroadcaster getNotifier() {
		return notifier;
	}
	
	
	/**
	 * Constructor builds UI for this widget
	 */
	public PickEventCombo() {
		
		try {
			
			// set up pick events UI
			this.setEditable(false);
			
			// populate the options
			PickEvent[] options = PickEvent.values();
			// Items are added in PickEvent.values() order, so a combo index equals the enum
			// ordinal.
			for (PickEvent option : options) this.addItem(option.name());
			
			// select the current option
			this.setSelectedItem(PickerKeyBindings.getInstance().getPickType().name());
			
			// The listener is attached after the initial selection, so showing the current pick
			// type during construction does not write it back.
			this.addItemListener(this);
			
			// monitor key bindings for picking
			PickerKeyBindings.getInstance().getSettings().addListener(this);
						
			
			// we are no l onger suspressing events as the user will want to know
			// about them
			suppressEvents = false;

		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}

		
	}
	
	
	
	@Override
	public void onChange(Object source, Object parameter) {
		
		try {
			
			// if we are not refreshing display, ignore this event
			if (!PickerKeyBindings.getInstance().refreshing) return;
			
			// This only runs while the key bindings are refreshing. Suppression keeps the
			// setSelectedItem below from calling setPickType again and looping back into the key
			// bindings.
			this.suppressEvents = true;
			
			this.setSelectedItem(PickerKeyBindings.getInstance().getPickType().name());
			
			// notify other controls that the pick event type has changed
			notifier.notifyListeners(this, null);			
			
			this.suppressEvents = false;

			
		} catch(Exception ex) {
			ErrorLogger.log(ex);
		}
		
	}

	
	@Override
	public void itemStateChanged(ItemEvent arg0) {
		
		
		// Swing sends a deselect and a select event for each change, and both write the currently
		// selected value. A selected index of -1 would throw, and that is logged.
		try {
			
			
			// if we are suppressing events, that means we are initializing the UI
			if (this.suppressEvents) return;
			
			// get the array of pick events
			PickEvent[] options = PickEvent.values();
			
			// find the selected option
			int index = getSelectedIndex();
			
			
			// update the active pick event mode
			PickerKeyBindings.getInstance().setPickType(options[index]);
			
			
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
		
	}
	
}
