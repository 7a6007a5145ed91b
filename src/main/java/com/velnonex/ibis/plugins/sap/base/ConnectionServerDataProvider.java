package com.velnonex.ibis.plugins.sap.base;

import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.StringUtil;
import com.sap.conn.jco.ext.Environment;
import com.sap.conn.jco.ext.ServerDataEventListener;
import com.sap.conn.jco.ext.ServerDataProvider;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

/**
 * This class let you dynamically maintain JCo server configurations on the fly
 * in a Java application. The server configuration contains all gateway,
 * program id and connection information a JCo server needs to register at the
 * backend system.
 * 
 */
public class ConnectionServerDataProvider implements ServerDataProvider {

	private static final IBISTracer TRACER = IBISTracer.getTracer(ConnectionServerDataProvider.class);
	/**
	 * Keyed by a server name, normally the one built by
	 * ConnectionSettings.getConnectionServerName.
	 */
	private final Map<String, Properties> propertiesForServerName = new HashMap<String, Properties>();
	private static final ConnectionServerDataProvider INSTANCE = new ConnectionServerDataProvider();

	/**
	 * Private constructor, register the instance in the JCo runtime environment
	 */
	private ConnectionServerDataProvider() {
		// register this provider in the JCo environment
		if (Environment.isServerDataProviderRegistered() == false) {
			// JCo accepts only one server data provider, hence the check. If another is already
			// registered, servers added here are never handed to JCo, though getInstance still
			// returns this instance.
			Environment.registerServerDataProvider(this);
		} // end if
	}// end method ConnectionServerDataProvider

	/**
	 * Get instance of the <code>ConnectionServerDataProvider</code>.
	 * 
	 * @return instance of this class (is a singleton)
	 */
	public static ConnectionServerDataProvider getInstance() {
		return INSTANCE;
	}// end method getInstance

