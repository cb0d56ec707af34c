// Stand-in for the PecosCore library's GridLayoutWidget, written from its callers in this program: a Swing panel that lays its children out on a grid of rows and columns.
package com.PecosCore.Windows.Shared;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.DocumentListener;

/**
 * Each child sits in a cell (row, column), may span several, and takes its weights' share of the
 * spare width and height.
 */
public class GridLayoutWidget extends JPanel
{
  public GridLayoutWidget(int padding, String title)
  {
    super(new GridBagLayout());
    if (title == null)
      setBorder(BorderFactory.createEmptyBorder(padding, padding, padding, padding));
    else
      setBorder(BorderFactory.createCompoundBorder(BorderFactory.createTitledBorder(title),
          BorderFactory.createEmptyBorder(padding, padding, padding, padding)));
  }

  public GridLayoutWidget(int padding)
  {
    this(padding, null);
  }

  public <T extends Component> T addCell(T component, int row, int column, double weightX, double weightY, int rowSpan, int columnSpan)
  {
    GridBagConstraints c = new GridBagConstraints();
    c.gridx = column;
    c.gridy = row;
    c.gridwidth = columnSpan;
    c.gridheight = rowSpan;
    c.weightx = weightX;
    c.weighty = weightY;
    c.fill = GridBagConstraints.BOTH;
    c.insets = new Insets(1, 2, 1, 2);
    add(component, c);
    revalidate();
    return component;
  }

  public <T extends Component> T addCell(T component, int row, int column, double weightX, double weightY)
  {
    return addCell(component, row, column, weightX, weightY, 1, 1);
  }

  public <T extends Component> T addCell(T component, int row, int column)
  {
    return addCell(component, row, column, 0.0, 0.0, 1, 1);
  }

  /**
   * Puts the given components in the columns of one row, from column 0. Numbers that follow the
   * components are their column weights; without them the first column keeps its width and the
   * others share the rest.
   */
  public void addRow(int row, Object... cells)
  {
    ArrayList<Component> components = new ArrayList<Component>();
    ArrayList<Integer> weights = new ArrayList<Integer>();
    for (Object cell : cells)
      if (cell instanceof Component)
        components.add((Component) cell);
      else if (cell instanceof Integer)
        weights.add((Integer) cell);
    for (int i = 0; i < components.size(); i++)
    {
      double weight = i < weights.size() ? weights.get(i) : (i == 0 ? 0.0 : 1.0);
      if (components.get(i) != null)
        addCell(components.get(i), row, i, weight, 0.0);
    }
  }

  public JLabel addLabel(String text, int row, int column, double weightX, double weightY, int rowSpan, int columnSpan)
  {
    return addCell(new JLabel(text), row, column, weightX, weightY, rowSpan, columnSpan);
  }

  public JLabel addLabel(String text, int row, int column, double weightX, double weightY)
  {
    return addLabel(text, row, column, weightX, weightY, 1, 1);
  }

  public JLabel addLabel(String text, int row, int column)
  {
    return addLabel(text, row, column, 0.0, 0.0);
  }

  public JButton addButton(String text, ActionListener listener, int row, int column)
  {
    JButton button = new JButton(text);
    if (listener != null)
      button.addActionListener(listener);
    return addCell(button, row, column);
  }

  public JCheckBox addCheckBox(String text, int row, int column, double weightX, double weightY)
  {
    return addCell(new JCheckBox(text), row, column, weightX, weightY);
  }

  public JComboBox<String> addComboBox(int row, int column, double weightX, double weightY, ActionListener listener)
  {
    JComboBox<String> combo = new JComboBox<String>();
    if (listener != null)
      combo.addActionListener(listener);
    return addCell(combo, row, column, weightX, weightY);
  }

  /** A label in column 0 and a combo box beside it. */
  public JComboBox<String> addComboBox(int row, String label, ActionListener listener)
  {
    addLabel(label, row, 0);
    return addComboBox(row, 1, 1.0, 0.0, listener);
  }

  public JTextField addTextField(String text, int row, int column, double weightX, double weightY, int rowSpan, int columnSpan)
  {
    return addCell(new JTextField(text), row, column, weightX, weightY, rowSpan, columnSpan);
  }

  /** A label in column 0 and a text field beside it that reports edits to the listeners given. */
  public JTextField addTextField(int row, String label, String text, ActionListener listener, DocumentListener documentListener)
  {
    addLabel(label, row, 0);
    JTextField field = addTextField(text, row, 1, 1.0, 0.0, 1, 1);
    if (listener != null)
      field.addActionListener(listener);
    if (documentListener != null)
      field.getDocument().addDocumentListener(documentListener);
    return field;
  }

  public void setColumnWeights(double[] weights)
  {
    ((GridBagLayout) getLayout()).columnWeights = weights;
    revalidate();
  }
}
