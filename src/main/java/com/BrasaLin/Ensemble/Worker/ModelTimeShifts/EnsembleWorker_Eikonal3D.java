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
import com.BrasaLin.survey.tomo.fill.ModelColumn;
import com.BrasaLin.survey.tomo.TomoModel;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;

/**
 * Shifts each trace by the negated travel time from the project's 3D tomography model, optionally
 * minus station residuals. The time is also recorded in a TomoTime trace header.
 */
public class EnsembleWorker_Eikonal3D  extends EnsembleWorker
        implements ParameterListener, ActionBroadcaster.ChangeListener2, Broadcaster.BroadcastListener, ActionListener

{

    // ---------------------------------------------------------
// EnsembleWorker_Eikonal3D Constructor
// ---------------------------------------------------------
    public EnsembleWorker_Eikonal3D()
    {
        try
        {
            // Settings every ensemble worker defines
            editsHeaders = true;						// Edits the trace headers
            editedHeader = "DT";		// Edits the DT trace header
            displayName = "Apply 3D tomography time shifts";      	// Text that appears in the scroller window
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
        return "EnsembleWorker_Eikonal3D";
    }


    protected DataSet ensemble = null;
    protected float[] timeShifts = null;

    // User interface
    protected LinearLayoutWidget panel;

    // Control panel window widgets
    protected JButton applyButton;
    protected JCheckBox residualBox;



    /**
     * Does nothing.
     */
    public void onChanged( Object source ) {
        // Does nothing.
    }


    // ---------------------------------------------------------
// trigger Modified
// ---------------------------------------------------------
    @Override
    public void actionPerformed(ActionEvent evt)
    {
        try
        {
        // Save the residual choice and notify listeners
        saveParameters();
        // Both the Apply button and the residual checkbox route here. Saving first means listeners
        // reading params see the new residual choice.
        notifyListeners(this, "Modified");
        }
        catch(Exception e)
        {
            ErrorLogger.log(e);
        }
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

            // residualBox exists whenever panel does, since getParameterWidget builds both
            // together.
            params.setBoolean("Residual", residualBox.isSelected());
        }
        catch (Exception e)
        {
            ErrorLogger.log(e);
        }
    }

    
    /**
     * Sets the residual choice from code. This works before the panel exists, in which case only
     * the parameter is set.
     */
    public void setResidual(boolean tf)
    {
        try
        {
            if (residualBox != null)
            	residualBox.setSelected(tf);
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

                this.panel = new LinearLayoutWidget(LinearLayoutWidget.Orientation.Vertical,
                		0, null);

                // Info label
                JLabel label = new JLabel(
                        "<HTML><font color=\"blue\">3D tomography models are created in a separate window! Select the top menu item Tomography, then select Eikonal 3D Tomography </font></HTML>");
                this.panel.addComponent(label, 0);
                this.panel.addSpacing(15);
                
            
                this.applyButton = this.panel.addButton("Apply", this, 0);

                // Residual checkbox
                this.residualBox = new JCheckBox("Include residual error term");
                this.residualBox.addActionListener(this);
                // The default of true matches the one in performWork, so an unset parameter means
                // residuals are included both in the box and in processing.
                this.residualBox.setSelected(params.getBoolean("Residual", true));
                this.panel.addComponent(residualBox, 0);
                
                this.panel.addSpacing(10);
                
                
            	// Registers for broadcasts, which onBroadcast ignores.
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
            TomoModel tomoModel = RefractionProject.getInstance().getTomoModel();
                    
            
            // get saved parameters
            boolean includeResidual = params.getBoolean("Residual", true);
            
            // error if no tomo model selected
            if (tomoModel == null)
            {
            	// Without a tomography model in the project the ensemble is marked not passed; no
            	// model is loaded here.
            	this.statusMessage = "Tomo model not selected";
            	this.passed = false;
            	return;
            }
            
            
            // Header columns of shot and receiver locations
        	int easting_s = ensemble.getHeaderTable().getIndex("Shot", "Easting");
        	int northing_s = ensemble.getHeaderTable().getIndex("Shot", "Northing");
        	int elevation_s = ensemble.getHeaderTable().getIndex("Shot", "Elevation");
        	// The Killed columns are required, while PointDepth, ShotID and ReceiverID are
        	// optional.
        	int killed_s = ensemble.getHeaderTable().getIndex("Shot", "Killed");
        	int pointDepth_s = -9999; // unknown unless specified
        	if (ensemble.getHeaderTable().contains("Shot", "PointDepth"))
        		pointDepth_s = ensemble.getHeaderTable().getIndex("Shot", "PointDepth");
        	// -9999 means the column is absent, and then residuals are not removed.
        	int shotIdIndex = -9999; // unknown unless specified
        	if (ensemble.getHeaderTable().contains("Shot", "ShotID"))
        		shotIdIndex = ensemble.getHeaderTable().getIndex("Shot", "ShotID");
        	int easting_r = ensemble.getHeaderTable().getIndex("Receiver", "Easting");
        	int northing_r = ensemble.getHeaderTable().getIndex("Receiver", "Northing");
        	int elevation_r = ensemble.getHeaderTable().getIndex("Receiver", "Elevation");
        	int killed_r = ensemble.getHeaderTable().getIndex("Receiver", "Killed");
        	int receiverIdIndex = -9999; // unknown unless specified
        	if (ensemble.getHeaderTable().contains("Receiver", "ReceiverID"))
        		receiverIdIndex = ensemble.getHeaderTable().getIndex("Receiver", "ReceiverID");
        	
        	// new trace header for tomo time
        	int tomoTimeIndex = ensemble.getHeaderTable().addColumn("Trace", "TomoTime", DataType.Double);

        	int countPointDepthErrors = 0;
            // Use same grid for each trace
            ModelColumn grid = tomoModel.createGrid();
            // For example, a cell size of 10 gives a cutoff of 25. Receivers closer than 25
            // horizontally use the direct ray, and the others use the full eikonal grid.
            double distanceCutoff = 2.5 * tomoModel.getCellSize(); // direct ray is used within this distance
            int count = 0;
            for (int i=0; i<ensemble.getTraceCount(); i++)
            {
                // The source position is read from each trace, so the ensemble need not be a shot
                // gather.
                Trace trace = ensemble.getTrace(i);
                
            	// UTMs
            	double x_s = trace.getHeaders().getDouble(easting_s);
            	double y_s = trace.getHeaders().getDouble(northing_s);
            	double z_s = trace.getHeaders().getDouble(elevation_s);
            	double pointDepth = 0; // unknown unless specified
            	if (pointDepth_s >= 0)
            		pointDepth = trace.getHeaders().getDouble(pointDepth_s);
            	double x_r = trace.getHeaders().getDouble(easting_r);
            	double y_r = trace.getHeaders().getDouble(northing_r);
            	double z_r = trace.getHeaders().getDouble(elevation_r);

            	// distance
            	double dx = x_r-x_s;
            	double dy = y_r-y_s;
            	// The 1.0E-10 keeps the distance above zero, at about 1e-5, when source and
            	// receiver share a position.
            	double distance = Math.sqrt(1.0E-10 + dx*dx + dy*dy);
            	
            	// is a source or receiver "killed"?
            	boolean killed = (trace.getHeaders().getBoolean(killed_s) || trace.getHeaders().getBoolean(killed_r));

            	
            	// compute the travel time
            	double travelTime = 0.0;
            	if (!killed)
            	{
            		try
            		{
            			// use full solution or direct ray
            			if (distance < distanceCutoff) 
            			{
            				// use direct ray
            				tomoModel.computeTravelTime(x_s, y_s, z_s - pointDepth, x_r, y_r, z_r);
            				travelTime = tomoModel.travelTime;
            			} 
            			else 
            			{
            				if (distance < distanceCutoff + 200.0)
            				{
            					int intermediate = 1;
            				}
            				// use full Eikonal stencil
            				tomoModel.setupGrid(grid, x_s, y_s, x_r, y_r);
            				grid.setSourceElevation((float) (z_s - pointDepth));
            				grid.solveReceiver((double)(float)z_r, 0.0f);
            				travelTime = grid.travelTime;
            			}
            		}
            		catch (Exception ex)
            		{
            			// A failed trace gets zero travel time instead of failing the whole
            			// ensemble; residuals may still be subtracted.
            			travelTime = 0.0;
            		}    
            	}

            	// remove receiver and shot residuals if they are loaded
            	if (includeResidual && shotIdIndex >= 0 && receiverIdIndex >= 0)
            	{
                	// Residuals are subtracted only for station IDs found in the residual maps;
                	// missing IDs contribute nothing.
                	int rID = trace.getHeaders().getInt(receiverIdIndex);
                	int sID = trace.getHeaders().getInt(shotIdIndex);
                	
                	if (tomoModel.receiverResiduals.contains(rID))
                	{
                		TomoModel.Residual rec = (TomoModel.Residual) tomoModel.receiverResiduals.get(rID);
                   		travelTime -= (float)rec.delay;
                     }
                	
                	if (tomoModel.shotResiduals.contains(sID))
                	{
                		TomoModel.Residual shot = (TomoModel.Residual) tomoModel.shotResiduals.get(sID);
                   		travelTime -= (float)shot.delay;
                     }                	
            	}

            	// store the travel time into the trace header and apply the shift
                trace.getHeaders().setDouble(tomoTimeIndex, travelTime);
                trace.getStatics().add(-(float) travelTime);
            }
          
        }
        catch (Exception e)
        {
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
