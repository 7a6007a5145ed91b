/*
 * Offers tab completion of cluster node names. On every completion request it asks the session's
 * cluster client for the current node list, collects each node's name, and lets a jline
 * StringsCompleter match those names against the typed buffer. If the lookup fails, the error is
 * logged and completion offers whatever names were gathered before the failure.
 */
package com.velnonex.ibis.cli.cache;

import com.velnonex.ibis.cli.Session;
import com.velnonex.ibis.server.cluster.data.Node;
import com.velnonex.ibis.server.cluster.data.NodeList;
import com.velnonex.ibis.utils.IBISTracer;

import java.util.ArrayList;
import java.util.List;

import jline.console.completer.Completer;
import jline.console.completer.StringsCompleter;

class NodeNameArgumentCompletor implements Completer {

    private static final IBISTracer Tracer = IBISTracer.getTracer( NodeNameArgumentCompletor.class );

    private Session session;

    NodeNameArgumentCompletor(Session session) {
        this.session = session;
    }

    private List<String> getCacheNames() {
        // The list is rebuilt on every call, so the candidates follow nodes as they join or leave
        // the cluster.
        List<String> nodeNames = new ArrayList<String>();
        try {
            NodeList nodes = session.getClusterClient().getNodes();
            for (Node node : nodes) {
                nodeNames.add(node.getNodeName().getName());
            }
        } catch (Exception ex) {
            // The exception is logged instead of rethrown, so a lost connection only shortens the
            // candidate list and never breaks the console.
            Tracer.error(ex);
        }
        return nodeNames;
    }

    @Override
    public int complete(final String buffer, final int cursor, final List candidates) {
        List<String> cacheNames = getCacheNames();
        // The names are copied into an array because StringsCompleter takes varargs; its return
        // value and candidate filling are passed through unchanged.
        return new StringsCompleter(cacheNames.toArray(new String[cacheNames.size()])).complete(buffer, cursor, candidates);
    }

}
