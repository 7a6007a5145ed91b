/*
 * Reports whether a portal server is configured and, if so, adds its connection settings as
 * elements of the response. checkPortalIsAvailable yields a map, and a null map means no portal;
 * PortalIsAvailable is added before anything else. For an available portal, a new portal is
 * created and the server type read from the map picks the source. A Business Process Center portal
 * is read through its BPC server object, and any other type through the portal interface.
 */
package com.velnonex.ibis.plugins.configuration.processors.portal;

import com.velnonex.ibis.external.systems.PortalAccessInterface;
import com.velnonex.ibis.plugins.configuration.model.ISConfigurationResponse;
import com.velnonex.ibis.plugins.configuration.processors.AbstractISConfigurationProcessor;
import com.velnonex.ibis.portal.PortalFactory;
import com.velnonex.ibis.portal.bpc.PortalBPC;
import com.velnonex.ibis.portal.bpc.pojo.BPCPortalServerPOJO;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.property.type.MapProperty;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class GetPortalConfigurationProcessor extends AbstractISConfigurationProcessor {

	public static final String OPERATION_GET_PORTAL_CONFIGURATION = "getPortalConfiguration";

	@Override
	protected void doProcess() throws Exception {
		if (canLoginWithIBISClient()) {
			throwRemoteFunctionNotSupported();
		}
		MapProperty portalServerMap = PortalFactory.getInstance().checkPortalIsAvailable();
		setPortalConfiguration(portalServerMap, getResponse());
	}

	@Override
	protected String getOperationName() {
		return OPERATION_GET_PORTAL_CONFIGURATION;
	}

	/**
	 * The two setPortalConfiguration overloads differ only in argument types. This one decides
	 * which elements to add, and the other writes the generic set.
	 */
	private void setPortalConfiguration(MapProperty portalServerMap, ISConfigurationResponse response) throws VelnonexException {
		setPortalIsAvailable(isPortalAvailable(portalServerMap), response);
		if (isPortalAvailable(portalServerMap)) {
			PortalAccessInterface portal = PortalFactory.getInstance().newPortal();
			String portalType = PortalFactory.getInstance().determinePortalServerTypeFromMap(portalServerMap);
			// The type comparison ignores case, so "business process center" also takes the BPC
			// branch.
			if ("Business Process Center".equalsIgnoreCase(portalType)) {
				setBPCPortalConfiguration(portal, response);
			} else {
				setPortalConfiguration(portal, response);
			}
		}
	}

	/**
	 * Adds PortalURL, PortalLogin, PortalPassword and PortalUnencryptedPassword to the response in
	 * that order.
	 */
	private void setPortalConfiguration(PortalAccessInterface portal, ISConfigurationResponse response) {
		Element urlElement = createElementWithText("PortalURL", portal.getPortalURL());
		response.addResponseContent(urlElement);
		Element loginElement = createElementWithText("PortalLogin", portal.getPortalLogin());
		response.addResponseContent(loginElement);
		Element passwordElement = createElementWithText("PortalPassword", portal.getPortalPassword());
		response.addResponseContent(passwordElement);
		Element unencryptedPasswordElement = createElementWithText("PortalUnencryptedPassword", portal.getPortalUnencryptedPassword());
		response.addResponseContent(unencryptedPasswordElement);
	}

	/**
	 * The cast to PortalBPC relies on newPortal() returning a BPC portal whenever the map reports
	 * a Business Process Center server. This set has no PortalPassword element. Its password goes
	 * into PortalUnencryptedPassword, followed by APIKey, BackendId and BPCIdentityProvider.
	 */
	private void setBPCPortalConfiguration(PortalAccessInterface portal, ISConfigurationResponse response) {
		BPCPortalServerPOJO bpcPortalServerPOJO = ((PortalBPC) portal).getBpcPortalServerPOJO();
		Element urlElement = createElementWithText("PortalURL", bpcPortalServerPOJO.getPortalServerUrl());
		response.addResponseContent(urlElement);
		Element loginElement = createElementWithText("PortalLogin", bpcPortalServerPOJO.getPortalServerUserName());
		response.addResponseContent(loginElement);
		Element passwordElement = createElementWithText("PortalUnencryptedPassword", bpcPortalServerPOJO.getPortalServerPassword());
		response.addResponseContent(passwordElement);
		Element apikeyElement = createElementWithText("APIKey", bpcPortalServerPOJO.getApikey());
		response.addResponseContent(apikeyElement);
		Element backendIdElement = createElementWithText("BackendId", bpcPortalServerPOJO.getBackendConnectionSelectedId());
		response.addResponseContent(backendIdElement);
		Element bpcIdentityElement = createElementWithText("BPCIdentityProvider", bpcPortalServerPOJO.getIdentityProvider());
		response.addResponseContent(bpcIdentityElement);
	}

	private void setPortalIsAvailable(boolean isAvailable, ISConfigurationResponse response) {
		Element element = createElementWithText("PortalIsAvailable", String.valueOf(isAvailable));
		response.addResponseContent(element);
	}

	/**
	 * Each element is created on its own, outside any document, so it can be handed straight to
	 * the response.
	 */
	private Element createElementWithText(String elementName, String elementText) {
		Element element = DocumentHelper.createElement(elementName);
		element.addText(elementText);
		return element;
	}

	/**
	 * Availability depends only on the map being present; its contents are not checked.
	 */
	boolean isPortalAvailable(MapProperty portalServerMap) {
		return portalServerMap != null;
	}
}
