/*
 * Restarts a stored transaction. It moves the backup data under a RESTART_ directory, rewrites the
 * paths held in the transaction data and in the wait-transaction XML, and re-submits the job. It
 * then renames the directory to DELETE_ so that it can be removed. Callers drive it through
 * prepare, restart and cleanup in that order; the phase field gates each step, and a call in the
 * wrong phase is logged and ignored. An earlier partial run is recognised from the directory name,
 * and related execution data is copied to a separate persisted store so cleanup can remove it from
 * the other backup store.
 */
package com.velnonex.ibis.server.data;

import com.velnonex.ibis.plugins.utils.IBISPluginStreamUtils;
import com.velnonex.ibis.server.ServerComponentRegistry;
import com.velnonex.ibis.server.datafacade.binarystore.BinaryPath;
import com.velnonex.ibis.server.datafacade.binarystore.BinaryStore;
import com.velnonex.ibis.server.datafacade.binarystore.execution.ExecutionDataBinaryStoreUtil;
import com.velnonex.ibis.server.datafacade.binarystore.execution.LocalWFCVariablesStore;
import com.velnonex.ibis.utils.IBISTracer;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Visitor;
import org.dom4j.VisitorSupport;

public class RestartTransaction {

  private static final IBISTracer Tracer = IBISTracer.getTracer(RestartTransaction.class);

  /**
   * Together with TEST_DIR, these are the only directory names accepted when the data has not yet
   * been renamed.
   */
  private static final String WORK_DIR = "work";

  private static final String TEST_DIR = "test";

  private static final String RESTART_PREFIX = "RESTART_";

  private static final String DELETE_PREFIX = "DELETE_";

  /**
   * Moves from CREATED to PREPARED through prepare, or straight to RESTARTED if a DELETE_
   * directory is found. restart then moves PREPARED to RESTARTED, and cleanup moves RESTARTED to
   * DELETED.
   */
  enum Phase {
    CREATED, PREPARED, RESTARTED, DELETED
  }

  private final TransactionData transactionData;

  private final BinaryPath initialISTransactionXml;

  private final Document waitTransactionXmlDocument;

  private final BinaryStore mainBackupBinaryStore;

  private final BinaryStore otherBackupBinaryStore;

  /**
   * all wfsp paths and all additional wait stream and variables (start with same processID) have
   * to be saved to persistent binary store.
   */
  private final Collection<BinaryPath> persistedOtherExecDataBinaryPaths = new HashSet<>();

  /**
   * To be able to copy the additional data.
   */
  private final List<BinaryPath> waitTransactionXmlPaths = new ArrayList<>();

  /**
   * Receives every copy made by persistRelatedExecData; the paths copied here are recorded in
   * persistedOtherExecDataBinaryPaths.
   */
  private final BinaryStore otherExecDataPersistedStore;

  /**
   * Not final, because renameBasePaths replaces it with the RESTART_ name found in the path when
   * an earlier run already renamed the data.
   */
  private String restartDirName;

  /**
   * Stays null until renameBasePaths gets past the DELETE_ check; markAsSuccessfullyRestarted
   * dereferences it.
   */
  private BinaryPath restartDir;

  /**
   * Replaced by renameBasePaths with the DELETE_ name found in the path when an earlier run
   * already got that far.
   */
  private String deleteDirName;

  /**
   * Becomes non-null once the data sits under a DELETE_ directory, either found by renameBasePaths
   * or produced by markAsSuccessfullyRestarted. prepareForCleanUp and cleanup both rely on it.
   */
  private BinaryPath deleteDir;

  Phase currentPhase = Phase.CREATED;

