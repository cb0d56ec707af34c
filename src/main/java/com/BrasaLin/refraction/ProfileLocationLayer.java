/*
 * Keeps a list of user-placed profile locations, each a centre point with a rectangular extent and
 * a velocity, and stores them in an XML file. It also draws them on a map and turns them into a
 * velocity field. Setting a file name loads the list, selects the first entry and builds the
 * interpolated table for it; adding a location samples the current field, selects it,
 * re-interpolates and saves. Selecting or removing the nearest location compares against screen
 * positions that are only filled in while painting, so a paint must run before either works as
 * expected. The velocity field is written into the project's shot and receiver tables, and most
 * failures are logged and swallowed.
 */
package com.BrasaLin.refraction;

import com.PecosCore.Data.DataTable;
import com.PecosCore.Data.DataType;
import com.PecosCore.Data.MemoryDataTable;
import com.PecosCore.util.FileUtils;
import com.PecosCore.util.NumberFormatter;
import com.PecosCore.util.XmlUtil;
import com.PecosCore.util.ActionBroadcaster;
import com.PecosCore.util.AppContext;
import com.PecosCore.util.ColumnNames;
import com.PecosCore.util.ErrorLogger;
import com.PecosCore.util.Extent;
import com.BrasaLin.Windows.Java2D.ColorScale;
import com.BrasaLin.Windows.Java2D.Layer;
import com.BrasaLin.Windows.Java2D.PaintContext;
import com.BrasaLin.Windows.Java2D.ViewTransform;
import com.BrasaLin.graphics.StrokePalette;
import com.BrasaLin.survey.RefractionProject;
import com.BrasaLin.survey.SurveyTools;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics2D;
import java.util.ArrayList;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ProfileLocationLayer extends ActionBroadcaster
        implements Layer {

    /**
     * Alpha 100 of 255 makes every marker and extent box translucent blue.
     */
    protected Color fillColor = new Color(0, 0, 255, 100);
    protected Color highlightColor = new Color(0, 0, 255, 100);


    // ===============================================================================================
    // location and info
    public class Location {

        public double x;                // user coordinates

        public double y;
        /**
         * Half-widths: the extent box runs from x - deltaX to x + deltaX and from y - deltaY to y
         * + deltaY.
         */
        public double deltaX;           // extents
        public double deltaY;
        /**
         * Sampled from velocityAt when the location is added, or read from the V0 attribute when
         * loaded.
         */
        public double velocity;

        /**
         * Written only by drawLocations on pass 1, so these stay 0 until the location has been
         * painted once.
         */
        public int screenX;             //device coordinates
        public int screenY;
    }
    /**
     * Kept in insertion or file order; readLocations selects index 0.
     */
    protected ArrayList< Location> locations = new ArrayList<>();
    /**
     * Either null or one of the objects in locations; interpolate builds its table from this
     * entry.
     */
    protected Location selected;        // the nearest marker

    public Location getSelected() {
        return selected;
    }

    /**
     * If the file does not exist, loadLocations returns early and the current list is kept rather
     * than cleared.
     */
    public void setFileName(String f) {

        try {
            fileName = f;
            loadLocations();
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }
    protected String fileName;

    public String getFileName() {
        return fileName;
    }
    // ===============================================================================================
    // interpolated data
    protected DataTable interpolated = null;

    /**
     * Null until a selected location has been interpolated, and null again after a failure or an
     * empty selection.
     */
    public DataTable getInterpolated() {
        return interpolated;
    }
    public double defaultVelocity = 3000;
    /**
     * Passed to SurveyTools.interpolateCommonColumns when filling the interpolated table.
     */
    public double searchRadius = 100;

    /**
     * For i = 2 this gives "COMPUTED_THICKNESS_2".
     */
    static public String computedThicknessKey(int i) {
        return String.format("COMPUTED_THICKNESS_%d", i);
    }

    static public String computedElevationKey(int i) {
        return String.format("COMPUTED_ELEVATION_%d", i);
    }

    static public String computedGravityKey() {
        return "COMPUTED_GRAVITY";
    }

    /**
     * Metric projects get 1000 and 30, feet projects 3000 and 100; if the project lookup throws,
     * the field initialisers 3000 and 100 remain.
     */
    public ProfileLocationLayer() {
        try {
            if (!RefractionProject.getInstance().usesFeet()) {
                defaultVelocity = 1000;
                searchRadius = 30;
            } else {
                defaultVelocity = 3000;
                searchRadius = 100;
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    public int getLocationCount() {
        return locations.size();
    }

    // ===============================================================================================
    // Interpolate extents of selected point
    public void interpolate(){
        // The cursor change sits in its own try, so a missing frame or cursor error cannot stop
        // the interpolation.
        try{
            if ( AppContext.getInstance().getMainFrame() != null )
                AppContext.getInstance().getMainFrame().setCursor( Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));        	        
        } catch (Exception ex){ ErrorLogger.log(ex); }
        try{
            // Cleared first so that a failure part-way leaves null rather than a stale table.
            interpolated = null;
            if ( selected != null ) {
                interpolated = new MemoryDataTable();
                interpolated.setName("Interpolated");            
                // Samples 200 points along the diagonal of the extent box, not a grid. For
                // example, x = 500 and deltaX = 100 give x0 = 400 and xInc = 200 / 199 ≈ 1.005, so
                // the last row is at 600.
                int xCols = 200;
                double x0 = selected.x - selected.deltaX;
                double y0 = selected.y - selected.deltaY;
                double xInc = (2 * selected.deltaX) / (xCols - 1);
                double yInc = (2 * selected.deltaY) / (xCols - 1);

                int x = interpolated.addColumn("Easting", DataType.Double);
                int y = interpolated.addColumn("Northing", DataType.Double);            
                for ( int i=0; i<xCols; i++){
                    int r = interpolated.addRow();
                    interpolated.setDouble(r,x, x0 + xInc * i);
                    interpolated.setDouble(r,y, y0 + yInc * i);                
                }    
                // Fills the table's other columns from surveyed points found within searchRadius
                // of each sample.
                SurveyTools.interpolateCommonColumns(interpolated, searchRadius, true);
            }
        } catch (Exception ex){    ErrorLogger.log(ex); }
        // Restoring the default cursor is a separate try, so it still runs when interpolation
        // fails.
        try{
            if ( AppContext.getInstance().getMainFrame() != null )
                AppContext.getInstance().getMainFrame().setCursor( Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));        	            
        } catch (Exception ex){ErrorLogger.log(ex); }

    }

    // ===============================================================================================
    // Add a new location and compute interpolated data
    public void addLocation(double x, double y, double dx, double dy){
        try{
            // The new location becomes the selection before interpolate runs.
            selected = new Location();
            selected.x = x;
            selected.y = y;
            selected.deltaX = dx;
            selected.deltaY = dy;
            // Sampled before the add, so it blends only the existing locations; the first location
            // ever added gets defaultVelocity.
            selected.velocity = velocityAt(x,y);            
            locations.add(selected);
            interpolate();
            // An exception from saving is logged and caught here, after the location is already in
            // the list.
            saveLocations();
        } catch (Exception ex) { ErrorLogger.log(ex); }
    }


    public void removeNearest(int screenX, int screenY){
        try{
            if ( locations.size() < 1 )
                return;
            // Uses pixel Manhattan distance against a large start value; strict < keeps the
            // earlier location on ties.
            int bestDistance = 100000000;
            Location loc = null;
            for ( Location l : locations ){
                int d = Math.abs(screenX - l.screenX) + Math.abs(screenY - l.screenY);
                if ( d < bestDistance ){
                    bestDistance= d;
                    loc = l;
                }
            }

            locations.remove(loc);
            saveLocations();
            // Removing a location other than the selected one keeps the current selection and its
            // interpolated table.
            if ( loc != selected )
                return;
            selected = null;
            interpolate();

        } catch (Exception ex){ ErrorLogger.log(ex);  }
    }

    public void selectNearest(int screenX, int screenY){
        try{
            // Both are reset before the search, so an empty list leaves nothing selected and no
            // table.
            selected = null;
            interpolated=null;
            if ( locations.size() < 1 )
                return;
            int bestDistance = 100000000;
            for ( Location loc : locations ){
                int d = Math.abs(screenX - loc.screenX) + Math.abs(screenY - loc.screenY);
                if ( d < bestDistance ){
                    bestDistance= d;
                    selected = loc;
                }
            }
            interpolate();
        } catch (Exception ex){ ErrorLogger.log(ex);  }
    }

    /**
     * Fills velocity column 0 for shots and then receivers. Each table is saved to the geometry
     * database and announced before the next one starts.
     */
    public void updateComputedColumns(){
        try{
            RefractionProject proj = RefractionProject.getInstance();
            // Each table is filled, stored in the geometry database and then announced, so views pick
            // up the new velocities.
            fillComputedColumn(proj.getShotTable(), ColumnNames.velocityColumn(0));
            proj.getGeometryDatabase().saveColumn(proj.getShotTable(), ColumnNames.velocityColumn(0));
            proj.notifyDataChanged();
            fillComputedColumn( proj.getReceiverTable(), ColumnNames.velocityColumn(0));
            proj.getGeometryDatabase().saveColumn(proj.getReceiverTable(), ColumnNames.velocityColumn(0));
            proj.notifyDataChanged();
        } catch (Exception ex){ErrorLogger.log(ex);  }
    }

    /**
     * Every row needs Easting and Northing values, since each row's velocity is taken from
     * velocityAt at that point.
     */
    public void fillComputedColumn( DataTable dt, String column){
        try{
            int velocityCol = dt.addColumn(column, DataType.Double);
            int easCol = dt.getColumnIndex("Easting");
            int norCol = dt.getColumnIndex("Northing");
            int rows = dt.getRowCount();
            for ( int i=0; i<rows; i++){
                double x = dt.getDouble(i, easCol);
                double y = dt.getDouble(i, norCol);
                double v = velocityAt(x,y);
                dt.setDouble(i, velocityCol, v);
            }
        } catch (Exception ex){ErrorLogger.log(ex);  }
    }

    /**
     * Returns defaultVelocity when there are no locations or when the blend throws.
     */
    public double velocityAt(double x, double y){
        try{
            if ( locations.size() < 1 )
                return defaultVelocity;
            double sum = 0;
            // Starting just above zero keeps the division defined even if every weight underflows.
            double wt = 1.e-40;
            // inverse-distance weighting of the location velocities
            for ( Location loc : locations){
                double dx = x - loc.x;
                double dy = y - loc.y;
                // The weight is (10 / (10 + d²))². With locations at (0,0) v = 1000 and (10,0) v =
                // 2000, a query at (0,0) gives weights 1 and 0.00826. The result is 1016.5 /
                // 1.00826 ≈ 1008.
                double w = 10 / (10 + dx * dx + dy * dy);
                w = w * w;
                sum += w * loc.velocity;
                wt += w;
            }
            return sum / wt;
        } catch (Exception ex){
            ErrorLogger.log(ex);
        }
        return defaultVelocity;
    }

    @Override
    public boolean isVisible(int aType) {
        // The layer reports itself hidden for every type.
        return false;
    }

    @Override
    public int getLayer(int aType) {
        return 1;
    }

    /**
     * Draws only on paint pass 1; the second argument is not read.
     */
    protected void drawLocations(PaintContext aContext, Object unused) {
        try {
            if (aContext.pass != 1) {
                return;
            }

            ColorScale cScale = aContext.colorScale;
            ViewTransform vPort = aContext.transform;
            Graphics2D g2d = aContext.graphics;

            g2d.setStroke(StrokePalette.mediumStroke);
            g2d.setColor(Color.green);

            // Markers are 15-pixel circles centred on the location by offsetting 7 pixels.
            int pc = 15;        // point size and extent
            int pc2 = pc / 2;

            // Screen position is scale * coordinate + offset on each axis; it is stored on each
            // location for later nearest-marker searches.
            double sx = vPort.getXScale();
            double tx = vPort.getXOffset();
            double sy = vPort.getYScale();
            double ty = vPort.getYOffset();

            g2d.setColor(fillColor);

            for (Location location : locations) {
                vPort.drawBounds(g2d, location.x - location.deltaX, location.y - location.deltaY, location.x + location.deltaX, location.y + location.deltaY);
                location.screenX = (int) (sx * location.x + tx);
                location.screenY = (int) (sy * location.y + ty);
                g2d.fillOval(location.screenX - pc2, location.screenY - pc2, pc, pc);
            }

            // The selected location is drawn again in red on top, using the screen position just
            // computed in the loop.
            if (selected != null) {
                g2d.setColor(Color.red);
                vPort.drawBounds(g2d, selected.x - selected.deltaX, selected.y - selected.deltaY, selected.x + selected.deltaX, selected.y + selected.deltaY);
                g2d.fillOval(selected.screenX - pc2, selected.screenY - pc2, pc, pc);
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * Draw the locations and the selected location.
     */
    @Override
    public void paint(PaintContext aContext, int anId) {
        try {
            drawLocations(aContext, anId);
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    @Override
    public void writeCoordinates(Extent extentX, Extent extentY, int id) {
    }

    @Override
    public void preparePaint(PaintContext aContext) {
    }


    @Override
    public void writeValues(Extent extentV, int id) {
    }

    /**
     * Rewrites the whole file under a ProfileLocations root and does nothing without a file name;
     * errors are logged and rethrown.
     */
    public void saveLocations() throws Exception{
        try{
            if ( fileName == null )
                return;
            Document doc = XmlUtil.newDocument();
            Element root;
            doc.appendChild(root = doc.createElement("ProfileLocations"));
            writeLocations(root);
            XmlUtil.writeDocument(doc, fileName);
        } catch (Exception ex){
            ErrorLogger.log(ex);
            throw ex;
        }
    }

    public void loadLocations(){
        try{
            if ( fileName == null )
                return;
            if ( !FileUtils.exists(fileName))
                return;
            Document doc = XmlUtil.readDocument(fileName);
            // Expects the document's first child to be the root element, as saveLocations writes
            // it.
            Element root = (Element) doc.getFirstChild();
            readLocations(root);
        } catch (Exception ex){
            ErrorLogger.log(ex);
        }
    }

    // ====================================================================================================
    public void readLocations(Element el)throws Exception {
        try {
            // Missing attributes fall back to -9999 for X and Y, 0 for the extents and 2000 for
            // V0.
            locations.clear();
            ArrayList<Element> items = (ArrayList<Element>) (ArrayList) XmlUtil.getChildElements(el, "Location");
            for ( Element item : items){
                Location loc = new Location();
                locations.add(loc);
                loc.x = XmlUtil.getDouble(item, "X", -9999.0);
                loc.y = XmlUtil.getDouble(item, "Y", -9999.0);
                loc.deltaX = XmlUtil.getDouble(item, "DeltaX", 0.0);
                loc.deltaY = XmlUtil.getDouble(item, "DeltaY", 0.0);
                loc.velocity = XmlUtil.getDouble(item, "V0", 2000.0);
            }
            // select the first if there is any
            if ( locations.size() < 1 )
                return;
            // Loading selects the first location and rebuilds its interpolated table.
            selected = locations.get(0);
            interpolate();
        }catch (Exception ex) {
            ErrorLogger.log(ex);
            throw ex;
        }
    }

    public void writeLocations(Element el)throws Exception {
        try {
            for (Location loc : locations) {
                Element data = el.getOwnerDocument().createElement("Location");
                // Every value is written through NumberFormatter with argument 1, and
                // readLocations reads the same attribute names back.
                data.setAttribute("X", NumberFormatter.format(loc.x, 1));
                data.setAttribute("Y", NumberFormatter.format(loc.y, 1));
                data.setAttribute("DeltaX", NumberFormatter.format(loc.deltaX, 1));
                data.setAttribute("DeltaY", NumberFormatter.format(loc.deltaY, 1));
                data.setAttribute("V0", NumberFormatter.format(loc.velocity, 1));
                el.appendChild(data);
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
            throw ex;
        }

    }
}
