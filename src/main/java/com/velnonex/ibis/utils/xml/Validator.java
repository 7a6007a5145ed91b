/*
 * Checks XML against schemas and reports every problem as a dom4j "Errors" element whose Error,
 * FatalError and Warning children carry line, column, message text and, where known, an
 * errorXpath. One group of validate overloads compiles a schema with the MSV verifier factory and
 * replays a dom4j Document through SAXValidator into the verifier. The other group compiles W3C
 * XML Schema 1.1 through javax.xml.validation, caches schemas through SchemaPool, and chains
 * parser, ValidatorHandler and MSVMASQHandler into a single SAX pipeline. MSVMASQHandler holds
 * each error until the next element boundary, then stamps it with the element path or, in
 * fail-fast mode, aborts the parse. The error elements are written to a stream or returned as
 * text.
 */
package com.velnonex.ibis.utils.xml;

import com.ctc.wstx.shaded.msv.org_isorelax.verifier.Schema;
import com.ctc.wstx.shaded.msv.org_isorelax.verifier.Verifier;
import com.ctc.wstx.shaded.msv.org_isorelax.verifier.VerifierFactory;
import com.ctc.wstx.shaded.msv.org_isorelax.verifier.VerifierHandler;
import com.ctc.wstx.shaded.msv_core.verifier.ValidityViolation;
import com.ctc.wstx.shaded.msv_core.verifier.jaxp.SAXParserFactoryImpl;
import com.velnonex.ibis.configuration.repository.GenericRepositoryAccess;
import com.velnonex.ibis.configuration.utils.xsd.XsdDocument;
import com.velnonex.ibis.configuration.utils.xsd.impl.DefaultXsdLocator;
import com.velnonex.ibis.configuration.utils.xsd.impl.XsdHelper;
import com.velnonex.ibis.server.repository.RepositoryUtils;
import com.velnonex.ibis.server.utils.SchemaPool;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.ServerConfiguration;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.UrlUtil;
import com.velnonex.ibis.utils.XMLProcessorUtil;
import com.velnonex.ibis.utils.XmlUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.ConnectException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.ValidatorHandler;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.QName;
import org.dom4j.io.DocumentSource;
import org.dom4j.io.SAXReader;
import org.dom4j.io.SAXValidator;
import org.dom4j.io.SAXWriter;
import org.dom4j.io.XMLWriter;
import org.xml.sax.Attributes;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;
import org.xml.sax.helpers.XMLFilterImpl;

/**
 * Validates xml documents.
 *
 *
 */
public class Validator {
	
	/**
	 * Shared by every static method and nested handler for debug, warning and error logging.
	 */
	static final IBISTracer Tracer = IBISTracer.getTracer( Validator.class );
	
	/** Document type definition constant for DTD */
	public static final int TYPE_DTD = 0;
	/** Document type definition constant for XSD */
	public static final int TYPE_XSD = 1;
	
	/** 
	 * Document type definition constant for XSD with no targetNamespace.
	 */
	public static final int TYPE_XSD_NONAMESPACE = 2;
	
	/**
	 * Parses the stream with a schema-validating parser and returns the collected errors as
	 * pretty-printed XML text, an empty Errors element when nothing was reported. Exceptions from
	 * parsing, including the fail-fast SAXException, propagate to the caller; only failures while
	 * serialising the errors are caught.
	 */
	public static final String validateJAXP( InputStream document, final boolean bFailFast ) throws Exception
	{
		// Schema validation and full schema checking are switched on, and both kinds of external
		// entity are switched off, before the parser is built.
		SAXParserFactory spf = new SAXParserFactoryImpl();
		spf.setNamespaceAware( true );
		spf.setValidating( true );
		spf.setFeature( "http://apache.org/xml/features/validation/schema", true );
		spf.setFeature( "http://apache.org/xml/features/validation/schema-full-checking", true );
		spf.setFeature( "http://xml.org/sax/features/external-general-entities", false );
		spf.setFeature( "http://xml.org/sax/features/external-parameter-entities", false );
		SAXParser parser = spf.newSAXParser();

		// The handler is passed to parse as the DefaultHandler, so it receives content events as
		// well as error callbacks; this is what lets it attach errorXpath values and apply
		// fail-fast.
		final MSVMASQHandler handler = new MSVMASQHandler( bFailFast );
		parser.parse( document, handler );

		String strResult = null;
		try {
			ByteArrayOutputStream baOut = new ByteArrayOutputStream();
			XMLWriter writer = new XMLWriter( baOut, XmlUtil.createPrettyPrintFormatUTF8( true ) );
			writer.write( handler.getErrors() );
			// The error document is serialised into memory and then decoded with the server
			// encoding to give the returned string.
			strResult = baOut.toString( ServerConfiguration.getServerEncoding() );
		} catch( Exception e ) {
			// Used when serialising fails: a minimal Errors document holding the exception message
			// replaces the report.
			strResult = "<Errors>\n  <Error>" + e.getMessage() + "</Error>\n</Errors>";
			Tracer.error( "Can't validate document: ", e );
		}
		return strResult;
	}

	
	/**
	 * <p>
	 * Validates a document against the given schema.
	 * </p>
	 *
	 * @return true if the document is valid
	 */
	public static final boolean validate( Document document,
		OutputStream errors, final String schemaFile ) throws VelnonexException 
	{
		
		// The handler is only the verifier's error handler here, never a content handler, so
		// recorded errors get line, column and message but no errorXpath.
		MSVMASQHandler handler = new MSVMASQHandler();
		boolean bValid = false;
		
		
		
		try {
			// The MSV JARV factory compiles the schema file. The verifier's VerifierHandler
			// becomes the content handler of dom4j's XMLReader, and SAXValidator then replays the
			// document as SAX events into that reader.
			VerifierFactory factory = new com.ctc.wstx.shaded.msv_core.verifier.jarv.TheFactoryImpl();
			Schema schema = factory.compileSchema( new File(schemaFile) );
			Verifier verifier = schema.newVerifier();
			verifier.setErrorHandler( handler );
			VerifierHandler verifierHandler = verifier.getVerifierHandler();
			SAXReader reader = new SAXReader();
			XMLReader xmlReader = reader.getXMLReader();
			xmlReader.setContentHandler( verifierHandler );
			
			// Every external entity, whatever its public or system id, resolves to the schema
			// file. If the file is missing, the InputSource wraps a null stream.
			xmlReader.setEntityResolver( new EntityResolver()
			{

				public InputSource resolveEntity( String publicID, String systemID ) 
				{
					InputStream is = null;
					try {
						is = new FileInputStream( schemaFile );
					} catch( FileNotFoundException ex ) {
						Tracer.debug( "DTD not found :((((" + ex.getMessage() );
					}
					return new InputSource( is );
				}
			});
			SAXValidator validator = new SAXValidator( xmlReader );
			validator.validate( document );
			// Validity is read from the verifier's own state, not from the handler's error list.
			bValid = verifierHandler.isValid();
		} catch (Exception e){
			throw new VelnonexException("Can't validate: ", e);
		}

		// Errors are written only for an invalid document, in ISO-8859-1, and any write failure is
		// dropped silently; the stream is left open for the caller.
		if( !bValid ) {
			try {
				XMLWriter writer = new XMLWriter( errors, XmlUtil.createPrettyPrintFormatISO88591() );
				writer.write( handler.getErrors() );
			} catch( UnsupportedEncodingException e ) {
			} catch( IOException e ) {
			}
		}
		return bValid;
	}
	
