/*
 * Orders files by last-modified time, ascending or descending, with ties broken by
 * case-insensitive name.
 */
package com.velnonex.ibis.plugins.vfs.api;

import java.util.Comparator;

public class VFSTimestampComparator implements Comparator<VFSFile> {

    private final boolean ascending;
    
    public VFSTimestampComparator(boolean ascending) {
        this.ascending = ascending;
    }

    public int compare(VFSFile vfsFile, VFSFile vfsFile1) {
        //we ignore case
        long d1 = 0;
        // A failing lastModified call counts as time 0 rather than aborting the sort.
        try {
            d1 = vfsFile.lastModified();
        } catch (Throwable t) {
        }
        long d2 = 0;
        try {
            d2 = vfsFile1.lastModified();
        } catch (Throwable t) {
        }
        long diff = d1 - d2;
        int res;
        // Only the sign of the difference is kept: 2000 against 1000 gives 1, or -1 when
        // descending.
        if(diff > 0){
            res = 1;
        }
        else if(diff < 0){
            res = -1;
        }
        else{
            res = String.CASE_INSENSITIVE_ORDER.compare(vfsFile.getName(), vfsFile1.getName());
        }
        if(ascending){
            return res;
        }
        return res * -1;
    }
}
