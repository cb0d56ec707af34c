/*
 * Shows a prestack dictionary as an editable table and lets the user open, create, save and edit
 * it. The constructor stores the SEG-Y file and the dictionary, builds a file bar of path field
 * and file buttons above a panel with an entry toolbar and the table, then calls refreshState. The
 * dictionary itself is the table model, so each toolbar action edits it directly and the table
 * reads its rows back from it. refreshState has to run after any change of backing file, because
 * it rewrites the path field and turns the editing buttons on only while the dictionary has a
 * file.
 */
package com.BrasaLin.Windows.Segy;

import com.PecosCore.Data.DataType;
import com.PecosCore.Windows.Shared.LinearLayoutWidget;
import com.PecosCore.io.segy.PreStackDictionary;
import com.PecosCore.io.segy.PreStackDictionary.Modification;
import com.PecosCore.io.segy.SegyFile;
import com.PecosCore.util.FileDialogs;
import com.PecosCore.util.LayoutHelper;
import com.PecosCore.util.ErrorLogger;
import com.BrasaLin.graphics.IconFactory;
import com.BrasaLin.graphics.ToolbarIcon;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.filechooser.FileNameExtensionFilter;

public class Segy_DictionaryEditorWidget extends LinearLayoutWidget implements ActionListener
{
   //GUI components
   protected JTextField pathField = new JTextField();
   protected JButton openButton, saveButton, saveAsButton, newButton;
   /**
    * Left null when the constructor is given showEditor false; the check for it in actionPerformed
    * then never matches.
    */
   protected JButton editorButton;
   protected JLabel statusLabel = new JLabel("",SwingConstants.RIGHT);
   protected JTable entryTable = new JTable();
   protected JComboBox<String> nameCombo = new JComboBox<String>();
   protected JComboBox<String> headerTypeCombo = new JComboBox<String>();
   protected JComboBox<String> formatCombo = new JComboBox<String>();
   protected JComboBox<String> valueTypeCombo = new JComboBox<String>();
   protected JComboBox<String> scalarCombo = new JComboBox<String>();
   protected JCheckBox flagCheckBox = new JCheckBox();
   /**
    * Toolbar buttons created in buildTablePanel; refreshState enables them only while the
    * dictionary has a file.
    */
   protected JButton sortByOffsetButton;
   protected JButton sortByTableButton;
   protected JButton removeAllButton;
   protected JButton removeSelectedButton;
   protected JButton addEntryButton;
   protected JButton defaultStackMapButton;
      
   //globals
   protected SegyFile dataSource; //changed in constructor
   /**
    * Also the model of entryTable, so the row count and the cell values the table shows come from
    * it.
    */
   protected PreStackDictionary dictionary; //changed in constructor
   
   //constructor
   public Segy_DictionaryEditorWidget(SegyFile dataSource, PreStackDictionary dictionary, boolean showEditor)
   {
      super(Orientation.Vertical,0,null);
      
      try
      {
         //globals
         this.dataSource = dataSource;
         this.dictionary = dictionary;
         
         //Controls
         this.buildFileBar(showEditor);
         this.buildTablePanel();
         
         //refresh
         this.refreshState();
      }
      catch(Exception ex)
      {
         ErrorLogger.logException(ex);
      }
   }
   
