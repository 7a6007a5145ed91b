/*
 * Checks that every repository reference found in the requested workflows, and in the modules they
 * contain, points to a repository object that exists at the given tag. validate resolves each
 * workflow name for the tag, confirms the user may see all of them, then walks each workflow and
 * each of its modules with a reference finder. Each reference is tested by path when a path is
 * given, otherwise by UUID, and each missing target becomes one
 * RepositoryLinksConsistencyCheckResult in the returned container. The finders share only the tag,
 * through a FinderContext built per workflow.
 */
package com.velnonex.ibis.server.validation.impl;

import com.velnonex.ibis.configuration.repository.GenericRepositoryAccess;
import com.velnonex.ibis.configuration.repository.references.finder.FinderContext;
import com.velnonex.ibis.configuration.repository.references.finder.MainRepositoryReferenceFinder;
import com.velnonex.ibis.configuration.repository.references.finder.RepositoryReferenceFinder;
import com.velnonex.ibis.configuration.repository.references.finder.specific.ServerSideInsideModuleDataFinder;
import com.velnonex.ibis.configuration.repository.references.finder.specific.ServerSideInsideWorkflowDataFinder;
import com.velnonex.ibis.configuration.repository.references.info.ModuleLocationInfo;
import com.velnonex.ibis.configuration.repository.references.info.RepositoryReferenceInfo;
import com.velnonex.ibis.configuration.repository.references.info.WorkflowLocationInfo;
import com.velnonex.ibis.server.IBISUserEngine;
import com.velnonex.ibis.server.ServerComponentRegistry;
import com.velnonex.ibis.server.data.GlobalModuleData;
import com.velnonex.ibis.server.data.WorkflowData;
import com.velnonex.ibis.server.data.WorkflowModuleData;
import com.velnonex.ibis.server.repository.RepositoryUtils;
import com.velnonex.ibis.server.repository.types.RepositoryObject;
import com.velnonex.ibis.server.validation.ServerSideValidation;
import com.velnonex.ibis.server.validation.ValidationJobType;
import com.velnonex.ibis.server.workflow.IBISWorkflowEngine;
import com.velnonex.ibis.server.workflow.ModuleName;
import com.velnonex.ibis.server.workflow.WorkflowName;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.Path;
import com.velnonex.ibis.utils.StringUtil;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

import org.apache.commons.lang3.StringUtils;

/**
 * the server side validation job for checking URLs to repository objects.
 *
 */
public class RepositoryLinksConsistencyCheckImpl implements ServerSideValidation {

    /**
     * Tracer for debug output on each checked reference and each missing target.
     */
    private static final IBISTracer Tracer = IBISTracer.getTracer(RepositoryLinksConsistencyCheckImpl.class);

    /**
     * Workflows are resolved before the permission check, so an unknown name raises
     * IllegalArgumentException before access is tested. If the user lacks access to any one
     * workflow, the whole call throws and no partial results are returned. An empty workflow list
     * yields an empty result.
     */
    public ServerSideValidationsResponseData validate(List<WorkflowName> workflows, String tagName, final String userName) throws VelnonexException {
        final IBISWorkflowEngine workflowEngine = getIBISWorkflowEngine();
        final Collection<WorkflowData> workflowDatas = collectWorkflowData(workflowEngine, workflows, tagName);
        final ServerSideValidationsResponseData result = new ServerSideValidationsResponseData();

        if (!hasUserPermissionToAccessWorkflows(workflowDatas, userName)) {
            throw new VelnonexException("user " + userName + " does not have permission to access this item");
        }

        checkRepositoryReferencesForWorkflowDataList(workflowDatas, tagName, result);
        return result;
    }

    public ValidationJobType getType() {
        return ValidationJobType.RepositoryConsistencyCheck;
    }

    /**
     * Builds the union of workflows assigned to the user, to the user's primary group and to each
     * additional group, then requires every requested workflow name to appear in it. Duplicates in
     * the union do no harm, and an empty request list passes. Example: the user owns A and the
     * group owns B; requesting A and B returns true, while requesting A and C returns false on
     * reaching C.
     */
    protected boolean hasUserPermissionToAccessWorkflows(Collection<WorkflowData> workflowDataList, String userName) {
        IBISWorkflowEngine workflowEngine = getIBISWorkflowEngine();
        Vector<WorkflowData> workflowsForUserOrUserGroup = workflowEngine.getWorkflowsForUserOrUserGroup(userName);
        workflowsForUserOrUserGroup.addAll(workflowEngine.getWorkflowsForUserOrUserGroup( getIBISUserEngine().getUserGroupName(userName)));
        for (final String additionalGroup : getIBISUserEngine().getUser(userName).getAdditionalUserGroups()) {
            workflowsForUserOrUserGroup.addAll(workflowEngine.getWorkflowsForUserOrUserGroup(additionalGroup));
        }
        for (WorkflowData workflowData : workflowDataList) {
            if (!contains(workflowsForUserOrUserGroup, workflowData.getWorkflowName())) {
                return false;
            }
        }
        return true;
    }

