/*
 * Predicts first-break pick times on a new trace set from the user picks stored off the previous
 * one. storePicks keeps each trace with a positive offset and pick as a reusable Sample, indexes
 * it by receiver, fits a linear offset-to-time trend, and adds apparent velocities to offset bins.
 * applyPicking first sets FBP_PriorPick to -9999 on every trace. Unless the mode is Off, it then
 * fills predictions either from matching shot or receiver samples plus ensemble neighbours, or,
 * under the new logic, from receiver matches at the fitted velocity. Except in tick-mark mode,
 * applyUserPicks then snaps each prediction to the chosen event in the trace samples. It writes
 * the result to FBP_User and the pick session.
 */
package com.BrasaLin.Windows.Refraction.Picking;

import com.PecosCore.Data.DataRow;
import com.PecosCore.Data.DataType;
import com.PecosCore.ensemble.Trace;
import com.PecosCore.Data.TraceData;
import com.PecosCore.Data.picks.session.PickDataSession;
import com.PecosCore.Windows.Shared.LinearLayoutWidget;
import com.PecosCore.ensemble.DataSet;
import com.PecosCore.Seismic.EnsembleCollection;
import com.PecosCore.ensemble.EnsembleUtil;
import com.PecosCore.ensemble.processing.EnsembleSource;
import com.PecosCore.util.LayoutHelper;
import com.PecosCore.collections.SpatialGrid;
import com.PecosCore.util.ErrorLogger;
import com.BrasaLin.Ensemble.TraceEventProcessor;
import com.BrasaLin.grid2.LinearTrend;
import com.BrasaLin.survey.PickEvent;
import com.BrasaLin.survey.PickerKeyBindings;
import com.BrasaLin.survey.RefractionProject;
import com.BrasaLin.survey.VelocityPicker;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JRadioButton;

// This window lets you use your current picks to predict picks on the following ensemble
//
public class PreviousPicksWidget extends LinearLayoutWidget implements ActionListener
{
  protected EnsembleSource ensembleSource;

  protected JRadioButton offRadio       = new JRadioButton("Off");
  protected JRadioButton nextEnsembleRadio = new JRadioButton("Pick next ensemble based on current picks");
  protected JRadioButton tickMarkRadio = new JRadioButton("Just add a tick mark based on current picks");
  protected JCheckBox overwriteCheck   = new JCheckBox("Overwrite existing picks");
  protected JCheckBox newLogicCheck    = new JCheckBox("Use new logic (shot plane only!)");
  protected ButtonGroup modeGroup      = new ButtonGroup();

  protected JButton clearStatsButton = new JButton("Clear internal statistics");

  protected float[] traceBuffer = new float[1000];
  protected DataSet workingDataSet = new DataSet();
  protected EnsembleCollection ensembleList = new EnsembleCollection();



    //////////////////////////////////////////////////////////////////////////////
   //
  //  Constructor and setup
  //
 //////////////////////////////////////////////////////////////////////////////

