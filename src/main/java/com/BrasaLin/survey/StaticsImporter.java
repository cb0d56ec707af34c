/*
 * Loads per-point static values from fixed-width text files into a new STATICS_REFR33 column of
 * the receiver and shot tables, then saves that column to the geometry database. Rows are matched
 * by PointNumber through an id filter built from the table, and rows with no matching line keep
 * -9999.0.
 */
package com.BrasaLin.survey;

import com.PecosCore.Data.DataType;
import com.PecosCore.Data.DataTable;
import com.PecosCore.index.IdFilter;
import com.PecosCore.util.ErrorLogger;

import java.io.BufferedReader;
import java.io.FileReader;

public class StaticsImporter {
    
    public static void importAll() {
        try {
            RefractionProject proj = RefractionProject.getInstance();
            importStatics("/Users/analyst/Data/SampleSurvey/attachments/REFR33_receiver.txt", proj.getReceiverTable());
            importStatics("/Users/analyst/Data/SampleSurvey/attachments/REFR33_source.txt", proj.getShotTable());
        }
        catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }
    
    public static void importStatics(String filename, DataTable table) {
        try {
        RefractionProject proj = RefractionProject.getInstance();
        IdFilter index = new IdFilter();
        int pointNumberKey = table.getColumnIndex("PointNumber");
        for (int i = 0; i < table.getRowCount(); ++i) {
            int id = table.getInt(i, pointNumberKey);
            // A repeated PointNumber is only printed; put is still called for the later row.
            if ( index.contains(id) ) {
                System.out.println("conflict " + id);
            }
            index.put(id, i);
        }
        int staticsKey = table.addColumn("STATICS_REFR33", DataType.Double);
        for (int i = 0; i < table.getRowCount(); ++i) {
            table.setDouble(i, staticsKey, -9999.0);
        }
        
        BufferedReader strm = new BufferedReader(new FileReader(filename));
        for (String textLine = strm.readLine(); textLine != null; textLine = strm.readLine()) {
            // Only lines starting with < are data, with the id in characters 12 to 19 and the
            // value in 25 to 34. A shorter line or an unparsable field throws, which ends the file
            // before the save.
            if (! textLine.startsWith("<")) {continue;}
            String idposs = textLine.substring(12, 20);
            String staticspos = textLine.substring(25, 35);
            int id = Integer.parseInt(idposs);
            double statics = Double.parseDouble(staticspos);
            // Ids absent from the table are skipped.
            if (index.contains(id) == false) {continue;}
            table.setDouble(index.getRow(id), staticsKey, statics);
        }
        
        proj.getGeometryDatabase().saveColumn(table, "STATICS_REFR33");
        }
        catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }
}
