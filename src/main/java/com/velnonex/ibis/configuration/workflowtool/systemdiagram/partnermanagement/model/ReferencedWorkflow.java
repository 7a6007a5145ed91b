/*
 * Holds one partner's reference to a referenceable workflow: its numeric id, a format, a protocol
 * and two optional nested settings maps, read from and written back to a MapProperty. The two
 * constructors and setValuesTo use the same attribute keys and child names, so a map written by
 * setValuesTo can be read back by the map constructor. getProtocolProperties and
 * getAdditionalParameterSettings rebuild their settings maps from current configuration on each
 * call. Values already entered under a property's name are carried over, and the same map instance
 * is reused once it exists.
 */
package com.velnonex.ibis.configuration.workflowtool.systemdiagram.partnermanagement.model;

import com.velnonex.ibis.configuration.workflowtool.systemdiagram.SystemDiagramUtil;
import com.velnonex.ibis.configuration.workflowtool.twf.PartnerManagementConfiguration;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.partnermanagement.PartnerManagementServerConfig;
import com.velnonex.ibis.utils.property.PropertyFactory;
import com.velnonex.ibis.utils.property.type.IBISProperty;
import com.velnonex.ibis.utils.property.type.MapProperty;
import com.velnonex.ibis.utils.property.type.SelectProperty;
import com.velnonex.ibis.utils.property.type.SelectPropertyModel;
import com.velnonex.ibis.utils.property.type.StringProperty;

import java.util.ArrayList;
import java.util.List;

import org.dom4j.Element;
import org.dom4j.Node;

public class ReferencedWorkflow {
    private static final IBISTracer Tracer = IBISTracer.getTracer(ReferencedWorkflow.class);
    /**
     * Shared name of the protocol settings child map; it is used both for lookup and for the
     * parent property name given to plain string and select entries.
     */
    private static final String PROTOCOL_SETTINGS = "ProtocolSettings";
    /**
     * Final, so a reference can never be re-pointed to another workflow; to change the target,
     * remove this entry and add a new one.
     */
    private final int referenceableTWFId;
    private String format;
    private String protocol;
    private MapProperty protocolSettings;
    private MapProperty additionalParameterSettings;

    public ReferencedWorkflow(int referenceableTWFId, String format, String protocol, MapProperty protocolSettings, MapProperty additionalParameterSettings) {
        this.referenceableTWFId = referenceableTWFId;
        this.format = format;
        this.protocol = protocol;
        this.protocolSettings = protocolSettings;
        this.additionalParameterSettings = additionalParameterSettings;
    }

    public ReferencedWorkflow(MapProperty partnerMap) {
        // The key spelling "referencableTWFId" must match setValuesTo. A missing or non-numeric
        // attribute makes Integer.valueOf throw NumberFormatException, so the whole read fails
        // rather than defaulting to an id.
        this.referenceableTWFId = Integer.valueOf(partnerMap.getAttribute("referencableTWFId"));
        this.format = partnerMap.getAttribute("format");
        this.protocol = partnerMap.getAttribute("protocol");
        // The cast requires the child under this name to be a MapProperty; any other property type
        // throws ClassCastException here.
        this.protocolSettings = (MapProperty) partnerMap.get(PROTOCOL_SETTINGS);
        this.additionalParameterSettings = (MapProperty) partnerMap.get("AdditionalParameterSettings");
    }

    /**
     * Writes the id as a decimal string, so 7 becomes "7". The nested maps are added only when
     * present, so a workflow with no settings yet produces a map holding just the three
     * attributes.
     */
    public void setValuesTo(MapProperty referencedWorkflowPropertyMap) {
        referencedWorkflowPropertyMap.setAttribute("referencableTWFId",String.valueOf(referenceableTWFId));
        referencedWorkflowPropertyMap.setAttribute("format",format);
        referencedWorkflowPropertyMap.setAttribute("protocol",protocol);
        if (protocolSettings != null) {
            referencedWorkflowPropertyMap.setProperty(protocolSettings);
        }
        if (additionalParameterSettings != null) {
            referencedWorkflowPropertyMap.setProperty(additionalParameterSettings);
        }
    }

