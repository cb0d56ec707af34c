package com.BrasaLin.Echos;

import com.PecosCore.Data.DataRow;
import com.PecosCore.ensemble.DataSet;
import com.PecosCore.ensemble.EnsembleUtil;
import com.PecosCore.ensemble.Trace;
import com.PecosCore.util.ErrorLogger;
import com.PecosCore.util.XmlUtil;
import com.BrasaLin.definition.EchosDictTableModel;

/** Utility methods responsible for creating a trace file xml elements. */
public class TraceFileXml {
  /** xml attribute name */
  public static final String lnameAttr = "Lname";
  /** xml attribute name */
  public static final String hostAttr = "Host";
  /** xml attribute name */
  public static final String surveyAttr = "Survey";
  /** xml attribute name */
  public static final String lineIdAttr = "LineID";
  /** xml attribute name */
  public static final String surveyTypeAttr = "SurveyType";
  /** xml attribute name */
  public static final String fileIdAttr = "FileID";
  /** xml element name */
  public static final String traceFileTag = "EchosTraceFile";

  /**
   * Create the xml representing the given trace file record.
   *
   * @param xtPd The trace file record
   * @param host The host name
   * @param survey The Survey name
   * @param surveyType The Survey Type SurveyTypeUndef = 0 SurveyType2D = 1 SurveyType3D = 2
   *
   * @return The trace file xml string
   *
   * @throws Exception Throws an exception for any xml processing issues
   */
  public static String toXml(XtParadigmFileRec xtPd, String host, String survey, int surveyType) throws Exception {
    // Any failure while reading the record or building the xml is logged and then rethrown
    // unchanged, so callers still receive the original exception.
    try {
      return buildXml(xtPd.getFileId(), xtPd.getLname(), host, survey, xtPd.getLineId(), surveyType);
    } catch (Exception e) {
      ErrorLogger.logException(e);
      throw e;
    }
  }

  /**
   * Create the attribute xml representing the trace file
   *
   * @param fileID The Echos file id
   * @param lname The Lname value
   * @param host The host for the trace file
   * @param survey The Echos Survey Name
   * @param lineid The line id
   * @param surveyType The Survey type
   *
   * @return the xml string
   *
   * @throws Exception Throws an exception for any xml processing issues
   */
  public static String buildXml(long fileID, String lname, String host, String survey, int lineid, int surveyType)
    throws Exception {
    // Produces one EchosTraceFile root element carrying all six attributes. Numbers are written as
    // decimal text, e.g. fileID 1234 and lineid -1 give FileID="1234" and LineID="-1", which the
    // parse methods below read back.
    try {
      org.w3c.dom.Document doc = XmlUtil.newDocument();

      org.w3c.dom.Element fileElement = doc.createElement(traceFileTag);
      doc.appendChild(fileElement);
      fileElement.setAttribute(hostAttr, host);
      fileElement.setAttribute(surveyAttr, survey);
      fileElement.setAttribute(fileIdAttr, Long.toString(fileID));
      fileElement.setAttribute(lnameAttr, lname);
      fileElement.setAttribute(surveyTypeAttr, Integer.toString(surveyType));
      fileElement.setAttribute(lineIdAttr, Integer.toString(lineid));
      return XmlUtil.toXmlString(doc);

    } catch (Exception e) {
      ErrorLogger.logException(e);
      throw e;
    }
  }

