/*
 * Applies changes to a task through the server's task generator, driven by which elements the
 * request contains. After rejecting the call when canLoginWithIBISClient is true, doProcess runs
 * up to five independent steps in a fixed order: input message, update-or-insert entry, lock
 * state, start date and timeout. Each step is gated by a can... check on the request. So a request
 * with none of these elements changes nothing, and one request can make several changes. Form
 * name, unit name and unit type are read from the request again in every step.
 */
package com.velnonex.ibis.plugins.configuration.processors.tasks;

import com.velnonex.ibis.plugins.configuration.processors.AbstractISConfigurationProcessor;
import com.velnonex.ibis.server.IBISTaskGenerator;
import com.velnonex.ibis.server.ServerComponentRegistry;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;

import org.apache.commons.lang3.StringUtils;
import org.dom4j.Element;

public class ModifyTaskProcessor extends AbstractISConfigurationProcessor {

    public static final String OPERATION_MODIFY_TASK = "modifyTask";
	private final static IBISTracer Tracer = IBISTracer.getTracer(ModifyTaskProcessor.class);
	
    @Override
	protected void doProcess() throws Exception {
    	if (canLoginWithIBISClient())
    		throwRemoteFunctionNotSupported();
    	
        // The steps do not exclude each other, and if an earlier step throws, the later ones do
        // not run.
        if (canSetInputMessageForTask()) {
            setInputMessageForTask(getNewInputMessage(), isRegenerateFormular());
        }

        if (canSetUpdateOrInsertEntryForTask()) {
            setUpdateOrInsertEntryForTask(getUpdateOrInsertEntryElement());
        }

        if (canSetLockStateForTask()) {
        	setTaskLockState();
        }

        if (canSetStartDateForTask()) {
            setStartDateForTask();
        }

        if (canSetTimeoutForTask()) {
            setTimeoutForTask();
        }
	}

	@Override
    protected String getOperationName() {
	    return OPERATION_MODIFY_TASK;
    }

	private void setInputMessageForTask(Element newInputMessage, boolean regenerateFormular) throws VelnonexException {
		if (Tracer.isDebugEnabled()) {
	    	Tracer.debug(OPERATION_MODIFY_TASK + ": newInputMessageElement/newInputMessageAndGenFormElement found");
		}
		String formName = getFormName();
		String unitName = getUnitName();
		IBISTaskGenerator taskGenerator = ServerComponentRegistry.getInstance().getTaskGenerator();
		taskGenerator.setInputMessageForTask(getLoginUserName(), unitName, formName, newInputMessage, regenerateFormular, false);
	}

	Element getNewInputMessage() {
		// NewInputMessageAndGenerateFormular wins over NewInputMessage when both are present.
		// isRegenerateFormular reports the same choice, so the message sent and the regenerate
		// flag always agree.
		if (getNewInputMessageAndGenerateFormularElement() != null) {
			return getNewInputMessageAndGenerateFormularElement();
		} else {
			return getNewInputMessageElement();
		}
	}

	boolean isRegenerateFormular() {
		return getNewInputMessageAndGenerateFormularElement() != null;
	}

	private void setUpdateOrInsertEntryForTask(Element updateOrInsertEntryElement) throws VelnonexException {
	    if (Tracer.isDebugEnabled()) {
	    	Tracer.debug(OPERATION_MODIFY_TASK + ": updateOrInsertEntryElement found");
	    }
	    String formName = getFormName();
	    IBISTaskGenerator taskGenerator = ServerComponentRegistry.getInstance().getTaskGenerator();
		// Unlike the other steps, only the form name is passed here, not the login user or the
		// unit.
		taskGenerator.setUpdateOrInsertEntryForTask(formName, updateOrInsertEntryElement);
    }

	/**
	 * Locks and/or unlocks the task, depending on which user names are given.
	 */
	private void setTaskLockState() throws VelnonexException{
		// Lock and unlock are checked separately, so a request with both user names first locks
		// and then unlocks.
		if (canLockTask()) {
			if (Tracer.isDebugEnabled()) {
				Tracer.debug(OPERATION_MODIFY_TASK + ": lockUserName found");
			}
			setTaskLockState(getLockUserName(), "task_lock");
		}
		if (canUnlockTask()) {
			if (Tracer.isDebugEnabled()) {
				Tracer.debug(OPERATION_MODIFY_TASK + ": unlockUserName found");
			}
			setTaskLockState(getUnlockUserName(), "task_unlock");
		}
	}
	
