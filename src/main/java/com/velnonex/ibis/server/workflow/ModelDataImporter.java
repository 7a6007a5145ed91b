/*
 * Imports an uploaded zip of workflows, modules, a user or a user group into the server.
 * importData unpacks the archive into a working directory under the temp directory, migrates old
 * XSLT data and then calls importDataHelper, which runs either as a dry check that only collects
 * an error key or as the real import. The real import reads user.xml, workflow.xml and module.xml,
 * renames clashing workflows and modules, and picks the owning user, group or super group. It then
 * uploads module property files and hands modules and workflows to ModuleUpdater and
 * WorkflowUpdater, recursing into child directories for group imports. Static helpers convert old
 * property formats and turn an objectType flag string into ImportDataParams, while the static
 * secretKey and last-imported-object map are shared by all instances.
 */
package com.velnonex.ibis.server.workflow;
import com.velnonex.ibis.common.version.IbisVersions;
import com.velnonex.ibis.configuration.module.wizard.ModulePropertyHandler;
import com.velnonex.ibis.configuration.repository.references.finder.FinderContext;
import com.velnonex.ibis.configuration.repository.references.finder.MainRepositoryReferenceFinder;
import com.velnonex.ibis.configuration.repository.references.finder.specific.ServerSideInsideModuleDataFinder;
import com.velnonex.ibis.configuration.repository.references.finder.specific.ServerSideInsideWorkflowDataFinder;
import com.velnonex.ibis.configuration.utils.FileUtil;
import com.velnonex.ibis.plugins.csv.core.CsvXmlPropertyConverter;
import com.velnonex.ibis.plugins.xls.XLSXMLandFOPropertyConverter;
import com.velnonex.ibis.plugins.xslt.XSLTPropertyConverter;
import com.velnonex.ibis.server.IBISController;
import com.velnonex.ibis.server.IBISUserEngine;
import com.velnonex.ibis.server.IBISVersionEngine;
import com.velnonex.ibis.server.ServerComponentRegistry;
import com.velnonex.ibis.server.WorkflowDataUtils;
import com.velnonex.ibis.server.block.detector.DiagramBlockedElementsWithSameNameInCacheDetector;
import com.velnonex.ibis.server.block.detector.ModuleBlockedElementsWithSameNameInCacheDetector;
import com.velnonex.ibis.server.block.notifier.AbstractForcedUnblockNotifier;
import com.velnonex.ibis.server.block.notifier.ServerDiagramForcedUnblockNotifier;
import com.velnonex.ibis.server.block.notifier.ServerModuleForcedUnblockNotifier;
import com.velnonex.ibis.server.cache.CacheManager;
import com.velnonex.ibis.server.cache.distexec.CacheCallable;
import com.velnonex.ibis.server.cache.distexec.OnCoordinatorExecutor;
import com.velnonex.ibis.server.data.ClientUID;
import com.velnonex.ibis.server.data.GlobalModuleData;
import com.velnonex.ibis.server.data.ThreadLocalData;
import com.velnonex.ibis.server.data.WorkflowData;
import com.velnonex.ibis.server.data.WorkflowModuleData;
import com.velnonex.ibis.server.data.WorkflowsAndGroupsContainer;
import com.velnonex.ibis.server.data.importexport.ImportDataPOJO;
import com.velnonex.ibis.server.data.importexport.ImportDataParams;
import com.velnonex.ibis.server.data.importexport.ImportDataParamsBytes;
import com.velnonex.ibis.server.datafacade.ModelDataFacade;
import com.velnonex.ibis.server.globalvariable.GlobalVariableUtil;
import com.velnonex.ibis.server.io.IOFileUtils;
import com.velnonex.ibis.server.migration.IBISVersionMigration;
import com.velnonex.ibis.server.migration.XSLTConverterMigration;
import com.velnonex.ibis.server.modelchange.ModelChangeNotifyWorkflowStarter;
import com.velnonex.ibis.server.repository.IBISNode;
import com.velnonex.ibis.server.repository.IBISWorkspaceHandler;
import com.velnonex.ibis.utils.AbstractProfileEngine;
import com.velnonex.ibis.utils.IBISFileCompressor;
import com.velnonex.ibis.utils.IBISFileHandler;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.IBISUserEntity;
import com.velnonex.ibis.utils.IBISUserTagsFileUtil;
import com.velnonex.ibis.utils.IBISUtilsHandler;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.ServerConfiguration;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.XmlUtil;
import com.velnonex.ibis.utils.property.type.IBISProperty;
import com.velnonex.ibis.utils.property.type.ListProperty;
import com.velnonex.ibis.utils.property.type.PasswordProperty;
import com.velnonex.ibis.utils.protocol.WizardProtocol;
import com.velnonex.ibis.utils.protocol.WizardProtocolResult;
import com.velnonex.ibis.utils.protocol.WizardProtocolResultElementPath;
import com.velnonex.ibis.utils.workflow.DefaultWorkflowLink;
import com.velnonex.ibis.utils.workflow.I_WorkflowTransition;
import com.velnonex.ibis.utils.workflow.variable.WorkflowVariableDefinition;
import com.velnonex.ibis.utils.workflow.variable.WorkflowVariableDefinitions;
import com.velnonex.ibis.xsltext.Misc;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.rmi.server.UID;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.Vector;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Handles the import of workflows and modules into the ibis server.
 */
public class ModelDataImporter
{
  /**
   * Extensions used to build paths of workflow/workflow.xml, module/module.xml and the per-module
   * property files inside the unpacked archive, and to tell property files from stylesheets while
   * uploading.
   */
  private static final String DOT_XML = ".xml";
  private static final String DOT_XSL = ".xsl";

  /**
   * Suffixes appended to a lowercased module name for task input and output stylesheets;
   * renameModuleConfigurationFiles and the migration helpers spell the same values inline, so
   * changing these alone does not change those paths.
   */
  private static final String INPUT_XSL = "@@@input.xsl";
  private static final String OUTPUT_XSL = "@@@output.xsl";

  /**
   * Reserved subdirectory name that the group recursion in importDataHelper skips, together with
   * the module, workflow, log, error, tmp and export directories.
   */
  private static final String IMPORT_DIR = "import";
  /**
   * Prefixes put into the check-in comment of imported modules and workflows when no explicit
   * comment is given; the deploy variant is chosen when isDeploy is set without importWithDeploy.
   */
  private static final String DEFAULT_COMMIT_COMMENT_IMPORT = "DefaultCommitCommentImport###";
  private static final String DEFAULT_COMMIT_COMMENT_DEPLOY = "DefaultCommitCommentDeploy###";

  /**
   * Fixed layout of the archive: module/module.xml plus module property files,
   * workflow/workflow.xml, and for complete imports user.xml and an optional profile.xml at the
   * root of each user directory.
   */
  private static final String MODULE_DIR = "module";
  private static final String WORKFLOW_DIR = "workflow";
  private static final String PROFILE_XML = "profile.xml";
  /**
   * Error key used for any missing or unreadable XML file; errorParam2 names the file and
   * errorParam1 a localized label for the kind of import.
   */
  private static final String ERROR_IMPORT_NOT_POSSIBLE_MISSING_XML = "ErrorImportNotPossibleMissingXML";
  private static final String USER_XML = "user.xml";
  /**
   * Length of a four-character extension such as ".xml"; getFilePathWithoutDotXmlOrXsl strips the
   * same count of characters with a literal.
   */
  private static final int DOT_FILE_ENDING_INDEX = 4;
  private static final String MODULE_XML = "module.xml";

	/**
	 * Looked up once per instance, so the registry must already hold the engine when this class is
	 * created. The static migration methods do not use it.
	 *
     * Resolved once per instance from the registry, so the registry must hold a workflow engine
     * before an importer is created.
     */
  private final IBISWorkflowEngine workflowEngine = ServerComponentRegistry.getInstance().getWorkflowEngine();

	/** tracer */
  private static final IBISTracer Tracer = IBISTracer.getTracer(ModelDataImporter.class);

  /**
   * Flag markers carried in the objectType string; parseObjectTypeAndGetImportDataParamsInternal
   * searches for the same text as literals, so both places must change together.
   */
  private static final String FLAG_IMPORT_MODULE_TO_SAME_GROUP_TRUE = "###importModuleToSameGrouptrue";
  private static final String FLAG_UNLOCK_DIAGRAM_AND_MODULES_TRUE = "###unlockDiagramAndModulestrue";
  /**
   * Together with the deactivateAll argument this marker forces every imported workflow and system
   * connector inactive, unless activateAll was already passed as true.
   */
  private static final String FLAG_DEACTIVATE_WF_AFTER_IMPORT = "###deactivateWorkflowDuringImporttrue";
  private static final String FLAG_ACTIVATE_WF_AFTER_IMPORT = "###activateWorkflowDuringImporttrue";
  private static final String FLAG_RENAME_CREATE_MODULE_FORNONSYSCONN = "###renameCreateModuleForNonSysConntrue";
  /**
   * Sets retainSourceStatus, which copies the incoming active flag onto the existing server module
   * or workflow instead of the other way round.
   */
  private static final String FLAG_RETAIN_SOURCE_WF_AFTER_IMPORT = "###sourceStatusWorkflowDuringImporttrue";

	/**
	 * The map is static and local to each node. setLastImportUser writes the local copy, and reads
	 * always go through the coordinator executor.
	 *
     * Static, so it is shared by all importer instances and is read only through the callable
     * below.
     */
  private static final HashMap<String, String> lastImportedObjectPerUser = new HashMap<String, String>();

  /**
   * Reset on the initial call and raised once for each non-group user.xml handled, so it counts
   * users across the recursive calls of one import on this instance.
   */
  private int myTmpUserCount = 0;
  /**
   * Static, so one value is shared by every importer instance and thread; importDataHelper
   * overwrites it only when a target name is given, and recursive calls pass null and reuse the
   * outer value. It is the plain text that gets encrypted as the password of each user created by
   * the import.
   */
  private static String secretKey;
  /**
   * Name of the activation property in module property files; modifyIsActiveProperty and
   * handleIsDeactivateFlag spell the same name inline.
   */
  private static final String IS_ACTIVE = "IsActive";

