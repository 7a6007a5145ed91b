/*
 * Common contract for validation adaptors over draw elements: it exposes the wrapped element and
 * says whether it acts as a node or an edge.
 */
package com.velnonex.ibis.configuration.workflowtool.twf.validation.adaptors;

import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.validation.abstractAdaptors.BaseElementAdaptor;

public interface ProcessObjectAdaptor extends BaseElementAdaptor {

    public DrawElement getAdaptee();

    public boolean isNode();

    public boolean isEdge();

}
