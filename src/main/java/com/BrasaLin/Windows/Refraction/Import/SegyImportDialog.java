/*
 * Collects several SEGY files in a modal dialog, shows one table row per readable file with its
 * project name and trace count, and lets the caller read the confirmed list and the chosen options
 * once the dialog closes. The list of chosen paths in selectedFiles is the source. refreshProjects
 * rebuilds projectData from that list, and updateState then checks every row and decides whether
 * Launch is enabled. Each button and checkbox edits the list or an option and then runs that same
 * rebuild-then-validate sequence. The constructor ends with setVisible(true) on an
 * application-modal dialog, so it returns only after Launch or Cancel has disposed it.
 */
package com.BrasaLin.Windows.Refraction.Import;

import com.PecosCore.Data.DataType;
import com.PecosCore.Data.DataTable;
import com.PecosCore.Data.MemoryDataTable;
import com.PecosCore.Windows.Shared.LinearLayoutWidget;
import com.PecosCore.util.ActionBroadcaster;
import com.PecosCore.util.AppContext;
import com.PecosCore.util.ErrorLogger;
import com.PecosCore.io.segy.SegyFile;
import com.PecosCore.util.FileDialogs;
import com.PecosCore.util.FileUtils;
import com.PecosCore.util.NumberFormatter;
import com.PecosCore.util.NumberParser;
import com.BrasaLin.Action.ActionList;
import com.BrasaLin.Data.EditableHeaderTableModel;
import com.BrasaLin.Windows.Shared.DimensionSelectionWidget;
import com.BrasaLin.Windows.Shared.FileWidget;
import com.BrasaLin.Windows.Shared.UnitsSelectionWidget;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class SegyImportDialog extends JDialog implements ActionBroadcaster.ChangeListener2, ActionListener, ListSelectionListener
   {
   /**
    * Set to true only by the Launch button, just before dispose. A caller reads it after the modal
    * constructor returns to tell a confirmed import from a cancel or a window close.
    */
   public boolean importConfirmed=false;
   
   protected JLabel statusLabel=new JLabel("",SwingConstants.CENTER);
   protected JButton launchButton=new JButton("Launch import");
   protected JButton cancelButton=new JButton("Cancel");
   protected JCheckBox removeSpecialCharsCheckBox=new JCheckBox("Remove special characters from project names");
   protected FileWidget segyDictionaryWidget;
   protected JButton addFilesButton, removeAllButton, removeSelectedButton;
   
   /**
    * One row per chosen file that SegyFile accepts as valid. The four column indexes below are
    * assigned when the columns are added in the constructor.
    */
   protected DataTable projectData=new MemoryDataTable();
   protected EditableHeaderTableModel fileTableModel;
   protected int fileNameColumn, projectNameColumn, traceCountColumn, statusColumn;
   protected JTable fileTable=new JTable();
   
   protected JCheckBox compressCheckBox=new JCheckBox("Create compressed seismic file");
   protected JTextField maxOutputTimeField=new JTextField("2000");
   protected DimensionSelectionWidget dimensionWidget=new DimensionSelectionWidget(3,"Project dimension");
   protected UnitsSelectionWidget unitsWidget=new UnitsSelectionWidget(3);

public boolean isCompressed(){return compressCheckBox.isSelected();}
/**
 * The field starts at "2000", while 1000, 100 and 10000 are the extra arguments handed to
 * NumberParser for this field.
 */
public int getMaxOutputTime(){return NumberParser.parseInt(maxOutputTimeField,1000,100,10000);}
public DimensionSelectionWidget getDimensionWidget(){return dimensionWidget;}
public UnitsSelectionWidget getUnitsWidget(){return unitsWidget;}
public String getSegyDictionaryPath(){return segyDictionaryWidget.getPath();}
public DataTable getProjectData(){return projectData;}

public SegyImportDialog()
   {
   try
      {
      getContentPane().setLayout(new BorderLayout());
      
      LinearLayoutWidget leftPanel=LinearLayoutWidget.create(3,null);
      
      LinearLayoutWidget fileButtonsPanel=leftPanel.addVerticalPanel(3,null,0);
      addFilesButton=fileButtonsPanel.addButton("Add SEGY files",this,0);
      removeAllButton=fileButtonsPanel.addButton("Remove all files",this,0);
      removeSelectedButton=fileButtonsPanel.addButton("Remove selected",this,0);
      fileButtonsPanel.addSpacing(10);
      fileButtonsPanel.addComponent(removeSpecialCharsCheckBox,0);
      removeSpecialCharsCheckBox.addActionListener(this);
      
      // The columns must exist before the table model wraps projectData, because the model is
      // built from the table as it is at that moment.
      fileNameColumn=projectData.addColumn("File name",DataType.Text);
      projectNameColumn=projectData.addColumn("Project name",DataType.Text);
      traceCountColumn=projectData.addColumn("Trace count",DataType.Int);
      statusColumn=projectData.addColumn("Status",DataType.Text);
      fileTableModel=new EditableHeaderTableModel(projectData);
      fileTable.setModel(fileTableModel);
      
      leftPanel.addComponent(new JScrollPane(fileTable),10);
      
      segyDictionaryWidget=new FileWidget(false,false,3,"SEGY dictionary",this);
      leftPanel.addComponent(segyDictionaryWidget,0);
      LinearLayoutWidget dimensionPanel=leftPanel.addVerticalPanel(3,null,0);
      dimensionPanel.addComponent(dimensionWidget,10);
      dimensionPanel.addComponent(unitsWidget,10);
      leftPanel.addComponent(createCompressionPanel(),0);
      
      LinearLayoutWidget bottomPanel=new LinearLayoutWidget(LinearLayoutWidget.Orientation.Horizontal,3,null);
      bottomPanel.addComponent(launchButton,0);
      bottomPanel.addComponent(cancelButton,0);
      launchButton.addActionListener(this);
      cancelButton.addActionListener(this);
      bottomPanel.addComponent(statusLabel,100);

      getContentPane().add(leftPanel,BorderLayout.CENTER);
      getContentPane().add(bottomPanel,BorderLayout.SOUTH);

      setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
      setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);
      setSize(850,600);
      setTitle("Create multiple refraction projects");
      
      // Sets the initial "Must select at least one SEGY file" message and disables Launch before
      // the dialog is shown.
      updateState();
      setLocationRelativeTo(null);
      // The table is still empty here, so the loop does nothing and this amounts to one more
      // updateState call.
      updateProjectNames();
      // Blocks until dispose, because the dialog is application-modal.
      setVisible(true);
      requestFocus();
      }
   catch(Exception e){ErrorLogger.logException(e);}
   }
