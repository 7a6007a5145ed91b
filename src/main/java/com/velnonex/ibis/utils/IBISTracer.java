package com.velnonex.ibis.utils;

import static org.slf4j.event.Level.DEBUG;
import static org.slf4j.event.Level.ERROR;
import static org.slf4j.event.Level.INFO;
import static org.slf4j.event.Level.WARN;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.Filter;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.ConsoleAppender;
import org.apache.logging.log4j.core.config.AppenderRef;
import org.apache.logging.log4j.core.config.Configuration;
import org.apache.logging.log4j.core.config.LoggerConfig;
import org.apache.logging.log4j.core.filter.ThresholdFilter;
import org.apache.logging.log4j.core.layout.PatternLayout;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class is a wrapper for logging (currently Log4J)
 *
 */
public final class IBISTracer implements Serializable
{
    private static final long serialVersionUID = 1L;
    public static final String IBIS_ROOT_LOGGER_NAME = "com.velnonex.ibis";

    private static final Map<String, IBISTracer> loggers = new HashMap<>();

    private final Logger logger;

    static {
        // A failed setup is only printed, so the class still loads and logging runs on whatever
        // configuration log4j already had.
        try
        {
            defaultInit();
        }
        catch (Exception t)
        {
            System.out.println("Failed to initialize IBISTracer: " + t.getMessage());
        }
    }

    private IBISTracer(final String name)
    {
        this.logger = LoggerFactory.getLogger(name);
    }

    @Deprecated(since = "8.1.0", forRemoval = true)
    public static synchronized IBISTracer getTracer(final String name)
    {
        // There is one IBISTracer per name, and later calls with the same name return the cached
        // instance.
        if (!loggers.containsKey(name))
            loggers.put(name, new IBISTracer(name));
        return loggers.get(name);
    }

    @Deprecated(since = "8.1.0", forRemoval = true)
    public static IBISTracer getTracer(final Class<?> clazz)
    {
        return getTracer(clazz.getName());
    }

    /**
     * This method is only called once, when log4j is (maybe) not initialized yet.
     */
    private static void defaultInit()
    {
        // Passing false asks for the context tied to this class's loader rather than the caller's.
        // disableLogging and setDefaultDebug follow the same rule.
        final LoggerContext ctx = (LoggerContext) LogManager.getContext(IBISTracer.class.getClassLoader(), false);
        final Configuration config = ctx.getConfiguration();

        //remove all exisitng consoleAppenders
        final List<String> appenderNames = config.getRootLogger().getAppenders().values().stream().map(x -> x.getName()).toList();
        // The names are copied into a list first, so removing an appender does not change the map
        // while it is being walked. Only ConsoleAppenders are removed; other root appenders stay
        // attached.
        appenderNames.forEach(appenderName -> {
            if (config.getRootLogger().getAppenders().get(appenderName) instanceof ConsoleAppender)
                config.getRootLogger().removeAppender(appenderName);
        });

        // add new consoleAppender with our log format
        final PatternLayout layout = PatternLayout.newBuilder().withConfiguration(config).withPattern("%5.5p %d{HH:mm:ss,SSS} [%-10t] %-25c{1} %m%n").build();

        // The threshold filter accepts ERROR and above and denies the rest. This console therefore
        // prints only errors, even when a logger's own level is lowered to DEBUG.
        final ConsoleAppender consoleAppender = ConsoleAppender.newBuilder()
                .setLayout(layout)
                .setName("ibisTracerConsole")
                .setFilter(ThresholdFilter.createFilter(Level.ERROR, Filter.Result.ACCEPT, Filter.Result.DENY))
                .build();
        // The appender is started before it is registered, so it is ready when the first event
        // arrives.
        consoleAppender.start();

        config.addAppender(consoleAppender);

        final AppenderRef ref = AppenderRef.createAppenderRef(consoleAppender.getName(), null, null);
        final AppenderRef[] refs = new AppenderRef[]{ref};

        // Additivity false stops these events from also reaching the root logger. The root holds
        // the same console appender, so without it each line would print twice.
        final LoggerConfig workflowLogger = LoggerConfig
                .newBuilder()
                .withAdditivity(false)
                .withLevel(Level.ERROR)
                .withLoggerName("workflow")
                .withIncludeLocation("true")
                .withRefs(refs)
                .withConfig(config)
                .build();

        final LoggerConfig systemLogger = LoggerConfig
                .newBuilder()
                .withAdditivity(false)
                .withLevel(Level.ERROR)
                .withLoggerName("system")
                .withIncludeLocation("true")
                .withRefs(refs)
                .withConfig(config)
                .build();

        final LoggerConfig auditLogger = LoggerConfig
                .newBuilder()
                .withAdditivity(false)
                .withLevel(Level.ERROR)
                .withLoggerName("audit")
                .withIncludeLocation("true")
                .withRefs(refs)
                .withConfig(config)
                .build();

        config.getRootLogger().addAppender(consoleAppender, null, null);
        workflowLogger.addAppender(consoleAppender, null, null);
        systemLogger.addAppender(consoleAppender, null, null);
        auditLogger.addAppender(consoleAppender, null, null);

        config.addLogger("workflow", workflowLogger);
        config.addLogger("system", systemLogger);
        config.addLogger("audit", auditLogger);

        // A system property wins over an environment variable of the same name, and
        // RING_BUFFER_SIZE ("8192") is used only when both are absent. The value is read with
        // underscores but stored under the dotted log4j key.
        final String bufferSize = System.getProperty("log4j2_asyncLogger_RingBufferSize", System.getenv("log4j2_asyncLogger_RingBufferSize")) == null ? RING_BUFFER_SIZE : System.getProperty("log4j2_asyncLogger_RingBufferSize", System.getenv("log4j2_asyncLogger_RingBufferSize"));
        config.getProperties().put("log4j2.asyncLogger.RingBufferSize", bufferSize);

        // Loggers that already exist keep their old settings until updateLoggers() pushes the
        // changed configuration to them.
        ctx.updateLoggers();
    }

