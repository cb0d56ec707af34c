/*
 * Builds a grid of float values from scattered weighted points: reset allocates per-cell
 * accumulators, addPoint adds each point's weight, weighted value and count to its nearest cell,
 * and estimate or fillHoles turns those sums into values and fills the cells that got no point.
 * After reset(true) a coarser grid receives every point too, and estimate then uses it to seed
 * empty cells. Values can be sampled back by position, smoothed, written to a binary file and read
 * again, and extra arrays of the same size are kept by name.
 */
package com.BrasaLin.grid2;

import com.PecosCore.Data.BufferFactory;
import com.PecosCore.Data.DataTable;
import com.PecosCore.util.ErrorLogger;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.HashMap;

/**
 * Regular grid of float values, built by accumulating weighted points
 * and filling the empty cells by interpolation.
 */
public class SurfaceGrid extends GridBase
{

	public float[][] getValues() {
		return values;
	}

	/**
	 * On first request creates a zero-filled array sized to the current rows and columns; later
	 * calls with that name return the same array.
	 */
	public float[][] namedGrid(String name) throws Exception
	{
		try
		{
			if(!namedGrids.containsKey(name))
					namedGrids.put(name, new float[rowCount][colCount]);
			return namedGrids.get(name);
		}
		catch(Exception ex)
		{
			ErrorLogger.log(ex);
			throw ex;
		}
	}
	
	public void fillNamedGrid(String name,float value) throws Exception
	{
		try
		{
			float[][] temp;
			
			temp=namedGrid(name);
			for(int x=0;x<rowCount;x++)
				for(int y=0;y<colCount;y++)
					temp[x][y]=value;
			
		}
		catch(Exception ex)
		{
			ErrorLogger.log(ex);
			throw ex;
		}
	}
	
	public SurfaceGrid()
	{
		
	}
	
	public SurfaceGrid(double x,double y,double deltaX,double deltaY,int rows,int cols) throws Exception
	{
		try
		{
			this.initialize(x,y,deltaX,deltaY,rows,cols);
		}
		catch(Exception ex)
		{
			ErrorLogger.log(ex);
			throw ex;
		}
	}
	
	public SurfaceGrid(String fileName) throws Exception
	{
		try
		{
			this.loadFromFile(fileName);
		}
		catch(Exception ex)
		{
			ErrorLogger.log(ex);
			throw ex;
		}
	}
	
	/**
	 * reset(false) clears the accumulators and drops the coarse grid but leaves values alone; each
	 * row then gets the nearest cell's value at its Easting and Northing.
	 */
	public void surfaceToTable(DataTable temp,String outputColumn) throws Exception
	{		
		try
		{
			this.reset(false);
			int eastingColumn=temp.getColumnIndex("Easting");
			int northingColumn=temp.getColumnIndex("Northing");
			temp.getColumnIndex("Killed");
			int outColumn=temp.getColumnIndex(outputColumn);
			
			for(int a=0;a<temp.getRowCount();a++)
			{
				double x=temp.getDouble(a,eastingColumn);
				double y=temp.getDouble(a,northingColumn);
				temp.setDouble(a,outColumn,valueAt(x,y));
			}

		}
		catch(Exception ex)
		{
			ErrorLogger.log(ex);
			throw ex;
		}
	}


