/*
 * Checks every WorkflowLink shape in a DrawModel that carries link data on its parent element. It
 * reports links whose target workflow can't be found, or whose target module is absent from that
 * workflow. A target workflow is looked up first among the server workflows, then in the local
 * workflow tree. Findings go into the ValidationResults passed to the constructor, using message
 * ids prefixed with "Common." and resolved through the given MessageProperties. The class does not
 * extend AbstractModelValidator, so the caller supplies these objects and decides when to call
 * doValidation.
 */
package com.velnonex.ibis.configuration.workflowtool.designer.validation;

import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.workflowtool.ServerWorkflows;
import com.velnonex.ibis.configuration.workflowtool.bpd.BPDDrawElementValue;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawModel;
import com.velnonex.ibis.configuration.workflowtool.links.LinkData;
import com.velnonex.ibis.configuration.workflowtool.links.LinkDataContainer;
import com.velnonex.ibis.configuration.workflowtool.links.LinkDataSupport;
import com.velnonex.ibis.configuration.workflowtool.links.WorkflowLinkData;
import com.velnonex.ibis.configuration.workflowtool.links.WorkflowLinkDataContainer;
import com.velnonex.ibis.configuration.workflowtool.links.WorkflowLinkDataSupport;
import com.velnonex.ibis.configuration.workflowtool.links.WorkflowLinkDataWatchPoint;
import com.velnonex.ibis.configuration.workflowtool.links.shapes.WorkflowLink;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.workflow.I_Workflow;
import com.velnonex.ibis.utils.workflow.I_WorkflowModule;
import com.velnonex.ibis.utils.workflow.I_WorkflowModuleSelector;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

public class ModelLinkValidator {

    private DrawModel model;
    private ValidationResults validationResults;
    private MessageProperties messageProperties;
    private String modelName;

    public ModelLinkValidator(DrawModel model, ValidationResults results, MessageProperties messageProperties, String modelName) {
        this.model = model;
        this.validationResults = results;
        this.messageProperties = messageProperties;
        this.modelName = modelName;
    }

    /**
     * Elements that are not WorkflowLink shapes are skipped.
     */
    public void doValidation() {
        for (DrawElement element : this.model.getDrawElements()) {
            if (element instanceof WorkflowLink) {
                validateWorkflowLink((WorkflowLink) element);
            }
        }
    }

    /**
     * The three checks on the parent's value are independent. A value that supports more than one
     * kind of link data is checked for each, so one link can produce several results.
     */
    private void validateWorkflowLink(WorkflowLink workflowLink) {
        final DrawElement linkParentDrawElement = workflowLink.getParent();
        if (linkParentDrawElement.getDrawElementValue() instanceof WorkflowLinkDataSupport) {
            final WorkflowLinkDataContainer wfLinkDataContainer = ((WorkflowLinkDataSupport) linkParentDrawElement.getDrawElementValue()).getWorkflowLinkDataContainer();
            if (wfLinkDataContainer.hasWorkflowLinks()) {
                for (WorkflowLinkData data : wfLinkDataContainer.getWorkflowLinkDataIterator()) {
                    validateWorkflowLinkData(data, workflowLink);
                }
            }
        }
        if (linkParentDrawElement.getDrawElementValue() instanceof LinkDataSupport) {
            final LinkDataContainer linkDataContainer = ((LinkDataSupport) linkParentDrawElement.getDrawElementValue()).getLinkDataContainer();
            if (linkDataContainer.hasLinkDatas()) {
                for (LinkData linkData : linkDataContainer.getLinkDatas()) {
                    validateLinkData(linkData, workflowLink);
                }
            }
        }
        if (linkParentDrawElement.getDrawElementValue() instanceof BPDDrawElementValue
            && ((BPDDrawElementValue) linkParentDrawElement.getDrawElementValue()).existsPoolLinkData()) {
            final LinkData linkData = ((BPDDrawElementValue) linkParentDrawElement.getDrawElementValue()).getPoolLinkData();
            validateLinkData(linkData, workflowLink);
        }
    }

    /**
     * A missing workflow is reported once and ends the check, because the module lookups below
     * need that workflow.
     */
    private void validateWorkflowLinkData(WorkflowLinkData linkData, WorkflowLink workflowLink) {
        final I_Workflow targetWorkflow = getTargetWorkflow(linkData.getWorkflowName());
        if (targetWorkflow == null) {
            addResult("linkToNonExistModel", workflowLink);
            return;
        }
        if (!linkData.containsWatchPoints()) {
            return;
        }

        // One result is added per watch point with a missing target, so two missing module ids
        // give two identical results for the same link.
        for (WorkflowLinkDataWatchPoint wp : linkData.getWatchPoints()) {
            // The numeric module id is turned into its decimal string, for example 42 becomes
            // "42", for the lookup by id.
            final I_WorkflowModule targetModule = targetWorkflow.getModuleById(Integer.toString(wp.getModuleIdTo()));
            if (targetModule == null) {
                addResult("linkToNonExistModelElement", workflowLink);
            }
        }
    }

    private void validateLinkData(LinkData linkData, WorkflowLink workflowLink) {
        final I_Workflow targetWorkflow = getTargetWorkflow(linkData.getTargetWorkflowName());
        if (targetWorkflow == null) {
            addResult("linkToNonExistModel", workflowLink);
            return;
        }

        final String targetModuleId = linkData.getTargetModuleId();
        // With no target module id, the link points at the workflow as a whole, and finding that
        // workflow is enough.
        if (StringUtil.isNotSet(targetModuleId)) {
            return;
        }
        // Accepts only modules whose id equals the target id exactly, including case.
        final I_WorkflowModuleSelector workflowModuleSelector = new I_WorkflowModuleSelector() {
            @Override
            public boolean accepts(I_WorkflowModule module) {
                return module.getId().equals(targetModuleId);
            }
        };
        if (targetWorkflow.getModules(workflowModuleSelector).isEmpty()) {
            addResult("linkToNonExistModelElement", workflowLink);
        }

    }

    /**
     * If both sources know the same name, the server workflow is used.
     */
    private I_Workflow getTargetWorkflow(String linkedWorkflowName) {
        I_Workflow workflow = ServerWorkflows.getInstance().getWorkflow(linkedWorkflowName);
        if (workflow != null) {
            return workflow;
        }
        return BasePanel.getWorkflowPanel().getLocalWorkflowTree().getWorkflow(linkedWorkflowName);
    }

	/**
	 * A null element gives a result with an empty element list.
	 */
	private void addResult(String id, DrawElement element) {
		List<DrawElement> elements = new LinkedList<DrawElement>();
		if (element != null) {
			elements.add(element);
		}
		addResult(id, elements);
	}

	private void addResult(String id, Collection<DrawElement> related) {
		// For example "linkToNonExistModel" becomes "Common.linkToNonExistModel".
		String idToUse = "Common." + id;
		validationResults.addValidationResult(new ValidationResult(messageProperties.getLevel(idToUse), messageProperties.getShortText(idToUse), messageProperties.getLongText(idToUse),
				modelName, new ArrayList<DrawElement>(related)));
	}
}