    /**
     * returns a string representation of the current stack trace
     *
     * @return
     */
    public static String getStackTrace()
    {
        final StringBuilder buffer = new StringBuilder();
        // The first frames are Thread.getStackTrace and this method itself, not the caller.
        for (final StackTraceElement element : Thread.currentThread().getStackTrace())
            buffer.append(element.toString()).append('\n');
        return buffer.toString();
    }

    /**
     * Restricts the ibis logger to the ERROR level
     */
    public static void disableLogging()
    {
        final LoggerContext ctx = (LoggerContext) LogManager.getContext(IBISTracer.class.getClassLoader(), false);
        final Configuration config = ctx.getConfiguration();
        // When no config is named exactly com.velnonex.ibis, getLoggerConfig returns the nearest
        // ancestor, often the root. A config for com.velnonex.ibis is then added, so the level
        // change does not apply to that ancestor.
        LoggerConfig ibisConfig = config.getLoggerConfig(IBISTracer.IBIS_ROOT_LOGGER_NAME);
        if (!IBISTracer.IBIS_ROOT_LOGGER_NAME.equals(ibisConfig.getName()))
        {
            ibisConfig = LoggerConfig.newBuilder().withAdditivity(true).withLevel(Level.ERROR).withLoggerName(IBISTracer.IBIS_ROOT_LOGGER_NAME).withRefs(new AppenderRef[0]).withConfig(config).build();
            config.addLogger(IBISTracer.IBIS_ROOT_LOGGER_NAME, ibisConfig);
        }
        ibisConfig.setLevel(Level.ERROR);
        ctx.updateLoggers();
    }

    /**
     * Sets the ibis logging level to DEBUG
     */
    public static void setDefaultDebug()
    {
        final LoggerContext ctx = (LoggerContext) LogManager.getContext(IBISTracer.class.getClassLoader(), false);
        final Configuration config = ctx.getConfiguration();
        LoggerConfig ibisConfig = config.getLoggerConfig(IBISTracer.IBIS_ROOT_LOGGER_NAME);
        if (!IBISTracer.IBIS_ROOT_LOGGER_NAME.equals(ibisConfig.getName()))
        {
            ibisConfig = LoggerConfig.newBuilder().withAdditivity(true).withLevel(Level.DEBUG).withLoggerName(IBISTracer.IBIS_ROOT_LOGGER_NAME).withRefs(new AppenderRef[0]).withConfig(config).build();
            config.addLogger(IBISTracer.IBIS_ROOT_LOGGER_NAME, ibisConfig);
        }
        ibisConfig.setLevel(Level.DEBUG);
        ctx.updateLoggers();
    }

    public Logger getLogger()
    {
        return logger;
    }

    public boolean isDebugEnabled()
    {
        return logger.isDebugEnabled();
    }

    public boolean isWarnEnabled()
    {
        return logger.isWarnEnabled();
    }

    public boolean isInfoEnabled()
    {
        return logger.isInfoEnabled();
    }

    /**
     * Writes the given message to the trace output stream
     *
     * @param message
     */
    public void debug(final Object message)
    {
        // A null message throws NullPointerException here. warn(Object) and error(Object,
        // Throwable) pass null through instead.
        final String mes = message instanceof String ? (String) message : message.toString();
        logger.debug(mes);
    }

