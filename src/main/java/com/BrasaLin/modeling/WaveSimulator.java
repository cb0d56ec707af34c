/*
 * Advances a 3-D pressure wavefield held in a VelocityModel's named grids, using an explicit
 * second-order finite-difference scheme. It injects a source wavelet at one cell and damps the
 * edges with separable per-axis sponge factors. The expected order is buildSponge, then
 * placeSource, then propagate. buildSponge sizes the sponge arrays that propagate checks;
 * placeSource snaps the source to a cell, sets the time step and zeroes the pressure grids;
 * propagate calls stepPressure once per step and advances m_sourceTime. Grids are indexed
 * [x][y][z]; stepShear updates a second field the same way, but propagate does not call it.
 */
package com.BrasaLin.modeling;

public class WaveSimulator
{
    protected int m_sizeX, m_sizeZ, m_sizeY;
    /**
     * Per-axis edge damping factors. buildSponge replaces the length-2 defaults, and the step
     * methods multiply the three factors for each cell.
     */
    protected float [] m_spongeX = new float[2], m_spongeZ = new float[2], m_spongeY = new float[2];

    protected
        double  m_spongeDamping = 0.90,
                m_spongeDecay = 0.020,
                m_timeStep = 0.00025;

    /**
     * Seconds since the source started: zeroed by placeSource, advanced by propagate, and read by
     * stepPressure to evaluate the wavelet.
     */
    public
        double  m_sourceTime;

    protected
        int     m_sourceX, m_sourceZ, m_sourceY;


    public void placeSource(VelocityModel model, double X, double Y, double Z, double timeStep)
    {
        try
        {
            int numX = model.getNumX(), numZ = model.getNumZ(), numY = model.getNumY();

            double dx = X - model.getPositionX(),
                   dy = Y - model.getPositionY(),
                   dz = Z - model.getPositionZ();

            m_sourceTime = 0.0;

            // timeStep arrives in milliseconds and is stored in seconds, matching propagate and
            // rickerWavelet; it replaces the 0.00025 default.
            m_timeStep = 0.001*timeStep;

            // Gives the nearest cell index by adding 0.5 and truncating, then clamps it to the
            // grid. With spacing 25, dx=60 gives 2.9 → 2; dx=-40 gives -1.1 → -1 → 0, so a source
            // outside the model moves to the nearest face.
            m_sourceX = (int)(0.5 + dx / model.getSpacing()); m_sourceX = Math.max(0,m_sourceX); m_sourceX = Math.min(numX - 1,m_sourceX);
            m_sourceZ = (int)(0.5 + dz / model.getSpacing()); m_sourceZ = Math.max(0,m_sourceZ); m_sourceZ = Math.min(numZ - 1,m_sourceZ);
            m_sourceY = (int)(0.5 + dy / model.getSpacing()); m_sourceY = Math.max(0,m_sourceY); m_sourceY = Math.min(numY - 1,m_sourceY);

            // Zeroing all three time levels starts the field from rest. stepPressure never writes
            // the outer faces of pfield_timePlus, so these zeros stay there.
            model.fillGrid("pfield_time",      0.0f);
            model.fillGrid("pfield_timeMinus", 0.0f);
            model.fillGrid("pfield_timePlus",  0.0f);

            model.getGrid("Velocity");
        }
        catch(Exception E)
        {
            E.printStackTrace();
        }
    }

    /**
     * Needs buildSponge first, because with the default length-2 sponge arrays any grid axis other
     * than 2 throws. numSteps truncates: 100 ms at a 0.00025 s step gives 400 steps, and a
     * remainder shorter than one step is skipped. Exceptions are printed and then rethrown.
     */
    public void propagate(VelocityModel model, double duration_ms) throws Exception
    {
        try
        {
            int numX = model.getNumX(), numZ = model.getNumZ(), numY = model.getNumY();

            model.getGrid("pqSum");
            model.getGrid("pfield_time");
            model.getGrid("qfield_time");

            if(numX!=m_spongeX.length) throw new Exception("numX != m_spongeX.length");
            if(numZ!=m_spongeZ.length || numY!=m_spongeY.length) throw new Exception("numZ or numY != m_spongeZ.length");

            int numSteps = (int)(0.001*duration_ms / m_timeStep);

            for(int step=0; step<numSteps; step++)
            {
                stepPressure(model);  // propagate

                m_sourceTime += m_timeStep;
            }

        }
        catch(Exception E)
        {
            E.printStackTrace();
            throw E;
        }
    }

    protected static long m_waveletCount = 0;

