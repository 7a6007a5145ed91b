package com.velnonex.ibis.plugins.edi.util;

import com.velnonex.ibis.utils.IBISFileHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.IBISXMLBase;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.ServerConfiguration;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Collection;
import java.util.HashSet;

import javax.mail.Session;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The {@link XML2Email} class converts XML representation of an email
 * to the {@link String}.
 */
public class XML2Email {

	static IBISTracer Tracer = IBISTracer.getTracer(XML2Email.class);

	//tag names
	public static final String BODY = "Body";
	public static final String HEADER = "Header";
	public static final String NAME = "Name";
	public static final String VALUE = "Value";
	public static final String ATTRIBUTE = "Attribute";
	public static final String ROOT = "EmailMessage";

	//mail session
	private Session ses = null;

	//xml and text message representation
	private String outFile = null;
	/**
	 * serialized starts empty and format and formatXSLTComments only append to it. Call
	 * setSerialized("") before reusing an instance, or the earlier output is repeated.
	 */
	private String serialized = "";

	private Document document;
	/**
	 * Header names in this set are left out of both outputs. getSkip returns this same set, so
	 * changes made through it apply to later calls.
	 */
	private HashSet skipValues = new HashSet();

	//empty cntr
	public XML2Email(){

	}

	/**
	 * Cntr
	 * @param _isDocument
	 * @throws Exception
	 */
	public XML2Email(File _isDocument) throws Exception{
		// FileInputStream throws FileNotFoundException here for a missing or unreadable path,
		// before any parsing starts.
		this(new FileInputStream(_isDocument));
	}

	/**
	 * Cntr
	 * @param _isDocument
	 */
	public XML2Email (InputStream _isDocument) {
		//parse the XML stream
		document = IBISFileHandler.parseXMLFile(_isDocument);
	}

	/**
	 * Cntr
	 * @param _fileName
	 */
	public XML2Email (String _fileName) throws Exception{
		this(new File(_fileName));
	}

	/**
	 * sets document for this class
	 * @param doc
	 */
	public void setDocument(Document doc){
		document = doc;
	}

	/**
	 * Adds a header name which is skipped during formatting.
	 * @param skipName
	 */
	public void setSkip (String skipName){
		skipValues.add(skipName);
	}

	/**
	 * Adds header names which are skipped during formatting.
	 * @param skipNames
	 */
	public void setSkip (Collection skipNames){
		// HashSet.addAll throws NullPointerException for a null collection. A null or empty array
		// passed to the array overload adds nothing.
		skipValues.addAll(skipNames);
	}

	/**
	 * Adds header names which are skipped during formatting.
	 * @param skipNames
	 */
	public void setSkip (String[] skipNames){
		if ((skipNames != null) && (skipNames.length > 0)){
			for (int i = 0; i < skipNames.length; i++)
				skipValues.add(skipNames[i]);
		}
	}

	public HashSet getSkip (){
		return skipValues;
	}

	public Document getDocument (){
		return document;
	}

	public void setSerialized(String _text){
		serialized = _text;
	}

	public String getSerialized(){
		return serialized;
	}

