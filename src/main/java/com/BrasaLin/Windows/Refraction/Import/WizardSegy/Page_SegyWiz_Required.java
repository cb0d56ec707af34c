/*
 * Edits how the header of one file type stores its required columns: Elevation, Easting, Northing,
 * LineNumber, PointNumber and PointIndex. The values live in entries of the wizard's shared
 * PreStackDictionary. Each row class binds its widgets to one Entry: showEntry copies the entry
 * into the widgets and applyToEntry copies them back. enterPage binds all six rows, creating a
 * PointIndex entry when the dictionary has none, and leavePage writes all six back. applyToEntry
 * uses the bound entry without a check, so enterPage must run before leavePage.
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

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JTextField;

/**
 * The three row kinds differ in the data types and modifications they offer and in whether they
 * have a validity flag and default value.
 */
public class Page_SegyWiz_Required extends LinearLayoutWidget implements
        ActionBroadcaster.ChangeListener2, WizardPage
  {
  protected SegyWizardState wizard;
  protected String fileType;

  /**
   * Row for a coordinate entry. The modification combo has two items: index 0 is CoordScalar and
   * index 1 is FactorDivide. Any other stored modification is shown, and so later saved, as
   * FactorDivide.
   */
  protected class CoordinateRow
    {
    public Entry entry;
    public JTextField offsetField = new JTextField("");
    public JComboBox<String> typeCombo = new JComboBox<String>();
    public JComboBox<String> modificationCombo = new JComboBox<String>();
    public JTextField factorField = new JTextField("");

    /**
     * Type items follow DataType order, Short, Int, Float, so the combo index equals the ordinal.
     */
    public CoordinateRow()
      {
      typeCombo.addItem(DataType.Short.Description);
      typeCombo.addItem(DataType.Int.Description);
      typeCombo.addItem(DataType.Float.Description);
      modificationCombo.addItem(Modification.CoordScalar.Description);
      modificationCombo.addItem(Modification.FactorDivide.Description);
      }

    public void showEntry(Entry e)
      {
      entry = e;
      // Offsets are shown one-based; a stored 72 appears as 73.
      offsetField.setText(Integer.toString(e.offset + 1));
      factorField.setText(Integer.toString(e.factor));
      typeCombo.setSelectedIndex(e.dataType.ordinal());
      if (e.modification == Modification.CoordScalar)
        { modificationCombo.setSelectedIndex(0); }
      else
        { modificationCombo.setSelectedIndex(1); }
      }

    /**
     * Needs showEntry to have set entry first. Typed 73 is stored as 72, and 1 and 237 are passed
     * as the one-based limits.
     */
    public void applyToEntry()
      {
      entry.offset = NumberParser.parseInt(offsetField, 1, 1, 237) - 1;
      entry.factor = NumberParser.parseInt(factorField, 0, -10000000, +10000000);
      entry.dataType = DataType.values()[typeCombo.getSelectedIndex()];
      if (modificationCombo.getSelectedIndex() == 0)
        { entry.modification = Modification.CoordScalar; }
      else
        { entry.modification = Modification.FactorDivide; }
      }
    }

  /**
   * Both coordinate rows share the class and differ only in the entry enterPage binds.
   */
  protected CoordinateRow eastingRow = new CoordinateRow();
  protected CoordinateRow northingRow = new CoordinateRow();

  /**
   * Same layout as CoordinateRow, but index 0 of the modification combo is ElevationScalar instead
   * of CoordScalar.
   */
  protected class ElevationRow
    {
    public Entry entry;
    public JTextField offsetField = new JTextField("");
    public JComboBox<String> typeCombo = new JComboBox<String>();
    public JComboBox<String> modificationCombo = new JComboBox<String>();
    public JTextField factorField = new JTextField("");

    public ElevationRow()
      {
      typeCombo.addItem(DataType.Short.Description);
      typeCombo.addItem(DataType.Int.Description);
      typeCombo.addItem(DataType.Float.Description);
      modificationCombo.addItem(Modification.ElevationScalar.Description);
      modificationCombo.addItem(Modification.FactorDivide.Description);
      }

    public void showEntry(Entry e)
      {
      entry = e;
      offsetField.setText(Integer.toString(e.offset + 1));
      factorField.setText(Integer.toString(e.factor));
      typeCombo.setSelectedIndex(e.dataType.ordinal());
      // A stored modification other than ElevationScalar shows as FactorDivide and is saved as
      // FactorDivide.
      if (e.modification == Modification.ElevationScalar)
        { modificationCombo.setSelectedIndex(0); }
      else
        { modificationCombo.setSelectedIndex(1); }
      }

    public void applyToEntry()
      {
      entry.offset = NumberParser.parseInt(offsetField, 1, 1, 237) - 1;
      entry.factor = NumberParser.parseInt(factorField, 0, -10000000, +10000000);
      entry.dataType = DataType.values()[typeCombo.getSelectedIndex()];
      if (modificationCombo.getSelectedIndex() == 0)
        { entry.modification = Modification.ElevationScalar; }
      else
        { entry.modification = Modification.FactorDivide; }
      }
    }

  /**
   * Bound to the Elevation entry by enterPage.
   */
  protected ElevationRow elevationRow = new ElevationRow();

  /**
   * Row for an integer header field, with Short or Int as type and None, FactorDivide or
   * FactorRemainder as modification. A Valid flag chooses whether the default value replaces the
   * header value.
   */
  protected class HeaderFieldRow implements ActionListener
    {
    public Entry entry;
    public String columnName;
    public JTextField offsetField = new JTextField("");
    public JComboBox<String> typeCombo = new JComboBox<String>();
    public JComboBox<String> modificationCombo = new JComboBox<String>();
    public JTextField factorField = new JTextField("");
    public JCheckBox validCheck = new JCheckBox("Valid");
    public JTextField defaultValueField = new JTextField("0");

    /**
     * The name serves as the row's table label and decides whether the validity controls are
     * locked in showEntry.
     */
    public HeaderFieldRow(String name)
      {
      try
        {
        columnName = name;
        typeCombo.addItem(DataType.Short.Description);
        typeCombo.addItem(DataType.Int.Description);
        modificationCombo.addItem(Modification.None.Description);
        modificationCombo.addItem(Modification.FactorDivide.Description);
        modificationCombo.addItem(Modification.FactorRemainder.Description);
        validCheck.addActionListener(this);
        }
      catch (Exception e)
        { ErrorLogger.log(e); }
      }

    public void showEntry(Entry e)
      {
      entry = e;
      offsetField.setText(Integer.toString(e.offset + 1));
      factorField.setText(Integer.toString(e.factor));
      // Any data type other than Short is shown as the second item, which applyToEntry saves as
      // DataType.values()[1].
      if (e.dataType == DataType.Short)
        { typeCombo.setSelectedIndex(0); }
      else
        { typeCombo.setSelectedIndex(1); }
      if (e.modification == Modification.None)
        { modificationCombo.setSelectedIndex(0); }
      if (e.modification == Modification.FactorDivide)
        { modificationCombo.setSelectedIndex(1); }
      if (e.modification == Modification.FactorRemainder)
        { modificationCombo.setSelectedIndex(2); }
      // PointNumber is required, so its flag is forced on and locked, and no default is offered.
      // applyToEntry therefore stores valid = true for it.
      if (columnName.equalsIgnoreCase("PointNumber"))
        {
        validCheck.setEnabled(false);
        validCheck.setSelected(true);
        defaultValueField.setVisible(false);
        }
      else
        {
        validCheck.setEnabled(true);
        // For other columns the stored flag decides whether the default value field appears.
        validCheck.setSelected(e.valid);
        defaultValueField.setVisible(!validCheck.isSelected());
        defaultValueField.setText(Double.toString(e.defaultValue));
        }
      }

    /**
     * Maps combo positions back to values. Type index 0 or 1 becomes the DataType with that
     * ordinal, and modification index 0, 1 or 2 becomes None, FactorDivide or FactorRemainder.
     */
    public void applyToEntry()
      {
      entry.offset = NumberParser.parseInt(offsetField, 1, 1, 237) - 1;
      entry.factor = NumberParser.parseInt(factorField, 0, -10000000, +10000000);
      entry.dataType = DataType.values()[typeCombo.getSelectedIndex()];
      if (modificationCombo.getSelectedIndex() == 0)
        { entry.modification = Modification.None; }
      if (modificationCombo.getSelectedIndex() == 1)
        { entry.modification = Modification.FactorDivide; }
      if (modificationCombo.getSelectedIndex() == 2)
        { entry.modification = Modification.FactorRemainder; }
      // The default is stored whether or not the flag is set; the page note says it is only used
      // when the header value is not valid.
      entry.valid = validCheck.isSelected();
      entry.defaultValue = NumberParser.parseDouble(defaultValueField, 0.0,
          -1.0e20, +1.0e20);
      }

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
   * The three header rows are created with their column names; enterPage binds their entries.
   */
  protected HeaderFieldRow pointNumberRow = new HeaderFieldRow("PointNumber");
  protected HeaderFieldRow lineNumberRow = new HeaderFieldRow("LineNumber");
  protected HeaderFieldRow pointIndexRow = new HeaderFieldRow("PointIndex");
  /**
   * Sets the order of the header rows in the table and the order in which leavePage saves them:
   * LineNumber, PointNumber, PointIndex.
   */
  protected ArrayList<HeaderFieldRow> headerRows = new ArrayList<HeaderFieldRow>();
  /**
   * Placed below the header table; this page never sets text on it beyond the initial blank.
   */
  protected JLabel statusLabel = new JLabel(" ");

  /**
   * Builds a note, the elevation table, the coordinate table, a second note and the header-field
   * table, in that vertical order. Entries are bound later by enterPage.
   */
  public Page_SegyWiz_Required(String fileType, SegyWizardState wizard)
    {
    super(LinearLayoutWidget.Orientation.Vertical, 3, null);
    try
      {
      this.wizard = wizard;
      this.fileType = fileType;
      PreStackDictionary dict = this.wizard.dictionary;

      String description = "<HTML>The easting, northing, and elevation entries almost always follow the SEG standard</HTML>";
      JLabel label = new JLabel(description);
      label.setBorder(BorderFactory.createRaisedBevelBorder());
      addComponent(label, 0);

      GridLayoutWidget elevationTable = addGrid(0, "Elevation", 0);
      int row = 0;
      elevationTable.addCell(new JLabel("Byte offset"), row, 1, 1.0, 8.0);
      elevationTable.addCell(new JLabel("Data type"), row, 2, 1.0, 8.0);
      elevationTable.addCell(new JLabel("Modification method"), row, 3, 1.0, 8.0);
      elevationTable.addCell(new JLabel("Factor (if used)"), row, 4, 1.0, 8.0);
      row++;
      // Row labels sit in column 0, which has no heading.
      elevationTable.addCell(new JLabel("Elevation"), row, 0, 1.0, 1.0);
      elevationTable.addCell(elevationRow.offsetField, row, 1, 1.0, 8.0);
      elevationTable.addCell(elevationRow.typeCombo, row, 2, 1.0, 8.0);
      elevationTable.addCell(elevationRow.modificationCombo, row, 3, 1.0, 8.0);
      elevationTable.addCell(elevationRow.factorField, row, 4, 1.0, 8.0);

      GridLayoutWidget coordinateTable = addGrid(0, "Coordinates", 0);
      row = 0;
      coordinateTable.addCell(new JLabel("Byte offset"), row, 1, 1.0, 8.0);
      coordinateTable.addCell(new JLabel("Data type"), row, 2, 1.0, 8.0);
      coordinateTable.addCell(new JLabel("Modification method"), row, 3, 1.0, 8.0);
      coordinateTable.addCell(new JLabel("Factor (if used)"), row, 4, 1.0, 8.0);
      row++;
      coordinateTable.addCell(new JLabel("Easting"), row, 0, 1.0, 1.0);
      coordinateTable.addCell(eastingRow.offsetField, row, 1, 1.0, 8.0);
      coordinateTable.addCell(eastingRow.typeCombo, row, 2, 1.0, 8.0);
      coordinateTable.addCell(eastingRow.modificationCombo, row, 3, 1.0, 8.0);
      coordinateTable.addCell(eastingRow.factorField, row, 4, 1.0, 8.0);
      row++;
      coordinateTable.addCell(new JLabel("Northing"), row, 0, 1.0, 1.0);
      coordinateTable.addCell(northingRow.offsetField, row, 1, 1.0, 8.0);
      coordinateTable.addCell(northingRow.typeCombo, row, 2, 1.0, 8.0);
      coordinateTable.addCell(northingRow.modificationCombo, row, 3, 1.0, 8.0);
      coordinateTable.addCell(northingRow.factorField, row, 4, 1.0, 8.0);

      // The list must be filled before the loop below, which lays out one grid row per entry.
      headerRows.add(lineNumberRow);
      headerRows.add(pointNumberRow);
      headerRows.add(pointIndexRow);

      addSpacing(30);
      description = "<HTML>The PointNumber field is required. Default values may be " + "used for the LineNumber and PointIndex fields. The \"Default value\" "
          + "is only used if the value in the header is not valid</HTML>";
      label = new JLabel(description);
      label.setBorder(BorderFactory.createRaisedBevelBorder());
      addComponent(label, 0);
      GridLayoutWidget entryTable = addGrid(0, "LineNumber, PointNumber, PointIndex", 0);
      row = 0;
      entryTable.addCell(new JLabel("Byte offset"), row, 1, 1.0, 8.0);
      entryTable.addCell(new JLabel("Data type"), row, 2, 1.0, 8.0);
      entryTable.addCell(new JLabel("Modification method"), row, 3, 1.0, 8.0);
      entryTable.addCell(new JLabel("Factor (if used)"), row, 4, 1.0, 8.0);
      entryTable.addCell(new JLabel("Valid"), row, 5, 1.0, 8.0);
      entryTable.addCell(new JLabel("Default value"), row, 6, 1.0, 8.0);
      row++;
      // Each pass fills grid row row, then advances it, so the three fields occupy rows 1 to 3
      // under the headings.
      for (HeaderFieldRow ecr : headerRows)
        {
        entryTable.addCell(new JLabel(ecr.columnName), row, 0, 1.0, 8.0);
        entryTable.addCell(ecr.offsetField, row, 1, 1.0, 8.0);
        entryTable.addCell(ecr.typeCombo, row, 2, 1.0, 8.0);
        entryTable.addCell(ecr.modificationCombo, row, 3, 1.0, 8.0);
        entryTable.addCell(ecr.factorField, row, 4, 1.0, 8.0);
        entryTable.addCell(ecr.validCheck, row, 5, 1.0, 8.0);
        entryTable.addCell(ecr.defaultValueField, row, 6, 1.0, 8.0);
        row++;
        }
      addComponent(statusLabel, 0);
      addSpacing(10);
      LayoutHelper.applyLayout(this, -2, null, true);
      }
    catch (Exception e)
      { ErrorLogger.log(e); }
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

  @Override
  public void reset()
    {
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
   * Writes all six rows into their entries. Each row must already be bound by enterPage.
   */
  @Override
  public void leavePage()
    {
    try
      {
      elevationRow.applyToEntry();
      eastingRow.applyToEntry();
      northingRow.applyToEntry();
      for (HeaderFieldRow ecr : headerRows)
        { ecr.applyToEntry(); }
      }
    catch (Exception e)
      { ErrorLogger.log(e); }
    }

  /**
   * Binds each row to its dictionary entry and shows it. This is where every row's entry is set.
   */
  @Override
  public void enterPage()
    {
    try
      {
      // The result is not used.
      canAdvance();
      PreStackDictionary dict = wizard.dictionary;
      lineNumberRow.showEntry(dict.getEntry(fileType, "LineNumber"));
      pointNumberRow.showEntry(dict.getEntry(fileType, "PointNumber"));
      // PointIndex may be absent from the dictionary. When it is, a new entry is created, marked
      // not valid and given default 1.0, so the row opens with the default field shown and holding
      // 1.0.
      if (dict.containsColumn(fileType, "PointIndex"))
        { pointIndexRow.showEntry(dict.findEntry(fileType, "PointIndex")); }
      else
        {
        Entry e = dict.addEntry(fileType, "PointIndex", DataType.Int,
            DataType.Int, 1, Modification.None, 1);
        e.valid = false;
        e.defaultValue = 1.0;
        pointIndexRow.showEntry(e);
        }
      // The elevation and coordinate rows are bound last; their entries are read with getEntry by
      // name.
      elevationRow.showEntry(dict.getEntry(fileType, "Elevation"));
      eastingRow.showEntry(dict.getEntry(fileType, "Easting"));
      northingRow.showEntry(dict.getEntry(fileType, "Northing"));
      }
    catch (Exception e)
      { ErrorLogger.log(e); }
    }
  }
