/*
 * Fetches a task list from the server as text and adds it to the response as a parsed document.
 * When the request carries a PortalUserName, the list for that portal user is fetched with object
 * type PortalTasklist. Otherwise the fixed object RolesForUser of type Tasklist is fetched.
 */
package com.velnonex.ibis.plugins.configuration.processors.tasks;

import com.velnonex.ibis.plugins.configuration.processors.AbstractISConfigurationProcessor;
import com.velnonex.ibis.utils.VelnonexException;

import org.apache.commons.lang3.StringUtils;
import org.dom4j.Document;

public class GetTaskListProcessor extends AbstractISConfigurationProcessor {

	public static final String OPERATION_GET_TASK_LIST = "getTaskList";

	@Override
    protected void doProcess() throws Exception {
    	String portalUserName = getPortalUserName();
    	String response = getTaskList(portalUserName);
    	// getDocument turns the returned text into a Document before it is added to the response.
    	Document responseDocument = getDocument(response);
		getResponse().addResponseContent(responseDocument);
    }

	private String getTaskList(String portalUserName) throws VelnonexException {
	    if (StringUtils.isNotEmpty(portalUserName))
	    	return getTaskListFromPortal(portalUserName);
	    
	    return getTaskListFromServer();
    }

	private String getTaskListFromServer() throws VelnonexException {
	    String objectName = "RolesForUser";
	    String objectType = "Tasklist";
		return getObjectFromServer(objectName, objectType);
    }

	private String getTaskListFromPortal(String portalUserName) throws VelnonexException {
	    String objectName = portalUserName;
	    String objectType = "PortalTasklist";
		return getObjectFromServer(objectName, objectType);
    }
    
	/**
	 * A non-empty UserName element in the request takes precedence over the superclass's login
	 * user for every caller of this method, including getUserName.
	 */
	@Override
	public String getLoginUserName() {
		String userName = getTextFromChildElement("UserName");
		if (StringUtils.isNotEmpty(userName)) {
			return userName;
		}
		return super.getLoginUserName();
	}

    @Override
    protected String getOperationName() {
	    return OPERATION_GET_TASK_LIST;
    }

	String getUserName() {
    	return getLoginUserName();
    }

	String getPortalUserName() {
	    return getTextFromChildElement("PortalUserName");
    }
}
