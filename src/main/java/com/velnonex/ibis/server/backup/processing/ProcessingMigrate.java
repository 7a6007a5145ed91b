package com.velnonex.ibis.server.backup.processing;

import com.velnonex.ibis.common.version.IbisVersions;
import com.velnonex.ibis.plugins.utils.IBISPluginStreamUtils;
import com.velnonex.ibis.server.backup.ExecutionContext;
import com.velnonex.ibis.server.backup.RecoverySettings;
import com.velnonex.ibis.server.data.TransactionData;
import com.velnonex.ibis.server.datafacade.ExecutionDataFacade;
import com.velnonex.ibis.server.migration.IBISVersionMigration;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISUserEntity;
import com.velnonex.ibis.utils.IBISVersion;
import com.velnonex.ibis.utils.VelnonexException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

/**
 * Administrates steps needed for restoring actual processing data BEFORE the workflow is restored.
 */
public class ProcessingMigrate {

  /**
   * Synchronicity setting used when storing the processings.
   */
  public static final boolean USED_SYNCHRONOUS_EXEC_MODE = false;

  /**
   * Workflow thread name used for the migration; it matches the thread name used in the ProcessingCacheKey class.
   */
  public static final String USED_WORKFLOW_THREAD_NAME = "WThread-1";
  
  private ExecutionContext execCtx;
  private RecoverySettings ctx;
  private IBISUserEntity userEntity;
  private File userDir;
  private String nodeName;

  public ProcessingMigrate(ExecutionContext execCtx, RecoverySettings ctx, IBISUserEntity userEntity, File userDir, String nodeName) {
    this.execCtx = execCtx;
    this.ctx = ctx;
    this.userEntity = userEntity;
    this.userDir = userDir;
    this.nodeName = nodeName;
  }

  /**
   * Leaves execCtx, userEntity, userDir and nodeName null; any call that reaches
   * migrationFromLowerVersion needs them.
   */
  protected ProcessingMigrate(RecoverySettings ctx) {
    this.ctx = ctx;
  }

  public void restore() throws VelnonexException {
    // The two version checks exclude each other, so at most one route runs. Nothing runs without
    // migration or when the source has the same major.minor as the running version.
    if (ctx.isDoMigration() && ctx.getSourceIbisVersion().isSmallerThanIgnoringPatchLevel(IbisVersions.IBIS_VERSION_70)) {
      migrateFrom61(userDir);
    }
    if (isMigrationFrom70AndUpperVersion(ctx)) {
      migrateFrom70AndUpperVersion(userDir);
    }
  }

  /* begin protected methods */

  protected boolean isMigrationFrom70AndUpperVersion(RecoverySettings context) {
    // The source must be 7.0 or newer, and its major.minor version must be numerically below that of the
    // running version.
    return context.isDoMigration()
        && context.getSourceIbisVersion().isGreaterOrEqualIgnoringPatchLevel(IbisVersions.IBIS_VERSION_70)
        && context.getSourceIbisVersion()
            .isSmallerThanIgnoringPatchLevel(new IBISVersionMigration(IBISVersion.getActualVersion().toString()));
  }

  /**
   * Both routes run the same read-and-store steps.
   */
  protected void migrateFrom70AndUpperVersion(File userDir) throws VelnonexException {
    migrationFromLowerVersion(userDir);
  }

  /* end protected methods */

  /* begin private methods */

  private void migrationFromLowerVersion(File userDir) throws VelnonexException {
    // Processings are read from the user's tmp directory.
    File userTmpDir = new File(userDir, ProcessingFileConstants.USER_TMP_DIR_NAME);
    ProcessingReader reader = new ProcessingReader();
    Set<ProcessingDataRestoreData> processingDataSet = reader.readAll(userTmpDir, userEntity.getUserName(), nodeName);
    for (ProcessingDataRestoreData data : processingDataSet) {
      migrateSingleProcessing(data);
    }
  }

  private void migrateFrom61(File userDir) throws VelnonexException {
    migrationFromLowerVersion(userDir);
  }

  /**
   * Stores in the single calls the needed processing.
   * @param processingData The data of one processing.
   * @throws VelnonexException 
   */
  private void migrateSingleProcessing(ProcessingDataRestoreData processingData) throws VelnonexException {
    // A failing step throws and stops this and all following processings. Entries already written
    // to the cache stay there.
    storeTransactionData(processingData);
    storeInputData(processingData);
    storeInputVariables(processingData);
  }

