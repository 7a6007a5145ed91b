/*
 * Orders files by name ignoring case, so "a.txt" sorts before "B.txt".
 */
package com.velnonex.ibis.plugins.vfs.api;

import java.util.Comparator;

public class VFSNameComparator implements Comparator<VFSFile> {

    public int compare(VFSFile vfsFile, VFSFile vfsFile1) {
        //we ignore case
        return String.CASE_INSENSITIVE_ORDER.compare(vfsFile.getName(), vfsFile1.getName());
    }
}
