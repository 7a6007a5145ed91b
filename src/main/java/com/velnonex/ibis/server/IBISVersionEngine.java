/*
 * Manages version numbers and tags for modules and workflows. Creating, moving, deleting and
 * renaming tags all run through one private routine. That routine picks a target version from an
 * explicit number, a cut-off timestamp, the head or an entry in fixModuleVersions. It then edits
 * the tags in the cached version history, writes the history back through the model data facade
 * and appends one entry to each of the caller's three parallel event lists. Local test mode keeps
 * file-based versions: a version.xml index holding the last number and per-version metadata, plus
 * one version_data.xml.@@@.<n> payload file per version. The read methods resolve workflow or
 * module data for a version or a tag.
 */
package com.velnonex.ibis.server;

import com.velnonex.ibis.server.data.GlobalModuleData;
import com.velnonex.ibis.server.data.ModuleVersionData;
import com.velnonex.ibis.server.data.Version;
import com.velnonex.ibis.server.data.VersionHistory;
import com.velnonex.ibis.server.data.WorkflowData;
import com.velnonex.ibis.server.data.WorkflowGroupData;
import com.velnonex.ibis.server.data.WorkflowModuleData;
import com.velnonex.ibis.server.data.WorkflowVersionData;
import com.velnonex.ibis.server.datafacade.ModelDataFacade;
import com.velnonex.ibis.server.globalsearch.result.TagResult;
import com.velnonex.ibis.server.globalsearch.result.matcher.AbstractGlobalSearchMatcher;
import com.velnonex.ibis.server.io.IOFactory;
import com.velnonex.ibis.server.utils.CoreHelper;
import com.velnonex.ibis.server.workflow.IBISWorkflowEngine;
import com.velnonex.ibis.server.workflow.ModuleName;
import com.velnonex.ibis.server.workflow.WorkflowName;
import com.velnonex.ibis.utils.IBISFileHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.XmlUtil;
import com.velnonex.ibis.utils.formatter.TimestampValidatorUtil;
import com.velnonex.ibis.xsltext.Formatter;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;
import java.util.stream.Collectors;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;

/**
 * Apart from its two engine references it holds no state: every version history lives in the model
 * data facade caches, so each call reads and writes those caches.
 */
public class IBISVersionEngine implements Serializable {

  private static final long serialVersionUID = 1L;

  private static final IBISTracer Tracer = IBISTracer.getTracer(IBISVersionEngine.class);

  /**
   * Set on the data object before the first local-test version is written. It matches the number
   * getNewVersionString yields for a fresh version.xml whose LastVersion is 0.
   */
  public static final String INITIAL_VERSION_NUMBER = "1";

  /**
   * Marks the newest version. An empty module version inside a workflow is treated as this value,
   * and a fixModuleVersions entry equal to it (in any case) is ignored when tagging.
   */
  public static final String VERSION_HEAD = "head";

  /**
   * Joins a file name and a version number, e.g. version_data.xml.@@@.3 or billing.xml.@@@.3 in
   * local test mode.
   */
  public static final String VERSION_SEPARATOR = ".@@@.";

  public static final String VERSION_SEPARATOR_HEAD = ".@@@." + VERSION_HEAD;

  public static final String VERSION_XML_FILENAME = "version.xml";

  public static final String VERSION_DATA_XML_FILENAME = "version_data.xml";

  private static final String VERSION_TAG_NAME_SEPARATOR = "@@@";
  /**
   * Label fragment for the debug traces that show which history, attic or main, a module tag
   * operation chose.
   */
  public static final String IS_MODULE_IN_ATTIC = ", isModuleInAttic=";


  /**
   * Source of current module data; getModuleDataForTagInternal checks it first and uses it as the
   * head fallback.
   */
  private final IBISWorkflowEngine myWorkflowEngine;

  /**
   * Exposed through the getter and setter; the setter lets it be replaced after construction,
   * which is why the field is not final.
   */
  private IBISTaggingEngine myTaggingEngine;

  public IBISVersionEngine(IBISWorkflowEngine workflowEngine, IBISTaggingEngine taggingEngine) {
    myWorkflowEngine = workflowEngine;
    myTaggingEngine = taggingEngine;
  }

  public void setTaggingEngine(IBISTaggingEngine taggingEngine) {
    myTaggingEngine = taggingEngine;
  }

  public IBISTaggingEngine getTaggingEngine() {
    return myTaggingEngine;
  }

  /**
   * Writes the first local-test version of a single workflow into userDir/workflow/<lowercase
   * name>/<run id>. The group table stays empty when no group is given.
   */
  public void createNewWorkflowVersionForLocalTestMode(String user, String userDir, String localTestModeRunIdentifier, WorkflowData workflowData, WorkflowGroupData workflowGroupData) {

    if (Tracer.isDebugEnabled()) {
      Tracer.debug("createNewWorkflowVersionForLocalTestMode(... localTestModeRunIdentifier=" + localTestModeRunIdentifier + " ...)");
    }

    String workflowName = workflowData.getWorkflowName();

    // Changes the caller's object in place, so after this call it reports version 1.
    workflowData.setVersion(INITIAL_VERSION_NUMBER);
    Hashtable<String, WorkflowData> versionWorkflowTable = new Hashtable<String, WorkflowData>();
    Hashtable<String, WorkflowGroupData> versionWorkflowGroupTable = new Hashtable<String, WorkflowGroupData>();

    // Both tables are keyed by the lowercased name and hold at most one entry here.
    versionWorkflowTable.put(workflowName.toLowerCase(), workflowData);
    if (workflowGroupData != null) {
      versionWorkflowGroupTable.put(workflowGroupData.getWorkflowGroupName().toLowerCase(), workflowGroupData);
    } else {
      if (Tracer.isDebugEnabled()) {
        Tracer.debug("createNewWorkflowVersionForLocalTestMode ... workflowGroupData==null");
      }
    }

    // Only this parent directory is made here, and File.mkdir creates just the last path segment.
    // The run directory beneath it is created by addNewWorkflowVersionForLocalTestMode when
    // absent.
    String versionDirParent = userDir + File.separator + "workflow" + File.separator + workflowName.toLowerCase();
    File versionDirParentFile = new File(versionDirParent);
    if (!versionDirParentFile.exists()) {
      versionDirParentFile.mkdir();
    }

    String versionDirName = versionDirParent + File.separator + localTestModeRunIdentifier;

    // The same user goes in as owner and as check-in user, with a fixed comment; the returned
    // version number is discarded.
    addNewWorkflowVersionForLocalTestMode(
        user,
        user,
        "Initial Version",
        versionDirName,
        IBISWorkflowEngine.writeWorkflowAsXMLByteArray(versionWorkflowTable, versionWorkflowGroupTable));
  }