  /**
   * Runs one import pass over a working directory. With checkIfImportIsPossible it reads the
   * archive and sets an error key for missing files, locks, licences or rights without changing
   * the server; otherwise it renames clashes, assigns owners, uploads property files and updates
   * modules and workflows. Any error key left at the end, except ImportWarningRenamedModules, is
   * thrown as a VelnonexException with up to two parameters, and for complete group imports it
   * calls itself once per child directory.
   */
  private void importDataHelper(final String suParentUserName, final boolean onlyModuleImport,
      final boolean completeUserOrUserGroupImport, final String workDirName, final String importUserName,
      final ModelChangeContext context, final boolean checkIfImportIsPossible, String importUserOrUserGroupName,
      final boolean isDeactivate, final boolean initialCall, final boolean isDeploy, final String checkinComment,
      final boolean overwriteUserRoles, final boolean ignoreUserRoles, final boolean activateAll,
      final boolean deactivateAll, final boolean renameCreateModuleForNonSysConn,
      final boolean importModulesToSameGroup, String importTagName,
      final String importTagNameComment, final WizardProtocol importReport,
      final Vector<String> alreadyProcessedIRWorkflows, final Vector<String> alreadyProcessedIRModules,
      final boolean importWithDeploy, final boolean unlockDiagramAndModules,
      final boolean retainStatus,
      final String userComment, final boolean retainSourceStatus, String importUserTagNames) throws Exception
  {
    // The user engine is looked up once and used for every user, group, directory and password
    // query below.
    final IBISUserEngine tmpIBISUserEngine = IBISUserEngine.getInstance();

    // The target name may carry a secret after "@@@"; the split keeps only the part before the
    // first "@@@" as the name. A null target, as in the recursive calls, leaves secretKey as the
    // outer call set it.
    if (importUserOrUserGroupName != null)
    {
      String[] importUserOrUserGroupNames = importUserOrUserGroupName.split("@@@");
      importUserOrUserGroupName = importUserOrUserGroupNames[0];
      if (importUserOrUserGroupNames.length > 1)
      {
        // Base64.getDecoder().decode throws IllegalArgumentException on text that is not valid
        // Base64, and that exception leaves this method uncaught; the decoded bytes become a
        // String in the platform default charset.
        byte[] decodedBytes = Base64.getDecoder().decode(importUserOrUserGroupNames[1]);
        secretKey = new String(decodedBytes);
      }
      else
      {
        // Without a secret, the new users get a random password that nobody knows, until an
        // administrator sets theirs.
        secretKey = UUID.randomUUID().toString();
      }
    }
    if (Tracer.isDebugEnabled())
    {
      Tracer.debug("importDataHelper(onlyModuleImport=" + onlyModuleImport + //
          ", completeUserOrUserGroupImport=" + completeUserOrUserGroupImport + //
          ", workDirName=" + workDirName + //
          ", importUserName=" + importUserName + //
          ", checkIfImportIsPossible=" + checkIfImportIsPossible + //
          ", importUserOrUserGroupName=" + importUserOrUserGroupName + //
          ", isDeactivate=" + isDeactivate + //
          ", isDeploy=" + isDeploy + //
          ", importWithDeploy=" + importWithDeploy + //
          ", checkinComment=" + checkinComment + //
          ", userComment=" + userComment + //
          ", overwriteUserRoles=" + overwriteUserRoles + //
          ", ignoreUserRoles=" + ignoreUserRoles + //
          ", activateAll=" + activateAll + //
          ", deactivateAll=" + deactivateAll + //
          ", importModulesToSameGroup=" + importModulesToSameGroup + //
          ", importTagName=" + importTagName + //
          ", unlockDiagramAndModules=" + unlockDiagramAndModules + //
          ", retainStatus=" + retainStatus + //
          " , retainSourceStatus=" + retainSourceStatus + ")");
    }

    // Only importData passes initialCall as true, so the user count runs on across the recursion
    // for child users and groups.
    if (initialCall)
    {
      myTmpUserCount = 0;
    }
    // Merges archive tags with caller tags separated by ";", for example "T1" and "T2;T3" give
    // "T1;T2;T3"; with no archive tag the caller tags are used alone.
    importTagName = concatTagNames(importTagName, importUserTagNames);

    // userName is the owner of the imported objects; for complete imports it is replaced below by
    // the name read from user.xml.
    String userName = importUserOrUserGroupName != null ? importUserOrUserGroupName : importUserName;

    // The login user becomes the checkout user of every imported object, the key of the
    // last-import record and the upload login for group-owned property files.
    String loginUserName = context.getLoginUser();

    // Renamed workflows map new name to old name for the report, renamed modules map lowercased
    // old name to new name, and the plugin table is used as a set of plugin names missing
    // configuration.
    Hashtable<String, String> listOfRenamedWFsForImportReport = new Hashtable<String, String>();
    Hashtable<String, String> listOfRenamedModules = new Hashtable<String, String>();
    Hashtable<String, String> listOfNotConfiguredPlugins = new Hashtable<String, String>();

    // The error state builds up across the phases; most later phases run only while errorKey is
    // null, but licence and lock checks can overwrite an earlier key and parameter.
    String errorKey = null;
    String errorParam1 = null;
    String errorParam2 = null;

    IBISUserEntity importUserEntity = null;

    // workDirName is concatenated directly with file names, so it must end with a separator; the
    // recursive call and importData both build it that way.
    if (completeUserOrUserGroupImport)
    {
      // Read User XML file
      try
      {
        if (Tracer.isDebugEnabled())
        {
          Tracer.debug("completeUserOrUserGroupImport ---> parse user.xml");
        }
        FileInputStream userFIS = new FileInputStream(workDirName + USER_XML);
        importUserEntity = new IBISUserEntity();
        importUserEntity.fromXMLStream(userFIS);

        // With an external identity provider user names are lowercased before use, while group
        // names keep their case.
        if (!importUserEntity.isGroup())
        {
          if (tmpIBISUserEngine.isExternalIdentityProvider())
          {
            importUserEntity.setUserName(importUserEntity.getUserName().toLowerCase());
          }
        }
      }
      catch (Exception ex)
      {
        // Any failure to open or parse user.xml, not just a missing file, becomes the missing-XML
        // error naming user.xml, and all later file reads are skipped.
        Tracer.debug(ex);
        errorKey = ERROR_IMPORT_NOT_POSSIBLE_MISSING_XML;
        errorParam2 = USER_XML;
        errorParam1 = IBISUtilsHandler.getLangString("ErrorWFUserOrUserGroup"); // User/User group
      }
    }

    // Stays true unless user.xml describes a group, and is handed to UserCreator to choose between
    // creating a user and a group.
    boolean isUserImport = true;
    boolean completeUserImport;
    boolean completeUserGroupImport;
    String userGroup = null;
    String userDirName;

    // Set only when user.xml was read without error, so a user or group is created only for
    // complete imports in the real run.
    boolean createNewUserEntity = false;

    if (completeUserOrUserGroupImport && errorKey == null)
    {
      // The entity gets the importing user's directory before userName is replaced by the name
      // from user.xml.
      importUserEntity.setUserDirectory(IBISUserEngine.getInstance().getUserDirectory(importUserName));

      // Set userName and userGroup
      userName = importUserEntity.getUserName();
      userGroup = importUserEntity.getUserGroup();

      // Groups and users fill different flags; only the real run writes a created-user or
      // created-group entry to the report.
      if (importUserEntity.isGroup())
      {
        // User group
        completeUserGroupImport = true;
        completeUserImport = false;
        isUserImport = false;
        if (!checkIfImportIsPossible)
        {
          updateImportReport(userName, null, importReport, false, false, false, false, false, false, true, null,
              userGroup, null, alreadyProcessedIRWorkflows, alreadyProcessedIRModules, false, false, false, false, false, false);
        }
      }
      else
      {
        // User
        completeUserGroupImport = false;
        completeUserImport = true;
        myTmpUserCount++;
        if (!checkIfImportIsPossible)
        {
          updateImportReport(userName, null, importReport, false, false, false, false, false, true, false, null,
              userGroup, null, alreadyProcessedIRWorkflows, alreadyProcessedIRModules, false, false, false, false, false, false);
        }
      }

      if (Tracer.isDebugEnabled())
      {
        Tracer.debug("Read userName=" + userName + ", userGroup=" + userGroup);
      }

      // In the dry run an existing group name is checked before an existing user name, so a name
      // taken by both reports UserGroupAlreadyRegistered.
      if (checkIfImportIsPossible)
      {
        if (tmpIBISUserEngine.getUserGroup(userName) != null)
        {
          errorKey = "UserGroupAlreadyRegistered";
          errorParam1 = userName;
        }
        else
          if (tmpIBISUserEngine.getUser(userName) != null)
          {
            errorKey = "UserAlreadyRegistered";
            errorParam1 = userName;
          }
          else
          {
            if (Tracer.isDebugEnabled())
            {
              Tracer.debug("User(or Group) " + userName + " not found ...");
            }
          }
      }
      // Check profiles
      if (new File(workDirName + PROFILE_XML).exists())
      {
        String modifiedUserRole = ServerComponentRegistry.getInstance().getProfileEngine()
            .getFirstNonSystemProfileNameIfChanged(new FileInputStream(workDirName + PROFILE_XML));

        if (modifiedUserRole != null)
        {
          if (Tracer.isDebugEnabled())
          {
            Tracer.debug("modifiedUserRole=" + modifiedUserRole);
          }
          // The dry run refuses differing role definitions unless the caller chose to overwrite or
          // ignore them.
          if (checkIfImportIsPossible && (!overwriteUserRoles) && (!ignoreUserRoles))
          {
            errorKey = "UserImportDifferentRoles";
            errorParam1 = modifiedUserRole;
          }
          // In the real run profiles are written unless ignoreUserRoles is set and the role
          // already has use rights; with ignore and a role unknown to the server they are still
          // written so the role exists.
          if (!checkIfImportIsPossible && (!ignoreUserRoles || ServerComponentRegistry.getInstance()
              .getProfileEngine().getUseRights(modifiedUserRole) == null))
          {
            ServerComponentRegistry.getInstance().getProfileEngine()
                .updateUseRightsProfilesInServer(new FileInputStream(workDirName + PROFILE_XML), context.getClientUID());
            ServerComponentRegistry.getInstance().getProfileEngine().writeProfiles();
          }
        }
      }

      createNewUserEntity = true;

      // The owner directory comes from the group or user directory of the name read from user.xml.
      if (completeUserGroupImport)
      {
        userDirName = tmpIBISUserEngine.getUserGroupDirectory(userName);
      }
      else
      {
        userDirName = tmpIBISUserEngine.getUserDirectory(userName);
      }

      if (Tracer.isDebugEnabled())
      {
        Tracer.debug("Import userName=" + userName + ", userDirName=" + userDirName);
      }
      // Records the imported user or group as the login user's last imported object; partial
      // imports record workflow or module names further on.
      setLastImportUser(loginUserName, userName);
    }
    else
    {
      // Partially import
      completeUserImport = false;
      // Partial imports keep the importing user as owner and use that user's directory.
      completeUserGroupImport = false;
      userDirName = IBISUserEngine.getInstance().getUserDirectory(importUserName);
    }

    // The thread-local data carries the owner name and the merged tag names to code running later
    // on this thread.
    IBISController.getInstance().setCurrentThreadLocalData(new ThreadLocalData(userName, importTagName));

    WorkflowsAndGroupsContainer importWorkflowsAndGroupsContainer = new WorkflowsAndGroupsContainer();

    // workflow.xml is parsed here without the init flag only to get names, types and modules for
    // the checks; the real run parses it again before updating.
    if (!onlyModuleImport && (errorKey == null))
    {
      try
      {
        if (Tracer.isDebugEnabled())
        {
          Tracer.debug("!onlyModuleImport ---> parse workflow.xml");
        }
        FileInputStream fileWorkflowInStream = new FileInputStream(workDirName + WORKFLOW_DIR + File.separator
            + WORKFLOW_DIR + DOT_XML);
        Document updateDocument = workflowEngine.parseWorkflowXMLStream(fileWorkflowInStream);
        // The container maps workflow names to data and is changed in place by renameWorkflow
        // during the rename check.
        importWorkflowsAndGroupsContainer =
            workflowEngine.parseIBISWorkflowXMLElementWithPostProcessing(userName, userDirName,
                updateDocument.getDocumentElement(), false, null, false);
        if (Tracer.isDebugEnabled())
        {
          Tracer.debug("Found workflows = " + //
              +importWorkflowsAndGroupsContainer.getWorkflows().size());
        }
      }
      catch (Exception ex)
      {
        // As with user.xml, any parse error is reported as a missing workflow.xml with a label
        // chosen by generateErrorParamForDataImport.
        Tracer.debug(ex);
        errorKey = ERROR_IMPORT_NOT_POSSIBLE_MISSING_XML;
        errorParam2 = WORKFLOW_DIR + DOT_XML;
        errorParam1 = generateErrorParamForDataImport(onlyModuleImport, completeUserImport, completeUserGroupImport);
      }
    }

    // Modules end up in one of three tables by owner: the user, the check-in group or the check-in
    // super group; the matching name sets hold lowercased names and later also collect server
    // modules the workflows reference.
    Hashtable<String, GlobalModuleData> importModuleTable = new Hashtable<String, GlobalModuleData>();
    Hashtable<String, GlobalModuleData> importModuleTableGroup = new Hashtable<String, GlobalModuleData>();
    Hashtable<String, GlobalModuleData> importModuleTableSuperGroup = new Hashtable<String, GlobalModuleData>();

    Set<String> importModuleNamesLC = new HashSet<String>();
    Set<String> importModuleNamesLCForGroup = new HashSet<String>();
    Set<String> importModuleNamesLCForSuperGroup = new HashSet<String>();

    // Raw content of module.xml, keyed as readModuleDataFromInputStream returns it; every later
    // module check and rename works on the objects in this table.
    Hashtable<String, GlobalModuleData> importModuleTableRead = new Hashtable<String, GlobalModuleData>();

    // module.xml is required for every import type, including workflow imports.
    if (errorKey == null)
    {
      try
      {
        if (Tracer.isDebugEnabled())
        {
          Tracer.debug("---> parse module.xml");
        }
        FileInputStream fileModuleInStream = new FileInputStream(workDirName + MODULE_DIR + File.separator + MODULE_XML);
        importModuleTableRead = workflowEngine.readModuleDataFromInputStream(userName, fileModuleInStream, false);
        if (Tracer.isDebugEnabled())
        {
          Tracer.debug("Found modules = " + importModuleTableRead.size());
        }
      }
      catch (Exception ex)
      {
        Tracer.debug(ex);
        errorKey = ERROR_IMPORT_NOT_POSSIBLE_MISSING_XML;
        errorParam2 = MODULE_XML;
        errorParam1 = generateErrorParamForDataImport(onlyModuleImport, completeUserImport, completeUserGroupImport);
      }
    }

    // Locking matters only when the server blocks diagrams on checkout. A dry run without the
    // unlock flag collects elements checked out by others as "name (user)"; a real run with the
    // unlock flag notifies those users before their elements are overwritten.
    if (ServerConfiguration.isBlockDiagramOnCheckout())
    {
      if (checkIfImportIsPossible && !unlockDiagramAndModules)
      {
        List<String> checkoutUsersPerModule = getBlockedModulesWithSameName(context, importModuleTableRead);
        List<String> checkoutUsersPerWorkflow = getBlockedWorkflowsWithSameName(context, importWorkflowsAndGroupsContainer);

        // With both modules and diagrams blocked, errorParam1 lists the modules and errorParam2
        // the diagrams.
        if (!checkoutUsersPerModule.isEmpty() && !checkoutUsersPerWorkflow.isEmpty())
        {
          errorKey = "InternalErrorLocked.Import";
          errorParam1 = StringUtils.join(checkoutUsersPerModule, ", ");
          errorParam2 = StringUtils.join(checkoutUsersPerWorkflow, ", ");
        }
        else
          if (!checkoutUsersPerModule.isEmpty())
          {
            errorKey = "InternalErrorLocked.Import.Module";
            errorParam1 = StringUtils.join(checkoutUsersPerModule, ", ");
            errorParam2 = null;
          }
          else
            if (!checkoutUsersPerWorkflow.isEmpty())
            {
              errorKey = "InternalErrorLocked.Import.Diagram";
              errorParam1 = StringUtils.join(checkoutUsersPerWorkflow, ", ");
              errorParam2 = null;
            }
      }
      else
        if (!checkIfImportIsPossible && unlockDiagramAndModules)
        {
          notifyOldCheckoutUsersAboutUnblockingTheirModules(context, importModuleTableRead.values());
          notifyOldCheckoutUsersAboutUnblockingTheirDiagrams(context,
              importWorkflowsAndGroupsContainer.getWorkflows());
        }
    }

    // Licence checks run only in the dry run and may overwrite an earlier error key.
    if (checkIfImportIsPossible)
    {
      boolean checkDiagramLicences = true;
      Enumeration<String> moduleKeys = importModuleTableRead.keys();
      Set<String> alreadyFoundWrongLicensePlugins = new HashSet<>();
      Set<String> alreadyFoundWrongProcessPackages = new HashSet<>();

      // TEMPORARY CONVERSION OF ONE FEATURE "Terminate"
      while (moduleKeys.hasMoreElements())
      {
        String moduleNameLC = moduleKeys.nextElement();
        GlobalModuleData tmpModuleData = importModuleTableRead.get(moduleNameLC);
        String pluginName = tmpModuleData.getPluginName();
        if (pluginName.equalsIgnoreCase("Terminate"))
        {
          pluginName = "Exit";
          tmpModuleData.setPluginName(pluginName);
          importModuleTableRead.put(moduleNameLC, tmpModuleData);
        }
      }

      boolean errorWrongRTLLicense = false;
      // On a run-time server the check looks at protection: if any workflow is protected the
      // diagram licence check is skipped; if none is protected and there are workflows, the import
      // is refused. For example two unprotected diagrams give WrongImportForLicenseRTL, while a
      // module-only import passes.
      if (IBISController.isServerRunTimeMode())
      {
        for (WorkflowData workflowData : importWorkflowsAndGroupsContainer.getWorkflows())
        {
          if (workflowData.isProtected())
          {
            checkDiagramLicences = false;
            break;
          }
        }
        if (checkDiagramLicences && !importWorkflowsAndGroupsContainer.getWorkflows().isEmpty())
        {
          errorWrongRTLLicense = true;
          if (Tracer.isDebugEnabled())
          {
            Tracer.debug("importDataHelper: error found, no protected diagram in diagram import list");
          }
        }
      }

      // Each workflow type that maps to a plugin needs that plugin licensed, and each protected
      // workflow needs its process package licensed; processErrorParameter joins the missing names
      // into one parameter shared by both keys.
      for (WorkflowData ownWorkflowData : importWorkflowsAndGroupsContainer.getWorkflows())
      {
        String pluginName = getPluginNameForWorkflowType(ownWorkflowData);
        if ((pluginName != null) && (checkDiagramLicences) && (!IBISController.checkIfFeatureAvailable(pluginName)))
        {
          errorKey = "WrongLicensePlugin";
          errorParam1 = processErrorParameter(errorParam1, alreadyFoundWrongLicensePlugins, pluginName);
        }

        if (ownWorkflowData.isProtected())
        {
          String processPackageName = ownWorkflowData.getProcessPackageName();
          if (Tracer.isDebugEnabled())
          {
            Tracer.debug("executeWorkflow: check RTL and PPP ..." + processPackageName);
          }
          if (!IBISController.checkIfFeatureAvailable(processPackageName))
          {
            if (Tracer.isDebugEnabled())
            {
              Tracer.debug("Missing PPP in license ...");
            }
            errorKey = "WrongLicensePPP";
            errorParam1 = processErrorParameter(errorParam1, alreadyFoundWrongProcessPackages, processPackageName);
          }
        }
      }

      // The run-time licence error wins over the plugin and package errors and clears the
      // parameter.
      if (errorWrongRTLLicense)
      {
        if (Tracer.isDebugEnabled())
        {
          Tracer.debug("Missing RTL in license ...");
        }
        errorKey = "WrongImportForLicenseRTL";
        errorParam1 = null;
      }
    }

    // The real run only notes missing plugin configuration for unprotected modules; these become
    // report warnings at the end, not errors.
    if (!checkIfImportIsPossible)
    {
      // Check if the plugins are existing
      Enumeration<String> moduleKeys = importModuleTableRead.keys();
      int nCnt = 0;

      // TEMPORARY CONVERSION OF ONE FEATURE "Terminate"
      while (moduleKeys.hasMoreElements())
      {
        String moduleNameLC = moduleKeys.nextElement();
        GlobalModuleData tmpModuleData = importModuleTableRead.get(moduleNameLC);
        String pluginName = tmpModuleData.getPluginName();
        if (pluginName.equalsIgnoreCase("Terminate"))
        {
          pluginName = "Exit";
          tmpModuleData.setPluginName("Exit");
          importModuleTableRead.put(moduleNameLC, tmpModuleData);
        }

        if (!tmpModuleData.isProtected())
        {
          if (Tracer.isDebugEnabled())
          {
            Tracer.debug(nCnt++ + ".) check plugin configuration for " + moduleNameLC + " (" + pluginName + ")");
          }
          if (!ServerComponentRegistry.getInstance().getPluginEngine().pluginExists(pluginName))
          {
            listOfNotConfiguredPlugins.put(pluginName, "");
          }
        }
        else
        {
          if (Tracer.isDebugEnabled())
          {
            Tracer.debug(nCnt++ + ".) module protected, no plugin config check for " + moduleNameLC + " (" + pluginName + ")");
          }
        }
      }

    }

    Hashtable<String, String> listOfRenamedWorkflows = new Hashtable<String, String>();

    // A workflow name clashes when the server copy belongs to a different user or has a different
    // type; the same owner and type means the server copy is overwritten. The new name avoids
    // names in ignoreNames and in the import container, and the map key is the lowercased old
    // name.
    if (!onlyModuleImport && (errorKey == null) && !checkIfImportIsPossible)
    {
      // There are workflows. Check if the workflows must be renamed.
      // Rename the workflows if a workflow with the same name exists on the server.
      if (Tracer.isDebugEnabled())
      {
        Tracer.debug("---> check workflow data");
      }
      List<String> ignoreNames = new ArrayList<String>();
      // The loop walks a copy because renameWorkflow changes the container's collection.
      for (WorkflowData ownWorkflowData : new ArrayList<WorkflowData>(importWorkflowsAndGroupsContainer.getWorkflows()))
      {
        if (Tracer.isDebugEnabled())
        {
          Tracer.debug("Found workflow = " + ownWorkflowData.getWorkflowName());
        }

        // For partial imports each workflow name overwrites the last-import record, so the last
        // workflow handled remains.
        if ((!completeUserImport) && (!completeUserGroupImport))
        {
          setLastImportUser(loginUserName, ownWorkflowData.getWorkflowName());
        }

        WorkflowData testWorkflowData = workflowEngine.getWorkflowData(ownWorkflowData.getWorkflowName());
        if ((testWorkflowData != null)
            && ((!testWorkflowData.getUser().equals(userName)) || (!testWorkflowData.getWorkflowType()
                .equalsIgnoreCase(ownWorkflowData.getWorkflowType()))))
        {
          // Workflow already exists. Rename the workflow.
          String oldWorkflowName = ownWorkflowData.getWorkflowName();
          String newWorkflowName = workflowEngine.generateNewUniqueWorkflowName(oldWorkflowName, ignoreNames, importWorkflowsAndGroupsContainer.getWorkflowsMap());
          importWorkflowsAndGroupsContainer.renameWorkflow(oldWorkflowName, newWorkflowName);

          if ((!completeUserImport) && (!completeUserGroupImport))
          {
            setLastImportUser(loginUserName, newWorkflowName);
          }

          if (Tracer.isDebugEnabled())
          {
            Tracer.debug("Put to listOfRenamedWorkflows " + oldWorkflowName.toLowerCase() + " ---> " + newWorkflowName);
          }
          listOfRenamedWorkflows.put(oldWorkflowName.toLowerCase(), newWorkflowName);
        }
      }
    }

    boolean moduleExistsInGroup;
    boolean moduleExistsInSuperGroup;

    // With an explicit target group, complete imports move the read entity into that group so
    // group lookup and ownership below use it.
    if (completeUserImport || completeUserGroupImport)
    {
      // the following rights check is done with the importUserGroup
      if (Tracer.isDebugEnabled())
      {
        Tracer.debug("Import: change userGroup for importUserEntity to " + importUserOrUserGroupName);
      }
      if (importUserOrUserGroupName != null && importUserEntity != null)
      {
        importUserEntity.setUserGroup(importUserOrUserGroupName);
      }
    }

    // Partial imports take the owner entity from the server; it may be a user or a group.
    if (importUserEntity == null)
    {
      importUserEntity = tmpIBISUserEngine.getUserOrUserGroupWithCheck(userName);
    }

    IBISUserEntity importUserGroupEntity;
    IBISUserEntity importUserSuperGroupEntity;
    String userSuperGroup = null;

    importUserGroupEntity = null;
    importUserSuperGroupEntity = null;

    // The group and super group are found by following getUserGroup twice from the owner entity.
    if (importUserEntity != null)
    {
      // Check if a user group exists on the server ...
      userGroup = importUserEntity.getUserGroup();
      importUserGroupEntity = tmpIBISUserEngine.getUserGroup(userGroup);
      if (importUserGroupEntity != null)
      {
        userSuperGroup = importUserGroupEntity.getUserGroup();
        importUserSuperGroupEntity = tmpIBISUserEngine.getUserGroup(userSuperGroup);
        if (Tracer.isDebugEnabled())
        {
          if (importUserSuperGroupEntity == null)
          {
            Tracer.debug("importUserSuperGroupEntity == null");
          }
        }
      }
      else
      {
        if (Tracer.isDebugEnabled())
        {
          Tracer.debug("importUserGroupEntity == null");
        }
        // When the owner's group is unknown on the server, the target name stands in. A user
        // import uses the target as group and its parent as super group; a group import uses the
        // target's parent as group and looks the super group up from it, leaving the
        // userSuperGroup name unset.
        if ((completeUserImport || completeUserGroupImport) && (importUserOrUserGroupName != null))
        {
          // If completeUserImport or completeUserGroupImport is used then try to set userGroup by using importUserOrUserGroupName
          importUserGroupEntity = tmpIBISUserEngine.getUserGroup(importUserOrUserGroupName);
          if (importUserGroupEntity != null)
          {
            if (completeUserImport)
            {
              // If completeUserImport is used then use importUserOrUserGroupName as userGroup and the userGroup as userSuperGroup
              userGroup = importUserOrUserGroupName;
              userSuperGroup = importUserGroupEntity.getUserGroup();
              importUserSuperGroupEntity = tmpIBISUserEngine.getUserGroup(userSuperGroup);
              if (Tracer.isDebugEnabled())
              {
                Tracer.debug("Import-completeUserImport: set userGroup/userSuperGroup by using importUserOrUserGroupName");
              }
            }
            else
            {
              // If completeUserGroupImport is used then use the userGroup as userGroup and the userSuperGroup as superGroup
              userGroup = importUserGroupEntity.getUserGroup();
              importUserSuperGroupEntity = tmpIBISUserEngine.getUserGroup(userGroup);
              if (Tracer.isDebugEnabled())
              {
                Tracer.debug("Import-completeUserGroupImport: set userGroup/userSuperGroup by using importUserOrUserGroupName");
              }
            }
            if (Tracer.isDebugEnabled())
            {
              if (importUserSuperGroupEntity == null)
              {
                Tracer.debug("importUserSuperGroupEntity-2 == null");
              }
            }
          }
          if (Tracer.isDebugEnabled())
          {
            Tracer.debug("importUserGroupEntity-2 == null");
          }
        }
      }
    }

    if (Tracer.isDebugEnabled())
    {
      Tracer.debug("Import: userGroup=" + userGroup + ", userSuperGroup=" + userSuperGroup);
    }

    // The rights check runs only in the dry run of a partial import, and is skipped when the
    // importing name is a group.
    if (checkIfImportIsPossible)
    {
      if ((!completeUserImport) && (!completeUserGroupImport))
      {
        // Check the rights of the importing user

        // If importUserName is a group then the following rights check is not possible
        if (!tmpIBISUserEngine.isUserGroup(importUserName))
        {
          IBISUserEntity importUserCheckTmp = tmpIBISUserEngine.getUserWithCheck(importUserName);
          String checkUserRole = importUserCheckTmp.getRole();
          boolean checkInGroup = false;
          boolean checkInSuperGroup = false;
          // Importing into another user or group: checkInGroup holds when the target is the
          // importer's group or one of the additional groups, checkInSuperGroup when it is the
          // parent of the importer's group. With neither, the user-directory rights are checked.
          if (!importUserName.equalsIgnoreCase(importUserOrUserGroupName))
          {
            IBISUserEntity importGroupCheckTmp = tmpIBISUserEngine.getUserGroup(importUserCheckTmp.getUserGroup());
            if (importGroupCheckTmp != null)
            {
              boolean hasRightsForAddGroup = hasRightsForAdditionalUserGroup(importUserCheckTmp, importUserOrUserGroupName);

              if (importGroupCheckTmp.getUserName().equalsIgnoreCase(importUserOrUserGroupName) || hasRightsForAddGroup)
              {
                checkInGroup = true;
              }
              else
              {
                // Check super group
                IBISUserEntity importSuperGroupCheckTmp = tmpIBISUserEngine
                    .getUserGroup(importGroupCheckTmp.getUserGroup());
                if ((importSuperGroupCheckTmp != null)
                    && (importSuperGroupCheckTmp.getUserName().equalsIgnoreCase(importUserOrUserGroupName)))
                {
                  checkInSuperGroup = true;
                }
                else
                {
                  if (Tracer.isDebugEnabled())
                  {
                    Tracer.debug("importDataHelper: error during superUserGroup check");
                  }
                }
              }
            }
            else
            {
              if (Tracer.isDebugEnabled())
              {
                Tracer.debug("importDataHelper: importGroupCheckTmp == null");
              }
            }

          }

          if (Tracer.isDebugEnabled())
          {
            Tracer.debug("importDataHelper: check rights for importUserName=" + importUserName
                + ", importUserOrUserGroupName=" + importUserOrUserGroupName + ", checkUserRole=" + checkUserRole
                + ", checkInGroup=" + checkInGroup + ", checkInSuperGroup=" + checkInSuperGroup);
          }

          // Each workflow needs the edit or deploy right for its type; technical diagrams also
          // need the module right, which is checked only until it passes once. The first failure
          // stops the loop.
          boolean checkTechnicalDiagramModuleRights = true;
          boolean checkRightsErrorFound = false;
          boolean hasRightsForModuleEditOrDeployment = false;

          for (WorkflowData workflowDataCheck : importWorkflowsAndGroupsContainer.getWorkflows())
          {
            boolean hasRightsForWorkflowEditOrDeployment = hasRightsForWorkflowEditOrDeployment(workflowDataCheck, isDeploy, checkUserRole, checkInGroup, checkInSuperGroup);
            if (!hasRightsForWorkflowEditOrDeployment)
            {
              checkRightsErrorFound = true;
              if (Tracer.isDebugEnabled())
              {
                Tracer.debug("importDataHelper: error -> missing rights for " +
                    workflowDataCheck.getWorkflowName() + ", diagramType=" + workflowDataCheck.getWorkflowType());
              }
              break;
            }

            if (checkTechnicalDiagramModuleRights && StringUtil.isOneOf(workflowDataCheck.getWorkflowType(), "technical"))
            {
              hasRightsForModuleEditOrDeployment = hasRightsForModuleEditOrDeployment(isDeploy, checkUserRole, checkInGroup, checkInSuperGroup);
              if (hasRightsForModuleEditOrDeployment)
              {
                checkTechnicalDiagramModuleRights = false;
              }
              else
              {
                checkRightsErrorFound = true;
                if (Tracer.isDebugEnabled())
                {
                  Tracer.debug("importDataHelper: error -> missing rights for module");
                }
                break;
              }
            }
          }

          // With no workflows in the archive only the module right is checked.
          if (importWorkflowsAndGroupsContainer.getWorkflows().isEmpty())
          {
            // Only module check is done
            hasRightsForModuleEditOrDeployment = hasRightsForModuleEditOrDeployment(isDeploy, checkUserRole, checkInGroup, checkInSuperGroup);
            if (!hasRightsForModuleEditOrDeployment)
            {
              checkRightsErrorFound = true;
              if (Tracer.isDebugEnabled())
              {
                Tracer.debug("importDataHelper: error -> missing rights for module");
              }
            }
          }

          // One error key covers all missing rights; deploy runs use a separate key.
          if (checkRightsErrorFound)
          {
            if (isDeploy)
            {
              errorKey = "DeployErrorMissingRights";
            }
            else
            {
              errorKey = "ImportErrorMissingRights";
            }
          }
        }
        else
        {
          if (Tracer.isDebugEnabled())
          {
            Tracer.debug("importDataHelper: rights check for user group not possible");
          }
        }
      }
    }

    // Check-in group names decide which group or super group owns modules. Partial imports read
    // them from the server entity of userName; complete imports, or a partial import without a
    // group, fall back to the names resolved above.
    String userGroupCheckinName = null;
    String userSuperGroupCheckinName = null;
    IBISUserEntity importUserGroupEntityCheck = null;
    IBISUserEntity importSuperUserGroupEntityCheck = null;

    if ((errorKey == null) && !checkIfImportIsPossible)
    {
      if ((!completeUserImport) && (!completeUserGroupImport))
      {
        if (Tracer.isDebugEnabled())
        {
          Tracer.debug("Import: importUserName=" + importUserName + ", userName=" + userName + ", userGroup=" + userGroup
              + ", userSuperGroup=" + userSuperGroup);
        }

        IBISUserEntity importUserEntityCheck = tmpIBISUserEngine.getUserOrUserGroupWithCheck(userName);

        userGroupCheckinName = importUserEntityCheck.getUserGroup();

        if (userGroupCheckinName != null)
        {
          importUserGroupEntityCheck = tmpIBISUserEngine.getUserGroup(userGroupCheckinName);
          if (importUserGroupEntityCheck != null)
          {
            userSuperGroupCheckinName = importUserGroupEntityCheck.getUserGroup();
            importSuperUserGroupEntityCheck = tmpIBISUserEngine.getUserGroup(userSuperGroupCheckinName);
          }
        }

        if (Tracer.isDebugEnabled())
        {
          Tracer.debug("Import: userGroupCheckinName=" + userGroupCheckinName + ", userSuperGroupCheckinName="
              + userSuperGroupCheckinName);
        }
      }

      if (userGroupCheckinName == null)
      {
        userGroupCheckinName = userGroup;
      }
      if (userSuperGroupCheckinName == null)
      {
        userSuperGroupCheckinName = userSuperGroup;
      }

      if (Tracer.isDebugEnabled())
      {
        Tracer.debug("userGroupCheckinName=" + userGroupCheckinName + ", userSuperGroupCheckinName="
            + userSuperGroupCheckinName);
      }

      // Check if modules must be renamed!
      // modules are checked if they exist in the server
      // i.e. the modulename, plugin type, user or user group is compared
      if (Tracer.isDebugEnabled())
      {
        Tracer.debug("---> check module data");
      }
      // Each module of the archive is checked against the server for UID clash, name clash, owner
      // and plugin type, and then gets its check-in comment, activation, owner and report entry.
      Enumeration<String> moduleKeys = importModuleTableRead.keys();
      int nCnt = 0;
      List<String> ignoreNames = new ArrayList<String>();

      while (moduleKeys.hasMoreElements())
      {
        String moduleName = moduleKeys.nextElement();
        if (Tracer.isDebugEnabled())
        {
          Tracer.debug(nCnt++ + ".) check module name=" + moduleName);
        }

        // The server module is found by name; the different-case branch below shows it can be
        // spelled differently from the archive.
        GlobalModuleData globalModuleData = workflowEngine.getModuleData(moduleName);
        GlobalModuleData tmpModuleData = importModuleTableRead.get(moduleName);

        // The report name starts as the archive's spelling and is replaced by the new name when
        // the module is renamed.
        String importReportModuleName = tmpModuleData.getModuleNameObject().getName();

        // Check if the UID exists
        if (existsModuleUIDOnServer(tmpModuleData.getModuleUId(), importUserOrUserGroupName))
        {
          tmpModuleData.setModuleUId(new UID().toString());
        }

        // For module-only imports each module name overwrites the last-import record; a rename
        // below overwrites it again with the new name.
        if (onlyModuleImport)
        {
          setLastImportUser(loginUserName, tmpModuleData.getModuleName());
        }

        String tmpExportUser = tmpModuleData.getExportUser();

        if (Tracer.isDebugEnabled())
        {
          Tracer.debug(nCnt + ".) userName=" + userName + ", tmpExportUser=" + tmpExportUser + ", tmpModuleData.getUser()=" + tmpModuleData.getUser());
        }

        String pluginName = tmpModuleData.getPluginName();
        boolean tmpRenameModuleFlag = false;
        String oldModuleName = null;

        moduleExistsInGroup = false;
        moduleExistsInSuperGroup = false;

        boolean moduleExistsinDifferentCase = false;

        // moduleName switches to the server's spelling, which the different-case case below relies
        // on.
        if (globalModuleData != null)
        {
          // A module with the same name exists on the server
          moduleName = globalModuleData.getModuleName();

          String pluginNameGlobal = globalModuleData.getPluginName();

          if (Tracer.isDebugEnabled())
          {
            Tracer.debug("globalModuleData.getUser()=" + globalModuleData.getUser()
                + ", globalModuleData.getModuleName()=" + moduleName);
          }

          // Another owner on the server: if that owner exported the module, it is renamed when
          // importModulesToSameGroup is set, otherwise it is placed in the check-in group or super
          // group when the exporter is that group, or renamed. If someone else exported it, it is
          // renamed. The same owner leads to a rename only when the names differ only in case.
          if (!globalModuleData.getUser().equals(userName))
          {
            // Test if the module can be imported in the user group and super group of importing user
            if (globalModuleData.getUser().equalsIgnoreCase(tmpExportUser))
            {
              if (importModulesToSameGroup)
              {
                tmpRenameModuleFlag = true;
                if (Tracer.isDebugEnabled())
                {
                  Tracer.debug("Import: importModulesToSameGroup true ... 1");
                }
              }
              else
              {
                // Check group and super group of importing user
                if ((userGroupCheckinName != null) && userGroupCheckinName.equalsIgnoreCase(tmpExportUser))
                {
                  moduleExistsInGroup = true;
                  if (Tracer.isDebugEnabled())
                  {
                    Tracer.debug("Import: found module in userGroup ...");
                  }
                }
                else
                  if ((userSuperGroupCheckinName != null) && userSuperGroupCheckinName.equalsIgnoreCase(tmpExportUser))
                  {
                    moduleExistsInSuperGroup = true;
                    if (Tracer.isDebugEnabled())
                    {
                      Tracer.debug("Import: found module in userSuperGroup ...");
                    }
                  }
                  else
                  {
                    // Otherwise rename module
                    if (Tracer.isDebugEnabled())
                    {
                      Tracer.debug("Rename module, module not in userGroup/userSuperGroup");
                    }
                    tmpRenameModuleFlag = true;
                  }
              }
            }
            else
            {
              // The user who owns the module on the target server is not the
              // same as the user who exported the module on the source server
              // --> rename
              if (Tracer.isDebugEnabled())
              {
                Tracer.debug("Rename module ...");
              }
              tmpRenameModuleFlag = true;
            }
          }
          else
          {
            if (moduleName != null && moduleName.equalsIgnoreCase(importReportModuleName)
                && !moduleName.equals(importReportModuleName))
            {
              // Same module name with a different case: the module is renamed
              tmpRenameModuleFlag = true;
              moduleExistsinDifferentCase = true;
              if (Tracer.isDebugEnabled())
              {
                Tracer.debug("Import: found module with same name but different case and hence renaming flag set to true ...");
              }
            }
          }

          // A module of another plugin type with the same name is always renamed, whatever the
          // owner checks decided.
          if (!pluginName.equalsIgnoreCase(pluginNameGlobal))
          {
            if (Tracer.isDebugEnabled())
            {
              Tracer.debug("Rename module because module with another plugin type exists ...");
            }
            tmpRenameModuleFlag = true;
          }

          // When the module is otherwise kept and workflows are imported, a system connector or
          // Workflow Starter already used by another technical workflow is renamed.
          if (!tmpRenameModuleFlag && !onlyModuleImport)
          {
            // Check the imported diagrams whether the module must be renamed
            tmpRenameModuleFlag = checkIfModuleMustBeRenamed(globalModuleData, importWorkflowsAndGroupsContainer.
                getWorkflows());
          }

          // For a case-only difference, the renameCreateModuleForNonSysConn flag creates a fresh
          // unique name from the archive spelling; without it the server spelling is used, so the
          // import overwrites that module. For example server "Mailer" and archive "mailer" give
          // moduleName "Mailer" and oldModuleName "mailer".
          if (tmpRenameModuleFlag)
          {
            oldModuleName = moduleName;

            if (moduleExistsinDifferentCase)
            {
              if (renameCreateModuleForNonSysConn)
              {
                moduleName = workflowEngine.generateNewUniqueModuleName(importReportModuleName, ignoreNames, importModuleTableRead);
                oldModuleName = importReportModuleName;
              }
              else
              {
                moduleName = oldModuleName;
                oldModuleName = importReportModuleName;
              }
            }
            else
            {
              moduleName = workflowEngine.generateNewUniqueModuleName(oldModuleName, ignoreNames, importModuleTableRead);
            }

            importReportModuleName = moduleName;

            tmpModuleData.setModuleName(moduleName);
            tmpModuleData.setOriginalModuleName(moduleName);

            // The property file is still under the old lowercased name here, so the new login must
            // be written before renameModuleConfigurationFiles moves the files.
            if (pluginName.equalsIgnoreCase("Web Application Connector"))
            {
              try
              {
                // Give the renamed module a new login (a guid)
                IBISPropertyHandler pHandler = new IBISPropertyHandler(workDirName + MODULE_DIR + File.separator + oldModuleName.toLowerCase() + DOT_XML);
                pHandler.setProperty("Login", Misc.guid());
                pHandler.save();
              }
              catch (Exception ex2)
              {
                Tracer.error("Ignore exception during module property change -> set webApplicationC login", ex2);
              }
            }

            // Moves the property, stylesheet and static message files so the upload loop below
            // finds them under the new lowercased name.
            renameModuleConfigurationFiles(moduleName.toLowerCase(), oldModuleName.toLowerCase(), workDirName
                + MODULE_DIR + File.separator);

            // The old lowercased name maps to the new name; workflow module entries, mux and demux
            // settings, task generators, linked resources, workflow connectors and global
            // variables are all rewritten through this map.
            listOfRenamedModules.put(oldModuleName.toLowerCase(), moduleName);

            if (onlyModuleImport)
            {
              setLastImportUser(loginUserName, tmpModuleData.getModuleName());
            }
          }
        }
        else
        {
          // A module new to the server goes to the check-in group or super group when that group
          // exported it, unless importModulesToSameGroup keeps it with the owner.
          if (!importModulesToSameGroup)
          {
            // Test if the module can be imported in the user group and super group of importing user
            if (Tracer.isDebugEnabled())
            {
              Tracer.debug("Import: check if new module must be imported to user group");
            }

            if ((userGroupCheckinName != null) && userGroupCheckinName.equalsIgnoreCase(tmpExportUser))
            {
              moduleExistsInGroup = true;
              if (Tracer.isDebugEnabled())
              {
                Tracer.debug("Import: found new module in userGroup ...");
              }
            }
            else
              if ((userSuperGroupCheckinName != null) && userSuperGroupCheckinName.equalsIgnoreCase(tmpExportUser))
              {
                moduleExistsInSuperGroup = true;
                if (Tracer.isDebugEnabled())
                {
                  Tracer.debug("Import: found new module in userSuperGroup ...");
                }
              }
          }
          else
          {
            if (Tracer.isDebugEnabled())
            {
              Tracer.debug("Import: importModulesToSameGroup true ... 1");
            }
          }
        }

        // Reset export user because the user has already been checked by this method
        tmpModuleData.setExportUser("");

        // An explicit comment wins; otherwise an archived comment containing "@@@" is kept behind
        // a prefix, for example "x@@@y" becomes "DefaultCommitCommentImport###x@@@y", and any
        // other comment is replaced by the bare prefix.
        if (StringUtil.isSet(checkinComment))
        {
          tmpModuleData.setCheckinComment(checkinComment);
        }
        else
        {
          String tmpCheckinComment = tmpModuleData.getCheckinComment();
          if (tmpCheckinComment.contains("@@@"))
          {
            if (isDeploy && !importWithDeploy)
            {
              tmpModuleData.setCheckinComment(DEFAULT_COMMIT_COMMENT_DEPLOY + tmpCheckinComment);
            }
            else
            {
              tmpModuleData.setCheckinComment(DEFAULT_COMMIT_COMMENT_IMPORT + tmpCheckinComment);
            }
          }
          else
          {
            if (isDeploy && !importWithDeploy)
            {
              tmpModuleData.setCheckinComment(DEFAULT_COMMIT_COMMENT_DEPLOY);
            }
            else
            {
              tmpModuleData.setCheckinComment(DEFAULT_COMMIT_COMMENT_IMPORT);
            }
          }
        }

        if (StringUtil.isSet(userComment))
        {
          tmpModuleData.setUserComment(userComment);
        }

        // The login user becomes the checkout user and the version is cleared before the module
        // data is handed to the updater.
        tmpModuleData.setCheckoutUser(loginUserName);
        tmpModuleData.setVersion("");

        // Activation applies only to the "System Connector" plugin group. Precedence is
        // activateAll, deactivateAll, then isDeactivate, then a pure deploy, which keeps the
        // server's flag. Under isDeactivate, a deploy without source status deactivates, source
        // status copies the incoming flag to the server module, and otherwise the server flag is
        // taken over.
        String pluginGroup = ServerComponentRegistry.getInstance().getPluginEngine().getPluginGroup(pluginName);
        if (pluginGroup.equals("System Connector"))
        {
          if (activateAll)
          {
            tmpModuleData.setIsActive(true);
          }
          else
            if (deactivateAll)
            {
              tmpModuleData.setIsActive(false);
            }
            else
              if (isDeactivate)
              {
                if (isDeploy && !retainSourceStatus)
                {
                  tmpModuleData.setIsActive(false);
                }
                else
                  if (retainSourceStatus)
                  {
                    checkAndUpdateSourceModuleStatus(moduleName, tmpModuleData);
                  }
                  else
                  {
                    checkAndUpdateModuleStatus(moduleName, tmpModuleData);
                  }
              }
              else
                if (isDeploy && !importWithDeploy)
                {
                  GlobalModuleData existsModuleData = workflowEngine.getModuleData(moduleName);
                  if (existsModuleData != null)
                  {
                    tmpModuleData.setIsActive(existsModuleData.getIsActive());
                  }
                }
          // These run after the chain above, so retainStatus takes the server's flag even after
          // activateAll or deactivateAll set it, when the module exists on the server.
          if (retainStatus)
          {
            checkAndUpdateModuleStatus(moduleName, tmpModuleData);
          }
          else
            if (retainSourceStatus)
            {
              checkAndUpdateSourceModuleStatus(moduleName, tmpModuleData);
            }
        }

        if (Tracer.isDebugEnabled())
        {
          Tracer.debug("importDataHelper: isActive=" + tmpModuleData.getIsActive() + ", isErrorSuppression=" +
              tmpModuleData.getErrorSuppression());
        }

        // Group and super group modules get that group as owner; all others get userName. Table
        // keys and name sets use the lowercased final name.
        if (!moduleExistsInGroup && !moduleExistsInSuperGroup)
        {
          tmpModuleData.setUser(userName);
        }

        if (moduleExistsInGroup)
        {
          if (Tracer.isDebugEnabled())
          {
            Tracer.debug("Update importModuleTableGroup: add " + moduleName);
          }
          tmpModuleData.setUser(userGroupCheckinName);
          importModuleTableGroup.put(moduleName.toLowerCase(), tmpModuleData);
          importModuleNamesLCForGroup.add(moduleName.toLowerCase());
        }
        else
          if (moduleExistsInSuperGroup)
          {
            if (Tracer.isDebugEnabled())
            {
              Tracer.debug("Update importModuleTableSuperGroup: add " + moduleName);
            }
            tmpModuleData.setUser(userSuperGroupCheckinName);
            importModuleTableSuperGroup.put(moduleName.toLowerCase(), tmpModuleData);
            importModuleNamesLCForSuperGroup.add(moduleName.toLowerCase());
          }
          else
          {
            if (Tracer.isDebugEnabled())
            {
              Tracer.debug("Update importModuleTable: add " + moduleName);
            }
            importModuleTable.put(moduleName.toLowerCase(), tmpModuleData);
            importModuleNamesLC.add(moduleName.toLowerCase());
          }

        // The report marks a module as modified when a server module of that name existed, and
        // shows the group, super group or user as owner.
        boolean isModuleUpdate = false;
        if (globalModuleData != null)
        {
          isModuleUpdate = true;
        }
        if (moduleExistsInGroup)
        {
          updateImportReport(importReportModuleName, oldModuleName, importReport, true, false, isModuleUpdate,
              tmpRenameModuleFlag, false, false, false, null, userGroupCheckinName, importWorkflowsAndGroupsContainer
                  .getWorkflows(),
              alreadyProcessedIRWorkflows, alreadyProcessedIRModules, false, false, false, false, false, false);
        }
        else
          if (moduleExistsInSuperGroup)
          {
            updateImportReport(importReportModuleName, oldModuleName, importReport, true, false, isModuleUpdate,
                tmpRenameModuleFlag, false, false, false, null, userSuperGroupCheckinName,
                importWorkflowsAndGroupsContainer.getWorkflows(), alreadyProcessedIRWorkflows, alreadyProcessedIRModules,
                false, false, false, false, false, false);
          }
          else
          {
            updateImportReport(importReportModuleName, oldModuleName, importReport, true, false, isModuleUpdate,
                tmpRenameModuleFlag, false, false, false, userName, null, importWorkflowsAndGroupsContainer
                    .getWorkflows(),
                alreadyProcessedIRWorkflows, alreadyProcessedIRModules, false, false, false, false, false, false);
          }
      }
    }

    if ((errorKey == null) && !checkIfImportIsPossible)
    {
      // Create user if the user not exists
      if (createNewUserEntity)
      {
        Tracer.debug("Create a new user ... " + userName);
        importUserEntity.setPassword(IBISUserEngine.getEncryptedPasswordString(secretKey));
        importUserEntity.setPasswordSalt("");
        if (importUserOrUserGroupName != null)
        {
          importUserEntity.setUserGroup(importUserOrUserGroupName);
        }
        else
          if (tmpIBISUserEngine.getUserGroupDirectory(userGroup).equals(""))
          {
            importUserEntity.setUserGroup("admin");
          }
        UserCreator userCreator = new UserCreator();
        userCreator.createUserOrGroup(suParentUserName, context, userName, importUserEntity.toXMLString(), isUserImport,
            true);
        // Users whose stored salt is not set get the already-encrypted password stored without a
        // second encryption; each process role and user role is reported, and the entity is reread
        // from the server for later steps.
        if (!completeUserGroupImport)
        {
          if (StringUtil.isNotSet(tmpIBISUserEngine.getUserPasswordSalt(userName)))
          {
            // No salt value yet, then use the encoded password
            tmpIBISUserEngine.setPasswordWithoutEncryption(userName, importUserEntity.getPassword());
          }
          List<String> listOfProcessRoles = IBISUserEngine.initializeTaskProcessRoles(importUserEntity
              .getProcessRole());
          for (String processRole : listOfProcessRoles)
          {
            updateImportReport(processRole, null, importReport, false, false, false, false, false, false, false, null,
                null, null, null, null, true, false, false, false, false, false);
          }
          List<String> listOfUserRoles = IBISUserEngine.checkUserRoles(importUserEntity.getRole());
          for (String userRole : listOfUserRoles)
          {
            updateImportReport(userRole, null, importReport, false, false, false, false, false, false, false, null,
                null, null,
                null, null, false, true, false, false, false, false);
          }
          importUserEntity = tmpIBISUserEngine.getUserWithCheck(userName);
        }
        else
        {
          importUserEntity = tmpIBISUserEngine.getUserGroup(userName);
        }
      }

      // Without an owner entity nothing can be stored, so the rest of the real run is skipped and
      // MissingUser is thrown at the end.
      if (importUserEntity == null)
      {
        errorKey = "MissingUser";
      }

      Map<String, String> changedRepositoryPathsAndUUIDsMap = null;

      if (errorKey == null)
      {
        // Check if repository file exists
        File repositoryFile = new File(workDirName, "Repository.zip");
        if (repositoryFile.exists())
        {

          IBISWorkspaceHandler wsh = null;
          try
          {
            Tracer.debug("start import repository data");

            wsh = ServerComponentRegistry.getInstance().getRepositoryHandler().loginIBIS(loginUserName, suParentUserName, true, context.getClientUID());
            IBISNode workingRootNode = wsh.getUserNode(importUserEntity.getUserName());
            if (workingRootNode == null)
            {
              throw new IllegalStateException("Unable to import repository data: Could not get repository user node '" + importUserEntity.getUserName() + "'");
            }

            if (workingRootNode.isUser() || workingRootNode.isGroup())
            {
              // Without tag names the repository is imported once; with tags it is imported once
              // per non-blank tag and the map from the last import is kept.
              if (getTagNames(importTagName).isEmpty())
              {
                changedRepositoryPathsAndUUIDsMap = wsh.importElement(importReport, workingRootNode, repositoryFile,
                    isDeploy, importTagName, importWithDeploy);
              }
              else
              {
                List<String> tagNames = getTagNames(importTagName);
                for (String tagName : tagNames)
                {
                  if (StringUtil.isSet(tagName))
                  {
                    changedRepositoryPathsAndUUIDsMap = wsh.importElement(importReport, workingRootNode, repositoryFile,
                        isDeploy, tagName, importWithDeploy);
                  }
                }
              }

              // References in all three module tables are migrated; the override is workDirName
              // without its trailing separator, for example "/tmp/u/import/" gives
              // "/tmp/u/import".
              if (changedRepositoryPathsAndUUIDsMap != null && !changedRepositoryPathsAndUUIDsMap.isEmpty())
              {
                // rename repository references for all modules
                List<GlobalModuleData> allModuleDataItems = new ArrayList<>();
                allModuleDataItems.addAll(importModuleTable.values());
                allModuleDataItems.addAll(importModuleTableGroup.values());
                allModuleDataItems.addAll(importModuleTableSuperGroup.values());
                // workDirName without the trailing separator
                final String userDirectoryOverride = workDirName.substring(0, workDirName.length()
                    - File.separator.length());
                for (GlobalModuleData moduleData : allModuleDataItems)
                {
                  if (getTagNames(importTagName).isEmpty())
                  {
                    migrateRepositoryReferencesInModuleData(moduleData, changedRepositoryPathsAndUUIDsMap, importTagName, userDirectoryOverride);
                  }
                  else
                  {
                    List<String> tagNames = getTagNames(importTagName);
                    for (String tagName : tagNames)
                    {
                      if (StringUtil.isSet(tagName))
                      {
                        migrateRepositoryReferencesInModuleData(moduleData, changedRepositoryPathsAndUUIDsMap, tagName, userDirectoryOverride);
                      }
                    }
                  }
                }
              }
            }
            else
            {
              Tracer.debug("Existing node is not User/Group");
            }
            Tracer.debug("finish import repository data");
          }
          catch (Exception ex)
          {
            // Repository failures are added to the report and do not stop the import; the session
            // is always closed in the finally block.
            Tracer.error("error importing repository data", ex);
            importReport.addErrorToReport(ex);
          }
          finally
          {
            if (wsh != null)
            {
              wsh.logoff();
            }
          }
        }
      }

      if (errorKey == null)
      {
        // Copy module property files
        if (Tracer.isDebugEnabled())
        {
          Tracer.debug("Copy module property files ...");
        }
        File workDirFile = new File(workDirName + MODULE_DIR);

        // Create old XSLT conf files if needed
        createPropertiesFileForOldXsltIfNeeded(workDirFile, importModuleTable);

        // Only plain files directly in module/ are handled; a single empty file aborts the whole
        // import with ImportZIPContainsEmptyFiles.
        File[] allFiles = workDirFile.listFiles(File::isFile);
        if (allFiles != null)
        {
          for (File allFile : allFiles)
          {
            if (0 == allFile.length())
            {
              throw new VelnonexException("ImportZIPContainsEmptyFiles",
                  allFile.getName());
            }
            String modulePropertiesFileName = allFile.getName();
            // The three descriptor files and every stylesheet or "_xslt.conf" file are skipped;
            // anything else is a module property file named after the module.
            if (!(modulePropertiesFileName.equals(WORKFLOW_DIR + DOT_XML) || modulePropertiesFileName
                .equals(MODULE_XML) || modulePropertiesFileName.equals(USER_XML)))
            {
              if (!(modulePropertiesFileName.endsWith(DOT_XSL) || modulePropertiesFileName.endsWith("_xslt.conf")))
              {
                // No stylesheet
                String propertyFileName = workDirName + MODULE_DIR + File.separator + modulePropertiesFileName;
                if (Tracer.isDebugEnabled())
                {
                  Tracer.debug("Upload moduleProperties for " + propertyFileName);
                }

                // For example "mailer.xml" gives "mailer" and "conv@@@_static_message.file" gives
                // "conv"; a name without a dot gives null and the file is skipped.
                String tmpModuleNameLC = getModuleNameFromFileName(modulePropertiesFileName);
                if (tmpModuleNameLC != null)
                {
                  GlobalModuleData tmpModuleData = getModuleDataFromImportModuleTables(tmpModuleNameLC, importModuleTable, importModuleTableGroup, importModuleTableSuperGroup);
                  if (tmpModuleData != null)
                  {
                    // Check if the IsActive property of the module must be updated ...
                    String tmpPluginGroup = ServerComponentRegistry.getInstance().getPluginEngine().
                        getPluginGroup(tmpModuleData.getPluginName());
                    File propertyFile = new File(propertyFileName);
                    // System connectors get the activation rewrite; the listed adapters and
                    // converters get old property formats converted in place. A module missing
                    // from all three tables only logs a warning, and migration and upload still
                    // happen.
                    if (tmpPluginGroup.equals("System Connector") && propertyFile.isFile())
                    {
                      // Activation of modules must be checked ...
                      if (Tracer.isDebugEnabled())
                      {
                        Tracer.debug("4-systemConnectorActivateMustCheckedFlag and propertyFile exists ... , isDeploy= " +
                            isDeploy + ", isDeactivate=" + isDeactivate);
                      }
                      try
                      {
                        modifyIsActiveProperty(propertyFileName, tmpModuleNameLC, isDeactivate, isDeploy, activateAll,
                            deactivateAll, retainSourceStatus);
                      }
                      catch (Exception ex)
                      {
                        Tracer.debug("Ignore errors during IsActive modification ...", ex);
                      }
                    }
                    else if (isCsvXmlAdapter(tmpModuleData.getPluginName()) && propertyFile.isFile())
                    {
                      try
                      {
                        ModulePropertyHandler propertyHandler = CsvXmlPropertyConverter.convertOldXmlPropertyStructure(XmlUtil.getDocumentThrowing(propertyFile));
                        propertyHandler.setFile(propertyFile);
                        propertyHandler.save();
                      }
                      catch (VelnonexException e)
                      {
                        Tracer.warn("importDataHelper(): cannot convert old Csv-Xml property structure!", e);
                      }
                    }
                    else if ("XML-XLS Adapter".equals(tmpModuleData.getPluginName())
                        || "XLS-XML Adapter".equals(tmpModuleData.getPluginName()))
                    {
                      XLSXMLandFOPropertyConverter.convertOldPOIProcessorProperty(propertyFileName);
                    }
                    else if ("FO Converter".equals(tmpModuleData.getPluginName()))
                    {
                      XLSXMLandFOPropertyConverter.convertOldFOProcessorProperty(propertyFileName);
                    }
                    else if ("XSLT Converter".equals(tmpModuleData.getPluginName()))
                    {
                      XSLTPropertyConverter.convertOldXsltStylesheetPropertyWithJavaCallsAndUpdateXsltTransformerProperty(propertyFileName, "xslt.stylesheet");
                    }
                    else if ("Task Generator".equals(tmpModuleData.getPluginName()))
                    {
                      XSLTPropertyConverter.convertOldXsltStylesheetPropertyWithJavaCallsAndUpdateXsltTransformerProperty(propertyFileName, "xsl.input");
                      XSLTPropertyConverter.convertOldXsltStylesheetPropertyWithJavaCallsAndUpdateXsltTransformerProperty(propertyFileName, "xsl.output");
                    }
                  }
                  else
                  {
                    Tracer.warn("ModuleData not found for '" + tmpModuleNameLC + "'. IsActive modification skipped.");
                  }
                  migratePropertyHandlerForImport(propertyFileName);

                  // User-owned files upload as "user_format" under the owner; group-owned ones
                  // upload as the login user with type "user_format_group_" plus the group name,
                  // and the group and super group tables override the owner's choice.
                  String uploadLoginName;
                  String uploadType;
                  String userFormatGroup = "user_format_group_";
                  if (!importUserEntity.isGroup())
                  {
                    uploadLoginName = userName;
                    uploadType = "user_format";
                  }
                  else
                  {
                    // For user groups module must have the type user_format_group_<name of user group >
                    uploadLoginName = loginUserName;
                    uploadType = userFormatGroup + userName;
                  }

                  if (importModuleNamesLCForGroup.contains(tmpModuleNameLC))
                  {
                    uploadLoginName = loginUserName;
                    uploadType = userFormatGroup + userGroupCheckinName;
                  }
                  else
                    if (importModuleNamesLCForSuperGroup.contains(tmpModuleNameLC))
                    {
                      uploadLoginName = loginUserName;
                      uploadType = userFormatGroup + userSuperGroupCheckinName;
                    }

                  if (Tracer.isDebugEnabled())
                  {
                    Tracer.debug("uploadLoginName=" + uploadLoginName + ", uploadType=" + uploadType
                        + ", propertyFileName=" + propertyFileName);
                  }

                  // The whole file is read into memory and uploaded under its archive file name.
                  FileInputStream fis = new FileInputStream(propertyFileName);
                  IBISController.getInstance().uploadFile(uploadLoginName, null, null, modulePropertiesFileName,
                      uploadType, IBISUtilsHandler.readStream(fis).toByteArray());
                }
              }
            }
          }
        }

        if (Tracer.isDebugEnabled())
        {
          Tracer.debug("---> initialize the modules");
        }

        // Initialize the imported modules of the user, its group and its super group
        Hashtable<String, GlobalModuleData> updateModuleTable1 = workflowEngine.deserializeModuleDataObjects(
            importUserEntity, IBISWorkflowEngine.writeModuleXMLAsByteArray(importModuleTable), context);
        ModuleUpdater moduleUpdater1 = new ModuleUpdater();
        moduleUpdater1.updateModulesNoDelete(suParentUserName, importUserEntity, updateModuleTable1, true, true, true,
            context, true, null);

        // Module-only imports tag their modules here; workflow imports tag the workflows after
        // they are stored.
        if (onlyModuleImport)
        {
          tagImportModules(suParentUserName, context, importUserEntity.getUserName(), importModuleNamesLC,
              importTagName);
        }

        // Group modules prefer the group entity read from the server during check-in; the entity
        // resolved from the target name is the fallback.
        if (!importModuleTableGroup.isEmpty())
        {
          IBISUserEntity userToUse = (importUserGroupEntityCheck != null) ? importUserGroupEntityCheck
              : importUserGroupEntity;
          Hashtable<String, GlobalModuleData> updateModuleTable = workflowEngine.deserializeModuleDataObjects(
              userToUse, IBISWorkflowEngine
              .writeModuleXMLAsByteArray(importModuleTableGroup), context);
          ModuleUpdater moduleUpdater = new ModuleUpdater();
          moduleUpdater.updateModulesNoDelete(suParentUserName, userToUse, updateModuleTable, true, true, true,
              context, true, null);

          if (onlyModuleImport)
          {
            tagImportModules(suParentUserName, context, userToUse.getUserName(), importModuleNamesLCForGroup,
                importTagName);
          }
        }

        if (!importModuleTableSuperGroup.isEmpty())
        {
          IBISUserEntity userToUse = (importSuperUserGroupEntityCheck != null) ? importSuperUserGroupEntityCheck
              : importUserSuperGroupEntity;
          Hashtable<String, GlobalModuleData> updateModuleTable = workflowEngine.deserializeModuleDataObjects(
              userToUse, IBISWorkflowEngine.writeModuleXMLAsByteArray(importModuleTableSuperGroup), context);
          ModuleUpdater moduleUpdater = new ModuleUpdater();
          moduleUpdater.updateModulesNoDelete(suParentUserName, userToUse, updateModuleTable, true, true, true,
              context, true, null);

          if (onlyModuleImport)
          {
            tagImportModules(suParentUserName, context, userToUse.getUserName(), importModuleNamesLCForSuperGroup,
                importTagName);
          }
        }

        // workflow.xml is parsed a second time for storing, so renames made on the first container
        // are lost and are applied again below from listOfRenamedWorkflows.
        if (!onlyModuleImport)
        {
          FileInputStream fileWorkflowInStream = new FileInputStream(workDirName + WORKFLOW_DIR + File.separator
              + WORKFLOW_DIR + DOT_XML);

          boolean tmpInitFlag = false;

          if ((isDeploy && !isDeactivate) || !activateAll || !deactivateAll)
          {
            tmpInitFlag = true;
          }
          if (Tracer.isDebugEnabled())
          {
            Tracer.debug("Set initFlag to true, initialize system connectors");
          }

          Document updateDocument = workflowEngine.parseWorkflowXMLStream(fileWorkflowInStream);

          importWorkflowsAndGroupsContainer =
              workflowEngine.parseIBISWorkflowXMLElementWithPostProcessing(userName, userDirName,
                  updateDocument.getDocumentElement(), tmpInitFlag, null, false);

          // Global variable bookkeeping filled by importWorkflowUpdateUsageOfGV across all
          // workflows and applied to the server after the loop.
          List<String> ignoreGVNames = new ArrayList<>();
          List<String> renamedGVList = new ArrayList<>();
          List<String> createdGVList = new ArrayList<>();
          HashMap<String, WorkflowVariableDefinition> createGlobalVariableList = new HashMap<>();
          HashMap<String, WorkflowVariableDefinition> renameGlobalVariableList = new HashMap<>();
          HashMap<String, WorkflowVariableDefinition> updateGlobalVariableList = new HashMap<>();
          HashMap<String, WorkflowVariableDefinition> gvCaseDiffList = new HashMap<>();

          WorkflowVariableDefinitions serverGVAll = GlobalVariableUtil.getGlobalVariableDefinitionsList();

          // Update the data of the workflows
          for (WorkflowData importWorkflowData : new ArrayList<WorkflowData>(importWorkflowsAndGroupsContainer.getWorkflows()))
          {
            String workflowName = importWorkflowData.getWorkflowName();
            String workflowNameLC = workflowName.toLowerCase();

            String oldWorkflowName = workflowName;

            // When the same owner already has this technical workflow, its global variable usages
            // are removed first so the import can add them back.
            WorkflowData serverSideWorkflowData = workflowEngine.getWorkflowData(workflowName);
            if (serverSideWorkflowData != null && serverSideWorkflowData.getUser().equals(userName) && importWorkflowData.getWorkflowType().equals("technical"))
                GlobalVariableUtil.deleteGlobalVariableFromWorkFlow(workflowName, true);

            if (Tracer.isDebugEnabled())
            {
              Tracer.debug("Found import workflowName=" + workflowName);
            }

            // A renamed workflow also gets a new UID so it does not share identity with the server
            // workflow it clashed with.
            if (listOfRenamedWorkflows.get(workflowNameLC) != null)
            {
              String newWorkflowName = listOfRenamedWorkflows.get(workflowNameLC);
              listOfRenamedWFsForImportReport.put(newWorkflowName, oldWorkflowName);

              if (Tracer.isDebugEnabled())
              {
                Tracer.debug("Renamed new WFName=" + newWorkflowName);
              }

              // Workflow must be renamed because a diagram with the same name exists on the server
              importWorkflowsAndGroupsContainer.renameWorkflow(oldWorkflowName, newWorkflowName);

              // Change workflowUId
              importWorkflowData.setWorkflowUId(new UID().toString());

              // Change workflowName!
              workflowName = newWorkflowName;
              workflowNameLC = workflowName.toLowerCase();
            }

            // Check if the UID exists
            if (existsWorkflowUIDOnServer(importWorkflowData.getWorkflowUId(), importUserOrUserGroupName))
            {
              importWorkflowData.setWorkflowUId(new UID().toString());
            }

            importWorkflowData.setUser(userName);
            importWorkflowData.setUserDirectory(importUserEntity.getUserDirectory());
            if (Tracer.isDebugEnabled())
            {
              Tracer.debug("Set userDir for importWorkflowData to " + importUserEntity.getUserDirectory());
            }

            // Workflows follow the same activation precedence as system connector modules,
            // including the later override by retainStatus or retainSourceStatus.
            if (activateAll)
            {
              importWorkflowData.setIsActive(true);
              if (Tracer.isDebugEnabled())
              {
                Tracer.debug("Activate workflow always");
              }
            }
            else
              if (deactivateAll)
              {
                importWorkflowData.setIsActive(false);
                if (Tracer.isDebugEnabled())
                {
                  Tracer.debug("Deactivate workflow always");
                }
              }
              else
                if (isDeactivate)
                {
                  if (isDeploy && !retainSourceStatus)
                  {
                    if (Tracer.isDebugEnabled())
                    {
                      Tracer.debug("Deactivate workflow always");
                    }
                    importWorkflowData.setIsActive(false);
                  }
                  else
                    if (retainSourceStatus)
                    {
                      checkandUpdateSourceWorkflowStatus(workflowNameLC, importWorkflowData);
                    }
                    else
                    {
                      checkandUpdateWorkflowStatus(workflowNameLC, importWorkflowData);
                    }
                }
                else
                  if (isDeploy && !importWithDeploy)
                  {
                    WorkflowData existsWorkflowData = workflowEngine.getWorkflowData(workflowNameLC);
                    if (existsWorkflowData != null)
                    {
                      importWorkflowData.setIsActive(existsWorkflowData.getIsActive());
                    }
                  }
            if (retainStatus)
            {
              checkandUpdateWorkflowStatus(workflowNameLC, importWorkflowData);
            }
            else
              if (retainSourceStatus)
              {
                checkandUpdateSourceWorkflowStatus(workflowNameLC, importWorkflowData);
              }

            // References are migrated once per non-blank tag; with no tag names getTagNames yields
            // an empty list and no migration runs here.
            if (changedRepositoryPathsAndUUIDsMap != null && !changedRepositoryPathsAndUUIDsMap.isEmpty())
            {
              // Rename repository references
              List<String> tagNames = getTagNames(importTagName);
              for (String tagName : tagNames)
              {
                if (StringUtil.isSet(tagName))
                {
                  migrateRepositoryReferencesInWorkflowData(importWorkflowData, changedRepositoryPathsAndUUIDsMap, tagName);
                }
              }
            }

            GlobalVariableUtil.importWorkflowUpdateUsageOfGV(importWorkflowData, serverGVAll,
                renamedGVList,
                createdGVList, createGlobalVariableList,
                renameGlobalVariableList, updateGlobalVariableList, ignoreGVNames,
                gvCaseDiffList, userName);

            //Update Frames
            Vector<Element> workflowFramesGV = importWorkflowData.getFrames();
            // Variable names in frames are rewritten through the rename and case-difference maps
            // collected so far.
            if (workflowFramesGV != null && !workflowFramesGV.isEmpty())
            {
              GlobalVariableUtil.updateVarNamesInFrames(workflowFramesGV, renameGlobalVariableList,
                  gvCaseDiffList);
              importWorkflowData.setFrames(workflowFramesGV);
            }

            WorkflowDataUtils.updateWorkflowData(importWorkflowData);
            Vector<WorkflowModuleData> wfModuleList = importWorkflowData.getModuleList();

            // Each module entry of the workflow is rewritten for renamed global variables, renamed
            // modules and workflows, ownership and link cleanup, then stored back at the same
            // index.
            for (int wfModuleCount = 0; wfModuleCount < wfModuleList.size(); wfModuleCount++)
            {
              WorkflowModuleData wfModuleData = wfModuleList.elementAt(wfModuleCount);

              //Update modules
              if (!renameGlobalVariableList.isEmpty() || !gvCaseDiffList.isEmpty())
              {
                GlobalVariableUtil.updateVarNamesInVariableMapping(importWorkflowData, wfModuleData,
                    renameGlobalVariableList, gvCaseDiffList);
                if ("Multiplexer".equals(wfModuleData.getPluginName()) || "Demultiplexer".equals(wfModuleData.getPluginName()) ||
                    "Throw".equals(wfModuleData.getPluginName()) || "Wait".equals(wfModuleData.getPluginName()) ||
                    "Validate".equals(wfModuleData.getPluginName()))
                {
                  GlobalVariableUtil.updateVarNamesInModuleProperties(wfModuleData.getWFModulePropertyHandler(), wfModuleData.getPluginName(), renameGlobalVariableList,
                      gvCaseDiffList);
                }
                if ("XML Diff".equals(wfModuleData.getPluginName()) || "Execution Connector".equals(wfModuleData.getPluginName()) || "XSLT Converter".equals(wfModuleData.getPluginName()))
                {

                  IBISPropertyHandler moduleProperties = IBISWorkflowEngine.getAACModelDataFacade().getModuleProperties(wfModuleData.getModuleNameObject());
                  GlobalVariableUtil.updateVarNamesInModuleProperties(moduleProperties, wfModuleData.getPluginName(), renameGlobalVariableList,
                      gvCaseDiffList);
                  IBISWorkflowEngine.getAACModelDataFacade().setModuleProperties(wfModuleData.getModuleNameObject(), moduleProperties);
                }
              }

              String oldWFModuleName = wfModuleData.getModuleName();
              String oldWFModuleNameLC = oldWFModuleName.toLowerCase();
              String newWFModuleName = listOfRenamedModules.get(oldWFModuleNameLC);

              // Entries pointing at a renamed module are switched to the new name by lowercased
              // lookup.
              if (newWFModuleName != null)
              {
                if (Tracer.isDebugEnabled())
                {
                  Tracer.debug("Module name must be renamed, oldWFModuleName=" + oldWFModuleName + ", newWFModuleName="
                      + newWFModuleName);
                }

                wfModuleData.setModuleName(newWFModuleName);
                wfModuleData.setOriginalModuleName(newWFModuleName);
              }
              // When deploying a system diagram into an existing one, each incoming entry's
              // properties replace those of the server entry with the same name and id.
              if (importWithDeploy && "systemdiagram".equals(importWorkflowData.getWorkflowType()))
              {
                // only for system connector system diagram during deploy: use mappings from the module properties from the deployments tagTo version
                WorkflowData existsWorkflowData = workflowEngine.getWorkflowData(workflowNameLC);
                if (existsWorkflowData != null)
                {
                  // search element with same nameAndId in existing workflow
                  Vector<WorkflowModuleData> existingWorkflowModuleList = existsWorkflowData.getModuleList();
                  for (int existingWorkflowModuleCount = 0; existingWorkflowModuleCount < existingWorkflowModuleList.size(); existingWorkflowModuleCount++)
                  {
                    WorkflowModuleData existingWorkflowModuleData = existingWorkflowModuleList.get(existingWorkflowModuleCount);
                    if (wfModuleData.getModuleNameAndId().equals(existingWorkflowModuleData.getModuleNameAndId()))
                    {
                      IBISWorkflowEngine.getAACModelDataFacade().setModuleProperties(existingWorkflowModuleData.getModuleNameObject(), wfModuleData.getWFModulePropertyHandler()); // get attached IBISPropertyHandler to element on target side
                    }
                  }
                }
              }

              // Check the name of the user
              if (Tracer.isDebugEnabled())
              {
                Tracer.debug("Check userName .... oldWFModuleName=" + oldWFModuleName + ", newWFModuleName="
                    + newWFModuleName);
              }

              // A module the workflow uses but the archive does not carry is classified by its
              // server owner, so the owner assignment below picks the same group or super group.
              if (!importModuleNamesLC.contains(oldWFModuleNameLC)
                  && !importModuleNamesLCForGroup.contains(oldWFModuleNameLC)
                  && !importModuleNamesLCForSuperGroup.contains(oldWFModuleNameLC))
              {
                // Module is not part of the import: assign it by its owner on the server
                GlobalModuleData tmpModuleData = workflowEngine.getModuleData(oldWFModuleName);
                if (tmpModuleData != null)
                {
                  String tmpUserName = tmpModuleData.getUser();
                  if (tmpUserName.equalsIgnoreCase(userGroupCheckinName))
                  {
                    importModuleNamesLCForGroup.add(oldWFModuleNameLC);
                    Tracer.debug("Not visible module: update importModuleTableGroupKeys: add " + oldWFModuleName);
                  }
                  else
                    if (tmpUserName.equalsIgnoreCase(userSuperGroupCheckinName))
                    {
                      importModuleNamesLCForSuperGroup.add(oldWFModuleNameLC);
                      Tracer.debug("Not visible module: update importModuleTableSuperGroupKeys: add " + oldWFModuleName);
                    }
                    else
                      if (tmpUserName.equalsIgnoreCase(userName))
                      {
                        importModuleNamesLC.add(oldWFModuleNameLC);
                        Tracer.debug("Not visible module: update importModuleTableKeys: add " + oldWFModuleName);
                      }
                }
              }

              // Owner precedence: a renamed module with a target name gets the target, then group,
              // then super group, otherwise userName.
              if (newWFModuleName != null && (importUserOrUserGroupName != null))
              {
                wfModuleData.setUser(importUserOrUserGroupName);
                if (Tracer.isDebugEnabled())
                {
                  Tracer.debug("Set " + importUserOrUserGroupName + " as userName for renamed module");
                }
              }
              else
                if (importModuleNamesLCForGroup.contains(oldWFModuleNameLC))
                {
                  wfModuleData.setUser(userGroupCheckinName);
                  if (Tracer.isDebugEnabled())
                  {
                    Tracer.debug("Set " + userGroupCheckinName + " as userName for module in Group");
                  }
                }
                else
                  if (importModuleNamesLCForSuperGroup.contains(oldWFModuleNameLC))
                  {
                    wfModuleData.setUser(userSuperGroupCheckinName);
                    if (Tracer.isDebugEnabled())
                    {
                      Tracer.debug("Set " + userSuperGroupCheckinName + " as userName for module in SuperGroup");
                    }
                  }
                  else
                  {
                    wfModuleData.setUser(userName);
                    if (Tracer.isDebugEnabled())
                    {
                      Tracer.debug("Set " + userName + " as userName for module");
                    }
                  }

              //Checks for mux or demux for replacing the right module name
              if (wfModuleData.getPluginName().equals("Multiplexer") || wfModuleData.getPluginName().equals("Demultiplexer"))
              {
                workflowEngine.renameModuleNamesForMuxOrDemux(wfModuleData.getModuleNameObject(), wfModuleData.getModuleId(), wfModuleData.getPluginName(), listOfRenamedModules, new HashSet<>());
              }

              if (wfModuleData.getPluginName().equals("Multiplexer") || wfModuleData.getPluginName().equals("Demultiplexer") || wfModuleData.getPluginName().equals("Splitter"))
              {

                IBISPropertyHandler propertyHandler = wfModuleData.getWFModulePropertyHandler();
                if (propertyHandler != null)
                {
                  workflowEngine.renameModuleNameForMuxDemuxSplitterInWF(propertyHandler, listOfRenamedModules,
                      wfModuleData, null, null);
                }
              }

              // Loop scope frames are rewritten only when renameModuleNameInLoopScope reports a
              // change.
              Vector<Element> workflowFrames = importWorkflowData.getFrames();
              if (workflowFrames != null)
              {
                if (workflowEngine.renameModuleNameInLoopScope(oldWFModuleName, newWFModuleName, workflowFrames, null, null))
                {
                  importWorkflowData.setFrames(workflowFrames);
                }
              }

              if (isDeploy && wfModuleData.getPluginName().equals("Complex Lookup Table"))
              {
                workflowEngine.refreshComplexLookupProperties(wfModuleData.getModuleNameObject());
              }

              if (isDeploy && wfModuleData.getPluginName().equals("Lookup Table"))
              {
                workflowEngine.refreshLookupProperties(wfModuleData.getModuleNameObject());
              }

              // Work-flow connectors and tasks must be checked if properties must be renamed
              if (wfModuleData.getPluginName().equals("Workflow Connector")
                  || wfModuleData.getPluginName().equals("Task Generator"))
              {
                String tmpPropertyFileName = workDirName + MODULE_DIR + File.separator + wfModuleData.getModuleName().
                    toLowerCase() + DOT_XML;
                if (Tracer.isDebugEnabled())
                {
                  Tracer.debug("Check WF-C/Task moduleProperties for " + tmpPropertyFileName);
                }

                File propertyFile = new File(tmpPropertyFileName);
                if (propertyFile.isFile())
                {
                  try
                  {
                    IBISPropertyHandler tmpPH = new IBISPropertyHandler(tmpPropertyFileName);
                    if (tmpPH != null)
                    {
                      if (wfModuleData.getPluginName().equals("Task Generator"))
                      {
                        ListProperty webApplicationList = (ListProperty) tmpPH.get("WebApplications");
                        if (webApplicationList != null && !webApplicationList.isEmpty())
                        {
                          for (int cnt = 0; cnt < webApplicationList.size(); cnt++)
                          {
                            IBISProperty webApplicationProperty = webApplicationList.get(cnt);
                            String webApplicationName = webApplicationProperty.getName();
                            if (webApplicationName != null &&
                                listOfRenamedModules.get(webApplicationName.toLowerCase()) != null)
                            {
                              String tmpNewModuleName = listOfRenamedModules.get(webApplicationName.toLowerCase());
                              // Rename module for Task Generator modules
                              workflowEngine.renameModuleNameInTaskModules(wfModuleData.getUser(), webApplicationName,
                                  tmpNewModuleName, context.getClientUID(), new HashSet<>());
                            }
                          }
                        }
                      }
                      else
                      {
                        // The module part is the text before "(", for example "Mailer(3)" gives
                        // "Mailer"; a value without "(" is used whole.
                        String tmpModuleNameAndId = tmpPH.getProperty("ModuleNameAndId");
                        String tmpModuleName;
                        if (tmpModuleNameAndId.contains("("))
                        {
                          tmpModuleName = tmpModuleNameAndId.substring(0, tmpModuleNameAndId.indexOf("("));
                        }
                        else
                        {
                          tmpModuleName = tmpModuleNameAndId;
                        }
                        if (listOfRenamedModules.get(tmpModuleName.toLowerCase()) != null)
                        {
                          String tmpNewModuleName = listOfRenamedModules.get(tmpModuleName.toLowerCase());
                          workflowEngine.renameModuleNameInWFConnectorModules(wfModuleData.getUser(), tmpModuleName,
                              tmpNewModuleName, null, null, context.getClientUID(), new HashSet<>());
                        }
                        String tmpWorkflowName = tmpPH.getProperty("WorkflowName");
                        if (listOfRenamedWorkflows.get(tmpWorkflowName.toLowerCase()) != null)
                        {
                          String newWorkflowName = listOfRenamedWorkflows.get(tmpWorkflowName.toLowerCase());
                          workflowEngine.renameModuleNameInWFConnectorModules(wfModuleData.getUser(), null, null,
                              tmpWorkflowName, newWorkflowName, context.getClientUID(), new HashSet<>());
                        }
                      }

                      // A missing useVariableFiltering is taken from the referenced workflow in
                      // this import; any exception in this block, such as a missing property or
                      // workflow, is logged and ignored.
                      if (wfModuleData.getPluginName().equals("Workflow Connector"))
                      {
                        // Set property "useVariableFiltering" if it does not exist
                        IBISPropertyHandler wfModuleProperty = wfModuleData.getWFModulePropertyHandler();
                        if (wfModuleProperty == null)
                        {
                          wfModuleProperty = new IBISPropertyHandler();
                        }
                        if (wfModuleProperty.get("useVariableFiltering") == null)
                        {
                          wfModuleProperty.setProperty("useVariableFiltering", importWorkflowsAndGroupsContainer.
                              getWorkflow(tmpPH.getProperty("WorkflowName")).getVariableDefinitions().
                              isRequireVariableFiltering());
                          wfModuleData.setWFModulePropertyHandler(wfModuleProperty);
                        }
                      }
                    }
                    else
                    {
                      if (Tracer.isDebugEnabled())
                      {
                        Tracer.debug("WF-C/Task moduleProperties: tmpPH == null");
                      }
                    }
                  }
                  catch (Exception ex)
                  {
                    Tracer.debug("Ignore errors during WF connector check for names ...", ex);
                  }
                }
                else
                {
                  if (Tracer.isDebugEnabled())
                  {
                    Tracer.debug("WF-C/Task moduleProperties not found ...");
                  }
                }
              }

              // Check WF-C links
              Vector<DefaultWorkflowLink> wfLinkList = wfModuleData.getWorkflowLinkList();
              // Workflow links naming a renamed workflow are pointed at the new name.
              if (!wfLinkList.isEmpty())
              {
                for (int cnt = 0; cnt < wfLinkList.size(); cnt++)
                {
                  DefaultWorkflowLink link = wfLinkList.elementAt(cnt);
                  String linkWorkflowName = link.getWorkflowName();
                  if (listOfRenamedWorkflows.get(linkWorkflowName.toLowerCase()) != null)
                  {
                    String newWorkflowName = listOfRenamedWorkflows.get(linkWorkflowName.toLowerCase());
                    if (Tracer.isDebugEnabled())
                    {
                      Tracer.debug("Renamed WFLink: oldWFName=" + linkWorkflowName + ", newWorkflowName="
                          + newWorkflowName);
                    }
                    link.setWorkflowName(newWorkflowName);
                  }
                }
              }

              // Check the names of the system connectors
              if (IBISWorkflowEngineLinks.isSystemDiagramExternalSystemOrVRSuiteModuleType(wfModuleData))
              {
                IBISPropertyHandler wfModulePH = wfModuleData.getWFModulePropertyHandler();
                if (wfModulePH != null)
                {
                  ListProperty resourcesLinkedProperty = (ListProperty) wfModulePH.get("ResourcesLinked");
                  if (resourcesLinkedProperty != null)
                  {
                    for (int cnt = 0; cnt < resourcesLinkedProperty.size(); cnt++)
                    {
                      IBISProperty property = resourcesLinkedProperty.get(cnt);
                      String linkedSCName = property.getStringValue();
                      if (linkedSCName != null)
                      {
                        linkedSCName = linkedSCName.toLowerCase();
                        if (Tracer.isDebugEnabled())
                        {
                          Tracer.debug(cnt + ".) found linkedSCName=" + linkedSCName);
                        }
                        String tmpNewLinkedSCName = listOfRenamedModules.get(linkedSCName.toLowerCase());
                        if (tmpNewLinkedSCName != null)
                        {
                          property.setValue(tmpNewLinkedSCName);
                        }
                      }
                      else
                      {
                        if (Tracer.isDebugEnabled())
                        {
                          Tracer.debug("linkedSCName == null");
                        }
                      }

                    }
                  }
                }
                else
                {
                  if (Tracer.isDebugEnabled())
                  {
                    Tracer.debug("wfModulePH == null");
                  }
                }
              }

              // Remove "LinkChanges" for WorkflowModuleData
              IBISPropertyHandler wfModulePH = wfModuleData.getWFModulePropertyHandler();
              if (wfModulePH != null)
              {
                wfModulePH.removeProperty("LinkChanges");
              }

              // Remove "LinkChanges" for WorkflowConnections
              if (wfModuleData.getModuleOutIds() != null)
              {
                for (I_WorkflowTransition connection: wfModuleData.getModuleOutIds().values())
                {
                  IBISPropertyHandler connectionPH = connection.getProperties();
                  if (connectionPH != null)
                  {
                    connectionPH.removeProperty("LinkChanges");
                  }
                }
              }

              // Store the updated WorkflowModuleData in the module list again
              wfModuleList.setElementAt(wfModuleData, wfModuleCount);
            }

            // Unlike modules, a workflow comment gets the prefix only when it does not already
            // start with it, so repeated imports do not stack prefixes.
            importWorkflowData.setVersion("");
            if (StringUtil.isSet(checkinComment))
            {
              importWorkflowData.setCheckinComment(checkinComment);
            }
            else
            {
              String tmpCheckinComment = importWorkflowData.getCheckinComment();
              if (tmpCheckinComment.contains("@@@"))
              {
                if (isDeploy && !importWithDeploy)
                {
                  if (!tmpCheckinComment.startsWith("DefaultCommitCommentDeploy"))
                  {
                    importWorkflowData.setCheckinComment("DefaultCommitCommentDeploy###" + tmpCheckinComment);
                  }
                }
                else
                {
                  if (!tmpCheckinComment.startsWith("DefaultCommitCommentImport"))
                  {
                    importWorkflowData.setCheckinComment("DefaultCommitCommentImport###" + tmpCheckinComment);
                  }
                }
              }
              else
              {
                if (isDeploy && !importWithDeploy)
                {
                  importWorkflowData.setCheckinComment(DEFAULT_COMMIT_COMMENT_DEPLOY);
                }
                else
                {
                  importWorkflowData.setCheckinComment(DEFAULT_COMMIT_COMMENT_IMPORT);
                }
              }
            }

            if (StringUtil.isSet(userComment))
            {
              importWorkflowData.setUserComment(userComment);
            }

            importWorkflowData.setCheckoutUser(loginUserName);

            // The report owner is the user name, or the group name when the owner entity is a
            // group.
            String importReportUserName = null;
            String importReportUserGroupName = null;
            if (!importUserEntity.isGroup())
            {
              importReportUserName = importUserEntity.getUserName();
            }
            else
            {
              importReportUserGroupName = importUserEntity.getUserName();

            }
            // A renamed workflow is reported as a warning with old and new names; others as
            // created or modified, depending on whether the server already has the name.
            if (listOfRenamedWFsForImportReport.get(workflowName) != null)
            {
              oldWorkflowName = listOfRenamedWFsForImportReport.get(workflowName);

              updateImportReport(workflowName, oldWorkflowName, importReport, false, true, false, true, false, false,
                  false, importReportUserName, importReportUserGroupName, importWorkflowsAndGroupsContainer
                      .getWorkflows(), alreadyProcessedIRWorkflows, alreadyProcessedIRModules, false, false, false,
                  false, false, false);
            }
            else
              if (listOfRenamedWorkflows.get(workflowNameLC) == null)
              {
                WorkflowData existsWorkflowData = workflowEngine.getWorkflowData(workflowName);
                if (existsWorkflowData == null)
                {
                  updateImportReport(workflowName, oldWorkflowName, importReport, false, true, false, false, false,
                      false, false, importReportUserName, importReportUserGroupName, importWorkflowsAndGroupsContainer.getWorkflows(),
                      alreadyProcessedIRWorkflows, alreadyProcessedIRModules, false, false, false, false, false, false);
                }
                else
                {
                  updateImportReport(workflowName, oldWorkflowName, importReport, false, true, true, false, false, false,
                      false, importReportUserName, importReportUserGroupName, importWorkflowsAndGroupsContainer.getWorkflows(),
                      alreadyProcessedIRWorkflows, alreadyProcessedIRModules, false, false, false, false, false, false);
                }
              }
          }
          // Update all variables usage frame which consider the renamed workflows
          GlobalVariableUtil.updateGVUsageForRenamedWorkflows(listOfRenamedWorkflows, updateGlobalVariableList,
              createGlobalVariableList, renameGlobalVariableList, userName);

          // Update all variables usage frame which consider the renamed Modules
          GlobalVariableUtil.updateGVUsageForRenamedModules(listOfRenamedModules, updateGlobalVariableList,
              createGlobalVariableList, renameGlobalVariableList, userName);

          // Collected global variable changes are written only after every workflow has been
          // processed, in the order update, create, rename.
          for (Map.Entry<String, WorkflowVariableDefinition> entry : updateGlobalVariableList.entrySet())
          {
            WorkflowVariableDefinition wfvardef = entry.getValue();
            GlobalVariableUtil.updateGlobalVariable(wfvardef, userName);
            if (Tracer.isDebugEnabled())
              Tracer.debug("Updating globalVariables during Import");
          }
          for (Map.Entry<String, WorkflowVariableDefinition> entry : createGlobalVariableList.entrySet())
          {
            WorkflowVariableDefinition wfvardef = entry.getValue();
            GlobalVariableUtil.updateGlobalVariable(wfvardef, userName);
            if (Tracer.isDebugEnabled())
              Tracer.debug("Creating new globalVariables during Import");
          }
          for (Map.Entry<String, WorkflowVariableDefinition> entry : renameGlobalVariableList.entrySet())
          {
            WorkflowVariableDefinition wfvardef = entry.getValue();
            GlobalVariableUtil.updateGlobalVariable(wfvardef, userName);
            if (Tracer.isDebugEnabled())
              Tracer.debug("Renamin globalVariables with Matching type and name during Import");
          }
          for (String gvName : createdGVList)
          {
            updateImportReport(gvName, "", importReport, false, false, false, false, false, false, false, null,
                userGroupCheckinName, importWorkflowsAndGroupsContainer.getWorkflows(), alreadyProcessedIRWorkflows,
                alreadyProcessedIRModules, false, false, true, false, false, false);
          }
          // Renamed entries are stored as "old|new", for example "rate|rate_1" reports old "rate"
          // and new "rate_1".
          for (String gvName : renamedGVList)
          {
            String newName = gvName.substring(gvName.indexOf("|") + 1);
            String oldName = gvName.substring(0, gvName.indexOf("|"));
            updateImportReport(newName, oldName, importReport, false, false, false, true, false, false, false, null,
                userGroupCheckinName, importWorkflowsAndGroupsContainer.getWorkflows(),
                alreadyProcessedIRWorkflows,
                alreadyProcessedIRModules, false, false, false, true, false, false);
          }
          for (Map.Entry<String, WorkflowVariableDefinition> entry : gvCaseDiffList.entrySet())
          {
            WorkflowVariableDefinition serverVarDef = entry.getValue();
            String newName = serverVarDef.getName();
            String oldName = entry.getKey();
            updateImportReport(newName, oldName, importReport, false, false, false, true, false, false, false, null,
                userGroupCheckinName, importWorkflowsAndGroupsContainer.getWorkflows(), alreadyProcessedIRWorkflows,
                alreadyProcessedIRModules, false, false, false, false, true, false);
          }

          if (Tracer.isDebugEnabled())
          {
            Tracer.debug("importDataHelper ---> initialize the workflows");
            Tracer.debug("Creating updating and renaming globalVariables during Import");
          }
          // Stores the rewritten workflows for the owner without deleting other workflows.
          WorkflowUpdater workflowUpdater = new WorkflowUpdater();

          workflowUpdater.updateWorkflowsNoDelete(//
              suParentUserName, importUserEntity, importWorkflowsAndGroupsContainer, true, true, true, context, true,
              null, true, false, null);

          // Every stored workflow name is tagged under each tag; tag comments are set afterwards
          // only when a comment was given.
          tagImportWorkflows(suParentUserName, context, importUserEntity.getUserName(),
              importWorkflowsAndGroupsContainer.getWorkflowsMap().keySet(), importTagName, importReport);

          if (importTagName != null && StringUtil.isSet(importTagNameComment))
          {
            List<String> tagNames = getTagNames(importTagName);

            for (String tagName : tagNames)
            {
              if (StringUtil.isSet(tagName))
              {
                getVersionEngine().getTaggingEngine().setCommentForTag(tagName, importUserEntity, importTagNameComment);
              }
            }
          }
        }
      } // if (errorKey == null)
      else
      {
        Tracer.debug("error found: errorKey = " + errorKey);
      }
    }

    // Runs in every real run, even after an error: workflow connector modules of the archive that
    // point to a renamed workflow are updated.
    if (!checkIfImportIsPossible)
    {
      // Check and renamed WFConnectors for renamed workflows
      updateWorkflowConnectorLinksForRenamedWorkflows(listOfRenamedWorkflows, importModuleTableRead);
    }

    // Group imports treat each other subdirectory as a child user or group named after the
    // directory, with no target name, isDeactivate true and initialCall false.
    if (completeUserGroupImport && (errorKey == null))
    {
      // Search recursive the subdirs and start the import !
      File workDirFile = new File(workDirName);
      File[] allFiles = workDirFile.listFiles();

      if (allFiles != null)
      {
        // Import subdirs
        for (File allFile : allFiles)
        {
          String directoryName = allFile.getName();

          if (!(directoryName.equals(MODULE_DIR) || directoryName.equals(WORKFLOW_DIR)
              || directoryName.equals("log") || directoryName.equals("error") || directoryName.equals("tmp")
              || directoryName.equals(IMPORT_DIR) || directoryName.equals("export")))
          {
            File fisFile = new File(workDirName + directoryName);
            if (fisFile.isDirectory())
            {
              if (Tracer.isDebugEnabled())
              {
                Tracer.debug("import child user/usergroup ---> directoryName=" + directoryName);
              }
              String newWorkDirName = workDirName + directoryName + File.separator;

              // Recursive call
              try
              {
                // A VelnonexException from a child is turned into this pass's error state, so the
                // last failing child's key is thrown at the end; other exceptions leave this
                // method at once.
                importDataHelper(suParentUserName, onlyModuleImport, completeUserOrUserGroupImport, newWorkDirName,
                    directoryName, context, checkIfImportIsPossible, null, true, false, isDeploy, checkinComment,
                    overwriteUserRoles, ignoreUserRoles, activateAll, deactivateAll, renameCreateModuleForNonSysConn,
                    importModulesToSameGroup, importTagName, importTagNameComment, importReport,
                    alreadyProcessedIRWorkflows, alreadyProcessedIRModules, importWithDeploy, unlockDiagramAndModules,
                    retainStatus, userComment, retainSourceStatus, importUserTagNames);
              }
              catch (VelnonexException ex)
              {
                // getting the error codes from the VelnonexException
                errorKey = ex.getErrorKey();
                String[] errorParams = ex.getParams();
                if (errorParams != null)
                {
                  if (errorParams.length > 0)
                  {
                    errorParam1 = errorParams[0];
                  }
                  if (errorParams.length > 1)
                  {
                    errorParam2 = errorParams[1];
                  }
                }

                Tracer.error("VelnonexException caught ... errorKey set to " + errorKey + ", errorParam1=" + errorParam1
                    + ", errorParam2=" + errorParam2, ex);
              }
            }
          }
        }
      }
    }

    if (errorKey == null)
    {

      if (Tracer.isDebugEnabled())
      {
        Tracer.debug("listOfNotConfiguredPlugins.size()=" + listOfNotConfiguredPlugins.size());
      }

      // Missing plugin configurations are reported as warnings only when no error occurred.
      if (!listOfNotConfiguredPlugins.isEmpty())
      {
        Enumeration<String> pluginKeys = listOfNotConfiguredPlugins.keys();
        String pluginName;
        while (pluginKeys.hasMoreElements())
        {
          pluginName = pluginKeys.nextElement();
          updateImportReport(pluginName, null, importReport, false, false, false, false, true, false, false, userName, null,
              importWorkflowsAndGroupsContainer.getWorkflows(), alreadyProcessedIRWorkflows, alreadyProcessedIRModules,
              false, false, false, false, false, false);
        }
      }
    }

    // The exception carries two, one or no parameters, matching which error parameters are set.
    if ((errorKey != null) && !errorKey.equalsIgnoreCase("ImportWarningRenamedModules"))
    {
      if (Tracer.isDebugEnabled())
      {
        Tracer.debug("errorKey=" + errorKey + ", errorParam1=" + errorParam1 + ", errorParam2=" + errorParam2);
      }
      if (errorParam2 != null)
      {
        throw new VelnonexException(errorKey, errorParam1, errorParam2);
      }
      else
        if (errorParam1 != null)
        {
          throw new VelnonexException(errorKey, errorParam1);
        }
        else
        {
          throw new VelnonexException(errorKey);
        }
    }
  }

