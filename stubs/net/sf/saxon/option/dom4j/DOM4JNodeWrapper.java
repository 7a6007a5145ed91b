// Stand-in for Saxon-PE's net.sf.saxon.option.dom4j.DOM4JNodeWrapper, which no package registry serves for Saxon 10:
// one dom4j node (document, element, attribute, text/CDATA, comment, processing instruction) as a Saxon-HE NodeInfo.
// Children are the branch's content less its namespace declarations; getRealNode() gives back the dom4j node.
package net.sf.saxon.option.dom4j;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;
import net.sf.saxon.om.NamespaceBinding;
import net.sf.saxon.om.NamespaceMap;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.tree.iter.AxisIterator;
import net.sf.saxon.tree.iter.EmptyIterator;
import net.sf.saxon.tree.iter.ListIterator;
import net.sf.saxon.tree.util.FastStringBuffer;
import net.sf.saxon.tree.util.Navigator;
import net.sf.saxon.tree.util.SteppingNavigator;
import net.sf.saxon.tree.util.SteppingNode;
import net.sf.saxon.tree.wrapper.AbstractNodeWrapper;
import net.sf.saxon.tree.wrapper.SiblingCountingNode;
import net.sf.saxon.type.Type;
import org.dom4j.Attribute;
import org.dom4j.Branch;
import org.dom4j.CharacterData;
import org.dom4j.Comment;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.Node;
import org.dom4j.ProcessingInstruction;

public class DOM4JNodeWrapper extends AbstractNodeWrapper implements SiblingCountingNode, SteppingNode<DOM4JNodeWrapper> {
    private final Node node;
    private final short kind;
    private DOM4JNodeWrapper parent;
    private int index;
    private List<Node> children;

    DOM4JNodeWrapper(Node node, DOM4JDocumentWrapper tree, DOM4JNodeWrapper parent, int index) {
        this.node = node;
        this.treeInfo = tree;
        this.parent = parent;
        this.index = index;
        // In this stub a dom4j Namespace node throws IllegalArgumentException here, while
        // Saxon-PE's wrapper gives it the namespace node kind.
        if (node instanceof Document) kind = Type.DOCUMENT;
        else if (node instanceof Element) kind = Type.ELEMENT;
        else if (node instanceof Attribute) kind = Type.ATTRIBUTE;
        else if (node instanceof Comment) kind = Type.COMMENT;
        else if (node instanceof ProcessingInstruction) kind = Type.PROCESSING_INSTRUCTION;
        else if (node instanceof CharacterData) kind = Type.TEXT;
        else throw new IllegalArgumentException("dom4j node of a kind XPath does not know: " + node.getClass().getName());
    }

    private static boolean isChild(Object o) {
        return o instanceof Element || o instanceof CharacterData || o instanceof ProcessingInstruction;
    }

    private List<Node> kids() {
        if (children == null) {
            children = new ArrayList<>();
            if (node instanceof Branch) {
                for (Object o : ((Branch) node).content()) if (isChild(o)) children.add((Node) o);
            }
        }
        return children;
    }

    private DOM4JNodeWrapper child(int i) {
        List<Node> list = kids();
        return i >= 0 && i < list.size() ? new DOM4JNodeWrapper(list.get(i), (DOM4JDocumentWrapper) treeInfo, this, i) : null;
    }

    public Object getUnderlyingNode() { return node; }

    public int getNodeKind() { return kind; }

    public int compareOrder(NodeInfo other) {
        return other instanceof SiblingCountingNode ? Navigator.compareOrder(this, (SiblingCountingNode) other) : -other.compareOrder(this);
    }

    public CharSequence getStringValueCS() {
        if (kind == Type.ELEMENT || kind == Type.DOCUMENT) return node.getStringValue();
        return node.getText() == null ? "" : node.getText();
    }

    public String getLocalPart() {
        if (kind == Type.ELEMENT || kind == Type.ATTRIBUTE) return node.getName();
        return kind == Type.PROCESSING_INSTRUCTION ? ((ProcessingInstruction) node).getTarget() : "";
    }

    public String getPrefix() {
        if (kind == Type.ELEMENT) return ((Element) node).getNamespacePrefix();
        return kind == Type.ATTRIBUTE ? ((Attribute) node).getNamespacePrefix() : "";
    }

    public String getURI() {
        if (kind == Type.ELEMENT) return ((Element) node).getNamespaceURI();
        return kind == Type.ATTRIBUTE ? ((Attribute) node).getNamespaceURI() : "";
    }

    public DOM4JNodeWrapper getParent() {
        if (parent == null && kind != Type.DOCUMENT) {
            Node p = node.getParent();
            if (p == null && node.getDocument() != null && node != node.getDocument()) p = node.getDocument();
            if (p != null) parent = (DOM4JNodeWrapper) ((DOM4JDocumentWrapper) treeInfo).wrap(p);
        }
        return parent;
    }

