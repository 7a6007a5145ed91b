/*
 * Builds a read-only Swing tree that compares two repository trees. The source tree is fetched
 * through a RepositoryClient, either for the compare user or for the current user. The target tree
 * arrives as XML text inside the second child of the response passed to loadUserTree. loadUserTree
 * finds the source and target subtree whose node name matches each scope, can narrow each one to a
 * folder by compare path, copies the source subtree into nodes flagged as having source data, then
 * merges or flags the target subtree and installs the result as the model root. The selected
 * elements, scopes and types live in fields that the helper calls read and overwrite in a fixed
 * order. Selection changes go to the registered RepositoryTreeSelectionListeners.
 */
package com.velnonex.ibis.configuration.compare.tree.repository;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.common.IBISClient;
import com.velnonex.ibis.configuration.compare.CompareInputData;
import com.velnonex.ibis.configuration.repository.RepositoryClient;
import com.velnonex.ibis.configuration.repository.tree.RepositoryTreeSelectionListener;
import com.velnonex.ibis.configuration.ui.tree.AbstractBaseTree;
import com.velnonex.ibis.configuration.ui.tree.actions.AppendTreeNodeAction;
import com.velnonex.ibis.configuration.ui.tree.actions.DeleteTreeNodesAction;
import com.velnonex.ibis.configuration.ui.tree.actions.EditTreeNodeAction;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.workflowtool.trees.TreeFilter;
import com.velnonex.ibis.configuration.workflowtool.trees.TreeLeafFilter;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.Path;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.XmlUtil;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Timer;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;

import org.dom4j.Document;
import org.dom4j.Element;

class RepositoryCompareTree extends AbstractBaseTree<RepositoryCompareTreeNode> {


  /**
   * Delay, in milliseconds, for the one-shot timer built in the constructor.
   */
  private static final int SELECTION_TIMER_DELAY_IN_MILLI_SECS = 400;
  /**
   * Type tags held in sourceCompareType and targetCompareType and compared with equals; they
   * decide whether the target is re-filtered and whether group-style merging is used.
   */
  private static final String USER = "user";
  private static final String GROUP = "group";




  /**
   * Notified in registration order by justSelected; the same listener can be added twice and is
   * then called twice.
   */
  private final List<RepositoryTreeSelectionListener> selectionListeners;

  public RepositoryCompareTree() {
    super(false, false, false, true);
    selectionListeners = new ArrayList<>();
    setTreeModel(new RepositoryCompareTreeModel());
    setRootVisible(false);
    setShowsRootHandles(true);
    setCellRenderer(new RepositoryCompareTreeNodeRenderer());
    setBorder(BorderFactory.createEmptyBorder(1, 2, 1, 1));
    setMultipleIntervalSelection();
    // Must run after setTreeModel, because getRepositoryTreeModel casts whatever getModel returns.
    getRepositoryTreeModel().setFilter(getTreeFilter());
    getRepositoryTreeModel().setLeafFilter(getTreeLeafFilter());

    Timer selectionTimer = new Timer(SELECTION_TIMER_DELAY_IN_MILLI_SECS,
            e -> justSelected(getSelectedNode()));
    selectionTimer.setRepeats(false);
  }

  public void addSelectionListener(RepositoryTreeSelectionListener repositoryTreeSelectionListener) {
    selectionListeners.add(repositoryTreeSelectionListener);
  }

  public void removeSelectionListener(RepositoryTreeSelectionListener repositoryTreeSelectionListener) {
    selectionListeners.remove(repositoryTreeSelectionListener);
  }

  /**
   * Throws ClassCastException if a model of another type has been installed.
   */
  public RepositoryCompareTreeModel getRepositoryTreeModel() {
    return (RepositoryCompareTreeModel) getModel();
  }

  /**
   * Hides attic nodes whose isEmpty is true and directories named exactly ".messages"; every other
   * node is shown.
   */
  protected TreeFilter getTreeFilter() {
    return treeNode -> {
      if (treeNode instanceof AtticCompareTreeNode atticCompareTreeNode) {
        return !atticCompareTreeNode.isEmpty();
      }
      if (treeNode instanceof DirectoryCompareTreeNode) {
        String name = ((DirectoryCompareTreeNode) treeNode).getName();
        return !name.equals(".messages");
      }

      return true;
    };
  }

