/*
 * Keeps a list of map locations, each able to hold picks as two parallel float arrays, and blends
 * them at any map point with weights that fall off with distance. Users add, select and remove
 * locations by pixel or map position and set picks on the selected one; computeFunction samples
 * what the other locations predict there. The same blend sets per-trace static shifts on a
 * DataSet. Locations persist in a versioned binary file and export to CSV or fixed-width text; the
 * Layer methods draw the location map or the selected function inside a shaded band.
 */
package com.BrasaLin.survey;

import com.PecosCore.ensemble.DataSet;
import com.PecosCore.ensemble.Trace;
import com.PecosCore.Data.DataType;
import com.PecosCore.view.ExtentProvider;
import com.PecosCore.util.ActionBroadcaster;
import com.PecosCore.util.ErrorLogger;
import com.PecosCore.util.Extent;
import com.PecosCore.util.FileUtils;
import com.BrasaLin.Windows.Java2D.ColorScale;
import com.BrasaLin.Windows.Java2D.Layer;
import com.BrasaLin.Windows.Java2D.PaintContext;
import com.BrasaLin.Windows.Java2D.ViewTransform;
import com.BrasaLin.graphics.StrokePalette;

import java.awt.Color;
import java.awt.Graphics2D;
import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.RandomAccessFile;
import java.util.ArrayList;

public class VelocityPicker extends ActionBroadcaster implements ExtentProvider, Layer {

	// -------------------------------------------------------------------------------
	public static class Location {

		/**
		 * Paired with velocities by index: allocate and the stream constructor size both arrays to
		 * the same length, and the loops below read entry i of each together.
		 */
		public float[] times;

		public float[] velocities;
		
		/**
		 * Per-segment line coefficients filled by computeCoefficients; they stay null until it
		 * runs and are not resized by allocate, so call it after any change to the picks before
		 * velocityAt.
		 */
		public float[] slopes;
		
		public float[] intercepts;

		public double mapX, mapY;

		/**
		 * Screen position cached by drawLocations on each paint; the pixel hit tests in
		 * removeNearestLocation and selectLocation compare against these, so they reflect the last
		 * drawn view and are 0,0 before any paint.
		 */
		public int pixelX, pixelY;

		/**
		 * Leaves every array null; such a location counts as dead and is dropped by
		 * removeDeadLocations unless picks are set first.
		 */
		public Location() {
			super();
		}

		/**
		 * An allocation failure, such as a negative count, is logged rather than thrown, leaving
		 * the arrays null.
		 */
		public Location(int picks) {
			super();

			try {

				// allocate memory

				times = new float[picks];
				velocities = new float[picks];

			} catch (Exception ex) {

				ErrorLogger.log(ex);

			}
		}

		/**
		 * Reads one record in the layout writeBinary produces: int magic, int version 1000, mapX
		 * and mapY as doubles, an int count, then count pairs of floats, times[i] before
		 * velocities[i]. It then computes coefficients so the location is ready for velocityAt;
		 * any mismatch or read error is logged and rethrown, so load stops at the first bad
		 * record.
		 */
		public Location(RandomAccessFile stream) throws Exception {
			super();

			try {

				// read magic

				int magic = stream.readInt();

				if (magic != 20987654)
					throw new Exception("magic != 20987654");

				// read version

				int version = stream.readInt();

				if (version != 1000)
					throw new Exception("bad version");

				// read position

				mapX = stream.readDouble();
				mapY = stream.readDouble();
				
				// get number

				int n = stream.readInt();

				// allocate memory

				velocities = new float[n];
				times = new float[n];

				// read velocities
				
				for (int i = 0; i < times.length; i++) {
					
					times[i] = stream.readFloat();
					velocities[i] = stream.readFloat();

				}
				
				// compute coeffs

				computeCoefficients();
				
			} catch (Exception ex) {

				ErrorLogger.log(ex);

				throw ex;

			}
		}
		
		/**
		 * For each index i, fits the line through (velocities[i-1], times[i-1]) and
		 * (velocities[i], times[i]) with velocities as the abscissa, using the origin as the point
		 * before index 0. Example: velocities {1000, 2000} and times {1500, 2500} give slope 1.5,
		 * intercept 0 at i=0, then slope (2500-1500)/(2000-1000)=1.0 and intercept
		 * 1500-1000*1.0=500 at i=1. Equal consecutive velocities divide by zero in float
		 * arithmetic, giving infinite or NaN coefficients rather than an exception.
		 */
		public void computeCoefficients() throws Exception {

			try {

				// no times

				if (times == null)
					return;

				// allocate

				slopes = new float[times.length];
				intercepts = new float[times.length];

				// init

				float prevTime = 0f, prevVelocity = 0f;
				float slope = 0f, intercept = 0f;

				// for all velocities

				for (int i = 0; i < times.length; i++) {

					// get next slope and intercept

					slope = (times[i] - prevTime) / (velocities[i] - prevVelocity);
					intercept = prevTime - (prevVelocity * slope);

					// store

					slopes[i] = slope;
					intercepts[i] = intercept;
					
					// hold as previous velocity

					prevTime = times[i];
					prevVelocity = velocities[i];

				}

			} catch (Exception ex) {

				ErrorLogger.log(ex);

				throw ex;

			}
		}

