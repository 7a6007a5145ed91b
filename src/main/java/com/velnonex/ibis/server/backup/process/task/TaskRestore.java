package com.velnonex.ibis.server.backup.process.task;

import com.velnonex.ibis.common.version.IbisVersions;
import com.velnonex.ibis.plugins.utils.IBISPluginStreamUtils;
import com.velnonex.ibis.server.backup.ExecutionContext;
import com.velnonex.ibis.server.backup.RecoverySettingEvaluator;
import com.velnonex.ibis.server.backup.RecoverySettings;
import com.velnonex.ibis.server.backup.utils.filefilter.IncludeXmlFiles;
import com.velnonex.ibis.server.data.WorkflowData;
import com.velnonex.ibis.server.data.WorkflowModuleData;
import com.velnonex.ibis.server.datafacade.DataFacade;
import com.velnonex.ibis.server.datafacade.ExecutionDataFacade;
import com.velnonex.ibis.server.datafacade.ModelDataFacade;
import com.velnonex.ibis.server.log.Migration;
import com.velnonex.ibis.server.task.IBISTaskHandler;
import com.velnonex.ibis.server.task.Sorting;
import com.velnonex.ibis.server.task.Task;
import com.velnonex.ibis.server.task.TaskAccess;
import com.velnonex.ibis.server.task.filter.Filter;
import com.velnonex.ibis.server.workflow.ModuleName;
import com.velnonex.ibis.server.workflow.WorkflowName;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.IBISUserEntity;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;

/**
 * Reads user's tasks from backup file.
 * <p/>
 * Backup content of single task consist from multiple parts: a task XML file named by the task id
 * with .xml extension, a file with the same name as the task id containing the task form,
 * a file with the name of the task id appended by .wfsp extension will
 * contain task variables and a file with the name of the task id appended by @@@.input will
 * contain task's input stream. Note that the tasks which do not have a task form can miss
 * the file with form content.
 */
public class TaskRestore {
    private static final IBISTracer Tracer = IBISTracer.getTracer(Migration.class);
    // Report string to store error messages
    public static StringBuilder taskRestoreReport = new StringBuilder();

    private final RecoverySettings settings;
    private final DataFacade df;
    private final File userEntityDir;

    public TaskRestore(ExecutionContext execCtx, RecoverySettings settings, IBISUserEntity userEntity, File userEntityDir) {
        this.df = execCtx.getDataFacade();
        this.userEntityDir = userEntityDir;
        this.settings = settings;
    }

    /**
     * Does nothing when task restore is disabled in the settings, or when the "tasks" directory is
     * missing, is not a directory or is empty, since list() then returns null or an empty array.
     */
    public void restoreAll() throws IOException, VelnonexException {
        if (this.settings.isDoTasksRestore()) {
            final File tasksDir = new File(userEntityDir, "tasks");
            String[] tasksFiles = tasksDir.list();
            if (tasksFiles != null && tasksFiles.length > 0) {
                // Backups from versions before 7.0 use the older layout, where the tasks already
                // exist in the repository and their files are searched for recursively. Later
                // backups carry one XML file per task at the top level.
                if (RecoverySettingEvaluator.isMigrationFromSmallerThan(IbisVersions.IBIS_VERSION_70, this.settings)) {
                    readTasksSince61(tasksDir);
                }
                else {
                    readTasksSince70(tasksDir);
                }
            }
        }
    }

