package com.velnonex.ibis.server.workflow;

import com.velnonex.ibis.configuration.module.ModuleKey;
import com.velnonex.ibis.configuration.module.ServerModules;
import com.velnonex.ibis.server.IBISController;
import com.velnonex.ibis.server.IBISCore;
import com.velnonex.ibis.server.IBISUserEngine;
import com.velnonex.ibis.server.ServerComponentRegistry;
import com.velnonex.ibis.server.backup.CallContext;
import com.velnonex.ibis.server.backup.archiveInfo.ArchiveInfoWriter;
import com.velnonex.ibis.server.data.GlobalModuleData;
import com.velnonex.ibis.server.data.VersionHistory;
import com.velnonex.ibis.server.data.WorkflowData;
import com.velnonex.ibis.server.data.WorkflowModuleData;
import com.velnonex.ibis.server.data.importexport.ExportDataParams;
import com.velnonex.ibis.server.datafacade.ModelDataFacade;
import com.velnonex.ibis.server.io.IOFactory;
import com.velnonex.ibis.server.io.IOModule;
import com.velnonex.ibis.server.io.IOVersionHistory;
import com.velnonex.ibis.server.repository.IBISNode;
import com.velnonex.ibis.server.repository.IBISWorkspaceHandler;
import com.velnonex.ibis.server.utils.IBISModuleXMLWriter;
import com.velnonex.ibis.server.utils.IBISVersionHistoryXMLWriter;
import com.velnonex.ibis.utils.IBISFileCompressor;
import com.velnonex.ibis.utils.IBISFileHandler;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.IBISUserEntity;
import com.velnonex.ibis.utils.IBISUserTags;
import com.velnonex.ibis.utils.IBISUserTagsFileUtil;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.ServerConfiguration;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.formatter.TimestampValidatorUtil;
import com.velnonex.ibis.utils.property.type.MapProperty;
import com.velnonex.ibis.utils.workflow.DefaultWorkflowLink;
import com.velnonex.ibis.xsltext.Misc;

import de.schlichtherle.truezip.zip.ZipOutputStream;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.Vector;

import javax.jcr.PathNotFoundException;

import org.apache.commons.collections.map.HashedMap;
import org.apache.commons.io.IOUtils;

/**
 * Exports workflows, modules, users and repository data into a zipped export file.
 */
class ModelDataExporter
{
  private static final IBISTracer Tracer = IBISTracer.getTracer(ModelDataExporter.class);

  /**
   * Marks where the generated part of a check-in comment starts. getExistingCheckinComment cuts at
   * this exact text.
   */
  private static final String DEPLOYING_USER = "@@@Deploying User: ";

  /**
   * Placed between the kept existing comment and the user comment.
   */
  private static final String COMMENT_SEPARATOR = "###";

  public static final String MODULE = "module";

  public static final String EXPORT = "export";

  private final IBISWorkflowEngine myEngine;

  /**
   * Creates a ModelDataExporter with the workflow engine from the ServerComponentRegistry.
   */
  ModelDataExporter()
  {
    this.myEngine = ServerComponentRegistry.getInstance().getWorkflowEngine();
  }


  /**
   * This method adds the target workflows of Workflow Connector modules to the export.
   *
   * @param userName the user name who has requested the export
   * @param workflowModulesTypeTechnical the workflow modules of the workflow
   * @param foundWorkflowModules already found workflow modules of the workflow
   * @param workflowTable: the collection of workflows for export
   * @param tagName a tag name within an export with tags; may be null
   */
  private void processExportForWFConnectorTargets(final String userName,
      final Vector<WorkflowModuleData> workflowModulesTypeTechnical,
      final Set<String> foundWorkflowModules, final Hashtable<String, WorkflowData> workflowTable,
      final String tagName)
  {
    // size() is re-read on every pass because addWorkflowToExportList appends the modules of each
    // connector target to this Vector, so connectors inside target workflows are followed too. An
    // exception for one module is logged and skipped, and the rest of the list is still processed.
    for (int i = 0; i < workflowModulesTypeTechnical.size(); i++)
    {
      final WorkflowModuleData tmpModuleData = workflowModulesTypeTechnical.get(i);
      // Workflow Connector?
      if (tmpModuleData.getPluginName().equalsIgnoreCase("Workflow Connector"))
      {
        try
        {
          final IBISPropertyHandler modulePHandler = this.myEngine.getPropertyHandlerForModule(tmpModuleData.getGlobalModuleData());
          if (null != modulePHandler)
          {
            final String wfcWorkflowName = modulePHandler.getProperty("WorkflowName");
            if (Tracer.isDebugEnabled())
            {
              Tracer.debug("Found WF-Connector for wfName=" + wfcWorkflowName);
            }
            addWorkflowToExportList(userName, wfcWorkflowName, workflowModulesTypeTechnical, foundWorkflowModules, workflowTable, tagName);
          }
          else
          {
            if (Tracer.isDebugEnabled())
            {
              Tracer.debug("... modulePHandler == null ...");
            }
          }
        }
        catch (final Exception ex)
        {
          Tracer.error("Ignore error during processExportForWFConnectorTargets", ex);
        }
      }
    }
  }


  /**
   * This method processes all workflow links, e.g. the links of the Call Activities.
   *
   * @param userName the user name who has requested the export
   * @param workflowModulesTypeTechnical the workflow modules of the workflow
   * @param foundWorkflowModules already found workflow modules of the workflow
   * @param workflowTable: the collection of workflows for export
   * @param tagName a tag name within an export with tags; may be null
   */
  private void processWorkflowLinkListOfModules(final String userName, final Vector<WorkflowModuleData> workflowModulesTypeTechnical,
      final Set<String> foundWorkflowModules, final Hashtable<String, WorkflowData> workflowTable,
      final String tagName)
  {
    // the module list grows while iterating, as a workflow can link to another workflow
    int cnt2;

    // The loop re-reads size() on every pass on purpose: addWorkflowToExportList appends the
    // technical modules of each newly found workflow to this same Vector, so links of linked
    // workflows are followed transitively. It ends because a workflow is added at most once
    // (workflowTable) and a module name at most once (foundWorkflowModules).
    for (int i = 0; i < workflowModulesTypeTechnical.size(); i++)
    {
      final WorkflowModuleData tmpModuleData = workflowModulesTypeTechnical.get(i);
      final Vector<DefaultWorkflowLink> wfLinkList = tmpModuleData.getWorkflowLinkList();
      if (Tracer.isDebugEnabled())
      {
        Tracer.debug("processWorkflowLinkListOfModules: moduleName=" + tmpModuleData.getModuleName() +
          ", pluginName=" + tmpModuleData.getPluginName() + ", wfLinkList.size()" + wfLinkList.size());
      }
      for (cnt2 = 0; cnt2 < wfLinkList.size(); cnt2++)
      {
        final DefaultWorkflowLink link = wfLinkList.elementAt(cnt2);
        final String linkWFName = link.getWorkflowName();
        if (Tracer.isDebugEnabled())
        {
          Tracer.debug(cnt2 + ".) Linked-TWF/BWF-Name=" + linkWFName);
        }
        addWorkflowToExportList(userName, linkWFName, workflowModulesTypeTechnical, foundWorkflowModules, workflowTable, tagName);
      }
      // swimlanelinks
      final IBISPropertyHandler tmpPH = tmpModuleData.getWFModulePropertyHandler();
      if (null != tmpPH && tmpPH.containsProperty("swimlanelink"))
      {
        // A swimlane link names its target workflow in the "diagram" entry, and only a set value
        // is followed.
        final MapProperty swimlaneLinkProperties = (MapProperty) tmpPH.get("swimlanelink");
        final String linkWFName = swimlaneLinkProperties.get("diagram").getStringValue();
        if (StringUtil.isSet(linkWFName))
        {
          if (Tracer.isDebugEnabled())
          {
            Tracer.debug("processWorkflowLinkListOfModules: swimlaneLink found for WFName=" + linkWFName);
          }
          addWorkflowToExportList(userName, linkWFName, workflowModulesTypeTechnical, foundWorkflowModules, workflowTable, tagName);
        }
      }
    }

  }


