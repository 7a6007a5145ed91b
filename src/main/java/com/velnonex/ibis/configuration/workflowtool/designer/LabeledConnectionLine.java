package com.velnonex.ibis.configuration.workflowtool.designer;

import com.velnonex.ibis.configuration.workflowtool.designer.generalshapes.ConnectionLineLabel;

/**
 * marker interface for all DrawElements
 * that support a label on a connection line
 */
public interface LabeledConnectionLine extends ConnectionDrawElement {

	/**
	 * Label shown on this connection line.
	 */
	public ConnectionLineLabel getConnectionLineLabel();
}
