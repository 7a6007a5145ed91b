/*
 * Lets the user choose a repository folder or object to open, or a name to save under, depending
 * on the mode passed in as an int. On the left is a repository tree that never shows attic nodes
 * and can also hide user nodes. On the right, outside folder-only mode, are the filter panel
 * chosen in the file-type combo box and a file-name field. Selecting a tree node reaches
 * justSelected, which records the folder path and has the current panel list that folder's
 * objects; selecting a table row copies the object's name into the file-name field. The
 * constructors call buildDialog before prepareComponents, and showing the dialog restores the
 * saved divider, tree selection and combo entry; callers read the result through
 * getSelectedRepositoryObject(s) once validateDialog accepts.
 */
package com.velnonex.ibis.configuration.repository.browser;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.common.IBISClient;
import com.velnonex.ibis.configuration.repository.RepositoryClient;
import com.velnonex.ibis.configuration.repository.RepositoryFilter;
import com.velnonex.ibis.configuration.repository.content.views.AbstractRepositoryFilterPanel;
import com.velnonex.ibis.configuration.repository.content.views.standard.StandardRepositoryObjectsPanel;
import com.velnonex.ibis.configuration.repository.tree.AtticTreeNode;
import com.velnonex.ibis.configuration.repository.tree.RepositoryTree;
import com.velnonex.ibis.configuration.repository.tree.RepositoryTreeNode;
import com.velnonex.ibis.configuration.repository.tree.RepositoryTreeSelectionListener;
import com.velnonex.ibis.configuration.repository.tree.UserTreeNode;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJComboBox;
import com.velnonex.ibis.configuration.ui.components.IBISJTextField;
import com.velnonex.ibis.configuration.ui.dialog.AbstractDialog;
import com.velnonex.ibis.configuration.ui.factories.ScrollPaneFactory;
import com.velnonex.ibis.configuration.ui.layout.PropertyLayout;
import com.velnonex.ibis.configuration.ui.tree.TreeState;
import com.velnonex.ibis.configuration.ui.tree.TreeUIUtil;
import com.velnonex.ibis.configuration.ui.tree.TreeUtil;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.FileUtil;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.utils.WorkSpace;
import com.velnonex.ibis.configuration.utils.options.RepositoryFileBrowserOptions;
import com.velnonex.ibis.configuration.workflowtool.trees.TreeFilter;
import com.velnonex.ibis.server.repository.RepositoryUtils;
import com.velnonex.ibis.server.repository.types.RepositoryFile;
import com.velnonex.ibis.server.repository.types.RepositoryObject;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.Path;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.property.type.StringProperty;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.List;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import org.apache.commons.lang3.StringUtils;

/**
 * Browser for the repository tree
 *
 */
