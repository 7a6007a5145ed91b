/*
 * Restores all backed-up modules of one user. restoreAll reads the module list from the user's
 * directory and returns at once when it is empty. It needs a module subdirectory and reports and
 * returns if that is absent. For migrations it first converts the module files on disk, with an
 * extra pre-7.0 step, and only then lets one ModuleReader per module load them into the data
 * facade with the configured version restriction. Progress and errors are collected as HTML
 * fragments in a shared static report.
 */
package com.velnonex.ibis.server.backup.model.module;

import com.velnonex.ibis.common.version.IbisVersions;
import com.velnonex.ibis.server.backup.RecoverySettings;
import com.velnonex.ibis.server.backup.utils.filefilter.IncludeXmlFiles;
import com.velnonex.ibis.server.data.GlobalModuleData;
import com.velnonex.ibis.server.datafacade.DataFacade;
import com.velnonex.ibis.server.log.Migration;
import com.velnonex.ibis.server.migration.ModuleDataFileReader;
import com.velnonex.ibis.server.migration.XSLTConverterMigration;
import com.velnonex.ibis.server.workflow.ModelDataImporter;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.IBISUserEntity;
import com.velnonex.ibis.utils.VelnonexException;

import java.io.File;
import java.io.IOException;
import java.util.Map;

public class ModuleRestore {
  private static final IBISTracer Tracer = IBISTracer.getTracer(Migration.class);
  /**
   * Static and public, so every ModuleRestore in the process appends to the same buffer; nothing
   * in this class clears it.
   */
  public static StringBuilder moduleRestoreReport = new StringBuilder();
  private final RecoverySettings ctx;
  private final IBISUserEntity userEntity;
  private final File userEntityDir;
  private final DataFacade df;

  public ModuleRestore(RecoverySettings ctx, IBISUserEntity userEntity, File userEntityDir,
      DataFacade df) {
    this.ctx = ctx;
    this.userEntity = userEntity;
    this.userEntityDir = userEntityDir;
    this.df = df;
  }

  public void restoreAll() throws VelnonexException {
    ModuleDataFileReader moduleDataFileReader =
        new ModuleDataFileReader(userEntity, this.userEntityDir);
    Map<String, GlobalModuleData> moduleDataMap = moduleDataFileReader.readAllModules();
    // An empty map ends the restore before the module directory is checked, so a user without
    // modules adds no report entry.
    if (moduleDataMap.isEmpty()) {
      return;
    }

    try {
      String userEntityName = this.userEntity.getUserName();
      File moduleDir = new File(this.userEntityDir, ModuleFileConstants.MODULE_DIR_NAME);
      // A missing module directory is reported and logged but does not throw, so the caller
      // continues with the rest of the user's restore.
      if (!moduleDir.exists()) {
        moduleRestoreReport.append("" + "<p>Missing module " + "directory below user directory"
            + "&nbsp;&nbsp;&nbsp;<b>" + this.userEntityDir.getAbsolutePath() + "</b>" + "</p>");
        Tracer.error("Missing module directory below user directory="
            + this.userEntityDir.getAbsolutePath());
        return;
      }
      // The pre-7.0 step runs only for migrations whose source version is older than 7.0, ignoring
      // patch level. It must finish before the general conversion and the module reads below,
      // which work on files in the same directory.
      if (this.ctx.isDoMigration()
          && this.ctx.getSourceIbisVersion().isSmallerThanIgnoringPatchLevel(IbisVersions.IBIS_VERSION_70)) {
        try {
          migrateModuleDataFilesPre70To70(moduleDir, moduleDataMap);
          moduleRestoreReport.append("" + "<p>" + "Migrated module data" + "&nbsp;&nbsp;"
              + moduleDir + "</p>");
        } catch (IOException ex) {
          moduleRestoreReport
              .append("" + "<p><b><font color=#FF0000>ERROR :</font></b>"
                  + "Failed to migrate module data" + ex.getMessage() + "</p>");
          // The IOException is caught and wrapped here, so the outer handler does not add a second
          // report entry for it.
          throw new VelnonexException("Failed to migrate module data", ex);
        }
      }
      // This conversion runs for every migration, after the pre-7.0 step when that applied, and
      // any failure aborts the restore of all modules.
      if (this.ctx.isDoMigration()) {
        try {
          ModelDataImporter.convertOldProperty(moduleDir, moduleDataMap,
              ctx.getSourceIbisVersion());
          moduleRestoreReport.append("" + "<p>"
              + "Converted module data during migration"+ "&nbsp;&nbsp;"
              + moduleDir + "</p>");
        } catch (Exception ex) {
          moduleRestoreReport
              .append("" + "<b><font color=#FF0000>ERROR :</font></b>"
                  + "Failed to migrate module data "+ ex.getMessage() + "</p>");
          throw new VelnonexException("Failed to migrate module data ", ex);
        }
      }
      if (Tracer.isDebugEnabled()) {
        Tracer.debug("Storing " + moduleDataMap.size() + " modules into cache for user="
            + userEntityName);
      }

      // Reading starts only after all migration steps succeeded. Each module gets its own reader,
      // all sharing moduleDataFileReader and the restriction from the settings, where -1 means all
      // versions.
      for (GlobalModuleData mData : moduleDataMap.values()) {
        new ModuleReader(this.userEntity, moduleDir, this.df, moduleDataFileReader).read(mData,
            this.ctx.getVersionNumberToRestrict());
      }
    } catch (IOException ex) {
      // Reached by IOExceptions thrown while reading modules; they are reported and rethrown as
      // VelnonexException.
      moduleRestoreReport.append("" + "<p><b><font color=#FF0000>ERROR :</font></b>"
          + "Failed to migrate module data"+ ex.getMessage() + "</p>");
      throw new VelnonexException("Error in restore of module data", ex);
    }
  }

