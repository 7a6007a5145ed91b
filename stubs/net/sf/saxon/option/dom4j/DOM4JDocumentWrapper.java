// Stand-in for Saxon-PE's net.sf.saxon.option.dom4j.DOM4JDocumentWrapper, which no package registry serves for Saxon 10:
// gives Saxon-HE a dom4j document (or a detached element) as a tree of DOM4JNodeWrapper nodes, a live view of the
// dom4j nodes, so that nodes selected by XPath come back as the dom4j nodes themselves.
package net.sf.saxon.option.dom4j;

import net.sf.saxon.Configuration;
import net.sf.saxon.om.GenericTreeInfo;
import net.sf.saxon.om.NodeInfo;
import org.dom4j.Node;

public class DOM4JDocumentWrapper extends GenericTreeInfo {

    /**
     * This stub also takes a detached element as the root, while Saxon-PE's constructor takes a
     * dom4j Document.
     */
    public DOM4JDocumentWrapper(Node root, String baseURI, Configuration config) {
        super(config);
        setSystemId(baseURI);
        setRootNode(new DOM4JNodeWrapper(root, this, null, 0));
    }

    /** The wrapper of a node of this tree. */
    public NodeInfo wrap(Node node) {
        DOM4JNodeWrapper root = (DOM4JNodeWrapper) getRootNode();
        return node == root.getUnderlyingNode() ? root : new DOM4JNodeWrapper(node, this, null, -1);
    }
}
