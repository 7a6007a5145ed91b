package com.velnonex.ibis.plugins.vfs.api.ftp;

import com.enterprisedt.net.ftp.pro.ProFTPClient;
import com.enterprisedt.net.ftp.FTPException;
import com.enterprisedt.net.ftp.FTPFile;
import com.enterprisedt.net.ftp.FTPInputStream;
import com.enterprisedt.net.ftp.FTPOutputStream;
import com.velnonex.ibis.plugins.vfs.Wildcard;
import com.velnonex.ibis.plugins.vfs.api.VFSAbstractFile;
import com.velnonex.ibis.plugins.vfs.api.VFSAccessDeniedException;
import com.velnonex.ibis.plugins.vfs.api.VFSException;
import com.velnonex.ibis.plugins.vfs.api.VFSFile;
import com.velnonex.ibis.plugins.vfs.api.VFSFileFilter;
import com.velnonex.ibis.plugins.vfs.api.VFSFileNotFoundException;
import com.velnonex.ibis.plugins.vfs.api.VFSFilePermission;
import com.velnonex.ibis.utils.IBISTracer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

/**
 * VFS file backed by an FTP server. Server details are fetched lazily into ftpFile and cached. A
 * null cache means "not yet looked up" or "does not exist". All instances share the file system's
 * FTP client.
 */
public class IBISFTPFile extends VFSAbstractFile {

    private static final IBISTracer Tracer = IBISTracer
            .getTracer(IBISFTPFile.class);

    private final FTPFileSystem fileSystem;
    private final ProFTPClient ftpClient;
    private FTPFile ftpFile;

    /**
     * ftpFile may be null; in that case the details are looked up on first use.
     */
    public IBISFTPFile(FTPFileSystem fileSystem, FTPFile ftpFile, String absPath) {
        super(absPath);

        if (IBISFTPFile.Tracer.isDebugEnabled()) {
            IBISFTPFile.Tracer.debug("c'tor file:" + (ftpFile != null)
                    + " path:" + absPath);
        }
        this.fileSystem = fileSystem;
        this.ftpClient = fileSystem.getFTPClient();
        this.ftpFile = ftpFile;
    }

    /**
     * The child path is the parent path plus "/" plus the child name. The listing entry becomes
     * the cached details, so no server request is needed later.
     */
    IBISFTPFile(IBISFTPFile parent, FTPFile child) {
        super(parent.getAbsolutePath() + "/" + child.getName());
        if (IBISFTPFile.Tracer.isDebugEnabled()) {
            IBISFTPFile.Tracer.debug("c'tor parent:"
                    + parent.getAbsolutePath() + " child:" + child.getName());
        }
        this.fileSystem = parent.getFileSystem();
        this.ftpClient = this.fileSystem.getFTPClient();
        this.ftpFile = child;
    }

    /**
     * Restores the shared client's working directory, which getFTPFile changes during a lookup.
     */
    private void chdirStart() throws IOException, FTPException {
        this.ftpClient.chdir(this.fileSystem.getStartDir());
    }

