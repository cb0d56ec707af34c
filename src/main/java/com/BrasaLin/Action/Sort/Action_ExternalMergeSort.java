package com.BrasaLin.Action.Sort;

import com.PecosCore.Data.store.PickDataStore;
import com.PecosCore.Windows.Shared.ProgressListener;
import com.PecosCore.collections.SpatialGrid;
import com.PecosCore.util.FileUtils;
import com.PecosCore.util.ErrorLogger;
import com.PecosCore.ensemble.DataSet;
import com.PecosCore.ensemble.Trace;
import com.BrasaLin.Action.ActionBase;
import com.BrasaLin.Data.sort.SortDataEntry;
import com.BrasaLin.Data.sort.TraceHeader;
import com.BrasaLin.survey.RefractionProject;

import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

/**
 * External merge sort of all pick-store traces by one or two integer header keys. Fixed-size
 * in-memory runs are sorted and written to temp files, merged in one or two passes into sort.data,
 * then scanned into a key dictionary in sort.map.
 */
public class Action_ExternalMergeSort extends ActionBase {
    

public int keyCount = 2;
public String firstKey = null;
public String secondKey = null;
    
protected String sortDirectory = "";
protected String outputPath = "";
protected String mapPath = "";
protected String tempDirectory = "";
protected int maxSamples = 0;
protected int bytesPerRecord = 0;
protected int sortMemorySize;
protected ArrayList<TraceHeader> records = new ArrayList();
protected ByteBuffer recordBuffer;
protected long traceCount;
protected long totalToWrite;
protected long written = 0L;
protected int outputBufferSize;
protected int outputBufferRecords;
    
/**
 * Output buffer m collects count records; it is written to file when full and once more at the end
 * of a merge.
 */
protected class MergeOutput {
public String path;
public RandomAccessFile file;
public int buffer;
public ByteBuffer m;
public int count;
};
protected MergeOutput output = new MergeOutput();
protected int runBufferSize;
protected int runBufferRecords;

/**
 * A window of up to runBufferRecords records from one run file. total is the number of records in
 * the file, offset the number already loaded, length the number in the window and position the
 * next unread record.
 */
protected class RunReader {
public String path;
public RandomAccessFile file;
public ByteBuffer m;
public int length;
public int offset;
public int position;
public int total;

public void refill() {
try {
    this.position = 0;
    
    // For example, total 250, offset 200 and runBufferRecords 100 give a length of 50.
    this.length = this.total - this.offset;
    this.length = Math.min(this.length, Action_ExternalMergeSort.this.runBufferRecords);
    
    // A length below 1 marks the run as exhausted, and mergeRuns removes readers in that state.
    if (this.length < 1) return;
    
    this.file = new RandomAccessFile(this.path, "rw");
    this.file.seek((long) this.offset * Action_ExternalMergeSort.this.bytesPerRecord);
    this.file.read(this.m.array(), 0, this.length * Action_ExternalMergeSort.this.bytesPerRecord);
    this.file.close();
    this.offset += this.length;
}
catch (Exception e) {
ErrorLogger.log(e);
// A read error is treated as an exhausted run.
this.length = 0;
}
}
};

protected ArrayList<RunReader> runReaders = new ArrayList();

protected class SortedRun {
    
public String path;
    
public int count;

public SortedRun(String filename, int runNum, int size) {
try {
    this.count = size;
    
    ArrayList<TraceHeader> sorted = new ArrayList();
    
    // Only the first count entries are used. After a final partial run, the later entries still
    // hold records from the previous run.
    for (int i = 0; i < this.count; i++) {
        sorted.add(Action_ExternalMergeSort.this.records.get(i));
    }
    
    Collections.sort(sorted, new TraceHeader.KeyComparator());
    
    for (int i = 0; i < this.count; i++) {
        // recordBuffer holds traceCapacity records, so it fits any run.
        sorted.get(i).writeTo(Action_ExternalMergeSort.this.recordBuffer, i * Action_ExternalMergeSort.this.bytesPerRecord);
    }
    
    this.path = Action_ExternalMergeSort.this.tempDirectory + "/" + filename + Integer.toString(runNum);
    RandomAccessFile file = new RandomAccessFile(this.path, "rw");
    file.write(Action_ExternalMergeSort.this.recordBuffer.array(), 0, Action_ExternalMergeSort.this.bytesPerRecord * this.count);
    file.close();
} catch (Exception e) {
ErrorLogger.log(e);
throw new RuntimeException(e);
}
}
};

protected ArrayList<SortedRun> runs = new ArrayList();

public Action_ExternalMergeSort(String firstKey, String secondKey) {
try {
    this.firstKey = firstKey;
    if (secondKey == null) {
// With one key, key2 is stored as 0 for every record.
this.keyCount = 1;
this.secondKey = null;
    } else {
 //2 keys
this.keyCount = 2;
this.secondKey = secondKey;
    }

    this.finished = true;
    this.errorText = "Sort";
    this.needsTraceTable = false;
    this.bufferSize = 1024;
} catch (Exception e) {
ErrorLogger.log(e);
}
}

/**
  * Find maximum size of the trace in the input data file.
  */
public void findMaxTraceSize(ProgressListener progress) throws Exception {
try {
ArrayList vector = RefractionProject.getInstance().getFileList();
    
    // Number of data samples in the largest trace
    this.maxSamples = 0;
    Iterator i = vector.iterator();
    while (i.hasNext()) {
// Every record is sized for the largest sample count among the project files.
this.maxSamples = Math.max(((RefractionProject.FileEntry)i.next()).seismicFile.getSampleCount(), this.maxSamples);
    }
} catch (Exception e) {
ErrorLogger.log(e);
throw e;
}
}

/**
  * Read the input traces into memory, building preliminary sorted runs on disk.
  */
public void createInitialRuns(ProgressListener progress) throws Exception {
try {
RefractionProject project = RefractionProject.getInstance();
    
PickDataStore pdb = project.getPickStore();
    this.traceCount = pdb.getTraceCount();
    
    DataSet ds = new DataSet();
    long traceIndex = 0;
    
    progress.setMessage("Create initial sorts....");
    
// Read buffer size is 1000
int in_BufferSize = 1000;

    // Initial sorts
    int j = 0;
    long totalSaved = 0;
    int initialSorts = 1;
    // Input is read in blocks of 1000 traces. Records are filled in order, and each time all
    // traceCapacity entries are full they become one sorted run.
    while (!this.aborted && traceIndex < pdb.getTraceCount()) {
        
        progress.setProgress(100.0 * traceIndex / pdb.getTraceCount());
        
        ds.clear(false);
        
        System.gc();
        System.gc();
        project.readTraces(ds, traceIndex, in_BufferSize, true);
        
        // Column positions of the keys within the ensemble header
        int kpos1 = ds.getHeaderDefinition().findColumn("Trace", this.firstKey);
        // -9999 means no second key column, so key2 stays 0.
        int kpos2 = -9999;
        if (this.keyCount == 2) {
kpos2 = ds.getHeaderDefinition().findColumn("Trace", this.secondKey);
        }
        
        for (int i = 0; i < ds.getTraceCount(); i++) {
Trace trace = ds.getTrace(i);
// The global trace index is stored with each record so sorted output can point back to the input
// order.
long row = traceIndex + i;
int key1 = trace.getHeader().getInt(kpos1);
int key2 = 0;
if (kpos2 >= 0) {
// 2 keys
    key2 = trace.getHeader().getInt(kpos2);
}
this.records.get(j).loadFrom(key1, key2, row, trace.getSamples());

j++;

if (j >= this.records.size()) {
// Buffer full. Sort data and write to disk.
    j = 0;
    // j resets before the run is written, and the records are reused for the next run.
    totalSaved += this.records.size();
    
SortedRun sr = new SortedRun("Initial", initialSorts, this.records.size());
    this.runs.add(sr);
    initialSorts++;
}

        }  // End for (all traces in the ensemble)

        traceIndex += in_BufferSize;
    }
    
    // Process remaining data in this.records
    if (j > 0) {
// Writes the trailing partial run of j records.
totalSaved += j;
    
SortedRun sr = new SortedRun("Initial", initialSorts, j);
        
    this.runs.add(sr);
j = 0;
initialSorts++;
    }
    
System.out.println("totalSaved = " + totalSaved);
} catch (Exception e) {
ErrorLogger.log(e);
throw e;
}
}

/**
  * Merge all of the runs referenced by the vector into one sorted output file.
  * This method can be called when reading from the vector, as in the one-pass merge,
  * or when reading from intermediate files, as in the two-pass merge.
  */
public void mergeRuns(ArrayList<RunReader> runsVector, ProgressListener progress) throws Exception {
try {

    
    // Open all of the input files and read the first chunks into their buffers
int totalInSource = 0;
int i;
    for (i = 0; i < runsVector.size(); i++) {
// Open the file and get its size
RunReader rr;
rr = runsVector.get(i);
rr.file = new RandomAccessFile(rr.path, "rw");
// The record count comes from the file length, so run files must hold whole records.
rr.total = (int)(rr.file.length() / this.bytesPerRecord);
rr.file.close();
// Set the read position to 0, and then read the first chunk
rr.offset = 0;
rr.refill();
// Keep track of total records in source files
totalInSource += rr.total;
    }
    
    this.output.count = 0;
    this.output.file = new RandomAccessFile(this.output.path, "rw");
    this.output.file.setLength(0);
    
    // Remove the file from the vector if the input buffer is empty
    for (int j = runsVector.size() - 1; j >= 0; j--) {
// Empty runs are dropped first, so the merge loop only starts with readers that have data.
if (runsVector.get(j).length < 1) {
        runsVector.remove(j);
}
    }
int totalInTarget = 0;
    // Repeat until all of the inputs have been exhausted
    while (runsVector.size() > 0) {
// Find the minimum value among all inputs
int minKey1 = Integer.MAX_VALUE;
int minKey2 = Integer.MAX_VALUE;
int minIndex = -9999;
// Linear scan for the smallest (key1, key2), read as the first two ints of each record. It scans
// from the back and replaces only on a strictly smaller key, so full ties go to the highest index.
for(int r = runsVector.size() - 1;r >= 0;r--){
    RunReader candidate;
        candidate = runsVector.get(r);
    if(candidate.length > 0 && candidate.position < candidate.length){
        int k1 = candidate.position * this.bytesPerRecord;
        int key1 = candidate.m.getInt(k1 + 0);
        int key2 = candidate.m.getInt(k1 + 4);

    if (key1 < minKey1) {
minKey1 = key1;
minKey2 = key2;
minIndex = r;
    } else if (key1 == minKey1) {
if (key2 < minKey2) {
    minKey2 = key2;
    minIndex = r;
}
    }
    }
}

// Cannot happen while every reader in the vector has unread records.
if (minIndex < 0) {
    throw new Exception("minIndex < 0");
}

// /minIndex/ contains the index of the buffer with the minimum
// key value, so copy that trace to the output.

RunReader source = runsVector.get(minIndex);

int srcOffset = source.position * this.bytesPerRecord;
// Position of the next record in the output buffer
int dstOffset = this.output.count * this.bytesPerRecord;
byte[] inBytes = source.m.array();
byte[] outBytes = this.output.m.array();

// Records are copied byte for byte, so the output keeps the input layout.
for(int n=0;n < this.bytesPerRecord;n++){
    outBytes[n + dstOffset] = inBytes[n + srcOffset];
}

this.output.count++;

// Output buffer full. Write it to disk.

if (this.output.count >= this.outputBufferRecords) {
    // Cancellation is checked only at full-buffer flushes.
    if (this.aborted) return;
    
    totalInTarget += this.output.count;
    // Write full output buffer to file
    this.output.file.write(this.output.m.array(), 0, this.outputBufferSize);
    this.written += this.output.count;
    progress.setProgress(100.0 * this.written / (double)this.totalToWrite);
    this.output.count = 0;
}

source.position++;
// Scans backwards so removing a reader does not skip the next one. Only the source advanced, but
// every reader is checked.
for(int p = runsVector.size() - 1;p >= 0;p--){

RunReader reader = runsVector.get(p);
   
    if (reader.position >= reader.length) {
        // If current buffer is empty read the next one
        reader.refill();
    }

   if (reader.length < 1) {
        // Remove file if all records have been retrieved
        runsVector.remove(p);
   }
}
    }

    // Write any partial block remaining in the output buffer
    if (this.output.count > 0) {
        totalInTarget += this.output.count;
        this.output.file.write(this.output.m.array(), 0, this.output.count * this.bytesPerRecord);
        this.written += this.output.count;
        progress.setProgress(100.0 * this.written / (double)this.totalToWrite);
        this.output.count = 0;
    }
    
    // Close the output file
    this.output.file.close();
    
    // The number of records output must equal the input
    if (totalInTarget != totalInSource) {
        // Guards against lost or duplicated records during the merge.
        throw new Exception("totalInTarget != totalInSource");
    }
} catch (Exception e) {
ErrorLogger.log(e);
throw e;
}
}

/**
 * Readers are created on demand with a runBufferSize buffer and reused by index across merges, so
 * callers must set path each time; mergeRuns resets the other fields.
 */
protected RunReader getRunBuffer(int index) throws Exception {
try {
    // The run readers are kept in a vector so they can all be
    // opened at one time and reused between merges.
    while (index >= this.runReaders.size()) {
RunReader rr = new RunReader();
rr.m = ByteBuffer.allocate(this.runBufferSize);
this.runReaders.add(rr);
    }

return this.runReaders.get(index);
} catch (Exception e) {
ErrorLogger.log(e);
throw e;
}
}

/**
  * One-pass merge top level routine. Merge all sorted runs to output file, one pass only.
  */
public void mergeRunsOnePass(ProgressListener progress) throws Exception {
try {
    // A one-pass merge writes each record once.
    this.totalToWrite = this.traceCount;
    
    // Merge runs to output file, one pass only
ArrayList<RunReader> mergeVector = new ArrayList();
int i;
    
    for (i = 0; i < this.runs.size(); i++) {
// Init new readers
RunReader rr = this.getRunBuffer(i);
        rr.path = this.runs.get(i).path;
        
        mergeVector.add(rr);
    }
    
    this.output.path = this.outputPath;
    this.mergeRuns(mergeVector, progress);
} catch (Exception e) {
ErrorLogger.log(e);
throw e;
}
}

/**
  * Two-pass merge top level routine. Merge sorted runs into intermediate files, then merge intermediate files to output file.
  */
public void mergeRunsTwoPass(ProgressListener progress) throws Exception {
try {
    // Every record is written twice: once to an intermediate file, once to the output file
    this.totalToWrite = 2 * this.traceCount;
    
    // Number of runs merged into each intermediate file
    int numInterRuns = (int)Math.sqrt(this.runs.size());
    
// For example, 20 runs give groups of 4 and 5 intermediates, while 13 runs give groups of 3 and 5
// intermediates (3, 3, 3, 3, 1).
ArrayList<RunReader> mergeVector = new ArrayList();
ArrayList<String> intermediates = new ArrayList();
    
    // Create intermediate runs
    int i = 0;
    while (i < this.runs.size()) {
mergeVector.clear();
int j;
    
        // Fill the merge vector from unused elements of the run file vector
        for (j = 0; j < numInterRuns; j++) {
int k;
    k = i + j;
    if (k < this.runs.size()) {
RunReader rr = this.getRunBuffer(j);
        rr.path = this.runs.get(k).path;
        mergeVector.add(rr);
    }
}
        // One or more new runs have been added to the run vector. Merge them to one output file.
output.path = this.tempDirectory + "/Intermediate" + Integer.toString(i);
intermediates.add(output.path);
i += mergeVector.size();
mergeRuns(mergeVector, progress);
    }
    
    // Merge intermediate files to output file
    for (i = 0; i < intermediates.size(); i++) {
// A completed mergeRuns leaves the vector empty, so it now holds only intermediates. There may be
// more of them than the group size, in which case extra readers are allocated.
RunReader rr = this.getRunBuffer(i);
        rr.path = intermediates.get(i);
        
        mergeVector.add(rr);
    }
    
    output.path = outputPath;
    mergeRuns(mergeVector, progress);
} catch (Exception e) {
ErrorLogger.log(e);
throw e;
}
}

/**
  * Scan the temporary output file to create the output dictionary file.
  */
public void buildDictionary(ProgressListener progress) throws Exception {
// Groups consecutive equal (key1, key2) records of the sorted file into entries with firstRow and
// count. The map file holds 1000, maxSamples, bytesPerRecord, the entry count, then the entries.
try {
    ArrayList dictionary;
    
RefractionProject project = RefractionProject.getInstance();

    // Open input and output files, get total number of records in input file
RandomAccessFile iFile = new RandomAccessFile(this.outputPath,"rw");
long numTraces = iFile.length() / this.bytesPerRecord;
    
    // A mismatch is only printed and the scan continues.
    if (this.traceCount != numTraces) {
System.out.println("m_traceCount != (long)numTraces");
    }
    
    // Find the largest buffer chunk size that is an even multiple of the record length
    int chunkSize = this.sortMemorySize / this.bytesPerRecord;// 300,000,000/ m_bytesPerRecord
    // For example, 300,000,000 bytes with 2040-byte records gives 147,058 records, or 299,998,320
    // bytes.
    chunkSize = chunkSize * this.bytesPerRecord;
    
    // First time through another flag is needed
    boolean firstTime = true;
    
    // Scan each record of the map file
SortDataEntry item = null; // Make compiler happy
SpatialGrid hash = new SpatialGrid();
    int linearIndex = 0;
    while (! this.aborted && linearIndex < numTraces) {
            
        // Get the bytes to be scanned
        long numEntries = Math.min(numTraces - linearIndex, chunkSize / this.bytesPerRecord);
        if (numEntries >= Integer.MAX_VALUE) {
throw new Exception("scanOutputFile(): chunk size too large!");
        }
        
        // Reads go into recordBuffer, which is sortMemorySize bytes, so a chunk always fits.
        iFile.read(this.recordBuffer.array(), 0, (int)numEntries * this.bytesPerRecord);
        int key1;
        int key2;
        for(int i = 0;i < numEntries;i++){
int offset = i * this.bytesPerRecord;
key1 = this.recordBuffer.getInt(offset + 0);
key2 = this.recordBuffer.getInt(offset + 4);
        
        // If first is true then the first key of the new ensemble has been found
        if (firstTime) {
firstTime = false;
item = new SortDataEntry(key1, key2);
item.count = 1;
// firstRow is the position in the sorted file, not the original trace index.
item.firstRow = i + linearIndex;
hash.put(item, key1, key2);
        } else {
// In sorted input a key pair cannot reappear after a different one, so a repeat raises an
// exception.
if (key1 != item.key1 || key2 != item.key2) {
        
    // This line contains new key. Close old ensemble
    if (hash.contains(key1, key2)) {
        // Check if the key exists
        throw new Exception("hash.containsKey(key1, key2)");
    }
    item = new SortDataEntry(key1, key2);
    item.count = 1;
    item.firstRow = i + linearIndex;
    hash.put(item, key1, key2);
} else {
    item.count++;
}
}
        }
linearIndex += numEntries;
        progress.setProgress(100.0 * linearIndex / numTraces);
    }

    iFile.close();

    dictionary = hash.values();
    
    // Write the output file
RandomAccessFile outputFile = new RandomAccessFile(this.mapPath, "rw");
// The value 1000 selects the layout written below.
int magicNumber = 1000; // This is the version number.
outputFile.writeInt(magicNumber);
    if (magicNumber == 1000) {
            
        // Maximum number of samples per trace
        outputFile.writeInt(this.maxSamples);
            
        // Bytes per record
        outputFile.writeInt(this.bytesPerRecord);
            
        outputFile.writeInt(dictionary.size());
            
        for (int i = 0; i < dictionary.size(); i++) {
SortDataEntry dde = (SortDataEntry)dictionary.get(i);
dde.writeTo(outputFile);
        }
    }
    outputFile.close();
} catch (Exception e) {
ErrorLogger.log(e);
throw e;
}
}

@Override
public boolean run2(ProgressListener progress) {
try {
    // Set up the parameters and defaults
    
RefractionProject project = RefractionProject.getInstance();
    
    String name = "";
    
    // Determine pathnames for the various temporary and permanent files
    if (this.keyCount == 1) {
name = "Sort_" + this.firstKey;
    } else {
name = "Sort_" + this.firstKey + "_" + this.secondKey;
    }
    
    this.sortDirectory = FileUtils.getSubdirectory(project.getProjectPath(), name);
    this.tempDirectory = FileUtils.getSubdirectory(this.sortDirectory,"Temp");
    this.outputPath = this.sortDirectory + "/sort.data";
    this.mapPath = this.sortDirectory + "/sort.map";
    
    this.findMaxTraceSize(progress);
    if (this.maxSamples < 1) {
this.name = "No seismic data";
this.failed = true;
return false;
    }
    
    // Allocate memory that will be needed later
    progress.setMessage("Allocate internal data");
    
    // Fixed 40 bytes plus 2 bytes per sample
    this.bytesPerRecord = TraceHeader.HEADER_SIZE + this.maxSamples * 2;
    
    // The maximum usable memory
    this.sortMemorySize = (int)(3.0E8D); 
    
    // Use maximun available memory for preliminary sorting
    int traceCapacity = this.sortMemorySize / this.bytesPerRecord; // 300,000,000/m_bytesPerRecord
    
    // Make an even multiple
    this.sortMemorySize = traceCapacity * this.bytesPerRecord;
    
    // Create a buffer to read the trace headers
    this.recordBuffer = ByteBuffer.allocate(this.sortMemorySize);
    
    // Create the buffers that will be used for preliminary sorts
    // This vector will hold a TraceHeader instance for each trace, to be sorted later
for(int j=0;j < traceCapacity;j++){
    this.records.add(new TraceHeader(this.maxSamples));
}
    
    // Copy the entire file into memory, create preliminary sorted runs
    if (! this.aborted) {
// With 1000 samples a record is 2040 bytes, so each initial run holds up to 147,058 traces.
this.createInitialRuns(progress);
    }
    
    /* Allocate memory that will be needed later */
    this.runBufferSize = (int)(0.1E9D);
    
    // For example, 100,000,000 / 2040 gives 49,019 records per reader window.
    this.runBufferRecords = this.runBufferSize / this.bytesPerRecord;// now counts traces
    this.runBufferSize = this.bytesPerRecord * this.runBufferRecords; // 100,000,000/m_bytesPerRecord

    this.outputBufferSize = (int)(0.4E9D);
    // For example, 400,000,000 / 2040 gives 196,078 records per output flush.
    this.outputBufferRecords = this.outputBufferSize / this.bytesPerRecord;
    this.outputBufferSize = this.bytesPerRecord * this.outputBufferRecords;
// Create the buffer that will be used for output
    this.output.m = ByteBuffer.allocate(this.outputBufferSize);
    
    progress.setMessage("Merge preliminary files");
/*
 * First merge the preliminary run files into one large run file.
 *
 * If there is only one preliminary file, rename it to be the output file.
 * As long as the number of runs is small enough to be merged
 * in one pass, do so. Otherwise, use the two-pass merge.
 */

if (this.runs.size() <= 1) {
// There is only one run. Rename it to be the output file
    FileUtils.moveFile(this.runs.get(0).path, this.outputPath);
    } else if (this.runs.size() <= 12) {
// Up to 12 runs are merged directly, each reader using a 100 MB window.
if (! this.aborted) {
    this.mergeRunsOnePass(progress);
}
} else {
// Above 12 runs, groups are merged into intermediates first, so each record is written twice.
if (! this.aborted) {
    this.mergeRunsTwoPass(progress);
}
}
progress.setMessage("Scan file, create dictionary");
if (! this.aborted) {
// Scan the output file and create the key map file
    this.buildDictionary(progress);
}
if (this.aborted) {
// A cancelled sort removes the whole sort directory, so no partial sort.data or sort.map is left.
FileUtils.deleteDirectory(this.sortDirectory);
    }

// Delete the temporary files used for processing
FileUtils.deleteDirectory(this.tempDirectory);

return true;

} catch (Exception e) {
ErrorLogger.log(e);
return false;
}
}




}
