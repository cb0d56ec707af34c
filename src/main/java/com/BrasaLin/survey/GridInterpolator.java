/*
 * Turns scattered point values into a smooth regular grid, then copies that grid out to other
 * grids or back to table rows. Values from the project's shot and receiver tables, or from another
 * Grid3D, are averaged into a fine grid and into a coarse grid with one tenth of the resolution in
 * each direction. Empty coarse cells are filled from their neighbours. Each empty fine cell first
 * takes its coarse parent's value and is then smoothed with distance weights. The named fine and
 * coarse matrices are shared by all methods and reused between calls, and initGrid sets their
 * sizes and discards them. A build (addTables, addTable or addPoints) must run before
 * sampleToTable, sampleGrid, smoothGrid or fillEmptyCells read the Sum grid.
 */
package com.BrasaLin.survey;

import com.PecosCore.Data.DataTable;
import com.PecosCore.grid.Grid;
import com.PecosCore.util.ErrorLogger;
import com.PecosCore.util.RegionType;
import com.BrasaLin.Windows.Java2D.Geometry.ExclusionPolygon;
import com.BrasaLin.grid2.Grid3D;

import java.util.HashMap;
import java.util.Iterator;

public class GridInterpolator{
	
	/**
	 * The names of these constants are the keys of the fine and coarse matrix maps. Sum holds
	 * value sums and later the finished values, Count holds point counts or weights, and Temp is
	 * scratch space for the smoothing passes.
	 */
	public enum GridKind{
		Sum,
		Count,
		Temp
	}
	
	/**
	 * Cell geometry used to turn eastings and northings into row and column indices, and indices
	 * into coordinates; it is built from the project grid in initGrid.
	 */
	protected Grid3D               m_workingGrid;
	protected double	             m_cellSize;
	/**
	 * Matrices are created on first request by getFineGrid or getCoarseGrid and live until
	 * initGrid clears the maps.
	 */
	protected HashMap<String,float[][]> m_fineGrids   = new HashMap<String,float[][]>();
	protected HashMap<String,float[][]> m_coarseGrids = new HashMap<String,float[][]>() ;
	/**
	 * Each coarse cell covers a 10 by 10 block of fine cells, so fine row 27 falls in coarse row
	 * 27/10 = 2.
	 */
	protected int                  m_decimation          = 10;
	protected int                  m_numCrosslineSmall;			// dimensions of small grid
	protected int                  m_numInlineSmall; 
	protected int                  m_numCrosslineCoarse;
	protected int                  m_numInlineCoarse;
	protected float[][]            m_kernelWeights; 
	protected int                  m_kernelSize ;
	/**
	 * Number of points that landed inside the fine grid in the last build; a build with none
	 * returns false before any filling.
	 */
	protected int                  m_pointCount = 0;
	
	protected static GridInterpolator m_instance = null;
	/**
	 * The shared instance is built with cell size -9999.0, which initGrid raises to its minimum of
	 * 82.5 for 3D projects or 25.0 otherwise.
	 */
	public static GridInterpolator getInstance(){
		try{
			if(m_instance == null){
				m_instance = new GridInterpolator(-9999.0);
			}
			return m_instance;
		}
		catch(Exception ex){
			ErrorLogger.log(ex);
			return null;
		}
	}

	/**
	 * Errors from setup are logged rather than thrown, so a constructed object may have unset
	 * dimensions if initGrid failed.
	 */
	public GridInterpolator(double cellSize){
		try{
			initGrid(cellSize);
			
			// inverse squared distance weights used by the smoothing kernels
			m_kernelSize = 100;
			m_kernelWeights = new float[m_kernelSize][m_kernelSize];
			int i,j;
			// Entry [i][j] is 1/(1+i²+j²), indexed by absolute row and column offsets: [0][0] = 1,
			// [1][1] = 1/3, [3][4] = 1/26. A size of 100 allows half-widths up to 99, above the
			// caps of 20 and 5 used below.
			for(i=0;i<m_kernelSize;i++){
				for(j=0;j<m_kernelSize;j++){
					m_kernelWeights[i][j] = 1.f/(1 + ((i*i) + (j*j)));
				}
			}
		} catch(Exception ex){
			ErrorLogger.log(ex);
		}
	}
	
	/**
	 * Every matrix method calls this first, because array sizes and coarse indices row/10 rely on
	 * the fine sizes being exactly ten times the coarse sizes.
	 */
	public void checkDimensions()throws Exception{
		try{

			if(m_numCrosslineSmall != (m_decimation * m_numCrosslineCoarse)) throw new Exception("m_numCrossline_Small != (m_decimation * this.m_numCrossline_Coarse)");
			if(m_numInlineSmall != (m_decimation * m_numInlineCoarse)) throw new Exception("m_numInline_Small != (m_decimation * this.m_numInline_Coarse)");
		}
		catch(Exception ex){
			ErrorLogger.log(ex);
			throw ex;
		}
	}

