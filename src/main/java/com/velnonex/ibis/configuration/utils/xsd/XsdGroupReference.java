/*
 * Declares a group reference that can return the group it points to.
 */
package com.velnonex.ibis.configuration.utils.xsd;

public interface XsdGroupReference extends XsdGroup, XsdReference {

  XsdGroup getTopLevelGroup();

}
