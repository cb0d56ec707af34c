/*
 * Shows and edits the shared PickerKeyBindings settings: the pick event, the left mouse mode, the
 * snap, hidden-trace and negative-peak flags, and the key binding table. The mouse wheel mode is
 * kept only in this widget's radio buttons. User edits write straight into the singleton's fields
 * and then call applySettings or setPickType. The widget is registered as a listener on the
 * singleton's settings. When the change source is the singleton, onChange copies its state back
 * into the controls. While it does so, the syncing flag makes itemStateChanged ignore the combo
 * events that setSelectedItem fires, so values are not written back.
 */
package com.BrasaLin.Windows.Refraction.Picking;

import com.PecosCore.Windows.Shared.LinearLayoutWidget;
import com.PecosCore.util.LayoutHelper;
import com.PecosCore.util.ActionBroadcaster;
import com.PecosCore.util.ErrorLogger;
import com.BrasaLin.survey.PickEvent;
import com.BrasaLin.survey.PickerKeyBindings;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.ButtonGroup;
import javax.swing.DefaultCellEditor;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTable;

// The gizmo contains UI for setting the picker controls
//
public class PickerGizmoWidget extends LinearLayoutWidget implements ActionBroadcaster.ChangeListener2, ActionListener, ItemListener
{
  protected JComboBox<String> leftActionCombo = new JComboBox<>();
  protected JCheckBox snapCheck               = new JCheckBox("Snap to event");
  protected JCheckBox hiddenTracesCheck       = new JCheckBox("Pick hidden traces");
  protected JCheckBox negativePeaksCheck      = new JCheckBox("Pick negative peaks");

  /**
   * Starts true and is cleared once both combos have been filled and selected. onChange raises it
   * again while it copies settings into the controls. Only itemStateChanged reads it.
   */
  protected boolean syncing = true;  // Used to prevent further event handling during sync

  protected JTable pickTable = new JTable();

  protected JComboBox<String> editorCombo  = new JComboBox<>();
  protected JComboBox<String> pickEventCombo = new JComboBox<>();

  protected JRadioButton zoomRadio   = new JRadioButton("Zoom, X-axis");
  protected JRadioButton scrollRadio = new JRadioButton("Scroll, X-axis");
  protected ButtonGroup wheelGroup   = new ButtonGroup();


    //////////////////////////////////////////////////////////////////////////////
   //
  //  Constructor
  //
 //////////////////////////////////////////////////////////////////////////////

  public PickerGizmoWidget()
  {
    super(LinearLayoutWidget.Orientation.Vertical, 0, null);
    try
    {

      // Create the pick event combo box
      //
      pickEventCombo.setEditable(false);
      // Items are added in PickEvent declaration order, and itemStateChanged relies on this when
      // it maps the selected index back through PickEvent.values().
      for(PickEvent event : PickEvent.values())
      {
        pickEventCombo.addItem(event.name());
      }
      // The initial selection is made before the listener is attached, so it does not reach
      // itemStateChanged.
      pickEventCombo.setSelectedItem(PickerKeyBindings.getInstance().getPickType().name());
      pickEventCombo.addItemListener(this);

      LinearLayoutWidget pickEventWidget = addVerticalPanel(0, null, 0);
      pickEventWidget.addComponent(new JLabel("Pick event:"), 0);
      pickEventWidget.addComponent(pickEventCombo, 10);

      LinearLayoutWidget mouseWidget = addVerticalPanel(0, "Mouse wheel action:", 0);
      mouseWidget.addComponent(zoomRadio, 0);
      mouseWidget.addComponent(scrollRadio, 0);
      wheelGroup.add(zoomRadio); wheelGroup.add(scrollRadio);
      mouseWidget.addSpacing(10);
      zoomRadio.setSelected(true);


      // Create the left mouse button combo box
      //

      leftActionCombo.setEditable(false);
      // Each entry is an enum constant name, so itemStateChanged can turn the selected string back
      // into a PickerMode with valueOf.
      for(PickerKeyBindings.PickerMode mode : PickerKeyBindings.PickerMode.values())
      {
        leftActionCombo.addItem(mode.name());
      }
      leftActionCombo.setSelectedItem(PickerKeyBindings.getInstance().mouseMode.name());
      leftActionCombo.addItemListener(this);

      syncing = false;  // All is ready to handle events

      // Lay out the left mouse combo and also the snap to events check box
      //
      LinearLayoutWidget mouseLeft  = addVerticalPanel(0, "Left mouse action:", 0);
      mouseLeft.addComponent(leftActionCombo, 0);
      mouseLeft.addComponent(snapCheck, 0);
      snapCheck.addActionListener(this);
      snapCheck.setSelected(PickerKeyBindings.getInstance().snapToControlPoint);
      // Snapping only applies in ControlPointAdd mode. The same enable rule is repeated in
      // onChange and itemStateChanged, so all three places must change together.
      snapCheck.setEnabled(PickerKeyBindings.getInstance().mouseMode == PickerKeyBindings.PickerMode.ControlPointAdd);


      addComponent(hiddenTracesCheck, 0);
      hiddenTracesCheck.addActionListener(this);
      hiddenTracesCheck.setSelected(PickerKeyBindings.getInstance().pickHiddenTraces);

      addComponent(negativePeaksCheck, 0);
      negativePeaksCheck.setSelected(PickerKeyBindings.getInstance().pickNegativePeaks);
      negativePeaksCheck.addActionListener(this);


      // Add the pick table
      //
      pickTable.setModel(PickerKeyBindings.getInstance());
      pickTable.setGridColor(Color.lightGray);
      pickTable.setShowGrid(true);
      pickTable.getColumnModel().getColumn(0).setMaxWidth(50);

      addComponent(new JScrollPane(pickTable), 10);

      // Allow a cell editor for commands
      //
      for(PickerKeyBindings.PickerAction action : PickerKeyBindings.PickerAction.values())
      {
        editorCombo.addItem(action.name());
      }
      editorCombo.setEditable(false);
      LayoutHelper.adjustFont(editorCombo, -2);
      // Column 1 is edited with a drop-down of every PickerAction name. With DefaultCellEditor,
      // the model receives the selected name as a String.
      pickTable.getColumnModel().getColumn(1).setCellEditor(new DefaultCellEditor(editorCombo));

      LayoutHelper.applyLayout(this, -2, null, true);

      // Registered last, after every control exists, so an early onChange never finds half-built
      // controls.
      PickerKeyBindings.getInstance().getSettings().addListener(this);

    } catch (Exception e) { ErrorLogger.log(e); }
  }