  public RestartTransaction(TransactionData transactionData, BinaryPath transactionXmlBinaryPath,
      Document waitTransactionXmlDocument, BinaryStore mainBackupBinaryStore,
      BinaryStore otherBackupBinaryStore, BinaryStore otherExecDataPersistedStore) {
    this.transactionData = transactionData;
    this.initialISTransactionXml = transactionXmlBinaryPath;
    this.waitTransactionXmlDocument = waitTransactionXmlDocument;
    this.mainBackupBinaryStore = mainBackupBinaryStore;
    this.otherBackupBinaryStore = otherBackupBinaryStore;
    this.otherExecDataPersistedStore = otherExecDataPersistedStore;
    // One timestamp feeds both names, so 12345 yields RESTART_12345 and DELETE_12345, which lets
    // markAsSuccessfullyRestarted swap one name for the other.
    long timeStamp = new Date().getTime();
    this.restartDirName = RESTART_PREFIX + timeStamp;
    this.deleteDirName = DELETE_PREFIX + timeStamp;
  }

  /**
   * Prepare the restarting of the transaction. The base path of the transaction data is replaced from
   * 'work' or 'test' to 'RESTART_timeStamp' or if this is already happened - is checked.
   */
  public void prepare() throws IOException {
    if (Tracer.isDebugEnabled()) {
      Tracer.debug("1. prepareRestart: " + toString());
    }
    if (currentPhase != Phase.CREATED) {
      Tracer.debugf("Can not prepare. currentPhase = %s", currentPhase.name());
      return;
    }
    // renameBasePaths decides the next phase; if it throws, currentPhase stays CREATED and prepare
    // can be called again.
    currentPhase = renameBasePaths();
  }

  /**
   * prepare everything for cleanup
   */
  public void prepareForCleanUp() throws IOException {
    if (Tracer.isDebugEnabled()) {
      Tracer.debug("1. prepareForCleanUp: " + toString());
    }
    // When the phase is no longer CREATED, prepare returns without touching deleteDir, so the
    // check below sees whatever an earlier prepare or restart left.
    prepare();
    // A null deleteDir means the data still sits under RESTART_. Renaming it to DELETE_ lets
    // cleanup remove it without the job being re-submitted.
    if (deleteDir == null) {
      markAsSuccessfullyRestarted();
    }
    currentPhase = Phase.RESTARTED;
  }

  /**
   * restart the transaction.
   */
  public void restart() throws IOException {
    if (Tracer.isDebugEnabled()) {
      Tracer.debug("2. restartTransaction: " + toString());
    }
    if (currentPhase != Phase.PREPARED) {
      Tracer.debugf("Can not restart. currentPhase = %s", currentPhase.name());
      return;
    }
    // For a stopped process nothing is re-submitted or renamed, yet the phase still advances to
    // RESTARTED.
    if (!transactionData.isProcessStopped()) {
      ProcessingDataFromTransactionDataBuilder builder =
          new ProcessingDataFromTransactionDataBuilder();
      final ProcessingData processingData = builder.prepareAndBuildProcessingData(transactionData,
          waitTransactionXmlDocument, mainBackupBinaryStore);

      // Copying happens before the job is queued, so an IOException here leaves the phase at
      // PREPARED, with nothing added to the pool and nothing renamed.
      persistRelatedExecData();

      addToPool(processingData);
      // The directory is renamed to DELETE_ only after the job has been handed to the pool.
      markAsSuccessfullyRestarted();
    }
    currentPhase = Phase.RESTARTED;
  }

  public void cleanup() {
    if (Tracer.isDebugEnabled()) {
      Tracer.debug("3. cleanup: " + toString());
    }
    if (currentPhase != Phase.RESTARTED) {
      Tracer.debugf("Can not cleanup. currentPhase = %s", currentPhase.name());
      return;
    }
    // Removes the transaction data under the DELETE_ directory from the main backup store, then
    // the directory itself if it is empty. It then removes from the other backup store every path
    // recorded while copying.
    mainBackupBinaryStore.removeBinaryPathsByPrefix(deleteDir);
    mainBackupBinaryStore.removeDirectoryIfEmpty(deleteDir);
    otherBackupBinaryStore.remove(persistedOtherExecDataBinaryPaths);
    currentPhase = Phase.DELETED;
  }

