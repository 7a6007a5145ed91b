package com.velnonex.ibis.server.utils;

import com.velnonex.ibis.plugins.utils.IBISPluginStreamUtils;
import com.velnonex.ibis.server.IBISTransactionManager;
import com.velnonex.ibis.server.ServerComponentRegistry;
import com.velnonex.ibis.server.SuspendMessageKey;
import com.velnonex.ibis.server.SuspendVariablesKey;
import com.velnonex.ibis.server.data.TransactionData;
import com.velnonex.ibis.server.datafacade.DataFacade;
import com.velnonex.ibis.server.datafacade.ExecutionDataFacade;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.IBISUtilsHandler;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.LinkOption;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collection;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Util class with helper methods to handle files and directories.
 */
public class CoreHelper {

  private static final IBISTracer Tracer = IBISTracer.getTracer(CoreHelper.class);
  private static final String FILE_EXTENSION_WFSP = ".wfsp";
  
  /**
   * SecureRandom is thread-safe, so one shared instance serves all callers.
   */
  private static final SecureRandom myRandom = new SecureRandom();
  
  /**
   * Serializes all directory polling across threads.
   */
  private static final Object DIR_CHECK_LOCK_OBJECT = new Object();
  
  /**
   * Milliseconds per wait; with the retry limit the worst case is 19 waits.
   */
  private static final int TIME_TO_WAIT_FOR_FILESYSTEM = 250;
  private static final int MAX_DIRECTORY_CHECK_RETRIES = 20;
  
  // avoid util class instantiation
  private CoreHelper() { }
  
  public static String getUniqueTmpFileName(String processId, String workflowName) {
    String tmpWorkflowName;
    // Only one trailing underscore is removed, avoiding a doubled separator in the name; a null
    // name appears as "null".
    if (workflowName != null && workflowName.endsWith("_")) {
      tmpWorkflowName = workflowName.substring(0, workflowName.length() - 1);
    } else {
      tmpWorkflowName = workflowName;
    }
    
    // Example: processId "P1" and workflowName "Order_" give "P1_Order_<date>_<thread>-<n>".
    // Math.abs leaves Integer.MIN_VALUE negative, so the suffix can read "--2147483648".
    return(processId + "_"
                     + tmpWorkflowName + "_"
                     + IBISUtilsHandler.getCurrentDateAsString() + "_"
                     + Thread.currentThread().getName() + "-"
                     + Math.abs(myRandom.nextInt()));
  }
  
  /**
   * Creates a directory with the specified name in the file system.
   * 
   * @param dirName name of directory to add - path of directory need not exist and will be created 
   * if necessary
   */
  public static void createDirectory(String dirName) {
    String tmpWorkDirRootName = dirName;
    String tmpDirName = "";
    
    // Splits at the last separator: "a/b/c" gives root "a/b" and name "c". Without a separator the
    // whole string is the root and the name stays empty.
    int index = dirName.lastIndexOf(File.separator);
    if (index != -1) {
      tmpWorkDirRootName = dirName.substring(0, index);
      tmpDirName = dirName.substring(index + File.separator.length(), dirName.length());
    }
    
    //create the working directory with the extracted file name and directory path
    createWorkingDirectoryInternal(tmpWorkDirRootName, tmpDirName, false);
    
  }
  
  public static void removeDirectory(String dirName) {
    try {
      File directory = new File(dirName);
      if (!directory.exists()) {
        return;
      }
      // A regular file at this path is left alone; a deletion failure is logged only, so callers
      // cannot tell it happened.
      if (FileUtils.isDirectory(directory, new LinkOption[0])) {
        FileUtils.deleteDirectory(directory);
      } 
    } catch(IOException e) {
      Tracer.error("Deleting directory " + dirName + " failed..", e);
    }
  }
  
  /**
   * Create the directory with the given name in the file system.
   * 
   * Create the working parent directory and all module and workflow
   * sub-directory for this parent directory.
   * 
   * @param workDirRootName parent/root directory for the given directory to create
   * @param dirName  directory to be created with the given parent directory
   */
  public static void createWorkingDirectory(String workDirRootName, String dirName) {
    if (Tracer.isDebugEnabled()) {
      Tracer.debug("createWorkingDirectory(" 
                                           + "workDirRootName=" + workDirRootName
                                           + ", dirName=" + dirName 
                                           + ")");
    }
    createWorkingDirectoryInternal(workDirRootName, dirName, true);
  }
  
