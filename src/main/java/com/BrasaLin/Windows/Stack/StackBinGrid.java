package com.BrasaLin.Windows.Stack;

import com.PecosCore.Data.DataTable;
import com.PecosCore.grid.Grid;
import com.PecosCore.util.ColumnNames;
import com.PecosCore.util.ErrorLogger;
import com.PecosCore.util.Extent;
import com.BrasaLin.Windows.Java2D.Layer;
import com.BrasaLin.Windows.Java2D.PaintContext;
import com.BrasaLin.Windows.Java2D.ViewTransform;
import com.BrasaLin.database.Database;
import com.BrasaLin.graphics.StrokePalette;
import com.BrasaLin.survey.RefractionProject;

import java.awt.Color;
import java.awt.Graphics2D;
import java.util.ArrayList;

/**
 * Represents a rectangular grid of northing and easting bin lines covering the shots and receivers.
 */
public class StackBinGrid implements Layer {

    //This class represents a min/max range
    public static class Range {
        public int min;
        public int max;
    }

    //This class represents a northing line
    public static class NorthingBin {
        public int minEasting;
        public int maxEasting;
        public int northing; //the northing of the line
        public double screenX1, screenY1, screenX2, screenY2;
        public ArrayList<Range> ranges = new ArrayList<>();
    }

    //This class represents an easting line
    public static class EastingBin {
        public int easting;
        public int minNorthing;
        public int maxNorthing;
        public double screenX1, screenY1, screenX2, screenY2;
        public ArrayList<Range> ranges = new ArrayList<>();
    }

    /**
     * Both sizes are at least 1, set so by the constructor. This keeps the divisions in buildBins
     * from dividing by zero and keeps its stepping loops advancing.
     */
    protected int eastingBinSize = 1;
    protected int northingBinSize = 1;
    protected int minEasting;
    protected int maxEasting;
    protected int minNorthing;
    protected int maxNorthing;
    protected ArrayList<EastingBin> eastingBins = new ArrayList<>();
    protected ArrayList<NorthingBin> northingBins = new ArrayList<>();