  /**
   * Search the workflow with the given name and add the workflow, its module data
   * and the modules to the given lists.
   *
   * @param userName the user name who has requested the export
   * @param workflowName the workflow name
   * @param workflowModulesTypeTechnicalToAddTo WF modules from the export list
   * @param foundWorkflowModules already found workflow modules of the workflow
   * @param workflowTable: the collection of workflows for export
   * @param tagName a tag name within an export with tags; may be null
   */
  private void addWorkflowToExportList(final String userName, final String workflowName,
      final List<WorkflowModuleData> workflowModulesTypeTechnicalToAddTo, final Set<String> foundWorkflowModules,
      final Hashtable<String, WorkflowData> workflowTable, final String tagName)
  {

    final WorkflowData workflowData = this.myEngine.getWorkflowData(workflowName);
    if (null == workflowData)
    {
      Tracer.warn("addWorkflowToExportList: no workflow data found for '" + workflowName + "'");
      return;
    }

    addWorkflowToExportList(userName, workflowData, workflowModulesTypeTechnicalToAddTo, foundWorkflowModules, workflowTable, tagName);
  }

  /**
   * Take the given workflow data and add the workflow, its module data and the modules to lists.
   *
   * @param userName the user name who has requested the export
   * @param workflowModulesTypeTechnicalToAddTo WF modules from the export list
   * @param foundWorkflowModules already found workflow modules of the workflow
   * @param workflowTableToAddTo: the collection of workflows for export
   * @param tagName a tag name within an export with tags; may be null
   */
  private void addWorkflowToExportList(final String userName, WorkflowData workflowData,
      final List<WorkflowModuleData> workflowModulesTypeTechnicalToAddTo, final Set<String> foundWorkflowModules,
      final Hashtable<String, WorkflowData> workflowTableToAddTo, final String tagName)
  {
    if (null == workflowData)
    {
      Tracer.warn("addWorkflowToExportList: given workflowData is null");
      return;
    }
    final String workflowName = workflowData.getWorkflowName();
    if (tagName != null) // Version with tags: Get the WorkflowData for the tag name
    {
      // With a tag, the workflow is replaced by its tagged data. If it has no data for that tag,
      // it is left out of the export entirely rather than exported at head. The table key still
      // comes from the name of the data that was passed in.
      workflowData = this.myEngine.getWorkflowDataForTagForExport(workflowName, tagName);
      if (null == workflowData)
      {
        if (Tracer.isDebugEnabled())
        {
          Tracer.debug("addWorkflowToExportList: workflowData not found for workflowName=" + workflowName + " and for given tagName=" + tagName);
        }
        return;
      }
    }
    // The table key is the lower-cased name, so names that differ only in case count as one
    // workflow and the first one wins. This check also stops link cycles such as A->B->A, because
    // a workflow that is already present adds no further modules.
    if (workflowTableToAddTo.get(workflowName.toLowerCase()) == null)
    {
      workflowData.setCheckinComment(getExportCheckinComment(userName, workflowData, tagName));
      workflowTableToAddTo.put(workflowName.toLowerCase(), workflowData);
      // also export wf-modules of these workflow, so that the changes are also included
      for (final WorkflowModuleData wfModuleData : workflowData.getModuleList())
      {
        if (wfModuleData.isModuleTypeTechnical())
        {
          final String wfModuleName = wfModuleData.getModuleName();
          // foundWorkflowModules is shared by all workflows of one export, so a technical module
          // used by several workflows is queued once. The queued entry is copy(), taken before the
          // version below is blanked.
          if (!foundWorkflowModules.contains(wfModuleName))
          {
            workflowModulesTypeTechnicalToAddTo.add(wfModuleData.copy());
            foundWorkflowModules.add(wfModuleName);
          }
        }
        // set the version of the WfModuleData to blank, then the import
        // will use the head version of the module
        wfModuleData.setVersion("");
      }
    }
    else if (Tracer.isDebugEnabled())
    {
      Tracer.debug("addWorkflowToExportList: workflow " + workflowName + " already in WF export list");
    }

  }

  String getExportCheckinComment(final String userName, final GlobalModuleData moduleData,
      final String tagName)
  {
    String lastVersion = moduleData.getVersion();
    final String existingComment = getExistingCheckinComment(moduleData.getCheckinComment());
    final String userComment = (null != moduleData.getUserComment()) ? moduleData.getUserComment() : "";

    //  export uses the last version not the head
    if (lastVersion.equalsIgnoreCase("head") || lastVersion.equals(""))
    {
      lastVersion = checkVersion(IBISCore.getAACModelDataFacade().getNextModuleVersion(moduleData.getModuleNameObject()));
    }

    return getCheckinComment(userName, tagName, lastVersion, existingComment, userComment);
  }

  String getExportCheckinComment(final String userName, final WorkflowData workflowData,
      final String tagName)
  {
    String lastVersion = workflowData.getVersion();
    final String existingComment = getExistingCheckinComment(workflowData.getCheckinComment());
    final String userComment = (null != workflowData.getUserComment()) ? workflowData.getUserComment() : "";

    //  export uses the last version not the head
    if (lastVersion.equalsIgnoreCase("head") || lastVersion.equals(""))
    {
      lastVersion = checkVersion(IBISCore.getAACModelDataFacade().getNextWorkflowVersion(workflowData.getWorkflowNameObject()));
    }

    return getCheckinComment(userName, tagName, lastVersion, existingComment, userComment);
  }

  /**
   * Turns the next version into the last existing one: "7" -> "6". Results below 1 are raised to
   * 1, so "1" -> "1" and "0" -> "1". A non-numeric value is logged, then also gives "1".
   */
  private String checkVersion(final String version)
  {
    long lastVersionId = 0L;
    try
    {
      lastVersionId = Long.parseLong(version) - 1;
    }
    catch (final Exception ex)
    {
      Tracer.error("getExportCheckinComment: Invalid number format ...", ex);
    }
    // If the version is 1 (or less): Export the version 1!
    if (lastVersionId < 1)
    {
      lastVersionId = 1L;
    }
    return String.valueOf(lastVersionId);
  }

