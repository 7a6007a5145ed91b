/*
 * Holds one node of a parsed XPath syntax tree. The parser builds the tree through the
 * package-private addChild, setTokens and setValue. Readers walk it by child index, by parent link
 * or through an XPathVisitor. jjtAccept hands this node to the visitor. childrenAccept passes one
 * shared data object to every child in insertion order and returns it unchanged. toString and dump
 * print the type's name from jjtNodeName, followed by the value when there is one.
 */
package com.velnonex.ibis.utils.xpath.parser;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A node of the syntax tree of an XPath 2.0 expression. Its type is one of the
 * {@link XPathTreeConstants}; it covers the tokens from {@link #jjtGetFirstToken()} to
 * {@link #jjtGetLastToken()}. Names, variable names and literals carry their text as value.
 */
public class XPathNode implements XPathTreeConstants {

	private final int id;
	private final List<XPathNode> children = new ArrayList<XPathNode>();
	private XPathNode parent;
	private Token firstToken;
	private Token lastToken;
	private String value;

	public XPathNode(int id) {
		this.id = id;
	}

	/**
	 * The back link is set before the child is appended, so getParent gives the node it was last
	 * added to. A node added to two parents stays in both child lists but points only at the
	 * second.
	 */
	void addChild(XPathNode child) {
		child.parent = this;
		children.add(child);
	}

	void setTokens(Token first, Token last) {
		this.firstToken = first;
		this.lastToken = last;
	}

	void setValue(String value) {
		this.value = value;
	}

	public int getNodeTypeId() {
		return id;
	}

	public boolean isOfType(int type) {
		return id == type;
	}

	public XPathNode getParent() {
		return parent;
	}

	/**
	 * Same list lookup as jjtGetChild; an index outside 0 to jjtGetNumChildren() - 1 throws
	 * IndexOutOfBoundsException.
	 */
	public XPathNode getChild(int i) {
		return children.get(i);
	}

	public XPathNode jjtGetChild(int i) {
		return children.get(i);
	}

	public int jjtGetNumChildren() {
		return children.size();
	}

	public Token jjtGetFirstToken() {
		return firstToken;
	}

	public Token jjtGetLastToken() {
		return lastToken;
	}

	public String getValue() {
		return value;
	}

	public Object jjtAccept(XPathVisitor visitor, Object data) {
		return visitor.visit(this, data);
	}

	/**
	 * The results of the children's visits are dropped, so visitors must collect into data or
	 * their own state.
	 */
	public Object childrenAccept(XPathVisitor visitor, Object data) {
		for (XPathNode child : children) {
			child.jjtAccept(visitor, data);
		}
		return data;
	}

	@Override
	public String toString() {
		// id indexes jjtNodeName directly, so an id outside that array throws here; a node whose
		// value is x prints as its type name, a space and x.
		return jjtNodeName[id] + (value != null ? " " + value : "");
	}

	/** prints the tree below this node, one node a line */
	public void dump(String prefix) {
		dump(prefix, System.out);
	}

	/** prints the tree below this node to the given stream, one node a line */
	public void dump(String prefix, PrintStream out) {
		// Each level adds one space to the prefix, so a grandchild of a node dumped with "" prints
		// after two spaces.
		out.println(prefix + this);
		for (XPathNode child : children) {
			child.dump(prefix + " ", out);
		}
	}
}
