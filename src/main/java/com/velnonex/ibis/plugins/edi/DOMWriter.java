/*
 * Builds a dom4j document step by step and serializes it. setRootElement adds the root and keeps
 * it as the insertion point, and writeFragment and writeNode append under that point. Callers fill
 * detached fragments, such as the "temp" container, with appendToFragment before attaching them.
 * Both getFormatedData and writeToStream set the document to null after writing, so a writer
 * produces output once. The static helpers remove elements without value from a list of sibling
 * elements.
 */
package com.velnonex.ibis.plugins.edi;

import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.IBISUtilsHandler;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.ServerConfiguration;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentFactory;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.Text;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;

/**
 * 
 * Utility class for building a DOM model for EDI messages 
 *
 */
public class DOMWriter  {

	static IBISTracer Tracer = IBISTracer.getTracer(DOMWriter.class);
	
	private Document doc;
	/**
	 * This is the insertion point, set only by setRootElement; until then writeFragment and
	 * writeNode throw NullPointerException.
	 */
	private Element last;
	private DocumentFactory factory;
	
	public DOMWriter() {		
		setDocumentFactory(DocumentFactory.getInstance());
		setDocument(factory.createDocument());
	}
	
	public DOMWriter(String rootElement) {
		this();
		setRootElement(rootElement);
	}
	
	/**
	 * This constructor does not set the insertion point, so writeFragment and writeNode need
	 * setRootElement to run first.
	 */
	public DOMWriter(Document doc) {
		setDocumentFactory(DocumentFactory.getInstance());
		setDocument(doc);
	}
	
	public void setDocument(Document doc) { this.doc = doc; }
	public void setDocumentFactory(DocumentFactory factory) { this.factory = factory; }
	public Document getDocument() { return doc; }
	public Document getNewDocument() { return factory.createDocument(); }

	public Element getRoot() {
		return doc.getRootElement();
	}		