    /**
     * Returns the cached details, or resolves them on the server. Every exception inside the
     * lookup, including the relative-path one, leaves ftpFile null. exists() then reports false
     * instead of throwing.
     */
    private FTPFile getFTPFile() throws VFSException {
        if (this.ftpFile != null) {
            return this.ftpFile;
        }

        if (IBISFTPFile.Tracer.isDebugEnabled()) {
            IBISFTPFile.Tracer.debug("getFTPFile " + this.getAbsolutePath());
        }
        try {
            String absPath = this.getAbsolutePath();
            if (IBISFTPFile.Tracer.isDebugEnabled()) {
                IBISFTPFile.Tracer.debug("Determine file on server: '"
                        + absPath + "'");
            }
            // A trailing slash is dropped except on the root: "/a/b/" becomes "/a/b", and "/"
            // stays.
            if (absPath.length() > 1 && absPath.endsWith("/")) {
                absPath = absPath.substring(0, absPath.length() - 1);
            }
            int lastDelimiterIndex = absPath.lastIndexOf("/");

            // Only "/" gets here: the last "/" is at 0 and the length is 1.
            if (lastDelimiterIndex == 0 && absPath.length() == 1) {
                // root
                this.ftpFile = new FTPFile("", null, 0L, true, null);
            } else if (lastDelimiterIndex == 0
                    && this.existsDirectory(absPath)) {
                // a directory in the root
                // A synthetic directory entry for a path like "/a".
                this.ftpFile = new FTPFile("", this.getName(), 0L, true, null);
            } else if (lastDelimiterIndex == -1) {
                // A path without "/" is relative. The catch below turns this into a null result.
                throw new VFSException("Path must be absolute.");
            } else {
                try {
                    // Change into the parent so the name can be tested relatively. For example,
                    // "/a/b/c.txt" gives chdir "/a/b" and then a lookup of "c.txt".
                    this.ftpClient.chdir(lastDelimiterIndex == 0 ? "/"
                            : absPath.substring(0, lastDelimiterIndex));
                    if (this.existsDirectory(this.getName())) {
                        // directory in a directory
                        this.ftpFile = new FTPFile("", this.getName(), 0L, true, null);
                    } else {
                        // get file details
                        this.ftpFile = this.fileDetails(absPath
                                .substring(lastDelimiterIndex + 1));
                    }
                } finally {
                    // Always reset to the start directory, even after a failed lookup, because
                    // other files use the same client.
                    this.chdirStart();
                }
            }
        } catch (FTPException ex) {
            this.ftpFile = null;
            IBISFTPFile.Tracer.debug("Unable to determine file:"
                    + ex.getReplyCode() + " " + ex.getMessage());
            IBISFTPFile.Tracer.debug(ex);
        } catch (Exception ex) {
            this.ftpFile = null;
            IBISFTPFile.Tracer.debug(ex);
        }
        if (IBISFTPFile.Tracer.isDebugEnabled()) {
            IBISFTPFile.Tracer.debug("Determined file " + this.ftpFile);
        }
        return this.ftpFile;
    }

    private FTPFile fileDetails(String path) throws IOException, FTPException,
    ParseException {
        return this.ftpClient.fileDetails(path);
    }

    private boolean existsDirectory(String directory) throws IOException,
    FTPException {
        return this.ftpClient.existsDirectory(directory);
    }

    /**
     * Returns the VFSFileSystem which is associated with this VFSFile.
     */
    @Override
    public FTPFileSystem getFileSystem() {
        return this.fileSystem;
    }

    /**
     * Returns the VFSFile that represents the parent of this file.
     * 
     * @throws VFSException
     *             If an error occurs while accessing the underlying filestore.
     */
    @Override
    public VFSFile getParent() throws VFSException {
        // A file with an empty name has no parent.
        if ("".equals(this.getName())) {
            return null;
        }
        // The parent is resolved through the file system from the path and then kept in the parent
        // field.
        if (this.parent == null) {
            if (IBISFTPFile.Tracer.isDebugEnabled()) {
                IBISFTPFile.Tracer.debug("Init parent directory "
                        + this.path.getParent().toString());
            }
            // get it lazy from server again
            this.parent = this.fileSystem.createFile(this.path.getParent()
                    .toString());
        }
        return this.parent;
    }

    /**
     * Returns <code>true</code> if this file object represents a directory that
     * exists.
     * 
     * @throws VFSException
     *             If an error occurs while accessing the underlying filestore.
     */
    @Override
    public boolean isDirectory() throws VFSException {
        // exists() fills ftpFile first, so isDir() is only reached on a non-null entry.
        return this.exists() && this.ftpFile.isDir();
    }

