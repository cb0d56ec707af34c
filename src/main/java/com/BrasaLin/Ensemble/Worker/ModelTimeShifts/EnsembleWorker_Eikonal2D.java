package com.BrasaLin.Ensemble.Worker.ModelTimeShifts;

import com.PecosCore.Windows.Parameter.ParameterListener;
import com.PecosCore.Windows.Shared.ComboStringListWrapper;
import com.PecosCore.Windows.Shared.LinearLayoutWidget;
import com.PecosCore.ensemble.DataSet;
import com.PecosCore.ensemble.EnsembleUtil;
import com.PecosCore.ensemble.Trace;
import com.PecosCore.ensemble.worker.EnsembleWorker;
import com.PecosCore.util.FileUtils;
import com.PecosCore.util.ActionBroadcaster;
import com.PecosCore.util.Broadcaster;
import com.PecosCore.util.ErrorLogger;
import com.BrasaLin.survey.RefractionProject;
import com.BrasaLin.survey.eikonal.EikonalModel;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;

/**
 * Shifts each trace of a shot ensemble by the negated travel time from a 2D eikonal model. The
 * model is picked by file name in the combo, and the chosen name is kept in the "Name" parameter.
 */
public class EnsembleWorker_Eikonal2D  extends EnsembleWorker
        implements ParameterListener, ActionBroadcaster.ChangeListener2, Broadcaster.BroadcastListener, ActionListener

