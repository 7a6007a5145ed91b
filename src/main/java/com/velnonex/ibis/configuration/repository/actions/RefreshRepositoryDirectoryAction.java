/*
 * Refreshes one directory subtree of the global repository area by sending the server a listing of
 * its files and content checksums, then deleting whatever paths the server sends back. perform
 * wraps the work in a worker thread shown in a non-cancelable progress dialog. The thread rechecks
 * canRefresh, builds the listing with getAllFilesFromChildrenFolders, calls the server with the
 * refreshRepo key and hands the answer to deleteFilesAndFoldersFromRepositoryByPath. Any server
 * error in these steps is logged and shown over the tree.
 */
package com.velnonex.ibis.configuration.repository.actions;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.common.IBISClient;
import com.velnonex.ibis.configuration.repository.RepositoryClient;
import com.velnonex.ibis.configuration.repository.tree.RepositoryTree;
import com.velnonex.ibis.configuration.repository.tree.RepositoryTreeNode;
import com.velnonex.ibis.configuration.repository.tree.RepositoryTreeUtil;
import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.ui.dialog.WorkerDialog;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.utils.IBISWorkerThread;
import com.velnonex.ibis.server.repository.types.RepositoryObject;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.I_IBISClientInterface;
import com.velnonex.ibis.utils.VelnonexException;

