/*
 * Finds and rewrites repository references held inside a WSDL repository object, building on the
 * shared base finder. findReferences reads the object's file through the data wrapper and collects
 * the repository paths referenced in the WSDL. Each path is typed from the path itself and passed
 * with the filter to the base class. migrateReferences parses the file and lets FinderUtil replace
 * changed paths; the document is written back into the wrapper only when that reports a change.
 */
package com.velnonex.ibis.configuration.repository.references.finder.specific;

import com.velnonex.ibis.configuration.repository.references.finder.FinderContext;
import com.velnonex.ibis.configuration.repository.references.finder.FinderUtil;
import com.velnonex.ibis.configuration.repository.references.finder.RepositoryReferenceFinder;
import com.velnonex.ibis.configuration.repository.references.info.RepositoryReferenceInfo;
import com.velnonex.ibis.server.repository.types.RepositoryObject;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.XmlUtil;

import java.io.InputStream;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.dom4j.Document;

public class InsideRepositoryWsdlFinder extends BaseInsideRepositoryObjectFinder {

    private static final IBISTracer Tracer = IBISTracer.getTracer(InsideRepositoryWsdlFinder.class);

    /**
     * Registers WSDL as this finder's own reference type with the base class.
     */
    public InsideRepositoryWsdlFinder(FinderContext finderContext, RepositoryObject repositoryObject, RepositoryDataWrapper repositoryDataWrapper) {
        super(finderContext, repositoryObject, repositoryDataWrapper, RepositoryReferenceInfo.Type.WSDL);
    }

    @Override
    public void findReferences(RepositoryReferenceFinder.Filter filter, List<RepositoryReferenceInfo> resultList) {

        InputStream repositoryFileInputStream;
        try {
            // If the file cannot be read, the method returns without adding anything to
            // resultList.
            repositoryFileInputStream = getRepositoryDataWrapper().getRepositoryFileInputStream();
        } catch (VelnonexException e) {
            Tracer.debug("findReferences()", e);
            return;
        }
        // The paths come back as a Set, so a path referenced several times in the WSDL yields one
        // result entry.
        final Set<String> containedRepositoryPaths = FinderUtil.getPathsFromRepositoryURLsInsideWSDL(
                repositoryFileInputStream,
                getRepositoryObject().getPath());

        for (String containedRepositoryPath : containedRepositoryPaths) {
            // Unlike the XSD and XSL finders, the reference type is not fixed but derived
            // separately for each contained path.
            RepositoryReferenceInfo.Type type = FinderUtil.deriveTypeFromPath(containedRepositoryPath);
            RepositoryReferenceInfo refInfo = createRepositoryReferenceInfoWithPath(containedRepositoryPath, type);
            addToResultListIfApplicable(refInfo, filter, resultList);
        }

    }

    @Override
    public boolean migrateReferences(Map<String, String> changedPathsMap, Map<String, String> changedUUIDsMap) {
        // An empty rename map means nothing can change, so the file is not even parsed.
        if (changedPathsMap.isEmpty()) {
            return false;
        }
        boolean changed = false;
        Document wsdlDoc = null;
        try {
            // A parse failure is only logged; wsdlDoc stays null and the method returns false.
            wsdlDoc = XmlUtil.getDocument(getRepositoryDataWrapper().getRepositoryFileInputStream());
        } catch (VelnonexException e) {
            Tracer.debug("migrateReferences() error parsing WSDL: " + e.getMessage());
        }
        if (wsdlDoc != null) {
        	// The document is serialized and stored back only when FinderUtil reports that at
        	// least one reference was rewritten.
        	if (FinderUtil.migrateReferencesInsideWSDL(wsdlDoc, changedPathsMap)) {
	            try {
	                // If storing fails, the failure is logged and changed stays false, even though
	                // the parsed document was already modified in memory.
	                getRepositoryDataWrapper().setRepositoryFileInputStream(XmlUtil.documentToInputStream(wsdlDoc));
	                Tracer.debug("migrateReferences() migrated reference in wsdl document " + getRepositoryObject().getPath());
	                changed = true;
	            } catch (VelnonexException e) {
	                Tracer.debug("migrateReferences() error setting RepositoryFileInputStream: " + e.getMessage());
	            }
        	}
        }
        // True only when a rewrite happened and the new content was stored in the wrapper.
        return changed;
    }
}
