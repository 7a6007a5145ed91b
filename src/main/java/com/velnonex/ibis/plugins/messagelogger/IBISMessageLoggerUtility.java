/*
 * Acts as a pass-through plugin step. It copies the first input stream to the first output stream
 * and then closes that output. When no input is given, or the first one is null, nothing is
 * written. The property streams are not read or written.
 */
package com.velnonex.ibis.plugins.messagelogger;

import com.velnonex.ibis.plugins.I_IBISPluginInterface;
import com.velnonex.ibis.plugins.utils.IBISPluginStreamUtils;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;

import java.io.InputStream;
import java.io.OutputStream;

public class IBISMessageLoggerUtility implements I_IBISPluginInterface {
  private static IBISTracer Tracer = IBISTracer
      .getTracer(IBISMessageLoggerUtility.class);

  /*
   * (non-Javadoc)
   * 
   * @see
   * com.velnonex.ibis.plugins.I_IBISPluginInterface#execute(java.io.InputStream[]
   * , java.io.InputStream[], java.io.OutputStream[], java.io.OutputStream[])
   */
  public void execute(InputStream[] inputMessages,
      InputStream[] propertyMessages, OutputStream[] outputMessages,
      OutputStream[] propertyOutputMessages) throws VelnonexException {

    Tracer.debug("IBISMessageLoggerUtility.execute");

    try {

      // Guards against a null array, an empty array or a null first entry; any later inputs are
      // ignored.
      if (inputMessages != null && inputMessages.length > 0
          && inputMessages[0] != null) {

        IBISPluginStreamUtils.readStream(inputMessages[0], outputMessages[0]);

        // Closed here once copying ends, so the plugin owns ending the first output.
        outputMessages[0].close();
      }

    } catch (Exception ex) {

      // Copy failures are logged and then passed on to the caller.
      Tracer.error(
          "IBISMessageLoggerUtility: error copying input stream to output stream",
          ex);
      // Every failure, including a VelnonexException, reaches the caller wrapped in a
      // RuntimeException.
      throw new RuntimeException(ex);
    }
  }
}
