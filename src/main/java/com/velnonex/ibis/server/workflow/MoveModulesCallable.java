package com.velnonex.ibis.server.workflow;

import com.velnonex.ibis.configuration.repository.references.finder.FinderContext;
import com.velnonex.ibis.configuration.repository.references.finder.RepositoryReferenceFinder;
import com.velnonex.ibis.configuration.repository.references.finder.specific.ServerSideInsideModuleDataFinder;
import com.velnonex.ibis.configuration.repository.references.info.RepositoryReferenceInfo;
import com.velnonex.ibis.server.AbstractClusterLockCallable;
import com.velnonex.ibis.server.IBISCore;
import com.velnonex.ibis.server.IBISUserEngine;
import com.velnonex.ibis.server.ServerComponentRegistry;
import com.velnonex.ibis.server.block.detector.AbstractServerBlockedDetector;
import com.velnonex.ibis.server.block.detector.ServerDiagramBlockedDetector;
import com.velnonex.ibis.server.block.detector.ServerModuleBlockedDetector;
import com.velnonex.ibis.server.data.EventData;
import com.velnonex.ibis.server.data.GlobalModuleData;
import com.velnonex.ibis.server.data.ModuleVersionData;
import com.velnonex.ibis.server.data.VersionHistory;
import com.velnonex.ibis.server.data.WorkflowData;
import com.velnonex.ibis.server.datafacade.ModelDataFacade;
import com.velnonex.ibis.server.repository.IBISNode;
import com.velnonex.ibis.server.repository.IBISWorkspaceHandler;
import com.velnonex.ibis.server.repository.RepositoryUtils;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.IBISUserEntity;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.XmlUtil;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import javax.jcr.RepositoryException;

import org.dom4j.Attribute;
import org.dom4j.Element;

/**
 * <p>
 * A runnable to move modules.
 * </p>
 */
public class MoveModulesCallable extends AbstractClusterLockCallable<Void>
{
  /** the current tracer instance */
  private static final IBISTracer Tracer = IBISTracer.getTracer(MoveModulesCallable.class);

  /** the workflow engine instance to handle the call */
  private IBISWorkflowEngine workflowEngine;
  private final String suParentUserName;
  private final String sourceObject;
  private final String targetObject;
  private final ModelChangeContext context;

  /**
   * The constructor
   * 
   * @param suParentUserName the superuser which invoked the call
   * @param sourceObject the source object name
   * @param targetObject the target object name, in fact a directory
   * @param context the model change context
   */
  public MoveModulesCallable(String suParentUserName, String sourceObject, String targetObject, ModelChangeContext context)
  {
    Tracer.debug("MoveModulesCallable:");
    this.suParentUserName = suParentUserName;
    this.sourceObject = sourceObject;
    this.targetObject = targetObject;
    this.context = context;
  }

  @Override
  public Void call() throws Exception
  {
    Tracer.debug("MoveModulesCallable.call:begin");
    // The engine is looked up when the task runs, not when it is built; every later step reads
    // this field, so it must be set before moveModules.
    workflowEngine = ServerComponentRegistry.getInstance().getWorkflowEngine();
    moveModules(suParentUserName, sourceObject, targetObject, context);
    Tracer.debug("MoveModulesCallable.call:end");
    return null;
  }

