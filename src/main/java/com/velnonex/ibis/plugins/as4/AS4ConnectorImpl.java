/*
 * Sends one AS4 message synchronously for a workflow step and returns the partner's response.
 * execute reads module properties from propertyMessages[0] and workflow variables from
 * propertyMessages[1]. getProperties merges them into a flat header map for the mediator: CPA, key
 * and trust stores, passwords, timeout, and optional part, message and SSL properties. The payload
 * is then read and checked against that map. A FAILED or ERROR response status becomes an
 * exception; otherwise the response body goes to outputMessage, and the workflow variables,
 * extended with the message and CPA ids, are written as XML to propertyOutputMessages[1].
 */
package com.velnonex.ibis.plugins.as4;

import com.google.common.collect.Lists;
import com.velnonex.ibis.configuration.module.wizard.ModulePropertyHandler;
import com.velnonex.ibis.configuration.utils.dialogs.FileSizeUtils;
import com.velnonex.ibis.plugins.as4.mediator.AS4Mediator;
import com.velnonex.ibis.plugins.as4.mediator.AS4Message;
import com.velnonex.ibis.plugins.as4.mediator.api.AS4Exception;
import com.velnonex.ibis.plugins.as4.utils.CpaUtils;
import com.velnonex.ibis.plugins.reflection.generator.utils.XStreamUtil;
import com.velnonex.ibis.plugins.utils.IBISPluginPropertyHandler;
import com.velnonex.ibis.plugins.utils.IBISPluginStreamUtils;
import com.velnonex.ibis.server.ServerComponentRegistry;
import com.velnonex.ibis.server.data.PasswordManagerData;
import com.velnonex.ibis.server.repository.ServerSideRepositoryAccess;
import com.velnonex.ibis.utils.FastByteArrayOutputStream;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.XmlUtil;
import com.velnonex.ibis.utils.property.type.StringProperty;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.jentrata.ebms.EbmsError;
import org.jentrata.ebms.cpa.PartnerAgreements;

public class AS4ConnectorImpl {

    private static final IBISTracer Tracer = IBISTracer.getTracer(AS4ConnectorImpl.class);
    private final AS4Mediator mediator;
    private final CpaUtils cpaUtils;
    /**
     * Fallback for activemq.memoryLimit when the configuration file leaves it unset;
     * getAS4MemoryLimit splits it into the number 5 and the unit "mb".
     */
    private static final String AS4_ACTIVEMQ_DEFAULT_MEMORY_LIMIT = "5mb";

    /**
     * Takes the mediator from the AS4Controller singleton and builds CpaUtils over the repository
     * access obtained for "root", so every instance made this way shares that mediator.
     */
    public AS4ConnectorImpl() throws VelnonexException {
        Tracer.debug("AS4ConnectorImpl create ...");
        this.mediator = AS4Controller.getInstance().getMediator();
        this.cpaUtils = new CpaUtils(ServerSideRepositoryAccess.getInstance("root"));
    }

    /**
     * Lets a caller supply the mediator and CPA helper directly instead of looking them up through
     * the singletons.
     */
    AS4ConnectorImpl(AS4Mediator mediator, CpaUtils cpaUtils) {
        Tracer.debug("AS4ConnectorImpl create ...");
        this.mediator = mediator;
        this.cpaUtils = cpaUtils;
    }

    /**
     * Both property arrays must have at least two entries, because index 1 is read for the
     * workflow variables and written for the output variables.
     */
    public void execute(InputStream inputMessage
            , InputStream[] propertyMessages
            , OutputStream outputMessage
            , OutputStream[] propertyOutputMessages) throws VelnonexException {

        try {

            // Workflow variables are read first because getProperties needs them to choose between
            // partner-management and module settings, and they are later reused as the output
            // variables.
            IBISPropertyHandler workflowVariables = getWorkflowSystemVariables(propertyMessages);
            Map<String, String> properties = getProperties(propertyMessages, workflowVariables);

            // The payload is validated only after the property map exists, since the XML check
            // depends on the Content-Type placed in that map.
            byte[] payload = getPayload(inputMessage);
            validatePayload(payload, properties);

            AS4Message responseMessage = mediator.sendMessageSynchronously(payload, properties);
            assertResponseForFailures(responseMessage);
            IBISPluginStreamUtils.readStream(responseMessage.getBody(), outputMessage);

            // The same handler read from propertyMessages[1] is extended and written back, so the
            // output carries every input variable plus the two response ids.
            IBISPropertyHandler outputProperties = getModulePropertiesFromHeaders(workflowVariables, responseMessage);
            OutputStream outputVars = propertyOutputMessages[1];
            outputProperties.writeAsXml(outputVars);
        } catch (AS4Exception e) {
            // Only the cause of the AS4Exception is wrapped, so the AS4Exception's own message
            // does not reach the caller.
            throw new VelnonexException("AS4ConnectorError", e.getCause());
        } catch (RuntimeException | IOException e) {
            // Runtime failures such as a missing property, an unknown status name or a malformed
            // memory limit also surface as AS4ConnectorError.
            throw new VelnonexException("AS4ConnectorError", e);
        }
    }

