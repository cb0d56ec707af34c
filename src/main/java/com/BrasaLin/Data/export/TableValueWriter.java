/*
 * Fills an output session variable from lookup tables held in a SpatialGrid, in one of four modes
 * set by the constructor. Each mode forms an outer key from the source side (FFID, scaled source
 * coordinates, or source line and point) and fetches that key's table. It then looks up a
 * receiver-side or channel key and, on a hit, writes the table's lastValue. The tables are flat
 * arrays searched linearly. Channel, grid and pair modes count, in largeChangeCount, writes that
 * differ from userValue by more than 2.
 */
package com.BrasaLin.Data.export;

import com.PecosCore.Data.DataType;
import com.PecosCore.Windows.Shared.ProgressListener;
import com.PecosCore.Data.picks.session.PickDataSession;
import com.PecosCore.collections.SpatialGrid;
import com.PecosCore.util.ErrorLogger;

public class TableValueWriter extends TraceProcessor {
    /**
     * Holds up to capacity key/value pairs in parallel arrays. capacity starts at 0 and must be
     * set before reset, which allocates the arrays and empties the table.
     */
    public static class SingleKeyTable {
        public SingleKeyTable(int tableId) {
            this.tableId = tableId;
        }

        public void reset() {
            this.count = 0;
            this.keys = new int[this.capacity];
            this.values = new float[this.capacity];
        }

        /**
         * Scans the first count entries and stops at the first match, so with duplicate keys the
         * earliest added value wins. The found value is left in lastValue, which keeps its
         * previous value on a miss.
         */
        public boolean lookup(int a) {
            for (int i = 0; i < this.count; i++) {
                if (a == this.keys[i]) {
                    this.lastValue = this.values[i];
                    return true;
                }
            }

            return false;
        }

        public void add(int a, float v) {
            try {
                // Entries past capacity are dropped without notice, and with capacity 0 every add
                // is ignored. If capacity is set but reset has not run, the null arrays throw and
                // the exception is only logged.
                if (count >= capacity)
                    return;

                keys[count] = a;
                values[count] = v;
                count++;
            } catch (Exception ex) {

                ErrorLogger.log(ex);
            }
        }

        public int tableId;
        public int capacity = 0;
        public int[] keys;
        public float[] values;
        public int count = 0;
        public float lastValue;
    }

    /**
     * Same layout as SingleKeyTable but keyed by a pair. Grid mode uses it as the inner table,
     * keyed by scaled receiver coordinates.
     */
    public static class DualKeyTable {
        public DualKeyTable(int tableId1, int tableId2) {
            this.primaryId = tableId1;
            this.secondaryId = tableId2;
        }

        public void reset() {
            this.count = 0;
            this.primaryKeys = new int[this.capacity];
            this.secondaryKeys = new int[capacity];
            this.values = new float[this.capacity];
        }

        /**
         * Both keys must match the same entry; a matching primary with a different secondary keeps
         * the scan going.
         */
        public boolean lookup(int a, int b) {
            int i;

            for (i = 0; i < this.count; i++) {
                if (a == this.primaryKeys[i]) {
                    if (b == this.secondaryKeys[i]) {

                        this.lastValue = this.values[i];
                        return true;
                    }
                }
            }

            return false;
        }

        public void add(int a, int b, float v) {
            try {
                if (count >= capacity)
                    return;

                primaryKeys[count] = a;
                secondaryKeys[count] = b;
                values[count] = v;
                count++;
            } catch (Exception ex) {

                ErrorLogger.log(ex);
            }
        }

        public int primaryId;
        public int secondaryId;
        public int capacity = 0;
        public int[] primaryKeys;
        public int[] secondaryKeys;
        public float[] values;
        public int count = 0;

        public float lastValue;
    }

    /**
     * Behaves the same as DualKeyTable. Pair mode uses it, keyed by receiver line and point.
     */
    public static class DualKeyTableAlt {
        public DualKeyTableAlt(int tableId1, int tableId2) {
            this.primaryId = tableId1;
            this.secondaryId = tableId2;
        }

        public void reset() {
            this.count = 0;
            this.primaryKeys = new int[this.capacity];
            this.secondaryKeys = new int[capacity];
            this.values = new float[this.capacity];
        }