  private String getCheckinComment(final String userName, final String tagName, final String lastVersion,
      final String existingComment, final String userComment)
  {
    String tagCheckinText = "";
    if (tagName != null)
    {
      tagCheckinText = "@@@Tag: " + tagName;
    }

    // The comment layout is existing + "###" + user comment + "@@@Deploying User: <user>@@@Server:
    // <server>@@@Version: <v>[@@@Tag: <tag>]@@@Export/Deployment: <date>@@@".
    // getExistingCheckinComment cuts at the Deploying User marker, so that marker must stay
    // directly after the user comment.
    final StringBuilder returnLastVersion = new StringBuilder();
    returnLastVersion.append(existingComment);
    returnLastVersion.append(COMMENT_SEPARATOR);
    returnLastVersion.append(userComment);
    returnLastVersion.append(DEPLOYING_USER).append(userName)
        .append("@@@Server: ").append(ServerConfiguration.getServerName())
        .append("@@@Version: ").append(lastVersion)
        .append(tagCheckinText)
        .append("@@@Export/Deployment: ").append(TimestampValidatorUtil.getDateFormatted(new Date()))
        .append("@@@");
    if (Tracer.isDebugEnabled())
    {
      Tracer.debug("getExportCheckinComment: returnLastVersion=" + returnLastVersion);
    }
    return returnLastVersion.toString();
  }

  private String getExistingCheckinComment(String checkinComment)
  {
    if (null == checkinComment)
    {
      checkinComment = "";
    }
    else
    {
      // now replace existing checkin comment
      if (checkinComment.contains("@@@") && checkinComment.contains(DEPLOYING_USER))
      {
        final int startIndex = 0;
        final int nextIndex = checkinComment.indexOf(DEPLOYING_USER);
        checkinComment = checkinComment.substring(startIndex, nextIndex);
      }
    }
    if (Tracer.isDebugEnabled())
    {
      Tracer.debug("getExistingCheckinComment: checkinComment=" + checkinComment);
    }
    return checkinComment;
  }


