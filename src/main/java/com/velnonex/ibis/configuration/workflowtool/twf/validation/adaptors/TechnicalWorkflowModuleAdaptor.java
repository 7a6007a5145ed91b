/*
 * Specialises the node adaptor for technical workflow modules, classifying each module by a
 * ModuleType derived from the plugin name in its module data. Most predicates compare that type
 * with a single constant. The parallel join and split checks are redefined as multiplexer and
 * splitter tests. The FIFO-multiplexer check also reads this module's properties under keys built
 * from the first preceding node's decorated name, so its answer depends on the order of the
 * model's preceding-node list.
 */
package com.velnonex.ibis.configuration.workflowtool.twf.validation.adaptors;

import com.velnonex.ibis.configuration.module.ModuleData;
import com.velnonex.ibis.configuration.workflowtool.twf.TechnicalWorkflowDrawElementValue;
import com.velnonex.ibis.configuration.workflowtool.twf.shapes.TechnicalWorkflowModule;
import com.velnonex.ibis.utils.IBISPropertyHandler;

import java.util.List;

public class TechnicalWorkflowModuleAdaptor extends NodeAdaptor {

    public TechnicalWorkflowModuleAdaptor(TechnicalWorkflowModule adaptee, ModelAdaptor model) {
	super(adaptee, model);
    }

    @Override
    public TechnicalWorkflowModule getAdaptee() {
	return (TechnicalWorkflowModule) super.getAdaptee();
    }

    @Override
    public TechnicalWorkflowDrawElementValue getDrawElementValue() {
	return (TechnicalWorkflowDrawElementValue) this.getAdaptee().getDrawElementValue();
    }

    public ModuleData getModuleData() {
	return this.getDrawElementValue().getModuleData();
    }

    /**
     * The type is recomputed from the plugin name on every call, and every type predicate below
     * goes through it.
     */
    public ModuleType getModuleType() {
	return ModuleType.fromPluginName(this.getModuleData().getPluginName());
    }

    @Override
    public boolean isTechnicalWorkflowModule() {
	return true;
    }

    public boolean isDemultiplexer() {
        return this.getModuleType().equals(ModuleType.Demultiplexer);
    }

    public boolean isJoiner() {
        return this.getModuleType().equals(ModuleType.Joiner);
    }

    public boolean isSplitter() {
        return this.getModuleType().equals(ModuleType.Splitter);
    }
    
    public boolean isMultiplexer() {
        return this.getModuleType().equals(ModuleType.Multiplexer);
    }

    /**
     * Returns true only for a multiplexer whose process flag for its first predecessor is false
     * and whose timeout flag is true. Example: with predecessor name M, a false M_Process_WF and a
     * true timeout key give true, while a true M_Process_WF gives false whatever the timeout key
     * says.
     */
    public boolean isFIFOMultiplexer() {
        if(!isMultiplexer()) return false;
        IBISPropertyHandler propertyHandler = new IBISPropertyHandler(this.getDrawElementValue().getProperties());
        NodeAdaptor precedingNode = getOnePrecedingNode();
	if(precedingNode == null) return false;
        String modulePropertyName = precedingNode.getDecoratedModuleName();
        String processWF = modulePropertyName + "_Process_WF";
        String processTimeout = modulePropertyName + "_Proces_Timeout";
        // When neither key is present the module is not FIFO; this check runs before the boolean
        // reads.
        if (propertyHandler.getProperty(processWF) == null && propertyHandler.getProperty(processTimeout) == null) {
            return false;
        }
        if (propertyHandler.getBoolProperty(processWF)) {
            return false;
        }
        if (propertyHandler.getBoolProperty(processTimeout)) {
            return true;
        }
        return false;
    }

    /**
     * With several predecessors only the first is used, so the result follows the model's list
     * order; returns null when there are none.
     */
    private NodeAdaptor getOnePrecedingNode() {
        List<NodeAdaptor> precedents = this.getPrecedingNodes();
	if(precedents.isEmpty()) return null;
	return precedents.get(0);
    }

    /**
     * A task generator counts as a web application form unless its Action property names something
     * other than WebApp, compared case-insensitively; a missing value or a missing Action defaults
     * to true.
     */
    public boolean isWebApplicationForm() {
        if (!isTaskGenerator()) {
            return false;
        }
        if (this.getDrawElementValue() == null) {
            return true;
        }
        if (this.getDrawElementValue().getModulePropertyHandler().getProperty("Action") == null) {
            return true;
        }
        return this.getDrawElementValue().getModulePropertyHandler().getProperty("Action").equalsIgnoreCase("WebApp");
    }

    public boolean isTaskGenerator() {
        return this.getModuleType().equals(ModuleType.TaskGenerator);
    }

    public boolean isWebApplicationConnector() {
        return this.getModuleType().equals(ModuleType.WebApplicationConnector);
    }

    /**
     * Replaces the flow-block definition: for modules, a multiplexer is the join point, and below,
     * a splitter is the split point.
     */
    @Override
    public boolean isParallelJoin() {
	return this.isMultiplexer();
    }

    @Override
    public boolean isParallelSplit() {
	return this.isSplitter();
    }

    public boolean isExit() {
	return this.getModuleType().equals(ModuleType.Exit);
    }

    public boolean isThrow() {
	return this.getModuleType().equals(ModuleType.Throw);
    }

    /**
     * Unlike the type predicates, this reads the plugin group directly and returns false when the
     * module data is missing.
     */
    public boolean isWorkflowControl() {
	return this.getModuleData() != null && "Workflow Controls".equals(this.getModuleData().getPluginGroup());
    }

    public boolean isWorkflowStarter() {
	return this.getModuleType().equals(ModuleType.WorkflowStarter);
    }

    public boolean isWorkflowConnector() {
	return this.getModuleType().equals(ModuleType.WorkflowConnector);
    }

}
