/*
 * Hosts a DefineGridWidget in an application-modal window and closes that window when the widget
 * reports done or cancel through the listener callbacks. Because the window is made visible inside
 * the constructor and is modal, the constructor does not return until the window has been
 * disposed.
 */
package com.BrasaLin.Windows.Refraction;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JDialog;

import com.PecosCore.util.ActionBroadcaster.ChangeListener2;
import com.PecosCore.util.ErrorLogger;

public class GridDefinitionDialog extends JDialog implements ChangeListener2, DefineGridWidget.DefineGridListener, ActionListener {
protected DefineGridWidget gridWidget;	
protected int status = 0;

public GridDefinitionDialog(boolean newProject, boolean cornerDialog)
 {
		
		
		try {
			
			// The widget gets this dialog as its listener, so its onDone and onCancel calls arrive
			// in the two methods below.
			gridWidget = new DefineGridWidget(newProject,this,cornerDialog);
			getContentPane().setLayout(new BorderLayout());
			getContentPane().add(gridWidget,BorderLayout.CENTER);
			setModalityType(ModalityType.APPLICATION_MODAL);
			setDefaultCloseOperation(DISPOSE_ON_CLOSE);
			setSize(650,750);
			setTitle("Define the  grid");
			setLocationRelativeTo(null);
			// With application modality this call blocks until onDone, onCancel or the close box
			// disposes the window.
			setVisible(true);
			requestFocus();
			
		} catch (Exception e) {
			ErrorLogger.logException(e);
		}

	}

public void onChange(Object source, Object eventType) {
	
}



@Override
public void onCancel(DefineGridWidget widget)
{
	try {
		dispose();
	} catch (Exception e) {
		ErrorLogger.logException(e);
	}	
}

@Override
public void onDone(DefineGridWidget widget)
{
	try {
		System.out.println("handleDone");
		dispose();
	} catch (Exception e) {
		ErrorLogger.logException(e);
	}
	
}

@Override
public void actionPerformed(ActionEvent ev)
{


}



}