  /**
   * Module counterpart of createNewWorkflowVersionForLocalTestMode, writing under
   * userDir/module/<lowercase name>/<run id>. moduleDirName is the directory the module's own XML
   * file is copied from.
   */
  public void createNewModuleVersionForLocalTestMode(
      String user,
      String userDir,
      String localTestModeRunIdentifier,
      GlobalModuleData moduleData,
      String moduleDirName) {

    if (Tracer.isDebugEnabled()) {
      Tracer.debug("createNewModuleVersionForLocalTestMode(... localTestModeRunIdentifier=" + localTestModeRunIdentifier + " ...)");
    }

    String moduleName = moduleData.getModuleName();

    // Changes the caller's module data in place to version 1 before it is serialised.
    moduleData.setVersion(INITIAL_VERSION_NUMBER);
    Hashtable<String, GlobalModuleData> versionModuleTable = new Hashtable<String, GlobalModuleData>();
    versionModuleTable.put(moduleName.toLowerCase(), moduleData);
    String versionDirParent = userDir + File.separator + "module" + File.separator + moduleName.toLowerCase();
    File versionDirParentFile = new File(versionDirParent);
    if (!versionDirParentFile.exists()) {
      versionDirParentFile.mkdir();
    }
    String versionDirName = versionDirParent + File.separator + localTestModeRunIdentifier;

    // Failures, including any raised while serialising the module table, are logged as a warning
    // here and not passed on to the caller.
    try {

      addNewModuleVersionForLocalTestMode(
          user,
          user,
          "Initial Version",
          versionDirName,
          IBISWorkflowEngine.writeModuleXMLAsByteArray(versionModuleTable),
          moduleData.getModuleName(),
          moduleDirName,
          moduleData.getPluginName());
    } catch (Exception ex) {
      Tracer.warn("addNewModuleVersionForLocalTestMode", ex);
    }
  }

  /**
   * Removes tagName from the object's versions. No version number is passed, so every version in
   * the chosen history that carries the tag loses it. For modules that have an attic history, the
   * tag is first looked up there to choose the history, as tagVersion does. removeFlag only
   * selects the Remove or Delete suffix of the event entry.
   */
  public void deleteTag(
      String tagName,
      boolean isModule,
      String objectName,
      String userName,
      Vector<String> eventTypeList,
      Vector<String> eventObjectNameList,
      Vector<String> eventUserNameList,
      boolean removeFlag) {

    if (Tracer.isDebugEnabled()) {
      Tracer.debug("deleteTag(tagName=" + tagName + ", objectName=" + objectName + ", userName=" + userName + ", removeFlag=" + removeFlag + ")");
    }

    tagVersion(
        objectName,
        isModule,
        tagName,
        false,
        null,
        null,
        true,
        userName,
        eventTypeList,
        eventObjectNameList,
        eventUserNameList,
        removeFlag,
        false,
        null,
        false,
        null);

  }

  /**
   * Searches for the tags matching the given matcher in the version history of the given object.
   */
  public List<TagResult> searchAndSetTags(AbstractGlobalSearchMatcher tagName, boolean isModule, String objectName, String userName) {
    if (Tracer.isDebugEnabled()) {
      Tracer.debug("searchAndSetTags : objectName=" + objectName + ", isModule=" + isModule + ", tagName=" + tagName.toString());
    }

    // Both name objects are built from the same string; only the one matching isModule is read.
    ModuleName moduleName = new ModuleName(objectName);
    WorkflowName workflowName = new WorkflowName(objectName);
    VersionHistory versionHistory;
    // For modules only the main history is searched, never the attic one.
    if (isModule) {
      versionHistory = IBISCore.getAACModelDataFacade().getModuleVersionHistory(moduleName, false);
    } else {
      versionHistory = IBISCore.getAACModelDataFacade().getWorkflowVersionHistory(workflowName);
    }

    // An absent history is only traced; getTagsFromVersionHistory turns null into an empty list.
    if (versionHistory == null) {
      if (Tracer.isDebugEnabled()) {
        Tracer.debug("searchAndSetTags: objectName does not exist in versionHistory cache, internal error");
      }
    }

    return getTagsFromVersionHistory(tagName, isModule, userName, moduleName, workflowName, versionHistory);
  }

  /**
   * Walks every version and every tag in history order and emits one result per match, so a tag
   * set on two versions gives two results.
   */
  private List<TagResult> getTagsFromVersionHistory(AbstractGlobalSearchMatcher tagName, boolean isModule, String userName, ModuleName moduleName,
      WorkflowName workflowName,
      VersionHistory versionHistory) {
    List<TagResult> tagResultList = new ArrayList<TagResult>();
    if (null != versionHistory) {
      List<Version> versions = versionHistory.getVersions();
      for (Version version : versions) {
        List<String> tags = version.getTags();

        for (String tag : tags) {
          if (tagName.match(tag)) {
            TagResult tagResult = getTagResult(isModule, userName, moduleName, workflowName, version, tag);
            tagResultList.add(tagResult);
          }

        }

      }

    }
    return tagResultList;
  }

  /**
   * Chooses the label Module or Workflow and the matching name. The user name is passed through
   * unchanged and the last TagResult field is left empty.
   */
  private TagResult getTagResult(boolean isModule, String userName, ModuleName moduleName, WorkflowName workflowName, Version version, String tag) {
    return isModule ? getModuleOrWorkflowTypeTagResult(userName, moduleName.getName(), version.getVersion(), tag, "Module")
        : getModuleOrWorkflowTypeTagResult(userName, workflowName.getName(), version.getVersion(), tag, "Workflow");
  }

