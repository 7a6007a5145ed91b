/*
 * Checks a breakpoint's data stream, XPath selection or workflow variable against a reference
 * document in a repository, found by UUID and tag. The reference is fetched again for each
 * comparison. It is read from a watchpoint file or the repository stream, and on most errors from
 * a local copy. Input and reference are both read as text and parsed when possible. If both sides
 * are XML documents they are diffed with XMLUnit; otherwise they are compared as strings. Each
 * difference is written to the output stream as an error.
 */
package com.velnonex.ibis.server.unittest.validation;

import com.velnonex.ibis.configuration.repository.GenericRepositoryAccess;
import com.velnonex.ibis.configuration.repository.content.views.watchpoint.WatchPointFile;
import com.velnonex.ibis.configuration.repository.content.views.watchpoint.WatchPointRepositoryUtil;
import com.velnonex.ibis.configuration.workflowtool.diff.DiffConverter;
import com.velnonex.ibis.plugins.xmldiff.IBISXmlUnitlDiffer;
import com.velnonex.ibis.server.repository.types.RepositoryObject;
import com.velnonex.ibis.server.unittest.TWFUnitTestExecutor;
import com.velnonex.ibis.server.unittest.model.UnitTestBreakPoint;
import com.velnonex.ibis.server.unittest.model.UnitTestBreakPointCompareValidation;
import com.velnonex.ibis.server.unittest.model.WhitespaceCheck;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.IBISUtilsHandler;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.ServerConfiguration;
import com.velnonex.ibis.utils.StringComparator;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.XmlUtil;
import com.velnonex.ibis.utils.property.type.IBISProperty;
import com.velnonex.ibis.utils.property.type.XMLDocumentProperty;
import com.velnonex.ibis.utils.workflow.variable.VariableValue;
import com.velnonex.ibis.utils.xml.ns.NamespaceAware;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringReader;
import java.util.Optional;

import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;
import org.xmlunit.diff.DefaultComparisonFormatter;
import org.xmlunit.diff.Diff;

public class UnitTestCompareValidator extends AbstractUnitTestValidator {

	private final static IBISTracer Tracer = IBISTracer.getTracer( UnitTestCompareValidator.class );


	/**
	 * When unset, getCompareDocument returns null and every comparison fails.
	 */
	private String repositoryUUID = "";
	private String repositoryTagName = null;
	/**
	 * Used only for XML diffs; string comparisons ignore it.
	 */
	private WhitespaceCheck whitespaceCheck = null;


	/**
	 * compareEquals=false sets validationShouldFail, so a "must differ" check also passes when the
	 * comparison fails for other reasons, such as a missing reference.
	 */
	public UnitTestCompareValidator( UnitTestBreakPointCompareValidation validation, UnitTestBreakPoint breakpoint, String repositoryTagName ) {
		setValidationOnDataStream( validation.getUseDataStream() );
		setDataStreamXPath( validation.getXPath() );
		setXPathVersion( breakpoint.getXPathVersion() );
		setWhitespaceCheck(breakpoint.getComparisonWhitespaceCheck());
		setNamespaceMap( validation.getNamespaces() );

		setValidationOnVariable( validation.getUseVariable() );
		setVariableName( validation.getVariableName() );

		setValidationShouldFail( !validation.getCompareEquals() );
		setCompareDocument( validation.getUUID(), repositoryTagName );
	}


	private void setWhitespaceCheck( WhitespaceCheck comparisonWhitespaceCheck ) {
		this.whitespaceCheck = comparisonWhitespaceCheck;
		
	}