	/**
	 * <p>
	 * Validates a document against the given schema.
	 * </p>
	 *
	 * @return true if the document is valid
	 */
	public static final boolean validate( Document document,
		OutputStream errors, final InputSource schemaSource) throws VelnonexException 
	{
		
		// Same flow as the file-based overload, except that the schema comes from an InputSource.
		MSVMASQHandler handler = new MSVMASQHandler();
		boolean bValid = false;
		
		
		
		try {
			VerifierFactory factory = new com.ctc.wstx.shaded.msv_core.verifier.jarv.TheFactoryImpl();
			Schema schema = factory.compileSchema( schemaSource );
			Verifier verifier = schema.newVerifier();
			verifier.setErrorHandler( handler );
			VerifierHandler verifierHandler = verifier.getVerifierHandler();
			SAXReader reader = new SAXReader();
			XMLReader xmlReader = reader.getXMLReader();
			xmlReader.setContentHandler( verifierHandler );
			
			xmlReader.setEntityResolver( new EntityResolver()
			{

				public InputSource resolveEntity( String publicID, String systemID ) 
				{
					// The same InputSource object that was given for compilation is handed back
					// for any external entity.
					return schemaSource;
				}
			});
			SAXValidator validator = new SAXValidator( xmlReader );
			validator.validate( document );
			bValid = verifierHandler.isValid();
		} catch (Exception e){
			throw new VelnonexException("Can't validate: ", e);
		}

		if( !bValid ) {
			try {
				XMLWriter writer = new XMLWriter( errors, XmlUtil.createPrettyPrintFormatISO88591() );
				writer.write( handler.getErrors() );
			} catch( UnsupportedEncodingException e ) {
			} catch( IOException e ) {
			}
		}
		return bValid;
	}
	
	
	/**
	 * <p>
	 * Validates a document against the given schema.
	 * </p>
	 *
	 * @param bFailFast
	 *            If true, validation stops with the first error encountered.
	 * @return true if the document is valid
	 */
	public static final boolean validate( Document document,
		Writer errors, final InputSource schemaSource, final boolean bFailFast) throws VelnonexException 
	{
		
		// Like the InputSource overload, but errors go to a Writer and any failure is logged
		// before being wrapped. Write failures are logged at debug level instead of being silently
		// dropped.
		MSVMASQHandler handler = new MSVMASQHandler( bFailFast );
		boolean bValid = false;
		
		
		
		try {
			VerifierFactory factory = new com.ctc.wstx.shaded.msv_core.verifier.jarv.TheFactoryImpl();
			Schema schema = factory.compileSchema( schemaSource );
			Verifier verifier = schema.newVerifier();
			verifier.setErrorHandler( handler );
			VerifierHandler verifierHandler = verifier.getVerifierHandler();
			SAXReader reader = new SAXReader();
			XMLReader xmlReader = reader.getXMLReader();
			xmlReader.setContentHandler( verifierHandler );
			
			xmlReader.setEntityResolver( new EntityResolver()
			{

				public InputSource resolveEntity( String publicID, String systemID ) 
				{
					return schemaSource;
				}
			});
			SAXValidator validator = new SAXValidator( xmlReader );
			validator.validate( document );
			bValid = verifierHandler.isValid();
		} catch (Exception e){
			// Catches everything thrown during compilation or replay and rethrows it as
			// VelnonexException.
			Tracer.log( e );
			throw new VelnonexException("Can't validate: ", e);
		}

		if( !bValid ) {
			try {
				// Errors are written in UTF-8 pretty-print format, and only when the verifier
				// reports the document invalid.
				XMLWriter writer = new XMLWriter( errors, XmlUtil.createPrettyPrintFormatUTF8( false ) );
				writer.write( handler.getErrors() );
			} catch( UnsupportedEncodingException e ) {
				Tracer.debug( "exception during writing errors", e );
			} catch( IOException e ) {
				Tracer.debug( "exception2 during writing errors", e );
			}
		}
		return bValid;
	}	
	