  private TagResult getModuleOrWorkflowTypeTagResult(String userName, String name, String version, String tag, String objectType) {
    return new TagResult(tag, objectType, userName, version, name, "");
  }

  /**
   * Renames tagName to newTagName on every version that carries it. No version number is passed,
   * so tagVersion only uses the tag to choose the attic history for modules. The event suffix is
   * always the new name plus Rename, whatever removeFlag holds.
   */
  public void renameTag(
      String tagName,
      boolean isModule,
      String objectName,
      String userName,
      Vector<String> eventTypeList,
      Vector<String> eventObjectNameList,
      Vector<String> eventUserNameList,
      boolean removeFlag,
      String newTagName) {

    if (Tracer.isDebugEnabled()) {
      Tracer.debug("renameTag(tagName=" + tagName + ", objectName=" + objectName + ", userName=" + userName + ", removeFlag=" + removeFlag + ")");
    }

    tagVersion(
        objectName,
        isModule,
        tagName,
        false,
        null,
        null,
        false,
        userName,
        eventTypeList,
        eventObjectNameList,
        eventUserNameList,
        removeFlag,
        false,
        null,
        true,
        newTagName);

  }

  /**
   * This method tags a workflow version. If the keepExistingModuleTags parameter is false then
   * the module version and tag is remembered in the alreadyTaggedModulesToVersionMap parameter.
   *
   * @param alreadyTaggedModulesToVersionMap only needed if <code>keepExistingModuleTags</code> is <code>false</code>, will be altered by the method!
   * @return the tagDate
   */
  public String tagWorkflowVersion(
      WorkflowName workflowName,
      String tagName,
      boolean tagHeadVersion,
      String tagDateVersion,
      String tagVersion,
      String userName,
      Hashtable<String, String> alreadyTaggedModulesToVersionMap,
      List<String> moduleObjectList,
      List<String> eventTypeList,
      List<String> eventWorkflowNameVersionTagList,
      List<String> eventUserNameList,
      boolean keepExistingModuleTags,
      boolean removeFlag,
      boolean renameTag) {

    String tagDate = null;

    // Returns the version that now carries the tag. ###DATE_<millis> is appended only when an
    // explicit tagVersion was passed. The result is null when no version received or already held
    // the tag, or when an error occurred.
    String tagVersionAndDate = tagVersion(
        workflowName.getName(),
        false, // isModule
        tagName,
        tagHeadVersion,
        tagDateVersion,
        tagVersion,
        false, // deleteTag
        userName,
        eventTypeList,
        eventWorkflowNameVersionTagList,
        eventUserNameList,
        removeFlag,
        false,
        null,
        false,
        null);

    if (tagVersionAndDate == null) {

      if (Tracer.isDebugEnabled()) {
        Tracer.debug("tagWorkflowVersion: nothing to do, tagVersionAndDate is null");
      }
      return null;
    }

    // Splits off the date suffix, whose marker is 8 characters long. Example: 3###DATE_123456
    // gives version 3 and tagDate 123456, while a plain 3 leaves tagDate null.
    int index = tagVersionAndDate.indexOf("###DATE_");
    if (index != -1) {
      tagDate = tagVersionAndDate.substring(index + 8, tagVersionAndDate.length());
      tagVersionAndDate = tagVersionAndDate.substring(0, index);
    }

    if (Tracer.isDebugEnabled()) {
      Tracer.debug("tagWorkflowVersion: tagVersion=" + tagVersionAndDate + ", tagDate=" + tagDate);
    }

    // Collects the technical modules of the tagged workflow version. The map and list are only
    // added to here, never cleared, so passing the same ones for several workflows records each
    // module once.
    if (!keepExistingModuleTags) {

      WorkflowVersionData wfVersionData = IBISCore.getAACModelDataFacade().getWorkflowVersionData(workflowName, tagVersionAndDate);

      // now iterate through the list of modules used in the workflow
      if ((wfVersionData != null) && (wfVersionData.getWorkflowData() != null)) {

        WorkflowData workflowData = wfVersionData.getWorkflowData();
        for (WorkflowModuleData moduleData : workflowData.getModuleList()) {
          // Only modules whose type is technical, compared in any case, are collected.
          if (moduleData.getWorkflowModuleType().equalsIgnoreCase("technical")) {
            String version = moduleData.getVersion();
            // A module without a pinned version in the workflow is treated as head.
            if (version.equals("")) {
              version = VERSION_HEAD;
            }
            String moduleName = moduleData.getModuleName();
            if (!version.equalsIgnoreCase(VERSION_HEAD)) {
              if (Tracer.isDebugEnabled()) {
                Tracer.debug("tagWorkflowVersion: found module version " + version + " for " + moduleName);
              }
            }
            // The first sighting records the version and lists the module name once. Later
            // sightings never downgrade to head: a concrete version replaces only a recorded head
            // or empty value. Example: head from one workflow, then 3, then 5 leaves 3. Keys are
            // compared case-sensitively.
            if (alreadyTaggedModulesToVersionMap.get(moduleName) == null) {
              alreadyTaggedModulesToVersionMap.put(moduleName, version);
              moduleObjectList.add(moduleName); // save object only if needed
            } else {
              if (version.equalsIgnoreCase(VERSION_HEAD)) {
                continue;
              } else {
                String oldVersion = alreadyTaggedModulesToVersionMap.get(moduleName);
                if (oldVersion.equalsIgnoreCase(VERSION_HEAD) || oldVersion.equals("")) {
                  alreadyTaggedModulesToVersionMap.put(moduleName, version);
                }
              }
            }
          }
        }
      } else {
        Tracer.warn("tagWorkflowVersion: workflowVersionData is null/empty, invalid workflow model");
      }
    }

    return tagDate;
  }