  /**
   * Reads the trace file attributes from xml produced by buildXml. This method never throws: any
   * parse, missing attribute or number format failure is logged, and the TraceFileInfo is returned
   * as created.
   */
  public static TraceFileInfo parseHeader(String xml) {
    TraceFileInfo headerInfo = new TraceFileInfo();
    try {

      org.w3c.dom.Document doc = XmlUtil.parse(xml);
      org.w3c.dom.Node rootNode = doc;
      org.w3c.dom.Element fileElement = null;
      if (doc.hasChildNodes()) {
        org.w3c.dom.NodeList childList = rootNode.getChildNodes();
        int nodeCount = childList.getLength();
        // Only direct children of the document are searched, so EchosTraceFile must be the root
        // element. An element nested deeper is not found.
        for (int i = 0; i < nodeCount; i++) {
          org.w3c.dom.Node node = childList.item(i);
          if (node instanceof org.w3c.dom.Element && node.getNodeName().equals(traceFileTag)) {
            fileElement = (org.w3c.dom.Element) node;
          }
        }
      }

      if (fileElement == null) {
        throw new Exception("Missing Element :  " + traceFileTag);
      }
      String host = "";
      String survey = "";
      String surveyTypeStr = "";
      String fileIDStr = "";
      String lname = "";
      String dictionaryName = "";
      // LineID is the only optional attribute; -1 remains when it is absent.
      int lineID = -1;
      int surveyTypeInt = 0;
      long fileID = 0;

      if (fileElement.hasAttribute(hostAttr)) {
        host = fileElement.getAttribute(hostAttr);
      } else {
        throw new Exception("Missing attribute '" + hostAttr + "'");
      }

      if (fileElement.hasAttribute(surveyAttr)) {
        survey = fileElement.getAttribute(surveyAttr);
      } else {
        throw new Exception("Missing attribute '" + surveyAttr + "'");
      }

      if (fileElement.hasAttribute(surveyTypeAttr)) {
        surveyTypeStr = fileElement.getAttribute(surveyTypeAttr);
      } else {
        throw new Exception("Missing attribute '" + surveyTypeAttr + "'");
      }

      // A LineID that is present but not an integer throws NumberFormatException and ends the
      // parse.
      if (fileElement.hasAttribute(lineIdAttr)) {
        lineID = java.lang.Integer.parseInt(fileElement.getAttribute(lineIdAttr));
      }

      if (fileElement.hasAttribute(fileIdAttr)) {
        fileIDStr = fileElement.getAttribute(fileIdAttr);
      } else {
        throw new Exception("Missing attribute '" + fileIdAttr + "'");
      }

      if (fileElement.hasAttribute(lnameAttr)) {
        lname = fileElement.getAttribute(lnameAttr);
      } else {
        throw new Exception("Missing attribute '" + lnameAttr + "'");
      }

      // Numbers are converted only after every required attribute has been found, so a missing
      // attribute is reported ahead of a format error. An empty or non-numeric FileID or
      // SurveyType throws NumberFormatException.
      fileID = java.lang.Long.parseLong(fileIDStr);
      surveyTypeInt = java.lang.Integer.parseInt(surveyTypeStr);

      // All fields are assigned together here, so a failure above leaves headerInfo with none of
      // them set by this method.
      headerInfo.survey = survey;
      headerInfo.host = host;
      headerInfo.lname = lname;
      headerInfo.surveyType = surveyTypeInt;
      headerInfo.fileId = fileID;
      headerInfo.lineId = lineID;

    } catch (Exception e) {
      ErrorLogger.logException(e);
    }
    return headerInfo;
  }

