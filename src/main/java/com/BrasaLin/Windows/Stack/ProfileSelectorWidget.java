/*
 * Shows a map of shot and receiver points with the project's profile lines, and turns mouse and
 * key input on that map into profile choices for other components. Mouse handlers on the embedded
 * plot report to onChange. Depending on the mode, it picks the nearest existing profile, opens a
 * SeismicProfileDialog for one or several new lines, or, in multi-panel mode, puts the profile
 * under the cursor into a numbered slot when a digit key is pressed. Listeners on
 * m_selectionEvents are told of changes: in single-panel mode the data is the chosen profile, and
 * in multi-panel mode it is null with m_changeType set to AllProfilesChanged. The project's offset
 * bin size sets the labels of the offset bin combo and drives rebinning through
 * writeOffsetGathers, and an OffsetBinSizeChanged broadcast repeats both steps.
 */
package com.BrasaLin.Windows.Stack;

import com.PecosCore.Windows.Shared.GridLayoutWidget;
import com.PecosCore.Windows.Shared.LinearLayoutWidget;
import com.PecosCore.util.Broadcaster;
import com.PecosCore.util.ActionBroadcaster;
import com.PecosCore.util.ErrorLogger;
import com.PecosCore.util.LayoutHelper;
import com.BrasaLin.Windows.Java2D.Java2D_SimpleComposite;
import com.BrasaLin.Windows.Java2D.ViewTransform;
import com.BrasaLin.Windows.Java2D.Java2D_Widget;
import com.BrasaLin.Windows.Java2D.UserEventHandler.ClickConsumer;
import com.BrasaLin.Windows.Java2D.UserEventHandler.CursorTrackHandler;
import com.BrasaLin.Windows.Java2D.UserEventHandler.RubberBandHandler;
import com.BrasaLin.Windows.Java2D.UserEventHandler.SpreadLine;
import com.BrasaLin.Windows.Java2D.Geometry.PointLayer;
import com.BrasaLin.Windows.Java2D.Geometry.Polyline;
import com.BrasaLin.Windows.Refraction.Picking.AzimuthSelectorWidget;
import com.BrasaLin.survey.RefractionProject;
import com.BrasaLin.survey.SurveyTools;
import com.BrasaLin.gathers.ProfileLine;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.JRadioButton;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Serves as listener for its own controls, the plot's mouse and key handlers and the global
 * broadcaster; each listener method dispatches on the event source, so one instance serves all of
 * them.
 */
