/*
 * Counts log events per standard Log4j level as they reach the appender, without writing them
 * anywhere. Log4j calls append for each event routed here, and append maps the level's integer
 * weight to one of six atomic counters. The getters read those counters at any time. The static
 * factory builds an instance with a fixed name and the default pattern layout, with exceptions
 * suppressed.
 */
package com.velnonex.ibis.server.utils;

import java.io.Serializable;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.logging.log4j.core.Filter;
import org.apache.logging.log4j.core.Layout;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.apache.logging.log4j.core.config.Property;
import org.apache.logging.log4j.core.config.plugins.PluginFactory;
import org.apache.logging.log4j.core.layout.PatternLayout;

public class CountingLog4jAppender extends AbstractAppender {

    /**
     * Each level has its own counter, and AtomicInteger keeps increments from concurrent appends
     * from being lost. No method here resets them, so counts grow for the appender's life and wrap
     * negative past Integer.MAX_VALUE.
     */
    private AtomicInteger traceCount = new AtomicInteger();
    private AtomicInteger debugCount = new AtomicInteger();
    private AtomicInteger infoCount = new AtomicInteger();
    private AtomicInteger warnCount = new AtomicInteger();
    private AtomicInteger errorCount = new AtomicInteger();
    private AtomicInteger fatalCount = new AtomicInteger();

    /**
     * These values match the intLevel weights of Log4j's built-in levels, where a lower weight
     * means more severe, so a switch on intLevel can select the counter.
     */
    public static final int TRACE_INT = 600;
    public static final int DEBUG_INT = 500;
    public static final int INFO_INT  = 400;
    public static final int WARN_INT  = 300;
    public static final int ERROR_INT = 200;
    public static final int FATAL_INT = 100;

    /**
     * Constructor from AbstractAppender
     * @param name             The Appender name.
     * @param filter           The Filter to associate with the Appender.
     * @param layout           The layout to use to format the event.
     * @param ignoreExceptions If true, exceptions will be logged and suppressed. If
     *                         false errors will be logged and then passed to the application.
     * @param properties       The properties of the Appender.
     */
    protected CountingLog4jAppender(String name, Filter filter, Layout<? extends Serializable> layout,
                                    boolean ignoreExceptions, Property[] properties)
    {
        super(name, filter, layout, ignoreExceptions, properties);
    }

    @Override
    public void append(LogEvent loggingEvent) {
        // Matching on the exact integer means a custom level between two standard ones, say weight
        // 350, falls to the default branch and is not counted. OFF and ALL are ignored the same
        // way.
        switch (loggingEvent.getLevel().intLevel()) {
            case CountingLog4jAppender.TRACE_INT:
                traceCount.incrementAndGet();
                break;
            case CountingLog4jAppender.DEBUG_INT:
                debugCount.incrementAndGet();
                break;
            case CountingLog4jAppender.INFO_INT:
                infoCount.incrementAndGet();
                break;
            case CountingLog4jAppender.WARN_INT:
                warnCount.incrementAndGet();
                break;
            case CountingLog4jAppender.ERROR_INT:
                errorCount.incrementAndGet();
                break;
            case CountingLog4jAppender.FATAL_INT:
                fatalCount.incrementAndGet();
                break;
            default:
                //ignore
        }
    }

    /**
     * Each getter returns a snapshot, and the six values are read separately, so a caller reading
     * several while events arrive may see totals from slightly different moments.
     */
    public int getTraceCount() {
        return traceCount.get();
    }

    public int getDebugCount() {
        return debugCount.get();
    }

    public int getInfoCount() {
        return infoCount.get();
    }

    public int getWarnCount() {
        return warnCount.get();
    }

    public int getErrorCount() {
        return errorCount.get();
    }

    public int getFatalCount() {
        return fatalCount.get();
    }

    /**
     * Passes a null filter and null properties, so every event that reaches the appender is
     * counted, and passes true for ignoreExceptions.
     */
    @PluginFactory
    public static CountingLog4jAppender createAppender() {
        return new CountingLog4jAppender("counting.logger", null, PatternLayout.createDefaultLayout(), true, null);
    }

}