    /**
     * Reads tasks from the V70 tasks backup directory.
     * <p>
     * Each task has a task XML file with task ID as the base name.
     * There are files with this base name and extensions "@@@.input" representing
     * the task input stream and ".wfsp" representing the task variables.
     *
     * @param tasksDir - V70 tasks backup directory
     * @throws IOException -  in case of reading error.
     * @throws VelnonexException - in case of Velnonex specific error.
     */
    private void readTasksSince70(File tasksDir) throws IOException, VelnonexException {
        if (Tracer.isDebugEnabled()) {
            Tracer.debug("Reading tasks from user's tasks directory=" + tasksDir.getAbsolutePath());
        }

        // Only names passing the XML filter are taken. A null result means the directory could not
        // be listed even though the unfiltered listing worked, so the restore stops.
        final String[] taskXmlFileNames = tasksDir.list(IncludeXmlFiles.INSTANCE);
        if (taskXmlFileNames == null) {
            final String message = "Failed to retrieve tasks in directory=" + tasksDir.getAbsolutePath();
            Tracer.error(message);
            throw new VelnonexException(message);
        }

        for (String taskXmlFileName : taskXmlFileNames) {
            File taskXmlFile = new File(tasksDir, taskXmlFileName);
            // A directory whose name passes the filter is skipped.
            if (! taskXmlFile.isFile()) {
                continue;
            }

            // Only the last extension is stripped: "abc.xml" gives "abc" and "a.b.xml" gives
            // "a.b". The other three file names are derived from this id.
            String taskId = getTaskIDFromBaseName(taskXmlFileName);
            File taskFormFile = new File(tasksDir, taskId);
            File taskInputFile = new File(tasksDir, taskId + "@@@.input");
            File taskWfspFile = new File(tasksDir, taskId + ".wfsp");

            // An unreadable or invalid task file is logged and skipped. When this returns, the
            // task is already stored, so a later form failure leaves it without its form, input
            // and variables.
            Task task;
            try {
                task = readTask(taskXmlFile);
            } catch (VelnonexException e) {
                // proceed with other tasks in case a single task cannot be read
                Tracer.warn(e.getShortMessage());
                continue;
            }

            // A form failure skips the input and variables of this task. IOExceptions are not
            // caught anywhere in this loop and abort the restore.
            try {
                // info tasks have no body
                if (isNotInfoTask(task)) {
                    readTaskForm(taskFormFile);
                }
            } catch (VelnonexException e) {
                // proceed with other tasks in case a single task cannot be restored
                Tracer.warn(e.getShortMessage());
                continue;
            }

            // A missing input file also lands in this catch, because readTaskInput throws when the
            // file cannot be read.
            try {
                // input streams are not required
                readTaskInput(taskInputFile);
            } catch (VelnonexException e) {
                // proceed with other tasks in case a single task input stream cannot be restored
                Tracer.warn(e.getShortMessage());
            }

            // A failure here is only logged. No continue is needed because this is the last step.
            try {
                readTaskVariables(taskWfspFile);
            } catch (VelnonexException e) {
                // proceed with other tasks in case a single task variables cannot be restored
                Tracer.warn(e.getShortMessage());
            }
        }
    }

