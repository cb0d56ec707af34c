package com.BrasaLin.Echos;

import com.PecosCore.Data.DataTable;
import com.PecosCore.Data.DataType;
import com.PecosCore.collections.SpatialGrid;
import com.PecosCore.util.ErrorLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Has only static methods and no fields, so calls share no state of their own beyond what
 * EchosManager and SeisDataDB keep and the indices written into ColumnInfo objects.
 */
public class EchosLoader {

  /**
   * Opens the SeisData Database for the user, survey and server provided.
   *
   * @param username the database username.
   * @param surveyName the currently open survey.
   * @param server the name of the Echos database server.
   * @throws Exception if the database cannot be opened.
   */
  public static void openDatabase(String username, String surveyName, String server)
      throws Exception {
    // The environment is loaded only when EchosManager reports it is not ready, so later calls
    // reuse an environment that is already loaded.
    if(!EchosManager.isReady()) {
      if(!EchosManager.loadEnvironment()) {
        String msg = "Failed to initialize Echos connection :";
        // The message is completed with the text of EchosManager's last recorded exception.
        if(EchosManager.getLastException() != null) {
          msg += EchosManager.getLastException().getMessage();
          throw new Exception(msg);
        }
      }
    }
    // The database is opened with one "username@server" string, e.g. user "geo" and server "echo1"
    // give "geo@echo1".
    int rc =
        SeisDataDB.openDatabase(username + "@" + server);
    // A nonzero return code is turned into an exception carrying SeisDataDB's text for that code.
    if(rc != 0) {
      throw new Exception("Failed to open SeisDataDB : " +
          SeisDataDB.getErrorMessage(rc));
    }
  }

  /**
   * build an AttributeInfoList for the model and survey given.
   *
   * @param modelName the model to fetch the attributes for
   * @param surveyName the name of the open survey.
   * @return an AttributeInfoList for the model and survey given.
   * @throws Exception if the query fails.
   */
  public static XtParadigmSeisDataAttributeInfoList buildAttributeInfoList(
      String modelName,
      String surveyName) throws Exception {
    // The list starts empty and SeisDataDB fills it with the attributes known to the open
    // database; the model entries below are added to it afterwards.
    XtParadigmSeisDataAttributeInfoList modeledAttributeInfo =
        new XtParadigmSeisDataAttributeInfoList();
    Result result = new Result();
    SeisDataDB.getAttributeInfoList(modeledAttributeInfo, result);
    // Only a status of exactly 1 is treated as a failed query here.
    if(result.getStatus() == 1) {
      throw new Exception("Failed to get attribute info list : " +
          result.getMessage());
    }
    XtParadigmSeisDataModelInfo modelInfo;
    // For SHOT two entries are built from the model info: one for table SHOT, attribute STATION,
    // and one whose table and attribute are both "Model", which findAttributeInfo uses as the
    // model's reference location count.
    if(modelName.equals("SHOT")) {
      modelInfo =
          SeisDataDB.getModelInfo(surveyName, "SHOT");
      // A nonzero error code on the returned model info means the lookup failed; the code is
      // translated to text before throwing.
      int rc = modelInfo.getErrorCode();
      if(rc != 0) {
        throw new Exception("Failed to get SHOT model : " +
            SeisDataDB.getErrorMessage(rc));
      }
      int siteCount = modelInfo.getLocationCount();
      if(siteCount == 0) {
        int ix = 0;
        ix++;
      }

      // Both entries take the model's description, units, format, types and location count, and a
      // value count of 1, so they pass the single-value checks made by the transfer methods.
      modeledAttributeInfo.addAttribute(surveyName,
          "SHOT",
          "SHOT",
          "STATION",
          modelInfo.getDescription(),
          modelInfo.getUnits(),
          modelInfo.getFormat(),
          modelInfo.getDataType(),
          modelInfo.getStorageType(),
          modelInfo.getLocationCount(), 1);
      // This entry is filed under modelName, which equals "SHOT" in this branch; every attribute
      // later returned by findAttributeInfo must have this entry's location count.
      modeledAttributeInfo.addAttribute(surveyName,
          modelName,
          "Model",
          "Model",
          modelInfo.getDescription(),
          modelInfo.getUnits(),
          modelInfo.getFormat(),
          modelInfo.getDataType(),
          modelInfo.getStorageType(),
          modelInfo.getLocationCount(),
          1);

    }
    // STATION is handled like SHOT except that the first entry uses table RECEIVER; any other
    // model name adds no entries, so findAttributeInfo then finds a "Model" entry only if the
    // database list already holds one.
    if(modelName.equals("STATION")) {
      modelInfo =
          SeisDataDB.getModelInfo(surveyName, "STATION");
      int rc = modelInfo.getErrorCode();
      if(rc != 0) {
        throw new Exception("Failed to get STATION model : " +
            SeisDataDB.getErrorMessage(rc));
      }
      int siteCount = modelInfo.getLocationCount();
      if(siteCount == 0) {
        int ix = 0;
        ix++;
      }

      modeledAttributeInfo.addAttribute(surveyName,
          "STATION",
          "RECEIVER",
          "STATION",
          modelInfo.getDescription(),
          modelInfo.getUnits(),
          modelInfo.getFormat(),
          modelInfo.getDataType(),
          modelInfo.getStorageType(),
          modelInfo.getLocationCount(), 1);
      modeledAttributeInfo.addAttribute(surveyName,
          modelName,
          "Model",
          "Model",
          modelInfo.getDescription(),
          modelInfo.getUnits(),
          modelInfo.getFormat(),
          modelInfo.getDataType(),
          modelInfo.getStorageType(),
          modelInfo.getLocationCount(), 1);

    }
    //the entries are read but their values are not used
    int count = modeledAttributeInfo.size();
    for(int i = 0; i < count; i++) {
      XtParadigmSeisDataAttributeInfo attrInfo =
          modeledAttributeInfo.get(i);
      attrInfo.getTableName();
      attrInfo.getAttributeName();
      attrInfo.getModelName();
      attrInfo.getLocationCount();
    }
    // The caller gets the database's attributes plus the entries added above, and passes the list
    // on to findAttributeInfo for every column lookup.
    return modeledAttributeInfo;

  }

