package com.velnonex.ibis.plugins.xmlformatter;

import com.velnonex.ibis.utils.IBISTracer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.apache.xmlbeans.XmlObject;
import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Moves namespace declarations to the top element. Every known URI gets one prefix declared there,
 * and all original xmlns attributes in the tree are recorded for removal.
 */
public class XmlNamespaceOptimizer {

    private static final String XMLNS = "xmlns";
    private static final String PREFIXES = "ns";
    /**
     * Shared by all calls. It is reset to 1 only after the XmlObject overload completes without an
     * exception.
     */
    private static int prefixCounter = 1;
    private static final IBISTracer Tracer = IBISTracer.getTracer(XmlNamespaceOptimizer.class);

    private XmlNamespaceOptimizer() {
        // nothing to do
    }

    /**
     * optimize the namespaces
     *
     * @param xmlObject
     */
    public static XmlObject optimizeNamespaces(XmlObject xmlObject) {
        try {
            Node node = xmlObject.getDomNode();
            // Starts at the first child of the node returned by XMLBeans. If that child is not an
            // element, nothing is collected.
            node = node.getFirstChild();
            optimizeNamespaces(node);
            prefixCounter = 1;
        } catch (Exception e) {
            // Exceptions are logged and swallowed. The same object is returned, possibly partly
            // modified.
            Tracer.log(e);
        }
        return xmlObject;
    }

    /**
     * optimize the namespaces
     *
     * @param node
     */
    public static void optimizeNamespaces(Node node) {

        Map<String, String> context = new HashMap<String, String>();
        Map<String, String> allKnown = new HashMap<String, String>();
        HashSet<String> alias = new HashSet<String>();
        // allKnown maps URI to prefix. Default declarations (xmlns="...") are stored with a null
        // prefix.
        List<Action> actions = collectNamespaces(node, context, allKnown, alias);

        // create prefixes if not exist
        for (Map.Entry<String, String> entry : allKnown.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();

            // Only null or empty prefixes get a generated one. Replacing the value of an existing
            // key does not structurally modify the HashMap, so iterating its entry set while doing
            // so does not throw.
            if (value != null && !value.isEmpty()) {
                continue;
            }
            String nm = nextPrefix(alias);
            allKnown.put(key, nm);
        }

        // remove the collected namespace declarations
        for (Action action : actions) {
            // Runs before the top element receives its declarations.
            if (action.getNewValue() == null) {
                ((Element) action.getParent()).removeAttribute(action.getNode().getNodeName());
            }
        }

        // add namespaces to main element
        addNamespacesToTopElement(node, allKnown);

        // rename
        for (Action action : actions) {
            if (action.getNewValue() != null) {
                Attr attr = ((Attr) action.getNode());
                attr.setValue(action.getNewValue());

            }
        }
    }

    /**
     * this method creates a free alias, depending on the given alias
     *
     * @param existingNamespaces
     * @return next prefix
     */
    private static String nextPrefix(HashSet<String> existingNamespaces) {
        // Builds "ns" plus the counter, skipping taken prefixes. For example, with the counter at
        // 1 and {"ns1"} taken, it returns "ns2" and leaves the counter at 3. Generated prefixes
        // are not added to the set.
        String prefix;
        do {
            prefix = PREFIXES + prefixCounter++;
        } while (existingNamespaces != null && existingNamespaces.contains(prefix));

        return prefix;
    }

    /**
     * this method add all namespaces to top level element of xml document
     *
     * @param node
     * @param allKnown
     */
    private static void addNamespacesToTopElement(Node node, Map<String, String> allKnown) {

        // check for root
        Node top = node;
        // A non-element start node is replaced by its first child, which must be an element for
        // the cast below.
        int elementType = top.getNodeType();
        if (elementType != Node.ELEMENT_NODE) {
            top = node.getChildNodes().item(0);
        }

        Element el = ((Element) top);
        // set namespaces
        for (Map.Entry<String, String> entry : allKnown.entrySet()) {
            String uri = entry.getKey();
            String prefix = allKnown.get(uri);
            // Declares every collected URI, including ones the top element already declared.
            el.setAttribute(XMLNS + ":" + prefix, uri);
        }
    }

