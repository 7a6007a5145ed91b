/*
 * Restores tasks from an old tasklist backup. The reader parses them from the unpacked backup
 * directory, and each task is stored through the data facade's task access.
 */
package com.velnonex.ibis.server.backup.process.task;

import com.velnonex.ibis.server.backup.RecoverySettings;
import com.velnonex.ibis.server.datafacade.DataFacade;
import com.velnonex.ibis.server.log.Migration;
import com.velnonex.ibis.server.task.Task;
import com.velnonex.ibis.server.task.TaskAccess;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;

import java.io.File;
import java.util.List;

public class TaskListMigrate {

  private static final IBISTracer Tracer = IBISTracer.getTracer(Migration.class);
  private final RecoverySettings ctx;
  private final TaskAccess tasklistAccessor;
  private final TaskListMigrationReader taskListReader;

  public TaskListMigrate(RecoverySettings ctx, DataFacade df, File backupTmpDir) {
    this.ctx = ctx;
    this.tasklistAccessor = df.getTaskAccess();
    this.taskListReader = new TaskListMigrationReader(backupTmpDir);
  }

  /**
   * Tasks are stored one by one in the order they were read. An exception from setTask stops the
   * loop and leaves the earlier tasks stored, and an empty list stores nothing.
   */
  public void migrateTasklist() throws VelnonexException {
    List<Task> tasks = taskListReader.read();
    for (Task task : tasks) {
      tasklistAccessor.setTask(task);
    }
  }

}
