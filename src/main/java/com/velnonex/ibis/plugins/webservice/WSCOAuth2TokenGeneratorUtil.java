/*
 * Gets an OAuth2 access token from the external token generator built from the module properties,
 * and stores it under 'Token'.
 */
package com.velnonex.ibis.plugins.webservice;

import com.velnonex.ibis.configuration.module.wizard.ModulePropertyHandler;
import com.velnonex.ibis.configuration.oauth2.OAuth2ExternalTokenGenerator;
import com.velnonex.ibis.configuration.oauth2.OAuth2ExternalTokenGeneratorFactory;
import com.velnonex.ibis.configuration.oauth2.OAuth2Token;
import com.velnonex.ibis.plugins.utils.IBISPluginPropertyHandler;
import com.velnonex.ibis.utils.VelnonexException;

public class WSCOAuth2TokenGeneratorUtil {

	/**
	 * The module properties are wrapped for the factory, and the token is written back into them
	 * before being returned, so later reads of 'Token' see it.
	 */
	String generateAccessToken(ModulePropertyHandler moduleProperties) throws VelnonexException {

		OAuth2ExternalTokenGenerator oauth2ExternalTokenGenerator =
						new OAuth2ExternalTokenGeneratorFactory(
										new IBISPluginPropertyHandler(moduleProperties)).tokenGenerator();
		OAuth2Token oAuth2Tokens = oauth2ExternalTokenGenerator.generateToken();
		String accessToken = oAuth2Tokens.getAccessToken();
		moduleProperties.setProperty("Token", accessToken);
		return accessToken;
	}
}
