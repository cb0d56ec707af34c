package com.BrasaLin.Windows.Refraction.Database;

import com.PecosCore.Data.DataTable;
import com.PecosCore.Windows.Shared.LinearLayoutWidget;
import com.PecosCore.index.IdFilter;
import com.PecosCore.util.ActionBroadcaster;
import com.PecosCore.util.ErrorLogger;
import com.PecosCore.util.NumberParser;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JTextField;

/**
 * This control is used to specify the ID of a record.
 */
public class UniqueColumnCombo extends LinearLayoutWidget implements ActionListener, ItemListener
{
    /**
     * Lists only columns whose values are all distinct.
     */
    protected JComboBox<String> columnCombo=new JComboBox<String>();
    protected JTextField valueField=new JTextField();
    protected JButton loadButton;

    /**
     * Starts true so item events are ignored until a column list has been loaded.
     */
    protected boolean suppressEvents=true;

    /**
     * Used to notify other objects that something happened.
     */
    protected ActionBroadcaster changeNotifier=new ActionBroadcaster();

    public ActionBroadcaster getChangeNotifier()
    {
        return changeNotifier;
    }

    protected DataTable table;

    /**
     * Name of the ID column. Gets rebuilt when a new table is assigned.
     */
    protected String idColumn;

    /**
     * True if the idColumn name is a valid column in table.
     */
    protected boolean idColumnPresent=false;

    /**
     * True if the selected column name corresponds to idColumn.
     */
    protected boolean selectedIsIdColumn=false;

    /**
     * The ID of the currently selected existing record.
     */
    protected int selectedId=1000;

    /**
     * Maps the values of the selected column to the id column.
     */
    protected IdFilter forwardMap=new IdFilter();

    /**
     * Maps the id column to the selected column.
     */
    protected IdFilter reverseMap=new IdFilter();

    /**
     * Range of the values of the selected column.
     */
    protected int maxSelectedValue=Integer.MIN_VALUE,
                  minSelectedValue=Integer.MAX_VALUE;

    /**
     * Range of the ID column values over the table, reset on each rebuild.
     */
    protected int maxIdValue=Integer.MIN_VALUE,
                  minIdValue=Integer.MAX_VALUE;

    /**
     * Keeps track of the selected column for each table every time a new table is selected via
     * setTable.
     */
    protected HashMap<String, String> selectedColumnByTable=new HashMap<String, String>();

    /**
     * Keeps track of the selected ID for each table every time a new table is selected via
     * setTable.
     */
    protected HashMap<String, Integer> selectedIdByTable=new HashMap<String, Integer>();

    /**
     * Custom constructor for the class.
     */
    public UniqueColumnCombo()
    {
        super(LinearLayoutWidget.Orientation.Horizontal, 0, null);

        try
        {
            columnCombo.addItemListener(this);
            columnCombo.setEditable(false);

            valueField.addActionListener(this);

            addComponent(columnCombo, 10);
            addComponent(valueField, 10);
            loadButton=addButton("Load", this, 10);

            valueField.setPreferredSize(new Dimension(100, valueField.getSize().height));
            valueField.setMinimumSize(new Dimension(100, valueField.getSize().height));
         }

        catch (Exception ex)

        {
            ErrorLogger.log(ex);
        }
    }

    /**
     * Changes the background color of the value field.
     *
     * @param backColor The background color to use.
     */
    public void setValueBackground(Color backColor)
    {
        try
        {
            valueField.setBackground(backColor);
        }

        catch (Exception ex)

        {
            ErrorLogger.log(ex);
        }
    }


    /**
     * Rebuilds the forward and reverse unique maps that maps ID to the selected column
     * and from selected column to ID.
     */
    protected void rebuildMaps()
    {
        try
        {


            // New maps are built each time so no entries from a previously selected column remain.
            forwardMap=new IdFilter();
            reverseMap=new IdFilter();

            maxSelectedValue=Integer.MIN_VALUE;
            minSelectedValue=Integer.MAX_VALUE;

            maxIdValue=Integer.MIN_VALUE;
            minIdValue=Integer.MAX_VALUE;

            String theColumnName=(String) columnCombo.getSelectedItem();

            // Remembered per table name so setTable can restore the column.
            selectedColumnByTable.put(table.getName(), theColumnName);
            // Case-insensitive, matching selectColumn.
            selectedIsIdColumn=theColumnName.equalsIgnoreCase(idColumn);

            int
            idCol=table.getColumnIndex(idColumn),
            theCol=table.getColumnIndex(theColumnName);

            for (int j=0; j<table.getRowCount(); j++)
            {
                int idVal=table.getInt(j, idCol),
                    theVal=table.getInt(j, theCol);

                maxIdValue=Math.max(maxIdValue, idVal);
                minIdValue=Math.min(minIdValue, idVal);

                maxSelectedValue=Math.max(maxSelectedValue, theVal);
                minSelectedValue=Math.min(minSelectedValue, theVal);


                forwardMap.put(theVal, idVal);
                reverseMap.put(idVal, theVal);
            }

       }

        catch (Exception ex)

        {
            ErrorLogger.log(ex);
        }
    }