  /**
   * Reads the Echos attribute values of the value columns and stores them in the
   * matching rows of the solution table.
   * The columnMap names the key and value columns and the Echos model.
   *
   * @param geometryTable - a {@link DataTable} containing the geometry rows with the key columns.
   * @param solutionTable - the solution {@link DataTable} to fill with the Echos values.
   * @param columnMap the column map.
   * @param username the database username.
   * @param surveyName the current database name.
   * @param server the name of the database server.
   * @return the Echos row count, the solution row count and the matched and unmatched counts.
   * @throws Exception if the data could not be read from the database.
   */
  public static IntQuad assignKeyedAttributes(DataTable geometryTable,
      DataTable solutionTable,
      SurveyLayout columnMap,
      String username,
      String surveyName,
      String server) throws Exception {
    // rc is filled only after every step has succeeded; any exception is logged and rethrown, so a
    // caller never receives partial counts.
    IntQuad rc = new IntQuad();
    // Empty text given as description, units and format to value attributes that Echos does not
    // hold yet.
    String nullModel = "";
    try {
      if(columnMap == null) {
        throw new Exception("null column map");
      }
      if(geometryTable == null) {
        throw new Exception("null geometryTable table");
      }
      if(solutionTable == null) {
        throw new Exception("null solutionTable table");

      }
      // The column map's code selects the Echos model, SHOT or STATION, and its label selects the
      // link column shared by the geometry and solution tables.
      String modelName = columnMap.getCode();
      String tableName = columnMap.getLabel();
      String modelCode;

      //this must match exactly up to case.
      if(tableName.toUpperCase().equals("Receiver".toUpperCase())) {
        modelCode = "ReceiverID".toUpperCase();
      } else if(tableName.toUpperCase()
          .equals("Shot".toUpperCase())) {
        modelCode = "ShotID".toUpperCase();
      } else {
        throw new Exception("Invalid table name " + tableName);
      }
      // Key columns come from getColumns and are found in the geometry table and in Echos; value
      // columns come from getStaticColumns and are read from Echos into the solution table.
      List<ColumnInfo> keyInfoList =
          columnMap.getColumns();
      List<ColumnInfo> valueInfoList =
          columnMap.getStaticColumns();
      int numKeys = keyInfoList.size();
      // One to three keys are accepted because the lookup grid below is addressed by exactly three
      // integer axes, with any unused axis fixed at 0.
      if(keyInfoList.size() == 0) {
        throw new Exception("no key entries");
      }
      if(keyInfoList.size() > 3) {
        throw new Exception("num keys greater than 3 is not supported");
      }
      if(valueInfoList.size() == 0) {
        throw new Exception("no value entries");
      }
      // The database must be open before the attribute list and model info are requested, so this
      // call comes before both.
      openDatabase(username, surveyName, server);
      XtParadigmSeisDataAttributeInfoList modeledAttributeInfo =
          buildAttributeInfoList(modelName, surveyName);
      int modelCount = -999;
      int valueCount = 0;
      //get the modelinfo data.
      Object infoKey = null;
      XtParadigmSeisDataModelInfo refModel;
      // refModel's location count is the number of Echos locations walked in the final loop, and
      // the least number of locations any attribute read here may have.
      if(modelName.equals("SHOT")) {

        refModel =
            SeisDataDB.getModelInfo(surveyName, "SHOT");
        int rc1 = refModel.getErrorCode();
        if(rc1 != 0) {
          throw new Exception("Failed to get SHOT model : " +
              SeisDataDB.getErrorMessage(rc1));
        }
      } else if(modelName.equals("STATION")) {
        refModel =
            SeisDataDB.getModelInfo(surveyName, "STATION");
        int rc1 = refModel.getErrorCode();
        if(rc1 != 0) {
          throw new Exception("Failed to get STATION model : " +
              SeisDataDB.getErrorMessage(rc1));
        }

      } else {
        // Any model other than SHOT or STATION stops the transfer before any column is touched.
        throw new Exception("Invalid Echos Model : " + modelName);

      }
      int refModelCount = refModel.getLocationCount();
      //used to map generic code to attributeinfo
      Map<ColumnInfo, XtParadigmSeisDataAttributeInfo> canInfoToAttributeMap =
          new HashMap<ColumnInfo, XtParadigmSeisDataAttributeInfo>();
      //used to map generic code to pinned buffers
      Map<ColumnInfo, NativeHandleF> canInfoToBufferMap =
          new HashMap<ColumnInfo, NativeHandleF>();
      List<ColumnInfo> columnInfoList = new ArrayList<ColumnInfo>();
      //this is run over the column map to look up keys and values.
      for(ColumnInfo colInfo : keyInfoList) {
        columnInfoList.add(colInfo);
        int ix = geometryTable.
            getColumnIndex(colInfo.getName());

        // A key column absent from the geometry table stops the transfer, since the grid is filled
        // from those columns.
        if(ix < 0) {
          throw new Exception("Column " + colInfo.getName() +
              " not found in table " + tableName);
        }
        colInfo.setIndex(ix);
      }
      // Value columns missing from the solution table are added as Double columns, so every value
      // ColumnInfo ends with a valid solution-table index; a key's index refers to the geometry
      // table and a value's to the solution table.
      for(ColumnInfo colInfo : valueInfoList) {
        columnInfoList.add(colInfo);
        String colName = colInfo.getName();
        if(!solutionTable.hasColumn(colName)) {
          solutionTable.addColumn(colName,
              DataType.Double);
        }
        int ix = solutionTable.getColumnIndex(colName);
        colInfo.setIndex(ix);
      }
      // Each key must exist in Echos as a single-valued attribute, because its per-location values
      // are what tie Echos locations to geometry rows.
      for(ColumnInfo colInfo : keyInfoList) {
        XtParadigmSeisDataAttributeInfo attInfo =
            findAttributeInfo(modeledAttributeInfo,
                modelName,
                colInfo.getTable(),
                colInfo.getColumn());

        if(attInfo == null) {
          throw new Exception("Unable to find AttributeInfo for : " + modelName + " : " +
              colInfo.getTable() + " : " + colInfo.getColumn());
        }
        if(attInfo.getValueCount() > 1) {
          throw new Exception("Nvals greater than 1 is not supported : " +
              Integer.toString(attInfo.getValueCount()) + " " +
              modelName + " : " + colInfo.getTable() + " : " +
              colInfo.getColumn());
        }
        canInfoToAttributeMap.put(colInfo, attInfo);
      }
      // Value attributes are looked up the same way, but a missing one does not stop the transfer.
      for(ColumnInfo colInfo : valueInfoList) {
        XtParadigmSeisDataAttributeInfo attInfo =
            findAttributeInfo(modeledAttributeInfo,
                modelName,
                colInfo.getTable(),
                colInfo.getColumn());

        if(attInfo == null) {
          //value attributes missing from Echos get a new description
          attInfo = new XtParadigmSeisDataAttributeInfo();
          attInfo.setSurveyName(surveyName);
          attInfo.setModelName(modelName);
          attInfo.setTableName(colInfo.getTable());
          attInfo.setAttributeName(colInfo.getColumn());
          attInfo.setDataType(refModel.getDataType());
          attInfo.setStorageType(refModel.getStorageType());
          attInfo.setDescription(nullModel);
          attInfo.setUnits(nullModel);
          // The new description takes the reference model's data type, storage type and location
          // count, with one value per location.
          attInfo.setLocationCount(refModel.getLocationCount());
          attInfo.setValueCount(1);
          attInfo.setFormat(nullModel);
          if(refModel.getLocationCount() < refModelCount) {
            throw new Exception("Row count error in model : " + modelName + " " + Integer.toString(
                refModel.getLocationCount()) + " " + Integer.toString(refModelCount));
          }
        } else {
          // An existing value attribute with more than one value per location is refused, since
          // each location maps to one solution cell.
          if(attInfo.getValueCount() > 1) {
            throw new Exception("Nvals greater than 1 is not supported : " +
                Integer.toString(attInfo.getValueCount()) + " " +
                modelName + " : " + colInfo.getTable() + " : " +
                colInfo.getColumn());
          }
        }
        canInfoToAttributeMap.put(colInfo, attInfo);
      }
      //get the data needed to store the values.
      //this will be from the attribute (column) found in the table
      for(ColumnInfo canInfo : columnInfoList) {
        // Reads every key and value attribute, keys first, into its own buffer stored in
        // canInfoToBufferMap under the same ColumnInfo, where the later loops look it up.
        XtParadigmSeisDataAttributeInfo attributeInfo =
            canInfoToAttributeMap.get(canInfo);
        int attColCount = attributeInfo.getLocationCount();
        // The buffer holds twice the attribute's location count, and that same number is passed to
        // getFloatAttribute as the buffer length; e.g. 1200 locations give a 2400-float buffer.
        int numValues = attColCount * 2;
        NativeHandleF canInfoBuffer =
            FloatArrays.create(numValues);
        // The buffer is zero-filled before the read.
        for(int z = 0; z < numValues; z++) {
          FloatArrays.set(canInfoBuffer, z, 0.0f);
        }
        String reqColumn = attributeInfo.getAttributeName();
        String reqTable = attributeInfo.getTableName();
        attributeInfo.getSurveyName();
        String reqModel = attributeInfo.getModelName();
        // An attribute with fewer locations than the reference model would lack values for some
        // indices walked in the location loop, so it is rejected.
        if(attColCount < refModelCount) {
          throw new Exception("Invalid row count : " + Integer.toString(
              refModelCount) + " : " + Integer.toString(attColCount) + " " + reqModel + " " +
              reqTable + " " + reqColumn);
        }
        Result result = new Result();
        SeisDataDB.getFloatAttribute(attributeInfo,
            canInfoBuffer,
            numValues,
            result);
        canInfoToBufferMap.put(canInfo, canInfoBuffer);
        // A nonzero status from the read stops the transfer with the attribute's table and name in
        // the message.
        if(result.getStatus() != 0) {
          throw new Exception("Error getting event attribute : " +
              attributeInfo.getTableName() + " " + attributeInfo.getAttributeName() + " : " +
              result.getMessage());
        }

      }
      // axisNorm maps each geometry row's key tuple to that row's link ID, and indexTable maps a
      // link ID to its solution row, so a tuple reaches a solution row in two lookups.
      int numTableRows = geometryTable.getRowCount();
      int numSolutionRows = solutionTable.getRowCount();
      SpatialGrid axisNorm =
          new SpatialGrid();
      //this maps the ID in the solution table to its row
      //used to look up values.
      Map<Integer, Integer> indexTable =
          new HashMap<Integer, Integer>();
      // mkey holds the geometry-table index of each key in key order, with -1 for unused axes;
      // e.g. two keys give {k0, k1, -1}, and the third axis then reads as 0.
      int[] mkey = new int[3];
      for(int i = 0; i < 3; i++) {
        mkey[i] = -1;
      }
      for(int i = 0; i < numKeys; i++) {
        mkey[i] =
            geometryTable.getColumnIndex(keyInfoList.get(i).getName());
      }
      boolean match = true;
      // Positions of the link column in the geometry and solution tables.
      int mIndex = geometryTable.getColumnIndex(modelCode);
      int nIndex = solutionTable.getColumnIndex(modelCode);
      //puts property value (e.g. Record/ShotID) into keys
      //this is relative simple : fetch all the factors from the row.
      for(int row = 0; row < numTableRows; row++) {

        // Each geometry row adds one grid entry; e.g. keys 101 and 7 with link ID 55 store (101,
        // 7, 0) mapped to 55.
        int cdp = 0;
        int sp = 0;
        int cdpx = 0;
        int rec = geometryTable.getInt(row, mIndex);
        if(mkey[0] >= 0) {
          cdp = geometryTable.getInt(row, mkey[0]);
        }
        if(mkey[1] >= 0) {
          sp = geometryTable.getInt(row, mkey[1]);
        }
        if(mkey[2] >= 0) {
          cdpx = geometryTable.getInt(row, mkey[2]);
        }
        //this table must not have duplicate keys
        if(axisNorm.contains(cdp, sp, cdpx) == false) {
          // A repeated tuple keeps the first row's ID and only clears match, so every row is
          // scanned before the exception below lists the key names.
          axisNorm.put(rec, cdp, sp, cdpx);
        } else {
          match = false;
        }
      }
      if(match == false) {
        StringBuilder sb = new StringBuilder();
        for(ColumnInfo cinfo : keyInfoList) {
          sb.append(cinfo.getName());
          sb.append(" ");
        }
        throw new Exception("column keys for table ( " + tableName +
            " ) do not map to unique row indices : " + sb.toString());

      }
      //initialize the solution table
      for(int row = 0; row < numSolutionRows; row++) {
        // Solution rows are indexed by link ID; when two rows share an ID the later row is kept,
        // as HashMap.put replaces the earlier mapping.
        indexTable.put(solutionTable.getInt(row, nIndex),
            row);
        for(ColumnInfo colInfo : valueInfoList) {
          // Each value cell starts at its column's default, which is what a solution row keeps
          // when no Echos location reaches it.
          float value = colInfo.getDefaultValue();
          solutionTable.setDouble(row, colInfo.getIndex(), value);
        }
      }
      // key1 to key3 follow the key list order, so the first key is always the first grid axis,
      // the same order used when the grid was filled.
      ColumnInfo key1 = null;
      ColumnInfo key2 = null;
      ColumnInfo key3 = null;
      if(numKeys >= 1) {
        key1 = keyInfoList.get(0);
      }
      if(numKeys >= 2) {
        key2 = keyInfoList.get(1);
      }
      if(numKeys >= 3) {
        key3 = keyInfoList.get(2);
      }
      // Buffers of unused axes stay null, so those axes read as 0, the same value the grid was
      // filled with.
      NativeHandleF axis0aBuffer = null;
      NativeHandleF axis1Buffer = null;
      NativeHandleF axis2Buffer = null;
      if(key1 != null) {
        axis0aBuffer = canInfoToBufferMap.get(key1);
      }
      if(key2 != null) {
        axis1Buffer = canInfoToBufferMap.get(key2);
      }
      if(key3 != null) {
        axis2Buffer = canInfoToBufferMap.get(key3);
      }
      // match1 counts Echos locations that reach a solution row and mis counts those that do not;
      // their sum is refModelCount.
      int match1 = 0;
      int mis = 0;
      //this loop goes from the ECHOS rows to the solution table.
      for(int ie = 0; ie < refModelCount; ie++) {
        int o = 0;
        int i = 0;
        int c = 0;
        int flatIndex = -1;
        int selectedIndex = -1;
        if(axis0aBuffer != null) {
          // Key values are stored as floats and cast to int, which truncates toward zero, so 101.0
          // gives 101 and must equal the geometry table's integer exactly.
          o = (int) FloatArrays.get(axis0aBuffer, ie);
        }
        if(axis1Buffer != null) {
          i = (int) FloatArrays.get(axis1Buffer, ie);
        }
        if(axis2Buffer != null) {
          c = (int) FloatArrays.get(axis2Buffer, ie);
        }
        // A location matches only when its tuple is in the grid and the grid's link ID is also a
        // solution-table ID; otherwise selectedIndex stays -1.
        if(axisNorm.contains(o, i, c) == true) {
          int recx = (Integer) axisNorm.get(o, i, c);
          if(indexTable.containsKey(recx)) {
            selectedIndex =
                indexTable.get(recx);
          }
        }
        if(selectedIndex >= 0) {
          match1++;
        } else {
          mis++;
        }
        // For a matched location every value column receives its buffer value at the same location
        // index; when several locations reach one row, the last in index order wins.
        for(ColumnInfo canInfo : valueInfoList) {
          float defaultValue =
              canInfo.getDefaultValue();
          float value = defaultValue;
          NativeHandleF buffer =
              canInfoToBufferMap.get(canInfo);
          value = FloatArrays.get(buffer, ie);

          // An unmatched location writes nothing, leaving the defaults set earlier.
          if(selectedIndex >= 0) {
            solutionTable.setDouble(selectedIndex,
                canInfo.getIndex(),
                value);
          }
        }
      }
      // The four IntQuad fields carry counts: Echos locations walked, solution rows, matched and
      // unmatched locations; e.g. 1200 locations with 1150 matched give 1200, the row count, 1150
      // and 50.
      rc.inlineMin = refModelCount;
      rc.inlineMax = numSolutionRows;
      rc.crosslineMin = match1;
      rc.crosslineMax = mis;
    } catch(Exception ex) {
      // Every failure, including the validation exceptions above, is logged through ErrorLogger
      // and then rethrown unchanged.
      ErrorLogger.log(ex);
      throw(ex);
    }
    return rc;
  }

