/*
 * Shows a layered-earth cartoon beside a form of layer thicknesses and velocities, in a horizontal
 * split pane. Pressing Enter in any field calls actionPerformed, which runs applyInputs.
 * applyInputs reads every field into the public fields of the draw panel, sets dataReady and calls
 * recomputeDepths. recomputeDepths turns the thicknesses into interface depths and asks for a
 * repaint. paintComponent fits the model into the panel with one uniform scale and draws each
 * interface as a horizontal line across the full line length.
 */
package com.BrasaLin.Windows.Refraction.DelayTime;

import com.PecosCore.Windows.Shared.GridLayoutWidget;
import com.PecosCore.Windows.Shared.LinearLayoutWidget;
import com.PecosCore.util.ErrorLogger;
import com.PecosCore.util.NumberParser;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.JTextField;

public class CartoonWidget extends JSplitPane implements ActionListener {
    
    /**
     * Public so that applyInputs, and anything holding this widget, can write the panel's model
     * fields directly.
     */
    public CartoonDrawWidget drawWidget = new CartoonDrawWidget();
    
    /**
     * The initial texts are only shown; nothing reaches the drawing until the first Enter fires
     * applyInputs, so the panel starts gray.
     */
    protected JTextField totalLengthField = new JTextField("4000");
    
    protected JTextField layer0ThicknessField = new JTextField("100");
    protected JTextField layer1ThicknessField = new JTextField("100");
    protected JTextField layer2ThicknessField = new JTextField("100");
    protected JTextField layer3ThicknessField = new JTextField("100");
    
    protected JTextField layer0VelocityField = new JTextField("1000");
    protected JTextField layer1VelocityField = new JTextField("1500");
    protected JTextField layer2VelocityField = new JTextField("2000");
    protected JTextField layer3VelocityField = new JTextField("2500");
    protected JTextField layer4VelocityField = new JTextField("3000");
    
    /**
     * The form is built by buildControls and goes on the left; the drawing goes on the right.
     */
    public CartoonWidget()
    {
         super(JSplitPane.HORIZONTAL_SPLIT);
         try {
             setRightComponent(drawWidget);
             setLeftComponent(buildControls());
         } catch (Exception e) { ErrorLogger.log(e); }
    }
    
    /**
     * Every field is re-read on each call, whichever one fired. Layer 4 has a velocity but no
     * thickness; its top is the base of layer 3.
     */
    protected void applyInputs()
    {
        try {
            drawWidget.offsetRange = NumberParser.parseDouble(totalLengthField, 4000.0, 100.0, 20000.0);
            drawWidget.thicknesses[0] = NumberParser.parseDouble(layer0ThicknessField, 100.0, 5.0, 5000.0);
            drawWidget.thicknesses[1] = NumberParser.parseDouble(layer1ThicknessField, 100.0, 5.0, 5000.0);
            drawWidget.thicknesses[2] = NumberParser.parseDouble(layer2ThicknessField, 100.0, 5.0, 5000.0);
            drawWidget.thicknesses[3] = NumberParser.parseDouble(layer3ThicknessField, 100.0, 5.0, 5000.0);
            
            // Each velocity must exceed the one of the layer above it
            drawWidget.velocities[0] = NumberParser.parseDouble(layer0VelocityField, 1000.0, 100.0, 20000.0);
            // Velocities are read top to bottom because each lower bound is built from the value
            // just stored above it. With layer 0 at 1000, layer 1 must be at least 1010, layer 2
            // at least 1020 and so on.
            drawWidget.velocities[1] = NumberParser.parseDouble(layer1VelocityField, 1000.0, drawWidget.velocities[0]+10.0, 20000.0);
            drawWidget.velocities[2] = NumberParser.parseDouble(layer2VelocityField, 1000.0, drawWidget.velocities[1]+10.0, 20000.0);
            drawWidget.velocities[3] = NumberParser.parseDouble(layer3VelocityField, 1000.0, drawWidget.velocities[2]+10.0, 20000.0);
            drawWidget.velocities[4] = NumberParser.parseDouble(layer4VelocityField, 1000.0, drawWidget.velocities[3]+10.0, 20000.0);
                      
            // paintComponent draws nothing but gray while dataReady is false, so it must be set
            // before recomputeDepths requests the repaint.
            drawWidget.dataReady = true;
            drawWidget.recomputeDepths();
        } catch (Exception e) { ErrorLogger.log(e); }
    }
    