   protected void buildTablePanel()
   {
      try
      {
         LinearLayoutWidget segyLayout = this.addLayout(Orientation.Horizontal,0,null,10);
         // The toolbar is added before the table scroller, so it sits on the left of the table.
         LinearLayoutWidget toolbarLayout = segyLayout.addLayout(Orientation.Vertical, 0, null, 0);
         
         //TOOLBAR
         //Sort button
         this.sortByTableButton = IconFactory.addButton(toolbarLayout, ToolbarIcon.Down, "Sort using table/column",this);
         this.sortByOffsetButton = IconFactory.addButton(toolbarLayout, ToolbarIcon.Down, "Sort using offset",this);
         
         //seperator
         toolbarLayout.addSpacing(20);
         
         //add button
         this.addEntryButton = IconFactory.addButton(toolbarLayout, ToolbarIcon.Add,"Add entry",this);
         
         //add map button
         toolbarLayout.addSpacing(20);
         this.defaultStackMapButton = IconFactory.addButton(toolbarLayout, ToolbarIcon.Stack,"Default post-stack map",this);      
         
         //separator
         toolbarLayout.addSpacing(20);
         
         //delete all button
         this.removeAllButton = IconFactory.addButton(toolbarLayout, ToolbarIcon.DeleteAll,"Remove all entries",this);
         
         //delete button
         this.removeSelectedButton = IconFactory.addButton(toolbarLayout, ToolbarIcon.Delete, "Remove selected",this);
    
         //padding
         toolbarLayout.addSpacing(10);
         
         //TABLE
         JScrollPane tableScroller = new JScrollPane(this.entryTable);
         this.entryTable.setGridColor(Color.LIGHT_GRAY);
         this.entryTable.setShowGrid(true);
         // Setting the dictionary as model makes the table create its columns from it, so the
         // index lookups below follow the dictionary's column order: 0 header type, 1 name, 2
         // format, 4 scalar, 6 value type.
         this.entryTable.setModel(this.dictionary);
         // With auto resize off the columns keep their widths and the scroll pane scrolls sideways
         // instead of squeezing them.
         this.entryTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
         segyLayout.addComponent(tableScroller,10);

         //row height
         int rowHeight = this.entryTable.getRowHeight();
         // The height is at least 12 before 6 pixels of padding are added: a default of 16 gives
         // 22, while a reported 10 is raised to 12 and gives 18.
         rowHeight = Math.max(rowHeight,12);
         this.entryTable.setRowHeight(rowHeight+6);    
         
         //entry names are editable
         this.nameCombo.addItem("Easting");
         this.nameCombo.addItem("Northing");
         this.nameCombo.addItem("Elevation");
         this.nameCombo.addItem("WaterDepth");
         this.nameCombo.addItem("PointDepth");
         this.nameCombo.addItem("UpholeTime");
         this.nameCombo.addItem("Sensor");
         this.nameCombo.addItem("LineNumber");
         this.nameCombo.addItem("PointNumber");
         this.nameCombo.addItem("FFID");
         this.nameCombo.addItem("FBP_User");
         this.nameCombo.addItem("SegyScalar_Coord");
         this.nameCombo.addItem("SegyScalar_Elevation");
         this.nameCombo.addItem("SegyScalar_Time");
         this.nameCombo.addItem("Azimuth");
         this.nameCombo.addItem("Offset");
         this.nameCombo.addItem("CdpX");
         this.nameCombo.addItem("CdpY");
         this.nameCombo.addItem("Inline");
         this.nameCombo.addItem("Crossline");
 
         // Editable, so a name outside this list can be typed; the chosen or typed string is the
         // value the cell editor hands to the dictionary.
         this.nameCombo.setEditable(true);
         this.entryTable.getColumnModel().getColumn(1).setCellEditor(new DefaultCellEditor(this.nameCombo));
         
         //header types
         this.headerTypeCombo.addItem("Receiver");
         this.headerTypeCombo.addItem("Shot");
         this.headerTypeCombo.addItem("Trace");
         this.headerTypeCombo.addItem("CDP");
         this.headerTypeCombo.addItem("None");
         // "None" is also the header type the add button gives new entries.
         this.entryTable.getColumnModel().getColumn(0).setCellEditor(new DefaultCellEditor(this.headerTypeCombo));
         
         //scalar types
         this.scalarCombo.addItem(Modification.None.Description);
         this.scalarCombo.addItem(Modification.FactorDivide.Description);
         this.scalarCombo.addItem(Modification.FactorRemainder.Description);
         this.scalarCombo.addItem(Modification.ElevationScalar.Description);
         this.scalarCombo.addItem(Modification.CoordScalar.Description);
         this.scalarCombo.addItem(Modification.TimeScalar.Description);
         this.entryTable.getColumnModel().getColumn(4).setCellEditor(new DefaultCellEditor(this.scalarCombo));

         //value types
         this.valueTypeCombo.addItem(DataType.Double.Description);
         this.valueTypeCombo.addItem(DataType.Int.Description);
         this.valueTypeCombo.addItem(DataType.Float.Description);
         this.entryTable.getColumnModel().getColumn(6).setCellEditor(new DefaultCellEditor(this.valueTypeCombo));
         
         //format combo
         this.formatCombo.addItem(DataType.Short.Description);
         this.formatCombo.addItem(DataType.Int.Description);
         this.formatCombo.addItem(DataType.Float.Description);
         this.formatCombo.addItem(DataType.FloatIBM.Description);
         this.formatCombo.addItem(DataType.Byte.Description);
         this.entryTable.getColumnModel().getColumn(2).setCellEditor(new DefaultCellEditor(this.formatCombo));

         //minimum column widths
         this.entryTable.getColumnModel().getColumn(0).setMinWidth(80); //header type
         this.entryTable.getColumnModel().getColumn(1).setMinWidth(140); //name
         this.entryTable.getColumnModel().getColumn(2).setMinWidth(60); //format
         this.entryTable.getColumnModel().getColumn(6).setMinWidth(90); //value type
         this.entryTable.getColumnModel().getColumn(4).setMinWidth(220); //scalar type
         this.entryTable.getColumnModel().getColumn(3).setMinWidth(60);
         this.entryTable.getColumnModel().getColumn(5).setMinWidth(60);
         
         // getColumn throws for an index the model has no column for, so columns 9 and 10 are
         // sized only in extended format.
         if(this.dictionary.extendedFormat)
         {
            this.entryTable.getColumnModel().getColumn(10).setMinWidth(140);
            this.entryTable.getColumnModel().getColumn(9).setMinWidth(140);
         }
      }
      catch(Exception ex)
      {
         ErrorLogger.logException(ex);
      }
   }
   
