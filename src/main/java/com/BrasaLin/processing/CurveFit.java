/*
 * Fits a straight line by least squares from four running sums, so points can be added one at a
 * time and solve run again whenever needed; adding a point marks the fit unsolved until the next
 * solve.
 */
package com.BrasaLin.processing;

/**
 * Least-squares straight line y = intercept + slope*x through added points, kept as running sums.
 * The weight of a solved fit is the number of points behind it.
 */
public class CurveFit
{
  public double slope = 0;
  public double intercept = 0;
  public double weight = 0;

  protected double sumX = 0, sumY = 0, sumXX = 0, sumXY = 0;
  protected int count = 0;
  protected boolean solved = false;

  public void addPoint(double x, double y)
  {
    sumX += x;
    sumY += y;
    sumXX += x * x;
    sumXY += x * y;
    count++;
    solved = false;
  }

  /**
   * Needs two points with different x; otherwise the fit stays unsolved.
   */
  public void solve()
  {
    solved = false;
    if (count < 2) return;
    // Zero when every x is equal: x of 2, 2, 2 gives 3*12 - 6*6 = 0, and no slope exists.
    double denominator = count * sumXX - sumX * sumX;
    if (Math.abs(denominator) < 1e-20) return;
    // For points (0,1), (1,3), (2,5): count 3, sumX 3, sumY 9, sumXX 5, sumXY 13, so slope = (39 -
    // 27)/(15 - 9) = 2 and intercept = (9 - 6)/3 = 1.
    slope = (count * sumXY - sumX * sumY) / denominator;
    intercept = (sumY - slope * sumX) / count;
    // The weight is set only by a successful solve; a failed solve keeps the last slope, intercept
    // and weight but reports unsolved.
    weight = count;
    solved = true;
  }

  public boolean isSolved()
  {
    return solved;
  }

  public double evaluate(double x)
  {
    return intercept + slope * x;
  }
}
