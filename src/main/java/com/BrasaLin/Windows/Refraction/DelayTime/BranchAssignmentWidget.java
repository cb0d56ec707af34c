/*
 * Lets a user define refractor branches on a refraction survey: a basemap of shots, receivers and
 * branch locations sits on the left, and an offset-versus-time plot with two small result maps
 * sits on the right. A click on the basemap goes through rebuildGathers, which loads a gather near
 * the clicked point into pickGathers or precomputedGathers. refreshModel then writes
 * linear-moveout and delay-time shifts into pick headers (Picks mode) or trace time shifts (Traces
 * mode), and updateMapDisplay draws the result with the branch overlay. Dragging in that plot
 * stores a branch entry in the shared RefractorBranch for the branch held in
 * dragHandler.colorIndex, and the widget then refreshes. refreshModel has to run before
 * updateMapDisplay, because the plot reads the headers and shifts that it writes. LMO and
 * axis-lock settings are loaded from a per-project options file when the widget is built, and are
 * written back by saveOptions.
 */
package com.BrasaLin.Windows.Refraction.DelayTime;

import com.PecosCore.Data.DataRow;
import com.PecosCore.Data.DataType;
import com.PecosCore.Data.ParamFile;
import com.PecosCore.Data.TraceData;
import com.PecosCore.Data.gathers.SparseGatherSet;
import com.PecosCore.Windows.Shared.ProgressListener;
import com.PecosCore.Windows.Parameter.ParameterListener;
import com.PecosCore.Windows.Parameter.SliderWidget;
import com.PecosCore.Windows.Shared.ComboStringListWrapper;
import com.PecosCore.Windows.Shared.GridLayoutWidget;
import com.PecosCore.Windows.Shared.LinearLayoutWidget;
import com.PecosCore.Windows.Markers.MarkerShape;
import com.PecosCore.ensemble.DataSet;
import com.PecosCore.ensemble.Trace;
import com.PecosCore.ensemble.processing.EnsembleSource;
import com.PecosCore.grid.Grid;
import com.PecosCore.util.LayoutHelper;
import com.PecosCore.util.NumberParser;
import com.PecosCore.util.ErrorLogger;
import com.PecosCore.util.ActionBroadcaster;
import com.BrasaLin.Action.Refraction.Action_ComputeMoveoutTrends;
import com.BrasaLin.Data.export.DisplayStep;
import com.BrasaLin.Windows.Ensemble.Sequence.Sequence_MainWidget;
import com.BrasaLin.Windows.Java2D.Ensemble.HeaderType;
import com.BrasaLin.Windows.Java2D.Ensemble.Java2D_EnsembleDisplayOptionsWidget;
import com.BrasaLin.Windows.Java2D.Java2D_AxisLocker;
import com.BrasaLin.Windows.Java2D.Java2D_SimpleComposite;
import com.BrasaLin.Windows.Java2D.Java2D_Widget;
import com.BrasaLin.Windows.Java2D.Geometry.BranchPickCollections;
import com.BrasaLin.Windows.Java2D.Geometry.PointLayer;
import com.BrasaLin.Windows.Java2D.Geometry.PointSeries;
import com.BrasaLin.Windows.Java2D.Geometry.RangeLimits;
import com.BrasaLin.Windows.Java2D.Geometry.SymbolPaintable;
import com.BrasaLin.Windows.Java2D.Geometry.TracePlot;
import com.BrasaLin.Windows.Java2D.UserEventHandler.ClickConsumer;
import com.BrasaLin.Windows.Java2D.UserEventHandler.CursorTrackHandler;
import com.BrasaLin.Windows.Java2D.UserEventHandler.DragHandler;
import com.BrasaLin.Windows.Java2D.UserEventHandler.MouseMoveHandler;
import com.BrasaLin.Windows.Java2D.ViewTransform.LayerType;
import com.BrasaLin.Windows.Shared.BitmapCardWidget;
import com.BrasaLin.Windows.Shared.ModelCreationDialog;
import com.BrasaLin.Windows.Shared.RadioPanel;
import com.BrasaLin.database.Database;
import com.BrasaLin.graphics.ToolbarIcon;
import com.BrasaLin.survey.RefractionProject;
import com.BrasaLin.survey.SurveyTools;
import com.BrasaLin.refraction.RefractorBranch;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Collections;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;
import javax.swing.JRadioButton;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Every Swing and project event arrives at one of the listener methods below, which compare the
 * event source by identity against the fields and handle only the first match.
 */