	/**
	 * the method appends the text representation of email to the serialized text in the following format
	 *
	 * Name: Value1; Value2; Name1=Value1; Name2=Value2; ...
	 *
	 * Body text
	 *
	 * becarefull: the method doe not check if document has 'EmailMessage' as root element
	 *
	 * @throws VelnonexException
	 */
	public void format() throws VelnonexException{
		Node current = null;
		Node temp = null;
		Node temp2 = null;
		String hdName = "";
		String hdValue = "";

		// The document must already be set by a stream, file or name constructor, or by
		// setDocument. After the empty constructor this dereferences null. Only direct children of
		// the root element are read, and output follows their document order.
		NodeList list = getDocument().getDocumentElement().getChildNodes();
		for (int i=0; i< list.getLength(); i++){
			current = list.item(i);
			if (current.getNodeName().equals(HEADER)){
				temp = IBISXMLBase.getNextElementNode(current);
				if (temp.getNodeName().equals(NAME)){
					//retrieved name node
					if (temp.hasChildNodes() && (temp.getFirstChild().getNodeType() == Node.TEXT_NODE)){
						hdName = temp.getFirstChild().getNodeValue();
						//check if this name must be skipped or it contains spaces
						if (skipValues.contains(hdName) || (hdName.indexOf(" ")>-1)){
							//this is a must skipped data, reset temps and don`t touch temp
							hdName = "";
							// A skipped header, or one whose name contains a space, adds nothing
							// to serialized. hdValue is still empty from the previous cleanup, so
							// the next header starts clean.
							continue;
						}
						else {
							//continue
							temp = IBISXMLBase.getNextSiblingElement(temp);
						}
					}
				}
				if (temp.getNodeName().equals(VALUE)){
					//retrieved Name Value
					if (temp.hasChildNodes() && (temp.getFirstChild().getNodeType() == Node.TEXT_NODE)){
						// Every Value ends with "; \n " so attributes continue on a new indented
						// line. An empty Value leaves only the separator.
						hdValue += temp.getFirstChild().getNodeValue() +"; \n ";
					}
					else {
						hdValue +="; \n ";
					}
				}
				//try to find all Attributes
				temp = IBISXMLBase.getNextSiblingElement(temp);
				// Each later sibling element of the Value is read as an attribute whose Name and
				// Value become "name=value; ".
				while (temp != null){
					//check for more attributes
					temp2 = IBISXMLBase.getNextElementNode(temp);
					if (temp2.getNodeName().equals(NAME)){

						if (temp2.hasChildNodes() && (temp2.getFirstChild().getNodeType() == Node.TEXT_NODE)){
							hdValue += temp2.getFirstChild().getNodeValue() + "=";
						}
                                            
						temp2 = IBISXMLBase.getNextSiblingElement(temp2);
					}
                                                
					if (temp2.getNodeName().equals(VALUE) && temp2.hasChildNodes() && (temp2.getFirstChild().getNodeType() == Node.TEXT_NODE)){
						hdValue += temp2.getFirstChild().getNodeValue() +"; ";
					}
					temp = IBISXMLBase.getNextSiblingElement(temp);
				}
				//remove trailing separator
				if (hdValue.endsWith("; ")){
					// For example, Value text/plain with attribute charset=UTF-8 builds
					// "text/plain; \n charset=UTF-8; ", and the last 2 characters are cut. Without
					// attributes, "text/plain; \n " loses 4 characters below. "; \n " does not end
					// in "; ", so only one branch can match.
					hdValue = hdValue.substring (0, hdValue.length()- 2);
				}
				else
				if (hdValue.endsWith("; \n ")){
					hdValue = hdValue.substring (0, hdValue.length()- 4);
				}

				// Each header becomes one entry ending in "\n", e.g. "Content-Type: text/plain; \n
				// charset=UTF-8\n". Both values are cleared for the next header.
				serialized += hdName+": "+hdValue+"\n";
				//cleanup values
				hdValue = "";
				hdName = "";
			}
			else if (current.getNodeName().equals(BODY)){
				// Only a body whose first child is a text node is written. The leading "\n"
				// follows the "\n" of the last header line, which leaves a blank line between
				// headers and body.
				if (current.hasChildNodes() && (current.getFirstChild().getNodeType() == Node.TEXT_NODE)){
					//retrieved Body value
					serialized += "\n" + current.getFirstChild().getNodeValue();
				}
			}
		}
	}

