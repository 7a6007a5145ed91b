/*
 * Writes one task's backup into the given tasks directory as up to four files, all named from the
 * task id: the task XML, the form, the input stream and the variables. write calls the four
 * writers in that order, and each writer catches its own exceptions, logs a warning and appends an
 * HTML line to the static report. So a failure in one part does not stop the others. The report is
 * shared by every TaskWriter instance, and nothing here clears it.
 */
package com.velnonex.ibis.server.backup.process.task;

import com.velnonex.ibis.plugins.utils.IBISPluginStreamUtils;
import com.velnonex.ibis.server.backup.ArchiveSettings;
import com.velnonex.ibis.server.datafacade.DataFacade;
import com.velnonex.ibis.server.log.Migration;
import com.velnonex.ibis.server.task.Task;
import com.velnonex.ibis.server.task.TaskAccess;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.IBISUserEntity;
import com.velnonex.ibis.utils.VelnonexException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Writes single data instance of Task to archive directory
 * that is passed as a parameter.
 *
 * Backup content of single task consist from multiple parts: a task XML file named by the task id
 * with .xml extension, a file with the same name as the task id containing the task form,
 * a file with the name of the task id appended by .wfsp extension will
 * contain task variables and a file with the name of the task id appended by @@@.input will
 * contain task's input stream. Note that the tasks which do not have a task form can miss
 * the file with form content.
 *
 */
public class TaskWriter {

    private static final IBISTracer Tracer = IBISTracer.getTracer(Migration.class);
    // Report string to store error messages
    public static StringBuilder taskWriterReport = new StringBuilder();

    private ArchiveSettings archiveSettings;
    private DataFacade df;
    private IBISUserEntity userEntity;
    private File tasksDirFile;

    public TaskWriter(
            ArchiveSettings archiveSettings,
            DataFacade df,
            IBISUserEntity userEntity,
            File tasksDirFile) {
        this.archiveSettings = archiveSettings;
        this.df = df;
        this.userEntity = userEntity;
        this.tasksDirFile = tasksDirFile;
    }

    /**
     * The id is read once and used as the base name of every file. For id "T1" this produces
     * T1.xml, T1 (only when task data exists), T1@@@.input and T1.wfsp. TaskRestore looks for
     * these same names.
     */
    public void write(Task task) throws IOException, VelnonexException {
        final String taskId = task.getId();
        writeTask(tasksDirFile, task, taskId);

        writeTaskForm(tasksDirFile, task, taskId);

        writeTaskInput(tasksDirFile, taskId);

        writeTaskVariables(tasksDirFile, taskId);
    }

    protected void writeTaskVariables(File tasksDirFile, String taskId)
            throws IOException {
        // The same string is used as the wait-variable key and as the file name. TaskRestore later
        // passes the file name back as the key when it calls setWaitVariables.
        String taskVarKey = taskId + ".wfsp";
        File taskVarFile = new File(tasksDirFile, taskVarKey);
        FileOutputStream fos = null;
        try {
            // The lookup runs before the file is opened, so a failed lookup creates no file. A
            // null handler fails at writeAsXml, and the catch-all below absorbs that error.
            IBISPropertyHandler ph = df.getExecutionDataFacade().getWaitVariables(taskVarKey);
            fos = new FileOutputStream(taskVarFile);
            ph.writeAsXml(fos);
            taskWriterReport.append("<p>" + "Writing task variable file corresponding to taskId  " +
                    taskId + "</p>");

        }
        catch (Exception e) {
            taskWriterReport.append("<p>" + "<b>" + "WARNING" + "</b>"
                    + " Unable to write task variable file corresponding to taskId  "
                    + taskId + "</p>");
            Tracer.warn("Unable to write task variable file corresponding to taskId   " + taskId);
        } finally {
            IBISPluginStreamUtils.close(fos);
        }
    }

