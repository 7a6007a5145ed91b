/*
 * Holds the settings of a size-based rolling log file (path, maximum size in megabytes, number of
 * backups) as string entries of a logger struct, and turns them into a started log4j2
 * RollingFileAppender. The constructor installs a Struct with defaults, and createNewLoggerStruct
 * supplies the same type, which the cast to Struct in getAppender depends on.
 */
package com.velnonex.ibis.utils.property.type;

import com.velnonex.ibis.server.IBISController;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.StringUtil;

import java.util.Optional;

import org.apache.logging.log4j.core.Appender;
import org.apache.logging.log4j.core.Layout;
import org.apache.logging.log4j.core.appender.RollingFileAppender;
import org.apache.logging.log4j.core.appender.rolling.DefaultRolloverStrategy;
import org.apache.logging.log4j.core.appender.rolling.SizeBasedTriggeringPolicy;
import org.apache.logging.log4j.core.layout.PatternLayout;

/**
 * <p>
 * A implementation of a Logging Property for a Rolling File Appender
 * </p>
 */
public class LoggerRollingFileProperty extends BasicLoggerProperty {

    private static final IBISTracer Tracer = IBISTracer.getTracer(LoggerRollingFileProperty.class);

    private static final long serialVersionUID = 1L;

    /**
     * Default size limit in megabytes; getAppender appends "MB", so 8 becomes the policy string
     * "8MB".
     */
    private static final int DEFAULT_MAX_FILE_SIZE = 8;
    /**
     * Default highest backup index; with the rollover minimum of 1 this keeps custom.log.1 and
     * custom.log.2 beside the active file.
     */
    private static final int DEFAULT_MAX_FILES_TO_KEEP = 2;

    /**
     * Creates a new instance
     */
    public LoggerRollingFileProperty() {
        setType(LoggerRollingFileProperty.class);
        LoggerStruct struct = new Struct();
        setValue(struct);
    }

    @Override
    protected LoggerStruct createNewLoggerStruct() {
        return new Struct();
    }

    @Override
    public String toString() {
        return getLoggerStruct().toString();
    }

    /**
     * A struct, containing the parameters for this type of appender
     */
    public static class Struct extends LoggerStruct {

        private static final long serialVersionUID = 1L;

        public Struct(){
            super();
            // The placeholder is not resolved here; getAppender replaces it with the IBIS root
            // directory when the appender is built.
            setFile("$ibis.root.directory$/log/custom.log");
            setMaxFileSize(DEFAULT_MAX_FILE_SIZE);
            setMaxBackupIndex(DEFAULT_MAX_FILES_TO_KEEP);
        }

        public String getFile() {
            return get("file");
        }

        public void setFile(String string) {
            put("file",string);
        }

        /**
         * Values are stored as strings, so a missing or non-numeric entry makes Integer.parseInt
         * throw NumberFormatException.
         */
        public int getMaxBackupIndex() {
            return Integer.parseInt(get("maxBackupIndex"));
        }

        public void setMaxBackupIndex(int i) {
            put("maxBackupIndex", String.valueOf(i));
        }

        public int getMaxFileSize() {
            return Integer.parseInt(get("maxFileSize"));
        }

        public void setMaxFileSize(int i) {
            put("maxFileSize", String.valueOf(i));
        }

        @Override
        public synchronized String toString() {
            return getFile() == null ? "" : getFile();
        }
    }

    /**
     * Builds, starts and returns a new appender on every call, so each caller gets a separate
     * appender instance rather than a shared one.
     */
    @Override
    public Optional<Appender> getAppender() {
        Tracer.debug("Appender configuration started");

        Struct struct = (Struct) getLoggerStruct();

        final String file = StringUtil.replace(struct.getFile(), "$ibis.root.directory$", IBISController.getIBISRootDirectory());
        Tracer.debug("Log file name : " + file);
        final Layout<String> patterLayoutBuilder = PatternLayout.newBuilder()
                .withPattern(struct.getLayout()).build();
        // Backups are numbered from 1 up to maxBackupIndex; with the default of 2, files beyond
        // index 2 are not kept.
        DefaultRolloverStrategy defaultRolloverStrategy =
                DefaultRolloverStrategy.newBuilder().withMin("1").withMax(String.valueOf(struct.getMaxBackupIndex())).withFileIndex("max").build();

        // When the active file grows past maxFileSize megabytes it is rolled to the pattern file
        // plus ".%i", for example custom.log.1.
        RollingFileAppender rollingFileAppender = RollingFileAppender.newBuilder().setLayout(patterLayoutBuilder)
                .withPolicy(SizeBasedTriggeringPolicy.createPolicy(String.valueOf(struct.getMaxFileSize() + "MB"))).withStrategy(defaultRolloverStrategy)
                .withFileName(file).withFilePattern(file + ".%i").setName(getName()).build();
        // The builder returns the appender unstarted, and it must be started before it accepts log
        // events.
        rollingFileAppender.start();
        Tracer.debug("Configured RollingFileAppender : " + rollingFileAppender.getName());

        return Optional.ofNullable(rollingFileAppender);

    }

}