    /**
     * Protected so a subclass can supply a different user engine for the group lookups above.
     */
    protected IBISUserEngine getIBISUserEngine() {
        return IBISUserEngine.getInstance();
    }

    /**
     * For each workflow, references held in the workflow data itself are checked first, then those
     * in each of its modules, so results for one workflow stay together in that order.
     */
    protected void checkRepositoryReferencesForWorkflowDataList(Collection<WorkflowData> workflowDataList, String tagName, ServerSideValidationsResponseData result) {
        for (WorkflowData workflowData : workflowDataList) {
            checkRepositoryReferencesForWorkflowData(workflowData, tagName, result);
            // check module data within workflow
            checkRepositoryReferencesForModuleData(workflowData, tagName, result);
        }
    }

    /**
     * Each module is searched through its global module data, but findings are reported with the
     * workflow module's id and name, the workflow's version and the tag. One FinderContext is
     * shared by all modules of this workflow.
     */
    protected void checkRepositoryReferencesForModuleData(WorkflowData workflowData, String tagName, ServerSideValidationsResponseData result) {
        final FinderContext finderContext = new FinderContext(tagName);
        for (WorkflowModuleData wfModuleData : workflowData.getModuleList()) {
            MainRepositoryReferenceFinder finder = createFinderFor(wfModuleData.getGlobalModuleData(), finderContext);
            checkReferences(wfModuleData, workflowData.getWorkflowNameObject(), workflowData.getVersion(), tagName, finder, result);
        }
    }

    /**
     * Every reference the finder returns is checked; a module with no references adds nothing.
     */
    protected void checkReferences(WorkflowModuleData moduleData, WorkflowName workflowName, String workflowVersion, String tagName, MainRepositoryReferenceFinder finder, ServerSideValidationsResponseData result) {
        List<RepositoryReferenceInfo> references = finder.findReferences(RepositoryReferenceFinder.Filter.ALL);
        for (RepositoryReferenceInfo repositoryReferenceInfo : references) {
            checkRepositoryRefAndAddToResultIfNotFound(repositoryReferenceInfo, workflowName, moduleData.getModuleId(), moduleData.getModuleNameObject(), workflowVersion, tagName, result);
        }
    }

    protected void checkRepositoryReferencesForWorkflowData(WorkflowData workflowData, String tagName, ServerSideValidationsResponseData result) {
        final FinderContext finderContext = new FinderContext(tagName);
        final MainRepositoryReferenceFinder finder = createFinderFor(workflowData, finderContext);
        checkReferences(workflowData, tagName, finder, result);
    }

    /**
     * Module id and name come from where the reference sits: a WorkflowLocationInfo gives both, a
     * ModuleLocationInfo gives only the name, and any other location gives neither. An unset name
     * becomes ModuleName(""), so each result carries a ModuleName object, while the id may stay
     * null.
     */
    protected void checkReferences(WorkflowData workflowData, String tagName, MainRepositoryReferenceFinder finder, ServerSideValidationsResponseData result) {
        List<RepositoryReferenceInfo> references = finder.findReferences(RepositoryReferenceFinder.Filter.ALL);
        for (RepositoryReferenceInfo repositoryReferenceInfo : references) {
            final String moduleId = getModuleIdFromReferenceLocationInfo(repositoryReferenceInfo.getReferenceLocationInfo());
            final String moduleName = getModuleNameFromReferenceLocationInfo(repositoryReferenceInfo.getReferenceLocationInfo());
            final ModuleName moduleNameObj = StringUtil.isSet(moduleName) ? new ModuleName(moduleName) : new ModuleName("");
            checkRepositoryRefAndAddToResultIfNotFound(repositoryReferenceInfo, workflowData.getWorkflowNameObject(), moduleId, moduleNameObj, workflowData.getVersion(), tagName, result);
        }
    }

    private String getModuleIdFromReferenceLocationInfo(RepositoryReferenceInfo.ReferenceLocationInfo referenceLocationInfo) {
        return referenceLocationInfo instanceof WorkflowLocationInfo ? ((WorkflowLocationInfo) referenceLocationInfo).getModuleId() : null;
    }

    private String getModuleNameFromReferenceLocationInfo(RepositoryReferenceInfo.ReferenceLocationInfo referenceLocationInfo) {
        if (referenceLocationInfo instanceof WorkflowLocationInfo) {
            return ((WorkflowLocationInfo) referenceLocationInfo).getModuleName();
        } else if (referenceLocationInfo instanceof ModuleLocationInfo) {
            return ((ModuleLocationInfo) referenceLocationInfo).getModuleName();
        }
        return null;
    }