	/**
	 * <p>
	 * Reads an Inputstream and returns the resulting Document object. The
	 * external DTD is not loaded.
	 * </p>
	 * @param inputStream
	 *            The Inputstream to read.
	 * @return The Document read from the Inputstream.
	 */
	public static Document readInputStream( InputStream inputStream )
			throws Exception {
		// Passing false means the external DTD is not loaded.
		return readInputStream( inputStream, false );
	}
	
		/**
		 * <p>
		 * Reads an Inputstream and returns the resulting Document object. If the
		 * Inputstream can't be parsed, an exception with the message of the
		 * nested exception (if any) is thrown.
		 * </p>
		 * @param inputStream
		 *            The Inputstream to read.
		 * @param validate
		 *            Whether the external DTD is loaded.
		 * @return The Document read from the Inputstream.
		 */
		public static Document readInputStream( InputStream inputStream, boolean validate )
				throws Exception {
			// The reader is obtained from XMLProcessorUtil. A parser that does not know the
			// load-external-dtd feature throws SAXException, which is ignored so reading can still
			// go on.
			SAXReader saxReader = XMLProcessorUtil.getSaxReader();
			try  {
				saxReader.setFeature( "http://apache.org/xml/features/nonvalidating/load-external-dtd", validate );
			} catch( SAXException e ) {
			}
			// These two calls are outside the try, so a parser rejecting either feature makes the
			// whole read fail.
			saxReader.setFeature( "http://xml.org/sax/features/external-general-entities", false );
			saxReader.setFeature( "http://xml.org/sax/features/external-parameter-entities", false );
			// Both internal and external DTD declarations are kept in the resulting dom4j
			// Document.
			saxReader.setIncludeInternalDTDDeclarations( true );
			saxReader.setIncludeExternalDTDDeclarations( true );

			Document document = null;
			try {
				document = saxReader.read( inputStream );
			} catch( DocumentException e ) {
				// Only the nested cause's message survives in the rethrown plain Exception. A
				// DocumentException without a cause is rethrown unchanged.
				if( e.getNestedException() != null ) {
					throw new Exception( e.getNestedException().getMessage() );
				}
				throw e;
			}
			return document;
		}

	
	/**
	 * Wraps the schema definition in a single DocumentSource and compiles it with the document's
	 * own XsdLocator as resolver. The system id decides whether the source is registered as a
	 * referenced resource.
	 */
	public static CompiledSchemaHolder compileW3CXMLSchemaFromXsdDocument( XsdDocument xsdDocument ) throws SAXException
	{
		Tracer.debug( "compileW3CXMLSchemaFromXsdDocument: xsdDocument has URI: " + xsdDocument.getURI() );
		Source[] xsdSources = new Source[1];
		xsdSources[0] = new DocumentSource( xsdDocument.getSchemaXmlDefinition() );
		// For a null or relative URI, the system id is set to the main document's URI only when at
		// least one included schema has a non-empty URI; the included URI itself is not used.
		// Example: main URI "a.xsd" with one include at "b.xsd" gives a system id built from
		// "a.xsd". With no includes, no system id is set.
		if( xsdDocument.getURI() == null || !xsdDocument.getURI().isAbsolute() ) {
			Map<Element, XsdDocument> includedSchemas = xsdDocument.getIncludedSchemas();
			for( XsdDocument xsdDocInList : includedSchemas.values() ) {
				URI uri = xsdDocInList.getURI(); 
				if( uri != null && !uri.toString().isEmpty() ) {
					xsdSources[0].setSystemId( UrlUtil.getURIString( xsdDocument.getURI()) );
					break;
				}
			}
		} else {
			// An absolute URI is always used as the system id.
			xsdSources[0].setSystemId( UrlUtil.getURIString( xsdDocument.getURI()) );
		}
		return compileW3CXMLSchema( xsdSources, xsdDocument.getXsdLocator() );
	}
	
	public static CompiledSchemaHolder compileW3CXMLSchemaFromXsdDocument( List<XsdDocument> xsdDocuments, 
			ReferenceAssemblingResourceResolver resourceResolver) throws SAXException
	{
		Tracer.debug( "compileW3CXMLSchemaFromXsdDocument()" );
		// Builds one source per document, in list order.
		javax.xml.transform.Source[] xsdSources = new javax.xml.transform.Source[xsdDocuments.size()];
		
		int nSourceIndex = 0;
		for( XsdDocument xsdDocInList : xsdDocuments ) {
			xsdSources[nSourceIndex] = new DocumentSource( xsdDocInList.getSchemaXmlDefinition() );
			Tracer.debug( "compileW3CXMLSchemaFromXsdDocument: xsdDocInList has URI: " + xsdDocInList.getURI() );
			// Only absolute URIs become system ids; sources without one are skipped when
			// compileW3CXMLSchema registers references.
			if( xsdDocInList.getURI() != null && xsdDocInList.getURI().isAbsolute() ) {
				xsdSources[nSourceIndex].setSystemId( UrlUtil.getURIString( xsdDocInList.getURI() ) );
			}
			nSourceIndex++;
		}
		
		return compileW3CXMLSchema( xsdSources, resourceResolver );
	}		
	
	public static CompiledSchemaHolder compileW3CXMLSchema( List<InputStream> xsdStreams ) throws SAXException
	{
		// A null resolver makes compileW3CXMLSchema fall back to a new DefaultXsdLocator.
		return compileW3CXMLSchema( xsdStreams, null );
	}
	
	public static CompiledSchemaHolder compileW3CXMLSchema( List<InputStream> xsdStreams, ReferenceAssemblingResourceResolver resourceResolver ) throws SAXException
	{
		// A StreamSource built from a bare stream has no system id, so none of these sources is
		// registered as a referenced resource.
		Source[] xsdSources = new Source[xsdStreams.size()];
		for( int i=0; i<xsdStreams.size(); i++) {
			xsdSources[i] = new StreamSource( xsdStreams.get(i) );
		}
		
		return compileW3CXMLSchema( xsdSources, resourceResolver );
	}
	
