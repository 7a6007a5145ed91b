/*
 * Static client for the server's versioning features. It loads tag lists into the shared
 * ServerTaglists container and can create, delete and rename tags, remove tags from diagrams and
 * modules, and set or clear an active tag. It also fetches version histories for modules and
 * workflows. Every request goes through IBISClient's getObject, modifyObject or deleteObject under
 * the current user's name. Extra parameters are packed into strings joined with "###" and "@@@",
 * most ending with the client UID. Version histories come back as XML text, which getVersionDatas
 * turns into VersionData lists.
 */
package com.velnonex.ibis.configuration.versioning;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.common.IBISClient;
import com.velnonex.ibis.configuration.module.ModuleData;
import com.velnonex.ibis.configuration.module.ModuleKey;
import com.velnonex.ibis.configuration.module.ServerModules;
import com.velnonex.ibis.configuration.workflowtool.ServerWorkflows;
import com.velnonex.ibis.configuration.workflowtool.trees.ServerWorkflowTreeNode;
import com.velnonex.ibis.configuration.workflowtool.trees.WorkflowTreeNode;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.XmlUtil;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.dom4j.Document;
import org.dom4j.Element;

public class VersioningClient
{
  private final static IBISTracer Tracer = IBISTracer.getTracer(VersioningClient.class);

  /**
   * The private constructor means the class is used only through its static methods.
   */
  private VersioningClient()
  {
  }


  /**
   * Clears the ServerTaglists singleton first, so lists loaded by an earlier call do not remain.
   * It then stores one TagList per key. A special user gets one entry for each group from
   * ServerWorkflows. Any other user gets entries for their own name, their group and their super
   * group. A failing fetch propagates as VelnonexException and leaves the container partly filled.
   */
  public static void initializeLocalContainers() throws VelnonexException {
    Tracer.debug("initializeLocalContainers()");
    // fill the ServerTaglists-container with the needed TagLists
    ServerTaglists serverTaglists = ServerTaglists.getInstance();
    serverTaglists.clear();

    if (CurrentUser.isSpecialUser()) {
      // for special user, get all user groups and save all found taglists in ServerTaglists
      Vector<String> groupList = ServerWorkflows.getInstance().getUserGroupsList();
      for (String group : groupList) {
        Document userTaglistDocument = VersioningClient.getTaglistDocument(group);
        serverTaglists.setTaglist(group, new TagList(userTaglistDocument));
      }
    } else {
      // for non-special user, save the Tag lists of the user, user group and super user group and save the found taglists in ServerTaglists
      String userName = CurrentUser.getName();
      Document userTaglistDocument = VersioningClient.getTaglistDocument(userName);
      serverTaglists.setTaglist(userName, new TagList(userTaglistDocument));

      String userGroup = CurrentUser.getGroup();
      Document userGroupTaglistDocument = VersioningClient.getTaglistDocument(userGroup);
      serverTaglists.setTaglist(userGroup, new TagList(userGroupTaglistDocument));

      String superUserGroup = CurrentUser.getSuperGroup();
      // When the super group equals the user's own group it is not fetched a second time, because
      // setTaglist would only replace the same entry.
      if (!userGroup.equals(superUserGroup)) {
        Document superUserGroupTaglistDocument = VersioningClient.getTaglistDocument(superUserGroup);
        serverTaglists.setTaglist(superUserGroup, new TagList(superUserGroupTaglistDocument));
      }
    }
  }


  /**
   * Requests object type "taglist" for the given user or group, always sent under the current
   * user's name, and parses the returned XML text into a dom4j Document.
   */
  public static Document getTaglistDocument(String userOrUserGroup) throws VelnonexException {
    Tracer.debug("getTaglistDocument(userOrUserGroup=" + userOrUserGroup + ")");
    String taglistString = IBISClient.getBlockingInstance().getObject(CurrentUser.getName(), userOrUserGroup, "taglist");
    return XmlUtil.getDocument(new StringReader(taglistString));
  }


