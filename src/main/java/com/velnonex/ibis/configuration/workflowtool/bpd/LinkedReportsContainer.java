/*
 * Keeps an ordered list of report IDs linked to a workflow object, with no duplicates, and copies
 * it to and from that object's "LinkedReports" string-list property. setFrom loads the property,
 * addReport and removeReport edit the list, and setTo writes the list back, or removes the
 * property when the list is empty.
 */
package com.velnonex.ibis.configuration.workflowtool.bpd;

import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.property.type.StringListProperty;
import com.velnonex.ibis.utils.workflow.I_BaseObject;

import java.util.ArrayList;
import java.util.Collections;

public class LinkedReportsContainer
{
   private ArrayList<String> reportIDs = new ArrayList<String>();

   public void setFrom(I_BaseObject workflowObject){
      if (workflowObject == null)
         return;

      StringListProperty linkedReports = (StringListProperty)workflowObject.getProperties().get("LinkedReports");
      // When the object has no such property, the current list is left as it is rather than
      // cleared.
      if (linkedReports != null){
         reportIDs.clear();
         Collections.addAll(this.reportIDs, linkedReports.toArray());
      }
   }

   public void setTo(I_BaseObject workflowObject){
      if (workflowObject == null)
         return;

      // An empty list removes the property instead of storing an empty string list.
      if (hasLinkedReports()){
         workflowObject.getProperties().setProperty(new StringListProperty("LinkedReports", StringUtil.convertStringArray(reportIDs)));
      } else{
         workflowObject.getProperties().removeProperty("LinkedReports");
      }
   }

   public boolean hasLinkedReports(){
      return (reportIDs != null && !reportIDs.isEmpty());
   }

   public int getCount(){
      return hasLinkedReports() ? reportIDs.size() : 0;
   }

   public String getReportId(int index){
      return reportIDs.get(index);
   }

   public boolean isLinkedReport(String reportId){
      if (hasLinkedReports()){
         return reportIDs.contains(reportId);
      }

      return false;
   }

   public void addReport(String reportId){
      // Membership is checked first, so adding "r1" twice leaves a single entry.
      if (!isLinkedReport(reportId)){
         reportIDs.add(reportId);
      }
   }

   public void removeReport(String reportId){
      if (isLinkedReport(reportId)){
         // The String argument selects remove(Object), so the first equal ID is removed, not an
         // element at an index.
         reportIDs.remove(reportId);
      }
   }

}
