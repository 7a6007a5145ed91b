package com.velnonex.ibis.server.workflow;
import com.velnonex.ibis.configuration.module.wizard.ModulePropertyHandler;
import com.velnonex.ibis.plugins.csv.core.CsvXmlPropertyConverter;
import com.velnonex.ibis.plugins.xls.XLSXMLandFOPropertyConverter;
import com.velnonex.ibis.plugins.xslt.XSLTPropertyConverter;
import com.velnonex.ibis.server.IBISController;
import com.velnonex.ibis.server.IBISUserEngine;
import com.velnonex.ibis.server.ServerComponentRegistry;
import com.velnonex.ibis.server.WorkflowDataUtils;
import com.velnonex.ibis.server.data.GlobalModuleData;
import com.velnonex.ibis.server.data.ThreadLocalData;
import com.velnonex.ibis.server.data.WorkflowData;
import com.velnonex.ibis.server.data.WorkflowModuleData;
import com.velnonex.ibis.server.data.WorkflowsAndGroupsContainer;
import com.velnonex.ibis.server.globalvariable.GlobalVariableUtil;
import com.velnonex.ibis.server.repository.IBISNode;
import com.velnonex.ibis.server.repository.IBISWorkspaceHandler;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.IBISUserEntity;
import com.velnonex.ibis.utils.IBISUtilsHandler;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.ServerConfiguration;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.XmlUtil;
import com.velnonex.ibis.utils.property.type.IBISProperty;
import com.velnonex.ibis.utils.property.type.ListProperty;
import com.velnonex.ibis.utils.protocol.WizardProtocol;
import com.velnonex.ibis.utils.workflow.DefaultWorkflowLink;
import com.velnonex.ibis.utils.workflow.I_WorkflowTransition;
import com.velnonex.ibis.utils.workflow.variable.WorkflowVariableDefinition;
import com.velnonex.ibis.utils.workflow.variable.WorkflowVariableDefinitions;
import com.velnonex.ibis.xsltext.Misc;

