/*
 * Writes the configuration part of a backup into <packDir>/conf. writeConfig calls a fixed chain
 * of writers, each taking data from the configuration facade, the EDI facade or the live
 * <ibisRoot>/conf directory and producing one file or subdirectory in the pack. Each writer
 * catches its own failure, logs it and then either rethrows it when ArchiveSettings asks to fail
 * on error, or appends a message to ArchiveSettings and lets the chain continue. Two
 * FilenameFilter constants keep deploy, edi and portal out of the generic directory copy and
 * filter the separate copy of deploy content.
 */
package com.velnonex.ibis.server.backup.config;

import com.velnonex.ibis.configuration.utils.FileUtil;
import com.velnonex.ibis.plugins.utils.IBISPluginStreamUtils;
import com.velnonex.ibis.server.IBISPluginEngine;
import com.velnonex.ibis.server.backup.ArchiveSettings;
import com.velnonex.ibis.server.backup.IBISBackup;
import com.velnonex.ibis.server.backup.edi.EdiBackup;
import com.velnonex.ibis.server.data.PasswordManagerData;
import com.velnonex.ibis.server.data.PluginData;
import com.velnonex.ibis.server.data.Profile;
import com.velnonex.ibis.server.datafacade.ConfigurationDataFacade;
import com.velnonex.ibis.server.datafacade.EDIDataFacade;
import com.velnonex.ibis.server.io.IOFileUtils;
import com.velnonex.ibis.server.log.Migration;
import com.velnonex.ibis.server.utils.IBISPasswordManagerUtils;
import com.velnonex.ibis.utils.AbstractProfileEngine;
import com.velnonex.ibis.utils.IBISFileHandler;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.io.FileUtils;

/**
 * @see IBISPluginEngine
 */
public class ConfigWriter {

    private static final IBISTracer Tracer = IBISTracer.getTracer(Migration.class);
    /**
     * Holds lowercase names only, because EXCLUDE_DIRS lowercases each candidate before the
     * lookup; it is filled once in the static block below.
     */
    private static List<String> EXCLUDED_DIR_NAMES = new ArrayList<>();
    private final File packDirFile;
    private final ConfigurationDataFacade cdf;
    private final File configDir;
    private final EDIDataFacade ediDataFacade;
    private final ArchiveSettings archiveSettings;

    static {
        EXCLUDED_DIR_NAMES.add("deploy");
        EXCLUDED_DIR_NAMES.add("edi");
        EXCLUDED_DIR_NAMES.add("portal");
    }

    public ConfigWriter(File packDirFile, ConfigurationDataFacade cdf, EDIDataFacade ediDataFacade, ArchiveSettings archiveSettings) throws IOException {
        this.packDirFile = packDirFile;
        this.cdf = cdf;
        this.ediDataFacade = ediDataFacade;
        // Every writer targets this directory, so mkdirsWithCheck is called on it here, before any
        // writer runs.
        this.configDir = new File(packDirFile, "conf");
        this.archiveSettings = archiveSettings;
        IOFileUtils.mkdirsWithCheck(this.configDir);
    }

    public void writeConfig() throws IOException, VelnonexException {

        // With fail-on-error off, a failing step only adds a message and the following steps still
        // run; with it on, the first exception thrown ends the chain and later files are not
        // written.
        writeIbisConfig();
        writePasswordManagerDetails();
        writeLogsDbConfig();
        writeLicense();
        writePlugins();
        writeUserAndProcessProfiles();
        writeToolProfiles();
        writeApplicationProfiles();
        writeEdiFiles();
        writeRepositoryConfig();

        writeNonCacheConfig();
    }

    private void writeEdiFiles() throws VelnonexException {
        // EDI backup is optional: without an EDI facade this step is skipped and no EDI files are
        // written.
        if (ediDataFacade != null) {
            new EdiBackup(ediDataFacade, this.archiveSettings).backup(this.configDir);
        }
    }

