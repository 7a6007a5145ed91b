/*
 * Implements the "trace" command, which fetches the trace log of one cluster node. The node name
 * is the required first argument. Only when -d names a file does it start the cluster client's
 * multipart download thread into that file, wait for it, and report the stored size in megabytes
 * and the absolute path. Without -d it returns an empty OK result and contacts no node. Any
 * Throwable, errors included, becomes an error result.
 */
package com.velnonex.ibis.cli.cache;

import com.velnonex.ibis.cli.Command;
import com.velnonex.ibis.cli.CommandResult;
import com.velnonex.ibis.cli.Session;
import com.velnonex.ibis.configuration.utils.io.MultipartDownloadThread;
import com.velnonex.ibis.server.cache.NodeName;
import com.velnonex.ibis.server.cluster.ClusterClient;

import java.io.File;
import java.math.BigDecimal;
import java.math.MathContext;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Options;

public class TRACECommand implements Command {

    /**
     * Contains the name of the command.
     */
    private static final String NAME = "trace";

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public String getUsage() {
        return "<NODENAME> [-d <FILENAME>]";
    }

    @Override
    public String getDescription() {
        return "Downloads trace log from specific node in cluster.";
    }

    @Override
    public Options getOptions() {
        Options opts = new Options();
        // -d (or --download) takes a value: the path of the file the trace is written to.
        opts.addOption("d", "download", true, "Downloads trace log and stores it in a file.");
        return opts;
    }

    @Override
    public CommandResult execute(Session session, CommandLine line) {
        // This check runs before the try block, so a missing node name is rejected even when -d is
        // absent.
        if (line.getArgs().length < 1) {
            return new CommandResult("ERROR", "Missing <NODENAME> argument.");
        }
        CommandResult res;
        try {
            if (line.hasOption("d")) {
                String fileName = line.getOptionValue("d");
                ClusterClient cc = session.getClusterClient();
                File outputFile = new File(fileName);
                MultipartDownloadThread thread = cc.clusterDownloadTrace(outputFile, NodeName.nodeName(line.getArgs()[0]));
                thread.start();
                thread.join();
                if (thread.exceptionOccured()) {
                    // Unlike "put" and "show", the thread's exception is reported as it is, with
                    // no unwrapping of a RuntimeException cause.
                    return new CommandResult(thread.getException());
                }
                // Bytes written divided by 1048576, to two significant digits: 10,000,000 bytes
                // gives 9.5.
                BigDecimal mb = new BigDecimal(outputFile.length()).divide(new BigDecimal(1024 * 1024), new MathContext(2));
                StringBuilder buf = new StringBuilder("Trace data").append(" (").append(mb.toString()).append(" MB) stored in: ");
                buf.append(outputFile.getAbsolutePath());
                res = new CommandResult("OK", buf.toString());
            } else {
                // Without -d the node name is checked for presence but no download happens.
                res = new CommandResult("OK", "");
            }
        } catch (Throwable ex) {
            res = new CommandResult(ex);
        }
        return res;
    }

}
