// Stand-in for the PecosCore library's LinearLayoutWidget, written from its callers in this program: a Swing panel that stacks its children in a row or a column.
package com.PecosCore.Windows.Shared;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionListener;
import java.awt.event.ItemListener;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

import com.PecosCore.Data.ParamFile;

/**
 * Children are added one after another along the orientation; each one's weight says how much
 * of the spare length it takes, and it fills the panel across.
 */
public class LinearLayoutWidget extends JPanel
{
  public enum Orientation { Horizontal, Vertical }

  protected Orientation orientation;
  protected String title;
  protected int count = 0;

  public LinearLayoutWidget(Orientation orientation, int padding, String title)
  {
    super(new GridBagLayout());
    this.orientation = orientation;
    this.title = title;
    setPadding(padding);
  }

  public static LinearLayoutWidget create(int padding, String title)
  {
    return new LinearLayoutWidget(Orientation.Vertical, padding, title);
  }

  public static LinearLayoutWidget createHorizontal(int padding, String title)
  {
    return new LinearLayoutWidget(Orientation.Horizontal, padding, title);
  }

  /** Empty space of padding pixels inside the edge, under a titled frame when there is a title. */
  public void setPadding(int padding)
  {
    if (title == null)
      setBorder(BorderFactory.createEmptyBorder(padding, padding, padding, padding));
    else
      setBorder(BorderFactory.createCompoundBorder(BorderFactory.createTitledBorder(title),
          BorderFactory.createEmptyBorder(padding, padding, padding, padding)));
  }

  public <T extends Component> T addComponent(T component, int weight)
  {
    GridBagConstraints c = new GridBagConstraints();
    boolean horizontal = orientation == Orientation.Horizontal;
    c.gridx = horizontal ? count : 0;
    c.gridy = horizontal ? 0 : count;
    c.weightx = horizontal ? weight : 1.0;
    c.weighty = horizontal ? 1.0 : weight;
    c.fill = GridBagConstraints.BOTH;
    c.insets = new Insets(1, 1, 1, 1);
    count++;
    add(component, c);
    revalidate();
    return component;
  }

  /** A gap of size pixels that also takes a share, size, of the spare length. */
  public void addSpacing(int size)
  {
    addComponent(Box.createRigidArea(new Dimension(size, size)), size);
  }

  public LinearLayoutWidget addLayout(Orientation orientation, int padding, String title, int weight)
  {
    return addComponent(new LinearLayoutWidget(orientation, padding, title), weight);
  }

  public LinearLayoutWidget addVerticalPanel(int padding, String title, int weight)
  {
    return addLayout(Orientation.Vertical, padding, title, weight);
  }

  public LinearLayoutWidget addHorizontalLayout(int padding, String title, int weight)
  {
    return addLayout(Orientation.Horizontal, padding, title, weight);
  }

  public GridLayoutWidget addGrid(int padding, String title, int weight)
  {
    return addComponent(new GridLayoutWidget(padding, title), weight);
  }

  public GridLayoutWidget addGrid(int padding, int weight)
  {
    return addGrid(padding, null, weight);
  }

  /** A label and a component side by side, in a row of their own. */
  public LinearLayoutWidget addLabeled(JComponent label, int labelWeight, JComponent component, int weight)
  {
    LinearLayoutWidget row = addHorizontalLayout(0, null, 0);
    row.addComponent(label, labelWeight);
    row.addComponent(component, weight);
    return row;
  }

  public JLabel addLabel(String text, int alignment, int weight)
  {
    return addComponent(new JLabel(text, alignment), weight);
  }

  public JButton addButton(String text, ActionListener listener, int weight)
  {
    JButton button = new JButton(text);
    if (listener != null)
      button.addActionListener(listener);
    return addComponent(button, weight);
  }

  public JCheckBox addCheckBox(String text, int weight, ActionListener listener)
  {
    JCheckBox box = new JCheckBox(text);
    if (listener != null)
      box.addActionListener(listener);
    if (listener instanceof ItemListener)
      box.addItemListener((ItemListener) listener);
    return addComponent(box, weight);
  }

  public JRadioButton addRadioButton(String text, ButtonGroup group, ActionListener listener, int weight)
  {
    JRadioButton button = new JRadioButton(text);
    group.add(button);
    if (listener != null)
      button.addActionListener(listener);
    return addComponent(button, weight);
  }

  /** A labelled text field in a row of its own. */
  public JTextField addTextField(String label, String text, ActionListener listener)
  {
    JTextField field = new JTextField(text);
    if (listener != null)
      field.addActionListener(listener);
    addLabeled(new JLabel(label), 0, field, 1);
    return field;
  }

  /** A bare text field holding the text, without a label. */
  public JTextField addTextField(String text, ActionListener listener, int weight)
  {
    JTextField field = new JTextField(text);
    if (listener != null)
      field.addActionListener(listener);
    return addComponent(field, weight);
  }

  /** A labelled combo box in a row of its own; a listener that also takes item events gets its selection changes. */
  public JComboBox<String> addComboBox(String label, ActionListener listener)
  {
    JComboBox<String> combo = new JComboBox<String>();
    if (listener != null)
      combo.addActionListener(listener);
    if (listener instanceof ItemListener)
      combo.addItemListener((ItemListener) listener);
    addLabeled(new JLabel(label), 0, combo, 1);
    return combo;
  }

  /** Widgets that keep options in a parameter file read them here; the plain panel keeps none. */
  public void loadSettings(ParamFile settings)
  {
  }

  /** Widgets that keep options in a parameter file write them here; the plain panel keeps none. */
  public void saveSettings()
  {
  }
}
