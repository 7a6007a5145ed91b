package com.velnonex.ibis.configuration.utils.xsd;

import java.util.List;

import org.dom4j.Node;

/**
 * A container that also carries a type, the declaration's default and fixed values, and its keys.
 * getInstance exposes the dom4j Node.
 */
public interface XsdNode extends XsdContainer {
	public void setType(XsdType type);
	public XsdType getType();
	public void removeType();
	/**
	 * @return true if and only if the local name should be prefixed with the
	 *         target namespace prefix<br />
	 *         I.e. if global declarations of the node is targetNamespace<br/>
	 * <br/>
	 *         Otherwise returns false if the top level element declaration has
	 *         elementFormDefault="unqualified" or in case the local node has
	 *         the form="unqualified" attribute.
	 */
	public boolean isFormQualified();
	public Node getInstance();
	public XsdElement getParentElement();
	public String getDefault();
	public String getFixed();
	public List<XsdKey> getKeys();
}
