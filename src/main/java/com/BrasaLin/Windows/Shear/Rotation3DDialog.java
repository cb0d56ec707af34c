/*
 * Shows an empty application-modal dialog titled "3D rotation", 1200 by 900 pixels, centred on the
 * screen and disposed when closed. Because the dialog is modal, the setVisible call in the
 * constructor blocks until the user closes it.
 */
package com.BrasaLin.Windows.Shear;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JDialog;

public class Rotation3DDialog extends JDialog implements ActionListener
{
	public Rotation3DDialog()
	{
		try
        {
            setModalityType(Dialog.ModalityType.APPLICATION_MODAL);

            getContentPane().setLayout(new BorderLayout());
            setSize(1200, 900);

            setLocationRelativeTo(null);

            setTitle("3D rotation");
            setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
            setVisible(true);

            requestFocus();
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
	}

	@Override
	public void actionPerformed(ActionEvent ev)
	{

	}
}
