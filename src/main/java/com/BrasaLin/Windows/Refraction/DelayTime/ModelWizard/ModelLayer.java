/*
 * Holds one attribute of one layer as a value per shot and per receiver. The values are backed
 * either by a column of the model's shot and receiver tables or by in-memory arrays. The
 * four-argument constructor looks up the column the model names for this layer index and
 * attribute, plus the ShotID and ReceiverID columns. It copies the column values into the arrays
 * when both tables have that column. Reads use the table column when one was found and the array
 * otherwise. Writes go to the column and to the array when each exists, and they mark the layer
 * modified.
 */
package com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard;

import com.PecosCore.Data.DataTable;
import com.PecosCore.util.ErrorLogger;
import com.PecosCore.util.Extent;
import com.BrasaLin.survey.RefractionProject;

/**
 * Represents handles and caches that provide access to source data
 * for a particular ModelLayer and {@link Layer} pairing.
 * Cached arrays of ModelLayer data can be set or accessed by other
 * objects that participate in model layer operations.
 *
 */
public class ModelLayer {

    LayerAttribute dataType;
    LayerStore store = new LayerStore();
    //layerSpec
    Layer spec;
    /**
     * shotValues is indexed by shot row and receiverValues by receiver row. Reads use them when the
     * matching table has no column for this layer.
     */
    double[] shotValues;
    double[] receiverValues;
    Boolean locked = false;
    /**
     * Stays -1 for layers made with the three-argument constructor, which also leaves columnName
     * null.
     */
    int layerIndex = -1;
    DataTable receiverTable;
    DataTable shotTable;
    String columnName;
    /**
     * Each column index stays -1 when its table is missing or lacks the column, and a -1 layer
     * column sends reads to the arrays.
     */
    int shotColumn = -1;
    int receiverColumn = -1;
    int shotIdColumn = -1;
    int receiverIdColumn = -1;
    Boolean modified = false;
    RefractionModel modelSet;
    LayerLabel label;

    public ModelLayer(LayerAttribute dataType, RefractionModel modelSet, Layer spec) {
        try {
            this.dataType = dataType;
            this.spec = spec;
            this.modelSet = modelSet;

            // The tables are held in locals here, so the table fields stay null and every column
            // index stays -1. Values are then read and written only through the arrays, which are
            // sized to the project's row counts.
            RefractionProject project = RefractionProject.getInstance();
            DataTable receiverTable = project.getReceiverTable();
            DataTable shotTable = project.getShotTable();

            // The arrays are created only when both project tables exist, and otherwise they stay
            // null.
            if (shotTable != null && receiverTable != null) {
                shotValues = new double[shotTable.getRowCount()];
                receiverValues = new double[receiverTable.getRowCount()];
            }

            // The label is built last because its constructor reads the data type from this layer.
            label = new LayerLabel(this, this.modelSet);
        } catch (Exception e) {
            ErrorLogger.logException(e);
        }
    }

    public ModelLayer(LayerAttribute dataType, RefractionModel modelSet, Layer spec, int layerIndex) {
        try {
            this.layerIndex = layerIndex;
            this.dataType = dataType;
            this.spec = spec;
            this.modelSet = modelSet;
            receiverTable = modelSet.getReceiverTable();
            shotTable = modelSet.getShotTable();

            // The model derives the column name from the layer index and attribute, and the same
            // name is looked up in both tables.
            columnName = modelSet.columnName(this.layerIndex, this.dataType);
            if (shotTable != null && shotTable.hasColumn(columnName)){
                shotColumn = shotTable.getColumnIndex(columnName);
            }
            if (receiverTable != null && receiverTable.hasColumn(columnName)){
                receiverColumn = receiverTable.getColumnIndex(columnName);
            }
            if (shotTable != null && shotTable.hasColumn("ShotID")){
                shotIdColumn = shotTable.getColumnIndex("ShotID");
            }
            if (receiverTable != null && receiverTable.hasColumn("ReceiverID")){
                receiverIdColumn = receiverTable.getColumnIndex("ReceiverID");
            }

            // The arrays are sized to the current row counts and filled only when both tables have
            // the layer column. If only one table has it, that side reads its column while the
            // other side reads an array of zeros.
            if (shotTable != null && receiverTable != null) {
                int shotCount = shotTable.getRowCount();
                shotValues = new double[shotCount];

                int receiverCount = receiverTable.getRowCount();
                receiverValues = new double[receiverCount];

                String colName = modelSet.columnName(this.layerIndex, this.dataType);
                if (shotTable.hasColumn(colName) && receiverTable.hasColumn(colName)) {
                    int shotColIndex = shotTable.getColumnIndex(colName);
                    int receiverColIndex = receiverTable.getColumnIndex(colName);
                    for (int i = 0; i < shotCount; i++) {
                        double value = shotTable.getDouble(i, shotColIndex);
                        shotValues[i] = value;
                    }

                    for (int i = 0; i < receiverCount; i++) {
                        double value = receiverTable.getDouble(i, receiverColIndex);
                        receiverValues[i] = value;
                    }
                }
            }
            label = new LayerLabel(this, this.modelSet);
        } catch (Exception e) {
            ErrorLogger.logException(e);
        }
    }