  /**
   * Create the directory with the given name in the file system.
   * 
   * @param workDirRootName parent/root directory for the given directory to create
   * 
   * @param dirName directory to be created with the given parent directory
   * 
   * @param createModuleWorkflowDirs if true the module and workflow sub-directories are created (their name
   * is predefined) in the given directory.
   */
  private static void createWorkingDirectoryInternal(String workDirRootName, String dirName, boolean createModuleWorkflowDirs) {
      
    // Any existing path ends the call, even one lacking the module and workflow subdirectories or
    // one that is a plain file.
    File workDirFile = new File(workDirRootName, dirName);

    // check if working directory already exists - do nothing
    if (workDirFile.exists()) {
      return;
    }
    
    if (Tracer.isDebugEnabled()) {
      Tracer.debug("Create new working directory=" + workDirFile.getPath());
    }
    
    //create the working directory in the file system
    boolean isDirCreated = workDirFile.mkdirs();
    
    // Only a missing parent aborts; otherwise the wait below decides whether the directory became
    // visible.
    if (!isDirCreated && !new File(workDirRootName).exists()) {
      Tracer.error("createWorkingDirectoryInternal: parent directory does not exist: cannot create directory " +
      		workDirFile.getAbsolutePath() + "\n" + IBISTracer.getStackTrace());
      return;
    }
    
    if (createModuleWorkflowDirs) {
      // local variables for creation of module and workflow directory
      File moduleWorkDirFile = new File(workDirFile, "module");
      // mkdir results are not checked; the wait below looks only at workDirFile itself.
      moduleWorkDirFile.mkdir();
      File workflowWorkDirFile = new File(workDirFile, "workflow");
      workflowWorkDirFile.mkdir();
    }
    
    // A directory that never appears is only logged; callers get no exception.
    boolean dirExists = waitTillDirectoryExists(workDirFile);
    if (!dirExists) {
      Tracer
          .error("\n\ncreateWorkingDirectoryInternal: internal error during createWorkingDirectory " +
          		workDirFile.getAbsolutePath() + "\n\n");
    }
  }

  /**
   * Wait if the created directory is visible at the file system!
   * 
   * We perform MAX_DIRECTORY_CHECK_RETRIES check on the directory existence in 250 miliseconds intervall
   * for all accesses in any threads to the directory.
   * 
   * @param workDirFile directory to check
   * @return true if the directory exists
   */
  private static boolean waitTillDirectoryExists(File workDirFile) {
    
    // directory exists before we have to do logic
    boolean directoryExists = false;
    
    // lock for sync this operation on directory
    synchronized (DIR_CHECK_LOCK_OBJECT) {
      
      // Any exception, an interrupt during wait included, ends the polling and the method reports
      // false.
      try {
        
        int currentRetries = 0;
        
        // Pre-increment against != runs the body for counts 1 to 19: at most 19 checks and 19
        // waits of 250 ms, about 4.75 s, with no final check after the last wait.
        while (++currentRetries != MAX_DIRECTORY_CHECK_RETRIES) {
          
          if (workDirFile.exists()) {
            directoryExists = true;
            break;
          } else {
            if (Tracer.isDebugEnabled()) {
              Tracer.debug("waitTillDirectoryExists: wait " + TIME_TO_WAIT_FOR_FILESYSTEM + " ms ...");
            }
            // wait releases the lock for its duration, so other threads can run their own checks
            // meanwhile; nothing in this class notifies this lock, so each wait normally lasts the
            // full timeout.
            DIR_CHECK_LOCK_OBJECT.wait(TIME_TO_WAIT_FOR_FILESYSTEM);
          }
        }
      } catch (Exception ex) {
        // ignore exception, we continue to run the stuff with function return false
        if (Tracer.isDebugEnabled()) {
          Tracer.debug("waitTillDirectoryExists: exception ignored ", ex);
        }
      }
    }
    
    return directoryExists;
  }
  
  /**
   * Removes the path from a file name and returns just the name of a file from a complete file path.
   * 
   * @param filePath path of the file
   * @return file name of the file from the given path
   */
  public static String getFileNameFromPath(String filePath) {
    
    // Null yields null; example with '/': "a/b/c.txt" gives "c.txt", and "a/b/" gives "".
    int index = (filePath != null ? filePath.lastIndexOf(File.separator) : -1);

    if (index == -1) {
      return filePath;
    }

    return filePath.substring(index + File.separator.length(), filePath.length());
  }
  
  
  /**
   * Return true if the filePath given is based on the {@link File#separator} file separastor and not
   * just only the file name without a path. 
   * 
   * @param filePath
   * @return true if the filePath contains a path with {@link File#separator}
   */
  static boolean isFilePathWithSeparator(String filePath) {
    // A value using only another platform's separator counts as a bare name.
    return StringUtil.isSet(filePath) && filePath.contains(File.separator);
  }
  
