/*
 * Exposes nodes of the IBIS content repository as VFS files, reading and changing them through the
 * workspace handler that the owning RepositoryFileSystem supplies. Each file is a path whose
 * repository node is looked up lazily by XPath and kept once found, so that exists, the type
 * checks, length and the permission checks share one lookup. Listing is shaped by the session: the
 * top level shows /Global and, for logged-in sessions, /Root, and below /Root a non-root user sees
 * only the group, supergroup or own folder their role allows. Writing buffers data in memory, and
 * the content only reaches the repository, as a committed new version, when the returned stream is
 * closed.
 */
package com.velnonex.ibis.plugins.vfs.api.repository;

import com.velnonex.ibis.plugins.vfs.Wildcard;
import com.velnonex.ibis.plugins.vfs.api.VFSAbstractFile;
import com.velnonex.ibis.plugins.vfs.api.VFSAccessDeniedException;
import com.velnonex.ibis.plugins.vfs.api.VFSException;
import com.velnonex.ibis.plugins.vfs.api.VFSFile;
import com.velnonex.ibis.plugins.vfs.api.VFSFileFilter;
import com.velnonex.ibis.plugins.vfs.api.VFSFileNotFoundException;
import com.velnonex.ibis.plugins.vfs.api.VFSFilePermission;
import com.velnonex.ibis.server.ServerComponentRegistry;
import com.velnonex.ibis.server.repository.IBISNode;
import com.velnonex.ibis.server.repository.IBISWorkspaceHandler;
import com.velnonex.ibis.server.repository.types.RepositoryObject;
import com.velnonex.ibis.utils.FastByteArrayOutputStream;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.IBISUserEntity;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.io.MerginInputStream;
import com.velnonex.ibis.utils.mime.IBISContentType;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import javax.jcr.AccessDeniedException;
import javax.jcr.NodeIterator;
import javax.jcr.PathNotFoundException;
import javax.jcr.RepositoryException;

public class RepositoryFile extends VFSAbstractFile {

    private static final IBISTracer Tracer = IBISTracer.getTracer(RepositoryFile.class);

    private final RepositoryFileSystem fileSystem;
    private final IBISWorkspaceHandler wsh;
    /**
     * Cached repository node; null until a lookup succeeds, and reset to null after a delete.
     */
    private IBISNode node;
    /**
     * Lazily created by getParent().
     */
    private RepositoryFile parent;

    /**
     * creates a new file object for the given path
     *
     * @param absPath
     *            The absolute path of the given file
     */
    public RepositoryFile(RepositoryFileSystem fileSystem, String absPath) {
        super(absPath);
        this.fileSystem = fileSystem;
        this.wsh = fileSystem.getWorkspaceHandler();
    }

    /**
     * creates a new file object for the given child of the parent
     *
     * @param child
     *            The name of the child below the parent
     */
    public RepositoryFile(RepositoryFile parent, String child) {
        super(parent.getAbsolutePath() + "/" + child);
        this.fileSystem = parent.getFileSystem();
        this.wsh = fileSystem.getWorkspaceHandler();
    }

    @Override
    public RepositoryFile getParent() throws VFSException {
        // An empty name marks the top of the tree, which has no parent, so getParent() returning
        // null is how other methods detect the top level.
        if ("".equals(getName())) {
            return null;
        }
        if (parent == null) {
            Tracer.debug("Initialize parent object: " + this.path.getParent().toString());
            this.parent = fileSystem.createFile(path.getParent().toString());
        }
        return this.parent;
    }

    @Override
    public RepositoryFileSystem getFileSystem() {
        return this.fileSystem;
    }

    /**
     * A failed lookup is not cached, so each call on a missing path queries the repository again,
     * and a node created later is found on the next call.
     */
    private IBISNode getIBISNode() {
        if (this.node != null) {
            return this.node;
        }
        try {
            this.node = this.wsh.findNodeByXPath(this.wsh.buildNodeXPath(getAbsolutePath()));
            return this.node;
        } catch (RepositoryException ex) {
            return null;
        }
    }

    @Override
    public boolean exists() {
        return getIBISNode() != null;
    }

    @Override
    public boolean isDirectory() {
        try {
            // Besides ordinary folders, the Global, Root, group, user and attic nodes also count
            // as directories, so they can be listed and can hold new children.
            return exists() && (getIBISNode().isDirectory() || getIBISNode().isGlobal() || getIBISNode().isRoot()
                || getIBISNode().isGroup() || getIBISNode().isUser() || getIBISNode().isAttic());
        } catch (RepositoryException ex) {
            return false;
        }
    }