public class BranchAssignmentWidget extends JSplitPane implements ProgressListener, ParameterListener,
ActionBroadcaster.ChangeListener2, ActionListener, ItemListener, ListSelectionListener
{
/**
 * Basemap plot; rebuildLayers fills it and attaches mouseHandler, removeBranchHandler and
 * addBranchHandler to its widget.
 */
protected Java2D_SimpleComposite        locationPlot      = new Java2D_SimpleComposite(false);
protected ComboStringListWrapper        colorByCombo      = new ComboStringListWrapper();
/**
 * Parsed with fallback 2000 and limits 25 to 20000, then passed as the separation argument of
 * every branchModel.selectLocation call that follows a click.
 */
protected JTextField                    minSeparationField  = new JTextField ("2000");
/**
 * Offset-versus-time plot of the current gather; updateMapDisplay rebuilds its contents and
 * attaches dragHandler and keyboardHandler to it.
 */
protected Java2D_SimpleComposite        branchDisplay    = new Java2D_SimpleComposite(false);
/**
 * Both lockers read their state from branchOptions under "OffsetAxis" and "TimeAxis";
 * updateMapDisplay applies their lock ranges to the X and Y axes.
 */
protected Java2D_AxisLocker             offsetAxisLocker;
protected Java2D_AxisLocker             timeAxisLocker;
protected JButton                       removeAllButton;

/**
 * Fixed by the constructor; it chooses the left panel, which gather builder runs, and whether
 * picks or traces are drawn.
 */
protected BranchAssignmentWidget.DisplayMode displayMode = BranchAssignmentWidget.DisplayMode.Picks;

protected SliderWidget                  lmoSlider;
protected RadioPanel                    interpolationPanel;
/**
 * Shared model, drawn in three plots with different PlotType ordinals: Map on the basemap and in
 * the result plots, Branch in the offset-time plot.
 */
protected RefractorBranch               branchModel;
/**
 * Name of the trace header column that holds the picks refreshModel reads in Picks mode;
 * pickVersionCombo changes it.
 */
protected String                        pickVersionName = "";
/**
 * Header column that refreshModel writes the shifted picks into and that pickLayer plots as its Y
 * value.
 */
protected String                        shiftedPickKey  = "ShiftedPick";
/**
 * The gather that is displayed. In Traces mode refreshModel replaces its contents with a copy of
 * precomputedGathers, and may replace the reference itself with the sequence output.
 */
protected DataSet                       pickGathers        = new DataSet();
/**
 * Raw gather loaded in Traces mode (and by the sparse next/previous keys); it reaches the display
 * only through refreshModel's copy.
 */
protected DataSet                       precomputedGathers = new DataSet();
protected TracePlot                     traceLayer      = new TracePlot();
protected SymbolPaintable               pickLayer       = new SymbolPaintable();
protected RangeLimits                   axisRange       = new RangeLimits();
/**
 * Its colorIndex holds the current branch number starting at 1, and it indexes branchVelocities;
 * the drag coordinates become branch entries in onChange.
 */
protected DragHandler                   dragHandler     = new DragHandler();
protected CursorTrackHandler            keyboardHandler = new CursorTrackHandler();

protected String                        optionsPath;


/**
 * Builds both halves, loads the basemap colour choices and draws the two result plots. Any
 * exception is logged and construction returns with whatever had been built.
 */
public BranchAssignmentWidget(RefractorBranch model, BranchAssignmentWidget.DisplayMode displayMode)
{
// JSplitPane.HORIZONTAL_SPLIT is 1, so the two halves sit left and right.
super(1);
try
{
// The options must load before createBranchPanel, because the axis lockers and the LMO slider read
// their initial state from branchOptions.
optionsPath = RefractionProject.getInstance().getProjectPath()+"/BranchAssignmentOptions.xml";
branchOptions.load(optionsPath);
this.displayMode = displayMode;
branchModel     = model;
pickVersionName = "FBP_User";
// These trace-layer settings matter only in Traces mode, the only mode in which updateMapDisplay
// adds traceLayer.
traceLayer.setSpacing(HeaderType.TraceHeader);
traceLayer.setHeader("Trace", "Offset");
traceLayer.lineWidth = 3.0f;
traceLayer.drawLine  = true;
traceLayer.lineColor = Color.LIGHT_GRAY;

setRightComponent(createBranchPanel());


// Picks mode shows the tabs directly; Traces mode puts the same tabs in a card widget next to a
// processing-sequence editor and display options.
if(displayMode == BranchAssignmentWidget.DisplayMode.Picks)
setLeftComponent(createTabs());
else
setLeftComponent(createSequencePanel());

// Must precede rebuildLayers, which reads colorByCombo's selection and attaches the handlers that
// createLocationControls has just created.
loadColorItems();
rebuildLayers(false);
// reloadButtons has one entry per result plot, so this draws each of the two plots once.
for(int ii=0; ii<reloadButtons.size(); ii++)
updateBranchDisplay(ii);


}
catch(Exception e)
{
ErrorLogger.log(e);
}
}

/**
 * Fills the colour combo with the receiver column names, adds each shot column name not already
 * present (ignoring case), sorts the list and puts "Gray" first. For example, receiver {Elev,
 * Line} and shot {line, Depth} give Gray, Depth, Elev, Line.
 */
protected void loadColorItems()
{
	try
	{
		colorByCombo.removeAllItems();
		ArrayList<String> colorItems = new ArrayList<String>();
		ArrayList<String> receiverNames = this.getDataStore().getColumnNames("Receiver");
		ArrayList<String> shotNames = this.getDataStore().getColumnNames("Shot");
		for(String receiverName : receiverNames)
			colorItems.add(receiverName);
		for(String shotName : shotNames)
		{
			boolean hasItem = false;
			// Case-insensitive duplicate test, so a shot column "line" is dropped when the
			// receiver table has "Line".
			for(String colorItem : colorItems)
				hasItem = hasItem || colorItem.equalsIgnoreCase(shotName);
			if(!hasItem) colorItems.add(shotName);
		}
		Collections.sort(colorItems);
		// Inserted after sorting so that it always sits at index 0, which rebuildLayers treats as
		// the uniform light-gray choice.
		colorItems.add(0, "Gray");
		colorByCombo.setItems(colorItems);
	}
	catch (Exception e)
	{
		ErrorLogger.log(e);
	}
}

/**
 * Opens the branch-number and offset dialog through resetOffsets.
 */
protected JButton			     setOffsetRangeButton;
protected JCheckBox              interactiveDelayCheckBox;
protected JComboBox              modelBranchCombo;
protected JButton                reloadAllButton = new JButton("Reload all plots");
protected JButton                copyBranchButton;
protected JButton                placeholderButton;
protected JComboBox<String>      delayShiftCombo = new JComboBox<String>();
protected JCheckBox              lmoBranchCheckBox = new JCheckBox("Set LMO velocity using branch number");
protected JList<String>                   branchList              = new JList<String>();
protected DefaultListModel<String>        branchListModel         = new DefaultListModel<String>();
/**
 * LMO velocity per branch, indexed by branch number with slot 0 unused by the keys and list.
 * createAdditionalPanel sets every slot to -9999, refreshModel replaces values below 10, and
 * applyLmoForBranch only uses values above 100.
 */
protected double[]               branchVelocities = new double[20];
/**
 * One field per refractor 1 to 5; refractor n uses element n-1, in this list and in
 * maxOffsetFields and clearOffsetButtons.
 */
protected ArrayList<JTextField>         minOffsetFields = new ArrayList<JTextField>();
protected ArrayList<JTextField>			maxOffsetFields = new ArrayList<JTextField>();
protected ArrayList<JButton>            clearOffsetButtons = new ArrayList<JButton>();
protected ModelCreationDialog    resetOffsetDialog;



/**
 * Parallel lists with one element per result plot; the same index selects a plot's branch combo,
 * type combo, reload button and composite.
 */
protected ArrayList<JComboBox<String>> branchSelectCombos = new ArrayList<JComboBox<String>>();
protected ArrayList<JComboBox<String>> displayTypeCombos  = new ArrayList<JComboBox<String>>();
protected ArrayList<JButton>   reloadButtons      = new ArrayList<JButton>();
protected ArrayList<Java2D_SimpleComposite>  branchComposites = new ArrayList<Java2D_SimpleComposite>();

/**
 * Raised while a key press moves the branch list, so that valueChanged skips the full refresh that
 * the key handler has already replaced.
 */
protected boolean ignoreSelectionEvents = false;

/**
 * Builds the right half: the LMO slider and axis lockers, the branch list, the offset grid for the
 * selected location and the offset-time plot, with the result-plot panel in a second split. This
 * widget listens to both lockers, the list, every offset field and button, and both plot handlers.
 */
protected JComponent createBranchPanel()
{
try
{
JSplitPane split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);

LinearLayoutWidget controls = new LinearLayoutWidget(LinearLayoutWidget.Orientation.Vertical,0,null);

LinearLayoutWidget topRow = controls.addLayout(LinearLayoutWidget.Orientation.Horizontal, 0, null, 0);

offsetAxisLocker = new Java2D_AxisLocker("Lock offset axis", "Lock offset axis");
offsetAxisLocker.getChangeNotifier().addListener(this);
offsetAxisLocker.loadSettingsFrom(branchOptions, "OffsetAxis");
timeAxisLocker   = new Java2D_AxisLocker("Lock time axis", "Lock time axis");
timeAxisLocker.getChangeNotifier().addListener(this);
timeAxisLocker.loadSettingsFrom(branchOptions, "TimeAxis");

lmoSlider = new SliderWidget(this, "Apply linear moveout - HIGHLY RECOMMENDED", "Linear moveout correction", 0,
3000.0, 1000.0, 22000.0);
// The initial checked state and value come from the saved options, defaulting to unchecked and
// 3000.
lmoSlider.setChecked(branchOptions.getBoolean("LmoOn", false));
lmoSlider.setValue(branchOptions.getDouble("LmoVel", 3000.0));

topRow.addComponent(lmoSlider, 6);
topRow.addComponent(offsetAxisLocker, 0);
topRow.addComponent(timeAxisLocker, 0);

LinearLayoutWidget bottomRow = controls.addLayout(LinearLayoutWidget.Orientation.Horizontal, 0, null, 0);

// Five entries; valueChanged turns list index i into branch number i+1.
for(int ii=1; ii<=5; ii++)
branchListModel.addElement("Define branch "+Integer.toString(ii));

branchList.setModel(branchListModel);
bottomRow.addVerticalPanel(0, "Select branch", 10).addComponent(branchList, 10);
// Selected before the listener is added, so the initial selection does not trigger a refresh while
// the widget is still being built.
branchList.setSelectedIndex(0);
branchList.addListSelectionListener(this);

// Row 0 holds labels, row 1 minimum fields, row 2 maximum fields and row 3 Clear buttons; column
// ii-1 belongs to refractor ii.
GridLayoutWidget infoPanel = bottomRow.addGrid(0, "Offset ranges of current branch location", 20);
int iRow = 0;
int nCol = 5;
for(int ii=1; ii<=nCol; ii++)
infoPanel.addCell(new JLabel("Refractor "+Integer.toString(ii)), iRow, ii-1, 1.0, 10.0);

iRow++;
for(int ii=1; ii<=nCol; ii++)
{
JTextField tf = new JTextField("");
infoPanel.addCell(tf, iRow, ii-1, 1.0, 10.0);
minOffsetFields.add(tf);
// Pressing Enter in a minimum or maximum field reaches actionPerformed, which re-reads both fields
// of that refractor through applyOffsetRange.
tf.addActionListener(this);

}

iRow++;
for(int ii=1; ii<=nCol; ii++)
{
JTextField tf = new JTextField("");
infoPanel.addCell(tf, iRow, ii-1, 1.0, 10.0);
maxOffsetFields.add(tf);
tf.addActionListener(this);

}

iRow++;
for(int ii=1; ii<=nCol; ii++)
{
JButton clearButton = new JButton("Clear");
infoPanel.addCell(clearButton, iRow, ii-1, 1.0, 10.0);
clearOffsetButtons.add(clearButton);
clearButton.addActionListener(this);
}

LayoutHelper.applyLayout(topRow, -2, null, true);
LayoutHelper.applyLayout(bottomRow, -2, null, true);

branchDisplay.setAxesVisible(true, true);
branchDisplay.setColorWidgetVisible(false);

// The handlers are registered here but attached to branchDisplay's widget only when
// updateMapDisplay finds a non-empty gather.
dragHandler.addListener(this);
keyboardHandler.addListener(this);

controls.addComponent(branchDisplay, 10);
split.setLeftComponent(controls);
split.setRightComponent(createGatherPanel());
split.setOneTouchExpandable(true);
// A resize weight of 1.0 gives all extra width to the controls and offset-time plot, not to the
// result plots.
split.setResizeWeight(1.0);
return split;
}
catch(Exception e)
{
ErrorLogger.log(e);
return null;
}
}


/**
 * Blanks and disables all ten fields, then fills and enables the pair for each refractor that has
 * an entry at the selected location, truncating to int. An entry for refractor 2 with range 1250.7
 * to 3000 shows "1250" and "3000" in column 1; refractors without entries stay disabled until a
 * drag creates one.
 */
protected void refreshOffsetFields()
{
try
{
RefractorBranch.BranchLocation location = branchModel.getSelectedLocation();

for(JTextField tf : minOffsetFields)
{
tf.setText("");
tf.setEnabled(false);
}

for(JTextField tf : maxOffsetFields)
{
tf.setText("");
tf.setEnabled(false);
}


// With no selected location every field stays blank and disabled.
if(location == null) return;
for(RefractorBranch.BranchEntry entry : location.entries)
{

// Entries with a refractor number below 1 have no column and are skipped.
if(entry.refractor < 1) continue;

JTextField tf = minOffsetFields.get(entry.refractor-1);
tf.setText(Integer.toString((int)entry.minOffset));
tf.setEnabled(true);

tf = maxOffsetFields.get(entry.refractor-1);
tf.setText(Integer.toString((int)entry.maxOffset));
tf.setEnabled(true);
}

}
catch(Exception e)
{
ErrorLogger.log(e);
}
}


/**
 * Redraws the offset-time plot from the current pickGathers without recomputing shifts, then
 * rebuilds the basemap (keeping the view if asked), the offset fields and both result plots.
 * Callers that change picks or shifts call refreshModel first.
 */
public void refresh(boolean keepView)
{
try
{
updateMapDisplay();
rebuildLayers(keepView);
refreshOffsetFields();


for(int ii=0; ii<reloadButtons.size(); ii++)
updateBranchDisplay(ii);
}

catch(Exception e)
{
ErrorLogger.log(e);
}

}

/**
 * Asks for a branch number and an offset range and applies the range to that refractor across the
 * model through setRefractorRange, then refreshes with a view reset.
 */
protected void resetOffsets()
{
try
{
// Created once and reused; the default texts are set only on that first creation.
if(resetOffsetDialog == null)
{
resetOffsetDialog = new ModelCreationDialog(null, "", "Branch number", "Minimum offset", "Maximum offset");
resetOffsetDialog.setFieldText(0, "1");
resetOffsetDialog.setFieldText(1, "1000");
resetOffsetDialog.setFieldText(2, "3000");
}

resetOffsetDialog.showWithButtonText("Reset offsets");
// Cancelling leaves the model untouched.
if(!resetOffsetDialog.confirmed) return;

int branchNumber = resetOffsetDialog.getFieldInt(0, 1, 1, 10);
double min = resetOffsetDialog.getFieldDouble(1, 1000.0, 0.0, 100000.0);
// The parsed minimum plus 10 is passed as the lower limit for the maximum, so a minimum of 1000
// bounds the maximum at 1010 or more.
double max = resetOffsetDialog.getFieldDouble(2, 1000.0, min+10.0, 100000.0);

branchModel.setRefractorRange(branchNumber, min, max);
this.refresh(false);
}
catch(Exception e)
{
ErrorLogger.log(e);
}
}

