package com.velnonex.ibis.configuration.xslt;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Stack;

import javax.xml.transform.TransformerException;

/**
 * Holds the information relevant to the debugger.
 * </p> It stores the exception (if the xslt execution fails), the current
 * paths in the script and in the source, and the namespaces.
 */
public class DebugInfo {

	/**
	 * One entry per executed command; script or source may be null.
	 */
	public static class Paths {
		public String script;
		public String source;
		public String commandName;

		public Paths(String commandName, String script, String source) {
			this.commandName = commandName;
			this.script = script;
			this.source = source;
		}// end constructor

		/**
		 * Checks whether the command is neither a template, for-each nor apply-templates command.
		 * 
		 * @return false for template, for-each and apply-templates commands, true otherwise.
		 */
		public boolean isUnique() {
			// Only the suffix is checked, so any prefix works: xsl:for-each gives false and
			// xsl:value-of gives true. A null commandName throws NullPointerException.
			if (commandName.endsWith(":template") || commandName.endsWith(":for-each") || commandName.endsWith(":apply-templates")) {
				return false;
			}// end if
			else {
				return true;
			}// end else
		}// end method

		@Override
		public String toString() {
			return " command: " + commandName + "  script: " + script + "  source: " + source + " ";
		}
	}

	/**
	 * The innermost command is on top; toString lists entries from the bottom up.
	 */
	private Stack<Paths> _paths = new Stack<Paths>();

	/**
	 * Maps a namespace URI to its prefix.
	 */
	private HashMap<String, String> _namespaces = new HashMap<String, String>();

	private TransformerException _exception;
	private ClassCastException ccException;

	/**
	 * Creates a new DebugInfo without an exception.
	 */
	public DebugInfo() {
		
	}//end constructor
	
	
	/**
	 * Creates a new DebugInfo holding a transformer exception
	 * @param e
	 */
	public DebugInfo(TransformerException e) {
		// Each constructor sets at most one of the two exceptions.
		_exception = e;
	}

	/**
	 * Creates a new DebugInfo holding a ClassCastException
	 * @param e
	 */
	public DebugInfo(ClassCastException e) {
		ccException = e;
	}

	/**
	 * add paths for commands either the script or source may be null
	 * 
	 * @param commandName
	 * @param scriptPath
	 * @param sourcePath
	 */
	public void push(String commandName, String scriptPath, String sourcePath) {
		Paths paths = new Paths(commandName, scriptPath, sourcePath);
		_paths.push(paths);
	}

	/**
	 * pop the most recently pushed paths
	 * 
	 * @return the paths or null if there are none
	 */
	public Paths pop() {
		final Paths paths;
		// An empty stack yields null instead of EmptyStackException.
		if (!_paths.isEmpty()) {
			paths = _paths.pop();
		}// end if
		else {
			paths = null;
		}// end else
		return paths;
	}

	/**
	 * clear all paths
	 * 
	 */
	public void clear() {
		_paths.clear();
	}
	
	/**
	 * Gives the stack of paths.
	 * @return
	 */
	public Stack<Paths> getPathsStack() {
		// Returns the live stack, so changes to it affect this DebugInfo.
		return _paths;
	}

	/**
	 * Gets the map between prefixes and namespaces.
	 * 
	 * @return HashMap that maps the prefix to the namespace
	 */
	public HashMap<String, String> getNamespaces() {
		// Returns an inverted copy, from prefix to URI; URIs that share a prefix collapse into one
		// entry.
		HashMap<String, String> map = new HashMap<String, String>(_namespaces.size());
		for (Map.Entry<String, String> entry : _namespaces.entrySet()) {
			map.put(entry.getValue(), entry.getKey());
		}// end for
		return map;
	}

	/**
	 * Add the namespaces to the internal cache.
	 * 
	 * @param namespacesToSet
	 *            the namespaces to be checked and might be set.
	 */
	public void addNamespacesIfNotAlreadySet(Map<String, String> namespacesToSet) {
		for (Map.Entry<String, String> entry : namespacesToSet.entrySet()) {
			if (!_namespaces.containsKey(entry.getValue())) {// new namespace
				_namespaces.put(entry.getValue(), entry.getKey());
			}// fi
		}// end for
	}// end method

	/**
	 * gets you the prefix for a URI and makes a new one if not found
	 * 
	 * @param uri
	 * @return
	 */
	public String getPrefixForURI(String uri) {
		String prefix = _namespaces.get(uri);
		if (prefix == null) {
			// Generated prefixes run is, is1, is2 and so on. With is and is1 taken, a new URI gets
			// is2, and the same URI later gets the same prefix.
			prefix = "is";
			int i = 1;
			while (_namespaces.containsValue(prefix)) {
				prefix = "is" + i;
				i++;
			}// end while
			_namespaces.put(uri, prefix);
		}// end if
		return prefix;
	}

	/**
	 * Gets the exception stored or null if there is no exception.
	 * 
	 * @return stored TransformerException or null
	 */
	public TransformerException getException() {
		return _exception;
	}
	
	public ClassCastException getCCException() {
		return ccException;
	}

	/**
	 * Method docs to display the debug string.
	 * 
	 * @return Summary of this object.
	 */
	@Override
	public String toString() {
		StringBuffer output = new StringBuffer("DebugInfo: |");
		Iterator<?> i = _paths.iterator();
		while (i.hasNext()) {
			output.append(i.next()).append('|');
		}// end while
		return output.toString();
	}// end method
}// end class DebugInfo
