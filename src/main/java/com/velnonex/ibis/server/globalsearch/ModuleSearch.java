/*
 * Finds modules whose names match the search text, for the current user and each of its groups.
 * Modules of the Report Generator plugin are skipped here because ReportSearch handles them.
 * doSearch walks the user entities in the inherited userAndUserGroups and gets each entity's
 * modules through getModulesForUser. It tests each module name against the inherited
 * globalSearchMatcher and collects one ModuleResult per hit. doSearchRepo adds nothing.
 */
package com.velnonex.ibis.server.globalsearch;

import com.velnonex.ibis.server.data.ClientUID;
import com.velnonex.ibis.server.data.GlobalModuleData;
import com.velnonex.ibis.server.globalsearch.result.GlobalSearchResult;
import com.velnonex.ibis.server.globalsearch.result.ModuleResult;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * Search for module names in global search based on the search string
 *
 */
public class ModuleSearch extends AbstractGlobalSearch
{
   /** TRACER for this class **/
   private static final IBISTracer Tracer = IBISTracer.getTracer(ModuleSearch.class);

   /**
   * Instantiates a new Module search.
   *
   * @param searchTexts the search texts
   * @param searchType the search type
   */
  public ModuleSearch(String[] searchTexts, short searchType) {
      super(searchTexts, searchType);
    }

   /**
    * @see com.velnonex.ibis.server.globalsearch.AbstractGlobalSearch#doSearch()
    */
   @Override
   public List<? extends GlobalSearchResult> doSearch()
   {
      Tracer.debugf(" Start global search for modules for user : %s and Additional Group: %s", user, switchUserGroup);
      List<GlobalSearchResult> moduleResultList = new ArrayList<GlobalSearchResult>();
      //Additional Group
      for (String userEntity : userAndUserGroups)
      {
         // Modules are fetched per entity and nothing is deduplicated. A module returned both for
         // the user and for one of its groups therefore produces two results.
         Set<GlobalModuleData> modulesForUser = this.getModulesForUser(userEntity);
         //Finding matching names in modules.
         for(GlobalModuleData globalModuleData:modulesForUser)
         {
            // Report Generator modules are left out because their entries are reports.
            // ReportSearch matches them on the Name property rather than on the module name.
            if(!"Report Generator".equals(globalModuleData.getPluginName()))
             {
               if(globalSearchMatcher.match(globalModuleData.getModuleNameObject().getName()))
                {
                  ModuleResult moduleResult = new ModuleResult();
                  moduleResult.setName(globalModuleData.getModuleNameObject().getName());
                  moduleResult.setType(globalModuleData.getPluginName());
                  moduleResult.setOwner(globalModuleData.getUser());
                  moduleResultList.add(moduleResult);
                }
             }
         }
      }
      Tracer.debugf(" End global search for modules for user : %s and Additional Group: %s", user, switchUserGroup);
      return moduleResultList;
   }

   @Override
   public List<Object> doSearchRepo(String suParentUserName, String user, ClientUID clientUID, String switchUserGroup) throws VelnonexException
   {
      // This search has no repository part. Collections.emptyList is immutable, so callers must
      // not add to the returned list.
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
     return "Module";
  }
}
