/*
 * Supplies a detail document for a monitor source, and tells whether to show details and under
 * what title.
 */
package com.velnonex.ibis.configuration.admin.monitor;

import org.dom4j.Document;

public interface PollMonitorDetails {

  public Document pollDetails(Object source, Object parameters);

  public boolean showDetails();

  public String getDetailsTitle();

}