    /**
     * A 25 Hz cosine under a Gaussian envelope centered at 0.020 s. decay makes the envelope fall
     * to 0.2 at 0.040 s from the center, since exp(-decay×0.0016) = exp(ln 0.2). Because it uses
     * |shift − t|, the pulse is symmetric about 0.020 s and peaks at 1.0 there. Each call
     * increments the shared static counter.
     */
    public static float rickerWavelet(double t)
    {
        try
        {
            double f = 25.0; // (hz)
            double w = 2.0*Math.PI*f;  // angular frequency
            double logAmp = Math.log(0.2);
            double decay = -logAmp / (0.040*0.040);
            double A = 1.0; // amplitude coef.
            double shift = 0.020;

            double T = Math.abs(shift - t);

            double W = A*Math.cos(w*(T))*Math.exp(-decay*T*T); // Ricker Wavelet

            ++m_waveletCount;

            return (float)W;
        }
        catch(Exception E)
        {
            E.printStackTrace();
            return 0.0f;
        }
    }

    /**
     * Runs one time step in two passes. The first pass shifts the time levels: old current goes
     * into minus, and damped plus becomes current. The second pass writes new plus values for
     * interior cells from the 7-point Laplacian. The order matters, because the second pass reads
     * the levels the first pass just shifted.
     */
    public void stepPressure(VelocityModel model)
    {
        try
        {
            int numX = model.getNumX(), numZ = model.getNumZ(), numY = model.getNumY();
            double spacing = model.getSpacing();

            float[][][] pfield_timePlus  = model.getGrid("pfield_timePlus"),
                        pfield_time      = model.getGrid("pfield_time"),
                        pfield_timeMinus = model.getGrid("pfield_timeMinus"),
                        qfield_time      = model.getGrid("qfield_time"),
                        velocityGrid     = model.getGrid("Velocity"),
                        delta            = model.getGrid("Delta"),
                        epsilon          = model.getGrid("Epsilon");

            float compMax = 0.0f;

            for(int x=0; x<numX; x++)
            {
                for(int y = 0; y < numY; y++)
                {
                    float localCompMax = 0.0f;

                    for (int z = 0; z < numZ; z++)
                    {
                        float spongeCoef = m_spongeX[x] * m_spongeZ[z] * m_spongeY[y];

                        pfield_timeMinus[x][y][z] = pfield_time[x][y][z];

                        // The sponge is applied as each level becomes current, so a cell lying in
                        // edge bands on several axes is damped by the product of those factors,
                        // and the damping compounds over steps.
                        pfield_time[x][y][z] = spongeCoef * pfield_timePlus[x][y][z];

                        compMax = Math.max(compMax, Math.abs(pfield_time[x][y][z]));

                        localCompMax = Math.max(localCompMax, Math.abs(pfield_time[x][y][z]));
                    }
                }
            }

            // Both the current and the previous level at the source cell get the same value w, so
            // press there equals 2w − w = w before the Laplacian term is added.
            pfield_timeMinus[m_sourceX][m_sourceY][m_sourceZ] = 1000.0f * rickerWavelet(m_sourceTime);
            pfield_time[m_sourceX][m_sourceY][m_sourceZ] = 1000.0f * rickerWavelet(m_sourceTime);
            double tpFactor = m_timeStep / spacing;

            int n = 0;

            // Only cells 1..n−2 on each axis are updated, which keeps every neighbor index in
            // bounds.
            for(int x=1; x<numX-1; x++)
                for(int y = 1; y<numY-1; y++)
                    for(int z = 1; z<numZ-1; z++)
                    {
                        float velocity = velocityGrid[x][y][z];

                        // tp is (v·dt/h)². With v=1.0e4, dt=0.00025 and h=25, v·dt/h = 0.1 and tp
                        // = 0.01. This explicit 3-D scheme is stable only while v·dt/h stays at or
                        // below 1/√3 ≈ 0.577.
                        float tp = (float)(velocity * velocity * tpFactor * tpFactor);

                        float press = 2.0f * pfield_time[x][y][z] - pfield_timeMinus[x][y][z];

                        float xShunt = pfield_time[x + 1][y][z] - 2.0f * pfield_time[x][y][z] + pfield_time[x - 1][y][z],
                                yShunt = pfield_time[x][y + 1][z] - 2.0f * pfield_time[x][y][z] + pfield_time[x][y - 1][z],
                              zShunt = pfield_time[x][y][z + 1] - 2.0f * pfield_time[x][y][z] + pfield_time[x][y][z - 1];

                       pfield_timePlus[x][y][z] = press + tp * (xShunt + yShunt + zShunt); // final step, produces pfield_timePlus

                       if(x ==m_sourceX && y ==m_sourceY)
                           n=0;

                    }
        }
        catch(Exception E)
        {
            E.printStackTrace();
        }
    }

