package com.BrasaLin.grid;

import com.PecosCore.Data.DataRow;
import com.PecosCore.Data.DataTable;
import com.PecosCore.Data.DataType;
import com.PecosCore.ensemble.DataSet;
import com.PecosCore.dataset.TraceHeader;
import com.PecosCore.index.IdFilter;
import com.PecosCore.collections.SpatialGrid;
import com.PecosCore.index.TableIndex;
import com.PecosCore.util.ErrorLogger;

/**
 * Assigns CDP table data to CDP gather traces, using the CDP's specified in the
 * CDP column(s) in each trace.
 */
public class CdpAssigner 
{
	/**
	 * The CDP data table to which CDP columns should be copied
	 */
	public DataTable table;
	
	/**
	 * Counter incremented for each row added to the CDP table
	 */
	public int nextCdpId = 1000;
	
	/**
	 * The id column of the CDP table
	 */
	public int cdpIdColumn;
	
	/**
	 * The cdp column of the CDP table
	 */
	public int cdpColumn;
	
	/**
	 * Maps a cdp number to its row index within the CDP table
	 */
	protected SpatialGrid<Integer> cdpIndex = new SpatialGrid<Integer>();
	
	protected TableIndex tableIndex = new TableIndex(1);
	
	protected IdFilter lookup = new IdFilter();
	
	
	/**
	 * true iff the gather is a single CDP gather
	 */
	protected boolean cdpOnly;
	
	
	/**
	 * Maps an inline/crossline pair to a generated cdp number
	 */
	protected SpatialGrid<Integer> inlineCrosslineIndex = new SpatialGrid<Integer>();
	/**
	 * Next generated cdp number. This counter and the inline/crossline index persist across
	 * assignCdps calls, so a pair keeps its number across datasets.
	 */
	protected int nextIndex = 1;
	
	
	/**
	 * Parallel arrays indexed by position among the header's CDP-group columns. They start at 60
	 * entries and grow when the header has more columns.
	 */
	protected int 
		
		//the index of the columns in the CDP table that correspond to the same columns
				//in the dataset header
				columnIndexes[] = new int[60],
				
				//the index of the columns in dataset header
				cdpColumns[] = new int[60];
	
	protected DataType cdpTypes[] = new DataType[60];
	
	
	/**
	 * Provides a constructor for the assigner object,
	 * @param dataTable the CDP data table to which cdp data should be copied
	 * @param cdpOnly true iff the Gather is known to be a single CDP gather
	 */
	public CdpAssigner(DataTable dataTable, boolean cdpOnly)
	{
		// Failures are only logged, not thrown; the column index fields then keep their default of
		// 0.
		try
		{
			this.cdpOnly = cdpOnly;
			this.table = dataTable;
			
			this.cdpIdColumn = this.table.addColumn("CDPID", DataType.Int);
			this.cdpColumn = this.table.addColumn("CDP", DataType.Int);
		}
		catch(Exception ex)
		{
			ErrorLogger.log(ex);
		}
	}

