/*
 * Draws a model velocity section for a layer-based 2D view and reports its extents to that view.
 * Each cell's colour comes from the view's colour scale applied to 1000/slowness, and cells with
 * slowness of zero or less are skipped. When highlightDatum is on, a white polyline of the
 * intermediate datum is drawn over the cells, one point per column, from datumAt. setStart must be
 * called before painting, and setStart and setEnd before the extents are read, because the float
 * fields default to zero.
 */
package com.BrasaLin.survey.tomography.vns;

import com.PecosCore.util.ErrorLogger;
import com.PecosCore.util.Extent;
import com.BrasaLin.Windows.Java2D.Layer;
import com.BrasaLin.Windows.Java2D.PaintContext;
import com.BrasaLin.Windows.Java2D.ViewTransform;
import com.BrasaLin.survey.tomo.fill.ModelColumn;

import java.awt.Color;
import java.awt.Graphics2D;

/**
 * A vertical profile through the VNS tomography model, drawn as a velocity section: x is the
 * distance along the profile line from its start, y the elevation. The intermediate datum can be
 * drawn over it.
 */
public class ProfileObject extends ModelColumn implements Layer {

   public enum IntermediateDatumMode { IntDatumTypeElevation, IntDatumTypeVelocity, IntDatumTypeDepth, IntDatumTypeColumn }

   /**
    * With the default mode the datum is a flat line at intDatumElevation, whatever the model
    * holds.
    */
   public IntermediateDatumMode intDatumType = IntermediateDatumMode.IntDatumTypeElevation;
   public double intDatumElevation, intDatumVelocity, intDatumDepth;
   public String intDatumColumn = "";
   public boolean highlightDatum;

   /**
    * start shifts every column's x position; end and displayDepth are used only by
    * writeCoordinates and never by paint.
    */
   protected float start, end, displayDepth;

   public ProfileObject(double spacing, double origin, int levels, int columns) {
      super(spacing, origin, levels, columns);
   }

   /** Distance along the profile line of column 0. */
   public void setStart(float start) {
      this.start = start;
   }

   /** Distance along the profile line of the end, and how deep below the ground the view reaches. */
   public void setEnd(float end, float displayDepth) {
      this.end = end;
      this.displayDepth = displayDepth;
   }

   /** Elevation of the intermediate datum at column c; NaN where the mode gives none. */
   protected double datumAt(int c) {
      // Depth mode measures down from each column's ground, so ground 120 and intDatumDepth 15
      // give 105. The velocity mode is traced below, and any other mode gives NaN, which paint
      // treats as a gap.
      switch (intDatumType) {
         case IntDatumTypeElevation: return intDatumElevation;
         case IntDatumTypeDepth: return ground[c] - intDatumDepth;
         case IntDatumTypeVelocity:
            // Scans from the last level back to level 0 and returns the elevation of the first
            // cell whose velocity 1000/slowness reaches intDatumVelocity. For example, slowness
            // 0.5 gives 2000, which passes a 1800 threshold. Cells with no positive slowness are
            // skipped, and a column with no such cell gives NaN.
            for (int l = levels - 1; l >= 0; l--)
               if (slowness[c][l] > 0 && 1000.0 / slowness[c][l] >= intDatumVelocity)
                  return origin + l * spacing;
            return Double.NaN;
         default: return Double.NaN;
      }
   }

   @Override
   public boolean isVisible(int id) { return true; }

   @Override
   public int getLayer(int id) { return id; }

   @Override
   public void paint(PaintContext pc, int id) {
      // Any exception during drawing is logged, so a bad cell or transform ends only this layer's
      // paint and does not reach the caller.
      try {
         if (pc.pass != 0) return;
         ViewTransform vt = pc.transform;
         Graphics2D g2 = pc.graphics;
         // Cell size in pixels is rounded up and never below 1, so cells leave no gaps and stay
         // visible when zoomed out. For example, a scale of 2.5 pixels per unit with spacing 1
         // gives 3 pixels.
         int w = Math.max(1, (int)Math.ceil(Math.abs(vt.getXScale() * spacing)));
         int h = Math.max(1, (int)Math.ceil(Math.abs(vt.getYScale() * spacing)));
         for (int c = 0; c <= lastColumn; c++)
            for (int l = 0; l < levels; l++) {
               if (slowness[c][l] <= 0 || pc.colorScale == null) continue;
               g2.setColor(pc.colorScale.getColor(1000.0 / slowness[c][l]));
               // The rectangle starts half a spacing before column c's position, so cell c is
               // centred on start + c*spacing. Vertically it is anchored half a spacing from level
               // l's elevation.
               g2.fillRect(vt.toPixelX(start + (c - 0.5) * spacing), vt.toPixelY(origin + (l + 0.5) * spacing), w, h);
            }
         if (!highlightDatum) return;
         g2.setColor(Color.WHITE);
         // Each segment joins columns c-1 and c. A NaN at either end drops that segment, so the
         // datum line breaks where datumAt gives no value.
         for (int c = 1; c <= lastColumn; c++) {
            double a = datumAt(c - 1), b = datumAt(c);
            if (!Double.isNaN(a) && !Double.isNaN(b))
               g2.drawLine(vt.toPixelX(start + (c - 1) * spacing), vt.toPixelY(a), vt.toPixelX(start + c * spacing), vt.toPixelY(b));
         }
      } catch (Exception e) { ErrorLogger.log(e); }
   }

   @Override
   public void preparePaint(PaintContext pc) { }

   @Override
   public void writeCoordinates(Extent extentX, Extent extentY, int id) {
      extentX.include(start);
      extentX.include(end);
      // The y extent runs from the highest ground elevation down by displayDepth. For example, a
      // highest ground of 120 and a depth of 50 give 120 and 70. With no columns, top stays at
      // -Float.MAX_VALUE.
      float top = -Float.MAX_VALUE;
      for (int c = 0; c <= lastColumn; c++)
         top = Math.max(top, ground[c]);
      extentY.include(top);
      extentY.include(top - displayDepth);
   }

   @Override
   public void writeValues(Extent extentV, int id) {
      // The value extent covers the same velocities paint colours, 1000/slowness over positive
      // slowness only.
      for (int c = 0; c <= lastColumn; c++)
         for (int l = 0; l < levels; l++)
            if (slowness[c][l] > 0) extentV.include(1000.0 / slowness[c][l]);
   }
}
