// Stand-in for the PecosCore library's ComboStringListWrapper, written from its callers in this program: a combo box of strings that tells its listeners when the user picks another.
package com.PecosCore.Windows.Shared;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.JComboBox;

import com.PecosCore.util.ActionBroadcaster;

/**
 * Keeps the string last chosen (or given to the constructor) and selects it again whenever the
 * list is refilled and holds it. A new choice and a refilled list are broadcast with the string
 * selected.
 */
public class ComboStringListWrapper extends JComboBox<String> implements ActionListener
{
  protected ActionBroadcaster broadcaster = new ActionBroadcaster();
  protected String preferred;
  protected boolean updating = false;

  public ComboStringListWrapper()
  {
    this(null);
  }

  public ComboStringListWrapper(String preferred)
  {
    this.preferred = preferred;
    addActionListener(this);
  }

  public ActionBroadcaster getBroadcaster()
  {
    return broadcaster;
  }

  public String getSelectedString()
  {
    Object item = getSelectedItem();
    return item == null ? null : item.toString();
  }

  public void setItems(List<?> items)
  {
    updating = true;
    try
    {
      removeAllItems();
      if (items != null)
        for (Object item : items)
          addItem(String.valueOf(item));
      if (getItemCount() > 0)
        setSelectedIndex(0);
      if (preferred != null)
        setSelectedItem(preferred);
    }
    finally
    {
      updating = false;
    }
    broadcaster.notifyListeners(this, getSelectedString());
  }

  /** Selects the string when the list holds it, and remembers it for the next setItems. */
  public void selectItem(String item)
  {
    setSelectedItem(item);
    preferred = item;
  }

  @Override
  public void actionPerformed(ActionEvent event)
  {
    if (updating)
      return;
    preferred = getSelectedString();
    broadcaster.notifyListeners(this, preferred);
  }
}