	/**
	 * Compiles the given sources into a W3C XML schema (XSD 1.1). The system ids of the
	 * given sources are registered as referenced resources of the resource resolver.
	 * 
	 * @param xsdSources
	 * @param resourceResolver Optionally injects a custom resource resolver. If null, a {@link DefaultXsdLocator} is used.
	 * @return holder class with the compiled W3C schema and the referenced resource URIs, never null.
	 * @throws SAXException
	 */
	public static CompiledSchemaHolder compileW3CXMLSchema( Source[] xsdSources, ReferenceAssemblingResourceResolver resourceResolver) throws SAXException
	{	
		// Requests an XML Schema 1.1 factory; JAXP's newInstance throws IllegalArgumentException
		// if no implementation on the classpath supports that language.
		javax.xml.validation.SchemaFactory  sFactory = javax.xml.validation.SchemaFactory
				.newInstance( "http://www.w3.org/XML/XMLSchema/v1.1" );
		sFactory.setErrorHandler( new SchemaFactoryErrorHandler() );
		
		ReferenceAssemblingResourceResolver resourceResolverToUse = resourceResolver;
		if( resourceResolverToUse == null ) {
			resourceResolverToUse = new DefaultXsdLocator();
		}

		// Clears whatever an earlier compile left in a reused resolver, so the set reported at the
		// end starts from the sources given here.
		resourceResolverToUse.resetAssembledReferenceSet();
		// register all given sources as references
		for( Source source : xsdSources ) {
			// Sources with an unset system id are skipped. A system id that is not a valid URI is
			// logged as a warning and skipped, and compilation still goes ahead.
			if( StringUtil.isSet( source.getSystemId()) ) {
				try {
					resourceResolverToUse.addReferencedResourceURI( UrlUtil.createURIFromURLString( source.getSystemId() ) );
				} catch( URISyntaxException e ) {	// we only process valid URIs, rest will be ignored
					Tracer.warn( "compileW3CXMLSchema", e );
				}
			}
		}

		// Set after registration so that includes and imports resolved during newSchema go through
		// the same resolver that holds the registered set.
		sFactory.setResourceResolver( resourceResolverToUse );

		javax.xml.validation.Schema schema = sFactory.newSchema( xsdSources );
		if( Tracer.isDebugEnabled() ) {
			Tracer.debug( "compileW3CXMLSchema: referenced schemas: " + resourceResolverToUse.getReferencedResourceURIs() );
		}
		// The returned holder pairs the compiled schema with the resolver's reference set as it
		// stands after compilation.
		return new CompiledSchemaHolder( schema, resourceResolverToUse.getReferencedResourceURIs() );
	}
	
	/**
	 * Validates a XML document
	 * @param xmlInputStream
	 * @param errorOutputStream errors will be written to this stream
	 * @param schema
	 * @return
	 * @throws VelnonexException
	 */
	public static final boolean validate( InputStream xmlInputStream,
			OutputStream errorOutputStream, javax.xml.validation.Schema schema ) throws VelnonexException {
		// No root element check and no fail-fast.
		return validate( xmlInputStream, errorOutputStream, schema, false );
	}
	
	/**
	 * Validates a XML document
	 * @param xmlInputStream
	 * @param errorOutputStream errors will be written to this stream
	 * @param schema
	 * @param failFast
	 * @return
	 * @throws VelnonexException
	 */
	public static final boolean validate( InputStream xmlInputStream,
			OutputStream errorOutputStream, javax.xml.validation.Schema schema, final boolean failFast ) throws VelnonexException {
		// Delegates with a null root element, which disables the root check.
		return validate( xmlInputStream, errorOutputStream, schema, null, failFast );
	}
	
	
	public static final boolean validate( InputStream xmlInputStream,
			OutputStream errorOutputStream, javax.xml.validation.Schema schema, QName rootElementToMatch ) throws VelnonexException {
		// Root check enabled, fail-fast off.
		return validate( xmlInputStream, errorOutputStream, schema, rootElementToMatch, false );
	}
	
	public static final boolean validate( InputStream xmlInputStream,
			OutputStream errorOutputStream, javax.xml.validation.Schema schema, QName rootElementToMatch, boolean failFast ) throws VelnonexException {
		// A null schema is rejected before any reader is borrowed.
		if( schema == null ) {
			throw new VelnonexException( "schema is null" );
		}
		SAXReader saxReader = null;
		try {
			MSVMASQHandler errorHandler = new MSVMASQHandler( rootElementToMatch );
			errorHandler.setFailFast( failFast );
			// The reader comes from a shared pool and goes back in the finally block, whether
			// parsing succeeds or throws.
			saxReader = SAXReaderPool.getInstance().borrowReader();
			parsingInputStream(xmlInputStream, schema, saxReader, errorHandler);
			// Written whether or not errors were found, so a valid document still produces an
			// empty Errors element on the stream.
			writeErrors( errorOutputStream, errorHandler );
			// A warning alone also makes this false, because isDocumentValid counts every child of
			// the Errors element.
			return errorHandler.isDocumentValid();
		} catch( SAXException e ) {
			// Also reached when fail-fast aborts the parse, since handleError throws a
			// SAXException.
			throw new VelnonexException( "Validation error", e );
		} catch( ConnectException e ) {
			// ConnectException is a subclass of IOException, so its catch has to come first to
			// produce this dedicated message key.
			throw new VelnonexException( "XMLValidatorExternalSchemaNoConnection" );
		} catch( IOException e ) {
			throw new VelnonexException( "Can not create XML document input source", e );
		} finally {
			SAXReaderPool.getInstance().returnReader( saxReader );
		}
	}
	