	/**
	 *
	 * outputColumn is the name of the column
	 */
	public void addPointsFromTables(DataTable measuredT,DataTable calculatedT,String outputColumn) throws Exception
	{
		try
		{
			DataTable temp;
			this.reset(false);
			// Pass 0 reads the measured table and pass 1 the calculated one; rows flagged killed
			// are skipped and the rest get weight 1.
			for(int b=0;b<=1;b++)
			{
				temp=measuredT;
				if(b==1)temp=calculatedT;
				int eastingColumn=temp.getColumnIndex("Easting");
				int northingColumn=temp.getColumnIndex("Northing");
				int killedColumn=temp.getColumnIndex("Killed");
				int outColumn=temp.getColumnIndex(outputColumn);

				for(int a=0;a<temp.getRowCount();a++)
				{
					double x=temp.getDouble(a,eastingColumn);
					double y=temp.getDouble(a,northingColumn);
					double z=temp.getDouble(a,outColumn);
					boolean killed=temp.getBoolean(a,killedColumn);
					if(killed==false)
						this.addPoint(x,y,(float)z,1f);

				}//a
			}//b

			// fillHoles, not estimate, produces the values here, so the coarse grid dropped by
			// reset(false) is not needed.
			this.fillHoles();
		}
		catch(Exception ex)
		{
			ErrorLogger.log(ex);
			throw ex;
		}
	}

	/**
	 * freedom is clamped to 1..10 and each deviation from the mean is divided by it: mean 5, value
	 * 9 and freedom 2 give 7. Errors are logged, not thrown.
	 */
	public void relaxTowardMean(double freedom)
	{
		try
		{
			if(freedom<1)freedom=1;
			if(freedom>10)freedom=10;
			double mean=0;
			for(int a=0;a<rowCount;a++) for(int b=0;b<colCount;b++) mean+=this.values[a][b];
			mean=mean/(rowCount*colCount);
			for(int a=0;a<rowCount;a++) for(int b=0;b<colCount;b++)
			{
				float rez=values[a][b]-(float)mean;
				rez=rez/(float)freedom;
				values[a][b]=((float)mean)+rez;
			}
		}
		catch(Exception ex)
		{
			ErrorLogger.log(ex);
		}

	}

	/**
	 * Cells with points get their weighted average. Each pass then fills every empty cell that has
	 * a filled cell among its eight neighbours, averaging the filled cells within 3 rows and
	 * columns with weight 1/(1+dx+dy), so a side neighbour counts 1/2 and a diagonal one 1/3. Only
	 * cells filled before the pass are read, so the filled region grows by exactly one ring per
	 * pass.
	 */
	protected void fillHoles() throws Exception
	{
		try
		{
			boolean[][] filledBefore=new boolean[rowCount][colCount];
			boolean[][] filledNow=new boolean[rowCount][colCount];
			boolean done;

			for(int a=0;a<rowCount;a++) for(int b=0;b<colCount;b++)
			{
				filledBefore[a][b]=pointCount[a][b]>=1;
				filledNow[a][b]=filledBefore[a][b];
				if(filledBefore[a][b]==true)values[a][b]=weightedSum[a][b]/this.weightSum[a][b];
			}

			// grow the filled area one ring per pass until no empty cell is left
			do
			{
				// Stays true only when a whole pass finds no empty cell, which ends the loop.
				done=true;

				for(int xx=0;xx<rowCount;xx++) for(int yy=0;yy<colCount;yy++)
				{
					filledNow[xx][yy]=filledBefore[xx][yy];
					if(filledBefore[xx][yy]==false)
					{
						done=false;
						long childCount=0;
						int loX=lowerRowIndex(xx,3);
						int hiX=upperRowIndex(xx,3);
						int loY=lowerColIndex(yy,3);
						int hiY=upperColIndex(yy,3);

						double thisAvg=0;
						double thisDiv=0.0000000001;
						for(int a=loX;a<=hiX;a++) for(int b=loY;b<=hiY;b++)
						{
							if(filledBefore[a][b]==true)
							{
								int distX=Math.abs(xx-a);
								int distY=Math.abs(yy-b);
								if(distX<=1) if(distY<=1)childCount++;
								double sq=1.0/(1.0+distX+distY);
								thisAvg+=sq*this.values[a][b];
								thisDiv+=sq;
							}
						}
						if(childCount>=1)
						{
							filledNow[xx][yy]=true;
							values[xx][yy]=(float)(thisAvg/thisDiv);
						}

					}

				}//aa,bb

				for(int a=0;a<rowCount;a++) for(int b=0;b<colCount;b++)
				{
					filledBefore[a][b]=filledNow[a][b];
				}

			}while(done==false);
		}
		catch(Exception ex)
		{
			ErrorLogger.log(ex);
			throw ex;
		}
	}