	/**
	 * Returns a copy of the working grid holding the gridded values of one table column, or null
	 * after logging any exception.
	 */
	public Grid3D buildGrid(String colname, float lowCount)
	{
		try{
			checkDimensions();
			// The build is unbiased, so the empty bias header is never read. Its false result is
			// not checked: when no point qualifies, Sum keeps the zeros it was reset to and the
			// returned grid holds zeros.
			addTable(colname, lowCount, false, "");
			Grid3D grid = new Grid3D(m_workingGrid);
		
			float[][] gridGrid = grid.getGrid();
			float[][] sum = getFineGrid(GridKind.Sum.name());
			int i,j;
			// The fine matrix may be larger than the copied grid because initGrid rounds sizes up,
			// so only the overlapping cells are copied.
			for(i = 0; i < Math.min(this.m_numInlineSmall, grid.getRowCount()); i++){
				for(j = 0; j < Math.min(this.m_numCrosslineSmall, grid.getColumnCount()); j++){
					gridGrid[i][j] = sum[i][j];
				}
			}
			return grid;
		}
		catch (Exception ex)
		{
			ErrorLogger.log(ex);
		}
		return null;
	}
	
	/**
	 * Writes the Sum value of each row's cell into column colname. Rows excluded by the region
	 * keep their current value.
	 */
	public void sampleToTable(String colname, DataTable dataTable, RegionType region)throws Exception{
		try{
			checkDimensions();
			ExclusionPolygon poly = RefractionProject.getInstance().getPolygon();
			// The polygon only has to be valid when a region filter is in use; with NotUsed every
			// row is sampled.
			if(region != RegionType.NotUsed){
				if(!poly.isValid()) {
					throw new Exception("Polygon not valid");
				}
			}
			float[][] fineSum = getFineGrid(GridKind.Sum.name());

			int    eastingColIndex  = dataTable.getColumnIndex("Easting");
			int    northingColIndex = dataTable.getColumnIndex("Northing");
			int    newColIndex      = dataTable.getColumnIndex(colname);
			int    row,col;
			double easting,northing;

			for(int i=0;i<dataTable.getRowCount();i++){
				easting  = dataTable.getDouble(i,eastingColIndex);
				northing = dataTable.getDouble(i,northingColIndex);


				boolean doIt = true;
				if(region == RegionType.Inside){
					doIt = poly.contains(easting,northing);					
				}
				if(region == RegionType.Outside){
					doIt = !poly.contains(easting,northing);					
				}
				if(doIt){
					
					this.m_workingGrid.locateCell(easting,northing);	
					row = this.m_workingGrid.cellRow;
					col = this.m_workingGrid.cellColumn;
					// Clamping sends points outside the grid to the nearest edge cell instead of
					// failing, so such rows still receive a value.
					row = Math.min(Math.max(row,0),this.m_numInlineSmall - 1);
					col  = Math.min(Math.max(col,0),this.m_numCrosslineSmall - 1);

					dataTable.setDouble(i, newColIndex, fineSum[row][col]);
				}
			}
		}
		catch(Exception ex){
			ErrorLogger.log(ex);
			throw ex;
		}
	}

	/**
	 * Replaces each selected Sum cell with a kernel-weighted average of its neighbourhood;
	 * unselected cells keep their values. It returns true unless an exception is thrown.
	 */
	public boolean smoothGrid(RegionType region, double radius)throws Exception{
		try{
			checkDimensions();
			long startTime = System.currentTimeMillis();

			ExclusionPolygon poly = RefractionProject.getInstance().getPolygon();
			if(region != RegionType.NotUsed){
				if(!poly.isValid()) {
					throw new Exception("Polygon not valid");
				}
			}

			float[][] fineSum = getFineGrid(GridKind.Sum.name());
			float[][] temp = getFineGrid(GridKind.Temp.name());
			int i,j;
			// Seeding Temp with Sum keeps correct values in any cell the main loop does not
			// overwrite.
			for(i=0;i<this.m_numInlineSmall;i++){
				for(j=0;j<this.m_numCrosslineSmall;j++){
					temp[i][j] = fineSum[i][j];
				}
			}
			
			int Ri,Si;
			int cMin,rMin,cMax,rMax;
			float xSum, weight,weightSum;
			// Radius is converted to whole cells plus one and capped at 20. For radius 125 and
			// cell size 25 the half-width is 1 + 5 = 6, so the window is 13 by 13 cells.
			int halfKernel = 1 + (int)(radius/this.m_cellSize);
			halfKernel = Math.min(20,Math.min(m_kernelSize,halfKernel));
			double x,y;

			for(i=0;i<this.m_numInlineSmall;i++){
				for(j=0;j<this.m_numCrosslineSmall;j++){
					x = this.m_workingGrid.getXCoordinate(i, j);
					y = this.m_workingGrid.getYCoordinate(i, j);
		
					boolean doIt = true;
					if(region == RegionType.Inside){
						doIt = poly.contains(x,y);					
					}
					
					if(region == RegionType.Outside){
						doIt = !poly.contains(x,y);					
					}
					
					if(doIt){
						Ri = i;
						Si = j;
						rMin = Math.max(0,Ri - halfKernel);
						rMax = Math.min(this.m_numInlineSmall - 1,Ri + halfKernel);
						cMin = Math.max(0,Si - halfKernel);
						cMax  = Math.min(this.m_numCrosslineSmall - 1,Si + halfKernel);

						xSum = 0.f;
						// The tiny start value guards the division; the centre cell's weight of 1
						// already keeps the sum positive.
						weightSum = 1.e-40f;
						for(Ri = rMin; Ri <= rMax; Ri++){
							for(Si = cMin; Si <= cMax; Si++){
								weight  = m_kernelWeights[Math.abs(Ri - i)][Math.abs(Si - j)];
								// Sums are read from the unchanged Sum grid and written to Temp,
								// so the result does not depend on the order cells are visited.
								xSum   += weight * fineSum[Ri][Si];
								weightSum += weight;
							}
						}
						temp[i][j] = xSum/weightSum;
					}
					else{
						temp[i][j] = fineSum[i][j];
					}
				}
			}
			// Results go back into Sum only after every cell is computed, so later cells never see
			// already-smoothed neighbours.
			for(i=0;i<this.m_numInlineSmall;i++){
				for(j=0;j<this.m_numCrosslineSmall;j++){
					fineSum[i][j] = temp[i][j];
				}
			}
			long endTime = System.currentTimeMillis();
			System.out.println("Smoothing time = " + Long.toString(endTime - startTime) );

			return true;
		}
		catch(Exception ex){
			ErrorLogger.log(ex);
			throw ex;
		}
	}
	