	/**
	 * @param importUserCheckTmp
	 * @param importUserOrUserGroupName
	 * @return true if one of the additional user groups of the user matches the given name (ignoring case)
	 */
	private boolean hasRightsForAdditionalUserGroup(IBISUserEntity importUserCheckTmp, String importUserOrUserGroupName) {
		// The user has rights for the target when any of its additional groups equals it ignoring
		// case; with no additional groups the result is false.
		boolean hasRightsForAddGroup = false;
		if (importUserCheckTmp.hasAdditionalUserGroups()) {
			Vector<String> addGroup = importUserCheckTmp.getAdditionalUserGroups();
			Iterator<String> addGroupIt = addGroup.iterator();
			while (addGroupIt.hasNext()) {
				String addGroupName = addGroupIt.next();
				if (addGroupName.equalsIgnoreCase(importUserOrUserGroupName)) {
					hasRightsForAddGroup = true;
					break;
				}
			}
		}
		return hasRightsForAddGroup;
	}

	/**
	 * Returns the modules to be imported whose names match modules that are in the checked out state in some other
	 * user's cache, each as "name (checkout user)".
	 * @param context
	 * @param importModuleTableRead
	 */
	private List<String> getBlockedModulesWithSameName(ModelChangeContext context, Hashtable<String, GlobalModuleData> importModuleTableRead) {
		// The detector compares the archive's modules with the cache; each entry is formatted as
		// "name (checkout user)" for the lock error parameter.
		ModuleBlockedElementsWithSameNameInCacheDetector moduleDetector =
				new ModuleBlockedElementsWithSameNameInCacheDetector(importModuleTableRead.values(), context);

		// HashMap iteration order is not fixed, so the joined names can appear in any order.
		HashMap<ModuleName, String> checkoutUsersPerModule = moduleDetector.getCheckoutUsersPerElement();
		List<String> elementUserList = new ArrayList<String>();
		for (ModuleName elementName : checkoutUsersPerModule.keySet()) {
			elementUserList.add(elementName.getName() + " (" + checkoutUsersPerModule.get(elementName) + ")");
		}
		return elementUserList;
	}

