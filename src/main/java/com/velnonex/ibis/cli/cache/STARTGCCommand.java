/*
 * Implements the "startgc" command, which asks the cluster client to start garbage collection
 * across the cluster. It takes no arguments or options and returns an empty OK result, or an error
 * result with the exception.
 */
package com.velnonex.ibis.cli.cache;

import com.velnonex.ibis.cli.Command;
import com.velnonex.ibis.cli.CommandResult;
import com.velnonex.ibis.cli.Session;
import com.velnonex.ibis.server.cluster.ClusterClient;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Options;

public class STARTGCCommand implements Command {

    @Override
    public String getName() {
        return "startgc";
    }

    @Override
    public String getUsage() {
        return null; // no extra parameters available
    }

    @Override
    public String getDescription() {
        return "Start garbage collection inside cluster.";
    }

    @Override
    public Options getOptions() {
        return new Options();
    }

    @Override
    public CommandResult execute(Session session, CommandLine line) {
        try {
            ClusterClient cc = session.getClusterClient();
            // The result reports only that this request returned without an exception, not what
            // the collection did.
            cc.startGarbageCollector();
            return new CommandResult("OK", "");
        } catch (Exception ex) {
            return new CommandResult(ex);
        }
    }

}
