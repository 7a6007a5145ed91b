package com.velnonex.ibis.configuration.workflowtool.designer;

/**
 * This interface marks a DrawElement which must have no width and height to allow a automatically resize when painted. 
 */
public interface AutomaticallyResizableElement extends DrawElement {
}