	public String getFormatedData(){
		// Unless explicit GC is disabled in the server configuration, freeMemory is called before
		// the whole document is rendered into an in-memory buffer.
		if (!ServerConfiguration.getDisableExplicitGC()){
			IBISUtilsHandler.freeMemory(0);
		}		
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			OutputFormat format = new OutputFormat();
			format.setEncoding(ServerConfiguration.getServerEncoding());
			XMLWriter writer = new XMLWriter( out, format );
			writer.write(doc);
			writer.close();
		}
		catch ( Exception e ) {
			// A write failure is only traced, not thrown; the method goes on and returns whatever
			// was buffered.
			Tracer.error(e);
		}
		// The document is cleared here, so a second call finds it null and returns null; null is
		// also returned when the encoding name is unsupported.
		if (doc != null) {
			doc = null;
			try {
				return out.toString(ServerConfiguration.getServerEncoding());
			} catch (UnsupportedEncodingException e) {
				Tracer.log(e);
			}
		}
		return null;
	}

	public void writeToStream(OutputStream out, String characterEncoding) throws Exception {
		writeToStream(out, characterEncoding, true);
	}
	
	public void writeToStream(OutputStream out, String characterEncoding, boolean compactFormat) throws Exception {
		if( Tracer.isDebugEnabled() ) {
			Tracer.debug("writeToStream() compactFormat - " + compactFormat);
		}
		if (!ServerConfiguration.getDisableExplicitGC()){
			IBISUtilsHandler.freeMemory(0);
		}
		OutputFormat format = new OutputFormat();
		// The two-argument overload passes true, so compact output is what callers get unless they
		// ask otherwise.
		if (compactFormat) {
			format = OutputFormat.createCompactFormat();
		}
		
		// Charset.forName rejects unknown names here, before any bytes are written, and name()
		// gives the canonical form, so "utf8" becomes "UTF-8".
		String checkedCharset = Charset.forName(characterEncoding).name();
		
		format.setEncoding(checkedCharset);
		XMLWriter writer = new XMLWriter(format);
		writer.setOutputStream(out);
		// The byte order mark goes to the stream before the XML declaration and is chosen from the
		// encoding name exactly as the caller passed it.
		IBISUtilsHandler.addByteOrderMark(characterEncoding, out);
		writer.write(doc);
		writer.close();
		doc=null;
	}

	
	public void setRootElement(Element element) {
		setRootElement(element.getName());
	}
	
	public void setRootElement(String tag) {
		// addElement makes the tag the document root, and that root becomes the element later
		// writes append to.
		last = doc.addElement(tag);
	}
	
	public Element createElement(String tag) {
		// The tag is trimmed, so " NAD " creates an element named "NAD".
		return DocumentHelper.createElement(tag.trim());
	}

	/*
	 * creates a placeholder element used as a container for fragments
	 */
	public Element getNewFragment() {
		// writeFragment adds this element itself under the insertion point, "temp" wrapper
		// included.
		return DocumentHelper.createElement("temp");
	}
	
	public Text createText(String text) {
		return factory.createText(text);
	}

	public Element appendToFragment(Element fragment, String text, String name) {
		Element element = createElement(name);
		if( Tracer.isDebugEnabled() ) {
			Tracer.debug("appendToFragment() element - " + element.getName() + "; value - |" + text + "|");
		}
		element.addText(text);
		fragment.add(element);
		return fragment;
	}
	
	public Element appendToFragment(Element fragment, Element element) {
		fragment.add(element);		
		return fragment;
	}
	
	public void writeFragment(Element fragment) {
		last.add(fragment);
	}
	
	public void writeFragment(Document document) {
		last.appendContent(document);
	}

	public void writeNode(Node node) {
		last.add(node);
	}
	
	public static boolean isEmpty(Element elm) {
		// content() includes text nodes, so an element holding only text is not empty.
		return elm.content().isEmpty();
	}
	
	
	/*
	 * this is a recursive method which removes nodes in the list which have no value
	 * and no following nodes which have a value
	 */
	public static boolean normalizeList(List list) throws VelnonexException {
		Element element = null;
		
		int notesDeleted = 0;
		int elementNodesCount = list.size();
		for (int i = 0; i < list.size(); i++) {
				element = (Element) list.get(i);
				
				int elementSize = element.elements().size();
				// An empty element is removed only when a later sibling has a value. In
				// <a/><b>x</b>, a is removed; in <b>x</b><a/>, the trailing a stays.
				if (!element.hasContent() && hasFollowingWithValue(element)){
					element.detach();
					notesDeleted++;
				}
				else
					if (!element.isTextOnly() && elementSize>0){
						// Children are pruned first, and the parent is removed if that leaves it
						// with no content at all.
						normalizeList(element.elements());
						if (!element.hasContent()){
							element.detach();
							notesDeleted++;
						}
					}
				
				//deleting empty parent nodes
				if (elementSize>0 && element!=null && element.elements().size()==0){
					element.detach();
					notesDeleted++;
				}
		}
		if( Tracer.isDebugEnabled() ) {
			Tracer.debug("normalizeList() remove parent: nodes deleted: " + notesDeleted + " nodes count: "+elementNodesCount);
		}
		// The result is always true; the deletion count is only traced.
		return true;
	}
	
	/**
	 * check if any of the following elements has value, aka content
	 */
	private static boolean hasFollowingWithValue(Element element) {
		// The element must have a parent element; the parent's element list is fetched again on
		// each use.
		Element parent = element.getParent();
		int parentSize =parent.elements().size();
		boolean hasChild = !element.isTextOnly() && element.elements().size()>0;
		int indexInList = parent.elements().indexOf(element);
		// A last sibling without children has nothing after it, so it has no following value; a
		// last sibling with children also ends false, since the loop below does not run.
		if (indexInList == parentSize-1 && !hasChild){
			return false;
		}
		for (int i=indexInList+1; i<parentSize; i++){
			Element following = parent.elements().get(i);
			int followingElementSize =following.elements().size();
			// A later sibling counts as a value if it is text-only or has no child elements. For a
			// sibling with children, only its first child is passed to the recursion, which checks
			// that child's later siblings.
			if (following.hasContent()){
				if (following.isTextOnly() || followingElementSize<=0){
					return true;
				}
				else{
					if (hasFollowingWithValue(following.elements().get(0))){
						return true;
					}
				}
			}
		}
		return false;
	}		
}
