/*
 * Adds nothing to ELDrawElementRenderer, so flow elements use its rendering unchanged.
 */
package com.velnonex.ibis.configuration.workflowtool.el.shapes;

public class FlowRenderer extends ELDrawElementRenderer {

}