	/**
	 * Treats the selected region as empty and refills it from the values around it, then smooths
	 * the region. It returns false when no cell lies outside the selection.
	 */
	public boolean fillEmptyCells(RegionType region)throws Exception{
		try{
			checkDimensions();
			long startTime = System.currentTimeMillis();

			double x,y;
			boolean doIt = false;
			ExclusionPolygon poly = RefractionProject.getInstance().getPolygon();
			// Unlike the other region methods, this one needs a valid polygon even when region is
			// NotUsed. With NotUsed no cell is selected, so every cell is kept.
			if(!poly.isValid()) {
				throw new Exception("Polygon not valid");
			}

			float[][] fineSum = getFineGrid(GridKind.Sum.name());
			// The Count grid is reused here as a per-cell flag: 0 means still to fill, 1 a kept
			// value and 0.1 a value filled in this method.
			float[][] fineCount = fillFineGrid(GridKind.Count.name(),1.0f);
			int numSelected = 0;
			int numKept = 0;
			
			for(int i=0;i<this.m_numInlineSmall;i++){
				for(int j=0;j<this.m_numCrosslineSmall;j++){
					x = this.m_workingGrid.getXCoordinate(i, j);
					y = this.m_workingGrid.getYCoordinate(i, j);
					doIt = false;
					// A selected cell gets count 0, meaning it will be filled. Every other cell
					// gets count 1 and keeps its value.
					if(!poly.contains(x,y)){
						doIt = (region == RegionType.Outside);
					}
					if(poly.contains(x,y)){
						doIt = (region == RegionType.Inside);
					}

					if(doIt){
						numSelected++;
						fineCount[i][j] = 0.0f;
					}
					else{
						numKept++;
						fineCount[i][j] = 1.0f;
					}
				}
			}
			// With no kept cell there is nothing to fill from, and the loop below would never
			// finish.
			if(numKept < 1){
				return false;
			}
			
			boolean okay = false;
			float xSum, weight,weightSum;
			int Ri,Si;
			int cMin,rMin,cMax,rMax;
			
			// Passes repeat until every selected cell has found a valued neighbour. Cells filled
			// earlier in a pass can feed later cells in the same pass, so the filled area grows by
			// at least four cells per pass from the kept cells.
			while(!okay){				
				okay = true;
				for(int i=0;i<this.m_numInlineSmall;i++){
					for(int j=0;j<this.m_numCrosslineSmall;j++){
						if(fineCount[i][j] < 0.05f){
							
							rMin = Math.max(0,i - 4);
							rMax = Math.min(this.m_numInlineSmall - 1,i + 4);
							// The 9 by 9 window reaches four cells each way, clipped at the grid
							// edges.
							cMin = Math.max(0,j - 4);
							cMax  = Math.min(this.m_numCrosslineSmall - 1,j + 4);
	
							xSum = 0.f;
							weightSum = 1.e-20f;
							for(Ri = rMin; Ri <= rMax; Ri++){
								for(Si = cMin; Si <= cMax; Si++){
									weight = fineCount[Ri][Si];
									if(weight > 0.05f){
										xSum   += weight * fineSum[Ri][Si];
										weightSum += weight;
									}
								}
							}
							// One neighbour of weight 0.1 is enough to pass 0.05. Kept cells weigh
							// ten times as much as filled ones: a kept neighbour of 8 and a filled
							// one of 20 give (8 + 2) / 1.1 ≈ 9.09.
							if(weightSum > 0.05f){
								fineSum[i][j] = xSum/weightSum;								
								fineCount[i][j] = 0.1f;
							}
							else{
								okay = false;
							}
						}
					}
				}
			}
			// The radius is five cells, so smoothGrid uses a half-width of about six cells over
			// the same region to blend the filled values.
			smoothGrid(region, 5*this.m_cellSize);
			
			return true;
		}
		catch(Exception ex){
			ErrorLogger.log(ex);
			throw ex;
		}
	}

