package com.velnonex.ibis.configuration.workflowtool.designer;

/**
 * This interface marks ConnectionLines and DrawElements which can be connected with a line.
 * It is required to mark them as a start or source of a ConnectionDrawElement
 */
public interface ConnectableAsSourceDrawElement {

	
}
