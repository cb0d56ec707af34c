/*
 * Builds a constant-velocity test VelocityModel, traces random rays through it with
 * TravelTimeSolver, and prints each solver travel time beside a closed-form prediction. It also
 * fits the orientation and center of a 2-D point cloud on a RotatedGrid. The fitting instance
 * keeps points in growable arrays: setup comes first to attach the grid and allocate storage, and
 * addPoint appends points. fitRotation then searches angles by re-feeding every point into the
 * grid's sums, sets the grid's rotation and center, and drops the arrays. runFitTest drives that
 * sequence on a rotated rectangle of random points.
 */
package com.BrasaLin.modeling;

import com.PecosCore.Data.grid.RayPath;
import com.PecosCore.Data.geometry.RotatedGrid;
import com.PecosCore.Data.geometry.TravelTimeSolver;

import java.util.Random;

public class RotationFitter
{
    /**
     * Delegates to runSweep only; createTestModel and runFitTest are not reached from here.
     */
    public static void runDemo()
    {
        runSweep();
    }

    /**
     * Returns the filled model after printing 100 comparison lines, or null if any step throws;
     * the printed model times come from traceByPhaseAngle.
     */
    public static VelocityModel createTestModel()
    {
        try
        {
            VelocityModel model = new VelocityModel();

            Random pseudo = new Random();

            // sizeY is not read; sizeX becomes the single spacing used for all three axes of the
            // 200-cell grid.
            double sizeX = 25.0,
                   sizeY = 25.0;

            int   numX = 200,
                  numY = 200,
                  numZ = 200;

            double  originX = 0.0,
                    originY = 0.0,
                    originZ = 0.0,
                    spacingConst = sizeX;

            model.setPosition(originX, originY, originZ);
            model.setSpacing(spacingConst);
            model.setDimensions(numX, numY, numZ);

            // Vertical velocity is 20% above horizontal, and each grid holds one value everywhere,
            // so the travel time along a straight line has the closed form computed below.
            float constVelocityH = (float) 1.0e4, constVelocityZ = (float) 1.2e4;

            model.fillGrid("VelocityZ", constVelocityZ);
            model.fillGrid("VelocityH", constVelocityH);
            model.fillGrid("VelAngle", 0.0f);
            model.fillGrid("VelAnis", 0.0f);

            float h = 0.0f;

            RayPath r = new RayPath();

            double maxZ = model.getExtentZ();

            long startTime = System.currentTimeMillis();

            TravelTimeSolver solver = new TravelTimeSolver();

            // One RayPath and one solver are reused for every ray; setupRays and the four
            // interpolateGrid calls repopulate the path for the new endpoints before each trace.
            for (int s=0; s<100; s++)
            {
                double startX = pseudo.nextDouble() * model.getExtentX(), startY = pseudo.nextDouble() * model.getExtentY(),
                       endX  = pseudo.nextDouble() * model.getExtentX();
                double endY  = pseudo.nextDouble() * model.getExtentY();

                model.setupRays(r, startX, startY, endX, endY);

                model.interpolateGrid(r, "VelocityZ");
                model.interpolateGrid(r, "VelocityH");
                model.interpolateGrid(r, "VelAngle");
                model.interpolateGrid(r, "VelAnis");

                // A and B are drawn between 2% and 98% of the vertical extent, so both ray ends
                // stay inside the model's depth range.
                double A = maxZ*(0.02+0.96*pseudo.nextDouble());
                double B = maxZ*(0.02+0.96*pseudo.nextDouble());

                solver.traceByPhaseAngle(r, A, B);

                double maxH = r.getHorizontalDistance();

                // alpha is the dip of the straight line joining the two ends; the predicted speed
                // blends the horizontal and vertical velocities by cos² and sin² of that dip.
                double diff  = (A - B),
                        alpha = Math.atan2(diff,  maxH),
                        scosSq = Math.cos(alpha) * Math.cos(alpha),
                        ssinSq = Math.sin(alpha) * Math.sin(alpha);

                double dist = Math.sqrt(diff*diff+maxH*maxH);

                // Straight-line distance over the blended speed, times 1000. For dh=3000 and dz=0,
                // alpha is 0, the speed is 1.0e4 and the prediction is 300.
                double predicted = 1000.0*dist / Math.sqrt( scosSq*constVelocityH*constVelocityH + ssinSq*constVelocityZ*constVelocityZ );

                double modelTime = 1000.0*solver.getTravelTime();

                // startTime is taken once before the loop, so each line shows total elapsed
                // milliseconds so far, not the time spent on that ray.
                long duration = System.currentTimeMillis() - startTime;

                //                                 #  ms   predicted time         model time         diff            %diff                   dh                    dz
                String s1=String.format("%2d  %4d  predicted=%8.4f  model=%8.4f  diff: %6.4f  %%diff: %5.3f  dh=%7.2f  dz=%8.2f", s, duration, predicted, modelTime, predicted - modelTime, 100.0 * (predicted - modelTime) / predicted, maxH, diff);

                System.out.println(s1);
            }

            return model;

        }
        catch(Exception E)
        {
            E.printStackTrace();
        }

        return null;
    }