    /**
     * Retrieve property map from module and runtime variables
     */
    private Map<String, String> getProperties(InputStream[] propertyMessages,
            IBISPropertyHandler workflowVariables) throws VelnonexException {

        ModulePropertyHandler mProps = getModulePropertyHandler(propertyMessages);

        String contentType = mProps.getProperty("AS4ContentType", "application/xml");
        String contentCharset = mProps.getProperty("AS4ContentCharacterSet", "UTF-8");
        String as4SenderFileName = mProps.getProperty("AS4SenderFileName");
        String compressionType = getCompressionType(mProps);
        String senderAction = mProps.getProperty("AS4Action");
        String senderService = mProps.getProperty("AS4Service");
        // Despite this flag, JentrataIsOutputConnector is always put as "true" further down; the
        // flag only takes part in choosing the CPA source.
        boolean isAS4OutputConnector = mProps.getBoolProperty("OutputConnector");

        // Both conditions are needed: the key must exist and its value must be non-empty, so a
        // mapped but blank cpaId falls back to module properties.
        boolean isCPAIdSetInVariableMapping = workflowVariables.containsProperty("ISPartnerProtocol.cpaId")
                && StringUtil.isSet(workflowVariables.getProperty("ISPartnerProtocol.cpaId"));
        Map<String, String> properties = new HashMap<String, String>();

        String cpaId;
        String cpaRepoPath;
        String cpaFileContent;
        String keyStorePassword;
        String privateKeyPassword;
        String trustStorePassword;
        // Partner-management values win only when this module is an output connector and the
        // workflow supplies a cpaId; every other combination uses the module's own settings.
        if (checkOutputConnectorAndCpaIdInVariableMapping(isAS4OutputConnector, isCPAIdSetInVariableMapping)) {
            cpaId = workflowVariables.getProperty("ISPartnerProtocol.cpaId");
            cpaRepoPath = workflowVariables.getProperty("ISPartnerProtocol.AS4CPAFilePath");
            cpaFileContent = updateCpaPropertiesInPartnerManagement(workflowVariables, cpaRepoPath);
            keyStorePassword = workflowVariables.getProperty("ISPartnerProtocol.AS4CPAKeyStorePasswd");
            privateKeyPassword = workflowVariables.getProperty("ISPartnerProtocol.AS4CPAPrivateKeyPassword");
            trustStorePassword = workflowVariables.getProperty("ISPartnerProtocol.AS4CPATrustStorePassword");
            // Here the key and trust stores are always loaded from repository paths and
            // Base64-encoded, unlike the module branch, which can take inline content.
            properties.put("JentrataKeystore", new String(Base64.encodeBase64(cpaUtils
                    .getByteContentFromRepositoryFile(workflowVariables.getProperty("ISPartnerProtocol.AS4CPAKeyStore")))));
            properties.put("JentrataTruststore", new String(Base64.encodeBase64(cpaUtils
                    .getByteContentFromRepositoryFile(workflowVariables.getProperty("ISPartnerProtocol.AS4CPATrustStore")))));
        } else {
            cpaId = mProps.getProperty("cpaId");
            cpaRepoPath = mProps.getProperty("AS4CPAFilePath");
            cpaFileContent = getCPAFileContent(mProps, cpaRepoPath);
            keyStorePassword = mProps.getProperty("AS4CPAKeyStorePasswd");
            // This key is read through get() rather than getProperty(), so an absent property
            // raises a NullPointerException that execute wraps as AS4ConnectorError.
            privateKeyPassword = mProps.get("AS4CPAPrivateKeyPassword").getStringValue();
            trustStorePassword = mProps.getProperty("AS4CPATrustStorePassword");

            // Inline store content is used only when both the keystore and the truststore content
            // are present; if either is missing, both are loaded from their repository paths.
            if (checkNullContent(mProps)) {
                properties.put("JentrataKeystore", mProps.getProperty("AS4CPAKeyStoreContent"));
                properties.put("JentrataTruststore", mProps.getProperty("AS4CPATrustStoreContent"));
            } else {
                String keyStorePath = mProps.getProperty("AS4CPAKeyStore");
                properties.put("JentrataKeystore", new String(Base64.encodeBase64(cpaUtils
                        .getByteContentFromRepositoryFile(keyStorePath))));
                String trustStorePath = mProps.getProperty("AS4CPATrustStore");
                properties.put("JentrataTruststore", new String(Base64.encodeBase64(cpaUtils
                        .getByteContentFromRepositoryFile(trustStorePath))));
            }
        }

        // make sure the mandatory options are set
        validateConnectorOptions(cpaId, cpaRepoPath, cpaFileContent);

        Tracer.debugf("execute as4 connector with CPA ID '%s' and content type '%s'",
                cpaId, contentType);

        // The timestamp is taken when the headers are built, before the payload is read and
        // validated.
        properties.put("JentrataMessageSendTimeStamp", String.valueOf(System.currentTimeMillis()));
        properties.put("JentrataCPA", getAndValidateAgreement(cpaId, cpaRepoPath, cpaFileContent));
        properties.put("Content-Type", contentType);
        properties.put("JentrataCharSet", contentCharset);
        // Holds an empty string when compression is "none" or unset; any other configured value is
        // passed on unchanged.
        properties.put("JentrataPayloadCompression", compressionType);

        // Action, service and file name are optional, and their header keys are left out entirely
        // when unset or empty.
        if (StringUtil.isSet(senderAction)) {
            properties.put("JentrataAS4Action", senderAction);
        }

        if (StringUtil.isSet(senderService)) {
            properties.put("JentrataAS4Service", senderService);
        }

        if (StringUtil.isSet(as4SenderFileName)) {
            properties.put("JentrataPayloadFilename", as4SenderFileName);
        }

        properties.put("JentrataKeystoreType", "jks");
        properties.put("JentrataKeystorePassword", keyStorePassword);
        properties.put("JentrataTruststorePassword", trustStorePassword);
        //this tells the core that the message is sent by an output connector
        properties.put("JentrataIsOutputConnector", Boolean.TRUE.toString());
        // Passed as milliseconds; getConnectorTimeoutInMillis converts the configured seconds.
        properties.put("JentrataConnectorTimeout", String.valueOf(
                getConnectorTimeoutInMillis(mProps)));
        properties.put("JentrataPrivateKeyPassword", privateKeyPassword);

        // The part, message and SSL maps are each serialized with XStreamUtil into a single
        // header, and that header is added only when its map is non-empty.
        Map<String, String> as4PartProperties = getAS4PartProperties(workflowVariables);
        if (!as4PartProperties.isEmpty()) {
            properties.put("JentrataPartProperties",
                    XStreamUtil.getSerializedObject(as4PartProperties));
        }
        Map<String, String> as4MessageProperties = getAS4MessageProperties(workflowVariables);
        if (!as4MessageProperties.isEmpty()) {
            properties.put("JentrataMessageProperties",
                    XStreamUtil.getSerializedObject(as4MessageProperties));
        }

        Map<String, String> sslProperties = getSSLProperties(mProps);
        if (!sslProperties.isEmpty()) {
            properties.put("JentrataSSLProperties",
                    XStreamUtil.getSerializedObject(sslProperties));
        }

        return properties;
    }

