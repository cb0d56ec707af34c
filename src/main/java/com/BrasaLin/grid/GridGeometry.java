/*
 * Fits and stores a rectangular-bin grid that converts between seismic inline/crossline numbers
 * and geographic X/Y coordinates, and draws the grid outline as a display layer. The geometry
 * rests on four corners. They come from setCorner, a text file, an XML file, or a least-squares
 * fit of X/Y samples gathered through reset and accumulate and then solved by computeFit. Each of
 * these paths ends in prepareConversionGrid2, which finds the origin corner and derives the axis
 * angles and bin sizes. The converters and paint depend on that step having succeeded, as shown by
 * isValid.
 */
package com.BrasaLin.grid;

import com.PecosCore.util.ErrorLogger;
import com.PecosCore.util.Extent;
import com.PecosCore.util.FileUtils;
import com.PecosCore.util.NumberFormatter;
import com.PecosCore.util.XmlUtil;
import com.BrasaLin.Windows.Java2D.Layer;
import com.BrasaLin.Windows.Java2D.PaintContext;
import com.BrasaLin.Windows.Java2D.ViewTransform;
import com.BrasaLin.grid2.Matrix;

import java.awt.Color;
import java.awt.Graphics2D;
import java.io.BufferedReader;
import java.io.FileReader;
import java.util.ArrayList;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

//*****************************************************************************************************
// This class describes the geometric grid that maps geographic locations to the inline/crossline bins.
//*****************************************************************************************************
public class GridGeometry implements Layer
{
  /**
   * A single corner pairs an inline/crossline bin with its X/Y location. The grid does not assume
   * any fixed ordering of the four corners.
   */
  public static class Corner { public int m_inline; public int m_crossline; public double m_x; public double m_y; }
  /**
   * Holds exactly four corners, created in the constructor so no entry is null.
   * prepareConversionGrid2 decides which index plays which role, so the array order here does not
   * matter.
   */
  protected Corner[] corners;

  public static final String DEFAULT_FILE_NAME = "PromaxGrid.xml";

  /**
   * Bin-number extremes. accumulate widens them as samples arrive, and prepareConversionGrid2
   * recomputes them from the corners. All conversions measure bin offsets from the minimum values.
   */
  protected int   m_minInline;
  protected int   m_maxInline;
  protected int   m_minCrossline;
  protected int   m_maxCrossline;
  
  public int getMinInline()       { return m_minInline; }
  public int getMaxInline()       { return m_maxInline; }
  public int getMinCrossline()    { return m_minCrossline; }
  public int getMaxCrossline()    { return m_maxCrossline; }
    
  /**
   * Angles are radians from atan2, measured counterclockwise from the +X axis. The cosine and sine
   * are cached so the converters avoid trigonometry on every call.
   */
  protected double m_crosslineBinSize, m_crosslineAngle, m_crosslineCos, m_crosslineSin;
  protected double m_inlineBinSize,    m_inlineAngle,    m_inlineCos,    m_inlineSin;
  protected double m_originX,          m_originY;
  /**
   * A value of -999 means the role has not been found. The four indices hold valid corner
   * positions only after prepareConversionGrid2 gets past its corner check.
   */
  protected int    m_originIndex = -999;
  protected int    m_oppositeIndex = -999;
  protected int    m_crosslineMaxIndex = -999;
  protected int    m_inlineMaxIndex = -999;

  /**
   * Set to true only at the end of a complete prepareConversionGrid2. Every setter and loader
   * clears it first.
   */
  protected boolean m_valid = false;
  public boolean isValid() { return m_valid; }
  /**
   * Filled in when prepareConversionGrid2 gives up early. A later success does not clear it.
   */
  protected String m_statusMessage = "";

  // accumulators for trend surface fit
  protected double m_sampleCount = 1.0e-40;
  /**
   * Running sums for the least-squares normal equations of X and Y, each treated as a linear
   * function of inline and crossline.
   */
  protected double m_sumEasting;
  protected double m_sumEastingInline;
  protected double m_sumEastingCrossline;
  protected double m_sumNorthing;
  protected double m_sumNorthingInline;
  protected double m_sumNorthingCrossline;
  protected double m_sumInline;
  protected double m_sumCrossline;
  protected double m_sumInlineCrossline;
  protected double m_sumInlineSquared;
  protected double m_sumCrosslineSquared;
  
