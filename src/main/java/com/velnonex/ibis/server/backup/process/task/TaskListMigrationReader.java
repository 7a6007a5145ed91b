/*
 * Loads tasks from the __TasksDB directory of an unpacked backup, preferring Tasklist.zip and
 * falling back to a plain Tasklist.xml. Both paths feed the same XML stream parser, which builds
 * Task objects one at a time and marks each as new. Any failure while opening or parsing is
 * wrapped in a VelnonexException.
 */
package com.velnonex.ibis.server.backup.process.task;

import com.velnonex.ibis.server.log.Migration;
import com.velnonex.ibis.server.task.Task;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.xml.IBISXMLStreamReader;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.stream.XMLStreamException;

/**
 * Read old tasklist from different zip/xml file structure
 */
public class TaskListMigrationReader {

  private static final IBISTracer Tracer = IBISTracer.getTracer(Migration.class);

  private final File tasksDbDir;

  public TaskListMigrationReader(File backupTmpDir) {
    tasksDbDir = new File(backupTmpDir, TaskFileConstants.BACKUP_TASKSDB_DIRECTORY_NAME);
  }

  /**
   * Reads the tasks from the tasklist zip file or, if it is missing, from the tasklist xml file.
   *
   * @throws VelnonexException
   */
  protected List<Task> read() throws VelnonexException {
    List<Task> allTasks = new ArrayList<Task>();
    try {
      File tasklistZipFile = new File(tasksDbDir, TaskFileConstants.BACKUP_TASKSLIST_ZIP_FILE_NAME);
      File tasklistXmlFile = new File(tasksDbDir, TaskFileConstants.BACKUP_TASKSLIST_XML_FILE_NAME);

      // When the zip exists, the xml file is never looked at, even if the archive lacks a
      // Tasklist.xml entry. In that case the empty list is returned.
      if (tasklistZipFile.exists()) {
        try(ZipInputStream zipIn = new ZipInputStream(new BufferedInputStream(new FileInputStream(tasklistZipFile), 1048576))) {
          ZipEntry entry = zipIn.getNextEntry();

          while (entry != null) {
            // Entry names are compared exactly, so an entry stored under a folder, such as
            // data/Tasklist.xml, does not match.
            boolean isTasklistXmlFile = entry.getName().equals(TaskFileConstants.BACKUP_TASKSLIST_XML_FILE_NAME);

            if (isTasklistXmlFile) {
              allTasks = readTasksFromInputStream(zipIn);
              break;
            }
            entry = zipIn.getNextEntry();
          }
        }
      } else if (tasklistXmlFile.exists()) {
        try(FileInputStream inputStream = new FileInputStream(tasklistXmlFile)) {
          allTasks = readTasksFromInputStream(inputStream);
        }
      } else {
        // A missing tasklist is not an error and yields an empty list.
        Tracer.debug("Missing tasklist xml or tasklist zip file in directory: \"" + tasksDbDir.getAbsolutePath() + "\".");
      }
      return allTasks;
    } catch (Exception e) {
      throw new VelnonexException("Error while migrating tasklist.", e);
    }
  }

  private List<Task> readTasksFromInputStream(InputStream inputStream) throws XMLStreamException {
    List<Task> tasks = new ArrayList<Task>();
    IBISXMLStreamReader reader = new IBISXMLStreamReader(inputStream);
    try {
      while (reader.hasNext()) {
        Task task = new Task();
        // Elements for which read returns false are dropped, and each kept task is set to NEW
        // before it is added.
        if (task.read(reader)) {
          task.setState(Task.State.NEW);
          tasks.add(task);
        }
      }
    } finally {
      // A failure while closing is only logged, so the tasks already parsed are still returned.
      try {
        reader.close();
      } catch (XMLStreamException e) {
        Tracer.log(e);
      }
    }
    return tasks;
  }
}