	private void setTaskLockState(String lockUserName, String lockStateObjectType) throws VelnonexException {
		String formName = getFormName();
		String unitName = getUnitName();
		String unitType = getUnitType();
		// Unit name and unit type are joined with @@@, for example Sales and Approval give
		// Sales@@@Approval.
		String roleNameAndTaskType = unitName + "@@@" + unitType;
		
		IBISTaskGenerator taskGenerator = ServerComponentRegistry.getInstance().getTaskGenerator();
		taskGenerator.setTaskLockState(getLoginUserName(), formName, lockStateObjectType, roleNameAndTaskType, lockUserName, false);
	}

	private void setStartDateForTask() throws VelnonexException {
	    if (Tracer.isDebugEnabled()) {
	    	Tracer.debug(OPERATION_MODIFY_TASK + ": startDate found");
	    }
	    String formName = getFormName();
	    String unitName = getUnitName();
	    String unitType = getUnitType();
	    IBISTaskGenerator taskGenerator = ServerComponentRegistry.getInstance().getTaskGenerator();
		// The timeout is passed even when it is blank, since this path is chosen only by
		// StartDate.
		taskGenerator.setStartDateForTask(getLoginUserName(), unitName, unitType, formName, getStartDate(), getTimeout());
    }

	private void setTimeoutForTask() throws VelnonexException {
	    if (Tracer.isDebugEnabled()) {
	    	Tracer.debug(OPERATION_MODIFY_TASK + ": timeout found");
	    }
	    String formName = getFormName();
	    String unitName = getUnitName();
	    String unitType = getUnitType();
	    IBISTaskGenerator taskGenerator = ServerComponentRegistry.getInstance().getTaskGenerator();
		taskGenerator.setTimeoutForTask(getLoginUserName(), unitName, unitType, formName, getTimeout());
    }

	boolean canSetUpdateOrInsertEntryForTask() {
	    return getUpdateOrInsertEntryElement() != null;
    }

	/**
	 * A timeout alone is applied here only when StartDate is blank; otherwise setStartDateForTask
	 * already carries it, so it is never sent twice. Blank means null, empty or whitespace only,
	 * as StringUtils.isBlank defines it.
	 */
	boolean canSetTimeoutForTask() {
	    return StringUtils.isBlank(getStartDate()) && StringUtils.isNotBlank(getTimeout());
    }

	/**
	 * Either input-message element enables the step, and getNewInputMessage then decides which one
	 * is sent.
	 */
	boolean canSetInputMessageForTask() {
	    return getNewInputMessageElement() != null || getNewInputMessageAndGenerateFormularElement() != null;
    }

	boolean canSetLockStateForTask() {
		return canLockTask() || canUnlockTask();
    }
	
	boolean canUnlockTask() {
	    return StringUtils.isNotBlank(getUnlockUserName());
    }

	boolean canLockTask() {
	    return StringUtils.isNotBlank(getLockUserName());
    }

	boolean canSetStartDateForTask() {
	    return StringUtils.isNotBlank(getStartDate());
    }

	Element getUpdateOrInsertEntryElement() {
	    // Each element getter looks up a direct child of the operation content by name and returns
	    // null when it is absent. The can... checks rely on that null.
	    return getOperationContent().element("UpdateOrInsertEntry");
    }

	Element getNewInputMessageAndGenerateFormularElement() {
	    return getOperationContent().element("NewInputMessageAndGenerateFormular");
    }

	Element getNewInputMessageElement() {
	    return getOperationContent().element("NewInputMessage");
    }

	String getStartDate() {
	    return getTextFromChildElement("StartDate");
    }

	String getTimeout() {
	    return getTextFromChildElement("Timeout");
    }

	String getUnlockUserName() {
	    return getTextFromChildElement("UnlockUserName");
    }

	String getLockUserName() {
	    return getTextFromChildElement("LockUserName");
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
