package com.BrasaLin.Ensemble.Worker.Export;

import com.PecosCore.Windows.Shared.GridLayoutWidget;
import com.PecosCore.Windows.Shared.LinearLayoutWidget;
import com.PecosCore.ensemble.processing.EnsembleSource;
import com.PecosCore.ensemble.worker.EnsembleWorker;
import com.PecosCore.ensemble.DataSet;
import com.PecosCore.io.segy.PreStackDictionary;
import com.PecosCore.io.segy.SegyExporter;
import com.PecosCore.util.ActionBroadcaster;
import com.PecosCore.util.ErrorLogger;
import com.PecosCore.util.NumberParser;
import com.BrasaLin.Windows.Shared.FileWidget;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTextField;

/**
 * This class is used to export pre-stack data to a SEG-Y file and does not
 * require a project.
 */
public class EnsembleWorker_ExportSegy_NoProjectRequired extends EnsembleWorker implements ActionBroadcaster.ChangeListener2
{
    /** The branch to export. */
    protected DataSet branch = null;

    //=========================================================================

    /** Create an instance of this class with data from the user interface. */
    public EnsembleWorker_ExportSegy_NoProjectRequired()
    {
        try
        {
            //---------------------------------------------------------------------
            // This information must be set in all classes...
            //---------------------------------------------------------------------

            // The abbreviation of the worker...
            abbreviation    = "SEGYEXP";

            // The label to use in the UI...
            displayName     = "SEG-Y file export (project not required)";

            // The UI category to show the worker under...
            category        = "Output";

            //---------------------------------------------------------------------
            // Optional information...
            //---------------------------------------------------------------------

            // Do not create a folder with job files.
            createJobFolder = false;
            allowCancel     = false;
        }
        catch(Exception ex)
        {
            ErrorLogger.log(ex);
        }
    }

    //=========================================================================

    /** Parameter UI events are not handled. */
    public void onEvent(final Object source, final Object event)
    {
        // Widget changes are not copied into the parameters here. They reach the parameters only
        // when updateParameters runs.
        return;
    }

    /** @return the type ID, which is also used in param files. */
    @Override
    public String getTypeId()
    {
        return "EnsembleWorker_ExportSegy_NoProjectRequired";
    }

    //=========================================================================
    //
    // Parameter UI.

    // User interface fields...
    protected LinearLayoutWidget    panel            = null;
    protected FileWidget            dictFileWidget;
    protected FileWidget            outputFileWidget;
    protected JTextField            sampleCountField;
    protected JTextField            sampleIntervalField;

    /** @return true if a parameter UI is provided, false if null is returned. */
    @Override
    public boolean hasParameterPanel()
    {
        return true;
    }

    /** @return the parameter UI. */
    @Override
    public JComponent getParameterPanel() throws Exception
    {
        try
        {
            if(panel == null)
            {
                // Create/add main panel...
                panel = LinearLayoutWidget.create(3, null);

                // Add file select widgets...
                dictFileWidget    = new FileWidget(false, 3, "Select SEG-Y dictionary", this);
                outputFileWidget = new FileWidget(false, 3, "Select output SEG-Y file name", this);
                outputFileWidget.useDefaultFilter = false;
                panel.addComponent(dictFileWidget, 0);
                panel.addComponent(outputFileWidget, 0);

                // Add other parameters...
                GridLayoutWidget widget = new GridLayoutWidget(3, null);

                sampleCountField    = new JTextField();
                sampleIntervalField = new JTextField();

                int i = 0;

                widget.addRow(i++, new JLabel("Output sample count"),            sampleCountField);
                widget.addRow(i++, new JLabel("Sample interval (ms)"),            sampleIntervalField);

                panel.addComponent(widget, 0);
                panel.addSpacing(10);

                // Set the parameters...
                String   dictFile        = parameters.getString("DictFile",        "");
                String   outFile         = parameters.getString("OutFile",         "");
                // A default of 500 is used here and in performWork, but updateParameters passes
                // 100 to the parser.
                int     sampleCount      = parameters.getInt("NumSamp",         500);
                // The saved interval is clamped to 0.25..10 ms for display, the same range that
                // updateParameters accepts. A saved 12 shows as 10.0.
                double  sampleInterval   = Math.min(Math.max(parameters.getDouble("Digi", 4.0), 0.25), 10);

                sampleIntervalField.setText(Double.toString(sampleInterval));

                dictFileWidget.setPath(dictFile);
                outputFileWidget.setPath(outFile);
                sampleCountField.setText(Integer.toString(sampleCount));
            }

            return panel;
        }
        catch(Exception ex)
        {
            ErrorLogger.log(ex);
            // An error here yields null rather than an exception, even though hasParameterPanel
            // still reports a panel.
            return null;
        }
    }