/**
 * Re-reads both fields of refractor iRefractor for the selected location and sets the range of
 * each matching entry. The minimum falls back to the entry's current value with limits 1 to
 * 100000, and the maximum gets the parsed minimum plus one as its lower limit. Min and max fields
 * both come here.
 */
protected void applyOffsetRange(int iRefractor)
{
try
{


RefractorBranch.BranchLocation location = branchModel.getSelectedLocation();
if(location == null) return;

for(int ii=location.entries.size()-1; ii>=0; ii--)
{
RefractorBranch.BranchEntry entry = location.entries.get(ii);
if(entry.refractor != iRefractor) continue;
double oldMin = entry.minOffset;
double oldMax = entry.maxOffset;


JTextField tf;

tf = minOffsetFields.get(iRefractor-1);
JTextField maxField = maxOffsetFields.get(iRefractor-1);
oldMin = NumberParser.parseDouble(tf, oldMin, 1.0, 100000.0);

oldMax = NumberParser.parseDouble(maxField, oldMax, oldMin+1.0, 100000.0);


entry.setRange(oldMin, oldMax);
}
// A full refresh with a view reset, so the basemap, the fields and the result plots all show the
// new range.
this.refresh(false);
}
catch(Exception e)
{
ErrorLogger.log(e);
}
}

/**
 * Updates only the maximum of each entry for iRefractor, with fallback to the entry's current
 * maximum and limits 1 to 100000; the minimum is not consulted.
 */
protected void applyMaxOffset(int iRefractor)
{
try
{


RefractorBranch.BranchLocation location = branchModel.getSelectedLocation();
if(location == null) return;

for(int ii=location.entries.size()-1; ii>=0; ii--)
{
RefractorBranch.BranchEntry entry = location.entries.get(ii);
if(entry.refractor != iRefractor) continue;

double oldMax = entry.maxOffset;

oldMax = NumberParser.parseDouble(maxOffsetFields.get(iRefractor-1), oldMax, 1.0, 100000.0);

entry.setMaxOffset(oldMax);
}
this.refresh(false);
}
catch(Exception e)
{
ErrorLogger.log(e);
}
}

/**
 * Updates only the minimum of each entry for iRefractor, with fallback to the entry's current
 * minimum and limits 1 to 100000.
 */
protected void applyMinOffset(int iRefractor)
{
try
{


RefractorBranch.BranchLocation location = branchModel.getSelectedLocation();
if(location == null) return;

for(int ii=location.entries.size()-1; ii>=0; ii--)
{
RefractorBranch.BranchEntry entry = location.entries.get(ii);
if(entry.refractor != iRefractor) continue;

double oldMin = entry.minOffset;

oldMin = NumberParser.parseDouble(minOffsetFields.get(iRefractor-1), oldMin, 1.0, 100000.0);

entry.setMinOffset(oldMin);
}
this.refresh(false);
}
catch(Exception e)
{
ErrorLogger.log(e);
}
}

/**
 * Deletes every entry of refractor iRefractor at the selected location, then refreshes while
 * keeping the basemap view.
 */
protected void clearBranchOffsets(int iRefractor)
{
try
{


RefractorBranch.BranchLocation location = branchModel.getSelectedLocation();
if(location == null) return;

// Iterating backwards keeps the indices still to be visited valid after each remove.
for(int ii=location.entries.size()-1; ii>=0; ii--)
{
RefractorBranch.BranchEntry entry = location.entries.get(ii);
if(entry.refractor != iRefractor) continue;

location.entries.remove(ii);
}
this.refresh(true);
}
catch(Exception e)
{
ErrorLogger.log(e);
}
}



/**
 * Builds a reload-all button and two result-plot rows. Each row has a branch combo (Branch 1 to
 * 10), a result-type combo, a reload button and a map composite, added in the same order to the
 * parallel lists.
 */
protected JComponent createGatherPanel()
{
try
{
LinearLayoutWidget controls = new LinearLayoutWidget(LinearLayoutWidget.Orientation.Vertical,0,null);

controls.addComponent(reloadAllButton, 0);
reloadAllButton.addActionListener(this);

int nPlot = 2;
for(int ii=0; ii<nPlot; ii++)
{

// Spacing goes only between rows, not above the first.
if(ii >= 1) controls.addSpacing(10);

LinearLayoutWidget row      = controls.addVerticalPanel(0, null, 10);
LinearLayoutWidget comboRow = row.addHorizontalLayout(0, null, 0);

JButton    reloadButton = new JButton("Reload");
reloadButton.addActionListener(this);
reloadButtons.add(reloadButton);

JComboBox branchCombo = new JComboBox();
JComboBox typeCombo   = new JComboBox();

for(int jj=1; jj<=10; jj++)
branchCombo.addItem(String.format("Branch %d", jj));

branchCombo.setSelectedIndex(0);

typeCombo.addItem("Minumum offset");
typeCombo.addItem("Maximum offset");
typeCombo.addItem("Offset range");
typeCombo.addItem("Velocity");
typeCombo.addItem("Delay time");
typeCombo.addItem("Interpolated V0");

// ii%5 makes plot 0 start on the first type (minimum offset) and plot 1 on the second (maximum
// offset).
typeCombo.setSelectedIndex(ii%5);

branchSelectCombos.add(branchCombo);
displayTypeCombos.add(typeCombo);

comboRow.addComponent(branchCombo,  10);
comboRow.addComponent(typeCombo,    10);
comboRow.addComponent(reloadButton, 0);

// Listeners are added after the initial selections so that building the combos fires no
// itemStateChanged.
branchCombo.addItemListener(this);
typeCombo.addItemListener(this);

LayoutHelper.applyLayout(comboRow, -2, null, true);

Java2D_SimpleComposite composite = new Java2D_SimpleComposite(true);
branchComposites.add(composite);
composite.setAxesVisible(false, false);
composite.setScrollBarsVisible(false, false);
row.addComponent(composite, 10);
}

return controls;
}
catch(Exception e)
{
ErrorLogger.log(e);
return null;
}

}

/**
 * Clears result plot index and draws the model's result table for the chosen field and branch,
 * with the branch locations overlaid. Type indices 0 to 5 map to MinOffset, MaxOffset,
 * OffsetRange, Velocity, DelayTime and InterpolatedV0. For example, "Branch 3" with "Velocity"
 * requests getResultTable(Velocity, 3).
 */
protected void updateBranchDisplay(int index)
{
try
{
Java2D_SimpleComposite composite = branchComposites.get(index);

composite.getWidget().clearElements();
RefractorBranch.ResultField field = RefractorBranch.ResultField.DelayTime;

JComboBox typeCombo = displayTypeCombos.get(index);
composite.setColorLabel((String)(typeCombo.getSelectedItem()));

int iBranch = 1 + branchSelectCombos.get(index).getSelectedIndex();
if(typeCombo.getSelectedIndex() == 0) field = RefractorBranch.ResultField.MinOffset;
if(typeCombo.getSelectedIndex() == 1) field = RefractorBranch.ResultField.MaxOffset;
if(typeCombo.getSelectedIndex() == 2) field = RefractorBranch.ResultField.OffsetRange;
if(typeCombo.getSelectedIndex() == 3) field = RefractorBranch.ResultField.Velocity;
if(typeCombo.getSelectedIndex() == 4) field = RefractorBranch.ResultField.DelayTime;
// Interpolated V0 always uses branch 1, whatever the branch combo shows.
if(typeCombo.getSelectedIndex() == 5) { field = RefractorBranch.ResultField.InterpolatedV0; iBranch = 1; }

PointSeries branchSeries = branchModel.getResultTable(field, iBranch);

// With no table the plot stays empty, but the view is still reset.
if(branchSeries != null)
{
composite.getWidget().addElement(branchSeries, 0);
composite.getWidget().addElement(branchModel, RefractorBranch.PlotType.Map.ordinal());
}
composite.getWidget().requestRedraw();
// Layer type and view reset come after the elements are added, so the view fits the new data.
composite.getWidget().getTransform().setLayerType(LayerType.Basemap);
composite.getWidget().resetView();

}
catch(Exception e)
{
ErrorLogger.log(e);
}
}

protected BitmapCardWidget         cardWidget;
protected Sequence_MainWidget      sequenceWidget;
protected EnsembleSource           sequenceHandler;
protected Java2D_EnsembleDisplayOptionsWidget displayOptionsWidget;

/**
 * Traces-mode left panel with three cards: the basemap tabs, the processing sequence and the trace
 * display options. A sequence change reaches onChange and reprocesses the gather; a display-option
 * change only redraws.
 */
protected JComponent createSequencePanel()
{
try
{
cardWidget = new BitmapCardWidget();

cardWidget.addCard(ToolbarIcon.Basemap, createTabs(), "Basemap");

displayOptionsWidget = new Java2D_EnsembleDisplayOptionsWidget("Display options");
displayOptionsWidget.getChangeNotifier().addListener(this);
displayOptionsWidget.setFillFlags(false, true);
displayOptionsWidget.selectNoOverlap();

LinearLayoutWidget controls = LinearLayoutWidget.create(0, null);
controls.addComponent(displayOptionsWidget, 0);
controls.addSpacing(10);


// refreshModel runs pickGathers through this sequence on every pass in Traces mode.
sequenceWidget = new Sequence_MainWidget("Branch_Trace", EnsembleSource.RunMode.Interactive);
sequenceHandler = sequenceWidget.getSequence();
sequenceHandler.addListener(this);

cardWidget.addCard(ToolbarIcon.Sequence , sequenceWidget, "Ensemble processing sequence");
cardWidget.addCard(ToolbarIcon.Wiggle   , controls, "Display options");

cardWidget.setPreferredSize(new Dimension(300, 500));

LayoutHelper.adjustFont(sequenceWidget, 2);
return cardWidget;
}
catch(Exception e)
{
ErrorLogger.log(e);
return null;
}
}