	/**
	 * Returns the workflows to be imported whose names match workflows that are in the checked out state in some
	 * other user's cache, each as "name (checkout user)".
	 * @param context
	 * @param importWorkflowsAndGroupsContainer
	 */
	private List<String> getBlockedWorkflowsWithSameName(ModelChangeContext context,
			WorkflowsAndGroupsContainer importWorkflowsAndGroupsContainer) {
		// Same formatting as for modules, for diagrams in the archive checked out by others.
		DiagramBlockedElementsWithSameNameInCacheDetector diagramDetector =
				new DiagramBlockedElementsWithSameNameInCacheDetector(importWorkflowsAndGroupsContainer.getWorkflows(), context);

		HashMap<WorkflowName, String> checkoutUsersPerWorkflow = diagramDetector.getCheckoutUsersPerElement();
		List<String> elementUserList = new ArrayList<String>();
		for (WorkflowName elementName : checkoutUsersPerWorkflow.keySet()) {
			elementUserList.add(elementName.getName() + " (" + checkoutUsersPerWorkflow.get(elementName) + ")");
		}
		return elementUserList;
	}

	/**
	 * for old checkoutUsers of modules which are about to be overridden, there is a notification about forced
	 * unblocked received, because otherwise they won't know that their modules had been unblocked.
	 * @param context
	 * @param importedModules
	 */
	private void notifyOldCheckoutUsersAboutUnblockingTheirModules(ModelChangeContext context,
			Collection<GlobalModuleData> importedModules) {
		// Each module checked out by another user in the cache produces one notification to that
		// user, sent on behalf of the login user.
		ModuleBlockedElementsWithSameNameInCacheDetector moduleDetector =
				new ModuleBlockedElementsWithSameNameInCacheDetector(importedModules, context);
		HashMap<ModuleName, String> checkoutUsersPerModule = moduleDetector.getCheckoutUsersPerElement();

		for (ModuleName moduleName : checkoutUsersPerModule.keySet()) {
			String checkoutUser = checkoutUsersPerModule.get(moduleName);

			AbstractForcedUnblockNotifier notifier =
					new ServerModuleForcedUnblockNotifier(context.getLoginUser(), moduleName);
			notifier.notifyUser(checkoutUser);
		}
	}

