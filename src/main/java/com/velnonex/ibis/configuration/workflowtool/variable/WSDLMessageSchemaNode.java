/*
 * Builds a tree node for the message schema of a WSDL definition, with each WSDL message as a
 * child and its parts as grandchildren. Each complex type declared in that schema is matched by
 * local name to a message in the WSDL target namespace; every message found becomes a message
 * node, and its parts are resolved to element or type nodes through maps of all reachable schema
 * elements and types. When those maps cannot be built, the error text is shown under messages
 * whose parts cannot be resolved. findNodeForType answers only message lookups in the WSDL
 * namespace.
 */
package com.velnonex.ibis.configuration.workflowtool.variable;

import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.xsd.XsdComplexTypeTopLevel;
import com.velnonex.ibis.configuration.utils.xsd.XsdDocument;
import com.velnonex.ibis.configuration.utils.xsd.XsdElement;
import com.velnonex.ibis.configuration.utils.xsd.XsdException;
import com.velnonex.ibis.configuration.utils.xsd.XsdType;
import com.velnonex.ibis.configuration.utils.xsd.impl.XsdHelper;
import com.velnonex.ibis.configuration.webservice.WSDLDefinition;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.workflow.schema.WSDLSchemas;
import com.velnonex.ibis.utils.workflow.variable.VariableUtil;
import com.velnonex.ibis.utils.workflow.variable.type.VariableType;
import com.velnonex.ibis.utils.workflow.variable.type.VariableType.Kind;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;
import javax.wsdl.Message;
import javax.wsdl.Part;
import javax.xml.namespace.QName;

public class WSDLMessageSchemaNode extends VariableTypeTreeSchemaNode {

	private static final long serialVersionUID = 1L;

	private static final IBISTracer Tracer =
		IBISTracer.getTracer(WSDLMessageSchemaNode.class);

	public static WSDLMessageSchemaNode createInstance(WSDLSchemas wsdlSchema)
			throws XsdException {
		return new WSDLMessageSchemaNode(
			wsdlSchema.getWSDLMessageXsdDocument(),
			wsdlSchema.getWSDLDefinition());
	}

	private final String wsdlTargetNamespaceURI;

	protected WSDLMessageSchemaNode(XsdDocument schema,
			WSDLDefinition wsdlDefinition) {
		// Only the namespace goes to the parent constructor, so the inherited schema-based
		// addTypes never runs and this class fills the children itself.
		super(schema.getTargetNamespaceURI());

		this.children = new Vector<TreeNode>();
		// Children are built before wsdlTargetNamespaceURI is assigned, which is why addTypes
		// reads the namespace from wsdlDefinition directly.
		addTypes(this.children, schema, wsdlDefinition);

		wsdlTargetNamespaceURI = wsdlDefinition.getTargetNamespace();
		// Replaces the label set by the parent constructor, e.g. the localized prefix followed by
		// " [urn:svc]" for WSDL namespace "urn:svc".
		setUserObject(BasePanel.getLangString("VariableDialog.VariableType.WSDLMessagesSchema") +
				" [" + wsdlDefinition.getTargetNamespace()+ "]");
	}