  /**
   * Writes the solution table coordinates to the Echos model together with the
   * distance moved from the Echos coordinates.
   * The columnMap names the key columns and the Echos model.
   *
   * @param geometryTable - a {@link DataTable} containing the geometry rows with the key columns.
   * @param solutionTable - the solution {@link DataTable} holding the coordinates.
   * @param columnMap the column map.
   * @param username the database username.
   * @param surveyName the current database name.
   * @param server the name of the database server.
   * @return the Echos row count, the solution row count and the matched and unmatched counts.
   * @throws Exception if the data could not be written to the database.
   */
  public static IntQuad updateDistances(DataTable geometryTable,
      DataTable solutionTable,
      SurveyLayout columnMap,
      String username,
      String surveyName,
      String server) throws Exception {
    // Filled only at the end, as in assignKeyedAttributes.
    IntQuad rc = new IntQuad();
    String nullModel = "";
    try {
      if(columnMap == null) {
        throw new Exception("null column map");
      }
      if(geometryTable == null) {
        throw new Exception("null geometryTable table");
      }
      if(solutionTable == null) {
        throw new Exception("null solutionTable table");

      }
      // Model and link-column selection follow the same rules as in assignKeyedAttributes.
      String modelName = columnMap.getCode();
      String tableName = columnMap.getLabel();
      String modelCode;

      //this must match exactly up to case.
      if(tableName.toUpperCase().equals("Receiver".toUpperCase())) {
        modelCode = "ReceiverID".toUpperCase();
      } else if(tableName.toUpperCase()
          .equals("Shot".toUpperCase())) {
        modelCode = "ShotID".toUpperCase();
      } else {
        throw new Exception("Invalid table name " + tableName);
      }
      // Only the keys come from the column map; the written columns are the fixed three built
      // below.
      List<ColumnInfo> keyInfoList =
          columnMap.getColumns();
      List<ColumnInfo> valueInfoList = new ArrayList<>();

      // The X and Y ColumnInfo objects describe the Echos coordinate attributes, which this method
      // reads but does not write.
      ColumnInfo xCoordColumnInfo =
          new ColumnInfo("Easting", "X", "COORD");
      ColumnInfo yCoordColumnInfo =
          new ColumnInfo("Northing", "Y", "COORD");

      //if modelName is not SHOT, it is REC
      String shotModelName = "SHOT";
      String otherModelName;
      // otherModelName is SHOT for the SHOT model and REC for any other name, and goes into the
      // three written ColumnInfo objects.
      if(modelName.equals("SHOT")) {
        otherModelName = "SHOT";
      } else {
        otherModelName = "REC";
      }
      // Easting and Northing name the solution-table columns whose coordinates are written;
      // DistanceMoved is computed and need not exist in the solution table.
      ColumnInfo existingXCoordColumnInfo =
          new ColumnInfo("Easting", otherModelName, "XFL");
      ColumnInfo existingYCoordColumnInfo =
          new ColumnInfo("Northing", otherModelName, "YFL");
      ColumnInfo distanceColumnInfo =
          new ColumnInfo("DistanceMoved", otherModelName, "MOVEDFL");
      valueInfoList.add(existingXCoordColumnInfo);
      valueInfoList.add(existingYCoordColumnInfo);
      valueInfoList.add(distanceColumnInfo);

      int numKeys = keyInfoList.size();
      if(keyInfoList.size() == 0) {
        throw new Exception("no key entries");
      }
      if(keyInfoList.size() > 3) {
        throw new Exception("num keys greater than 3 is not supported");
      }
      if(valueInfoList.size() == 0) {
        throw new Exception("no value entries");
      }
      // As in assignKeyedAttributes, the database is opened before any lookup.
      openDatabase(username, surveyName, server);
      XtParadigmSeisDataAttributeInfoList modeledAttributeInfo =
          buildAttributeInfoList(modelName, surveyName);
      int modelCount = -999;
      int valueCount = -999;
      //get the modelinfo data.

      XtParadigmSeisDataModelInfo stationModelInfo =
          SeisDataDB.getModelInfo(surveyName, "STATION");
      // Both models are fetched and both must succeed whichever model was chosen; refModel then
      // picks one of them.
      int rc1 = stationModelInfo.getErrorCode();
      if(rc1 != 0) {
        throw new Exception("Failed to get STATION model : " +
            SeisDataDB.getErrorMessage(rc1));
      }
      XtParadigmSeisDataModelInfo shotModelInfo =
          SeisDataDB.getModelInfo(surveyName, "SHOT");
      rc1 = shotModelInfo.getErrorCode();
      if(rc1 != 0) {
        throw new Exception("Failed to get SHOT model : " +
            SeisDataDB.getErrorMessage(rc1));
      }

      Object infoKey = null;
      XtParadigmSeisDataModelInfo refModel;
      if(modelName.equals("SHOT")) {

        // refModel supplies the description for written attributes that Echos does not hold yet.
        refModel = shotModelInfo;

      } else if(modelName.equals("STATION")) {
        refModel = stationModelInfo;

      } else {
        throw new Exception("Invalid Echos Model : " + modelName);

      }

      //used to map generic code to attributeinfo
      Map<ColumnInfo, XtParadigmSeisDataAttributeInfo> canInfoToAttributeMap =
          new HashMap<>();
      //used to map generic code to pinned buffers
      Map<ColumnInfo, NativeHandleF> canInfoToBufferMap =
          new HashMap<>();
      List<ColumnInfo> columnInfoList = new ArrayList<>();
      //this is run over the column map to look up keys and values.
      for(ColumnInfo colInfo : keyInfoList) {
        // Key indices refer to the geometry table, as in assignKeyedAttributes.
        columnInfoList.add(colInfo);
        int ix = geometryTable.
            getColumnIndex(colInfo.getName());

        if(ix < 0) {
          throw new Exception("Column " + colInfo.getName() +
              " not found in table " + tableName);
        }
        colInfo.setIndex(ix);
      }
      int colIndex;
      for(ColumnInfo colInfo : valueInfoList) {
        columnInfoList.add(colInfo);
        String colName = colInfo.getName();

        if(solutionTable.hasColumn(colName)) {
          colIndex = solutionTable.getColumnIndex(colName);
        } else {
          colIndex = -1;
        }

        // A missing solution column is an error except for DistanceMoved, whose index stays -1
        // because the loop below reads only the X and Y columns from the solution table.
        if(colIndex < 0 && !colName.equals("DistanceMoved")) {
          throw new Exception("Column " + colInfo.getName() +
              " not found in table " + tableName);
        }

        colInfo.setIndex(colIndex);
      }

      // keysAndCoords lists every attribute read from Echos: the keys in order, then the X and Y
      // coordinates.
      ArrayList<ColumnInfo> keysAndCoords = new ArrayList<>();
      for(ColumnInfo colInfo : keyInfoList) {
        keysAndCoords.add(colInfo);
      }
      //FiddleList does not have coordinates
      keysAndCoords.add(xCoordColumnInfo);
      keysAndCoords.add(yCoordColumnInfo);

      for(ColumnInfo colInfo : keysAndCoords) {

        XtParadigmSeisDataAttributeInfo attInfo =
            findAttributeInfo(modeledAttributeInfo,
                modelName,
                colInfo.getTable(),
                colInfo.getColumn());

        // Keys and coordinates must exist in Echos as single-valued attributes; there is no
        // fallback description for them.
        if(attInfo == null) {
          throw new Exception("Unable to find AttributeInfo for : " + modelName + " : " +
              colInfo.getTable() + " : " + colInfo.getColumn());
        } else {
          if(attInfo.getValueCount() > 1) {
            throw new Exception("Nvals greater than 1 is not supported : " +
                Integer.toString(attInfo.getValueCount()) + " " +
                modelName + " : " + colInfo.getTable() + " : " +
                colInfo.getColumn());
          }
          // The first attribute fixes modelCount and valueCount and every later one must match;
          // e.g. a first key with 900 locations gives modelCount 900 and 1800-float buffers, and a
          // Y coordinate with 899 locations throws.
          if(modelCount < 0) {
            modelCount = attInfo.getLocationCount();
            valueCount = modelCount * 2;
          } else {
            if(modelCount != attInfo.getLocationCount()) {
              throw new Exception("Inconsistent Nlocs : " + modelName + " : " +
                  colInfo.getTable() + " : " + colInfo.getColumn());
            }
          }
          NativeHandleF canInfoBuffer =
              FloatArrays.create(valueCount);
          canInfoToAttributeMap.put(colInfo, attInfo);
          canInfoToBufferMap.put(colInfo, canInfoBuffer);
        }

      }

      // Each written attribute gets a description and a buffer of valueCount floats under its
      // ColumnInfo.
      for(ColumnInfo colInfo : valueInfoList) {
        XtParadigmSeisDataAttributeInfo attInfo =
            findAttributeInfo(modeledAttributeInfo,
                modelName,
                colInfo.getTable(),
                colInfo.getColumn());

        if(attInfo == null) {
          //value attributes missing from Echos get a new description
          attInfo = new XtParadigmSeisDataAttributeInfo();
          attInfo.setSurveyName(surveyName);
          attInfo.setModelName(modelName);
          attInfo.setTableName(colInfo.getTable());
          attInfo.setAttributeName(colInfo.getColumn());
          attInfo.setDataType(refModel.getDataType());
          attInfo.setStorageType(refModel.getStorageType());
          attInfo.setDescription(nullModel);
          attInfo.setUnits(nullModel);
          attInfo.setLocationCount(refModel.getLocationCount());

          attInfo.setValueCount(1);
          attInfo.setFormat(nullModel);
          // A new description must have exactly modelCount locations, since the write below passes
          // the same buffer length as the reads.
          if(refModel.getLocationCount() != modelCount) {
            throw new Exception("Row count error in model : " + modelName + " " + Integer.toString(
                refModel.getLocationCount()) + " " + Integer.toString(modelCount));
          }

        } else {
          if(attInfo.getValueCount() > 1) {
            throw new Exception("Nvals greater than 1 is not supported : " +
                Integer.toString(attInfo.getValueCount()) + " " +
                modelName + " : " + colInfo.getTable() + " : " +
                colInfo.getColumn());
          }

        }
        NativeHandleF canInfoBuffer =
            FloatArrays.create(valueCount);
        canInfoToAttributeMap.put(colInfo, attInfo);
        canInfoToBufferMap.put(colInfo, canInfoBuffer);

      }
      //get the data needed to store the values.
      //this will be from the attribute (column) found in the table
      for(ColumnInfo canInfo : keysAndCoords) {
        // Only keys and coordinates are read; the three written buffers are filled by the location
        // loop for every index below modelCount.
        XtParadigmSeisDataAttributeInfo attributeInfo =
            canInfoToAttributeMap.get(canInfo);
        NativeHandleF canInfoBuffer =
            canInfoToBufferMap.get(canInfo);
        Result result = new Result();
        SeisDataDB.getFloatAttribute(attributeInfo,
            canInfoBuffer,
            valueCount,
            result);
        // A failed read stops the method before anything is written to Echos.
        if(result.getStatus() != 0) {
          throw new Exception("Error getting event attribute : " +
              attributeInfo.getTableName() + " " + attributeInfo.getAttributeName() + " : " +
              result.getMessage());
        }
      }

      int numTableRows = geometryTable.getRowCount();
      int numSolutionRows = solutionTable.getRowCount();
      // The grid and ID map are built as in assignKeyedAttributes, but the solution table is not
      // given defaults because this method only reads from it.
      SpatialGrid axisNorm =
          new SpatialGrid();
      //this maps the ID in the solution table to its row
      //used to look up values.
      Map<Integer, Integer> indexTable =
          new HashMap<>();
      int[] mkey = new int[3];
      for(int i = 0; i < 3; i++) {
        mkey[i] = -1;
      }
      for(int i = 0; i < numKeys; i++) {
        mkey[i] =
            geometryTable.getColumnIndex(keyInfoList.get(i).getName());
      }
      boolean match = true;
      int mIndex = geometryTable.getColumnIndex(modelCode);
      int nIndex = solutionTable.getColumnIndex(modelCode);
      //puts property value (e.g. Record/ShotID) into keys
      //this is relative simple : fetch all the factors from the row.
      for(int row = 0; row < numTableRows; row++) {

        int cdp = 0;
        int sp = 0;
        int cdpx = 0;
        int rec = geometryTable.getInt(row, mIndex);
        if(mkey[0] >= 0) {
          cdp = geometryTable.getInt(row, mkey[0]);
        }
        if(mkey[1] >= 0) {
          sp = geometryTable.getInt(row, mkey[1]);
        }
        if(mkey[2] >= 0) {
          cdpx = geometryTable.getInt(row, mkey[2]);
        }
        //this table must not have duplicate keys
        if(axisNorm.contains(cdp, sp, cdpx) == false) {
          axisNorm.put(rec, cdp, sp, cdpx);
        } else {
          match = false;
        }
      }
      //map the solution table IDs to their rows
      for(int row = 0; row < numSolutionRows; row++) {
        // indexTable maps a link ID to the last solution row holding it.
        int receiverID = solutionTable.getInt(row, nIndex);
        indexTable.put(receiverID,
            row);
        if(receiverID == 3549) {
          if(indexTable.get(3549) < 0) {
            int ix = 0;
            ix++;
          }
        }
      }
      // The duplicate-tuple failure is raised after the ID map is built and before anything is
      // written to Echos.
      if(match == false) {
        StringBuilder sb = new StringBuilder();
        for(ColumnInfo cinfo : keyInfoList) {
          sb.append(cinfo.getName());
          sb.append(" ");
        }
        throw new Exception("column keys for table ( " + tableName +
            " ) do not map to unique row indices : " + sb.toString());

      }
      ColumnInfo key1 = null;
      ColumnInfo key2 = null;
      ColumnInfo key3 = null;
      if(numKeys >= 1) {
        key1 = keyInfoList.get(0);
      }
      if(numKeys >= 2) {
        key2 = keyInfoList.get(1);
      }
      if(numKeys >= 3) {
        key3 = keyInfoList.get(2);
      }
      NativeHandleF axis0aBuffer = null;
      NativeHandleF axis1Buffer = null;
      NativeHandleF axis2Buffer = null;
      NativeHandleF xBuffer = null;
      NativeHandleF yBuffer = null;
      if(key1 != null) {
        axis0aBuffer = canInfoToBufferMap.get(key1);
      }
      if(key2 != null) {
        axis1Buffer = canInfoToBufferMap.get(key2);
      }
      if(key3 != null) {
        axis2Buffer = canInfoToBufferMap.get(key3);
      }
      // Coordinate buffers are found through the same ColumnInfo objects used as map keys when
      // they were created.
      xBuffer = canInfoToBufferMap.get(
          xCoordColumnInfo);
      yBuffer = canInfoToBufferMap.get(
          yCoordColumnInfo);
      if(xBuffer == null) {
        throw new Exception("missing Echos X COORD");
      }
      if(yBuffer == null) {
        throw new Exception("missing Echos Y COORD");
      }

      int match1 = 0;
      int mis = 0;
      //this loop goes from the ECHOS rows to the solution table.
      for(int ie = 0; ie < modelCount; ie++) {
        // Walks Echos location indices below modelCount, the count shared by every attribute read.
        int o = 0;
        int i = 0;
        int c = 0;
        int flatIndex = -1;
        int selectedIndex = -1;
        double xValue, yValue, xEchos, yEchos,
            distance;

        if(axis0aBuffer != null) {
          // Key floats are truncated to int as in assignKeyedAttributes.
          o = (int) FloatArrays.get(axis0aBuffer, ie);
        }
        if(axis1Buffer != null) {
          i = (int) FloatArrays.get(axis1Buffer, ie);
        }
        if(axis2Buffer != null) {
          c = (int) FloatArrays.get(axis2Buffer, ie);
        }
        // The location's Echos coordinates are widened to double before the distance is computed.
        xEchos = FloatArrays.get(xBuffer, ie);
        yEchos = FloatArrays.get(yBuffer, ie);
        if(axisNorm.contains(o, i, c)) {
          int recx = (Integer) axisNorm.get(o, i, c);
          if(indexTable.containsKey(recx)) {
            selectedIndex =
                indexTable.get(recx);
          }
        }
        if(selectedIndex >= 0) {
          match1++;
        } else {
          mis++;
        }

        // A matched location takes its coordinates from the solution row; an unmatched one keeps
        // its Echos coordinates, so its distance is 0 and the values written back equal those
        // read.
        if(selectedIndex >= 0) {
          xValue = solutionTable.getDouble(selectedIndex, existingXCoordColumnInfo.getIndex());
          yValue = solutionTable.getDouble(selectedIndex, existingYCoordColumnInfo.getIndex());
        } else {
          xValue = xEchos;
          yValue = yEchos;
        }

        // Straight-line distance in the coordinate units; e.g. Echos (1000, 2000) and solution
        // (1003, 2004) give sqrt(9 + 16) = 5.
        distance = Math.sqrt(((xValue - xEchos) * (xValue - xEchos)) +
            ((yValue - yEchos) * (yValue - yEchos)));
        // Results are narrowed to float and stored at the location index in the buffers of the
        // three written attributes.
        NativeHandleF buffer =
            canInfoToBufferMap.get(existingXCoordColumnInfo);
        FloatArrays.set(buffer, ie, (float) xValue);
        buffer =
            canInfoToBufferMap.get(existingYCoordColumnInfo);
        FloatArrays.set(buffer, ie, (float) yValue);
        buffer = canInfoToBufferMap.get(distanceColumnInfo);
        FloatArrays.set(buffer, ie, (float) distance);

      }
      // Each written attribute is sent with its buffer and the full valueCount length; a nonzero
      // status stops the method.
      for(ColumnInfo canInfo : valueInfoList) {
        Result result = new Result();
        NativeHandleF buffer =
            canInfoToBufferMap.get(canInfo);
        XtParadigmSeisDataAttributeInfo attributeInfo =
            canInfoToAttributeMap.get(canInfo);
        SeisDataDB.putFloatAttribute(attributeInfo,
            buffer,
            valueCount,
            result);
        if(result.getStatus() != 0) {
          throw new Exception("Error setting event attribute value : " +
              attributeInfo.getTableName() + " " + attributeInfo.getAttributeName() + " : " +
              result.getMessage());
        }

      }

      // Same four counts as in assignKeyedAttributes, with modelCount as the number of locations
      // walked.
      rc.inlineMin = modelCount;
      rc.inlineMax = numSolutionRows;
      rc.crosslineMin = match1;
      rc.crosslineMax = mis;
    } catch(Exception ex) {
      // Logged and rethrown as in the other transfers.
      ErrorLogger.log(ex);
      throw(ex);
    }
    return rc;
  }

