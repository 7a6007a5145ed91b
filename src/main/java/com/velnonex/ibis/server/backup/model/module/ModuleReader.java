/*
 * Loads one backed-up module of a user into the model data facade. read stamps the module with the
 * user's name and stores its properties and data. It then reads version.xml from the module's
 * lower-case-named subdirectory and, for each listed version, stores that version's properties and
 * data. When a version restriction is given, MigrationUtils selects the matching files before the
 * history is parsed. Missing per-version files fall back to defaults, and problems are appended as
 * HTML fragments to a shared static report and written to the tracer.
 */
package com.velnonex.ibis.server.backup.model.module;

import com.velnonex.ibis.plugins.utils.IBISPluginStreamUtils;
import com.velnonex.ibis.server.backup.model.utils.MigrationUtils;
import com.velnonex.ibis.server.data.GlobalModuleData;
import com.velnonex.ibis.server.data.ModuleVersionData;
import com.velnonex.ibis.server.data.Version;
import com.velnonex.ibis.server.data.VersionHistory;
import com.velnonex.ibis.server.datafacade.DataFacade;
import com.velnonex.ibis.server.datafacade.ModelDataFacade;
import com.velnonex.ibis.server.log.Migration;
import com.velnonex.ibis.server.migration.ModuleDataFileReader;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.IBISUserEntity;
import com.velnonex.ibis.utils.VelnonexException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;
import java.util.TreeMap;

public class ModuleReader {
  private static final IBISTracer Tracer = IBISTracer.getTracer(Migration.class);
  /**
   * Static and public, so HTML messages from every ModuleReader in the process go into one buffer;
   * this class only ever appends to it.
   */
  public static StringBuilder moduleReaderReport = new StringBuilder();
  private final IBISUserEntity userEntity;
  private final DataFacade df;
  private final File moduleDir;
  private final ModuleDataFileReader moduleDataFileReader;

  /**
   * Package-private; ModuleRestore creates these readers and passes in the reader it already used
   * to load the module list.
   */
  ModuleReader(IBISUserEntity userEntity, File moduleDir, DataFacade df,
      ModuleDataFileReader moduleDataFileReader) {
    this.userEntity = userEntity;
    this.moduleDir = moduleDir;
    this.df = df;
    this.moduleDataFileReader = moduleDataFileReader;
  }

  public void read(GlobalModuleData moduleData, int versionNumberToRestrict)
      throws VelnonexException, IOException {
    ModelDataFacade mdf = this.df.getModelDataFacade();
    // The owner is set to the user being restored, whatever user name the module data carried
    // before.
    moduleData.setUser(this.userEntity.getUserName());
    File moduleNameDir =
        new File(this.moduleDir, moduleData.getModuleNameObject().getNameLowerCase());

    // retrieve belonging properties
    IBISPropertyHandler moduleProperties =
        this.moduleDataFileReader.readModuleProperties(moduleData, true);
    // Module-level properties and data are stored before any version, so they are set even when
    // version.xml turns out to be missing.
    mdf.setModuleProperties(moduleData.getModuleNameObject(), moduleProperties);
    mdf.setModuleData(moduleData);

    readModuleVersions(moduleData, mdf, moduleNameDir, versionNumberToRestrict);

  }

  private void readModuleVersions(GlobalModuleData moduleData, ModelDataFacade mdf,
      File moduleNameDir, int versionNumberToRestrict) throws IOException, VelnonexException {
    // map of versions to restrict (we use a TreeMap - sorted keys!)
    TreeMap<Integer, String> fileWithRestrictedVersions = null;
    // -1 means all versions are restored, otherwise the versions are restricted
    if (versionNumberToRestrict != -1) {
      // The helper works from the files in the module's directory for the given restriction; its
      // result is used as a TreeMap with Integer keys, which keeps the versions sorted.
      fileWithRestrictedVersions =
          (TreeMap<Integer, String>) MigrationUtils.getFileWithRestrictedVersions(
              versionNumberToRestrict, moduleNameDir);
    }

    File versionXmlFile = new File(moduleNameDir, "version.xml");
    // A missing version.xml is reported and logged but not thrown, so the caller's loop goes on
    // with the other modules.
    if (versionXmlFile.exists()) {
      try (FileInputStream fis = new FileInputStream(versionXmlFile)) {

        // in case we have to restore all versions - we will get null in the fileWithRestrictedVersions
        VersionHistory vh =
            VersionHistory.read(fis, versionNumberToRestrict, fileWithRestrictedVersions);

        // The history is stored first; the loop below then stores properties and data for exactly
        // the versions it lists.
        mdf.setModuleVersionHistory(moduleData.getModuleNameObject(), vh);

        List<Version> versions = vh.getVersions();
        try {
          for (Version version : versions) {
            // set the properties file
            File versionPropsFile = getPropertiesForVersionFile(moduleData, moduleNameDir, version);
            IBISPropertyHandler moduleVersionProperties =
                readModulePropertiesVersion(versionPropsFile);
            this.df.getModelDataFacade().setModulePropertiesForVersion(
                moduleData.getModuleNameObject(), moduleVersionProperties, version.getVersion());

            // read the ModuleData
            ModuleVersionData moduleVersionData =
                readModuleDataVersion(moduleData, moduleNameDir, version);
            // Each version's data comes from readModuleDataVersion, which substitutes a default
            // ModuleVersionData when the file is missing or unreadable, or when it parses to null.
            this.df.getModelDataFacade().setModuleDataForVersion(moduleVersionData);

          }
        } catch (NumberFormatException ex) {
          // A NumberFormatException from a version entry aborts this module's restore with an
          // VelnonexException naming the file.
          moduleReaderReport.append(""
              + "<p><b><font color=#FF0000>ERROR :</font></b>"
              + "Invalid last version in version history file=" + versionXmlFile.getAbsolutePath());
          Tracer.error("Invalid last version in version history file="
              + versionXmlFile.getAbsolutePath());
          throw new VelnonexException("RestoreInvalidLastModuleVersion", ex,
              versionXmlFile.getAbsolutePath());
        }
      }
    } else {
      moduleReaderReport.append("" + "<p><b><font color=#FF0000>ERROR :</font></b>"
          + "Missing version history file for module=" + moduleData.getModuleNameObject().getName()
          + ", file=" + versionXmlFile.getAbsolutePath() + "</p>");
      Tracer.error("Missing version history file for module="
          + moduleData.getModuleNameObject().getName() + ", file=" + versionXmlFile.getAbsolutePath());
    }
  }

