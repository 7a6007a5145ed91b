/*
 * Callback that accepts each JMS message a dispatcher routes to it.
 */
package com.velnonex.ibis.plugins.as4.mediator.api;

import javax.jms.Message;

public interface MessageReceiver {
    void receive(Message message);
}