  /**
   * Load the Echos trace file described by the xml string.
   *
   * @param xml The xml string representing the trace file, i.e. from XmlUtil or by calling buildXml.
   * @param table The header dictionary
   *
   * @return An EchosFile wrapping the opened XtParadigmTraceFile.
   *
   * @throws Exception Throws exceptions for any problems processing the xml or loading the trace file
   */
  public static EchosFile loadTraceFile(String xml, EchosDictTableModel table) throws Exception {
    try {
      org.w3c.dom.Node rootNode = null;
      org.w3c.dom.Element fileElement = null;
      org.w3c.dom.Document doc = XmlUtil.parse(xml);
      if (doc.hasChildNodes()) {
        org.w3c.dom.NodeList childList = doc.getChildNodes();
        int nodeCount = childList.getLength();
        // As in parseHeader, only top-level children are checked, so the element must be the
        // document root.
        for (int i = 0; i < nodeCount; i++) {
          org.w3c.dom.Node node = childList.item(i);
          if (node instanceof org.w3c.dom.Element && node.getNodeName().equals(traceFileTag)) {
            fileElement = (org.w3c.dom.Element) node;
          }
        }
      }

      if (fileElement == null) {
        throw new Exception("Missing Element :  " + traceFileTag);
      }

      String host = "";
      String survey = "";
      String surveyTypeStr = "";
      String fileIDStr = "";
      String lnameStr = "";
      int surveyTypeInt = 0;
      long fileID = 0;
      // -1 is passed on to EchosFile when LineID is absent.
      int lineID = -1;

      if (fileElement.hasAttribute(hostAttr)) {
        host = fileElement.getAttribute(hostAttr);
      } else {
        throw new Exception("Missing attribute '" + hostAttr + "'");
      }

      if (fileElement.hasAttribute(surveyAttr)) {
        survey = fileElement.getAttribute(surveyAttr);
      } else {
        throw new Exception("Missing attribute '" + surveyAttr + "'");
      }

      if (fileElement.hasAttribute(surveyTypeAttr)) {
        surveyTypeStr = fileElement.getAttribute(surveyTypeAttr);
      } else {
        throw new Exception("Missing attribute '" + surveyTypeAttr + "'");
      }

      if (fileElement.hasAttribute(fileIdAttr)) {
        fileIDStr = fileElement.getAttribute(fileIdAttr);
      } else {
        throw new Exception("Missing attribute '" + fileIdAttr + "'");
      }

      if (fileElement.hasAttribute(lineIdAttr)) {
        lineID = java.lang.Integer.parseInt(fileElement.getAttribute(lineIdAttr));
      }

      if (fileElement.hasAttribute(lnameAttr)) {
        lnameStr = fileElement.getAttribute(lnameAttr);
      } else {
        throw new Exception("Missing attribute '" + lnameAttr + "'");
      }

      // Conversion follows the presence checks, so a missing attribute is reported before a
      // malformed number.
      fileID = java.lang.Long.parseLong(fileIDStr);
      surveyTypeInt = java.lang.Integer.parseInt(surveyTypeStr);

      // Echos must be loaded before any survey is opened. Later checks override earlier ones. When
      // both loaded and initialized are false, the message is "Error calling
      // PG_InitializeApplication : " followed by the last exception's message, or by nothing when
      // there is none.
      if (!EchosManager.loadEnvironment()) {
        Exception e = EchosManager.getLastException();
        boolean loaded = EchosManager.isLibraryLoaded();
        boolean initialized = EchosManager.isInitialized();
        String failure = "Error connecting to Echos";
        if (loaded == false) {
          failure = "Error loading Echos library";
        }
        if (initialized == false) {
          failure = "Error calling PG_InitializeApplication";
        }
        String message = "";
        if (e != null) {
          message = e.getMessage();
        }

        failure = failure + " : " + message;
        throw new Exception(failure);
      }

      // The survey type is passed as the raw number: 0 undefined, 1 2D, 2 3D.
      XtParadigmSurvey xtSurvey = EchosManager.openSurvey(survey, host, surveyTypeInt);
      if (xtSurvey == null) {
        throw new Exception("null survey " + survey + "@" + host);
      }
      XtParadigmFileRec record = null;
      XtParadigmFileRecList fileRecords = xtSurvey.getFileRecList();
      int recordCount = fileRecords.size();

      // Linear search; the first record whose file id matches is used.
      for (int i = 0; i < recordCount; i++) {
        XtParadigmFileRec trecord = fileRecords.get(i);
        long tfileid = trecord.getFileId();
        trecord.getLname();
        if (tfileid == fileID) {
          record = trecord;
          break;
        }
      }

      // An id that is not in the survey is an error, not an empty result.
      if (record == null) {
        throw new Exception("Unable to find fileid : " + Long.toString(fileID) + " in Survey " + survey + "@" + host);
      }
      XtParadigmTraceFile tFile = new XtParadigmTraceFile(record);
      return new EchosFile(table, tFile, survey, host, lnameStr, fileID, surveyTypeInt, lineID);
    } catch (Exception e) {
      ErrorLogger.logException(e);
      throw e;
    }
  }

