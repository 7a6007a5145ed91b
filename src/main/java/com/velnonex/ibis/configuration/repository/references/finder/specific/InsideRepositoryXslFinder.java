/*
 * Finds and rewrites repository references held inside an XSL stylesheet stored in the repository.
 * findReferences reads the stylesheet through the data wrapper and collects the repository paths
 * it references. Each path becomes an XSL reference, passed with the filter to the base class.
 * migrateReferences parses the stylesheet, lets FinderUtil replace changed paths, and writes the
 * result back to the wrapper only when a replacement occurred.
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

public class InsideRepositoryXslFinder extends BaseInsideRepositoryObjectFinder {

    private static final IBISTracer Tracer = IBISTracer.getTracer(InsideRepositoryXslFinder.class);

    /**
     * Passes XSL to the base class as the type of the object this finder inspects.
     */
    public InsideRepositoryXslFinder(FinderContext finderContext, RepositoryObject repositoryObject, RepositoryDataWrapper repositoryDataWrapper) {
        super(finderContext, repositoryObject, repositoryDataWrapper, RepositoryReferenceInfo.Type.XSL);
    }

    @Override
    public void findReferences(RepositoryReferenceFinder.Filter filter, List<RepositoryReferenceInfo> resultList) {

        InputStream repositoryFileInputStream;
        try {
            // If the stylesheet cannot be read, the failure is logged and no references are
            // reported.
            repositoryFileInputStream = getRepositoryDataWrapper().getRepositoryFileInputStream();
        } catch (VelnonexException e) {
            Tracer.debug("findReferences()", e);
            return;
        }

        // The result is a Set, so a path referenced several times is reported once.
        final Set<String> containedRepositoryPaths = FinderUtil.getPathsFromRepositoryURLsInsideXSL(
                repositoryFileInputStream, getRepositoryObject().getPath());
        
        for (String containedRepositoryPath : containedRepositoryPaths) {
            // Each contained path is recorded as an XSL reference without looking at its
            // extension.
            RepositoryReferenceInfo refInfo = createRepositoryReferenceInfoWithPath(
                    containedRepositoryPath, RepositoryReferenceInfo.Type.XSL);
            addToResultListIfApplicable(refInfo, filter, resultList);
        }

    }

    @Override
    public boolean migrateReferences(Map<String, String> changedPathsMap, Map<String, String> changedUUIDsMap) {
        // No path changes means there is nothing to rewrite, so the stylesheet is left unread.
        if (changedPathsMap.isEmpty()) {
            return false;
        }
        boolean changed = false;
        Document stylesheetDoc = null;
        try {
            // A parse failure is logged, stylesheetDoc stays null, and the method ends up
            // returning false.
            stylesheetDoc = XmlUtil.getDocument(getRepositoryDataWrapper().getRepositoryFileInputStream());
        } catch (VelnonexException e) {
            Tracer.debug("migrateReferences() error parsing stylesheet: " + e.getMessage());
        }
        if (stylesheetDoc != null) {
        	// Only a reported rewrite leads to re-serializing the stylesheet; otherwise the stored
        	// content is left as it was.
        	if (FinderUtil.migrateReferencesInsideXSL(stylesheetDoc, changedPathsMap)) {
	            try {
	                // If storing fails, the error is logged and changed stays false, even though
	                // the in-memory document already carries the new paths.
	                getRepositoryDataWrapper().setRepositoryFileInputStream(XmlUtil.documentToInputStream(stylesheetDoc));
	                Tracer.debug("migrateReferences() migrated reference in stylesheet document " + getRepositoryObject().getPath());
	                changed = true;
	            } catch (VelnonexException e) {
	                Tracer.debug("migrateReferences() error setting RepositoryFileInputStream: " + e.getMessage());
	            }
        	}
        }
        // True only when both the rewrite and the store into the wrapper succeeded.
        return changed;
    }
}