  public PreviousPicksWidget()
  {
    // The constructor also sizes the velocity bins from the project scale. The bins must exist
    // before storePicks is called.
    super(LinearLayoutWidget.Orientation.Vertical, 3, null);

    try {


      // Here's a help label
      //
      JLabel label = new JLabel("<HTML>Picks made on the current ensemble may be used to predict picks on the next. \n</HTML>");
      label.setBorder(BorderFactory.createRaisedBevelBorder());
      addComponent(label, 0);

      // Add the mode options in a bordered group
      //
      LinearLayoutWidget offWidget = addVerticalPanel(0, null, 0);
      offWidget.setBorder(BorderFactory.createRaisedBevelBorder());
      offWidget.addComponent(offRadio, 0);
      offRadio.addActionListener(this);
      modeGroup.add(offRadio);

      // Add the tick mark option
      //
      offWidget.addSpacing(12);
      offWidget.addComponent(tickMarkRadio, 0);
      tickMarkRadio.addActionListener(this);
      modeGroup.add(tickMarkRadio);

      // A label for the second option
      //
      offWidget.addComponent(new JLabel("<HTML>This option adds a magenta X at the predicted time. It does not snap to the nearest event</HTML>"), 0);


      // Add the third option with its overwrite check box, disabled for now
      //
      offWidget.addSpacing(12);
      offWidget.addComponent(nextEnsembleRadio, 0);
      LinearLayoutWidget options = offWidget.addVerticalPanel(3, null, 0);
      options.addSpacing(20);
      options.addComponent(overwriteCheck, 10);
      overwriteCheck.setSelected(false);
      overwriteCheck.setEnabled(false);
      nextEnsembleRadio.addActionListener(this);
      modeGroup.add(nextEnsembleRadio);

      offWidget.addComponent(new JLabel("<HTML>This option also adds a magenta X at the predicted time. It then uses this time to make a user pick.</HTML>"), 0);


      addSpacing(10);
      addComponent(clearStatsButton, 0);
      clearStatsButton.addActionListener(this);

      addSpacing(20);
      addComponent(newLogicCheck, 0);

      // Default to off
      offRadio.setSelected(true);

      addSpacing(10);

      //
      // Compute bin spacing based on the high range flag
      //

      highRange = RefractionProject.getInstance().isLargeScale();
      // The bins span half of this width. Large-scale projects get coarser and longer bins.
      double totalWidth = 1000;
      if(highRange)
      {
        binSpacing = 1000.0;
        totalWidth = 30000.0;
      }
      else
      {
        binSpacing = 250.0;
        totalWidth = 10000.0;
      }

      // Build our bins
      //
      int binCount = (int)(0.5 * totalWidth / binSpacing);

      // Bin count is half the width divided by the spacing. Large scale gives 0.5*30000/1000 = 15
      // bins covering offsets to 15000. Otherwise it gives 0.5*10000/250 = 20 bins covering
      // offsets to 5000.
      for(int k = 0; k < binCount; ++k) bins.add(new Bin());
      lastBin = bins.size() - 1;

      LayoutHelper.applyLayout(this, -2, null, true);

    } catch(Exception e) { ErrorLogger.log(e); }
  }

  @Override
  public void actionPerformed(ActionEvent e)
  {
    // This runs for the radio buttons and the clear button. After every such action, the overwrite
    // box is enabled only while next-ensemble mode is selected.
    try
    {

      // Clearing gives each bin a weight below the 0.5 threshold, so computeVelocityBins treats it
      // as empty until new samples arrive. Bins keep accumulating across storePicks calls, and
      // this button is the only reset.
      if(e.getSource() == clearStatsButton)
      {
        for(Bin bin : bins)
        {
          bin.sum = 0.0;
          bin.weight = 0.00001;
          bin.predicted = 3000.0;
        }
      }

      // Enable or disable the overwrite button
      overwriteCheck.setEnabled(nextEnsembleRadio.isSelected());

    } catch(Exception err) { ErrorLogger.log(err); }
  }


  public void setEnsembleSource(EnsembleSource src)
  {
    ensembleSource = src;
  }

    //////////////////////////////////////////////////////////////////////////////
   //
  //  Data structures
  //
 //////////////////////////////////////////////////////////////////////////////


  protected class Sample
  {
    /**
     * One picked trace from the stored set. Offset is compared against trace offsets, and userPick
     * is in the same time units as FBP_User.
     */
    public int shotId, receiverId;
    public double shotEasting, shotNorthing, receiverEasting, receiverNorthing;
    public double userPick, offset;
  }
  /**
   * Entries are reused between loads and the list only grows. Only the first sampleCount entries
   * are current.
   */
  protected ArrayList<Sample> samples = new ArrayList<Sample>();
  protected int sampleCount = 0;

  /**
   * Receiver ID to sample lookup, used only by predictFromReceiver.
   */
  protected SpatialGrid<Sample> receiverSamples = new SpatialGrid<Sample>();
  /**
   * Set by loadSamples and required by the new-logic path in applyPicking.
   */
  protected boolean hasMultipleShots = false;

  protected LinearTrend linearFit = new LinearTrend();
  /**
   * Fitted velocity used only by predictFromReceiver. loadSamples replaces it with 1000/slope, or
   * with 5000 when the fit fails.
   */
  protected double velocity = 2000.0;


