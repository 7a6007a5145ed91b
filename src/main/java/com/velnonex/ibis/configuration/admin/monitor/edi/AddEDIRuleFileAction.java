/*
 * Uploads many EDI rule files at once. The user picks files and folders, folders are expanded to
 * the .xml files directly inside them, and every file is validated under a progress dialog. A
 * results dialog then lets the user choose which of the validated files to upload. The chosen
 * files are published to the server, events are fetched, and a report dialog opens. A cancelled
 * chooser, an empty selection or a cancelled results dialog each return before anything is
 * uploaded.
 */
package com.velnonex.ibis.configuration.admin.monitor.edi;

import com.velnonex.ibis.configuration.ruleeditor.EDIRuleFileFilter;
import com.velnonex.ibis.configuration.ruleeditor.EDIRulePublisher;
import com.velnonex.ibis.configuration.ui.filechooser.IBISFileChooser;
import com.velnonex.ibis.configuration.ui.table.actions.AppendRowsAction;
import com.velnonex.ibis.configuration.ui.util.ResourceManager;
import com.velnonex.ibis.configuration.utils.IBISEventWorkerThread;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.utils.IconConstants;
import com.velnonex.ibis.configuration.utils.ImageServer;
import com.velnonex.ibis.configuration.utils.edi.RuleValidationResultsDialog;
import com.velnonex.ibis.configuration.workflowtool.dialogs.progress.ProgressDialog;
import com.velnonex.ibis.configuration.workflowtool.dialogs.progress.ProgressDialogRunnable;
import com.velnonex.ibis.configuration.workflowtool.dialogs.report.ReportDialog;

import java.awt.Component;
import java.io.File;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.swing.Icon;
import javax.swing.JFileChooser;
import javax.swing.KeyStroke;

/**
 * Action to upload EDI rules into IBIS Server.
 */
public abstract class AddEDIRuleFileAction extends AppendRowsAction {

    /**
     * Scaled once to 16x16 and shared by all instances.
     */
    private static final Icon ICON = ImageServer.getInstance().getScaledImageIcon(IconConstants.EDI_ADD_FOLDER, 16, 16);

    /**
     * Uses the same ediRuleManagement bundle as AddEDIRuleAction, keyed by that class.
     */
    private final ResourceManager bundle = ResourceManager.getInstance(AddEDIRuleAction.class, "ediRuleManagement");

    protected AddEDIRuleFileAction() {
        // Instance field initializers run before this body, so bundle is already set when
        // getLangString is called here.
        setName(getLangString("PublishRuleFolder") + "...");
        setIcon(ICON);
    }

    public abstract EDIRuleManagementTable getTable();

    @Override
    protected void setAcceleratorKey(KeyStroke keyStroke) {
        // No accelerator key set.
    }

    @Override
    protected String getLangString(String keystring) {
        return bundle.getString(keystring);
    }

    @Override
    protected String getLangString(String key, Object... params) {
        return bundle.getMessage(key, params);
    }

    @Override
    public void appendTableRow() {
        List<File> filesOrFolder = chooseRuleFilesOrFolder();

        // Empty when the chooser was cancelled or approved with nothing selected; in the second
        // case the user has already been told.
        if (filesOrFolder.isEmpty()) {
            return;
        }

        // A folder holding no .xml files contributes nothing, so this list can be empty while
        // validation and the results dialog still run.
        List<File> files = convertToFiles(filesOrFolder);

        List<ValidatedEDIRuleFile> validatedEDIRuleFiles = validateEDIRuleFiles(files);

        List<File> selectedEDIRules = userSelectEDIRulesToUpload(validatedEDIRuleFiles);

        // Also empty when the results dialog was cancelled.
        if (selectedEDIRules.isEmpty()) {
            return;
        }

        EDIRulePublisher publisher = new EDIRulePublisher(getTable());
        publisher.uploadEDIRule(selectedEDIRules);

        // force event handling to get modified rule list
        IBISEventWorkerThread.getInstance().getEventsImmediately();

        ReportDialog.openDialog();
    }

    private List<File> userSelectEDIRulesToUpload(List<ValidatedEDIRuleFile> validatedEDIRuleFiles) {
        RuleValidationResultsDialog dialog = new RuleValidationResultsDialog(getTable(), validatedEDIRuleFiles);
        dialog.setLocationRelativeToOwner();

        dialog.setVisible(true);

        if (dialog.isCanceled()) {
            return Collections.emptyList();
        }

        return dialog.getSelectedRuleFiles();
    }

