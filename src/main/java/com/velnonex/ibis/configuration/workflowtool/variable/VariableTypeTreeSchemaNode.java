/*
 * Builds a Swing tree node that groups the top-level declarations of one XML schema under a label
 * derived from its target namespace. The schema constructors fill the children from the schema's
 * top-level elements, complex types and simple types, each wrapped as a VariableTypeTreeNode whose
 * parent is this node. The list constructor adopts prepared children instead. findNodeForType
 * later scans those direct children to return the tree path of the entry with a matching qualified
 * name and kind.
 */
package com.velnonex.ibis.configuration.workflowtool.variable;

import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.xsd.XsdComplexType;
import com.velnonex.ibis.configuration.utils.xsd.XsdComplexTypeTopLevel;
import com.velnonex.ibis.configuration.utils.xsd.XsdDocument;
import com.velnonex.ibis.configuration.utils.xsd.XsdElement;
import com.velnonex.ibis.configuration.utils.xsd.XsdElementTopLevel;
import com.velnonex.ibis.configuration.utils.xsd.XsdException;
import com.velnonex.ibis.configuration.utils.xsd.XsdSimpleType;
import com.velnonex.ibis.configuration.utils.xsd.XsdSimpleTypeTopLevel;
import com.velnonex.ibis.configuration.utils.xsd.impl.XsdHelper;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.workflow.variable.type.VariableType.Kind;

import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;
import javax.xml.namespace.QName;

public class VariableTypeTreeSchemaNode extends DefaultMutableTreeNode {

	private static final long serialVersionUID = 1L;

	private static final IBISTracer Tracer =
		IBISTracer.getTracer(VariableTypeTreeSchemaNode.class);

	private final String targetNamespace;

	protected VariableTypeTreeSchemaNode(String targetNamespace) {
		super();
		// Null is stored as the empty string, so getTargetNamespace and the namespace comparison
		// in findNodeForType never see null.
		this.targetNamespace = targetNamespace != null ? targetNamespace : "";
		// The XML Schema namespace itself gets a fixed label; any other set namespace is shown in
		// brackets, e.g. "urn:a" becomes "[urn:a]".
		if ("http://www.w3.org/2001/XMLSchema".equals(targetNamespace)) {
			setUserObject("XML Schema");
		} else {
			setUserObject(
				StringUtil.isSet(targetNamespace) ?
					"[" + targetNamespace + "]" :
					BasePanel.getLangString(
						"VariableDialog.VariableTypeSelector.NodeEmptyTargetNamespace"));
		}
	}

	public VariableTypeTreeSchemaNode(XsdDocument schema) {
		this(schema.getTargetNamespaceURI());

		// The vector must exist before addTypes runs, because addTypes appends to it;
		// DefaultMutableTreeNode leaves children null until a first child is added.
		this.children = new Vector<TreeNode>();
		try {
			addTypes(this.children, schema);
		} catch (XsdException e) {
			// A schema read failure is only traced at debug level, so the node keeps whatever
			// children were added before the exception.
			Tracer.debug("error adding types", e);
		}
	}

	public VariableTypeTreeSchemaNode(XsdDocument schema,
			String schemaName) {
		this(schema);
		// Prefixes the label built by the chained constructors, e.g. name "orders" with namespace
		// "urn:a" gives "orders [urn:a]".
		setUserObject(schemaName + " " + getUserObject().toString());
	}

	public VariableTypeTreeSchemaNode(List<VariableTypeTreeNode> children,
			String targetNamespace) {
		this(targetNamespace);

		this.children = new Vector<TreeNode>();
		for (int i = 0, size = children.size(); i < size; i++) {
			VariableTypeTreeNode child = children.get(i);
			this.children.add(child);
			// The parent is set directly instead of through add, so the child is not detached from
			// any earlier parent.
			child.setParent(this);
		}
	}

	public String getTargetNamespace() {
		return targetNamespace;
	}

	public TreePath findNodeForType(QName type, Kind kind) {
		Tracer.debug("findNodeForType() type: " + type + "; kind: " + kind + "; this: " + this);
		TreePath foundPath = null;
		// Children are scanned only when the type's namespace equals this node's namespace; a
		// mismatch returns null at once.
		if (type.getNamespaceURI().equals(getTargetNamespace())) {
			for (int j = 0, sizej = getChildCount(); j < sizej; j++) {
				VariableTypeTreeNode node = (VariableTypeTreeNode) getChildAt(j);
				Tracer.debug("findNodeForType() checking childNode " + node);
				// A null kind matches any kind, so the first child with the same qualified name
				// wins; nodes below the direct children are not searched.
				if (node.getTypeName().equals(type)
						&& (kind == null || node.getKind() == kind)) {
					foundPath = new TreePath(node.getPath());
					break;
				}
			}
		}
		return foundPath;
	}

	/**
	 * Appends three groups in order: elements as SchemaElement, complex types as SchemaType, then
	 * simple types as SchemaType; order within a group follows each map's key iteration.
	 */
	protected void addTypes(Vector<TreeNode> children, XsdDocument schema)
			throws XsdException {

		Map<String, XsdElementTopLevel> elements =
			schema.getDefinedBits().getElements();
		for (String elementName : elements.keySet()) {
			XsdElement element = elements.get(elementName);
			VariableTypeTreeNode child =
				VariableTypeTreeNode.newSchemaNode(
					XsdHelper.convertQName(element.getQName()),
						Kind.SchemaElement, null);
			children.add(child);
			child.setParent(this);
		}
		Map<String, XsdComplexTypeTopLevel> complexTypes =
			schema.getDefinedBits().getComplexTypes();
		for (String typeName : complexTypes.keySet()) {
			XsdComplexType complexType = complexTypes.get(typeName);
			VariableTypeTreeNode child =
				VariableTypeTreeNode.newSchemaNode(
					XsdHelper.convertQName(complexType.getQName()),
						Kind.SchemaType, null);
			children.add(child);
			child.setParent(this);
		}
		Map<String, XsdSimpleTypeTopLevel> simpleTypes =
			schema.getDefinedBits().getSimpleTypes();
		for (String typeName : simpleTypes.keySet()) {
			XsdSimpleType simpleType = simpleTypes.get(typeName);
			// Only simple types pass a base type to the new node; elements and complex types pass
			// null.
			QName simpleTypeBaseType = XsdHelper.getSimpleTypeBaseType(simpleType);
			VariableTypeTreeNode child =
				VariableTypeTreeNode.newSchemaNode(
					XsdHelper.convertQName(simpleType.getQName()),
						Kind.SchemaType, simpleTypeBaseType);
			children.add(child);
			child.setParent(this);
		}
	}
}
