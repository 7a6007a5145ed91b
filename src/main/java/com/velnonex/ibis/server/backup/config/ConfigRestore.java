/*
 * Restores server configuration from an unpacked backup. The constructor requires a conf directory
 * under the backup temp dir. restoreConfig first removes the stored properties and application
 * profiles through the configuration data facade and lets ConfigReader load the backed-up
 * configuration. It then moves the remaining conf content into the live conf directory under the
 * IBIS root, skipping the file names the reader returned plus fixed skip lists, which are longer
 * when migrating. restoreAS4Config handles the as4 subdirectory separately, because restoreConfig
 * always leaves it out.
 */
package com.velnonex.ibis.server.backup.config;

import com.velnonex.ibis.server.backup.RecoverySettings;
import com.velnonex.ibis.server.backup.utils.file.SpecificFileOperations;
import com.velnonex.ibis.server.datafacade.ConfigurationDataFacade;
import com.velnonex.ibis.server.datafacade.DataFacade;
import com.velnonex.ibis.server.log.Migration;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.property.type.IBISProperty;

import java.io.File;
import java.io.IOException;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class ConfigRestore {

    private static final IBISTracer Tracer = IBISTracer.getTracer(Migration.class);

    /**
     * Points at <backupTmpDir>/conf; both restore methods read from this directory.
     */
    private final File backupConfigDir;
    private final RecoverySettings context;
    private final ConfigReader configReader;
    private final DataFacade dataFacade;

    public ConfigRestore(RecoverySettings ctx, DataFacade df, File backupTmpDir) throws IOException {
        this.context = ctx;
        this.dataFacade = df;

        this.backupConfigDir = new File(backupTmpDir, "conf");
        // Fails early with IOException, so nothing is deleted or moved when the backup has no conf
        // directory; the reader is only built after this check passes.
        if (!this.backupConfigDir.exists()) {
            String message = "Missing conf directory=" + this.backupConfigDir.getAbsolutePath();
            Tracer.error(message);
            throw new IOException(message);
        }
        this.configReader = new ConfigReader(ctx, df, backupTmpDir);
    }

    public void restoreConfig() throws VelnonexException, IOException {

        // Must run before the skip lists are built because it wipes and reloads the stored
        // configuration. The returned set must be mutable, since fixed names are added to it
        // below.
        Set<String> omittedFileNames = restoreConfigFacade();
        Set<String> omittedDirNames = new HashSet<>();

        omittedFileNames.add("license.xml");
        omittedFileNames.add("license.xml.imported");
        omittedFileNames.add("ibis.xml");
        omittedFileNames.add("logsDBConfig.xml");
        omittedFileNames.add("tasksDBConfig.xml");
        omittedFileNames.add("repository.xml");
        omittedDirNames.add("autoimport");
        omittedDirNames.add("deploy");
        omittedDirNames.add("portal");
        omittedDirNames.add("remote_connector");
        omittedDirNames.add("documentation");
        omittedDirNames.add("bin");
        omittedDirNames.add("clustermanager");
        omittedDirNames.add("as4");

        // During migration more entries stay behind, e.g. profile.xml.bak and the edi, report and
        // tables directories, while a plain restore moves them.
        if (context.isDoMigration()) {
            omittedFileNames.add("profile.xml.bak");
            omittedFileNames.add("plugin.xml.bak");
            omittedDirNames.add("edi");
            omittedDirNames.add("flatfile");
            omittedDirNames.add("form");
            omittedDirNames.add("images");
            omittedDirNames.add("log");
            omittedDirNames.add("report");
            omittedDirNames.add("rosettanet");
            omittedDirNames.add("tables");
        }

        restoreConfigDir(omittedFileNames, omittedDirNames);
    }

    private void restoreConfigDir(Set<String> omittedFileNames, Set<String> omittedDirNames) throws VelnonexException {
        // The destination is always <ibisRoot>/conf, and both omitted sets are handed on to
        // moveDirectoryContent as the directory and file names to leave out.
        File destinationConfigDir = new File(context.getIbisRootPath(), "conf");
        SpecificFileOperations.moveDirectoryContent(backupConfigDir, destinationConfigDir, omittedDirNames, omittedFileNames);
    }

    // Restores the as4 config dir as <source>/conf/as4 --> <destination>/conf/as4
    public void restoreAS4Config() throws VelnonexException {

        Set<String> omittedFileNames = new HashSet<>();
        // An immutable empty set is enough because no directory is skipped here; adding to it
        // would throw UnsupportedOperationException.
        Set<String> omittedDirNames = Collections.emptySet();

        omittedFileNames.add("as4-gateway.xml");
        omittedFileNames.add("log4j.xml");
        omittedFileNames.add("log4j2.properties");

        Tracer.warn("Keeping older log4j.xml file for reference while migration/restore ");
        Tracer.warn("Now on log4j.xml file should be replaced with equivalent: log4j2.properties");

        File destinationAS4ConfigDir = Paths.get(this.context.getIbisRootPath(), "conf", "as4").toFile();
        File sourceAS4ConfigDir = Paths.get(this.backupConfigDir.getPath(), "as4").toFile();

        // When the installation has no conf/as4 directory nothing is moved and no error is raised.
        if (destinationAS4ConfigDir.exists())
            SpecificFileOperations.moveDirectoryContent(
                    sourceAS4ConfigDir,
                    destinationAS4ConfigDir,
                    omittedDirNames,
                    omittedFileNames);
    }

    protected Set<String> restoreConfigFacade() throws VelnonexException, IOException {

        // Clearing runs first so that properties and application profiles of the current
        // installation do not mix with those read from the backup.
        deleteConfig(this.dataFacade.getConfigurationDataFacade());

        return configReader.readConfig();
    }

    private void deleteConfig(ConfigurationDataFacade cdf) {
        // clear old properties
        IBISProperty[] oldProps = cdf.getAllProperties().getPropertyArray();
        for (IBISProperty oldProp : oldProps) {
            String oldPropName = oldProp.getName();
            // Matching ignores case, so a property named portalserver also survives; every other
            // property is removed.
            if (oldPropName.equalsIgnoreCase("PortalServer") || oldPropName.equalsIgnoreCase("ProcessUserServer")) {
                Tracer.debug("Keeping Source property while migration : " + oldPropName);
            } else {
                cdf.removeProperty(oldPropName);
            }
        }
        // clear old application profiles
        for (String appProfileName : cdf.getApplicationProfileNames()) {
            cdf.removeApplicationProfile(appProfileName);
        }

    }

}
