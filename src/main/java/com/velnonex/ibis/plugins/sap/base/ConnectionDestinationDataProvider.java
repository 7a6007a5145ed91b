package com.velnonex.ibis.plugins.sap.base;

import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.StringUtil;
import com.sap.conn.jco.ext.DestinationDataEventListener;
import com.sap.conn.jco.ext.DestinationDataProvider;
import com.sap.conn.jco.ext.Environment;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

/**
 * This class let you dynamically maintain JCo destinations on the fly in a Java
 * application. Every JCo client uses destinations in order to determine on
 * which backend system a RFC function shall be executed. The destination
 * contains all logon and connection information for the backend system such as
 * hostname, system number, client, user and so on.
 * 
 */
public class ConnectionDestinationDataProvider implements DestinationDataProvider {

	/**
	 * Keyed by a destination name, normally the one built by
	 * ConnectionSettings.getConnectionDestinationName. The synchronized wrapper makes each single
	 * get, put and remove atomic. Steps made of several calls lock on this map explicitly.
	 */
	private static final IBISTracer TRACER = IBISTracer.getTracer(ConnectionDestinationDataProvider.class);
	private final Map<String, Properties> propertiesForDestinationName = Collections.synchronizedMap(new HashMap<String, Properties>());
	/**
	 * Built during class initialization, so the constructor's registration runs the first time the
	 * class is used.
	 */
	private static final ConnectionDestinationDataProvider INSTANCE = new ConnectionDestinationDataProvider();

	/**
	 * Private constructor, register the instance in the JCo runtime environment
	 */
	private ConnectionDestinationDataProvider() {
		// register this provider in the JCo environment
		if (Environment.isDestinationDataProviderRegistered() == false) {
			// JCo accepts only one destination provider, hence the check. If another provider is
			// already registered, this instance is not. getInstance still returns it, but JCo
			// never asks it for the destinations added here.
			Environment.registerDestinationDataProvider(this);
		} // end if
	}// end method ConnectionDestinationDataProvider

	/**
	 * Get instance of the <code>ConnectionDestinationDataProvider</code>.
	 * 
	 * @return instance of this class (is a singleton)
	 */
	public static ConnectionDestinationDataProvider getInstance() {
		return INSTANCE;
	}// end method getInstance

	/**
	 * Add a destination. If destination already exists with different
	 * properties, it is replaced
	 * 
	 * @param serverName
	 *            name of the destination. Note: not always necessary is the
	 *            system name.
	 * @param connectionSettings
	 *            ConnectionSettings object which containe all necessary parameters.
	 */
	public void addDestination(String serverName, ConnectionSettings connectionSettings) {
		TRACER.debug("addDestination(serverName=" + serverName + ", connectionSettings=" + connectionSettings + ")");
		// The lock is held across the comparison and the put, so a concurrent addDestination for
		// the same name cannot slip in between them.
		synchronized (propertiesForDestinationName) {
			Properties properties = new Properties();

			// Properties.setProperty throws NullPointerException on a null value. Client, user,
			// password and language must therefore be set, as must every other value written here
			// without a check.
			properties.setProperty("jco.client.client", connectionSettings.getClientNumber());

			properties.setProperty("jco.client.user", connectionSettings.getUser());
			properties.setProperty("jco.client.passwd", connectionSettings.getPassword());
			properties.setProperty("jco.client.lang", connectionSettings.getLanguage());

			// getLogonMode falls back to DIRECT_LOGON when the mode is unset. Any other value adds
			// neither host keys nor message-server keys.
			if (connectionSettings.getLogonMode().equals(ConnectionSettings.DIRECT_LOGON)) {
				properties.setProperty("jco.client.ashost", connectionSettings.getHostName());
				properties.setProperty("jco.client.sysnr", connectionSettings.getSystemNumber());
			} else if (connectionSettings.getLogonMode().equals(ConnectionSettings.GROUP_LOGON)) {
				properties.setProperty("jco.client.mshost", connectionSettings.getMessageServerHostName());
				properties.setProperty("jco.client.msserv", connectionSettings.getMessageServerSystemNumber());
				properties.setProperty("jco.client.group", connectionSettings.getGroupName());
				properties.setProperty("jco.client.r3name", connectionSettings.getSystemID());
			}//fi

			if (connectionSettings.isUseConnectionPool()) {
				properties.setProperty("jco.destination.pool_capacity", Integer.toString(connectionSettings
						.getMaxNumberOfConnections()));
				// The peak limit is fixed at 10 whatever the pool capacity is. With the default
				// capacity of 10 the two are equal.
				properties.setProperty("jco.destination.peak_limit", "10");
				// Timeout and wait time pass through unchanged as milliseconds, e.g. the defaults
				// 600000 and 30000.
				properties.setProperty("jco.destination.expiration_check_period", Long.toString(connectionSettings
						.getConnectionTimeout()));
				properties.setProperty("jco.destination.max_get_client_time", Long.toString(connectionSettings
						.getMaxWaitTimeForConnection()));
			} // fi
			
			if(connectionSettings.isSNCActive()) {
				//SNC is active
				properties.setProperty("jco.client.snc_mode", "1");
				properties.setProperty("jco.client.snc_myname", connectionSettings.getSNCName());
				properties.setProperty("jco.client.snc_partnername", connectionSettings.getSNCPartnerName());
				properties.setProperty("jco.client.snc_qop", String.valueOf(connectionSettings.getSNCSecurityLevel()));
				// The library path and the certificate are written only when set, so an absent
				// value leaves the key out rather than empty.
				if(StringUtil.isSet(connectionSettings.getSNCLibPath())) {
					properties.setProperty("jco.client.snc_lib", connectionSettings.getSNCLibPath());
				}	
				
				if(StringUtil.isSet(connectionSettings.getSNCX509Certificate())) {
					properties.setProperty("jco.client.x509cert", connectionSettings.getSNCX509Certificate());
				}	
				
				properties.setProperty("jco.client.snc_sso", String.valueOf(connectionSettings.getEnableSNCSSO()));
			} else {
				// snc_mode is always written, as 1 or 0, so switching SNC on or off changes a
				// value and counts as an update.
				properties.setProperty("jco.client.snc_mode", "0");
			}
			
			if (StringUtil.isSet(connectionSettings.getSAPRouter())) {
				properties.setProperty("jco.client.saprouter", connectionSettings.getSAPRouter());
			} // fi
			
			//In order to prevent recreation of destination with the same properties 
			boolean isUpdated = isPropertiesUpdated(serverName, properties);
			
			// When nothing changed, the stored Properties object is kept. Only a real difference
			// replaces it.
			if(isUpdated) {
				propertiesForDestinationName.put(serverName, properties);
			}
			
		}// end synchronized
	}// end method addDestination