  /**
   * Replace the base path of the transaction data from 'work' or 'test' to 'RESTART_' if this is
   * not already done or it is checked that this already happened.
   */
  private Phase renameBasePaths() throws IOException {
    // For example, 'root/work/tx.xml' splits into [root, work, tx.xml], and the element before the
    // file name is the directory holding the transaction XML.
    String[] pathElements = initialISTransactionXml.getStringPath().split("/");
    int length = pathElements.length;
    if (length < 2) {
      throw new IOException(
          "Invalid path for initialISTransactionXml=" + initialISTransactionXml);
    }
    String lastDirectory = pathElements[length - 2];

    // A DELETE_ directory means an earlier run already re-submitted the job, so only deleteDir is
    // rebuilt and the transaction data is left untouched.
    if (lastDirectory.contains(DELETE_PREFIX)) {
      deleteDirName = lastDirectory;
      deleteDir = BinaryPath
          .binaryPath(initialISTransactionXml.getPrefixPathAheadOf(lastDirectory).getStringPath()
              + deleteDirName + "/");
      return Phase.RESTARTED;
    }
    if (lastDirectory.contains(RESTART_PREFIX)) {
      // the binary paths have already been renamed previously
      restartDirName = lastDirectory;
    } else {
      // Anything other than exactly 'work' or 'test' is rejected.
      if (!lastDirectory.equals(WORK_DIR) && !lastDirectory.equals(TEST_DIR)) {
        throw new IOException(
            "Invalid path for initialISTransactionXml=" + initialISTransactionXml);
      }
      // replace the work or test directory with the new RESTART_timeStamp directory
      String workOrTestDir =
          StringUtils.substringBeforeLast(initialISTransactionXml.getStringPath(), "/");
      mainBackupBinaryStore.renameLastPathSegmentInBinaryPaths(
          BinaryPath.binaryPath(workOrTestDir + "/"), restartDirName);
    }

    // Built from the prefix ahead of the old directory, so it names the RESTART_ directory whether
    // that directory was just renamed or found already.
    restartDir = BinaryPath
        .binaryPath(initialISTransactionXml.getPrefixPathAheadOf(lastDirectory).getStringPath()
            + restartDirName + "/");

    // Must run before renamePathsInTransactionData, whose split would return null for a null
    // file-name stack and fail on its length.
    repairTransactionData(transactionData);

    this.renamePathsInTransactionData(transactionData, restartDirName);
    this.renameAndAssemblePathsInWaitTransactionXmlDocument(waitTransactionXmlDocument,
        restartDirName);

    return Phase.PREPARED;
  }

  /**
   * Replaces stacks that are null or consist only of the stack separator with empty strings.
   */
  private void repairTransactionData(TransactionData transactionData) {
    if (isNullOrStackSeparator(transactionData.getLogTAISInvokingWorkflowStack()))
      transactionData.setLogTAISInvokingWorkflowStack("");
    if (isNullOrStackSeparator(transactionData.getLogTAISInvokingModuleNameAndIdStack()))
      transactionData.setLogTAISInvokingModuleNameAndIdStack("");
    if (isNullOrStackSeparator(transactionData.getLogTAISInputFileNameStack()))
      transactionData.setLogTAISInputFileNameStack("");
  }

  /**
   * Matches null or the bare separator '###'; ignoring case has no effect on these characters.
   */
  private boolean isNullOrStackSeparator(String stringToCheck) {
    return stringToCheck == null || stringToCheck.equalsIgnoreCase("###");
  }

  private void renamePathsInTransactionData(TransactionData transactionData,
      String restartDirName) {
    // StringUtils.split treats each '#' as a separator and drops empty tokens, so 'a###b' gives
    // [a, b] and '' gives an empty array. join then puts the '###' separators back.
    String[] tmpFilePathsArray =
        StringUtils.split(transactionData.getLogTAISInputFileNameStack(), "###");
    String[] tmpAdaptedFilePathsArray = new String[tmpFilePathsArray.length];
    for (int i = 0; i < tmpFilePathsArray.length; i++) {
      tmpAdaptedFilePathsArray[i] = replaceWorkOrTestDir(tmpFilePathsArray[i], restartDirName);
    }
    transactionData.setLogTAISInputFileNameStack(StringUtils.join(tmpAdaptedFilePathsArray, "###"));
    // The current module input and the key are single paths; a null value passes through
    // replaceWorkOrTestDir unchanged.
    String curModuleInputFileNameStack = transactionData.getCurrentModuleInputFileName();
    transactionData
        .setCurrentModuleInputFileName(replaceWorkOrTestDir(curModuleInputFileNameStack, restartDirName));
    String key = transactionData.getKey();
    transactionData.setKey(replaceWorkOrTestDir(key, restartDirName));
  }

