/*
 * Gives the shared check-box compare renderer the same ImageServer leaf icon the EDI renderers
 * use. Colouring and check-box handling are inherited.
 */
package com.velnonex.ibis.configuration.compare.tree.keymanager;

import com.velnonex.ibis.configuration.compare.tree.CompareCheckBoxTreeCellRenderer;
import com.velnonex.ibis.configuration.utils.ImageServer;

/**
 * Check-box renderer of the key manager compare tree used for deployment.
 */
public class KeyManagerTreeCellRenderer extends CompareCheckBoxTreeCellRenderer {

	public KeyManagerTreeCellRenderer() {
		super(ImageServer.getInstance().getImageIcon("16x16/colored/leaf_sysc_deactive_16.png"));
	}
}
