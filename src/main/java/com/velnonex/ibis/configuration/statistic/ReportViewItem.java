/*
 * Base vertical box for the items a ReportView stacks, holding the owning view and a status string
 * shared by TableViewItem and ChartViewItem.
 */
package com.velnonex.ibis.configuration.statistic;

import com.velnonex.ibis.utils.IBISTracer;

import javax.swing.Box;
import javax.swing.BoxLayout;

/**
 * ReportViewItem
 *
 */
@SuppressWarnings("serial")
public class ReportViewItem extends Box {
    
 private static IBISTracer Tracer = IBISTracer.getTracer(ReportViewItem.class);
 
 public static final String STATUS_FINISHED = "stateFinised";
 public static final String STATUS_CALCULATING = "stateCalculating";
 public static final String STATUS_CANCELED = "stateCanceled";
 public static final String STATUS_ERROR = "stateError";
 public static final String STATUS_WAITING = "stateWaiting";
 
 protected ReportView myReportView;
 
 /**
  * Starts as calculating, and ReportView.showReports sets it to waiting right after creation.
  * setStatus only stores and logs the value and triggers no repaint itself.
  */
 protected String myStatus = STATUS_CALCULATING;

 public ReportViewItem(ReportView reportView)
 {
  super(BoxLayout.Y_AXIS);
  myReportView = reportView;
 }
 
 public void setStatus(String status)
 {
  Tracer.debug("setStatus(status="+status+")");
  myStatus = status;
 }
 
 public String getStatus()
 {
  return myStatus;
 }


}
