package com.velnonex.ibis.configuration.utils.xsd;

import java.util.List;

/**
 * An annotation should be used for human consumption or for passing applicaton
 * relevant information and instructions to programms that use the document. An
 * annotation has 2 parts for documentation and appinfo
 * 
 */
public interface XsdAnnotation extends XsdBit, XsdContainer {

	/**
	 * Documentation is returned as a list because an annotation may hold several documentation
	 * parts.
	 */
	public List<XsdDocumentation> getDocumentations();

	public boolean hasDocumentation();

	public boolean hasAppInfo();

}
