/*
 * Turns repository requests that arrive as dom4j XML elements into calls on one shared
 * IBISWorkspaceHandler and builds an XML "Response" element from the results. processRequest
 * chooses a handler by the request element's name. Each handler reads attributes such as path,
 * parentpath, version or tagName, resolves IBISNode instances through the handler, and then either
 * fills the response or changes the repository, calling commit where it does so. Tree requests
 * build nested Directory/User/Group/Global/Attic elements through applyStructure, with visibility
 * and writable flags taken from profile use rights. Deployment requests export the chosen nodes to
 * a file, upload it to each remote system through a SOAP client, and report progress and collected
 * errors through DeploymentUtils.
 */
package com.velnonex.ibis.server.repository;

import com.ctc.wstx.stax.WstxOutputFactory;
import com.velnonex.ibis.configuration.utils.io.MultipartEventListener;
import com.velnonex.ibis.configuration.utils.io.MultipartTransferEvent;
import com.velnonex.ibis.configuration.utils.io.MultipartUploadThread;
import com.velnonex.ibis.configuration.wizards.deployments.DeploymentUtils;
import com.velnonex.ibis.server.IBISController;
import com.velnonex.ibis.server.IBISProfileEngine;
import com.velnonex.ibis.server.ServerComponentRegistry;
import com.velnonex.ibis.server.repository.types.RepositoryObject;
import com.velnonex.ibis.soap.IBISSoapClient;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.IBISUserEntity;
import com.velnonex.ibis.utils.IBISUtilsHandler;
import com.velnonex.ibis.utils.I_IBISClientInterface;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.formatter.ISO8601DateTimeFormat;
import com.velnonex.ibis.utils.property.PropertyHelper;
import com.velnonex.ibis.utils.property.type.IBISProperty;
import com.velnonex.ibis.utils.property.type.ListProperty;
import com.velnonex.ibis.utils.property.type.StringListProperty;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.jcr.AccessDeniedException;
import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.PathNotFoundException;
import javax.jcr.RepositoryException;
import javax.jcr.version.Version;
import javax.jcr.version.VersionHistory;
import javax.jcr.version.VersionIterator;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamWriter;

import org.apache.commons.io.IOUtils;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * Handles repository requests from the client.
 * 
 */
public class IBISRequestProcessor {

	private static final IBISTracer Tracer = IBISTracer.getTracer(IBISRequestProcessor.class);

	/**
	 * Maps each repository location to the use right a user needs to deploy an object stored
	 * there. initDeployment passes the whole map to hasUserRightForNode for every selected node,
	 * so adding a location here changes which deployments are allowed.
	 */
	private static final Map<RepositoryLocation, String> REQUIRED_DEPLOYMENT_PERMISSIONS =
			new EnumMap<>(RepositoryLocation.class);
	static {
		REQUIRED_DEPLOYMENT_PERMISSIONS.put(RepositoryLocation.GLOBAL,
		                "repository_deploy_from_global");
		REQUIRED_DEPLOYMENT_PERMISSIONS.put(RepositoryLocation.SUPER_GROUP,
		                "repository_deploy_from_supergroup");
		REQUIRED_DEPLOYMENT_PERMISSIONS.put(RepositoryLocation.GROUP, "repository_deploy_from_group");
		REQUIRED_DEPLOYMENT_PERMISSIONS.put(RepositoryLocation.USER, "repository_deploy_from_user");
	}
	
	public static final String ADMIN = "admin";
	/**
	 * Prefix for user and group node paths. testLocalDeployment appends a login or group name to
	 * it, for example "/Root/" + "u1".
	 */
	public static final String ROOT = "/Root/";
	public static final String SYSTEM_ELEMENT = "systemElement";
	public static final String FALSE = "false";
	public static final String COMMENT = "Comment";
	public static final String PARENTPATH = "parentpath";
	public static final String WRITABLE = "writable";
	public static final String VERSION = "version";
	public static final String TAG_NAME = "tagName";
	public static final String FILTER = "filter";
	/**
	 * Name of the attic child node under user, group and global nodes. applyStructure looks it up
	 * directly by this name.
	 */
	public static final String IBIS_ATTIC = "ibis:Attic";
	/**
	 * XPath relative to the request element. It selects every RemoteSystem child of a
	 * RemoteSystems element, in document order.
	 */
	public static final String REMOTE_SYSTEMS_REMOTE_SYSTEM = "RemoteSystems/RemoteSystem";
	public static final String LOGIN = "login";
	public static final String USER_OR_GROUP = "userOrGroup";
	public static final String GLOBAL = "/Global";
	public static final String IS_COMPARE = "isCompare";

	/**
	 * Every handler resolves nodes and makes changes through this workspace handler. The processor
	 * keeps no other state, so user identity and permission checks all come from the handler's
	 * session.
	 */
	protected final IBISWorkspaceHandler wsh;

	public IBISRequestProcessor(IBISWorkspaceHandler wsh) {
		super();
		this.wsh = wsh;
	}

	/**
	 * Matches the element name exactly and case-sensitively. An unknown name throws
	 * IllegalArgumentException, which none of the catches below handle, so it reaches the caller
	 * unwrapped. Handlers that write nothing still cause an empty Response element to be returned.
	 */
	public Element processRequest(Element reqElement)  throws VelnonexException {
		try {
			// A new element is created on every call. Handlers only append attributes, text or
			// children to it, so one request can never see another request's output.
			Element resElement = DocumentHelper.createElement("Response");

			String action = reqElement.getName();
			Tracer.debug("action: " + action);
			if ("getObjects".equals(action))
				getObjects(reqElement, resElement);
			else if ("getObjectStream".equals(action))
				getObjectStream(reqElement, resElement);
			else if ("searchObject".equals(action))
				searchObjects(reqElement, resElement);
			else if ("getObject".equals(action))
				getObject(reqElement, resElement);
			else if ("createObject".equals(action))
				createObject(reqElement, resElement);
			else if ("updateObject".equals(action))
				updateObject(reqElement, resElement);
			else if ("moveObject".equals(action))
				moveObject(reqElement);
			else if ("deleteObject".equals(action))
				deleteObject(reqElement);
			else if ("getObjectVersions".equals(action))
				getObjectVersions(reqElement, resElement);
			else if ("restoreObject".equals(action))
				restoreObject(reqElement);
			else if ("createDirectory".equals(action))
				createDirectory(reqElement);
			else if ("createDirectories".equals(action))
				createDirectories(reqElement);
			else if ("renameDirectory".equals(action))
				renameDirectory(reqElement);
			else if ("moveDirectory".equals(action))
				moveDirectory(reqElement);
			else if ("deleteDirectory".equals(action))
				deleteDirectory(reqElement);
			else if ("getTree".equals(action))
				getTree(reqElement, resElement, true);
			else if ("getUserTree".equals(action))
				getTree(reqElement, resElement, false);
			else if ("getTreeElement".equals(action))
				getTreeElement(reqElement, resElement);
			else if ("existsChild".equals(action))
				existsChild(reqElement, resElement);
			else if ("isWritable".equals(action))
				isWritable(reqElement, resElement);
			else if ("initDeployment".equals(action))
				initDeployment(reqElement);
			else if ("testDeployment".equals(action))
				testDeployment(reqElement);
			else if ("testLocalDeployment".equals(action)) {
				testLocalDeployment(reqElement);
			} else if ("addTag".equals(action))
				addTag(reqElement);
			else if ("removeTag".equals(action))
				removeTag(reqElement);
			else if ("setInUse".equals(action))
				setInUse(reqElement);
			else
				throw new IllegalArgumentException("Unknown operation: " + action);

			return resElement;
		} catch (AccessDeniedException ex) {
			Tracer.debug(ex);
			throw new VelnonexException("RepositoryAccessDenied");
		} catch (RepositoryException ex) {
			Tracer.debug(ex);
			throw new VelnonexException("Repository request error.",ex);
		}
		catch (IOException ex) {
			Tracer.debug(ex);
			throw new VelnonexException("Repository file deletion error.",ex);
		}
	}
	
