package com.velnonex.ibis.utils.property.type;

import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.Appender;
import org.apache.logging.log4j.core.Logger;
import org.apache.logging.log4j.core.LoggerContext;

/**
 * <p>
 * Base class for a log4j logger property, providing log level and additivity.
 * </p>
 * @see LoggersProperty
 */
public abstract class LoggerProperty extends IBISProperty {

    private static final long serialVersionUID = 1L;
    /**
     * Level names offered for a logger property.
     */
    public static final String[] LEVELS = {"DEBUG", "INFO", "WARN", "ERROR", "ALL"};
    
    public abstract String getLogLevel();
    public abstract void setLogLevel(String loglevel);

    public abstract Boolean getAdditivity();

    public abstract void setAdditivity(Boolean additivity);

    /**
     * Returns the appender of the logger using the log4j2 logger context of the logger named like this property.
     * @see LoggerProperty#getAppender(LoggerContext)
     * @return the appender
     */
    public Optional<Appender> getAppender() {
        // The cast requires log4j-core to back LogManager. Another implementation fails with
        // ClassCastException.
        LoggerContext context = ((Logger) LogManager.getLogger(getName())).getContext();
        return getAppender(context);
    }

    /**
     * Return the appender configured for this logger property.
     * For example the logger may be configured with a FileAppender or ConsoleAppender.
     * @param context Specifies the log4j2 logger context to use, to look for the appender.
     * @return the appender or an empty optional if no appender is configured.
     */
    public Optional<Appender> getAppender(LoggerContext context) {
        // The base class configures no appender. Subclasses override to supply one.
        return Optional.empty();
    }

}