protected JComponent createCompressionPanel()
   {
   try
      {
      LinearLayoutWidget panel=LinearLayoutWidget.create(3,"Compressed option");
      panel.addComponent(new JLabel("Note - compression ratio is approximately a factor of 3"),0);
      panel.addComponent(compressCheckBox,0);
      panel.addLabeled(new JLabel("Maximum output time"),0,maxOutputTimeField,10);
      maxOutputTimeField.setEnabled(true);
      compressCheckBox.addActionListener(this);
      return panel;
      }
   catch(Exception e){ErrorLogger.logException(e); return null;}
   }
/**
 * Takes each row's project name from its file name up to the first dot: "/data/line.01.sgy"
 * becomes "line". This differs from refreshProjects, which uses removeExtension instead.
 */
protected void updateProjectNames()
   {
   try
      {
      for(int row=0;row<projectData.getRowCount();row++)
         {
         String fullName=projectData.getString(row,fileNameColumn);
         File file=new File(fullName);
         String name=file.getName();
         ArrayList<String> sa=NumberFormatter.split(name,".",false);
         name=sa.get(0);
         projectData.setString(row,projectNameColumn,name);
         }
      updateState();
      }
   catch(Exception e){ErrorLogger.logException(e);}
   }
@Override public void valueChanged(ListSelectionEvent e)
   {
   try{updateState();}
   catch(Exception ex){ErrorLogger.logException(ex);}
   }
/**
 * Launch is disabled first and enabled only at the end, so every early return leaves it off. Any
 * project name whose folder already exists under AppContext.getDefaultPath() blocks the import.
 * The dictionary path is checked only after all rows have passed that test.
 */
protected void updateState()
   {
   try
      {
      launchButton.setEnabled(false);
      statusLabel.setText(" ");
      statusLabel.setForeground(Color.red);
      if(projectData.getRowCount()<1) {statusLabel.setText("Must select at least one SEGY file"); return;}
      String projectRoot=AppContext.getDefaultPath();
      boolean projectExists=false;
      for(int row=0;row<projectData.getRowCount();row++)
         {
         // The existence check runs for every row even after a clash is found, so that each row's
         // Status cell is set or cleared.
         boolean exists=FileUtils.exists(projectRoot+"/"+projectData.getString(row,projectNameColumn));
         if(exists)
            {
            projectExists=true;
            statusLabel.setText("Project already exists");
            projectData.setString(row,statusColumn,"Project already exists");
            }
         else
            {
            projectData.setString(row,statusColumn," ");
            }
         }
      // Redraws the table so the Status values just written show up.
      fileTableModel.fireTableStructureChanged();
      if(projectExists) return;
      if(segyDictionaryWidget.getPath().isEmpty()) {statusLabel.setText("Must select a SEGY dictionay file"); return;}

      launchButton.setEnabled(true);
      }
   catch(Exception e){ErrorLogger.logException(e);}
   }
