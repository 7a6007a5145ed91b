/*
 * Backs up one user's workflows and modules into that user's directory. It keeps the contexts,
 * archive settings and user given to its constructor. On each backup call it builds a fresh
 * WorkflowAndModuleWriter from them and writes to the stored directory, and exceptions from the
 * writer pass through unchanged.
 */
package com.velnonex.ibis.server.backup.model;

import com.velnonex.ibis.server.backup.ArchiveSettings;
import com.velnonex.ibis.server.backup.CallContext;
import com.velnonex.ibis.server.backup.ExecutionContext;
import com.velnonex.ibis.utils.IBISUserEntity;
import com.velnonex.ibis.utils.VelnonexException;

import java.io.File;
import java.io.IOException;

public class WorkflowAndModuleBackup {
  private final ExecutionContext execCtx;
  private final CallContext callContext;
  private final ArchiveSettings archiveSettings;
  private final IBISUserEntity userEntity;
  private final File userDir;

  public WorkflowAndModuleBackup(ExecutionContext execCtx, CallContext procCtx,
      ArchiveSettings archiveSettings, IBISUserEntity userEntity, File userDir) {
    this.execCtx = execCtx;
    this.callContext = procCtx;
    this.archiveSettings = archiveSettings;
    this.userEntity = userEntity;
    this.userDir = userDir;
  }

  public void backup() throws VelnonexException, IOException {
    WorkflowAndModuleWriter writer =
        new WorkflowAndModuleWriter(execCtx, callContext, archiveSettings, userEntity);
    writer.write(userDir);
  }
}