	/**
	 * A null on either side returns false without writing an error. Example: a Document input
	 * against a plain-text reference takes the string path, with the input serialized by asXML.
	 */
	private boolean compare( Object inputDocument, Object compareDocument, OutputStream outputStream ) {
		if ( Tracer.isDebugEnabled() ) {
			Tracer.debug( "compare()" );
		}
		if ( inputDocument == null ) {
			// input document not set
			if ( Tracer.isDebugEnabled() ) {
				Tracer.debug( "compare(): input document not set!" );
			}
			return false;
		}
		if ( compareDocument == null ) {
			// compare document not set
			if ( Tracer.isDebugEnabled() ) {
				Tracer.debug( "compare(): compare document not set!" );
			}
			return false;
		}

		// The XML diff runs only when both sides are dom4j Documents. A mixed pair is compared as
		// strings, with the Document side converted to its XML text.
		if ( inputDocument instanceof Document && compareDocument instanceof Document ) {
			if ( Tracer.isDebugEnabled() ) {
				Tracer.debug( "compare(): input and compare document are XML." );
			}
			// both documents are XML
			return compareXML( (Document) inputDocument, (Document) compareDocument, outputStream );
		}

		// strings should be compared as strings
		if ( Tracer.isDebugEnabled() ) {
			Tracer.debug( "compare(): input and compare document are strings." );
		}
		String inputDocumentString = getDocumentAsString( inputDocument );
		String compareDocumentString = getDocumentAsString( compareDocument );
		if ( Tracer.isDebugEnabled() ) {
			Tracer.debug( "compare(): input [" + inputDocument.getClass().getCanonicalName()
					+ "] and compare [" + compareDocument.getClass().getCanonicalName() + "] document are converted to string." );
		}
		return compareString( inputDocumentString, compareDocumentString, outputStream );
	}


	/**
	 * The reference is passed to StringComparator first as the expected side and the input second
	 * as the actual side; swapping them would swap the labels in the error text.
	 */
	private boolean compareString( String inputDocument, String compareDocument, OutputStream outputStream ) {
		if ( Tracer.isDebugEnabled() ) {
			Tracer.debug( "compareString()" );
		}

		StringComparator comparator = new StringComparator( compareDocument, inputDocument );

		if (comparator.areStringsEqual()) {
			return true;
		}
		
		StringComparator.ComparatorDiff diffResult = comparator.compare();

		String result = "Expected <" + diffResult.getFormattedExpectedDiff() + ">, but found: <" + diffResult.getFormattedAcutalDiff() + ">"; 			
		
		UnitTestValidatorUtil.writeError( result, outputStream );
		return false;
	}


	/**
	 * Any difference makes this return false. It first tries to write a structured diff, with the
	 * reference as the expected side. If formatting throws, it writes XMLUnit's default formatted
	 * text instead.
	 */
	private boolean compareXML( Document inputDocument, Document compareDocument, OutputStream outputStream ) {
		if ( Tracer.isDebugEnabled() ) {
			Tracer.debug( "compareXML()" );
		}
		
		UnitTestXmlCompare unitTestXmlCompare = new UnitTestXmlCompare();
		
		Diff diff = unitTestXmlCompare.compareXML(inputDocument, compareDocument, whitespaceCheck);
		
		if (!diff.hasDifferences()) {
			return true;
		}
		
		try {
			IBISXmlUnitlDiffer differ = new IBISXmlUnitlDiffer(compareDocument, inputDocument, false);
		
			differ.formatdifferences(diff.getDifferences());
			Element element = DiffConverter.convertDiff(differ.resultingDifferences, compareDocument, inputDocument);
			
			UnitTestValidatorUtil.writeError(element, outputStream );
		} catch (Exception ex) {
			Tracer.warn("Error while formatting the differences", ex);
			UnitTestValidatorUtil.writeError(diff.toString(new DefaultComparisonFormatter()), outputStream );
		}
		
		return false;
	}


	@Override
	protected boolean doValidateXPathAttribute( Attribute attribute, IBISPropertyHandler wfVariables, OutputStream outputStream ) throws VelnonexException {
		return compareString(
				attribute.getValue(),
				getDocumentAsString( getCompareDocument() ),
				outputStream );
	}


	@Override
	protected boolean doValidateXPathDocument( Document inputDocument, IBISPropertyHandler wfVariables, OutputStream outputStream ) throws VelnonexException {
		return compareDocument( inputDocument, getCompareDocument(), outputStream );
	}


	@Override
	protected boolean doValidateXPathElement( Element inputElement, IBISPropertyHandler wfVariables, OutputStream outputStream ) throws VelnonexException {
		// dom4j will not add an element that still has a parent, so it is detached from the parsed
		// input before it becomes the root of a new document.
		Document inputDocument = DocumentHelper.createDocument( (Element) inputElement.detach() );
		return compareDocument( inputDocument, getCompareDocument(), outputStream );
	}


