/*
 * A tree node for a WSDL port type, labelled as a port type without binding. Its children are one
 * PortTypeOperationNode per operation, built in initChildren. At construction it looks up the
 * import that holds the port type; when one is found, that import is reported as the defining
 * import and its location is added to the label.
 */
package com.velnonex.ibis.configuration.utils.wsdltree;

import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.ImageServer;
import com.velnonex.ibis.configuration.webservice.DefinitionUtil;
import com.velnonex.ibis.configuration.webservice.WSDLDefinition;

import java.util.List;

import javax.swing.Icon;
import javax.swing.tree.MutableTreeNode;
import javax.wsdl.Import;
import javax.wsdl.Operation;
import javax.wsdl.PortType;

public class PortTypeNode extends AbstractWSDLElementNode<PortType> {
	private static final long serialVersionUID = 1L;
	
	/**
	 * When null, getDefiningImport falls back to the superclass and the label leaves out the
	 * import.
	 */
	private final Import importContainingPortType;
	
	private static final Icon ICON_PORTTYPE;
	static {
		ICON_PORTTYPE = ImageServer.getInstance().getImageIcon("20x14/colored/methode_root_20x14.png");
	}

	public PortTypeNode(WSDLDefinition wsdlDefinition, PortType portType) {
		super(wsdlDefinition, portType);
		this.importContainingPortType = DefinitionUtil.getImportWithPortType(wsdlDefinition.getDefinition(), portType);
	}
	
	@Override
	protected void initChildren() {
		final List<Operation> portTypeOperations = getWsdlElement().getOperations();
		for (Operation portTypeOperation : portTypeOperations) {
			PortTypeOperationNode ptOperationNode = new PortTypeOperationNode(this.wsdlDefinition, portTypeOperation);
			add(ptOperationNode);
		}
	}
	
	@Override
	public boolean isPossibleChildOf(MutableTreeNode targetNode) {
		// Can be placed only under the definition node, and only while the definition has no port
		// types (null or empty).
		if (targetNode instanceof DefinitionNode) {
			return getWsdlDefinition().getDefinition().getPortTypes() == null ||
				   getWsdlDefinition().getDefinition().getPortTypes().isEmpty();
		}
		return false;
	}

	@Override
	public Icon getDefaultIcon() {
		return ICON_PORTTYPE;
	}
	
	@Override
	public Import getDefiningImport() {
		if (this.importContainingPortType != null) {
			return this.importContainingPortType;
		}
		return super.getDefiningImport();
	}
	
	@Override
	public String toString() {
		// i18n
		String stringVal = BasePanel.getLangString("WSDLTree.PortTypeWithoutBinding") + " " + getWsdlElement().getQName().getLocalPart();
		// Appends the import's location URI in quotes so the user can see which imported file
		// defines this port type.
		if (this.importContainingPortType != null) {
			stringVal = stringVal + " (" + BasePanel.getLangString("WSDLTree.DefinedInImport") + " '" + this.importContainingPortType.getLocationURI()  + "')";
		} 
		return stringVal;
	}
}