		/**
		 * Unlike countValid and removeDeadLocations, which test only for null, this also rejects
		 * an empty array, so the velocityAt calls made from evaluate always get at least one
		 * segment.
		 */
		public boolean hasData() {

			// no velocities

			if (velocities == null)
				return false;

			// empty

			if (velocities.length < 1)
				return false;

			return true;
		}

		/**
		 * Replaces both arrays with zeroed ones of length no; slopes and intercepts keep their old
		 * sizes and values until computeCoefficients runs again.
		 */
		public void allocate(int no) throws Exception {

			try {

				times = new float[no];
				velocities = new float[no];

			} catch (Exception ex) {

				ErrorLogger.log(ex);

				throw ex;

			}
		}

		/**
		 * Writes a header line Location,mapX,mapY,count with coordinates truncated toward zero,
		 * then one velocity,time line per pick, rounded by adding 0.5 before the long cast (1499.6
		 * becomes 1500; for negatives the cast truncates, so -1.7 becomes -1). An empty location
		 * writes nothing.
		 */
		public void writeCsv(BufferedWriter stream) throws Exception {

			try {

				// no times

				if (times.length < 1)
					return;

				stream.write("Location,");
				stream.write(String.valueOf((long) mapX) + ",");
				stream.write(String.valueOf((long) mapY) + ",");
				
				stream.write(String.valueOf(times.length));
				stream.newLine();

				for (int i = 0; i < times.length; i++) {

					stream.write(String.valueOf((long) (0.5f + velocities[i]))
							+ ",");
					stream.write(String.valueOf((long) (0.5f + times[i])));
					stream.newLine();

				}

			} catch (Exception ex) {

				ErrorLogger.log(ex);

				throw ex;

			}
		}

		/**
		 * The header is six right-aligned 12-character fields: mapX, mapY, the text NOT_USED and
		 * three zeros. Each pick line pads the rounded velocity to 48 characters, placing it under
		 * the fourth header field (characters 37-48), and the rounded time under the fifth
		 * (49-60); rounding matches writeCsv.
		 */
		public void writeFixed(BufferedWriter stream) throws Exception {

			try {

				// no times

				if (times.length < 1)
					return;

				String s = "" + String.format("%12d", (long) mapX);
				s += String.format("%12d", (long) mapY);
				s += String.format("%12s", "NOT_USED");
				s += String.format("%12d", 0);
				s += String.format("%12d", 0);
				s += String.format("%12d", 0);
				
				stream.write(s);
				stream.newLine();

				for (int i = 0; i < times.length; i++) {

					s = "" + String.format("%48d", (long) (0.5f + velocities[i]));
					s += String.format("%12d", (long) (0.5f + times[i]));
					
					stream.write(s);
					stream.newLine();

				}

			} catch (Exception ex) {

				ErrorLogger.log(ex);

				throw ex;

			}
		}

		/**
		 * Writes the record the stream constructor reads back; errors are logged and not rethrown,
		 * so save goes on with the next location.
		 */
		public void writeBinary(RandomAccessFile stream) {

			try {

				int magic = 20987654;
				int version = 1000;

				// write magic

				stream.writeInt(magic);

				// write version

				stream.writeInt(version);

				// 1000

				if (version == 1000) {

					// write position
					
					stream.writeDouble(mapX);
					stream.writeDouble(mapY);
					
					// write no

					stream.writeInt(times.length);

					// for all velocities

					for (int i = 0; i < times.length; i++) {

						// time, velocity

						stream.writeFloat(times[i]);
						stream.writeFloat(velocities[i]);

					}
				}

			} catch (Exception ex) {

				ErrorLogger.log(ex);

			}
		}

		/**
		 * Finds the first index whose velocities entry exceeds the argument and evaluates that
		 * segment's line, extrapolating the last segment past the final entry; the result
		 * interpolates the times array with velocities as abscissa. With the arrays from
		 * computeCoefficients, argument 1500 fails 1500<1000, passes 1500<2000 and returns
		 * 1.0*1500+500=2000. An empty array reaches index -1 and throws.
		 */
		public float velocityAt(float time) throws Exception {

			try {

				// no times
				
				if (times == null)
					throw new Exception("Time == null");
				
				int n = times.length;

				// for all times

				for (int i = 0; i < n; i++) {
					
					if (time < velocities[i]) {
						
						return ((slopes[i] * time) + (intercepts[i]));
						
					}
				}

				// return last

				return ((slopes[n-1] * time) + (intercepts[n-1]));
				
			} catch (Exception ex) {

				ErrorLogger.log(ex);

				throw ex;

			}
		}
	};

	
	
	
	
	
	
	
	
	
	///////////////////////////////////////////////////////////////////////////////

	public enum DisplayMode {

		/**
		 * Ordinals 0, 1 and 2 are the int mode values compared in paint and writeCoordinates, so
		 * reordering the constants changes which mode draws what.
		 */
		None,

		Map,

		Branch

	};

