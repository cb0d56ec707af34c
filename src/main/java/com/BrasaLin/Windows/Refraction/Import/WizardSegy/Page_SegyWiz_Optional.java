/*
 * Shows and edits the extra header columns that the wizard's shared PreStackDictionary holds for
 * one file type, in a table of 15 rows that the constructor builds once. enterPage fills the rows
 * from the dictionary and hides the rest. The fixed columns registered by addFixedColumn come
 * first, then every other dictionary column that is neither a standard nor a fixed name, until the
 * rows run out. Each row copies its widgets back into its Entry through applyToEntry. leavePage
 * calls it, and so does the add/delete handler before enterPage redraws the table, so typed edits
 * are kept.
 */
package com.BrasaLin.Windows.Refraction.Import.WizardSegy;

import com.PecosCore.Data.DataType;
import com.PecosCore.Windows.Shared.GridLayoutWidget;
import com.PecosCore.Windows.Shared.LinearLayoutWidget;
import com.PecosCore.io.segy.PreStackDictionary;
import com.PecosCore.io.segy.PreStackDictionary.Entry;
import com.PecosCore.io.segy.PreStackDictionary.Modification;
import com.PecosCore.util.ActionBroadcaster;
import com.PecosCore.util.ErrorLogger;
import com.PecosCore.util.LayoutHelper;
import com.PecosCore.util.NumberParser;
import com.BrasaLin.Windows.wizard.WizardPage;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;

/**
 * Each table row is bound to one dictionary Entry. The page listens to its own add button and to
 * every row's delete button.
 */