@Override
public void onChange(Object sender,Object data)
   {
   try{updateState();}
   catch(Exception e){ErrorLogger.logException(e);}
   }
protected ActionList pendingAction=null; public ActionList getAction(){return pendingAction;}
public String getDefaultName(){return "";}
/**
 * Paths the user has chosen, kept apart from projectData. The table is rebuilt from this list, so
 * a removal must change this list to have any lasting effect.
 */
protected ArrayList<String> selectedFiles=new ArrayList<String>();
/**
 * A chosen path is skipped if it already appears in the File name column. It is not compared with
 * selectedFiles or with other paths in the same batch.
 */
protected void loadSelectedFiles()
   {
   try
      {
      ArrayList<String> fileNames=FileDialogs.chooseFiles((ArrayList) null);
      for(String fileName : fileNames)
         {
         // skip files that already have a row in the table
         boolean exists=false;
         for(int i=0;i<projectData.getRowCount();i++)
            {
            String name=projectData.getString(i,fileNameColumn);
            exists=(exists || name.equals(fileName));
            }
         if(!exists) selectedFiles.add(fileName);
         }
      refreshProjects();
      }
   catch(Exception e){ErrorLogger.logException(e);}
   }
/**
 * Clearing and rebuilding the table means every row's Status value is lost here. Callers run
 * updateState afterwards to fill it in again.
 */
protected void refreshProjects()
   {
   try
      {
      // rebuild the table from the selected files; files that are not valid SEGY get no row
      projectData.clear(true);
      for(String line : selectedFiles)
         {
         SegyFile mFile=new SegyFile(); mFile.setFile(line);
         // Opening each file as SEGY here means only valid files get rows. An invalid path stays
         // in selectedFiles but never appears in the table.
         if(!mFile.isValid()) continue;

         int row=projectData.addRow();
         String name=NumberFormatter.removeExtension((new File(line)).getName());
         // Follows the checkbox, so toggling it and rebuilding renames every row.
         if(removeSpecialCharsCheckBox.isSelected()) name=NumberFormatter.sanitize(name,false);
         projectData.setString(row,projectNameColumn,name);
         projectData.setString(row,fileNameColumn,line);
         projectData.setInt(row,traceCountColumn,mFile.getTraceCount());
         }
      fileTableModel.fireTableStructureChanged();
      }
   catch(Exception e){ErrorLogger.logException(e);}
   }
@Override
public void actionPerformed(ActionEvent e)
   {
   try
      {
      if(e.getSource()==removeSpecialCharsCheckBox)
         {
         // The names must be rebuilt before updateState, because the existence check works on the
         // new project names.
         refreshProjects();
         updateState();
         return;
         }
      else if(e.getSource()==addFilesButton)
         {
         loadSelectedFiles();
         updateState();
         return;
         }
      else if(e.getSource()==removeAllButton)
         {
         selectedFiles.clear();
         projectData.clear(true);
         // Once both collections are empty, refreshProjects just fires an empty structure change,
         // and updateState shows the "select at least one file" message.
         refreshProjects();
         fileTableModel.fireTableStructureChanged();
         updateState();
         return;
         }
      else if(e.getSource()==removeSelectedButton)
         {
         // Selected rows are view indexes, and they are used directly as projectData rows.
         int[] rows=fileTable.getSelectedRows();
         if(rows==null) return;
         // Each selected row's file name is read from the table, which is not rebuilt until the
         // loop ends, and that name is removed from selectedFiles by value.
         for(int i=rows.length-1;i>=0;i--)
            {selectedFiles.remove(projectData.getString(rows[i],fileNameColumn));
         }
         refreshProjects();
         updateState();
         return;
         }
      else if(e.getSource()==launchButton)
         {
         importConfirmed=true;
         dispose();
         return;
         }
      else if(e.getSource()==cancelButton)
         {
         // Leaves importConfirmed false, so the caller sees a cancel.
         dispose();
         return;
         }
      }
   catch(Exception ex){ErrorLogger.logException(ex);}
   }
   }
