/*
 * Implements the "put" command, which uploads a local file into a named cache under a given key.
 * It checks that three positional arguments exist, asks the cluster client for a multipart upload
 * thread, starts it and waits for it. It then reports either the thread's failure or the uploaded
 * size in megabytes with the absolute path. Any other exception becomes an error result instead of
 * being thrown.
 */
package com.velnonex.ibis.cli.cache;

import com.velnonex.ibis.cli.Command;
import com.velnonex.ibis.cli.CommandResult;
import com.velnonex.ibis.cli.Session;
import com.velnonex.ibis.configuration.utils.io.MultipartUploadThread;
import com.velnonex.ibis.server.cache.CacheKey;
import com.velnonex.ibis.server.cluster.ClusterClient;

import java.io.File;
import java.math.BigDecimal;
import java.math.MathContext;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Options;

public class PUTCommand implements Command {

    /**
     * Contains the name of the command.
     */
    private static final String NAME = "put";

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public String getUsage() {
        return "<CACHE> <KEY> <FILE>";
    }

    @Override
    public String getDescription() {
        return "Puts data into cache.";
    }

    @Override
    public Options getOptions() {
        return new Options();
    }

    @Override
    public CommandResult execute(Session session, CommandLine line) {
        try {
            // Arguments are checked in order, so the message names the first one missing;
            // arguments after the third are ignored.
            if (line.getArgs().length < 1) {
                return new CommandResult("ERROR", "Missing <CACHE> argument.");
            }
            if (line.getArgs().length < 2) {
                return new CommandResult("ERROR", "Missing <KEY> argument.");
            }
            if (line.getArgs().length < 3) {
                return new CommandResult("ERROR", "Missing <FILE> argument.");
            }
            ClusterClient cc = session.getClusterClient();
            File file = new File(line.getArgs()[2]);
            MultipartUploadThread thread = cc.uploadData(file, line.getArgs()[0], CacheKey.cacheKey(line.getArgs()[1]));
            thread.start();
            // join blocks until the upload ends, so the failure check and the size report below
            // see the finished state.
            thread.join();
            if (thread.exceptionOccured()) {
                // Only an exact RuntimeException that has a cause is unwrapped, so the user sees
                // the underlying error; subclasses fail the equals check and are reported as they
                // are.
                if (thread.getException().getCause() != null && thread.getException().getClass().equals(RuntimeException.class)) {
                    return new CommandResult(thread.getException().getCause());
                }
                return new CommandResult(thread.getException());
            }

            // Bytes divided by 1048576 and rounded to two significant digits: 3,500,000 bytes
            // gives 3.3, and 500 bytes gives 0.00048.
            BigDecimal mb = new BigDecimal(file.length()).divide(new BigDecimal(1024 * 1024), new MathContext(2));
            StringBuilder buf = new StringBuilder("Data").append(" (").append(mb.toString()).append(" MB) uploaded from: ");
            buf.append(file.getAbsolutePath());
            return new CommandResult("OK", buf.toString());
        } catch (Exception ex) {
            return new CommandResult(ex);
        }
    }

}
