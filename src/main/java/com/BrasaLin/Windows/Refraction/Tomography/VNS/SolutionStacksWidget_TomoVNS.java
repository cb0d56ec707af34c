/*
 * A tomography version of the shot and receiver stack picker. When picks change on the stacked
 * gather, each trace's FBP_User header time is copied into a TomoVNS_StackPickTime column, both in
 * the in-memory table and in the geometry database. The project's current model is then told to
 * apply the new picks. The shot and receiver handlers follow the same steps and return early when
 * the gather is empty or no model is loaded. The descriptor methods give the class name, titles
 * and closability.
 */
package com.BrasaLin.Windows.Refraction.Tomography.VNS;

import com.PecosCore.Data.DataTable;
import com.PecosCore.Data.DataType;
import com.PecosCore.ensemble.Trace;
import com.PecosCore.index.IdFilter;
import com.PecosCore.collections.SpatialGrid;
import com.PecosCore.util.ErrorLogger;
import com.BrasaLin.Windows.ApplicationFrames.WidgetDescriptor;
import com.BrasaLin.Windows.Refraction.DelayTime.SolutionStacksWidget;
import com.BrasaLin.survey.tomo.vns.ModelGrid;
import com.BrasaLin.survey.RefractionProject;

public class SolutionStacksWidget_TomoVNS extends SolutionStacksWidget implements WidgetDescriptor {
	@Override
	public String getClassName(){ return "com.BrasaLin.Windows.Refraction.Tomography.VNS.SolutionStacksWidget_TomoVNS"; }
	@Override
	public String getTitle(){ return "VNS Shot/rec stacks"; }
	@Override
	public String getMenuTitle(){ return "VNS residuals picker"; }
	@Override
	public boolean isClosable(){ return true; }
	/**
	 * TYPE_VNS tells the base stack widget which solution type to stack.
	 */
	public SolutionStacksWidget_TomoVNS(){
		super(TYPE_VNS);
	}
	@Override
	public void shotPicksChanged(){
		try{
			if (gather.getTraceCount()<1) return;
			RefractionProject project = RefractionProject.getInstance();
			ModelGrid model = project.getTomoModel();
			if (model==null) return;
			SpatialGrid grid =  model.shotResiduals;
			int fbpUser = gather.getHeaderLayout().indexOf("Trace", "FBP_User");
			IdFilter filter = project.getShotFilter();
			DataTable table = project.getShotTable();
			// Adds the column to both the in-memory table and the database on every call. The
			// returned index addresses the column in the loop.
			int fieldIndex = table.addColumn("TomoVNS_StackPickTime", DataType.Double);
			getDatabase().addColumn("Shot", "TomoVNS_StackPickTime", DataType.Double);
			for (int k=0;k<gather.getTraceCount();k++){
				Trace t = gather.getTrace(k);
				// The shot filter maps a trace id to its row in the shot table.
				int index = filter.getRow(t.id);
				double time = t.getHeaders().getDouble(fbpUser);
				// Only times strictly between -3000 and 3000 are stored. A time of exactly 3000 is
				// skipped and leaves that row's earlier value in place.
				if (time>-3000 && time<3000){
					table.setDouble(index, fieldIndex, time);
					getDatabase().updateDoubleRow("Shot", "TomoVNS_StackPickTime", t.id, time);
				}
			}
			// Runs once, after every trace's time has been written.
			model.applyShotPicks();
		}
		catch (Exception ex){ ErrorLogger.log(ex); }
	}
	@Override
	public void receiverPicksChanged(){
		try{
			if (gather.getTraceCount()<1) return;
			RefractionProject project = RefractionProject.getInstance();
			ModelGrid model = project.getTomoModel();
			if (model==null) return;
			SpatialGrid grid =  model.receiverResiduals;
			int fbpUser = gather.getHeaderLayout().indexOf("Trace", "FBP_User");
			IdFilter filter = project.getReceiverFilter();
			DataTable table = project.getReceiverTable();
			int fieldIndex = table.addColumn("TomoVNS_StackPickTime", DataType.Double);
			getDatabase().addColumn("Receiver", "TomoVNS_StackPickTime", DataType.Double);
			for (int k=0;k<gather.getTraceCount();k++){
				Trace t = gather.getTrace(k);
				int index = filter.getRow(t.id);
				double time = t.getHeaders().getDouble(fbpUser);
				if (time>-3000 && time<3000){
					table.setDouble(index, fieldIndex, time);
					getDatabase().updateDoubleRow("Receiver", "TomoVNS_StackPickTime", t.id, time);
				}
			}
			model.applyReceiverPicks();
		}
		catch (Exception ex){ ErrorLogger.log(ex); }
	}
}