	/**
	 * Layout: magic int at byte 0 and version int at 4; origin x and y, cell width and cell height
	 * as doubles at bytes 8 to 39; row count, column count and data start as ints at 40, 44 and
	 * 48; then the values row by row as 4-byte floats from byte 200. A 3 by 4 grid takes 248
	 * bytes.
	 */
	public void saveToFile(String fileName) throws Exception
	{
		try
		{
			int magic=876123;
			int version=1000;
			int startPoint=200;
			int size=startPoint+4*rowCount*colCount;

			ByteBuffer buff=BufferFactory.allocate(0,size);

			buff.putInt(magic);
			buff.putInt(version);

			int offset;
			if(version==1000)
			{
				offset=8;
				buff.putDouble(offset,originX);
				offset+=8;
				buff.putDouble(offset,originY);
				offset+=8;
				buff.putDouble(offset,cellWidth);
				offset+=8;
				buff.putDouble(offset,cellHeight);
				offset+=8;
				buff.putInt(offset,rowCount);
				offset+=4;
				buff.putInt(offset,colCount);
				offset+=4;
				buff.putInt(offset,startPoint);
				offset+=4;

				offset=startPoint;

				for(int xx=0;xx<rowCount;xx++) for(int yy=0;yy<colCount;yy++)
				{
					buff.putFloat(offset,this.values[xx][yy]);
					offset+=4;
				}
			}
			else
				throw new Exception("Unrecognized version");

			RandomAccessFile raf=new RandomAccessFile(fileName,"rw");
			raf.write(buff.array());
			raf.close();
		}
		catch(Exception ex)
		{
			ErrorLogger.log(ex);
			throw ex;
		}
	}
	
	/**
	 * Reads the whole file and rejects any other magic or version. It then reallocates the grid
	 * through initialize and reads floats from the stored start offset, row by row in the order
	 * saveToFile wrote them.
	 */
	public void loadFromFile(String fileName) throws Exception
	{
		try
		{
			
			RandomAccessFile raf=new RandomAccessFile(fileName,"r");
			long size=raf.length();
			ByteBuffer buffer=BufferFactory.allocate(0,(int)size);
			raf.read(buffer.array(),0,(int)size);
			raf.close();

			//todo: check the bounds

			int offset=0;
			int magic=buffer.getInt(offset);
			offset+=4;

			if(magic==876123)
			{
				int version=buffer.getInt(offset);
				offset+=4;

				if(version==1000)
				{
					double originX=buffer.getDouble(offset);
					offset+=8;
					double originY=buffer.getDouble(offset);
					offset+=8;
					double cellWidth=buffer.getDouble(offset);
					offset+=8;
					double cellHeight=buffer.getDouble(offset);
					offset+=8;
					int numRows=buffer.getInt(offset);
					offset+=4;
					int numCols=buffer.getInt(offset);
					offset+=4;
					int startPoint=buffer.getInt(offset);
					offset+=4;


					this.initialize(originX,originY,cellWidth,cellHeight,numRows,numCols);

					offset=startPoint;
					for(int xx=0;xx<rowCount;xx++) for(int yy=0;yy<colCount;yy++)
					{
						this.values[xx][yy]=buffer.getFloat(offset);
						offset+=4;
					}
				}
				else
					throw new Exception("Unrecognized version");

			}
			else
				throw new Exception("Bad magic");
		}
		catch(Exception ex)
		{
			ErrorLogger.log(ex);
			throw ex;
		}

	}

