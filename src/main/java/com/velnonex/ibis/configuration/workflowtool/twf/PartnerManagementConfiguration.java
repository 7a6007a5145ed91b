/*
 * Holds one partner-management setting for a workflow element: its direction (inbound or
 * outbound), where its ID comes from and the ID value, lists of supported formats and protocols,
 * and named additional parameters. Each constructor finds the map property named by
 * PARTNER_MANAGEMENT_PROPERTYNAME and loads it through setValuesFrom. The source is either the
 * draw element behind a shape or a workflow module. Callers can change the state with the setters,
 * and asMapProperty writes it back into a new map that uses the same keys. The ID is stored as a
 * single string: a one-letter source flag, then "@@@", then the value.
 */
package com.velnonex.ibis.configuration.workflowtool.twf;

import com.velnonex.ibis.configuration.workflowtool.twf.shapes.PartnerManagementChild;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.property.type.IBISProperty;
import com.velnonex.ibis.utils.property.type.ListProperty;
import com.velnonex.ibis.utils.property.type.MapProperty;
import com.velnonex.ibis.utils.property.type.StringProperty;
import com.velnonex.ibis.utils.workflow.I_WorkflowModule;

import java.util.ArrayList;

public class PartnerManagementConfiguration {

    public static final String PARTNER_MANAGEMENT_PROPERTYNAME = "PartnerManagementConfiguration";

    public static final String TYPE_PROPERTY = "Type";

    public static final String TYPE_INBOUND = "inbound";
    public static final String TYPE_OUTBOUND = "outbound";

    public static final String ID_PROPERTY = "ID";

    public static final String SUPPORTED_FORMATS_PROPERTY = "SupportedFormats";

    public static final String SUPPORTED_PROTOCOLS_PROPERTY = "SupportedProtocols";

    public static final String ADDITIONAL_PARAMETERS_PROPERTY = "AdditionalParameters";


    /**
     * Defaults to inbound, so a map with no Type entry reads as inbound. Any other stored string
     * makes both isInbound and isOutbound return false.
     */
    private String type = TYPE_INBOUND;

    /**
     * Holds "D" or "V" after either ID setter. When loaded by setValuesFrom it holds the first
     * character of the stored ID, whatever that character is.
     */
    private String idType;
    private String idValue;

    private ArrayList<String> supportedFormats;

    private ArrayList<String> supportedProtocols;

    private ArrayList<AdditionalParameter> additionalParameters;


    /**
     * Goes from the child shape to its parent's draw element value. The cast throws
     * ClassCastException if that value is not a TechnicalWorkflowDrawElementValue.
     */
    public PartnerManagementConfiguration(PartnerManagementChild fromPartnerManagementChild) {
        this((TechnicalWorkflowDrawElementValue) fromPartnerManagementChild.getParent().getDrawElementValue());
    }

    public PartnerManagementConfiguration(TechnicalWorkflowDrawElementValue partnerManagementValue) {
        IBISPropertyHandler propertyHandler = new IBISPropertyHandler(partnerManagementValue.getProperties().copy());
        setValuesFrom(propertyHandler);
    }

    /**
     * Throws IllegalArgumentException when existsConfiguration is false, so callers that cannot be
     * sure should check that first.
     */
    public PartnerManagementConfiguration(I_WorkflowModule workflowModule) {
        if (!PartnerManagementConfiguration.existsConfiguration(workflowModule)) {
            throw new IllegalArgumentException("No partner management configuration found!");
        }
        setValuesFrom(workflowModule.getProperties());
    }

    public static boolean existsConfiguration(I_WorkflowModule workflowModule) {
        return workflowModule != null
                && workflowModule.hasProperties()
                && workflowModule.getProperties().containsProperty(PARTNER_MANAGEMENT_PROPERTYNAME);
    }

    public void setValuesFrom(IBISPropertyHandler propertyHandler) {
        MapProperty confMap = (MapProperty) propertyHandler.get(PARTNER_MANAGEMENT_PROPERTYNAME);
        if (confMap != null && confMap.containsProperty(TYPE_PROPERTY)) {
            type = confMap.get(TYPE_PROPERTY).getStringValue();
        }
        if (confMap != null && confMap.containsProperty(ID_PROPERTY)) {
            StringProperty idProperty = (StringProperty) confMap.get(ID_PROPERTY);
            if (idProperty != null) {
                String propertyValue = idProperty.getStringValue();
                idType = propertyValue.substring(0, 1);
                idValue = propertyValue.substring(propertyValue.indexOf("@@@") + 3);
            }
        }
        // The lists are rebuilt on every call, so entries from earlier calls are dropped. For
        // formats and protocols only each element's name is kept.
        supportedFormats = new ArrayList<String>();
        if (confMap != null && confMap.containsProperty(SUPPORTED_FORMATS_PROPERTY)) {
            ListProperty supportedFormatsProperty = (ListProperty) confMap.get(SUPPORTED_FORMATS_PROPERTY);
            IBISProperty[] supportedFormatsProperties = supportedFormatsProperty.getPropertyArray();
            for (IBISProperty supportedFormat : supportedFormatsProperties) {
                supportedFormats.add(supportedFormat.getName());
            }
        }
        supportedProtocols = new ArrayList<String>();
        if (confMap != null && confMap.containsProperty(SUPPORTED_PROTOCOLS_PROPERTY)) {
            ListProperty supportedProtocolsProperty = (ListProperty) confMap.get(SUPPORTED_PROTOCOLS_PROPERTY);
            IBISProperty[] supportedProtocolsProperties = supportedProtocolsProperty.getPropertyArray();
            for (IBISProperty supportedProtocol : supportedProtocolsProperties) {
                supportedProtocols.add(supportedProtocol.getName());
            }
        }
        additionalParameters = new ArrayList<AdditionalParameter>();
        if (confMap != null && confMap.containsProperty(ADDITIONAL_PARAMETERS_PROPERTY)) {
            ListProperty additionalParametersProperty = (ListProperty) confMap.get(ADDITIONAL_PARAMETERS_PROPERTY);
            IBISProperty[] additionalParametersProperties = additionalParametersProperty.getPropertyArray();
            for (IBISProperty additionalParameterProperty : additionalParametersProperties) {
                // Each entry's property name becomes the parameter name and its string value
                // becomes the type, which matches how asMapProperty writes them.
                additionalParameters.add(new AdditionalParameter(additionalParameterProperty.getName(), additionalParameterProperty.getStringValue()));
            }
        }
    }