    /**
     * Depth-first over elements only, so null and non-element nodes yield no actions. Each child
     * gets a copy of the context, so declarations do not leak between siblings.
     */
    private static List<Action> collectNamespaces(Node node, Map<String, String> context, Map<String, String> allKnown, HashSet<String> alias) {

        List<Action> ret = new ArrayList<Action>();
        if (node == null || node.getNodeType() != Node.ELEMENT_NODE) {
            return ret;
        }

        // collect xmlns
        NamedNodeMap attrs = node.getAttributes();
        if (attrs != null) {
            processXmlnsAttributes(node, attrs, context, allKnown, ret, alias);
        }

        // Runs after the element's own xmlns attributes are registered, so a declared prefix for
        // its namespace wins over a generated one.
        countOwnNamespace(node, allKnown, alias);

        // process childs with new context
        NodeList childNodes = node.getChildNodes();
        if (childNodes != null) {
            for (int i = 0; i < childNodes.getLength(); i++) {
                Node childNode = childNodes.item(i);
                HashMap<String, String> nestedContext = new HashMap<String, String>(context);
                List<Action> actions = collectNamespaces(childNode, nestedContext, allKnown, alias);
                ret.addAll(actions);
            }
        }
        return ret;
    }

    private static void processXmlnsAttributes(Node node, NamedNodeMap attrs, Map<String, String> context, Map<String, String> allKnown, List<Action> ret, HashSet<String> alias) {
        for (int index = 0; index < attrs.getLength(); index++) {
            Node item = attrs.item(index);
            String name = item.getNodeName();
            String uri = item.getNodeValue();
            // Matches both "xmlns" and "xmlns:p".
            if (!name.startsWith(XMLNS)) {
                continue;
            }

            // add unknown namespace
            if (!allKnown.containsKey(uri)) {
                // "xmlns:p" gives "p". "xmlns" gives null, which later gets a generated prefix.
                String nam = name.split(":").length > 1 ? name.split(":")[1] : null;
                if (nam != null && allKnown.containsValue(nam)) {
                    // prefix already bound to another URI, a free one is generated later
                    nam = null;
                }
                alias.add(nam);
                allKnown.put(uri, nam);
            }

            // check context
            addToAction(name, context, uri, node, item, ret);
        }
    }

    private static void addToAction(String name, Map<String, String> context, String uri, Node node, Node item, List<Action> ret) {
        String prefix = name.substring(XMLNS.length());
        if (prefix.startsWith(":")) {
            prefix = prefix.substring(1);
        }
        context.put(uri, prefix);

        // Every declaration gets a null new value, which means it will be removed.
        ret.add(new Action(node, item, null));
    }

    /**
     * this method adds owned namespaces of a node to map and registers perhaps new namespaces
     *
     * @param item
     * @param namespaces
     * @param alias
     * @return the namespace URI of the node, or null if it has none
     */
    private static String countOwnNamespace(Node item, Map<String, String> namespaces, HashSet<String> alias) {

        // Only the element's own namespace is counted, not the namespaces of its attributes. A
        // null or blank URI is ignored.
        String ownNs = item.getNamespaceURI();
        if (ownNs == null) {
            return null;
        }

        if (ownNs.trim().isEmpty()) {
            return null;
        }

        if (!namespaces.containsKey(ownNs)) {
            namespaces.put(ownNs, nextPrefix(alias));
        }
        return ownNs;
    }

    /**
     * A declaring element, one of its attribute nodes and a replacement value. A null value means
     * the attribute is removed instead of changed.
     */
    private static class Action {
        private Node parent;
        private Node node;
        private String newValue;

        /**
         * Constructor
         *
         * @param parent
         * @param node
         * @param newValue
         */
        public Action(Node parent, Node node, String newValue) {
            super();
            this.parent = parent;
            this.node = node;
            this.newValue = newValue;
        }

        /**
         * @return the parent
         */
        public Node getParent() {
            return parent;
        }

        /**
         * @param parent
         *            the parent to set
         */
        public void setParent(Node parent) {
            this.parent = parent;
        }

        /**
         * @return the node
         */
        public Node getNode() {
            return node;
        }

        /**
         * @param node
         *            the node to set
         */
        public void setNode(Node node) {
            this.node = node;
        }

        /**
         * @return the new Value
         */
        public String getNewValue() {
            return newValue;
        }

        /**
         * @param newValue
         *            the newValue to set
         */
        public void setNewValue(String newValue) {
            this.newValue = newValue;
        }

    }
}
