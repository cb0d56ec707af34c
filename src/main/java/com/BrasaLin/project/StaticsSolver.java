/*
 * Fits per-sample statics over a set of traces: accumulate adds one trace at a time, pairing each
 * sample value y with the squared error term e² that the velocity table gives for that trace's
 * offset and keeping per-sample sums of 1, y, e², e²·y and e⁴. computeStatics then solves, for
 * every sample, a least-squares line y ≈ residual + shift·e², and runs updateAll to refine a
 * correction per sample from its neighbours together with a matching amplitude estimate. The
 * required order is allocate, reset, accumulate for each trace, then computeStatics. The arrays
 * are public and are read back directly once the solve finishes.
 */
package com.BrasaLin.project;

import com.PecosCore.Data.TraceData;
import com.PecosCore.util.ErrorLogger;
import com.BrasaLin.imaging.VelocityTable;

public class StaticsSolver 
{

    //values for computing means for statics solver, and when converged the residuals
    public float values[], minValue[], maxValue[];
    public float smoothedValue[];
    public float residualShift[], staticShift[];
    public double sumAbsResidual = 0.0, sumAbsShift = 0.0, residualRatio = 0.0, maxOffset, totalWeight;
    public int windowSize = 5;

    public double traceCount[];
    public double sumSquares[];
    public double sumValues[];
    public double sumQuartics[];
    public double sumCrossProducts[];


    public float estimate[];
    public float correction[];
    
    /**
     * Arrays are recreated only when the size changes, so an unchanged size keeps the old contents
     * and reset is needed before the next accumulation.
     */
    public void allocate(int size)
    {
        try
        {
            boolean needNew = true;
            
            if(traceCount != null)
            {
                needNew = (traceCount.length != size);
            }
            
            
            if(needNew)
            {
                //allocate data arrays
                minValue =  new float[size];
                maxValue = new float[size];
                smoothedValue = new float[size];
                residualShift = new float[size];
                staticShift = new float[size];
                traceCount = new double[size];
                sumSquares = new double[size];
                sumValues = new double[size];
                sumQuartics = new double[size];
                sumCrossProducts = new double[size];
                values = new float[size];
                estimate = new float[size];
                correction = new float[size];
            }
        }
        catch(Exception ex)
        {
            ErrorLogger.log(ex);
        }
    }
    
    
    
    public void reset()
    {
        try
        {
            totalWeight = 0.0;
            maxOffset = 0.0;
            sumAbsResidual = 0.0;
            sumAbsShift = 0.0;
            residualRatio = 0.0;

            for(int i = 0; i < traceCount.length; i++)
            {
                minValue[i] = 0.0f;
                maxValue[i] = 0.0f;
                smoothedValue[i] = 0.0f;

                //near-zero count so that empty samples do not divide by zero
                traceCount[i] = 9.99994610111476e-41;
                sumSquares[i] = 0.0;
                sumValues[i] = 0.0;
                sumQuartics[i] = 0.0;
                sumCrossProducts[i] = 0.0;
                
                estimate[i] = 0.0f;
                correction[i] = 0.0f;
            }
        }
        catch(Exception ex)
        {            
            ErrorLogger.log(ex);
        }
    }
    

