/*
 * Converts IDoc XML into a JCo IDocDocument, and renders IDocDocuments back to IDoc XML text. On
 * input, processIDocXmlInputDocument strips comments and finds the IDOC element and its leading
 * control record. It then has getIDocDocument create an empty document through the
 * JCoIDocConnection and copies the control fields in parseControlRecord. Every later sibling
 * element goes through parseDataRecord, which builds nested segments under the root segment.
 * Segment and field names are unescaped only in the protected helpers getChildSegment and
 * setChildSegmentValue. Output goes through the static processJCoIDocInput, which needs no
 * instance and leaves the choice of render format to processIDoc.
 */
package com.velnonex.ibis.plugins.sap.base;

import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.IBISUtilsHandler;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;
import com.sap.conn.idoc.IDocConversionException;
import com.sap.conn.idoc.IDocDocument;
import com.sap.conn.idoc.IDocFieldNotFoundException;
import com.sap.conn.idoc.IDocIllegalTypeException;
import com.sap.conn.idoc.IDocMetaDataUnavailableException;
import com.sap.conn.idoc.IDocSegment;
import com.sap.conn.idoc.IDocSyntaxException;
import com.sap.conn.idoc.IDocXMLFormat;
import com.sap.conn.idoc.IDocXMLProcessor;
import com.sap.conn.idoc.jco.JCoIDoc;
import com.sap.conn.jco.JCoException;

