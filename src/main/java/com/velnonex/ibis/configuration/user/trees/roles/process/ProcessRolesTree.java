/*
 * Builds and maintains a Swing tree whose root has one child per process role and, under each
 * role, one child per user name assigned to it. Callers add roles through addProcessRole, which
 * also records each role name once in a list that getProcessRoles hands out. Lookups walk the tree
 * depth-first to find a role or user node and then show it. The create, delete, edit, user-edit
 * and role-update actions are built on first request, bound back to this tree, and reused
 * afterwards. The static helpers read server configuration to decide whether role names come from
 * the profile engine or from the portal.
 */
package com.velnonex.ibis.configuration.user.trees.roles.process;

import com.google.common.collect.ImmutableSet;
import com.velnonex.ibis.configuration.ui.ISPopupMenu;
import com.velnonex.ibis.configuration.ui.tree.AbstractBaseTree;
import com.velnonex.ibis.configuration.ui.tree.AbstractBaseTreeModel;
import com.velnonex.ibis.configuration.ui.tree.actions.AppendTreeNodeAction;
import com.velnonex.ibis.configuration.ui.tree.actions.DeleteTreeNodesAction;
import com.velnonex.ibis.configuration.ui.tree.actions.EditTreeNodeAction;
import com.velnonex.ibis.configuration.user.actions.EditUserOrGroupAction;
import com.velnonex.ibis.configuration.user.actions.ProcessRoleCreateAction;
import com.velnonex.ibis.configuration.user.actions.ProcessRoleDeleteAction;
import com.velnonex.ibis.configuration.user.actions.ProcessRoleUpdateAction;
import com.velnonex.ibis.configuration.user.actions.UserRoleUpdateAction;
import com.velnonex.ibis.configuration.user.trees.roles.RoleTreeNode;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.portal.PortalUtil;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.ServerConfiguration;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.property.type.MapProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.swing.Action;

public class ProcessRolesTree extends AbstractBaseTree<RoleTreeNode>
{
	/** Holds the {@link IBISTracer}. */
	private static final IBISTracer TRACER = IBISTracer.getTracer(ProcessRolesTree.class);

	/**
	 * Role names in the order they were first added; a name is appended only once, however often
	 * addProcessRole is called with it.
	 */
	private final List<String>      processRoles                        = new ArrayList<String>();

	/** The {@link AppendTreeNodeAction} helper instance. */
	private AppendTreeNodeAction<RoleTreeNode>      appendProcessRoleAction;

	/** The {@link DeleteTreeNodesAction} helper instance. */
	private DeleteTreeNodesAction<RoleTreeNode>     deleteProcessRoleAction;

	/** The {@link EditTreeNodeAction} helper instance. */
	private EditTreeNodeAction<RoleTreeNode>        editProcessRoleAction;

	/** The {@link UserRoleUpdateAction} helper instance. */
	private UserRoleUpdateAction<RoleTreeNode>      updateProcessRolesAction;

	/** The {@link EditUserOrGroupAction} helper instance. */
	private EditUserOrGroupAction<RoleTreeNode>     editUserAction;
	
	/**
	 * Because && binds tighter than ||, this is true when the process-user type is the literal
	 * "false", or when the portal type, process-user type and identity-provider checks all match.
	 */
	public static boolean canActionBePerformed()
	{
		String portalServerType = ServerConfiguration.getPortalServerType();
		String processUserType = ServerConfiguration.getProcessUserServerType();
		MapProperty processUserServerMap = (MapProperty) ServerConfiguration.getProperty("PortalServer");
		// Stays empty when the PortalServer property is absent, so the identity-provider check
		// then fails and only the first clause can make the result true.
		String currentConfiguredIdp = "";
		if(processUserServerMap != null)
		{
			currentConfiguredIdp = processUserServerMap.get(ServerConfiguration.BPCIdentityProviders).getStringValue();
		}

		return (processUserType.equals("false")||portalServerType.equals("Business Process Center") && processUserType.equals("ProcessUserBPC") && currentConfiguredIdp.contains("idp_velnonex"));
	}
	