import java.io.File;
import java.io.FileInputStream;
import java.rmi.server.UID;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import org.apache.commons.lang3.StringUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ModelDataImporter
{
  private static final String DOT_XML = ".xml";
  private static final String DOT_XSL = ".xsl";

  private static final String INPUT_XSL = "@@@input.xsl";
  private static final String OUTPUT_XSL = "@@@output.xsl";

  private static final String IMPORT_DIR = "import";
  private static final String DEFAULT_COMMIT_COMMENT_IMPORT = "DefaultCommitCommentImport###";
  private static final String DEFAULT_COMMIT_COMMENT_DEPLOY = "DefaultCommitCommentDeploy###";

  private static final String MODULE_DIR = "module";
  private static final String WORKFLOW_DIR = "workflow";
  private static final String PROFILE_XML = "profile.xml";
  private static final String ERROR_IMPORT_NOT_POSSIBLE_MISSING_XML = "ErrorImportNotPossibleMissingXML";
  private static final String USER_XML = "user.xml";
  private static final int DOT_FILE_ENDING_INDEX = 4;
  private static final String MODULE_XML = "module.xml";

  private final IBISWorkflowEngine workflowEngine = ServerComponentRegistry.getInstance().getWorkflowEngine();

  private static final IBISTracer Tracer = IBISTracer.getTracer(ModelDataImporter.class);

  private static final String FLAG_IMPORT_MODULE_TO_SAME_GROUP_TRUE = "###importModuleToSameGrouptrue";
  private static final String FLAG_UNLOCK_DIAGRAM_AND_MODULES_TRUE = "###unlockDiagramAndModulestrue";
  private static final String FLAG_DEACTIVATE_WF_AFTER_IMPORT = "###deactivateWorkflowDuringImporttrue";
  private static final String FLAG_ACTIVATE_WF_AFTER_IMPORT = "###activateWorkflowDuringImporttrue";
  private static final String FLAG_RENAME_CREATE_MODULE_FORNONSYSCONN = "###renameCreateModuleForNonSysConntrue";
  private static final String FLAG_RETAIN_SOURCE_WF_AFTER_IMPORT = "###sourceStatusWorkflowDuringImporttrue";

  private static final HashMap<String, String> lastImportedObjectPerUser = new HashMap<String, String>();

  private int myTmpUserCount = 0;
  private static String secretKey;
  private static final String USER_SECRET = "velnonex";
  private static final String IS_ACTIVE = "IsActive";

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
    final IBISUserEngine tmpIBISUserEngine = IBISUserEngine.getInstance();

    if (importUserOrUserGroupName != null)
    {
      String[] importUserOrUserGroupNames = importUserOrUserGroupName.split("@@@");
      importUserOrUserGroupName = importUserOrUserGroupNames[0];
      if (importUserOrUserGroupNames.length > 1)
      {
        byte[] decodedBytes = Base64.getDecoder().decode(importUserOrUserGroupNames[1]);
        secretKey = new String(decodedBytes);
      }
      else
      {
        secretKey = USER_SECRET;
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

    if (initialCall)
    {
      myTmpUserCount = 0;
    }
    importTagName = concatTagNames(importTagName, importUserTagNames);

    String userName = importUserOrUserGroupName != null ? importUserOrUserGroupName : importUserName;

    String loginUserName = context.getLoginUser();

    Hashtable<String, String> listOfRenamedWFsForImportReport = new Hashtable<String, String>();
    Hashtable<String, String> listOfRenamedModules = new Hashtable<String, String>();
    Hashtable<String, String> listOfNotConfiguredPlugins = new Hashtable<String, String>();

    String errorKey = null;
    String errorParam1 = null;
    String errorParam2 = null;

    IBISUserEntity importUserEntity = null;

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
        Tracer.debug(ex);
        errorKey = ERROR_IMPORT_NOT_POSSIBLE_MISSING_XML;
        errorParam2 = USER_XML;
        errorParam1 = IBISUtilsHandler.getLangString("ErrorWFUserOrUserGroup"); // User/User group
      }
    }

    boolean isUserImport = true;
    boolean completeUserImport;
    boolean completeUserGroupImport;
    String userGroup = null;
    String userDirName;

    boolean createNewUserEntity = false;

    if (completeUserOrUserGroupImport && errorKey == null)
    {
      importUserEntity.setUserDirectory(IBISUserEngine.getInstance().getUserDirectory(importUserName));

      // Set userName and userGroup
      userName = importUserEntity.getUserName();
      userGroup = importUserEntity.getUserGroup();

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
          if (checkIfImportIsPossible && (!overwriteUserRoles) && (!ignoreUserRoles))
          {
            errorKey = "UserImportDifferentRoles";
            errorParam1 = modifiedUserRole;
          }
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
      setLastImportUser(loginUserName, userName);
    }
    else
    {
      // Partially import
      completeUserImport = false;
      completeUserGroupImport = false;
      userDirName = IBISUserEngine.getInstance().getUserDirectory(importUserName);
    }

    IBISController.getInstance().setCurrentThreadLocalData(new ThreadLocalData(userName, importTagName));

    WorkflowsAndGroupsContainer importWorkflowsAndGroupsContainer = new WorkflowsAndGroupsContainer();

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
        Tracer.debug(ex);
        errorKey = ERROR_IMPORT_NOT_POSSIBLE_MISSING_XML;
        errorParam2 = WORKFLOW_DIR + DOT_XML;
        errorParam1 = generateErrorParamForDataImport(onlyModuleImport, completeUserImport, completeUserGroupImport);
      }
    }

    Hashtable<String, GlobalModuleData> importModuleTable = new Hashtable<String, GlobalModuleData>();
    Hashtable<String, GlobalModuleData> importModuleTableGroup = new Hashtable<String, GlobalModuleData>();
    Hashtable<String, GlobalModuleData> importModuleTableSuperGroup = new Hashtable<String, GlobalModuleData>();

    Set<String> importModuleNamesLC = new HashSet<String>();
    Set<String> importModuleNamesLCForGroup = new HashSet<String>();
    Set<String> importModuleNamesLCForSuperGroup = new HashSet<String>();

    Hashtable<String, GlobalModuleData> importModuleTableRead = new Hashtable<String, GlobalModuleData>();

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

    if (ServerConfiguration.isBlockDiagramOnCheckout())
    {
      if (checkIfImportIsPossible && !unlockDiagramAndModules)
      {
        List<String> checkoutUsersPerModule = getBlockedModulesWithSameName(context, importModuleTableRead);
        List<String> checkoutUsersPerWorkflow = getBlockedWorkflowsWithSameName(context, importWorkflowsAndGroupsContainer);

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

    if (!onlyModuleImport && (errorKey == null) && !checkIfImportIsPossible)
    {
      // There are workflows. Check if the workflows must be renamed.
      // Rename the workflows if a workflow with the same name exists on the server.
      if (Tracer.isDebugEnabled())
      {
        Tracer.debug("---> check workflow data");
      }
      List<String> ignoreNames = new ArrayList<String>();
      for (WorkflowData ownWorkflowData : new ArrayList<WorkflowData>(importWorkflowsAndGroupsContainer.getWorkflows()))
      {
        if (Tracer.isDebugEnabled())
        {
          Tracer.debug("Found workflow = " + ownWorkflowData.getWorkflowName());
        }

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

    if (importUserEntity == null)
    {
      importUserEntity = tmpIBISUserEngine.getUserOrUserGroupWithCheck(userName);
    }

    IBISUserEntity importUserGroupEntity;
    IBISUserEntity importUserSuperGroupEntity;
    String userSuperGroup = null;

    importUserGroupEntity = null;
    importUserSuperGroupEntity = null;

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

        GlobalModuleData globalModuleData = workflowEngine.getModuleData(moduleName);
        GlobalModuleData tmpModuleData = importModuleTableRead.get(moduleName);

        String importReportModuleName = tmpModuleData.getModuleNameObject().getName();

        // Check if the UID exists
        if (existsModuleUIDOnServer(tmpModuleData.getModuleUId(), importUserOrUserGroupName))
        {
          tmpModuleData.setModuleUId(new UID().toString());
        }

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

          if (!pluginName.equalsIgnoreCase(pluginNameGlobal))
          {
            if (Tracer.isDebugEnabled())
            {
              Tracer.debug("Rename module because module with another plugin type exists ...");
            }
            tmpRenameModuleFlag = true;
          }

          if (!tmpRenameModuleFlag && !onlyModuleImport)
          {
            // Check the imported diagrams whether the module must be renamed
            tmpRenameModuleFlag = checkIfModuleMustBeRenamed(globalModuleData, importWorkflowsAndGroupsContainer.
                getWorkflows());
          }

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

            renameModuleConfigurationFiles(moduleName.toLowerCase(), oldModuleName.toLowerCase(), workDirName
                + MODULE_DIR + File.separator);

            listOfRenamedModules.put(oldModuleName.toLowerCase(), moduleName);

            if (onlyModuleImport)
            {
              setLastImportUser(loginUserName, tmpModuleData.getModuleName());
            }
          }
        }
        else
        {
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

        tmpModuleData.setCheckoutUser(loginUserName);
        tmpModuleData.setVersion("");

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
              +tmpModuleData.getErrorSuppression());
        }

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

        if (onlyModuleImport)
        {
          tagImportModules(suParentUserName, context, importUserEntity.getUserName(), importModuleNamesLC,
              importTagName);
        }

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

            WorkflowData serverSideWorkflowData = workflowEngine.getWorkflowData(workflowName);
            if (serverSideWorkflowData != null && serverSideWorkflowData.getUser().equals(userName) && importWorkflowData.getWorkflowType().equals("technical"))
                GlobalVariableUtil.deleteGlobalVariableFromWorkFlow(workflowName, true);

            if (Tracer.isDebugEnabled())
            {
              Tracer.debug("Found import workflowName=" + workflowName);
            }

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
            if (workflowFramesGV != null && !workflowFramesGV.isEmpty())
            {
              GlobalVariableUtil.updateVarNamesInFrames(workflowFramesGV, renameGlobalVariableList,
                  gvCaseDiffList);
              importWorkflowData.setFrames(workflowFramesGV);
            }

            WorkflowDataUtils.updateWorkflowData(importWorkflowData);
            Vector<WorkflowModuleData> wfModuleList = importWorkflowData.getModuleList();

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
          WorkflowUpdater workflowUpdater = new WorkflowUpdater();

          workflowUpdater.updateWorkflowsNoDelete(//
              suParentUserName, importUserEntity, importWorkflowsAndGroupsContainer, true, true, true, context, true,
              null, true, false, null);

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

    if (!checkIfImportIsPossible)
    {
      // Check and renamed WFConnectors for renamed workflows
      updateWorkflowConnectorLinksForRenamedWorkflows(listOfRenamedWorkflows, importModuleTableRead);
    }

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
}
