/*
 * Renders a drawing surface into an RGB image, cuts images into strips, turns them a quarter turn
 * and writes them to disk. getImage paints the surface through renderAndCloseGraphics, which
 * switches off double buffering and the grid only for the paint. The crop variant also forces the
 * surface's scale factor to 1.0 and puts it back afterwards. The split, rotate and encode methods
 * are independent of each other; each encoder returns false instead of throwing when anything
 * fails.
 */
package com.velnonex.ibis.configuration.ui.util;

import com.velnonex.ibis.configuration.workflowtool.designer.DrawSurface;
import com.velnonex.ibis.configuration.workflowtool.designer.scaler.AbstractScaler;
import com.velnonex.ibis.utils.IBISTracer;
import com.keypoint.PngEncoderB;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.AffineTransformOp;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;
import javax.swing.RepaintManager;

/**
 * This class provides static helper methods for images
 */
public class ImageHelper {

  private final static IBISTracer TRACER = IBISTracer.getTracer(ImageHelper.class);
  
  // resources
  private final static String LAST_IMAGE_HEIGHT = "last image height:";
  
  
  /**
   * Private constructor, since every member is static.
   */
  private ImageHelper(){
  }
  
  
  
  /**
   * Produces a new image turned a quarter turn counter-clockwise, with width and height swapped.
   */
  public static BufferedImage rotateLeft (BufferedImage bi) {
    // create affine transform from img and rotate 270 degrees
  	AffineTransform afLeft = AffineTransform.getRotateInstance(Math.toRadians(270.0));
  	// Applied before the rotation, this shift sends a source point (x, y) to (y, width - x), so
  	// the result starts at the origin; in a 100x50 image the top-left corner ends at (0, 100), the
  	// bottom-left of the 50x100 result.
  	afLeft.translate(bi.getWidth() * -1, 0);
  	AffineTransformOp lOp = new AffineTransformOp(afLeft, null);
  	// With a null destination the filter allocates a new image sized to the transformed bounds,
  	// leaving the source unmodified.
  	return lOp.filter(bi, null);
  }


  public static BufferedImage rotateRight (BufferedImage bi) {
    // create affine transform from img and rotate 90 degrees
    AffineTransform afRight = AffineTransform.getRotateInstance(Math.toRadians(90.0));
    // A source point (x, y) lands at (height - y, x): in a 100x50 image the top-left corner ends
    // at (50, 0), the top-right of the 50x100 result, which is a clockwise quarter turn.
    afRight.translate(0, bi.getHeight() * -1);
    AffineTransformOp rOp = new AffineTransformOp(afRight, null);
    return rOp.filter(bi, null);
  }
  
  
  /**
   * this method encodes and writes the image to disk
   */
  public synchronized static boolean encodeAndWriteJPEGImage(BufferedImage img, String fileName) {
  	// Both encoders are synchronized on the class, so only one JPEG or PNG write runs at a time.
  	long startTime = System.currentTimeMillis();

    // Any failure is logged and reported as false; this includes a platform without a JPEG writer,
    // where next() throws on the empty iterator.
    try {
    	// get JPG image writer
      ImageWriter imageWriter = ImageIO.getImageWritersBySuffix("jpeg").next();
      // get param of that image writer
      ImageWriteParam iwp = imageWriter.getDefaultWriteParam();
      
      // setCompressionQuality throws unless the mode is explicit; 1.0 asks for the highest quality
      // and the least compression.
      iwp.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
      iwp.setCompressionQuality(1F);
      
      // create IIOImage for encoding
      IIOImage iioImage = new IIOImage(img, null, null);
      
      // create image ouput stream and ... set output of image writer
      ImageOutputStream ios = ImageIO.createImageOutputStream(new File(fileName));
      imageWriter.setOutput(ios);
      
      // ... and write image to the disk
      imageWriter.write(null, iioImage, iwp);
      ios.flush();
      imageWriter.dispose();
      ios.close();
      TRACER.log(
        "encodeAndWriteJPEGImage: Time for execute "+(System.currentTimeMillis()-startTime) + " milliseconds");
    }
    catch (Exception ex) {
      TRACER.log(ex);
      return false;
    }
		return true;
  }

  
  /**
   * this method encodes and writes the image to disk
   */
  public synchronized static boolean encodeAndWritePNGImage(BufferedImage img, String fileName) {
  	long startTime = System.currentTimeMillis();

  	// try-with-resources closes the file on success and on failure.
  	try (FileOutputStream outfile = new FileOutputStream(fileName)) {
      PngEncoderB png = new PngEncoderB(img, false, 0, 3);
      // The complete PNG is encoded into one byte array and then written with a single call.
      byte[] pngbytes = png.pngEncode();
      outfile.write(pngbytes);
      outfile.flush();

      TRACER.log(
        "encodeAndWritePNGImage: Time for execute "+(System.currentTimeMillis()-startTime) + " milliseconds");

    }
    catch (Exception ex) {
      TRACER.log(ex);
      return false;
    }
    return true;
  }
  
