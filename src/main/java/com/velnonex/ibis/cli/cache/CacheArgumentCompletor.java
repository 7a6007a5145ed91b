/*
 * Tab-completes cache names, fetching them from the session's cluster client the first time they
 * are needed and reusing the stored list for later completions. A failed or empty fetch leaves the
 * list empty, which makes the next completion try to fetch again.
 */
package com.velnonex.ibis.cli.cache;

import com.velnonex.ibis.cli.Session;
import com.velnonex.ibis.server.cluster.data.Cache;
import com.velnonex.ibis.server.cluster.data.Caches;

import java.util.ArrayList;
import java.util.List;

import jline.console.completer.Completer;
import jline.console.completer.StringsCompleter;

/**
 * 
 * Auto-completes cache names.
 * 
 * 
 */
class CacheArgumentCompletor implements Completer {

    private final Session session;

    /**
     * Filled lazily by getCacheNames; an empty list means "not loaded yet" and triggers a new
     * fetch.
     */
    private final List<String> cacheNames = new ArrayList<String>( );

    CacheArgumentCompletor( Session session ) {
        this.session = session;
    }

    private List<String> getCacheNames( ) {
        // Names are only requested from the cluster while the list is empty, so once filled it is
        // not refreshed for the lifetime of this completer.
        if( cacheNames.isEmpty( ) ) {
            try {
                Caches css = session.getClusterClient( )
                    .getCaches( false );
                for( Cache cs : css ) {
                    cacheNames.add( cs.getName( ) );
                }
            } catch( Exception e ) {
                // try again later
            }
        }
        return cacheNames;
    }

    /*
     * (non-Javadoc)
     * 
     * @see jline.console.completer.Completer#complete(java.lang.String,
     * int, java.util.List)
     */
    @Override
    public int
        complete( String buffer,
                  int cursor,
                  List candidates ) {
        List<String> names = getCacheNames( );
        // A fresh StringsCompleter is built from the current names on every call, and its return
        // value and the candidates it adds are passed straight back to jline.
        return new StringsCompleter( names.toArray( new String[names.size( )] ) ).complete( buffer,
                                                                                            cursor,
                                                                                            candidates );
    }
}
