/*
 * Runs an LDAP request as one step of a plugin pipeline and keeps paging state between runs.
 * execute parses the single XML input and builds a model from the first property stream. It first
 * copies in the next-page value stored in the second property stream. LDAPProcessor turns the
 * input and model into a result document, which goes to the first output. The next-page value is
 * then stored for the next call, or cleared. The other methods use a property handler to derive a
 * connection identifier, server details, a connection test and the trust-store keys.
 */
package com.velnonex.ibis.plugins.ldap;

import com.velnonex.ibis.plugins.IBISBaseConnector;
import com.velnonex.ibis.plugins.I_IBIS_KeymanagerInterface;
import com.velnonex.ibis.plugins.I_IBIS_SC_PluginInterface;
import com.velnonex.ibis.plugins.ldap.core.LDAPProcessor;
import com.velnonex.ibis.plugins.ldap.core.model.LDAPConnectorModel;
import com.velnonex.ibis.plugins.utils.IBISPluginPropertyHandler;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.ServerConfiguration;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.XmlUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.dom4j.Document;

/**
 * 3rd level (Medium-System-Connector) connector to trigger an LDAP service.
 */
public class IBISLDAPConnector implements I_IBIS_SC_PluginInterface, I_IBIS_KeymanagerInterface {

    //CHECKSTYLE:OFF
    /** Property to get the SSL trust store path / key alias **/
    private static final String SSL_TRUST_STORE_KEY = "SSLKeystore";
    //CHECKSTYLE:ON

    private static final IBISTracer Tracer = IBISTracer.getTracer(IBISLDAPConnector.class);

    /**
     * Put in front of either the server host name or the module id to form the connection
     * identifier.
     */
    private static final String IDENTIFIER_PREFIX = "LDAP_";

    private static final String CONTEXT_PROVIDER_URL = "ContextProviderUrl";

    /**
     * Read from the second property stream and written back to propertyOutputs[1], so a marker set
     * by one run reaches the next run.
     */
    private static final String LDAPCONNECTOR_CONFIG_NEXT_PAGE = "LDAPConnector.config.nextPage";

    public IBISLDAPConnector() {
        // do nothing
    }

    //CHECKSTYLE:OFF
    public void execute(InputStream[] houseInputs, InputStream[] houseProperties,
            OutputStream[] houseOutputs, OutputStream[] propertyOutputs) throws VelnonexException {

        // The null and empty checks run before the length check, so an empty array reports
        // MissingInputMessage rather than OnlyOneInputMessageSupported.
        if (houseInputs == null || houseInputs.length == 0 || houseInputs[0] == null) {
            throw new VelnonexException("MissingInputMessage");
        }

        if (houseInputs.length != 1) {
            throw new VelnonexException("OnlyOneInputMessageSupported");
        }
        if (houseProperties == null || houseProperties.length == 0 || houseProperties[0] == null) {
            throw new VelnonexException("MissingPropertyMessage");
        }
        if (houseOutputs == null || houseOutputs.length == 0 || houseOutputs[0] == null) {
            throw new VelnonexException("MissingOutputMessage");
        }

        Document inputDoc = null;
        LDAPConnectorModel model = null;
        IBISPropertyHandler outHandler = null;
        Document result = null;
        try {
            inputDoc = XmlUtil.getDocument(houseInputs[0]);
            LDAPProcessor processor = new LDAPProcessor();
            // pHandler holds the configuration from the first property stream, while outHandler
            // wraps the second stream, whose next-page value is read here and rewritten at the
            // end.
            IBISPropertyHandler pHandler = new IBISPropertyHandler(houseProperties[0]);
            outHandler = new IBISPropertyHandler(houseProperties[1]);
            // The marker saved by the previous run is placed into the configuration before the
            // model is built, so the model can continue where the last request stopped.
            pHandler.setProperty(LDAPCONNECTOR_CONFIG_NEXT_PAGE, outHandler
                    .getProperty(LDAPCONNECTOR_CONFIG_NEXT_PAGE));
            model = new LDAPConnectorModel(pHandler);
            result = processor.process(inputDoc, model);
        } catch (Exception e) {
            Tracer.error("Error while executing LDAP request!", e);
            // A failed request drops the stored marker, so the next run does not resume from a
            // page of a failed sequence.
            if (outHandler != null && outHandler.containsProperty(LDAPCONNECTOR_CONFIG_NEXT_PAGE)) {
                outHandler.removeProperty(LDAPCONNECTOR_CONFIG_NEXT_PAGE);
            }
            throw new VelnonexException("InternalPluginError", e, "LDAP Connector");
        }

        if (Tracer.isDebugEnabled()) {
            Tracer.debug("execute(): response doc=\n" + XmlUtil.serializePretty(result));
        }

        try {
            // The document is serialized as compact UTF-8 text, and the text is then converted to
            // bytes in the server encoding.
            houseOutputs[0].write(XmlUtil.serializeCompactUTF8(result).getBytes(
                    ServerConfiguration.getServerEncoding()));
        } catch (IOException e) {
            Tracer.error("Error while writing LDAP response!", e);
            throw new VelnonexException("Error writing LDAP response!", e);
        }

        try {
            // This runs only once the response has been written: a next-page value from the model
            // is kept for the next run, otherwise any old value is removed so the next run starts
            // from the first page.
            if (model != null && model.getPropertyNextPage() != null) {
                String val = model.getPropertyNextPage();
                outHandler.setProperty(LDAPCONNECTOR_CONFIG_NEXT_PAGE, val);
            } else if (outHandler.containsProperty(LDAPCONNECTOR_CONFIG_NEXT_PAGE)) {
                outHandler.removeProperty(LDAPCONNECTOR_CONFIG_NEXT_PAGE);
            }
            outHandler.save(propertyOutputs[1]);
        } catch (Exception e) {
            Tracer.error("Error while writing LDAP response!", e);
            throw new VelnonexException("Error writing LDAP response!", e);
        }

    }