	/**
	 * Copies Sum values into the given grid at the fine cell under each of its cell centres; cells
	 * outside the region keep their values.
	 */
	public void sampleGrid(Grid3D grid, RegionType region)throws Exception{
		try{
			checkDimensions();
			ExclusionPolygon poly = RefractionProject.getInstance().getPolygon();
			long startTime = System.currentTimeMillis();

			float[][] fineSum = getFineGrid(GridKind.Sum.name());
			float[][] otherSum = grid.getGrid();
			
			double x,y;

			int row,col;
			for(int i=0;i<grid.getRowCount();i++){
				for(int j=0;j<grid.getColumnCount();j++){
					x = grid.getXCoordinate(i, j);
					y = grid.getYCoordinate(i, j);
	
					this.m_workingGrid.locateCell(x,y);	
					row = this.m_workingGrid.cellRow;
					col = this.m_workingGrid.cellColumn;
					row = Math.min(Math.max(row,0),this.m_numInlineSmall - 1);
					col  = Math.min(Math.max(col,0),this.m_numCrosslineSmall - 1);


					boolean doIt = true;
					if(region == RegionType.Inside){
						doIt = poly.contains(x,y);					
					}
					
					if(region == RegionType.Outside){
						doIt = !poly.contains(x,y);					
					}
				
					if(doIt){
						otherSum[i][j] = fineSum[row][col];
					}
				}
			}
		}
		catch(Exception ex){
			ErrorLogger.log(ex);
			throw ex;
		}
	}

	/**
	 * Builds Sum from the cells of another grid whose value is at least lowCount, using the same
	 * coarse fill and fine smoothing as addTables.
	 */
	public boolean addPoints(Grid3D grid, float lowCount)throws Exception{
		try{
			checkDimensions();
			long startTime = System.currentTimeMillis();
			
			this.m_pointCount = 0;
			
			int    row,col,rowC,colC;
			double x,y;
			
			// Counts start at 1e-20 rather than 0, so the later divisions never divide by zero and
			// empty cells stay under the 0.05 and 0.5 thresholds.
			float[][] fineSum      = fillFineGrid(GridKind.Sum.name(),0.0f);
			float[][] fineCount    = fillFineGrid(GridKind.Count.name(),1.e-20f);
			float[][] coarseSum   = fillCoarseGrid(GridKind.Sum.name(),0.0f);
			float[][] coarseCount = fillCoarseGrid(GridKind.Count.name(),1.e-20f);
			
			float[][] matrix = grid.getGrid();
			float val;

			for(int i=0;i<grid.getRowCount();i++){
				for(int j=0;j<grid.getColumnCount();j++){
					x = grid.getXCoordinate(i, j);
					y = grid.getYCoordinate(i, j);
					val = matrix[i][j];

					if(val >= lowCount){

						this.m_workingGrid.locateCell(x,y);	
						row = this.m_workingGrid.cellRow;
						col = this.m_workingGrid.cellColumn;
						
						// Points whose cell lies outside the fine grid are dropped and not
						// counted.
						if(row < 0 || row >= this.m_numInlineSmall) continue;
						if(col < 0 || col >= this.m_numCrosslineSmall) continue;
						
						this.m_pointCount++;
						fineSum[row][col]   += val;
						fineCount[row][col] += 1.0f;
	
						rowC = row/this.m_decimation;
						colC = col/this.m_decimation;
						
						coarseSum[rowC][colC]   += val;
						coarseCount[rowC][colC] += 1.0f;
					}
				}
			}
			long endTime = System.currentTimeMillis();
			System.out.println("prep, add grid time = " + Long.toString(endTime - startTime) );

			if(this.m_pointCount < 1) return false;
	
			// Turns coarse sums into averages: values 2, 4 and 6 give 12/3 = 4, and a coarse cell
			// with no points gives 0/1e-20 = 0.
			for(row=0;row<this.m_numInlineCoarse;row++){
				for(col=0;col<this.m_numCrosslineCoarse;col++){
					coarseSum[row][col] = coarseSum[row][col]/coarseCount[row][col];
				}
			}
	
			int Ri,Si;
			int cMin,rMin,cMax,rMax;
			float xSum, weight,weightSum;
			boolean okay = false;
	
			// Unlike addTables, this loop has no check for a pass that fills nothing; it relies on
			// some coarse cell having a count above 0.05.
			while(!okay){				
				okay = true;
				for(row=0;row<this.m_numInlineCoarse;row++){
					for(col=0;col<this.m_numCrosslineCoarse;col++){
						if(coarseCount[row][col] < 0.05f){
							
							rMin = Math.max(0,row - 2);
							rMax = Math.min(this.m_numInlineCoarse - 1,row + 2);
							cMin = Math.max(0,col - 2);
							cMax  = Math.min(this.m_numCrosslineCoarse - 1,col + 2);
	
							xSum = 0.f;
							weightSum = 1.e-20f;
							for(Ri = rMin; Ri <= rMax; Ri++){
								for(Si = cMin; Si <= cMax; Si++){
									weight = coarseCount[Ri][Si];
									if(weight > 0.05f){
										xSum   += weight * coarseSum[Ri][Si];
										weightSum += weight;
									}
								}
							}
							if(weightSum > 0.05f){
								coarseSum[row][col] = xSum/weightSum;								
								coarseCount[row][col] = 0.1f;
							}
							else{
								okay = false;
							}
						}
					}
				}
			}
			long coarseTime = System.currentTimeMillis();
			System.out.println("prep, after making sure coarse valid = " + Long.toString(coarseTime - startTime) );

			float[][] temp = fillFineGrid(GridKind.Temp.name(),0.0f);
			
			
			// Fine cells with data take their own average; the rest take their coarse parent's
			// value and are flagged with count 0.1.
			for(row = 0; row<this.m_numInlineSmall;row++){
				for(col = 0; col<this.m_numCrosslineSmall;col++){
					if(fineCount[row][col] > 0.5f){
						temp[row][col] = fineSum[row][col]/fineCount[row][col];
					}
					else{
						rowC = row/this.m_decimation;
						colC = col/this.m_decimation;
						temp[row][col] = coarseSum[rowC][colC];
						fineCount[row][col] = 0.1f;
					}
				}
			}
		
			// Only fine cells without data are smoothed, over an 11 by 11 window read from Temp.
			int  halfKernelSize = 5;
			for(row = 0; row<this.m_numInlineSmall;row++){
				for(col = 0; col<this.m_numCrosslineSmall;col++){
					if(fineCount[row][col] > 0.5f){
						fineSum[row][col] = temp[row][col];
					}
					else{
						rMin = Math.max(0,row - halfKernelSize);
						rMax = Math.min(this.m_numInlineSmall - 1,row + halfKernelSize);
						cMin = Math.max(0,col - halfKernelSize);
						cMax  = Math.min(this.m_numCrosslineSmall - 1,col + halfKernelSize);

						xSum = 0.f;
						weightSum = 1.e-20f;
						for(Ri = rMin; Ri <= rMax; Ri++){
							for(Si = cMin; Si <= cMax; Si++){
								// Weight is count times distance weight, so a neighbour with one
								// point counts ten times more than a cell filled from the coarse
								// grid at the same distance.
								weight  = fineCount[Ri][Si] 
										* m_kernelWeights[Math.abs(Ri - row)][Math.abs(Si - col)];
								xSum   += weight * temp[Ri][Si];
								weightSum += weight;
							}
						}
						fineSum[row][col] = xSum/weightSum;
					}
				}
			}
			endTime = System.currentTimeMillis();
			System.out.println("prep, after smoothing = " + Long.toString(endTime - startTime) );
			
			return true;
		}
		catch(Exception ex){
			ErrorLogger.log(ex);
			throw ex;
		}
	}

