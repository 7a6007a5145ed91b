/*
 * Runs the connector as a platform plugin and answers the platform's connection queries. execute
 * reads module properties from propertyMessages[0] and workflow properties from
 * propertyMessages[1]. It builds a PDMSConfig from the module properties, parses inputMessages[0]
 * as XML and hands both to PDMSConnectorManager.execute. The returned document is written to
 * outputMessages[0] as UTF-8, and the workflow properties are copied unchanged to
 * propertyOutputMessages[1]. makeConfig is the single mapping from the OPTION_* keys to a config,
 * shared by execute, getSystemConnectionIdentifier and testConnection.
 */
package com.velnonex.ibis.plugins.pdms;

import com.velnonex.ibis.plugins.I_IBIS_SC_PluginInterface;
import com.velnonex.ibis.plugins.utils.IBISPluginPropertyHandler;
import com.velnonex.ibis.plugins.utils.IBISPluginStreamUtils;
import com.velnonex.ibis.plugins.utils.IBISPluginXMLUtils;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;

import org.dom4j.Document;

public class PDMSServerPlugin implements
I_IBIS_SC_PluginInterface,
PDMSStatics{

	private static final IBISTracer Tracer = IBISTracer.getTracer(PDMSServerPlugin.class);

	public void execute(InputStream[] inputMessages,
			InputStream[] propertyMessages, OutputStream[] outputMessages,
			OutputStream[] propertyOutputMessages) throws VelnonexException {
		try {
			// Slot 0 carries the module settings that makeConfig reads; slot 1 carries workflow
			// data that is only logged here and then passed through.
			IBISPluginPropertyHandler modulPropertyHandler = new IBISPluginPropertyHandler(propertyMessages[0]);
			IBISPluginPropertyHandler workflowPropertyHandler = new IBISPluginPropertyHandler(propertyMessages[1]);
			String isUser = workflowPropertyHandler.getProperty("ISUserName");

			if (Tracer.isDebugEnabled()) {
				Tracer.debug("LivelinkArchivingConnectorPlugin called ++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++");
				Tracer.debug("ISWorkflowName: "+workflowPropertyHandler.getProperty("ISWorkflowName"));
				Tracer.debug("ISGlobalProcessId: "+workflowPropertyHandler.getProperty("ISGlobalProcessId"));
				Tracer.debug("ISUserName: "+isUser);
			}

			PDMSConfig cfg = makeConfig(modulPropertyHandler);

			Document inputXml = IBISPluginXMLUtils.getDocument(inputMessages[0]);

			Tracer.info("Connector ausf\u00fchren ...");
			Document outputXml = PDMSConnectorManager.execute(cfg, inputXml);
			Tracer.info("Connector ausf\u00fchren ... fertig.");
			// The XML is encoded as UTF-8.
			IBISPluginStreamUtils.readStream(new ByteArrayInputStream(
					outputXml.asXML().getBytes("UTF-8")), outputMessages[0]);

			// copy property file
			IBISPluginStreamUtils.readStream(propertyMessages[1],
					propertyOutputMessages[1], true);

		} catch (Exception e) {
			// Every failure, including a missing array slot, is logged and rethrown as one
			// VelnonexException.
			Tracer.error(e);
			throw new VelnonexException("InternalPluginError", e, "Livelink Connector");
		}

	}

	public String getSystemConnectionIdentifier(String moduleId, String moduleName, IBISPluginPropertyHandler propertyHandler)
	throws VelnonexException {
		// For moduleName "Archive" and moduleId "12" the result starts with "Archive(12) :: ",
		// followed by the config's own text form.
		return moduleName + "("+moduleId+") :: " + makeConfig(propertyHandler).toString();
	}


	public HashMap<String, String> getSystemConnectionServerDetails(IBISPluginPropertyHandler propertyHandler) throws VelnonexException {
		HashMap<String, String> serverDetails = new HashMap<String, String>();
		// Only the host name goes under serverUrl; protocol and port are left out.
		serverDetails.put("serverUrl", propertyHandler.getProperty(OPTION_SERVER));
		serverDetails.put("userName", propertyHandler.getProperty(OPTION_USER));
		return serverDetails;
	}

	public void testConnection(IBISPluginPropertyHandler propertyHandler)
	throws VelnonexException {
		boolean connectionOk = false;
		// Both an exception and a false result from the test end in an VelnonexException.
		try{
			// Any exception from building the config or from the test itself is wrapped, with its
			// message appended to the reason text.
			connectionOk = PDMSConnectorManager.testConnection(makeConfig(propertyHandler));
		}catch (Exception e) {
			throw new VelnonexException("", e, "Livelink connection could not be established. Reason: "
					+ e.getMessage());
		}
		if (!connectionOk) {
			throw new VelnonexException("", "Livelink connection could not be established.");
		}
}

	/**
	 * Builds a new config on each call from the six keys PDMSPanel saves; the port is read as an
	 * int.
	 */
	private PDMSConfig makeConfig(IBISPluginPropertyHandler propertyHandler){
		PDMSConfig cfg = new PDMSConfig();
		cfg.domain = propertyHandler.getProperty(OPTION_DOMAIN);
		cfg.user = propertyHandler.getProperty(OPTION_USER);
		cfg.password = propertyHandler.getProperty(OPTION_PASSWORD);
		cfg.protocol = propertyHandler.getProperty(OPTION_PROTOCOL);
		cfg.server = propertyHandler.getProperty(OPTION_SERVER);
		cfg.port = propertyHandler.getIntProperty(OPTION_PORT);
		return cfg;
	}


}
