package com.BrasaLin.modeling;

import com.PecosCore.Data.DataType;
import com.PecosCore.ensemble.DataSet;
import com.PecosCore.ensemble.Trace;
import com.PecosCore.util.ErrorLogger;
import com.BrasaLin.survey.RefractionProject;
import com.BrasaLin.survey.tomo.vns.ModelGrid;

/// VelocityModelBuilder fills a velocity grid from the project's earth model and
/// steps a wave field solver through time, sampling the field at the receivers
/// of the output traces.
public class VelocityModelBuilder
{
	//-----------------------------------------------------------------------
	/// Auxiliary traces.
	protected DataSet auxTraces = new DataSet();
	public DataSet getAuxTraces() { return auxTraces; }

	//-----------------------------------------------------------------------
	/// Output wave field traces.
	protected DataSet outputTraces = new DataSet();
	public DataSet getOutputTraces() { return outputTraces; }

	//-----------------------------------------------------------------------
	/// Input traces.
	protected DataSet inputTraces = new DataSet();
	public DataSet getInputTraces() { return inputTraces; }

	//-----------------------------------------------------------------------
	/// Velocity model 
	protected VelocityModel grid = new VelocityModel();
	public VelocityModel getGrid() { return grid; }

	//-----------------------------------------------------------------------
	/// Modeling engines, only one of these is used at a time.
	public WaveSimulator linearSolver = new WaveSimulator(); 
	public WaveSolver quadraticSolver = new WaveSolver(); 
	public ParabolicSolver cubicSolver = new ParabolicSolver();

	public double maxOffset = 1000; // maximum offset of the traces taken
	public double recordLength = 300; // wave field record length
	public double gridSpacing = 50; // grid interval
	public double timeStep = 0.25; // solver time step
	public int padding = 10; // grid padding in grid intervals.
	public int solverType = 0; // 0 = linear, 1 = quadratic, 2 and 3 = cubic
	