	/**
	 * Builds the Sum grid from the project's shot table and receiver table; the result is
	 * addTables' result.
	 */
	public boolean addTable(String traceHeaderWord, float lowCountLimit, boolean biased, String biasTraceHeader) throws Exception
	{
		try
		{
			DataTable shotLocationTable = RefractionProject.getInstance().getShotTable();
			boolean result = this.addTables( traceHeaderWord,
											 lowCountLimit,
									         biased,
									         biasTraceHeader,
								             RefractionProject.getInstance().getReceiverTable(),
								             shotLocationTable);
			return result;
		}
		catch (Exception ex)
		{
			ErrorLogger.log(ex);
			throw ex;
		}
	}
	
	/**
	 * The two tables feed the same grids, shots first when called from addTable. Returns false if
	 * no row qualifies; otherwise Sum ends up holding a value for every fine cell.
	 */
	public boolean addTables(String traceHeaderWord, float lowCountLimit, boolean biased, String biasTraceHeader, DataTable table1, DataTable table2)throws Exception{
		try{
			checkDimensions();
			long startTime = System.currentTimeMillis();
	
			this.m_pointCount = 0;
			
			int     row,col,rowC,colC;
			
			// The matrices are reset here because addColumn adds onto whatever the grids already
			// hold.
			float[][] fineSum      = fillFineGrid(GridKind.Sum.name(),0.0f);
			float[][] fineCount    = fillFineGrid(GridKind.Count.name(),1.e-20f);
			float[][] coarseSum   = fillCoarseGrid(GridKind.Sum.name(),0.0f);
			float[][] coarseCount = fillCoarseGrid(GridKind.Count.name(),1.e-20f);
			
			// Biased mode weights each value by the absolute value of a second column instead of
			// by one.
			if(biased){
				addColumn(table2, traceHeaderWord,lowCountLimit,biasTraceHeader);
				addColumn(table1, traceHeaderWord,lowCountLimit,biasTraceHeader);
			}
			else{
				addColumn(table2, traceHeaderWord,lowCountLimit);
				addColumn(table1, traceHeaderWord,lowCountLimit);
			}
			long endTime = System.currentTimeMillis();
			System.out.println("prep, add table time = " + Long.toString(endTime - startTime) );
	
			if(this.m_pointCount < 1) return false;
	
			// Empty coarse cells become 0/1e-20 = 0 and stay marked empty by their tiny count.
			for(row=0;row<this.m_numInlineCoarse;row++){
				for(col=0;col<this.m_numCrosslineCoarse;col++){
					coarseSum[row][col] = coarseSum[row][col]/coarseCount[row][col];
				}
			}
	
			int Ri,Si;
			int cMin,rMin,cMax,rMax;
			float xSum, weight,weightSum;
			
			boolean okay = false;
			boolean filled = true;
	
			// Each pass fills empty coarse cells from valued cells up to two away. If a pass fills
			// nothing, filled stays false and the loop ends, leaving unreachable cells at their
			// averaged value instead of looping for ever.
			while(!okay && filled){				
				okay = true;
				filled = false;
				for(row=0;row<this.m_numInlineCoarse;row++){
					for(col=0;col<this.m_numCrosslineCoarse;col++){
						if(coarseCount[row][col] < 0.05f){
							
							rMin = Math.max(0,row - 2);
							rMax = Math.min(this.m_numInlineCoarse - 1,row + 2);
							cMin = Math.max(0,col - 2);
							cMax  = Math.min(this.m_numCrosslineCoarse - 1,col + 2);
	
							xSum = 0.f;
							weightSum = 1.e-20f;
							for(Ri = rMin; Ri <= rMax; Ri++){
								for(Si = cMin; Si <= cMax; Si++){
									weight = coarseCount[Ri][Si];
									if(weight > 0.05f){
										xSum   += weight * coarseSum[Ri][Si];
										weightSum += weight;
									}
								}
							}
							// Filled cells get weight 0.1 so observed cells dominate: a neighbour
							// averaging 4 over 3 points and a filled one of 10 give (12 + 1) / 3.1
							// ≈ 4.19.
							if(weightSum > 0.05f){
								coarseSum[row][col] = xSum/weightSum;								
								coarseCount[row][col] = 0.1f;
								filled = true;
							}
							else{
								okay = false;
							}
						}
					}
				}
			}
			long coarseTime = System.currentTimeMillis();
			System.out.println("prep, after making sure coarse valid = " + Long.toString(coarseTime - startTime) );
	
			float[][] temp = fillFineGrid(GridKind.Temp.name(),0.0f);
			
			// The 0.5 test compares summed weights, so in biased mode a cell whose bias weights
			// total 0.3 is treated as empty and takes its coarse parent's value.
			for(row = 0; row<this.m_numInlineSmall;row++){
				for(col = 0; col<this.m_numCrosslineSmall;col++){
					if(fineCount[row][col] > 0.5f){
						temp[row][col] = fineSum[row][col]/fineCount[row][col];
					}
					else{
						rowC = row/this.m_decimation;
						colC = col/this.m_decimation;
						temp[row][col] = coarseSum[rowC][colC];
						fineCount[row][col] = 0.1f;
					}
				}
			}
		
			int  halfKernelSize = 5;
			// Cells with data keep their average; the others are rebuilt from Temp. Every count is
			// at least 0.1 by now, so each weight sum is positive.
			for(row = 0; row<this.m_numInlineSmall;row++){
				for(col = 0; col<this.m_numCrosslineSmall;col++){
					if(fineCount[row][col] > 0.5f){
						fineSum[row][col] = temp[row][col];
					}
					else{
						rMin = Math.max(0,row - halfKernelSize);
						rMax = Math.min(this.m_numInlineSmall - 1,row + halfKernelSize);
						cMin = Math.max(0,col - halfKernelSize);
						cMax  = Math.min(this.m_numCrosslineSmall - 1,col + halfKernelSize);

						xSum = 0.f;
						weightSum = 1.e-20f;
						for(Ri = rMin; Ri <= rMax; Ri++){
							for(Si = cMin; Si <= cMax; Si++){
								weight  = fineCount[Ri][Si] 
										* m_kernelWeights[Math.abs(Ri - row)][Math.abs(Si - col)];
								xSum   += weight * temp[Ri][Si];
								weightSum += weight;
							}
						}
						fineSum[row][col] = xSum/weightSum;
					}
				}
			}
			endTime = System.currentTimeMillis();
			System.out.println("prep, after smoothing = " + Long.toString(endTime - startTime) );
			
			return true;
		}
		catch(Exception ex){
			ErrorLogger.log(ex);
			throw ex;
		}
	}
	