  /**
   * A node whose only child is an empty attic is reported as a leaf, so it gets no expand handle
   * for a child the filter hides anyway. With children [empty attic] it returns true, with
   * [non-empty attic] it returns false, and with two or more children it falls back to isLeaf.
   */
  protected TreeLeafFilter getTreeLeafFilter() {
    return treeNode -> {
      if (treeNode.getChildCount() == 1) {
        TreeNode childTreeNode = treeNode.getChildAt(0);
        if (childTreeNode instanceof AtticCompareTreeNode atticCompareTreeNode) {
          return atticCompareTreeNode.isEmpty();
        }
      }
      return treeNode.isLeaf();
    };
  }


  /**
   * The node may be null, for example when refresh runs with nothing selected; listeners receive
   * it unchanged.
   */
  public void justSelected(RepositoryCompareTreeNode repositoryCompareTreeNode) {

    for (RepositoryTreeSelectionListener listener : selectionListeners) {
      listener.justSelected(repositoryCompareTreeNode);
    }
  }

  /**
   * Filled in by the recursive search methods; the search loops in loadUserTree and
   * filterSourceTree stop once one of these is non-null.
   */
  Element selectedSourceElement;
  Element selectedTargetElement;

  /**
   * Scopes and types start empty. A compare user stored in sourceUserCompareScope overrides
   * sourceCompareScope later in loadUserTree.
   */
  private String sourceUserCompareScope = "";
  private String sourceCompareScope = "";
  private String targetCompareScope = "";
  private String sourceCompareType = "";
  private String targetCompareType = "";

  public void loadUserTree(String treeData, CompareInputData compareInputData) throws VelnonexException {

    // Runs first so that targetCompareScope is ready when filterSourceTree searches the target
    // tree.
    setTargetUserScope(compareInputData);
    Document treeDocument = XmlUtil.getDocument(new StringReader(treeData));
    Element rootElement = treeDocument.getRootElement();
    // The target tree XML is the text of the response root's second child element; a response with
    // fewer than two children throws IndexOutOfBoundsException here.
    String targetTreeResult = rootElement.elements().get(1).getText();
    // Besides fetching the tree, this sets the source scope and type fields that the following
    // steps read.
    Document repoSourceTreeDocument = getSourceTreeDocument(compareInputData);
    Element repoSourceRootElement = repoSourceTreeDocument.getRootElement();
    RepositoryCompareTreeNode repoSourceRootNode = new RepositoryCompareTreeNode(repoSourceRootElement);
    List<Element> sourceTreeChildXMLElements = repoSourceRootElement.elements();

    Document repoTargetTreeDocument = XmlUtil.getDocument(new StringReader(targetTreeResult));
    Element repoTargetRootElement = repoTargetTreeDocument.getRootElement();
    List<Element> targetTreeChildXMLElements = repoTargetRootElement.elements();
    // When both a user and a group are given, the user name becomes the source scope.
    if (StringUtil.isSet(sourceUserCompareScope)) {
      sourceCompareScope = sourceUserCompareScope;
    }


    for (Element childXMLElementObject : sourceTreeChildXMLElements) {


      // The global section of the source tree is never searched for the scope.
      if (childXMLElementObject.getPath().equals("/Response/Global")) {
        continue;
      }
      // Depth-first search for a node whose name equals the scope. Within one top-level child the
      // recursion keeps visiting siblings after a hit, so a later match in that child overwrites
      // an earlier one.
      updateSelectedRepositoryTree(sourceCompareScope, childXMLElementObject, true);
      if (selectedSourceElement != null) {
        break;
      }
    }

    filterSourceTree(compareInputData, repoSourceRootNode, targetTreeChildXMLElements);

    // Must follow filterSourceTree, which sets selectedTargetElement.
    filterTargetTree();

    // The compare name is also a folder path: the target selection is narrowed to the node with
    // that compare path inside the previously found element. If none matches,
    // selectedTargetElement stays null and no target data is merged.
    String folderName = compareInputData.getCompareName();
    if (StringUtil.isSet(folderName) && selectedTargetElement != null) {
      Element previousFilteredTargetElement = selectedTargetElement;
      selectedTargetElement = null;
      updateSelectedRepositoryFolderTree(folderName, previousFilteredTargetElement, false);

    }

    if (selectedTargetElement != null) {
      // With a group source, target nodes only flag matching source nodes. Otherwise target nodes
      // are merged, and target-only nodes are added.
      if (GROUP.equals(sourceCompareType)) {
        appendUserToGroupCompareTree(repoSourceRootNode, selectedTargetElement);
      } else {
        appendSelectedCompareTree(repoSourceRootNode, selectedTargetElement);
      }
    }

    // The model root is replaced before listeners are told, so they see the new tree.
    getRepositoryTreeModel().setRoot(repoSourceRootNode);
    justSelected(repoSourceRootNode);
  }