public class Page_SegyWiz_Optional extends LinearLayoutWidget implements
        ActionBroadcaster.ChangeListener2, WizardPage, ActionListener
  {
  /**
   * Shared wizard state; its dictionary is read and changed in place by this page.
   */
  protected SegyWizardState wizard;
  /**
   * Key passed to every dictionary call. The values "Shot" and "Trace", compared ignoring case,
   * also choose the fixed columns.
   */
  protected String fileType;
  /**
   * Names this page never shows as rows and refuses as new column names; comparisons ignore case.
   */
  protected ArrayList<String> standardColumns = new ArrayList<String>();
  protected JButton addButton;

  /**
   * Widgets of one table row plus the Entry they show. A null entry marks a row that enterPage did
   * not fill, and applyToEntry skips it.
   */
  protected class ExtraColumnRow implements ActionListener
    {
    public Entry entry;

    public JButton deleteButton = new JButton("Delete");
    public JTextField nameField = new JTextField("");
    public JTextField byteOffsetField = new JTextField("");
    public JComboBox<String> dataTypeCombo = new JComboBox<String>();
    public JComboBox<String> modificationCombo = new JComboBox<String>();
    public JTextField factorField = new JTextField("");
    public JCheckBox validCheck = new JCheckBox("Valid");
    public JTextField defaultValueField = new JTextField("0");

    /**
     * Combo positions must equal enum ordinals, because showEntry and applyToEntry convert between
     * them directly. The types are added as Short, Int, Float, and every Modification is added in
     * declaration order.
     */
    public ExtraColumnRow()
      {
      try
        {
        nameField.setEditable(false);
        dataTypeCombo.addItem(DataType.Short.Description);
        dataTypeCombo.addItem(DataType.Int.Description);
        dataTypeCombo.addItem(DataType.Float.Description);
        for (Modification m : Modification.values())
          { modificationCombo.addItem(m.Description); }
        validCheck.addActionListener(this);
        }
      catch (Exception e)
        { ErrorLogger.log(e); }
      }

    /**
     * Hiding all eight widgets makes an unused row vanish from the grid, not just go blank.
     */
    public void setRowVisible(boolean visible)
      {
      deleteButton.setVisible(visible);
      nameField.setVisible(visible);
      byteOffsetField.setVisible(visible);
      dataTypeCombo.setVisible(visible);
      modificationCombo.setVisible(visible);
      factorField.setVisible(visible);
      validCheck.setVisible(visible);
      defaultValueField.setVisible(visible);
      }

    public void showEntry(Entry e)
      {
      entry = e;
      nameField.setText(e.name);
      // Offsets are held zero-based but shown one-based, so a stored 188 appears as 189.
      byteOffsetField.setText(Integer.toString(e.offset + 1));
      factorField.setText(Integer.toString(e.factor));
      dataTypeCombo.setSelectedIndex(e.dataType.ordinal());
      modificationCombo.setSelectedIndex(e.modification.ordinal());
      validCheck.setSelected(e.valid);
      // The default value is only relevant when the header value is marked not valid, so the field
      // is shown only then.
      defaultValueField.setVisible(!validCheck.isSelected());
      defaultValueField.setText(Double.toString(e.defaultValue));
      }

    /**
     * Writes the widget contents back into the bound Entry, reversing showEntry field by field.
     */
    public void applyToEntry()
      {
      if (entry == null)
        { return; }
      entry.name = nameField.getText();
      // Subtracting one undoes the display conversion, so typed 189 is stored as 188; 1 and 237
      // are passed to the parser as the one-based limits.
      entry.offset = NumberParser.parseInt(byteOffsetField, 1, 1, 237) - 1;
      entry.factor = NumberParser.parseInt(factorField, 0, -1000000, 1000000);
      // The combo index is used as a DataType ordinal; index 2 selects the third constant.
      entry.dataType = DataType.values()[dataTypeCombo.getSelectedIndex()];
      entry.modification = Modification.values()[modificationCombo
          .getSelectedIndex()];
      entry.dataType = DataType.values()[dataTypeCombo.getSelectedIndex()];
      entry.valid = validCheck.isSelected();
      entry.defaultValue = NumberParser.parseDouble(defaultValueField, 0.0,
          -1.0e20, 1.0e20);
      }

    /**
     * Only the Valid checkbox is registered here; its state toggles the default value field.
     */
    @Override
    public void actionPerformed(ActionEvent e)
      {
      try
        {
        if (e.getSource() != validCheck)
          { return; }
        defaultValueField.setVisible(!validCheck.isSelected());
        }
      catch (Exception e2)
        { ErrorLogger.log(e2); }
      }
    }

  /**
   * The 15 rows in table order; list index i sits in grid row i + 1, because grid row 0 holds the
   * headings.
   */
  protected ArrayList<ExtraColumnRow> entryRows = new ArrayList<ExtraColumnRow>();
  /**
   * Fixed column names in registration order. They always occupy the first rows, with delete
   * disabled.
   */
  protected ArrayList<String> extraColumns = new ArrayList<String>();

  /**
   * Builds the add button, a heading row and 15 empty rows, then registers the fixed columns for
   * the file type. Nothing is read from the dictionary until enterPage.
   */
  public Page_SegyWiz_Optional(String fileType, SegyWizardState wizard)
    {
    super(LinearLayoutWidget.Orientation.Vertical, 3, null);
    try
      {
      this.wizard = wizard;
      this.fileType = fileType;
      LinearLayoutWidget buttonRow = addVerticalPanel(0, null, 0);
      addButton = buttonRow.addButton("Add new entry", this, 0);
      buttonRow.addSpacing(10);

      addSpacing(20);
      standardColumns.add("Easting");
      standardColumns.add("Northing");
      standardColumns.add("Elevation");
      standardColumns.add("LineNumber");
      standardColumns.add("PointIndex");
      standardColumns.add("PointNumber");

      GridLayoutWidget entryTable = addGrid(0, 0);
      int row = 0;
      // Column 0 has a blank heading because it holds the Delete buttons.
      entryTable.addCell(new JLabel(" "), row, 0, 1.0, 8.0);
      entryTable.addCell(new JLabel("Column name"), row, 1, 1.0, 8.0);
      entryTable.addCell(new JLabel("Byte offset"), row, 2, 1.0, 8.0);
      entryTable.addCell(new JLabel("Data type"), row, 3, 1.0, 8.0);
      entryTable.addCell(new JLabel("Modification method"), row, 4, 1.0, 8.0);
      entryTable.addCell(new JLabel("Factor (if used)"), row, 5, 1.0, 8.0);
      entryTable.addCell(new JLabel("Valid"), row, 6, 1.0, 8.0);
      entryTable.addCell(new JLabel("Default value"), row, 7, 1.0, 8.0);

      // The 15 rows are the page's capacity; columns beyond it are not shown.
      for (int i = 0; i < 15; i++)
        {
        ExtraColumnRow ecr = new ExtraColumnRow();
        entryRows.add(ecr);
        row++;
        // The page, not the row, handles Delete, since a delete removes a dictionary entry and
        // redraws every row.
        ecr.deleteButton.addActionListener(this);
        entryTable.addCell(ecr.deleteButton, row, 0, 1.0, 8.0);
        entryTable.addCell(ecr.nameField, row, 1, 1.0, 8.0);
        entryTable.addCell(ecr.byteOffsetField, row, 2, 1.0, 8.0);
        entryTable.addCell(ecr.dataTypeCombo, row, 3, 1.0, 8.0);
        entryTable.addCell(ecr.modificationCombo, row, 4, 1.0, 8.0);
        entryTable.addCell(ecr.factorField, row, 5, 1.0, 8.0);
        entryTable.addCell(ecr.validCheck, row, 6, 1.0, 8.0);
        entryTable.addCell(ecr.defaultValueField, row, 7, 1.0, 8.0);
        }

      addSpacing(10);
      LayoutHelper.applyLayout(this, -2, null, true);

      // Shot files get UpholeTime and PointDepth as fixed columns, Trace files get TraceCode, and
      // other types get none.
      if (fileType.equalsIgnoreCase("Shot"))
        {
        addFixedColumn("UpholeTime");
        addFixedColumn("PointDepth");
        }
      if (fileType.equalsIgnoreCase("Trace"))
        {
        addFixedColumn("TraceCode");
        }
      }
    catch (Exception e)
      { ErrorLogger.log(e); }
    }

  @Override
  public void reset()
    {
    }

  /**
   * Claims the next unused row: its index is the count of fixed columns so far. For a Shot file,
   * UpholeTime takes row 0 and PointDepth row 1. The row is named now; enterPage fills the rest
   * from the dictionary.
   */
  protected void addFixedColumn(String name)
    {
    try
      {
      int i = extraColumns.size();
      ExtraColumnRow ecr = entryRows.get(i);
      ecr.deleteButton.setEnabled(false);
      ecr.nameField.setText(name);
      extraColumns.add(name);
      }
    catch (Exception e)
      { ErrorLogger.log(e); }
    }

  /**
   * Handles the add button and the row Delete buttons; both paths end by redrawing through
   * enterPage.
   */
  @Override
  public void actionPerformed(ActionEvent e)
    {
    try
      {
      PreStackDictionary dict = wizard.dictionary;

      if (e.getSource() == addButton)
        {
        // Saves current edits into their entries first, because enterPage reloads every row from
        // the dictionary and would overwrite unsaved text.
        for (ExtraColumnRow ecr : entryRows)
          { ecr.applyToEntry(); }
        // The dialog returns null on cancel and an empty string for a blank OK; both end the add
        // quietly.
        String name = JOptionPane.showInputDialog(null,
            "Name of the new column", "Column name", JOptionPane.PLAIN_MESSAGE);
        if (name == null)
          { return; }
        if (name.length() < 1)
          { return; }
        // A name already in the dictionary for this file type is refused without a message.
        if (dict.containsColumn(fileType, name))
          { return; }

        // Don't allow a new entry with the same name as one of the other entries
        boolean exists = false;
        for (String existing : standardColumns)
          { exists = exists || existing.equalsIgnoreCase(name); }
        for (String existing : extraColumns)
          { exists = exists || existing.equalsIgnoreCase(name); }
        if (exists)
          { return; }

        // The new entry is then shown by enterPage in the first free row after the fixed and
        // earlier extra columns.
        dict.addEntry(fileType, name, DataType.Short, DataType.Double, 0, Modification.None, 1);
        enterPage();
        return;
        }

      boolean doRefresh = false;
      // Finds the row whose Delete fired and removes its entry by name. Fixed rows never reach
      // here, since their buttons are disabled.
      for (ExtraColumnRow ecr : entryRows)
        {
        if (ecr.deleteButton == e.getSource())
          {
          dict.removeEntry(fileType, ecr.entry.name);
          doRefresh = true;
          }
        }
      // The remaining rows' edits are saved, and then the table is redrawn so later columns move
      // up into the freed row.
      if (doRefresh)
        {
        for (ExtraColumnRow ecr : entryRows)
          { ecr.applyToEntry(); }
        enterPage();
        }
      }
    catch (Exception e2)
      { ErrorLogger.log(e2); }
    }

  /**
   * Calls canAdvance and ignores the result.
   */
  public void onChange(Object sender, Object eventData)
    {
    try
      { canAdvance(); }
    catch (Exception e)
      { ErrorLogger.log(e); }
    }

  /**
   * A null notifier means this page publishes no change events.
   */
  @Override
  public ActionBroadcaster getNotifier()
    {
    return null;
    }

  /**
   * The page puts no condition on moving on.
   */
  @Override
  public boolean canAdvance()
    {
    return true;
    }

  /**
   * Commits every filled row to the dictionary; rows whose entry is null are skipped.
   */
  @Override
  public void leavePage()
    {
    try
      {
      for (ExtraColumnRow ecr : entryRows)
        { ecr.applyToEntry(); }
      }
    catch (Exception e)
      { ErrorLogger.log(e); }
    }

  /**
   * Rebuilds every row from the dictionary. Fixed columns go first, in the order of extraColumns,
   * followed by other non-standard columns in listColumns order.
   */
  @Override
  public void enterPage()
    {
    try
      {
      PreStackDictionary dict = wizard.dictionary;
      // Clearing every binding stops rows that are not refilled below from writing stale widgets
      // back in applyToEntry.
      for (ExtraColumnRow ecr : entryRows)
        { ecr.entry = null; }

      ArrayList<String> allColumns = dict.listColumns(fileType);

      // Hide all the rows
      for (ExtraColumnRow ecr : entryRows)
        { ecr.setRowVisible(false); }

      // Fill in the rows 
      for (int i = 0; i < extraColumns.size(); i++)
        {
        String name = extraColumns.get(i);
        ExtraColumnRow ecr = entryRows.get(i);
        ecr.setRowVisible(true);
        ecr.deleteButton.setEnabled(false);
        Entry entry = dict.getEntry(fileType, name);
        ecr.showEntry(entry);
        }

      // Other columns start in the row after the last fixed column.
      int i = extraColumns.size();
      for (String s : allColumns)
        {
        boolean exists = false;
        // Skips standard names and fixed names, ignoring case, so each column appears in one row
        // at most.
        for (String existing : standardColumns)
          { exists = exists || existing.equalsIgnoreCase(s); }
        for (String existing : extraColumns)
          { exists = exists || existing.equalsIgnoreCase(s); }
        if (exists)
          { continue; }
        // With two fixed columns, 13 rows are left. A fourteenth extra column gets no row, and i
        // stops advancing.
        if (i < entryRows.size())
          {
          Entry entry = dict.findEntry(fileType, s);
          ExtraColumnRow ecr = entryRows.get(i);
          ecr.setRowVisible(true);
          ecr.showEntry(entry);
          i++;
          }
        }
      }
    catch (Exception e)
      { ErrorLogger.log(e); }
    }
  }