    @Override
    public boolean isFile() {
        try {
            return exists() && getIBISNode().isFile();
        } catch (RepositoryException ex) {
            return false;
        }
    }

    @Override
    public boolean canRead() {
        try {
            if (!exists()) {
                return false;
            }
            // checkReadable signals denial by throwing, so reaching the next line means read
            // access is granted.
            wsh.checkReadable(getIBISNode());
            return true;
        } catch (RepositoryException ex) {
            return false;
        }
    }

    @Override
    public boolean canWrite() {
        try {
            if (!exists()) {
                return false;
            }
            wsh.checkWritable(getIBISNode());
            return true;
        } catch (RepositoryException ex) {
            return false;
        }
    }

    @Override
    public void delete() throws VFSException {
        if (!exists()) {
            throw new VFSFileNotFoundException(getAbsolutePath());
        }
        // canWrite() is also false when the node cannot be found, but the exists() check above has
        // already ruled that case out.
        if (!canWrite()) {
            throw new VFSAccessDeniedException(getAbsolutePath());
        }
        try {
            IBISNode node = getIBISNode();
            // Repository objects are deleted without a separate commit here, while directories are
            // committed explicitly; a node that is neither is left untouched and no error is
            // raised.
            if (node.isObject()) {
                wsh.deleteObject(node, null);
                this.node = null;
            } else if (node.isDirectory()) {
                wsh.deleteDirectory(node);
                wsh.commit();
                this.node = null;
            }
        } catch (RepositoryException ex) {
            throw new VFSException(ex);
        }
    }

