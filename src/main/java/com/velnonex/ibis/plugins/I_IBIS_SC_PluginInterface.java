package com.velnonex.ibis.plugins;

import com.velnonex.ibis.plugins.utils.IBISPluginPropertyHandler;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.property.type.MapProperty;

import java.util.HashMap;

/**
 * Interface that system connector plugins can we used for testing the available system connections
 * of the underlying System
 * 
 *
 */
public interface I_IBIS_SC_PluginInterface extends I_IBISPluginInterface {

	/**
	 * Throws VelnonexException when the system connection cannot be established.
	 */
	public void testConnection(IBISPluginPropertyHandler propertyHandler) throws VelnonexException;

	public String getSystemConnectionIdentifier(String connectorName, String sessionKey, IBISPluginPropertyHandler propertyHandler)
			throws VelnonexException;

	/**
	 * By default there are no server details, and a new empty map is returned on every call.
	 */
	public default HashMap<String, String> getSystemConnectionServerDetails(IBISPluginPropertyHandler propertyHandler)
			throws VelnonexException {
		return new HashMap<String, String>();
	}
	
	/**
	 * By default the linked details are returned unchanged and the placements are ignored.
	 */
	public default HashMap<String, String> updateSystemConnectorResourceSettings(HashMap<String, String> linkedSCDetails, MapProperty linkedSCPlacements) 
			throws VelnonexException {
		return linkedSCDetails;
	}
}
