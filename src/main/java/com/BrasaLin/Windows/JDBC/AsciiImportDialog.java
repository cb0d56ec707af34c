/*
 * A modal Swing dialog that gathers an ASCII file, a column separator, a text-or-numeric choice
 * and, when a Database is supplied, a new table name. Every edit reruns the validation, which
 * enables Import only when all checks pass. Import parses the file into a MemoryDataTable and adds
 * an integer ID column, then creates and fills a matching database table if a Database was given.
 * The constructor shows the dialog, so it does not return until the dialog is disposed, and the
 * caller can then read getImportedTable.
 */
package com.BrasaLin.Windows.JDBC;

import com.PecosCore.Data.DataTable;
import com.PecosCore.Data.DataType;
import com.PecosCore.Data.MemoryDataTable;
import com.PecosCore.Windows.Shared.LinearLayoutWidget;
import com.PecosCore.util.ActionBroadcaster;
import com.PecosCore.util.ErrorLogger;
import com.PecosCore.util.FileUtils;
import com.PecosCore.util.NumberFormatter;
import com.BrasaLin.Windows.Shared.FileWidget;
import com.BrasaLin.database.Database;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.BufferedReader;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.HashMap;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * The dialog is its own listener for the buttons, the table-name document and the FileWidget, so
 * all validation and import logic stays on this one object.
 */
public class AsciiImportDialog extends JDialog implements ActionBroadcaster.ChangeListener2,ActionListener,ItemListener,DocumentListener,ListSelectionListener {
  protected LinearLayoutWidget buttonPanel = new LinearLayoutWidget(LinearLayoutWidget.Orientation.Horizontal,3,null);
  protected LinearLayoutWidget mainPanel = new LinearLayoutWidget(LinearLayoutWidget.Orientation.Vertical,3,null);
  protected LinearLayoutWidget tableNamePanel = new LinearLayoutWidget(LinearLayoutWidget.Orientation.Vertical,3,"Database table name");
  protected JTextField tableNameField = new JTextField("");
  protected JCheckBox firstLineHeadersBox = new JCheckBox("First line contains column names");
  protected JCheckBox textDataBox = new JCheckBox("File contains text data");
  protected JComboBox<String> separatorCombo = new JComboBox<String>();
  protected JLabel statusLabel = new JLabel("Please select an ASCII file",JLabel.CENTER);
  protected JButton importButton = new JButton("Import");
  protected JButton cancelButton = new JButton("Cancel");
  /**
   * May be null; then the table-name panel is omitted, name checks are skipped and the parsed
   * table is only kept in memory.
   */
  protected Database importTarget;
  protected FileWidget fileWidget;
  /**
   * Starts as an empty list so the duplicate-name loop is harmless without a database. It is
   * filled once at construction, so tables created later are not seen.
   */
  protected ArrayList<String> existingTableNames=new ArrayList<String>();

  public AsciiImportDialog(Frame parentComponent,String name,Database database,boolean doTextColumns) {
    super(parentComponent,name,true /*modal*/);
    try {
      getContentPane().setLayout(new BorderLayout());
      importTarget = database;
      if (importTarget!=null) {
        existingTableNames = importTarget.getTableNames();
      }
      getContentPane().add(mainPanel, BorderLayout.CENTER);
      if (importTarget!=null) {
        mainPanel.addComponent(tableNamePanel,0);
        tableNamePanel.addComponent(tableNameField,0);
        tableNameField.getDocument().addDocumentListener(this);
      }
      fileWidget = new FileWidget(false,3,"Select ASCII file",this);
      mainPanel.addComponent(fileWidget,0);
      // The header box is forced on and disabled, so confirmImport always reaches importFile
      // through this dialog.
      firstLineHeadersBox.setSelected(true);
      firstLineHeadersBox.setEnabled(false);
      mainPanel.addComponent(firstLineHeadersBox,0);
      mainPanel.addComponent(textDataBox,0);
      // When text columns are requested, the text box is locked on so every column is imported as
      // DataType.Text.
      if (doTextColumns) {
        textDataBox.setSelected(true);
        textDataBox.setEnabled(false);
      }
      // The order matters: importFile treats index 0 as comma and index 1 as space.
      separatorCombo.addItem("Comma");
      separatorCombo.addItem("Space");
      separatorCombo.setSelectedIndex(0);
      LinearLayoutWidget panel = mainPanel.addVerticalPanel(0,null,0);
      panel.addComponent(new JLabel("How are columns separated:"),0);
      panel.addComponent(separatorCombo,10);  // gap
      mainPanel.addComponent(statusLabel,0);
      statusLabel.setForeground(Color.red);
      buttonPanel.addSpacing(12);
      buttonPanel.addComponent(importButton,0);
      buttonPanel.addComponent(cancelButton,0);
      buttonPanel.addSpacing(12);
      importButton.addActionListener(this);
      cancelButton.addActionListener(this);
      importButton.setEnabled(false);
      getContentPane().add(buttonPanel, BorderLayout.SOUTH);
      setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
      pack();
      Dimension d = getSize();
      // Widens the packed dialog by 300 pixels, leaving room for long file paths.
      setSize(d.width+300,d.height);
      setLocationRelativeTo(null);
      // Validates before showing so the status text and the disabled Import button match the empty
      // inputs; setVisible on a modal dialog then blocks here.
      validateInputs();
      setVisible(true);
    } catch (Exception ex) {
      ErrorLogger.log(ex);
    }
  }