    /**
     * Finds the ID that corresponds to the column value.
     */
    protected void findNearestId()
    {
        try
        {
            // With an empty table there is nothing to match, and selectedId stays as it was.
            if (reverseMap.size()<1) {return;}

            // valueField holds the selected column value, NOT the ID.

            int theValue=NumberParser.parseInt(valueField, 0, -2000000000, 2000000000);
            // Clamping into the observed range keeps the outward search near existing values. With
            // values {10, 20, 35}, typing 50 gives 35.
            theValue=Math.min(Math.max(theValue, minSelectedValue), maxSelectedValue);

            if (!forwardMap.contains(theValue))
            {
                // Look for a value by incrementing back and forth across the current
                // value.

                int maxOffset=100000000;

                // The search widens one step on each side, and assigning maxOffset ends it.
                // +offset is checked first, so at equal distance the higher value wins. With {10,
                // 20, 35}, typing 27 gives 20 at offset 7.
                for (int offset=1; offset < maxOffset; offset++)
                {
                    if (forwardMap.contains(theValue + offset))
                    {
                        theValue+=offset;
                        offset=maxOffset;
                    }

                    if (forwardMap.contains(theValue - offset))
                    {
                        theValue-=offset;
                        offset=maxOffset;
                    }
                }
            }

            // The matched value is turned back into its ID, and the field shows that ID's value.
            setSelectedId(forwardMap.getRow(theValue));
        }

        catch (Exception ex)

        {
            ErrorLogger.log(ex);
        }
    }

    /**
     * Needed to make sure the best match is found.
     *
     * @return The ID of the currently selected record.
     */
    public int getSelectedId()
    {
        try
        {
            // The field is resolved again on every call, so text typed without pressing Enter is
            // still used.
            findNearestId();
            return selectedId;
        }

        catch (Exception ex)

        {
            ErrorLogger.log(ex);
            return 1000;
        }
    }

    public void setSelectedId(int value)
    {
        try
        {
            // An ID missing from the current table leaves selectedId unchanged and shows "Bad ID".
            if (reverseMap.contains(value))
            {
                selectedId=value;
                // Remembered per table name so setTable can restore it.
                selectedIdByTable.put(table.getName(), new Integer(value));

                int theValue=reverseMap.getRow(value);
                valueField.setText(Integer.toString(theValue));
            }

            else
            {
                valueField.setText("Bad ID");
            }
         }

        catch (Exception ex)

        {
            ErrorLogger.log(ex);
        }
    }