	private static void parsingInputStream(InputStream xmlInputStream,
			javax.xml.validation.Schema schema, SAXReader saxReader,
			MSVMASQHandler errorHandler) throws SAXException, IOException {
		// The pipeline is parser, then ValidatorHandler, then MSVMASQHandler. The pooled reader's
		// content and error handlers are replaced on each call.
		XMLReader reader = saxReader.getXMLReader();
		ValidatorHandler validatorHandler = createValidatorHandler(schema,
				errorHandler );
		reader.setContentHandler( validatorHandler );
		// Setting the handler on the reader too means well-formedness errors from the parser land
		// in the same report as schema errors.
		reader.setErrorHandler( errorHandler );

		reader.parse( new InputSource( xmlInputStream ) );
	}
	
	private static ValidatorHandler createValidatorHandler(
			javax.xml.validation.Schema schema, MSVMASQHandler errorHandler) {
		ValidatorHandler validatorHandler;
		// A fresh ValidatorHandler per call, because a ValidatorHandler holds per-document state.
		validatorHandler = schema.newValidatorHandler();
		// Content events reach the error handler only after the validator has seen them, so errors
		// for an element are pending by the time its start or end event arrives.
		validatorHandler.setContentHandler(errorHandler);
		validatorHandler.setErrorHandler(errorHandler);
		return validatorHandler;
	}
	
	/**
	 * <p>
	 * Validates a document against the given schema.
	 * </p>
	 * @param schema the schema to validate against.
	 * @return true if the document is valid
	 *
	 */
	public static final boolean validate( Document dom4jDocument,
			OutputStream errorOutputStream, javax.xml.validation.Schema schema ) throws VelnonexException {
		// Root element check disabled.
		return validate( dom4jDocument, errorOutputStream, schema, null );
	}
	
	/**
	 * <p>
	 * Validates a document against the given schema.
	 * </p>
	 * @param schema the schema to validate against.
	 * @param rootElementToMatch expected root element, null disables the check.
	 * @return true if the document is valid
	 *
	 */
	public static final boolean validate( Document dom4jDocument,
			OutputStream errorOutputStream, javax.xml.validation.Schema schema, QName rootElementToMatch ) throws VelnonexException {
				
		if( schema == null ) {
			throw new VelnonexException( "schema is null" );
		}
		// The schema's ValidatorHandler receives SAX events generated from the in-memory document
		// instead of events from a parser.
		ValidatorHandler validatorHandler = schema.newValidatorHandler();

		SAXParserFactory spf = SAXParserFactory.newInstance();
		spf.setNamespaceAware( true );

		// Fail-fast stays off here, so handleError only stamps paths and never aborts.
		MSVMASQHandler errorHandler = new MSVMASQHandler( rootElementToMatch );
		validatorHandler.setContentHandler( errorHandler );
		validatorHandler.setErrorHandler( errorHandler );
		try {
			SAXWriter sw;
			// SAXWriter walks the dom4j tree and emits SAX events into the validator, which
			// forwards them to the error handler.
			sw = new SAXWriter(validatorHandler);
			sw.write(dom4jDocument);
		} catch (Exception e) {
			Tracer.error( "validate()", e );
			throw new VelnonexException( "Can not create SAX writer for validation", e );
		}
		// As with the stream overloads, the Errors element is written even when it is empty.
		writeErrors( errorOutputStream, errorHandler );
		return errorHandler.isDocumentValid();
	}

	/**
	 * Always UTF-8 and pretty-printed; write failures become VelnonexException, unlike the older
	 * overloads.
	 */
	private static void writeErrors( OutputStream errorOutputStream,
			ValidatorErrorHandler errorHandler ) throws VelnonexException {
		// An empty Errors element is still serialised, so callers always get a well-formed
		// document on the stream.
		try {
			XMLWriter writer = new XMLWriter(errorOutputStream, XmlUtil.createPrettyPrintFormatUTF8(true) );			
			writer.write( errorHandler.getErrors() );
			
		} catch (UnsupportedEncodingException e) {
			throw new VelnonexException( "Unsupported encoding in validation error document", e );
		} catch (IOException e) {
			throw new VelnonexException( "Can not write validation error document to output stream", e );
		}
	}
	
	/**
	 * helper class to track the context
	 */
	private static class Interceptor extends XMLFilterImpl {

		/**
		 * Skeleton document, created at the first startElement and rebuilt from element names
		 * only, whose purpose is to compute the current element's unique path. Together with
		 * parent and currXpath it lets this filter report, at any moment, where in the document it
		 * is.
		 */
		private Document simpleDom;

		/**
		 * Current element in the skeleton; it moves down on startElement and up on endElement, and
		 * becomes null once the root is closed.
		 */
		private Element parent;

		/**
		 * Updated only on startElement, so after a child closes it still names that child until
		 * the next element starts.
		 */
		private String currXpath = null;
		
		/**
		 * Error report held by this filter; addException appends Error children to it.
		 */
		private final Element errors = DocumentHelper.createElement( "Errors" );
		
		protected static final QName ERROR_QNAME = QName.get( "Error" );
		protected static final QName FATALERROR_QNAME = QName.get( "FatalError" );
		protected static final QName WARNING_QNAME = QName.get( "Warning" );
		
		
		public Interceptor() {
		}
		
		public Element getErrors()
		{
			return errors;
		}
		
		public boolean isValid()
		{
			// True only when no error element has been added.
			return errors.elements().size() == 0;
		}