	/**
	 * for old checkoutUsers of workflows which are about to be overridden, there is a notification about forced
	 * unblocked received, because otherwise they won't know that their workflows had been unblocked.
	 * @param context
	 * @param importedWorkflows
	 */
	private void notifyOldCheckoutUsersAboutUnblockingTheirDiagrams(ModelChangeContext context,
			Collection<WorkflowData> importedWorkflows) {

		// Each diagram checked out by another user produces one notification, sent on behalf of
		// the login user.
		DiagramBlockedElementsWithSameNameInCacheDetector diagramDetector =
				new DiagramBlockedElementsWithSameNameInCacheDetector(importedWorkflows, context);
		HashMap<WorkflowName, String> checkoutUsersPerWorkflow = diagramDetector.getCheckoutUsersPerElement();

		for (WorkflowName workflowName : checkoutUsersPerWorkflow.keySet()) {
			String checkoutUser = checkoutUsersPerWorkflow.get(workflowName);

			AbstractForcedUnblockNotifier notifier =
					new ServerDiagramForcedUnblockNotifier(context.getLoginUser(), workflowName);
			notifier.notifyUser(checkoutUser);
		}
	}

	/**
	 *
	 * @param pluginGroup
	 * @return true if pluginGroup is either "CSV-XML Adapter" or "XML-CSV Adapter"; <code>false</code> otherwise.
	 */
	private boolean isCsvXmlAdapter(String pluginGroup) {
		// Exact, case-sensitive match on two plugin names.
		boolean isCsvXmlAdapter = pluginGroup.equals("CSV-XML Adapter");
		boolean isXmlCsvAdapter = pluginGroup.equals("XML-CSV Adapter");
		if (Tracer.isDebugEnabled()) {
			Tracer.debug("isCsvXmlAdapter(" + pluginGroup + "): csv-xml=" + isCsvXmlAdapter);
			Tracer.debug("isCsvXmlAdapter(" + pluginGroup + "): xml-csv=" + isXmlCsvAdapter);
		}
		return isCsvXmlAdapter || isXmlCsvAdapter;
	}

	/**
	 * renames the module name of the (up to) five configuration files
	 * from "old name+suffix" to "new name + suffix"
	 *
	 * @param newModuleNameLC New name for the module.
	 * @param oldModuleNameLC Old name for the module.
	 * @param moduleDir Location of the module.
	 * @throws IOException
	 */
	private void renameModuleConfigurationFiles(String newModuleNameLC, String oldModuleNameLC, String moduleDir) throws IOException {
		// Each of the five suffixes is moved only if such a file exists, so modules with fewer
		// files are handled alike.
		renameIfFileExists(moduleDir, oldModuleNameLC, newModuleNameLC, ".xml");
		renameIfFileExists(moduleDir, oldModuleNameLC, newModuleNameLC, ".xsl");
		renameIfFileExists(moduleDir, oldModuleNameLC, newModuleNameLC, "@@@input.xsl");
		renameIfFileExists(moduleDir, oldModuleNameLC, newModuleNameLC, "@@@output.xsl");
		renameIfFileExists(moduleDir, oldModuleNameLC, newModuleNameLC, "@@@_static_message.file");
	}

	private void renameIfFileExists(String moduleDir, String oldModuleNameLC, String newModuleNameLC, String suffix)
			throws IOException {
		// Files.move without options fails when the target already exists, and that IOException
		// reaches the caller.
		FileSystem fileSystem = FileSystems.getDefault();
		Path source = fileSystem.getPath(moduleDir, oldModuleNameLC + suffix);
		if (Files.isRegularFile(source)) {
			Files.move(source, source.resolveSibling(newModuleNameLC + suffix));
		}
	}

	/**
	 * Check if a Workflow with given UID already exists on the server.
	 *
	 * @param workflowUId the UID for which to check.
	 * @return true, if Workflow exists on the server.
	 */
	private boolean existsWorkflowUIDOnServer(String workflowUId, String userOrUserGroupName) {
		// The check is limited to workflows of the given user or group, so the same UID elsewhere
		// is not a clash.
		List<String> allWorkflowUIDs = getAllWorkflowUIDs(userOrUserGroupName);
		return allWorkflowUIDs.contains(workflowUId);
	}

	/**
	 * @return a list of all workflow UIDs for the given user or user group.
	 */
	private List<String> getAllWorkflowUIDs(String userOrUserGroupName) {
		// Collects the UIDs of all workflows the engine returns for that user or group.
		Vector<WorkflowData> wfs = IBISController.getInstance().getWorkflowEngine().getWorkflowsForUserOrUserGroup(userOrUserGroupName);
		List<String> workflowUIDs = new ArrayList<>(wfs.size());
		for (WorkflowData wfData : wfs) {
			workflowUIDs.add(wfData.getWorkflowUId());
		}
		return workflowUIDs;
	}

