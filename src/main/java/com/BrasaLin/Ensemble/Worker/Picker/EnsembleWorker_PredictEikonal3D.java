/*
 * Predicts a first-break time for each trace from the open project's 3D tomography model and
 * writes it into a trace header column. It can also subtract per-shot and per-receiver residual
 * delays. The panel holds one checkbox whose state updateParameters copies into the "Residual"
 * parameter, and process reads that parameter when it runs. Each live trace is timed by a direct
 * model call at short offsets or by solving a reusable grid at longer ones. The processed data set
 * is kept in traces and published as the single "Default" output.
 */
package com.BrasaLin.Ensemble.Worker.Picker;

import com.PecosCore.Data.DataType;
import com.PecosCore.Windows.Markers.MarkerShape;
import com.PecosCore.Windows.Shared.LinearLayoutWidget;
import com.PecosCore.ensemble.DataSet;
import com.PecosCore.ensemble.Trace;
import com.PecosCore.util.Broadcaster;
import com.PecosCore.util.ErrorLogger;
import com.BrasaLin.survey.RefractionProject;
import com.BrasaLin.survey.tomo.TomoModel;

import java.awt.Color;

import javax.swing.JComponent;
import javax.swing.JLabel;

/////////////////////////////////////////////////////////////////////////////
// Class  : EnsembleWorker_PredictEikonal3D
// Purpose: This class creates 3D Eikonal tomography predicted picks
/////////////////////////////////////////////////////////////////////////////
public class EnsembleWorker_PredictEikonal3D extends com.PecosCore.ensemble.worker.EnsembleWorker
        implements com.PecosCore.Windows.Parameter.ParameterListener, com.PecosCore.util.ActionBroadcaster.ChangeListener2, com.PecosCore.util.Broadcaster.BroadcastListener, java.awt.event.ActionListener {

    // Private data
    ////////////////
    protected com.PecosCore.ensemble.DataSet traces=null;
    protected float[] values=null;

    // Pecos data
    ///////////////
    protected com.PecosCore.Windows.Shared.LinearLayoutWidget panel;
    /**
     * Created together with the panel, so it stays null until getParameterPanel has run once.
     */
    protected javax.swing.JCheckBox residualCheckBox;

    /**
     * Only fills inherited descriptor fields; process still checks on its own that the project has
     * a tomo model.
     */
    public EnsembleWorker_PredictEikonal3D(){
        try{
            requiresModel=true;
            shortName="DT";
            description="Predict Eikonal tomography time shifts";
            category="First break picking";
            hasOutput=true;
            enabled=true;
        }catch (Exception e){
            ErrorLogger.log(e);
        }
    }

    ////////////////////////////////////////
    //--Pecos Interface & Special Publishers
    ////////////////////////////////////////

    public void onBroadcast(Broadcaster.BroadcastEvent actionEvent, Object broadcaster, Object data){

    }

    public void onChange(Object broadcaster, Object data){

    }

    @Override
    public String getClassName(){
        //----This function returns a text string with the classname

        return "EnsembleWorker_PredictEikonal3D";

    }

    /**
     * Fired by the residual checkbox: the widget state is copied into parameters first, so
     * listeners of the "Modified" broadcast see the new value.
     */
    @Override
    public void actionPerformed(java.awt.event.ActionEvent e) {
        //====Events coming from the parameter widgets
        try{

            updateParameters();
            broadcast(this,"Modified");

        }catch(Exception e2){
            ErrorLogger.log(e2);
        }
    }


    public void onChanged(Object broadcaster) {

    }

    ////////////////////////////////////////
    // Gui Specific Code
    ////////////////////////////////////////
    @Override
    public void updateParameters() {
        //----Updates parameters with latest values from the parameter forms

        try{

            // Before the panel exists residualCheckBox is null, so the stored parameter is left
            // unchanged instead of being read from a missing widget.
            if(panel==null) return;
            parameters.setBoolean("Residual",residualCheckBox.isSelected());

        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    /**
     * Keeps widget and parameter in step when called from code, and writes the parameter even with
     * no panel yet. A programmatic setSelected on a JCheckBox fires no ActionEvent, so this path
     * does not reach actionPerformed or broadcast.
     */
    public void setResidualEnabled(boolean check){
        //---Use to set the widget
        try{

            if(residualCheckBox!=null)residualCheckBox.setSelected(check);
            parameters.setBoolean("Residual",check);

        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    @Override
    public boolean hasParameters(){
        //--Return true if this worker has parameters available for the user to view

        return true;

    }

    @Override
    public JComponent getParameterPanel() throws Exception{
        //---Returns a JComponent that is used to display category form
        try{

            // Built once per worker and then reused; the checkbox starts from the stored
            // "Residual" value (true when unset), and registration with the broadcaster also
            // happens only on this first build.
            if(panel==null){

                //----Create panel with the parameter widgets
                panel= new LinearLayoutWidget(LinearLayoutWidget.Orientation.Vertical,0,null);

                JLabel lb=new JLabel("<HTML><font color=\"blue\">3D tomography models are created in a separate window! " +
                        "Select the top menu item Tomography, then select Eikonal 3D Tomography </font></HTML>");
                panel.addComponent(lb,0);
                panel.addSpacing(15);

                residualCheckBox = new javax.swing.JCheckBox ("Include residual error term");
                residualCheckBox.addActionListener(this);
                residualCheckBox.setSelected(parameters.getBoolean("Residual",true));
                panel.addComponent(residualCheckBox,0);
                panel.addSpacing(10);

                //-----Listen to broadcast events
                Broadcaster.getInstance().addListener(this);
            }

            //---Done
            return panel;

        }catch (Exception e){
            ErrorLogger.log(e);
            // Rethrown after logging so the caller learns the panel could not be built.
            throw e;
        }
    }

    ////////////////////////////////////////
    //-- Algorithm Run Code
    ////////////////////////////////////////
    protected int noValue=-9999;

    /**
     * An empty data set or a closed project returns without touching success. A missing tomo model
     * sets success to false with a message. Any other exception is logged and its message stored,
     * not rethrown.
     */
    public void process(DataSet ds)throws Exception{
        //-----This code computes the predicted picks
        try{

            traces=ds;
            if(traces.getTraceCount()<1) return;

            if(!RefractionProject.getInstance().isOpen()) return;
            var tomoModel=RefractionProject.getInstance().getTomoModel();
            // Read once before the loop; true when the parameter has never been set.
            boolean applyresidual=this.parameters.getBoolean("Residual",true);

            if(tomoModel==null) {
                errorMessage="Tomo model not selected";
                success=false;
                return;
            }


            //-----Validate we have the data we need
            int idxSourceX=traces.getHeaders().getIndex("Shot","Easting");
            int idxSourceY=traces.getHeaders().getIndex("Shot","Northing");
            int idxSourceZ=traces.getHeaders().getIndex("Shot","Elevation");
            int idxSourceKilled=traces.getHeaders().getIndex("Shot","Killed");
            int idxSourceDepth=-9999;
            // Optional headers are looked up through contains and keep -9999 when absent; later
            // code tests >=0, so a missing PointDepth means a shot depth of 0.0.
            if(traces.getHeaders().contains("Shot","PointDepth")) idxSourceDepth=traces.getHeaders().getIndex("Shot","PointDepth");


            int idxID = -9999;
            // Residuals are applied only when both ShotID and ReceiverID columns exist, whatever
            // the checkbox says.
            if(traces.getHeaders().contains("Shot","ShotID")) idxID=traces.getHeaders().getIndex("Shot","ShotID");

            int idxRecX=traces.getHeaders().getIndex("Receiver","Easting");
            int idxRecY=traces.getHeaders().getIndex("Receiver","Northing");
            int idxRecZ=traces.getHeaders().getIndex("Receiver","Elevation");
            int idxRecKilled=traces.getHeaders().getIndex("Receiver","Killed");

            int idxReceiverID = -9999;
            if(traces.getHeaders().contains("Receiver","ReceiverID")) idxReceiverID=traces.getHeaders().getIndex("Receiver","ReceiverID");

            //---Define output columns
            traces.getHeaders().addColumn("Trace","TomoTime",DataType.Double);
            // Only this column's index is kept, and every trace gets its predicted time written
            // there.
            int idxPickTime=traces.getHeaders().addColumn("Trace","FBP_PredEikonalTomo",DataType.Double);

            int errorCode=0;

            //----Lets create the tomo grid
            var tomoGrid=tomoModel.createGrid();

            // Offsets below this bound use the direct model call, and offsets at or above it use
            // the grid. With a cell size of 10 the bound is 25: a trace with dx=3, dy=4 (offset
            // about 5) goes the direct way, and one at offset 100 goes through the grid.
            double maxDistance=2.5*tomoModel.getCellSize();

            //----Loop thru each trace and predict picks
            for(int i=0;i<traces.getTraceCount();i++){
                Trace trace=traces.getTrace(i);

                //----initialize output
                trace.getHeader().setDouble(idxPickTime,-9999.0);

                //----Get source info
                double stx=trace.getHeader().getDouble(idxSourceX);
                double sty=trace.getHeader().getDouble(idxSourceY);
                double stz=trace.getHeader().getDouble(idxSourceZ);
                double shotDepth=0.0;
                if(idxSourceDepth>=0){
                    shotDepth=trace.getHeader().getDouble(idxSourceDepth);
                }

                //---Get rec info
                double rtx=trace.getHeader().getDouble(idxRecX);
                double rty=trace.getHeader().getDouble(idxRecY);
                double rtz=trace.getHeader().getDouble(idxRecZ);

                //---Compute horizontal offset
                double dx=rtx-stx;
                double dy=rty-sty;
                // The tiny constant keeps the square-root argument above zero when source and
                // receiver share the same x and y.
                double offset=Math.sqrt(0.0000000001+dx*dx+dy*dy);

                // A killed shot or receiver skips the travel-time calculation, and time stays 0.0.
                boolean skip=trace.getHeader().getBoolean(idxSourceKilled) || trace.getHeader().getBoolean(idxRecKilled);
                boolean isFarOffset=false;
                //----Compute tomo times from model
                double time=0.0;
                if(!skip){
                    try{
                        // The source elevation is lowered by the shot point depth, while the
                        // receiver elevation is used as read.
                        if(offset<maxDistance){
                            //-----compute travel time through the model
                            tomoModel.computeTravelTime(stx, sty,stz-shotDepth,rtx, rty,rtz);
                            time=tomoModel.travelTime;
                        }else{
                            if(offset<maxDistance+200) isFarOffset=true;
                            // The one grid made before the loop is shared by all traces, so it is
                            // set up again for each trace's horizontal source and receiver
                            // positions before the source elevation is set and the receiver
                            // solved.
                            tomoModel.setupGrid(tomoGrid,stx,sty,rtx,rty);
                            //---solve on the grid
                            tomoGrid.setSourceElevation((float) (stz-shotDepth));
                            // The receiver elevation passes through float before reaching the
                            // solver, like the float source elevation above.
                            tomoGrid.solveReceiver((double) ((float) rtz), 0.0F);
                            time=tomoGrid.travelTime;
                        }


                    }catch (Exception e){
                        // A failure for one trace is swallowed and gives a time of 0.0, so the
                        // remaining traces are still processed.
                        time=0.0;
                    }
                }

                //--Apply shot and receiver correction
                if( applyresidual &&  idxID>=0 && idxReceiverID>=0){
                    //-----get ids
                    int sid = trace.getHeader().getInt(idxID);
                    int rid = trace.getHeader().getInt(idxReceiverID);

                    if(tomoModel.receiverResiduals.contains(rid)){
                        // Each delay found is subtracted from the time. For example, 120 with a
                        // receiver delay of 5 and a shot delay of 3 ends at 112. Skipped or failed
                        // traces start from 0.0 and still get these subtractions.
                        TomoModel.Residual lay=(TomoModel.Residual) tomoModel.receiverResiduals.get(rid);
                        // The delay is narrowed to float precision before it is subtracted.
                        double delay=(float) lay.delay;
                        time-=delay;
                    }
                    if(tomoModel.shotResiduals.contains(sid)){
                        TomoModel.Residual lay=(TomoModel.Residual) tomoModel.shotResiduals.get(sid);
                        double delay=(float) lay.delay;
                        time-=delay;
                    }
                }

                //---set pick
                trace.getHeader().setDouble(idxPickTime,time);
            }

            //----Show predicted picks
            ds.getMarkers().remove("FBP_PredEikonalTomo");
            // The marker has the same name as the header column filled above; any marker already
            // under that name is removed first.
            ds.getMarkers().addMarker("FBP_PredEikonalTomo", Color.blue, 9, MarkerShape.X);

        }catch (Exception e){
            ErrorLogger.log(e);
            success=false;
            // success and errorMessage carry the failure to the caller, since the exception is not
            // rethrown.
            errorMessage=e.getMessage();
        }
    }

    /////////////////////////////////////////////////
    //---Pecos GUI Publishing Interface
    /////////////////////////////////////////////////

    public int getOutputCount(){
        //--Used to declare how many sets we can publish out

        return 1;
    }

    /**
     * Becomes true after the first process call, even one that returned early.
     */
    public boolean isInputReady(int index)throws Exception{
        //----Output 0 is ready once a data set has been processed

        if(index==0) return traces!=null;  //---Default output
        return false;
    }

    public String getChannelName(int index)throws Exception{
        //--Return the name of the published output

        if(index==0) return "Default";
        return "ERROR";
    }

    @Override
    public DataSet getOutput(int index)throws Exception{
        //----Return the DataSet

        if(index==0) return traces;
        // Only index 0 is published.
        return null;
    }

    public void reset() {

    }

}