    /**
     * Resolves CPA content for the partner-management branch. It returns an empty string when no
     * branch applies, which validateConnectorOptions then rejects.
     */
    private String updateCpaPropertiesInPartnerManagement(IBISPropertyHandler workflowVariables, String cpaFilePath) throws VelnonexException {
        String cpaFileContent = "";
        // Defaults to true, so without an explicit false the content is fetched from the
        // repository path.
        boolean isCpaDynamicLookup = workflowVariables.getBoolProperty("ISPartnerProtocol.IsCPALookupDynamic", true);
        // The inline-content shortcut tests unprefixed keys, while the dynamic flag and the later
        // fallback use the ISPartnerProtocol-prefixed keys.
        if (!workflowVariables.containsProperty("IsCPALookupDynamic") &&  workflowVariables.containsProperty("isCpaFileFromFileSystem")
            && workflowVariables.containsProperty("AS4CPAFileContent")) {
            cpaFileContent = workflowVariables.getProperty("AS4CPAFileContent");
        } else if (isCpaDynamicLookup) {
            cpaFileContent = cpaUtils.getCpaRepositoryContent(cpaFilePath);
        } else if (workflowVariables.containsProperty("ISPartnerProtocol.AS4CPAFileContent")) {
            cpaFileContent = workflowVariables.getProperty("ISPartnerProtocol.AS4CPAFileContent");
        }
        return cpaFileContent;
    }