	/**
	 * the method returns xml represntation of the EmailMessage where Header`s Name and Value are enclosed in the comments.
	 * becarefull: the method doe not check if document has 'EmailMessage' as root element
	 *
	 * @return String containing the comment lines
	 * @throws VelnonexException
	 */
	public String formatXSLTComments() throws VelnonexException{
		Node current = null;
		Node temp = null;
		Node temp2 = null;
		// The returned text starts with this root line. Each further line is an XML comment
		// holding an element's text, then the path of the element it came from.
		String IBISComment = "<!--@@@@@@/EmailMessage@@@/-->\n";
		String hdName = "";
		String hdValue = "";
		NodeList list = getDocument().getDocumentElement().getChildNodes();
		for (int i=0; i< list.getLength(); i++){
			current = list.item(i);
			if (current.getNodeName().equals(HEADER)){
				temp = IBISXMLBase.getNextElementNode(current);
				if (temp.getNodeName().equals(NAME)){
					//retrieved name node
					if (temp.hasChildNodes() && (temp.getFirstChild().getNodeType() == Node.TEXT_NODE)){
						hdName = temp.getFirstChild().getNodeValue();
						//check if this name must be skipped or it contains spaces
						if (skipValues.contains(hdName) || (hdName.indexOf(" ")>-1)){
							//this is a must skipped data, reset temps and don`t touch temp
							hdName = "";
							continue;
						}
						else {
							//continue
							IBISComment += "<!--@@@@@@/EmailMessage/Header@@@/-->\n";
							IBISComment +=  "<!--"+ hdName + "@@@=@@@/EmailMessage/Header/Name@@@/-->\n";
							temp = IBISXMLBase.getNextSiblingElement(temp);
						}
					}
				}
				if (temp.getNodeName().equals(VALUE)){
					//retrieved Name Value
					if (temp.hasChildNodes() && (temp.getFirstChild().getNodeType() == Node.TEXT_NODE)){
						hdValue = temp.getFirstChild().getNodeValue();
						IBISComment += "<!--" + hdValue  +"@@@=@@@/EmailMessage/Header/Value@@@/-->\n";
					}
					else {
						IBISComment += "<!--@@@=@@@/EmailMessage/Header/Value@@@/-->\n";
					}
				}
				//try to find all Attributes
				temp = IBISXMLBase.getNextSiblingElement(temp);
				while (temp != null){
					IBISComment += "<!--@@@ @@@/EmailMessage/Header/Attribute@@@/-->\n";
					//check for more attributes
					temp2 = IBISXMLBase.getNextElementNode(temp);
					if (temp2.getNodeName().equals(NAME)){
						if (temp2.hasChildNodes() && (temp2.getFirstChild().getNodeType() == Node.TEXT_NODE)){
							hdValue = temp2.getFirstChild().getNodeValue() ;
						}
						IBISComment +=  "<!--" + hdValue +"@@@=@@@/EmailMessage/Header/Attribute/Name@@@/-->\n";
						temp2 = IBISXMLBase.getNextSiblingElement(temp2);
					}
					if (temp2.getNodeName().equals(VALUE)){
						if (temp2.hasChildNodes() && (temp2.getFirstChild().getNodeType() == Node.TEXT_NODE)){
							hdValue = temp2.getFirstChild().getNodeValue();
						}
					}
					IBISComment +=  "<!--" + hdValue +"@@@=@@@/EmailMessage/Header/Attribute/Value@@@/-->\n";
					temp = IBISXMLBase.getNextSiblingElement(temp);
				}
				// This method also appends to serialized, so calling it after format, or twice,
				// makes that text grow.
				serialized += "" + hdName+": " + hdValue + "\n";
				//cleanup values
				hdValue = "";
				hdName = "";
			}
			else if (current.getNodeName().equals(BODY)){
				if (current.hasChildNodes() && (current.getFirstChild().getNodeType() == Node.TEXT_NODE)){
					//retrieved Body value
					serialized += "\n";
					serialized += current.getFirstChild().getNodeValue();
				}
			}
		}
		return IBISComment;
	}

	/**
	 * Writes the XSLT comments of the given XML email message into the target file
	 * (second argument) or, if none is given, into the source file name with the
	 * extension .comment
	 * @param args
	 *
	 */
	 public static void main(String[] args){
		// Without an input file the usage is only traced, and the JVM exits with status 0.
		if (args.length < 1){
			Tracer.debug("First  argument - \"xml email message\" is not specifed");
			Tracer.debug ("-----------------------------");
			Tracer.debug ("Usage exmaple: java XML2msg msg.xml");
			System.exit (0);
		}

		try {
			XML2Email converter = new XML2Email(args[0]);
			// Registers the empty string as a skipped header name.
			String[] skip = {""};
			converter.setSkip(skip);
			String comments = converter.formatXSLTComments();
			if (args.length > 1){
				//target filename is set
				try (FileOutputStream fs = new FileOutputStream(new File(args[1]).getAbsolutePath())) {
					// Bytes are written in the server encoding from ServerConfiguration, not the
					// platform default.
					fs.write(comments.getBytes(ServerConfiguration.getServerEncoding()));
				}
			}
			else {
				//default output file next to the input file
				try (FileOutputStream fs = new FileOutputStream(new File(args[0]).getAbsolutePath() + ".comment")) {
					// The default target is the absolute input path plus ".comment", e.g. msg.xml
					// gives msg.xml.comment. FileOutputStream overwrites any existing file of that
					// name.
					fs.write(comments.getBytes(ServerConfiguration.getServerEncoding()));
				}
			}

		}
		catch (Exception ex){
			// Any failure is only traced, main returns normally, and the output file may be
			// missing or incomplete.
			Tracer.error(ex);
		}
	}
}
