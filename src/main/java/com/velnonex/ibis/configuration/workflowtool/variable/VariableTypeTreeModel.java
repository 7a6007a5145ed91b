/*
 * Builds the type-tree model in one pass during construction. Under a root labelled from a
 * language string, branches are added in a fixed order: built-in XML Schema types, workflow
 * schemas, system schemas, then WSDL schemas. The WSDL-only flag drops the first three branches
 * and, inside each WSDL node, the WSDL's own schemas, leaving only the generated message schema
 * nodes. Schema wrappers are split by runtime class, and wrappers that are neither WorkflowSchema
 * nor WSDLSchemas are ignored.
 */
package com.velnonex.ibis.configuration.workflowtool.variable;

import com.velnonex.ibis.configuration.ui.tree.AbstractBaseTreeModel;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.utils.xsd.XsdDocument;
import com.velnonex.ibis.configuration.utils.xsd.XsdException;
import com.velnonex.ibis.configuration.utils.xsd.impl.XsdHelper;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.workflow.schema.SchemaWrapper;
import com.velnonex.ibis.utils.workflow.schema.SystemSchemas;
import com.velnonex.ibis.utils.workflow.schema.WSDLSchemas;
import com.velnonex.ibis.utils.workflow.schema.WorkflowSchema;
import com.velnonex.ibis.utils.workflow.variable.type.VariableType;

import java.util.ArrayList;
import java.util.List;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.xml.namespace.QName;

public class VariableTypeTreeModel extends AbstractBaseTreeModel<DefaultMutableTreeNode> {

	private static final long serialVersionUID = 1L;

	private static final IBISTracer Tracer = IBISTracer.getTracer(VariableTypeTreeModel.class);

	private final DefaultMutableTreeNode myRootNode;

	public VariableTypeTreeModel(List<SchemaWrapper> allSchemas,
			boolean onlyShowWSDLMessageSchemas) {
		super(new DefaultMutableTreeNode(
				BasePanel.getLangString("VariableDialog.VariableType.AllSchemas")), true);
		// The root is read back from the superclass so the branch-building code can add children
		// to it.
		this.myRootNode = (DefaultMutableTreeNode) getRoot();
		buildTreeStructure(allSchemas, onlyShowWSDLMessageSchemas);
	}

