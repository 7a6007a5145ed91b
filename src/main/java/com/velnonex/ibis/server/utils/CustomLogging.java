/*
 * Installs extra Log4j loggers described by the server's custom tracing setting and later removes
 * them. startup adds them from a given property set. Once registerPropertyChangeListener has run,
 * each change of that setting removes every logger added so far and re-adds them from the new
 * value. The knownLoggers map links the two halves: configureLogger records a logger only after it
 * is fully installed, and removeAppenders undoes exactly those entries. shutdown unsubscribes and
 * then removes them.
 */
package com.velnonex.ibis.server.utils;

import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.ServerConfiguration;
import com.velnonex.ibis.utils.property.type.IBISProperty;
import com.velnonex.ibis.utils.property.type.LoggerProperty;
import com.velnonex.ibis.utils.property.type.LoggersProperty;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.Appender;
import org.apache.logging.log4j.core.Logger;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.config.Configuration;
import org.apache.logging.log4j.core.config.LoggerConfig;

/**
 * Configures custom loggers with their own appenders from the server configuration
 * and rebuilds them whenever the custom tracing property changes.
 */
public class CustomLogging implements PropertyChangeListener {

    private static final IBISTracer Tracer = IBISTracer.getTracer(CustomLogging.class);

    /**
     * Maps each logger name to the appender attached to it. It is filled only on success, so
     * removal never touches loggers this class did not add.
     */
    private final Map<String, Appender> knownLoggers = new HashMap<>();
    /**
     * Default used when neither the system property nor the environment variable named by
     * RING_BUFFER_SIZE_KEY is set.
     */
    public static final String RING_BUFFER_SIZE = "8192";
    public static final String RING_BUFFER_SIZE_KEY = "log4j2_asyncLogger_RingBufferSize";


    /**
     * Rebuilds from scratch rather than comparing old and new. Removing first means a logger
     * dropped from the setting disappears, and a logger that is kept is recreated with its new
     * level, additivity and appender.
     */
    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        removeAppenders();
        addAppenders(ServerConfiguration.getProperty(ServerConfiguration.TracingCustom));
    }

    public void startup(LoggersProperty loggerProps) {
        Tracer.debug("Custom logging: startup");
        addAppenders(loggerProps);
    }

    public void registerPropertyChangeListener() {
        ServerConfiguration.addPropertyChangeListener(ServerConfiguration.TracingCustom.getName(), this);
    }

    private void addAppenders(LoggersProperty loggerProps) {
        Tracer.debug("Custom logging: setup");

        try {

                // An exception from getPropertyArray or from the cast to LoggerProperty ends the
                // loop and is logged, so later loggers are skipped. Failures inside
                // configureLogger are caught there and do not stop the loop.
                IBISProperty[] loggersList = loggerProps.getPropertyArray();
                for (IBISProperty loggerProp : loggersList) {
                    configureLogger((LoggerProperty) loggerProp);
                }

        } catch (Exception ex) {
            Tracer.error("Setup failed.", ex);
        }
    }

    private void configureLogger(LoggerProperty loggerProp) {
        String loggerName = loggerProp.getName();
        try {

            if (Tracer.isDebugEnabled()) Tracer.debug("Add logger " + loggerName);

            // If the Optional is empty, the get call below throws and the catch logs it. The old
            // config has already been removed by then, so the name is left with no logger config
            // of its own and is not recorded.
            Optional<Appender> appender = loggerProp.getAppender();

            final LoggerContext loggerContext = ((org.apache.logging.log4j.core.Logger)
                    LogManager.getLogger(IBISTracer.class)).getContext();
            final Configuration configuration = loggerContext.getConfiguration();

            // Dropping any existing config by this name first lets the same name be reconfigured
            // without a duplicate.
            configuration.removeLogger(loggerName);
            // Level.toLevel falls back to DEBUG when the string names no level.
            LoggerConfig customLoggerConfig = new LoggerConfig(loggerName, Level.toLevel(loggerProp.getLogLevel()), loggerProp.getAdditivity());

            //setting a new appender for logger
            customLoggerConfig.addAppender(appender.get(), Level.toLevel(loggerProp.getLogLevel()), null);
            customLoggerConfig.setLevel(Level.toLevel(loggerProp.getLogLevel()));
            configuration.addLogger(loggerName, customLoggerConfig);
            // The system property wins, then the environment variable, then the default. With only
            // the variable set to 4096 the result is 4096, and with neither set it is 8192.
            String bufferSize = System.getProperty(RING_BUFFER_SIZE_KEY, System.getenv(RING_BUFFER_SIZE_KEY)) == null ? RING_BUFFER_SIZE : System.getProperty(RING_BUFFER_SIZE_KEY,System.getenv(RING_BUFFER_SIZE_KEY));
            Tracer.debug("CustomLogging: RingBufferSize = " + bufferSize);
            configuration.getProperties().put("log4j2.asyncLogger.RingBufferSize",bufferSize);

            // Without this, loggers already handed out keep their old configuration.
            loggerContext.updateLoggers();

            knownLoggers.put(loggerName, appender.get());
        } catch (Exception e) {
            Tracer.error("Error adding logger " + loggerName, e);
        }
    }

    /**
     * Unsubscribing first keeps a later setting change from re-adding loggers after they have been
     * removed.
     */
    public void shutdown() {
        Tracer.debug("Custom logging: shutdown");
        ServerConfiguration.removePropertyChangeListener(this);
        removeAppenders();
    }

    private void removeAppenders() {
        Tracer.debug("Custom logging: remove appenders");
        final LoggerContext loggerContext = ((org.apache.logging.log4j.core.Logger)
                LogManager.getLogger(IBISTracer.class)).getContext();
        final Configuration configuration = loggerContext.getConfiguration();

        // Detaches the appender by name and then deletes the logger config, and refreshes the
        // loggers once after the loop.
        for (Map.Entry<String, Appender> loggerEntry : knownLoggers.entrySet()) {
            String loggerName = loggerEntry.getKey();
            Appender appender = knownLoggers.get(loggerName);
            LoggerConfig loggerConfig = configuration.getLoggerConfig(loggerName);
            loggerConfig.removeAppender(appender.getName());
            configuration.removeLogger(loggerName);
        }
        loggerContext.updateLoggers();
        // Emptying the map means a second call, such as propertyChange after shutdown, only
        // refreshes the loggers.
        knownLoggers.clear();
    }


}
