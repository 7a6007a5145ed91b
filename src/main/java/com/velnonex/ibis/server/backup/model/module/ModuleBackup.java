/*
 * Backs up all modules of one user into a module directory below the user's pack directory. backup
 * looks up the user's modules through the model data facade, creates the directory, writes one
 * module.xml listing every module, then hands each module's name to a new ModuleWriter for the
 * same directory. Any exception along the way stops the remaining steps and is either rethrown or
 * recorded in the archive settings, depending on the fail-on-error setting.
 */
package com.velnonex.ibis.server.backup.model.module;

import com.velnonex.ibis.plugins.utils.IBISPluginStreamUtils;
import com.velnonex.ibis.server.backup.ArchiveSettings;
import com.velnonex.ibis.server.backup.ExecutionContext;
import com.velnonex.ibis.server.data.GlobalModuleData;
import com.velnonex.ibis.server.datafacade.DataFacade;
import com.velnonex.ibis.server.datafacade.ModelDataFacade;
import com.velnonex.ibis.server.io.IOFileUtils;
import com.velnonex.ibis.server.log.Migration;
import com.velnonex.ibis.server.utils.IBISModuleXMLWriter;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.IBISUserEntity;
import com.velnonex.ibis.utils.VelnonexException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Set;

public class ModuleBackup {
  private static final IBISTracer Tracer = IBISTracer.getTracer(Migration.class);

  private final ExecutionContext execCtx;
  private final IBISUserEntity userEntity;
  private final File packUserDirFile;
  private final ArchiveSettings archiveSettings;

  public ModuleBackup(ExecutionContext execCtx, ArchiveSettings archiveSettings,
      IBISUserEntity userEntity, File packUserDirFile) {
    this.execCtx = execCtx;
    this.userEntity = userEntity;
    this.packUserDirFile = packUserDirFile;
    this.archiveSettings = archiveSettings;
  }

  public void backup() throws VelnonexException {
    try {
      DataFacade dataFacade = this.execCtx.getDataFacade();
      ModelDataFacade mdf = dataFacade.getModelDataFacade();
      Set<GlobalModuleData> modulesForUser = mdf.getModulesForUser(userEntity.getUserName());
      File modulesDirFile = createModulesDirectory();

      writeModuleXml(modulesForUser, modulesDirFile);

      // A new ModuleWriter is made for each module; all of them write into the same modules
      // directory created above.
      for (GlobalModuleData moduleData : modulesForUser) {
        new ModuleWriter(execCtx, this.archiveSettings, modulesDirFile).write(moduleData
            .getModuleNameObject());
      }
    } catch (Exception ex) {
      // Catching Exception covers lookup, directory and file failures alike; files written before
      // the failure are left as they are.
      Tracer.error("Error while Backup Connector Modules. Exception was:  " + ex);
      if (this.archiveSettings.isFailOnError()) {
        throw new VelnonexException("BackupConnectorModulesError", ex);
      } else {
        // Without fail-on-error the message is kept in the archive settings and backup returns
        // normally, so the caller is not interrupted.
        this.archiveSettings.appendErrorMessage("Error while Backup Connector Modules. Exception was:  "
            + ex.getMessage());
      }
    }
  }

  private void writeModuleXml(Set<GlobalModuleData> modules, File modulesDirFile) throws IOException {
    // The whole XML is built in memory before the file is opened, so a failure while building it
    // leaves no partial module.xml behind.
    byte[] moduleXml = new IBISModuleXMLWriter().writeModulesAsXMLByteArray(modules);
    FileOutputStream fos = null;
    try {
      File moduleXmlFile = new File(modulesDirFile, ModuleFileConstants.MODULE_XML_FILE_NAME);
      fos = new FileOutputStream(moduleXmlFile);
      fos.write(moduleXml);
    } finally {
      IBISPluginStreamUtils.close(fos);
    }
  }

  private File createModulesDirectory() throws IOException {
    File modulesDir = new File(packUserDirFile, ModuleFileConstants.MODULE_DIR_NAME);
    if (Tracer.isDebugEnabled()) {
      Tracer.debug("backupUsers: write user's modules to directory=" + modulesDir.getAbsolutePath());
    }
    IOFileUtils.mkdirsWithCheck(modulesDir);
    return modulesDir;
  }
}
