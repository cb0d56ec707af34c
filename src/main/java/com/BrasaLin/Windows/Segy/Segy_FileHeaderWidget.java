/*
 * Shows the SEG-Y file header as a table, refreshed whenever the file it listens to broadcasts a
 * change. The table stays empty until the first notification, since the constructor only registers
 * the listener.
 */
package com.BrasaLin.Windows.Segy;

import com.PecosCore.io.segy.SegyFile;
import com.PecosCore.util.ActionBroadcaster;
import com.PecosCore.util.ErrorLogger;
import com.BrasaLin.Windows.Shared.ScrollTable;

import javax.swing.table.DefaultTableModel;

public class Segy_FileHeaderWidget extends ScrollTable implements ActionBroadcaster.ChangeListener2
{
   protected SegyFile dataSource;
   
   public Segy_FileHeaderWidget(SegyFile dataSource)
   {
      try
      {
         this.dataSource = dataSource;

         this.dataSource.getNotifier().addListener(this);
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
         
         // Cleared first so an invalid file leaves an empty table rather than the header of the
         // file shown before.
         this.table.setModel(new DefaultTableModel());

         if(!this.dataSource.isValid())
            return;
         
         this.table.setModel(this.dataSource.getFileHeader());
         // Widened after each new model, because replacing the model rebuilds the columns.
         this.table.getColumnModel().getColumn(0).setMinWidth(200);
      }
      catch(Exception ex)
      {
         ErrorLogger.logException(ex);
      }
   }
}