  /**
   * Tags one module version chosen by tagVersion, a cut-off date, the head flag or
   * fixModuleVersions, in the precedence set out in tagVersion. moduleFromAttic only selects which
   * history is read first, because the module branch of tagVersion then picks main or attic again
   * by version number.
   */
  public void tagModuleVersion(
      String moduleName,
      String tagName,
      boolean tagHeadVersion,
      String tagDateVersion,
      String tagVersion,
      String userName,
      List<String> eventTypeList,
      List<String> eventModuleNameList,
      List<String> eventUserNameList,
      boolean removeFlag,
      boolean moduleFromAttic,
      Hashtable<String, String> fixModuleVersions) {

    tagVersion(
        moduleName,
        true, // isModule
        tagName,
        tagHeadVersion,
        tagDateVersion,
        tagVersion,
        false, // deleteTag
        userName,
        eventTypeList,
        eventModuleNameList,
        eventUserNameList,
        removeFlag,
        moduleFromAttic,
        fixModuleVersions,
        false, // renameTag
        null);
  }

  /**
   * Tags, deletes or renames a tag on a module or workflow version.
   *
   * @return the tagged version, followed by "###DATE_" and its check-in date if a tag version was given
   */
  private String tagVersion(
      String objectName,
      boolean isModule,
      String tagName,
      boolean tagHeadVersion,
      String tagDateVersion,
      String tagVersion,
      boolean deleteTag,
      String userName,
      List<String> eventTypeList,
      List<String> eventObjectNameList,
      List<String> eventUserNameList,
      boolean removeFlag,
      boolean moduleFromAttic,
      Hashtable<String, String> fixModuleVersions,
      boolean renameTag,
      String newTagName) {

    if (Tracer.isDebugEnabled()) {
      Tracer.debug("tagVersion(objectName=" + objectName + ", isModule=" + isModule + ", tagName=" + tagName + ", tagHeadVersion=" + tagHeadVersion +
          ", tagDateVersion=" + tagDateVersion + ", tagVersion=" + tagVersion + ", deleteTag=" + deleteTag + ", moduleFromAttic=" + moduleFromAttic + ")");
    }

    // Both names come from objectName; only the one matching isModule is used below.
    ModuleName moduleName = new ModuleName(objectName);
    WorkflowName workflowName = new WorkflowName(objectName);
    VersionHistory versionHistory;
    if (isModule) {
      // This first lookup feeds the null check, the date scan and the head version. For modules
      // the history is chosen again further down.
      versionHistory = IBISCore.getAACModelDataFacade().getModuleVersionHistory(moduleName, moduleFromAttic);
    } else {
      versionHistory = IBISCore.getAACModelDataFacade().getWorkflowVersionHistory(workflowName);
    }

    // With no history nothing can be tagged; tagWorkflowVersion reads the null as nothing done.
    if (versionHistory == null) {
      if (Tracer.isDebugEnabled()) {
        Tracer.debug("tagVersion: objectName does not exist in versionHistory cache, internal error");
      }
      return null;
    }

    String returnValue = null;

    try {

      // Captured before tagVersion is reassigned. The ###DATE_ suffix is therefore added only when
      // the caller passed an explicit version, not when the version came from a date, the head or
      // fixModuleVersions.
      boolean tagVersionFlag = (tagVersion != null);
      String lastVersion = versionHistory.getLastVersion();
      // A cut-off in epoch milliseconds selects the last version, in history order, whose check-in
      // time is at or before it; versions without a number are skipped. Example: versions 1, 2, 3
      // checked in at 100, 200, 300 ms with a cut-off of 250 select 2. An unparsable number throws
      // and ends in the catch below.
      if (tagDateVersion != null) {
        long tagDateVersionLong = Long.valueOf(tagDateVersion);
        for (Version version : versionHistory.getVersions()) {
          String numberVersion = version.getVersion();
          if (StringUtil.isSet(numberVersion)) {

            String dateString = version.getCheckInDateTime();
            String tmpVersionDate = Formatter.getMilliSecondsSince1970(dateString, "dd.MM.yyyy HH:mm:ss");
            long tmpVersionDateLong = Long.valueOf(tmpVersionDate);
            if (tmpVersionDateLong <= tagDateVersionLong) {
              tagVersion = numberVersion;
            }
          }
        }
      }

      // Precedence of the target: the head flag overrides an explicit or date-derived version. A
      // fixModuleVersions entry that is set and not head overrides both.
      if (tagHeadVersion) {
        tagVersion = lastVersion;
      }

      // Looked up by objectName exactly as given, so the map keys must match its case.
      if (fixModuleVersions != null) {
        String fixVersion = fixModuleVersions.get(objectName);
        if (StringUtil.isSet(fixVersion) && !fixVersion.equalsIgnoreCase(VERSION_HEAD)) {
          if (Tracer.isDebugEnabled()) {
            Tracer.debug("tagVersion: use fix module version " + fixVersion);
          }
          tagVersion = fixVersion;
        }
      }

      if (Tracer.isDebugEnabled()) {
        Tracer.debug("tagVersion: set tag to object version=" + tagVersion);
      }
      boolean isModuleInAttic = false;

      // For modules the history is chosen again. The attic history is used only when the target
      // version number appears in it; otherwise the main history is used, even if the first lookup
      // read the attic.
      if (isModule) {
        VersionHistory versionHistoryMain = IBISCore.getAACModelDataFacade().getModuleVersionHistory(moduleName, false);
        VersionHistory versionHistoryAttic = IBISCore.getAACModelDataFacade().getAtticModuleVersionHistory(moduleName);

        if (versionHistoryAttic != null) {

          // If we try to remove a tag from an attic module it may originate from a version which is from attic too
          List<String> versionsAttic = versionHistoryAttic.getVersions().stream().map(Version::getVersion).collect(Collectors.toList());

          //If we are renaming a tag or we are deleting a tag and tagversion is null
          if ((renameTag || deleteTag) && (tagVersion == null)) {

            // search for the tagVersion in the attic versionhistory via tag in all versions and assign to tagVersion
            Version versionContainingTag = versionHistoryAttic.getVersions().stream().filter(v -> v.getTags().contains(tagName)).findFirst().orElse(null);
            if (versionContainingTag != null) {

              tagVersion = versionContainingTag.getVersion();
              if (Tracer.isDebugEnabled()) {
                Tracer.debug("tagVersion=" + tagVersion + "RenameTag" + renameTag + "deleteTag " + deleteTag);
              }
            }
          }

          // Example: with attic versions 1 and 2, a target of 2 selects the attic history, while a
          // target of 5 or null selects the main history.
          if ((tagVersion != null) && versionsAttic.contains(tagVersion)) {
            versionHistory = versionHistoryAttic;
            isModuleInAttic = true;
            if (Tracer.isDebugEnabled()) {
              Tracer.debug("versionHistoryAttic=" + versionHistoryAttic + IS_MODULE_IN_ATTIC + isModuleInAttic);
            }
          } else {
            versionHistory = versionHistoryMain;
            isModuleInAttic = false;
            if (Tracer.isDebugEnabled()) {
              Tracer.debug("versionHistoryMain=" + versionHistoryMain + IS_MODULE_IN_ATTIC + isModuleInAttic);
            }
          }
        } else {
          versionHistory = versionHistoryMain;
          isModuleInAttic = false;
          if (Tracer.isDebugEnabled()) {
            Tracer.debug("versionHistoryMain=" + versionHistoryMain + IS_MODULE_IN_ATTIC + isModuleInAttic);
          }
        }
      }

      boolean tagWasChanged = false;
      String eventType = null;
      String taggedVersion = null;

      // One pass over all versions. In plain tagging mode, every version other than the target
      // that carries tagName loses it, so the tag ends on at most one version, and the target
      // gains it if it lacks it.
      for (Version version : versionHistory.getVersions()) {

        String numberVersion = version.getVersion();

        List<String> tags = version.getTags();

        if ((tags != null) && !tags.isEmpty()) {
          boolean tagAlreadySet = false;

          for (String tmpTagName : tags) {
            if (tagName.equals(tmpTagName)) {

              // Delete removes the tag wherever it is found. The event is ObjectDeletion, and
              // taggedVersion ends as the last version that carried the tag.
              if (deleteTag) {

                version.removeTag(tmpTagName);

                tagWasChanged = true;
                if (eventType == null) {
                  eventType = "ObjectDeletion";
                }
                taggedVersion = numberVersion;
              } else if (!renameTag) {
                if (!numberVersion.equalsIgnoreCase(tagVersion)) {

                  version.removeTag(tmpTagName);

                  tagWasChanged = true;
                  eventType = "ObjectModification";
                  if (taggedVersion == null) {
                    taggedVersion = numberVersion;
                  }
                } else {

                  // The target already had the tag: nothing is added, but the return value is
                  // still built so the caller learns the version.
                  tagAlreadySet = true;
                  returnValue = buildReturnValueForTagVersion(numberVersion, tagVersionFlag, null, version);
                }
              }
              // Rename swaps the name in place on each version carrying it; renameTag also skips
              // the plain tagging branch above.
              if (renameTag) {

                version.removeTag(tmpTagName);
                version.addTag(newTagName);

                if (taggedVersion == null) {
                  taggedVersion = numberVersion;
                }

                eventType = "ObjectModification";
                tagWasChanged = true;
              }

            }
          }

          // A target lacking the tag gains it here. An event type set earlier in the pass is kept;
          // otherwise the event is ObjectCreation.
          if (numberVersion.equalsIgnoreCase(tagVersion) && !tagAlreadySet && !deleteTag && !renameTag) {

            version.addTag(tagName);

            tagWasChanged = true;
            if (eventType == null) {
              eventType = "ObjectCreation";
            }
            returnValue = buildReturnValueForTagVersion(numberVersion, tagVersionFlag, null, version);
            taggedVersion = numberVersion;
          }
        } else {
          // A version with no tags gets the tag when it is the target and the call is not a
          // delete.
          if (numberVersion.equalsIgnoreCase(tagVersion) && !deleteTag) {

            version.addTag(tagName);

            tagWasChanged = true;
            if (eventType == null) {
              eventType = "ObjectCreation";
            }
            taggedVersion = numberVersion;
            returnValue = buildReturnValueForTagVersion(numberVersion, tagVersionFlag, null, version);
          }
        }
      }

      // Histories are written back only when something changed, into the cache they came from:
      // attic, main module or workflow.
      if (tagWasChanged) {

        if (isModule) {

          if (isModuleInAttic) {

            if (Tracer.isDebugEnabled()) {
              Tracer.debug("Writing into to the attic history cache....");
            }
            ServerComponentRegistry.getInstance().getDataFacade().getModelDataFacade().setAtticModuleVersionHistory(moduleName, versionHistory);
          } else {

            if (Tracer.isDebugEnabled()) {
              Tracer.debug("Writing into to the main history cache....");
            }
            ServerComponentRegistry.getInstance().getDataFacade().getModelDataFacade().setModuleVersionHistory(moduleName, versionHistory);
          }
        } else {
          ServerComponentRegistry.getInstance().getDataFacade().getModelDataFacade().setWorkflowVersionHistory(workflowName, versionHistory);
        }

        // Example entry for a delete: orders@@@4@@@REL@@@Delete; for a rename to REL2:
        // orders@@@4@@@REL@@@REL2@@@Rename.
        String tmpToolsetFlag = "";
        if (renameTag) {
          tmpToolsetFlag = VERSION_TAG_NAME_SEPARATOR + newTagName + VERSION_TAG_NAME_SEPARATOR + "Rename";
        } else {
          tmpToolsetFlag = removeFlag ? VERSION_TAG_NAME_SEPARATOR + "Remove" : VERSION_TAG_NAME_SEPARATOR + "Delete";
        }

        // Changes to attic histories are saved but add no event entries. The three lists grow in
        // step, one item each per change.
        if (!isModuleInAttic) {
          eventTypeList.add(eventType);
          eventObjectNameList.add(objectName + VERSION_TAG_NAME_SEPARATOR + taggedVersion + VERSION_TAG_NAME_SEPARATOR + tagName + tmpToolsetFlag);
          eventUserNameList.add(userName);
        }
      }

    } catch (Exception ex) {
      // Any failure, including unparsable numbers or dates, is logged and swallowed; returnValue
      // keeps whatever was set before the failure.
      Tracer.error("\n\nException ignored ...\n\n", ex);
    }

    return returnValue;
  }

