/*
 * Fills grid cells that lack data from nearby known cells, one depth layer at a time. initialize
 * must run first: it takes the dimensions from a ModelGrid, marks each trace as inside or outside
 * an exclusion polygon, and copies four data cubes. fillLayers treats cells inside the polygon as
 * known and fills the rest of a passed cube; fillInvertedLayers does the reverse. Both send each
 * layer through fillMaskedCells, which grows the known region one ring of cells per pass.
 * exportValues writes the stored value cube back into a grid's model data array.
 */
package com.BrasaLin.fill;

import com.BrasaLin.Windows.Java2D.Geometry.ExclusionPolygon;
import com.BrasaLin.survey.tomo.vns.ModelGrid;

public class GridFiller {
	// This class iteratively fills cells without data in a grid using inverse distance weighting of neighbouring known cells.
	
	protected int rows = 0;
	protected int columns = 0;
	protected int layers = 0;
	/**
	 * Copy of the grid's model data taken by initialize; exportValues writes it back.
	 */
	protected float[][][] values;
	/**
	 * Taken from the output, input and weight data in initialize, then overwritten with 0 inside
	 * the polygon and 20 outside.
	 */
	protected float[][][] minimums;
	protected float[][][] maximums;
	protected float[][][] weights;
	protected float weightLimit = 10.0f;
	protected float weightScale = 9.0f;
	/**
	 * True where the trace lies inside the polygon; indexed [row][column] and shared by every
	 * layer.
	 */
	protected boolean[][] mask;
	protected int noDataValue = -9999;
	
	/**
	 * m marks known cells and is changed in place, with each filled cell set true. g holds the
	 * slice, and filled values are written into it. Both must be at least rows by columns.
	 */
	protected void fillMaskedCells(boolean[][] m, float[][] g) {
		// Iteratively calculate values within masked area of a 2D grid
		try {
            int searchDistance = 2;
            // Snapshot of the mask at the start of each pass, so cells filled in this pass are not
            // counted or used as sources until the next one; the known region therefore grows by
            // exactly one ring per pass.
            boolean[][] closeMask = new boolean[this.rows][this.columns];

            int unknowns;
            int filled;

            while (true) {
                unknowns = 0;
                filled = 0;

                // Copy mask
                for (int r = 0; r < this.rows; r++) {
                    for (int c = 0; c < this.columns; c++) {
                        closeMask[r][c] = m[r][c];
                    }
                }

                // Process grid
                for (int r = 0; r < this.rows; r++) {
                    for (int c = 0; c < this.columns; c++) {
                        if (!m[r][c]) {
                            unknowns++;

                            // A cell is filled only when one of its up to eight neighbours in the
                            // 3x3 window was known at the start of the pass; the cell's own entry
                            // is false here.
                            int adjacentGoodCount = 0;
                            int startRow = Math.max(r - 1, 0);
                            int endRow = Math.min(r + 1, this.rows - 1);
                            int startColumn = Math.max(c - 1, 0);
                            int endColumn = Math.min(c + 1, this.columns - 1);
                            for (int i = startRow; i <= endRow; i++) {
                                for (int j = startColumn; j <= endColumn; j++) {
                                    if (closeMask[i][j]) {
                                        adjacentGoodCount++;
                                    }
                                }
                            }

                            if (adjacentGoodCount > 0) {
                                m[r][c] = true;
                                filled++;

                                // Calculate improved inverse distance weighted value
                                float value = 0;
                                float weight = 0;
                                // Starts just above zero so the division cannot be by zero; a
                                // known neighbour always lies in the window, so the real sum is
                                // positive anyway.
                                float scalarSum = 1e-20f;
                                startRow = Math.max(r - searchDistance, 0);
                                endRow = Math.min(r + searchDistance, this.rows - 1);
                                startColumn = Math.max(c - searchDistance, 0);
                                endColumn = Math.min(c + searchDistance, this.columns - 1);
                                for (int i = startRow; i <= endRow; i++) {
                                    float xCoefficient = 1.0f / (1.0f + Math.abs(r - i));
                                    for (int j = startColumn; j <= endColumn; j++) {
                                        float yCoefficient = 1.0f / (1.0f + Math.abs(c - j));
                                        if (closeMask[i][j]) {
                                            // Weight falls with the square of both offsets: a
                                            // neighbour one row away in the same column gets
                                            // (1/2)^2 = 0.25, a diagonal neighbour gets 0.0625,
                                            // and a cell two rows and two columns away gets 1/81.
                                            weight = xCoefficient * xCoefficient * yCoefficient * yCoefficient;
                                            value += weight * g[i][j];
                                            scalarSum += weight;
                                        }
                                    }
                                }
                                g[r][c] = value / scalarSum;
                            }
                        }
                    }
                }

                // unknowns is counted before filling, so the loop ends on the first pass that
                // finds no unknown cells, one pass after the last fill.
                if (unknowns < 1) return;
                // No known cell to fill from, so further passes would change nothing
                if (filled < 1) return;
                // Later passes average over wider windows: 5 by 5 on the first pass, 7 by 7 on the
                // second, 9 by 9 on the third.
                searchDistance++;
            }

        } catch (Exception ex) {
			// The exception is printed and swallowed, leaving m and g partly filled.
			ex.printStackTrace();
		}
	}
	
