package com.BrasaLin.Windows.Signal;

import com.PecosCore.Data.TraceData;
import com.PecosCore.ensemble.DataSet;
import com.PecosCore.analysis.Analyzer;
import com.PecosCore.util.ErrorLogger;
import com.BrasaLin.Windows.Java2D.ColorScale;
import com.BrasaLin.Windows.Java2D.HorizontalAxisRenderer;
import com.BrasaLin.Windows.Java2D.VerticalAxisRenderer;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.image.BufferedImage;

import javax.swing.JPanel;

/**
 * A widget for visualizing a short window Fourier transform using a spectrogram
 */
public class ShortWindowFourierAnalysisWidget extends JPanel implements MouseListener,MouseMotionListener{

  //create axis renderers
  protected VerticalAxisRenderer verticalAxisRenderer=new VerticalAxisRenderer();
  protected HorizontalAxisRenderer horizontalAxisRenderer=new HorizontalAxisRenderer();

  //internal images
  protected BufferedImage amplitudeImage=null;
  protected BufferedImage spectrogramImage=null;
  protected BufferedImage spectrumImage=null;

  /** stores analyzer used for computing spectral data */
  public Analyzer getAnalyzer() { return analyzer; }
  protected Analyzer analyzer=new Analyzer();

  /** data source for spectrogram */
  protected DataSet dataSource;

  /** buffer for transforming acquired wave data into float data for spectral analysis */
  protected float buffer[]=new float[2];

  /** range for amplitude reporting */
  public float rangeMax=120,rangeMin=16;
  public boolean logScale=true;

  /** flag that a valid spectrum is returned for the current data */
  protected boolean analysisReady=false;

  /** color scale and map */
  protected  ColorScale colorMap;

  /** initialize */
  public ShortWindowFourierAnalysisWidget() {
    try {
      DataSet.lookup("Frequency");

      //create color scale and map
      final int n=100;
      // If the scale holds its 100 colors, nz is 33, so black, green, yellow and red sit at
      // indexes 0, 33, 66 and 99, and each span between them is interpolated.
      colorMap=new ColorScale(n);
      final int nz=colorMap.getColorCount()/3;
      colorMap.setColor(0,Color.black);
      colorMap.setColor(nz,Color.green);
      colorMap.setColor(2*nz,Color.yellow);
      colorMap.setColor(n-1,Color.red);
      colorMap.interpolate(0,nz);
      colorMap.interpolate(nz,2*nz);
      colorMap.interpolate(2*nz,n-1);

      //register listeners
      addMouseMotionListener(this);
      addMouseListener(this);

    } catch (Exception e) {
      ErrorLogger.log(e);
    }
  }

  /** update spectrum */
  public void updateSpectrum() {
    // analysisReady is cleared first so that every early return below leaves it false. A source
    // with no channels, or a trace under 10 points, gives no new spectrum. The buffer is
    // reallocated only when the point count changes.
    try {

      //clear analysisReady
      analysisReady=false;

      //check data source
      if (dataSource==null) return;

      //check trace count
      if ( dataSource.getChannelCount()<1 ) return;

      //get trace
      TraceData trace=dataSource.getChannel(0).getTrace();

      //check point count
      if ( trace.getPointCount()<10 ) return;

      //check buffer size
      if (buffer.length!=trace.getPointCount()) buffer=new float[trace.getPointCount()];

      //copy wave data into buffer
      trace.copyValues(buffer);

      //calculate spectrum
      analyzer.setData(buffer,trace.getSampleInterval(),trace.getStartTime());
      // Scaling comes after compute so it acts on the newly computed data.
      analyzer.compute();
      analyzer.scaleValues(rangeMax,rangeMin,logScale);

      //set analysisReady
      analysisReady=true;

      //repaint
      repaint();

    } catch(Exception e) {
      ErrorLogger.log(e);
    }
  }

  /** specify data source for spectrogram */
  public void setDataSource(DataSet newDataSource) {
    try {

      //remember data source
      dataSource=newDataSource;

      //update spectrum
      updateSpectrum();

    } catch (Exception e) {
      ErrorLogger.log(e);
    }
  }

  /** flag that the GUI has been painted successfully */
  protected boolean painted=false;

  /** dimensions of component and plot area */
  protected int headerHeight,plotLeft,plotWidth,plotTop,plotHeight,spectrumHeight,spectrumTop,amplitudeWidth,axisWidth,axisHeight;
  
  /** axes */
  protected double timeMin,timeMax,timeScale,timeOffset;
  protected double freqMin,freqMax,freqScale,freqOffset;

  
  /** flag that variables are initialized */
  protected boolean initialized=false;
  
  /** flag that mouse is hovering over panel */
  protected boolean hovered=false;
  
  /** position of mouse hovering over the panel */
  protected int cursorX,cursorY;