  private void filterTargetTree() {
    // Comparing user u1 against group g1: the target element found for g1 is searched again for a
    // node named u1 (the source scope). If g1 has no such node, selectedTargetElement ends up
    // null.
    if (USER.equals(sourceCompareType) && (USER.equals(targetCompareType) || GROUP.equals(targetCompareType))
            && selectedTargetElement != null)
    {
      Element previousFilteredTargetElement = selectedTargetElement;
      selectedTargetElement = null;
      updateSelectedRepositoryTree(sourceCompareScope, previousFilteredTargetElement, false);
    }
  }

  /**
   * Order matters: narrow the source to a folder, copy it under the root, then find the target
   * element by targetCompareScope.
   */
  private void filterSourceTree(CompareInputData compareInputData, RepositoryCompareTreeNode repoSourceRootNode,
                                List<Element> targetTreeChildXMLElements) {
    String folderName = compareInputData.getCompareName();
    if (StringUtil.isSet(folderName) && selectedSourceElement != null) {
      Element previousFilteredSourceElement = selectedSourceElement;
      selectedSourceElement = null;
      // The folder is searched only inside the previously selected element, so the folder must lie
      // in the scope's subtree or be that node itself.
      updateSelectedRepositoryFolderTree(folderName, previousFilteredSourceElement, true);
    }

    if (selectedSourceElement != null) {
      // Copies the whole selected source subtree under the root, tagging each node with the
      // selected tag name.
      buildSelectedCompareTree(repoSourceRootNode, selectedSourceElement, compareInputData.getSelectedTagName());
    }

    // Unlike the source search, this loop does not skip the global section.
    for (Element childXMLElementObject : targetTreeChildXMLElements) {
      updateSelectedRepositoryTree(targetCompareScope, childXMLElementObject, false);
      if (selectedTargetElement != null) {
        break;
      }
    }
  }

  /**
   * Side effects: with a compare user set, the client acts as that user and the source type
   * becomes user. Otherwise the client acts as the current user, and a compare group, if given,
   * becomes the source scope with type group.
   */
  private Document getSourceTreeDocument(CompareInputData compareInputData) throws VelnonexException {
    RepositoryClient rc;
    String userName = compareInputData.getCompareUser();
    String groupName = compareInputData.getCompareGroup();
    if (StringUtil.isSet(userName)) {
      rc = new RepositoryClient(IBISClient.getInstance(), userName, CurrentUser.getClientUID(),
              CurrentUser.getUsedAdditionalUserGroup());
      sourceUserCompareScope = userName;
      sourceCompareType = USER;

    } else {
      rc = new RepositoryClient(IBISClient.getInstance(),
              CurrentUser.getName(),
              CurrentUser.getClientUID(),
              CurrentUser.getUsedAdditionalUserGroup());
      if (StringUtil.isSet(groupName)) {
        sourceCompareScope = groupName;
        sourceCompareType = GROUP;
      }
    }
    return rc.getTree();
  }

  /**
   * With a user label L, "L: u1" yields scope u1 and type user. A group or super group label
   * yields type group. A non-empty value with no colon is taken directly as a group name. Any
   * other value leaves both fields unchanged, and a null value throws NullPointerException.
   */
  private void setTargetUserScope(CompareInputData compareInputData) {

    String targetUserScope = compareInputData.getCompareScope();
    if (targetUserScope.startsWith(BasePanel.getLangString("WFDeployGroup") + ": ")
            || targetUserScope.startsWith(BasePanel.getLangString("WFDeploySuperGroup") + ": ")
            || (targetUserScope.startsWith(BasePanel.getLangString("WFDeployUser") + ": ")))
    { // Scope prefixed with a group, super group or user label followed by ': '
      // Takes everything after the first ": " in the value.
      targetCompareScope = targetUserScope.substring(targetUserScope.indexOf(": ") + 2);

      if (targetUserScope.startsWith(BasePanel.getLangString("WFDeployUser") + ": ")) {
        targetCompareType = USER;
      } else {
        targetCompareType = GROUP;
      }
    } else if (!targetUserScope.contains(":") && StringUtil.isSet(targetUserScope)) {
      targetCompareScope = targetUserScope;
      targetCompareType = GROUP;
    }
  }