    /**
     * Returns <code>true</code> if this file object represents an ordinary file
     * that already exists.
     * 
     * @throws VFSException
     *             If an error occurs while accessing the underlying filestore.
     */
    @Override
    public boolean isFile() throws VFSException {
        return this.exists() && !this.ftpFile.isDir() && !this.ftpFile.isLink();
    }

    /**
     * Returns <code>true</code> if this file object represents a file or
     * directory that already exists.
     * 
     * @throws VFSException
     *             If an error occurs while accessing the underlying filestore.
     */
    @Override
    public boolean exists() throws VFSException {
        return this.getFTPFile() != null;
    }

    /**
     * Returns <code>true</code> if this file can be read.
     * 
     * @throws VFSException
     *             If an error occurs while accessing the underlying filestore.
     */
    @Override
    public boolean canRead() throws VFSException {
        // Only existence is checked; no permission bits are examined.
        return this.exists();
    }

    /**
     * Returns <code>true</code> if this file can be written to.
     * 
     * @throws VFSException
     *             If an error occurs while accessing the underlying filestore.
     */
    @Override
    public boolean canWrite() throws VFSException {
        // Equal to exists(), so delete's write check cannot fail once existence is confirmed.
        return this.exists();
    }

    /**
     * Returns the last modification time of this file. This returns zero if the
     * file does not exist.
     */
    @Override
    public long lastModified() {
        try {
            // Any failure, including a missing timestamp, yields 0.
            return this.getFTPFile() != null ? this.ftpFile.lastModified()
                    .getTime() : 0L;
        } catch (Throwable t) {
            return 0L;
        }
    }

    /**
     * A copy of the listing entry with another modification time.
     */
    private static FTPFile withLastModified(FTPFile file, Date lastModified) {
        FTPFile copy = new FTPFile(file.getType(), file.getRaw(), file.getName(), file.size(), file.isDir(), lastModified);
        copy.setPermissions(file.getPermissions());
        copy.setOwner(file.getOwner());
        copy.setGroup(file.getGroup());
        copy.setLink(file.isLink());
        copy.setLinkCount(file.getLinkCount());
        copy.setLinkedName(file.getLinkedname());
        return copy;
    }

    /**
     * Sets the last modification time of this file. Throws a
     * VFSFileNotFoundException if this is not an existing file.
     */
    @Override
    public void setLastModified(long time) throws VFSException {
        if (this.isFile()) {
            // Only the cached details change; nothing is sent to the server.
            this.ftpFile = withLastModified(this.ftpFile, new Date(time));
            return;
        } else {
            throw new VFSFileNotFoundException(this.getAbsolutePath());
        }
    }

    /**
     * Returns the size, in bytes, of this file. This method returns 0 if the
     * file does not exist.
     */
    @Override
    public long length() {
        try {
            return this.getFTPFile() != null ? this.ftpFile.size() : 0L;
        } catch (Throwable t) {
            return 0L;
        }
    }

    /**
     * Returns the children of this file. If no children match the filter an
     * empty list is returned. Returns null if this file is not a directory.
     * 
     */
    @Override
    public List<VFSFile> listFiles(VFSFileFilter filter) throws VFSException {
        // Missing paths and plain files give null, not an empty list.
        if (!this.isDirectory()) {
            return null;
        }

        try {
            FTPFile[] files = this.ftpClient.dirDetails(this.getAbsolutePath());
            if (IBISFTPFile.Tracer.isDebugEnabled()) {
                IBISFTPFile.Tracer
                .debug("listFiles (maybe counts . and .. also): "
                        + files.length);
            }
            if (filter == null) {
                // A null filter accepts every entry.
                filter = ALL_FILES_FILTER;
            }
            List<VFSFile> list = new ArrayList<VFSFile>();
            for (FTPFile file : files) {
                // Self and parent entries are skipped because some servers list them.
                if (".".equals(file.getName()) || "..".equals(file.getName())) {
                    continue;
                }
                // The child wraps the listing entry, so the filter sees its details without
                // another request.
                IBISFTPFile vfsFile = new IBISFTPFile(this, file);
                if (filter.accept(vfsFile)) {
                    list.add(vfsFile);
                }
            }
            if (IBISFTPFile.Tracer.isDebugEnabled()) {
                IBISFTPFile.Tracer.debug("listFiles after filter: "
                        + list.size());
            }
            return list;
        } catch (java.lang.Throwable t) {
            throw IBISFTPFile.translateException(t);
        }
    }

