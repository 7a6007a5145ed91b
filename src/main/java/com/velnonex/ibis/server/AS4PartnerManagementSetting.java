/*
 * Mutable bean linking one partner to a technical workflow and to the partner management module
 * that defines the link, together with a format, a protocol and module properties. All fields
 * start null and are stored as given by the setters, with no checks between them.
 */
package com.velnonex.ibis.server;

import com.velnonex.ibis.utils.property.type.MapProperty;

/**
 * One partner's use of a technical workflow over AS4, as the partner management of a
 * communication cloud module defines it.
 */
public class AS4PartnerManagementSetting {

    private String partnerId;
    /**
     * Refers to the workflow by name rather than holding the workflow object.
     */
    private String refWorkflowName;
    /**
     * Id of the module whose partner management holds this setting.
     */
    private String refPartnerManagementModuleId;
    private String format;
    private String protocol;
    /**
     * The getter returns the held MapProperty itself, so changes made through it change this
     * setting.
     */
    private MapProperty moduleProperties;

    public String getPartnerId() {
        return partnerId;
    }

    public void setPartnerId(String partnerId) {
        this.partnerId = partnerId;
    }

    public String getRefWorkflowName() {
        return refWorkflowName;
    }

    public void setRefWorkflowName(String refWorkflowName) {
        this.refWorkflowName = refWorkflowName;
    }

    public String getRefPartnerManagementModuleId() {
        return refPartnerManagementModuleId;
    }

    public void setRefPartnerManagementModuleId(String refPartnerManagementModuleId) {
        this.refPartnerManagementModuleId = refPartnerManagementModuleId;
    }

    public String getFormat() {
        return format;
    }

    public void setFormat(String format) {
        this.format = format;
    }

    public String getProtocol() {
        return protocol;
    }

    public void setProtocol(String protocol) {
        this.protocol = protocol;
    }

    public MapProperty getModuleProperties() {
        return moduleProperties;
    }

    public void setModuleProperties(MapProperty moduleProperties) {
        this.moduleProperties = moduleProperties;
    }
}
