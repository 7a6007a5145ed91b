/*
 * Fluent builder contract: callable and timeout return the builder for chaining, and build
 * produces the task.
 */
package com.velnonex.ibis.server.cache.distexec;

import java.util.concurrent.TimeUnit;

public interface DistributedTaskBuilder<T> {
    DistributedTaskBuilder<T> callable(CacheCallable<T> callable);
    DistributedTaskBuilder<T> timeout(long timeout, TimeUnit tu);
    DistributedTask<T> build();
}
