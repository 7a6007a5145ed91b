/*
 * Offers a workbench action that downloads a newer client from the process engine, checks it and
 * leaves it in temporary install directories for the next restart. perform either brings back a
 * running download, repeats the restart notice for a finished one, or opens ToolsetUpdateDialog,
 * which compares server and client versions. If the user confirms and the directories are
 * writable, a DownloadUpdateDialog is shown, and showing it starts its run method on a new thread.
 * That thread downloads ibis.jar, ibis_tools.jar, the plugin files and the shared files one after
 * another as ".tmp" files, compares a combined Adler-32 string with the server's, and then renames
 * the files. The static progressUpdateDialog and the static progress flags are shared by every
 * action instance, so a later click still finds the state of the download.
 */
package com.velnonex.ibis.configuration.utils.actions;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.common.IBISClient;
import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJLabel;
import com.velnonex.ibis.configuration.ui.components.IBISJPanel;
import com.velnonex.ibis.configuration.ui.components.IBISJProgressBar;
import com.velnonex.ibis.configuration.ui.dialog.AbstractDialog;
import com.velnonex.ibis.configuration.ui.dialog.DialogPanel;
import com.velnonex.ibis.configuration.ui.labels.MultilineLabel;
import com.velnonex.ibis.configuration.ui.layout.PropertyLayout;
import com.velnonex.ibis.configuration.ui.util.ResourceManager;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.utils.ImageServer;
import com.velnonex.ibis.configuration.utils.WorkSpace;
import com.velnonex.ibis.configuration.utils.dialogs.instantmessages.InstantMessagingDialog;
import com.velnonex.ibis.configuration.utils.io.MultipartDownloadThread;
import com.velnonex.ibis.configuration.utils.io.MultipartEventListener;
import com.velnonex.ibis.configuration.utils.io.MultipartTransferEvent;
import com.velnonex.ibis.configuration.utils.options.WorkbenchGeneralInfos;
import com.velnonex.ibis.utils.IBISFileHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.I_IBISClientInterface;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.ServerConfiguration;
import com.velnonex.ibis.utils.property.type.MapProperty;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.Adler32;
import java.util.zip.Checksum;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.SwingUtilities;

/**
 * Workbench Update
 *
 *
 * This class updates the ibis.jar and ibis_tools.jar files.
 *
 */
public class ToolsetUpdateAction extends AbstractToolsetAction {
    private static final IBISTracer TRACER                 = IBISTracer.getTracer(ToolsetUpdateAction.class);

    private static final ImageIcon ICON                 = ImageServer.getInstance().getScaledImageIcon(
                                                                 "14x14/colored/context-menu_toolset-update_14.png",
                                                                 16, 16);
    /**
     * Files are written under these ".tmp" names and get the plain names only after every checksum
     * has matched, so a plain-named file in the temp directory marks a verified download.
     */
    private static final String IBIS_JAR_TMP = "ibis.jar.tmp";
    private static final String IBIS_TOOLS_JAR_TMP = "ibis_tools.jar.tmp";
    private static final String IBIS_JAR = "ibis.jar";
    private static final String IBIS_TOOLS_JAR = "ibis_tools.jar";
    /**
     * File type given to the download thread for the two core jars; plugins and shared files use
     * "deploy_plugin" and "deploy_shared".
     */
    private static final String FILE_TYPE = "deploy";
    /**
     * Resource key for the access-denied message; it is formatted with the path of the directory
     * that cannot be written.
     */
    private static final String UPDATE_ACCESS_DENIED = "UpdateAccessDenied";


    /**
     * Static so that any ToolsetUpdateAction instance can reach the running dialog; it is assigned
     * only by initializeProcessUpdateDialog and never cleared here.
     */
    private static DownloadUpdateDialog     progressUpdateDialog;

    private final Component parent;
    private final transient ResourceManager       bundle               = ResourceManager.getInstance(
                                                                               ToolsetUpdateAction.class,
                                                                               "workbench_update");

    private final Dimension dialogSize = new Dimension(650, 350);

    private final Dimension progressDialogSize = new Dimension(480, 210);

    public ToolsetUpdateAction(Component parent) {
        super("", ICON);
        // The name can be read from the bundle here because field initializers have already run
        // when the constructor body starts; the super call can only take an empty name.
        setName(getLangString("UpdateProgressInfo") + "...");
        this.parent = parent;
    }

    @Override
    protected String getLangString(String key) {
        return bundle.getString(key);
    }

