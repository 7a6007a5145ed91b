package com.velnonex.ibis.portal;

import com.velnonex.ibis.utils.XmlUtil;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * Wraps a list of values that indicate which functions
 * the different portal providers support (e.g. roles)
 * 
 *
 */
public class PortalCapabilities {
	
	private static final String XML_NEEDS_JS_ADDONS_FOR_DEPLOYMENT = "needsJsAddonsForDeployment";
  private static final String XML_VENDOR = "vendor";
	private static final String XML_VERSION = "version";
	private static final String XML_SUPPORTED_PORTLET_VERSION = "supportedPortletVersion";
	private static final String XML_ROLES_SUPPORT = "rolesSupport";
	public static final String XML_BACKUP_SUPPORT = "backupSupport";
  public static final String XML_CACHE_SUPPORT = "cacheSupport";
  public static final String XML_PORTAL_URL = "portalUrl";
  public static final String XML_APP_SERVER = "appServer";
  public static final String XML_CLASS_FORMAT_MAJOR_VERSION = "classFormatMajorVersion";

	/**
	 * Values for supportedPortletStandardVersion: 1 stands for portlet 1.0 and 2 for 2.0.
	 */
	public static final int PORTLET_VERSION_1_0 = 1;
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
  private int classFormatMajorVersion;

	private PortalCapabilities() {
		
	}
	
	/**
	 * plain constructor
	 * 
	 * @param portalVendor name of the portal vendor
	 * @param portalVersion version of the portal
	 * @param rolesSupport does the portal provide a Roles API
	 * @param backupSupport does the portal allow an export of portal entities
	 * @param supportedPortletStandardVersion which portlet version does the portal support
   * @param needsJsAddonsForDeployment do we have to add our own js libs to the portlet
	 */
	public PortalCapabilities (String portalVendor, String portalVersion, boolean rolesSupport, 
							   boolean backupSupport, int supportedPortletStandardVersion, boolean cacheSupport, boolean needsJsAddonsForDeployment, String portalUrl,
                 String appServer, int classFormatMajorVersion) {
		this.portalVendor = portalVendor;
		this.portalVersion = portalVersion;
		this.rolesSupport = rolesSupport;
		this.backupSupport = backupSupport;
		this.supportedPortletStandardVersion = supportedPortletStandardVersion;
		this.cacheSupport = cacheSupport;
    this.needsJsAddonsForDeployment = needsJsAddonsForDeployment;
    this.portalUrl = portalUrl;
    this.appServer = appServer;
    this.classFormatMajorVersion = classFormatMajorVersion;
	}

  /**
   * Initializes this object from an XML representation
   */
	public PortalCapabilities(String xmlRepresentation) {
		initFromXml(xmlRepresentation);
	}
	
	public String getPortalVendor() {
		return portalVendor;
	}

	public void setPortalVendor(String portalVendor) {
		this.portalVendor = portalVendor;
	}

	public String getPortalVersion() {
		return portalVersion;
	}

	public void setPortalVersion(String portalVersion) {
		this.portalVersion = portalVersion;
	}

	public boolean isRolesSupport() {
		return rolesSupport;
	}

	public void setIsRolesSupport(boolean hasRoles) {
		this.rolesSupport = hasRoles;
	}


  public boolean isBackupSupport() {
	  return backupSupport;
  }


  public void setIsBackupSupport(boolean hasBackupSupport) {
	  this.backupSupport = hasBackupSupport;
  }
  
	public int getSupportedPortletStandardVersion() {
		return supportedPortletStandardVersion;
	}

	public void setSupportedPortletStandardVersion(int supportedPortletStandardVersion) {
		this.supportedPortletStandardVersion = supportedPortletStandardVersion;
	}