    /**
     * For example, selecting a.xml and a folder holding b.xml, c.txt and a subfolder gives a.xml
     * followed by b.xml. The order inside a folder is whatever listFiles returns.
     */
    private List<File> convertToFiles(List<File> filesOrFolder) {
        return filesOrFolder.stream()
                .map(this::toFiles)
                .flatMap(Collection::stream) // stream of stream to single stream, remove nested collections
                .toList();
    }

    /**
     * Only direct children of a folder are read, not subfolders, and listFiles returns null when
     * the folder cannot be listed. Plain files pass through without the .xml check.
     */
    private List<File> toFiles(File fileOrFolder) {
        if (fileOrFolder.isDirectory()) {
            File[] files = fileOrFolder.listFiles(file -> file.isFile() && file.getName().endsWith(".xml"));

            if (files == null) {
                return Collections.emptyList();
            }

            return Arrays.asList(files);
        }
        return List.of(fileOrFolder);
    }

    private List<ValidatedEDIRuleFile> validateEDIRuleFiles(List<File> files) {
        EDIValidationProgressDialogRunnable runnable = new EDIValidationProgressDialogRunnable(getTable(), files);

        // The anonymous subclass reads its title through AddEDIRuleFileAction.this, so it uses the
        // outer action's bundle lookup rather than the runnable's private one.
        ProgressDialog dialog = new ProgressDialog(getTable(), runnable) {
            @Override
            protected String getDialogTitle() {
                return AddEDIRuleFileAction.this.getLangString("ValidateRuleFiles.Title");
            }
        };

        dialog.pack();
        dialog.pack();
        dialog.setLocationRelativeToOwner();
        dialog.setVisible(true);

        // The runnable fills this list in startProgress; the list keeps the order of the input
        // files.
        return runnable.getEdiRuleFiles();
    }

    private List<File> chooseRuleFilesOrFolder() {
        IBISFileChooser fileChooser = new IBISFileChooser(getLangString("PublishRuleFolder.FileChooser.Title"));

        fileChooser.setFileFilter(new EDIRuleFileFilter());
        // Files and directories can both be chosen, several at once.
        fileChooser.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);

        fileChooser.setMultiSelectionEnabled(true);

        int result = fileChooser.showOpenDialog(getTable());

        // Any result other than approve, such as cancel, gives an empty list and no message.
        if (result == JFileChooser.APPROVE_OPTION) {
            List<File> selectedFiles = getFilesFromFileChooser(fileChooser);

            if (selectedFiles.isEmpty()) {
                IBISMessage.getInstance().showInformation(getTable(), getLangString("PublishRuleFolder.Warning.FolderEmpty"));
            }

            return selectedFiles;
        }

        return Collections.emptyList();
    }

    private List<File> getFilesFromFileChooser(IBISFileChooser fileChooser) {
        return Arrays.stream(fileChooser.getSelectedFiles()).toList();
    }

    /**
     * Validates each file in turn and advances the progress dialog one step per file, so the
     * maximum step count equals the number of files.
     */
    private static class EDIValidationProgressDialogRunnable extends ProgressDialogRunnable {
        private final ResourceManager bundle = ResourceManager.getInstance(EDIValidationProgressDialogRunnable.class,
                "ediRuleManagement");
        private final Component parent;
        private final List<File> files;
        private List<ValidatedEDIRuleFile> ediRuleFiles;

        public EDIValidationProgressDialogRunnable(Component parent, List<File> files) {
            this.parent = parent;
            this.files = files;
        }

        @Override
        public void startProgress() {
            // One validator, parented on the table, is shared by all files.
            EDIRuleValidator validator = new EDIRuleValidator(parent);

            ediRuleFiles = files.stream().map(file -> {
                // The step label shows the file name before validation starts, and the step is
                // marked finished once the result is back.
                setNextStep(getLangString("ValidateRuleFiles.Step", file.getName()));

                ValidatedEDIRuleFile result = validator.validate(file);

                setNextStepFinished();

                return result;
            }).toList();
        }

        @Override
        public int getMaximumStepSize() {
            return files.size();
        }

        public List<ValidatedEDIRuleFile> getEdiRuleFiles() {
            return ediRuleFiles;
        }

        private String getLangString(String key, Object... params) {
            return bundle.getMessage(key, params);
        }
    }
}