  //*****************************************
  // constructor
  //*****************************************
  public GridGeometry()
    {
    super();
    try
      {
      // New corners start with every field at zero.
      corners = new Corner[4];
      for (int icorner = 0; icorner < corners.length; icorner++)
        corners[icorner] = new Corner();
      }
    catch (Exception e)
      {
      ErrorLogger.log(e);
      }
    }

  //*************************************************************
  // reset inline/crossline and X/Y accumulators
  //*************************************************************
  public void reset(long traceCount)
    {
    try
      {
      // Extremes start inverted so that the first accumulated sample sets both the minimum and the
      // maximum.
      m_maxCrossline = Integer.MIN_VALUE;
      m_minCrossline = Integer.MAX_VALUE;
      m_maxInline    = Integer.MIN_VALUE;
      m_minInline    = Integer.MAX_VALUE;
      // The count restarts just above zero rather than at zero, so it is never exactly zero even
      // before any sample is added.
      m_sampleCount  = 1.0e-40;
      m_sumEasting               = 0;
      m_sumEastingInline         = 0;
      m_sumEastingCrossline      = 0;
      m_sumNorthing              = 0;
      m_sumNorthingInline        = 0;
      m_sumNorthingCrossline     = 0;
      m_sumInline                = 0;
      m_sumCrossline             = 0;
      m_sumInlineCrossline       = 0;
      m_sumInlineSquared         = 0;
      m_sumCrosslineSquared      = 0;
      }
    catch (Exception e)
      {
      ErrorLogger.log(e);
      }
    }

  //*****************************************
  // accumulate, do not save
  //*****************************************
  public void accumulate(int inline, int crossline, double x, double y)
    {
    try
      {
      m_maxCrossline = Math.max(m_maxCrossline, crossline);
      m_minCrossline = Math.min(m_minCrossline, crossline);
      m_maxInline    = Math.max(m_maxInline,    inline);
      m_minInline    = Math.min(m_minInline,    inline);
      // Every call adds one sample; duplicate points are counted each time they are passed in.
      m_sampleCount  += 1.0;
      m_sumEasting               += x;
      m_sumEastingInline         += (x*inline);
      m_sumEastingCrossline      += (x*crossline);
      m_sumNorthing              += y;
      m_sumNorthingInline        += (y*inline);
      m_sumNorthingCrossline     += (y*crossline);
      m_sumInline                += inline;
      m_sumCrossline             += crossline;
      m_sumInlineCrossline       += (crossline*inline);
      m_sumInlineSquared         += (inline*inline);
      m_sumCrosslineSquared      += (crossline*crossline);
      }
    catch (Exception e)
      {
      ErrorLogger.log(e);
      }
    }

