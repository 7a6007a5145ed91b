/*
 * Puts library jars from an unpacked backup's __lib folder back into the configuration data
 * facade, and can also prune from the backup any jars the facade already holds. restoreLibs checks
 * the recovery settings' flags for each kind. For each enabled kind, it first removes every jar
 * the facade lists and then uploads, as a byte array, each file found in the matching backup
 * subfolder. removeAlreadyExistingLibs deletes from the backup folders any file whose name the
 * facade already lists. The ext and system kinds each follow the same path through a parallel set
 * of methods.
 */
package com.velnonex.ibis.server.backup.library;

import com.velnonex.ibis.plugins.utils.IBISPluginStreamUtils;
import com.velnonex.ibis.server.backup.RecoverySettings;
import com.velnonex.ibis.server.datafacade.ConfigurationDataFacade;
import com.velnonex.ibis.server.datafacade.DataFacade;
import com.velnonex.ibis.server.log.Migration;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.io.IOUtils;

public class LibraryRestore {

    private static final IBISTracer Tracer = IBISTracer.getTracer(Migration.class);

    private final RecoverySettings context;

    private final ConfigurationDataFacade cdf;

    private final File backupLibDir;

    public LibraryRestore(RecoverySettings context, DataFacade df, File backupTmpDir) {
        this.context = context;
        this.cdf = df.getConfigurationDataFacade();
        this.backupLibDir = new File(backupTmpDir, LibraryFileConstants.BACKUP_LIB_DIR_NAME);
    }

    /**
     * Deletion comes before upload, so every ext name the facade listed is removed first; if the
     * backup has no ext folder, nothing is uploaded afterwards.
     */
    private void restoreExtLibs() throws IOException {
        deleteExtLibs();
        File libExtDirFile = new File(backupLibDir, LibraryFileConstants.EXT_DIR_NAME);
        readExtLibs(libExtDirFile);
    }

    private void restoreSystemLibs() throws IOException {
        deleteSystemLibs();
        File libSystemDir = new File(backupLibDir, LibraryFileConstants.SYSTEM_DIR_NAME);
        readSystemLibs(libSystemDir);
    }

    /**
     * A missing folder uploads nothing; otherwise each listed entry is read whole into memory and
     * uploaded under its own file name, with no filtering of entries.
     */
    private void readSystemLibs(File libSystemDir) throws IOException {
        if (libSystemDir.exists()) {
            String[] jarFileNames = libSystemDir.list();
            for (String jarFileName : jarFileNames) {
                ByteArrayOutputStream baos = getOutputStream(libSystemDir, jarFileName);
                cdf.uploadLibSystemJar(jarFileName, baos.toByteArray());
            }
        }
    }

    private void readExtLibs(File libExtDirFile) throws IOException {
        if (libExtDirFile.exists()) {
            String[] jarFileNames = libExtDirFile.list();
            for (String jarFileName : jarFileNames) {
                ByteArrayOutputStream outputStream = getOutputStream(libExtDirFile, jarFileName);
                cdf.uploadLibExtJar(jarFileName, outputStream.toByteArray());
            }
        }
    }

    /**
     * Reads the whole file into a new in-memory buffer and returns it, closing the input in
     * finally even when the read fails; closing a ByteArrayOutputStream has no effect, so callers
     * can still call toByteArray on it.
     */
    private ByteArrayOutputStream getOutputStream(File libDir, String jarFileName) throws IOException {
        File jarFile = new File(libDir, jarFileName);
        FileInputStream fis = new FileInputStream(jarFile);
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        try {
            IBISPluginStreamUtils.readStream(fis, outputStream);
        } finally {
            IOUtils.closeQuietly(fis);
            IBISPluginStreamUtils.close(outputStream);
        }
        return outputStream;
    }

    private void deleteExtLibs() {
        Set<String> fileNames = cdf.getLibExtJarFileNames();
        for (String jarFileName : fileNames) {
            cdf.removeLibExtJar(jarFileName);
        }
    }

    private void deleteSystemLibs() {
        Set<String> fileNames = cdf.getLibSystemJarFileNames();
        for (String jarFileName : fileNames) {
            cdf.removeLibSystemJar(jarFileName);
        }
    }

    /**
     * The two kinds are handled independently, each only when its flag in the recovery settings is
     * set; an IOException from the ext pass stops the method before the system pass.
     */
    public void restoreLibs() throws IOException {
        if (context.isDoLibExtLibsRestore()) {
            restoreExtLibs();
        }

        if (context.isDoLibSystemLibsRestore()) {
            restoreSystemLibs();
        }

    }

    /**
     * The ext folder is pruned before the system folder, so a failed delete in the ext folder
     * throws and leaves the system folder untouched.
     */
    public void removeAlreadyExistingLibs() throws IOException, VelnonexException {
        removeFromExtLib();
        removeFromSystemLib();
    }

    private void removeFromExtLib() throws VelnonexException {
        File libExtDir = new File(backupLibDir, LibraryFileConstants.EXT_DIR_NAME);
        Set<String> backupLibExtFileNames = getLibFileNames(libExtDir);
        Set<String> cacheLibExtFileNames = cdf.getLibExtJarFileNames();

        // Only names present in both the backup folder and the facade are deleted; for example, a
        // backup with a.jar and b.jar against a facade with b.jar deletes only b.jar from the
        // backup.
        for (String extJarFileName : backupLibExtFileNames) {
            if (cacheLibExtFileNames.contains(extJarFileName)) {
                File fileToBeRemoved = new File(libExtDir, extJarFileName);
                boolean success = fileToBeRemoved.delete();
                if (success) {
                    Tracer.info("- removing external lib from backup: " + fileToBeRemoved.getAbsolutePath());
                } else {
                    throw new VelnonexException("cannot delete file \"" + fileToBeRemoved.getAbsolutePath() + "\".");
                }
            }
        }

    }

    private void removeFromSystemLib() throws VelnonexException {
        File libSystemDir = new File(backupLibDir, LibraryFileConstants.SYSTEM_DIR_NAME);
        Set<String> backupLibSystemFileNames = getLibFileNames(libSystemDir);
        Set<String> cacheLibSystemFileNames = cdf.getLibSystemJarFileNames();

        for (String systemJarFileName : backupLibSystemFileNames) {
            if (cacheLibSystemFileNames.contains(systemJarFileName)) {
                File fileToBeRemoved = new File(libSystemDir, systemJarFileName);
                boolean success = fileToBeRemoved.delete();
                if (success) {
                    Tracer.info("- removing system lib from backup: " + systemJarFileName);
                } else {
                    throw new VelnonexException("cannot delete file \"" + fileToBeRemoved + "\".");
                }
            }
        }
    }

    /**
     * Returns the folder's entry names as a set, or an empty set when the folder cannot be read,
     * as when it does not exist.
     */
    private Set<String> getLibFileNames(File libSubDir) {
        List<String> fileNames = new ArrayList<String>();
        if (libSubDir.canRead()) {
            fileNames = Arrays.asList(libSubDir.list());
        }
        return new HashSet<String>(fileNames);
    }

}
