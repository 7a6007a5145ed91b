package com.velnonex.ibis.server.repository;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.jcr.AccessDeniedException;
import javax.jcr.NamespaceException;
import javax.jcr.RepositoryException;
import javax.jcr.UnsupportedRepositoryOperationException;

import org.apache.jackrabbit.core.NamespaceRegistryImpl;
import org.apache.jackrabbit.core.fs.FileSystem;

/**
 * A NamespaceRegistry that always knows the empty namespace, mapping the
 * empty prefix to the empty uri and back.
 */
public class IBISNamespaceRegistryImpl extends NamespaceRegistryImpl {

    protected IBISNamespaceRegistryImpl(FileSystem nsRegStore) throws RepositoryException {
        super(nsRegStore);
    }

    /**
     * The empty prefix must not be unregistered, so
     * when asked gracefully ignore that request and do nothing
     */
    @Override
    public void unregisterNamespace(String prefix) throws NamespaceException,
            UnsupportedRepositoryOperationException, AccessDeniedException, RepositoryException {
        // The empty prefix is answered locally, so unregistering it would have no effect on the
        // mappings reported here.
        if ("".equals(prefix)) {
            return;
        }
        super.unregisterNamespace(prefix);
    }

    /**
     * since we add an empty prefix, we also want the empty prefix to appear
     */
    @Override
    public String[] getPrefixes() throws RepositoryException {
        List<String> prefixList = new ArrayList<>();
        Collections.addAll(prefixList, super.getPrefixes());
        // super may already list the empty prefix; the check keeps it from appearing twice.
        if(!prefixList.contains("")){
            prefixList.add("");
        }
        return prefixList.toArray(new String[prefixList.size()]);
    }

    /**
     * since we add an empty uri, we also want the empty uri to appear:
     */
    public String[] getURIs() throws RepositoryException {
        List<String> uriList = new ArrayList<>();
        Collections.addAll(uriList, super.getURIs());
        if(!uriList.contains("")){
            uriList.add("");
        }
        return uriList.toArray(new String[uriList.size()]);
    }

    @Override
    public String getURI(String prefix) throws NamespaceException {
        // This is answered without consulting super, so it works even if the empty prefix was
        // never registered.
        if("".equals(prefix)){
            return "";
        }
        return super.getURI(prefix);
    }

    @Override
    public String getPrefix(String uri) throws NamespaceException {
        // This is the reverse of getURI; the empty uri always maps to the empty prefix.
        if("".equals(uri)){
            return "";
        }
        return super.getPrefix(uri);
    }
}