    public MapProperty asMapProperty() {
        MapProperty configurationMap = new MapProperty(PARTNER_MANAGEMENT_PROPERTYNAME);
        configurationMap.setProperty(new StringProperty(TYPE_PROPERTY, isInbound() ? TYPE_INBOUND : TYPE_OUTBOUND));
        if (isOutbound()) {
            configurationMap.setProperty(new StringProperty(ID_PROPERTY, (isReadIDFromDataStream() ? "D" : "V") + "@@@" + getIdValue()));
        }
        if (supportedFormats != null && !supportedFormats.isEmpty()) {
            ListProperty supportedFormatsProperty = new ListProperty(SUPPORTED_FORMATS_PROPERTY);
            for (String supportedFormat : supportedFormats) {
                // Each entry is written with an empty value because setValuesFrom reads only the
                // name.
                supportedFormatsProperty.addProperty(new StringProperty(supportedFormat, ""));
            }
            configurationMap.setProperty(supportedFormatsProperty);
        }
        if (supportedProtocols != null && !supportedProtocols.isEmpty()) {
            ListProperty supportedProtocolsProperty = new ListProperty(SUPPORTED_PROTOCOLS_PROPERTY);
            for (String supportedProtocol : supportedProtocols) {
                supportedProtocolsProperty.addProperty(new StringProperty(supportedProtocol, ""));
            }
            configurationMap.setProperty(supportedProtocolsProperty);
        }
        if (additionalParameters != null && !additionalParameters.isEmpty()) {
            ListProperty additionalParametersList = new ListProperty(ADDITIONAL_PARAMETERS_PROPERTY);
            for (AdditionalParameter additionalParameter : additionalParameters) {
                // Parameters without name are not serialized!
                if (StringUtil.isSet(additionalParameter.getName())) {
                    additionalParametersList.addProperty(new StringProperty(additionalParameter.getName(), additionalParameter.getType()));
                }
            }
            // The list is added even if every parameter was skipped for having no name, which
            // leaves an empty list property.
            configurationMap.setProperty(additionalParametersList);
        }
        return configurationMap;
    }

    public boolean isInbound() {
        return TYPE_INBOUND.equals(type);
    }

    /**
     * setInbound(false) has the same effect as setOutbound(true).
     */
    public void setInbound(boolean isInbound) {
        type = isInbound ? TYPE_INBOUND : TYPE_OUTBOUND;
    }

    public boolean isOutbound() {
        return TYPE_OUTBOUND.equals(type);
    }

    public void setOutbound(boolean isOutbound) {
        type = isOutbound ? TYPE_OUTBOUND : TYPE_INBOUND;
    }

    public boolean isReadIDFromDataStream() {
        return "D".equals(idType);
    }

    /**
     * Sets the source flag and the value together, replacing any variable-based ID.
     */
    public void setReadIDFromDataStream(String idValue) {
        this.idType = "D";
        this.idValue = idValue;
    }

    public boolean isReadIDFromVariable() {
        return "V".equals(idType);
    }

    public void setReadIDFromVariable(String idValue) {
        this.idType = "V";
        this.idValue = idValue;
    }

    public String getIdValue() {
        return idValue;
    }

    /**
     * Returns the live list, so changes to it show up in the next asMapProperty call. The setters
     * also store the list they are given, not a copy.
     */
    public ArrayList<String> getSupportedFormats() {
        return supportedFormats;
    }

    public void setSupportedFormats(ArrayList<String> supportedFormats) {
        this.supportedFormats = supportedFormats;
    }

    public ArrayList<String> getSupportedProtocols() {
        return supportedProtocols;
    }

    public void setSupportedProtocols(ArrayList<String> supportedProtocols) {
        this.supportedProtocols = supportedProtocols;
    }

    public ArrayList<AdditionalParameter> getAdditionalParameters() {
        return additionalParameters;
    }

    public void setAdditionalParameters(ArrayList<AdditionalParameter> additionalParameters) {
        this.additionalParameters = additionalParameters;
    }

    /**
     * POJO representing an AdditionalParameter stored in partner management configuration propertyMap
     */
    public static class AdditionalParameter {

        private String name;
        private String type;

        /**
         * type holds the string value of the parameter's property.
         */
        public AdditionalParameter(String parameterName,
                                   String parameterType) {
            this.name = parameterName;
            this.type = parameterType;
        }

        public String getName() {
            return name;
        }

        public String getType() {
            return type;
        }
    }
}
