/*
 * Paints a JPanel with a light yellow background and, when an image is held, draws that image at
 * natural size, centred on each axis where the panel is larger. loadImage, setImage and clearImage
 * each replace the single image field and call repaint, so paintComponent shows the latest one.
 */
package com.BrasaLin.Windows.Java2D;

import com.PecosCore.util.ErrorLogger;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;
import javax.swing.JPanel;

/*************************************************************************************************
* Displays an image centered on a plain background. Its image can be arbitrarily set by
* setImage, or loaded by loadImage.
**************************************************************************************************/
public class Java2D_ImagePainter extends JPanel {
    protected BufferedImage  image;
    protected Color          background = new Color(255,255,200);
    /***********************************************************************************************
    * Loads the indicated image from a file.
    ***********************************************************************************************/
    public void loadImage(String filename) {
        try {
            // Cleared before reading, so a nonexistent file, or one ImageIO.read returns null for,
            // leaves no previous image behind.
            image = null;
            File imageFile = new File(filename);
            if (imageFile.exists()) image = ImageIO.read(imageFile);
            repaint();
        } catch (Exception e) {ErrorLogger.log(e);}
    }
    /***********************************************************************************************
    * Sets the image arbitrarily, for whatever reason the user wants.
    * @param image - the image to use.
    ***********************************************************************************************/
    public void setImage(BufferedImage image) {
        try {
            // null is accepted and then paints like clearImage.
            this.image = image;
            repaint();
        } catch (Exception e) {ErrorLogger.log(e);}
    }
    /***********************************************************************************************
    * Clears out the image. Creating a blank panel.
    ***********************************************************************************************/
    public void clearImage() {
        try {
            image = null;
            repaint();
        } catch (Exception e) {ErrorLogger.log(e);}
    }
    @Override public void paintComponent(Graphics gIn) {
        try {
            Graphics2D g = (Graphics2D) gIn;
            int width = this.getSize().width,height = this.getSize().height;
            g.setColor(background);
            g.fillRect(0,0,width,height);

            if (image != null) {
                // Each padding is half the spare space and stays 0 when the image is as large or
                // larger, so an oversized image is anchored at the top-left and clipped on the
                // right and bottom. For example, a panel 500 wide with an image 300 wide gives a
                // padding of 100.
                int panelPadX   = 0; if (width  > image.getWidth())  panelPadX = (width-image.getWidth())/2 ;
                int panelPadY   = 0; if (height > image.getHeight()) panelPadY = (height-image.getHeight())/2;
                g.drawImage(image,panelPadX,panelPadY,null);  
            }

        } catch (Exception err) {ErrorLogger.log(err);}        
    }
}