  /**
   * Export all workflow data and all module data for a given workflow or module
   * as xml files into the given working directory.
   *
   * @param userName
   * @param workflowNameOrWorkflowNameList
   * @param workflowType
   * @param moduleNameOrModuleNameList
   * @param exportUserNameOrNullIfOnlyModule
   * @param onlyModuleExport
   * @param completeUserExport
   * @param completeUserGroupExport
   * @param workDirName
   * @param moduleDirName
   * @param workflowGroupExport
   * @param exportLinkedWFs gives the decision to export all linked workflows
   * @param exportWFConnectorWFs gives the decision to export all wf-connector workflows
   * @param includeRepository
   * @param workflowTypeExport
   * @param tagName a tag name within an export with tags; may be null
   * @throws VelnonexException
   */
  private void exportDataHelper(final String userName, final String workflowNameOrWorkflowNameList, final String workflowType,
      final String moduleNameOrModuleNameList, final String exportUserNameOrNullIfOnlyModule, final boolean onlyModuleExport,
      final boolean completeUserExport, final boolean completeUserGroupExport, final String workDirName, final String moduleDirName,
      final boolean workflowGroupExport, final boolean exportLinkedWFs, final boolean exportWFConnectorWFs, final boolean includeRepository,
      final boolean workflowTypeExport, String tagName, final boolean includeRepositoryUnitTests, final boolean includeVersionHistory,
      final boolean includeInputOutputMessage)
      throws VelnonexException, IOException
  {
    if (Tracer.isDebugEnabled())
    {
      Tracer.debug("exportDataHelper(userName=" + userName
        + ", exportUserName=" + exportUserNameOrNullIfOnlyModule + ", workDirName=" + workDirName
        + ", moduleDirName=" + moduleDirName
        + ", completeUserExport=" + completeUserExport + ", completeUserGroupExport=" + completeUserGroupExport
        + ", workflowGroupExport=" + workflowGroupExport
        + ", exportLinkedWFs=" + exportLinkedWFs + ", exportWFConnectorWFs=" + exportWFConnectorWFs
        + ", workflowTypeExport=" + workflowTypeExport + ", tagName=" + tagName + ", includeRep=" + includeRepository
        + ", includeRepUnitTests=" + includeRepositoryUnitTests + ", includeVersionHistory=" + includeVersionHistory
        + ", includeInputOutputMessage=" + includeInputOutputMessage + ")");
    }

    final IBISUserEngine tmpIBISUserEngine = IBISUserEngine.getInstance();

    final Vector<WorkflowModuleData> workflowModulesTypeTechnical = new Vector<>();
    final List<GlobalModuleData> separateGlobalModuleDataList = new ArrayList<>();

    final Set<String> optionalModules = new HashSet<>();

    Map<WorkflowData, VersionHistory> workflowVersionHistory = null;
    // An unset tag and the exact string "HEAD" both mean no tag. From here on, tagName == null is
    // the head-export case.
    if (StringUtil.isNotSet(tagName) || tagName.equals("HEAD"))
    {
      tagName = null;
    }
    Collection<WorkflowData> exportWorkflowList = null;

    if (onlyModuleExport == false)
    {
      final Hashtable<String, WorkflowData> workflowTable = new Hashtable<>();
      final Set<String> foundWorkflowModules = new HashSet<>();
      // Modules not bound to any exported workflow are still exported and marked optional, so a
      // tag export can drop them when they lack the tag.
      if (completeUserExport || completeUserGroupExport)
      {
        // get all workflows for user
        final List<WorkflowData> allWorkflows = this.myEngine.getWorkflowsForUserOrUserGroup(exportUserNameOrNullIfOnlyModule);
        for (final WorkflowData wData : allWorkflows)
        {
          addWorkflowToExportList(userName, wData, workflowModulesTypeTechnical, foundWorkflowModules, workflowTable, tagName);
        }
        // get all user modules , not only modules bound to a workflow
        final Collection<GlobalModuleData> allUserModules = this.myEngine.getModulesForUserOrUserGroup(exportUserNameOrNullIfOnlyModule);
        for (final GlobalModuleData mData : allUserModules)
        {
          final String mName = mData.getModuleName();
          if (!foundWorkflowModules.contains(mName))
          {
            separateGlobalModuleDataList.add(mData);
            foundWorkflowModules.add(mName);
            optionalModules.add(mName);
          }
        }
      }
      // If it is a WorkflowGroupExport (especially for export workflows of a workflow group defined in a folder)
      // or it is a workflow type (name2) group.
      else if (workflowGroupExport || workflowTypeExport)
      {
        if (workflowGroupExport)
        {
          if (Tracer.isDebugEnabled())
          {
            Tracer.debug("Export for workflow group");
          }
          final Vector<WorkflowData> workflowsForGroup = new Vector<>();
          // Get all workflows for a group of workflows
          if (workflowType == null)
          {
            // Each name is combined with each type, so 2 names and 3 types give 6 lookups into the
            // same list.
            for (final String tmpWorkflowName : splitOnAtAtAtDelimiter(workflowNameOrWorkflowNameList))
            {
              if (Tracer.isDebugEnabled())
              {
                Tracer.debug("Workflow tokenizer: tmpWorkflowName=" + tmpWorkflowName);
              }
              this.myEngine.addWorkflowsForWFGroupToGivenList(tmpWorkflowName, exportUserNameOrNullIfOnlyModule, workflowsForGroup);
            }
          }
          else
          {
            for (final String tmpWorkflowName : splitOnAtAtAtDelimiter(workflowNameOrWorkflowNameList))
            {
              if (Tracer.isDebugEnabled())
              {
                Tracer.debug("Workflow tokenizer: tmpWorkflowName=" + tmpWorkflowName);
              }
              for (final String tmpWorkflowType : splitOnAtDelimiter(workflowType))
              {
                if (Tracer.isDebugEnabled())
                {
                  Tracer.debug("Workflow tokenizer: tmpWorkflowType=" + tmpWorkflowType);
                }
                this.myEngine.addWorkflowsForWFGroupAndTypeToGivenList(tmpWorkflowName, exportUserNameOrNullIfOnlyModule, tmpWorkflowType,
                  workflowsForGroup);
              }
            }
          }
          for (final WorkflowData wData : workflowsForGroup)
          {
            // should the system modules also be exported?
            if (exportLinkedWFs && (this.myEngine.getWFLinks().getMyTWFListForBPDLinks().size() != 0
              || this.myEngine.getWFLinks().getMySCLinksForSystemResourceWF().size() != 0))
            {
              // find modules from current BPD
              final Set<String> workflowModules = getWorkflowModules(wData.getWorkflowName());
              String linkedWorkflowsDiagrams = getLinkedBPDDaiagrams(wData.getWorkflowName());
              // find corresponding system resources wf
              linkedWorkflowsDiagrams = getLinkedSDDaigrams(linkedWorkflowsDiagrams, workflowModules);

              for (final String tmpWorkflowName : splitOnAtAtAtDelimiter(linkedWorkflowsDiagrams))
              {
                if (Tracer.isDebugEnabled())
                {
                  Tracer.debug("Workflow tokenizer: tmpWorkflowName=" + tmpWorkflowName);
                }
                addWorkflowToExportList(userName, tmpWorkflowName, workflowModulesTypeTechnical, foundWorkflowModules, workflowTable, tagName);
              }
            }
            else
            {
              addWorkflowToExportList(userName, wData, workflowModulesTypeTechnical, foundWorkflowModules, workflowTable, tagName);
            }
          }
        }
        else
        {
          if (Tracer.isDebugEnabled())
          {
            Tracer.debug("Export for workflow type group");
          }
          final Collection<WorkflowData> workflowsForGroupType = this.myEngine.getWorkflowsForWorkflowType(exportUserNameOrNullIfOnlyModule, workflowType);
          for (final WorkflowData wData : workflowsForGroupType)
          {
            // should the system modules also be exported?
            if (exportLinkedWFs && (this.myEngine.getWFLinks().getMyTWFListForBPDLinks().size() != 0
              || this.myEngine.getWFLinks().getMySCLinksForSystemResourceWF().size() != 0))
            {
              // find modules from current BPD
              final Set<String> workflowModules = getWorkflowModules(wData.getWorkflowName());
              String linkedWorkflowsDiagrams = getLinkedBPDDaiagrams(wData.getWorkflowName());
              // find corresponding system resources wf
              linkedWorkflowsDiagrams = getLinkedSDDaigrams(linkedWorkflowsDiagrams, workflowModules);

              for (final String tmpWorkflowName : splitOnAtAtAtDelimiter(linkedWorkflowsDiagrams))
              {
                if (Tracer.isDebugEnabled())
                {
                  Tracer.debug("Workflow tokenizer: tmpWorkflowName=" + tmpWorkflowName);
                }
                addWorkflowToExportList(userName, tmpWorkflowName, workflowModulesTypeTechnical, foundWorkflowModules, workflowTable, tagName);
              }
            }
            else
            {
              addWorkflowToExportList(userName, wData, workflowModulesTypeTechnical, foundWorkflowModules, workflowTable, tagName);
            }
          }
        }
      }
      else
      {
        // should the linked diagrams also be exported?
        if (exportLinkedWFs && !containsAtAtAtDelimiter(workflowNameOrWorkflowNameList)
          && (this.myEngine.getWFLinks().getMyTWFListForBPDLinks().size() != 0
          || this.myEngine.getWFLinks().getMySCLinksForSystemResourceWF().size() != 0))
        {
          // find modules from current BPD
          final Set<String> workflowModules = getWorkflowModules(workflowNameOrWorkflowNameList);
          String linkedWorkflows = getLinkedBPDDaiagrams(workflowNameOrWorkflowNameList);
          // find corresponding system resources wf
          linkedWorkflows = getLinkedSDDaigrams(linkedWorkflows, workflowModules);

          for (final String tmpWorkflowName : splitOnAtAtAtDelimiter(linkedWorkflows))
          {
            if (Tracer.isDebugEnabled())
            {
              Tracer.debug("Workflow tokenizer: tmpWorkflowName=" + tmpWorkflowName);
            }
            addWorkflowToExportList(userName, tmpWorkflowName, workflowModulesTypeTechnical, foundWorkflowModules, workflowTable, tagName);
          }
        }
        else if (workflowNameOrWorkflowNameList.contains("@@@"))
        {
          for (final String tmpWorkflowName : splitOnAtAtAtDelimiter(workflowNameOrWorkflowNameList))
          {
            if (Tracer.isDebugEnabled())
            {
              Tracer.debug("Workflow tokenizer: tmpWorkflowName=" + tmpWorkflowName);
            }
            // should the system modules also be exported?
            if (exportLinkedWFs && (this.myEngine.getWFLinks().getMyTWFListForBPDLinks().size() != 0
              || this.myEngine.getWFLinks().getMySCLinksForSystemResourceWF().size() != 0))
            {
              // find modules from current BPD
              final Set<String> workflowModules = getWorkflowModules(tmpWorkflowName);
              String linkedWorkflowsDiagrams = getLinkedBPDDaiagrams(tmpWorkflowName);
              // find corresponding system resources wf
              linkedWorkflowsDiagrams = getLinkedSDDaigrams(linkedWorkflowsDiagrams, workflowModules);

              for (final String tmpLinkedWorkflowName : splitOnAtAtAtDelimiter(linkedWorkflowsDiagrams))
              {
                if (Tracer.isDebugEnabled())
                {
                  Tracer.debug("Workflow tokenizer: tmpLinkedWorkflowName=" + tmpLinkedWorkflowName);
                }
                addWorkflowToExportList(userName, tmpLinkedWorkflowName, workflowModulesTypeTechnical, foundWorkflowModules, workflowTable, tagName);
              }
            }
            else
            {
              addWorkflowToExportList(userName, tmpWorkflowName, workflowModulesTypeTechnical, foundWorkflowModules, workflowTable, tagName);
            }
          }
        }
        else
        {
          addWorkflowToExportList(userName, workflowNameOrWorkflowNameList, workflowModulesTypeTechnical, foundWorkflowModules, workflowTable, tagName);
        }
      }
      // check added WF module list: do all comps also for the loaded sub-workflows
      if (exportLinkedWFs)
      {
        processWorkflowLinkListOfModules(userName, workflowModulesTypeTechnical, foundWorkflowModules, workflowTable, tagName);
      }
      if (exportWFConnectorWFs)
      {
        processExportForWFConnectorTargets(userName, workflowModulesTypeTechnical, foundWorkflowModules, workflowTable, tagName);
      }
      // History is collected from the final workflowTable, after both link passes.
      if (includeVersionHistory)
      {
        workflowVersionHistory = addWorkflowVersionHistory(workflowTable.values());
      }
      // Create a list of all workflows for the repository export
      exportWorkflowList = new ArrayList<>(workflowTable.values());
      // write the workflow XML file
      IBISWorkflowEngine.writeWorkflowAsXMLFile(workDirName + File.separator + "workflow", workflowTable, this.myEngine.getWorkflowGroups());
    }
    else
    {
      GlobalModuleData tmpModuleData;
      if (containsAtAtAtDelimiter(moduleNameOrModuleNameList))
      {
        for (final String tmpModuleName : splitOnAtAtAtDelimiter(moduleNameOrModuleNameList))
        {
          if (Tracer.isDebugEnabled())
          {
            Tracer.debug("Module tokenizer: tmpModuleName=" + tmpModuleName);
          }
          tmpModuleData = getModuleData(tmpModuleName, tagName);
          if (tmpModuleData != null)
          {
            separateGlobalModuleDataList.add(tmpModuleData);
          }
          else if (Tracer.isDebugEnabled())
          {
            Tracer.debug(tmpModuleName + " not found in server");
          }
        }
      }
      else
      // only one module
      {
        tmpModuleData = getModuleData(moduleNameOrModuleNameList, tagName);
        if (tmpModuleData != null)
        {
          separateGlobalModuleDataList.add(tmpModuleData);
        }
        else if (Tracer.isDebugEnabled())
        {
          Tracer.debug(moduleNameOrModuleNameList + " not found in server");
        }
      }
    }

    // combine the 2 lists of modules to export
    final Hashtable<ModuleName, GlobalModuleData> allGlobalModuleDataToExport = new Hashtable<>();
    for (final WorkflowModuleData wfModuleData : workflowModulesTypeTechnical)
    {
      if (Tracer.isDebugEnabled())
      {
        Tracer.debug("found module=" + wfModuleData.getModuleName());
      }

      GlobalModuleData globalModuleData;
      // With a tag, a module that has no data for it falls back to its head data. This is logged
      // as an error but does not stop the export.
      if (tagName != null)
      {
        globalModuleData = getModelDataFacade().getModuleDataForTag(wfModuleData.getModuleNameObject(), tagName, true);
        if (globalModuleData == null)
        {
          Tracer.error("exportDataHelper: getModuleDataForTag returned null for module " + wfModuleData.getModuleName() + ", tagName " + tagName
            + "; getting data without tag");
          globalModuleData = getModelDataFacade().getModuleData(wfModuleData.getModuleNameObject());
        }
      }
      else
      {
        globalModuleData = getModelDataFacade().getModuleData(wfModuleData.getModuleNameObject());
      }
      allGlobalModuleDataToExport.put(wfModuleData.getModuleNameObject(), globalModuleData.copy());
    }
    // These entries are put after the workflow modules, so an entry with the same ModuleName
    // replaces the one that came from a workflow.
    for (final GlobalModuleData globalModuleData : separateGlobalModuleDataList)
    {
      // in the case of "export by tag", only consider optional modules (e. g. "export
      // all workflows for user") with proper tag names
      final GlobalModuleData moduleDataToExport = ((tagName != null) && optionalModules.contains(globalModuleData.getModuleName()))
        ? this.myEngine.getVersionEngine().getModuleDataForTagOnly(globalModuleData.getModuleName(), tagName) : globalModuleData;
      final boolean ignoreModuleBecauseMissingTag = moduleDataToExport == null;
      if (!ignoreModuleBecauseMissingTag)
      {
        allGlobalModuleDataToExport.put(moduleDataToExport.getModuleNameObject(), moduleDataToExport.copy());
      }
    }

    String moduleExportUserName = null;
    // Takes the owner of the first separately listed module that has one. It is used only for the
    // tag comment, and only when no export user is given.
    for (final GlobalModuleData globalModuleData : separateGlobalModuleDataList)
    {
      if ((moduleExportUserName == null) && (globalModuleData.getUser() != null))
      {
        moduleExportUserName = globalModuleData.getUser();
        break;
      }
    }

    for (final GlobalModuleData moduleData : allGlobalModuleDataToExport.values())
    {
      final String moduleUser = moduleData.getUser() != null ? moduleData.getUser() : "";
      // A null owner counts as "". The export user is set only when the owner differs from the
      // requesting user.
      if (moduleUser.equals(userName) == false)
      {
        moduleData.setExportUser(moduleUser);
      }
      moduleData.setCheckinComment(getExportCheckinComment(userName, moduleData, tagName));
    }

    for (final GlobalModuleData globalModuleData : allGlobalModuleDataToExport.values())
    {
      // get Module properties
      // for a non-head version, get the property handler for that version
      final IBISPropertyHandler ph;
      // Non-head modules take the properties of their own version, so the exported XML matches the
      // version stated in the check-in comment.
      if (globalModuleData.isHeadVersion())
      {
        ph = IBISCore.getAACModelDataFacade().getModuleProperties(globalModuleData.getModuleNameObject());
      }
      else
      {
        ph = IBISCore.getAACModelDataFacade().getModulePropertiesForVersion(globalModuleData.getModuleNameObject(), globalModuleData.getVersion(),
          false);
      }
      if (null != ph)
      {
        // For XSLT Converter modules, the source, source variables and target are cleared before
        // saving when input/output messages are excluded.
        includeOrExcludeInputOutputMessageForXSLT(globalModuleData.getPluginName(), includeInputOutputMessage, ph);
        // save Module properties
        ph.save(IOFactory.createIoWorkflow().openOutputStream(workDirName + File.separator + MODULE + File.separator
          + globalModuleData.getModuleName().toLowerCase() + ".xml"));
      }
      else
      {
        Tracer.error("exportDataHelper: missing module properties for module '" + globalModuleData.getModuleName() + "'");
      }
    }

    // write module-list of all workflows into the module dir
    writeModuleXMLToModuleDir(workDirName + File.separator + MODULE, allGlobalModuleDataToExport.values());
    if (includeVersionHistory)
    {
      final Map<GlobalModuleData, VersionHistory> moduleVersionHistory = addModuleVersionHistory(allGlobalModuleDataToExport.values());

      writeVersionXMLToVersionDir(workDirName, workflowVersionHistory, moduleVersionHistory);
    }
    // get the user data
    // only, if it is a user or user group export
    if (completeUserExport || completeUserGroupExport)
    {
      // The group "admin" is written as a new group entity with an empty parent group instead of
      // the stored entity. Write errors here are logged and ignored.
      if (exportUserNameOrNullIfOnlyModule.equals("admin"))
      {
        // the admin group is written as a fresh group entity
        final IBISUserEntity adminGroupEntity = new IBISUserEntity("admin");
        adminGroupEntity.setUserGroup("");
        adminGroupEntity.setUserType("group");
        // write the user data
        try
        {
          // workDirName ends with a separator, so the file lands inside the working directory.
          IBISFileHandler.writeStringToStreamUTF8(new FileOutputStream(workDirName + "user.xml"), adminGroupEntity.toXMLString());
        }
        catch (final Exception ex)
        {
          Tracer.error("Ignore error during user.xml generation", ex);
        }
      }
      else
      {
        final IBISUserEntity userEntity = tmpIBISUserEngine.getUserOrUserGroup(exportUserNameOrNullIfOnlyModule);
        // export user without password and salt
        final Map<String, Object> userEntityAttributesMap = new HashMap<>(userEntity.getAttributesMap());
        userEntityAttributesMap.keySet().remove("Password");
        userEntityAttributesMap.keySet().remove("Salt");
        userEntity.setAttributesMap(userEntityAttributesMap);
        IBISFileHandler.writeStringToStreamUTF8(new FileOutputStream(workDirName + "user.xml"), userEntity.toXMLString());
      }
      // user role
      final IBISUserEntity userRoleEntity = tmpIBISUserEngine.getUser(exportUserNameOrNullIfOnlyModule);
      if (null != userRoleEntity)
      {
        final String userRole = userRoleEntity.getRole();
        ServerComponentRegistry.getInstance().getProfileEngine().writeProfilesForOneProfile(userRole, new FileOutputStream(workDirName + "profile.xml"));
      }
      if (includeRepository)
      {
        createUserRepositoryExport(new File(workDirName), exportUserNameOrNullIfOnlyModule, tagName);
      }
      // write all child user from a user group as sub folder to the zip file
      // but only if it is a complete user group export
      if (completeUserGroupExport)
      {
        for (final IBISUserEntity userGroupEntity : tmpIBISUserEngine.getUserGroupsList())
        {
          if (userGroupEntity.getUserGroup().equals(exportUserNameOrNullIfOnlyModule))
          {
            final String tmpExportUserName = userGroupEntity.getUserName();
            // A group whose parent group is itself would otherwise recurse into itself forever.
            if (tmpExportUserName.equals(exportUserNameOrNullIfOnlyModule))
            {
              // skip the parent user group itself
              continue;
            }
            final String tmpModuleDirName = userGroupEntity.getUserDirectory() + File.separator + MODULE + File.separator;
            // child user group found, export it
            Tracer.debug("Child user group found = " + tmpExportUserName);
            this.myEngine.createWorkingDirectory(workDirName, tmpExportUserName);
            final String tmpWorkDirName = workDirName + tmpExportUserName + File.separator;
            exportDataHelper(userName, workflowNameOrWorkflowNameList, workflowType, moduleNameOrModuleNameList, tmpExportUserName, false, false, true,
              tmpWorkDirName, tmpModuleDirName, false, exportLinkedWFs, exportWFConnectorWFs, includeRepository, workflowTypeExport, tagName,
              includeRepositoryUnitTests, includeVersionHistory, includeInputOutputMessage);
          }
        }
        for (final IBISUserEntity userEntity : tmpIBISUserEngine.getUsersList())
        {
          if (userEntity.getUserGroup().equals(exportUserNameOrNullIfOnlyModule))
          {
            final String tmpExportUserName = userEntity.getUserName();
            final String tmpModuleDirName = userEntity.getUserDirectory() + File.separator + MODULE + File.separator;
            // child user found, export it
            Tracer.debug("Child user found = " + tmpExportUserName);
            this.myEngine.createWorkingDirectory(workDirName, tmpExportUserName);
            final String tmpWorkDirName = workDirName + tmpExportUserName + File.separator;
            exportDataHelper(userName, workflowNameOrWorkflowNameList, workflowType, moduleNameOrModuleNameList, tmpExportUserName, false, true, false,
              tmpWorkDirName, tmpModuleDirName, false, exportLinkedWFs, exportWFConnectorWFs, includeRepository, workflowTypeExport, tagName,
              includeRepositoryUnitTests, includeVersionHistory, includeInputOutputMessage);
          }
        }
      }
    }
    else if (includeRepository)
    {
      // export only the repository elements referenced by the exported modules and workflows
      createRepositoryReferencesExport(new File(workDirName), userName, tagName, allGlobalModuleDataToExport, exportWorkflowList,
        includeRepositoryUnitTests);
    }

    // Add additional information to the created zip
    if (tagName != null)
    {
      String tmpExportUserName;
      tmpExportUserName = (exportUserNameOrNullIfOnlyModule != null) ? exportUserNameOrNullIfOnlyModule : moduleExportUserName;
      if (null != tmpExportUserName)
      {
        // user.tag.xml
        final String tagNameComment = IBISController.getInstance().getTaggingEngine().getCommentForTag(tmpExportUserName, tagName);
        IBISUserTagsFileUtil.saveUserTagsDocument(IBISUserTags.createUserTagsDocument(tagName, tagNameComment), workDirName);
      }
      else
      {
        if (Tracer.isDebugEnabled())
        {
          Tracer.debug("exportDataHelper: tmpExportUserName == null");
        }
      }
    }

  }


