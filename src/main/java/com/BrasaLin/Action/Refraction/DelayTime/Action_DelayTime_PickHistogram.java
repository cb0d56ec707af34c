/*
 * Builds pick-error histograms for each pick field and layer. After refreshing the uphole and
 * model values, it clears the record store and adds two entries for every field whose name starts
 * with "FBP_", for each layer. For each trace, each entry on the trace's layer reads its pick from
 * the active pick session and computes the absolute misfit against the isotropic time and the
 * delay times. The trace then either adds to a histogram bin or, if it is rejected, has its pick
 * overwritten with -9999. The pick session and the record store are saved at the end.
 */
package com.BrasaLin.Action.Refraction.DelayTime;

import com.PecosCore.Data.DataTable;
import com.PecosCore.Data.picks.session.PickDataSession;
import com.PecosCore.Windows.Shared.ProgressListener;
import com.PecosCore.index.IdFilter;
import com.PecosCore.util.ErrorLogger;
import com.BrasaLin.Action.ActionBase;
import com.BrasaLin.Windows.Java2D.Geometry.ExclusionPolygon;
import com.BrasaLin.survey.RecordStore;
import com.BrasaLin.survey.RefractionProject;
import com.BrasaLin.refraction.UpholeCorrector;

import java.util.ArrayList;

public class Action_DelayTime_PickHistogram extends ActionBase {
	public Action_DelayTime_PickHistogram() {
		finished = true;
		errorText = "Pick error histogram computation";
		needsTraceTable = true;
		bufferSize = 512;
		logged = false;
		// Field initialisers have already run, so both tables are set here.
		try {
			shotFilter = shotTable.getIdFilter();
			receiverFilter = receiverTable.getIdFilter();
		}
		catch (Exception theException) {
			ErrorLogger.log(theException);
		}
	}

	/**
	 * stationFilter, stationFilterIndex and filterNumber together choose which entries are marked
	 * dirty. Only dirty entries can reject picks whose error exceeds bigErrorThreshold.
	 */
	public String stationFilter = "";
	public boolean stationFilterIndex = false;
	public int filterNumber = -9999;
	/**
	 * Raised to at least 10 when run2 starts.
	 */
	public float bigErrorThreshold = 10000.0f;
	public boolean filterByShot = false;
	public boolean filterByReceiver = false;
	public boolean filterByMidpoint = false;
	/**
	 * When true, a trace is rejected if an enabled point lies inside selectionArea; when false, it
	 * is rejected if that point lies outside.
	 */
	public boolean invertFilter = true;
	/**
	 * Must be set whenever any filterBy flag is true, because it is read only in that case.
	 */
	public ExclusionPolygon selectionArea;
	protected DataTable shotTable = RefractionProject.getInstance().getShotTable();
	protected DataTable receiverTable = RefractionProject.getInstance().getReceiverTable();
	protected IdFilter shotFilter;
	protected IdFilter receiverFilter;

