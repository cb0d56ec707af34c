/*
 * Holds refractor branches attached to map locations. Each branch is a straight segment in
 * offset-time space, running from a minimum to a maximum offset with a time at each end. Values at
 * any position come from inverse-distance weighting of the branches defined at the locations.
 * solveAt is the core step. It writes its results into public weighted fields, which callers read
 * right after each call, so every call overwrites the previous result. Trace methods use those
 * results to assign refractors, fill delay-time and velocity columns and set statics. Click
 * handlers pick, add or remove locations using pixel positions cached by drawLocations, and paint
 * draws either the location map or the selected location's branches.
 */
package com.BrasaLin.refraction;

import com.PecosCore.Data.DataRow;
import com.PecosCore.Data.DataTable;
import com.PecosCore.Data.DataType;
import com.PecosCore.Data.MessageLog;
import com.PecosCore.branches.BranchPoint;
import com.PecosCore.branches.BranchPointEntry;
import com.PecosCore.util.ActionBroadcaster;
import com.PecosCore.util.ErrorLogger;
import com.PecosCore.util.Extent;
import com.PecosCore.util.ColumnNames;
import com.PecosCore.ensemble.DataSet;
import com.PecosCore.ensemble.Trace;
import com.PecosCore.collections.SpatialGrid;
import com.PecosCore.util.FileUtils;
import com.PecosCore.util.NumberFormatter;
import com.PecosCore.util.XmlUtil;
import com.BrasaLin.Windows.Java2D.ColorScale;
import com.BrasaLin.Windows.Java2D.Layer;
import com.BrasaLin.Windows.Java2D.PaintContext;
import com.BrasaLin.Windows.Java2D.ViewTransform;
import com.BrasaLin.Windows.Java2D.Geometry.PointSeries;
import com.BrasaLin.graphics.ColorPalette;
import com.BrasaLin.graphics.FontCache;
import com.BrasaLin.graphics.StrokePalette;
import com.BrasaLin.survey.RefractionProject;

import java.awt.Color;
import java.awt.Graphics2D;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Refractor branch definitions at x,y locations within a survey.  Each entry represents a refractor branch
 * defined as a region in offset-time space where the first arrival of energy returned from that refractor could show
 * up.  Branches at other positions are interpolated from the defined locations.
 */
public class RefractorBranch extends ActionBroadcaster implements Layer, Serializable {

    // This class is used to interpolate branch definitions from points defined by the user.
    // The interpolation method selects the weight as 1 / distance squared or its square.
    //
    public enum InterpMethod {
        /**
         * The +1 in solveAt's weight 1e10 / (1 + squared distance) keeps it finite at zero
         * distance. A location 100 units away gets about 999900 under InverseSquare and about 1e12
         * under InverseFourth, so nearby locations dominate far more under InverseFourth.
         */
        InverseSquare,
        InverseFourth
    }
    /**
     * Default method. loadXml sets it from the InterpMethod attribute and saveXml writes it back.
     * solveAt and updateFittedBranches read it on every call.
     */
    protected InterpMethod interpMethod = InterpMethod.InverseSquare;
    public InterpMethod getInterpMethod() { return interpMethod; }
    public void setInterpMethod(InterpMethod value) { interpMethod = value; }



    // =============================================================================================================
    // Types
    // =============================================================================================================

    // PlotTypes decide whether a paint call draws the location map or the branches.
    //
    public enum PlotType { None, Map, Branch }