  /**
   * Moves the given modules to the given new user. Beware: checks
   * blocking and structural collisions! Unblocking and renaming will
   * have to be solved elsewhere!
   */
  private void moveModules(String suParentUserName, String sourceObject, String targetObject, ModelChangeContext context) throws VelnonexException
  {
    Tracer.debugf("moveModules(sourceObject= %s, targetObject= %s, context=%s", sourceObject, targetObject, context);

    Vector<GlobalModuleData> modulesToMove = new Vector<GlobalModuleData>();
    String sourceUserOrUserGroupName = null;
    // The source XML holds one child element per module, with its name and a user or userGroup
    // attribute naming the current owner.
    Element sourceXmlRootElement = XmlUtil.getDocument(new StringReader(sourceObject)).getRootElement();
    if (sourceXmlRootElement != null)
    {
      List<Element> list = sourceXmlRootElement.elements();
      for (Element element : list)
      {
        Attribute userAttribute = element.attribute("user");
        Attribute userGroupAttribute = element.attribute("userGroup");
        // Each element's user attribute overwrites the owner read so far, so the last element that
        // has one wins. userGroup is used only while no user name is set. All listed modules are
        // treated as having this single owner.
        if (userAttribute != null)
        {
          sourceUserOrUserGroupName = userAttribute.getText();
        }
        if (StringUtil.isNotSet(sourceUserOrUserGroupName) && (userGroupAttribute != null))
        {
          sourceUserOrUserGroupName = userGroupAttribute.getText();
        }
        String sourceModuleName = element.attributeValue("name");
        GlobalModuleData moduleData = workflowEngine.getModuleData(sourceModuleName);
        // Module names the engine does not know are dropped without an error.
        if (moduleData != null)
          modulesToMove.add(moduleData);
        Tracer.debugf("moveModules: sourceModule=%s , sourceUserOrUserGroupName=%s ", sourceModuleName, sourceUserOrUserGroupName);
      }
    }
    else
    {
      Tracer.debug("moveModules: sourceObject.rootElement == null");
    }

    String targetUserOrUserGroupName = null;
    // The target owner sits on the root element itself; user is preferred over userGroup.
    Element targetXmlRootElement = XmlUtil.getDocument(new StringReader(targetObject)).getRootElement();
    if (targetXmlRootElement != null)
    {
      Attribute userAttribute = targetXmlRootElement.attribute("user");
      Attribute userGroupAttribute = targetXmlRootElement.attribute("userGroup");
      if (userAttribute != null)
      {
        targetUserOrUserGroupName = userAttribute.getText();
      }
      if (StringUtil.isNotSet(targetUserOrUserGroupName) && (userGroupAttribute != null))
      {
        targetUserOrUserGroupName = userGroupAttribute.getText();
      }
      Tracer.debugf("moveModules: targetUserOrUserGroupName=%s", targetUserOrUserGroupName);
    }
    else
    {
      Tracer.debug("moveModules: targetObject.rootElement == null");
    }
    // Both owners are resolved up front because their entities are needed later for the tag and
    // version rewrites.
    IBISUserEntity sourceUserOrUserGroupEntity = IBISUserEngine.getInstance().getUserOrUserGroupWithCheck(sourceUserOrUserGroupName);
    IBISUserEntity targetUserOrUserGroupEntity = IBISUserEngine.getInstance().getUserOrUserGroupWithCheck(targetUserOrUserGroupName);

    // if you move a module to its own user/group the user/group remains the same
    if (!sourceUserOrUserGroupName.equalsIgnoreCase(targetUserOrUserGroupName))
    {
      //prechecks for collisions
      String moduleErrorMessage = checkIfModulesCanBeMoved(sourceUserOrUserGroupName, targetUserOrUserGroupName, modulesToMove);
      // This runs before any repository copy or module save, so a collision aborts with nothing
      // changed. A blocked module or workflow throws from inside the check instead of adding to
      // the message.
      if (moduleErrorMessage != null)
      {
        throw new VelnonexException("MoveModulesWrongModule", moduleErrorMessage);
      }
    }

    Map<String, String> changedRepoUUIDsMap = new HashMap<String, String>();
    Map<String, String> changedRepoPathsMap = new HashMap<String, String>();
    // if you move a module to its own user/group the user/group remains the same
    if (!sourceUserOrUserGroupName.equalsIgnoreCase(targetUserOrUserGroupName))
    {
      // Repository files are copied only when the owner really changes (compared
      // case-insensitively) and some module references them.
      Set<String> referenceStrings = findRepositoryReferencesInToBeMovedModules(modulesToMove);
      if (!referenceStrings.isEmpty())
      {
        // throws, if target is not writable
        throwIfRepositoryTargetUserOrGroupDirNotWritable(targetUserOrUserGroupName, context, suParentUserName);

        // copy referenced file to target
        // and prepare references migration in imported diagrams
        IBISWorkspaceHandler wsh = null;
        // Repository errors in this block are logged and not rethrown. The move still goes ahead,
        // and the modules keep their old references.
        try
        {
          wsh = ServerComponentRegistry.getInstance().getRepositoryHandler().loginIBIS(context.getLoginUser(), suParentUserName, context.getClientUID());
          Map<String, IBISNode> nodesMap = RepositoryUtils.resolveExportReferences(wsh, sourceUserOrUserGroupEntity.getUserName(), referenceStrings);
          IBISNode targetUserNode = wsh.getUserNode(targetUserOrUserGroupName);
          List<IBISNode> targetNodes = new ArrayList<IBISNode>();
          for (IBISNode node : nodesMap.values())
          {
            IBISNode targetNode = null;
            try
            {
              targetNode = wsh.copyIBISNodeToUser(node, targetUserNode);
            }
            catch (RepositoryException ex)
            {
              // A node that fails to copy is left out of both maps, so references to it are not
              // rewritten.
              Tracer.warn("Error copying referenced repository file " + node.getIBISPath(), ex);
            }
            if (targetNode != null)
            {
              changedRepoPathsMap.put(node.getIBISPath(), targetNode.getIBISPath());
              changedRepoUUIDsMap.put(node.getIBISUUID(), targetNode.getIBISUUID());
              targetNodes.add(targetNode);
            }
          }
          // Commit only when migration reports that a copied node changed.
          if (wsh.migrateRepositoryReferencesInImportedNodes(targetNodes, changedRepoPathsMap, changedRepoUUIDsMap, null))
          {
            wsh.commit();
          }
        }
        catch (RepositoryException ex)
        {
          Tracer.error("Error handling repository references", ex);
          changedRepoPathsMap.clear();
          changedRepoUUIDsMap.clear();
        }
        finally
        {
          // Log off on every path, including after a failed login.
          if (wsh != null)
          {
            wsh.logoff();
          }
        }
      }
    }

    for (GlobalModuleData moduleToMove : modulesToMove)
    {
      ModuleName moduleNameObj = moduleToMove.getModuleNameObject();
      // migrate references
      if (!changedRepoPathsMap.isEmpty() || !changedRepoUUIDsMap.isEmpty())
      {
        // The maps are filled only when the owner changed and at least one copy succeeded, so this
        // block is skipped for a move within the same owner.
        FinderContext finderContext = new FinderContext(null);
        ServerSideInsideModuleDataFinder refFinder = new ServerSideInsideModuleDataFinder(finderContext, moduleToMove);
        boolean modulePropertiesUpdated = refFinder.migrateReferences(changedRepoPathsMap, changedRepoUUIDsMap);
        // Module properties are written back only if the finder actually rewrote a reference.
        if (modulePropertiesUpdated)
        {
          getModelDataFacade().setModuleProperties(moduleNameObj, workflowEngine.getPropertyHandlerForModule(moduleToMove));
        }
      }

      if (!sourceUserOrUserGroupName.equalsIgnoreCase(targetUserOrUserGroupName))
      {
        //delete all tags at the module
        IBISCore.getAACModelDataFacade().changeUserInModuleNamesCacheAndDeleteAllTags(moduleNameObj, sourceUserOrUserGroupEntity , targetUserOrUserGroupEntity);
         // change the user or usergroup in all module versions
        changeUserInAllModuleVersions( moduleNameObj, targetUserOrUserGroupEntity);
        // move the module, and change the user and usergroup in the cache
        GlobalModuleData tmpGlobalModuleData = workflowEngine.getModuleData(moduleNameObj.getName());
        // This is the engine's cached object, which may not be moveToMove. Setting the user here
        // is what moves the module in the cache.
        if(tmpGlobalModuleData != null)
        {
          tmpGlobalModuleData.setUser(targetUserOrUserGroupName);
        }
      }

      //adopt values from the module data held by the workflow engine
      GlobalModuleData globalModuleDataFromWFEngine = workflowEngine.getModuleData(moduleNameObj.getName());
      // adoptValues pulls the engine's current state, including the new user set above, into the
      // object that is saved below.
      if (globalModuleDataFromWFEngine != null)
      {
        moduleToMove.adoptValues(globalModuleDataFromWFEngine);
      }
      if ((sourceUserOrUserGroupName != null) && (!sourceUserOrUserGroupName.equalsIgnoreCase(targetUserOrUserGroupName)))
      {
        // The comment carries the target and then the source between "@@@" markers, for example
        // "DefaultMovedModuleCheckinComment@@@grpB/grpA@@@".
        moduleToMove.setCheckinComment("DefaultMovedModuleCheckinComment@@@" + targetUserOrUserGroupName + "/" + sourceUserOrUserGroupName + "@@@");
      }
      else
      {
        moduleToMove.setCheckinComment("DefaultMovedModuleCheckinComment");
      }
      Hashtable<String, GlobalModuleData> moduleTable = new Hashtable<>();
      // The table is keyed by the lower-cased module name.
      moduleTable.put(moduleNameObj.getNameLowerCase(), moduleToMove);
      Tracer.debugf("moveModules: create moduleName= %s", moduleToMove);

      // save the new module version

      IBISUserEntity userEntity = IBISUserEngine.getInstance().getUserOrUserGroupWithCheck(targetUserOrUserGroupName);
      // Modules are saved one per pass under the target owner. If a save throws, earlier modules
      // stay moved and later ones are not touched.
      Hashtable<String, GlobalModuleData> moduleDataHashtable = workflowEngine.copyModuleTableBeforeUpdateModules(moduleTable, userEntity, context);
      ModuleUpdater moduleUpdater = new ModuleUpdater();
      moduleUpdater.updateModulesNoDelete(suParentUserName, userEntity, moduleDataHashtable, false, true, true, context, false, null);
    }

    // Events and audit entries are written only after every module was saved. None are written if
    // any save throws.
    for (GlobalModuleData moduleToMove : modulesToMove)
    {
      String moduleName = moduleToMove.getModuleName();
      // Published even when source and target are the same owner.
      ServerComponentRegistry.getInstance().getEventManager().publishEvent(context.getClientUID(), new EventData("ModuleEvent", "ObjectMovement", moduleName, "-1", sourceUserOrUserGroupName, targetUserOrUserGroupName, context.getClientUID()));

      workflowEngine.writeAuditLogEntry("AuditLogMoveModule", moduleName + "/" + sourceUserOrUserGroupName + "/" + targetUserOrUserGroupName, context.getLoginUser(), suParentUserName, null, true, null);
    }
  }