    /**
     * Inner class so it can be reached through the drawWidget field. Its model arrays are filled
     * by the outer applyInputs.
     */
    public class CartoonDrawWidget extends JPanel implements ComponentListener, KeyListener, MouseListener, MouseMotionListener, MouseWheelListener
    {
        /**
         * Both ranges are divisors in paintComponent. offsetRange comes from the total line length
         * and depthRange is recomputed from the thicknesses.
         */
        public double offsetRange = 10;
        public double depthRange = 10;

        public boolean dataReady = false;
        /**
         * Sized 10, but velocities and interfaceDepths use only indices 0 to 4, and thicknesses
         * uses only 0 to 3.
         */
        public double velocities[] = new double[10];
        public double thicknesses[] = new double[10];
        public double interfaceDepths[] = new double[10];
        public double layerBuffer[] = new double[10];
        
        // Interface depths run downward from 0 as negative values
        public void recomputeDepths()
        {
            // depthRange holds the summed thickness of layers 0 to 3, and interfaceDepths[i] is the
            // top of layer i. With the default 100 m layers the depths are 0, -100, -200 and -300,
            // and the base is -400.
            try {
                depthRange = 0;
                interfaceDepths[0] = 0;
                
                for(int i = 0; i <= 3; i++)
                    depthRange = depthRange + thicknesses[i];

                
                // Each top is the previous top minus the previous layer's thickness. Thicknesses
                // of 100 and 200 give tops of -100 and then -300.
                for(int i = 1; i <= 3; i++)
                    interfaceDepths[i] = interfaceDepths[i-1] - thicknesses[i-1];
                
                // Equals interfaceDepths[3] minus thicknesses[3], which is the base of layer 3.
                interfaceDepths[4] = -depthRange;
                repaint();
            } catch(Exception e) { ErrorLogger.log(e); }
        }
        
        /**
         * Pixel border kept on each side; it is subtracted twice from the width and the height
         * when fitting the model.
         */
        protected int margin = 100;
        
        /**
         * Set by paintComponent and read by drawSegment, so segments map correctly only within the
         * paint pass that computed them.
         */
        protected double scaleX;
        protected double originX;
        protected double scaleY;
        protected double originY;

        @Override
        public void paintComponent(Graphics gr)
        {
            try {
                
                long t1 = System.currentTimeMillis();
                Graphics2D g2 = (Graphics2D)gr;
                int w = getSize().width;
                int h = getSize().height;

                // Until applyInputs has run once, the whole panel is filled gray and nothing else
                // is drawn.
                if(false == dataReady) {
                    g2.setColor(Color.LIGHT_GRAY);
                    g2.fillRect(0,0,w,h);
                    return;
                }
                
                g2.setColor(Color.WHITE);
                g2.fillRect(0,0,w,h);
                
                // Example with an 800x600 panel, offsetRange 4000 and depthRange 400: scaleY is
                // -400/400 = -1 and scaleX is 600/4000 = 0.15.
                scaleY = -(h-2*margin)/depthRange;
                scaleX = (w-2*margin) / offsetRange;

                // Taking the smaller magnitude keeps both axes inside the margins at the same
                // metres-per-pixel. In the example both become 0.15. scaleY is negative because
                // depths are negative while screen y grows downward.
                double scale = Math.min(Math.abs(scaleX), Math.abs(scaleY));
                scaleX = scale;
                scaleY = -scale;
                // Centers the model. In the example originY = 300 - 0.15*200 = 270 and originX =
                // 400 - 0.15*2000 = 100. Depth 0 lands at y 270, depth -400 at y 330, and offsets
                // 0 to 4000 span x 100 to 700.
                originY = h/2 + scaleY * depthRange/2;
                originX = w/2 - scaleX * offsetRange/2;
                
                g2.setColor(Color.BLACK);
                g2.setStroke(new BasicStroke(3));
                g2.setColor(Color.GRAY);

                
                // Five lines: the tops of layers 0 to 4, the last one being the base of layer 3.
                for(int i = 0; i <= 4; i++) {
                    drawSegment(g2, 0, interfaceDepths[i], offsetRange, interfaceDepths[i]);
                }
            } catch(Exception e) { ErrorLogger.log(e); }
        }
        
        /**
         * Maps model offset and depth to pixels with the scale and origin from the current paint,
         * then truncates to int.
         */
        protected void drawSegment(Graphics2D g2, double x1, double depth1, double x2, double depth2)
        {
            try {
                x1 = scaleX * x1 + originX;
                depth1 = scaleY * depth1 + originY;
                x2 = scaleX * x2 + originX;
                depth2 = scaleY * depth2 + originY;
            
                g2.drawLine((int)(x1), (int)(depth1), (int)(x2), (int)(depth2));
            } catch(Exception e) { ErrorLogger.log(e); }
        }

