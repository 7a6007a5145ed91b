/*
 * Contract for running DistributedTasks on the cluster: on every node, on one named node, on an
 * unspecified node, or blocking for a direct result; tasks come from the builder it hands out.
 */
package com.velnonex.ibis.server.cache.distexec;

import com.velnonex.ibis.server.cache.NodeName;

import java.util.List;
import java.util.concurrent.CompletableFuture;

public interface DistributedExecutorService {
    <T> List<CompletableFuture<T>> executeEverywhere(DistributedTask<T> task);
    <T> CompletableFuture<T> execute(NodeName receiver, DistributedTask<T> task);
    <T> T executeDirectly(NodeName receiver, DistributedTask<T> task) throws Exception;
    <T> CompletableFuture<T> execute(DistributedTask<T> task);
    <T> DistributedTaskBuilder<T> createDistributedTaskBuilder(CacheCallable<T> callable);
}
