/*
 * Builds a layered velocity model from the project's grids and writes it to DelayTimeVelocity.segy
 * in the project folder, with one trace for each grid node. run2 reads the surface elevation, the
 * elevation of each layer and the velocity of each layer into parallel lists. It scans them for
 * the depth range, then sets the sample count and the header fields on a SegyWriter before opening
 * it. Each grid row becomes one DataSet. Every column in that row adds a trace holding the
 * velocity at each depth sample, and the row is written before the next row starts.
 */
package com.BrasaLin.Action.Refraction.DelayTime;

import com.PecosCore.Data.DataType;
import com.PecosCore.Windows.Shared.ProgressListener;
import com.PecosCore.ensemble.DataSet;
import com.PecosCore.ensemble.Trace;
import com.PecosCore.grid.Grid;
import com.PecosCore.io.segy.PreStackDictionary;
import com.PecosCore.io.segy.SegyWriter;
import com.PecosCore.util.ColumnNames;
import com.PecosCore.util.ErrorLogger;
import com.BrasaLin.Action.ActionBase;
import com.BrasaLin.grid2.Grid3D;
import com.BrasaLin.survey.RefractionProject;
import com.BrasaLin.survey.SurveyTools;

import java.util.ArrayList;
import java.util.List;

public class Action_DelayTime_SegyModelExport extends ActionBase {

	@Override
	protected void onAfterLoad() {
	}

	public Action_DelayTime_SegyModelExport() {
		finished = true;
		errorText = "Export segy model";
		needsTraceTable = false;
		bufferSize = 512;
	}

	protected double cellWidth = 100;
	protected double cellHeight = 100;
	/**
	 * Placeholder only; run2 replaces it with the number of samples it derives from the elevation
	 * range.
	 */
	protected int sampleCount = 100;
	/**
	 * run2 resets this to 10, or to 2.5 for projects in feet, before using it.
	 */
	protected float sampleInterval = 10;
	protected double velocityLimit = 10000;
	protected double lowerBound = Double.MAX_VALUE;
	protected double upperBound = Double.MIN_VALUE;
	protected double depthLimit = 200;
	protected boolean exportEnabled = true;
	protected int branchIndex = 1;
	/**
	 * A single buffer that is refilled for every grid node and passed to each trace in turn.
	 */
	protected float[] traceValues;
	protected float[] depthBuffer;
	protected Grid3D elevationModel, refractorModel, layerModel, baseModel, topModel;
	protected float[][] elevationValues, refractorValues, layerValues, baseValues, topValues;