  /**
   * Accumulates apparent velocities for one offset range. The weight starts just above zero, so an
   * untouched bin stays under the 0.5 "has samples" threshold. It also keeps a later division off
   * zero.
   */
  protected class Bin
  {
    public double sum = 0.0;
    public double weight = 1.0e-07;
    public double predicted = 3000.0;
  }

    //////////////////////////////////////////////////////////////////////////////
   //
  //  Maintenance and utilities
  //
 //////////////////////////////////////////////////////////////////////////////

  protected double binSpacing = 500.0;
  protected ArrayList<Bin> bins = new ArrayList<Bin>();
  /**
   * The highest valid bin index, used to clip the five-bin spread.
   */
  protected int lastBin = 0;
  protected boolean highRange = false;

  /**
   * The fallback velocity for predictions when no velocity model has valid entries. It is clamped
   * by computeVelocityBins.
   */
  protected double averageVelocity = 3000.0;
  /**
   * Spreads each stored sample's apparent velocity over its own bin and two bins on each side. It
   * then sets each populated bin's prediction to its mean. The weighted mean of the populated
   * bins, clamped to a range, becomes averageVelocity and the prediction of every empty bin.
   */
  protected void computeVelocityBins()
  {
    try
    {
      for(int k = 0; k < sampleCount; ++k)
      {
        Sample sample = samples.get(k);
        double pick = sample.userPick;

        double dist = sample.offset;
        // Assumes the pick is in milliseconds, giving units per second. For example, offset 1500
        // with pick 750 gives 2000.
        double velocity = 1000.0 * dist / pick;

        // Add to five neighbouring bins to make an average
        int index = (int)(dist / binSpacing);
        // With spacing 250, offset 1500 gives index 6, so bins 4 through 8 each gain 2000 in sum
        // and 1 in weight. Indices outside 0..lastBin are skipped.
        for(int bin = index - 2; bin <= index + 2; ++bin)
        {
          if(bin < 0 || bin > lastBin) continue;

          bins.get(bin).sum += velocity;
          bins.get(bin).weight++;
        }
      } // average over samples


      // We need a total velocity weighted by the number of samples used in each bin
      double totalVelocity = 0.0;
      // A tiny start avoids dividing by zero. With no populated bins, the average comes out as 0
      // and is then raised by the clamp below.
      double totalWeight = 0.000001;

      // Each bin with samples gets its own average
      for(Bin bin : bins)
      {
        if(bin.weight > 0.5)
        {
          bin.predicted = bin.sum / bin.weight;
          totalVelocity += bin.predicted * bin.weight;
          totalWeight += bin.weight;
        }
      }

      // Weighted average velocity, used for the empty bins
      averageVelocity = totalVelocity / totalWeight;

      // Large scale is clamped to 2000..20000, otherwise 700..7000. With no samples at all, the
      // result is therefore 2000 or 700.
      if(highRange)
      {
        averageVelocity = Math.max(averageVelocity, 2000.0);
        averageVelocity = Math.min(averageVelocity, 20000.0);
      }
      else
      {
        averageVelocity = Math.max(averageVelocity, 700.0);
        averageVelocity = Math.min(averageVelocity, 7000.0);
      }

      // Fill in the missing bins
      for(Bin bin : bins)
      {
        // A bin whose weight stayed below 0.5 never received a sample and takes the overall
        // average.
        if(bin.weight < 0.5) bin.predicted = averageVelocity;
      }


    } catch(Exception e) { ErrorLogger.log(e); }
  }

  /**
   * Must be called with the picked traces before applyPicking. Without it, sampleCount stays 0 and
   * applyPicking predicts nothing.
   */
  public void storePicks(DataSet traceHeaders)
  {
    try
    {
      loadSamples(traceHeaders);
      computeVelocityBins();
    } catch(Exception e) { ErrorLogger.log(e); }
  }


    //////////////////////////////////////////////////////////////////////////////
   //
  //  Application
  //
 //////////////////////////////////////////////////////////////////////////////

