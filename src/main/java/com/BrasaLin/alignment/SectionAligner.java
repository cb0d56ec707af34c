/*
 * Lays out a straight line from a shot point to a receiver point, splits it into equally spaced
 * columns, and finds low-cost paths through rows of a grid in which each step costs its length
 * divided by the mean weight at its two ends. The constructor or initialize reads both points and
 * sizes every array. The caller must then fill coordinates and weights before any cost method
 * runs. computeBoundaryCosts must run before computeBestPath, which reads firstCosts and
 * secondCosts. Each method logs and swallows its own exceptions, so a failure leaves fields as
 * they were where it stopped.
 */
package com.BrasaLin.alignment;

import com.PecosCore.Data.DataTable;
import com.PecosCore.util.ErrorLogger;
import com.BrasaLin.survey.RefractionProject;

public class SectionAligner
{
    public double firstEasting;
    public double firstNorthing;
    public double firstElevation;
    public double secondEasting;
    public double secondNorthing;
    public double secondElevation;
    /**
     * Indexed [row][column], with rows 0 to refractorCount and columns 0 to columnCount - 1;
     * differences between entries give the z part of each step's length.
     */
    public double[][] coordinates;
    /**
     * Same shape as coordinates; a step's cost is its length divided by the mean of the weights at
     * its two ends, so larger weights make a step cheaper.
     */
    public double[][] weights;
    public double totalLength;
    /**
     * Angle in radians from Math.atan2, measured from the easting axis toward northing, in the
     * range -pi to pi.
     */
    public double bearing;
    public int segmentCount;
    public double segmentLength;
    public int columnCount;
    /**
     * Indexed by split 0..segmentCount: the cost of the step from row 0's first column to row 1's
     * column at that split; secondCosts mirrors this from the last column.
     */
    protected double[] firstCosts;
    protected double[] secondCosts;
    protected int refractorCount;
    /**
     * The tables are fetched once, when the object is created. initialize reuses these
     * references and does not fetch them again.
     */
    protected DataTable shotTable = RefractionProject.getInstance().getShotTable();
    protected DataTable receiverTable = RefractionProject.getInstance().getReceiverTable();
    /**
     * Entry 0 holds the straight run along row 0; entry 1 holds the best path that drops into row
     * 1.
     */
    protected double[] pathCosts;
    /**
     * For row 1, the column where the left side of the best path meets row 1; secondSplits holds
     * the mirrored offset counted from the last column.
     */
    protected int[] firstSplits;
    protected int[] secondSplits;


    /**
     * Reads shot row firstPoint and receiver row secondPoint, derives the line geometry and
     * allocates the working arrays.
     */
    public SectionAligner(int firstPoint, int secondPoint)
    {
        try
        {
            refractorCount = RefractionProject.getInstance().getRefractorCount();

            int eastCol1 = shotTable.getColumnIndex("Easting");
            int northCol1 = shotTable.getColumnIndex("Northing");
            int elevCol1 = shotTable.getColumnIndex("Elevation");

            int eastCol2 = receiverTable.getColumnIndex("Easting");
            int northCol2 = receiverTable.getColumnIndex("Northing");
            int elevCol2 = receiverTable.getColumnIndex("Elevation");

            firstEasting = shotTable.getDouble(firstPoint, eastCol1);
            firstNorthing = shotTable.getDouble(firstPoint, northCol1);
            firstElevation = shotTable.getDouble(firstPoint, elevCol1);

            secondEasting = receiverTable.getDouble(secondPoint, eastCol2);
            secondNorthing = receiverTable.getDouble(secondPoint, northCol2);
            secondElevation = receiverTable.getDouble(secondPoint, elevCol2);

            // Horizontal distance from easting and northing only; the elevations do not enter it.
            totalLength = Math.sqrt((secondEasting - firstEasting) * (secondEasting - firstEasting) + (secondNorthing - firstNorthing) * (secondNorthing - firstNorthing));
            bearing = Math.atan2((secondNorthing - firstNorthing), secondEasting - firstEasting);

            // segments of roughly 40 units along the line
            segmentCount = (int) (totalLength / 40);

            // Each segment holds two columns, so the column spacing is half a segment. For
            // example, a totalLength of 250 gives segmentCount 6, segmentLength 250 / 12 ≈ 20.83
            // and columnCount 13, with column 6 at the midpoint.
            segmentLength = totalLength / (2 * segmentCount);
            columnCount = 2 * segmentCount + 1;

            firstCosts = new double[segmentCount + 1];
            secondCosts = new double[segmentCount + 1];

            // Rows 0..refractorCount are all indexed, hence the +1. Arrays start at zero until the
            // caller fills coordinates and weights.
            coordinates = new double[refractorCount + 1][columnCount];
            weights = new double[refractorCount + 1][columnCount];
            pathCosts = new double[refractorCount + 1];

            firstSplits = new int[refractorCount + 1];
            secondSplits = new int[refractorCount + 1];
        }
        catch (Exception e)
        {
            ErrorLogger.logException(e);
        }
    }


