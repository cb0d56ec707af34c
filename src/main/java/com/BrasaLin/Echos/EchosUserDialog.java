/*
 * Shows a modal OK/Cancel dialog with a text field prefilled with the current user from
 * AppContext. OK stores whatever text was entered, and Cancel or closing leaves the stored value
 * unchanged. Exceptions are logged, not thrown.
 */
package com.BrasaLin.Echos;

import java.awt.Dimension;
import java.awt.GridLayout;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

import com.PecosCore.util.AppContext;
import com.PecosCore.util.ErrorLogger;

/////////////////////////////////
public class EchosUserDialog {

	public static void promptUser( ) {
		
		try {
		 
			int w = 100;
	        JLabel text = new JLabel("Echos User : ");
	        String initialValue = AppContext.getInstance( ).getEchosUser();

	        JPanel panel = new JPanel( new GridLayout( 1, 2, 10,10 ) );
	        // The panel is 400 by 50 pixels, and its grid gives the label and the field equal
	        // halves.
	        panel.setPreferredSize( new Dimension( w*4, 50 ) );
	        JTextField textField = new JTextField( initialValue );
	        
	        panel.add( text );
	        panel.add(textField);

	        if (JOptionPane.showConfirmDialog(null,  panel, "Set Echos User ", JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE ) == JOptionPane.OK_OPTION) {
				String name = textField.getText();
		        AppContext.getInstance( ).setEchosUser( name );
	        }
	    } catch ( Exception e ) {
    		
    		ErrorLogger.log(e);
    	}
		
	}
	
}
