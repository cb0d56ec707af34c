/*
 * Lists every project directory under the application's default path that holds a
 * MoveoutTrend.data file, one grid row per project. Each row shows shot, receiver and trace counts
 * read from ProjectDescription.xml, plus controls to choose a version, a pick type and an offset
 * range. Each row's controls are appended to eight public lists in the same order, so index i in
 * every list belongs to the same row. collectSelected walks those lists and copies the choices of
 * checked rows into the package-visible selected lists, which the training dialog reads right
 * after calling it.
 */
package com.BrasaLin.Windows.NN;

import com.PecosCore.Data.ParamFile;
import com.PecosCore.Windows.Shared.GridLayoutWidget;
import com.PecosCore.Windows.Shared.LinearLayoutWidget;
import com.PecosCore.util.AppContext;
import com.PecosCore.util.FileUtils;

import java.util.ArrayList;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JTextField;

public class SelectTrainingProjectsWidget extends LinearLayoutWidget
{
    protected GridLayoutWidget grid;
    /**
     * One entry per listed project; the checkbox text is the directory name and becomes the
     * project name sent to training.
     */
    public ArrayList<JCheckBox> checkBoxes = new ArrayList<JCheckBox>();
    public ArrayList<JLabel> shotCountLabels = new ArrayList<JLabel>();
    public ArrayList<JLabel> receiverCountLabels = new ArrayList<JLabel>();
    public ArrayList<JLabel> traceCountLabels = new ArrayList<JLabel>();
    public ArrayList<JComboBox> versionBoxes = new ArrayList<JComboBox>();
    public ArrayList<JComboBox> pickBoxes = new ArrayList<JComboBox>();
    public ArrayList<JTextField> minOffsetFields = new ArrayList<JTextField>();
    public ArrayList<JTextField> maxOffsetFields = new ArrayList<JTextField>();
    public SelectTrainingProjectsWidget()
    {
        super(Orientation.Vertical,3,null);

        try
        {
            // Row 0 holds the column headers for columns 0 to 7, matching the column numbers used
            // for each project row below.
            grid = addGrid(0,0);
            grid.addLabel("Project", 0, 0);
            grid.addLabel("Shots", 0, 1);
            grid.addLabel("Receivers", 0, 2);
            grid.addLabel("Traces", 0, 3);
            grid.addLabel("Version", 0, 4);
            grid.addLabel("Pick", 0, 5);
            grid.addLabel("Min offset", 0, 6);
            grid.addLabel("Max offset", 0, 7);

            String root = AppContext.getDefaultPath();

            // Names from this listing are joined to root with a slash to form each project path.
            ArrayList<String> list = FileUtils.listFiles(root, false);
            ArrayList<String> pickTypes = new ArrayList<String>();

            // Every project row offers the same six pick types, added in this order.
            pickTypes.add("FBP_User");
            pickTypes.add("FBP_Back1");
            pickTypes.add("FBP_Back2");
            pickTypes.add("FBP_TAP");
            pickTypes.add("FBP_AMP");
            pickTypes.add("FBP_PickT");

            // Starts at 1 because grid row 0 is the header; a row's list index is count - 1, so
            // the third listed project sits in grid row 3 and at index 2.
            int count=1;
            for(String name: list)
            {
                String path = root + "/" + name;
                String trendPath = path + "/MoveoutTrend.data";

                // only project directories that contain a moveout trend are listed
                if(!FileUtils.directoryExists(path)) continue;
                if(!FileUtils.fileExists(trendPath)) continue;

                String projectName = name;
                if(name.endsWith(".xtref"))
                    projectName = name.substring(0, name.length() - ".xtref".length());
                projectName = path + "/ProjectDescription.xml";

                ParamFile params = new ParamFile();
                params.load(projectName);

                checkBoxes.add(grid.addCheckBox(name, count, 0, 0.0, 5.0));

                // A missing key shows the text Error in that column instead of a count.
                shotCountLabels.add(grid.addLabel(params.getString("ShotCount", "Error"), count, 1, 0.0, 1.0, 1, 1));
                receiverCountLabels.add(grid.addLabel(params.getString("ReceiverCount", "Error"), count, 2, 0.0, 1.0, 1, 1));
                traceCountLabels.add(grid.addLabel(params.getString("TraceCount", "Error"), count, 3, 0.0, 1.0, 1, 1));

                versionBoxes.add(grid.addComboBox(count, 4, 0.0, 2.0, null));
                pickBoxes.add(grid.addComboBox(count, 5, 0.0, 2.0,null));
                // Offsets default to 0 and 20000 and are kept as text; no numeric check is made
                // here.
                minOffsetFields.add(grid.addTextField("0", count, 6, 0.0, 1.0, 1, 1));
                maxOffsetFields.add(grid.addTextField("20000", count, 7, 0.0, 1.0, 1, 1));

                for(String pickType: pickTypes)
                    pickBoxes.get(count-1).addItem(pickType);

                // Each name under the project's Versions folder becomes a choice, and the first
                // one added becomes the combo box's initial selection.
                ArrayList<String> dirList = FileUtils.listFiles(path+"/Versions", false);

                for(String dir: dirList)
                    versionBoxes.get(count-1).addItem(dir);

                count++;
            }
            addSpacing(10);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }
    ArrayList<String> selectedProjects = new ArrayList<>();
    ArrayList<String> selectedVersions = new ArrayList<>();
    ArrayList<String> selectedPicks = new ArrayList<>();
    ArrayList<String> selectedMinOffsets = new ArrayList<>();
    ArrayList<String> selectedMaxOffsets = new ArrayList<>();
    public int collectSelected()
    {
        try
        {
            // Clearing first keeps repeated calls, such as a second train run, from piling up old
            // entries.
            selectedProjects.clear();
            selectedVersions.clear();
            selectedPicks.clear();
            selectedMinOffsets.clear();
            selectedMaxOffsets.clear();

            for(int id=0;id<checkBoxes.size();id++)
            {
                if(!checkBoxes.get(id).isSelected()) continue;

                selectedProjects.add(checkBoxes.get(id).getText());
                // A checked row whose Versions folder was empty has no selected item, so toString
                // throws, the catch returns 0 and the caller treats it as no selection.
                selectedVersions.add(versionBoxes.get(id).getSelectedItem().toString());
                selectedPicks.add(pickBoxes.get(id).getSelectedItem().toString());
                selectedMinOffsets.add(minOffsetFields.get(id).getText());
                selectedMaxOffsets.add(maxOffsetFields.get(id).getText());
            }
            // All five lists grow together, so this is the number of checked rows.
            return selectedMaxOffsets.size();
        }
        catch(Exception e)
        {
            e.printStackTrace();
            return 0;
        }
    }
}
