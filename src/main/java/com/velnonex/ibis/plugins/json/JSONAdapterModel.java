/*
 * Holds the adapter settings that are read from or written to module properties: conversion
 * direction, XML conversion style, root element name, and optional input and output document
 * settings. The property-handler constructor parses three keys through the case-insensitive
 * fromType lookups and fills defaults for missing keys. getPropertyHandler writes the same keys
 * back, so the direction and style survive a round trip. The is... predicates combine direction
 * and style, and clearPropertyHandler removes the three keys and asks the default settings objects
 * to clear theirs.
 */
package com.velnonex.ibis.plugins.json;

import com.velnonex.ibis.configuration.module.wizard.ModulePropertyHandler;
import com.velnonex.ibis.utils.IBISPropertyHandler;

import java.util.Arrays;
import java.util.Optional;

/**
 * The model data of the JSON to XML and XML to JSON adapter plugin.
 * 
 *
 */
public class JSONAdapterModel {

    /**
     * Property keys shared by the constructor, getPropertyHandler and clearPropertyHandler;
     * changing one changes which stored properties are read and written.
     */
    private static final String PROPERTY_KEY_TYPE = "json.Type";
    private static final String PROPERTY_KEY_TYPE_XML_DOMAIN = "json.domain.Type";
    private static final String PROPERTY_KEY_TYPE_ROOT = "json.root";

    /**
     * The type of the adapter.
     */
    public enum AdapterType {

        /**
         * The type strings are what is stored under json.Type.
         */
        TYPE_JSON2XML("json2xml"), TYPE_XML2JSON("xml2json"),;

        private final String type;

        /**
         * Converts the given type string to the adapter type. Ignores case when comparing.
         * 
         * @param type
         *            The type.
         * @return The adapter type.
         */
        public static AdapterType fromType(String type) {
            // Returns the first constant whose type string equals the input ignoring case, so
            // XML2JSON gives TYPE_XML2JSON; null or any other text throws
            // IllegalArgumentException.
            return Arrays.stream(AdapterType.values()).filter(t -> t.getType().equalsIgnoreCase(type)).findFirst()
                    .orElseThrow(() -> new IllegalArgumentException("Unknown adapter type: " + type));
        }

        private AdapterType(String type) {
            this.type = type;
        }

        public String getType() {
            return type;
        }
    }

    /**
     * The way XML is transformed to and from.
     *
     */
    public enum ConversionType {

        /**
         * Stored under json.domain.Type; typegeneric is the default when the key is missing.
         */
        TYPE_GENERIC("typegeneric"), TYPE_DOMAIN("typedomain"), TYPE_XSLT("typexslt"),;

        private final String type;

        /**
         * Converts the given type string to the conversion type. Ignores case when comparing.
         * 
         * @param type
         *            The type.
         * @return The conversion type.
         */
        public static ConversionType fromType(String type) {
            return Arrays.stream(ConversionType.values()).filter(t -> t.getType().equalsIgnoreCase(type)).findFirst()
                    .orElseThrow(() -> new IllegalArgumentException("Unknown conversion type: " + type));
        }

        private ConversionType(String type) {
            this.type = type;
        }

        public String getType() {
            return type;
        }
    }

    /**
     * Creates JSONAdapterModel from an {@link IBISPropertyHandler}.
     * 
     * @param propertyHandler
     *            {@link IBISPropertyHandler}.
     */
    public JSONAdapterModel(IBISPropertyHandler propertyHandler) {
        // Missing keys fall back to json2xml, typegeneric and an empty root name. Both settings
        // objects are built from the same handler, so they are always present here, unlike with
        // the other constructor.
        this(AdapterType.fromType(propertyHandler.getProperty(PROPERTY_KEY_TYPE, AdapterType.TYPE_JSON2XML.getType())),
                ConversionType
                        .fromType(propertyHandler.getProperty(PROPERTY_KEY_TYPE_XML_DOMAIN, ConversionType.TYPE_GENERIC.getType())),
                propertyHandler.getProperty(PROPERTY_KEY_TYPE_ROOT, ""), Optional.of(new JSONInputDocumentSettings(propertyHandler)),
                Optional.of(new JSONOutputDocumentSettings(propertyHandler)));
    }