  /**
   * Returns the version number, plus ###DATE_ and the epoch milliseconds of its check-in time when
   * tagVersionFlag is set. Every call here passes a null node, so the date comes from the Version;
   * the node branch would read a DateTime child instead. Both dates use the pattern dd.MM.yyyy
   * HH:mm:ss.
   */
  private String buildReturnValueForTagVersion(String numberVersion, boolean tagVersionFlag, Element node, Version version) throws VelnonexException {

    String returnValue = numberVersion;

    if (tagVersionFlag) {

      if (node != null) {
        Element dateNode = node.element("DateTime");
        if (dateNode != null) {
          String dateString = dateNode.getText();
          returnValue += "###DATE_" + Formatter.getMilliSecondsSince1970(dateString, "dd.MM.yyyy HH:mm:ss");
        } else {
          if (Tracer.isDebugEnabled()) {
            Tracer.debug("buildReturnValueForTagVersion: dateNode==null");
          }
        }
      } else if (version != null) {
        String dateString = version.getCheckInDateTime();
        returnValue += "###DATE_" + Formatter.getMilliSecondsSince1970(dateString, "dd.MM.yyyy HH:mm:ss");
      }
    }

    return (returnValue);
  }

  /**
   * Appends one version to a local-test version directory and returns its number, or an empty
   * string when version.xml cannot be parsed. LastVersion is raised by one, and a Version entry
   * with number, check-in user, comment and timestamp is added to version.xml. The payload goes
   * into version_data.xml.@@@.<n>. Example: a new directory starts at 0, so the first call writes
   * version 1.
   */
  public String addNewWorkflowVersionForLocalTestMode(
      String userName,
      String checkinUserName,
      String comment,
      String versionDirName,
      byte[] versionXMLDataAsByteArray) {

    if (Tracer.isDebugEnabled()) {
      Tracer.debug("addNewVersion(userName=" + userName + ", checkinUserName=" + checkinUserName + ", comment=" + comment + ", versionDirName=" + versionDirName + ")");
    }

    String versionFileDirName = versionDirName + File.separator + VERSION_XML_FILENAME;
    File versionDirFile = new File(versionDirName);
    if (!versionDirFile.exists()) {
      if (Tracer.isDebugEnabled()) {
        Tracer.debug("versionDirName " + versionDirName + " does not exist, creating it...");
      }

      CoreHelper.createDirectory(versionDirName);
    }

    // An absent index file is seeded with LastVersion 0 before it is parsed.
    File versionFile = new File(versionDirName, VERSION_XML_FILENAME);
    if (!versionFile.exists()) {
      initializeVersionFileForLocalTestMode(versionFileDirName);
    }

    Document versionDocument;
    try {
      versionDocument = XmlUtil.getDocumentThrowing(versionFileDirName);
    } catch (VelnonexException e) {
      Tracer.error("error parsing version xml " + versionFileDirName, e);
      return "";
    }

    Document versionDataDocument = DocumentHelper.createDocument();
    versionDataDocument.addElement("IBISVersionData").addAttribute("version", "5.3");

    Element lastVersionElement = versionDocument.getRootElement().element("LastVersion");
    String lastVersionString = lastVersionElement.getText();

    String newVersionString = getNewVersionString(lastVersionString);

    if (Tracer.isDebugEnabled()) {
      Tracer.debug("lastVersionString=" + lastVersionString + ", newVersionString=" + newVersionString);
    }

    lastVersionElement.setText(newVersionString);

    Element versionNode = versionDocument.getRootElement().addElement("Version");

    Element versionNodeData = versionDataDocument.getRootElement().addElement("Version");

    versionNode.addElement("Number").addText(newVersionString);
    versionNodeData.addElement("Number").addText(newVersionString);

    // The explicit check-in user wins and the owner name is the fallback; with neither set, no
    // CheckinUser element is written.
    if (StringUtil.isNotSet(checkinUserName)) {
      if (StringUtil.isSet(userName)) {
        versionNode.addElement("CheckinUser").addText(userName);
      }
    } else {
      versionNode.addElement("CheckinUser").addText(checkinUserName);
    }

    versionNode.addElement("CheckinComment").addText(comment);
    versionNode.addElement("DateTime").addText(TimestampValidatorUtil.getDateFormatted(new Date()));

    try {
      // The payload document's root is detached and placed in the data file's Version element,
      // after Number.
      versionNodeData.add(XmlUtil.getDocument(versionXMLDataAsByteArray).getRootElement().detach());

      // version.xml is saved before the data file. Errors from parsing the payload or from either
      // save are logged and not rethrown, and the new number is still returned.
      saveFileForLocalTestMode(versionDocument, versionFileDirName);
      String versionDataFileDirName = versionDirName + File.separator + VERSION_DATA_XML_FILENAME + VERSION_SEPARATOR + newVersionString;

      saveFileForLocalTestMode(versionDataDocument, versionDataFileDirName);
    } catch (Exception ex) {
      Tracer.error("\n\nException ignored ...\n\n", ex);
    }

    return newVersionString;
  }

