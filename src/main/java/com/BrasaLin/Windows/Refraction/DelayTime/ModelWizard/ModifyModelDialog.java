/*
 * Application-modal dialog that hosts a Page_IMB_ModMethod page over a fresh ModificationInfo and
 * reports whether the user confirmed it. The constructor builds the layout but does not show it; a
 * caller runs showDialog, which blocks until the dialog goes away, and then reads getConfirmed and
 * getSettings. Pressing Ok first calls the page's leavePage, so the page can write its inputs into
 * the shared settings object before confirmed is set; Cancel leaves confirmed false.
 */
package com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard;

import com.PecosCore.Windows.Shared.LinearLayoutWidget;
import com.PecosCore.util.ActionBroadcaster;
import com.PecosCore.util.ErrorLogger;
import com.BrasaLin.refraction.ModificationInfo;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;

public class ModifyModelDialog extends JDialog implements ActionBroadcaster.ChangeListener2, ActionListener
{
    Page_IMB_ModMethod modPage;
    /**
     * Created in the constructor and passed by reference to modPage, so whatever the page writes
     * into it is what getSettings returns.
     */
    ModificationInfo settings;
    
    public double getScale()
    {
        return 0.0f;
    }
    
    public ModificationInfo getSettings()
    {
        return settings;
    }
    
    public void showDialog()
    {
        try
        {
            // With APPLICATION_MODAL set in the constructor, this call returns only after Ok,
            // Cancel or closing the window.
            setVisible(true);
            
            requestFocus();
        }
        catch (Exception e)
        {
            ErrorLogger.log(e);
        }
    }
    
    public Boolean getConfirmed()
    {
        return confirmed;
    }
    
    LinearLayoutWidget buttonPanel;
    LinearLayoutWidget topPanel;
    JButton okButton;
    JButton cancelButton;
    /**
     * Starts false, so a dialog closed from the title bar, which only hides it, reports not
     * confirmed unless Ok was pressed.
     */
    Boolean confirmed = false;

    
    public ModifyModelDialog(ModelLayer modelLayer, RefractionModel refractionModel)
    {
        try
        {
            getContentPane().setLayout(new java.awt.BorderLayout());
            
            setModalityType(ModalityType.APPLICATION_MODAL);
            
            this.setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);
            
            this.setSize(800, 300);
            
            this.setLocationRelativeTo(null);
            
            // modelLayer must have a model spec; a null there throws, and the error is logged with
            // the dialog only partly built.
            this.setTitle("Modify " + modelLayer.getModelSpec().getLayerName() + " , " + modelLayer.toString());
            
            settings = new ModificationInfo();
            
            modPage = new Page_IMB_ModMethod(settings, refractionModel);
            
            getContentPane().add(modPage, BorderLayout.CENTER);
            
            buttonPanel = new LinearLayoutWidget(LinearLayoutWidget.Orientation.Horizontal, 3, null);
            
            okButton = buttonPanel.addButton("Ok", this, 3);
            
            cancelButton = buttonPanel.addButton("Cancel", this, 3);
            
            getContentPane().add(buttonPanel, BorderLayout.SOUTH);
            
            topPanel = new LinearLayoutWidget(LinearLayoutWidget.Orientation.Horizontal, 3, null);
            
            getContentPane().add(topPanel, BorderLayout.NORTH);
        }
        catch (Exception e)
        {
            ErrorLogger.log(e);
        }
    }

    @Override
    public void onChange(Object source, Object data)
    {
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
        try
        {
            if (e.getSource() == okButton)
            {
                // Must run before confirmed is set and the dialog disposed, so that settings hold
                // the page's field values when the caller reads them.
                modPage.leavePage();
                
                confirmed = true;
                
                dispose();
            }
            
            if (e.getSource() == cancelButton)
            {
                confirmed = false;
                
                dispose();
            }
        }
        catch (Exception ex)
        {
            ErrorLogger.log(ex);
        }
    }
}
