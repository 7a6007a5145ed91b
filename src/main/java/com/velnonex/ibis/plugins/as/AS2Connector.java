/*
 * Adapts the AS2 connector to the platform's plugin interfaces. Message execution and connection
 * testing go to AS2Connector_impl, and this class answers the platform's metadata queries itself.
 * It maps the ServerName and Login properties onto the serverUrl and userName keys used for
 * system-connection details. It also reports which configured key and certificate properties are
 * active and declares the fifteen AS message variables a module may use. Every execute call goes
 * through the impl instance created in the constructor, while each identifier lookup builds a
 * fresh one.
 */
package com.velnonex.ibis.plugins.as;

import com.velnonex.ibis.plugins.IBISModuleVariableInfo;
import com.velnonex.ibis.plugins.I_IBIS_KeymanagerInterface;
import com.velnonex.ibis.plugins.I_IBIS_ModuleVariablesInfoProvider;
import com.velnonex.ibis.plugins.I_IBIS_SC_PluginInterface;
import com.velnonex.ibis.plugins.utils.IBISPluginPropertyHandler;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.property.type.IBISProperty;
import com.velnonex.ibis.utils.property.type.MapProperty;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class AS2Connector implements I_IBIS_SC_PluginInterface, I_IBIS_KeymanagerInterface, I_IBIS_ModuleVariablesInfoProvider {

	private static final IBISTracer Tracer = IBISTracer.getTracer(AS2Connector.class);

	/**
	 * Option and property names exposed to other classes; within this class only PROP_SERVER_NAME
	 * is read.
	 */
	public static final String MESSAGE_ENCODING = "messageEncoding";
	public static final String RFC5751_MIC_ALG_FORMAT = "RFC5751MicAlgFormat";
	public static final String RFC5751_FORMAT = "RFC5751Format";
	public static final String OPTION_INPUT_THROW_EXCEPTION = "InputListenerThrow";
	public static final String PROP_SERVER_NAME = "ServerName";

	/**
	 * Created once per connector and reused by every execute call on this object.
	 */
	private AS2Connector_impl impl;

	public AS2Connector() {
		impl = new AS2Connector_impl();
	}

    @Override
	public void execute(InputStream[] _as3rdpartyEDI, InputStream[] _as3rdpartyProperties,
			OutputStream[] out, OutputStream[] outProperties) throws VelnonexException {

		// Delegates the whole transfer; this class adds no checks on the stream arrays or their
		// lengths.
		this.impl.execute(_as3rdpartyEDI, _as3rdpartyProperties, out, outProperties);
	}

    @Override
    public void testConnection(IBISPluginPropertyHandler propertyHandler) throws VelnonexException {
        // Static call: testing needs only the property handler, not the shared impl instance.
        AS2Connector_impl.testConnection(propertyHandler);
    }

    @Override
    public String getSystemConnectionIdentifier(String moduleId, String moduleName, IBISPluginPropertyHandler propertyHandler) throws VelnonexException {

    	// A new impl instance is used rather than the field, so identifier lookup does not touch
    	// the instance that execute works with.
    	AS2Connector_impl as2ConnectorImpl = new AS2Connector_impl();
    	return as2ConnectorImpl.getSystemConnectionIdentifier(moduleId, moduleName, propertyHandler);

    }

    @Override
    public HashMap<String, String> getSystemConnectionServerDetails(IBISPluginPropertyHandler propertyHandler) throws VelnonexException {

    	// These keys match the ones written by updateSystemConnectorResourceSettings, so both
    	// paths describe a connection the same way.
    	HashMap<String, String> serverDetails = new HashMap<String, String>();
    	serverDetails.put("serverUrl", propertyHandler.getProperty(PROP_SERVER_NAME));
    	serverDetails.put("userName", propertyHandler.getProperty("Login"));
		return serverDetails;
    }

    @Override
    public HashMap<String, String> updateSystemConnectorResourceSettings(HashMap<String, String> linkedSCDetails,
    		MapProperty resourceSettingsProperty) throws VelnonexException {

    	// Updates the caller's map in place and returns that same map. Only ServerName and Login
    	// are copied; every other setting is traced and ignored. If a name occurs twice, the later
    	// value overwrites the earlier one.
    	List<String> settingsList = resourceSettingsProperty.getPropertyNames();

    	for (int i = 0; i< settingsList.size(); i++) {

			String propertyName = settingsList.get(i);

			IBISProperty property = resourceSettingsProperty.get(propertyName);
			String propertyValue = property.getStringValue();

    		Tracer.debug(i+".)" + "found propertyName=" + propertyName);

			if(PROP_SERVER_NAME.equals(propertyName)) {
				linkedSCDetails.put("serverUrl", propertyValue);
			}
			if("Login".equals(propertyName)) {
				linkedSCDetails.put("userName", propertyValue);
			}
		}
		return linkedSCDetails;
	}

	@Override
	public List<Key> getActiveKeys(IBISPluginPropertyHandler ph) {

        Tracer.debug("getActiveKeys:");

		// A null handler yields an empty list rather than an error.
		List<Key> keys = new ArrayList<Key>();
		if(ph==null)
			return keys;
			// Every connector that is not an output connector, input and medium alike, reports at
			// most the verify certificate and the decrypt keystore with its password property.
			if(ph.isOutputConnector()){

		        Tracer.debug("getActiveKeys: isOutputConnector");

				addKeyForOutputConnectorProperty(ph, keys);
			}
			else{

			    Tracer.debug("getActiveKeys: is (Input/Medium)connector.");

				if(StringUtil.isSet(ph.getProperty("Mime.Verify.X509")))
					keys.add(new I_IBIS_KeymanagerInterface.Key("Mime.Verify.X509", null, null));
				if(StringUtil.isSet(ph.getProperty("Mime.Decrypt.Keystore")))
					keys.add(new I_IBIS_KeymanagerInterface.Key("Mime.Decrypt.Keystore", "Mime.Decrypt.Password", null));
			}

			Tracer.debug("getActiveKeys: return keys.size = " + keys.size());

		return keys;
	}

	/**
	 * Appends entries in a fixed order: the two SSL keystores, then the signing, encryption and
	 * verify entries. The second Key argument names the matching password property, or is null
	 * where there is none. Only the SSL entries carry the ServerName value as third argument. A
	 * property is included only when StringUtil.isSet accepts its value. For example, with just
	 * SSLKeyStore and Mime.Sign.Keystore set, the list becomes [SSLKeyStore, Mime.Sign.Keystore].
	 */
	private static void addKeyForOutputConnectorProperty(IBISPluginPropertyHandler ph, List<Key> keys) {
		if(StringUtil.isSet(ph.getProperty("SSLKeyStore")))
			keys.add(new I_IBIS_KeymanagerInterface.Key("SSLKeyStore", null, ph.getProperty(PROP_SERVER_NAME)));
		if(StringUtil.isSet(ph.getProperty("SSLKeyStoreClientAuth")))
			keys.add(new I_IBIS_KeymanagerInterface.Key("SSLKeyStoreClientAuth", "SSLKeyStoreClientAuthPassword", ph.getProperty(PROP_SERVER_NAME)));
		if(StringUtil.isSet(ph.getProperty("Mime.Sign.Keystore")))
			keys.add(new I_IBIS_KeymanagerInterface.Key("Mime.Sign.Keystore", "Mime.Sign.Password", null));
		if(StringUtil.isSet(ph.getProperty("Mime.Encrypt.X509"))){

		    Tracer.debug("getActiveKeys: add Mime.Encrypt.X509");

			keys.add(new I_IBIS_KeymanagerInterface.Key("Mime.Encrypt.X509", null, null));
		}
		if(StringUtil.isSet(ph.getProperty("Mime.Encrypt.Keystore"))){

            Tracer.debug("getActiveKeys: add Mime.Encrypt.Keystore");

			keys.add(new I_IBIS_KeymanagerInterface.Key("Mime.Encrypt.Keystore", "Mime.Encrypt.Password", null));
		}
		// Mime.Verify.X509 is checked in both branches of getActiveKeys, so output connectors
		// report it too.
		if(StringUtil.isSet(ph.getProperty("Mime.Verify.X509")))
			keys.add(new I_IBIS_KeymanagerInterface.Key("Mime.Verify.X509", null, null));
	}

    // some (common) space for variables to enable module usage
    @Override
    public Set<String> getModuleVariableNames() {

        // Holds the same fifteen names that getModuleVariables describes; keep both methods in
        // step when adding or renaming a variable.
        Set<String> varNames = new HashSet<String>();

        varNames.add("ASMessageID"); // 1
        varNames.add("ASMessageTo");
        varNames.add("ASMessageFrom");
        varNames.add("ASMessageError");
        varNames.add("ASMessageErrorMessage");
        varNames.add("ASMessageFailure"); // 6
        varNames.add("ASMessageFailureMessage");
        varNames.add("ASMessageWarning");
        varNames.add("ASMessageWarningMessage");
        varNames.add("ASMessageDate");
        varNames.add("ASMessageSubject"); // 11
        varNames.add("ASMessageMDNOptions");
        varNames.add("ASMessageMDNTo");
        varNames.add("ASMessageMIC");
        varNames.add("ASMessageMICALG");

        return varNames;
    }

    // describes the module variables together with their usage mode
    @Override
    public List<IBISModuleVariableInfo> getModuleVariables(IBISPropertyHandler moduleProperties) {
        // The list keeps declaration order, unlike the HashSet of names. moduleProperties is never
        // consulted, so every module gets identical definitions.
        List<IBISModuleVariableInfo> varDefs = new ArrayList<IBISModuleVariableInfo>();
        IBISModuleVariableInfo varInfo;

        // Only ASMessageID uses the single-argument constructor, so it gets
        // IBISModuleVariableInfo's default usage mode instead of READ_WRITE.
        varInfo = new IBISModuleVariableInfo("ASMessageID");
        varDefs.add(varInfo);

        varInfo = new IBISModuleVariableInfo("ASMessageTo", IBISModuleVariableInfo.UsageMode.READ_WRITE);
        varDefs.add(varInfo);

        varInfo = new IBISModuleVariableInfo("ASMessageFrom", IBISModuleVariableInfo.UsageMode.READ_WRITE);
        varDefs.add(varInfo);

        varInfo = new IBISModuleVariableInfo("ASMessageError", IBISModuleVariableInfo.UsageMode.READ_WRITE);
        varDefs.add(varInfo);

        varInfo = new IBISModuleVariableInfo("ASMessageErrorMessage", IBISModuleVariableInfo.UsageMode.READ_WRITE);
        varDefs.add(varInfo);

        varInfo = new IBISModuleVariableInfo("ASMessageFailure", IBISModuleVariableInfo.UsageMode.READ_WRITE);
        varDefs.add(varInfo); // 6

        varInfo = new IBISModuleVariableInfo("ASMessageFailureMessage", IBISModuleVariableInfo.UsageMode.READ_WRITE);
        varDefs.add(varInfo);

        varInfo = new IBISModuleVariableInfo("ASMessageWarning", IBISModuleVariableInfo.UsageMode.READ_WRITE);
        varDefs.add(varInfo);

        varInfo = new IBISModuleVariableInfo("ASMessageWarningMessage", IBISModuleVariableInfo.UsageMode.READ_WRITE);
        varDefs.add(varInfo);

        varInfo = new IBISModuleVariableInfo("ASMessageDate", IBISModuleVariableInfo.UsageMode.READ_WRITE);
        varDefs.add(varInfo);

        varInfo = new IBISModuleVariableInfo("ASMessageSubject", IBISModuleVariableInfo.UsageMode.READ_WRITE);
        varDefs.add(varInfo); // 11

        varInfo = new IBISModuleVariableInfo("ASMessageMDNOptions", IBISModuleVariableInfo.UsageMode.READ_WRITE);
        varDefs.add(varInfo);

        varInfo = new IBISModuleVariableInfo("ASMessageMDNTo", IBISModuleVariableInfo.UsageMode.READ_WRITE);
        varDefs.add(varInfo);

        varInfo = new IBISModuleVariableInfo("ASMessageMIC", IBISModuleVariableInfo.UsageMode.READ_WRITE);
        varDefs.add(varInfo);

        varInfo = new IBISModuleVariableInfo("ASMessageMICALG", IBISModuleVariableInfo.UsageMode.READ_WRITE);
        varDefs.add(varInfo);

        return varDefs;
    }

}
