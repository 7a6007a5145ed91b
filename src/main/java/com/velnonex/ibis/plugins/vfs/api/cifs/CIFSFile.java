package com.velnonex.ibis.plugins.vfs.api.cifs;

import com.velnonex.ibis.plugins.vfs.Wildcard;
import com.velnonex.ibis.plugins.vfs.api.VFSAbstractFile;
import com.velnonex.ibis.plugins.vfs.api.VFSAccessDeniedException;
import com.velnonex.ibis.plugins.vfs.api.VFSException;
import com.velnonex.ibis.plugins.vfs.api.VFSFile;
import com.velnonex.ibis.plugins.vfs.api.VFSFileFilter;
import com.velnonex.ibis.plugins.vfs.api.VFSFileNotFoundException;
import com.velnonex.ibis.plugins.vfs.api.VFSFilePermission;
import com.velnonex.ibis.utils.IBISTracer;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import jcifs.smb.SmbAuthException;
import jcifs.smb.SmbException;
import jcifs.smb.SmbFile;
import jcifs.smb.SmbFileOutputStream;

/**
 * File on an SMB share, backed by a jcifs SmbFile. The SmbFile is not final because it can be
 * replaced by a fresh instance: with a trailing slash for directories, or after an appending
 * stream is closed.
 */
public class CIFSFile extends VFSAbstractFile{

    private static final IBISTracer Tracer = IBISTracer.getTracer(CIFSFile.class);
    private CIFSFileSystem fileSystem;
    private SmbFile smbFile;

    public CIFSFile(CIFSFileSystem fileSystem, SmbFile smbFile, String absPath) {
        super(absPath);
        this.fileSystem = fileSystem;
        this.smbFile = smbFile;
    }

    /**
     * Child entry of a listed directory. The path is the parent path, "/" and the child name, e.g.
     * "/in" and "a.txt" give "/in/a.txt".
     */
    protected CIFSFile(CIFSFile parent, SmbFile child) throws VFSException {
        super(parent.getAbsolutePath() + "/" + child.getName());
        fileSystem = parent.getFileSystem();
        try {
            smbFile = child;
        } catch (Throwable t) {
            throw new VFSException(t);
        }
    }

    /**
     * Gets the parent directory of this file.
     *
     * @return the parent directory, or null for the root
     * @throws com.velnonex.ibis.plugins.vfs.api.VFSException
     */
    @Override
    public VFSFile getParent() throws VFSException{
        // An empty name marks the root, which has no parent.
        if ("".equals(getName())){
            return null;
        } else {
            // The parent is resolved through the file system once and then cached.
            if (parent == null){
                Tracer.debug("parent == null");
                Tracer.debug(path.toString());
                parent = fileSystem.createFile(path.getParent().toString());
            }
            return this.parent;
        }

    }

    /**
     * Gets the file system this file belongs to.
     * @return the file system
     */
    @Override
    public CIFSFileSystem getFileSystem(){
        return this.fileSystem;
    }

    /**
     * Tests if this file is a directory.
     *
     * @return true if this is a directory
     */
    @Override
    public boolean isDirectory() throws VFSException{
        try{
            return smbFile.isDirectory();
        } catch (SmbException ex) {
            throw translateException(ex);
        }
    }

    /**
     * Tests if this file is a normal file (not a directory)
     *
     * @return true if it is normal file.
     */
    @Override
    public boolean isFile() throws VFSException{
        try{
            return smbFile.isFile();
        } catch (SmbException ex) {
            throw translateException(ex);
        }
    }

    /**
     * Checks if we have read access to this file
     *
     * @return true if we can read the file
     */
    @Override
    public boolean canRead() throws VFSException{
        try{
            return smbFile.canRead();
        } catch (SmbException ex) {
            throw translateException(ex);
        }
    }

    /**
     * Checks if we have write access to this file
     *
     * @return true if we can write to this file
     */
    @Override
    public boolean canWrite() throws VFSException{
        try{
            return smbFile.canWrite();
        } catch (SmbException ex) {
            throw translateException(ex);
        }
    }

    /**
     * Checks if this file exists
     *
     * @return true if the file exists
     */
    @Override
    public boolean exists() throws VFSException{
        try{
            return smbFile.exists();
        } catch (SmbException ex) {
            throw translateException(ex);
        }
    }

