/*
 * Creates one cache-name completer and one node-name completer for a session and returns those
 * same instances on every call, so all commands given completers by one provider share them and
 * any names they have loaded.
 */
package com.velnonex.ibis.cli.cache;

import com.velnonex.ibis.cli.Session;

public class CompletorProvider {

    private CacheArgumentCompletor cas;

    private NodeNameArgumentCompletor nodeNameArgumentCompletor;

    public CompletorProvider( Session session ) {
        cas = new CacheArgumentCompletor( session );
        nodeNameArgumentCompletor = new NodeNameArgumentCompletor( session );
    }

    /**
     * @return the ==cas==
     */
    CacheArgumentCompletor
        getCacheArgumentCompletor( ) {
        return this.cas;
    }

    /**
     * @return the ==nodeNameArgumentCompletor==
     */
    NodeNameArgumentCompletor
        getNodeNameArgumentCompletor( ) {
        return this.nodeNameArgumentCompletor;
    }

}