  /**
   * Follows the same steps as addNewWorkflowVersionForLocalTestMode, then copies the module's own
   * XML file from moduleDirName into the version directory twice.
   */
  public String addNewModuleVersionForLocalTestMode(
      String userName,
      String checkinUserName,
      String comment,
      String versionDirName,
      byte[] versionXMLDataAsByteArray,
      String moduleName,
      String moduleDirName,
      String pluginName) {

    if (Tracer.isDebugEnabled()) {
      Tracer.debug("addNewVersion(userName=" + userName + ", checkinUserName=" + checkinUserName + ", comment=" + comment + ", versionDirName=" + versionDirName +
          ", moduleName=" + moduleName + ", moduleDirName=" + moduleDirName + ", pluginName=" + pluginName + ")");
    }

    String versionFileDirName = versionDirName + File.separator + VERSION_XML_FILENAME;
    File versionDirFile = new File(versionDirName);
    if (!versionDirFile.exists()) {
      if (Tracer.isDebugEnabled()) {
        Tracer.debug("versionDirName " + versionDirName + " does not exist, creating it...");
      }

      CoreHelper.createDirectory(versionDirName);
    }

    File versionFile = new File(versionDirName, VERSION_XML_FILENAME);
    if (!versionFile.exists()) {
      initializeVersionFileForLocalTestMode(versionFileDirName);
    }

    Document versionDocument;
    try {
      versionDocument = XmlUtil.getDocumentThrowing(versionFileDirName);
    } catch (VelnonexException e) {
      Tracer.error("error parsing version xml " + versionFileDirName, e);
      return "";
    }

    Document versionDataDocument = DocumentHelper.createDocument();
    versionDataDocument.addElement("IBISVersionData").addAttribute("version", "5.3");

    Element lastVersionElement = versionDocument.getRootElement().element("LastVersion");
    String lastVersionString = lastVersionElement.getText();

    String newVersionString = getNewVersionString(lastVersionString);

    if (Tracer.isDebugEnabled()) {
      Tracer.debug("lastVersionString=" + lastVersionString + ", newVersionString=" + newVersionString);
    }

    lastVersionElement.setText(newVersionString);

    Element versionNode = versionDocument.getRootElement().addElement("Version");

    Element versionNodeData = versionDataDocument.getRootElement().addElement("Version");

    versionNode.addElement("Number").addText(newVersionString);
    versionNodeData.addElement("Number").addText(newVersionString);

    if (StringUtil.isNotSet(checkinUserName)) {
      if (StringUtil.isSet(userName)) {
        versionNode.addElement("CheckinUser").addText(userName);
      }
    } else {
      versionNode.addElement("CheckinUser").addText(checkinUserName);
    }

    versionNode.addElement("CheckinComment").addText(comment);
    versionNode.addElement("DateTime").addText(TimestampValidatorUtil.getDateFormatted(new Date()));

    try {
      versionNodeData.add(XmlUtil.getDocument(versionXMLDataAsByteArray).getRootElement().detach());

      saveFileForLocalTestMode(versionDocument, versionFileDirName);
      String versionDataFileDirName = versionDirName + File.separator + VERSION_DATA_XML_FILENAME + VERSION_SEPARATOR + newVersionString;

      saveFileForLocalTestMode(versionDataDocument, versionDataFileDirName);
      // An empty source suffix reads the unversioned file. The first copy stores it under the
      // version suffix, e.g. billing.xml.@@@.3, and the second as plain billing.xml, so each call
      // refreshes the plain copy.
      String sourceVersionString = "";
      copyModulePropertyFilesForLocalTestMode(
          moduleName,
          moduleDirName + File.separator,
          versionDirName + File.separator,
          sourceVersionString,
          VERSION_SEPARATOR + newVersionString);
      copyModulePropertyFilesForLocalTestMode(
          moduleName,
          moduleDirName + File.separator,
          versionDirName + File.separator,
          sourceVersionString,
          "");

    } catch (Exception ex) {
      Tracer.error("\n\nException ignored ...\n\n", ex);
    }

    return newVersionString;
  }

