/*
 * Adds no state or behaviour of its own; the constructor only passes spacing, origin, level count
 * and column count on to TomoGrid.
 */
package com.BrasaLin.survey.tomo.fill;

import com.BrasaLin.core.tomo.TomoGrid;

/**
 * A vertical section filled from the VNS tomography model: the ray-tracing grid whose velocities
 * and ray counts the tomography readout shows.
 */
public class FillModel extends TomoGrid {

   public FillModel(double spacing, double origin, int levels, int columns) {
      super(spacing, origin, levels, columns);
   }
}
