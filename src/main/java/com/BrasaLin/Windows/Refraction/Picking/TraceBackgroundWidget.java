/*
 * Horizontal settings row for trace display colors: a branch-colors check box, a background-color
 * check box and a button that picks the background color. The check box states are persisted
 * through a SettingsBinder bound to the TraceColorOptions section. The color itself is read and
 * written separately as BackColor. applyToTraces copies the current choices into a data set's
 * traces and background fields. Each user change fires changeNotifier so listeners can react.
 */
package com.BrasaLin.Windows.Refraction.Picking;

import com.PecosCore.Data.ParamFile;
import com.PecosCore.Windows.Shared.LinearLayoutWidget;
import com.PecosCore.ensemble.DataSet;
import com.PecosCore.ensemble.EnsembleUtil;
import com.PecosCore.util.ActionBroadcaster;
import com.PecosCore.util.ErrorLogger;
import com.PecosCore.util.LayoutHelper;
import com.BrasaLin.Windows.Shared.SettingsBinder;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JColorChooser;

//This widget contains settings related to colors
//of trace backgrounds.
public class TraceBackgroundWidget extends LinearLayoutWidget implements ActionListener {
    protected JCheckBox branchColorsBox;
    protected JCheckBox backgroundColorBox;
    protected JButton colorButton;
    /**
     * Kept outside the binder; the constructor starts at 255,255,210, while loadColorOptions falls
     * back to 255,255,200 when BackColor is absent.
     */
    protected Color backgroundColor;

    public TraceBackgroundWidget(String title) {
        //Initialize the widget.
        super(Orientation.Horizontal, 0, title);

        //Initialize to be blank
        branchColorsBox = new JCheckBox("Branch colors");
        backgroundColorBox = new JCheckBox("Background color");
        backgroundColor = new Color(255, 255, 210);

        try {

            addComponent(branchColorsBox, 1);
            branchColorsBox.addActionListener(this);

            addComponent(backgroundColorBox, 1);
            backgroundColorBox.addActionListener(this);

            colorButton = addButton("   ", this, 10);
            colorButton.setBackground(backgroundColor);
            colorButton.setBorderPainted(false);

            LayoutHelper.applyLayout(this, -2, null, true);


            // colorOptions can be used here although it is declared below, because field
            // initializers run before the constructor body.
            colorOptions.addCheckBinding("Back", backgroundColorBox, false);
            colorOptions.addCheckBinding("Branch", branchColorsBox, false);


        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }

    }


    /**
     * Has no model until loadColorOptions runs; saveColorOptions checks for that before storing
     * the color.
     */
    protected SettingsBinder colorOptions = new SettingsBinder();

    public void loadColorOptions(ParamFile settings) {
        try {
            // Points the binder at the TraceColorOptions section, then reads BackColor from the
            // same section.
            colorOptions.setModel(settings.getSection("TraceColorOptions"));
            backgroundColor = colorOptions.getModel().getColor("BackColor", new Color(255, 255, 200));
            colorButton.setBackground(backgroundColor);
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    public void saveColorOptions() {
        try {
            // saveAll runs before the null check; without a loaded model only the color write is
            // skipped.
            colorOptions.saveAll();

            if(colorOptions.getModel() == null) return;
            colorOptions.getModel().setColor("BackColor", backgroundColor);
        } catch(Exception ex) {
            ErrorLogger.log(ex);
        }
    }



    //Apply the options to a data set if applicable.
    public void applyToTraces(DataSet ds) {
        try {
            if(ds == null) return;

            for(int i=0; i<ds.getTraceCount(); i++) {
                // Every trace gets the same branch-colors flag.
                ds.getTrace(i).display.branchColors = branchColorsBox.isSelected();
            }

            //Only show background color if we can grab a shot number or receiver number.

            int receiverNumIndex = EnsembleUtil.findReceiverColumn(ds);
            int shotNumIndex = EnsembleUtil.findShotColumn(ds);
            // The background is shown only when a shot or receiver column is found, even if the
            // box is checked.
            boolean hasTroughInfo = (shotNumIndex>=0) || (receiverNumIndex>=0);

            ds.backgroundColor = backgroundColor;
            ds.showBackground = hasTroughInfo && backgroundColorBox.isSelected();
            if(shotNumIndex >=0) ds.backgroundHeader = "Shot";
            // When both columns exist the receiver assignment runs last and wins; with neither,
            // backgroundHeader keeps its previous value.
            if(receiverNumIndex >=0) ds.backgroundHeader = "Receiver";

        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }



    protected ActionBroadcaster changeNotifier = new ActionBroadcaster();
    public ActionBroadcaster getChangeNotifier() { return changeNotifier; }


    @Override
    public void actionPerformed(ActionEvent e) {
        try {

            if(e.getSource() == colorButton) {
                // A cancelled chooser returns null, which keeps the old color and sends no
                // notification.
                Color chooserColor = JColorChooser.showDialog(this, "Select background color", backgroundColor);

                if(chooserColor != null) {
                    backgroundColor = chooserColor;
                    colorButton.setBackground(backgroundColor);
                    changeNotifier.notifyListeners(this, null);
                }
            }
            if(e.getSource() == backgroundColorBox) {
                changeNotifier.notifyListeners(this, null);
            }
            if(e.getSource() == branchColorsBox) {
                changeNotifier.notifyListeners(this, null);
            }



        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }




}
