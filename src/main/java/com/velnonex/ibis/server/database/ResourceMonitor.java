package com.velnonex.ibis.server.database;

import com.velnonex.ibis.utils.IBISTracer;

import java.text.SimpleDateFormat;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Basic resource monitor. Every allocated resource gets an id; resources that
 * are still not released when a later check period has passed are traced.
 */
public class ResourceMonitor {

    private final static IBISTracer TRACER = IBISTracer.getTracer(ResourceMonitor.class);

    /**
     * One minute. A resource is only traced after a whole check period has passed since its
     * allocation. Checks run only on allocation, so the actual delay can be longer.
     */
    private final static long DEFAULT_MILLIS_BETWEEN_CHECKS = 60000;

    /**
     * Static, so ids are unique across all instances; the first id handed out is 1.
     */
    private final static AtomicLong RESOURCE_ID_COUNTER = new AtomicLong(0);

    private final Map<Long, ResourceCallInformation> resourceCallHierarchyMap = new ConcurrentHashMap<Long, ResourceMonitor.ResourceCallInformation>();
    private final long millisBetweenChecks;

    /**
     * Starts at construction time, so the first check happens no earlier than one period after the
     * monitor is created.
     */
    private final AtomicLong millisOnLastCheck = new AtomicLong(System.currentTimeMillis());
    /**
     * Ids below this value were allocated before the previous check. It is written only by the
     * thread whose compareAndSet in isTimeForResourceCheck succeeded.
     */
    private long resourceIdOnLastCheck = 0;


    protected ResourceMonitor(long millisBetweenChecks) {
       this.millisBetweenChecks = millisBetweenChecks;
    }

    /**
     * Holder idiom: the JVM creates INSTANCE on the first getInstance() call, once and
     * thread-safely, without explicit locking.
     */
    private static class LazyInstanceHolder
    {
        private final static ResourceMonitor INSTANCE = new ResourceMonitor(DEFAULT_MILLIS_BETWEEN_CHECKS);
    }

    public static ResourceMonitor getInstance() {
        return LazyInstanceHolder.INSTANCE;
    }

    /**
     * The returned id must later be passed to resourceReleased; until then the resource is traced
     * on every check after the next one.
     */
    public long resourceAllocated() {
        // Return a resource id for the newly allocated resource
        final long resourceId = RESOURCE_ID_COUNTER.incrementAndGet();

        // We only check for leakage every now and then ...
        if (isTimeForResourceCheck())
        {
            // The new id becomes the boundary for the next check. Only ids strictly below it are
            // reported then, so the resource just allocated is not.
            checkAndTraceUnreleasedResources(resourceId);
        }

        addToObservedResources(resourceId);

        return resourceId;
    }

    /**
     * A full stack trace is captured for every allocation, not only for the ones later traced.
     */
    protected void addToObservedResources(long resourceId) {
        // Add allocated resource to our map ....
        final ResourceCallInformation resourceCallInformation = new ResourceCallInformation(System.currentTimeMillis(), Thread.currentThread().getName(), Thread.currentThread().getStackTrace());
        this.resourceCallHierarchyMap.put(resourceId, resourceCallInformation);
    }

    protected boolean isTimeForResourceCheck() {
        final long currentMillis = System.currentTimeMillis();
        final long oldMillisOnLastCheck = this.millisOnLastCheck.get();

        // if it is time for a check, we set the new millis on last check ...
        if ((currentMillis - oldMillisOnLastCheck) >= this.millisBetweenChecks) {
            // When several threads race here, at most one wins the compareAndSet for a given old
            // value. The losers skip the check.
            return this.millisOnLastCheck.compareAndSet(oldMillisOnLastCheck, currentMillis);
        } else {
            return false;
        }
    }

    protected void checkAndTraceUnreleasedResources(long currentResourceId) {

        TRACER.debug("Check for unclosed resources");

        // First: Iterate over the map and check if there is a resourceId from
        // the last time period; if yes, we take that as leakage and trace.
        for (Map.Entry<Long, ResourceCallInformation> entry : this.resourceCallHierarchyMap.entrySet()) {
            // Example: if the previous check stored 100, ids up to 99 still in the map are traced
            // now. Id 100 and later wait for the next check.
            if (entry.getKey().longValue() < this.resourceIdOnLastCheck) {
                // The entry stays in the map, so it is traced again on every
                // later check until the resource is released.
                doTrace(entry.getKey(), entry.getValue());
            }
        }

        // Second: Update resource id for the next time ....
        this.resourceIdOnLastCheck = currentResourceId;
    }


    private void doTrace(Long resourceId, ResourceCallInformation callHierarchy) {
        // SimpleDateFormat is not thread-safe, so a new instance is created for every trace.
        final String dateTimeString = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss,SSS").format(Long.valueOf(callHierarchy.getCallTimeStamp()));

        TRACER.debug("Resource with id "+resourceId+" was not properly released for at least "+this.millisBetweenChecks+" milliseconds.\nResource was allocated at "+dateTimeString+" in Thread '"+callHierarchy.getCallingThread()+"' from the following callers:\n"+stackTraceElementArrayToString(callHierarchy.getStackTraceElements()));
    }


    protected String stackTraceElementArrayToString(StackTraceElement[] array) {
        final StringBuilder builder = new StringBuilder();

        for (StackTraceElement element : array) {
            builder.append('\t').append(element.toString()).append('\n');
        }

        return builder.toString();
    }

    /**
     * Removing an unknown or already released id has no effect.
     */
    public void resourceReleased(long resourceId) {
        this.resourceCallHierarchyMap.remove(Long.valueOf(resourceId));
    }

    /**
     * Snapshot of who allocated a resource and when; it is kept until the resource is released.
     */
    private static class ResourceCallInformation {
        private final long callTimeStamp;
        private final String callingThread;
        private final StackTraceElement[] stackTraceElements;

        private ResourceCallInformation(long callTimeStamp, String callingThread, StackTraceElement[] stackTraceElements) {
            super();
            this.callTimeStamp = callTimeStamp;
            this.callingThread = callingThread;
            this.stackTraceElements = stackTraceElements;
        }

        public long getCallTimeStamp() {
            return this.callTimeStamp;
        }

        public String getCallingThread() {
            return this.callingThread;
        }

        public StackTraceElement[] getStackTraceElements() {
            return this.stackTraceElements;
        }


    }
}