  /**
   *  Close given inputStream, no exception thrown in this method
   *  
   *  @param is the input stream instance to close
   */
  public static void closeInputStream(InputStream is) {
    // Null streams and close failures are ignored.
    IOUtils.closeQuietly(is);
  }
  
  /**
   *  Close, but before flush, the given OutputStream. 
   *  
   *  No exception thrown in this method.
   *  
   *  @param os OutputStream instance to close
   */
  public static void flushAndCloseOutputStream(OutputStream os) {
    
    try {
      // flush the outputstream, sends data to destination
      if (os != null) {
        // A null stream is skipped; a failing flush is logged at debug and the close below still
        // runs.
        os.flush();  
      }
    } catch (IOException e) {
      // and ignore this exception
      if (Tracer.isDebugEnabled()) {
        Tracer.debug("Ignore Exception in flushing output stream ... ", e);
      }
    } finally {
      IOUtils.closeQuietly(os);
    }
  }
  
  private static boolean isVariableFilePath(String filePath) {
    // Classification is by suffix alone.
    return filePath.endsWith(FILE_EXTENSION_WFSP);
  }
  
  private static ExecutionDataFacade getExecutionDataFacade() {
    // The facade is looked up from the registry on every call rather than held.
    final DataFacade dataFacade = ServerComponentRegistry.getInstance().getDataFacade();
    return dataFacade.getExecutionDataFacade();
  }

  
  /**
   * Copy the data from a source WF execution into a different (new) execution of this WF definition.
   * 
   * If the sourceKey is denoted as variable/context data parameters, this operation is a NOP without
   * a side effect as no WF variables are allowed to be transferred in this way! (A WARN level)log message
   * is written to the log in this case.
   * 
   * @param sourceKey key of the source WF execution data
   * @param targetKey target key of the new execution
   * @param wfThreadName name of the WF thread run
   * @param isSynchronousExecMode 
   * @throws VelnonexException
   */
  public static void copyWFExecutionMessage(String sourceKey, String targetKey, String wfThreadName, boolean isSynchronousExecMode) 
                                                                                                      throws VelnonexException {
    
    if (Tracer.isDebugEnabled()) {
      Tracer.debug("copyWFExecutionMessage(" 
                                           + "sourceKey=" + sourceKey
                                           + ", targetKey=" + targetKey 
                                           + ")");
    }
    
    // Variables keys are refused without an exception: nothing is copied and the caller continues.
    if (isVariableFilePath(sourceKey)) {
      if (Tracer.isWarnEnabled()) {
        Tracer.warn("copyWFExecutionMessage: invalid sourceKey given, keys for variable data are not supported here; "+
                     "sourceKey=" + sourceKey + ", targetKey=" + targetKey);
      }
      return;
    }
    
    OutputStream tmpOS = null;
    try {
      final InputStream tmpIS = getExecutionDataFacade().getWFExecutionInputStream(sourceKey);
      tmpOS = getExecutionDataFacade().getWFExecutionOutputStream(targetKey, wfThreadName, isSynchronousExecMode);

      if (Tracer.isDebugEnabled()) {
        Tracer.debug("copyWFExecutionMessage(): copy data to WF execution="+sourceKey);
      }
      
      // copy data from source execution stream into the target execution
      IBISPluginStreamUtils.readStream(tmpIS, tmpOS);

    } catch (IOException ex) {
      // Only IOException is wrapped; runtime exceptions from the facade pass through unchanged,
      // and the output stream is still closed.
      Tracer.error("Error during copyWFExecutionMessage!", ex);
      throw new VelnonexException("Error copying files for WF execution!", ex);
    } finally {
      flushAndCloseOutputStream(tmpOS);
    }
  }
  