    @Override
    protected String getLangString(String key, Object... params) {
        return bundle.getMessage(key, params);
    }

    @Override
    public void perform(ActionEvent event) {
        // Checks run in this order: a download in progress wins, so a second click shows the
        // hidden progress dialog again instead of starting another download. A completed update
        // whose files are all still present only repeats the restart notice, and every other case
        // opens the version dialog.
        if (DownloadUpdateDialog.isUpdateInProgress() && null != progressUpdateDialog) {
            progressUpdateDialog.foregroundDownload();
        } else {
            try {
                if (DownloadUpdateDialog.isUpdateCompleted() && isUpdateFileAvailable()) {
                    showUpdateCompletedDialog();
                } else {
                    showUpdateDialog();
                }
            } catch (VelnonexException e) {
                // Errors from fetching the server file lists are traced and shown relative to the
                // parent component.
                TRACER.info(e);
                IBISMessage.getInstance().showError(parent, e);
            }
        }

    }

    private void showUpdateCompletedDialog() {

        IBISMessage.getInstance().showInformation(parent, getLangString("UpdateRestartInfo"),
                getLangString("UpdateTitle"));
    }

    /**
     * Returns true only when both core jars and every plugin and shared file named by the server
     * exist under their final names, which happens only after the rename step has run. The server
     * lists are fetched again on each call. This is reached only when isUpdateCompleted is set,
     * which happens inside a DownloadUpdateDialog that initializeProcessUpdateDialog stored in
     * progressUpdateDialog.
     */
    private boolean isUpdateFileAvailable() throws VelnonexException {
        boolean isJarAvailable = new File(WorkSpace.getDirectoryInstallTmp(), IBIS_JAR).exists()
                && new File(WorkSpace.getDirectoryInstallTmp(), IBIS_TOOLS_JAR).exists();

        // Check if the plugin files are available
        if (isJarAvailable) {
            // Example: if the server lists plugins a.jar and b.jar and only a.jar exists, the loop
            // returns false at b.jar; the shared files are not checked then.
            for (String filename : progressUpdateDialog.getPluginFiles()) {
                isJarAvailable = new File(WorkSpace.getDirectoryInstallPluginTmp(), filename).exists();
                if (!isJarAvailable) {
                    return false;
                }
            }

            // Check if the shared files are available.
            for (String filename : progressUpdateDialog.getSharedFiles()) {
                isJarAvailable = new File(WorkSpace.getDirectoryInstallSharedTmp(), filename).exists();
                if (!isJarAvailable) {
                    return false;
                }
            }
        }

        return isJarAvailable;
    }

    private void showUpdateDialog() {
        ToolsetUpdateDialog dialog = new ToolsetUpdateDialog(parent, bundle);
        dialog.setSize(dialogSize);
        dialog.setLocationRelativeToOwner();
        dialog.setVisible(true);
        // The result of the confirmation dialog is read as soon as setVisible returns; a cancel
        // ends the action without any download.
        if (dialog.isCanceled()) {
            return;
        }

        // check if the installation directory of ibis.jar can be written
        if (!new File(WorkSpace.getDirectoryInstallLib()).canWrite()) {
            IBISMessage.getInstance().showError(
                    dialog,
                    getLangString(UPDATE_ACCESS_DENIED, WorkSpace.getDirectoryInstallLib()));
            return;
        }
        if (!WorkSpace.getDirectoryInstallTmp().canWrite()) {
            IBISMessage.getInstance().showError(
                    dialog,
                    getLangString(UPDATE_ACCESS_DENIED,
                            WorkSpace.getDirectoryInstallTmp().getAbsolutePath()));
            return;
        }

        // The progress dialog is owned by the confirmation dialog, so it is placed relative to it.
        initializeProcessUpdateDialog(dialog, bundle, progressDialogSize);
    }

    /**
     * Static because it assigns the static progressUpdateDialog; making the dialog visible is the
     * step that starts the download thread in DownloadUpdateDialog.setVisible.
     */
    private static void initializeProcessUpdateDialog(ToolsetUpdateDialog dialog, ResourceManager bundle, Dimension progressDialogSize) {
        progressUpdateDialog = new DownloadUpdateDialog(dialog, bundle);
        progressUpdateDialog.setSize(progressDialogSize);
        progressUpdateDialog.setLocationRelativeToOwner();
        progressUpdateDialog.setVisible(true);
    }

