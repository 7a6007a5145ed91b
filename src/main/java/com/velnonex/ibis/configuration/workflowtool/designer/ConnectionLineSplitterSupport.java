package com.velnonex.ibis.configuration.workflowtool.designer;

/**
 * Implemented by components that can hand out a ConnectionLineSplitter.
 */
public interface ConnectionLineSplitterSupport {
	
	/**
	 * @return returns the connection line splitter
	 */
	public ConnectionLineSplitter getConnectionLineSplitter();

}
