/*
 * Extends the ActiveMQ JNDI context factory so environment keys starting with "tempQueue." also
 * bind temporary queues, using the key's suffix as the JNDI name and the value as the queue name.
 */
package com.velnonex.ibis.plugins.jms.jndi;

import java.util.Hashtable;
import java.util.Map;

import org.apache.activemq.command.ActiveMQTempQueue;
import org.apache.activemq.jndi.ActiveMQInitialContextFactory;

/**Supports the <tt>tempQueue.FOO</tt> parameter used for temporarily
 * used queues.
 */
public class ActiveMQInitialContextFactoryWithTempQueueSupport extends ActiveMQInitialContextFactory {
    private static final String TEMP_QUEUE_PREFIX = "tempQueue.";

    @SuppressWarnings({ "unchecked", "rawtypes" })
    @Override
    protected void createQueues(final Map<String, Object> data, final Hashtable environment) {
        // The parent fills data first, so a temporary queue with the same JNDI name replaces the
        // regular one.
        super.createQueues(data, environment);

        for (final Object o : environment.entrySet()) {
            final Map.Entry entry = (Map.Entry) o;
            final String key = entry.getKey().toString();
            if (key.startsWith(TEMP_QUEUE_PREFIX)) {
                // For example, "tempQueue.FOO" binds under "FOO".
                final String jndiName = key.substring(TEMP_QUEUE_PREFIX.length());
                data.put(jndiName, new ActiveMQTempQueue(entry.getValue().toString()));
            }
        }
    }
}
