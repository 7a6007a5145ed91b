/*
 * Implements the IBIS distributed executor on Infinispan and chooses between three execution
 * paths. After start on a clustered cache, executeEverywhere and execute(node, task) submit tasks
 * through Infinispan's DefaultExecutorService after converting them with
 * ISPNDistributedTaskAdaptor, while executeDirectly sends over ForkChannelExecutorService and
 * blocks until the result arrives. On a non-clustered cache, start creates neither service, and
 * every call runs the callable synchronously in the calling thread and wraps the outcome in an
 * already completed LocalFuture. Remote submissions switch the thread context class loader and
 * restore it in a finally block. Every public entry point rejects work once the lifecycle reports
 * terminated.
 */
package com.velnonex.ibis.server.cache.ispn.distexec;

import com.velnonex.ibis.server.cache.CacheManager;
import com.velnonex.ibis.server.cache.NodeName;
import com.velnonex.ibis.server.cache.distexec.CacheCallable;
import com.velnonex.ibis.server.cache.distexec.DefaultDistributedTaskBuilder;
import com.velnonex.ibis.server.cache.distexec.DistributedExecutorService;
import com.velnonex.ibis.server.cache.distexec.DistributedTask;
import com.velnonex.ibis.server.cache.distexec.DistributedTaskBuilder;
import com.velnonex.ibis.server.cache.ispn.ISPNCache;
import com.velnonex.ibis.server.lifecyle.Lifecycle;
import com.velnonex.ibis.server.lifecyle.LifecycleStatus;
import com.velnonex.ibis.server.lifecyle.LifecycleSupport;
import com.velnonex.ibis.utils.DeepCopy;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.concurrent.NamedThreadFactory;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.infinispan.distexec.DefaultExecutorService;
import org.infinispan.remoting.transport.jgroups.JGroupsAddress;

/**
 * @param <CV> cache value type
 */
public class ISPNDistributedExecutorService<CV> implements DistributedExecutorService, Lifecycle
{
    private static final IBISTracer Tracer = IBISTracer
            .getTracer(ISPNDistributedExecutorService.class);

    /**
     * Size of the fixed pool handed to DefaultExecutorService for running task parts on this node.
     */
    private static final int LOCAL_TASKS_THREAD_POOL_SIZE = 42;

    // When set, local results are deep-copied to detect non-serializable results.
    public static boolean enableLocalResultDeepCopyForTesting = false;

    private final String name;

    private final ISPNCache<CV> cache;

    /**
     * Null before start and on a non-clustered cache; isNonClusteredCacheEnvironment uses this
     * null as its test.
     */
    private DefaultExecutorService distributedExecutorService;

    /**
     * Created and initialized together with the executor above, so it is null in exactly the same
     * cases.
     */
    private ForkChannelExecutorService forkChannelExecutorService;

    private final LifecycleSupport lifecycleSupport;

