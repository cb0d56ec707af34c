// Stand-in for the PecosCore library's ComboStringListWrapper, written from its callers in this program: a combo box of strings that tells its listeners when the user picks another.
package com.PecosCore.Windows.Shared;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.util.List;

import javax.swing.JComboBox;

import com.PecosCore.util.ActionBroadcaster;

/**
 * Keeps the string last chosen (or given to the constructor) and selects it again whenever the
 * list is refilled and holds it. Only the user's choice is broadcast, with the chosen string: a
 * refill, a clear or a selectItem tells no listener, and the callers reload what depends on the
 * list themselves.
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

  /** The selected string; while the list is empty, the string kept for it (null if none was given or chosen). */
  public String getSelectedString()
  {
    Object item = getSelectedItem();
    return item == null ? preferred : item.toString();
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
  }

  @Override
  public void removeAllItems()
  {
    boolean was = updating;
    updating = true;
    try
    {
      super.removeAllItems();
    }
    finally
    {
      updating = was;
    }
  }

  @Override
  protected void fireItemStateChanged(ItemEvent event)
  {
    if (!updating)
      super.fireItemStateChanged(event);
  }

  @Override
  protected void fireActionEvent()
  {
    if (!updating)
      super.fireActionEvent();
  }

  /** Selects the string when the list holds it, and remembers it for the next setItems; a choice made by the program, not the user, tells no listener. */
  public void selectItem(String item)
  {
    preferred = item;
    updating = true;
    try
    {
      setSelectedItem(item);
    }
    finally
    {
      updating = false;
    }
  }

  @Override
  public void actionPerformed(ActionEvent event)
  {
    preferred = getSelectedString();
    broadcaster.notifyListeners(this, preferred);
  }
}
