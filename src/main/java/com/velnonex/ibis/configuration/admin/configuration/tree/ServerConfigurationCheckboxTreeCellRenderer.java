/*
 * Passes a fixed 16x16 leaf image, looked up through the shared image server instance, to the
 * parent compare renderer's constructor; all other behavior is inherited.
 */
package com.velnonex.ibis.configuration.admin.configuration.tree;

import com.velnonex.ibis.configuration.compare.tree.CompareCheckBoxTreeCellRenderer;
import com.velnonex.ibis.configuration.utils.ImageServer;

/**
 * Check-box renderer of the server configuration compare tree used for deployment.
 */
public class ServerConfigurationCheckboxTreeCellRenderer extends CompareCheckBoxTreeCellRenderer {

	public ServerConfigurationCheckboxTreeCellRenderer() {
		super(ImageServer.getInstance().getImageIcon("16x16/colored/leaf_dirconfig_16.png"));
	}
}
