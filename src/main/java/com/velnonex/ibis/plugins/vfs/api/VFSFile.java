package com.velnonex.ibis.plugins.vfs.api;

import com.velnonex.ibis.plugins.vfs.Wildcard;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

/**
 * Paths use "/" as separator. pathSeparatorChar and pathSeparator must stay equal, and VFSPath
 * uses the same character.
 */
public interface VFSFile {

    public static final char pathSeparatorChar = '/';
    public static final String pathSeparator = "/";

    public String getName();

    public VFSFileSystem getFileSystem();

    public VFSFile getParent() throws VFSException;

    public String getAbsolutePath() throws VFSException;

    public boolean isDirectory() throws VFSException;

    public boolean isFile() throws VFSException;

    public boolean exists() throws VFSException;

    public boolean canRead() throws VFSException;

    public boolean canWrite() throws VFSException;

    /**
     * Unlike most methods here, lastModified and length declare no VFSException.
     */
    public long lastModified();

    public void setLastModified(long time) throws VFSException;

    public long length();

    /**
     * Returns all entries, unfiltered and in no specific order.
     */
    public List<VFSFile> listFiles() throws VFSException;

    /**
     * Lists files without any specific order, but filtering them with the given filter.
     * If no filter is given "null" should be passed.
     */
    public List<VFSFile> listFiles(VFSFileFilter filter) throws VFSException;

    /**
     * Lists files ordered using a given comparator and filtering them with the given filter.
     * If no filter or Comparator is given "null" should be passed.
     */
    public List<VFSFile> listFiles(VFSFileFilter filter, Comparator<? super VFSFile> comparator)
        throws VFSException;

    public void mkdirs() throws VFSException;

    /**
     * Deletes the file or directory
     * @throws VFSFileNotFoundException if the file does not exist
     * @throws VFSAccessDeniedException if the file access failed
     */
    public void delete() throws VFSFileNotFoundException,
            VFSAccessDeniedException, VFSException;

    public InputStream getInputStream() throws VFSException;

    public OutputStream getOutputStream() throws VFSException;
    
    public OutputStream getOutputStream(boolean append) throws VFSException;
        
    /**
     * In VFSAbstractFile the shorter overloads end here with append false and a null permission.
     */
    public OutputStream getOutputStream(boolean append, VFSFilePermission permission) throws VFSException;

    /**
     * Returns a map that maps the given filter indexes to a TreeSet of files. The Tree is
     * sorted using the given Comparator.
     * 
     * @param patternMap A list of filters; the index of each filter is its key in the result.
     * @throws VFSException If an error occurs
     */
    public Map<Integer, TreeSet<VFSFile>> getFilesMatchingFiltersSorted( List<VFSFileFilter> patternMap,
            Comparator<? super VFSFile> comperator, Wildcard wildcards) throws VFSException;
}
