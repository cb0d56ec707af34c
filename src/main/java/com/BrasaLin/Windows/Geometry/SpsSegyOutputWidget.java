/*
 * Lets the user pick SEG-Y files and shot, receiver and relation SPS files, then merges every
 * accepted SEG-Y file into one output file, rewriting each trace's header from the matching SPS
 * records. File lists and the output name are kept in the reader's properties: onChange stores the
 * lists, and runExport reads them back, so runExport works from the last saved selection.
 * runExport loads the SPS lines into tables, builds the duplicate lookups, and then streams traces
 * in blocks. writeTraceHeader checks each trace's FFID and CHAN against those lookups and patches
 * the header through writeHeaderFields. Traces that do not match are left out of the output and
 * listed in the errors table.
 */
package com.BrasaLin.Windows.Geometry;

import com.PecosCore.Data.BufferFactory;
import com.PecosCore.Data.DataTable;
import com.PecosCore.Data.DataType;
import com.PecosCore.Data.MemoryDataTable;
import com.PecosCore.Windows.Shared.GridLayoutWidget;
import com.PecosCore.Windows.Shared.LinearLayoutWidget;
import com.PecosCore.collections.SpatialGrid;
import com.PecosCore.util.FileDialogs;
import com.PecosCore.util.FileUtils;
import com.PecosCore.io.segy.SegyFile;
import com.PecosCore.util.ActionBroadcaster;
import com.PecosCore.util.ErrorLogger;
import com.BrasaLin.Data.EditableHeaderTableModel;
import com.BrasaLin.Windows.ASCII.ColumnTableModel;
import com.BrasaLin.Windows.Shared.MultipleFileSelectionWidget;
import com.BrasaLin.Windows.Shared.ScrollTable;
import com.BrasaLin.grid.ReceiverDuplicates;
import com.BrasaLin.grid.ShotDuplicates;
import com.BrasaLin.grid.SpsReader;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.table.DefaultTableModel;

/// <summary>
/// Scans SPS files and user-provided SEG-Y files then exports matched traces using the new geometry
/// </summary>
public class SpsSegyOutputWidget extends JSplitPane implements ActionBroadcaster.ChangeListener2, ActionListener
{
    /**
     * Project reader that holds the properties (file lists, output name, scalar codes) and the
     * ASCII column formats used here; each change is saved through it.
     */
    protected SpsReader reader;

    /**
     * One selector per input kind; each one reports changes to onChange, which copies all four
     * lists back to the reader.
     */
    protected MultipleFileSelectionWidget segyFiles;
    protected MultipleFileSelectionWidget shotFiles;
    protected MultipleFileSelectionWidget receiverFiles;
    protected MultipleFileSelectionWidget relationFiles;
    
    /**
     * Result tabs, refilled by each runExport: the loaded SPS tables, the duplicate tables and the
     * traces rejected for unknown FFID or CHAN.
     */
    protected ScrollTable shotTable;
    protected ScrollTable receiverTable;
    protected ScrollTable relationTable;
    protected ScrollTable duplicateShotsTable;
    protected ScrollTable duplicateReceiversTable;
    protected ScrollTable errorsTable;

    protected LinearLayoutWidget leftPanel;
    protected LinearLayoutWidget rightPanel;

    /**
     * Output SEG-Y path; runExport stores it as the "OutputFile" property so the constructor can
     * restore it next time.
     */
    protected JTextField outputField = new JTextField("");
    protected JButton selectButton;
    protected JProgressBar progressBar = new JProgressBar();
    protected JButton startButton = new JButton("Start");
    protected JLabel statusLabel = new JLabel("  ");
    protected JLabel summaryLabel = new JLabel("  ");

    /// Construct from project reader
    public SpsSegyOutputWidget(SpsReader spsReader)
    {
        super(JSplitPane.HORIZONTAL_SPLIT);
        try
        {
            // The reader is assigned before the panels are built because both build methods read
            // its properties.
            reader = spsReader;
            leftPanel = LinearLayoutWidget.create(3, null);
            rightPanel = LinearLayoutWidget.create(3, null);
            buildInputPanel();
            buildOutputPanel();
            setLeftComponent(leftPanel);
            setRightComponent(rightPanel);
        }
        catch (Exception e)
        {
            ErrorLogger.log(e);
        }
    }

