/*
 * Keeps an ordered list of file paths in a scrolling JList. The user adds paths through a
 * multi-file dialog and removes them by clearing all entries or only the selected ones. The files
 * list is the single source of truth. Every change goes through updateFileList, which rebuilds the
 * list model from it, applies the editable flag to the three buttons and, when asked, notifies
 * listeners with a null argument. Optional SEG-Y validation drops files that SegyFile reports as
 * invalid, showing a dialog for each rejected file when showValidationErrors is set.
 */
package com.BrasaLin.Windows.Shared;

import com.PecosCore.Windows.Shared.LinearLayoutWidget;
import com.PecosCore.io.segy.SegyFile;
import com.PecosCore.util.ActionBroadcaster;
import com.PecosCore.util.ErrorLogger;
import com.PecosCore.util.FileDialogs;
import com.PecosCore.util.FileUtils;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Arrays;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;

public class MultipleFileSelectionWidget extends LinearLayoutWidget implements ActionListener
{

//**********************************************************
  
  protected ActionBroadcaster changeSupport = new ActionBroadcaster();
  protected JButton addFilesButton;
  protected JButton clearAllButton;
  protected JButton clearSelectedButton;
  protected JList<String> fileList = new JList<String>();
  /**
   * getFiles hands out this list itself, so edits made through it do not show until setFiles or a
   * button action calls updateFileList.
   */
  protected ArrayList<String> files = new ArrayList<String>();
  public boolean validateSegY = false;
  public boolean showValidationErrors = false;
  /**
   * Read only inside updateFileList, so changing it takes effect on the next list update.
   */
  public boolean editable = true;
   
//**********************************************************
  
  public MultipleFileSelectionWidget(String title)
  {
    super(LinearLayoutWidget.Orientation.Vertical, 0, title);
    try
    {
      LinearLayoutWidget widget = addLayout(LinearLayoutWidget.Orientation.Horizontal, 3, null, 0);      
      addFilesButton = widget.addButton("Add file(s)", this, 0);
      widget.addSpacing( 10);
      clearAllButton = widget.addButton("Clear all", this, 0);
      clearSelectedButton = widget.addButton("Clear selected", this, 0);
      
      JScrollPane scrollPane = new JScrollPane(fileList, ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_ALWAYS);
      addComponent(scrollPane,10);
      
      // Builds the empty model and sets the button states; the change notification it sends
      // reaches no one, because no listener can be registered yet.
      updateFileList(true);
    }
    catch (Exception e)
    {
      ErrorLogger.logException(e);
    }
  }
  
//**********************************************************
  
  public ActionBroadcaster getChangeSupport()
  {
    return changeSupport;
  }
  
//**********************************************************

  public ArrayList<String> getFiles()
  {
    return files;
  }
  
//**********************************************************

  public void setFiles(ArrayList<String> values, boolean fireChange)
  {
    try
    {
      files.clear();
      if (values != null)
      {
        // The values are copied element by element, so the caller's list is not shared.
        for (String s : values) files.add(s);
      }
      updateFileList(fireChange);
    }
    catch (Exception e)
    {
      ErrorLogger.logException(e);
    }
  }
  
//**********************************************************
  
  protected void updateFileList(boolean fireChange)
  {
    try
    {
      DefaultListModel<String> model = new DefaultListModel<String>();
      if (files.size() >= 1)
      {
        for (String s : files)
        {
          model.addElement(s);
        }
      }
      fileList.setModel(model);
      addFilesButton.setEnabled(editable);
      clearAllButton.setEnabled(editable);
      clearSelectedButton.setEnabled(editable);
      if (fireChange) changeSupport.notifyListeners(this, null);
    }
    catch (Exception e)
    {
      ErrorLogger.logException(e);
    }
  }
  
//**********************************************************
  
  protected void addFiles()
  {
    try
    {
      // A null result from a cancelled dialog leaves the list unchanged and sends no notification.
      ArrayList<String> al = FileDialogs.chooseFiles((ArrayList<String>) null);
      if (al == null) return;
      for (String path : al)
      {
        boolean found = false;
        for (String f : files)
        {
          // Duplicates are detected case-insensitively against the entries already held, including
          // files added earlier in this same loop; a match skips the path without any message.
          found = (found || f.equalsIgnoreCase(path));
        }
        if (!found)
        {
          String file = FileUtils.normalizePath(path);
          boolean isValidFile = true;
          // isValidFile starts true so that, with validation off, every new path is accepted.
          if (isValidFile&&validateSegY)
          {
            SegyFile segyFile = new SegyFile();
            segyFile.setFileName(file);
            isValidFile = segyFile.isValid();
              if (!isValidFile && showValidationErrors)
              {
                JOptionPane.showMessageDialog(null, file + " is not a valid SEG-Y file, reason = : " + segyFile.getInvalidReason(), "Not a valid SEG-Y file", JOptionPane.ERROR_MESSAGE);
              }
            }
            if (isValidFile) files.add(file);
        }
      }
      updateFileList(true);
    }
    catch (Exception e)
    {
      ErrorLogger.logException(e);
    }
  }
  
//**********************************************************
  
  protected void removeSelectedFiles()
  {
    try
    {
      int[] indices = fileList.getSelectedIndices();
      if (indices == null) return;
      // Removing from the highest index down keeps the lower indices valid. For selected indices
      // {1, 3} on five files, index 3 is removed first and then 1, leaving the original entries 0,
      // 2 and 4.
      Arrays.sort(indices);
      for (int x = indices.length - 1; x >= 0; x--)
      {
        int index = indices[x];
        // The bounds check skips any index that does not match a stored file.
        if ((index >= 0) && (index < files.size()))
        {
          files.remove(index);
        }
      }
      updateFileList(true);
    }
    catch (Exception e)
    {
      ErrorLogger.logException(e);
    }
  }
  
//**********************************************************
  
  @Override
  public void actionPerformed(ActionEvent e)
  {
    try
    {
      if (e.getSource() == clearSelectedButton)
      {
        removeSelectedFiles();
        return;
      }
      if (e.getSource() == addFilesButton)
      {
        addFiles();
        return;
      }
      if (e.getSource() == clearAllButton)
      {
        files.clear();
        updateFileList(true);
        return;
      }
    }
    catch (Exception ee)
    {
      ErrorLogger.logException(ee);
    }
  }
  
//**********************************************************
  
}
