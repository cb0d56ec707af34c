/*
 * Builds a Swing panel of wiggle-display options: positive and negative fill with their colors,
 * overlap and clip scaling, per-trace amplitude scaling, display of killed traces, and hiding of
 * overlapping traces with a pixel limit. The widget listens to its own controls. Every handled
 * action goes through actionPerformed, which may open a color chooser, keeps the pixel-limit field
 * in step with the radio buttons, and then fires changeNotifier. Callers read the current state
 * with applyOptions, which copies parsed values into a TracePlot. loadSettings attaches the bound
 * controls to the "WiggleOptions" section, and saveSettings writes them back.
 */
package com.BrasaLin.Windows.Java2D.Ensemble;

import com.PecosCore.Data.ParamFile;
import com.PecosCore.Windows.Shared.LinearLayoutWidget;
import com.PecosCore.util.ActionBroadcaster;
import com.PecosCore.util.ErrorLogger;
import com.PecosCore.util.LayoutHelper;
import com.PecosCore.util.NumberParser;
import com.BrasaLin.Windows.Java2D.Geometry.TracePlot;
import com.BrasaLin.Windows.Shared.SettingsBinder;
import com.BrasaLin.graphics.IconFactory;
import com.BrasaLin.graphics.ToolbarIcon;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JColorChooser;
import javax.swing.JLabel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

/**
 * Java2D_EnsembleDisplayOptionsWidget; configuration options for an ensemble display
 *  Trace fill options, visibility, etc
 */
public class Java2D_EnsembleDisplayOptionsWidget extends LinearLayoutWidget implements ActionBroadcaster.ChangeListener2, ActionListener {

    protected JCheckBox fillPositiveBox = new JCheckBox("Fill positive");
    protected JButton positiveColorButton;
    /**
     * Not bound to settings, so it changes only through setColors or the color chooser in
     * actionPerformed; applyOptions copies it into the plot.
     */
    protected Color positiveColor = Color.BLACK;

    protected JCheckBox fillNegativeBox = new JCheckBox("Fill negative");
    protected JButton negativeColorButton;
    protected Color negativeColor = Color.RED;

    protected JCheckBox individualScalingBox = new JCheckBox("Individual trace amplitude scaling");
    protected JCheckBox applyClipBox = new JCheckBox("Apply");
    /**
     * Starts as "2", while the settings binding for "Overlap" is registered with "2.0".
     */
    protected JTextField overlapField = new JTextField("2");
    protected JTextField clipField = new JTextField("2");

    /**
     * Listeners receive this widget as sender and a null argument after each handled control
     * action.
     */
    protected ActionBroadcaster changeNotifier = new ActionBroadcaster();
    public ActionBroadcaster getChangeNotifier() { return changeNotifier;  }

    protected JCheckBox showKilledBox = new JCheckBox("Display all traces, including killed");
    protected JRadioButton showAllRadio = new JRadioButton("Show all traces");
    protected JRadioButton noOverlapRadio = new JRadioButton("Do not display overlapping traces");
    protected ButtonGroup visibilityGroup = new ButtonGroup();
    /**
     * Editable only while noOverlapRadio is selected; the constructor, selectNoOverlap and
     * actionPerformed each keep it in step.
     */
    protected JTextField pixelLimitField = new JTextField("3");
    protected LinearLayoutWidget visibilityBox;


    /**
     * Key-to-control bindings are registered at the end of the constructor, and loadSettings
     * supplies the section they read from and save to.
     */
    protected SettingsBinder settingsStore = new SettingsBinder();

