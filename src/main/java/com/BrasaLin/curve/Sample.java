/*
 * One point of a station's profile: its position and value, the mapped value interpolation reads,
 * and a stored slope.
 */
package com.BrasaLin.curve;

public class Sample
{
    public double position;
    public double value;

    public double mapped;
    public double slope;

    public Sample(double position, double value, double mapped, double slope)
    {
        this.position = position;
        this.value = value;
        this.mapped = mapped;
        this.slope = slope;
    }
}