  /**
   * Attic subtrees are never searched, and the search does not descend below a matching node.
   */
  private void updateSelectedRepositoryTree(String compareScope, Element xmlElement, boolean isSource) {
    String name = xmlElement.getName();
    if ("Attic".equals(name)) {
      return;
    }
    RepositoryCompareTreeNode childNode = RepositoryCompareTreeNodeFactory.createRepositoryTreeNode(xmlElement);
    if (compareScope.equals(childNode.getName())) {
      if (isSource) {
        selectedSourceElement = xmlElement;
      } else {
        selectedTargetElement = xmlElement;
      }
      return;
    }

    List<Element> childXMLElements = xmlElement.elements();
    if (childXMLElements != null && !childXMLElements.isEmpty()) {
      for (Element childXMLElementObject : childXMLElements) {
        updateSelectedRepositoryTree(compareScope, childXMLElementObject, isSource);
      }
    }
  }

  /**
   * Same traversal as updateSelectedRepositoryTree, but it matches the full compare path rather
   * than the node name.
   */
  private void updateSelectedRepositoryFolderTree(String folderPath, Element xmlElement, boolean isSource) {
    String name = xmlElement.getName();
    if ("Attic".equals(name)) {
      return;
    }
    RepositoryCompareTreeNode childNode = RepositoryCompareTreeNodeFactory.createRepositoryTreeNode(xmlElement);
    if (folderPath.equals(childNode.getComparePath())) {
      if (isSource) {
        selectedSourceElement = xmlElement;
      } else {
        selectedTargetElement = xmlElement;
      }
      return;
    }
    List<Element> childXMLElements = xmlElement.elements();
    if (childXMLElements != null && !childXMLElements.isEmpty()) {
      for (Element childXMLElementObject : childXMLElements) {
        updateSelectedRepositoryFolderTree(folderPath, childXMLElementObject, isSource);
      }
    }
  }

  /**
   * Creates a new node for every non-attic element. Because the recursion attaches children to the
   * node it just created, the XML hierarchy is kept.
   */
  private void buildSelectedCompareTree(RepositoryCompareTreeNode parentNode, Element xmlElement, String sourceTag) {
    String name = xmlElement.getName();
    if ("Attic".equals(name)) {
      return;
    }
    RepositoryCompareTreeNode childNode = RepositoryCompareTreeNodeFactory.createRepositoryTreeNode(xmlElement);
    childNode.setSourceTag(sourceTag);
    childNode.setHasSourceData(true);
    parentNode.add(childNode);

    List<Element> childXMLElements = xmlElement.elements();
    if (childXMLElements != null && !childXMLElements.isEmpty()) {
      for (Element childXMLElementObject : childXMLElements) {
        buildSelectedCompareTree(childNode, childXMLElementObject, sourceTag);
      }
    }
  }

  /**
   * Merges level by level: each element reuses a child with the same compare path, or else adds a
   * new node that has only target data. The recursion continues under whichever node was used.
   * Source /a/b against target /a/b and /a/c: a and b are flagged, and c is added as target-only.
   */
  private void appendSelectedCompareTree(RepositoryCompareTreeNode parentNode, Element xmlElement) {
    String name = xmlElement.getName();
    if ("Attic".equals(name)) {
      return;
    }
    RepositoryCompareTreeNode childNode = RepositoryCompareTreeNodeFactory.createRepositoryTreeNode(xmlElement);
    boolean isChildExist = false;
    // Linear scan of the siblings; the first child with an equal compare path wins.
    for (int i = 0; i < parentNode.getChildCount(); i++) {
      if (((RepositoryCompareTreeNode) parentNode.getChildAt(i)).getComparePath().equals(childNode.getComparePath())) {
        childNode = (RepositoryCompareTreeNode) parentNode.getChildAt(i);
        childNode.setHasTargetData(true);
        isChildExist = true;
        break;
      }
    }
    if (!isChildExist) {
      childNode.setHasTargetData(true);
      parentNode.add(childNode);
    }

    List<Element> childXMLElements = xmlElement.elements();
    if (childXMLElements != null && !childXMLElements.isEmpty()) {
      for (Element childXMLElementObject : childXMLElements) {
        appendSelectedCompareTree(childNode, childXMLElementObject);
      }
    }
  }