  private void includeOrExcludeInputOutputMessageForXSLT(String pluginName, boolean includeInputOutputMessage, IBISPropertyHandler ph)
  {
    if (Objects.equals(pluginName, "XSLT Converter") && includeInputOutputMessage == false)
    {
      ph.setProperty("xslt.source", "");
      ph.setProperty(MapProperty.valueOf("xslt.sourceVariables", Map.of()));
      ph.setProperty("xslt.target", "");
    }
  }


  /**
   * Save the module XML of all given modules to the given module dir. All modules must be
   * given in one call as parameter.
   */
  private void writeModuleXMLToModuleDir(final String moduleDir, final Collection<GlobalModuleData> moduleTable)
  {
    if (Tracer.isDebugEnabled())
    {
      Tracer.debug("writeModuleXMLToModuleDir");
    }
    try
    {
      final IOModule ioModule = IOFactory.createIoModule();
      final IBISModuleXMLWriter ibisModuleXMLWriter = new IBISModuleXMLWriter();
      ioModule.saveModule(moduleDir, ibisModuleXMLWriter.writeModulesAsXMLByteArray(moduleTable));
    }
    catch (final Exception ex)
    {
      Tracer.error("writeModuleXMLToModuleDir: Exception ignored within writeModuleXMLAsByteArray ...", ex);
    }
  }

