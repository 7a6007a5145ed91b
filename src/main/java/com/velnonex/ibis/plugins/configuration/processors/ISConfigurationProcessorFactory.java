/*
 * Maps the name of a configuration operation to a newly created processor that carries out that
 * operation. Callers holding an OperationType use the overload that takes it. That overload
 * resolves the processor by the operation's name and then copies the operation's details flag onto
 * it. Callers holding only a name use the string overload directly, which tests the name against a
 * fixed series of literals, returns on the first match, falls back to the property-provider check
 * and otherwise throws. No state is kept between calls, and every successful branch constructs a
 * new processor, so each caller owns the object it receives.
 */
package com.velnonex.ibis.plugins.configuration.processors;

import com.velnonex.ibis.plugins.configuration.IBISPropertyProvider;
import com.velnonex.ibis.plugins.configuration.model.OperationType;
import com.velnonex.ibis.plugins.configuration.processors.diagrams.CacheOperationProcessor;
import com.velnonex.ibis.plugins.configuration.processors.diagrams.CopyWorkflowProcessor;
import com.velnonex.ibis.plugins.configuration.processors.diagrams.DeleteWorkflowProcessor;
import com.velnonex.ibis.plugins.configuration.processors.diagrams.ExecuteUnitTestProcessor;
import com.velnonex.ibis.plugins.configuration.processors.diagrams.ExportWorkflowProcessor;
import com.velnonex.ibis.plugins.configuration.processors.diagrams.GetAverageWorkflowRuntimeProcessor;
import com.velnonex.ibis.plugins.configuration.processors.diagrams.GetMetadataRegistryProcessor;
import com.velnonex.ibis.plugins.configuration.processors.diagrams.GetOrganigramProcessor;
import com.velnonex.ibis.plugins.configuration.processors.diagrams.GetWorkflowListProcessor;
import com.velnonex.ibis.plugins.configuration.processors.diagrams.GetWorkflowPropertiesProcessor;
import com.velnonex.ibis.plugins.configuration.processors.diagrams.GetWorkflowVariablesProcessor;
import com.velnonex.ibis.plugins.configuration.processors.diagrams.ImportWorkflowProcessor;
import com.velnonex.ibis.plugins.configuration.processors.diagrams.ModifyWorkflowMemoryUsageProcessor;
import com.velnonex.ibis.plugins.configuration.processors.diagrams.ModifyWorkflowPropertiesProcessor;
import com.velnonex.ibis.plugins.configuration.processors.diagrams.RenameWorkflowProcessor;
import com.velnonex.ibis.plugins.configuration.processors.diagrams.SetTagReleaseStateProcessor;
import com.velnonex.ibis.plugins.configuration.processors.modules.DeleteModuleProcessor;
import com.velnonex.ibis.plugins.configuration.processors.modules.GetModuleListProcessor;
import com.velnonex.ibis.plugins.configuration.processors.modules.GetModulePropertiesProcessor;
import com.velnonex.ibis.plugins.configuration.processors.modules.GetWorkflowsForModuleProcessor;
import com.velnonex.ibis.plugins.configuration.processors.modules.ModifyModuleInClusterProcessor;
import com.velnonex.ibis.plugins.configuration.processors.modules.ModifyModulePropertiesProcessor;
import com.velnonex.ibis.plugins.configuration.processors.modules.RenameModuleProcessor;
import com.velnonex.ibis.plugins.configuration.processors.modules.TestConnectionProcessor;
import com.velnonex.ibis.plugins.configuration.processors.portal.DeployPortletsProcessor;
import com.velnonex.ibis.plugins.configuration.processors.portal.GetPortalConfigurationProcessor;
import com.velnonex.ibis.plugins.configuration.processors.portal.GetPortalRoleListProcessor;
import com.velnonex.ibis.plugins.configuration.processors.portal.GetPortalUserByNameProcessor;
import com.velnonex.ibis.plugins.configuration.processors.portal.GetPortalUserListProcessor;
import com.velnonex.ibis.plugins.configuration.processors.portal.GetPortalUsersForRoleProcessor;
import com.velnonex.ibis.plugins.configuration.processors.portal.GetRolesForPortalUserProcessor;
import com.velnonex.ibis.plugins.configuration.processors.portal.PortalHasUserRoleProcessor;
import com.velnonex.ibis.plugins.configuration.processors.repository.GetRepositoryObjectListProcessor;
import com.velnonex.ibis.plugins.configuration.processors.system.CallFreeMemoryProcessor;
import com.velnonex.ibis.plugins.configuration.processors.system.CheckLicenseProcessor;
import com.velnonex.ibis.plugins.configuration.processors.system.CreateConnectionManagerEntryProcessor;
import com.velnonex.ibis.plugins.configuration.processors.system.DeleteAllDatabasesProcessor;
import com.velnonex.ibis.plugins.configuration.processors.system.DeleteConnectionManagerEntryProcessor;
import com.velnonex.ibis.plugins.configuration.processors.system.DeleteServerProcessProcessor;
import com.velnonex.ibis.plugins.configuration.processors.system.GetCPUUsageProcessor;
import com.velnonex.ibis.plugins.configuration.processors.system.GetClusterInformationProcessor;
import com.velnonex.ibis.plugins.configuration.processors.system.GetCurrentThreadNumberProcessor;
import com.velnonex.ibis.plugins.configuration.processors.system.GetFeatureGroupFromLicenseProcessor;
import com.velnonex.ibis.plugins.configuration.processors.system.GetFreeMemoryProcessor;
import com.velnonex.ibis.plugins.configuration.processors.system.GetISVersionProcessor;
import com.velnonex.ibis.plugins.configuration.processors.system.GetLogListProcessor;
import com.velnonex.ibis.plugins.configuration.processors.system.GetPartnerManagementConfigProcessor;
import com.velnonex.ibis.plugins.configuration.processors.system.GetQueuedProcessingSizeProcessor;
import com.velnonex.ibis.plugins.configuration.processors.system.GetReportByIDProcessor;
import com.velnonex.ibis.plugins.configuration.processors.system.GetServerInformationProcessor;
import com.velnonex.ibis.plugins.configuration.processors.system.GetVersionHistoryProcessor;
import com.velnonex.ibis.plugins.configuration.processors.system.IBISPropertyOperationProcessor;
import com.velnonex.ibis.plugins.configuration.processors.system.ModifyPartnerManagementProcessor;
import com.velnonex.ibis.plugins.configuration.processors.system.ModifyTraceProcessor;
import com.velnonex.ibis.plugins.configuration.processors.system.ResumeSchedulerProcessor;
import com.velnonex.ibis.plugins.configuration.processors.system.ResumeServerProcessProcessor;
import com.velnonex.ibis.plugins.configuration.processors.system.RetryServerErrorProcessProcessor;
import com.velnonex.ibis.plugins.configuration.processors.system.SendInstantMessageProcessor;
import com.velnonex.ibis.plugins.configuration.processors.system.SetServerConfigurationServerIDProcessor;
import com.velnonex.ibis.plugins.configuration.processors.system.SetServerConfigurationServerNameProcessor;
import com.velnonex.ibis.plugins.configuration.processors.system.SuspendSchedulerProcessor;
import com.velnonex.ibis.plugins.configuration.processors.system.SuspendServerProcessProcessor;
import com.velnonex.ibis.plugins.configuration.processors.system.TestDummyCallProcessor;
import com.velnonex.ibis.plugins.configuration.processors.system.TomcatConnectionConfigurationProcessor;
import com.velnonex.ibis.plugins.configuration.processors.system.UploadEDIQualifierProcessor;
import com.velnonex.ibis.plugins.configuration.processors.system.UploadEDIRuleProcessor;
import com.velnonex.ibis.plugins.configuration.processors.tasks.DelegateTaskProcessor;
import com.velnonex.ibis.plugins.configuration.processors.tasks.DeleteStaleDataProcessor;
import com.velnonex.ibis.plugins.configuration.processors.tasks.DeleteTaskProcessor;
import com.velnonex.ibis.plugins.configuration.processors.tasks.GetLanguagesProcessor;
import com.velnonex.ibis.plugins.configuration.processors.tasks.GetTaskInputMessageProcessor;
import com.velnonex.ibis.plugins.configuration.processors.tasks.GetTaskListProcessor;
import com.velnonex.ibis.plugins.configuration.processors.tasks.GetTaskRulesProcessor;
import com.velnonex.ibis.plugins.configuration.processors.tasks.ModifyTaskProcessor;
import com.velnonex.ibis.plugins.configuration.processors.tasks.SubmitTaskProcessor;
import com.velnonex.ibis.plugins.configuration.processors.tasks.TextChangeProcessor;
import com.velnonex.ibis.plugins.configuration.processors.tasks.TextExportProcessor;
import com.velnonex.ibis.plugins.configuration.processors.users.CreateUserGroupProcessor;
import com.velnonex.ibis.plugins.configuration.processors.users.CreateUserProcessor;
import com.velnonex.ibis.plugins.configuration.processors.users.DeleteUserGroupProcessor;
import com.velnonex.ibis.plugins.configuration.processors.users.DeleteUserProcessor;
import com.velnonex.ibis.plugins.configuration.processors.users.ExportUserGroupProcessor;
import com.velnonex.ibis.plugins.configuration.processors.users.ExportUserProcessor;
import com.velnonex.ibis.plugins.configuration.processors.users.GetUserListProcessor;
import com.velnonex.ibis.plugins.configuration.processors.users.ImportUserGroupProcessor;
import com.velnonex.ibis.plugins.configuration.processors.users.ImportUserProcessor;
import com.velnonex.ibis.plugins.configuration.processors.users.ModifyUserProcessor;
import com.velnonex.ibis.plugins.configuration.processors.users.ResetAppliedTagOnUserOrGroupProcessor;
import com.velnonex.ibis.plugins.configuration.processors.xslt.DeleteAllXSLTStylesheetCacheProcessor;
import com.velnonex.ibis.plugins.configuration.processors.xslt.DeleteXSLTStylesheetCacheProcessor;
import com.velnonex.ibis.plugins.configuration.processors.xslt.ListAllXsltStylesheetCacheKeysProcessor;
import com.velnonex.ibis.utils.VelnonexException;

