/*
 * Starts an embedded Qpid broker from a JSON configuration written to a temporary directory, finds
 * the port it bound, and publishes two messages through RabbitMQConnector. A plain RabbitMQ client
 * then takes them from the queue to check their order. A last run with a bad password must fail.
 * The broker is shut down in finally, so a failing assertion does not leave it running.
 */
package com.velnonex.ibis.plugins.rabbitmq;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;
import com.velnonex.ibis.plugins.EngineRun;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.VelnonexException;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.qpid.server.SystemLauncher;
import org.apache.qpid.server.SystemLauncherListener;
import org.apache.qpid.server.model.SystemConfig;
import org.apache.qpid.server.model.Broker;
import org.apache.qpid.server.model.Port;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RabbitMQConnectorTest {

	/** An in-memory AMQP 0-9-1 broker on 127.0.0.1 (Apache Qpid Broker-J), user guest/guest. */
	private static final String BROKER = "{\"name\":\"broker\",\"modelVersion\":\"9.0\",\"context\":{\"queue.behaviourOnUnknownDeclareArgument\":\"IGNORE\"},"
			+ "\"authenticationproviders\":[{\"name\":\"plain\",\"type\":\"Plain\",\"secureOnlyMechanisms\":[],\"users\":[{\"name\":\"guest\",\"password\":\"guest\",\"type\":\"managed\"}]}],"
			+ "\"ports\":[{\"name\":\"AMQP\",\"port\":\"0\",\"bindingAddress\":\"127.0.0.1\",\"authenticationProvider\":\"plain\",\"protocols\":[\"AMQP_0_9_1\"],"
			+ "\"virtualhostaliases\":[{\"name\":\"defaultAlias\",\"type\":\"defaultAlias\"},{\"name\":\"nameAlias\",\"type\":\"nameAlias\"}]}],"
			+ "\"virtualhostnodes\":[{\"name\":\"default\",\"type\":\"Memory\",\"defaultVirtualHostNode\":\"true\",\"virtualHostInitialConfiguration\":\"{\\\"type\\\":\\\"Memory\\\"}\"}]}";

	/** Publishes two messages to a queue of a local AMQP broker; they arrive in order. */
	@Test
	void publishesToAQueue(@TempDir Path dir) throws Exception {
		Path config = Files.writeString(dir.resolve("broker.json"), BROKER);
		// The listener stores the SystemConfig when the container resolves. It is read after
		// startup returns to reach the Broker model and its ports.
		AtomicReference<SystemConfig<?>> system = new AtomicReference<>();
		SystemLauncher launcher = new SystemLauncher(new SystemLauncherListener.DefaultSystemLauncherListener() {
			@Override
			public void onContainerResolve(SystemConfig<?> systemConfig) {
				system.set(systemConfig);
			}
		});
		// qpid.work_dir puts the broker's working files into the temporary directory.
		launcher.startup(Map.of("type", "Memory", "initialConfigurationLocation", config.toUri().toString(),
				"startupLoggedToSystemOut", false, "qpid.work_dir", dir.toString()));
		try {
			// Only one port is configured, so the first bound port is the AMQP one.
			int port = ((Broker<?>) system.get().getContainer(Broker.class)).getPorts().stream()
					.mapToInt(p -> ((Port<?>) p).getBoundPort()).findFirst().getAsInt();
			IBISPropertyHandler ph = new IBISPropertyHandler();
			ph.setProperty("URL", "127.0.0.1");
			ph.setProperty("Port", String.valueOf(port));
			ph.setProperty("Login", "guest");
			ph.setProperty("Password", "guest");
			ph.setProperty("Queue", "orders");
			// Keeping the queue matters because a separate connection reads the messages after the
			// connector's runs have ended.
			ph.setProperty("QueueAutoDelete", "false");
			ph.setProperty("OutputConnector", true);
			EngineRun.run(RabbitMQConnector.class, ph, "one".getBytes(StandardCharsets.UTF_8));
			EngineRun.run(RabbitMQConnector.class, ph, "two".getBytes(StandardCharsets.UTF_8));

			// No credentials are set, so the client uses its default guest login, which the broker
			// configuration defines.
			ConnectionFactory factory = new ConnectionFactory();
			factory.setHost("127.0.0.1");
			factory.setPort(port);
			try (Connection c = factory.newConnection(); Channel channel = c.createChannel()) {
				// basicGet with autoAck set removes each message as it is read, so the second call
				// gets the next one. An empty queue would give null here and the call would fail.
				assertEquals("one", new String(channel.basicGet("orders", true).getBody(), StandardCharsets.UTF_8));
				assertEquals("two", new String(channel.basicGet("orders", true).getBody(), StandardCharsets.UTF_8));
			}

			ph.setProperty("Password", "wrong");
			assertThrows(VelnonexException.class,
					() -> EngineRun.run(RabbitMQConnector.class, ph, "three".getBytes(StandardCharsets.UTF_8)));
		} finally {
			launcher.shutdown();
		}
	}
}
