package com.velnonex.ibis.utils.xpath.parser;

/**
 * {@link XPathVisitor}-Implementation to reassemble the XPath-expression
 * 
 * To print/unparse an XPath-expression create an instance of this
 * class with a {@link StringBuilder} to be used as result-holder.
 * Then pass the root {@link XPathNode} of the expression to be printed
 * to this visitor with {@link XPathNode#jjtAccept(XPathVisitor, Object)}
 * or {@link XPathVisitor#visit(XPathNode, Object)}.
 * When this visit-method returns just read the final "printed"
 * XPath-expression from the Builder that was passed to the constructor.
 * 
 */
public class UnparseVisitor implements XPathVisitor {
		
	protected final StringBuilder builder;
	
	public UnparseVisitor(final StringBuilder builder) {
		this.builder = builder;
	}
	
	/**
	 * Print the passed XPathNode.
	 * This implementation iterates over the children of the given XPathNode
	 * and calls the corresponding visit- or accept-method for each child.
	 * 
	 * @param node - XPathNode to print
	 * @param data - passed through argument of visit-method
	 * @return data - passed through argument of visit-method
	 */
	protected Object printNode(final XPathNode node, final Object data) {
		// The dummy token's next points at the node's first token, so the first `t = t.next` below
		// starts exactly there and no token is skipped.
		Token t = new Token();
		t.next = node.jjtGetFirstToken();
		int ord = 0;
		XPathNode childNode;
		while ( ord < node.jjtGetNumChildren() ) {
			childNode = node.jjtGetChild(ord);
			
			// Prints the tokens between the previous child's last token (or the node's start) and
			// this child's first token. This is the parent's own text, such as operators or
			// brackets.
			while ((t = t.next) != childNode.jjtGetFirstToken()) {
				// Reaching the child's last token before its first one means the child's token
				// range does not lie inside the parent's chain. Without this check the walk would
				// run past it.
				if (t == childNode.jjtGetLastToken())
					throw new RuntimeException("Error printing node '" + node + "': childNode '" + childNode + "' has wrong firstToken: '"+childNode.jjtGetFirstToken()+"'");
				print(t);
			}
		
			// print/visit the child
			printChildNode(node, childNode, ord, data);
			// The child's own tokens were printed by its visit, so the walk resumes after its last
			// token.
			t = childNode.jjtGetLastToken();
			ord++;
		}
		
		// Prints trailing tokens up to the node's last token. With no children, this prints the
		// whole range from the first token to the last.
		while (t != node.jjtGetLastToken())
			print(t = t.next);
		return data;
	}
	
	/**
	 * Print the given child-XPathNode.
	 * This implementation calls the {@link XPathNode#jjtAccept(XPathVisitor, Object)}
	 * on the given {@code childNode} with this visitor.
	 * 
	 * @param node - XPathNode which is currenty printed
	 * @param childNode - child XPathNode to print
	 * @param nodeIndex - 0-based index of the child in regard to its parent
	 * @param data - passed through argument of visit-method
	 * @return result of the child's accept-method
	 */
	protected Object printChildNode(final XPathNode node, final XPathNode childNode, final int nodeIndex, final Object data) {
		return childNode.jjtAccept(this, data);
	}
	
	protected final void print(final Token t) {
		if (t==null)
			throw new NullPointerException("given Token is null");
		printSpecialTokens(t);
		builder.append(t.image);
	}

	protected final void printSpecialTokens(final Token token) {
		// if there are any SpecialTokens, find and print them
		Token tt = token.specialToken;
		if (tt != null) {
			// Special tokens are linked backwards through specialToken. The code walks to the
			// oldest one, then forward through next, so they appear in source order before the
			// token's image.
			while (tt.specialToken != null)
				tt = tt.specialToken;
			while (tt != null) {
				builder.append(tt.image);
				tt = tt.next;
			}
		}
	}

	@Override
	public Object visit(XPathNode node, Object data) {
		return this.printNode(node, data);
	}

}
