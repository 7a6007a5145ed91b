/*
 * Implements the "rm" command, which removes keys from a named cache through the cluster client.
 * The first argument is the cache and each later argument is a key. The -w flag is passed along
 * with every removal to turn on wildcard matching. Removals run in argument order; an exception
 * stops the loop and becomes an error result, and keys removed before it stay removed.
 */
package com.velnonex.ibis.cli.cache;

import com.velnonex.ibis.cli.Command;
import com.velnonex.ibis.cli.CommandResult;
import com.velnonex.ibis.cli.Session;
import com.velnonex.ibis.server.cache.CacheKey;
import com.velnonex.ibis.server.cluster.ClusterClient;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Options;

public class RMCommand implements Command {

    /**
     * Contains the name of the command.
     */
    private static final String NAME = "rm";

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public String getUsage() {
        return "[OPTIONS] <CACHE> <KEY>...";
    }

    @Override
    public String getDescription() {
        return "Removes KEY from CACHE";
    }

    @Override
    public Options getOptions() {
        Options opts = new Options();
        // Short option only, with no value, so "-w" applies to every key given on the line.
        opts.addOption("w", null, false, "Support wildcards for key.");
        return opts;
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
            // Every key argument after the cache name is removed.
            for (int i = 1; i < line.getArgs().length; i++) {
                // The cache name is parsed once per key from the same argument; a failure on one
                // key skips all keys after it.
                cc.removeCacheEntry(line.getArgs()[0], CacheKey.cacheKey(line.getArgs()[i]), line.hasOption("w"));
            }
            // Success carries an empty message, with no count of removed entries.
            return new CommandResult("OK", "");
        } catch (Exception ex) {
            return new CommandResult(ex);
        }
    }

}
