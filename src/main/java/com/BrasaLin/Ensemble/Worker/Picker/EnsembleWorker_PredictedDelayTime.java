/*
 * Predicts first-break picks for a data set through the project's delay-time model, with five
 * checkboxes choosing which correction terms are applied. updateParameters copies each checkbox
 * into a named boolean parameter, and process passes those parameters to the model's
 * applyCorrections before adding a pick marker. A model with no branches fails the run with a
 * message. The processed data set is kept in traces and published as the single "Default" output.
 */
package com.BrasaLin.Ensemble.Worker.Picker;

import com.PecosCore.Windows.Markers.MarkerShape;
import com.PecosCore.Windows.Shared.LinearLayoutWidget;
import com.PecosCore.ensemble.DataSet;
import com.PecosCore.util.ErrorLogger;
import com.BrasaLin.survey.RefractionProject;

import java.awt.Color;

import javax.swing.JComponent;
import javax.swing.JLabel;

public class EnsembleWorker_PredictedDelayTime extends com.PecosCore.ensemble.worker.EnsembleWorker implements com.PecosCore.Windows.Parameter.ParameterListener,
         java.awt.event.ActionListener {

    // Private data
    ////////////////
    protected com.PecosCore.ensemble.DataSet traces=null;
    /**
     * Assigned first thing in process, so it is non-null even when process returns early.
     */
    protected float[] values=null;

    // Pecos data
    ///////////////
    protected com.PecosCore.Windows.Shared.LinearLayoutWidget panel;
    /**
     * Each checkbox maps to one parameter: refractor to ApplyVelocities, delay times to
     * ApplyDelayTimes, anisotropy to ApplyDelayTimeAnisotropy, uphole to ApplyUphole, and water
     * bottom to ApplyWaterBottom.
     */
    protected javax.swing.JCheckBox refractorCheckBox;
    protected javax.swing.JCheckBox delayTimesCheckBox;
    protected javax.swing.JCheckBox anisotropyCheckBox;
    protected javax.swing.JCheckBox upholeCheckBox;
    protected javax.swing.JCheckBox waterBottomCheckBox;

    /**
     * Sets only descriptor fields; requiresModel is not set here, so the inherited value applies.
     */
    public EnsembleWorker_PredictedDelayTime(){
        try{
            shortName="DT";
            description="Predict delay time picks";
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


    @Override
    public String getClassName(){
        //----This function returns a text string with the classname

        return "EnsembleWorker_PredictedDelayTime";

    }

    /**
     * Every checkbox calls this; all five parameters are refreshed before "Modified" is broadcast,
     * so listeners see the whole current state.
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

            // The checkboxes exist only once the panel is built, so without it the stored
            // parameters are left as they are.
            if(panel==null) return;
            parameters.setBoolean("ApplyVelocities",refractorCheckBox.isSelected());
            parameters.setBoolean("ApplyDelayTimeAnisotropy",anisotropyCheckBox.isSelected());
            parameters.setBoolean("ApplyDelayTimes",delayTimesCheckBox.isSelected());
            parameters.setBoolean("ApplyUphole",upholeCheckBox.isSelected());
            parameters.setBoolean("ApplyWaterBottom",waterBottomCheckBox.isSelected());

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

            // Built once per worker and then reused.
            if(panel==null){

                //----Create panel with the parameter widgets
                panel= new LinearLayoutWidget(LinearLayoutWidget.Orientation.Vertical,0,null);
                JLabel lb=new JLabel("<HTML>Traces not assigned to a branch will NOT have a predicted pick</HTML>");
                panel.addComponent(lb,0);
                panel.addSpacing(15);
                JLabel lb2=new JLabel("<HTML><font color=\"red\">If no traces in the selected group are assigned to a branch then no picks will be predicted. </font></HTML>");
                panel.addComponent(lb2,0);
                panel.addSpacing(15);

                // Each flag defaults to true when never saved, the same default process uses.
                boolean delayOn=parameters.getBoolean("ApplyDelayTimes",true);
                boolean anisotropyOn=parameters.getBoolean("ApplyDelayTimeAnisotropy",true);
                boolean velocityOn=parameters.getBoolean("ApplyVelocities",true);
                boolean upholeOn=parameters.getBoolean("ApplyUphole",true);
                boolean waterBottomOn=parameters.getBoolean("ApplyWaterBottom",true);

                refractorCheckBox = new javax.swing.JCheckBox ("Apply refractor travel time");
                delayTimesCheckBox = new javax.swing.JCheckBox ("Apply delay times");
                anisotropyCheckBox = new javax.swing.JCheckBox ("Apply delay time anisotropy");
                upholeCheckBox = new javax.swing.JCheckBox ("Apply uphole correction term");
                waterBottomCheckBox = new javax.swing.JCheckBox ("Apply water bottom correction term");

                refractorCheckBox.setSelected(velocityOn);
                delayTimesCheckBox.setSelected(delayOn);
                upholeCheckBox.setSelected(upholeOn);
                anisotropyCheckBox.setSelected(anisotropyOn);
                waterBottomCheckBox.setSelected(waterBottomOn);

                panel.addComponent(refractorCheckBox,0);
                panel.addComponent(delayTimesCheckBox,0);
                panel.addComponent(anisotropyCheckBox,0);
                panel.addComponent(upholeCheckBox,0);
                panel.addComponent(waterBottomCheckBox,0);
                // Listeners are attached after the initial setSelected calls, and programmatic
                // setSelected fires no ActionEvent, so building the panel broadcasts nothing.
                refractorCheckBox.addActionListener(this);
                delayTimesCheckBox.addActionListener(this);
                upholeCheckBox.addActionListener(this);
                anisotropyCheckBox.addActionListener(this);
                waterBottomCheckBox.addActionListener(this);
                panel.addSpacing(10);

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

    public void process(DataSet ds)throws Exception{
        //--Validate inputs
        try{

            traces=ds;

            // A closed project returns without setting success or an error message.
            if(!RefractionProject.getInstance().isOpen()) return;

            //----Check branches
            var analyzer=RefractionProject.getInstance().getDelayTimeModel();
            // With no branches nothing can be predicted, so the run is marked failed and the data
            // set is left unchanged.
            if(analyzer.getBranches().getBranchCount()<1) {
                success=false;
                errorMessage="Branch no valid";
                return;
            }

            //----do prediction
            analyzer.applyCorrections(ds,parameters.getBoolean("ApplyDelayTimes",true),parameters.getBoolean("ApplyVelocities",true),
                    parameters.getBoolean("ApplyUphole",true),parameters.getBoolean("ApplyDelayTimeAnisotropy",true),parameters.getBoolean("ApplyWaterBottom",true));

            //----Show predicted picks
            ds.getMarkers().remove("FBP_PredDelayTime");
            // Any marker already named FBP_PredDelayTime is removed before the marker is added
            // again.
            ds.getMarkers().addMarker("FBP_PredDelayTime", Color.blue, 9, MarkerShape.X);

        }catch (Exception e){
            ErrorLogger.log(e);
            success=false;
            // Failure reaches the caller only through success and errorMessage, since the
            // exception is not rethrown.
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
     * True after the first process call, even one that stopped early.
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
