/*
 * Supplies the URI used to reach the message broker.
 */
package com.velnonex.ibis.plugins.as4.mediator.jms.brokerurl;

public interface BrokerUrlRetriever {

    String retrieveUri();
}