	/**
	 * Collects one node for each readable user name and then adds the global node last.
	 * searchObjects uses this list as its set of search roots. The capacity of 4 is only a sizing
	 * hint for the list.
	 */
	public static List<IBISNode> getReadableOwnerRoots(IBISWorkspaceHandler wsh) throws RepositoryException {

		List<IBISNode> ownerRoots = new ArrayList<IBISNode>(4);
		for (String user : wsh.getReadableUserNodeNames())
			ownerRoots.add(wsh.getUserNode(user));
		ownerRoots.add(wsh.getGlobalNode());
		return ownerRoots;
	}

	/**
	 * Only change the inUse flag of the mentioned node
	 * 
	 * @param reqElement
	 *            Contains the request from the client in XML format
	 * @throws RepositoryException
	 */
	protected void setInUse(Element reqElement) throws RepositoryException {
		// A missing path attribute is passed as null to the lookup, and any lookup failure
		// propagates as a RepositoryException.
		String path = reqElement.attributeValue("path");
		IBISNode node = wsh.getIBISNodeByPath(path);
		// parseBoolean gives true only for "true" in any letter case. An absent or misspelled
		// inUse attribute therefore clears the flag.
		wsh.setInUse(node, Boolean.parseBoolean(reqElement.attributeValue("inUse")));
	}

	/**
	 * Add a tag to any node version.
	 * 
	 * @param reqElement
	 *            Contains the request from the client in XML format
	 * @throws RepositoryException
	 */
	protected void addTag(Element reqElement) throws RepositoryException, VelnonexException {
		// Runs in one of two modes. A date attribute tags the version valid at that instant;
		// otherwise the version attribute names the version to tag.
		String path = reqElement.attributeValue("path");
		String tag = reqElement.attributeValue("tag");
		String tagComment = reqElement.attributeValue("comment");
		IBISNode node = wsh.getIBISNodeByPath(path);

		if (reqElement.attributeValue("date") != null) {
			try {
				// A new formatter is created on each call. Any parse or tagging failure, including
				// a VelnonexException from addTag, is rethrown as a RepositoryException with the
				// original as its cause.
				Date date = new ISO8601DateTimeFormat().parse(reqElement.attributeValue("date"));
				wsh.addTag(node, tag, date);
			} catch (Exception ex) {
				throw new RepositoryException(ex);
			}
		} else {
			String version = reqElement.attributeValue("version");
			// Only the version mode uses the comment. It is placed between "###" markers after the
			// "tag_repository" prefix and is set on the handler before addTag runs, so the tag
			// operation can read it.
			if (tagComment != null)
				wsh.setRepositoryTag("tag_repository###" + tagComment + "###");
			wsh.addTag(node, tag, version);
		}
	}

	/**
	 * Remove a tag from the specified node.
	 * 
	 * @param reqElement
	 *            Contains the request from the client in XML format
	 * @throws RepositoryException
	 */
	protected void removeTag(Element reqElement) throws RepositoryException, VelnonexException {
		String path = reqElement.attributeValue("path");
		String tag = reqElement.attributeValue("tag");
		// Fails with a RepositoryException if the path does not resolve. What happens when the tag
		// is absent is left to the handler.
		IBISNode node = wsh.getIBISNodeByPath(path);
		wsh.removeTag(node, tag);
	}

	/**
	 * Checks whether an object exists.
	 * 
	 * @param reqElement
	 *            Contains the request from the client in XML format
	 * @param resElement
	 *            Contains the response from the server in XML format
	 * @throws RepositoryException
	 */
	protected void existsChild(Element reqElement, Element resElement)
			throws RepositoryException {
		// Writes "true" only when a name is given, the parent is not an object, and the parent has
		// a child with that name. For example, parentpath "/Global" with name "x" and no such
		// child gives "false".
		String parentPath = reqElement.attributeValue(PARENTPATH);
		Tracer.debug("existsChild " + parentPath);

		// The parent must exist. An unknown parentpath raises PathNotFoundException instead of
		// producing "false".
		IBISNode parent = wsh.getIBISNodeByPath(parentPath);
		String name = reqElement.attributeValue("name");
		// Objects cannot hold children, so an object parent answers "false" without any child
		// lookup.
		if (name == null || parent.isObject())
			resElement.setText(FALSE);
		else if (parent.getIBISChildByName(name) == null)
			resElement.setText(FALSE);
		else
			resElement.setText("true");
	}

	/**
	 * Checks whether the object node is writeable.
	 * 
	 * @param reqElement
	 *            Contains the request from the client in XML format
	 * @param resElement
	 *            Contains the response from the server in XML format
	 * @throws RepositoryException
	 */
	protected void isWritable(Element reqElement, Element resElement)
			throws RepositoryException {
		// Only access denial counts as "not writable". A path that does not exist still propagates
		// as an error and is not reported as "false".
		String path = reqElement.attributeValue("path");
		if (Tracer.isDebugEnabled())
			Tracer.debug("isWritable " + path);
		boolean isWritable = false;
		try {
			IBISNode node = wsh.getIBISNodeByPath(path);
			// checkWritable signals refusal by throwing, so isWritable is set to true only when
			// that call returns normally.
			wsh.checkWritable(node);
			isWritable = true;
		} catch (AccessDeniedException ex) {
			Tracer.debug(ex.getMessage());
		}
		resElement.setText(String.valueOf(isWritable));
	}

	/**
	 * Handles the repository trees.
	 * 
	 * @param reqElement
	 *            Contains the request from the client in XML format
	 * @param resElement
	 *            Contains the response from the server in XML format
	 * @param withGlobalTree
	 *            If true, global tree is handled.
	 * @throws RepositoryException
	 */
	protected void getTree(Element reqElement, Element resElement, boolean withGlobalTree)
			throws RepositoryException {
		// Any failure to load or check the current user, of any type, becomes an
		// AccessDeniedException without its cause. processRequest then reports it as
		// RepositoryAccessDenied.
		IBISUserEntity u;
		try{
			u = wsh.getUserEngine().getUserWithCheck(this.wsh.getUserID());
		}catch (Exception e) {
			throw new AccessDeniedException();
		}

		// The filter is null when the request has no filter child.
		ListProperty filter = getFilters(reqElement.element(FILTER));
		// handle root tree
		IBISNode rootNode = wsh.getRootNode();
		// The Root element becomes the first child of the response. applyStructure returns early
		// for root nodes, so the group and user elements below are nested into it by this method.
		Element rootElement = applyStructure(rootNode, resElement, true, filter);

		IBISProfileEngine profileEngine = ServerComponentRegistry.getInstance().getProfileEngine();

		String userRole = u.getRole();
		String userName = u.getUserName();

		// handle global tree
		if (withGlobalTree) {
			IBISNode globalNode = wsh.getGlobalNode();
			// The Global element is a sibling of Root under the response. It is marked
			// writable="false" unless the user is "root" or holds repository_edit_global.
			Element globalElement = applyStructure(globalNode, resElement, true, filter);
			if (!"root".equals(userName)
			        && !profileEngine.existsUseRight(userRole, "repository_edit_global"))
				globalElement.addAttribute(WRITABLE, FALSE);
		}
		// A userGroup attribute on the request replaces the user's own group and marks a switch. A
		// switch also suppresses the user's personal tree further down.
		boolean switchGroup = false;
		String userGroupName;
		if (StringUtil.isSet(reqElement.attributeValue("userGroup"))) {
			switchGroup = true;
			userGroupName = reqElement.attributeValue("userGroup");
		} else {
			userGroupName = u.getUserGroup();
		}
		// Three outcomes are possible. A root session with no switch gets the whole admin
		// hierarchy and returns. A switch or non-root session flagged isSpecialUser gets the group
		// chain and returns. Everything else falls through to the per-level trees below.
		if (switchGroup || !wsh.isRootSession()) {
			if (StringUtil.isSet(reqElement.attributeValue("isSpecialUser")) && 
					Boolean.parseBoolean(reqElement.attributeValue("isSpecialUser"))) {
				applyUserGroupForSwitchGroup(userGroupName, rootElement, filter);
				return;
			}
		}
		else {
			// For a root session the full hierarchy is built from the admin group, including all
			// subgroups and their users.
			applyUserGroup(wsh.getUserEngine().getUserGroup(ADMIN), rootElement, filter);
			return;
		}
		Tracer.debug("getTree " + wsh.getUserID() + " (" + userRole + ")");
		// handle super group tree
		if (!ADMIN.equals(userGroupName)
		        && profileEngine.existsUseRight(userRole, "repository_view_supergroup")) {

			IBISUserEntity group = wsh.getUserEngine().getUserGroup(userGroupName);
			String superGroupName = group.getUserGroup();
			Tracer.debug("Apply super group tree " + superGroupName);
			IBISNode superGroupNode = wsh.getUserNode(superGroupName);
			// rootElement is replaced by the element just added, so each later level nests inside
			// the previous one. For example, user u1 in group g1 under super group sg yields Root
			// > sg > g1 > u1, and writable="false" applies only to the level it is set on.
			rootElement = applyStructure(superGroupNode, rootElement, true, filter);
			if (!"root".equals(userName)
			        && !profileEngine.existsUseRight(userRole, "repository_edit_supergroup"))
				rootElement.addAttribute(WRITABLE, FALSE);
		}

		// handle group tree
		if (profileEngine.existsUseRight(userRole, "repository_view_group")) {

			Tracer.debug("Apply group tree " + userGroupName);
			IBISNode groupNode = wsh.getUserNode(userGroupName);
			// Nests inside the super group element when that level was added, and otherwise
			// directly under Root.
			rootElement = applyStructure(groupNode, rootElement, true, filter);
			if (!"root".equals(userName)
						&& !profileEngine.existsUseRight(userRole, "repository_edit_group"))
				rootElement.addAttribute(WRITABLE, FALSE);
		}

		// handle user tree
		if (!switchGroup && profileEngine.existsUseRight(userRole, "repository_view_user")) {

			Tracer.debug("Apply user tree " + userName);
			IBISNode userNode = wsh.getUserNode(userName);
			rootElement = applyStructure(userNode, rootElement, true, filter);
			if (!"root".equals(userName)
			        && !profileEngine.existsUseRight(userRole, "repository_edit_user"))
				rootElement.addAttribute(WRITABLE, FALSE);
		}
	}