	/**
	 * Check if a Module with given UID already exists on the server.
	 *
	 * @param moduleUUId the UID to check.
	 * @return true if module with given UID exists on server; false otherwise.
	 */
	private boolean existsModuleUIDOnServer(String moduleUUId, String userOrUserGroupName) {
		// Gathers the UIDs of the user's or group's modules into a set and tests membership.
		Set<GlobalModuleData> moduleIds = IBISController.getInstance().getWorkflowEngine().getModulesForUserOrUserGroup(userOrUserGroupName);
		return moduleIds.stream().map(GlobalModuleData::getModuleUId).collect(Collectors.toSet()).contains(moduleUUId);
	}

	/**
	 * Update the links of the imported modules to the imported workflows
	 */
	private void updateWorkflowConnectorLinksForRenamedWorkflows(Hashtable<String, String> mapOfRenamedWorkflows,
			Hashtable<String, GlobalModuleData> importModuleTableRead) {

		// Only "Workflow Connector" modules are handled; their WorkflowName property is looked up
		// lowercased and replaced with the new name.
		ModelDataFacade modelDataFacade = ServerComponentRegistry.getInstance().getDataFacade().getModelDataFacade();

		// update the workflow name in the properties of each Workflow Connector module
		for (GlobalModuleData moduleData : importModuleTableRead.values()) {
			if (moduleData.getPluginName().equals("Workflow Connector")) {
				IBISPropertyHandler moduleProperties = modelDataFacade.getModuleProperties(moduleData.getModuleNameObject());
				if (moduleProperties != null) {
					String oldWorkflowName = moduleProperties.getProperty("WorkflowName");
					if (StringUtil.isSet(oldWorkflowName) && mapOfRenamedWorkflows.keySet().contains(oldWorkflowName.toLowerCase())) {
						String newWorkflowName = mapOfRenamedWorkflows.get(oldWorkflowName.toLowerCase());
						moduleProperties.setProperty("WorkflowName", newWorkflowName);
						modelDataFacade.setModuleProperties(moduleData.getModuleNameObject(), moduleProperties);
					}
				} else {
					Tracer.debug("Module properties are not set for module: " + moduleData.getModuleNameObject().getName());
				}
			}
		}
	}

	/**
	 * @param tmpModuleName
	 * @param importModuleTable
	 * @param importModuleTableGroup
	 * @param importModuleTableSuperGroup
	 * @return the module data from the first table that contains the module, or null
	 */
	private GlobalModuleData getModuleDataFromImportModuleTables(String tmpModuleName, Hashtable<String, GlobalModuleData> importModuleTable,
			Hashtable<String, GlobalModuleData> importModuleTableGroup, Hashtable<String, GlobalModuleData> importModuleTableSuperGroup) {

		// Lookup order is user table, then group, then super group; the first hit wins and null
		// means no table has it.
		GlobalModuleData tmpModuleData = importModuleTable.get(tmpModuleName);
		if (tmpModuleData == null) {
			if (Tracer.isDebugEnabled()) {
				Tracer.debug("1-Module in importModuleTable not found ...");
			}

			tmpModuleData = importModuleTableGroup.get(tmpModuleName);
			if (tmpModuleData == null) {
				if (Tracer.isDebugEnabled()) {
					Tracer.debug("2-Module in importModuleTableGroup not found ...");
				}

				tmpModuleData = importModuleTableSuperGroup.get(tmpModuleName);
				if (tmpModuleData == null) {
					if (Tracer.isDebugEnabled()) {
						Tracer.debug("3-Module in importModuleTableSuperGroup not found ...");
					}
				}
			}
		}

		return tmpModuleData;
	}

	/** Returns the module name of a file name without the extension and without any part from the last "@@@" on. */
	private static String getModuleNameFromFileName(String modulePropertyName) {
		// Strips the last extension, then anything from the last "@@@": "task@@@input.xsl" gives
		// "task", "a.b.xml" gives "a.b", and a name without a dot gives null.
		int indexTmpModuleName = modulePropertyName.lastIndexOf(".");
		String tmpModuleName = null;
		if (indexTmpModuleName != -1) {
			tmpModuleName = modulePropertyName.substring(0, indexTmpModuleName);

			// special handling for module names with @@@
			int indexTmpModuleName2 = tmpModuleName.lastIndexOf("@@@");
			if (indexTmpModuleName2 != -1) {
				tmpModuleName = tmpModuleName.substring(0, indexTmpModuleName2);
			}

			if (Tracer.isDebugEnabled()) {
				Tracer.debug("Found tmpModuleName=" + tmpModuleName);
			}
		}
		return tmpModuleName;
	}

