/*
 * Lists the four kinds a tree component can be.
 */
package com.velnonex.ibis.configuration.workflowtool.designer.validation.rpst.tree;

public enum ComponentType {
    TRIVIAL, 
    POLYGON, 
    BOND,
    TRICONNECTED;
}