	@Override
	protected boolean doValidateXPathNode( Node inputNode, IBISPropertyHandler wfVariables, OutputStream outputStream ) throws VelnonexException {
		return compareString(
				inputNode.getStringValue(),
				getDocumentAsString( getCompareDocument() ),
				outputStream );
	}


	/**
	 * Returns a Document when the reference parses as XML, the text otherwise, and null when no
	 * UUID is set. A watchpoint file found for the object takes the place of the repository
	 * content.
	 */
	private Object getCompareDocument() throws VelnonexException {
		if ( Tracer.isDebugEnabled() ) {
			Tracer.debug( "getCompareDocument()" );
		}
		if ( isCompareAgainstRepository() ) {
			try {

				if ( Tracer.isDebugEnabled() ) {
					Tracer.debug( "getCompareDocument(): comparison against repository reference." );
					Tracer.debug( "getCompareDocument(): try to fetch repository object." );
				}

				RepositoryObject repositoryObject = GenericRepositoryAccess.getInstance().getRepositoryObject( repositoryUUID, repositoryTagName, true );
				
				if ( Tracer.isDebugEnabled() ) {
					Tracer.debug( "getCompareDocument(): check for watchpoint file." );
				}
				Optional<WatchPointFile> watchPointFileOptional = WatchPointRepositoryUtil.getWatchPointFileIfValid( repositoryObject, repositoryTagName );				

				InputStream is;
				if ( watchPointFileOptional.isPresent() ) {
					if ( Tracer.isDebugEnabled() ) {
						Tracer.debug( "getCompareDocument(): compare document is a WatchPoint file." );
					}
					WatchPointFile wpf = watchPointFileOptional.get();
					
					is = new FileInputStream(wpf.getDataStreamFile());
					
					wpf.close();
				} else {
					if ( Tracer.isDebugEnabled() ) {
						Tracer.debug( "getCompareDocument(): compare document is a normal file." );
					}
					is = GenericRepositoryAccess.getInstance().getInputStream( repositoryObject.getPath(), repositoryTagName );
				}
				return getDocument( is, repositoryObject.getContentEncoding() );
	
			} catch ( VelnonexException e ) {
				Tracer.error( "getCompareDocument()", e );
				// Access-denied errors are rethrown without trying the local copy.
				if ( e.getErrorKey().contains( "Access denied for user" ) ) {
					throw e;
				}
				
				try {
					
					// The local copy is read with the server encoding, not the repository object's
					// content encoding.
					byte[] data = TWFUnitTestExecutor.getFromLocalFile(repositoryUUID);
					return getDocument( new ByteArrayInputStream(data) );
					
				} catch (VelnonexException ex) {
					Tracer.warn("getCompareDocument()", ex);
					// If the local copy also fails, the original repository error is thrown, not
					// the fallback's error.
					throw e;
				}
				
				
			} catch (IOException e) {
				Tracer.warn("getCompareDocument()", e);
				
				try {
					
					byte[] data = TWFUnitTestExecutor.getFromLocalFile(repositoryUUID);
					return getDocument( new ByteArrayInputStream(data) );
					
				} catch (VelnonexException ex) {
					Tracer.warn("getCompareDocument()", ex);
					
					// Wraps the original I/O error, not the fallback's error.
					throw new VelnonexException("UnitTestCompareValidator.Error.ReadCompareDocument", e);
				}
			}
		}
		return null;
	}


	private Object getDocument( InputStream inputStream ) throws VelnonexException {
		return getDocument( inputStream, ServerConfiguration.getServerEncoding() );
	}

	/**
	 * Reads the whole stream as text, then tries to parse it. Text that NamespaceAware cannot turn
	 * into a document is returned as a String, so callers must handle both types.
	 */
	private Object getDocument( InputStream is, String encoding ) throws VelnonexException {
		if ( Tracer.isDebugEnabled() ) {
			Tracer.debug( "getDocument()" );
		}
		String document = readDocument( is, encoding );

		NamespaceAware nsa = new NamespaceAware( new StringReader( document ) );
		Document doc = nsa.getDocument();
		if ( doc == null ) {
			if ( Tracer.isDebugEnabled() ) {
				Tracer.debug( "getDocument(): document is not XML." );
				Tracer.debug( "getDocument(): [" + document + "]" );
			}
			// the document is plain text
			return document;
		}

		if ( Tracer.isDebugEnabled() ) {
			Tracer.debug( "getDocument():\n" + XmlUtil.serializePretty( doc ) );
		}
		return doc;
	}


