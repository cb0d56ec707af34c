/*
 * Shows a window of traces from a SEG-Y file and runs them through an interactive processing
 * sequence, with the display and its controls on the left and the sequence editor on the right.
 * File or dictionary changes reach onChange, which calls refreshFromFile to reset the controls for
 * the trace count before calling displayTraces. displayTraces reads count traces, starting at the
 * 1-based first trace, into inputEnsemble and adds amplitude headers. processOutput then processes
 * a copy into outputEnsemble for display. Sequence edits rerun only processOutput, while a batch
 * pick request builds and runs a separate picking job.
 */
package com.BrasaLin.Windows.Segy;

import com.PecosCore.Windows.Parameter.TextFieldInt;
import com.PecosCore.Windows.Shared.LinearLayoutWidget;
import com.PecosCore.ensemble.DataSet;
import com.PecosCore.ensemble.EnsembleUtil;
import com.PecosCore.ensemble.processing.EnsembleSource;
import com.PecosCore.ensemble.worker.EnsembleWorker;
import com.PecosCore.io.segy.PreStackDictionary;
import com.PecosCore.io.segy.SegyFile;
import com.PecosCore.util.ActionBroadcaster;
import com.PecosCore.util.ErrorLogger;
import com.PecosCore.util.NumberParser;
import com.BrasaLin.Action.ActionList;
import com.BrasaLin.Action.Sequence.Action_RunSequence;
import com.BrasaLin.Ensemble.Worker.Import.EnsembleWorker_ScanSegy;
import com.BrasaLin.Ensemble.Worker.Output.EnsembleWorker_PickFileOutput;
import com.BrasaLin.Ensemble.Worker.Picker.EnsembleWorker_ThresholdPicker;
import com.BrasaLin.Windows.Action.ActionSequenceDialog;
import com.BrasaLin.Windows.Ensemble.Sequence.Sequence_MainWidget;
import com.BrasaLin.Windows.Java2D.Ensemble.HeaderType;
import com.BrasaLin.Windows.Java2D.Ensemble.Java2D_VertStackedEnsembleDisplayWidget;
import com.BrasaLin.Windows.Shared.CardWidget;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JSplitPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class Segy_DataDisplayWidget extends JSplitPane implements ActionBroadcaster.ChangeListener2, ActionListener, ItemListener, ChangeListener{
    
    protected CardWidget cardPanel = new CardWidget();
    protected Java2D_VertStackedEnsembleDisplayWidget ensembleDisplay = new Java2D_VertStackedEnsembleDisplayWidget(1);
    protected Sequence_MainWidget sequenceWidget;
    
    /**
     * Both fields fire actionPerformed when Enter is pressed. Their ranges are set in
     * refreshFromFile once a file is open.
     */
    protected TextFieldInt firstField = new TextFieldInt();
    protected TextFieldInt countField = new TextFieldInt();
        
    /**
     * Its value mirrors the first trace number. Moving it rewrites firstField and redraws.
     */
    protected JSlider traceSlider = new JSlider();
    
    /**
     * Starts true so slider events are ignored until refreshFromFile has set up an open file.
     * It stays true while no file is open.
     */
    protected boolean updating = true;
    
    protected JButton reloadButton;
    
    protected SegyFile segyFile;
    protected PreStackDictionary dictionary;
    
    /**
     * Zero-based trace indices for one read. Its 400 entries match the upper bound that
     * refreshFromFile sets on countField.
     */
    protected long[] traceNumbers = new long[400];

    /**
     * inputEnsemble keeps the traces as read, and outputEnsemble holds the processed copy that is
     * displayed.
     */
    protected DataSet inputEnsemble = new DataSet();
    protected DataSet outputEnsemble = new DataSet();
    
    /**
     * Registers on the file and dictionary broadcasters but reads nothing. updating stays true,
     * and no traces are shown, until a change event or setSegyFile calls refreshFromFile.
     */
    public Segy_DataDisplayWidget( SegyFile segyFile, PreStackDictionary dictionary){
        
        super( JSplitPane.HORIZONTAL_SPLIT);
        
        try {

            this.dictionary = dictionary;
            this.dictionary.getBroadcaster().addListener(this);
            
            this.segyFile = segyFile;
            this.segyFile.getBroadcaster().addListener( this);

            this.setLeftComponent( this.createDisplayPanel());
            this.setRightComponent( this.createSequencePanel());
            
            // A resize weight of 1.0 gives all extra width to the trace display on the left.
            this.setResizeWeight(1.0);
            
            this.ensembleDisplay.setHeaderType( HeaderType.UniformSpacing);
            this.ensembleDisplay.setVisibleRows(1);            
            this.ensembleDisplay.updateView();

        } catch (Exception e) {
            ErrorLogger.log(e);
        }
        
    }
    
    protected JComponent createDisplayPanel(){

        try {
            
            JPanel dp = new JPanel();
            dp.setLayout( new BorderLayout());
            
            dp.add( this.ensembleDisplay, BorderLayout.CENTER);
            
            dp.add( this.createControlPanel(), BorderLayout.NORTH);
            
            return dp;
            
        } catch (Exception e) {
            ErrorLogger.log( e);
            return null;
        }
                
    }
    
    protected JComponent createControlPanel(){
        
        try {
            
            LinearLayoutWidget lw = new LinearLayoutWidget(  LinearLayoutWidget.Orientation.Horizontal, 3, null);
            
            lw.addLabel( "Count", 0, 0);
            
            this.countField.setPreferredSize( new Dimension( 75, 15));
            lw.addComponent( this.countField, 0);
            
            lw.addLabel( "First", 0, 0);
            
            this.firstField.setPreferredSize( new Dimension( 75, 15));
            lw.addComponent( this.firstField, 0);
            
            this.firstField.addActionListener(this);
            
            this.countField.addActionListener(this);
            
            lw.addComponent( this.traceSlider, 10);
            this.traceSlider.addChangeListener(this);
            
            // The Reload button is stored so that actionPerformed can recognise it by identity.
            this.reloadButton = lw.addButton( "Reload", this, 0);
            
            return lw;
            
        } catch (Exception e) {
            ErrorLogger.log(e);
            return null;
        }
        
    }
    
    protected JComponent createSequencePanel(){
        
        try {
            
            // create sequence widget.
            this.sequenceWidget = new Sequence_MainWidget( "Segy", EnsembleSource.RunMode.Interactive);
            
            // register for data changed messages.
            this.sequenceWidget.getSequence().addListener( this);
                        
            // The sequence widget runs in interactive mode. This widget registers on its sequence,
            // so data-change and batch-pick notifications arrive in onChange.
            return this.sequenceWidget;
            
        } catch (Exception e) {
            ErrorLogger.log(e);
            return null;
        }
        
    }
    
    /**
     * Switches to another file object, ignoring null, and redisplays from its first trace.
     */
    public void setSegyFile( SegyFile segyFile){

        try {

            if( segyFile == null){
                return;
            }

            this.segyFile = segyFile;
            this.segyFile.getBroadcaster().addListener( this);
            
            this.refreshFromFile();

        } catch (Exception e) {
            ErrorLogger.log(e);
        }

    }
    
    /**
     * Starts from a fresh copy of inputEnsemble each time, so repeated sequence edits apply to the
     * traces as read rather than to already processed ones. process may return a different object,
     * so outputEnsemble must be passed to the display afterwards, as both callers do.
     */
    protected void processOutput(){
        
        try {

            this.outputEnsemble.setProcessed( true);                    

            // copy input ensemble into output ensemble.
            this.inputEnsemble.copyTo( outputEnsemble);                    
            
            // process ensemble 
            this.outputEnsemble = this.sequenceWidget.getSequence().process( this.outputEnsemble);
            
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
        
    }
    
    @SuppressWarnings("static-access")
    protected void displayTraces(){
                
        try {
            
            // A closed file sends control to refreshFromFile, which disables the controls and
            // returns without reading.
            if( this.segyFile.isOpen() == false){
                this.refreshFromFile();
                return;
            }
                                    
            // get selected settings.
            int first = this.firstField.getValue( 1);
            int count = this.countField.getValue( 100);
            // Count is clamped to the traces left from first onward. With 1000 traces, first 950
            // and count 100, the minimum of 100 and 51 gives 51.
            count = Math.min( count, this.segyFile.getTraceCount() - first + 1);
            
            // reset frame
            this.onReset();
            
            // create trace number array.
            for( int i = 0; i < count; ++i){
                // Trace numbers are zero-based; in that example, first 950 yields indices 949
                // through 999.
                this.traceNumbers[i] = (first + i) - 1;
            }            
            
            // read ensemble from file.            
            this.inputEnsemble.clear();
            this.inputEnsemble.setProcessed( false);
            
            // The dictionary is set on the file before each read, so edits made since the last
            // read take effect.
            this.segyFile.setDictionary( this.dictionary);
            this.segyFile.readTraces( this.inputEnsemble, this.traceNumbers, count, true, true);
            
            float scale = (float) (( 1.0e-6) * this.segyFile.sampleInterval);
            
            // Average and maximum amplitudes are computed on the traces as read, before
            // processing, under the names AVGAMP and MAXAMP.
            EnsembleUtil.computeAverageAmplitude( this.inputEnsemble, "AVGAMP");
            EnsembleUtil.computeMaxAmplitude( this.inputEnsemble, "MAXAMP");
            
            // push ensemble through processing.
            this.processOutput();
            
            // display ensemble.
            this.ensembleDisplay.setData( 0, this.outputEnsemble);
            // After new data is read the display redraws everything. A sequence-only change in
            // onChange uses refreshPlots instead.
            this.ensembleDisplay.drawAll();
            
            this.ensembleDisplay.updateView();
            this.ensembleDisplay.revalidatePlots();
            
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
        
    }

    @Override
    public void stateChanged(ChangeEvent e) {

        try {
            
            if( e.getSource() == this.traceSlider){

                if( this.updating){
                    return;
                }

                int value = this.traceSlider.getValue();
                
                // The slider value becomes the First field text, which displayTraces reads back.
                this.firstField.setText( Integer.toString( value));
                this.displayTraces();
                
                // done
                return;

            }
            
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
        
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        
        try {
            
            // update slider, then update display
            if( e.getSource() == this.firstField){
                
                // First is parsed from the field and copied to the slider. A changed slider value
                // fires stateChanged, which rewrites the field and redraws. The call below redraws
                // again in any case, including when the value did not change.
                int first = NumberParser.parseInt( this.firstField, 1, 1, this.segyFile.getTraceCount() - 2);
                this.traceSlider.setValue( first);
                
                this.displayTraces();
                
                // done.
                return;
            }
            
            if( e.getSource() == this.firstField){
                this.displayTraces();
                return;
            }
            
            // A new count, like Reload, rereads from the current first trace.
            if( e.getSource() == this.countField){
                this.displayTraces();
                return;
            }
            
            if( e.getSource() == this.reloadButton){
                this.displayTraces();
                return;
            }
            
            if( e.getSource() == this.countField){
                this.displayTraces();                
                return;
            }
            
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
        
    }    

    @Override
    public void onChange(Object eventSource, Object args) {

        try {
            
            // A change to the file or to the dictionary resets the view to the first trace.
            if( eventSource == this.segyFile || eventSource == this.dictionary){

                this.refreshFromFile();
                return;
            }
            
            // Past this point, only events from the processing sequence are handled.
            if( eventSource != this.sequenceWidget.getSequence()){
                return;
            }
            
            // Both flags can be set in one event. The data is reprocessed before a batch pick is
            // considered.
            if( this.sequenceWidget.getSequence().status.dataChanged == true){
                
                this.processOutput();
                
                // indicate that data needs to be re-displayed.
                this.ensembleDisplay.setData( 0, this.outputEnsemble);
                this.ensembleDisplay.refreshPlots();
                
            }
            
            if( this.sequenceWidget.getSequence().status.batchPickRequested == true){

                this.launchBatchPicker( args);

            }
            
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
        
    }
    
    /**
     * Does nothing here. It runs at the start of displayTraces and refreshFromFile, and as a
     * protected method a subclass can override it to clear its own state before a reload.
     */
    protected void onReset(){
        
    }
    
    public void refreshFromFile(){

        try {

            // updating is raised first so that setting the slider below triggers no read. It is
            // lowered only after the file is known to be open and the slider has been set.
            this.updating = true;
            
            this.onReset();
            
            // Controls are enabled exactly when the file is open.
            this.countField.setEnabled( this.segyFile.isOpen());
            this.firstField.setEnabled( this.segyFile.isOpen());
            this.traceSlider.setEnabled( this.segyFile.isOpen());
            this.reloadButton.setEnabled( this.segyFile.isOpen());
            
            if( this.segyFile.isOpen() == false){
                return;
            }
                        
            int traceCount = this.segyFile.getTraceCount();
            
            this.firstField.setRange( 1, traceCount);
            // Count is limited to 10 through 400, which keeps it within the size of traceNumbers.
            this.countField.setRange( 10, 400);
            
            this.firstField.setText( "1");

            this.traceSlider.setValue(1);
            this.traceSlider.setMaximum( traceCount);
            
            this.updating = false;
            
            this.displayTraces();
            
        } catch (Exception e) {
            ErrorLogger.log(e);
        }

    }

    /**
     * Does nothing unless the last worker the interactive sequence completed is a threshold
     * picker. Otherwise it builds a processing-mode sequence that scans the current SEG-Y file
     * with its dictionary file, reruns the interactive steps up to the picker and writes the picks
     * out. It then runs that sequence as a one-job action list.
     */
    protected void launchBatchPicker(Object args){

        try {
            
            EnsembleSource ps = this.sequenceWidget.getSequence();
                
            // check that latest worker completed is a threshold picker.
            if( ps.status.lastWorker == null){
                return;
            }
            
            if( ps.status.lastWorker instanceof EnsembleWorker_ThresholdPicker == false){
                return;
            }
            
            EnsembleWorker bo = (EnsembleWorker) ps.status.lastWorker;       
            
            // build up the batch sequence.
            System.out.println("tryToLaunchBatchPicker");

            EnsembleSource bs = new EnsembleSource( EnsembleSource.RunMode.Processing);
            
            // input segy.
            EnsembleWorker_ScanSegy segy = new EnsembleWorker_ScanSegy();            
            segy.addFile( this.segyFile.getFileName());
            segy.setDictionaryFile( this.dictionary.getFileName());
            bs.addWorker( segy);
            
            // Add all active workers up to and including the picker.
            for( int wi = 0; wi < ps.getWorkerCount(); ++wi){

                // Active workers are added in order. Reaching the picker pushes wi past any count
                // to end the loop, so workers after it are left out. For workers A (active), B
                // (inactive), the picker and C, the batch holds the scan, A, the picker and the
                // output.
                EnsembleWorker wo = ps.getWorker(wi);
                
                if( wo.active == true){
                    bs.addWorker( wo);
                }
                
                if( wo == bo){
                    // picker reached, stop adding workers.
                    wi = 10000000;
                }
                
            }
            
            // export.
            EnsembleWorker_PickFileOutput output = new EnsembleWorker_PickFileOutput();
            
            String cn = "";
            
            // bo has already passed the threshold picker test above, so the output column takes
            // that picker's pick name.
            if( bo instanceof EnsembleWorker_ThresholdPicker){
                EnsembleWorker_ThresholdPicker tp = (EnsembleWorker_ThresholdPicker)bo;
                
                cn = tp.getPickName();
            }
            
            output.setColumnName( cn);
            
            bs.addWorker( output);
            
            Action_RunSequence rp = new Action_RunSequence();
            
            rp.sequence = bs;
            // These parameters label the job and state that it needs neither delay time data nor a
            // refraction statics project.
            rp.parameters.setString("Description", "Batch auto picker");
            rp.parameters.setBoolean( "RequiresDelayTimeData", false);
            rp.parameters.setBoolean( "RequiresRefractionStaticsProject", false);
            
            // run it as the launcher runs its jobs, in a job dialog that closes when it is done.
            ActionList jobs = new ActionList();
            jobs.addAction( rp);
            new ActionSequenceDialog( jobs);
        
        } catch (Exception e) {
            ErrorLogger.log(e);
        }

    }

    @Override
    public void itemStateChanged(ItemEvent e) {
        
    }

}
