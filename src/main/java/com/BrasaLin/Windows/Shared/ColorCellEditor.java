package com.BrasaLin.Windows.Shared;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractCellEditor;
import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JDialog;
import javax.swing.JTable;
import javax.swing.table.TableCellEditor;

/**
 * Table editor for Color cells. The cell shows a button, and clicking it opens a modal color
 * chooser.
 */
public class ColorCellEditor extends AbstractCellEditor implements ActionListener, TableCellEditor
  {

  Color color;
  JButton button;
  JColorChooser colorChooser;
  JDialog dialog;
  protected static final String EDIT = "edit";

  public ColorCellEditor()
    {
    try
      {
      //Set up the editor (from the table's point of view),
      //which is a button.
      //This button brings up the color chooser dialog,
      //which is the editor from the user's point of view.
      button = new JButton();
      button.setActionCommand(EDIT);
      button.addActionListener(this);
      button.setBorderPainted(false);

      //Set up the dialog that the button brings up.
      colorChooser = new JColorChooser();
      dialog = JColorChooser.createDialog(button,
              "Pick a Color",
              true, //modal
              colorChooser,
              this, //OK button handler
              null); //no CANCEL button handler
      }
    catch (Exception ex)
      {
      ex.printStackTrace();
      }
    }

  //Handles events from the editor button and from
  //the dialog's OK button.
  @Override
  public void actionPerformed(ActionEvent e)
    {
    try
      {
      if (EDIT.equals(e.getActionCommand()))
        {
        //The user has clicked the cell, so
        //bring up the dialog.
        button.setBackground(color);
        colorChooser.setColor(color);
        // The dialog is modal, so this blocks. The OK handler has already updated color before
        // editing stops.
        dialog.setVisible(true);

        // If the chooser was cancelled, color still holds the cell's original value, and that
        // value is committed.
        fireEditingStopped(); //Make the renderer reappear.

        }
      else
        { //User pressed dialog's "OK" button.
        // Any action command other than EDIT is treated as the OK button.
        color = colorChooser.getColor();
        }
      }
    catch (Exception ex)
      {
      ex.printStackTrace();
      }
    }

  //Implement the one CellEditor method that AbstractCellEditor doesn't.
  @Override
  public Object getCellEditorValue()
    {
    return color;
    }

  //Implement the one method defined by TableCellEditor.
  @Override
  public Component getTableCellEditorComponent(JTable table,
          Object value,
          boolean isSelected,
          int row,
          int column)
    {
    // The value must be a Color or null. Any other type throws here.
    color = (Color) value;
    return button;
    }
  }