    /// Build the right panel that has export controls
    protected void buildOutputPanel()
    {
        try
        {
            // Export controls: output path row, Start button with progress bar, status and summary
            // lines, then the result tabs below.
            LinearLayoutWidget panel = rightPanel.addVerticalPanel(3, "Single file output", 0);
            panel.addLabel("All input SEG-Y files combined into one output file", 2, 0);

            LinearLayoutWidget row = panel.addVerticalPanel(0, null, 0);
            row.addComponent(new JLabel("Output:"), 0);
            row.addComponent(outputField, 10);
            selectButton = row.addButton("Select", this, 0);

            // Load previously selected output file
            String name = reader.getProperties().getString("OutputFile", "");
            outputField.setText(name);

            // Grid rows 1 and 2 use blank labels so the status and summary lines sit under the
            // progress bar column.
            GridLayoutWidget grid = panel.addGrid(0, 0);
            grid.addRow(0, startButton, progressBar);
            grid.addRow(1, new JLabel(" "), statusLabel);
            grid.addRow(2, new JLabel(" "), summaryLabel);

            // Control widgets for exporting geometry from SPS data
            startButton.addActionListener(this);

            JTabbedPane tabs = new JTabbedPane();

            shotTable = new ScrollTable();
            receiverTable = new ScrollTable();
            relationTable = new ScrollTable();

            duplicateShotsTable = new ScrollTable();
            duplicateReceiversTable = new ScrollTable();
            errorsTable = new ScrollTable();

            tabs.addTab("Shot", shotTable);
            tabs.addTab("Receiver", receiverTable);
            tabs.addTab("Relation", relationTable);
            tabs.addTab("Duplicate shots", duplicateShotsTable);
            tabs.addTab("Duplicate receivers", duplicateReceiversTable);
            tabs.addTab("Errors", errorsTable);

            // Weight 11 lets the result tabs take most of the right panel's height.
            rightPanel.addComponent(tabs, 11);
        }
        catch (Exception e)
        {
            ErrorLogger.log(e);
        }
    }

    /// Build the left panel that has input file selectors
    protected void buildInputPanel()
    {
        try
        {
            // Each selector starts from the list last saved under its property key, so a reopened
            // widget shows the previous selection.
            JTabbedPane tabs = new JTabbedPane();

            segyFiles = new MultipleFileSelectionWidget("SEG-Y files");
            segyFiles.getChangeSupport().addListener(this);
            // Only the SEG-Y selector turns on SEG-Y checking; the SPS selectors hold plain text
            // files.
            segyFiles.validateSegY = true;
            ArrayList<String> segyList = reader.getProperties().getList("InputFiles_Segy");
            segyFiles.setFiles(segyList, false);
            tabs.addTab("SEG-Y", segyFiles);

            shotFiles = new MultipleFileSelectionWidget("Shot SPS files");
            shotFiles.getChangeSupport().addListener(this);
            shotFiles.validateSegY = false;
            ArrayList<String> shotList = reader.getProperties().getList("InputFiles_Shot");
            shotFiles.setFiles(shotList, false);
            tabs.addTab("Shot", shotFiles);

            receiverFiles = new MultipleFileSelectionWidget("Receiver SPS files");
            receiverFiles.getChangeSupport().addListener(this);
            receiverFiles.validateSegY = false;
            ArrayList<String> receiverList = reader.getProperties().getList("InputFiles_Receiver");
            receiverFiles.setFiles(receiverList, false);
            tabs.addTab("Receiver", receiverFiles);

            relationFiles = new MultipleFileSelectionWidget("Relation SPS files");
            relationFiles.getChangeSupport().addListener(this);
            relationFiles.validateSegY = false;
            ArrayList<String> xylist = reader.getProperties().getList("InputFiles_Relation");
            relationFiles.setFiles(xylist, false);
            tabs.addTab("Relation", relationFiles);

            // Weight 10 lets the file tabs fill the left panel.
            leftPanel.addComponent(tabs, 10);
        }
        catch (Exception e)
        {
            ErrorLogger.log(e);
        }
    }

