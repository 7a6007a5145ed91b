/*
 * Parses a slash-separated path string into a chain of Path nodes, one per segment, linked by
 * parent and child references, with the constructed object as the last segment. parse trims the
 * text, notes a leading '/', and has normalize resolve '.', '..' and repeated slashes; it then
 * builds the ancestor nodes and hooks this object under them. toString and getRoot walk the parent
 * links upward, and detach cuts a node loose.
 */
package com.velnonex.ibis.utils;

import org.apache.commons.lang3.StringUtils;

/**
 * Class for manipulating file paths, like '/some/path'.
 *
 */
public class Path {

    private static final char SEPARATOR = '/';
    private static final String SEPARATOR_STRING = String.valueOf(SEPARATOR);

    /**
     * A root has no parent and a leaf has no child; a one-segment path is both.
     */
    private Path parent;
    private Path child;
    private String name;
    private boolean isAbsolute;

    private Path() {
    }

    public Path(final String path) {
	parse(path);
    }

    public String getName() {
	return name;
    }

    public boolean isAbsolute() {
	return isAbsolute;
    }

    public boolean isRoot() {
	return parent == null;
    }

    public boolean isLeaf() {
	return child == null;
    }

    public Path getParent() {
	return parent;
    }

    public Path getChild() {
	return child;
    }

    public Path getRoot() {
	if (isRoot()) {
	    return this;
	}
	Path currentParent = getParent();
	while (!currentParent.isRoot()) {
	    currentParent = currentParent.getParent();
	}
	return currentParent;
    }

    /**
     * Detach current path from parent.
     */
    public void detach() {
	// The detached node becomes the root of a relative path: detaching "c" from "/a/b/c" leaves
	// "c" printing as "c" and "b" printing as "/a/b".
	if (isAbsolute) {
	    isAbsolute = false;
	}
	if (parent != null) {
	    parent.child = null;
	    parent = null;
	}
    }

    @Override
    public String toString() {
	StringBuilder builder = new StringBuilder();
	if (parent != null) {
	    builder.append(getParent().toString()).append(SEPARATOR);
	} else {
	    if (isAbsolute) {
		builder.append(SEPARATOR);
	    }
	}
	builder.append(name);
	return builder.toString();
    }

    /**
     * Create path object from string.
     * 
     * @param path
     *            path in string form
     * @return path object 
     */
    public static Path valueOf(final String path) {
	return new Path(path);
    }

    private void parse(String path) {
	if (StringUtils.isEmpty(path)) {
	    throw new IllegalArgumentException("Path should not be empty!");
	}
	path = path.trim();
	boolean absolutePath = path.startsWith(SEPARATOR_STRING);
	path = normalize(path);
	String[] tokens = StringUtil.tokenizeWithTrim(path,
		SEPARATOR_STRING);
	if (tokens.length == 0 && absolutePath) {
	    throw new IllegalArgumentException("Path must not contain only '"
		    + SEPARATOR_STRING + "'.");
	}
	if (tokens.length == 1) {
	    name = tokens[0];
	    isAbsolute = absolutePath;
	} else {
	    // For "/a/b/c" this loop creates nodes a and b, and only a, the root, gets isAbsolute;
	    // toString reads it from there, and this object becomes c.
	    Path currentParent = null;
	    for (int i = 0; i < tokens.length - 1; i++) {
		Path currentPath = new Path();
		currentPath.name = tokens[i];
		if (currentParent != null) {
		    currentPath.parent = currentParent;
		    currentParent.child = currentPath;
		} else {
		    currentPath.isAbsolute = absolutePath;
		}
		currentParent = currentPath;
	    }
	    name = tokens[tokens.length - 1];
	    if (currentParent != null) {
		this.parent = currentParent;
		currentParent.child = this;
	    }
	}
    }

    /**
     * Works in place on a StringBuilder: it deletes empty segments and '.' segments, and removes
     * each '..' together with the segment before it. "/a/./b//c" becomes "/a/b/c", and "/a/b/../c"
     * becomes "/a/c". A '..' with nothing before it, as in "../a" or "/a/../..", throws
     * IllegalArgumentException.
     */
    protected String normalize(String pathString) {
	StringBuilder path = new StringBuilder(pathString);
	int startFirstElem = 0;
	if (path.charAt(0) == '/') {
	    if (path.length() == 1) {
		return path.toString();
	    }
	    startFirstElem = 1;
	}
	int startElem = startFirstElem;
	int endElem;
	int maxlen = path.length();
	while (startElem < maxlen) {
	    // Seek next path element
	    for (endElem = startElem; endElem < maxlen
		    && path.charAt(endElem) != '/'; ++endElem) {
		;
	    }
	    int elemLen = endElem - startElem;
	    // After a deletion startElem stays put, so the text that slid into its place is examined
	    // next.
	    if (elemLen == 0) { // Ignore the empty sequences of '/'
		path.delete(endElem, endElem + 1);
		maxlen = path.length();
	    } else if (elemLen == 1 && path.charAt(startElem) == '.') {
		// Current dir (just remove it)
		path.delete(startElem, endElem + 1);
		maxlen = path.length();
	    } else if (elemLen == 2 && path.charAt(startElem) == '.'
		    && path.charAt(startElem + 1) == '.') {
		// Up to parent dir ; remove both it and the parent
		if (startElem == startFirstElem) {
		    // No parent to remove.
		    // Just throw an invalid illegal argument exception.
		    throw new IllegalArgumentException("Invalid path error.");
		}
		// Seek parent path (ended with '/')
		int pos;
		// Scans back from just before the '/' that precedes '..' to find where the previous
		// segment starts.
		for (pos = startElem - 2; pos >= 0 && path.charAt(pos) != '/'; --pos) {
		    ;
		}
		startElem = pos + 1; // Start of parent path element

		// Remove path elements
		path.delete(startElem, endElem + 1);
		maxlen = path.length();
	    } else {
		startElem = endElem + 1;
	    }
	}
	return path.toString();
    }

    public void setName(String name) {
	this.name = name;
    }

}