  //*****************************************
  // compute trend surface fit
  //*****************************************
  public void computeFit()
    {
    try
      {
      // The normal-equation matrix for the model v = c0 + c1*inline + c2*crossline. Row and column
      // 0 hold the count and first sums; the rest hold the products of inline and crossline. The
      // same matrix serves both the X fit and the Y fit.
      Matrix a = new Matrix(3,3);
      a.values[0][0] = m_sampleCount;           a.values[0][1] = m_sumInline;     a.values[0][2] = m_sumCrossline;      
      a.values[1][0] = m_sumInline;             a.values[1][1] = m_sumInlineSquared;  a.values[1][2] = m_sumInlineCrossline;      
      a.values[2][0] = m_sumCrossline;          a.values[2][1] = m_sumInlineCrossline;  a.values[2][2] = m_sumCrosslineSquared;      

      Matrix b = new Matrix(3,1);
      b.values[0][0] = m_sumEasting;
      b.values[1][0] = m_sumEastingInline;
      b.values[2][0] = m_sumEastingCrossline;
      
      // Solving against the easting sums gives the least-squares coefficients, so X is p0 +
      // px*inline + py*crossline.
      Matrix x = a.solve(b);  // x = inv(a)*b
      
      double p0 = x.values[0][0];
      double px = x.values[1][0];
      double py = x.values[2][0];
      
      b = new Matrix(3,1);
      b.values[0][0] = m_sumNorthing;
      b.values[1][0] = m_sumNorthingInline;
      b.values[2][0] = m_sumNorthingCrossline;
      
      // The same matrix solved against the northing sums gives the matching Y coefficients q0, qx
      // and qy.
      x = a.solve(b);  // x = inv(a)*b
      double q0 = x.values[0][0];
      double qx = x.values[1][0];
      double qy = x.values[2][0];
      
      double a0 = Math.sqrt((px*px) + (qx*qx));
      double a1 = Math.sqrt((py*py) + (qy*qy));
      
      // The fitted corners are built from the sampled extremes, in this order: origin (min, min),
      // inline max, opposite (max, max), crossline max. Because the fit is linear, they form a
      // parallelogram.
      corners[0].m_crossline = m_minCrossline; corners[0].m_inline = m_minInline;
      corners[1].m_crossline = m_minCrossline; corners[1].m_inline = m_maxInline;
      corners[2].m_crossline = m_maxCrossline; corners[2].m_inline = m_maxInline;
      corners[3].m_crossline = m_maxCrossline; corners[3].m_inline = m_minInline;
      
      for (int icorner = 0; icorner < 4; icorner++)
        {
        // For example, with p0=1000, px=25 and py=0, the corner at inline 10 gets X = 1000 + 25*10
        // = 1250.
        corners[icorner].m_x = p0 + px*corners[icorner].m_inline + py*corners[icorner].m_crossline;
        corners[icorner].m_y = q0 + qx*corners[icorner].m_inline + qy*corners[icorner].m_crossline;
        }

      // The fitted corners then go through the same axis derivation as corners that were loaded or
      // set by hand.
      prepareConversionGrid2();
      }
    catch (Exception e)
      {
      ErrorLogger.log(e);
      }
    }

  //**********************************************************
  //  set a corner location in the geographic coordinate system
  //  and recompute the grid conversion parameters
  //**********************************************************
  public void setCorner(int whichCorner, int inLine, int xLine, double xx, double yy)
    {
    try
      {
      // The grid is marked invalid before any change. A bad corner index throws inside the try, so
      // the geometry stays invalid and the error is only logged.
      m_valid = false;
      corners[whichCorner].m_x             = xx;
      corners[whichCorner].m_y             = yy;
      corners[whichCorner].m_inline        = inLine;
      corners[whichCorner].m_crossline     = xLine;

      // The grid is recomputed after every single corner. While corners are being set one at a
      // time, the intermediate sets usually fail the corner check and leave the grid invalid until
      // all four agree.
      prepareConversionGrid2();
      }
    catch (Exception e)
      {
      ErrorLogger.log(e);
      }
    }

  public int getInline(int cornerIndex) { return corners[cornerIndex].m_inline; }
  public int getCrossline(int cornerIndex) { return corners[cornerIndex].m_crossline; }
  public double getX(int cornerIndex) { return corners[cornerIndex].m_x; }
  public double getY(int cornerIndex) { return corners[cornerIndex].m_y; }

  //************************************************
  // given inline/crossline coordinates, return Y
  //************************************************
  public double inlineCrosslineToY(double inLine, double xLine)
    {
    try
      {
      // Each axis contributes its bin offset times its bin size, projected onto Y by that axis's
      // sine. For example, with origin Y 2000, a crossline axis at pi/2 and a bin size of 12.5,
      // crossline min+4 gives 2000 + 4*12.5 = 2050.
      double inlinePart   = (inLine - m_minInline)      *m_inlineBinSize   *m_inlineSin;   
      double crossLinePart= (xLine  - m_minCrossline)   *m_crosslineBinSize*m_crosslineSin;
      return m_originY + inlinePart + crossLinePart;
      }
    catch (Exception e)
      {
      ErrorLogger.log(e);
      }
    return 0.0;
    }