  @Override
  public void paintComponent(Graphics graphics) {
    // painted is cleared on entry and set only after all three images are drawn. This way
    // mouseMoved ignores the mouse until the layout fields below hold values from a complete
    // paint.
    try {

      //clear painted flag
      painted=false;

      //check analyzer
      if (!analyzer.hasSpectrum()) return;

      //get component size and graphics object
      Dimension size=getSize(); 
      Graphics2D g2=(Graphics2D)graphics;
   
      //compute dimensions
      axisWidth=60;
      // The layout is fixed: a 60 pixel axis plus an 80 pixel amplitude strip give plotLeft 140,
      // and a 50 pixel header plus a 100 pixel spectrum give plotTop 150. An 800x600 panel yields
      // a 660x450 plot; below 160x170 nothing is drawn.
      axisHeight=50;
      amplitudeWidth=80;
      spectrumHeight=100;
      spectrumTop=axisHeight;
      plotLeft=axisWidth+amplitudeWidth;
      plotWidth=size.width-plotLeft;
      plotTop=spectrumHeight+axisHeight;
      plotHeight=size.height-plotTop;
      if ((plotHeight<20)||(plotWidth<20)) return;

      //get float spectrogram
      float spectrogram[][]=analyzer.getSpectrogram();

      //determine maximum frequency to plot
      int harmonics=(int)(0.5+(1.f/(0.002f*analyzer.getTimeStep()))/analyzer.getFrequencyStep());

      //compute axis scales for spectrum
      freqMin=0-0.5*analyzer.getFrequencyStep();
      // harmonics is the number of frequency bins shown, rounded to nearest by the +0.5 cast, and
      // each spectrogram row must hold at least that many values. Both axes start half a step
      // below zero so each bin or row is centred on its value; pixel = offset + scale * value.
      freqMax=freqMin+analyzer.getFrequencyStep()*harmonics;
      freqScale=plotWidth/(freqMax-freqMin);
      freqOffset=0-freqScale*freqMin;
      timeMin=0-0.5*(double)analyzer.getTimeStep();
      timeMax=timeMin+(double)analyzer.getTimeStep()*(double)analyzer.getAmplitudes().length;
      timeScale=plotHeight/(timeMax-timeMin);
      timeOffset=0-timeScale*timeMin;

      //check spectrumImage
      if ( spectrumImage==null) spectrumImage=new BufferedImage(plotWidth,spectrumHeight,BufferedImage.TYPE_INT_ARGB);
      // Images are kept between paints and reallocated only when the plot size changes.
      if ((spectrumImage.getWidth()!=plotWidth)||(spectrumImage.getHeight()!=spectrumHeight)) spectrumImage=new BufferedImage(plotWidth,spectrumHeight,BufferedImage.TYPE_INT_ARGB);
      Graphics2D spectrumGraphics=spectrumImage.createGraphics();

      //clear spectrumImage
      spectrumGraphics.setColor(Color.LIGHT_GRAY);
      spectrumGraphics.fillRect(0,0,plotWidth,spectrumHeight);
      
      //plot spectrum
      if (hovered) {
        // This inverts the time mapping to pick the row under the cursor, rounded and clamped to
        // 0..length-1, so a cursor below the last row shows the last spectrum.
        int i=Math.max(0,(int)(0.5+((double)cursorY-timeOffset)/timeScale/(double)analyzer.getTimeStep()));
        i=Math.min(spectrogram.length-1,i);
        
        //get spectrum scale
        double valueScale=(double)spectrumHeight/(double)analyzer.getMaxValue();
        
        //plot harmonics
        spectrumGraphics.setColor(Color.DARK_GRAY);
        // Heights are scaled so getMaxValue reaches the full 100 pixel strip. Each line joins a
        // bin to the previous one, so the loop starts at h=1.
        for (int h=1;h<harmonics;h++)
          spectrumGraphics.drawLine((int)(freqOffset+(h-1)*analyzer.getFrequencyStep()*freqScale),spectrumHeight-(int)(spectrogram[i][h-1]*valueScale),(int)(freqOffset+h*analyzer.getFrequencyStep()*freqScale),spectrumHeight-(int)(spectrogram[i][h]*valueScale));
        // Each dot is 5x5 and shifted by 2 so it is centred on its value.
        spectrumGraphics.setColor(Color.RED);
        for (int h=0;h<harmonics;h++)
          spectrumGraphics.fillOval((int)(freqOffset+h*analyzer.getFrequencyStep()*freqScale)-2,spectrumHeight-(int)(spectrogram[i][h]*valueScale)-2,5,5);        
      }
      

      //draw spectrumImage
      g2.drawImage(spectrumImage,plotLeft,spectrumTop,null);

      //draw frequency axis in header area
      g2.drawImage(this.horizontalAxisRenderer.render(plotWidth,axisHeight,freqMin,freqMax),plotLeft,0,null);
      
      //draw time axis on left
      g2.drawImage(this.verticalAxisRenderer.render(axisWidth,plotHeight,timeMin,timeMax),0,plotTop,null);
      
      //check spectrogramImage
      if (spectrogramImage==null) spectrogramImage=new BufferedImage(plotWidth,plotHeight,BufferedImage.TYPE_INT_ARGB);
      if ((spectrogramImage.getWidth()!=plotWidth)||(spectrogramImage.getHeight()!=plotHeight)) spectrogramImage=new BufferedImage(plotWidth,plotHeight,BufferedImage.TYPE_INT_ARGB);

      //update value scale
      float valueMax=Math.max(0.00001f,analyzer.getMaxValue());
      // The 0.00001 floor keeps the color range non-empty for an all-zero spectrum, and the small
      // margin keeps the maximum value inside the range.
      colorMap.setRange(0.0,valueMax+0.000001f);

      //determine rectangle size
      double scaleY=(double)plotHeight/(double)(analyzer.getAmplitudes().length);
      // Cells are one pixel larger than the step so truncation leaves no gaps: 450 pixels over 200
      // rows gives scaleY 2.25 and ry 3. Rows are spaced by the amplitude count.
      int ry=1+(int)scaleY;
      double scaleX=(double)plotWidth/(double)harmonics;
      int rx=1+(int)scaleX;
      
      //create graphics
      Graphics2D spectrogramGraphics=spectrogramImage.createGraphics();
      
      //draw spectrogram
      for (int i=0;i<spectrogram.length;i++) {
        
        //get y coordinate
        int y=(int)(i*scaleY);
        for (int h=0;h<harmonics;h++) {
          
          //get x coordinate
          int x=(int)(h*scaleX);

          //set color for value
          spectrogramGraphics.setColor(colorMap.getColor(spectrogram[i][h]));
          
          //plot a rectangle for the value
          spectrogramGraphics.fillRect(x,y,rx,ry);
        }
      }
      
      //draw spectrogramImage
      g2.drawImage(spectrogramImage,plotLeft,plotTop,null);
     
      //check amplitudeImage
      if (amplitudeImage==null) amplitudeImage=new BufferedImage(amplitudeWidth,plotHeight,BufferedImage.TYPE_INT_ARGB);
      if ((amplitudeImage.getWidth()!=amplitudeWidth)||(amplitudeImage.getHeight()!=plotHeight)) amplitudeImage=new BufferedImage(amplitudeWidth,plotHeight,BufferedImage.TYPE_INT_ARGB);
    
      //get amplitude trace
      float amplitude[]=analyzer.getAmplitudes();
      
      //get maximum amplitude value
      float amplitudeMax=0.000001f;
      // Starting above zero avoids division by zero for a flat trace. scaleXa then places the
      // largest absolute amplitude 40 pixels from the strip centre, half of amplitudeWidth 80.
      for (int i=0;i<amplitude.length;i++)
        amplitudeMax=Math.max(amplitudeMax,Math.abs(amplitude[i]));

      //compute x scale for display
      float scaleXa=(float)(0.5*amplitudeWidth/amplitudeMax);
      
      //create graphics for amplitude image
      Graphics2D tg=amplitudeImage.createGraphics();
    
      //draw white background
      tg.setColor(Color.white);
      tg.fillRect(0,0,amplitudeWidth,plotHeight);
    
      //set trace color
      tg.setColor(Color.black);
            
        //draw amplitude trace
        for (int i=1;i<amplitude.length;i++) 
          tg.drawLine(amplitudeWidth/2+(int)(amplitude[i-1]*scaleXa),(int)(((float)(i-1))*scaleY),amplitudeWidth/2+(int)(amplitude[i]*scaleXa),(int)(((float)i)*scaleY));
      
      //draw image
      g2.drawImage(amplitudeImage,axisWidth,plotTop,null);      

      //update painted flag
      painted=true;

    } catch (Exception e) {
      ErrorLogger.log(e);
    }
  }

