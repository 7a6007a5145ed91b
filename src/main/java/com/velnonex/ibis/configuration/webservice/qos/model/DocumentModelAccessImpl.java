/*
 * Adapts a XAM AbstractDocumentModel onto a W3C DOM Document kept in rootDoc. sync reads a dom4j
 * document from the model source's lookup, taking it from a WSDLDefinition if one is present and
 * otherwise from a dom4j Document. It parses that document into rootDoc and then asks the model to
 * build its root component. Edit methods change DOM nodes directly and then hand the changed
 * element to the NodeUpdater, and flush serializes rootDoc back into whichever lookup object is
 * present. Read-only queries, undo/redo hooks and merge events go to a ReadOnlyAccess delegate
 * built from the same model. rootDoc stays null until the first successful sync, so
 * getDocumentRoot returns null before then.
 */
package com.velnonex.ibis.configuration.webservice.qos.model;

import com.velnonex.ibis.configuration.webservice.WSDLDefinition;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.XMLProcessorUtil;
import com.velnonex.ibis.utils.XmlUtil;
import com.velnonex.ibis.utils.xml.XmlW3CUtil;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.swing.event.UndoableEditListener;
import javax.xml.namespace.QName;
import javax.xml.transform.Transformer;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.dom4j.Element;
import org.netbeans.modules.xml.xam.Model;
import org.netbeans.modules.xml.xam.dom.AbstractDocumentModel;
import org.netbeans.modules.xml.xam.dom.DocumentModelAccess;
import org.netbeans.modules.xml.xam.dom.ElementIdentity;
import org.netbeans.modules.xml.xam.dom.ReadOnlyAccess;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * wrapper for AbstractDocumentModel
 *
 */
public class DocumentModelAccessImpl extends DocumentModelAccess {

	private static final IBISTracer Tracer = IBISTracer.getTracer(DocumentModelAccessImpl.class);

    /**
     * The W3C namespace for namespace declarations, which setAttribute uses for names of the form
     * "xmlns:prefix".
     */
    static final String XMLNS_URI = "http://www.w3.org/2000/xmlns/";

	/**
	 * Supplies the ModelSource whose lookup is both the source read by sync and the target written
	 * by flush, and builds the root component during sync.
	 */
	private AbstractDocumentModel<?> model = null;

	/**
	 * Receives every read-only, event and undo/redo call this class does not handle itself.
	 */
	private ReadOnlyAccess readOnlyAccessDelegate = null;

	/**
	 * Created once per instance, so getElementIdentity always returns the same object.
	 */
	private ElementIdentity elementIdentity;

	/**
	 * the W3C document built from the lookup source on sync
	 *
	 */
	private Document rootDoc;


    /**
     * Constructor
     * @param m abstract document model
     */
    public DocumentModelAccessImpl(AbstractDocumentModel<?> m) {
        this.model = m;
        this.readOnlyAccessDelegate = new ReadOnlyAccess( (AbstractDocumentModel) m);
        this.elementIdentity = new ElementIdentityImpl();
    }

    /**
     * Flushes changes
     *
     * Writes the current root document back to the source found in the model's lookup
     */
    public void flush() {
    	Tracer.debug("#flush called");

    	//update WSDLDefinition if available and fallback to dom4j Document
        WSDLDefinition wsdlDefinition =  model.getModelSource().getLookup().lookup(WSDLDefinition.class);
        // A WSDLDefinition takes precedence over a dom4j Document, the same order sync reads in.
        // If the lookup holds neither, flush does nothing.
        if (wsdlDefinition != null) {
        	try {
				Tracer.debug("updating WSDLDefinition...");
				// rootDoc is serialized to a fresh stream, which becomes the WSDLDefinition's new
				// document.
				InputStream inputStream = XmlW3CUtil.convertToInputStream(this.rootDoc);

				wsdlDefinition.setDocument(new InputSource(inputStream) );
			} catch (Exception e) {
				// Failures are logged and rootDoc is dumped to the trace, but nothing is rethrown,
				// so the caller of flush cannot tell that the write failed.
				Tracer.error("error updating WSDLDefinition" ,e);
				XmlW3CUtil.convertToTrace(this.rootDoc, Tracer);
			}
        } else {

	        org.dom4j.Document dom4jDoc2BUpdated = model.getModelSource().getLookup().lookup(org.dom4j.Document.class);
	        if (dom4jDoc2BUpdated != null) {
	        	Tracer.debug("updating DOM4J Document...");
	        	try {
	        		InputStream inputStream = XmlW3CUtil.convertToInputStream(this.rootDoc);
	        		// Round-trips through a separate dom4j document, then moves its detached root
	        		// into the looked-up document, so the lookup keeps the same Document object
	        		// while its content is replaced.
	        		org.dom4j.Document dom4jDocument = XmlUtil.getDocument(inputStream);
	        		//assume the root element of the doc stored in source has changed...
	        		dom4jDoc2BUpdated.setRootElement( (Element) dom4jDocument.getRootElement().detach());
	        	} catch (Exception e) {
	        		Tracer.error("error updating Dom4J Document" ,e);
	        		XmlW3CUtil.convertToTrace(this.rootDoc, Tracer);
	        	}
	        }
        }
    }