	/**
	 * Adds each usable row to the fine and coarse sums and counts. It does not reset the grids, so
	 * the caller must.
	 */
	protected void addColumn(DataTable table, String valueField, float lowCountLimit)throws Exception{
		try{
			float[][] fineSum   = getFineGrid(GridKind.Sum.name());
			float[][] fineCount = getFineGrid(GridKind.Count.name());
			float[][] coarseSum   = getCoarseGrid(GridKind.Sum.name());
			float[][] coarseCount = getCoarseGrid(GridKind.Count.name());
				
			float val;

			int    eastingColIndex  = table.getColumnIndex("Easting");
			int    northingColIndex = table.getColumnIndex("Northing");
			int    valueColIndex      = table.getColumnIndex(valueField);

			int killedColIndex = table.getColumnIndex("Killed");
			int row,col,rowC,colC;
			double easting,northing;
			
			boolean killed;
			for(int i=0;i<table.getRowCount();i++){
				// Rows flagged as killed, rows below lowCountLimit and rows whose cell lies off
				// the fine grid are skipped and not counted as points.
				killed = table.getBoolean(i,killedColIndex);
				if(killed) continue;

				val      = table.getFloat(i,valueColIndex);
				if(val < lowCountLimit) continue;
				
				easting  = table.getDouble(i,eastingColIndex);
				northing = table.getDouble(i,northingColIndex);

				this.m_workingGrid.locateCell(easting,northing);	
				row = this.m_workingGrid.cellRow;
				col = this.m_workingGrid.cellColumn;

				if(row < 0 || row >= this.m_numInlineSmall) continue;
				if(col < 0 || col >= this.m_numCrosslineSmall) continue;
				
				this.m_pointCount++;
				fineSum[row][col]   += val;
				fineCount[row][col] += 1.0f;

				// Each point also feeds the coarse cell that contains its fine cell, so both
				// levels share the same data.
				rowC = row/this.m_decimation;
				colC = col/this.m_decimation;
				
				coarseSum[rowC][colC]   += val;
				coarseCount[rowC][colC] += 1.0f;
			}
		}
	    catch(Exception ex){
	    	ErrorLogger.log(ex);
	    	throw ex;
	    }
	}

