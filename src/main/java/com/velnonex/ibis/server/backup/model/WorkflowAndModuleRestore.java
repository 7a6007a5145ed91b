/*
 * Restores one user's modules and workflows from a backup directory. restoreAll reads modules
 * first, then workflows, and finally only logs the names of any entries found in a branches
 * subdirectory, which are not restored. Module restore runs only when the recovery settings ask
 * for a model restore, while workflow restore always runs; both read from the same user directory.
 */
package com.velnonex.ibis.server.backup.model;

import com.velnonex.ibis.server.backup.CallContext;
import com.velnonex.ibis.server.backup.ExecutionContext;
import com.velnonex.ibis.server.backup.RecoverySettings;
import com.velnonex.ibis.server.backup.model.module.ModuleRestore;
import com.velnonex.ibis.server.backup.model.workflow.WorkflowRestore;
import com.velnonex.ibis.server.datafacade.DataFacade;
import com.velnonex.ibis.server.log.Migration;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.IBISUserEntity;
import com.velnonex.ibis.utils.VelnonexException;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

public class WorkflowAndModuleRestore {
  private static final IBISTracer Tracer = IBISTracer.getTracer(Migration.class);
  private final CallContext callCtx;
  private final RecoverySettings settings;
  private final DataFacade dataFacade;
  private final IBISUserEntity userEntity;
  private final File restoreUserDir;
  private final ExecutionContext execCtx;

  public WorkflowAndModuleRestore(ExecutionContext execCtx, CallContext callCtx,
      RecoverySettings settings, IBISUserEntity userEntity, File userEntityDir) {
    this.execCtx = execCtx;
    this.callCtx = callCtx;
    this.settings = settings;
    // The data facade is taken from the execution context once, here, and handed to every
    // ModuleRestore this instance creates.
    this.dataFacade = execCtx.getDataFacade();
    this.userEntity = userEntity;
    this.restoreUserDir = userEntityDir;
  }

  public void restoreAll() throws VelnonexException, IOException {
    readModules(restoreUserDir);

    readWorkflows(restoreUserDir);

    File branchesDir = new File(restoreUserDir, "branches");
    if (branchesDir.exists()) {
      // list may return null when the path is not a readable directory; Arrays.toString then
      // yields "null" and nothing fails.
      String[] branchDirNames = branchesDir.list();
      Tracer.info("Branches are not supported anymore and will be ignored during migration. ("
          + Arrays.toString(branchDirNames) + ")");
    }
  }

  protected void readModules(File restoreDir) throws VelnonexException {
    // When model restore is off, no module files are read at all.
    if (settings.isDoModelRestore()) {
      ModuleRestore restore =
          new ModuleRestore(settings, userEntity, restoreDir, dataFacade);
      restore.restoreAll();
    }
  }

  protected void readWorkflows(File restoreDir) throws VelnonexException, IOException {
    WorkflowRestore restore =
        new WorkflowRestore(execCtx, callCtx, settings, userEntity, restoreDir);
    restore.read();
  }
}
