/*
 * Collects tags matching the search text for the current user and each of its groups. It covers
 * tags attached to workflows, non-report modules and repository objects, plus tags in each
 * entity's tag document regardless of attachment. doSearch fills two lists per entity: associated
 * tags from the version engine and workspace handler, and user tags from the tagging engine.
 * addDisAssociatedTagsInSearchResult then merges them, appending a user tag only when no
 * associated tag has the same name, ignoring case. The workflow and tagging engines are taken from
 * ServerComponentRegistry once, in the constructor.
 */
package com.velnonex.ibis.server.globalsearch;

import com.velnonex.ibis.server.IBISTaggingEngine;
import com.velnonex.ibis.server.IBISUserEngine;
import com.velnonex.ibis.server.ServerComponentRegistry;
import com.velnonex.ibis.server.data.ClientUID;
import com.velnonex.ibis.server.data.GlobalModuleData;
import com.velnonex.ibis.server.data.WorkflowData;
import com.velnonex.ibis.server.globalsearch.result.GlobalSearchResult;
import com.velnonex.ibis.server.globalsearch.result.TagResult;
import com.velnonex.ibis.server.repository.IBISWorkspaceHandler;
import com.velnonex.ibis.server.workflow.IBISWorkflowEngine;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.IBISUserEntity;
import com.velnonex.ibis.utils.VelnonexException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import org.dom4j.Node;

/**
 * Search for Tags
 * 
 */
public class TagSearch extends AbstractGlobalSearch
{

   /** TRACER for this Class **/
   private static final IBISTracer TRACER = IBISTracer.getTracer(TagSearch.class);
   
   private final IBISWorkflowEngine workflowEngine;
   private final IBISTaggingEngine taggingEngine;

   /**
    * Instantiates a new Tag search.
    *
    * @param searchTexts the search texts
    * @param searchType the search type
    */
   public TagSearch(String[] searchTexts, short searchType)
   {
      super(searchTexts, searchType);
      this.workflowEngine = ServerComponentRegistry.getInstance().getWorkflowEngine();
      this.taggingEngine = ServerComponentRegistry.getInstance().getTaggingEngine();
   }

   @Override
   public String getGlobalSearchArea()
   {
      return "Tags";
   }

   /**
    *
    * @see com.velnonex.ibis.server.globalsearch.AbstractGlobalSearch#doSearch()
    */
   @Override
   public List<? extends GlobalSearchResult> doSearch() throws VelnonexException
   {
  
      TRACER.debugf(" Start global search for tags for user : %s and Additional Group: %s", user, switchUserGroup);
      List<TagResult> tagResultList = new ArrayList<>();
      List<TagResult> userTagsList = new ArrayList<>();
      List<TagResult> associatedTagsList = new ArrayList<>();
      for (String userOrUserGroupName : userAndUserGroups)
      {
         Vector<WorkflowData> wfObjectList = this.workflowEngine.getWorkflowsForUserOrUserGroup(userOrUserGroupName);
         Set<GlobalModuleData> globalModuleDataSet = getModulesForUser(userOrUserGroupName);
         // Finding matching tags for associated types
         for (WorkflowData workflowData : wfObjectList)
         {
            String workflowName = workflowData.getWorkflowName();
            // false is passed for workflow names here, and true for module names in the loop
            // below.
            associatedTagsList.addAll(this.workflowEngine.getVersionEngine().searchAndSetTags(this.globalSearchMatcher, false, workflowName, userOrUserGroupName));
         }
         for (GlobalModuleData moduleData : globalModuleDataSet)
         {
            // Report Generator modules are left out of the module tag search.
            if (!"Report Generator".equals(moduleData.getPluginName()))
            {
              associatedTagsList.addAll(this.workflowEngine.getVersionEngine().searchAndSetTags(this.globalSearchMatcher, true, moduleData.getModuleNameObject().getName(), userOrUserGroupName));
            }
         }
         // search tag for repository objects
         TRACER.debug("Searchtag: repository objects ");
         IBISWorkspaceHandler wsh = null;
         try
         {
            // The login uses the search's own user context, not userOrUserGroupName, which only
            // narrows searchTagForUserGroup. A workspace session is opened and logged off once per
            // entity.
            wsh = ServerComponentRegistry.getInstance().getRepositoryHandler().loginIBIS(user, suParentUserName, clientUID, switchUserGroup);
            associatedTagsList.addAll(wsh.searchTagForUserGroup(userOrUserGroupName,this.globalSearchMatcher));
         }
         catch (Exception ex)
         {
            TRACER.error("Searchtag: error during repository tagging: ", ex);
         }
         finally
         {
            if (wsh != null)
            {
               wsh.logoff();
            }
         }

         // Finding matching tags for all types in whole tag document for current user group
         TRACER.debug("Searchtag: search all user/user group tags irrespective of attached object");
         IBISUserEntity userEntity = IBISUserEngine.getInstance().getUserOrUserGroup(userOrUserGroupName);
         // The XPath is absolute, so it selects Tag elements under IBISTagging/Tags starting from
         // the document root.
         List<Node> tagList = taggingEngine.getUserTagsDocument(userEntity)
               .getRootElement().selectNodes("/IBISTagging/Tags/Tag");
         userTagsList.addAll(this.taggingEngine.searchAndSetDisAssociatedTags(userOrUserGroupName, this.globalSearchMatcher, tagList));      
      }
      // The merge runs once after all entities. A user tag from one entity is therefore dropped if
      // any entity has an associated tag of the same name.
      tagResultList.addAll(addDisAssociatedTagsInSearchResult(associatedTagsList,userTagsList));
      TRACER.debugf(" End global search for tags for user : %s and Additional Group: %s", user, switchUserGroup);
      return tagResultList;
   }

   @Override
   public List<Object> doSearchRepo(String suParentUserName, String user, ClientUID clientUID, String switchUserGroup) throws VelnonexException
   {
      return Collections.emptyList();
   }
   
   /**
    * Add disassociated tag result in existing result
    * @param associatedTagsList
    * @param userTagsList
    */
   private List<TagResult> addDisAssociatedTagsInSearchResult(List<TagResult> associatedTagsList,List<TagResult> userTagsList)
   {
      // Returns all associated tags first, then each user tag whose name differs, ignoring case,
      // from every associated tag. For example, associated [Draft] and user [draft, Final] give
      // [Draft, Final]. Duplicates within either list are kept.
      List<TagResult> finalTagsResultList = new ArrayList<>();
      finalTagsResultList.addAll(associatedTagsList);
      for (TagResult userTagResult : userTagsList)
      {
         String userTagName = userTagResult.getName();
         boolean isAssociatedTag = false;
         for (TagResult associatedTagResult : associatedTagsList)
         {
            String associatedTagName = associatedTagResult.getName();
            if (userTagName.equalsIgnoreCase(associatedTagName))
            {
               isAssociatedTag = true;
               TRACER.debugf("CheckDisassociatedTag: Tag %s is associated with object ", associatedTagName);
            }            
         }
         if (!isAssociatedTag)
         {
            TRACER.debug("addDisAssociatedTagsInSearchResult: adding unassociated tag result in existing result");
            finalTagsResultList.add(userTagResult);
         }
      }
      return finalTagsResultList;
   }
}
