package com.BrasaLin.Ensemble.Worker.ModelTimeShifts;

import com.PecosCore.Data.DataType;
import com.PecosCore.Windows.Parameter.ParameterListener;
import com.PecosCore.Windows.Shared.LinearLayoutWidget;
import com.PecosCore.ensemble.DataSet;
import com.PecosCore.ensemble.Trace;
import com.PecosCore.ensemble.worker.EnsembleWorker;
import com.PecosCore.util.ActionBroadcaster;
import com.PecosCore.util.Broadcaster;
import com.PecosCore.util.ErrorLogger;
import com.BrasaLin.survey.RefractionProject;
import com.BrasaLin.alignment.GliModel;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComponent;

/**
 * Shifts each trace by the negated GLI model travel time, converted to milliseconds.
 */
public class EnsembleWorker_GLI extends EnsembleWorker
        implements ParameterListener, ActionBroadcaster.ChangeListener2, Broadcaster.BroadcastListener, ActionListener

{

    // ---------------------------------------------------------
// EnsembleWorker_GLI Constructor
// ---------------------------------------------------------
    public EnsembleWorker_GLI()
    {
        try
        {
            // Settings every ensemble worker defines
            editsHeaders = true;						// Edits the trace headers
            editedHeader = "DT";		// Edits the DT trace header
            displayName = "Apply GLI model time shifts";      	// Text that appears in the scroller window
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
     * Change notifications are ignored.
     */
    public void onChange(Object source, Object action )
    {
    }


// ---------------------------------------------------------
// getWorkerName
// ---------------------------------------------------------
    @Override
    public String getWorkerName()
    {
        return "EnsembleWorker_GLI";
    }


    protected DataSet ensemble = null;
    protected float[] timeShifts = null;

    // User interface
    protected LinearLayoutWidget panel;


    // ---------------------------------------------------------
// actionPerformed
// ---------------------------------------------------------
    @Override
    public void actionPerformed(ActionEvent evt)
    {
        try
        {
        // saveParameters stores nothing in this worker, so only the notification has an effect.
        saveParameters();
        notifyListeners(this, "Modified");
        }
        catch(Exception e)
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


        }
        catch (Exception e)
        {
            ErrorLogger.log(e);
        }
    }

    
    public void setResidual(boolean tf)
    {
        try
        {
            
            params.setBoolean("Residual", tf);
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
            if (this.panel == null)
            {

                // The panel has no controls; it is built once and returned on every later call.
                this.panel = new LinearLayoutWidget(LinearLayoutWidget.Orientation.Vertical, 0, null);

                
            	Broadcaster.getInstance().addListener(this);

            
            }

            return this.panel;

        }
        catch(Exception e)
        {
            ErrorLogger.log(e);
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

            // Returns immediately if there is nothing to process
            if (input.getTraceCount() < 1)
            	return;

            // Return if no refraction project is open
            if (!RefractionProject.getInstance().isOpen())
            	return;


            // Get model parameters
            GliModel gliModel = RefractionProject.getInstance().getCurrentModel();
            
            // error if no model selected
            if (gliModel == null)
            {
            	this.statusMessage = "Model not selected";
            	this.passed = false;
            	return;
            }
            
            // The model is computed once if needed, and then every layer is recomputed for each
            // ensemble. Layers are numbered 1 to getLayerCount inclusive, so with 3 layers, layers
            // 1, 2 and 3 are recomputed.
            if (!gliModel.isInitialized())
            	gliModel.computeModel();

            // force recompute
            for (int l=1; l<= gliModel.getLayerCount(); l++)
            {
            		gliModel.computePartialTimes(l); // recompute
            }
                   
            
            // get saved parameters
            boolean includeResidual = params.getBoolean("Residual", true);
            
            
            // Header columns of killed flags and station IDs
        	int killed_s = ensemble.getHeaderTable().getIndex("Shot", 
        			"Killed");
        	// -9999 marks the ShotID column as absent.
        	int shotIdIndex = -9999;
        	if (ensemble.getHeaderTable().contains("Shot", "ShotID"))
        		shotIdIndex = ensemble.getHeaderTable().getIndex("Shot", "ShotID");
        	int killed_r = ensemble.getHeaderTable().getIndex("Receiver", 
        			"Killed");
        	int receiverIdIndex = -9999; // unknown unless specified
        	if (ensemble.getHeaderTable().contains("Receiver", "ReceiverID"))
        		receiverIdIndex = ensemble.getHeaderTable().getIndex("Receiver", "ReceiverID");
        	
        	// new trace headers for tomo time and ray depth
        	ensemble.getHeaderTable().addColumn("Trace", "TomoTime", DataType.Double);
        	ensemble.getHeaderTable().addColumn("Trace", "MaxRayDepth", DataType.Double);

        	int countShotErrors = 0;
        	int countRecErrors = 0;
            for (int i=0; i<ensemble.getTraceCount(); i++)
            {
                Trace trace = ensemble.getTrace(i);
                

            	// in case a source or receiver are "killed"?
            	boolean killed = (trace.getHeaders().getBoolean(killed_s) || trace.getHeaders().getBoolean(killed_r));

            	int shotID = (shotIdIndex == -9999) ? -9999 : trace.getHeaders().getInt(shotIdIndex);
            	int recid = (receiverIdIndex == -9999) ? -9999 : trace.getHeaders().getInt(receiverIdIndex);
            	
            	// compute the travel time
            	float travelTime = 0f;
            	float maxRayDepth = 0.0f;
            	// Killed traces, and traces whose shot or receiver ID is unknown, receive no shift at all.
            	if (!killed && shotID != -9999 && recid != -9999)
            	{
            		try
            		{
            			// convert model time to milliseconds and apply the shift
            			travelTime = 1000f * (float)gliModel.computeTraceTime(shotID, recid);
            			// The model gives a negative time (-9999) when it has none for this pair.
            			if (travelTime < 0f)
            				throw new Exception("No model time for shot " + shotID + " and receiver " + recid);
            			trace.getStatics().add(-travelTime);
            		}
            		catch (Exception ex)
            		{
            			// A trace whose lookup fails keeps its statics unchanged. It is counted against
            			// its shot, or its receiver when the shot is known, and the ensemble fails.
            			travelTime = 0.0f;
            			if (RefractionProject.getInstance().getShotFilter().contains(shotID))
            				countRecErrors++;
            			else
            				countShotErrors++;
            		}    
            	}
            }

            if (countShotErrors + countRecErrors > 0)
            {
            	this.statusMessage = "No model time for " + countShotErrors + " shot and " + countRecErrors + " receiver lookups";
            	this.passed = false;
            }

          
        }
        catch (Exception e)
        {
            // Any other failure marks the ensemble as not passed with the exception message;
            // traces already shifted keep their shifts.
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