	/**
	 * Add a new JCo server to properties map. The name of the server to be
	 * registered, the name of the corresponding JCo client destination, and the
	 * connection properties are passed as parameters. If server already exists
	 * with different properties, it is replaced. 
	 * 
	 * @param serverName
	 *            The name of the server to be registered
	 * @param clientDestinationName
	 *            The name of the JCo client destination associated with the
	 *            server
	 * @param propertyHandler
	 *            Instance of <code>IBISPropertyHandler</code> that contains the connection properties
	 */
	public void addServer(String serverName, String clientDestinationName,
			IBISPropertyHandler propertyHandler) {
		TRACER.debug("addServer(serverName=" + serverName + ", clientDestinationName=" + clientDestinationName
				+ ", propertyHandler=...)");
		
		// Values are read straight from the handler, not through ConnectionSettings. The property
		// names here must match the ones ConnectionSettings reads, or the server name and its
		// properties disagree.
		String gatewayHostName = propertyHandler.getProperty("GatewayHostName");
		String gatewayServiceNumber = propertyHandler.getProperty("GatewayServiceNumber");
		String messageServerHostName = propertyHandler.getProperty("MessageServerHostName");
		String messageServerServiceNumber = propertyHandler.getProperty("MessageServerSystemNumber");
		String messageServerGroupName = propertyHandler.getProperty("GroupName");
		String messageServerSystemId = propertyHandler.getProperty("SystemID");
		String logonMode = propertyHandler.getProperty("LogonMode");
		
		String programId = propertyHandler.getProperty("ProgramId");

		Properties properties = new Properties();
		
		// Message-server keys are added only for the exact value GROUP_LOGON. An unset mode or any
		// other mode registers through the gateway keys alone.
		if (StringUtil.isSet(logonMode) && logonMode.equals("GROUP_LOGON")){
			properties.setProperty("jco.server.mshost", messageServerHostName);
			properties.setProperty("jco.server.msserv", messageServerServiceNumber);
			properties.setProperty("jco.server.group", messageServerGroupName);
			properties.setProperty("jco.server.system_id", messageServerSystemId);
		}
		
		// Gateway host, gateway service, program id and repository destination are always set.
		// Properties.setProperty throws NullPointerException if any of them is null. The same
		// holds for the message-server keys in group mode and the SNC name when SNC is on.
		properties.setProperty("jco.server.gwhost", gatewayHostName);
		properties.setProperty("jco.server.gwserv", gatewayServiceNumber);		
		
		properties.setProperty("jco.server.progid", programId);
		// Ties this server to the client destination whose name is passed in. JCo uses that
		// destination for repository lookups.
		properties.setProperty("jco.server.repository_destination", clientDestinationName);
		// Fixed values: one registered connection and a startup delay of 5, whatever the
		// configuration says.
		properties.setProperty("jco.server.connection_count", "1");
		properties.setProperty("jco.server.max_startup_delay", "5");
		
		boolean sncActive = propertyHandler.getBoolProperty("SNC_Active", false);
		String sncName = propertyHandler.getProperty("SNC_Name");
		String sncLibraryPath = propertyHandler.getProperty("SNC_Library_Path");
		// The security level defaults to 3, as in ConnectionSettings. No partner name, certificate
		// or SSO keys are written for servers.
		int sncSecurityLevel = propertyHandler.getIntProperty("SNC_Security_Level", 3);

		if (sncActive) {
			//SNC is active
			properties.setProperty("jco.server.snc_mode", "1");
			properties.setProperty("jco.server.snc_myname", sncName);
			properties.setProperty("jco.server.snc_qop", String.valueOf(sncSecurityLevel));
			if(StringUtil.isSet(sncLibraryPath)) {
				properties.setProperty("jco.server.snc_lib", sncLibraryPath);
			}	
		} else {
			properties.setProperty("jco.server.snc_mode", "0");
		}
		
		// The empty default keeps a missing router out of the properties.
		String sapRouter = propertyHandler.getProperty("SAPRouter", "");
		
		if (StringUtil.isSet(sapRouter)) {
			properties.setProperty("jco.server.saprouter", sapRouter);
		} // fi
		
		
		// Replacing only on a real difference leaves the stored object untouched when addServer is
		// called again with the same settings.
		boolean isUpdated = isPropertiesUpdated(serverName, properties);
		
		if(isUpdated)
		{
			propertiesForServerName.put(serverName, properties);
		}
	}// end method addServer

	
	/**
	 * Checks if properties for server already set or they are updated
	 *
	 */
	private boolean isPropertiesUpdated(String serverName, Properties properties) {
		String sapServerDestinationText = "SAP server destination";

		// Same rules as the destination provider: keys are checked both ways, and values are
		// compared ignoring case.
		if (!propertiesForServerName.containsKey(serverName)) {
			TRACER.debug(sapServerDestinationText + "(" + serverName
					+ ") properties updated - destination not exist");
			return true;
		}

		Properties destinationProperties = propertiesForServerName
				.get(serverName);

		// check for not existing keys
		if (!destinationProperties.keySet().containsAll(properties.keySet())) {
			TRACER.debug(sapServerDestinationText
					+ "("
					+ serverName
					+ ") properties updated - existing destination contains less keys "
					+ destinationProperties.keySet() + " as new "
					+ properties.keySet());
			return true;
		}

		// check for more keys
		if (!properties.keySet().containsAll(destinationProperties.keySet())) {
			TRACER.debug(sapServerDestinationText
					+ "("
					+ serverName
					+ ") properties updated - existing destination contains more keys "
					+ destinationProperties.keySet() + " as new "
					+ properties.keySet());
			return true;
		}

		// Compare properties - values
		Iterator<?> key = properties.keySet().iterator();
		while (key.hasNext()) {
			String keyName = (String) key.next();
			String propValue = properties.getProperty(keyName, "");
			String destinationPropertyValue = destinationProperties
					.getProperty(keyName, "");
			if (!propValue.equalsIgnoreCase(destinationPropertyValue)) {
				TRACER.debug(sapServerDestinationText + "(" + serverName
						+ ") properties updated - property (" + keyName
						+ ") values are not the same destination value "
						+ destinationPropertyValue + " new value " + propValue);
				return true;
			}
		}

		return false;
	}// end isPropertiesUpdated
	

	/**
	 * Removes server 
	 * 
	 * @param serverName
	 *            name of the registered server
	 */
	public void removeServer(String serverName) {
		TRACER.debug("removeServer(serverName=" + serverName + ")");
		propertiesForServerName.remove(serverName);
	}// end method removeServer
	
	/**
	 * Get servers propertes, if server properties is not added throws exception.
	 */
	public Properties getServerProperties(String serverName) {
		// JCo calls this interface method to resolve a server. Unknown names throw a
		// RuntimeException instead of returning null.
		if (propertiesForServerName.containsKey(serverName)){
			return propertiesForServerName.get(serverName);
		} else{
			throw new RuntimeException("JCo server not found: " + serverName);
		}
	}//end getServerProperties
	
	/**
	 * Implementation of interface method, since we don't support events no
	 * implementation necessary
	 * 
	 * @return false
	 */
	@Override
	public boolean supportsEvents() {
		// Returning false means no listener is kept, so changes made here are not signalled to
		// JCo.
		return false;
	} // end method supportsEvents

	/**
	 * Implementation of interface method, since we don't support events no
	 * implementation necessary
	 * 
	 * @param serverDataEventListener
	 *            object that will be informed about registering of server
	 */
	@Override
	public void setServerDataEventListener(ServerDataEventListener serverDataEventListener) {
		// not implemented, because we don't support events
	} // end method setServerDataEventListener

}// end class ConnectionServerDataProvider
