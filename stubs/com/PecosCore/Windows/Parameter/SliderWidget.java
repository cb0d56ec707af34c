// Stand-in for the PecosCore library's SliderWidget, written from its callers in this program: a slider with a value field that tells its listener when the user moves it.
package com.PecosCore.Windows.Parameter;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * A titled slider over [minimum, maximum], linear or logarithmic, with a field that shows and
 * takes the value, and an optional check box when a check label is given. Each change the user
 * makes is reported to the listener.
 */
public class SliderWidget extends JPanel implements ChangeListener, ActionListener
{
  protected static final int STEPS = 1000;

  protected ParameterListener listener;
  protected JCheckBox checkBox = null;
  protected JSlider slider;
  protected JTextField valueField = new JTextField(8);
  protected double minimum;
  protected double maximum;
  protected double value;
  protected boolean fractional = true;
  protected boolean logScale = false;
  protected boolean tracking = true;
  protected boolean updating = false;

  public SliderWidget(ParameterListener listener, String checkLabel, String title, int style, double value, double minimum, double maximum)
  {
    super(new BorderLayout());
    this.listener = listener;
    this.minimum = minimum;
    this.maximum = maximum;
    slider = new JSlider(JSlider.HORIZONTAL, 0, STEPS, 0);
    if (checkLabel != null)
    {
      checkBox = new JCheckBox(checkLabel);
      checkBox.addActionListener(this);
      add(checkBox, BorderLayout.NORTH);
    }
    if (title != null)
      add(new JLabel(title), BorderLayout.WEST);
    add(slider, BorderLayout.CENTER);
    add(valueField, BorderLayout.EAST);
    setValue(value);
    slider.addChangeListener(this);
    valueField.addActionListener(this);
  }

  public double getValue()
  {
    return value;
  }

  /** Sets the value, kept within [minimum, maximum], without telling the listener. */
  public void setValue(double newValue)
  {
    value = Math.max(minimum, Math.min(maximum, fractional ? newValue : Math.rint(newValue)));
    updating = true;
    slider.setValue(toStep(value));
    valueField.setText(fractional ? Double.toString(value) : Long.toString(Math.round(value)));
    updating = false;
  }

  public boolean hasCheckBox()
  {
    return checkBox != null;
  }

  public boolean isChecked()
  {
    return checkBox != null && checkBox.isSelected();
  }

  /** Sets the check box, when there is one, without telling the listener. */
  public void setChecked(boolean checked)
  {
    if (checkBox != null)
      checkBox.setSelected(checked);
  }

  public void setShowValue(boolean show)
  {
    valueField.setVisible(show);
  }

  /** False keeps the value to whole numbers. */
  public void setFractional(boolean fractional)
  {
    this.fractional = fractional;
    setValue(value);
  }

  /** Logarithmic slider positions need a positive minimum; otherwise the scale stays linear. */
  public void setLogScale(boolean logScale)
  {
    this.logScale = logScale && minimum > 0.0;
    setValue(value);
  }

  /** False reports a slider move only once the user lets go. */
  public void setTracking(boolean tracking)
  {
    this.tracking = tracking;
  }

  protected int toStep(double v)
  {
    if (maximum <= minimum)
      return 0;
    double f = logScale ? Math.log(v / minimum) / Math.log(maximum / minimum) : (v - minimum) / (maximum - minimum);
    return (int) Math.round(f * STEPS);
  }

  protected double fromStep(int step)
  {
    double f = step / (double) STEPS;
    return logScale ? minimum * Math.pow(maximum / minimum, f) : minimum + f * (maximum - minimum);
  }

  @Override
  public void stateChanged(ChangeEvent event)
  {
    if (updating)
      return;
    double v = fromStep(slider.getValue());
    value = Math.max(minimum, Math.min(maximum, fractional ? v : Math.rint(v)));
    valueField.setText(fractional ? Double.toString(value) : Long.toString(Math.round(value)));
    if (tracking || !slider.getValueIsAdjusting())
      notifyListener();
  }

  @Override
  public void actionPerformed(ActionEvent event)
  {
    if (event.getSource() == valueField)
    {
      try
      {
        setValue(Double.parseDouble(valueField.getText().trim()));
      }
      catch (NumberFormatException e)
      {
        setValue(value);
        return;
      }
    }
    notifyListener();
  }

  protected void notifyListener()
  {
    if (listener != null)
      listener.onChanged(this);
  }
}