	/**
	 * The product is taken as a long so that large counts cannot overflow int before the checks,
	 * and fewer than 1 or at least 50,000,000 cells throw. values is zeroed, and scratch gets the
	 * larger dimension plus 10.
	 */
	protected void initialize(double originX,double originY,double cellWidth,double cellHeight,int rowCount,int colCount) throws Exception
	{
		try
		{
			this.originX=originX;
			this.originY=originY;
			this.cellWidth=cellWidth;
			this.cellHeight=cellHeight;
			this.rowCount=rowCount;
			this.colCount=colCount;

			long cellCount=(long)rowCount*colCount;
			if(cellCount<1)
				throw new Exception("(total < 1)");

			if(cellCount>=50000000)//this is about 200 Mb a laying
				throw new Exception("total >= 50000000");

			this.values=new float[rowCount][colCount];
			this.setAll(0);
			this.scratch=new float[10+Math.max(this.rowCount,this.colCount)];

		}
		catch(Exception ex)
		{
			ErrorLogger.log(ex);
			throw ex;
		}

	}


	/**
	 * Nearest-cell lookup with no interpolation; positions outside the grid take the nearest edge
	 * cell. Overwrites cellX and cellY.
	 */
	public float valueAt(double x,double y) throws Exception
	{
		try
		{
			locateCell(x,y);
			return this.values[cellX][cellY];
		}
		catch(Exception ex)
		{
			ErrorLogger.log(ex);
			throw ex;
		}
	}

	public void setAll(float value) throws Exception
	{
		try
		{
			for(int xx=0;xx<rowCount;xx++) for(int yy=0;yy<colCount;yy++) this.values[xx][yy]=value;
		}
		catch(Exception ex)
		{
			ErrorLogger.log(ex);
			throw ex;
		}
	}

	/** Compresses the range of the values: their deviations from the mean are divided by factor. */
	public void scale(double factor)
	{
		relaxTowardMean(factor);
	}

	public void addValue(int xx,int yy,float value) throws Exception
	{
		try
		{
			values[xx][yy]+=value;
		}
		catch(Exception ex)
		{
			ErrorLogger.log(ex);
			throw ex;
		}
	}

	public void setValue(int xx,int yy,float value) throws Exception
	{
		try
		{
			values[xx][yy]=value;
		}
		catch(Exception ex)
		{
			ErrorLogger.log(ex);
			throw ex;
		}
	}

	public float getValue(int xx,int yy) throws Exception
	{
		try
		{
			return values[xx][yy];
		}
		catch(Exception ex)
		{
			ErrorLogger.log(ex);
			throw ex;
		}
	}
	


	// smooths the values with inverse squared distance weights, using weightedSum as the output buffer
	public void smoothRadius(int radius) throws Exception
	{
		try
		{

			// Writing into weightedSum and copying afterwards keeps every window reading
			// unsmoothed values; it also replaces any sums accumulated by addPoint, so after this
			// call estimate no longer sees them.
			if(weightedSum==null||weightedSum.length!=rowCount||weightedSum[0].length!=colCount)
				weightedSum=new float[rowCount][colCount];
			for(int xx=0;xx<this.rowCount;xx++) for(int yy=0;yy<this.colCount;yy++)
			{
				float ttlVal=0;
				float div=1e-30f;

				int hixx=Math.min(xx+radius,rowCount-1);
				int loxx=Math.max(xx-radius,0);
				int hiyy=Math.min(yy+radius,colCount-1);
				int loyy=Math.max(yy-radius,0);

				for(int aa=loxx;aa<=hixx;aa++)
					for(int bb=loyy;bb<=hiyy;bb++)
					{
						int kk=xx-aa;
						int jj=yy-bb;
						// Weight 1/(1+d²) in cells: 1 at the centre, 1/2 for a side neighbour and
						// 1/3 for a diagonal one; the window is clipped at the edges.
						float sq=1.0f/(1.0f+(kk*kk+jj*jj));
						ttlVal+=sq*values[aa][bb];
						div+=sq;
					}//a,b

				weightedSum[xx][yy]=ttlVal/div;
			}//xx,yy

			for(int xx=0;xx<rowCount;xx++) for(int yy=0;yy<colCount;yy++) values[xx][yy]=weightedSum[xx][yy];


		}
		catch(Exception ex)
		{
			ErrorLogger.log(ex);
			throw ex;
		}
	}

