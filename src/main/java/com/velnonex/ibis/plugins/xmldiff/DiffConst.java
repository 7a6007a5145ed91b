/*
 * Defines the qualified attribute names, all in one namespace with the prefix "diff", that mark
 * objects and attributes as inserted, updated or deleted and carry their old values and old or new
 * paths.
 */
package com.velnonex.ibis.plugins.xmldiff;

import javax.xml.namespace.QName;

/**
 * Constants used for the xml diff.
 * 
 */
public class DiffConst {

	/**
	 * Every QName below is built from this prefix and URI, so changing either one renames all of
	 * the marker attributes at once.
	 */
	public static final String XMLDIFF_PREFIX = "diff";
	public static final String XMLDIFF_URI = "http://velnonex.com/xmldiff";

	// attribute names
	public static final QName ATTR_IS_INSERTED_OBJECT = new QName(XMLDIFF_URI, "isInsertedObject", XMLDIFF_PREFIX);
	public static final QName ATTR_IS_DELETED_OBJECT = new QName(XMLDIFF_URI, "isDeletedObject", XMLDIFF_PREFIX);

	/**
	 * The path and value names apply to a whole node, while the names from
	 * ATTR_INSERTED_ATTRIBUTES on apply to the attributes inside a node.
	 */
	public static final QName ATTR_OLD_PATH = new QName(XMLDIFF_URI, "oldPath", XMLDIFF_PREFIX);
	public static final QName ATTR_NEW_PATH = new QName(XMLDIFF_URI, "newPath", XMLDIFF_PREFIX);
	public static final QName ATTR_INSERTED = new QName(XMLDIFF_URI, "inserted", XMLDIFF_PREFIX);
	public static final QName ATTR_UPDATED = new QName(XMLDIFF_URI, "updated", XMLDIFF_PREFIX);
	public static final QName ATTR_OLD_VALUE = new QName(XMLDIFF_URI, "oldValue", XMLDIFF_PREFIX);
	public static final QName ATTR_DELETED = new QName(XMLDIFF_URI, "deleted", XMLDIFF_PREFIX);

	public static final QName ATTR_INSERTED_ATTRIBUTES = new QName(XMLDIFF_URI, "insertedAttributes", XMLDIFF_PREFIX);
	public static final QName ATTR_UPDATED_ATTRIBUTES = new QName(XMLDIFF_URI, "updatedAttributes", XMLDIFF_PREFIX);
	public static final QName ATTR_ATTRIBUTE_OLDVALUES = new QName(XMLDIFF_URI, "attributeOldValues", XMLDIFF_PREFIX);
	public static final QName ATTR_DELETED_ATTRIBUTES = new QName(XMLDIFF_URI, "deletedAttributes", XMLDIFF_PREFIX);

}