    /**
     * Applies the same time-level shift and sponge to the q field, then a leapfrog update. Its
     * extra term is tp × 2 × 0.25 = 0.5·tp times the x and z second differences of both p and q; y
     * differences are not included. The interior starts two cells in from each face, so the outer
     * two layers of qfield_timePlus keep their previous values.
     */
    public void stepShear(VelocityModel model)
    {
        try
        {
            int numX = model.getNumX(), numZ = model.getNumZ(), numY = model.getNumY();
            double spacing = model.getSpacing();

            float compMax = 0.0f;

            float[][][] qfield_timePlus  = model.getGrid("qfield_timePlus"),
                        qfield_time      = model.getGrid("qfield_time"),
                        qfield_timeMinus  = model.getGrid("qfield_timeMinus"),
                        pfield_time   = model.getGrid("pfield_time"),
                        velocityGrid     = model.getGrid("Velocity"),
                        delta            = model.getGrid("Delta"),
                        epsilon          = model.getGrid("Epsilon");

            for(int x=0; x<numX; x++)
                for(int z = 0; z<numZ; z++)
                    for(int y = 0; y < numY; y++)
                    {
                        float spongeCoef = m_spongeX[x] * m_spongeZ[z] * m_spongeY[y];

                        qfield_timeMinus[x][y][z] = qfield_time[x][y][z];

                        qfield_time[x][y][z] = spongeCoef * qfield_timePlus[x][y][z];

                        compMax = Math.max(compMax,Math.abs(qfield_time[x][y][z]));
                    }

            double tpFactor = m_timeStep / spacing;

            for(int x = 2; x<numX-2; x++)
                for(int z = 2; z<numZ-2; z++)
                    for(int y = 2; y<numY-2; y++)
                    {
                        float velocity = velocityGrid[x][y][z];
                        double tp = (velocity * velocity * tpFactor * tpFactor);

                        qfield_timePlus[x][y][z] = (float)(2.0f * qfield_time[x][y][z] - qfield_timeMinus[x][y][z]
                                + tp * (2.0f*(0.25f - 0.0f) * (
                                  pfield_time[x + 1][y][z] - 2.0f * pfield_time[x][y][z] + pfield_time[x - 1][y][z] +
                                  qfield_time[x + 1][y][z] - 2.0f * qfield_time[x][y][z] + qfield_time[x - 1][y][z] +

                                pfield_time[x][y][z + 1] - 2.0f * pfield_time[x][y][z] + pfield_time[x][y][z - 1] +
                                qfield_time[x][y][z + 1] - 2.0f * qfield_time[x][y][z] + qfield_time[x][y][z - 1]
                                )
                        )
                        );
                    }
        }
        catch(Exception E)
        {
            E.printStackTrace();
        }
    }


    /**
     * Reallocates a sponge array only when its length differs from the grid axis. It then fills
     * the array with 1 inside and exp(−(damping·d)²) in a band of size cells, with d running from
     * 1 at the band's inner edge to size at the face. The z axis is damped only at its low-index
     * end; x and y are damped at both ends. With damping 0.02 and size 20, the face cell gets
     * exp(−0.16) ≈ 0.852 and the innermost band cell exp(−0.0004) ≈ 0.9996.
     */
    public void buildSponge(VelocityModel model, int size, double damping)
    {
        try
        {
            int numX = model.getNumX(),
                numZ = model.getNumZ(),
                numY = model.getNumY();

            if(m_spongeX.length != numX)
                m_spongeX = new float[numX];

            if(m_spongeZ.length != numZ)
                m_spongeZ = new float[numZ];

            if(m_spongeY.length != numY)
                m_spongeY = new float[numY];

            float spongeCoef = 0.9995f;

            for(int z=0; z<numZ; z++)
            {
                m_spongeZ[z] = 1.0f;

                if(z < size)
                {
                    double alpha = damping * (size - z);

                    m_spongeZ[z] = (float)Math.exp(-(alpha*alpha));
                }
            }

            for(int x=0; x<numX; x++)
            {
                m_spongeX[x] = 1.0f;

                if(x < size)
                {
                    double alpha = damping * (size - x);

                    m_spongeX[x] = (float)Math.exp(-(alpha * alpha));
                }

                // If size is more than half the axis, the two bands overlap and this second
                // assignment wins.
                if(x >= numX - size)
                {
                    double alpha = damping * (x -(numX - size - 1));

                    m_spongeX[x] = (float)Math.exp(-(alpha * alpha));
                }
            }

            for(int y=0; y<numY; y++)
            {
                m_spongeY[y] = 1.0f;

                if(y < size)
                {
                    double alpha = damping * (size - y);

                    m_spongeY[y] = (float) Math.exp(-(alpha * alpha));
                }

                if(y >= numY - size)
                {
                    double alpha = damping * (y - (numY - size - 1));

                    m_spongeY[y] = (float) Math.exp(-(alpha * alpha));
                }
            }
        }
        catch(Exception E)
        {
            E.printStackTrace();
        }
    }


}