  /**
   * Requests object type "workflowsByTag@@@" plus the tag and splits the reply on commas. For tag
   * "t1" and a reply "a,b", the result is [a, b].
   */
  public static List<String> getWorkflowsByTag(String userOrUserGroup, String tag) throws VelnonexException {
    Tracer.debug("getWorkflowsByTag([userOrUserGroup=" + userOrUserGroup + ", tag=" + tag + "])");
    String workflowsByTag = "";
    // Without a blocking client the server is not called and the empty string is split instead.
    if (IBISClient.getBlockingInstance() != null)
    {
      workflowsByTag = IBISClient.getBlockingInstance().getObject(CurrentUser.getName(), userOrUserGroup, "workflowsByTag@@@" + tag);
    }
    return StringUtil.explode(",", workflowsByTag);
  }


  /**
   * Sends one modifyObject call. taggingElements is the object, the type carries the client UID,
   * tagName is the value and kindOfTagging is the last argument.
   */
  public static void createTag(
          String taggingElements,
          String taggingType,
          String tagName,
          String kindOfTagging,
          boolean keepExistingModuleTagsUntouched) throws VelnonexException
  {
    Tracer.debug("createTag(taggingElements=" + taggingElements + ", taggingType=" + taggingType + ", tagName=" + tagName + ", kindOfTagging=" + kindOfTagging + ", keepExistingModuleTagsUntouched=" + keepExistingModuleTagsUntouched + ")");
    try
    {
      // The type field carries "taggingType###clientUID", and "@@@KEEP_EXISTING_MODULETAGS" is
      // appended to the kind only when requested. VelnonexException passes through unchanged; any
      // other failure is wrapped as "TaggingWorkflowFailed".
      IBISClient.getBlockingInstance().modifyObject(CurrentUser.getName(), taggingElements, taggingType + "###" + CurrentUser.getClientUID(), tagName, kindOfTagging + (keepExistingModuleTagsUntouched ? "@@@KEEP_EXISTING_MODULETAGS" : ""));
    }
    catch (VelnonexException ex)
    {

      // Server errors are rethrown as they are, so their message keys reach the caller unchanged.
      throw ex;
    }
    catch (Exception ex)
    {
      throw new VelnonexException("TaggingWorkflowFailed", ex);
    }

  }

  /**
   * Same request as the other createTag, but the description is placed between the type and the
   * client UID. Example: type "wf", description "d", UID "u" gives "wf###d###u".
   */
  public static void createTag(
          String taggingElements,
          String taggingType,
          String tagName,
          String tagDescription,
          String kindOfTagging,
          boolean keepExistingModuleTagsUntouched) throws VelnonexException
  {
    Tracer.debug("createTag(taggingElements=" + taggingElements + ", taggingType=" + taggingType + ", tagName=" + tagName + ", kindOfTagging=" + kindOfTagging + ", keepExistingModuleTagsUntouched=" + keepExistingModuleTagsUntouched + ")");
    try
    {
      IBISClient.getBlockingInstance().modifyObject(CurrentUser.getName(), taggingElements, taggingType + "###" + tagDescription + "###" + CurrentUser.getClientUID(), tagName, kindOfTagging + (keepExistingModuleTagsUntouched ? "@@@KEEP_EXISTING_MODULETAGS" : ""));
    }
    catch (VelnonexException ex) {
    	throw ex;
    }
    catch (Exception ex)
    {
      throw new VelnonexException("TaggingWorkflowFailed", ex);
    }
  }

  public static void deleteTags(String userOrUserGroup, List<String> tagNames) throws VelnonexException {
    Tracer.debug("deleteTags(userOrUserGroup=" + userOrUserGroup + ", tagNames=...)");
    // Tag names are joined with "@@@" into the object, and the group and UID are packed into the
    // type. For ["a","b"] and group "g" this sends "a@@@b" with "deleteTag@@@g###" plus the UID.
    // Failures are not wrapped here.
    IBISClient.getBlockingInstance().deleteObject(CurrentUser.getName(), StringUtil.implode("@@@",tagNames), "deleteTag@@@" + userOrUserGroup + "###" + CurrentUser.getClientUID());
  }

  public static void renameTags(String userOrUserGroup, List<String> renamedTagNames) throws VelnonexException {
    Tracer.debug("renameTags(userOrUserGroup=" + userOrUserGroup + ", renamedTagNames=" + renamedTagNames);
    // The renamed-tag entries are joined with "@@@" and passed as the value, and their inner
    // format is left to the server.
    IBISClient.getBlockingInstance().modifyObject(CurrentUser.getName(), userOrUserGroup, "renameTags###" + CurrentUser.getClientUID(), StringUtil.implode("@@@", renamedTagNames), "");
  }