  //************************************************
  // given inline/crossline coordinates, return X
  //************************************************
  public double inlineCrosslineToX(double inLine, double xLine)
    {
    try
      {
      // This is the X counterpart, using cosines. With origin X 1000, an inline axis at angle 0
      // and a bin size of 25, inline min+10 gives 1000 + 250 = 1250.
      double inlinePart   = (inLine - m_minInline)      *m_inlineBinSize   *m_inlineCos;   
      double crossLinePart= (xLine  - m_minCrossline)   *m_crosslineBinSize*m_crosslineCos;
      return m_originX + inlinePart + crossLinePart;
      }
    catch (Exception e)
      {
      ErrorLogger.log(e);
      }
    return 0.0;
    }

  //************************************************
  // given X/Y coordinates, return crossline number
  //************************************************
  public int xyToCrossline(double xx, double yy)
    {
    try
      {
      // Solves dX = i*cosI + c*cosC and dY = i*sinI + c*sinC for the crossline distance c by
      // eliminating i. That gives c = (dX*sinI - dY*cosI) / (sinI*cosC - cosI*sinC).
      double a = (xx-m_originX)*m_inlineSin - (yy-m_originY)*m_inlineCos;
      // The denominator equals sin(inlineAngle - crosslineAngle) and is zero when the axes are
      // parallel. Double division then gives infinity or NaN instead of throwing, so the catch
      // block does not handle that case.
      double b = m_inlineSin*m_crosslineCos - m_inlineCos*m_crosslineSin;
      double xLine = a / b;
      // The distance is turned into a bin count and rounded to the nearest bin, with halves going
      // upward. For example, 62.5 m with a 25 m bin gives 2.5, which rounds to min+3.
      return (int)Math.round(m_minCrossline + xLine/m_crosslineBinSize);
      }
    catch (Exception e)
      {
      ErrorLogger.log(e);
      }
    return 0;
    }

  //************************************************
  // given X/Y coordinates, return inline number
  //************************************************
  public int xyToInline(double xx, double yy)
    {
    try
      {
      // The mirror of the crossline solve, eliminating c to isolate the inline distance. With the
      // inline axis at 0 and the crossline axis at pi/2, a is dX and b is 1, so dX=250 with a 25 m
      // bin gives inline min+10.
      double a = (xx-m_originX)*m_crosslineSin - (yy-m_originY)*m_crosslineCos;
      double b = m_inlineCos*m_crosslineSin - m_inlineSin*m_crosslineCos;
      double inLine = a / b;
      return (int)Math.round(m_minInline + inLine/m_inlineBinSize);
      }
    catch (Exception e)
      {
      ErrorLogger.log(e);
      }
    return 0;
    }

