/*
 * Copies the first input message to the first output message, optionally cut to a 1-based
 * inclusive byte range and passed through a chain of search-and-replace streams. execute reads
 * every setting from the first property message and builds the chain in a fixed order: buffer,
 * bound, skip, then replacements. writeToOutputStream then drains the chain and closes the output.
 */
package com.velnonex.ibis.plugins.datastreammodifier;

import com.velnonex.ibis.configuration.module.wizard.ModulePropertyHandler;
import com.velnonex.ibis.plugins.I_IBISPluginInterface;
import com.velnonex.ibis.plugins.utils.IBISPluginStreamUtils;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import org.apache.commons.io.input.BoundedInputStream;

public class IBISDataStreamModifier implements I_IBISPluginInterface {

  //-----------------------------------------------------------------------------------------------------------------------
  // static fields
  //-----------------------------------------------------------------------------------------------------------------------

  private static final IBISTracer Tracer = IBISTracer.getTracer(IBISDataStreamModifier.class);

  /**
   * Used when the hidden BufferSize property is absent.
   */
  private static final int DEFAULT_BUFFER_SIZE = 16384;

  /**
   * The output is closed on success and on failure, close errors are dropped, and the input is not
   * closed here.
   */
  private void writeToOutputStream(OutputStream outputStream, InputStream useInputStream) throws VelnonexException {
    try {
      IBISPluginStreamUtils.readStream(useInputStream, outputStream);
    }
    catch (IOException ex) {
      throw new VelnonexException("Error", ex);
    }
    finally {
      try { outputStream.close(); } catch (IOException allIgnore) { }
    }
  }


  /**
   * @param inputMessages input messages.
   * @param propertyMessages input property messages.
   * @param outputMessages output messages.
   * @param propertyOutputMessages output property messages.
   * @exception VelnonexException in case of something went wrong ;-)
   */
  public void execute(InputStream[] inputMessages, InputStream[] propertyMessages, OutputStream[] outputMessages, OutputStream[] propertyOutputMessages) throws VelnonexException {
    Tracer.log("execute(...)");

    InputStream inputStream = inputMessages[0];
    OutputStream outputStream = outputMessages[0];

    ModulePropertyHandler propertyHandler = new ModulePropertyHandler(propertyMessages[0]);

    int bufferSize = propertyHandler.getIntProperty("BufferSize", DEFAULT_BUFFER_SIZE);

    Tracer.debug("Using the buffer size (hidden property name BufferSize): " + bufferSize);

    String startByteCounterString = propertyHandler.getProperty("StartReadByteCounter");
    String endByteCounterString = propertyHandler.getProperty("EndReadByteCounter");

    // These defaults mean the whole stream: start 0 skips nothing and end -1 sets no bound. They
    // are replaced only when both range properties are present, so either one alone is ignored.
    long startByteCounter = 0;
    long endByteCounter = -1;

    if ((startByteCounterString != null) && (endByteCounterString !=null)) {
      try {
        // Each value falls back to its whole-stream default on its own if it does not parse.
        startByteCounter = Long.parseLong(startByteCounterString);
      }
      catch (Exception ex) {
        Tracer.debug("Exception ignored ... ", ex);
        startByteCounter = 0;
      }
      try {
        endByteCounter = Long.parseLong(endByteCounterString);
      }
      catch (Exception ex) {
        Tracer.debug("Exception ignored ... ", ex);
        endByteCounter = -1;
      }
      Tracer.debug("startByteCounter=" + startByteCounter + ", endByteCounter=" + endByteCounter);
    }

    InputStream useInputStream = new BufferedInputStream(inputStream, bufferSize);

    // The bound is applied before skipping, so end counts from the stream start and is inclusive.
    // For example, start 3 and end 5 bound the stream to 5 bytes, skip 2, and pass bytes 3 to 5.
    if (endByteCounter > 0) {
      useInputStream = new BoundedInputStream(useInputStream, endByteCounter);
    }

    if (startByteCounter > 0) {
      try {
        long toSkip = startByteCounter - 1;
        while (toSkip > 0) {
          long skipped = useInputStream.skip(toSkip);
          // skip may return 0 before the end of the stream, so one byte is read to make progress;
          // a -1 ends the loop when the data is shorter than the start.
          if (skipped <= 0) {
            if (useInputStream.read() < 0) break;
            skipped = 1;
          }
          toSkip -= skipped;
        }
      }
      catch (IOException ex) {
        // A failed skip is only logged, and copying goes on from wherever the stream stands.
        Tracer.info("Could not skip the first " + startByteCounter + " bytes. Not enough data?");
      }
    }

    ArrayList<SearchAndReplace> searchAndReplaces = getSearchAndReplacePairs(propertyHandler);

    // Each pair wraps the chain built so far, so pairs act in property order and a later pair
    // reads what earlier pairs produced.
    for (SearchAndReplace searchAndReplace : searchAndReplaces) {
      useInputStream = new SearchAndReplaceInputStream(useInputStream, searchAndReplace.search, searchAndReplace.replace);
    }

    writeToOutputStream(outputStream,useInputStream);
  }

  private ArrayList<SearchAndReplace> getSearchAndReplacePairs(ModulePropertyHandler propertyHandler) throws VelnonexException {
    Tracer.debug("getSearchAndReplacePairs(propertyHandler=...)");

    try {
      // read all the search / replace pairs
      ArrayList<SearchAndReplace> result = new ArrayList<SearchAndReplace>();

      boolean existMoreSearchAndReplaces = true;
      int counter = 0;
      while (existMoreSearchAndReplaces) {
        // Index 0 uses the bare names and later indexes append ".1", ".2" and so on. Scanning
        // stops at the first missing search name, so pairs after a gap are never read.
        String searchPropertyName = "ByteHexCleaner" + (counter == 0 ? "" : "." + counter);
        String replacePropertyName = "ReplaceByteHex" + (counter == 0 ? "" : "." + counter);
        if (propertyHandler.containsProperty(searchPropertyName)) {
          String searchValue = propertyHandler.getProperty(searchPropertyName);
          String replaceValue = propertyHandler.getProperty(replacePropertyName);
          if (replaceValue == null) replaceValue = "";
          Tracer.debug(searchPropertyName + "=" + searchValue + ", " + replacePropertyName + "=" + replaceValue);
          SearchAndReplace searchAndReplace = new SearchAndReplace(searchValue, replaceValue);
          if (searchAndReplace.search != null) result.add(searchAndReplace);
          counter++;
        }
        else {
          existMoreSearchAndReplaces = false;
        }
      }

      return result;
    }
    catch (Exception ex) {
      // Any failure, such as an unparsable token in SearchAndReplace.convert, is reported as a
      // configuration error.
      throw new VelnonexException("WrongModuleConfiguration", ex);
    }
  }

}
