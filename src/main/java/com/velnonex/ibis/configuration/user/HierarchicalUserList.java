package com.velnonex.ibis.configuration.user;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.utils.IBISUserEntity;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Builds a tree of users and groups from a flat entity list. The root is a group whose name equals
 * its own group. Failing that, it is the current user's group. Failing both, there is no root and
 * getRoot returns null.
 */
public class HierarchicalUserList
{
	
	private static final UserEntityNodeComparator USER_ENTITY_NODE_COMPARATOR = new UserEntityNodeComparator();
	
	private UserEntityNode root = null;
	
	public HierarchicalUserList( List<IBISUserEntity> entities)
	{
		List<IBISUserEntity> groups = new ArrayList<IBISUserEntity>();
		List<IBISUserEntity> users = new ArrayList<IBISUserEntity>();
		
		UserEntityNode superRoot = null;
		UserEntityNode currentUserRoot = null;
		for ( IBISUserEntity entity : entities)
		{
			String userName = entity.getUserName();
			String groupName = entity.getUserGroup();
			
			if ( entity.isGroup())
			{
				// A group that names itself as its parent is the top of the hierarchy. If there
				// are several, the last one in the list wins.
				if (userName.equals( groupName))
				{
					superRoot = new UserEntityNode( entity);
				}
				else
				{
					// The current user's group becomes the root only when no self-parented group
					// was found.
					if (userName.equals( CurrentUser.getGroup()))
					{
						currentUserRoot = new UserEntityNode( entity);
					}
					else
					{
						groups.add( entity);
					}
				}
			}
			else
			{
				users.add( entity);
			}
		}
		
		if (superRoot != null)
		{
			root = superRoot;
			if (currentUserRoot != null)
			{
				groups.add( currentUserRoot.entity);
			}
		}
		else
		{
			if (currentUserRoot != null)
			{
				root = currentUserRoot;
			}
		}

		if (root != null)
		{
			buildHierarchy( root, groups, users);
		}
	}
	
	/**
	 * Appends all users and groups belonging to the given node and recursively
	 * builds the hierarchy below the appended groups.
	 * 
	 * @param fromNode the node to append the children to
	 * @param groups the groups not yet placed in the hierarchy
	 * @param users the users not yet placed in the hierarchy
	 */
	private void buildHierarchy( UserEntityNode fromNode, List<IBISUserEntity> groups, List<IBISUserEntity> users)
	{
		if( users != null)
		{
			// Iterates backwards so that removing the current user does not shift the indices
			// still to be visited.
			for (int i = users.size()-1; i >= 0; --i)
			{
				IBISUserEntity userEntity = users.get( i);
				// The parent match is exact and case-sensitive. An entity whose group is never
				// placed in the tree stays in the list and is not shown.
				if (userEntity.getUserGroup().equals( fromNode.getName()))
				{
					// append the user entity to the current node
					fromNode.addChildren( userEntity);
					
					// after a user entity was appeneded to the hierarchy remove it from the
					// list.
					// no need to deal with it anymore
					users.remove( userEntity);
				}
			}
		}
		
		if( groups != null)
		{
			for (int i = groups.size()-1; i >= 0; --i)
			{
				IBISUserEntity root = groups.get( i);
				if (root.getUserGroup().equals( fromNode.getName()))
				{
					// append the user entity to the current node
					UserEntityNode groupEntityNode = fromNode.addChildren( root);
					
					// after a user entity was appeneded to the hierarchy remove it from the
					// list.
					// no need to deal with it anymore
					groups.remove( root);
					
					// perform a recursive call of this method to build the nested hierarchy without
					// iterating the all list again.
					buildHierarchy( groupEntityNode, groups, users);
					
					// the recursive call may have removed further groups, so restart from the end
					i = groups.size();
				}
			}
		}
	}
	
	public UserEntityNode getRoot()
	{
		return root;
	}
	
	public static class UserEntityNode 
	{
		private final IBISUserEntity entity;
		private SortedSet<UserEntityNode> children;
		
		public UserEntityNode(final IBISUserEntity ibisUserEntity)
		{
			super();
			this.entity = ibisUserEntity;
			this.children = null;
		}
		
		public boolean isGroup()
		{
			return entity.isGroup();
		}
		
		public String getName()
		{
			return entity.getUserName();
		}

		public UserEntityNode addChildren(final IBISUserEntity entity)
		{
			if ( this.children == null )
			{
				// The TreeSet treats nodes that the comparator rates as equal as one node. A child
				// whose name differs only in case from a sibling of the same kind is therefore not
				// added.
				this.children = new TreeSet<UserEntityNode>( USER_ENTITY_NODE_COMPARATOR);
			}
			UserEntityNode userEntityNode = new UserEntityNode( entity);
			this.children.add( userEntityNode);
			return userEntityNode;
		}
		
		public Iterator<UserEntityNode> getChildren()
		{
			// Returns null rather than an empty iterator for a node that never received a child.
			return this.children == null ? null : this.children.iterator();
		}
	}

	/**
	 * Sorts {@link UserEntityNode}s so that all users are listed in the first places
	 * 	and all groups are listed after the users. The sorting performs
	 * 	the following steps:
	 * <ul>
	 * 	<li>1. is the node n1 a group an n2 a user => return 1 (n1 comes after n2)</li>
	 * 	<li>2. is the node n1 a user an n2 a group => return -1 (n1 comes before n2)</li>
	 *  <li>3. compare the names of the nodes ignoring the case</li>
	 * </ul>
	 *
	 */
	public static class UserEntityNodeComparator
		implements Comparator<UserEntityNode>
	{

		@Override
		public int compare( UserEntityNode n1, UserEntityNode n2)
		{
			boolean n1IsGroup = n1.isGroup();
			boolean n2IsGroup = n2.isGroup();
			
			if ( n1IsGroup && !n2IsGroup )
			{
				return 1;
			}
			if ( !n1IsGroup && n2IsGroup) 
			{
			    return -1;
			}
			// Within the same kind, ordering ignores case. For example, the users "bob" and "Carl"
			// sort as bob, Carl, and both come before any group.
			return n1.getName().compareToIgnoreCase( n2.getName());
		}
		
	}
	
}