    /// <summary>
    /// Respond to changes in file selection widgets by copying state back to project
    /// </summary>
    public void onChange(Object source, Object value)
    {
        // All four lists are rewritten whatever the source of the change, so the saved properties
        // always mirror every selector.
        try
        {
            reader.getProperties().setList("InputFiles_Segy", segyFiles.getFiles());
            reader.getProperties().setList("InputFiles_Shot", shotFiles.getFiles());
            reader.getProperties().setList("InputFiles_Receiver", receiverFiles.getFiles());
            reader.getProperties().setList("InputFiles_Relation", relationFiles.getFiles());
            // Saving on each change persists the lists right away; runExport depends on them being
            // stored here.
            reader.save();
        }
        catch (Exception e)
        {
            ErrorLogger.log(e);
        }
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
        try
        {
            // The sources are tested separately, so one event can trigger at most one of these
            // branches.
            if (e.getSource() == selectButton)
            {
                // The "sgy" argument is passed to the file chooser; a null result (no file chosen)
                // leaves the current path as it is.
                String name = FileDialogs.chooseFile("sgy");
                if (name != null)
                {
                    outputField.setText(name);
                }
            }

            // The export runs synchronously inside this handler, so the window stays busy until it
            // finishes.
            if (e.getSource() == startButton)
            {
                runExport();
            }
        }
        catch (Exception ex)
        {
            ErrorLogger.log(ex);
        }
    }

    /// <summary>
    /// Load SPS file entries
    /// </summary>
    /// <param name="tableName">Name of table being built</param>
    /// <param name="listID">List identifier for file name list</param>
    /// <param name="startsWithText">Return lines starting with this string</param>
    /// <param name="fileIndex">File numbers indexed by file name</param>
    /// <returns>The table of loaded entries</returns>
    protected DataTable loadSpsEntries(String tableName, String listID, String startsWithText, SpatialGrid<String> fileIndex)
    {
        // Reads each listed SPS file line by line and appends a table row for each line that
        // begins with startsWithText. It records a file number and a 1-based line number on each
        // row. Returns null if any step throws.
        try
        {
            // Create memory table for loaded records
            DataTable table = new MemoryDataTable();
            table.setName(tableName);

            // Create table model to transfer between ASCII files
            ColumnTableModel model = reader.getAsciiTable(tableName);
            // Adds the columns defined by the project's ASCII format for this table before the two
            // tracking columns are added.
            model.validateColumns(table);

            // Get columns added during export to metadata table
            int fileIDColumn = table.addColumn("FileID", DataType.Int);
            // FileID and LineNumberInFile link each row back to its source file and line, for the
            // duplicate reports.
            int lineNumberColumn = table.addColumn("LineNumberInFile", DataType.Int);

            ArrayList<String> fileNames = reader.getProperties().getList(listID);
            // File numbers start at 1 and only advance for files that exist. For example, the list
            // [a, missing, b] gives a=1 and b=2.
            int fileNumber = 1;

            for (String name : fileNames)
            {
                // Missing files are skipped without an error and get no entry in fileIndex.
                if (FileUtils.fileExists(name) == true)
                {
                    // Record file number for this file name
                    fileIndex.put(name, fileNumber);

                    File f = new File(name);
                    // Reads lines through the buffered reader; the File object is not used to
                    // read.
                    BufferedReader buffer = new BufferedReader(new FileReader(name));

                    // The line counter counts every line, including skipped ones, so it matches
                    // the line number an editor would show.
                    int lineNumber = 1;
                    String line = buffer.readLine();

                    while (line != null)
                    {
                        // The SPS record type is taken from the first character(s) of the line:
                        // runExport passes "S", "R" or "X".
                        if (line.startsWith(startsWithText) == true)
                        {
                            // Load each SPS row
                            model.extractValuesWithDefault(table, line, 0);

                            // Set file ID and index
                            int rowIndex = table.getRowCount();
                            // rowIndex - 1 relies on extractValuesWithDefault having just appended
                            // exactly one row for this line.
                            table.setValue(rowIndex - 1, fileIDColumn, fileNumber);
                            table.setValue(rowIndex - 1, lineNumberColumn, lineNumber);
                        }

                        line = buffer.readLine();
                        lineNumber++;
                    }

                    // The reader is closed only on the normal path; if a read throws, control goes
                    // to the catch block and the method returns null.
                    buffer.close();
                    fileNumber++;
                }
            }

            // Prints the row count to the console as a quick check of each load.
            System.out.println(String.format("Entries for %s = %d", tableName, table.getRowCount()));
            return table;
        }
        catch (Exception e)
        {
            ErrorLogger.log(e);
            return null;
        }
    }

    public String text = "";

    /**
     * Tables filled by loadSpsEntries during runExport and read by writeTraceHeader as each trace
     * is processed.
     */
    protected DataTable shotData;
    protected DataTable receiverData;
    protected DataTable relationData;