  //
  // This version predicts from prior samples sharing a shot or receiver
  //
  protected void predictFromSamples(DataSet workingData)
  {
    try
    {
      VelocityPicker picker = RefractionProject.getInstance().getVelocityPicker();
      // Velocity comes from the project velocity picker at the source-receiver midpoint when it
      // has any valid entries. Otherwise averageVelocity is used.
      boolean applySurvey = picker.countValid(true) > 0;

      int offsetCol = workingData.getSchema().findColumn("Trace", "Offset");
      workingData.getSchema().findColumn("Trace", "FBP_User");
      int shotIdCol = workingData.getSchema().findColumn("Trace", "ShotID");
      int recIdCol = workingData.getSchema().findColumn("Trace", "ReceiverID");

      int shotE  = workingData.getSchema().findColumn("Shot", "Easting");
      int shotN = workingData.getSchema().findColumn("Shot", "Northing");

      int recE  = workingData.getSchema().findColumn("Receiver", "Easting");
      int recN = workingData.getSchema().findColumn("Receiver", "Northing");

      int repickCol = workingData.getSchema().addColumn("Trace", "FBP_PriorPick", DataType.Double);

      for(int k = 0; k < workingData.getTraceCount(); ++k)
      {
        DataRow traceRow = workingData.getTrace(k).getRow();
        int shotId = traceRow.getInt(shotIdCol);
        int receiverId = traceRow.getInt(recIdCol);
        double offset = traceRow.getDouble(offsetCol);

        double sE = traceRow.getDouble(shotE);
        double sN = traceRow.getDouble(shotN);
        double rE = traceRow.getDouble(recE);
        double rN = traceRow.getDouble(recN);

        double easting = 0.5 * (sE + rE);
        double northing = 0.5 * (sN + rN);

        // Use the average velocity unless a velocity model is available
        double velocity = averageVelocity;
        if(applySurvey) velocity = picker.evaluate(easting, northing, (float)offset, true);

        // The search stops at the first matching sample in load order that gives a non-negative
        // time. A negative result lets later matches replace it, and no match leaves -9999.
        double predictedTime = -9999.0;

        // Find the matching shot and/or receiver
        for(int i = 0; i < sampleCount && predictedTime < 0.0; ++i)
        {
          Sample previous = samples.get(i);
          if(previous.shotId == shotId || previous.receiverId == receiverId )
          {
            // The previous pick is moved by the offset difference at the chosen velocity. For
            // example, a pick of 400 at offset 1000 becomes 400 + 1000*600/2000 = 700 at offset
            // 1600 and velocity 2000.
            predictedTime = previous.userPick + 1000.0 * (offset - previous.offset) / velocity;
          }
        } // end of previous samples loop

        traceRow.setDouble(repickCol, predictedTime);

      } // end of traces in collection loop

    } catch(Exception e) { ErrorLogger.log(e); }
  }

  //
  // This version predicts using a master velocity with just receiver matches
  //
  protected void predictFromReceiver(DataSet workingData)
  {
    try
    {
      // This path uses the fitted velocity field for every trace, not the survey model or
      // averageVelocity.
      boolean applySurvey = RefractionProject.getInstance().getVelocityPicker().countValid(true) > 0;

      int offsetCol = workingData.getSchema().findColumn("Trace", "Offset");
      workingData.getSchema().findColumn("Trace", "FBP_User");
      int shotIdCol = workingData.getSchema().findColumn("Trace", "ShotID");
      int recIdCol = workingData.getSchema().findColumn("Trace", "ReceiverID");

      workingData.getSchema().findColumn("Shot", "Easting");
      workingData.getSchema().findColumn("Shot", "Northing");

      workingData.getSchema().findColumn("Receiver", "Easting");
      workingData.getSchema().findColumn("Receiver", "Northing");

      int repickCol = workingData.getSchema().addColumn("Trace", "FBP_PriorPick", DataType.Double);

      for(int k = 0; k < workingData.getTraceCount(); ++k)
      {
        DataRow traceRow = workingData.getTrace(k).getRow();
        traceRow.getInt(shotIdCol);
        int receiverId = traceRow.getInt(recIdCol);
        double offset = traceRow.getDouble(offsetCol);

        double predictedTime = -9999.0;

        // Only traces whose receiver ID was seen in the stored picks get a prediction. All others
        // are set to -9999.
        if(receiverSamples.contains(receiverId))
        {
          Sample ref = receiverSamples.get(receiverId);

          double dt = 1000.0 * (offset - ref.offset) / velocity;
          predictedTime = ref.userPick + dt;
        }
        traceRow.setDouble(repickCol, predictedTime);

      } // end of traces in collection loop

    } catch(Exception e) { ErrorLogger.log(e); }
  }

