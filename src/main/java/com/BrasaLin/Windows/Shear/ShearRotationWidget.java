/*
 * Builds a split pane. Its left tabs pick the P, H1 and H2 SEG-Y files and the dictionary, edit
 * the processing flow, set display options and show hodograms; its right side is a stacked trace
 * display with trace window controls. A change to any file widget reaches onChange, which calls
 * refreshFileStatus to reopen the files, save their paths to RotateShear.xml in the project folder
 * and check that all three are valid with equal trace counts. Slider, field, flow and display
 * option changes all lead to updateRotation, which pushes the angles into the shared model and
 * redraws rows 0 to 3 and the hodograms. The Create button writes the rotated file through the
 * model.
 */
package com.BrasaLin.Windows.Shear;

import com.PecosCore.Data.ParamFile;
import com.PecosCore.Windows.Shared.GridLayoutWidget;
import com.PecosCore.Windows.Shared.LinearLayoutWidget;
import com.PecosCore.util.ActionBroadcaster;
import com.PecosCore.util.AppContext;
import com.PecosCore.util.ErrorLogger;
import com.PecosCore.ensemble.processing.EnsembleSource;
import com.PecosCore.util.FileDialogs;
import com.PecosCore.util.LayoutHelper;
import com.PecosCore.util.NumberParser;
import com.BrasaLin.Windows.ApplicationFrames.Numbered;
import com.BrasaLin.Windows.Ensemble.Sequence.Sequence_MainWidget;
import com.BrasaLin.Windows.Java2D.Ensemble.Java2D_EnsembleDisplayOptionsWidget;
import com.BrasaLin.Windows.Java2D.Ensemble.Java2D_VertStackedEnsembleDisplayWidget;
import com.BrasaLin.Windows.Java2D.Java2D_AxisLocker;
import com.BrasaLin.Windows.Shared.FileWidget;
import com.BrasaLin.survey.RefractionProject;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.JSlider;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Listens as ChangeListener2 for file, flow, option and axis-lock changes, as ActionListener for
 * text fields and buttons, as ItemListener for the header combos and as ChangeListener for the
 * slider.
 */
public class ShearRotationWidget extends JSplitPane implements ActionBroadcaster.ChangeListener2, Numbered, ActionListener, ItemListener, ChangeListener
{
    protected FileWidget pFileWidget;
	protected FileWidget h1FileWidget;
	protected FileWidget h2FileWidget;

	protected FileWidget dictFileWidget;
	/**
	 * Orientations in degrees; updateRotation parses them and converts them to radians for the
	 * model.
	 */
	protected JTextField h1AngleField = new JTextField("90");
	protected JTextField h2AngleField = new JTextField("0");
    protected JLabel pStatusLabel = new JLabel("", JLabel.CENTER);
	protected JLabel h1StatusLabel = new JLabel("", JLabel.CENTER);
	protected JLabel h2StatusLabel = new JLabel("", JLabel.CENTER);

	protected JLabel dictStatusLabel = new JLabel("", JLabel.CENTER);

	protected JLabel validityLabel = new JLabel("", JLabel.CENTER);

	protected ShearRotationModel model = new ShearRotationModel();

	protected String settingsPath = "";
	protected ParamFile settings = new ParamFile();

	protected Sequence_MainWidget flowWidget;

	// display tab
	protected JComboBox<String> textHeaderCombo;
	protected JComboBox<String> plotHeaderCombo;

	protected Java2D_EnsembleDisplayOptionsWidget ensembleOptions;
	protected Java2D_VertStackedEnsembleDisplayWidget stackedDisplay;
	/**
	 * The display is built with stackSize rows but shows visibleStacks; the model fills rows 0 to
	 * 3 with P, H1, H2 and the rotated set.
	 */
	protected int stackSize = 6;
	protected int visibleStacks = 4;

