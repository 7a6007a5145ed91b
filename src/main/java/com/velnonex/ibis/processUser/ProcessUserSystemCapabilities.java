package com.velnonex.ibis.processUser;

import com.velnonex.ibis.utils.XmlUtil;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * Holds capabilities of process user systems.
 * 
 *
 */
public class ProcessUserSystemCapabilities {
	
	private static final String XML_NEEDS_JS_ADDONS_FOR_DEPLOYMENT = "needsJsAddonsForDeployment";
	private static final String XML_VENDOR = "vendor";
	private static final String XML_VERSION = "version";
	private static final String XML_SUPPORTED_PORTLET_VERSION = "supportedPortletVersion";
	private static final String XML_ROLES_SUPPORT = "rolesSupport";
	public static final String XML_BACKUP_SUPPORT = "backupSupport";
	public static final String XML_CACHE_SUPPORT = "cacheSupport";
	public static final String XML_PORTAL_URL = "portalUrl";
	public static final String XML_APP_SERVER = "appServer";
	

	
	/**
	 * Indicates that a portal complies with the requirements of portlet v1.0,
	 * JSR168
	 */
	public static final int PORTLET_VERSION_1_0 = 1;

	/**
	 * Indicates that a portal complies with the requirements portlet v2.0,
	 * JSR286
	 */
	public static final int PORTLET_VERSION_2_0 = 2;

	private String portalVendor;

	private String portalVersion;

	private boolean rolesSupport;

	private boolean backupSupport;

	private int supportedPortletStandardVersion;

	private String portalUrl;

	private boolean cacheSupport;

	private boolean needsJsAddonsForDeployment;
	
	private String appServer;
	
	/**
	 * default constructor
	 */
	private ProcessUserSystemCapabilities() {
	}

	/**
	 * Constructor which allows to define the capabilities of an portal instance
	 * 
	 * @param portalVendor
	 *            Names the portal vendor
	 * @param portalVersion
	 *            Portal version string
	 * @param rolesSupport
	 *            if roles are supported
	 * @param backupSupport
	 *            if backups are supported
	 * @param supportedPortletStandardVersion
	 *            Version of JSR portlet spec (must use either
	 *            {@link #PORTLET_VERSION_1_0} or {@link #PORTLET_VERSION_2_0})
	 */
	public ProcessUserSystemCapabilities(String portalVendor, String portalVersion,
			boolean rolesSupport, boolean backupSupport,
			int supportedPortletStandardVersion, boolean cacheSupport,  boolean needsJsAddonsForDeployment, String portalUrl, String appServer) {
		super();
		this.portalVendor = portalVendor;
		this.portalVersion = portalVersion;
		this.rolesSupport = rolesSupport;
		this.backupSupport = backupSupport;
		// Stored as given; nothing here restricts it to PORTLET_VERSION_1_0 or
		// PORTLET_VERSION_2_0.
		this.supportedPortletStandardVersion = supportedPortletStandardVersion;
		this.cacheSupport = cacheSupport;
		
		this.needsJsAddonsForDeployment = needsJsAddonsForDeployment;	
		this.portalUrl = portalUrl;
		this.appServer = appServer;
	}

	/**
	 * constructor which initializes object from a previously generated xml
	 * representation
	 * 
	 * @param xmlRepresentation
	 */
	public ProcessUserSystemCapabilities(String xmlRepresentation) {
		initFromXml(xmlRepresentation);
	}

	/**
	 * @return the portalVendor
	 */
	public String getPortalVendor() {
		return portalVendor;
	}

	/**
	 * @return the portalVersion
	 */
	public String getPortalVersion() {
		return portalVersion;
	}

	/**
	 * @return the rolesSupport
	 */
	public boolean isRolesSupport() {
		return rolesSupport;
	}

	/**
	 * @return the backupSupport
	 */
	public boolean isBackupSupport() {
		return backupSupport;
	}

	/**
	 * @return the supportedPortletStandardVersion
	 */
	public int getSupportedPortletStandardVersion() {
		return supportedPortletStandardVersion;
	}

	/**
	 * Diagnostic text only; it is not the XML form and cannot be passed to the String constructor.
	 */
	@Override
	public String toString() {
		StringBuilder ret = new StringBuilder(512);
		ret.append("PortalCapabilities [portalVendor=");
		ret.append(portalVendor);
		ret.append(", portalVersion=");
		ret.append(portalVersion);
		ret.append(", rolesSupport=");
		ret.append(rolesSupport);
		ret.append(", backupSupport=");
		ret.append(backupSupport);
		ret.append(", needsJsAddonsForDeployment=");
		ret.append(needsJsAddonsForDeployment);
		ret.append(", supportedPortletStandardVersion=");
		ret.append(supportedPortletStandardVersion);
		ret.append("]");
		return ret.toString();
	}

