/*
 * Callback interface that receives each node along with a value the caller passes through.
 */
package com.velnonex.ibis.utils.xpath.parser;

public interface XPathVisitor {
	public Object visit(XPathNode node, Object data);
}