    /**
     * setText does not fire an ActionEvent, so listeners are not notified. Double.toString writes
     * 1.5 as "1.5".
     */
    public void setOverlapValues(double overlap, double clip) {

        try {
            overlapField.setText(Double.toString(overlap));
            clipField.setText(Double.toString(clip));
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }


    /**
     * The title argument only decides extra spacing: null adds 10 pixels at the end. The border
     * text is always "Wiggle display options".
     */
    public Java2D_EnsembleDisplayOptionsWidget(String title) {
        super(Orientation.Vertical, 0, "Wiggle display options");
        try {
            final LinearLayoutWidget toolBar = addLayout(Orientation.Horizontal, 0, null, 0);
            toolBar.addComponent(fillPositiveBox, 0);
            fillPositiveBox.setSelected(true);
            fillPositiveBox.addActionListener(this);
            positiveColorButton = IconFactory.addButton(toolBar, ToolbarIcon.Color, "Select positive color", this);
            toolBar.addSpacing(10);
            toolBar.addComponent(fillNegativeBox, 0);
            fillNegativeBox.setSelected(false);
            fillNegativeBox.addActionListener(this);
            negativeColorButton = IconFactory.addButton(toolBar, ToolbarIcon.Color, "Select negative color", this);


            final LinearLayoutWidget overlapLayout = addLayout(Orientation.Horizontal, 0, null, 0);

            overlapLayout.addComponent(new JLabel("Overlap"), 0);
            overlapLayout.addComponent(overlapField, 10);
            overlapLayout.addComponent(new JLabel("clip limit"), 0);
            overlapLayout.addComponent(clipField, 10);
            overlapLayout.addComponent(applyClipBox, 0);

            clipField.addActionListener(this);
            overlapField.addActionListener(this);
            applyClipBox.addActionListener(this);
            applyClipBox.setSelected(true);
            addComponent(individualScalingBox, 0);
            individualScalingBox.addActionListener(this);
            individualScalingBox.setSelected(true);

            addComponent(showKilledBox, 0);
            showKilledBox.addActionListener(this);
            showKilledBox.setSelected(false);

            // Kept as a field so setSectionsVisible can hide the whole radio panel at once.
            visibilityBox = addVerticalPanel(0, "Select visible traces", 0);
            visibilityBox.addComponent(showAllRadio, 0);
            visibilityBox.addComponent(noOverlapRadio, 0);
            showAllRadio.addActionListener(this);
            visibilityGroup.add(showAllRadio);
            noOverlapRadio.addActionListener(this);
            visibilityGroup.add(noOverlapRadio);
            // The ButtonGroup makes the two radios exclusive. Starting on "Show all" means the
            // pixel-limit field begins disabled at the next step.
            showAllRadio.setSelected(true);

            visibilityBox.addLabeled(new JLabel("Overlap limit, pixels"), 0, pixelLimitField, 10);

            pixelLimitField.addActionListener(this);
            pixelLimitField.setEnabled(noOverlapRadio.isSelected());
            if (title==null) addSpacing(10);

            // Done once after every control is added; buildLayout repeats it after sections are
            // shown or hidden.
            LayoutHelper.applyLayout(this, -2, null, true);

            // Add settings details
            settingsStore.addCheckBinding("IndividualScaling", individualScalingBox, true);
            settingsStore.addCheckBinding("FillNeg", fillNegativeBox, false);
            settingsStore.addCheckBinding("FillPos", fillPositiveBox, true);
            settingsStore.addCheckBinding("ApplyClip", applyClipBox, true);
            // The key "ShowAll" stores the killed-trace box, not showAllRadio. Neither radio
            // button nor either color is bound, so those are not saved.
            settingsStore.addCheckBinding("ShowAll", showKilledBox, false);
            settingsStore.addTextBinding("PixelLimit", pixelLimitField, "5");
            settingsStore.addTextBinding("Overlap", overlapField, "2.0");
            settingsStore.addTextBinding("Clip", clipField, "2.0");

        } catch (Exception ex) { ErrorLogger.log(ex); }
    }

    /**
     * Empty, so change notifications delivered to this widget have no effect.
     */
    @Override
    public void onChange(Object sender, Object argument) {

    }

    /** Shows or hides the visible-trace panel and the killed-trace box */
    public void setSectionsVisible(boolean visibleTraces, boolean killedTraces) {
        try {
            visibilityBox.setVisible(visibleTraces);
            showKilledBox.setVisible(killedTraces);
        } catch (Exception ex) { ErrorLogger.log(ex); }
    }
    /** Shows or hides the individual trace scaling (gain) box */
    public void setGainToggleVisible(boolean visible) {
        try {
            individualScalingBox.setVisible(visible);
        } catch (Exception ex) { ErrorLogger.log(ex); }
    }
    /** A compact widget drops its titled border */
    public void setCompactLayout(boolean compact) {
        try {
            // Passing false leaves the border as it is; a removed border is not restored.
            if (compact) setBorder(null);
        } catch (Exception ex) { ErrorLogger.log(ex); }
    }
    /** Lays the widget out again after sections were shown or hidden */
    public void buildLayout() {
        try {
            LayoutHelper.applyLayout(this, -2, null, true);
            revalidate();
        } catch (Exception ex) { ErrorLogger.log(ex); }
    }
    /** Set the state of the individual trace scaling box */
    public void setIndividualScaling(boolean individual) {
        try {
            individualScalingBox.setSelected(individual);
        } catch (Exception ex) { ErrorLogger.log(ex); }
    }

    @Override
    public void loadSettings(ParamFile settings) {
        try {
            // All bound controls read from and save to the "WiggleOptions" section of the given
            // file.
            settingsStore.setModel(settings.getSection("WiggleOptions"));
        } catch (Exception ex) { ErrorLogger.log(ex); }
    }

    @Override
    public void saveSettings() {
        try {
            settingsStore.saveAll();
        } catch (Exception ex) { ErrorLogger.log(ex); }
    }

    /** Select the no-overlap option */
    public void selectNoOverlap() {
        try {
            // Selecting a radio button from code fires no ActionEvent, so the pixel field is
            // enabled here directly, and no listener is notified.
            noOverlapRadio.setSelected(true);
            pixelLimitField.setEnabled(true);
        } catch (Exception ex) { ErrorLogger.log(ex); }
    }


    /** Set state of the fill positive and fill negative flags */
    public void setFillFlags(boolean fillNegative, boolean fillPositive) {
        // Unlike the other setters, this has no try block. Note the argument order: negative
        // first, positive second.
        fillNegativeBox.setSelected(fillNegative);
        fillPositiveBox.setSelected(fillPositive);
    }

    /** Set the state of the "apply clip" box */
    public void setApplyClip(boolean applyClip) {
        try {
            applyClipBox.setSelected(applyClip);
        } catch (Exception ex) { ErrorLogger.log(ex); }
    }

    /**
     * Copies the widget state into the plot's public fields but does not redraw it. The overlap
     * field feeds primaryScale, and the clip field feeds secondaryScale, which is used only if
     * Apply is checked. Both are narrowed to float.
     */
    public void applyOptions(TracePlot traces) {
        try {
            traces.useSecondaryScale = applyClipBox.isSelected();
            traces.secondaryScale = (float) NumberParser.parseDouble(clipField, 1.2, 1.0, 20.0);
            traces.primaryScale = (float) NumberParser.parseDouble(overlapField, 1.2, 0.5, 20.0);
            traces.perTraceScale = individualScalingBox.isSelected();
            traces.positiveEnabled = fillPositiveBox.isSelected();
            traces.positiveColor = positiveColor;
            traces.negativeEnabled = fillNegativeBox.isSelected();
            traces.negativeColor = negativeColor;

            traces.forceVisible = showKilledBox.isSelected();
            // allowOverlap is true when "Show all traces" is selected. collisionGap is still read
            // from the pixel field even then.
            traces.allowOverlap = showAllRadio.isSelected();
            // The pixel-limit field is parsed with 5, 2 and 20 passed alongside it.
            traces.collisionGap = NumberParser.parseInt(pixelLimitField, 5, 2, 20);

        } catch (Exception ex) { ErrorLogger.log(ex); }
    }

    /** Set new trace colors */
    public void setColors(Color color1, Color color2) {
        try {
            // color1 sets the positive color and color2 the negative one. Nothing is notified, so
            // the plot changes only at the next applyOptions.
            negativeColor = color2;
            positiveColor = color1;
        } catch (Exception ex) { ErrorLogger.log(ex); }
    }


    /** Change the selected trace colors and notify listeners of option changes */
    @Override
    public void actionPerformed(ActionEvent e) {
        try {
            // A cancelled chooser returns null, and the early return skips the notification, so
            // cancelling produces no change event.
            if (e.getSource()==negativeColorButton) {
                final Color newColor = JColorChooser.showDialog(this, "Select negative color", negativeColor);
                if (newColor==null) return;
                negativeColor = newColor;
            }
            if (e.getSource()==positiveColorButton) {
                final Color newColor = JColorChooser.showDialog(this, "Select positive color", positiveColor);
                if (newColor==null) return;
                positiveColor = newColor;
            }

            // Runs for every source, so clicking either radio enables or disables the pixel-limit
            // field.
            pixelLimitField.setEnabled(noOverlapRadio.isSelected());

            // Reached for any control action, including Enter in a text field and a confirmed
            // color choice.
            changeNotifier.notifyListeners(this, null);
        } catch (Exception ex) { ErrorLogger.log(ex); }
    }
}
