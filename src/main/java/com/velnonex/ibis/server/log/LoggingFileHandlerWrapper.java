/*
 * Wraps a java.util.logging FileHandler so that its size limit and file count can be changed while
 * running. Publishing, flushing, closing and the setters for encoding, error manager, filter,
 * formatter and level are passed straight to the inner handler. setLimit and setCount store the
 * new value and call reinitFileHandler. That method closes the inner handler, deletes rotated
 * files beyond a reduced count, opens a new FileHandler from the stored fields, and copies the old
 * handler's settings onto it. If anything fails, the previous limit and count are put back and a
 * handler is reopened with them.
 */
package com.velnonex.ibis.server.log;

import com.velnonex.ibis.utils.IBISTracer;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.logging.ErrorManager;
import java.util.logging.FileHandler;
import java.util.logging.Filter;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;

/**
 * fileHandler does not support changing the limit and count at runtime
 * therefore those changes are implemented here
 */
public class LoggingFileHandlerWrapper extends Handler{

    private static final IBISTracer Tracer = IBISTracer.getTracer(LoggingFileHandlerWrapper.class);
    /**
     * Does all the writing and is replaced as a whole by reinitFileHandler, so any setting applied
     * to it has to be copied onto each replacement.
     */
    private FileHandler fileHandler;

    /**
     * FileHandler does not expose its constructor arguments, so they are kept here to build
     * replacements.
     */
    private String pattern;
    /**
     * Holds the requested value as soon as a setter runs, and goes back to the old value if
     * reopening fails.
     */
    private int limit;
    private int count;
    private boolean append;

    /**
     * Opens the log file at once, so an unwritable pattern fails here with IOException; all four
     * arguments go to FileHandler unchanged.
     */
    public LoggingFileHandlerWrapper(String pattern, int limit, int count, boolean append) throws IOException, SecurityException{
        this.pattern = pattern;
        this.limit = limit;
        this.count = count;
        this.append = append;
        this.fileHandler = new FileHandler(pattern, limit, count, append);
    }

    @Override
    public void publish(LogRecord logRecord) {
        this.fileHandler.publish(logRecord);
    }

    @Override
    public void flush() {
        this.fileHandler.flush();
    }

    @Override
    public void close() throws SecurityException {
        this.fileHandler.close();
    }


    @Override
    public synchronized void	setEncoding(String encoding) throws SecurityException, UnsupportedEncodingException {
        this.fileHandler.setEncoding(encoding);
    }

    @Override
    public synchronized void	setErrorManager(ErrorManager em) {
        this.fileHandler.setErrorManager(em);
    }

    @Override
    public synchronized void	setFilter(Filter newFilter) throws SecurityException {
        this.fileHandler.setFilter(newFilter);
    }

    @Override
    public synchronized void	setFormatter(Formatter newFormatter) throws SecurityException {
        this.fileHandler.setFormatter(newFormatter);
    }

    @Override
    public synchronized void	setLevel(Level newLevel) throws SecurityException {
        this.fileHandler.setLevel(newLevel);
    }

    /**
     * Callers must already have written the new limit or count into the fields; the old values are
     * passed only so they can be restored on failure.
     */
    private synchronized void reinitFileHandler(int oldLimit, int oldCount){
        try {
            // Flushing before closing keeps buffered records from being lost before the handler is
            // swapped out.
            this.fileHandler.flush();
            this.fileHandler.close();

            // changing the count of the file handler does not remove old logs
            // therefore remove them manually
            if (this.count < oldCount) {
                // Names are the pattern as given plus "." and the index, e.g. count 5 lowered to 2
                // removes pattern.2, pattern.3 and pattern.4 when they exist.
                for (int i = this.count; i < oldCount; i++) {
                    final File oldFile = new File(this.pattern + "." + i);
                    if (oldFile.exists()) {
                        Tracer.debug("removing " + oldFile.getName());
                        // A failed delete is only logged, and the reopen still goes ahead.
                        boolean delete = oldFile.delete();
                        if (!delete) {
                            Tracer.error("Unable to delete file : " + oldFile);
                        }
                    }
                }
            }

            // The old handler is closed but still holds its settings, so they can be read back in
            // the lines below.
            FileHandler newFileHandler = new FileHandler(this.pattern, this.limit, this.count, this.append);
            newFileHandler.setEncoding(this.fileHandler.getEncoding());
            newFileHandler.setErrorManager(this.fileHandler.getErrorManager());
            newFileHandler.setFilter(this.fileHandler.getFilter());
            newFileHandler.setFormatter(this.fileHandler.getFormatter());
            newFileHandler.setLevel(this.fileHandler.getLevel());

            // The swap happens only after every setting is copied, so an exception earlier leaves
            // the old handler in the field for the catch block to read from.
            this.fileHandler = newFileHandler;
        } catch (Exception e) {
            Tracer.debug("error reinitializing fileHandler", e);
            // On any failure the previous limit and count are restored and a handler is reopened
            // with them. The error is only logged at debug level.
            this.limit = oldLimit;
            this.count = oldCount;
            try {
                // this.fileHandler is still the old handler here, so its settings are copied onto
                // the restored one as well.
                FileHandler restoredFileHandler = new FileHandler(this.pattern, this.limit, this.count, this.append);
                restoredFileHandler.setEncoding(this.fileHandler.getEncoding());
                restoredFileHandler.setErrorManager(this.fileHandler.getErrorManager());
                restoredFileHandler.setFilter(this.fileHandler.getFilter());
                restoredFileHandler.setFormatter(this.fileHandler.getFormatter());
                restoredFileHandler.setLevel(this.fileHandler.getLevel());
                this.fileHandler = restoredFileHandler;
            } catch (Exception restoreException) {
                // If this also fails, the field keeps the closed old handler and the error is
                // logged.
                Tracer.error("Unable to reopen fileHandler : " + restoreException);
            }
        }
    }

    /**
     * Does nothing for an unchanged value; otherwise the handler is fully reopened, e.g. 500000 to
     * 1000000 passes oldLimit 500000, and no files are deleted because the count is unchanged.
     */
    public synchronized void setLimit(int limit) {
        if (this.limit != limit) {
            int oldLimit = this.limit;
            this.limit = limit;
            this.reinitFileHandler(oldLimit, this.count);
        }
    }

    /**
     * Synchronized with the setters, so it never shows a value from the middle of a reopen; after
     * a failed reopen it returns the restored old limit.
     */
    public synchronized int getLimit() {
        return this.limit;
    }

    /**
     * Lowering the count also deletes the surplus rotated files, e.g. 5 to 3 removes pattern.3 and
     * pattern.4.
     */
    public synchronized void setCount(int count) {
        if (this.count != count) {
            int oldCount = this.count;
            this.count = count;
            this.reinitFileHandler(this.limit, oldCount);
        }
    }

    public synchronized int getCount() {
        return this.count;

    }

}