  /**
   * Get the module data for given module name or/and given tag name
   *
   * @param moduleName
   * @param tagName
   * @return The module data with given module name and given tag name
   */
  private GlobalModuleData getModuleData(final String moduleName, final String tagName)
  {
    GlobalModuleData tmpModuleData = null;
    if (tagName != null) // Version with tags: Get the module data for the tag name
    {
      // get only the module data for the given tag name without searching for older tagged modules
      tmpModuleData = this.myEngine.getVersionEngine().getModuleDataForTagOnly(moduleName, tagName);
    }
    else
    {
      tmpModuleData = this.myEngine.getModuleData(moduleName);
    }
    return tmpModuleData;
  }


  private static String[] splitOnAtAtAtDelimiter(final String workflowNameOrWorkflowNameList)
  {
    return workflowNameOrWorkflowNameList.split("@@@");
  }

  /**
   * Single "@": "T1@T2" -> [T1, T2].
   */
  private static String[] splitOnAtDelimiter(final String workflowType)
  {
    return workflowType.split("@");
  }

  private static boolean containsAtAtAtDelimiter(final String nameOrNameList)
  {
    return nameOrNameList.contains("@@@");
  }


  /**
   *
   * @param targetDir
   * @param userName
   * @param tagName a tag to export the data for a given version; may be null
   */
  private void createUserRepositoryExport(final File targetDir, final String userName, final String tagName)
  {
    IBISWorkspaceHandler wsh = null;
    File exportRepositoryFile = null;
    try
    {
      Tracer.debug("start repository export");
      // export as "root"
      wsh = ServerComponentRegistry.getInstance().getRepositoryHandler().loginIBIS("root");
      final IBISNode userNode = wsh.getUserNode(userName);
      final List<IBISNode> exportList = new ArrayList<>(1);
      exportList.add(userNode);
      exportRepositoryFile = wsh.exportElement(exportList, tagName);
      IBISFileHandler.copyFile(exportRepositoryFile, new File(targetDir, "Repository.zip"));
      Tracer.debug("finish repository export");
    }
    catch (final Throwable ex)
    {
      Tracer.error("Repository export failed!", ex);
    }
    finally
    {
      if (exportRepositoryFile != null)
      {
        final boolean delete = exportRepositoryFile.delete();
        if (delete == false)
        {
          Tracer.error("Unable to delete exportRepositoryFile " + exportRepositoryFile);
        }
      }
      if (null != wsh)
      {
        wsh.logoff();
      }
    }
  }