		public void startElement( String nsURI, String local, String qname,
				Attributes atts ) throws SAXException {
			// The prefix is taken from the qualified name, so the skeleton keeps the prefixes used
			// in the input.
			Namespace ns = new Namespace( XmlUtil.getPrefix( qname ), nsURI );
			QName elName = new QName( local, ns );
			Element e = DocumentHelper.createElement( elName );

			if (simpleDom == null) {
				simpleDom = DocumentHelper.createDocument(e);
				parent = simpleDom.getRootElement();
			} else {
				parent.add(e);
				parent = e;
			}
			// dom4j's unique path adds a position index among same-named siblings. Example: the
			// second item element under list gives "/list/item[2]".
			currXpath = parent.getUniquePath();
			try {
				// Forwarded after the path is updated, so errors raised downstream for this
				// element see its own path. A ValidityViolation thrown downstream is swallowed so
				// the parse continues.
				super.startElement(nsURI, local, qname, atts);
			} catch( ValidityViolation violation ) {
				// validity violations are ignored here
			}
		}
		
		public void endElement( String ns, String local, String qname ) throws SAXException {
			try {
				super.endElement( ns, local, qname );
			} catch( ValidityViolation violation ) {
				// validity violations are ignored here
			}
			// Moves up only after forwarding the end event, so the skeleton still stands at the
			// closing element while downstream processes it.
			parent = parent.getParent();
		}
		
		@Override
		public void characters( char[] buf, int start, int len ) throws SAXException {
			super.characters( buf, start, len);
		}
		
		/**
		 * Adds an element which contains information about an error
		 * @param element
		 * @param line
		 * @param column
		 * @param message
		 */
		protected void addException(Element element, int line, int column, String message) {
			// Attributes hold the raw line and column, plus the element's unique path when an
			// element is given.
			Element errorElement = errors.addElement(ERROR_QNAME);
			errorElement.addAttribute( "column", "" + column);
			errorElement.addAttribute("line", "" + line );
			if (element != null) {
				final String xpath = element.getUniquePath();
				if (xpath != null) {
					errorElement.addAttribute( "errorXpath", xpath );
					Tracer.debug( "add error: " + line + "  col: " + column + "   " + xpath );
				}
			}
			// Drops the leading validator code up to the first space. Example: "cvc-type.3.1.3:
			// The value ..." becomes " The value ...", with the leading space kept.
			if( message.startsWith( "cvc-" ) ) {
				message = message.substring( message.indexOf( " " ) );
			}
			errorElement.addText(message);
		}
		
		public String getCurrentXpath() {
			return currXpath;
		}
	}

	/**
	 * helper class to keep the context
	 *
	 */
	public static class XPathTracker extends DefaultHandler {

		/**
		 * Same element skeleton as Interceptor, but a plain handler that forwards nothing. It is
		 * meant to be attached to a ValidatorErrorHandler via setXPathTracer.
		 */
		private Document simpleDom;

		private Element parent;

		private String currXpath = null;

		@Override
		public void startElement( String nsUri, String local, String qname,
				Attributes atts ) throws SAXException {
			Namespace ns = new Namespace( XmlUtil.getPrefix( qname ), nsUri );
			QName elName = new QName( local, ns );
			Element e = DocumentHelper.createElement( elName );

			if (simpleDom == null) {
				simpleDom = DocumentHelper.createDocument(e);
				parent = simpleDom.getRootElement();
			} else {
				parent.add(e);
				parent = e;
			}
			// Like Interceptor, the path is updated only on startElement, not on endElement.
			currXpath = parent.getUniquePath();
		}

		@Override
		public void endElement( String nsUri, String local, String qname  ) throws SAXException {
			// After the root closes, parent becomes null.
			parent = parent.getParent();
		}

		public String getCurrentXpath() {
			return currXpath;
		}
	}

	/**
	 * generates error messages (if any) with xml attributes for different error levels:
	 * column, line, message (as element text). See {@link #ERROR_QNAME}, {@link #FATALERROR_QNAME} and {@link #WARNING_QNAME}
	 * for names of error elements for the different levels.	 
	 */
	public static class ValidatorErrorHandler extends DefaultHandler {

		/**
		 * Every reported error, fatal error and warning is appended as a child element here.
		 */
		private final Element errors;

		/**
		 * When both a tracker and an interceptor are set, addException takes the path from the
		 * tracker.
		 */
		private XPathTracker xpathTracer = null;
		private Interceptor interceptor = null;

		protected static final QName ERROR_QNAME = QName.get( "Error" );
		protected static final QName FATALERROR_QNAME = QName.get( "FatalError" );
		protected static final QName WARNING_QNAME = QName.get( "Warning" );

		/**
		 * Element names used for the three severities; they can be replaced through the setters
		 * before parsing starts.
		 */
		private QName errorQName = ERROR_QNAME;
		private QName fatalErrorQName = FATALERROR_QNAME;
		private QName warningQName = WARNING_QNAME;

		public ValidatorErrorHandler() {
			errors = DocumentHelper.createElement( "Errors" );
		}

		/**
		 * The given element is used as the report container itself. If it already has children,
		 * isDocumentValid returns false from the start.
		 */
		public ValidatorErrorHandler(Element errorsElement) {
			this.errors = errorsElement;
		}

		public void setXPathTracer( XPathTracker xpt ) {
			xpathTracer = xpt;
		}

		public XPathTracker getXPathTracker() {
			return xpathTracer;
		}
		
		public void setInterceptor(Interceptor xpt) {
			interceptor = xpt;
		}

		public Interceptor getInterceptor() {
			return interceptor;
		}
		

		@Override
		public void error( SAXParseException e ) {
			Tracer.debug("Exception: " + e.getMessage());
			// The child is appended before it is filled, so even a failure inside addException
			// leaves an entry in the report.
			Element element = errors.addElement(errorQName);
			addException(element, e );
		}

