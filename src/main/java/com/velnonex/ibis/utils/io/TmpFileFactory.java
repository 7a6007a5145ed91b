/*
 * Creates and deletes temporary files inside one working directory. Each name starts with a fixed
 * prefix, so a later instance created with purgeOnStartup can find and delete files left by
 * earlier runs. Deletion failures that raise IOException are only logged at debug level.
 */
package com.velnonex.ibis.utils.io;

import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.nio.file.Files;

public class TmpFileFactory {

    private static final IBISTracer Tracer = IBISTracer.getTracer(TmpFileFactory.class);
    private final File workingDirectory;
    private static final String PREFIX = "TmpFileFactory-";
    private static final String DEFAULT_FILE_ENDING = "tmp";

    public TmpFileFactory(File workingDirectory, boolean purgeOnStartup) {
        if(workingDirectory == null) {
            throw new NullPointerException("workingDirectory");
        }
        if(!workingDirectory.isDirectory()) {
            throw new IllegalArgumentException("workingDirectory is not a directory");
        }
        this.workingDirectory = workingDirectory;
        if(purgeOnStartup) {
            // Only regular files at the top level whose names start with PREFIX are listed, and
            // subdirectories are skipped. listFiles returns null on an I/O error, hence the check.
            File[] files = workingDirectory.listFiles(new TmpFileFilter());
            if(files != null) {
                for(File f : files) {
                    try {
                        Files.delete(f.toPath());
                    } catch(IOException e) {
                        Tracer.debug("Unable to delete file : " + f + "\nException : " + e.getMessage());
                    }
                }
            }
        }
    }

    public File makeObject() throws VelnonexException {
        return makeObject(DEFAULT_FILE_ENDING);
    }

    public File makeObject(String fileEnding) throws VelnonexException {
        try {
            // Creates an empty file named from PREFIX, a generated number and the ending, e.g.
            // TmpFileFactory-<number>.tmp for the default ending "tmp".
            return File.createTempFile(PREFIX, "." + fileEnding, workingDirectory);
        }
        catch(final Exception ex) {
            // Any failure, including an unwritable directory, is wrapped with an empty message.
            throw new VelnonexException("", ex);
        }
    }

    public void destroyObject(final File p) {
        if(p != null) {
            try {
                Files.delete(p.toPath());
            } catch(IOException e) {
                Tracer.debug("Unable to delete file : " + p + "\nException: " + e.getMessage());
            }
        }
    }

    private static class TmpFileFilter implements FileFilter {

        public boolean accept(File file) {
            return file.isFile() && file.getName().startsWith(PREFIX);
        }
    }
}
