package com.velnonex.ibis.plugins.tcpipsocketconnector;

import com.velnonex.ibis.plugins.I_IBIS_SC_PluginInterface;
import com.velnonex.ibis.plugins.utils.IBISPluginPropertyHandler;
import com.velnonex.ibis.server.data.WorkflowModuleData;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.VelnonexException;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;

public class TCPIPSocketConnector implements I_IBIS_SC_PluginInterface {

	/** Start bytes for HL7 messages. */
	public static final String HL7_START_BYTE = "0x0b";

	/** Stop bytes for HL7 messages. */
	public static final String HL7_STOP_BYTES = "0x1c0x0d";

	private TCPIPSocketConnector_impl impl = null;

	public TCPIPSocketConnector() {
		// This instance's impl handles execute. The test and identifier calls create a fresh impl
		// instead, so they do not use this one's state.
		this.impl = new TCPIPSocketConnector_impl();
	}

	@Override
	public void execute(InputStream[] aInputMessages,
			InputStream[] aPropertyMessages, OutputStream[] aOutputMessages,
			OutputStream[] aPropertyOutputMessages) throws VelnonexException {
		this.impl.execute(aInputMessages, aPropertyMessages, aOutputMessages,
				aPropertyOutputMessages);
	}

	@Override
	public void testConnection(IBISPluginPropertyHandler propertyhandler)
			throws VelnonexException {
		TCPIPSocketConnector_impl pluginInstance = new TCPIPSocketConnector_impl();
		pluginInstance.testConnection(propertyhandler);
	}

	@Override
	public String getSystemConnectionIdentifier(String moduleId,
			String moduleName, IBISPluginPropertyHandler propertyHandler)
			throws VelnonexException {
		TCPIPSocketConnector_impl pluginInstance = new TCPIPSocketConnector_impl();
		return pluginInstance.getSystemConnectionIdentifier(moduleId,
				propertyHandler);
	}

	/**
	 * The host is included only if it is set and not empty, so the map can be empty.
	 */
	@Override
	public HashMap<String, String> getSystemConnectionServerDetails(
			IBISPluginPropertyHandler propertyHandler) throws VelnonexException {
		// put server details into the hashmap (optional)
		HashMap<String, String> connectorDetails = new HashMap<String, String>();
		String serverName = propertyHandler.getProperty(Options.HOST);
		if (serverName != null && !"".equals(serverName)) {
			connectorDetails.put("serverUrl", serverName);
		}
		return connectorDetails;
	}

	public void startServerSocket(WorkflowModuleData moduleData,
			IBISPropertyHandler propertyHandler, String workflowName)
			throws VelnonexException {
		// The server-socket and worker calls go to static methods on TCPIPSocketConnector_impl, so
		// they act on state that all connector instances share.
		TCPIPSocketConnector_impl.startServerSocket(moduleData, propertyHandler,
				workflowName);
	}

	public void registerModuleInMaintenanceMode(WorkflowModuleData moduleData,
			IBISPropertyHandler propertyHandler, String workflowName)
			throws VelnonexException {
		TCPIPSocketConnector_impl.registerModuleInMaintenanceMode(moduleData,
				propertyHandler, workflowName);
	}

	public void stopServerSocket(String moduleName) throws VelnonexException {
		TCPIPSocketConnector_impl.stopServerSocket(moduleName);
	}

	public void startWorkers() {
		TCPIPSocketConnector_impl.startWorkers();
	}

	public void stopWorkers() {
		TCPIPSocketConnector_impl.stopWorkers();
	}

	public void startAllServerSockets() {
		TCPIPSocketConnector_impl.startAllServerSockets();
	}

	public void stopAllServerSockets() {
		TCPIPSocketConnector_impl.stopAllServerSockets();
	}

	/**
	 * Properties for this connector.
	 */
	public static final class Options {
		/** Host name of the server or "0.0.0.0" for all. */
		public static final String HOST = "Host";
		/** Port under which the server can be reached. */
		public static final String PORT = "Port";
		/** Determines whether Start Stop Bytes should be used. */
		public static final String START_STOP_CONFIGURED = "StartStopBytesConfigured";
		/** Start byte sequence to choose the TCP packages to read. */
		public static final String START_BYTES = "StartBytes";
		/** Stop byte sequence to choose the TCP packages to read. */
		public static final String STOP_BYTES = "StopBytes";
	}

	/**
	 * Default values for properties of this connector.
	 */
	public static final class Defaults {
		/** Default host name. */
		public static final String HOST = "0.0.0.0";
		/** Default port. */
		public static final int PORT = 60000;
		/** Default start bytes. Starting HL7. */
		public static final String START_BYTES = HL7_START_BYTE;
		/** Default stop bytes. Ending HL7. */
		public static final String STOP_BYTES = HL7_STOP_BYTES;
	}

}