    /**
     * Gets the last-modified timestamp denoting the last time this file was
     * saved to the fileSystem. This is measured in milliseconds since 1970
     *
     * @return a timestamp, or 0 if it cannot be obtained
     */
    @Override
    public long lastModified() {
        try{
            return smbFile.lastModified();
        } catch (SmbException ex) {
            Tracer.debug(ex);
            return 0;
        }
    }

    /**
     * Sets the last-modified date of this file.
     *
     * @param milliseconds the new time to set, in milliseconds
     */
    @Override
    public void setLastModified(long milliseconds) throws VFSException {
        try{
            smbFile.setLastModified(milliseconds);
        } catch (SmbException ex) {
            throw translateException(ex);
        }
    }

    /**
     * Gets the size of this file in bytes
     *
     * @return long the size of the file, or 0 if it cannot be obtained
     */
    @Override
    public long length() {
        try{
            return smbFile.length();
        } catch (SmbException ex) {
            Tracer.debug(ex);
            return 0;
        }
    }

    /**
     * Lists the files of this directory that are accepted by the filter.
     *
     * @return the matching files, or null if this is not a directory
     *
     * @throws com.velnonex.ibis.plugins.vfs.api.VFSException
     */
    @Override
    public List<VFSFile> listFiles(VFSFileFilter filter) throws VFSException {
        // A non-directory gives null, not an empty list, so callers must check for null.
        if (!isDirectory()) {
            return null;
        }
        // jcifs needs the trailing slash on a directory URL, so the SmbFile is swapped before
        // listing.
        if (!smbFile.getPath().endsWith("/")){
            fixSmbDirectoryPath();
        }
        // A null filter accepts every entry.
        if (filter == null){
            filter = ALL_FILES_FILTER;
        }
        List<VFSFile> list = new ArrayList<VFSFile>();
        try {
            // Any failure, including one thrown by the filter, is translated and no partial list
            // is returned.
            for (SmbFile file : smbFile.listFiles()){
                VFSFile vfsFile = new CIFSFile(this, file);
                if (filter.accept(vfsFile)){
                    list.add(vfsFile);
                }
            }
            return list; //we currently dont care about sorting in cifs files
        } catch (Throwable ex) {
            throw translateException(ex);
        }
    }

    /**
     * Deletes this file. (or an empty directory)
     *
     * @throws VFSException
     */
    @Override
    public void delete() throws VFSException {
        Tracer.debug("delete " + getAbsolutePath());
        try {
            // Existence is checked first, so a missing file is reported as not found rather than
            // access denied.
            if (!exists()) {
                throw new VFSFileNotFoundException(getAbsolutePath());
            }
            if (!canWrite()) {
                throw new VFSAccessDeniedException("Access denied.");
            }
            // Directories need the trailing slash before they can be deleted.
            if (isDirectory()){
                if (!smbFile.getPath().endsWith("/")) {
                    fixSmbDirectoryPath();
                }
            }
            smbFile.delete();
        } catch (SmbException ex) {
            throw translateException(ex);
        }
    }

    /**
     * Creates all directories necessary to fulfill the path specified by
     * this file.
     */
    @Override
    public void mkdirs() throws VFSException {
        Tracer.debug("mkdirs " + getAbsolutePath());
        try {
            // An existing directory returns at once without contacting mkdirs.
            if (isDirectory()) {
                return;
            }
            smbFile.mkdirs();
        } catch (SmbException ex) {
            throw translateException(ex);

        }
    }

    /**
     * Creates a new input stream that is reading from this file
     *
     * @return the new input stream
     * @throws VFSFileNotFoundException if the file doesnt exist
     * @throws VFSAccessDeniedException if no permissions are granted
     */
    @Override
    public InputStream getInputStream() throws VFSException {
        // Both a directory and a missing path are reported as not found.
        if (!isFile()) {
            throw new VFSFileNotFoundException(getAbsolutePath());
        }
        if (!canRead()) {
            throw new VFSAccessDeniedException(getAbsolutePath());
        }
        try {
            // Reads go through a 32 KiB buffer.
            return new BufferedInputStream(smbFile.getInputStream(), 32 * 1024);
        } catch ( Throwable ex ) {
            throw translateException(ex);
        }
    }

