/*
 * Filter callback for VFSFile listings, with shared filters that keep only directories or only
 * regular files.
 */
package com.velnonex.ibis.plugins.vfs.api;

public interface VFSFileFilter {
    
    public static final VFSFileFilter DIRECTORY_FILTER = new VFSFileFilter() {
        
        @Override
        public boolean accept(VFSFile file) {
            // A VFSException from the check counts as a rejection rather than being rethrown.
            try {
                return file.isDirectory();
            } catch (VFSException e) {
            }
            return false;
        }
    };

    public static final VFSFileFilter FILE_FILTER = new VFSFileFilter() {
        
        @Override
        public boolean accept(VFSFile file) {
            try {
                return file.isFile();
            } catch (VFSException e) {
            }
            return false;
        }
    };


    public boolean accept(VFSFile file);

}