    /**
     * Precedence: inline content when IsCPALookupDynamic is absent but both
     * isCpaFileFromFileSystem and AS4CPAFileContent exist; then a repository lookup when dynamic
     * lookup is on (the default); then inline content; then the file system; then the repository.
     */
    private String getCPAFileContent(ModulePropertyHandler mProps, String cpaFilePath) throws VelnonexException {
        String cpaFileContent;
        boolean isCpaFileFromFileSystem = mProps.getBoolProperty("isCpaFileFromFileSystem", false);
        boolean isCpaDynamicLookup = mProps.getBoolProperty("IsCPALookupDynamic", true);

        if (!mProps.containsProperty("IsCPALookupDynamic") &&  mProps.containsProperty("isCpaFileFromFileSystem")
            && mProps.containsProperty("AS4CPAFileContent")) {
            cpaFileContent = mProps.getProperty("AS4CPAFileContent");
        } else if (isCpaDynamicLookup) {
            cpaFileContent = cpaUtils.getCpaRepositoryContent(cpaFilePath);
        } else if (mProps.containsProperty("AS4CPAFileContent")) {
            cpaFileContent = mProps.getProperty("AS4CPAFileContent");
        } else if (isCpaFileFromFileSystem) {
            cpaFileContent = cpaUtils.getCpaFileSystemContent(cpaFilePath);
        }  else {
            cpaFileContent = cpaUtils.getCpaRepositoryContent(cpaFilePath);
        }
        return cpaFileContent;
    }

    private static boolean checkOutputConnectorAndCpaIdInVariableMapping(boolean isAS4OutputConnector,
            boolean isCPAIdSetInVariableMapping) {
        return isAS4OutputConnector && isCPAIdSetInVariableMapping;
    }

    private static boolean checkNullContent(ModulePropertyHandler mProps) {
        return null != mProps.getProperty("AS4CPAKeyStoreContent") &&  null != mProps.getProperty("AS4CPATrustStoreContent");
    }

    /**
     * Example: with Timeout true and TimeoutInterval 30, this returns 30000; with Timeout false,
     * TimeoutInterval is ignored and the default seconds are converted.
     */
    protected long getConnectorTimeoutInMillis(ModulePropertyHandler mProps) {
        //1. only if use timeout is set the value from the timeout property is applied
        //2. TimeoutInterval is given in seconds
        //3. if no timeout is used the default connector timeout applies
        return TimeUnit.SECONDS.toMillis(
                mProps.getBoolProperty("Timeout") ?
                mProps.getIntProperty("TimeoutInterval", AS4MessageData.SystemConnectorOptions.CONNECTOR_DEFAULT_TIMEOUT_SECS.intValue())
                : AS4MessageData.SystemConnectorOptions.CONNECTOR_DEFAULT_TIMEOUT_SECS.intValue());
    }

    /**
     * isBlank also rejects values that are only whitespace, not just null or empty.
     */
    protected void validateConnectorOptions(String cpaId, String cpaRepoPath, String cpaFileContent) throws VelnonexException {

        //CPA id must not be null or empty
        if (StringUtils.isBlank(cpaId)) {
            throw new VelnonexException("AS4 cpa id must never be null.");
        }

        //path to CPA content in repository must not be null or empty
        if (StringUtils.isBlank(cpaRepoPath)) {
            throw new VelnonexException("AS4 cpa repository file path must never be null.");
        }

        //CPA file content must not be null or empty
        if (StringUtils.isBlank(cpaFileContent)) {
            throw new VelnonexException("AS4 cpa repository file data field must never be null.");
        }

    }

