/*
 * Static helpers that read, list, store and remove application profiles, each delegating to the
 * configuration data facade reached through the server component registry; the class holds no
 * state of its own.
 */
package com.velnonex.ibis.server.data.applicationprofiles;

import com.velnonex.ibis.server.ServerComponentRegistry;

import java.util.List;

public final class ApplicationProfilesUtil {
	
	public static String getApplicationProfileContent(String applicationProfileName){
		// The facade is looked up anew on every call, so whichever instance the registry holds at
		// that moment is used.
		return ServerComponentRegistry.getInstance().getDataFacade().getConfigurationDataFacade().getApplicationProfile(applicationProfileName);
	}
	
	public static List<String> getApplicationProfileNames(){
		return ServerComponentRegistry.getInstance().getDataFacade().getConfigurationDataFacade().getApplicationProfileNames();
	}

	public static void setApplicationProfileContent(String profileName, String profileContent) {
		ServerComponentRegistry.getInstance().getDataFacade().getConfigurationDataFacade().setApplicationProfileConfigXMLString(profileName, profileContent);
	}

	public static void deleteApplicationProfile(String profileName) {
		ServerComponentRegistry.getInstance().getDataFacade().getConfigurationDataFacade().removeApplicationProfile(profileName);
	}

}
