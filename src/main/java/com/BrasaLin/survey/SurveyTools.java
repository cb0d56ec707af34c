/*
 * Edits, interpolates and grids the values of named columns in the project's shot and receiver
 * tables. RefractionProject.getInstance() supplies these as in-memory DataTables backed by a
 * geometry Database. Most routines walk both tables row by row using their Easting, Northing and
 * Killed columns, fill or smooth values with distance-weighted averages, and write the changed
 * column back with saveColumn or an SQL UPDATE. Others list column names shared by the two tables,
 * validate new column names, pick shots by line and point, build point layers and grids from
 * station positions, and search rotation angles for the station cloud. The only instance state is
 * the weightedSum/weightTotal pair used by the three interpolation methods at the top; every other
 * method is static.
 */
package com.BrasaLin.survey;

import com.PecosCore.Data.Column_Int;
import com.PecosCore.Data.DataRow;
import com.PecosCore.Data.DataTable;
import com.PecosCore.Data.DataType;
import com.PecosCore.Data.MemoryDataTable;
import com.PecosCore.Windows.Markers.MarkerShape;
import com.PecosCore.ensemble.DataSet;
import com.PecosCore.grid.Grid;
import com.PecosCore.index.IdFilter;
import com.PecosCore.util.NumberFormatter;
import com.PecosCore.util.Broadcaster;
import com.PecosCore.util.ColumnNames;
import com.PecosCore.util.ErrorLogger;
import com.PecosCore.util.Extent;
import com.PecosCore.util.RegionType;
import com.BrasaLin.Windows.Java2D.Geometry.ExclusionPolygon;
import com.BrasaLin.database.Database;
import com.BrasaLin.grid2.CellGrid;
import com.BrasaLin.grid2.ExtentGrid;
import com.BrasaLin.grid2.Grid3D;
import com.BrasaLin.grid2.GridDefinition2;
import com.BrasaLin.grid2.GridInterpolator2;
import com.BrasaLin.grid2.WeightedPointIndex;
import com.BrasaLin.curve.UpholeModel;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

import javax.swing.JOptionPane;

/**
 * Utility routines working on the survey shot and receiver tables.
 */
public class SurveyTools {
    /**
     * Data structure used when weighted-averaging columns across both tables.
     */
    public static class ColumnAccumulator {
        /** Column name from which data values are retrieved. */
        public String columnName;
        /** Index of data column in the interpolated values table. */
        public int targetColumn;
        /** Index of data column in the survey shots table. */
        public int shotColumn;
        /** Index of data column in the survey receivers table. */
        public int receiverColumn;
        /** This accumulates the weighted sum of data values. */
        public double weightedSum;
        /** This accumulates the total weight used to compute the weighted sum. */
        public double weightTotal;
    }

    
    /**
     * Running totals shared by accumulateWeighted and its two callers. A caller resets weightedSum
     * to 0 and weightTotal to a tiny positive value, calls accumulateWeighted once per source
     * table, then divides. Because the pair lives on the instance, only one interpolation at a
     * time may use a given SurveyTools object.
     */
    protected double weightedSum;
    protected double weightTotal;
    
