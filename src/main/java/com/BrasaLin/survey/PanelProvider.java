package com.BrasaLin.survey;

import com.PecosCore.Data.DataTable;
import com.PecosCore.ensemble.DataSet;
import com.PecosCore.Seismic.EnsembleCollection;
import com.PecosCore.ensemble.EnsembleUtil;
import com.viewer.panel.Panel;
import com.viewer.panel.PanelSource;

import java.util.ArrayList;

/**
 * Lists one panel per shot and receiver line that still has at least minTraces traces after offset
 * filtering.
 */
public class PanelProvider implements PanelSource
{
  /**
   * ProjectIndex indexes projects and the parallel xOffsets and yOffsets lists.
   */
  protected static record PanelRef(int ProjectIndex, int ID, int ReceiverLineNumber) {}

  public ArrayList<RefractionProject> projects = new ArrayList<RefractionProject>();
  public ArrayList<PanelRef> panels = new ArrayList<PanelRef>();

  public ArrayList<String> fileNames;
  public ArrayList<String> extraFileNames;
  public ArrayList<String> labels;
  public ArrayList<String> xOffsets;
  public ArrayList<String> yOffsets;
  
  public int totalShots = 0;
  public int minTraces = 20;

  protected EnsembleCollection receiverReader = new EnsembleCollection();

  public PanelProvider(int minTraces, String fullDir, ArrayList<String> fileNames, ArrayList<String> extraFileNames, ArrayList<String> labels, ArrayList<String> xOffsets, ArrayList<String> yOffsets)
  {
    try
    {
      this.minTraces = minTraces;

      this.fileNames = fileNames;
      this.extraFileNames = extraFileNames;
      this.labels = labels;
      this.xOffsets = xOffsets;
      this.yOffsets = yOffsets;

      // One DataSet is reused for every shot read.
      DataSet shotGather = new DataSet();
      // fileNames, xOffsets and yOffsets are read at the same index. The offset lists need at
      // least as many entries as fileNames, each parseable as a double.
      for (int fileIndex = 0; fileIndex < this.fileNames.size(); fileIndex++)
      {
        RefractionProject refractionProject = new RefractionProject(true, this.fileNames.get(fileIndex), fullDir);
        this.projects.add(refractionProject);
        double pathNX = Double.parseDouble(this.xOffsets.get(fileIndex));
        double pathNY = Double.parseDouble(this.yOffsets.get(fileIndex));

        DataTable traceTable = refractionProject.getShotTable();
        int shotCount = traceTable.getRowCount();
        int columnIndex = traceTable.getColumnIndex("ShotID");
        for (int traceIndex = 0; traceIndex < traceTable.getRowCount(); traceIndex++)
        {
          int shotID = traceTable.getInt(traceIndex, columnIndex);
          refractionProject.loadShot(shotGather, shotID, false);
          receiverReader.setData(shotGather);
          // Splitting by receiver line number gives one candidate panel per line within the shot.
          receiverReader.splitBy("Receiver", "LineNumber");
          for (int ensembleIndex = 0; ensembleIndex < receiverReader.ensembles.size(); ensembleIndex++)
          {
            DataSet receiverGather = receiverReader.ensembles.get(ensembleIndex).data;
            // Traces are filtered by offset before counting, so minTraces applies to the filtered
            // gather.
            EnsembleUtil.filterByHeader(receiverGather, pathNX, pathNY, "Trace", "Offset");
            if(receiverGather.getTraceCount() >= this.minTraces)
            {
              int receiverLineNo = this.receiverReader.ensembles.get(ensembleIndex).key;
              PanelRef panelRef = new PanelRef(fileIndex,shotID,receiverLineNo);
              panels.add(panelRef);
            }
          }
        }
        // Counts every shot row, including shots that yield no panels.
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
      int fileIndex = this.panels.get(index).ProjectIndex;
      int shotID = this.panels.get(index).ID;
      int lineNo = this.panels.get(index).ReceiverLineNumber;

      double pathNX = Double.parseDouble(this.xOffsets.get(fileIndex));
      double pathNY = Double.parseDouble(this.yOffsets.get(fileIndex));
      RefractionProject refractionProject = this.projects.get(fileIndex);
      DataSet shotGather = new DataSet();
      // A panel is reread from its project for just its receiver line, then filtered the same way
      // as when it was counted.
      refractionProject.readShotLine(shotGather, shotID, true, lineNo);
      EnsembleUtil.filterByHeader(shotGather, pathNX, pathNY, "Trace", "Offset");

      refractionProject.prepareEnsemble(shotGather);
    }
    catch(Exception ex) { ex.printStackTrace(); }
    return null;
  }
}