  public static void removeDiagramTag(String diagramName, String version, String tag) throws VelnonexException {
    Tracer.debug("removeDiagramTag(diagramName=" + diagramName + ", version=" + version + ", tag=" + tag + ")");
    // Sends the tag as the value of a "removeTagFromDiagram###" request, with the UID appended,
    // for the named diagram.
    IBISClient.getBlockingInstance().modifyObject(CurrentUser.getName(), diagramName, "removeTagFromDiagram###" + CurrentUser.getClientUID(), tag, "");
  }


  public static void removeModuleTag(String moduleName, String version, String tag) throws VelnonexException {
    Tracer.debug("removeModuleTag(moduleName=" + moduleName + ", version=" + version + ", tag=" + tag + ")");
    // Works the same way as removeDiagramTag, using the "removeTagFromModule###" type for the
    // named module.
    IBISClient.getBlockingInstance().modifyObject(CurrentUser.getName(), moduleName, "removeTagFromModule###" + CurrentUser.getClientUID(), tag, "");
  }


  public static void removeActiveTag(String userOrUserGroup) throws VelnonexException
  {
    Tracer.debug("removeActiveTag(userOrUserGroup=" + userOrUserGroup + ")");
    try {
      // Clearing uses the same "set_active_tag" request as setAsActiveTag, with an empty tag name.
      // Other failures are wrapped with the key "IError".
      IBISClient.getBlockingInstance().modifyObject(CurrentUser.getName(), userOrUserGroup, "set_active_tag", "", "");
    }
    catch (VelnonexException ex)
    {
      throw ex;
    }
    catch (Exception ex)
    {
      throw new VelnonexException("IError", ex);
    }
  }

  public static void setAsActiveTag(String userOrUserGroup, String tagName) throws VelnonexException
  {
    Tracer.debug("setAsActiveTag(userOrUserGroup=" + userOrUserGroup + ", tagName=" + tagName + ")");
    try {
      // Other failures are wrapped with the key "IError", while VelnonexException passes through
      // unchanged.
      IBISClient.getBlockingInstance().modifyObject(CurrentUser.getName(), userOrUserGroup, "set_active_tag", tagName, "");
    }
    catch (VelnonexException ex)
    {
      throw ex;
    }
    catch (Exception ex)
    {
      throw new VelnonexException("IError", ex);
    }
  }


  /**
   * Finds the user group of the module's "head" key and picks the object type from it, e.g. group
   * "dev" gives "module_user_version_group_dev". The object is the module name plus "###" and the
   * client UID. Errors are logged and produce null, and an empty or unparsable reply also gives
   * null, so callers must handle null rather than an empty list.
   */
  public static ArrayList<VersionData> getModuleVersionDatas(ModuleData moduleData)
  {
    Tracer.debug("getModuleVersionDatas(moduleData=" + moduleData + ")");
    String moduleName = moduleData.getModuleName();
    try
    {
      ModuleKey moduleKey = new ModuleKey(moduleName, "head");
      String userGroup = ServerModules.getInstance().getUserGroup(moduleKey);
      String objectType = StringUtil.isNotSet(userGroup) ? "module_user_version" : "module_user_version_group_" + userGroup;
      String versionsString = IBISClient.getInstance().getObject(CurrentUser.getName(), moduleName + "###" + CurrentUser.getClientUID(), objectType);
      return getVersionDatas(versionsString);
    }
    catch (VelnonexException ex)
    {
      Tracer.error("Could not create the module versions datas for the module '" + moduleName + "'.", ex);
      return null;
    }
  }


  //get workflow for tree node of the WorkflowTree
  public static ArrayList<VersionData> getWorkflowVersionDatas(ServerWorkflowTreeNode serverWorkflowTreeNode)
  {
      // The guard avoids building the log string when debug output is off.
      if (Tracer.isDebugEnabled()) {
          Tracer.debug("getWorkflowVersionDatas(serverWorkflowTreeNode=" + serverWorkflowTreeNode + ")");
      }

      // Takes the workflow name, user and group from the tree node and lets the string-based
      // overload do the request.
      String workflowName = serverWorkflowTreeNode.getWorkflow().getName();
      String user = serverWorkflowTreeNode.getUser();
      String userGroup = serverWorkflowTreeNode.getUserGroup();

      return getWorkflowVersionDatas(workflowName, user, userGroup);
  }

