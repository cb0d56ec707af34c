/*
 * Saves the user's first-break picks from the displayed stack gather into either the shot table or
 * the receiver table, and mirrors each one into the project database. Both handlers read the
 * inherited gather, make sure the "Tomo3D_StackPickTime" column exists in the table and in the
 * database, and write every pick that falls in range. Only after all rows are written do they call
 * the current tomo model's apply method. If there is no tomo model or no traces, they return early
 * and write nothing.
 */
package com.BrasaLin.Windows.Refraction.Tomography;

import com.PecosCore.Data.DataTable;
import com.PecosCore.Data.DataType;
import com.PecosCore.ensemble.Trace;
import com.PecosCore.index.IdFilter;
import com.PecosCore.collections.SpatialGrid;
import com.PecosCore.util.ErrorLogger;
import com.BrasaLin.Windows.ApplicationFrames.WidgetDescriptor;
import com.BrasaLin.Windows.Refraction.DelayTime.SolutionStacksWidget;
import com.BrasaLin.survey.tomo.TomoModel;
import com.BrasaLin.survey.RefractionProject;

public class SolutionStacksWidget_Tomo3D extends SolutionStacksWidget implements WidgetDescriptor
{
  @Override
  public String getClassName() { return "com.BrasaLin.Windows.Refraction.Tomography.SolutionStacksWidget_Tomo3D"; }
  @Override
  public String getTitle() { return "Tomo Shot/rec stacks"; }
  @Override
  public String getMenuTitle() { return "Tomo residuals picker" ; }
  @Override
  public boolean isClosable() { return true; }

  // ------------------------------------------------
  // SolutionStacksWidget_Tomo3D - constructor
  // ------------------------------------------------
  public SolutionStacksWidget_Tomo3D()
  {
    super(TYPE_TOMO);
  }

  // ------------------------------------------------
  // SolutionStacksWidget_Tomo3D.saveShotPicks
  // ------------------------------------------------
  @Override
  public void shotPicksChanged()
  {
    try
    {
      // An empty gather returns before any column is added, so neither store is changed.
      if (gather.getTraceCount() < 1) return;

      // Setup
      RefractionProject project = RefractionProject.getInstance();
      TomoModel currentModel = project.getTomoModel();
      // Without a tomo model there is nothing to apply the picks to, so no pick is stored either.
      if (currentModel == null) return;
      SpatialGrid shotGrid = currentModel.shotResiduals;
      int pickedTimeIndex = gather.getHeaderDefinition().getIndex("Trace", "FBP_User");
      IdFilter shotFilter = project.getShotFilter();
      DataTable shotData = project.getShotTable();
      // The index returned by addColumn is the column the loop writes into.
      int tomoTimeIndex = shotData.addColumn("Tomo3D_StackPickTime", DataType.Double);
      getDatabase().addColumn("Shot", "Tomo3D_StackPickTime", DataType.Double);

      // Save times for each shot
      for (int t = 0; t < gather.getTraceCount(); t++)
      {
        Trace trace = gather.getTrace(t);
        // The table row comes from the shot filter's mapping of the trace id, while the database
        // update below is keyed by the trace id itself.
        int shotId = shotFilter.getRow(trace.id);
        double time = trace.getHeaders().getDouble(pickedTimeIndex);
        // Only picks strictly inside (-3000, 3000) are stored. A pick of exactly 3000 is skipped,
        // and the row keeps whatever value it already had.
        if (time > -3000 && time < 3000)
        {
          // Writes to the table row and to the project database so the two copies of the pick stay in
          // step.
          shotData.setDouble(shotId, tomoTimeIndex, time);
          getDatabase().updateDoubleRow("Shot", "Tomo3D_StackPickTime", trace.id, time);
        }
      }
      // This runs once, after the loop, so the model sees the whole batch of new picks.
      currentModel.applyShotPicks();
    }
    catch (Exception e)
    {
      // An exception stops the loop, but rows written before it stay written; applyShotPicks is
      // then not called.
      ErrorLogger.log(e);
    }
  }

  // ------------------------------------------------
  // SolutionStacksWidget_Tomo3D.saveReceiverPicks
  // ------------------------------------------------
  @Override
  public void receiverPicksChanged()
  {
    try
    {
      if (gather.getTraceCount() < 1) return;

      // Setup
      RefractionProject project = RefractionProject.getInstance();
      TomoModel currentModel = project.getTomoModel();
      if (currentModel == null) return;
      SpatialGrid receiverGrid = currentModel.receiverResiduals;
      int pickedTimeIndex = gather.getHeaderDefinition().getIndex("Trace", "FBP_User");
      IdFilter receiverFilter = project.getReceiverFilter();
      DataTable receiverData = project.getReceiverTable();
      int tomoTimeIndex = receiverData.addColumn("Tomo3D_StackPickTime", DataType.Double);
      getDatabase().addColumn("Receiver", "Tomo3D_StackPickTime", DataType.Double);

      // Save times for each receiver
      for (int t = 0; t < gather.getTraceCount(); t++)
      {
        Trace trace = gather.getTrace(t);
        // This mirrors the shot handler but maps trace ids through the receiver filter and
        // receiver table.
        int receiverId = receiverFilter.getRow(trace.id);
        double time = trace.getHeaders().getDouble(pickedTimeIndex);
        // The same open range as for shots applies, so out-of-range picks leave the receiver row
        // unchanged.
        if (time > -3000 && time < 3000)
        {
          receiverData.setDouble(receiverId, tomoTimeIndex, time);
          getDatabase().updateDoubleRow("Receiver", "Tomo3D_StackPickTime", trace.id, time);
        }
      }
      // As with shots, the model applies the picks only after every in-range receiver pick has
      // been written.
      currentModel.applyReceiverPicks();
    }
    catch (Exception e)
    {
      ErrorLogger.log(e);
    }
  }

}