    /**
     * Reads tasks from the V61 tasks backup directory.
     * <p>
     * For each already migrated task the file with the name of the task id appended by ".wfsp"
     * is searched recursively in the tasks directory. It represents the task variables.
     * In the same directory task's form content is located:
     * file with the name of the task id, and the input stream:  file with the name of the task id appended by "@@@.input".
     * The task input is optional.
     * <p>
     * Additionally we have to populate task client field
     * for which we have to read the task variables first.
     *
     * @param tasksDir - V61 tasks backup directory
     * @throws IOException -  in case of reading error.
     * @throws VelnonexException - in case of Velnonex specific error.
     */
    private void readTasksSince61(File tasksDir) throws IOException, VelnonexException {
        if (Tracer.isDebugEnabled()) {
            Tracer.debug("Reading tasks from user's tasks directory=" + tasksDir.getAbsolutePath());
        }

        // The list comes from the tasks already in the repository, not from the directory, so
        // backup files without such a task are ignored.
        final List<String> taskUUIDs = getAlreadyMigratedTaskIDs();

        for (String taskUUID : taskUUIDs) {

            File parentDir;
            try {
                // Each lookup walks the whole tasks tree again, so the cost grows with the number
                // of tasks times the number of files.
                parentDir = getParentDirOfTaskFiles(taskUUID, tasksDir);
            } catch(VelnonexException e) {
                // not find the parent directory => proceed with the others
                Tracer.warn(e.getMessage());
                continue;
            }
            File taskFormFile = new File(parentDir, taskUUID);
            File taskInputFile = new File(parentDir, taskUUID + "@@@.input");
            File taskWfspFile = new File(parentDir, taskUUID + ".wfsp");

            TaskAccess taskAccessor = df.getTaskAccess();
            // A null result is turned into an VelnonexException by isNotInfoTask below, and the task
            // is skipped.
            Task task = taskAccessor.getTask(taskUUID);

            try {
                // info tasks have no body
                if (isNotInfoTask(task)) {
                    readTaskForm(taskFormFile);
                }
            } catch (VelnonexException e) {
                // proceed with other tasks in case a single task cannot be restored
                Tracer.warn(e.getShortMessage());
                continue;
            }

            try {
                // input streams are not required
                readTaskInput(taskInputFile);
            } catch (VelnonexException e) {
                // proceed with other tasks in case a single task input stream cannot be restored
                Tracer.warn(e.getShortMessage());
            }

            // Unlike the 7.0 path, a variables failure skips the rest of this task, because the
            // client below is derived from these variables.
            try {
                readTaskVariables(taskWfspFile);
            } catch (VelnonexException e) {
                // proceed with other tasks in case a single task variables cannot be restored
                Tracer.warn(e.getShortMessage());
                continue;
            }

            // set the task client
            final IBISTaskHandler taskGeneratorDB = new IBISTaskHandler(taskAccessor);
            // Only VelnonexException is caught here, and the derived client is then not stored.
            // Other exceptions end the restore.
            try {
                // The variables file is parsed a second time to feed the client lookup.
                IBISPropertyHandler variables = readWorkflowVariables(taskWfspFile);
                IBISPropertyHandler moduleProperties = getModuleProperties(task, taskGeneratorDB, variables);

                final String taskClient = taskGeneratorDB.extractTaskClient(moduleProperties, variables);
                task.setClient(taskClient);
                // Stored again so that the derived client is persisted.
                taskAccessor.setTask(task);
            } catch (VelnonexException e) {
                // log and go on with the next task
                Tracer.error(e.getShortMessage());
            }
        }
    }

    /**
     * Returns the properties of the module specified in the input task.
     *
     * @param task a valid task
     * @param taskGeneratorDB a task generator for the backend
     * @param variables valid set of variables
     * @return properties of the module, an VelnonexException is thrown if not found
     * @throws VelnonexException in case of Velnonex specific error
     */
    private IBISPropertyHandler getModuleProperties(Task task, IBISTaskHandler taskGeneratorDB, IBISPropertyHandler variables) throws VelnonexException{
        final ModelDataFacade modelDataFacade = df.getModelDataFacade();

        // Throws when the module cannot be resolved, after adding an error line to the shared
        // report.
        WorkflowModuleData moduleData = getWorkflowModuleData(task, taskGeneratorDB, variables);
        if (moduleData == null) {
           taskRestoreReport.append("<p><b><font color=#FF0000>ERROR :</font></b>"+ "Module data is not found for task" + task.toString() + "</p>");
            Tracer.error("Module data is not found for task" + task.toString());
            throw new VelnonexException("Module data is not found for task"  + task.toString());
        }

        // A fresh ModuleName is built from the plain name string of the module's name object.
        final ModuleName moduleName = new ModuleName(moduleData.getModuleNameObject().getName());
        return modelDataFacade.getModuleProperties(moduleName);
    }

