package com.velnonex.ibis.plugins.xmldiff;

import javax.xml.namespace.QName;

/**
 * Constants used for the xml diff.
 * 
 */
public class DiffConst {

	/**
	 * Every attribute QName below is built from these two strings plus its own name, so changing
	 * either one changes all of the diff markers at once.
	 */
	public static final String XMLDIFF_PREFIX = "diff";
	public static final String XMLDIFF_URI = "http://velnonex.com/xmldiff";

	// attribute names
	public static final QName ATTR_IS_INSERTED_OBJECT = new QName(XMLDIFF_PREFIX, XMLDIFF_URI, "isInsertedObject");
	public static final QName ATTR_IS_DELETED_OBJECT = new QName(XMLDIFF_PREFIX, XMLDIFF_URI, "isDeletedObject");

	/**
	 * These markers describe a change to a whole node. The group after them covers attribute-level
	 * changes, each kept as a separate attribute.
	 */
	public static final QName ATTR_OLD_PATH = new QName(XMLDIFF_PREFIX, XMLDIFF_URI, "oldPath");
	public static final QName ATTR_NEW_PATH = new QName(XMLDIFF_PREFIX, XMLDIFF_URI, "newPath");
	public static final QName ATTR_INSERTED = new QName(XMLDIFF_PREFIX, XMLDIFF_URI, "inserted");
	public static final QName ATTR_UPDATED = new QName(XMLDIFF_PREFIX, XMLDIFF_URI, "updated");
	public static final QName ATTR_OLD_VALUE = new QName(XMLDIFF_PREFIX, XMLDIFF_URI, "oldValue");
	public static final QName ATTR_DELETED = new QName(XMLDIFF_PREFIX, XMLDIFF_URI, "deleted");

	public static final QName ATTR_INSERTED_ATTRIBUTES = new QName(XMLDIFF_PREFIX, XMLDIFF_URI, "insertedAttributes");
	public static final QName ATTR_UPDATED_ATTRIBUTES = new QName(XMLDIFF_PREFIX, XMLDIFF_URI, "updatedAttributes");
	public static final QName ATTR_ATTRIBUTE_OLDVALUES = new QName(XMLDIFF_PREFIX, XMLDIFF_URI, "attributeOldValues");
	public static final QName ATTR_DELETED_ATTRIBUTES = new QName(XMLDIFF_PREFIX, XMLDIFF_URI, "deletedAttributes");

}