	@Override
	public boolean run2(ProgressListener theDialog) {
		try {
			RefractionProject theProject = RefractionProject.getInstance();
			PickDataSession theDatabase = theProject.getPickStore().getActiveSession();
			com.PecosCore.Data.tables.traces.TraceTable theTable = traceTable.traces;

			// Refresh the model values at the sources and receivers
			UpholeCorrector.UpholeMode upholeMethod = theProject.getUpholeMethod();
			traceTable.sources.computeUpholeValues(upholeMethod);
			traceTable.sources.computeModelValues(theProject.getWaterBottomMethod());
			traceTable.receivers.computeModelValues(theProject.getWaterBottomMethod());

			// Prepare the database
			RecordStore theMonitor = theProject.getRecordStore();
			// Clearing the entries makes every run start from empty histograms.
			theMonitor.entries.clear();
			ArrayList<String> fieldList = theDatabase.getFieldNames("FBP_");
			for (String field: fieldList) {
				int fieldIndex = theDatabase.getFieldIndex(field);
				for (int level = 1; level <= traceTable.layerCount; level++) {
					// Each field and layer gets two entries. Entries added with true use azimuth-
					// and anisotropy-adjusted corrections; the others use the plain delay time.
					RecordStore.Entry pickAll = theMonitor.addEntry(field, fieldIndex, level, true);
					// An entry is dirty only when its name matches stationFilter (ignoring case),
					// its anisotropy flag equals stationFilterIndex and its layer equals
					// filterNumber. The default of -9999 matches no layer in 1..layerCount.
					pickAll.dirty = pickAll.name.equalsIgnoreCase(stationFilter) && pickAll.anisotropy == stationFilterIndex && pickAll.branch == filterNumber;
					RecordStore.Entry pickUseThis = theMonitor.addEntry(field, fieldIndex, level, false);
					pickUseThis.dirty = pickUseThis.name.equalsIgnoreCase(stationFilter) && pickUseThis.anisotropy == stationFilterIndex && pickUseThis.branch == filterNumber;
				}
			}
			bigErrorThreshold = Math.max(bigErrorThreshold, 10);

			// Filtering
			boolean filterActive = filterByShot || filterByReceiver || filterByMidpoint;
			// The column indices are looked up once, outside the trace loop.
			int shotEastingIndex = shotTable.getColumnIndex("Easting");
			int shotNorthingIndex = shotTable.getColumnIndex("Northing");
			int receiverEastingIndex = receiverTable.getColumnIndex("Easting");
			int receiverNorthingIndex = receiverTable.getColumnIndex("Northing");

			// Update the histogram using the current delay times
			for (long kT = 0; kT < theTable.getRecordCount(); kT++) {
				int layer = theTable.getInt(kT, traceTable.layerColumn);
				float selectionFlag = theTable.getInt(kT, traceTable.killedColumn);
				// The stored offset, not the station coordinates, gives the distance used for the
				// isotropic time.
				float XS = theTable.getFloat(kT, traceTable.offsetColumn);
				float azimuth = theTable.getFloat(kT, traceTable.azimuthColumn);
				int sourceIndex = theTable.getInt(kT, traceTable.sourceColumn);
				int receiverIndex = theTable.getInt(kT, traceTable.receiverColumn);
				for (RecordStore.Entry pickSlot: theMonitor.entries) {
					// branch holds the entry's layer. Traces with a nonzero selection flag
					// never count.
					if (layer != pickSlot.branch || selectionFlag != 0) {
						continue;
					}

					// Compute the corrected time and the error
					float dTime = (float) theDatabase.getValue(theTable.getInt(kT, traceTable.recordColumn), pickSlot.kind);

					// Find the isotropic time
					float isoTime = (1000.0f * XS) / (0.5f * (traceTable.sources.getVelocity(layer, sourceIndex) + traceTable.receivers.getVelocity(layer, receiverIndex)));

					// Find the source correction
					float sCorr = traceTable.sources.getDelayTime(layer, sourceIndex);
					if (pickSlot.anisotropy == true) sCorr = traceTable.sources.getAdjustedDelayTime(layer, sourceIndex, azimuth, true, false);
					sCorr = Math.max(sCorr, 0.0f);

					// Find the geophone correction
					float gCorr = traceTable.receivers.getDelayTime(layer, receiverIndex);
					if (pickSlot.anisotropy == true) gCorr = traceTable.receivers.getAdjustedDelayTime(layer, receiverIndex, azimuth, true, false);
					gCorr = Math.max(gCorr, 0.0f);

					// Compute the error
					float correctedTime = dTime + traceTable.sources.upholeCorrections[sourceIndex][layer] + traceTable.sources.modelValues[sourceIndex][layer] + traceTable.receivers.modelValues[receiverIndex][layer];
					// The absolute value means the bins count the size of the misfit, not its
					// sign.
					float error = Math.abs(correctedTime - gCorr - sCorr - isoTime);
					boolean errorTooBig = (pickSlot.dirty && error > bigErrorThreshold);

					// Find out if the data should be filtered
					boolean rejectTrace = false;
					if (filterActive) {
						// Each enabled test can reject the trace on its own, so one failing point
						// is enough.
						if (invertFilter) {
							if (filterByShot) {
								double x1 = shotTable.getDouble(sourceIndex, shotEastingIndex);
								double y1 = shotTable.getDouble(sourceIndex, shotNorthingIndex);
								if (selectionArea.contains(x1, y1)) rejectTrace = true;
							}
							if (filterByReceiver) {
								double x2 = receiverTable.getDouble(receiverIndex, receiverEastingIndex);
								double y2 = receiverTable.getDouble(receiverIndex, receiverNorthingIndex);
								if (selectionArea.contains(x2, y2)) rejectTrace = true;
							}
							if (filterByMidpoint) {
								double ox = theTable.getFloat(kT, traceTable.xColumn);
								double oy = theTable.getFloat(kT, traceTable.yColumn);
								if (selectionArea.contains(ox, oy)) rejectTrace = true;
							}
						}
						else {
							if (filterByShot) {
								double x1 = shotTable.getDouble(sourceIndex, shotEastingIndex);
								double y1 = shotTable.getDouble(sourceIndex, shotNorthingIndex);
								if (selectionArea.contains(x1, y1) == false) rejectTrace = true;
							}
							if (filterByReceiver) {
								double x2 = receiverTable.getDouble(receiverIndex, receiverEastingIndex);
								double y2 = receiverTable.getDouble(receiverIndex, receiverNorthingIndex);
								if (selectionArea.contains(x2, y2) == false) rejectTrace = true;
							}
							if (filterByMidpoint) {
								double ox = theTable.getFloat(kT, traceTable.xColumn);
								double oy = theTable.getFloat(kT, traceTable.yColumn);
								if (selectionArea.contains(ox, oy) == false) rejectTrace = true;
							}
						}
					}

					// Ignore traces with tiny times and those that have large errors, or those that are filtered
					boolean ignoreTrace = (correctedTime < 0.01f) || errorTooBig || rejectTrace;

					if (ignoreTrace == true) {
						// Overwrites the pick for this record and field in the session, and the
						// change is saved at the end of the run.
						theDatabase.setValue(theTable.getInt(kT, traceTable.recordColumn), pickSlot.kind, -9999.0f);
					}
					else {
						// Place the error in the approriate histogram bin
						int bin = Math.min((int)error, pickSlot.bins.length - 1);
						pickSlot.bins[bin]++;
					}
				}

				// Update the progress listener every 50,000 traces
				if (kT % 50000 == 0) {
					theDialog.setMessage(String.format("Trace %d of %d", kT, theDatabase.getRecordCount()));
					// Progress is measured against the pick session's record count, not the trace
					// table's.
					theDialog.setProgress(100 * kT / (1.0 * theDatabase.getRecordCount()));
				}
			}

			theDatabase.save();
			theProject.saveRecordStore();
		}
		catch (Exception theException) {
			ErrorLogger.log(theException);
			name = theException.getMessage();
			failed = true;
			return false;
		}

		return true;
	}
}