   protected void buildFileBar(boolean showEditor)
   {
      try
      {
         LinearLayoutWidget toolbar = this.addLayout(Orientation.Horizontal,0,null,0);
         toolbar.addSpacing(28);
         
         toolbar.addComponent(this.pathField,10);
         LayoutHelper.adjustFont(pathField, -2);
         this.openButton = IconFactory.addButton(toolbar,ToolbarIcon.FileOpen,"Open existing dictionary",this);
         this.saveButton = IconFactory.addButton(toolbar,ToolbarIcon.FileSave,"Save dictionary",this);
         this.saveAsButton = IconFactory.addButton(toolbar,ToolbarIcon.FileSaveAs,"Save to new file",this);
         this.newButton = IconFactory.addButton(toolbar,ToolbarIcon.FileNew,"New dictionary",this);
         toolbar.addSpacing(10);
         // Segy_MainWidget passes false, so only other callers that ask for it get the Editor
         // button.
         if(showEditor)
         {
            this.editorButton = toolbar.addButton("Editor...",this,0);
         }
      }
      catch(Exception ex)
      {
         ErrorLogger.logException(ex);
      }
   }

   @Override
   public void actionPerformed(ActionEvent theEvent)
   {
      try
      {
         // Tested on its own rather than in the else-if chain below. The dictionary path is read
         // before the dialog and written back after it, so the widget keeps its file whatever path
         // the dialog leaves.
         if(theEvent.getSource() == this.editorButton)
         {
            String originalFileName = this.dictionary.getPath();
            new SegyViewerDialog(true);
            this.dictionary.setPath(originalFileName);
         }
         
         if(theEvent.getSource() == this.sortByTableButton)
         {
            this.dictionary.sortByTable();
         }
         else if(theEvent.getSource() == this.sortByOffsetButton)
         {
            this.dictionary.sortByOffset();
         }
         else if(theEvent.getSource() == this.addEntryButton)
         {
            // The new entry uses header type "None", name "NotSet", Short format, Double value
            // type and Modification.None, all items in the combos, so the row can then be edited
            // from them.
            this.dictionary.addEntry("None","NotSet",DataType.Short,DataType.Double,0,Modification.None,0);
         }
         else if(theEvent.getSource() == this.removeAllButton)
         {
            // Any answer but OK, including closing the dialog, leaves the entries untouched.
            if(JOptionPane.showConfirmDialog(this, "Okay to remove all entries?", "Confirm delete", JOptionPane.OK_CANCEL_OPTION,JOptionPane.WARNING_MESSAGE,null) != JOptionPane.OK_OPTION)
               return;
            
            this.dictionary.removeAllEntries();
         }
         else if(theEvent.getSource() == this.defaultStackMapButton)
         {
            // Replaces every entry with the default post-stack map without asking, unlike Remove
            // all.
            this.dictionary.removeAllEntries();
            this.dictionary.addDefaultPostStackMap();
         }
         else if(theEvent.getSource() == this.removeSelectedButton)
         {
            // getSelectedRow gives -1 when no row is selected, and the range check also skips a
            // row past the dictionary's count, so nothing is removed then.
            int row = this.entryTable.getSelectedRow();
            if(row >= 0 && row < this.dictionary.getRowCount())
               this.dictionary.removeEntry(row);
         }
         else if(theEvent.getSource() == this.saveButton)
         {
            // refreshState disables Save when there is no file, but with the check a click without
            // a file only puts a prompt in the path field.
            if(!this.dictionary.hasFile())
            {
               this.pathField.setText("Open or create a new dictionary");
            }
            else
            {
               this.dictionary.save();
            }
         }
         else if(theEvent.getSource() == this.saveAsButton)
         {
            String savePath = FileDialogs.chooseSaveFile(PreStackDictionary.FILE_EXTENSION);
            if (savePath == null)
               return;
            // The path is set before save so the write goes to the chosen file; refreshState then
            // shows the new path and enables the buttons.
            this.dictionary.setPath(savePath);
            this.dictionary.save();
            this.refreshState();
         }
         else if(theEvent.getSource() == this.newButton)
         {
            String savePath = FileDialogs.chooseSaveFile(PreStackDictionary.FILE_EXTENSION);
            if (savePath == null)
               return;
            // Clears and reinitializes the dictionary and gives it the chosen path, but no save is
            // called here, so nothing is written until Save or Save As.
            this.dictionary.removeAllEntries();
            this.dictionary.initialize();
            this.dictionary.setPath(savePath);
            this.refreshState();
         }
         else if(theEvent.getSource() == this.openButton)
         {
            // A cancelled chooser returns null and leaves the current dictionary as it was.
            String filePath = FileDialogs.chooseFile("Select Segy dictionary file", new FileNameExtensionFilter(" Segy dictionary", PreStackDictionary.FILE_EXTENSION));
            if (filePath == null)
               return;
   
            this.dictionary.load(filePath);
            this.refreshState();
         }
      }
      catch(Exception ex)
      {
         ErrorLogger.logException(ex);
      }
   }
   
   public void refreshState()
   {
      try
      {
         //path field
         this.pathField.setEditable(false);
         boolean isEnabled = true;
         if(!this.dictionary.hasFile())
         {
            this.pathField.setText("Open or create a new dictionary");
            isEnabled = false;
         }
         else
         {
            this.pathField.setText(this.dictionary.getPath());
         }
         
         //Controls
         this.saveAsButton.setEnabled(isEnabled);
         this.saveButton.setEnabled(isEnabled);
         this.defaultStackMapButton.setEnabled(isEnabled);
         this.sortByTableButton.setEnabled(isEnabled);
         this.sortByOffsetButton.setEnabled(isEnabled);
         this.addEntryButton.setEnabled(isEnabled);
         this.removeAllButton.setEnabled(isEnabled);
         this.removeSelectedButton.setEnabled(isEnabled);
      }
      catch(Exception ex)
      {
         ErrorLogger.logException(ex);
      }
   }
}
