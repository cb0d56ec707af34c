// Stand-in for the PecosCore library's Parameter_Grid, written from its callers in this program: one group of a ParameterPanel, a labelled text field a row.
package com.PecosCore.Windows.Parameter;

import java.util.HashMap;

import javax.swing.JLabel;
import javax.swing.JTextField;

import com.PecosCore.Windows.Shared.GridLayoutWidget;

public class Parameter_Grid extends GridLayoutWidget
{
  protected ParameterPanel owner;
  protected HashMap<String, JTextField> fields = new HashMap<String, JTextField>();

  public Parameter_Grid(ParameterPanel owner, String name)
  {
    super(3, null);
    this.owner = owner;
    setName(name);
  }

  public void addParameter(String name, String label, String defaultValue)
  {
    JTextField field = new JTextField(defaultValue, 8);
    field.addActionListener(event -> owner.onChanged());
    fields.put(name, field);
    addRow(fields.size() - 1, new JLabel(label), field);
  }

  protected String getText(String name)
  {
    return fields.get(name).getText();
  }
}
