/*
 * Pairs a label, a text field and a Select... button in one row of a GridLayoutWidget to edit a
 * file or directory path. The button opens a file or directory chooser depending on
 * selectDirectory, and any change to the text, typed or chosen, recolours the field by the
 * validation flags and notifies the listeners held by changeNotifier. The flags are public and
 * read each time the colour is recomputed, so a change to them shows on the next edit or browse.
 */
package com.BrasaLin.Windows.Shared;

import com.PecosCore.Windows.Shared.GridLayoutWidget;
import com.PecosCore.util.FileDialogs;
import com.PecosCore.util.FileUtils;
import com.PecosCore.util.ActionBroadcaster;
import com.PecosCore.util.ErrorLogger;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class PathField implements ActionListener, DocumentListener
  {

  /**
   * Listeners here receive this PathField as source on every document change.
   */
  protected ActionBroadcaster changeNotifier = new ActionBroadcaster();

  public JTextField textField = new JTextField();
  public JLabel label = new JLabel();
  public JButton browseButton = new JButton("Select...");
  public boolean strictValidation = true;
  public boolean numericValidation = false;
  public boolean selectDirectory = false;
  /**
   * Background shown when the active check fails.
   */
  protected Color invalidColor = new Color(0xff, 0xc8, 0xc8);

  public ActionBroadcaster getChangeNotifier()
    {
    return changeNotifier;
    }

  /**
   * Returns false when the check throws, so a failure shows as invalid.
   */
  public boolean isNumberValid()
    {
    try
      {
      return com.PecosCore.util.NumberFormatter.isNumber(textField.getText());
      }
    catch (Exception e)
      {
      ErrorLogger.log(e);
      }

    return false;
    }

  public boolean isNameValid()
    {
    try
      {
      return FileUtils.isValidName(textField.getText());
      }
    catch (Exception e)
      {
      ErrorLogger.log(e);
      }

    return false;
    }

  /**
   * The caller's listener is registered here; others can be added later through getChangeNotifier.
   */
  public PathField(GridLayoutWidget grid, int row, String labelText, ActionBroadcaster.ChangeListener2 changeListener)
    {
    try
      {
      label.setText(labelText);
      grid.addRow(row, label, textField, browseButton, 0, 10, 0);

      textField.getDocument().addDocumentListener(this);
      browseButton.addActionListener(this);
      changeNotifier.addListener(changeListener);

      // Colours the still-empty field once using the default flags, before any document change has
      // happened.
      updateBackground();
      }
    catch (Exception e)
      {
      ErrorLogger.log(e);
      }
    }

  @Override
  public void actionPerformed(ActionEvent e)
    {
    try
      {
      if (e.getSource() == browseButton)
        {
        if (selectDirectory)
          {
          String directory = FileDialogs.chooseDirectory("");
          // A null result leaves the text unchanged; a non-null one goes through setText, which
          // fires the document callbacks that recolour and notify.
          if (directory != null)
            textField.setText(directory);
          }
        else
          {
          String file = FileDialogs.chooseFile();
          if (file != null)
            textField.setText(file);
          }
        }
      // Runs for any action event, including ones whose source is not the browse button.
      updateBackground();
      }
    catch (Exception ex)
      {
      ErrorLogger.log(ex);
      }
    }

  protected void updateBackground()
    {
    try
      {
      // strictValidation wins over numericValidation: the number check applies only when strict is
      // false, and with both false the field is always white.
      if (strictValidation)
        {
        if (isNameValid())
          textField.setBackground(Color.white);
        else
          textField.setBackground(invalidColor);

        }
      else if (numericValidation)
        {
        if (isNumberValid())
          textField.setBackground(Color.white);
        else
          textField.setBackground(invalidColor);
        }
      else
        textField.setBackground(Color.white);
      }
    catch (Exception ex)
      {
      ErrorLogger.log(ex);
      }
    }

  @Override
  public void insertUpdate(DocumentEvent e)
    {
    try
      {
      updateBackground();
      // Each insertion, removal or attribute change notifies listeners with a null second
      // argument, so they get only this source and read the text from the field themselves.
      changeNotifier.notifyListeners(this, null);
      }
    catch (Exception ex)
      {
      ErrorLogger.log(ex);
      }
    }

  @Override
  public void removeUpdate(DocumentEvent e)
    {
    try
      {
      updateBackground();
      changeNotifier.notifyListeners(this, null);
      }
    catch (Exception ex)
      {
      ErrorLogger.log(ex);
      }
    }

  @Override
  public void changedUpdate(DocumentEvent e)
    {
    try
      {
      updateBackground();
      changeNotifier.notifyListeners(this, null);
      }
    catch (Exception ex)
      {
      ErrorLogger.log(ex);
      }
    }

  }