  /**
   * Get the XtParadigmTraceFile object represented by the specified xml string. This object can be used to decode Echos
   * trace data and trace headers.
   *
   * @param xml The xml string representing the trace file, i.e. from XmlUtil or by calling buildXml.
   *
   * @return An XtParadigmTraceFile object which can be used to decode Echos trace data and trace headers.
   *
   * @throws Exception Throws exceptions for any problems processing the xml or loading the trace file
   */
  public static XtParadigmTraceFile openTraceFile(String xml) throws Exception {
    try {
      org.w3c.dom.Document doc = XmlUtil.parse(xml);
      // Unlike loadTraceFile, getElementsByTagName searches the whole tree in document order and
      // takes the first match. An EchosTraceFile nested under another root is therefore accepted
      // here.
      org.w3c.dom.Element fileElement = (org.w3c.dom.Element) doc.getElementsByTagName(TraceFileXml.traceFileTag).item(0);
      if (fileElement == null) {
        throw new Exception("Missing Element :  " + traceFileTag);
      }
      String host = "";
      String survey = "";
      String surveyTypeStr = "";
      String fileIDStr = "";
      String lnameStr = "";
      int surveyTypeInt = 0;
      long fileID = 0;
      // LineID is neither read nor required in this method.
      int lineID = 0;

      if (fileElement.hasAttribute(hostAttr)) {
        host = fileElement.getAttribute(hostAttr);
      } else {
        throw new Exception("Missing attribute '" + hostAttr + "'");
      }

      if (fileElement.hasAttribute(surveyAttr)) {
        survey = fileElement.getAttribute(surveyAttr);
      } else {
        throw new Exception("Missing attribute '" + surveyAttr + "'");
      }

      if (fileElement.hasAttribute(surveyTypeAttr)) {
        surveyTypeStr = fileElement.getAttribute(surveyTypeAttr);
      } else {
        throw new Exception("Missing attribute '" + surveyTypeAttr + "'");
      }

      if (fileElement.hasAttribute(fileIdAttr)) {
        fileIDStr = fileElement.getAttribute(fileIdAttr);
      } else {
        throw new Exception("Missing attribute '" + fileIdAttr + "'");
      }

      if (fileElement.hasAttribute(lnameAttr)) {
        lnameStr = fileElement.getAttribute(lnameAttr);
      } else {
        throw new Exception("Missing attribute '" + lnameAttr + "'");
      }

      fileID = java.lang.Long.parseLong(fileIDStr);
      surveyTypeInt = java.lang.Integer.parseInt(surveyTypeStr);

      // Uses the same environment check and message rules as loadTraceFile.
      if (!EchosManager.loadEnvironment()) {
        Exception e = EchosManager.getLastException();
        boolean loaded = EchosManager.isLibraryLoaded();
        boolean initialized = EchosManager.isInitialized();
        String failure = "Error connecting to Echos";
        if (loaded == false) {
          failure = "Error loading Echos library";
        }
        if (initialized == false) {
          failure = "Error calling PG_InitializeApplication";
        }
        String message = "";
        if (e != null) {
          message = e.getMessage();
        }

        failure = failure + " : " + message;
        throw new Exception(failure);
      }

      XtParadigmSurvey xtSurvey = EchosManager.openSurvey(survey, host, surveyTypeInt);
      if (xtSurvey == null) {
        throw new Exception("null survey " + survey + "@" + host);
      }
      XtParadigmFileRec record = null;
      XtParadigmFileRecList fileRecords = xtSurvey.getFileRecList();
      int recordCount = fileRecords.size();

      // The first record with a matching file id wins.
      for (int i = 0; i < recordCount; i++) {
        XtParadigmFileRec trecord = fileRecords.get(i);
        long tfileid = trecord.getFileId();
        trecord.getLname();
        if (tfileid == fileID) {
          record = trecord;
          break;
        }
      }

      if (record == null) {
        throw new Exception("Unable to find fileid : " + Long.toString(fileID) + " in Survey " + survey + "@" + host);
      }
      return new XtParadigmTraceFile(record);
    } catch (Exception e) {
      ErrorLogger.logException(e);
      throw e;
    }
  }

  public void processEnsemble(DataSet ensemble, int[] outputIndices, int traceCount, boolean onlyLiveTraces,
    boolean processTraces) throws Exception {

  }

  /** Looks up the byte offset and type of every dictionary header in the gather. */
  public static boolean bindGather(XtParadigmTfGather gather, EchosDictTableModel table) throws Exception {
    if (gather == null) {
      throw new Exception("null gather");
    }
    if (table == null) {
      throw new Exception("null dictionary");
    }
    // Entries are updated in place, so later readers of this table see the offsets for this
    // gather. A negative offset means the gather lacks that header. Such an entry gets valid false
    // and is filled with its default value when copied.
    int headerCount = table.getEntryCount();
    for (int i = 0; i < headerCount; i++) {
      EchosDictTableModel.Entry h = table.getEntry(i);
      h.byteOffset = gather.getHeaderOffset(h.echosHeader);
      h.xtType = gather.getHeaderType(h.echosHeader);
      h.valid = h.byteOffset >= 0;
    }
    // Always returns true; problems surface only as exceptions.
    return true;
  }

