/*
 * Looks up one user by the request's UserName in the tenant's process user system and returns it
 * inside a PortalUserList element. The user is turned into XML by PortalUtil.xmlifyExternalUser
 * and parsed with getDocument. Its root element is then moved into the list. The remote login path
 * calls throwRemoteFunctionNotSupported() before the lookup.
 */
package com.velnonex.ibis.plugins.configuration.processors.portal;

import com.velnonex.ibis.external.systems.ProcessUserSystemInterface;
import com.velnonex.ibis.external.user.User;
import com.velnonex.ibis.plugins.configuration.processors.AbstractISConfigurationProcessor;
import com.velnonex.ibis.portal.PortalUtil;
import com.velnonex.ibis.processUser.ProcessUserSystemFactory;
import com.velnonex.ibis.server.IBISUserEngine;
import com.velnonex.ibis.utils.VelnonexException;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class GetPortalUserByNameProcessor extends AbstractISConfigurationProcessor {

	public static final String OPERATION_GET_PORTAL_USER_BY_NAME = "getPortalUserByName";

	@Override
	protected void doProcess() throws Exception {
		if (canLoginWithIBISClient()) {
			throwRemoteFunctionNotSupported();
		}
		String userName = getUserName();
		User userEntity = getProcessUserSystemInterface(getLoginUserName()).getUserByName(userName);
		// When no user is found, the response gets no element at all, not an empty PortalUserList.
		if (userEntity != null) {
			Element resultElement = getResultElement(userEntity);
			getResponse().addResponseContent(resultElement);
		}
	}

	@Override
	protected String getOperationName() {
		return OPERATION_GET_PORTAL_USER_BY_NAME;
	}

	private Element getResultElement(User userEntity) throws VelnonexException {
		Element userListElement = DocumentHelper.createElement("PortalUserList");
		Document userDocument = getDocument(PortalUtil.xmlifyExternalUser(userEntity));
		// detach() removes the root from its parsed document before it becomes the single child of
		// PortalUserList.
		userListElement.add(userDocument.getRootElement().detach());
		return userListElement;
	}

	/**
	 * The tenant of the login user, not of the searched user, selects the process user system.
	 */
	private ProcessUserSystemInterface getProcessUserSystemInterface(String userOrGroup) throws VelnonexException {
		IBISUserEngine engine = IBISUserEngine.getInstance();
		return ProcessUserSystemFactory.getInstance().newInterface(engine.getTenant(userOrGroup));
	}

	String getUserName() {
		return getTextFromChildElement("UserName");
	}
}
