/*
 * Metal tree UI that ignores parameterless completeEditing calls and runs the full form only while
 * a cell editor is set.
 */
package com.velnonex.ibis.configuration.utils.xmltree;

import javax.swing.plaf.metal.MetalTreeUI;

public class XslMetalTreeUI  extends MetalTreeUI {

	@Override
	protected void completeEditing() {
		//intentionally does nothing
	}

	@Override
	protected void completeEditing(boolean messageStop, boolean messageCancel, boolean messageTree) {		
		if (null!=cellEditor) {
			super.completeEditing(messageStop, messageCancel, messageTree);
		}
	}

	
}
