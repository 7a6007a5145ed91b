package com.velnonex.ibis.external.systems.processUserCapabilities;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for ProcessUserSystemCapabilities
 * 
 * <p>
 * The following schema fragment specifies the expected content contained within
 * this class.
 * 
 * <pre>
 * &lt;complexType name="ProcessUserSystemCapabilities">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;attribute ref="{velnonex.com/ibis/external/base}version use="required""/>
 *       &lt;attribute name="processUserSystemVendor" use="required" type="{http://www.w3.org/2001/XMLSchema}string" />
 *       &lt;attribute name="rolesSupport" use="required" type="{http://www.w3.org/2001/XMLSchema}boolean" />
 *       &lt;attribute name="backupSupport" use="required" type="{http://www.w3.org/2001/XMLSchema}boolean" />
 *       &lt;attribute name="roleDeploymentSupport" use="required" type="{http://www.w3.org/2001/XMLSchema}boolean" />
 *       &lt;attribute name="userGroupSupport" use="required" type="{http://www.w3.org/2001/XMLSchema}boolean" />
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ProcessUserSystemCapabilities", namespace = "velnonex.com/ibis/external/systems/processUserSystemCapabilities")
public class ProcessUserSystemCapabilities {

    @XmlAttribute(name = "version", namespace = "velnonex.com/ibis/external/base", required = true)
    protected String version;
    /**
     * Required is not checked on unmarshal unless schema validation is on, so a missing vendor
     * leaves this null.
     */
    @XmlAttribute(name = "processUserSystemVendor", required = true)
    protected String processUserSystemVendor;
    /**
     * Absent boolean attributes unmarshal as false, so "not supported" and "not reported" cannot
     * be told apart. The same holds for the three flags below.
     */
    @XmlAttribute(name = "rolesSupport", required = true)
    protected boolean rolesSupport;
    @XmlAttribute(name = "backupSupport", required = true)
    protected boolean backupSupport;
    @XmlAttribute(name = "roleDeploymentSupport", required = true)
    protected boolean roleDeploymentSupport;
    @XmlAttribute(name = "userGroupSupport", required = true)
    protected boolean userGroupSupport;

    /**
     * Gets the value of the version property.
     * 
     * @return possible object is {@link String }
     * 
     */
    public String getVersion() {
        return version;
    }

    /**
     * Sets the value of the version property.
     * 
     * @param value
     *            allowed object is {@link String }
     * 
     */
    public void setVersion(String value) {
        this.version = value;
    }

    /**
     * Gets the value of the processUserSystemVendor property.
     * 
     * @return possible object is {@link String }
     * 
     */
    public String getProcessUserSystemVendor() {
        return processUserSystemVendor;
    }

    /**
     * Sets the value of the processUserSystemVendor property.
     * 
     * @param value
     *            allowed object is {@link String }
     * 
     */
    public void setProcessUserSystemVendor(String value) {
        this.processUserSystemVendor = value;
    }

    /**
     * Gets the value of the rolesSupport property.
     * 
     */
    public boolean isRolesSupport() {
        return rolesSupport;
    }

    /**
     * Sets the value of the rolesSupport property.
     * 
     */
    public void setRolesSupport(boolean value) {
        this.rolesSupport = value;
    }

    /**
     * Gets the value of the backupSupport property.
     * 
     */
    public boolean isBackupSupport() {
        return backupSupport;
    }

    /**
     * Sets the value of the backupSupport property.
     * 
     */
    public void setBackupSupport(boolean value) {
        this.backupSupport = value;
    }

    /**
     * Gets the value of the roleDeploymentSupport property.
     * 
     */
    public boolean isRoleDeploymentSupport() {
        return roleDeploymentSupport;
    }

    /**
     * Sets the value of the roleDeploymentSupport property.
     * 
     */
    public void setRoleDeploymentSupport(boolean value) {
        this.roleDeploymentSupport = value;
    }

    /**
     * Gets the value of the userGroupSupport property.
     * 
     */
    public boolean isUserGroupSupport() {
        return userGroupSupport;
    }

    /**
     * Sets the value of the userGroupSupport property.
     * 
     */
    public void setUserGroupSupport(boolean value) {
        this.userGroupSupport = value;
    }

}