    /**
     * Lookups built from the SPS tables; runExport stops before any trace is copied if either one
     * fails to load.
     */
    protected ShotDuplicates shotDuplicates;
    protected ReceiverDuplicates receiverDuplicates;

    /**
     * Map each SPS file name to its file number. They are fields, so entries from earlier runs
     * stay and are overwritten when a name is loaded again.
     */
    protected SpatialGrid<String> shotFileIndex = new SpatialGrid<String>();
    protected SpatialGrid<String> receiverFileIndex = new SpatialGrid<String>();
    protected SpatialGrid<String> relationFileIndex = new SpatialGrid<String>();

    // Coordinate and elevation scalars and their trace header byte offsets
    protected double coordMultiplier = 1;
    /**
     * Written into every exported trace header. A negative SEG-Y scalar means divide, so -100
     * pairs with values stored after multiplying by 100.
     */
    protected short coordScalar = 0;
    /**
     * SEG-Y trace header bytes are numbered from 1. The coordinate scalar is at byte 71, which is
     * 0-based offset 70.
     */
    protected int coordScalarOffset = 71 - 1;
    protected double elevMultiplier = 1;
    protected short elevScalar = 0;
    /**
     * The elevation scalar is at trace header byte 69, which is 0-based offset 68.
     */
    protected int elevScalarOffset = 69 - 1;

    // Column format for writing header information
    protected ColumnTableModel shotHeaderFormat = null;
    /**
     * Column layouts that say where each SPS value goes in the trace header; they are set in
     * runExport before any trace is written.
     */
    protected ColumnTableModel receiverHeaderFormat = null;

    /**
     * Rows for rejected traces, capped at 10000 in writeTraceHeader. The column indexes are set
     * when runExport recreates the table.
     */
    protected DataTable errorTraces;
    protected int errorFileNameColumn;
    protected int errorIndexColumn;
    protected int errorFfidColumn;
    protected int errorChanColumn;

    protected void loadCoordinateScalars()
    {
        // Turns the stored property codes into a multiplier and its matching SEG-Y scalar. Code 1
        // gives x10 and -10, 2 gives x100 and -100, 3 gives x1000 and -1000; any other code gives
        // x1 and 0.
        try
        {
            // Missing properties default to code 0, which means no scaling.
            int coordCode = reader.getProperties().getInt("CoordScalar", 0);
            int elevCode = reader.getProperties().getInt("ElevScalar", 0);

            // Elevation scalar 
            elevMultiplier = 1.0;
            elevScalar = 0;

            // The tests are independent ifs, but only one of the codes 1 to 3 can match, so at
            // most one branch runs.
            if (elevCode == 1)
            {
                elevMultiplier = 10;
                elevScalar = -10;
            }

            if (elevCode == 2)
            {
                elevMultiplier = 100;
                elevScalar = -100;
            }

            if (elevCode == 3)
            {
                elevMultiplier = 1000;
                elevScalar = -1000;
            }

            // Coordinate scalar
            coordMultiplier = 1.0;
            coordScalar = 0;

            if (coordCode == 1)
            {
                coordMultiplier = 10;
                coordScalar = -10;
            }

            if (coordCode == 2)
            {
                coordMultiplier = 100;
                coordScalar = -100;
            }

            if (coordCode == 3)
            {
                coordMultiplier = 1000;
                coordScalar = -1000;
            }
        }
        catch (Exception e)
        {
            ErrorLogger.log(e);
        }
    }

