// Stand-in for Saxon-PE's net.sf.saxon.option.dom4j.DOM4JObjectModel, which no package registry serves for Saxon 10:
// lets Saxon-HE take dom4j nodes as input (wrapped in a DOM4JDocumentWrapper tree) and hand wrapped nodes back to Java
// as the dom4j nodes they wrap.
package net.sf.saxon.option.dom4j;

import javax.xml.transform.Result;
import javax.xml.transform.Source;
import net.sf.saxon.Configuration;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.expr.JPConverter;
import net.sf.saxon.expr.PJConverter;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.lib.ExternalObjectModel;
import net.sf.saxon.lib.NamespaceConstant;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.pattern.AnyNodeTest;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.wrapper.VirtualNode;
import net.sf.saxon.type.ItemType;
import org.dom4j.Node;

public class DOM4JObjectModel implements ExternalObjectModel {

    public String getDocumentClassName() { return "org.dom4j.Document"; }

    public String getIdentifyingURI() { return NamespaceConstant.OBJECT_MODEL_DOM4J; }

    public PJConverter getPJConverter(Class<?> targetClass) {
        if (!Node.class.isAssignableFrom(targetClass)) return null;
        return new PJConverter() {
            public Object convert(Sequence value, Class<?> target, XPathContext context) throws XPathException {
                Item item = value.head();
                Object real = item instanceof VirtualNode ? ((VirtualNode) item).getRealNode() : null;
                return target.isInstance(real) ? real : null;
            }
        };
    }

    public JPConverter getJPConverter(Class sourceClass, Configuration config) {
        if (!Node.class.isAssignableFrom(sourceClass)) return null;
        return new JPConverter() {
            public Sequence convert(Object object, XPathContext context) {
                return wrap((Node) object, context.getConfiguration());
            }

            public ItemType getItemType() { return AnyNodeTest.getInstance(); }
        };
    }

    /** The node, in a tree over its document (or over its topmost ancestor when it has no document). */
    public static NodeInfo wrap(Node node, Configuration config) {
        Node root = node.getDocument();
        if (root == null) {
            root = node;
            while (root.getParent() != null) root = root.getParent();
        }
        return new DOM4JDocumentWrapper(root, "", config).wrap(node);
    }

    public PJConverter getNodeListCreator(Object node) { return null; }

    public Receiver getDocumentBuilder(Result result) { return null; }

    public boolean sendSource(Source source, Receiver receiver) { return false; }

    public NodeInfo unravel(Source source, Configuration config) { return null; }
}
