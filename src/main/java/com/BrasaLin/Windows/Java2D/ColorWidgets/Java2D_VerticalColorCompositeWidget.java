/*
 * Wraps a color bar widget in a vertical panel with a title, a lock checkbox, min/max fields, a
 * Global menu and a Clear dead button, and keeps the text fields and the scale model's range in
 * step. The inner widget calls onRefresh after an idle repaint to refresh the fields, and calls
 * onEdit after color or dead-segment edits. Field, lock, menu and button handlers change the
 * model, repaint the bar and then call notifyListener, which passes this widget to the weakly held
 * ChangeListener2. The Global menu copies the range to and from shared fields on the
 * RefractionProject instance.
 */
package com.BrasaLin.Windows.Java2D.ColorWidgets;

import com.PecosCore.Windows.Shared.GridLayoutWidget;
import com.PecosCore.Windows.Shared.LinearLayoutWidget;
import com.PecosCore.util.ErrorLogger;
import com.PecosCore.util.LayoutHelper;
import com.PecosCore.util.NumberFormatter;
import com.PecosCore.util.NumberParser;
import com.BrasaLin.Windows.Java2D.ColorScale;
import com.BrasaLin.Windows.Shared.PopupMenuButton;
import com.BrasaLin.survey.RefractionProject;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.lang.ref.WeakReference;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;