    /**
     * Repeats the constructor's steps, overwriting every geometry field and replacing every array,
     * so coordinates and weights filled in earlier are discarded.
     */
    public void initialize(int firstPoint, int secondPoint)
    {
        try
        {
            refractorCount = RefractionProject.getInstance().getRefractorCount();

            int eastCol1 = shotTable.getColumnIndex("Easting");
            int northCol1 = shotTable.getColumnIndex("Northing");
            int elevCol1 = shotTable.getColumnIndex("Elevation");

            int eastCol2 = receiverTable.getColumnIndex("Easting");
            int northCol2 = receiverTable.getColumnIndex("Northing");
            int elevCol2 = receiverTable.getColumnIndex("Elevation");

            firstEasting = shotTable.getDouble(firstPoint, eastCol1);
            firstNorthing = shotTable.getDouble(firstPoint, northCol1);
            firstElevation = shotTable.getDouble(firstPoint, elevCol1);

            secondEasting = receiverTable.getDouble(secondPoint, eastCol2);
            secondNorthing = receiverTable.getDouble(secondPoint, northCol2);
            secondElevation = receiverTable.getDouble(secondPoint, elevCol2);

            totalLength = Math.sqrt((secondEasting - firstEasting) * (secondEasting - firstEasting) + (secondNorthing - firstNorthing) * (secondNorthing - firstNorthing));
            bearing = Math.atan2((secondNorthing - firstNorthing), secondEasting - firstEasting);

            segmentCount = (int) (totalLength / 40);

            segmentLength = totalLength / (2 * segmentCount);
            columnCount = 2 * segmentCount + 1;

            firstCosts = new double[segmentCount + 1];
            secondCosts = new double[segmentCount + 1];

            coordinates = new double[refractorCount + 1][columnCount];
            weights = new double[refractorCount + 1][columnCount];
            pathCosts = new double[refractorCount + 1];

            firstSplits = new int[refractorCount + 1];
            secondSplits = new int[refractorCount + 1];
        }
        catch (Exception e)
        {
            ErrorLogger.logException(e);
        }
    }
    /**
     * The left cost joins column 0 of row 0 to column segment of row 1 over a horizontal run of
     * segment * segmentLength. The right cost mirrors this from the last column of row 0. For
     * example, with columnCount 13 and segment 2, the left side pairs columns 0 and 2 and the
     * right side pairs 12 and 10.
     */
    public void computeBoundaryCosts()
    {
        try
        {
            for (int segment = 0; segment <= segmentCount; segment++)
            {
                double xDist = segmentLength * segment;
                double zDist = coordinates[0][0] - coordinates[1][segment];

                double value = Math.sqrt(xDist * xDist + zDist * zDist);
                double weight = (weights[0][0] + weights[1][segment]) / 2;
                double cost = value / weight;

                firstCosts[segment] = cost;

                double zDist2 = coordinates[0][columnCount - 1] - coordinates[1][columnCount - 1 - segment];
                double value2 = Math.sqrt(xDist * xDist + zDist2 * zDist2);
                double weight2 = (weights[0][columnCount - 1] + weights[1][columnCount - 1 - segment]) / 2;

                double cost2 = value2 / weight2;
                secondCosts[segment] = cost2;
            }
        }
        catch (Exception e)
        {
            ErrorLogger.logException(e);
        }
    }


