package com.velnonex.ibis.configuration.workflowtool.designer;

/**
 * marker interface for all DrawElements that
 * offer grouping functionality
 */
public interface GroupedDrawElement extends DrawElement {

}