  /**
   * Checks in a fixed order and stops at the first failure, showing it in red. The table name must
   * be non-empty, valid, not start with a digit and not match an existing table in any case; then
   * the path must be non-empty and exist.
   */
  protected void validateInputs() {
    try {
      // Disabled first so any early return leaves Import off.
      importButton.setEnabled(false);
      if (importTarget!=null) {
        String tableName = tableNameField.getText();
        if (tableName.length() < 1) {
          statusLabel.setText("Please enter table name");
          statusLabel.setForeground(Color.red);
          return;
        }
        if (!NumberFormatter.isValidName(tableName,true,false)) {
          statusLabel.setText("Name cannot contain spaces or special characters");
          statusLabel.setForeground(Color.red);
          return;
        }
        if (NumberFormatter.startsWithDigit(tableName)) {
          statusLabel.setText("Name cannot start with a number");
          statusLabel.setForeground(Color.red);
          return;
        }
        // A case-insensitive match, so with an existing "Samples", "SAMPLES" is rejected.
        boolean invalid = false;
        for (String tableName2 : existingTableNames) {
          invalid = (invalid) || (tableName2.equalsIgnoreCase(tableName));
        }
        if (invalid) {
          statusLabel.setText("A table with that name already exists");
          statusLabel.setForeground(Color.red);
          return;
        }
      }
      String filename = fileWidget.getPath();
      if (filename.length() < 1) {
        statusLabel.setText("Please select the ASCII file");
        statusLabel.setForeground(Color.red);
        return;
      }
      if (!FileUtils.exists(filename)) {
        statusLabel.setText("The selected file does not exist");
        statusLabel.setForeground(Color.red);
        return;
      }
      // Only this path turns the status blue and enables Import.
      statusLabel.setText("Parameters look okay....");
      statusLabel.setForeground(Color.blue);
      importButton.setEnabled(true);
    } catch (Exception ex) {
      ErrorLogger.log(ex);
    }
  }

  /**
   * Rechecks inputs on a ChangeListener2 notification, such as one from the FileWidget this dialog
   * registered with.
   */
  @Override
  public void onChange(Object sender,Object data) {
    try {
      validateInputs();
    }catch (Exception ex) {
      ErrorLogger.log(ex);
    }
  }

  @Override
  public void itemStateChanged(ItemEvent e) {
  }

  @Override
  public void valueChanged(ListSelectionEvent e) {
  }

