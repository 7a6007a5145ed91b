// Stand-in for NetBeans' XAM model (org.netbeans.modules.xml.xam), which no package registry serves:
// the read-side DOM services of a document model: finding nodes by XPath, paths and indexes of elements, the nodes of
// change events, and the merge and undo listeners of the model.
package org.netbeans.modules.xml.xam.dom;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import javax.swing.event.UndoableEditListener;
import javax.xml.namespace.QName;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ReadOnlyAccess {
    private final AbstractDocumentModel<?> model;
    private final List<PropertyChangeListener> mergeHandlers = new ArrayList<>();
    private final List<UndoableEditListener> undoListeners = new ArrayList<>();
    private boolean undoRedoInProgress;
    private boolean syncPrepared;

    public ReadOnlyAccess(AbstractDocumentModel<?> model) {
        this.model = model;
    }

    public AbstractDocumentModel getModel() { return model; }

    public void addMergeEventHandler(PropertyChangeListener l) { mergeHandlers.add(l); }
    public void removeMergeEventHandler(PropertyChangeListener l) { mergeHandlers.remove(l); }
    public void addUndoableEditListener(UndoableEditListener l) { undoListeners.add(l); }
    public void removeUndoableEditListener(UndoableEditListener l) { undoListeners.remove(l); }
    public void prepareForUndoRedo() { undoRedoInProgress = true; }
    public void finishUndoRedo() { undoRedoInProgress = false; }
    public boolean isUndoRedoInProgress() { return undoRedoInProgress; }
    public void prepareSync() { syncPrepared = true; }
    public boolean isSyncPrepared() { return syncPrepared; }

    public boolean areSameNodes(Node n1, Node n2) { return n1 == n2 || (n1 != null && n1.isSameNode(n2)); }

    public Node findNode(Document doc, String xpath) {
        List<Node> nodes = findNodes(doc, xpath);
        return nodes.isEmpty() ? null : nodes.get(0);
    }

    public List<Node> findNodes(Document doc, String xpath) {
        try {
            NodeList list = (NodeList) XPathFactory.newInstance().newXPath().evaluate(xpath, doc, XPathConstants.NODESET);
            List<Node> nodes = new ArrayList<>();
            for (int i = 0; i < list.getLength(); i++) nodes.add(list.item(i));
            return nodes;
        } catch (XPathExpressionException e) {
            throw new IllegalArgumentException("Bad XPath " + xpath + ": " + e.getMessage(), e);
        }
    }

    public Map<QName, String> getAttributeMap(Element element) {
        Map<QName, String> map = new LinkedHashMap<>();
        NamedNodeMap attrs = element.getAttributes();
        for (int i = 0; i < attrs.getLength(); i++) {
            Attr a = (Attr) attrs.item(i);
            String local = a.getLocalName() != null ? a.getLocalName() : a.getName();
            map.put(new QName(a.getNamespaceURI() == null ? "" : a.getNamespaceURI(), local), a.getValue());
        }
        return map;
    }

    public int getElementIndexOf(Node parent, Element toFind) {
        int index = 0;
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() != Node.ELEMENT_NODE) continue;
            if (n == toFind) return index;
            index++;
        }
        return -1;
    }

    public Node getNewEventNode(PropertyChangeEvent evt) { return evt.getNewValue() instanceof Node ? (Node) evt.getNewValue() : null; }
    public Node getOldEventNode(PropertyChangeEvent evt) { return evt.getOldValue() instanceof Node ? (Node) evt.getOldValue() : null; }
    public Node getNewEventParentNode(PropertyChangeEvent evt) { Node n = getNewEventNode(evt); return n == null ? null : n.getParentNode(); }
    public Node getOldEventParentNode(PropertyChangeEvent evt) { Node n = getOldEventNode(evt); return n == null ? null : n.getParentNode(); }

    /** The element's content (its children) as XML text. */
    public String getXmlFragment(Element element) {
        try {
            Transformer t = TransformerFactory.newInstance().newTransformer();
            t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            StringWriter out = new StringWriter();
            for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling()) t.transform(new DOMSource(n), new StreamResult(out));
            return out.toString();
        } catch (TransformerException e) {
            throw new IllegalStateException("Cannot write the fragment of " + element.getTagName(), e);
        }
    }

    public List<Element> getPathFromRoot(Document doc, Element element) {
        LinkedList<Element> path = new LinkedList<>();
        for (Node n = element; n != null && n != doc; n = n.getParentNode()) if (n instanceof Element) path.addFirst((Element) n);
        return path;
    }

    public String getXPath(Document doc, Element element) {
        StringBuilder xpath = new StringBuilder();
        for (Element e : getPathFromRoot(doc, element)) {
            int position = 1;
            for (Node s = e.getPreviousSibling(); s != null; s = s.getPreviousSibling()) {
                if (s instanceof Element && s.getNodeName().equals(e.getNodeName())) position++;
            }
            xpath.append('/').append(e.getNodeName()).append('[').append(position).append(']');
        }
        return xpath.toString();
    }
}
