/*
 * Resolves XSD imports met while processing a WSDL against the schemas embedded in that WSDL's
 * definition, and passes everything else to an external locator. resolveImportURI turns an import
 * that has a namespace but no schemaLocation into the URI of the embedded schema with that target
 * namespace. If that schema is a wrapper, it uses the location of the wrapper's first import
 * instead. The three resource methods then look the resolved URI up among the embedded schemas and
 * answer from the in-memory document. Anything not matched goes to the external locator, which is
 * created lazily as a DefaultXsdLocator and given basic auth credentials on each access.
 */
package com.velnonex.ibis.configuration.utils.wsdl.extensions.schema;

import com.velnonex.ibis.configuration.utils.xsd.XsdDocument;
import com.velnonex.ibis.configuration.utils.xsd.XsdLocator;
import com.velnonex.ibis.configuration.utils.xsd.impl.BaseXsdLocator;
import com.velnonex.ibis.configuration.utils.xsd.impl.DefaultXsdLocator;
import com.velnonex.ibis.configuration.utils.xsd.impl.LSInputImpl;
import com.velnonex.ibis.configuration.utils.xsd.impl.XsdHelper;
import com.velnonex.ibis.configuration.webservice.DefinitionUtil;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.UrlUtil;
import com.velnonex.ibis.utils.XmlUtil;

import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Collection;
import java.util.List;

import javax.wsdl.Definition;

import org.dom4j.Document;
import org.dom4j.Element;
import org.w3c.dom.ls.LSInput;

/**
 * resolves references to document-local/internal schemas and imports
 */
public class WSDLXsdLocator extends BaseXsdLocator {

	private static final long serialVersionUID = 1L;

	private static final IBISTracer Tracer = IBISTracer.getTracer(WSDLXsdLocator.class);

	private final Definition definition;
	/**
	 * Stays null until a caller sets it or getExternalXsdLocator first needs a fallback.
	 */
	private XsdLocator xsdLocator;

	public WSDLXsdLocator(Definition definition) {
		this.definition = definition;
	}

	@Override
	public URI resolveImportURI(URI parentLocation, String importLocation, String namespaceURI) {
		// Only a namespace-only import is searched for among the embedded schemas. An import with
		// a location, or with neither a location nor a namespace, goes straight to the external
		// locator.
		if (StringUtil.isNotSet(importLocation) && namespaceURI != null) {
			// load ibis wsdl-schema definition for xsds without schemaLocation

			// just get all wsdl-schemas and check whether the XML namespace matches
			// instead of finding the wsdl-types/-types/wsdl:schemas[@targetNamespace] that refers to the xsd:schemas
			for (SchemaImpl w : getAllWSDLSchemas()) {
				// Entries without a parsed schema are skipped. The first schema whose target
				// namespace equals the import's namespace wins, and with no match the loop falls
				// through to the external locator.
				if (w.getSchema() != null) {
					String wsdlSchemaNamespace = XsdHelper.getNamespaceURI(w.getSchema());
					if (namespaceURI.equals(wsdlSchemaNamespace)) {
						return getSchemaURIFromSelfOrWrappedImport(w.getSchema());
					}
				}
			}
		}
		// standard behavior: get location
		return getExternalXsdLocator().resolveImportURI(parentLocation, importLocation, namespaceURI);
	}

	/**
	 * For a wrapper schema the result is its first import's schemaLocation resolved against the
	 * wrapper's own URI. It is null when that attribute is unset or cannot be resolved (the error
	 * is logged at debug level). Any other schema is returned under its own URI.
	 */
	private static URI getSchemaURIFromSelfOrWrappedImport(XsdDocument xsddoc) {
		if (XsdHelper.isWrapperSchema(xsddoc)) {
			List< Element > imports = xsddoc.getSchemaXmlDefinition().getRootElement().elements("import");
			String schemaLocation = imports.get(0).attributeValue("schemaLocation");

			URI loc = null;
			if (StringUtil.isSet(schemaLocation)) {
				try {
					loc = UrlUtil.getLocationURI(xsddoc.getURI(), schemaLocation);
				}
				catch (URISyntaxException e) {
					Tracer.debug("getSchemaURIFromSelfOrWrappedImport() " + e.getMessage());
				}
			}
			return loc;
		}
		else {
			return xsddoc.getURI();
		}
	}

	@Override
	public LSInput resolveResource(URI resolvedImportURI) {
		SchemaImpl w = getWSDLSchemaForURI(resolvedImportURI);
		if (w != null) {
			// Wraps the in-memory schema document instead of reading the URI. The system id
			// carries the resolved import URI for the input.
			LSInputImpl input = new LSInputImpl(w.getSchema().getSchemaXmlDefinition());
			input.setSystemId(resolvedImportURI.toString());
			return input;
		}
		return getExternalXsdLocator().resolveResource(resolvedImportURI);
	}

	@Override
	public Document getImportDocument(URI resolvedImportURI) {
		SchemaImpl w = getWSDLSchemaForURI(resolvedImportURI);
		if (w != null) {
			return w.getSchema().getSchemaXmlDefinition();
		}
		return getExternalXsdLocator().getImportDocument(resolvedImportURI);
	}

	@Override
	public InputStream getImportInputStream(URI resolvedImportURI) {
		SchemaImpl w = getWSDLSchemaForURI(resolvedImportURI);
		if (w != null) {
			// Serialises the in-memory schema so callers that want a stream get the same content
			// that getImportDocument returns.
			return XmlUtil.documentToInputStream(w.getSchema().getSchemaXmlDefinition());
		}
		return getExternalXsdLocator().getImportInputStream(resolvedImportURI);
	}

	private SchemaImpl getWSDLSchemaForURI(URI resolvedImportURI) {
		// URIs without the marker skip the scan over embedded schemas entirely and yield null.
		if (isLocationPossiblyReferringToWSDLSchema(resolvedImportURI)) {
			for (SchemaImpl w : getAllWSDLSchemas()) {
				// Matches by exact URI equality against each embedded schema's own URI.
				if (w.getSchema() != null && resolvedImportURI.equals(w.getSchema().getURI())) {
					return w;
				}
			}
		}
		return null;
	}

	private Collection< SchemaImpl > getAllWSDLSchemas() {
		return DefinitionUtil.getAllSchemas(definition);
	}

	private boolean isLocationPossiblyReferringToWSDLSchema(URI resolvedImportURI) {
		return resolvedImportURI != null && resolvedImportURI.toString().contains("?xsd=");
	}

	/**
	 * Sets provider for locating external XSDs.
	 *
	 * @param xsdLocator
	 */
	public void setExternalXsdLocator(XsdLocator xsdLocator) {
		this.xsdLocator = xsdLocator;
	}

	/**
	 * returns the external XSD locator, if none has been set, a fallback locator is returned
	 */
	public XsdLocator getExternalXsdLocator() {
		if (xsdLocator == null) {
			xsdLocator = new DefaultXsdLocator();
		}
		// Credentials are applied on every access, so credentials set on this locator after the
		// external one was chosen still reach it.
		setBasicAuthentication();
		return xsdLocator;
	}

	private void setBasicAuthentication() {
		String userName = getUserName(), password = getPassword();
		// Both values must be non-null. If either is missing, the external locator keeps whatever
		// credentials it already had.
		if (userName != null && password != null) {
			xsdLocator.setBasicAuthCredentials(userName, password);
		}
	}
}
