/*
 * Base for VFSFile implementations that stores the location as a VFSPath parsed from the
 * constructor's path and answers name and absolute path from it. It routes the short listFiles and
 * getOutputStream overloads to the fuller versions a subclass supplies.
 */
package com.velnonex.ibis.plugins.vfs.api;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public abstract class VFSAbstractFile implements VFSFile {
    
    /**
     * Accepts every file, for callers that need a filter but should exclude nothing.
     */
    protected static final VFSFileFilter ALL_FILES_FILTER = new VFSFileFilter() {
        
        public boolean accept(VFSFile file) {
            return true;
        }
    };

    protected VFSFile parent;
    protected VFSPath path;

    public VFSAbstractFile(String absPath) {
        super();
        this.path = new VFSPath(absPath);
    }

    public String getName() {
        return path.getName();
    }

    public String getAbsolutePath() {
        return path.toString();
    }

    public List<VFSFile> listFiles() throws VFSException {
        return listFiles(null);
    }

    public List<VFSFile> listFiles(VFSFileFilter filter,
            Comparator<? super VFSFile> comparator) throws VFSException {
        List<VFSFile> files = listFiles();
        
        if(filter != null){
            // Looping over a copy lets rejected entries be removed without a
            // ConcurrentModificationException. The list from listFiles() is changed in place, so
            // it must be mutable.
            for(VFSFile file : new ArrayList<VFSFile>(files)){
                if(!filter.accept(file)){
                    files.remove(file);
                }
            }
        }
        if (comparator != null) {
            
            Collections.sort(files, comparator);
        }
        return files;
    }

    public OutputStream getOutputStream() throws VFSException {
        return getOutputStream(false);
    }

    public OutputStream getOutputStream(boolean append) throws VFSException {
        return getOutputStream(append, null);
    }

}