    public int getSiblingPosition() {
        if (index < 0) {
            DOM4JNodeWrapper p = getParent();
            List<?> siblings = p == null ? List.of(node)
                    : kind == Type.ATTRIBUTE ? ((Element) p.node).attributes() : p.kids();
            index = Math.max(0, siblings.indexOf(node));
        }
        return index;
    }

    public DOM4JNodeWrapper getFirstChild() { return child(0); }

    public DOM4JNodeWrapper getNextSibling() {
        return kind == Type.ATTRIBUTE || getParent() == null ? null : parent.child(getSiblingPosition() + 1);
    }

    public DOM4JNodeWrapper getPreviousSibling() {
        return kind == Type.ATTRIBUTE || getParent() == null ? null : parent.child(getSiblingPosition() - 1);
    }

    public DOM4JNodeWrapper getSuccessorElement(DOM4JNodeWrapper anchor, String uri, String local) {
        DOM4JNodeWrapper next = this;
        while (true) {
            DOM4JNodeWrapper n = next.getFirstChild();
            while (n == null && next != null && !next.equals(anchor)) {
                n = next.getNextSibling();
                if (n == null) next = next.getParent();
            }
            if (n == null) return null;
            next = n;
            if (n.kind == Type.ELEMENT && (uri == null || uri.equals(n.getURI())) && (local == null || local.equals(n.getLocalPart()))) {
                return n;
            }
        }
    }

    public String getAttributeValue(String uri, String local) {
        if (kind != Type.ELEMENT) return null;
        for (Attribute a : ((Element) node).attributes()) {
            if (a.getName().equals(local) && a.getNamespaceURI().equals(uri)) return a.getValue();
        }
        return null;
    }

    public boolean hasChildNodes() { return !kids().isEmpty(); }

    public void generateId(FastStringBuffer buffer) { Navigator.appendSequentialKey(this, buffer, true); }

    protected AxisIterator iterateAttributes(Predicate<? super NodeInfo> test) {
        if (kind != Type.ELEMENT) return EmptyIterator.ofNodes();
        List<NodeInfo> list = new ArrayList<>();
        List<Attribute> attributes = ((Element) node).attributes();
        for (int i = 0; i < attributes.size(); i++) list.add(new DOM4JNodeWrapper(attributes.get(i), (DOM4JDocumentWrapper) treeInfo, this, i));
        return new Navigator.AxisFilter(new ListIterator.OfNodes(list), test);
    }

    protected AxisIterator iterateChildren(Predicate<? super NodeInfo> test) {
        List<NodeInfo> list = new ArrayList<>();
        for (int i = 0; i < kids().size(); i++) list.add(child(i));
        return new Navigator.AxisFilter(new ListIterator.OfNodes(list), test);
    }

    protected AxisIterator iterateSiblings(Predicate<? super NodeInfo> test, boolean forwards) {
        List<NodeInfo> list = new ArrayList<>();
        if (kind != Type.ATTRIBUTE && getParent() != null) {
            int me = getSiblingPosition();
            if (forwards) for (int i = me + 1; i < parent.kids().size(); i++) list.add(parent.child(i));
            else for (int i = me - 1; i >= 0; i--) list.add(parent.child(i));
        }
        return new Navigator.AxisFilter(new ListIterator.OfNodes(list), test);
    }

    protected AxisIterator iterateDescendants(Predicate<? super NodeInfo> test, boolean includeSelf) {
        return new SteppingNavigator.DescendantAxisIterator<>(this, includeSelf, test);
    }

    public NamespaceBinding[] getDeclaredNamespaces(NamespaceBinding[] buffer) {
        if (kind != Type.ELEMENT) return NamespaceBinding.EMPTY_ARRAY;
        DOM4JNodeWrapper p = getParent();
        NamespaceMap outer = p != null && p.kind == Type.ELEMENT ? p.getAllNamespaces() : NamespaceMap.emptyMap();
        return getAllNamespaces().getDifferences(outer, false);
    }

    public NamespaceMap getAllNamespaces() {
        if (kind != Type.ELEMENT) return null;
        DOM4JNodeWrapper p = getParent();
        NamespaceMap map = p != null && p.kind == Type.ELEMENT ? p.getAllNamespaces() : NamespaceMap.emptyMap();
        Element e = (Element) node;
        for (Namespace ns : e.declaredNamespaces()) map = bind(map, ns.getPrefix(), ns.getURI());
        map = bind(map, e.getNamespacePrefix(), e.getNamespaceURI());
        for (Attribute a : e.attributes()) if (!a.getNamespacePrefix().isEmpty()) map = bind(map, a.getNamespacePrefix(), a.getNamespaceURI());
        return map;
    }

    private static NamespaceMap bind(NamespaceMap map, String prefix, String uri) {
        if ("xml".equals(prefix)) return map;
        return uri == null || uri.isEmpty() ? (prefix == null || prefix.isEmpty() ? map.remove("") : map) : map.put(prefix == null ? "" : prefix, uri);
    }
}
