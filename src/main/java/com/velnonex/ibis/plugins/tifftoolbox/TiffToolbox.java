/*
 * Splits multi-page TIFF files into single-page TIFFs written next to the source, then deletes or
 * renames the source. execute reads the path, the original-file action and the compression code
 * from the first property stream. It passes either that one file or each .tif/.tiff entry of that
 * directory to processFile. processFile decodes every page with JAI, copies the resolution tags
 * when both X and Y are present, and encodes the page under a padded page-number name built by
 * fill. Only after all pages are written does it handle the original, and at the end execute
 * copies the first input stream unchanged to the first output stream.
 */
package com.velnonex.ibis.plugins.tifftoolbox;

import com.velnonex.ibis.plugins.I_IBISPluginInterface;
import com.velnonex.ibis.plugins.utils.IBISPluginPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.IBISUtilsHandler;
import com.velnonex.ibis.utils.VelnonexException;
import com.sun.media.jai.codec.FileSeekableStream;
import com.sun.media.jai.codec.ImageCodec;
import com.sun.media.jai.codec.ImageDecoder;
import com.sun.media.jai.codec.ImageEncoder;
import com.sun.media.jai.codec.SeekableStream;
import com.sun.media.jai.codec.TIFFDecodeParam;
import com.sun.media.jai.codec.TIFFDirectory;
import com.sun.media.jai.codec.TIFFEncodeParam;
import com.sun.media.jai.codec.TIFFField;

import java.awt.image.RenderedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.InputStream;
import java.io.OutputStream;

import javax.media.jai.NullOpImage;
import javax.media.jai.OpImage;

public class TiffToolbox implements I_IBISPluginInterface {

  private static IBISTracer Tracer = IBISTracer.getTracer(TiffToolbox.class);

  /**
   * @see com.velnonex.ibis.plugins.I_IBISPluginInterface#execute(java.io.InputStream[], java.io.InputStream[], java.io.OutputStream[], java.io.OutputStream[])
   */
  public void execute(InputStream[] inputMessages, InputStream[] propertyMessages,
      OutputStream[] outputMessages, OutputStream[] propertyOutputMessages)
      throws VelnonexException {
    Tracer.debug("execute(inputMessages=..., propertyMessages=..., outputMessages=..., propertyOutputMessages=...)");
    // All settings come from the first property stream only, under the keys defined in
    // TiffToolboxOptions.
    IBISPluginPropertyHandler ph = new IBISPluginPropertyHandler(propertyMessages[0]);
    String directoryOrFile = ph.getProperty(TiffToolboxOptions.DIRECTORY_OR_FILE);
    Tracer.debug("directoryOrFile = " + directoryOrFile);
    String originalFilesAction = ph.getProperty(TiffToolboxOptions.ORIGINAL_FILES_ACTION);
    Tracer.debug("originalFilesAction = " + originalFilesAction);
    int compressionMethod = ph.getIntProperty(TiffToolboxOptions.COMPRESSION_METHOD);
    Tracer.debug("compressionMethod = " + compressionMethod);
    // A path that does not exist fails the whole call with couldNotFind before any file is
    // touched, and the input message is then not passed through.
    File file = new File(directoryOrFile);
    if (file.exists()) {
      if (file.isFile()) {
        processFile(file, originalFilesAction, compressionMethod);
      } else if (file.isDirectory()) {
        // Only direct children whose names end in .tif or .tiff, in any letter case, are taken,
        // and subdirectories are not searched; listFiles returns null on an I/O error, which leads
        // to the log branch below.
        File files[] = file.listFiles(new TiffFilenameFilter());
        if (files != null) {
          // Files are processed one after another, and the first one that throws ends the call, so
          // later files and the pass-through copy below are skipped.
          for (File tiffFile : files) {
            processFile(tiffFile, originalFilesAction, compressionMethod);
          } 
        } else {
          Tracer.info("No files to process found in the directory:"+directoryOrFile);
        }
      } else {
        Tracer.info("Could not process: " +directoryOrFile);
      }
      // The input message is forwarded unchanged to the output only after every file was processed
      // without an exception.
      try {
        byte[] readBytes = IBISUtilsHandler.readStream(inputMessages[0]).toByteArray();
        outputMessages[0].write(readBytes);
      } catch (Exception ex) {
        // errors while copying the input message to the output are ignored
      }
    } else {
      throw new VelnonexException("tifftoolbox.error.couldNotFind", directoryOrFile);
    }
  }

