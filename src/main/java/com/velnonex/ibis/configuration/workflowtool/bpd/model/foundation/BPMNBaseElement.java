/*
 * Abstract root for BPMN model elements; it adds no members to ModuleSpecificBaseElement.
 */
package com.velnonex.ibis.configuration.workflowtool.bpd.model.foundation;

import com.velnonex.ibis.configuration.workflowtool.designer.ModuleSpecificBaseElement;

public abstract class BPMNBaseElement extends ModuleSpecificBaseElement {
}
