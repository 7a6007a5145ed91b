/*
 * State shared by the commands of one CLI session: the server client, the working directory, the
 * user and additional group, the output writer, and the stack of active command modes together
 * with the factory that builds them.
 */
package com.velnonex.ibis.cli;

import com.velnonex.ibis.server.cluster.ClusterClient;
import com.velnonex.ibis.utils.I_IBISClientInterface;

import java.io.File;
import java.io.Writer;
import java.util.Stack;

/**
 * <p>
 * Object to hold frequently used data that is used between different commands
 * in a session.
 * 
 */
public interface Session {

	I_IBISClientInterface getIBISClient();

	File getWorkingDir();

	void setWorkingDir(File workingDir);

	String getUser();

	void setUser(String user);

	String getUsedAdditionalUserGroup();

	void setUsedAdditionalUserGroup(String usedAdditionalUserGroup);

	public void setWriter(Writer writer);

	public Writer getWriter();

	public Stack<CommandMode> getCommandModeStack();

	public CommandModeFactory getCommandModeFactory();

	public boolean isRoot();

	public ClusterClient getClusterClient();

	public String getClientUID();
}
