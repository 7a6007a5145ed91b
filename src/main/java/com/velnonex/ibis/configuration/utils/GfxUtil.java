package com.velnonex.ibis.configuration.utils;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.TexturePaint;
import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.BufferedImageOp;
import java.awt.image.ColorConvertOp;
import java.awt.image.ColorModel;
import java.awt.image.LookupOp;
import java.awt.image.PixelGrabber;
import java.awt.image.RescaleOp;
import java.awt.image.ShortLookupTable;

import javax.swing.ImageIcon;

/**
 * Static helpers only. The private constructor prevents instances.
 */
public class GfxUtil
{

    private GfxUtil()
    {
    }

    /**
     * Clones a color by creating a new one with the same RGBA Values.
     * @param color
     * @return The color clone.
     */
    public static Color clone(Color color)
    {
        return new Color( color.getRed(), color.getGreen(), color.getBlue(), color.getAlpha() );
    }

    /**
     * Returns a color with a new Alpha Value.
     * @param color The base color
     * @param newAlpha The alpha value for the new color
     * @return The result color
     */
    public static Color changeAlpha(Color color, int newAlpha)
    {
        // newAlpha is not clamped. The Color constructor throws IllegalArgumentException outside
        // 0–255.
        return new Color( color.getRed(), color.getGreen(), color.getBlue(), newAlpha );
    }

      /**
     * This method converts a given RGB color to its html-hex
     * representation (just the color, no alpha value)
     * The output will be in the following format: #112233
     * @param color any RGB color
     * @return The html Hex format of the given color
     */
  public static String getHtmlHex(Color color)
        {
            // The mask drops alpha. toHexString omits leading zeros, so 0x0000FF gives "ff",
            // padded to "#0000ff". Letters come out lowercase.
            String valueAsString = Integer.toHexString(color.getRGB() & 0xFFFFFF);
            if(valueAsString.length() < 6)
                valueAsString = ("000000".substring(0,6-valueAsString.length())) + valueAsString;
            valueAsString = "#" + valueAsString ;
            return valueAsString;
        }

    public static Color changeToGray(Color color)
    {
        // Integer mean, e.g. (200+100+50)/3 = 116. The result is opaque: the input alpha is
        // dropped.
        int gray = shortize((color.getRed() + color.getGreen() + color.getBlue())/3);
        return new Color(gray, gray, gray);
    }

    public static BufferedImage changeToGray(BufferedImage bufferedImage)
    {
         ColorSpace cs = ColorSpace.getInstance(ColorSpace.CS_GRAY);
         ColorConvertOp op = new ColorConvertOp(cs, null);
         return op.filter(bufferedImage, null);
    }

    /**
     * Changes the brightness of a color by adding a RGB value
     * @param color
     * @param delta Can be negative (resulting color gets darker)
     * @return The new color
     */
    public static Color changeBrightness(Color color, int delta)
    {
        // Each channel is clamped, e.g. (250,10,128) with delta 20 gives (255,30,148). Alpha is
        // reset to opaque.
        return new Color( shortize(color.getRed()+delta), shortize(color.getGreen() + delta), shortize(color.getBlue() + delta));
    }

    /**
     * Changes the brightness of a color by scaling the value by a factor
     * @param color
     * @param factor Can be between 0 and 1 (resulting color gets darker)
     * @return The new color
     */
    public static Color changeBrightness(Color color, float factor)
    {
        // Truncates and clamps, e.g. 200*0.5 = 100, and 200*1.5 is clamped to 255. Unlike the int
        // variant, this keeps alpha.
        return new Color( shortize(color.getRed()*factor), shortize(color.getGreen() * factor), shortize(color.getBlue() * factor), color.getAlpha());
    }

    /**
     * Changes the color by adding the given deltas to the red, green and blue values
     * @param color
     * @param deltaRed Can be negative
     * @param deltaGreen Can be negative
     * @param deltaBlue Can be negative
     * @return The new color
     */
    public static Color changeColor(Color color, int deltaRed, int deltaGreen, int deltaBlue)
    {
        // Alpha is not carried over.
        return new Color( shortize(color.getRed()+deltaRed), shortize(color.getGreen() + deltaGreen), shortize(color.getBlue() + deltaBlue));
    }

