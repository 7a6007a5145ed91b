/*
 * Holds the validator settings: an external schema URI, an optional static schema document, the
 * error-branch flag, the validator choice and the JSON document settings. It is filled either from
 * explicit arguments or from a property handler, and saveTo writes it back to a property handler
 * under the same keys. The explicit constructors take a legacy flag and store its inverse, so only
 * the modern flag is kept. All fields are final.
 */
package com.velnonex.ibis.plugins.jsonvalidator;

import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.property.type.InternalDocumentProperty;

import java.util.Optional;

public class JSONValidatorModel {
    public static final String PROPERTY_STATIC_SCHEMA = "JSONStaticSchema";

    private static final String PROPERTY_STATIC_SCHEMA_MD5 = "JSONStaticSchemaMD5";

    private static final String PROPERTY_LOCATION_URI = "JSONSchemaExternalLocationURI";

    private static final String PROPERTY_ERROR_2_BRANCH = "JSONError2ErrorBranch";

    private static final String PROPERTY_MODERN_VALIDATOR = "JSONModernValidator";

    /**
     * An empty string means no external URI. isExternalURILocation calls isEmpty on it, so it must
     * not be null.
     */
    private final String uriLocation;
    private final Optional<InternalDocumentProperty> staticJsonSchema;

    private final boolean error2ErrorBranch;
    private final boolean useModernValidator;
    private final JSONDocumentSettings jsonDocumentSettings;

    public JSONValidatorModel(InternalDocumentProperty staticJsonSchema, boolean error2ErrorBranch,
            boolean useLegacyValidator) {
        this(staticJsonSchema, error2ErrorBranch, useLegacyValidator, JSONDocumentSettings.DEFAULT);
    }

    /**
     * Static-schema form: the URI is set to empty.
     */
    public JSONValidatorModel(InternalDocumentProperty staticJsonSchema, boolean error2ErrorBranch,
            boolean useLegacyValidator, JSONDocumentSettings jsonDocumentSettings) {
        this.uriLocation = "";
        // Optional.of rejects null, so this constructor needs a non-null schema.
        this.staticJsonSchema = Optional.of(staticJsonSchema);
        this.error2ErrorBranch = error2ErrorBranch;
        // The argument is a legacy flag and is stored inverted, so passing false selects the
        // modern validator.
        this.useModernValidator = !useLegacyValidator;
        this.jsonDocumentSettings = jsonDocumentSettings;
    }

    public JSONValidatorModel(String uriLocation, boolean error2ErrorBranch, boolean useLegacyValidator) {
        this(uriLocation, error2ErrorBranch, useLegacyValidator, JSONDocumentSettings.DEFAULT);
    }

    public JSONValidatorModel(String uriLocation, boolean error2ErrorBranch, boolean useLegacyValidator,
            JSONDocumentSettings jsonDocumentSettings) {
        this.uriLocation = uriLocation;
        // URI form: no static schema is held.
        this.staticJsonSchema = Optional.empty();
        this.error2ErrorBranch = error2ErrorBranch;
        this.useModernValidator = !useLegacyValidator;
        this.jsonDocumentSettings = jsonDocumentSettings;
    }

    public JSONValidatorModel(IBISPropertyHandler propertyHandler) {
        // A missing URI property falls back to empty, meaning no external location.
        this.uriLocation = propertyHandler.getProperty(PROPERTY_LOCATION_URI, "");
        // The static schema is kept only when the stored property is an InternalDocumentProperty;
        // a missing or differently typed value leaves it empty.
        this.staticJsonSchema = Optional.ofNullable(propertyHandler.get(PROPERTY_STATIC_SCHEMA))
                .filter(InternalDocumentProperty.class::isInstance)
                .map(InternalDocumentProperty.class::cast);
        this.error2ErrorBranch = propertyHandler.getBoolProperty(PROPERTY_ERROR_2_BRANCH, false);
        // The modern validator is the default when the property is absent, while error branching
        // defaults to off.
        this.useModernValidator = propertyHandler.getBoolProperty(PROPERTY_MODERN_VALIDATOR, true);
        this.jsonDocumentSettings = new JSONDocumentSettings(propertyHandler);
    }

    public boolean isExternalURILocation() {
        return !this.uriLocation.isEmpty();
    }

    public String getExternalURILocation() {
        return this.uriLocation;
    }

    public boolean isStaticJSONSchema() {
        return staticJsonSchema.isPresent();
    }

    public InternalDocumentProperty getJSONSchemaDocument() {
        // Throws when no static schema is held, so check isStaticJSONSchema first.
        return staticJsonSchema.get();
    }

    public boolean isJSONError2ErrorBranch() {
        return error2ErrorBranch;
    }

    public boolean isUseModernValidator() {
        return useModernValidator;
    }

    public boolean useLegacyValidator() {
        return !useModernValidator;
    }

    public JSONDocumentSettings getJSONDocumentSettings() {
        return jsonDocumentSettings;
    }

    public void saveTo(IBISPropertyHandler propertyHandler) {
        // The MD5 property is removed on every save and never written here.
        propertyHandler.removeProperty(PROPERTY_STATIC_SCHEMA_MD5);

        if (uriLocation.isEmpty()) {
            propertyHandler.removeProperty(PROPERTY_LOCATION_URI);
        } else {
            propertyHandler.setProperty(PROPERTY_LOCATION_URI, uriLocation);
        }

        if (staticJsonSchema.isPresent()) {
            // Written as the property object itself; an absent schema removes the key instead.
            propertyHandler.setProperty(staticJsonSchema.get());
        } else {
            propertyHandler.removeProperty(PROPERTY_STATIC_SCHEMA);
        }

        propertyHandler.setProperty(PROPERTY_ERROR_2_BRANCH, error2ErrorBranch);
        propertyHandler.setProperty(PROPERTY_MODERN_VALIDATOR, useModernValidator);
        // The document settings are merged in last from their own property handler.
        propertyHandler.setProperties(jsonDocumentSettings.toPropertyHandler());
    }

}