	// ----------------------------------------------------------------------------
	public boolean useOffsetScaling = false;
	
	/**
	 * When set, updateOffsets subtracts the blend at the selected location, including that
	 * location itself, so the drawn curve shows the residual against it.
	 */
	public boolean subtractSelectedVelocity = false;
	
	/**
	 * Divisor for offset scaling in updateOffsets: each point is lowered by
	 * 1000*x/referenceVelocity, so x=3000 with 2000 lowers it by 1500.
	 */
	public double referenceVelocity = 2000.0f;
	
	/**
	 * May hold dead entries with null velocities until removeDeadLocations runs; selectedLocation
	 * is set only to entries added here.
	 */
	protected ArrayList<Location> locations = new ArrayList<Location>();

	/**
	 * Set only after computeFunction fills the sample arrays; clear and the start of
	 * computeFunction reset it, and drawSelected draws the samples only while it holds.
	 */
	public boolean functionValid = false;

	/**
	 * Sample buffers of computeFunction; their length of 60 sets the sample count, and 2*60+2
	 * polygon vertices fit drawPolygon's 180-entry buffers.
	 */
	public float[] sampleTimes = new float[60];

	public float[] sampleVelocities = new float[60];
	
	/**
	 * Target of setPickedVelocities, left out of computeFunction's blend and drawn red on the map.
	 */
	public Location selectedLocation = null;
	
	/**
	 * Walks backwards so removing index n does not shift the entries still to be visited.
	 */
	public void removeDeadLocations() {

		try {
								
			for (int n = locations.size() - 1; n >= 0; n--) {

				Location location = locations.get(n);

				if (location.velocities == null) {

					System.out.println("deleteDead n = " + n);
					
					locations.remove(n);

				}
			}

		} catch (Exception ex) {

			ErrorLogger.log(ex);

		}
	}
	
	/**
	 * Hit-tests by Manhattan pixel distance against positions cached by drawLocations, accepting
	 * only distances below 25 and keeping the first of equal hits. With no hit nothing is removed
	 * and the selection stays as it was.
	 */
	public void removeNearestLocation(int x, int y) {

		try {

			// remove dead locations

			removeDeadLocations();
			
			// find nearest
			
			int closestCount = -1;
			
			int minDist = 25;
			
			Location closest = null;
			
			for (int n = 0; n < locations.size(); n++) {
				
				Location location = locations.get(n);
				
				int dist = Math.abs(location.pixelX - x) + Math.abs(location.pixelY - y);
				
				if (dist < minDist) {
					
					// is closest
					
					closestCount = n;
					
					minDist = dist;

					closest = location;
					
				}
			}
			
			// remove
			
			if (closestCount >= 0)
				locations.remove(closestCount);

			// unselect

			if (closest == selectedLocation) {
			
				// Checked after removal so the selection does not refer to a location no longer in
				// the list.
				selectedLocation = null;
				
			}
			
		} catch (Exception ex) {

			ErrorLogger.log(ex);

		}

	}

	/**
	 * Keeps the location with the smallest Manhattan distance in map units below maxDist, lowering
	 * maxDist as closer ones are found. With no hit, a new empty location is created at (x, y) and
	 * becomes the selection.
	 */
	public void selectNearest(double x, double y, double maxDist) {

		try {
		
			// remove dead locations
		
			removeDeadLocations();
			
			selectedLocation = null;
			
			// try all locations
			
			for (Location location : locations) {
				
				double dist = Math.abs(location.mapX - x) + Math.abs(location.mapY - y);
				
				if (dist < maxDist) {
					
					selectedLocation = location;
					
					maxDist = dist;
					
				}
			}
			
			// new one

			if (selectedLocation == null) {
				
				addLocation(x, y);
				
			}
			
		} catch (Exception ex) {

			ErrorLogger.log(ex);

		}
	}	
	
	/**
	 * Like selectNearest but hit-tests in pixels within a fixed 25-pixel Manhattan radius, and a
	 * miss creates the location at the given map coordinates; the Euclidean map distance r is only
	 * printed.
	 */
	public void selectLocation(int x, int y, double mapX, double mapY) {

		try {

			removeDeadLocations();
			
			selectedLocation = null;
			
			int minDist = 25;
			
			for (Location location : locations) {
				
				int dist = Math.abs(location.pixelX - x) + Math.abs(location.pixelY - y);
				
				if (dist < minDist) {
					
					selectedLocation = location;
					
					minDist = dist;

					double dx = Math.abs(mapX - location.mapX);
					double dy = Math.abs(mapY - location.mapY);
					double r = Math.sqrt(dx*dx + dy*dy + 0.00000001);
					
					System.out.println("selectLocation r = " + r + " minDist = " + minDist);
							
				}
			}

			if (selectedLocation == null) {
				
				addLocation(mapX, mapY);
				
			}
			
		} catch (Exception ex) {

			ErrorLogger.log(ex);

		}

	}

