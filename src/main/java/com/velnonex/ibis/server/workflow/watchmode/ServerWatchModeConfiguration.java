/*
 * Converts between a single string and a pair made of a client UID and an optional watch-mode
 * module configuration. build splits the string on an internal delimiter, taking the first part as
 * the client UID and the second, if present, as the configuration (empty otherwise).
 * serializeAsString reverses this, appending the delimiter and the configuration only when the
 * configuration counts as set. The setters are private, so an instance keeps the values it was
 * constructed with.
 */
package com.velnonex.ibis.server.workflow.watchmode;

import com.velnonex.ibis.utils.StringUtil;

import java.util.List;

/**
 * Helper class for getting and setting a client id and a module 
 * configuration for the watch mode functionality on the server
 *
 */
public class ServerWatchModeConfiguration {
	
	public static ServerWatchModeConfiguration build(String watchModeInfoSerializedAsString) {
		//get the reference client ID
		List<String> clientWatchModeInfoParts = StringUtil.explode(DELIMITER, watchModeInfoSerializedAsString);
		String clientUID = clientWatchModeInfoParts.get(0);
		//check if a further module configuration is set
		if (clientWatchModeInfoParts.size() > 1) {
			String moduleConfiguration = clientWatchModeInfoParts.get(1);
			return new ServerWatchModeConfiguration(clientUID, moduleConfiguration);
		}
		return new ServerWatchModeConfiguration(clientUID, "");
	}
	
	/**
	 * serializeAsString writes this same text as a literal, so both must be changed together or
	 * build will no longer split serialized values.
	 */
	private static final String DELIMITER = "@@@ISInternalWatchConfig@@@";
	private String clientUID = "";
	private String watchModeConfiguration = "";
	
	/**
	 * creates a new Configuration for the given client and the watch mode module config-string 
	 * 
	 * @param clientUID - uuid determining the client
	 * @param watchModeConfiguration - config for the watch-mode module
	 */
	public ServerWatchModeConfiguration(String clientUID, String watchModeConfiguration) {
		setClientUID(clientUID);
		setWatchModeConfiguration(watchModeConfiguration);
	}
	
	private void setWatchModeConfiguration(String watchModeConfiguration) {
		this.watchModeConfiguration = watchModeConfiguration;
	}
	
	private void setClientUID(String clientUID) {
		this.clientUID = clientUID;
	}
	
	public String getClientUID() {
		return clientUID;
	}
	
	public String getWatchModeConfiguration() {
		return watchModeConfiguration;
	}
	
	/**
	 * transform the given configuration into a serialized string 
	 * 
	 * @return the client id, followed by the delimiter and the module configuration if one is set
	 */
	public String serializeAsString() {
		if (StringUtil.isSet(getWatchModeConfiguration())) {
			// The delimiter is written only together with a set configuration, so a configuration
			// that is not set serializes to the bare UID, which build reads back with an empty
			// configuration.
			return getClientUID() + "@@@ISInternalWatchConfig@@@" + getWatchModeConfiguration();		
		} else {
			return getClientUID();
		}
	}
}
