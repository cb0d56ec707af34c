/*
 * Shows a read-only path field with an open button that lets the user choose a file or a
 * directory, then broadcasts the choice. The first constructor can add two snapshot buttons for
 * SEG-Y files. These open nothing; they notify listeners with one of the static key strings. A
 * listener tells a snapshot request from a chosen path by comparing the argument with
 * chunksSnapshotKey and chunksNeSnapshotKey. The public useDefaultFilter and filter fields are
 * read when the button is clicked, so they can be changed at any point before the user presses
 * open.
 */
package com.BrasaLin.Windows.Shared;

import com.PecosCore.Windows.Shared.LinearLayoutWidget;
import com.PecosCore.util.ActionBroadcaster;
import com.PecosCore.util.ErrorLogger;
import com.PecosCore.util.FileDialogs;
import com.PecosCore.util.FileUtils;
import com.PecosCore.util.NumberFormatter;
import com.BrasaLin.graphics.IconFactory;
import com.BrasaLin.graphics.ToolbarIcon;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JTextField;

public class FileWidget extends LinearLayoutWidget implements ActionListener
{
  
//**********************************************************
  
  protected ActionBroadcaster changeSupport = new ActionBroadcaster();
  
//**********************************************************
  
  protected JTextField pathField;
  /**
   * The snapshot buttons stay null unless the first constructor runs with isSegyFile true. A null
   * field never equals an event source, so actionPerformed skips those branches.
   */
  protected JButton openButton,snapshotEbcdicButton,snapshotClearButton;
  protected boolean directoryMode = false;
  
//**********************************************************
  
  public boolean useDefaultFilter = true;
  public String filter = "";
  
//**********************************************************
  
  public ActionBroadcaster getChangeSupport() { return changeSupport; }
     
//**********************************************************
  
  public static String chunksSnapshotKey = "SegyChunks";
  public static String chunksNeSnapshotKey = "SegyChunksNE";
  
//**********************************************************
  
  public FileWidget(boolean directoryMode, boolean isSegyFile, int padding, String title, ActionBroadcaster.ChangeListener2 changeListener)
  {
    super(LinearLayoutWidget.Orientation.Horizontal, padding, title);
    try
    {
      if (changeListener != null) changeSupport.addListener(changeListener);
      
      this.directoryMode = directoryMode;
      pathField = addTextField("", null, 10);
      pathField.setEditable(false);
      
      openButton = IconFactory.addButton(this, ToolbarIcon.FileOpen, "", this);
      openButton.setToolTipText("Open a file");
      
      if (isSegyFile)
      {
        snapshotEbcdicButton = IconFactory.addButton(this, ToolbarIcon.Snapshot, "", this);
        snapshotEbcdicButton.setToolTipText("Create a file containing the first 1,000 traces - include EBCDIC");
        
        snapshotClearButton = IconFactory.addButton(this, ToolbarIcon.Snapshot, "", this);
        snapshotClearButton.setToolTipText("Create a file containing the first 1,000 traces - clear EBCDIC");
        
        openButton.setToolTipText("Open a SEG-Y file");
      }
    }
    catch (Exception e)
    { ErrorLogger.logException(e); }
  }
  
//**********************************************************
  
  public FileWidget(boolean directoryMode, int padding, String title, ActionBroadcaster.ChangeListener2 changeListener)
  {
    super(LinearLayoutWidget.Orientation.Horizontal, padding, title);
    try
    {
      if (changeListener != null)
      {
        changeSupport.addListener(changeListener);
      }
      this.directoryMode = directoryMode;
      pathField = addTextField("", null, 10);
      pathField.setEditable(false);
      openButton = IconFactory.addButton(this, ToolbarIcon.FileOpen, "", this);
    }
    catch (Exception e)
    { ErrorLogger.logException(e); }
  }
  
//**********************************************************
  
  public void enableEditing()
  {
    // Only the field's editability changes; typed text is returned by getPath but triggers no
    // notification.
    pathField.setEditable(true);
  }
  
//**********************************************************
    
  public void setPath(String value)
  {
    try
    {
      if (value==null) pathField.setText("");
      else
      {
        // Non-null paths are stored in the form FileUtils.normalizePath returns, and null shows an
        // empty field; no notification is sent from here.
        String s = FileUtils.normalizePath(value);
        pathField.setText(s);
      }
    }
    catch(Exception e)
    {
      ErrorLogger.logException(e);
    }
  }
  
//**********************************************************
  
  public String getPath() { return pathField.getText(); }
  
//**********************************************************
  
  @Override
  public void actionPerformed(ActionEvent e)
  {
    try
    {
      if (e.getSource() == snapshotEbcdicButton)
      {
        changeSupport.notifyListeners(this,chunksSnapshotKey);
        return;
      }
      if (e.getSource() == snapshotClearButton)
      {
        changeSupport.notifyListeners(this,chunksNeSnapshotKey);
        return;
      }
      if (e.getSource() == openButton)
      {
        if (directoryMode)
        {
          // A null result means the dialog was cancelled, and the field and listeners are then
          // left untouched. Listeners receive the path as the dialog returned it, while the field
          // shows its normalized form.
          String path = FileDialogs.chooseDirectory("");
          if (path != null)
          {
            setPath(path);
            changeSupport.notifyListeners(this, path);
          }
        }
        else
        {
          if (useDefaultFilter)
          {
            String path = FileDialogs.chooseFile();
            if (path != null)
            {
              setPath(path);
              changeSupport.notifyListeners(this, path);
            }
          }
          else
          {
        	String path = FileDialogs.chooseFile(filter);
            if (path != null)
            {
              // Here both the field and the listeners get the extension-adjusted path, whereas the
              // other two branches broadcast the dialog's raw path.
              String formattedPath = NumberFormatter.ensureExtension(path, filter);
              setPath(formattedPath);
              changeSupport.notifyListeners(this, formattedPath);
            }
          }
        }
      }
    }
    catch(Exception ee)
    {
      ErrorLogger.logException(ee);
    }
  }
  
//**********************************************************
  
}
