/*
 * Implements "ls", which lists either the caches in the cluster or, when a cache name is given,
 * the keys of that cache, as a text table. execute picks the listing from whether positional
 * arguments exist, builds a CLITableModel through one of the private helpers, then renders it with
 * a leading "total" line, optionally as CSV and optionally without headings. The -l option both
 * asks the cluster for detailed data and adds columns to the table, and --attributes only has an
 * effect together with -l on an entry listing. Caches and entries are sorted case-insensitively by
 * name before rows are added, so the output order does not depend on the order the cluster returns
 * them.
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
import com.velnonex.ibis.server.cluster.data.CacheEntry;
import com.velnonex.ibis.server.cluster.data.CacheEntryList;
import com.velnonex.ibis.server.cluster.data.Caches;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;

import java.io.StringWriter;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;

public class LSCommand implements Command {

    private static final String NAME = "ls";

    /**
     * Long option name only; its value is a comma-separated list of attribute names that become
     * extra columns.
     */
    private static final String ATTRIBUTES_C = "attributes";

    private static final Option ATTRIBUTES;

    /**
     * Short option name checked with hasOption both when fetching data and when choosing the table
     * layout.
     */
    private static final String LONGLISTING_C = "l";

    private static final Option LONGLISTING;

    /**
     * Public option names, used both to register the options in getOptions and to test them in
     * execute.
     */
    public static final String OPTION_USE_CSV_FORMAT = "csv";

    public static final String OPTION_OMIT_HEADERS = "omitheaders";

    static {
        // OptionBuilder keeps its settings in static state until create is called, so each
        // option's setter calls must run together immediately before its own create, as they do in
        // this block.
        OptionBuilder.hasArg( true );
        OptionBuilder.withArgName( "att1,att2" );
        OptionBuilder.withLongOpt( ATTRIBUTES_C );
        OptionBuilder.isRequired( false );
        OptionBuilder.withDescription( "Provide list of additional attributes which should be listed." );
        // create with no argument gives an option known only by its long name, "attributes".
        ATTRIBUTES = OptionBuilder.create( );

        OptionBuilder.hasArg( false );
        OptionBuilder.isRequired( false );
        OptionBuilder.withDescription( "Provide detailed list of caches." );
        // create with "l" gives the short option -l; hasArg(false) is set again because the
        // previous builder settings were cleared by the last create.
        LONGLISTING = OptionBuilder.create( LONGLISTING_C );
    }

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

    @Override
    public CommandResult
        execute( Session session,
                 CommandLine line ) {
        try {
            ClusterClient clusterClient = session.getClusterClient( );

            CLITableModel model;
            // Without positional arguments the caches themselves are listed; with any,
            // listCacheEntries uses only the first argument as the cache name.
            if( line.getArgList( )
                .isEmpty( ) ) {
                model = listCaches( line,
                                    clusterClient );
            } else {
                model = listCacheEntries( line,
                                          clusterClient );
            }

            // The omitheaders flag suppresses both the total line and the column headings, leaving
            // only rows.
            boolean printValuesOnly = line.hasOption( OPTION_OMIT_HEADERS );
            StringWriter writer = new StringWriter( );
            if( !printValuesOnly ) {
                // The count is the number of table rows, e.g. "total 3" for three caches, ended
                // with CRLF.
                writer.write( "total " + model.getRowCount( ) + "\r\n" );
            }
            CLITable table = new CLITable( model );
            // CSV is off unless the csv option is present.
            table.enableCSV( line.hasOption( OPTION_USE_CSV_FORMAT ) );
            table.setPrintColumnHeadings( !printValuesOnly );
            table.print( writer );
            return new CommandResult( "OK",
                                      writer.toString( ) );
        } catch( Exception ex ) {
            return new CommandResult( ex );
        }
    }

    private CLITableModel
        listCacheEntries( CommandLine line,
                          ClusterClient client )
                                                throws VelnonexException {
        // The -l flag is passed to the cluster as well, so detailed entry data is only requested
        // when the long layout will use it.
        CacheEntryList cacheEntryList = client.getCacheEntries( line.getArgs( )[0],
                                                                line.hasOption( LONGLISTING_C ) );
        // Sorted in place by key name, ignoring case, before either layout builds its rows.
        Collections.sort( cacheEntryList,
                          new CaseInsensitiveCacheEntryComparator( ) );
        CLITableModel model;
        if( line.hasOption( LONGLISTING_C ) ) {
            model = printKeyAndAttributeList( line,
                                              cacheEntryList );
        } else {
            model = printKeyOnlyList( cacheEntryList );
        }
        return model;
    }

    /**
     * Short layout: a single KEY column with one row per entry, holding the key's name.
     */
    private CLITableModel
        printKeyOnlyList( CacheEntryList cacheEntries ) {
        CLITableModel model = new CLITableModel( );
        model.addColumn( new CLITableColumn( "KEY" ) );
        for( CacheEntry cacheEntry : cacheEntries ) {
            model.addRow( cacheEntry.getKey( )
                .getName( ) );
        }
        return model;
    }

    /**
     * Long layout: DATE always comes first, then KEY, then one column per requested attribute;
     * each row array must follow the same column order.
     */
    private CLITableModel
        printKeyAndAttributeList( CommandLine line,
                                  CacheEntryList cacheEntryList ) {
        CLITableModel model = new CLITableModel( );
        model.addColumn( new CLITableColumn( "DATE" ) );
        if( line.hasOption( ATTRIBUTES_C ) ) {
            // KEY gets a fixed width of 15 here and attribute columns 20; without attributes the
            // KEY column is left unsized.
            model.addColumn( new CLITableColumn( "KEY", 15 ) );
            // Headings are upper-cased below, but values are looked up with the attribute name
            // exactly as typed.
            List<String> attributes = StringUtil.explode( ",",
                                                          line.getOptionValue( ATTRIBUTES_C ),
                                                          true );
            for( String attribute : attributes ) {
                model.addColumn( new CLITableColumn( attribute.toUpperCase( ),
                                                     20 ) );
            }
            for( CacheEntry cacheEntry : cacheEntryList ) {
                // Sized from the column count so the index fills it exactly: "--attributes a,b"
                // gives 4 columns (DATE, KEY, A, B) and 4 cell values per row.
                Object[] cellValues = new Object[model.getColumnCount( )];
                int i = 0;
                cellValues[i++] = cacheEntry.getLastModified( );
                cellValues[i++] = cacheEntry.getKey( )
                    .getName( );
                for( String attribute : attributes ) {
                    cellValues[i++] = cacheEntry.getAttributeValue( attribute );
                }
                model.addRow( cellValues );
            }
        } else {
            // Without attributes each row is just the last-modified value and the key name.
            model.addColumn( new CLITableColumn( "KEY" ) );
            for( CacheEntry ces : cacheEntryList ) {
                model.addRow( new Object[]{
                    ces.getLastModified( ), ces.getKey( ).getName( )
                } );
            }
        }
        return model;
    }

    /**
     * Cache layout: CACHE MODE, then COUNT only with -l, then CACHE NAME; the row arrays below
     * must match that order.
     */
    private CLITableModel
        listCaches( CommandLine line,
                    ClusterClient client )
                                          throws VelnonexException {
        CLITableModel model = new CLITableModel( );
        model.addColumn( new CLITableColumn( "CACHE MODE",
                                             10,
                                             CLITableColumn.ALIGN.LEFT ) );
        if( line.hasOption( LONGLISTING_C ) ) {
            model.addColumn( new CLITableColumn( "COUNT",
                                                 10,
                                                 CLITableColumn.ALIGN.RIGHT ) );
        }
        model.addColumn( new CLITableColumn( "CACHE NAME" ) );
        // With -l the cluster is asked for detailed cache data, and only then is getSize used for
        // the COUNT column.
        Caches caches = client.getCaches( line.hasOption( LONGLISTING_C ) );
        // Sorted in place by cache name, ignoring case, so e.g. "alpha" comes before "Beta".
        Collections.sort( caches,
                          new CaseInsensitiveCacheNameComparator( ) );
        if( line.hasOption( LONGLISTING_C ) ) {
            for( Cache cache : caches ) {
                model.addRow( new Object[]{
                    cache.getCacheMode( ), cache.getSize( ), cache.getName( )
                } );
            }
        } else {
            for( Cache cache : caches ) {
                model.addRow( new Object[]{
                    cache.getCacheMode( ), cache.getName( )
                } );
            }
        }
        return model;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.velnonex.ibis.cli.Command#getOptions()
     */
    @Override
    public Options
        getOptions( ) {
        // A new Options set is built on each call from the static Option objects and two flags
        // without arguments.
        Options opts = new Options( );
        opts.addOption( LONGLISTING );
        opts.addOption( ATTRIBUTES );
        opts.addOption( OPTION_USE_CSV_FORMAT,
                        false,
                        "Use CSV output format instead of table (false by default)" );
        opts.addOption( OPTION_OMIT_HEADERS,
                        false,
                        "Omit table headings and output of total entries (false by default)" );
        return opts;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.velnonex.ibis.cli.Command#getDescription()
     */
    @Override
    public String
        getDescription( ) {
        return "List cache names or content.";
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.velnonex.ibis.cli.Command#getUsage()
     */
    @Override
    public String
        getUsage( ) {
        return "[cache name]...";
    }

    /**
     * 
     * Simple comparator to sort cache names case insensitive
     * 
     *
     */
    private static class CaseInsensitiveCacheNameComparator implements
        Comparator<Cache> {

        /*
         * (non-Javadoc)
         * 
         * @see java.util.Comparator#compare(java.lang.Object,
         * java.lang.Object)
         */
        @Override
        public int
            compare( Cache o1,
                     Cache o2 ) {
            // Uses the JDK's case-insensitive string order on cache names, so names differing only
            // in case compare equal.
            return String.CASE_INSENSITIVE_ORDER.compare( o1.getName( ),
                                                          o2.getName( ) );

        }

    }

    private static class CaseInsensitiveCacheEntryComparator implements
        Comparator<CacheEntry> {

        /*
         * (non-Javadoc)
         * 
         * @see java.util.Comparator#compare(java.lang.Object,
         * java.lang.Object)
         */
        @Override
        public int
            compare( CacheEntry o1,
                     CacheEntry o2 ) {
            // Same ordering as for caches, applied to the name of each entry's key.
            return String.CASE_INSENSITIVE_ORDER.compare( o1.getKey( )
                .getName( ),
                                                          o2.getKey( )
                                                              .getName( ) );
        }

    }
}