  /**
   * Stays null until importFile reaches table creation, so it is null after Cancel.
   */
  protected DataTable importedTable = null;
  public DataTable getImportedTable() { return importedTable; }
  /**
   * The first line gives the column names and every later line is a data row. It returns false
   * after showing an error dialog for an empty file or duplicate column names, and false after
   * logging any exception.
   */
  protected boolean importFile() {
    // read the selected file
    try {
      boolean useCommas = (separatorCombo.getSelectedIndex()==0);
      boolean useSpaces = (separatorCombo.getSelectedIndex()==1);
      // Without a database the table is named "Temporary", so its ID column becomes "TemporaryID".
      String tableName = "Temporary";
      if (importTarget!=null) {
        tableName = tableNameField.getText();
      }
      String filename = fileWidget.getPath();
      BufferedReader reader = new BufferedReader(new FileReader(filename));
      String line = reader.readLine();
      if (line==null) {
        JOptionPane.showMessageDialog(null,"Failed to read first line in file", "Import failed",JOptionPane.ERROR_MESSAGE);
        return false;
      }
      // The repeated-comma check is applied to the header only in comma mode.
      if (useCommas) {
        if (NumberFormatter.containsRepeated(line,',')) {
          JOptionPane.showMessageDialog(null,"The first line cannot contain ',,'", "Import failed",JOptionPane.ERROR_MESSAGE);
          return false;
        }
      }
      ArrayList<String> originalColumnNames = null;
      if (useCommas) {
        // The header is split with tokenize in both modes, while comma-separated data lines use
        // split with ",".
        originalColumnNames = NumberFormatter.tokenize(line,true);
      }
      if (useSpaces) {
        originalColumnNames = NumberFormatter.tokenize(line,false);
      }
      System.out.println("originalColumnNames count = "+Integer.toString(originalColumnNames.size()));
      ArrayList<String> columnNames = new ArrayList<String>();
      HashMap<String,String> columnNamesMap = new HashMap<String,String>();
      for (String origColumnName : originalColumnNames) {
        String columnName = NumberFormatter.sanitize(origColumnName);
        // Names are sanitized and get a "COL" prefix if they start with a digit, so a sanitized
        // "3D" becomes "COL3D".
        if (NumberFormatter.startsWithDigit(columnName)) {
          columnName = "COL"+columnName;
        }
        System.out.println(String.format("%s   ===>    %s",origColumnName,columnName));
        columnNames.add(columnName);
        // The check runs on the final names, so two headers that sanitize to the same text also
        // fail.
        if (columnNamesMap.containsKey(columnName)) {
          JOptionPane.showMessageDialog(null,"Column names not unique: "+columnName,"Import failed",JOptionPane.ERROR_MESSAGE);
          return false;
        }
        columnNamesMap.put(columnName,columnName);
      }
      // create the in-memory table
      importedTable = new MemoryDataTable();
      importedTable.setName(tableName);
      boolean textColumns = (textDataBox.isSelected());
      DataType type = DataType.Double;
      if (textColumns) {
        type = DataType.Text;
      }
      for (int c=0; c<columnNames.size(); ++c) {
        String columnName = columnNames.get(c);
        importedTable.addColumn(columnName,type);
      }
      // The ID column is named after the table, e.g. "SamplesID".
      String idColumnName = tableName+"ID";
      boolean needsDatabaseID = false;
      // IDs are written only when the header has no column of that name; otherwise the file's own
      // values are kept in that column.
      if (!importedTable.hasColumn(idColumnName)) {
        needsDatabaseID = true;
      }
      int colID = importedTable.addColumn(idColumnName,DataType.Int);
      // insert the data
      int databaseID = 1000;
      line = reader.readLine();
      while (line != null) {
        ArrayList<String> fields = null;
        if (useCommas) {
          fields = NumberFormatter.split(line, ",", false);
        }
        if (useSpaces) {
          fields = NumberFormatter.tokenize(line,false);
        }
        // Lines with fewer fields than header columns are dropped. Extra fields beyond the header
        // count are ignored by the loop below.
        if (fields.size()<columnNames.size()) {
          // skip this bad line
        } else {
          int row = importedTable.addRow();
          for (int col=0; col<columnNames.size(); ++col) {
            String text = fields.get(col);
            // -999999 is the numeric value for an empty field, a NULL in any case, or one that
            // fails to parse. Text columns get "" instead.
            double value = -999999;
            String textValue="";
            if ((text.length()>0) && (!text.equalsIgnoreCase("NULL"))) {
              try {
                if (!textColumns) {
                  value = Double.parseDouble(text);
                } else {
                  textValue = NumberFormatter.sanitize(text);
                }
              } catch (Exception ex) {
                // The row, column and raw text of an unparsable field are printed and the row is
                // kept.
                value = -999999;
                System.out.println(String.format("%d  %d  %s",row,col,text));
              }
            }
            if (textColumns) {
              importedTable.setValue(row,col,textValue);
            } else {
              importedTable.setValue(row,col,value);
            }
          }
          // colID is the index addColumn returned for the ID column.
          if (needsDatabaseID) {
            importedTable.setValue(row,colID,databaseID);
            databaseID += 1;
          }
        }
        line = reader.readLine();
      }
      reader.close();
      // The table is created from the in-memory columns before its rows are appended; the 0
      // argument is passed as is.
      if (importTarget!=null) {
        importTarget.createTable(importedTable);
        importTarget.appendTable(importedTable,0);
      }
      return true;
    } catch (Exception ex) {
      ErrorLogger.log(ex);
    }
    return false;
  }

  /**
   * Returns true without importing when the header box is cleared, which the constructor's
   * disabled box prevents here.
   */
  protected boolean confirmImport() {
    try {
      if (!firstLineHeadersBox.isSelected()) {
        return true;
      }
      return importFile();
    } catch (Exception ex) {
      ErrorLogger.log(ex);
    }
    return false;
  }

  @Override
  public void actionPerformed(ActionEvent e) {
    try {
      // Cancel disposes without importing, leaving importedTable null.
      if (e.getSource()==cancelButton) {
        dispose();
        return;
      }
      if (e.getSource()!=importButton) { return; }
      // A failed import keeps the dialog open so the user can change the inputs and try again.
      if (!confirmImport()) { return; }
      dispose();
    } catch (Exception ex) {
      ErrorLogger.log(ex);
    }
  }

  /**
   * All three document callbacks rerun validation, so each edit to the table name refreshes the
   * status and the Import button.
   */
  @Override
  public void insertUpdate(DocumentEvent e) {
    try {
      validateInputs();
    } catch (Exception ex) {
      ErrorLogger.log(ex);
    }
  }
  @Override
  public void removeUpdate(DocumentEvent e) {
    try {
      validateInputs();
    } catch (Exception ex) {
      ErrorLogger.log(ex);
    }
  }
  @Override
  public void changedUpdate(DocumentEvent e) {
    try {
      validateInputs();
    } catch (Exception ex) {
      ErrorLogger.log(ex);
    }
  }
}