  /**
   * A file with zero or one page is left as is. Any exception inside the outer try, including the
   * delete and rename errors below, is rethrown as tifftoolbox.error.processFile wrapping the
   * cause.
   */
  private static void processFile(File file, String originalFilesAction, int compressionMethod) throws VelnonexException {
    Tracer.debug("processFile(file="+file+", originalFilesAction="+originalFilesAction+", compressionMethod="+compressionMethod+")");    
    if (file.canRead()) {
      try {
        // file.getParent() may return null
        String filesDirectory = file.getParent() == null ? "" : file.getParent();  
        String fullFileName = file.getName();
        // The extension keeps its dot and starts at the last dot, so scan.page.TIF gives .TIF and
        // the base name scan.page, and both are reused for the page files.
        String fileExtension = fullFileName.substring(fullFileName.lastIndexOf('.'));
        // fileName only contains the part without the extension. 
        String fileName = fullFileName.substring(0, fullFileName.length() - fileExtension.length());
        Tracer.debug("fullFileName=" + fullFileName + ", fileName=" + fileName + ", fileExtension=" +fileExtension);
        SeekableStream stream = new FileSeekableStream(file);
        TIFFDecodeParam decodeParam = new TIFFDecodeParam();
        decodeParam.setDecodePaletteAsShorts(true);
        // The decoder reads from the open seekable stream, so the stream has to stay open until
        // the last page is decoded, which is why it is closed only in the finally below.
        ImageDecoder decoder = ImageCodec.createImageDecoder("tiff", stream, decodeParam);
        int numPages = decoder.getNumPages();
        // Empty and single-page files are skipped entirely: no page files are written and the
        // original action is not applied.
        if (numPages <= 1) {
          Tracer.debug("Nothing to do. The file " + file + " contains none or only one image.");
          stream.close();
        } else {
          Tracer.debug("The tiff file " + file + " contains " + numPages + " pages.");
          try {
            for (int i = 0; i < numPages; i++) {
              RenderedImage renderedImage =  decoder.decodeAsRenderedImage(i);
              NullOpImage image = new NullOpImage(renderedImage, null, null, OpImage.OP_IO_BOUND);
              // Trying to get the TIFFDirectory to read the X and Y resolution-settings in order to use
              // these values for the new TIFF document. 
              TIFFDirectory tiffDirectory = (TIFFDirectory) renderedImage.getProperty("tiff_directory");
              long[] xResolutionValues = null, yResolutionValues = null;
              char resolutionUnit = 2;
              try {
                // Per the TIFF standard, tags 282 and 283 hold the X and Y resolution as rationals
                // and 296 holds the resolution unit, and each is read only when present.
                if (tiffDirectory.isTagPresent(282)) {
                  TIFFField xRes = tiffDirectory.getField(282);
                  xResolutionValues = xRes.getAsRational(0);
                }
                if (tiffDirectory.isTagPresent(283)) {
                  TIFFField yRes = tiffDirectory.getField(283);
                  yResolutionValues = yRes.getAsRational(0);
                }
                if (tiffDirectory.isTagPresent(296)) {
                  TIFFField resUnit = tiffDirectory.getField(296);
                  resolutionUnit = resUnit.getAsChars()[0];
                }
              } catch (Exception ex) {
                // Any read error, including a page without a tiff_directory property, resets all
                // three values, so partly read metadata is never mixed into the output.
                Tracer.info("Could not read the meta data from the original tiff file.", ex);
                xResolutionValues = null;
                yResolutionValues = null;
                resolutionUnit = 2;
              }
              // The page number is one-based and zero-padded to three digits, so pages 0 and 11 of
              // scan.tif become scan_P001.tif and scan_P012.tif; FileOutputStream overwrites an
              // existing file of that name.
              String newFileName = filesDirectory + File.separator + fileName + "_P" + fill((i+1), '0' , 3) + fileExtension;
              Tracer.debug("Writing page " + (i+1) + " of " + numPages + " to the file: " + newFileName);
              FileOutputStream fos = null;
              try {
                fos = new FileOutputStream(newFileName);
                TIFFEncodeParam encodeParam = new TIFFEncodeParam();
                // The integer from the compressionMethod property is passed straight to JAI as the
                // TIFF compression code.
                encodeParam.setCompression(compressionMethod);
                // Resolution is copied only when both X and Y were found, and the unit is never
                // written on its own. Each new field holds one rational built from the numerator
                // and denominator of the source's first value.
                if (xResolutionValues != null && yResolutionValues != null) {
                  TIFFField fields[] = new TIFFField[3];
                  fields[0] = new TIFFField(282, TIFFField.TIFF_RATIONAL, 1, new long[][] {{xResolutionValues[0], xResolutionValues[1] }, { 0, 0 } });
                  fields[1] = new TIFFField(283, TIFFField.TIFF_RATIONAL, 1, new long[][] {{yResolutionValues[0], yResolutionValues[1]},{0,0} });
                  fields[2] = new TIFFField(296, TIFFField.TIFF_SHORT, 1, new char[] {resolutionUnit} );
                  encodeParam.setExtraFields(fields);
                }
                ImageEncoder encoder = ImageCodec.createImageEncoder("tiff",  fos, encodeParam);
                encoder.encode(image);
              } finally {
                if (fos != null) {
                  fos.close();
                }
              }
            }
          } finally {
            // The source stream is released before the original is deleted or renamed, since some
            // platforms refuse to delete or rename a file that is still open.
            if (stream != null) {
              stream.close();
            }
          }
          // handle the original file
          if (TiffToolboxOptions.DELETE_ACTION.equalsIgnoreCase(originalFilesAction)) {
            Tracer.debug("Deleting the original file: " + file.getAbsolutePath());
            if (!file.delete()) {
              throw new VelnonexException("tifftoolbox.error.couldNotDeleteOriginal", file.getAbsolutePath());
            }
          } else if (TiffToolboxOptions.RENAME_ACTION.equalsIgnoreCase(originalFilesAction)) {
            // For example, scan.tif becomes scan.tif.backup, which TiffFilenameFilter no longer
            // accepts, so a later run over the directory ignores it.
            File renameToFile = new File(file.getAbsolutePath() + ".backup");
            Tracer.debug("Renaming the original file: " + file.getAbsolutePath() + " to " + renameToFile.getAbsolutePath() );
            if (!file.renameTo(renameToFile)) {
              throw new VelnonexException("tifftoolbox.error.couldNotRenameOriginal", file.getAbsolutePath(), renameToFile.getAbsolutePath());
            }
          } else {
            Tracer.info("No action to process the original file found!");
          }
        }
      } catch (Exception iox) {
        throw new VelnonexException("tifftoolbox.error.processFile", iox, file.getAbsolutePath());
      }
    } else {
      throw new VelnonexException("tifftoolbox.error.couldNotRead", file.getAbsolutePath());
    }
  }

