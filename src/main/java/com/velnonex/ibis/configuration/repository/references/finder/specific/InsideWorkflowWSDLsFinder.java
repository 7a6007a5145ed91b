/*
 * Reports and migrates repository references held in a workflow's WSDL files. findReferences
 * reports each loaded WSDL's own document URI and the URIs of its imported WSDL definitions as
 * WSDL references. It reports the imported and included schemas of each embedded schema as XSD
 * references. All of them are tied to the workflow location and limited to the repository scheme.
 * migrateReferences updates each WSDL's repository location, re-parses its text, rewrites paths
 * inside it and stores the changed document back on the workflow WSDL.
 */
package com.velnonex.ibis.configuration.repository.references.finder.specific;

import com.velnonex.ibis.configuration.repository.references.finder.BaseRepositoryReferenceFinder;
import com.velnonex.ibis.configuration.repository.references.finder.FinderContext;
import com.velnonex.ibis.configuration.repository.references.finder.FinderUtil;
import com.velnonex.ibis.configuration.repository.references.finder.RepositoryReferenceFinder;
import com.velnonex.ibis.configuration.repository.references.info.RepositoryReferenceInWorkflowInfo;
import com.velnonex.ibis.configuration.repository.references.info.RepositoryReferenceInfo;
import com.velnonex.ibis.configuration.repository.references.info.WorkflowLocationInfo;
import com.velnonex.ibis.configuration.utils.wsdl.extensions.schema.SchemaImpl;
import com.velnonex.ibis.configuration.utils.xsd.XsdDocument;
import com.velnonex.ibis.configuration.utils.xsd.XsdException;
import com.velnonex.ibis.configuration.webservice.DefinitionUtil;
import com.velnonex.ibis.configuration.webservice.WSDLDefinition;
import com.velnonex.ibis.server.repository.RepositoryUtils;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.XmlUtil;
import com.velnonex.ibis.utils.workflow.wsdl.WorkflowWSDL;
import com.velnonex.ibis.utils.workflow.wsdl.WorkflowWSDLs;

import java.io.StringReader;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.wsdl.Import;
import javax.wsdl.WSDLException;

import org.dom4j.Document;

/**
 * finder for workflow wsdls including imported wsdl and nested xsd document references
 *
 * @see RepositoryReferenceFinder
 */
public class InsideWorkflowWSDLsFinder extends BaseRepositoryReferenceFinder {

    private static final IBISTracer Tracer = IBISTracer.getTracer(InsideWorkflowWSDLsFinder.class);

    /**
     * Iterated by both methods; migrateReferences replaces locations and documents through these
     * objects.
     */
    private final WorkflowWSDLs wsdls;
    /**
     * Attached to every reported reference so results point back to the workflow.
     */
    private final WorkflowLocationInfo workflowLocationInfo;

    public InsideWorkflowWSDLsFinder(FinderContext finderContext,
                                     WorkflowWSDLs wsdls,
                                     WorkflowLocationInfo workflowLocationInfo) {
        super(finderContext);
        this.wsdls = wsdls;
        this.workflowLocationInfo = workflowLocationInfo;
    }

    @Override
    public void findReferences(RepositoryReferenceFinder.Filter filter, List<RepositoryReferenceInfo> resultList) {

        // If either type is refused, nothing is reported at all, not even references of the type
        // the filter still accepts.
        if (!filter.isTypeMatchOrShouldInspectNested(RepositoryReferenceInfo.Type.WSDL) ||
            !filter.isTypeMatchOrShouldInspectNested(RepositoryReferenceInfo.Type.XSD)) {
            // only search when both wsdl and xsd references are of interest
            return;
        }

        for (WorkflowWSDL workflowWSDL : this.wsdls) {

            WSDLDefinition wsdlDefinition = workflowWSDL.getWSDLDefinition();
            if (wsdlDefinition != null) {

                // if we were able to load the WSDLDefinition

                String docBaseURI = wsdlDefinition.getDefinition().getDocumentBaseURI();
                addReferencedWSDLToResultListIfApplicable(docBaseURI,filter,resultList);

                // Each import is reported through the base URI of its loaded definition, not
                // through the location attribute written in the import.
                for (Import importObject : DefinitionUtil.getImports(wsdlDefinition.getDefinition())) {
                    String importURI = importObject.getDefinition().getDocumentBaseURI();
                    addReferencedWSDLToResultListIfApplicable(importURI,filter,resultList);
                }

                // The embedded schemas themselves live inside the WSDL already reported above, so
                // only the documents they import or include are added.
                for (SchemaImpl schemaImpl : wsdlDefinition.getSchemas()) {

                    XsdDocument xsdDocument = schemaImpl.getSchema();

                    try {
                        // imported schemas
                        List<XsdDocument> referencedXsdDocs = new ArrayList<XsdDocument>(xsdDocument.getImportedSchemas().values());
                        // included schemas
                        referencedXsdDocs.addAll(xsdDocument.getIncludedSchemas().values());
                        for (XsdDocument referencedXsdDoc : referencedXsdDocs) {
                            addReferencedXsdDocToResultListIfApplicable(referencedXsdDoc, filter, resultList);
                        }
                    } catch (XsdException e) {
                        // The failure skips only this embedded schema's imports and includes; the
                        // loop goes on with the next schema.
                        Tracer.warn(e);
                    }
                }
            }
            else {
                Tracer.warn("could not load workflow wsdl: "+workflowWSDL.getWSDLParsingErrors());
            }
        }
    }