    /**
     * Creates a new stream that is writing the content to this file
     *
     * The parent directory must already exist.
     *
     * @param append true if the content is to be appended to the file
     * @param filePermission not used for CIFS files
     * @return the new output stream
     * @throws VFSFileNotFoundException if the parent directory doesnt exist
     */
    @Override
    public OutputStream getOutputStream(boolean append, VFSFilePermission filePermission) throws VFSException {
        // getParent is null for the root, so the root can never be opened for writing. The second
        // getParent call uses the cached parent.
        if (getParent() != null && getParent().isDirectory()){
            try {
                SmbFileOutputStream stream = null;
                // Only appending streams replace smbFile on close; the overwrite path keeps the
                // current instance.
                if (append){
                    stream = new WrappedOutputStream(smbFile, append);
                } else {
                    stream = new SmbFileOutputStream(smbFile);
                }
                // Data is held in a 32 KiB buffer and only reaches the share on flush or close.
                return new BufferedOutputStream(stream, 32 * 1024);

            } catch (Throwable ex){
                throw translateException(ex);
            }
        } else {
            throw new VFSFileNotFoundException("Parent does not exist. File: " + getAbsolutePath());
        }
    }

    /**
     * Replaces smbFile with an instance for the path plus "/". On failure the old instance stays
     * and the caller goes on with it.
     */
    private void fixSmbDirectoryPath() {
        Tracer.debug("Fix smb path for directory. (trailing / required)");
        try {
            smbFile = fileSystem.getSmbFile(getAbsolutePath() + "/");
        } catch (Throwable t) {
            //not much we can do at this point.
            Tracer.debug(t);
        }
    }

    /**
     * Authentication failures become access denied with the jcifs message; everything else is
     * wrapped as a general VFSException.
     */
    private VFSException translateException(Throwable t) {
        if (t instanceof SmbAuthException) {
            return new VFSAccessDeniedException(t.getMessage());
        } else {
            return new VFSException(t);
        }
    }

    /**
     * Output stream that replaces the SmbFile of this CIFSFile
     * with a fresh instance after closing, so that attributes
     * such as the size are read again.
     */
    private class WrappedOutputStream extends SmbFileOutputStream{

        public WrappedOutputStream(SmbFile file, boolean append) throws SmbException, MalformedURLException, UnknownHostException {
            super(file, append);
        }

        /**
         * super.close runs first so the write is finished before the outer smbFile field is
         * replaced by a new SmbFile for the same URL.
         */
        @Override
        public void close() throws IOException {
            super.close();
            smbFile = new SmbFile(smbFile.getURL());
        }
    }

    /**
     * Gets the files of this directory that match the given filters.
     *
     * @return a map from each filter's hash code to a TreeSet of the
     * matching files
     *
     * @throws com.velnonex.ibis.plugins.vfs.api.VFSException
     */
    @Override
    public Map<Integer,TreeSet<VFSFile>> getFilesMatchingFiltersSorted(List<VFSFileFilter> filters,
            Comparator<? super VFSFile> comparator, Wildcard wildCard) throws VFSException {
        // A null list is treated as one accept-all filter.
        if (filters == null){
            filters = new ArrayList<VFSFileFilter>();
            filters.add(ALL_FILES_FILTER);
        }
        // Sets are keyed by filter hash code, so filters with equal hash codes share one set.
        Map<Integer, TreeSet<VFSFile>> map = new HashMap<Integer, TreeSet<VFSFile>>();
        for (VFSFileFilter filter : filters) {
            if (map.get(filter.hashCode()) == null) {
                if (comparator == null) {
                    map.put(filter.hashCode(), new TreeSet<VFSFile>(
                            new Comparator<VFSFile>() {

                        @Override
                        public int compare(VFSFile o1, VFSFile o2) {
                            Tracer.debug("File1 " + o1 + "File2 " + o2);
                            return -1;
                        }


                    }
                    ));
                } else {
                    map.put(filter.hashCode(), new TreeSet<VFSFile>(comparator));
                }
            }
        }
        // A non-directory returns the map with every set created but empty.
        if (!isDirectory()) {
            return map;
        }
        if (!smbFile.getPath().endsWith("/")){
            fixSmbDirectoryPath();
        }
        try {
            // Each entry is tested against every filter, so one file can land in several sets.
            for (SmbFile file : smbFile.listFiles()){
                VFSFile vfsFile = new CIFSFile(this, file);
                for (VFSFileFilter filter : filters) {
                    if (filter.accept(vfsFile)){
                        map.get(filter.hashCode()).add(vfsFile);
                    }
                }
            }
            return map;
        } catch (Throwable ex) {
            throw translateException(ex);
        }
    }

}
