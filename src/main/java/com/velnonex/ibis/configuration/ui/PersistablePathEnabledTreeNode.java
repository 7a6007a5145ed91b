/*
 * Contract for objects that expose one string value through getPersistablePathValue.
 */
package com.velnonex.ibis.configuration.ui;

public interface PersistablePathEnabledTreeNode {

    String getPersistablePathValue();

}