	/**
	 * Weights each cell within radius of the nearest cell by 1/(0.01+d²), with d measured in world
	 * units from that cell's centre. The 0.01 keeps the weight finite for a point on a centre, and
	 * cells off the grid are skipped. Moves this grid's cellX and cellY.
	 */
	protected float interpolateAt(double worldX,double worldY,int radius) throws Exception
	{
		try
		{
			float div=1e-30f;
			float rez=0;
			float temp;

			locateCell(worldX,worldY);

			for(int a=cellX-radius;a<=cellX+radius;a++)
				for(int b=cellY-radius;b<=cellY+radius;b++)
				{
					if(a>=0)if(a<rowCount)if(b>=0)if(b<colCount)
					{
							double wx=this.originX+a*cellWidth;
							double wy=this.originY+b*cellHeight;
							double dx=worldX-wx;
							double dy=worldY-wy;
							double k=0.01+dx*dx+dy*dy;
							temp=(float)(1/k);
							rez+=values[a][b]*temp;
							div+=temp;
					} //b,a
				}


			return rez/div;
		}
		catch(Exception ex)
		{
			ErrorLogger.log(ex);
			throw ex;
		}
	}

	/**
	 * Sums pointCount over the square of side 2*radius+1 around the cell, clipped to the grid.
	 */
	protected int countNearby(int xx,int yy,int radius) throws Exception
	{
		try
		{
			int csum=0;
			for(int a=xx-radius;a<=xx+radius;a++) for(int b=yy-radius;b<=yy+radius;b++)
			{
				if(a>=0)if(a<rowCount)if(b>=0)if(b<colCount)
					csum+=pointCount[a][b];
			}

			return csum;
		}
		catch(Exception ex)
		{
			ErrorLogger.log(ex);
			throw ex;
		}
	}

	/**
	 * The first pass averages the cells that hold points and finds their lowest weight sum. The
	 * second pass gives each empty cell an average over all cells with points, weighted by
	 * 1/(1+d²) times their weight sum, so it costs rows*cols per empty cell. Sources are chosen by
	 * pointCount, so cells filled in this pass never feed other empty cells.
	 */
	public void estimateInverseDistance() throws Exception
	{
		try
		{
			float lowestWeight=Float.MAX_VALUE;
			for(int xx=0;xx<this.rowCount;xx++) for(int yy=0;yy<this.colCount;yy++)
			{
				if(pointCount[xx][yy]<1)
				{

				}
				else
				{
					values[xx][yy]=weightedSum[xx][yy]/this.weightSum[xx][yy];
					lowestWeight=Math.min(lowestWeight,this.weightSum[xx][yy]);
				}
			}

			for(int xx=0;xx<this.rowCount;xx++) for(int yy=0;yy<this.colCount;yy++)
			{
				if(pointCount[xx][yy]<1)
				{
					float total=0f;
					float divisor=1e-30f;

					for(int aa=0;aa<this.rowCount;aa++)
						for(int bb=0;bb<this.colCount;bb++)
						{
							if(pointCount[aa][bb]>=1)
							{
								int kk=xx-aa;
								int jj=yy-bb;
								float sq=1.0f/(1.0f+(kk*kk+jj*jj));
								sq=sq*this.weightSum[aa][bb];
								total=total+sq*values[aa][bb];
								divisor=divisor+sq;
							}
						}//a,b

					total=total/divisor;
					values[xx][yy]=total;
					this.weightSum[xx][yy]=lowestWeight;
				}//weight[xx][yy]==0

			}//xx,yy
		}//try
		catch(Exception ex)
		{
			ErrorLogger.log(ex);
			throw ex;
		}
	}

