/*
 * Shows the 3200-byte text header of a SEG-Y file as 40 lines of 80 characters, decoded with the
 * encoding picked in a combo. It registers with the file's notifier so any change the file
 * broadcasts redraws the list, and a new combo selection redraws it too. refreshLines builds a
 * fresh list model on each call and swaps it in.
 */
package com.BrasaLin.Windows.Segy;

import com.PecosCore.Windows.Shared.LinearLayoutWidget;
import com.PecosCore.io.segy.SegyFile;
import com.PecosCore.util.ActionBroadcaster;
import com.PecosCore.util.ErrorLogger;

import java.awt.Font;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.DefaultListModel;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JScrollPane;

//a view to show the ebcdic header text
public class Segy_EbcdicWidget extends LinearLayoutWidget implements ActionBroadcaster.ChangeListener2,ItemListener
{
   protected SegyFile dataSource;
   
   protected JComboBox<String> encodingCombo = new JComboBox<String>();
   protected JList<String> textList = new JList<String>();
   
   public Segy_EbcdicWidget(SegyFile dataSource)
   {
      super(Orientation.Vertical,3,null);
      
      try
      {
         //globals
         this.dataSource = dataSource;
         
         this.dataSource.getNotifier().addListener(this);
         
         //encoding combo
         
         LinearLayoutWidget toolbar = this.addLayout(Orientation.Horizontal,3,null,0);
         toolbar.addComponent(new JLabel("Select encoding"),0);
         toolbar.addComponent(this.encodingCombo,10);
         
         this.encodingCombo.addItem("ASCII (no encoding)");
         this.encodingCombo.addItem("EBCDIC - Microsoft version");
         this.encodingCombo.addItem("EBCDIC - IBM PC version");
         this.encodingCombo.addItem("EBCDIC - IBM System 390");
         // The default is chosen before the item listener is added, so no refresh fires here; the
         // constructor calls refreshLines itself once the list is in place.
         this.encodingCombo.setSelectedIndex(3);
         this.encodingCombo.addItemListener(this);
         
         //text list
         this.textList.setFont(new Font("Monospaced", Font.PLAIN, 12));
         this.addComponent(new JScrollPane(this.textList),10);
         this.refreshLines();
      }
      catch(Exception ex)
      {
         ErrorLogger.logException(ex);
      }
   }
   
   protected void refreshLines()
   {
      try
      {
         //sanity
         DefaultListModel<String> model = new DefaultListModel<String>();
         // An invalid file gets an empty model, which clears lines left from an earlier file.
         if(!this.dataSource.isValid())
         {
            this.textList.setModel(model);
            return;
         }
         
         byte[] header = this.dataSource.getTextHeader();
         
         //for ascii
         if(this.encodingCombo.getSelectedIndex() == 0)
         {
            for(int index = 0; index < 40; index++)
            {
               model.addElement(new String(header,index*80,80));
            }
         }
         else
         {
            String charSet = "";
            
            // Each combo index maps to one Java charset name; indices 0 to 3 are the only items,
            // so the empty default is never used.
            if(this.encodingCombo.getSelectedIndex() == 1)
               charSet = "Cp037";
            else if(this.encodingCombo.getSelectedIndex() == 2)
               charSet = "Cp437";
            else if(this.encodingCombo.getSelectedIndex() == 3)
               charSet = "Cp1047";
            
            for(int index = 0; index < 40; index++)
            {
               model.addElement(new String(header,index*80,80,charSet));
            }
         }

         this.textList.setModel(model);
      }
      catch(Exception ex)
      {
         ErrorLogger.logException(ex);
      }
   }

   @Override
   public void onChange(Object sender, Object eventData)
   {
      try
      {
         //sanity
         if(sender != this.dataSource)
            return;
         
         this.refreshLines();
      }
      catch(Exception ex)
      {
         ErrorLogger.logException(ex);
      }
   }

   @Override
   public void itemStateChanged(ItemEvent e)
   {
      try
      {
         // Swing fires this for both the deselect and the select of one change, so the lines are
         // rebuilt twice with the same result.
         this.refreshLines();
      }
      catch(Exception ex)
      {
         ErrorLogger.logException(ex);
      }
   }

}