	/**
	 * Applies the repository object structure to the structure tree.
	 * 
	 * @param node
	 *            The node from which to apply the structure.
	 * @param parentElement
	 *            The parent element in the response XML.
	 * @param recursive
	 *            If true, recursively all nodes are handled. If false, only one
	 *            specific node is handled.
	 * @param filter
	 *            The filter to apply.
	 * @return The element added for the node.
	 * @throws RepositoryException
	 */
	protected Element applyStructure(IBISNode node, Element parentElement,
			boolean recursive, ListProperty filter) throws RepositoryException {
		// Picks the element name by node kind, checked in this order: directory, user, group,
		// attic, global, root. Any other kind throws. User, group and global elements get their
		// attic subtree first when the call is recursive.
		if (Tracer.isDebugEnabled())
			Tracer.debug("applyStructure " + node.getIBISInternalPath());

		Element dirElement;
		if (node.isDirectory()) {
			dirElement = parentElement.addElement("Directory");
			dirElement.addAttribute(SYSTEM_ELEMENT, String.valueOf(node.isSystemElement()));
		} else if (node.isUser()) {
			dirElement = parentElement.addElement("User");
			dirElement.addAttribute(SYSTEM_ELEMENT, "true");
			if (recursive) {
				// The attic is looked up as a named child. Its element therefore comes before the
				// directory children. The child loop below ignores it, because its name is not
				// "ibis:Directory".
				IBISNode attic = node.getNode(IBIS_ATTIC);
				applyStructure(attic, dirElement, true, filter);
			}
		} else if (node.isGroup()) {
			dirElement = parentElement.addElement("Group");
			dirElement.addAttribute(SYSTEM_ELEMENT, "true");
			if (recursive) {
				IBISNode attic = node.getNode(IBIS_ATTIC);
				applyStructure(attic, dirElement, true, filter);
			}
		} else if (node.isAttic()) {
			dirElement = parentElement.addElement("Attic");
			dirElement.addAttribute(SYSTEM_ELEMENT, "true");
		} else if (node.isGlobal()) {
			dirElement = parentElement.addElement("Global");
			dirElement.addAttribute(SYSTEM_ELEMENT, "true");
			if (recursive) {
				IBISNode attic = node.getNode(IBIS_ATTIC);
				applyStructure(attic, dirElement, true, filter);
			}
		} else if (node.isRoot()) {
			// Root is always reported as a non-writable system element.
			dirElement = parentElement.addElement("Root");
			dirElement.addAttribute(SYSTEM_ELEMENT, "true");
			dirElement.addAttribute(WRITABLE, FALSE);
		} else {
			throw new RepositoryException("Unknown node type.");
		}

		dirElement.addAttribute("name", node.getIBISName());
		dirElement.addAttribute("path", node.getIBISPath());

		// Root returns before the child scan, so it gets neither child directories nor objCnt.
		// getTree adds its content itself.
		if (node.isRoot()) {
			return dirElement;
		}

		// Only children named "ibis:Directory" become elements. Children named "ibis:Object" are
		// only counted, and all others are ignored. For example, two object children and one
		// subdirectory give objCnt="2" and a single Directory child.
		int objCnt = 0;
		NodeIterator it = node.getNodes();
		while (it.hasNext()) {
			Node rnode = it.nextNode();
			if ("ibis:Directory".equals(rnode.getName())) {
				IBISNode n = IBISNode.valueOf(rnode);
				// A recursive call descends through all subdirectories. A non-recursive call adds
				// one level of bare Directory entries with no objCnt and no grandchildren.
				if (recursive)
					applyStructure(n, dirElement, recursive, filter);
				else {
					Element childElement = dirElement.addElement("Directory");
					childElement.addAttribute("name", n.getIBISName());
					childElement.addAttribute("path", n.getIBISPath());
					childElement.addAttribute(SYSTEM_ELEMENT,
							String.valueOf(n.isSystemElement()));
				}
			} else if ("ibis:Object".equals(rnode.getName()))
				objCnt++;
		}
		dirElement.addAttribute("objCnt", String.valueOf(objCnt));

		return dirElement;
	}

	/**
	 * Adds the group node, then every subgroup (groups whose group field names this group)
	 * recursively, then the group's users, all nested under the group's element.
	 */
	protected void applyUserGroup(IBISUserEntity group,
			Element treeElement, ListProperty filter) throws RepositoryException {
		IBISNode groupNode = null;
		if(ADMIN.equals(group.getUserName()) && ADMIN.equals(group.getUserGroup()))
			groupNode = wsh.getUserNode(ADMIN);
		else
			groupNode = wsh.getUserNode(group.getUserName());

		// A missing group node is reported as PathNotFoundException, which processRequest turns
		// into a repository request error.
		if (groupNode == null)
			throw new PathNotFoundException("User group node '" + group.getUserName()
					+ "' not found");
		Element groupElement = applyStructure(groupNode, treeElement, true,
				filter);

		for (IBISUserEntity g : wsh.getUserEngine().getUserGroupsList())
			if (!ADMIN.equals(g.getUserName())
					&& group.getUserName().equals(g.getUserGroup()))
				applyUserGroup(g, groupElement, filter);

		// Users are added after the subgroups, so within a group element the subgroup elements
		// come before the user elements.
		List<IBISUserEntity> users = wsh.getUserEngine().getUsersByGroup(group);
		for (IBISUserEntity user : users) {
			IBISNode userNode;
			if("root".equals(user.getUserName()))
				userNode = wsh.getUserNode("root");
			else
				userNode = wsh.getUserNode(user.getUserName());
			applyStructure(userNode, groupElement, true, filter);
		}
	}

