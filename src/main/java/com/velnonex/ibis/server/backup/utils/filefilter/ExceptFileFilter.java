/*
 * Accepts every directory and rejects any file whose name either appears in the exception set or
 * ends with the extension of a "*."-style pattern in it.
 */
package com.velnonex.ibis.server.backup.utils.filefilter;

import java.io.File;
import java.io.FileFilter;
import java.util.Set;

public class ExceptFileFilter implements FileFilter
{
    private Set<String> exceptFileNames;
    
    private static final String WILD_PATTERN = "*.";
    
    public ExceptFileFilter(Set<String> exceptFileNames)
    {
        this.exceptFileNames = exceptFileNames;
    }
    
    @Override
    public boolean accept(File pathname)
    {
        // Directories are always accepted, so a walk can still descend into them whatever their
        // names.
        if (pathname.isDirectory()) {
            return true;
        }
        
        if (pathname.isFile()) {
            String fileName = pathname.getName();
            // Exact names are compared with case sensitivity.
            if (exceptFileNames.contains(pathname.getName())) {
                return false;
            }
            for (String exceptFileName : exceptFileNames) {
                if (exceptFileName.startsWith(WILD_PATTERN)) {
                    // For the pattern "*.log", indexOf returns 0 and substring(1) yields ".log",
                    // so "app.log" is rejected.
                    String nonwildFileName = exceptFileName
                            .substring(exceptFileName.indexOf(WILD_PATTERN) + 1);
                    if (fileName.endsWith(nonwildFileName)) {
                        return false;
                    }
                }
            }
        }
        // Paths that are neither a directory nor a file, such as missing ones, are accepted.
        return true;
    }
    
}