import java.awt.event.ActionEvent;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class RefreshRepositoryDirectoryAction extends AbstractToolsetAction {

    private static final IBISTracer TRACER = IBISTracer.getTracer(
            RefreshRepositoryDirectoryAction.class);
    private final RepositoryTree repositoryTree;

    public RefreshRepositoryDirectoryAction(final RepositoryTree repositoryTree) {
        super(BasePanel.getLangString(
                "Repository.RefreshDirectory.ContextMenu"));
        this.repositoryTree = repositoryTree;
    }
    /**
     * @return The Repository Tree.
     */
    public RepositoryTree getRepositoryTree() {
        return this.repositoryTree;
    }

    @Override
    public void perform(final ActionEvent e) throws VelnonexException {
        final IBISWorkerThread serverStatusThread = new IBISWorkerThread() {

            @Override
            public void run() {
                // Checked again on the worker thread at run time; if either check fails, the work
                // ends without contacting the server.
                if (!RefreshRepositoryDirectoryAction.this.isEnabled() || !canRefresh()) {
                    //nothing to do here....
                    return;
                }
                StringBuilder emptyDirectories = new StringBuilder();
                Set<String> emptyDirectoriesMap = new HashSet<String>();
                RepositoryTreeNode node =
                        RefreshRepositoryDirectoryAction.this.
                        getRepositoryTree().getSelectedNode();
                try {
                    RepositoryClient repoClient = new RepositoryClient(
                            IBISClient.getBlockingInstance(), CurrentUser.
                            getName(), CurrentUser.getClientUID(),
                            CurrentUser.getUsedAdditionalUserGroup());
                    // The listing is one string of 'path/name@@@@md5@@@@' pairs covering every
                    // file in the subtree. Empty directories are gathered separately as 'path####'
                    // entries.
                    String pathsFromDirectories = getAllFilesFromChildrenFolders(repoClient, node, emptyDirectoriesMap, emptyDirectories);
                    if (TRACER.isDebugEnabled()) {
                        TRACER.debug(pathsFromDirectories);
                    }
                    // Empty directories are appended after an '@#@#@#' separator, so the payload
                    // becomes the file part, the separator, then the directory part; when there
                    // are none, only the file part is sent.
                    if (!emptyDirectoriesMap.isEmpty()) {
                        pathsFromDirectories = pathsFromDirectories + "@#@#@#" + emptyDirectories.toString();
                        emptyDirectories.setLength(0);
                        emptyDirectoriesMap.clear();
                    }
                    I_IBISClientInterface client = IBISClient.getNonBlockingInstance();
                    // The answer is read as an '@@@@'-separated list of paths to delete; an empty
                    // string means nothing is deleted.
                    String deleteList = client.getObject(CurrentUser.getName(), pathsFromDirectories, "refreshRepo");
                    if (TRACER.isDebugEnabled()) {
                        TRACER.debug(deleteList);
                    }
                    deleteFilesAndFoldersFromRepositoryByPath(repoClient, pathsFromDirectories, deleteList);
                } catch (VelnonexException ex) {
                    TRACER.error("Could not refresh the selected repository directories.", ex);
                    IBISMessage.getInstance().showError(getRepositoryTree(), ex);
                }
            }
        };
        final WorkerDialog progressDialog = new WorkerDialog(BasePanel.myIBISConfigurationSuite, serverStatusThread);
        progressDialog.setWorkerName(BasePanel.getLangString(
                "Repository.RefreshDirectory.ProgressDialog"));
        progressDialog.setWorkerInfo(null);
        progressDialog.setCancelable(false);
        // The dialog does not display errors itself; the worker reports its own through
        // IBISMessage.
        progressDialog.setDisplayError(false);
        progressDialog.setLocationRelativeTo(BasePanel.myIBISConfigurationSuite);
        progressDialog.show(BasePanel.myIBISConfigurationSuite);
    }

    private void deleteFilesAndFoldersFromRepositoryByPath(RepositoryClient repoClient, String pathsFromDirectories, String deleteList) throws VelnonexException {
        if (!"".equals(deleteList)) {
            String[] filesToDelete = deleteList.split("@@@@");
            for (String path : filesToDelete) {
                if (pathsFromDirectories.contains(path + "@@@@")) {
                    repoClient.deleteObject(path);
                } else {
                    repoClient.deleteDirectory(path);
                }
            }
        }
    }

    public boolean canRefresh() {
        if (TRACER.isDebugEnabled()) {
            TRACER.debug("In canRefresh");
        }
        if (getRepositoryTree().getSelectedNodeCount() == 1) {
            RepositoryTreeNode node = getRepositoryTree().
                    getSelectedNodes().get(0);
            // Needs exactly one selected node inside the global directory. The Attic directory
            // whose parent is the global node itself is excluded; an Attic deeper down is allowed
            // because its parent is not the global node.
            return RepositoryTreeUtil.isInsideGlobalDirectory(node)
                    && (!node.getName().equals("Attic")
                    || !RepositoryTreeUtil.isGlobalNode((RepositoryTreeNode) node.
                    getParent()));
        }
        return false;
    }

    private String getAllFilesFromChildrenFolders(RepositoryClient repoClient, RepositoryTreeNode node, Set<String> emptyDirectoriesMap, StringBuilder emptyDirectories) {
        TRACER.debug("In getAllFilesFromChildrenFolders");
        StringBuilder returnString = new StringBuilder();
        String repositoryPath = node.getRepositoryPath();
        // The top-level Attic under the global node, together with its whole subtree, is left out
        // of the listing, and an empty string is returned for it.
        boolean isAttic = node.getName().equals("Attic") && RepositoryTreeUtil.isGlobalNode((RepositoryTreeNode) node.getParent());
        try {
            if (!isAttic) {
                List<RepositoryObject> listOfFiles = repoClient.getObjects(repositoryPath);
                // The set keeps a directory from being listed as empty more than once.
                if (listOfFiles.isEmpty() && !emptyDirectoriesMap.contains(repositoryPath)) {
                    emptyDirectories.append(repositoryPath + "####");
                    emptyDirectoriesMap.add(repositoryPath);
                }
                for (RepositoryObject repoObj : listOfFiles) {
                    returnString.append(repositoryPath + "/" + repoObj.getName()
                            + "@@@@" + repoObj.getContentMD5() + "@@@@");
                }
                // Leaves are not descended into. Each child's listing is appended after this
                // directory's own files, which gives a depth-first order.
                if (!node.isLeaf()) {
                    int count = node.getChildCount();
                    for (int i = 0; i < count; i++) {
                        RepositoryTreeNode nodeAtI = (RepositoryTreeNode) node.
                                getChildAt(i);
                        returnString.append(getAllFilesFromChildrenFolders(repoClient,
                                nodeAtI, emptyDirectoriesMap, emptyDirectories));
                    }
                }
            }
        } catch (VelnonexException e) {
            // A failed lookup is shown, and that directory contributes nothing, including its
            // subdirectories, while the rest of the walk continues.
            TRACER.error("Unable to read Repository directory Tree.", e);
            IBISMessage.getInstance().showError(getRepositoryTree(), e);
        }
        return returnString.toString();
    }
}
