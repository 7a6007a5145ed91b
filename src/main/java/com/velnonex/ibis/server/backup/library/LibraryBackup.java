/*
 * Copies the extension and system library jars held by the configuration data facade into a __lib
 * folder inside a backup pack directory, which has ext and system subfolders. writeExtensionLibs
 * creates the folders and then streams each named jar to a file through writeLibToDir. Any failure
 * is logged. It is rethrown only when the archive settings ask to fail on error; otherwise it is
 * appended to their error messages and the backup goes on.
 */
package com.velnonex.ibis.server.backup.library;

import com.velnonex.ibis.plugins.utils.IBISPluginStreamUtils;
import com.velnonex.ibis.server.backup.ArchiveSettings;
import com.velnonex.ibis.server.datafacade.ConfigurationDataFacade;
import com.velnonex.ibis.server.datafacade.DataFacade;
import com.velnonex.ibis.server.io.IOFileUtils;
import com.velnonex.ibis.server.log.Migration;
import com.velnonex.ibis.utils.IBISTracer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Set;

import org.apache.commons.io.IOUtils;

public class LibraryBackup {

    private static final IBISTracer Tracer = IBISTracer.getTracer(Migration.class);

    private DataFacade dataFacade;

    private final ArchiveSettings archiveSettings;

    public LibraryBackup(DataFacade dataFacade, ArchiveSettings archiveSettings) {
        this.dataFacade = dataFacade;
        this.archiveSettings = archiveSettings;
    }

    public void writeExtensionLibs(File packDirFile) throws IOException {
        if (Tracer.isDebugEnabled()) {
            Tracer.debug("Writing extension libs to pack directory...");
        }
        File libDirFile = new File(packDirFile, LibraryFileConstants.BACKUP_LIB_DIR_NAME);
        File libExtDirFile = new File(libDirFile, LibraryFileConstants.EXT_DIR_NAME);
        File libSystemDirFile = new File(libDirFile, LibraryFileConstants.SYSTEM_DIR_NAME);

        // The folders are created before any jar is written, so empty name sets still leave an
        // empty ext and system folder in the pack.
        try {
            IOFileUtils.mkdirsWithCheck(libDirFile);
            IOFileUtils.mkdirsWithCheck(libExtDirFile);
            IOFileUtils.mkdirsWithCheck(libSystemDirFile);
            ConfigurationDataFacade cdf = dataFacade.getConfigurationDataFacade();
            Set<String> libExtJarFileNames = cdf.getLibExtJarFileNames();
            for (String jarFileName : libExtJarFileNames) {
                InputStream is = cdf.getLibExtJarInputStream(jarFileName);
                writeLibToDir(libExtDirFile, jarFileName, is);
            }

            Set<String> libSystemJarFileNames = cdf.getLibSystemJarFileNames();
            for (String jarFileName : libSystemJarFileNames) {
                InputStream is = cdf.getLibSystemJarInputStream(jarFileName);
                writeLibToDir(libSystemDirFile, jarFileName, is);
            }
        } catch (Exception e) {
            Tracer.error("Error while backup of extension libs to pack directory. Exception was: ", e);
            if (archiveSettings.isFailOnError()) {
                // Rethrowing e here compiles under the throws IOException clause because the try
                // body throws only IOException or unchecked exceptions, so Java's precise rethrow
                // applies.
                throw e;
            }
            archiveSettings.appendErrorMessage("Error while backup of extension libs to pack directory. Exception was:  " + e.getMessage());
        }
    }

    /**
     * Closes both the given input stream and the file stream in every case, so the caller hands
     * over ownership of is; ext jars also pass through here despite the parameter name.
     */
    private void writeLibToDir(File libSystemDirFile, String jarFileName, InputStream is) throws IOException {
        FileOutputStream fos = null;
        try {
            File jarFile = new File(libSystemDirFile, jarFileName);
            fos = new FileOutputStream(jarFile);
            IBISPluginStreamUtils.readStream(is, fos);
        } finally {
            IOUtils.closeQuietly(is);
            IOUtils.closeQuietly(fos);
        }
    }

}