  /**
   * TYPE_INT_RGB has no alpha channel, and new pixels start at zero, so any area left undrawn
   * stays black.
   */
  public static BufferedImage createImage (int w, int h) {
    return new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
  }
  
  
  /**
   * Cuts the image into strips of at most maxheight rows, each as wide as the source; both heights
   * must be positive. startOnTop decides whether strip 0 holds the top or the bottom rows.
   */
  public static BufferedImage[] splitImagesHorizontal(BufferedImage img, int maxheight, boolean startOnTop) {
    // compute number of needed images
    int numberOfImages = (int)Math.ceil((double) img.getHeight() / maxheight);
    // The count rounds up: height 250 with maxheight 100 gives 3 strips of 100, 100 and 50 rows.
    TRACER.log("split into "+numberOfImages+"images");

    // array for the parts of image
    BufferedImage[] images = new BufferedImage[numberOfImages];

    // no splitting needed, return array with one image
    if (numberOfImages == 1) {
      images[0] = img;
      return images;
    }
    
    int n = 0;
    if (startOnTop) {
      // start on top
      // - write each image without last image (not full size)
      for (int i=0; i<numberOfImages-1; i++) {  // write each image
        images[n] = createImage(img.getWidth(), maxheight);
        Graphics2D graphics2d = images[n].createGraphics();
        graphics2d.drawImage(img, 0, 0, img.getWidth(), maxheight,
                                  0, n * maxheight, 
                                  img.getWidth(), (n+1) * maxheight, 
                                  null);
        graphics2d.dispose();
        n++;
      }
      // - write last image
      int lastImageHeight = img.getHeight()  - (numberOfImages-1)*maxheight;
      // The last strip holds the remainder, 250 - 2*100 = 50 rows in the example, starting at
      // source row 200.
      TRACER.log(LAST_IMAGE_HEIGHT+lastImageHeight);
      images[n] = createImage(img.getWidth(), lastImageHeight);
      Graphics2D graphics2d = images[n].createGraphics();
      graphics2d.drawImage(img, 0, 0, img.getWidth(), lastImageHeight, 
                                0, n * maxheight, 
                                img.getWidth(), (n * maxheight) + lastImageHeight, 
                                null);
      graphics2d.dispose();
    } else {
      // start from the bottom, parts are drawn upside down
      // - write each image without last image (not full size)
      for (int i=0; i<numberOfImages-1; i++) {
        images[n] = createImage(img.getWidth(), maxheight);
        Graphics2D graphics2d = images[n].createGraphics();
        // Both rectangles are given bottom edge first, so source row height - n*maxheight maps to
        // the bottom of strip n; with height 250 and maxheight 100, strip 0 holds rows 150 to 250
        // and strip 1 holds rows 50 to 150.
        graphics2d.drawImage(img, 0, maxheight,
                                  img.getWidth(), 0,
                                  0, img.getHeight() - (n * maxheight),
                                  img.getWidth(),  img.getHeight() - ((n + 1) * maxheight),
                                  null);
        graphics2d.dispose();
        n++;
      }

      // - write last image
      int lastImageHeight = img.getHeight() - ((numberOfImages - 1) * maxheight);
      TRACER.log(LAST_IMAGE_HEIGHT+lastImageHeight);
      images[n] = createImage(img.getWidth(), lastImageHeight);
      Graphics2D graphics2d = images[n].createGraphics();
      // The last strip takes the topmost rows, from height - n*maxheight down to row 0, which is
      // 50 rows in the example.
      graphics2d.drawImage(img, 0, lastImageHeight, 
                                img.getWidth(), 0, 
                                0, img.getHeight() - (n * maxheight), 
                                img.getWidth(), img.getHeight() - (n * maxheight + lastImageHeight), 
                                null);
      graphics2d.dispose();
    }

    return images;
  }
  
  
  /**
   * Cuts the image into parts at most maxWidth wide, from left to right, each as tall as the
   * source; both widths must be positive.
   */
  public static BufferedImage[] splitImagesWithoutRotation(BufferedImage img, int maxWidth) {
    // compute number of needed images
    int numberOfImages = (int)Math.ceil((double) img.getWidth() / maxWidth);
    TRACER.log("split into "+numberOfImages+"images");

    // array for the parts of image
    BufferedImage[] images = new BufferedImage[numberOfImages];

    // no splitting needed, return array with one image
    if (numberOfImages == 1) {
      images[0] = img;
      return images;
    }
    
    int n = 0;
    // - write each image without last image (not full size)
    for (int i=0; i<numberOfImages-1; i++) {  // write each image
      images[n] = createImage(maxWidth, img.getHeight());
      Graphics2D graphics2d = images[n].createGraphics();
      graphics2d.drawImage(img, 0, 0, 
                                maxWidth, img.getHeight(),
                                n*maxWidth, 0, 
                                (n+1)*maxWidth, img.getHeight(), 
                                null);
      graphics2d.dispose();
      n++;
    }
    // - write last image
    int lastImageWidth = img.getWidth()  - (numberOfImages-1)*maxWidth;
    // The last part is 250 - 2*100 = 50 pixels wide for width 250 and maxWidth 100, and it starts
    // at x = 200.
    TRACER.log(LAST_IMAGE_HEIGHT+lastImageWidth);
    images[n] = createImage(lastImageWidth, img.getHeight());
    Graphics2D graphics2d = images[n].createGraphics();
    graphics2d.drawImage(img, 0, 0, 
                              lastImageWidth, img.getHeight(),
                              n*maxWidth, 0,
                              n*maxWidth + lastImageWidth, img.getHeight(), 
                              null);
    graphics2d.dispose();
    
    return images;

  }
  
  
  public static BufferedImage getImage(DrawSurface drawSurface) {
    if (drawSurface != null) {
      BufferedImage img = new BufferedImage(drawSurface.getWidth(), drawSurface.getHeight(), BufferedImage.TYPE_INT_RGB);
      Graphics2D g2 = img.createGraphics();
      renderAndCloseGraphics(drawSurface, g2);
      return img;
    }
    return null;
  }

  
  /**
   * Returns the cropRect region of the surface painted at scale factor 1.0. The previous factor is
   * restored on both exits. The scaler must be an AbstractScaler, or the cast throws before the
   * try.
   */
  public static BufferedImage getImage(DrawSurface drawSurface, Rectangle2D cropRect) {
    if (drawSurface != null) {
      
      double oldScaler = drawSurface.getScaler().getScaleFactor();
      AbstractScaler scaler = (AbstractScaler)drawSurface.getScaler();
      scaler.setScaleFactor(1.0);
      drawSurface.setScaler(scaler);
      
      BufferedImage img = new BufferedImage(drawSurface.getWidth(), drawSurface.getHeight(), BufferedImage.TYPE_INT_RGB);
      Graphics2D g2 = img.createGraphics();
      BufferedImage bi = img;
      try {
        // getSubimage shares its pixels with img, so what renderAndCloseGraphics paints into img
        // shows up in the returned sub-image. A rectangle outside the image makes this call throw,
        // which leads to the catch.
        bi = bi.getSubimage((int)cropRect.getX(), (int)cropRect.getY(), 
                          (int)cropRect.getWidth(), (int)cropRect.getHeight());
        g2.drawImage(bi, null, 0, 0);
      
      
        renderAndCloseGraphics(drawSurface, g2);

        scaler.setScaleFactor(oldScaler);
        drawSurface.setScaler(scaler);

        return bi;
      }
      catch (Exception ex) {
        // Fallback: the whole uncropped surface, painted while the factor is still 1.0.
        BufferedImage rv = getImage(drawSurface);
        scaler.setScaleFactor(oldScaler);
        drawSurface.setScaler(scaler);
        return rv;
      }
    }
    return null;
  }  
  
  /**
   * Disposes g2, so callers must not use it afterwards; does nothing if either argument is null.
   */
  private static void renderAndCloseGraphics(DrawSurface drawSurface, Graphics2D g2) {
    if (drawSurface != null && g2 != null) {

      g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                          RenderingHints.VALUE_ANTIALIAS_ON);
      // Without double buffering, Swing paints straight into g2 instead of through its off-screen
      // buffer.
      RepaintManager.currentManager(drawSurface).setDoubleBufferingEnabled(false);
      
      // disable grid before painting the image
      drawSurface.getGridPainter().setGridPaintingEnabled(false);
      drawSurface.paint(g2);
      
      // Both settings are set back to enabled, whatever they were before the call.
      RepaintManager.currentManager(drawSurface).setDoubleBufferingEnabled(true);
      // enable grid again
      drawSurface.getGridPainter().setGridPaintingEnabled(true);
      g2.dispose();
    }
  }
}