    /**
     * Confirmation dialog that lists the product and Java versions of the process engine and of
     * the workbench; its OK button carries the "Update" label.
     */
    private static class ToolsetUpdateDialog extends AbstractDialog {
        private final transient ResourceManager bundle;

        public ToolsetUpdateDialog(Component parent, ResourceManager bundle) {
            super(parent);
            this.bundle = bundle;
            buildDialog();
            // The product versions are compared ignoring case. Equal strings, for example "7.2" on
            // both sides, mean there is nothing to update, so the Update button stays disabled.
            okButton.setEnabled(!getClientIbisVersion().equalsIgnoreCase(getServerIbisVersion()));
        }

        @Override
        protected String getOkButtonLabelKey() {
            return "Update";
        }

        @Override
        protected String getLangString(String key) {
            return bundle.getString(key);
        }

        @Override
        protected String getLangString(String key, Object... params) {
            return bundle.getMessage(key, params);
        }

        private String getServerIbisVersion() {
            return ServerConfiguration.getServerVersion().getVersionString(true);
        }

        private String getServerJDKVersion() {
            MapProperty serverInfoMap =
                    ServerConfiguration.getProperty(ServerConfiguration.ServerInformationDefault);
            // With no server information map the JDK row shows an empty value, and the mismatch
            // notice in createInputPane then appears whenever the client reports a Java version.
            if (serverInfoMap == null) {
                return "";
            }
            return serverInfoMap.get(ServerConfiguration.ServerJDKVersion).getStringValue();
        }

        private String getClientJDKVersion() {
            return WorkbenchGeneralInfos.ClientJDKVersion.getStringValue();
        }

        protected String getClientIbisVersion() {
            return WorkbenchGeneralInfos.ClientVersionDefault.getStringValue();
        }

        @Override
        protected JComponent createInputPane() {
            DialogPanel panel = new DialogPanel();
            panel.setBorder(INPUT_PANE_BORDER);

            panel.addAsRow(new IBISJLabel(getLangString("ProcessEngine.Version") + ":"),
                    new IBISJLabel(getServerIbisVersion()));
            panel.addAsRow(new IBISJLabel(getLangString("Workbench.Version") + ":"),
                    new IBISJLabel(getClientIbisVersion()));

            panel.addAsRow(new IBISJLabel(getLangString("ProcessEngine.JavaVersion") + ":"),
                    new IBISJLabel(getServerJDKVersion()));
            panel.addAsRow(new IBISJLabel(getLangString("Workbench.JavaVersion") + ":"),
                    new IBISJLabel(getClientJDKVersion()));

            panel.addAsRow(new IBISJLabel(getLangString("")));
            panel.addAsRow(new MultilineLabel(getLangString("Summary")));

            // Unlike the product version check, this comparison is exact and case-sensitive; the
            // note is only added under the summary and does not block the update.
            if (!getServerJDKVersion().equals(getClientJDKVersion())) {
                panel.addAsRow(new IBISJLabel(getLangString("")));
                panel.addAsRow(new MultilineLabel(getLangString("UpdateJdkMismatch")));
            }
            return panel;
        }

        @Override
        protected String getDialogDescription() {
            return getLangString("UpdateInfoWithVersion");
        }

        @Override
        protected String getDialogTitle() {
            return getLangString("UpdateTitle");
        }

        @Override
        protected JComponent getFirstFocusComponent() {
            return getOkButton();
        }

        @Override
        protected boolean validateDialog() {
            return true;
        }

        @Override
        public String getComponentName() {
            return "ToolsetUpdate";
        }
    }

    /**
     *
     * This class updates the ibis.jar and ibis_tools.jar files.
     *
     */
    private static class DownloadUpdateDialog extends AbstractDialog implements Runnable {
        private static final IBISTracer IBIS_TRACER = IBISTracer.getTracer(DownloadUpdateDialog.class);
        /**
         * The progress bar runs from 0 to 100, which matches the percentage computed in
         * MyMultipartEventListener.
         */
        private static final int MINIMUM = 0;
        private static final int MAXIMUM = 100;
        /**
         * Shared with the outer action. In-progress is set when the dialog first becomes visible
         * and is cleared on cancel, on failure and always when run ends. Completed is set only
         * after all files are verified and renamed and is never reset here.
         */
        private static boolean isUpdateInProgress = false;
        private static boolean isUpdateCompleted = false;
        private final transient ResourceManager bundle;
        /**
         * Holds the thread of the file being transferred right now. It is replaced for each file,
         * so cancel and cleanup always act on the current transfer.
         */
        private transient MultipartDownloadThread dlThread;

