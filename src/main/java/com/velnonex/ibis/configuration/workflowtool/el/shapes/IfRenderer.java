/*
 * Adds nothing to ELDrawElementRenderer, so if elements use its rendering unchanged.
 */
package com.velnonex.ibis.configuration.workflowtool.el.shapes;

public class IfRenderer extends ELDrawElementRenderer {

}