	/**
	 * A String is returned unchanged, a Document becomes its asXML text, any other object becomes
	 * toString, and null stays null.
	 */
	private String getDocumentAsString( Object document ) {
		if ( document != null ) {
			if ( document instanceof String ) {
				return (String) document;
			}
			if ( document instanceof Document ) {
				return ( (Document) document ).asXML();
			}
			return document.toString();
		}
		return null;
	}


	private boolean isCompareAgainstRepository() {
		return StringUtil.isSet( repositoryUUID );
	}


	/**
	 * readLine drops line terminators, and one "\n" is appended per line. For example, "a\r\nb"
	 * becomes "a\nb\n", and an empty stream gives "".
	 */
	private String readDocument( InputStream is, String encoding ) throws VelnonexException {
		try {
			BufferedReader reader = new BufferedReader( new InputStreamReader( is, encoding ) );
			StringBuilder builder = new StringBuilder();

			String line;
			while ( ( line = reader.readLine() ) != null ) {
				builder.append( line );
				builder.append( "\n" );
			}
			return builder.toString();
		} catch ( IOException e ) {
			Tracer.error( "readDocument()", e );
			throw new VelnonexException( "UnitTestCompareValidator.Error.ReadDocument", e );
		}
	}


	private void setCompareDocument( String uuid, String tagName ) {
		this.repositoryUUID = uuid;
		this.repositoryTagName = tagName;
	}


	@Override
	protected void setErrorValidationNotSet( OutputStream outputStream ) {
		setError(IBISUtilsHandler.getErrorLangString( "UnitTestCompareValidator.Validation.NotSet" ), outputStream);
	}


	@Override
	protected void setErrorValidationSuccessButShouldFail( OutputStream outputStream ) {
		setError(IBISUtilsHandler.getErrorLangString( "UnitTestCompareValidator.Validation.FailButSuccess" ), outputStream);
	}


	@Override
	protected boolean doValidateDataStream( InputStream inputStream, IBISPropertyHandler wfVariables, OutputStream outputStream ) {
		if ( Tracer.isDebugEnabled() ) {
			Tracer.debug( "doValidateDataStream()" );
		}
		try {

			if ( Tracer.isDebugEnabled() ) {
				Tracer.debug( "doValidateDataStream(): read input document..." );
			}
			Object inputDocument = getDocument( inputStream );
			if ( Tracer.isDebugEnabled() ) {
				Tracer.debug( "doValidateDataStream(): read compare document..." );				
			}
			return compare( inputDocument, getCompareDocument(), outputStream );

		} catch ( VelnonexException e ) {
			Tracer.error( "doValidateDataStream()", e );
			UnitTestValidatorUtil.writeError( e.getFormattedMessageForLog(), outputStream );
			return false;
		}
	}


	/**
	 * Used for document and element XPath results, which are compared only as XML; a text
	 * reference is rejected with an error.
	 */
	private boolean compareDocument( Document inputDocument, Object compareDocument, OutputStream outputStream ) {
		if ( !( compareDocument instanceof Document ) ) {
			UnitTestValidatorUtil.writeError( "Compare document is not an XML document!", outputStream );
			return false;
		}

		return compareXML( inputDocument, (Document) compareDocument, outputStream );
	}


	@Override
	protected boolean doValidateVariable( VariableValue variableValue, IBISPropertyHandler wfVariables, OutputStream outputStream ) {
		try {
			IBISProperty prop = variableValue.getValue();
			Object value = prop.getStringValue();
			if ( prop instanceof XMLDocumentProperty ) {
				value = ( (XMLDocumentProperty) prop ).documentValue();
			}
			return compare( value, getCompareDocument(), outputStream );
		} catch ( VelnonexException e ) {
			Tracer.error( "validateVariable()", e );
			UnitTestValidatorUtil.writeError( e.getFormattedMessageForLog(), outputStream );
			return false;
		}
	}

}
