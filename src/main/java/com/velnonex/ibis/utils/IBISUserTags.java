/*
 * Keeps user tagging data as a dom4j document, which is created empty, taken from a caller, or
 * parsed from a stream, and writes it to a stream. The static helpers build a new document with an
 * IBISTagging root, an empty ActiveTag and Tags and Comments lists. They also read the text of the
 * first entry under Tags or Comments.
 */
package com.velnonex.ibis.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * Holds the user tagging data as an XML document.
 *
 */
public class IBISUserTags implements Serializable{

	private static final long serialVersionUID = 1L;

	private static final IBISTracer Tracer = IBISTracer.getTracer(IBISUserTags.class);

	/**
	 * getDocument returns this same instance, so changes a caller makes to the returned document
	 * change this object.
	 */
	private final Document taggingDataDocument;

	/**
	 * Create a new empty tagging data document
	 */
	public IBISUserTags(){
		taggingDataDocument = createUserTagsDocument(null, null);
	}

	/**
	 * Create new tagging data from the passed document
	 * @param pXMLDocument
	 */
	public IBISUserTags(Document pXMLDocument){
		// Stored as given, without checking that it has the IBISTagging layout the static readers
		// expect.
		this.taggingDataDocument = pXMLDocument;
	}

	/**
	 * Create new tagging data from the document read from the passed stream
	 * @param pXMLInputStream
	 * @throws IOException
	 */
	public static IBISUserTags createFromXMLStream(InputStream pXMLInputStream) throws IOException{
	    try {
          return new IBISUserTags(XmlUtil.getDocument(pXMLInputStream));
        } catch (VelnonexException e) {
          if (e.getCause() instanceof IOException) {
            throw (IOException) e.getCause();
          }
          if (e.getCause() != null) {
            throw new IOException(e.getCause());
          }
          throw new IOException(e.getShortMessage());
        }
	}

	/**
	 * @return a valid xml representation of the user tagging data
	 */
	public Document getDocument(){
		return taggingDataDocument;
	}

	public void writeTo(OutputStream pOut) throws IOException{
		try{
			XmlUtil.documentToOutputStream(taggingDataDocument, pOut, null);
		} catch(Exception ex){
			if(ex instanceof IOException){
				throw (IOException)ex;
			}else{
				throw new IOException(ex);
			}
		}
	}

	/**
	 * The Tag and Comment entries are optional. A Comment is added only when pTag is non-null and
	 * pComment is non-null and non-empty, and it names its tag in a tagName attribute. ("x", "")
	 * gives Tag x with empty Comments; (null, "c") gives neither.
	 */
	public static Document createUserTagsDocument(String pTag, String pComment) {
		Document newUserTagsDocument = DocumentHelper.createDocument();
		newUserTagsDocument.addElement("IBISTagging").addAttribute("version", "5.3");
		Element root = newUserTagsDocument.getRootElement();
		root.addElement("ActiveTag");
		Element tagListElement = root.addElement("Tags");
		if(pTag != null) {
		  tagListElement.addElement("Tag").addText(pTag);
		}
		Element commentListElement = root.addElement("Comments");
		if(pTag != null && pComment != null && !pComment.equalsIgnoreCase(""))
			commentListElement.addElement("Comment").addText(pComment).addAttribute("tagName", pTag);
		return newUserTagsDocument;
	}

	/**
	 * Returns the text of the first child of the first Tags element (name matched ignoring case)
	 * whatever that child is called. An empty Tags list lets the search go on to a later Tags
	 * element. No match, or any exception such as a null document, yields null, and the exception
	 * is only logged as a warning.
	 */
	public static String getFirstTagFromUserTags(Document pUserTagsDocument) {
		String retValue = null;
		try {
			List<Element> tagsNodeList = pUserTagsDocument.getRootElement().elements();
			for(Element firstLevelNode: tagsNodeList) {
				if(firstLevelNode.getName().equalsIgnoreCase("Tags")) {
					List<Element> tagsSubNodeList = firstLevelNode.elements();
					for(Element tagNode: tagsSubNodeList) {
						if(IBISUserTags.Tracer.isDebugEnabled()) {
							IBISUserTags.Tracer.debug("getFirstTagFromUserTagsFile: found tagName="+tagNode.getText());
						}
						return tagNode.getText();
					}
				}
			}
		} catch(Exception ex) {
			IBISUserTags.Tracer.warn("getFirstTagFromUserTagsFile", ex);
		}
		return retValue;
	}

	/**
	 * Mirrors getFirstTagFromUserTags for the Comments list. The tagName attribute is not checked,
	 * so the comment returned may belong to a tag other than the first one.
	 */
	public static String getFirstTagCommentFromUserTags(Document pUserTagsDocument) {
		String retValue = null;
		try {
			List<Element> tagCommentNodeList = pUserTagsDocument.getRootElement().elements();
			for(Element firstLevelNode: tagCommentNodeList) {
				if(firstLevelNode.getName().equalsIgnoreCase("Comments")) {
					List<Element> tagCommentSubNodeList = firstLevelNode.elements();
					for(Element tagCommentNode: tagCommentSubNodeList) {
						if(IBISUserTags.Tracer.isDebugEnabled()) {
							IBISUserTags.Tracer.debug("getFirstTagCommentFromUserTagsFile: found tagNameComment="+tagCommentNode.getText());
						}
						return tagCommentNode.getText();
					}
				}
			}
		} catch(Exception ex) {
			IBISUserTags.Tracer.warn("getFirstTagCommentFromUserTags", ex);
		}
		return retValue;
	}
}
