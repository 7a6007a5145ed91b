package com.velnonex.ibis.configuration.workflowtool.twf.testresults;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.common.IBISClient;
import com.velnonex.ibis.configuration.ui.dialog.WorkerDialog;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.FileUtil;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.utils.IBISWorkerThread;
import com.velnonex.ibis.configuration.utils.WorkSpace;
import com.velnonex.ibis.configuration.utils.io.MultipartDownloadThread;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.I_IBISClientInterface;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.xsltext.Misc;

import java.awt.Component;
import java.io.File;
import java.io.FileOutputStream;

/**
 * Worker thread that downloads a test result data file and its variables file, which has the same
 * name plus ".wfsp", into the user's temp directory.
 */
public class TestResultsFileWorkerThread extends IBISWorkerThread {
    private static final IBISTracer Tracer = IBISTracer.getTracer(TestResultsFileWorkerThread.class);

    public final static String FILE_EXTENSION_VARIABLES = ".wfsp";

    private String serverFileName = "";
    private String serverPropertiesFileName = "";
    private String userName = "";
    private String objType = "";
    private String additionalUserGroup;

    private String localFilePath = "";
    private String localPropertiesFilePath = "";

    /**
     * Constructor
     * 
     * @param serverFileName The name of the file to be downloaded.
     * @param serverPropertiesFileName The name of the variables file to be downloaded.
     * @param userName The user who opens the file.
     * @param objectType The object type of the files to be downloaded.
     * @param additionalUserGroup
     */
    public TestResultsFileWorkerThread(String serverFileName, String serverPropertiesFileName, String userName, String objectType, String additionalUserGroup) {
        this.serverFileName = serverFileName;
        this.serverPropertiesFileName = serverPropertiesFileName;
        this.userName = userName;
        this.objType = objectType;
        this.additionalUserGroup = additionalUserGroup;

        // The guid gives each instance its own local file names, so separate downloads do not
        // overwrite each other.
        String guid = Misc.guid();

        this.localFilePath = WorkSpace.getDirectoryUserTmp() + "testresult_" + guid;
        // The variables file sits next to the data file, for example "testresult_<guid>" and
        // "testresult_<guid>.wfsp".
        this.localPropertiesFilePath = localFilePath + FILE_EXTENSION_VARIABLES;
    }

    /**
     * downloads the given file to a local workspace temp file
     * 
     * @param workerThread The thread that receives a download exception.
     * @param user The user who opens the file.
     * @param fileNameOnServer The name of the file to be downloaded.
     * @param localFileName The name of the local temporary file.
     * @param objectType The object type of the file to be downloaded.
     * @param handleException Defines whether exceptions are handed to the given Thread
     * @param additionalUserGroup
     */
    public static void downloadAndSaveLocal(IBISWorkerThread workerThread, String user, String fileNameOnServer, String localFileName,
            String objectType, boolean handleException, String additionalUserGroup) {
        // Blocks the calling thread until the download thread has finished. Without a client
        // nothing is downloaded and no exception is set.
        FileOutputStream fileOutputStream = null;
        try {
            I_IBISClientInterface client = IBISClient.getInstance();

            if (client != null) {
                // download the file from the server
                MultipartDownloadThread dlThread = new MultipartDownloadThread(client, user, fileNameOnServer, objectType, null, additionalUserGroup);
                File downloadFile = new File(localFileName);
                // The temp file is removed when the JVM exits.
                downloadFile.deleteOnExit();
                dlThread.setOutputFile(downloadFile);
                dlThread.start();
                dlThread.join();
                if (dlThread.exceptionOccured()) {
                    // Rethrown so that the download thread's failure reaches the handling below.
                    throw dlThread.getException();
                }
            }
        }
        catch (OutOfMemoryError e) {
            Tracer.debug("OutOfMemoryError exception caught ...", e);
            if (handleException) {
                workerThread.setException(new VelnonexException("OutOfMemoryError"));
            }
        }
        catch (Exception e) {
            if (handleException) {
                workerThread.setException(e);
            }
        }
        finally {
            FileUtil.close(fileOutputStream);
        }
    }

    /**
     * Shows a WorkerDialog using a {@link TestResultsFileWorkerThread}.
     * 
     * @param parentComponent
     * @param fileNameOnServer
     * @return the TestResultsFileWorkerThread or null in case of any error
     */
    public static TestResultsFileWorkerThread downloadAndSaveLocalWithWorkerDialog(Component parentComponent, String fileNameOnServer) {
        // Uses the current user, object type "TestResult", and shows an error popup on failure.
        return downloadAndSaveLocalWithWorkerDialog(parentComponent, fileNameOnServer, CurrentUser.getName(), "TestResult", false,
                CurrentUser.getUsedAdditionalUserGroup());
    }

    /**
     * Shows a WorkerDialog using a {@link TestResultsFileWorkerThread}.
     * 
     * @param parentComponent
     * @param fileNameOnServer
     * @param user
     * @param objectType
     * @param skipExceptionPopup true if the the popup will be skipped when an exception occurred
     * @param additionalUserGroup
     * @return the TestResultsFileWorkerThread or null in case of any error
     */
    public static TestResultsFileWorkerThread downloadAndSaveLocalWithWorkerDialog(Component parentComponent, String fileNameOnServer, String user,
            String objectType, boolean skipExceptionPopup, String additionalUserGroup) {
        // load data in thread
        TestResultsFileWorkerThread workerThread = new TestResultsFileWorkerThread(fileNameOnServer, fileNameOnServer + ".wfsp", user, objectType,
                additionalUserGroup);
        // open progress dialog
        WorkerDialog progressDialog = new WorkerDialog(BasePanel.myIBISConfigurationSuite.getParentFrame(), workerThread);
        progressDialog.setWorkerName(BasePanel.getLangString("ViewFileProgressInfo"));
        progressDialog.setWorkerInfo(BasePanel.getLangString("ViewFileProgressFilename") + " " + fileNameOnServer);
        progressDialog.setCancelable(false);
        // Errors are reported below, by a log entry and an optional popup, rather than by the
        // dialog.
        progressDialog.setDisplayError(false);
        progressDialog.show(parentComponent);
        // handle errors on downloading
        if (workerThread.exceptionOccured()) {
            Tracer.error("Could not download the test results from the server.", workerThread.getException());
            if (!skipExceptionPopup) {
                IBISMessage.getInstance().showError(parentComponent, workerThread.getException());
            }
            return null;
        }
        return workerThread;
    }

    public String getLocalDataStreamFilePath() {
        return localFilePath;
    }

    public String getLocalVariablesFilePath() {
        return localPropertiesFilePath;
    }

    @Override
    public void run() {
        // The data file goes first and its failure is recorded on this thread. The variables file
        // is downloaded with handleException false, so its absence does not mark the worker as
        // failed.
        downloadAndSaveLocal(this, userName, serverFileName, localFilePath, objType, true, additionalUserGroup);
        downloadAndSaveLocal(this, userName, serverPropertiesFileName, localPropertiesFilePath, objType, false, additionalUserGroup);
    }
}
