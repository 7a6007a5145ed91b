/*
 * Builds the root of the types tree with three category children: complex, simple and built-in
 * types. Each category holds one XsdTreeNode per type that has no redefining type. The public
 * constructor fills the first two with the schema's own ordered top-level types. It then appends,
 * marked external, the types of each schema listed in its metadata. The private constructor
 * attaches a category node to its parent and fills it.
 */
package com.velnonex.ibis.configuration.utils.xsdtree;

import com.velnonex.ibis.configuration.utils.xsd.XsdBit;
import com.velnonex.ibis.configuration.utils.xsd.XsdDocument;
import com.velnonex.ibis.configuration.utils.xsd.XsdType;
import com.velnonex.ibis.configuration.utils.xsd.impl.XsdHelper;
import com.velnonex.ibis.utils.IBISTracer;

import java.util.Collection;
import java.util.List;
import java.util.Vector;

public class XsdTypesTreeNodeRoot extends XsdTreeNode {

	static final IBISTracer Tracer = IBISTracer
			.getTracer(XsdTypesTreeNodeRoot.class);

	private XsdTypesTreeNodeRoot _complexTypesRoot;

	private XsdTypesTreeNodeRoot _simpleTypesRoot;

	private XsdTypesTreeNodeRoot _buildinTypesRoot;

	public static final String COMPLEX_TYPES = "complex types";

	public static final String SIMPLE_TYPES = "simple types";

	public static final String BUILDIN_TYPES = "built-in types";

	public XsdTypesTreeNodeRoot(XsdDocument xsdSchema) {
		children = new Vector<>();

		// Because each category attaches itself on creation, the root's children are complex types
		// at index 0, simple types at 1 and built-in types at 2.
		_complexTypesRoot = new XsdTypesTreeNodeRoot(this, COMPLEX_TYPES,
				xsdSchema.getDefinedBits().getOrderedTopLevelElements(5), false);
		_simpleTypesRoot = new XsdTypesTreeNodeRoot(this, SIMPLE_TYPES,
				xsdSchema.getDefinedBits().getOrderedTopLevelElements(4), false);

		// Built-in types are always marked external.
		_buildinTypesRoot = new XsdTypesTreeNodeRoot(this, BUILDIN_TYPES,
				XsdHelper.getBuildInTypes().values(), true);

		// The metadata of each referenced schema with a URI is requested and discarded. This
		// happens for every such schema before the second loop reads any of their types.
		for (List<XsdDocument> list : xsdSchema.getMetaData().getSchemas()
				.values()) {
			for (XsdDocument s : list) {
				if (s != null && s.getURI() != null) {
					s.getMetaData();
				}
			}
		}

		for (List<XsdDocument> list : xsdSchema.getMetaData().getSchemas()
				.values()) {
			// Types of every non-null referenced schema are appended, marked external, after the
			// ones already in each category.
			for (XsdDocument s : list) {
				if (s != null) {
					_complexTypesRoot.addTypes(s.getDefinedBits()
							.getComplexTypes().values(), true);
					_simpleTypesRoot.addTypes(s.getDefinedBits()
							.getSimpleTypes().values(), true);
				}
			}
		}
	}

	private XsdTypesTreeNodeRoot(XsdTreeNode parent, String category,
			Collection<? extends XsdBit> bits, boolean isExternal) {
		// The node attaches to its parent before being filled, and it sets its label and an empty
		// child vector.
		parent.add(this);
		children = new Vector<>();
		_name = category;
		addTypes(bits, isExternal);
	}

	public XsdTypesTreeNodeRoot getSimpleTypesSubRoot() {
		return _simpleTypesRoot;
	}

	public XsdTypesTreeNodeRoot getComplexTypesSubRoot() {
		return _complexTypesRoot;
	}

	public XsdTypesTreeNodeRoot getBuildInTypesSubRoot() {
		return _buildinTypesRoot;
	}

	private void addTypes(Collection<? extends XsdBit> types,
			boolean isExternalSchema) {
		// Every element must be an XsdType, since each one is cast. Types that getRedefinedBy
		// reports as redefined get no node. The child's getChildList is called with its result
		// dropped, before the child is added.
		for (XsdBit bit : types) {
			XsdType type = (XsdType) bit;
			if (type.getRedefinedBy() == null) {
				XsdTreeNode child = new XsdTreeNode(type, false, true);
				child.setExternal(isExternalSchema);
				@SuppressWarnings("unused")
				List<XsdTreeNode> tmp = child.getChildList();
				add(child);
			}
		}
	}
}