  private void migrateModuleDataFilesPre70To70(File moduleDir,
      Map<String, GlobalModuleData> moduleDataMap) throws IOException {

    if (Tracer.isDebugEnabled()) {
      Tracer.debug("Migrating module properties in user's '"
          + ModuleFileConstants.MODULE_DIR_NAME + "' directory=" + moduleDir.getAbsolutePath());
    }

    moduleRestoreReport.append("<p>Migrating module properties in user's '"
        + ModuleFileConstants.MODULE_DIR_NAME + "' directory=" + moduleDir.getAbsolutePath());

    // process XSLT modules
    ModelDataImporter.createPropertiesFileForOldXsltIfNeeded(moduleDir, moduleDataMap);

    // convert old CSV/XML adapter modules if needed
    ModelDataImporter.convertOldCsvXmlAdapterIfNeeded(moduleDir, moduleDataMap);

    // retrieve all module names
    String[] moduleFileNames = moduleDir.list(IncludeXmlFiles.INSTANCE);
    // File.list returns null when moduleDir is not a directory or cannot be read; that case only
    // produces a warning, and the XSLT conversion below still runs.
    if (moduleFileNames != null) {
      for (String moduleFileName : moduleFileNames) {
        File moduleFile = new File(moduleDir, moduleFileName);
        // Each XML file directly in the module directory is passed by canonical path, so any
        // relative parts of moduleDir are resolved first.
        ModelDataImporter.migratePropertyHandlerForImport(moduleFile.getCanonicalPath());

        moduleRestoreReport.append(""
            + "<p>" + " migrated module properties " + "&nbsp;&nbsp;&nbsp;"
            + this.userEntityDir.getAbsolutePath());
      }
    } else {
      moduleRestoreReport.append(""
          + "<p><b><font color=#F09809>WARNING: </font></b>"
          + "Failed to retrieve module XML files in directory"
          + moduleDir.getAbsolutePath());
      Tracer.warn("Failed to retrieve module XML files in directory="
          + moduleDir.getAbsolutePath());
    }

    // Failures in the stylesheet conversion are logged and reported but swallowed, so this method
    // still returns normally.
    try {
      Tracer.info("");

      moduleRestoreReport.append("<p><b>"
          + "Convert XSLT Stylesheet" + "</b></p>");
      Tracer.info("convert XSLT stylesheets...");

      XSLTConverterMigration migration = new XSLTConverterMigration(false, false);
      migration.migrateIbisRootDirectory(moduleDir);

    } catch (Exception e) {
      e.printStackTrace();
      moduleRestoreReport.append(""
          + "<p><b><font color=#FF0000>ERROR :</font></b>: "
          + "Error converting XSLT stylesheets" + "</p>");
      Tracer.error("Error converting XSLT stylesheets");
      Tracer.error(e);
    }
  }

}