	/**
	 * Builds a chain of nested group elements that ends with the requested group, adding each
	 * group's users under that group's element. No subgroups are included.
	 */
	protected void applyUserGroupForSwitchGroup(String userGroupName, Element treeElement, ListProperty filter)
			throws RepositoryException {
		IBISUserEntity group = wsh.getUserEngine().getUserGroup(userGroupName);
		
		// The returned groups are reversed and the requested group is appended last, so it is
		// nested innermost. For example, a returned list [a, b] gives the order b, a, requested,
		// and the nesting b > a > requested.
		List<String> groupList = Collections.list(wsh.getUserEngine().getGroupsForUserGroupToAdmin(userGroupName).elements());
		IBISNode groupNode = null;
		Collections.reverse(groupList);
		groupList.add(userGroupName);
		// This first lookup only checks that the requested group's node exists before anything is
		// added. The loop looks every node up again.
		if(ADMIN.equals(group.getUserName()) && ADMIN.equals(group.getUserGroup()))
			groupNode = wsh.getUserNode(ADMIN);
		else
			groupNode = wsh.getUserNode(group.getUserName());

		if (groupNode == null)
			throw new PathNotFoundException("User group node '" + group.getUserName()
					+ "' not found");
	
		for(String userGroup :groupList) {
			groupNode = wsh.getUserNode(userGroup);
			group = wsh.getUserEngine().getUserGroup(userGroup);
			// Reassigning treeElement makes each following group nest inside the one just added.
			treeElement = applyStructure(groupNode, treeElement, true,
					filter);
		

			List<IBISUserEntity> users = wsh.getUserEngine().getUsersByGroup(group);
			for (IBISUserEntity user : users) {
				IBISNode userNode;
				if("root".equals(user.getUserName()))
					userNode = wsh.getUserNode("root");
				else
					userNode = wsh.getUserNode(user.getUserName());
				applyStructure(userNode, treeElement, true, filter);
			}
		}
	}

	/**
	 * Handles a tree element within a repository tree.
	 * 
	 * @param reqElement
	 *            Contains the request from the client in XML format
	 * @param resElement
	 *            Contains the response from the server in XML format
	 * @throws RepositoryException
	 */
	protected void getTreeElement(Element reqElement, Element resElement)
			throws RepositoryException {
		// Non-recursive view of a single node: its own element with one level of subdirectories
		// and objCnt. A root node gives only its name and path.
		String path = reqElement.attributeValue("path");
		Tracer.debug("getTreeElement " + path);

		IBISNode node = wsh.getIBISNodeByPath(path);
		ListProperty filter = getFilters(reqElement.element(FILTER));
		applyStructure(node, resElement, false, filter);
	}

	/**
	 * Gets all version of an object.
	 * 
	 * @param reqElement
	 *            Contains the request from the client in XML format
	 * @param resElement
	 *            Contains the response from the server in XML format
	 * @throws RepositoryException
	 */
	protected void getObjectVersions(Element reqElement, Element resElement)
			throws RepositoryException, VelnonexException {
		String path = reqElement.attributeValue("path");
		// Resolves the object node and reads the JCR version history kept at its repository path.
		IBISNode node = wsh.getObjectNodeByPath(path);
		VersionHistory history = wsh.getVersionManager().getVersionHistory(
				node.getPath());
		ISO8601DateTimeFormat dateFormat = new ISO8601DateTimeFormat();
		VersionIterator it = history.getAllVersions();
		while (it.hasNext()) {
			Version version = it.nextVersion();
			// Skips the root version that every JCR history begins with, so only versions the
			// application created are listed.
			if ("jcr:rootVersion".equals(version.getName()))
				continue;
			Element versionElement = resElement.addElement("Version");
			versionElement.addAttribute("name", version.getName());
			NodeIterator ni = version.getNodes();
			// The frozen copy of the object is taken as the first child of the version node. Its
			// metadata is used for created, creator and comment.
			IBISNode versionedNode = IBISNode.valueOf(ni.nextNode());
			// The application's own creation time is preferred. The JCR version creation time is
			// used only when that value is null.
			if (versionedNode.getIBISVersionCreated() != null)
				versionElement.addAttribute("created", dateFormat
						.format(versionedNode.getIBISVersionCreated().getTime()));
			else
				versionElement.addAttribute("created", dateFormat.format(version
						.getCreated().getTime()));
			versionElement.addAttribute("creator", versionedNode.getIBISVersionCreator());
			versionElement.addElement(COMMENT).setText(
					versionedNode.getIBISVersionComment());

			// Adds the full object state as it was stored under this version name, so the client
			// can see each version's content.
			versionElement.add(PropertyHelper.toElement(IBISWorkspaceHandler
					.deserializeProperty(node, version.getName())));

			// Each JCR version label attached to this version is listed as a Tag child.
			for (String tag : history.getVersionLabels(version)) {
				versionElement.addElement("Tag").addAttribute("name", tag);
			}
		}
	}

	/**
	 * Returns null when no filter element is given. Any other property type in the element makes
	 * the cast throw ClassCastException.
	 */
	private ListProperty getFilters(Element filtersElement) {
		if (filtersElement == null)
			return null;
		return (ListProperty) PropertyHelper.fromElement(filtersElement);
	}

	/**
	 * Returns null when no uuids element is given. The element must deserialize to a
	 * StringListProperty, otherwise the cast throws.
	 */
	private StringListProperty getUUIDs(Element uuidsElement) {
		if (uuidsElement == null)
			return null;
		return (StringListProperty) PropertyHelper.fromElement(uuidsElement);
	}

	/**
	 * Gets the object for the specified path.
	 * 
	 * @param reqElement
	 *            Contains the request from the client in XML format
	 * @param resElement
	 *            Contains the response from the server in XML format
	 * @throws RepositoryException
	 */
	protected void getObjects(Element reqElement, Element resElement)
			throws RepositoryException, VelnonexException {
		// Three modes are supported. With a path, the objects under that node are listed. With no
		// path but a uuids element, objects are looked up by UUID. With neither, the root node's
		// tagged and untagged objects are listed. tagName applies in every mode.
		String path = reqElement.attributeValue("path");
		Tracer.debug("getObjects " + path);
		ListProperty filters = getFilters(reqElement.element(FILTER));
		String tagName = reqElement.attributeValue(TAG_NAME);
		// parseBoolean makes a missing isCompare attribute false.
		boolean isCompare = Boolean.parseBoolean(reqElement.attributeValue(IS_COMPARE));

		List<RepositoryObject> list = new ArrayList<>();
		if (path == null) {
			if (reqElement.element("uuids") != null) {
				Tracer.debug("getObjects by uuids");
				try {
					list.addAll(wsh.getObjectsByUUID(getUUIDs(reqElement.element("uuids")),
							tagName));
				} catch (PathNotFoundException ignore) {
					// ok, no uuid found
				}
			} else {
				// handle root dir
				list.addAll(wsh.getTaggedVersionsOfObjectsAndUntaggedObjects(wsh.getRootNode(),
						filters, tagName));
			}
		} else {
			try {
				IBISNode parent = wsh.getIBISNodeByPath(path);
				for (IBISNode node : wsh.getObjectNodes(parent, filters, tagName, 
						isCompare))
					list.add(IBISWorkspaceHandler.deserializeProperty(node));
			} catch (PathNotFoundException ex) {
				// ok, no object found
				Tracer.debug("Path is not found." + ex.getMessage());
			}
		}

		// Items are serialized in the order the handler returned them.
		for (RepositoryObject item : list)
			resElement.add(PropertyHelper.toElement(item));
	}

	/**
	 * Gets the objectstream for the specified path.
	 * 
	 * @param reqElement
	 *            Contains the request from the client in XML format
	 * @param resElement
	 *            Contains the response from the server in XML format
	 * @throws RepositoryException
	 */
	protected void getObjectStream(Element reqElement, Element resElement) throws RepositoryException, IOException {
		String path = reqElement.attributeValue("path");
		IBISNode node = wsh.getActiveNodeByPath(path, true);
		// The whole content is read into a single string and sent as the response text.
		// IOUtils.toString with no charset argument decodes with the platform default charset.
		InputStream inputStream = node.getIBISContentStream();
		String res = IOUtils.toString(inputStream);
		resElement.addText(res);	
	}