protected JTextField   precomputeSpacingField = new JTextField("5000");
protected JTextField   precomputeRadiusField  = new JTextField("300");
protected JButton      createGathersButton;
protected JButton      removeGathersButton;
protected JProgressBar progressBar = new JProgressBar();

/**
 * The three gather sources share gatherTypeGroup, so selecting one deselects the others; the
 * rebuild methods branch on which is selected.
 */
protected JRadioButton    sparsePrecomputedRadio = new JRadioButton("Use precomputed sparse CMP gathers");
protected JRadioButton    standardCmpRadio       = new JRadioButton("Use standard CMP gathers");
protected JRadioButton    shotGatherRadio        = new JRadioButton("Use shot gathers");

protected ButtonGroup      gatherTypeGroup = new ButtonGroup();

protected JTabbedPane    tabbedPane = new JTabbedPane();

/**
 * Builds the "Additional" tab: copy-branch and offset-range buttons, the delay-shift choice, the
 * per-branch LMO option and the pick acceptance radius.
 */
protected JComponent createAdditionalPanel()
{
	try
	{
		LinearLayoutWidget controls = new LinearLayoutWidget(LinearLayoutWidget.Orientation.Vertical, 0, null);

		copyBranchButton = controls.addButton("Copy first branch to second branch", this, 0);
		setOffsetRangeButton = controls.addButton("Set offset range for a given branch", this, 0);

		LinearLayoutWidget lmoLayer = controls.addVerticalPanel(0, "Additional options", 0);

		// refreshModel reads the index: 0 applies no shift, 1 shifts by each trace's own branch,
		// and 2 to 6 use branch index-1, so entry 2 means branch 1.
		delayShiftCombo.addItem("Do not apply delay time shifts");
		delayShiftCombo.addItem("Shift using appropriate branch");
		delayShiftCombo.addItem("Shift all using branch 1 delay times");
		delayShiftCombo.addItem("Shift all using branch 2 delay times");
		delayShiftCombo.addItem("Shift all using branch 3 delay times");
		delayShiftCombo.addItem("Shift all using branch 4 delay times");
		delayShiftCombo.addItem("Shift all using branch 5 delay times");

		lmoLayer.addComponent(delayShiftCombo, 0);
		delayShiftCombo.addItemListener(this);

		lmoLayer.addComponent(lmoBranchCheckBox, 0);
		lmoBranchCheckBox.addActionListener(this);
		// -9999 marks every slot as unset; refreshModel replaces anything below 10 with the slider
		// velocity.
		for(int ii=0; ii<branchVelocities.length; ii++)
			branchVelocities[ii] = -9999.0;

		LinearLayoutWidget pickRadiusLayer = controls.addVerticalPanel(1, "Pick acceptance radius, milliseconds", 0);
		pickRadiusLayer.addComponent(new JLabel("<HTML>The \"acceptance zone\" may be used to kill bad picks</HTML>"), 0);
		pickRadiusLayer.addLabeled(pickRadiusField, 8, displayCheckBox, 1);
		pickRadiusField.addActionListener(this);
		displayCheckBox.addActionListener(this);
		displayCheckBox.setSelected(true);

		// The model's kill radius matches the field's default of 140, but dragHandler.halfWidth is
		// set only when updatePickRadius runs after a later edit.
		branchModel.setKillRadius(140.0);
		// The checkbox is set true and then overwritten with the model's own show-kill state.
		displayCheckBox.setSelected(branchModel.getShowKill());

		controls.addSpacing(10);

		return controls;


	}
	catch(Exception e)
	{
		ErrorLogger.log(e);
		return null;
	}
}


/**
 * Builds the basemap tabs: gather options above the location plot, an additional-options tab and a
 * trend-line tab. Traces mode reaches this through createSequencePanel.
 */
protected JComponent createTabs()
{
try
{
JSplitPane split = new JSplitPane(JSplitPane.VERTICAL_SPLIT);

split.setMinimumSize(new Dimension(300, 300));
split.setPreferredSize(new Dimension(300, 300));

split.setTopComponent(createGatherOptionsPanel());
split.setBottomComponent(createLocationControls());

// This replaces the pane created by the field initializer; removeAllGathers and
// computePrecomputedGathers switch this pane back to its first (Map) tab.
tabbedPane = new JTabbedPane();

tabbedPane.addTab("Map", null, split, "Basemap");
tabbedPane.addTab("Additional", null, createAdditionalPanel(), "Additional options");
tabbedPane.addTab("Trend lines", null, createTrendPanel(), "Moveout trend lines");
return tabbedPane;
}
catch(Exception e)
{
ErrorLogger.log(e);
return null;
}
}

protected ComboStringListWrapper pickVersionCombo;
protected LinearLayoutWidget     pickVersionRow;
protected JComboBox<String> binCountCombo = new JComboBox<String>();

/**
 * Builds the basemap column and creates the three basemap handlers; this must run before
 * rebuildLayers, which attaches them.
 */
protected JComponent createLocationControls()
{
try
{
LinearLayoutWidget controls = new LinearLayoutWidget(LinearLayoutWidget.Orientation.Vertical,0,null);

controls.addLabeled(new JLabel("Shot/receiver color"), 0, colorByCombo, 9);
colorByCombo.getBroadcaster().addListener(this);

JLabel lab = new JLabel("Minimum location separation (ft/m)");
lab.setForeground(Color.red);

controls.addLabeled(lab, 0, minSeparationField, 9);

locationPlot.setAxesVisible(false, false);
locationPlot.setColorWidgetVisible(false);
locationPlot.setScrollBarsVisible(true, true);
controls.addComponent(locationPlot, 10);
controls.addLabel("Left-click to add/select branch location", 2, 0);
controls.addLabel("Press \"r\" to remove nearest branch location", 2, 0);

LinearLayoutWidget buttonRow = controls.addLayout(LinearLayoutWidget.Orientation.Horizontal, 0, null, 0);
removeAllButton = buttonRow.addButton("Remove all branch locations", this, 0);
buttonRow.addSpacing(10);

// Reports to onChange, which only calls the onBranchAdded hook.
addBranchHandler = new MouseMoveHandler();
addBranchHandler.addListener(this);

// Its clicks reach onChange, which loads a gather near the clicked point through rebuildGathers.
mouseHandler = new ClickConsumer(1);
mouseHandler.addListener(this);

// The "r" key with this handler removes the branch location nearest its mouse position.
removeBranchHandler = new CursorTrackHandler();
removeBranchHandler.addListener(this);

return controls;
}
catch(Exception e)
{
ErrorLogger.log(e);
return null;
}
}

protected JComponent createEmptyPanel()
{
try
{

return new LinearLayoutWidget(LinearLayoutWidget.Orientation.Vertical,0,null);
}
catch(Exception e)
{
ErrorLogger.log(e);
return null;
}
}

protected JTextField   moveoutSpacingField = new JTextField("1000");

/**
 * Builds the tab that starts a moveout-trend computation from the current pick version.
 */
protected JComponent createTrendPanel()
{
try
{

LinearLayoutWidget controls = new LinearLayoutWidget(LinearLayoutWidget.Orientation.Vertical,3,null);

JLabel label = new JLabel("<HTML>The selected pick version may be used to compute moveout trend lines. "+
"The operation will overwrite user-defined trend lines</HTML>");

label.setBorder(BorderFactory.createRaisedBevelBorder());
label.setBackground(Color.white);
controls.addComponent(label, 0);
controls.addSpacing(20);

controls.addComponent(new JLabel("Moveout location spacing (ft/m)"), 0);
controls.addComponent(moveoutSpacingField, 0);
controls.addSpacing(20);

trendLineButton = controls.addButton("Begin trend line computation", this, 0);
controls.addSpacing(10);

// The default spacing depends on the project's unit; the field text is passed unparsed as the
// action's "Spacing" parameter.
if(RefractionProject.getInstance().usesFeet())
moveoutSpacingField.setText("5280");
else
moveoutSpacingField.setText("1000");

return controls;


}
catch(Exception e)
{
ErrorLogger.log(e);
return null;
}
}

/**
 * Loaded from optionsPath in the constructor; keys used here are "LmoOn" and "LmoVel", and the
 * axis lockers read "OffsetAxis" and "TimeAxis".
 */
protected ParamFile          branchOptions = new ParamFile();


/**
 * Has the lockers apply their settings, stores the LMO state and velocity, and writes the file to
 * optionsPath.
 */
public void saveOptions()
{
try
{
offsetAxisLocker.applySettings();
timeAxisLocker.applySettings();

// The checked state is stored only when the slider has a checkbox; the velocity is always stored.
if(lmoSlider.hasCheckBox()) branchOptions.setBoolean("LmoOn", lmoSlider.isChecked());
branchOptions.setDouble("LmoVel", lmoSlider.getValue());

branchOptions.save(optionsPath);
}
catch(Exception e)
{
ErrorLogger.log(e);
}
}

/**
 * Parsed by updatePickRadius with fallback 20 and limits 5 to 1000.
 */
protected JTextField			         pickRadiusField = new JTextField("140");
protected JCheckBox                      displayCheckBox = new JCheckBox("Display");


protected JButton                        auxButton;
protected JButton 		trendLineButton;
protected JComboBox<String>              secondaryCombo = new JComboBox<String>();
protected JComboBox<String>              tertiaryCombo  = new JComboBox<String>();


/**
 * Builds the gather-source radios, the precompute controls (Picks mode only), the bin count, the
 * pick version, the interpolation method and the interactive delay-model options.
 */