    /**
     * Adds to weightedSum and weightTotal the contribution of each live row of t whose columnName
     * value lies in [minValue, maxValue], weighted by its distance from (easting, northing). The
     * table must hold Easting, Northing and Killed columns. If an exception occurs it is logged,
     * and the sums keep whatever was added before it.
     */
    protected void accumulateWeighted(DataTable t, String columnName, double easting, double northing, double minValue, double maxValue) {
        try {
            int eastingCol = t.getColumnIndex("Easting");
            int northingCol = t.getColumnIndex("Northing");
            int killedCol = t.getColumnIndex("Killed");
            int valueCol = t.getColumnIndex(columnName);
            for (int row=0; row<t.getRowCount(); row++) {
                //compute weighted sum
                double value = t.getDouble(row, valueCol);
                // Killed rows never contribute, whatever their value.
                if (t.getBoolean(row, killedCol))
                    continue;
                // Both bounds are inclusive, so a value equal to minValue or maxValue still
                // counts.
                if ((value < minValue) || (value > maxValue))
                    continue;
                double dE = easting - t.getDouble(row,eastingCol);
                double dN = northing - t.getDouble(row,northingCol);
                double dist2 = dE*dE + dN*dN;
                // Adding 0.1 before squaring turns the squared distance d² into (d²+0.1)². This
                // gives a fourth-power falloff with distance that stays above zero at d=0.
                dist2 += 0.1;
                dist2 *= dist2;
                // weight = 1e6/(1e6+(d²+0.1)²). It is about 1 at d=0 and about 0.5 at d≈31.6,
                // where (d²+0.1)² ≈ 1.0002e6. At d=100 the denominator is about 1.01e8 and the
                // weight about 0.0099, so distant rows still add a little to the result.
                double weight = 1e6/(1e6+dist2);
                weightedSum += value*weight;
                weightTotal += weight;
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }
  
    /**
     * Replaces, in the shot table and then the receiver table, each value of columnName that is on
     * a killed row or outside [minValue, maxValue]. The new value is a distance-weighted average
     * of the live in-range values of both tables around that row's position. Values are written in
     * place, so a live row fixed earlier normally lies in range afterwards and counts as a source
     * for later rows and for the receiver pass. Killed rows are rewritten too but never used as
     * sources. Nothing is saved to the database here.
     */
    public void interpolateOutOfRangeValues(String columnName, double minValue, double maxValue) {
        try {
            DataTable shots = RefractionProject.getInstance().getShotTable();
            DataTable recs = RefractionProject.getInstance().getReceiverTable();
            // Pass 1 handles the shots and pass 2 the receivers. Both tables need Easting,
            // Northing, Killed and columnName columns.
            for (int pass=1; pass<=2; pass++) {
                DataTable t = shots;
                if (pass==2)
                    t = recs;
                //process each row that is killed or where columnName value is out of range
                int eastingCol = t.getColumnIndex("Easting");
                int northingCol = t.getColumnIndex("Northing");
                int killedCol = t.getColumnIndex("Killed");
                int valueCol = t.getColumnIndex(columnName);
                for (int row=0; row<t.getRowCount(); row++) {
                    double value = t.getDouble(row, valueCol);
                    // Rows that are live and in range are left alone; only killed or out-of-range
                    // rows go on to be re-estimated.
                    if (!t.getBoolean(row, killedCol) && (value>=minValue) && (value<=maxValue))
                        continue;
                    double easting = t.getDouble(row, eastingCol);
                    double northing = t.getDouble(row, northingCol);
                    // The shared sums must be reset for each row because accumulateWeighted only
                    // adds to them. weightTotal starts at 1e-25, so when no source row qualifies
                    // the result is 0.0 rather than a division by zero.
                    weightedSum = 0.0;
                    weightTotal = 1e-25;
                    // Both tables are scanned as sources whichever table the target row is in, so
                    // a shot value can be filled from nearby receivers and the reverse.
                    accumulateWeighted(shots, columnName, easting, northing, minValue,maxValue); 
                    accumulateWeighted(recs, columnName, easting, northing, minValue,maxValue); 
                    value = weightedSum / weightTotal;
                    t.setDouble(row, valueCol, value);
                }
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    /**
     * Create or replace all values of a given column within a target data table
     * by weighted-averaging the values of the same column in an input table.
     *  
     * @param inputTable Table from which data values are retrieved.
     * @param interpolatedTable Target data table.
     * @param columnName Column name that is interpolated.
     */
    public void interpolateColumn(DataTable inputTable, DataTable interpolatedTable, String columnName) {
        // Rows of interpolatedTable need Easting and Northing; inputTable needs Easting, Northing,
        // Killed and columnName. Each target row gets the weighted average of all live rows of
        // inputTable, using the weight curve of accumulateWeighted. Nothing is saved.
        try {
            if (!interpolatedTable.hasColumn(columnName))
                interpolatedTable.addColumn(columnName, DataType.Double);
            //interpolate each row
            int eastingCol = interpolatedTable.getColumnIndex("Easting");
            int northingCol = interpolatedTable.getColumnIndex("Northing");
            // addColumn is used here to obtain the index of the column made certain to exist just
            // above.
            int valueCol = interpolatedTable.addColumn(columnName, DataType.Double);
            // Bounds of ±1e20 let accumulateWeighted accept every ordinary value, so only killed
            // rows of inputTable are left out.
            double minValue = -1e20;
            double maxValue = 1e20;
            for (int row=0; row<interpolatedTable.getRowCount(); row++) {
                //compute weighted sum
                double easting = interpolatedTable.getDouble(row, eastingCol);
                double northing = interpolatedTable.getDouble(row, northingCol);
                weightedSum = 0.0;
                // This is the same reset as in interpolateOutOfRangeValues: an empty or all-killed
                // inputTable yields 0.0 for every row.
                weightTotal = 1e-25;
                accumulateWeighted(inputTable, columnName, easting, northing, minValue,maxValue); 
                
                //create final value
                double value = weightedSum / weightTotal;
                interpolatedTable.setDouble(row, valueCol, value);
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }
    
    /**
     * Makes the database Receiver table hold a row for every ReceiverID found in the project's
     * receiver table. Missing IDs are appended as rows with only ReceiverID set. Existing rows are
     * kept, and database IDs absent from the project are not removed. The table is written back
     * only when at least one row was added.
     */
    public static void syncReceiverTable(Database db) {
        try {
            // A missing Receiver table is first created with just a ReceiverID column, so the
            // query below has a table to read.
            if (!db.hasTable("Receiver")) {
                MemoryDataTable mdt = new MemoryDataTable();
                mdt.setName("Receiver");
                mdt.addColumn("ReceiverID", DataType.Int);
                db.createTable(mdt);
                db.appendTable(mdt, 0);
            }
            DataTable recs = db.queryTable("Receiver", "SELECT * FROM Receiver",0);
            // The ID filter is taken before any rows are added. It is used to test which survey
            // IDs the database already holds.
            IdFilter re = recs.getIdFilter();
            
            boolean modified = false;
            DataTable surveyRecs = RefractionProject.getInstance().getReceiverTable();
            int surveysIdCol = surveyRecs.getColumnIndex("ReceiverID");
            int recIdCol = recs.getColumnIndex("ReceiverID");
            for (int row=0; row<surveyRecs.getRowCount(); row++) { 
                int recId = surveyRecs.getInt(row, surveysIdCol);
                if (re.contains(recId))
                    continue;
                //recID not found, so add empty record to table
                int newRow = recs.addRow();
                recs.setInt(newRow, recIdCol, recId);
                modified = true;
            }
            // The whole database table is replaced: it is dropped, recreated from the schema of
            // recs, then refilled from recs.
            if (modified) {
                db.dropTable("Receiver");
                db.createTable(recs);
                db.appendTable(recs, 0);
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    /**
     * Applies the same procedure as syncReceiverTable to the Shot table and the ShotID column of
     * the project's shot table.
     */
    public static void syncShotTable(Database db) {
        try {
            if (!db.hasTable("Shot")) {
                MemoryDataTable mdt = new MemoryDataTable();
                mdt.setName("Shot");
                mdt.addColumn("ShotID", DataType.Int);
                db.createTable(mdt);
                db.appendTable(mdt, 0);
            }
            DataTable shots = db.queryTable("Shot", "SELECT * FROM Shot",0);
            IdFilter re = shots.getIdFilter();
            
            boolean modified = false;
            DataTable surveyShots = RefractionProject.getInstance().getShotTable();
            int surveysIdCol = surveyShots.getColumnIndex("ShotID");
            int shotsIdCol = shots.getColumnIndex("ShotID");
            for (int row=0; row<surveyShots.getRowCount(); row++) { 
                int shotId = surveyShots.getInt(row, surveysIdCol);
                if (re.contains(shotId))
                    continue;
                //shotID not found, so add empty record to table
                int newRow = shots.addRow();
                shots.setInt(newRow, shotsIdCol, shotId);
                modified = true;
            }
            // The table is rewritten only when a ShotID was missing; otherwise the database table
            // is untouched.
            if (modified) {
                db.dropTable("Shot");
                db.createTable(shots);
                db.appendTable(shots, 0);
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }
  
    /**
     * Returns the trimmed, upper-cased name when it passes every check, or "" when it fails one.
     * With issueWarnings set, the first failed check also shows an error dialog. Example: " vel2 "
     * becomes "VEL2"; "ab" fails the three-character minimum, "2AB" the leading-digit check and
     * "_ABC" the underscore check. With requireQualifiedName, names of the required columns and
     * names beginning DTA, DATUM, INITIAL or GEOMERR are refused as well, so "DATUM1" returns "".
     */
    public static String validateColumnName(String columnName, boolean issueWarnings, boolean requireQualifiedName) {
        try {
            String result = "";
            // Upper-casing happens before every check, so the prefix tests further down compare
            // against upper-case text. An empty or all-blank name returns "" with no dialog, and a
            // null name ends in the catch block, which also returns "".
            columnName = columnName.trim().toUpperCase();
            //check length
            if (columnName.length() < 1)
                result = "";
            else if (columnName.length() < 3) {
                // A name of one or two characters leaves result at "" and shows a dialog only when
                // issueWarnings is set.
                if (issueWarnings)
                    JOptionPane.showMessageDialog(null, "Column name must have at least 3 characters",
                            "Column name not valid", JOptionPane.ERROR_MESSAGE);
            }
            //check if first character is a number
            else if (NumberFormatter.startsWithDigit(columnName)) {
                if (issueWarnings)
                    JOptionPane.showMessageDialog(null, "Column name cannot start with a number", "Column name not valid",
                            JOptionPane.ERROR_MESSAGE);
            }
            //check if first or last character is an underscore
            else if (columnName.startsWith("_") || columnName.endsWith("_")) {
                if (issueWarnings)
                    JOptionPane.showMessageDialog(null, "Column name cannot begin or end with an underscore", "Column name not valid",
                            JOptionPane.ERROR_MESSAGE);
            }
            //check if there is some other non alpha-numeric character
            else if (!NumberFormatter.isValidName(columnName, true, true)) {
                if (issueWarnings)
                    JOptionPane.showMessageDialog(null, "Column name cannot contain special characters", "Column name not valid",
                            JOptionPane.ERROR_MESSAGE);
            }
            //validate name, taking into account whether column needs to be qualified or not.
            else {
                // Only a name that reached this branch can be returned non-empty, and it is
                // returned in its upper-cased form.
                result = columnName;
                if (requireQualifiedName) {
                    // The leading false only starts the chain of ||. Whole names are compared
                    // ignoring case, and prefixes are matched against the upper-cased name.
                    if (false
                            || result.equalsIgnoreCase("Easting") || result.equalsIgnoreCase("Northing")
                            || result.equalsIgnoreCase("Elevation") || result.equalsIgnoreCase("PointDepth")
                            || result.equalsIgnoreCase("UpholeTime") || result.equalsIgnoreCase("Killed")
                            || result.equalsIgnoreCase("UpholeCorrection") || result.equalsIgnoreCase("LineNumber")
                            || result.equalsIgnoreCase("PointNumber") || result.equalsIgnoreCase("PointIndex")
                            || result.equalsIgnoreCase("Polarity") || result.equalsIgnoreCase("Polarity")
                            || result.equalsIgnoreCase("ShotID") || result.equalsIgnoreCase("ReceiverID")
                            || result.startsWith("DTA")
                            || result.startsWith("DATUM")
                            || result.startsWith("INITIAL")
                            || result.startsWith("GEOMERR")
                            ) {
                        // Clearing result makes a conflicting name count as invalid, the same as a
                        // failed format check.
                        result = "";
                        if (issueWarnings)
                            JOptionPane.showMessageDialog(null, "Column name may conflict with required columns", "Column name not valid",
                                    JOptionPane.ERROR_MESSAGE);
                    }
                }
            }
            return result;
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
        return "";
    }

    /**
     * Subtracts from targetColumn the mean of its live values over both tables, so afterwards the
     * live shot and receiver values together average to zero. The column is then saved for each
     * table that has it. Example: live values 2, 4 and 6 give a mean of 4 and become -2, 0 and 2.
     * Killed rows neither count toward the mean nor get shifted. A table lacking targetColumn is
     * skipped in both passes, and each table needs a Killed column.
     */
    public static void centreColumn(String targetColumn) {
        try {
            RefractionProject sysTab = RefractionProject.getInstance();
            double total = 0.0;
            // Starting count at 1e-30 avoids dividing by zero: with no live values the mean is 0.0
            // and nothing changes. For normal counts the extra amount is far too small to matter.
            double count = 1e-30;
            for (int pass=0; pass<=1; pass++) {
                DataTable t = sysTab.getShotTable();
                if (pass==1)
                    t = sysTab.getReceiverTable();
                if (!t.hasColumn(targetColumn))
                    continue;
                int valueCol = t.getColumnIndex(targetColumn);
                int killedCol = t.getColumnIndex("Killed");
                for (int row=0; row<t.getRowCount(); row++) {
                    //accumulate sum of live values
                    if (t.getBoolean(row, killedCol))
                        continue;
                    total += t.getDouble(row, valueCol);
                    count++;
                }
            }
            double av = total / count;
            // The mean has to be complete before any value is shifted, hence the second loop over
            // both tables.
            for (int pass=0; pass<=1; pass++) {
                DataTable t = sysTab.getShotTable();
                if (pass==1)
                    t = sysTab.getReceiverTable();
                if (!t.hasColumn(targetColumn))
                    continue;
                int valueCol = t.getColumnIndex(targetColumn);
                int killedCol = t.getColumnIndex("Killed");
                for (int row=0; row<t.getRowCount(); row++) {
                    if (t.getBoolean(row, killedCol))
                        continue;
                    double value = t.getDouble(row, valueCol);
                    value -= av;
                    t.setDouble(row, valueCol, value);
                }
                // The save happens per table inside the pass, after that table's values have been
                // changed.
                sysTab.getGeometryDatabase().saveColumn(t, targetColumn);
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    /**
     * Returns the ShotID of the live shot on line lineNumber whose PointNumber is nearest
     * targetPoint: strictly above it when preferNext is set, strictly below otherwise. A shot
     * exactly at targetPoint is returned only when no such neighbour exists; -9999 means none was
     * found. Example with points 10, 12 and 15 on the line and target 12: preferNext gives the
     * shot at 15, otherwise the one at 10. Target 15 with preferNext gives the shot at 15 itself.
     */
    public static int findShotOnLineNearPoint(DataTable shots, boolean preferNext, int lineNumber, int targetPoint) {
        try {
            int killedCol = shots.getColumnIndex("Killed");
            int lineCol = shots.getColumnIndex("LineNumber");
            int pointCol = shots.getColumnIndex("PointNumber");
            int shotIdCol = shots.getColumnIndex("ShotID");
            // closestPoint starts at 1000000, so a neighbour 1000000 or more points away is never
            // chosen. Only a strictly smaller distance replaces the current best, so among equally
            // near shots the first in table order wins.
            int closestPoint = 1000000;
            int returnVal = -9999;
            int retval2 = -9999;
            for (int row=0; row<shots.getRowCount(); row++) {
                if (shots.getBoolean(row, killedCol))
                    continue;
                if (lineNumber != shots.getInt(row, lineCol))
                    continue;
                int foundPoint = shots.getInt(row, pointCol);
                int dist = Math.abs(targetPoint - foundPoint);
                if (dist < closestPoint) {
                    if (preferNext) {
                        if (foundPoint > targetPoint) {
                            closestPoint = dist;
                            returnVal = shots.getInt(row, shotIdCol);
                        }
                    } else {
                        if (foundPoint < targetPoint) {
                            closestPoint = dist;
                            returnVal = shots.getInt(row, shotIdCol);
                        }
                    }
                }
                // The exact match is tracked separately and ignores preferNext. If several live
                // shots share targetPoint, the last one in table order is kept.
                if (foundPoint == targetPoint)
                    retval2 = shots.getInt(row, shotIdCol);
            }
            // The fallback applies whenever the chosen neighbour's ID is 0 or below, not only when
            // none was found. A neighbour with ShotID 0 is therefore replaced by the exact-match
            // result.
            if (returnVal <= 0)
                returnVal = retval2;
            return returnVal;
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
        return -9999;
    }

    /**
     * Same search as findShotOnLineNearPoint with the roles swapped. Only shots at PointNumber
     * targetPoint are considered, and their LineNumber is compared with lineNumber.
     */
    public static int findShotOnPointNearLine(DataTable shots, boolean preferNext, int lineNumber, int targetPoint) {
        try {
            int killedCol = shots.getColumnIndex("Killed");
            int lineCol = shots.getColumnIndex("LineNumber");
            int pointCol = shots.getColumnIndex("PointNumber");
            int shotIdCol = shots.getColumnIndex("ShotID");
            // Ties and distance limits work as in findShotOnLineNearPoint: ties go to the first
            // row, and line gaps of 1000000 or more are never chosen.
            int closestPoint = 1000000;
            int returnVal = -9999;
            int retval2 = -9999;
            for (int row=0; row<shots.getRowCount(); row++) {
                if (shots.getBoolean(row, killedCol))
                    continue;
                if (targetPoint != shots.getInt(row, pointCol))
                    continue;
                int foundLine = shots.getInt(row, lineCol);
                int dist = Math.abs(lineNumber - foundLine);
                if (dist < closestPoint) {
                    if (preferNext) {
                        if (foundLine > lineNumber) {
                            closestPoint = dist;
                            returnVal = shots.getInt(row, shotIdCol);
                        }
                    } else {
                        if (foundLine < lineNumber) {
                            closestPoint = dist;
                            returnVal = shots.getInt(row, shotIdCol);
                        }
                    }
                }
                if (foundLine == lineNumber)
                    retval2 = shots.getInt(row, shotIdCol);
            }
            // The same fallback rule applies: a neighbour whose ShotID is 0 or below is replaced
            // by the exact line match, which may itself be -9999.
            if (returnVal <= 0)
                returnVal = retval2;
            return returnVal;
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
        return -9999;
    }

    /**
     * Returns the ShotID of the first live row, in table order, that lies on line lineNumber or at
     * point targetPoint, or -9999 if there is none.
     */
    public static int findFirstShotOnLineOrPoint(DataTable shots, int lineNumber, int targetPoint) {
        try {
            int killedCol = shots.getColumnIndex("Killed");
            int lineCol = shots.getColumnIndex("LineNumber");
            int pointCol = shots.getColumnIndex("PointNumber");
            int shotIdCol = shots.getColumnIndex("ShotID");
            for (int row=0; row<shots.getRowCount(); row++) {
                if (shots.getBoolean(row, killedCol))
                    continue;
                // Either test is enough, so a shot on another line but at targetPoint can be
                // returned ahead of a later shot that lies on lineNumber.
                if ((lineNumber == shots.getInt(row, lineCol))	//on line
                        || (targetPoint == shots.getInt(row, pointCol)) 	//on point
                ) {
                    return shots.getInt(row, shotIdCol);
                }
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
        return -9999;
    }

    /**
     * Lists Receiver column names that also exist in the Shot table, compared ignoring case, whose
     * receiver spelling starts with prefix. The result is sorted, and empty on failure.
     */
    public static ArrayList<String> listSharedReceiverNames(String version, String prefix) {
        try {
            // getDatabase(version) selects which database's column lists are compared; version is
            // passed through unchanged.
            Database db = RefractionProject.getInstance().getDatabase(version);

            ArrayList<String> s1 = db.getColumnNames("Receiver");
            ArrayList<String> s2 = db.getColumnNames("Shot");
            // The local reference is dropped and a collection is requested once both name lists
            // are held. The result depends only on s1 and s2.
            db = null;
            System.gc();

            //keep receiver items that are also listed for shots
            ArrayList<String> s3 = new ArrayList<String>();
            // The inner loop keeps scanning after a match, so each receiver name costs a full pass
            // over the shot names. hasDup only records whether any shot name matched.
            for (String curItem : s1) {
                boolean hasDup = false;
                for (String s : s2) {
                    if (curItem.equalsIgnoreCase(s))
                        hasDup = true;
                }
                if (!hasDup)
                    continue;
                // startsWith matches the prefix as plain, case-sensitive text, not a pattern.
                if (curItem.startsWith(prefix))
                    s3.add( curItem);
            }

            //return value
            Collections.sort(s3);
            return s3;
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
        return new ArrayList<String>();
    }

    /**
     * Copies sourceColumn from the project's shot and receiver tables into destinationColumn of
     * shotsToUpdate and recsToUpdate, row by row at the same index. Each updated column is then
     * saved through db. Rows are matched purely by position, so each target must list the same
     * stations in the same order as the project table. A target whose row count differs is skipped
     * without a message, and nothing is saved for it.
     */
    public static void copyColumnToTables(String sourceColumn, String destinationColumn, boolean copyToShots, boolean copyToRecs,
            DataTable shotsToUpdate, DataTable recsToUpdate, 
            Database db) {
        try {
            RefractionProject sysTab = RefractionProject.getInstance();
            DataTable shots = sysTab.getShotTable();
            DataTable recs = sysTab.getReceiverTable();

            //copy values to shots table
            if (copyToShots) {
                int numShots = shots.getRowCount();
                int shots_col = shots.getColumnIndex(sourceColumn);
                int shotsT_col = shotsToUpdate.getColumnIndex(destinationColumn);
                if (numShots != shotsToUpdate.getRowCount()) {
                    //row counts differ, nothing is copied
                } else {
                    for (int shotIndex = 0; shotIndex < numShots; ++shotIndex) {
                        double value = shots.getDouble(shotIndex, shots_col);
                        shotsToUpdate.setDouble(shotIndex, shotsT_col, value);
                    }

                    // Saving happens only after the full copy, and only for a target that was
                    // actually filled.
                    db.saveColumn(shotsToUpdate, destinationColumn);
                }
            }

            //copy values to recs table
            if (copyToRecs) {
                //update based on rec index
                int numRecs = recs.getRowCount();
                // The receiver copy is independent of the shot copy: either flag may be set alone,
                // and a row-count mismatch on one side does not stop the other.
                int recs_col = recs.getColumnIndex(sourceColumn);
                int recsT_col = recsToUpdate.getColumnIndex(destinationColumn);
                if (numRecs != recsToUpdate.getRowCount()) {
                    //row counts differ, nothing is copied
                } else {
                    for (int recIndex = 0; recIndex < numRecs; ++recIndex) {
                        double value = recs.getDouble(recIndex, recs_col );
                        recsToUpdate.setDouble(recIndex, recsT_col, value);
                    }

                    db.saveColumn(recsToUpdate, destinationColumn);
                }
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    /**
     * Runs an SQL UPDATE that sets colName to the expression sqlCommand on every row of RECEIVER
     * and/or SHOT in the geometry database. It then reloads the in-memory tables so they show the
     * new values. Example: colName "Elevation" with sqlCommand "Elevation + 10" yields "UPDATE
     * RECEIVER SET Elevation = Elevation + 10". Killed rows are updated too, since the statement
     * has no WHERE clause.
     */
    public static void setColumnFromSql(String sqlCommand, String colName, boolean updateShots, boolean updateRecs) {
        try {
            RefractionProject sysTab = RefractionProject.getInstance();

            //receiver table
            if (updateRecs) {
                // colName and sqlCommand are inserted into the SQL text as given. sqlCommand must
                // therefore be an expression the database accepts, and it may refer to other
                // columns of the same row.
                String s = String.format("UPDATE RECEIVER SET %s = %s", colName, sqlCommand);
                sysTab.getGeometryDatabase().execute(s);
            }

            //shot table
            if (updateShots) {
                String s = String.format("UPDATE SHOT SET %s = %s", colName, sqlCommand);
                sysTab.getGeometryDatabase().execute(s);
            }

            // reloadTables runs even when neither flag is set. It is what makes getShotTable and
            // getReceiverTable reflect the change made in the database.
            sysTab.reloadTables();
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    /**
     * Returns the receiver column names, in receiver spelling, that also exist among the shot
     * table's columns ignoring case and that begin with prefix as case-sensitive text, sorted.
     * Unlike listSharedReceiverNames, it reads the in-memory tables rather than a database. It
     * returns null, not an empty list, when an exception occurs.
     */
    public static ArrayList<String> listSharedColumnsWithPrefix(String prefix) {
        try {
            ArrayList<String> shotCols = RefractionProject.getInstance().getShotTable().getColumnNames();
            ArrayList<String> recCols = RefractionProject.getInstance().getReceiverTable().getColumnNames();

            //list of columns present in both shot and receive tables
            ArrayList<String> sharedCols = new ArrayList<String>();
            for (String str : recCols) {
                boolean inShots = false;
                for (String str2 : shotCols) {
                    if (str2.equalsIgnoreCase(str))
                        inShots = true;
                }
                if (inShots) {
                    //column exists in both, now see if it begins with the prefix
                    if (str.startsWith(prefix))
                        sharedCols.add(str);
                }
            }

            Collections.sort(sharedCols);

            return sharedCols;
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
        return null;
    }

    /**
     * Returns the names of t2 that also occur in t1 ignoring case, spelled as in t2 and sorted; it
     * returns null on failure. Example: t1 with EASTING and Vel and t2 with Easting and Depth give
     * [Easting]. A name repeated in t2 appears once per repeat.
     */
    public static ArrayList<String> listCommonColumns(DataTable t1, DataTable t2) {
        try {
            ArrayList<String> cols1 = t1.getColumnNames();
            ArrayList<String> cols2 = t2.getColumnNames();

            //list of columns present in both tables
            ArrayList<String> commonCols = new ArrayList<String>();
            for (String str : cols2) {
                boolean foundFirst = false;
                for (String str2 : cols1) {
                    if (str2.equalsIgnoreCase(str))
                        foundFirst = true;
                }
                if (!foundFirst)
                    continue;
                commonCols.add(str);
            }

            Collections.sort(commonCols);

            return commonCols;
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
        return null;
    }

    /**
     * Computes the same intersection as listCommonColumns, with the shot table as t1 and the
     * receiver table as t2, so the receiver spelling is kept. Returns null on failure.
     */
    public static ArrayList<String> listCommonShotReceiverColumns() {
        try {
            ArrayList<String> shotCols = RefractionProject.getInstance().getShotTable().getColumnNames();
            ArrayList<String> recCols = RefractionProject.getInstance().getReceiverTable().getColumnNames();

            //list of columns present in both shot and receive tables
            ArrayList<String> sharedCols = new ArrayList<String>();
            for (String str : recCols) {
                boolean inShots = false;
                for (String str2 : shotCols) {
                    if (str2.equalsIgnoreCase(str))
                        inShots = true;
                }
                if (!inShots)
                    continue;
                sharedCols.add( str);
            }

            Collections.sort(sharedCols);

            return sharedCols;
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
        return null;
    }

    /**
     * Returns the union of shot and receiver column names: every shot name, then each receiver
     * name not already present ignoring case, all sorted together. Example: shots [Easting, Vel]
     * and receivers [EASTING, Depth] give [Depth, Easting, Vel]. Returns null on failure.
     */
    public static ArrayList<String> listAllColumns() {
        try {
            ArrayList<String> shotCols = RefractionProject.getInstance().getShotTable().getColumnNames();
            ArrayList<String> recCols = RefractionProject.getInstance().getReceiverTable().getColumnNames();

            //shot columns plus receiver columns not already present
            ArrayList<String> sharedCols = shotCols;
            for (String str : recCols) {
                boolean inShots = false;
                for (String str2 : sharedCols) {
                    // Checking against the growing list means a receiver name that repeats in
                    // different case is also added only once.
                    inShots |= str2.equalsIgnoreCase(str);
                }
                if (!inShots)
                    sharedCols.add(str);
            }

            Collections.sort(sharedCols);

            return sharedCols;
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
        return null;
    }

    /**
     * Adds value to sourceColumn on every receiver row and then every shot row, killed rows
     * included. Only the in-memory tables change. Nothing here saves the column, so the database
     * keeps its old values until the column is saved elsewhere. Both tables need sourceColumn.
     */
    public static void addOffsetToColumn(String sourceColumn, double value) {
        try {
            RefractionProject sysTab = RefractionProject.getInstance();

            DataTable receivers = sysTab.getReceiverTable();
            int receiverCol = receivers.getColumnIndex(sourceColumn);
            for (int row=0; row<receivers.getRowCount(); row++) {
                double v = receivers.getDouble(row, receiverCol);
                v += value;
                receivers.setDouble(row, receiverCol, v);
            }

            DataTable shots = sysTab.getShotTable();
            int shotsCol = shots.getColumnIndex(sourceColumn);
            for (int row=0; row<shots.getRowCount(); row++) {
                double v = shots.getDouble(row, shotsCol);
                v += value;
                shots.setDouble(row, shotsCol, v);
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    /**
     * Sets targetColumn to value on every shot and receiver row, killed rows included. The column
     * is first created, as needed, in the database tables and the in-memory tables. Column indices
     * are looked up only after ensureColumnForSurvey, since that call may reload the tables to
     * bring the column in. Values are set in memory only.
     */
    public static void setColumnConstant(String targetColumn, double value) {
        try {
            ensureColumnForSurvey(targetColumn, DataType.Double);

            RefractionProject sysTab = RefractionProject.getInstance();

            int shotsCol = sysTab.getShotTable().getColumnIndex(targetColumn);
            sysTab.getShotTable().fillColumn(shotsCol, value);

            int recCol = sysTab.getReceiverTable().getColumnIndex(targetColumn);
            sysTab.getReceiverTable().fillColumn(recCol, value);
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    /**
     * Makes sure columnName exists in the Shot and Receiver tables of the geometry database and in
     * the project's in-memory copies. Missing database columns are added with dataType. A reload
     * follows when anything was added or when an in-memory copy lacks the column; the code relies
     * on reloadTables to bring new database columns into memory. When the column is already
     * present everywhere, nothing is touched.
     */
    public static void ensureColumnInBothTables(RefractionProject project, String columnName, DataType dataType) {
        try {
            boolean modified = false;

            // Create column in Shot table
            if (!project.getGeometryDatabase().hasColumn("Shot", columnName)) {
                modified = true;
                project.getGeometryDatabase().addColumn("Shot", columnName, dataType);
            }

            // Create column in Receiver table
            if (!project.getGeometryDatabase().hasColumn("Receiver", columnName)) {
                modified = true;
                project.getGeometryDatabase().addColumn("Receiver", columnName, dataType);
            }

            // Check column in shot DataTable copy
            if (!project.getShotTable().hasColumn(columnName)) {
                // An in-memory copy can lack a column the database already has, so this check
                // matters even when no database change was made.
                modified = true;
            }

            // Check column in receiver DataTable copy
            if (!project.getReceiverTable().hasColumn(columnName)) {
                modified = true;
            }

            // Refresh if anything changed
            if (modified) {
                project.reloadTables();
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    public static void ensureColumnForSurvey(String columnName, DataType dataType) {
        try {
            // This is ensureColumnInBothTables applied to the current project; failures are
            // logged, not rethrown.
            ensureColumnInBothTables(RefractionProject.getInstance(), columnName, dataType);
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    /**
     * Creates targetColumn as Double in sourceTable where needed and copies each row's
     * sourceColumn value into it. Both columns belong to the same table, so the values stay on
     * their own rows. Only memory changes.
     */
    public static void copyColumnValues(String sourceColumn, String targetColumn, DataTable sourceTable) {
        try {
            int targetCol = sourceTable.addColumn(targetColumn, DataType.Double);
            int srcCol = sourceTable.getColumnIndex(sourceColumn);
            for (int row=0; row<sourceTable.getRowCount(); row++) {
                double value = sourceTable.getDouble(row, srcCol);
                sourceTable.setDouble(row, targetCol, value);
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    /**
     * Copies sourceColumn into targetColumn within the receiver table and then within the shot
     * table, each separately. Neither table is saved.
     */
    public static void copyColumnInBothTables(String sourceColumn, String targetColumn) {
        try {
            RefractionProject sysTab = RefractionProject.getInstance();

            copyColumnValues(sourceColumn, targetColumn, sysTab.getReceiverTable());
            copyColumnValues(sourceColumn, targetColumn, sysTab.getShotTable());
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    /**
     * For each row of table, fills every column shared by the shot and receiver tables, other than
     * Easting and Northing. Each value is a distance-weighted average of the live receiver and
     * shot values around the row's Easting and Northing. The weight is R²/(R²+d²), or R⁴/(R⁴+d⁴)
     * with squareSearch, where R is searchRadius raised to at least 1. With R=10, both forms give
     * 0.5 at d=10. At d=20 the plain form gives 0.2 and the squared form about 0.059. Results are
     * not saved.
     */
    public static void interpolateCommonColumns(DataTable table, double searchRadius, boolean squareSearch) {
        try {
            int eastingCol = table.getColumnIndex("Easting");
            int northingCol = table.getColumnIndex("Northing");

            // Get list of common columns (excluding Easting, Northing)
            ArrayList<String> commonCols = listCommonShotReceiverColumns();
            ArrayList<ColumnAccumulator> accumulators = new ArrayList<ColumnAccumulator>();

            DataTable shotsTable = RefractionProject.getInstance().getShotTable();
            DataTable recsTable = RefractionProject.getInstance().getReceiverTable();

            // Names come from listCommonShotReceiverColumns in receiver spelling. Every shared
            // column except the two position columns is interpolated, whatever its stored type.
            for (String columnName : commonCols) {
                // Skip Easting and Northing
                if (columnName.equalsIgnoreCase("Easting") || columnName.equalsIgnoreCase("Northing"))
                    continue;

                ColumnAccumulator acc = new ColumnAccumulator();
                acc.columnName = columnName;
                // addColumn gives the index of each result column in table, which receives the
                // values as Double.
                acc.targetColumn = table.addColumn(columnName, DataType.Double);
                acc.receiverColumn = recsTable.getColumnIndex(columnName);
                acc.shotColumn = shotsTable.getColumnIndex(columnName);
                accumulators.add(acc);
            }

            // Cache column indices for receivers table
            int recsEastingCol = recsTable.getColumnIndex("Easting");
            int recsNorthingCol = recsTable.getColumnIndex("Northing");
            int recsKilledCol = recsTable.getColumnIndex("Killed");

            // Cache column indices for shots table
            int shotsEastingCol = shotsTable.getColumnIndex("Easting");
            int shotsNorthingCol = shotsTable.getColumnIndex("Northing");
            int shotsKilledCol = shotsTable.getColumnIndex("Killed");

            // Calculate search radius squared
            double searchRadiusSq = Math.max(searchRadius, 1.0);
            searchRadiusSq *= searchRadiusSq;
            if (squareSearch)
                searchRadiusSq *= searchRadiusSq;

            // Process each interpolation point
            for (int row = 0; row < table.getRowCount(); row++) {
                // Reset accumulators for this row
                for (ColumnAccumulator acc : accumulators) {
                    acc.weightedSum = 0.0;
                    // A start of 1e-60 keeps the division finite; a row with no live sources gets
                    // 0.0 in every column.
                    acc.weightTotal = 1.0e-60;
                }

                double easting = table.getDouble(row, eastingCol);
                double northing = table.getDouble(row, northingCol);

                // Process receiver data points
                for (int recRow = 0; recRow < recsTable.getRowCount(); recRow++) {
                    if (recsTable.getBoolean(recRow, recsKilledCol))
                        continue;

                    double recEasting = recsTable.getDouble(recRow, recsEastingCol);
                    double recNorthing = recsTable.getDouble(recRow, recsNorthingCol);

                    double dE = easting - recEasting;
                    double dN = northing - recNorthing;
                    double distSq = dE * dE + dN * dN;
                    if (squareSearch)
                        distSq *= distSq;

                    // The weight depends only on distance, so it is computed once per source row
                    // and shared by all columns.
                    double weight = searchRadiusSq / (searchRadiusSq + distSq);

                    // Update accumulators for each column
                    for (ColumnAccumulator acc : accumulators) {
                        // Accumulators whose receiver index is negative are skipped rather than
                        // read.
                        if (acc.receiverColumn >= 0) {
                            double value = recsTable.getDouble(recRow, acc.receiverColumn);
                            acc.weightedSum += weight * value;
                            acc.weightTotal += weight;
                        }
                    }
                }

                // Process shot data points
                for (int shotRow = 0; shotRow < shotsTable.getRowCount(); shotRow++) {
                    if (shotsTable.getBoolean(shotRow, shotsKilledCol))
                        continue;

                    double shotEasting = shotsTable.getDouble(shotRow, shotsEastingCol);
                    double shotNorthing = shotsTable.getDouble(shotRow, shotsNorthingCol);

                    double dE = easting - shotEasting;
                    double dN = northing - shotNorthing;
                    double distSq = dE * dE + dN * dN;
                    if (squareSearch)
                        distSq *= distSq;

                    // Shots use exactly the same weight formula, so a shot and a receiver at the
                    // same spot count equally.
                    double weight = searchRadiusSq / (searchRadiusSq + distSq);

                    // Update accumulators for each column
                    for (ColumnAccumulator acc : accumulators) {
                        if (acc.shotColumn >= 0) {
                            double value = shotsTable.getDouble(shotRow, acc.shotColumn);
                            acc.weightedSum += weight * value;
                            acc.weightTotal += weight;
                        }
                    }
                }

                // Set interpolated values for this row
                for (ColumnAccumulator acc : accumulators) {
                    double value = acc.weightedSum / acc.weightTotal;
                    table.setDouble(row, acc.targetColumn, value);
                }
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    /**
     * For every record of dataSet, adds one Double column per shot or receiver column, under
     * targetGroup. Each is filled with a distance-weighted average of live shot and receiver values
     * at the record's position. All columns take part, Easting, Northing and Killed included.
     */
    public static void interpolateColumnsOntoGrid(DataSet dataSet, String targetGroup, String eastingGroup, String eastingColumn, String northingGroup, String northingColumn) {
        try {
            // Get list of all columns (to be interpolated)
            ArrayList<String> commonCols = listAllColumns();
            ArrayList<ColumnAccumulator> accumulators = new ArrayList<ColumnAccumulator>();
            DataTable shotsTable = RefractionProject.getInstance().getShotTable();
            DataTable recsTable = RefractionProject.getInstance().getReceiverTable();

            for (String columnName : commonCols) {
                ColumnAccumulator acc = new ColumnAccumulator();
                acc.columnName = columnName;
                acc.targetColumn = dataSet.getSchema().addColumn(targetGroup, columnName, DataType.Double);
                // -999 marks a column that the shot or the receiver table lacks. Such an
                // accumulator draws only on the table that has it.
                acc.receiverColumn = -999;
                acc.shotColumn = -999;
                if (shotsTable.hasColumn(columnName))
                    acc.shotColumn = shotsTable.getColumnIndex(columnName);
                if (recsTable.hasColumn(columnName))
                    acc.receiverColumn = recsTable.getColumnIndex(columnName);
                accumulators.add(acc);
            }

            // Get source grid columns
            int sourceEastingCol = dataSet.getSchema().findColumn(eastingGroup, eastingColumn);
            int sourceNorthingCol = dataSet.getSchema().findColumn(northingGroup, northingColumn);

            // Cache column indices for receivers table
            int recsEastingCol = recsTable.getColumnIndex("Easting");
            int recsNorthingCol = recsTable.getColumnIndex("Northing");
            int recsKilledCol = recsTable.getColumnIndex("Killed");

            // Cache column indices for shots table
            int shotsEastingCol = shotsTable.getColumnIndex("Easting");
            int shotsNorthingCol = shotsTable.getColumnIndex("Northing");
            int shotsKilledCol = shotsTable.getColumnIndex("Killed");

            // Process each interpolation point
            for (int row = 0; row < dataSet.getRecordCount(); row++) {
                // Reset accumulators for this row
                for (ColumnAccumulator acc : accumulators) {
                    acc.weightedSum = 0.0;
                    acc.weightTotal = 1.0e-60;
                }

                DataRow dr = dataSet.getRecord(row).getRow();
                double easting = dr.getDouble(sourceEastingCol);
                double northing = dr.getDouble(sourceNorthingCol);

                // Process receiver data points
                for (int recRow = 0; recRow < recsTable.getRowCount(); recRow++) {
                    if (recsTable.getBoolean(recRow, recsKilledCol))
                        continue;

                    double recEasting = recsTable.getDouble(recRow, recsEastingCol);
                    double recNorthing = recsTable.getDouble(recRow, recsNorthingCol);

                    double dE = easting - recEasting;
                    double dN = northing - recNorthing;
                    double distSq = dE * dE + dN * dN;

                    // The weight 1/(1+d²) has no radius: it is 1 at d=0, 0.5 at d=1 and about
                    // 0.0001 at d=100, so the nearest stations dominate strongly.
                    double weight = 1.0 / (1.0 + distSq);

                    // Update accumulators for each column
                    for (ColumnAccumulator acc : accumulators) {
                        if (acc.receiverColumn >= 0) {
                            double value = recsTable.getDouble(recRow, acc.receiverColumn);
                            acc.weightedSum += weight * value;
                            acc.weightTotal += weight;
                        }
                    }
                }

                // Process shot data points
                for (int shotRow = 0; shotRow < shotsTable.getRowCount(); shotRow++) {
                    if (shotsTable.getBoolean(shotRow, shotsKilledCol))
                        continue;

                    double shotEasting = shotsTable.getDouble(shotRow, shotsEastingCol);
                    double shotNorthing = shotsTable.getDouble(shotRow, shotsNorthingCol);

                    double dE = easting - shotEasting;
                    double dN = northing - shotNorthing;
                    double distSq = dE * dE + dN * dN;

                    double weight = 1.0 / (1.0 + distSq);

                    // Update accumulators for each column
                    for (ColumnAccumulator acc : accumulators) {
                        if (acc.shotColumn >= 0) {
                            double value = shotsTable.getDouble(shotRow, acc.shotColumn);
                            acc.weightedSum += weight * value;
                            acc.weightTotal += weight;
                        }
                    }
                }

                // Set interpolated values for this row
                for (ColumnAccumulator acc : accumulators) {
                    double value = acc.weightedSum / acc.weightTotal;
                    // Results are written into each record's row at the columns added to the
                    // schema above.
                    dr.setDouble(acc.targetColumn, value);
                }
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    /**
     * Returns an Extent widened by the values of columnName in the shot and/or receiver table,
     * skipping a table that lacks the column. With neither flag set, or with the column in neither
     * table, the Extent is returned as constructed. On an exception the result is null.
     */
    public static Extent createColumnStatistics(String columnName, boolean useShots, boolean useReceivers) {
        try {
            RefractionProject project = RefractionProject.getInstance();

            Extent e = new Extent();
            if (useShots) {
                if (project.getShotTable().hasColumn(columnName))
                    project.getShotTable().expandExtent(columnName, e);
            }
            if (useReceivers) {
                if (project.getReceiverTable().hasColumn(columnName))
                    project.getReceiverTable().expandExtent(columnName, e);
            }

            return e;
        } catch (Exception e) {
            ErrorLogger.log(e);
            return null;
        }
    }

    /**
     * Makes sure both tables carry DistanceMoved and AzimuthMoved and recomputes them for Shot and
     * Receiver directly from the database. It then reloads the in-memory tables so they show the
     * saved values. The reload must come last, after both saves.
     */
    public static void initializeSurveyColumns(RefractionProject project) {
        try {
            ensureColumnInBothTables(project, "DistanceMoved", DataType.Double);
            ensureColumnInBothTables(project, "AzimuthMoved", DataType.Double);

            // Each call queries its own copy of the table from the database, computes the
            // movement, and saves only the two movement columns.
            refreshMovementColumns(project, "Shot");
            refreshMovementColumns(project, "Receiver");
            project.reloadTables();
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    public static void initializeSurveyTables() {
        try {
            // This is initializeSurveyColumns for the current project; any failure is logged.
            initializeSurveyColumns(RefractionProject.getInstance());
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    /**
     * Reads every column of the table named equipmentName ("Shot" or "Receiver" as called in this
     * class) from the geometry database. It fills the movement columns with computeMovement and
     * saves just those two columns back. equipmentName is inserted into the SQL text as given.
     */
    public static void refreshMovementColumns(RefractionProject project, String equipmentName) {
        try {
            String s = String.format("SELECT * FROM %s", equipmentName);
            DataTable table = project.getGeometryDatabase().queryTable(equipmentName, s, ColumnNames.DEFAULT);

            computeMovement(table);
            project.getGeometryDatabase().saveColumn(table, "DistanceMoved");
            project.getGeometryDatabase().saveColumn(table, "AzimuthMoved");
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    /**
     * For each row, DistanceMoved is the straight-line distance from (InitialEasting,
     * InitialNorthing) to (Easting, Northing). AzimuthMoved is the direction of that move in
     * degrees, counter-clockwise from the east axis, between -180 and 180. Example: dE=3, dN=4
     * gives 5 and about 53.13, and a move due south gives -90. The four position columns must
     * exist; the two result columns are created when absent, and values change in memory only.
     */
    public static void computeMovement(DataTable table) {
        try {
            int initialEastingIndex = table.getColumnIndex("InitialEasting");
            int initialNorthingIndex = table.getColumnIndex("InitialNorthing");
            int easting = table.getColumnIndex("Easting");
            int northing = table.getColumnIndex("Northing");
            int distanceMovedIndex = table.addColumn("DistanceMoved", DataType.Double);
            int azimuthMovedIndex = table.addColumn("AzimuthMoved", DataType.Double);
            for (int row = 0; row < table.getRowCount(); row++) {
                double initialEast = table.getDouble(row, initialEastingIndex);
                double currEast = table.getDouble(row, easting);
                double initialNorth = table.getDouble(row, initialNorthingIndex);
                double currNorth = table.getDouble(row, northing);
                double dE = currEast - initialEast;
                double dN = currNorth - initialNorth;
                // The 1e-20 term keeps the square root's argument positive, so a station that has
                // not moved gets a distance of 1e-10 rather than 0.
                double dist = Math.sqrt(1e-20 + dE*dE + dN*dN);
                double azimuth = 0.0;
                // Moves shorter than 0.1 keep an azimuth of 0.0; from 0.1 upward the angle is
                // computed.
                if (dist >= 0.1)
                    azimuth = 180.0 * Math.atan2(dN,dE) / Math.PI;
                table.setDouble(row, distanceMovedIndex, dist);
                table.setDouble(row, azimuthMovedIndex, azimuth);
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    /**
     * Builds a point layer of the live stations in the Shot or Receiver table. It reads only
     * Easting, Northing and the ID column formed by appending "ID" to equipmentName, so "Shot"
     * selects ShotID. Labels are off, markers are size 3, and the method returns null on failure.
     */
    public static com.BrasaLin.Windows.Java2D.Geometry.PointLayer createPointLayer(String equipmentName) {
        try {
            RefractionProject project = RefractionProject.getInstance();

            // Query the local database for just the columns we want.
            String sql = String.format("SELECT Easting, Northing, %sID FROM %s WHERE KILLED = FALSE", equipmentName, equipmentName);
            // equipmentName names both the table and its ID column, and the WHERE clause keeps
            // killed stations off the layer.
            DataTable pointsTable = project.getGeometryDatabase().queryTable(equipmentName, sql, ColumnNames.DEFAULT);

            // Create the layer
            com.BrasaLin.Windows.Java2D.Geometry.PointLayer layer = new com.BrasaLin.Windows.Java2D.Geometry.PointLayer();
            layer.setTable(pointsTable);
            layer.setXFieldName("Easting");
            layer.setYFieldName("Northing");
            layer.showLabels = false; // disable labels
            layer.labelColor = Color.BLACK; // labels color (if used)
            layer.markerSize = 3; // points size (if used)
            return layer;
        } catch (Exception e) {
            ErrorLogger.log(e);
            return null;
        }
    }

    /**
     * Builds the same live-station layer as createPointLayer: Easting, Northing and the
     * equipmentName ID column, labels off and marker size 3. Returns null on failure.
     */
    public static com.BrasaLin.Windows.Java2D.Geometry.PointLayer createColoredPointLayer(String equipmentName, int specialID, Color color) {
        try {
            RefractionProject project = RefractionProject.getInstance();

            // Query the local database for just the columns we want.
            String sql = String.format("SELECT Easting, Northing, %sID FROM %s WHERE KILLED = FALSE", equipmentName, equipmentName);
            DataTable pointsTable = project.getGeometryDatabase().queryTable(equipmentName, sql, ColumnNames.DEFAULT);

            // Create the layer
            com.BrasaLin.Windows.Java2D.Geometry.PointLayer layer = new com.BrasaLin.Windows.Java2D.Geometry.PointLayer();
            layer.setTable(pointsTable);
            layer.setXFieldName("Easting");
            layer.setYFieldName("Northing");
            layer.showLabels = false; // disable labels
            layer.labelColor = Color.BLACK; // labels color (if used)
            layer.markerSize = 3; // points size (if used)
            return layer;
        } catch (Exception e) {
            ErrorLogger.log(e);
            return null;
        }
    }

    /**
     * Builds a labelled layer of live stations whose text comes from valueColumn, drawn as filled
     * squares. With fixedSize false, marker size follows sizeScale: 80 for a large-scale project
     * and 25 otherwise. valueColumn goes into the SQL select list as given, so it must name a
     * column of the table.
     */
    public static com.BrasaLin.Windows.Java2D.Geometry.PointLayer createLabelledPointLayer(String equipmentName, String valueColumn) {
        try {
            RefractionProject project = RefractionProject.getInstance();

            // Query the local database for just the columns we want.
            String sql = String.format("SELECT Easting, Northing, %s, %sID FROM %s WHERE KILLED = FALSE", valueColumn, equipmentName, equipmentName);
            DataTable pointsTable = project.getGeometryDatabase().queryTable(equipmentName, sql, ColumnNames.DEFAULT);

            // Create the layer
            com.BrasaLin.Windows.Java2D.Geometry.PointLayer layer = new com.BrasaLin.Windows.Java2D.Geometry.PointLayer();
            layer.setTable(pointsTable);
            layer.setXFieldName("Easting");
            layer.setYFieldName("Northing");
            layer.textColumn = valueColumn;
            layer.showLabels = true; // enable labels
            layer.labelColor = Color.BLACK; // labels color (if used)
            layer.markerSize = 3; // points size (if used)
            layer.markerShape = MarkerShape.FilledSquare;
            layer.fixedSize = false;
            if (project.isLargeScale())
                layer.sizeScale = 80;
            else
                layer.sizeScale = 25;
            return layer;
        } catch (Exception e) {
            ErrorLogger.log(e);
            return null;
        }
    }

    /**
     * Returns true when columnName exists in every table that is asked about. A table not asked
     * about counts as passing, so with both flags false the answer is true. Returns false on an
     * exception.
     */
    public static boolean columnExistsInTables(String columnName, boolean checkShots, boolean checkRecs) {
        try {
            RefractionProject sysTab = RefractionProject.getInstance();
            boolean recColValid = true;
            if (checkRecs)
                recColValid = sysTab.getReceiverTable().hasColumn(columnName);
            boolean shotColValid = true;
            if (checkShots)
                shotColValid = sysTab.getShotTable().hasColumn(columnName);
            return recColValid && shotColValid;
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
        return false;
    }

    /**
     * Shifts columnName in the database so that its average over live, in-range rows matches that
     * of tieColumn. Example: a tie average of 10 and a column average of 7 give a difference of 3,
     * added to every live row of SHOT and RECEIVER. Only the database changes here; the in-memory
     * tables keep their old values until reloaded. Exceptions are logged, not passed on.
     */
    public static void applyAverageShift(String tieColumn, String columnName, double minValue, double maxValue) throws Exception {
        try {
            // Both averages use the same [minValue, maxValue] window over live rows of both
            // tables.
            double avTie = averageColumnInRange(tieColumn, minValue, maxValue);
            double avColumn = averageColumnInRange(columnName, minValue, maxValue);
            double difference = avTie - avColumn;

            // Locale.ROOT keeps a dot as the decimal separator whatever the default locale. %f
            // writes six decimals, so 3 becomes 3.000000. The difference is narrowed to float
            // first, so only about seven significant digits reach the statement.
            String s = String.format(Locale.ROOT, "UPDATE SHOT SET %s = %s + %f WHERE KILLED = FALSE", columnName, columnName, (float) difference);
            RefractionProject.getInstance().getGeometryDatabase().execute(s);

            s = String.format(Locale.ROOT, "UPDATE RECEIVER SET %s = %s + %f WHERE KILLED = FALSE", columnName, columnName, (float) difference);
            RefractionProject.getInstance().getGeometryDatabase().execute(s);
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    /**
     * Returns the mean of columnName over live rows of both tables whose value lies in [minValue,
     * maxValue], both bounds included. The count starts at 1e-5, which slightly shrinks the
     * result: values 2 and 4 give 6/2.00001 ≈ 2.99999, and no qualifying rows give 0.0. A table
     * without a Killed column has all its rows treated as live. Returns 0.0 when an exception is
     * caught.
     */
    public static double averageColumnInRange(String columnName, double minValue, double maxValue) throws Exception {
        try {
            double runningTotal = 0.0;
            double count = 1.0e-5;
            RefractionProject project = RefractionProject.getInstance();
            DataTable receivers = project.getReceiverTable();
            // -9999 marks the absence of a Killed column, so the killed test below is skipped for
            // this table.
            int killedCol = -9999;
            if (receivers.hasColumn("Killed"))
                killedCol = receivers.getColumnIndex("Killed");
            int valueCol = receivers.getColumnIndex(columnName);
            for (int row = 0; row < receivers.getRowCount(); row++) {
                boolean killed = false;
                if (killedCol >= 0)
                    killed = receivers.getBoolean(row, killedCol);
                if (killed)
                    continue;
	            double value = receivers.getDouble(row, valueCol);
	            if ((value < minValue) || (value > maxValue))
	                continue;
	            runningTotal += value;
	            count += 1.0;
            }
            DataTable shots = project.getShotTable();
            killedCol = -9999;
            if (shots.hasColumn("Killed"))
                killedCol = shots.getColumnIndex("Killed");
            valueCol = shots.getColumnIndex(columnName);
            for (int row = 0; row < shots.getRowCount(); row++) {
                boolean killed = false;
                if (killedCol >= 0)
                    killed = shots.getBoolean(row, killedCol);
                if (killed)
                    continue;
                double value = shots.getDouble(row, valueCol);
	            if ((value < minValue) || (value > maxValue))
	                continue;
	            runningTotal += value;
	            count += 1.0;
            }
            return runningTotal / count;
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
        return 0.0;
    }

    /**
     * Clamps columnName into [minValue, maxValue] for the project's shots and receivers in the
     * region chosen by area, saving through the geometry database.
     */
    public static void clampColumnInPolygon(String columnName, double minValue, double maxValue, RegionType area) throws Exception {
        try {
            RefractionProject sysTab = RefractionProject.getInstance();
            clampColumnInPolygonTables(columnName, minValue,maxValue,  area,  sysTab.getShotTable(), sysTab.getReceiverTable(), sysTab.getGeometryDatabase() );
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }
    
    /**
     * Limits each value of columnName to [minValue, maxValue] for rows of recs and then shots that
     * lie in the chosen region. Each table's column is saved after its loop. Example with range 0
     * to 10: -2 becomes 0, 12 becomes 10 and 5 stays. Killed rows are clamped too.
     */
    public static void clampColumnInPolygonTables(String columnName, double minValue, double maxValue, RegionType area
            , DataTable shots, DataTable recs, Database sysTab) throws Exception {
        try {
            ExclusionPolygon poly = RefractionProject.getInstance().getPolygon();
            // When a region is requested but the polygon is not valid, the exception thrown here
            // is caught by this method's own catch block. It only reaches the log, and no values
            // change.
            if ((!poly.isValid()) && (area != RegionType.NotUsed))
                throw new Exception("poly.valid() == false");
            // Inside limits the work to rows inside the polygon and Outside to rows outside it.
            // NotUsed, or any other type, sets neither flag, so every row is clamped.
            boolean insideOnly = poly.isValid() && (area == RegionType.Inside);
            boolean outsideOnly = poly.isValid() && (area == RegionType.Outside);

            //Update recs table
            DataTable recsT = recs;
            int eastingCol = recsT.getColumnIndex("Easting");
            int northingCol = recsT.getColumnIndex("Northing");
            int valueCol = recsT.getColumnIndex(columnName);
            for (int row=0; row<recsT.getRowCount(); row++) {
                double easting = recsT.getDouble(row, eastingCol);
                double northing = recsT.getDouble(row, northingCol);
	            double value = recsT.getDouble(row, valueCol);
	            boolean validPoint = true;
	            if (insideOnly)
	                validPoint = poly.contains(easting, northing);
	            if (outsideOnly)
	                validPoint = !poly.contains(easting, northing);
	            if (!validPoint)
	                continue;
	            if (value < minValue)
	                recsT.setDouble(row, valueCol, minValue);
	            if (value > maxValue)
	                recsT.setDouble(row, valueCol, maxValue);
            }
            // Receivers are saved before the shot loop starts, so a failure during the shots
            // leaves the receiver change already stored.
            sysTab.saveColumn(recsT, columnName);
            
            //Update shots table
            DataTable shotsT = shots;
            eastingCol = shotsT.getColumnIndex("Easting");
            northingCol = shotsT.getColumnIndex("Northing");
            valueCol = shotsT.getColumnIndex(columnName);
            for (int row=0; row<shotsT.getRowCount(); row++) {
                double easting = shotsT.getDouble(row, eastingCol);
                double northing = shotsT.getDouble(row, northingCol);
	            double value = shotsT.getDouble(row, valueCol);
	            boolean validPoint = true;
	            if (insideOnly)
	                validPoint = poly.contains(easting, northing);
	            if (outsideOnly)
	                validPoint = !poly.contains(easting, northing);
	            if (!validPoint)
	                continue;
	            if (value < minValue)
	                shotsT.setDouble(row, valueCol, minValue);
	            if (value > maxValue)
	                shotsT.setDouble(row, valueCol, maxValue);
            }
            sysTab.saveColumn(shotsT, columnName);
            
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    /**
     * Adds the planar trend offset + slopeX * Easting + slopeY * Northing to the column of every
     * receiver and shot row, then saves the column for receivers and then shots.
     */
    public static void applyTrend(String columnName, double offset, double slopeX, double slopeY,
            DataTable shots, DataTable recs, Database sysTab) throws Exception {
        // Receivers are processed and saved before shots, killed rows included. There is no try
        // block here, so an exception, including one from saveColumn, goes to the caller. Example:
        // offset 1, slopeX 0.001, slopeY 0 and Easting 1000 add 2 to the value.
        for (DataTable table : new DataTable[] { recs, shots }) {
            int eastingCol = table.getColumnIndex("Easting");
            int northingCol = table.getColumnIndex("Northing");
            int valueCol = table.getColumnIndex(columnName);
            for (int row=0; row<table.getRowCount(); row++)
                table.setDouble(row, valueCol, table.getDouble(row, valueCol) + offset
                        + slopeX * table.getDouble(row, eastingCol) + slopeY * table.getDouble(row, northingCol));
            sysTab.saveColumn(table, columnName);
        }
    }

    /**
     * Sets the column of every receiver and shot row to scale * value + offset, then saves it.
     */
    public static void applyLinear(String columnName, double scale, double offset,
            DataTable shots, DataTable recs, Database sysTab) throws Exception {
        // Example: scale 2 and offset 1 turn 3 into 7, while scale 1 and offset 0 leave values
        // unchanged but still save them. Receivers go first, killed rows are included, and
        // exceptions reach the caller.
        for (DataTable table : new DataTable[] { recs, shots }) {
            int valueCol = table.getColumnIndex(columnName);
            for (int row=0; row<table.getRowCount(); row++)
                table.setDouble(row, valueCol, scale * table.getDouble(row, valueCol) + offset);
            sysTab.saveColumn(table, columnName);
        }
    }

    /**
     * Limits the column to [rangeValues[0], rangeValues[1]] in the shots (useShots) and the
     * receivers (useRecs), then saves it.
     */
    public static void applyValueRange(double[] rangeValues, String columnName, boolean useShots, boolean useRecs,
            DataTable shots, DataTable recs, Database sysTab) throws Exception {
        // A table whose flag is false becomes null and is skipped, so only the chosen tables are
        // changed and saved. Example with range [0, 10]: -5 becomes 0 and 15 becomes 10. If
        // rangeValues[0] exceeds rangeValues[1], every row ends at rangeValues[0]. rangeValues
        // needs at least two entries.
        for (DataTable table : new DataTable[] { useRecs ? recs : null, useShots ? shots : null }) {
            if (table == null)
                continue;
            int valueCol = table.getColumnIndex(columnName);
            for (int row=0; row<table.getRowCount(); row++)
                table.setDouble(row, valueCol, Math.max(rangeValues[0], Math.min(rangeValues[1], table.getDouble(row, valueCol))));
            sysTab.saveColumn(table, columnName);
        }
    }

    /**
     * Finds the live receiver nearest to (easting, northing) by squared distance and announces it
     * through Broadcaster.selectReceiver. Squared distances pick the same winner as true
     * distances, and the strict < keeps the first of equally near receivers.
     */
    public static void selectNearestReceiver(double easting, double northing) throws Exception {
        try {
            DataTable recs = RefractionProject.getInstance().getReceiverTable();
            int eastingCol = recs.getColumnIndex("Easting");
            int northingCol = recs.getColumnIndex("Northing");
            int killedCol = recs.getColumnIndex("Killed");
            int recIdCol = recs.getColumnIndex("ReceiverID");

            // Starting at Double.MAX_VALUE lets the first live receiver with a finite distance
            // become the initial candidate.
            double closestDist2 = Double.MAX_VALUE;
            int closestID = -9999;
            for (int row=0; row<recs.getRowCount(); row++) {
	            double easting2 = recs.getDouble(row, eastingCol);
	            double northing2 = recs.getDouble(row, northingCol);
                boolean killed = recs.getBoolean(row, killedCol);
                if (killed)
                    continue;
	            
	            double dE = easting - easting2;
	            double dN = northing - northing2;
	            double dist2 = dE*dE + dN*dN;
	            if (dist2 < closestDist2) {
	                closestDist2 = dist2;
	                closestID = recs.getInt(row, recIdCol);
	            }
            }

            // closestID stays -9999 when there is no live receiver, and this check then skips the
            // broadcast; a negative ReceiverID is skipped the same way.
            if (closestID >= 0)
                Broadcaster.selectReceiver(null, closestID);
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    /**
     * Performs the same search as selectNearestReceiver over the shot table and announces the
     * nearest live shot with Broadcaster.selectShot.
     */
    public static void selectNearestShot(double easting, double northing) throws Exception {
        try {
            DataTable shots = RefractionProject.getInstance().getShotTable();
            int eastingCol = shots.getColumnIndex("Easting");
            int northingCol = shots.getColumnIndex("Northing");
            int killedCol = shots.getColumnIndex("Killed");
            int shotIdCol = shots.getColumnIndex("ShotID");

            double closestDist2 = Double.MAX_VALUE;
            int closestID = -9999;
            for (int row=0; row<shots.getRowCount(); row++) {
	            double easting2 = shots.getDouble(row, eastingCol);
	            double northing2 = shots.getDouble(row, northingCol);
                boolean killed = shots.getBoolean(row, killedCol);
                if (killed)
                    continue;
	            
	            double dE = easting - easting2;
	            double dN = northing - northing2;
	            double dist2 = dE*dE + dN*dN;
	            if (dist2 < closestDist2) {
	                closestDist2 = dist2;
	                closestID = shots.getInt(row, shotIdCol);
	            }
            }

            if (closestID >= 0)
                Broadcaster.selectShot(null, closestID);
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    /**
     * Applies setColumnInPolygon to the project's own tables and geometry database. Exceptions
     * caught by this wrapper are logged and rethrown.
     */
    public static void setColumnInPolygon(String columnName, double value, RegionType aType) throws Exception {
        try {
            RefractionProject sysTab = RefractionProject.getInstance();
            setColumnInPolygon(columnName, value, aType, sysTab.getShotTable(), sysTab.getReceiverTable(), sysTab.getGeometryDatabase());
        } catch (Exception e) {
            ErrorLogger.log(e);
            throw e;
        }
    }
    
    /**
     * Sets columnName to value on every row of recs, then shots, that lies in the chosen region,
     * creating the column as Double when absent, and saves each table's column. Killed rows are
     * set as well. As in clampColumnInPolygonTables, Inside and Outside need a valid polygon, and
     * NotUsed covers every row. The exception for an invalid polygon is logged here rather than
     * passed to the caller.
     */
    public static void setColumnInPolygon(String columnName, double value, RegionType aType, 
            DataTable shots, DataTable recs, Database sysTab) throws Exception {
        try {
            ExclusionPolygon poly = RefractionProject.getInstance().getPolygon();
            if ((!poly.isValid()) && (aType != RegionType.NotUsed))
                throw new Exception("poly.valid() == false");
            boolean insideOnly = poly.isValid() && (aType == RegionType.Inside);
            boolean outsideOnly = poly.isValid() && (aType == RegionType.Outside);

            //Update recs table
            DataTable recsT = recs;
            int eastingCol = recsT.getColumnIndex("Easting");
            int northingCol = recsT.getColumnIndex("Northing");
            // valueCol comes from addColumn, so the column need not exist beforehand.
            int valueCol = recsT.addColumn(columnName, DataType.Double);
            for (int row=0; row<recsT.getRowCount(); row++) {
                double easting = recsT.getDouble(row, eastingCol);
                double northing = recsT.getDouble(row, northingCol);
	            boolean validPoint = true;
	            if (insideOnly)
	                validPoint = poly.contains(easting, northing);
	            if (outsideOnly)
	                validPoint = !poly.contains(easting, northing);
	            if (!validPoint)
	                continue;
	            recsT.setDouble(row, valueCol, value);
            }
            sysTab.saveColumn(recsT, columnName);
            
            //Update shots table
            DataTable shotsT = shots;
            eastingCol = shotsT.getColumnIndex("Easting");
            northingCol = shotsT.getColumnIndex("Northing");
            valueCol = shotsT.addColumn(columnName, DataType.Double);
            for (int row=0; row<shotsT.getRowCount(); row++) {
                double easting = shotsT.getDouble(row, eastingCol);
                double northing = shotsT.getDouble(row, northingCol);
	            boolean validPoint = true;
	            if (insideOnly)
	                validPoint = poly.contains(easting, northing);
	            if (outsideOnly)
	                validPoint = !poly.contains(easting, northing);
	            if (!validPoint)
	                continue;
	            shotsT.setDouble(row, valueCol, value);
            }
            sysTab.saveColumn(shotsT, columnName);
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    /**
     * Adds a Bool column named Inside to t. It is true for rows whose Easting and Northing fall
     * inside the project polygon and false otherwise. With no valid polygon the method returns at
     * once and adds no column. Exceptions are logged, not rethrown.
     */
    public static void markInsidePolygon(DataTable t) throws Exception {
        try {
            ExclusionPolygon poly = RefractionProject.getInstance().getPolygon();
            if (!poly.isValid())
                return;
            
            //add column to t              
            int eastingCol = t.getColumnIndex("Easting");
            int northingCol = t.getColumnIndex("Northing");
            int insideCol = t.addColumn("Inside", DataType.Bool);

            //mark items inside poly
            for (int row=0; row<t.getRowCount(); row++) {
                t.setBoolean(row, insideCol, false);
                if (poly.isValid())
                    t.setBoolean(row, insideCol, poly.contains(t.getDouble(row, eastingCol), t.getDouble(row, northingCol)));
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    /**
     * Runs applyPolygonFilterTables on the project's tables and geometry database. Exceptions
     * caught here are logged and rethrown.
     */
    public static void applyPolygonFilter(String columnName, RegionType applyTo) throws Exception {
        try {
            RefractionProject sysTab = RefractionProject.getInstance();
            DataTable recs = sysTab.getReceiverTable();
            applyPolygonFilterTables( columnName,  applyTo, sysTab.getShotTable(), recs, sysTab.getGeometryDatabase());
        } catch (Exception e) {
            ErrorLogger.log(e);
            throw e;
        }
    }
    
    /**
     * Replaces columnName on one side of the polygon with a distance-weighted mean of live values
     * from the other side, taken from both tables. With Outside, rows outside take values from
     * live rows inside; with Inside, rows inside take values from live rows outside. The weight is
     * (1/(1+d²))², so d=1 gives 0.25 and d=3 gives 0.01. Target rows are replaced even when
     * killed. The Inside column stays on both tables, and both columns are saved at the end.
     */
    public static void applyPolygonFilterTables(String columnName, RegionType applyTo, DataTable shots, DataTable recs, Database sysTab) throws Exception {
        try {
            ExclusionPolygon poly = RefractionProject.getInstance().getPolygon();
            // As in the other polygon methods, this exception is caught and logged below, so
            // callers do not see it.
            if ((!poly.isValid()) && (applyTo != RegionType.NotUsed))
                throw new Exception("poly.valid() == false");
            // Marking both tables first gives every row its Inside flag before any value changes.
            markInsidePolygon(recs);
            markInsidePolygon(shots);

            int recsEastingCol = recs.getColumnIndex("Easting");
            int recsNorthingCol = recs.getColumnIndex("Northing");
            int recsKilledCol = recs.getColumnIndex("Killed");
            int recsValueCol = recs.getColumnIndex(columnName);
            // addColumn here yields the index of the Inside column that markInsidePolygon filled,
            // for use in the loops below.
            int recsInsideCol = recs.addColumn("Inside", DataType.Bool);

            int shotsEastingCol = shots.getColumnIndex("Easting");
            int shotsNorthingCol = shots.getColumnIndex("Northing");
            int shotsKilledCol = shots.getColumnIndex("Killed");
            int shotsValueCol = shots.getColumnIndex(columnName);
            int shotsInsideCol = shots.addColumn("Inside", DataType.Bool);

            //update values in both tables
            if (applyTo == RegionType.NotUsed) {
                // NotUsed returns before any value changes and before the saves.
                return;
            } else if (applyTo == RegionType.Outside) {
                for (int rec1=0; rec1<recs.getRowCount(); rec1++) {
                    boolean insideRec = recs.getBoolean(rec1, recsInsideCol);
                    if (insideRec)
                        continue;
	                double valueSum = 0.0;
	                // wSum starts at 1e-50, so a row with no live donor on the other side gets
	                // 0.0.
	                double wSum = 1e-50;
	                double rec1Easting = recs.getDouble(rec1, recsEastingCol);
	                double rec1Northing = recs.getDouble(rec1, recsNorthingCol);
	                //accumulate recs
	                for (int rec2=0; rec2<recs.getRowCount(); rec2++) {
	                    boolean otherInside = recs.getBoolean(rec2, recsInsideCol);
	                    // Donors must be live and inside, while the targets are outside. A
	                    // rewritten row is therefore never read as a donor, and row order does not
	                    // change the result.
	                    if (recs.getBoolean(rec2, recsKilledCol) || (!otherInside))
	                        continue;
	                    double dE = rec1Easting - recs.getDouble(rec2, recsEastingCol);
	                    double dN = rec1Northing - recs.getDouble(rec2, recsNorthingCol);
	                    double recValue = recs.getDouble(rec2, recsValueCol);
	                    double w = 1.0/(1.0 + dE*dE + dN*dN);
	                    // Squaring 1/(1+d²) makes the weight fall with the fourth power of
	                    // distance far away: 1/(1+100)² ≈ 0.0001 at d=10.
	                    w *= w;
	                    valueSum += recValue*w;
	                    wSum += w;                                
	                }
	                //accumulate shots
	                for (int shot2=0; shot2<shots.getRowCount(); shot2++) {
	                    boolean shotInside = shots.getBoolean(shot2, shotsInsideCol);
	                    if (shots.getBoolean(shot2, shotsKilledCol) || (!shotInside))
	                        continue;
	                    double dE = rec1Easting - shots.getDouble(shot2, shotsEastingCol);
	                    double dN = rec1Northing - shots.getDouble(shot2, shotsNorthingCol);
	                    double shotValue = shots.getDouble(shot2, shotsValueCol);
	                    double w = 1.0/(1.0 + dE*dE + dN*dN);
	                    w *= w;
	                    valueSum += shotValue*w;
	                    wSum += w;
	                }
	                double mean = valueSum / wSum;
	                recs.setDouble(rec1, recsValueCol, mean);
                }
                // Shots take the same donors as receivers. The receivers rewritten above are
                // outside the polygon and so never donate.
                for (int shot1=0; shot1<shots.getRowCount(); shot1++) {
                    boolean insideShot = shots.getBoolean(shot1, shotsInsideCol);
                    if (insideShot)
                        continue;
	                double valueSum = 0.0;
	                double wSum = 1e-50;
	                double shot1Easting = shots.getDouble(shot1, shotsEastingCol);
	                double shot1Northing = shots.getDouble(shot1, shotsNorthingCol);
	                //accumulate recs
	                for (int rec2=0; rec2<recs.getRowCount(); rec2++) {
	                    boolean otherInside = recs.getBoolean(rec2, recsInsideCol);
	                    if (recs.getBoolean(rec2, recsKilledCol) || (!otherInside))
	                        continue;
	                    double dE = shot1Easting - recs.getDouble(rec2, recsEastingCol);
	                    double dN = shot1Northing - recs.getDouble(rec2, recsNorthingCol);
	                    double recValue = recs.getDouble(rec2, recsValueCol);
	                    double w = 1.0/(1.0 + dE*dE + dN*dN);
	                    w *= w;
	                    valueSum += recValue*w;
	                    wSum += w;                                
	                }
	                //accumulate shots
	                for (int shot2=0; shot2<shots.getRowCount(); shot2++) {
	                    boolean shotInside = shots.getBoolean(shot2, shotsInsideCol);
	                    if (shots.getBoolean(shot2, shotsKilledCol) || (!shotInside))
	                        continue;
	                    double dE = shot1Easting - shots.getDouble(shot2, shotsEastingCol);
	                    double dN = shot1Northing - shots.getDouble(shot2, shotsNorthingCol);
	                    double shotValue = shots.getDouble(shot2, shotsValueCol);
	                    double w = 1.0/(1.0 + dE*dE + dN*dN);
	                    w *= w;
	                    valueSum += shotValue*w;
	                    wSum += w;
	                }
	                double mean = valueSum / wSum;
	                shots.setDouble(shot1, shotsValueCol, mean);
                }
            } else if (applyTo == RegionType.Inside) {
                // The Inside branch mirrors the Outside branch with the roles of the two sides
                // swapped.
                for (int rec1=0; rec1<recs.getRowCount(); rec1++) {
                    boolean insideRec = recs.getBoolean(rec1, recsInsideCol);
                    if (!insideRec)
                        continue;
	                double valueSum = 0.0;
	                double wSum = 1e-50;
	                double rec1Easting = recs.getDouble(rec1, recsEastingCol);
	                double rec1Northing = recs.getDouble(rec1, recsNorthingCol);
	                //accumulate recs
	                for (int rec2=0; rec2<recs.getRowCount(); rec2++) {
	                    boolean otherInside = recs.getBoolean(rec2, recsInsideCol);
	                    // Donors here are live rows outside the polygon and the targets are
	                    // inside, so again no rewritten row donates.
	                    if (recs.getBoolean(rec2, recsKilledCol) || (otherInside))
	                        continue;
	                    double dE = rec1Easting - recs.getDouble(rec2, recsEastingCol);
	                    double dN = rec1Northing - recs.getDouble(rec2, recsNorthingCol);
	                    double recValue = recs.getDouble(rec2, recsValueCol);
	                    double w = 1.0/(1.0 + dE*dE + dN*dN);
	                    w *= w;
	                    valueSum += recValue*w;
	                    wSum += w;                                
	                }
	                //accumulate shots
	                for (int shot2=0; shot2<shots.getRowCount(); shot2++) {
	                    boolean shotInside = shots.getBoolean(shot2, shotsInsideCol);
	                    if (shots.getBoolean(shot2, shotsKilledCol) || (shotInside))
	                        continue;
	                    double dE = rec1Easting - shots.getDouble(shot2, shotsEastingCol);
	                    double dN = rec1Northing - shots.getDouble(shot2, shotsNorthingCol);
	                    double shotValue = shots.getDouble(shot2, shotsValueCol);
	                    double w = 1.0/(1.0 + dE*dE + dN*dN);
	                    w *= w;
	                    valueSum += shotValue*w;
	                    wSum += w;
	                }
	                double mean = valueSum / wSum;
	                recs.setDouble(rec1, recsValueCol, mean);
                }
                for (int shot1=0; shot1<shots.getRowCount(); shot1++) {
                    boolean insideShot = shots.getBoolean(shot1, shotsInsideCol);
                    if (!insideShot)
                        continue;
	                double valueSum = 0.0;
	                double wSum = 1e-50;
	                double shot1Easting = shots.getDouble(shot1, shotsEastingCol);
	                double shot1Northing = shots.getDouble(shot1, shotsNorthingCol);
	                //accumulate recs
	                for (int rec2=0; rec2<recs.getRowCount(); rec2++) {
	                    boolean otherInside = recs.getBoolean(rec2, recsInsideCol);
	                    if (recs.getBoolean(rec2, recsKilledCol) || (otherInside))
	                        continue;
	                    double dE = shot1Easting - recs.getDouble(rec2, recsEastingCol);
	                    double dN = shot1Northing - recs.getDouble(rec2, recsNorthingCol);
	                    double recValue = recs.getDouble(rec2, recsValueCol);
	                    double w = 1.0/(1.0 + dE*dE + dN*dN);
	                    w *= w;
	                    valueSum += recValue*w;
	                    wSum += w;                                
	                }
	                //accumulate shots
	                for (int shot2=0; shot2<shots.getRowCount(); shot2++) {
	                    boolean shotInside = shots.getBoolean(shot2, shotsInsideCol);
	                    if (shots.getBoolean(shot2, shotsKilledCol) || (shotInside))
	                        continue;
	                    double dE = shot1Easting - shots.getDouble(shot2, shotsEastingCol);
	                    double dN = shot1Northing - shots.getDouble(shot2, shotsNorthingCol);
	                    double shotValue = shots.getDouble(shot2, shotsValueCol);
	                    double w = 1.0/(1.0 + dE*dE + dN*dN);
	                    w *= w;
	                    valueSum += shotValue*w;
	                    wSum += w;
	                }
	                double mean = valueSum / wSum;
	                shots.setDouble(shot1, shotsValueCol, mean);
                }
            }
            // Receivers are saved before shots, and both saves follow either branch.
            sysTab.saveColumn(recs, columnName);
            sysTab.saveColumn(shots, columnName);
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    /**
     * Smooths columnName with smoothColumnInAreaTables on the project's tables and geometry
     * database. Exceptions are logged and rethrown.
     */
    public static void smoothColumnInArea(String columnName, double minValue, double smoothingRadius,
            RegionType applyTo, String gridDefName) throws Exception {
        try {

            RefractionProject db = RefractionProject.getInstance();
            Database sysTab = db.getGeometryDatabase();

            DataTable shots = db.getShotTable();
            DataTable recs = db.getReceiverTable();

            smoothColumnInAreaTables(columnName, minValue, smoothingRadius, applyTo, gridDefName, shots, recs, sysTab);
            
        } catch (Exception e) {
            ErrorLogger.log(e);
            throw e;
        }
    }
    
    public static void smoothColumnInAreaTables(String columnName, double minValue, double smoothingRadius,
            RegionType applyTo, String gridDefName, 
            DataTable shots, DataTable recs,
            Database sysTab) throws Exception {
        // Builds a GridInterpolator from the columnName values of both tables, using the grid
        // definition gridDefName, and smooths it over smoothingRadius in the region applyTo. It
        // then samples the result back into the receivers and the shots, saving each right after
        // sampling, receivers first. minValue is passed on with the tables. Exceptions are logged
        // and rethrown.
        try {
            // smoothingRadius also sets the interpolator parameter, as smoothingRadius/10, so 500 gives 50.
            GridInterpolator g = new GridInterpolator( smoothingRadius/10.0 );
            // minValue is narrowed to float for addTables.
            g.addTables(columnName, ((float)minValue), true, gridDefName, shots, recs);
            // The interpolator calls run in a fixed order: load both tables, smooth, then sample
            // each table.
            g.smoothGrid(applyTo,smoothingRadius);
            g.sampleToTable(columnName, recs, applyTo);
            sysTab.saveColumn(recs, columnName);
            g.sampleToTable(columnName, shots, applyTo);
            sysTab.saveColumn(shots, columnName);
        } catch (Exception e) {
            ErrorLogger.log(e);
            throw e;
        }
    }

    
    /**
     * Derives an uphole correction, 1000 × PointDepth / UpholeTime clamped to [minValue,
     * maxValue], for each live shot whose UpholeTime and PointDepth are both at least 1. It then
     * fills the correction column of every shot and receiver with a distance-weighted average of
     * those known shot values. Example: depth 10 and time 20 give 500, which becomes 400 with
     * limits of 100 and 400. The column correctionColumn(0) is added to both tables when absent
     * and saved for receivers, then shots.
     */
    public static void estimateUpholeCorrections(double minValue, double maxValue) {
        try {
            // k scales the raw correction before clamping; at 1.0 it leaves the value unchanged.
            double k = 1.0;
            RefractionProject sysTab = RefractionProject.getInstance();
            DataTable shots = sysTab.getShotTable();
            DataTable recs = sysTab.getReceiverTable();

            int upholeCol = shots.addColumn(com.PecosCore.util.ColumnNames.correctionColumn(0), DataType.Double);
            int shotsEastingCol = shots.getColumnIndex("Easting");
            int shotsNorthingCol = shots.getColumnIndex("Northing");
            int upholeTimeCol = shots.getColumnIndex("UpholeTime");
            int pointDepthCol = shots.getColumnIndex("PointDepth");
            int shotsKilledCol = shots.getColumnIndex("Killed");

            int recsUpholeCol = recs.addColumn(com.PecosCore.util.ColumnNames.correctionColumn(0), DataType.Double);
            int recsEastingCol = recs.getColumnIndex("Easting");
            int recsNorthingCol = recs.getColumnIndex("Northing");

            // Fill shot table correction column
            // and keep track of shot indices where the value is known
            Column_Int knownUpholesIndices = new Column_Int();
            // knownUpholesIndices collects, at positions 0 to numKnownUpholes-1, the shot rows
            // that received a known value.
            int numKnownUpholes = 0;
            for (int shotIndex = 0; shotIndex < shots.getRowCount(); ++shotIndex) {
                if (shots.getBoolean(shotIndex, shotsKilledCol))
                    continue;
                double upholeTime = shots.getDouble(shotIndex, upholeTimeCol);
                double pointDepth = shots.getDouble(shotIndex, pointDepthCol);
                // Shots with a time or depth below 1 are skipped, which also keeps the division
                // below away from zero.
                if (upholeTime < 1.0 || pointDepth < 1.0)
                    continue;

                double upholeDepthCorrection = 1000.0 * pointDepth / upholeTime;
                upholeDepthCorrection = Math.min(Math.max(k * upholeDepthCorrection,minValue),maxValue);
                shots.setDouble(shotIndex, upholeCol, upholeDepthCorrection);

                knownUpholesIndices.set(numKnownUpholes, shotIndex);
                ++numKnownUpholes;
            }

            //any vals?
            if (numKnownUpholes < 1)
                return;

            // With no known shot the method has already returned, leaving the new column unsaved.
            // minRadius2 sets the weight 0.1/(0.1+d²): 1 at d=0, 0.5 at d≈0.32 and about 0.001 at
            // d=10. A known shot at or very near a position therefore dominates the average there.
            double minRadius2 = 0.1;

            // interpolate shot uphole values
            for (int shotIndex = 0; shotIndex < shots.getRowCount(); ++shotIndex) {
                // Every shot row is re-estimated, including killed rows and rows that received a
                // known value.
                double thisShotEasting = shots.getDouble(shotIndex, shotsEastingCol);
                double thisShotNorthing = shots.getDouble(shotIndex, shotsNorthingCol);

                double wgtSum = 0.0;
                double wSqSum = 1.0e-30;
                for (int knownUpholesIndex = 0; knownUpholesIndex < numKnownUpholes; ++knownUpholesIndex) {
                    int knownUpholeIndex = knownUpholesIndices.get(knownUpholesIndex);
                    double otherShotEasting = shots.getDouble(knownUpholeIndex, shotsEastingCol);
                    double otherShotNorthing = shots.getDouble(knownUpholeIndex, shotsNorthingCol);
                    double dE = thisShotEasting - otherShotEasting;
                    double dN = thisShotNorthing - otherShotNorthing;
                    double otherShotUpholeCorrection = shots.getDouble(knownUpholeIndex, upholeCol);
                    double wSq = minRadius2 / (minRadius2 + dE*dE + dN*dN);
                    wgtSum += wSq * otherShotUpholeCorrection;
                    wSqSum += wSq;
                }

                double upholeCorrection = wgtSum / wSqSum;
                shots.setDouble(shotIndex, upholeCol, upholeCorrection);
            }

            // interpolate receiver uphole values
            for (int recIndex = 0; recIndex < recs.getRowCount(); ++recIndex) {
                // Receivers draw only on the known shot values; no receiver column feeds the
                // estimate.
                double thisRecEasting = recs.getDouble(recIndex, recsEastingCol);
                double thisRecNorthing = recs.getDouble(recIndex, recsNorthingCol);

                double wgtSum = 0.0;
                double wSqSum = 1.0e-30;
                for (int knownUpholesIndex = 0; knownUpholesIndex < numKnownUpholes; ++knownUpholesIndex) {
                    int knownUpholeIndex = knownUpholesIndices.get(knownUpholesIndex);
                    double otherShotEasting = shots.getDouble(knownUpholeIndex, shotsEastingCol);
                    double otherShotNorthing = shots.getDouble(knownUpholeIndex, shotsNorthingCol);
                    double dE = thisRecEasting - otherShotEasting;
                    double dN = thisRecNorthing - otherShotNorthing;
                    double otherShotUpholeCorrection = shots.getDouble(knownUpholeIndex, upholeCol);
                    double wSq = minRadius2 / (minRadius2 + dE*dE + dN*dN);
                    wgtSum += wSq * otherShotUpholeCorrection;
                    wSqSum += wSq;
                }

                double upholeCorrection = wgtSum / wSqSum;
                recs.setDouble(recIndex, recsUpholeCol, upholeCorrection);
            }
            
            //save new datatables
            sysTab.getGeometryDatabase().saveColumn(recs, com.PecosCore.util.ColumnNames.correctionColumn(0));
            sysTab.getGeometryDatabase().saveColumn(shots, com.PecosCore.util.ColumnNames.correctionColumn(0));

        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    public static void interpolateFromGridSurface(double minUphole, double maxUphole) {
        // Fills correctionColumn(0) for every shot and receiver with a distance-weighted average
        // of the points of the project's UpholeModel. It uses each point's first value and the
        // weight 0.1/(0.1+d²), then saves receivers and shots. When the project has no
        // UpholeModel, the method returns after adding the column, with nothing computed or saved.
        try {
            RefractionProject sysTab = RefractionProject.getInstance();
            DataTable shots = sysTab.getShotTable();
            DataTable recs = sysTab.getReceiverTable();

            int shotsUpholeCol = shots.addColumn(com.PecosCore.util.ColumnNames.correctionColumn(0), DataType.Double);
            int shotsEastingCol = shots.getColumnIndex("Easting");
            int shotsNorthingCol = shots.getColumnIndex("Northing");

            int recsUpholeCol = recs.addColumn(com.PecosCore.util.ColumnNames.correctionColumn(0), DataType.Double);
            int recsEastingCol = recs.getColumnIndex("Easting");
            int recsNorthingCol = recs.getColumnIndex("Northing");

            //validate grid
            if (RefractionProject.getInstance().getUpholeModel() == null)
                return;
            
            // interpolate shot uphole values
            UpholeModel grid = RefractionProject.getInstance().getUpholeModel();

            for (int shotIndex = 0; shotIndex < shots.getRowCount(); ++shotIndex) {
                double thisShotEasting = shots.getDouble(shotIndex, shotsEastingCol);
                double thisShotNorthing = shots.getDouble(shotIndex, shotsNorthingCol);
                
                double wSum = 0.0;
                // wSqSum starts at 1e-30, so a model with no points yields 0.0 for every row.
                double wSqSum = 1.0e-30;
                for (int knownUpholesIndex = 0; knownUpholesIndex < grid.getPointCount(); ++knownUpholesIndex) {
                    double x = grid.getX(knownUpholesIndex);
                    double y = grid.getY(knownUpholesIndex);
                    double dE = thisShotEasting - x;
                    double dN = thisShotNorthing - y;
                    double v = grid.getValue(knownUpholesIndex, 0);
                    // This is the same sharp weight as in estimateUpholeCorrections: 1 at d=0 and
                    // about 0.001 at d=10.
                    double wSq = 0.1 / (0.1 + dE*dE + dN*dN);
                    wSum += v*wSq;
                    wSqSum += wSq;
                    
                }

                double upholeCorrection = wSum / wSqSum;
                shots.setDouble(shotIndex, shotsUpholeCol, upholeCorrection);
            }

            // interpolate receiver uphole values
            for (int recIndex = 0; recIndex < recs.getRowCount(); ++recIndex) {
                double thisRecEasting = recs.getDouble(recIndex, recsEastingCol);
                double thisRecNorthing = recs.getDouble(recIndex, recsNorthingCol);

                double wSum = 0.0;
                double wSqSum = 1.0e-30;
                for (int knownUpholesIndex = 0; knownUpholesIndex < grid.getPointCount(); ++knownUpholesIndex) {
                    double x = grid.getX(knownUpholesIndex);
                    double y = grid.getY(knownUpholesIndex);
                    double dE = thisRecEasting - x;
                    double dN = thisRecNorthing - y;
                    double v = grid.getValue(knownUpholesIndex, 0);
                    double wSq = 0.1 / (0.1 + dE*dE + dN*dN);
                    wSum += v*wSq;
                    wSqSum += wSq;
                    
                }

                double upholeCorrection = wSum / wSqSum;
                recs.setDouble(recIndex, recsUpholeCol, upholeCorrection);
            }
            
            //save new datatables
            sysTab.getGeometryDatabase().saveColumn(recs, com.PecosCore.util.ColumnNames.correctionColumn(0));
            sysTab.getGeometryDatabase().saveColumn(shots, com.PecosCore.util.ColumnNames.correctionColumn(0));

        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    /**
     * Runs smoothColumnInRadius on the project's tables and geometry database. Exceptions are
     * logged and rethrown.
     */
    public static void smoothColumnInRadius(String columnName, double minValue, double smoothingRadius,
            RegionType applyTo) throws Exception {
        try {

            RefractionProject db = RefractionProject.getInstance();
            Database sysTab = db.getGeometryDatabase();

            DataTable shots = db.getShotTable();
            DataTable recs = db.getReceiverTable();

            smoothColumnInRadius(columnName, minValue, smoothingRadius, applyTo, shots, recs, sysTab);
            
        } catch (Exception e) {
            ErrorLogger.log(e);
            throw e;
        }
    }
    
    public static void smoothColumnInRadius(String columnName, double minValue, double smoothingRadius,
            RegionType applyTo, DataTable shots, DataTable recs, Database sysTab) throws Exception {
        // Follows the same load, smooth and sample sequence as smoothColumnInAreaTables, but with
        // the addTables flag false, an empty grid definition name and a capped interpolator
        // parameter. Receivers are sampled and saved before shots. Exceptions are logged and
        // rethrown.
        try {
            // The cap keeps the interpolator parameter at most 100000. smoothingRadius 500 gives 50;
            // smoothingRadius 5e6 gives 100000.
            double maxDist = Math.min(smoothingRadius/10.0, 100000.0);
            GridInterpolator g = new GridInterpolator(maxDist  );
            g.addTables(columnName, ((float)minValue), false, "", shots, recs);
            g.smoothGrid(applyTo,smoothingRadius);
            g.sampleToTable(columnName, recs, applyTo);
            sysTab.saveColumn(recs, columnName);
            g.sampleToTable(columnName, shots, applyTo);
            sysTab.saveColumn(shots, columnName);
        } catch (Exception e) {
            ErrorLogger.log(e);
            throw e;
        }
    }

    /**
     * Adds one sample per live row of shots to output, at the row's Easting and Northing, with the
     * value of the column named prefix and a fade of 1. A table without that column adds nothing.
     * Any table with these columns can be passed; plotColumnForTables passes the receivers here
     * too.
     */
    public static void plotColumnValues(Grid3D output, String prefix, DataTable shots) throws Exception {
        try {
            int eastingCol = shots.getColumnIndex("Easting");
            int northingCol = shots.getColumnIndex("Northing");
            int valueCol = -9999;
            if (shots.hasColumn(prefix))
                valueCol = shots.getColumnIndex(prefix);
            int killedCol = shots.getColumnIndex("Killed");
            if (valueCol >= 0)
                for (int row=0; row<shots.getRowCount(); row++) {
                    if (shots.getBoolean(row, killedCol))
                        continue;
                    double easting = shots.getDouble(row, eastingCol);
                    double northing = shots.getDouble(row, northingCol);
                    float value = (float)shots.getDouble(row, valueCol);
                    float fade = 1.0f;
                    output.addSample(easting, northing, value, fade);
                }
        } catch (Exception e) {
            ErrorLogger.log(e);
            throw e;
        }
    }
    
    /**
     * Renders gridColumn from both tables with a fade distance of 7.
     */
    public static void plotColumnDefault(Grid3D renderTarget, String gridColumn) throws Exception {
        try {
            plotColumnWithSize(renderTarget, gridColumn, 7);
        } catch (Exception e) {
            ErrorLogger.log(e);
            throw e;
        }
    }

    /**
     * Renders gridColumn from both shots and receivers with the given fade distance.
     */
    public static void plotColumnWithSize(Grid3D renderTarget, String gridColumn, int fadeDistanceMeters) throws Exception {
        try {
            plotColumnForTables(renderTarget, gridColumn, fadeDistanceMeters, true, true);
        } catch (Exception e) {
            ErrorLogger.log(e);
            throw e;
        }
    }

    /**
     * Resets renderTarget, adds samples from the chosen tables with shots first, and builds the
     * grid from the samples over fadeDistanceMeters. The order is fixed: initializeDefault runs
     * before any sample is added, and computeGridFromSamples runs before releaseCellArrays.
     */
    public static void plotColumnForTables(Grid3D renderTarget, String gridColumn, int fadeDistanceMeters, boolean useShots, boolean useRecs) throws Exception {
        try {
            RefractionProject db = RefractionProject.getInstance();
            DataTable recs = db.getReceiverTable();
            DataTable shots = db.getShotTable();

            int fadeDistance = fadeDistanceMeters;

            renderTarget.initializeDefault();
            if (useShots)
                plotColumnValues( renderTarget, gridColumn, shots);
            if (useRecs)
                plotColumnValues( renderTarget, gridColumn, recs);
            renderTarget.computeGridFromSamples(fadeDistance,true);
            renderTarget.releaseCellArrays();

        } catch (Exception e) {
            ErrorLogger.log(e);
            throw e;
        }

    }

    /**
     * Returns a Grid3D of gridColumn rendered from both tables with a fade distance of 7. With
     * forceSquare, the grid axes are turned to the angle that minimizes the bounding-box area of
     * the live stations. The cell size is then maxDist in both directions, and station points are
     * added with cellSize as the minimum segment length. Otherwise the project's createGrid builds
     * the grid from cellSize and maxDist.
     */
    public static Grid3D createInterpolatedGrid(double cellSize, double maxDist, String gridColumn, boolean forceSquare) throws Exception {
        try {
            RefractionProject db = RefractionProject.getInstance();
            Grid3D gg = null;

            if (forceSquare) {
                // The angle from findBestRotationAngle is in radians and is passed to setAngle
                // unchanged.
                double angle = findBestRotationAngle( db.getShotTable(),db.getReceiverTable());
    
                Grid g4 = new Grid();
                g4.setAngle(angle);
                g4.setCellSize(maxDist,maxDist);
                addAllPointsToGrid( g4, cellSize);
                gg = new Grid3D(g4);
            } else {
                gg = db.createGrid(cellSize, maxDist, maxDist);
            }
            
            plotColumnDefault(gg,gridColumn);
            
            return gg;
        } catch (Exception e) {
            ErrorLogger.log(e);
            throw e;
        }        
    }

    /**
     * Builds a grid with the project's createGrid and sets each node to a weighted mean of
     * gridColumn over the live shots and receivers. Each station's weight is w², with w =
     * maxDist/(maxDist+d²). maxDist acts on squared distance: with maxDist 100, a station 10 away
     * has w = 0.5 and a weight of 0.25. Each node visits every station, so the cost grows with
     * nodes × stations. One progress line per grid row is printed to standard output.
     */
    public static Grid3D computeExactGrid(double cellSize, double maxDist, String gridColumn) throws Exception {
        try {
            RefractionProject db = RefractionProject.getInstance();
            
            Grid3D gg = null;
            gg = db.createGrid(cellSize, maxDist, maxDist);

            DataTable recs = db.getReceiverTable();
            DataTable shots = db.getShotTable();

            int shotsEastingCol = shots.getColumnIndex("Easting");
            int shotsNorthingCol = shots.getColumnIndex("Northing");
            // -9999 marks a table without gridColumn, which is then left out at every node.
            int shotsValueCol = -9999;
            if (shots.hasColumn(gridColumn))
                shotsValueCol = shots.getColumnIndex(gridColumn);
            int shotsKilledCol = shots.getColumnIndex("Killed");

            int recsEastingCol = recs.getColumnIndex("Easting");
            int recsNorthingCol = recs.getColumnIndex("Northing");
            int recsValueCol = -9999;
            if (recs.hasColumn(gridColumn))
                recsValueCol = recs.getColumnIndex(gridColumn);
            int recsKilledCol = recs.getColumnIndex("Killed");
            
            //create grid values
            float[][] values = gg.getValues();
            // Results go into the array returned by getValues, indexed by grid row and then
            // column.
            for (int gridSx=0; gridSx<gg.getRowCount(); gridSx++) {
                System.out.println("getExactGrid "+gridSx);
                for (int gridSy=0; gridSy<gg.getColumnCount(); gridSy++) {
                    double easting = gg.getX(gridSx,gridSy);
                    double northing = gg.getY(gridSx, gridSy);
                    
                    double valueSum = 0.0;
                    // A start of 1e-80 keeps the division finite; a node with no live station gets
                    // 0.0.
                    double wSum = (1e-80);
                    
                    if (recsValueCol >= 0) {
                        for (int recIndex=0; recIndex<recs.getRowCount(); recIndex++) {
                            if (recs.getBoolean(recIndex, recsKilledCol))
                                continue;
                            double otherEasting = recs.getDouble(recIndex, recsEastingCol);
                            double otherNorthing = recs.getDouble(recIndex, recsNorthingCol);
                            double otherValue = recs.getDouble(recIndex, recsValueCol);
                            double dE = easting - otherEasting;
                            double dN = northing - otherNorthing;
                            double w = maxDist / (maxDist + dE*dE + dN*dN);
                            double wSq = w*w;
                            valueSum += wSq * otherValue;
                            wSum += wSq;
                        }
                    }
                    if (shotsValueCol >= 0) {
                        for (int shotIndex=0; shotIndex<shots.getRowCount(); shotIndex++) {
                            if (shots.getBoolean(shotIndex, shotsKilledCol))
                                continue;
                            double otherEasting = shots.getDouble(shotIndex, shotsEastingCol);
                            double otherNorthing = shots.getDouble(shotIndex, shotsNorthingCol);
                            double otherValue = shots.getDouble(shotIndex, shotsValueCol);
                            double dE = easting - otherEasting;
                            double dN = northing - otherNorthing;
                            double w = maxDist / (maxDist + dE*dE + dN*dN);
                            double wSq = w*w;
                            valueSum += wSq * otherValue;
                            wSum += wSq;
                        }
                    }
                    
                    values[gridSx][gridSy] = (float)(valueSum / wSum);
                }
            }
            return gg;
        } catch (Exception e) {
            ErrorLogger.log(e);
            throw e;
        }
    }

    /**
     * Builds a CellGrid from the project's shots and receivers for columnName at the given cell
     * size. Exceptions are logged and rethrown.
     */
    public static CellGrid createPointsModel(String columnName, double cellSize) throws Exception {
        try {
            RefractionProject sysTab = RefractionProject.getInstance();
            return new CellGrid(sysTab.getShotTable(), sysTab.getReceiverTable(), columnName, cellSize); 
        } catch (Exception e) {
            ErrorLogger.log(e);
            throw e;
        }
    }

    /**
     * Builds a WeightedPointIndex over the shots and then the receivers, using gridColumn as data
     * and searchColumn for the search. Its capacity is the total row count plus 20.
     */
    public static WeightedPointIndex createCombinedDataset(String gridColumn, String searchColumn, double searchRadius, boolean applyFilter) throws Exception  {
        try {
            RefractionProject sysTab = RefractionProject.getInstance();
            DataTable receivers = sysTab.getReceiverTable();
            DataTable shots = sysTab.getShotTable();
            
            int capacity = receivers.getRowCount() + shots.getRowCount() + 20;
            WeightedPointIndex totalData = new WeightedPointIndex( searchRadius, capacity );
            totalData.addTable(shots, gridColumn, searchColumn);
            totalData.addTable(receivers, gridColumn, searchColumn);                    
            
            return totalData;
        } catch (Exception e) {
            ErrorLogger.log(e);
            throw e;
        }
    }

    /**
     * Builds the same index as createCombinedDataset, then writes estimates back into gridColumn
     * of the shots and the receivers and saves both columns. Both tables are added to the index
     * before either is estimated.
     */
    public static void exportCombinedDataset(String gridColumn, String searchColumn, double searchRadius, boolean applyFilter) throws Exception  {
        try {
            RefractionProject sysTab = RefractionProject.getInstance();
            DataTable receivers = sysTab.getReceiverTable();
            DataTable shots = sysTab.getShotTable();
            
            int capacity = receivers.getRowCount() + shots.getRowCount() + 20;
            WeightedPointIndex totalData = new WeightedPointIndex( searchRadius, capacity );
            totalData.addTable(shots, gridColumn, searchColumn);
            totalData.addTable(receivers, gridColumn, searchColumn);                    
            
       	 totalData.estimateTable(shots, gridColumn, applyFilter);
       	 totalData.estimateTable(receivers, gridColumn, applyFilter);

       	 sysTab.getGeometryDatabase().saveColumn(shots, gridColumn);
       	 sysTab.getGeometryDatabase().saveColumn(receivers, gridColumn);
        } catch (Exception e) {
            ErrorLogger.log(e);
            throw e;
        }
    }

    /**
     * Adds every shot and receiver row, killed rows included, as a sample of gridColumn with fade
     * 1 to a new, cleared Grid3D. The grid is smoothed over crossoverDistance, and gridColumn of
     * every receiver and shot row is then overwritten with the grid value at its position. Only
     * the in-memory tables change.
     */
    public static void renderColumnToGrid(String gridColumn, String searchColumn, int crossoverDistance, boolean applyFilter) throws Exception  {
        try {
            RefractionProject sysTab = RefractionProject.getInstance();

            Grid3D totalData = sysTab.newGrid3D();
            totalData.clear();
            
            DataTable recs = sysTab.getReceiverTable();
            int recsEastingCol = recs.getColumnIndex("Easting");
            int recsNorthingCol = recs.getColumnIndex("Northing");
            int recsValueCol = recs.getColumnIndex(gridColumn);
            int recsSearchCol = -9999;
            if (searchColumn != null)
                recsSearchCol = recs.getColumnIndex(searchColumn);
            for (int recIndex=0; recIndex<recs.getRowCount(); recIndex++) {
                totalData.addSample( recs.getDouble(recIndex,recsEastingCol), recs.getDouble(recIndex,recsNorthingCol), (float)recs.getDouble(recIndex,recsValueCol), (float)1.0);
            }

            DataTable shots = sysTab.getShotTable();
            int shotsEastingCol = shots.getColumnIndex("Easting");
            int shotsNorthingCol = shots.getColumnIndex("Northing");
            int shotsValueCol = shots.getColumnIndex(gridColumn);
            int shotsSearchCol = -9999;
            if (searchColumn != null)
                shotsSearchCol = shots.getColumnIndex(searchColumn);
            for (int shotIndex=0; shotIndex<shots.getRowCount(); shotIndex++) {
                totalData.addSample( shots.getDouble(shotIndex,shotsEastingCol), shots.getDouble(shotIndex,shotsNorthingCol), (float)shots.getDouble(shotIndex,shotsValueCol), (float)1.0);
            }

            // Smoothing runs after every sample is in and before any value is sampled back, so the
            // written values never feed into the grid.
            totalData.smooth(crossoverDistance);
            
            // The tables are fetched again, and their column indices looked up anew, before the
            // sampled values are written.
            recs = sysTab.getReceiverTable();
            recsEastingCol = recs.getColumnIndex("Easting");
            recsNorthingCol = recs.getColumnIndex("Northing");
            recsValueCol = recs.getColumnIndex(gridColumn);
            for (int recIndex=0; recIndex<recs.getRowCount(); recIndex++) {
                recs.setDouble(recIndex, recsValueCol, (double) totalData.sampleAt(recs.getDouble(recIndex,recsEastingCol), recs.getDouble(recIndex,recsNorthingCol)));
            }

            shots = sysTab.getShotTable();
            shotsEastingCol = shots.getColumnIndex("Easting");
            shotsNorthingCol = shots.getColumnIndex("Northing");
            shotsValueCol = shots.getColumnIndex(gridColumn);
            for (int shotIndex=0; shotIndex<shots.getRowCount(); shotIndex++) {
                shots.setDouble(shotIndex, shotsValueCol, (double) totalData.sampleAt(shots.getDouble(shotIndex,shotsEastingCol), shots.getDouble(shotIndex,shotsNorthingCol)));
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
            throw e;
        }

    }

    /**
     * Resets the layer extent and expands it around every live receiver and shot position by fillValue.
     */
    public static void fillLayerWithPoints(GridDefinition2 layer, double fillValue) throws Exception {
        try {
            RefractionProject sysTab = RefractionProject.getInstance();
            // Resetting first means the extent is built only from the current live positions.
            layer.resetExtent();

            DataTable recs = sysTab.getReceiverTable();
            int eastingCol = recs.getColumnIndex("Easting");
            int northingCol = recs.getColumnIndex("Northing");
            int killedCol = recs.getColumnIndex("Killed");
            
            for (int row=0; row<recs.getRowCount(); row++) {
                if (recs.getBoolean(row, killedCol))
                    continue;
                double easting = recs.getDouble(row, eastingCol);
                double northing = recs.getDouble(row, northingCol);
    
                layer.expandExtent(easting, northing, fillValue);
            }
           
            DataTable shots = sysTab.getShotTable();
            eastingCol = shots.getColumnIndex("Easting");
            northingCol = shots.getColumnIndex("Northing");
            killedCol = shots.getColumnIndex("Killed");

            for (int row=0; row<shots.getRowCount(); row++) {
                if (shots.getBoolean(row, killedCol))
                    continue;
                double easting = shots.getDouble(row, eastingCol);
                double northing = shots.getDouble(row, northingCol);
    
                layer.expandExtent(easting, northing, fillValue);                    
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
            throw e;
        }
    }

    /**
     * Same as fillLayerWithPoints with a fill value of 0.0.
     */
    public static void fillLayerWithPointsDefault(GridDefinition2 layer) throws Exception {
        try {
            fillLayerWithPoints(layer, 0.0);
        } catch (Exception e) {
            ErrorLogger.log(e);
            throw e;
        }
    }

    /**
     * Searches, in radians, for the rotation angle that minimizes the area of the bounding box of
     * the live stations of t1 and t2 after rotation. Each of 7 rounds tests 11 angles centred on
     * the best angle so far, starting at π/4. An angle replaces the best only when its area is
     * strictly smaller, and the result is the last best angle.
     */
    public static double findBestRotationAngle(DataTable t1, DataTable t2) throws Exception {
        try {
            double bestAngle = 0.25 * Math.PI;
            double lowestWidth = Double.MAX_VALUE;

            int iteration;
            int ii;
            int width = 5;
            double stepSize = 0.5 * Math.PI;

            int iterationCount = 1 + (2 * width);
            // stepSize/(1+iterationCount) = (π/2)/12 = 7.5°, so round one covers 45° ± 37.5°.
            double angleStep = stepSize / (1 + iterationCount);
            for (iteration = 0; iteration < 7; ++iteration) {
                double centre = bestAngle;
                for (ii = -width; ii <= width; ++ii) {
                    double curAngle = centre + (ii * angleStep);
                    double w = computeRotatedExtent(curAngle, t1, t2);
                    if (w < lowestWidth) {
                        lowestWidth = w;
                        bestAngle = curAngle;
                    }
                }
                // Each step is the previous one × 2/12, giving 1.25°, then about 0.21°, and so on.
                // A round spans ±5 steps, so the next round stays within 6.25° of the centre,
                // inside the previous 7.5° spacing.
                angleStep = 2 * angleStep / (1 + iterationCount);
            }
            return bestAngle;
        } catch (Exception e) {
            ErrorLogger.log(e);
            throw e;
        }
    }

    /**
     * Searches for the angle, in radians, at which the project's live stations spread widest along
     * the rotated x axis, as measured by computeRotatedRange. Each of 5 rounds tests 15 angles
     * around the best so far, starting from π/4. The first step is π/16 = 11.25°, so round one
     * covers 45° ± 78.75°. The step then shrinks by a factor of 8 each round, to about 1.41°, then
     * 0.18°.
     */
    public static double findMaxRotationAngle() throws Exception {
        try {
            double bestAngle = 0.25 * Math.PI;
            double highestWidth = 0.0;

            int iteration;
            int ii;
            int width = 7;
            double stepSize = 1.0 * Math.PI;

            int iterationCount = 1 + (2 * width);
            // π/(1+15) = π/16, the first step between tested angles.
            double angleStep = stepSize / (1 + iterationCount);
            for (iteration = 0; iteration < 5; ++iteration) {
                double centre = bestAngle;
                for (ii = -width; ii <= width; ++ii) {
                    double curAngle = centre + (ii * angleStep);
                    double w = computeRotatedRange(curAngle, null);
                    if (w > highestWidth) {
                        highestWidth = w;
                        bestAngle = curAngle;
                    }
                }
                angleStep = 2 * angleStep / (1 + iterationCount);
            }
            return bestAngle;
        } catch (Exception e) {
            ErrorLogger.log(e);
            throw e;
        }
    }

    /**
     * Rotates each live station of t1 and t2 by the given angle and returns the product of the x1
     * and y1 ranges. Example: at π/2, x1 = y and y1 = -x, so the area equals the unrotated one
     * with its sides swapped. Both tables need Easting, Northing and Killed. With no live station,
     * an exception is thrown, logged and rethrown.
     */
    public static double computeRotatedExtent(double angle, DataTable t1, DataTable t2) throws Exception {
        try {
            //find extent
            Extent extentX = new Extent();
            Extent extentY = new Extent();

            //compute cached values for rotation
            double cosA = Math.cos(angle);
            double sinA = Math.sin(angle);

            //iterate through the stations of both tables
            for (int pass = 0; pass <= 1; ++pass) {
                DataTable t = t1;
                if (pass == 1)
                    t = t2;
                
                int eastingCol = t.getColumnIndex("Easting");
                int northingCol = t.getColumnIndex("Northing");
                int killedCol = t.getColumnIndex("Killed");
                for (int row = 0; row < t.getRowCount(); ++row) {
                    if (t.getBoolean(row, killedCol))
                        continue;
                    double x = t.getDouble(row, eastingCol);
                    double y = t.getDouble(row, northingCol);
                    // x1 and y1 are the coordinates along axes turned by angle from the east and
                    // north axes.
                    double x1 = (+cosA * x) + (sinA * y);
                    double y1 = (-sinA * x) + (cosA * y);
                    extentX.include(x1);
                    extentY.include(y1);
                }
            }
            if (!extentX.isValid())
                throw new Exception("Lots of stuff not valid");
            double area = extentX.getRange() * extentY.getRange();

            return area;
        } catch (Exception e) {
            ErrorLogger.log(e);
            throw e;
        }
    }

    /**
     * Returns the range of x1 = cosA·x + sinA·y over the project's live receivers and shots, which
     * is the stations' spread along a line at angle from the east axis. A non-null extent is
     * widened in place, so anything it already held counts in the range; null starts a fresh one.
     * Example: angle 0 gives the Easting range and π/2 the Northing range.
     */
    public static double computeRotatedRange(double angle, Extent extent) throws Exception {
        try {
            //find extent
            if (extent == null)
                extent = new Extent();

            //compute cached values for rotation
            double cosA = Math.cos(angle);
            double sinA = Math.sin(angle);

            //iterate through receiver and shot stations
            for (int pass = 0; pass <= 1; ++pass) {
                DataTable t = RefractionProject.getInstance().getReceiverTable();
                if (pass == 1)
                    t = RefractionProject.getInstance().getShotTable();
                
                int eastingCol = t.getColumnIndex("Easting");
                int northingCol = t.getColumnIndex("Northing");
                int killedCol = t.getColumnIndex("Killed");
                for (int row = 0; row < t.getRowCount(); ++row) {
                    if (t.getBoolean(row, killedCol))
                        continue;
                    double x = t.getDouble(row, eastingCol);
                    double y = t.getDouble(row, northingCol);
                    double x1 = (+cosA * x) + (sinA * y);
                    extent.include(x1);
                }
            }
            // An Extent that never received a value is not valid, so the absence of any live
            // station produces an exception rather than a range.
            if (!extent.isValid())
                throw new Exception("Lots of stuff not valid");
            return extent.getRange();
        } catch (Exception e) {
            ErrorLogger.log(e);
            throw e;
        }
    }

    /**
     * Clears grid, then adds the position of every live receiver followed by every live shot, each
     * with the same minSegmentLength. Both tables need Easting, Northing and Killed.
     */
    public static void addPointsToGrid(Grid grid, double minSegmentLength, DataTable shotTable, DataTable recsTable) throws Exception {
        try {
            grid.clear();

            DataTable recs = recsTable;
            int eastingCol = recs.getColumnIndex("Easting");
            int northingCol = recs.getColumnIndex("Northing");
            int killedCol = recs.getColumnIndex("Killed");

            for (int row = 0; row < recs.getRowCount(); row++) {
                if (recs.getBoolean(row, killedCol))
                    continue;
                double easting = recs.getDouble(row, eastingCol);
                double northing = recs.getDouble(row, northingCol);
                grid.addPoint(easting, northing, minSegmentLength);
            }

            DataTable shots = shotTable;
            eastingCol = shots.getColumnIndex("Easting");
            northingCol = shots.getColumnIndex("Northing");
            killedCol = shots.getColumnIndex("Killed");

            for (int row = 0; row < shots.getRowCount(); row++) {
                if (shots.getBoolean(row, killedCol))
                    continue;
                double easting = shots.getDouble(row, eastingCol);
                double northing = shots.getDouble(row, northingCol);
                grid.addPoint(easting, northing, minSegmentLength);
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
            throw e;
        }
    }

    /**
     * Fills g4 from the project's shot and receiver tables, with the given minimum segment length.
     */
    public static void addAllPointsToGrid(Grid g4, double minSegmentLength) throws Exception {
        try {
            RefractionProject sysTab = RefractionProject.getInstance();
            addPointsToGrid( g4, minSegmentLength, sysTab.getShotTable(), sysTab.getReceiverTable());
        } catch (Exception e) {
            ErrorLogger.log(e);
            throw e;
        }
    }

    /**
     * Fills g4 from the project's tables with a minimum segment length of 0.0.
     */
    public static void addAllPointsToGridDefault(Grid g4) throws Exception {
        try {
            addAllPointsToGrid(g4, 0.0);
        } catch (Exception e) {
            ErrorLogger.log(e);
            throw e;
        }
    }

    /**
     * The cell size stored in the settings (CellSize); without one, the mean distance between
     * consecutive stations of the table.
     */
    public static double computeCellSize(DataTable stations, com.PecosCore.Data.ParamFile settings) {
        try {
            int eastingCol = stations.getColumnIndex("Easting");
            int northingCol = stations.getColumnIndex("Northing");
            double sum = 0.0;
            int count = 0;
            // Starting at row 1 pairs each row with the one before it, so tables of 0 or 1 rows
            // give a count of 0 and a default of 0.0. Example: stations at (0,0), (3,4) and (6,8)
            // give two gaps of 5 and a default of 5. Killed rows are included.
            for (int row = 1; row < stations.getRowCount(); ++row) {
                sum += Math.hypot(stations.getDouble(row, eastingCol) - stations.getDouble(row - 1, eastingCol),
                                  stations.getDouble(row, northingCol) - stations.getDouble(row - 1, northingCol));
                ++count;
            }
            // The computed mean is only the fallback passed to getDouble; a CellSize entry in the
            // settings is used instead when present.
            return settings.getDouble("CellSize", count > 0 ? sum / count : 0.0);
        } catch (Exception e) {
            ErrorLogger.log(e);
            return 0.0;
        }
    }

    /**
     * Sets the cell size of the project's own Grid to minSegmentLength in both directions and
     * refills it with all live stations. It returns that same object, so the change holds wherever
     * the project's grid is used.
     */
    public static Grid createSquareGrid(double minSegmentLength) throws Exception {
        try {
            RefractionProject db = RefractionProject.getInstance();

            Grid g4 = db.getGrid();
            g4.setCellSize(minSegmentLength,minSegmentLength);
            addAllPointsToGridDefault(g4);

            return g4;
        } catch (Exception e) {
            ErrorLogger.log(e);
            throw e;
        }
    }

    /**
     * Clears the project's Grid and refills it with all live stations at a minimum segment length
     * of 0.0, returning the project's own object.
     */
    public static Grid createDefaultGrid() throws Exception {
        try {
            RefractionProject db = RefractionProject.getInstance();

            Grid g4 = db.getGrid();
            g4.clear();
            addAllPointsToGridDefault(g4);

            return g4;
        } catch (Exception e) {
            ErrorLogger.log(e);
            throw e;
        }
    }

    /**
     * Works on g4.copy() rather than g4: it sets the copy's cell size, refills it from the given
     * tables and wraps it in a new Grid3D. This method makes no call on g4 other than copy.
     */
    public static Grid3D createRenderedGrid(Grid g4, double minSegmentLength, double cellSizeX, double cellSizeY, DataTable shotTable, DataTable recsTable) throws Exception {
        try {
            //create result                
            Grid g5 = g4.copy();
            g5.setCellSize(cellSizeX, cellSizeY);
            addPointsToGrid( g5, minSegmentLength, shotTable, recsTable );
            return new Grid3D(g5);
        } catch (Exception e) {
            ErrorLogger.log(e);
            throw e;
        }

    }

    /**
     * Builds an ExtentGrid over the project's Easting and Northing ranges, padded by one
     * quantProjSize cell on each side. Example: Easting from 1000 to 2000 with quantProjSize 100
     * gives 900 to 2100 and numX = 12. The int cast truncates, so a span that is not a whole
     * number of cells loses its last partial cell.
     */
    public static ExtentGrid createExtentGrid(double quantProjSize, int resProd) throws Exception {
        try {
            RefractionProject sysTab = RefractionProject.getInstance();

            //create empty grid
            double minEasting = sysTab.getEastingRange().getMin() - quantProjSize;
            double maxEasting = sysTab.getEastingRange().getMax() + quantProjSize;
            int numX = (int)((maxEasting - minEasting)/quantProjSize);
            double minNorthing = sysTab.getNorthingRange().getMin() - quantProjSize;
            double maxNorthing = sysTab.getNorthingRange().getMax() + quantProjSize;
            int numY = (int)((maxNorthing - minNorthing)/quantProjSize);

            return new ExtentGrid(minEasting,minNorthing, quantProjSize,quantProjSize, numX,numY, resProd );

        } catch (Exception e) {
            ErrorLogger.log(e);
            throw e;
        }
    }
        
    /**
     * For each row of shots, which carries a ShotID and a ReceiverID, looks up both station
     * positions. It writes ReceiverX/Y, ShotX/Y, the midpoint CdpX/Y, the Offset distance and the
     * Azimuth (atan2 of north over east, shot to receiver, in radians) into t. Example: shot (0,0)
     * and receiver (30,40) give Offset 50, Azimuth about 0.927 and midpoint (15,20). A separate t
     * is cleared and given one row per row of shots, so rows align by index; when t is shots,
     * columns are filled in place.
     */
    public static void populateReceiverShotCoordinates(DataTable shots, DataTable t) {
        try {
            RefractionProject db = RefractionProject.getInstance();

            int shotIdCol = shots.getColumnIndex("ShotID");
            int recIdCol = shots.getColumnIndex("ReceiverID");

            int recXCol = t.addColumn("ReceiverX",DataType.Double);
            int recYCol = t.addColumn("ReceiverY",DataType.Double);
            int shotXCol = t.addColumn("ShotX",DataType.Double);
            int shotYCol = t.addColumn("ShotY",DataType.Double);
            int cdpXCol = t.addColumn("CdpX",DataType.Double);
            int cdpYCol = t.addColumn("CdpY",DataType.Double);
            int offsetCol = t.addColumn("Offset",DataType.Double);
            int azimCol = t.addColumn("Azimuth",DataType.Double);

            int recStaEastingCol = db.getReceiverTable().getColumnIndex("Easting");
            int recStaNorthingCol = db.getReceiverTable().getColumnIndex("Northing");

            int shotStaEastingCol = db.getShotTable().getColumnIndex("Easting");
            int shotStaNorthingCol = db.getShotTable().getColumnIndex("Northing");

            if (t != shots)
                t.clear( false);
            int numRows = 0;
            for (int shotIndex=0; shotIndex<shots.getRowCount(); shotIndex++) {
                //find matching rec station and compute offset, xmid, ymid
                int recId = shots.getInt(shotIndex, recIdCol);
                // A ReceiverID missing from the receiver filter still gets a row in a separate t,
                // with none of the new columns written, so the alignment with shots holds.
                boolean isMatchingSurveyRecord = (db.getReceiverFilter().contains(recId));
                if (!isMatchingSurveyRecord) {
                    ++numRows;
                    if (t != shots)
                        t.addRow();
                    continue;
                }
                int recIndex = db.getReceiverFilter().getRow(recId);
                double recEasting = db.getReceiverTable().getDouble(recIndex, recStaEastingCol);
                double recNorthing = db.getReceiverTable().getDouble(recIndex, recStaNorthingCol);
                int shotId = shots.getInt(shotIndex, shotIdCol);
                // The ShotID is looked up in the shot filter only after the receiver matched.
                int shotTabIndex = db.getShotFilter().getRow(shotId);
                double shotEasting = db.getShotTable().getDouble(shotTabIndex, shotStaEastingCol);
                double shotNorthing = db.getShotTable().getDouble(shotTabIndex, shotStaNorthingCol);
                double dE = recEasting - shotEasting;
                double dN = recNorthing - shotNorthing;
                // The 1e-10 term keeps the root's argument positive, so coincident stations give
                // an offset of 1e-5 rather than 0.
                double dist = Math.sqrt(1e-10 + (dE * dE) + (dN * dN));
                double azim = Math.atan2(dN,dE);
                double midEasting = 0.5 * (recEasting + shotEasting);
                double midNorthing = 0.5 * (recNorthing + shotNorthing);
                //store values in t arrays                    
                int s2 = shotIndex;
                if (t != shots)
                    s2 = t.addRow();
                t.setDouble(s2, recXCol, recEasting);
                t.setDouble(s2, recYCol, recNorthing);
                t.setDouble(s2, shotXCol, shotEasting);
                t.setDouble(s2, shotYCol, shotNorthing);
                t.setDouble(s2, offsetCol, dist); 
                t.setDouble(s2, azimCol, azim); 
                t.setDouble(s2, cdpXCol, midEasting); 
                t.setDouble(s2, cdpYCol, midNorthing); 
            }

        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * Smooths columnName over both tables with GridInterpolator2, configured with half and five
     * times length (100 gives 50 and 500), and saves the shot and receiver columns. Samples from
     * both tables are loaded before either table is interpolated, and saving follows both
     * interpolations.
     */
    public static void smoothSurfaceColumn(String columnName, double length) {
        try {
            RefractionProject db = RefractionProject.getInstance();
            GridInterpolator2 interp = new GridInterpolator2();
            interp.configure(length*0.5,length*5);
            interp.loadSamples( db.getShotTable(), columnName ); 
            interp.loadSamples( db.getReceiverTable(), columnName );
            interp.interpolateColumn( db.getShotTable(), columnName ); 
            interp.interpolateColumn( db.getReceiverTable(), columnName );
            Database sys = db.getGeometryDatabase();
            sys.saveColumn( db.getShotTable(), columnName );
            sys.saveColumn( db.getReceiverTable(), columnName );
        } catch( Exception ex ) {
            ErrorLogger.log( ex );
        }        
    }
    
    
}
