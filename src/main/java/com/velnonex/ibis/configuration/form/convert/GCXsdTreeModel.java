/*
 * Supplies a tree model whose root is a GCXsdTreeNode built from the schema's roots, and records
 * the schema and the roots flag in inherited fields.
 */
package com.velnonex.ibis.configuration.form.convert;

import com.velnonex.ibis.configuration.utils.xsd.XsdDocument;
import com.velnonex.ibis.configuration.utils.xsdtree.XsdTreeModel;

public class GCXsdTreeModel extends XsdTreeModel {

	public GCXsdTreeModel(XsdToForm xsdToForm, XsdDocument schema, boolean allRoots, boolean onlyOutputNames)
    {
        super(new GCXsdTreeNode(xsdToForm, schema, allRoots, onlyOutputNames));
        _schema = schema;
        _allRoots = allRoots;
    }
}