    protected void validatePayload(byte[] payload, Map<String, String> properties) throws VelnonexException {
        if (payload == null) {
            throw new VelnonexException("AS4 input message must never be null.");
        }

        String contentType = properties.get("Content-Type");
        // The XML check applies only to exactly "application/xml"; other content types, or a
        // different spelling of the same type, skip it.
        if ("application/xml".equals(contentType)) {
            if (!XmlUtil.isXmlDocument(new String(payload))) {
                throw new VelnonexException("AS4ConnectorCannotParseXmlPayload");
            }
        }
        Tracer.debugf("Sending message with content length %s", payload.length);
        // Compares the byte count against the limit read from the configuration file on every
        // call, so a changed limit takes effect without a restart.
        if (payload.length > getAS4MemoryLimit()) {
            Tracer.error("AS4 payload size exceeds configured memory limit. This message will not be sent to receiver");
            throw new VelnonexException("AS4LargePayload");
        }
    }

    /**
     * Narrows the agreements to the one cpaId and returns them as XML for the JentrataCPA header.
     * When content is present, it is parsed directly instead of being read from the repository
     * path.
     */
    private String getAndValidateAgreement(String cpaId, String cpaRepoPath, String cpaFileContent) throws VelnonexException {
        if (StringUtils.isBlank(cpaFileContent)) {
            PartnerAgreements agreements = cpaUtils.getCPAs(Lists.newArrayList(cpaId), cpaRepoPath);
            if (agreements.getPartnerAgreements().isEmpty()) {
                throw new VelnonexException("AS4CpaIdNotDefinedInRepositoryFile", cpaId, cpaRepoPath);
            }
            return cpaUtils.agreementToXml(agreements);
        } else {
            PartnerAgreements agreements = cpaUtils.getCPAsFromFileContent(Lists.newArrayList(cpaId), cpaFileContent);
            // Throws only for a non-null, empty list; the error names cpaId and cpaRepoPath even
            // though the content was parsed from text.
            if (agreements != null && agreements.getPartnerAgreements() != null && agreements.getPartnerAgreements().isEmpty()) {
                throw new VelnonexException("AS4CpaIdNotDefinedInRepositoryFile", cpaId, cpaRepoPath);
            }
            return cpaUtils.agreementToXml(agreements);
        }
    }

    /**
     * Maps the "none" default, or an explicit "none", to an empty string so that no compression
     * name is sent.
     */
    private String getCompressionType(ModulePropertyHandler moduleProperties) {
        String type = moduleProperties.getProperty("AS4CompressionType", "none");
        if ("none".equals(type)) {
            type = "";
        }
        return type;
    }

    /**
     * Collects variables whose names start with the prefix and keys them by the text after the
     * last dot. Example: "as4.output.messageproperty.Priority" becomes "Priority", while
     * "as4.output.messageproperty.a.b" becomes "b", and a later name with the same last segment
     * overwrites an earlier one.
     */
    protected Map<String, String> getAS4MessageProperties(IBISPropertyHandler variables) {
        Map<String, String> as4MessageProperties = new HashMap<String, String>();
        List<String> propertyNames = variables.getPropertyNames();
        for (String propertyName : propertyNames) {
            if (propertyName.startsWith("as4.output.messageproperty")) {
                String messagePropertyName = StringUtils.substringAfterLast(propertyName, ".");
                // String.valueOf turns a null value into the text "null" instead of skipping the
                // entry.
                as4MessageProperties.put(messagePropertyName, String.valueOf(variables.get(propertyName).getValue()));
            }
        }
        return as4MessageProperties;
    }

    /**
     * Same extraction as getAS4MessageProperties but for the part-property prefix. Because
     * startsWith needs no trailing dot, a name such as "as4.output.partpropertyX" yields the key
     * "partpropertyX".
     */
    protected Map<String, String> getAS4PartProperties(IBISPropertyHandler variables) {
        Map<String, String> as4PartProperties = new HashMap<String, String>();
        List<String> propertyNames = variables.getPropertyNames();
        for (String propertyName : propertyNames) {
            if (propertyName.startsWith("as4.output.partproperty")) {
                String messagePartName = StringUtils.substringAfterLast(propertyName, ".");
                as4PartProperties.put(messagePartName, String.valueOf(variables.get(propertyName).getValue()));
            }
        }
        return as4PartProperties;
    }

