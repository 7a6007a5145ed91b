/*
 * Exports the tasks owned by one user into a tasks subdirectory of that user's backup directory.
 * backupTasks creates the directory and loads the tasks whose client filter matches the user name.
 * It keeps those allowed by the archive settings' process id set and hands each to a new
 * TaskWriter. Errors are either rethrown or recorded in the settings, depending on the
 * fail-on-error flag.
 */
package com.velnonex.ibis.server.backup.process.task;

import com.velnonex.ibis.server.backup.ArchiveSettings;
import com.velnonex.ibis.server.datafacade.DataFacade;
import com.velnonex.ibis.server.io.IOFileUtils;
import com.velnonex.ibis.server.log.Migration;
import com.velnonex.ibis.server.task.Task;
import com.velnonex.ibis.server.task.TaskAccess;
import com.velnonex.ibis.server.task.filter.Filter;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.IBISUserEntity;
import com.velnonex.ibis.utils.VelnonexException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Set;

public class TaskBackup {

  private static final IBISTracer Tracer = IBISTracer.getTracer(Migration.class);

  private final ArchiveSettings archiveSettings;
  private final DataFacade df;
  private final Set<Long> processIdsToExport;

  public TaskBackup(ArchiveSettings archiveSettings, DataFacade df) {
    this.archiveSettings = archiveSettings;
    this.df = df;
    this.processIdsToExport = archiveSettings.getProcessIdsToExport();
  }

  public void backupTasks(IBISUserEntity userEntity, File packUserDir)
      throws IOException, VelnonexException {
    File tasksDirFile = new File(packUserDir, TaskFileConstants.BACKUP_EXPORTED_TASK_DIR);
    if (Tracer.isDebugEnabled()) {
      Tracer.debug("backupUsers: write user's tasks to directory=" + tasksDirFile.getAbsolutePath());
    }
    try {
      IOFileUtils.mkdirsWithCheck(tasksDirFile);

      Collection<Task> clientTasks = getTasks(userEntity);
      for (Task task : clientTasks) {
        if (includeTaskAccordingFilter(task)) {
          new TaskWriter(archiveSettings, df, userEntity, tasksDirFile).write(task);
        }
      }
    } catch (Exception ex) {
      Tracer.error("Error while backup of task data. Exception was:  " + ex);
      if (archiveSettings.isFailOnError()) {
        throw ex;
      }

      archiveSettings
          .appendErrorMessage("Error while backup of task data. Exception was:  " + ex.getMessage());
    }
  }

  /**
   * An empty id set exports all tasks. With ids {5, 7}, a task of process 7 is kept and one of
   * process 9 is skipped.
   */
  private boolean includeTaskAccordingFilter(Task task) {
    return processIdsToExport.isEmpty() || processIdsToExport.contains(task.getProcess());
  }

  protected Collection<Task> getTasks(IBISUserEntity userEntity) {
    TaskAccess taskAccessor = df.getTaskAccess();
    Filter clientFilter = new Filter("client", userEntity.getUserName());
    // The count is used as the page size, so one request starting at offset 0 returns all of the
    // user's matching tasks.
    Long clientTasksCount = taskAccessor.getTaskCount(clientFilter);
    return taskAccessor.getTasks(clientFilter, new ArrayList<>(0), 0, clientTasksCount.intValue())
        .getTasks();
  }

}
