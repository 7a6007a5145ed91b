/*
 * Converts an IBIS DistributedTask into an Infinispan DistributedTask whose callable is an
 * ISPNDistributedCallable around the IBIS callable. Each call builds a new DefaultExecutorService
 * on the task's cache, with a single-thread executor, only to obtain a task builder from it. A
 * positive timeout is copied to the builder in milliseconds.
 */
package com.velnonex.ibis.server.cache.ispn.distexec;

import com.velnonex.ibis.server.cache.ispn.ISPNCache;
import com.velnonex.ibis.utils.concurrent.NamedThreadFactory;

import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.infinispan.distexec.DefaultExecutorService;
import org.infinispan.distexec.DistributedTask;
import org.infinispan.distexec.DistributedTaskBuilder;

public class ISPNDistributedTaskAdaptor
{
    /**
     * Converts an
     * {@link com.velnonex.ibis.server.cache.distexec.DistributedTask} into an
     * {@link org.infinispan.distexec.DistributedTask} that wraps a
     * {@link ISPNDistributedCallable}.
     * 
     * @param task
     * @return DistributedTask<T>
     */
    public static <T> DistributedTask<T> adapt(
                                               com.velnonex.ibis.server.cache.distexec.DistributedTask<T> task)
    {
        // The cast assumes the task was built for an ISPNCache, as createDistributedTaskBuilder in
        // the executor service does.
        DefaultExecutorService defaultExecutorService = new DefaultExecutorService(
            ((ISPNCache)task.getCache()).getISPNCache(), Executors
                    .newSingleThreadExecutor(new NamedThreadFactory(
                        ISPNDistributedTaskAdaptor.class)), true);
        DistributedTaskBuilder<T> taskBuilder = defaultExecutorService
                .createDistributedTaskBuilder(new ISPNDistributedCallable<Object, T>(task
                        .getCallable()));

        // A zero or negative timeout leaves the builder's timeout unset, so Infinispan's default
        // applies; for example, 5000 becomes a 5000 ms task timeout.
        if (task.getTimeout() > 0)
        {
            taskBuilder.timeout(task.getTimeout(), TimeUnit.MILLISECONDS);
        }
        return taskBuilder.build();
    }
}