	/**
	 * The new location has no picks, so it is drawn as an outline and dropped by the next
	 * removeDeadLocations call, such as on the next selection, unless setPickedVelocities fills it
	 * first.
	 */
	public Location addLocation(double x, double y) {

		try {
		
			selectedLocation = new Location();
			
			selectedLocation.mapX = x;
			selectedLocation.mapY = y;

			locations.add(selectedLocation);
		
			System.out.println("addLocation ");
			
			return selectedLocation;
			
		} catch (Exception ex) {

			ErrorLogger.log(ex);

		}

		return null;
	}

	/**
	 * The sample arrays keep their old contents but are ignored while functionValid is false.
	 */
	public void clear() {
		
		locations.clear();

		selectedLocation = null;
		
		functionValid = false;
		
	}

	/**
	 * Reallocates the selected location, copies the first n entries of both arrays into it and
	 * refreshes its coefficients; n below 1 or no selection leaves everything unchanged. Both
	 * arrays must hold at least n entries.
	 */
	public void setPickedVelocities(int n, float times[], float velocities[]) {

		try {

			// no picks

			if (n < 1)
				return;
		
			// no location

			if (selectedLocation == null)
				return;
			
			// allocate

			selectedLocation.allocate(n);
			
			// store
			
			for (int i = 0; i < n; i++) {
				
				selectedLocation.velocities[i] = times[i];
				selectedLocation.times[i] = velocities[i];
			
			}
			
			// compute coeffs

			selectedLocation.computeCoefficients();
			
		} catch (Exception ex) {

			ErrorLogger.log(ex);

		}
	}

	/**
	 * Samples the blend at the selected location's map position with that location excluded,
	 * showing what its neighbours predict there. Needs a selection and at least one other location
	 * with non-null velocities. Sample i sits at 0.1 + 1.1*maxTime*i/59, so maxTime 1000 spans 0.1
	 * to 1100.1.
	 */
	public void computeFunction() {

		try {

			functionValid = false;

			// not enough picks

			if (countValid(false) < 1)
				return;

			// no picks

			if (locations.size() < 1)
				return;

			if (selectedLocation == null)
				return;
			
			// max picked time

			float maxTime = maxTime();
			
			// sample

			int n = sampleTimes.length;
			
			float fx = 1.1f * maxTime;

			for (int i = 0; i < n; i++) {

				// time

				float t = 0.1f + (fx * i) / (n - 1);

				// evaluate

				float v = evaluate(selectedLocation.mapX, selectedLocation.mapY, t, false);

				// store

				sampleTimes[i] = t;
				sampleVelocities[i] = v;

			}

			functionValid = true;

		} catch (Exception ex) {

			ErrorLogger.log(ex);

		}
	}

	/**
	 * Largest final entry of any location's velocities array, never below 1000; an empty array
	 * throws on index -1, which is logged and yields 1000.
	 */
	public float maxTime() {

		try {

			// max time
			
			float maxTime = 1000;

			// check locations
			
			for (Location location : locations) {
				
				// no picks
				
				if (location.velocities == null)
					continue;
				
				// get max time of this one

				maxTime = Math.max(maxTime, location.velocities[location.velocities.length - 1]);
				
			}
			
			return maxTime;
			
		} catch (Exception ex) {

			ErrorLogger.log(ex);

		}

		return 1000;
	}

	/**
	 * Layout: int magic 34534511, int version 1000, int location count, then each location's
	 * writeBinary record. Mode rw does not truncate an existing file, so bytes past the new end
	 * remain; load reads only as many records as the count gives.
	 */
	public void save(String path) throws Exception {

		try {
		
			// remove dead locations
			
			removeDeadLocations();
					
			RandomAccessFile stream = new RandomAccessFile(path, "rw");

			int magic = 34534511;
			int version = 1000;

			// write magic

			stream.writeInt(magic);

			// write version

			stream.writeInt(version);

			// 1000

			if (version == 1000) {
			
				// write location count
				
				stream.writeInt(locations.size());
				
				// write all locations to disk
				
				for (Location location : locations) {
					
					location.writeBinary(stream);
					
				}

			}
			
			// close
			
			stream.close();
		
		} catch (Exception ex) {

			ErrorLogger.log(ex);

			throw ex;

		}
	}
	
	/**
	 * Dead locations are removed first, so each exported location has non-null velocities; an
	 * empty one still writes nothing. A write error is logged and rethrown before the close block
	 * runs.
	 */
	public void exportFixedWidth(String path) throws Exception {

		BufferedWriter stream = null;

		try {
			
			// remove dead locations
			
			removeDeadLocations();
						
			// open

			stream = new BufferedWriter(new FileWriter(path));

			// for all locations

			for (Location location : locations) {
				
				location.writeFixed(stream);
				
			}

		} catch (Exception ex) {

			ErrorLogger.log(ex);

			throw ex;

		}

		// close

		try {

			// close

			if (stream != null) {
				
				stream.flush();
				stream.close();
				
			}

		} catch (Exception ex) {

			ErrorLogger.log(ex);

		}

	}