	/**
	 * The coarse grid is estimated first; it was reset without a coarse grid of its own, so that
	 * step uses inverse distance. Empty fine cells then take the coarse value interpolated at
	 * their centre over coarse cells within 4, with a tenth of the lowest real weight. A weighted
	 * smoothing of radius 10 follows in which weight sums scale each cell's share, so cells with
	 * points dominate.
	 */
	public void estimateMultiscale() throws Exception
	{
		try
		{
			this.coarse.estimate();
			float minWeightVal=Float.MAX_VALUE;

			for(int xx=0;xx<this.rowCount;xx++) for(int yy=0;yy<this.colCount;yy++)
			{
				if(pointCount[xx][yy]<1)
				{

				}
				else
				{
					values[xx][yy]=weightedSum[xx][yy]/this.weightSum[xx][yy];
					minWeightVal=Math.min(minWeightVal,weightSum[xx][yy]);
				}
			}

			// empty cells take their value from the coarse grid, with a low weight
			for(int xx=0;xx<this.rowCount;xx++) for(int yy=0;yy<this.colCount;yy++)
			{
				if(pointCount[xx][yy]<1)
				{
					double wx=originX+xx*cellWidth;
					double wy=originY+yy*cellHeight;
					values[xx][yy]=this.coarse.interpolateAt(wx,wy,4);
					this.weightSum[xx][yy]=minWeightVal*.1f;
				}
			}

			int radius=10;

			for(int xx=0;xx<this.rowCount;xx++) for(int yy=0;yy<this.colCount;yy++)
			{
					float ttlVal=0;
					float div=1e-30f;

					int hixx=Math.min(xx+radius,rowCount-1);
					int loxx=Math.max(xx-radius,0);
					int hiyy=Math.min(yy+radius,colCount-1);
					int loyy=Math.max(yy-radius,0);

					for(int aa=loxx;aa<=hixx;aa++)
						for(int bb=loyy;bb<=hiyy;bb++)
						{
							int kk=xx-aa;
							int jj=yy-bb;
							float sq=1.0f/(1.0f+(kk*kk+jj*jj));

							sq=sq*weightSum[aa][bb];
							ttlVal+=sq*values[aa][bb];
							div+=sq;
						}//a,b

					weightedSum[xx][yy]=ttlVal/div;
			}//xx,yy

			for(int xx=0;xx<rowCount;xx++) for(int yy=0;yy<colCount;yy++) values[xx][yy]=weightedSum[xx][yy];

		}
		catch(Exception ex)
		{
			ErrorLogger.log(ex);
			throw ex;
		}
	}
	
	/**
	 * Needs at least one added point; the coarse grid created by reset(true) selects the
	 * multiscale path, otherwise inverse distance is used.
	 */
	public void estimate() throws Exception
	{
		try
		{
			if(this.numAdded<1)
			{
				throw new Exception("m_numAddedToTemp < 1");
			}

			else if(this.coarse==null)
				this.estimateInverseDistance();
			else
				this.estimateMultiscale();

		}
		catch(Exception ex)
		{
			ErrorLogger.log(ex);
			throw ex;
		}
	}