    /**
     * Uses the same model and random-ray setup as createTestModel, but traces 200 rays with
     * traceElliptical and does not return the model.
     */
    public static void runSweep()
    {
        try
        {
            VelocityModel model = new VelocityModel();

            Random pseudo = new Random();

            double sizeX = 25.0,
                    sizeY = 25.0;

            int numX = 200,
                    numY = 200,
                    numZ = 200;

            int rays = 200;

            double  originX = 0.0,
                    originY = 0.0,
                    originZ = 0.0,
                    spacingConst = sizeX;

            model.setPosition(originX, originY, originZ);
            model.setSpacing(spacingConst);
            model.setDimensions(numX, numY, numZ);

            float constVelocityH = (float) 1.0e4, constVelocityZ = (float) 1.2e4;

            model.fillGrid("VelocityZ", constVelocityZ);
            model.fillGrid("VelocityH", constVelocityH);
            model.fillGrid("VelAngle", 0.0f);
            model.fillGrid("VelAnis", 0.0f);

            RayPath r = new RayPath();

            double maxZ = model.getExtentZ();

            long startTime = System.currentTimeMillis();

            TravelTimeSolver solver = new TravelTimeSolver();

            for (int s=0; s<rays; s++)
            {
                double startX = pseudo.nextDouble() * model.getExtentX(), startY = pseudo.nextDouble() * model.getExtentY(),
                       endX  = pseudo.nextDouble() * model.getExtentX();
                double endY  = pseudo.nextDouble() * model.getExtentY();

                model.setupRays(r, startX, startY, endX, endY);

                model.interpolateGrid(r, "VelocityZ");
                model.interpolateGrid(r, "VelocityH");
                model.interpolateGrid(r, "VelAngle");
                model.interpolateGrid(r, "VelAnis");

                double A = maxZ*(0.02+0.96*pseudo.nextDouble());
                double B = maxZ*(0.02+0.96*pseudo.nextDouble());

                solver.traceElliptical(r, A, B);

                double maxH = r.getHorizontalDistance();

                double diff  = (A - B),
                        alpha = Math.atan2(diff,  maxH),
                        scosSq = Math.cos(alpha) * Math.cos(alpha),
                        ssinSq = Math.sin(alpha) * Math.sin(alpha);

                Math.sqrt(diff*diff+maxH*maxH);

                Math.sqrt(scosSq*constVelocityH*constVelocityH + ssinSq*constVelocityZ*constVelocityZ);

                // Each component is divided by its own velocity and the two are combined in
                // quadrature, times 1000. For dh=3000 and dz=1200: 3000²/1.0e8 = 0.09,
                // 1200²/1.44e8 = 0.01, and sqrt(0.10) × 1000 ≈ 316.2.
                double predicted = 1000.0*Math.sqrt( maxH*maxH/(constVelocityH*constVelocityH) + diff*diff/(constVelocityZ*constVelocityZ) );

                double modelTime = 1000.0*solver.getTravelTime();

                long duration = System.currentTimeMillis() - startTime;

                //                             #       ms   predicted time         model time        diff                     %diff                    dh                    dz
                String s1=String.format("profile: %3d  time(ms): %4d  predicted=%8.4f  model=%8.4f  diff: %7.4f  %%diff: %6.3f  dh=%7.2f  dz=%8.2f", s, duration, predicted, modelTime, predicted - modelTime, 100.0 * (predicted - modelTime) / predicted, maxH, diff);

                // If both ends coincide, predicted is 0 and the %diff column prints NaN.
                System.out.println(s1);
            }
        }
        catch(Exception E)
        {
            E.printStackTrace();
        }
    }