        private IBISJLabel progressFileName;
        private IBISJLabel progressFileSize;
        private IBISJProgressBar progressBar;
        /**
         * Set by cancelDownload on the UI side and read by the worker after each file, so the
         * remaining downloads are not started.
         */
        private boolean wasCancelled;

        public DownloadUpdateDialog(Component parent, ResourceManager bundle) {
            super(parent);
            this.bundle = bundle;
            addWindowListener(new WindowAdapter() {
                @Override
                public void windowClosing(WindowEvent e) {
                    try {
                        cancelDownload();
                    } catch (VelnonexException excpetion) {
                        IBIS_TRACER.info(excpetion);
                        IBISMessage.getInstance().showError(parent, excpetion);
                    }
                }
            });
            buildDialog();
            // Cancel aborts the download, while the OK button is turned into "run in background":
            // it only hides the dialog and the worker goes on.
            getCancelButton().addActionListener(new ActionAdapter());
            getOkButton().setPreferredSize(new Dimension(180, 40));
            getOkButton().addActionListener(new BackgroundActionAdapter());
            getOkButton().setText(getLangString("RunInBackground"));
        }

        @Override
        protected String getLangString(String key) {
            return bundle.getString(key);
        }

        @Override
        protected JComponent createInputPane() {
            DialogPanel progressPanel = new DialogPanel(new PropertyLayout(10, 10));
            progressPanel.setBorder(BorderFactory.createEmptyBorder(0, 0, 10, 0));

            progressFileName = new IBISJLabel("");
            progressPanel.addAsRow(new IBISJLabel(getLangString("UpdateProgressFile")), progressFileName);

            progressFileSize = new IBISJLabel("");
            progressPanel.addAsRow(new IBISJLabel(getLangString("UpdateProgressFileSize")), progressFileSize);

            progressBar = IBISComponentFactory
                    .createHorizontalProgressBar(MINIMUM, MAXIMUM).withName("Update");

            IBISJPanel panel = new IBISJPanel();
            panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
            panel.setBorder(INPUT_PANE_BORDER);
            panel.add(progressPanel);
            panel.add(progressBar);
            return panel;
        }

        @Override
        protected String getDialogDescription() {
            return getLangString("UpdateProgressDownload");
        }

        @Override
        protected String getDialogTitle() {
            return getLangString("UpdateProgressInfo");
        }

        @Override
        protected JComponent getFirstFocusComponent() {
            return okButton;
        }

        @Override
        protected boolean validateDialog() {
            return true;
        }

        public static boolean isUpdateInProgress() {
            return isUpdateInProgress;
        }

        public static void setUpdateInProgress(boolean updateInProgress) {
            isUpdateInProgress = updateInProgress;
        }

        public static boolean isUpdateCompleted() {
            return isUpdateCompleted;
        }

        public static void setUpdateCompleted(boolean updateCompleted) {
            isUpdateCompleted = updateCompleted;
        }

        /**
         * The flags are set before the thread is stopped, so when the worker's join returns it
         * sees the cancel and starts no further file. Joining here waits until the current
         * transfer has ended, so deletePartialDownload finds the thread no longer alive and can
         * remove its file.
         */
        private void cancelDownload() throws VelnonexException {
            setUpdateInProgress(false);
            wasCancelled = true;
            // This goes through the overridden setVisible; with false it never starts a worker.
            setVisible(false);
            if (dlThread != null) {
                dlThread.cancel();
                try {
                    dlThread.join();
                } catch (InterruptedException e) {
                    IBIS_TRACER.debug("Download thread is interrupted.", e);
                    // The interrupt status is restored and the cleanup still runs.
                    Thread.currentThread().interrupt();
                }
            }

            deletePartialDownload();
        }

