/*
 * Collects settings for a training batch job through a two-page wizard: a page listing projects to
 * train on, then an options page with a model name, a minimum trace count and a white-noise
 * percentage. The constructor builds both pages once, and the option text fields exist only after
 * addOptionsPage has run. train shows the wizard and, once it is completed, copies the field texts
 * and the per-project selections into a ParamFile whose batch.processor is BatchPickerTrainer. It
 * then hands that ParamFile to BatchLauncher under the current canon name.
 */
package com.BrasaLin.Windows.NN;

import com.PecosCore.Data.ParamFile;
import com.PecosCore.Windows.Shared.GridLayoutWidget;
import com.PecosCore.Windows.Shared.LinearLayoutWidget;
import com.PecosCore.util.AppContext;
import com.BrasaLin.Batch.BatchLauncher;
import com.BrasaLin.Windows.wizard.WizardDialog;

import java.util.ArrayList;

import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JSplitPane;
import javax.swing.JTextField;

public class PickXTrainingDialog
{
    /**
     * Created anew on each train call from the shared pages list.
     */
    protected WizardDialog wizard;
    protected SelectTrainingProjectsWidget trainingProjects;

    /**
     * Wizard pages in display order; the project page is added first, so it comes before the
     * options page.
     */
    ArrayList<WizardDialog.Page> pages = new ArrayList<>();

    protected JTextField modelNameField;
    protected JTextField minTraceField;
    protected JTextField noiseField;

    public PickXTrainingDialog()
    {
        try
        {
            trainingProjects = new SelectTrainingProjectsWidget();
            pages.add(new WizardDialog.Page(trainingProjects, "Only projects with moveout trend shown ", "Moveout required"));
            addOptionsPage();
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    protected JComponent buildModelPanel()
    {
        try
        {
            LinearLayoutWidget widget = new LinearLayoutWidget(LinearLayoutWidget.Orientation.Vertical, 3, null);
            GridLayoutWidget grid = widget.addGrid(2,0);
            // Grid rows are numbered from 0 and incremented per field, so the model name sits
            // above the trace count.
            int id=0;

            modelNameField = grid.addTextField(id++, "Model name", "EDITTHIS", null, null);
            minTraceField = grid.addTextField(id++, "Minimum trace count per panel", "20", null, null);

            widget.addSpacing(10);
            return widget;
        }
        catch(Exception e)
        {
            e.printStackTrace();
            return null;
        }
    }

    protected JComponent buildNoisePanel()
    {
        try
        {
            LinearLayoutWidget widget = new LinearLayoutWidget(LinearLayoutWidget.Orientation.Vertical, 3, null);
            GridLayoutWidget grid = widget.addGrid(2, "Added noise",0);

            int id=0;

            noiseField = grid.addTextField(id++, "White noise (percent)", "50.0", null, null);
            widget.addSpacing(10);

            return widget;
        }
        catch(Exception e)
        {
            e.printStackTrace();
            return null;
        }
    }

    public void addOptionsPage()
    {
        try
        {
            JComponent panel1 = buildModelPanel();
            JComponent panel2 = buildNoisePanel();
            // Model settings go on the left and the noise setting on the right of the single
            // options page.
            JSplitPane splitter = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, panel1, panel2);

            pages.add(new WizardDialog.Page(splitter, "Options", "Page 1"));
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    public boolean train()
    {
        try
        {
            wizard = new WizardDialog(pages, "PickX training", 1000, 700);

            wizard.start();

            // A cancelled or unfinished wizard returns at once without building parameters or
            // launching anything.
            if(!wizard.completed) return false;

            ParamFile params = new ParamFile();

            // Field texts are stored exactly as typed; nothing here checks that the trace count or
            // noise value are numbers.
            params.setString("m_txt_name", modelNameField.getText());
            params.setString("m_txt_min_fold", minTraceField.getText());
            params.setString("m_txt_white_noise", noiseField.getText());

            // collectSelected refills the selected lists from the current checkboxes, so it must
            // run before those lists are written below; a result of zero shows a message instead
            // of launching.
            if (trainingProjects.collectSelected() >= 1)
            {
                params.setString("canon", AppContext.getInstance().getCanonName());
                // The five lists are parallel: entry i of each belongs to the i-th checked
                // project.
                params.setList("List_Project", trainingProjects.selectedProjects);
                params.setList("List_Version", trainingProjects.selectedVersions);
                params.setList("List_Pick", trainingProjects.selectedPicks);
                params.setList("List_Min", trainingProjects.selectedMinOffsets);
                params.setList("List_Max", trainingProjects.selectedMaxOffsets);
                params.setString("batch.processor", "BatchPickerTrainer");

                BatchLauncher.launch(AppContext.getInstance().getCanonName(), params);
            }
            else
                JOptionPane.showMessageDialog(null, "No projects selected");
        }
        catch(Exception e)
        {
            e.printStackTrace();

        }
        return false;
    }

}