        public boolean lookup(int a, int b) {
            int i;

            for (i = 0; i < this.count; i++) {
                if (a == this.primaryKeys[i]) {
                    if (b == this.secondaryKeys[i]) {

                        this.lastValue = this.values[i];
                        return true;
                    }
                }
            }

            return false;
        }

        public void add(int a, int b, float v) {
            try {
                if (count >= capacity)
                    return;

                primaryKeys[count] = a;
                secondaryKeys[count] = b;
                values[count] = v;
                count++;
            } catch (Exception ex) {

                ErrorLogger.log(ex);
            }
        }

        public int primaryId;
        public int secondaryId;
        public int capacity = 0;
        public int[] primaryKeys;
        public int[] secondaryKeys;
        public float[] values;
        public int count = 0;

        public float lastValue;
    }

    /**
     * Grid mode: scale turns source and receiver coordinates into integer keys, and destName names
     * the session variable written.
     */
    public TableValueWriter(ProgressListener handler, double scale, PickDataSession source, SpatialGrid<DualKeyTable> grid, String destName) {
        try {
            this.gridMode = true;
            this.handler = handler;
            this.scaleFactor = scale;

            this.gridTables = grid;
            this.outputIndex = source.getVariableIndex(destName);
            this.dataType = source.getVariableType(outputIndex);
        } catch (Exception ex) {

            ErrorLogger.log(ex);
        }
    }

    /**
     * byOffset selects offset mode, whose inner key is the receiver PointNumber; otherwise channel
     * mode is used, keyed by the trace's Channel field. Both use the shot FFID as the outer key.
     */
    public TableValueWriter(ProgressListener handler, PickDataSession source, SpatialGrid<SingleKeyTable> table, String destName, boolean byOffset) {
        try {
            if (byOffset)
                this.offsetMode = true;
            else
                this.channelMode = true;

            this.handler = handler;
            this.singleTable = table;
            this.outputIndex = source.getVariableIndex(destName);
            this.dataType = source.getVariableType(outputIndex);
        } catch (Exception ex) {

            ErrorLogger.log(ex);
        }
    }

