package com.BrasaLin.curve;

public class Sample
{
    public double position;
    public double value;

    public double mapped;
    public double slope;

    /**
     * Order: position, value, mapped, slope; slope is -9999 until updateSlopes runs.
     */
    public Sample(double av, double ac, double as, double as2)
    {
        position = av;
        value = ac;
        mapped = as;
        slope = as2;
    }
}