  /**
   * Writes the solution table values of the value columns to the Echos attributes.
   * The columnMap names the key and value columns and the Echos model.
   *
   * @param geometryTable - a {@link DataTable} containing the geometry rows with the key columns.
   * @param solutionTable - the solution {@link DataTable} holding the values to write.
   * @param columnMap the column map.
   * @param username the database username.
   * @param surveyName the current database name.
   * @param server the name of the database server.
   * @return the Echos row count, the solution row count and the matched and unmatched counts.
   * @throws Exception if the data could not be written to the database.
   */
  public static IntQuad fillSolutionValues(DataTable geometryTable,
      DataTable solutionTable,
      SurveyLayout columnMap,
      String username,
      String surveyName,
      String server) throws Exception {
    // Filled only at the end, as in the other transfers.
    IntQuad rc = new IntQuad();
    String nullModel = "";
    try {
      if(columnMap == null) {
        throw new Exception("null column map");
      }
      if(geometryTable == null) {
        throw new Exception("null geometryTable table");
      }
      if(solutionTable == null) {
        throw new Exception("null solutionTable table");

      }
      // Model and link-column selection follow the same rules as in assignKeyedAttributes.
      String modelName = columnMap.getCode();
      String tableName = columnMap.getLabel();
      String modelCode;

      //this must match exactly up to case.
      if(tableName.toUpperCase().equals("Receiver".toUpperCase())) {
        modelCode = "ReceiverID".toUpperCase();
      } else if(tableName.toUpperCase()
          .equals("Shot".toUpperCase())) {
        modelCode = "ShotID".toUpperCase();
      } else {
        throw new Exception("Invalid table name " + tableName);
      }
      List<ColumnInfo> keyInfoList =
          columnMap.getColumns();
      // The value columns name solution-table columns whose cells are written to Echos attributes.
      List<ColumnInfo> valueInfoList =
          columnMap.getStaticColumns();
      int numKeys = keyInfoList.size();
      if(keyInfoList.size() == 0) {
        throw new Exception("no key entries");
      }
      if(keyInfoList.size() > 3) {
        throw new Exception("num keys greater than 3 is not supported");
      }
      if(valueInfoList.size() == 0) {
        throw new Exception("no value entries");
      }
      // The database is opened before any lookup.
      openDatabase(username, surveyName, server);
      XtParadigmSeisDataAttributeInfoList modeledAttributeInfo =
          buildAttributeInfoList(modelName, surveyName);
      int modelCount = -999;
      int valueCount = -999;
      //get the modelinfo data.

      XtParadigmSeisDataModelInfo stationModelInfo =
          SeisDataDB.getModelInfo(surveyName, "STATION");
      int rc1 = stationModelInfo.getErrorCode();
      if(rc1 != 0) {
        throw new Exception("Failed to get STATION model : " +
            SeisDataDB.getErrorMessage(rc1));
      }
      XtParadigmSeisDataModelInfo shotModelInfo =
          SeisDataDB.getModelInfo(surveyName, "SHOT");
      rc1 = shotModelInfo.getErrorCode();
      if(rc1 != 0) {
        throw new Exception("Failed to get SHOT model : " +
            SeisDataDB.getErrorMessage(rc1));
      }

      // Both models were fetched above; refModel picks the one matching the column map's code.
      Object infoKey = null;
      XtParadigmSeisDataModelInfo refModel;
      if(modelName.equals("SHOT")) {

        refModel = shotModelInfo;

      } else if(modelName.equals("STATION")) {
        refModel = stationModelInfo;

      } else {
        throw new Exception("Invalid Echos Model : " + modelName);

      }

      //used to map generic code to attributeinfo
      Map<ColumnInfo, XtParadigmSeisDataAttributeInfo> canInfoToAttributeMap =
          new HashMap<>();
      //used to map generic code to pinned buffers
      Map<ColumnInfo, NativeHandleF> canInfoToBufferMap =
          new HashMap<>();
      List<ColumnInfo> columnInfoList = new ArrayList<>();
      //this is run over the column map to look up keys and values.
      for(ColumnInfo colInfo : keyInfoList) {
        columnInfoList.add(colInfo);
        int ix = geometryTable.
            getColumnIndex(colInfo.getName());

        if(ix < 0) {
          throw new Exception("Column " + colInfo.getName() +
              " not found in table " + tableName);
        }
        colInfo.setIndex(ix);
      }
      // Unlike assignKeyedAttributes, a value column must already exist in the solution table,
      // because its cells are the data written out.
      for(ColumnInfo colInfo : valueInfoList) {
        columnInfoList.add(colInfo);
        String colName = colInfo.getName();

        int ix = solutionTable.getColumnIndex(colName);

        if(ix < 0) {
          throw new Exception("Column " + colInfo.getName() +
              " not found in table " + tableName);
        }
        colInfo.setIndex(ix);
      }

      for(ColumnInfo colInfo : keyInfoList) {

        // Keys must exist in Echos as single-valued attributes and share one location count, which
        // becomes modelCount; buffers hold twice that count, e.g. 500 locations give 1000 floats.
        XtParadigmSeisDataAttributeInfo attInfo =
            findAttributeInfo(modeledAttributeInfo,
                modelName,
                colInfo.getTable(),
                colInfo.getColumn());

        if(attInfo == null) {
          throw new Exception("Unable to find AttributeInfo for : " + modelName + " : " +
              colInfo.getTable() + " : " + colInfo.getColumn());
        } else {
          if(attInfo.getValueCount() > 1) {
            throw new Exception("Nvals greater than 1 is not supported : " +
                Integer.toString(attInfo.getValueCount()) + " " +
                modelName + " : " + colInfo.getTable() + " : " +
                colInfo.getColumn());
          }
          if(modelCount < 0) {
            modelCount = attInfo.getLocationCount();
            valueCount = modelCount * 2;
          } else {
            if(modelCount != attInfo.getLocationCount()) {
              throw new Exception("Inconsistent Nlocs : " + modelName + " : " +
                  colInfo.getTable() + " : " + colInfo.getColumn());
            }
          }
          NativeHandleF canInfoBuffer =
              FloatArrays.create(valueCount);
          canInfoToAttributeMap.put(colInfo, attInfo);
          canInfoToBufferMap.put(colInfo, canInfoBuffer);
        }

      }

      // Value attributes missing from Echos are described from refModel, whose location count must
      // equal modelCount so the written buffer lines up with the keys' location indices.
      for(ColumnInfo colInfo : valueInfoList) {
        XtParadigmSeisDataAttributeInfo attInfo =
            findAttributeInfo(modeledAttributeInfo,
                modelName,
                colInfo.getTable(),
                colInfo.getColumn());

        if(attInfo == null) {
          //value attributes missing from Echos get a new description
          attInfo = new XtParadigmSeisDataAttributeInfo();
          attInfo.setSurveyName(surveyName);
          attInfo.setModelName(modelName);
          attInfo.setTableName(colInfo.getTable());
          attInfo.setAttributeName(colInfo.getColumn());
          attInfo.setDataType(refModel.getDataType());
          attInfo.setStorageType(refModel.getStorageType());
          attInfo.setDescription(nullModel);
          attInfo.setUnits(nullModel);
          attInfo.setLocationCount(refModel.getLocationCount());

          attInfo.setValueCount(1);
          attInfo.setFormat(nullModel);
          if(refModel.getLocationCount() != modelCount) {
            throw new Exception("Row count error in model : " + modelName + " " + Integer.toString(
                refModel.getLocationCount()) + " " + Integer.toString(modelCount));
          }

        } else {
          if(attInfo.getValueCount() > 1) {
            throw new Exception("Nvals greater than 1 is not supported : " +
                Integer.toString(attInfo.getValueCount()) + " " +
                modelName + " : " + colInfo.getTable() + " : " +
                colInfo.getColumn());
          }

        }
        NativeHandleF canInfoBuffer =
            FloatArrays.create(valueCount);
        canInfoToAttributeMap.put(colInfo, attInfo);
        canInfoToBufferMap.put(colInfo, canInfoBuffer);

      }
      //get the key data from the attributes found in Echos
      for(ColumnInfo canInfo : keyInfoList) {
        // Only the key attributes are read; the value buffers are filled by the location loop.
        XtParadigmSeisDataAttributeInfo attributeInfo =
            canInfoToAttributeMap.get(canInfo);
        NativeHandleF canInfoBuffer =
            canInfoToBufferMap.get(canInfo);
        Result result = new Result();
        SeisDataDB.getFloatAttribute(attributeInfo,
            canInfoBuffer,
            valueCount,
            result);
        if(result.getStatus() != 0) {
          throw new Exception("Error getting event attribute for key : " +
              attributeInfo.getTableName() + " " + attributeInfo.getAttributeName() + " : " +
              result.getMessage());
        }
      }

      int numTableRows = geometryTable.getRowCount();
      int numSolutionRows = solutionTable.getRowCount();
      // The grid and ID map are built as in assignKeyedAttributes; the solution table is only read
      // here.
      SpatialGrid axisNorm =
          new SpatialGrid();
      //this maps the ID in the solution table to its row
      //used to look up values.
      Map<Integer, Integer> indexTable =
          new HashMap<>();
      int[] mkey = new int[3];
      for(int i = 0; i < 3; i++) {
        mkey[i] = -1;
      }
      for(int i = 0; i < numKeys; i++) {
        mkey[i] =
            geometryTable.getColumnIndex(keyInfoList.get(i).getName());
      }
      boolean match = true;
      int mIndex = geometryTable.getColumnIndex(modelCode);
      int nIndex = solutionTable.getColumnIndex(modelCode);
      //puts property value (e.g. Record/ShotID) into keys
      //this is relative simple : fetch all the factors from the row.
      for(int row = 0; row < numTableRows; row++) {

        int cdp = 0;
        int sp = 0;
        int cdpx = 0;
        int rec = geometryTable.getInt(row, mIndex);
        if(mkey[0] >= 0) {
          cdp = geometryTable.getInt(row, mkey[0]);
        }
        if(mkey[1] >= 0) {
          sp = geometryTable.getInt(row, mkey[1]);
        }
        if(mkey[2] >= 0) {
          cdpx = geometryTable.getInt(row, mkey[2]);
        }
        //this table must not have duplicate keys
        if(axisNorm.contains(cdp, sp, cdpx) == false) {
          axisNorm.put(rec, cdp, sp, cdpx);
        } else {
          match = false;
        }
      }
      //map the solution table IDs to their rows
      for(int row = 0; row < numSolutionRows; row++) {
        // indexTable maps a link ID to the last solution row holding it.
        int receiverID = solutionTable.getInt(row, nIndex);
        indexTable.put(receiverID,
            row);
        if(receiverID == 3549) {
          if(indexTable.get(3549) < 0) {
            int ix = 0;
            ix++;
          }
        }
      }
      // Duplicate key tuples stop the transfer before anything is written to Echos.
      if(match == false) {
        StringBuilder sb = new StringBuilder();
        for(ColumnInfo cinfo : keyInfoList) {
          sb.append(cinfo.getName());
          sb.append(" ");
        }
        throw new Exception("column keys for table ( " + tableName +
            " ) do not map to unique row indices : " + sb.toString());

      }
      ColumnInfo key1 = null;
      ColumnInfo key2 = null;
      ColumnInfo key3 = null;
      if(numKeys >= 1) {
        key1 = keyInfoList.get(0);
      }
      if(numKeys >= 2) {
        key2 = keyInfoList.get(1);
      }
      if(numKeys >= 3) {
        key3 = keyInfoList.get(2);
      }
      NativeHandleF axis0aBuffer = null;
      NativeHandleF axis1Buffer = null;
      NativeHandleF axis2Buffer = null;
      if(key1 != null) {
        axis0aBuffer = canInfoToBufferMap.get(key1);
      }
      if(key2 != null) {
        axis1Buffer = canInfoToBufferMap.get(key2);
      }
      if(key3 != null) {
        axis2Buffer = canInfoToBufferMap.get(key3);
      }
      int match1 = 0;
      int mis = 0;
      //this loop goes from the ECHOS rows to the solution table.
      for(int ie = 0; ie < modelCount; ie++) {
        // Walks Echos location indices below modelCount, taking key values from the key buffers as
        // in assignKeyedAttributes.
        int o = 0;
        int i = 0;
        int c = 0;
        int flatIndex = -1;
        int selectedIndex = -1;
        if(axis0aBuffer != null) {
          o = (int) FloatArrays.get(axis0aBuffer, ie);
        }
        if(axis1Buffer != null) {
          i = (int) FloatArrays.get(axis1Buffer, ie);
        }
        if(axis2Buffer != null) {
          c = (int) FloatArrays.get(axis2Buffer, ie);
        }
        // The two-step lookup gives the solution row for this location, or leaves selectedIndex at
        // -1.
        if(axisNorm.contains(o, i, c)) {
          int recx = (Integer) axisNorm.get(o, i, c);
          if(indexTable.containsKey(recx)) {
            selectedIndex =
                indexTable.get(recx);
          }
        }
        if(selectedIndex >= 0) {
          match1++;
        } else {
          mis++;
        }
        // A matched location takes the solution cell as a float; an unmatched one takes the column
        // default when the column is enabled, and stops the transfer with its key values when it
        // is not. E.g. keys (101, 7, 0) with no geometry row throw for a disabled column.
        for(ColumnInfo canInfo : valueInfoList) {
          float defaultValue =
              canInfo.getDefaultValue();
          float value = defaultValue;
          if(selectedIndex >= 0) {
            value = solutionTable.getFloat(selectedIndex, canInfo.getIndex());
          } else if(canInfo.isEnabled() == false) {
            //failure
            throw new Exception("key not found for table : " + tableName + " " +
                Integer.toString(o) + " " + Integer.toString(i) + " " +
                Integer.toString(c));
          }
          NativeHandleF buffer =
              canInfoToBufferMap.get(canInfo);
          // The value is stored at the location index its key values came from.
          FloatArrays.set(buffer, ie, value);

        }
      }
      // Each value attribute is written with its buffer and the full valueCount length; a nonzero
      // status stops the method.
      for(ColumnInfo canInfo : valueInfoList) {
        Result result = new Result();
        NativeHandleF buffer =
            canInfoToBufferMap.get(canInfo);
        XtParadigmSeisDataAttributeInfo attributeInfo =
            canInfoToAttributeMap.get(canInfo);
        SeisDataDB.putFloatAttribute(attributeInfo,
            buffer,
            valueCount,
            result);
        if(result.getStatus() != 0) {
          throw new Exception("Error setting event attribute value : " +
              attributeInfo.getTableName() + " " + attributeInfo.getAttributeName() + " : " +
              result.getMessage());
        }

      }

      // Same four counts as in the other transfers.
      rc.inlineMin = modelCount;
      rc.inlineMax = numSolutionRows;
      rc.crosslineMin = match1;
      rc.crosslineMax = mis;
    } catch(Exception ex) {
      // Logged and rethrown as in the other transfers.
      ErrorLogger.log(ex);
      throw(ex);
    }
    return rc;
  }

