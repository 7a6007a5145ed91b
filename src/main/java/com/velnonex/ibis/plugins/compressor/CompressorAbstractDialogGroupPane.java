/*
 * Ties compressor dialog groups to a single shared resource bundle, so a subclass only has to
 * supply the settings methods.
 */
package com.velnonex.ibis.plugins.compressor;

import com.velnonex.ibis.configuration.ui.util.ResourceManager;

/**
 * abstract DialogGroupPanel for compressor wizards
 */
abstract class CompressorAbstractDialogGroupPane extends AbstractDialogGroupPanel {

	public CompressorAbstractDialogGroupPane(String title) {
		super(title);
	}

	@Override
	public ResourceManager getResourceManager() {
		// This is a static field, so it is already available when the superclass constructor
		// translates the title.
		return IBISCompressorUtils.RES;
	}

}
