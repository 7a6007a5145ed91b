/*
 * Moves every entry of a source directory into a destination directory, after clearing the
 * destination but keeping named directories and files. Entries named in either exception set are
 * neither deleted from the destination nor moved from the source. Each step runs inside one try
 * block, so any failure, whether an I/O error or a runtime error, reaches the caller as a
 * VelnonexException. The steps must run in this order: the destination is cleared and recreated
 * before anything is renamed into it.
 */
package com.velnonex.ibis.server.backup.utils.file;

import com.velnonex.ibis.configuration.utils.FileUtil;
import com.velnonex.ibis.server.log.Migration;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Set;

public class SpecificFileOperations {
	
	/**
	 * The tracer is obtained for the Migration class, so its output is logged under that class
	 * rather than this one.
	 */
	private static final IBISTracer Tracer = IBISTracer.getTracer(Migration.class);
	/**
     * Move directory content (including all sub directories) from srcDir to destDir.
     * The existing content of destDir is deleted first, except the given dir and file names.
     * 
     * @param srcDir
     * @param destDir
     * @param exceptDirNames
     * @param exceptFileNames
     * @throws VelnonexException 
     */
    public static void moveDirectoryContent(File srcDir, File destDir, Set<String> exceptDirNames, Set<String> exceptFileNames ) throws VelnonexException {
        
        try {
        	
            // When the source directory does not exist, the method returns without touching the
            // destination.
            if (srcDir.exists()) {
                Tracer.info("- moving " + srcDir.getCanonicalPath() + " TO " + destDir.getCanonicalPath());
                // 1. ensure target dir
                if (Tracer.isDebugEnabled()) {
                    Tracer.debug("moveDirectoryContent - delete directory:" + destDir.getCanonicalPath());
                }
                // Clearing and recreation happen only when the destination already is a directory;
                // otherwise the move starts straight away.
                if( destDir.isDirectory() ) {
                  	// The destination is the conf directory itself when the path contains the conf
                  	// segment without a following separator: for example
                  	// ".../server/ibis_root/conf" takes the restricted deletion, while
                  	// ".../server/ibis_root/conf/sub" takes the plain deletion.
                  	if( destDir.toString().contains( File.separator+"server"+File.separator+"ibis_root"+File.separator+"conf" ) && !destDir.toString().contains( File.separator+"server"+File.separator+"ibis_root"+File.separator+"conf"+File.separator ) ) {
                  		FileUtil.restrictConfTemplateDeletion( srcDir, destDir, exceptDirNames, exceptFileNames );
                  	} else {
                  		FileUtil.deleteDirectory( destDir, exceptDirNames, exceptFileNames );
                  	}
                  	// If cleanup removed the destination directory itself, it is recreated here;
                  	// if that fails, the IOException is wrapped by the catch below.
                  	if ( (destDir.exists() == false) && (destDir.mkdirs() == false) ) {
                        throw new IOException( "Failed to create directory=" + destDir.getCanonicalPath() );
                    }
                }
                // 2. move contents
                String[] fileNames = srcDir.list();
                for (String fileName : fileNames) {
                    // A null exception set means nothing is excluded for that kind of name.
                    if ((exceptDirNames != null && exceptDirNames.contains(fileName))
                            || ((exceptFileNames != null) && (exceptFileNames.contains(fileName)))) {
                        Tracer.debug("moveDirectoryContent - rejecting " + fileName);
                        continue;
                    }
                    File srcFile = new File(srcDir.getAbsoluteFile(), fileName);
                    File destFile = new File(destDir, fileName);
                    Tracer.debug("moveDirectoryContent - move " + srcFile.getCanonicalPath() + " TO "
                            + destFile.getCanonicalPath());
                    // Each entry is moved with a single rename, not a copy. The first failed
                    // rename stops the loop, and entries already moved stay in the destination.
                    if (srcFile.renameTo(destFile) == false) {
                        throw new IOException("Failed to copy file=" + srcFile.getCanonicalPath());
                    }
                }
            }
            
        } catch (Throwable ex) {
            // Any Throwable, including runtime errors, becomes an VelnonexException carrying only a
            // timestamped message, without the original exception as cause.
            String nowAsString = new SimpleDateFormat("HH:mm:ss,SSS").format(new Date(System.currentTimeMillis()));
            // When the caught exception has no message, the text after the timestamp reads "null".
            String message = "\n" + nowAsString + "\n" + ex.getMessage();
            Tracer.info(message);
            throw new VelnonexException(message);
        }
    }
}