    /**
     * Writes the given message to the trace output stream
     *
     * @param messageWithMoreLines (this message can contain several lines that will be logged each seperately - the intention is one statement less(!) for multiple lines)
     */
    public void debugEachLine(final String messageWithMoreLines)
    {
        if (logger.isDebugEnabled())
        {
            // StringTokenizer skips empty tokens, so "a\n\nb" logs just "a" and "b". A "\r" before
            // a "\n" stays in the line.
            final StringTokenizer lineTokenizer = new StringTokenizer(messageWithMoreLines, "\n");
            while (lineTokenizer.hasMoreTokens())
                logger.debug(lineTokenizer.nextToken());
        }
    }

    /**
     * Writes the given throwable to the trace output stream
     *
     * @param t
     */
    public void debug(final Throwable t)
    {
        // The guard skips the call when debug is off, unlike info, warn and error, which always
        // delegate.
        if (logger.isDebugEnabled())
            logger.debug("DEBUG", t);
    }

    /**
     * @param message
     * @param t
     */
    public void debug(final Object message, final Throwable t)
    {
        if (logger.isDebugEnabled())
        {
            final String mes = message instanceof String ? (String) message : message.toString();
            logger.debug(mes, t);
        }
    }

    /**
     * log using the DEBUG level with the given format and parameters
     */
    public void debugf(final String format, final Object... params)
    {
        doLogf(DEBUG, format, params, null);
    }

    /**
     * log using the DEBUG level with the given format and parameters
     */
    public void debugf(final Throwable t, final String format, final Object... params)
    {
        doLogf(DEBUG, format, params, t);
    }

    /**
     * Writes the given message to the trace output stream
     *
     * @param message
     */
    public void info(final Object message)
    {
        final String mes = message instanceof String ? (String) message : message.toString();
        logger.info(mes);
    }

    /**
     * Writes the given throwable to the trace output stream
     *
     * @param t
     */
    public void info(final Throwable t)
    {
        logger.info("INFO", t);
    }

    /**
     * @param message
     * @param t
     */
    public void info(final Object message, final Throwable t)
    {
        final String mes = message instanceof String ? (String) message : message.toString();
        logger.info(mes, t);
    }

    /**
     * log using the INFO level with the given format and parameters
     */
    public void infof(final String format, final Object... params)
    {
        doLogf(INFO, format, params, null);
    }

    /**
     * log using the INFO level with the given format and parameters
     */
    public void infof(final Throwable t, final String format, final Object... params)
    {
        doLogf(INFO, format, params, t);
    }

    /**
     * Writes the given message to the trace output stream
     *
     * @param message
     */
    public void warn(final Object message)
    {
        logger.warn(message == null ? null : message.toString());
    }

    /**
     * Writes the given throwable to the trace output stream
     *
     * @param t
     */
    public void warn(final Throwable t)
    {
        logger.warn("WARN", t);
    }

    /**
     * @param message
     * @param t
     */
    public void warn(final Object message, final Throwable t)
    {
        final String mes = message instanceof String ? (String) message : message.toString();
        logger.warn(mes, t);
    }

    /**
     * log using the WARN level with the given format and parameters
     */
    public void warnf(final String format, final Object... params)
    {
        doLogf(WARN, format, params, null);
    }

    /**
     * log using the WARN level with the given format and parameters
     */
    public void warnf(final Throwable t, final String format, final Object... params)
    {
        doLogf(WARN, format, params, t);
    }

    /**
     * Writes the given message to the trace output stream
     *
     * @param message
     */
    public void error(final Object message)
    {
        final String mes = message instanceof String ? (String) message : message.toString();
        logger.error(mes);
    }

    /**
     * Writes the given throwable to the trace output stream
     *
     * @param t
     */
    public void error(final Throwable t)
    {
        logger.error("ERROR", t);
    }

    /**
     * @param message
     * @param t
     */
    public void error(final Object message, final Throwable t)
    {
        logger.error(message == null ? null : message.toString(), t);
    }

    /**
     * log using the ERROR level with the given format and parameters
     */
    public void errorf(final String format, final Object... params)
    {
        doLogf(ERROR, format, params, null);
    }

    /**
     * log using the ERROR level with the given format and parameters
     */
    public void errorf(final Throwable t, final String format, final Object... params)
    {
        doLogf(ERROR, format, params, t);
    }

    /**
     * Constant for Fatal logging
     */
    private static final String FATAL = "FATAL";

