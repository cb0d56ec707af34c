/*
 * Supplies the text of the surface node in the model tree: the elevation and ID of the shot or
 * receiver the model has selected. The constructor caches the column indices of Elevation, ShotID
 * and ReceiverID in the model's shot and receiver tables. A column that is absent stays at -1, and
 * all of them stay at -1 when either table is null. Each getter returns 0 without reading when the
 * index it tests is -1.
 */
package com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard;

import com.PecosCore.Data.DataTable;
import com.PecosCore.util.ErrorLogger;

public class SurfaceElevationLookup
{
  RefractionModel model;

  DataTable receiverTable;
  DataTable shotTable;
  String elevationColumn;
  /**
   * -1 marks a column that was not found.
   */
  int shotElevationIndex = -1;
  int receiverElevationIndex = -1;
  int shotIdIndex = -1;
  int receiverIdIndex = -1;


  public SurfaceElevationLookup(RefractionModel model)
  {
    try
    {

      this.model = model;

      receiverTable = model.getReceiverTable();
      shotTable = model.getShotTable();

      elevationColumn = "Elevation";

      if(shotTable != null && receiverTable != null)
      {
        if(shotTable.hasColumn(elevationColumn))
          shotElevationIndex = shotTable.getColumnIndex(elevationColumn);

        if(receiverTable.hasColumn(elevationColumn))
          receiverElevationIndex = receiverTable.getColumnIndex(elevationColumn);

        if(shotTable.hasColumn("ShotID"))
          shotIdIndex = shotTable.getColumnIndex("ShotID");

        if(receiverTable.hasColumn("ReceiverID"))
          receiverIdIndex = receiverTable.getColumnIndex("ReceiverID");

      }
    }
    catch(Exception ex)
    {
      ErrorLogger.log(ex);
    }
  }


  /**
   * Describes a shot when selection.isShot is set, and a receiver otherwise. Falls back to
   * "Surface Elevation" when the selected index is out of range.
   */
  @Override
  public String toString()
  {

    try
    {
      SelectionState selection = this.model.getSelection();

      // selection.isShot chooses between the tables, and the index must fall within the model's
      // count; elevation 123.456 for shot 7 reads "Surface: 123.46 S: 7".
      if (selection.isShot)
      {
        int shotCount = this.model.getShotCount();
        if ( selection.selectedIndex >= 0 && selection.selectedIndex < shotCount)
        {
          double dValue;

          dValue = getShotElevation(selection.selectedIndex);
          int id = getShotId(selection.selectedIndex);

          return "Surface: " + String.format("%.2f",dValue) + " S: " + Integer.toString(id);
        }
      } else
      {
        int receiverCount = this.model.getReceiverCount();
        if ( selection.selectedIndex >= 0 && selection.selectedIndex < receiverCount)
        {
          double dValue;
          dValue = getReceiverElevation(selection.selectedIndex);

          int id = getReceiverId(selection.selectedIndex);

          return "Surface : " + String.format("%.2f",dValue) + " R: " + Integer.toString(id);
        }
      }

      // Returned when nothing valid is selected, including a negative index.
      return "Surface Elevation";
    }
    catch(Exception ex)
    {
      ErrorLogger.log(ex);
      // Any exception is logged and the node shows "error".
      return "error";
    }

  }


  public int getShotId(int rowIndex) throws Exception
  {
    int value = 0;

    if(shotElevationIndex >= 0)
      value = shotTable.getInt(rowIndex,shotIdIndex);

    return value;
  }

  public double getShotElevation(int rowIndex) throws Exception
  {
    double value = 0;

    if(shotElevationIndex >= 0)
      value = shotTable.getDouble(rowIndex,shotElevationIndex);

    return value;
  }


  public int getReceiverId(int rowIndex) throws Exception
  {
    int value = 0;

    if(shotElevationIndex >= 0)
      value = receiverTable.getInt(rowIndex,receiverIdIndex);

    return value;
  }

  public double getReceiverElevation(int rowIndex) throws Exception
  {
    double value = 0;

    if(receiverElevationIndex >= 0)
      value = receiverTable.getDouble(rowIndex,receiverElevationIndex);

    return value;
  }


}