	/**
	 * For each XSLT Converter stylesheet in the directory this creates an empty property file next
	 * to it if none exists, and one per version file in the module's version directory, so the
	 * later migration has a property file to fill.
	 */
	public static void createPropertiesFileForOldXsltIfNeeded(File workDirFile, Map<String, GlobalModuleData> moduleDataParsedFromModuleXML) {
		File[] xslFiles = workDirFile.listFiles((pathname) -> pathname.isFile() && pathname.getName().endsWith(".xsl"));
		if (xslFiles != null) {
			for (File xslFile : xslFiles) {
				// find out module name.
				String tmpModuleName = getModuleNameFromFileName(xslFile.getName());
				GlobalModuleData moduleData = moduleDataParsedFromModuleXML.get(tmpModuleName);
				if (moduleData != null && "XSLT Converter".equals(moduleData.getPluginName())) {
					Tracer.debugf("createPropertiesFileForOldXsltIfNeeded: moduleName=%s", tmpModuleName);
					// version Dir xsl name:
					String xslFileName = tmpModuleName + ".xsl";
					// remove .xsl file extension:
					String pathWithoutFileExtension = getFilePathWithoutDotXmlOrXsl(xslFile.getAbsolutePath());

					// version .xml property file
					File modulePropertiesFile = new File(pathWithoutFileExtension + ".xml");
					if (!modulePropertiesFile.isFile()) {
						createEmptyPropertyHandlerFile(modulePropertiesFile);
					}

					// check if version directory exists
					File versionDirectory = new File(pathWithoutFileExtension);
					if (versionDirectory.isDirectory()) {
						// Version files are named "<module>.xsl" plus a suffix; the same suffix is
						// appended to "<module>.xml" inside the version directory.
						for (File versionDirXslFile : versionDirectory.listFiles(getFilenameStartsWithFilter(xslFileName))) {
							// generate property file for every version
							String versionSuffix = versionDirXslFile.getName().substring(xslFileName.length());
							String versionDirXmlFilePath = pathWithoutFileExtension + File.separator + tmpModuleName + ".xml" + versionSuffix;
							File versionDirModulePropertiesFile = new File(versionDirXmlFilePath);
							if (!versionDirModulePropertiesFile.isFile()) {
								Tracer.debugf("createEmptyPropertyHandlerFile '%s'", versionDirModulePropertiesFile);
								createEmptyPropertyHandlerFile(versionDirModulePropertiesFile);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Filter used for version directories, matching files that begin with the given module file
	 * name.
	 */
	private static FilenameFilter getFilenameStartsWithFilter(final String fileNamePrefix) {
		return (dir, name) -> name.startsWith(fileNamePrefix);
	}

	/**
	 * Writes a property handler with no properties to the given file.
	 */
	private static void createEmptyPropertyHandlerFile(File modulePropertyFile) {
		IBISPropertyHandler newPH = new IBISPropertyHandler();
		newPH.setFile(modulePropertyFile);
		//write the file
		newPH.save();
	}

	/**
	 * convert an old CSV-XML adapter xml file to the module property handler format.
	 * @param xmlFile the xml file holding old UI options
	 */
	private static void createModulePropertyHandlerFile(File xmlFile) {
		// Rewrites the file in place in the new format; only VelnonexException is caught, so other
		// runtime failures reach the caller.
		org.dom4j.Document document;
		try {
			document = XmlUtil.getDocumentThrowing(xmlFile);

			// build new data structure
			ModulePropertyHandler propertyHandler = CsvXmlPropertyConverter.convertOldXmlPropertyStructure(document);

			// save to the same file
			propertyHandler.setFile(xmlFile);
			propertyHandler.save();
		} catch (VelnonexException e) {
			// Only VelnonexException is caught. That one file is logged and skipped, and the
			// callers' loops continue with the next file.
			Tracer.warn("convertOldCsvXmlAdapterIfNeeded()", e);
		}
	}

	/** returns the input file path without the file extension ".xml" or ".xsl" */
	static String getFilePathWithoutDotXmlOrXsl(String xslFileInDir) {
		// Drops the last four characters whatever they are, for example "/w/module/conv.xsl"
		// becomes "/w/module/conv".
		return xslFileInDir.substring(0, xslFileInDir.length() - 4);
	}

	/**
	 * convert old CSV-XML adapter xml files, including those in the version directory, to the module property
	 * handler format.
	 * @param workDirFile
	 * @param moduleDataParsedFromModuleXML map with module data parsed from the module xml
	 */
	public static void convertOldCsvXmlAdapterIfNeeded(File workDirFile, Map<String, GlobalModuleData> moduleDataParsedFromModuleXML) {
		// Converts every CSV-XML Adapter property file in the directory and each version file in
		// the module's version directory.
		File[] xmlFiles = workDirFile.listFiles((pathName) -> pathName.isFile() && pathName.getName().endsWith(".xml"));
		if (xmlFiles != null && xmlFiles.length > 0) {
			for (File xmlFile : xmlFiles) {
				// find out module name.
				String tmpModuleName = getModuleNameFromFileName(xmlFile.getName());
				GlobalModuleData moduleData = moduleDataParsedFromModuleXML.get(tmpModuleName);
				if (moduleData != null && "CSV-XML Adapter".equals(moduleData.getPluginName())) {
					createModulePropertyHandlerFile(xmlFile);
					// version Dir xml name:
					String xmlFileName = tmpModuleName + ".xml";
					// remove .xml file extension:
					String pathWithoutFileExtension = getFilePathWithoutDotXmlOrXsl(xmlFile.getAbsolutePath());

					// check if version directory exists
					File versionDirectory = new File(pathWithoutFileExtension);
					if (versionDirectory.isDirectory()) {
						for (File versionDirXslFile : versionDirectory.listFiles(getFilenameStartsWithFilter(xmlFileName))) {
							// convert property file for every version
							String versionSuffix = versionDirXslFile.getName().substring(xmlFileName.length());
							String versionDirXmlFilePath = pathWithoutFileExtension + File.separator + tmpModuleName + ".xml" + versionSuffix;
							File versionDirModulePropertiesFile = new File(versionDirXmlFilePath);
							createModulePropertyHandlerFile(versionDirModulePropertiesFile);
						}
					}
				}
			}
		}
	}

	/**
	 * Runs on the coordinator node through OnCoordinatorExecutor and reads that node's copy of the
	 * static map.
	 */
	private static class GetLastImportedObjectPerUserCallable implements CacheCallable<String> {
		private final String user;
		public GetLastImportedObjectPerUserCallable(String user) {
			this.user = user;
		}
		
		@Override
		public String call(CacheManager cm) throws Exception {
            // remove, not get: reading the last imported object also clears it, so a second call
            // for the same user returns null.
			// remove() makes the read consume the entry. A second call for the same user yields
			// null, which getLastImportUser turns into "". It runs on the coordinator, so it reads
			// that node's map.
			return lastImportedObjectPerUser.remove(user);
		}
	}

	/**
	 * import data from a zip archive
	 * @param importDataParams - the wrapper object for import data
	 * @param checkIfImportIsPossible - passed on to importDataHelper
	 * @return the import report with eventual warnings or null if no report required
	 * @throws VelnonexException if no zip archive or other server-internal error
	 * @throws IOException if the working directory cannot be prepared
	 */
	VelnonexException importData(ImportDataParams importDataParams, boolean checkIfImportIsPossible)
		throws VelnonexException, IOException {
		
		// Reads every option from the wrapper; tag names and comments come from the optional POJO
		// and stay null without it.
		String suParentUserName = importDataParams.getSuParentUserName();
		ModelChangeContext context = importDataParams.getModelChangeContext();
		InputStream uploadMessage = importDataParams.getInputStream();
		boolean onlyModuleImport = importDataParams.isOnlyModuleImport();
		boolean completeUserImport = importDataParams.isCompleteUserImport();
		boolean completeUserGroupImport = importDataParams.isCompleteUserGroupImport();
		boolean isDeploy = importDataParams.isDeployment();
		String checkinComment = importDataParams.getCheckinComment();		
		boolean importWithDeploy = importDataParams.isImportWithDeployment();		
		boolean deactivate = importDataParams.isDeactivate();	
		boolean importModulesToSameGroup = importDataParams.isImportModulesToSameGroup();
		String importUserOrUserGroupName = importDataParams.getImportUserOrUserGroupName();
		boolean activateAll = importDataParams.isActivateAll();
		boolean deactivateAll = importDataParams.isDeactivateAll();
		// The rename flag exists only on the byte-based parameter type; other parameter types
		// leave it false.
		boolean renameCreateModuleForNonSysConn = (importDataParams instanceof ImportDataParamsBytes)
				&& ((ImportDataParamsBytes)importDataParams).isRenameCreateModuleForNonSysConn();
		boolean importViaConfigPlugin = importDataParams.isImportViaConfigPlugin();
		boolean overwriteUserRoles = importDataParams.isOverwriteUserRoles();
		boolean ignoreUserRoles = importDataParams.isIgnoreUserRoles();
		boolean unlockDiagramAndModules = importDataParams.isUnlockDiagramAndModules();
		boolean retainStatus = importDataParams.isRetainStatus();
		String userComment = importDataParams.getUserComments();
		String deployPath = importDataParams.getDeployPath();
		boolean retainSourceStatus = importDataParams.isRetainSourceStatus();
		ImportDataPOJO importDataPOJO = importDataParams.getImportDataPojo();
		String tagNames = importDataPOJO != null ? importDataPOJO.getTagNames(): null;
		String userTagComments = importDataPOJO != null ? importDataPOJO.getTagComments(): null;
		
		if (Tracer.isDebugEnabled()){
			Tracer.debug("importDataLocked("
				+ context
				+ ", onlyModuleImport="
				+ onlyModuleImport
				+ ", completeUserImport="
				+ completeUserImport
				+ ", completeUserGroupImport="
				+ completeUserGroupImport
				+ ", deactivate="
				+ deactivate
				+ ", isDeploy="
				+ isDeploy
				+ ", importWithDeploy="
				+ importWithDeploy
				+ ", unlockDiagramAndModules="
				+ unlockDiagramAndModules 
				+ " , tagNames =" 
				+ tagNames
				+ " , userTagComments =" 
				+ userTagComments + ")");
		}
		// Import must run on the coordinator under the cluster lock; the call throws otherwise,
		// before any directory is created.
		CoordinatedClusterLock.throwExceptionIfNotLockedOrNotOnCoordinator(context);		
		
		String workDirName = null;
		// A deploy without import unpacks into temp/<deployPath>/<login>/import/import/, others
		// into temp/<login>/import/; both names end with a separator as importDataHelper requires.
		if (isDeploy && !importWithDeploy) {
			workDirName = getImportWorkingDirectory(context.getLoginUser(), deployPath);
			workDirName += File.separator + "import" + File.separator;
		} else {
			workflowEngine.createWorkingDirectory(IBISController.getIBISTempDirectory(), context.getLoginUser());
			workflowEngine.createWorkingDirectory(IBISController.getIBISTempDirectory() + File.separator + context.getLoginUser(), "import");
			workDirName = IBISController.getIBISTempDirectory() + File.separator + context.getLoginUser() + File.separator + "import" + File.separator;
		}
	
		// The report type is chosen from the import kind and whether it is a pure deploy.
		WizardProtocol importReport = new WizardProtocol();
		if (completeUserImport) {
			if ( isDeploy && ! importWithDeploy )
				importReport.setReportType("DeployReportType.User");
			else
				importReport.setReportType("ImportReportType.User");
		} else if (completeUserGroupImport) {
			if ( isDeploy && ! importWithDeploy )
				importReport.setReportType("DeployReportType.UserGroup");
			else
				importReport.setReportType("ImportReportType.UserGroup");
		} else {
			if ( isDeploy && ! importWithDeploy )
				importReport.setReportType("DeployReportType.Diagram");
			else
				importReport.setReportType("ImportReportType.Diagram");
		}
		
        int decompressedFilesAndDirs = 0;
        String tagName = null;
        IBISPropertyHandler deployInfoPH = null;
		try {
			
			// The count of unpacked entries is 0 for content that is not a zip; the helper is
			// skipped and the error is thrown after the finally block.
			decompressedFilesAndDirs = IBISFileCompressor.decompressDirectory(workDirName, uploadMessage);
			XSLTConverterMigration migration = new XSLTConverterMigration(false, false);
			
			File unzipDirectory = new File(workDirName);
			// Old XSLT converter data in the unpacked tree is migrated before the helper reads any
			// module files.
			migration.migrateIbisRootDirectory(unzipDirectory);
			
			if (decompressedFilesAndDirs > 0){
				// getting the tag name and tag comment from the user tags (if userTagsDataExists) and pass them to importDataHelper()
				if (IBISUserTagsFileUtil.userTagsDataExists(workDirName)) {
					tagName = IBISUserTagsFileUtil.getFirstTagFromUserTags(workDirName);
				}
				String tagNameComment = tagName != null ? IBISUserTagsFileUtil.getFirstTagCommentFromUserTags(workDirName): "";

				// If tagNames is provided use the provided tag comments
				if(null != tagNames){
					tagNameComment =userTagComments;
				}
				
				// An archive without archive.properties only adds a warning to the report.
				File archiveInfo = FileUtil.findFileInDirectory(unzipDirectory, "archive.properties");
				if (archiveInfo == null){
					importReport.addWarningToReport("ImportReport.WFC.Warn.BehaviourChanged");
				}
				
				Vector<String> alreadyProcessedIRWorkflows = new Vector<String>();
				Vector<String> alreadyProcessedIRModules = new Vector<String>();

				boolean completeUserOrUserGroupImport = completeUserImport || completeUserGroupImport;
				importDataHelper (suParentUserName, onlyModuleImport, completeUserOrUserGroupImport,
								  workDirName, context.getLoginUser(), context, checkIfImportIsPossible, importUserOrUserGroupName, 
								  deactivate, true, isDeploy, checkinComment, overwriteUserRoles,
								  ignoreUserRoles, activateAll, deactivateAll, renameCreateModuleForNonSysConn, 
								  importModulesToSameGroup, tagName, tagNameComment,
								  importReport, alreadyProcessedIRWorkflows, alreadyProcessedIRModules, 
                                  importWithDeploy, unlockDiagramAndModules, retainStatus, userComment, retainSourceStatus, tagNames);
				
				// Extra tag information is merged only when the archive supplied a tag; failures
				// are logged and do not fail the import.
				if(null != tagName && IBISUserTagsFileUtil.userTagsDataExists(workDirName))
				{
					try
					{ 
						org.dom4j.Document userTagsDocument = IBISUserTagsFileUtil.getUserTagsDocument(workDirName);
						IBISVersionEngine versionEngine = this.getVersionEngine();
						versionEngine.getTaggingEngine().mergeAdditionalTagInfos(
													tagName, userTagsDocument, importUserOrUserGroupName, isDeploy);						
					}
					catch(Exception e)
					{
						Tracer.error("error getting user tags document", e);
					}
				}
				// The deploy properties are read before the finally block deletes the working
				// directory.
				String deployInfoPHFileDirName = workDirName + File.separator + "ibis_deploy_properties.xml";
				if ( new File(deployInfoPHFileDirName).exists() )
					deployInfoPH = new IBISPropertyHandler(deployInfoPHFileDirName);
			}
			
		} catch (Exception ex){
			// Errors other than missing plug-in licences are written to the audit log, then
			// rethrown wrapped in a VelnonexException.
			Tracer.error("Error importing data", ex);
			String errorMessage = ex.getMessage();
			// get formatted message from VelnonexException
			if (ex instanceof VelnonexException){
				errorMessage = ((VelnonexException) ex).getFormattedMessageForLog();
			}
			
			if (errorMessage != null && errorMessage.contains("Missing license for plug-in")==false){
				IBISController.getInstance().getLoggerInstance().logsDAO.insertAuditLog("AuditLogImportData", context.getLoginUser(), System.currentTimeMillis(), false,errorMessage, context.getLoginUser(), suParentUserName);
			}
			throw new VelnonexException("", ex);
		} finally {
			// The working directory is deleted whether the import succeeded or failed.
			IBISFileHandler.deleteDirectoryRecursive(workDirName);
		}
		
		if (decompressedFilesAndDirs == 0){
            throw new VelnonexException("ErrorImportNotAZipMessage");
		}
		// A report without results means nothing to show, and null is returned.
		if (importReport.getResultList().isEmpty()) {
			return null;
		}
		
		// Deployments notify external systems asynchronously, with the client UID removed from the
		// target name.
		if ( isDeploy ) {
			importUserOrUserGroupName = ClientUID.removeToolsetClientUID(importUserOrUserGroupName);
			ModelChangeNotifyWorkflowStarter.notifyExternalSystemAsyncForDeployment(
					"deployEvent",
				"deploy", importUserOrUserGroupName, 
				importReport, tagName, deployInfoPH, context.getLoginUser());
		}
			
		if (importViaConfigPlugin){
			//don't return a report if this import was done via configuration plugin
			return null;
		}

		// The report's exception carries its warnings to the caller; imports via the configuration
		// plugin return null instead.
		return importReport.getException();
	}

    private String getImportWorkingDirectory(String loginUser, String tempClientFolder) throws IOException {
		// The deploy directory must lie inside the temp directory, and other temp directories
		// whose names start with "temp" are removed before it is created.
		String tempDeployPath = IBISController.getIBISTempDirectory() + File.separator + tempClientFolder;
		ensureInsideDirectory(IBISController.getIBISTempDirectory(), tempDeployPath);
		deleteOldTempDirectoryIfExist(tempClientFolder);
		workflowEngine.createWorkingDirectory(IBISController.getIBISTempDirectory(), tempClientFolder);
		workflowEngine.createWorkingDirectory(tempDeployPath, loginUser);
		String userDirName = IBISController.getIBISTempDirectory() + File.separator + tempClientFolder + File.separator + loginUser;
		workflowEngine.createWorkingDirectory(userDirName, "import");
		return userDirName + File.separator + "import";
	}

	private static void ensureInsideDirectory(String baseDir, String path) throws IOException {
		// Canonical paths resolve ".." and symbolic links; Path.startsWith compares whole name
		// elements, so "/tmp/ibis2" does not count as inside "/tmp/ibis".
		File base = new File(baseDir).getCanonicalFile();
		File target = new File(path).getCanonicalFile();
		if (!target.toPath().startsWith(base.toPath())) {
			throw new IOException("Deploy path is not located inside the temp directory: " + path);
		}
	}

	private void deleteOldTempDirectoryIfExist(String tempClientFolder) throws IOException {
		String tempDirPath = IBISController.getIBISTempDirectory();
		File tempDir = new File(tempDirPath);
		// Only directories whose lowercased name starts with "temp" and whose name differs from
		// the current one are removed.
		File[] tempFiles = tempDir.listFiles(file -> file.isDirectory() && !tempClientFolder.equals(file.getName())
				&& file.getName().toLowerCase().startsWith("temp"));
		IOFileUtils.cleanAndDeleteDirectories(tempFiles);
	}

	public static String getLastImportUser(String user) {
		// The read goes to the coordinator; a failure is logged and, like a missing entry, gives
		// back "".
		OnCoordinatorExecutor<String> onCoordinatorExecutor = new OnCoordinatorExecutor<String>(new GetLastImportedObjectPerUserCallable(user));
		String lastImportObject = null;
		try {
			lastImportObject = onCoordinatorExecutor.execute();
		} catch (VelnonexException ex) {
			Tracer.error("Retrieving lastImportedObjectPerUser from coordinator failed", ex);
		}
		String returnValue = lastImportObject != null ? lastImportObject : ""; 
		if (Tracer.isDebugEnabled()){
			Tracer.debug("getLastImportUser for user " + user + " is = " + returnValue);
		}
		return returnValue;
	}

	private static void setLastImportUser(String user, String lastImportObject) {
		if (Tracer.isDebugEnabled()){
			Tracer.debug("setLastImportUser (user=" + user
					+ ", lastImportObject=" + lastImportObject + ")");
		}
		// Writes this node's map and replaces any earlier value for the user, so only the most
		// recent object is kept.
		lastImportedObjectPerUser.put(user, lastImportObject);
	}

	private boolean hasRightsForModuleEditOrDeployment (boolean isDeploy, String checkUserRole,
			boolean checkInGroup, boolean checkInSuperGroup) {
		
		String useRightString = null;
		
		// Chooses the right by target: user directory, group or super group. On deploy the
		// deploy-specific right is used only when the profile engine defines it, otherwise the
		// edit or create right; the role must hold the chosen right.
		if (!checkInGroup && !checkInSuperGroup){
			useRightString = "edit_modules_in_userdirectory";
			if (isDeploy){
				String deployToUser = "deploy_modules_to_userdirectory";
				if (ServerComponentRegistry.getInstance().getProfileEngine().isAvailableRight(deployToUser)){
					useRightString = deployToUser;
				}
			}
		}else if (checkInGroup){
			useRightString = "create_modules_in_groupdirectory";
			if (isDeploy){
				String deployToGroup = "deploy_modules_to_groupdirectory";
				if (ServerComponentRegistry.getInstance().getProfileEngine().isAvailableRight(deployToGroup)){
					useRightString = deployToGroup;
				}
			}
		}else{
			useRightString = "create_modules_in_supergroupdirectory";
			if (isDeploy){
				String deployToSuperGroup = "deploy_modules_to_supergroupdirectory";
				if (ServerComponentRegistry.getInstance().getProfileEngine().isAvailableRight(deployToSuperGroup)){
					useRightString = deployToSuperGroup;
				}
			}
		}
		return ServerComponentRegistry.getInstance().getProfileEngine().existsUseRight(checkUserRole, useRightString);
	}

	private boolean hasRightsForWorkflowEditOrDeployment (WorkflowData workflowDataCheck, boolean isDeploy, 
			String checkUserRole, boolean checkInGroup, boolean checkInSuperGroup) {
		// Same selection as for modules, but the right keys depend on the diagram type, for
		// example editing a user workflow versus deploying it to a group.
		String diagramTypeCheck = workflowDataCheck.getWorkflowType();
		String useRightString = null;
		if (!checkInGroup && !checkInSuperGroup){
			useRightString = AbstractProfileEngine.UserProfileRights.getUseRightKeyForEditingUserWorkflow(diagramTypeCheck);
			if (isDeploy) {
				String deployToUser = AbstractProfileEngine.UserProfileRights.getUseRightKeyForDeployingWorkflowToUser(diagramTypeCheck);
				if (ServerComponentRegistry.getInstance().getProfileEngine().isAvailableRight(deployToUser)) {
					useRightString = deployToUser;
				}
			}
		}else if (checkInGroup){
			useRightString = AbstractProfileEngine.UserProfileRights.getUseRightKeyForCreatingGroupWorkflow(diagramTypeCheck);
			if (isDeploy) {
				String deployToGroup = AbstractProfileEngine.UserProfileRights.getUseRightKeyForDeployingWorkflowToGroup(diagramTypeCheck);
				if (ServerComponentRegistry.getInstance().getProfileEngine().isAvailableRight(deployToGroup)) {
					useRightString = deployToGroup;
				}
			}
		}else{
			useRightString = AbstractProfileEngine.UserProfileRights.getUseRightKeyForCreatingSuperGroupWorkflow(diagramTypeCheck);
			if (isDeploy) {
				String deployToSuperGroup = AbstractProfileEngine.UserProfileRights.getUseRightKeyForDeployingWorkflowToSuperGroup(diagramTypeCheck);
				if (ServerComponentRegistry.getInstance().getProfileEngine().isAvailableRight(deployToSuperGroup)) {
					useRightString = deployToSuperGroup;
				}
			}
		}
		return ServerComponentRegistry.getInstance().getProfileEngine().existsUseRight(checkUserRole, useRightString);
	}

	private String generateErrorParamForDataImport (boolean onlyModuleImport, boolean completeUserImport, boolean completeUserGroupImport) {
		String errorParam = null;
		// Precedence is module-only, then user, then group, then workflow import for the localized
		// label.
		if (onlyModuleImport) {
			errorParam = IBISUtilsHandler.getLangString("ErrorWFModule");
		}else if (completeUserImport) {
			errorParam = IBISUtilsHandler.getLangString("ErrorWFUser");
		}else if (completeUserGroupImport) {
			errorParam = IBISUtilsHandler.getLangString("ErrorWFUserGroup");
		}else {
			errorParam = IBISUtilsHandler.getLangString("ErrorWFWorkflow");
		}
		return errorParam;
	}

	private String processErrorParameter (String errorParam1, Set<String> alreadyProcessedComponents, String component) {
		if (Tracer.isDebugEnabled()){
			Tracer.debug("processErrorParameter(errorParam1=" + errorParam1 + ", component=" + component + " ...)");
		}
		String returnErrorParam1 = null;
		// Joins component names with the separator shown, skipping repeats. For components A, B,
		// A: null becomes "A", then the text is "A" and B joined, and the second A leaves it
		// unchanged.
		if (errorParam1 == null) {
			returnErrorParam1 = component;
			if (component !=  null){
				alreadyProcessedComponents.add(component);
			}
		}else if (!alreadyProcessedComponents.contains(component)){
			returnErrorParam1 = errorParam1;
			returnErrorParam1 += "\", \"" + component;
			if (component !=  null){
				alreadyProcessedComponents.add(component);
			}
		}else {
			returnErrorParam1 = errorParam1;
		}
		
		if (Tracer.isDebugEnabled()){
			Tracer.debug("processErrorParameter: returnErrorParam1=" + returnErrorParam1);
		}
		return returnErrorParam1;
	}

	private void migrateRepositoryReferencesInWorkflowData(WorkflowData workflowdata, 
			Map<String, String> changedPathsAndUUIDsMap, String tagName) {
		// An empty map means no repository paths changed, so nothing is searched.
		if (changedPathsAndUUIDsMap.isEmpty()){
			return;
		}
		
		Tracer.debug("migrateRepositoryReferences() starting migration for workflow " + workflowdata);
		Map<ModuleName, GlobalModuleData>  globalModuleDataMapAlwaysNull = null;
		FinderContext finderContext = new FinderContext(tagName);
		MainRepositoryReferenceFinder finder = 
			new MainRepositoryReferenceFinder(
				new ServerSideInsideWorkflowDataFinder(
					finderContext, workflowdata, globalModuleDataMapAlwaysNull));
		
		finder.migrateReferences(changedPathsAndUUIDsMap);
		Tracer.debug("migrateRepositoryReferences() migration done for workflow " + workflowdata);
	}

	private static void migrateRepositoryReferencesInModuleData(GlobalModuleData moduleData, 
			Map<String, String> changedPathsAndUUIDsMap, String tagName, String userDirectoryOverride ) {
		// The user directory override points the finder at the unpacked module files instead of
		// the server's user directory.
		if (changedPathsAndUUIDsMap.isEmpty()){
			return;
		}
		
		Tracer.debug("migrateRepositoryReferencesInModuleData() starting migration for module " + moduleData);
		FinderContext finderContext = new FinderContext(tagName, userDirectoryOverride);
		MainRepositoryReferenceFinder finder = 
			new MainRepositoryReferenceFinder(
				new ServerSideInsideModuleDataFinder(
					finderContext, moduleData));
		
		finder.migrateReferences(changedPathsAndUUIDsMap);
		Tracer.debug("migrateRepositoryReferencesInModuleData() migration done for module " + moduleData);
	}

	/**
	 * Converts old properties.xsl or input.xsl / output.xsl to properties.xml
	 * @param propertyFileDirName - file name of property file with path
	 * @see XmlUtil
	 */
	public static void migratePropertyHandlerForImport(String propertyFileDirName){
		if (Tracer.isDebugEnabled()) {
			Tracer.debug("migratePropertyHandlerForImport(propertyFileDirName="+propertyFileDirName);
		}
		
		// Only files whose name contains ".xml" are handled; the text after it is a version
		// suffix, so "m.xml_v2" gives prefix "m" and version "_v2", and stylesheets "m.xsl_v2",
		// "m@@@input.xsl_v2" and "m@@@output.xsl_v2" are checked.
		int indexXML = propertyFileDirName.lastIndexOf(".xml");
		
		if(indexXML==-1){
			return;
		}
		
		// Skip if the property file does not exist or is not a file
		if (!new File(propertyFileDirName).isFile() ){
			if(Tracer.isDebugEnabled()){
				Tracer.debug("migratePropertyHandlerForImport: property file '"+propertyFileDirName+"' does not exist / is not a file");
			}
			return;
		}
		
		String prefix = propertyFileDirName.substring(0, indexXML);
		String version = propertyFileDirName.substring(indexXML+4);
		
		String xslFileDirName = prefix+".xsl"+version;
		String taskInputXslFileDirName = prefix+"@@@input.xsl"+version;
		String taskOutputXslFileDirName = prefix+"@@@output.xsl"+version;
		
		//first look for existence of xsl files
		if(new File(xslFileDirName).exists()){
			setPropertyHandlerForXSL(propertyFileDirName, xslFileDirName);
		}
		
		if(new File(taskInputXslFileDirName).exists()){
			setPropertyHandlerForXSL(propertyFileDirName, taskInputXslFileDirName, "xsl.input");
		}
		
		if(new File(taskOutputXslFileDirName).exists()){
			setPropertyHandlerForXSL(propertyFileDirName, taskOutputXslFileDirName, "xsl.output");
		}
		
		//Modify Type of moduleProperty "Password" to PasswordProperty
		IBISPropertyHandler moduleProperties = new IBISPropertyHandler(propertyFileDirName);
		boolean changedModulePropertyType = modifyModuleStringPropertyToPasswordProperty(moduleProperties);
		if(changedModulePropertyType) moduleProperties.save();
		
		// migrate the version dirs also
		migratePropertyHandlerForImportInVersionDir(propertyFileDirName) ;
	}

	/**
     * Modify Type of moduleProperty "Password" to PasswordProperty
	 * @param moduleProperties
	 * @return true if a property was changed
	 */
	private static boolean modifyModuleStringPropertyToPasswordProperty(
			IBISPropertyHandler moduleProperties) {
		// Each property named exactly "Password" that is not yet a PasswordProperty and has a
		// non-null value is replaced by one holding the value's text.
		boolean changedModulePropertyType = false;
		String passwordName = "Password";
		for (IBISProperty ibisModuleProperty : moduleProperties.getPropertyArray()) {
			String modulePropertyName = ibisModuleProperty.getName();
			if (modulePropertyName.equals(passwordName) && !(ibisModuleProperty instanceof PasswordProperty)) {
				Object modulePropertyValue = ibisModuleProperty.getValue();
				if (null != modulePropertyValue) {
					ibisModuleProperty = new PasswordProperty(modulePropertyName,
							modulePropertyValue.toString());
					moduleProperties.setProperty(ibisModuleProperty);
					changedModulePropertyType = true;
				}
			}
		}
		return changedModulePropertyType;
	}

	private static  void migratePropertyHandlerForImportInVersionDir(String filePath)
	{
		Tracer.debug("Start: migratePropertyHandlerForImportInVersionDir method");
		// The version directory is the property file path without its extension, and version files
		// inside are named "<module>.xml" plus a suffix; the paths are joined with "/".
		String pathWithoutFileExtension = getFilePathWithoutDotXmlOrXsl(filePath);
		String moduleName = getFilePathWithoutDotXmlOrXsl
											(new File(filePath).getName());
		Tracer.debugf("migratePropertyHandlerForImportInVersionDir moduleName=%s",moduleName);
		String propertyFileName = moduleName+ ".xml";
		File versionDir = new File(pathWithoutFileExtension);
		if (versionDir.isDirectory()) {
		for (File propFiles : versionDir.listFiles(getFilenameStartsWithFilter(propertyFileName))) {
	            String version = propFiles.getName().substring(propertyFileName.length());
	            String pathSeparator = "/";
	            String xmlFilePath = pathWithoutFileExtension + pathSeparator + moduleName + ".xml" + version;
	            // Construct xsl path
	            String xslFilePath = pathWithoutFileExtension + pathSeparator + moduleName + ".xsl" + version;
	            // Construct input.xsl path
	            String taskInputXslFilePath = pathWithoutFileExtension + pathSeparator
	                    + moduleName + "@@@input.xsl" + version;
	            // Construct output.xsl path
	            String taskOutputXslFilePath = pathWithoutFileExtension + pathSeparator
	                    + moduleName + "@@@output.xsl" + version;
	              
	            if (new File(xslFilePath).exists()) {
	    			Tracer.debugf("migratePropertyHandlerForImportInVersionDir xmlFilePath=%s, " +
	    					"xslFilePath=%s ",xmlFilePath,xslFilePath);
	    			setPropertyHandlerForXSL(xmlFilePath, xslFilePath);
	    		}
	    		
             if (new File(taskInputXslFilePath).exists()) {
	    			Tracer.debugf("migratePropertyHandlerForImportInVersionDir xmlFilePath=%s, " +
	    					"taskInputXslFilePath=%s",xmlFilePath,taskInputXslFilePath);
	    			setPropertyHandlerForXSL(xmlFilePath, taskInputXslFilePath, "xsl.input");
	            }
	    		
              if (new File(taskOutputXslFilePath).exists()) {
	    			Tracer.debugf("migratePropertyHandlerForImportInVersionDir xmlFilePath=%s, " +
	    					"taskOutputXslFilePath=%s",xmlFilePath,taskOutputXslFilePath);
	    			setPropertyHandlerForXSL(xmlFilePath, taskOutputXslFilePath, "xsl.output");
	            }	    		
	    		//Modify Type of moduleProperty "Password" to PasswordProperty
	            IBISPropertyHandler moduleProperties = new IBISPropertyHandler(xmlFilePath);
	            boolean changedModulePropertyType = modifyModuleStringPropertyToPasswordProperty(moduleProperties);
	            if (changedModulePropertyType)
	                moduleProperties.save();
		}
		
		
		}
		Tracer.debug("End : migratePropertyHandlerForImportInVersionDir method  ");
	}

	/**
	 * Converts old properties.xsl to properties.xml
	 * @param propertyFileDirName - file name of property file with path
	 * @param xslFileDirName - file name of xsl file
	 * @see XmlUtil
	 */
	private static void setPropertyHandlerForXSL(String propertyFileDirName, String xslFileDirName){
		if(Tracer.isDebugEnabled()){
			Tracer.debug("migratePropertyHandlerForImport: try to migrate xsl to xml propertyHandler");
		}
		try {
			// The stylesheet is stored only when xslt.stylesheet is not yet set, so an existing
			// value is kept; any error is logged at debug level and ignored.
			IBISPropertyHandler tmpPH = new IBISPropertyHandler(propertyFileDirName);
		
			if(tmpPH.get("xslt.stylesheet") == null){
				tmpPH.setProperty("xslt.stylesheet", XmlUtil.getDocument(xslFileDirName).asXML(), "XmlDocument");
				tmpPH.save();
				if(Tracer.isDebugEnabled()){
					Tracer.debug("migratePropertyHandlerForImport: xsl moved to xml propertyHandler");
				}
			}
		} catch (Exception ex) {
			if(Tracer.isDebugEnabled()){
				Tracer.debug("migratePropertyHandlerForImport: ignore errors ...", ex);
			}
		}
	}

	/**
	 * Converts old task xsl (input or output) to properties.xml
	 * @param propertyFileDirName - file name of property file with path
	 * @param taskXslFileDirName - file name of property xsl file (input or output) with path
	 * @param propertyName - property name to be inserted in property file
	 * @see XmlUtil
	 */
	private static void setPropertyHandlerForXSL(String propertyFileDirName, String taskXslFileDirName, String propertyName){
		Tracer.debug("migratePropertyHandlerForImport: try to migrate task input xsl to xml propertyHandler");
		try {
			// Same as the stylesheet variant, but for the given property, and a stylesheet that
			// parses to null is logged as a warning instead of stored.
			IBISPropertyHandler tmpPH = new IBISPropertyHandler(propertyFileDirName);
		
			if(tmpPH.get(propertyName) == null){
				org.dom4j.Document taskXslDoc = XmlUtil.getDocument(taskXslFileDirName);
				if(taskXslDoc!=null){
					tmpPH.setProperty(propertyName, taskXslDoc.asXML(), "XmlDocument");
					tmpPH.save();
					Tracer.debug("migratePropertyHandlerForImport: task xsl moved to xml propertyHandler");
				}
				else{
					Tracer.warnf("migratePropertyHandlerForImport: error parsing task xsl %s", taskXslFileDirName);
				}
				
			}
		} catch (Exception ex) {
			Tracer.debug("migratePropertyHandlerForImport: ignore errors ...", ex);
		}
	}

	private String getPluginNameForWorkflowType(WorkflowData workflowData) {
		// Workflow types without a licensed designer plugin, for example "technical", return null
		// and skip the licence check.
		String wfPluginName = workflowData.getWorkflowType();
		if (wfPluginName.equalsIgnoreCase("bpd")) {
			return "BPD";
		} else 	if (wfPluginName.equalsIgnoreCase("organigram")) {
			return "Organigram Designer";
		} else 	if (wfPluginName.equalsIgnoreCase("constraintsdiagram")) {
			return "Resource Diagram Designer";
		} else 	if (wfPluginName.equalsIgnoreCase("systemdiagram")) {
			return "System Diagram Designer";
		} else 	if (wfPluginName.equalsIgnoreCase("processmap")) {
			return "Process Maps";
		} else {
			return null;
		}
	}

	protected void modifyIsActiveProperty(String propertyFileName, String tmpModuleName, boolean isDeactivate, 
			boolean isDeploy, boolean activateAll, boolean deactivateAll, boolean retainSourceStatus) {
		// A deploy without any activation option leaves the file alone, and so does a file without
		// IsActive; activateAll and deactivateAll write the flag directly, and isDeactivate defers
		// to handleIsDeactivateFlag.
		GlobalModuleData tmpGlobalSCModuleData = workflowEngine.getModuleData(tmpModuleName);
		if (isDeploy && !isDeactivate && !activateAll && !deactivateAll) {
			return;
		}
		Tracer.debug("5-Process module ... "+propertyFileName);
		IBISPropertyHandler tmpPH = new IBISPropertyHandler(propertyFileName);
		//Modules without an IsActive property are skipped.
		if (tmpPH.getProperty("IsActive") == null) {
			return;
		}		
		if (activateAll) {
			Tracer.debug("00-Activate module always");
			saveIsActiveProperty(tmpPH, true);	
			return;
		}
		else if (deactivateAll) {
			Tracer.debug("00-Deactivate module always");
			saveIsActiveProperty(tmpPH, false);	
			return;
		}
		else if (isDeactivate) {
			handleIsDeactivateFlag(tmpModuleName, isDeploy, retainSourceStatus, tmpGlobalSCModuleData, tmpPH);
		}
		
	}

	private void handleIsDeactivateFlag(String tmpModuleName,
			boolean isDeploy, boolean retainSourceStatus,
			GlobalModuleData tmpGlobalSCModuleData, IBISPropertyHandler tmpPH) {
		// On deploy with source status the file is left as is; otherwise an existing server
		// module's flag is written when it differs. On import a null name deactivates, and an
		// existing module's flag is written when it differs.
		if (isDeploy) { //Deploy
			if (retainSourceStatus) {
				return;
			}
			else {
				Tracer.debug("00-Deactivate module always");
				if (tmpGlobalSCModuleData != null && tmpGlobalSCModuleData.getIsActive() != tmpPH.getBoolProperty("IsActive")) {
					saveIsActiveProperty(tmpPH, tmpGlobalSCModuleData.getIsActive());						
				}
			}
		}	
		else {
			if (tmpModuleName == null) {
				Tracer.debug("tmpModuleName = null ... set IsActive to false");
				saveIsActiveProperty(tmpPH, false);							
				return;						
			}
			else if (tmpGlobalSCModuleData != null) { //an existing module is present
				Tracer.debug("7-Set active flag by using existing module");
				if (tmpGlobalSCModuleData.getIsActive() != tmpPH.getBoolProperty("IsActive")) {
					saveIsActiveProperty(tmpPH, tmpGlobalSCModuleData.getIsActive());						
				}
			}
		}
	}

	private void saveIsActiveProperty(IBISPropertyHandler tmpPH, boolean state) {
		// Sets the flag and writes the property file right away.
		tmpPH.setProperty("IsActive", state);
		tmpPH.save();
	}

	private void tagImportWorkflows(String suParentUserName, ModelChangeContext context, String userOfWorkflows, Collection<String> importWorkflowNames, String importTagName, WizardProtocol importReport) {
		if(Tracer.isDebugEnabled()){
			Tracer.debug("tagImportWorkflows: importTagName="+importTagName+"; "+importWorkflowNames.size()+" workflows given");
		}
		// Without a tag name nothing is tagged; each non-blank tag gets a report entry and a tag
		// over all given workflows, and failures are logged without failing the import.
		if(importTagName == null){
			return;
		}
		
		try{
			List<String> tagNames = getTagNames(importTagName);
			for (String tagName : tagNames) {
				if (StringUtil.isSet(tagName)) {
					updateImportReport(tagName, null, importReport, false, false, false, false, false, false, false, 
							userOfWorkflows, null, null, null, null, false, false, false, false, false, true);
					Tracer.debug("Tagging multiple tagImportWorkflows: tagName="+tagName+"; "+importWorkflowNames.size()+" workflows given");
					TagCreator tagCreator = new TagCreator();
					tagCreator.createTag(context, suParentUserName, tagName, new ArrayList(importWorkflowNames), 
							new ArrayList(), null, true, null, null, false, false, userOfWorkflows, new Hashtable<String,String>());
				}
			}		
		}
		catch(Exception ex) {
			Tracer.error("tagImportWorkflows", ex);
		}
	}

	private void tagImportModules(String suParentUserName, ModelChangeContext context, String userOfModules, Collection<String> importModuleNames, String importTagName) {
		if(Tracer.isDebugEnabled()){
			Tracer.debug("tagImportModules: importTagName="+importTagName+"; "+importModuleNames.size()+" modules given");
		}
		// Same as for workflows, with the names passed as modules and without report entries.
		if(importTagName == null){
			return;
		}
		try{
			List<String> tagNames = getTagNames(importTagName);
			for (String tagName : tagNames) {
				if(StringUtil.isSet(tagName)){
					Tracer.debug("Tagging multiple tagImportModules: tagName="+tagName+"; "+importModuleNames.size()+" modules given");
					TagCreator tagCreator = new TagCreator();
					tagCreator.createTag(context, suParentUserName, tagName, new ArrayList(), new ArrayList(importModuleNames), null, true, null, null, false, false, userOfModules, new Hashtable<String,String>());
				}				
			}
		}
		catch(Exception ex) {
			Tracer.error("tagImportModules", ex);
		}
	}

	private boolean checkIfModuleMustBeRenamed(
			GlobalModuleData globalModuleData,
			Collection<WorkflowData> workflowsToCheck) {
		String oldModuleName = globalModuleData.getModuleName();
		String pluginName = globalModuleData.getPluginName();
		// Only system connectors and Workflow Starter modules are tested. The first technical
		// workflow the server finds for the module is its current user; if an imported workflow of
		// another name uses the module, true is returned. For example module "Mail" used by server
		// workflow "A" and imported workflow "B" must be renamed.
		String pluginGroup = ServerComponentRegistry.getInstance().getPluginEngine().getPluginGroup(pluginName);
		if (pluginGroup.equals("System Connector") || pluginName.equalsIgnoreCase("Workflow Starter")) {
			// logic for existing technical workflows
			Vector<WorkflowData> tmpWFVector = workflowEngine.getAllTechnicalWorkflowsForModule(globalModuleData.getModuleName());
			if (!tmpWFVector.isEmpty()) {
				WorkflowData oldWFData = tmpWFVector.elementAt(0);
				String oldWFName  = oldWFData.getWorkflowName();
				//hier checken, ob das Modul schon benutzt wird, 
				//aber nicht für den entsprechenden Workflow
				for (WorkflowData newWFData : workflowsToCheck) {
					for (WorkflowModuleData newModuleData : newWFData.getModuleList()) {
						if (newModuleData.getModuleName().equalsIgnoreCase(oldModuleName)) {
							if (Tracer.isDebugEnabled()) {
								Tracer.debug("checkIfModuleMustBeRenamed: " + oldModuleName + " found in " + newWFData.getWorkflowName() );
							}
							if (!newWFData.getWorkflowNameObject().getName().equalsIgnoreCase(oldWFName)) {
								return true;
							}
						}
					}
				}
			}
		}
		if (Tracer.isDebugEnabled()) {
			Tracer.debug("checkIfModuleMustBeRenamed: return=false");
		}
		return false;
	}

	private void updateImportReport(String objectName, String oldObjectName,
			WizardProtocol importReport, boolean isModule, boolean isWorkflow,boolean isUpdate, boolean isRename,
			boolean isPlugin, boolean isUser, boolean isUserGroup, String userName, String userGroupName,
			Collection<WorkflowData> importedWorkflows, Vector<String> alreadyProcessedIRWorkflows, Vector<String> alreadyProcessedIRModules, 
			boolean isProcessRole, boolean isUserRole, boolean isGlobalVariableCreate, boolean isGlobalVariableRename, boolean isGlobalVariableCaseDiff, 
			boolean isTagReport) {
		if (Tracer.isDebugEnabled()) {
			Tracer.debug("updateImportReport(objectName="+objectName+", oldObjectName="+oldObjectName+", isModule="+isModule+", isWorkflow="+isWorkflow+", isUpdate="+isUpdate+
					", isRename="+isRename+", isPlugin="+isPlugin+", userName="+userName+", userGroupName="+userGroupName+")");
		}
		// Modules and workflows are reported once per name, tracked in vectors shared across the
		// recursion; other kinds are never skipped.
		if (isModule) {
			if (alreadyProcessedIRModules.contains(objectName)) {
				return;
			}
			else {
				if (Tracer.isDebugEnabled()) {
					Tracer.debug("updateImportReport: add moduleName="+objectName+" to alreadyProcessedIRModules");
				}
				alreadyProcessedIRModules.add(objectName);
			}
		}
		else if (isWorkflow) {
			if (alreadyProcessedIRWorkflows.contains(objectName)) {
				return;
			}
			else {
				if (Tracer.isDebugEnabled()) {
					Tracer.debug("updateImportReport: add workflowName="+objectName+" to alreadyProcessedIRWorkflows");
				}
				alreadyProcessedIRWorkflows.add(objectName);
			}
		}
		
		WizardProtocolResultElementPath elementPath = new WizardProtocolResultElementPath();
		WizardProtocolResult result;
		// Renames and missing plugin configuration are warnings, everything else information; the
		// description is picked from the first matching kind in the order below.
		if (isRename || isPlugin) {		
			result = new WizardProtocolResult(WizardProtocolResult.RESULT_TYPE_WARNING);	
		}
		else {
			result = new WizardProtocolResult(WizardProtocolResult.RESULT_TYPE_INFORMATION);	
		}
		
		if (isUser) {	
			result.setDescription("ImportReport.User.Info.Created", new String[]{objectName});	
		}
		else if (isUserGroup) {	
			result.setDescription("ImportReport.UserGroup.Info.Created", new String[]{objectName});	
		}
		else if (isProcessRole) {	
			result.setDescription("ImportReport.ProcessRole.Info.Created", new String[]{objectName});	
		}
		else if (isUserRole) {	
			result.setDescription("ImportReport.UserRole.Info.Created", new String[]{objectName});	
		}
		else if (isPlugin) {	
			result.setDescription("ImportReport.Module.Warn.MissingPluginConfig", new String[]{objectName});	
		}
		else if (isGlobalVariableCreate) {	
			result.setDescription("ImportReport.GlobalVariable.Info.Created", new String[]{objectName});	
		}
		else if (isGlobalVariableRename) {	
			result.setDescription("ImportReport.GlobalVariable.Info.Rename", new String[]{oldObjectName, objectName});
		}
		else if (isGlobalVariableCaseDiff) {	
			result.setDescription("ImportReport.GlobalVariable.Info.DiffCase", new String[]{oldObjectName, objectName});
		}
		else if (isModule) {
			elementPath.setWorkflow(getWorkflowForModule(objectName, oldObjectName, importedWorkflows));
			elementPath.setModule(objectName);
			result.setAffectedElement(elementPath);	
			if (isRename) {
				result.setDescription("ImportReport.Module.Warn.Renamed", new String[]{oldObjectName, objectName});				
			}
			else if (isUpdate) {
				result.setDescription("ImportReport.Module.Info.Modified", new String[]{objectName});				
			}
			else {
				result.setDescription("ImportReport.Module.Info.Created", new String[]{objectName});					
			}
		}
		else {
			elementPath.setWorkflow(objectName);
			result.setAffectedElement(elementPath);	
			if (isRename) {
				result.setDescription("ImportReport.Diagram.Warn.Renamed", new String[]{oldObjectName, objectName});	
			}
			else if (isUpdate) {
				result.setDescription("ImportReport.Diagram.Info.Modified", new String[]{objectName});	
			}
			else if (objectName.startsWith("Untitled-BPMN")){ 
				result.setDescription("ImportReport.BPMN.Diagram.Info.Created", new String[]{objectName});	
			}
			else {
				result.setDescription("ImportReport.Diagram.Info.Created", new String[]{objectName});	
			}
		}
		
		// The user name wins over the group name as owner shown in the entry.
		if (userName != null) {
			result.setUser(userName);
		}
		else if (userGroupName != null) {
			result.setUser(userGroupName);
		}
		
		// A tag entry replaces any description and affected element set above.
		if (isTagReport) {
			elementPath.setWorkflow("");
			elementPath.setModule("");
			result.setAffectedElement(null);
			result.setDescription("ImportReport.Diagram.Tag", new String[]{objectName});	
		}		
		importReport.addResult(result);
	}

    /**
     * Tries to find the workflow name which contains a specific module.
     * 
     * @param moduleName
     *            Name of the module
     * @param oldModuleName
     *            Old real name of the module (File system)
     * @param workflowsToCheck
     *            Workflow which should be checked
     * @return the workflow name which contains the module if found, an empty
     *         string otherwise
     */
    private String getWorkflowForModule(String moduleName, String oldModuleName, Collection<WorkflowData> workflowsToCheck) {
        // The archive name is searched when given, since workflows still use it; the first
        // workflow containing the module, ignoring case, is returned.
        String searchModuleName = oldModuleName;
        if (searchModuleName == null) {
            searchModuleName = moduleName;
        }
        // check which workflow uses this module

        for (WorkflowData importWorkflowData : workflowsToCheck) {
           
            Vector<WorkflowModuleData> wfModuleList = importWorkflowData.getModuleList();
            for (int x = 0; x < wfModuleList.size(); x++) {
                WorkflowModuleData wfModuleData = wfModuleList.elementAt(x);
                if (wfModuleData.getModuleName().equalsIgnoreCase(searchModuleName)) {
                    return importWorkflowData.getWorkflowName();
                }
            }
        }
        return "";
    }

    private IBISVersionEngine getVersionEngine() {
        // Taken from the workflow engine on each call.
        return workflowEngine.getVersionEngine();
    }

    public static ImportDataParams parseObjectTypeAndGetImportDataParams(String suParentUserName, String userName,
            byte[] uploadMessageContent, String objectType, boolean onlyModuleImport, boolean completeUserImport,
            boolean completeUserGroupImport,
            boolean deactivate, boolean deployment, String checkinComment, boolean importWithDeployment, boolean activateAll,
            boolean deactivateAll, boolean importViaConfigPlugin, ClientUID clientUID) {
        // Overload that uses the given client UID and retainStatus false.
        return parseObjectTypeAndGetImportDataParamsInternal(suParentUserName, userName, uploadMessageContent, objectType,
                onlyModuleImport, completeUserImport, completeUserGroupImport, deactivate, deployment, checkinComment,
                importWithDeployment, activateAll, deactivateAll, importViaConfigPlugin, clientUID, false);
    }

    public static ImportDataParams parseObjectTypeAndGetImportDataParams(String suParentUserName, String userName,
            byte[] uploadMessageContent, String objectType, boolean onlyModuleImport, boolean completeUserImport,
            boolean completeUserGroupImport, boolean deactivate, boolean deployment, String checkinComment,
            boolean importWithDeployment, boolean activateAll, boolean deactivateAll, boolean importViaConfigPlugin) {
        // Overload that takes the client UID from the objectType string and uses retainStatus
        // false.
        return parseObjectTypeAndGetImportDataParamsInternal(suParentUserName, userName, uploadMessageContent, objectType,
                onlyModuleImport, completeUserImport, completeUserGroupImport, deactivate, deployment, checkinComment,
                importWithDeployment, activateAll, deactivateAll, importViaConfigPlugin, null, false);
    }

    public static ImportDataParams parseObjectTypeAndGetImportDataParams(String suParentUserName, String userName,
            byte[] uploadMessageContent, String objectType, boolean onlyModuleImport, boolean completeUserImport,
            boolean completeUserGroupImport, boolean deactivate, boolean deployment, String checkinComment,
            boolean importWithDeployment, boolean activateAll, boolean deactivateAll, boolean importViaConfigPlugin,
            boolean retainStatus) {
        // Overload that takes the client UID from the objectType string and passes retainStatus
        // on.
        return parseObjectTypeAndGetImportDataParamsInternal(suParentUserName, userName, uploadMessageContent, objectType,
                onlyModuleImport, completeUserImport, completeUserGroupImport, deactivate, deployment, checkinComment,
                importWithDeployment, activateAll, deactivateAll, importViaConfigPlugin, null, retainStatus);
    }

    private static ImportDataParams parseObjectTypeAndGetImportDataParamsInternal(String suParentUserName, String userName,
            byte[] uploadMessageContent, String objectType, boolean onlyModuleImport, boolean completeUserImport,
            boolean completeUserGroupImport, boolean deactivate, boolean deployment, String checkinComment,
            boolean importWithDeployment, boolean activateAll, boolean deactivateAll, boolean importViaConfigPlugin,
            ClientUID clientUID, boolean retainStatus) {
        ImportDataPOJO importDataPOJO = new ImportDataPOJO();
        // Flags are found by plain substring search anywhere in objectType.
        boolean importModulesToSameGroup = objectType.contains("###importModuleToSameGrouptrue");
        boolean unlockDiagramAndModules = objectType.contains("###unlockDiagramAndModulestrue");
        boolean retainSourceStatus = objectType.contains("###sourceStatusWorkflowDuringImporttrue");

        // When activateAll was not passed, both activation flags come from the objectType markers,
        // deactivation also from the argument.
        if (!activateAll) {
            deactivateAll = deactivateAll || objectType.contains("###deactivateWorkflowDuringImporttrue");
            activateAll = objectType.contains("###activateWorkflowDuringImporttrue");
            //In deactivate + Deployment + sourceStatus is false scenario, all deployment related parameters should be set to false
            if( !deactivateAll && !activateAll && !deployment && !retainSourceStatus ){
                deployment = false;
                importWithDeployment = false;
            }
        }
        
        // The deploy path is the text after the last "$" in objectType, and comments and tags are
        // cut from between their markers; for example "###import_tagsT1;T2$$$" yields tags
        // "T1;T2".
        String deployPath = objectType.contains("$") ? objectType.substring(objectType.lastIndexOf("$") + 1) : null;
        String userComments = StringUtils.substringBetween(objectType, "###user_import_comments", "@@@");
        importDataPOJO.setTagNames(StringUtils.substringBetween(objectType, "###import_tags", "$$$"));
        importDataPOJO.setTagComments(StringUtils.substringBetween(objectType, "###import_tag_comments", "$$$"));
        boolean renameCreateModuleForNonSysConn = objectType.contains("###renameCreateModuleForNonSysConntrue");

        List<String> flagsToBeRemoved = Arrays.asList("###importModuleToSameGrouptrue", "###unlockDiagramAndModulestrue",
                "###renameCreateModuleForNonSysConntrue");

        // replaceAll treats each flag as a regular expression; these flags contain no special
        // characters, so their text is removed as is.
        String objectTypeToUse = flagsToBeRemoved.stream()
                .reduce(objectType, (tempObjectType, flag) -> tempObjectType.replaceAll(flag, ""));

        String importUserOrGroupNameWithOptionalFlags = null;
        // The target name is everything after the first "@@@"; for example
        // "x@@@teamA@@@OverwriteUserRoles" gives "teamA" with overwriteUserRoles set, and
        // "@@@IgnoreUserRoles" is cut the same way.
        if (objectTypeToUse != null && objectTypeToUse.contains("@@@")) {
            importUserOrGroupNameWithOptionalFlags = objectTypeToUse.substring(objectTypeToUse.indexOf("@@@") + 3,
                    objectTypeToUse.length());
        }
        boolean overwriteUserRoles = false;
        boolean ignoreUserRoles = false;
        if (importUserOrGroupNameWithOptionalFlags != null) {
            int indexOverwriteUserRoles = importUserOrGroupNameWithOptionalFlags.indexOf("@@@OverwriteUserRoles");
            if (indexOverwriteUserRoles != -1) {
                overwriteUserRoles = true;
                importUserOrGroupNameWithOptionalFlags = importUserOrGroupNameWithOptionalFlags.substring(0,
                        indexOverwriteUserRoles);
            }

            int indexIgnoreUserRoles = importUserOrGroupNameWithOptionalFlags.indexOf("@@@IgnoreUserRoles");
            if (indexIgnoreUserRoles != -1) {
                ignoreUserRoles = true;
                importUserOrGroupNameWithOptionalFlags = importUserOrGroupNameWithOptionalFlags.substring(0,
                        indexIgnoreUserRoles);
            }
        }
        //Remove clientUID flag if exists.
        ClientUID clientUIDToUse;
        // A given client UID is used as is; otherwise it is taken from the target name and removed
        // from it.
        if (clientUID != null) {
            clientUIDToUse = clientUID;
        } else {
            clientUIDToUse = ClientUID.clientUIDFromObjectNameOrType(importUserOrGroupNameWithOptionalFlags);
            if (importUserOrGroupNameWithOptionalFlags != null)
                importUserOrGroupNameWithOptionalFlags = ClientUID.removeToolsetClientUID(importUserOrGroupNameWithOptionalFlags);
        }
        ModelChangeContext context = new ModelChangeContext(userName, clientUIDToUse);

        // The byte-based parameter type carries the archive bytes and the rename flag that
        // importData reads back.
        return new ImportDataParamsBytes(suParentUserName, context, uploadMessageContent, onlyModuleImport, completeUserImport,
                completeUserGroupImport, deactivate, deployment, checkinComment, importWithDeployment, importModulesToSameGroup,
                importUserOrGroupNameWithOptionalFlags, activateAll, deactivateAll, renameCreateModuleForNonSysConn,
                importViaConfigPlugin, overwriteUserRoles, ignoreUserRoles, unlockDiagramAndModules, retainStatus, userComments,
                deployPath, retainSourceStatus, importDataPOJO);
    }

    /**
     * Takes over the active flag of an already existing workflow for the imported workflow.
     */
    private void checkandUpdateWorkflowStatus(String workflowNameLC, WorkflowData importWorkflowData) {
       
            // Status inheritance: an existing workflow passes its active flag on to the imported one
            WorkflowData existsWorkflowData = workflowEngine.getWorkflowData(workflowNameLC);
            // A workflow new to the server keeps the archive's flag; an existing one passes its
            // flag on to the import.
            if (existsWorkflowData == null) {
                if (Tracer.isDebugEnabled()) {
                    Tracer.debug("Deactivate new workflow");
                }
               
            } else {
                // workflow already exists.
                if (Tracer.isDebugEnabled()) {
                    Tracer.debug("Set active flag by using existing workflow");
                }
                importWorkflowData.setIsActive(existsWorkflowData.getIsActive());
                
            }

    }

    private void checkandUpdateSourceWorkflowStatus(String workflowNameLC, WorkflowData importWorkflowData) {
        // The import's flag is copied onto the server's workflow object, and the imported workflow
        // is left unchanged.
        WorkflowData existsWorkflowData = workflowEngine.getWorkflowData(workflowNameLC);
        if (null != existsWorkflowData) {
            Tracer.debug("Retaining the target workflow status");
            existsWorkflowData.setIsActive(importWorkflowData.getIsActive());
        }
    }    

    /**
     * Takes over the active flag of an already existing module for the imported module.
     */
    private void checkAndUpdateModuleStatus(String moduleName, GlobalModuleData importModuleData) {
       
            // Status inheritance: an existing module passes its active flag on to the imported one
            GlobalModuleData existsModuleData = workflowEngine.getModuleData(moduleName);
            // A module new to the server keeps the archive's flag; an existing one passes its flag
            // on to the import.
            if (existsModuleData == null) {
                // not existing yet
                if (Tracer.isDebugEnabled()) {
                    Tracer.debug("Deactivate new module");
                }
                
            } else {
                // already exists!
                if (Tracer.isDebugEnabled()) {
                    Tracer.debug("Set active flag by using existing module");
                }
                
                importModuleData.setIsActive(existsModuleData.getIsActive());
                
            }

    }

    private void checkAndUpdateSourceModuleStatus(String moduleName, GlobalModuleData importModuleData) {
        // The import's flag is copied onto the server's module object, and the imported module is
        // left unchanged.
        GlobalModuleData existsModuleData = workflowEngine.getModuleData(moduleName);
        Tracer.debugf("Retaining the source module status");
        if (null != existsModuleData) {
            existsModuleData.setIsActive(importModuleData.getIsActive());

        }
    }    

    public static void convertOldProperty(File workDirFile, Map<String, GlobalModuleData> moduleDataParsedFromModuleXML,
            IBISVersionMigration migrationVersion) {
        // Converts module property files by the version the archive came from: XLS adapters and
        // XSLT and Task Generator modules below 8.0, FO Converter below 7.4, each together with
        // its version directory.
        File[] xmlFiles = workDirFile.listFiles(pathName -> pathName.isFile() && pathName.getName().endsWith(".xml"));

        if (xmlFiles != null && xmlFiles.length > 0) {
            for (File xmlFile : xmlFiles) {

                String tmpModuleName = getModuleNameFromFileName(xmlFile.getName());
                GlobalModuleData moduleData = moduleDataParsedFromModuleXML.get(tmpModuleName);

                // Init poi processor converter
                // check old version IBIS LOWER THAN 8.0.0
                if (moduleData != null
                        && migrationVersion.isSmallerThanIgnoringPatchLevel(IbisVersions.IBIS_VERSION_80)
                        && ("XLS-XML Adapter".equals(moduleData.getPluginName()) || "XML-XLS Adapter"
                                        .equals(moduleData.getPluginName()))) {

                    // convert old property to new property key
                    XLSXMLandFOPropertyConverter.convertOldPOIProcessorProperty(xmlFile.getAbsolutePath());
                    createXmlFileforVersions(xmlFile, tmpModuleName, moduleData.getPluginName());

                }

                // Init formatting object converter
                // check old version IBIS LOWER THAN 7.4.0
                if (moduleData != null
                        && migrationVersion.isSmallerThanIgnoringPatchLevel(IbisVersions.IBIS_VERSION_74)
                        && ("FO Converter".equals(moduleData
                        .getPluginName()))) {

                    // convert old property to new property key
                    XLSXMLandFOPropertyConverter.convertOldFOProcessorProperty(xmlFile.getAbsolutePath());
                    createXmlFileforVersions(xmlFile, tmpModuleName, "FO Converter");

                }

                // check old version IBIS LOWER THAN 8.0.0
                if (moduleData != null
                        && migrationVersion.isSmallerThanIgnoringPatchLevel(IbisVersions.IBIS_VERSION_80)) {
                    if ("XSLT Converter".equals(moduleData.getPluginName())) {
                        // convert old property to new property key
                        XSLTPropertyConverter.convertOldXsltStylesheetPropertyWithJavaCallsAndUpdateXsltTransformerProperty(
                                xmlFile.getAbsolutePath(), "xslt.stylesheet");
                        createXmlFileforVersions(xmlFile, tmpModuleName, moduleData.getPluginName());
                    } else if ("Task Generator".equals(moduleData.getPluginName())) {
                        XSLTPropertyConverter.convertOldXsltStylesheetPropertyWithJavaCallsAndUpdateXsltTransformerProperty(
                                xmlFile.getAbsolutePath(), "xsl.input");
                        XSLTPropertyConverter.convertOldXsltStylesheetPropertyWithJavaCallsAndUpdateXsltTransformerProperty(
                                xmlFile.getAbsolutePath(), "xsl.output");

                        createXmlFileforVersions(xmlFile, tmpModuleName, moduleData.getPluginName());
                    }
                }

            }

        }
    }

    private static void createXmlFileforVersions(File xmlFile, String tmpModuleName, String pluginName) {
        // convert versions xml files
        String xmlFileName = tmpModuleName + ".xml";
        // Version files in the module's version directory named "<module>.xml" plus a suffix get
        // the same conversion as the main file for the given plugin.
        String pathWithoutFileExtension = getFilePathWithoutDotXmlOrXsl(xmlFile.getAbsolutePath());
        File versionDirectory = new File(pathWithoutFileExtension);
        if (versionDirectory.isDirectory()) {
            for (File versionDirXslFile : versionDirectory.listFiles(getFilenameStartsWithFilter(xmlFileName))) {
                String versionSuffix = versionDirXslFile.getName().substring(xmlFileName.length());
                String versionDirXmlFilePath = pathWithoutFileExtension + File.separator + tmpModuleName + ".xml"
                        + versionSuffix;
                File versionDirModulePropertiesFile = new File(versionDirXmlFilePath);

                if ("XLS-XML Adapter".equals(pluginName) || "XML-XLS Adapter".equals(pluginName)) {

                    // convert old property to new property key
                    XLSXMLandFOPropertyConverter.convertOldPOIProcessorProperty(versionDirModulePropertiesFile
                            .getAbsolutePath());
                } else if ("FO Converter".equals(pluginName)) {

                    // convert old property to new property key
                    XLSXMLandFOPropertyConverter.convertOldFOProcessorProperty(versionDirModulePropertiesFile
                            .getAbsolutePath());

                } else if ("XSLT Converter".equals(pluginName)) {
                    // convert old property to new property key
                    XSLTPropertyConverter.convertOldXsltStylesheetPropertyWithJavaCallsAndUpdateXsltTransformerProperty(
                            versionDirModulePropertiesFile.getAbsolutePath(), "xslt.stylesheet");
                } else if ("Task Generator".equals(pluginName)) {
                    XSLTPropertyConverter.convertOldXsltStylesheetPropertyWithJavaCallsAndUpdateXsltTransformerProperty(
                            versionDirModulePropertiesFile.getAbsolutePath(), "xsl.input");
                    XSLTPropertyConverter.convertOldXsltStylesheetPropertyWithJavaCallsAndUpdateXsltTransformerProperty(
                            versionDirModulePropertiesFile.getAbsolutePath(), "xsl.output");
                }
            }
        }
    }

    private List<String> getTagNames(String importTagName) {
        // Splits on ";" with StringUtil.explodeWithTrim; null gives an empty list, and callers
        // skip blank entries.
        return null != importTagName ? StringUtil.explodeWithTrim(";", importTagName.trim()) : Collections.emptyList();
    }

    private String concatTagNames(String importTagName, String importUserTagNames) {
        // Archive tag first, caller tags after; either one alone is returned unchanged and both
        // null give null.
        if (null != importTagName && null != importUserTagNames) {
            importTagName = importTagName.concat(";").concat(importUserTagNames);
        }
        if (null == importTagName && null != importUserTagNames) {
            importTagName = importUserTagNames;
        }
        return importTagName;
    }

    public static String getSecretKey() {
        // Returns the static value last set by an import or by setSecretKey.
        return secretKey;
    }

    /**
     * Replaces the static value for all instances; the next import with a target name overwrites
     * it again.
     */
    public static void setSecretKey(String secretKey) {
        ModelDataImporter.secretKey = secretKey;
    }
}