    /// Run the export
    protected void runExport()
    {
        // Export sequence: clear the results, load the SPS tables, build the duplicate lookups,
        // prepare the header formats, open the inputs, then copy and patch the traces block by
        // block.
        try
        {
            statusLabel.setText(" ");
            summaryLabel.setText(" ");
            // Empty models clear tables left from a previous run before anything new is loaded.
            shotTable.getTable().setModel(new DefaultTableModel());
            receiverTable.getTable().setModel(new DefaultTableModel());
            relationTable.getTable().setModel(new DefaultTableModel());
            duplicateShotsTable.getTable().setModel(new DefaultTableModel());
            duplicateReceiversTable.getTable().setModel(new DefaultTableModel());
            errorsTable.getTable().setModel(new DefaultTableModel());

            // Save single merged file to output name
            String outputName = outputField.getText();
            // The output name is saved before the export starts, so it is kept even if the export
            // stops early.
            reader.getProperties().setString("OutputFile", outputName);
            reader.save();

            // Load entries from SPS files
            shotData = loadSpsEntries(SpsReader.shotName, "InputFiles_Shot", "S", shotFileIndex);
            receiverData = loadSpsEntries(SpsReader.receiverName, "InputFiles_Receiver", "R", receiverFileIndex);
            relationData = loadSpsEntries(SpsReader.relationName, "InputFiles_Relation", "X", relationFileIndex);
            // The loaded tables are shown before duplicate checking, so they are visible even when
            // a later step fails.
            shotTable.getTable().setModel(new EditableHeaderTableModel(shotData));
            receiverTable.getTable().setModel(new EditableHeaderTableModel(receiverData));
            relationTable.getTable().setModel(new EditableHeaderTableModel(relationData));

            // Find duplicate shot records
            shotDuplicates = new ShotDuplicates(shotData, relationData, shotFileIndex);
            // The duplicates table is shown before the load check, so the user can still inspect
            // it when the export stops.
            duplicateShotsTable.getTable().setModel(new EditableHeaderTableModel(shotDuplicates.getDuplicatesTable()));
            if (shotDuplicates.isLoaded() == false)
            {
                statusLabel.setText("Export failed: " + shotDuplicates.getErrorMessage());
                statusLabel.setForeground(Color.red);
                return;
            }

            // Find duplicate receiver records
            receiverDuplicates = new ReceiverDuplicates(receiverData, relationData, receiverFileIndex);
            // Same order as for shots: show the duplicates first, then stop with the error message
            // if loading failed.
            duplicateReceiversTable.getTable().setModel(new EditableHeaderTableModel(receiverDuplicates.getDuplicatesTable()));
            if (receiverDuplicates.isLoaded() == false)
            {
                statusLabel.setText("Export failed: " + receiverDuplicates.getErrorMessage());
                statusLabel.setForeground(Color.red);
                return;
            }

            // Recreated on each run, so the error list only covers this export.
            errorTraces = new MemoryDataTable();
            errorTraces.setName("Errors");
            this.errorFfidColumn = errorTraces.addColumn("FFID", DataType.Int);
            this.errorChanColumn = errorTraces.addColumn("CHAN", DataType.Int);
            this.errorFileNameColumn = errorTraces.addColumn("Segy file name", DataType.Text);
            this.errorIndexColumn = errorTraces.addColumn("Index in file", DataType.Int);

            // Prepare header formats for the shot and receiver tables
            loadCoordinateScalars();
            // The scalars must be loaded before any header is written, because writeHeaderFields
            // reads the multipliers directly.
            shotHeaderFormat = reader.getAsciiTable("Shot");
            receiverHeaderFormat = reader.getAsciiTable("Receiver");
            // Runs before any trace is processed, so each column's recordValue is set when
            // writeHeaderFields reads it.
            shotHeaderFormat.lookupRecordValues(shotData);
            receiverHeaderFormat.lookupRecordValues(receiverData);

            // Make a list of SEG-Y files to combine
            ArrayList<String> names = reader.getProperties().getList("InputFiles_Segy");

            // Only files that open go into the merge. Their trace counts are added together to set
            // the progress bar's maximum.
            ArrayList<SegyFile> inputFiles = new ArrayList<SegyFile>();
            int totalTraceCount = 0;

            for (String name : names)
            {
                SegyFile file = new SegyFile();
                file.open(name);

                if (file.isOpen() == true)
                {
                    inputFiles.add(file);
                    totalTraceCount += file.getTraceCount();
                }
            }

            // Mode "rw" creates the file if it is missing; setLength(0) below then empties an
            // existing one.
            RandomAccessFile outputFile = new RandomAccessFile(outputName, "rw");
            if (outputFile == null)
            {
                return;
            }

            // Discard any content left from an earlier, longer output file
            outputFile.setLength(0);

            // The first accepted file supplies the file headers, the trace size and the byte order
            // that every later file must match.
            boolean isFirsFile = true;
            int bytesPerTrace = 0;
            // A small buffer serves as a placeholder until the first file sets the real block
            // size.
            ByteBuffer inputBuffer = BufferFactory.allocate(0, 111);
            ByteBuffer outputBuffer = null;
            // Traces are processed in blocks of up to 2000, so each buffer holds 2000 *
            // bytesPerTrace bytes.
            int maximumBufferCount = 2000;
            byte[] inputArray = null;
            byte[] outputArray = null;
            boolean wroteTextFileHeaders = false;
            // processedTraces drives the progress bar, while tracesRead and tracesWritten give the
            // final summary.
            int processedTraces = 0;

            // Reset progress bar
            progressBar.setMaximum(totalTraceCount);
            // paintImmediately forces a repaint, because the Swing event thread is busy running
            // this export and cannot repaint on its own.
            progressBar.setMinimum(0);
            progressBar.setValue(0);
            progressBar.paintImmediately(0, 0, 400, 30);
            // The counters are reset here because writeTraceHeader only ever increases them.
            this.ffidErrorCount = 0;
            this.errorCount = 0;
            this.chanErrorCount = 0;

            int tracesRead = 0;
            int tracesWritten = 0;

            // Process each SEG-Y file
            for (SegyFile inputFile : inputFiles)
            {
                // Accept file if it matches the first file's trace size
                boolean acceptFile = true;

                // Only the first file in the list writes the file headers and sizes the buffers;
                // later files are only checked against its trace size.
                if (isFirsFile == true)
                {
                    // Write text and binary file SEG-Y headers on first traversal
                    byte[] textHeaders = inputFile.getTextHeader();
                    byte[] binaryHeaders = inputFile.getBinaryHeader();

                    // The output starts with 3200 bytes of text header and 400 bytes of binary
                    // header, both copied from the first file.
                    outputFile.write(textHeaders, 0, 3200);
                    outputFile.write(binaryHeaders, 0, 400);

                    // prepare() is called before getTraceSize and getFormat are read, since the
                    // buffer sizes and byte order come from them.
                    inputFile.prepare();

                    // Save bytes per trace from first file
                    bytesPerTrace = inputFile.getTraceSize();
                    // For example, 240 header bytes plus 1000 four-byte samples gives 4240 bytes
                    // per trace, or 8,480,000 bytes per block.
                    int maximumBytesPerTrip = bytesPerTrace * maximumBufferCount;
                    inputBuffer = BufferFactory.allocate(0, maximumBytesPerTrip);
                    // Both buffers use the input's byte order, so getInt and the put calls read
                    // and write header values the way the file stores them.
                    inputBuffer.order(inputFile.getFormat().byteOrder);
                    inputArray = inputBuffer.array();

                    // A separate output buffer lets matched traces be packed together, with no
                    // gaps where traces were rejected.
                    outputBuffer = ByteBuffer.allocate(maximumBytesPerTrip);
                    outputBuffer.order(inputFile.getFormat().byteOrder);
                    outputArray = outputBuffer.array();
                }
                else if (inputFile.getTraceSize() != bytesPerTrace)
                {
                    // Reject files whose trace size does not match the first file
                    acceptFile = false;
                }

                // Read traces from accepted files
                if (acceptFile == true)
                {
                    // The file name and trace index are kept in fields so writeTraceHeader can
                    // record them on error rows.
                    this.currentFile = inputFile.getFileName();
                    RandomAccessFile file = new RandomAccessFile(inputFile.getFileName(), "r");

                    // This read skips past the 3600 bytes of text and binary headers so the next
                    // read starts at the first trace.
                    int toCopy = 3600;
                    file.read(inputBuffer.array(), 0, toCopy);

                    // Copy input traces in blocks of maximumBufferCount
                    int readThrough = 0;

                    // Blocks cover the file in order. With 4500 traces they are 0-1999, 2000-3999
                    // and 4000-4499 (500 traces).
                    while (readThrough < inputFile.getTraceCount())
                    {
                        // Find number of traces to read on next trip
                        int lastRead = Math.min(readThrough + maximumBufferCount - 1, inputFile.getTraceCount() - 1);
                        // lastRead is inclusive, so the count is the difference plus one.
                        int tracesToRead = lastRead - readThrough + 1;
                        processedTraces += tracesToRead;

                        // Copy trace headers and data from input file
                        toCopy = tracesToRead * bytesPerTrace;
                        // Reads the whole block in one call; trace i then starts at i *
                        // bytesPerTrace in the buffer.
                        file.read(inputBuffer.array(), 0, toCopy);

                        // Counts matched traces in this block, which sets both where the next
                        // copied trace goes and how many bytes are written.
                        int filledCount = 0;

                        // Build a secondary array out the output traces
                        for (int i = 0; i < tracesToRead; i++)
                        {
                            tracesRead++;
                            this.currentTraceIndex = i + readThrough;
                            int startIndex = i * bytesPerTrace;

                            // Copy trace header and data if FFID and CHAN appear in table
                            int ffid = inputBuffer.getInt(startIndex + 8);
                            // The FFID is read from trace header bytes 9-12 and the channel from
                            // bytes 13-16, in the input's byte order.
                            int chan = inputBuffer.getInt(startIndex + 12);
                            // writeTraceHeader patches the input buffer in place, so the bytes
                            // copied below already hold the new geometry.
                            boolean copyTrace = this.writeTraceHeader(ffid, chan, inputBuffer, startIndex);

                            if (copyTrace == true)
                            {
                                // Matched traces are packed at filledCount * bytesPerTrace, so
                                // rejected traces leave no gap in the output.
                                int outputIndex = filledCount * bytesPerTrace;

                                // Copy trace header and samples into the output buffer
                                for (int j = 0; j < bytesPerTrace; j++)
                                {
                                    // Copies the whole trace, header and samples, byte by byte
                                    // into the packed output array.
                                    outputArray[j + outputIndex] = inputArray[j + startIndex];
                                }

                                tracesWritten++;
                                filledCount++;
                            }
                        }

                        // Progress advances by the whole block, including rejected traces.
                        progressBar.setValue(processedTraces);
                        progressBar.paintImmediately(0, 0, 400, 30);
                        // Stepping by the full block size is correct because the last block is
                        // clamped by lastRead, and the loop then ends.
                        readThrough += maximumBufferCount;

                        // Write traces with correct FFID and CHAN and size
                        if (filledCount > 0)
                        {
                            // Writes only the packed part of the output buffer; a block with no
                            // matches writes nothing.
                            outputFile.write(outputBuffer.array(), 0, filledCount * bytesPerTrace);
                        }
                    }

                    file.close();
                }

                // Cleared after the first file even if it was rejected, so a later file never
                // writes the file headers again.
                isFirsFile = false;
            }

            outputFile.close();

            progressBar.setValue(0);
            progressBar.paintImmediately(0, 0, 400, 30);

            // Show errors
            errorsTable.getTable().setModel(new EditableHeaderTableModel(this.errorTraces));

            // The summary counts every trace scanned in accepted files against those written;
            // error counts are added only when there are errors.
            String summary = String.format("%d traces scanned, %d traces written", tracesRead, tracesWritten);
            String extra = "";
            summaryLabel.setForeground(Color.blue);

            if (this.errorCount >= 1)
            {
                extra = String.format("  Errors: %d unrecognized FFID, %d unrecognized CHAN", this.ffidErrorCount, this.chanErrorCount);
                summaryLabel.setForeground(Color.red);
            }

            summaryLabel.setText(summary + extra);
        }
        catch (Exception e)
        {
            ErrorLogger.log(e);
        }
    }