    /**
     * Looks up each name at the tag and keeps the request order. One unknown name aborts with
     * IllegalArgumentException, and nothing is returned for the others.
     */
    protected Collection<WorkflowData> collectWorkflowData(IBISWorkflowEngine workflowEngine, List<WorkflowName> workflowNames, String tagName) {
        Collection<WorkflowData> result = new ArrayList<>();
        for (WorkflowName workflowName : workflowNames) {
            final WorkflowData workflowData = workflowEngine.getWorkflowDataForTag(workflowName.getName(), tagName);
            if (workflowData == null) {
                throw new IllegalArgumentException("No such workflow found: " + workflowName.getName());
            }
            result.add(workflowData);
        }
        return result;
    }

    /**
     * Protected so a subclass can supply a different workflow engine.
     */
    protected IBISWorkflowEngine getIBISWorkflowEngine() {
        return ServerComponentRegistry.getInstance().getWorkflowEngine();
    }

    /**
     * A non-empty path takes precedence over the UUID. The path is turned into a repository URL,
     * and only the URL's path part is tested for existence and reported. With no path, the UUID is
     * looked up and, if missing, is itself the reported reference. A reference with neither a path
     * nor a UUID raises IllegalArgumentException and ends the run.
     */
    private void checkRepositoryRefAndAddToResultIfNotFound(RepositoryReferenceInfo repositoryRef, WorkflowName workflowName, String moduleId, ModuleName moduleName, String workflowVersion, String tagName, ServerSideValidationsResponseData result) {

        Tracer.debugf("checkRepositoryRefAndAddToResultIfNotFound: checking " + repositoryRef);

        final String repositoryObjectPath = repositoryRef.getRepositoryObjectPath();
        if (StringUtils.isNotEmpty(repositoryObjectPath)) {
            final URL repositoryURL = RepositoryUtils.getRepositoryURL(repositoryObjectPath, null);
            final Path repositoryPath = new Path(repositoryURL.getPath());
            if (!GenericRepositoryAccess.getInstance().exists(repositoryPath)) {
                Tracer.debugf("checkRepositoryRefAndAddToResultIfNotFound: repository file with path %s not found", repositoryPath);
                addNewResultEntry(workflowName, moduleId, moduleName, workflowVersion, tagName, repositoryPath.toString(), result);
            }
        } else {
            final String repositoryObjectUUID = repositoryRef.getRepositoryObjectUUID();
            if (repositoryObjectUUID == null) {
                throw new IllegalArgumentException("No path given for repository reference in module " + moduleName.getName() + " in workflow " + workflowName.getName());
            }
            if (!repositoryFileWithUUIDExists(repositoryObjectUUID)) {
                Tracer.debugf("checkRepositoryRefAndAddToResultIfNotFound: repository file with UUID %s not found", repositoryObjectUUID);
                addNewResultEntry(workflowName, moduleId, moduleName, workflowVersion, tagName, repositoryObjectUUID, result);
            }
        }
    }

    /**
     * Any VelnonexException from the lookup counts as "not found", so lookup errors are reported as
     * broken links instead of ending the run.
     */
    private boolean repositoryFileWithUUIDExists(String repositoryObjectUUID) {
        try {
            RepositoryObject repositoryObject = GenericRepositoryAccess.getInstance().getRepositoryObject(repositoryObjectUUID);
            // A null object counts as missing, the same as a lookup exception.
            return repositoryObject != null;
        } catch (VelnonexException e) {
            return false;
        }
    }

    private void addNewResultEntry(WorkflowName workflowName, String moduleId, ModuleName moduleName, String workflowVersion, String tagName, String repositoryReference, ServerSideValidationsResponseData result) {
        result.add(new RepositoryLinksConsistencyCheckResult(workflowName, moduleId, moduleName, workflowVersion, tagName, repositoryReference));
    }

    /**
     * Each call builds a new finder, so no finder state carries over from one workflow or module
     * to the next.
     */
    private MainRepositoryReferenceFinder createFinderFor(WorkflowData workflowData, FinderContext finderContext) {
        return new MainRepositoryReferenceFinder(new ServerSideInsideWorkflowDataFinder(finderContext, workflowData, new HashMap(), true));
    }

    private MainRepositoryReferenceFinder createFinderFor(GlobalModuleData moduleData, FinderContext finderContext) {
        return new MainRepositoryReferenceFinder(new ServerSideInsideModuleDataFinder(finderContext, moduleData));
    }

    /**
     * Matches by workflow name string with equals, so the match is exact and case-sensitive.
     */
    private boolean contains(List<WorkflowData> workflowDataList, String workflowName) {
        for (WorkflowData workflowData : workflowDataList) {
            if (workflowData.getWorkflowName().equals(workflowName)) {
                return true;
            }
        }
        return false;
    }

}
