package com.velnonex.ibis.external.systems.portalCapabilities;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for PortalCapabilities complex type.
 * 
 * <p>
 * The following schema fragment specifies the expected content contained within
 * this class.
 * 
 * <pre>
 * &lt;complexType name="PortalCapabilities">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;attribute ref="{velnonex.com/ibis/external/base}version use="required""/>
 *       &lt;attribute name="portalVendor" use="required" type="{http://www.w3.org/2001/XMLSchema}string" />
 *       &lt;attribute name="portalVersion" use="required" type="{http://www.w3.org/2001/XMLSchema}string" />
 *       &lt;attribute name="portalUrl" use="required" type="{http://www.w3.org/2001/XMLSchema}string" />
 *       &lt;attribute name="appServer" use="required" type="{http://www.w3.org/2001/XMLSchema}string" />
 *       &lt;attribute name="rolesSupport" use="required" type="{http://www.w3.org/2001/XMLSchema}boolean" />
 *       &lt;attribute name="backupSupport" use="required" type="{http://www.w3.org/2001/XMLSchema}boolean" />
 *       &lt;attribute name="cacheSupport" use="required" type="{http://www.w3.org/2001/XMLSchema}boolean" />
 *       &lt;attribute name="needsJsAddonsForDeployment" use="required" type="{http://www.w3.org/2001/XMLSchema}boolean" />
 *       &lt;attribute name="supportedPortletStandardVersion" use="required" type="{http://www.w3.org/2001/XMLSchema}int" />
 *       &lt;attribute name="classFormatMajorVersion" use="false" type="{http://www.w3.org/2001/XMLSchema}int" />
 *       &lt;attribute name="bpcPortalNewAPIKey" use="false" type="{http://www.w3.org/2001/XMLSchema}string" />
 *       &lt;attribute name="bpcModuleName" use="false" type="{http://www.w3.org/2001/XMLSchema}string" />
 *       &lt;attribute name="velnonexBPCModuleVersion" use="false" type="{http://www.w3.org/2001/XMLSchema}string" />
 *       &lt;attribute name="bpcCoreVersion" use="false" type="{http://www.w3.org/2001/XMLSchema}string" />
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "PortalCapabilities", namespace = "velnonex.com/ibis/external/systems/portalCapabilities")
@XmlRootElement(name = "PortalCapabilities")
public class PortalCapabilities
{

  /**
   * Used by getClassFormatMajorVersion in place of a stored value of 0 or -1, so a read after
   * setClassFormatMajorVersion(-1) returns 51.
   */
  public final static int CLASS_FORMAT_MAJOR_VERSION_DEFAULT = 51;

  /**
   * Only this attribute is qualified with the base namespace; the other attributes of this type
   * are written without a namespace.
   */
  @XmlAttribute(name = "version", namespace = "velnonex.com/ibis/external/base", required = true)
  protected String version;
  /**
   * Required is not checked on unmarshal unless schema validation is switched on, so a missing
   * string attribute leaves its field null.
   */
  @XmlAttribute(name = "portalVendor", required = true)
  protected String portalVendor;
  @XmlAttribute(name = "portalVersion", required = true)
  protected String portalVersion;
  @XmlAttribute(name = "portalUrl", required = true)
  protected String portalUrl;
  @XmlAttribute(name = "appServer", required = true)
  protected String appServer;
  /**
   * An absent boolean attribute unmarshals as false, so "not supported" and "not reported" look
   * the same.
   */
  @XmlAttribute(name = "rolesSupport", required = true)
  protected boolean rolesSupport;
  @XmlAttribute(name = "backupSupport", required = true)
  protected boolean backupSupport;
  @XmlAttribute(name = "cacheSupport", required = true)
  protected boolean cacheSupport;
  @XmlAttribute(name = "needsJsAddonsForDeployment", required = true)
  protected boolean needsJsAddonsForDeployment;
  /**
   * An absent int attribute unmarshals as 0.
   */
  @XmlAttribute(name = "supportedPortletStandardVersion", required = true)
  protected int supportedPortletStandardVersion;
  /**
   * Optional in XML, but an int cannot hold "absent": a missing attribute leaves 0, which the
   * getter treats like -1 and replaces with the default.
   */
  @XmlAttribute(name = "classFormatMajorVersion", required = false)
  protected int classFormatMajorVersion;
  /**
   * Optional string attributes stay null when missing from the document.
   */
  @XmlAttribute(name = "bpcPortalNewAPIKey", required = false)
  protected String bpcPortalNewAPIKey;
  @XmlAttribute(name = "bpcModuleName", required = false)
  protected String bpcModuleName;
  @XmlAttribute(name = "velnonexBPCModuleVersion", required = false)
  protected String velnonexBPCModuleVersion;
  @XmlAttribute(name = "bpcCoreVersion", required = false)
  protected String bpcCoreVersion;

  /**
   * Gets the value of the version property.
   * 
   * @return possible object is {@link String }
   * 
   */
  public String getVersion()
  {
    return version;
  }

  /**
   * Sets the value of the version property.
   * 
   * @param value
   *          allowed object is {@link String }
   * 
   */
  public void setVersion(String value)
  {
    this.version = value;
  }

