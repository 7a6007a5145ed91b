package com.velnonex.ibis.plugins.zugferd.validator;

import com.velnonex.ibis.plugins.zugferd.ZUGFeRDPluginConstants;
import com.velnonex.ibis.utils.VelnonexException;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import javax.xml.XMLConstants;
import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.SAXException;

public class ZUGFeRDSchemaService {

    private final Logger LOG = LoggerFactory.getLogger(ZUGFeRDSchemaService.class);

    public Schema getSchema(String version, String conformanceLevel) throws VelnonexException {
        return getSchemaFromClasspathResource(version, conformanceLevel);
    }

    private Schema getSchemaFromClasspathResource(String zugferdVersion, String conformanceLevel) throws VelnonexException {
        LOG.debug("Loading schema for ZUGFeRD version {} and conformance level {}", zugferdVersion, conformanceLevel);
        // For example, version "2.1" with level "BASIC" gives "2.1@BASIC". ciiKey is "2.3@CII"
        // only for version 2.3 and is empty otherwise.
        final String key = getSchemaKey(zugferdVersion, conformanceLevel);
        final String ciiKey = getCIISchemaKey(zugferdVersion);
        final Source[] xsdSources = getXsdSources(zugferdVersion, key, ciiKey);
        final List<String> basePaths = getSchemaBasePaths(zugferdVersion, key, ciiKey);

        // build the schema
        try {
            final SchemaFactory schemaFactory = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);
            // Included and imported XSDs are looked up in the same directories the main schemas
            // were loaded from.
            schemaFactory.setResourceResolver(new ZUGFeRDSchemaResourceResolver(ZUGFeRDInvoiceValidator.class, basePaths));
            return schemaFactory.newSchema(xsdSources);
        } catch (SAXException e) {
            throw new VelnonexException("InternalPluginError", e, "ZUGFeRD Plug-in");
        }
    }

    /**
     * Get XSD stream sources from both general version and CII schemas for version 2.3. For other versions, return only the general
     * version schemas
     *
     */
    private Source[] getXsdSources(final String zugferdVersion, final String key, final String ciiKey) {
        final List<InputStream> xsdStreams = new ArrayList<>();

        // Collecting General Schemas
        final Set<String> schemas = Optional.ofNullable(ZUGFeRDPluginConstants.SCHEMAS.get(key)).orElse(new HashSet<String>());

        // Collecting CII Schemas
        final Set<String> ciiSchemas = Optional.ofNullable(ZUGFeRDPluginConstants.SCHEMAS.get(ciiKey)).orElse(new HashSet<String>());

        // Adding general Schemas
        if (!schemas.isEmpty()) {
            // '@' in the key becomes the path separator. For example, "2.3@EN16931" plus "a.xsd"
            // gives "2.3/EN16931/a.xsd" on Unix, resolved relative to the validator class's
            // package.
            schemas.forEach(schemaXSDFileName -> xsdStreams.add(ZUGFeRDInvoiceValidator.class
                    .getResourceAsStream(key.replace("@", File.separator) + File.separator + schemaXSDFileName)));
        }
        // Adding CII schemas
        if (!ciiSchemas.isEmpty() && zugferdVersion.equalsIgnoreCase("2.3")) {
            ciiSchemas.forEach(schemaXSDFileName -> xsdStreams.add(ZUGFeRDInvoiceValidator.class
                    .getResourceAsStream(ciiKey.replace("@", File.separator) + File.separator + schemaXSDFileName)));
        }
        final Source[] xsdSources = new Source[xsdStreams.size()];

        for (int i = 0; i < xsdStreams.size(); i++) {
            xsdSources[i] = new StreamSource(xsdStreams.get(i));
        }

        return xsdSources;
    }

    /**
     * Provide base paths to construct the other schema files from the initially specified one and return it
     *
     * @param key
     *            first base path
     * @param ciiKey
     *            second base path, valid only for version 2.3, otherwise return empty
     */
    private List<String> getSchemaBasePaths(final String zugferdVersion, final String key, final String ciiKey) {
        final List<String> basePaths = new ArrayList<>();

        basePaths.add(key.replace("@", File.separator));
        // Uses the same condition as getXsdSources, so the resolver searches the CII folder only
        // when CII schemas were loaded.
        if (!ciiKey.isEmpty() && zugferdVersion.equalsIgnoreCase("2.3")) {
            basePaths.add(ciiKey.replace("@", File.separator));
        }

        return basePaths;
    }

    /**
     * Get XSD key and return it
     *
     */
    private String getSchemaKey(final String zugferdVersion, final String conformanceLevel) {
        LOG.debug("Getting schema key for ZUGFeRD version {} and conformance level {}", zugferdVersion, conformanceLevel);

        // Check for X-RECHNUNG because it uses the same schema as EN-16931
        if ("XRECHNUNG".equals(conformanceLevel)) {
            return zugferdVersion + "@EN16931";
        }

        // Versions other than 2.0 to 2.3 use the schemas stored under 1.0@SCHEMAS
        if (("2.0".equals(zugferdVersion) || "2.1".equals(zugferdVersion) || "2.2".equals(zugferdVersion) || "2.3".equals(zugferdVersion))) {
            return zugferdVersion + "@" + conformanceLevel;
        }

        // Every other version, including null, falls back to the 1.0 schemas and ignores the
        // conformance level.
        return "1.0@SCHEMAS";
    }

    /**
     * Get CII schema key for only version 2.3 and return it
     *
     */
    private String getCIISchemaKey(final String zugferdVersion) {
        LOG.debug("Getting CII schema key for ZUGFeRD version {}", zugferdVersion);

        // Null-safe: a null version, or any version other than 2.3, gives an empty string.
        return Optional.ofNullable(zugferdVersion).filter(version -> version.equalsIgnoreCase("2.3")).map(version -> version + "@CII").orElse("");
    }

}