protected JComponent createGatherOptionsPanel()
{
try
{
LinearLayoutWidget controls = new LinearLayoutWidget(LinearLayoutWidget.Orientation.Vertical,0,null);

SparseGatherSet grid = RefractionProject.getInstance().getSparseGathers();

LinearLayoutWidget gatherTypeLayout = controls.addLayout(LinearLayoutWidget.Orientation.Vertical, 2, "Select type of gather type", 0);

gatherTypeLayout.addComponent(sparsePrecomputedRadio, 0);
gatherTypeLayout.addComponent(standardCmpRadio, 0);
gatherTypeLayout.addComponent(shotGatherRadio, 0);

boolean hasGrid     = grid.isAvailable() && RefractionProject.getInstance().is3D();
this.getPickOverlay().hasPicks();

this.gatherTypeGroup.add(sparsePrecomputedRadio);
this.gatherTypeGroup.add(standardCmpRadio);
this.gatherTypeGroup.add(shotGatherRadio);


if(this.displayMode == DisplayMode.Picks)
{
	// In Picks mode the sparse option means the saved pick gathers held by the pick collections
	// rather than the project's sparse gather set.
	sparsePrecomputedRadio.setText("Use precomputed pick gathers");

	GridLayoutWidget precomputeParms = controls.addGrid(3, 0);
	precomputeParms.addRow(0, new JLabel("Spacing (ft/m)"), this.precomputeSpacingField);
	precomputeParms.addRow(1, new JLabel("Radius (ft/m"), this.precomputeRadiusField);
	createGathersButton = controls.addButton("Create precomputed pick gathers", this, 0);
	removeGathersButton = controls.addButton("Remove all precomputed pick gathers", this, 0);
	controls.addComponent(progressBar, 0);
	progressBar.setMinimum(0);
	// A range of 0 to 1000 matches setProgress, which scales its percent by 10.
	progressBar.setMaximum(1000);


	getPickOverlay().load();
	// The precomputed option is selected and enabled only when saved picks exist.
	sparsePrecomputedRadio.setSelected(getPickOverlay().hasPicks());
	sparsePrecomputedRadio.setEnabled(getPickOverlay().hasPicks());
}
else
{
	// In Traces mode the sparse option depends on the project's sparse gather set being available.
	sparsePrecomputedRadio.setSelected(grid.isAvailable());
	sparsePrecomputedRadio.setEnabled(grid.isAvailable());
}

// Shot gathers become the default whenever the sparse option is not selected, so one radio is
// always selected at start.
shotGatherRadio.setSelected(!sparsePrecomputedRadio.isSelected());

sparsePrecomputedRadio.addActionListener(this);
standardCmpRadio.addActionListener(this);
shotGatherRadio.addActionListener(this);

LinearLayoutWidget comboRow    = controls.addHorizontalLayout(0, null, 0);

boolean isSpatial = RefractionProject.getInstance().is3D();

// Index 0 is one bin and index k (1 to 10) is 2k+1 bins, shown as k-by-k in 3D: index 2 reads "5 x
// 5 bins". The loaders receive the selected index, not the bin count.
LinearLayoutWidget binCountLayout = comboRow.addLayout(LinearLayoutWidget.Orientation.Horizontal, 0, "Number of bins - used if standard CMP bins", 10);
binCountCombo.addItem("1 bin");
if(isSpatial)
{
for(int ii=1; ii<11; ii++)
{
int x=2*ii+1;
String line = String.format("%d x %d bins", x, x);
binCountCombo.addItem(line);
}
}
else
{
for(int ii=1; ii<11; ii++)
{
String line = String.format("%d bins", 2*ii+1);
binCountCombo.addItem(line);
}
}

// Picks mode starts at index 2 (5 bins, or 5 x 5); Traces mode starts at a single bin.
if(this.displayMode == DisplayMode.Picks)
binCountCombo.setSelectedIndex(2);
else
binCountCombo.setSelectedIndex(0);
binCountLayout.addComponent(binCountCombo, 10);

pickVersionRow = comboRow.addLayout(LinearLayoutWidget.Orientation.Horizontal, 0, "Pick version", 10);

pickVersionCombo = new ComboStringListWrapper("FBP_User");
// Every pick-store table whose name starts with "FBP_" is offered as a pick version.
ArrayList list = RefractionProject.getInstance().getPickStore().getTablesWithPrefix("FBP_");

pickVersionCombo.setItems(list);
pickVersionCombo.getBroadcaster().addListener(this);
pickVersionRow.addComponent(pickVersionCombo, 10);

// Only Picks mode reads pick headers, so the row is hidden in Traces mode.
pickVersionRow.setVisible(this.displayMode == DisplayMode.Picks);


interpolationPanel = new RadioPanel(LinearLayoutWidget.Orientation.Horizontal, "Interpolation method",
  "Inverse-square", "Inverse-fourth");

// Index 0 is inverse-square and index 1 is inverse-fourth, matching the handling in onChange.
RefractorBranch.InterpMethod method = branchModel.getInterpMethod();
interpolationPanel.setSelectedIndex(0);
if (method == RefractorBranch.InterpMethod.InverseFourth)
interpolationPanel.setSelectedIndex(1);
interpolationPanel.getBroadcaster().addListener(this);
controls.addComponent(interpolationPanel, 0);

LinearLayoutWidget modelOptions = new LinearLayoutWidget(LinearLayoutWidget.Orientation.Vertical,0,"Current model options");
// Both controls are read only in Traces mode by refreshModel; the combo's index plus one (1 to 4)
// is the refractor whose statics are applied.
interactiveDelayCheckBox = modelOptions.addCheckBox("Apply interactive delay time model", 0, this);

modelBranchCombo = modelOptions.addComboBox("", this);
modelBranchCombo.addItem("Branch 1");
modelBranchCombo.addItem("Branch 2");
modelBranchCombo.addItem("Branch 3");
modelBranchCombo.addItem("Branch 4");

controls.addComponent(modelOptions, 0);
controls.addSpacing(10);

LayoutHelper.applyLayout(controls, -2, null, true);

return controls;

}
catch(Exception e)
{
ErrorLogger.log(e);
return null;
}
}



/**
 * Returns the project's geometry database, or null after logging a failure.
 */
protected Database getDataStore()
{
try
{
return RefractionProject.getInstance().getGeometryDatabase();
}
catch(Exception e)
{
ErrorLogger.log(e);
return null;
}
}

/**
 * Maps list index 0 to 4 to branch 1 to 5 and makes it both the drag colour and the model's
 * current branch. An empty selection (index -1) gives branch 0.
 */
@Override
public void valueChanged(ListSelectionEvent event)
{
try
{
if(ignoreSelectionEvents) return;

int iBranch = 1+branchList.getSelectedIndex();
dragHandler.colorIndex = iBranch;
branchModel.currentBranch = dragHandler.colorIndex;
refresh(true);
}
catch(Exception e)
{
ErrorLogger.log(e);
}
}

/**
 * Copies the display flag and the parsed radius into the drag handler and the model, so both use
 * the same half-width; a field reading "140" gives 140.
 */
public void updatePickRadius()
{
try
{
dragHandler.fillEnabled = displayCheckBox.isSelected();
dragHandler.halfWidth = NumberParser.parseDouble(pickRadiusField, 20.0D, 5.0D, 1000.0D);
branchModel.setShowKill(displayCheckBox.isSelected());
branchModel.setKillRadius(dragHandler.halfWidth);

}
catch(Exception e)
{
ErrorLogger.log(e);
}
}

/**
 * Handles the delay-shift combo and the result-plot combos. A combo fires events for both
 * deselection and selection, so each change runs this twice.
 */
@Override
public void itemStateChanged(ItemEvent event)
{
try
{

if(event.getSource() == delayShiftCombo)
{

// Headers are re-attached to pickGathers before shifts are recomputed with the new choice.
RefractionProject.getInstance().attachHeaders(pickGathers, true, true);
this.refreshModel();
this.updateMapDisplay();
return;
}

// Branch and type combos of one result plot both redraw only that plot.
for(int ii=0; ii<reloadButtons.size(); ii++)
{
if(event.getSource() == branchSelectCombos.get(ii))
{
updateBranchDisplay(ii);
return;
}

if(event.getSource() == displayTypeCombos.get(ii))
{
updateBranchDisplay(ii);
return;
}
}

}
catch(Exception e)
{
ErrorLogger.log(e);
}
}


/**
 * Discards the saved pick gathers, disables the precomputed option, falls back to shot gathers,
 * shows the Map tab and refreshes with a view reset.
 */
protected void removeAllGathers()
{
try
{


getPickOverlay().flush();
sparsePrecomputedRadio.setEnabled(false);
shotGatherRadio.setSelected(true);
tabbedPane.setSelectedIndex(0);
this.refresh(false);
}
catch(Exception e)
{
ErrorLogger.log(e);
}

}

/**
 * Converts a percent to the bar's 0 to 1000 scale by multiplying by 10 and truncating: 37.25
 * becomes 372.
 */
@Override
public void setProgress(double percent)
{
try
{
int    perDiv10 = (int)(10*percent);

System.out.println("setPercentDone = "+perDiv10);

progressBar.setMinimum(0);
progressBar.setMaximum(1000);

progressBar.setValue(perDiv10);
// Painting at once, rather than queuing a repaint, lets the bar update while the caller is still
// working.
progressBar.paintImmediately(0, 0, 600, 24);
}
catch(Exception e)
{
ErrorLogger.log(e);
}
}

/**
 * Messages are discarded; only numeric progress is shown.
 */
public void setMessage(String message)
{

}

/**
 * Returns the project's shared pick collections, or null after logging a failure.
 */
protected BranchPickCollections  getPickOverlay()
{
try
{
return RefractionProject.getInstance().getPickCollections();
}
catch(Exception e)
{
ErrorLogger.log(e);
return null;
}
}

/**
 * Rebuilds the saved pick gathers. Old ones are cleared, a grid is built from spacing (fallback
 * 5000, 1 to 20000) and radius (fallback 300, 1 to 10000), the pick-store session is processed
 * into it with progress reported here, and the result is unpacked and saved.
 */
protected void computePrecomputedGathers()
{
try
{

removeAllGathers();

getPickOverlay().flush();

BranchPickCollections  pickOverlay = getPickOverlay();

double spacing    = NumberParser.parseDouble(precomputeSpacingField, 5000.0, 1.0, 20000.0);
double radius     = NumberParser.parseDouble(precomputeRadiusField, 300.0, 1.0, 10000.0);

pickOverlay.buildGrid(spacing, radius);

DisplayStep step = new DisplayStep(pickOverlay);
step.process(RefractionProject.getInstance().getPickStore().getSession(), this);
pickOverlay.unpackAll();
pickOverlay.save();

// Precomputed gathers are selected only if the run produced picks; otherwise shot gathers stay
// selected.
sparsePrecomputedRadio.setEnabled(pickOverlay.hasPicks());
if(pickOverlay.hasPicks())
sparsePrecomputedRadio.setSelected(true);
else
shotGatherRadio.setSelected(true);
progressBar.setValue(0);
tabbedPane.setSelectedIndex(0);

this.refresh(false);
}
catch(Exception e)
{
ErrorLogger.log(e);
}

}