    /**
     * Adds the corner (-1000, 0) first, then 400 points drawn uniformly in a 4000 by 1000
     * rectangle and rotated by π/6 about that corner, and fits them. The fitted angle and center
     * are left on solverObj and not printed.
     */
    public static void runFitTest()
    {
        try
        {
            RotatedGrid solverObj = new RotatedGrid();

            RotationFitter solver = new RotationFitter();

            Random pseudo = new Random();

            double angle = Math.PI/6.0, width = 4000.0, thickness = 1000.0;

            int numPoints = 400;

            double x0 = -1000.0, y0 = 0.0;

            // sigma is passed to every addSample call in fitRotation; setup clamps negative values
            // to 0.
            final double sigma = 0.001;

            solver.setup(solverObj,sigma);

            solver.addPoint(x0,y0);

            for(int i=0; i<numPoints; i++)
            {
                double x = width*pseudo.nextDouble();
                double y = thickness*pseudo.nextDouble();

                // rotate the sample by angle around the origin point
                solver.addPoint(x0 + x*Math.cos(angle) - y*Math.sin(angle),
                                y0 + y*Math.cos(angle) + x*Math.sin(angle));
            }

            solver.fitRotation();
        }
        catch(Exception E)
        {
            E.printStackTrace();
        }
    }

    /**
     * Number of stored points; entries at or beyond this index in m_xs and m_ys are spare
     * capacity.
     */
    protected int           m_pointCount = 0;
    protected double        m_sigma;
    protected double [] m_xs, m_ys, m_zs;
    protected             RotatedGrid     m_solver;

    /**
     * Must run before addPoint, because it allocates the arrays addPoint writes to. Calling it
     * again resets the count and discards earlier points. The grid starts from center (0,0), and
     * fitRotation replaces that center at the end.
     */
    public void setup(RotatedGrid solver, double sigma)
    {
        try
        {
            m_solver = solver;
            m_solver.setCenter(0,0);

            m_pointCount = 0;

            m_sigma = Math.max(0.0,sigma);

            m_xs = new double[30]; // initial capacity
            m_ys = new double[30]; // initial capacity
        }
        catch(Exception E)
        {
            E.printStackTrace();
        }
    }

    public void addPoint(double x, double y)
    {
        try
        {
            // Grows both arrays together when they are full. From the initial 30 slots, the 31st
            // point gives a new length of 30×2+2000 = 2060. Before setup the arrays are null, and
            // the resulting exception is caught and printed, so the point is dropped.
            if(m_pointCount >= m_xs.length)
            {
                int newLength = m_pointCount*2 + 2000;
                double[] temp = new double[newLength];

                // copy
                for(int i=0; i<m_pointCount; i++)
                    temp[i] = m_xs[i];

                m_xs = temp;

                temp = new double[newLength];
                // copy
                for(int i=0; i<m_pointCount; i++)
                    temp[i] = m_ys[i];

                m_ys = temp;
            }

            m_xs[m_pointCount] = x;
            m_ys[m_pointCount] = y;

            ++m_pointCount;
        }
        catch(Exception E)
        {
            E.printStackTrace();
        }
    }