    /**
     * Returns the module associated with the input task.
     *
     * @param task a <code>Task</code>
     * @param taskGeneratorDB a IBIS task handler
     * @param variables the task variables
     * @return the workflow module data
     * @throws VelnonexException in case of Velnonex specific error
     */
    private WorkflowModuleData getWorkflowModuleData(Task task, IBISTaskHandler taskGeneratorDB, IBISPropertyHandler variables) throws VelnonexException {
        final ModelDataFacade modelDataFacade = df.getModelDataFacade();
        // The lookup uses the variables ISProcessId, ISWorkflowName and ISModuleId read from the
        // task's wfsp file.
        String processId = variables.getProperty("ISProcessId");
        WorkflowName workflowName = new WorkflowName(variables.getProperty("ISWorkflowName"));
        WorkflowData workflowData = modelDataFacade.getWorkflowData(workflowName);

        // If the workflow named in the variables is not in the model, the queue manager is asked
        // for the workflow name by task and process id. An unset answer is an error.
        if (workflowData == null) {
            String workflowNameString = taskGeneratorDB.findTaskInQueueManager(task, processId);
            if (StringUtil.isNotSet(workflowNameString)) {
                Tracer.error("Workflow name was not found for the task: " + task.toString() + " and process id: " + processId);
                throw new VelnonexException("Workflow name was not found for the task: " + task.toString() + " and process id: " + processId);
            }
            workflowName = new WorkflowName(workflowNameString);
            workflowData = modelDataFacade.getWorkflowData(workflowName);
            if (workflowData == null) {
                Tracer.error("Workflow data was not found for workflow: " + workflowNameString + " and task: " + task.toString());
                throw new VelnonexException("Workflow data was not found for workflow: " + workflowNameString + " and task: " + task.toString());
            }
        }
        // A null result is reported as an error by getModuleProperties.
        return workflowData.getModuleById(variables.getProperty("ISModuleId"));
    }


    /**
     * Checks if the task action is not Info.
     *
     * @param task a <code>Task</code>
     * @return false if action is Info, true otherwise
     * @throws VelnonexException in case of Velnonex specific error
     */
    private boolean isNotInfoTask(Task task) throws VelnonexException {
        // The null check and validation run first, so getAction() is never null when equals is
        // called below.
        if (task == null) { throw new VelnonexException("Task object is null."); }
        validateTask(task);
        return !task.getAction().equals(Task.Action.Info);
    }

    /**
     * Gets the directory that includes the task variables
     * and task input streams.
     *
     * @param taskId the corresponding task identifier
     * @param tasksDir the directory in which the search will be done
     * @return the parent directory
     * @throws VelnonexException in case of Velnonex specific error
     */
    private File getParentDirOfTaskFiles(String taskId, File tasksDir)
            throws VelnonexException {

        // FileUtils takes extensions without the dot. Every .wfsp file below tasksDir is listed
        // and then matched by exact name.
        final String fileName = taskId + ".wfsp";
        final String[] extensions = {"wfsp"};
        final boolean recursive = true;
        Collection<File> wfspFiles = FileUtils.listFiles(tasksDir, extensions, recursive);

        File wfspFile = null;
        // If several subdirectories hold a file of that name, the last one in listing order wins,
        // and that order depends on the file system.
        for (File file : wfspFiles) {
            if (file.getName().equals(fileName)) {
                wfspFile = file;
            }
        }

        // No match adds an error line to the shared report and throws. The caller logs this and
        // skips the task.
        if (wfspFile == null) {
            taskRestoreReport.append("<p><b><font color=#FF0000>ERROR :</font></b>"+ "Could not find task variables file ("
                    + fileName + ") recursively in directory " + tasksDir.getAbsolutePath() + "</p>");
            throw new VelnonexException("Could not find task variables file ("
                    + fileName + ") recursively in directory " + tasksDir.getAbsolutePath());
        }
        return wfspFile.getParentFile();
    }

    /**
     * Retrieves all already migrated tasks of the current tenant in the process restoration phase.
     *
     *
     * @return list of migrated tasks
     */
    private List<String> getAlreadyMigratedTaskIDs(){
        final TaskAccess taskAccessor = df.getTaskAccess();
        // Index 0, no filter, no sorting and a count named as unlimited request the whole task
        // list of the repository.
        int unlimitedNumberOfTasks = -1;
        Filter emptyFilter = null;
        ArrayList<Sorting> emptySorting = new ArrayList<Sorting>(0);
        int tasklistIndex = 0;
        Collection<Task> allTasks =
                taskAccessor.getTasks(emptyFilter, emptySorting, tasklistIndex, unlimitedNumberOfTasks)
                        .getTasks();
        List<String> taskUUIDs = new ArrayList<>();
        for (Task task : allTasks) {
            taskUUIDs.add(task.getId());
        }
        return taskUUIDs;
    }