    /**
     * Row 0 and row 1 go to their own calculations and return at once.
     */
    public void computeRow(int row)
    {
        try
        {
            if (row == 0)
            {
                computeFirstPathCost();
                return;
            }

            if (row == 1)
            {
                computeBestPath();
                return;
            }

            int start = 0;
            for (int right = 0; right <= segmentCount; right++)
            {
                for (int left = start; left <= refractorCount; )
                {

                }
            }
        }
        catch (Exception e)
        {
            ErrorLogger.logException(e);
        }
    }


    /**
     * Adds the cost of each step between adjacent columns along row 0, each spanning segmentLength
     * horizontally; 13 columns give 12 steps.
     */
    public void computeFirstPathCost()
    {
        try
        {
            double rightPathCost = 0;

            for (int segment = 0; segment < columnCount - 1; segment++)
            {
                double zDist = coordinates[0][segment] - coordinates[0][segment + 1];
                double value = Math.sqrt(segmentLength * segmentLength + zDist * zDist);
                double weight = (weights[0][segment] + weights[0][segment + 1]) / 2;
                double cost = value / weight;

                rightPathCost += cost;
            }

            pathCosts[0] = rightPathCost;
        }
        catch (Exception e)
        {
            ErrorLogger.logException(e);
        }
    }


    /**
     * For each split s below segmentCount, the left candidate is firstCosts[s] plus the row-1
     * steps from column s to the middle column. The right candidate mirrors this from column
     * columnCount - 1 - s. Each side keeps its own minimum, so the two splits can differ, and the
     * strict comparison keeps the lowest split on ties.
     */
    public void computeBestPath()
    {
        try
        {
            // Sentinel value, so any candidate cost below it replaces it.
            double bestLeftCost = 1e24;
            int bestFirstSplit = -1;
            double bestRightCost = 1e24;
            int bestSecondSplit = -1;

            for (int leftSplit = 0; leftSplit < segmentCount; leftSplit++)
            {
                double leftCost = 0;
                double rightCost = 0;

                // For example, with segmentCount 6 and s = 2, the left side adds steps 2→3 through
                // 5→6 and the right side adds 10→9 through 7→6, four steps each.
                for (int bottom = leftSplit; bottom < segmentCount; bottom++)
                {
                    double zDist1 = coordinates[1][bottom] - coordinates[1][bottom + 1];
                    double value1 = Math.sqrt(segmentLength * segmentLength + zDist1 * zDist1);
                    double weight1 = (weights[1][bottom] + weights[1][bottom + 1]) / 2;
                    double cost1 = value1 / weight1;

                    double zDist2 = coordinates[1][columnCount - 1 - bottom] - coordinates[1][columnCount - 2 - bottom];
                    double value2 = Math.sqrt(segmentLength * segmentLength + zDist2 * zDist2);
                    double weight2 = (weights[1][columnCount - 1 - bottom] + weights[1][columnCount - 2 - bottom]) / 2;
                    double cost2 = value2 / weight2;

                    leftCost += cost1;
                    rightCost += cost2;
                }

                double bestPath1 = leftCost + firstCosts[leftSplit];

                if (bestPath1 < bestLeftCost)
                {
                    bestLeftCost = bestPath1;
                    bestFirstSplit = leftSplit;
                }

                double bestPath2 = rightCost + secondCosts[leftSplit];

                if (bestPath2 < bestRightCost)
                {
                    bestRightCost = bestPath2;
                    bestSecondSplit = leftSplit;
                }
            }

            // A split at segmentCount means the boundary step lands on the middle column itself,
            // so no row-1 steps are added and only the boundary cost is compared.
            if (firstCosts[segmentCount] < bestLeftCost)
            {
                bestLeftCost = firstCosts[segmentCount];
                bestFirstSplit = segmentCount;
            }

            if (secondCosts[segmentCount] < bestRightCost)
            {
                bestRightCost = secondCosts[segmentCount];
                bestSecondSplit = segmentCount;
            }

            // Both halves end at the middle column, so their costs add with no step counted twice.
            double bestPathCost = bestLeftCost + bestRightCost;
            pathCosts[1] = bestPathCost;

            firstSplits[1] = bestFirstSplit;
            secondSplits[1] = bestSecondSplit;
        }
        catch (Exception e)
        {
            ErrorLogger.logException(e);
        }
    }


}
