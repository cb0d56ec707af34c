/*
 * Shows a modal dialog that collects the settings for an Intel MPI run and turns them into a bash
 * script that sources the Intel environment, exports the FLATIRONS_* variables and calls mpirun on
 * XtgeoMPI.jar. Field values start from an mpi_options file in the home directory or from built-in
 * defaults. Every field change goes through generateScript, which rebuilds the script preview and
 * instructions and saves the settings and the project options to a newly numbered parameters file.
 * The loading flag keeps the listeners idle until the constructor has built every field, and Okay
 * writes the script to the chosen directory and closes the dialog.
 */
package com.BrasaLin.Windows.mpi;

import com.PecosCore.Data.ParamFile;
import com.PecosCore.Windows.Shared.GridLayoutWidget;
import com.PecosCore.Windows.Shared.LinearLayoutWidget;
import com.PecosCore.util.AppContext;
import com.PecosCore.util.ErrorLogger;
import com.PecosCore.util.ActionBroadcaster;
import com.PecosCore.util.NumberParser;
import com.PecosCore.util.FileUtils;
import com.BrasaLin.Windows.Shared.PathField;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.nio.file.Paths;
import java.util.ArrayList;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class IntelMpiDialog extends JDialog implements ActionBroadcaster.ChangeListener2, ActionListener, ItemListener, DocumentListener, ListSelectionListener {


    /**
     * TomoVNS adds an output model name field and saves that name into the project options; Picker
     * adds nothing.
     */
    public enum Mode {
        Picker, TomoVNS
    }

    protected JButton okayButton = new JButton("Okay");
    protected JButton cancelButton = new JButton("Cancel");

    /**
     * True while the constructor is still creating and filling fields, which can fire listeners
     * before later fields exist; generateScript and actionPerformed return at once until it is
     * cleared.
     */
    protected boolean loading = true;

    // GUI elements
    protected Mode mode;

    protected JTextField localCountField; // How many processes on local-host
    protected JTextField hostListField; // Host list: one host per entry
    protected JComboBox nodeSelector; // Node selection (method)
    protected JTextField threadCountField; // Number of threads per host
    protected JTextField memoryField; // Memory allocated for the JVM in GB

    protected JTextField vnsModelField; // Output model name (TomoVNS only; defaults to <model>-mpi-update)

    protected PathField hostFileChooser;
    protected PathField intelScriptChooser;
    protected PathField jarChooser;
    protected PathField scriptDirChooser;
    protected JTextField scriptNameField;

    // Data
    protected ParamFile projectOptions;
    /**
     * Holds the dialog settings under the m_* keys. It is loaded from optionsPath when that file
     * exists and written back there by saveSettings.
     */
    protected ParamFile settings = new ParamFile();
    /**
     * Set once by the constructor to an unused parameters_N name; the script exports it as
     * FLATIRONS_PARAMETER_FILE and saveSettings writes projectOptions to it.
     */
    protected String parametersPath;
    protected String optionsPath;

    // The script
    private final DefaultListModel<String> scriptModel = new DefaultListModel<>();
    private final JList<String> scriptList = new JList<>(scriptModel);
    private final DefaultListModel<String> instructionModel = new DefaultListModel<>();
    private final JList<String> instructionList = new JList<>(instructionModel);
    /**
     * Rebuilt from scratch by each generateScript call; Okay writes this same list, so the file
     * matches the last regeneration.
     */
    protected ArrayList<String> scriptLines = new ArrayList<>();

    // Layout widgets
    protected GridLayoutWidget gridLayout = new GridLayoutWidget(0, null);
    protected LinearLayoutWidget linearLayout =
            new LinearLayoutWidget(LinearLayoutWidget.Orientation.Vertical, 3, null);

    /**
     * Builds and fills the fields, generates the first script and shows the dialog; because the
     * dialog is modal, the constructor only returns after it is closed.
     */
    public IntelMpiDialog(Frame parent, String title, ParamFile projectOptions, Mode in_mode) {
        super(parent, title, true);

        try {

            // Copy arguments
            this.projectOptions = projectOptions;
            mode = in_mode;

            // Work out the location of the options path
            String jarFolder = AppContext.getInstance().getHomeDirectory();
            System.out.println("IntelMPIDialog home " + jarFolder);

            // Try to load the options path from the home folder
            optionsPath = jarFolder + "/mpi_options";
            // With no options file, settings stays empty and each getter below falls back to the
            // default it is given.
            if(FileUtils.exists(optionsPath)) settings.load(optionsPath);

            // Try to load the /path/ to the jar file
            String jarFile = settings.getString("m_path_jar_file", "");
            String jar_MPI_path = jarFile + "/XtgeoMPI.jar";
            // When the saved directory does not hold XtgeoMPI.jar, FileUtils.findFile is given the
            // folder three levels above the application's canonical path. For example,
            // /opt/app/lib/bin/run.jar gives /opt/app. A path with fewer parents makes getParent
            // return null, and the inner catch only prints the error.
            if(!FileUtils.exists(jar_MPI_path)) {
                try {
                    jarFolder = AppContext.getInstance().getCanonName();
                    System.out.println("IntelMPIDialog jar_folder " + jarFolder);
                    String jarPath = Paths.get(jarFolder).getParent().getParent().getParent().toString();
                    String jar_mpi = "XtgeoMPI.jar";
                    jarFile = FileUtils.findFile(jar_mpi,jarPath);
                    settings.setString("m_path_jar_file", jarFile);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Try to load the default script path
            String scriptPath = settings.getString("m_path_run_script_files", "");
            // If the saved script directory no longer exists, the application's MPI_Run_Scripts
            // folder becomes the stored value.
            if(!FileUtils.exists(scriptPath)) {
                String scriptFolder = AppContext.getInstance().getFolder("MPI_Run_Scripts");
                settings.setString("m_path_run_script_files", scriptFolder);
            }

            // Work out the location of the parameter file - the name must be unique
            jarFolder = AppContext.getInstance().getFolder("MPI_Parameters");
            System.out.println("IntelMPIDialog projectPathMPI " + jarFolder);
            // Counts up from 10000 until a name is free. If parameters_10000 and parameters_10001
            // exist, the loop settles on parameters_10002, so an existing parameters file is not
            // reused.
            int number = 10000;
            parametersPath = jarFolder + "/parameters_" + String.valueOf(number++);
            while(FileUtils.exists(parametersPath)) {
                parametersPath = jarFolder + "/parameters_" + String.valueOf(number++);
            }

            // Contents pane
            getContentPane().setLayout(new BorderLayout());

            // Set up selectors
            int k = 0;

            // Intel environment setup script
            intelScriptChooser =
                    new PathField(gridLayout, k++, "Intel environment setup script", this);
            intelScriptChooser.textField.setText(settings.getString(
                    "m_file_intel_script", "/opt/intel/oneapi/2025.3/oneapi-vars.sh"));

            // Spacer
            gridLayout.addCell(new JLabel("  "), k++, 0);

            jarChooser =
                    new PathField(gridLayout, k++, "Directory containing XtgeoMPI.jar", this);
            jarChooser.strictValidation = false;
            jarChooser.numericValidation = true;
            jarChooser.selectDirectory = true;
            jarChooser.textField.setText(settings.getString("m_path_jar_file", ""));

            // Spacer
            gridLayout.addCell(new JLabel("  "), k++, 0);

            // JComboBox nodeSelector
            nodeSelector = gridLayout.addComboBox(k++, "Node selection", this);
            nodeSelector.addItem("Just use local machine - testing");
            nodeSelector.addItem("Provide a list of nodes");
            nodeSelector.addItem("Use a hostfile");
            // The stored index picks the branch generateScript takes: 0 local machine, 1 host
            // list, 2 hostfile. The order of the addItem calls must match those numbers.
            nodeSelector.setSelectedIndex(settings.getInt("m_combo_method", 0));

            // Number of processes on local-host JTextField
            localCountField =
                    gridLayout.addTextField(k++, "Number of processes on local machine", "4", this, this);
            localCountField.setText(settings.getString("m_txt_local_host_count", "4"));

            // Host list: one host per entry (the first entry is rank 0, i.e. the master)
            hostListField = gridLayout.addTextField(k++, "List of host machines",
                    "localhost,localhost,localhost,localhost", this, this);
            hostListField.setText(settings.getString("m_txt_host_list",
                    "localhost,localhost,localhost,localhost"));

            // The field which points to the host file
            hostFileChooser = new PathField(gridLayout, k++, "Host file", this);
            hostFileChooser.textField.setText(settings.getString("m_file_hosts", " "));

            // Spacer
            gridLayout.addCell(new JLabel("  "), k++, 0);

            // JTextField threadCountField
            threadCountField = gridLayout.addTextField(k++, "Number of threads per host", "16", this, this);
            threadCountField.setText(settings.getString("m_txt_thread_count", "8"));

            // JTextField memoryField
            memoryField = gridLayout.addTextField(k++, "Memory allocated for JVM in GB", "32", this, this);
            memoryField.setText(settings.getString("m_txt_memory", "32"));

            // Spacer
            gridLayout.addCell(new JLabel(""), k++, 0);
            gridLayout.addCell(new JLabel(""), k++, 0);

            // vnsModelField is created only in TomoVNS mode and stays null otherwise, so
            // saveSettings reads it under the same check. The default name appends -mpi-update to
            // the project's vns value: "base" gives "base-mpi-update", and an empty value gives
            // "mpi-update".
            if (mode == Mode.TomoVNS) {

                String modelName = projectOptions.getString("vns", "");
                String vnsName = "mpi-update";

                if (modelName.length() >= 1) { vnsName = modelName + "-mpi-update"; }

                // Spacer
                gridLayout.addCell(new JLabel("  "), k++, 0);

                // JTextField vnsModelField
                vnsModelField = gridLayout.addTextField(k++, "VNS Output model name", vnsName, this, this);

            }

            // Spacer
            gridLayout.addCell(new JLabel("  "), k++, 0);

            // The field which points to the run script DIRECTORY
            scriptDirChooser =
                    new PathField(gridLayout, k++, "Directory containing generated script files", this);
            scriptDirChooser.strictValidation = false;
            scriptDirChooser.numericValidation = true;
            scriptDirChooser.selectDirectory = true;
            scriptDirChooser.textField.setText(settings.getString("m_path_run_script_files", ""));

            scriptNameField = gridLayout.addTextField(k++, "Script name", "run.sh", this, this);
            scriptNameField.setText(settings.getString("m_txt_script_name", "run.sh"));

            // Set the layout options
            double[] horizontalWeights = new double[3];
            // The middle column gets weight 10 and the outer columns 0, so extra width goes to the
            // middle column.
            horizontalWeights[0] = 0.0;
            horizontalWeights[1] = 10.0;
            horizontalWeights[2] = 0.0;
            gridLayout.setColumnWeights(horizontalWeights);

            // Build linear layout
            linearLayout.addComponent(gridLayout, 0);
            // The grid has weight 0 and the instruction list 10, so extra height goes to the
            // instructions.
            linearLayout.addComponent(new JScrollPane(instructionList), 10);

            // Buttons
            LinearLayoutWidget buttonLayout =
                    new LinearLayoutWidget(LinearLayoutWidget.Orientation.Horizontal, 3, null);
            buttonLayout.addComponent(okayButton, 0);
            buttonLayout.addComponent(cancelButton, 0);
            buttonLayout.addSpacing(10);

            okayButton.addActionListener(this);
            cancelButton.addActionListener(this);

            // Layout in the panes
            JSplitPane splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT,
                    linearLayout,
                    new JScrollPane(scriptList));
            splitPane.setContinuousLayout(true);
            getContentPane().add(splitPane, BorderLayout.CENTER);
            getContentPane().add(buttonLayout, BorderLayout.SOUTH);

            // Layout dialog
            setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
            setDefaultCloseOperation(DISPOSE_ON_CLOSE);
            setSize(950, 780);
            setLocationRelativeTo(null);

            // Generate the script
            loading = false;
            // Must come after loading is cleared, since generateScript returns at once while it is
            // true; this first call fills the preview and saves both files before the dialog
            // appears.
            generateScript();

            // Display dialog
            setVisible(true);

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Rebuilds the script from the current fields in a fixed order: shebang, Intel source line,
     * FLATIRONS exports, jar comments, param_jar, param_java, param_host and the mpirun call. It
     * then refreshes the preview, saves settings and parameters to disk and rebuilds the
     * instructions. Every listener calls it, so each keystroke rewrites both files.
     */
    public void generateScript() {
        try {

            if (loading) return;

            // Initialize script
            scriptLines.clear();
            scriptLines.add("#!/bin/bash");
            scriptLines.add(" ");

            // Add line to set up the Intel MPI environment
            String scriptPath = intelScriptChooser.textField.getText();
            // A missing setup script only adds a warning comment; the source line is still written
            // with the path as typed.
            if (!FileUtils.exists(scriptPath)) {
                scriptLines.add("# WARNING!!! The following script file does not exist!");
            }
            scriptLines.add("# The \"oneapi-vars.sh\" script is needed to initialize the Intel MPI environment");
            scriptLines.add("source " + scriptPath);

            // Get the number of threads/host
            int threadsPerHost = NumberParser.parseInt(threadCountField, 4, 1, 64);
            // Set the number of threads to be used on a host; it is exported as
            // the FLATIRONS_THREADS_PER_NODE environment variable.
            scriptLines.add(" ");
            scriptLines.add("# Pass some options using environment variables");
            scriptLines.add("export FLATIRONS_THREADS_PER_NODE=" + String.valueOf(threadsPerHost));
            // This is the file that saveSettings, called further down, fills with projectOptions.
            scriptLines.add("export FLATIRONS_PARAMETER_FILE=" + parametersPath);
            scriptLines.add(" ");

            // Switch on node selection operation
            int selection = nodeSelector.getSelectedIndex();

            // Build the resource path
            String jarPath = jarChooser.textField.getText();
            String jarJarFile = jarPath + "/XtgeoMPI.jar";
            scriptLines.add("# XtgeoMPI.jar directory location:");
            scriptLines.add("# " + jarPath);
            if (!FileUtils.exists(jarJarFile)) {
                scriptLines.add("# ====> WARNING!!! The jar file is not found!!! ");
            }
            scriptLines.add(" ");

            // Get the JVM memory - used for param_java
            int memory = NumberParser.parseInt(memoryField, 4, 1, 256);
            String memoryString = String.valueOf(memory);

            // Build the jar_option
            String jar_option = " -jar " + jarPath + "/XtgeoMPI.jar";
            // With jarPath /opt/xt this writes param_jar=" -jar /opt/xt/XtgeoMPI.jar".
            scriptLines.add("param_jar=\"" + jar_option + "\"");

            // Compose the run line
            // Prefer the JRE bundled with the distribution (jre/bin/java relative to the
            // jar directory).
            String javaPath =
                    FileUtils.exists(jarPath + "/jre/bin/java") ? jarPath + "/jre/bin/java" : "java";
            // The fallback "java" contains no slash, so this note appears only when jre/bin/java
            // exists under the jar directory.
            if (javaPath.contains("/")) {
                scriptLines.add("# Using the Java runtime bundled with the distribution");
            }
            // Initial and maximum heap are set to the same size: memory 32 without a bundled
            // runtime gives " java -Xmx32G -Xms32G".
            String java_option = " " + javaPath + " -Xmx" + memoryString + "G -Xms" + memoryString + "G";
            scriptLines.add("param_java=\"" + java_option + "\"");

            String host_option = "";

            // Add a line for host selection
            // ... just the local host
            if (selection == 0) {
                // Local mode passes only a rank count and no hosts, for example " -n 4".
                int localHostCount = NumberParser.parseInt(localCountField, 4, 2, 64);
                host_option = " -n " + String.valueOf(localHostCount);
            }
            // ... list of hosts
            if (selection == 1) {

                String listText = hostListField.getText();
                ArrayList<String> hosts = new ArrayList<>();
                // Splits on runs of commas, semicolons and whitespace and drops empty tokens. "n1,
                // n2;n3" gives " -hosts n1,n2,n3 -ppn 1 -n 3 -genvall". Repeated names are kept,
                // so localhost listed four times gives -n 4.
                for (String token : listText.split("[,;\\s]+")) {
                    if (token.length() > 0) hosts.add(token);
                }
                int rankCount = hosts.size();
                // Fewer than two hosts only adds a warning; the option is still built.
                if (rankCount < 2)
                    scriptLines.add("# ====> WARNING!!! At least two hosts are required (rank 0 is the master, the others are workers)");

                // One rank per entry; -ppn 1 keeps the ranks on the listed machines
                scriptLines.add("# Host list: one rank per entry, FLATIRONS_* exported to every rank with -genvall");
                host_option = " -hosts " + String.join(",", hosts) + " -ppn 1 -n " + String.valueOf(rankCount)
                        + " -genvall";
            }
            // ... host file
            if (selection == 2) {
                // Counts ranks from the hostfile. Blank and # lines are skipped, a "host:N" line
                // adds N (or 1 if N is not a number) and a plain host line adds 1. The lines
                // "n1:4", "n2" and "# x" give 5 ranks.
                String hostsFile = hostFileChooser.textField.getText().trim();
                int rankCount = 0;
                boolean hasPpnEntries = false;

                if (FileUtils.exists(hostsFile)) {
                    ArrayList<String> hostLines = FileUtils.readLines(hostsFile);
                    for (String line : hostLines) {
                        String trimmed = line.trim();
                        if (trimmed.length() == 0 || trimmed.startsWith("#")) continue;
                        int colon = trimmed.indexOf(':');
                        if (colon >= 0) {
                            hasPpnEntries = true;
                            try { rankCount += Integer.parseInt(trimmed.substring(colon + 1).trim()); }
                            catch (NumberFormatException e) { rankCount += 1; }
                        } else {
                            rankCount += 1;
                        }
                    }
                    if (rankCount < 2)
                        scriptLines.add("# ====> WARNING!!! The hostfile must provide at least two ranks (rank 0 is the master, the others are workers)");
                } else {
                    scriptLines.add("# ====> WARNING!!! The hostfile is not found! Add \"-n <number of ranks>\" to param_host by hand.");
                }

                // -f hostfile, -genvall exports the FLATIRONS_* variables to every rank
                scriptLines.add("# Hostfile: " + hostsFile);
                // With the lines "n1:4" and "n2" a colon entry is present, so no -ppn is added: "
                // -f hosts -n 5 -genvall".
                String hostFileOption = " -f " + hostsFile;
                // simple hostfiles have one rank per line, so force one rank per host
                if (!hasPpnEntries) hostFileOption += " -ppn 1";
                // A missing or empty file leaves rankCount at 0, so -n is left out: " -f hosts
                // -ppn 1 -genvall".
                if (rankCount > 0) hostFileOption += " -n " + String.valueOf(rankCount);
                hostFileOption += " -genvall";
                host_option = hostFileOption;
            }

            scriptLines.add("param_host=\"" + host_option + "\"");
            scriptLines.add(" ");

            // Add the run line
            scriptLines.add("mpirun \\");
            // The three parameters are expanded unquoted, so bash splits each back into separate
            // mpirun arguments.
            scriptLines.add("    ${param_host} \\");
            scriptLines.add("    ${param_java} \\");
            scriptLines.add("    ${param_jar}");

            // The preview shows exactly the lines that Okay will write.
            scriptModel.clear();
            scriptModel.addAll(scriptLines);

            // Save settings (to the settings file as well as to the parameters file)
            saveSettings();

            // Generate instructions
            ArrayList<String> instructionLines = new ArrayList<>();
            // The instructions use the current directory and script name, so they point at the
            // file Okay writes.
            instructionLines.add("INSTRUCTIONS - PLEASE READ");
            instructionLines.add(" ");
            instructionLines.add("After clicking \"Okay\" please do the following:");
            instructionLines.add(" ");
            instructionLines.add("Open a terminal window");
            instructionLines.add("$ cd " + scriptDirChooser.textField.getText());
            instructionLines.add("$ chmod 777 " + scriptNameField.getText());
            instructionLines.add("$ ./" + scriptNameField.getText());

            // Display instructions
            instructionModel.clear();
            instructionModel.addAll(instructionLines);

        } catch (Exception e) {
            ErrorLogger.report(e);
        }
    }

    /**
     * Copies each field into settings under the key the constructor reads it from, so the next
     * dialog opens with these values. Only the thread count and, in TomoVNS mode, the output model
     * name go into projectOptions. That is the caller's object, which is changed in place and then
     * written to parametersPath.
     */
    protected void saveSettings() {
        try {

            // Collect fields
            settings.setString("m_file_intel_script", intelScriptChooser.textField.getText());
            settings.setString("m_file_hosts", hostFileChooser.textField.getText());
            settings.setString("m_path_jar_file", jarChooser.textField.getText());
            settings.setString("m_path_run_script_files", scriptDirChooser.textField.getText());

            settings.setInt("m_combo_method", nodeSelector.getSelectedIndex());
            settings.setString("m_txt_local_host_count", localCountField.getText());
            settings.setString("m_txt_host_list", hostListField.getText());
            settings.setString("m_txt_script_name", scriptNameField.getText());
            settings.setString("m_txt_thread_count", threadCountField.getText());
            settings.setString("m_txt_memory", memoryField.getText());

            // Save parameter overrides
            projectOptions.setString("m_txt_thread_count", threadCountField.getText());

            if (mode == Mode.TomoVNS) {
                projectOptions.setString("m_txt_output_model_name", vnsModelField.getText()); // currently just used with TomoVNS
            }

            // Save them
            settings.save(optionsPath);
            projectOptions.save(parametersPath);

        } catch (Exception e) {
            ErrorLogger.report(e);
        }
    }

    /**
     * Every change notification here and below routes to generateScript, which ignores calls while
     * loading is true.
     */
    public void onChange(Object source, Object value) {
        generateScript();
    }

    public void insertUpdate(DocumentEvent e) {
        generateScript();
    }

    public void removeUpdate(DocumentEvent e) {
        generateScript();
    }

    public void changedUpdate(DocumentEvent e) {
        generateScript();
    }

    public void itemStateChanged(ItemEvent e) {
        generateScript();
    }

    public void valueChanged(ListSelectionEvent e) {
        generateScript();
    }

    /**
     * Okay regenerates first so the written file matches the current fields, then writes it to
     * directory + "/" + name; /home/u/scripts and run.sh give /home/u/scripts/run.sh. Any other
     * action source sharing this listener just regenerates.
     */
    public void actionPerformed(ActionEvent e) {
        try {
            if (loading) return;
            if (e.getSource() == okayButton) {
                generateScript();
                FileUtils.writeLines(scriptDirChooser.textField.getText() + "/" + scriptNameField.getText(), scriptLines);
                dispose();
            } else if (e.getSource() == cancelButton) {
                dispose();
            } else {
                generateScript();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
