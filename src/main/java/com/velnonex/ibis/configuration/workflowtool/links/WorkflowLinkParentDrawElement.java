/*
 * Extends CompoundDrawElement without adding any members, serving as a marker type.
 */
package com.velnonex.ibis.configuration.workflowtool.links;

import com.velnonex.ibis.configuration.workflowtool.designer.CompoundDrawElement;

public interface WorkflowLinkParentDrawElement extends CompoundDrawElement {

}
