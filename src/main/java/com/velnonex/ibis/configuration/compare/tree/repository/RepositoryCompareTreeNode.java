/*
 * A tree node wrapping one element of a repository XML tree for the compare view. It reads the
 * path, object count and writability attributes from its element and creates child nodes lazily
 * through the factory. It also holds compare state: whether source and target data exist, the
 * source tag, and two lists of compare results. The repository path, write rights and owner are
 * worked out by walking up the ancestors.
 */
package com.velnonex.ibis.configuration.compare.tree.repository;

import com.velnonex.ibis.configuration.compare.CompareResult;
import com.velnonex.ibis.configuration.repository.tree.RepositoryTreeNode;
import com.velnonex.ibis.configuration.repository.tree.RepositoryTreeUtil;
import com.velnonex.ibis.configuration.workflowtool.trees.WorkflowAndModuleOwner;
import com.velnonex.ibis.utils.Path;
import com.velnonex.ibis.utils.StringUtil;

import java.util.List;
import java.util.Vector;

import javax.swing.tree.TreeNode;

import org.dom4j.Element;

public class RepositoryCompareTreeNode extends RepositoryTreeNode {

  /**
   * Transient, so Java serialization leaves both result lists out.
   */
  private transient List<CompareResult> results;
  private transient List<CompareResult> groupNodeResults;

  /**
   * Boxed values. A null passed to a setter makes the matching boolean getter throw
   * NullPointerException when it unboxes.
   */
  private Boolean hasSourceData = false;
  private Boolean hasTargetData = false;
  private String sourceTag;

  public RepositoryCompareTreeNode(Element xmlElement) {
    super(xmlElement);
  }

  public String getSourceTag() {
    return sourceTag;
  }

  public void setSourceTag(String sourceTag) {
    this.sourceTag = sourceTag;
  }

  public String getComparePath() {
    return comparePath;
  }

  public void setComparePath(String comparePath) {
    this.comparePath = comparePath;
  }

  public boolean hasSourceData() {
    return hasSourceData;
  }

  public void setHasSourceData(Boolean hasSourceData) {
    this.hasSourceData = hasSourceData;
  }

  public boolean hasTargetData() {
    return hasTargetData;
  }

  public void setHasTargetData(Boolean hasTargetData) {
    this.hasTargetData = hasTargetData;
  }

  @Override
  public void setValuesFrom(Element xmlElement) {
    // A null element, as on the model's placeholder root, leaves every value unchanged.
    if (xmlElement != null) {
      String pathValue = xmlElement.attributeValue("path");
      // A non-numeric count makes Long.parseLong throw NumberFormatException.
      String objCntValue = xmlElement.attributeValue("objCnt", "0");//default to zero objects, instead of null
      String writableValue = xmlElement.attributeValue("writable");

      // Without a path attribute, both the compare path and the name become empty strings.
      setComparePath(pathValue != null ? pathValue : "");
      this.name = StringUtil.isSet(pathValue) ? new Path(pathValue).getName() : "";
      this.numberOfObjects = Long.parseLong(objCntValue);
      // Three states: a missing or unset attribute gives null, "false" in any case gives FALSE,
      // and any other value gives TRUE.
      if (StringUtil.isNotSet(writableValue)) {
        this.writable = null; //e.g. the read only system folders don't have a rights attribute
      } else if ("false".equalsIgnoreCase(writableValue)) {
        this.writable = Boolean.FALSE;
      } else {
        this.writable = Boolean.TRUE;
      }
    }
  }

