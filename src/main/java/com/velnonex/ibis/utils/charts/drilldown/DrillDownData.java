/*
 * Holds what one drill-down step needs: a report ID and the ConditionElement that narrows it. Both
 * values are stored exactly as given and can be replaced through the setters.
 */
package com.velnonex.ibis.utils.charts.drilldown;

import com.velnonex.ibis.utils.charts.ConditionElement;

public class DrillDownData {
  private String myReportID;
  private ConditionElement myCondition;

  public DrillDownData(String reportID, ConditionElement element) {
    myReportID = reportID;
    myCondition = element;
  }

  public String getReportID() {
    return myReportID;
  }

  public void setReportID(String chartID) {
    this.myReportID = chartID;
  }

  public ConditionElement getCondition() {
    return myCondition;
  }

  public void setCondition(ConditionElement condition) {
    this.myCondition = condition;
  }
}