    /**
     * Creates the directory and all necessary parent directories for this File.
     * 
     * @throws VFSException
     *             If an error occurs while accessing the underlying filestore.
     */
    @Override
    public void mkdirs() throws VFSException {
        // An existing directory makes this a no-op.
        if (this.isDirectory()) {
            return;
        }

        VFSFile parent = this.getParent();

        // Missing ancestors are created first through recursion, so each mkdir below has an
        // existing parent.
        if ((parent != null) && !parent.exists()) {
            parent.mkdirs();
        } else if (parent == null) {
            // A path without a parent that is not already a directory cannot be created.
            throw new VFSAccessDeniedException(this.getAbsolutePath());
        }
        try {
            this.ftpClient.mkdir(this.getAbsolutePath());
            // Reload the details; getFTPFile only asks the server while ftpFile is null.
            this.ftpFile = this.getFTPFile();
        } catch (java.lang.Throwable t) {
            throw IBISFTPFile.translateException(t);
        }
    }

    /**
     * Deletes the underlying file represented by this file object. This VFSFile
     * object also becomes invalid.
     * 
     * @throws VFSException
     *             If an error occurs while accessing the underlying filestore.
     * @throws VFSFileNotFoundException
     *             If no file exists under the represented path.
     * @throws VFSAccessDeniedException
     *             If the user has no access to the file.
     */
    @Override
    public void delete() throws VFSFileNotFoundException,
    VFSAccessDeniedException, VFSException {
        if (IBISFTPFile.Tracer.isDebugEnabled()) {
            IBISFTPFile.Tracer.debug("delete " + this.getAbsolutePath());
        }
        if (!this.exists()) {
            throw new VFSFileNotFoundException(this.getAbsolutePath());
        }
        if (!this.canWrite()) {
            throw new VFSAccessDeniedException("Access denied.");
        }
        try {
            // Files are removed directly. Directories are emptied first through recursion, then
            // removed.
            if (this.isFile() || this.ftpFile.isLink()) {
                this.ftpClient.delete(this.getAbsolutePath());
            } else if (this.isDirectory()) {
                // recursively delete children
                for (VFSFile f : this.listFiles()) {
                    f.delete(); // delete child
                }

                // finally delete the directory itself
                this.ftpClient.rmdir(this.getAbsolutePath());
            }
            // Drop the cache so a later exists() asks the server again.
            this.ftpFile = null;
        } catch (Exception ex) {
            throw IBISFTPFile.translateException(ex);
        }
    }

    @Override
    public InputStream getInputStream() throws VFSException {
        if (!this.isFile()) {
            throw new VFSFileNotFoundException(this.getAbsolutePath());
        }

        if (!this.canRead()) {
            throw new VFSAccessDeniedException(this.getAbsolutePath());
        }

        try {
            return new FTPInputStream(this.ftpClient, this.getAbsolutePath());
        } catch (java.lang.Throwable t) {
            throw IBISFTPFile.translateException(t);
        }
    }

    @Override
    public OutputStream getOutputStream(boolean append,
            VFSFilePermission permissions) throws VFSException {
        // The parent directory must exist; the file itself may be new.
        if ((this.getParent() == null) || !this.getParent().isDirectory()) {
            throw new VFSFileNotFoundException("Parent does not exist. File: "
                    + this.getAbsolutePath());
        }
        try {
            if (append) {
                // Append goes through a stream that reloads this file's details on close.
                return new WrappedOutputStream();
            }
            return new WrappedOutputStream(false);
        } catch (java.lang.Throwable t) {
            throw IBISFTPFile.translateException(t);
        }
    }

