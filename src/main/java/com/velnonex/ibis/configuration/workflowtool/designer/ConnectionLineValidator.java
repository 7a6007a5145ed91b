package com.velnonex.ibis.configuration.workflowtool.designer;

import com.velnonex.ibis.configuration.workflowtool.designer.generalshapes.ConnectionLine;

/**
 * Decides where a connection line may attach. The source and target checks judge one end of a
 * given line. canConnect judges a source/target pair on its own.
 */
public interface ConnectionLineValidator {

	/**
	 * Checks, whether the given <code>drawElement</code> can be the source
	 * of the given <code>connectionLine</code>.
	 * 
	 * @param drawElement the source element of a connection line
	 * @param connectionLine
	 * 
	 * @return true, if the given <code>connectionLine</code> can be connected with the given <code>drawElement</code> as source.
	 */
	public boolean isConnectableAsSource(DrawElement drawElement, ConnectionLine connectionLine);
	
	/**
	 * Checks, whether the given <code>drawElement</code> can be the target
	 * of the given <code>connectionLine</code>.
	 * 
	 * @param drawElement
	 * @param connectionLine
	 * 
	 * @return whether the given <code>connectionLine</code> can be connected with the given <code>drawElement</code> as target.
	 */
	public boolean isConnectableAsTarget(DrawElement drawElement, ConnectionLine connectionLine);
	
	/**
	 * Checks, whether the given source and target can be connected
	 * at all.
	 * 
	 * @param source
	 * @param target
	 * 
	 * @return whether the given source and target can be connected at all.
	 */
	public boolean canConnect(DrawElement source, DrawElement target);

}