        /**
         * Deletes only ".tmp" files, and only when a thread exists and has stopped, so nothing is
         * removed while a transfer may still be writing. Plugin names come from a new server
         * request, while the shared directory is scanned for any ".tmp" entry.
         */
        private void deletePartialDownload() throws VelnonexException {
            if (dlThread != null && !dlThread.isAlive()) {
                List<String> pluginJars = getPluginFiles();
                if (new File(WorkSpace.getDirectoryInstallTmp(), IBIS_JAR_TMP).exists()) {
                    IBISFileHandler.deleteDirectoryRecursive(new File(WorkSpace.getDirectoryInstallTmp(),
                            IBIS_JAR_TMP).getAbsolutePath());
                }
                if (new File(WorkSpace.getDirectoryInstallTmp(), IBIS_TOOLS_JAR_TMP).exists()) {
                    IBISFileHandler.deleteDirectoryRecursive(new File(WorkSpace.getDirectoryInstallTmp(),
                            IBIS_TOOLS_JAR_TMP).getAbsolutePath());
                }
                for (String fileName : pluginJars) {
                    if (new File(WorkSpace.getDirectoryInstallPluginTmp(), fileName + ".tmp").exists()) {
                        IBISFileHandler
                                .deleteDirectoryRecursive(new File(WorkSpace.getDirectoryInstallPluginTmp(),
                                        fileName + ".tmp").getAbsolutePath());
                    }
                }
                deletePartialDownloadOfSharedDirectory();
            }
        }

        /**
         * File.list returns null when the directory is missing or cannot be read; that case is
         * treated as having nothing to delete.
         */
        private void deletePartialDownloadOfSharedDirectory() throws VelnonexException {
            String[] fileNames = WorkSpace.getDirectoryInstallSharedTmp().list();
            // The shared directory does not exist yet if the download was cancelled early
            if (fileNames == null) {
                return;
            }
            for (String fileName : fileNames) {
                if (fileName.endsWith(".tmp")) {
                    IBISFileHandler.deleteDirectoryRecursive(new File(
                            WorkSpace.getDirectoryInstallSharedTmp(), fileName).getAbsolutePath());
                }
            }
        }

        /**
         * Hiding does not stop the worker. Because the in-progress flag is still true,
         * foregroundDownload only shows the dialog again and never starts a second thread.
         */
        protected void backgroundDownload() {
            setVisible(false);
        }

        protected void foregroundDownload() {
            setVisible(true);
        }

        private class ActionAdapter implements ActionListener {
            @Override
            public void actionPerformed(ActionEvent event) {
                try {
                    DownloadUpdateDialog.this.cancelDownload();
                } catch (VelnonexException e) {
                    IBIS_TRACER.debug("Unable to cancel download.", e);
                    IBISMessage.getInstance().showError(DownloadUpdateDialog.this, e);
                }
            }
        }

        private class BackgroundActionAdapter implements ActionListener {
            @Override
            public void actionPerformed(ActionEvent e) {
                DownloadUpdateDialog.this.backgroundDownload();
            }
        }

        @Override
        public void setVisible(boolean visible) {
            // The in-progress flag is set before the worker starts, so only the first show
            // launches run. Example: the first show starts the thread, "run in background" hides
            // the dialog, and a later click calls foregroundDownload, which finds the flag true
            // and just shows it.
            if (!isUpdateInProgress() && visible) {
                setUpdateInProgress(true);
                Thread myThread = new Thread(this);
                myThread.start();
            }
            super.setVisible(visible);
        }

        @Override
        public String getComponentName() {
            return "DownloadUpdate";
        }

        @Override
        public void run() {
            try {
                // The lists are fetched once, so the same names drive the downloads, the checksum
                // string and the renames.
                List<String> pluginJars = getPluginFiles();
                List<String> sharedJars = getSharedFiles();
                // Each update method returns true to mean stop (cancelled or failed), so the ||
                // chain ends at the first failing stage and later stages never start.
                if (updateIbisJar()
                        || updateIbisToolsJar()
                        || updatePlugins(pluginJars)
                        || updateSharedLibrary(sharedJars)) {
                    IBIS_TRACER
                            .debug("Unable to update Workbench: Failed to downloaded required JARs.");
                    return;
                }

                // A checksum mismatch or a failed rename shows the failure notice; files not
                // renamed keep their ".tmp" names.
                if (validateChecksum(pluginJars, sharedJars)) {
                    boolean filesRenamed = renameJarFiles(pluginJars, sharedJars);
                    if(filesRenamed) {
                        updateCompleteAction();
                    }else {
                        setUpdateInProgress(false);
                        updateFailureAction();
                    }
                } else {
                    setUpdateInProgress(false);
                    updateFailureAction();
                }
            } catch (InterruptedException exception) {
                IBIS_TRACER.info("Workbench Update is interrupted.", exception);
                Thread.currentThread().interrupt();
                return;
            } catch (Exception exception) {
                IBIS_TRACER.info("Error during update.", exception);
                IBISMessage.getInstance().showError(this, exception);
                return;
            } finally {
                // Runs on every path, including success, so the progress dialog is always disposed
                // and a later click starts from the version dialog again.
                setUpdateInProgress(false);
                dispose();
            }
        }