        /**
         * The key, mouse and wheel handlers do nothing; among the listener methods, only a resize
         * has an effect.
         */
        @Override public void keyTyped(KeyEvent e) { }
        @Override public void keyPressed(KeyEvent k) { }
        @Override public void keyReleased(KeyEvent k) { }
        @Override public void mouseClicked(MouseEvent e) { }
        @Override public void mouseEntered(MouseEvent e) { }
        @Override public void mouseExited(MouseEvent e) { }
        @Override public void mousePressed(MouseEvent e) { }
        @Override public void mouseReleased(MouseEvent e) { }
        @Override public void mouseDragged(MouseEvent e) { }
        @Override public void mouseMoved(MouseEvent e) { }
                
        @Override public void componentHidden(ComponentEvent e) { }
        @Override public void componentMoved(ComponentEvent e) { }

        /**
         * A resize only repaints; paintComponent recomputes the scale from the new size each time.
         */
        @Override
        public void componentResized(ComponentEvent e)
        {
            try {
                repaint();
            }
            catch(Exception ex) { ErrorLogger.log(ex); }
        }

        @Override public void componentShown(ComponentEvent e) { }
        @Override public void mouseWheelMoved(MouseWheelEvent mwe) { }
    }


    /**
     * Builds one grid whose rows are numbered in order by row++. It registers this widget as the
     * action listener of all ten fields. On failure it logs the error and returns null to the
     * constructor.
     */
    protected JComponent buildControls()
    {
        try {
            LinearLayoutWidget panel = new LinearLayoutWidget(LinearLayoutWidget.Orientation.Vertical, 3, null);

            GridLayoutWidget axisGrid = panel.addGrid(0, "Axis columns", 0);
            int row = 0;
            axisGrid.addRow(row++, new JLabel("Total line length (m)"), totalLengthField);
            // A blank label on a row of its own acts as a spacer between groups.
            axisGrid.addCell(new JLabel(" "), row++, 1);
            
            axisGrid.addRow(row++, new JLabel("Layer 0 thickness (m)"), layer0ThicknessField);
            axisGrid.addRow(row++, new JLabel("Layer 0 velocity (m/s)"), layer0VelocityField);
            axisGrid.addCell(new JLabel(" "), row++, 1);
            
            axisGrid.addRow(row++, new JLabel("Layer 1 thickness (m)"), layer1ThicknessField);
            axisGrid.addRow(row++, new JLabel("Layer 1 velocity (m/s)"), layer1VelocityField);
            axisGrid.addCell(new JLabel(" "), row++, 1);
            
            axisGrid.addRow(row++, new JLabel("Layer 2 thickness (m)"), layer2ThicknessField);
            axisGrid.addRow(row++, new JLabel("Layer 2 velocity (m/s)"), layer2VelocityField);
            axisGrid.addCell(new JLabel(" "), row++, 1);
            
            axisGrid.addRow(row++, new JLabel("Layer 3 thickness (m)"), layer3ThicknessField);
            axisGrid.addRow(row++, new JLabel("Layer 3 velocity (m/s)"), layer3VelocityField);
            axisGrid.addCell(new JLabel(" "), row++, 1);
            
            axisGrid.addRow(row++, new JLabel("Layer 4 velocity (m/s)"), layer4VelocityField);
            
            panel.addSpacing(10);
            
            // A JTextField fires an ActionEvent when Enter is pressed in it, so any field can
            // trigger a full re-read.
            totalLengthField.addActionListener(this);
            layer0ThicknessField.addActionListener(this);
            layer0VelocityField.addActionListener(this);
            layer1ThicknessField.addActionListener(this);
            layer1VelocityField.addActionListener(this);
            layer2ThicknessField.addActionListener(this);
            layer2VelocityField.addActionListener(this);
            layer3ThicknessField.addActionListener(this);
            layer3VelocityField.addActionListener(this);
            layer4VelocityField.addActionListener(this);

            return panel;
        } catch(Exception e) { ErrorLogger.log(e); return null; }
    }
    


    /**
     * Every field event ends in applyInputs; the print only traces the call.
     */
    @Override
    public void actionPerformed(ActionEvent e)
    {
        try {
            System.out.println("CrtoonWidget actionPerformed");
            applyInputs();
        } catch(Exception ee) { ErrorLogger.log(ee); }
    }
}