    /**
     * Each of the truststore and keystore settings has two sources. An alias resolved through the
     * password manager is used when the matching auth option equals "aliasText" (ignoring case);
     * otherwise a directly configured store is used.
     */
    private Map<String, String> getSSLProperties(ModulePropertyHandler propertyHandler) {
        Map<String, String> sslProperties = new HashMap<String, String>();
        if(null != propertyHandler) {
            Optional<String> trustStoreAlias = Optional.ofNullable(propertyHandler).map(ph ->ph.getProperty("SSLTruststoreAlias"));
            Optional<String> sslServerOption = Optional.ofNullable(propertyHandler).map(ph ->ph.getProperty("SSLServerAuthOption"));
            // If the alias route is chosen but the lookup returns null, no truststore entry is
            // added and the direct SSLTrustStore property is not tried.
            if(trustStoreAlias.isPresent() && sslServerOption.isPresent() && "aliasText".equalsIgnoreCase(sslServerOption.get())) {
                PasswordManagerData pwdData = ServerComponentRegistry.getInstance().getDataFacade().getConfigurationDataFacade().getPasswordDataFromAlias(trustStoreAlias.get());
                if(pwdData != null) {
                    sslProperties.put("as4.ssl.truststore", pwdData.getTruststore());
                }
            } else if(propertyHandler.containsProperty("SSLTrustStore")) {
                // The empty-string default only matters if the key exists with a null value, since
                // containsProperty has already been checked.
                sslProperties.put("as4.ssl.truststore", propertyHandler.getProperty("SSLTrustStore", ""));
            }

            Optional<String> keyStoreAlias = Optional.ofNullable(propertyHandler).map(ph ->ph.getProperty("SSLKeystoreAlias"));
            Optional<String> sslClientOption = Optional.ofNullable(propertyHandler).map(ph ->ph.getProperty("SSLClientAuthOption"));
            
            // The client-auth side sets the keystore and its password as a pair from the same
            // source, so they never come from different routes.
            if(keyStoreAlias.isPresent() && sslClientOption.isPresent() && "aliasText".equalsIgnoreCase(sslClientOption.get())) {
                PasswordManagerData keyData = ServerComponentRegistry.getInstance().getDataFacade().getConfigurationDataFacade().getPasswordDataFromAlias(keyStoreAlias.get());
                if(keyData != null) {
                    sslProperties.put("as4.ssl.keystore", keyData.getKeystore());
                    sslProperties.put("as4.ssl.keystorepassword", keyData.getKeystorePassword());
                }
            } else if(propertyHandler.containsProperty("SSLKeyStoreClientAuth")) {
                sslProperties.put("as4.ssl.keystore", propertyHandler.getProperty("SSLKeyStoreClientAuth"));
                sslProperties.put("as4.ssl.keystorepassword", propertyHandler.getProperty("SSLKeyStoreClientAuthPassword", ""));
            }
        }
        return sslProperties;
    }

    /**
     * Mutates the handler passed in rather than copying it, adding the message id and CPA id taken
     * from the response headers.
     */
    private IBISPropertyHandler getModulePropertiesFromHeaders(IBISPropertyHandler inputVars, AS4Message message) {

        inputVars.setProperty(new StringProperty("as4.message.id"
                , message.getHeader("JentrataMessageID")));
        inputVars.setProperty(new StringProperty("as4.cpaid"
                , message.getHeader("JentrataCPAId")));

        return inputVars;
    }

    private void assertResponseForFailures(AS4Message responseMessage) throws VelnonexException {

        String messageStatusAsString = responseMessage.getHeader("JentrataMessageStatus");

        // A missing or empty status is logged and treated as success, so the body is still
        // returned.
        if (StringUtil.isNotSet(messageStatusAsString)) {
            Tracer.warn("AS4 message status is not set in response message");
            return;
        }

        // valueOf throws IllegalArgumentException for a status name that is not a constant of
        // MessageStatusType, and execute wraps it as AS4ConnectorError.
        AS4MessageData.MessageStatusType messageStatus =
                AS4MessageData.MessageStatusType.valueOf(messageStatusAsString);
        // Only FAILED and ERROR abort; every other status lets execute continue.
        if (!messageStatus.equals(AS4MessageData.MessageStatusType.FAILED)
                && !messageStatus.equals(AS4MessageData.MessageStatusType.ERROR)) {
            return;
        }

        throw createMessageResponseException(responseMessage);
    }