  //*********************************************************************
  // Set up conversion grid parameters when one or more corners change.
  // This calculates a rectangular grid.
  //*********************************************************************
  public void prepareConversionGrid2()
    {
    try
      {
      // The grid stays invalid on every early return below.
      m_valid = false;

      // search corners for extremes
      m_maxCrossline = Integer.MIN_VALUE;
      m_minCrossline = Integer.MAX_VALUE;
      m_maxInline    = Integer.MIN_VALUE;
      m_minInline    = Integer.MAX_VALUE;
      for (int icorner = 0; icorner < 4; icorner++)
        {
        m_maxCrossline = Math.max(m_maxCrossline, corners[icorner].m_crossline);
        m_minCrossline = Math.min(m_minCrossline, corners[icorner].m_crossline);
        m_maxInline    = Math.max(m_maxInline,    corners[icorner].m_inline);
        m_minInline    = Math.min(m_minInline,    corners[icorner].m_inline);
        }

      // Ranges count bins inclusively; inlines 100 to 200 give 101. A range of 1 means all corners
      // share one line, so no axis direction can be derived.
      int inlineRange = 1 + (m_maxInline - m_minInline);
      int crosslineRange = 1 + (m_maxCrossline - m_minCrossline);
      if (inlineRange <= 1)
        {
        m_statusMessage = "inline range == 0";
        return;
        }
      else if (crosslineRange <= 1)
        {
        m_statusMessage = "crossline range == 0";
        return;
        }

      // identify corners: one is origin, one is opposite, one is on inline, another is on crossline
      m_originIndex = -999;
      m_oppositeIndex = -999;
      m_crosslineMaxIndex = -999;
      m_inlineMaxIndex = -999;
      
      for (int icorner = 0; icorner < 4; icorner++)
        {
        // A corner can match more than one role. If two corners share a role, the later index
        // wins, and a combination that no corner has leaves that role at -999.
        if (m_minCrossline == corners[icorner].m_crossline && m_minInline == corners[icorner].m_inline)
          m_originIndex = icorner;
        if (m_maxCrossline == corners[icorner].m_crossline && m_maxInline == corners[icorner].m_inline)
          m_oppositeIndex = icorner;
        if (m_minCrossline == corners[icorner].m_crossline && m_maxInline == corners[icorner].m_inline)
          m_inlineMaxIndex = icorner;
        if (m_maxCrossline == corners[icorner].m_crossline && m_minInline == corners[icorner].m_inline)
          m_crosslineMaxIndex = icorner;
        }
      // All four bin combinations must be present, meaning the corners span a full rectangle of
      // bins; otherwise the grid stays invalid.
      if (m_oppositeIndex < 0 || m_originIndex < 0 || m_inlineMaxIndex < 0 || m_crosslineMaxIndex < 0)
        {
        m_statusMessage = "Corners not valid;";
        return;
        }

      // calculate origin of grid
      m_originX = corners[m_originIndex].m_x;
      m_originY = corners[m_originIndex].m_y;

      // calculate crossline components
      
      // step 1: crossline axis direction and bin size,
      // from the inline max corner to the opposite corner.
      double dx      = corners[m_oppositeIndex].m_x - corners[m_inlineMaxIndex].m_x;
      double dy      = corners[m_oppositeIndex].m_y - corners[m_inlineMaxIndex].m_y;
      double xLine2  = (double)(crosslineRange - 1);
      double binSize = Math.sqrt(dx*dx + dy*dy) / xLine2;

      // Step 2: crossline bin size along the edge from origin to crossline max (not used).
      double dx2    = corners[m_crosslineMaxIndex].m_x - corners[m_originIndex].m_x;
      double dy2    = corners[m_crosslineMaxIndex].m_y - corners[m_originIndex].m_y;
      xLine2        = (double)(crosslineRange - 1);
      double binSize2 = Math.sqrt(dx2*dx2 + dy2*dy2) / xLine2;
      m_crosslineBinSize = binSize;
      // The direction is taken from the same edge, pointing toward increasing crossline numbers.
      m_crosslineAngle   = Math.atan2(dy, dx);
      m_crosslineCos = Math.cos(m_crosslineAngle);
      m_crosslineSin = Math.sin(m_crosslineAngle);

      // calculate inline components

      // step 3: inline axis direction and bin size,
      // from the crossline max corner to the opposite corner.
      dx      = corners[m_oppositeIndex].m_x - corners[m_crosslineMaxIndex].m_x;
      dy      = corners[m_oppositeIndex].m_y - corners[m_crosslineMaxIndex].m_y;
      xLine2  = (double)(inlineRange - 1);
      binSize = Math.sqrt(dx*dx + dy*dy) / xLine2;

      // step 4: inline bin size along the edge from origin to inline max (not used).
      dx2     = corners[m_inlineMaxIndex].m_x - corners[m_originIndex].m_x;
      dy2     = corners[m_inlineMaxIndex].m_y - corners[m_originIndex].m_y;
      xLine2  = (double)(inlineRange - 1);
      binSize2 = Math.sqrt(dx2*dx2 + dy2*dy2) / xLine2;

      m_inlineBinSize = binSize;
      m_inlineAngle   = Math.atan2(dy, dx);
      m_inlineCos = Math.cos(m_inlineAngle);
      m_inlineSin = Math.sin(m_inlineAngle);
      // This point is reached only after both axes have a bin size and an angle, and only then do
      // the converters and paint have consistent state.
      m_valid = true;

      // The derived parameters are written to standard output on each successful preparation.
      System.out.println("prepareConversionGrid()  m_inlineBinSize = " + m_inlineBinSize);
      System.out.println("prepareConversionGrid()  m_inlineAngle = " + m_inlineAngle);
      System.out.println("prepareConversionGrid()  m_crosslineBinSize = " + m_crosslineBinSize);
      System.out.println("prepareConversionGrid()  m_crosslineAngle = " + m_crosslineAngle);

      }
    catch (Exception e)
      {
      ErrorLogger.log(e);
      }
    }