	/**
	 * Searches the repository.
	 * 
	 * @param reqElement
	 *            Contains the request from the client in XML format
	 * @param resElement
	 *            Contains the response from the server in XML format
	 * @throws RepositoryException
	 */
	protected void searchObjects(Element reqElement, Element resElement)
			throws RepositoryException, VelnonexException {
		Tracer.debug("searchObjects ");
		String byName = null;
		String byContent = null;
		// Filter elements of type "name" or "content" set the search terms. A later filter of the
		// same type overwrites an earlier one, other types are ignored, and a term left null is
		// simply not given.
		List<Element> elements = reqElement.elements("Filter");
		for (Element filter : elements) {
			if ("name".equals(filter.attributeValue("type")))
				byName = filter.attributeValue("value");
			else if ("content".equals(filter.attributeValue("type")))
				byContent = filter.attributeValue("value");
		}
		// Searches all readable user roots plus the global root, as collected by
		// getReadableOwnerRoots.
		List<RepositoryObject> list = wsh.searchObjects(getReadableOwnerRoots(wsh), byName, byContent);
		for (RepositoryObject item : list)
			resElement.add(PropertyHelper.toElement(item));
	}

	/**
	 * Gets a specific object from the repository.
	 * 
	 * @param reqElement
	 *            Contains the request from the client in XML format
	 * @param resElement
	 *            Contains the response from the server in XML format
	 * @throws RepositoryException
	 */
	protected void getObject(Element reqElement, Element resElement)
			throws RepositoryException, VelnonexException {
		String path = reqElement.attributeValue("path");
		String uuid = reqElement.attributeValue("uuid");
		String version = reqElement.attributeValue(VERSION);
		String tagName = reqElement.attributeValue(TAG_NAME);
		IBISNode node;
		// uuid takes precedence over path when both are sent. version and tagName select the
		// revision in either case.
		if (uuid != null)
			node = wsh.getObjectNodeByUUID(uuid, version, tagName);
		else
			node = wsh.getObjectNodeByPath(path, version, tagName);

		RepositoryObject rprop = IBISWorkspaceHandler.deserializeProperty(node);
		resElement.add(PropertyHelper.toElement(rprop));
	}

	/**
	 * Creates an object in the repository.
	 * 
	 * @param reqElement
	 *            Contains the request from the client in XML format
	 * @param resElement
	 *            Contains the response from the server in XML format
	 * @throws RepositoryException
	 */
	protected void createObject(Element reqElement, Element resElement)
			throws RepositoryException {
		// Only the first child element is read as the object. Any further children are ignored. A
		// request with no children changes nothing and returns an empty response.
		List<Element> elements = reqElement.elements();
		if (!elements.isEmpty()) {
			IBISProperty prop = PropertyHelper
					.fromElement(elements.get(0));
			// The wrong type throws IllegalArgumentException, which processRequest does not catch.
			if (!(prop instanceof RepositoryObject))
				throw new IllegalArgumentException("Illegal object.");

			String parentPath = reqElement.attributeValue(PARENTPATH);
			Tracer.debug("create " + parentPath);
			IBISNode parent = wsh.getIBISNodeByPath(parentPath);
			IBISNode object = wsh.createObject(parent, (RepositoryObject) prop);
			// The new object is committed before its path is reported, so the path in the response
			// refers to stored data.
			wsh.commit();
			Tracer.debug("Object created " + object.getIBISPath());
			resElement.addAttribute("path", object.getIBISPath());
			// The request's Comment text, if set, is echoed back in the response.
			if (StringUtil.isSet(reqElement.elementText(COMMENT)))
				resElement.addElement(COMMENT).setText(reqElement.elementText(COMMENT));
		}
	}

	/**
	 * Updates an existing object in the repository.
	 * 
	 * @param reqElement
	 *            Contains the request from the client in XML format
	 * @param resElement
	 *            Contains the response from the server in XML format
	 * @throws RepositoryException
	 */
	protected void updateObject(Element reqElement, Element resElement)
			throws RepositoryException {
		// The object's path is taken from its own "path" attribute and not from a request
		// attribute. A request without child elements does nothing.
		List<Element> elements = reqElement.elements();
		if (!elements.isEmpty()) {
			IBISProperty prop = PropertyHelper
					.fromElement(elements.get(0));
			if (!(prop instanceof RepositoryObject))
				throw new RuntimeException("Illegal content.");
			RepositoryObject rprop = (RepositoryObject) prop;
			String path = rprop.getAttribute("path");
			Tracer.debug("update " + path);

			IBISNode node = wsh.getObjectNodeByPath(path);
			// The path and name are captured before the update, because updateObject may rename or
			// move the node. The comparison afterwards depends on these old values.
			String oldPath = node.getIBISPath();
			String oldName = node.getIBISName();
			boolean changed = wsh.updateObject(node, rprop);
			// create only a new version if the node was changed.
			if (changed) {
				String commentForObjectRenamedOrMoved = getCommentForObjectRenamedOrMoved(oldPath, oldName, node);
				wsh.commitNewVersion(node, commentForObjectRenamedOrMoved);
				Tracer.debug("Object updated " + node.getIBISPath());
			} else {
				Tracer.debug("Nothing changed.");
			}
			// Reports the node's current path, which differs from the request path after a rename
			// or move.
			resElement.addAttribute("path", node.getIBISPath());
			
			if (StringUtil.isSet(reqElement.elementText(COMMENT)))
				resElement.addElement(COMMENT).setText(reqElement.elementText(COMMENT));
		}
	}

	/**
	 * Generates the comment for a renamed or moved object depending on if it was renamed, moved or moved and renamed.
	 * Returns null if the path did not change.
	 */
	private String getCommentForObjectRenamedOrMoved(String oldPath, String oldName,
			IBISNode node) throws RepositoryException {
		// Produces "@@@"-separated message keys with their arguments. Moving "/Global/a/x" to
		// "/Global/b/x" gives "DefaultCommitCommentMovedFromTo@@@/Global/a/x@@@/Global/b/x".
		// Renaming x to y gives "DefaultCommitCommentRenamedFromTo@@@x@@@y", even if the location
		// changed as well.
		final String newPath = node.getIBISPath();
		// nothing to do if the path is the same
		if (!oldPath.equals(newPath)) {
			final String newName = node.getIBISName();
			// if only the location changed
			if (oldName.equals(newName)) {
				return "DefaultCommitCommentMovedFromTo@@@" + oldPath + "@@@" + newPath;
			} else {
				// if the name changed, with or without the location
				return "DefaultCommitCommentRenamedFromTo@@@" + oldName + "@@@" + newName;
			}
		} else {
			// commitNewVersion receives null when only the content changed.
			return null;
		}
	}

	/**
	 * Moves an existing object to a different path in repository.
	 * 
	 * @param reqElement
	 *            Contains the request from the client in XML format
	 * @throws RepositoryException
	 */
	protected void moveObject(Element reqElement) throws RepositoryException {
		String path = reqElement.attributeValue("path");
		String parentPath = reqElement.attributeValue(PARENTPATH);
		Tracer.debug("move " + path + " to " + parentPath);

		// The source must resolve as an object node, while the target may be any node the handler
		// accepts as a parent.
		IBISNode node = wsh.getObjectNodeByPath(path);
		IBISNode parent = wsh.getIBISNodeByPath(parentPath);
		wsh.moveObject(node, parent);
	}

