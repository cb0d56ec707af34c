/*
 * Pairs a geometry error display with controls for the current set of picks. setPicks and setMode
 * pass the data to the display, and setPicks also shows the predicted location error. The buttons
 * kill picks whose residual exceeds a cutoff, open source or receiver dragger dialogs, or move the
 * station to its suggested location. The update-branch check box mirrors a project-wide flag and
 * stays in sync through the global Broadcaster. Changes from the display, and kills that succeed,
 * are passed on to updateNotifier listeners. The move and dragger buttons use picks directly, so
 * setPicks should come first; applyGeometryCorrection returns at once when picks is null.
 */
package com.BrasaLin.Windows.Refraction.DelayTime;

import com.PecosCore.Data.Column_Int;
import com.PecosCore.Windows.Shared.LinearLayoutWidget;
import com.PecosCore.Windows.Survey.Modes.AssignmentMode;
import com.PecosCore.ensemble.DataSet;
import com.PecosCore.ensemble.EnsembleUtil;
import com.PecosCore.ensemble.Trace;
import com.PecosCore.util.ActionBroadcaster;
import com.PecosCore.util.Broadcaster;
import com.PecosCore.util.ErrorLogger;
import com.PecosCore.util.LayoutHelper;
import com.PecosCore.util.NumberParser;
import com.BrasaLin.refraction.RefractorSolver;
import com.BrasaLin.survey.RefractionProject;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

public class GeometryCorrectionWidget extends LinearLayoutWidget implements ActionBroadcaster.ChangeListener2, Broadcaster.BroadcastListener, ActionListener
{
    protected GeometryErrorDisplayWidget errorDisplay;
    protected JLabel errorLabel = new JLabel("", SwingConstants.CENTER);
    protected JButton moveButton, openDraggerButton;

    /**
     * Stored and forwarded to the display only.
     */
    protected AssignmentMode mode;
    protected DataSet picks;
    
    /**
     * Cutoff in milliseconds, read in applyGeometryCorrection with a fallback of 20 and bounds 5
     * and 500.
     */
    protected JTextField cutoffField = new JTextField("20");
    protected JButton killBadPicksButton;
    
    /**
     * Listeners are told when the error display reports a change or when picks have been killed.
     */
    public ActionBroadcaster getUpdateNotifier() { return updateNotifier; }
    protected ActionBroadcaster updateNotifier = new ActionBroadcaster();
    
    protected JCheckBox updateBranchCheckBox = new JCheckBox("Update branch");
    
    public GeometryCorrectionWidget()
    {
        super(LinearLayoutWidget.Orientation.Horizontal, 0, null);

        try {
            RefractionProject proj = RefractionProject.getInstance();
        
            errorDisplay = new GeometryErrorDisplayWidget();
            // Lets onChange relay the display's changes to updateNotifier.
            errorDisplay.getBroadcaster().addListener(this);
            addComponent(errorDisplay, 10);
            
            LinearLayoutWidget buttonPanel = addVerticalPanel(4, null, 0);
            buttonPanel.addComponent(errorLabel, 0);
            errorLabel.setForeground(Color.blue);
            errorLabel.setBorder(BorderFactory.createRaisedBevelBorder());
            moveButton = buttonPanel.addButton("Move to suggested location", this, 0);
            openDraggerButton = buttonPanel.addButton("Open dragger dialog", this, 0);
        
            LinearLayoutWidget buttonPanel2 = buttonPanel.addVerticalPanel(0, null, 0);
            buttonPanel2.setBorder(BorderFactory.createRaisedBevelBorder());
            killBadPicksButton = buttonPanel2.addButton("Kill bad picks ", this, 0);
            buttonPanel2.addLabeled(new JLabel("Cutoff (ms)"), 0, cutoffField, 9);
            
            buttonPanel.addSpacing(10);
            buttonPanel.addLabel("<html>Left-click to delete pick<br>Press ESC to select trace</html>", 2, 0);
            buttonPanel.addSpacing(10);
        
            LinearLayoutWidget updatePanel = buttonPanel.addVerticalPanel(0, null, 0);
            updatePanel.addComponent(new JLabel("Update branch assignment during"), 0);
            updatePanel.addComponent(new JLabel("geometry update iterations"), 0);
            updatePanel.addComponent(updateBranchCheckBox, 0);
            updateBranchCheckBox.addActionListener(this);
            // Starts from the project flag; onBroadcast keeps it in step afterwards.
            updateBranchCheckBox.setSelected(proj.updateBranch);
            
            LayoutHelper.applyLayout(this, -2, null, true);
            // Registers for global events so onBroadcast sees flag changes made anywhere.
            Broadcaster.getInstance().addListener(this);
        } catch(Exception e) { ErrorLogger.log(e); }
    }
    
    
    
    @Override
    public void onBroadcast(Broadcaster.BroadcastEvent event, Object source, Object context)
    {
        try {
            // Only this one event matters; the new value is read from the project, not from the
            // event.
            if(event != Broadcaster.BroadcastEvent.UpdateBranchOptionChanged)
                return;
            RefractionProject proj = RefractionProject.getInstance();
            // setSelected does not fire an ActionEvent, so this does not loop back into
            // actionPerformed when this widget is the one that broadcast.
            updateBranchCheckBox.setSelected(proj.updateBranch);
            return;
        } catch(Exception e) { ErrorLogger.log(e); return; }
    }

