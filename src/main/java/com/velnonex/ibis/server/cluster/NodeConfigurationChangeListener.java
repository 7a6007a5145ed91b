/*
 * Marks property change listeners that are meant for NodeConfiguration.
 */
package com.velnonex.ibis.server.cluster;

import java.beans.PropertyChangeListener;

public interface NodeConfigurationChangeListener extends PropertyChangeListener {
}