	@Override
	public boolean run2(ProgressListener progressListener) {
		try {
			RefractionProject refractionProject = RefractionProject.getInstance();
			Grid grid = refractionProject.getGrid();
			SurveyTools.addAllPointsToGridDefault(grid);

			// Compute a simple velocity model

			sampleInterval = 10;
			// Projects in feet sample four times finer, at 2.5 instead of 10.
			if (refractionProject.usesFeet()) {
				sampleInterval = 10 / 4f;
			}

			// The branch count is the number of layers below the surface, so it sets how many
			// elevation and velocity grids are read.
			int layerCount = refractionProject.getDelayTimeModel().getBranches().getBranchCount();
			List<float[][]> zLayers = new ArrayList<float[][]>();
			List<float[][]> velocityLayers = new ArrayList<float[][]>();

			// Set up depth matrixes

			Grid3D elevationGrid = new Grid3D(grid);
			// Node positions come from the elevation grid, and its value array also sets the row
			// and column counts of every trace.
			Grid3D positionGrid = elevationGrid;
			SurveyTools.plotColumnWithSize(elevationGrid, "Elevation", 2);
			zLayers.add(elevationGrid.getValues());

			// zLayers holds the surface elevation at index 0 and the elevation of layer p at index
			// p. velocityLayers holds the velocity of layer p at index p. Both lists have layerCount +
			// 1 entries, and the loops below rely on that.
			for (int p = 1; p <= layerCount; p++) {
				Grid3D matrix = new Grid3D(grid);
				SurveyTools.plotColumnWithSize(matrix, ColumnNames.elevationColumn(p), 2);
				zLayers.add(matrix.getValues());
			}

			// Set up velocity matrixes

			for (int p = 0; p <= layerCount; p++) {
				Grid3D matrix = new Grid3D(grid);
				SurveyTools.plotColumnWithSize(matrix, ColumnNames.velocityColumn(p), 2);
				velocityLayers.add(matrix.getValues());
			}

			float[][] elevations = zLayers.get(0);
			float[][] base = zLayers.get(layerCount);
			int rowCount = elevations.length;
			int columnCount = elevations[0].length;

			// These seeds are outside any expected elevation, so the first node always replaces
			// them.
			float maxElevation = -1e20f;
			float minBase = 1e20f;

			for (int i = 0; i < rowCount; i++)
				for (int j = 0; j < columnCount; j++) {
					if (elevations[i][j] > maxElevation)
						maxElevation = elevations[i][j];
					if (base[i][j] < minBase)
						minBase = base[i][j];
				}

			// The depth axis starts 10 samples above the highest surface and ends 100 samples
			// below the lowest base. The int cast truncates toward zero. For example, maxElevation
			// 503, minBase 120 and interval 10 give topIndex 60 (600), bottomIndex -88 (-880) and
			// sampleCount 149.
			int topIndex = (int) ((maxElevation + 10 * sampleInterval) / sampleInterval);
			float topValue = topIndex * sampleInterval;
			int bottomIndex = (int) ((minBase - 100 * sampleInterval) / sampleInterval);
			float bottomValue = bottomIndex * sampleInterval;
			sampleCount = topIndex - bottomIndex + 1;

			traceValues = new float[sampleCount];
			depthBuffer = new float[sampleCount];

			// Open a segy exporter

			SegyWriter writer = new SegyWriter();
			// The output path is fixed, so each run writes the same file in the project folder.
			writer.fileName = refractionProject.getProjectPath() + "/DelayTimeVelocity.segy";

			writer.sampleInterval = sampleInterval;
			writer.sampleCount = sampleCount;
			writer.dictionary = new PreStackDictionary();
			// Five trace header words are stored as ints at byte offsets 200 to 216. Their names
			// must match the keys looked up for each row below.
			writer.dictionary.addEntry("Trace", "CdpX", DataType.Int, DataType.Int, 200, PreStackDictionary.Modification.None, 1);
			writer.dictionary.addEntry("Trace", "CdpY", DataType.Int, DataType.Int, 204, PreStackDictionary.Modification.None, 1);
			writer.dictionary.addEntry("Trace", "Inline", DataType.Int, DataType.Int, 208, PreStackDictionary.Modification.None, 1);
			writer.dictionary.addEntry("Trace", "Crossline", DataType.Int, DataType.Int, 212, PreStackDictionary.Modification.None, 1);
			writer.dictionary.addEntry("Trace", "Elevation", DataType.Int, DataType.Int, 216, PreStackDictionary.Modification.None, 1);
			// Each text header line is padded to 80 characters to fill one card.
			writer.textHeader += String.format("%-80s", "Maximum elevation = " + topValue);
			writer.textHeader += String.format("%-80s", "Sample interval = " + sampleInterval);
			writer.open();

			// Loop over rows

			for (int i = 0; i < rowCount; i++) {
				// Update progress

				super.setDuration(100 * i / (double) rowCount);

				// Create a new dataset

				DataSet dataSet = new DataSet();

				// Construct needed trace keys

				int cdpXKey = dataSet.getHeaderDictionary().getIndex("Trace", "CdpX", DataType.Int);
				int cdpYKey = dataSet.getHeaderDictionary().getIndex("Trace", "CdpY", DataType.Int);
				int inlineKey = dataSet.getHeaderDictionary().getIndex("Trace", "Inline", DataType.Int);
				int crosslineKey = dataSet.getHeaderDictionary().getIndex("Trace", "Crossline", DataType.Int);
				int elevationKey = dataSet.getHeaderDictionary().getIndex("Trace", "Elevation", DataType.Int);

				// Loop over columns

				for (int j = 0; j < columnCount; j++) {
					// Get useful variables

					double x = positionGrid.getX(i, j);
					double y = positionGrid.getY(i, j);

					// v1 is the top velocity, used above the surface. vn is the last layer's
					// velocity, used at or below the base.
					double v1 = velocityLayers.get(0)[i][j];
					double z1 = zLayers.get(0)[i][j];
					double z2 = zLayers.get(1)[i][j];
					double zn = zLayers.get(layerCount)[i][j];
					double vn = velocityLayers.get(layerCount)[i][j];

					// Loop over depths

					for (int k = 0; k < sampleCount; k++) {
						// For example, topValue 600 and interval 10 put sample k=3 at 570.
						double depth = topValue - k * sampleInterval;
						double vz = v1;
						if (depth <= zn)
							vz = vn;

						// Take the velocity of the layer that contains this depth

						for (int p = 1; p <= layerCount; p++) {
							// A depth between the elevations of layers p-1 and p takes velocity
							// p-1. With surface 500, layer 1 at 450 and velocities 800 and 2000,
							// depth 480 gets 800 and depth 400 gets 2000 from the base rule. When
							// bounds overlap, the later layer wins.
							double y1 = zLayers.get(p - 1)[i][j];
							double y2 = zLayers.get(p)[i][j];
							if (depth <= y1)
								if (depth >= y2) {
									double w1 = velocityLayers.get(p - 1)[i][j];
									double w2 = velocityLayers.get(p)[i][j];
									vz = w1;
								}
						}

						traceValues[k] = (float) vz;
					}

					// Fill a new trace

					Trace trace = dataSet.newTrace();
					// The elevation header holds the surface elevation of the node. Inline and
					// crossline hold the row and column indices.
					trace.getHeader().setDouble(elevationKey, z1);
					trace.getHeader().setValue(inlineKey, i);
					trace.getHeader().setValue(crosslineKey, j);
					trace.getHeader().setDouble(cdpXKey, x);
					trace.getHeader().setDouble(cdpYKey, y);
					trace.getSamples().setValues(traceValues, sampleCount);
				}

				// Write the dataset

				writer.write(dataSet, false);
			}

			return true;
		} catch (Exception e) {
			// Any failure is logged, and its message is kept as errorText, with failed set.
			ErrorLogger.log(e);

			errorText = e.getMessage();
			failed = true;
			return false;
		}
	}

}