    /**
     * Per-trace context that runExport sets and writeTraceHeader copies onto error rows.
     */
    protected String currentFile = "";

    protected int currentTraceIndex = 0;

    /**
     * errorCount is the sum of ffidErrorCount and chanErrorCount. Unlike the error table, these
     * counts have no cap.
     */
    protected int errorCount = 0;

    protected int ffidErrorCount = 0;

    protected int chanErrorCount = 0;

    protected boolean writeHeaderFields(ColumnTableModel header, DataTable entry, int row, ByteBuffer buffer, int startIndex)
    {
        // Writes each mapped column of one SPS row into the trace header at startIndex, using the
        // column's export type. Returns false if any write throws.
        try
        {
            for (ColumnTableModel.ColumnDefinition column : header.getColumns())
            {
                // A negative recordValue means the column has no matching SPS value, so nothing is
                // written for it.
                if (column.recordValue < 0)
                {
                    continue;
                }

                // Int16
                if (column.exportType == DataType.Short)
                {
                    // The plain value is read first; a scalar flag replaces it with the scaled
                    // double. If both flags are set, the elevation scaling wins because it is
                    // applied last.
                    short value = (short)entry.getInt(row, column.recordValue);

                    if (column.applyCoordScalar == true)
                    {
                        // Example: with code 2 the multiplier is 100, so a value of 12.34 is
                        // stored as 1234.
                        value = (short)(coordMultiplier * entry.getDouble(row, column.recordValue));
                    }

                    if (column.applyElevScalar == true)
                    {
                        value = (short)(elevMultiplier * entry.getDouble(row, column.recordValue));
                    }

                    // Column offsets are 1-based header byte positions, hence the - 1.
                    buffer.putShort(startIndex + column.offset - 1, value);
                }

                // Float32
                if (column.exportType == DataType.Float)
                {
                    // A float column gets the same scalar handling as the short and int cases.
                    float value = entry.getFloat(row, column.recordValue);

                    if (column.applyCoordScalar == true)
                    {
                        value = (float)(coordMultiplier * entry.getDouble(row, column.recordValue));
                    }

                    if (column.applyElevScalar == true)
                    {
                        value =(float)(elevMultiplier * entry.getDouble(row, column.recordValue));
                    }

                    buffer.putFloat(startIndex + column.offset - 1, value);
                }

                // Int32
                if (column.exportType == DataType.Int)
                {
                    // An int column also gets the same scalar handling. Int columns suit
                    // coordinates, since scaled values quickly exceed the short range.
                    int value = entry.getInt(row, column.recordValue);

                    if (column.applyCoordScalar == true)
                    {
                        value = (int)(coordMultiplier * entry.getDouble(row, column.recordValue));
                    }

                    if (column.applyElevScalar == true)
                    {
                        value = (int)(elevMultiplier * entry.getDouble(row, column.recordValue));
                    }

                    // A column with any other export type is not written.
                    buffer.putInt(startIndex + column.offset - 1, value);
                }
            }

            return true;
        }
        catch (Exception e)
        {
            ErrorLogger.log(e);
            return false;
        }
    }

