/*
 * Lays out the SEG-Y tool as a vertical split: the top is a left-right split of the file pane and
 * the trace header view, and the dictionary editor sits below. The file pane holds a file widget
 * over tabs for the file header and EBCDIC views, all sharing one SegyFile. onChange ties them
 * together. A path from the file widget opens the SegyFile, whose notifier then refreshes the
 * header views. Changes in the trace header view feed sample trace bytes into the dictionary.
 * Snapshot requests from the file widget copy the start of the file through saveSampleFile.
 */
package com.BrasaLin.Windows.Segy;

import com.PecosCore.Data.BufferFactory;
import com.PecosCore.Windows.Shared.LinearLayoutWidget;
import com.PecosCore.io.segy.PreStackDictionary;
import com.PecosCore.io.segy.SegyFile;
import com.PecosCore.util.ActionBroadcaster;
import com.PecosCore.util.ErrorLogger;
import com.BrasaLin.Windows.Shared.FileWidget;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;

import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;

public class Segy_MainWidget extends JSplitPane implements ActionBroadcaster.ChangeListener2,ActionListener
{
   //components
   protected JSplitPane leftRightSplit = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
   protected Segy_TraceHeaderWidget traceHeaderWidget;
   protected FileWidget fileWidget;
   protected Segy_DictionaryEditorWidget dictionaryEditor;
   
   //globals
   protected SegyFile dataSource; //gets overwitten in constructor
   protected PreStackDictionary dictionary; //gets overwitten in constructor
               
   public Segy_MainWidget(SegyFile dataSource, PreStackDictionary dictionary)
   {
      super(JSplitPane.VERTICAL_SPLIT);
      
      try
      {
         //globals
         this.dataSource = dataSource;
         this.dictionary = dictionary;
         
         //top
         this.leftRightSplit.setLeftComponent(this.createFilePane());
         this.leftRightSplit.setRightComponent(this.createTraceHeaderPane());
         this.setTopComponent(this.leftRightSplit);
         
         //bottom
         this.dictionaryEditor = new Segy_DictionaryEditorWidget(this.dataSource,this.dictionary,false);
         this.setBottomComponent(this.dictionaryEditor);
      }
      catch(Exception ex)
      {
         ErrorLogger.logException(ex);
      }
   }
   
   protected JComponent createTraceHeaderPane()
   {
      try
      {
         this.traceHeaderWidget = new Segy_TraceHeaderWidget(this.dataSource);
         // Trace header changes come back through onChange to update the dictionary's sample
         // values.
         this.traceHeaderWidget.getNotifier().addListener(this);
         return this.traceHeaderWidget;
      }
      catch(Exception ex)
      {
         ErrorLogger.logException(ex);
         return null;
      }
   }
   
   protected JComponent createFilePane()
   {
      try
      {
         LinearLayoutWidget layout = new LinearLayoutWidget(LinearLayoutWidget.Orientation.Vertical,3,null);
   
         // Receives this object; onChange picks out its notifications by the file widget being the
         // sender.
         this.fileWidget = new FileWidget(false,true,3,"SEG-Y file name",this);
         layout.addComponent(this.fileWidget,0);
         
         JTabbedPane tabPane = new JTabbedPane();
         layout.addComponent(tabPane,10);
         
         tabPane.addTab("File header", new Segy_FileHeaderWidget(this.dataSource));
         tabPane.addTab("EBCDIC", new Segy_EbcdicWidget(this.dataSource));
   
         return layout;
      }
      catch(Exception ex)
      {
         ErrorLogger.logException(ex);
         return null;
      }
   }
   
   @Override
   public void actionPerformed(ActionEvent e)
   {
   }
   
   //copies the start of the SEG-Y file to a sample file
   public void saveSampleFile(boolean removeHeaders)
   {
      try
      {
         //sanity
         if(!this.dataSource.isValid())
         {
            JOptionPane.showMessageDialog(null, "SEG-Y file not valid", "SEG-Y file not valid", JOptionPane.ERROR_MESSAGE);
            return;
         }
         
         // The copy goes next to the source with "_first" appended.
         String newName = this.dataSource.getPath() + "_first";
         // 3600 bytes is the size of the SEG-Y text and binary file headers, and 20000 times
         // getTraceLength() bytes are added after it; the buffer gets a further 1000000 bytes of
         // room.
         int sampleSize = 3600 + 20000*this.dataSource.getTraceLength();
         RandomAccessFile rFile = new RandomAccessFile(this.dataSource.getPath(),"r");
         ByteBuffer buffer = BufferFactory.allocate(0,sampleSize + 1000000);
         // A short file gives fewer bytes, and only those are written below.
         sampleSize = rFile.read(buffer.array(),0,sampleSize);
         rFile.close();
         
         if(removeHeaders)
         {
            // Zeroes only the 3200-byte text header in the copy; the binary header and the bytes
            // after it are kept.
            for(int index = 0; index < 3200; index++)
               buffer.array()[index] = 0;
         }
         
         rFile = new RandomAccessFile(newName,"rw");
         // Truncated so an older, longer copy leaves no bytes behind.
         rFile.setLength(0);
         rFile.write(buffer.array(),0,sampleSize);
         rFile.close();
         
         JOptionPane.showMessageDialog(null, newName, "SEG-Y sample file created", JOptionPane.INFORMATION_MESSAGE);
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
         if(sender == this.traceHeaderWidget)
         {
            // The byte order comes from the file header, so the dictionary reads the trace bytes
            // in the order the file stores them.
            this.dictionary.updateSampleValues(this.traceHeaderWidget.getFirstTraceBytes(), this.traceHeaderWidget.getTraceIndex(), this.dataSource.getFileHeader().byteOrder);
            return;
         }
         else if(sender == this.fileWidget)
         {
            // Either snapshot key writes a sample file, and chunksNeSnapshotKey also zeroes the
            // text header. Any other event, including null, opens the path now shown in the
            // widget.
            if(eventData != null && (eventData instanceof String))
            {
               String eventString = (String)eventData;
               if(eventString.equalsIgnoreCase(FileWidget.chunksNeSnapshotKey))
               {
                  this.saveSampleFile(true);
                  return;
               }
               else if(eventString.equalsIgnoreCase(FileWidget.chunksSnapshotKey))
               {
                  this.saveSampleFile(false);
                  return;
               }
            }
            this.dataSource.open(this.fileWidget.getPath());
         }
         
      }
      catch(Exception ex)
      {
         ErrorLogger.logException(ex);
      }
   }

}