  /**
   * Move Suspended Module input data and/or transaction variables existing for the suspend based on the WF File 
   * name sent to the Suspend and the given WF directory 
   * 
   * @param sourceDirName source directory name of the WF execution data
   * @param targetDirName
   * @param fileNameParam may contain a metadata file extension eg. _vm - this is not part of 
   * the file name in the store
   * @param processId
   * 
   * @throws VelnonexException
   */
  public static void moveWFExecutionDataAndVariableIfExistsToSuspendStore(String sourceDirName,
                                                                          String targetDirName, 
                                                                          String fileNameParam, 
                                                                          String processId) throws VelnonexException {
    Tracer.debugf("moveWFExecutionDataAndVariableIfExistsToSuspendStore: sourceDirName=%s, targetDirName=%s, fileNameParam=%s", sourceDirName, targetDirName, fileNameParam);
    // Only one trailing "_vm" is removed: "msg_vm" gives "msg".
    String fileName = StringUtils.removeEnd(fileNameParam, "_vm");
    String sourceKey = sourceDirName + File.separator + fileName;
    String targetKey = targetDirName + File.separator + fileName;
    
  
    if (getExecutionDataFacade().existsWFExecutionStream(sourceKey)) {
      final SuspendMessageKey cacheKey = new SuspendMessageKey(targetKey);
      try {
        copyWFExecutionMessageDataToSuspendedStore(sourceKey, cacheKey, processId);
      } finally {
        // Removal runs in finally: the source entry is dropped even if the copy throws, and the
        // exception then skips the variables step below.
        getExecutionDataFacade().removeWFExecutionInputStream(sourceKey);
      }
    } else {
      Tracer.debugf("moveWFExecutionDataAndVariableIfExistsToSuspendStore: WFExecutionStream does not exist: %s", sourceKey);
    }
    
    // Variables travel under the data key plus ".wfsp", e.g. "dir/msg" becomes "dir/msg.wfsp";
    // each part is moved only if its source exists.
    final String sourceVariablesKey = sourceKey + FILE_EXTENSION_WFSP;
    final String targetVariablesKey = targetKey + FILE_EXTENSION_WFSP;
    if (getExecutionDataFacade().existsWFExecutionVariables(sourceVariablesKey)) {
      final SuspendVariablesKey cacheKey = new SuspendVariablesKey(targetVariablesKey);
      try {
        copyWFExecutionVariablesToSuspendedStore(sourceVariablesKey, cacheKey);
      } finally {
        getExecutionDataFacade().removeWFExecutionVariables(sourceVariablesKey);
      }
    } else {
      Tracer.debugf("moveWFExecutionDataAndVariableIfExistsToSuspendStore: WFExecutionVariables entry does not exist: %s", sourceVariablesKey);
    }

  }
  
  
  /**
   * Copy the data from a source WF execution into a new suspended transaction store.
   * 
   * @param sourceKey
   * @param targetKey 
   * @param processId
   * 
   * @throws VelnonexException
   */
  private static void copyWFExecutionMessageDataToSuspendedStore(String sourceKey, SuspendMessageKey targetKey, String processId) 
                                                                                                      throws VelnonexException {
    OutputStream tmpOS = null;
    try {
      
      Tracer.debugf("copyWFExecutionMessageDataToSuspendedStore(sourceKey=%s, cacheKey=%s)", sourceKey, targetKey);
      
      final InputStream tmpIS = getExecutionDataFacade().getWFExecutionInputStream(sourceKey);
      tmpOS = getExecutionDataFacade().getSuspendTransactionDataOutputStream(targetKey);
      
      // copy data from source execution stream into the target execution
      IBISPluginStreamUtils.readStream(tmpIS, tmpOS);

    } catch (Exception ex) {
      // Unlike the copies into the execution store, every exception is wrapped here.
      Tracer.error("Error during readStream in copyWFExecutionMessageDataToSuspendedStore", ex);
      throw new VelnonexException("error copying suspended input data", ex);
    } finally {
      flushAndCloseOutputStream(tmpOS);      
      // Runs in finally, so the suspended transaction data points to the target key even when the
      // copy failed.
      updateSuspendedTransactionDataWithTargetPath(targetKey, processId);
    }
  }


