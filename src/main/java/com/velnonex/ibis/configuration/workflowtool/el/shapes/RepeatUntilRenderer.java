/*
 * Adds nothing to ELDrawElementRenderer, so repeat-until elements use its rendering unchanged.
 */
package com.velnonex.ibis.configuration.workflowtool.el.shapes;

public class RepeatUntilRenderer extends ELDrawElementRenderer {

}
