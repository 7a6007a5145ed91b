/*
 * Logs how long a remote operation took: at WARN when it took more than 100 ms, and otherwise at
 * DEBUG, but only when debug is enabled.
 */
package com.velnonex.ibis.server.cluster;

import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.StringUtil;

import org.apache.logging.log4j.Level;

public class RemoteOperationsLoggingUtil {

  private static final long REMOTE_OPERATION_DURATION_WARN_THRESHOLD = 100;

  public static void logRemoteOpDuration(IBISTracer p_oIBISTracer, long duration,
          Object... operationDescriptionParts) {
    // Nothing is built unless something will be logged; a 150 ms call logs at WARN even with debug
    // off, while exactly 100 ms logs at DEBUG only when debug is enabled.
    if (p_oIBISTracer.isDebugEnabled() || duration > REMOTE_OPERATION_DURATION_WARN_THRESHOLD) {
      Level priority = duration > REMOTE_OPERATION_DURATION_WARN_THRESHOLD ? Level.WARN :
              Level.DEBUG;
      // The description parts are joined with no separator.
      String operationDescription = StringUtil.implode("", operationDescriptionParts);
      p_oIBISTracer.getLogger().trace(priority.name(), "[Duration " + duration + "ms] " +
              operationDescription);
    }
  }
}
