/*
 * Runs one ZUGFeRD request. execute drains the input message and the two property messages into
 * byte arrays, builds property handlers from the property bytes, and hands the message to a reader
 * or writer strategy chosen by the module properties. The strategy's response becomes the output
 * message, the module properties are written back unchanged, and the variable properties are
 * re-read after the strategy ran. The strategy is held in a field so the finally block can close
 * it, and all three output streams are flushed and closed there.
 */
package com.velnonex.ibis.plugins.zugferd;

import com.velnonex.ibis.configuration.utils.xsd.XsdConstants;
import com.velnonex.ibis.plugins.IBISModuleVariableInfo;
import com.velnonex.ibis.plugins.I_IBISPluginInterface;
import com.velnonex.ibis.plugins.I_IBIS_ModuleVariablesInfoProvider;
import com.velnonex.ibis.plugins.utils.IBISPluginPropertyHandler;
import com.velnonex.ibis.plugins.zugferd.handler.ZUGFeRDPluginReaderStrategy;
import com.velnonex.ibis.plugins.zugferd.handler.ZUGFeRDPluginStrategy;
import com.velnonex.ibis.plugins.zugferd.handler.ZUGFeRDPluginWriterStrategy;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.VelnonexException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ZUGFeRDPlugin implements I_IBISPluginInterface, I_IBIS_ModuleVariablesInfoProvider {
  private final Logger logger = LoggerFactory.getLogger(ZUGFeRDPlugin.class);

  /**
   * Chunk size of each read call in getBytesFromInputStream.
   */
  public static final int BUFFER_SIZE = 1024;

  /**
   * Set only when debug logging is on, and read only by the matching debug log at the end of
   * execute.
   */
  private long executionStartingTime;

  /**
   * Held as a field rather than a local so the finally block in execute can reach and close it.
   */
  private ZUGFeRDPluginStrategy pluginStrategy;

  @Override
  public void execute(final InputStream[] inputMessages, final InputStream[] propertyMessages, final OutputStream[] outputMessages,
      final OutputStream[] propertyOutputMessages) throws VelnonexException {

    if (logger.isDebugEnabled()) {
      executionStartingTime = System.currentTimeMillis();
    }

    // Only IOExceptions are wrapped. An VelnonexException from the strategy passes through
    // unchanged, and the finally block still runs.
    try {
      // copy the input message and the property messages into byte arrays
      final byte[] byteMessage = getBytesFromInputStream(inputMessages[0]);
      // Each input is closed right after being copied, because getBytesFromInputStream leaves its
      // stream open.
      inputMessages[0].close();

      final byte[] byteModuleProperties = getBytesFromInputStream(propertyMessages[0]);
      propertyMessages[0].close();

      // Index 1 carries the variable properties, index 0 the module properties.
      final byte[] byteVariableProperties = getBytesFromInputStream(propertyMessages[1]);
      propertyMessages[1].close();

      if (logger.isDebugEnabled()) {
        logger.debug("ZUGFeRD Plug-in: Starting execution with input message of size {} and module property message of size {}...",
            byteMessage.length, byteModuleProperties.length);
      }

      final IBISPluginPropertyHandler modulePropertyHandler = new IBISPluginPropertyHandler(new ByteArrayInputStream(
          byteModuleProperties));
      final IBISPluginPropertyHandler variablePropertyHandler = new IBISPluginPropertyHandler(new ByteArrayInputStream(
          byteVariableProperties));

      // Throws VelnonexException when the module properties match neither strategy, before
      // anything is written to the outputs.
      pluginStrategy = getPluginStrategy(byteMessage, modulePropertyHandler, variablePropertyHandler);
      final byte[] responseMessage = pluginStrategy.handle();
      // Read after handle so that variable values the strategy set through the handler reach
      // propertyOutputMessages[1].
      final byte[] responseVariableProperties = getBytesFromInputStream(variablePropertyHandler.getInputStream());

      // write the response message, the module properties and the variable properties
      outputMessages[0].write(responseMessage);

      // Module properties are passed through exactly as received.
      propertyOutputMessages[0].write(byteModuleProperties);

      propertyOutputMessages[1].write(responseVariableProperties);

    } catch (final IOException ex) {
      throw new VelnonexException("InternalPluginError", ex, "ZUGFeRD Plug-in");
    } finally {
      // Null when no strategy was ever assigned, for example when copying an input failed on the
      // first call.
      if (pluginStrategy != null) {
        pluginStrategy.close();
      }

      // An IOException while closing is wrapped like the one above; if thrown here, it replaces
      // any exception already leaving the try block.
      try {
        // flush and close the output streams
        outputMessages[0].flush();
        outputMessages[0].close();
        propertyOutputMessages[0].flush();
        propertyOutputMessages[0].close();
        propertyOutputMessages[1].flush();
        propertyOutputMessages[1].close();
      } catch (final IOException e) {
        throw new VelnonexException("InternalPluginError", e, "ZUGFeRD Plug-in");
      }
    }

    if (logger.isDebugEnabled()) {
      logger.debug("ZUGFeRD Plug-in: Execution of request finished in {} ms.", System.currentTimeMillis() - executionStartingTime);
    }
  }

  private ZUGFeRDPluginStrategy getPluginStrategy(final byte[] byteMessage,
      final IBISPluginPropertyHandler modulePropertyHandler, final IBISPluginPropertyHandler variablePropertyHandler)
      throws VelnonexException {

    final ZUGFeRDPluginStrategy pluginStrategy;
    // The reader check runs first, so module properties that satisfy both checks select the
    // reader.
    if (ZUGFeRDPluginReaderStrategy.checkForStrategy(modulePropertyHandler)) {
      if (logger.isDebugEnabled()) {
        logger.debug("ZUGFeRD Plug-in: Processing reader...");
      }
      pluginStrategy = new ZUGFeRDPluginReaderStrategy(byteMessage, modulePropertyHandler, variablePropertyHandler);
    } else if (ZUGFeRDPluginWriterStrategy.checkForStrategy(modulePropertyHandler)) {
      if (logger.isDebugEnabled()) {
        logger.debug("ZUGFeRD Plug-in: Processing writer...");
      }
      pluginStrategy = new ZUGFeRDPluginWriterStrategy(byteMessage, modulePropertyHandler, variablePropertyHandler);
    } else {
      throw new VelnonexException("InternalPluginError", "ZUGFeRD Plug-in: Invalid plug-in type property found.");
    }
    return pluginStrategy;
  }

  /**
   * Copies the stream until read returns -1; for example, 2500 bytes arrive as reads of 1024, 1024
   * and 452 bytes. The stream itself is left open.
   */
  private static byte[] getBytesFromInputStream(final InputStream inputMessage) throws IOException {
    final ByteArrayOutputStream baos = new ByteArrayOutputStream();
    final byte[] buffer = new byte[BUFFER_SIZE];
    int read;
    while ((read = inputMessage.read(buffer)) > -1) {
      baos.write(buffer, 0, read);
    }
    baos.close();
    return baos.toByteArray();
  }

  /**
   * These names must match those in getModuleVariables; zugferdPdfMetaData is also the property
   * name produced by MetaDataExtractor.
   */
  @Override
  public Set<String> getModuleVariableNames() {
    final Set<String> varNames = new HashSet<>();
    varNames.add("zugferdMetaData");
    varNames.add("zugferdPdfMetaData");
    return varNames;
  }

  /**
   * Both variables are declared as accepting any XML element, whatever module properties are
   * passed in.
   */
  @Override
  public List<IBISModuleVariableInfo> getModuleVariables(final IBISPropertyHandler moduleProperties) {
    final List<IBISModuleVariableInfo> varDefs = new ArrayList<>();

    varDefs.add(new IBISModuleVariableInfo("zugferdMetaData", XsdConstants.QNAME_IS_ANYELEMENT));

    varDefs.add(new IBISModuleVariableInfo("zugferdPdfMetaData", XsdConstants.QNAME_IS_ANYELEMENT));
    return varDefs;
  }
}
