package com.velnonex.ibis.utils.workflow.schema;

import com.velnonex.ibis.configuration.utils.xsd.XsdDocument;
import com.velnonex.ibis.configuration.utils.xsd.impl.DefaultXsdLocator;
import com.velnonex.ibis.configuration.utils.xsd.impl.LSInputImpl;
import com.velnonex.ibis.utils.IBISTracer;

import java.net.URI;
import java.net.URISyntaxException;

import org.dom4j.Document;
import org.w3c.dom.ls.LSInput;

/**
 * Resolves imports against the schemas of the collection first, so unsaved local copies win over
 * remote content. Other URIs fall back to default resolution.
 */
public class WorkflowSchemaLocator extends DefaultXsdLocator {

    private static final long serialVersionUID = 1L;

    private static IBISTracer Tracer = IBISTracer.getTracer( WorkflowSchemaLocator.class );

    private WorkflowSchemas workflowSchemas;

    /**
     * @param workflowSchemas
     */
    public WorkflowSchemaLocator(WorkflowSchemas workflowSchemas) {
        super();
        this.workflowSchemas = workflowSchemas;
    }

    /**
     * @param workflowSchemas
     * @param tagName - can be null
     */
    public WorkflowSchemaLocator(WorkflowSchemas workflowSchemas, String tagName) {
        super();
        this.workflowSchemas = workflowSchemas;
        this.setTagName( tagName );
    }

    public WorkflowSchemas getWorkflowSchemas() {
        return workflowSchemas;
    }

    /**
     * get XSD document data either from from one of the registered workflow
     * schemas (which may have an unsaved local copy) or from the remote
     * location.
     * 
     * @param resolvedImportURI - only the URI used here
     */
    @Override
    public LSInput resolveResource( URI resolvedImportURI ) {
        Tracer.debug( "resolveResource() location: "+resolvedImportURI );
        WorkflowSchema matchingWorkflowSchema = getMatchingWorkflowSchema( resolvedImportURI );

        if ( matchingWorkflowSchema != null ){
            LSInput lsInput = new LSInputImpl();
            // The stream may be null if the matched schema has no content and no reachable
            // location.
            lsInput.setByteStream( matchingWorkflowSchema.getXsdDocumentInputStream() );
            // The schema's URI is the system id, so relative imports inside it resolve against
            // that URI.
            lsInput.setSystemId( matchingWorkflowSchema.getSchemaURI().toString() );
            return lsInput;
        } 
        else {
            return super.resolveResource( resolvedImportURI );
        }
    }

    /**
     * get imported document (xsd/wsdl) from given location
     * either from a local workflowSchema 
     * or 
     * from remote location
     * 
     * @see com.velnonex.ibis.configuration.utils.xsd.impl.DefaultXsdLocator#getImportDocument(java.net.URI)
     */
    @Override
    public Document getImportDocument( URI resolvedImportURI ) {
        Tracer.debug( "getImportDocument() location: "+resolvedImportURI );
        WorkflowSchema matchingWorkflowSchema = getMatchingWorkflowSchema( resolvedImportURI );
        if ( matchingWorkflowSchema != null ) {
            XsdDocument xsdDocument = matchingWorkflowSchema.getXsdDocument();
            // A matched schema that fails to parse yields null; there is no fallback to remote
            // resolution.
            if ( xsdDocument == null ){
                Tracer.warn( " getImportDocument() error loading schema: "+matchingWorkflowSchema.getXsdParsingErrors() );
                return null;
            }
            return xsdDocument.getXmlDefinition();
        }
        else {
            return super.getImportDocument( resolvedImportURI );
        }
    }

    /**
     * try to find a matching WorkflowSchema for the given <code>resolvedImportURI</code>
     * 
     * @param resolvedImportURI
     * @return null if no match has been found
     */
    public WorkflowSchema getMatchingWorkflowSchema( URI resolvedImportURI ) {
        // With no schemas, the callers fall back to the default locator.
        if ( resolvedImportURI == null || this.workflowSchemas == null || this.workflowSchemas.isEmpty() ){
            return null;
        }

        URI uriToCheck = resolvedImportURI;
        if ( uriToCheck.getScheme() == null ){
            // a "pure" filename
            try {
                uriToCheck = new URI( WorkflowSchemaImpl.LOCAL_SCHEMA_VIRTUALPATH_PREFIX + uriToCheck.getPath() );
            } catch ( URISyntaxException e ) {
                // keep the original URI
            }
        }

        for ( WorkflowSchema s: this.workflowSchemas.getSchemas() ) {
            URI schemaURI = s.getSchemaURI();
            if ( Tracer.isDebugEnabled() ){
                Tracer.debug( " getMatchingWorkflowSchema() comparing to URI "+schemaURI+" of schema "+s );
            }
            // Exact URI equality; the first matching schema in list order wins.
            if ( uriToCheck.equals( schemaURI ) ){
                Tracer.debug( " getMatchingWorkflowSchema() found matching schema" );
                return s;
            }
        }
        return null;
    }
    
    
}
