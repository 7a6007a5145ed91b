/*
 * Renderer registry that adds renderers for the trust store and AS2 key store property types on
 * top of the base defaults.
 */
package com.velnonex.ibis.configuration.utils.property.viewer;

import com.velnonex.ibis.utils.property.type.AS2KeyStoreProperty;
import com.velnonex.ibis.utils.property.type.HTTPConnectorTrustStoreProperty;

public class PropertyRendererRegistry extends
		com.velnonex.ibis.configuration.utils.property.renderer.PropertyRendererRegistry {

	@Override
	protected void registerISDefaults() {
		// Base defaults are registered first, then these two entries are added.
		super.registerISDefaults();
		registerRenderer(HTTPConnectorTrustStoreProperty.class, HTTPConnectorTrustStoreViewer.class);
		registerRenderer(AS2KeyStoreProperty.class, AS2KeyStoreViewer.class);
	}

	
}