  /**
   * Replaces the work or test directory in the paths of the 'cf' elements with the restart
   * directory and collects the resulting paths.
   *
   * @param waitTransactionXmlDocument
   * @param restartDirName
   */
  private void renameAndAssemblePathsInWaitTransactionXmlDocument(
      final Document waitTransactionXmlDocument, final String restartDirName) {
    // Without a document no paths are collected, so persistRelatedExecData copies no
    // wait-transaction files.
    if (waitTransactionXmlDocument == null) {
      return;
    }
    Visitor visitor = new VisitorSupport() {

      @Override
      public void visit(Element element) {
        if (element.getName().equals("cf")) {
          // Each rewritten path is converted by getBinaryPathWithoutIBISRoot and remembered so
          // that persistRelatedExecData can copy it later.
          String newPath = replaceWorkOrTestDir(element.getText(), restartDirName);
          element.setText(newPath);
          waitTransactionXmlPaths
              .add(ExecutionDataBinaryStoreUtil.getBinaryPathWithoutIBISRoot(newPath));
        }
      }
    };
    waitTransactionXmlDocument.accept(visitor);
  }

  /**
   * Replaces the first 'work' segment and then the first 'test' segment bounded by slashes or
   * backslashes, repeating the leading separator on both sides. For example, C:\ibis\work\in.dat
   * with RESTART_12345 becomes C:\ibis\RESTART_12345\in.dat. A path holding both segments gets
   * both replaced, and a null path comes back as null.
   */
  static String replaceWorkOrTestDir(String path, String replacement) {
    String returnPath = path;
    if (path != null) {
      returnPath = returnPath.replaceFirst("([\\\\/])work[\\\\/]", "$1" + replacement + "$1");
      returnPath = returnPath.replaceFirst("([\\\\/])test[\\\\/]", "$1" + replacement + "$1");
    }
    return returnPath;
  }

  void persistRelatedExecData() throws IOException {
    Tracer.debugf(
        "persistRelatedExecData: persist %s waitTransaction files (+ corresponding wfsp files)",
        waitTransactionXmlPaths.size());
    for (BinaryPath binaryPath : waitTransactionXmlPaths) {
      // Only wait files whose path lies under the current RESTART_ directory are copied from the
      // main backup store, together with a '.wfsp' sibling when one exists.
      if (binaryPath.getStringPath().contains(restartDirName)) {
        copyEntryToPersistedOtherStore(mainBackupBinaryStore.getInputStream(binaryPath),
            binaryPath);
        BinaryPath wfspFileBinaryPath = BinaryPath.binaryPath(binaryPath.getStringPath() + ".wfsp");
        Optional<InputStream> inputStreamOptional =
            mainBackupBinaryStore.getInputStreamIfEntryExists(wfspFileBinaryPath);
        if (inputStreamOptional.isPresent()) {
          copyEntryToPersistedOtherStore(inputStreamOptional.get(), wfspFileBinaryPath);
        }
      } else { // waitTransaction file must have been persisted in a previous run already
        Tracer.debugf(
            "persistRelatedExecData: waitTransaction file must have been persisted in a previous run already: %s",
            binaryPath.getStringPath());
      }
    }

    // Entries in the other backup store whose path contains the process id between '@' signs; for
    // process 42 the pattern is '*@42@*'.
    Collection<BinaryPath> waitStreamAndVariablesPaths = getWaitStreamAndVariablesPaths();
    Tracer.debugf("persistRelatedExecData: persist %s waitStreamAndVariablesPaths",
        waitStreamAndVariablesPaths.size());
    for (BinaryPath binaryPath : waitStreamAndVariablesPaths) {
      copyEntryToPersistedOtherStore(binaryPath);
    }

    Collection<BinaryPath> localWFCVariablesPaths = getLocalWFCVariablesPaths();
    Tracer.debugf("persistRelatedExecData: persist %s localWFCVariablesPaths",
        localWFCVariablesPaths.size());
    for (BinaryPath binaryPath : localWFCVariablesPaths) {
      copyEntryToPersistedOtherStore(binaryPath);
    }
  }