  /**
   * Gets the value of the portalVendor property.
   * 
   * @return possible object is {@link String }
   * 
   */
  public String getPortalVendor()
  {
    return portalVendor;
  }

  /**
   * Sets the value of the portalVendor property.
   * 
   * @param value
   *          allowed object is {@link String }
   * 
   */
  public void setPortalVendor(String value)
  {
    this.portalVendor = value;
  }

  /**
   * Gets the value of the portalVersion property.
   * 
   * @return possible object is {@link String }
   * 
   */
  public String getPortalVersion()
  {
    return portalVersion;
  }

  /**
   * Sets the value of the portalVersion property.
   * 
   * @param value
   *          allowed object is {@link String }
   * 
   */
  public void setPortalVersion(String value)
  {
    this.portalVersion = value;
  }

  /**
   * Gets the value of the portalUrl property.
   * 
   * @return possible object is {@link String }
   * 
   */
  public String getPortalUrl()
  {
    return portalUrl;
  }

  /**
   * Sets the value of the portalUrl property.
   * 
   * @param value
   *          allowed object is {@link String }
   * 
   */
  public void setPortalUrl(String value)
  {
    this.portalUrl = value;
  }

  /**
   * Gets the value of the appServer property.
   * 
   * @return possible object is {@link String }
   * 
   */
  public String getAppServer()
  {
    return appServer;
  }

  /**
   * Sets the value of the appServer property.
   * 
   * @param value
   *          allowed object is {@link String }
   * 
   */
  public void setAppServer(String value)
  {
    this.appServer = value;
  }

  /**
   * Gets the value of the rolesSupport property.
   * 
   */
  public boolean isRolesSupport()
  {
    return rolesSupport;
  }

  /**
   * Sets the value of the rolesSupport property.
   * 
   */
  public void setRolesSupport(boolean value)
  {
    this.rolesSupport = value;
  }

  /**
   * Gets the value of the backupSupport property.
   * 
   */
  public boolean isBackupSupport()
  {
    return backupSupport;
  }

  /**
   * Sets the value of the backupSupport property.
   * 
   */
  public void setBackupSupport(boolean value)
  {
    this.backupSupport = value;
  }

  /**
   * Gets the value of the cacheSupport property.
   * 
   */
  public boolean isCacheSupport()
  {
    return cacheSupport;
  }

  /**
   * Sets the value of the cacheSupport property.
   * 
   */
  public void setCacheSupport(boolean value)
  {
    this.cacheSupport = value;
  }

  /**
   * Gets the value of the needsJsAddonsForDeployment property.
   * 
   */
  public boolean isNeedsJsAddonsForDeployment()
  {
    return needsJsAddonsForDeployment;
  }

  /**
   * Sets the value of the needsJsAddonsForDeployment property.
   * 
   */
  public void setNeedsJsAddonsForDeployment(boolean value)
  {
    this.needsJsAddonsForDeployment = value;
  }

  /**
   * Gets the value of the supportedPortletStandardVersion property.
   * 
   */
  public int getSupportedPortletStandardVersion()
  {
    return supportedPortletStandardVersion;
  }

  /**
   * Sets the value of the supportedPortletStandardVersion property.
   * 
   */
  public void setSupportedPortletStandardVersion(int value)
  {
    this.supportedPortletStandardVersion = value;
  }

  /**
   * Returns the class format major version and treats 0 and -1 as unset. Example: after
   * setClassFormatMajorVersion(-1), this returns 51.
   */
  public int getClassFormatMajorVersion()
  {
    // The default is written back into the field, so this read changes state. JAXB accesses fields
    // directly, so 51 is only marshalled if this getter ran first; otherwise 0 or -1 is written.
    if (this.classFormatMajorVersion == -1 || this.classFormatMajorVersion == 0)
    {
      this.classFormatMajorVersion = CLASS_FORMAT_MAJOR_VERSION_DEFAULT;
    }
    return this.classFormatMajorVersion;
  }

  /**
   * No range check. Passing -1 brings the default back on the next read.
   */
  public void setClassFormatMajorVersion(int classFormatMajorVersion)
  {
    this.classFormatMajorVersion = classFormatMajorVersion;
  }

  public String getBpcPortalNewAPIKey()
  {
    return bpcPortalNewAPIKey;
  }

  public void setBpcPortalNewAPIKey(String bpcPortalNewAPIKey)
  {
    this.bpcPortalNewAPIKey = bpcPortalNewAPIKey;
  }

  public String getBpcModuleName()
  {
    return bpcModuleName;
  }

  public void setBpcModuleName(String bpcModuleName)
  {
    this.bpcModuleName = bpcModuleName;
  }

  public String getVelnonexBPCModuleVersion()
  {
    return velnonexBPCModuleVersion;
  }

  public void setVelnonexBPCModuleVersion(String velnonexBPCModuleVersion)
  {
    this.velnonexBPCModuleVersion = velnonexBPCModuleVersion;
  }

  public String getBpcCoreVersion()
  {
    return bpcCoreVersion;
  }

  public void setBpcCoreVersion(String bpcCoreVersion)
  {
    this.bpcCoreVersion = bpcCoreVersion;
  }
}
