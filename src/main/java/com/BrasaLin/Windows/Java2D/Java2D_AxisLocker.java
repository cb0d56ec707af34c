/*
 * Builds a small grid panel with a lock check box and Min and Max text fields, keeps them bound to
 * a settings section, and rebroadcasts user edits through changeNotifier. Callers read the state
 * back with isLocked, getMin and getMax. setRange and showRange write formatted numbers into the
 * fields. setRange also ticks the box while the shared suppressEvents flag keeps actionPerformed
 * silent.
 */
package com.BrasaLin.Windows.Java2D;

import com.PecosCore.Data.ParamFile;
import com.PecosCore.Windows.Shared.GridLayoutWidget;
import com.PecosCore.util.ActionBroadcaster;
import com.PecosCore.util.ErrorLogger;
import com.PecosCore.util.NumberFormatter;
import com.PecosCore.util.NumberParser;
import com.BrasaLin.Windows.Shared.SettingsBinder;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JTextField;

/*************************************************************************************************
* Provides a UI widget for locking a plot axis to a user-defined range.
**************************************************************************************************/
public class Java2D_AxisLocker extends GridLayoutWidget implements ActionListener {

    /**
     * Listeners registered here hear each unsuppressed action from the check box or either text
     * field, with this widget passed as the source.
     */
    protected ActionBroadcaster changeNotifier = new ActionBroadcaster();

    public ActionBroadcaster getChangeNotifier() { return changeNotifier; }
    protected JCheckBox   lockCheckBox;
    protected JTextField  minField   = new JTextField("0");
    protected JTextField  maxField   = new JTextField("1000");
    protected SettingsBinder settings = new SettingsBinder();

    public Java2D_AxisLocker(String panelLabel,String checkBoxLabel) {
        super(0,panelLabel);
        try {
            // The widget listens to its own check box, so a click reaches actionPerformed and from
            // there the broadcaster.
            lockCheckBox = new JCheckBox(checkBoxLabel); lockCheckBox.setSelected(false);  lockCheckBox.addActionListener(this);
            minField.addActionListener(this); maxField.addActionListener(this);

            int row = 0;
            // The check box takes row 0 and spans two columns. row++ then puts the Min and Max
            // pairs on rows 1 and 2, with the label in column 0 and the field in column 1.
            addCell(lockCheckBox,row++,0,1,2,1,2);
            addCell(new JLabel("Min"),row,0,1,0); addCell(minField,row++,1,1,10);
            addCell(new JLabel("Max"),row,0,1,0); addCell(maxField,row++,1,1,10);

            // Ties the settings keys Locked, Min and Max to the three controls, each with the
            // default passed as the third argument.
            settings.addCheckBinding ("Locked",                     lockCheckBox, false);
            settings.addTextBinding  ("Min",                        minField,  "-300");
            settings.addTextBinding  ("Max",                        maxField,   "300");
        } catch (Exception e) {ErrorLogger.log(e);}
    }

    public void        loadSettingsFrom(ParamFile pFile,String modelName) {
        try {
            // Points the bindings at the section of pFile named modelName; exceptions are logged
            // rather than thrown.
            settings.setModel(pFile.getSection(modelName));
        } catch (Exception e) {ErrorLogger.log(e);}
    }
    public void        applySettings() {
        try {
            // Asks the binder to save each bound control; exceptions are only logged, so callers
            // get no failure signal.
            settings.saveAll();
        } catch (Exception e) {ErrorLogger.log(e);}
    }

    protected boolean suppressEvents = false;
    /***********************************************************************************************
     * Sets the range values and checks the "Lock" box.
     * Fires no events (suppressed during programmatic changes).
     * @param minValue - the minimum value to set in the min text field.
     * @param maxValue - the maximum value to set in the max text field.
     ***********************************************************************************************/
    public void setRange(double minValue,double maxValue) {
        try {
            // While the flag is true, actionPerformed returns before notifying, so listeners do
            // not hear these programmatic edits.
            suppressEvents = true;
            // Both fields are formatted against the same span, |max-min|; for 0 and 250 that span
            // is 250 for each.
            minField.setText(NumberFormatter.format(minValue,Math.abs(maxValue-minValue),true));
            maxField.setText(NumberFormatter.format(maxValue,Math.abs(maxValue-minValue),true));
            lockCheckBox.setSelected(true);
            suppressEvents = false;
        } catch (Exception e) {ErrorLogger.log(e);}
        // The flag is cleared again here so that an exception thrown between the set and the reset
        // above cannot leave events muted.
        suppressEvents = false;
    }
    /***********************************************************************************************
     * Updates the displayed range without touching the Lock checkbox state.
     ***********************************************************************************************/
    public void showRange(double minValue,double maxValue) {
        try {
            // Unlike setRange, this leaves the check box and suppressEvents as they are.
            minField.setText(NumberFormatter.format(minValue,Math.abs(maxValue-minValue),true));
            maxField.setText(NumberFormatter.format(maxValue,Math.abs(maxValue-minValue),true));
        } catch (Exception e) {ErrorLogger.log(e);}
    }
    /**
     * Reads the field through NumberParser, passing 0 and the limits -1E20 and 1E20.
     */
    public double  getMin()  {return NumberParser.parseDouble(minField,0,-1E20,1E20);}
    public double  getMax()  {return NumberParser.parseDouble(maxField,0,-1E20,1E20);}
    public boolean isLocked(){return lockCheckBox.isSelected();}

    @Override public void actionPerformed(ActionEvent e) {
        // Any action from the box or a field (such as Enter in a text field) is forwarded with a
        // null second argument unless suppressed.
        try {if (suppressEvents) return; changeNotifier.notifyListeners(this,null);
        } catch (Exception ex) {ErrorLogger.log(ex);}
    }
}