	/**
	 * Weighted form of addColumn: each value counts by the magnitude of its row's weightField.
	 */
	protected void addColumn(DataTable table, String valueField, float lowCountLimit, String weightField)throws Exception{
		try{

			float[][] fineSum   = getFineGrid(GridKind.Sum.name());
			float[][] fineCount = getFineGrid(GridKind.Count.name());
			float[][] coarseSum   = getCoarseGrid(GridKind.Sum.name());
			float[][] coarseCount = getCoarseGrid(GridKind.Count.name());
			
			float val,biasCount;

			int    eastingColIndex   = table.getColumnIndex("Easting");
			int    northingColIndex  = table.getColumnIndex("Northing");
			int    valueColIndex = table.getColumnIndex(valueField);
			int    weightColIndex  = table.getColumnIndex(weightField);

			int killedColIndex = table.getColumnIndex("Killed");
			
			int row,col,rowC,colC;
			double easting,northing;

			boolean killed;
			for(int i=0;i<table.getRowCount();i++){
				killed = table.getBoolean(i,killedColIndex);
				if(killed) continue;

				val =  table.getFloat(i,valueColIndex);
				if(val < lowCountLimit) continue;

				// The magnitude is used, so a weight of -2 counts as 2, and a zero weight becomes
				// 1e-30 so it can never cancel other points.
				biasCount  = Math.max(1.e-30f,Math.abs(table.getFloat(i,weightColIndex)));
				easting  = table.getDouble(i,eastingColIndex);
				northing = table.getDouble(i,northingColIndex);

				this.m_workingGrid.locateCell(easting,northing);	
				row = this.m_workingGrid.cellRow;
				col = this.m_workingGrid.cellColumn;

				if(row < 0 || row >= this.m_numInlineSmall) continue;
				if(col < 0 || col >= this.m_numCrosslineSmall) continue;
				
				this.m_pointCount++;
				// Sum stores weight times value so the later division gives a weighted mean: 10 at
				// weight 2 and 20 at weight 1 give (20 + 20) / 3 ≈ 13.33.
				fineSum[row][col]   += biasCount * val;
				fineCount[row][col] += biasCount;

				rowC = row/this.m_decimation;
				colC = col/this.m_decimation;
				
				coarseSum[rowC][colC]   += biasCount * val;
				coarseCount[rowC][colC] += biasCount;
			}
		}
	    catch(Exception ex){
	    	ErrorLogger.log(ex);
	    	throw ex;
	    }
	}

	/**
	 * Returns the stored matrix for this kind after filling it, so values written by the caller
	 * remain in the shared map.
	 */
	public float[][] fillFineGrid(String type, float val)throws Exception{
		try{
			checkDimensions();
			float[][] fineMatrix = getFineGrid(type);
			for(int i=0;i<this.m_numInlineSmall;i++){
				for(int j=0;j<this.m_numCrosslineSmall;j++){
					fineMatrix[i][j] = val;
				}
			}
			return fineMatrix;
		}
		catch(Exception ex){
			ErrorLogger.log(ex);
			throw ex;
		}
}

	/**
	 * Coarse counterpart of fillFineGrid, filling the stored matrix over the coarse sizes.
	 */
	public float[][] fillCoarseGrid(String type,float val)throws Exception{
		try{
			checkDimensions();
			float[][] coarseMatrix = getCoarseGrid(type);
			for(int i=0;i<this.m_numInlineCoarse;i++){
				for(int j=0;j<this.m_numCrosslineCoarse;j++){
					coarseMatrix[i][j] = val;
				}
			}
			return coarseMatrix;
		}
		catch(Exception ex){
			ErrorLogger.log(ex);
			throw ex;
		}
	}

