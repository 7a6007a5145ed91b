/*
 * Builds thread names from a process-wide prefix, the identifier given to each factory, and one
 * counter shared by every factory. initialize swaps the prefix for one that carries the node alias
 * read from configuration, and only threads created after that call get the new prefix.
 */
package com.velnonex.ibis.utils.concurrent;

import com.velnonex.ibis.server.ServerComponentRegistry;
import com.velnonex.ibis.server.cache.NodeName;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public class NamedThreadFactory implements ThreadFactory {

    private final String pooledThreadIdentifier;

    private static final String DEFAULT_PREFIX = "IS-";
    private static String prefix = DEFAULT_PREFIX;
    private static final AtomicInteger threads = new AtomicInteger(0);

    public NamedThreadFactory(String identifier){
        this.pooledThreadIdentifier = identifier;
    }

    public NamedThreadFactory(Class<?> clazz){
        this(clazz.getSimpleName());
    }

    @Override
    public Thread newThread(Runnable r) {
        // Numbers come from the static counter, so they rise across all factories rather than per
        // factory; with the default prefix and identifier Worker, the third thread created overall
        // is named IS--Worker3.
        String threadName = createThreadName(pooledThreadIdentifier) + threads.incrementAndGet();
        return new Thread(r, threadName);
    }

    public static String createThreadName(String identifier){
        return prefix + "-" + identifier;
    }

    public static void initialize(NodeName nodeName){
        NamedThreadFactory.prefix = getPrefixForNode(nodeName);
    }

    public static String getPrefixForNode(NodeName nodeName){
        String nodeAlias = ServerComponentRegistry.getInstance().getDataFacade()
                        .getConfigurationDataFacade().getNodeAlias(nodeName.getName());
        return DEFAULT_PREFIX + nodeAlias + "-";
    }
}