    /**
     * Either Optional may be empty, in which case getPropertyHandler writes no keys for it.
     * Neither may be null, since getPropertyHandler calls ifPresent on both.
     */
    public JSONAdapterModel(AdapterType adapterType,
                            ConversionType xmlConversionType,
                            String rootElementName,
                            Optional<JSONInputDocumentSettings> jsonInputDocumentSettings,
                            Optional<JSONOutputDocumentSettings> jsonOutputDocumentSettings) {
        this.adapterType = adapterType;
        this.xmlConversionType = xmlConversionType;
        this.rootElementName = rootElementName;
        this.jsonInputDocumentSettings = jsonInputDocumentSettings;
        this.jsonOutputDocumentSettings = jsonOutputDocumentSettings;
    }

    public Optional<JSONInputDocumentSettings> getJSONInputDocumentSettings() {
        return jsonInputDocumentSettings;
    }

    public Optional<JSONOutputDocumentSettings> getJSONOutputDocumentSettings() {
        return jsonOutputDocumentSettings;
    }

    public String getRootElementName() {
        return rootElementName;
    }

    /**
     * The combined checks pair a conversion style with a direction; generic conversion has only
     * isGenericConversion, which does not look at the direction.
     */
    public boolean isJSON2DomainXMLConversion() {
        return isDomainConversion() && isJSON2XMLAdapter();
    }

    public boolean isDomainXML2JSONConversion() {
        return isDomainConversion() && isXML2JSONAdapter();
    }

    public boolean isXSLTXML2JSON() {
        return isXsltConversion() && isXML2JSONAdapter();
    }

    public boolean isJSON2XSLTXML() {
        return isXsltConversion() && isJSON2XMLAdapter();
    }

    public boolean isJSON2XMLAdapter() {
        return this.adapterType == AdapterType.TYPE_JSON2XML;
    }

    public boolean isXML2JSONAdapter() {
        return this.adapterType == AdapterType.TYPE_XML2JSON;
    }

    public boolean isXsltConversion() {
        return this.xmlConversionType == ConversionType.TYPE_XSLT;
    }

    public boolean isDomainConversion() {
        return this.xmlConversionType == ConversionType.TYPE_DOMAIN;
    }

    public boolean isGenericConversion() {
        return this.xmlConversionType == ConversionType.TYPE_GENERIC;
    }

    /**
     * Removes all json adapter related properties from the given {@link ModulePropertyHandler}
     * 
     * @param propertyHandler
     *            The {@link ModulePropertyHandler}.
     */
    public void clearPropertyHandler(ModulePropertyHandler propertyHandler) {
        propertyHandler.removeProperty(PROPERTY_KEY_TYPE);
        propertyHandler.removeProperty(PROPERTY_KEY_TYPE_XML_DOMAIN);
        propertyHandler.removeProperty(PROPERTY_KEY_TYPE_ROOT);

        // Uses the DEFAULT settings objects rather than this model's own, so clearing works the
        // same whether or not this model carries settings.
        JSONInputDocumentSettings.DEFAULT.clearPropertyHandler(propertyHandler);
        JSONOutputDocumentSettings.DEFAULT.clearPropertyHandler(propertyHandler);
    }

    /**
     * Creates an {@link IBISPropertyHandler} out of the current state.
     * 
     * @return The {@link IBISPropertyHandler}.
     */
    public IBISPropertyHandler getPropertyHandler() {
        // Builds a fresh handler on each call; the root name is written even when empty, and
        // settings properties are merged in after the three keys.
        IBISPropertyHandler propertyHandler = new IBISPropertyHandler();

        propertyHandler.setProperty(PROPERTY_KEY_TYPE, this.adapterType.getType());
        propertyHandler.setProperty(PROPERTY_KEY_TYPE_XML_DOMAIN, this.xmlConversionType.getType());
        propertyHandler.setProperty(PROPERTY_KEY_TYPE_ROOT, this.rootElementName);

        jsonInputDocumentSettings.ifPresent(settings -> propertyHandler.setProperties(settings.toPropertyHandler()));
        jsonOutputDocumentSettings.ifPresent(settings -> propertyHandler.setProperties(settings.toPropertyHandler()));

        return propertyHandler;
    }

    /**
     * These fields are never reassigned after the constructor, so a model keeps the values it was
     * created with.
     */
    private final AdapterType adapterType;
    private final ConversionType xmlConversionType;
    private final String rootElementName;

    private final Optional<JSONInputDocumentSettings> jsonInputDocumentSettings;
    private final Optional<JSONOutputDocumentSettings> jsonOutputDocumentSettings;

}
