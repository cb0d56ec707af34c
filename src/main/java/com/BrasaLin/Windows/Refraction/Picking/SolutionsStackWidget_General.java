/*
 * Shot/receiver stack widget that moves each shot's or receiver's SharedPickTime by a percentage
 * of the picked adjustment whenever the user's picks on a stack change. The constructor and both
 * handlers make sure the SharedPickTime column exists in the shot and receiver tables, starting at
 * 0.0. The two handlers mirror each other. Each reads the FBP_User trace header as the adjustment
 * and the current SharedPickTime from the gather headers. Each then writes the new time both to
 * the in-memory table and through the database.
 */
package com.BrasaLin.Windows.Refraction.Picking;

import com.PecosCore.Data.DataTable;
import com.PecosCore.ensemble.Trace;
import com.PecosCore.index.IdFilter;
import com.PecosCore.util.ErrorLogger;
import com.PecosCore.util.NumberParser;
import com.BrasaLin.Windows.ApplicationFrames.WidgetDescriptor;
import com.BrasaLin.Windows.Refraction.DelayTime.SolutionStacksWidget;
import com.BrasaLin.survey.RefractionProject;

public class SolutionsStackWidget_General extends SolutionStacksWidget
    implements WidgetDescriptor {

    @Override
    public String getClassName() { return "com.BrasaLin.Windows.Refraction.Picking.SolutionsStackWidget_General"; }
    @Override
    public String getTitle() { return "General Shot/rec stacks"; }
    @Override
    public String getMenuTitle() { return "General shot/receiver stacks";  }
    @Override
    public boolean isClosable() { return true; }

    public SolutionsStackWidget_General() {
        super(TYPE_GENERAL);

        try {
            RefractionProject project = RefractionProject.getInstance();
            project.ensureShotColumn("SharedPickTime", 0.0);
            project.ensureReceiverColumn("SharedPickTime", 0.0);
        }  catch (Exception ex) {
             ErrorLogger.log(ex);
        }
    }


    @Override
    public void shotPicksChanged() {
        try {
            // An empty gather leaves both tables unchanged.
            if(gather.getTraceCount() <1 ) return;

            //Fill the shared pick time column.
            RefractionProject project = RefractionProject.getInstance();
            project.ensureShotColumn("SharedPickTime", 0.0);
            project.ensureReceiverColumn("SharedPickTime", 0.0);

            int travelTime_index = gather.getHeaderLayout().findColumn("Trace", "FBP_User");
            int sharedPickTime_index = gather.getHeaderLayout().findColumn("Shot", "SharedPickTime");

            IdFilter idFilter = project.getShotFilter();
            DataTable shotsTable = project.getShotTable();
            int shotPickTimeColumnNum = shotsTable.getColumnIndex("SharedPickTime");

            //Percentage of the pick adjustment to apply.
            double percent = NumberParser.parseDouble(percentField, 50.0, 5.0, 100.0);
            double multiplier = percent * 0.01;

            for(int i=0; i<gather.getTraceCount(); i++) {

                Trace trace = gather.getTrace(i);
                // The trace id both finds the shot table row through the shot filter and serves as
                // the key for the database update below.
                int row = idFilter.getRow(trace.id);

                double pickTimeAdjust = trace.getHeaders().getDouble(travelTime_index);
                double oldPickTime = trace.getHeaders().getDouble(sharedPickTime_index);
                // An adjustment outside the open range -3000 to 3000, including -9999 and NaN,
                // leaves that shot unchanged.
                if(!(pickTimeAdjust > -3000 && pickTimeAdjust < 3000)) continue;

                // Builds on the old value held in the header, so repeated changes add up; for
                // example, old 100, adjustment 20 and percent 50 give 100 + 20 * 0.5 = 110.
                double pickTime = oldPickTime + pickTimeAdjust * multiplier;
                shotsTable.setDouble(row, shotPickTimeColumnNum, pickTime);

                this.getDatabase().updateDoubleRow("Shot", "SharedPickTime", trace.id, pickTime);
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }


    @Override
    public void receiverPicksChanged() {
        try {
            if(gather.getTraceCount() <1 ) return;

            //Fill the shared pick time column.
            RefractionProject project = RefractionProject.getInstance();
            project.ensureShotColumn("SharedPickTime", 0.0);
            project.ensureReceiverColumn("SharedPickTime", 0.0);

            int travelTime_index = gather.getHeaderLayout().findColumn("Trace", "FBP_User");
            // Same steps as shotPicksChanged, but the old time comes from the Receiver header and
            // results go to the receiver table and the Receiver database rows.
            int sharedPickTime_index = gather.getHeaderLayout().findColumn("Receiver", "SharedPickTime");

            IdFilter idFilter = project.getReceiverFilter();
            DataTable receiverTable = project.getReceiverTable();
            int receiverPickTimeColumnNum = receiverTable.getColumnIndex("SharedPickTime");

            //Percentage of the pick adjustment to apply.
            double percent = NumberParser.parseDouble(percentField, 50.0, 5.0, 100.0);
            double multiplier = percent * 0.01;

            for(int i=0; i<gather.getTraceCount(); i++) {

                Trace trace = gather.getTrace(i);
                int row = idFilter.getRow(trace.id);

                double pickTimeAdjust = trace.getHeaders().getDouble(travelTime_index);
                double oldPickTime = trace.getHeaders().getDouble(sharedPickTime_index);
                if(!(pickTimeAdjust > -3000 && pickTimeAdjust < 3000)) continue;

                double pickTime = oldPickTime + pickTimeAdjust * multiplier;
                receiverTable.setDouble(row, receiverPickTimeColumnNum, pickTime);

                this.getDatabase().updateDoubleRow("Receiver", "SharedPickTime", trace.id, pickTime);
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }


}
