/*
 * Boolean editor turned into a viewer by disabling its custom editor component at construction.
 */
package com.velnonex.ibis.configuration.utils.property.viewer;

import com.velnonex.ibis.configuration.utils.property.editor.BooleanEditor;

public class BooleanViewer extends BooleanEditor {

	public BooleanViewer() {
		getCustomEditor().setEnabled(false);
	}

}