  /**
   * Copies <module>.xml plus sourceVersionString to the lowercased target name plus
   * targetVersionString. The lowercased source name is tried first, then the name as given. If
   * neither exists, nothing is copied and no error is raised.
   */
  private void copyModulePropertyFilesForLocalTestMode(String moduleName, String sourceDir, String targetDir, String sourceVersionString, String targetVersionString)
      throws VelnonexException, IOException {

    if (Tracer.isDebugEnabled()) {
      Tracer.debug(
          "copyModulePropertyFiles(moduleName=" + moduleName + ",sourceDir=" + sourceDir + ",targetDir=" + targetDir + ", sourceVersionString=" + sourceVersionString +
              ", targetVersionString=" + targetVersionString + ")");
    }

    String sourceXmlFileLC = sourceDir + moduleName.toLowerCase() + ".xml" + sourceVersionString;
    String sourceXmlFileNonLC = sourceDir + moduleName + ".xml" + sourceVersionString;
    String targetXmlFile = targetDir + moduleName.toLowerCase() + ".xml" + targetVersionString;

    if ((new File(sourceXmlFileLC)).exists()) {
      IBISFileHandler.copyFile(
          sourceXmlFileLC,
          IOFactory.createIoWorkflow().openOutputStream(targetXmlFile));
    } else if ((new File(sourceXmlFileNonLC)).exists()) {
      IBISFileHandler.copyFile(
          sourceXmlFileNonLC,
          IOFactory.createIoWorkflow().openOutputStream(targetXmlFile));
    }

  }

  /**
   * Parses and increments the counter. An unparsable value is logged and treated as 0, giving 1.
   * If the increment reaches Long.MAX_VALUE, the counter wraps to 1. Example: 41 gives 42, abc
   * gives 1.
   */
  private String getNewVersionString(String lastVersionString) {
    long lastVersionId;
    try {
      lastVersionId = Long.parseLong(lastVersionString);
    } catch (Exception ex) {
      Tracer.error("addNewVersion: invalid number format ...", ex);
      lastVersionId = 0;
    }

    lastVersionId++;

    if (lastVersionId == Long.MAX_VALUE) {
      lastVersionId = 1;
    }

    return String.valueOf(lastVersionId);
  }

  /**
   * Creates version.xml with a root version attribute of 5.3 and LastVersion 0, so the next number
   * issued is 1.
   */
  private void initializeVersionFileForLocalTestMode(String versionFileDirName) {

    if (Tracer.isDebugEnabled()) {
      Tracer.debug("initializeVersionFileForLocalTestMode(versionFileDirName=" + versionFileDirName + ")");
    }

    Document document = DocumentHelper.createDocument();
    document.addElement("IBISVersion").addAttribute("version", "5.3"); // add version attr.

    Element rootNode = document.getRootElement();
    rootNode.addElement("LastVersion").addText("0");
    saveFileForLocalTestMode(document, versionFileDirName);
  }

  /**
   * Writes through a stream from the workflow IO factory. Failures are only logged, so callers
   * cannot tell whether the file was written.
   */
  private static void saveFileForLocalTestMode(Document document, String fileDirName) {
    if (Tracer.isDebugEnabled()) {
      Tracer.debug("saveFileForLocalTestMode(...fileDirName=" + fileDirName + ")");
    }

    try {
      IBISFileHandler.writeXMLToOutputStream(
          document,
          IOFactory.createIoWorkflow().openOutputStream(fileDirName),
          false);
    } catch (Exception ex) {
      Tracer.error("saveFileForLocalTestMode", ex);
    }

  }