        // Get the checksum of the jar files from the ProcessEngine.
        private String getFilesChecksumFromServer() throws VelnonexException {
            // With no client an empty string is returned, which never equals the computed checksum
            // string. A "UserIsNotRegistered" error is returned as that text, which can never
            // match either, because the computed string holds only digits and "@#@".
            try {
                I_IBISClientInterface client = IBISClient.getNonBlockingInstance();
                return client != null ? client.getObject(CurrentUser.getName(), "checksum", "ibis_ibis_tools_plugins") : "";
            } catch (VelnonexException e) {
                IBIS_TRACER.error("Unable to fetch server host name from target system.", e);
                if (e.getMessage().contains("UserIsNotRegistered")) {
                    return "UserIsNotRegistered";
                } else {
                    throw e;
                }
            }
        }
        
        private boolean validateChecksum(List<String> pluginFiles, List<String> sharedJars) throws IOException, VelnonexException {
            // Get checksum of all downloaded jar files on Workbench
            String ibisChecksum = String.valueOf(computeAdler32Checksum(WorkSpace.getDirectoryInstallTmp() + File.separator + IBIS_JAR_TMP));
            String ibisToolsChecksum = String.valueOf(computeAdler32Checksum(WorkSpace.getDirectoryInstallTmp() + File.separator + IBIS_TOOLS_JAR_TMP));

            StringBuilder finalChecksum = new StringBuilder(ibisChecksum + "@#@" + ibisToolsChecksum);
            for (String filename : pluginFiles) {
                String checksum = String.valueOf(computeAdler32Checksum(WorkSpace.getDirectoryInstallPluginTmp() + File.separator + filename + ".tmp"));
                finalChecksum = new StringBuilder(finalChecksum + "@#@" + checksum);
            }

            for (String filename : sharedJars) {
                String sharedFileCheckSum = String.valueOf(computeAdler32Checksum(WorkSpace.getDirectoryInstallSharedTmp() + File.separator + filename + ".tmp"));
                finalChecksum = new StringBuilder(finalChecksum + "@#@" + sharedFileCheckSum);
            }

            String filesChecksumFromServer = getFilesChecksumFromServer();
            TRACER.debug("Checksum Workbench: "+ finalChecksum);
            TRACER.debug("Checksum Process Engine: "+ filesChecksumFromServer);

            return finalChecksum.toString().equals(filesChecksumFromServer);
        }

        // Compute the checksum using Adler32 algorithm
        private long computeAdler32Checksum(String filePath) throws IOException {
            // Reads the whole file into memory; Adler32 yields an unsigned 32-bit value held in a
            // long.
            File file = new File(filePath);
            byte[] fileContent = Files.readAllBytes(file.toPath());
            Checksum checksum = new Adler32();
            checksum.update(fileContent, 0, fileContent.length);
            return checksum.getValue();
        }
        
        /**
         * ibis.jar is renamed before ibis_tools.jar, and && skips the second rename if the first
         * fails. Plugin and shared renames stop at the first failure, which leaves the rest as
         * ".tmp" while earlier renames stay done. File.renameTo reports failure by returning false
         * and behaves differently on different platforms.
         */
        private boolean renameJarFiles(List<String> pluginFiles, List<String> sharedLibraryFiles) {
            File ibisJarTemp = new File(WorkSpace.getDirectoryInstallTmp(), IBIS_JAR_TMP);
            File ibisJar = new File(WorkSpace.getDirectoryInstallTmp(), IBIS_JAR);
            File ibisToolsJarTemp = new File(WorkSpace.getDirectoryInstallTmp(), IBIS_TOOLS_JAR_TMP);
            File ibisToolsJar = new File(WorkSpace.getDirectoryInstallTmp(), IBIS_TOOLS_JAR);

            boolean renameSuccessful = ibisJarTemp.renameTo(ibisJar) && ibisToolsJarTemp.renameTo(ibisToolsJar);

            if (renameSuccessful) {
                for (String filename : pluginFiles) {
                    File tmpFile = new File(WorkSpace.getDirectoryInstallPluginTmp(), filename + ".tmp");
                    File originalFile = new File(WorkSpace.getDirectoryInstallPluginTmp(), filename);
    
                    renameSuccessful = tmpFile.renameTo(originalFile);
                    if (!renameSuccessful) {
                        return false;
                    }
                }
    
                for (String sharedLibraryFileName : sharedLibraryFiles) {
                    File tmpFile = new File(WorkSpace.getDirectoryInstallSharedTmp(), sharedLibraryFileName + ".tmp");
                    File originalFile = new File(WorkSpace.getDirectoryInstallSharedTmp(), sharedLibraryFileName);
    
                    renameSuccessful = tmpFile.renameTo(originalFile);
                    if (!renameSuccessful) {
                        return false;
                    }
                }
    
                return true;
            }
            return renameSuccessful;
        }

