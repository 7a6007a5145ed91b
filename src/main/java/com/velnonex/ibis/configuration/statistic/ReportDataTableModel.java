/*
 * Exposes a ReportData as a read-only table with one row per group object. Column 0 holds the
 * group, and each later column holds one value series for that group. Row and column counts are
 * fixed at construction, while cell values are read from the ReportData on each call. An empty
 * ReportData yields a single cell holding a localized no-data message.
 */
package com.velnonex.ibis.configuration.statistic;

import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.charts.GroupByElement;
import com.velnonex.ibis.utils.charts.ReportConfig;
import com.velnonex.ibis.utils.charts.ReportData;

import java.util.Date;
import java.util.Locale;
import java.util.Vector;

import javax.swing.table.AbstractTableModel;

/**
 * ReportDataTableModel
 *
 *
 */
public class ReportDataTableModel extends AbstractTableModel {

 /** store the seriesNames for column header */
 private Vector mySeriesNames = null;

 /** hold the ReportData for this ReportDataTableModel */
 private ReportData myReportData = null;

 private int myColumnCount = 0;
 private int myRowCount = 0;

 private String myGroupName = null;
 
 private ReportConfig myReportConfig = null;

 /** static IBISTracer for Debugging */
 static IBISTracer Tracer = IBISTracer.getTracer(ReportDataTableModel.class);

 public ReportDataTableModel(
   ReportData reportData,
   String groupName,
   Vector seriesNames,
   ReportConfig reportConfig) {

  myReportData = reportData;
  mySeriesNames = seriesNames;
  myGroupName = groupName;
  myReportConfig = reportConfig;
  Vector groupObjects = myReportData.getGroupObjects();
  myRowCount = groupObjects.size();
  if(!groupObjects.isEmpty())
  {
   // The width is the first group's value count plus the group column, so two values per group
   // give three columns.
   myColumnCount = reportData.getValues(groupObjects.get(0)).size()+1;
  }
  else
  {
   // One row and one column give getValueAt a single cell for the no-data message.
   myRowCount = 1;
   myColumnCount = 1;
  }
 }

 /* (non-Javadoc)
  * @see javax.swing.table.TableModel#getRowCount()
  */
 public int getRowCount() {
  return myRowCount;
 }

 /* (non-Javadoc)
  * @see javax.swing.table.TableModel#getColumnCount()
  */
 public int getColumnCount() {
  return myColumnCount;
 }

 /* (non-Javadoc)
  * @see javax.swing.table.TableModel#getValueAt(int, int)
  */
 public Object getValueAt(int rowIndex, int columnIndex) {
  Vector<Object> groupObjects = myReportData.getGroupObjects();
  if (groupObjects.isEmpty()) {
   return BasePanel.getLangString("ChartNoDataAvailable");
  } else {
   if (columnIndex == 0) {
    // Date groups are formatted by the first GroupByElement of the report's data config in the
    // default locale; any other group object is returned unchanged and shown through its toString.
    if(groupObjects.get(rowIndex) instanceof Date)
    {
     Date date = (Date)groupObjects.get(rowIndex);
     GroupByElement groupByElement = myReportConfig.getDataConfig().getGroupByElements().get(0);
     return groupByElement.getFormatted(date, Locale.getDefault(),false);
    }
    else
    {
     return groupObjects.get(rowIndex);
    }
   } else {
    // Column k shows value k-1 of that row's group, so column 1 is the first series.
    return myReportData.getValues(groupObjects.get(rowIndex)).get(columnIndex-1);
   }
  }
    
    
 }

 /* (non-Javadoc)
  * @see javax.swing.table.TableModel#getColumnName(int)
  */
 public String getColumnName(int columnIndex) {
  if (columnIndex == 0) {
   return myGroupName;
  } else {
   // Column names use the same offset, so series name k-1 heads column k.
   return (String) mySeriesNames.get(columnIndex - 1);
  }
 }

 public ReportData getReportData() {
  return myReportData;
 }

}
