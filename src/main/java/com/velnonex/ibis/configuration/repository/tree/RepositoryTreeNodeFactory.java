/*
 * Maps an XML element's tag name to the matching tree node subclass, and returns a plain
 * RepositoryTreeNode for any other name.
 */
package com.velnonex.ibis.configuration.repository.tree;

import org.dom4j.Element;

public class RepositoryTreeNodeFactory
{
	public static RepositoryTreeNode createRepositoryTreeNode(Element element)
	{
		// The match is case-sensitive, so an element named "directory" becomes a plain
		// RepositoryTreeNode.
		String type = element.getName();
		if ("Global".equals(type))
		{
			return new GlobalTreeNode(element);
		}
		else if ("Root".equals(type))
		{
			return new RootTreeNode(element);
		}
		else if ("Attic".equals(type))
		{
			return new AtticTreeNode(element);
		}
		else if ("Group".equals(type))
		{
			return new GroupTreeNode(element);
		}
		else if ("User".equals(type))
		{
			return new UserTreeNode(element);
		}
		else if ("Directory".equals(type))
		{
			return new DirectoryTreeNode(element);
		}
		else
		{
			return new RepositoryTreeNode(element);
		}
	}
}
