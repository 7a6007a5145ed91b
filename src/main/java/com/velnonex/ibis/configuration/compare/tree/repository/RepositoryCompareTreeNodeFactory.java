/*
 * Picks the node subclass from the element's name: Global, Root, Attic, Group, User and Directory
 * each get their own type, and any other name gives a plain RepositoryCompareTreeNode. Matching is
 * exact and case-sensitive.
 */
package com.velnonex.ibis.configuration.compare.tree.repository;

import org.dom4j.Element;

public class RepositoryCompareTreeNodeFactory {

  /**
   * Throws, so the class is never instantiated, even through reflection.
   */
  private RepositoryCompareTreeNodeFactory() {
    throw new IllegalStateException("RepositoryCompareTreeNodeFactory");
  }

  public static RepositoryCompareTreeNode createRepositoryTreeNode(Element element) {
    String type = element.getName();
    if ("Global".equals(type)) {
      return new GlobalCompareTreeNode(element);
    }

    if ("Root".equals(type)) {
      return new RootCompareTreeNode(element);
    }

    if ("Attic".equals(type)) {
      return new AtticCompareTreeNode(element);
    }

    if ("Group".equals(type)) {
      return new GroupCompareTreeNode(element);
    }

    if ("User".equals(type)) {
      return new UserCompareTreeNode(element);
    }

    if ("Directory".equals(type)) {
      return new DirectoryCompareTreeNode(element);
    }

    return new RepositoryCompareTreeNode(element);
  }
}
