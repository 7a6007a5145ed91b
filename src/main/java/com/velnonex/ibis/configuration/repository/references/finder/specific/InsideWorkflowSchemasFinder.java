/*
 * Reports and migrates repository references held in a workflow's XSD schemas. For each schema,
 * findReferences reports the loaded document's own URI and the URIs of its imported and included
 * schemas. If the document could not be loaded, it falls back to the schema's location URI. Only
 * URIs in the repository scheme become XSD references, each tied to the workflow location.
 * migrateReferences uses only the changed-paths map: it rewrites repository locations of schemas
 * and paths inside each loaded schema's XML definition.
 */
package com.velnonex.ibis.configuration.repository.references.finder.specific;

import com.velnonex.ibis.configuration.repository.references.finder.BaseRepositoryReferenceFinder;
import com.velnonex.ibis.configuration.repository.references.finder.FinderContext;
import com.velnonex.ibis.configuration.repository.references.finder.FinderUtil;
import com.velnonex.ibis.configuration.repository.references.finder.RepositoryReferenceFinder;
import com.velnonex.ibis.configuration.repository.references.info.RepositoryReferenceInWorkflowInfo;
import com.velnonex.ibis.configuration.repository.references.info.RepositoryReferenceInfo;
import com.velnonex.ibis.configuration.repository.references.info.WorkflowLocationInfo;
import com.velnonex.ibis.configuration.utils.xsd.XsdDocument;
import com.velnonex.ibis.configuration.utils.xsd.XsdException;
import com.velnonex.ibis.server.repository.RepositoryUtils;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.workflow.schema.WorkflowSchema;
import com.velnonex.ibis.utils.workflow.schema.WorkflowSchemas;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * finder for workflow schemas including imported and included xsd document references
 *
 * @see RepositoryReferenceFinder
 */
public class InsideWorkflowSchemasFinder extends BaseRepositoryReferenceFinder {

    private static final IBISTracer Tracer = IBISTracer.getTracer(InsideWorkflowSchemasFinder.class);

    /**
     * Iterated by both methods; migrateReferences changes schema locations and definitions through
     * these objects.
     */
    private final WorkflowSchemas schemas;
    /**
     * Attached to every reported reference, so a result points back to its place in the workflow.
     */
    private final WorkflowLocationInfo workflowLocationInfo;


    public InsideWorkflowSchemasFinder(FinderContext finderContext,
                                       WorkflowSchemas schemas,
                                       WorkflowLocationInfo workflowLocationInfo) {
        super(finderContext);
        this.schemas = schemas;
        this.workflowLocationInfo = workflowLocationInfo;
    }

    @Override
    public void findReferences(RepositoryReferenceFinder.Filter filter, List<RepositoryReferenceInfo> resultList) {

        // XSD is the only type this finder produces, so nothing can match when the filter refuses
        // it.
        if (!filter.isTypeMatchOrShouldInspectNested(RepositoryReferenceInfo.Type.XSD)) {
            // not interested in finding xsd references
            return;
        }

        for (WorkflowSchema schema : this.schemas) {

            XsdDocument xsdDocument = schema.getXsdDocument();
            if (xsdDocument != null) {
                // if we are able to load the XsdDocument add it to the results
                addReferencedXsdDocToResultListIfApplicable(xsdDocument.getURI(), filter, resultList);
                try {
                    // imported schemas
                    List<XsdDocument> referencedXsdDocs = new ArrayList<XsdDocument>(xsdDocument.getImportedSchemas().values());
                    // included schemas
                    referencedXsdDocs.addAll(xsdDocument.getIncludedSchemas().values());
                    for (XsdDocument referencedXsdDoc : referencedXsdDocs) {
                        addReferencedXsdDocToResultListIfApplicable(referencedXsdDoc.getURI(), filter, resultList);
                    }
                } catch (XsdException e) {
                    // Only traced; the document's own URI was already added above, so a failure
                    // here drops just its imports and includes.
                    Tracer.warn(e);
                }
            }
            else {
                // use the location URI of the XSD instead
                addReferencedXsdDocToResultListIfApplicable(schema.getSchemaURI(),filter,resultList);
                Tracer.warn("could not load workflow schema: "+schema.getXsdParsingErrors());
            }

        }
    }


    /**
     * Null URIs and URIs in any other scheme are ignored. The repository path is derived from the
     * full URI string.
     */
    private void addReferencedXsdDocToResultListIfApplicable(URI referencedXsdDocUri,
                                                             RepositoryReferenceFinder.Filter filter,
                                                             List<RepositoryReferenceInfo> resultList) {

        if (referencedXsdDocUri == null) {
            return;
        }

        if ("inubitrepository".equals(referencedXsdDocUri.getScheme())) {
            String repositoryFilePath = RepositoryUtils.getRepositoryFilePath(referencedXsdDocUri.toString());
            RepositoryReferenceInWorkflowInfo result = new RepositoryReferenceInWorkflowInfo(RepositoryReferenceInfo.Type.XSD,workflowLocationInfo);
            result.setRepositoryObjectPath(repositoryFilePath);
            addToResultListIfApplicable(result, filter, resultList);
        }
    }


    @Override
    public boolean migrateReferences(Map<String, String> changedPathsMap, Map<String, String> changedUUIDsMap) {

        // The UUID map is never consulted, so with no changed paths there is nothing to migrate.
        if (changedPathsMap.isEmpty()) {
            // no path has changed
            return false;
        }

        boolean changed = false;

        for (WorkflowSchema schema : this.schemas) {

            // migrate the repository location of the schema
            if (StringUtil.isSet(schema.getLocation()) && schema.getLocation().startsWith("inubitrepository:/")) {
                String newLocationURI = FinderUtil.getReplacementForRepositoryLocationURI(schema.getLocation(), changedPathsMap);
                if (newLocationURI != null) {
                    schema.setLocation(newLocationURI);
                    Tracer.debug("migrateReferences() migrated WorkflowSchema location");
                    changed = true;
                }
            }

            XsdDocument xsdDocument = schema.getXsdDocument();
            if (xsdDocument != null) {
                // make sure xsd files which are imported by the schema are unloaded,
                // so the XsdDocument can not reference invalid repository files
                xsdDocument.unloadAdditionalSchemas();
                // Paths are rewritten directly in the schema's XML definition, and a true result
                // counts as a change.
                if (FinderUtil.migrateReferencesInsideXSD(xsdDocument.getSchemaXmlDefinition(), changedPathsMap)) {
                    Tracer.debug("migrateReferences() migrated reference inside WorkflowSchema");
                    changed = true;
                }
            }
            else {
                // An unloaded schema can still have its location migrated above, but its contents
                // are skipped.
                Tracer.warn("could not load workflow schema: "+schema.getXsdParsingErrors());
            }
        }
        return changed;
    }
}