    /**
     * Every array length has to equal the trace length and the velocity table's errors length, or
     * the call throws. The trace samples are copied into values, which computeStatics later reuses
     * as scratch.
     */
    public void accumulate(
            TraceData wrapper, int minSample, VelocityTable velFun, double offset) throws Exception
    {
        try
        {
            velFun.computeErrors(offset);
            
            if(velFun.errors.length != traceCount.length) {
                throw new Exception("velFun.SinAngle.length != Count.length");
            }
            if(velFun.errors.length != wrapper.length()) {
                throw new Exception("velFun.SinAngle.length != wrapper.length()");
            }


            wrapper.getSamples(values);

            // minSample is clamped into the sample range: -3 becomes 0, and 5000 on a 1000-sample
            // trace becomes 999. Samples before it are left out of every sum.
            minSample = Math.min(Math.max(minSample, 0), values.length - 1);

            for(int i = minSample; i < values.length; i++)
            {                                                           
                // Because reset starts both at zero, maxValue is never negative and minValue is
                // never positive.
                maxValue[i] = Math.max(maxValue[i], values[i]);
                minValue[i] = Math.min(minValue[i], values[i]);
                
                traceCount[i] = traceCount[i] + 1.0;                

                double sinAngleSquared = (double) velFun.errors[i] * velFun.errors[i];

                sumValues[i] = sumValues[i] + values[i];
                sumSquares[i] = sumSquares[i] + sinAngleSquared;
                sumCrossProducts[i] = sumCrossProducts[i] + sinAngleSquared * values[i];
                sumQuartics[i] = sumQuartics[i] + sinAngleSquared * sinAngleSquared;
            }
            

            // totalWeight counts the traces accumulated and maxOffset keeps the largest offset
            // seen.
            totalWeight = totalWeight + 1.0;
            maxOffset = Math.max(maxOffset, offset);
        }
        catch (Exception ex)
        {
            ErrorLogger.log(ex);
            throw ex;
        }
    }



    

