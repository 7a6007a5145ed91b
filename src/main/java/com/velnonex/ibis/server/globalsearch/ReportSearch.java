/*
 * Finds reports, which are modules of the Report Generator plugin, whose Name property matches the
 * search text, for the current user and each of its groups. For every module of each user entity,
 * doSearch loads the module's properties through the inherited mdf. It tests the Name property
 * with globalSearchMatcher for Report Generator modules only. Each match becomes a ReportResult
 * whose ID is the module name and whose type and owner come from the ChartType and Owner
 * properties.
 */
package com.velnonex.ibis.server.globalsearch;

import com.velnonex.ibis.server.data.ClientUID;
import com.velnonex.ibis.server.data.GlobalModuleData;
import com.velnonex.ibis.server.globalsearch.result.GlobalSearchResult;
import com.velnonex.ibis.server.globalsearch.result.ReportResult;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * Search for reports
 * This class is used for global search in reports.
 * 
 */
public class ReportSearch extends AbstractGlobalSearch
{
   /** TRACER for this class **/
   private static final IBISTracer Tracer = IBISTracer.getTracer(ReportSearch.class);

   /**
    * Instantiates a new Report search.
    *
    * @param searchTexts the search texts
    * @param searchType the search type
    */
   protected ReportSearch(String[] searchTexts, short searchType)
   {
      super(searchTexts, searchType);
   }

   /**
    * @see com.velnonex.ibis.server.globalsearch.AbstractGlobalSearch#doSearch()
    */
   @Override
   public List<? extends GlobalSearchResult> doSearch()
   {
      Tracer.debugf(" Start global search for reports for user : %s and Additional Group: %s", user, switchUserGroup);
      List<GlobalSearchResult> reportResultList = new ArrayList<GlobalSearchResult>();
      // Additional Group
      for (String userEntity : userAndUserGroups)
      {
         Set<GlobalModuleData> modulesForUser = this.getModulesForUser(userEntity);
         for (GlobalModuleData globalModuleData : modulesForUser)
         {
            // Properties are loaded for every module before the plugin check. A module with a null
            // handler is skipped whatever its plugin.
            IBISPropertyHandler propertyHandler = this.mdf.getModuleProperties(globalModuleData);
            if (propertyHandler != null)
            {
               //Getting reports name from property file
               String reportName = propertyHandler.getProperty("Name");
               //Checking for Report Generator Module
               if("Report Generator".equals(globalModuleData.getPluginName()))
               {
                    // The match uses the report's display name from its properties, not the module
                    // name. The module name is kept only as the report ID.
                    if (globalSearchMatcher.match(reportName))
                  {
                     ReportResult reportResult = new ReportResult();
                     reportResult.setName(reportName);  
                     reportResult.setReportType(propertyHandler.getProperty("ChartType"));
                     reportResult.setOwner(propertyHandler.getProperty("Owner"));
                     reportResult.setReportID(globalModuleData.getModuleNameObject().getName());
                     reportResultList.add(reportResult);

                     }
               }
            }
         }
      }Tracer.debugf(" End global search for report for user : %s and Additional Group: %s", user, switchUserGroup);
      // As in module search, results are not deduplicated across the user and its groups.
      return reportResultList;
   }

   @Override
   public List<Object> doSearchRepo(String suParentUserName, String user, ClientUID clientUID, String switchUserGroup) throws VelnonexException
   {
      // Reports have no repository part, and the returned list is immutable.
      return Collections.emptyList();
   }

/**
 * Gets the global search area.
 *
 * @return the global search area
 */
@Override
   public String getGlobalSearchArea()
   {
      return "Reports";
   }
}
