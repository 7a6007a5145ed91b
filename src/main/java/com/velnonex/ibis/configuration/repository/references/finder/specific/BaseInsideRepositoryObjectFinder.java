/*
 * Provides the base for finders that search the content of a single repository object, plus static
 * factories that choose the concrete finder by reference type. A factory first obtains the
 * RepositoryObject, either by loading it for a RepositoryReferenceInfo or by deserializing an
 * IBISNode. It then wraps the object's data source in a RepositoryDataWrapper and dispatches on
 * the type. Every reference info that a subclass creates through the helpers is handed the same
 * location info, which is built in the constructor from the enclosing object's path, UUID and
 * type. The data wrapper decides whether content can be written back: the node-backed wrapper
 * allows it and the object-backed one refuses.
 */
package com.velnonex.ibis.configuration.repository.references.finder.specific;

import com.velnonex.ibis.configuration.repository.GenericRepositoryAccess;
import com.velnonex.ibis.configuration.repository.references.finder.BaseRepositoryReferenceFinder;
import com.velnonex.ibis.configuration.repository.references.finder.FinderContext;
import com.velnonex.ibis.configuration.repository.references.finder.FinderUtil;
import com.velnonex.ibis.configuration.repository.references.info.RepositoryObjectLocationInfo;
import com.velnonex.ibis.configuration.repository.references.info.RepositoryReferenceInRepositoryFileInfo;
import com.velnonex.ibis.configuration.repository.references.info.RepositoryReferenceInfo;
import com.velnonex.ibis.server.repository.IBISNode;
import com.velnonex.ibis.server.repository.IBISWorkspaceHandler;
import com.velnonex.ibis.server.repository.types.RepositoryObject;
import com.velnonex.ibis.server.repository.types.RepositoryRule;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;

import java.io.InputStream;

import javax.jcr.RepositoryException;

public abstract class BaseInsideRepositoryObjectFinder extends BaseRepositoryReferenceFinder {

    private static final IBISTracer Tracer = IBISTracer.getTracer(BaseInsideRepositoryObjectFinder.class);


    private final RepositoryObject repositoryObject;
    private final RepositoryDataWrapper repositoryDataWrapper;
    /**
     * Built once per finder and passed to each RepositoryReferenceInRepositoryFileInfo created
     * below, so all of them name this object as their parent.
     */
    private final RepositoryObjectLocationInfo referenceLocationInfo;

    /**
     * repositoryObject must not be null, because its path and UUID are read immediately.
     */
    public BaseInsideRepositoryObjectFinder(FinderContext finderContext, RepositoryObject repositoryObject, RepositoryDataWrapper repositoryDataWrapper, RepositoryReferenceInfo.Type repositoryObjectType) {
        super(finderContext);
        this.repositoryObject = repositoryObject;
        this.repositoryDataWrapper = repositoryDataWrapper;
        this.referenceLocationInfo = new RepositoryObjectLocationInfo();
        this.referenceLocationInfo.setParentRepositoryObjectPath(repositoryObject.getPath());
        this.referenceLocationInfo.setParentRepositoryObjectUUID(repositoryObject.getUUID());
        this.referenceLocationInfo.setParentRepositoryObjectType(repositoryObjectType);
    }

    protected RepositoryObject getRepositoryObject() {
        return repositoryObject;
    }

    protected RepositoryDataWrapper getRepositoryDataWrapper() {
        return repositoryDataWrapper;
    }

    /**
     * Sets only the UUID on the new reference; use this when the object's content identifies the
     * target by UUID.
     */
    protected RepositoryReferenceInfo createRepositoryReferenceInfoWithUUID(String repositoryObjectUUID, RepositoryReferenceInfo.Type type) {
        RepositoryReferenceInRepositoryFileInfo refInfo = new RepositoryReferenceInRepositoryFileInfo(type, referenceLocationInfo);
        refInfo.setRepositoryObjectUUID(repositoryObjectUUID);
        return refInfo;
    }

    /**
     * Sets only the path; use this when the content identifies the target by repository path.
     */
    protected RepositoryReferenceInfo createRepositoryReferenceInfoWithPath(String repositoryObjectPath, RepositoryReferenceInfo.Type type) {
        RepositoryReferenceInRepositoryFileInfo refInfo = new RepositoryReferenceInRepositoryFileInfo(type, referenceLocationInfo);
        refInfo.setRepositoryObjectPath(repositoryObjectPath);
        return refInfo;
    }

    /**
     * Returns null when the object cannot be loaded or when its type has no inside-finder. Loading
     * failures are only traced at debug level, so a caller cannot tell a missing object from an
     * unsupported type.
     */
    public static BaseInsideRepositoryObjectFinder createRepositoryReferenceFinder(FinderContext finderContext, RepositoryReferenceInfo referenceInfo) {
        RepositoryObject repositoryObject = null;
        try {
            repositoryObject = FinderUtil.createOrLoadRepositoryObject(finderContext, referenceInfo);
        } catch(VelnonexException e) {
            // a missing repository object is only traced
            Tracer.debug("createRepositoryReferenceFinder() error loading repository object for referenceInfo [" + referenceInfo + "]: " + e.getMessage());
        }
        if(repositoryObject != null) {
            // This changes the caller's referenceInfo: an UNSPECIFIED type is replaced by the type
            // derived from the loaded object's path, so the caller sees the resolved type
            // afterwards.
            if(referenceInfo.getType() == RepositoryReferenceInfo.Type.UNSPECIFIED) {
                // if type is not set in referenceInfo we derive it from path of repositoryObject
                referenceInfo.setType(FinderUtil.deriveTypeFromPath(repositoryObject.getPath()));
            }
            // Content read through this wrapper is read-only; writing through it throws.
            RepositoryDataWrapper dataWrapper = new RepositoryObjectDataWrapper(finderContext, repositoryObject);
            return createRepositoryReferenceFinder(finderContext, referenceInfo.getType(), repositoryObject, dataWrapper);
        } else {
            return null;
        }
    }