  private static void updateSuspendedTransactionDataWithTargetPath(SuspendMessageKey targetKey,
                                                                   String processId) {
    // update the main transaction data entry
    TransactionData taData = IBISTransactionManager.getInstance().getSuspendedTransactionData(processId);
    
    // finally persists the correct file name path for the module data
    taData.setCurrentModuleInputFileName(targetKey.getKeyString());
    IBISTransactionManager.getInstance().updateSuspendedTransactionData(processId, taData);
  }

  
  private static void copyWFExecutionVariablesToSuspendedStore(String sourceKey, SuspendVariablesKey targetKey) throws VelnonexException {
    try {
      
      Tracer.debugf("copyWFExecutionVariablesToSuspendedStore(sourceKey=%s, targetKey=%s)", sourceKey, targetKey);
      final IBISPropertyHandler variables = getExecutionDataFacade().getWFExecutionVariables(sourceKey);
      getExecutionDataFacade().setSuspendTransactionVariables(targetKey, variables);
    } catch (Exception ex) {
      Tracer.error("Error setting variables in copyWFExecutionVariablesToSuspendedStore", ex);
      throw new VelnonexException("error copying variables for WF execution", ex);
    }
  }

  /**
   * moveSuspendedFilesForWFExecution
   * 
   * This method move a suspended module input and/or variable data to a new location.
   * 
   * 
   * @param taData main suspended transaction data entry
   * @param workflowDirectory workflow directory reference name
   * @param userWorkDir user work directory (root path for all temp files) of a restarted transaction
   * @param wfThreadName name of the WF thread run
   * @param isSynchronousExecMode
   * 
   * @throws VelnonexException
   */
  public static void moveSuspendedFilesForWFExecution(final TransactionData taData, 
                                                      final String workflowDirectory, 
                                                      final String userWorkDir,
                                                      final String wfThreadName,
                                                      final boolean isSynchronousExecMode) throws VelnonexException {
    
    Tracer.debugf("moveSuspendedFilesForWFExecution: userWorkDir = %s", userWorkDir);
    
    final String userSuspendDir = getSuspendUserDirectory(workflowDirectory);
    
    // The module input path in taData is rewritten before any data moves, so a failed move leaves
    // taData pointing at userWorkDir.
    final String currentModuleFileName = updateModuleInputFilePathAndGetModuleFileName(taData, userWorkDir);
    
    Tracer.debugf("moveSuspendedFilesForWFExecution: currentModuleFileName=%s, userSuspendDir=%s", currentModuleFileName, userSuspendDir);
    
    // module file and 'state' transaction file to move to the new (temp) directory
    moveSuspendedDataAndVariablesIfExistsForWFExecution(userSuspendDir, userWorkDir, 
                                                        currentModuleFileName, wfThreadName, isSynchronousExecMode);
    
    // all transaction files of the input file name stack to move to the new directory
    for (String transactionFile : taData.getLogTAISInputFileNameStackAsList()) {
      String fileName = getFileNameFromPath(transactionFile);
      moveSuspendedDataAndVariablesIfExistsForWFExecution(userSuspendDir, userWorkDir, 
          fileName, wfThreadName, isSynchronousExecMode);
    }
  }
  
  /**
   * Move suspended module input and variables data of the waiting transactions into the given user work directory.
   * 
   * The current module input file name of each transaction data entry is updated to the new file path.
   * 
   * @param suspendWaitingTADataList
   * @param userWorkDir
   * @param wfThreadName
   * @param isSynchronousExecMode
   * 
   * @throws VelnonexException
   */
  public static void moveSuspendedWaitTransactionRelatedFilesToWorkDir(final Collection<TransactionData> suspendWaitingTADataList,
                                                                       final String userWorkDir,
                                                                       final String wfThreadName, 
                                                                       final boolean isSynchronousExecMode) throws VelnonexException {
    Tracer.debugf("moveSuspendedWaitTransactionRelatedFilesToWorkDir: target userWorkDir = %s", userWorkDir);
    
    // Null or empty is a no-op.
    if (suspendWaitingTADataList == null || suspendWaitingTADataList.isEmpty()) {
      return;
    }
    
    // create new file name for all potential suspend wait input data transaction
    for (TransactionData waitTaData : suspendWaitingTADataList) {
    
      // Here the stored path is the source key as is; an entry is repointed only after its move
      // succeeds, so an exception leaves it and later entries unchanged while earlier ones are
      // already updated.
      String sourceKey = waitTaData.getCurrentModuleInputFileName();
      String targetKey = userWorkDir + File.separator + getFileNameFromPath(sourceKey);

      moveSuspendedDataAndVariablesIfExistsForWFExecution(sourceKey, targetKey, wfThreadName, isSynchronousExecMode);
      
      // set now the correct file name of the waiting transaction to the new (temp) directory.
      waitTaData.setCurrentModuleInputFileName(targetKey);
      
    }
  }

