/*
 * Detects, loads and saves watch point files. Recognition starts with the case-sensitive ".wpf"
 * suffix from WatchPointRepositoryObjectsPanel, and repository objects must also have
 * WatchPointFile report valid content. Saving goes either to the repository, after the user picks
 * a target in a repository browser and enters a commit comment, or to a local file. For a local
 * file, the data and optional variables streams are zipped in a temporary directory and copied to
 * the chosen path. Only static methods and a shared tracer.
 */
package com.velnonex.ibis.configuration.repository.content.views.watchpoint;

import com.velnonex.ibis.configuration.repository.RepositoryUtils;
import com.velnonex.ibis.configuration.repository.browser.RepositoryFileBrowserDialog;
import com.velnonex.ibis.configuration.repository.content.views.standard.dialogs.CommitDialog;
import com.velnonex.ibis.configuration.ui.filechooser.IBISFileChooser;
import com.velnonex.ibis.configuration.ui.filechooser.WatchPointFileFilter;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.FileUtil;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.utils.WorkSpace;
import com.velnonex.ibis.server.repository.types.RepositoryObject;
import com.velnonex.ibis.utils.IBISFileHandler;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.xsltext.Misc;

import java.awt.Component;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Optional;

import javax.swing.JFileChooser;

public final class WatchPointRepositoryUtil {

    private static final IBISTracer Tracer = IBISTracer.getTracer(WatchPointRepositoryUtil.class);

    private WatchPointRepositoryUtil() {
        // Prevent instance creation
    }

    /**
     * Only the name's extension is checked; the content is not inspected. Null is returned for any
     * other extension.
     */
    public static WatchPointFile getWatchPointFile(File localFile) {
        if (isWatchPointFile(localFile)) {
            return new WatchPointFile(localFile);
        }

        return null;
    }

    /**
     * The URL string is checked, not its content. On a match a stream is opened here and handed to
     * WatchPointFile; for any other URL null is returned and nothing is opened.
     */
    public static WatchPointFile getWatchPointFile(URL url) throws IOException {
        if (isWatchPointFileExtension(url.toString())) {
            return new WatchPointFile(url.openStream());
        }

        return null;
    }

    public static WatchPointFile getWatchPointFile(RepositoryObject watchPointRepositoryObject) {
        return getWatchPointFile(watchPointRepositoryObject, null);
    }

    /**
     * Applies the same checks as getWatchPointFileIfValid, but a missing or invalid file comes
     * back as null instead of an empty Optional.
     */
    public static WatchPointFile getWatchPointFile(RepositoryObject watchPointRepositoryObject, String tagName) {
        Optional<WatchPointFile> watchPointFileOptional = getWatchPointFileIfValid(watchPointRepositoryObject, tagName);
        return watchPointFileOptional.orElse(null);
    }

    public static boolean isWatchPointFile(File localFile) {
        return isWatchPointFileExtension(localFile.getName());
    }

    /**
     * checks if the content of the given {@link RepositoryObject} really has the status of a
     * {@link WatchPoint WatchPoint} file. First the file extension is checked and if that was
     * successful the content is checked.
     *
     * @param repositoryObject the {@link RepositoryObject} to check
     * @return true if it's a {@link WatchPoint WatchPoint} file otherwise false
     *
     * @deprecated this method is deprecated, use {@link #getWatchPointFileIfValid(RepositoryObject)}
     * instead to get the {@link WatchPointFile} if the {@link RepositoryObject} has a valid
     * {@link WatchPoint WatchPoint} content and drop the {@link WatchPointFile}
     */
    @Deprecated
    public static boolean isWatchPointFile(RepositoryObject repositoryObject) {
        if (repositoryObject == null) {
            return false;
        }

        return isWatchPointFileExtension(repositoryObject) && isValidContent(repositoryObject);
    }