  /**
   * Unlike the user repository export, this one logs in as the requesting user. Failures are
   * rethrown as VelnonexException and abort the whole export.
   */
  private void createRepositoryReferencesExport(
      final File targetDir,
      final String userName,
      final String tagName,
      final Map<ModuleName, GlobalModuleData> globalModuleDataMap,
      final Collection<WorkflowData> workflows,
      final boolean includeUnitTests)
      throws VelnonexException
  {
    Tracer.debug("Repository references export");
    IBISWorkspaceHandler wsh = null;
    File exportRepositoryFile = null;
    try
    {
      Tracer.debug("Start of repository export");
      wsh = ServerComponentRegistry.getInstance().getRepositoryHandler().loginIBIS(userName);
      final Map<String, IBISNode> references = this.myEngine.getHelper2().getRepositoryReferences(wsh, tagName, globalModuleDataMap, workflows, includeUnitTests);

      // manually add WAR file of JS-Connector Module
      for (Map.Entry<ModuleName, GlobalModuleData> entry : globalModuleDataMap.entrySet())
      {
        String moduleName = entry.getValue().getModuleNameObject().toString();
        String pluginName = entry.getValue().getPluginName();

        if ("JS Connector".equals(pluginName))
        {
          // For a JS Connector, the repository path in "JS.repopath" is added as a reference keyed
          // by that path. A path that does not exist is logged and skipped.
          final String warFileName = ServerModules.getInstance().getModulePropertyHandler(new ModuleKey(moduleName, null))
            .getProperty("JS.repopath");
          final List<String> requestedPaths = new ArrayList<>();
          requestedPaths.add(warFileName);
          for (final String path : requestedPaths)
          {
            try
            {
              final IBISNode node = wsh.getIBISNodeByPath(path);
              references.put(warFileName, node);
            }
            catch (final PathNotFoundException e)
            {
              Tracer.error("Node not found!", e);
            }
          }
        }
      }
      exportRepositoryFile = wsh.exportElement(references.values(), tagName);
      IBISFileHandler.copyFile(exportRepositoryFile, new File(targetDir, "Repository.zip"));
      Tracer.debug("Repository export finished");
    }
    catch (final Exception ex)
    {
      Tracer.error("Repository export failed!", ex);
      throw new VelnonexException("", ex);
    }
    finally
    {
      if (exportRepositoryFile != null)
      {
        final boolean delete = exportRepositoryFile.delete();
        if (delete == false)
        {
          Tracer.error("Unable to delete exportRepositoryFile " + exportRepositoryFile);
        }
      }
      if (null != wsh)
      {
        wsh.logoff();
      }
    }
  }

  /**
   * Export all data for a user, a user group, a tab, a workflow group or a given workflow
   * or module.
   *
   * @param exportDataParams
   * @return The user, workflow and module data zipped in a temporary file
   * @throws VelnonexException
   */
  File exportData(final ExportDataParams exportDataParams)
      throws VelnonexException
  {
    final ModelChangeContext context = exportDataParams.getModelChangeContext();
    final String workflowName = exportDataParams.getWorkflowName();
    final String workflowType = exportDataParams.getWorkflowType();
    final String moduleName = exportDataParams.getModuleName();
    final String exportUserName = exportDataParams.getExportUserName();

    final boolean onlyModuleExport = exportDataParams.isOnlyModuleExport();
    final boolean completeUserExport = exportDataParams.isCompleteUserExport();
    final boolean completeUserGroupExport = exportDataParams.isCompleteUserGroupExport();
    final boolean workflowGroupExport = exportDataParams.isWorkflowGroupExport();
    final boolean exportLinkedWFs = exportDataParams.isExportLinkedWFs();
    final boolean exportWFConnectorWFs = exportDataParams.isExportWFConnectorWFs();

    final boolean isDeploy = exportDataParams.isDeploy();
    final String deployPath = exportDataParams.getDeployPath();
    final boolean includeRepository = exportDataParams.isIncludeRepository();
    final boolean includeInputOutputMessage = exportDataParams.isIncludeInputOutputMessage();
    final boolean workflowTypeExport = exportDataParams.isWorkflowTypeExport();
    final String tagName = exportDataParams.getTagName();
    final boolean includeRepositoryUnittests = exportDataParams.isIncludeRepositoryUnittests();
    final boolean includeVersionHistory = exportDataParams.isIncludeVersionHistory();

    if (Tracer.isDebugEnabled())
    {
      Tracer.debug("exportData: " + exportDataParams);
    }
    String userDirForExport;
    if (exportUserName != null)
    {
      // A group export reads from the group directory. A user that is not found, or has no
      // directory, falls back to the login user's directory.
      if (completeUserGroupExport)
      {
        userDirForExport = IBISUserEngine.getInstance().getUserGroupDirectory(exportUserName);
      }
      else
      {
        userDirForExport = IBISUserEngine.getInstance().getUserDirectory(exportUserName);
        if (StringUtil.isNotSet(userDirForExport))
        {
          // the export-user does not exist (or has no user dir which is also a failure) => simply use the login-user
          Tracer.debug("exportData: exportUser '" + exportUserName + "' does not exist or has no user dir; using login user '"
            + context.getLoginUser() + "'");
          userDirForExport = IBISUserEngine.getInstance().getDirectoryForUserOrUserGroup(context.getLoginUser());
        }
      }
    }
    else
    {
      userDirForExport = IBISUserEngine.getInstance().getDirectoryForUserOrUserGroup(context.getLoginUser());
    }
    final String moduleDirName = userDirForExport + File.separator + MODULE + File.separator;
    String workDirName;
    // Deploy: <temp>/<deployPath>/<loginUser>/export/. Otherwise: <temp>/<loginUser>/export/. Both
    // end with a separator, which the file names built later depend on.
    if (isDeploy)
    {
      workDirName = getExportWorkingDirectory(context.getLoginUser(), deployPath);
    }
    else
    {
      // create working directory for export
      this.myEngine.createWorkingDirectory(IBISController.getIBISTempDirectory(), context.getLoginUser());
      workDirName = IBISController.getIBISTempDirectory() + File.separator + context.getLoginUser() + File.separator;
      this.myEngine.createWorkingDirectory(workDirName, EXPORT);
      workDirName = workDirName + EXPORT + File.separator;
    }

    // the export is streamed into a temporary file
    ZipOutputStream zipOut = null;
    try
    {
      exportDataHelper(context.getLoginUser(), workflowName, workflowType, moduleName, exportUserName, onlyModuleExport, completeUserExport,
        completeUserGroupExport, workDirName, moduleDirName, workflowGroupExport, exportLinkedWFs, exportWFConnectorWFs, includeRepository,
        workflowTypeExport, tagName, includeRepositoryUnittests, includeVersionHistory, includeInputOutputMessage);

      // Write the content of the export directory to the output file
      final File tmpExportFile = new File(IBISController.getIBISTempDirectory(), Misc.guid() + ".exportData.tmp");
      tmpExportFile.deleteOnExit();

      zipOut = createZipOutStream(tmpExportFile);

      // write archive info to the export file
      final CallContext callContext = createCallContext(exportDataParams.getModelChangeContext());
      final ArchiveInfoWriter archiveInfoWriter = new ArchiveInfoWriter(callContext);
      // Archive info is written before the directory contents, so it comes first in the zip.
      archiveInfoWriter.write(zipOut);
      // compress the files, that are created in the export directory
      IBISFileCompressor.compressDirectory(zipOut, new File(workDirName), null, true);

      return tmpExportFile;
    }
    catch (final Exception ex)
    {
      Tracer.error("Exception caught ... ", ex);
      throw new VelnonexException("", ex);
    }
    finally
    {
      // The finally runs before the caller receives tmpExportFile, so the zip is closed and
      // complete by then. The working directory is removed on success and on failure.
      IOUtils.closeQuietly(zipOut);
      IBISFileHandler.deleteDirectoryRecursive(workDirName);
    }
  }

