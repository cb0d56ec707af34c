/*
 * Holds the SEG-Y import wizard's settings as public fields that pages read and write directly,
 * and copies part of them to and from a ParamFile. load and save handle the same keys: project
 * name, units, dimension, file list, dictionary location, nine float options and six flags. Other
 * fields, such as traceLimits, mode and the decimation and sensor options, are kept only in
 * memory. Both methods log an exception instead of throwing it, so a failure partway leaves the
 * keys before it already applied.
 */
package com.BrasaLin.Windows.Refraction.Import.WizardSegy;

import com.PecosCore.util.ErrorLogger;
import com.PecosCore.Data.ParamFile;
import com.PecosCore.io.segy.PreStackDictionary;

import java.util.ArrayList;

public class SegyWizardState
{
	/**
	 * Plain record for one trace limit with no behaviour; neither load nor save touches the
	 * traceLimits list that holds these.
	 */
	public static class TraceLimit
	{
		public int startIndex = 1;
		public int endIndex = 1;
		public int stepSize = 1;
		public int stepCount = 1;
		public String startHeader = "";
		public String endHeader = "";
		public String stepHeader = "";
		public int headerType = 0;
		public int byteOffset = 1;
		public int minValue = 1;
		public int maxValue = 1;
		public String headerName = "";
		public int byteLength = 4;
		public double scale = 1;
	}

	public ArrayList<TraceLimit> traceLimits = new ArrayList<TraceLimit>();

	public String projectName;
	public String units = "Meters";
	public String dimension = "3D";
	/**
	 * Null until load reads a list; while it is null, save writes no Files key.
	 */
	public ArrayList<String> files = null;
	/**
	 * load changes only this dictionary's location, not the object itself, so references taken
	 * from it stay valid.
	 */
	public PreStackDictionary dictionary = new PreStackDictionary();
	public boolean enabledFlag = false;
	public boolean checkedFlag = false;

	public int mode = 2;
	public boolean createCompressed = false;

	public boolean resample = false;
	public float maxTime = 2000;
	public float outputSampleInterval = 4.0f;

	public boolean createSparse = false;
	public float sparseSpacing = 5000;
	public float sparseRadius = 200;

	public boolean killNoisy = false;
	public float noiseWindow = 100;
	public float noiseCutoff = 10;

	public boolean pending=false;
	public int count=0;
	public int limit=50000;
	public boolean killOffsets = false;
	public float minOffset = 0;
	public float maxOffset = 50000;

	public boolean isMarine = false;
	public float recBinSize = 25;
	public int receiverDecimation = 1;
	public int shotIncrement = 0;

	public boolean decimate = false;
	public boolean decimateFold = false;
	public int decimationFactor = 2;
	public boolean limitReceivers = false;
	public int minSensor = 0;
	public int maxSensor = 0;

	public int index = 0;
	public int position = 0;

	public void load(ParamFile settings)
	{
		try
		{
			// A missing string key comes back as the text ERROR, and for Dictionary that text is
			// passed on as the location.
			projectName = settings.getString("ProjectName", "ERROR");
			units = settings.getString("Units", "ERROR");
			dimension = settings.getString("Dimension", "ERROR");
			files = settings.getList("Files");
			String dictLocation = settings.getString("Dictionary", "ERROR");
			dictionary.setLocation(dictLocation);

			// These fallbacks replace the field initializers when a key is absent: a file without
			// MaxTime gives 1000, not the initial 2000, and a file without CreateCompressed gives
			// true, not false.
			recBinSize = (float)settings.getDouble("RecBinSize", 25.0);
			maxTime = (float)settings.getDouble("MaxTime", 1000.0);
			outputSampleInterval = (float)settings.getDouble("OutputSampleInterval", 4.0);
			sparseSpacing = (float)settings.getDouble("SparseSpacing", 5000.0);
			sparseRadius = (float)settings.getDouble("SparseRadius", 300.0);
			noiseWindow = (float)settings.getDouble("NoiseWindow", 10.0);
			noiseCutoff = (float)settings.getDouble("NoiseCutoff", 10.0);
			minOffset = (float)settings.getDouble("MinOffset", 0.0);
			maxOffset = (float)settings.getDouble("MaxOffset", 10000.0);

			isMarine = settings.getBoolean("IsMarine", false);
			createCompressed = settings.getBoolean("CreateCompressed", true);
			resample = settings.getBoolean("Resample", false);
			createSparse = settings.getBoolean("CreateSparse", false);
			killNoisy = settings.getBoolean("KillNoisy", false);
			killOffsets = settings.getBoolean("KillOffsets", false);
		}
		catch (Exception caught)
		{
			ErrorLogger.logException(caught);
		}
	}

	public void save(ParamFile settings)
	{
		try
		{
			settings.setString("ProjectName", projectName);
			settings.setString("Units", units);
			settings.setString("Dimension", dimension);

			if (files != null)
			{
				settings.setList("Files", files);
			}

			settings.setString("Dictionary", dictionary.getLocation());

			// The float fields are widened to double here and narrowed back with a cast in load,
			// so a RecBinSize of 25 comes back unchanged.
			settings.setDouble("RecBinSize", recBinSize);
			settings.setDouble("MaxTime", maxTime);
			settings.setDouble("OutputSampleInterval", outputSampleInterval);
			settings.setDouble("SparseSpacing", sparseSpacing);
			settings.setDouble("SparseRadius", sparseRadius);
			settings.setDouble("NoiseWindow", noiseWindow);
			settings.setDouble("NoiseCutoff", noiseCutoff);
			settings.setDouble("MinOffset", minOffset);
			settings.setDouble("MaxOffset", maxOffset);

			settings.setBoolean("IsMarine", isMarine);
			settings.setBoolean("CreateCompressed", createCompressed);
			settings.setBoolean("Resample", resample);
			settings.setBoolean("CreateSparse", createSparse);
			settings.setBoolean("KillNoisy", killNoisy);
			settings.setBoolean("KillOffsets", killOffsets);
		}
		catch (Exception caught)
		{
			ErrorLogger.logException(caught);
		}
	}
}
