/*
 * Implements the "show" command, which fetches the value stored under a key in a named cache and
 * returns it as text. It starts the cluster client's multipart download thread with no output file
 * and waits for it to finish. The bytes held by the thread are then decoded as UTF-8. Failures
 * from the thread are unwrapped as in "put", and any other exception becomes an error result.
 */
package com.velnonex.ibis.cli.cache;

import com.velnonex.ibis.cli.Command;
import com.velnonex.ibis.cli.CommandResult;
import com.velnonex.ibis.cli.Session;
import com.velnonex.ibis.configuration.utils.io.MultipartDownloadThread;
import com.velnonex.ibis.server.cache.CacheKey;
import com.velnonex.ibis.server.cluster.ClusterClient;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Options;

public class SHOWCommand implements Command {

    /**
     * Contains the name of the command.
     */
    private static final String NAME = "show";

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public String getUsage() {
        return "<CACHE> <KEY>";
    }

    @Override
    public String getDescription() {
        return "Displays content as string.";
    }

    @Override
    public Options getOptions() {
        return new Options();
    }

    @Override
    public CommandResult execute(Session session, CommandLine line) {
        try {
            if (line.getArgs().length < 1) {
                return new CommandResult("ERROR", "Missing <CACHE> argument.");
            }
            if (line.getArgs().length < 2) {
                return new CommandResult("ERROR", "Missing <KEY> argument.");
            }
            ClusterClient cc = session.getClusterClient();
            // The first argument is null here; the content is read afterwards from getInputData,
            // not from a file.
            MultipartDownloadThread thread = cc.downloadData(null, line.getArgs()[0], CacheKey.cacheKey(line.getArgs()[1]));
            thread.start();
            thread.join();
            if (thread.exceptionOccured()) {
                // Unwraps only an exact RuntimeException with a cause; other exceptions are
                // reported unchanged.
                if (thread.getException().getCause() != null && thread.getException().getClass().equals(RuntimeException.class)) {
                    return new CommandResult(thread.getException().getCause());
                }
                return new CommandResult(thread.getException());
            }
            // The whole value is decoded in memory; byte sequences that are not valid UTF-8 become
            // replacement characters under this String constructor.
            return new CommandResult("OK", new String(thread.getInputData(), "UTF-8"));
        } catch (Exception ex) {
            return new CommandResult(ex);
        }
    }

}