    public Model.State sync() throws IOException {

    	Tracer.debug("sync called");

    	org.dom4j.Document dom4jDocumentSource = null;
    	//get source document based on the availability of the lookup object
    	WSDLDefinition wsdlDefinitionSource =  model.getModelSource().getLookup().lookup(WSDLDefinition.class);
    	// Same precedence as flush: the WSDLDefinition's WSDL document first, the plain dom4j
    	// Document only as a fallback.
    	if (wsdlDefinitionSource != null) {
    		dom4jDocumentSource = wsdlDefinitionSource.getWSDLDocument();
    	} else {
    		dom4jDocumentSource = model.getModelSource().getLookup().lookup(org.dom4j.Document.class);
    	}

        if(dom4jDocumentSource != null) {
        	Tracer.debug("source is dom4jDocument...");
        	InputStream inputStream = XmlUtil.documentToInputStream(dom4jDocumentSource);
        	try {
        		Document newRootDoc = XmlW3CUtil.getDocument(inputStream);
        		// The first sync adopts the parsed document. Later syncs deep-import the new root
        		// into the existing rootDoc and swap it in, because nodes owned by another
        		// Document cannot be inserted directly. As a result the Document returned by
        		// getDocumentRoot stays the same instance across syncs.
        		if (this.rootDoc == null) {
        			this.rootDoc = newRootDoc;
        		} else {
					Node importedNode = this.rootDoc.importNode(newRootDoc.getDocumentElement(), true );
					this.rootDoc.replaceChild(importedNode, this.rootDoc.getDocumentElement());
				}

        	}
        	catch(Exception e) {
        	    // Only the exception's text goes into the message; the original exception is not
        	    // chained as the cause.
        	    throw new IOException("Cannot create model: error writing to w3c dom document: " +e);
        	}

        	org.w3c.dom.Element rootElement = rootDoc.getDocumentElement();

        	// A null root component means the model did not accept the root element, so sync fails
        	// rather than report a valid state.
        	if(this.model.createRootComponent(rootElement) == null) {
        	    Tracer.error("Cannot create model: createRootComponent returned null");
        		throw new IOException("Cannot create model: createRootComponent returned null") ;
        	}

        	// VALID is the only state this method returns; every failure leaves as an IOException.
        	return Model.State.VALID;
        }

        // Reached when the lookup supplies neither a WSDLDefinition nor a dom4j Document.
        throw new IOException("Cannot create model: source document is null");
    }

    public int findPosition(org.w3c.dom.Node node) {
    	//TODO implement
        throw new UnsupportedOperationException("findPosition not supported.");
    }

    public org.w3c.dom.Element getContainingElement(int pos) {
        //TODO implement
    	throw new UnsupportedOperationException("getContainingElement not supported.");
    }


    public Document getDocumentRoot() {
    	return this.rootDoc;
    }