  /**
   * Groups the traces into ensembles by shot line number. Within each ensemble, traces already
   * holding a positive FBP_PriorPick predict the remaining traces.
   */
  protected void predictWithEnsembles(DataSet workingData)
  {
    try
    {

      ensembleList.load(workingData);
      ensembleList.groupBy("Shot", "LineNumber");

      VelocityPicker picker = RefractionProject.getInstance().getVelocityPicker();
      boolean applySurvey = picker.countValid(true) > 0;

      int offsetCol = workingData.getSchema().findColumn("Trace", "Offset");
      workingData.getSchema().findColumn("Trace", "FBP_User");
      workingData.getSchema().findColumn("Trace", "ShotID");
      workingData.getSchema().findColumn("Trace", "ReceiverID");

      workingData.getSchema().findColumn("Shot", "LineNumber");
      workingData.getSchema().findColumn("Shot", "PointNumber");

      int shotE  = workingData.getSchema().findColumn("Shot", "Easting");
      int shotN = workingData.getSchema().findColumn("Shot", "Northing");

      int recE  = workingData.getSchema().findColumn("Receiver", "Easting");
      int recN = workingData.getSchema().findColumn("Receiver", "Northing");

      int repickCol = workingData.getSchema().addColumn("Trace", "FBP_PriorPick", DataType.Double);

      for(int i = 0; i < ensembleList.ensembles.size(); ++i)
      {
        DataSet ensemble = ensembleList.ensembles.get(i).dataSet;

        //
        // Flag the traces that have a prior pick
        //
        int pickCount = 0;
        // Flags are set before any trace is predicted, so new predictions in this ensemble are
        // never used as anchors.
        for(int k = 0; k < ensemble.getTraceCount(); ++k)
        {
          Trace trace = ensemble.getTrace(k);
          trace.picked = trace.getRow().getDouble(repickCol) > 0.0;
          if(trace.picked) pickCount++;
        }

        // Only do ensembles with picks that don't have them everywhere
        if(pickCount <= 0 || pickCount >= ensemble.getTraceCount()) continue;

        //
        // Predict the unflagged traces from the flagged ones
        //
        for(int k = 0; k < ensemble.getTraceCount(); ++k)
        {
          Trace trace = ensemble.getTrace(k);
          DataRow traceRow = trace.getRow();

          // Only traces without a prior pick are predicted
          if(ensemble.getTrace(k).picked) continue;
          double sum = 0.0;
          // The tiny start keeps the division defined. Because ensembles with no flagged trace are
          // skipped, the real weights always outweigh it.
          double sumWeight = 1.0e-70;

          double offset = traceRow.getDouble(offsetCol);

          double sE = traceRow.getDouble(shotE);
          double sN = traceRow.getDouble(shotN);
          double rE = traceRow.getDouble(recE);
          double rN = traceRow.getDouble(recN);

          double easting = 0.5 * (sE + rE);
          double northing = 0.5 * (sN + rN);

          // Use the average velocity unless a velocity model is available
          double velocity = averageVelocity;
          if(applySurvey) velocity = picker.evaluate(easting, northing, (float)offset, true);

          for(int j = 0; j < ensemble.getTraceCount(); ++ j)
          {
            Trace pickedTrace = ensemble.getTrace(j);

            DataRow pickedRow = pickedTrace.getRow();

            double prediction = pickedRow.getDouble(repickCol);

            // Weight each picked trace by its inverse squared receiver distance
            if(pickedTrace.picked)
            {
              double pickedOffset = pickedRow.getDouble(offsetCol);

              double ddE = rE - pickedRow.getDouble(recE);
              double ddN = rN - pickedRow.getDouble(recN);

              // Inverse squared receiver distance plus one. A receiver 3 east and 4 north away
              // gets weight 1/26, and one at the same position gets weight 1.
              double weight = 1.0 / (1.0 + ddE * ddE + ddN * ddN);

              sum +=  weight *(prediction + 1000.0 * (offset - pickedOffset) / velocity);
              sumWeight += weight;
            }
          } // end of picked traces loop

          // The result is the weighted mean of each anchor's time, shifted by the offset
          // difference at this trace's velocity.
          traceRow.setDouble(repickCol, sum / sumWeight);

        } // trace in the ensemble loop

      } // end of ensembles in collection loop

    } catch(Exception e) { ErrorLogger.log(e); }
  }


