// Stand-in for Saxon-PE's net.sf.saxon.option.dom4j.DOM4JDocumentWrapper, which no package registry serves for Saxon 10:
// gives Saxon a dom4j document as a tree. It hands on to Saxon-HE, which builds its own tree from the document's SAX
// events (org.dom4j.io.DocumentSource); the tree is a copy, not a live view.
package net.sf.saxon.option.dom4j;

import net.sf.saxon.Configuration;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.TreeInfo;
import net.sf.saxon.trans.XPathException;
import org.dom4j.Document;
import org.dom4j.io.DocumentSource;

public class DOM4JDocumentWrapper {
    private final TreeInfo tree;

    public DOM4JDocumentWrapper(Document document, String baseURI, Configuration config) throws XPathException {
        DocumentSource source = new DocumentSource(document);
        source.setSystemId(baseURI);
        tree = config.buildDocumentTree(source);
    }

    public NodeInfo getRootNode() {
        return tree.getRootNode();
    }
}