    @Override
    public void onChange(Object source, Object context)
    {
        try {
            // Only changes coming from the display are relayed; any other source is ignored.
            if(source == errorDisplay)
                updateNotifier.notifyListeners(this, null);
        } catch(Exception e) { ErrorLogger.log(e); }

    }
 
    public void setMode(AssignmentMode mode)
    {
        this.mode = mode;
        errorDisplay.setMode(mode);
        repaint();
    }
    
    public void setPicks(DataSet picks)
    {
        try {
            this.picks = picks;
            errorDisplay.setDataSet(picks);
            
            if(null != this.picks) {
                DataSet.Location loc = this.picks.getLocation();
                // The length of the error vector. With errorX 3 and errorY 4 it is just over 5,
                // and adding 0.5 then truncating shows 5. With no error it is 0.001, which shows
                // 0.
                double error = Math.sqrt(0.000001 + loc.errorX*loc.errorX + loc.errorY*loc.errorY);
                double theta = 180 * Math.atan2(loc.errorY, loc.errorX)/3.1416;
                errorLabel.setText("Predicted error: " + Integer.toString((int)(0.5 + error)) + " (ft/m) ");
            }
            else
                errorLabel.setText(" ");
            
            repaint();
        } catch(Exception e) { ErrorLogger.log(e); }
    }
    
    public void applyGeometryCorrection()
    {
        try {
        
            if(null == picks) return;
            Column_Int traceIndexColumn = new Column_Int();
            
            // Read at the moment of the kill, so the field's value needs no Enter.
            float cutoff = (float)NumberParser.parseDouble(cutoffField, 20.0, 5.0, 500.0);
            int firstBreakColumn = picks.getSchema().getColumnIndex("Trace", "FBP_User");
            int traceIndexIndex = picks.getSchema().getColumnIndex("Trace", "TraceIndex");
            
            int killedCount = 0;
            // Fills each trace's residual, which the loop then reads.
            RefractorSolver.getInstance().computeTraceResiduals(picks);
            for(int i = 0; i < picks.getTraceCount(); i++) {
                Trace.Residual residual = picks.getTrace(i).getResidual();
                // A trace with no residual samples is never killed.
                if(residual.count < 1) continue;
                

                // A pick over the cutoff is killed in memory by writing -9999 to FBP_User. Its
                // TraceIndex is kept so the same row can be killed in the project table. killedCount
                // counts these killed picks.
                if(residual.value > cutoff) {
                    picks.getTrace(i).getHeader().setFloat(firstBreakColumn, -9999f);
                    long index = picks.getTrace(i).getHeader().getLong(traceIndexIndex);
                    // killedCount doubles as the next free slot, so entries 0 to killedCount-1
                    // hold the trace indices to update.
                    traceIndexColumn.set(killedCount++, (int) index);
                }
            }
            
            if(killedCount > 0) {
                
                // Make the change permanent in the project by setting the user first-break column to -9999

                RefractionProject proj = RefractionProject.getInstance();
                    
                // The session's column index is looked up separately from the data set's schema
                // index used above.
                int fbUserColumn = proj.getPickStore().getSession().getColumnIndex("FBP_User");
                // Only the first killedCount entries are sorted, and a single entry needs no sort.
                if(killedCount >= 2) traceIndexColumn.sort(killedCount);
                
                for(int i = 0; i < killedCount; i++) {
                    long rowIndex = traceIndexColumn.get(i);
                    proj.getPickStore().getSession().setValue(rowIndex, fbUserColumn, -9999.0f);
                }
                // Saved once, after all the rows are written, and listeners are told only when at
                // least one pick was killed.
                proj.getPickStore().getSession().save();
                updateNotifier.notifyListeners(this, null);
            }
                    
                    
        } catch(Exception e) { ErrorLogger.log(e); }
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
        try {
            RefractionProject proj = RefractionProject.getInstance();
            
            // Each branch is chosen by which component fired.
            if(e.getSource() == updateBranchCheckBox) {
                proj.updateBranch = updateBranchCheckBox.isSelected();
                // The broadcast lets other widgets showing this flag update too; this widget
                // receives it as well.
                Broadcaster.broadcast(Broadcaster.BroadcastEvent.UpdateBranchOptionChanged, this, null);
            }
            else if(e.getSource() == killBadPicksButton) {
                applyGeometryCorrection();
            }
            else if(e.getSource() == openDraggerButton) {
                // An index below 1 is treated as absent; when both indices are valid, both dialogs
                // open.
                int srcIndex = EnsembleUtil.getSourceIndex(picks);
                int recIndex = EnsembleUtil.getReceiverIndex(picks);
                
                if(srcIndex >= 1) proj.openSourceDragger(picks, srcIndex);
                if(recIndex >= 1) proj.openReceiverDragger(picks, recIndex);
            }
            else if(e.getSource() == moveButton) {
                DataSet.Location loc = picks.getLocation();

                // The suggested location is the original position shifted by the predicted error,
                // for example an original x of 1000 with errorX 5 gives 1005.
                double newX = loc.originalX + loc.errorX;
                double newY = loc.originalY + loc.errorY;
                
                int srcIndex = EnsembleUtil.getSourceIndex(picks);
                int recIndex = EnsembleUtil.getReceiverIndex(picks);

                // When both indices are valid, the receiver is moved and the shot is left alone.
                if(recIndex >= 1) proj.moveReceiver(recIndex, newX, newY);
                else if(srcIndex >= 1) proj.moveShot(srcIndex, newX, newY);
            }


        } catch(Exception ee) { ErrorLogger.log(ee); }
    }
}
