// Stand-in for the vendor's Echos JNI library (the native side of the com.BrasaLin.Echos proxies), written from
// its callers in this program. The Echos host system is not rebuilt: this is plain Java over a plain folder that
// stands for the Echos data, the system property echos.data (default $PDGM_PATH/data):
//   <data>/<project>/<survey>/survey.txt   "type <n>", "revision <name>", "subsurface <name>", "line <id> <number> <name> <shortName>", "file <fileId> <lineId> <file> [ensemble]"
//   <data>/<project>/<survey>/<file>       "interval <s>", "keys <name>:<INT|FLOAT|DOUBLE|LONG> ...", "trace <header values> | <samples>"
//   <data>/<project>/<survey>/<line>.<MODEL>  one line per float attribute: "<table> <attribute> <value> ...", MODEL SHOT or STATION
//   <data>/users.txt                        one Echos user name a line
// Handles are keys of a table of plain Java objects. Nothing here touches the licence check.
package com.BrasaLin.Echos;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EchosInterfaceJNI {
  static final Map<Long, Object> objects = new HashMap<Long, Object>();
  static long nextHandle = 1;
  static File activeSurvey, openDatabase;
  static String currentUser = "";

  static synchronized long keep(Object o) { objects.put(nextHandle, o); return nextHandle++; }
  @SuppressWarnings("unchecked")
  static synchronized <T> T get(long handle) { return (T) objects.get(handle); }
  static synchronized void delete(long handle) { objects.remove(handle); }

  static File dataFolder() {
    return new File(System.getProperty("echos.data", System.getenv("PDGM_PATH") + "/data"));
  }
  static File surveyFolder(String path) {
    String[] parts = path.split("@", 2);
    return parts.length < 2 ? null : new File(new File(dataFolder(), parts[0]), parts[1]);
  }
  static List<String[]> rows(File file) {
    List<String[]> rows = new ArrayList<String[]>();
    try {
      for (String line : Files.readAllLines(file.toPath()))
        if (line.trim().length() > 0) rows.add(line.trim().split("\\s+"));
    } catch (Exception e) { }
    return rows;
  }

  static class Result { int status; String message = ""; }
  static class Line { long id, number; String name, shortName; }
  static class FileRec { long fileId; int lineId; String name, ensemble = ""; File file; }
  static class Survey { File folder; boolean valid; String message = ""; int type; List<Line> lines = new ArrayList<Line>(); List<Long> files = new ArrayList<Long>(); }
  static class Study { String name, host, administrator, path, modifyDate, creationDate, revisionName = "", subsurface = ""; int type; }
  static class TraceFile {
    FileRec rec; boolean open; double interval; int sampleCount;
    List<String> keys = new ArrayList<String>(); List<DataType> types = new ArrayList<DataType>();
    List<double[]> headers = new ArrayList<double[]>(); List<float[]> samples = new ArrayList<float[]>();
    List<String> headerKeys = new ArrayList<String>(); String headerKey = "";
    int keyIndex(String name) { return keys.indexOf(name); }
    int offset(int k) { int o = 0; for (int i = 0; i < k; i++) o += size(types.get(i)); return o; }
    int keyAt(int offset) { for (int i = 0; i < keys.size(); i++) if (offset(i) == offset) return i; return -1; }
  }
  static class Header { TraceFile file; double[] values; }
  static class Gather { TraceFile file; List<Integer> traces = new ArrayList<Integer>(); }
  static class Attribute {
    String survey = "", model = "", table = "", attribute = "", description = "", units = "", format = "";
    int dataType, storageType, locationCount, valueCount = 1, columnIndex, startIndex, endIndex;
  }
  static class Model { int errorCode, locationCount, modelId, dataType = DataType.XtTypeFloat.swigValue(), storageType; String description = "", units = "", format = ""; }
  static class Atr { int numRows = -1; }

  static int size(DataType type) { return (type == DataType.XtTypeDouble || type == DataType.XtTypeLong) ? 8 : 4; }

  // Project, user, geometry, database handles carry no state of their own.
  public static long new_XtParadigmProject() { return keep(new Object()); }
  public static void delete_XtParadigmProject(long p) { delete(p); }
  public static void XtParadigmProject_setActiveSurvey(String project, String survey) { activeSurvey = surveyFolder(project + "@" + survey); }
  public static void XtParadigmProject_setActiveProject(String path, String project) { activeSurvey = new File(new File(path), project); }
  public static int XtParadigmProject_InitSurveyBatchApp(String path, String survey) {
    XtParadigmProject_setActiveSurvey(path, survey);
    return new File(activeSurvey, "survey.txt").isFile() ? 0 : 1;
  }
  public static long new_XtParadigmEposUser() { return keep(new Object()); }
  public static void delete_XtParadigmEposUser(long p) { delete(p); }
  public static void XtParadigmEposUser_setCurrentEposUser(String name) { currentUser = name; }
  public static String XtParadigmEposUser_getCurrentEposUser() { return currentUser; }
  public static void XtParadigmEposUser_getEposUserList(String filter, long list, XtStringList l, long result, com.BrasaLin.Echos.Result r) {
    List<String> names = get(list);
    for (String[] row : rows(new File(dataFolder(), "users.txt")))
      if (row[0].startsWith(filter)) names.add(row[0]);
  }
  public static long new_XtParadigmFileGeometry() { return keep(new Object()); }
  public static void delete_XtParadigmFileGeometry(long p) { delete(p); }
  public static long new_XtParadigmSeisDataDB() { return keep(new Object()); }
  public static void delete_XtParadigmSeisDataDB(long p) { delete(p); }

  // Strings, results and float buffers
  public static long new_XtStringList() { return keep(new ArrayList<String>()); }
  public static void delete_XtStringList(long p) { delete(p); }
  public static void XtStringList_add(long p, XtStringList l, String s) { List<String> list = get(p); list.add(s); }
  public static long new_Result() { return keep(new Result()); }
  public static void delete_Result(long p) { delete(p); }
  public static int Result_getStatus(long p, com.BrasaLin.Echos.Result r) { return ((Result) get(p)).status; }
  public static String Result_getMessage(long p, com.BrasaLin.Echos.Result r) { return ((Result) get(p)).message; }
  public static long new_floatArray(int n) { return keep(new float[n]); }
  public static float floatArray_getitem(long p, int i) { return ((float[]) get(p))[i]; }
  public static void floatArray_setitem(long p, int i, float v) { ((float[]) get(p))[i] = v; }

  // Environment and studies
  public static long new_XtParadigmEnvironment() { return keep(new Object()); }
  public static void delete_XtParadigmEnvironment(long p) { delete(p); }
  public static long XtParadigmEnvironment_initialize(long p, XtParadigmEnvironment e, long params, XtStringList l) {
    Result r = new Result();
    if (!dataFolder().isDirectory()) { r.status = 1; r.message = "no Echos data folder " + dataFolder(); }
    return keep(r);
  }
  public static long XtParadigmEnvironment_getStudyInfoList(long p, XtParadigmEnvironment e) {
    List<Study> studies = new ArrayList<Study>();
    File[] projects = dataFolder().listFiles(File::isDirectory);
    for (File project : projects == null ? new File[0] : projects) {
      File[] surveys = project.listFiles(f -> new File(f, "survey.txt").isFile());
      for (File survey : surveys == null ? new File[0] : surveys) {
        Study s = new Study(); s.name = project.getName(); s.host = survey.getName(); s.path = survey.getPath();
        try {
          java.nio.file.attribute.BasicFileAttributes a = Files.readAttributes(survey.toPath(), java.nio.file.attribute.BasicFileAttributes.class);
          s.administrator = Files.getOwner(survey.toPath()).getName();
          s.modifyDate = a.lastModifiedTime().toString(); s.creationDate = a.creationTime().toString();
        } catch (Exception ex) { }
        for (String[] row : rows(new File(survey, "survey.txt"))) {
          if (row[0].equals("type")) s.type = Integer.parseInt(row[1]);
          if (row[0].equals("revision")) s.revisionName = row[1];
          if (row[0].equals("subsurface")) s.subsurface = row[1];
        }
        studies.add(s);
      }
    }
    return keep(studies);
  }
  public static void delete_XtStudyInfoList(long p) { delete(p); }
  public static int XtStudyInfoList_getCount(long p, XtStudyInfoList l) { return ((List<?>) get(p)).size(); }
  public static long XtStudyInfoList_getStudy(long p, XtStudyInfoList l, int i) { return keep(((List<?>) get(p)).get(i)); }
  public static void delete_XtStudyInfo(long p) { delete(p); }

  // Surveys, lines and file records
  public static long new_XtParadigmSurvey(String path, int writeFlag) {
    Survey s = new Survey();
    s.folder = surveyFolder(path);
    File index = s.folder == null ? null : new File(s.folder, "survey.txt");
    s.valid = index != null && index.isFile();
    if (!s.valid) s.message = "no survey " + path;
    else for (String[] row : rows(index)) {
      if (row[0].equals("type")) s.type = Integer.parseInt(row[1]);
      if (row[0].equals("line")) {
        Line l = new Line(); l.id = Long.parseLong(row[1]); l.number = Long.parseLong(row[2]); l.name = row[3]; l.shortName = row[4];
        s.lines.add(l);
      }
      if (row[0].equals("file")) {
        FileRec f = new FileRec(); f.fileId = Long.parseLong(row[1]); f.lineId = Integer.parseInt(row[2]); f.name = row[3];
        f.file = new File(s.folder, row[3]);
        if (row.length > 4) f.ensemble = row[4];
        s.files.add(keep(f));
      }
    }
    return keep(s);
  }
  public static void delete_XtParadigmSurvey(long p) { delete(p); }
  public static boolean XtParadigmSurvey_isValid(long p, XtParadigmSurvey s) { return ((Survey) get(p)).valid; }
  public static String XtParadigmSurvey_getMessage(long p, XtParadigmSurvey s) { return ((Survey) get(p)).message; }
  public static int XtParadigmSurvey_getLineCount(long p, XtParadigmSurvey s) { return ((Survey) get(p)).lines.size(); }
  public static long XtParadigmSurvey_getLineInfo(long p, XtParadigmSurvey s, int i) { return keep(((Survey) get(p)).lines.get(i)); }
  public static long XtParadigmSurvey_getFileRecList(long p, XtParadigmSurvey s) { return keep(((Survey) get(p)).files); }
  public static boolean XtParadigmSurvey_isReadableBy(String path, String user) {
    File folder = surveyFolder(path);
    return user != null && user.length() > 0 && folder != null && folder.canRead();
  }
  public static void delete_XtLineInfo(long p) { delete(p); }
  public static String XtLineInfo_getName(long p, XtLineInfo l) { return ((Line) get(p)).name; }
  public static String XtLineInfo_getShortName(long p, XtLineInfo l) { return ((Line) get(p)).shortName; }
  public static long XtLineInfo_getLineNumber(long p, XtLineInfo l) { return ((Line) get(p)).number; }
  public static long XtLineInfo_getId(long p, XtLineInfo l) { return ((Line) get(p)).id; }
  public static void delete_XtParadigmFileRecList(long p) { delete(p); }
  public static int XtParadigmFileRecList_size(long p, XtParadigmFileRecList l) { return ((List<?>) get(p)).size(); }
  public static long XtParadigmFileRecList_get(long p, XtParadigmFileRecList l, int i) { List<Long> files = get(p); return files.get(i); }
  public static void delete_XtParadigmFileRec(long p) { delete(p); }
  public static void delete_XtParadigmFileDescr(long p) { delete(p); }
  public static long XtParadigmFileRec_getFileId(long p, XtParadigmFileRec r) { return ((FileRec) get(p)).fileId; }
  public static String XtParadigmFileRec_getLname(long p, XtParadigmFileRec r) { return ((FileRec) get(p)).name; }
  public static int XtParadigmFileRec_getLineId(long p, XtParadigmFileRec r) { return ((FileRec) get(p)).lineId; }
  public static String XtParadigmFileRec_getPath(long p, XtParadigmFileRec r) { return ((FileRec) get(p)).file.getPath(); }
  public static long XtParadigmFileRec_getFileSize(long p, XtParadigmFileRec r) { return ((FileRec) get(p)).file.length(); }
  public static double XtParadigmFileRec_getTime(long p, XtParadigmFileRec r) { return ((FileRec) get(p)).file.lastModified() / 1000.0; }
  public static long XtParadigmFileRec_getDescriptor(long p, XtParadigmFileRec r) { return p; }
  public static int XtParadigmFileDescr_getValidFlag(long p, XtParadigmFileDescr d) { return ((FileRec) get(p)).file.isFile() ? 1 : 0; }
  public static String XtParadigmFileDescr_getEnsembleName(long p, XtParadigmFileDescr d) { return ((FileRec) get(p)).ensemble; }

  // Trace files, trace headers and gathers
  public static long new_XtParadigmTraceFile(long rec, XtParadigmFileRec r) { TraceFile t = new TraceFile(); t.rec = get(rec); return keep(t); }
  public static void delete_XtParadigmTraceFile(long p) { delete(p); }
  public static boolean XtParadigmTraceFile_open(long p, XtParadigmTraceFile f) {
    TraceFile t = get(p);
    if (!t.rec.file.isFile()) return false;
    t.keys.clear(); t.types.clear(); t.headers.clear(); t.samples.clear();
    for (String[] row : rows(t.rec.file)) {
      if (row[0].equals("interval")) t.interval = Double.parseDouble(row[1]);
      if (row[0].equals("keys")) for (int i = 1; i < row.length; i++) {
        String[] key = row[i].split(":");
        t.keys.add(key[0]);
        t.types.add(DataType.valueOf("XtType" + key[1].charAt(0) + key[1].substring(1).toLowerCase()));
      }
      if (row[0].equals("trace")) {
        double[] h = new double[t.keys.size()];
        for (int i = 0; i < h.length; i++) h[i] = Double.parseDouble(row[1 + i]);
        float[] s = new float[row.length - h.length - 2];
        for (int i = 0; i < s.length; i++) s[i] = Float.parseFloat(row[h.length + 2 + i]);
        t.headers.add(h); t.samples.add(s); t.sampleCount = s.length;
      }
    }
    return t.open = true;
  }
  public static void XtParadigmTraceFile_close(long p, XtParadigmTraceFile f) { ((TraceFile) get(p)).open = false; }
  public static int XtParadigmTraceFile_getOpenState(long p, XtParadigmTraceFile f) { return ((TraceFile) get(p)).open ? 1 : 0; }
  public static int XtParadigmTraceFile_getDataType(long p, XtParadigmTraceFile f) { return ((TraceFile) get(p)).open ? DataType.XtTypeFloat.swigValue() : 0; }
  public static String XtParadigmTraceFile_getName(long p, XtParadigmTraceFile f) { return ((TraceFile) get(p)).rec.name; }
  public static long XtParadigmTraceFile_getTraceCount(long p, XtParadigmTraceFile f) { return ((TraceFile) get(p)).headers.size(); }
  public static int XtParadigmTraceFile_getSampleCount(long p, XtParadigmTraceFile f) { return ((TraceFile) get(p)).sampleCount; }
  public static double XtParadigmTraceFile_getSampleInterval(long p, XtParadigmTraceFile f) { return ((TraceFile) get(p)).interval; }
  public static int XtParadigmTraceFile_getKeyCount(long p, XtParadigmTraceFile f) { return ((TraceFile) get(p)).keys.size(); }
  public static String XtParadigmTraceFile_getKeyName(long p, XtParadigmTraceFile f, int i) { return ((TraceFile) get(p)).keys.get(i); }
  public static int XtParadigmTraceFile_getKeyOffset(long p, XtParadigmTraceFile f, String name) {
    TraceFile t = get(p); int k = t.keyIndex(name); return k < 0 ? -1 : t.offset(k);
  }
  public static int XtParadigmTraceFile_getKeySize(long p, XtParadigmTraceFile f, String name) {
    TraceFile t = get(p); int k = t.keyIndex(name); return k < 0 ? -1 : size(t.types.get(k));
  }
  public static int XtParadigmTraceFile_getKeyType(long p, XtParadigmTraceFile f, String name) {
    TraceFile t = get(p); int k = t.keyIndex(name); return k < 0 ? 0 : t.types.get(k).swigValue();
  }
  public static void XtParadigmTraceFile_addHeaderKey(long p, XtParadigmTraceFile f, String key) { ((TraceFile) get(p)).headerKeys.add(key); }
  public static void XtParadigmTraceFile_setHeaderKey(long p, XtParadigmTraceFile f, String key) { ((TraceFile) get(p)).headerKey = key; }
  public static int XtParadigmTraceFile_readTrace(long p, XtParadigmTraceFile f, long buffer, int count, int start, long header, XtTraceHeader h, long index) {
    TraceFile t = get(p);
    if (!t.open || index < 0 || index >= t.samples.size()) return 1;
    float[] s = t.samples.get((int) index), out = get(buffer);
    for (int i = 0; i < count && start + i < s.length; i++) out[i] = s[start + i];
    ((Header) get(header)).values = t.headers.get((int) index).clone();
    return 0;
  }
  public static int XtParadigmTraceFile_getGatherIndex(long p, XtParadigmTraceFile f, int inline, int crossline) {
    TraceFile t = get(p);
    return gathers(t).indexOf(inline + " " + crossline);
  }
  static List<String> gathers(TraceFile t) {
    List<String> list = new ArrayList<String>();
    int il = t.keyIndex("inline"), xl = t.keyIndex("xline");
    for (double[] h : t.headers) {
      String key = (il < 0 ? 0 : (int) h[il]) + " " + (xl < 0 ? 0 : (int) h[xl]);
      if (!list.contains(key)) list.add(key);
    }
    return list;
  }
  public static long new_XtTraceHeader(long file, XtParadigmTraceFile f) {
    Header h = new Header(); h.file = get(file); h.values = new double[h.file.keys.size()]; return keep(h);
  }
  public static void delete_XtTraceHeader(long p) { delete(p); }
  public static int XtTraceHeader_getCount(long p, XtTraceHeader h) { return ((Header) get(p)).values.length; }
  public static int XtTraceHeader_getType(long p, XtTraceHeader h, int i) { return ((Header) get(p)).file.types.get(i).swigValue(); }
  public static double XtTraceHeader_getValue(long p, XtTraceHeader h, int i) { return ((Header) get(p)).values[i]; }
  public static int XtTraceHeader_getFlag(long p, XtTraceHeader h, int i) { return i < ((Header) get(p)).file.keys.size() ? 1 : 0; }

  public static long new_XtParadigmTfGather(long file, XtParadigmTraceFile f) { Gather g = new Gather(); g.file = get(file); return keep(g); }
  public static void delete_XtParadigmTfGather(long p) { delete(p); }
  public static int XtParadigmTfGather_readGather(long p, XtParadigmTfGather g, int index) {
    Gather gather = get(p);
    gather.traces.clear();
    List<String> keys = gathers(gather.file);
    int il = gather.file.keyIndex("inline"), xl = gather.file.keyIndex("xline");
    for (int t = 0; index >= 0 && index < keys.size() && t < gather.file.headers.size(); t++) {
      double[] h = gather.file.headers.get(t);
      if (((il < 0 ? 0 : (int) h[il]) + " " + (xl < 0 ? 0 : (int) h[xl])).equals(keys.get(index))) gather.traces.add(t);
    }
    return gather.traces.size();
  }
  public static int XtParadigmTfGather_getTraceCount(long p, XtParadigmTfGather g) { return ((Gather) get(p)).traces.size(); }
  public static int XtParadigmTfGather_getSampleCount(long p, XtParadigmTfGather g) { return ((Gather) get(p)).file.sampleCount; }
  public static double XtParadigmTfGather_getSampleInterval(long p, XtParadigmTfGather g) { return ((Gather) get(p)).file.interval; }
  public static int XtParadigmTfGather_getHeaderOffset(long p, XtParadigmTfGather g, String name) {
    TraceFile t = ((Gather) get(p)).file; int k = t.keyIndex(name); return k < 0 ? -1 : t.offset(k);
  }
  public static int XtParadigmTfGather_getHeaderType(long p, XtParadigmTfGather g, String name) {
    TraceFile t = ((Gather) get(p)).file; int k = t.keyIndex(name); return k < 0 ? 0 : t.types.get(k).swigValue();
  }
  public static double XtParadigmTfGather_getHeader(long p, XtParadigmTfGather g, int trace, int offset) {
    Gather gather = get(p);
    return gather.file.headers.get(gather.traces.get(trace))[gather.file.keyAt(offset)];
  }
  public static void XtParadigmTfGather_readTraceSamples(long p, XtParadigmTfGather g, int trace, long buffer, int count) {
    Gather gather = get(p);
    System.arraycopy(gather.file.samples.get(gather.traces.get(trace)), 0, (float[]) get(buffer), 0, count);
  }

  // SeisDataDB: float attributes of the SHOT and STATION models of each line
  public static int XtParadigmSeisDataDB_echos_sdb_open(String path) {
    File folder = surveyFolder(path);
    if (folder == null || !folder.isDirectory()) folder = activeSurvey;
    if (folder == null || !folder.isDirectory()) return 2;
    openDatabase = folder;
    return 0;
  }
  public static String XtParadigmSeisDataDB_getErrorMessage(int code) {
    return code == 0 ? "no error" : code == 2 ? "no such SeisDataDB" : code == 3 ? "no such model" : "error " + code;
  }
  static File modelFile(String line, String model) { return new File(openDatabase, line + "." + model); }
  static List<Attribute> attributes(String line, String model) {
    List<Attribute> list = new ArrayList<Attribute>();
    if (openDatabase == null) return list;
    for (String[] row : rows(modelFile(line, model))) {
      Attribute a = new Attribute(); a.survey = line; a.model = model; a.table = row[0]; a.attribute = row[1];
      a.locationCount = row.length - 2; a.dataType = DataType.XtTypeFloat.swigValue();
      a.columnIndex = list.size(); a.startIndex = 1; a.endIndex = a.locationCount;
      list.add(a);
    }
    return list;
  }
  public static long XtParadigmSeisDataDB_echos_sdb_mdlget(String line, String model) {
    Model m = new Model();
    m.modelId = model.equals("SHOT") ? 1 : 2;
    if (openDatabase == null || !modelFile(line, model).isFile()) m.errorCode = 3;
    for (Attribute a : attributes(line, model)) m.locationCount = Math.max(m.locationCount, a.locationCount);
    return keep(m);
  }
  public static void delete_XtParadigmSeisDataModelInfo(long p) { delete(p); }

  public static long XtParadigmSeisDataDB_echos_sdb_atrget(String line, String model, String attribute, String table, String mode, int errorCode) {
    Atr atr = new Atr();
    for (Attribute a : attributes(line, model))
      if (a.table.equals(table) && a.attribute.equals(attribute)) atr.numRows = a.locationCount;
    return keep(atr);
  }
  public static void delete_XtParadigmSeisDataDbAtr(long p) { delete(p); }
  public static int XtParadigmSeisDataDbAtr_getNumRows3(long p, XtParadigmSeisDataDbAtr a) { return ((Atr) get(p)).numRows; }

  public static void XtParadigmSeisDataDB_getXtParadigmSeisDataAttributeInfoList(long list, XtParadigmSeisDataAttributeInfoList l, long result, com.BrasaLin.Echos.Result r) {
    Result status = get(result);
    if (openDatabase == null) { status.status = 1; status.message = "SeisDataDB not open"; return; }
    List<Long> infos = get(list);
    File[] files = openDatabase.listFiles((d, n) -> n.endsWith(".SHOT") || n.endsWith(".STATION"));
    for (File f : files) {
      String[] name = f.getName().split("\\.(?=[A-Z]+$)");
      for (Attribute a : attributes(name[0], name[1])) infos.add(keep(a));
    }
  }
  public static long new_XtParadigmSeisDataAttributeInfoList() { return keep(new ArrayList<Long>()); }
  public static void delete_XtParadigmSeisDataAttributeInfoList(long p) { delete(p); }
  public static int XtParadigmSeisDataAttributeInfoList_size(long p, XtParadigmSeisDataAttributeInfoList l) { return ((List<?>) get(p)).size(); }
  public static long XtParadigmSeisDataAttributeInfoList_get(long p, XtParadigmSeisDataAttributeInfoList l, int i) { List<Long> infos = get(p); return infos.get(i); }
  public static void XtParadigmSeisDataAttributeInfoList_addAttribute(long p, XtParadigmSeisDataAttributeInfoList l, String survey, String model, String table, String attribute,
      String description, String units, String format, int dataType, int storageType, int locationCount, int valueCount) {
    Attribute a = new Attribute();
    a.survey = survey; a.model = model; a.table = table; a.attribute = attribute; a.description = description; a.units = units; a.format = format;
    a.dataType = dataType; a.storageType = storageType; a.locationCount = locationCount; a.valueCount = valueCount;
    List<Long> infos = get(p);
    infos.add(keep(a));
  }
  public static long new_XtParadigmSeisDataAttributeInfo() { return keep(new Attribute()); }
  public static void delete_XtParadigmSeisDataAttributeInfo(long p) { delete(p); }

  // The fields of study, attribute and model descriptions, by name
  public static Object getField(long p, String field) {
    try { Object o = get(p); return o.getClass().getDeclaredField(field).get(o); } catch (Exception e) { throw new IllegalArgumentException(field); }
  }
  public static void setField(long p, String field, Object value) {
    try { Object o = get(p); o.getClass().getDeclaredField(field).set(o, value); } catch (Exception e) { throw new IllegalArgumentException(field); }
  }

  public static void XtParadigmSeisDataDB_echos_sdb_atrget_float(long info, XtParadigmSeisDataAttributeInfo i, long buffer, int size, long result, com.BrasaLin.Echos.Result r) {
    Attribute want = get(info); Result status = get(result); float[] out = get(buffer);
    for (String[] row : rows(modelFile(want.survey, want.model)))
      if (row[0].equals(want.table) && row[1].equals(want.attribute)) {
        for (int k = 0; k < size && k + 2 < row.length; k++) out[k] = Float.parseFloat(row[k + 2]);
        return;
      }
    status.status = 1; status.message = "no attribute " + want.table + " " + want.attribute;
  }
  public static void XtParadigmSeisDataDB_sdb_atrput_float(long info, XtParadigmSeisDataAttributeInfo i, long buffer, int size, long result, com.BrasaLin.Echos.Result r) {
    Attribute want = get(info); Result status = get(result); float[] values = get(buffer);
    StringBuilder row = new StringBuilder(want.table + " " + want.attribute);
    for (int k = 0; k < Math.min(size, want.locationCount); k++) row.append(' ').append(values[k]);
    List<String> lines = new ArrayList<String>();
    for (String[] old : rows(modelFile(want.survey, want.model)))
      if (!(old[0].equals(want.table) && old[1].equals(want.attribute))) lines.add(String.join(" ", old));
    lines.add(row.toString());
    try { Files.write(modelFile(want.survey, want.model).toPath(), lines); }
    catch (Exception e) { status.status = 1; status.message = e.getMessage(); }
  }
}
