/*
 * Gives CompareTreeNodeRenderer the leaf icon loaded through ImageServer, the same icon as the EDI
 * check-box renderer. All painting and colouring is inherited.
 */
package com.velnonex.ibis.configuration.compare.tree.edi;

import com.velnonex.ibis.configuration.compare.tree.CompareTreeNodeRenderer;
import com.velnonex.ibis.configuration.utils.ImageServer;

/**
 * Renderer of the EDI rule compare tree: rule leaves in the colour of their compare result.
 */
public class EDITreeNodeRenderer extends CompareTreeNodeRenderer {

	public EDITreeNodeRenderer() {
		super(ImageServer.getInstance().getImageIcon("16x16/colored/leaf_sysc_deactive_16.png"));
	}
}