  /**
   * Collects the repository objects referenced by all modules to move, each object by UUID or else
   * by path. References with neither are ignored. The set removes duplicates shared between
   * modules.
   */
  private Set<String> findRepositoryReferencesInToBeMovedModules(Vector<GlobalModuleData> modulesToMove)
  {
    Set<String> referenceStrings = new HashSet<String>();
    for (GlobalModuleData moduleToMove : modulesToMove)
    {
      List<RepositoryReferenceInfo> references = new ArrayList<>();
      FinderContext finderContext = new FinderContext(null);
      ServerSideInsideModuleDataFinder refFinder = new ServerSideInsideModuleDataFinder(finderContext, moduleToMove);
      refFinder.findReferences(RepositoryReferenceFinder.Filter.ALL, references);
      for (RepositoryReferenceInfo ref : references)
      {
        if (ref.getRepositoryObjectUUID() != null)
        {
          referenceStrings.add(ref.getRepositoryObjectUUID());
        }
        else if (ref.getRepositoryObjectPath() != null)
        {
          referenceStrings.add(ref.getRepositoryObjectPath());
        }
      }
    }
    return referenceStrings;
  }

  /**
   * Returns null when no module collides. Otherwise it returns one message listing every
   * collision, so the user sees all of them at once.
   */
  private String checkIfModulesCanBeMoved(String sourceUserOrUserGroupName, String targetUserOrUserGroupName, Collection<GlobalModuleData> modulesToMove) throws VelnonexException
  {
    StringBuilder moduleErrorMessageBuilder = new StringBuilder();

    // get the source and the target users and user groups
    Vector<IBISUserEntity> sourceChildren = IBISUserEngine.getInstance().getUserAndGroupsListForGroup(sourceUserOrUserGroupName);
    Vector<IBISUserEntity> targetChildren = IBISUserEngine.getInstance().getUserAndGroupsListForGroup(targetUserOrUserGroupName);
    Set<String> sourceChildrenSet = new HashSet<String>();
    for (IBISUserEntity userEntity : sourceChildren)
    {
      sourceChildrenSet.add(userEntity.getUserName());
    }
    Set<String> targetChildrenSet = new HashSet<String>();
    for (IBISUserEntity userEntity : targetChildren)
    {
      targetChildrenSet.add(userEntity.getUserName());
    }
    for (GlobalModuleData moduleToMove : modulesToMove)
    {
      Tracer.debugf("moveModules: check diagramName=%s", moduleToMove);

      // check blocking
      throwIfModuleIsBlocked(moduleToMove);
      // Check if the module is used in some workflow
      Vector<WorkflowData> workflowsWithToBeMovedModule = workflowEngine.getAllWorkflowsWithOneModule(moduleToMove.getModuleName());
      throwIfAWorkflowIsBlocked(workflowsWithToBeMovedModule);
      // The target's users and groups, plus its super user groups, are tested against each
      // workflow owner below.
      Set<String> targetUserAndUsergroups = IBISUserEngine.getInstance().getUserAndUserGroupAndSuperUserGroup(targetUserOrUserGroupName);

      for (WorkflowData workflowWithToBeMovedModule : workflowsWithToBeMovedModule)
      {
        // if the target user (or one of his user groups) is a super user group of this workflow
        // or
        // if the target user (or one of his user groups) is a child of one of the super user groups of this workflow
        // (only if the target user (or one of his user groups) is not a child of one of the super user groups of the moved module)
        // then => NOT ok
        // BUT only check this for technical diagrams as business diagrams don't need to have all modules inside their super user group
        if (isTechnicalWorkflow(workflowWithToBeMovedModule) && !workflowWithToBeMovedModule.getUser().equalsIgnoreCase(targetUserOrUserGroupName))
        {
          // Error when the target's set includes the source owner, and either the workflow owner
          // is also in that set or the workflow owner is under the source but not under the
          // target.
          if (targetUserAndUsergroups.contains(sourceUserOrUserGroupName) && (targetUserAndUsergroups.contains(workflowWithToBeMovedModule.getUser()) || (sourceChildrenSet.contains(workflowWithToBeMovedModule.getUser()) && !targetChildrenSet.contains(workflowWithToBeMovedModule.getUser()))))
          {
            Tracer.debugf("moveModules: Error; module '%s' used in diagram '%s'", moduleToMove, workflowWithToBeMovedModule);

            // Builds "(modA (wf1) , modB (wf2))": an opening bracket before the first entry, " , "
            // before each later one, and a closing bracket added at the end.
            if (moduleErrorMessageBuilder.length() == 0)
            {
              moduleErrorMessageBuilder.append("(");
            }
            else
            {
              moduleErrorMessageBuilder.append(" , ");
            }
            moduleErrorMessageBuilder.append(moduleToMove.getModuleName()).append(" (").append(workflowWithToBeMovedModule.getWorkflowName()).append(")");
          }
        }
      }
    }
    if (moduleErrorMessageBuilder.length() == 0)
    {
      return null;
    }
    moduleErrorMessageBuilder.append(")");
    return moduleErrorMessageBuilder.toString();
  }

