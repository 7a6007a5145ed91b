/*
 * Callback interface for receiving IBISNodeChangeEvent notifications.
 */
package com.velnonex.ibis.server.repository;

import java.util.EventListener;

public interface IBISNodeChangeListener extends EventListener {

    void nodeChanged(IBISNodeChangeEvent obj);
}