		@Override
		public void fatalError( SAXParseException e ) {
			Element element = errors.addElement( fatalErrorQName );
			addException( element, e );
		}

		@Override
		public void warning( SAXParseException e ) {
			Element element = errors.addElement( warningQName );
			addException( element, e );
		}

		public Element getErrors() {
			return errors;
		}

		/**
		 * Error element name for errors, default is "Error".
		 *
		 */
		public QName getErrorQName() {
			return errorQName;
		}

		public void setErrorQName(QName errorQName) {
			this.errorQName = errorQName;
		}

		/**
		 * Error element name for fatal errors, default is "FatalError".
		 *
		 */
		public QName getFatalErrorQName() {
			return fatalErrorQName;
		}

		public void setFatalErrorQName(QName fatalErrorQName) {
			this.fatalErrorQName = fatalErrorQName;
		}

		/**
		 * Error element name for warnings, default is "Warning".
		 *
		 */
		public QName getWarningQName() {
			return warningQName;
		}

		public void setWarningQName(QName warningQName) {
			this.warningQName = warningQName;
		}

		/**
		 * Returns true if the document is valid.
		 * @return true if the document is valid
		 *
		 */
		public boolean isDocumentValid() {
			// Null is possible only when null was passed to the element constructor.
			if (errors == null) {
				return true;
			}
			// Counts children of every severity, so a single Warning already makes the document
			// invalid.
			return errors.elements().size() == 0;
		}

		/**
		 * Fills an error element with position, xpath (if known) and message of an error
		 * @param errorElement
		 * @param e
		 */
		protected void addException( Element errorElement, SAXParseException e ) {
			errorElement.addAttribute( "column", Integer.toString( e.getColumnNumber() ) );
			errorElement.addAttribute( "line", Integer.toString( e.getLineNumber() ) );

			// The path is whatever the tracker last saw start, which may be an element that has
			// already closed.
			if (getXPathTracker() != null) {
				String xpath = getXPathTracker().getCurrentXpath();
				if (xpath != null) {
					errorElement.addAttribute("errorXpath", xpath);
				}
			} else if( getInterceptor() != null ){
				String xpath = getInterceptor().getCurrentXpath();
				if (xpath != null) {
					errorElement.addAttribute("errorXpath", xpath);
				}
			}
			String text = e.getMessage();
			// Same "cvc-" trimming as Interceptor, leaving the leading space in place.
			if( text.startsWith( "cvc-" ) ) {
				text = text.substring( text.indexOf( " " ) );
			}
			errorElement.addText(text);
		}
	}

	/**
	 * Extends the error report with deferred paths. Each error is held in a pending list until the
	 * next startElement or endElement, where handleError stamps it with the skeleton path or, in
	 * fail-fast mode, throws. The optional root check adds a FatalError directly to the report.
	 */
	public static class MSVMASQHandler extends ValidatorErrorHandler {

		/**
		 * Skeleton of the element names seen so far; like the other trackers, it is used only to
		 * compute paths.
		 */
		private Document simpleDom;

		private Element parent;

		private boolean _failFast = false;

		/**
		 * Errors recorded since the last element boundary, waiting for an errorXpath.
		 */
		private List<Element> lastErrorList = new ArrayList<Element>();

		private String currXpath = null;

		/**
		 * Set by addException and cleared by handleError; it keeps boundaries without new errors
		 * from recomputing the path.
		 */
		private boolean errorOccured = false;
		
		/**
		 * Null when no root check is wanted; only the constructor taking a QName sets it.
		 */
		private final QName rootElementToMatch;

		public MSVMASQHandler() {
			super();
			rootElementToMatch = null;
		}

		/**
		 * Chains to the no-argument constructor, so the root check is disabled.
		 */
		public MSVMASQHandler( boolean failFast ) {
			this();
			_failFast = failFast;
		}
		
		/**
		 * remembers a root element name to match; does check if the root element
		 * matches the expected one and generates an error if not 
		 * @param rootElementToMatch can be set to null to disable the root element check
		 */
		public MSVMASQHandler(QName rootElementToMatch) {
			super();
			this.rootElementToMatch = rootElementToMatch;
		}

		public MSVMASQHandler(Element errorsElement) {
			super(errorsElement);
			rootElementToMatch = null;
		}

		@Override
		public void startElement( String nsUri, String local, String qname,
				Attributes atts ) throws SAXException {
			// The element name combines the local name with the prefix and namespace taken from
			// the event.
			Namespace ns = new Namespace( XmlUtil.getPrefix( qname ), nsUri );
			QName elName = new QName( local, ns );

			Element e = DocumentHelper.createElement( elName );

			if( simpleDom == null ) {
				// The root check runs only once, on the first element, and compares the built name
				// with QName.equals.
				if( rootElementToMatch != null ) {
					if( !elName.equals( rootElementToMatch ) ) {
						// Added straight to the report, not through addException, so this entry
						// never becomes pending: it gets no errorXpath, uses -1 for line and
						// column, and never triggers fail-fast.
						Element errorElement = getErrors().addElement( getFatalErrorQName() );
						errorElement.addAttribute( "column", "-1" );
						errorElement.addAttribute( "line", "-1" );
						errorElement.addText( "Wrong root element: '" + qname + "'; expected: '" + rootElementToMatch.getQualifiedName() + "'" );
					}
				}
				simpleDom = DocumentHelper.createDocument( e );
				parent = simpleDom.getRootElement();
				
				// Handled after the skeleton is updated, so errors reported while validating this
				// start tag point at the element itself.
				if( errorOccured ) {
					handleError();
				}
			} else {
				// Non-root elements are appended under the current parent and become the new
				// parent.
				parent.add( e );
				parent = e;
				
				if( errorOccured ) {
					handleError();
				}
			}
		}