  //
  // Move the predicted picks to the user pick column, snapping each one to the
  // selected pick event, and store them in the pick data session.
  //
  public void applyUserPicks(DataSet workingData)
  {
    try
    {
      // Work on a copy of the data with the trace samples loaded
      //
      workingData.copyTo(workingDataSet);
      // Headers are attached to the copy only, so this step leaves the caller's data set
      // untouched.
      RefractionProject.getInstance().attachHeaders(workingDataSet, false, true);

      int repickCol = workingDataSet.getSchema().addColumn("Trace", "FBP_PriorPick", DataType.Double);
      int pickCol   = workingDataSet.getSchema().addColumn("Trace", "FBP_User", DataType.Double);

      boolean overwrite = overwriteCheck.isSelected();
      PickEvent pickType = PickerKeyBindings.getInstance().getPickType();

      // Need to copy info into the pick data store
      //
      RefractionProject project = RefractionProject.getInstance();
      // Without a project session or a TraceIndex column, it returns before any pick is written to
      // the copy, the session or the caller's data.
      if(!project.hasSession()) return;

      PickDataSession session = project.getPickStore().openSession();

      if(!workingDataSet.getSchema().hasColumn("Trace", "TraceIndex")) return;

      int sessionPickCol = session.findColumn("FBP_User");
      int indexCol = workingDataSet.getSchema().getColumnIndex("Trace", "TraceIndex");
      for(int k = 0; k < workingDataSet.getTraceCount(); ++k)
      {
        Trace trace = workingDataSet.getTrace(k);
        DataRow  row = trace.getRow();
        TraceData traceData = trace.getTraceData();

        float originalTime = row.getFloat(pickCol);
        float priorTime = row.getFloat(repickCol);

        // A prediction is used only when it is positive and the trace has no positive user pick,
        // unless overwrite is checked.
        boolean replace = priorTime > 0 && (originalTime <= 0 || overwrite);
        if(!replace) continue;

        // Traces of ten samples or fewer are skipped.
        if(traceData.getSampleCount() <=10) continue;
        // The buffer only grows, so it is reused across traces and calls.
        if(traceBuffer.length < traceData.getSampleCount()) traceBuffer = new float[traceData.getSampleCount()];
        traceData.copySamples(traceBuffer);

        // Converts the predicted time to a sample index. For example, time 700 with start 0 and
        // interval 2 gives sample 350.
        int priorSample = (int)(((double) priorTime - traceData.getStartTime()) / traceData.getSampleInterval());

        // Locate the selected pick event near the prior pick sample
        //
        double sample = TraceEventProcessor.locateEvent(traceBuffer, traceData.getSampleCount(), pickType, priorSample, false);
        // Only a positive sample index from locateEvent is accepted. Otherwise the trace keeps its
        // old user pick.
        if(sample > 0)
        {
          // Pick converted to time
          double time = sample * traceData.getSampleInterval() + traceData.getStartTime();
          trace.getRow().setDouble(pickCol, time);
          session.setValue(row.getInt(indexCol), sessionPickCol, (float)time);
        }
      }

      // Commits once, after every trace, so all snapped picks go to the session together.
      session.commit();

      // Move pick data back to the original data set where we have a pick column
      int workingPickCol = workingData.getSchema().addColumn("Trace", "FBP_User", DataType.Double);
      // Copies FBP_User of every trace back by position. This relies on the copy keeping the
      // caller's trace order and count, and the values pass through float precision.
      for(int k = 0; k < workingDataSet.getTraceCount(); ++k)
      {
        float copyTime = workingDataSet.getTrace(k).getRow().getFloat(pickCol);
        workingData.getTrace(k).getRow().setFloat(workingPickCol, copyTime);
      }

    } catch(Exception e) { ErrorLogger.log(e); }
  }

