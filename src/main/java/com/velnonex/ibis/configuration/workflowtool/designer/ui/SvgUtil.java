/*
 * Finds SVG icons under the "icons/" classpath folder and wraps them in SvgPainter, either failing
 * hard or reporting the problem when the file is missing. It can also rasterize an SVG URL to a
 * BufferedImage: Batik transcodes it to PNG bytes in memory, which ImageIO then decodes. The
 * raster size comes from a "WxH" path segment in the URL when there is one, otherwise from the
 * root element's width and height attributes, and 0x0 if those cannot be read.
 */
package com.velnonex.ibis.configuration.workflowtool.designer.ui;

import com.google.re2j.Matcher;
import com.google.re2j.Pattern;
import com.velnonex.ibis.configuration.ui.SvgPainter;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.dialogs.instantmessages.InstantMessagingDialog;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.xsltext.Formatter;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URL;

import javax.imageio.ImageIO;

import org.apache.batik.anim.dom.SAXSVGDocumentFactory;
import org.apache.batik.transcoder.SVGAbstractTranscoder;
import org.apache.batik.transcoder.TranscoderException;
import org.apache.batik.transcoder.TranscoderInput;
import org.apache.batik.transcoder.TranscoderOutput;
import org.apache.batik.transcoder.image.ImageTranscoder;
import org.apache.batik.transcoder.image.PNGTranscoder;
import org.apache.batik.util.XMLResourceDescriptor;
import org.w3c.dom.svg.SVGDocument;

public class SvgUtil {

  private static final IBISTracer TRACER = IBISTracer.getTracer(SvgUtil.class);

  /**
   * A missing resource becomes a RuntimeException that carries the relative name the caller
   * passed, not the full "icons/" path.
   */
  public static SvgPainter createSvgPainter(String svgFilePath) {
    String fullPath = getSVGPath(svgFilePath);
    try {
      return createSvgPainterWithFullPath(fullPath);
    } catch (FileNotFoundException e) {
      throw new RuntimeException("SVG file not found: " + svgFilePath, e);
    }
  }

  /**
   * Missing icons are reported through the toolset message dialog, and an empty SvgPainter is
   * returned so the caller can go on.
   */
  public static SvgPainter createSvgPainterWithWarning(String svgFilePath) {
    String fullPath = getSVGPath(svgFilePath);
    try {
      return createSvgPainterWithFullPath(fullPath);
    } catch (FileNotFoundException e) {
      // report the missing icon and return an empty painter
      InstantMessagingDialog.addToolsetException(BasePanel.getLangString("IconNotFound"), e);
      return new SvgPainter();
    }
  }

  private static SvgPainter createSvgPainterWithFullPath(String svgFilePath) throws FileNotFoundException {
    URL svgURL = getSVGIconURL(svgFilePath);
    // A null URL means neither class loader found the resource.
    if (svgURL == null) {
      throw new FileNotFoundException(svgFilePath);
    } else {
      return new SvgPainter(svgURL);
    }
  }

  public static URL getSVGIconURL(String svgFilePath) {
    // The thread's context class loader is tried first and the system class loader only when that
    // finds nothing.
    URL svgURL = Thread.currentThread().getContextClassLoader().getResource(svgFilePath);
    if (svgURL == null) {
      svgURL = ClassLoader.getSystemClassLoader().getResource(svgFilePath);
    }
    // this will return either a URL or null if no icon was found.
    return svgURL;
  }

  public static String getSVGPath(String imageFileName) {
    // For example, "edit.svg" becomes "icons/edit.svg". The result is a classpath resource name,
    // not a file path.
    return "icons/" + imageFileName;
  }