public class RepositoryFileBrowserDialog extends AbstractDialog implements RepositoryTreeSelectionListener, I_RepositoryFileFilterPanelDoubleClickListener,
        ListSelectionListener {

    private static final long serialVersionUID = 1L;

    private static final IBISTracer Tracer = IBISTracer.getTracer(RepositoryFileBrowserDialog.class);

    /**
     * Dialog modes stored in fType. Only these three values are checked by the isXxxType helpers;
     * with any other value the title and description are empty and getSelectedRepositoryObject
     * returns null.
     */
    public static final int TYPE_OPEN = 1;
    public static final int TYPE_OPEN_FOLDERONLY = 11;
    public static final int TYPE_SAVE = 2;

    /**
     * the property which holds the persisted selected tree node
     */
    private StringProperty selectedTreeNodePersistProperty;

    /**
     * Stays null in folder-only mode, because createInputPane then returns the tree panel without
     * a split pane; persistDevider and restoreDevider check for that.
     */
    private JSplitPane mainSplitPane = null;

    /**
     * Created lazily by the first setDetailPanel call and reused after every panel switch, so a
     * typed name survives a view change; it stays null in folder-only mode, where getFileName
     * returns "".
     */
    private IBISJTextField fTxtFileName = null;

    /**
     * Created only when the mode is not folder-only. Each entry is a FileTypeComboboxEntry that
     * wraps one filter panel.
     */
    private IBISJComboBox fCmbFileType;

    private AbstractRepositoryFilterPanel detailPanel = null;

    private RepositoryTree repositoryTree = null;

    /**
     * justSelected passes a node on only when it is a different object from this reference; while
     * this holds its initial null, a null node is ignored.
     */
    private RepositoryTreeNode currentRepositoryTreeNode = null;

    /**
     * Taken from the panel given to the constructor and used only for the first loadTree in
     * prepareComponents; a later panel switch reloads the tree with that panel's own filter.
     */
    private RepositoryFilter treeFilter = null;

    /**
     * Passed to every detailPanel.listObjects call, and in open mode it adds an extra sentence to
     * the description.
     */
    private boolean onlyAnonymousAccess = true;

    /**
     * set this to true in order to prevent browsing for private user directories
     */
    private boolean hideUserFiles = false;

    /**
     * Indicates whether a repository object with the given file name exists.
     */
    private boolean fExistsRepositoryObject = false;

    /**
     * Decides the dialog mode; read by createInputPane, so it must be set before buildDialog runs.
     */
    private int fType = TYPE_OPEN;

    /**
     * When set, downloads fetch the object by path at this tag instead of its current content.
     */
    private String tagName = null;

    /**
     * the current repository file path
     */
    private String fRepositoryFileNamePath = "";

    /**
     * When set, validateDialog normalises the typed name with this extension before looking it up.
     */
    private String defaultFileExtensionForSave;

    /**
     * determines if an overwrite question is to be shown
     */
    private boolean enableOverwriteQuestionOnSave = true;

    /**
     * Open-mode shortcut for the full JFrame constructor.
     */
    public RepositoryFileBrowserDialog(JFrame parent, StringProperty selectedTreeNodePersistProperty, AbstractRepositoryFilterPanel detailPanel,
            boolean onlyAnonymousAccess, boolean hideUserFiles) {
        this(parent, selectedTreeNodePersistProperty, detailPanel, onlyAnonymousAccess, hideUserFiles, TYPE_OPEN);
    }

    /**
     * All fields are assigned before buildDialog. prepareComponents dereferences repositoryTree,
     * which only createInputPane assigns, so it has to run after buildDialog. detailPanel must not
     * be null, because its tree filter is read at once.
     */
    public RepositoryFileBrowserDialog(JFrame parent, StringProperty selectedTreeNodePersistProperty, AbstractRepositoryFilterPanel detailPanel,
            boolean onlyAnonymousAccess, boolean hideUserFiles, int type) {
        super(parent);
        this.detailPanel = detailPanel;
        this.treeFilter = detailPanel.getTreeFilter();
        this.onlyAnonymousAccess = onlyAnonymousAccess;
        this.hideUserFiles = hideUserFiles;
        // A null property falls back to the shared option, so tree-selection persistence always
        // has a target.
        this.selectedTreeNodePersistProperty = selectedTreeNodePersistProperty == null ? RepositoryFileBrowserOptions.SelectedTreeNode
                : selectedTreeNodePersistProperty;
        this.fType = type;

        buildDialog();
        prepareComponents();
    }

    /**
     * Same steps as the JFrame constructor, for any Component owner.
     */
    public RepositoryFileBrowserDialog(Component parent, StringProperty selectedTreeNodePersistProperty,
            AbstractRepositoryFilterPanel detailPanel, boolean onlyAnonymousAccess, boolean hideUserFiles, int type) {
        super(parent);
        this.detailPanel = detailPanel;
        this.treeFilter = detailPanel.getTreeFilter();
        this.onlyAnonymousAccess = onlyAnonymousAccess;
        this.hideUserFiles = hideUserFiles;
        this.selectedTreeNodePersistProperty = selectedTreeNodePersistProperty == null ? RepositoryFileBrowserOptions.SelectedTreeNode
                : selectedTreeNodePersistProperty;
        this.fType = type;

        buildDialog();
        prepareComponents();
    }

    /**
     * Uses a fresh standard objects panel, does not hide user files and has no anonymous-only
     * restriction.
     */
    public RepositoryFileBrowserDialog(Component parent, int type) {
        this(parent, new StandardRepositoryObjectsPanel(false), type);
    }

    public RepositoryFileBrowserDialog(Component parent, AbstractRepositoryFilterPanel detailsPanel, int type) {
        this(parent, detailsPanel, false, type);
    }

    public RepositoryFileBrowserDialog(JFrame parent, AbstractRepositoryFilterPanel detailPanel, boolean hideUserFiles) {
        this(parent, detailPanel, hideUserFiles, TYPE_OPEN);
    }

    public RepositoryFileBrowserDialog(Component parent, AbstractRepositoryFilterPanel detailPanel, boolean hideUserFiles) {
        this(parent, detailPanel, hideUserFiles, TYPE_OPEN);
    }

    /**
     * A null persist property selects the default option key; anonymous-only access is off.
     */
    public RepositoryFileBrowserDialog(JFrame parent, AbstractRepositoryFilterPanel detailPanel, boolean hideUserFiles, int type) {
        this(parent, null, detailPanel, false, hideUserFiles, type);
    }

    public RepositoryFileBrowserDialog(Component parent, AbstractRepositoryFilterPanel detailPanel, boolean hideUserFiles, int type) {
        this(parent, null, detailPanel, false, hideUserFiles, type);
    }

    public RepositoryFileBrowserDialog(JFrame parent, StringProperty selectedTreeNodePersistProperty) {
        this(parent, selectedTreeNodePersistProperty, TYPE_OPEN);
    }

    public RepositoryFileBrowserDialog(Component parent, StringProperty selectedTreeNodePersistProperty) {
        this(parent, selectedTreeNodePersistProperty, TYPE_OPEN);
    }

    /**
     * Supplies a fresh standard panel and turns off both anonymous-only access and user-file
     * hiding.
     */
    public RepositoryFileBrowserDialog(JFrame parent, StringProperty selectedTreeNodePersistProperty, int type) {
        this(parent, selectedTreeNodePersistProperty, new StandardRepositoryObjectsPanel(false), false, false, type);
    }

    public RepositoryFileBrowserDialog(Component parent, StringProperty selectedTreeNodePersistProperty, int type) {
        this(parent, selectedTreeNodePersistProperty, new StandardRepositoryObjectsPanel(false), false, false, type);
    }

    // Getter and Setter

    public void setTagName(String tagName) {
        this.tagName = tagName;
    }

    public String getTagName() {
        return tagName;
    }

    /**
     * Builds a new client for the current user on each call. Without a tag it downloads the
     * selected object itself; with a tag it downloads by that object's path and the tag. Server
     * errors propagate as VelnonexException.
     */
    public byte[] getContentOfSelectedRepositoryObject() throws VelnonexException {
        RepositoryObject selectedRepositoryObject = getSelectedRepositoryObject();
        RepositoryClient repositoryClient = new RepositoryClient(IBISClient.getNonBlockingInstance(), CurrentUser.getName(), CurrentUser.getClientUID(),
                CurrentUser.getUsedAdditionalUserGroup());

        if (StringUtil.isNotSet(tagName)) {
            return repositoryClient.downloadData(selectedRepositoryObject);
        } else {
            return repositoryClient.downloadData(selectedRepositoryObject.getPath(), tagName);
        }
    }

    /**
     * How the result is found depends on the mode. Open takes the first entry of the table
     * selection. Folder-only builds a local RepositoryFile from the tree node without asking the
     * server. Save looks up the typed name on the server. As a side effect it updates the flag
     * that existsRepositoryObject reports.
     */
    public RepositoryObject getSelectedRepositoryObject() {
        if (isOpenType()) {
            List<RepositoryObject> repObjList = getSelectedRepositoryObjects();
            if (repObjList.isEmpty()) {
                return null;
            } else {
                return repObjList.get(0);
            }

        } else if (isFolderOnlyOpenType()) {
            // node selection
            RepositoryTreeNode node = repositoryTree.getSelectedNode();
            if (node == null) {
                return null;
            }
            // The object carries the node's name and the folder path recorded by the last
            // listObjects call, not a server-side object.
            RepositoryFile repObj = new RepositoryFile(node.getName());
            repObj.setPath(fRepositoryFileNamePath);
            return repObj;
        } else if (isSaveType()) {
            if (StringUtil.isNotSet(getFileName())) {
                fExistsRepositoryObject = false;
                return null;
            }

            // For example, folder "/shared" and name "a.xml" give "/shared/a.xml"; if no node has
            // been listed yet the path is still "", which gives "/a.xml".
            String path = fRepositoryFileNamePath + "/" + getFileName();
            try {
                RepositoryClient repositoryClient = new RepositoryClient(IBISClient.getNonBlockingInstance(), CurrentUser.getName(),
                        CurrentUser.getClientUID(), CurrentUser.getUsedAdditionalUserGroup());
                // A successful lookup marks the name as existing, which lets validateDialog ask
                // before overwriting.
                RepositoryObject repObj = repositoryClient.getObject(path, null);
                fExistsRepositoryObject = true;
                return repObj;
            } catch (VelnonexException e) {
                // if this is save dialog always return the object for the
                // specified file
                // so there must not be a check for existence of the file
                fExistsRepositoryObject = false;
                // Any lookup failure counts as "does not exist": the current panel creates a new
                // object of its own type with that name, and the full path is attached.
                RepositoryObject repObj = detailPanel.createNewRepositoryObject(getFileName());
                repObj.setPath(path);
                return repObj;
            }
        } else {
            fExistsRepositoryObject = false;
            return null;
        }
    }

    /**
     * Returns "" while the text field does not exist yet or in folder-only mode.
     */
    private String getFileName() {
        if (fTxtFileName == null) {
            return "";
        }
        return fTxtFileName.getText();
    }

    /**
     * In single-selection mode it wraps the result of getSelectedRepositoryObject in a one-element
     * list, whose element can be null. Otherwise it returns the panel's selection and sets the
     * existence flag to whether that list is non-empty.
     */
    public List<RepositoryObject> getSelectedRepositoryObjects() {
        if (detailPanel.getOverviewTable().getSelectionModel().getSelectionMode() == ListSelectionModel.SINGLE_SELECTION) {
            List<RepositoryObject> selectedRepositoryObjects = new Vector<RepositoryObject>(1);
            selectedRepositoryObjects.add(getSelectedRepositoryObject());
            return selectedRepositoryObjects;
        }
        List<RepositoryObject> selectedRepositoryObjects = detailPanel.getSelectedRepositoryObjects();
        fExistsRepositoryObject = !selectedRepositoryObjects.isEmpty();
        return selectedRepositoryObjects;
    }

    public boolean existsRepositoryObject() {
        return fExistsRepositoryObject;
    }

    /**
     * The three type checks compare against the constants exactly, so only one can be true for a
     * given fType.
     */
    private boolean isSaveType() {
        return fType == TYPE_SAVE;
    }

    private boolean isOpenType() {
        return fType == TYPE_OPEN;
    }

    private boolean isFolderOnlyOpenType() {
        return fType == TYPE_OPEN_FOLDERONLY;
    }

    // Overwrite methods from AbstractDialog

    @Override
    protected String getDialogTitle() {
        // Folder-only mode falls through to an empty title.
        if (isOpenType()) {
            return getLangString("Repository.Loader.title");
        } else if (isSaveType()) {
            return getLangString("Repository.Saver.title");
        } else {
            return "";
        }
    }

    @Override
    protected String getDialogDescription() {
        // In open mode the anonymous-only note is appended after a single space.
        if (isOpenType()) {
            String description = getLangString("Repository.Loader.description");
            if (onlyAnonymousAccess) {
                return description + " " + getLangString("Repository.Loader.description.addOn.OnlyAnonymous");
            } else {
                return description;
            }
        } else if (isFolderOnlyOpenType()) {
            return getLangString("Repository.Loader.FolderOnly.description");
        } else if (isSaveType()) {
            return getLangString("Repository.Saver.description");
        } else {
            return "";
        }
    }

    @Override
    protected JComponent getFirstFocusComponent() {
        return repositoryTree;
    }

    /**
     * In save mode the extension is applied first, so the lookup and the overwrite prompt use the
     * final name. getSelectedRepositoryObject must run before existsRepositoryObject, because that
     * call sets the flag. Any answer other than YES fails validation. Other modes require a table
     * selection (open) or a tree node (folder-only).
     */
    @Override
    protected boolean validateDialog() {
        if (isSaveType()) {
            if (StringUtil.isSet(defaultFileExtensionForSave)) {
                setFileName(FileUtil.getCorrectFileName(getFileName(), defaultFileExtensionForSave));
            }
            RepositoryObject repObject = getSelectedRepositoryObject();
            if (repObject == null) {
                return showError(detailPanel.getOverviewTable(), "Repository.Saver.firstSelectEntry");
            } else {
                if (enableOverwriteQuestionOnSave) {
                    // if we have a save type then we look if there exists a
                    // repository object
                    // if so then show question to overwrite
                    if (existsRepositoryObject()) {
                        // The prompt shows the name of the object found on the server.
                        int result = IBISMessage.getInstance().showQuestion(
                                this,
                                BasePanel.getLangString("Repository.Saver.Question.OverwriteRepositoryFile",
                                        new String[] { repObject.getName() }));
                        if (result != JOptionPane.YES_OPTION) {
                            return false;
                        }
                    }
                }
                return true;
            }
        } else {
            List<RepositoryObject> list = getSelectedRepositoryObjects();
            // An empty selection is rejected only for open dialogs. Folder-only dialogs pass here
            // when a tree node is selected.
            if (list.isEmpty() && isOpenType()) {
                return showError(detailPanel.getOverviewTable(), "Repository.Loader.firstSelectEntry");
            } else if (isFolderOnlyOpenType() && repositoryTree.getSelectedNode() == null) {
                return showError(repositoryTree, "Repository.Loader.firstSelectEntry");
            } else {
                return true;
            }
        }
    }

    @Override
    protected JComponent createInputPane() {

        // The tree filter rejects attic nodes in every case. It rejects user nodes only while
        // hideUserFiles is true, a field it reads each time the filter runs.
        repositoryTree = new RepositoryTree() {
            @Override
            protected TreeFilter getTreeFilter() {

                return new TreeFilter() {

                    @Override
                    public boolean accepts(DefaultMutableTreeNode treeNode) {

                        if (treeNode instanceof AtticTreeNode) {
                            return false;
                        } else if (hideUserFiles) {
                            if (treeNode instanceof UserTreeNode) {
                                return false;
                            }
                            return true;
                        } else {
                            return true;
                        }
                    }
                };
            }

            // Name used for this tree component.
            @Override
            public String getComponentName() {
                return "RepositoryFileBrowser";
            }
        };

        // A 5-pixel empty gap on the right separates the tree from the split divider.
        JPanel leftComp = new JPanel(new BorderLayout());
        leftComp.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 5));
        leftComp.add(ScrollPaneFactory.createScrollPane(repositoryTree), BorderLayout.CENTER);

        // Folder-only mode returns the tree alone. setDetailPanel must then never run, because it
        // calls mainSplitPane.setRightComponent; prepareComponents checks the same mode for this.
        if (isFolderOnlyOpenType()) {
            return leftComp;
        } else {
            mainSplitPane = (JSplitPane) IBISComponentFactory.createHorizontalSplitPane().withName("Main");
            mainSplitPane.setLeftComponent(leftComp);
            // Gives the tree a quarter of the width at first; restoreDevider replaces this with
            // the saved location when the dialog is shown.
            mainSplitPane.setDividerLocation(0.25);

            JPanel panel = new JPanel(new BorderLayout());
            panel.setBorder(AbstractDialog.INPUT_PANE_BORDER);
            panel.add(mainSplitPane, BorderLayout.CENTER);

            return panel;
        }
    }

    /**
     * Switches the right-hand view. It detaches listeners from the old panel, reloads the tree
     * with the new panel's filter, and keeps expansion and selection through a saved TreeState. It
     * then re-lists the selected node into the new panel and attaches that panel. A load failure
     * is logged and shown to the user.
     */
    private void applyViewChange(AbstractRepositoryFilterPanel repositoryFilterView) {

        if (this.detailPanel != null) {
            detailPanel.removeDoubleClickListener(this);
            detailPanel.getOverviewTable().getSelectionModel().removeListSelectionListener(this);
        }

        try {
            this.detailPanel = repositoryFilterView;

            TreeState state = TreeUIUtil.saveTreeState(repositoryTree);
            repositoryTree.loadTree(detailPanel.getTreeFilter());
            TreeUIUtil.restoreTreeState(repositoryTree, state);
            // Re-lists the selected node, so the new panel shows the folder that was already
            // selected.
            justSelected(repositoryTree.getSelectedNode());
            setDetailPanel(detailPanel);
        } catch (VelnonexException ex) {
            Tracer.error("Could not load the repository model from the server.", ex);
            IBISMessage.getInstance().showErrorByKey("RepositoryDBError", ex);
        }

    }

    /**
     * Selection callback from the repository tree. A node identical to currentRepositoryTreeNode
     * is skipped.
     */
    public void justSelected(RepositoryTreeNode repositoryTreeNode) {
        if (repositoryTreeNode != currentRepositoryTreeNode) {
            justSelectedForce(repositoryTreeNode);
        }
    }

    /**
     * Stores the node's persistable path only when both the node and the property are non-null. It
     * then scrolls the node into view and lists its objects, even for a null node.
     */
    public void justSelectedForce(RepositoryTreeNode repositoryTreeNode) {
        if (repositoryTreeNode != null && selectedTreeNodePersistProperty != null) {
            WorkSpace.setStringProperty(selectedTreeNodePersistProperty, TreeUtil.getPersistablePath(repositoryTreeNode));
        }
        TreePath treePath = TreeUtil.getTreePath(repositoryTreeNode);
        repositoryTree.scrollPathToVisible(treePath);
        listObjects(repositoryTreeNode);
    }

    /**
     * A null node keeps the previous folder path, but it is still passed to the panel's
     * listObjects.
     */
    public synchronized void listObjects(RepositoryTreeNode repositoryTreeNode) {
        if (Tracer.isDebugEnabled()) {
            Tracer.debug("listObjects(repositoryTreeNode=" + repositoryTreeNode + ")");
        }

        if (repositoryTreeNode != null) {
            this.fRepositoryFileNamePath = repositoryTreeNode.getRepositoryPath();
        }

        if (detailPanel != null) {
            detailPanel.listObjects(repositoryTreeNode, onlyAnonymousAccess);
        }
    }

    /**
     * Detaches the tree listener and the panel's selection listener, and saves the settings before
     * the base class closes the dialog.
     */
    @Override
    protected void closeDialog() {
        repositoryTree.removeSelectionListener(this);
        if (detailPanel != null) {
            removeDetailPanel(detailPanel);
        }

        persistSettings();
        super.closeDialog();
    }

    /**
     * Persists all settings of this dialog
     */
    public void persistSettings() {
        // Saves the divider, the selected tree node (only when one is selected) and the panel's
        // own state.
        persistDevider();
        if (repositoryTree != null && repositoryTree.getSelectedNodeCount() > 0) {
            WorkSpace.setStringProperty(selectedTreeNodePersistProperty, TreeUtil.getPersistablePath(repositoryTree.getSelectedNode()));
        }
        if (detailPanel != null) {
            detailPanel.savePanel();
        }
    }

    /**
     * Only positive locations are stored, so a split that is collapsed or not yet laid out (0 or
     * -1) cannot overwrite the saved value.
     */
    private void persistDevider() {
        if (mainSplitPane != null && mainSplitPane.getDividerLocation() > 0)
            WorkSpace.setIntegerProperty(RepositoryFileBrowserOptions.DividerLocation, mainSplitPane.getDividerLocation());
    }

    /**
     * Deferred with invokeLater, so the double-click event finishes before the OK button runs
     * validation.
     */
    public void doubleClicked() {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                getOkButton().doClick();
            }
        });
    }

    /**
     * Empty paths are ignored. Folder-only mode selects the tree node for the path directly; the
     * other modes look up the object on the server first.
     */
    public void setSelectedRepositoryObject(String repositoryPath) {
        if (StringUtil.isNotSet(repositoryPath)) {
            return;
        }

        if (isFolderOnlyOpenType()) {
            setSelectedRepositoryTreeNode(repositoryPath);
        } else {
            setSelectedRepositoryTreeNodeAndObject(repositoryPath);
        }
    }

    private void setSelectedRepositoryTreeNode(String repositoryPath) {
        if (StringUtils.isNotEmpty(repositoryPath)) {
            setSelectedRepositoryTreeNode(new Path(repositoryPath));
        }
    }

    /**
     * Finds the node for the path and hands it to TreeUIUtil, which selects it.
     */
    private void setSelectedRepositoryTreeNode(Path repositoryPath) {
        if (repositoryPath != null) {
            RepositoryTreeNode node = repositoryTree.getNodeByRepositoryPath(repositoryPath);
            TreeUIUtil.selectTreeNode(repositoryTree, node);
        }
    }

    /**
     * Order matters: select the parent folder node, list that folder into the panel, then select
     * the object in the panel's table, which by then contains it. A missing object or a server
     * error only logs a warning.
     */
    private void setSelectedRepositoryTreeNodeAndObject(String repositoryPath) {
        try {
            RepositoryClient repositoryClient = new RepositoryClient(IBISClient.getNonBlockingInstance(), CurrentUser.getName(), CurrentUser.getClientUID(),
                    CurrentUser.getUsedAdditionalUserGroup());
            RepositoryObject repObj = repositoryClient.getObject(repositoryPath);

            if (repObj == null) {
                Tracer.warn("setSelectedRepositoryTreeNodeAndObject(): repository object [" + repositoryPath + "] not found.");
                return;
            }

            // For example, an object at "/public/a.xml" selects the folder node "/public".
            Path path = new Path(repObj.getPath());
            setSelectedRepositoryTreeNode(path.getParent());
            justSelected(repositoryTree.getSelectedNode());

            if (detailPanel != null)
                detailPanel.selectRepositoryObject(repObj);

        } catch (VelnonexException e) {
            Tracer.warn("setSelectedRepositoryTreeNodeAndObject()", e);
        }
    }

    /**
     * Converts a repository URL to a path and selects it the same way as
     * setSelectedRepositoryObject.
     */
    public void setSelectedRepositoryURL(String fileURL) {
        if (StringUtil.isNotSet(fileURL)) {
            return;
        }

        String filePath = RepositoryUtils.getRepositoryFilePath(fileURL);

        setSelectedRepositoryObject(filePath);
    }

    public void setFileName(String name) {
        if (fTxtFileName != null) {
            fTxtFileName.setText(name);
        }
    }

    public void setDefaultFileExtensionForSave(String fileExtension) {
        this.defaultFileExtensionForSave = fileExtension;
    }

    public void setEnableOverwriteQuestionOnSave(boolean enableOverwriteQuestion) {
        this.enableOverwriteQuestionOnSave = enableOverwriteQuestion;
    }

    /**
     * Adds the tree listener and persisted bounds, then, outside folder-only mode, fills the combo
     * box. A standard panel comes first unless the given panel's class is exactly
     * StandardRepositoryObjectsPanel; subclasses still get one. The given panel comes last, so
     * restoreSettings, which selects the last index, makes it the first view shown.
     */
    private void prepareComponents() {
        repositoryTree.addSelectionListener(this);

        setPersistableDialogBounds(RepositoryFileBrowserOptions.Bounds);
        if (!isFolderOnlyOpenType()) {
            fCmbFileType = (IBISJComboBox) IBISComponentFactory.createComboBox().withName("FileType");

            DefaultComboBoxModel model = (DefaultComboBoxModel) fCmbFileType.getModel();
            model.removeAllElements();

            if (detailPanel == null || !detailPanel.getClass().equals(StandardRepositoryObjectsPanel.class))
                addRepositoryFilterPanel(new StandardRepositoryObjectsPanel(false));

            if (detailPanel != null)
                addRepositoryFilterPanel(detailPanel);

            // A DESELECTED event detaches the selection listener of the panel in the currently
            // selected entry and saves the divider. A SELECTED event switches to the new entry's
            // panel and restores the divider.
            fCmbFileType.addItemListener(new ItemListener() {
                public void itemStateChanged(ItemEvent e) {
                    if (e.getStateChange() == ItemEvent.DESELECTED) {
                        FileTypeComboboxEntry selectedDetail = (FileTypeComboboxEntry) fCmbFileType.getSelectedItem();
                        if (selectedDetail != null) {
                            removeDetailPanel(selectedDetail.getFilterPanel());
                        }
                        persistDevider();
                    }

                    if (e.getStateChange() == ItemEvent.SELECTED) {
                        applyViewChange(((FileTypeComboboxEntry) fCmbFileType.getSelectedItem()).getFilterPanel());
                        restoreDevider();
                    }
                }
            });
            // Attaches the constructor's panel before the tree is loaded, so the first tree
            // selection has a panel to list into.
            if (detailPanel != null)
                setDetailPanel(detailPanel);
        }
        // A load failure is logged and shown to the user; the dialog stays usable with an empty
        // tree.
        try {
            repositoryTree.loadTree(treeFilter);
        } catch (VelnonexException ex) {
            Tracer.error("Could not load the repository model from the server.", ex);
            IBISMessage.getInstance().showErrorByKey("RepositoryDBError", ex);
        }
    }

    /**
     * If a persisted value parses, its node is selected, scrolled to, expanded and announced. If
     * that node no longer exists, nothing is selected. Only a null property or an unparseable
     * value falls back to the current user's node.
     */
    private void restoreTreeNodeSelection(StringProperty property) {
        if (property != null) {
            String wsValue = WorkSpace.getStringProperty(property);
            String[] previousSelectedPathArray = TreeUtil.getPersistablePath(wsValue);

            if (previousSelectedPathArray != null) {
                TreePath previousSelectedPath = TreeUtil.findTreePathByNames(repositoryTree, previousSelectedPathArray);
                if (previousSelectedPath != null) {
                    TreeUIUtil.selectAndScrollTo(repositoryTree, previousSelectedPath);
                    repositoryTree.expandPath(previousSelectedPath);
                    repositoryTree.justSelected((RepositoryTreeNode) previousSelectedPath.getLastPathComponent());
                }
                return;
            }
        }
        UserTreeNode node = repositoryTree.getNodeByUserName(CurrentUser.getName());
        if (node != null) {
            TreeUIUtil.selectAndScrollTo(repositoryTree, new TreePath(node.getPath()));
            repositoryTree.justSelected(node);
        }
    }

    /**
     * Attaches the double-click and selection listeners and puts the panel above a name/type row
     * in the right side of the split.
     */
    private void setDetailPanel(AbstractRepositoryFilterPanel filterPanel) {
        filterPanel.setDoubleClickListener(this);
        filterPanel.getOverviewTable().getSelectionModel().addListSelectionListener(this);
        JPanel saveAsPanel = new JPanel(new PropertyLayout(5, 5));
        saveAsPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 0));

        JLabel lblFileName = new JLabel(getLangString("FileName") + ":");
        if (fTxtFileName == null) {
            fTxtFileName = IBISComponentFactory.createTextField().withName("FileName");
            // Rejects a leading dot and characters other than letters, digits, '-', '_', '.' and
            // space; whitespace is also disallowed, and names are capped at 200 characters.
            fTxtFileName.setFilter("/^\\.|[^-_a-zA-Z0-9\\. ]+/i", getLangString("LimitedIdentifierString"));
            fTxtFileName.setAllowWhitespaces(false);
            fTxtFileName.setMaxChars(200);
        }
        saveAsPanel.add(lblFileName);
        saveAsPanel.add(fTxtFileName);
        JLabel lblFileType = new JLabel(getLangString("FileType") + ":");
        saveAsPanel.add(lblFileType);
        saveAsPanel.add(fCmbFileType);

        JPanel rightComp = new JPanel(new BorderLayout(5, 5));
        rightComp.add(filterPanel, BorderLayout.CENTER);
        rightComp.add(saveAsPanel, BorderLayout.SOUTH);

        // Save and folder-only modes allow selecting just one row, which makes
        // getSelectedRepositoryObjects take its single-object branch.
        if (isFolderOnlyOpenType() || isSaveType()) {
            filterPanel.getOverviewTable().getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        }

        mainSplitPane.setRightComponent(rightComp);
    }

    /**
     * Removes only the selection listener; the double-click listener stays attached.
     */
    private void removeDetailPanel(AbstractRepositoryFilterPanel filterPanel) {
        filterPanel.getOverviewTable().getSelectionModel().removeListSelectionListener(this);
    }

    /**
     * The divider and tree selection are restored first. Selecting the last combo index last fires
     * the item listener when the index changes, which applies that entry's panel.
     */
    private void restoreSettings() {
        restoreDevider();
        restoreTreeNodeSelection(selectedTreeNodePersistProperty);
        if (fCmbFileType != null)
            fCmbFileType.setSelectedIndex(fCmbFileType.getModel().getSize() - 1);
    }

    /**
     * Reads the saved location; in folder-only mode there is no split pane and nothing happens.
     */
    private void restoreDevider() {
        if (mainSplitPane != null)
            mainSplitPane.setDividerLocation(WorkSpace.getIntegerProperty(RepositoryFileBrowserOptions.DividerLocation));
    }

    /**
     * Copies the name of the object selected in the table into the file-name field; an empty
     * selection leaves the field as it is.
     */
    private void selectedPathChanged() {
        if (detailPanel != null) {
            RepositoryObject repObj = detailPanel.getOverviewTable().getCurrentSelectedRepositoryObject();
            if (repObj != null) {
                setFileName(repObj.getName());
            }
        }
    }

    /**
     * Settings are restored only when showing, before the base class makes the dialog visible.
     */
    @Override
    public void setVisible(boolean visible) {
        if (visible) {
            restoreSettings();
        }
        super.setVisible(visible);
    }

    /**
     * Ignores events sent while the selection is still changing, so a drag updates the file name
     * once.
     */
    public void valueChanged(ListSelectionEvent e) {
        if (!e.getValueIsAdjusting()) {
            selectedPathChanged();
        }
    }

    /**
     * add a filter panel without setting it as current
     * 
     * @param filterPanel
     */
    public void addRepositoryFilterPanel(AbstractRepositoryFilterPanel filterPanel) {
        ((DefaultComboBoxModel) fCmbFileType.getModel()).addElement(new FileTypeComboboxEntry(filterPanel));
    }

    /**
     * Wraps the single panel in a list and replaces all combo entries with it.
     */
    public void setRepositoryFilterPanel(AbstractRepositoryFilterPanel filterPanel) {
        List<AbstractRepositoryFilterPanel> filterPanelList = new Vector<AbstractRepositoryFilterPanel>(1);
        filterPanelList.add(filterPanel);
        setRepositoryFilterPanel(filterPanelList);
    }

    /**
     * Clears the combo box before adding the panels, so afterwards only the given panels are
     * offered.
     */
    public void setRepositoryFilterPanel(List<AbstractRepositoryFilterPanel> filterPanelList) {

        ((DefaultComboBoxModel) fCmbFileType.getModel()).removeAllElements();
        for (AbstractRepositoryFilterPanel filterPanel : filterPanelList) {
            addRepositoryFilterPanel(filterPanel);
        }
    }

    @Override
    public String getName() {
        // Keeps a name set on the component unless it is unset or ends with ".Dialog"; in those
        // cases it returns "Repository.FileChooser".
        if (StringUtil.isSet(super.getName()) && !super.getName().endsWith(".Dialog")) {
            return super.getName();
        }

        return getComponentName() + ".FileChooser";
    }

    /**
     * Prefix that getName uses to build the default component name.
     */
    @Override
    public String getComponentName() {
        return "Repository";
    }
}
