package com.velnonex.ibis.server.backup;

import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;

import de.schlichtherle.truezip.zip.ZipEntry;
import de.schlichtherle.truezip.zip.ZipFile;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

/**
 * Backup file information object gathers information about a backup file.
 */
public class BackupFileInformation {

    private static final IBISTracer Tracer = IBISTracer.getTracer(BackupFileInformation.class);

    private final File backupZipFile;
    private String pathName;

    /**
     * Both sets are replaced by unmodifiable sets during construction. A failed parse makes the
     * constructor throw, so no half-built instance exists.
     */
    private Set<String> userDirs = new HashSet<String>();
    private Set<String> backupDirs;
    private boolean isSystemBackup = false;
    /**
     * operationId and sourceVersion stay null when the archive has no root-level
     * archive.properties or lacks the key.
     */
    private String operationId;
    private String sourceVersion;


    /**
     * Creates a new instance of {@link BackupFileInformation}
     *
     * @param backupZipFile the backup file object.
     * @throws IOException     an exception occurred while reading the backup file.
     * @throws VelnonexException declared for callers.
     */
    public BackupFileInformation(File backupZipFile) throws IOException, VelnonexException {
        this.backupZipFile = backupZipFile;

        // The zip is read once here. Every getter after that returns these cached results.
        parseBackupFile();
    }

    /**
     * Reads the entries of the backup file and collects its top level directories and archive properties.
     *
     * @throws IOException exception while reading the backup file.
     */
    private void parseBackupFile() throws IOException {
        this.pathName = this.backupZipFile.getCanonicalPath();
        Tracer.debug("parseBackupFile: fileName = " + this.pathName);

        Set<String> firstLevelDirs = new HashSet<String>();
        Set<String> firstLevelFiles = new HashSet<>();

        ZipFile in = null;
        try {
            in = new ZipFile(backupZipFile);

            final Enumeration<? extends ZipEntry> entries = in.entries();
            while (entries.hasMoreElements()) {
                final ZipEntry entry = entries.nextElement();

                final String entryName = entry.getName();
                // Only a root-level archive.properties is parsed, and it counts as neither a file
                // nor a directory.
                if ("archive.properties".equals(entryName)) {
                    final InputStream inputStream = in.getInputStream(entry);
                    parseArchiveProperties(inputStream);
                    inputStream.close();
                } else {
                    //System-level files and directories
                    if (entryName.contains("/")) {
                        // Only the first path segment is kept, e.g. "user1/flows/a.xml" adds
                        // "user1".
                        firstLevelDirs.add(entryName.substring(0, entryName.indexOf('/')));

                    } else {
                        //system backup may have none - directory entries
                        firstLevelFiles.add(entryName);
                    }
                }

                //detect system archive
                if ("conf/deploy/ibis_tools.jar".equals(entryName)) {
                    // The jar entry also lives under "conf", so it still counts as a top-level
                    // directory.
                    this.isSystemBackup = true;
                }
            }

            Set<String> userDirs = new HashSet<>();
            // A root-level user.xml marks a single-user archive for "admin". All directories are
            // then ignored for users.
            if (firstLevelFiles.contains("user.xml")) {
                userDirs.add("admin");
            } else {
                // Otherwise every top-level directory counts as a user, except the known system
                // and export directories removed below.
                userDirs.addAll(firstLevelDirs);
                userDirs.remove("__RepositoryExport");
                userDirs.remove("__MonitoringDBExport");
                userDirs.remove("__Timeouts");
                userDirs.remove("__lib");
                userDirs.remove("exportedUsers.txt");
                userDirs.remove("adminEntities.txt");
                userDirs.remove("log");
                userDirs.remove("conf");
                userDirs.remove("__AS4");
            }

            this.userDirs = Collections.unmodifiableSet(userDirs);
            this.backupDirs = Collections.unmodifiableSet(firstLevelDirs);

        } finally {
            // in is still null when opening the zip failed.
            if (null != in) {
                in.close();
            }
        }
    }

    /**
     * Parses properties for operationId and sourceVersion
     *
     * @param in the property stream.
     * @throws IOException exception while reading the property stream.
     */
    private void parseArchiveProperties(InputStream in) throws IOException {
        final Properties properties = new Properties();
        properties.load(in);

        this.operationId = properties.getProperty("operationId");
        this.sourceVersion = properties.getProperty("sourceVersion");
    }

    public Set<String> getToplevelUsers() throws IOException {
        return this.userDirs;
    }

    public Set<String> getToplevelDirs() throws IOException {
        return this.backupDirs;
    }

    public boolean isSystemBackup() {
        return this.isSystemBackup;
    }

    public String getPath() {
        return pathName;
    }


    public String getOperationId() {
        return operationId;
    }

    public String getSourceVersion() {
        return sourceVersion;
    }
}