    /**
     * @return the label
     */
    public LayerLabel getLabel() {
        return label;
    }

    /**
     * @return the columnName
     */
    public String getColumnName() {
        return columnName;
    }

    /**
     * Collects the layer values of all shots followed by all receivers.
     */
    public Extent getAllValues() throws Exception {
        // The counts come from the model, not from the arrays, so every index must fall inside
        // this layer's arrays or tables. An index out of range throws from the read.
        Extent e = new Extent();
        int shotCount = modelSet.getShotCount();
        int receiverCount = modelSet.getReceiverCount();

        for(int i=0;i<shotCount;i++){
            e.include(this.getShotValue(i));
        }
        for(int i=0;i<receiverCount;i++){
            e.include(this.getReceiverValue(i));
        }
        return e;
    }

    public int getShotId(int index) throws Exception {
        int v = 0;
        // When the layer column is absent, the row index serves as the id, so row 4 gives id 4.
        // Otherwise the id is read from the ShotID column.
        if (this.shotColumn < 0) {
            return index;
        } else {
            double value = shotTable.getInt(index, shotIdColumn);
            v = (int) value;
        }
        return v;
    }

    public double getShotValue(int index) throws Exception {
        double v = 0;
        // There is no range check, so an index past the end of the array or table throws to the
        // caller.
        if (this.shotColumn < 0) {
            v = this.shotValues[index];
        } else {
            v = shotTable.getDouble(index, shotColumn);
        }
        return v;
    }

    /**
     * Falls back to the row index when the receiver table has no layer column.
     */
    public int getReceiverId(int index) throws Exception {
        int v = 0;
        if (this.receiverColumn < 0) {
            return index;
        } else {
            v = receiverTable.getInt(index, receiverIdColumn);
        }
        return v;
    }

    public double getReceiverValue(int index) throws Exception {
        double v = 0;
        // Uses the same choice as for shots: the layer column when one was found, otherwise the
        // array filled at construction or by setReceiverValue.
        if (this.receiverColumn < 0) {
            v = this.receiverValues[index];
        } else {
            v = receiverTable.getDouble(index, receiverColumn);
        }
        return v;
    }

    public void setShotValue(int index, double value) throws Exception {
        // Writing to both the table column and the array keeps them in step, so a value set here
        // reads back the same whichever source getShotValue uses.
        if (this.shotColumn >= 0) {
            shotTable.setValue(index, this.shotColumn, value);
        }

        if (this.shotValues != null) {
            this.shotValues[index] = value;
        }
        // The layer is marked modified even when neither a column nor an array took the value.
        this.modified = true;
    }

    public void setReceiverValue(int index, double value) throws Exception {
        if (this.receiverColumn >= 0) {
            receiverTable.setValue(index, this.receiverColumn, value);
        }

        if (this.receiverValues != null) {
            this.receiverValues[index] = value;
        }
        this.modified = true;
    }

    /**
     * @return the modified
     */
    public Boolean isModified() {
        return modified;
    }

    /**
     * @param modified the modified to set
     */
    public void setModified(Boolean modified) {
        this.modified = modified;
    }

    /**
     * @return the spec
     */
    public Layer getModelSpec() {
        return spec;
    }

    /**
     * Shows only the attribute name, whereas LayerLabel adds the selected value and id.
     */
    public String toString() {
        return dataType.toString();

    }

    /**
     * @return the locked
     */
    public Boolean isLocked() {
        return locked;
    }

    /**
     * @param locked the locked to set
     */
    public void setLocked(Boolean locked) {
        this.locked = locked;
    }

    /**
     * @return the shotValues
     */
    public double[] getShotValues() {
        // Returns the array itself, so changes made through it bypass the table column and the
        // modified flag.
        return shotValues;
    }

    /**
     * @return the receiverValues
     */
    public double[] getReceiverValues() {
        return receiverValues;
    }

    /**
     * @return the store
     */
    public LayerStore getStore() {
        return store;
    }

    /**
     * @param store the store to set
     */
    public void setStore(LayerStore store) {
        this.store = store;
    }

    /**
     * @return the dataType
     */
    public LayerAttribute getDataType() {
        return dataType;
    }
}