    /// Write metadata for a single trace
    protected boolean writeTraceHeader(int ffid, int chan, ByteBuffer buffer, int startIndex)
    {
        // Accepts a trace only if its FFID matches a shot group and its CHAN matches a receiver
        // for that group. It then writes the shot fields, the receiver fields and the two scalars
        // into the header.
        try
        {
            // Only copy trace if FFID can be found, also get reduced shot record number
            if (shotDuplicates.getFfidGroups().contains(ffid) == false)
            {
                // Rejected traces are still counted after the error table reaches its cap.
                this.errorCount++;
                this.ffidErrorCount++;

                // The error table stops at 10000 rows to limit its size on large mismatches.
                if (this.errorTraces.getRowCount() < 10000)
                {
                    int rowIndex = this.errorTraces.addRow();
                    this.errorTraces.setValue(rowIndex, this.errorFileNameColumn, this.currentFile);
                    this.errorTraces.setValue(rowIndex, this.errorIndexColumn, this.currentTraceIndex + 1);
                    this.errorTraces.setValue(rowIndex, this.errorFfidColumn, ffid);
                    this.errorTraces.setValue(rowIndex, this.errorChanColumn, chan);
                }

                // Returning false keeps the trace out of the output buffer.
                return false;
            }

            // Check shot DataTable
            ShotDuplicates.FfidGroup shotResult = shotDuplicates.getFfidGroups().get(ffid);

            // Only copy trace if CHAN can be found, also get reduced receiver record number
            int receiverIndex = receiverDuplicates.findReceiver(shotResult.indexes, chan);

            // A negative index means findReceiver found no receiver for this channel among the
            // shot's group indexes.
            if (receiverIndex < 0)
            {
                this.errorCount++;
                this.chanErrorCount++;

                if (this.errorTraces.getRowCount() < 10000)
                {
                    int rowIndex = this.errorTraces.addRow();
                    this.errorTraces.setValue(rowIndex, this.errorFileNameColumn, this.currentFile);
                    this.errorTraces.setValue(rowIndex, this.errorIndexColumn, this.currentTraceIndex + 1);
                    this.errorTraces.setValue(rowIndex, this.errorFfidColumn, ffid);
                    this.errorTraces.setValue(rowIndex, this.errorChanColumn, chan);
                }

                return false;
            }

            // Shot fields are written first and receiver fields second, so a header offset mapped
            // in both formats ends up with the receiver value.
            writeHeaderFields(shotHeaderFormat, shotData, shotResult.matchIndex, buffer, startIndex);
            writeHeaderFields(receiverHeaderFormat, receiverData, receiverIndex, buffer, startIndex);
            
            // The scalars are written after the fields, so they replace any value a format mapped
            // to bytes 69-72.
            buffer.putShort(startIndex + this.coordScalarOffset, this.coordScalar);
            buffer.putShort(startIndex + this.elevScalarOffset, this.elevScalar);

            return true;
        }
        catch (Exception e)
        {
            ErrorLogger.log(e);
            // On an exception the trace is left out, but the error counters and error table are
            // not updated.
            return false;
        }
    }
}
