/*
 * Implements "mu", which reports the memory usage of caches per node as a table with one column
 * per node. collectAndFormatData drives three steps in order: collectData asks the cluster client
 * for usage, optionally cluster-wide and limited to the named caches; transformToMap reshapes the
 * reply into node name to cache name to byte count; format builds the table. Node columns and
 * cache rows are both sorted by name, and values are printed in bytes or, with -m, converted
 * through ByteUnit. A cache missing on a node shows as "-" in that node's column.
 */
package com.velnonex.ibis.cli.cache;

import com.velnonex.ibis.cli.Command;
import com.velnonex.ibis.cli.CommandResult;
import com.velnonex.ibis.cli.Session;
import com.velnonex.ibis.cli.utils.CLITable;
import com.velnonex.ibis.cli.utils.CLITableColumn;
import com.velnonex.ibis.cli.utils.CLITableModel;
import com.velnonex.ibis.server.cluster.ClusterClient;
import com.velnonex.ibis.server.cluster.data.Cache;
import com.velnonex.ibis.server.cluster.data.NodeCaches;
import com.velnonex.ibis.server.cluster.data.NodeCachesEntry;
import com.velnonex.ibis.utils.ByteUnit;
import com.velnonex.ibis.utils.VelnonexException;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;

public class MUCommand implements Command {

    private static final String NAME = "mu";

    private static final String PRINT_IN_MEGABYTES_C = "m";

    private static final Option PRINT_IN_MEGABYTES;

    private static final String CLUSTERWIDE_C = "c";

    private static final Option CLUSTERWIDE;

    static {
        // As in other commands, OptionBuilder holds static state, so each option's settings must
        // immediately precede its create call.
        OptionBuilder.isRequired( false );
        OptionBuilder.withDescription( "Print memory usage in megabytes (MiB)." );
        // Neither option takes an argument; both are plain flags tested with hasOption.
        PRINT_IN_MEGABYTES = OptionBuilder.create( PRINT_IN_MEGABYTES_C );
        OptionBuilder.isRequired( false );
        OptionBuilder.withDescription( "Provide cluster-wide memory usage for each node." );
        CLUSTERWIDE = OptionBuilder.create( CLUSTERWIDE_C );
    }

    @Override
    public String
        getName( ) {
        return NAME;
    }

    @Override
    public String
        getUsage( ) {
        return "[cache name]...";
    }

    @Override
    public String
        getDescription( ) {
        return "List memory usage of byte[] caches.";
    }

    @Override
    public Options
        getOptions( ) {
        Options opts = new Options( );
        opts.addOption( CLUSTERWIDE );
        opts.addOption( PRINT_IN_MEGABYTES );
        return opts;
    }

    @Override
    public CommandResult
        execute( Session session,
                 CommandLine line ) {
        try {
            // Data gathering and table building are split out so the whole pipeline can be run
            // without printing.
            CLITableModel model = collectAndFormatData( session,
                                                        line );

            StringWriter writer = new StringWriter( );
            CLITable t = new CLITable( model );
            t.print( writer );
            return new CommandResult( "OK",
                                      writer.toString( ) );
        } catch( Exception ex ) {
            return new CommandResult( ex );
        }
    }

    protected CLITableModel
        collectAndFormatData( Session session,
                              CommandLine line )
                                                throws VelnonexException {
        NodeCaches data = collectData( session,
                                       line );
        // The megabytes flag is read here and only affects how values are formatted, not what is
        // fetched.
        return format( transformToMap( data ),
                       line.hasOption( PRINT_IN_MEGABYTES_C ) );
    }

    /**
     * retrieve data from server
     * 
     * @param session
     * @param line
     * @return
     * @throws VelnonexException
     */
    protected NodeCaches
        collectData( Session session,
                     CommandLine line )
                                       throws VelnonexException {
        ClusterClient cc = session.getClusterClient( );
        // Positional arguments become a set, so repeated cache names are passed to the cluster
        // only once.
        return cc.getCacheMemoryUsage( line.hasOption( CLUSTERWIDE_C ),
                                                              new HashSet<String>( line.getArgList( ) ) );
    }

    /**
     * prepare output
     * 
     * @param nodes
     * @param printInMiBytes
     * @return
     */
    protected CLITableModel
        format( Map<String, Map<String, Long>> nodes,
                boolean printInMiBytes ) {
        CLITableModel model = new CLITableModel( );
        // The map is a HashMap with no defined key order, so node names are sorted to give stable
        // column order.
        List<String> nodeNames = new ArrayList<String>( nodes.keySet( ) );
        Collections.sort( nodeNames );

        createTableHeader( model,
                           nodeNames );

        createTableBody( model,
                         nodeNames,
                         nodes,
                         printInMiBytes );

        return model;
    }

    private void
        createTableHeader( CLITableModel model,
                           List<String> nodeNames ) {
        // CACHE NAME comes first, followed by one column per node in the sorted order;
        // createTableBody must emit values in that same order.
        model.addColumn( new CLITableColumn( "CACHE NAME" ) );
        for( String nodeName : nodeNames ) {
            model.addColumn( new CLITableColumn( nodeName ) );
        }
    }

    private void
        createTableBody( CLITableModel model,
                         List<String> nodeNames,
                         Map<String, Map<String, Long>> nodes,
                         boolean printInMiBytes ) {
        // With no nodes the table has only the CACHE NAME heading and no rows.
        if( nodes.isEmpty( ) ) {
            return;
        }
        // expect that each node has the same number of caches
        Map<String, Long> firstCacheMap = nodes.values( )
            .iterator( )
            .next( );

        // Row names come from a single node's map, the first in the HashMap's iteration order,
        // sorted alphabetically.
        List<String> cacheNames = new ArrayList<String>( firstCacheMap.keySet( ) );
        Collections.sort( cacheNames );

        for( String cacheName : cacheNames ) {

            List<String> values = new ArrayList<String>( );
            values.add( cacheName );

            for( String nodeName : nodeNames ) {
                // a cache name may be missing on some nodes
                Long sizeInBytes = nodes.get( nodeName )
                    .get( cacheName );

                // A null means this node reported no usage for the cache, e.g. node B lacking
                // cache "x" gives the cell "-".
                if( sizeInBytes == null ) {
                    values.add( "-" );
                } else if( printInMiBytes ) {
                    values.add( Long.toString( ByteUnit.BYTES.toMBytes( sizeInBytes ) ) );
                } else {
                    values.add( Long.toString( sizeInBytes ) );
                }
            }

            // Cells are the cache name followed by one value per node, matching the header built
            // earlier.
            model.addRow( values.toArray( ) );
        }
    }

    /**
     * @param nodeCaches
     * @return Mapping node name -> cache name -> cache memory usage
     */
    private Map<String, Map<String, Long>>
        transformToMap( NodeCaches nodeCaches ) {
        // Reshapes the reply into node name to cache name to bytes; a repeated node name or a
        // repeated cache name within one node keeps only the last value put.
        Map<String, Map<String, Long>> map = new HashMap<String, Map<String, Long>>( );
        for( NodeCachesEntry entry : nodeCaches.getNodeCaches( ) ) {
            Map<String, Long> cacheMap = new HashMap<String, Long>( );
            for( Cache cache : entry.caches ) {
                cacheMap.put( cache.getName( ),
                              cache.getMemoryUsage( ) );
            }
            map.put( entry.nodeName,
                     cacheMap );
        }
        return map;
    }
}