    /**
     * Assigns the table for the object - or null. The combo box is then populated with the
     * columns whose values are unique and the maps are built as well.
     *
     * @param theTable The new data table to use.
     */
    public void setTable(DataTable theTable)
    {
        try
        {
            // Everything is cleared and disabled first. Controls come back only for a table that
            // has at least one column.
            setColumnItems(new ArrayList<String>());

            setEnabled(false);
            loadButton.setEnabled(false);
            columnCombo.setEnabled(false);
            valueField.setEnabled(false);

            table=theTable;

            if (table==null)
            {
                suppressEvents=true;
                columnCombo.removeAllItems();
                valueField.setText("");
                return;
            }

            if (table.getColumnCount()<1) {return;}

            loadButton.setEnabled(true);
            columnCombo.setEnabled(true);
            valueField.setEnabled(true);

            // The ID column is the table name plus "ID"; for a table named "Shot" it is "ShotID".
            idColumn=table.getName()+"ID";
            idColumnPresent=false;

            DataTable info=table;
            boolean duplicateColumns=false;

            ArrayList<String> columnNames=new ArrayList<String>();

            for (int col=0; col<table.getColumnCount(); col++)
            {
                String theColumnName=table.getColumnName(col);

                if (info.getColumnIndex(theColumnName)!=col) {duplicateColumns=true;}

                IdFilter filter=new IdFilter();

                boolean sampleColumn=true;

                // The scan stops at the first repeated value, and such a column is not offered. A
                // table without rows offers every column.
                for (int row=0; sampleColumn && (row<table.getRowCount()); row++)
                {
                    int theValue=table.getInt(row, col);

                    if (filter.contains(theValue))
                    {
                        sampleColumn=false;
                        break;
                    }

                    filter.put(theValue, theValue);
                }

                if (sampleColumn)
                {
                    columnNames.add(theColumnName);
                    idColumnPresent=idColumnPresent || idColumn.equalsIgnoreCase(theColumnName);
                }
            }

           // Sorted so the order does not depend on the table's column order.
           Collections.sort(columnNames);
           setColumnItems(columnNames);

            // Restores the previously chosen column, or else the ID column. If the name is not
            // listed, the combo keeps its first sorted item.
            if (selectedColumnByTable.containsKey(table.getName()))
            {
                selectColumn(selectedColumnByTable.get(table.getName()));
            }

            else
            {
                selectColumn(idColumn);
            }

            // Called directly because selectColumn suppresses the item event that would otherwise
            // rebuild.
            rebuildMaps();

            if (selectedIdByTable.containsKey(table.getName()))
            {
                setSelectedId(selectedIdByTable.get(table.getName()).intValue());
            }

            else
            {
                // 1000 is the default ID for a table without a stored selection.
                setSelectedId(1000);
            }
        }

        catch (Exception ex)

        {
            ErrorLogger.log(ex);
        }
    }

    /**
     * Sets the currently selected column item. If that item does not exist in the current set of items
     * the selection is left unchanged.
     *
     * @param columnName the name of the column to select.
     */
    protected void selectColumn(String columnName)
    {
        try
        {
            if (columnCombo.getItemCount()<1) {return;}
            // Suppressed so setSelectedIndex does not rebuild maps; the caller does that itself.
            suppressEvents=true;

            for (int j=0; j<columnCombo.getItemCount(); j++)
            {
                String theColumnName=columnCombo.getItemAt(j);

                if (theColumnName.equalsIgnoreCase(columnName))
                {
                    columnCombo.setSelectedIndex(j);
                    suppressEvents=false;
                    return;
                }
            }

            suppressEvents=false;
        }

        catch (Exception ex)

        {
            ErrorLogger.log(ex);
        }
    }

    /**
     * Sets the items displayed in the column combo box.
     *
     * @param columnNames The names of the columns to use.
     */
    protected void setColumnItems(ArrayList<String> columnNames)
    {
        try
        {
            // Suppressed while items are removed and added. With an empty list it stays true, so
            // no rebuild runs.
            suppressEvents=true;
            columnCombo.removeAllItems();

            if (columnNames==null) {return;}
            if (columnNames.size()<1) {return;}

            int idTarget=-1;

            for (int j=0; j<columnNames.size(); j++)
            {
                String theColumnName=columnNames.get(j);
                columnCombo.addItem(theColumnName);
            }

            suppressEvents=false;
        }

        catch (Exception ex)

        {
            ErrorLogger.log(ex);
        }
    }

    /**
     * Handles the load button press and the enter key in the value field.
     *
     * @param e The event argument.
     */
    @Override
    public void actionPerformed(ActionEvent e)
    {
        try
        {
            // The field is resolved before listeners are notified.
            findNearestId();
            changeNotifier.notifyListeners(this, null);
        }

        catch (Exception ex)

        {
            ErrorLogger.log(ex);
        }
    }

    /**
     * Rebuilds the maps when a different column is selected.
     *
     * @param e The event argument.
     */
    @Override
    public void itemStateChanged(ItemEvent e)
    {
        try
        {
            if (suppressEvents) {return;}
            // Only the SELECTED half of a selection change reacts; the DESELECTED event is
            // skipped.
            if (e.getStateChange()!=ItemEvent.SELECTED) {return;}

            if  (columnCombo.getItemCount()<1) {return;}

            rebuildMaps();
            // Reapplies the current ID so the field shows its value in the newly selected column.
            setSelectedId(this.selectedId);
        }

        catch (Exception ex)

        {
            ErrorLogger.log(ex);
        }
    }

}
