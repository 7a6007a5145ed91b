package com.velnonex.ibis.configuration.utils.xsd;

import java.util.List;

/**
 * A complex type. It can have an annotation, an extension, a content model,
 * a composition of elements (see XsdAll, XsdChoice) and attributes.
 * 
 */
public interface XsdComplexType extends XsdType {

	public XsdExtension getExtension();

	public void setExtension(XsdExtension xext);

	public XsdContent getContent();

	public void setContent(XsdContent content);

	public XsdComposition getComposition();

	public void setComposition(XsdComposition composition);

	/**
	 * Takes an int rather than an XsdComposition. The XsdBit categories include the ALL, SEQUENCE
	 * and CHOICE composition values.
	 */
	public void changeComposition(int type);

	public void setMixedContent(boolean mixed);

	public boolean isMixedContent();

	/**
	 * Typed as XsdAttribute, so attribute references and top-level attributes can share the list.
	 */
	public List<XsdAttribute> getAttributes();

	public void setImplicitToRealContent();

}
