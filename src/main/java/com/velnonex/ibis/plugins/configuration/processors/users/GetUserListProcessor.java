/*
 * Handles getUserList by taking UserName, or "root" when it is empty, and fetching the user
 * entities. It uses the IBIS client when a client login is possible and an IBISInterfaceHandler
 * otherwise. It then builds a UserList element with one child per entity whose type is not
 * "group", each child parsed from that entity's own XML.
 */
package com.velnonex.ibis.plugins.configuration.processors.users;

import com.velnonex.ibis.plugins.configuration.processors.AbstractISConfigurationProcessor;
import com.velnonex.ibis.server.IBISInterfaceHandler;
import com.velnonex.ibis.utils.IBISUserEntity;
import com.velnonex.ibis.utils.VelnonexException;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;

/**
 * Processor for the operation getUserList.
 *
 */
public class GetUserListProcessor extends AbstractISConfigurationProcessor {

	public static final String OPERATION_GET_USER_LIST = "getUserList";
	
	@Override
	protected void doProcess() throws Exception {
		String userName = getUserName();
		List<IBISUserEntity> userList = getUserList(userName);
		Element userListElement = getUserListElement(userList);
		getResponse().addResponseContent(userListElement);
	}

	@Override
	protected String getOperationName() {
		return OPERATION_GET_USER_LIST;
	}

	private Element getUserListElement(List<IBISUserEntity> userList) throws VelnonexException {
		Element userListElement = DocumentHelper.createElement("UserList");
		for (IBISUserEntity userEntity : userList) {
			String userType = userEntity.getUserType();
			// equalsIgnoreCase also skips types such as "Group" or "GROUP"; every other type,
			// including "admin", is listed.
			if(!userType.equalsIgnoreCase("group")) {
				Document userDocument = getDocument(userEntity.toXMLString());
				// detach moves the root out of its parsed document so it can be added to UserList,
				// since dom4j rejects an element that still has a parent.
				userListElement.add(userDocument.getRootElement().detach());
			}
		}
		return userListElement;
	}

	private List<IBISUserEntity> getUserList(String userName) throws VelnonexException {
		if(canLoginWithIBISClient()) {
			// Both sources take the same user name and return the same entity list type, so the
			// filtering below does not depend on which path was used.
			return getIBISClient().getUserList(userName);
		} else {
			return new IBISInterfaceHandler().getUserList(userName);
		}
	}

	String getUserName() {
		String userName = getTextFromChildElement("UserName");
		// A missing or empty UserName falls back to "root", so the request never needs to name a
		// user.
		if (StringUtils.isNotEmpty(userName)) {
			return userName;
		}
		return "root";
	}


}