    private void writeLicense() throws VelnonexException, IOException {
        Tracer.info("Writing license files to backup file");
        InputStream licenseInputStream = cdf.getLicenseInputStream();
        // license.xml is one of the names ConfigRestore leaves out when it moves conf content
        // back.
        File licenseFile = new File(configDir, "license.xml");
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(licenseFile);
            IBISPluginStreamUtils.readStream(licenseInputStream, fos);
        } catch (Exception e) {
            Tracer.error("Error while writing license files to backup file. Exception was: ", e);
            // Whether a failure aborts the backup is decided by ArchiveSettings for each call; in
            // the lenient case the exception text is collected there instead of being thrown.
            if (this.archiveSettings.isFailOnError()) {
                throw e;
            }
            this.archiveSettings.appendErrorMessage("Error while writing license files to backup file. Exception was:  " + e.getMessage());
        } finally {
            // Both streams are closed here whatever happened, including the facade stream when
            // opening the output file failed.
            IBISPluginStreamUtils.close(licenseInputStream);
            IBISPluginStreamUtils.close(fos);
        }
    }

    /**
     * Backups of the ibis properties (mainly ibis configuration) which are etablished by <code>IBISPropertyHandler</code> base class.
     *
     * @throws IOException
     */
    private void writeIbisConfig() throws IOException {
        Tracer.info("Writing Ibis config to backup file");
        IBISPropertyHandler ph = cdf.getAllProperties();
        File ibisConfigXmlFile = new File(configDir, "ibis_config.xml");
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(ibisConfigXmlFile);
            // All properties from the facade are serialized as one XML document in
            // conf/ibis_config.xml.
            ph.writeAsXml(fos);
        } catch (Exception e) {
            Tracer.error("Error while writing Ibis config to backup file. Exception was: ", e);
            if (this.archiveSettings.isFailOnError()) {
                throw e;
            }
            this.archiveSettings.appendErrorMessage("Error while writing Ibis config to backup file. Exception was:  " + e.getMessage());
        } finally {
            IBISPluginStreamUtils.close(fos);
        }
    }

    public void writePasswordManagerDetails() throws IOException, VelnonexException {

        Tracer.info("Writing Password manager details to backup file");

        Collection<PasswordManagerData> passwordManagerList = this.cdf.getPasswordManagerList();
        File ibisPasswordManagerXmlFile = new File(configDir, "password_manager.xml");

        // try-with-resources closes the output stream before the catch block runs, so a partly
        // written password_manager.xml is already closed when the error is logged.
        try (FileOutputStream fos = new FileOutputStream(ibisPasswordManagerXmlFile)) {

            IBISPasswordManagerUtils.writePasswordManagerLists(passwordManagerList, fos);

        } catch (Exception e) {
            Tracer.error("Error while writing Password manager details to backup file. Exception was: ", e);
            if (this.archiveSettings.isFailOnError()) {
                throw e;
            }
            this.archiveSettings.appendErrorMessage("Error while writing Password manager details to backup file. Exception was:  " + e.getMessage());
        }
    }

    /**
     * Backups of the logs data base config:
     * <b>logsDBConfig.xml</b> located in $ibisroot/conf
     */
    public void writeLogsDbConfig() {
        Tracer.info("Writing Logs DB config to backup file");
        // Unlike most writers, this one and writeRepositoryConfig copy a file from the live
        // installation's conf directory instead of reading the facade.
        File rootConfDirFile = new File(IBISBackup.getIBISRoot(), "conf");

        File rootLogsDbConfigFile = new File(rootConfDirFile, "logsDBConfig.xml");
        File packLogsDbConfigFile = new File(this.configDir, "logsDBConfig.xml");
        try {
            FileUtil.copyFile(rootLogsDbConfigFile, packLogsDbConfigFile);
        } catch (Exception e) {
            Tracer.error("Error while finding and writing Logs DB config. Exception was: ", e);
            if (this.archiveSettings.isFailOnError()) {
                throw e;
            }
            this.archiveSettings.appendErrorMessage("Error while finding and writing Logs DB config. Exception was:  " + e.getMessage());
        }
    }

    /**
     * Backups of the <b>repository.xml</b> located in $ibisroot/conf
     */
    private void writeRepositoryConfig() {
        Tracer.info("Writing Repository config to backup file");
        File rootConfDirFile = new File(IBISBackup.getIBISRoot(), "conf");

        File rootRepoConfigFile = new File(rootConfDirFile, "repository.xml");
        // Kept under the same name as in the live conf; repository.xml is another name
        // ConfigRestore skips when moving conf content.
        File packRepoConfigFile = new File(this.configDir, "repository.xml");
        try {
            FileUtil.copyFile(rootRepoConfigFile, packRepoConfigFile);
        } catch (Exception e) {
            Tracer.error("Error while writing Repository config to backup file. Exception was: ", e);
            if (this.archiveSettings.isFailOnError()) {
                throw e;
            }
            this.archiveSettings.appendErrorMessage("Error while writing Repository config to backup file. Exception was: " + e.getMessage());
        }
    }

    private void writePlugins() throws IOException {
        // write all installed plugins as XML file into the config dir
        Tracer.info("Writing Plugins to backup file");
        Collection<PluginData> pds = cdf.getPluginDataList();
        try {
            // The canonical path of the pack conf directory is passed, so an IOException from
            // getCanonicalPath is handled by the same catch as the plugin write.
            IBISPluginEngine.writePluginsAsXMLFile(this.configDir.getCanonicalPath(), pds);
        } catch (Exception e) {
            Tracer.error("Error while writing Plugins to backup file. Exception was: ", e);
            if (this.archiveSettings.isFailOnError()) {
                throw e;
            }
            this.archiveSettings.appendErrorMessage("Error while writing Plugins to backup file. Exception was: " + e.getMessage());
        }
    }

    /**
     * Backups of the profile xml-file created from user and process profiles based on <code>AbstractProfileEngine</code>.
     *
     * @throws FileNotFoundException
     */
    private void writeUserAndProcessProfiles() throws FileNotFoundException, VelnonexException {
        Tracer.info("Starting writing User and Process profiles to backup file");
        // User and process profiles are merged into one list so that both kinds land in a single
        // profile.xml.
        Collection<Profile> allProfiles = new ArrayList<>();
        allProfiles.addAll(cdf.getUserProfiles());
        allProfiles.addAll(cdf.getProcessProfiles());
        File profileFile = new File(this.configDir, "profile.xml");
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(profileFile);
            AbstractProfileEngine.writeProfiles(allProfiles, fos);
        } catch (Exception e) {
            Tracer.error("Error while writing User and Process profiles to backup file. Exception was: ", e);
            if (this.archiveSettings.isFailOnError()) {
                throw e;
            }
            this.archiveSettings.appendErrorMessage("Error while writing User and Process profiles to backup file. Exception was:  " + e.getMessage());

        } finally {
            IBISPluginStreamUtils.close(fos);
        }
    }

    /**
     * Backups the <b>Tool profiles</b>
     */
    protected void writeToolProfiles() throws IOException {
        Tracer.info("Starting writing Tool profiles to backup file");
        String toolProfilesAsString = cdf.getToolProfiles();
        File profileFile = new File(this.configDir, "tool_profiles.xml");
        try {
            // The tool profiles string is stored as UTF-8 bytes in conf/tool_profiles.xml.
            IBISFileHandler.writeBytesToFile(profileFile.getPath(), StringUtil.getBytesUTF8(toolProfilesAsString));
        } catch (Exception e1) {
            Tracer.error("Error while writing Tool profiles to backup file. Exception was: ", e1);
            if (this.archiveSettings.isFailOnError()) {
                throw e1;
            }
            this.archiveSettings.appendErrorMessage("Error while writing Tool profiles to backup file. Exception was: " + e1.getMessage());
        }
    }

    /**
     * Backups of the <b>Application profiles</b>, one file per profile in the directory "app".
     */
    protected void writeApplicationProfiles() throws IOException {
        Tracer.info("Starting writing Application profiles to backup file");
        File applicationProfileDir = new File(this.configDir, "app");
        // One try covers the directory creation and the whole loop, so an error on one profile
        // also skips every profile after it.
        try {
            IOFileUtils.mkdirsWithCheck(applicationProfileDir);
            for (String profileName : cdf.getApplicationProfileNames()) {
                // Each profile name is used as the file name inside conf/app, e.g. profile X
                // becomes conf/app/X.
                File profileFile = new File(applicationProfileDir, profileName);
                String applicationProfileAsString = cdf.getApplicationProfile(profileName);
                IBISFileHandler.writeBytesToFile(profileFile.getPath(), StringUtil.getBytesUTF8(applicationProfileAsString));
            }
        } catch (Exception e) {
            Tracer.error("Error while writing Application profiles to backup file. Exception was: ", e);
            if (this.archiveSettings.isFailOnError()) {
                throw e;

            }
            this.archiveSettings.appendErrorMessage("Error while writing Application profiles to backup file. Exception was: " + e.getMessage());
        }

    }

    public static final FilenameFilter EXCLUDE_DEPLOY_JAR_RESTORED_FILES = new FilenameFilter() {

        @Override
        public boolean accept(File dir, String name) {
            // Lowercasing makes the match case-insensitive, e.g. Gateway.JAR.restored is rejected
            // while gateway.jar is accepted.
            return !name.toLowerCase().endsWith(".jar.restored");
        }
    };

    public static final FilenameFilter EXCLUDE_DIRS = new FilenameFilter() {

        @Override
        public boolean accept(File dir, String name) {
            // An entry is rejected only when it is both a directory and in the excluded list: a
            // directory named Deploy is rejected, but a plain file named edi or a directory named
            // app passes.
            boolean isDir = new File(dir, name).isDirectory();
            boolean isExcludedDir = EXCLUDED_DIR_NAMES.contains(name.toLowerCase());
            return !isExcludedDir || !isDir;
        }
    };

    /**
     * Backups of all directories located in $ibisroot/conf except <b>deploy</b>, <b>edi</b> and <b>portal</b>.<br>
     *
     * <b>Note:</b>The jars of the <b>deploy</b> directory are backed up separately.
     *
     * @throws IOException
     * @see #backupDeployJars(File)
     */
    protected void writeNonCacheConfig() throws IOException {
        Tracer.info("Starting writing NonCache Config to backup file");
        File rootConfDirFile = new File(IBISBackup.getIBISRoot(), "conf");
        File packConfDirFile = new File(this.packDirFile, "conf");

        // Listing with EXCLUDE_DIRS already drops deploy, edi and portal; the isDirectory check
        // below then skips plain files, so only the remaining subdirectories are copied.
        String[] confFileNames = rootConfDirFile.list(EXCLUDE_DIRS);

        try {
            for (String confFileName : confFileNames) {
                File confFile = new File(rootConfDirFile, confFileName);
                if (confFile.isDirectory()) {
                    File packConfSubDirFile = new File(packConfDirFile, confFileName);
                    FileUtils.copyDirectory(confFile, packConfSubDirFile);
                }
            }

            // deploy jars
            backupDeployJars(this.packDirFile);
        } catch (Exception e) {
            Tracer.error("Error while writing NonCache Config to backup file. Exception was: ", e);
            if (this.archiveSettings.isFailOnError()) {
                throw e;
            }
            this.archiveSettings.appendErrorMessage("Error while writing NonCache Config to backup file. Exception was: " + e.getMessage());
        }

    }

    /**
     * Backups of the files and directories in $ibisroot/conf/deploy, skipping files ending with ".jar.restored".
     *
     * @param packDirFile
     * @throws IOException
     */
    protected void backupDeployJars(File packDirFile) throws IOException {
        Tracer.info("Starting backup of Deploy Jars");
        File rootDeployDirFile = new File(IBISBackup.getIBISRoot(), "conf" + File.separator + "deploy");
        File packDeployDirFile = new File(packDirFile, "conf" + File.separator + "deploy");
        // A missing deploy directory is only logged as a warning and is not treated as an error.
        if (!rootDeployDirFile.exists()) {
            Tracer.warn("Missing directory=" + rootDeployDirFile.getAbsolutePath());
            return;
        }
        if (Tracer.isDebugEnabled()) {
            Tracer.debug("Backup ibis deploy jars in directory=" + rootDeployDirFile.getAbsolutePath());
        }
        String[] deployJars = rootDeployDirFile.list(EXCLUDE_DEPLOY_JAR_RESTORED_FILES);
        for (String deployJarFileName : deployJars) {
            File rootJarFile = new File(rootDeployDirFile, deployJarFileName);
            File packJarFile = new File(packDeployDirFile, deployJarFileName);
            if (rootJarFile.isDirectory()) {
                // The true argument keeps the original file dates on the copies; subdirectories of
                // deploy are copied whole, with no .jar.restored filter applied inside them.
                FileUtils.copyDirectory(rootJarFile, packJarFile, true);
            } else {
                FileUtils.copyFile(rootJarFile, packJarFile, true);
            }
        }

    }

}