  /**
   * updateSuspendTADataCurrentInputFileNamePath
   * 
   * This method changes the working directory of all WF waiting transaction in the given container.
   * 
   * The file name itself is kept.
   * 
   * @param suspendWaitingTADataList
   * @param userSuspendDir
   */
  public static void updateSuspendTADataCurrentInputFileNamePath(final Collection<TransactionData> suspendWaitingTADataList,
                                                                 final String userSuspendDir) {
    Tracer.debugf("updateSuspendTADataCurrentInputFileNamePath: userSuspendDir = %s", userSuspendDir);
    
    if (suspendWaitingTADataList == null || suspendWaitingTADataList.isEmpty()) {
      return;
    }
    
    // create new file name for all potential suspend wait input data transaction
    for (TransactionData waitTaData : suspendWaitingTADataList) {
      String fileName = getFileNameFromPath(waitTaData.getCurrentModuleInputFileName());
      // Only the stored path changes; no data is moved.
      waitTaData.setCurrentModuleInputFileName(userSuspendDir + File.separator + fileName);
    }
  }

  /**
   * Example with '/': "wf" gives "wf/suspend".
   */
  public static String getSuspendUserDirectory(String workflowDirectory) {
    return workflowDirectory + File.separator + "suspend";
  }

  private static void moveSuspendedDataAndVariablesIfExistsForWFExecution(String sourceKeyDirNamePrefix,
                                                                          String targetKeyDirNamePrefix,
                                                                          String fileName, 
                                                                          String wfThreadName, boolean isSynchronousExecMode) 
                                                                          throws VelnonexException {
    
    Tracer.debugf("moveSuspendedDataAndVariablesIfExistsForWFExecution: sourceKeyDirNamePrefix=%s, targetKeyDirNamePrefix=%s, fileName=%s", sourceKeyDirNamePrefix, targetKeyDirNamePrefix, fileName);
    final String sourceKey = sourceKeyDirNamePrefix + File.separator + fileName;
    final String targetKey = targetKeyDirNamePrefix + File.separator + fileName;
    
    moveSuspendedDataAndVariablesIfExistsForWFExecution(sourceKey, targetKey, wfThreadName, isSynchronousExecMode);
  }
  
  private static void moveSuspendedDataAndVariablesIfExistsForWFExecution(String sourceKey,
                                                                          String targetKey, 
                                                                          String wfThreadName, 
                                                                          boolean isSynchronousExecMode) 
                                                                          throws VelnonexException {
    
    final SuspendMessageKey suspendMessageKey = new SuspendMessageKey(sourceKey);
    if (getExecutionDataFacade().existsSuspendTransactionDataInputStream(suspendMessageKey)) {
      try {
        copySuspendedMessageDataToExecMainStore(suspendMessageKey, targetKey, wfThreadName, isSynchronousExecMode);
      } finally {
        // Same move rule as above: the suspended entry is removed even if the copy throws, and the
        // exception skips the variables step.
        getExecutionDataFacade().removeSuspendTransactionDataInputStream(suspendMessageKey);
      }
    } else {
      Tracer.debugf("moveSuspendedDataAndVariablesIfExistsForWFExecution: TransactionDataInputStream does not exist: %s", suspendMessageKey);
    }
    
    final String varSourceKey = sourceKey + FILE_EXTENSION_WFSP;
    final String varTargetKey = targetKey + FILE_EXTENSION_WFSP;    
    final SuspendVariablesKey suspendVariablesKey = new SuspendVariablesKey(varSourceKey);
    if (getExecutionDataFacade().existsSuspendTransactionVariables(suspendVariablesKey)) {
      try {
        copySuspendedVariablesToExecMainStore(suspendVariablesKey, varTargetKey, isSynchronousExecMode);
      } finally {
        getExecutionDataFacade().removeSuspendTransactionVariables(suspendVariablesKey);
      }
    } else {
      Tracer.debugf("moveSuspendedDataAndVariablesIfExistsForWFExecution: TransactionVariables entry does not exist: %s", suspendVariablesKey);
    }
  }