	/**
	 * Requires reset first so that the accumulators exist. weight is made non-negative and the
	 * point lands in its nearest cell. Errors are logged, not thrown.
	 */
	public void addPoint(double worldX,double worldY,float value,float weight)
	{
		try
		{
			weight=Math.abs(weight);
			this.minWeight=Math.min(minWeight,weight);

			this.numAdded++;
			locateCell(worldX,worldY);

			this.weightSum[this.cellX][this.cellY]=this.weightSum[this.cellX][this.cellY]+weight;
			weightedSum[this.cellX][this.cellY]=weightedSum[this.cellX][this.cellY]+value*weight;
			pointCount[this.cellX][this.cellY]=pointCount[this.cellX][this.cellY]+1;

			if(this.coarse!=null) this.coarse.addPoint(worldX,worldY,value,weight);
		}
		catch(Exception ex)
		{
			ErrorLogger.log(ex);
		}
	}
	
	
	/**
	 * Indexed [row][column], with row following x.
	 */
	protected float[][] values;
	protected float[] scratch;
	protected SurfaceGrid coarse=null;
	/**
	 * Cells per coarse cell along each side, used by reset(true).
	 */
	protected int blockSize=20;
	protected float[][] weightedSum=null;
	protected float[][] weightSum=null;
	protected int[][] pointCount=null;
	protected long numAdded=0;
	/**
	 * Smallest weight passed to addPoint since the last reset.
	 */
	protected float minWeight;
	protected HashMap<String,float[][]> namedGrids=new HashMap<>();
    
    /**
     * Drops the sums and the coarse grid but not pointCount; a later reset reallocates the
     * accumulators because weightSum is null.
     */
    public void clearData()
	{
		try
		{
			this.minWeight=Float.MAX_VALUE;
			this.weightSum=null;
			this.weightedSum=null;
			
			this.numAdded=0;
			coarse=null;
			
			System.gc();

		}
		catch(Exception ex)
		{
			ErrorLogger.log(ex);
		}
	}

	public void reset(boolean keep)
	{
		try
		{
			this.minWeight=Float.MAX_VALUE;
			numAdded=0;
			
			// The accumulators are reallocated when missing or when their shape no longer matches
			// values, for example after loadFromFile has changed the size.
			if(weightSum==null)
			{	
				weightSum=new float[rowCount][colCount];
				weightedSum=new float[rowCount][colCount];
				pointCount=new int[rowCount][colCount];
			}
			
			if(weightSum.length!=values.length)
			{
				weightSum=new float[rowCount][colCount];
				weightedSum=new float[rowCount][colCount];
				pointCount=new int[rowCount][colCount];
			}
			
			if(weightSum[0].length!=values[0].length)
			{
				weightSum=new float[rowCount][colCount];
				weightedSum=new float[rowCount][colCount];
				pointCount=new int[rowCount][colCount];
			}
			
				
			for(int xx=0;xx<rowCount;xx++) for(int yy=0;yy<colCount;yy++)
			{
				// A tiny starting weight keeps the division in estimate finite even for points
				// added with weight 0.
				weightSum[xx][yy]=1e-30f;
				weightedSum[xx][yy]=0;
				pointCount[xx][yy]=0;
			}

			// keep a coarser grid of blockSize x blockSize cells alongside this one
			if(keep)
			{
				// There is always one extra coarse row and column: 45 rows with blockSize 20 give
				// 3, and 40 rows give 3 too.
				int cRows=1+rowCount/blockSize;
				int cCols=1+colCount/blockSize;
				double cOriginX=this.originX+((double)blockSize/2-.5)*this.cellWidth;
				double cOriginY=this.originY+((double)blockSize/2-.5)*this.cellHeight;
				double cDeltaX=cellWidth*blockSize;
				double cDeltaY=cellHeight*blockSize; 
				
				if(coarse==null)
					coarse=new SurfaceGrid(cOriginX,cOriginY,cDeltaX,cDeltaY,cRows,cCols);
				
				// An existing coarse grid is kept when its geometry matches within the
				// matchesGeometry tolerances.
				if(coarse.matchesGeometry(cOriginX,cOriginY,cDeltaX,cDeltaY,cRows,cCols)==false)
					coarse=new SurfaceGrid(cOriginX,cOriginY,cDeltaX,cDeltaY,cRows,cCols);
				
				// reset(false) leaves the coarse grid without a coarse grid of its own, so
				// estimating it uses inverse distance.
				this.coarse.reset(false);
			}
			else
			{
				coarse=null;
			}
		}
		catch(Exception ex)
		{
			ErrorLogger.log(ex);
		}
	}

}