    public int getReferenceableTWFId() {
        return referenceableTWFId;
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

    public MapProperty getProtocolProperties(PartnerManagementServerConfig.ProtocolType protocolType) {
        // The old values must be captured before clear(), because clearing empties this same map
        // and the earlier user entries would be lost.
        IBISProperty[] oldValues = protocolSettings == null ? null : protocolSettings.getPropertyArray();
        if (protocolSettings == null) {
            protocolSettings = new MapProperty(PROTOCOL_SETTINGS);
        } else {
            protocolSettings.clear();
        }

        // The server configuration is the source of which properties exist. An old entry whose
        // name no longer appears there is dropped, and a new name starts with its configured
        // default.
        IBISProperty[] protocolProperties = PartnerManagementServerConfig.getInstance().getProtocolProperties(protocol, protocolType).getPropertyArray();
        for (IBISProperty resourceData : protocolProperties) {
            // Each configured property is copied so that setting values here never changes the
            // shared server configuration template.
            IBISProperty rp = resourceData.copy();
            String rpName = rp.getName();
            // Fields.getValue is given the previous array, which is null on the first call, and
            // this property's name. A non-null result is carried into the copy; for example, an
            // old entry "A" = "x" keeps "x" after a rebuild.
            Object oldValue = Fields.getValue(oldValues, rpName);
            if (oldValue != null) {
                if (oldValue instanceof SelectPropertyModel) {
                    //the value of this option was not yet initialized
                    if (((SelectPropertyModel) oldValue).getSelectedItem() != null) {
                        rp.setValue(((SelectPropertyModel) oldValue).getSelectedItem());
                    }
                } else {
                    rp.setValue(oldValue);
                }
            }
            // Select options are filled only after the value is restored, and from the protocol's
            // own property definition.
            if (rp instanceof SelectProperty) {
                rp = populateListOptions((SelectProperty) rp, protocol, protocolType);
            }
            // The exact class is compared, so subclasses of StringProperty or SelectProperty do
            // not get the parent property name.
            if (rp.getClass().equals(StringProperty.class) || rp.getClass().equals(SelectProperty.class)) {
                rp.setParentPropertyName(PROTOCOL_SETTINGS);
            }
            protocolSettings.setProperty(rp);
        }

        return protocolSettings;
    }

    /**
     * Works like getProtocolProperties, but the parameter list comes from the given configuration
     * and each property is created fresh by type and name, not copied from a template.
     */
    public MapProperty getAdditionalParameterSettings(PartnerManagementConfiguration partnerManagementConfiguration) {
        IBISProperty[] oldValues = (additionalParameterSettings == null ? null : additionalParameterSettings.getPropertyArray());
        if (additionalParameterSettings == null) {
            additionalParameterSettings = new MapProperty("AdditionalParameterSettings");
        } else {
            additionalParameterSettings.clear();
        }
        ArrayList<PartnerManagementConfiguration.AdditionalParameter> additionalParameters = partnerManagementConfiguration.getAdditionalParameters();
        for (PartnerManagementConfiguration.AdditionalParameter additionalParameter : additionalParameters) {
            Object oldValue = Fields.getValue(oldValues, additionalParameter.getName());
            IBISProperty additionalParamProperty = PropertyFactory.createProperty(additionalParameter.getType(), additionalParameter.getName());
            try {
                // A parameter with no earlier value is given the empty string. If the type rejects
                // a value, the error is traced, and the property is still added below with
                // whatever value it was created with.
                additionalParamProperty.setValue((oldValue == null ? "" : oldValue));
            } catch (Exception ex) {
                Tracer.error("Could not set the value:" + oldValue + " to the property:" + additionalParameter.getName() + " with the type:" + additionalParameter.getType());
            }
            additionalParameterSettings.setProperty(additionalParamProperty);
        }
        return additionalParameterSettings;
    }

    /**
     * Passes each matching element node for this property name, together with prop, to
     * SystemDiagramUtil.getSelectionOptions, then returns prop itself. Each node is cast to
     * Element, so a non-element node throws ClassCastException.
     */
    private static IBISProperty populateListOptions(SelectProperty prop, String protocol, PartnerManagementServerConfig.ProtocolType type) {
        List<? extends Node> propertyElements = PartnerManagementServerConfig.getInstance().getProtocolProperty(protocol, type, prop.getName());
        for (Node propertyElement : propertyElements) {
            SystemDiagramUtil.getSelectionOptions((Element) propertyElement, prop);
        }
        return prop;
    }
}