    /**
     * @param name
     * @param cache
     */
    public ISPNDistributedExecutorService(String name, ISPNCache<CV> cache)
    {
        this.name = name;
        if (cache == null)
        {
            throw new NullPointerException("cache");
        }
        this.cache = cache;
        // Tracks startup and stop states for getStatus, which every entry point checks before
        // accepting a task.
        this.lifecycleSupport = new LifecycleSupport(this);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public LifecycleStatus getStatus()
    {
        return this.lifecycleSupport.getStatus();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void start()
    {
        this.lifecycleSupport.beginStartup();

        // Only a clustered cache mode gets the remote executors; otherwise both fields stay null
        // and all calls take the local path.
        if (this.cache.getISPNCache().getCacheConfiguration().clustering().cacheMode().isClustered())
        {
            ExecutorService localExecutorService = Executors
                    .newFixedThreadPool(LOCAL_TASKS_THREAD_POOL_SIZE, new NamedThreadFactory(
                            ISPNDistributedExecutorService.class));

            // true hands ownership of the pool to DefaultExecutorService, so shutting it down in
            // stop also ends the pool.
            this.distributedExecutorService = new DefaultExecutorService(this.cache
                    .getISPNCache(), localExecutorService, true);
            // The fork channel name is built from this executor's name, so nodes reach each other
            // only when the executor has the same name on every node.
            this.forkChannelExecutorService = new ForkChannelExecutorService("FC" + this.name,
                this.cache);
            try
            {
                this.forkChannelExecutorService.init();
            }
            catch (Exception e)
            {
                Tracer.error("error initializing ForkChannelExecutorService", e);
                // Startup is aborted with an unchecked exception, and finishStartup is not
                // reached.
                throw new RuntimeException("error initializing ForkChannelExecutorService", e);
            }
        }
        this.lifecycleSupport.finishStartup();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void stop()
    {
        this.lifecycleSupport.beginStop();

        // The null check covers the non-clustered case, and isShutdown avoids shutting down twice.
        if ((this.distributedExecutorService != null) &&
            !this.distributedExecutorService.isShutdown())
        {
            this.distributedExecutorService.shutdown();
        }
        this.lifecycleSupport.finishStop();
    }

    /**
     * Also true before start, so calls made before start run locally.
     */
    private boolean isNonClusteredCacheEnvironment()
    {
        return this.distributedExecutorService == null;
    }

    private static void resetContextClassLoader(ClassLoader ctxtClassLoaderBak)
    {
        // Null means no switch was made, so the current loader is left as it is.
        if (ctxtClassLoaderBak != null)
        {
            Thread.currentThread().setContextClassLoader(ctxtClassLoaderBak);
        }
    }

    /**
     * Keeps the current context loader if it is this module's loader or a direct child of it;
     * otherwise it switches to this module's loader. Returns the previous loader, or null when no
     * switch happened, for resetContextClassLoader.
     */
    private static ClassLoader ensureCorrectContextClassLoaderIsSet()
    {
        ClassLoader ctxtClassLoaderBak = null;
        ClassLoader contextClassLoader = Thread.currentThread().getContextClassLoader();
        if (!contextClassLoader.equals(ISPNDistributedCallable.class.getClassLoader()) &&
            !contextClassLoader.getParent().equals(ISPNDistributedCallable.class.getClassLoader()))
        {
            // switch to this module's class loader; the previous one is returned for restoring
            ctxtClassLoaderBak = contextClassLoader;
            Thread.currentThread().setContextClassLoader(
                ISPNDistributedCallable.class.getClassLoader());
        }
        return ctxtClassLoaderBak;
    }

    /**
     * Creates a new {@link DistributedTaskBuilder}. Useful when having multiple
     * {@link DistributedTask}s for a single {@link CacheCallable}.
     * 
     * @param callable
     * @return DefaultDistributedTaskBuilder
     */
    @Override
    public <T> DistributedTaskBuilder<T> createDistributedTaskBuilder(CacheCallable<T> callable)
    {
        // The builder is bound to this executor's cache, which ISPNDistributedTaskAdaptor later
        // casts to ISPNCache.
        return new DefaultDistributedTaskBuilder<T>(this.cache).callable(callable);
    }

    /**
     * Executes the task on all cluster nodes, or on the local node in a
     * non-clustered environment. The {@link CacheCallable} gets the
     * {@link CacheManager} (which is the Velnonex wrapper) as argument.
     * 
     * @param distributedTask
     * @return List<CompletableFuture<T>>
     */
    @Override
    public <T> List<CompletableFuture<T>> executeEverywhere(DistributedTask<T> distributedTask)
    {
        if (distributedTask == null)
        {
            throw new NullPointerException("distributedTask");
        }
        if (Tracer.isDebugEnabled())
        {
            Tracer.debug("Execute everywhere " + distributedTask);
        }
        if (getStatus().isTerminated())
        {
            throw new RejectedExecutionException("DistributedExecutorService is already terminated");
        }

        if (isNonClusteredCacheEnvironment())
        {
            Tracer.debug("executeEverywhere: we are in a non-clustered environment, "
                    + "executing task on local node");
            // The caller still gets a list, with exactly one already completed future for the
            // local node.
            return Collections.singletonList(executeLocal(distributedTask.getCallable()));
        }

        // wait until the RPC manager members are in sync
        this.cache.waitForCacheRPCManagerMembersSync();
        // The loader switch covers only the submission call, and the finally block restores it
        // even when the submission throws.
        ClassLoader ctxtClassLoaderBak = ensureCorrectContextClassLoaderIsSet();

        List<CompletableFuture<T>> futures;
        try
        {
            // Returns one future per node that the task was sent to.
            futures = this.distributedExecutorService
                    .submitEverywhere(ISPNDistributedTaskAdaptor.adapt(distributedTask));
        }
        finally
        {
            resetContextClassLoader(ctxtClassLoaderBak);
        }
        return futures;
    }

    /**
     * Executes the task on the node with the provided
     * {@link NodeName nodeName}. With Infinispan, the {@link CacheCallable}
     * gets the {@link CacheManager} (which is the Velnonex wrapper) as argument.
     * 
     * @param nodeName
     * @param distributedTask
     * @return CompletableFuture<T>
     */
    @Override
    public <T> CompletableFuture<T> execute(NodeName nodeName,
                                     DistributedTask<T> distributedTask)
        throws IllegalArgumentException
    {
        if (nodeName == null)
        {
            throw new NullPointerException("nodeName");
        }
        if (distributedTask == null)
        {
            throw new NullPointerException("distributedTask");
        }
        if (Tracer.isDebugEnabled())
        {
            Tracer.debug("Execute on node '" + nodeName + "': " + distributedTask);
        }
        if (getStatus().isTerminated())
        {
            throw new RejectedExecutionException("execute: DistributedExecutorService is already terminated");
        }
        if (isNonClusteredCacheEnvironment())
        {
            // Only the local node's name is accepted here, because no other node is reachable.
            if (!nodeName.equals(this.cache.getCacheManager().getNodeName()))
            {
                throw new IllegalArgumentException("Unknown target node " + nodeName);
            }
            Tracer.debug("execute: we are in a non-clustered environment, "
                    + "executing task on local node");
            return executeLocal(distributedTask.getCallable());
        }

        // Null means the name matches no known member.
        JGroupsAddress target = getJGroupsAddress(nodeName);

        if (target == null)
        {
            throw new IllegalArgumentException("Unknown target node " + nodeName);
        }
        if (Tracer.isDebugEnabled())
        {
            Tracer.debug("Execute on node with address '" + target.toString() + "'");
        }

        ClassLoader ctxtClassLoaderBak = ensureCorrectContextClassLoaderIsSet();

        CompletableFuture<T> future;
        try
        {
            // Sent through Infinispan to the single target address; the task's timeout, if
            // positive, is set by the adaptor.
            future = this.distributedExecutorService.submit(target,
                ISPNDistributedTaskAdaptor.adapt(distributedTask));
        }
        finally
        {
            resetContextClassLoader(ctxtClassLoaderBak);
        }
        return future;
    }

    private JGroupsAddress getJGroupsAddress(NodeName nodeName)
    {
        JGroupsAddress target;
        // The local node's address comes from Infinispan's own cache manager; other names are
        // resolved through getNodeAddress, which can return null.
        if (nodeName.equals(this.cache.getCacheManager().getNodeName()))
        {
            target = (JGroupsAddress)this.cache.getCacheManager().getISPNCacheManager().getAddress();
        }
        else
        {
            target = this.cache.getCacheManager().getNodeAddress(nodeName);
        }
        return target;
    }

    @Override
    public <T> T executeDirectly(NodeName nodeName, DistributedTask<T> distributedTask)
        throws Exception
    {
        if (nodeName == null)
        {
            throw new NullPointerException("nodeName");
        }
        if (distributedTask == null)
        {
            throw new NullPointerException("distributedTask");
        }
        if (Tracer.isDebugEnabled())
        {
            Tracer.debug("Execute directly on node '" + nodeName + "': " + distributedTask);
        }
        if (getStatus().isTerminated())
        {
            throw new RejectedExecutionException("executeDirectly: DistributedExecutorService is already terminated");
        }
        if (isNonClusteredCacheEnvironment())
        {
            if (!nodeName.equals(this.cache.getCacheManager().getNodeName()))
            {
                throw new IllegalArgumentException("Unknown target node " + nodeName);
            }
            Tracer.debug("execute: we are in a non-clustered environment, "
                    + "executing task on local node");
            Future<T> tFuture = executeLocal(distributedTask.getCallable());
            // get rethrows a failure of the callable wrapped in an ExecutionException, and unlike
            // the other entry points, this path returns the plain value.
            return tFuture.get();
        }

        JGroupsAddress target = getJGroupsAddress(nodeName);

        if (target == null)
        {
            throw new IllegalArgumentException("Unknown target node " + nodeName);
        }
        if (Tracer.isDebugEnabled())
        {
            Tracer.debug("Execute on node with address '" + target.toString() + "'");
        }

        ClassLoader ctxtClassLoaderBak = ensureCorrectContextClassLoaderIsSet();
        try
        {
            // Blocks until the target replies or the task's timeout expires, and then returns the
            // value itself.
            return this.forkChannelExecutorService.executeDirectly(target, distributedTask);
        }
        finally
        {
            resetContextClassLoader(ctxtClassLoaderBak);
        }
    }

    /**
     * With Infinispan, the {@link CacheCallable} gets the {@link CacheManager}
     * (which is the Velnonex wrapper) as argument.
     * 
     * @param task
     * @return CompletableFuture<T>
     */
    @Override
    public <T> CompletableFuture<T> execute(DistributedTask<T> task)
    {
        if (task == null)
        {
            throw new NullPointerException("distributedTask");
        }
        if (Tracer.isDebugEnabled())
        {
            Tracer.debug("Execute local task: " + task);
        }
        if (getStatus().isTerminated())
        {
            throw new RejectedExecutionException("DistributedExecutorService is already terminated");
        }
        // Always runs on the local node, even when the cache is clustered.
        return executeLocal(task.getCallable());
    }

    /**
     * Runs the callable synchronously, and every Throwable, including Errors, is stored in a
     * failed future instead of being thrown to the caller.
     */
    private <T> CompletableFuture<T> executeLocal(CacheCallable<T> callable)
    {
        CacheManager cm = this.cache.getCacheManager();
        try
        {
            // executed synchronously in the calling thread
            return new LocalFuture<T>(callable.call(cm));
        }
        catch (Throwable t)
        {
            return new LocalFuture<T>(t);
        }
    }

    /**
     * Created already completed, with the value or the throwable also kept in its own fields. Its
     * get methods return those fields directly, optionally as a deep copy, and they never block or
     * time out. join and chained stages see only the state set by complete or
     * completeExceptionally, so the deep copy applies only through get. Cancellation is refused.
     */
    static class LocalFuture<T> extends CompletableFuture<T>
    {
        private final T value;

        private final Throwable throwable;

        public LocalFuture(T value)
        {
            this.value = value;
            this.throwable = null;
            // Completing the inherited state lets join, isCompletedExceptionally and chained
            // stages agree with the overridden get methods.
            complete(value);
        }

        public LocalFuture(Throwable throwable)
        {
            this.throwable = throwable;
            this.value = null;
            completeExceptionally(throwable);
        }

        @Override
        public boolean cancel(boolean mayInterruptIfRunning)
        {
            return false;
        }

        @Override
        public boolean isCancelled()
        {
            return false;
        }

        @Override
        public boolean isDone()
        {
            return true;
        }

        @Override
        public T get() throws InterruptedException, ExecutionException
        {
            if (throwable != null)
            {
                // The stored throwable becomes the cause, matching how a failed task is reported
                // by a remote future's get.
                throw new ExecutionException(throwable);
            }
            if (enableLocalResultDeepCopyForTesting)
            {
                // The test switch makes get return a copy rather than the stored value, as the
                // copy method describes.
                return copyOfValue();
            }
            return this.value;
        }

        @Override
        public T get(long timeout, TimeUnit unit) throws InterruptedException,
            ExecutionException, TimeoutException
        {
            if (throwable != null)
            {
                throw new ExecutionException(throwable);
            }
            if (enableLocalResultDeepCopyForTesting)
            {
                return copyOfValue();
            }
            return this.value;
        }

        private T copyOfValue()
        {
            if (Tracer.isDebugEnabled())
            {
                Tracer.debug("LocalFuture: returning DeepCopy of value "
                        + "to check for a NotSerializableException");
            }
            return DeepCopy.copy(this.value);
        }
    }
}