    // Each BranchEntry contains the offset range and the times at the ends of that range for one refractor.
    //
    public static class BranchEntry implements Serializable {
        /**
         * -9999 marks an unset value. The constructors, loaders and setBranchEntry overwrite all
         * five fields before the entry is used.
         */
        public int refractor = -9999;
        public double minOffset = -9999;
        public double maxOffset = -9999;
        public double minTime = -9999;
        public double maxTime = -9999;
        public int pixelMinX, pixelMaxX, pixelMinY, pixelMaxY;
        //
        public BranchEntry copy() {
            // Copies the refractor number, offsets and times. The four pixel fields are left at
            // their default of zero.
            BranchEntry ret = new BranchEntry();
            ret.refractor = refractor;
            ret.minOffset = minOffset;
            ret.maxOffset = maxOffset;
            ret.minTime = minTime;
            ret.maxTime = maxTime;
            return ret;
        }
        //
        public void setRange(double offMin, double offMax) {
            // Moves both ends along the entry's own line, written as offset = slope * time +
            // intercept. A new range of width 1 or less is ignored and leaves the entry unchanged.
            // Example: min 100 at 60 and max 500 at 140 give slope 5 and intercept -200, so a new
            // range of 200 to 600 gets times 80 and 160. When maxTime is not above minTime, only
            // the offsets change.
            try {
                if (offMin >= (offMax - 1.0)) return;
                //
                double offsetRange = maxOffset - minOffset;
                double timeRange = maxTime - minTime;
                //
                if (timeRange > 0.0) {
                    double slope = offsetRange / timeRange;
                    double intercept = minOffset - slope * minTime;
                    minTime = (offMin - intercept) / slope;
                    maxTime = (offMax - intercept) / slope;
                }
                minOffset = offMin;
                maxOffset = offMax;
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
        }
        //
        public void setMinOffset(double newOffset) {
            // The new start is clamped to at most maxOffset - 1 so the range keeps a positive
            // width, then minTime follows the existing line. With min 100 at 60 and max 500 at
            // 140, a new minimum of 300 gets time (300 + 200) / 5 = 100. As in setRange, times are
            // kept when maxTime is not above minTime.
            try {
                newOffset = Math.min(newOffset, maxOffset - 1.0);
                //
                double offsetRange = maxOffset - minOffset;
                double timeRange = maxTime - minTime;
                //
                if (timeRange > 0) {
                    double slope = offsetRange / timeRange;
                    double intercept = minOffset - slope * minTime;
                    minTime = (newOffset - intercept) / slope;
                }
                minOffset = newOffset;
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
        }
        //
        public void setMaxOffset(double newOffset) {
            try {
                // Mirrors setMinOffset: the end is clamped to at least minOffset + 1 and maxTime
                // follows the same line. With min 100 at 60 and max 500 at 140, a requested
                // maximum of 50 becomes 101, with time (101 + 200) / 5 = 60.2.
                newOffset = Math.max(newOffset, minOffset + 1.0);
                //
                double offsetRange = maxOffset - minOffset;
                double timeRange = maxTime - minTime;
                //
                if (timeRange > 0.0) {
                    double slope = offsetRange / timeRange;
                    double intercept = minOffset - slope * minTime;
                    maxTime = (newOffset - intercept) / slope;
                }
                maxOffset = newOffset;
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
        }
    }
    //
    // Used to sort BranchEntry vectors in refractor order (1,2,3...)
    //
    public static class EntryComparator implements Comparator {
        /**
         * Orders entries by ascending refractor number and returns 0 for equal numbers. Because
         * Collections.sort is stable, entries that share a refractor keep their relative order.
         */
        public int compareByRefractor(BranchEntry one, BranchEntry two) {
            try {
                if (one.refractor == two.refractor) return 0;
                return (one.refractor >= two.refractor) ? 1 : -1;
            } catch (Exception ex) {
                ErrorLogger.log(ex);
                return 0;
            }
        }
        //
        @Override
        public int compare(Object o1, Object o2) {
            // Raw Comparator, so the casts allow only BranchEntry objects to be compared.
            return compareByRefractor((BranchEntry) o1, (BranchEntry) o2);
        }
    }
    //
    // A BranchLocation is a geographic position with an entry for each refractor branch defined there.
    // Entries of the other locations are interpolated to generate the fittedEntries vector.
    //
    public static class BranchLocation implements Serializable {
        /**
         * locationX and locationY are map coordinates. pixelX and pixelY hold the screen position
         * last set by drawLocations or selectOrAddLocation, and the pixel-based click handlers
         * compare against them. fittedEntries is filled only for the selected location, by
         * updateFittedBranches.
         */
        public double locationX, locationY;
        public ArrayList<BranchEntry> entries = new ArrayList<BranchEntry>();
        public int pixelX, pixelY;
        public ArrayList<BranchEntry> fittedEntries = new ArrayList<BranchEntry>();
        //
        public BranchLocation copy() {
            try {
                // Deep-copies the entries but not fittedEntries or the pixel position. A failure
                // is logged and yields null.
                BranchLocation ret = new BranchLocation();
                ret.locationX = locationX;
                ret.locationY = locationY;
                //
                for (BranchEntry entry : entries) ret.entries.add(entry.copy());
                return ret;
            } catch (Exception ex) {
                ErrorLogger.log(ex);
                return null;
            }
        }
        //
        public void replaceRefractor(int fromRefractor, int toRefractor) {
            try {
                // Equal numbers, or any number below 1, leave the location unchanged.
                if (fromRefractor == toRefractor) return;
                if (fromRefractor < 1 || toRefractor < 1) return;
                //
                // remove any entries with the toRefractor
                //
                for (int index = entries.size() - 1; index >= 0; index--) {
                    // Existing target entries are discarded rather than merged, walking backwards
                    // so each removal does not skip an entry. Example: entries 1, 2, 3 with 2
                    // moved to 3 drop the old 3 and then rename 2, leaving 1 and 3.
                    if (entries.get(index).refractor == toRefractor) entries.remove(index);
                }
                //
                // replace fromRefractor with toRefractor
                //
                for (BranchEntry entry : entries) {
                    if (entry.refractor == fromRefractor) entry.refractor = toRefractor;
                }
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
        }
        //
        public boolean hasRefractor(int refractor) {
            // Searches only this location's own entries, not its fitted ones. drawRefractors uses
            // it to skip fitted entries the location already defines.
            try {
                for (BranchEntry entry : entries) {
                    if (entry.refractor == refractor) return true;
                }
                return false;
            } catch (Exception ex) {
                ErrorLogger.log(ex);
                return false;
            }
        }
        //
        public void sortEntries() {
            try {
                // Sorts the stored list in place by refractor number. validate and saveXml both
                // call it, so either call reorders the entries.
                if (entries.size() < 2) return;
                Collections.sort(entries, new EntryComparator());
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
        }
    }



    // =============================================================================================================
    // RefractorBranch Data
    // =============================================================================================================

    // These are the essential data which the user edits and saves.
    // They can be loaded and saved to an XML file.
    //
    public ArrayList<BranchLocation> branches = new ArrayList<BranchLocation>();

    //
    // The selected branch location is one of the branches array elements.
    //
    protected BranchLocation selectedLocation;
    //
    // Append copies of the given locations.
    //
    public void addLocations(ArrayList<BranchLocation> list) {
        // Each location is added through copy(), so later changes to the caller's objects do not
        // reach this layer. Fitted entries and pixel positions are not carried over.
        try {
            for (BranchLocation location : list) {
                branches.add(location.copy());
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }
    public BranchLocation getSelectedLocation() { return selectedLocation; }

    //
    // The branch number named in the instructions for the next drag.
    //
    public int currentBranch = 1;

    //
    // Labels for PlotType values.
    //
    public static final String PLOT_TYPE_MAP = "PlotTypeMap";
    public static final String PLOT_TYPE_BRANCH = "PlotTypeBranch";
    //
    // Plot type of this layer.
    //
    protected PlotType plotType = PlotType.None;

    //
    // Colors and text used to draw the locations and the instructions.
    //
    protected Color branchFillColor = new Color(110, 110, 255, 100);
    /**
     * backgroundColor fills the instruction box in drawRefractors, and instructionText and
     * noteText are that box's first two lines.
     */
    protected Color backgroundColor = new Color(255, 255, 222);
    protected String instructionText = "Press \"1\" to define branch 1, \"2\" to define branch 2, etc.";
    protected String noteText = "Dashed lines show interpolated values";

    //
    // Kill regions drawn around the branch lines in offset/time space.
    //
    protected boolean showKill = true;
    /**
     * killRadius is the half-height, in branch-plot time units, of the band drawn around each
     * branch line. setKillRadius clamps negative values to zero, while loadXml assigns the stored
     * value directly.
     */
    protected double killRadius = 40.0;
    public boolean getShowKill() { return showKill; }
    public void setShowKill(boolean value) { showKill = value; }
    public void setKillRadius(double value) { killRadius = Math.max(0.0, value); }
    public double getKillRadius() { return killRadius; }
    //
    protected Color killColor = new Color(200, 200, 200, 50);
    //
    // Buffers used for drawing the kill rectangles.
    //
    protected int[] xPoints = new int[4];
    /**
     * Corner buffers refilled for each kill polygon that drawRefractors fills.
     */
    protected int[] yPoints = new int[4];

    //
    // This option subtracts the moveout at a reference velocity from the branch times before displaying them on
    // the offset versus time plot.  It does not affect any calculations.
    //
    public boolean useOffsetCorrection = false;
    /**
     * The display shift is 1000 * offset / referenceVelocity. With the default of 100, a branch
     * end at offset 100 is drawn 1000 time units earlier.
     */
    public double referenceVelocity = 100.0;
    //
    // This option draws all branch times at zero.
    //
    public boolean ignoreDelayTimes = false;

    // =============================================================================================================
    // XML Tokens
    // =============================================================================================================

    protected static final String LOCATION_TAG = "Location";
    /**
     * Element and attribute names shared by loadXml and saveXml. Renaming one here makes earlier
     * saved files unreadable by loadXml.
     */
    protected static final String X_TAG = "X";
    protected static final String Y_TAG = "Y";
    protected static final String ENTRY_TAG = "Entry";
    protected static final String REFRACTOR_TAG = "Refractor";
    protected static final String MIN_OFFSET_TAG = "MinimumOffset";
    protected static final String MAX_OFFSET_TAG = "MaximumOffset";
    protected static final String TIME_AT_MIN_OFFSET_TAG = "TimeAtMinimumOffset";
    protected static final String TIME_AT_MAX_OFFSET_TAG = "TimeAtMaximumOffset";



    // =============================================================================================================
    // Constructors
    // =============================================================================================================

    public RefractorBranch() {
    }
    //
    // Construct from computed branch points.
    //
    public RefractorBranch(BranchPoint[] inBranches) {
        // Copies each BranchPoint's position and entries into new objects. The raw cast of
        // getEntries() requires it to hold BranchPointEntry items.
        for (BranchPoint branch : inBranches) {
            BranchLocation location = new BranchLocation();
            location.locationX = branch.getX();
            location.locationY = branch.getY();

            for (BranchPointEntry inEntry : (ArrayList<BranchPointEntry>) (ArrayList) branch.getEntries()) {
                BranchEntry entry = new BranchEntry();
                entry.minOffset = inEntry.getMinOffset();
                entry.maxOffset = inEntry.getMaxOffset();
                entry.minTime = inEntry.getMinTime();
                entry.maxTime = inEntry.getMaxTime();
                entry.refractor = inEntry.getRefractor();
                location.entries.add(entry);
            }
            //
            branches.add(location);
        }

    }



    // =============================================================================================================
    // Offset and Time Utilities
    // =============================================================================================================

    //
    // This method writes messages describing the offset range of each refractor branch.
    //
    public void reportBranches(MessageLog Log) {
        try {
            // Scans every refractor number from 1 to the highest in use. A number with no entries
            // keeps minOffset at Double.MAX_VALUE, which exceeds maxOffset, so it is reported as
            // not valid. Offsets are truncated to int in the message, so 1234.9 prints as 1234.
            int branchCount = branches.size();
            //
            Log.addHeading("Branch assignment modified");
            if (branchCount == 0) {
                Log.addLine("No branches assigned");
                return;
            }
            //
            int maxRefractor = getMaxRefractor();
            Log.addLine("Maximum branch = " + Integer.toString(maxRefractor));

            for (int refractor = 1; refractor <= maxRefractor; refractor++) {
                //
                // Validate the branch ranges by finding minOffset and maxOffset for this branch.
                //
                double minOffset = Double.MAX_VALUE, maxOffset = Double.MIN_VALUE;
                for (BranchLocation location : branches) {
                    for (BranchEntry entry : location.entries) {
                        if (entry.refractor != refractor) continue;
                        //
                        minOffset = Math.min(minOffset, entry.minOffset);
                        maxOffset = Math.max(maxOffset, entry.maxOffset);
                    }
                }
                //
                if (minOffset > maxOffset) {
                    Log.addLine(String.format("Branch for refractor %d not valid", refractor));
                } else {
                    Log.addLine(String.format("Branch %d offset range: %d - %d", refractor, (int) minOffset, (int) maxOffset));
                }
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }
    //
    // Reassign all entries of one refractor to another.
    //
    public void reassignRefractor(int fromRefractor, int toRefractor) {
        try {
            // Applies replaceRefractor at each location. A location that already has toRefractor
            // loses that entry even when it has no fromRefractor entry to rename.
            for (BranchLocation location : branches) {
                location.replaceRefractor(fromRefractor, toRefractor);
            }

        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }
    //
    // Set the refractor of every trace in the data set.
    //
    public void updateTraceBranches(DataSet data) {
        try {

            // point.update() runs before the coordinates and offset are read. The refractor found
            // at the source-receiver midpoint is written back into the same TracePoint, with -9999
            // where no interpolated range contains the offset.
            for (int index = 0; index < data.getTraceCount(); index++) {
                Trace.TracePoint point = data.getTrace(index).getPoint();
                point.update();
                //
                // Look up the refractor at the shot-receiver midpoint.
                //
                point.refractor = findRefractor(0.5 * (point.sourceX + point.receiverX), 0.5 * (point.sourceY + point.receiverY), point.offset);
            }

        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }
    //
    // Store the refractor found at each trace's CDP position and offset in a trace column.
    //
    public void assignTraceRefractors(DataSet data, String columnName) {
        try {
            // An empty data set returns before the refractor column is added.
            if (data.getTraceCount() < 1) return;
            //
            int refractorColumn = data.getSchema().addColumn("Trace", columnName, DataType.Int);
            int offsetColumn = data.getSchema().getColumnIndex("Trace", "Offset");
            int cdpXColumn = data.getSchema().getColumnIndex("Trace", "CdpX");
            int cdpYColumn = data.getSchema().getColumnIndex("Trace", "CdpY");
            //
            for (int index = 0; index < data.getTraceCount(); index++) {
                DataRow row = data.getTrace(index).getRow();
                // -9999 is written first and then replaced by findRefractor's result, which is
                // also -9999 when no range contains the offset. Unlike updateTraceBranches, the
                // position comes from the CdpX and CdpY columns rather than from the source and
                // receiver.
                row.setValue(refractorColumn, -9999);
                row.setValue(refractorColumn, findRefractor(row.getDouble(cdpXColumn), row.getDouble(cdpYColumn), row.getDouble(offsetColumn)));
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }
    //
    // Add the demeaned shot and receiver delay times of each trace's refractor to a trace statics column.
    //
    public void addDelayTimeStaticsByBranch(DataSet data, String staticsColumn, String refractorColumn) {
        try {
            // A refractor is processed only when its delay-time column exists in both the Shot and
            // Receiver sections and both named trace columns exist; other refractors are skipped
            // without notice. getMaxRefractor is evaluated again on each pass of the loop.
            for (int refractor = 1; refractor <= getMaxRefractor(); refractor++) {
                String delayColumnName = ColumnNames.delayTimeColumn(refractor);
                if (data.getSchema().hasColumn("Shot", delayColumnName) && data.getSchema().hasColumn("Receiver", delayColumnName)
                        && data.getSchema().hasColumn("Trace", refractorColumn) && data.getSchema().hasColumn("Trace", staticsColumn)) {
                    int shotColumn = data.getSchema().getColumnIndex("Shot", delayColumnName);
                    int receiverColumn = data.getSchema().getColumnIndex("Receiver", delayColumnName);
                    int traceRefractorColumn = data.getSchema().getColumnIndex("Trace", refractorColumn);
                    int traceStaticsColumn = data.getSchema().getColumnIndex("Trace", staticsColumn);
                    //
                    // Mean of the negative delay time sums over traces with valid delay times.
                    //
                    double count = 1e-30;
                    double sum = 0.0;
                    for (int index = 0; index < data.getTraceCount(); index++) {
                        DataRow row = data.getTrace(index).getRow();
                        if (row.getInt(traceRefractorColumn) == refractor) {
                            double shotDelay = row.getDouble(shotColumn);
                            double receiverDelay = row.getDouble(receiverColumn);
                            if (shotDelay > 0.0 && receiverDelay > 0.0) {
                                sum += 0.0 - (shotDelay + receiverDelay);
                                count += 1.0;
                            }
                        }
                    }
                    double mean = sum / count;
                    for (int index = 0; index < data.getTraceCount(); index++) {
                        DataRow row = data.getTrace(index).getRow();
                        if (row.getInt(traceRefractorColumn) == refractor) {
                            double shotDelay = row.getDouble(shotColumn);
                            double receiverDelay = row.getDouble(receiverColumn);
                            if (shotDelay > 0.0 && receiverDelay > 0.0) {
                                // Each counted trace adds its negative delay sum minus the mean to
                                // the existing static, so the additions average zero. Example:
                                // sums of 30 and 50 give -30 and -50, the mean is -40, and the
                                // additions are +10 and -10.
                                row.setFloat(traceStaticsColumn, row.getFloat(traceStaticsColumn) + (float) (0.0 - (shotDelay + receiverDelay) - mean));
                            }
                        }
                    }
                }
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }
    //
    // Add the demeaned shot and receiver delay times of one refractor to a trace statics column.
    //
    public void addDelayTimeStatics(DataSet data, String staticsColumn, int refractor) {
        try {
            // Same demeaning as addDelayTimeStaticsByBranch, but over every trace whatever
            // refractor it was assigned, using one refractor's delay columns.
            String delayColumnName = ColumnNames.delayTimeColumn(refractor);
            if (data.getSchema().hasColumn("Shot", delayColumnName) && data.getSchema().hasColumn("Receiver", delayColumnName)
                    && data.getSchema().hasColumn("Trace", staticsColumn)) {
                int shotColumn = data.getSchema().getColumnIndex("Shot", delayColumnName);
                int receiverColumn = data.getSchema().getColumnIndex("Receiver", delayColumnName);
                int traceStaticsColumn = data.getSchema().getColumnIndex("Trace", staticsColumn);
                //
                double count = 1e-30;
                double sum = 0.0;
                for (int index = 0; index < data.getTraceCount(); index++) {
                    DataRow row = data.getTrace(index).getRow();
                    double shotDelay = row.getDouble(shotColumn);
                    double receiverDelay = row.getDouble(receiverColumn);
                    if (shotDelay > 0.0 && receiverDelay > 0.0) {
                        sum += 0.0 - (shotDelay + receiverDelay);
                        count += 1.0;
                    }
                }
                double mean = sum / count;
                for (int index = 0; index < data.getTraceCount(); index++) {
                    DataRow row = data.getTrace(index).getRow();
                    double shotDelay = row.getDouble(shotColumn);
                    double receiverDelay = row.getDouble(receiverColumn);
                    if (shotDelay > 0.0 && receiverDelay > 0.0) {
                        row.setFloat(traceStaticsColumn, row.getFloat(traceStaticsColumn) + (float) (0.0 - (shotDelay + receiverDelay) - mean));
                    }
                }
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }
    //
    // Set the trace statics to the demeaned shot and receiver delay times of each trace's refractor.
    //
    public void applyDelayTimeStaticsByBranch(DataSet data, String refractorColumn) {
        try {
            // Differs from addDelayTimeStaticsByBranch only in how the result is stored: each
            // qualifying trace's static shift is replaced through getStatics().setShift. Traces
            // that fail the positive-delay test keep their previous shift.
            for (int refractor = 1; refractor <= getMaxRefractor(); refractor++) {
                String delayColumnName = ColumnNames.delayTimeColumn(refractor);
                if (data.getSchema().hasColumn("Shot", delayColumnName) && data.getSchema().hasColumn("Receiver", delayColumnName)
                        && data.getSchema().hasColumn("Trace", refractorColumn)) {
                    int shotColumn = data.getSchema().getColumnIndex("Shot", delayColumnName);
                    int receiverColumn = data.getSchema().getColumnIndex("Receiver", delayColumnName);
                    int traceRefractorColumn = data.getSchema().getColumnIndex("Trace", refractorColumn);
                    //
                    double count = 1e-30;
                    double sum = 0.0;
                    for (int index = 0; index < data.getTraceCount(); index++) {
                        DataRow row = data.getTrace(index).getRow();
                        if (row.getInt(traceRefractorColumn) == refractor) {
                            double shotDelay = row.getDouble(shotColumn);
                            double receiverDelay = row.getDouble(receiverColumn);
                            if (shotDelay > 0.0 && receiverDelay > 0.0) {
                                sum += 0.0 - (shotDelay + receiverDelay);
                                count += 1.0;
                            }
                        }
                    }
                    double mean = sum / count;
                    for (int index = 0; index < data.getTraceCount(); index++) {
                        DataRow row = data.getTrace(index).getRow();
                        if (row.getInt(traceRefractorColumn) == refractor) {
                            double shotDelay = row.getDouble(shotColumn);
                            double receiverDelay = row.getDouble(receiverColumn);
                            if (shotDelay > 0.0 && receiverDelay > 0.0) {
                                data.getTrace(index).getStatics().setShift((float) (0.0 - (shotDelay + receiverDelay) - mean));
                            }
                        }
                    }
                }
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }
    //
    // Set the trace statics to the demeaned shot and receiver delay times of one refractor.
    //
    public void applyDelayTimeStatics(DataSet data, int refractor) {
        try {
            // Uses one refractor for every trace. Each trace with positive shot and receiver
            // delays gets a shift equal to its negative delay sum minus the mean over all such
            // traces.
            String delayColumnName = ColumnNames.delayTimeColumn(refractor);
            if (data.getSchema().hasColumn("Shot", delayColumnName) && data.getSchema().hasColumn("Receiver", delayColumnName)) {
                int shotColumn = data.getSchema().getColumnIndex("Shot", delayColumnName);
                int receiverColumn = data.getSchema().getColumnIndex("Receiver", delayColumnName);
                //
                double count = 1e-30;
                double sum = 0.0;
                for (int index = 0; index < data.getTraceCount(); index++) {
                    DataRow row = data.getTrace(index).getRow();
                    double shotDelay = row.getDouble(shotColumn);
                    double receiverDelay = row.getDouble(receiverColumn);
                    if (shotDelay > 0.0 && receiverDelay > 0.0) {
                        sum += 0.0 - (shotDelay + receiverDelay);
                        count += 1.0;
                    }
                }
                double mean = sum / count;
                for (int index = 0; index < data.getTraceCount(); index++) {
                    DataRow row = data.getTrace(index).getRow();
                    double shotDelay = row.getDouble(shotColumn);
                    double receiverDelay = row.getDouble(receiverColumn);
                    if (shotDelay > 0.0 && receiverDelay > 0.0) {
                        data.getTrace(index).getStatics().setShift((float) (0.0 - (shotDelay + receiverDelay) - mean));
                    }
                }
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }
    //
    // Update the delay time and velocity columns of the shot and receiver sections.
    //
    public void updateLocationColumns(DataSet data) {
        try {
            // Shot columns are filled before Receiver columns, and each section is handled on its
            // own by updateSectionColumns.
            updateSectionColumns(data, "Shot");
            updateSectionColumns(data, "Receiver");
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }
    //
    // Reset the delay time and velocity columns of the first five refractors in a section, then
    // fill those of every defined refractor with values interpolated at each trace's position.
    //
    public void updateSectionColumns(DataSet data, String section) {
        try {
            if (data.getTraceCount() < 1) return;
            //
            for (int refractor = 1; refractor <= 5; refractor++) {
                if (data.getSchema().hasColumn(section, ColumnNames.delayTimeColumn(refractor))) {
                    int column = data.getSchema().getColumnIndex(section, ColumnNames.delayTimeColumn(refractor));
                    for (int index = 0; index < data.getTraceCount(); index++) {
                        data.getTrace(index).getRow().setDouble(column, -9999.0);
                    }
                }
                if (data.getSchema().hasColumn(section, ColumnNames.velocityColumn(refractor))) {
                    int column = data.getSchema().getColumnIndex(section, ColumnNames.velocityColumn(refractor));
                    for (int index = 0; index < data.getTraceCount(); index++) {
                        data.getTrace(index).getRow().setDouble(column, -9999.0);
                    }
                }
            }
            //
            for (int refractor = 1; refractor <= getMaxRefractor(); refractor++) {
                // Columns are added for every number up to the highest refractor. Each trace row
                // gets the value solved at that row's section Easting and Northing. solveAt's
                // result is not checked, so a number with no entries gets the 0.0 that solveAt
                // resets its fields to.
                int eastColumn = data.getSchema().getColumnIndex(section, "Easting");
                int northColumn = data.getSchema().getColumnIndex(section, "Northing");
                int delayColumn = data.getSchema().addColumn(section, ColumnNames.delayTimeColumn(refractor), DataType.Double);
                int velocityColumn = data.getSchema().addColumn(section, ColumnNames.velocityColumn(refractor), DataType.Double);
                for (int index = 0; index < data.getTraceCount(); index++) {
                    DataRow row = data.getTrace(index).getRow();
                    solveAt(refractor, row.getDouble(eastColumn), row.getDouble(northColumn));
                    row.setDouble(delayColumn, weightedDelayTime);
                    row.setDouble(velocityColumn, weightedVelocity);
                }
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }
    //
    // Returns the first refractor whose interpolated offset range at this position contains the offset, or -9999.
    public int findRefractor(double px, double py, double offset) {
        // Numbers are tried in ascending order and both bounds are inclusive, so where
        // interpolated ranges overlap or touch, the lower number wins. Example: ranges 0-800 and
        // 800-2000 give refractor 1 at offset 800. Numbers with no entries are skipped without
        // solving.
        try {

            for (int refractor = 1; refractor <= getMaxRefractor(); refractor++) {
                if (hasRefractor(refractor)) {
                    solveAt(refractor, px, py);
                    if (offset >= weightedMinOffset && offset <= weightedMaxOffset) return refractor;
                }
            }
            //
            return -9999;

        } catch (Exception ex) {
            ErrorLogger.log(ex);
            return -9999;
        }
    }
    //
    // Refractor whose offset range contains the offset, or 0.
    //
    public int matchedLayer = 0;
    //
    // Layers around the offset, and the velocity, delay time and 2-way time interpolated between them.
    //
    public boolean aboveRange, belowRange;
    /**
     * Outputs of computeInterpolation, valid until its next call. layerAbove and layerBelow stay
     * -9999 when a layer matches, and both hold the same layer when the offset lies before the
     * first range or after the last.
     */
    public int layerAbove, layerBelow;
    public double interpFraction;
    public double interpVelocity, interpDelayTime;                                  // for this layer and position.
    public double interpTime;
    //
    public void computeInterpolation(double px, double py, double offset) {
        try {
            // Outputs are reset first, and each of the four early returns fills them. With no
            // entries at all, the loop does nothing: matchedLayer stays 0, layerAbove and
            // layerBelow stay -9999, and interpFraction and the interp values keep whatever an
            // earlier call left.
            aboveRange = false;
            belowRange = false;
            matchedLayer = 0;
            layerAbove = -9999;
            layerBelow = -9999;

            // Values of the last layer passed whose range ends below the offset. They start at
            // zero and are meaningful only once such a layer has been passed.
            double velocityAbove = 0.0;
            double delayTimeAbove = 0.0;
            double maxOffsetAbove = 0.0;

            for (int refractor = 1; refractor <= getMaxRefractor(); refractor++) {
                if (!hasRefractor(refractor)) continue;
                //
                solveAt(refractor, px, py);
                //
                interpVelocity = weightedVelocity;
                interpDelayTime = weightedDelayTime;
                interpTime = 2.0 * interpDelayTime + (1000.0 * offset / interpVelocity);

                if (offset >= weightedMinOffset && offset <= weightedMaxOffset) {
                    matchedLayer = refractor;
                    return;
                }
                //
                // Offsets closer than the first layer use the first layer.
                //
                if (refractor == 1 && offset <= weightedMinOffset) {
                    // Only refractor number 1 triggers this. An interpFraction of 1.0 puts all the
                    // weight on layerBelow in the blend formula used for gaps.
                    aboveRange = true;
                    layerAbove = 1;
                    layerBelow = 1;
                    interpFraction = 1.0;
                    return;
                }
                //
                // Handle far offsets, beyond the last layer.
                //
                if (refractor == getMaxRefractor() && offset > weightedMaxOffset) {
                    belowRange = true;
                    layerAbove = refractor;
                    layerBelow = refractor;
                    interpFraction = 1.0;
                    return;
                }
                //
                // This offset falls between layers, possibly in an uncovered zone.
                //
                if (offset <= weightedMinOffset) {
                    // Reached when the offset lies after the previous layer's end but before this
                    // layer's start, and the fraction is the offset's position across that gap.
                    // Example: previous end 800 with velocity 2000 and delay 10, this start 1000
                    // with 3000 and 30, offset 900. That gives fraction 0.5, velocity 2500, delay
                    // 20 and time 40 + 360 = 400. A gap of 0.1 or less keeps the fraction at 1,
                    // and layerAbove is refractor - 1 by number.
                    layerAbove = refractor - 1;
                    layerBelow = refractor;
                    //
                    double rangeAbove = offset - maxOffsetAbove;
                    double range = weightedMinOffset - maxOffsetAbove;
                    interpFraction = 1.0;
                    if (range > 0.1) {
                        interpFraction = rangeAbove / range;
                    }
                    //
                    interpVelocity = (1.0 - interpFraction) * velocityAbove + interpFraction * weightedVelocity;
                    interpDelayTime = (1.0 - interpFraction) * delayTimeAbove + interpFraction * weightedDelayTime;
                    interpTime = 2.0 * interpDelayTime + (1000.0 * offset / interpVelocity);
                    return;
                }
                //
                // We have not reached the requested offset.  Save the range of the previous layer in order to
                // interpolate if we reach the next layer before having a matching range.
                //
                velocityAbove = weightedVelocity;
                delayTimeAbove = weightedDelayTime;
                maxOffsetAbove = weightedMaxOffset;
            }

        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }
    //
    public double getMinVelocity(int refractor) throws Exception {
        // Smallest absolute apparent velocity, 1000 * offset span / time span, over this
        // refractor's entries at all locations. With no entries, vMin stays at Double.MAX_VALUE
        // and the 1e20 test throws. Errors are logged and rethrown to the caller.
        try {
            double vMin = Double.MAX_VALUE;

            for (BranchLocation location : branches) {
                for (BranchEntry entry : location.entries) {
                    if (refractor != entry.refractor) continue;
                    //
                    double deltaOffset = entry.maxOffset - entry.minOffset, deltaTime = entry.maxTime - entry.minTime;
                    vMin = Math.min(vMin, Math.abs(1000.0 * deltaOffset / deltaTime));
                }
            }
            //
            if (vMin > 1.0E20) throw new Exception("Branch not valid");
            return vMin;

        } catch (Exception ex) {
            ErrorLogger.log(ex);
            throw ex;
        }
    }
    //
    public double getMinOffset(int refractor) throws Exception {
        // Smallest minOffset among this refractor's entries at all locations. With no entries,
        // xMin stays at Double.MAX_VALUE and the 1e20 test throws; errors are logged and rethrown.
        try {
            double xMin = Double.MAX_VALUE;

            for (BranchLocation location : branches) {
                for (BranchEntry entry : location.entries) {
                    if (refractor == entry.refractor) xMin = Math.min(xMin, entry.minOffset);
                }
            }
            //
            if (xMin > 1.0E20) throw new Exception("Branch not valid");
            return xMin;

        } catch (Exception ex) {
            ErrorLogger.log(ex);
            throw ex;
        }
    }
    //
    public double getMaxOffset(int refractor) throws Exception {
        // Largest maxOffset among this refractor's entries across all locations. Errors are logged
        // and rethrown.
        try {
            double xMax = Double.MIN_VALUE ;

            for (BranchLocation location : branches) {
                for (BranchEntry entry : location.entries) {
                    if (refractor == entry.refractor) xMax = Math.max(xMax, entry.maxOffset);
                }
            }
            //
            if (xMax > 1.0E20) throw new Exception("Branch not valid");
            return xMax;

        } catch (Exception ex) {
            ErrorLogger.log(ex);
            throw ex;
        }
    }
    //
    // Apply static corrections for the specified refractor to the traces of the data set.
    //
    public boolean applyRefractorStatics(DataSet data, int refractor) {
        try {
            // Returns false without touching any statics when the refractor has no entries or the
            // data set is empty.
            if (!hasRefractor(refractor)) return false;
            if (data.getTraceCount() < 1) return false;
            //
            int shotEastColumn = data.getSchema().getColumnIndex("Shot", "Easting");
            int shotNorthColumn = data.getSchema().getColumnIndex("Shot", "Northing");
            //
            int recEastColumn = data.getSchema().getColumnIndex("Receiver", "Easting");
            int recNorthColumn = data.getSchema().getColumnIndex("Receiver", "Northing");
            //
            int offsetColumn = data.getSchema().getColumnIndex("Trace", "Offset");

            for (int index = 0; index < data.getTraceCount(); index++) {
                Trace trace = data.getTrace(index);
                //
                double offset = trace.getRow().getDouble(offsetColumn);
                double sx = trace.getRow().getDouble(shotEastColumn), sy = trace.getRow().getDouble(shotNorthColumn);
                double rx = trace.getRow().getDouble(recEastColumn), ry = trace.getRow().getDouble(recNorthColumn);
                //
                // Shot and receiver delay times plus the offset term at the mean of both velocities.
                //
                solveAt(refractor, sx, sy);
                double velocity1 = weightedVelocity;
                double delayTime =  weightedDelayTime;
                //
                solveAt(refractor, rx, ry);
                double velocity2 = weightedVelocity;
                delayTime += weightedDelayTime;
                //
                double velocity = 0.5 * (velocity1 + velocity2);
                float delta = (float) (delayTime + 1000.0 * offset / velocity);
                trace.getStatics().setShift(-delta);
            }

            return true;

        } catch (Exception ex) {
            ErrorLogger.log(ex);
            return false;
        }
    }
    /**
     * Selects which solveAt result getResultTable stores per point. OffsetRange is
     * weightedMaxOffset - weightedMinOffset and InterpolatedV0 is weightedInterpV0.
     */
    public enum ResultField {
        Velocity,
        DelayTime,
        MinOffset,
        MaxOffset,
        OffsetRange,
        InterpolatedV0,
    }
    //
    // This routine returns a PointSeries with one entry for each row of the shot and receiver tables that is not
    // killed, holding x,y and a field value interpolated at the location.
    //
    public PointSeries getResultTable(ResultField field, int refractor) {
        try {
            //
            if (!hasRefractor(refractor)) return null;
            DataTable mapTable = null;
            //
            // The number of rows in the output series is the total number of rows in the shot and receiver
            // tables, minus any killed records.
            //
            int pointCount = 0;
            // The first pass counts non-killed rows of the shot table, then the receiver table, so
            // the series is allocated at its final size. The second pass must visit the same rows
            // in the same order, so both tables must stay unchanged between the passes.
            for (int loop = 0; loop <= 1; loop++) {
                mapTable = RefractionProject.getInstance().getShotTable();
                if (loop == 1) mapTable = RefractionProject.getInstance().getReceiverTable();
                int killedColumn = mapTable.getColumnIndex("Killed");
                //
                for (int row = 0; row < mapTable.getRowCount(); row++) {
                    if (mapTable.getBoolean(row, killedColumn)) continue;
                    pointCount++;
                }
            }
            //
            if (pointCount < 1) return null;
            //
            PointSeries output = new PointSeries();
            output.allocate(pointCount);
            //
            int outputRow = 0;
            for (int loop = 0; loop <= 1; loop++) {
                mapTable = RefractionProject.getInstance().getShotTable();
                if (loop == 1) mapTable = RefractionProject.getInstance().getReceiverTable();
                //
                int killedColumn = mapTable.getColumnIndex("Killed");
                int eastColumn = mapTable.getColumnIndex("Easting");
                int northColumn = mapTable.getColumnIndex("Northing");
                //
                for (int index = 0; index < mapTable.getRowCount(); index++) {
                    if (mapTable.getBoolean(index, killedColumn)) continue;
                    //
                    double px = mapTable.getDouble(index, eastColumn);
                    double py = mapTable.getDouble(index, northColumn);
                    //
                    solveAt(refractor, px, py);
                    //
                    output.setX(outputRow, px);
                    output.setY(outputRow, py);
                    //
                    if (field == ResultField.InterpolatedV0) output.setValue(outputRow, weightedInterpV0);
                    if (field == ResultField.DelayTime) output.setValue(outputRow, weightedDelayTime);
                    if (field == ResultField.Velocity) output.setValue(outputRow, weightedVelocity);
                    if (field == ResultField.MinOffset) output.setValue(outputRow, weightedMinOffset);
                    if (field == ResultField.MaxOffset) output.setValue(outputRow, weightedMaxOffset);
                    if (field == ResultField.OffsetRange) output.setValue(outputRow, (weightedMaxOffset - weightedMinOffset));
                    //
                    outputRow++;
                }
            }
            return output;

        } catch (Exception ex) {
            ErrorLogger.log(ex);
            return null;
        }
    }



    // =============================================================================================================
    // Graphical Utilities
    // =============================================================================================================
    //
    // Results of fit to a refractor.
    //
    public boolean solved = false;
    /**
     * solved is true only after the last solveAt found entries for solvedRefractor, and the
     * weighted fields below belong to that call.
     */
    public int solvedRefractor = 0;
    //
    public double weightedMinOffset = 0.0;
    /**
     * Output of the most recent solveAt, shared by every method that calls it. Read them before
     * the next call, which resets them to zero.
     */
    public double weightedMaxOffset = 0.0;
    public double weightedVelocity = 0.0;
    public double weightedDelayTime = 0.0;
    public double weightedInterpV0 = 0.0;
    //
    public boolean solveAt(int refractor, double px, double py) {
        try {
            solved = false;
            solvedRefractor = refractor;
            //
            double weightSumAll = 1e-80;
            double weightSumThis = 1e-80;
            //
            weightedMinOffset = 0.0;
            weightedMaxOffset = 0.0;
            weightedVelocity = 0.0;
            weightedDelayTime = 0.0;
            weightedInterpV0 = 0.0;
            //
            for (BranchLocation location : branches) {
                for (BranchEntry entry : location.entries) {
                    //
                    // V0 is taken from the entries of layer 1.
                    //
                    if (entry.refractor == 1) {
                        //
                        double dx = px - location.locationX, dy = py - location.locationY;
                        // The weight is 1e10 / (1 + squared distance): about 999900 at distance
                        // 100 and 1e10 at distance 0, squared under InverseFourth. The 1e10 scale
                        // cancels in the final division.
                        double weight = (1.0E10 / (1.0 + dx * dx + dy * dy));
                        if (interpMethod == InterpMethod.InverseFourth) weight *= weight;
                        //
                        weightSumAll += weight;
                        //
                        double velocity =  1000.0 *  entry.minOffset / entry.minTime;
                        // Each refractor-1 entry adds the slope from the origin to its first
                        // point, 1000 * minOffset / minTime. V0 is thus a weighted mean of that
                        // slope on every call, whatever refractor is requested, and it stays 0
                        // when no refractor-1 entry exists.
                        weightedInterpV0 += velocity * weight;
                    }
                    //
                    if (refractor != entry.refractor) continue;
                    //
                    // Interpolate the branch properties for this refractor at px, py.
                    //
                    double dx = px - location.locationX, dy = py - location.locationY;
                    double weight = (1.0E10 / (1.0 + dx * dx + dy * dy));
                    if (interpMethod == InterpMethod.InverseFourth) weight *= weight;
                    //
                    weightSumThis += weight;
                    //
                    weightedMinOffset += weight * entry.minOffset;
                    weightedMaxOffset += weight * entry.maxOffset;
                    //
                    double velocity =  1000.0 * (entry.maxOffset - entry.minOffset) / (entry.maxTime - entry.minTime);
                    // Each entry becomes a velocity and a delay time taken from its line. Example:
                    // min 100 at 60 and max 500 at 140 give velocity 1000 * 400 / 80 = 5000 and
                    // delay 0.5 * (60 - 20) = 20. This inverts the loaders' time = 2 * delay +
                    // 1000 * offset / velocity, and these values, not the end times, are what is
                    // averaged.
                    double delayTime = 0.5 * (entry.minTime - 1000.0 * entry.minOffset / velocity);
                    //
                    weightedVelocity += weight * velocity;
                    weightedDelayTime += weight * delayTime;
                }
            }
            //
            if (weightSumThis < 1.0E-19) return false;
            //
            weightedMinOffset /= weightSumThis;
            weightedMaxOffset /= weightSumThis;
            weightedVelocity /= weightSumThis;
            weightedDelayTime /= weightSumThis;
            //
            weightedInterpV0 /= weightSumAll;
            //
            solved = true;
            return true;

        } catch (Exception ex) {
            ErrorLogger.log(ex);
            return false;
        }
    }
    //
    public void removeEmptyLocations() {
        try {
            // Walks backwards so removing an index does not shift locations not yet visited. The
            // selected location is kept even when empty, so a location just added by a click
            // survives until it gets entries. Listeners are notified once, and only when something
            // was removed.
            boolean removed = false;
            //
            for (int index = branches.size() - 1; index >= 0; index--) {
                BranchLocation location = branches.get(index);
                if (location == selectedLocation) continue;
                //
                if (location.entries.size() < 1) {
                    branches.remove(index);
                    removed = true;
                }
            }
            //
            if (removed) notifyListeners(this, null);
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }
    //
    // For visual feedback, this calculates the properties of each branch at selectedLocation, given
    // the branches defined at the other locations, weighted by inverse distance (or its square).
    //
    public void updateFittedBranches() {
        try {
            // Does nothing without a selection; otherwise fittedEntries is rebuilt from scratch.
            if (selectedLocation == null) return;
            //
            selectedLocation.fittedEntries.clear();
            //
            double x = selectedLocation.locationX;
            double y = selectedLocation.locationY;
            //
            int maxRefractor = getMaxRefractor();
            for (int refractor = 1; refractor <= maxRefractor; refractor++) {
                //
                int fitCount = 0;
                double sumTMin = 0.0, sumTMax = 0.0, sumXMin = 0.0, sumXMax;
                sumXMax = 0.0;
                double wSum = 1e-80;

                for (BranchLocation location : branches) {
                    // The selected location is left out, so its fitted entries show what the other
                    // locations alone predict there.
                    if (location == selectedLocation) continue;
                    double dx = x - location.locationX, dy = y - location.locationY;
                    // dist2 holds 1e10 / sqrt(1 + squared distance), an inverse-distance weight
                    // that InverseFourth squares, one power weaker than solveAt's weights.
                    // Example: locations about 100 and 300 away weigh 1e8 and 3.3e7, so the nearer
                    // one gets three quarters of the total. Min offsets of 100 and 200 then
                    // average to 125.
                    double dist2 = (1.0E10 / Math.sqrt(1.0 + dx * dx + dy * dy));
                    if (interpMethod == InterpMethod.InverseFourth) dist2 *= dist2;
                    //
                    for (BranchEntry entry : location.entries) {
                        if (entry.refractor != refractor) continue;
                        //
                        fitCount++;
                        wSum += dist2;
                        sumXMin += dist2 * entry.minOffset;
                        sumXMax += dist2 * entry.maxOffset;
                        sumTMin += dist2 * entry.minTime;
                        sumTMax += dist2 * entry.maxTime;
                    }
                }
                // A refractor with no entry at any other location gets no fitted entry.
                if (fitCount < 1) continue;
                //
                BranchEntry entry = new BranchEntry();
                entry.refractor = refractor;
                //
                entry.minOffset = sumXMin / wSum;
                entry.maxOffset = sumXMax / wSum;
                entry.minTime = sumTMin / wSum;
                entry.maxTime = sumTMax / wSum;
                //
                selectedLocation.fittedEntries.add(entry);
            }

        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }
    //
    public boolean hasRefractor(int refractor) {
        try {
            // True if any location holds an entry of this refractor. Fitted entries are not
            // searched.
            for (BranchLocation location : branches) {
                for (BranchEntry entry : location.entries) {
                    if (refractor == entry.refractor) return true;
                }
            }
            return false;

        } catch (Exception ex) {
            ErrorLogger.log(ex);
            return false;
        }
    }
    //
    public int getMaxRefractor() {
        try {
            // Highest refractor number in any entry, or 0 when there are none, so every 1-to-max
            // loop in this class then runs zero times. Numbers below the maximum may have no
            // entries, which is why several loops call hasRefractor first.
            int max = 0;
            for (BranchLocation location : branches) {
                for (BranchEntry entry : location.entries) {
                    max = Math.max(max, entry.refractor);
                }
            }
            //
            return max;
        } catch (Exception ex) {
            ErrorLogger.log(ex);
            return 0;
        }
    }
    // Branches are numbered from 1, so the count is the highest refractor number in use.
    public int getBranchCount() {
        return getMaxRefractor();
    }
    //
    public void setRefractorRange(int refractor, double offMin, double offMax) {
        try {
            // Applies setRange to this refractor's entries at every location. Each entry keeps its
            // own line, so times are recomputed per location, and ranges of width 1 or less change
            // nothing.
            for (BranchLocation location : branches) {
                for (BranchEntry entry : location.entries) {
                    if (entry.refractor == refractor) entry.setRange(offMin, offMax);
                }
            }

        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }
    //
    // Set or add the entry for a refractor at the selected location.
    //
    public void setBranchEntry(int refractor, double minOffset, double maxOffset, double minTime, double maxTime) {
        try {
            // Needs a selection and a refractor number of at least 1. An existing entry for the
            // refractor is overwritten in place (the last one if several match); otherwise a new
            // entry is appended without sorting. Listeners are notified after all five fields are
            // set.
            if (selectedLocation == null) return;
            if (refractor < 1) return;
            //
            BranchEntry entry = null;
            for (BranchEntry inEntry : selectedLocation.entries) {
                if (inEntry.refractor == refractor) entry = inEntry;
            }
            //
            if (entry == null) {
                entry = new BranchEntry();
                selectedLocation.entries.add(entry);
            }
            //
            entry.refractor = refractor;
            entry.minOffset = minOffset;
            entry.maxOffset = maxOffset;
            entry.minTime = minTime;
            entry.maxTime = maxTime;
            //
            notifyListeners(this, null);

        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }
    //
    // Find the closest position marker, if it is within 3000 pixels, and destroy it.
    //
    public void removeNearestLocation(int x, int y) {
        try {
            // Clears the selection, then removes the location with the smallest Manhattan pixel
            // distance from the click, if below 3000. Distances use the pixelX and pixelY last set
            // by drawLocations or selectOrAddLocation.
            selectedLocation = null;
            int closeIndex = -1;
            int distance = 3000;
            //
            for (int index = 0; index < branches.size(); index++) {
                BranchLocation location = branches.get(index);
                int dist = Math.abs(x - location.pixelX) + Math.abs(y - location.pixelY);
                if (dist < distance) {
                    distance = dist;
                    closeIndex = index;
                }
            }
            if (closeIndex >= 0) {
                branches.remove(closeIndex);
                notifyListeners(this, null);
            }
            notifyListeners(this, null);

        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }
    //
    public void clearBranches() {
        try {
            // Removes every location and notifies listeners.
            branches.clear();
            notifyListeners(this, null);
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }
    //
    public void clearSelection() {
        selectedLocation = null;
    }
    //
    public void selectLocation(double px, double py, double radius) {
        try {
            // Picks the location nearest to px, py in map units by Manhattan distance below
            // radius. Shrinking radius to each hit keeps the nearest one. Without a hit, a new
            // empty location is created at px, py and selected.
            selectedLocation = null;
            for (BranchLocation location : branches) {
                double dist = Math.abs(px - location.locationX) + Math.abs(py - location.locationY);
                if (dist < radius) {
                    radius = dist;
                    selectedLocation = location;
                }
            }

            //
            if (selectedLocation == null) {
                selectedLocation = new BranchLocation();
                selectedLocation.locationX = px;
                selectedLocation.locationY = py;
                branches.add(selectedLocation);
                System.out.println("selectLocation_Coords, added location");
                this.notifyListeners(this, null);
            }
            //
            removeEmptyLocations();
            // The selection is set before removeEmptyLocations runs, so a new empty location is
            // spared while other empty ones are dropped. Fitted entries are then rebuilt for the
            // selected location.
            updateFittedBranches();

        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }
    //
    // Print the pixel and world distances from a mouse position to each location.
    //
    public void logDistances(int x, int y, double px, double py) {
        try {
            // Writes each location's Manhattan pixel distance and world distance from the mouse to
            // standard output. The selection is cleared first.
            selectedLocation = null;

            for (BranchLocation location : branches) {
                int pixelDist = Math.abs(x - location.pixelX) + Math.abs(y - location.pixelY);
                double worldDist = Math.abs(px - location.locationX) + Math.abs(py - location.locationY);
                //
                System.out.println(" ");
                String message = String.format("Mouse = %d, %d  Location = %d, %d", x , y, location.pixelX,  location.pixelY );
                System.out.println(message);
                message = String.format("Pixel dist = %d   World dist = %f", pixelDist, (float) worldDist);
                System.out.println(message);
            }

         } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }
    //
    // Select the location within 25 pixels; if there is none, add one at px, py.
    // This is called to process mouse clicks in the map, so they are specified both as pixels and map coordinates.
    //
    public void selectOrAddLocation(int x, int y, double px, double py, boolean snapToPixels) {
        try {
            // Matching uses Manhattan pixel distance below 25 against the cached pixel positions,
            // so it depends on the map having been drawn with the current view. The nearest match
            // wins.
            selectedLocation = null;

            int dist = 25;

            for (BranchLocation location : branches) {
                int pixelDist = Math.abs(x - location.pixelX) + Math.abs(y - location.pixelY);
                if (pixelDist < dist) {
                    dist = pixelDist;
                    selectedLocation = location;
                }
            }
            //
            // If snapToPixels is true the selected location is moved to the new position.
            //
            if (selectedLocation != null && snapToPixels) {
                // Snapping moves the picked location to the click in both pixel and map
                // coordinates, so its entries now apply at the new position.
                selectedLocation.pixelX = x;
                selectedLocation.pixelY = y;
                selectedLocation.locationX = px;
                selectedLocation.locationY = py;
         }
            //
            if (selectedLocation == null) {
                // A new location takes its pixel position from the click, so it can be picked
                // again before the next map repaint.
                selectedLocation = new BranchLocation();
                selectedLocation.pixelX = x;
                selectedLocation.pixelY = y;
                selectedLocation.locationX = px;
                selectedLocation.locationY = py;
                branches.add(selectedLocation);
                System.out.println("selectLocation, added location");
                this.notifyListeners(this, null);
            }
            //
            removeEmptyLocations();
            // The fit is rebuilt after empty locations are pruned, so the removed locations do not
            // take part in it.
            updateFittedBranches();

        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }
    //
    // Validation looks for branch entry overlaps.
    //
    public boolean valid = true;
    public String validationMessage = "";
    //
    public boolean validate() {
        try {
            // Sorts each location's entries by refractor, then flags any neighbouring pair where
            // the lower refractor's range ends past the next one's start. Ranges that only touch,
            // such as 0-800 then 800-2000, pass. validationMessage is written only on failure, and
            // the sort reorders the stored entries.
            valid = true;

            for (BranchLocation location : branches) {
                location.sortEntries();
                //
                for (int index = 1; index < location.entries.size(); index++) {
                    BranchEntry above = location.entries.get(index - 1);
                    BranchEntry below = location.entries.get(index);
                    if (above.maxOffset > below.minOffset) {
                        valid = false;
                        validationMessage = "Overlapping branch offset ranges";
                    }
                }
            }
            //
            return valid;

        } catch (Exception ex) {
            ErrorLogger.log(ex);
            return false;
        }
    }



    // =============================================================================================================
    // XML Documents
    // =============================================================================================================

    //
    // Recall the branch locations from xml.
    //
    public void loadXml(Element element) throws Exception {
        try {
            // Any InterpMethod value other than InverseFourth, compared ignoring case, selects
            // InverseSquare.
            String value = XmlUtil.getString(element, "InterpMethod", "InverseSquare");
            if (value.equalsIgnoreCase("InverseFourth")) interpMethod = InterpMethod.InverseFourth;
            else interpMethod = InterpMethod.InverseSquare;
            //
            showKill = XmlUtil.getBoolean(element, "ShowKill", true);
            killRadius = XmlUtil.getDouble(element, "KillRadius", 40.0);
            //
            branches.clear();

            for (Element LocationElement : (ArrayList<Element>) (ArrayList) XmlUtil.getChildElements(element, LOCATION_TAG)) {
                // Each location and entry is added to the list before its attributes are parsed. A
                // malformed number therefore leaves a partly filled list behind when the exception
                // is rethrown.
                BranchLocation location = new BranchLocation();
                branches.add(location);

                location.locationX = Double.parseDouble(LocationElement.getAttribute(X_TAG));
                location.locationY = Double.parseDouble(LocationElement.getAttribute(Y_TAG));

                for (Element EntryElement : (ArrayList<Element>) (ArrayList) XmlUtil.getChildElements(LocationElement, ENTRY_TAG)) {
                    BranchEntry entry = new BranchEntry();
                    location.entries.add(entry);

                    entry.refractor = Integer.parseInt(EntryElement.getAttribute(REFRACTOR_TAG));
                    entry.minOffset = Double.parseDouble(EntryElement.getAttribute(MIN_OFFSET_TAG));
                    entry.maxOffset = Double.parseDouble(EntryElement.getAttribute(MAX_OFFSET_TAG));
                    entry.minTime = Double.parseDouble(EntryElement.getAttribute(TIME_AT_MIN_OFFSET_TAG));
                    entry.maxTime = Double.parseDouble(EntryElement.getAttribute(TIME_AT_MAX_OFFSET_TAG));
                }
            }
            //
            removeEmptyLocations();

        } catch (Exception ex) {
            ErrorLogger.log(ex);
            throw ex;
        }
    }
    //
    public void saveXml(Element element) throws Exception {
        try {
            // Entries are sorted by refractor before they are written, which also reorders them in
            // memory. Locations keep their list order.
            if (interpMethod == InterpMethod.InverseFourth) {
                element.setAttribute("InterpMethod", "InverseFourth");
            } else {
                element.setAttribute("InterpMethod", "InverseSquare");
            }
            //
            XmlUtil.setBoolean(element, "ShowKill", showKill);
            element.setAttribute("KillRadius", Double.toString(killRadius));
            //
            for (BranchLocation location : branches) {
                location.sortEntries();
                Element LocationElement = element.getOwnerDocument().createElement(LOCATION_TAG);
                LocationElement.setAttribute(X_TAG, NumberFormatter.format(location.locationX, 1));
                LocationElement.setAttribute(Y_TAG, NumberFormatter.format(location.locationY, 1));
                element.appendChild(LocationElement);

                for (BranchEntry entry : location.entries) {
                    Element EntryElement = element.getOwnerDocument().createElement(ENTRY_TAG);
                    EntryElement.setAttribute(REFRACTOR_TAG, Integer.toString(entry.refractor));
                    EntryElement.setAttribute(MIN_OFFSET_TAG, NumberFormatter.format(entry.minOffset, 1));
                    EntryElement.setAttribute(MAX_OFFSET_TAG, NumberFormatter.format(entry.maxOffset, 1));
                    EntryElement.setAttribute(TIME_AT_MIN_OFFSET_TAG, NumberFormatter.format(entry.minTime, 1));
                    EntryElement.setAttribute(TIME_AT_MAX_OFFSET_TAG, NumberFormatter.format(entry.maxTime, 1));
                    LocationElement.appendChild(EntryElement);
                }
            }

        } catch (Exception ex) {
            ErrorLogger.log(ex);
            throw ex;
        }
    }

    // =============================================================================================================
    // Import User-Defined Branch Positions
    // =============================================================================================================

    //
    // Read a list of branch positions, each with branches given by layer, offset range, delay time and velocity.
    //
    public void loadBranchPositions(Element parentElement) throws Exception {
        try {
            // Uses a different layout from loadXml: BranchPosition and Branch elements with Layer,
            // MinOffset, MaxOffset, DelayTime and Velocity attributes. Existing locations are
            // cleared first.
            branches.clear();

            for (Element PositionElement : (ArrayList<Element>) (ArrayList) XmlUtil.getChildElements(parentElement, "BranchPosition")) {
                BranchLocation location = new BranchLocation();
                branches.add(location);

                double locationX = Double.parseDouble(PositionElement.getAttribute("X"));
                double locationY = Double.parseDouble(PositionElement.getAttribute("Y"));
                location.locationX = locationX;
                location.locationY = locationY;

                for (Element BranchElement : (ArrayList<Element>) (ArrayList) XmlUtil.getChildElements(PositionElement, "Branch")) {
                    BranchEntry entry = new BranchEntry();
                    location.entries.add(entry);

                    entry.refractor = Integer.parseInt(BranchElement.getAttribute("Layer"));
                    //
                    double minOffset = Double.parseDouble(BranchElement.getAttribute("MinOffset"));
                    double maxOffset = Double.parseDouble(BranchElement.getAttribute("MaxOffset"));
                    double delayTime = Double.parseDouble(BranchElement.getAttribute("DelayTime"));
                    double velocity = Double.parseDouble(BranchElement.getAttribute("Velocity"));

                    entry.minOffset = minOffset;
                    entry.maxOffset = maxOffset;
                    // End times come from time = 2 * delay + 1000 * offset / velocity. Delay 20
                    // and velocity 5000 give 60 at offset 100 and 140 at offset 500, and solveAt
                    // turns these back into the same delay and velocity.
                    entry.minTime = 2.0 * delayTime + 1000.0 * minOffset / velocity;
                    entry.maxTime = 2.0 * delayTime + 1000.0 * maxOffset / velocity;
                }
            }
            removeEmptyLocations();

        } catch (Exception ex) {
            ErrorLogger.log(ex);
            throw ex;
        }
    }
    //
    // Import a CSV file of branch assignments with 8 columns per line.
    // Entries are grouped into locations on a 3 m grid, so order does not matter.
    //
    public void loadCsv(String fileName) {
        try {
            // A missing file leaves the branches untouched; otherwise they are cleared first. Any
            // malformed line, a header included, ends the load with the exception logged and the
            // list left empty, because branches is replaced only after the last line.
            if (!FileUtils.exists(fileName)) return;
            branches.clear();
            //
            try (BufferedReader reader = new BufferedReader(new FileReader(fileName))) {
            String textLine = reader.readLine();
            //
            final double grid = 3.0;
            SpatialGrid locations = new SpatialGrid();
            //
            while (textLine != null) {
                ArrayList<String> columns = NumberFormatter.tokenize(textLine, false);
                //
                if (columns.size() != 8) {
                    throw new Exception("Branch assignment CSV must have 8 columns");
                }
                // Column order: row, x, y, refractor, min offset, max offset, velocity, delay
                // time. The row number is parsed but not stored.
                int row = Integer.parseInt(columns.get(0).trim());
                double px = Double.parseDouble(columns.get(1));
                double py = Double.parseDouble(columns.get(2));
                int refractor = Integer.parseInt(columns.get(3).trim());
                double xMin = Double.parseDouble(columns.get(4));
                double xMax = Double.parseDouble(columns.get(5));
                double velocity = Double.parseDouble(columns.get(6));
                double delayTime = Double.parseDouble(columns.get(7));
                //
                // Is there a BranchLocation in the same 3 m grid cell as this row?
                //
                int gridX = (int) (px / grid);
                int gridY = (int) (py / grid);
                //
                if (locations.contains(gridX, gridY)) {
                    //
                    // Add this entry to the BranchLocation in that cell.
                    //
                    BranchLocation branch = (BranchLocation) locations.get(gridX, gridY);
                    //
                    BranchEntry entry = new BranchEntry();
                    entry.refractor = refractor;
                    entry.minOffset = xMin;
                    entry.maxOffset = xMax;
                    // End times are rebuilt from delay and velocity as in loadBranchPositions.
                    entry.minTime = 2.0 * delayTime + 1000.0 * xMin / velocity;
                    entry.maxTime = 2.0 * delayTime + 1000.0 * xMax / velocity;
                    branch.entries.add(entry);
                } else {
                    //
                    // Create a new BranchLocation with this entry in it.
                    //
                    BranchLocation branch = new BranchLocation();
                    branch.locationX = px;
                    branch.locationY = py;
                    //
                    BranchEntry entry = new BranchEntry();
                    entry.refractor = refractor;
                    entry.minOffset = xMin;
                    entry.maxOffset = xMax;
                    entry.minTime = 2.0 * delayTime + 1000.0 * xMin / velocity;
                    entry.maxTime = 2.0 * delayTime + 1000.0 * xMax / velocity;
                    branch.entries.add(entry);
                    //
                    locations.put(branch, gridX, gridY);
                }
                textLine = reader.readLine();
            }
            //
            // All lines have been processed.
            //
            branches = locations.values();
            // The list is replaced by the grid's locations, so their order is whatever
            // SpatialGrid.values() returns, not the file order.
            removeEmptyLocations();
            }

        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }
    //
    // Save the current branch positions in CSV format.
    // There will be one row for each entry at each location.
    //
    public void saveCsv(String fileName) {
        try {
            // Writes one line per entry, in the column order that loadCsv and loadGroupedCsv read.
            // All entries of a location share a group number, starting at 1000, so loadGroupedCsv
            // rebuilds the same grouping.
            BufferedWriter writer = new BufferedWriter(new FileWriter(fileName));
            int position = 999;
            //
            for (BranchLocation branch : branches) {
                position ++;
                //
                for (BranchEntry entry : branch.entries) {
                    writer.write(Integer.toString(position));
                    writer.write(", ");
                    writer.write(Double.toString(branch.locationX));
                    writer.write(", ");
                    writer.write(Double.toString(branch.locationY));
                    writer.write(", ");
                    writer.write(Integer.toString(entry.refractor));
                    writer.write(", ");
                    writer.write(Double.toString(entry.minOffset));
                    writer.write(", ");
                    writer.write(Double.toString(entry.maxOffset));
                    writer.write(", ");
                    //
                    double velocity = 1000.0 * (entry.maxOffset - entry.minOffset) / (entry.maxTime - entry.minTime);
                    // Velocity and delay are derived from the stored line as in solveAt. A save
                    // followed by a load rebuilds the same end times, apart from floating-point
                    // rounding.
                    double delayTime = 0.5 * (entry.minTime - 1000.0 * entry.minOffset / velocity);
                    //
                    writer.write(Double.toString(velocity));
                    writer.write(", ");
                    writer.write(Double.toString(delayTime));
                    writer.newLine();
                }
            }
            writer.flush();
            writer.close();

        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }
    //
    // This loads a file with entries grouped by location.
    // Column 0 is a group number.  Consecutive lines with the same group number belong to the same
    // location.  Layer number is in column 3.
    //
    public void loadGroupedCsv(String fileName) {
        try {
            // A missing file leaves the branches untouched. Lines join a location only while
            // consecutive lines share the column-0 number, so a number that returns later starts a
            // separate location. Column count is not checked, and a failing line stops the load
            // while keeping the locations read so far.
            if (!FileUtils.exists(fileName)) return;
            branches.clear();
            //
            try (BufferedReader reader = new BufferedReader(new FileReader(fileName))) {
            String textLine = reader.readLine();
            //
            int groupIndex = -9999;
            BranchLocation branch = null;
            //
            while (textLine != null) {
                ArrayList<String> columns = NumberFormatter.tokenize(textLine, false);
                //
                int index = Integer.valueOf(columns.get(0));
                double px = Double.valueOf(columns.get(1));
                double py = Double.valueOf(columns.get(2));
                // Adding 0.01 before truncating turns a stored 2.0, or 1.995, into 2 rather than
                // dropping to 1.
                int refractor = (int) (0.01 + Double.valueOf(columns.get(3)));
                double xMin = Double.valueOf(columns.get(4));
                double xMax = Double.valueOf(columns.get(5));
                double velocity = Double.valueOf(columns.get(6));
                double delayTime = Double.valueOf(columns.get(7));
                //
                if (index != groupIndex) {
                    groupIndex = index;
                    //
                    branch = new BranchLocation();
                    branch.locationX = px;
                    branch.locationY = py;
                    branches.add(branch);
                }
                //
                BranchEntry entry = new BranchEntry();
                entry.refractor = refractor;
                entry.minOffset = xMin;
                entry.maxOffset = xMax;
                entry.minTime = 2.0 * delayTime + 1000.0 * xMin / velocity;
                entry.maxTime = 2.0 * delayTime + 1000.0 * xMax / velocity;
                branch.entries.add(entry);
                textLine = reader.readLine();
            }
            }

        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }
    //
    // Load a branch positions XML file.
    //
    public void loadBranchPositionsFile(String fileName) {
        try {
            // Reads the document's first child as the root element. Read and parse failures are
            // logged, not thrown, unlike in loadBranchPositions.
            if (!FileUtils.exists(fileName)) return;
            //
            Document document = XmlUtil.readDocument(fileName);
            loadBranchPositions((Element) document.getFirstChild());

        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }
    //
    public void loadXmlFile(String fileName) {
        try {
            // Same pattern as loadBranchPositionsFile. Failures from loadXml are logged here
            // rather than reaching the caller.
            if (!FileUtils.exists(fileName)) return;
            //
            Document document = XmlUtil.readDocument(fileName);
            loadXml((Element) document.getFirstChild());

        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * Builds a new document with a RefractorBranch root, fills it through saveXml and writes it.
     * Failures are logged and rethrown.
     */
    public void saveXmlFile(String fileName) throws Exception {
        try {
            Document document = XmlUtil.newDocument();
            Element element = document.createElement("RefractorBranch");
            document.appendChild(element);
            //
            saveXml(element);
            XmlUtil.writeDocument(document, fileName);

        } catch (Exception ex) {
            ErrorLogger.log(ex);
            throw ex;
        }
    }



   @Override
    public boolean isVisible(int index) {
        return false;
    }

    @Override
    public int getLayer(int index) {
        return 1;
    }

   /**
    * Branches are drawn only when a location is selected, but the instruction box is drawn on
    * every call. Each defined entry gets a translucent kill band, then two full-height vertical
    * lines at its offsets and the sloped line between its end times.
    */
   protected void drawRefractors(PaintContext paintContext, Object Plot_Type ) {

        try {
            ViewTransform viewTransform = paintContext.transform;
            Graphics2D graphics = paintContext.graphics;
            //

            double pixelCoef = viewTransform.getXScale(), pixelCoef0 = viewTransform.getXOffset();
            double timeCoef = viewTransform.getYScale(), timeCoef0 = viewTransform.getYOffset();
            int rightX = viewTransform.getScreenWidth();
            int bottomY = viewTransform.getScreenHeight();
            //
            // Draw branches for the current location, if any, each one different color.
            //
            if (selectedLocation != null) {

                //
                for (BranchEntry entry : selectedLocation.entries) {

                    double minTime = entry.minTime;
                    double maxTime = entry.maxTime;
                    // These are display-only adjustments. With the default reference velocity of
                    // 100, an end at offset 100 and time 60 is drawn at 60 - 1000 = -940.
                    // ignoreDelayTimes then sets both ends to zero, overriding that correction.
                    if (useOffsetCorrection) {
                        minTime -= 1000.0 * entry.minOffset / referenceVelocity;
                        maxTime -= 1000.0 * entry.maxOffset / referenceVelocity;
                    }
                    if (this.ignoreDelayTimes) {
                        minTime = 0.0;
                        maxTime = 0.0;
                    }
                    //
                    // Draw the kill region behind the lines.
                    //
                    if (showKill) {
                        graphics.setColor(killColor);
                        //
                        xPoints[0] = viewTransform.toPixelX(entry.minOffset);
                        yPoints[0] = viewTransform.toPixelY(minTime + killRadius);
                        //
                        xPoints[1] = viewTransform.toPixelX(entry.minOffset);
                        yPoints[1] =  viewTransform.toPixelY(minTime - killRadius);
                        //
                        xPoints[2] = viewTransform.toPixelX(entry.maxOffset);
                        yPoints[2] = viewTransform.toPixelY(maxTime - killRadius);
                        //
                        xPoints[3] = viewTransform.toPixelX(entry.maxOffset);
                        yPoints[3] =  viewTransform.toPixelY(maxTime + killRadius);
                        //
                        graphics.setColor(killColor);
                        graphics.fillPolygon(xPoints, yPoints, 4);
                    }
                    graphics.setColor(ColorPalette.getOpaqueColor(entry.refractor));
                    graphics.setStroke(StrokePalette.mediumStroke);
                    //
                    int bottomMinY = (int) (timeCoef * minTime + timeCoef0);
                    int bottomMaxY = (int) (timeCoef * maxTime + timeCoef0);
                    //
                    int leftMinX = (int) (pixelCoef * entry.minOffset + pixelCoef0);
                    int rightMaxX = (int) (pixelCoef * entry.maxOffset + pixelCoef0);
                    //
                    graphics.drawLine(leftMinX, 0, leftMinX, bottomY);
                    graphics.drawLine(rightMaxX, 0, rightMaxX, bottomY);
                    graphics.drawLine(leftMinX, bottomMinY, rightMaxX, bottomMaxY);
                }
                //
                // Draw the interpolated entry of each layer that does not exist at the current location.
                //
                for (BranchEntry entry : selectedLocation.fittedEntries) {
                    // Fitted entries are drawn dashed and without a kill band, only for refractors
                    // the selected location lacks, so a defined branch never has its interpolation
                    // drawn over it.
                    if (selectedLocation.hasRefractor(entry.refractor)) continue;
                    //
                    graphics.setColor(ColorPalette.getOpaqueColor(entry.refractor));
                    graphics.setStroke(StrokePalette.dashedHeavyStroke);
                    //
                    double minTime = entry.minTime;
                    double maxTime = entry.maxTime;
                    //
                    if (useOffsetCorrection) {
                        minTime -= 1000.0 * entry.minOffset / referenceVelocity;
                        maxTime -= 1000.0 * entry.maxOffset / referenceVelocity;
                    }
                    if (this.ignoreDelayTimes) {
                        minTime = 0.0;
                        maxTime = 0.0;
                    }
                    //
                    int bottomMinY = (int) (timeCoef * minTime + timeCoef0);
                    int bottomMaxY = (int) (timeCoef * maxTime + timeCoef0);
                    //
                    int leftMinX = (int) (pixelCoef * entry.minOffset + pixelCoef0);
                    int rightMaxX = (int) (pixelCoef * entry.maxOffset + pixelCoef0);
                    //
                    graphics.drawLine(leftMinX, 0, leftMinX, bottomY);
                    graphics.drawLine(rightMaxX, 0, rightMaxX, bottomY);
                    graphics.drawLine(leftMinX, bottomMinY, rightMaxX, bottomMaxY);
                }
            }
            //
            graphics.setFont(FontCache.mediumFont);
            int lineHeight = graphics.getFontMetrics().getHeight();

            //
            // Show instructions at upper right of the screen.
            //
            String message = instructionText;
            //
            int messageWidth = graphics.getFontMetrics().stringWidth(message);
            // The box is sized from the instruction text: its width plus 20, and three line
            // heights plus 8, set against the right edge. The note and the drag prompt start at
            // the same x.
            int messageX = rightX - messageWidth - 10;
            int messageHeight = 3 * lineHeight + 8;
            //
            graphics.setColor(backgroundColor);
            graphics.fillRect(messageX, 0, messageWidth + 20, messageHeight);
            //
            int messageY = lineHeight;
            messageX = rightX - messageWidth - 8;
            //
            graphics.setColor(Color.BLACK);
            graphics.drawString(message, messageX, messageY);
            //
            messageY += (lineHeight + 2);

            message = noteText;
            graphics.setColor(Color.BLACK);
            graphics.drawString(message, messageX, messageY);

            // Draw in the branch color of the current branch.
            //
            messageY += (lineHeight + 2);
            // The prompt names currentBranch in that branch's palette colour, the same colour its
            // lines are drawn with.
            message = String.format("Left-click and drag to define branch %d", currentBranch);
            graphics.setColor(ColorPalette.getOpaqueColor(currentBranch));
            graphics.drawString(message, messageX, messageY);

        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    //
    protected void drawLocations(PaintContext paintContext, Object Plot_Type ) {

        try {
            // Draws only on paint pass 1. It also stores each location's pixel position, which the
            // click handlers compare against, so those handlers see positions from the last drawn
            // view.
            if (paintContext.pass != 1) return;
            //
            ColorScale colorScale = paintContext.colorScale;
            ViewTransform viewTransform = paintContext.transform;
            Graphics2D graphics = paintContext.graphics;
            //
            // Draw the location markers; locations without entries are yellow.
            //
            graphics.setStroke(StrokePalette.thickStroke);
            graphics.setColor(Color.green);
            //
            int diameter = 19;
            int radius = diameter / 2;
            //
            double pixelCoef = viewTransform.getXScale(), pixelCoef0 = viewTransform.getXOffset();
            double timeCoef = viewTransform.getYScale(), timeCoef0 = viewTransform.getYOffset();
            //
            graphics.setColor(branchFillColor);
            //
            for (BranchLocation location : branches) {
                //
                location.pixelX = (int) (pixelCoef * location.locationX + pixelCoef0);
                location.pixelY = (int) (timeCoef * location.locationY + timeCoef0);
                //
                if (location.entries.size() >= 1) {
                    graphics.setColor(branchFillColor);
                } else {
                    graphics.setColor(Color.YELLOW);
                }
                //
                graphics.fillOval(location.pixelX - radius, location.pixelY - radius, diameter, diameter);
            }
            //
            // Finish by painting a red circle around the selected location, if any.
            //
            graphics.setColor(Color.red);

            if (selectedLocation != null) {
                //
                selectedLocation.pixelX = (int) (pixelCoef * selectedLocation.locationX + pixelCoef0);
                selectedLocation.pixelY = (int) (timeCoef * selectedLocation.locationY + timeCoef0);
                //
                graphics.drawOval(selectedLocation.pixelX - radius, selectedLocation.pixelY - radius, diameter, diameter);
            }

        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    @Override
    public void paint(PaintContext paintContext, int Plot_Type ) {

        try {
            // Plot_Type is compared with the PlotType ordinals: 1 draws the map and 2 the
            // branches. None (0), or any other value, draws nothing.
            if ( Plot_Type == PlotType.Map.ordinal() ) {
                drawLocations(paintContext, Plot_Type);
            } if ( Plot_Type == PlotType.Branch.ordinal()){
                drawRefractors(paintContext, Plot_Type);
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    @Override
    public void writeCoordinates(Extent Geographic_Extent, Extent Sample_Extent, int sectionIndex) {
    }

    @Override
    public void writeValues(Extent Geographic_Extent, int sectionIndex) {
    }

    @Override
    public void preparePaint(PaintContext paintContext) {
    }

 }
