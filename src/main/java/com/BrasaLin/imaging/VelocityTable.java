/*
 * Holds a list of time/velocity picks, turns them into Dix interval velocities, resamples both
 * onto a regular time axis and shows the picks as a read-only Swing table. load and save move
 * picks to and from text files; load keeps only points whose time exceeds the last accepted one
 * and then recomputes interval velocities. resample recomputes them itself before filling its
 * arrays, and computeErrors reads those arrays, so it needs resample to have run. Times are in
 * milliseconds and converted to seconds where the formulas use them.
 */
package com.BrasaLin.imaging;

import com.PecosCore.util.ErrorLogger;
import com.PecosCore.util.FileUtils;
import com.PecosCore.util.NumberFormatter;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.ArrayList;

import javax.swing.table.AbstractTableModel;

public class VelocityTable extends AbstractTableModel
{
public class VelocityPoint
	{
public double time;
public double velocity;
public double intervalVelocity;
public boolean computed=false;
	}
/**
 * load keeps this list in increasing time order; the lookup methods scan it in order and rely on
 * that.
 */
protected ArrayList<VelocityPoint>points=new ArrayList<VelocityPoint>();
public boolean valid=false;			// valid interval velocities can be generated?
public String errorMessage="";		// error from computeIntervalVelocities
public float step;
public float times[];				// resampled times
public float rmsVelocities[];		// resampled RMS velocities
public float intervalVelocities[];	// resampled interval velocities
public float errors[];				// error in each velocity

public void resample(float t1,float step,int count)
	{
	try
		{
		computeIntervalVelocities();
		// Steps below 0.5 are raised to 0.5; t1 0, step 4 and count 3 give times 0, 4 and 8.
		this.step=Math.max(step,0.5f);
		boolean reallocate=true;
		if(times!=null)
			if(times.length==count)
				reallocate=false;
		if(reallocate)
			{
			times=new float[count];
			rmsVelocities=new float[count];
			intervalVelocities=new float[count];
			errors=new float[count];
			}
		for(int i=0;i<count;i++)
			{
			times[i]=t1+this.step*i;
			rmsVelocities[i]=(float)rmsVelocityAt(times[i]);
			intervalVelocities[i]=(float)intervalVelocityAt(times[i]);
			}
		}
	catch(Exception e)
		{
		ErrorLogger.log(e);
		}
	}

public void computeErrors(double range)
	{
	try
		{
		for(int i=0;i<times.length;i++)
			{
			errors[i]=0.0f;
			double time=0.001*times[i];		// convert from msec to sec
			double denom=time*time+range*range/(rmsVelocities[i]*rmsVelocities[i]);
				// Tiny denominators are skipped and leave the error at zero, so time zero with
				// range zero causes no division.
				if(denom>1.0E-10)
					errors[i]=(float)(range*intervalVelocities[i]/(rmsVelocities[i]*rmsVelocities[i]*Math.sqrt(time*time+range*range/(rmsVelocities[i]*rmsVelocities[i]))));
			}
		}
	catch(Exception e)
		{
		ErrorLogger.log(e);
		}
	}

public double intervalVelocityAt(double time)
	{
	try
		{
		int size=points.size();
		if(size<1) return(-9999.0);
		// Ends are held beyond the first and last picks; in between, the later pick of the
		// bracketing pair supplies the value, so it is constant over each interval.
		if(points.get(0).time>=time) return(points.get(0).intervalVelocity);
		if(points.get(size-1).time<=time) return(points.get(size-1).intervalVelocity);
		for(int i=1;i<size;i++)
			{
			VelocityPoint lower=points.get(i-1);
			VelocityPoint upper=points.get(i);
			if(time>=lower.time)
				if(time<=upper.time)
					return(upper.intervalVelocity);
			}
		return(points.get(size-1).intervalVelocity);
		}
	catch(Exception e)
		{
		ErrorLogger.log(e);
		return(-9999.0);
		}
	}

public double rmsVelocityAt(double time)
	{
	try
		{
		int size=points.size();
		if(size<1) return(-9999.0);
		if(points.get(0).time>=time) return(points.get(0).velocity);
		if(points.get(size-1).time<=time) return(points.get(size-1).velocity);
		for(int i=1;i<size;i++)
			{
			VelocityPoint lower=points.get(i-1);
			VelocityPoint upper=points.get(i);
			if(time>=lower.time)
				if(time<=upper.time)
					{
					// Straight line between bracketing picks: (1000, 2000) and (2000, 2500) give
					// slope 0.5, intercept 1500 and 2250 at time 1500.
					double m=(upper.velocity-lower.velocity)/(upper.time-lower.time);
					double b=lower.velocity-m*lower.time;
					return(m*time+b);
					}
			}
		return(points.get(size-1).velocity);
		}
	catch(Exception e)
		{
		ErrorLogger.log(e);
		return(-9999.0);
		}
	}

/** This function computes interval velocities if the time/velocity pairs are valid.  
    To be valid, the time must be monotonically increasing from point to point, and
    the velocities must pass the Dix test for validity.  If the points are not valid,
    then the errorMessage string will be set and the valid flag is set to false.
*/

public void computeIntervalVelocities()
	{
	try
		{
		// Resetting first means that after a failure every point from the failing pair on holds
		// -9999 while earlier ones keep their computed values.
		for(VelocityPoint pnt:points)
			pnt.intervalVelocity=-9999.0;
		valid=false;
		if(points.size()<1)
			{
			errorMessage="No time/velocity pairs";
			return;
			}
		VelocityPoint firstPoint=points.get(0);
		firstPoint.intervalVelocity=firstPoint.velocity;
		for(int i=1;i<points.size();i++)
			{
			VelocityPoint lower=points.get(i-1);
			VelocityPoint upper=points.get(i);
			if(upper.time<=lower.time)		// times must increase
				{
				errorMessage="Times do not increase";
				return;
				}
			// convert times to sec from msec
			double t1=0.001*lower.time;
			double t2=0.001*upper.time;
			double v1=lower.velocity;
			double v2=upper.velocity;
			double num=v2*v2*t2-v1*v1*t1;	// numerator of Dix interval velocity is positive for valid points
			if(num<=0.0)
				{
				errorMessage="Dix numerator is negative...";
				return;
				}
			// Example: 2000 at 1000 ms and 2500 at 2000 ms give 6.25e6*2 - 4e6*1 = 8.5e6 over 1 s,
			// an interval velocity of about 2915.
			double vi=Math.sqrt(num/(t2-t1));
			upper.intervalVelocity=vi;
			}
		valid=true;
		}
	catch(Exception e)
		{
		ErrorLogger.log(e);
		errorMessage=e.getMessage();
		}
	}

public void save(String fileName)
	{
	try
		{
		BufferedWriter writer=new BufferedWriter(new FileWriter(fileName));
		for(VelocityPoint point:points)
			{
			// Lines carry no MSEC= marker, so load reads them back through its token branch.
			String timeS=Double.toString(point.time);
			String vS=Double.toString(point.velocity);
			writer.write(timeS);
			writer.write("  ");
			writer.write(vS);
			writer.newLine();
			}
		writer.close();
		}
	catch(Exception e)
		{
		ErrorLogger.log(e);
		}
	}

public boolean canLoad(String fileName)
	{
	return(false);
	}

public void load(String fileName)
	{
	try
		{
		valid=false;
		points.clear();
		if(!FileUtils.exists(fileName))
			{
			errorMessage="File not present";
			return;
			}
		BufferedReader reader=new BufferedReader(new FileReader(fileName));
		String line=reader.readLine();
		// Any first pair with a time above -99999 is accepted; later pairs whose time does not
		// exceed the last accepted one are dropped without an error message.
		double lastTime=-99999.0;
		while(line!=null)
			{
			if(line.contains("MSEC="))
				{
				int MSEC=line.indexOf("MSEC=");
				int VEL=line.indexOf("VEL=");
				// MSEC=1200 VEL=2450 gives 1200 and 2450, since parseDouble ignores surrounding
				// spaces; a line lacking VEL= after MSEC= throws, and the catch ends the load with
				// the points read so far and valid still false.
				String timeS=line.substring(MSEC+5,VEL);
				String velS=line.substring(VEL+4);
				double time=Double.parseDouble(timeS);
				double velocity=Double.parseDouble(velS);
				if(time>lastTime)			// honor time order
					{
					lastTime=time;
					VelocityPoint point=new VelocityPoint();
					point.time=time;
					point.velocity=velocity;
					points.add(point);
					}
				}
			else
				{
				ArrayList<String>fields=NumberFormatter.tokenize(line,false);
				// Lines with fewer than two tokens, such as blank lines, are skipped.
				if(fields.size()>=2)
					{
					double time=Double.parseDouble(fields.get(0));
					double velocity=Double.parseDouble(fields.get(1));
					if(time>lastTime)			// honor time order
						{
						lastTime=time;
						VelocityPoint point=new VelocityPoint();
						point.time=time;
						point.velocity=velocity;
						points.add(point);
						}
					}
				}
			line=reader.readLine();
			}
		reader.close();
		computeIntervalVelocities();
		}
	catch(Exception e)
		{
		ErrorLogger.log(e);
		}
	}

public void setValueAt(Object value,int row,int col)
	{
	}

public boolean isCellEditable(int row,int col)
	{
	return(false);
	}

public String getColumnName(int col)
	{
	try
		{
		if(col==0) return("Time");
		if(col==1) return("RMS velocity");
		if(col==2) return("Interval velocity");
		return("Error");
		}
	catch(Exception ex)
		{
		ErrorLogger.log(ex);
		return("Error");
		}
	}

public int getRowCount()
	{
	return(points.size());
	}

public int getColumnCount()
	{
	// Only columns 0 to 2 are exposed, so the errors array never appears in the table.
	return(3);
	}

public Object getValueAt(int row,int col)
	{
	try
		{
		VelocityPoint point=points.get(row);
		if(col==0) return(Double.toString(point.time));
		// Velocities are shown rounded by adding 0.5 before truncation.
		if(col==1) return(Integer.toString((int)(point.velocity+0.5)));
		if(col==2)
			if(point.intervalVelocity>1.0)
				return(Integer.toString((int)(point.intervalVelocity+0.5)));
			else
				return("Not valid");
		return("Error");
		}
	catch(Exception ex)
		{
		ErrorLogger.log(ex);
		return("Error");
		}
	}
}
