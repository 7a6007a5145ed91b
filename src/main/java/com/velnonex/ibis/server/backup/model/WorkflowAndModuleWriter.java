/*
 * Writes one user's workflows into a backup directory, and also the user's modules unless the
 * archive settings exclude model data. Each write call builds a new WorkflowBackup and, when
 * modules are included, a new ModuleBackup for the given directory, and runs them in that order.
 */
package com.velnonex.ibis.server.backup.model;

import com.velnonex.ibis.server.backup.ArchiveSettings;
import com.velnonex.ibis.server.backup.CallContext;
import com.velnonex.ibis.server.backup.ExecutionContext;
import com.velnonex.ibis.server.backup.model.module.ModuleBackup;
import com.velnonex.ibis.server.backup.model.workflow.WorkflowBackup;
import com.velnonex.ibis.utils.IBISUserEntity;
import com.velnonex.ibis.utils.VelnonexException;

import java.io.File;
import java.io.IOException;

public class WorkflowAndModuleWriter {
  private final ExecutionContext execCtx;
  private final CallContext callContext;
  private final ArchiveSettings archiveSettings;
  private final IBISUserEntity userEntity;

  public WorkflowAndModuleWriter(ExecutionContext execCtx, CallContext callContext,
      ArchiveSettings archiveSettings, IBISUserEntity userEntity) {
    this.execCtx = execCtx;
    this.callContext = callContext;
    this.archiveSettings = archiveSettings;
    this.userEntity = userEntity;
  }

  public void write(File backupDir) throws VelnonexException, IOException {
    WorkflowBackup workflowBackup =
        new WorkflowBackup(execCtx, callContext, archiveSettings, userEntity, backupDir);
    workflowBackup.backup();

    // With model data excluded, neither the module directory nor module.xml is written for this
    // user.
    if (!archiveSettings.isExcludeModelData()) {
      ModuleBackup moduleBackup =
          new ModuleBackup(execCtx, archiveSettings, userEntity, backupDir);
      moduleBackup.backup();
    }
  }
}