	/**
	 * Same flow as exportFixedWidth, with the CSV record layout.
	 */
	public void exportCsv(String path) throws Exception {

		BufferedWriter stream = null;

		try {

			// remove dead locations
			
			removeDeadLocations();
	
			// open

			stream = new BufferedWriter(new FileWriter(path));

			// for all locations

			for (Location location : locations) {
				
				location.writeCsv(stream);
				
			}
			
		} catch (Exception ex) {

			ErrorLogger.log(ex);

			throw ex;

		}

		// close

		try {

			// close

			if (stream != null) {
				
				stream.flush();
				stream.close();
				
			}

		} catch (Exception ex) {

			ErrorLogger.log(ex);

		}
	}

	/**
	 * Clears the picks and selection before checking the file, so a missing path leaves an empty
	 * picker without error. A wrong file magic throws, a version other than 1000 loads no
	 * locations, and each record checks its own magic and version and computes its coefficients.
	 */
	public void load(String path) throws Exception {

		try {

			// reset

			selectedLocation = null;
			locations.clear();
						
			// no file

			if (!FileUtils.exists(path))
				return;

			RandomAccessFile stream = new RandomAccessFile(path, "rw");

			// read magic

			int magic = stream.readInt();

			if (magic != 34534511)
				throw new Exception("magic != 34534511");

			// read version

			int version = stream.readInt();

			// 1000

			if (version == 1000) {
			
				// get number of locations
				
				int n = stream.readInt();

				// read all locations from disk
				
				for (int i = 0; i < n; i++) {
					
					locations.add(new Location(stream));
					
				}

			}
			
			// close
			
			stream.close();
			
		} catch (Exception ex) {

			ErrorLogger.log(ex);

			throw ex;

		}

	}

	/**
	 * Estimates 1000 times the change in argument per change in blend over a window 2% either
	 * side, clamped to 100..35000; a flat or falling blend returns 30000. Example: time 1000 gives
	 * 980 and 1020; blends 2000 and 2010 give 1000*40/10 = 4000.
	 */
	public float computeLocalScale(double mapX, double mapY, float time) throws Exception {

		try {

			// evaluate 2% below and above the time

			float time1 = Math.max(time * 0.98f, 0.0f);
			float time2 = time * 1.02f;

			float velocity1 = evaluate(mapX, mapY, time1, true);
			float velocity2 = evaluate(mapX, mapY, time2, true);
			
			if (velocity2 <= velocity1)
				return (30000);
			
			float scale = 1000.0f * (time2 - time1) / (velocity2 - velocity1);

			return (Math.max(Math.min(scale, 35000), 100));
			
		} catch (Exception ex) {

			ErrorLogger.log(ex);

			throw ex;

		}
	}
	
	/**
	 * Weights each location with picks by 1/(1+r*r), where r is the squared map distance in
	 * thousands of map units, and returns the weighted mean of their velocityAt values. A location
	 * 1000 units away gets r=1 and weight 0.5, one 2000 away gets r=4 and weight 1/17, a
	 * coincident one 1. Returns 0 when none contributes.
	 */
	public float evaluate(double mapX, double mapY, float time, boolean includeSelected) throws Exception {

		try {

			double sum = 0.0;

			// The tiny start keeps the division defined; real weights are positive and at most 1,
			// so it has no measurable effect once any location is used.
			double sumW = 1e-80;

			// used count

			int used = 0;

			// for all points

			for (Location location : locations) {

				// skip the selected location unless it is included

				if (location == selectedLocation && !includeSelected)
					continue;

				if (!location.hasData())
					continue;

				// increase used

				used++;

				// difference

				double dx = 0.001 * (mapX - location.mapX);
				double dy = 0.001 * (mapY - location.mapY);

				// distance sq

				double r = ((dx * dx) + (dy * dy));

				// weight

				double w = 1.0 / (1.0 + (r * r));

				sum += w * location.velocityAt(time);

				sumW += w;

			}

			if (used < 1)
				return (0.0f);

			return ((float) (sum / sumW));

		} catch (Exception ex) {

			ErrorLogger.log(ex);

			throw ex;

		}
	}

	/**
	 * Counts locations with non-null velocities, leaving out the selected one unless
	 * includeSelected is set; an empty array counts here although evaluate skips it.
	 */
	public int countValid(boolean includeSelected) throws Exception {

		try {

			// used count

			int used = 0;

			// for all

			for (Location location : locations) {

				if (location.velocities == null)
					continue;

				if (includeSelected) {

					used++;

				} else {

					if (location != this.selectedLocation)
						used++;

				}
			}

			return used;

		} catch (Exception ex) {

			ErrorLogger.log(ex);

			throw ex;

		}
	}
	