	/**
	 * Builds a PortalCapabilities document with every child always present, in this order. A null
	 * string field is written as an empty element, so reading it back through the String
	 * constructor gives "" rather than null.
	 */
	public Document toDocument() {
		Document document = DocumentHelper.createDocument();
		Element root = document.addElement("PortalCapabilities");

		Element vendorElem = root.addElement(XML_VENDOR);
		if (portalVendor != null) {
			vendorElem.setText(portalVendor);
		}
		Element versionElem = root.addElement(XML_VERSION);
		if (portalVersion != null) {
			versionElem.setText(portalVersion);
		}
		Element portletVersionElem = root
				.addElement(XML_SUPPORTED_PORTLET_VERSION);
		// Written as a decimal number, e.g. PORTLET_VERSION_2_0 becomes "2", which initFromXml
		// parses back with Integer.parseInt.
		portletVersionElem.setText(Integer
				.toString(supportedPortletStandardVersion));
		Element rolesSupportElem = root.addElement(XML_ROLES_SUPPORT);
		rolesSupportElem.setText(Boolean.toString(rolesSupport));

		Element cacheSupportElem = root.addElement(XML_CACHE_SUPPORT);
		cacheSupportElem.setText(Boolean.toString(cacheSupport));
		
		Element backupSupportElem = root.addElement(XML_BACKUP_SUPPORT);
		backupSupportElem.setText(Boolean.toString(backupSupport));
		
		Element needsJsAddonsForDeploymentElem = root.addElement(XML_NEEDS_JS_ADDONS_FOR_DEPLOYMENT);
		needsJsAddonsForDeploymentElem.setText(Boolean.toString(needsJsAddonsForDeployment));
		
		Element portalUrlElem = root.addElement(XML_PORTAL_URL);
		if (portalUrl != null) {
			portalUrlElem.setText(portalUrl);
		}
		
		Element appServerElem = root.addElement(XML_APP_SERVER);
		if (appServer != null) {
			appServerElem.setText(appServer);
		}
		
		return document;
	}

	/**
	 * A null input leaves every field at its Java default: null strings, false flags and portlet
	 * version 0. Otherwise every element read below, except needsJsAddonsForDeployment (false when
	 * absent), must exist under the root, because dom4j
	 * returns null for a missing element and getText on it throws a NullPointerException. The root
	 * element's name is not checked.
	 */
	private void initFromXml(String xmlRepresentation) {
		if (xmlRepresentation == null) {
			return;
		}
		Document capsXml = XmlUtil.parseTextAsDocument(xmlRepresentation);
		Element capsTag = capsXml.getRootElement();
		portalVendor = capsTag.element(XML_VENDOR)
				.getText();
		portalVersion = capsTag.element(
				XML_VERSION).getText();
		// Non-numeric text, including an empty element, throws NumberFormatException.
		supportedPortletStandardVersion = Integer.parseInt(capsTag.element(
				XML_SUPPORTED_PORTLET_VERSION).getText());
		// Boolean.parseBoolean gives true only for "true", ignoring case; any other text,
		// including an empty element, gives false.
		rolesSupport = Boolean.parseBoolean(capsTag.element(
				XML_ROLES_SUPPORT).getText());
		backupSupport = Boolean.parseBoolean(capsTag.element(
				XML_BACKUP_SUPPORT).getText());
		cacheSupport = Boolean.parseBoolean(capsTag.element(
				XML_CACHE_SUPPORT).getText());
		Element needsJsAddonsElem = capsTag.element(XML_NEEDS_JS_ADDONS_FOR_DEPLOYMENT);
		needsJsAddonsForDeployment = needsJsAddonsElem != null
				&& Boolean.parseBoolean(needsJsAddonsElem.getText());
		portalUrl = capsTag.element(
				XML_PORTAL_URL).getText();
		appServer = capsTag.element(
				XML_APP_SERVER).getText();
	}

	public String getPortalUrl() {
		return portalUrl;
	}

	public void setPortalUrl(String portalUrl) {
		this.portalUrl = portalUrl;
	}

	public boolean isCacheSupport() {
		return cacheSupport;
	}

	public void setCacheSupport(boolean cacheSupport) {
		this.cacheSupport = cacheSupport;
	}

	public boolean isNeedsJsAddonsForDeployment() {
		return needsJsAddonsForDeployment;
	}

	public String getAppServer() {
		return appServer;
	}

	public void setAppServer(String appServer) {
		this.appServer = appServer;
	}
	
	
}