  /**
   * Fails, if the target user or usergroup directory root isn't writable.
   */
  private void throwIfRepositoryTargetUserOrGroupDirNotWritable(String targetUserOrUserGroupName, ModelChangeContext context, String suParentUserName)
      throws VelnonexException
  {
    String repositoryErrorMessage = null;
    IBISWorkspaceHandler wsh = null;
    try
    {
      // Any Throwable, including a failed login, becomes an VelnonexException. Its message falls
      // back to the exception's class name when the message is empty.
      wsh = ServerComponentRegistry.getInstance().getRepositoryHandler().loginIBIS(context.getLoginUser(), suParentUserName, context.getClientUID());
      wsh.checkWritable(wsh.getUserNode(targetUserOrUserGroupName));
    }
    catch (Throwable t)
    {
      Tracer.debug("throwIfRepositoryTargetUserOrGroupDirNotWritable", t);
      repositoryErrorMessage = StringUtil.isSet(t.getMessage()) ? t.getMessage() : t.getClass().getSimpleName();
    }
    finally
    {
      if (wsh != null)
        wsh.logoff();
    }
    if (repositoryErrorMessage != null)
    {
      throw new VelnonexException("MoveWorkflowsOrModulesErrorCopyingRepositoryFiles", repositoryErrorMessage);
    }
  }
  
