/*
 * Returns the input message that the task generator holds for the form named in the request,
 * wrapped in a Message element. Calls are rejected when canLoginWithIBISClient is true. A form
 * with no input message raises a VelnonexException carrying the message key
 * TGInternalServerErrorMissingForm and the form name.
 */
package com.velnonex.ibis.plugins.configuration.processors.tasks;

import com.velnonex.ibis.plugins.configuration.processors.AbstractISConfigurationProcessor;
import com.velnonex.ibis.server.ServerComponentRegistry;
import com.velnonex.ibis.utils.VelnonexException;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;

public class GetTaskInputMessageProcessor extends AbstractISConfigurationProcessor {

    public static final String OPERATION_GET_TASK_INPUT_MESSAGE = "getInputMessageForTask";

	@Override
	protected void doProcess() throws Exception {
		if (canLoginWithIBISClient())
			throwRemoteFunctionNotSupported();
		
        String formName = getFormName();
        Document responseDocument = ServerComponentRegistry.getInstance().getTaskGenerator().getInputMessageForTask(formName);
        if (responseDocument != null) {
        	Element element = DocumentHelper.createElement("Message");
        	// The root is detached from its own document first, since dom4j refuses to add a node
        	// that still has a parent.
        	element.add(responseDocument.getRootElement().detach());
        	getResponse().addResponseContent(element);
        } else {
        	throw new VelnonexException("TGInternalServerErrorMissingForm", formName);
        }
	}

	@Override
    protected String getOperationName() {
	    return OPERATION_GET_TASK_INPUT_MESSAGE;
    }

	String getFormName() {
	    return getTextFromChildElement("FormName");
    }

	String getUnitName() {
	    return getTextFromChildElement("UnitName");
    }
	
	String getUnitType() {
	    return getTextFromChildElement("UnitType");
    }
	
}
