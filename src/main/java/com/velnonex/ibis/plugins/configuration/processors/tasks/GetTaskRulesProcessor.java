/*
 * Returns the task rules of an organigram, named by the request's OrganigramName element, as
 * children of a rules element. The name is resolved to a workflow through the workflow engine, and
 * the workflow's UID is used to load the rules with BpmRuleUtil. Each rule's data document
 * contributes its root element. Calls are rejected when canLoginWithIBISClient is true.
 */
package com.velnonex.ibis.plugins.configuration.processors.tasks;

import com.velnonex.ibis.configuration.repository.content.BpmRule;
import com.velnonex.ibis.configuration.repository.content.BpmRuleUtil;
import com.velnonex.ibis.plugins.configuration.processors.AbstractISConfigurationProcessor;
import com.velnonex.ibis.server.IBISController;
import com.velnonex.ibis.server.data.WorkflowData;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;

import java.util.List;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;

public class GetTaskRulesProcessor extends AbstractISConfigurationProcessor {

    public static final String OPERATION_GET_TASK_RULES = "getTaskRules";
	private final static IBISTracer Tracer = IBISTracer.getTracer(GetTaskRulesProcessor.class);

    @Override
	protected void doProcess() throws Exception {
    	if (canLoginWithIBISClient())
    		throwRemoteFunctionNotSupported();
    	
        String organigramName = getOrganigramName();
        
        Element taskRulesElement = getTaskRules(organigramName);
        getResponse().addResponseContent(taskRulesElement);
	}

	@Override
    protected String getOperationName() {
	    return OPERATION_GET_TASK_RULES;
    }
	
	@SuppressWarnings("unchecked")
    private Element getTaskRules(String organigramName) throws VelnonexException {
    	Element taskRulesElement = DocumentHelper.createElement("rules");
        WorkflowData workflowData = IBISController.getInstance().getWorkflowEngine().getWorkflowData(organigramName);
        // An unknown organigram is not an error: the response still holds an empty rules element,
        // and only a debug message is written.
        if (workflowData != null) {
        	String organigramUID = workflowData.getWorkflowUId();
        	List<BpmRule> organigramTaskRules = BpmRuleUtil.getOrganigramTaskRules(organigramUID);
        	for (BpmRule bpmRule : organigramTaskRules) {
        		// Detaching is needed because dom4j will not add an element that still belongs to
        		// another document.
        		taskRulesElement.add(bpmRule.getActualRuleDataDocument().getRootElement().detach());
        	}
        } else {
        	Tracer.debug("getTaskRules(): " + "organigram '" + organigramName + "' not found.");
        }
        return taskRulesElement;
    }

	String getOrganigramName() {
	    return getTextFromChildElement("OrganigramName");
    }

}
