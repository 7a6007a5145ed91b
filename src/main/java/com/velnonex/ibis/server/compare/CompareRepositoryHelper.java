/*
 * Turns a compare action into a dom4j request element and runs it through an IBISRequestProcessor.
 * The processor is bound to a workspace logged in as the given user, and the answer is returned as
 * XML text.
 */
package com.velnonex.ibis.server.compare;

import com.velnonex.ibis.server.ServerComponentRegistry;
import com.velnonex.ibis.server.repository.IBISRequestProcessor;
import com.velnonex.ibis.server.repository.IBISWorkspaceHandler;
import com.velnonex.ibis.utils.VelnonexException;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * Answers the repository requests of a remote engine's compare: the user's tree ("getUserTree"),
 * the objects of a folder ("getObjectList") and one object with its content ("getObjectContent").
 */
public class CompareRepositoryHelper {

	/**
	 * @return the repository's XML response to the action for the user and path
	 */
	public String getRepositoryResponse(String userName, String action, String path) throws VelnonexException {
		Element request;
		if ("getUserTree".equals(action)) {
			request = DocumentHelper.createElement("getUserTree");
		} else if ("getObjectList".equals(action)) {
			// Only the object list request is marked as a compare through the IS_COMPARE
			// attribute.
			request = DocumentHelper.createElement("getObjects");
			request.addAttribute(IBISRequestProcessor.IS_COMPARE, "true");
		} else if ("getObjectContent".equals(action)) {
			request = DocumentHelper.createElement("getObjectStream");
		} else {
			throw new VelnonexException("Unknown repository compare action: " + action);
		}
		// A null path sends the request without a path attribute.
		if (path != null) {
			request.addAttribute("path", path);
		}
		IBISWorkspaceHandler wsh = ServerComponentRegistry.getInstance().getRepositoryHandler().loginIBIS(userName);
		try {
			return new IBISRequestProcessor(wsh).processRequest(request).asXML();
		} finally {
			// This runs in a finally block, so the workspace is logged off even when processing or
			// asXML throws. Each call therefore opens and closes exactly one session.
			wsh.logoff();
		}
	}
}
