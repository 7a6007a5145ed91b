/*
 * Returns every user of the login user's tenant from the process user system as one PortalUserList
 * element. Each user is converted to XML by PortalUtil.xmlifyExternalUser and parsed into its own
 * document. That document's root is then detached and appended, keeping getUserList order. The
 * remote login path calls throwRemoteFunctionNotSupported() first.
 */
package com.velnonex.ibis.plugins.configuration.processors.portal;

import com.velnonex.ibis.external.systems.ProcessUserSystemInterface;
import com.velnonex.ibis.external.user.User;
import com.velnonex.ibis.plugins.configuration.processors.AbstractISConfigurationProcessor;
import com.velnonex.ibis.portal.PortalUtil;
import com.velnonex.ibis.processUser.ProcessUserSystemFactory;
import com.velnonex.ibis.server.IBISUserEngine;
import com.velnonex.ibis.utils.VelnonexException;

import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class GetPortalUserListProcessor extends AbstractISConfigurationProcessor {

	public static final String OPERATION_GET_PORTAL_USER_LIST = "getPortalUserList";
	
	@Override
	protected void doProcess() throws Exception {
		if (canLoginWithIBISClient()) {
			throwRemoteFunctionNotSupported();
		}
		List<User> userList = getProcessUserSystemInterface(getLoginUserName()).getUserList();
		Element userListElement = getUserListElement(userList);
		getResponse().addResponseContent(userListElement);
	}

	@Override
	protected String getOperationName() {
		return OPERATION_GET_PORTAL_USER_LIST;
	}

	/**
	 * An empty list gives an empty PortalUserList. If getDocument throws for one user, the
	 * exception leaves the loop and no partial list reaches the response.
	 */
	private Element getUserListElement(List<User> userList) throws VelnonexException {
		Element userListElement = DocumentHelper.createElement("PortalUserList");
		for (User userEntity : userList) {
			Document userDocument = getDocument(PortalUtil.xmlifyExternalUser(userEntity));
			userListElement.add(userDocument.getRootElement().detach());
		}
		return userListElement;
	}

	/**
	 * Uses the same tenant lookup as the other portal processors: the login user's tenant picks
	 * the interface.
	 */
	private ProcessUserSystemInterface getProcessUserSystemInterface(String userOrGroup) throws VelnonexException {
		IBISUserEngine engine = IBISUserEngine.getInstance();
		return ProcessUserSystemFactory.getInstance().newInterface(engine.getTenant(userOrGroup));
	}
}