        public boolean processAll = false;
	/**
	 * Assigns CDP ID's to a dataset
	 * @param dataset the dataset
	 */
	public void assignCdps(DataSet dataset)
	{
		// Failures are logged, not thrown, so a dataset may be left with only some traces
		// assigned.
		try
		{
			//get the header
			TraceHeader header = dataset.getHeader();
			
			int inlineColumn = -9999, crosslineColumn = -9999;
			
			if(cdpOnly)
			{
				//a single cdp gather needs the CDP column in the header
				if(!header.hasColumn("CDP", "CDP"))
				{
					// if the table doesn't have a cdp column
					return;
				}
			}
			else
			{
				//compute the index of the inline and crossline columns
				inlineColumn = header.getColumnIndex("CDP", "Inline");
				crosslineColumn = header.getColumnIndex("CDP", "Crossline");
			}
			
			//get the columns corresponding to the trace index
			header.getColumnIndex("Trace", "FileID");
			header.getColumnIndex("Trace", "IndexInFile");

			int traceCodeColumn = -9999;
			// Without a TraceCode column, every trace is treated as live.
			if(dataset.getHeader().hasColumn("Trace", "TraceCode"))
			{
				traceCodeColumn = dataset.getHeader().getColumnIndex("Trace", "TraceCode");
			}
			
			//compute columns that hold the CDPID, CDP number
			int cdpColumn = header.addColumn("CDP", "CDP", DataType.Int);
			int cdpIdColumn = header.addColumn("CDP", "CDPID", DataType.Int);
			int traceCdpIdColumn = header.addColumn("Trace", "CDPID", DataType.Int);
			
			
			
			//get columns for cdp data
			if(columnIndexes.length < header.getColumnCount())
			{
				columnIndexes = new int[header.getColumnCount() + 10];
				cdpColumns = new int[header.getColumnCount() + 10];
				cdpTypes = new DataType[header.getColumnCount() + 10];
			}
			
			int headerSize = 0;
			
			// Every CDP-group header column gets a matching table column, so each new table row
			// copies the first live trace seen for that cdp.
			for(int i = 0; i < header.getColumnCount(); i++)
			{
				TraceHeader.Column chdr = header.getColumn(i);
				
				if(chdr.group.equalsIgnoreCase("CDP"))
				{
					cdpColumns[headerSize] = i;
					cdpTypes[headerSize] = chdr.type;
					
					columnIndexes[headerSize] = table.addColumn(chdr.name, chdr.type);
					
					headerSize++;
				}
			}
			
			
			
			//for each trace
			for(int tindex = 0; tindex < dataset.getTraceCount(); tindex++)
			{
				DataRow row = dataset.getTrace(tindex).getHeaderRow();
			
			
				int traceCdp = -9999;
				int traceId = -9999;
							
				//if the gather is a single CDP gather, just get the cdp from the header
				if(cdpOnly)
				{
					traceCdp = row.getInt(cdpColumn);
				}
				else
				{
					//get the inline and crossline
					int il = row.getInt(inlineColumn), xl = row.getInt(crosslineColumn);
				
					
					// Cdp numbers are handed out from 1 in order of first appearance; for example,
					// traces at (10,20), (10,21), (10,20) get 1, 2, 1.
					if(inlineCrosslineIndex.contains(il, xl))
					{
						traceCdp = inlineCrosslineIndex.get(il, xl).intValue();
					}
					else
					{
						//assign a new cdp and map the il/xl to that cdp
						traceCdp = nextIndex;

						inlineCrosslineIndex.put(new Integer(traceCdp), il, xl);

						nextIndex++;
					}	

					row.setValue(cdpColumn, traceCdp);
				}
				
				
				
				
				//only live traces are assigned unless all traces are processed
                                int traceCode = 1;
                                
				if(traceCodeColumn >= 0)
				{
					traceCode = row.getInt(traceCodeColumn);
				}

				// Traces skipped here keep traceId −9999, and that value is still written to both
				// CDPID columns below.
				if(processAll || traceCode == 1)
				{
					// cdpIndex persists across calls, so a cdp seen in an earlier dataset reuses
					// its row and only its stored CDPID is read.
					if(cdpIndex.contains(traceCdp) == false)
					{
						
						//a new cdp: its id is the cdp number and it gets a row in the table
						traceId =  traceCdp;
						
						//get a new row in the dataTable
						int rowIndex = table.addRow();

						// Int and Short columns are copied as ints; all other types go through
						// double.
						for(int i = 0; i < headerSize; i++)
						{
							//copy the CDP table data to the new row
							if(cdpTypes[i] == DataType.Int || cdpTypes[i] == DataType.Short)
							{
								int intVal = row.getInt(cdpColumns[i]);
								table.setInt(rowIndex, columnIndexes[i], intVal);
							}
							else
							{
								double doubleVal = row.getDouble(cdpColumns[i]);
								table.setDouble(rowIndex, columnIndexes[i], doubleVal);
							}
						}

						table.setInt(rowIndex, this.cdpIdColumn, traceId);
						table.setInt(rowIndex, this.cdpColumn, traceCdp);

						//add the mapping of the cdp to the cdp table row index
						cdpIndex.put(new Integer(rowIndex), traceCdp);

						//increment Id
						nextCdpId++;
					}
					else
					{
						//cdp exists, get the row
						int rowIndex = cdpIndex.get(traceCdp).intValue();

						//trace ID will be the value in the table
						traceId = table.getInt(rowIndex, this.cdpIdColumn);
						row.setValue(traceCdpIdColumn, traceId);
					}
				}
									
				//set the cdpid in the header
				row.setValue(traceCdpIdColumn, traceId);
				row.setValue(cdpIdColumn, traceId);
			}
		}
		catch(Exception ex)
		{
			ErrorLogger.log(ex);
		}
	}
}