    /**
     * The temporary WatchPointFile is closed in the finally block whether isValidContent returns
     * or throws, since only the boolean result is kept.
     */
    private static boolean isValidContent(RepositoryObject repositoryObject) {
        WatchPointFile wpf = null;
        try {
            wpf = new WatchPointFile(repositoryObject);
            return wpf.isValidContent();
        }
        finally {
            if (wpf != null) {
                wpf.close();
            }
        }
    }

    public static Optional<WatchPointFile> getWatchPointFileIfValid(RepositoryObject repositoryObject) {
        return getWatchPointFileIfValid(repositoryObject, null);
    }

    /**
     * The extension is checked first, so content is read only for ".wpf" paths. An invalid file is
     * closed before returning empty; a valid one is returned open and the caller must close it.
     * tagName goes to WatchPointFile unchanged, and the shorter overloads pass null.
     */
    public static Optional<WatchPointFile> getWatchPointFileIfValid(RepositoryObject repositoryObject, String tagName) {
        if (!isWatchPointFileExtension(repositoryObject)) {
            return Optional.empty();
        }

        WatchPointFile wpf = new WatchPointFile(repositoryObject, tagName);
        if (!wpf.isValidContent()) {
            wpf.close();

            return Optional.empty();
        }

        return Optional.of(wpf);
    }

    /**
     * repositoryObject must not be null; unlike the deprecated check, there is no null guard here.
     */
    public static boolean isWatchPointFileExtension(RepositoryObject repositoryObject) {
        return isWatchPointFileExtension(repositoryObject.getPath());
    }

    /**
     * Checks whether the given file name has the watch point file extension
     *
     * @param fileName the file name to check, can be null
     * @return true if the given fileName has the watch point file extension,
     *              false if not or the fileName is null
     */
    public static boolean isWatchPointFileExtension(String fileName) {
        if (StringUtil.isNotSet(fileName)) {
            return false;
        }

        // The match is case-sensitive: "trace.wpf" matches, while "trace.WPF" and "trace.wpf.bak"
        // do not.
        return fileName.endsWith(WatchPointRepositoryObjectsPanel.FILE_EXTENSION_WATCHPOINT);
    }

    public static void saveToRepository(RepositoryObject repObj, InputStream dataStream,
            IBISPropertyHandler variables) throws VelnonexException {
        // Saves with an empty commit comment.
        saveToRepository(repObj, dataStream, variables, "");
    }

    public static void saveToRepository(RepositoryObject repObj, InputStream dataStream,
            IBISPropertyHandler variables, String comment) throws VelnonexException {
        // The data stream and variables are wrapped in a new WatchPointFile. Whether the object's
        // parent path already exists in the repository is looked up and passed to its save.
        WatchPointFile wpf = new WatchPointFile(dataStream, variables);

        wpf.saveToRepository(repObj, RepositoryUtils.existsByPath(repObj, repObj.getParentPath()), comment);
    }

    public static RepositoryObject saveToRepositoryWithCommitDialog(Component parentComponent,
                                                                    InputStream dataStream, IBISPropertyHandler variables) {
        // The target is chosen first, so cancelling the browser returns null before any commit
        // dialog appears.
        RepositoryObject repObj = chooseRepositoryObjectForSaving(parentComponent);
        if (repObj == null) {
            return null;
        }

        try {
            CommitDialog dialog = new CommitDialog(parentComponent);
            dialog.setLocationRelativeToOwner();
            dialog.setVisible(true);
            // Cancelling the commit dialog also returns null, and nothing is saved.
            if (dialog.isCanceled()) {
                return null;
            }

            saveToRepository(repObj, dataStream, variables, dialog.getComment());

            IBISMessage.getInstance().showSuccess(parentComponent, BasePanel
                    .getLangString("SaveRepoSuccessMessage"), repObj.getPath());
        }
        catch (VelnonexException e) {
            // On a VelnonexException the error is logged and shown, but the chosen object is still
            // returned. A non-null result therefore means a target was chosen and the comment
            // confirmed, not that the save succeeded.
            Tracer.warn("saveWatchPointFileToRepository()", e);
            IBISMessage.getInstance().showError(e);
        }

        return repObj;
    }

