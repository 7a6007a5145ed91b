/*
 * Marker interface for draw elements that can be linked with a schema.
 */
package com.velnonex.ibis.configuration.workflowtool.bpd.shapes;

import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;

public interface LinkableWithSchemaDrawElement extends DrawElement {
}
