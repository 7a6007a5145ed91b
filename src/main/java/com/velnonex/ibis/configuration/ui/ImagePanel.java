package com.velnonex.ibis.configuration.ui;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.image.BufferedImage;

import javax.swing.JPanel;

/**
 * Panel that paints one image at its top-left corner. Because paint is overridden without calling
 * super, the border and children are not drawn.
 */
public class ImagePanel extends JPanel{
	
	//A buffered-Image to store the image to draw
	public BufferedImage m_bi = null;
	
	/**
	 * Constructor for an object of ImagePanel
	 * @param bi - BufferedImage which should be displayed by this ImagePanel
	 */
	public ImagePanel(BufferedImage bi){
		//catching the buffered-Image
		m_bi = bi;
	}
	
	/**
	 * Method to paint the image on this ImagePanels graphics
	 * @see javax.swing.JComponent#paint(java.awt.Graphics)
	 */
    public void paint(Graphics g) {
    	//set the background-color as the drawing color
    	g.setColor(this.getBackground());
    	//draw the image which was set through the constructor in this panel
    	g.drawImage(m_bi, 0, 0, this);
    }

    //Returns the preferred size of this panel
  public Dimension getPreferredSize() {
      // The size follows the image exactly, so m_bi must be non-null whenever layout asks for it.
      return new Dimension(m_bi.getWidth(), m_bi.getHeight());
  }
}
