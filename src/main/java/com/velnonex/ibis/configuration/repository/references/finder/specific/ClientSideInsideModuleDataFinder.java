/*
 * Collects the repository references held in one module's data: first the plugin-specific
 * references inside the module properties, then the XSD schemas configured for input and output
 * message checks. The plugin part is delegated to a finder looked up by the module's plugin name,
 * which first reports whether the filter can match anything in its properties. Each candidate goes
 * through addToResultListIfApplicable, and all of them use one lazily built module location info.
 * Migration is not supported here and returns false.
 */
package com.velnonex.ibis.configuration.repository.references.finder.specific;

import com.velnonex.ibis.configuration.module.ModuleData;
import com.velnonex.ibis.configuration.module.ModuleHelper;
import com.velnonex.ibis.configuration.repository.references.finder.BaseRepositoryReferenceFinder;
import com.velnonex.ibis.configuration.repository.references.finder.FinderContext;
import com.velnonex.ibis.configuration.repository.references.finder.RepositoryReferenceFinder;
import com.velnonex.ibis.configuration.repository.references.info.ModuleLocationInfo;
import com.velnonex.ibis.configuration.repository.references.info.RepositoryReferenceInModuleInfo;
import com.velnonex.ibis.configuration.repository.references.info.RepositoryReferenceInfo;
import com.velnonex.ibis.configuration.repository.references.info.WorkflowLocationInfo;
import com.velnonex.ibis.plugins.I_IBIS_RepositoryReferenceInModuleFinder;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;

import java.util.List;
import java.util.Map;

public class ClientSideInsideModuleDataFinder extends BaseRepositoryReferenceFinder {

    private static final IBISTracer Tracer = IBISTracer.getTracer(ClientSideInsideModuleDataFinder.class);


    private final ModuleData moduleData;
    private final boolean isLocalModule;
    private final WorkflowLocationInfo workflowLocationInfo;
    /**
     * Built on first use by getModuleLocationInfo and then reused, so every reference found in
     * this module gets the same instance.
     */
    private ModuleLocationInfo moduleLocationInfo;

    public ClientSideInsideModuleDataFinder(FinderContext finderContext, ModuleData moduleData, boolean isLocalModule) {
        this(finderContext, moduleData, isLocalModule, null);
    }

    /**
     * workflowLocationInfo may be null, as the shorter constructor passes; the module location
     * then gets no parent workflow.
     */
    public ClientSideInsideModuleDataFinder(FinderContext finderContext, ModuleData moduleData, boolean isLocalModule, WorkflowLocationInfo workflowLocationInfo) {
        super(finderContext);
        this.moduleData = moduleData;
        this.isLocalModule = isLocalModule;
        this.workflowLocationInfo = workflowLocationInfo;
    }


    @Override
    public void findReferences(RepositoryReferenceFinder.Filter filter, List<RepositoryReferenceInfo> resultList) {
        // module specific -> inside moduleProperties
        I_IBIS_RepositoryReferenceInModuleFinder finderForPlugin = InsideModuleFinderDelegator.getInstance().getFinderForPlugin(moduleData.getPluginName());
        // The properties are skipped entirely, and never loaded, when the plugin has no registered
        // finder or when its finder reports nothing to look for under this filter.
        if(finderForPlugin != null && finderForPlugin.containsReferencesInModuleProperties(filter)) {
            IBISPropertyHandler moduleProperties = ModuleHelper.getModuleProperties(moduleData);
            if(moduleProperties != null) {
                List<RepositoryReferenceInModuleInfo> referencesInModuleProperties = finderForPlugin.getReferencesInModuleProperties(moduleProperties, this.getModuleLocationInfo(), filter);
                // The plugin may return null, which is treated like an empty list.
                if(referencesInModuleProperties != null) {
                    for(RepositoryReferenceInModuleInfo referenceInfo : referencesInModuleProperties) {
                        addToResultListIfApplicable(referenceInfo, filter, resultList);
                    }
                }
            } else {
                // could not access moduleProperties
                Tracer.debug("Could not load moduleProperties for module " + moduleData.getModuleName());
            }
        }

        // generic:
        // schemaForInputMessageCheck
        if(filter.isTypeMatchOrShouldInspectNested(RepositoryReferenceInfo.Type.XSD) && moduleData.isSchemaCheckOfInputMessage()) {
            // The input and output schemas each yield their own XSD reference by path, so a module
            // that checks both produces two entries even when both name the same schema. Each one
            // requires both the filter's XSD check and the module's schema-check flag.
            RepositoryReferenceInModuleInfo referenceInfo = new RepositoryReferenceInModuleInfo(RepositoryReferenceInfo.Type.XSD, this.getModuleLocationInfo());
            referenceInfo.setRepositoryObjectPath(moduleData.getSchemaForInputMessageCheck());
            this.addToResultListIfApplicable(referenceInfo, filter, resultList);
        }
        // schemaForOutputMessageCheck
        if(filter.isTypeMatchOrShouldInspectNested(RepositoryReferenceInfo.Type.XSD) && moduleData.isSchemaCheckOfOutputMessage()) {
            RepositoryReferenceInModuleInfo referenceInfo = new RepositoryReferenceInModuleInfo(RepositoryReferenceInfo.Type.XSD, this.getModuleLocationInfo());
            referenceInfo.setRepositoryObjectPath(moduleData.getSchemaForOutputMessageCheck());
            this.addToResultListIfApplicable(referenceInfo, filter, resultList);
        }
    }

    @Override
    public boolean migrateReferences(Map<String, String> changedPathsMap, Map<String, String> changedUUIDsMap) {
        // cannot migrate here
        return false;
    }


    /**
     * Creates the location lazily from the module name and local flag, and links the parent
     * workflow only when one was given.
     */
    private ModuleLocationInfo getModuleLocationInfo() {
        if(this.moduleLocationInfo == null) {
            this.moduleLocationInfo = new ModuleLocationInfo(moduleData.getModuleName());
            this.moduleLocationInfo.setLocalModule(this.isLocalModule);
            if(workflowLocationInfo != null) {
                this.moduleLocationInfo.setParentWorkflowLocationInfo(this.workflowLocationInfo);
            }
        }
        return this.moduleLocationInfo;
    }
}