	/**
	 * Gets a float Trace header index for mode from addField and zeroes that field on every trace,
	 * even when no location has picks. Otherwise each trace stores the negated blend at its
	 * CdpX/CdpY, or with averaged the mean of the blends at CDP, shot and receiver positions,
	 * using the trace offset as the lookup argument.
	 */
	public void applyStaticShift(DataSet dataSet, String mode, boolean averaged) throws Exception {

		try {

			int staticX = dataSet.headers().addField("Trace", mode, DataType.Float);
		
			// reset all
			
			for (int i = 0; i < dataSet.traceCount(); i++) {
				
				// reset

				dataSet.getTrace(i).headerValues().setFloat(staticX, 0.0f);
				
			}
			
			// anything used

			if (countValid(true) < 1)
				return;

			// cdp, shot and receiver easting northing, offset

			int cdpx = dataSet.headers().indexOf("Trace", "CdpX");
			int cdpy = dataSet.headers().indexOf("Trace", "CdpY");

			int shotX = dataSet.headers().indexOf("Shot", "Easting");
			int shotY = dataSet.headers().indexOf("Shot", "Northing");

			int receiverX = dataSet.headers().indexOf("Receiver", "Easting");
			int receiverY = dataSet.headers().indexOf("Receiver", "Northing");

			int offsetX = dataSet.headers().indexOf("Trace", "Offset");
			
			// for all traces

			for (int n = 0; n < dataSet.traceCount(); n++) {

				// trace

				Trace traceX = dataSet.getTrace(n);

				// offset

				double offset = traceX.headerValues().getDouble(offsetX);

				// evaluate at cdp
				
				float shift = evaluate(traceX.headerValues().getDouble(cdpx), traceX.headerValues().getDouble(cdpy), (float)offset, true);

				// average

				if (averaged) {
					
					shift += evaluate(traceX.headerValues().getDouble(shotX), traceX.headerValues().getDouble(shotY), (float)offset, true);

					shift += evaluate(traceX.headerValues().getDouble(receiverX), traceX.headerValues().getDouble(receiverY), (float)offset, true);

					shift /= 3.0f;
					
					traceX.headerValues().setFloat(staticX, -shift);
					
				} else {
					
					traceX.headerValues().setFloat(staticX, -shift);
										
				}
			}
			
		} catch (Exception ex) {

			ErrorLogger.log(ex);

			throw ex;

		}
	}
	
	/**
	 * Evaluates at the shot-receiver midpoint computed from the headers instead of CDP headers,
	 * shifts the trace samples by the negated result and records it in staticShift. Returns early
	 * when no location has picks or there are no traces.
	 */
	public void applyShifts(DataSet dataSet, boolean averaged) throws Exception {

		try {

			// anything used

			if (countValid(true) < 1)
				return;

			// no traces

			if (dataSet.traceCount() < 1)
				return;
			
			// shot eastings northing, receiver eastings northing


			int shotX = dataSet.headers().indexOf("Shot", "Easting");
			int shotY = dataSet.headers().indexOf("Shot", "Northing");

			int receiverX = dataSet.headers().indexOf("Receiver", "Easting");
			int receiverY = dataSet.headers().indexOf("Receiver", "Northing");

			int offsetX = dataSet.headers().indexOf("Trace", "Offset");
			
			// for all traces

			for (int n = 0; n < dataSet.traceCount(); n++) {

				// trace

				Trace traceX = dataSet.getTrace(n);

				// offset

				double offset = traceX.headerValues().getDouble(offsetX);

				// positions

				double shotXi = traceX.headerValues().getDouble(shotX);
				double shotYi = traceX.headerValues().getDouble(shotY);

				double receiverXi = traceX.headerValues().getDouble(receiverX);
				double receiverYi = traceX.headerValues().getDouble(receiverY);

				// midpoints

				double midPointX = 0.5 * (shotXi + receiverXi);
				double midPointY = 0.5 * (shotYi + receiverYi);

				// evaluate at midpoint

				float shift = evaluate(midPointX, midPointY, (float) offset, true);

				// average

				if (averaged) {
					
					shift += evaluate(shotXi, shotYi, (float) offset, true);

					shift += evaluate(receiverXi, receiverYi, (float) offset, true);

					shift /= 3.0f;

					traceX.getData().shift(-shift);

					traceX.staticShift = -shift;
					
				} else {
					
					traceX.getData().shift(-shift);
					
					traceX.staticShift = -shift;

				}
			}
			
		} catch (Exception ex) {

			ErrorLogger.log(ex);

			throw ex;

		}
	}

	/**
	 * Always averages the midpoint, shot and receiver blends but only records the negated mean in
	 * staticShift; the trace samples are not shifted.
	 */
	public void applyAveragedShifts(DataSet dataSet) throws Exception {

		try {

			// anything used

			if (countValid(true) < 1)
				return;

			// no traces

			if (dataSet.traceCount() < 1)
				return;

			// shot eastings northing, receiver eastings northing

			int shotX = dataSet.headers().indexOf("Shot", "Easting");
			int shotY = dataSet.headers().indexOf("Shot", "Northing");

			int receiverX = dataSet.headers().indexOf("Receiver", "Easting");
			int receiverY = dataSet.headers().indexOf("Receiver", "Northing");

			int offsetX = dataSet.headers().indexOf("Trace", "Offset");

			// for all traces

			for (int n = 0; n < dataSet.traceCount(); n++) {

				// trace

				Trace traceX = dataSet.getTrace(n);

				// offset

				double offset = traceX.headerValues().getDouble(offsetX);

				// positions

				double shotXi = traceX.headerValues().getDouble(shotX);
				double shotYi = traceX.headerValues().getDouble(shotY);

				double receiverXi = traceX.headerValues().getDouble(receiverX);
				double receiverYi = traceX.headerValues().getDouble(receiverY);

				// midpoints

				double midPointX = 0.5 * (shotXi + receiverXi);
				double midPointY = 0.5 * (shotYi + receiverYi);

				// evaluate at midpoint

				float shift = evaluate(midPointX, midPointY, (float) offset, true);

				// add at shots and receivers

				shift += evaluate(shotXi, shotYi, (float) offset, true);

				shift += evaluate(receiverXi, receiverYi, (float) offset, true);

				shift /= 3.0f;

				traceX.staticShift = -shift;
			}

		} catch (Exception ex) {

			ErrorLogger.log(ex);

			throw ex;

		}
	}