    /**
     * Changes the brightness of an image by scaling the value by a factor
     * @param bufferedImage
     * @param factor Can be between 0 and 1 (resulting color gets darker)
     * @return The new image
     */
    public static BufferedImage changeBrightness(BufferedImage bufferedImage, float factor)
    {
        // With a single factor, RescaleOp scales the color components only, not alpha.
        RescaleOp op = new RescaleOp(factor, 0.0f, null);
        return op.filter(bufferedImage, null);
    }

    /**
     * Changes the brightness of an image by scaling the red,green,blue value by a factor
     * and keeps the alpha.
     * @param bufferedImage
     * @param factor Can be between 0 and 1 (resulting color gets darker)
     * @return The new image
     */
    public static BufferedImage changeBrightnessAlpha(BufferedImage bufferedImage, float factor)
    {
         // Four factors require an image with four components. The fourth factor is 1.0, so alpha
         // is unchanged.
         float [] scaleFactors = {factor, factor, factor, 1.0f};
         float [] offsets = {0f, 0f, 0f, 0f};
         RescaleOp op = new RescaleOp(scaleFactors, offsets, null);
         return op.filter(bufferedImage, null);
    }

    /**
     * This method shifts the colors of the given image by the given parameters, e.g.,
     * #234567 becomes red=change of #234567-red-component + given parameter red,
     * green=change of #234567-green-component + given parameter green,
     * blue=change of #234567-blue-component + given parameter blue.
     * @param bufferedImage The image being changed
     * @param deltaRed The red-change
     * @param deltaGreen The green-change
     * @param deltaBlue The blue-change
     * @return The changed image.
     */
    public static BufferedImage changeColorRGB(BufferedImage bufferedImage,
                int deltaRed, int deltaGreen, int deltaBlue)
    {
        // Entry i maps to clamp(i + delta), e.g. with delta 30, 10→40 and 240→255. Three tables
        // need an image with exactly three bands.
        short[] red   = new short[256];
        short[] green = new short[256];
        short[] blue  = new short[256];
        for (short i=0; i<256; i++)
        {
                 red[i] = shortize(i + deltaRed);
             green[i] = shortize(i + deltaGreen);
            blue[i] = shortize(i + deltaBlue);
        }
        short[][] colors = {red, green, blue};
        BufferedImageOp op = new LookupOp(
                        new ShortLookupTable(0, colors), null);
        return op.filter(bufferedImage, null);
    }

    /**
     * This method shifts the colors of the given image by the given parameters, e.g.,
     * #234567 becomes red=change of #234567-red-component + given parameter red,
     * green=change of #234567-green-component + given parameter green,
     * blue=change of #234567-blue-component + given parameter blue.
     * The alpha value stays unchanged.
     * @param bufferedImage The image being changed
     * @param deltaRed The red-change
     * @param deltaGreen The green-change
     * @param deltaBlue The blue-change
     * @return The changed image.
     */
    public static BufferedImage changeColorARGB(BufferedImage bufferedImage,
                int deltaRed, int deltaGreen, int deltaBlue)
    {
            short[] red   = new short[256];
            short[] green = new short[256];
            short[] blue  = new short[256];
            // Identity table so alpha passes through unchanged.
            short[] alpha = new short[256];
            for (short i=0; i<256; i++)
            {
                    red[i] = shortize(i + deltaRed);
                    green[i] = shortize(i + deltaGreen);
                    blue[i] = shortize(i + deltaBlue);
                    alpha[i] = i;
            }
            short[][] colors = {red, green, blue, alpha};
            BufferedImageOp op = new LookupOp(
                            new ShortLookupTable(0, colors), null);
            return op.filter(bufferedImage, null);
    }
    public static ImageIcon changeColorRGB(ImageIcon imageIcon, int deltaRed, int deltaGreen, int deltaBlue)
    {
            // Drawing onto TYPE_INT_RGB discards transparency. Transparent areas end up over
            // black.
            BufferedImage image = GfxUtil.createImage(imageIcon.getImage(), BufferedImage.TYPE_INT_RGB);
            image = GfxUtil.changeColorRGB(image, deltaRed, deltaGreen, deltaBlue);
            return new ImageIcon(image);
    }