  //****************************************************************
  // This function loads grid parameters from a text file
  //****************************************************************
  public void loadCornersFromFile(String fileName)
    {
    try
      {
      // A missing file leaves the corners untouched and the grid invalid.
      m_valid = false;
      if (!FileUtils.exists(fileName))
        return;
      BufferedReader br    = new BufferedReader(new FileReader(fileName));
      String         line  = br.readLine();
      int            index = 0;
      // Each line supplies one corner as inline, crossline, X and Y in its first four tokens.
      // Lines after the fourth are ignored.
      while (line != null && index < 4)
        {
        // A line with fewer than four tokens or non-numeric tokens throws, and the exception is
        // logged. Corners read before that line keep their new values.
        ArrayList list = NumberFormatter.tokenize(line, false);
        int    inline  =  Integer.parseInt((String)list.get(0));
        int    xline   =  Integer.parseInt((String)list.get(1));
        double xx      = Double.parseDouble((String)list.get(2));
        double yy      = Double.parseDouble((String)list.get(3));

        corners[index].m_inline    = inline;
        corners[index].m_crossline = xline;
        corners[index].m_x         = xx;
        corners[index].m_y         = yy;

        line = br.readLine();
        index++;
        }
      // With fewer than four lines the grid is not prepared. The corners that were read stay
      // overwritten, and the grid stays invalid.
      if (index < 4)
        return;
      prepareConversionGrid2();
      }
    catch (Exception e)
      {
      ErrorLogger.log(e);
      }
    }
  
  //******************************************************
  // write grid corners to XML
  //******************************************************
  public void saveCornersToXml(String fileName)
    {
    try
      {
      // The document holds a GridCorners root with one Corner child per corner, in array order.
      Document doc  = XmlUtil.newDocument();
      Element  root = doc.createElement("GridCorners");
      doc.appendChild(root);
      writeCorners(root);
      XmlUtil.writeDocument(doc, fileName);
      }
    catch (Exception e)
      {
      ErrorLogger.log(e);
      }
    }

  //*****************************************************************************
  // This function loads grid parameters from an XML file
  //*****************************************************************************
  public void loadCornersFromXml(String fileName)
    {
    try
      {
      m_valid = false;
      if (!FileUtils.exists(fileName))
        return;
      Document doc  = XmlUtil.readDocument(fileName);
      // The first child of the document is taken to be the root element written by
      // saveCornersToXml.
      Element  root = (Element)doc.getFirstChild();
      readCorners(root);
      prepareConversionGrid2();
      }
    catch (Exception e)
      {
      ErrorLogger.log(e);
      }
    }
  
  //*******************************************************
  // Read/write corner attributes to/from an XML element.
  //*******************************************************
  public void readCorners(Element parent) throws Exception
    {
    try
      {
      Element child;
      Corner  corner;

      // Corners are matched to Corner elements by position. If there are fewer than four elements,
      // the remaining corners keep their previous values.
      ArrayList cornerList = XmlUtil.getChildElements(parent, "Corner");
      int iCorner = 0;
      for (Object obj : cornerList)
        {
        child  = (Element)obj;
        corner = new Corner();
        // Elements beyond the fourth are counted but ignored.
        if (iCorner < 4)
          {
          // A missing attribute becomes -9999, which then takes part in finding the extremes like
          // any real value.
          corners[iCorner].m_x          = XmlUtil.getDouble(child, "X",         -9999.0);
          corners[iCorner].m_y          = XmlUtil.getDouble(child, "Y",         -9999.0);              
          corners[iCorner].m_inline     = XmlUtil.getInt(child, "Inline",    -9999);
          corners[iCorner].m_crossline  = XmlUtil.getInt(child, "Crossline", -9999);
          }
        iCorner++;
        }
      }
    catch (Exception e)
      {
      ErrorLogger.log(e);
      }
    }

