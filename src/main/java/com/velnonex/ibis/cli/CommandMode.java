/*
 * A named set of commands keyed by name, with its own input history and tab completer.
 */
package com.velnonex.ibis.cli;

import java.util.List;
import java.util.Map;

import jline.console.completer.Completer;

public interface CommandMode {

	public String getName();

	public Map<String, Command> getCommandMap();

	public List getHistory();
	
	public Completer getCompletor();

}