    /**
     * A ParseException from a listing parser gets a hint about unknown server software. A
     * VFSException passes through unchanged; anything else is wrapped.
     */
    static VFSException translateException(Throwable t) {
        IBISFTPFile.Tracer.debug(t);
        if (t instanceof ParseException) {
            return new VFSException(
                    "Unable parse file detail string. Maybe unknown FTP server software. ",
                    t);
        }
        if (t instanceof VFSException) {
            return (VFSException) t;
        }
        return new VFSException(t);
    }

    /**
     * Upload stream whose close refreshes the cached details, so length() and
     * lastModified() reflect the write.
     */
    private class WrappedOutputStream extends FTPOutputStream {

        public WrappedOutputStream() throws IOException, FTPException {
            super(IBISFTPFile.this.ftpClient, IBISFTPFile.this
                    .getAbsolutePath(), true);
        }

        public WrappedOutputStream(boolean append) throws IOException, FTPException {
            super(IBISFTPFile.this.ftpClient, IBISFTPFile.this
                    .getAbsolutePath(), append);
        }

        @Override
        public void close() throws IOException {
            // The upload must be closed before the refetch, or the old details would come back.
            super.close();
            // fetch updated details of file
            IBISFTPFile.this.ftpFile = null;
            try {
                IBISFTPFile.this.getFTPFile();
            } catch (VFSException ex) {
                throw new IOException(ex);
            }
        }
    }

    /**
     * Returns one sorted set per filter, keyed by filter.hashCode(). Filters with equal hash codes
     * share the last set created. A null filter list means one all-files filter.
     */
    @Override
    public Map<Integer, TreeSet<VFSFile>> getFilesMatchingFiltersSorted(
            List<VFSFileFilter> filters,
            Comparator<? super VFSFile> comparator, Wildcard wildCard)
            throws VFSException {
        if (filters == null) {
            filters = new ArrayList<VFSFileFilter>();
            filters.add(ALL_FILES_FILTER);
        }
        Map<Integer, TreeSet<VFSFile>> map = new HashMap<Integer, TreeSet<VFSFile>>();
        for (VFSFileFilter filter : filters) {
            if (comparator == null) {
                map.put(filter.hashCode(),
                        new TreeSet<VFSFile>(new Comparator<VFSFile>() {

                    // Never returns 0, so no file is dropped as a duplicate. Each new entry sorts
                    // before the existing ones, which gives reverse listing order.
                    @Override
                    public int compare(VFSFile o1, VFSFile o2) {
                        // always the first entry
                        return -1;
                    }

                }));
            } else {
                map.put(filter.hashCode(),
                        new TreeSet<VFSFile>(comparator));
            }
        }
        // The sets are created before this check, so callers get an entry for every filter even
        // when this is not a directory.
        if (!this.isDirectory()) {
            return map;
        }
        try {
            FTPFile[] files = this.ftpClient.dirDetails(this.getAbsolutePath());
            if (IBISFTPFile.Tracer.isDebugEnabled()) {
                IBISFTPFile.Tracer
                .debug("getFilesMatchingFiltersSorted (maybe counts . and .. also): "
                        + files.length);
            }
            for (FTPFile file : files) {
                if (".".equals(file.getName()) || "..".equals(file.getName())) {
                    continue;
                }
                IBISFTPFile vfsFile = new IBISFTPFile(this, file);
                // One file can go into several sets when more than one filter accepts it.
                for (VFSFileFilter filter : filters) {
                    if (filter.accept(vfsFile)) {
                        map.get(filter.hashCode()).add(vfsFile);
                    }
                }
            }
            return map;
        } catch (java.lang.Throwable t) {
            throw IBISFTPFile.translateException(t);
        }
    }
}