        /**
         * "plugins" and "shared" select directories that are created if missing; any other value,
         * such as "tmp", uses the install temp directory as it is. The output file is the server
         * file name plus ".tmp".
         */
        private void downloadFile(String directoryName) throws InterruptedException, IOException {
            File targetDir;

            if ("plugins".equals(directoryName)) {
                targetDir = WorkSpace.getDirectoryInstallPluginTmp();
                if (!targetDir.exists() && !targetDir.mkdirs()) {
                    throw new IOException("Failed creating directory " + targetDir.getAbsolutePath());
                }
            } else if ("shared".equals(directoryName)) {
                targetDir = WorkSpace.getDirectoryInstallSharedTmp();
                if (!targetDir.exists() && !targetDir.mkdirs()) {
                    throw new IOException("Failed to create directory " + targetDir.getAbsolutePath());
                }
            } else {
                targetDir = WorkSpace.getDirectoryInstallTmp();
            }

            dlThread.setOutputFile(new File(targetDir, dlThread.getFileName() + ".tmp"));
            dlThread.addListener(new MyMultipartEventListener());
            // This runs on the worker thread, so the Swing label is updated through invokeLater.
            SwingUtilities.invokeLater(() -> progressFileName.setText(dlThread.getFileName()));

            dlThread.start();
            // Blocks the worker until this file is finished or cancelled, which keeps the
            // downloads strictly one after another.
            dlThread.join();
        }

        /**
         * Returns true to stop the chain, either on cancel or when the thread reported an error,
         * which is shown first.
         */
        private boolean updateIbisJar() throws InterruptedException, IOException {
            IBIS_TRACER.debug("Start download: " + IBIS_JAR);
            dlThread = createMultipartDownloadThread(IBIS_JAR, FILE_TYPE);
            downloadFile("tmp");
            if (wasCancelled) {
                return true;
            }

            if (dlThread.exceptionOccured()) {
                IBISMessage.getInstance().showError(this, dlThread.getException());
                return true;
            }

            return wasCancelled;
        }

        /**
         * Returns only the cancel flag.
         */
        private boolean updateIbisToolsJar() throws InterruptedException, IOException {
            IBIS_TRACER.debug("Start download: " + IBIS_TOOLS_JAR);
            dlThread = createMultipartDownloadThread(IBIS_TOOLS_JAR, FILE_TYPE);
            downloadFile("tmp");
            return wasCancelled;
        }

        /**
         * Public because the outer action also calls it. Names are checked against the plugin temp
         * directory before being returned, and with no client the list is empty.
         */
        public List<String> getPluginFiles() throws VelnonexException {
            try {
                I_IBISClientInterface client = IBISClient.getNonBlockingInstance();
                if (client != null) {
                    List<String> files = client.getObjectList(CurrentUser.getName(), "", "files_inside_deploy_plugins");
                    checkFileNames(WorkSpace.getDirectoryInstallPluginTmp(), files);
                    return files;
                }
                return new ArrayList<>();
            } catch (VelnonexException e) {
                IBIS_TRACER.error("Unable to fetch the list of plugin files that needs to be updated.", e);
                throw e;
            }

        }

        private boolean updatePlugins(List<String> files) throws InterruptedException, IOException {
            for (String filename : files) {
                IBIS_TRACER.debug("Start download plugin jar: " + filename);
                dlThread = createMultipartDownloadThread(filename, "deploy_plugin");
                downloadFile("plugins");

                if (wasCancelled) {
                    return true;
                }

                if (dlThread.exceptionOccured()) {
                    IBISMessage.getInstance().showError(this, dlThread.getException());
                    return true;
                }
            }
            return wasCancelled;
        }