public class Java2D_VerticalColorCompositeWidget extends LinearLayoutWidget
   implements Java2D_VerticalColorWidget.ScaleListener, PopupMenuButton.ItemSelectionListener, ActionListener
{
    /**
     * Receives this composite widget after its range, colors or dead segments change.
     */
    public interface ChangeListener2 {
        void changed(Object obj);
    }
    /**
     * Held weakly, so this widget does not keep the listener reachable; it stays null when no
     * listener is passed, and notifyListener then does nothing.
     */
    protected WeakReference<ChangeListener2> listenerRef;
    protected Java2D_VerticalColorWidget colorWidget;
    protected JLabel titleLabel;
    protected JButton clearButton;
    protected PopupMenuButton globalButton;
    protected String copyToGlobalText = "Copy current color scale range to global (shared) range";
    protected String copyFromGlobalText = "Copy global color scale range to current range";
    protected JTextField maxField = new JTextField(" ");
    protected JTextField minField = new JTextField(" ");
    protected JCheckBox lockBox = new JCheckBox("Scale locked");

    public Java2D_VerticalColorCompositeWidget(ChangeListener2 listener)
    {
        super(LinearLayoutWidget.Orientation.Vertical, 0, null);
        try {
            if (listener != null)
                listenerRef = new WeakReference<>(listener);

            // Title
            titleLabel = addLabel("", 0, 0);
            titleLabel.setBorder(BorderFactory.createRaisedBevelBorder());
            titleLabel.setForeground(Color.blue);

            // Scale range
            addComponent(lockBox, 0);
            GridLayoutWidget R = addGrid(0, 0);
            R.addRow(0, new JLabel("Min"), minField);
            R.addRow(1, new JLabel("Max"), maxField);

            // The fields start disabled to match the unchecked lock box, and they are enabled only
            // while the lock is on.
            lockBox.setSelected(false);
            minField.setEnabled(false);
            maxField.setEnabled(false);

            // Listen to range-related events
            minField.addActionListener(this);
            maxField.addActionListener(this);
            lockBox.addActionListener(this);

            // Menu to share range with global color scale
            globalButton = new PopupMenuButton(null, "Global", this);
            globalButton.setToolTipText("Global color scale options");
            globalButton.addItem(copyToGlobalText);
            globalButton.addItem(copyFromGlobalText);
            addComponent(globalButton, 0);

            // Color scale vertical bars
            colorWidget = new Java2D_VerticalColorWidget(this);
            addComponent(colorWidget, 10);

            // scale options
            clearButton = addButton("Clear dead", this, 0);

            LayoutHelper.applyLayout(this, -2, null, true);
        } catch (Exception e) {ErrorLogger.log(e);}
    }

    @Override
    public void onRefresh(Object obj) {
        // Each value is formatted with the span max - min as its second argument, e.g. min 2 and
        // max 12 both pass a span of 10.
        try {  // Called by vertical color widget
            double min = scaleModel().getMin();
            double max = scaleModel().getMax();
            minField.setText(NumberFormatter.format(min, max - min));
            maxField.setText(NumberFormatter.format(max, max - min));
        } catch (Exception e) {ErrorLogger.log(e);}
    }
    @Override
    public void onItemSelected(PopupMenuButton button, String itemTitle) {
        try {
            RefractionProject pr = RefractionProject.getInstance();
            if (button == globalButton && itemTitle.equalsIgnoreCase(copyToGlobalText)) {
                // Set shared range from this widget's fields
                pr.colorRangeMin = NumberParser.parseDouble(minField, scaleModel().getMin(), -1.e20, 1.e20);
                pr.colorRangeMax = NumberParser.parseDouble(maxField, scaleModel().getMax(), pr.colorRangeMin + .01, 1.e20);
                // Only this branch sets rangeValid, so copying from global fails with a
                // dialog until some widget has copied to it.
                pr.rangeValid = true;
            } else if (button == globalButton && itemTitle.equalsIgnoreCase(copyFromGlobalText)) {
                if (!pr.rangeValid)
                    JOptionPane.showMessageDialog(null, "Shared color range not valid", "Scale error", JOptionPane.ERROR_MESSAGE);
                else {
                    // Copy shared range to this control and redraw
                    double min = pr.colorRangeMin;
                    double max = pr.colorRangeMax;
                    minField.setText(NumberFormatter.format(min, max - min));
                    maxField.setText(NumberFormatter.format(max, max - min));

                    // The checkbox and the fields are set to the locked state, and the scale is
                    // unlocked around setRange and locked again afterwards, the same sequence the
                    // field handlers use. This leaves the model locked at the shared range.
                    lockBox.setSelected(true);
                    minField.setEnabled(true);
                    maxField.setEnabled(true);
                    scaleModel().setLocked(false);
                    scaleModel().setRange(min, max);
                    scaleModel().setLocked(true);
                    colorWidget.repaint();
                    notifyListener();
                }
            }
        } catch (Exception e) {ErrorLogger.log(e);}
    }
    @Override
    public void onEdit(Object obj) {
        try { notifyListener(); } catch (Exception e) {ErrorLogger.log(e); }
    }

    public void repaintWidget() {colorWidget.repaint();}
    public void setTitle(String title) {
        try {
            if (title == null) titleLabel.setText("");
            else titleLabel.setText(title);
        } catch (Exception e) {ErrorLogger.log(e);}
    }

    /**
     * Returns without action when no listener was given or when the listener has been
     * garbage-collected.
     */
    protected void notifyListener() {
        try {
            if (listenerRef != null) {
                ChangeListener2 listener = listenerRef.get();
                if (listener != null)
                    listener.changed(this);
            }
        } catch (Exception e) {ErrorLogger.log(e);}
    }
    public ColorScale scaleModel() {   // Underlying model describing colors and range
        return colorWidget.getScale();
    }
    @Override
    public void actionPerformed(ActionEvent e) {
        try {
            // The fields are editable only while the lock is on. Unlocking repaints and notifies;
            // locking keeps the current range and sends no notice until a field is submitted.
            if (e.getSource() == lockBox)   {    // Enable/disable range lock
                boolean enabled = lockBox.isSelected();
                minField.setEnabled(enabled);
                maxField.setEnabled(enabled);
                colorWidget.getScale().setLocked(enabled);
                if (!enabled) {
                    colorWidget.repaint();
                    notifyListener();
                }
            }
            else if (e.getSource() == minField) {  // Min. scale range changed by user
                // Min is parsed first, and the max field is then bounded below by min + .01, e.g.
                // a min of 3 forces a max of at least 3.01. Both fields are read, so a stale value
                // in the other field is applied too.
                double min = NumberParser.parseDouble(minField, scaleModel().getMin(), -1.e20, 1.e20);
                double max = NumberParser.parseDouble(maxField, scaleModel().getMax(), min+.01, 1.e20);
                scaleModel().setLocked(false);
                scaleModel().setRange(min, max);
                scaleModel().setLocked(true);
                colorWidget.repaint();
                notifyListener();
            }
            else if (e.getSource() == minField || e.getSource() == maxField) {  // Max. scale range changed
                // Max is parsed first, and the min field is then bounded above by max - .01, e.g.
                // a max of 10 allows a min of at most 9.99.
                double max = NumberParser.parseDouble(maxField, scaleModel().getMax(), -1.e20, 1.e20);
                double min = NumberParser.parseDouble(minField, scaleModel().getMin(), -1.e20, max-.01);
                scaleModel().setLocked(false);
                scaleModel().setRange(min, max);
                scaleModel().setLocked(true);
                colorWidget.repaint();
                notifyListener();
            }
            else if (e.getSource() == clearButton) {  // Clear dead entries
                // Dead segments are the spans marked by dragging in the inner widget's axis area.
                scaleModel().clearDeadSegments();
                colorWidget.repaint();
                notifyListener();
            }
        } catch (Exception ee) {ErrorLogger.log(ee);}
    }
}