  /**
   * Stores input variables which are sent to the workflows.
   * @param processingData The data of one processing.
   * @throws VelnonexException 
   */
  private void storeInputVariables(ProcessingDataRestoreData processingData) throws VelnonexException {
    String filePath = processingData.getInputVariableFilePath();
    String cacheKey = processingData.getInputVarCacheKey();
    IBISPropertyHandler propertyHandler = new IBISPropertyHandler(filePath);
    try {
      ExecutionDataFacade edf = execCtx.getDataFacade().getExecutionDataFacade();
      // Stored in asynchronous mode, like the other cache writes in this class.
      edf.setWFExecutionVariables(cacheKey, propertyHandler, USED_SYNCHRONOUS_EXEC_MODE);
    } catch (IOException e) {
      throw new VelnonexException("Error while writing variables into cache!", e);
    }
  }

  /**
   * Put the content of the input data file of the processing into the cache, so
   * that the workflows can use it.
   * @param processingData The data of one processing.
   * @throws VelnonexException
   */
  private void storeInputData(ProcessingDataRestoreData processingData) throws VelnonexException {
    String filePath = processingData.getInputDataFilePath();
    String cacheKey = processingData.getInputDataCacheKey();
    FileInputStream in = getInputStream(filePath);
    OutputStream out = getDataOutputStream(cacheKey);
    writeIntoCache(in, out);
  }

  private void writeIntoCache(FileInputStream in, OutputStream out) throws VelnonexException {
    try {
      boolean closeStreams = true;
      IBISPluginStreamUtils.readStream(in, out, closeStreams);
    } catch (IOException e) {
      throw new VelnonexException("Error while writing input data into cache!", e);
    }
  }

  private OutputStream getDataOutputStream(String cacheKey) throws VelnonexException {
    try {
      ExecutionDataFacade edf = execCtx.getDataFacade().getExecutionDataFacade();
      // The fixed thread name WThread-1 matches thread number 1, which ProcessingCacheKey uses for
      // every migrated key.
      return edf.getWFExecutionOutputStream(cacheKey, USED_WORKFLOW_THREAD_NAME, USED_SYNCHRONOUS_EXEC_MODE);
    } catch (IOException e) {
      throw new VelnonexException("Error while getting workflow execution output stream!", e);
    }
  }

  private FileInputStream getInputStream(String filePath) throws VelnonexException {
    File file = new File(filePath);
    try {
      return new FileInputStream(file);
    } catch (FileNotFoundException e) {
      throw new VelnonexException("File not found: " + file.getAbsolutePath() + " !", e);
    }
  }

  /**
   * Stores in the transaction data for a processing in the cache(ISPN).
   * @param processingData The data of one processing.
   * @throws VelnonexException 
   */
  private void storeTransactionData(ProcessingDataRestoreData processingData) throws VelnonexException {
    String filePath = processingData.getTransactionFilePath();
    String key = processingData.getTransactionCacheKey();

    TransactionData data = getTransactionData(filePath);
    // Points the transaction at the input data's cache key instead of the file name read from
    // disk, so the workflow finds the data in the cache.
    updateTransactionData(processingData, data);
    try {
      ExecutionDataFacade edf = execCtx.getDataFacade().getExecutionDataFacade();
      edf.setTransactionData(key, data);
    } catch (IOException e) {
      throw new VelnonexException("Error while writing transaction data into cache!", e);
    }
  }

  private void updateTransactionData(ProcessingDataRestoreData processingData, TransactionData data) {
    String inputDataKey = processingData.getInputDataCacheKey();
    data.setCurrentModuleInputFileName(inputDataKey);
  }

  /**
   * Returns the 'transaction-data' as a class from an XML file.
   * @param transactionFilePath Path of the file is_transaction.xml
   * @return 'transaction-data' as a class.
   * @throws VelnonexException 
   */
  private TransactionData getTransactionData(String transactionFilePath) throws VelnonexException {
    // ProcessingDataRestoreData already rejects an empty path.
    if (StringUtils.isEmpty(transactionFilePath)) {
      throw new VelnonexException("Could not find transaction data file (empty path).");
    }
    FileInputStream fis = null;
    TransactionData data;
    try {
      fis = new FileInputStream(transactionFilePath);
      data = new TransactionData(fis);
    } catch (IOException e) {
      throw new VelnonexException("Error while getting transaction data object from file!", e);
    } finally {
      // Runs whether opening or parsing succeeded or failed.
      IBISPluginStreamUtils.close(fis);
    }
    return data;
  }

  /* end private methods */
}
