/*
 * Inherits all rendering from ScopeRenderer and adds no members of its own.
 */
package com.velnonex.ibis.configuration.workflowtool.el.shapes;

public class ForEachRenderer extends ScopeRenderer {

}