    /**
     * Prefers the ebMS errors carried by the response. Example: errors E1 ("Bad" with description
     * "x") and E2 ("Other") give the code "E1; E2" and the message "E1 Bad: x;\nE2 Other".
     */
    VelnonexException createMessageResponseException(AS4Message responseMessage) {
        if (!responseMessage.getEbmsErrors().isEmpty()) {
            StringBuilder errorCodeBuilder = new StringBuilder();
            StringBuilder errorMessageBuilder = new StringBuilder();
            for (EbmsError ebmsError : responseMessage.getEbmsErrors()) {
                // Separators are added before every error except the first, judged by whether the
                // code builder is still empty.
                if (errorCodeBuilder.length() != 0) {
                    errorCodeBuilder.append("; ");
                    errorMessageBuilder.append(";\n");
                }

                errorCodeBuilder.append(ebmsError.getErrorCode());
                errorMessageBuilder.append(ebmsError.getErrorCode()).append(" ").append(ebmsError.getShortDescription());
                if (StringUtil.isSet(ebmsError.getDescription())) {
                    errorMessageBuilder.append(": ").append(ebmsError.getDescription());
                }
            }
            return VelnonexException.newInstanceWithUnlocalizedMsg(errorCodeBuilder.toString(), errorMessageBuilder.toString());
        }
        // Without ebMS errors, falls back to a localized key carrying the status description
        // header.
        return new VelnonexException("AS4ConnectorErrorWithMessage"
                , responseMessage.getHeader("JentrataMessageStatusDesc"));
    }

    /**
     * Buffers the whole input stream in memory, because the payload has to be checked for size and
     * XML form before it is sent.
     */
    private byte[] getPayload(InputStream inputMessage) throws VelnonexException {

        FastByteArrayOutputStream out = new FastByteArrayOutputStream();
        try {
            IOUtils.copy(inputMessage, out);
        } catch (IOException e) {
            // The read failure is wrapped with an empty message key, keeping the IOException as
            // the cause.
            throw new VelnonexException("", e);
        }

        return out.toByteArray();
    }

    /**
     * Only resolves the content type, defaulting to application/xml, and traces it; it opens no
     * connection and reports nothing to the caller.
     */
    public void testConnection(IBISPluginPropertyHandler moduleProperties) {

        String contentType = moduleProperties.get("AS4ContentType") != null
                ? (String) moduleProperties.get("AS4ContentType").getValue() : "application/xml";
        Tracer.debug(contentType);
    }

    private ModulePropertyHandler getModulePropertyHandler(InputStream[] propertyMessages) {
        return new ModulePropertyHandler(propertyMessages[0]);
    }

    private IBISPropertyHandler getWorkflowSystemVariables(InputStream[] propertyMessages) {
        return new IBISPropertyHandler(propertyMessages[1]);
    }

    /**
     * Returns the limit in bytes, or 0 when the configuration file cannot be read, because the
     * IOException is logged and memoryLimit keeps its initial value.
     */
    public static long getAS4MemoryLimit() {
        long memoryLimit = 0;
        File configFile = AS4Controller.getConfigFile();
        Properties properties = new Properties();
        try (FileInputStream configStream = new FileInputStream(configFile)) {
            properties.loadFromXML(configStream);
            String configuredMemoryLimit = properties.getProperty("activemq.memoryLimit");
            if (StringUtil.isNotSet(configuredMemoryLimit)) {
                Tracer.error("activemq.memoryLimit.............. " + configFile.getAbsolutePath() + "is not set. So setting to default value "
                        + AS4_ACTIVEMQ_DEFAULT_MEMORY_LIMIT);
                configuredMemoryLimit = AS4_ACTIVEMQ_DEFAULT_MEMORY_LIMIT;
            }
            // the last two characters hold the unit, e.g. "mb"
            String valueString = configuredMemoryLimit.substring(0, configuredMemoryLimit.length() - 2);
            int memoryValue = Integer.parseInt(valueString);
            // Example: "5mb" gives the value 5 and the unit "mb", which is passed upper-cased as
            // "MB", and the result of getValueInKByte is multiplied by 1024.
            String memoryUnit = configuredMemoryLimit.substring(valueString.length(), configuredMemoryLimit.length());
            memoryLimit = FileSizeUtils.getValueInKByte(memoryValue, memoryUnit.toUpperCase()) * 1024L;
        } catch (IOException exception) {
            Tracer.error("Exception while getting AS4 activemq memorylimit", exception);
        }
        Tracer.debug("Configured activemq memory limit is : " + memoryLimit);
        return memoryLimit;
    }
}
