/*
 * Indexes display panels across several refraction projects, one panel for each shot and receiver
 * line that keeps enough traces inside its file's offset range. The constructor opens one project
 * per file name, loads every shot, splits it by receiver line, applies the offset filter, and
 * records the project index, shot ID and line number of each qualifying gather. getPanel reads
 * that shot line again from its project, applies the same offset filter and prepares the gather.
 */
package com.BrasaLin.survey;

import com.PecosCore.Data.DataTable;
import com.PecosCore.ensemble.DataSet;
import com.PecosCore.Seismic.EnsembleCollection;
import com.PecosCore.ensemble.EnsembleUtil;
import com.viewer.panel.Panel;
import com.viewer.panel.PanelSource;

import java.util.ArrayList;

public class PanelProvider implements PanelSource
{
  /**
   * ProjectIndex indexes projects and the parallel minOffsets and maxOffsets lists.
   */
  protected static record PanelRef(int ProjectIndex, int ID, int ReceiverLineNumber) {}

  /**
   * Parallel to fileNames: projects.get(i) belongs to fileNames.get(i).
   */
  public ArrayList<RefractionProject> projects = new ArrayList<RefractionProject>();
  /**
   * Ordered by file, then by shot table row, then by receiver-line ensemble.
   */
  public ArrayList<PanelRef> panels = new ArrayList<PanelRef>();

  public ArrayList<String> fileNames;
  public ArrayList<String> extraFileNames;
  public ArrayList<String> labels;
  public ArrayList<String> minOffsets;
  public ArrayList<String> maxOffsets;
  
  public int totalShots = 0;
  /**
   * Minimum number of traces left after offset filtering for a gather to become a panel.
   */
  public int minTraces = 20;

  protected EnsembleCollection receiverReader = new EnsembleCollection();

  public PanelProvider(int minTraces, String fullDir, ArrayList<String> fileNames, ArrayList<String> extraFileNames, ArrayList<String> labels, ArrayList<String> minOffsets, ArrayList<String> maxOffsets)
  {
    try
    {
      // An exception in any project prints a stack trace and ends construction, keeping the panels
      // found so far.
      this.minTraces = minTraces;

      this.fileNames = fileNames;
      this.extraFileNames = extraFileNames;
      this.labels = labels;
      this.minOffsets = minOffsets;
      this.maxOffsets = maxOffsets;

      // One DataSet receives every shot in turn.
      DataSet shotGather = new DataSet();
      // fileNames, minOffsets and maxOffsets are read at the same index. The offset lists need at
      // least as many entries as fileNames, each parseable as a double.
      for (int fileIndex = 0; fileIndex < this.fileNames.size(); fileIndex++)
      {
        RefractionProject refractionProject = new RefractionProject(true, this.fileNames.get(fileIndex), fullDir);
        this.projects.add(refractionProject);
        double minOffset = Double.parseDouble(this.minOffsets.get(fileIndex));
        double maxOffset = Double.parseDouble(this.maxOffsets.get(fileIndex));

        DataTable shotTable = refractionProject.getShotTable();
        int shotCount = shotTable.getRowCount();
        int columnIndex = shotTable.getColumnIndex("ShotID");
        for (int shotRowIndex = 0; shotRowIndex < shotTable.getRowCount(); shotRowIndex++)
        {
          int shotID = shotTable.getInt(shotRowIndex, columnIndex);
          refractionProject.loadShot(shotGather, shotID, false);
          // receiverReader is a shared field, so its ensembles reflect only the shot just loaded.
          receiverReader.setData(shotGather);
          receiverReader.splitBy("Receiver", "LineNumber");
          for (int ensembleIndex = 0; ensembleIndex < receiverReader.ensembles.size(); ensembleIndex++)
          {
            DataSet receiverGather = receiverReader.ensembles.get(ensembleIndex).data;
            EnsembleUtil.filterByHeader(receiverGather, minOffset, maxOffset, "Trace", "Offset");
            // The count is taken after filterByHeader has run on this gather.
            if(receiverGather.getTraceCount() >= this.minTraces)
            {
              int receiverLineNo = this.receiverReader.ensembles.get(ensembleIndex).key;
              PanelRef panelRef = new PanelRef(fileIndex,shotID,receiverLineNo);
              panels.add(panelRef);
            }
          }
        }
        // Counts every shot row, whether or not it produced a panel.
        this.totalShots += shotCount;
      }
      System.out.println("TotalShots = "+this.totalShots);
      System.out.println("Total panels = "+this.panels.size());
    }

    catch(Exception ex) { ex.printStackTrace(); }
  }

  @Override
  public int getPanelCount() { return panels.size(); }

  @Override
  public Panel getPanel(int index)
  {
    try
    {
      // An index outside 0..getPanelCount()-1 throws, and the catch prints it.
      int fileIndex = this.panels.get(index).ProjectIndex;
      int shotID = this.panels.get(index).ID;
      int lineNo = this.panels.get(index).ReceiverLineNumber;

      double minOffset = Double.parseDouble(this.minOffsets.get(fileIndex));
      double maxOffset = Double.parseDouble(this.maxOffsets.get(fileIndex));
      RefractionProject refractionProject = this.projects.get(fileIndex);
      DataSet shotGather = new DataSet();
      // Reads only the recorded receiver line of the shot.
      refractionProject.readShotLine(shotGather, shotID, true, lineNo);
      EnsembleUtil.filterByHeader(shotGather, minOffset, maxOffset, "Trace", "Offset");

      refractionProject.prepareEnsemble(shotGather);
    }
    catch(Exception ex) { ex.printStackTrace(); }
    return null;
  }
}