    protected void writeTaskInput(File tasksDirFile, String taskId)
            throws IOException {
        String taskInputKey = taskId + "@@@.input";
        File taskInputFile = new File(tasksDirFile, taskInputKey);
        FileOutputStream fos = null;
        InputStream is = null;

        // If the lookup throws IOException, is stays null. The second try block still creates the
        // output file, and it catches any exception from copying.
        try {
            is = df.getExecutionDataFacade().getWaitInputStream(taskInputKey);
            taskWriterReport.append("<p>" + "Wait input stream for key =" + taskInputKey + "</p>");
        } catch (IOException ex) {
            taskWriterReport.append("<p>" + "<b>" + "<font color=#F09809>" + "WARNING: " + "</font>" + "</b>" +
                    " Ignoring missing wait input stream for key= " + taskInputKey + "</p>");
            Tracer.warn("Ignoring missing wait input stream for key=   " + taskInputKey);
        }

        // Every exception is caught here, so a failed copy can leave a partial or empty @@@.input
        // file in place. The warning goes only to the report and the log.
        try {
            fos = new FileOutputStream(taskInputFile);
            IBISPluginStreamUtils.readStream(is, fos);
            taskWriterReport.append("<p>" + " Writing task input file corresponding to taskId "
                    + taskId + "</p>");

        }
        catch (Exception e) {
            taskWriterReport.append("<p>" + "<b>" + "<font color=#F09809>" + "WARNING: " + "</font>" + "</b>" +
                    "Unable to write task input file corresponding to taskId  " + taskId);
            Tracer.warn("Unable to write task input file corresponding to taskId    " + taskId);
        } finally {
            // Both streams are closed whether the copy succeeded or not, and closing comes after
            // the copy attempt.
            IBISPluginStreamUtils.close(is);
            IBISPluginStreamUtils.close(fos);
        }
    }

    protected void writeTaskForm(File tasksDirFile, Task task, String taskId)
            throws FileNotFoundException, VelnonexException {
        final TaskAccess taskAccessor = df.getTaskAccess();

        // When the task has no task data, no form file is written at all. On restore, the missing
        // form file is an error only for tasks whose action is not Info.
        if (taskAccessor.hasTaskData(task)) {

            // The form file has no extension. This lets restore find it by the bare task id next
            // to the XML file.
            File taskFormFile = new File(tasksDirFile, taskId);
            FileOutputStream fos = null;
            try {
                fos = new FileOutputStream(taskFormFile);
                // getTaskData writes the form content straight into the open file stream. Any
                // failure is caught below, which can leave a partially written file.
                taskAccessor.getTaskData(taskId, fos);
                taskWriterReport.append("<p>" + "Write task input file corresponding to taskId  "
                        + taskId + "</p>");

            }
            catch (Exception e) {
                taskWriterReport.append("<p>" + "<b>" + "<font color=#F09809>" + "WARNING: " +
                        "</font>" + "</b>" + "Unable to write task form file corresponding to taskId"
                        + taskId + "</p>");
                Tracer.warn("Unable to write task form file corresponding to taskId    " + taskId);
            } finally {
                IBISPluginStreamUtils.close(fos);
            }
        }
    }

    protected void writeTask(File tasksDirFile, Task task, String taskId)
            throws FileNotFoundException {
        // Restore lists the *.xml files and strips the extension to recover this id, so the base
        // name must stay equal to the id.
        File taskFile = new File(tasksDirFile, taskId + ".xml");
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(taskFile);
            task.write(null, fos);
            taskWriterReport.append("<p>" + "Writing task file corresponding to taskId   " +
                    taskId + "</p>");

        }
        catch (Exception e) {
            taskWriterReport.append("<p>" + "<b>" + "<font color=#F09809>" + "WARNING: " +
                    "</font>" + "</b>" + " Unable to write task file corresponding to taskId  "
                    + taskId + "</p>");
            Tracer.warn("Unable to write task file corresponding to taskId     " + taskId);
        } finally {
            IBISPluginStreamUtils.close(fos);
        }
    }
}