	/**
	 * Deletes an object form the repository.
	 * 
	 * @param reqElement
	 *            Contains the request from the client in XML format
	 * @throws RepositoryException
	 */
	protected void deleteObject(Element reqElement) throws RepositoryException, VelnonexException{
		String path = reqElement.attributeValue("path");
		// A version deletion needs both versionDeletionKey and versionDeletionValue. If either is
		// missing, the request is treated as an ordinary delete.
		boolean isVersionDeletionReq = false;
		if (reqElement.attributeValue("versionDeletionKey") != null
				&& reqElement.attributeValue("versionDeletionValue") != null) {
			isVersionDeletionReq = true;
		}
		IBISNode node;
		// path takes precedence over uuid. The UUID lookup is made with no version and no tag.
		if(path != null) {
			Tracer.debug("delete " + path);
			node = wsh.getObjectNodeByPath(path);
		} else {
			String uuid = reqElement.attributeValue("uuid");
			Tracer.debug("delete uudi " + uuid);
			node = wsh.getObjectNodeByUUID(uuid, null, null);
		}

		if(isVersionDeletionReq){
			// The deleter works on the object's version history and the activeTagName attribute,
			// and chooses version names from the key and value pair.
			RepositoryVersionDeleter repositoryVersionDeleter =
					new RepositoryVersionDeleter(wsh.getVersionManager().getVersionHistory(node.getPath()),
							reqElement.attributeValue("activeTagName"));
			List<String> versionsTobeDeleted =
					repositoryVersionDeleter.generateVersionsTobeDeleted(reqElement.attributeValue("versionDeletionKey"),
							reqElement.attributeValue("versionDeletionValue"));
			// If nothing matches, the request fails with a message key and leaves the repository
			// untouched.
			if(versionsTobeDeleted.isEmpty()){
				throw new VelnonexException("Repository.files.selected.nothing");
			}
			for (String version : versionsTobeDeleted) {
				wsh.deleteObject(node, version);
			}
		} else if (node.getIBISPath().endsWith(".unittest") && node.getParent().getIBISObjects().size() == 1)
			{ // the folder that would be left empty by deleting the unittest is deleted as well
			wsh.deleteDirectory(node.getParent());
			wsh.commit();
		} else {
            // The version attribute may be null here. What null means is decided by the handler.
            wsh.deleteObject(node, reqElement.attributeValue("version"));
        }
	}

	/**
	 * Restores an specific object version to be the current active version.
	 * 
	 * @param reqElement
	 *            Contains the request from the client in XML format
	 * @throws RepositoryException
	 */
	protected void restoreObject(Element reqElement) throws RepositoryException, VelnonexException{
		String path = reqElement.attributeValue("path");
		Tracer.debug("restore " + path);

		IBISNode node = wsh.getObjectNodeByPath(path);
        String version = reqElement.attributeValue(VERSION);
		// Makes the named version the active one. A missing version attribute is passed on as
		// null.
		wsh.restoreObject(node, version);
	}

	/**
	 * Creates an new directory within the repository.
	 * 
	 * @param reqElement
	 *            Contains the request from the client in XML format
	 * @throws RepositoryException
	 */
	protected void createDirectory(Element reqElement)
			throws RepositoryException {
		String parentPath = reqElement.attributeValue(PARENTPATH);
		String name = reqElement.attributeValue("name");

		Tracer.debug("create name: " + name + " " + parentPath);

		IBISNode parent = wsh.getIBISNodeByPath(parentPath);
		// The commit follows right after the create, so the directory is stored before the
		// response is sent.
		wsh.createDirectory(parent, name);
		wsh.commit();
	}
	
	/**
	 * Creates new directories within the repository.
	 * 
	 * @param reqElement
	 *            Contains the request from the client in XML format
	 * @throws RepositoryException
	 */
	protected void createDirectories(Element reqElement)
			throws RepositoryException {
		String parentPath = reqElement.attributeValue(PARENTPATH);
		String relativePath = reqElement.attributeValue("relativePath");

		Tracer.debug("create path: " + relativePath + " " + parentPath);

		IBISNode parent = wsh.getIBISNodeByPath(parentPath);
		// relativePath is resolved beneath the parent by the handler, and the result is committed
		// in one step.
		wsh.createDirectories(parent, relativePath);
		wsh.commit();
	}

	/**
	 * Renames a directory within the repository.
	 * 
	 * @param reqElement
	 *            Contains the request from the client in XML format
	 * @throws RepositoryException
	 */
	protected void renameDirectory(Element reqElement)
			throws RepositoryException {
		String path = reqElement.attributeValue("path");
		String name = reqElement.attributeValue("name");
		Tracer.debug("rename name:" + name + " " + path);

		IBISNode node = null;
		try {
			node = wsh.getIBISNodeByPath(path);
		} catch (PathNotFoundException e) {
			// Rethrows with a message that names the requested path. The original exception is not
			// kept as the cause.
			throw new PathNotFoundException("Path not found " + path);
		}
		wsh.renameDirectory(node, name);
	}

	/**
	 * Moves an existing directory to a different path in repository.
	 * 
	 * @param reqElement
	 *            Contains the request from the client in XML format
	 * @throws RepositoryException
	 */
	protected void moveDirectory(Element reqElement) throws RepositoryException {
		String path = reqElement.attributeValue("path");
		String parentPath = reqElement.attributeValue(PARENTPATH);

		Tracer.debug("move " + path + " to " + parentPath);

		IBISNode node = wsh.getIBISNodeByPath(path);
		IBISNode parent = wsh.getIBISNodeByPath(parentPath);
		wsh.moveDirectory(node, parent);
	}

	/**
	 * Removes an directory form the repository.
	 * 
	 * @param reqElement
	 *            Contains the request from the client in XML format
	 * @throws RepositoryException
	 */
	protected void deleteDirectory(Element reqElement) throws RepositoryException {
		String path = reqElement.attributeValue("path");
		Tracer.debug("delete " + path);

		// The directory and everything under it are handed to the handler, and the removal is
		// committed.
		IBISNode node = wsh.getIBISNodeByPath(path);
		wsh.deleteDirectory(node);
		wsh.commit();
	}

	/**
	 * Initiates a deployment of elements to multiple remote systems.
	 * 
	 * @param reqElement
	 *            Contains the request from the client in XML format
	 * @throws RepositoryException
	 */
	protected void initDeployment(Element reqElement)
			throws RepositoryException, VelnonexException, IOException {
		// Reads the target systems first, each with a deciphered password and its userOrGroup. An
		// empty list ends the method quietly with nothing exported.
		List rsElements = reqElement.selectNodes(REMOTE_SYSTEMS_REMOTE_SYSTEM);
		List<RemoteSystem> remoteSystems = new ArrayList<>();
		for (Object o : rsElements) {
			Element element = (Element) o;
			remoteSystems.add(new RemoteSystem(element.attributeValue("url"),
					element.attributeValue(LOGIN),
					PropertyHelper.decipherPassword(element.attributeValue("password")),
					element.attributeValue(USER_OR_GROUP)));
		}
		if (remoteSystems.isEmpty()) {
			Tracer.debug("no remote systems found");
			return;
		}

		// A request without an Elements child also returns quietly.
		if (reqElement.element("Elements") == null) {
			Tracer.debug("no paths found");
			return;
		}
		String tagName = reqElement.element("Elements").attributeValue(TAG_NAME);

		Element deployingSystem = reqElement.element("DeployingSystem");
		// These fields default to empty strings but are only written to nodes when a
		// DeployingSystem element is present.
		String deployingUser = "";
		String deployingServer = "";
		String deployingDate = "";
		if (deployingSystem != null) {
			deployingUser = deployingSystem.attributeValue("DeployingUser");
			deployingServer = deployingSystem.attributeValue("DeployingServer");
			deployingDate = deployingSystem.attributeValue("DeployingDate");
		}

		List pathElements = reqElement.selectNodes("Elements/Element");
		List<IBISNode> nodes = new ArrayList<>();
		for (Object o : pathElements) {
			Element element = (Element) o;
			String path = element.attributeValue("path");
			if (path != null) {
				IBISNode node = wsh.getIBISNodeByPath(path);
				// The rights check runs for every node before anything is exported. A single node
				// the user may not deploy aborts the whole deployment before anything is sent.
				if (!wsh.hasUserRightForNode(node, REQUIRED_DEPLOYMENT_PERMISSIONS))
					throw new VelnonexException("DeployErrorMissingRights");

				if (deployingSystem != null) {
					// Records the deploying user, date and server on each node before export.
					node.setDeploySourceUser(deployingUser);
					node.setDeploySourceDate(deployingDate);
					node.setDeploySourceSystem(deployingServer);
				}
				nodes.add(node);
			}
		}
		// Elements without a path attribute are skipped. If none remain, the method returns
		// quietly.
		if (nodes.isEmpty()) {
			Tracer.debug("no paths found");
			return;
		}

		Tracer.debug("Deploy " + nodes.size() + " paths to " + remoteSystems.size() + " systems");
		
		// All nodes go into a single file for the given tagName, and that one file is uploaded to
		// every system.
		File deploymentFile = wsh.exportElement(nodes, tagName);
		
		// Failures are collected per system, and the loop keeps deploying to the remaining systems
		// after one fails.
		Map<RemoteSystem, Throwable> errors = deployToRemoteSystems(remoteSystems, deploymentFile);
		// The export file is deleted once every upload has been attempted and before any error is
		// raised. deployToRemoteSystems catches all exceptions, so this line is always reached.
		Files.delete(deploymentFile.toPath());
		
		throwAppropriateExceptions(errors);			
	}