	///////////////////// PAINTING ////////////////////////////////////////////////////

	@Override
	public boolean isVisible(int n) {

		return false;
	}

	@Override
	public int getLayer(int n) {

		return 1;
	}

	@Override
	public void preparePaint(PaintContext paintX) {

		try {

		} catch (Exception ex) {

			ErrorLogger.log(ex);

		}
	}

	/**
	 * Dispatches on DisplayMode ordinal: 1 (Map) draws the location markers, 2 (Branch) the
	 * selected function; None and other values draw nothing.
	 */
	@Override
	public void paint(PaintContext paintX, int mode) {

		try {

			if (mode == VelocityPicker.DisplayMode.Map.ordinal()) {

				drawLocations(paintX);
			
			}
			
			if (mode == VelocityPicker.DisplayMode.Branch.ordinal()) {

				drawSelected(paintX);
			
			}
		
		} catch (Exception ex) {

			ErrorLogger.log(ex);

		}
	}


	
	
	///////////////////////////////////////////////////////////////////////////////
	
	protected Color fillColor = new Color(100, 255, 100, 140);
	public boolean showFill = true;
	/**
	 * Half height of the shaded band in y data units, applied before the view transform.
	 */
	public double bandHalfWidth = 40.0;

	/**
	 * Vertex buffers reused by drawPolygon, which needs 2*len+2 vertices, so arrays of up to 89
	 * points fit in 180 entries.
	 */
	protected int[] polyX = new int[60*3];
	protected int[] polyY = new int[60*3];

	/**
	 * Shared y buffer filled by updateOffsets and read by the drawing loops right after; holds up
	 * to 200 points.
	 */
	protected float[] offsets = new float[200];
	
	/**
	 * Draws only on paint pass 1. When the selection has picks it draws the band and a thick green
	 * polyline from the origin through (velocities[i], offsets[i]); otherwise, if computeFunction
	 * succeeded, it draws the sampled blend as a dashed orange polyline with x taken from
	 * sampleTimes.
	 */
	public void drawSelected(PaintContext paintX) {

		try {

			if (paintX.pass != 1)
				return;
			
			if (selectedLocation == null)
				return;
			
			// normal stroke

			ColorScale scaleX = paintX.colorScale;
			ViewTransform transformX = paintX.transform;

			Graphics2D gX = paintX.graphics;
			
			gX.setStroke(StrokePalette.thickStroke);

			gX.setColor(Color.green);

			int npick = 18 + 1;

			int npickh = npick / 2;

			// transform

			double mulX = transformX.getXScale();
			double addX = transformX.getXOffset();
			double mulY = transformX.getYScale();
			double addY = transformX.getYOffset();

			// for all picks points

			if (selectedLocation != null && selectedLocation.velocities != null) {

				if (showFill) {
					
					drawPolygon(paintX, selectedLocation.velocities, selectedLocation.times);
					
				}

				gX.setStroke(StrokePalette.thickStroke);
				gX.setColor(Color.GREEN);				

				// Refills offsets after drawPolygon so the polyline uses the same adjusted y
				// values as the band.
				updateOffsets(selectedLocation.velocities, selectedLocation.times, selectedLocation.velocities.length);
				
				// y = 0
				
				paintX.drawLine(0, 0, selectedLocation.velocities[0], offsets[0]);
				
				for (int i = 1; i < selectedLocation.velocities.length; i++) {
					
					paintX.drawLine(
							selectedLocation.velocities[i-1], offsets[i-1],
							selectedLocation.velocities[i], offsets[i]);
					
				}
				
			} else {

				// draw sampled function

				if (functionValid) {
					
					if (showFill) {
						
						drawPolygon(paintX, sampleTimes, sampleVelocities);
					
					}
					
					gX.setStroke(StrokePalette.dashedThickStroke);
					gX.setColor(Color.ORANGE);

					updateOffsets(sampleTimes, sampleVelocities, sampleTimes.length);
					
					for (int i = 1; i < sampleTimes.length; i++) {

						paintX.drawLine(
								sampleTimes[i-1], offsets[i - 1],
								sampleTimes[i], offsets[i]);

					}
				}
			}

		} catch (Exception ex) {

			ErrorLogger.log(ex);

		}
	}
	