    /**
     * Convenience method used in tasks restoration of V70
     * to create a task identifier from the task file name.
     *
     * <p>
     *  Current implementation: Just strip task file extension
     *  </p>
     *
     * @param wfspFileName name of the task XML backup file
     * @return  valid task identifier
     */
    private String getTaskIDFromBaseName(String wfspFileName) {
        // Receives the task XML file name. Any directory part is dropped as well as the extension.
        return FilenameUtils.getBaseName(wfspFileName);
    }


    /**
     * Reads task variables from the passed file into the repository
     *
     * @param taskWfspFile task's wfsp file
     * @throws IOException in case of wfsp file reading issues
     * @throws VelnonexException in case of Velnonex specific exception
     */
    protected void readTaskVariables(File taskWfspFile) throws IOException, VelnonexException {

        ExecutionDataFacade edf = df.getExecutionDataFacade();

        // canRead is also false for a missing file, so a missing wfsp file ends in the
        // VelnonexException below.
        if (taskWfspFile.canRead()) {
            // The key is the full file name, e.g. "abc.wfsp", which is the same key TaskWriter
            // reads the variables under.
            String taskWfspId = taskWfspFile.getName();
            IBISPropertyHandler ph = readWorkflowVariables(taskWfspFile);
            edf.setWaitVariables(taskWfspId, ph, null, false);
            return;
        }

        throw new VelnonexException("Could not read task variables file=" + taskWfspFile.getAbsolutePath());
    }


    /**
     * Reads task variables from the wfsp file.
     *
     * @param taskWfspFile the file that inludes task variables
     * @return the property handler with task variables
     * @throws FileNotFoundException in case no file is found with task variables
     * @throws VelnonexException in case of Velnonex specific errors
     */
    private IBISPropertyHandler readWorkflowVariables(File taskWfspFile)
            throws FileNotFoundException, VelnonexException {
        FileInputStream fis = null;
        final IBISPropertyHandler ph;
        try {
            fis = new FileInputStream(taskWfspFile);
            ph = new IBISPropertyHandler();
            ph.read(fis);
        }
        catch (FileNotFoundException e) {
            // A missing file is rethrown as VelnonexException, so callers that catch only that type
            // skip the task instead of aborting.
            throw new VelnonexException("Task variable file is not found" + taskWfspFile);
        }
        finally {
            // Closed on every path, including a failed read.
            IBISPluginStreamUtils.close(fis);
        }
        return ph;
    }


    /**
     * Reads task input from the streams into the repository.
     *
     * @param taskInputFile task input stream file
     * @throws IOException in case of reading issue
     * @throws VelnonexException in case of Velnonex specific error
     */
    protected void readTaskInput(File taskInputFile) throws IOException, VelnonexException {

        ExecutionDataFacade edf = df.getExecutionDataFacade();

        if (taskInputFile.canRead()) {
            // The key is the file name "id@@@.input", matching the key TaskWriter reads the stream
            // under.
            String taskInputId = taskInputFile.getName();
            FileInputStream fis = null;
            OutputStream os = null;
            try {
                // If opening fails despite canRead, only a warning is logged and nothing is
                // stored.
                try {
                    fis = new FileInputStream(taskInputFile);

                } catch (IOException ex) {
                    Tracer.warn("Ignoring missing task input stream file=" + taskInputFile.getAbsolutePath());
                }
                if (fis != null) {
                    os = edf.getWaitOutputStream(taskInputId, null, false);
                    IOUtils.copy(fis, os);
                }

            }
            finally {
                IBISPluginStreamUtils.close(fis);
                IBISPluginStreamUtils.close(os);
            }
            return;
        }

        // Reached only when the file is missing or unreadable. Both callers treat this as a
        // warning.
        throw new VelnonexException("Could not read task input file=" + taskInputFile.getAbsolutePath());
    }

    /**
     * Reads task form from the streams into the repository.
     *
     * @param taskFormFile file with the task form content
     * @throws IOException in case of reading issues
     * @throws VelnonexException in case of Velnonex specific error
     */
    protected void readTaskForm(File taskFormFile) throws IOException, VelnonexException {
        // The same file is read twice: into the execution data under the bare task id, then as
        // task data. If the first step throws, the second is not attempted.
        readTaskFormToExecutionDataFacade(taskFormFile);
        readTaskFormToTaskAccess(taskFormFile);
    }