	/**
	 * Needs the dimensions and mask from initialize. g is indexed [row][column][layer] and changed
	 * in place; cells inside the polygon keep their values and are the sources for filling the
	 * rest.
	 */
	public void fillLayers(float[][][] g) {
		// Fill multiple layers of grid data function
		try {
            boolean[][] m = new boolean[this.rows][this.columns];
            float[][] values = new float[this.rows][this.columns];

            for (int k = 0; k < this.layers; k++) {
                for (int r = 0; r < this.rows; r++) {
                    for (int c = 0; c < this.columns; c++) {
                        // The mask is copied again for every layer because fillMaskedCells sets
                        // filled cells true in m.
                        m[r][c] = this.mask[r][c];
                        values[r][c] = g[r][c][k];
                    }
                }

                fillMaskedCells(m, values);

                for (int r = 0; r < this.rows; r++) {
                    for (int c = 0; c < this.columns; c++) {
                        g[r][c][k] = values[r][c];
                    }
                }
            }
        } catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Same as fillLayers with the mask negated: cells outside the polygon are the known sources,
	 * and the cells inside are refilled.
	 */
	public void fillInvertedLayers(float[][][] g) {
		// Fill inverted multiple layers of grid data function
		try {
            boolean[][] m = new boolean[this.rows][this.columns];
            float[][] values = new float[this.rows][this.columns];

            for (int k = 0; k < this.layers; k++) {
                for (int r = 0; r < this.rows; r++) {
                    for (int c = 0; c < this.columns; c++) {
                        m[r][c] = !this.mask[r][c];
                        values[r][c] = g[r][c][k];
                    }
                }

                fillMaskedCells(m, values);

                for (int r = 0; r < this.rows; r++) {
                    for (int c = 0; c < this.columns; c++) {
                        g[r][c][k] = values[r][c];
                    }
                }
            }
        } catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Must run before the fill and export methods, which read rows, columns, layers and mask.
	 */
	public void initialize(ExclusionPolygon polygon, ModelGrid g) {
		// Initialize class function
		try {
			// Rectangular grid dimensions
			this.rows = g.getInlineCount();
			this.columns = g.getCrosslineCount();
			this.layers = g.getDepthCount();

			// Create mask
			this.mask = new boolean[this.rows][this.columns];
			for (int r = 0; r < this.rows; r++) {
				for (int c = 0; c < this.columns; c++) {
					// The polygon test reads cdpX and cdpY after selectTrace(r, c), so this call
					// must come first for each cell.
					g.selectTrace(r, c);
					this.mask[r][c] = polygon.contains(g.cdpX, g.cdpY);
				}
			}

			// Create data grids
			this.values = copyGrid3D(g.getModelData());
			this.minimums = copyGrid3D(g.getOutputData());
			this.maximums = copyGrid3D(g.getInputData());
			this.weights = copyGrid3D(g.getWeightData());
			
			// Configure data
			for (int r = 0; r < this.rows; r++) {
				for (int c = 0; c < this.columns; c++) {
					// All three cubes get 0 at every depth for traces inside the polygon and 20
					// for traces outside it.
					if (this.mask[r][c]) {
						for (int k = 0; k < this.layers; k++) {
							this.maximums[r][c][k] = 0.0f;
							this.weights[r][c][k] = 0.0f;
							this.minimums[r][c][k] = 0.0f;
						}
					} else {
						for (int k = 0; k < this.layers; k++) {
							this.maximums[r][c][k] = 20.0f;
							this.weights[r][c][k] = 20.0f;
							this.minimums[r][c][k] = 20.0f;
						}
					}
				}
			}

		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Reads the dimensions again from g, so g should match the grid given to initialize. A larger
	 * grid makes the loop run past this.values, and the exception is printed with only part of the
	 * data written.
	 */
	public void exportValues(ModelGrid g) {
		// Export model grid function
		try {
			// Rectangular grid dimensions
			this.rows = g.getInlineCount();
			this.columns = g.getCrosslineCount();
			this.layers = g.getDepthCount();

			// Writes go straight into the array that getModelData returns.
			float[][][] values = g.getModelData();

			for (int r = 0; r < this.rows; r++) {
				for (int c = 0; c < this.columns; c++) {
					for (int k = 0; k < this.layers; k++) {
						values[r][c][k] = this.values[r][c][k];
					}
				}
			}

		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Copies a rectangular grid, using the first row's length for every row. An empty outer array
	 * throws at g[0], which is caught, so the method returns null.
	 */
	protected float[][] copyGrid2D(float[][] g) {
		// Grid creation utility function
		try {
            int rowCount = g.length;
            int columnCount = g[0].length;
            float[][] grid = new float[rowCount][columnCount];

            for (int r = 0; r < rowCount; r++) {
                for (int c = 0; c < columnCount; c++) {
                    grid[r][c] = g[r][c];
                }
            }
            return grid;
        } catch (Exception ex) {
			ex.printStackTrace();
			return null;
		}
	}

	/**
	 * Three-dimensional form of copyGrid2D, sizing all rows from g[0] and all columns from
	 * g[0][0].
	 */
	protected float[][][] copyGrid3D(float[][][] g) {
		// Grid creation utility function
		try {
            int rowCount = g.length;
            int columnCount = g[0].length;
            int layerCount = g[0][0].length;
            float[][][] grid = new float[rowCount][columnCount][layerCount];

            for (int r = 0; r < rowCount; r++) {
                for (int c = 0; c < columnCount; c++) {
                    for (int k = 0; k < layerCount; k++) {
                        grid[r][c][k] = g[r][c][k];
                    }
                }
            }
            return grid;
        } catch (Exception ex) {
			ex.printStackTrace();
			return null;
		}
	}

	/**
	 * Double-precision form of copyGrid3D, with the same sizing and the same null result on error.
	 */
	protected double[][][] copyDoubleGrid3D(double[][][] g) {
		// Grid creation utility function
		try {
            int rowCount = g.length;
            int columnCount = g[0].length;
            int layerCount = g[0][0].length;
            double[][][] grid = new double[rowCount][columnCount][layerCount];

            for (int r = 0; r < rowCount; r++) {
                for (int c = 0; c < columnCount; c++) {
                    for (int k = 0; k < layerCount; k++) {
                        grid[r][c][k] = g[r][c][k];
                    }
                }
            }
            return grid;
        } catch (Exception ex) {
			ex.printStackTrace();
			return null;
		}
	}
}