  private ModuleVersionData readModuleDataVersion(GlobalModuleData moduleData, File moduleNameDir,
      Version version) throws IOException {
    // Example: for version 4 the path is moduleNameDir/version_data.xml.@@@.4.
    File versionDataFile =
        new File(moduleNameDir, "version_data.xml.@@@." + version.getVersion());

    // canRead is false both for a missing file and for one without read permission; both take the
    // default path below.
    if (versionDataFile.canRead()) {
      // file found so extract the moduleData for this version
      ModuleVersionData moduleVersionDataFromFile = readFromFile(versionDataFile);
      if (moduleVersionDataFromFile == null) {
        String moduleName = moduleData.getModuleNameObject().getName();
        moduleReaderReport.append(""
            + "<p><b><font color=#F09809>WARNING: </font></b>"
            + "Missing version information in data file for module " + moduleName
            + " located at " + versionDataFile.getAbsolutePath() + "</p>");
        Tracer.warn("Missing version information in data file for module " + moduleName
            + " located at " + versionDataFile.getAbsolutePath());

        // The default is built from just the module and its version number, so the restore goes on
        // instead of failing.
        return createDefaultModuleData(moduleData, version);
      } else {
        return moduleVersionDataFromFile;
      }
    } else {
      // we write some error message - but allow the restore to continue
      String moduleName = moduleData.getModuleNameObject().getName();
      moduleReaderReport.append("" + "<p><b><font color=#F09809>WARNING: </font></b>"
          + "Missing data file for module " + moduleName + " located at "
          + versionDataFile.getAbsolutePath() + "</p>");
      Tracer.warn("Missing data file for module " + moduleName + " located at "
          + versionDataFile.getAbsolutePath());
      return createDefaultModuleData(moduleData, version);
    }
  }

  private ModuleVersionData createDefaultModuleData(GlobalModuleData moduleData, Version version) {
    return new ModuleVersionData(moduleData, version.getVersion());
  }

  private ModuleVersionData readFromFile(File versionDataFile) throws IOException {
    try (FileInputStream fis = new FileInputStream(versionDataFile)) {
      // The data is parsed for the restoring user's name; try-with-resources closes the stream
      // whether or not read throws.
      return ModuleVersionData.read(fis, this.userEntity.getUserName());
    }
  }

  private IBISPropertyHandler readModulePropertiesVersion(File versionPropsFile)
      throws FileNotFoundException {
    // A missing or unreadable properties file is not an error; a default handler is created for
    // that path instead.
    if (!versionPropsFile.canRead()) {
      return createDefaultPropertiesFile(versionPropsFile);
    }
    IBISPropertyHandler ph = new IBISPropertyHandler();
    FileInputStream fis = null;
    try {
      fis = new FileInputStream(versionPropsFile);
      // The stream is closed in the finally block even if read throws, and such errors pass on to
      // the caller.
      ph.read(fis);
    } finally {
      IBISPluginStreamUtils.close(fis);
    }
    return ph;
  }

  private IBISPropertyHandler createDefaultPropertiesFile(File missingPropertyFile) {
    IBISPropertyHandler ph = new IBISPropertyHandler();
    // The new, empty handler is bound to the missing path, and save is called on it before it is
    // returned.
    ph.setFile(missingPropertyFile);
    ph.save();
    return ph;
  }

  private File getPropertiesForVersionFile(GlobalModuleData mData, File moduleNameDir,
      Version version) {
    File versionPropsFile = null;
    // Example: for a module whose lower-case name is orders and version 2, a Report Generator
    // module uses version_data.xml.@@@.2 and any other plugin uses orders.xml.@@@.2.
    if (isReport(mData)) {
      versionPropsFile =
          new File(moduleNameDir, "version_data.xml.@@@." + version.getVersion());
    } else {
      versionPropsFile =
          new File(moduleNameDir, mData.getModuleNameObject().getNameLowerCase() + ".xml.@@@."
              + version.getVersion());
    }
    return versionPropsFile;
  }

  private boolean isReport(GlobalModuleData mData) {
    // Only an exact, case-sensitive match of the plugin name counts as a report module.
    return mData.getPluginName().equals("Report Generator");
  }
}
