package com.velnonex.ibis.plugins.http;

import com.velnonex.ibis.configuration.ui.util.ResourceManager;
import com.velnonex.ibis.plugins.compressor.AbstractDialogGroupPanel;

/**
 * Group panel that provides the resource manager of the HTTP connector.
 */
public abstract class HTTPAbstractDialogGroupPanel
	extends AbstractDialogGroupPanel
	implements HTTPConnectorStatics {

	/**
	 * Every group panel of this connector looks up its texts in the shared HTTP bundle.
	 */
	public HTTPAbstractDialogGroupPanel(String groupTitleKey) {
		super(groupTitleKey);
	}

	public ResourceManager getResourceManager() {
		return RES;
	}

}
