/*
 * Validates a parsed JSON message against the configured schema with the networknt library and
 * renders failures in the Validation, Errors and OriginalDocument XML layout. The constructor
 * prebuilds one schema factory per spec version, each with a meta-schema that can reject unknown
 * keywords. validate takes the spec version from the settings or detects it from the schema,
 * compiles the schema, can check the schema against its meta-schema, and then validates the
 * message. The outcome stays in the messages field, which isSuccess and
 * createValidationResultDocument read. They must therefore be called after validate, and an
 * instance holds only one result at a time.
 */
package com.velnonex.ibis.plugins.jsonvalidator;

import com.fasterxml.jackson.databind.JsonNode;
import com.velnonex.ibis.utils.StringUtil;
import com.networknt.schema.DisallowUnknownKeywordFactory;
import com.networknt.schema.ExecutionConfig;
import com.networknt.schema.JsonMetaSchema;
import com.networknt.schema.JsonSchema;
import com.networknt.schema.JsonSchemaFactory;
import com.networknt.schema.SchemaLocation;
import com.networknt.schema.SchemaValidatorsConfig;
import com.networknt.schema.SpecVersion;
import com.networknt.schema.SpecVersionDetector;
import com.networknt.schema.ValidationMessage;

import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class NetworkNTJSONSchemaValidator implements JSONSchemaValidator {
    private final Logger logger = LoggerFactory.getLogger(NetworkNTJSONSchemaValidator.class);

    private static final String ROOT_TAG_NAME = "Validation";
    private static final String DOCUMENT_TAG_NAME = "OriginalDocument";
    private static final String ERRORS_TAG_NAME = "Errors";

    private static final String ERROR_INFO = "ErrorInfo";

    private static final String ERROR_TAG_NAME = "Error";

    /**
     * Filled once in the constructor with one factory per VersionFlag value, and only read after
     * that.
     */
    private final Map<SpecVersion.VersionFlag, JsonSchemaFactory> schemaFactories;

    private final JSONValidatorModel model;
    private final JSONNetworkNTValidatorModel validatorModel;
    /**
     * Null until validate runs. It then holds either the schema's meta-schema violations or the
     * message's violations.
     */
    private Set<ValidationMessage> messages;

    private final JSONSchemaLoader jsonSchemaLoader;

    public NetworkNTJSONSchemaValidator(
            JSONValidatorModel model,
            JSONNetworkNTValidatorModel validatorModel,
            JSONSchemaLoader jsonSchemaLoader) {
        this.model = model;
        this.validatorModel = validatorModel;
        this.jsonSchemaLoader = jsonSchemaLoader;
        // buildJsonMetaSchema reads the strict-keyword setting, so validatorModel must be assigned
        // before this map is built. Each flag is looked up again by its id before its factory is
        // created.
        this.schemaFactories = Arrays.stream(SpecVersion.VersionFlag.values())
                .collect(Collectors.toMap(Function.identity(), schemaDraftVersion -> {
                    final SpecVersion.VersionFlag versionFlag = SpecVersion.VersionFlag.fromId(schemaDraftVersion.getId())
                            .get();
                    return JsonSchemaFactory.getInstance(versionFlag,
                            builder -> builder.metaSchema(buildJsonMetaSchema(versionFlag)));
                }));
    }

    @Override
    public void validate(JsonNode jsonDocument) throws JSONSchemaValidationFailedException {
        final SpecVersion.VersionFlag schemaVersion = getSchemaVersion();
        logger.debug("Using schema version {}", schemaVersion.getId());

        // Compiled on every validate call, so the schema is reloaded through the shared loader
        // each time.
        final JsonSchema compiledJSONSchema = compileJSONSchema(schemaVersion);

        // With verification on and an invalid schema, the message is never checked. messages then
        // holds the schema's own violations, so isSuccess is false and the report lists those.
        if (validatorModel.isSchemaVerificationEnabled() &&
                !validateSchemaAgainstMetaSchema(compiledJSONSchema, schemaVersion)) {
            return;
        }

        // The callback sets per-run options: format assertions, fail-fast and debug come from the
        // settings, and annotation collection is turned off.
        messages = compiledJSONSchema.validate(jsonDocument, executionContext -> {
            final ExecutionConfig executionConfig = executionContext.getExecutionConfig();
            executionConfig.setFormatAssertionsEnabled(validatorModel.isFormatAssertionsEnabled());
            executionConfig.setAnnotationCollectionEnabled(false);
            executionConfig.setFailFast(validatorModel.isFailFastEnabled());
            executionConfig.setDebugEnabled(validatorModel.isDebugEnabled());
        });
    }

    private JsonSchema compileJSONSchema(SpecVersion.VersionFlag schemaVersion)
            throws JSONSchemaValidationFailedException {
        try {
            final JsonNode jsonSchema = this.jsonSchemaLoader.loadSchema(model);

            final JsonSchemaFactory factory = getJsonSchemaFactory(schemaVersion);
            return factory.getSchema(jsonSchema);
        } catch (Exception e) {
            logger.error("Error compiling JSON schema.", e);
            throw new JSONSchemaValidationFailedException("JSONValidatorCanNotCompileSchema", e);
        }
    }

    /**
     * Starts from the spec's standard meta-schema. With strict keyword checking on, it installs a
     * factory that disallows keywords the meta-schema does not know.
     */
    private JsonMetaSchema buildJsonMetaSchema(SpecVersion.VersionFlag versionFlag) {
        final JsonMetaSchema jsonMetaSchema = getJsonMetaSchema(versionFlag);
        final JsonMetaSchema.Builder builder = JsonMetaSchema.builder(jsonMetaSchema);

        if (validatorModel.isStrictKeywordCheckEnabled()) {
            builder.unknownKeywordFactory(DisallowUnknownKeywordFactory.getInstance());
        }

        return builder.build();
    }

    private JsonMetaSchema getJsonMetaSchema(SpecVersion.VersionFlag versionFlag) {
        final JsonMetaSchema metaSchema;
        switch (versionFlag) {
            case V4:
                metaSchema = JsonMetaSchema.getV4();
                break;
            case V6:
                metaSchema = JsonMetaSchema.getV6();
                break;
            case V7:
                metaSchema = JsonMetaSchema.getV7();
                break;
            case V201909:
                metaSchema = JsonMetaSchema.getV201909();
                break;
            case V202012:
                metaSchema = JsonMetaSchema.getV202012();
                break;
            default:
                // Any flag other than the five above fails here while the constructor builds the
                // factory map.
                throw new IncompatibleClassChangeError();
        }
        return metaSchema;
    }

    @Override
    public boolean isSuccess() {
        // False both before validate has run and when any message was reported.
        return messages != null && messages.isEmpty();
    }

    @Override
    public Document createValidationResultDocument(String jsonInputMessage) {
        return buildValidationErrorResultDocument(jsonInputMessage);
    }

    private Document buildValidationErrorResultDocument(String jsonInputMessage) {
        Element jsonDocument = DocumentHelper.createElement(DOCUMENT_TAG_NAME);
        jsonDocument.addCDATA(jsonInputMessage);

        Document validationDoc = DocumentHelper.createDocument(DocumentHelper.createElement(ROOT_TAG_NAME));
        // Errors is added before OriginalDocument, the same child order JSONValidationResult uses.
        validationDoc.getRootElement().add(createErrorElements());

        validationDoc.getRootElement().add(jsonDocument);

        return validationDoc;
    }

    private Element createErrorElements() {
        Element errorsElement = DocumentHelper.createElement(ERRORS_TAG_NAME);
        // totalErrors is the size of the message set; the Error elements follow the set's
        // iteration order.
        errorsElement.addAttribute("totalErrors", String.valueOf(messages.size()));
        messages.stream()
                .map(this::createErrorElement)
                .forEach(errorsElement::add);

        return errorsElement;
    }

    private Element createErrorElement(ValidationMessage message) {
        Element errorElement = DocumentHelper.createElement(ERROR_TAG_NAME);
        // Each message gives the same five ErrorInfo entries, always in this order.
        errorElement.add(createErrorInfo("error", message.getError()));
        errorElement.add(createErrorInfo("code", message.getCode()));
        errorElement.add(createErrorInfo("type", message.getType()));
        errorElement.add(createErrorInfo("key", message.getMessageKey()));
        errorElement.add(createErrorInfo("message", message.getMessage()));

        return errorElement;
    }

    private Element createErrorInfo(String key, String text) {
        Element errorInfo = DocumentHelper.createElement(ERROR_INFO);
        errorInfo.addAttribute("infoKey", key);
        errorInfo.setText(text);

        return errorInfo;
    }

    private boolean validateSchemaAgainstMetaSchema(JsonSchema jsonSchema, SpecVersion.VersionFlag schemaVersion) {
        final JsonSchema metaSchema = getMetaSchema(schemaVersion);

        // Validates the schema's own JSON node, with annotation collection turned on here, unlike
        // in the message run.
        messages = metaSchema.validate(jsonSchema.getSchemaNode(), executionContext -> {
            final ExecutionConfig executionConfig = executionContext.getExecutionConfig();
            executionConfig.setFormatAssertionsEnabled(validatorModel.isFormatAssertionsEnabled());
            executionConfig.setAnnotationCollectionEnabled(true);
        });

        return messages.isEmpty();
    }

    private JsonSchema getMetaSchema(SpecVersion.VersionFlag schemaVersion) {
        final JsonSchemaFactory factory = getJsonSchemaFactory(schemaVersion);

        final SchemaValidatorsConfig config = SchemaValidatorsConfig.builder().build();
        // The meta-schema is fetched with the version id as its location, using a default
        // validator config.
        return factory.getSchema(SchemaLocation.of(schemaVersion.getId()), config);
    }

    private JsonSchemaFactory getJsonSchemaFactory(SpecVersion.VersionFlag schemaVersion) {
        return schemaFactories.get(schemaVersion);
    }

    private SpecVersion.VersionFlag getSchemaVersion() throws JSONSchemaValidationFailedException {
        // An explicit version setting wins over detection. The accepted strings are 2020_12,
        // 2019_09, V7, V6 and V4; any other string fails validation outright.
        if (StringUtil.isSet(validatorModel.getJSONSchemaVersion())) {
            final String version = validatorModel.getJSONSchemaVersion();

            final SpecVersion.VersionFlag flag;
            switch (version) {
                case "2020_12":
                    flag = SpecVersion.VersionFlag.V202012;
                    break;
                case "2019_09":
                    flag = SpecVersion.VersionFlag.V201909;
                    break;
                case "V7":
                    flag = SpecVersion.VersionFlag.V7;
                    break;
                case "V6":
                    flag = SpecVersion.VersionFlag.V6;
                    break;
                case "V4":
                    flag = SpecVersion.VersionFlag.V4;
                    break;
                default:
                    throw new JSONSchemaValidationFailedException("Unsupported schema version " + version);
            }

            return flag;
        }

        return detectSchemaVersion();
    }

    private SpecVersion.VersionFlag detectSchemaVersion() {
        logger.debug("Auto detecting JSON schema version");

        try {
            // Uses a new loader rather than the shared one, so detection loads the schema apart
            // from compilation.
            final JsonNode schemaNode = new JSONSchemaLoader().loadSchema(model);
            return SpecVersionDetector.detect(schemaNode);
        } catch (Exception e) {
            logger.warn("Auto detection of JSON schema version failed", e);

            // Any load or detection failure is only logged, and draft 2020-12 is used.
            return SpecVersion.VersionFlag.V202012;
        }
    }

}