	/**
	 * Checks if properties for destination already set or they are updated
	 *
	 */
	private boolean isPropertiesUpdated(String serverName, Properties properties) {
		
		String sapDestinationText = "SAP destination";
		
		// Returns true on any difference: an unknown name, missing or extra keys, or a differing
		// value. Values are compared with equalsIgnoreCase, so a change only in letter case, the
		// password included, keeps the old entry.
		if (!propertiesForDestinationName.containsKey(serverName)){
			TRACER.debug(sapDestinationText + " (" + serverName + ") properties updated - destination not exist");
			return true; 
		}
		
		Properties destinationProperties = propertiesForDestinationName.get(serverName);
		
		//check for not existing keys
		if(!destinationProperties.keySet().containsAll(properties.keySet())) {
			TRACER.debug(sapDestinationText +" (" + serverName + ") properties updated - existing destination contains less keys "
					+ destinationProperties.keySet() + " as new " +  properties.keySet());
			return true;
		}
		
		// check for more keys
		if(!properties.keySet().containsAll(destinationProperties.keySet())) {
			TRACER.debug(sapDestinationText +" (" + serverName + ") properties updated - existing destination contains more keys "
					+ destinationProperties.keySet() + " as new " +  properties.keySet());
			return true;
		}
		
		//comparing properties values
		Iterator<?> key = properties.keySet().iterator();
	    while(key.hasNext()) {
			String keyName = (String) key.next();
			String propValue = properties.getProperty(keyName, "");
			String destinationPropertyValue = destinationProperties.getProperty(keyName, "");
			if (!propValue.equalsIgnoreCase(destinationPropertyValue)){
				TRACER.debug(sapDestinationText +" (" + serverName + ") properties updated - property (" + keyName + ") values are not the same destination value "
						+ destinationPropertyValue + " new value " + propValue);
				return true;
			}
	    }
		
		return false;
	}//end isPropertiesUpdated

	
	/**
	 * Removes destination 
	 * 
	 * @param serverName
	 *            name of the destination. Note: not always necessary is the
	 *            system name.
	 */
	public void removeDestination(String serverName) {
		TRACER.debug("removeDestination(serverName=" + serverName + ")");
		// This runs outside the explicit lock, but the synchronized map still makes the single
		// remove atomic. An unknown name is ignored.
		propertiesForDestinationName.remove(serverName);
	}// end method removeDestination
	
	/**
	 * Get desinations propertes, if destination is not added throws exception.
	 */
	public Properties getDestinationProperties(String destinationName) {
		// JCo calls this interface method to resolve a destination. Unknown names throw a
		// RuntimeException instead of returning null.
		if (propertiesForDestinationName.containsKey(destinationName)){
			return propertiesForDestinationName.get(destinationName);
		} else{
			throw new RuntimeException("JCo destination not found: " + destinationName);
		}
	}//end getDestinationProperties
	
	
	/**
	 * Implementation of interface method, since we don't support events not
	 * implemented
	 * 
	 * @return false
	 */
	@Override
	public boolean supportsEvents() {
		// Returning false means no listener is kept, so replacements and removals made here are
		// not signalled to JCo.
		return false;
	} // end method supportsEvents

	/**
	 * Implementation of interface method, since we don't support events not
	 * implemented
	 * 
	 * @param eventListener
	 */
	@Override
	public void setDestinationDataEventListener(DestinationDataEventListener eventListener) {
		// since we don't support events not implemented
	} // end method setDestinationDataEventListener

}// end class ConnectionDestinationDataProvider