        private List<String> getSharedFiles() throws VelnonexException {
            
            try {
                I_IBISClientInterface client = IBISClient.getNonBlockingInstance();
                if (client != null) {
                    List<String> files = client.getObjectList(CurrentUser.getName(), "", "files_inside_deploy_shared");
                    checkFileNames(WorkSpace.getDirectoryInstallSharedTmp(), files);
                    return files;
                }
                return new ArrayList<>();
            } catch (VelnonexException e) {
                IBIS_TRACER.error("Unable to fetch the list of shared files that needs to be updated. " + e);
                throw e;
            }
        }

        /**
         * Rejects any name that, after normalizing, falls outside the directory or resolves to the
         * directory itself. Example: "../x.jar" leaves the base and "lib/x.jar" stays inside; an
         * absolute name resolves to itself and fails startsWith. A null list is not checked.
         */
        private static void checkFileNames(File directory, List<String> fileNames) throws VelnonexException {
            if (fileNames == null) {
                return;
            }
            Path base = directory.toPath().toAbsolutePath().normalize();
            for (String fileName : fileNames) {
                Path target = base.resolve(fileName).normalize();
                if (!target.startsWith(base) || target.equals(base)) {
                    throw new VelnonexException("Invalid file name: " + fileName);
                }
            }
        }

        /**
         * Same stop rules as updatePlugins, applied to the shared files, which are written to the
         * shared temp directory.
         */
        private boolean updateSharedLibrary(List<String> files) throws InterruptedException, IOException {
            for (String filename : files) {
                IBIS_TRACER.debug("Start download shared Library  jar: " + filename);
                dlThread = createMultipartDownloadThread(filename, "deploy_shared");
                downloadFile("shared");

                if (wasCancelled) {
                    return true;
                }

                if (dlThread.exceptionOccured()) {
                    IBISMessage.getInstance().showError(this, dlThread.getException());
                    return true;
                }
            }
            return wasCancelled;
        }

        /**
         * Runs on the worker thread. It hides the dialog, marks the update as completed, posts the
         * restart notice to the instant messaging dialog and shows the restart information through
         * a new action owned by this dialog.
         */
        private void updateCompleteAction() {
            setVisible(false);
            setUpdateInProgress(false);
            setUpdateCompleted(true);
            Throwable t = new VelnonexException(getLangString("UpdateRestartInfo"));
            InstantMessagingDialog.addToolsetException(getLangString("UpdateRestartTitle"), t);
            ToolsetUpdateAction toolsetUpdateAction = new ToolsetUpdateAction(this);
            toolsetUpdateAction.showUpdateCompletedDialog();
        }

        /**
         * Records the failure in the instant messaging dialog and also shows it directly.
         */
        private void updateFailureAction() {
            Throwable t = new VelnonexException(getLangString("UpdateFailureDescription"));
            InstantMessagingDialog.addToolsetException(getLangString("UpdateFailure"), t);
            IBISMessage.getInstance().showError(this, getLangString("UpdateFailureDescription"));
        }

        /**
         * A new thread object is built for every file, because a Java Thread can be started only
         * once.
         */
        private MultipartDownloadThread createMultipartDownloadThread(String fileName, String fileType) {
            return new MultipartDownloadThread(IBISClient.getInstance(), CurrentUser.getName(),
                    fileName, fileType, CurrentUser.getClientUID(),
                    CurrentUser.getUsedAdditionalUserGroup());
        }

        /**
         * The first SIZE event gives the total byte count; later events give the bytes transferred
         * so far. Progress is ignored until a positive size is known, and each file gets a new
         * listener, so size starts at zero.
         */
        private class MyMultipartEventListener implements MultipartEventListener {
            private long size;

            @Override
            public void eventOccured(MultipartTransferEvent event) {
                if (MultipartTransferEvent.TYPE.SIZE == event.getType()) {
                    size = event.getBytesProcessed();
                    if (size > 0) {
                        // Shows the size in MiB, for example 10485760 bytes as "10.0".
                        SwingUtilities.invokeLater(() -> progressFileSize.setText(String.valueOf(size
                                / (1024.0f * 1024.0f))));
                    }
                } else if (size > 0) {
                    // The multiplication comes before the division in long arithmetic, so 5242880
                    // of 10485760 bytes gives 50 without losing precision.
                    SwingUtilities.invokeLater(() -> progressBar.setValue((int) (event.getBytesProcessed() * 100 / size)));
                }
            }
        }
    }
}
