/*
 * Declares a renderer for While shapes that inherits all drawing behaviour unchanged.
 */
package com.velnonex.ibis.configuration.workflowtool.el.shapes;

public class WhileRenderer extends ELDrawElementRenderer{
}