	//-----------------------------------------------------------------------
	/// Builds the velocity grid and records the modeled wave field into the output traces.
	public void buildVelocityModel()
	{
		try
		{
			String tableName = "Trace";
			String colName = "Axis";
			
			// Sorting first fixes the trace index i, which becomes the output axis value below.
			inputTraces.orderBy(0, "Trace", "Offset");
	
			// Reset the output traces.
			outputTraces.clear(false);
			
			// Axis column of the output traces.
			int axisColumn = outputTraces.getHeaderSchema().addColumn(tableName, colName, DataType.Double);
			
			// Header columns of the input and output traces.
			int inputOffset = inputTraces.getHeaderSchema().addColumn("Trace", "Offset", DataType.Double);
			int outputOffset = outputTraces.getHeaderSchema().addColumn("Trace", "Offset", DataType.Double);
			int inputShotX = inputTraces.getHeaderSchema().addColumn("Shot", "Easting", DataType.Double);
			int outputShotX = outputTraces.getHeaderSchema().addColumn("Shot", "Easting", DataType.Double);
			int inputShotY = inputTraces.getHeaderSchema().addColumn("Shot", "Northing", DataType.Double);
			int outputShotY = outputTraces.getHeaderSchema().addColumn("Shot", "Northing", DataType.Double);
			int inputShotZ = inputTraces.getHeaderSchema().addColumn("Shot", "Elevation", DataType.Double);
			int outputShotZ = outputTraces.getHeaderSchema().addColumn("Shot", "Elevation", DataType.Double);
			int inputRecvX = inputTraces.getHeaderSchema().addColumn("Receiver", "Easting", DataType.Double);
			int outputRecvX = outputTraces.getHeaderSchema().addColumn("Receiver", "Easting", DataType.Double);
			int inputRecvY = inputTraces.getHeaderSchema().addColumn("Receiver", "Northing", DataType.Double);
			int outputRecvY = outputTraces.getHeaderSchema().addColumn("Receiver", "Northing", DataType.Double);
			int inputRecvZ = inputTraces.getHeaderSchema().addColumn("Receiver", "Elevation", DataType.Double);
			int outputRecvZ = outputTraces.getHeaderSchema().addColumn("Receiver", "Elevation", DataType.Double);
	
			Trace outputTrace;
			double cmpX = 0;
			float[] row = new float[2];
			float[] inputRow = new float[2];
			double minElevation = Double.MAX_VALUE;
			double maxElevation = -Double.MAX_VALUE;
			double srcX = 0, srcY = 0, srcZ = 0;	
			float digi = 4.0f;
			int samples = 20;
			
			for (int i = 0; i < inputTraces.getTraceCount(); ++i)
			{
				Trace inputTrace = inputTraces.getTrace(i);
	
				// Read the input time series.
				if (inputRow.length != inputTrace.getSamples().getLength())
					inputRow = new float[inputTrace.getSamples().getLength()];
				inputTrace.getSamples().copyTo(inputRow);
				digi = inputTrace.getSamples().getInterval();
				
				// Only the samples within the record length are kept.
				samples = (int)(0.5 + recordLength / digi);
				if (row.length != samples)
					row = new float[samples];
				
				// Zero out the wave field array.
				for (int j = 0; j < row.length; ++j)
					row[j] = 0.0f;
				
				// Copy the input trace data into the array.
				for (int j = 0; j < Math.min(samples, inputRow.length); ++j)
					row[j] = inputRow[j];
				
				// Only take near-offset traces for the wave field.
				if (inputTrace.getHeaders().getDouble(inputOffset) < maxOffset)
				{
					// Each trace is written twice, at slightly different axis values.
					for (int n = 0; n <= 1; ++n)
					{
						// Axis values are i - 0.15 and i + 0.15, e.g. 2.85 and 3.15 for i = 3.
						// Output traces therefore come in pairs, and only the odd-indexed (+0.15)
						// trace of each pair is later filled from the wave field.
						double axisValue = i - 0.15;
						if (n == 1)
						{
							axisValue = i + 0.15;
						}
	
						// Get next trace in output file.
						outputTrace = outputTraces.addTrace();
	
						// Set sample interval.
						outputTrace.getSamples().setInterval(digi);
	
						// Fill with the copied samples.
						outputTrace.getSamples().setValues(row, samples);
	
						// These are overwritten on every kept trace, so the solver source is the
						// shot of the last kept input trace.
						srcX = inputTrace.getHeaders().getDouble(inputShotX);
						srcY = inputTrace.getHeaders().getDouble(inputShotY);
						srcZ = inputTrace.getHeaders().getDouble(inputShotZ);
						 
						// minElevation and maxElevation track the lowest and highest shot or receiver
						// elevation over the kept traces. They keep their extreme initial values
						// if no trace lies within maxOffset.
						minElevation = Math.min(
								Math.min(minElevation, inputTrace.getHeaders().getDouble(inputShotZ)),
								inputTrace.getHeaders().getDouble(inputRecvZ));
						maxElevation = Math.max(
								Math.max(maxElevation, inputTrace.getHeaders().getDouble(inputShotZ)),
								inputTrace.getHeaders().getDouble(inputRecvZ));
						
						// Set axis column.
						outputTrace.getHeaders().setDouble(axisColumn, axisValue);
	
						// Copy geometry into the output header columns.
						outputTrace.getHeaders().setDouble(outputShotX, inputTrace.getHeaders().getDouble(inputShotX));
						outputTrace.getHeaders().setDouble(outputShotY, inputTrace.getHeaders().getDouble(inputShotY));
						outputTrace.getHeaders().setDouble(outputShotZ, inputTrace.getHeaders().getDouble(inputShotZ));
						outputTrace.getHeaders().setDouble(outputRecvX, inputTrace.getHeaders().getDouble(inputRecvX));
						outputTrace.getHeaders().setDouble(outputRecvY, inputTrace.getHeaders().getDouble(inputRecvY));
						outputTrace.getHeaders().setDouble(outputRecvZ, inputTrace.getHeaders().getDouble(inputRecvZ));
						outputTrace.getHeaders().setDouble(outputOffset, inputTrace.getHeaders().getDouble(inputOffset));
					}
				}
	
			}
			
			// Make the grid somewhat larger than the maximum offset.
			int halfSize = padding + (int)(maxOffset / gridSpacing);
			// Example: padding 10, maxOffset 1000 and gridSpacing 50 give halfSize 30 and 61 nodes
			// across.
			int horizontalSize = 1 + 2 * halfSize;
	
			// The grid bottom lies below the lowest elevation by the deepest model depth plus the padding.
			ModelGrid model = RefractionProject.getInstance().getTomoModel();
			float[] depthArray = model.getDepths();
			// The last depth is taken as the deepest. An empty depth array throws and ends in the
			// catch below.
			float zReached = depthArray[depthArray.length - 1];
			double zMin = minElevation - zReached - padding * gridSpacing;
			// Example: elevations 100 to 200, zReached 500, padding 10 and spacing 50 give zMin
			// -900 and 10 + 1100 / 50 = 32 nodes.
			int verticalSize = padding + (int)((maxElevation - zMin) / gridSpacing);
			System.out.format("minElev: %f  maxElev: %f  minZ: %f  maxDepth: %f  numNodesVert: %d\n", minElevation, maxElevation, zMin, zReached, verticalSize);
	
			// The grids are (ni, nj, nk) in (x, y, z).
			double originX = srcX - halfSize * gridSpacing;
			double originY = srcY - halfSize * gridSpacing;
	
			// Allocate the wave field grid.
			grid.setDimensions(horizontalSize, horizontalSize, verticalSize);
	
			// Define grid spatial geometry.
			grid.setOrientation(0.0);
			grid.setSpacing(gridSpacing);
			grid.setOrigin(originX, originY, zMin);
	
			// Create a velocity property and initialize it to the Earth model.
			float[][][] velocityGrid = grid.getGrid("Velocity");
	
			// The loop order matches the index order [i][j][k] = (x, y, z) used by setSize and the
			// property array.
			for (int i = 0; i < horizontalSize; ++i) // easting
			{
				for (int j = 0; j < horizontalSize; ++j) // northing
				{
					for (int k = 0; k < verticalSize; ++k) // depth
					{
						// The grid value is 1000 divided by the model value interpolated at the node.
						model.interpolate(originX + i * gridSpacing, originY + j * gridSpacing, zMin + k * gridSpacing, true, true);
						double time = model.travelTime;
						
						// A travel time of zero yields an infinite grid value.
						float velocity = (float)(1000.0 / time);
						velocityGrid[i][j][k] = velocity;
					}
				}
			}
	
			// The time step value must be a integral factor of the data sampling interval.
			if (timeStep >= digi)
			{
				// A step at or above the sample interval is clamped to one interval.
				timeStep = digi;
			}
			else
			{
				// The number of sub-steps per interval is rounded to an integer so the step
				// divides the interval exactly. For example, digi 4 and timeStep 0.3 give 13
				// sub-steps and a step of about 0.3077. The field itself is overwritten, so the
				// next call starts from the adjusted value.
				timeStep = digi / (int)(0.5 + digi / timeStep);
			}
			
			// Calculate the initial wave field.
			if (solverType == 0) // linear
			{
				// Only solverType 0 to 3 sets up a solver. Any other value leaves the field unset
				// and skips every advance below.
				linearSolver.placeSource(grid, srcX, srcY, srcZ, timeStep);
				linearSolver.buildSponge(grid, padding, 0.5);
			}
			if (solverType == 1) // quadratic
			{
				quadraticSolver.initSource(grid, srcX, srcY, srcZ, timeStep);
				quadraticSolver.initSponge(grid, padding, 0.5);
			}
			if (solverType == 2) // cubic
			{
				cubicSolver.initialize(grid, srcX, srcY, srcZ, timeStep);
				// Types 2 and 3 share this setup and differ only in the last argument passed to
				// advance.
				cubicSolver.setupSponge(grid, padding, 0.006);
			}
			if (solverType == 3) // cubic
			{
				cubicSolver.initialize(grid, srcX, srcY, srcZ, timeStep);
				cubicSolver.setupSponge(grid, padding, 0.006);
			}
	
			// Solve the wave equation for increasing time (samples).
			for (int j = 0; j < samples; ++j)
			{
				// There is one advance of digi per sample, so the modeled time spans samples *
				// digi.
				System.out.println(String.format("%3d  of  %3d samples digi: %f  TimeStep: %f", j, samples, digi, timeStep));
				
				// Sample the wave field at the receiver of every second output trace.
				for (int i = 1; i < outputTraces.getTraceCount(); i += 2)
				{
					outputTrace = outputTraces.getTrace(i);
					double x = outputTrace.getHeaders().getDouble(outputRecvX);
					double y = outputTrace.getHeaders().getDouble(outputRecvY);
					double z = outputTrace.getHeaders().getDouble(outputRecvZ);
					// Sampling happens before the advance, so sample 0 holds the field right after
					// setSource.
					grid.updatePosition(x, y, z, true);
					// The whole trace is read and written back to change one sample.
					outputTrace.getSamples().copyTo(row);
					row[j] = grid.getValue("pfield_time");
					outputTrace.getSamples().setValues(row, row.length);
				}
				
				// Advance the wave field by one sample interval.
				if (solverType == 0) // linear
					linearSolver.propagate(grid, digi);
				if (solverType == 1) // quadratic
					quadraticSolver.advanceTime(grid, digi);
				if (solverType == 2) // cubic
					cubicSolver.propagate(grid, digi, 0);
				if (solverType == 3) // cubic
					cubicSolver.propagate(grid, digi, 1);
			}
		}
		catch(Exception e)
		{
			// Any exception is logged and not rethrown, so the output traces and grid may be left
			// partly filled.
			ErrorLogger.log(e);
		}
	}

}
