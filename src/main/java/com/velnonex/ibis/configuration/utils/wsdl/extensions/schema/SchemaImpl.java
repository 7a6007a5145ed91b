package com.velnonex.ibis.configuration.utils.wsdl.extensions.schema;

import com.velnonex.ibis.configuration.utils.wsdl.DefinitionImpl;
import com.velnonex.ibis.configuration.utils.xsd.XsdDocument;
import com.velnonex.ibis.configuration.utils.xsd.XsdException;
import com.velnonex.ibis.configuration.utils.xsd.XsdLocator;
import com.velnonex.ibis.configuration.utils.xsd.impl.XsdHelper;
import com.velnonex.ibis.configuration.webservice.DefinitionUtil;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.StringUtil;

import java.io.Serializable;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;
import java.util.Set;

import javax.wsdl.Definition;
import javax.wsdl.extensions.ExtensibilityElement;
import javax.xml.namespace.QName;

import org.dom4j.Document;

import com.ibm.wsdl.extensions.schema.SchemaConstants;

/**
 * The wrapped representation of an &lt;xs:schema&gt; element in wsdl4j.
 */
public class SchemaImpl
	implements ExtensibilityElement, Serializable {

	private static final long serialVersionUID = 1L;

    private static final IBISTracer Tracer = IBISTracer.getTracer(SchemaImpl.class);

	/**
	 * Base used when the definition has no document base URI, giving schema URIs such as
	 * "wsdl?xsd=1".
	 */
	public static final String EMPTY_WSDL_URI_PLACEHOLDER = "wsdl";

	protected QName elementType;

	protected Boolean required;

    //reference to the encapsulated schema; set when the object was initialized.
    protected XsdDocument xsdDocument = null;

    //location of the encapsulated schema, derived from the parent wsdl document
    private URI xsdDocumentURI = null;

    // the base URI (url) of the parent wsdl document
	private String parentWSDLDocumentBaseURI;
	
	/**
	 * index in the list of xs:schema elements in wsdl:types; set during initialization!
	 */
	private int schemaIndexInWSDL;

	/**
	 * REMEMBER: maybe use setSchema() instead!
	 */
	public SchemaImpl() {
	}

	/**
	 * @param schemaDocument the actual XSD document.
	 * @param definition the parent definition
	 * @param schemaIndexInWSDL  index in the list of xs:schema elements in wsdl:types
	 */
	public SchemaImpl(final Document schemaDocument, final Definition definition, final int schemaIndexInWSDL) throws XsdException {
		initialize(schemaDocument,definition,schemaIndexInWSDL);
	}
	

	/**
	 * initializes this object with the given schema document of the given wsdl definition.
	 */
	public void initialize(Document schemaDocument, final Definition definition, final int schemaIndexInWSDL) throws XsdException {
		// Order matters: the document and the parent base URI must be set before
		// setXsdDocumentURI, which builds the URI from the base and applies it to the document.
		// The definition must be a DefinitionImpl, otherwise the cast below fails.
		this.schemaIndexInWSDL = schemaIndexInWSDL;
	    this.xsdDocument = XsdHelper.createDocument(schemaDocument);
	    WSDLXsdLocator xsdLocator = ((DefinitionImpl)definition).getWSDLXsdLocator();
	    xsdDocument.setXsdLocator(xsdLocator);
	    this.elementType = SchemaConstants.Q_ELEM_XSD_2001;
	    // A null or empty base URI falls back to the placeholder.
	    this.parentWSDLDocumentBaseURI = StringUtil.isSet(definition.getDocumentBaseURI()) ? definition.getDocumentBaseURI() : EMPTY_WSDL_URI_PLACEHOLDER;
	    this.setXsdDocumentURI(schemaIndexInWSDL);
	}

	public SchemaImpl(final XsdDocument xsdDocument, Definition definition, int schemaIndexInWSDL) {
		// Wraps the given document without parsing; it must not be null, and its locator is
		// replaced by the definition's.
		this.xsdDocument = xsdDocument;
	    WSDLXsdLocator xsdLocator = ((DefinitionImpl)definition).getWSDLXsdLocator();
	    this.xsdDocument.setXsdLocator(xsdLocator);
	    this.elementType = SchemaConstants.Q_ELEM_XSD_2001;
	    this.parentWSDLDocumentBaseURI = StringUtil.isSet(definition.getDocumentBaseURI()) ? definition.getDocumentBaseURI() : EMPTY_WSDL_URI_PLACEHOLDER;
	    this.setXsdDocumentURI(schemaIndexInWSDL);
	}

	/**
	 * set the underlying xml document.<br>
	 * It transfers the old XsdLocator from the previous schema to the new schema.
	 * @param schemaDocument the actual XSD document.
	 */
	public void setSchema(final Document schemaDocument) throws XsdException {
		setSchema(XsdHelper.createDocument(schemaDocument));
	}

	/**
	 * set the underlying xml document.<br>
	 * It transfers the old XsdLocator from the previous schema to the new schema.
	 * @param xsdDocument the new schema document
	 */
	public void setSchema(final XsdDocument xsdDocument) {
		if (xsdDocument == null) {
			throw new NullPointerException("given xsdDocument is null");
		}
		// The previous document must exist because its locator is carried over to the new one;
		// call initialize or a constructor first.
		if (this.xsdDocument == null) {
			throw new IllegalStateException("setSchema() called on an uninitialized object");
		}
		final XsdLocator xsdLocatorBak = this.xsdDocument.getXsdLocator();
		if (! (xsdLocatorBak instanceof WSDLXsdLocator)) {
			// the old locator is transferred anyway
			Tracer.warn("setSchema() old xsdDocument did not have a WSDLXsdLocator");
		}
		this.xsdDocument = xsdDocument;
		// The new document takes the URI derived from the WSDL; if none could be built, it keeps
		// its own.
		if (this.xsdDocumentURI != null) {
		    xsdDocument.setURI(this.xsdDocumentURI);
		}
		xsdDocument.setXsdLocator(xsdLocatorBak);
	}

    public XsdDocument getSchema() {
		return this.xsdDocument;
	}

    public int getSchemaIndexInWSDL() {
		return this.schemaIndexInWSDL;
	}

	/**
	 * add all other wsdl schemas as imported xsd documents.<br>
	 * @param allWsdlSchemas all schemas in the same wsdl document
	 * @param onlyMissingUsedReferences if set, not all, but only missing used, yet unknown schema references
	 */
	public void addWSDLSchemaCrossReferences(List<SchemaImpl> allWsdlSchemas, boolean onlyMissingUsedReferences) {
		addWSDLSchemaCrossReferences(allWsdlSchemas, null, onlyMissingUsedReferences);
	}
	
	/**
	 * add all other wsdl schemas as imported xsd documents.<br>
	 * @param allWsdlSchemas all schemas in the same wsdl document
	 * @param xsdDoc if set, this xsdDoc is filled instead of the internal xsdDocument of this SchemaImpl
	 * @param onlyMissingUsedReferences if set, not all, but only missing used, yet unknown schema references
	 */
	public void addWSDLSchemaCrossReferences(List<SchemaImpl> allWsdlSchemas, XsdDocument xsdDoc, boolean onlyMissingUsedReferences) {
		// With fewer than two schemas there is no other schema to reference.
		if (allWsdlSchemas.size() < 2)
			// no other schemas available
			return;
		XsdDocument xsdDocToUse = (xsdDoc != null ? xsdDoc : getSchema());
		// get missing namespaces, if required
		Set<String> missingUsedURIs = null;
		// In this mode only target namespaces of the WSDL's schemas that the helper reports as
		// missing are linked; an empty result means nothing to add.
		if (onlyMissingUsedReferences) {
			Set<String> allWSDLSchemaTargetNamespaceURIs = DefinitionUtil.getSchemaNamespaceURIs(allWsdlSchemas);
			missingUsedURIs = XsdHelper.getURIsForMissingImportElementsWithNoLocation(xsdDocToUse.getSchemaXmlDefinition(), allWSDLSchemaTargetNamespaceURIs);
			if (missingUsedURIs.isEmpty()) {
				// no cross-refs required
				return;
			}
		}
		// compute the meta data before adding cross-refs to it
		try {
			// The metadata is read before the loop so that addSchema extends the imports and
			// includes already found; if reading fails, nothing is added.
			xsdDocToUse.getMetaData();
		} catch (XsdException e) {
			Tracer.warn("addWSDLSchemaCrossReferences(): error reading imports/includes",e);
			return;
		}
		// add import elements to the parent document!
		for (SchemaImpl innerSchema : allWsdlSchemas) {
			// An identity check: only this very instance is skipped, not an equal one.
			if (innerSchema == this)
				//skip itself
				continue;
            if (innerSchema.getSchema() == null)
                // no schema document available
                continue;
			XsdDocument xsdToBeAdded = XsdHelper.resolveWrappedSchema(innerSchema.getSchema());
			// A null result or an empty target namespace means the schema is not linked.
			if (xsdToBeAdded == null || xsdToBeAdded.getTargetNamespaceURI().length() == 0)
                // schemas in the blank namespace are not cross-referenced
                continue;
			// A schema already referenced by its location and namespace is not added a second
			// time.
			if (xsdToBeAdded.getURI() != null
	            && xsdDocToUse.getMetaData().isUsedSchemaLocation(xsdToBeAdded.getURI().toString(), xsdToBeAdded.getTargetNamespaceURI()))
				//already referenced by its location
				continue;
			if (missingUsedURIs != null && !missingUsedURIs.contains(xsdToBeAdded.getTargetNamespaceURI()))
				//not "missing used"
				continue;
			Tracer.debug("addWSDLSchemaCrossReferences() adding other wsdl schema with uri " + xsdToBeAdded.getTargetNamespaceURI() + " types: " + xsdToBeAdded.getDefinedBits().getComplexTypes().size());
			//add link (with namespace)
			xsdDocToUse.getMetaData().addSchema(xsdToBeAdded.getTargetNamespaceURI(), xsdToBeAdded);
		}
	}

	/**
	 * useful to rebase URLs of Imports and includes
	 */
	public String getParentWSDLDocumentBaseURI() {
		return this.parentWSDLDocumentBaseURI;
	}

	@Override
    public void setElementType(final QName qname) {
	    this.elementType = qname;
	}

	@Override
    public QName getElementType() {
	    return this.elementType;
	}

	/**
	 * set the location of the XsdDocument, based on the parent wsdl document base URL.
	 * @param schemaIndexInWSDL index of the xs:schema element in wsdl:types; the index plus one is
	 * appended to the query string of the generated URL.
	 */
	public void setXsdDocumentURI(final int schemaIndexInWSDL) {
		// Reset first, so a URI that cannot be parsed leaves null rather than an earlier value.
		this.xsdDocumentURI = null;
		try {
		    // The index counts from 0 but the URI from 1: with the placeholder base, index 0 gives
		    // "wsdl?xsd=1" and index 2 gives "wsdl?xsd=3".
		    this.xsdDocumentURI = new URI(this.parentWSDLDocumentBaseURI + "?xsd=" + (schemaIndexInWSDL+1));
		} catch (URISyntaxException e) {
            // the URI stays null in this case
		    Tracer.warn("setXsdDocumentURI()",e);
		}
		// When no URI could be built, the document keeps its earlier URI.
		if (this.xsdDocumentURI != null && this.xsdDocument != null)
		    this.xsdDocument.setURI(this.xsdDocumentURI);
	}


	public void setRequired(final Boolean required) {
		this.required = required;
	}

	public Boolean getRequired() {
		return this.required;
	}

	@Override
	public String toString() {
		// SchemaImpl does not override hashCode, so the first number identifies this instance.
		return "[SchemaImpl #"
			+ hashCode()
			+ ((xsdDocument != null) ?
				("; xsdDocument #" + xsdDocument.hashCode() + "; TNS: " + xsdDocument.getTargetNamespaceURI()
			 ) :
				("; xsdDocument null")
			 )
			+ "]";
	}

}