	/**
	 * One-based first trace of the display window, matching the slider's range of 1 to the trace
	 * count.
	 */
	protected JTextField firstTraceField = new JTextField("1");
	protected JTextField traceCountField = new JTextField("100");
	protected JSlider traceSlider = new JSlider();

	/**
	 * When true, stateChanged ignores slider events.
	 */
	protected boolean syncingSlider = false;
	protected Java2D_AxisLocker axisLock;

	/**
	 * Each hodogram compares the first trace of two processed windows; their range follows the
	 * axis lock.
	 */
	protected HodogramWidget hodogramPH1;
	protected HodogramWidget hodogramPH2;
	protected HodogramWidget hodogramH1H2;

	// export progress
	protected JTextField exportPathField = new JTextField("");
	/**
	 * Both buttons are replaced in createFilePanel by those that addButton returns, and
	 * actionPerformed compares event sources against those replacements.
	 */
	protected JButton browseButton = new JButton("Export");
	protected JButton exportButton = new JButton("Export");

	protected JProgressBar progressBar = new JProgressBar();


    public ShearRotationWidget()
    {
        super(JSplitPane.HORIZONTAL_SPLIT);
        try
        {
            // Settings live in the project folder, so each project keeps its own file paths and
            // angles.
            settingsPath = RefractionProject.getInstance().getProjectPath() + "/RotateShear.xml";
            settings.load(settingsPath);

            // left side
            JComponent leftTabs = createLeftTabs();

            this.setLeftComponent(leftTabs);

            // right side
            JComponent rotationTabs = createRotationTabs();

            this.setRightComponent(rotationTabs);

            pFileWidget.setPath(settings.getString("SEGYP", ""));
            h1FileWidget.setPath(settings.getString("SEGYH1", ""));
			h2FileWidget.setPath(settings.getString("SEGYH2", ""));

			dictFileWidget.setPath(settings.getString("SEGYMAP", ""));
			h1AngleField.setText(settings.getString("H1ANGLE", "90"));
			h2AngleField.setText(settings.getString("H2ANGLE", "0"));

            // Runs only after both sides exist, since it writes to stackedDisplay.
            refreshFileStatus();

            // Flow changes arrive in onChange with the sequence as source.
            model.sequenceProcessor.addListener(this);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

	protected JComponent createRotationTabs()
	{
		try
		{
	        JTabbedPane pane = new JTabbedPane();

	        pane.addTab("PH1,PH2 ==> PH rotation", createRotationPanel());

	        return pane;
		}
		catch(Exception e)
		{
        	e.printStackTrace();
        	return null;
		}
	}

	protected JComponent createRotationPanel()
	{
		try
		{
			LinearLayoutWidget root = LinearLayoutWidget.create(0, null);

	        LinearLayoutWidget row = root.addVerticalPanel(0, null, 0);
			row.addComponent(new JLabel("Count"), 0);
			row.addComponent(traceCountField, 2);
			row.addComponent(new JLabel("First"), 0);
			row.addComponent(firstTraceField, 2);
			row.addComponent(traceSlider, 7);

			firstTraceField.addActionListener(this);
			traceCountField.addActionListener(this);
			traceSlider.addChangeListener(this);

			stackedDisplay = new Java2D_VertStackedEnsembleDisplayWidget(stackSize);
	        stackedDisplay.setVisibleRows(visibleStacks);

			// Row 0 starts with one plot-header slot, matching the default combo selection of one.
			stackedDisplay.setVisiblePlotCount(0, 1);
	        // ensembleOptions was created earlier by createDisplayPanel, through createLeftTabs.
	        stackedDisplay.setOptionsWidget(ensembleOptions);

			root.addComponent(stackedDisplay, 10);

			return root;
		}
		catch(Exception e)
		{
        	e.printStackTrace();
        	return null;
		}
	}

    protected JComponent createLeftTabs()
    {
        try
        {
            JTabbedPane pane = new JTabbedPane();

            pane.addTab("Files", createFilePanel());

			flowWidget = new Sequence_MainWidget("ShearRotate", EnsembleSource.RunMode.Interactive);
			// The model runs every component through this flow's sequence.
			model.sequenceProcessor = flowWidget.getSequence();

			pane.addTab("Flow", flowWidget);

			pane.addTab("Display", createDisplayPanel());

			pane.addTab("Hodograms", createHodogramPanel());

            return pane;
        }
        catch(Exception e)
        {
            e.printStackTrace();
            return null;
        }

    }

	protected JComponent createHodogramPanel()
	{
		try
		{
			LinearLayoutWidget root = LinearLayoutWidget.create(JSplitPane.VERTICAL_SPLIT, null);

			hodogramPH1 = new HodogramWidget();
			hodogramPH2 = new HodogramWidget();
			hodogramH1H2 = new HodogramWidget();

			root.addComponent(hodogramPH1, 5);
			root.addComponent(hodogramPH2, 5);
			root.addComponent(hodogramH1H2, 5);

			return root;
		}
		catch(Exception e)
		{
			e.printStackTrace();
			return null;
		}
	}

    protected JComponent createDisplayPanel()
    {
        try
        {
            LinearLayoutWidget root = LinearLayoutWidget.create(JSplitPane.VERTICAL_SPLIT, null);

            ensembleOptions = new Java2D_EnsembleDisplayOptionsWidget("Trace display options");
            // Option changes come back through onChange and trigger updateRotation.
            ensembleOptions.getChangeNotifier().addListener(this);

            root.addComponent(ensembleOptions, 0);

            textHeaderCombo = new JComboBox<String>();
            // Index 0 is "None" and index n means n headers, so itemStateChanged uses the selected
            // index directly as the count; the default is one.
            textHeaderCombo.addItem("None");

            for (int i = 1; i < 5; ++i)
                textHeaderCombo.addItem(Integer.toString(i));

            textHeaderCombo.setSelectedIndex(1);
            textHeaderCombo.addItemListener(this);

            plotHeaderCombo = new JComboBox<String>();
            plotHeaderCombo.addItem("None");

            for (int i = 1; i <= 4; ++i)
                plotHeaderCombo.addItem(String.format("%d", i));

            plotHeaderCombo.setSelectedIndex(1);
            plotHeaderCombo.addItemListener(this);

            GridLayoutWidget headerOptions = new GridLayoutWidget(0, "Plot headers");
            headerOptions.addRow(1, new JLabel("# text headers"), textHeaderCombo);
            headerOptions.addRow(2, new JLabel("# plot headers"), plotHeaderCombo);

            root.addComponent(headerOptions, 0);

			axisLock = new Java2D_AxisLocker("Time lock", "Lock axis ");
			axisLock.getChangeNotifier().addListener(this);
			axisLock.showRange(-70.0, 100.0);

			root.addComponent(axisLock, 0);

            root.addSpacing(9);

            LayoutHelper.applyLayout(root, -2, null, true);

            return root;
        }
        catch(Exception e)
        {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public void itemStateChanged(ItemEvent ev)
    {
        try
        {
            int textHeaders = textHeaderCombo.getSelectedIndex();
            int plotHeaders = plotHeaderCombo.getSelectedIndex();

            // Only the first visibleStacks rows get the new plot-header count.
            for (int i = 0; i < visibleStacks; ++i)
            {
                stackedDisplay.setVisiblePlotCount(i, plotHeaders);
                stackedDisplay.headerLevel = textHeaders;
            }

            // Lays the rows out again so the changed header space takes effect.
            stackedDisplay.layoutRows();
        }
        catch(Exception e)
        {
            ErrorLogger.log(e);
        }
    }

    protected JComponent createFilePanel()
    {
        try
        {
            LinearLayoutWidget root = LinearLayoutWidget.create(JSplitPane.VERTICAL_SPLIT, null);

			// This widget is passed as the listener, and onChange matches its source against these
			// four instances.
			pFileWidget = new FileWidget(false, true, 0, "Select P SEGY file", this);
            h1FileWidget = new FileWidget(false, true, 0, "Select H1 SEGY file", this);
			h2FileWidget = new FileWidget(false, true, 0, "Select H2 SEGY file", this);

			dictFileWidget = new FileWidget(false, false, 0, "Select SEGY dictionary", this);

			root.addComponent(pFileWidget, 0);
            root.addComponent(h1FileWidget, 0);
			root.addComponent(h2FileWidget, 0);

            root.addComponent(dictFileWidget, 0);

            int row = 0;
            GridLayoutWidget status = root.addGrid(0, "Status", 0);

			status.addRow(row++, new JLabel("P file:"), pStatusLabel);
			status.addRow(row++, new JLabel("H1 file:"), h1StatusLabel);
			status.addRow(row++, new JLabel("H2 file:"), h2StatusLabel);

            status.addRow(row++, new JLabel("Dictionary file:"), dictStatusLabel);

			root.addComponent(validityLabel, 0);
			validityLabel.setBorder(BorderFactory.createRaisedBevelBorder());

            row = 0;
            GridLayoutWidget options = root.addGrid(0, "Geophone orientation - degrees counter-clockwise from easting", 0);
            options.addRow(row++, new JLabel("H1 orientation"), h1AngleField);
			options.addRow(row++, new JLabel("H2 orientation"), h2AngleField);

			h1AngleField.addActionListener(this);
			h2AngleField.addActionListener(this);

			LinearLayoutWidget exportPanel = root.addVerticalPanel(0, "P-SV file export", 0);

			LinearLayoutWidget saveAs = exportPanel.addVerticalPanel(0, null, 0);
			saveAs.addComponent(new JLabel("P-SV file name"), 0);
			saveAs.addComponent(exportPathField, 10);
			browseButton = saveAs.addButton("Select...", this, 0);

			// The default export target is psv.sgy inside the application's Data folder.
			exportPathField.setText(AppContext.getInstance().getFolder("Data") + "/psv.sgy");

			LinearLayoutWidget progressSplitter = exportPanel.addVerticalPanel(0, null, 0);
			progressSplitter.addComponent(progressBar, 10);
			exportButton = progressSplitter.addButton("Create", this, 0);

            root.addSpacing(9);

            LayoutHelper.applyLayout(root, -2, null, true);

            return root;
        }
        catch(Exception e)
        {
            e.printStackTrace();
            return null;
        }
    }

    protected int instanceId = 1;

    @Override
    public int getNumber()
    {
        return instanceId;
    }

    @Override
    public void setNumber(int number)
    {
        instanceId = number;
    }

    protected void refreshFileStatus()
    {
        try
        {
			validityLabel.setText("");

			// Buffers are emptied and pushed to the display first, so an invalid selection leaves
			// empty rows rather than the previous traces.
			model.pGroup.processedTraces.clear(false);
			model.h1Group.processedTraces.clear(false);
			model.h2Group.processedTraces.clear(false);

			stackedDisplay.setData(0, model.pGroup.processedTraces);
			stackedDisplay.setData(1, model.pGroup.processedTraces);
			stackedDisplay.setData(2, model.pGroup.processedTraces);

            model.filesValid = false;

            model.pFile.open(pFileWidget.getPath(), false);
            model.h1File.open(h1FileWidget.getPath(), false);
            model.h2File.open(h2FileWidget.getPath(), false);

            model.dictionary.load(dictFileWidget.getPath());

            settings.setString("SEGYP", pFileWidget.getPath());
            settings.setString("SEGYH1", h1FileWidget.getPath());
            settings.setString("SEGYH2", h2FileWidget.getPath());
            settings.setString("SEGYMAP", dictFileWidget.getPath());

            // Paths are saved before validation, so an invalid choice is still remembered at the
            // next start.
            settings.save(settingsPath);

			if (model.h1File.isValid() == false)
            {
				h1StatusLabel.setText("File not valid");
				h1StatusLabel.setForeground(Color.red);
            }
            else
            {
				h1StatusLabel.setText(Integer.toString(model.h1File.getTraceCount()) + " traces");
				h1StatusLabel.setForeground(Color.blue);

			}

			if (model.h2File.isValid() == false)
			{
				h2StatusLabel.setText("File not valid");
				h2StatusLabel.setForeground(Color.red);
			}
			else
			{
				h2StatusLabel.setText(Integer.toString(model.h2File.getTraceCount()) + " traces");
				h2StatusLabel.setForeground(Color.blue);
			}

			if (model.pFile.isValid() == false)
			{
				pStatusLabel.setText("File not valid");
				pStatusLabel.setForeground(Color.red);
			}
			else
			{
				pStatusLabel.setText(Integer.toString(model.pFile.getTraceCount()) + " traces");
				pStatusLabel.setForeground(Color.blue);
			}

			// Validity has two stages: every file must be valid, then the trace counts must agree.
			// For example, P and H1 with 5000 traces and H2 with 4999 fail the second stage with
			// "Trace counts must match!".
			model.filesValid = model.pFile.isValid() && model.h1File.isValid() && model.h2File.isValid();

			if (!model.filesValid)
			{
				validityLabel.setText("Not all SEGY files are valid!");
				validityLabel.setForeground(Color.red);

				// Disables the trace window controls while the selection is invalid.
				updateControls();

				// Redraws so the emptied buffers replace whatever was shown.
				stackedDisplay.drawAll();
				stackedDisplay.updateView();

				return;
			}

			model.filesValid = model.pFile.getTraceCount() == model.h1File.getTraceCount() && model.pFile.getTraceCount() == model.h2File.getTraceCount();

			if (!model.filesValid)
			{
				validityLabel.setText("Trace counts must match!");
				validityLabel.setForeground(Color.red);

				updateControls();

				stackedDisplay.drawAll();
				stackedDisplay.updateView();
				return;
			}

			validityLabel.setText("Trace files appear to be valid");
			validityLabel.setForeground(Color.blue);

			updateControls();

			// The slider range becomes 1 to the trace count, and the window resets to the first
			// trace.
			traceSlider.setValue(1);
			traceSlider.setMinimum(1);
			traceSlider.setMaximum(model.h2File.getTraceCount());
			firstTraceField.setText("1");

			// Only a fully valid selection reaches the first rotation draw.
			updateRotation();
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

	protected void updateRotation()
	{
		try
		{
			stackedDisplay.refreshPlots();

			// NumberParser gets a default and bounds: count 100 within 10 to 1000, first trace 1
			// within 1 to 100000000, angles within −360 to 360 degrees.
			int traceCount = NumberParser.parseInt(traceCountField, 100, 10, 1000);
			int firstTrace = NumberParser.parseInt(firstTraceField, 1, 1, 100000000);

			double angleH1 = NumberParser.parseDouble(h1AngleField, 90.0, -360.0, 360.0);
			double angleH2 = NumberParser.parseDouble(h2AngleField, 0.0, -360.0, 360.0);

			// Angles are saved on every update, so the next session starts with them.
			settings.setDouble("H1ANGLE", angleH1);
			settings.setDouble("H2ANGLE", angleH2);

			settings.save(settingsPath);

			// Degrees to radians: 90 becomes π/2, about 1.5708.
			model.angleH1 = Math.PI * angleH1 / 180;
			model.angleH2 = Math.PI * angleH2 / 180;

			// The field is one-based and the model reads from a zero-based index, so first trace 1
			// reads from index 0.
			model.updateDisplay(stackedDisplay, firstTrace - 1, traceCount);

			// Hodograms pair the first trace of P with H1, P with H2 and H1 with H2. The inner
			// catch keeps a missing trace from skipping the redraw below.
			try
			{
				hodogramPH1.setTraces(model.pGroup.processedTraces.getTrace(0), model.h1Group.processedTraces.getTrace(0));
				hodogramPH2.setTraces(model.pGroup.processedTraces.getTrace(0), model.h2Group.processedTraces.getTrace(0));
				hodogramH1H2.setTraces(model.h1Group.processedTraces.getTrace(0), model.h2Group.processedTraces.getTrace(0));
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}

			// Drawing comes after the model has replaced the row data.
			stackedDisplay.drawAll();
			stackedDisplay.updateView();

			stackedDisplay.bindEventHandlers();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	protected void updateControls()
	{
		try
		{
			// Only the trace window controls follow validity; the angle fields and export stay
			// enabled.
			traceSlider.setEnabled(model.filesValid);
			firstTraceField.setEnabled(model.filesValid);
			traceCountField.setEnabled(model.filesValid);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

    @Override
    public void stateChanged(ChangeEvent ev)
    {
        try
        {
            // Only slider changes move the window.
            if (ev.getSource() != traceSlider)
                return;

            if (syncingSlider)
                return;

            // The slider value is the one-based first trace, copied to the field before
            // updateRotation reads it.
            int value = traceSlider.getValue();

            firstTraceField.setText(Integer.toString(value));

            updateRotation();
        }
        catch(Exception e)
        {
            ErrorLogger.log(e);
        }
    }

   protected void exportPsvFile()
	{
		try
		{
			// Export runs synchronously inside the button handler, so the whole file is written
			// before actionPerformed returns.
			model.outputPath = exportPathField.getText();

			model.writeRotatedFile(progressBar);
		}
		catch(Exception e)
		{
			ErrorLogger.log(e);
		}
	}

    @Override
    public void actionPerformed(ActionEvent ev)
    {
        try
        {
			if (ev.getSource() == exportButton)
			{
				exportPsvFile();
				return;
			}

			if  (ev.getSource() == browseButton)
			{
				// A null result leaves the current path unchanged.
				String filePath = FileDialogs.chooseFile();
            	if (filePath != null)
            	{
            		exportPathField.setText(filePath);
            	}
			}

            if (ev.getSource() == firstTraceField)
            {
                // The upper bound is the trace count minus 2, e.g. 4998 for 5000 traces; the
                // parsed value is mirrored onto the slider.
                int firstTrace = NumberParser.parseInt(firstTraceField, 1, 1, model.h2File.getTraceCount() - 2);
                traceSlider.setValue(firstTrace);

                updateRotation();
                return;
            }

            if (ev.getSource() == h1AngleField || ev.getSource() == h2AngleField)
            {
                updateRotation();
                return;
            }

            // Any other source is ignored; only the count field reaches the final update.
            if (ev.getSource() != traceCountField)
                return;

            updateRotation();
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    public void onChange(Object source, Object arg)
    {
        try
        {
            // Any of the four file widgets, the dictionary included, triggers a full reload.
            boolean refreshFile = false;
            refreshFile = refreshFile || (source == h1FileWidget);
			refreshFile = refreshFile || (source == h2FileWidget);

			refreshFile = refreshFile || (source == pFileWidget);

            refreshFile = refreshFile || (source == dictFileWidget);
            if (refreshFile)
            {
                refreshFileStatus();
                return;
            }

            if (source == model.sequenceProcessor)
            {
                // Flow edits redraw only when the sequence's autoUpdate option is on.
                if (model.sequenceProcessor.options.autoUpdate)
                    updateRotation();

                return;
            }

            if (source == ensembleOptions)
            {
                updateRotation();
                return;
            }

			if (source != axisLock)
				return;

			// The locked range sets the display's horizontal viewport and the hodogram range. The
			// inner catch lets the viewport change stand if a hodogram fails.
			stackedDisplay.setViewportX(axisLock.isLocked(), axisLock.getMin(), axisLock.getMax());

			try
			{
				hodogramPH1.setRange(axisLock.getMin(), axisLock.getMax());
				hodogramPH2.setRange(axisLock.getMin(), axisLock.getMax());
				hodogramH1H2.setRange(axisLock.getMin(), axisLock.getMax());
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}


        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }
}