    private static RepositoryObject chooseRepositoryObjectForSaving(Component parentComponent) {
        // The browser shows a watch point panel with its detail panel hidden, and saves default to
        // the ".wpf" extension.
        RepositoryFileBrowserDialog dialog = new RepositoryFileBrowserDialog(parentComponent,
                new WatchPointRepositoryObjectsPanel(false), 2);
        dialog.setDefaultFileExtensionForSave(WatchPointRepositoryObjectsPanel.FILE_EXTENSION_WATCHPOINT);

        dialog.setVisible(true);
        if (dialog.isCanceled()) {
            return null;
        }

        return dialog.getSelectedRepositoryObject();
    }

    public static String saveToFile(Component parentComponent, InputStream dataStream, IBISPropertyHandler variables)
    {
        // An empty string from the chooser means the user cancelled; null is returned and nothing
        // is written.
        String saveFileName = chooseFileForSaving(parentComponent);
        if (StringUtil.isNotSet(saveFileName)) {
            return null;
        }

        // The path is returned even if the write fails, because the overload below reports errors
        // itself instead of throwing.
        saveToFile(parentComponent, saveFileName, dataStream, variables);

        return saveFileName;
    }

    public static void saveToFile(Component parentComponent, String saveFileName,
                                  InputStream dataStream, IBISPropertyHandler variables)
    {
        String tmp = "";
        try {
            // Each call zips into its own directory, named by a fresh guid under the user tmp
            // directory, so separate saves do not share a temp file. The directory is removed in
            // the finally block.
            tmp = WorkSpace.getDirectoryUserTmp() + File.separator + Misc.guid();
            File zipFile = new File(tmp, "watchpoint_tmp.zip");

            // With variables the archive holds two streams, data first and then variables. Without
            // them only the data stream is zipped, against the same content list.
            if (variables != null) {
                FileUtil.zipFiles(zipFile, new InputStream[]{dataStream, variables.getInputStream()},
                        WatchPointFile.getWatchPointFileContentList());
            }
            else {
                FileUtil.zipFiles(zipFile, new InputStream[]{dataStream},
                        WatchPointFile.getWatchPointFileContentList());
            }

            FileUtil.copyFileWithException(zipFile, new File(saveFileName));

            IBISMessage.getInstance().showSuccess(parentComponent,
                    BasePanel.getLangString("SaveFileSuccessMessage"), saveFileName);
        }
        catch (IOException e) {
            Tracer.error("saveToFile()", e);
            IBISMessage.getInstance().showError(e);
        }
        finally {
            try {
                // Cleanup failures are ignored so they cannot replace the result already shown to
                // the user.
                IBISFileHandler.deleteDirectoryRecursive(tmp);
            }
            catch (VelnonexException e) {
                // nothing to do
            }
        }
    }

    private static String chooseFileForSaving(Component parentComponent) {
        IBISFileChooser chooser = new IBISFileChooser(BasePanel.getLangString("XmlTestResultPanel.Chooser.Save.Title"));
        chooser.addChoosableFileFilter(new WatchPointFileFilter());

        int result = chooser.showSaveDialog(parentComponent);
        if (result == JFileChooser.APPROVE_OPTION) {
            File fileToSave = chooser.getSelectedFile();
            String fileName = fileToSave.getAbsolutePath();
            // The extension is applied before the overwrite check, so the check looks at the file
            // that will actually be written.
            String correctName = FileUtil.getCorrectFileName(fileName, WatchPointRepositoryObjectsPanel.FILE_EXTENSION_WATCHPOINT);
            if (FileUtil.shouldOverwriteFile(parentComponent, new File(correctName))) {
                return correctName;
            }

            // When the user declines to overwrite, the chooser opens again recursively until a
            // path is accepted or the dialog is dismissed.
            return chooseFileForSaving(parentComponent);

        }

        // Cancel returns an empty string, which saveToFile treats as no selection.
        return "";
    }

}