	/**
	 * Sets offsets[i] from the second array, optionally lowered by 1000*x/referenceVelocity and
	 * then by the blend at the selected location evaluated at x, where x is the first array's
	 * entry. With scaling on, x=2000, y=1500 and referenceVelocity 2000 give 500. More than 200
	 * points throws, is logged, and leaves the buffer partly filled.
	 */
	protected void updateOffsets(float[] velocities, float[] times, int n) {

		try {
			
			for (int i = 0; i < n; i++) {
				
				offsets[i] = times[i];

				if (useOffsetScaling)
					offsets[i] -= (float)(1000.0 * velocities[i] / referenceVelocity);
				
				if (subtractSelectedVelocity && selectedLocation != null) {
					
					double mapX = selectedLocation.mapX;
					double mapY = selectedLocation.mapY;
					
					offsets[i] -= evaluate(mapX, mapY, velocities[i], true);
					
				}
			}
			
		} catch (Exception ex) {

			ErrorLogger.log(ex);

		}
	}
	
	/**
	 * Builds a closed band around the curve: from (0,+half) along the upper edge in order, back
	 * along the lower edge, to (0,-half), mapping coordinates by the view scale and offset and
	 * truncating to int. Three points give 8 vertices.
	 */
	protected void drawPolygon(PaintContext paintX, float[] speeds, float[] times) {

		try {
			
			// update offsets
						
			updateOffsets(speeds, times, speeds.length);
			
			// targets
			
			Graphics2D gX = paintX.graphics;

			ViewTransform transformX = paintX.transform;

			// transform
			
			double mulX = transformX.getXScale();
			double addX = transformX.getXOffset();
			double mulY = transformX.getYScale();
			double addY = transformX.getYOffset();
			
			// build polygon
			
			int n = 0;
			
			polyX[n] = (int)(mulX * 0 + addX);
			polyY[n] = (int)(mulY * (0 + bandHalfWidth) + addY);				
			n++;

			// upper edge of band
			
			for (int i = 0; i < speeds.length; i++) {
				
				polyX[n] = (int)(mulX * speeds[i] + addX);
				polyY[n] = (int)(mulY * (offsets[i] + bandHalfWidth) + addY);				
				n++;
				
			}
			
			// lower edge of band

			for (int i = speeds.length - 1; i >= 0; i--) {
				
				polyX[n] = (int)(mulX * speeds[i] + addX);
				polyY[n] = (int)(mulY * (offsets[i] - bandHalfWidth) + addY);				
				n++;
				
			}
			
			polyX[n] = (int)(mulX * 0 + addX);
			polyY[n] = (int)(mulY * (0 - bandHalfWidth) + addY);				
			n++;

			gX.setColor(fillColor);

			gX.fillPolygon(polyX, polyY, n);
					
		} catch (Exception ex) {

			ErrorLogger.log(ex);

		}
	}
	
	/**
	 * Draws only on paint pass 1, and refreshes every location's cached pixel position, which the
	 * pixel hit tests depend on. Markers are 19-pixel circles centred by subtracting 9, filled
	 * when velocities exist and outlined otherwise; the selection is refilled red on top.
	 */
	public void drawLocations(PaintContext paintX) {

		try {

			if (paintX.pass != 1)
				return;

			// normal stroke

			ColorScale scaleX = paintX.colorScale;
			ViewTransform transformX = paintX.transform;

			Graphics2D gX = paintX.graphics;

			gX.setStroke(StrokePalette.thinStroke);

			gX.setColor(Color.green);

			int npick = 18 + 1;

			int npickh = npick / 2;

			// transform

			double mulX = transformX.getXScale();
			double addX = transformX.getXOffset();
			double mulY = transformX.getYScale();
			double addY = transformX.getYOffset();

			// for all points

			for (Location location : locations) {

				// transform

				location.pixelX = (int) (mulX * location.mapX + addX);
				location.pixelY = (int) (mulY * location.mapY + addY);

				// has pos data

				if (location.velocities != null) {
					
					// filled
					
					gX.fillOval(location.pixelX - npickh, location.pixelY - npickh, npick, npick);

				} else {
					
					// empty
					
					gX.drawOval(location.pixelX - npickh, location.pixelY - npickh, npick, npick);
					
				}
			}

			// selected

			gX.setColor(Color.red);

			if (selectedLocation != null)
				gX.fillOval(selectedLocation.pixelX - npickh, selectedLocation.pixelY - npickh, npick, npick);

		} catch (Exception ex) {

			ErrorLogger.log(ex);

		}
	}

	/**
	 * Only Map mode widens the extents, by each location's map coordinates; Branch and other modes
	 * leave them untouched.
	 */
	@Override
	public void writeCoordinates(Extent xExtent, Extent yExtent, int n) {

		try {

			// branch mode ?

			if (n == VelocityPicker.DisplayMode.Branch.ordinal())
				return;

			// map mode ?

			if (n != VelocityPicker.DisplayMode.Map.ordinal())
				return;

			// for all points

			for (Location location : locations) {

				// extent

				xExtent.include(location.mapX);
				yExtent.include(location.mapY);

			}

		} catch (Exception ex) {

			ErrorLogger.log(ex);

		}
	}

	/**
	 * Adds no value range in any mode.
	 */
	@Override
	public void writeValues(Extent extent, int n) {

		try {

		} catch (Exception ex) {

			ErrorLogger.log(ex);

		}

	}

}
