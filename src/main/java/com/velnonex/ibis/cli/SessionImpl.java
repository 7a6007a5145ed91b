/*
 * Holds per-session CLI state in plain fields, and the client is fixed at construction. The mode
 * stack and the mode factory are created lazily on first access, and the stack starts with a
 * default mode at the bottom. The client UID, and the group passed to the cluster client, come
 * from the global CurrentUser instead of this session's fields.
 */
package com.velnonex.ibis.cli;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.server.cluster.ClusterClient;
import com.velnonex.ibis.utils.I_IBISClientInterface;

import java.io.File;
import java.io.Writer;
import java.util.Stack;

/**
 * Object to hold frequently used data that is used between different commands in a session.
 */
public class SessionImpl implements Session {

	/**
	 * Starts at the process's current directory.
	 */
	private File workingDir = new File(".");

	private String user;

	private String usedAdditionalUserGroup;
	
	private final I_IBISClientInterface client;

	private Writer writer;

	private Stack<CommandMode> commandModeStack;

	private CommandModeFactoryImpl commandModeFactory;

	public SessionImpl(I_IBISClientInterface client) {
		this.client = client;
	}

	@Override
	public I_IBISClientInterface getIBISClient() {
		return this.client;
	}

	@Override
	public File getWorkingDir() {
		return workingDir;
	}

	@Override
	public void setWorkingDir(File workingDir) {
		this.workingDir = workingDir;
	}

	@Override
	public String getUser() {
		return user;
	}

	@Override
	public void setUser(String user) {
		this.user = user;
	}

	@Override
	public String getUsedAdditionalUserGroup() {
		return usedAdditionalUserGroup;
	}

	@Override
	public void setUsedAdditionalUserGroup(String usedAdditionalUserGroup) {
		this.usedAdditionalUserGroup = usedAdditionalUserGroup;
	}

	@Override
	public void setWriter(Writer writer) {
		this.writer = writer;
	}

	@Override
	public Writer getWriter() {
		return writer;
	}

	@Override
	public Stack<CommandMode> getCommandModeStack() {
		// Because creation is lazy, the default mode, which queries the server version, is built
		// only when the stack is first requested.
		if (this.commandModeStack == null) {
			this.commandModeStack = new Stack<CommandMode>();
			this.commandModeStack.push(new DefaultCommandMode());
		}
		return commandModeStack;
	}

	@Override
	public CommandModeFactory getCommandModeFactory() {
		if (this.commandModeFactory == null) {
			this.commandModeFactory = new CommandModeFactoryImpl(this);
		}
		return commandModeFactory;
	}

	@Override
	public boolean isRoot() {
		// Exact, case-sensitive match; a null user is not root.
		return "root".equals(user);
	}

	@Override
	public ClusterClient getClusterClient() {
		// Builds a new ClusterClient on every call, combining the session's user with the UID and
		// group held by CurrentUser, not this session's usedAdditionalUserGroup.
		return new ClusterClient(getIBISClient(), getUser(), CurrentUser.getClientUID(),
				CurrentUser.getUsedAdditionalUserGroup());
	}

	@Override
	public String getClientUID() {
		return CurrentUser.getClientUID();
	}

}
