/*
 * Wraps a VariableType built by VariableTypeBaseImpl in a Swing tree node. Three factories create
 * schema, message and message-part nodes, and every getter delegates to the wrapped data. The
 * label is the QName string, or "Part <name>: <QName>" for message parts. Only Message-kind nodes
 * may have children, which is what lets message parts hang below their message.
 */
package com.velnonex.ibis.configuration.workflowtool.variable;

import com.velnonex.ibis.configuration.utils.xsd.XsdBit;
import com.velnonex.ibis.utils.XmlUtil;
import com.velnonex.ibis.utils.workflow.schema.SchemaWrapper;
import com.velnonex.ibis.utils.workflow.variable.type.VariableType;
import com.velnonex.ibis.utils.workflow.variable.type.VariableTypeBaseImpl;

import java.util.LinkedHashMap;
import java.util.List;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.wsdl.Part;
import javax.xml.namespace.QName;

/**
 *
 * A data-node for the {@link VariableTypeTree} that contains the actual information of
 * a variable Type (i.e. element, or a complex / simple type)
 *
 */
public class VariableTypeTreeNode extends DefaultMutableTreeNode {

	private static final long serialVersionUID = 1L;

	/**
	 * Set once in the constructor. All getters read from it.
	 */
	private VariableType data;

	private VariableTypeTreeNode(QName typeName, VariableType.Kind kind, QName simpleTypeBaseType,
			LinkedHashMap<Part, QName> messageParts, Part part) {
		super(XmlUtil.getQNameString(typeName));
		this.data = VariableTypeBaseImpl.newInstance(typeName, kind, simpleTypeBaseType, messageParts, part);

		// Every kind other than Message is a leaf.
		if (data.getKind() != VariableType.Kind.Message) {
			setAllowsChildren(false);
		}

		if (part != null) {
			// A part node's label replaces the plain QName label, for example "Part body: "
			// followed by the type's QName string. Lookups match parts by getMessagePartName, not
			// by this label.
			setUserObject("Part " + part.getName() + ": " + XmlUtil.getQNameString(typeName));
		}
	}

	public static VariableTypeTreeNode newSchemaNode(QName typeName, VariableType.Kind kind,
			QName simpleTypeBaseType) {
		// A schema node carries neither message parts nor a part, so isMessagePart reports on data
		// built without one.
		return new VariableTypeTreeNode(typeName, kind, simpleTypeBaseType, null, null);
	}

	public static VariableTypeTreeNode newMessageNode(QName typeName,
			LinkedHashMap<Part, QName> messageParts) {
		return new VariableTypeTreeNode(typeName, VariableType.Kind.Message, null, messageParts, null);
	}

	/**
	 * The kind is expected to be SchemaElement or SchemaType; it is not Message, so the node is a
	 * leaf.
	 */
	public static VariableTypeTreeNode newMessagePartNode(QName typeName, VariableType.Kind kind,
			QName simpleTypeBaseType, Part part) {
		return new VariableTypeTreeNode(typeName, kind, simpleTypeBaseType, null, part);
	}

	public VariableType getVariableTypeData() {
		return data;
	}

	public QName getTypeName() {
		return data.getTypeName();
	}

	public XsdBit getXsdBit(List<SchemaWrapper> allSchemas) {
		return data.getXsdBit(allSchemas);
	}

	public VariableType.Kind getKind() {
		return data.getKind();
	}

	public String getMessagePartName() {
		return data.getMessagePartName();
	}

	public boolean isMessagePart() {
		return data.isMessagePart();
	}

	public boolean isSimpleType() {
		return data.isSimpleType();
	}

	public boolean isOfSchemaTypeKind() {
		return data.isOfSchemaTypeKind();
	}

	public boolean isOfSchemaElementKind() {
		return data.isOfSchemaElementKind();
	}

	public boolean isOfMessageKind() {
		return data.isOfMessageKind();
	}

}