  private void changeUserInAllModuleVersions(ModuleName moduleName, IBISUserEntity targetUserOrUserGroupEntity)
  {
    Tracer.debugf("changeUserInAllModuleVersions; moduleName=%s", moduleName);
    VersionHistory versionHistory = getModelDataFacade().getModuleVersionHistory(moduleName, false);
    if (versionHistory == null)
    {
      return;
    }
    try
    {
      // Versions are assumed to be numbered 1 to the last version with no gaps. Missing numbers
      // are skipped.
      long lastVersionId = Long.parseLong(versionHistory.getLastVersion());
      long cnt = 1L;
      while (cnt <= lastVersionId)
      {
        ModuleVersionData versionData = getModelDataFacade().getModuleVersionData(moduleName, String.valueOf(cnt), false);
        if ((versionData != null) && (versionData.getModuleData() != null))
        {
          versionData.getModuleData().setUser(targetUserOrUserGroupEntity.getUserName());
          // save the modified version
          getModelDataFacade().setModuleDataForVersion(versionData);
        }
        ++cnt;
      }
    }
    catch (Exception ex)
    {
      // Any failure, including a non-numeric last version, stops the remaining versions. It is
      // only logged, so the move carries on.
      Tracer.warn("changeUserInAllModuleVersions", ex);
    }
  }

