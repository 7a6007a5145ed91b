package com.velnonex.ibis.configuration.utils.xsd;

import com.velnonex.ibis.configuration.utils.xsd.impl.XsdQName;

import java.io.Serializable;

import org.dom4j.Element;
import org.dom4j.Node;

/**
 * Defines the base class for the XSD model.
 * 
 */
public interface XsdBit extends Serializable {

	// category values

	public static final int ANNOTATION = 0;

	/**
	 * The category constants are the values returned by getCategory. They are distinct, running
	 * from 0 to 18.
	 */
	public static final int ELEMENT_NODE = 1;

	public static final int ATTRIBUTE_NODE = 2;

	public static final int BUILDIN_TYPE = 3;

	public static final int SIMPLE_TYPE = 4;

	public static final int COMPLEX_TYPE = 5;

	public static final int GROUP_CONTAINER = 6;

	public static final int ATTRIBUTE_GROUP_CONTAINER = 7;

	public static final int SIMPLE_CONTENT = 8;

	public static final int COMPLEX_CONTENT = 9;

	public static final int ALL_COMPOSITION = 10;

	public static final int SEQUENCE_COMPOSITION = 11;

	public static final int CHOICE_COMPOSITION = 12;

	public static final int EXTENSION = 13;

	public static final int RESTRICTION = 14;

	public static final int FACET = 15;

	public static final int DOCUMENTATION = 16;

	public static final int KEY = 17;
	
	/**
	 * ALTERNATIVE_NODE is the highest category, so a new category needs an unused number.
	 */
	public static final int ALTERNATIVE_NODE = 18;

	/**
	 * The interface puts no type on the meta object, so callers must cast what they read back.
	 */
	public void setMeta(Object o);

	public Object getMeta();

	public String getName();

	public XsdQName getQName();

	public void setName(String name);

	public void removeName();

	public void setId(String id);

	public String getId();

	public int getCategory();

	public String getCategoryName();

	/**
	 * to deliver the XSD
	 */
	public Element getXmlDefinition();

	/**
	 * to set the XSD
	 */
	public void setXmlDefinition(Element xmlDefinition);

	/**
	 * @return the container of the element
	 */
	public XsdDocument getSchema();

	/**
	 * @param parent
	 *            the container of the element
	 */
	public void setSchema(XsdDocument parent);

	/**
	 * 
	 * @return the parent, which is a node (independent content model) or an
	 *         element that contains the structural part
	 */
	public XsdBit getParent();

	/**
	 * @param parent
	 *            the parent
	 */
	public void setParent(XsdBit parent);

	/**
	 * The instance node is passed together with its parent bit. clearInstance is the matching
	 * clean up call.
	 */
	public void prepareInstance(XsdBit parent, Node node);

	/**
	 * Clean up logic for a given instance
	 */
	public void clearInstance();

	/**
	 * @return the annotation of an element or NULL if there is no
	 */
	public XsdAnnotation getAnnotation();

	/**
	 * @return the content of one documentation (mainly for viewing)
	 */
	public String getDocumentation();

	/**
	 * Reference interfaces in this package return their target through getTopLevel or
	 * getTopLevelAttributeGroup.
	 */
	public boolean isReference();

	/**
	 * Indicates that this node belongs to a recursion, <b>without</b> any
	 * optional instances
	 * 
	 * @param recursion
	 *            whether the node belongs to a recursion
	 */
	public void setRecursive(boolean recursion);

	/**
	 * Indicates that this node belongs to a recursion, <b>without</b> any
	 * optional instances
	 * 
	 * @return whether the node belongs to a recursion
	 */
	public boolean isRecursive();

}
