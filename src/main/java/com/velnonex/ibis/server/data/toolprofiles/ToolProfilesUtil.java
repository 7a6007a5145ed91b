/*
 * Moves tool profiles between the request handlers and the configuration data facade, which it
 * reaches through the server component registry. A download reads the profiles as one string and
 * encodes it as UTF-8 bytes. An upload decodes the bytes as UTF-8 and stores the resulting string
 * through the same facade, so both directions use UTF-8.
 */
package com.velnonex.ibis.server.data.toolprofiles;

import com.velnonex.ibis.server.ServerComponentRegistry;
import com.velnonex.ibis.server.datafacade.ConfigurationDataFacade;
import com.velnonex.ibis.server.datafacade.DataFacade;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.StringUtil;

/**
 * Util Class to handle uploaded/downloaded toolprofiles
 */
public final class ToolProfilesUtil {
	
	private static IBISTracer Tracer = IBISTracer.getTracer(ToolProfilesUtil.class);

	// download toolprofiles
	@SuppressWarnings("resource")
	public static byte[] getToolProfileContent() {
		if (Tracer.isDebugEnabled()) {
			Tracer.debug("getToolProfileContent()");
		}
		
		DataFacade facade = ServerComponentRegistry.getInstance().getDataFacade();
		ConfigurationDataFacade dataFacade = facade.getConfigurationDataFacade();
		String content = dataFacade.getToolProfiles();
		if (Tracer.isDebugEnabled()) {
			// This length counts the characters of the string, not the bytes that are returned.
			Tracer.debug("getToolProfileContent()" + ": tool profiles length=" + content.length());
		}
		return StringUtil.getBytesUTF8(content);
	}
	// upload toolprofiles
	@SuppressWarnings("resource")
	public static void setToolProfile(byte[] toolProfileContent) {
		if (Tracer.isDebugEnabled()) {
			Tracer.debug("setToolProfile()");
		}
		
		ConfigurationDataFacade cache = ServerComponentRegistry.getInstance().getDataFacade()
				.getConfigurationDataFacade();
		
		// delegate to datafacade
		cache.setToolProfiles(StringUtil.createStringUTF8(toolProfileContent));
	}
}