  @Override
  public String getRepositoryPath() {
    // Walks from this node up to index 1, so the root is never included. Each directory or attic
    // node is prefixed as "/" plus its text. The first user, group, root or global node is
    // prefixed too, and the walk stops there; user and group nodes also get the top node under the
    // root, treeNodes[1], put before them. For [root, R, G, D1, D2] with G a group, the result is
    // "/R/G/D1/D2". Plain nodes add nothing.
    StringBuilder result = new StringBuilder();

    TreeNode[] treeNodes = getPath();
    for (int i = treeNodes.length - 1; i >= 1; i--) {
      TreeNode treeNode = treeNodes[i];

      if (treeNode instanceof DirectoryCompareTreeNode || treeNode instanceof AtticCompareTreeNode) {
        result.insert(0, treeNode);
        result.insert(0, "/");
      } else if (treeNode instanceof UserCompareTreeNode || treeNode instanceof GroupCompareTreeNode
              || treeNode instanceof RootCompareTreeNode
              || treeNode instanceof GlobalCompareTreeNode) {
        result.insert(0, treeNode);
        result.insert(0, "/");

        if (treeNode instanceof UserCompareTreeNode || treeNode instanceof GroupCompareTreeNode) {
          result.insert(0, treeNodes[1].toString());
          result.insert(0, "/");
        }
        break;
      }
    }

    return result.toString();
  }

  /**
   * initialises the children according to the userObject, if necessary
   * @return the child nodes
   */
  @Override
  public Vector<TreeNode> getChildren() {
    // childsCreated ensures children are built from the element only once. When the vector is
    // missing, the flag is cleared so that the build runs.
    if (children == null) {
      childsCreated = false;
      children = new Vector<>();
    }
    if (userObject != null && !childsCreated) {
      childsCreated = true;
      List<Element> childXMLElements = ((Element) userObject).elements();
      if (childXMLElements != null && !childXMLElements.isEmpty()) {
        for (Element childXMLElementObject : childXMLElements) {
          RepositoryCompareTreeNode childNode = RepositoryCompareTreeNodeFactory.createRepositoryTreeNode(
                  childXMLElementObject);
          children.add(childNode);
        }
      }
    }


    return children;
  }

  /**
   * Indicates, if the user has writable rights for the tree node
   * <b>CAUTION:</b> This method is recursive and may cause performance problems
   *
   * @return true, if the user has writable rights, false otherwise
   */
  @Override
  public boolean hasWriteableRights() {
    // An explicit FALSE denies at once, before any parent is asked.
    if (Boolean.FALSE.equals(writable)) {
      return false;
    }

    //only leaf nodes do have a rights Attribute from server, for the structure
    // - users
    // - groups
    // - system folders
    //- > call parents for these
    if (!(this instanceof GroupCompareTreeNode) && !(this instanceof UserCompareTreeNode)) {
      if (RepositoryTreeUtil.isReadonlySystemTreeNode(this)) {
        return false;
      }

      //rights attribute for parent repository nodes
      RepositoryCompareTreeNode parentRepositoryTreeNode = (RepositoryCompareTreeNode) getParent();
      // A node with no parent counts as writable.
      return parentRepositoryTreeNode == null || parentRepositoryTreeNode.hasWriteableRights();
    } else {
      //rights attribute for leaf users or group node
      return !Boolean.FALSE.equals(writable);
    }
  }

  @Override
  public WorkflowAndModuleOwner getOwner() {
    // User nodes return USER, group nodes map their name to an owner, and other nodes inherit from
    // their parent, giving null at the top.
    if (this instanceof UserCompareTreeNode) {
      return WorkflowAndModuleOwner.USER;
    }

    if (this instanceof GroupCompareTreeNode) {
      return WorkflowAndModuleOwner.getOwner(this.name);
    }

    //caution: recursive implementation - may cause performance problems
    RepositoryCompareTreeNode parentRepositoryTreeNode = (RepositoryCompareTreeNode) getParent();
    return parentRepositoryTreeNode == null ? null : parentRepositoryTreeNode.getOwner();

  }

  public List<CompareResult> getResults() {
    return results;
  }

  public void setResults(List<CompareResult> results) {
    this.results = results;
  }

  /**
   * @param groupNodeResults the groupNodeResults to set
   */
  public void setGroupNodeResults(List<CompareResult> groupNodeResults) {
    this.groupNodeResults = groupNodeResults;
  }

  public List<CompareResult> getGroupNodeResults() {
    return groupNodeResults;
  }
}