  //for Workflow tree
  public static List<VersionData> getWorkflowBPDVersionDatas(WorkflowTreeNode serverWorkflowTreeNode)
  {
      if (Tracer.isDebugEnabled()) {
          Tracer.debug("getWorkflowVersionDatas(WorkflowTreeNode=" + serverWorkflowTreeNode + ")");
      }

      String workflowName = serverWorkflowTreeNode.getWorkflow().getName();
      String user = serverWorkflowTreeNode.getUser();
      String userGroup = serverWorkflowTreeNode.getUserGroup();

      // Returns the same ArrayList as the other overloads, typed only as List.
      return getWorkflowVersionDatas(workflowName, user, userGroup);
  }

  /**
   * The request is sent under the given user, or under the current user when none is set. A group
   * selects a group-specific object type, e.g. "g1" gives "workflow_user_version_group_g1".
   * Failures are logged and return null.
   */
  public static ArrayList<VersionData> getWorkflowVersionDatas(String workflowName, String user, String userGroup)
  {
    if (Tracer.isDebugEnabled())
    {
      Tracer.debug("getWorkflowVersionDatas(workflowName=" + workflowName + ", user=" + user + ", userGroup=" + userGroup + ")");
    }

    try
    {
      // fall back to the current user if no user is given
      String userName = StringUtil.isNotSet(user) ? CurrentUser.getName() : user;
      String objectType = StringUtil.isNotSet(userGroup) ? "workflow_user_version" : "workflow_user_version_group_" + userGroup;
      // With no client instance the text stays null, so getVersionDatas returns null.
      String versionsString = (IBISClient.getInstance() != null ? IBISClient.getInstance().getObject(userName, workflowName + "###" + CurrentUser.getClientUID(), objectType) : null);
      return getVersionDatas(versionsString);
    }
    catch (VelnonexException ex)
    {
      Tracer.error("Could not get the versions for the workflow '" + workflowName + "' from the server.", ex);
      return null;
    }
  }


  /**
   * Reads every /IBISVersion/Version element in document order into a VersionData. Any missing
   * child element leaves that field null. The result is null, never empty, when the text is unset,
   * cannot be parsed or holds no Version elements.
   */
  private static ArrayList<VersionData> getVersionDatas(String versionsString)
  {
    ArrayList<VersionData> result = null;
    if (StringUtil.isSet(versionsString))
    {
      Document versionsDocument = XmlUtil.parseTextAsDocument(versionsString);
      if (versionsDocument != null)
      {
        List versionElements = versionsDocument.selectNodes("/IBISVersion/Version");
        for (int i = 0; i < versionElements.size(); i++)
        {
          Element versionElement = (Element) versionElements.get(i);
          String version = versionElement.elementText("Number");
          String checkinComment = versionElement.elementText("CheckinComment");
          String checkinUser = versionElement.elementText("CheckinUser");
          String checkinDate = versionElement.elementText("DateTime");
          String userComment = versionElement.elementText("UserComment");
          ArrayList<String> versionTags = null;
          Element tagsElement = versionElement.element("Tags");
          if (tagsElement != null)
          {
            List tagElements = tagsElement.selectNodes("Tag");
            // The tag list is created only when at least one Tag exists. Otherwise it stays null,
            // so hasTags reports false for that entry.
            if (tagElements != null && !tagElements.isEmpty())
            {
              versionTags = new ArrayList<String>();
              for (int j = 0; j < tagElements.size(); j++)
              {
                Element tagElement = (Element) tagElements.get(j);
                versionTags.add(tagElement.getText());
              }
            }
          }
          // The result list is created only with the first version, which keeps the result null
          // when there are none.
          if (result == null)
            result = new ArrayList<VersionData>();
          result.add(new VersionData(version, checkinComment, checkinUser, checkinDate, userComment, versionTags));
        }
      }
    }
    return result;
  }

}