  /**
   * Copy trace headers and trace samples into an ensemble. A new ensemble trace is taken for every trace of the
   * gather.
   *
   * @param table The header dictionary
   * @param echosGather The source gather
   * @param ensemble The target ensemble
   * @param copyHeaders true to copy the trace headers
   * @param copyTraces true to copy the trace samples
   * @param floatArray The native sample buffer
   * @param swigArrayLength The length of the native sample buffer
   * @param fArray The sample array, with one entry per sample
   *
   * @return true if ok
   *
   * @throws Exception throws exception for any problem
   */
  public static boolean copyGatherSamples(EchosDictTableModel table, XtParadigmTfGather echosGather, DataSet ensemble,
    boolean copyHeaders, boolean copyTraces, NativeHandleF floatArray, int swigArrayLength, float[] fArray)
    throws Exception {
    if (echosGather == null) {
      throw new Exception("null echosGather");
    }
    if (ensemble == null) {
      throw new Exception("null Ensemble");
    }
    // The native buffer is required only when samples are copied; header-only copies may pass
    // null.
    if (floatArray == null && copyTraces) {
      throw new Exception("null float array");
    }

    // Reloading the dictionary from the ensemble's header table before binding keeps headerIndex
    // aligned with the ensemble's header rows. It also keeps the offsets bound to this gather.
    if (copyHeaders) {
      table.resolveIndices(ensemble.getHeaderTable());
      TraceFileXml.bindGather(echosGather, table);
    }
    // table must be non-null even when copyHeaders is false, because its entry count is read here.
    int headerCount = table.getEntryCount();
    int len = echosGather.getSampleCount();
    // Both buffers must hold exactly one gather trace. For example, a gather of 1500 samples needs
    // swigArrayLength 1500 and fArray.length 1500.
    if (copyTraces) {
      if (swigArrayLength != len) {
        throw new Exception("invalid swig sample count");
      }
      if (fArray == null) {
        throw new Exception("null float array");
      }
      if (fArray.length != len) {
        throw new Exception("invalid float array sample count");
      }
    }
    int tracesInGatherCount = echosGather.getTraceCount();
    for (int t = 0; t < tracesInGatherCount; t++) {
      // A trace is added for every gather trace, even when neither headers nor samples are copied.
      Trace trace = ensemble.addTrace();
      com.PecosCore.Data.TraceData data = trace.getData();
      DataRow row = trace.getHeaderRow();
      if (copyHeaders) {
        for (int k = 0; k < headerCount; k++) {
          EchosDictTableModel.Entry header = table.getEntry(k);
          // Only int, float and double headers are read from the gather. Any other type, or a
          // header the gather lacks, gets the dictionary default.
          if (header.byteOffset >= 0) {
            if (header.xtType == DataType.XtTypeInt) {
              int value = echosGather.getIntHeader(t, header.byteOffset);
              row.setValue(header.headerIndex, value);
            } else if (header.xtType == DataType.XtTypeFloat) {
              float value = echosGather.getFloatHeader(t, header.byteOffset);
              row.setFloat(header.headerIndex, value);
            } else if (header.xtType == DataType.XtTypeDouble) {
              double value = echosGather.getDoubleHeader(t, header.byteOffset);
              row.setDouble(header.headerIndex, value);
            } else {
              row.setDouble(header.headerIndex, header.defaultValue);
            }
          } else {
            row.setDouble(header.headerIndex, header.defaultValue);
          }
        }
      }

      if (copyTraces) {
        // The first sample is placed at 0, and the spacing is the gather's sample interval
        // narrowed to float.
        float startValue = 0;
        float sampleInterval = 0;
        startValue = 0;
        sampleInterval = (float) echosGather.getSampleInterval();
        // The same native buffer and fArray are refilled for every trace.
        echosGather.readTraceSamples(t, floatArray, len);

        for (int k = 0; k < len; k++) {
          fArray[k] = FloatArrays.get(floatArray, k);
        }

        data.setSamples(fArray, len);
        data.setStartValue(startValue);
        data.setSampleInterval(sampleInterval);
      }
    }

    // Runs once, after all traces have been added.
    EnsembleUtil.completeEnsemble(ensemble);
    return true;
  }

