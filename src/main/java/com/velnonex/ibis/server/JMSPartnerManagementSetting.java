/*
 * Mutable bean linking one partner to a technical workflow over JMS, together with the partner
 * management module that defines the link. Unlike the AS4 setting, it also keeps the partner's
 * name and splits its properties into protocol settings and additional parameters. All fields
 * start null, and the setters store values without checks.
 */
package com.velnonex.ibis.server;

import com.velnonex.ibis.utils.property.type.MapProperty;

/**
 * One partner's use of a technical workflow over JMS, as the partner management of a
 * communication cloud module defines it.
 */
public class JMSPartnerManagementSetting {

    private String partnerId;
    /**
     * Name kept beside the id; nothing here ties the two together.
     */
    private String partnerName;
    private String refWorkflowName;
    private String refPartnerManagementModuleId;
    private String format;
    private String protocol;
    /**
     * Protocol-level settings, kept apart from additionalParameterSettings so each map can be read
     * on its own.
     */
    private MapProperty protocolSettings;
    /**
     * Extra parameters; the getter returns the stored MapProperty itself, so changes made through
     * it change this setting.
     */
    private MapProperty additionalParameterSettings;

    public String getPartnerId() {
        return partnerId;
    }

    public void setPartnerId(String partnerId) {
        this.partnerId = partnerId;
    }

    public String getPartnerName() {
        return partnerName;
    }

    public void setPartnerName(String partnerName) {
        this.partnerName = partnerName;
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

    public MapProperty getProtocolSettings() {
        return protocolSettings;
    }

    public void setProtocolSettings(MapProperty protocolSettings) {
        this.protocolSettings = protocolSettings;
    }

    public MapProperty getAdditionalParameterSettings() {
        return additionalParameterSettings;
    }

    public void setAdditionalParameterSettings(MapProperty additionalParameterSettings) {
        this.additionalParameterSettings = additionalParameterSettings;
    }
}