  // The public interface
  //
  public void applyPicking(DataSet workingData)
  {
    try
    {

      // Every trace starts at -9999, so stale predictions never survive. Off mode still leaves the
      // column present.
      int repickCol = workingData.getSchema().addColumn("Trace", "FBP_PriorPick", DataType.Double);
      for(int k = 0; k < workingData.getTraceCount(); ++k)
      {
        workingData.getTrace(k).getRow().setDouble(repickCol, -9999.0);
      }

      // After this point the order matters. predictFromSamples must run first, because
      // predictWithEnsembles uses its positive results as anchors.
      if(offRadio.isSelected()) return;

      // Need at least one sample to predict with
      if(sampleCount < 1) return;

      int ensembleCol = EnsembleUtil.findEnsembleColumn(workingData);
      // The new logic runs only when the data has an ensemble column and the stored picks came
      // from data with multiple shots. Otherwise nothing is predicted.
      if(newLogicCheck.isSelected())
      {
        if(ensembleCol >= 0 && hasMultipleShots) predictFromReceiver(workingData);
      }
      else
      {
        predictFromSamples(workingData);
        if (ensembleCol >= 0) predictWithEnsembles(workingData);
      }

      // Tick-mark mode stops here, leaving predictions in FBP_PriorPick with FBP_User unchanged.
      if(tickMarkRadio.isSelected()) return;

      applyUserPicks(workingData);

    } catch(Exception e) { ErrorLogger.log(e); }
  }

  /**
   * Rebuilds samples, the receiver index and the linear fit from the given traces.
   */
  protected void loadSamples(DataSet workingData)
  {

    try
    {
      // Clear the samples for the new set
      //
      linearFit.reset();

      receiverSamples.clear();

      sampleCount = 0;
      // This requires the ensemble column index to be at least 1, while applyPicking accepts 0.
      hasMultipleShots = EnsembleUtil.findEnsembleColumn(workingData) >= 1;

      int offsetCol = workingData.getSchema().findColumn("Trace", "Offset");
      int pickCol = workingData.getSchema().findColumn("Trace", "FBP_User");
      int shotIdCol = workingData.getSchema().findColumn("Trace", "ShotID");
      int recIdCol = workingData.getSchema().findColumn("Trace", "ReceiverID");

      int shotE = workingData.getSchema().findColumn("Shot", "Easting");
      int shotN = workingData.getSchema().findColumn("Shot", "Northing");

      int recE = workingData.getSchema().findColumn("Receiver", "Easting");
      int recN = workingData.getSchema().findColumn("Receiver", "Northing");

      for (int i = 0; i < workingData.getTraceCount(); ++i)
      {
        DataRow traceRow = workingData.getTrace(i).getRow();

        double pick = traceRow.getDouble(pickCol);
        double offset = traceRow.getDouble(offsetCol);
        // Keeps only traces with offset and pick both above 1. NaN values also fail this test.
        if (!(offset > 1 && pick > 1)) continue;

        // Ready to add a sample
        while (sampleCount >= samples.size()) samples.add(new Sample());

        // Reuses an existing Sample object when the list is already long enough.
        Sample sample = samples.get(sampleCount);
        sample.offset = offset;
        sample.userPick = pick;

        sample.receiverEasting = traceRow.getDouble(recE);
        sample.receiverNorthing = traceRow.getDouble(recN);
        sample.shotEasting = traceRow.getDouble(shotE);
        sample.shotNorthing = traceRow.getDouble(shotN);

        sample.receiverId = traceRow.getInt(recIdCol);
        sample.shotId = traceRow.getInt(shotIdCol);
        receiverSamples.put(sample, sample.receiverId);

        linearFit.addPoint(offset, pick);

        ++sampleCount;
      }

      // Fit our linear trend
      linearFit.fit();
      velocity = 5000.0;
      // The fit gives time per unit offset. For example, a slope of 0.5 gives a velocity of
      // 1000/0.5 = 2000.
      if(linearFit.isFitted()) velocity = 1000.0 / linearFit.slope;

    } catch(Exception e) { ErrorLogger.log(e); }
  }
}