    /**
     * Gives the amplitude A that best fits y ≈ A·(1 + c·e²) in least squares, that is (Σy + cΣe²y)
     * / (n + 2cΣe² + c²Σe⁴). With fewer than two traces it falls back to the plain mean, which
     * stays zero for an empty sample because the count is near zero.
     */
    protected void updateEstimate(int index, float correction) throws Exception
    {
        try
        {
            //compute static corrected amplitude
            if(traceCount[index] < 1.5)
            {
                estimate[index] = (float) (sumValues[index] / traceCount[index]);
            }
            else
            {
                float corsq = (float) (correction * sumSquares[index]);

                double denom = traceCount[index] + 2.0 * corsq + (double) correction * correction * sumQuartics[index];
                double numer = sumValues[index] + correction * sumCrossProducts[index];

                estimate[index] = (float) (numer / denom);
            }
        }
        catch(Exception ex)
        {
            ErrorLogger.log(ex);
            throw ex;
        }
    }
    
    
    /**
     * Needs at least two traces at the sample; otherwise the correction is zero.
     */
    protected void updateShift(int index) throws Exception
    {
        try
        {
            //if not enough data for statics
            if(traceCount[index] < 1.5)
            {
                correction[index] = 0.0f;
            }
            else
            {
                int  halfWidth = windowSize / 2;
                int offset = 1;

                // The window reaches one sample on each side and is clipped at the array ends.
                int lower = Math.max(0, index - offset);
                int upper = Math.min(index + offset, traceCount.length - 1);
                
                
                float shift = 0.0f;

                
                int iterations = 4;
                
                //need guess for statics that are not at location
                for(int iteration = 0; iteration < iterations; iteration++)
                {
                    // The estimates of the neighbours are recomputed with this sample's trial
                    // shift, which overwrites them; updateAll later restores each one using its
                    // own correction.
                    for(int i = lower; i <= upper; i++)
                    {
                        updateEstimate(i, shift);
                    }

                    double yDotY = 0.0;
                    // Starting at 1e-20 keeps the division finite when no neighbour has two
                    // traces.
                    double sumEst4 = 1e-20;
                    double sumEst2YDotY = 0.0;

                    for(int i = lower; i <= upper; i++)
                    {
                        if(traceCount[i] > 1.5)
                        {
                            yDotY += estimate[i] * estimate[i] * sumSquares[i];
                            sumEst4 += estimate[i] * estimate[i] * sumQuartics[i];
                            sumEst2YDotY += estimate[i] * sumCrossProducts[i];
                        }
                    }

                    try
                    {
                        // Moves the shift halfway toward (ΣA·Σe²y − ΣA²·Σe²) / ΣA²·Σe⁴; if that
                        // target stays at 4 from a start of 0, the shift goes 2, 3, 3.5, 3.75 over
                        // the four passes.
                        shift += (float) (0.5 * ((sumEst2YDotY - yDotY) / sumEst4 - shift));
                    }
                    catch(Exception ex)
                    {}

                    // Each pass clamps the shift to the range -6 to 6.
                    shift = Math.min(Math.max(shift, -6.0f),6.0f);
                }


                correction[index] = shift;
            }
        }
        catch(Exception ex)
        {
            ErrorLogger.log(ex);
            throw ex;
        }
    }
    
    
    /**
     * All shifts are solved first and the estimates rebuilt afterwards, because updateShift leaves
     * neighbour estimates computed with another sample's shift.
     */
    protected void updateAll() throws Exception
    {
        try
        {
            for(int i = 0; i < traceCount.length; i++)
            {
                updateShift(i);
            }
            
            for(int i = 0; i < traceCount.length; i++)
            {
                updateEstimate(i, correction[i]);
            }
        }
        catch(Exception ex)
        {
            ErrorLogger.log(ex);
            throw ex;
        }
    }
    
    
    
    
    public void computeStatics() throws Exception
    {
        try
        {
            //compute max abs amplitude at each column
            int dist = 6;

            // values now holds the largest absolute amplitude within 6 samples on either side,
            // which replaces the last trace's samples.
            for(int ind = 0; ind < traceCount.length; ind++)
            {
                float m = 0.0f;

                for(int j = ind - dist; j <= ind + dist; j++)
                {
                    if(j >= 0 && j < traceCount.length)
                    {
                        m = Math.max(maxValue[j], m);
                        m = Math.max(-minValue[j], m);
                    }
                }

                values[ind] = m;
            }
            
            //smooth amplitudes
            for(int ind = 0; ind < traceCount.length; ind++)
            {
                float sum = 0.0f;
                float sumw = 1e-20f;

                for(int j = ind - dist; j <= ind + dist; j++)
                {
                    if(j >= 0 && j < traceCount.length)
                    {
                        // Weights fall with distance: 1/2 at the centre, 1/3 one sample away and
                        // 1/8 at six samples away.
                        float w = 1.0f / (2.0f + Math.abs(ind - j));

                        sum += w * values[j];
                        sumw += w;
                    }
                }

                smoothedValue[ind] = sum / sumw;
            }

            //compute statics
            sumAbsResidual = 0.0;
            sumAbsShift = 0.0;
            residualRatio = 0.0;

            int outOfLimits = 0;

            for(int i = 0; i < traceCount.length; i++)
            {
                residualShift[i] = 0.0f;
                staticShift[i] = 0.0f;

                if(traceCount[i] > 1.5)
                {
                    // Ordinary least-squares slope and intercept of y against e²: shift = (nΣe²y −
                    // Σe²Σy) / (nΣe⁴ − (Σe²)²) and residual = (Σy − shift·Σe²) / n.
                    double numer = traceCount[i] * sumCrossProducts[i] - sumSquares[i] * sumValues[i];
                    double denom = traceCount[i] * sumQuartics[i] - sumSquares[i] * sumSquares[i];

                    if (i > 1300)
                    {
                        outOfLimits = 1 ;
                    }

                    // A near-zero denominator, as when every trace at the sample has the same e²,
                    // leaves both values at zero.
                    if (Math.abs(denom) > 1e-13)
                    {
                        staticShift[i] = (float) (numer / (denom ) );
                        
                        residualShift[i] = (float) ((sumValues[i] - staticShift[i] * sumSquares[i]) / traceCount[i]);
                    }
                    else
                    {
                        staticShift[i] = 0.0f;
                        residualShift[i]= 0.0f;
                    }
                } 

                sumAbsResidual += Math.abs(residualShift[i]);
                sumAbsShift += Math.abs(staticShift[i]);
            }

            // The means run over every sample, so samples without data add zero and lower both
            // averages; residualRatio is mean |shift| divided by mean |residual|.
            sumAbsResidual = sumAbsResidual / (1e-20 + traceCount.length);
            sumAbsShift = sumAbsShift / (1e-20 + traceCount.length);
            residualRatio = sumAbsShift / (1e-20 + sumAbsResidual);

            //compute shifts and estimates for all samples
            updateAll();
        }
        catch(Exception ex)
        {
            ErrorLogger.log(ex);
            throw ex;
        }
    }
    

}
