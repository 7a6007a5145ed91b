/*
 * Hands a task delegation request to the server's task generator. doProcess first rejects the call
 * when canLoginWithIBISClient is true. It then reads the optional targets element from the
 * operation content. If targets is present, its child elements are passed to doTaskDelegation
 * together with the form name, the unit name and the login user. If targets is absent, the request
 * ends quietly with at most a debug message.
 */
package com.velnonex.ibis.plugins.configuration.processors.tasks;

import com.velnonex.ibis.plugins.configuration.processors.AbstractISConfigurationProcessor;
import com.velnonex.ibis.server.IBISTaskGenerator;
import com.velnonex.ibis.server.ServerComponentRegistry;
import com.velnonex.ibis.utils.IBISTracer;

import java.util.List;

import org.dom4j.Element;

public class DelegateTaskProcessor extends AbstractISConfigurationProcessor {

    public static final String OPERATION_DELEGATE_TASK = "delegateTask";
    private final static IBISTracer Tracer = IBISTracer.getTracer(DelegateTaskProcessor.class);

    @Override
	protected void doProcess() throws Exception {
    	if (canLoginWithIBISClient())
    		throwRemoteFunctionNotSupported();
    	
        Element delegationTargets = getDelegateTargets();
        delegateTask(delegationTargets);
	}

    @Override
    protected String getOperationName() {
	    return OPERATION_DELEGATE_TASK;
    }

	private void delegateTask(Element delegationTargets) {
	    // A missing targets element is not an error: no delegation happens and the response gets
	    // nothing extra.
	    if (delegationTargets != null) {
	    	doDelegateTask(delegationTargets);
	    } else if (Tracer.isDebugEnabled()) {
	    	Tracer.debug(OPERATION_DELEGATE_TASK + ": delegationTargets == null, nothing to do");
	    }
    }

	private void doDelegateTask(Element delegationTargets) {
		String formName = getFormName();
		String unitName = getUnitName();		

	    @SuppressWarnings("unchecked")
	    List<Element> elementList = delegationTargets.elements();

	    IBISTaskGenerator taskGenerator = ServerComponentRegistry.getInstance().getTaskGenerator();
	    taskGenerator.doTaskDelegation(getLoginUserName(), formName, unitName, null, elementList, "");
    }

	Element getDelegateTargets() {
		return getOperationContent().element("targets");
	}

	String getFormName() {
	    return getTextFromChildElement("FormName");
    }

	String getUnitName() {
	    return getTextFromChildElement("UnitName");
    }
}