  /**
   * get paths of additional binary datasets which have the same processID
   */
  private Collection<BinaryPath> getWaitStreamAndVariablesPaths() {
    return otherBackupBinaryStore.getBinaryPathsByPathPatternMatch(
        "*@" + transactionData.getProcessId() + "@*");
  }

  private Collection<BinaryPath> getLocalWFCVariablesPaths() {
    Set<BinaryPath> binaryPaths = new HashSet<>();

    String wfcVariablesPattern = "*vartmp/" + transactionData.getProcessId() + "/*";
    binaryPaths.addAll(otherBackupBinaryStore.getBinaryPathsByPathPatternMatch(wfcVariablesPattern));

    // remove paths that don't belong to an action's WfcProcessVariablesStore
    removeFalseVarTmpKeys(binaryPaths.iterator());

    return binaryPaths;
  }

  /**
   * remove any entries from 'keyIterator' that are not valid keys for variable data in the action's WfcProcessVariablesStore
   *
   * @param keyIterator iterator over an array of keys from the otherBackupBinaryStore
   */
  private static void removeFalseVarTmpKeys(Iterator<BinaryPath> keyIterator) {
    String key;

    // Removing through the iterator keeps the traversal valid while the set shrinks; keys rejected
    // by LocalWFCVariablesStore.isVarTmpKey are dropped.
    while (keyIterator.hasNext()) {
      key = keyIterator.next().getStringPath();
      if (!LocalWFCVariablesStore.isVarTmpKey(key)) {
        keyIterator.remove();
      }
    }
  }

  /**
   * Reads from the other backup store, whereas the wait-transaction copies read from the main
   * backup store.
   */
  private void copyEntryToPersistedOtherStore(BinaryPath binaryPath) throws IOException {
    InputStream inputStream = otherBackupBinaryStore.getInputStream(binaryPath);
    copyEntryToPersistedOtherStore(inputStream, binaryPath);
  }

  private void copyEntryToPersistedOtherStore(InputStream inputStream, BinaryPath binaryPath)
      throws IOException {
    IBISPluginStreamUtils.readStream(inputStream,
        otherExecDataPersistedStore.getOutputStream(binaryPath), true);
    // Recorded only after the copy returns, so a failed copy leaves the path out of what cleanup
    // removes.
    persistedOtherExecDataBinaryPaths.add(binaryPath);
    Tracer.debugf("copyEntryToPersistedStore: added to persisted storage: key '%s'", binaryPath);
  }

  private void addToPool(ProcessingData data) throws IOException {
    // Registers the job with the job data facade, then hands it to the multi-scheduler. An
    // interruption while scheduling is only logged, so restart still renames the directory
    // afterwards.
    ServerComponentRegistry serverComponentRegistry = ServerComponentRegistry.getInstance();
    serverComponentRegistry.getDataFacade().getJobDataFacade().addAsync(data);
    try {
      ServerComponentRegistry.getInstance().getMultiScheduler().addConversion(data);
    } catch (InterruptedException e) {
      Tracer.warn("restartTransaction: InterruptedException", e);
    }
  }

  private void markAsSuccessfullyRestarted() throws IOException {
    // Requires restartDir, which is set only when prepare got past the DELETE_ check. For example,
    // 'root/RESTART_12345/' gives deleteDir 'root/DELETE_12345/'.
    mainBackupBinaryStore.renameLastPathSegmentInBinaryPaths(restartDir, deleteDirName);
    deleteDir = BinaryPath.binaryPath(restartDir.getStringPath()
        .replaceFirst(restartDirName, deleteDirName));
  }

  @Override
  public String toString() {
    return "RestartTransaction{" + "initialISTransactionXml=" + initialISTransactionXml
        + ", transactionData=" + transactionData + '}';
  }
}