	/**
	 * Sets every cell of every stored coarse matrix to zero.
	 */
	public void clearCoarseGrids(float val)throws Exception{
		try{
			checkDimensions();
			Iterator<float[][]> iter = this.m_coarseGrids.values().iterator();
			float[][] coarseMatrix;

			while(iter.hasNext()){
				coarseMatrix = iter.next();
				for(int i=0;i<this.m_numInlineCoarse;i++){
					for(int j=0;j<this.m_numCrosslineCoarse;j++){
						coarseMatrix[i][j] = 0.0f;
					}
				}
			}
		}
		catch(Exception ex){
			ErrorLogger.log(ex);
			throw ex;
		}
	}

	/**
	 * Sets every cell of every stored fine matrix to zero.
	 */
	public void clearFineGrids(float val)throws Exception{
		try{
			checkDimensions();
			Iterator<float[][]> iter = this.m_fineGrids.values().iterator();
			float[][] fineMatrix;

			while(iter.hasNext()){
				fineMatrix = iter.next();
				for(int i=0;i<this.m_numInlineSmall;i++){
					for(int j=0;j<this.m_numCrosslineSmall;j++){
						fineMatrix[i][j] = 0.0f;
					}
				}
			}
		}
		catch(Exception ex){
			ErrorLogger.log(ex);
			throw ex;
		}
	}

	/**
	 * Returns the coarse matrix for a kind, creating a zeroed one at the current coarse size the
	 * first time; any string is accepted as a kind.
	 */
	protected float[][] getCoarseGrid(String type)throws Exception{
		try{
			checkDimensions();
			float[][] coarseMatrix = m_coarseGrids.get(type);
			if(coarseMatrix == null){
				coarseMatrix = new float[this.m_numInlineCoarse][this.m_numCrosslineCoarse];
				m_coarseGrids.put(type, coarseMatrix);
			}
			return coarseMatrix;
		}
		catch(Exception ex){
			ErrorLogger.log(ex);
			throw ex;
		}
	}

	/**
	 * Returns the fine matrix for a kind, creating a zeroed one at the current fine size the first
	 * time.
	 */
	protected float[][] getFineGrid(String type)throws Exception{
		try{
			checkDimensions();
			float[][] fineMatrix = m_fineGrids.get(type);
			if(fineMatrix == null){
				fineMatrix = new float[this.m_numInlineSmall][this.m_numCrosslineSmall];
				m_fineGrids.put(type, fineMatrix);
			}
			return fineMatrix;
		}
		catch(Exception ex){
			ErrorLogger.log(ex);
			throw ex;
		}
	}
	
	/**
	 * Sets the cell size and grid sizes and drops all stored matrices; exceptions are logged, not
	 * thrown.
	 */
	public void initGrid(double cellSize)
	{
		try
		{
			RefractionProject project = RefractionProject.getInstance();
			this.m_cellSize = cellSize;
			if (project.is3D())
			{
				// The requested size is only a lower bound: 3D projects use at least 82.5, others
				// at least 25.0.
				this.m_cellSize = Math.max(82.5, this.m_cellSize);
			}
			else
			{
				this.m_cellSize = Math.max(25.0, this.m_cellSize);
			}
			// The project grid is copied, so changing the cell size here leaves the project's own
			// grid unchanged.
			Grid proxyGrid = project.getGrid().copy();
			proxyGrid.setCellSize(this.m_cellSize, this.m_cellSize);
			SurveyTools.addAllPointsToGridDefault(proxyGrid);
			this.m_workingGrid = new Grid3D(proxyGrid);
			
			this.m_numCrosslineSmall = this.m_workingGrid.getColumnCount();
			this.m_numInlineSmall = this.m_workingGrid.getRowCount();

			// Fine sizes are rounded up to a multiple of ten: 37 columns give 4 coarse columns and
			// 40 fine ones, so fine arrays may extend past the working grid.
			if(this.m_numCrosslineSmall % this.m_decimation == 0){
				this.m_numCrosslineCoarse = this.m_numCrosslineSmall / this.m_decimation;
			}
			else{
				this.m_numCrosslineCoarse = 1 + this.m_numCrosslineSmall / this.m_decimation;				
			}
			// A grid with no columns still gets one coarse column and ten fine ones.
			this.m_numCrosslineCoarse = Math.max(this.m_numCrosslineCoarse, 1);
			this.m_numCrosslineSmall = this.m_numCrosslineCoarse * this.m_decimation;

			if(this.m_numInlineSmall % this.m_decimation == 0){
				this.m_numInlineCoarse = this.m_numInlineSmall / this.m_decimation;
			}
			else{
				this.m_numInlineCoarse = 1 + this.m_numInlineSmall / this.m_decimation;				
			}
			this.m_numInlineCoarse = Math.max(this.m_numInlineCoarse, 1);
			this.m_numInlineSmall = this.m_numInlineCoarse * this.m_decimation;

			// Old matrices have the previous sizes, so they are dropped and recreated on demand at
			// the new sizes.
			m_fineGrids.clear();
			m_coarseGrids.clear();	

			checkDimensions();
		}	
		catch(Exception ex)
		{
			ErrorLogger.log(ex);
		}
	}
}