	/**
	 * Builds the tree structure (branches) to structure the nodes. e.g. contains branches for
	 * built-in types, schemas, WSDLs, etc.
	 */
	private void buildTreeStructure(List<SchemaWrapper> allSchemas,
			boolean onlyShowWSDLMessageSchemas) {
		// create branch nodes
				
		if(!onlyShowWSDLMessageSchemas){
			myRootNode.add(getBuiltInTypesBranch());
		}
		
		List<WorkflowSchema> wfSchemasList = new ArrayList<>();
		List<WSDLSchemas> wsdlSchemasList = new ArrayList<>();

		for (SchemaWrapper schemaWrapper : allSchemas) {
			if (schemaWrapper instanceof WorkflowSchema) {
				wfSchemasList.add((WorkflowSchema) schemaWrapper);
			} else if (schemaWrapper instanceof WSDLSchemas) {
				wsdlSchemasList.add((WSDLSchemas) schemaWrapper);
			}
		}

		// workflow schemas
		if (!wfSchemasList.isEmpty() && !onlyShowWSDLMessageSchemas) {
			DefaultMutableTreeNode wfSchemasNode = new DefaultMutableTreeNode(
					BasePanel.getLangString("VariableDialog.VariableType.WorkflowSchemas"));
			myRootNode.add(wfSchemasNode);
			for (WorkflowSchema schemaWrapper : wfSchemasList) {
				XsdDocument xsdDocument = schemaWrapper.getXsdDocument();
				// A schema without a parsed document is left out of the tree, and its parsing
				// errors are shown to the user in an error dialog.
				if (xsdDocument != null) {
					VariableTypeTreeSchemaNode schemaNode = new VariableTypeTreeSchemaNode(
							schemaWrapper.getXsdDocument(), schemaWrapper.getLocation());
					wfSchemasNode.add(schemaNode);
				} else {
					IBISMessage.getInstance().showError(BasePanel.myIBISConfigurationSuite,
							"Error loading schema '" + schemaWrapper.getLocation() + "'",
							schemaWrapper.getXsdParsingErrors());
				}
			}

		}

		// system schemas
		if(!onlyShowWSDLMessageSchemas){
			DefaultMutableTreeNode systemSchemasNode = new DefaultMutableTreeNode(
					BasePanel.getLangString("VariableDialog.VariableType.SystemSchemas"));
			myRootNode.add(systemSchemasNode);
			for (SchemaWrapper schemaWrapper : SystemSchemas.getInstance().getSchemas()) {
				// Each XSD document of a system wrapper becomes its own schema node.
				for (XsdDocument schemaDoc : schemaWrapper.getXsdDocuments()) {
					systemSchemasNode.add(new VariableTypeTreeSchemaNode(schemaDoc));
				}
			}

		}

		// WSDL schemas
		if (!wsdlSchemasList.isEmpty()) {
			DefaultMutableTreeNode wsdlSchemasNode = new DefaultMutableTreeNode(
					BasePanel.getLangString("VariableDialog.VariableType.WSDLSchemas"));
			myRootNode.add(wsdlSchemasNode);

			for (WSDLSchemas wsdlSchema : wsdlSchemasList) {
				String wsdlName = wsdlSchema.getWSDLIdentifier();
				// One child per WSDL, labelled with its identifier. Equal identifiers are not
				// merged.
				DefaultMutableTreeNode wsdlNode = new DefaultMutableTreeNode(wsdlName);
				wsdlSchemasNode.add(wsdlNode);
								
				// add schemas of WSDLSchemas object to WSDL node
				if(!onlyShowWSDLMessageSchemas){
					for(XsdDocument schemaDoc : wsdlSchema.getXsdDocuments(false)){					
						wsdlNode.add(new VariableTypeTreeSchemaNode(schemaDoc));
					}					
				}
				
				// add virtual messages schema
				if (wsdlSchema.getWSDLDefinition() != null) {
					try {
						VariableTypeTreeSchemaNode messageSchema = WSDLMessageSchemaNode
								.createInstance(wsdlSchema);
						wsdlNode.add(messageSchema);
					} catch (XsdException e) {
						Tracer.debug("buildTreeStructure() - error creating WSDLMessageSchemaNode: "
								+ e.getMessage());
					}
				} else {
					Tracer.debug("buildTreeStructure() wsdlSchema.getWSDLDefinition() is null; WSDLSchemas: "
							+ wsdlSchema);
				}
	
			}
		}

		Tracer.debug("buildTreeStructure() - done building tree structure");
	}

	/**
	 * Creates one SchemaType node per key of the built-in type map, in the key order of that map.
	 * Each node uses the XML Schema namespace with prefix "xs" and no base type, so a key "string"
	 * becomes the node for xs:string.
	 */
	private VariableTypeTreeSchemaNode getBuiltInTypesBranch() {
		List<VariableTypeTreeNode> list = new ArrayList<VariableTypeTreeNode>();
		for (String localPart : XsdHelper.getBuildInTypes().keySet()) {
			QName qName = new QName("http://www.w3.org/2001/XMLSchema", localPart, "xs");
			QName simpleTypeBaseType = null;
			list.add(VariableTypeTreeNode.newSchemaNode(qName, VariableType.Kind.SchemaType, simpleTypeBaseType));
		}
		return new VariableTypeTreeSchemaNode(list, "http://www.w3.org/2001/XMLSchema");
	}

	@Override
	protected Class<DefaultMutableTreeNode> getNodeClass() {
		return DefaultMutableTreeNode.class;
	}

}