  /**
   * Reads the traces at the given indices of the trace file into the ensemble, one new trace each: its dictionary
   * headers when readHeaders is true and a table is given, its samples when readTraces is true and fArray is given.
   */
  public static boolean readTraces(XtParadigmTraceFile traceFile, EchosDictTableModel table, DataSet ensemble,
    long[] traceIdxs, int traceIdxsCount, boolean readHeaders, boolean readTraces, float[] fArray) throws Exception {
    try {
      if (traceFile == null) {
        throw new Exception("null trace file");
      }
      long ts = System.nanoTime();
      boolean copyHeaders = false;
      boolean copyTraces = false;
      if (readHeaders) {
        if (table != null) {
          copyHeaders = true;
        }
      }

      int copyIndex = 1;
      float dt = 0.0f;
      int traceCount = 1;
      // The smaller of the two counts is used, so traceIdxs is never read past its end.
      traceCount = Math.min(traceIdxsCount, traceIdxs.length);

      int dataType = traceFile.getDataType();

      boolean isOpen = false;
      // A nonzero data type is taken to mean the file is already open; open is called only
      // otherwise.
      if (dataType != 0) {
        isOpen = true;
      } else {
        isOpen = traceFile.open();
      }
      if (isOpen == false) {
        throw new Exception("Unable to open Echos trace file : " + traceFile.getName());
      }

      // The sample count is read once the file is open.
      int len = traceFile.getSampleCount();

      if (readTraces) {
        if (len > 0) {
          if (fArray != null) {
            copyTraces = true;
          }
        }
      }

      long numTraces = traceFile.getTraceCount();
      XtTraceHeader echosHeader = new XtTraceHeader(traceFile);
      NativeHandleF floatArray = FloatArrays.create(len);
      long traceIndex = 0;
      String opts = "shotx";

      // The "shotx" header key is registered and selected before any trace is read.
      traceFile.addHeaderKey(opts);
      traceFile.setHeaderKey(opts);
      // Every dictionary column is added to the ensemble's headers that lacks it, as EchosFile.readTraces does.
      if (copyHeaders) {
        table.prepareHeaders(ensemble.getHeaders());
      }
      dt = (float) traceFile.getSampleInterval();
      for (int t = 0; t < traceCount; t++) {
        traceIndex = traceIdxs[t];
        // Indices outside 0 to numTraces-1 are skipped without error.
        if (traceIndex >= 0 && traceIndex < numTraces) {
          if (traceFile.readTrace(floatArray, len, 0, echosHeader, traceIndex) != 0) {
            throw new Exception("Echos ReadTrace error, trace " + traceIndex + " of " + traceFile.getName());
          }
        } else {
          continue;
        }
        Trace trace = ensemble.addTrace();
        if (copyHeaders) {
          // The header values by key name, converted into the dictionary's columns by applyValues.
          java.util.HashMap<String, Object> headerValues = new java.util.HashMap<String, Object>();
          for (int k = 0; k < echosHeader.getCount(); k++) {
            DataType type = echosHeader.getType(k);
            if (type == DataType.XtTypeInt) {
              headerValues.put(traceFile.getKeyName(k), echosHeader.getInt(k));
            } else if (type == DataType.XtTypeFloat) {
              headerValues.put(traceFile.getKeyName(k), echosHeader.getFloat(k));
            } else {
              headerValues.put(traceFile.getKeyName(k), echosHeader.getDouble(k));
            }
          }
          table.applyValues(headerValues, trace.getHeaderRow());
        }
        if (copyTraces) {
          for (int k = 0; k < len; k++) {
            fArray[k] = FloatArrays.get(floatArray, k);
          }
          trace.getData().setSamples(fArray, len);
          trace.getData().setSampleInterval(dt);
        }
      }

      return true;
    } catch (Exception e) {
      ErrorLogger.logException(e);
      throw e;
    }
  }
}