/**
 * Factory class to get the configuration processor for a given operation
 */
public final class ISConfigurationProcessorFactory
{

	/**
	 * Delivers a specific implementation of ISConfiguration Processor depending on the configured operation
	 * @param opType - the OperationType object to execute
	 * @return the specific ISConfigurationProcessor instance
	 * @throws VelnonexException if no processor exists for the operation
	 */
	public static ISConfigurationProcessor getInstance(OperationType opType) throws VelnonexException
	{
		// Resolution is delegated to the string overload, so both entry points accept exactly the
		// same names. A null opType fails here with a NullPointerException. An unrecognised name
		// throws from the callee, so the details flag is never touched in that case.
		ISConfigurationProcessor processor = ISConfigurationProcessorFactory.getInstance(opType.getName());
		// Set after lookup because the string overload builds processors without seeing the
		// OperationType. Each lookup creates a new instance, so this flag affects only this
		// caller's processor. For example, an operation named "getLogList" whose isDetails() is
		// true yields a fresh GetLogListProcessor with its show-details flag set to true.
		processor.setIsShowDetails(opType.isDetails());
    
		// Beyond the details flag, this method applies no other settings to the processor it
		// returns.
		return processor;
	}
	
	/**
	 * @param name - the name of the operationType
	 * @return the processor to perform the according operation
	 */
    public static ISConfigurationProcessor getInstance(String name) throws VelnonexException
    {
        // Every test puts the literal first, so a null name cannot throw in these comparisons and
        // simply fails each of them. Matching is exact and case-sensitive, and the chain is walked
        // top to bottom, so a name near the end is compared against every earlier literal before
        // it is found.
        if("modifyWorkflowProperties".equals(name)) {
            return new ModifyWorkflowPropertiesProcessor();
        } else if("deleteWorkflow".equals(name)) {
            return new DeleteWorkflowProcessor();
        } else if("deleteModule".equals(name)) {
            return new DeleteModuleProcessor();
        } else if("deleteUser".equals(name)) {
            return new DeleteUserProcessor();
        } else if("deleteUserGroup".equals(name)) {
            return new DeleteUserGroupProcessor();
        } else if("importWorkflow".equals(name)) {
            return new ImportWorkflowProcessor();
        } else if("exportWorkflow".equals(name)) {
            return new ExportWorkflowProcessor();
        } else if ("copyWorkflow".equals(name)) {
            return new CopyWorkflowProcessor();
        } else if ("cacheOperation".equals(name)) {
            return new CacheOperationProcessor();
        } else if ("renameWorkflow".equals(name)) {
            return new RenameWorkflowProcessor();
        } else if ("renameModule".equals(name)) {
            return new RenameModuleProcessor();
        } else if("exportUser".equals(name)) {
            return new ExportUserProcessor();
        } else if("exportUserGroup".equals(name)) {
            return new ExportUserGroupProcessor();
        } else if("importUser".equals(name)) {
            return new ImportUserProcessor();
        } else if("importUserGroup".equals(name)) {
            return new ImportUserGroupProcessor();
        } else if("createUser".equals(name)) {
            return new CreateUserProcessor();
        } else if("createUserGroup".equals(name)) {
            return new CreateUserGroupProcessor();
        } else if("modifyUser".equals(name)) {
            return new ModifyUserProcessor();
        }else if ("getOrganigram".equals(name)) {
            return new GetOrganigramProcessor();
        } else if("getWorkflowList".equals(name)) {
            return new GetWorkflowListProcessor();
        } else if ("getMetadataRegistry".equals(name)) {
            return new GetMetadataRegistryProcessor();
        } else if ("getWorkflowProperties".equals(name)) {
            return new GetWorkflowPropertiesProcessor();
        } else if ("getModuleList".equals(name)) {
            return new GetModuleListProcessor();
        } else if ("getModuleProperties".equals(name)) {
            return new GetModulePropertiesProcessor();
        } else if ("modifyModuleProperties".equals(name)) {
            return new ModifyModulePropertiesProcessor();
        } else if ("setExecuteInCluster".equals(name)) {
            return new ModifyModuleInClusterProcessor();
        } else if ("getRepositoryObjectList".equals(name)) {
            return new GetRepositoryObjectListProcessor();
        } else if ("resetAppliedTag".equals(name)) {
            return new ResetAppliedTagOnUserOrGroupProcessor();
        } else if ("getLogList".equals(name)) {
            return new GetLogListProcessor();
        } else if("getPortalUserByName".equals(name)){
            return new GetPortalUserByNameProcessor();
        } else if("getPortalUserList".equals(name)){
            return new GetPortalUserListProcessor();
        } else if("getPortalRoleList".equals(name)) {
            return new GetPortalRoleListProcessor();
        } else if("getRolesForPortalUser".equals(name)) {
            return new GetRolesForPortalUserProcessor();
        } else if("getPortalUsersForRole".equals(name)) {
            return new GetPortalUsersForRoleProcessor();
        } else if("hasPortalUserRole".equals(name)) {
            return new PortalHasUserRoleProcessor();
        } else if("getPortalConfiguration".equals(name)) {
            return new GetPortalConfigurationProcessor();
        } else if("getUserList".equals(name)) {
            return new GetUserListProcessor();
        } else if("getTaskList".equals(name)) {
            return new GetTaskListProcessor();
        } else if("getFreeMemory".equals(name)) {
          return new GetFreeMemoryProcessor();
        } else if ("callFreeMemory".equals(name)) {
            return new CallFreeMemoryProcessor();
        } else if("getCPUUsage".equals(name)) {
          return new GetCPUUsageProcessor();
        } else if("getTomcatConnectionConfiguration".equals(name)) {
          return new TomcatConnectionConfigurationProcessor();
        } else if("getQueuedProcessingSize".equals(name)) {
          return new GetQueuedProcessingSizeProcessor();
        } else if("getCurrentThreadNumber".equals(name)) {
          return new GetCurrentThreadNumberProcessor();
        } else if ("deleteAllDBs".equals(name)) {
            return new DeleteAllDatabasesProcessor();
        } else if ("getISVersion".equals(name)) {
            return new GetISVersionProcessor();
        } else if ("getServerConfigInfo".equals(name)) {
            return new GetServerInformationProcessor();
        } else if ("getClusterInfo".equals(name)) {
            return new GetClusterInformationProcessor();
        } else if ("getAverageWorkflowRuntime".equals(name)) {
            return new GetAverageWorkflowRuntimeProcessor();
        } else if ("getWorkflowsForModule".equals(name)) {
            return new GetWorkflowsForModuleProcessor();
        } else if ("createConnectionManagerEntry".equals(name)) {
            return new CreateConnectionManagerEntryProcessor();
        } else if ("deleteConnectionManagerEntry".equals(name)) {
            return new DeleteConnectionManagerEntryProcessor();
        } else if ("checkLicense".equals(name)) {
            return new CheckLicenseProcessor();
        } else if ("getFeatureGroupFromLicense".equals(name)) {
            return new GetFeatureGroupFromLicenseProcessor();
        } else if ("setServerName".equals(name)) {
            return new SetServerConfigurationServerNameProcessor();
        } else if ("setServerID".equals(name)) {
        	return new SetServerConfigurationServerIDProcessor();
        } else if ("modifyTrace".equals(name)) {
            return new ModifyTraceProcessor();
        } else if ("modifyWorkflowMemoryUsage".equals(name)) {
            return new ModifyWorkflowMemoryUsageProcessor();
        } else if ("deleteTask".equals(name)) {
            return new DeleteTaskProcessor();
        } else if ("getInputMessageForTask".equals(name)) {
            return new GetTaskInputMessageProcessor();
        } else if ("modifyTask".equals(name)) {
            return new ModifyTaskProcessor();
        } else if ("submitTask".equals(name)) {
            return new SubmitTaskProcessor();
        } else if ("delegateTask".equals(name)) {
            return new DelegateTaskProcessor();
        } else if ("deleteStaleData".equals(name)) {
            return new DeleteStaleDataProcessor();
        } else if ("deployPortlets".equals(name)) {
        	return new DeployPortletsProcessor();
        } else if ("deleteProcess".equals(name)) {
        	return new DeleteServerProcessProcessor();
        } else if ("suspendProcess".equals(name)) {
        	return new SuspendServerProcessProcessor();
        } else if ("retryErrorProcess".equals(name)) {
        	return new RetryServerErrorProcessProcessor();
        } else if ("resumeProcess".equals(name)) {
        	return new ResumeServerProcessProcessor();
        } else if ("suspendScheduler".equals(name)) {
        	return new SuspendSchedulerProcessor();
        } else if ("resumeScheduler".equals(name)) {
        	return new ResumeSchedulerProcessor();
        } else if ("sendInstantMessage".equals(name)) {
        	return new SendInstantMessageProcessor();
        } else if ("modifyPartnerManagement".equals(name)) {
        	return new ModifyPartnerManagementProcessor();
        }else if ("getPartnermanagementConfig".equals(name)) {
        	return new GetPartnerManagementConfigProcessor();
        } else if ("uploadEdiRuleFile".equals(name)) {
        	return new UploadEDIRuleProcessor();
        } else if ("uploadEdiQualifierFile".equals(name)) {
        	return new UploadEDIQualifierProcessor();
        } else if ("getReportByID".equals(name)) {
            return new GetReportByIDProcessor();
        } else if ("executeUnittest".equals(name)) {
            return new ExecuteUnitTestProcessor();
        } else if ("getTaskRules".equals(name)) {
            return new GetTaskRulesProcessor();
        } else if ("setTagReleaseState".equals(name)) {
            return new SetTagReleaseStateProcessor();
        } else if ("getLanguages".equals(name)) {
            return new GetLanguagesProcessor();
        } else if ("TextExport".equals(name)) {
            return new TextExportProcessor();
        } else if ("TextChange".equals(name)) {
            return new TextChangeProcessor();
        } else if ("testConnection".equals(name)) {
            return new TestConnectionProcessor();
        } else if ("testDummyCall".equals(name)) {
            return new TestDummyCallProcessor();
        } else if ("getWorkflowVariables".equals(name)) {
            return new GetWorkflowVariablesProcessor();
        } else if ("getVersionHistory".equals(name)) {
            return new GetVersionHistoryProcessor();
        } else if ("listAllXsltStylesheetCacheKeys".equals(name)) {
            return new ListAllXsltStylesheetCacheKeysProcessor();
        } else if ("deleteAllXSLTStylesheetCache".equals(name)) {
            return new DeleteAllXSLTStylesheetCacheProcessor();
        } else if ("deleteXSLTStylesheetCache".equals(name)) {
            return new DeleteXSLTStylesheetCacheProcessor();
        } else if(IBISPropertyProvider.isIBISPropertyOperation(name)) {
            // Unlike every other branch, this processor receives the operation name in its
            // constructor, because one class serves all the names the property provider accepts
            // and needs the name to know which one was requested.
            return new IBISPropertyOperationProcessor(name);
        } else {
            // Any name that is neither listed nor accepted by the property provider ends here,
            // with the key "FunctionNotYetImplemented" and the offending name. A misspelled
            // operation is therefore reported, not silently ignored, and the OperationType
            // overload passes this exception on without setting the details flag.
            throw new VelnonexException("FunctionNotYetImplemented", name);
        }
    }
}