	/**
	 * The root node has an empty user name, so it counts as a role node and shows the localized
	 * heading as its label.
	 */
	public ProcessRolesTree()
	{
		super(false, false, false);

		// Creating & initializing the root node of this tree
		final RoleTreeNode rootNode = new RoleTreeNode("", BasePanel.getLangString("ProcessRoles"), "");
		// Initializing the tree's data model
		final AbstractBaseTreeModel<RoleTreeNode> myTreeModel = new AbstractBaseTreeModel<RoleTreeNode>(rootNode)
		{
			@Override
			protected Class<RoleTreeNode> getNodeClass()
			{
				return RoleTreeNode.class;
			}
		};
		setTreeModel(myTreeModel);
		setCellRenderer(new ProcessRolesTreeNodeRenderer());
	}

	@Override
	public void registerKeyBindings()
	{
		super.registerKeyBindings();

		// The getters create these actions if they do not exist yet.
		registerKeyBinding(getEditUserAction());
		registerKeyBinding(getUpdateProcessRolesAction());
	}

	/**
	 * Ensures a role node exists under the root. Only when needNodeChildren is true does it add
	 * one user node per entry of userNameList under that role; otherwise the list is not read.
	 * Example: role "Approver" with users "bob" and "Alice" gives Approver > Alice, bob, because
	 * every insert re-sorts the children case-insensitively.
	 */
	public void addProcessRole(String processRoleName, final List<String> userNameList, final boolean needNodeChildren)
	{
		// This node has no user name, so it only makes sure the role exists and is never itself
		// placed in the tree.
		addRoleTreeNode(new RoleTreeNode("", processRoleName, ""));
		if (!processRoles.contains(processRoleName))
		{
			processRoles.add(processRoleName);
		}

		if (needNodeChildren)
		{
			for (String userName : userNameList)
			{
				addRoleTreeNode(new RoleTreeNode(userName, processRoleName, ""));
			}
		}
	}

	private void addRoleTreeNode(RoleTreeNode treeNode)
	{
		String role = treeNode.getRole();
		// A node without a role is ignored and nothing is added.
		if(StringUtil.isNotSet(role))
		{
			return;
		}
		// Trying to find the process role, or adding it (without any associated user(s)) if it does not exist
		boolean roleNodeFound = false;
		int rootChildrenCnt = getTreeModel().getChildCount(getRootNode());
		for (int cnt = 0; cnt < rootChildrenCnt; cnt++)
		{
			RoleTreeNode childNode = (RoleTreeNode) getTreeModel().getChild(getRootNode(), cnt);

			if (childNode.getRole().equals(role))
			{
				if (treeNode.isUser())
				{
					childNode.add(treeNode);
				}
				roleNodeFound = true;
			}
		}
		
		// A fresh role node is created instead of reusing treeNode, so a user node always ends up
		// below a role node and never directly under the root.
		if (!roleNodeFound)
		{
			RoleTreeNode roleNode = new RoleTreeNode("", role, "");
			getRootNode().add(roleNode);

			if (treeNode.isUser())
			{
				roleNode.add(treeNode);
			}
		}
	}

	/**
	 * Pre-order depth-first search that tests a node before its children, so a role node wins over
	 * user nodes beneath it that carry the same role. Returns null when nothing matches.
	 */
	private RoleTreeNode findRoleTreeNode(String roleName, RoleTreeNode node)
	{
		if (node.getRole().equals(roleName))
		{
			return node;
		}

		for (int i = 0; i < node.getChildCount(); i++)
		{
			RoleTreeNode childNode = (RoleTreeNode) node.getChildAt(i);
			RoleTreeNode treeNode = findRoleTreeNode(roleName, childNode);
			if (treeNode != null)
			{
				return treeNode;
			}
		}

		return null;
	}

	public void showTreeNode(String roleName)
	{
		if(TRACER.isDebugEnabled())
		{
			TRACER.debug("showTreeNode(roleName="+roleName+")");
		}
		
		showTreeNode(findRoleTreeNode(roleName, getRootNode()));
	}

	public void showUserNode(String userName)
	{
		showTreeNode(findUserTreeNode(userName, getRootNode()));
	}

	/**
	 * Matches only user nodes, comparing the given string with the node label, which for a user is
	 * the user name. The first hit in pre-order wins, so a user listed under several roles
	 * resolves to the one under the role whose label sorts first.
	 */
	private RoleTreeNode findUserTreeNode(String roleName, RoleTreeNode node)
	{
		if (node.isUser() && node.toString().equals(roleName))
		{
			return node;
		}

		for (int i = 0; i < node.getChildCount(); i++)
		{
			RoleTreeNode childNode = (RoleTreeNode) node.getChildAt(i);
			RoleTreeNode treeNode = findUserTreeNode(roleName, childNode);
			if (treeNode != null)
			{
				return treeNode;
			}
		}

		return null;
	}

