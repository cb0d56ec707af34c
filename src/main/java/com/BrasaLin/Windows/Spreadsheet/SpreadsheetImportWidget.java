package com.BrasaLin.Windows.Spreadsheet;

import com.PecosCore.Windows.Shared.LinearLayoutWidget;
import com.PecosCore.util.ActionBroadcaster;
import com.PecosCore.util.ErrorLogger;
import com.PecosCore.util.LayoutHelper;
import com.BrasaLin.Windows.ApplicationFrames.WidgetDescriptor;
import com.BrasaLin.Windows.Shared.FileWidget;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JSplitPane;

/** A widget for importing an XLS or XLSX spreadsheet file */
public class SpreadsheetImportWidget extends JSplitPane implements ActionBroadcaster.ChangeListener2,WidgetDescriptor,ActionListener {

  /** file control */
  protected FileWidget fileWidget;
  
  /** button that reloads the selected file */
  protected JButton reloadButton;
  
  @Override
  public String getClassName() {
    // This must match the fully qualified name of this class; update it if the class is moved or
    // renamed.
    return "com.BrasaLin.Windows.Spreadsheet.SpreadsheetImportWidget";
  }

  @Override
  public String getTitle() {
    return "Spreadsheet";
  }

  @Override
  public String getMenuTitle() {
    return "Spreadsheet";
  }

  @Override
  public boolean isClosable() {
    return false;
  }

  /** initialize GUI */
  public SpreadsheetImportWidget() {
    // Horizontal split: file selection on the left, preview on the right.
    super(JSplitPane.HORIZONTAL_SPLIT);
   
    try {
      setLeftComponent(createFilePanel());
      setRightComponent(createPreviewPanel());
    } catch (Exception e) {
      ErrorLogger.log(e);
    }
   
  }
  
  /** create file panel */
  protected JComponent createFilePanel() {
    try {
      
      //create linear layout widget for holding all components
      LinearLayoutWidget panel=LinearLayoutWidget.create(0,null);
      
      //add file control
      fileWidget=new FileWidget(false,false,0,"Select XLS or XLSX file",this) ; 
      // Passing this registers the widget for the file widget's events, which arrive in
      // onChange.
      panel.addComponent(fileWidget,0);
     
      //add reload button
      reloadButton=panel.addButton("Reload selected file",this,0);
      
      //add space
      panel.addSpacing(10);
      
      //pack layout
      LayoutHelper.applyLayout(panel, -2, null, true);
      
      //return panel
      return panel;
      
    } catch (Exception e) {
      ErrorLogger.log(e);
      return null;
    }
  }

  /** create preview panel */
  protected JComponent createPreviewPanel() {
    try {
      
      //create linear layout widget for holding all components
      LinearLayoutWidget panel=LinearLayoutWidget.create(0,null);
      
      //pack layout
      LayoutHelper.applyLayout(panel, -2, null, true);
      
      //return panel
      return panel;
      
    } catch (Exception e) {
      ErrorLogger.log(e);
      return null;
    }
  }

  /** handle a selected xls file */
  public boolean importXls() {
    
    return true;
  }

  /** handle a selected xlsx file */
  public boolean importXlsx() {
    
    return true;
  }

  /** import selected spreadsheet file */
  public void importSelectedFile() {
    try {
    
      //get file name
      String fileName=fileWidget.getPath();
    
      //check for xls
      boolean result=false;
      // The checks are case-sensitive, and endsWith("xls") does not match "xlsx", so at most one
      // import runs; "DATA.XLS" matches neither.
      if (fileName.endsWith("xls")) result=importXls();
      
      //check for xlsx
      if (fileName.endsWith("xlsx")) result=importXlsx();
    
    } catch (Exception e) {
      ErrorLogger.log(e);
    }
  }

  @Override
  public void onChange(Object source, Object data) {
    // Only events from fileWidget trigger an import; others are ignored.
    try {
      
      //check source - file widget
      if (source!=fileWidget) return;
      
      //import selected file
      importSelectedFile();
      
    } catch (Exception e) {
      ErrorLogger.log(e);
    }
  }

  @Override
  public void actionPerformed(ActionEvent e) {
    // Reload repeats the import of the current path without a new selection.
    try {
      
      //check source - reload button
      if (e.getSource()!=reloadButton) return;
      
      //import selected file
      importSelectedFile();
      
    } catch (Exception ex) {
      ErrorLogger.log(ex);
    }
  }

}