  /**
   * Reached through the component registry; used for the tag-to-version lookups in
   * getModuleDataForTagInternal.
   */
  private static ModelDataFacade getModelDataFacade() {
    return ServerComponentRegistry.getInstance().getDataFacade().getModelDataFacade();
  }

  /**
   * Returns the workflow data of the given version, or null when the version data is absent or
   * loading fails. With a real tag, each technical module gets its data for that tag and is marked
   * with the tag name even when no tagged data was found. A null or head tag returns the cached
   * object itself, which callers must not alter.
   */
  public WorkflowData getWorkflowDataForVersionAndTag(WorkflowName workflowName, String wfVersion, String wfTag) {

    if (Tracer.isDebugEnabled()) {
      Tracer.debugf("getWorkflowDataForVersionAndTag: wfName: %s, wfVersion: %s, wfTag: %s", workflowName.getName(), wfVersion, wfTag);
    }

    WorkflowData workflowData = null;
    WorkflowData tmpWorkflowData;
    try {
      WorkflowVersionData versionData = IBISCore.getAACModelDataFacade().getWorkflowVersionData(workflowName, wfVersion);
      tmpWorkflowData = (versionData != null) ? versionData.getWorkflowData() : null;

      if (tmpWorkflowData != null) {

        if (wfTag != null && !wfTag.equalsIgnoreCase(VERSION_HEAD)) {

          // Important: make a copy here, because the cached object must not be altered!
          workflowData = tmpWorkflowData.copy();

          for (WorkflowModuleData wfModuleData : workflowData.getModuleList()) {
            if (wfModuleData.isModuleTypeTechnical()) {
              // Head fallback is requested, so a module known to the workflow engine falls back to
              // its current data when the tag is absent.
              GlobalModuleData moduleDataForTag = getModuleDataForTagInternal(wfModuleData.getModuleName(), wfTag, true);
              if (null != moduleDataForTag) {
                if (Tracer.isDebugEnabled()) {
                  Tracer.debug("getWorkflowDataForVersionAndTag: moduleName=" + wfModuleData.getModuleName() + ", moduleVersion=" + moduleDataForTag.getVersion());
                }
                wfModuleData.applyGlobalModuleData(moduleDataForTag);
                // The version number is taken from the tagged module data.
                wfModuleData.setVersion(moduleDataForTag.getVersion());
              }
              wfModuleData.setTagName(wfTag);
            }
          }
        } else {
          workflowData = tmpWorkflowData;
        }
      }
    } catch (Exception ex) {
      Tracer.warn("Exception caught in getWorkflowDataForVersionAndTag", ex);
    }

    return workflowData;
  }

  /**
   * @param versionAndTag - contains the version, optionally followed by "@@@" and the tag part
   */
  public GlobalModuleData getModuleDataForVersionFromCache(ModuleName moduleName, String versionAndTag) {

    if (Tracer.isDebugEnabled()) {
      Tracer.debug("getModuleDataForVersionFromCache(moduleName=" + moduleName.getName() + ", versionAndTag=" + versionAndTag + ")");
    }

    // Cuts off a tag part after @@@: 7@@@REL reads version 7, and a plain 7 stays 7. Returns null
    // when the version data is absent or loading fails.
    String moduleVersion;
    int index = versionAndTag.indexOf(VERSION_TAG_NAME_SEPARATOR);
    if (index != -1) {
      moduleVersion = versionAndTag.substring(0, index);
    } else {
      moduleVersion = versionAndTag;
    }

    ModelDataFacade modelDataFacade = IBISCore.getAACModelDataFacade();
    ModuleVersionData versionData;
    try {
      versionData = modelDataFacade.getModuleVersionData(moduleName, moduleVersion, true);
      if (versionData == null) {
        return null;
      }
      return versionData.getModuleData();
    } catch (Exception ex) {
      Tracer.error("getModuleDataForVersionFromCache", ex);
      return null;
    }

  }

  /**
   * Tag lookup without head fallback; returns null when no version carries the tag.
   */
  @Deprecated
  public GlobalModuleData getModuleDataForTagOnly(String moduleName, String tagName) {
    return getModuleDataForTagInternal(moduleName, tagName, false);
  }

  /**
   * Tag lookup that falls back to the current module data from the workflow engine.
   */
  @Deprecated
  public GlobalModuleData getModuleDataForTag(String moduleName, String tagName) {
    return getModuleDataForTagInternal(moduleName, tagName, true);
  }

  /**
   * For modules the engine knows, asks the facade for the version carrying tagName, passing
   * returnHeadVersion through, then loads that version. If nothing results and returnHeadVersion
   * is set, the engine's current data is returned. For unknown modules the facade is always asked
   * with head fallback, and no engine fallback follows.
   */
  @Deprecated
  private GlobalModuleData getModuleDataForTagInternal(String moduleName, String tagName, boolean returnHeadVersion) {
    GlobalModuleData moduleData = null;

    GlobalModuleData moduleDataFromWFEngine = myWorkflowEngine.getModuleData(moduleName);
    if (moduleDataFromWFEngine != null) {
      String version = getModelDataFacade().getModuleVersionForTag(moduleDataFromWFEngine.getModuleNameObject(), tagName, returnHeadVersion);
      if (version != null) {
        moduleData = getModuleDataForVersionFromCache(moduleDataFromWFEngine.getModuleNameObject(), version);
      } else {
        Tracer.debugf("getModuleDataForTag: tag %s not found for module %s", tagName, moduleName);
      }

      if (moduleData == null && returnHeadVersion) {
        Tracer.debug("getModuleDataForTag: Tagged module not found, use headVersion");
        moduleData = moduleDataFromWFEngine;
      }
    } else {
      Tracer.debugf("getModuleDataForTag: module %s not found in workflowEngine, try to find the module in the attic", moduleName);
      ModuleName moduleNameObj = new ModuleName(moduleName);
      String version = getModelDataFacade().getModuleVersionForTag(moduleNameObj, tagName, true);
      if (version != null) {
        moduleData = getModuleDataForVersionFromCache(moduleNameObj, version);
      }
    }

    return moduleData;
  }

}