		@Override
		public void endElement( String nsUri, String local, String qname  ) throws SAXException {
			// Handled before moving up, so errors found at a closing tag get the path of the
			// element being closed.
			if( errorOccured ) {
				handleError();
			}
			// Errors reported after the root closes have no later boundary and stay without an
			// errorXpath.
			parent = parent.getParent();
		}

		private void handleError() throws SAXException {
			
			// The path is recomputed from the current skeleton element through
			// XmlUtil.getPathToRoot, with a fresh map on every call.
			currXpath = XmlUtil.getPathToRoot(parent, new HashMap<>(), true );
			errorOccured = false;
			if( !lastErrorList.isEmpty() ) {
				for (int i = 0; i < lastErrorList.size(); i++) {
					Element _error = lastErrorList.get(i);
					if( _error != null ) {
						// Fail-fast throws on the first pending error, before any path is stamped,
						// and this SAXException aborts the parse.
						if( isFailFast() ) {
							throw new SAXException( _error.getText() );
						}
						_error.addAttribute( "errorXpath", currXpath );
					}
				}
				// Emptied so that each error is stamped only once.
				lastErrorList.clear();
			}
		}

		@Override
		protected void addException( Element errorElement, SAXParseException e ) {
			// Unlike the base class, no path is read here; the error is only recorded, and its
			// path is added at the next element boundary.
			errorOccured = true;
			errorElement.addAttribute( "column", Integer.toString( e.getColumnNumber() ) );
			errorElement.addAttribute( "line", Integer.toString( e.getLineNumber() ) );
			String text = e.getMessage();
			if( text.startsWith( "cvc-" ) ) {
				text = text.substring( text.indexOf( " " ) );
			}
			errorElement.addText( text );
			// The element is already part of the report; this list only marks it as still waiting
			// for its path.
			lastErrorList.add( errorElement );
		}

		public void setFailFast( boolean failFast ) {
			_failFast = failFast;
		}

		public boolean isFailFast() {
			return _failFast;
		}
	}

	/**
	 * Returns the schema for a given URI. The schema will be cached in memory by the SchemaPool class.
	 * 
	 * @param repositorySchemaLocationURI
	 * @return
	 * @throws VelnonexException
	 */
	public static javax.xml.validation.Schema getSchemaFromURI( String repositorySchemaLocationURI ) throws VelnonexException {
		// A null or blank URI fails before the pool is consulted.
		if( StringUtil.isNotSet( repositorySchemaLocationURI ) ) {
			throw new VelnonexException( "XMLValidatorCanNotResolveURI", "");
		}
		// The pool decides the cache key, which may differ from the URI itself; the debug message
		// below shows the key in that case.
		String schemaCacheKey = SchemaPool.getInstance().getDefaultCacheKeyForSchemaURI( repositorySchemaLocationURI );
		javax.xml.validation.Schema schema = SchemaPool.getInstance().getSchema( schemaCacheKey );

		// On a cache miss the schema is built from the URI, compiled with its XsdLocator, and
		// stored. A hit returns the pooled instance without touching the source.
		if( schema == null ) {
			try {
				URI extURI = new URI( repositorySchemaLocationURI );

				XsdDocument doc = XsdHelper.createDocument( extURI );
				CompiledSchemaHolder schemaHolder = compileW3CXMLSchemaFromXsdDocument( doc );
				schema = schemaHolder.getSchema();

				// The referenced schema URIs collected during compilation are stored with the
				// schema in the pool.
				SchemaPool.getInstance().addSchema( schemaCacheKey, schema, schemaHolder.getReferencedSchemaURIs() );
				if( Tracer.isDebugEnabled() ) {
					Tracer.debug( "adding xml schema \"" + repositorySchemaLocationURI + "\" to pool" + (!schemaCacheKey.equals( repositorySchemaLocationURI ) ? " (key: " + schemaCacheKey + ")" : "") );
				}
			} catch( URISyntaxException e ) {
				throw new VelnonexException( "XMLValidatorCanNotResolveURI", e, repositorySchemaLocationURI );
			} catch( SAXException e ) {
				throw new VelnonexException( "XMLValidatorCanNotCompileSchema", e );
			}
		}

		return schema;
	}
	
	/**
	 * Returns the schema stored in a repository at path with tag. No internal cache is used. 
	 * 
	 * @param repositoryPath
	 * @param tagName
	 * @return
	 * @throws VelnonexException
	 */
	public static javax.xml.validation.Schema getSchemaFromRepository( String repositoryPath, String tagName ) throws VelnonexException {
		try {
			// A blank tag or "HEAD" is turned into null before both repository calls.
			String tag = tagName;
			if( StringUtil.isNotSet( tagName ) || tagName.equals( "HEAD" ) ) {
				tag = null;
			}
			
			InputStream is = GenericRepositoryAccess.getInstance().getInputStream( repositoryPath, tag );
			// The repository URI becomes the schema's base, so compileW3CXMLSchemaFromXsdDocument
			// can set an absolute system id and relative includes resolve against it.
			URI schemaURI = RepositoryUtils.getRepositoryURI( repositoryPath, tag );
			XsdDocument doc = XsdHelper.createDocument(XmlUtil.getDocument( is ), schemaURI);
			CompiledSchemaHolder schemaHolder = compileW3CXMLSchemaFromXsdDocument( doc );
			// Compiled again on every call; the result is not added to SchemaPool.
			return schemaHolder.getSchema();
		} catch( SAXException e ) {
			Tracer.error("getSchemaFromRepository()", e);
			throw new VelnonexException( "XMLValidatorCanNotCompileSchema", e );
		} catch( IOException e ) {
			Tracer.error("getSchemaFromRepository()", e);
			throw new VelnonexException( "XMLValidatorCanNotCompileSchema", e );
		}
	}
}