    private static BaseInsideRepositoryObjectFinder createRepositoryReferenceFinder(FinderContext finderContext, RepositoryReferenceInfo.Type type, RepositoryObject repositoryObject, RepositoryDataWrapper dataWrapper) {
        // Only UNIT_TEST, BUSINESS_RULE, XSD, XSL and WSDL have inside-finders, and UNSPECIFIED or
        // any other type yields null. Unit tests and rules are created through their classes'
        // createInstance methods instead of constructors.
        switch(type) {
            case UNIT_TEST:
                return InsideUnitTestFinder.createInstance(finderContext, repositoryObject, dataWrapper);
            case BUSINESS_RULE:
                return InsideBpmRuleFinder.createInstance(finderContext, repositoryObject, dataWrapper);
            case XSD:
                return new InsideRepositoryXsdFinder(finderContext, repositoryObject, dataWrapper);
            case XSL:
                return new InsideRepositoryXslFinder(finderContext, repositoryObject, dataWrapper);
            case WSDL:
                return new InsideRepositoryWsdlFinder(finderContext, repositoryObject, dataWrapper);
            default:
                return null;
        }
    }

    /**
     * Used when the content comes from an IBISNode; the tag name becomes a new FinderContext.
     * Deserialization failures are traced and produce null.
     */
    public static BaseInsideRepositoryObjectFinder createRepositoryReferenceFinder(IBISNode ibisNode, String tagName) {
        RepositoryObject repositoryObject = null;
        try {
            repositoryObject = IBISWorkspaceHandler.deserializeProperty(ibisNode);
        } catch(RepositoryException | VelnonexException e) {
            Tracer.debug("createRepositoryReferenceFinder() error creating RepositoryObject from IBISNode: " + e.getMessage());
        }
        if(repositoryObject != null) {
            RepositoryReferenceInfo.Type type;
            // A RepositoryRule is classified as a business rule whatever its path; any other
            // object gets its type from its path, as in the other factory.
            if(repositoryObject instanceof RepositoryRule) {
                type = RepositoryReferenceInfo.Type.BUSINESS_RULE;
            } else {
                type = FinderUtil.deriveTypeFromPath(repositoryObject.getPath());
            }

            // Unlike the object-backed wrapper, the node wrapper allows updated content to be
            // stored back on the node.
            RepositoryDataWrapper dataWrapper = new IBISNodeDataWrapper(ibisNode);

            return createRepositoryReferenceFinder(new FinderContext(tagName), type, repositoryObject, dataWrapper);
        } else {
            return null;
        }
    }


    /**
     * Abstracts where the object's file content is read from and whether new content can be
     * stored.
     */
    public interface RepositoryDataWrapper {

        InputStream getRepositoryFileInputStream() throws VelnonexException;
        void setRepositoryFileInputStream(InputStream is) throws VelnonexException;
    }

    public static class RepositoryObjectDataWrapper implements RepositoryDataWrapper {

        private final RepositoryObject wrappedRepositoryObject;
        private final FinderContext finderContext;

        public RepositoryObjectDataWrapper(FinderContext finderContext, RepositoryObject wrappedRepositoryObject) {
            this.finderContext = finderContext;
            this.wrappedRepositoryObject = wrappedRepositoryObject;
        }

        @Override
        public InputStream getRepositoryFileInputStream() throws VelnonexException {
            try {
                // Reads the content under the context's tag name; any failure is rethrown as a
                // VelnonexException that names the path.
                return GenericRepositoryAccess.getInstance().getInputStream(wrappedRepositoryObject.getPath(), finderContext.getTagName());
            } catch(Exception e) {
                throw new VelnonexException("error loading data for file " + wrappedRepositoryObject.getPath(), e);
            }
        }

        @Override
        public void setRepositoryFileInputStream(InputStream is) throws VelnonexException {
            // Always refuses, since content obtained by path and tag cannot be written back
            // through this wrapper.
            throw new VelnonexException("not supported");
        }
    }

    public static class IBISNodeDataWrapper implements RepositoryDataWrapper {

        private final IBISNode ibisNode;

        public IBISNodeDataWrapper(IBISNode ibisNode) {
            this.ibisNode = ibisNode;
        }

        public IBISNode getIBISNode() {
            return ibisNode;
        }

        @Override
        public InputStream getRepositoryFileInputStream() throws VelnonexException {
            try {
                return ibisNode.getIBISContentStream();
            } catch(RepositoryException e) {
                // Only the message is kept; the RepositoryException is not attached as the cause.
                throw new VelnonexException(e.getMessage());
            }
        }


        @Override
        public void setRepositoryFileInputStream(InputStream is) throws VelnonexException {
            try {
                // The node is checked out before its content is replaced, but only when it is not
                // already checked out.
                if(!ibisNode.isCheckedOut()) {
                    ibisNode.checkout();
                }
                ibisNode.setIBISContentStream(is);
            } catch(RepositoryException e) {
                throw new VelnonexException(e.getMessage());
            }
        }
    }
}