    /**
     * The coarse pass picks the angle that maximizes the grid's x variance; the fine passes then
     * minimize the product of x and y variances near that angle. Each tried angle re-feeds every
     * stored point after resetSums, so the search makes 20 + 9×11 + 1 = 120 passes over the
     * points. Afterward the arrays are null, so later addPoint or fitRotation calls fail inside
     * and only print a stack trace.
     */
    public void fitRotation()
    {
        try
        {
            double  theta = 0.0,
                    coarseTheta = 0.0, bestTheta = 0.0;

            double max = 0.0;

            int numThetaSteps = 20;

            // 20 angles from −π/2 to +π/2 inclusive, π/19 (about 9.5°) apart. The comparison is
            // strict and max starts at 0, so zero variance at every angle leaves coarseTheta at 0.
            for(int i=0;i<numThetaSteps;i++)
            {
                theta = -0.5 * Math.PI + i * Math.PI / (numThetaSteps-1);

                m_solver.setRotation(theta);

                m_solver.resetSums();

                for(int k=0;k<m_pointCount;k++)
                    m_solver.addSample(m_xs[k],m_ys[k],m_sigma);

                if(m_solver.statsX.getVariance() > max)
                {
                    max = m_solver.statsX.getVariance();
                    coarseTheta = theta;
                }
            }

            // The first fine window spans ±π/4 around the coarse angle: width π/2 ≈ 1.571, sampled
            // at 11 angles about 0.157 apart.
            double lowTheta = coarseTheta - 0.25 * Math.PI,
                    hiTheta = coarseTheta + 0.25 * Math.PI;

            max = Double.MAX_VALUE;
            bestTheta = coarseTheta;

            numThetaSteps = 11;

            for(int j=0; j<9; j++)
            {
                for(int i=0;i<numThetaSteps;i++)
                {
                    theta = lowTheta + i * (hiTheta - lowTheta) / (numThetaSteps - 1);

                    m_solver.setRotation(theta);

                    m_solver.resetSums();

                    for(int k=0;k<m_pointCount;k++)
                        m_solver.addSample(m_xs[k],m_ys[k],m_sigma);

                    double varianceProduct = m_solver.statsX.getVariance() * m_solver.statsY.getVariance();

                    // max is not reset between rounds, so a round changes bestTheta only if it
                    // beats the best product of every earlier round.
                    if(varianceProduct < max)
                    {
                        max = varianceProduct;
                        bestTheta = theta;
                    }
                }

                // Each round recenters on bestTheta at 0.4 of the previous width, so widths run
                // π/2, 0.628, 0.251 and so on. The ninth round spans about (π/2)×0.4⁸ ≈ 0.00103
                // rad, sampled about 0.0001 apart. Because each window follows bestTheta, it can
                // drift past the first ±π/4 window.
                double delta = hiTheta - lowTheta;

                lowTheta = bestTheta - 0.2 * delta;
                hiTheta  = bestTheta + 0.2 * delta;
            }

            m_solver.setRotation(bestTheta);  // reset

            // The sums are rebuilt at the chosen angle so that the means below come from
            // bestTheta, not from the last angle tried in the search.
            m_solver.resetSums();

            double cosVal = Math.cos(bestTheta),
                    sinVal = Math.sin(bestTheta);

            for(int k=0;k<m_pointCount;k++)
                m_solver.addSample(m_xs[k], m_ys[k], m_sigma);

            double meanX = m_solver.statsX.getMean();
            double meanY = m_solver.statsY.getMean();

            // The mean is rotated by +bestTheta before it becomes the center.
            m_solver.setCenter(cosVal*meanX - sinVal*meanY,
                       cosVal*meanY + sinVal*meanX);  // finish up the rotation fitting sums to compute center position

            // Converts each point with the new center and rotation, and prints a message for any
            // point that lands at a negative grid coordinate; the fit itself is kept.
            for(int k=0;k<m_pointCount;k++)
            {
                m_solver.computeGridPosition(m_xs[k],m_ys[k]);

                if(m_solver.gridX < 0 || m_solver.gridY < 0)
                    System.out.println("ERROR!!!! (this.GridX < 0 || this.GridY < 0)");
            }

            // Releases the point storage; setup has to be called again before new points can be
            // added.
            m_xs = m_ys = null;
        }
        catch(Exception E)
        {
            E.printStackTrace();
        }

    }

}