    /**
     * Reads task data in the file to the TaskAccessor.
     *
     * @param taskFormFile file that includes single task's data content
     * @throws IOException in case of reading issue
     * @throws VelnonexException in case of Velnonex specific error
     */
    private void readTaskFormToTaskAccess(File taskFormFile) throws IOException, VelnonexException {

        TaskAccess taskAccessor = df.getTaskAccess();

        // Unlike readTaskFormToExecutionDataFacade, a failure here adds no line to the report.
        if (taskFormFile.canRead()) {
            String taskId = taskFormFile.getName();
            FileInputStream fis = null;
            try {
                fis = new FileInputStream(taskFormFile);
                taskAccessor.setTaskData(taskId, fis);
            }
            finally {
                IBISPluginStreamUtils.close(fis);
            }
            return;
        }

        throw new VelnonexException("Could not find task form file: " + taskFormFile.getAbsolutePath());
    }

    /**
     * Reads task form from the streams into the execution data base.
     *
     * @param taskFormFile file that includes single task's data content
     * @throws IOException in case of reading issues
     * @throws VelnonexException in case of Velnonex specific error
     */
    private void readTaskFormToExecutionDataFacade(File taskFormFile) throws IOException, VelnonexException {
        ExecutionDataFacade edf = df.getExecutionDataFacade();

        if (taskFormFile.canRead()) {
            // The key is the file name, which equals the task id because the form file has no
            // extension.
            String taskId = taskFormFile.getName();
            FileInputStream fis = null;
            OutputStream os = null;
            try {
                fis = new FileInputStream(taskFormFile);
                os = edf.getWaitOutputStream(taskId, null, false);

                IOUtils.copy(fis, os);
            }
            finally {
                IBISPluginStreamUtils.close(fis);
                IBISPluginStreamUtils.close(os);
            }
            return;
        }

        taskRestoreReport.append("<p><b><font color=#FF0000>ERROR :</font></b>"+ "Could not find task form file: "
                 + taskFormFile.getAbsolutePath() + "</p>");
        throw new VelnonexException("Could not find task form file: " + taskFormFile.getAbsolutePath());
    }

    /**
     * Reads a single task into the repository.
     *
     * @param taskXmlFile file that includes single task data
     * @return the task object read from the file
     * @throws FileNotFoundException in case no file is found with task data
     * @throws VelnonexException in case of Velnonex specific error
     */
    protected Task readTask(File taskXmlFile) throws FileNotFoundException, VelnonexException {

        TaskAccess taskAccessor = df.getTaskAccess();

        // canRead also covers a missing file, so that case ends in the VelnonexException below
        // rather than a FileNotFoundException.
        if (taskXmlFile.canRead()) {
            FileInputStream fis = null;
            Task task;
            try {
                fis = new FileInputStream(taskXmlFile);
                task = new Task();
                task.read(fis);
                // The task is validated before it is stored, so a task without id or action is
                // not saved when the exception is thrown.
                validateTask(task);
                taskAccessor.setTask(task);
            }
            finally {
                IBISPluginStreamUtils.close(fis);
            }
            return task;
        }

        taskRestoreReport.append("<p><b><font color=#FF0000>ERROR :</font></b>"+ "Could not find task file:" + taskXmlFile.getAbsolutePath() + "</p>");
        throw new VelnonexException("Could not find task file: " + taskXmlFile.getAbsolutePath());

    }

    /**
     * Checks if the task object has valid id and action.
     *
     * @param task  a <code>Task</code> object
     * @throws VelnonexException in case of Velnonex specific error
     */
    protected void validateTask(Task task) throws VelnonexException {

        // isNotInfoTask relies on both rules before it calls getAction().equals.
        String taskId = task.getId();
        if (StringUtil.isNotSet(taskId)) {
            throw new VelnonexException("Task id is missing.");
        }

        Task.Action action = task.getAction();
        if (action == null) {
            throw new VelnonexException("Task action is missing (task id=" + taskId + ").");
        }

    }
}