/**
 * Dispatches button, field, radio and checkbox actions by source. The first match handles the
 * event and returns.
 */
@Override
public void actionPerformed(ActionEvent event)
{
try
{
if(event.getSource() == setOffsetRangeButton)
{
resetOffsets();
return;
}
if(event.getSource() == interactiveDelayCheckBox)
{
refreshModel();
updateMapDisplay();
return;
}
if(event.getSource() == modelBranchCombo)
{
refreshModel();
updateMapDisplay();
return;
}

if(event.getSource() == copyBranchButton)
{
// Calls reassignRefractor with 1 and 2, then resetBranches clears both gathers and the selection
// so nothing stale stays on screen.
branchModel.reassignRefractor(1, 2);
resetBranches();
return;
}

// Maximum and minimum fields both route to applyOffsetRange with the column index plus one as the
// refractor number.
for(int ii=0; ii<maxOffsetFields.size(); ii++)
{
if(event.getSource() == maxOffsetFields.get(ii))
{
applyOffsetRange(ii+1);
return;
}
}

for(int ii=0; ii<minOffsetFields.size(); ii++)
{
if(event.getSource() == minOffsetFields.get(ii))
{
applyOffsetRange(ii+1);
return;
}
}

for(int ii=0; ii<clearOffsetButtons.size(); ii++)
{
if(event.getSource() == clearOffsetButtons.get(ii))
{
clearBranchOffsets(ii+1);
return;
}
}


if(event.getSource() == removeGathersButton)
{
removeAllGathers();
return;
}

// A new gather source only rebuilds the basemap layers; gathers reload on the next basemap click.
if(event.getSource() == sparsePrecomputedRadio
|| event.getSource() == shotGatherRadio
|| event.getSource() == standardCmpRadio)
{
this.rebuildLayers(false);
return;
}

if(event.getSource() == createGathersButton)
{
computePrecomputedGathers();
return;
}

// Redraws both result plots, the same as pressing each plot's reload button.
if(event.getSource() == reloadAllButton)
{
for(int ii=0; ii<reloadButtons.size(); ii++)
updateBranchDisplay(ii);
return;
}

for(int ii=0; ii<reloadButtons.size(); ii++)
{
if(event.getSource() == reloadButtons.get(ii))
{
updateBranchDisplay(ii);
return;
}

}

if(event.getSource() == this.displayCheckBox || event.getSource() == this.pickRadiusField)
{
updatePickRadius();
updateMapDisplay();
return;
}

if(event.getSource() == trendLineButton)
{
// Only an explicit OK continues; cancel or closing the dialog leaves the trend lines untouched.
int    answer = JOptionPane.showConfirmDialog(this, "Okay to overwrite user-defined trend lines?", "Confirm overwrite trend lines", JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE, null);
if(answer != JOptionPane.OK_OPTION) return;

Action_ComputeMoveoutTrends action = new Action_ComputeMoveoutTrends();
action.parameters.setString("PickVersion", pickVersionName);
action.parameters.setString("Spacing", moveoutSpacingField.getText());
RefractionProject.getInstance().runAction(action);

return;
}
// Clears every branch in the model and redraws with a view reset.
if(event.getSource() == removeAllButton)
{
branchModel.clearBranches();
this.refresh(false);
return;
}
}
catch(Exception e)
{
ErrorLogger.log(e);
}
}

/**
 * ParameterListener callback; only the LMO slider reacts, by recomputing shifts and redrawing the
 * offset-time plot.
 */
@Override
public void onChanged(Object source)
{
try
{

if(source == lmoSlider)
{
refreshModel();
updateMapDisplay();
}

}
catch(Exception e)
{
ErrorLogger.log(e);
}
}

/**
 * Does nothing here; it is protected so that a subclass can act when the add-branch handler fires.
 */
protected void onBranchAdded()
{
}


/**
 * Receives broadcaster notifications from the combos, panels, sequence, plot handlers and axis
 * lockers, and updates the model and plots for each source.
 */
@Override
public void onChange(Object source, Object body)
{
try
{

if(source == colorByCombo)
{
// A new colour choice rebuilds the basemap layers while keeping the current view.
rebuildLayers(true);
return;
}

if(source == addBranchHandler)
{
onBranchAdded();
return;
}



// Changing the interpolation method changes the results the model returns, so both result plots
// are redrawn.
if(source == interpolationPanel)
{
RefractorBranch model = this.branchModel;

if(interpolationPanel.getSelectedIndex() == 0)
model.setInterpMethod(RefractorBranch.InterpMethod.InverseSquare);
else if(interpolationPanel.getSelectedIndex() == 1)
model.setInterpMethod(RefractorBranch.InterpMethod.InverseFourth);
for(int ii=0; ii<reloadButtons.size(); ii++)
updateBranchDisplay(ii);
return;
}


if(source == displayOptionsWidget)
{
updateMapDisplay();
return;
}


if(source == sequenceHandler
&& body instanceof EnsembleSource.EnsembleEvent)
{
EnsembleSource.EnsembleEvent event = (EnsembleSource.EnsembleEvent)body;
// Only sequence edits reprocess the gather; other ensemble events are ignored.
if(event.kind == EnsembleSource.ChangeEvent.SequenceModified)
{
refreshModel();
updateMapDisplay();
}
}

// The model's own notifications are ignored here.
if(source == branchModel)
{
return;
}
if(source == pickVersionCombo)
{
// Switching pick version changes the header column refreshModel reads, so shifts are recomputed
// before redrawing.
pickVersionName = pickVersionCombo.getSelectedString();
refreshModel();
updateMapDisplay();
}

if(source == dragHandler)
{
double startY;
double endY;

// While a drag is in progress only the plot repaints; the model changes when the drag ends.
if(dragHandler.tracking)
{
branchDisplay.getWidget().repaint();
return;
}

if(dragHandler.valid)
{
// with the interactive delay model applied, the trace time shifts are removed from the dragged times
if(delayModelApplied)
{
// With a start trace shift of -25 and a dragged early time of -40, the stored start time is -40 -
// (-25) = -15.
Trace startTrace = pickGathers.findTrace(dragHandler.earlyX);
Trace endTrace   = pickGathers.findTrace(dragHandler.lateX);

float startShift   = startTrace.getData().getTimeShift();
float endShift     = endTrace.getData().getTimeShift();

startY = dragHandler.earlyY - startShift;
endY   = dragHandler.lateY   - endShift;

branchModel.setBranchEntry(dragHandler.colorIndex, dragHandler.earlyX, dragHandler.lateX, startY, endY);
}
else
branchModel.setBranchEntry(dragHandler.colorIndex, dragHandler.earlyX, dragHandler.lateX, dragHandler.earlyY, dragHandler.lateY);
}

// Runs after every finished drag, valid or not, so that shifts, plots, fields and result maps
// match the model.
refreshModel();
refresh(true);
locationPlot.getWidget().repaint();

for(int ii=0; ii<reloadButtons.size(); ii++)
updateBranchDisplay(ii);

}

if(source == keyboardHandler)
{
int iKey = keyboardHandler.keyCode;

// keys 1 to 5 select the current branch
if(iKey >= KeyEvent.VK_1 && iKey <= KeyEvent.VK_5)
{
// The branch number is set before applyLmoForBranch, which reads branchVelocities at that index.
dragHandler.colorIndex = iKey-KeyEvent.VK_1 + 1;

this.applyLmoForBranch();
branchModel.currentBranch = dragHandler.colorIndex;

updateMapDisplay();

// The flag keeps valueChanged from running its own refresh for this programmatic selection.
ignoreSelectionEvents = true;
branchList.setSelectedIndex(dragHandler.colorIndex-1);
ignoreSelectionEvents = false;
}

// These keys only act when the sparse option is selected; loadNextGather and loadPreviousGather
// return early otherwise.
if(iKey == KeyEvent.VK_SPACE) this.loadNextGather();
if(iKey == KeyEvent.VK_RIGHT) this.loadNextGather();
if(iKey == KeyEvent.VK_LEFT)  this.loadPreviousGather();

// Runs for every key press, not only for branch keys.
refreshOffsetFields();
}

if(source == removeBranchHandler)
{
if(removeBranchHandler.keyCode == KeyEvent.VK_R)
{
// Removes the branch location nearest the cursor and empties pickGathers, so the offset-time plot
// shows nothing until the next click.
branchModel.removeNearestLocation(removeBranchHandler.mouseX, removeBranchHandler.mouseY);
locationPlot.getWidget().repaint();
pickGathers.reset(false);
updateMapDisplay();
}
return;
}

if(source == mouseHandler)
{
rebuildGathers();
return;
}

// A changed axis lock only needs a redraw with the new limits.
if(source == offsetAxisLocker || source == timeAxisLocker)
{
this.updateMapDisplay();
return;
}

}
catch(Exception e)
{
ErrorLogger.log(e);
}
}


/**
 * Used for 2D projects in Picks mode. It selects or adds the branch location for the click, then
 * loads a CMP gather for the grid cell at that location (both CMP options) or the nearest shot
 * into pickGathers.
 */
public void buildPickGathers()
{
try
{
double minSeparation = NumberParser.parseDouble(minSeparationField, 2000.0, 25.0, 20000.0);


branchModel.selectLocation(mouseHandler.worldX, mouseHandler.worldY, minSeparation);
// Coordinates come from the selected location, which may differ from the clicked point.
double xValue = branchModel.getSelectedLocation().locationX;
double yValue = branchModel.getSelectedLocation().locationY;


if(standardCmpRadio.isSelected() || sparsePrecomputedRadio.isSelected())
{
int cmpIndex = RefractionProject.getInstance().getGridDefinition().toCell(xValue, yValue);
int binCount0  = binCountCombo.getSelectedIndex();
RefractionProject.getInstance().loadCdpGather(pickGathers, cmpIndex, binCount0, false);
}
else
{
pickGathers.reset(true);
RefractionProject.getInstance().getShotTable().findNearest(xValue, yValue);
int shotIndex = RefractionProject.getInstance().getShotTable().nearestIndex;
RefractionProject.getInstance().loadShot(pickGathers, shotIndex, false);
}

}
catch(Exception e)
{
ErrorLogger.log(e);
}

}

