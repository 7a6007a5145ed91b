/*
 * Keeps a separate last-in-first-out history of DrillDownData for each chart ID, so a pop returns
 * the most recent step for that chart.
 */
package com.velnonex.ibis.utils.charts.drilldown;

import java.util.HashMap;
import java.util.Stack;

public class DrillDownNavigation {
  private HashMap<String, Stack<DrillDownData>> myNav  = new HashMap<String, Stack<DrillDownData>>();

  private Stack<DrillDownData> getDrillDown(String chartID) {
    return myNav.get(chartID);
  }

  public void addDrillDown(String chartID, DrillDownData data) {
    // The stack for a chart ID is created on its first add.
    if(getDrillDown(chartID)==null) {
      Stack<DrillDownData> stack = new Stack<DrillDownData>();
      stack.push(data);
      myNav.put(chartID, stack);
    } else {
      getDrillDown(chartID).push(data);
    }
  }

  /**
   * Precondition: this chart ID has been added more times than popped. An unknown ID throws
   * NullPointerException, and an emptied stack throws EmptyStackException.
   */
  public DrillDownData removeDrillDownData(String chartID){
    return getDrillDown(chartID).pop();
  }
}
