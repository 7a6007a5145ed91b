/*
 * Offers the user the server-side plugin jars that are missing locally or whose MD5 differs from
 * the local copy, then downloads the chosen ones and swaps them into the plugin install directory.
 * perform calls showUpdateDialog, which builds the candidate list with updateClientPluginJars and
 * compareChecksumOfFiles, shows PluginUpdateDialog for selection and, unless canceled, shows
 * DownloadUpdateDialog. Making that dialog visible starts a worker thread that fetches each jar to
 * a .tmp file and renames all .tmp files once every download has succeeded. The worker always ends
 * by clearing the shared in-progress flag, deleting leftover .tmp files and disposing the dialog.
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
import com.velnonex.ibis.configuration.ui.layout.PropertyLayout;
import com.velnonex.ibis.configuration.ui.table.TableDecorator;
import com.velnonex.ibis.configuration.ui.util.ResourceManager;
import com.velnonex.ibis.configuration.utils.FileUtil;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.utils.ImageServer;
import com.velnonex.ibis.configuration.utils.WorkSpace;
import com.velnonex.ibis.configuration.utils.dialogs.instantmessages.InstantMessagingDialog;
import com.velnonex.ibis.configuration.utils.io.MultipartDownloadThread;
import com.velnonex.ibis.configuration.utils.io.MultipartEventListener;
import com.velnonex.ibis.configuration.utils.io.MultipartTransferEvent;
import com.velnonex.ibis.configuration.utils.plugin.PluginTable;
import com.velnonex.ibis.server.libraries.LibraryType;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.I_IBISClientInterface;
import com.velnonex.ibis.utils.VelnonexException;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.SwingUtilities;

import org.apache.commons.codec.digest.DigestUtils;

public class PluginUpdateAction extends AbstractToolsetAction {

    private static final IBISTracer TRACER = IBISTracer.getTracer(PluginUpdateAction.class);
    private static final ImageIcon ICON = ImageServer.getInstance()
            .getScaledImageIcon("14x14/colored/context-menu_plugin-update_14.png", 16, 16);
    /**
     * Library name passed to MultipartDownloadThread for every plugin jar.
     */
    private static final String DOWNLOAD_LIBRARY = "jarLibrary";
    /**
     * Texts come from the "plugin_update" bundle registered for ToolsetUpdateAction; both
     * getLangString overrides read it, so every key used here must exist there.
     */
    private final transient ResourceManager bundle = ResourceManager.getInstance(ToolsetUpdateAction.class, "plugin_update");

    /**
     * Fixed size applied to the progress dialog, which is not packed.
     */
    private final Dimension progressDialogSize = new Dimension(480, 210);
    private final Component parent;

    public PluginUpdateAction(final Component parent) {
        super("", ICON);
        this.parent = parent;
        // The name is set here rather than passed to super because getLangString needs the bundle
        // field, which is initialized only after the super constructor returns; super gets an
        // empty string.
        setName(getLangString("PluginUpdateProgressInfo") + "...");
    }

    @Override
    protected String getLangString(String key) {
        return bundle.getString(key);
    }

    @Override
    protected String getLangString(String key, Object[] params) {
        return bundle.getMessage(key, params);
    }

    /**
     * Failures are only traced; the user sees nothing for an IOException or VelnonexException here.
     */
    @Override
    public void perform(ActionEvent event) {

        try {
            showUpdateDialog();
        } catch (VelnonexException | IOException e) {
            TRACER.error("Plugin jar update error " + e.getMessage());
        }
    }

    /**
     * Returns the names to offer: each server plugin with no local jar of the same name, plus each
     * that exists locally but fails the checksum comparison. Example: server [a.jar, b.jar], local
     * [a.jar]; a.jar matches at j=0 and goes to compareChecksumOfFiles, while b.jar never matches
     * and is added when j reaches the last index 0.
     */
    private List<String> updateClientPluginJars() throws VelnonexException, IOException {
        final File[] listFiles = new File(WorkSpace.getDirectoyInstallPlugins()).listFiles();

        // Only names ending in ".jar" are compared; requireNonNull turns a null listing, such as a
        // missing or unreadable directory, into a NullPointerException.
        List<File> filteredFiles = Arrays.stream(Objects.requireNonNull(listFiles))
                .filter(f -> f.getName().endsWith(".jar")).collect(Collectors.toList());
        int filteredFilesLength = filteredFiles.size();

        // A null client also ends in a NullPointerException at requireNonNull.
        final I_IBISClientInterface client = IBISClient.getBlockingInstanceIgnoreConnectionErrors();

        List<String> pluginFileNames = Objects
                .requireNonNull(client).getObjectList(CurrentUser.getName(), "",
                        LibraryType.PLUGIN.getIbisResourceName());

        // With no local jars, every server plugin counts as new, so a copy of the whole server
        // list is returned.
        if (filteredFiles.isEmpty()) {
            return new ArrayList<>(pluginFileNames);
        }

        List<String> filenames = new ArrayList<>();

        for (Object currentJar : pluginFileNames) {
            // The break ends the scan at the first match, and the else branch fires only at the
            // last index, so a name is added as new only when no local file matched it.
            for (int j = 0; j < filteredFilesLength; j++) {
                if (currentJar.equals(filteredFiles.get(j).getName())) {
                    compareChecksumOfFiles(filteredFiles, currentJar, j, filenames);
                    break;
                } else if (j == filteredFilesLength - 1) {
                    filenames.add(currentJar.toString());
                }
            }
        }
        return filenames;
    }

    /**
     * The server checksum is read under "plugin_update" by file name. If the client is null or the
     * lookup fails, it stays null and the plugin is offered for update.
     */
    private void compareChecksumOfFiles(List<File> pluginFiles, Object currentPluginJarFiles, int index, List<String> filenames)
            throws IOException {
        // Uses the non-blocking client, unlike the blocking one used to fetch the name list.
        I_IBISClientInterface client = IBISClient.getNonBlockingInstance();

        String fileName = currentPluginJarFiles.toString();

        String serverCheckSum = null;
        try {
            serverCheckSum = client != null ? client.getObject(CurrentUser.getName(), "plugin_update", fileName) : null;
        } catch (VelnonexException e) {
            TRACER.error("Error while getting the checksum value for the server jar file", e);
        }

        // get client jar file md5 and compare with local client jar file
        String clientJarFilePath = String
                .valueOf(pluginFiles.get(index));

        String localJarCheckSum;
        try (InputStream targetStream = new FileInputStream(clientJarFilePath)) {
            // commons-codec yields lowercase hex; equals is case-sensitive, so the server value
            // must have the same form to count as unchanged. An IOException from opening or
            // reading the jar propagates up to perform.
            localJarCheckSum = DigestUtils.md5Hex(targetStream);
        }

        // remember the jar if the server checksum differs
        if (!localJarCheckSum.equals(serverCheckSum)) {
            filenames.add(currentPluginJarFiles.toString());
        }
    }

    /**
     * The candidate list is built before the selection dialog, and the selection is read only
     * after setVisible returns and the dialog was not canceled.
     */
    private void showUpdateDialog() throws VelnonexException, IOException {
        List<String> pluginFileNames = updateClientPluginJars();

        PluginUpdateDialog dialog = new PluginUpdateDialog(parent, pluginFileNames);
        dialog.pack();
        dialog.setLocationRelativeToOwner();
        dialog.setVisible(true);

        if (dialog.isCanceled()) {
            return;
        }

        // Only the names ticked in the table are downloaded; the download dialog starts its worker
        // from its own setVisible override.
        DownloadUpdateDialog progressUpdateDialog = new DownloadUpdateDialog(parent, dialog.getSelectedPluginNames());
        progressUpdateDialog.setSize(progressDialogSize);
        progressUpdateDialog.setLocationRelativeToOwner();
        progressUpdateDialog.setVisible(true);
    }

    /**
     * Selection dialog listing candidate plugins, each flagged by whether a file of that name
     * already exists locally; OK is refused while no row is selected.
     */
    private static class PluginUpdateDialog extends AbstractDialog {
        private final transient ResourceManager dialogBundle = ResourceManager.getInstance(ToolsetUpdateAction.class, "plugin_update");
        private final List<String> pluginFileNames;
        private PluginTable pluginListTable;

        public PluginUpdateDialog(Component parent, List<String> pluginFileNames) {
            super(parent);

            // Assigned before buildDialog so the list is set when createInputPane iterates it.
            this.pluginFileNames = pluginFileNames;

            buildDialog();
        }

        @Override
        protected String getOkButtonLabelKey() {
            return "Update";
        }

        /**
         * Reads pluginListTable, which exists only after createInputPane has run; before that this
         * throws a NullPointerException.
         */
        public List<String> getSelectedPluginNames() {
            return pluginListTable.getSelectedPluginName();
        }

        @Override
        protected JComponent createInputPane() {
            IBISJPanel tablePanel = new IBISJPanel(new BorderLayout());
            pluginListTable = new PluginTable(true, false);

            for (String pluginFileName : pluginFileNames) {
                pluginListTable.addEntry(pluginFileName);
                // True when a file of exactly that name already sits in the plugin directory,
                // letting the table tell existing plugins from new ones.
                boolean isPluginAlreadyExists = Paths
                        .get(WorkSpace.getDirectoyInstallPlugins() + pluginFileName)
                        .toFile()
                        .exists();
                pluginListTable.addPluginJar(pluginFileName, isPluginAlreadyExists);
            }

            tablePanel.setBorder(INPUT_PANE_BORDER);
            tablePanel.add(new TableDecorator(pluginListTable), BorderLayout.CENTER);

            return tablePanel;
        }

        @Override
        protected String getLangString(String key) {
            return dialogBundle.getString(key);
        }

        @Override
        protected String getLangString(String key, Object[] params) {
            return dialogBundle.getMessage(key, params);
        }

        @Override
        protected String getDialogDescription() {
            return getLangString("PluginUpdateProgressDownload");
        }

        @Override
        protected String getDialogTitle() {
            return getLangString("PluginUpdateProgressInfo");
        }

        @Override
        protected JComponent getFirstFocusComponent() {
            return null;
        }

        @Override
        protected boolean validateDialog() {
            // Keeps the dialog open with a warning instead of accepting an empty selection.
            if (pluginListTable.getSelectedRowCount() == 0) {
                IBISMessage
                        .getInstance()
                        .showWarning(this, getLangString("PluginJar.SelectPluginJar.dialog.error.NoSelection"));
                return false;
            }
            return true;
        }
    }

    /**
     * Progress dialog that is its own Runnable: setVisible(true) starts run on a new thread, which
     * downloads the selected jars one after another and updates the labels and bar through
     * SwingUtilities.invokeLater. Cancel and closing the window abort the download; the OK button
     * is relabelled so that it only hides the dialog while the worker keeps going.
     */
    private static class DownloadUpdateDialog extends AbstractDialog implements Runnable {
        private static final IBISTracer IBIS_TRACER = IBISTracer.getTracer(DownloadUpdateDialog.class);
        /**
         * Download currently running; replaced for each jar and cancelled from cancelDownload.
         */
        private transient MultipartDownloadThread dlThread;
        private final transient ResourceManager dialogBundle = ResourceManager.getInstance(ToolsetUpdateAction.class, "plugin_update");

        private static final int MINIMUM = 0;
        /**
         * Progress bar range, so bar values are percentages.
         */
        private static final int MAXIMUM = 100;
        /**
         * Static, so it is shared by all instances: while true, showing another download dialog
         * starts no new thread. Cleared by cancelDownload, updateCompleteAction and when run ends.
         */
        private static boolean isUpdateInProgress = false;

        private final List<String> pluginFileNames;
        private IBISJLabel progressFileName;
        private IBISJLabel progressFileSize;
        private IBISJProgressBar progressBar;
        /**
         * Set once every jar has downloaded, before the renames, so it stays true even if a rename
         * later throws.
         */
        private boolean wasSuccessful;
        /**
         * Set by cancelDownload and checked after each join so the loop stops instead of starting
         * the next jar.
         */
        private boolean wasCancelled;

        public DownloadUpdateDialog(final Component parent, List<String> selectedPluginNames) {
            super(parent);

            // Closing the window is treated exactly like pressing Cancel.
            addWindowListener(new WindowAdapter() {
                @Override
                public void windowClosing(WindowEvent e) {
                    cancelDownload();
                }
            });

            this.pluginFileNames = selectedPluginNames;

            buildDialog();

            getCancelButton().addActionListener(new ActionAdapter());
            getOkButton().setPreferredSize(new Dimension(180, 40));
            // The OK button does not confirm anything here; it hides the dialog and leaves the
            // worker running.
            getOkButton().addActionListener(new BackgroundActionAdapter());
            getOkButton().setText(getLangString("RunInBackground"));
        }

        @Override
        protected JComponent createInputPane() {
            DialogPanel progressPane = new DialogPanel(new PropertyLayout(10, 10));

            progressPane.setBorder(BorderFactory.createEmptyBorder(0, 0, 10, 0));

            progressFileName = new IBISJLabel("");
            progressPane.addAsRow(new IBISJLabel(getLangString("PluginJarUpdateProgressFile")), progressFileName);
            progressFileSize = new IBISJLabel("");
            progressPane.addAsRow(new IBISJLabel(getLangString("PluginJarUpdateProgressFileSize")), progressFileSize);

            progressBar = IBISComponentFactory.createHorizontalProgressBar(MINIMUM, MAXIMUM).withName("Progress");

            IBISJPanel ret = new IBISJPanel();
            ret.setLayout(new BoxLayout(ret, BoxLayout.Y_AXIS));
            ret.setBorder(INPUT_PANE_BORDER);

            ret.add(progressPane);
            ret.add(progressBar);

            return ret;
        }

        @Override
        protected String getLangString(String key) {
            return dialogBundle.getString(key);
        }

        @Override
        protected String getLangString(String key, Object[] params) {
            return dialogBundle.getMessage(key, params);
        }

        @Override
        protected String getDialogDescription() {
            return getLangString("PluginJarUpdateProgressDownload");
        }

        @Override
        protected String getDialogTitle() {
            return getLangString("PluginJarUpdateProgressInfo");
        }

        @Override
        protected JComponent getFirstFocusComponent() {
            return null;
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

        /**
         * wasCancelled is set before the thread is cancelled, so downloadPluginJar sees it once
         * join returns. Every .tmp file in the plugin directory is deleted, not only the current
         * one.
         */
        private void cancelDownload() {
            setUpdateInProgress(false);
            wasCancelled = true;
            setVisible(false);
            if (dlThread != null) {
                dlThread.cancel();
            }
            deletePluginJarTmpFile();
        }

        /**
         * Only hides: the worker, the in-progress flag and any running download are left as they
         * are.
         */
        protected void backgroundDownload() {
            setVisible(false);
        }

        private class ActionAdapter implements ActionListener {
            @Override
            public void actionPerformed(ActionEvent e) {
                cancelDownload();
            }
        }

        private class BackgroundActionAdapter implements ActionListener {
            @Override
            public void actionPerformed(ActionEvent e) {
                backgroundDownload();
            }
        }

        public boolean wasSuccessful() {
            return wasSuccessful;
        }

        @Override
        public void setVisible(final boolean visible) {
            // Only a switch to visible while no update runs starts a worker. Hiding, or showing
            // again during a download, just toggles visibility. The flag is set before the thread
            // starts, so another dialog shown meanwhile starts nothing.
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
            FileOutputStream fos = null;
            try {

                // Sequential downloads; when downloadPluginJar returns true (rejected name, cancel
                // or transfer error) run returns at once, and the finally block deletes every .tmp
                // file, so nothing is renamed.
                for (String currentPluginName : pluginFileNames) {
                    boolean error = downloadPluginJar(currentPluginName);
                    if (error)
                        return;
                }

                wasSuccessful = true;

                // Renames every .tmp file in the directory, not only those from this run.
                final File[] listFiles = new File(WorkSpace.getDirectoyInstallPlugins()).listFiles();

                if (listFiles != null) {
                    for (File currentFile : listFiles) {
                        String fileName = currentFile.getName();

                        if (fileName.endsWith(".tmp")) {
                            // Cuts at the first ".tmp": "foo.jar.tmp" becomes "foo.jar".
                            String newFileName = fileName.substring(0, fileName.indexOf(".tmp"));

                            // delete old file (if exists)
                            Files.deleteIfExists(Paths.get(WorkSpace.getDirectoyInstallPlugins() + newFileName));

                            // rename tmp file
                            File oldFilePath = new File(
                                    WorkSpace.getDirectoyInstallPlugins(),
                                    fileName);
                            // A failed rename becomes an IOException that the catch below traces
                            // and shows to the user.
                            if (oldFilePath.exists()
                                    && !oldFilePath.renameTo(new File(WorkSpace.getDirectoyInstallPlugins(), newFileName)))
                                throw new IOException("Unable to rename directory " + oldFilePath
                                        .getAbsolutePath());
                        }
                    }
                }

                // Reached only after all downloads and renames succeeded.
                updateCompleteAction();

            } catch (Exception e) {
                // Any exception, including the InterruptedException from join, is traced and
                // shown; the finally block still runs after it and after the early return.
                IBIS_TRACER.log(e);
                IBISMessage.getInstance().showError(e);
            } finally {
                // Clears the shared flag, removes remaining .tmp files and disposes the dialog
                // whatever the outcome.
                setUpdateInProgress(false);
                deletePluginJarTmpFile();
                FileUtil.close(fos);
                dispose();
            }
        }

        /**
         * Returns true when the caller must stop: the name resolves outside the plugin directory,
         * the user cancelled, or the transfer failed. Runs on the worker thread, so join blocks
         * only that thread.
         */
        private boolean downloadPluginJar(String fileName) throws InterruptedException {
            IBIS_TRACER.debug("Start download plugin jar");

            dlThread = new MultipartDownloadThread(
                    IBISClient.getInstance(),
                    CurrentUser.getName(),
                    fileName,
                    DOWNLOAD_LIBRARY,
                    CurrentUser.getClientUID(),
                    CurrentUser.getUsedAdditionalUserGroup());
            // Data goes to "<name>.tmp" first, so an installed jar is replaced only after every
            // selected jar has arrived.
            File outputFile = new File(WorkSpace.getDirectoyInstallPlugins(), dlThread.getFileName() + ".tmp");
            // A name that resolves outside the plugin directory is reported and stops the loop
            // before anything is written.
            if (!isInsidePluginDirectory(outputFile)) {
                IBISMessage.getInstance().showError(new IOException("Invalid plugin file name " + dlThread.getFileName()));
                return true;
            }
            dlThread.setOutputFile(outputFile);
            dlThread.addListener(new MyMultipartEventListener());

            // Swing components are updated on the event thread because this runs on the worker.
            SwingUtilities.invokeLater(() -> progressFileName.setText(dlThread.getFileName()));
            dlThread.start();
            dlThread.join(); // wait for download to complete
            // Checked before the exception flag so that a cancel ends quietly without an error
            // dialog.
            if (wasCancelled) {
                return true;
            }
            if (dlThread.exceptionOccured()) {
                IBISMessage.getInstance().showError(dlThread.getException());
                return true;
            }
            return false;
        }

        /**
         * Normalizes both paths and requires the target to lie strictly below the directory.
         * Example with directory /p: "x.jar.tmp" gives /p/x.jar.tmp, accepted; "../x.jar.tmp"
         * normalizes to /x.jar.tmp, rejected; a name resolving to /p itself is rejected too.
         */
        private static boolean isInsidePluginDirectory(File file) {
            Path base = Paths.get(WorkSpace.getDirectoyInstallPlugins()).toAbsolutePath().normalize();
            Path target = file.toPath().toAbsolutePath().normalize();
            return target.startsWith(base) && !target.equals(base);
        }

        /**
         * Hides only; run's finally block disposes the dialog. The restart notice is both added to
         * the instant-messaging list and shown as an information dialog.
         */
        private void updateCompleteAction() {
            setVisible(false); // close (not dispose!) progress dialog
            setUpdateInProgress(false);
            Throwable t = new VelnonexException(getLangString("PluginJarUpdateRestartInfo"));
            InstantMessagingDialog.addToolsetException(getLangString("PluginJarUpdateRestartTitle"), t);

            IBISMessage.getInstance().showInformation(getLangString("PluginJarUpdateRestartInfo"),
                    getLangString("PluginJarUpdateRestartTitle"));
        }

        private class MyMultipartEventListener implements MultipartEventListener {

            /**
             * Total size in bytes taken from the SIZE event; zero until that event arrives.
             */
            private long size;

            @Override
            public void eventOccured(final MultipartTransferEvent transferEvent) {
                if (MultipartTransferEvent.TYPE.SIZE == transferEvent.getType()) {
                    // SIZE events carry the total in getBytesProcessed; the label shows it in KiB
                    // by integer division, so 5000 bytes shows 4.
                    size = transferEvent.getBytesProcessed();
                    if (size > 0) {
                        SwingUtilities.invokeLater(() -> progressFileSize.setText(String.valueOf(size / 1024)));
                    }
                } else if (size > 0) {
                    SwingUtilities.invokeLater(() -> progressBar.setValue((int) (transferEvent.getBytesProcessed() * 100 / size)));
                }
            }
        }

        /**
         * Deletes every file ending in ".tmp" in the plugin directory; a failed delete is only
         * traced at debug level through the outer class tracer.
         */
        private static void deletePluginJarTmpFile() {
            final File[] listFiles = new File(WorkSpace.getDirectoyInstallPlugins()).listFiles();

            if (listFiles != null) {
                Arrays.stream(listFiles)
                        .filter(f -> f.getName().endsWith(".tmp"))
                        .forEach(f -> {
                            try {
                                Files.deleteIfExists(Paths.get(WorkSpace.getDirectoyInstallPlugins() + f.getName()));
                            } catch (Exception e) {
                                TRACER.debug("Exception while clearing tmp file");
                            }
                        });
            }
        }
    }
}