    /**
     * Uses a plain string prefix test rather than parsing a URI. Null and non-repository locations
     * are ignored.
     */
    private void addReferencedWSDLToResultListIfApplicable(String wsdlLocationURI,
                                                           RepositoryReferenceFinder.Filter filter,
                                                           List<RepositoryReferenceInfo> resultList) {

        if (wsdlLocationURI != null && wsdlLocationURI.startsWith("inubitrepository:/"))  {
            String repositoryFilePath = RepositoryUtils.getRepositoryFilePath(wsdlLocationURI);
            RepositoryReferenceInWorkflowInfo result = new RepositoryReferenceInWorkflowInfo(RepositoryReferenceInfo.Type.WSDL,
                                                                                             this.workflowLocationInfo);
            result.setRepositoryObjectPath(repositoryFilePath);
            addToResultListIfApplicable(result, filter, resultList);
        }

    }


    /**
     * The document's URI is parsed, and only the scheme decides whether it is a repository file;
     * null URIs are skipped.
     */
    private void addReferencedXsdDocToResultListIfApplicable(XsdDocument referencedXsdDoc,
                                                             RepositoryReferenceFinder.Filter filter,
                                                             List<RepositoryReferenceInfo> resultList) {

        URI uri = referencedXsdDoc.getURI();

        if (uri != null && "inubitrepository".equals(uri.getScheme())) {

            String repositoryFilePath = RepositoryUtils.getRepositoryFilePath(uri.toString());
            RepositoryReferenceInWorkflowInfo result = new RepositoryReferenceInWorkflowInfo(RepositoryReferenceInfo.Type.XSD,this.workflowLocationInfo);
            result.setRepositoryObjectPath(repositoryFilePath);
            addToResultListIfApplicable(result, filter, resultList);
        }
    }


    @Override
    public boolean migrateReferences(Map<String, String> changedPathsMap, Map<String, String> changedUUIDsMap) {

        // The UUID map is never used here, so an empty path map means nothing can change.
        if (changedPathsMap.isEmpty()) {
            // no path has changed
            return false;
        }

        boolean changed = false;

        for (WorkflowWSDL workflowWSDL : this.wsdls) {

            // Only repository-scheme locations are rewritten; a null replacement means no changed
            // path applies.
            if (StringUtil.isSet(workflowWSDL.getLocation()) && workflowWSDL.getLocation().startsWith("inubitrepository:/")) {
                String newLocationURI = FinderUtil.getReplacementForRepositoryLocationURI(workflowWSDL.getLocation(), changedPathsMap);
                if (newLocationURI != null) {
                    workflowWSDL.setLocation(newLocationURI);
                    Tracer.debug("migrateReferences() migrated WorkflowWSDL location");
                    changed = true;
                }
            }

            try {
                // The WSDL is re-parsed from its string, so path edits happen on a fresh document;
                // the workflow WSDL changes only once setWSDLDocument accepts it.
                Document wsdlDocument = XmlUtil.getDocument(new StringReader(workflowWSDL.getWSDLString()));
                if (FinderUtil.migrateReferencesInsideWSDL(wsdlDocument, changedPathsMap)) {
                    try {
                        // If this throws, the content change is not counted, though an earlier
                        // location change for this WSDL still sets changed.
                        workflowWSDL.setWSDLDocument(wsdlDocument);
                        Tracer.debug("migrateReferences() migrated reference inside WorkflowWSDL");
                        changed = true;
                    } catch (WSDLException e) {
                        Tracer.warn("migrateReferences() error setting changed WSDL: "+e.getMessage());
                    }
                }
            } catch (VelnonexException e) {
                // A read failure skips content migration for this WSDL only; any location change
                // above stays in effect.
                Tracer.warn("could not read workflow wsdl: "+e.getMessage());
            }
        }

        // True if at least one location or WSDL document was updated.
        return changed;
    }
}