  private static void copySuspendedMessageDataToExecMainStore(SuspendMessageKey suspendMessageDataKey,
                                                              String targetKey, String wfThreadName, boolean isSynchronousExecMode) 
                                                              throws VelnonexException {
    
    OutputStream tmpOS = null;
    try {
      
      Tracer.debugf("copySuspendedMessageDataToExecMainStore: suspendMessageDataKey=%s, targetKey=%s", suspendMessageDataKey, targetKey);
      
      // Note: use *suspend transaction* data
      final InputStream tmpIS = getExecutionDataFacade().getSuspendTransactionDataInputStream(suspendMessageDataKey);
      tmpOS = getExecutionDataFacade().getWFExecutionOutputStream(targetKey, wfThreadName, isSynchronousExecMode);

      // copy data from source execution stream into the target execution
      IBISPluginStreamUtils.readStream(tmpIS, tmpOS);
    } catch (IOException ex) {
      Tracer.error("Error copying suspended data to exec main store", ex);
      throw new VelnonexException("Error copying suspended input data", ex);
    } finally {
      flushAndCloseOutputStream(tmpOS);
    }
    
  }
  
  private static void copySuspendedVariablesToExecMainStore(SuspendVariablesKey suspendVariablesKey, String targetKey, boolean isSynchronousExecMode) 
                                                                                                           throws VelnonexException {
    try {
      Tracer.debugf("copySuspendedVariablesToExecMainStore(): suspend variables key=%s", suspendVariablesKey);
      final IBISPropertyHandler variables = getExecutionDataFacade().getSuspendTransactionVariables(suspendVariablesKey);
      getExecutionDataFacade().setWFExecutionVariables(targetKey, variables, isSynchronousExecMode);
    } catch (Exception ex) {
      Tracer.error("Error in copySuspendedVariablesToExecMainStore", ex);
      throw new VelnonexException("error copying suspend variables for WF execution", ex);
    }
  }
  
  static String updateModuleInputFilePathAndGetModuleFileName(final TransactionData taData, final String userWorkDir) {
    final String currentFileName = getFileNameFromPath(taData.getCurrentModuleInputFileName());
    // Only a value containing the separator is rewritten; a bare name is kept. Example with '/':
    // "/s/suspend/m1" and userWorkDir "/w" give "/w/m1" and return "m1".
    if (isFilePathWithSeparator(taData.getCurrentModuleInputFileName())) {
      if (Tracer.isDebugEnabled()) {
        Tracer.debug("updateModuleInputFilePathAndGetModuleFileName(): replace input module file name [" 
            + taData.getCurrentModuleInputFileName() + "] with ["+userWorkDir+ File.separator + currentFileName + "]");
      }
      taData.setCurrentModuleInputFileName(userWorkDir + File.separator + currentFileName);
    }
    return(currentFileName);
  }
  
  /**
   * Move a list of crash waiting transaction input data from the transient store to 
   * the WF execution thread and rename/adapt the file name and create the path to it.
   * 
   * @param waitTransactionDataList
   * @param userWorkDir
   * @param wfThreadName 
   * @param isTransientCacheMode
   */
  public static void moveRestartWaitTransactionRelatedFilesToWorkDir(
                                                                     final Collection<TransactionData> waitTransactionDataList,
                                                                     final String userWorkDir,
                                                                     final String wfThreadName,
                                                                     final boolean isTransientCacheMode) {
    // The size is read for the log arguments even when debug is off, so a null list throws
    // NullPointerException.
    Tracer.debugf(
                  "moveRestartRelatedWaitTransactionFilesToWorkDir; crashRestartWaitTransactionFiles=%s, userWorkDir=%s", 
                  waitTransactionDataList.size(), 
                  userWorkDir);
    
    if (waitTransactionDataList.isEmpty()) {
      return;
    }
    
    // Two keys per entry are added, so the list grows past its initial capacity.
    final Collection<String> keys = new ArrayList<String>(waitTransactionDataList.size());
    
    // Both old keys are collected before the path is rewritten; reversing these steps would
    // collect keys under userWorkDir.
    for (TransactionData transactionData: waitTransactionDataList) {
      keys.add(transactionData.getCurrentModuleInputFileName());
      keys.add(transactionData.getCurrentModuleInputFileName() + FILE_EXTENSION_WFSP);
      transactionData.setCurrentModuleInputFileName(userWorkDir + File.separator + getFileNameFromPath(transactionData.getCurrentModuleInputFileName()));
    }
    
    // One batch call moves all collected data after every entry has been repointed.
    getExecutionDataFacade().movePersistedOtherExecDataFilesToWFExecStore(keys, userWorkDir, wfThreadName, isTransientCacheMode);
  }
  
}