  /**
   * The wheel mode is not stored in the bindings, so callers poll this widget. It returns false if
   * reading the button fails.
   */
  public boolean isScrollMode()
  {
    try         { return scrollRadio.isSelected(); }
    catch(Exception e) { ErrorLogger.log(e); }
    return false;
  }

  public boolean isZoomMode()
  {
    try         { return zoomRadio.isSelected(); }
    catch(Exception e) { ErrorLogger.log(e); }
    return false;
  }

  /**
   * Refreshes every bound control from the singleton. Changes from any other source are ignored.
   */
  public void onChange(Object source, Object change)
  {
    try
    {
      if(source == PickerKeyBindings.getInstance())
      {
        syncing = true;
        leftActionCombo.setSelectedItem(PickerKeyBindings.getInstance().mouseMode.name());
        pickEventCombo.setSelectedItem(PickerKeyBindings.getInstance().getPickType().name());
        negativePeaksCheck.setSelected(PickerKeyBindings.getInstance().pickNegativePeaks);
        snapCheck.setSelected(PickerKeyBindings.getInstance().snapToControlPoint);
        snapCheck.setEnabled(PickerKeyBindings.getInstance().mouseMode == PickerKeyBindings.PickerMode.ControlPointAdd);
        hiddenTracesCheck.setSelected(PickerKeyBindings.getInstance().pickHiddenTraces);

        // Done syncing
        syncing = false;
      }
    } catch(Exception e) { ErrorLogger.log(e); }

  }

  /**
   * No syncing check is needed, because JCheckBox.setSelected does not fire ActionEvents. Each
   * branch writes one flag and then calls applySettings so the change takes effect.
   */
  @Override
  public void actionPerformed(ActionEvent e)
  {
    try
    {
      if(e.getSource() == negativePeaksCheck)
      {
        PickerKeyBindings.getInstance().pickNegativePeaks = negativePeaksCheck.isSelected();
        PickerKeyBindings.getInstance().applySettings();
      }

      else if(e.getSource() == hiddenTracesCheck)
      {
        PickerKeyBindings.getInstance().pickHiddenTraces = hiddenTracesCheck.isSelected();
        PickerKeyBindings.getInstance().applySettings();
      }

      else if(e.getSource() == snapCheck)
      {
        PickerKeyBindings.getInstance().snapToControlPoint = snapCheck.isSelected();
        PickerKeyBindings.getInstance().applySettings();
      }

    } catch(Exception err) { ErrorLogger.log(err); }
  }

  /**
   * A combo change fires both a deselected and a selected event. Both pass through here, so the
   * bindings are written twice with the same current selection.
   */
  @Override
  public void itemStateChanged(ItemEvent e)
  {
    try
    {
      if(syncing)
      {
        return;
      }
      else if(e.getSource() == pickEventCombo)
      {
        // The index maps to an enum constant only because the combo was filled from
        // PickEvent.values() in order.
        PickerKeyBindings.getInstance().setPickType(PickEvent.values()[pickEventCombo.getSelectedIndex()]);
      }

      else if(e.getSource() == leftActionCombo)
      {
        PickerKeyBindings keys = PickerKeyBindings.getInstance();
        keys.mouseMode = PickerKeyBindings.PickerMode.valueOf((String)leftActionCombo.getSelectedItem());
        // Keeps the snap box usable only while the new mode is ControlPointAdd.
        snapCheck.setEnabled(keys.mouseMode == PickerKeyBindings.PickerMode.ControlPointAdd);

        keys.applySettings();
      }
    } catch(Exception err) { ErrorLogger.log(err); }
  }


}