    /**
     * Writes the given message to the trace output stream
     *
     * @param message
     * @deprecated Use errorf
     */
    @Deprecated(since = "8.0.25", forRemoval = true)
    public void fatal(final Object message)
    {
        // A null message throws NullPointerException before the prefix is added.
        String mes = message instanceof String ? (String) message : message.toString();
        mes = String.format("%s : %s", FATAL, mes);
        logger.error(mes);
    }

    /**
     * Writes the given throwable to the trace output stream
     *
     * @param t
     * @deprecated Use errorf
     */
    @Deprecated(since = "8.0.25", forRemoval = true)
    public void fatal(final Throwable t)
    {
        logger.error(FATAL, t);
    }

    /**
     * @deprecated Use errorf
     * @param message
     * @param t
     */
    @Deprecated(since = "8.0.25", forRemoval = true)
    public void fatal(final Object message, final Throwable t)
    {
        // String.format prints a null message as "null", so fatal(null, t) logs "FATAL : null".
        // fatal("x", t) logs "FATAL : x".
        final String mes = String.format("%s : %s", FATAL, message);
        logger.error(mes, t);
    }

    /**
     * Writes the given message to the trace output stream
     *
     * @param message
     */
    public void log(final String message)
    {
        debug(message);
    }

    /**
     * Writes the given throwable to the trace output stream
     *
     * @param t
     */
    public void log(final Throwable t)
    {
        debug(t);
    }

    /**
     * log with the specified level, format, parameters and throwable
     *
     * @param priority
     * @param format
     * @param parameters
     * @param thrown
     */
    private void doLogf(final org.slf4j.event.Level priority, final String format, final Object[] parameters, final Throwable thrown)
    {
        // This uses String.format with %s-style placeholders, not SLF4J {} placeholders. The text
        // is always built, even when the level is disabled, and a bad format throws
        // IllegalFormatException. thrown may be null.
        final String message = String.format(format, parameters);
        logger.atLevel(priority).log(message, thrown);
    }

    /**
     * Use this stream if a simple System.out is not desired
     *
     * @return
     */
    public PrintStream getDebugStream()
    {
        // Each call returns a new stream over the same logger. Bytes are held until flush() and
        // are then logged at TRACE, not DEBUG.
        return new PrintStream(new TracerOutputStream(logger));
    }

    private static class TracerOutputStream extends OutputStream  {

        private FastByteArrayOutputStream buffer;
        private final Logger logger;

        public TracerOutputStream(final Logger logger) {
            this.logger = logger;
            this.buffer = new FastByteArrayOutputStream();
        }

        @Override
        public void write(final int b) throws IOException {
            buffer.write(b);
        }

        @Override
        public void flush() throws IOException {
            // Every flush logs one message, even when nothing was written since the last one.
            logger.trace(buffer.toString());
            buffer = new FastByteArrayOutputStream();
        }
    }

    /**
     * Returns a new PrintStream for the current logger instance.
     * @param traceLevel
     * @return
     */
    @Deprecated(since = "8.0.25", forRemoval = true)
    public PrintStream getPrintStream(final org.apache.logging.log4j.Level traceLevel)
    {
        return new PrintOutputStreamRedirector(traceLevel);
    }

    /**
     * This is an inner class, so it writes to the logger of the IBISTracer that created it.
     */
    private class PrintOutputStreamRedirector extends PrintStream
    {
        private final Level traceLevel;
        private StringBuilder buf = new StringBuilder();

        /**
         * no output to sysout or syserr
         *
         * @param traceLevel
         */
        public PrintOutputStreamRedirector(final Level traceLevel)
        {
            // The wrapped stream discards everything. Output only leaves through the overridden
            // print(String) and println(), which go to the logger.
            super(new OutputStream() {
                @Override
                public void write(int b) {
                }
            }, true);
            this.traceLevel = traceLevel;
        }

        @Override
        public void print(final String traceString)
        {
            buf.append(traceString);
            // A long run of print calls without println is cut up, so no single message grows far
            // past 1024 characters. For example, three 400-character prints emit one
            // 1200-character message.
            if (buf.length() > 1024)
                println();
        }

        @Override
        public void println(final String traceString)
        {
            buf.append(traceString);
            println();
        }

        @Override
        public void println()
        {
            // Text is always emitted at TRACE. traceLevel is only kept for getTraceLevel().
            logger.trace(buf.toString());
            buf = new StringBuilder();
        }

        public Level getTraceLevel() {
            return traceLevel;
        }
    }

    public static final String RING_BUFFER_SIZE = "8192";

    /**
     * This holds the same name that defaultInit reads as a property and environment variable.
     */
    public static final String RING_BUFFER_SIZE_KEY = "log4j2_asyncLogger_RingBufferSize";
}