  /**
   * Finds the AttributeInfo object of the model with the given table and attribute names
   * whose location count matches the one of the model's "Model" entry.
   *
   * @param attributeInfoList the AttributeInfoList.
   * @param modelName the model to find.
   * @param tableName - the table name for which to query.
   * @param attributeName - the attribute name for which to query.
   * @return the AttributeInfo object, or null if none matches.
   */
  public static XtParadigmSeisDataAttributeInfo findAttributeInfo(
      XtParadigmSeisDataAttributeInfoList attributeInfoList,
      String modelName,
      String tableName,
      String attributeName) {
    // First pass: the location count of the model's "Model" entry, with table and attribute
    // compared without regard to case; if several match the last one wins, and with none the count
    // stays 0.
    int attributeInfoCount = attributeInfoList.size();
    int count = 0;
    for(int i = 0; i < attributeInfoCount; i++) {
      XtParadigmSeisDataAttributeInfo attrInfo =
          attributeInfoList.get(i);
      if(attrInfo.getModelName().equals(modelName) &&
          attrInfo.getTableName().equalsIgnoreCase("Model") &&
          attrInfo.getAttributeName().equalsIgnoreCase("Model")) {
        count = attrInfo.getLocationCount();
      }
    }
    // Second pass: the first entry whose model, table and attribute names match exactly, case
    // included, and whose location count equals that reference count. E.g. with a Model entry of
    // 1200 locations, an attribute with the right names but 800 locations is skipped.
    for(int i = 0; i < attributeInfoCount; i++) {
      XtParadigmSeisDataAttributeInfo attrInfo =
          attributeInfoList.get(i);
      if(attrInfo.getModelName().equals(modelName) &&
          attrInfo.getTableName().equals(tableName) &&
          attrInfo.getAttributeName().equals(attributeName) &&
          attrInfo.getLocationCount() == count) {
        return attrInfo;
      }
    }
    // Callers treat null as an absent attribute: keys and coordinates then fail, while value
    // attributes get a new description.
    return null;

  }
}
