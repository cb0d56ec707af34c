/*
 * Shows a horizontal row titled Select units with Feet and Meters radio buttons, starting on Feet,
 * and lets callers set or read the choice.
 */
package com.BrasaLin.Windows.Shared;

import com.PecosCore.Windows.Shared.LinearLayoutWidget;
import com.PecosCore.util.ErrorLogger;

import javax.swing.ButtonGroup;
import javax.swing.JRadioButton;

public class UnitsSelectionWidget extends LinearLayoutWidget
  {
  protected JRadioButton feetButton = new JRadioButton("Feet");
  protected JRadioButton metersButton = new JRadioButton("Meters");
  protected ButtonGroup unitsGroup = new ButtonGroup();

  public UnitsSelectionWidget(int labelWidth)
    {
    super(LinearLayoutWidget.Orientation.Horizontal, 0, "Select units");

    try
      {
      addComponent(feetButton, 0);
      addComponent(metersButton, 0);
      addSpacing(10);
      // The button group allows at most one selected button, so selecting one clears the other.
      unitsGroup.add(feetButton);
      unitsGroup.add(metersButton);
      feetButton.setSelected(true);
      }
    catch (Exception e)
      {
      ErrorLogger.log(e);
      }

    }

  public void selectMeters()
    {
    try
      {
      metersButton.setSelected(true);
      }
    catch (Exception e)
      {
      ErrorLogger.log(e);
      }
    }

  public void selectFeet()
    {
    try
      {
      feetButton.setSelected(true);
      }
    catch (Exception e)
      {
      ErrorLogger.log(e);
      }
    }

  public String getSelectedUnits()
    {
    try
      {
      // Returns the selected button's label text, Feet or Meters; if reading the selection throws,
      // Meters is returned.
      if (metersButton.isSelected())
        {
        return metersButton.getText();
        }

      return feetButton.getText();
      }
    catch (Exception e)
      {
      ErrorLogger.log(e);
      }

    return "Meters";
    }

  }
