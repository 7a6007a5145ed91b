/*
 * Reads a property file and returns its top-level properties as the list of correlation sets. The
 * restore classes call it and check each entry's type themselves.
 */
package com.velnonex.ibis.server.backup.correlation;

import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.property.type.IBISProperty;

import java.io.File;
import java.util.List;

public class CorrelationSetReader {

  public List<IBISProperty> read(File file) throws VelnonexException {
    IBISPropertyHandler ph = new IBISPropertyHandler();
    ph.read(file);
    return getCorrelationSets(ph);
  }

  /**
   * Package-private and separate from read, so the list can be obtained from a handler that was
   * filled some other way.
   */
  List<IBISProperty> getCorrelationSets(IBISPropertyHandler ph) throws VelnonexException {
    return ph.getPropertyList();
  }
}
