/*
 * Switch elements use the inherited element rendering unchanged.
 */
package com.velnonex.ibis.configuration.workflowtool.el.shapes;

public class SwitchRenderer extends ELDrawElementRenderer {
}