	protected void addTypes(Vector<TreeNode> children, XsdDocument schema,
			WSDLDefinition wsdlDefinition) {

		Tracer.debug("addTypes() schema: " + schema.getSchemaXmlDefinition().asXML());
		String schemaReferencesException = "";

		Map<QName, XsdType> allTypes = Collections.emptyMap();
		Map<QName, XsdElement> allElements = Collections.emptyMap();
		// If either lookup throws, any map assigned before the failure is kept and the other stays
		// empty; the error message is then used for parts that cannot be resolved.
		try {
			allTypes = XsdHelper.getTypesMap(
				schema, true);
			allElements = XsdHelper.getElementsMap(
				schema, true);
		} catch (XsdException e) {
			// keep the message to show it below the affected message nodes
			schemaReferencesException = e.getMessage();
		}
		Map<String, XsdComplexTypeTopLevel> complexTypes =
			schema.getDefinedBits().getComplexTypes();
		for (String typeName : complexTypes.keySet()) {
			// The complex type name becomes the local part of a message name in the WSDL
			// namespace, e.g. type "OrderRequest" is looked up as that local name in the WSDL
			// target namespace.
			QName messageQName = new QName(
				wsdlDefinition.getTargetNamespace(), typeName);
			Message message = wsdlDefinition.getDefinition().getMessage(messageQName);
			if (message != null) {
				LinkedHashMap<Part, QName> messagePartsTypeMap = 
					VariableUtil.getMessagePartsTypeMap(message, wsdlDefinition);
				VariableTypeTreeNode child =
					VariableTypeTreeNode.newMessageNode(messageQName,
							messagePartsTypeMap);
				children.add(child);
				child.setParent(this);
				for (Part part : messagePartsTypeMap.keySet()) {
					VariableTypeTreeNode partNode = null;
					// Element-based parts are resolved before type-based ones; a part with neither
					// gets no node and is only logged below.
					if (part.getElementName() != null) {
						XsdElement partXsdElement = allElements.get(part.getElementName());
						if (partXsdElement != null) {
							partNode = VariableTypeTreeNode.newMessagePartNode(
								XsdHelper.convertQName(partXsdElement.getQName()),
									VariableType.Kind.SchemaElement, null, part);
						} else if (StringUtil.isSet(schemaReferencesException)) {
							// The error text is added as a plain node only when the schema maps
							// failed; the part is still logged as not found afterwards.
							child.add(new DefaultMutableTreeNode(schemaReferencesException));
						}
					} else if (part.getTypeName() != null) {
						// Built-in XML Schema types are created from their local name instead of
						// being looked up in the schema's type map.
						XsdType partXsdType = XsdHelper.isBuiltInType(part.getTypeName()) ? 
								XsdHelper.getBuildInType(part.getTypeName().getLocalPart()) : 
								allTypes.get(part.getTypeName());
						if (partXsdType != null) {
							QName simpleTypeBaseType = XsdHelper.getSimpleTypeBaseType(partXsdType);
							partNode = VariableTypeTreeNode.newMessagePartNode(
								XsdHelper.convertQName(partXsdType.getQName()),
									VariableType.Kind.SchemaType, simpleTypeBaseType, part);
						} else if (StringUtil.isSet(schemaReferencesException)) {
							child.add(new DefaultMutableTreeNode(schemaReferencesException));
						}
					}
					// Resolved parts go under their message node in part-map order; unresolved
					// parts leave only a warning.
					if (partNode != null) {
						child.add(partNode);
						partNode.setParent(child);
					} else {
						Tracer.warn("addTypes(): Part " + part + " not found");
					}
				}
			} else {
				Tracer.warn("addTypes(): message " + messageQName + " not found in WSDLDefinition");
			}
		}
	}

	@Override
	public TreePath findNodeForType(QName type, Kind kind) {
		Tracer.debug("findNodeForType() type: " + type + "; kind: " + kind + "; this: " + this);
		// Element and type kinds always return null here, even when a part node carries the
		// requested name.
		if (kind != Kind.Message) {
			return null;
		}
		// Compares with the WSDL target namespace rather than the schema's, because message names
		// were built in the WSDL namespace.
		if (type.getNamespaceURI().equals(wsdlTargetNamespaceURI)) {
			for (int j = 0, sizej = getChildCount(); j < sizej; j++) {
				VariableTypeTreeNode messageNode = (VariableTypeTreeNode) getChildAt(j);
				Tracer.debug("findNodeForType() checking childNode " + messageNode);
				// addTypes places only message nodes directly under this node, so each direct
				// child is expected to be of kind Message.
				assert messageNode.getKind() == Kind.Message;
				if (kind == Kind.Message
						&& messageNode.getTypeName().equals(type)) {
					return new TreePath(messageNode.getPath());
				}
			}
		}
		return null;
	}
}