  /**
   * Lists only some of the fields; the URL, cache support and application server are not included.
   */
  @Override
  public String toString() {
	  StringBuffer ret = new StringBuffer(512);
	  ret.append("PortalCapabilities [portalVendor=").append(portalVendor).append(", portalVersion=").append(portalVersion);
	  ret.append(", rolesSupport=").append(rolesSupport).append(", backupSupport=").append(backupSupport);
    ret.append(", needsJsAddonsForDeployment=").append(needsJsAddonsForDeployment);
    ret.append(", supportedPortletStandardVersion=").append(supportedPortletStandardVersion);
    ret.append(", classFormatMajorVersion=").append(classFormatMajorVersion).append("]");
	  return ret.toString();
  }

  /**
   * Every element is always written, even when it has no value. A null string becomes an element
   * with no text, so the reader always finds the element.
   */
  public  Document toDocument() {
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
      Element portletVersionElem = root.addElement(XML_SUPPORTED_PORTLET_VERSION);
      portletVersionElem.setText(Integer.toString(supportedPortletStandardVersion));
      Element rolesSupportElem = root.addElement(XML_ROLES_SUPPORT);
      rolesSupportElem.setText(Boolean.toString(rolesSupport));
      Element cacheSupportElem = root.addElement(XML_CACHE_SUPPORT);
      cacheSupportElem.setText(Boolean.toString(cacheSupport));
      Element backupSupportElem = root.addElement(XML_BACKUP_SUPPORT);
      backupSupportElem.setText(Boolean.toString(backupSupport));

      Element needsJsAddonsForDeploymentElem = root.addElement(XML_NEEDS_JS_ADDONS_FOR_DEPLOYMENT);
      needsJsAddonsForDeploymentElem.setText(Boolean.toString(needsJsAddonsForDeployment));

      Element classMajorVersionElem = root.addElement(XML_CLASS_FORMAT_MAJOR_VERSION);
      // -1 marks an unknown class format version and is written as an empty element; for example
      // -1 gives an empty classFormatMajorVersion element, and initFromXml reads that back as -1.
      if(classFormatMajorVersion != -1)
      {
        classMajorVersionElem.setText(Integer.toString(classFormatMajorVersion));
      }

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
   * Needs the vendor, version, portlet version, roles, backup, cache, URL and appServer elements
   * to be present; a missing one makes element() return null and the getText call fails. The
   * portlet version must be numeric text, or parseInt throws.
   */
  private void initFromXml(String xmlRepresentation) {
      if(xmlRepresentation == null)
          return;

      Document capsXml = XmlUtil.parseTextAsDocument(xmlRepresentation);
      Element capsTag = capsXml.getRootElement();

      portalVendor = capsTag.element(XML_VENDOR).getText();
      portalVersion = capsTag.element(XML_VERSION).getText();
      supportedPortletStandardVersion = Integer.parseInt(capsTag.element(XML_SUPPORTED_PORTLET_VERSION).getText());
      // Boolean.parseBoolean yields true only for "true" in any letter case; any other text,
      // including empty text, becomes false.
      rolesSupport = Boolean.parseBoolean(capsTag.element(XML_ROLES_SUPPORT).getText());
      backupSupport = Boolean.parseBoolean(capsTag.element(XML_BACKUP_SUPPORT).getText());
      cacheSupport = Boolean.parseBoolean(capsTag.element(XML_CACHE_SUPPORT).getText());
      portalUrl = capsTag.element(XML_PORTAL_URL).getText();
      appServer = capsTag.element(XML_APP_SERVER).getText();
      // This element is optional, so documents without it still parse; the field then keeps its
      // default of 0 rather than -1.
      if(capsTag.element(XML_CLASS_FORMAT_MAJOR_VERSION)!=null)
      {
        String classFormatText = capsTag.element(XML_CLASS_FORMAT_MAJOR_VERSION).getText();
        // An element without text stands for an unknown class format version (-1).
        classFormatMajorVersion = classFormatText.isEmpty() ? -1 : Integer.parseInt(classFormatText);
      }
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

  public int getClassFormatMajorVersion() {
    return classFormatMajorVersion;
  }

  public void setClassFormatMajorVersion(int classFormatMajorVersion) {
    this.classFormatMajorVersion = classFormatMajorVersion;
  }
}
