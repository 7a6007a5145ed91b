/*
 * Sends and receives JMS text and object messages through a queue of an embedded, non-persistent
 * ActiveMQ broker that each test starts and stops. One helper builds the connector's properties,
 * pointing JNDI at the broker by its vm name. Another polls the input side until a message
 * arrives. Messages sent by separate output runs are read back in send order.
 */
package com.velnonex.ibis.plugins.jms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.velnonex.ibis.plugins.EngineRun;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.VelnonexException;

import java.nio.charset.StandardCharsets;

import org.apache.activemq.broker.BrokerService;
import org.junit.jupiter.api.Test;

class JMSConnectorTest {

	private static IBISPropertyHandler props(boolean output) {
		IBISPropertyHandler ph = new IBISPropertyHandler();
		ph.setProperty("NamingContextFactory", "org.apache.activemq.jndi.ActiveMQInitialContextFactory");
		// create=false makes the vm transport only connect to the broker named jmstest that the
		// test has started, instead of starting one of its own.
		ph.setProperty("ContextProviderUrl", "vm://jmstest?create=false");
		ph.setProperty("ContextUrlPrefixes", "org.jboss.naming");
		ph.setProperty("SecurityManager", "java.naming.rmi.security.manager");
		ph.setProperty("UseSecurityManager", false);
		ph.setProperty("UseQueueOrTopic", "queue");
		ph.setProperty("QueueConnectionFactory", "ConnectionFactory");
		// The dynamicQueues prefix lets ActiveMQ's JNDI context create the queue from its name
		// without configuring it first.
		ph.setProperty("QueueName", "dynamicQueues/orders");
		ph.setProperty("MessageInstance", "TextMessage");
		ph.setProperty("JMSTextEncoding", "UTF-8");
		// The flag picks the side: true sends to the queue, false reads from it.
		ph.setProperty(output ? "OutputConnector" : "InputConnector", true);
		return ph;
	}

	/** Polls as the engine polls an input connector: a run that finds no message yet gives an empty output. */
	private static String receive() throws Exception {
		String text = "";
		// Tries up to 100 runs and stops at the first non-empty text; if nothing arrives the empty
		// string is returned and the caller's assertion fails.
		for (int i = 0; text.isEmpty() && i < 100; i++) {
			text = EngineRun.run(JMSConnector.class, props(false), null).text();
		}
		return text;
	}

	/** Sends two messages to a queue of an embedded broker and receives them in order. */
	@Test
	void sendsAndReceivesThroughAQueue() throws Exception {
		BrokerService broker = new BrokerService();
		// The name must match the one in ContextProviderUrl, or the connector finds no broker.
		broker.setBrokerName("jmstest");
		broker.setPersistent(false);
		broker.setUseJmx(false);
		broker.start();
		try {
			EngineRun.run(JMSConnector.class, props(true), "one".getBytes(StandardCharsets.UTF_8));
			EngineRun.run(JMSConnector.class, props(true), "two".getBytes(StandardCharsets.UTF_8));
			assertEquals("one", receive());
			assertEquals("two", receive());

			IBISPropertyHandler noQueue = props(true);
			// Without QueueName the send is expected to throw a VelnonexException.
			noQueue.remove("QueueName");
			assertThrows(VelnonexException.class,
					() -> EngineRun.run(JMSConnector.class, noQueue, "three".getBytes(StandardCharsets.UTF_8)));
		} finally {
			broker.stop();
		}
	}

	/** An object message is built from the XML of a plain value; a type that is no plain value is refused. */
	@Test
	void objectMessageTakesPlainValuesAndRefusesOtherTypes() throws Exception {
		BrokerService broker = new BrokerService();
		broker.setBrokerName("jmstest");
		broker.setPersistent(false);
		broker.setUseJmx(false);
		broker.start();
		try {
			IBISPropertyHandler objects = props(true);
			objects.setProperty("MessageInstance", "ObjectMessage");
			// The XML form of a plain string is sent as an object message and comes back on the
			// input side as the same XML.
			EngineRun.run(JMSConnector.class, objects, "<string>one</string>".getBytes(StandardCharsets.UTF_8));
			assertEquals("<string>one</string>", receive());

			// An element naming a class that is not a plain value is refused with a
			// VelnonexException.
			assertThrows(VelnonexException.class, () -> EngineRun.run(JMSConnector.class, objects,
					"<com.velnonex.ibis.utils.property.type.StringProperty/>".getBytes(StandardCharsets.UTF_8)));
		} finally {
			broker.stop();
		}
	}

	/** A module without the optional SecurityManager property sends as well. */
	@Test
	void sendsWithoutASecurityManager() throws Exception {
		BrokerService broker = new BrokerService();
		broker.setBrokerName("jmstest");
		broker.setPersistent(false);
		broker.setUseJmx(false);
		broker.start();
		try {
			IBISPropertyHandler noSecurityManager = props(true);
			noSecurityManager.remove("SecurityManager");
			EngineRun.run(JMSConnector.class, noSecurityManager, "one".getBytes(StandardCharsets.UTF_8));
			assertEquals("one", receive());
		} finally {
			broker.stop();
		}
	}
}