/**
 * Same as buildPickGathers but fills precomputedGathers with the final flag true; used for 2D
 * projects in Traces mode, where refreshModel copies the result into pickGathers.
 */
public void buildAlternateGathers()
{
try
{
double minSeparation = NumberParser.parseDouble(minSeparationField, 2000.0, 25.0, 20000.0);


branchModel.selectLocation(mouseHandler.worldX, mouseHandler.worldY, minSeparation);
double xValue = branchModel.getSelectedLocation().locationX;
double yValue = branchModel.getSelectedLocation().locationY;


if(standardCmpRadio.isSelected() || sparsePrecomputedRadio.isSelected())
{
int cmpIndex = RefractionProject.getInstance().getGridDefinition().toCell(xValue, yValue);
int binCount0  = binCountCombo.getSelectedIndex();
RefractionProject.getInstance().loadCdpGather(precomputedGathers, cmpIndex, binCount0, true);
}
else
{
precomputedGathers.reset(true);
RefractionProject.getInstance().getShotTable().findNearest(xValue, yValue);
int shotIndex = RefractionProject.getInstance().getShotTable().nearestIndex;
RefractionProject.getInstance().loadShot(precomputedGathers, shotIndex, true);
}

}
catch(Exception e)
{
ErrorLogger.log(e);
}

}

/**
 * Used for 3D projects in Picks mode. It tries the saved pick gather nearest the click, then a
 * standard CMP inline/crossline gather, and falls back to the nearest shot gather when neither was
 * loaded.
 */
public void buildPrecomputedGathers()
{
try
{
double minSeparation = NumberParser.parseDouble(minSeparationField, 2000.0, 25.0, 20000.0);

boolean  hasGather = false;
if(sparsePrecomputedRadio.isSelected() && getPickOverlay().hasPicks())
{
// Uses the click's mouse coordinates, not its world coordinates, and moves the branch location to
// the overlay's selected point.
hasGather = getPickOverlay().selectNearestPick(pickGathers, mouseHandler.mouseX, mouseHandler.mouseY);
branchModel.selectLocation(getPickOverlay().selectedX, getPickOverlay().selectedY, minSeparation);
}


if(standardCmpRadio.isSelected())
{
hasGather = true;
branchModel.selectLocation(mouseHandler.worldX, mouseHandler.worldY, minSeparation);
double xValue = branchModel.getSelectedLocation().locationX;
double yValue = branchModel.getSelectedLocation().locationY;

Grid grid = RefractionProject.getInstance().getGrid();
grid.locate(xValue, yValue);

int binCount0  = binCountCombo.getSelectedIndex();
RefractionProject.getInstance().loadInlineCrossline(pickGathers, grid.inlineIndex, grid.crosslineIndex, binCount0, false);
}

// Also reached when the sparse option is on but no pick gather was found, so a shot gather always
// replaces an empty result.
if(!hasGather)
{
branchModel.selectLocation(mouseHandler.worldX, mouseHandler.worldY, minSeparation);
double xValue = branchModel.getSelectedLocation().locationX;
double yValue = branchModel.getSelectedLocation().locationY;
pickGathers.reset(true);
RefractionProject.getInstance().getShotTable().findNearest(xValue, yValue);
int shotIndex = RefractionProject.getInstance().getShotTable().nearestIndex;
RefractionProject.getInstance().loadShot(pickGathers, shotIndex, false);
}

}
catch(Exception e)
{
ErrorLogger.log(e);
}
}

/**
 * Prepares a gather just loaded from the sparse set: attaches headers, sorts by offset, centres
 * the basemap on the set's selected point and selects a branch location there with a fixed
 * separation of 100.
 */
protected void applyGatherBounds()
{
try
{
SparseGatherSet    grid = RefractionProject.getInstance().getSparseGathers();
RefractionProject.getInstance().attachHeaders(precomputedGathers, true, true);
RefractionProject.getInstance().sortByOffset(precomputedGathers);
locationPlot.getWidget().getTransform().setCenterX(grid.selectedX);
locationPlot.getWidget().getTransform().setCenterY(grid.selectedY);

branchModel.selectLocation(grid.selectedX, grid.selectedY, 100.0);
}
catch(Exception e)
{
ErrorLogger.log(e);
}
}

/**
 * Steps to the next sparse gather into precomputedGathers, which refreshModel copies into the
 * displayed set only in Traces mode.
 */
protected void loadNextGather()
{
try
{
if(!sparsePrecomputedRadio.isSelected()) return;
SparseGatherSet    grid = RefractionProject.getInstance().getSparseGathers();
grid.loadNext(precomputedGathers);
applyGatherBounds();
this.refreshModel();
updateMapDisplay();
locationPlot.getWidget().repaint();
}
catch(Exception e)
{
ErrorLogger.log(e);
}

}


protected void loadPreviousGather()
{
try
{
if(!sparsePrecomputedRadio.isSelected()) return;
SparseGatherSet    grid = RefractionProject.getInstance().getSparseGathers();
grid.loadPrevious(precomputedGathers);
applyGatherBounds();
this.refreshModel();
updateMapDisplay();
locationPlot.getWidget().repaint();
}
catch(Exception e)
{
ErrorLogger.log(e);
}

}

/**
 * Used for 3D projects in Traces mode. It loads into precomputedGathers the nearest sparse gather,
 * the nearest shot, or a standard CMP inline/crossline gather, in that order of radio checks.
 */
public void buildCurrentGathers()
{
try
{
double minSeparation = NumberParser.parseDouble(minSeparationField, 2000.0, 25.0, 20000.0);


if(sparsePrecomputedRadio.isSelected())
{
SparseGatherSet    grid = RefractionProject.getInstance().getSparseGathers();
grid.loadNearest(mouseHandler.worldX, mouseHandler.worldY, precomputedGathers);
applyGatherBounds();
// applyGatherBounds has already selected the branch location, so the click-based selection below
// is skipped.
return;
}

branchModel.selectLocation(mouseHandler.worldX, mouseHandler.worldY, minSeparation);
double xValue = branchModel.getSelectedLocation().locationX;
double yValue = branchModel.getSelectedLocation().locationY;

if(shotGatherRadio.isSelected())
{
precomputedGathers.reset(true);
RefractionProject.getInstance().getShotTable().findNearest(xValue, yValue);
int iShotIndex = RefractionProject.getInstance().getShotTable().nearestIndex;
RefractionProject.getInstance().loadShot(precomputedGathers, iShotIndex, true);

return;
}

Grid    grid = RefractionProject.getInstance().getGrid();
grid.locate(xValue, yValue);
int    binCount  = binCountCombo.getSelectedIndex();
RefractionProject.getInstance().loadInlineCrossline(precomputedGathers, grid.inlineIndex, grid.crosslineIndex, binCount, true);
}

catch(Exception e)
{
ErrorLogger.log(e);
}

}

/**
 * Clears both gather sets, loads a new one through the builder chosen by project dimension and
 * display mode, then updates fields, shifts and plots. refreshModel must come before
 * updateMapDisplay, which draws the shifted values.
 */
public void rebuildGathers()
{
try
{
pickGathers.reset(false);
precomputedGathers.reset(false);

if(RefractionProject.getInstance().is3D() )
{
if(displayMode == BranchAssignmentWidget.DisplayMode.Picks)
this.buildPrecomputedGathers();
else

this.buildCurrentGathers();
}
else
{
if(displayMode == BranchAssignmentWidget.DisplayMode.Picks)
this.buildPickGathers();
else
this.buildAlternateGathers();
}

this.refreshOffsetFields();
this.refreshModel();
updateMapDisplay();
locationPlot.getWidget().repaint();
}
catch(Exception e)
{
ErrorLogger.log(e);
}
}

/**
 * With per-branch LMO enabled, puts the current branch's stored velocity on the slider if it is
 * above 100, then recomputes shifts. A stored 4500 for branch 2 sets the slider to 4500.
 */
protected void applyLmoForBranch()
{
try
{
if(lmoBranchCheckBox.isSelected() && branchVelocities[dragHandler.colorIndex] > 100.0)
lmoSlider.setValue(branchVelocities[dragHandler.colorIndex]);
refreshModel();
}
catch(Exception e)
{
ErrorLogger.log(e);
}
}

/**
 * True only when refreshModel's last Traces-mode pass applied the interactive refractor statics;
 * the drag handler then removes trace time shifts from dragged times.
 */
protected boolean delayModelApplied = false;

/**
 * Recomputes the displayed times from the current gather, LMO velocity and delay-shift choice.
 * Picks mode writes shifted picks into shiftedPickKey; Traces mode sets trace time shifts or
 * applies statics. It also configures dragHandler and branchModel to match.
 */