    /**
     * Serializes the given element, including itself, as indented XML.
     * Returns an empty string if serialization fails.
     */
    public String getXmlFragmentInclusive(org.w3c.dom.Element element) {
    	String output = "";
    	try {
    		// Two-space indentation applies only on transformers that honour the Apache
    		// indent-amount key; others ignore it.
    		Transformer transformer = XMLProcessorUtil.getTransformer();
    		transformer.setOutputProperty("indent", "yes");
    		transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
    		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
    		transformer.transform(new DOMSource(element), new StreamResult(outputStream));
    		// ByteArrayOutputStream.toString() decodes the bytes with the platform default
    		// charset.
    		output = outputStream.toString();
    	} catch (Exception e) {
    		// Logged at debug level only, so the failure shows up to callers just as the empty
    		// default.
    		Tracer.debug("exception in getXmlFragmentInclusive():" + e);
    	}
    	return output;
    }

	public void addUndoableEditListener(UndoableEditListener listener) {
	}

	public ElementIdentity getElementIdentity() {
		return elementIdentity;
	}

	/**
	 * Like every edit method that takes a NodeUpdater, this changes the DOM first and then reports
	 * the affected element so the model can refresh it. The update is skipped when the parent is
	 * not an Element, for example the Document node itself.
	 */
	public void appendChild(Node parent, Node child, NodeUpdater updater) {
		parent.appendChild(child);
		if (parent instanceof org.w3c.dom.Element) {
			updater.updateReference( (org.w3c.dom.Element) parent);
		}
	}

	public org.w3c.dom.Element duplicate(org.w3c.dom.Element origElem) {
		// A deep clone copies the whole subtree; the copy belongs to the same owner document but
		// has no parent until it is inserted.
		Node newNode =  origElem.cloneNode(true);
		return (org.w3c.dom.Element) newNode;
	}

	public void insertBefore(Node referenceParent, Node newChild, Node refChild, NodeUpdater updater) {
		// Under DOM rules a null refChild appends newChild at the end.
		referenceParent.insertBefore(newChild,refChild);
		if (referenceParent instanceof org.w3c.dom.Element) {
			updater.updateReference( (org.w3c.dom.Element) referenceParent);
		}
	}

	public void removeAttribute(org.w3c.dom.Element target, String name, NodeUpdater updater) {
		target.removeAttribute(name);
		// The updater is called even when the attribute was absent and nothing changed.
		updater.updateReference( target);
	}

	public void removeChild(final Node parent, final Node toRemove, final NodeUpdater updater) {
		Node removedChild = parent.removeChild(toRemove);
		// The update depends on DOM removeChild returning the removed node.
		if (removedChild != null) {
			if (parent instanceof org.w3c.dom.Element) {
				updater.updateReference( (org.w3c.dom.Element) parent);
			}
		}
	}

	public void removeChildren(Node parent, Collection<Node> toBeRemoved, NodeUpdater updater) {
		// Nodes are removed one by one, but the updater runs only once afterwards. An empty
		// collection still triggers one update when the parent is an Element.
		for (Node nodeToRemove : toBeRemoved) {
			parent.removeChild(nodeToRemove);
		}

		if (parent instanceof org.w3c.dom.Element) {
			updater.updateReference( (org.w3c.dom.Element) parent);
		}
	}

	public void reorderChildren(org.w3c.dom.Element target, int[] order, NodeUpdater updater) {
		Tracer.debug("reorderChildren called!!!");

		throw new UnsupportedOperationException("not implemented yet");
	}

	public void replaceChild(final Node parent, final Node childToRemove, Node newChild, final NodeUpdater updater) {
		// DOM replaceChild takes the new node first and the old node second, the reverse of this
		// method's parameters.
		parent.replaceChild(newChild, childToRemove);
		if (parent instanceof org.w3c.dom.Element) {
			updater.updateReference( (org.w3c.dom.Element) parent);
		}
	}


	public void setAttribute(org.w3c.dom.Element target, String name, String val, NodeUpdater updater) {
		// namespace declarations must be set in the xmlns namespace
		if (name.startsWith("xmlns:")) {
            target.setAttributeNS(XMLNS_URI, name, val);
        } else {
            target.setAttribute(name, val);
        }

		updater.updateReference( target);
	}

	public void setPrefix(org.w3c.dom.Element node, String prefix) {
		// No NodeUpdater is involved, so the model is not told about a prefix change.
		node.setPrefix(prefix);
	}

	public void setText(org.w3c.dom.Element target, String val, NodeUpdater updater) {
		// setTextContent replaces all child nodes of target with a single text node, or removes
		// them all when val is empty or null.
		target.setTextContent(val);

		updater.updateReference( target);
	}