{

    // ---------------------------------------------------------
// EnsembleWorker_Eikonal2D Constructor
// ---------------------------------------------------------
    public EnsembleWorker_Eikonal2D()
    {
        try
        {
            // Settings every ensemble worker defines
            editsHeaders = true;						// Edits the trace headers
            editedHeader = "DT";		// Edits the DT trace header
            displayName = "Apply 2D Eikonal tomography time shifts";      	// Text that appears in the scroller window
            groupName = "Model/analysis time shifts";
            replaceInScroller = true;						// Replace an instance of this class in the scroller with new parameters
            applyHeadersNonContiguous = true;						// Apply headers when adding to non-contiguous dataset
        }
        catch (Exception e)
        {
            ErrorLogger.log(e);
        }

    }

    /**
     * Broadcast notifications are ignored.
     */
    public void onBroadcast(Broadcaster.BroadcastEvent event, Object source, Object data )
    {
    }

    /**
     * Stores the model selected in the combo and loads it.
     */
    public void onChange(Object source, Object action )
    {

        try
        {
            // Only the model combo drives this handler; change events from any other source are
            // ignored.
            if(source != modelCombo)
                return;
            // Set the active eikonal model
            if (!updating)
            {
            	// This branch is skipped while reloadModelList repopulates the combo, because
            	// updating is true then. Without that, refilling the list would overwrite the
            	// saved name and reload the model.
            	String name = modelCombo.getSelectedString();
            	params.setString("Name", name);
            	
            	// If no selected name then don't load anything.
            	loadEikonalModel();
            	// Listeners hear "Modified" only after the new name is stored and the model has
            	// been reloaded.
            	notifyListeners(this, "Modified");
            }
        }
        catch (Exception e)
        {
            ErrorLogger.log(e);
        }
    }


// ---------------------------------------------------------
// getWorkerName
// ---------------------------------------------------------
    @Override
    public String getWorkerName()
    {
        return "EnsembleWorker_Eikonal2D";
    }


    protected DataSet ensemble = null;
    protected float[] timeShifts = null;

    // User interface
    protected LinearLayoutWidget panel;

    // Control panel window widgets
    protected ComboStringListWrapper modelCombo;
    protected JButton reloadButton;

    // Currently selected model
    protected EikonalModel eikonalModel;

    // True while the combo is being repopulated
    protected boolean updating = true;



    // ---------------------------------------------------------
// reloadModelList
// ---------------------------------------------------------
    protected void reloadModelList()
    {
        try
        {
            // Set before setItems so the change events fired while the combo is refilled and
            // reselected do not reach onChange.
            updating = true;

            // Populate combo with eikonal models
            ArrayList list =
                    FileUtils.listFiles(RefractionProject.getInstance().getModelFolder("Eikonal2D"), false);
            modelCombo.setItems(list);

            // If previous selection, select it now.
            String name = params.getString("Name", "");
            if (name.length() > 1)
                modelCombo.selectItem(name);

            // Adopts the combo's current selection only when the list is not empty and no model is
            // loaded yet. A model that is already loaded stays in place even if the list changed.
            if (modelCombo.getItemCount() >= 1 && eikonalModel == null)
            {
                String newName = modelCombo.getSelectedString();
                params.setString("Name", newName);
                loadEikonalModel();
                notifyListeners(this, "Modified");
            }

            updating = false;

        }
        catch (Exception e)
        {
            ErrorLogger.log(e);
        }
    }


    // ---------------------------------------------------------
// loadModel
// ---------------------------------------------------------
    protected void loadEikonalModel()
    {
        try
        {
            // The model is cleared first, so an empty name, an invalid file or an exception all
            // leave eikonalModel null. performWork reports that as "Eikonal model not present".
            eikonalModel = null;
            // -9999 marks that no shot has been processed with the current model.
            lastShotIndex = -9999;
            // Look for selected model in combo
            String name = params.getString("Name", "");
            if (name.length() < 1)
                return;

            // Read eikonal model from file
            eikonalModel = new EikonalModel(name);

            // A model that reads but is not valid is discarded rather than kept.
            if (!eikonalModel.isValid())
                eikonalModel = null;

        }
        catch (Exception e)
        {
            ErrorLogger.log(e);
        }
    }


    // ---------------------------------------------------------
// actionPerformed
// ---------------------------------------------------------
    @Override
    public void actionPerformed(ActionEvent evt)
    {
        try
        {
            // Reload
            reloadModelList();
        }
        catch (Exception e)
        {
            ErrorLogger.log(e);
        }
    }



    /**
     * Does nothing.
     */
    public void onChanged( Object source ) {
        // Does nothing.
    }


    // ---------------------------------------------------------
// saveParameters
// ---------------------------------------------------------
    @Override
    public void saveParameters()
    {
        try
        {

            // Make sure we have a panel
            if (this.panel == null)
                return;

            // Nothing to set if no models exist.
            if (this.modelCombo.getItemCount() < 1)
                return;

            // Reached only when the panel exists and the combo lists at least one model; otherwise
            // the stored name is left as it was.
            String name = this.modelCombo.getSelectedString();
            params.setString("Name", name);

        }
        catch (Exception e)
        {
            ErrorLogger.log(e);
        }
    }


    @Override
    public boolean hasParameterPanel()
    {
        return true;
    }

    // ---------------------------------------------------------
// getParameterWidget
// ---------------------------------------------------------
    @Override
    public JComponent getParameterWidget() throws Exception
    {
        try
        {
            if (panel == null)
            {

                // The panel is built once; later calls return the same panel.
                panel = new LinearLayoutWidget(LinearLayoutWidget.Orientation.Vertical,
                        0, null);

                // Model combo
                this.modelCombo = new ComboStringListWrapper();
                this.modelCombo.getBroadcaster().addListener(this);

                // Info label, combo and reload button
                JLabel label = new JLabel(
                        "<HTML><font color=\"red\">2D projects only! Eikonal models are created in a separate display </font></HTML>");
                panel.addComponent(label, 0);
                this.panel.addSpacing(15);
                panel.addComponent(this.modelCombo, 0);
                this.reloadButton = this.panel.addButton("Reload list of models", this, 0);
                this.panel.addSpacing(10);

                // Populate combo, load model from params
                reloadModelList();
                // The model is loaded again from the stored name, so after the panel is built the
                // loaded model follows params.
                this.loadEikonalModel();

                
                // Registers for broadcasts, which onBroadcast ignores.
                Broadcaster.getInstance().addListener(this);
            }

            return panel;

        }
        catch(Exception e)
        {
            ErrorLogger.log(e);
            // The exception is rethrown after logging so the caller knows no panel could be built.
            throw e;
        }
    }
    
    
    protected int lastShotIndex = -9999;

    // ---------------------------------------------------------
    // runWorker
    // ---------------------------------------------------------
    protected void performWork(DataSet input) throws Exception
    {
        try
        {
            // Save input ensemble
        	this.ensemble = input;

            // Returns immediately if there are no traces
            if (input.getTraceCount() < 1)
            {
                // An empty ensemble is still kept as the output, with no shifts applied.
                return;
            }

            // Return if no refraction project is open
            if (!RefractionProject.getInstance().isOpen())
            	return;



            // Get model parameters
            if (eikonalModel == null)
                loadEikonalModel();



            // Without a model, the ensemble is marked not passed with a status message instead of
            // being left unshifted without notice.
            if (eikonalModel == null)
            {
            	statusMessage = "Eikonal model not present";
            	passed = false;
            	return;
            }

            
            // Index of the shot this ensemble belongs to
            int shotIndex = EnsembleUtil.getShotIndex(input);
            // A negative shot index means the ensemble is not a shot gather. This worker needs
            // one, because a single source position serves every trace.
            if (shotIndex < 0)
            {
            	statusMessage = "Must be a shot ensemble";
            	passed = false;
            	return;
            }

            // Header columns of shot and receiver locations
        	int easting_s = ensemble.getHeaderTable().getIndex("Shot", "Easting");
        	int northing_s = ensemble.getHeaderTable().getIndex("Shot", "Northing");
        	int elevation_s = ensemble.getHeaderTable().getIndex("Shot", "Elevation");
        	// -9999 marks the PointDepth column as absent; the shot point depth then stays 0.
        	int pointDepth_s = -9999;
        	if (ensemble.getHeaderTable().contains("Shot", "PointDepth"))
        		pointDepth_s = ensemble.getHeaderTable().getIndex("Shot", "PointDepth");
        	int easting_r = ensemble.getHeaderTable().getIndex("Receiver", "Easting");
        	int northing_r = ensemble.getHeaderTable().getIndex("Receiver", "Northing");
        	int elevation_r = ensemble.getHeaderTable().getIndex("Receiver", "Elevation");

        	// Shot location and datum
        	double x_s = ensemble.getTrace(0).getHeaders().getDouble(easting_s);
        	double y_s = ensemble.getTrace(0).getHeaders().getDouble(northing_s);
        	double z_s = ensemble.getTrace(0).getHeaders().getDouble(elevation_s);
        	double pointDepth = 0;
        	if (pointDepth_s >= 0)
        		pointDepth = ensemble.getTrace(0).getHeaders().getDouble(pointDepth_s);
        	double z_d = EnsembleUtil.getDatumElevation(ensemble);

        	// Compute travel times from the shot
            eikonalModel.computeTravelTimes(-9999, x_s, y_s, z_s, pointDepth, z_d);

            lastShotIndex = shotIndex;

            // Compute static shifts for each trace
            for (int i=0; i<ensemble.getTraceCount(); i++)
            {
                Trace trace = ensemble.getTrace(i);

                // UTMs of receiver
            	double x_r = trace.getHeaders().getDouble(easting_r);
            	double y_r = trace.getHeaders().getDouble(northing_r);
            	double z_r = trace.getHeaders().getDouble(elevation_r);

            	// travel time at the receiver
                float travelTime = eikonalModel.getTravelTime(-9999, x_r, y_r, z_r);

            	// Only travel times below 20000 are applied; larger values leave that trace's
            	// statics untouched.
            	if (travelTime < 20000)
            		trace.getStatics().add(-travelTime);
            }
          
        }
        catch (Exception e)
        {
            // Any failure marks the ensemble as not passed with the exception message. Traces
            // already shifted before the failure keep their shifts.
            ErrorLogger.log(e);
            passed = false;
            statusMessage = e.getMessage();
        }

    }

    // - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -
// Support for multiple output traces (none implemented)
// - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -
    public void reset() {}
    public int getOutputCount() { return 1; }
    public boolean isAvailable(int i) throws Exception
    {
        // Output 0 is the last input ensemble and is available once performWork has run; no other
        // index exists.
        if (i == 0)
            return (ensemble != null);
        else
            return false;
    }
    public String getOutputName(int i) throws Exception
    {
        if (i == 0)
            return "Default";
        else
            return "ERROR";
    }
    @Override
    public DataSet getOutput(int i) throws Exception
    {
        if (i == 0)
            return ensemble;
        else
            return null;
    }

}