	/**
	 * Perform the deployment of the provided deploymentFile to the provided remote systems.
	 * @param remoteSystems deployment targets
	 * @param deploymentFile the file to deploy
	 * @return a map with the occurred {@link Throwable}s for the corresponding remote system.
	 * The map is empty if everything worked out.
	 */
	private Map<RemoteSystem, Throwable> deployToRemoteSystems(List<RemoteSystem> remoteSystems, File deploymentFile) {
		// One listener is shared by all uploads. It is sized by the number of systems and the file
		// length, so the reported progress covers the whole run.
		Map<RemoteSystem, Throwable> errors = new HashMap<>();
		MyDeploymentListener myDeploymentListener = 
				new MyDeploymentListener(remoteSystems.size(),deploymentFile.length());
		for (RemoteSystem rs : remoteSystems) {
			Tracer.debug("Deploying to server " + rs.getUrl());
			try {
				// Uses the deploy truststore from the IBIS conf directory when it exists.
				// Otherwise an empty string is passed to the SOAP client.
				String trusstoreFileName = IBISController.getIBISRootDirectory() + File.separator + "conf"
						+ File.separator + "ibis_deploy_truststore";
				if (!new File(trusstoreFileName).exists()) {
					trusstoreFileName = "";
				}
				I_IBISClientInterface remoteClient = new IBISSoapClient(rs.getUrl(), trusstoreFileName);
				remoteClient.loginUser(rs.getLogin(), rs.getPassword());

				// Builds a small XML header document with an empty deployArchive element carrying
				// userOrGroup. It is sent with the upload to tell the remote side where to place
				// the archive.
				XMLOutputFactory outputFactory = new WstxOutputFactory();
				StringWriter writer = new StringWriter();
				XMLStreamWriter xmlWriter = outputFactory.createXMLStreamWriter(writer);
				xmlWriter.writeStartDocument("UTF-8", "1.0");
				xmlWriter.writeStartElement("deployArchive");
				xmlWriter.writeAttribute(USER_OR_GROUP, rs.getUserOrGroup());
				xmlWriter.writeEndElement();
				xmlWriter.writeEndDocument();
				xmlWriter.flush();
				xmlWriter.close();

				MultipartUploadThread uploadThread = new MultipartUploadThread(remoteClient, rs.getLogin(),
						"", writer.toString(), "RepositoryDeployment");
				uploadThread.addListener(myDeploymentListener);
				uploadThread.setInputFile(deploymentFile);
				// start followed at once by join makes every upload synchronous. Systems are
				// served one after another in list order, and the shared listener never sees two
				// uploads at the same time.
				uploadThread.start();
				uploadThread.join();

				// An exception raised inside the upload thread is rethrown here so that the catch
				// below records it for this system.
				if (uploadThread.exceptionOccured()) {
					throw uploadThread.getException();
				}

				remoteClient.logoutUser(rs.getLogin());

			} catch (Exception ex) {
				Tracer.debug(ex);
				errors.put(rs, ex);
			}
		}
		return errors;
	}

	/**
	 * Throws an exception depending on the ocurred errors.
	 * @param errors map of the {@link Throwable}s occurred while deploying to the remote systems
	 * @throws RepositoryException the processed message if the errors are not empty
	 */
	private void throwAppropriateExceptions(Map<RemoteSystem, Throwable> errors) throws RepositoryException {
		// Builds one line per failed system from a localized prefix and the exception message,
		// separated by "\r\n". Lines follow HashMap iteration, so their order is not fixed.
		if(!errors.isEmpty()) {
			StringBuilder errorMessage = new StringBuilder();
			for (RemoteSystem rs : errors.keySet()) {
				Throwable t = errors.get(rs);
				String msg = IBISUtilsHandler.getErrorLangString("Repository.TestDeploymentFailed",
						rs.getUrl(), rs.getLogin());
				String exceptionMessage = t.getMessage();
				// Encoded VelnonexException messages are decoded to their short form so the user
				// sees readable text.
				if(VelnonexException.isEncodedMessage(exceptionMessage)) {
					exceptionMessage = VelnonexException.createFromEncodedMessage(
							exceptionMessage).getShortMessage();
				}
				errorMessage.append(msg).append(exceptionMessage).append("\r\n");
			}
			String message = errorMessage.toString();
			// Sets the deployment result to error and steps progress from 0 to 100 in increments
			// of 20 before throwing, so the progress display reaches completion even when the
			// deployment fails.
			DeploymentUtils.updateDeploymentResult("error", message);
			for(int progress=0; progress<=100; progress+=20) {
				DeploymentUtils.updateDeploymentProgress(progress);
			}
			throw new RepositoryException(message);
		}
	}

	/**
	 * Tests a deployment configuration.
	 * 
	 * @param reqElement
	 *            Contains the request from the client in XML format
	 * @throws RepositoryException
	 */
	protected static void testDeployment(Element reqElement) throws RepositoryException {
		// Logs into each remote system and asks it, through a Repository getObject call, to run
		// its own testLocalDeployment check. Unlike initDeployment, it leaves progress alone and
		// does not decode encoded messages.
		List rsElements = reqElement.selectNodes(REMOTE_SYSTEMS_REMOTE_SYSTEM);
		List<RemoteSystem> remoteSystems = new ArrayList<>();
		for (Object o : rsElements) {
			Element element = (Element) o;
			remoteSystems.add(new RemoteSystem(element.attributeValue("url"),
					element.attributeValue(LOGIN),
					PropertyHelper.decipherPassword(element.attributeValue("password")),
					element.attributeValue(USER_OR_GROUP)));
		}
		if (remoteSystems.isEmpty()) {
			Tracer.debug("no remote systems found");
			return;
		}

		Map<RemoteSystem, Throwable> errors = new HashMap<>();
		for (RemoteSystem rs : remoteSystems) {
			try {
				String trusstoreFileName = IBISController.getIBISRootDirectory() + File.separator + "conf"
						+ File.separator + "ibis_deploy_truststore";
				// Uses the same truststore rule as the deployment: the conf file if present,
				// otherwise an empty name.
				if (!new File(trusstoreFileName).exists()) {
					trusstoreFileName = "";
				}
				I_IBISClientInterface remoteClient = new IBISSoapClient(rs.getUrl(), trusstoreFileName);

				remoteClient.loginUser(rs.getLogin(), rs.getPassword());

				StringWriter writer = new StringWriter();
				XMLOutputFactory outputFactory = new WstxOutputFactory();
				XMLStreamWriter xmlWriter = outputFactory.createXMLStreamWriter(writer);
				xmlWriter.writeStartDocument("UTF-8", "1.0");
				// Produces testLocalDeployment/RemoteSystems/RemoteSystem with url, login and
				// userOrGroup. This is the shape testLocalDeployment reads on the remote side. The
				// password is not included.
				xmlWriter.writeStartElement("testLocalDeployment");
				xmlWriter.writeStartElement("RemoteSystems");
				xmlWriter.writeStartElement("RemoteSystem");
				xmlWriter.writeAttribute("url", rs.getUrl());
				xmlWriter.writeAttribute(LOGIN, rs.getLogin());
				xmlWriter.writeAttribute(USER_OR_GROUP, rs.getUserOrGroup());
				xmlWriter.writeEndElement();
				xmlWriter.writeEndElement();
				xmlWriter.writeEndElement();
				xmlWriter.writeEndDocument();

				xmlWriter.flush();
				xmlWriter.close();

				remoteClient.getObject(rs.getLogin(), "Repository", writer.toString());

				remoteClient.logoutUser(rs.getLogin());
			} catch (Exception t) {
				// Any failure, whether at login, in the remote check or at logout, is recorded
				// against that system, and testing continues with the next system.
				errors.put(rs, t);
			}
		}
		if (errors.size() != 0) {
			StringBuilder errorMessage = new StringBuilder();
			for (RemoteSystem rs : errors.keySet()) {
				Throwable t = errors.get(rs);
				if (Tracer.isDebugEnabled())
					Tracer.debug(t);
				String msg = IBISUtilsHandler.getErrorLangString("Repository.TestDeploymentFailed",
						rs.getUrl(), rs.getLogin());
				errorMessage.append(msg).append(t.getMessage()).append("\r\n");
			}
			// All failures are reported together, one line per system, once every system has been
			// tried.
			throw new RepositoryException(errorMessage.toString());
		}
	}