import java.util.Iterator;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class IDocRequestProcessor 
{
	private static final IBISTracer Tracer = IBISTracer.getTracer(IDocRequestProcessor.class);
	
	
	/**
	 * Expected tag of the control record, compared ignoring case in parseControlRecord; the
	 * control record must be the first element inside IDOC.
	 */
	private static final String IDOC_CONTROL_DATA_NAME = "EDI_DC40";
	/**
	 * Tag required, compared case-sensitively, for the first element under the root; the root's
	 * own name is taken as the IDoc type.
	 */
	private static final String NAME_IDOC_ELEMENT = "IDOC"; 
	
	/**
	 * Used only by getIDocDocument, to create the empty IDoc that the parsed XML is copied into.
	 */
	private final JCoIDocConnection iDocConnection;
	
	public IDocRequestProcessor(JCoIDocConnection iDocConnection)
	{
		this.iDocConnection = iDocConnection;
	}
	
	/**
	 * Expected shape: a root element named after the IDoc type; its first element child is IDOC;
	 * the first element child of IDOC is the control record, followed by data record elements.
	 * Throws a plain Exception when any of these is missing; siblings after the IDOC element are
	 * never read.
	 */
	public IDocDocument processIDocXmlInputDocument(Document xmldoc) throws Exception
	{
		Element docElement = xmldoc.getDocumentElement();
		
		if (  docElement == null )
		{
			throw new Exception("Root-Element is missing");
		}
		
		// The root tag is the IDoc type, still escaped; getIDocDocument unescapes it.
		String idocType = docElement.getNodeName();
		
		// Comments are removed before normalize so that text split by a comment becomes adjacent
		// and merges into one text node. parseDataRecord reads only a field's first child, so a
		// leftover comment would be rejected and split text would be truncated.
		removeComments(docElement);
		docElement.normalize();
		
		// Whitespace text before IDOC is skipped by moving on to the next element sibling.
		Node idocNode = docElement.getFirstChild();
		
		if  (idocNode == null  )
		{
			throw new Exception("IDOC-Element is missing");
		}
		if ( idocNode.getNodeType() != Node.ELEMENT_NODE )
		{
			idocNode = getNextElementSibling(idocNode);
		}
		
		// Past the null check the node is an Element, because either the first child already was
		// one or getNextElementSibling returned one.
		if ( idocNode == null  || !NAME_IDOC_ELEMENT.equals( ((Element) idocNode).getTagName() ) )
		{
			throw new Exception("IDOC-Element is missing");
		}
		
		Node ctrlNode = idocNode.getFirstChild();
		
		if ( ctrlNode == null )
		{
			throw new Exception("Control data record is missing!");
		}
		
		if ( ctrlNode.getNodeType() != Node.ELEMENT_NODE )
		{
			ctrlNode = getNextElementSibling(ctrlNode);
		}
		
		if ( ctrlNode == null ) 
		{
			throw new Exception("Control data record is missing!");
		}
		
		// CIMTYP is read before the IDoc exists because createDocument needs the extension type;
		// it is null when absent, empty or unreadable.
		String cimType = getCimType((Element) ctrlNode);
		
		// call this to get the IDoc reference
		IDocDocument idoc = getIDocDocument(idocType, cimType);
		
		// Control data is copied before any segment is added; parseControlRecord rejects a first
		// element not named EDI_DC40.
		parseControlRecord(idoc, (Element) ctrlNode);
		
		IDocSegment seg = getIDocSegment(idoc);
		// Every element after the control record is a top-level data record, and each gets its own
		// child under the root segment, in document order; non-element siblings such as whitespace
		// are skipped.
		Node child =  getNextElementSibling(ctrlNode);
		while (child != null) {
			Element el =  (Element) child ;  
			parseDataRecord(el,seg);	
			child =  getNextElementSibling(child);
		}
		
		return idoc;
	}

	/**
	 * get the root segment of the given IDocDocument
	 */
	protected IDocSegment getIDocSegment( IDocDocument idoc )
	{
		return idoc.getRootSegment();
	}

	/**
	 * creates an empty IDoc Document of the given type and extension
	 * @throws VelnonexException if the IDoc could not be created
	 */
	protected IDocDocument getIDocDocument( String idocType, String cimType) throws VelnonexException 
	{
		try {
			// call this to get the IDoc reference
			IDocDocument iDoc = iDocConnection.createDocument( SAPEscaper.unescape(idocType), cimType);
			if (iDoc == null)
			{
				throw new VelnonexException("Failed to create empty IDoc of type "+idocType);
			}
			return iDoc;
		} catch (IDocMetaDataUnavailableException | JCoException e) {
			throw new VelnonexException("Failed to create empty IDoc of type "+idocType, e);
		}
	}
	
	
	/**
	 * Recursively deletes comment nodes from the subtree. The children are copied into a list
	 * first because removing a node clears its sibling link, which would end a getNextSibling walk
	 * early; other node types, including processing instructions, stay.
	 */
	private void removeComments( Node node)
	{
		Node child = node.getFirstChild();
		if ( child == null )
		{
			return;
		}
		
		Vector<Node> children = new Vector<Node>();
		
		do 
		{
			children.add( child );
		} 
		while (( child = child.getNextSibling() ) != null );
		
		Iterator<Node> it = children.iterator();
		
		while ( it.hasNext() )
		{		
			child = it.next();
			
			if ( child.getNodeType() == Node.COMMENT_NODE )
			{
				node.removeChild( child );
			}
			else if ( child.getFirstChild() != null )
			{ 
				// Only nodes that have children are descended into.
				removeComments( child ); 
			}
			
		}
	}
	
	/**
	 * Returns the first Element among the nodes following the given one, or null; the given node
	 * itself is never returned, even when it is an Element.
	 */
	private Element getNextElementSibling( Node node )
	{
		Element element = null;
		
		Node nextSibling = node;
		
		while ( ( nextSibling = nextSibling.getNextSibling() ) != null )
		{
			if ( nextSibling.getNodeType() == Node.ELEMENT_NODE )
			{
				element = (Element) nextSibling;
				break;
			}
		}
		
		return element;
	}
	
	
	
	/**
	 * Adds one segment, named after the element's unescaped tag, under the given parent and fills
	 * it from the element's children. A child element with a SEGMENT attribute, of any value, is a
	 * nested segment and recurses with the new segment as parent. Any other child element is a
	 * field, and non-element children are ignored.
	 */
	private void parseDataRecord( Element element, IDocSegment segment ) throws Exception
	{
		try 
		{
			IDocSegment childSegment = getChildSegment(segment, element);
			Node text = null;
			
			Node child = element.getFirstChild();
			
			if (child != null) 
			{
				Tracer.debug("child node name=  " +child.getNodeName());
				do {
					 
					if  (	(child.getNodeType() == Node.ELEMENT_NODE)  && 
						  	(((Element)child).getAttributeNode("SEGMENT") != null)	)
					{
						Tracer.debug("child node type =  segment node");
						parseDataRecord ((Element)child,childSegment);
						
						// A continue in a do-while jumps to the loop condition, so the walk still
						// advances to the next sibling.
						continue;	
					}
					if (child.getNodeType()== Node.ELEMENT_NODE)
					{
						Tracer.debug("child node type =  field node");
						text = child.getFirstChild();
						String elementName = ((Element)child).getTagName();
					
						// An empty field element, for example <MATNR/>, sets the field to an empty
						// string rather than leaving it untouched.
						if (text == null) 
						{
							Tracer.debug("child node type =  empty field ");
							
							setChildSegmentValue(childSegment,
									elementName, "");		
							
						} else if (		(text.getNodeType() == Node.TEXT_NODE)  ||
								  		( text.getNodeType() == Node.CDATA_SECTION_NODE)	)
						{
							Tracer.debug("child node type = non-empty field ");
							
							Tracer.debug("textNode.getNodeValue() =  " +text.getNodeValue());

							Tracer.debug("elementName =  " + elementName);
							
							setChildSegmentValue(childSegment, elementName, text.getNodeValue());
						} else
						{
							// A field whose first child is neither text nor CDATA, for example one
							// whose first child is an element, aborts the whole conversion with a
							// plain Exception.
							throw new Exception("Expected TEXT node not found (at element: " + elementName + ")");
						}
						
						continue;
					}
				 
				} while ( (child = child.getNextSibling() ) != null );
			}
			
		}
		catch (ArrayIndexOutOfBoundsException ex)
		{
			// Only an ArrayIndexOutOfBoundsException raised inside the try becomes the localized
			// InvalidIDOCSegment message naming this element; other exceptions propagate
			// unchanged. A nested call's translation is already a VelnonexException, so it passes
			// through the outer levels as is.
			String invalidSegmentMessage = IBISUtilsHandler.getErrorLangString("InvalidIDOCSegment", element.getNodeName() );
			Tracer.error(invalidSegmentMessage,ex);
			throw new VelnonexException( invalidSegmentMessage, "SAP Connector" );
		}
	}

	/**
	 * Stores a field value on a segment under the unescaped field name; unknown fields and values
	 * that cannot be converted come back as the declared IDoc exceptions.
	 */
	protected void setChildSegmentValue(IDocSegment childSegment,
			String elementName, String segmentValue) throws IDocFieldNotFoundException, IDocConversionException, IDocSyntaxException {
		Tracer.debug("SAPEscaper.unescape(elementName) =  " +SAPEscaper.unescape(elementName));
		childSegment.setValue(SAPEscaper.unescape(elementName), segmentValue);
	}

	/**
	 * Creates a child segment of the unescaped tag's type under the given parent; the declared
	 * exceptions report a type that the IDoc metadata rejects or cannot supply.
	 */
	protected IDocSegment getChildSegment(IDocSegment segment, Element element)
			throws IDocIllegalTypeException, IDocMetaDataUnavailableException {
		return segment.addChild(SAPEscaper.unescape(element.getTagName()));
	}

	
	/**
	 * Searches for CIMTYP anywhere beneath the control element, since getElementsByTagName covers
	 * all descendants, and takes the value of the first match's first child. Any failure is logged
	 * at info level and treated as no extension, so CIMTYP can never stop the conversion.
	 */
	private String getCimType(Element ctrlElement)
	{
		try
		{
			final NodeList cimTypeNodes = ctrlElement.getElementsByTagName("CIMTYP");
			
			if (  ( cimTypeNodes == null ) || ( cimTypeNodes.getLength() < 1 ) )
			{
				return null;
			}
			
	        final Node cimTypeNode = cimTypeNodes.item( 0 );

	        final Node cimTypeTextNode = cimTypeNode.getFirstChild();

	        if ( cimTypeTextNode == null )
	        {
	            return null;
	        }

	        String cimTypeValue = cimTypeTextNode.getNodeValue();
	        
	        Tracer.debug( "The value of the control record field 'CIMTYP' is " + cimTypeValue );
	        
	        // A value that StringUtil.isSet rejects is returned as null, so createDocument does
	        // not receive it as an extension.
	        if ( !StringUtil.isSet( cimTypeValue ) )
	        {
		        return null;
	        }

	        return cimTypeValue;
		}
		catch ( Exception e ) 
		{
			Tracer.info( "Could not determine the CIMTYP in the control record. Ignoring it!", e );
			return null;
		}
	}
	
	/** 
	 * Copies the fields of the control record element into the control data of the IDoc.
	 * @throws Exception if the control record is missing or cannot be parsed
	 */
	protected void parseControlRecord( IDocDocument iDoc, Element ctrlElement )
																throws Exception
	{
		try
		{
			if ( ctrlElement == null || iDoc == null )
			{
				throw new Exception("Parameter is null.");
			}
		
			if ( !ctrlElement.getTagName().equalsIgnoreCase( IDOC_CONTROL_DATA_NAME ) )
			{
				throw new Exception( "Node name should be '" + IDOC_CONTROL_DATA_NAME 
									+ "', but encountered '" + ctrlElement.getTagName() 
									+ "' instead." ); 
			}

			// Leading whitespace text is skipped; a control element with no child at all fails
			// here and is reported through the catch below.
			Node child = ctrlElement.getFirstChild();
			
			if (child.getNodeType() != Node.ELEMENT_NODE)
			{
				child = getNextElementSibling(child);
			}
			
			if ( child == null )
			{
				throw new Exception("No children of control data element found");
			}
			
			do
			{				
				Element el =   (Element) child ;
				
				
				// Tags are matched ignoring case. An element with no child yields an empty string,
				// and any tag not listed below is skipped silently.
				String elementName = el.getTagName();
				Node text = child.getFirstChild();
				String value = "";
						
				if ( text != null )
				{
					value = text.getNodeValue();
				}
				
				// TABNAM and EXPRSS are accepted but not copied.
				if ( elementName.equalsIgnoreCase( "TABNAM" ) )
		        {
					// ignored
		        }
		        else if ( elementName.equalsIgnoreCase( "MANDT" ) )
		        {
		        	iDoc.setClient( value ); 
		        }
		        else if ( elementName.equalsIgnoreCase( "DOCNUM" ) )
		        {
		        	iDoc.setIDocNumber( value );
		        }
		        else if ( elementName.equalsIgnoreCase( "DOCREL" ) )
		        {
		        	iDoc.setIDocSAPRelease( value );
		        }
		        else if ( elementName.equalsIgnoreCase( "STATUS" ) )
		        {
		        	iDoc.setStatus( value );
		        }
		        else if ( elementName.equalsIgnoreCase( "DIRECT" ) )
		        {
		        	iDoc.setDirection( value );
		        }
		        else if ( elementName.equalsIgnoreCase( "OUTMOD" ) )
		        {
		        	iDoc.setOutputMode( value );
		        }
		        else if ( elementName.equalsIgnoreCase( "EXPRSS" ) )
		        {
		        	// ignored
		        }
		        else if ( elementName.equalsIgnoreCase( "TEST" ) )
		        {
		        	iDoc.setTestFlag( value );
		        }
		        else if ( elementName.equalsIgnoreCase( "IDOCTYP" ) )
		        {
		        	iDoc.setIDocType( value );
		        }
		        else if ( elementName.equalsIgnoreCase( "CIMTYP" ) )
		        {
		        	// The extension already given to createDocument is set again here, from the
		        	// record's direct CIMTYP child.
		        	iDoc.setIDocTypeExtension( value );
		        }
		        else if ( elementName.equalsIgnoreCase( "MESTYP" ) )
		        {
		        	iDoc.setMessageType( value );
		        }
		        else if ( elementName.equalsIgnoreCase( "MESCOD" ) )
		        {
		        	iDoc.setMessageCode( value );
		        }
		        else if ( elementName.equalsIgnoreCase( "MESFCT" ) )
		        {
		        	iDoc.setMessageFunction( value );
		        }
		        else if ( elementName.equalsIgnoreCase( "STD" ) )
		        {
		        	iDoc.setEDIStandardFlag( value );
		        }
		        else if ( elementName.equalsIgnoreCase( "STDVRS" ) )
		        {
		        	iDoc.setEDIStandardVersion( value );
		        }
		        else if ( elementName.equalsIgnoreCase( "STDMES" ) )
		        {
		        	iDoc.setEDIMessageType( value );
		        }
		        else if ( elementName.equalsIgnoreCase( "SNDPOR" ) )
		        {
		        	iDoc.setSenderPort( value );
		        }
		        else if ( elementName.equalsIgnoreCase( "SNDPRT" ) )
		        {
		        	iDoc.setSenderPartnerType( value );
		        }
		        else if ( elementName.equalsIgnoreCase( "SNDPFC" ) )
		        {
		        	iDoc.setSenderPartnerFunction( value );
		        }
		        else if ( elementName.equalsIgnoreCase( "SNDPRN" ) )
		        {
		        	iDoc.setSenderPartnerNumber( value );
		        }
		        else if ( elementName.equalsIgnoreCase( "SNDSAD" ) )
		        {
		        	iDoc.setSenderAddress( value );
		        }
		        else if ( elementName.equalsIgnoreCase( "SNDLAD" ) )
		        {
		        	iDoc.setSenderLogicalAddress( value );
		        }
		        else if ( elementName.equalsIgnoreCase( "RCVPOR" ) )
		        {
		        	iDoc.setRecipientPort( value );
		        }
		        else if ( elementName.equalsIgnoreCase( "RCVPRT" ) )
		        {
		        	iDoc.setRecipientPartnerType( value );
		        }
		        else if ( elementName.equalsIgnoreCase( "RCVPFC" ) )
		        {
		        	iDoc.setRecipientPartnerFunction( value );
		        }
		        else if ( elementName.equalsIgnoreCase( "RCVPRN" ) )
		        {
		        	iDoc.setRecipientPartnerNumber( value );
		        }
		        else if ( elementName.equalsIgnoreCase( "RCVSAD" ) )
		        {
		        	iDoc.setRecipientAddress( value );
		        }
		        else if ( elementName.equalsIgnoreCase( "RCVLAD" ) )
		        {
		        	iDoc.setRecipientLogicalAddress( value );
		        }
		        else if ( elementName.equalsIgnoreCase( "CREDAT" ) )
		        {
		        	iDoc.setCreationDate( value );
		        }
		        else if ( elementName.equalsIgnoreCase( "CRETIM" ) )
		        {
		        	iDoc.setCreationTime( value );
		        }
		        else if ( elementName.equalsIgnoreCase( "REFINT" ) )
		        {
		        	iDoc.setEDITransmissionFile( value );
		        }
		        else if ( elementName.equalsIgnoreCase( "REFGRP" ) )
		        {
		        	iDoc.setEDIMessageGroup( value );
		        }
		        else if ( elementName.equalsIgnoreCase( "REFMES" ) )
		        {
		        	iDoc.setEDIMessage( value );
		        }
		        else if ( elementName.equalsIgnoreCase( "ARCKEY" ) )
		        {
		        	iDoc.setArchiveKey( value );
		        }
		        else if ( elementName.equalsIgnoreCase( "SERIAL" ) )
		        {
		        	iDoc.setSerialization( value );
		        }
			}
			while ( ( child = getNextElementSibling(child) ) != null );
			
			return;
		}
		catch ( Exception e )
		{
			// Every failure, including the validation exceptions above, is rethrown as a plain
			// Exception whose message carries the original's toString; the original is not
			// attached as the cause.
			throw new Exception( "Exception during parsing of control data: "
								+ e.toString() );
		}
	}

	/**
	 * Method processJCoIDocInput.
	 * This method takes an IDocDocument and returns it as IDoc XML text
	 * 
	 * @param iDoc an IDocDocument
	 * @param release SAP version, e.g. "408"
	 * @param encoding character encoding, e.g. "UTF-8"
	 * @param skipEmptyTags a flag not to render empty tags
	 * @return String
	 */
	public static String processJCoIDocInput(
		IDocDocument iDoc,
		final String release,
		final String encoding,
		boolean skipEmptyTags)
	{
		if (Tracer.isDebugEnabled())
		{
			Tracer.debug(
				"processJCoIDocInput()... IDocDocument iDoc, release:"
					+ release
					+ " encoding:"
					+ encoding
					+ "skipEmptyTags: "
					+ skipEmptyTags);
		}
		
		// The header always names an encoding, UTF-8 when none is given, while render receives the
		// caller's value as passed.
		final String iDocEncoding = getIDocEncoding(encoding);
		
		final String headerEnd = "\"?>";
		
		final String xmlHeader =
			"<?xml version=\"1.0\" encoding="
				+ "\""
				+ iDocEncoding
				+headerEnd;

		if (iDoc == null)
		{
			// A null IDoc still yields a document: the header plus an empty NO_IDOC element.
			return xmlHeader + "<NO_IDOC />"; // Hard-coded <NO_IDOC />
		}
		
		IDocXMLProcessor processor =
			JCoIDoc.getIDocFactory().getIDocXMLProcessor();
			
		final String xmlResult = processIDoc( processor, iDoc, release, encoding, skipEmptyTags);
		
		if ( xmlResult != null )
		{
			// If the renderer declared XML 1.1 near the start, that declaration is replaced by the
			// 1.0 header built above, and everything after the first "?> is kept. For output
			// beginning <?xml version="1.1" encoding="UTF-8"?><IDOC> the match is at index 2,
			// inside the window from 1 to 9, so the result is xmlHeader followed by <IDOC>. Any
			// other output, including null, is returned unchanged.
			final int posXML11Descriptor = xmlResult.indexOf("xml version=\"1.1\"");
			
			if (  ( posXML11Descriptor > 0 ) && ( posXML11Descriptor < 10 ) )
			{
				return ( xmlHeader + xmlResult.substring(xmlResult.indexOf(headerEnd) + headerEnd.length()) );
			}
			else
			{
				return xmlResult;
			}
		}
		else
		{
			return xmlResult;
		}
	}
	
	/**
	 * renders the IDoc as XML text, using the SAP release 4.6 format if no release is given
	 */
	private static String processIDoc( IDocXMLProcessor processor, IDocDocument document, String release,
			String encoding, boolean skipEmptyTags)
	{
		
		// Only whether release is null matters here: null selects the SAP release 4.6 XML format,
		// and any other value selects the processor's default format. With skipEmptyTags set, the
		// overload without an int option is used; otherwise the overload taking 65536 is used.
		if (release == null)
		{
			if (skipEmptyTags)
			{
				return processor.render(document, IDocXMLFormat.SAP_RELEASE_46, encoding );
			}
			else
			{
				return processor.render(document, IDocXMLFormat.SAP_RELEASE_46, encoding, 65536);
			}
		}
		else
		{
			if (skipEmptyTags)
			{
				return processor.render(document, encoding);
			}
			else
			{
				return processor.render(document, encoding, 65536);	
			}
		}
	}
	
	/**
	 * Returns UTF-8 when StringUtil.isSet rejects the given encoding, and the encoding unchanged
	 * otherwise; only the XML header uses this result.
	 */
	private static String getIDocEncoding (final String encoding)
	{
		String iDocEncoding;
		
		if (!StringUtil.isSet(encoding))
		{
			iDocEncoding = "UTF-8";
			
			if (Tracer.isDebugEnabled())
			{
				Tracer.debug("getIDocEncoding(): Using default encoding UTF-8");
			}
		}
		else
		{
			iDocEncoding = encoding;
		}
		
		return iDocEncoding;
	}
	

	

}