    public static ImageIcon changeColorARGB(ImageIcon imageIcon, int deltaRed, int deltaGreen, int deltaBlue)
    {
            BufferedImage image = GfxUtil.createImage(imageIcon.getImage(), BufferedImage.TYPE_INT_ARGB);
            image = GfxUtil.changeColorARGB(image, deltaRed, deltaGreen, deltaBlue);
            return new ImageIcon(image);
    }

    public static ImageIcon changeColorARGB(ImageIcon imageIcon, byte[] deltaColor)
    {
            // The bytes are signed, so deltas range from -128 to 127, e.g. (byte)0xF0 is -16.
            return changeColorARGB(imageIcon, deltaColor[0], deltaColor[1], deltaColor[2]);
    }

    public static ImageIcon changeColorARGB(ImageIcon imageIcon, Color deltaColor)
    {
            // Color components are 0–255, so this overload can only brighten.
            return changeColorARGB(imageIcon, deltaColor.getRed(), deltaColor.getGreen(), deltaColor.getBlue());
    }

    /**
     * converts the given image to a BufferedImage of the given type
     */
    public static BufferedImage createImage(Image image, int imageType)
    {
       // create a new bufferedImage
       BufferedImage bimage = new BufferedImage(image.getWidth(null),
                                          image.getHeight(null), imageType);

       // draw the image on to the buffered image
       Graphics2D g = bimage.createGraphics();
       // No observer is passed, so an image still loading is drawn only as far as it is available.
       // An unloaded image reports -1 as its size, which makes the BufferedImage constructor
       // throw.
       g.drawImage(image, 0, 0, null);
       g.dispose();

       // return the buffered image
       return bimage;
    }

    /**
     * Returns the color model of the given image.
     */
    public static ColorModel getColorModel(Image image)
    {
        // might be a buffered image ...
        if(image instanceof BufferedImage)
        {
            BufferedImage bimage = (BufferedImage)image;
            // ... so return its color model
            return bimage.getColorModel();
        }

        // if not, create a pixel grabber to grab one pixel
        PixelGrabber pg = new PixelGrabber(image, 0, 0, 1, 1, false);

        // ... and try to grab it
        try
        {
            // Only one pixel is grabbed, just to learn the color model. If interrupted,
            // getColorModel may return null.
            pg.grabPixels();
        }
        catch (InterruptedException e)
        {
            //  ignore
        }

        // then return the color model of the grabbed pixel
        return pg.getColorModel();
    }

    /**
    * Clamps the value to the range 0 - 255.
    */
    private static short shortize(int value)
    {
        // Clamps to 0–255, e.g. 300→255 and -5→0.
        if(value > 255)
            value = 255;
        else if(value < 0)
            value = 0;

        return (short)value;
    }

    private static short shortize(float value)
    {
        // The cast truncates toward zero, e.g. 254.9→254 and -0.7→0.
        return shortize((int)value);
    }

    public static TexturePaint getTexture(BufferedImage bufferedImage)
    {
        // The anchor matches the image size, so the texture tiles at a 1:1 scale.
        return new TexturePaint(bufferedImage, new Rectangle(0,0,bufferedImage.getWidth(null),bufferedImage.getHeight(null)));
    }

    public static TexturePaint getTexture(BufferedImage bufferedImage, float brightness)
    {
        bufferedImage = changeBrightness(bufferedImage,brightness);
        return getTexture(bufferedImage);
    }

    public static TexturePaint getTexture(BufferedImage bufferedImage, int deltaRed, int deltaGreen, int deltaBlue)
    {
        bufferedImage = changeColorRGB(bufferedImage,deltaRed, deltaGreen, deltaBlue);
        return getTexture(bufferedImage);
    }
}