public class ProfileSelectorWidget extends LinearLayoutWidget implements ActionBroadcaster.ChangeListener2,
        Broadcaster.BroadcastListener, ActionListener, ItemListener, DocumentListener
{
    /**
     * Listeners added here, including the constructor's eventHandler, receive this widget as
     * sender and either a ProfileLine or null as data.
     */
    public ActionBroadcaster getSelectionEvents() { return m_selectionEvents; }
    protected ActionBroadcaster m_selectionEvents = new ActionBroadcaster();

    protected ButtonGroup m_group_Mode = new ButtonGroup();
    protected JRadioButton m_radio_CreateOne;
    protected JRadioButton m_radio_SelectProfile;
    protected JRadioButton m_radio_CreateMultiple;

    protected JButton m_button_Reload;
    /**
     * Default spacing text; updatePlotOverlays parses it with Double.parseDouble after every edit.
     */
    protected JTextField m_field_Spacing = new JTextField("5000");
    protected JComboBox<String> m_combo_ProfileCount = new JComboBox<>();
    protected Java2D_SimpleComposite m_plotComposite = new Java2D_SimpleComposite(false);
    protected RubberBandHandler m_createOneHandler = new RubberBandHandler();
    protected ClickConsumer m_selectHandler = new ClickConsumer(1);
    protected SpreadLine m_createMultipleHandler = new SpreadLine();

    /**
     * Receives key presses on the plot together with the cursor's world position; it is listened
     * to and attached only in multi-panel mode.
     */
    protected CursorTrackHandler m_keyHandler = new CursorTrackHandler();

    /**
     * Fixed in the constructor: false gives the single-profile picker, true gives the slot-based
     * picker with tabs and offset bin controls.
     */
    protected boolean m_multiPanel;
    protected JProgressBar m_progress_BinProgress = new JProgressBar();
    protected JComboBox<String> m_combo_OffsetBin = new JComboBox<>();
    protected JButton m_button_Forward = null;
    protected JButton m_button_Back = null;
    protected JCheckBox m_check_TwoOffsetBins;
    protected ProfileLine m_selectedProfile = null;
    /**
     * Only meaningful in single-panel mode; in multi-panel mode it throws rather than return a
     * value, and choices are read from the slots through getProfile instead.
     */
    public ProfileLine getSelectedProfile() throws Exception {
        if (m_multiPanel)
            throw new Exception("m_multiPanelPicker");
        return m_selectedProfile;
    }
    protected AzimuthSelectorWidget m_azimuthSelector;
    public AzimuthSelectorWidget getAzimuthSelector() {
        return m_azimuthSelector;
    }
    protected JComboBox<String> m_combo_PlotCount;
    protected JComboBox<String> m_combo_TextHeaderCount;
    protected JComboBox<String> m_combo_PlotHeaderCount;
    public JComboBox<String> getPlotCountCombo() { return m_combo_PlotCount; }
    public JComboBox<String> getTextHeaderCombo() { return m_combo_TextHeaderCount; }
    public JComboBox<String> getPlotHeaderCombo() { return m_combo_PlotHeaderCount; }
    protected JTabbedPane m_tabbedPane = new JTabbedPane();

    public enum ChangeType
    {
        ProfileSelected,
        AllProfilesChanged,
    }
    /**
     * Public, and set to AllProfilesChanged just before each notification that carries null data.
     */
    public ChangeType m_changeType = ChangeType.AllProfilesChanged;
    public int m_defaultProfileNumber = 0;

    /**
     * One numbered position for a profile in multi-panel mode, with the colour redrawPlotView uses
     * for its line; red unless setProfileColor changes it.
     */
    protected class ProfileSlot
    {
        public ProfileLine m_profile = null;
        public Color m_color = Color.RED;
    }
    /**
     * Null until initProfileSlots runs; methods that walk it either check for null or run inside a
     * try that logs the failure.
     */
    protected ProfileSlot[] m_profiles;
    /**
     * Upper bound of the Number of plots combo, which is filled from 1 up to this value.
     */
    protected int m_maxProfiles;
    /**
     * Replaces any earlier slots with size empty ones, dropping assigned profiles; a negative size
     * throws and is only logged.
     */
    public void initProfileSlots(int size) {
        try {
            m_profiles = new ProfileSlot[size];
            for (int i = 0; i < m_profiles.length; i++)
                m_profiles[i] = new ProfileSlot();
        }
        catch (Exception e) { ErrorLogger.log(e); }
    }
    /**
     * Returns null for an empty slot, and also, after logging, for an index out of range or when
     * called before initProfileSlots.
     */
    public ProfileLine getProfile(int index) {
        try {
            return m_profiles[index].m_profile;
        }
        catch (Exception e) { ErrorLogger.log(e); return null; }
    }
    public void setProfileColor(int index, Color color) {
        try {
            m_profiles[index].m_color = color;
        }
        catch (Exception e) { ErrorLogger.log(e); }
    }
    /**
     * The check box is created only in multi-panel mode; otherwise the call throws, the catch logs
     * it and false is returned.
     */
    public boolean isTwoOffsetChecked() {
        try {
            return m_check_TwoOffsetBins.isSelected();
        }
        catch (Exception e) { ErrorLogger.log(e); return false; }
    }
    /**
     * Index into the list built by rebuildOffsetBinItems: index k covers offsets k*binSize to
     * (k+1)*binSize, and -1 means nothing is selected.
     */
    public int getOffsetBinIndex() {
        try {
            return m_combo_OffsetBin.getSelectedIndex();
        }
        catch (Exception e) { ErrorLogger.log(e); return 0; }
    }

    /**
     * Single-panel layout: three radio buttons in one group with select mode preselected, plus the
     * options used only when creating multiple profiles.
     */
    protected void buildModePanel() {
        try {
            LinearLayoutWidget panel_Mode = addVerticalPanel(0, "Mouse mode", 0);
            m_radio_SelectProfile = panel_Mode.addRadioButton("Select a profile: left-click", m_group_Mode, this, 0);
            m_radio_CreateOne = panel_Mode.addRadioButton("Create one new profile: left-click and drag", m_group_Mode, this, 0);
            m_radio_CreateMultiple = panel_Mode.addRadioButton("Create multiple new profiles: left-click and drag", m_group_Mode, this, 0);
            m_radio_SelectProfile.setSelected(true);

            // Offers the odd counts 3, 5, ..., 23, eleven items in all; updatePlotOverlays turns
            // index i back into 3 + 2*i, so the two must change together.
            for (int i = 3; i < 25; i += 2)
                m_combo_ProfileCount.addItem(String.format("%d", i));

            GridLayoutWidget panel_MultipleOptions = addGrid(0, "Multiple new profiles options", 0);
            panel_MultipleOptions.addRow(0, new JLabel("Number of profiles"), m_combo_ProfileCount);
            panel_MultipleOptions.addRow(1, new JLabel("Profile spacing (ft/m)"), m_field_Spacing);
            // The options start disabled unless multiple mode is chosen; actionPerformed keeps
            // them in step whenever a radio button fires.
            m_combo_ProfileCount.setEnabled(m_radio_CreateMultiple.isSelected());
            m_field_Spacing.setEnabled(m_radio_CreateMultiple.isSelected());

            // Spacing edits and count picks both end in updatePlotOverlays, which recomputes the
            // spread handler's spacing and line count.
            m_field_Spacing.getDocument().addDocumentListener(this);
            m_combo_ProfileCount.addItemListener(this);
        }
        catch (Exception e) { ErrorLogger.log(e); }
    }

    /**
     * Multi-panel counterpart of buildModePanel: only the two create modes are offered, and
     * create-one starts selected.
     */
    protected JComponent buildCreationOptions() {
        try {
            LinearLayoutWidget panel = addVerticalPanel(0, null, 0);

            LinearLayoutWidget panel_Mode = panel.addVerticalPanel(0, "Mouse mode", 0);
            // Not placed in the panel or the button group, so nothing here can select it;
            // updatePlotOverlays still calls isSelected on it, which needs a non-null button.
            m_radio_SelectProfile = new JRadioButton("");
            m_radio_CreateOne = panel_Mode.addRadioButton("Create one new profile: left-click and drag", m_group_Mode, this, 0);
            m_radio_CreateMultiple = panel_Mode.addRadioButton("Create multiple new profiles: left-click and drag", m_group_Mode, this, 0);
            m_radio_CreateOne.setSelected(true);

            for (int i = 3; i < 25; i += 2)
                m_combo_ProfileCount.addItem(String.format("%d", i));

            GridLayoutWidget panel_MultipleOptions = panel.addGrid(0, "Multiple new profiles options", 0);
            panel_MultipleOptions.addRow(0, new JLabel("Number of profiles"), m_combo_ProfileCount);
            panel_MultipleOptions.addRow(1, new JLabel("Profile spacing (ft/m)"), m_field_Spacing);
            m_combo_ProfileCount.setEnabled(m_radio_CreateMultiple.isSelected());
            m_field_Spacing.setEnabled(m_radio_CreateMultiple.isSelected());

            m_field_Spacing.getDocument().addDocumentListener(this);
            m_combo_ProfileCount.addItemListener(this);

            return panel;
        }
        catch (Exception e) { ErrorLogger.log(e); }
        return null;
    }

    /**
     * Builds three combos whose values other code reads through the getters; each change also runs
     * updatePlotOverlays through itemStateChanged.
     */
    protected JComponent buildPlotCountPanel() {
        try {
            m_combo_PlotCount = new JComboBox<>();
            for (int x = 1; x <= m_maxProfiles; x++)
                m_combo_PlotCount.addItem(Integer.toString(x));
            // Index 2 is the item "3", so this needs maxProfiles of at least 3; below that the
            // call throws, is logged and the method returns null.
            m_combo_PlotCount.setSelectedIndex(2);
            m_combo_PlotCount.addItemListener(this);

            m_combo_TextHeaderCount = new JComboBox<>();
            m_combo_TextHeaderCount.addItem("None");
            for (int x = 1; x < 5; x++)
                m_combo_TextHeaderCount.addItem(Integer.toString(x));
            // Index 1 skips "None" and starts at one header; the plot header combo below is set
            // the same way.
            m_combo_TextHeaderCount.setSelectedIndex(1);
            m_combo_TextHeaderCount.addItemListener(this);

            m_combo_PlotHeaderCount = new JComboBox<>();
            m_combo_PlotHeaderCount.addItem("None");
            for (int x = 1; x <= 4; x++)
                m_combo_PlotHeaderCount.addItem(String.format("%d", x));
            m_combo_PlotHeaderCount.setSelectedIndex(1);
            m_combo_PlotHeaderCount.addItemListener(this);

            GridLayoutWidget panel = new GridLayoutWidget(0, null);
            panel.addRow(0, new JLabel("Number of plots"), m_combo_PlotCount);
            panel.addRow(1, new JLabel("# text headers"), m_combo_TextHeaderCount);
            panel.addRow(2, new JLabel("# plot headers"), m_combo_PlotHeaderCount);

            return panel;
        }
        catch (Exception e) { ErrorLogger.log(e); }
        return null;
    }

    /**
     * Build order matters: the radio buttons must exist before redrawPlotView and
     * updatePlotOverlays read them at the end of the constructor.
     */
    public ProfileSelectorWidget(boolean multiPanelPicker, ActionBroadcaster.ChangeListener2 eventHandler, int maxProfiles)
    {
        super(LinearLayoutWidget.Orientation.Vertical, 3, null);
        try {
            m_maxProfiles = maxProfiles;
            m_multiPanel = multiPanelPicker;

            // A null handler is allowed; listeners can still be added later through
            // getSelectionEvents.
            if (eventHandler != null)
                m_selectionEvents.addListener(eventHandler);

            if (! m_multiPanel)
                buildModePanel();
            else {
                m_tabbedPane.addTab("Profile creation options", buildCreationOptions());
                m_tabbedPane.addTab("Plot count", buildPlotCountPanel());
                m_azimuthSelector = new AzimuthSelectorWidget();
                m_tabbedPane.addTab("Azimuth selection", m_azimuthSelector);
                addComponent(m_tabbedPane, 0);
            }

            m_button_Reload = addButton("Reload list of profiles", this, 0);
            addVerticalPanel(0, "Binning progress", 0).addComponent(m_progress_BinProgress, 10);

            // Offset bin controls exist only in multi-panel mode; otherwise m_button_Back and
            // m_button_Forward stay null, so their source checks in actionPerformed never match.
            if (multiPanelPicker) {
                m_check_TwoOffsetBins = new JCheckBox("Load two offset bins (allows overlap)");
                LinearLayoutWidget panel_OffsetBin = addHorizontalLayout(0, "Offset bin selection", 0);
                panel_OffsetBin.addComponent(m_combo_OffsetBin, 5);
                // Selections here are ignored while m_updatingOffsetCombo is true, which covers
                // the refills done by rebuildOffsetBinItems.
                m_combo_OffsetBin.addItemListener(this);
                m_button_Back = panel_OffsetBin.addButton("<<", this, 0);
                m_button_Forward = panel_OffsetBin.addButton(">>", this, 0);

                panel_OffsetBin.addComponent(m_check_TwoOffsetBins, 0);
                m_check_TwoOffsetBins.addActionListener(this);

                JLabel label_KeyHint = new JLabel("Press 1 to select first profile, 2 to select second, etc", SwingConstants.CENTER);
                label_KeyHint.setForeground(Color.blue);
                addComponent(label_KeyHint, 0);
            }

            m_plotComposite.setAxesVisible(false, false);
            m_plotComposite.setColorWidgetVisible(false);
            addComponent(m_plotComposite, 10);

            LayoutHelper.applyLayout(this, -2, null, true);

            // Handlers report through onChange, which tells them apart by identity; they act on
            // the plot only once updatePlotOverlays attaches them.
            m_createOneHandler.addListener(this);
            m_selectHandler.addListener(this);
            m_createMultipleHandler.addListener(this);
            if (multiPanelPicker)
                m_keyHandler.addListener(this);
            // redrawPlotView also calls updatePlotOverlays, so the attached handlers match the
            // initially selected mode.
            redrawPlotView();
            updatePlotOverlays();

            rebuildOffsetBinItems();
            // Does nothing until initProfileSlots has created the slots, because
            // updateProfileSlots returns when m_profiles is null.
            updateProfileSlots();
            // Registered last, so OffsetBinSizeChanged broadcasts reach onBroadcast only after the
            // widget is fully built.
            Broadcaster.getInstance().addListener(this);
        }
        catch (Exception e) { ErrorLogger.log(e); }
    }

    /**
     * Only OffsetBinSizeChanged is handled. In multi-panel mode the bin labels and every slot are
     * rebuilt for the new size and listeners get an AllProfilesChanged notice; in single-panel
     * mode only the selected profile is rebinned and no listener is notified.
     */
    @Override
    public void onBroadcast(Broadcaster.BroadcastEvent event, Object sender, Object data)
    {
        try {
            if (event == Broadcaster.BroadcastEvent.OffsetBinSizeChanged) {
                if (m_multiPanel) {
                    rebuildOffsetBinItems();
                    updateProfileSlots();
                    m_changeType = ChangeType.AllProfilesChanged;
                    getSelectionEvents().notifyListeners(this, null);
                }
                else {
                    if (m_selectedProfile != null) {
                        int offsetBinSize = RefractionProject.getInstance().getOffsetBinSize();
                        if (m_selectedProfile.isOffsetChanged(offsetBinSize))
                            m_selectedProfile.writeOffsetGathers(offsetBinSize, m_progress_BinProgress);
                    }
                }
            }
        }
        catch (Exception e) { ErrorLogger.log(e); }
    }

    /**
     * True after updateProfileSlots only if that pass rewrote at least one profile's gathers, not
     * merely when slots hold profiles.
     */
    protected boolean m_hasProfiles = false;
    /**
     * Rebins each filled slot whose offset gathers do not match the project's current bin size,
     * reporting through the binning progress bar.
     */
    protected void updateProfileSlots()
    {
        try {
            m_hasProfiles = false;
            if (m_profiles == null)
                return;

            RefractionProject project = RefractionProject.getInstance();
            int maxOffsets = 40000;
            if (! project.isLargeScale())
                maxOffsets = 15000;

            int binSize = RefractionProject.getInstance().getOffsetBinSize();

            // Rebin every assigned profile whose offset binning is out of date
            for (int i = 0; i < m_profiles.length; i++)
            {
                if (m_profiles[i].m_profile != null)
                    if (m_profiles[i].m_profile.isOffsetChanged(binSize)) {
                        m_profiles[i].m_profile.writeOffsetGathers(binSize, m_progress_BinProgress);
                        m_hasProfiles = true;
                    }
            }
        }
        catch (Exception e) { ErrorLogger.log(e); }
    }

    /**
     * Refills the offset bin combo with equal ranges from 0 up to 40000 on large-scale projects or
     * 15000 otherwise, rounded down to whole bins.
     */
    protected void rebuildOffsetBinItems() {
        try {
            // Removing and adding items fires selection events; this flag makes itemStateChanged
            // drop them, so a rebuild does not notify listeners.
            m_updatingOffsetCombo = true;
            RefractionProject project = RefractionProject.getInstance();
            int maxOffsets = 40000;
            if (! project.isLargeScale())
                maxOffsets = 15000;

            int binSize = RefractionProject.getInstance().getOffsetBinSize();
            m_combo_OffsetBin.removeAllItems();
            // Integer division drops a partial last bin: 15000 with bin size 4000 gives 3 items,
            // "0 - 4000" to "8000 - 12000", and 40000 with 500 gives 80 items ending at "39500 -
            // 40000".
            int count = maxOffsets / binSize;
            for (int k = 0; k < count; k++) {
                int lowOffset = k * binSize;
                int highOffset = lowOffset + binSize;
                String item = String.format("%d - %d", lowOffset, highOffset);
                m_combo_OffsetBin.addItem(item);
            }
            // Resets the choice to the first bin after every rebuild. If the bin size is zero the
            // division above throws, and if no bin fits this call throws; in both cases the flag
            // stays true and later offset bin picks are ignored.
            m_combo_OffsetBin.setSelectedIndex(0);
            m_updatingOffsetCombo = false;
        }
        catch (Exception e) { ErrorLogger.log(e); }
    }

    /**
     * Rebuilds the basemap from scratch: shot and receiver points in light gray, the project's
     * profile set, then the chosen profiles as single-segment polylines.
     */
    public void redrawPlotView()
    {
        try {
            RefractionProject project = RefractionProject.getInstance();
            Java2D_Widget plotWidget = m_plotComposite.getWidget();
            plotWidget.clearElements();
            // Clearing the handlers here means they must be attached again, which the final
            // updatePlotOverlays call does.
            plotWidget.clearEventHandlers();

            PointLayer source = SurveyTools.createPointLayer("Shot");
            source.color = Color.LIGHT_GRAY;
            plotWidget.addElement(source, -9999);

            PointLayer receiver = SurveyTools.createPointLayer("Receiver");
            receiver.color = Color.LIGHT_GRAY;
            plotWidget.addElement(receiver, -9999);

            plotWidget.addElement(project.getProfileSet(), -999);

            // Single-panel mode draws only the selected profile, in the polyline's default colour.
            if (! m_multiPanel) {
                if (m_selectedProfile != null) {
                    Polyline profileGeometry = new Polyline();
                    profileGeometry.addSegment(m_selectedProfile.getStartX(), m_selectedProfile.getStartY(),
                            m_selectedProfile.getEndX(), m_selectedProfile.getEndY());
                    plotWidget.addElement(profileGeometry, -999);
                }
            }

            if (m_multiPanel && m_profiles != null) {
                for (int i = 0; i < m_profiles.length; i++)
                {
                    ProfileLine profile = m_profiles[i].m_profile;
                    if (profile == null)
                        continue;
                    Polyline profileGeometry = new Polyline();
                    profileGeometry.addSegment(profile.getStartX(), profile.getStartY(),
                            profile.getEndX(), profile.getEndY());
                    // Each slot's line gets that slot's colour; slot 0 belongs to key 1.
                    profileGeometry.color = m_profiles[i].m_color;
                    plotWidget.addElement(profileGeometry, -999);
                }
            }

            plotWidget.getTransform().setLayerType(ViewTransform.LayerType.Basemap);
            plotWidget.resetView();
            updatePlotOverlays();
        }
        catch (Exception e) { ErrorLogger.log(e); }
    }

    /**
     * Starts true so that offset bin selections are ignored until the constructor's first
     * rebuildOffsetBinItems finishes and clears it.
     */
    protected boolean m_updatingOffsetCombo = true;

    /**
     * Only SELECTED events are handled, so a combo change, which also fires DESELECTED for the old
     * item, acts once. Offset bin picks notify listeners; any other combo only refreshes the plot
     * handlers.
     */
    @Override
    public void itemStateChanged(ItemEvent e)
    {
        try {
            if (e.getStateChange() != ItemEvent.SELECTED)
                return;
            if (e.getSource() == m_combo_OffsetBin) {
                System.out.println("ProfileSelectorWidget --> m_combo_OffsetBin itemStateChanged");
                if (m_updatingOffsetCombo)
                    return;
                m_changeType = ChangeType.AllProfilesChanged;

                getSelectionEvents().notifyListeners(this, null);
                return;
            }
            updatePlotOverlays();
        }
        catch (Exception ee) { ErrorLogger.log(ee); }
    }
    /**
     * Chooses which mouse handlers are live from the current mode, so the plot responds only to
     * the gesture of the chosen radio button; the key handler is live throughout multi-panel mode.
     */
    protected void updatePlotOverlays()
    {
        try {
            Java2D_Widget plotWidget = m_plotComposite.getWidget();
            plotWidget.clearEventHandlers();

            if (m_multiPanel)
                plotWidget.addEventHandler(m_keyHandler);

            if (m_radio_CreateOne.isSelected())
                plotWidget.addEventHandler(m_createOneHandler);

            if (m_radio_SelectProfile.isSelected())
                plotWidget.addEventHandler(m_selectHandler);

            boolean validFields = true;
            try {
                String gridSpaceString = m_field_Spacing.getText();
                // An empty or non-numeric spacing throws here. That turns the text red and leaves
                // lineCount at its previous value, because the count is set after the parse.
                m_createMultipleHandler.lineSpacing = Double.parseDouble(gridSpaceString);
                // Index to count: index 0 gives 3 lines and index 4 gives 11, matching the items
                // added in the build methods.
                m_createMultipleHandler.lineCount = 3 + (2 * m_combo_ProfileCount.getSelectedIndex());
                m_field_Spacing.setForeground(Color.black);
            }
            catch (Exception e) {
                validFields = false;
                m_field_Spacing.setForeground(Color.red);
            }

            // With invalid spacing the spread handler stays off even in multiple mode, so a drag
            // creates nothing until the text parses again.
            if (validFields)
            if (m_radio_CreateMultiple.isSelected())
                plotWidget.addEventHandler(m_createMultipleHandler);

            plotWidget.refresh();
        }
        catch (Exception e) { ErrorLogger.log(e); }
    }

    /**
     * Single-panel only. Picks the profile nearest the click, and when it differs from the current
     * one, rebins it if needed before listeners hear of it, so they get gathers for the current
     * bin size. If nearestProfile returns null, the selection is cleared and listeners get null.
     */
    protected void handleSelectClick()
    {
        try {
            if (m_multiPanel)
                return;
            RefractionProject project = RefractionProject.getInstance();
            ProfileLine profile = project.getProfileSet().nearestProfile(m_selectHandler.worldX, m_selectHandler.worldY);
            if (profile != m_selectedProfile) {
                m_selectedProfile = profile;

                if (m_selectedProfile != null) {
                    int binSize = RefractionProject.getInstance().getOffsetBinSize();
                    if (m_selectedProfile.isOffsetChanged(binSize))
                        m_selectedProfile.writeOffsetGathers(binSize, m_progress_BinProgress);
                }
                redrawPlotView();
                m_selectionEvents.notifyListeners(this, profile);
            }
        }
        catch (Exception e) { ErrorLogger.log(e); }
    }

    /**
     * Multi-panel key handling: the profile nearest the cursor goes into the slot for the pressed
     * digit, then the slots are rebinned, the map is redrawn and listeners are told that all
     * profiles changed.
     */
    protected void handleKeyProfileAssign() {
        try {
            RefractionProject project = RefractionProject.getInstance();
            ProfileLine profile = project.getProfileSet().nearestProfile(m_keyHandler.worldX,
                    m_keyHandler.worldY);
            if (profile == null)
                return;

            // Keys 1..9 select slots 0..8
            int index = -9999;
            // Example: pressing 3 gives VK_3 - VK_1 = 2, which is slot 2; any other key keeps the
            // negative sentinel and is ignored.
            if (m_keyHandler.keyCode >= KeyEvent.VK_1)
            if (m_keyHandler.keyCode <= KeyEvent.VK_9)
                index = (m_keyHandler.keyCode - KeyEvent.VK_1);

            // Digits beyond the number of slots are ignored, for example key 7 when only five
            // slots exist.
            if (index >= 0)                         // Assign mode
            if (index < m_profiles.length)
            {
                // Eliminate profile from any old slot
                for (int k = 0; k < m_profiles.length; k++)
                    if (m_profiles[k].m_profile == profile)
                        m_profiles[k].m_profile = null;
                // Whatever was in the target slot is replaced; because the loop above cleared
                // duplicates, each profile occupies at most one slot.
                m_profiles[index].m_profile = profile;
                updateProfileSlots();
                redrawPlotView();
                m_changeType = ChangeType.AllProfilesChanged;
                getSelectionEvents().notifyListeners(this, null);
            }
        }
        catch (Exception e) { ErrorLogger.log(e); }
    }

    /**
     * Dispatches handler reports by identity. The create handlers also report during the drag, so
     * dialogs open only once a drag has ended and is long enough to define a line.
     */
    @Override
    public void onChange(Object widget, Object data) {
        try {
            if (widget == m_keyHandler) {
                handleKeyProfileAssign();
                return;
            }

            if (widget == m_selectHandler) {
                handleSelectClick();
                return;
            }

            if (widget == m_createMultipleHandler) {
                // Reports made while dragging, and plain clicks, are skipped; the dialog opens
                // only when a finished drag gives the spread's start and end.
                if (m_createMultipleHandler.dragging)
                    return;
                if (m_createMultipleHandler.clicked)
                    return;

                // The true flag comes with the spacing and line count that updatePlotOverlays set
                // on the spread handler.
                SeismicProfileDialog dialog = new SeismicProfileDialog(
                        m_createMultipleHandler.startWorldX, m_createMultipleHandler.startWorldY,
                        m_createMultipleHandler.worldX, m_createMultipleHandler.worldY,
                        true, m_createMultipleHandler.lineSpacing, m_createMultipleHandler.lineCount);

                // The dialog's result becomes the selection only in single-panel mode; in
                // multi-panel mode profiles still reach the slots only by key.
                if (! m_multiPanel)
                    if (dialog.result != null) {
                        m_selectedProfile = dialog.result;
                        m_selectionEvents.notifyListeners(this, m_selectedProfile);
                    }
                // Redrawn even when the dialog returns nothing, which reloads the project's
                // profile set.
                redrawPlotView();
            }

            // The multiple branch above has no return and falls through to here, where any source
            // other than the create-one handler stops.
            if (widget != m_createOneHandler)
                return;

            if (m_createOneHandler.dragging)
                return;
            if (m_createOneHandler.shortDrag)
                return;

            // false with zero spacing and count asks for a single profile from the drag start to
            // the current cursor point.
            SeismicProfileDialog dialog = new SeismicProfileDialog(
                m_createOneHandler.startWorldX, m_createOneHandler.startWorldY,
                m_createOneHandler.currentWorldX, m_createOneHandler.currentWorldY,
                false, 0.0, 0);

            if (! m_multiPanel)
            if (dialog.result != null) {
                m_selectedProfile = dialog.result;
                m_selectionEvents.notifyListeners(this, m_selectedProfile);
            }
            redrawPlotView();
        }
        catch (Exception e) { ErrorLogger.log(e); }
    }

    /**
     * At the first bin nothing happens; otherwise moving the selection fires itemStateChanged,
     * which notifies listeners.
     */
    public void selectPreviousOffsetBin() {
        try {
            if (m_multiPanel) {
                int index = m_combo_OffsetBin.getSelectedIndex();
                if (index >= 1)
                    m_combo_OffsetBin.setSelectedIndex(index - 1);
            }
        }
        catch (Exception e) { ErrorLogger.log(e); }
    }
    /**
     * At the last bin nothing happens; otherwise the selection change notifies listeners through
     * itemStateChanged.
     */
    public void selectNextOffsetBin() {
        try {
            if (m_multiPanel) {
                int index = m_combo_OffsetBin.getSelectedIndex();
                if (index < m_combo_OffsetBin.getItemCount() - 1)
                    m_combo_OffsetBin.setSelectedIndex(index + 1);
            }
        }
        catch (Exception e) { ErrorLogger.log(e); }
    }

    /**
     * Runs for every button, radio button and check box event. The spacing and count fields are
     * enabled or disabled first, whatever the source, so they follow the multiple-mode radio
     * button.
     */
    @Override
    public void actionPerformed(ActionEvent e)
    {
        try {
            m_combo_ProfileCount.setEnabled(m_radio_CreateMultiple.isSelected());
            m_field_Spacing.setEnabled(m_radio_CreateMultiple.isSelected());
            if (e.getSource() == m_check_TwoOffsetBins) {
                m_changeType = ChangeType.AllProfilesChanged;
                getSelectionEvents().notifyListeners(this, null);
                return;
            }
            if (e.getSource() == m_button_Forward) {
                selectNextOffsetBin();
                return;
            }
            if (e.getSource() == m_button_Back) {
                selectPreviousOffsetBin();
                return;
            }
            // Reload redraws from the project's profile set, picking up profiles added since the
            // last redraw.
            if (e.getSource() == m_button_Reload) {
                redrawPlotView();
                return;
            }
            // Radio buttons reach this point and switch the plot's active handlers.
            updatePlotOverlays();
        }
        catch (Exception ee) { ErrorLogger.log(ee); }
    }

    /**
     * Each keystroke in the spacing field reparses it, so the red error colour and the spread
     * handler follow the text as it is typed.
     */
    @Override
    public void insertUpdate(DocumentEvent e)
    {
        try {
            updatePlotOverlays();
        }
        catch (Exception ee) {
            ErrorLogger.log(ee);
        }
    }
    /**
     * Deletions take the same path as insertions.
     */
    @Override
    public void removeUpdate(DocumentEvent e)
    {
        try {
            updatePlotOverlays();
        }
        catch (Exception ee) {
            ErrorLogger.log(ee);
        }
    }
    /**
     * Attribute changes are handled the same way.
     */
    @Override
    public void changedUpdate(DocumentEvent e)
    {
        try {
            updatePlotOverlays();
        }
        catch (Exception ee) {
            ErrorLogger.log(ee);
        }
    }
}