    /**
     * Pair mode: the outer key is the source line and point, and the inner key is the receiver
     * line and point.
     */
    public TableValueWriter(ProgressListener handler, PickDataSession source, SpatialGrid<DualKeyTableAlt> table, String destName) {
        try {
            this.pairMode = true;
            this.handler = handler;
            this.dualTable = table;
            this.outputIndex = source.getVariableIndex(destName);
            this.dataType = source.getVariableType(outputIndex);
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    @Override
    public void finish() throws Exception {
    }

    protected boolean gridMode = false;
    protected boolean channelMode = false;
    protected boolean offsetMode = false;
    protected boolean pairMode = false;
    /**
     * When false, only traces whose current output reads below -800 are filled.
     */
    public boolean enabled = true;
    protected SpatialGrid<SingleKeyTable> singleTable;
    protected SpatialGrid<DualKeyTableAlt> dualTable;

    protected SpatialGrid<DualKeyTable> gridTables;
    protected int outputIndex;
    protected DataType dataType;

    protected double scaleFactor;

    /**
     * Column and field indices are looked up on first use; -9999 marks them as not yet resolved.
     */
    protected int ffidIndex = -9999;
    protected int channelIndex = -9999;
    protected int pointIndex = -9999;

    /**
     * Running total over every trace this object processes.
     */
    protected int largeChangeCount = 0;

    @Override
    public void processTrace() throws Exception {
        int primaryKey;
        int secondKey;
        int receiverOrChannel;
        DualKeyTableAlt table2;
        DualKeyTable table;
        SingleKeyTable otable;

        try {
            // an existing value is kept unless overwriting is enabled
            if (this.traceData.getInt(traceIndex, outputIndex) >= -800) {
                if (!enabled)
                    return;
            }

            if (offsetMode) {
                if (ffidIndex < 0) {
                    ffidIndex = shotTable.getColumnIndex("FFID");
                }

                if (pointIndex < 0) {
                    pointIndex = receiverTable.getColumnIndex("PointNumber");
                }

                primaryKey = this.shotTable.getInt(sourceTraceIndex, ffidIndex);
                secondKey = receiverTable.getInt(receiverTraceIndex, pointIndex);

                // A source FFID with no table returns from the method and leaves the output
                // unchanged.
                if (this.singleTable.contains(primaryKey) == false)
                    return;

                otable = singleTable.get(primaryKey);

                if (otable.lookup(secondKey)) {

                    // Only Float and Int outputs are written; a hit on any other type changes
                    // nothing.
                    if (dataType == DataType.Float) {

                        traceData.setFloat(traceIndex, outputIndex, otable.lastValue);
                    } else if (dataType == DataType.Int) {

                        traceData.setInt(traceIndex, outputIndex, (int) otable.lastValue);
                    }
                }
            }

            if (channelMode) {
                if (ffidIndex < 0) {
                    ffidIndex = shotTable.getColumnIndex("FFID");
                }

                if (channelIndex < 0) {
                    channelIndex = this.traceData.getFieldIndex("Channel");
                }

                primaryKey = this.shotTable.getInt(sourceTraceIndex, ffidIndex);
                receiverOrChannel = this.traceData.getInt(traceIndex, channelIndex);

                if (this.singleTable.contains(primaryKey) == false)
                    return;

                otable = singleTable.get(primaryKey);

                if (otable.lookup(receiverOrChannel)) {

                    if (dataType == DataType.Float) {

                        // Unlike grid and pair modes, every hit here that differs from userValue
                        // by more than 2 is counted, including stored values of 1 or less.
                        if (Math.abs(otable.lastValue - userValue) > 2)
                            this.largeChangeCount++;
                        traceData.setFloat(traceIndex, outputIndex, otable.lastValue);
                    } else if (dataType == DataType.Int) {

                        if (Math.abs(otable.lastValue - userValue) > 2)
                            this.largeChangeCount++;
                        traceData.setInt(traceIndex, outputIndex, (int) otable.lastValue);
                    }
                }
            }

            if (gridMode) {
                // table keys are the scaled and rounded coordinates
                primaryKey = (int) (0.5 + this.scaleFactor * sourceEasting);
                secondKey = (int) (0.5 + this.scaleFactor * sourceNorthing);

                receiverOrChannel = (int) (0.5 + this.scaleFactor * recEasting);

                // This local shadows the inherited recNorthing field, which is still reached
                // through this.
                int recNorthing = (int) (0.5 + this.scaleFactor * this.recNorthing);

                if (this.gridTables.contains(primaryKey, secondKey)) {
                    table = gridTables.get(primaryKey, secondKey);

                    if (table.lookup(receiverOrChannel, recNorthing)) {
                        if (dataType == DataType.Float) {

                            // Only stored values above 1 can count as a large change. A stored 5
                            // against a userValue of 10 counts; a stored 1 against 10 does not.
                            if (table.lastValue > 1 && Math.abs(table.lastValue - this.userValue) > 2)
                                this.largeChangeCount++;

                            traceData.setFloat(traceIndex, outputIndex, table.lastValue);
                        } else if (dataType == DataType.Int) {

                            if (table.lastValue > 1 && Math.abs(table.lastValue - this.userValue) > 2)
                                this.largeChangeCount++;

                            traceData.setInt(traceIndex, outputIndex, (int) table.lastValue);
                        }
                    }
                }
            }

            if (pairMode) {
                // The source and receiver line and point numbers are used as stored, without
                // scaling.
                if (this.dualTable.contains(this.lineNumber, this.pointNumber)) {
                    table2 = this.dualTable.get(this.lineNumber, this.pointNumber);
                    if (table2.lookup(this.recLineNumber, this.recPointNumber)) {
                        if (dataType == DataType.Float) {
                            if (table2.lastValue > 1 && Math.abs(table2.lastValue - this.userValue) > 2)
                                this.largeChangeCount++;

                            traceData.setFloat(traceIndex, outputIndex, table2.lastValue);
                        } else if (dataType == DataType.Int) {
                            if (table2.lastValue > 1 && Math.abs(table2.lastValue - this.userValue) > 2)
                                this.largeChangeCount++;

                            traceData.setInt(traceIndex, outputIndex, (int) table2.lastValue);
                        }

                    }

                }

            }

        } catch (Exception ex) {

            ErrorLogger.log(ex);
            throw ex;
        }
    }
}// end of class