    /** Keep the kernel parameters in sync with the panel. */
    @Override
    public void updateParameters()
    {
        try
        {
            // With no panel, the saved parameters are kept, so a flow run from a parameter file
            // exports with them unchanged.
            if(panel == null)
                return;

            parameters.setString("DictFile", dictFileWidget.getPath());
            parameters.setString("OutFile",    outputFileWidget.getPath());

            // The parser is given 100 with 0 and 2000 for the sample count, and 4.0 with 0.25 and
            // 10 for the interval. The count default differs from the 500 default used when the
            // panel is built.
            int sampleCount = NumberParser.parseInt(sampleCountField,    100,  0, 2000);
            parameters.setInt("NumSamp",    sampleCount);

            double sampleInterval = NumberParser.parseDouble(sampleIntervalField, 4.0, 0.25, 10);
            parameters.setDouble("Digi",       sampleInterval);
        }
        catch(Exception ex)
        {
            ErrorLogger.log(ex);
        }
    }

    //=========================================================================
    //
    // Branch processing.

    /** For segy file export. */
    protected SegyExporter segyExporter = null;

    /**
     * Called during flow execution for all DataSet objects passed into the
     * kernel. A worker can modify, generate, delete DataSet objects as
     * required. Setting the DataSet type properly is the responsibility of the
     * user and there is no checking of type-object association.
     * <p>
     * It is recommended that original objects are not modified.
     * 
     * @throws exception
     *             If an error occurs then success is cleared and the error
     *             message is stored.
     */
    protected void performWork(DataSet branch) throws Exception
    {
        // The branch is stored before the mode check, so it is passed on in every run mode but
        // written only in Processing mode.
        try
        {
            // Save the current branch...
            this.branch = branch;

            // Export only in processing mode... //
            if(source.mode != EnsembleSource.RunMode.Processing)
                return;

            // Setup the exporter if this is the first branch... //
            if(segyExporter == null)
            {
                // The fields are synced into the parameters first, because panel edits are not
                // copied when they change.
                updateParameters();

                // Initialize the exporter... //
                segyExporter = new SegyExporter();
                // One exporter serves the whole run. The dictionary and output settings are read
                // only on the first branch, and parameter changes after that are not picked up.
                String dictFile      = parameters.getString("DictFile",        "");
                segyExporter.dictionary = new PreStackDictionary();
                segyExporter.dictionary.load(dictFile);
                segyExporter.fileName       = parameters.getString("OutFile",         "");
                segyExporter.sampleCount    = parameters.getInt("NumSamp",         500);
                // Digi is held as a double in the parameters and narrowed to float for the
                // exporter.
                segyExporter.sampleInterval = (float) parameters.getDouble("Digi",            4.0);

                // Open the output file... //
                segyExporter.open();
            }

            // Output the branch... //
            segyExporter.write(branch);
        }
        catch(Exception ex)
        {
            // Exceptions are not thrown on; the run is marked failed with the exception message
            // instead.
            ErrorLogger.log(ex);
            success = false;
            errorMessage  = ex.getMessage();
        }
    }

    public int getBranchCount()
    {
        return 1;
    }

    public boolean hasBranch(int branchId) throws Exception
    {
        // This is false until performWork has run, and only id 0 is valid.
        if(branchId == 0)
            return this.branch != null;
        else
            return false;
    }

    public String getGroupName(int branchId) throws Exception
    {
        if(branchId == 0)
            return "Default";
        else
            return "ERROR";
    }

    @Override
    public DataSet getBranch(int branchId) throws Exception
    {
        if(branchId == 0)
            return this.branch;
        else
            return null;
    }

    /** Reset this worker for a new source. */
    public void reset()
    {
    }

    @Override
    public void onChange(Object old, Object now) {}
}