protected void refreshModel()
{
try
{
// Cleared on every pass, so a result from an earlier gather never carries over.
delayModelApplied = false;

if(displayMode == DisplayMode.Traces)
{
pickGathers.copyFrom(precomputedGathers);

if(sequenceHandler != null)
pickGathers = sequenceHandler.process(pickGathers);
}

// An empty gather leaves the previous drag and model settings as they were.
if(pickGathers.size() < 1) return;


// Column index used for the shifted picks in the Picks-mode loop below.
int shiftedIndex  = pickGathers.getHeaders().addField("Trace", shiftedPickKey, DataType.Float);
int offsetIndex   = pickGathers.getHeaders().findField("Trace", "Offset");


double refractorVelocity = lmoSlider.getValue();
// Slots below 10 (including -9999), or every slot when per-branch LMO is off, take the slider
// velocity. With the option on, slider 3000, branch 2 at 4500 and branch 3 unset, branch 2 keeps
// 4500 and branch 3 becomes 3000.
for(int ii=0; ii<branchVelocities.length; ii++)
if(branchVelocities[ii] < 10.0 || !lmoBranchCheckBox.isSelected())
branchVelocities[ii] = refractorVelocity;
// The current branch always takes the slider value, so a later branch switch recalls it.
branchVelocities[dragHandler.colorIndex] = refractorVelocity;

boolean  applyLmo = lmoSlider.isChecked();

dragHandler.extrapolate = false;
dragHandler.timeScale   = refractorVelocity;
branchModel.useOffsetCorrection = false;
branchModel.ignoreDelayTimes = false;
branchModel.referenceVelocity = refractorVelocity;

int    shiftSelectMethod = delayShiftCombo.getSelectedIndex();

if(displayMode == DisplayMode.Picks)
{
dragHandler.extrapolate = applyLmo;
branchModel.useOffsetCorrection = applyLmo;

int    pickIndex = pickGathers.getHeaders().findField("Trace", pickVersionName);
for(int ii=0; ii<pickGathers.size(); ii++)
{
DataRow  header  = pickGathers.getTrace(ii).getHeader();
double    offset  = header.getDouble(offsetIndex);
float     pick    = header.getFloat(pickIndex);

// linear moveout: offset / velocity, in milliseconds
if(applyLmo) pick -= (float)(1000.0*offset / refractorVelocity);
// With LMO at 3000 and an offset of 1500, 500 ms is removed, so a pick of 620 is stored as 120.
header.setFloat(shiftedIndex, pick);
}

if(shiftSelectMethod == 1)
{
  int iRefractor = this.branchModel.getMaxRefractor();
// Branch statics need at least one defined refractor; otherwise the picks keep only the LMO shift.
if(iRefractor >= 1)
{
branchModel.assignTraceRefractors(pickGathers, "Branch");
branchModel.addDelayTimeStaticsByBranch(pickGathers, shiftedPickKey, "Branch");
}
}

if(shiftSelectMethod >= 2)
{
// Combo index 2 to 6 becomes branch 1 to 5 through the minus one.
branchModel.addDelayTimeStatics(pickGathers, shiftedPickKey, shiftSelectMethod-1);
}

}
else
{
boolean   useInteractiveModel = interactiveDelayCheckBox.isSelected();

if(useInteractiveModel)
{
int    iRefractor = 1+modelBranchCombo.getSelectedIndex();
// The return value shows whether statics were applied; when they were, the model also ignores
// delay times and LMO is switched off below.
delayModelApplied = branchModel.applyRefractorStatics(pickGathers, iRefractor);
branchModel.ignoreDelayTimes = delayModelApplied;
}

dragHandler.extrapolate = applyLmo && !delayModelApplied;
branchModel.useOffsetCorrection = applyLmo && !delayModelApplied;

// Time shifts are written only when LMO is on and the interactive model was not applied. Otherwise
// each trace keeps whatever shift it already had.
for(int ii=0; ii<pickGathers.size(); ii++)
{

TraceData t = pickGathers.getTrace(ii).getData();
if(applyLmo && !delayModelApplied)
t.setTimeShift(0.0f-(float)(1000.0*pickGathers.getTrace(ii).getHeader().getDouble(offsetIndex) / refractorVelocity));
}

// Branch-based statics run only when the interactive-model checkbox is off, even if the
// interactive model applied nothing.
if(!useInteractiveModel && shiftSelectMethod == 1)
{
  int iRefractor = this.branchModel.getMaxRefractor();
if(iRefractor >= 1)
{
branchModel.assignTraceRefractors(pickGathers, "Branch");
branchModel.applyDelayTimeStaticsByBranch(pickGathers, "Branch");
}
}


if(!useInteractiveModel && shiftSelectMethod >= 2)
{
branchModel.applyDelayTimeStatics(pickGathers, shiftSelectMethod-1);
}
}
}
catch(Exception e)
{
ErrorLogger.log(e);
}
}
/**
 * Picks draws pick headers as symbols; Traces draws processed traces.
 */
public static enum DisplayMode {
   Picks, Traces
}

/**
 * Empties both gathers and the location selection, clears the offset-time plot and rebuilds the
 * basemap with a view reset.
 */
public void resetBranches()
{
try
{
pickGathers.reset(false);
precomputedGathers.reset(false);
branchModel.clearSelection();
updateMapDisplay();

rebuildLayers(false);
}
catch(Exception e)
{
ErrorLogger.log(e);
}
}


/**
 * Redraws the offset-time plot rather than the basemap: a pick or trace layer, a fixed range
 * element, the branch overlay, axis locks and the plot handlers.
 */
protected void updateMapDisplay()
{
try
{
Java2D_Widget widget = branchDisplay.getWidget();

widget.clearElements();
widget.clearEventHandlers();

// An empty gather returns with no handlers attached, so drags and keys in the plot do nothing
// until a gather loads.
if(pickGathers.size() < 1)
{
widget.resetView();
return;
}

if(this.displayMode == BranchAssignmentWidget.DisplayMode.Picks)
{
pickLayer.minThreshold = -1000.0;
// Offset goes on X and the shifted pick on Y, so refreshModel must have filled shiftedPickKey
// first.
pickLayer.setEnsemble(pickGathers);
pickLayer.setXHeader("Trace", "Offset");
pickLayer.setYHeader("Trace", shiftedPickKey);
pickLayer.symbolSize = 5;
pickLayer.symbolColor = Color.BLACK;
pickLayer.symbolShape = MarkerShape.Plus;
pickLayer.colorByValue = false;
widget.addElement(pickLayer, -9999);
}
else
{
// Display options are applied on every redraw, so option changes only need this method.
traceLayer.setDataSet(pickGathers);
displayOptionsWidget.applyOptions(traceLayer);
widget.addElement(traceLayer, -9999);
}

axisRange.hasFirstRange = true;
axisRange.minA = -200.0;
axisRange.maxA = 0.0;
axisRange.hasSecondRange = true;
axisRange.minB = -100.0;
axisRange.maxB = 0.0;
widget.addElement(this.axisRange, -9999);

  widget.addElement(branchModel, RefractorBranch.PlotType.Branch.ordinal());

widget.getTransform().lockXAxis(offsetAxisLocker.isLocked(), offsetAxisLocker.getMin(), offsetAxisLocker.getMax());
widget.getTransform().lockYAxis(timeAxisLocker.isLocked(), timeAxisLocker.getMin(), timeAxisLocker.getMax());
widget.getTransform().setLayerType(LayerType.Inverted);
// The view is reset after the locks so that locked axes use their fixed limits and the others fit
// the data.
widget.resetView();

// Handlers are cleared again before they are added, so each is attached exactly once per redraw.
widget.clearEventHandlers();
widget.updateDrag();
widget.addEventHandler(dragHandler);
widget.addEventHandler(keyboardHandler);

}
catch(Exception e)
{
ErrorLogger.log(e);
}
}


/**
 * Created in createLocationControls and attached to the basemap by each rebuildLayers call.
 */
protected ClickConsumer    mouseHandler;
protected CursorTrackHandler removeBranchHandler;
protected MouseMoveHandler addBranchHandler;

/**
 * Rebuilt on every rebuildLayers call; null when the chosen colour column is absent from that
 * table.
 */
protected PointLayer               shotLayer = null;
protected PointLayer               receiverLayer = null;

/**
 * Rebuilds the basemap: shot and receiver points coloured by the chosen column, the pick overlay
 * or sparse gather positions for the current mode and radio, and the branch locations. keepView
 * preserves the current zoom and pan.
 */
protected void rebuildLayers(boolean keepView)
{
try
{
Java2D_Widget widget = locationPlot.getWidget();

widget.clearElements();
widget.clearEventHandlers();


// Locking the transform keeps the added elements from changing the view; it is unlocked below in
// both cases.
if(keepView) widget.getTransform().lock();

boolean showShot     = true;
boolean showReceiver = true;

shotLayer       = null;
receiverLayer   = null;

// Index 0 ("Gray") draws every point light gray; other choices draw labelled layers only for the
// tables that have that column.
if(colorByCombo.getSelectedIndex() < 1)
{
shotLayer       = SurveyTools.createPointLayer("Shot");
receiverLayer   = SurveyTools.createPointLayer("Receiver");
shotLayer.color = Color.LIGHT_GRAY;
receiverLayer.color = Color.LIGHT_GRAY;
}
else
{
String name = colorByCombo.getSelectedString();
if(RefractionProject.getInstance().getShotTable().hasColumn(name))
shotLayer       = SurveyTools.createLabelledPointLayer("Shot",     name);
if(RefractionProject.getInstance().getReceiverTable().hasColumn(name))
receiverLayer   = SurveyTools.createLabelledPointLayer("Receiver", name);
}

if(shotLayer != null && showShot) widget.addElement(shotLayer, -9999);
if(receiverLayer != null && showReceiver) widget.addElement(receiverLayer, -9999);

// Picks mode shows the saved pick gathers only when the precomputed option is selected and picks
// exist.
if(displayMode == DisplayMode.Picks && getPickOverlay() != null && sparsePrecomputedRadio.isSelected() && getPickOverlay().hasPicks())
widget.addElement(getPickOverlay(), -9999);

// Traces mode shows the sparse gather positions when that option is selected and the set is not
// empty.
if(displayMode == DisplayMode.Traces && sparsePrecomputedRadio.isSelected())
{
SparseGatherSet    grid = RefractionProject.getInstance().getSparseGathers();
if(grid.size() > 0)
widget.addElement(new PointSeries(grid), -9999);
}

widget.addElement(branchModel, RefractorBranch.PlotType.Map.ordinal());

if(keepView)
widget.repaint();
else
{
widget.getTransform().setLayerType(LayerType.Basemap);
widget.resetView();
}

widget.getTransform().unlock();
// Handlers are cleared and re-added last, so each of the three handlers is attached exactly once.
widget.clearEventHandlers();
widget.updateDrag();
widget.addEventHandler(mouseHandler);
widget.addEventHandler(removeBranchHandler);
widget.addEventHandler(addBranchHandler);
}
catch(Exception e)
{
ErrorLogger.log(e);
}
}
}