  public void writeCorners(Element parent) throws Exception
    {
    try
      {
      Element child;
      // All four corners are written whether or not the grid is valid. Double.toString keeps
      // enough digits for readCorners to parse back the same value.
      for (Corner corner : corners)
        {
        child = parent.getOwnerDocument().createElement("Corner");
        parent.appendChild(child);
        child.setAttribute("Inline",    Integer.toString(corner.m_inline));
        child.setAttribute("Crossline", Integer.toString(corner.m_crossline));
        child.setAttribute("X",         Double.toString(corner.m_x));              
        child.setAttribute("Y",         Double.toString(corner.m_y));
        }
      }
    catch (Exception e)
      {
      ErrorLogger.log(e);
      }
    }

  //**************************************************************************
  //**************************************************************************
  // implementation of interface Layer
  //**************************************************************************
  //**************************************************************************
  @Override
  public boolean isVisible(int classAttributes)    { return false; }
  /**
   * The grid reports itself as not visible and on layer 0 for every class attributes value.
   */
  @Override
  public int     getLayer(int classAttributes)        { return 0; }   // no error

  //*************************************************************
  // draw the grid outline
  //*************************************************************
  @Override
  public void paint(PaintContext paintContext, int classAttributes)
    {
    try
      {
      // The outline is drawn only in paint pass 0.
      if (paintContext.pass != 0)
        return;
      ViewTransform m = paintContext.transform;
      Graphics2D    g = paintContext.graphics;

        g.setColor(Color.BLACK);
        m.getXMin();
        m.getXMax();
        m.getYMin();
        m.getYMax();

      // The four edges join the origin and the opposite corner to the two side corners. This needs
      // the role indices from a successful prepareConversionGrid2; with the -999 sentinels the
      // array access throws and is only logged.
      m.drawLine(g, corners[m_originIndex].m_x,     corners[m_originIndex].m_y,      corners[m_crosslineMaxIndex].m_x, corners[m_crosslineMaxIndex].m_y);
      m.drawLine(g, corners[m_originIndex].m_x,     corners[m_originIndex].m_y,      corners[m_inlineMaxIndex].m_x, corners[m_inlineMaxIndex].m_y);
      m.drawLine(g, corners[m_oppositeIndex].m_x,   corners[m_oppositeIndex].m_y,    corners[m_crosslineMaxIndex].m_x, corners[m_crosslineMaxIndex].m_y);
      m.drawLine(g, corners[m_oppositeIndex].m_x,   corners[m_oppositeIndex].m_y,    corners[m_inlineMaxIndex].m_x, corners[m_inlineMaxIndex].m_y);
      }
    catch (Exception e)
      {
      ErrorLogger.log(e);
      }
    }

  //**************************************************************************
  //  extend the X and Y extents by the corner coordinates
  //**************************************************************************
  @Override
  public void writeCoordinates(Extent xextent, Extent yextent, int classAttributes)
    {
    try
      {
      // The extents take in all four corners, even when the grid is invalid.
      for (Corner corner : corners)
        {
        xextent.include(corner.m_x);
        yextent.include(corner.m_y);
        }

      }
    catch (Exception e)
      {
      ErrorLogger.log(e);
      }
    }

  //**************************************************************************
  //  prepareForDisplay
  //**************************************************************************
  @Override
  public void writeValues(Extent extent, int classAttributes)
    {
    }

  /**
   * No per-paint preparation is needed, because paint reads the corners and role indices directly.
   */
  @Override
  public void preparePaint(PaintContext paintContext) {}
  }
