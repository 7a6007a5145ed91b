/*
 * Gives the shared check-box compare renderer the leaf icon loaded through ImageServer, the same
 * icon EDITreeNodeRenderer uses. All painting is inherited.
 */
package com.velnonex.ibis.configuration.compare.tree.edi;

import com.velnonex.ibis.configuration.compare.tree.CompareCheckBoxTreeCellRenderer;
import com.velnonex.ibis.configuration.utils.ImageServer;

/**
 * Check-box renderer of the EDI rule compare tree used for deployment.
 */
public class EDITreeNodeCheckboxRenderer extends CompareCheckBoxTreeCellRenderer {

	public EDITreeNodeCheckboxRenderer() {
		super(ImageServer.getInstance().getImageIcon("16x16/colored/leaf_sysc_deactive_16.png"));
	}
}