  @Override
  public void mouseDragged(MouseEvent arg0) {
  }

  @Override
  public void mouseMoved(MouseEvent e) {
    try {
      
      //clear hovered
      hovered=false;
      
      //check GUI
      if (!painted) return;
      
      //get mouse coordinates
      int x=e.getX();
      int y=e.getY();
      // The plot reaches the right and bottom edges, so only the left and top need a check.
      // hovered stays false over the axes and the amplitude strip.
      if ((x<plotLeft)||(y<plotTop)) return;
      
      //compute cursor coordinates within plot area
      cursorX=x-plotLeft;
      // Cursor coordinates are relative to the top-left corner of the spectrogram plot.
      cursorY=y-plotTop;
      
      //set hovered
      hovered=true;
      
      //repaint
      repaint();
      
    } catch (Exception ex) {
      ErrorLogger.log(ex);
    }
  }

  @Override
  public void mouseClicked(MouseEvent arg0) {
  }

  @Override
  public void mouseEntered(MouseEvent e) {
    try {
      // Takes keyboard focus whenever the mouse enters.
      requestFocus();
    } catch (Exception ex) {
      ErrorLogger.log(ex);
    }
  }

  @Override
  public void mouseExited(MouseEvent arg0) {
  }

  @Override
  public void mousePressed(MouseEvent arg0) {
  }

  @Override
  public void mouseReleased(MouseEvent arg0) {
  }

}
