package com.velnonex.ibis.plugins.as4.mediator.api;

/**
 * Simple listener interface providing simple callbacks that will be executed on connection loss and re-establishment.
 *
 *
 */
public interface AS4JmsReconnectListener {

    /**
     * Called on broker disconnect; implementations close or unsubscribe the JMS resources they
     * hold.
     */
    void onConnectionLost();

    /**
     * Called after reconnect; implementations re-create producers or re-register listeners.
     */
    void onConnectionRestored();
}