  /**
   * Left-pads an integer value with a character so that the resulting string has length n.
   * If the value's string form is already longer than n, it is returned unchanged.
   */
  public static String fill(int value, char fillChar, int n) {
    String valueString = String.valueOf(value);
    int valueStringLength = valueString.length();

    if (valueStringLength > n) {
      return valueString;
    }

    StringBuffer result = new StringBuffer();
    int chars2fill = n - valueStringLength;

    for (int i = 0; i < chars2fill; i++) {
      result.append(fillChar);
    }
    result.append(valueString);
    return result.toString();
  }


  /**
   * Accepts names ending in .TIF or .TIFF regardless of case; the directory argument is not used.
   */
  private static final class TiffFilenameFilter implements FilenameFilter {

    /**
     * @see java.io.FilenameFilter#accept(java.io.File, java.lang.String)
     */
    public final boolean accept(File dir, String name) {
      String uppercaseName = name.toUpperCase();
      return uppercaseName.endsWith(".TIF") || uppercaseName.endsWith(".TIFF");
    }

  }

  /**
   * Runs execute from the command line with args[0] as the input message, args[1] as the property
   * file and args[2] as the output file. The property output goes to an in-memory buffer that is
   * then discarded, and exceptions are printed, not rethrown.
   */
  public static void main(String args[]) {
    InputStream inputMessages[] = null;
    InputStream propertyMessages[] = null;
    OutputStream outputMessages [] = null;
    OutputStream propertyOutputMessages[] = null;
    try {
      inputMessages = new InputStream[1];
      propertyMessages = new InputStream[1];
      outputMessages = new OutputStream[1];
      propertyOutputMessages = new OutputStream[1];
      inputMessages[0] = new FileInputStream(args[0]);
      propertyMessages[0] = new FileInputStream(args[1]);
      outputMessages[0] = new FileOutputStream(args[2]);
      propertyOutputMessages[0] = new ByteArrayOutputStream();
      TiffToolbox tiffToolbox = new TiffToolbox();
      tiffToolbox.execute(inputMessages, propertyMessages, outputMessages, propertyOutputMessages);
    } catch (Exception ex) {
      ex.printStackTrace();
    } finally {
      try {
        inputMessages[0].close();
        propertyMessages[0].close();
        outputMessages[0].close();
        propertyOutputMessages[0].close();
      } catch (Exception ex) {
        // ignored
      }
    }
  }

}