  /**
   * converts a given SVG image to a BufferedImage
   */
  public static BufferedImage svgToBufferedImage(URL pathToSVG) throws IOException {
    // The size is settled before transcoding and passed as width and height hints, so Batik scales
    // the SVG to that raster size. A TranscoderException is rethrown as IOException, so callers
    // handle a single exception type.
    Dimension dimension = guessDimension(pathToSVG);

    // convert the SVG image to a png image (byte array)
    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    TranscoderInput svgImage = new TranscoderInput(pathToSVG.openStream());
    TranscoderOutput transcoderOutput = new TranscoderOutput(bos);
    ImageTranscoder transcoder = new PNGTranscoder();
    transcoder.addTranscodingHint(SVGAbstractTranscoder.KEY_WIDTH, (float) dimension.getWidth());
    transcoder.addTranscodingHint(SVGAbstractTranscoder.KEY_HEIGHT, (float) dimension.getHeight());
    try {
      transcoder.transcode(svgImage, transcoderOutput);
      bos.flush();
      return ImageIO.read(new ByteArrayInputStream(bos.toByteArray()));
    } catch (TranscoderException e) {
      throw new IOException("Can not transcode SVG.", e);
    }
  }

  /**
   * guess the dimension of the image. If this is not possible use the dimension from the SVG file.
   */
  private static Dimension guessDimension(URL pathToSVG) {
    try {
      // The match needs a "/" before the digits. The leading ".*" is greedy, so the last such
      // segment wins: ".../16x16/x/32x32/a.svg" gives 32x32.
      Pattern pattern = Pattern.compile(".*/([0-9]+)x([0-9]+).*");
      Matcher matcher = pattern.matcher(pathToSVG.toString());
      if (matcher.matches()) {
        String width = matcher.group(1);
        String height = matcher.group(2);
        return new Dimension(Integer.parseInt(width), Integer.parseInt(height));
      }
    } catch (Exception e) {
      TRACER.info("Unable to guess dimension for image from URL '" + pathToSVG + "'");
    }
    return getDimensionFromSVG(pathToSVG);
  }

  /**
   * get the dimension of the SVG image from the SVG file.
   * 
   * @return dimension.
   */
  public static Dimension getDimensionFromSVG(URL pathToSVG) {
    TRACER.info("Read the Dimension (width and height) from SVG file.");

    try {
      // Batik parses the document with the configured XML parser. The URL's file part serves as
      // the document URI, and the content comes from the opened stream.
      SAXSVGDocumentFactory f = new SAXSVGDocumentFactory(XMLResourceDescriptor.getXMLParserClassName());

      SVGDocument svgDocument = f.createSVGDocument(pathToSVG.getFile(), pathToSVG.openStream());
      svgDocument.getDocumentElement().normalize();

      int width = getWidth(svgDocument);
      int height = getHeight(svgDocument);

      return new Dimension(width, height);
    } catch (Exception e) {
      TRACER.error("Unable to get dimension from SVG file '" + pathToSVG + "'", e);
    }

    // Any parse or number failure above ends here, so callers get a 0x0 dimension instead of an
    // exception.
    return new Dimension(0, 0);

  }

  private static int getWidth(SVGDocument doc) {
    String width = doc.getDocumentElement().getAttribute("width");
    return getDimensionValue(width);
  }

  private static int getHeight(SVGDocument svgDocument) {
    String height = svgDocument.getDocumentElement().getAttribute("height");
    return getDimensionValue(height);
  }

  /**
   * parses the image dimension (value) from the SVG file.
   */
  private static Integer getDimensionValue(String dimensionValue) {
    // The number before "px" is read case-insensitively and trimmed: "24 PX" gives 24. A
    // fractional value such as "24.5px" throws NumberFormatException, which getDimensionFromSVG
    // turns into 0x0. Values without "px" that Formatter.isNumber rejects give 0.
    if (dimensionValue.toLowerCase().contains("px")) {
      int index = dimensionValue.toLowerCase().indexOf("px");
      String integerValue = dimensionValue.substring(0, index).trim();
      return Integer.parseInt(integerValue);
    } else if (Formatter.isNumber(dimensionValue.trim())) {
      return Integer.parseInt(dimensionValue.trim());
    }

    return 0;
  }
}