  /**
   * <p>
   * Determine whether a workflow has the type TECHNICAL or not
   * </p>
   * 
   * @param workflowData the given workflow data
   * @return true when the workflow is technical, otherwise false
   */
  private boolean isTechnicalWorkflow(WorkflowData workflowData)
  {
    // The type is compared case-insensitively, so "Technical" matches.
    return workflowData.getWorkflowType().equalsIgnoreCase("technical");
  }

  /**
   * <p>
   * Throws an exception if one of the given workflows is blocked by another
   * user.
   * </p>
   * 
   * @param workflows the workflows to check
   * @throws VelnonexException thrown if one additional diagram must be unblocked
   */
  private void throwIfAWorkflowIsBlocked(Iterable<WorkflowData> workflows) throws VelnonexException
  {
    for (WorkflowData workflowData : workflows)
    {
      AbstractServerBlockedDetector blockDetector = new ServerDiagramBlockedDetector(workflowData);
      // A block held by the logged-in user itself does not count.
      blockDetector.throwExceptionIfBlockedByDifferentUser(context.getLoginUser());
    }
  }

  /**
   * <p>
   * Throws an exception if the given module is blocked for another user.
   * </p>
   * 
   * @param moduleData the module to check
   * @throws VelnonexException thrown if one additional module must be unblocked
   */
  private void throwIfModuleIsBlocked(GlobalModuleData moduleData) throws VelnonexException
  {
    AbstractServerBlockedDetector blockDetector = new ServerModuleBlockedDetector(moduleData);
    blockDetector.throwExceptionIfBlockedByDifferentUser(context.getLoginUser());
  }
  
  private ModelDataFacade getModelDataFacade()
  {
    return ServerComponentRegistry.getInstance().getDataFacade().getModelDataFacade();
  }  

}