    @Override
    public void mkdirs() throws VFSException {
        Tracer.debug("mkdirs " + getAbsolutePath());
        Tracer.debug("isDirectory " + isDirectory());
        if (isDirectory()) {
            return;
        }
        // Missing ancestors are created first by recursion, so for /Root/a/b with only /Root
        // present, /Root/a is created before b.
        RepositoryFile parent = getParent();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        } else if (parent == null) {
            // Only the top level has no parent, and it cannot be created.
            throw new VFSAccessDeniedException(getAbsolutePath());
        }
        try {
            wsh.createDirectory(parent.getIBISNode(), getName());
            wsh.commit();
        } catch (RepositoryException ex) {
            throw translateException(ex);
        }
    }

    @Override
    public long length() {
        try {
            if (!isFile()) {
                return 0L;
            }
            // Non-files and lookup errors both report 0 instead of throwing.
            return getIBISNode().getIBISContentLength();
        } catch (RepositoryException ex) {
            return 0L;
        }
    }

    @Override
    public long lastModified() {
        if (!isFile()) {
            return 0L;
        }
        try {
            // The modification time is read from the repository object deserialized out of the
            // node, not from the node itself; a failure gives 0.
            RepositoryObject obj = IBISWorkspaceHandler.deserializeProperty(getIBISNode());
            return obj.getModified().getTime();
        } catch (RepositoryException | VelnonexException ex) {
            return 0L;
        }
    }

    @Override
    public void setLastModified(long time) {
    }

    @Override
    public List<VFSFile> listFiles(VFSFileFilter filter) {
        Tracer.debug("listFiles " + getAbsolutePath());
        if (filter == null) {
            filter = ALL_FILES_FILTER;
        }
        // Returns null, not an empty list, for a path that is not a directory or does not exist.
        if (!isDirectory()) {
            return null;
        }
        List<VFSFile> files = new ArrayList<VFSFile>();
        try {
            files = getRepositoryFiles(filter, null);
        } catch (Throwable ex) {
            Tracer.debug(ex);
        }
        return files;
    }

    /**
     * Picks one of four listing strategies by where this file sits: the virtual top level, the
     * Root node, a direct name lookup, or a scan of all children; rule nodes are skipped in every
     * scan.
     */
    private List<VFSFile> getRepositoryFiles(VFSFileFilter filter, Wildcard wildCard) throws RepositoryException,
            VelnonexException {
        List<VFSFile> files = new ArrayList<VFSFile>();
        if (getParent() == null) {
            VFSFile tmpFile = getFileSystem().createFile("/Global");
            if (filter.accept(tmpFile)) {
                files.add(tmpFile);
            }
            // Anonymous sessions see only /Global at the top level.
            if (!wsh.isAnonymousSession()) {
                tmpFile = getFileSystem().createFile("/Root");
                if (filter.accept(tmpFile)) {
                    files.add(tmpFile);
                }
            }
        } else if (getIBISNode().isRoot()) {
            //list all groups for root session
            if (getFileSystem().getWorkspaceHandler().isRootSession()) {
                NodeIterator it = getIBISNode().getNodes();
                while (it.hasNext()) {
                    IBISNode node = IBISNode.valueOf(it.nextNode());
                    if (node.isRule()) {
                        continue;
                    }
                    VFSFile tmpFile = getFileSystem().createFile(node.getIBISPath());
                    if (filter.accept(tmpFile)) {
                        files.add(tmpFile);
                    }
                }
            } else {
                if (!wsh.isAnonymousSession()) {
                    // For a non-root session each visible folder under /Root depends on a use
                    // right of the user's role, so a role with none of the three rights gets an
                    // empty listing.
                    IBISUserEntity user = wsh.getUserEngine().getUserWithCheck(
                            getFileSystem().getWorkspaceHandler().getUserID());
                    String userGroup = user.getUserGroup();
                    String userRole = user.getRole();
                    // Members of the admin group never get the supergroup entry, whatever their
                    // role allows.
                    if (!"admin".equals(userGroup)
                            && ServerComponentRegistry.getInstance().getProfileEngine()
                                    .existsUseRight(userRole, "repository_view_supergroup")) {
                        // The supergroup is the group that the user's own group belongs to.
                        IBISUserEntity group = wsh.getUserEngine().getUserGroup(userGroup);
                        String superGroup = group.getUserGroup();
                        VFSFile tmpFile = getFileSystem().createFile("/Root/" + superGroup + "/");
                        if (filter.accept(tmpFile)) {
                            files.add(tmpFile);
                        }
                    }
                    if (ServerComponentRegistry.getInstance().getProfileEngine()
                            .existsUseRight(userRole, "repository_view_group")) {
                        VFSFile tmpFile = getFileSystem().createFile("/Root/" + userGroup + "/");
                        if (filter.accept(tmpFile)) {
                            files.add(tmpFile);
                        }
                    }
                    if (ServerComponentRegistry.getInstance().getProfileEngine()
                            .existsUseRight(userRole, "repository_view_user")) {
                        VFSFile tmpFile = getFileSystem().createFile("/Root/" + wsh.getUserID() + "/");
                        if (filter.accept(tmpFile)) {
                            files.add(tmpFile);
                        }
                    }
                }
            }
        } else if (wildCard != null && !wildCard.containsWildcard()) {
            //list the child with direct name, e.g Folder e.g File.pdf
            IBISNode node = getIBISNode().getIBISChildByName(wildCard.getFileName(""));
            VFSFile tmpFile = getFileSystem().createFile(node.getIBISPath());
            if (filter.accept(tmpFile)) {
                files.add(tmpFile);

            }
        } else {
            NodeIterator it = getIBISNode().getNodes();
            while (it.hasNext()) {
                IBISNode node = IBISNode.valueOf(it.nextNode());
                if (node.isRule()) {
                    continue;
                }
                VFSFile tmpFile = getFileSystem().createFile(node.getIBISPath());
                if (filter.accept(tmpFile)) {
                    files.add(tmpFile);
                }
            }
        }
        return files;
    }

    @Override
    public InputStream getInputStream() throws VFSException {
        try {
            // Resolves the active node by path rather than using the cached node, and maps
            // repository errors to VFS exceptions.
            return wsh.downloadData(wsh.getActiveNodeByPath(getAbsolutePath(), true));
        } catch (RepositoryException ex) {
            throw translateException(ex);
        }
    }

    @Override
    public OutputStream getOutputStream(boolean append, VFSFilePermission permissions) throws VFSException {
        Tracer.debug("getOutputStream " + getAbsolutePath());
        // Writing requires the parent to be an existing directory, so the top level and paths
        // below a file are rejected.
        if (getParent() == null || !getParent().isDirectory()) {
            throw new VFSFileNotFoundException("Parent does not exist. File: " + getAbsolutePath());
        } else {
            if (!isFile()) {
                try {
                    IBISNode parent = getParent().getIBISNode();
                    // Uses the fully qualified repository type because its simple name clashes
                    // with this class.
                    RepositoryObject rObj = new com.velnonex.ibis.server.repository.types.RepositoryFile(getName());
                    // Only the read flag of the "other" permission set is used, and it makes the
                    // new object anonymously readable.
                    if (permissions != null) {
                        rObj.setAnonymousReadable(permissions.getOtherPermissions().isReadable());
                    }
                    // The content type is derived from the file name, e.g. a name ending in .pdf.
                    rObj.setContentType(IBISContentType.newInstance(getName()).toString());
                    // The object is created and committed before any data is written, so an empty
                    // file exists even if the stream is never closed; append has no effect for a
                    // new file.
                    IBISNode node = wsh.createObject(parent, rObj);
                    wsh.commit();
                    return new SpecialInMemoryOutputStream(node, null);
                } catch (RepositoryException ex) {
                    throw translateException(ex);

                }
            } else {
                if (!canWrite()) {
                    throw new VFSAccessDeniedException(getAbsolutePath());
                } else {
                    try {
                        if (append) {
                            // For append the current content is opened now and kept until close,
                            // where it is placed in front of the newly written bytes.
                            return new SpecialInMemoryOutputStream(getIBISNode(), wsh.downloadData(getIBISNode()));
                        } else {
                            return new SpecialInMemoryOutputStream(getIBISNode(), null);
                        }
                    } catch (Throwable ex) {
                        throw translateException(ex);
                    }
                }
            }
        }
    }

    /**
     * Maps JCR access and path errors to the matching VFS exceptions carrying this file's path,
     * passes VFS exceptions through unchanged and wraps everything else.
     */
    private VFSException translateException(Throwable ex) {
        if (ex instanceof AccessDeniedException) {
            return new VFSAccessDeniedException(getAbsolutePath());
        } else if (ex instanceof PathNotFoundException) {
            return new VFSFileNotFoundException(getAbsolutePath());
        } else if (ex instanceof VFSException) {
            return (VFSException) ex;
        } else {
            return new VFSException(ex);
        }
    }

    /**
     * Collects all written bytes in memory; the target node is fixed when the stream is created,
     * so close() must be called for anything to be stored.
     */
    private class SpecialInMemoryOutputStream extends FastByteArrayOutputStream {

        private final IBISNode node;
        private final InputStream ois;

        public SpecialInMemoryOutputStream(IBISNode node, InputStream ois) {
            this.node = node;
            this.ois = ois;
        }

        @Override
        public void close() throws IOException {
            try {
                if (ois != null) {
                    // The stream captured for append is merged with the buffered data, so the
                    // upload holds old and new content in one pass.
                    wsh.uploadData(node, new MerginInputStream(ois, getInputStream()));
                } else {
                    wsh.uploadData(node, getInputStream());
                }
                // Each close commits a new version of the node instead of overwriting it in place.
                wsh.commitNewVersion(node);
            } catch (RepositoryException ex) {
                throw new IOException(ex);
            }
        }
    }

    @Override
    public Map<Integer, TreeSet<VFSFile>> getFilesMatchingFiltersSorted(List<VFSFileFilter> filters,
            Comparator<? super VFSFile> comparator, Wildcard wildCard) {
        Tracer.debug("getFilesMatchingFiltersSorted " + getAbsolutePath());
        // Results are keyed by each filter's hashCode, so filters with equal hash codes share one
        // key and the later set replaces the earlier.
        Map<Integer, TreeSet<VFSFile>> map = new HashMap<Integer, TreeSet<VFSFile>>();
        // A null filter list means one filter that accepts all files.
        if (filters == null) {
            filters = new ArrayList<VFSFileFilter>();
            filters.add(ALL_FILES_FILTER);
        }
        //Create for every filter its own TreeSet and add this to the map
        for (VFSFileFilter filter : filters) {
            if (comparator == null) {
                map.put(filter.hashCode(), new TreeSet<VFSFile>(new Comparator<VFSFile>() {

                    @Override
                    public int compare(VFSFile o1, VFSFile o2) {
                        return -1;
                    }

                }));
            } else {
                map.put(filter.hashCode(), new TreeSet<VFSFile>(comparator));
            }
        }
        // A non-directory returns the map with its empty sets rather than null.
        if (!isDirectory()) {
            return map;
        }
        try {
            for (VFSFileFilter filter : filters) {
                map.get(filter.hashCode()).addAll(getRepositoryFiles(filter, wildCard));
            }
        } catch (Throwable ex) {
            Tracer.debug(ex);
        }
        return map;
    }
}