    //constructor
    public StackBinGrid(int northingBinSize, int eastingBinSize) {
        // Bins are built only here and in later buildBins calls. A change to the project grid or
        // to shot and receiver positions needs another buildBins call.
        try {
            this.eastingBinSize = Math.max(1, eastingBinSize);
            this.northingBinSize = Math.max(1, northingBinSize);
            buildBins();
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * Allocates a new set of bins based upon the current project extents and current bin size
     */
    public void buildBins() {
        // Places northing lines at multiples of northingBinSize and easting lines at multiples of
        // eastingBinSize. Each line spans the full combined extent of shots and receivers.
        try {
            northingBins.clear();
            eastingBins.clear();

            //figure out the extents for the features in the database, which should be encompassed by northing and
            //easting bins
            maxEasting = Integer.MIN_VALUE;
            // Extents start inverted so the first located point sets both min and max. loadExtents
            // only widens them, which is why they are reset before both tables are read.
            minEasting = Integer.MAX_VALUE;
            maxNorthing = Integer.MIN_VALUE;
            minNorthing = Integer.MAX_VALUE;
            loadExtents("Shot");
            loadExtents("Receiver");
            if (minNorthing > maxNorthing || minEasting > maxEasting) {
                return; //no located points, so no bins
            }

            //now find the bins needed to encompass this area.
            int pos = (minNorthing / northingBinSize) * northingBinSize;
            while (pos < minNorthing) {
                pos += northingBinSize;
            }
            if (pos > maxNorthing) { //this shouldn't happen
                pos = (maxNorthing + minNorthing) / 2;
            }
            // The strict comparison leaves out a line that falls exactly on the maximum.
            while (pos < maxNorthing) {
                NorthingBin bin = new NorthingBin();
                bin.northing = pos;
                bin.maxEasting = maxEasting;
                bin.minEasting = minEasting;
                northingBins.add(bin);
                pos += northingBinSize;
            }

            pos = (minEasting / eastingBinSize) * eastingBinSize;
            while (pos < minEasting) {
                pos += eastingBinSize;
            }
            if (pos > maxEasting) { //this shouldn't happen
                pos = (maxEasting + minEasting) / 2;
            }
            while (pos < maxEasting) {
                EastingBin bin = new EastingBin();
                bin.easting = pos;
                bin.minNorthing = minNorthing;
                bin.maxNorthing = maxNorthing;
                eastingBins.add(bin);
                pos += eastingBinSize;
            }

            //now use the grid to save the screen coordinates of each bin
            Grid grid = RefractionProject.getInstance().getGrid();
            for (NorthingBin bin : northingBins) {
                bin.screenX1 = grid.toX(bin.minEasting, bin.northing);
                bin.screenY1 = grid.toY(bin.minEasting, bin.northing);
                bin.screenX2 = grid.toX(bin.maxEasting, bin.northing);
                bin.screenY2 = grid.toY(bin.maxEasting, bin.northing);
            }
            for (EastingBin bin : eastingBins) {
                bin.screenX1 = grid.toX(bin.easting, bin.minNorthing);
                bin.screenY1 = grid.toY(bin.easting, bin.minNorthing);
                bin.screenX2 = grid.toX(bin.easting, bin.maxNorthing);
                bin.screenY2 = grid.toY(bin.easting, bin.maxNorthing);
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }


    /**
     * Load the extents of the given table and add them to our running totals
     * @param tableName - the name of the table to check for shots/receivers
     */
    protected void loadExtents(String tableName) {
        try {
            Grid grid = RefractionProject.getInstance().getGrid();
            String sql = "SELECT Easting, Northing FROM " + tableName;
            DataTable result = getDataSource().queryTable(tableName, sql, ColumnNames.DEFAULT);
            int eCol = result.getColumnIndex("Easting");
            int nCol = result.getColumnIndex("Northing");

            // The result of each locate call is read from gridEasting and gridNorthing before the
            // next call replaces it.
            for (int i = 0; i < result.getRowCount(); i++) {
                grid.locate(result.getDouble(i, eCol), result.getDouble(i, nCol));
                maxEasting = Math.max(maxEasting, grid.gridEasting);
                minEasting = Math.min(minEasting, grid.gridEasting);
                maxNorthing = Math.max(maxNorthing, grid.gridNorthing);
                minNorthing = Math.min(minNorthing, grid.gridNorthing);
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }


    /**
     * Returns null if the project lookup fails. loadExtents then fails on the query, logs it, and
     * leaves the extents as they were.
     */
    protected Database getDataSource() {
        try {
            return RefractionProject.getInstance().getGeometryDatabase();
        } catch (Exception ex) {
            ErrorLogger.log(ex);
            return null;
        }
    }


    /**
     * Not used since this layer draws independent of data types
     * @param dataEntryIdx - the index of the data type to check
     * @return - always false because we don't care what data are loaded
     */
    @Override
    public boolean isVisible(int dataEntryIdx) {
        return false; //we don't care what the data are
    }

    /**
     * This returns the layer priority.
     * @param type - the type of feature
     * @return - always 1
     */
    @Override
    public int getLayer(int type) {
        return 1;
    }


    /**
     * Draws the bin lines in the graphics context, given the transform and index
     * @param ctx - the painting context; only drawn when its pass is one
     * @param shotIdx - unused
     */
    @Override
    public void paint(PaintContext ctx, int shotIdx) {
        try {
            // Only pass 1 draws; other passes return at once. Line ends are truncated to int after
            // the view scale and shift.
            if (ctx.pass != 1) {
                return;
            }

            ViewTransform transform = ctx.transform;
            Graphics2D g = ctx.graphics;
            double scaleX = transform.getXScale();
            double shiftX = transform.getXOffset();
            double scaleY = transform.getYScale();
            double shiftY = transform.getYOffset();
            g.setColor(Color.red);
            g.setStroke(StrokePalette.mediumStroke);

            for (NorthingBin bin : northingBins) {
                g.drawLine((int) (scaleX * bin.screenX1 + shiftX), (int) (scaleY * bin.screenY1 + shiftY),
                        (int) (scaleX * bin.screenX2 + shiftX), (int) (scaleY * bin.screenY2 + shiftY));
            }
            for (EastingBin bin : eastingBins) {
                g.drawLine((int) (scaleX * bin.screenX1 + shiftX), (int) (scaleY * bin.screenY1 + shiftY),
                        (int) (scaleX * bin.screenX2 + shiftX), (int) (scaleY * bin.screenY2 + shiftY));
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }


    /**
     * Dummy implementation.
     * @param extent the extent of this view. Unused
     * @param shotOrReceiverIdx the index to check. unused
     */
    @Override
    public void writeValues(Extent extent, int shotOrReceiverIdx) {
    }

    /**
     * Dummy implementation
     * @param extentX unused
     * @param extentY unused
     * @param shotOrReceiverIdx unused
     */
    @Override
    public void writeCoordinates(Extent extentX, Extent extentY, int shotOrReceiverIdx) {
    }

    @Override
    public void preparePaint(PaintContext ctx) {
    }

}