  /**
   * This method is called by exportData(..) to get the working directory for
   * the data extract.
   *
   * @param userName
   * @param tempPath A temporary path to which the extract is exported
   * @return The path to which the export data should be saved.
   */
  private String getExportWorkingDirectory(final String userName, final String tempPath)
  {
    this.myEngine.createWorkingDirectory(IBISController.getIBISTempDirectory(), tempPath);
    String tempDeployPath = IBISController.getIBISTempDirectory() + File.separator + tempPath;
    this.myEngine.createWorkingDirectory(tempDeployPath, userName);
    tempDeployPath = IBISController.getIBISTempDirectory() + File.separator + tempPath + File.separator + userName;
    this.myEngine.createWorkingDirectory(tempDeployPath, EXPORT);
    return tempDeployPath + File.separator + EXPORT + File.separator;
  }

  private CallContext createCallContext(final ModelChangeContext modelChangeContext)
  {
    final CallContext callContext = new CallContext();
    callContext.setUserName(modelChangeContext.getLoginUser());
    // A new random id per export.
    callContext.setOperationId(UUID.randomUUID());
    return callContext;
  }

  private ZipOutputStream createZipOutStream(final File tmpExportFile)
      throws FileNotFoundException
  {
    final OutputStream os = new FileOutputStream(tmpExportFile);
    // 32 KB buffer between the zip stream and the file.
    return new ZipOutputStream(new BufferedOutputStream(os, 32768));
  }

  private static ModelDataFacade getModelDataFacade()
  {
    return ServerComponentRegistry.getInstance().getDataFacade().getModelDataFacade();
  }


  /**
   * Raw map keyed by the WorkflowData object, with its version history as the value.
   */
  private Map addWorkflowVersionHistory(final Collection<WorkflowData> workflowTable)
  {
    final HashedMap map = new HashedMap();
    for (final WorkflowData workflowData : workflowTable)
    {
      map.put(workflowData, getModelDataFacade().getWorkflowVersionHistory(workflowData.getWorkflowNameObject()));
    }
    return map;
  }

  /**
   * Raw map keyed by the GlobalModuleData object, with its version history as the value.
   */
  private Map addModuleVersionHistory(final Collection<GlobalModuleData> moduleTable)
  {
    final HashedMap map = new HashedMap();
    for (final GlobalModuleData globalModuleData : moduleTable)
    {
      map.put(globalModuleData, getModelDataFacade().getModuleVersionHistory(globalModuleData.getModuleNameObject(), false));
    }
    return map;
  }

  /**
   * Save the version history XML to the given dir. All data must be
   * given in one call as parameter.
   *
   * @param versionDir
   * @param workflowVersionHistory
   * @param moduleVersionHistory
   */
  private void writeVersionXMLToVersionDir(final String versionDir, final Map<WorkflowData, VersionHistory> workflowVersionHistory,
      final Map<GlobalModuleData, VersionHistory> moduleVersionHistory)
  {
    if (Tracer.isDebugEnabled())
    {
      Tracer.debug("writeVersionXMLToVersionDir");
    }
    final IOVersionHistory ioVersionHistory = IOFactory.createIoVersionHistory();
    final IBISVersionHistoryXMLWriter versionDataWriter = new IBISVersionHistoryXMLWriter();
    // Workflow and module histories go into one document; workflowVersionHistory is null when
    // there was no workflow pass.
    ioVersionHistory.saveVersionHistory(versionDir, versionDataWriter.writeVersionHistoryAsXMLByteArray(workflowVersionHistory, moduleVersionHistory));
  }


  /**
   * Names of the technical modules of one workflow. The set is empty when the name is unknown.
   */
  private Set<String> getWorkflowModules(final String workflowNameOrWorkflowNameList)
  {
    final Set<String> workflowModules = new HashSet<>();
    final WorkflowData workflowData = this.myEngine.getWorkflowData(workflowNameOrWorkflowNameList);
    if (null != workflowData)
    {
      for (final WorkflowModuleData wfModuleData : workflowData.getModuleList())
      {
        if (wfModuleData.isModuleTypeTechnical())
        {
          final String wfModuleName = wfModuleData.getModuleName();
          if (!workflowModules.contains(wfModuleName))
          {
            workflowModules.add(wfModuleName);
          }
        }
      }
    }
    return workflowModules;
  }


  private String getLinkedBPDDaiagrams(final String workflowNameOrWorkflowNameList)
  {
    String linkedWorkflows = workflowNameOrWorkflowNameList;
    // Starts from the input string and appends "@@@" plus every target of a key equal to the whole
    // input. Example: "A" with A -> {B, C} gives "A@@@B@@@C" (the order follows the set). The
    // input always stays the first token, so callers still export the workflow itself.
    if (this.myEngine.getWFLinks() != null && this.myEngine.getWFLinks().getMyTWFListForBPDLinks().size() != 0)
    {
      final Hashtable<String, Set<String>> twfLinks = this.myEngine.getWFLinks().getMyTWFListForBPDLinks();
      final Enumeration<String> twfLinksIt = twfLinks.keys();
      while (twfLinksIt.hasMoreElements())
      {
        final String twfKey = twfLinksIt.nextElement();
        if (linkedWorkflows.equals(twfKey))
        {
          // the workflow links to another BPD, so this BPD must also be exported
          final Set<String> targetBpdNames = twfLinks.get(twfKey);
          for (final String targetBpdName : targetBpdNames)
          {
            linkedWorkflows = linkedWorkflows.concat("@@@" + targetBpdName);
          }
        }
      }
    }
    return linkedWorkflows;
  }

  /**
   * Checks every system resource diagram against the workflow's technical modules and returns the
   * growing "@@@" list.
   */
  private String getLinkedSDDaigrams(String linkedWorkflows, final Set<String> workflowModules)
  {
    if (this.myEngine.getWFLinks() != null && this.myEngine.getWFLinks().getMySCLinksForSystemResourceWF().size() != 0)
    {
      final Hashtable<String, Vector<String>> scLinks = this.myEngine.getWFLinks().getMySCLinksForSystemResourceWF();
      final Enumeration<String> sdNames = scLinks.keys();
      // find the system resource diagrams of the current BPD
      while (sdNames.hasMoreElements())
      {
        final String sdName = sdNames.nextElement();
        final Vector<String> scNames = scLinks.get(sdName);
        linkedWorkflows = getLinkedWorkflows(linkedWorkflows, workflowModules, sdName, scNames);

      }
    }
    return linkedWorkflows;
  }


  private String getLinkedWorkflows(String linkedWorkflows, final Set<String> workflowModules, final String sdName, final Vector<String> scNames)
  {
    for (final String linkedModule : scNames)
    {
      for (final String wfModule : workflowModules)
      {
        if (linkedModule.equalsIgnoreCase(wfModule))
        {
          // the current BPD uses this SD
          linkedWorkflows = linkedWorkflows.concat("@@@" + sdName);
        }
      }
    }
    return linkedWorkflows;
  }

}