	/**
	 * Returns the internal list itself rather than a copy, so changes made by callers affect the
	 * list this tree keeps.
	 */
	public List<String> getProcessRoles()
	{
		return this.processRoles;
	}

	@Override
	public AppendTreeNodeAction<RoleTreeNode> getAppendNodeAction()
	{
		// Created on the first call and reused after that; the anonymous subclass ties the action
		// to this tree.
		if (appendProcessRoleAction == null)
		{
			appendProcessRoleAction = new ProcessRoleCreateAction()
			{
				@Override
				public ProcessRolesTree getProcessRolesTree()
				{
					return ProcessRolesTree.this;
				}
			};
		}
		return appendProcessRoleAction;
	}

	@Override
	public DeleteTreeNodesAction<RoleTreeNode> getDeleteSelectedNodesAction()
	{
		if (deleteProcessRoleAction == null)
		{
			deleteProcessRoleAction = new ProcessRoleDeleteAction()
			{
				@Override
				public ProcessRolesTree getProcessRolesTree()
				{
					return ProcessRolesTree.this;
				}
			};
		}
		return deleteProcessRoleAction;
	}

	@Override
	public EditTreeNodeAction<RoleTreeNode> getEditSelectedNodeAction()
	{
		if (editProcessRoleAction == null)
		{
			editProcessRoleAction = new ProcessRoleUpdateAction()
			{
				@Override
				public ProcessRolesTree getProcessRoleTree()
				{
					return ProcessRolesTree.this;
				}
			};
		}
		return editProcessRoleAction;
	}

	@Override
	public String getComponentName()
	{
		return "ProcessRoles";
	}

	@Override
	protected void appendEditActionsToContextMenu(ISPopupMenu popupMenu)
	{
		popupMenu.addSeparator();

		// The second argument, the action's canUseEdit result, decides whether each item appears,
		// and it is evaluated each time the menu is built.
		popupMenu.addOrNotActionMenuItem(getEditUserAction(), getEditUserAction().canUseEdit());
		popupMenu.addOrNotActionMenuItem(getUpdateProcessRolesAction(), getUpdateProcessRolesAction().canUseEdit());
	}

	private EditUserOrGroupAction<RoleTreeNode> getEditUserAction()
	{
		if (editUserAction == null)
		{
			editUserAction = new EditUserOrGroupAction<RoleTreeNode>()
			{
				@Override
				public AbstractBaseTree<RoleTreeNode> getBaseTree()
				{
					return ProcessRolesTree.this;
				}
			};

			editUserAction.putValue(Action.ACCELERATOR_KEY, null);
			editUserAction.putValue(Action.SMALL_ICON, null);
		}
		return editUserAction;
	}

	private UserRoleUpdateAction<RoleTreeNode> getUpdateProcessRolesAction()
	{
		if (updateProcessRolesAction == null)
		{
			updateProcessRolesAction = new UserRoleUpdateAction<RoleTreeNode>()
			{
				@Override
				public AbstractBaseTree<RoleTreeNode> getBaseTree()
				{
					return ProcessRolesTree.this;
				}
			};

			updateProcessRolesAction.putValue(Action.ACCELERATOR_KEY, null);
			updateProcessRolesAction.putValue(Action.SMALL_ICON, null);
		}
		return updateProcessRolesAction;
	}
	
	public static List<String> getAllProcessRoles(){
		// ImmutableSet.copyOf drops duplicates and keeps the portal's order. On VelnonexException
		// the error is logged at info level and an empty list is returned.
		if(canActionBePerformed())
		{
			// In this branch the names come from the profile engine's process profile names, and
			// the list follows that set's iteration order.
			Set<String> processRoles = BasePanel.myProfileEngine.getProcessProfileNames();
			return new ArrayList<>(processRoles);
		}
		else{			
			try {
				Set<String> processRoles = ImmutableSet.copyOf(PortalUtil.getPortalProcessRoles());
				return new ArrayList<>(processRoles);
			} catch (VelnonexException e) {
				TRACER.info("Unable to fetch process roles.", e);
			}
		}
		// Reached only when the portal lookup threw a VelnonexException.
		return new ArrayList<String>();
	}
}
