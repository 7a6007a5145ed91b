/*
 * Holds the file suffixes and the directory and file names used when tasks are backed up and when
 * the old tasklist is migrated.
 */
package com.velnonex.ibis.server.backup.process.task;

/**
 * Constants class
 */
public class TaskFileConstants {
  public static final String DOT_INPUT = ".input";
  public static final String DOT_WFSP = ".wfsp";
  /**
   * Evaluates to "@@@.input".
   */
  public static final String ATATAT_DOT_INPUT = "@@@" + DOT_INPUT;

  public static final String BACKUP_EXPORTED_TASK_DIR = "tasks";
  /**
   * Directory read by TaskListMigrationReader.
   */
  public static final String BACKUP_TASKSDB_DIRECTORY_NAME = "__TasksDB";
  public static final String BACKUP_TASKSLIST_ZIP_FILE_NAME = "Tasklist.zip";
  public static final String BACKUP_TASKSLIST_XML_FILE_NAME = "Tasklist.xml";

  private TaskFileConstants() {
  }
}