  /**
   * Adds no nodes. Every non-attic target element, at any depth, is looked up across the whole
   * tree below parentNode, which the recursion passes on unchanged, and matches are flagged as
   * having target data.
   */
  private void appendUserToGroupCompareTree(RepositoryCompareTreeNode parentNode, Element xmlElement) {
    String name = xmlElement.getName();
    if ("Attic".equals(name)) {
      return;
    }
    RepositoryCompareTreeNode childNode = RepositoryCompareTreeNodeFactory.createRepositoryTreeNode(xmlElement);

    setTargetIfSameFamily(parentNode, childNode.getComparePath());

    List<Element> childXMLElements = xmlElement.elements();
    if (childXMLElements != null && !childXMLElements.isEmpty()) {
      for (Element childXMLElementObject : childXMLElements) {
        appendUserToGroupCompareTree(parentNode, childXMLElementObject);
      }
    }
  }

  /**
   * Depth-first; a branch stops at its first match. Calling getChildren may create child nodes
   * from the node's XML element.
   */
  public void setTargetIfSameFamily(RepositoryCompareTreeNode treeNode, String compareScope) {
    if ("Attic".equals(treeNode.getName())) {
      return;
    }
    if (treeNode.getComparePath().equals(compareScope)) {
      treeNode.setHasTargetData(true);
      return;
    }
    for (Object treeElement : treeNode.getChildren()) {
      setTargetIfSameFamily((RepositoryCompareTreeNode) treeElement,compareScope);
    }
  }

  /**
   * Climbs the ancestors until it reaches the document root, an attic element, or a node whose
   * compare path contains the scope as a substring (so "g1" also matches "/g10/x"). It returns no
   * result.
   */
  public void isParentChildRelation(Element groupTreeElement, String compareScope) {
    if (groupTreeElement.getParent() == null || "Attic".equals(groupTreeElement.getName())) {
      return;
    }
    RepositoryCompareTreeNode treeNode = new RepositoryCompareTreeNode(groupTreeElement);
    if (treeNode.getComparePath().contains(compareScope)) {
      return;
    }
    isParentChildRelation(groupTreeElement.getParent(), compareScope);
  }


  /**
   * No append action is supplied for compare nodes; the delete and edit actions below are null as
   * well.
   */
  @Override
  public AppendTreeNodeAction<RepositoryCompareTreeNode> getAppendNodeAction() {
    return null;
  }

  @Override
  public DeleteTreeNodesAction<RepositoryCompareTreeNode> getDeleteSelectedNodesAction() {
    return null;
  }

  @Override
  public EditTreeNodeAction<RepositoryCompareTreeNode> getEditSelectedNodeAction() {
    return null;
  }

  @Override
  public String getComponentName() {
    return "Repository";
  }

  /**
   * Showing details only re-sends the current selection to the listeners.
   */
  @Override
  public void showDetailsForSelectedNode(RepositoryCompareTreeNode selectedNode) {
    refresh();
  }

  public void refresh() {
    RepositoryCompareTreeNode node = (RepositoryCompareTreeNode) getLastSelectedPathComponent();
    justSelected(node);
  }

  public RepositoryCompareTreeNode getNodeByRepositoryPath(Path repositoryPath) {
    // A null path yields null without searching.
    return repositoryPath == null ? null : getNodeByRepositoryPath(repositoryPath.toString());
  }

  /**
   * Breadth-first, so the shallowest match wins. getRepositoryPath is recomputed for each node
   * visited. A null or unset path returns null.
   */
  public RepositoryCompareTreeNode getNodeByRepositoryPath(String repositoryPath) {
    if (StringUtil.isSet(repositoryPath)) {
      DefaultMutableTreeNode rootNode = (DefaultMutableTreeNode) getModel().getRoot();
      Enumeration<TreeNode> enumeration = rootNode.breadthFirstEnumeration();
      while (enumeration.hasMoreElements()) {
        DefaultMutableTreeNode node = (DefaultMutableTreeNode) enumeration.nextElement();
        if (node instanceof RepositoryCompareTreeNode repositoryCompareTreeNode && repositoryPath.equals(repositoryCompareTreeNode.getRepositoryPath())) {
            return repositoryCompareTreeNode;
        }

      }
    }
    return null;
  }

  /**
   * Returns the first user node in breadth-first order whose name equals the argument, or null if
   * there is none.
   */
  public UserCompareTreeNode getNodeByUserName(String user) {
    DefaultMutableTreeNode rootNode = (DefaultMutableTreeNode) getModel().getRoot();
    Enumeration<TreeNode> enumeration = rootNode.breadthFirstEnumeration();
    while (enumeration.hasMoreElements()) {
      DefaultMutableTreeNode node = (DefaultMutableTreeNode) enumeration.nextElement();
      if (node instanceof UserCompareTreeNode && ((UserCompareTreeNode) node).getName().equals(user)) {
          return (UserCompareTreeNode) node;
      }

    }
    return null;
  }
}
