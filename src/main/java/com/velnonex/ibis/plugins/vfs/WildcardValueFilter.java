/*
 * Accepts a file only when the given Wildcard's getLongWildcardValue returns a non-null value for
 * the file's name.
 */
package com.velnonex.ibis.plugins.vfs;

import com.velnonex.ibis.plugins.vfs.api.VFSFile;
import com.velnonex.ibis.plugins.vfs.api.VFSFileFilter;

public class WildcardValueFilter implements VFSFileFilter {
    
    private Wildcard wc;
    
    public WildcardValueFilter(Wildcard wc) {
        super();
        this.wc = wc;
    }

    @Override
    public boolean accept(VFSFile file) {
        return wc.getLongWildcardValue(file.getName()) != null;
    }

}