    //CHECKSTYLE:ON

    public String getSystemConnectionIdentifier(String moduleId, String moduleName,
            IBISPluginPropertyHandler propertyHandler) throws VelnonexException {
        // The host name from the context provider URL wins when that URL is set, giving LDAP_ plus
        // that host name; otherwise a module id of 7 yields "LDAP_7".
        final LDAPConnectorModel model = new LDAPConnectorModel(propertyHandler);
        final String serverName = model.getContextProviderURL();
        String identifier = IDENTIFIER_PREFIX + moduleId;
        if (StringUtil.isSet(serverName)) {
            identifier = IDENTIFIER_PREFIX + IBISBaseConnector.getHostName(serverName);
        }
        if (Tracer.isDebugEnabled()) {
            Tracer.debug("getSystemConnectionIdentifier(): identifier=" + identifier);
        }
        return identifier;
    }

    /** {@inheritDoc} */
    public HashMap<String, String> getSystemConnectionServerDetails(
            IBISPluginPropertyHandler propertyHandler) throws VelnonexException {
        HashMap<String, String> serverDetails = new HashMap<String, String>();
        // Both values come straight from the ContextProviderUrl and Login properties, under the
        // keys serverUrl and userName.
        serverDetails.put("serverUrl", propertyHandler.getProperty(CONTEXT_PROVIDER_URL));
        serverDetails.put("userName", propertyHandler.getProperty("Login"));
        return serverDetails;
    }

    public void testConnection(IBISPluginPropertyHandler propertyHandler) throws VelnonexException {
        final LDAPConnectorModel model = new LDAPConnectorModel(propertyHandler);
        final LDAPProcessor processor = new LDAPProcessor();
        processor.testConnection(model);
    }

    /**
     * Returns either no key or one key: the SSLKeystore entry tied to the context provider URL. It
     * is added only for a non-listener connector whose SSLKeystore property is set and whose
     * SSLServerAuthOption is not aliasText, ignoring case. An unset auth option defaults to "", so
     * it still adds the key.
     */
    public List<Key> getActiveKeys(IBISPluginPropertyHandler ph) {
        Tracer.debug("getActiveKeys:");
        List<Key> keys = new ArrayList<Key>();
        if (!ph.isListenerConnector()) {
            Tracer.debug("getActiveKeys: isListener");
            String trustStoreProperty = ph.getProperty(SSL_TRUST_STORE_KEY, "");
            if (StringUtil.isSet(trustStoreProperty)) {
                String serverAuthOption = ph.getProperty("SSLServerAuthOption", "");
                if (!serverAuthOption.equalsIgnoreCase("aliasText")) {
                    keys.add(new Key(SSL_TRUST_STORE_KEY, null, ph
                            .getProperty(CONTEXT_PROVIDER_URL)));
                }
            }
        }
        Tracer.debug("getActiveKeys: myKeys.size = " + keys.size());
        return keys;
    }
}
