/*
 * Makes an XtParadigmTraceFile usable as a TraceSource. It copies trace samples and
 * dictionary-mapped header values into a DataSet. loadKeys caches the file's key layout (name,
 * offset, size, type), links dictionary entries to those keys, and resolves filter key indices;
 * both read paths call it lazily while ready is false. readTraces appends new traces from a list
 * of indices and can drop traces through range filters. loadFileTraces fills the existing DataSet
 * rows whose FileID matches. Both open the file when it is closed and close it only if they opened
 * it. Both also share the sample buffers, traceHeader and the dictionaryEntries cache across
 * calls.
 */
package com.BrasaLin.Echos;

import com.PecosCore.Data.DataRow;
import com.PecosCore.ensemble.DataSet;
import com.PecosCore.dataset.TraceHeader;
import com.PecosCore.ensemble.Trace;
import com.PecosCore.source.SourceType;
import com.PecosCore.source.TraceFilter;
import com.PecosCore.trace.TraceSource;
import com.PecosCore.util.ActionBroadcaster;
import com.PecosCore.util.ErrorLogger;
import com.BrasaLin.definition.EchosDictTableModel;

import java.util.ArrayList;
import java.util.HashMap;

 /////////////////////////////////
	public class EchosFile implements TraceSource {

	/**
	 * With this null, isFileOK is false, the count getters return 0, and the read methods throw.
	 */
	XtParadigmTraceFile traceFile;
	
	String survey;
	String host;
	String filePath;
	long fileId;
	int format;
	EchosDictTableModel dictionary;
	int version;
	XtParadigmTfGather gather;
	
	/**
	 * The key arrays below are parallel and indexed by the file's key index. ready turns true only
	 * once loadKeys has filled them.
	 */
	int keyCount = 0;
	String[] keyNames;
	int[] keyOffsets;
	int[] keySizes;
	DataType[] keyTypes;
	boolean ready=false;
	
	/**
	 * These maps are keyed by key name. If two keys share a name, the later index overwrites the
	 * earlier one here, while the arrays keep both.
	 */
	HashMap<String, Integer> nameToIndex;
	HashMap<String, Integer> nameToOffset;
	HashMap<String, Integer> nameToSize;
	HashMap<String, DataType> nameToType;
	
	protected ActionBroadcaster messageLog = new ActionBroadcaster( );
	
   /////////////////////////////////
	public EchosFile(EchosDictTableModel dict, XtParadigmTraceFile traceFile, String survey, String host, String filePath, long fileID, int version, int format ) {
		  // Only stores references; no file is opened and no keys are read until loadKeys or
		  // initialize runs.
		  this.survey = survey;
		  this.host = host;
		  this.filePath = filePath;
		  this.fileId = fileID;
		  this.traceFile = traceFile;
		  this.dictionary = dict;
		  this.version = version;
		  this.format = format;
	}
	
	/////////////////////////////////
	void loadKeys( ) throws Exception {
		
		// All arrays and maps are rebuilt on every call, so calling again replaces the whole
		// cached layout.
		keyCount  = traceFile.getKeyCount( );
		keyNames = new String[ keyCount ];
		keyOffsets  = new int[ keyCount ];
		keySizes  = new int[ keyCount ];
		keyTypes = new DataType[ keyCount ];
		nameToIndex     = new HashMap<String, Integer>();
		nameToOffset  = new HashMap<String, Integer>();
		nameToSize    = new HashMap<String, Integer>();
		nameToType = new HashMap<String, DataType>();
		
		for ( int i = 0; i < keyCount ; i++ ) {
			String keyName     = traceFile.getKeyName( i );
			int keyOffset  = traceFile.getKeyOffset( keyName );
			int keySize    = traceFile.getKeySize( keyName );
			DataType keyType = traceFile.getKeyType( keyName );
			
			keyNames[ i ] = keyName;
			keyOffsets[ i ] = keyOffset;
			 keySizes[ i ] = keySize;
			 keyTypes[ i ] = keyType;

			 nameToOffset.put(keyName,  keyOffset);
			 nameToSize.put(keyName,  keySize);
			 nameToType.put(keyName, keyType);
			 nameToIndex.put(keyName, i);
		}
		
		// Must run after the loop, because it resolves entries through the maps just filled. It
		// also needs a non-null dictionary.
		linkDictionary();
		
		for ( TraceFilter  tf : filters ) {
			String table = tf.table;
			String column = tf.column;

			// Both fields are reset first, so a filter whose headerName is not a key ends with
			// keyIndex -1. readTraces then skips it.
			tf.byteOffset = -1;
			tf.keyIndex = -1;
			if ( nameToOffset.containsKey( tf.headerName ) ) {
				tf.byteOffset = nameToOffset.get( tf.headerName );
				tf.keyIndex = nameToIndex.get( tf.headerName );
			}
		 }

		// Once this is set, readTraces and loadFileTraces stop reloading keys; only initialize
		// reloads them.
		ready = true;
	}
	/////////////////////////////////
	public int getFormat() {
		return format;
	}

	/////////////////////////////////
	public String getFileName(){

			// Returns the XML description built from the file fields. If building it throws, the
			// error is logged and an empty string is returned.
			String descr = "";

			try {
				descr = TraceFileXml.buildXml( fileId, filePath, host, survey, format, version );
			} catch (Exception e) {
				ErrorLogger.log(e);
			}
			return descr;
	}
	/////////////////////////////////
	@Override
	public ActionBroadcaster getMessageLog() {
		return messageLog;
	}

	/////////////////////////////////
	@Override
	public void setDictionary(Object obj) {

		try {
			// null and objects of any other type fail the instanceof test, so the current
			// dictionary is kept.
			if ( obj instanceof EchosDictTableModel != true ) return;
			this.dictionary = ( EchosDictTableModel )(obj);

		} catch (Exception e) {
			ErrorLogger.log( e );
		}
	}
	/////////////////////////////////
	@Override
	public String getName() {
		return this.getFileName();
	}

	/////////////////////////////////
	@Override
	public String getComment() {
		return "";
	}

	/////////////////////////////////
	@Override
	public SourceType getSourceType() {
		return SourceType.Echos;
	}

	/////////////////////////////////
	public XtParadigmTraceFile getTraceFile() {
		return traceFile;
	}
	
  	/////////////////////////////////
	public String describe() {
		return "Survey = " + survey + " Host = " + host + " FileID = " + Long.toString( fileId );
	}
	/////////////////////////////////
	public void linkDictionary( ) throws Exception {

		
		// Entries are changed in place. One whose echosHeader is not a key of the file gets offset
		// -1, key index -1, XtTypeUnknown and valid false.
		int cnt = dictionary.getEntryCount();
		

		for ( int it = 0; it < cnt ; it++ ) {

			EchosDictTableModel.Entry d = dictionary.getEntry( it );

			DataType dataType = DataType.XtTypeUnknown;
			int offset = -1;
			int keyIndex = -1;
			
			// A key present in nameToOffset is also in nameToType, since loadKeys fills both maps
			// together.
			if ( nameToOffset.containsKey( d.echosHeader ) &&   nameToType.containsKey(d.echosHeader) ) {
				offset = nameToOffset.get( d.echosHeader  );
				// The read loops pass keyIndex to the traceHeader getters.
				keyIndex = nameToIndex.get( d.echosHeader  );
				dataType = nameToType.get( d.echosHeader  );
			}

			if (d.headerIndex < 0 ) {
				int w = 0;
				w++;
			}
			d.byteOffset = offset;
			d.keyIndex = keyIndex;
			d.xtType = dataType;

			// Validity depends only on the offset: valid is first set true and then cleared when
			// no key matched.
			d.valid = true;

			if ( d.byteOffset < 0 )
				d.valid = false;
		}

	}
	/**
	 * Header buffer that readTrace fills. It is created on the first read and reused by both read
	 * paths.
	 */
	XtTraceHeader traceHeader = null;
    
	/////////////////////////////////
	EchosDictTableModel.Entry[ ] dictionaryEntries = null;
	
	/////////////////////////////////
     @Override
    public void readTraces( DataSet dataSet, long[ ] traceIds, int numTraces, boolean fetchHeaders, boolean fetchData ) throws Exception {
   	
    	// Tracks whether this call opened the file, so that finally closes it only in that case.
    	boolean weOpenedFile = false;
    	long start=0, stop=0;
		
		/////////////////////////////
		// check that traceFile is valid
		try {

			if ( isFileOK() != true ) throw new Exception( "!this.isFileOK()" );

			if ( traceFile == null ) throw new Exception( "null trace file" );

			// A state of 0 triggers open; a file already open stays open after this call.
			if ( traceFile.getOpenState() == 0 ) {
				if ( traceFile.open() != true )
					throw new Exception( "Failed to open Echos file : " + describe() );
				weOpenedFile = true;
			}

			/////////////////////////////////
			// get traces metadata
			long numTracesAvailable = traceFile.getTraceCount( );
			int sampleCount = traceFile.getSampleCount( );
			float sampleInterval = ( float )( traceFile.getSampleInterval( ) );

			/////////////////////////////////
			// resize our buffer if sample size has changed
			if ( sampleCount != this.sampleCount ) {
				// The native workspace and the samples array are reallocated only when the sample
				// count changes. For example, 1000 to 1500 reallocates both, while an equal count
				// reuses them.
				this.sampleCount = sampleCount;
				workspace = FloatArrays.create(  this.sampleCount );
				samples = new float[ this.sampleCount ];
			}

			start = System.nanoTime( );
			/////////////////////////////////
			// if populating DataSet get dictionary in parallel arrays
			boolean usingDictionary = fetchHeaders && dictionary != null;
			// The count is read again after prepareHeaders, so row columns and dictionaryEntries
			// line up with the header list as it stands at that point.
			int numberDataSetHeaders = dataSet.getHeaders().size();
			
	        TraceHeader headers =  dataSet.getHeaders( );  

			if ( usingDictionary ) {
			
				dictionary.prepareHeaders( dataSet.getHeaders( ) );
				numberDataSetHeaders = dataSet.getHeaders( ).size( );
				
				// dictionaryEntries parallels the header columns. A slot stays null when the
				// dictionary has no entry for that column's group and name.
				if ( dictionaryEntries == null ) dictionaryEntries = new EchosDictTableModel.Entry[ numberDataSetHeaders ];
				if ( dictionaryEntries.length != numberDataSetHeaders ) dictionaryEntries = new EchosDictTableModel.Entry[ numberDataSetHeaders ];
				
				for ( int it = 0; it < numberDataSetHeaders; it++ ) {

					TraceHeader.Column h = headers.getColumn( it );

					EchosDictTableModel.Entry entry = null;

					String tableName = h.group;
					String columnName = h.name;
					
					
					if ( dictionary.containsEntry( tableName, columnName  ) == true ) // an entry for the variable exists
						entry = dictionary.findEntry( tableName, columnName  );

					dictionaryEntries[ it ] = entry;
				}
			}
			/////////////////////////////////
			// ensure internally cached dictionary is ready to go, (linked)
			
			if ( dictionary == null ) throw new Exception( "null Echos dictionary" );
			
			// Keys and dictionary links are loaded once per instance; later calls reuse them.
			if ( ready != true ) loadKeys( );
			
			/////////////////////////////////
			boolean fillTraces = fetchData && sampleCount > 0;
			boolean firstTrace = true;
			float timeShift=0;
			// Limits the loop to the shorter of numTraces and the id array, so a count larger than
			// the array cannot index past it.
			int loop_till = Math.min( numTraces, traceIds.length ); 
			
			if ( traceHeader == null ) 
				traceHeader = new XtTraceHeader( traceFile );
			
			///////////////////////////
			// loop over traces ids
			for( int it = 0; it < loop_till; it ++ ) {
				
				long traceIndex = traceIds[ it ] ;

				// Indices outside the file are skipped without adding a trace.
				if ( traceIndex < 0 || traceIndex >= ( int )( numTracesAvailable ) )  continue;
				
					// populate samples,traceHeader
				int ierror = traceFile.readTrace( workspace, sampleCount,  0/*start sample*/, traceHeader, traceIndex );
    
               		// A read error aborts the batch. Traces already added to the dataSet stay
               		// there.
               		if ( ierror != 0 ) throw new Exception( "Echos ReadTrace error : " + Integer.toString( ierror ) + " file = " + getName()  );
					
					// filterIt starts true, and any filter whose key value falls outside [min,
					// max] clears it. For example, min 100 and max 200 with value 250 drops the
					// trace. Filters with a negative keyIndex are ignored. A key of another type
					// compares as 0, and an exception leaves filterIt as it was.
					boolean filterIt = true;
					
					try {
						
						/////////////////////////////////////////
						// is there a filter...
						if ( filters.size() >= 1 ) {
							
							for ( TraceFilter tf : filters) {
								
								if ( tf.keyIndex < 0 ) continue;
								
								DataType dt = keyTypes[ tf.keyIndex ];

								double value = 0;
								if ( dt == DataType.XtTypeInt )
									value = traceHeader.getInt( tf.keyIndex );
								else if ( dt == DataType.XtTypeDouble   )
									value = traceHeader.getDouble( tf.keyIndex );
								else if ( dt  == DataType.XtTypeFloat  )
									value = traceHeader.getFloat( tf.keyIndex );
								else if ( dt  == DataType.XtTypeLong  )
									value = traceHeader.getLong( tf.keyIndex );
								
								if ( value < tf.min || value > tf.max )
									filterIt = false;
							}
						}
					} catch ( Exception ee ) {
					}
					
					if ( filterIt == true ) {
						if ( fillTraces ) {
							/////////////////////////////////
							// populate dataSet samples
							boolean bad = false;
							
							for ( int si = 0; si < sampleCount; si++ ) {
								
								float value2 = FloatArrays.get( workspace, si );
								
								// bad is sticky: after the first NaN or infinite sample it stays
								// true. The whole trace is then zeroed, so {1, NaN, 2} becomes {0,
								// 0, 0}.
								bad = !bad && !Float.isInfinite( value2 ) && ! Float.isNaN( value2 )  ? false : true;
								
								samples[ si ] = value2 ;
							}
							if ( bad == true )
								for ( int si = 0; si < sampleCount; si++ ) samples[ si ] = 0.0f;
							
							
							if ( firstTrace ) {
								firstTrace = false;
							}
						}
							
						// Each kept trace adds a new row, even when neither headers nor samples
						// are fetched.
						Trace trace = dataSet.addTrace();
						DataRow row = trace.getRow();


						/////////////////////////////////
						// populate dataSet headers from dictionary if specified
						if ( usingDictionary ) {

							// Each column gets -9999 when it has no dictionary entry, or the
							// entry's defaultValue when its key is missing or its type is not one
							// of the four handled. Otherwise it gets the key value. With
							// FactorDivide and factor 1000, int 123456 becomes 123;
							// FactorRemainder gives 456. Float and double only divide. A factor of
							// 0 makes the int and long branches throw ArithmeticException.
							for ( int itt = 0; itt < numberDataSetHeaders; itt++ ) {

								EchosDictTableModel.Entry de = dictionaryEntries[ itt ];

								TraceHeader.Column h2 = headers.getColumn( itt );

								double value2 = -9999;

								if ( de != null ) {

								    int offset = de.byteOffset;
								    int keyIndex = de.keyIndex;
									DataType dt = de.xtType;
									
									value2 = de.defaultValue;

									if ( offset >= 0 ) {
										if ( dt == DataType.XtTypeInt ) {
											int v = traceHeader.getInt( keyIndex );

											if ( de.modMethod == EchosDictTableModel.ModMethod.FactorDivide ) v = v / de.factor;
											if ( de.modMethod == EchosDictTableModel.ModMethod.FactorRemainder ) v = v % de.factor;

											value2 = v;
										} else if ( dt == DataType.XtTypeFloat ) {
											double v = traceHeader.getFloat( keyIndex );

											if ( de.modMethod == EchosDictTableModel.ModMethod.FactorDivide ) v = v / (double )( de.factor );

											value2 = v;
										} else if ( dt == DataType.XtTypeDouble ) {
											double v = traceHeader.getDouble( keyIndex );

											if ( de.modMethod == EchosDictTableModel.ModMethod.FactorDivide ) v = v / (double)( de.factor );
											value2 = v;
										} else if ( dt == DataType.XtTypeLong ) {
											long v = traceHeader.getLong( keyIndex );
											if ( de.modMethod == EchosDictTableModel.ModMethod.FactorDivide ) v = v / (long )( de.factor );
											if ( de.modMethod == EchosDictTableModel.ModMethod.FactorRemainder ) v = v % (long )( de.factor );

											value2 = v;
										}
									}
								}

								row.setDouble( itt, value2 );
							}
						}

						if ( fillTraces ) {
							
							trace.getSamples().setSamples( samples, samples.length );
							// Here the time shift stays 0 for every trace; loadFileTraces is the
							// path that applies static shifts.
							trace.getSamples().setTimeShift( timeShift );
							trace.getSamples().setSampleInterval( sampleInterval );
						}
					}
			}			
			
			stop = System.nanoTime( );
			
			long elapsed = stop - start;
			
		} catch(Exception e ) {
			// Logged here and rethrown; finally still closes a file this call opened.
			ErrorLogger.log(e);
			throw e;
		} finally {
			/////////////////////////////////
			// close the file if we opened it
			if ( weOpenedFile ) traceFile.close( );
		}

	}
    
    /////////////////////////////////
    @Override
    public void loadFile( DataSet dataSet, int fileID ) throws Exception {
		// Loads samples only. Header values already in the rows are left alone.
		loadFileTraces( dataSet, fileID, false, true );	
    }
    
    /**
     * Scratch buffers shared by both read paths and sized to sampleCount. They are replaced only
     * when the file's sample count changes.
     */
    float[] samples;
    NativeHandleF workspace;
    int sampleCount;
  
    /////////////////////////////////
	@Override
	public void loadFileTraces( DataSet dataSet, int fileID, boolean loadHeaders, boolean loadData ) throws Exception {

		// Unlike readTraces, a null file throws here before any check on the dataSet.
		if ( traceFile == null ) {
			throw new Exception( "null trace file for Echos File : " + describe() );
		}

		////////////
		// open internal traceFile if not already opened
		boolean weOpenedFile = false;
		try {
			
			//  When in doubt - open!
			if ( traceFile.getOpenState() == 0 ) {
				if ( traceFile.open() != true )
					throw new Exception( "Failed to open Echos file : " + describe() );
				weOpenedFile = true;
			}
			
			///////////
			// be sure there's something to do here
			long numTraces = traceFile.getTraceCount( );

			if ( dictionary == null )
				throw new Exception( "null Echos dictionary" );

			if ( ready != true )
				loadKeys();

			////////////////////////////
			// get the two index columns
			if ( dataSet.getHeaders().contains( "Trace", "FileID" ) != true )
				throw new Exception( "(Trace,FileID) not valid" );

			if ( dataSet.getHeaders().contains( "Trace", "IndexInFile" ) != true )
				throw new Exception( "(Trace,IndexInFile) not valid" );

			int fileIDColIndex = dataSet.getHeaders().indexOf( "Trace", "FileID" );
			int traceIndexColIndex = dataSet.getHeaders().indexOf( "Trace", "IndexInFile" );
			
			
			///////////////////
			// find static shifts , if exist
			int shotTimeShiftColIndex=-9999;
			// -9999 marks a missing shift column; only a non-negative index is read later.
			if ( dataSet.getHeaders().contains( "Shot", "TimeShift" ) == true ) 
				shotTimeShiftColIndex = dataSet.getHeaders().indexOf( "Shot", "TimeShift" );

			int receiverTimeShiftColIndex=-9999;
			if ( dataSet.getHeaders().contains( "Receiver", "TimeShift" ) == true ) 
				receiverTimeShiftColIndex = dataSet.getHeaders().indexOf( "Receiver", "TimeShift" );

			
			//////////////////
			// verify by fileid that we have something to do
			int traceQty = 0;
			// A counting pass first: if no row carries this fileID, the method returns before
			// allocating buffers, and finally closes a file it opened.
			for ( int ii = 0; ii < dataSet.getTraceCount( ); ii ++ ) {
				boolean t = dataSet.getTrace(ii).getRow().getInt( fileIDColIndex ) == fileID;
				if ( t ) traceQty += 1;
			}

			if ( traceQty < 1 ) return;
		
			////////////
			// allocate / reallocate sample buffer as needed
			int sampleCount = traceFile.getSampleCount( );
			if ( sampleCount != this.sampleCount  ) {
			
				this.sampleCount = sampleCount;
				workspace = FloatArrays.create(  this.sampleCount );				
				samples = new float[ this.sampleCount ];
			}
		
			///////////////////
			// get dictionary entries for dataSet
			TraceHeader headers =  dataSet.getHeaders( ) ;
			int numberDataSetHeaders = dataSet.getHeaders( ).size( );
			
			if ( loadHeaders ) {

				// populate dictionaryEntries with implicit pairing : dataset(group,header), dictionary(tableName,columnName)
				if ( dictionaryEntries == null ) dictionaryEntries = new EchosDictTableModel.Entry[ numberDataSetHeaders ];
				if ( dictionaryEntries.length != numberDataSetHeaders ) dictionaryEntries = new EchosDictTableModel.Entry[ numberDataSetHeaders ];

				for ( int it = 0; it < numberDataSetHeaders; it++ ) {

					TraceHeader.Column h = headers.getColumn( it );
					EchosDictTableModel.Entry entry = null;
					String tableName = h.group;
					String columnName = h.name;
	
					if ( dictionary.containsEntry( tableName, columnName  ) == true ) // an entry for the variable exists
						entry = dictionary.findEntry( tableName, columnName  );
					dictionaryEntries[ it ] = entry;
				}
			}

			/////////////////////////////////
			if ( traceHeader == null ) 
				traceHeader = new XtTraceHeader( traceFile );

			double value2;
			float shiftTime=0.0f;
			float sampleInterval = ( float )( traceFile.getSampleInterval( ) );
		
			////////////////////////////////////////////////////////////
			// loop over all DataSet traces, check FileID, load trace from file if applicable, set DataSet values to loaded values.
			for ( int ii = 0; ii < dataSet.getTraceCount( ); ii ++ ) {

				Trace trace = dataSet.getTrace(ii);
				DataRow row = trace.getRow();
				
				// Rows belonging to other files are skipped, so one DataSet can be filled file by
				// file.
				if ( row.getInt( fileIDColIndex ) != fileID ) continue;
			
				long traceIndex = trace.getRow( ).getLong( traceIndexColIndex );

				///////////////////////////
				// error checking for bad trace index
				if ( traceIndex < 0 || traceIndex >= numTraces ) 
					throw new Exception( "Invalid trace index : " + Long.toString( traceIndex ) + " Num Traces = " +  Long.toString( numTraces ) +" file = " + getName() );
				/////////////////////////////////
				// get trace and header
				int ierror = traceFile.readTrace( workspace, sampleCount,  0/*start sample*/, traceHeader, traceIndex );
    
               		if ( ierror != 0 ) throw new Exception( "Echos ReadTrace error : " + Integer.toString( ierror ) + " file = " + getName()  );
					
					

					/////////////////////////////////
					// populate dataSet headers from dictionary if specified
					if ( loadHeaders == true ) {

						for ( int itt = 0; itt < numberDataSetHeaders; itt++ ) {

							EchosDictTableModel.Entry de = dictionaryEntries[ itt ];

							TraceHeader.Column h2 = headers.getColumn( itt );

							if ( de != null && de.table.equalsIgnoreCase("Shot") && de.column.equalsIgnoreCase("Northing") ) {
								int aa = 0;
								aa+=1;
							}
							value2 = -9999;

							if ( de != null ) {

							    int offset = de.byteOffset;
							    int keyIndex = de.keyIndex;
								DataType dt = de.xtType;
								
								value2 = de.defaultValue;

								// Here the guard is on keyIndex, where readTraces checks
								// byteOffset. linkDictionary sets both to -1 for a missing key.
								if ( keyIndex >= 0 ) {
									if ( dt == DataType.XtTypeInt ) {
										int v = traceHeader.getInt( keyIndex );

										if ( de.modMethod == EchosDictTableModel.ModMethod.FactorDivide ) v = v / de.factor;
										if ( de.modMethod == EchosDictTableModel.ModMethod.FactorRemainder ) v = v % de.factor;

										value2 = v;
									} else if ( dt == DataType.XtTypeFloat ) {
										double v = traceHeader.getFloat( keyIndex );

										if ( de.modMethod == EchosDictTableModel.ModMethod.FactorDivide ) v = v / (double )( de.factor );

										value2 = v;
									} else if ( dt == DataType.XtTypeDouble ) {
										double v = traceHeader.getDouble( keyIndex );

										if ( de.modMethod == EchosDictTableModel.ModMethod.FactorDivide ) v = v / (double)( de.factor );
										value2 = v;
									} else if ( dt == DataType.XtTypeLong ) {
										long v = traceHeader.getLong( keyIndex );
										if ( de.modMethod == EchosDictTableModel.ModMethod.FactorDivide ) v = v / (long )( de.factor );
										if ( de.modMethod == EchosDictTableModel.ModMethod.FactorRemainder ) v = v % (long )( de.factor );

										value2 = v;
									}
								}
							}

							row.setDouble( itt, value2 );
						}
					}

					/////////////////////////////////
					// populate dataSet samples
					if ( loadData == true ) {

						// Unlike readTraces, NaN and infinite samples are copied as they are.
						for ( int si2 = 0; si2 < sampleCount; si2++ ) {
							float value3 = FloatArrays.get( workspace, si2 );
							samples[ si2 ] = value3 ;
						}
						// The shift is reset for each trace and is the sum of the shot and
						// receiver columns that exist. For example, 12.5 plus -4 gives 8.5.
						shiftTime = 0;
						
						if ( shotTimeShiftColIndex >= 0 ) shiftTime += trace.getRow().getFloat( shotTimeShiftColIndex );
						if ( receiverTimeShiftColIndex >= 0 ) shiftTime  += trace.getRow().getFloat( receiverTimeShiftColIndex );
						
						trace.getSamples().setSamples( samples, samples.length );
						trace.getSamples().setTimeShift( shiftTime  );
						trace.getSamples().setSampleInterval( sampleInterval );
						
					}
				} /* end traces loop */
		} catch(Exception e ) {
			// Rethrown without logging, unlike readTraces.
			throw e;
		} finally {
			/////////////////////////////////
			// close the file if we opened it
			try {
				if ( weOpenedFile ) traceFile.close( );
			} catch (Exception ee ) {
			}
		}

	}
  
	/////////////////////////////////
	@Override
	public int getSampleCount() {
		if ( traceFile == null ) return 0;
		return traceFile.getSampleCount( );
	}
	/////////////////////////////////
	 public float getSampleInterval() {
		 if ( traceFile == null ) return 0;
		 return ( float )( traceFile.getSampleInterval( ) );
	 }

	/////////////////////////////////
	@Override
	public long getTraceCount() {
		if ( traceFile == null ) return 0;
		return traceFile.getTraceCount( );
	}

	/////////////////////////////////
	@Override
	public boolean isFileOK() {
		// Only a null file counts as not OK; the open state is not checked.
		if ( traceFile  == null ) return false;
		return true;
	}

	/////////////////////////////////
	@Override
	public void open() {
		
		if ( traceFile ==  null ) return;
		
		// The result of open is not checked here.
		if ( traceFile.getOpenState() == 0 ) traceFile.open( );
	}

	/////////////////////////////////
	@Override
	public void close() {

		if ( traceFile ==  null ) return;

		// Closes whatever the open state is or whoever opened it.
		traceFile.close( );

	}
	/**
	 * Public list; loadKeys resets and re-resolves each filter's keyIndex from its headerName.
	 */
	public ArrayList<TraceFilter> filters = new ArrayList<TraceFilter>();
   /////////////////////////////////
   @Override
   public void addFilter( TraceFilter filter) {
	   
	   // Stores a copy, so later changes to the caller's filter have no effect. A filter added
	   // after keys are loaded keeps the keyIndex it was given, because only loadKeys resolves it.
	   // byteOffset is not copied.
	   TraceFilter copy = new TraceFilter();
	   
	   copy.headerName = filter.headerName;
	   copy.keyIndex = filter.keyIndex;

	   copy.min = filter.min;
	   copy.max = filter.max;
	   copy.option = filter.option;

	   copy.table = filter.table;
	   copy.column = filter.column;

	   filters.add( copy );
   }
   /////////////////////////////////
   @Override
   public void clearFilters() {
	   // Removes every filter, so readTraces then keeps every trace.
	   filters.clear();
   }
   /////////////////////////////////
   @Override
   public String getDirectory() {
	   // File.getParent returns null when filePath has no parent part.
	   return new java.io.File( filePath ).getParent();
   }
   /////////////////////////////////
   @Override
   public void initialize() throws Exception {
	   // Unlike the read paths, keys are reloaded even when ready is already true.
	   if ( traceFile == null ) return;
	   if ( traceFile.getOpenState() == 0 ) traceFile.open( );
	   loadKeys( );
   }
   /////////////////////////////////
   // A handler names its key by byte offset; its range applies to the key value times its scale.
   @Override
   public void addTraceHandler( com.PecosCore.trace.TraceHandler handler ) {
	   // Offsets are compared against every key, so the last key with a matching offset wins. If
	   // keys are not loaded or none matches, keyIndex and headerName keep TraceFilter's defaults.
	   TraceFilter filter = new TraceFilter();
	   for ( int i = 0; keyOffsets != null && i < keyCount; i++ )
		   if ( keyOffsets[ i ] == handler.byteOffset ) { filter.keyIndex = i; filter.headerName = keyNames[ i ]; }
	   // A scale of zero or below counts as 1. For example, minValue 500 with scale 10 gives min
	   // 50.
	   double scale = handler.scale > 0 ? handler.scale : 1;
	   filter.min = handler.minValue / scale;
	   filter.max = handler.maxValue / scale;
	   addFilter( filter );
   }
  /////////////////////////////////
	XtParadigmTfGather gatherReader = null;
	/**
	 * The gather buffers are created on the first readGrid call, sized to the sample count at that
	 * time, and never resized afterwards.
	 */
	float[] gatherBuffer = null;
	NativeHandleF gatherWorkspace = null;

   /////////////////////////////////
   @SuppressWarnings( "unused" )
    public void readGrid(DataSet dataSet, int minInline, int maxInline, int minCrossline, int maxCrossline) throws Exception {
	   if ( traceFile ==  null ) throw new Exception( "null trace file for Echos File : " + describe() );

		// Opens the file when it is closed, and this method never closes it.
		if ( traceFile.getOpenState() == 0  )
			if ( traceFile.open() != true )
				throw new Exception( "Failed to open Echos file : " + describe() );

		boolean loadTraces = true;
		boolean loadHeaders = true;

		int numSamples = traceFile.getSampleCount( );
		
		if ( gatherReader == null ) gatherReader = new XtParadigmTfGather( traceFile );
		
		if ( gatherWorkspace == null ) gatherWorkspace = FloatArrays.create( numSamples );
		
		if ( gatherBuffer == null ) gatherBuffer = new float[ numSamples ];

		// Both ranges are inclusive, so inlines 10 to 12 with crosslines 1 to 2 give six gather
		// lookups.
		for ( int lines=minInline; lines <= maxInline; lines++ ) {   
			for ( int xnes=minCrossline; xnes <= maxCrossline; xnes++ ) {   
				int gatherIndex = traceFile.getGatherIndex( lines, xnes );
				// A cell whose gather read returns 0 or less is skipped and adds nothing.
				if ( gatherReader.readGather( gatherIndex ) <= 0 ) continue;
				
				boolean success = TraceFileXml.copyGatherSamples( dictionary, gatherReader, dataSet, loadTraces, loadHeaders, gatherWorkspace, numSamples, gatherBuffer );

				// A failed copy throws at once, naming the cell. Gathers copied earlier stay in
				// the dataSet.
				if ( !success )
					throw new Exception( "failed to read inline : " + Integer.toString( lines ) + " Crossline " + Integer.toString( xnes ) + " in Echos File " + describe() );				
			}
		}
	   
   }


}
