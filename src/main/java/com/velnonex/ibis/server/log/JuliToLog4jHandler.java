/*
 * Bridges java.util.logging to Log4j: each published record must pass this handler's own level and
 * filter, is routed to the Log4j logger of its name, and is formatted only when that logger would
 * accept the mapped level.
 */
package com.velnonex.ibis.server.log;

import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.SimpleFormatter;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * A java.util.logging handler that hands every record to the Log4j logger of the same name, with
 * the level mapped (SEVERE to ERROR, WARNING to WARN, INFO and CONFIG to INFO, FINE to DEBUG, finer
 * to TRACE).
 */
public class JuliToLog4jHandler extends Handler {

    private final Formatter messageFormatter = new SimpleFormatter();

    @Override
    public void publish(LogRecord record) {
        if (record == null || !isLoggable(record)) {
            return;
        }
        // A record without a logger name goes to the logger named by the empty string, which is
        // Log4j's root logger.
        Logger logger = LogManager.getLogger(record.getLoggerName() == null ? "" : record.getLoggerName());
        org.apache.logging.log4j.Level level = toLog4jLevel(record.getLevel());
        // Checked first so the message parameters are not formatted for a record Log4j would drop.
        if (logger.isEnabled(level)) {
            logger.log(level, toLog4jMessage(record), record.getThrown());
        }
    }

    /**
     * @return the text logged for the record: its message with the parameters filled in
     */
    protected String toLog4jMessage(LogRecord record) {
        return messageFormatter.formatMessage(record);
    }

    private static org.apache.logging.log4j.Level toLog4jLevel(Level level) {
        // Thresholds use the standard integer values, so custom levels fall in between: 1000 and
        // above is ERROR, 900 WARN, 700 and 800 INFO, 500 DEBUG, while FINER at 400 or a custom
        // 450 becomes TRACE.
        int value = level.intValue();
        if (value >= Level.SEVERE.intValue()) {
            return org.apache.logging.log4j.Level.ERROR;
        } else if (value >= Level.WARNING.intValue()) {
            return org.apache.logging.log4j.Level.WARN;
        } else if (value >= Level.CONFIG.intValue()) {
            return org.apache.logging.log4j.Level.INFO;
        } else if (value >= Level.FINE.intValue()) {
            return org.apache.logging.log4j.Level.DEBUG;
        }
        return org.apache.logging.log4j.Level.TRACE;
    }

    @Override
    public void flush() {
        // Log4j writes through its own appenders; nothing is buffered here.
    }

    @Override
    public void close() {
        // nothing is held open here
    }
}
