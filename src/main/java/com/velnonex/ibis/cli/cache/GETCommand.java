/*
 * Implements "get", which downloads one cache entry from the cluster into a local file. Arguments
 * are checked in order (cache, key, file) so the message names the first one missing; the cluster
 * client then returns a download thread, which is started and joined so the command blocks until
 * the transfer ends. The outcome is read from the thread afterwards: a recorded exception becomes
 * an error result, otherwise the file size in MB and its absolute path are reported.
 */
package com.velnonex.ibis.cli.cache;

import com.velnonex.ibis.cli.Command;
import com.velnonex.ibis.cli.CommandResult;
import com.velnonex.ibis.cli.Session;
import com.velnonex.ibis.configuration.utils.io.MultipartDownloadThread;
import com.velnonex.ibis.server.cache.CacheKey;
import com.velnonex.ibis.server.cluster.ClusterClient;

import java.io.File;
import java.math.BigDecimal;
import java.math.MathContext;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Options;

public class GETCommand implements Command {

    private static final String NAME = "get";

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
        return "<CACHE> <KEY> <FILE>";
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.velnonex.ibis.cli.Command#getDescription()
     */
    @Override
    public String
        getDescription( ) {
        return "Downloads cache entry into file.";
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

            // The three checks are cumulative: with two arguments the first two pass and the
            // result is "Missing <FILE> argument.".
            if( line.getArgs( ).length < 1 ) {
                return new CommandResult( "ERROR",
                                          "Missing <CACHE> argument." );
            }
            if( line.getArgs( ).length < 2 ) {
                return new CommandResult( "ERROR",
                                          "Missing <KEY> argument." );
            }

            if( line.getArgs( ).length < 3 ) {
                return new CommandResult( "ERROR",
                                          "Missing <FILE> argument." );
            }

            ClusterClient cc = session.getClusterClient( );

            // A relative name is resolved against the process's working directory, which is why
            // the success message prints the absolute path.
            File outputFile = new File( line.getArgs( )[2] );

            // The first argument is the cache name and the second is turned into a key through
            // CacheKey.cacheKey before the download is set up.
            MultipartDownloadThread thread = cc.downloadData( outputFile,
                                                              line.getArgs( )[0],
                                                              CacheKey.cacheKey( line.getArgs( )[1] ) );
            // join waits for the transfer to finish; errors inside the thread are not thrown here,
            // so they must be read back through exceptionOccured and getException below.
            thread.start( );
            thread.join( );

            if( thread.exceptionOccured( ) ) {
                // The class test is exact, so only a plain RuntimeException is unwrapped; its
                // subclasses, or one without a cause, are reported as they are.
                if( thread.getException( )
                    .getCause( ) != null
                    && thread.getException( )
                        .getClass( )
                        .equals( RuntimeException.class ) ) {
                    // a plain RuntimeException only wraps the cause,
                    // return the cause to the user
                    return new CommandResult( thread.getException( )
                        .getCause( ) );
                }
                return new CommandResult( thread.getException( ) );
            } else {
                // MathContext(2) keeps two significant digits: 5,000,000 bytes gives 4.768... and
                // prints as 4.8, while 150,000,000 bytes gives 143.05..., rounds to 1.4E+2 and
                // prints in that form; an empty file prints 0.
                BigDecimal mb = new BigDecimal( outputFile.length( ) ).divide( new BigDecimal( 1024 * 1024 ),
                                                                               new MathContext( 2 ) );

                StringBuilder buf = new StringBuilder( ).append( "Data" )
                    .append( " (" )
                    .append( mb.toString( ) )
                    .append( " MB) stored to: " );
                buf.append( outputFile.getAbsolutePath( ) );

                return new CommandResult( "OK",
                                          buf.toString( ) );
            }
        } catch( Exception ex ) {
            // Also catches InterruptedException from join, which is reported like any other
            // failure.
            return new CommandResult( ex );
        }
    }

}
