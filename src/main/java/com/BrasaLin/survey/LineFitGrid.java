package com.BrasaLin.survey;

import com.PecosCore.util.ErrorLogger;

// Grid of theta/rho accumulator cells.  Each vote is spread over the
// neighbouring cells, weighted by its distance to each cell's center,
// and every cell keeps the weighted sums for a least-squares line fit.

public class LineFitGrid
{
	
	public class AccumulatorGrid
	{
		
		public double		thetaStep;
		public double		rhoStep;
		public int			thetaBins;
		public int			rhoBins;
		public double		maxRho;
		public double		extent;
		
		public LineFit[][] cells;
		
		public double		thetaScale;
		
		/**
		 * Example: maxExtent 2000 and minRhoStept 10 give 200 rho bins, which are capped to 50
		 * with rhoStep widened to 40.
		 */
		public AccumulatorGrid(double maxExtent, double minRhoStept, int thetaSubParts)
		{
			try
			{
				// generate no less than 10 theta subdivisions
				thetaBins = Math.max(thetaSubParts, 10);
				
				thetaStep = Math.PI / thetaBins;
				
				// rho step no less than 10, range covering at least 10 rho steps
				rhoStep = Math.max(minRhoStept, 10.0);
				maxRho = Math.max(maxExtent, 10.0 * rhoStep);
				
				// Truncates: maxRho 105 with step 10 gives 10 bins.
				rhoBins = (int) (maxRho / rhoStep);
				if (rhoBins > 50)
				{
					rhoBins = 50;
					rhoStep = maxRho / rhoBins;
				}
				
				cells = new LineFit[thetaBins][rhoBins];
				for (int i = 0; i < thetaBins; i++)
					for (int j = 0; j < rhoBins; j++)
					{
						cells[i][j] = new LineFit();
						// Centers sit half a step into each bin.
						cells[i][j].thetaCenter = (i * thetaStep) + (0.5 * thetaStep);
						cells[i][j].rhoCenter = (j * rhoStep) + (0.5 * rhoStep);
					}
			}
			catch (Exception e)
			{
				ErrorLogger.log(e);
			}
		}
		
		public void vote(double mathRho, double mathTheta, double value, double weight)
		{
			try
			{
				int i, j;
				double fraction;
				
				mathRho = Math.max(mathRho, 0.001); // rho is always positive
				// A vote whose index is more than two past the last bin gets an empty rho range
				// and adds to no cell.
				i = (int) (mathRho / rhoStep); // table rho index
				int edge = 2;
				int leftEdge = Math.max(0, i - edge);
				int rightEdge = Math.min(rhoBins - 1, i + edge);
				
				// constrain theta range  0  to PI to make for simpler binning
				while (mathTheta < 0.0)
					mathTheta += Math.PI;
				while (mathTheta > Math.PI)
					mathTheta -= Math.PI;
				j = (int) (mathTheta / thetaStep); // estimated theta index
													
				// Neighbouring theta bins wrap around, since directions 0 and PI describe the same
				// line.
				for (int tIdx = j - 1; tIdx <= j + 1; tIdx++)
				{
					int jT = tIdx;
					if (jT < 0)
						jT += thetaBins;
					if (jT >= thetaBins)
						jT -= thetaBins;
					for (int imid = leftEdge; imid <= rightEdge; imid++)
					{
						LineFit lineFit = cells[jT][imid];
						
						// 1 at the cell center; one step off gives 0.5, squared 0.25.
						fraction = rhoStep / (rhoStep + Math.abs(mathRho - lineFit.rhoCenter));
						fraction = fraction * fraction;
						
						// angular weight: squared cosine of the offset from the cell's theta
						double cos = Math.cos(mathTheta - lineFit.thetaCenter);
						
						// Fits value against rho within this cell.
						lineFit.accumulate(mathRho, value, weight * (cos * cos) * fraction);
					}
				}
			}
			catch (Exception e)
			{
				ErrorLogger.log(e);
			}
			
		}
		
	}
	
	public class LineFit
	{
		public double rhoCenter		= 0.0;
		public double thetaCenter		= 0.0;
		
		public double weightSum		= 0.0;
		
		public double xWeightSum		= 0.0;
		public double xxWeightSum		= 0.0;
		public double xyWeightSum		= 0.0;
		public double yWeightSum		= 0.0;
		
		public boolean valid			= false;
		
		public double slope			= 1000.0;
		public double intercept		= 0.0;
		
		public void accumulate(double x, double y, double wght)
		{
			// Floor so every vote adds at least 0.001 to each cell it touches.
			wght = Math.max(wght, 0.001);
			weightSum += wght;
			xWeightSum += (wght * x);
			xxWeightSum += (wght * x * x);
			xyWeightSum += (wght * x * y);
			yWeightSum += (wght * y);
		}
		
		// weighted least-squares fit of y = mx + b;
		// slope holds 1000 divided by the fitted m, intercept holds b
		public void solve()
		{
			try
			{
				valid = false;
				// Q is zero when all x values are equal; valid then stays false and the previous
				// slope and intercept remain.
				double Q = (xWeightSum * xWeightSum) - (weightSum * xxWeightSum);
				if (Math.abs(Q) < 0.0001)
					return;
					
				// A fitted m of zero gives an infinite slope rather than an exception.
				slope = 1000.0 / (((yWeightSum * xWeightSum) - (weightSum * xyWeightSum)) / Q);
				intercept = ((xWeightSum * xyWeightSum) - (yWeightSum * xxWeightSum)) / Q;
				
				valid = true;
				
			}
			catch (Exception e)
			{
				ErrorLogger.log(e);
				valid = false;
			}
		}
		
	}
	
}