	/**
	 * Runs on the target system. It checks whether the named login may write to the node chosen by
	 * userOrGroup. Only the first RemoteSystem element is used, and no password is read.
	 */
	protected void testLocalDeployment(Element reqElement) throws RepositoryException {
		List rsElements = reqElement.selectNodes(REMOTE_SYSTEMS_REMOTE_SYSTEM);
		List<RemoteSystem> remoteSystems = new ArrayList<>();
		for (Object o : rsElements) {
			Element element = (Element) o;
			remoteSystems.add(new RemoteSystem(element.attributeValue("url"), element.attributeValue(LOGIN),
					"", element.attributeValue(USER_OR_GROUP)));
		}
		if (remoteSystems.isEmpty()) {
			throw new RepositoryException(IBISUtilsHandler
					.getErrorLangString("Repository.TestDeploymentNoCredentials"));
		}

		RemoteSystem rs = remoteSystems.get(0);
		// An empty or missing userOrGroup is rejected with a localized message before any lookup
		// is made.
		if (rs.getUserOrGroup() == null || "".equals(rs.getUserOrGroup())) {
			throw new RepositoryException(IBISUtilsHandler
					.getErrorLangString("Repository.MissingInputUserGroupAttribute"));
		}

		try {
			String nodePath;
			// Maps userOrGroup to a node path. "Global" gives "/Global". "user" gives "/Root/" +
			// login. "group" gives the login's group. "superGroup" gives that group's own group.
			// Any other value is accepted only if it is an additional group of the login. For
			// example, login u1 in group g1 with "group" resolves to "/Root/g1".
			if ("Global".equals(rs.getUserOrGroup())) {
				nodePath = GLOBAL;
			} else if ("user".equals(rs.getUserOrGroup())) {
				nodePath = ROOT + rs.getLogin();
			} else if ("group".equals(rs.getUserOrGroup())) {
				IBISUserEntity user = wsh.getUserEngine().getUserWithCheck(rs.getLogin());
				nodePath = ROOT + user.getUserGroup();
			} else if ("superGroup".equals(rs.getUserOrGroup())) {
				IBISUserEntity user = wsh.getUserEngine().getUserWithCheck(rs.getLogin());
				IBISUserEntity sg = wsh.getUserEngine().getUserGroup(user.getUserGroup());
				nodePath = ROOT + sg.getUserName();
			} else if (wsh.getUserEngine().hasUserAdditionalUserGroup(rs.getLogin(),
					rs.getUserOrGroup())) {
				nodePath = ROOT + rs.getUserOrGroup();
			} else {
				throw new RepositoryException(IBISUtilsHandler.getErrorLangString(
						"Repository.IllegalValueUserGroupAttribute", rs.getUserOrGroup()));
			}
			IBISNode node = wsh.getIBISNodeByPath(nodePath);
			// A refusal throws AccessDeniedException, which processRequest reports as
			// RepositoryAccessDenied. Normal return means the check passed.
			wsh.checkWritable(node);
		} catch (VelnonexException ex) {
			// VelnonexExceptions from the user engine, such as an unknown login, are wrapped so
			// that callers see only RepositoryExceptions.
			throw new RepositoryException(ex);
		}
	}

	/**
	 * Converts upload events into stepped progress updates for DeploymentUtils. remoteSystemCount
	 * is the only mutable state, and it only increases as uploads finish.
	 */
	private class MyDeploymentListener implements MultipartEventListener {

		private final int numberOfRemoteSystems;
		private int remoteSystemCount = 0;
		private final long size;

		public MyDeploymentListener(int numberOfRemoteSystems, long size) {
			this.numberOfRemoteSystems = numberOfRemoteSystems;
			this.size = size;
		}

		@Override
		public void eventOccured(MultipartTransferEvent transferEvent) {
			MultipartTransferEvent.TYPE transferEventType = transferEvent.getType();

			// With one system, byte-level PART events drive the progress. With several systems,
			// only FINISHED events count, each adding that system's share.
			if (numberOfRemoteSystems == 1) {
				eventHandlingForSingleRemoteSystem(transferEvent, transferEventType);
			} else {
				// increase the progress by the share of each remote system that has received the deployment artefact
				if (MultipartTransferEvent.TYPE.FINISHED == transferEventType) {
					remoteSystemCount++;
					if (remoteSystemCount == numberOfRemoteSystems) {
						// After the last system finishes, progress is stepped through 0, 20, 40,
						// 60, 80 and 100, so the display always ends at 100.
						for (int progress = 0; progress <= 100; progress += 20) {
							DeploymentUtils.updateDeploymentProgress(progress);
						}
					} else {
						// Integer division rounds the share down. For 3 systems, the first finish
						// gives 33, which is reported as 20, and the second gives 66, which is
						// reported as 60.
						int progressPercent = (remoteSystemCount * 100) / numberOfRemoteSystems;
						updateProgress(progressPercent);
					}
				}
			}
		}

		private void eventHandlingForSingleRemoteSystem(MultipartTransferEvent transferEvent,
				MultipartTransferEvent.TYPE transferEventType) {
			if (MultipartTransferEvent.TYPE.PART == transferEventType) {
				// Multiply by 100 gets more precise percentage, divide by size converts the corresponding
				// fraction to a percentage, long to int conversion is ok since it is at most 100 at any time
				updateProgress((int) ((transferEvent.getBytesProcessed() * 100L) / size));
			} else if (MultipartTransferEvent.TYPE.FINISHED == transferEventType) {
				for (int progress = 0; progress <= 100; progress += 20) {
					DeploymentUtils.updateDeploymentProgress(progress);
				}
			}
		}

		/**
		 * Snaps a percentage down to the step below it. 20 gives 0, 21 gives 20, 99 gives 80, and
		 * only 100 or more gives 100, so the display never reports a step it has not passed.
		 */
		private void updateProgress(int progress) {
			if (progress == 0) {
				DeploymentUtils.updateDeploymentProgress(0);
			} else if (progress > 0 && progress <= 20) {
				DeploymentUtils.updateDeploymentProgress(0);
			} else if (progress > 20 && progress <= 40) {
				DeploymentUtils.updateDeploymentProgress(20);
			} else if (progress > 40 && progress <= 60) {
				DeploymentUtils.updateDeploymentProgress(40);
			} else if (progress > 60 && progress <= 80) {
				DeploymentUtils.updateDeploymentProgress(60);
			} else if (progress > 80 && progress < 100) {
				DeploymentUtils.updateDeploymentProgress(80);
			} else {
				DeploymentUtils.updateDeploymentProgress(100);
			}
		}
	}
}