	public void setXmlFragment(org.w3c.dom.Element element, String theXmlBlock, NodeUpdater updater) throws IOException {
		throw new UnsupportedOperationException("not implemented yet");
	}

	//
	// delegates to ReadOnlyAccess

	public void addMergeEventHandler(PropertyChangeListener listener) {
		// From here on each method forwards unchanged to the ReadOnlyAccess built in the
		// constructor.
		this.readOnlyAccessDelegate.addMergeEventHandler(listener);
	}

	public boolean areSameNodes(Node node1, Node node2) {
		return this.readOnlyAccessDelegate.areSameNodes(node1, node2);
	}


	public Node findNode(Document doc, String xpath) {
		return this.readOnlyAccessDelegate.findNode(doc, xpath);
	}

	public List<Node> findNodes(Document doc, String xpath) {
		return this.readOnlyAccessDelegate.findNodes(doc, xpath);
	}

	public void finishUndoRedo() {
		this.readOnlyAccessDelegate.finishUndoRedo();
	}

	public Map<QName, String> getAttributeMap(org.w3c.dom.Element element) {
		return this.readOnlyAccessDelegate.getAttributeMap(element);
	}

	public int getElementIndexOf(Node parent, org.w3c.dom.Element toFind) {
		return this.readOnlyAccessDelegate.getElementIndexOf(parent, toFind);
	}

	@SuppressWarnings("unchecked")
	public AbstractDocumentModel getModel() {
		// Returns the delegate's model, which was built from the same model passed to the
		// constructor.
		return this.readOnlyAccessDelegate.getModel();
	}

	public Node getNewEventNode(PropertyChangeEvent evt) {
		return this.readOnlyAccessDelegate.getNewEventNode(evt);
	}

	public Node getNewEventParentNode(PropertyChangeEvent evt) {
		return this.readOnlyAccessDelegate.getNewEventParentNode(evt);
	}

	public Node getOldEventNode(PropertyChangeEvent evt) {
		return this.readOnlyAccessDelegate.getOldEventNode(evt);
	}

	public Node getOldEventParentNode(PropertyChangeEvent evt) {
		return this.readOnlyAccessDelegate.getOldEventParentNode(evt);
	}

	public String getXmlFragment(org.w3c.dom.Element element) {
		return this.readOnlyAccessDelegate.getXmlFragment(element);
	}

	public List<org.w3c.dom.Element> getPathFromRoot(Document doc, org.w3c.dom.Element element) {
		return this.readOnlyAccessDelegate.getPathFromRoot(doc, element);
	}

	public String getXPath(Document doc, org.w3c.dom.Element element) {
		return this.readOnlyAccessDelegate.getXPath(doc, element);
	}

	public void prepareForUndoRedo() {
		this.readOnlyAccessDelegate.prepareForUndoRedo();
	}

	public void prepareSync() {
		Tracer.debug("prepareSync called");
		this.readOnlyAccessDelegate.prepareSync();
	}

	public void removeMergeEventHandler(PropertyChangeListener listener) {
		this.readOnlyAccessDelegate.removeMergeEventHandler(listener);
	}

	public void removeUndoableEditListener(UndoableEditListener listener) {
		this.readOnlyAccessDelegate.removeUndoableEditListener(listener);
	}

	/**
	 * Keeps the identifying tag names in insertion order, without duplicates.
	 */
	private static class ElementIdentityImpl implements ElementIdentity {

		private List<String> identifiers = new ArrayList<String>();

		public void addIdentifier(String tagName) {
			// The contains check is a linear scan; it keeps the list free of repeats, so adding
			// the same tag name twice leaves one entry.
			if (! identifiers.contains(tagName)) {
				identifiers.add(tagName);
			}
		}

		public boolean compareElement(org.w3c.dom.Element n1, org.w3c.dom.Element n2, Document doc1, Document doc2) {
			throw new RuntimeException("ElementIdentityImpl.compareElement not implemented yet");
		}

		public List<?> getIdentifiers() {
			// Returns the internal list itself, not a copy, so callers' changes show up in later
			// calls.
			return identifiers;
		}
	}


}
