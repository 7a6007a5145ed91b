/*
 * Implements the "clear" command, which passes the cache names given on the command line to the
 * cluster client's clearCache call. execute takes the cluster client from the session, refuses to
 * run without at least one argument, and reports OK with an empty message once clearCache returns.
 * Any exception raised while doing so is turned into an error result rather than propagated to the
 * shell.
 */
package com.velnonex.ibis.cli.cache;

import com.velnonex.ibis.cli.Command;
import com.velnonex.ibis.cli.CommandResult;
import com.velnonex.ibis.cli.Session;
import com.velnonex.ibis.server.cluster.ClusterClient;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Options;

public class CLEARCommand implements Command {

    private static final String NAME = "clear";

    /*
     * (non-Javadoc)
     * 
     * @see com.velnonex.ibis.cli.Command#getName()
     */
    @Override
    public String
        getName( ) {
        return NAME;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.velnonex.ibis.cli.Command#getUsage()
     */
    @Override
    public String
        getUsage( ) {
        return "<CACHE>";
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.velnonex.ibis.cli.Command#getDescription()
     */
    @Override
    public String
        getDescription( ) {
        return "Removes all entries from cache.";
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.velnonex.ibis.cli.Command#getOptions()
     */
    @Override
    public Options
        getOptions( ) {
        return new Options( );
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.velnonex.ibis.cli.Command#execute(com.velnonex.ibis.cli.Session,
     * org.apache.commons.cli.CommandLine)
     */
    @Override
    public CommandResult
        execute( Session session,
                 CommandLine line ) {
        try {
            ClusterClient cc = session.getClusterClient( );
            // With no positional arguments an ERROR result naming the missing argument is
            // returned, and clearCache is never called.
            if( line.getArgs( ).length < 1 ) {
                return new CommandResult( "ERROR",
                                          "Missing <CACHE> argument." );
            }

            // The whole argument array is handed over in one call, so "clear a b" passes both
            // names, not just the first.
            cc.clearCache(line.getArgs());

            return new CommandResult( "OK",
                                      "" );
        } catch( Exception ex ) {
            // Failures from the session or the cluster client end up here and are reported through
            // the exception-based result.
            return new CommandResult( ex );
        }
    }

}
