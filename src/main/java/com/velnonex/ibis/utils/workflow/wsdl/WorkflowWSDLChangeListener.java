package com.velnonex.ibis.utils.workflow.wsdl;

import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.utils.observer.ObservationManager;
import com.velnonex.ibis.configuration.utils.wsdl.extensions.schema.SchemaImpl;
import com.velnonex.ibis.configuration.utils.wsdltree.WSDLChangeListener;
import com.velnonex.ibis.configuration.webservice.WSDLDefinition;
import com.velnonex.ibis.configuration.webservice.WSDLDefinitionHolderImpl;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawSurface;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.workflow.I_Workflow;
import com.velnonex.ibis.utils.workflow.schema.SchemaWrapper;
import com.velnonex.ibis.utils.workflow.schema.WSDLSchemas;
import com.velnonex.ibis.utils.workflow.variable.VariableDefinition;
import com.velnonex.ibis.utils.workflow.variable.VariableUtil;
import com.velnonex.ibis.utils.workflow.variable.WorkflowVariableDefinition;
import com.velnonex.ibis.utils.workflow.variable.WorkflowVariableDefinitions;
import com.velnonex.ibis.utils.workflow.variable.type.MessagePartType;
import com.velnonex.ibis.utils.workflow.variable.type.MessageType;
import com.velnonex.ibis.utils.workflow.variable.type.SchemaElement;
import com.velnonex.ibis.utils.workflow.variable.type.SchemaType;
import com.velnonex.ibis.utils.workflow.variable.type.VariableType;

import java.util.ArrayList;
import java.util.List;

import javax.wsdl.Message;
import javax.wsdl.Part;
import javax.xml.namespace.QName;

/**
 * Listen to changes for a {@link WSDLDefinition} of a {@code WorkflowWSDL}.
 *  Update workflow variables when changes in WSDLDefinitions are detected that affect
 * the variables.
 * 
 *
 */
public class WorkflowWSDLChangeListener implements WSDLChangeListener {

	private final static IBISTracer Tracer = IBISTracer.getTracer(WorkflowWSDLChangeListener.class);

	private final WSDLDefinition wsdlDefinition;
	private final I_Workflow workflow;
	private final DrawSurface drawSurface;
		

	/**
	 * create new change listener
	 */
	public WorkflowWSDLChangeListener(WSDLDefinition wsdlDefinition, I_Workflow workflow, DrawSurface drawSurface) {
		super();
		this.wsdlDefinition = wsdlDefinition;
		this.workflow = workflow;
		this.drawSurface = drawSurface;
	}

	/**
	 * Old targetnamespace is replaced by new targetnamespace. E.g. if (msg) variables 
	 * use a new targetnamespace --> update!
	 */
	public void targetNamespaceChanged(String oldTargetNamespace, String newTargetNamespace){

		// A null old namespace does not return early, but no variable namespace can equal null, so
		// nothing is retyped in that case.
		if (oldTargetNamespace != null && oldTargetNamespace.equals(newTargetNamespace)){
			// not changed...do nothing!
			return;
		}
		
		boolean variablesChanged = false;
		
		// check if an (embedded) schema with the old targetnamespace still exists: if it no longer 
		// exists, non-message variables of that namespace are updated as well
		boolean oldTNSSchemaRemoved = false;
		// Any failure while looking up the schema is swallowed and leaves the flag false, so only
		// message variables are retyped.
		try {
			SchemaImpl oldTNSSchema = wsdlDefinition.getSchema(oldTargetNamespace);
			oldTNSSchemaRemoved = oldTNSSchema == null;
		} catch(Exception e) {
			// ignore...
		}
		
		// look for all variables whose type has the old targetnamespace
		WorkflowVariableDefinitions variableDefinitions = workflow.getVariableDefinitions();
		for (VariableDefinition variableDefinition : variableDefinitions.getVariableDefinitionsList()) {
			
			// Message variables always follow the new namespace. Other variables follow it only
			// when no schema with the old namespace remains, because an embedded schema that still
			// declares the old namespace keeps their types valid.
			if (variableDefinition.getVariableType().isOfMessageKind() || oldTNSSchemaRemoved) {
				if (variableDefinition.getVariableType().getTypeName().getNamespaceURI().equals(oldTargetNamespace)) {
				
					// get the type name for the new targetnamespace
					QName newMsgType = new QName(newTargetNamespace, variableDefinition.getVariableType().getTypeName().getLocalPart());
				
					Tracer.debug("targetNamespaceChanged(): setting new type '" + newMsgType + 
							"' for variable " + variableDefinition);
					variableDefinition.getVariableType().setTypeName(newMsgType);
					variablesChanged = true;
				}
			}
		}
		
		// Observers and the user are notified once per change, not once per retyped variable.
		if (variablesChanged) {
			triggerVariablesChanged();
			IBISMessage.getInstance().showInformation(BasePanel.getLangString("EndpointEditor.Info.WorkflowVariablesChanged"));
		}
	}

	/**
	 * Change all message variables to match new messagename.
	 */
	public void messageNameChanged(QName oldMessageName, QName newMessageName) {
		
		// As with namespaces, a null old name gets past this check but matches no variable type,
		// so nothing changes.
		if (oldMessageName != null && oldMessageName.equals(newMessageName)){
			// not changed...
			return;
		}
		
		boolean variablesChanged = false;
		
		WorkflowVariableDefinitions variableDefinitions = workflow.getVariableDefinitions();
		for (VariableDefinition variableDefinition : variableDefinitions.getVariableDefinitionsList()) {
		
			// only process message variables!
			if (variableDefinition.getVariableType().isOfMessageKind() && variableDefinition.getVariableType().getTypeName().equals(oldMessageName)) {
				
				Tracer.debug("messageNameChanged() setting new type '" + newMessageName + 
						"' for message variable " + variableDefinition);
				variableDefinition.getVariableType().setTypeName(newMessageName);
				variablesChanged = true;
			}
		}
		
		
		if (variablesChanged) {
			triggerVariablesChanged();
		}

	}

	/**
	 * Parts of the message have been added or removed: re-initialize every message 
	 * variable of this message so that its parts match the message again.
	 */
	public void messagePartsAddedRemoved(QName messageName) {
		Tracer.debug("messagePartsAddedRemoved(): message " + messageName);
		
		Message message = wsdlDefinition.getDefinition().getMessage(messageName);
		if (message == null) {
			Tracer.warn("messagePartsAddedRemoved(): message " + messageName + " not found in WSDLDefinition");
			return;
		}
		
		boolean variablesChanged = false;
		
		WorkflowVariableDefinitions variableDefinitions = workflow.getVariableDefinitions();
		
		// Matches are collected first so that no definition is removed or added while the
		// definitions list is being iterated.
		List<VariableDefinition> msgVariables = new ArrayList<VariableDefinition>();
		for (VariableDefinition variableDefinition : variableDefinitions.getVariableDefinitionsList()) {
			// only process message variables!
			if (variableDefinition.getVariableType().isOfMessageKind() && variableDefinition.getVariableType().getTypeName().equals(messageName)) {
				msgVariables.add(variableDefinition);
			}
		}
		
		
		for (VariableDefinition msgVarDef : msgVariables) {

			// remove the old VariableDefinition and add a new (re-initialized) one 
			variableDefinitions.removeVariableDefinition(msgVarDef.getName());

			// A fresh MessageType is built from the current message, so the variable's parts match
			// the message as it is now.
			MessageType msgType = new MessageType(message, wsdlDefinition);

			VariableDefinition newMsgVarDef = new WorkflowVariableDefinition(msgVarDef.getName(), msgType,
					msgVarDef.getComment());
			variableDefinitions.put(newMsgVarDef);

			Tracer.debug("messagePartsAddedRemoved(): Re-initialized parts of msg variable " + newMsgVarDef);
			variablesChanged = true;
		}
		
		if (variablesChanged) {
			triggerVariablesChanged();
			IBISMessage.getInstance().showInformation(BasePanel.getLangString("EndpointEditor.Info.WorkflowVariablesChanged"));
		}		
	}

	/**
	 * A part was renamed: the message variables of the message are re-initialized. 
	 */
	public void partNameChanged(QName messageName, String oldPartName, String newPartName) {
		// this is a new part for the message!
		messagePartsAddedRemoved(messageName);
	}

	
	/**
	 * A part's type has been changed: 1. new type is a type --> the part is now type-based.
	 * 2. new type is a global element --> the part is now element-based. Find all part variables 
	 * of the message and change their types (either new SchemaType or SchemaElement).
	 */
	public void partTypeChanged(QName messageName, String partName) {
		final Message message = wsdlDefinition.getDefinition().getMessage(messageName);
		if (message == null) {
			Tracer.warn("partTypeChanged(): message " + messageName + " not found in WSDLDefinition");
			return;
		}
		final Part part = message.getPart(partName);
		if (part == null) {
			Tracer.warn("partTypeChanged(): part " + partName + " not found in message " + messageName);
			return;
		}
				
		boolean variablesChanged = false;
		
		List<SchemaWrapper> allSchemas = null;
		
		if (wsdlDefinition != null) {
			//get all WSDLs for the variable meta-information gathering 
			allSchemas = new ArrayList<SchemaWrapper>(1);
			// The schemas of this definition are passed along so that a part's simple type can be
			// resolved to its base type.
			allSchemas.add(new WSDLSchemas(new WSDLDefinitionHolderImpl(wsdlDefinition), "", false));
		}

		
		WorkflowVariableDefinitions variableDefinitions = workflow.getVariableDefinitions();
		for (VariableDefinition variableDefinition : variableDefinitions.getVariableDefinitionsList()) {
			// only process part variables!
			if (variableDefinition.getVariableType() instanceof MessagePartType) {
				// Part variables are matched by part name alone. The check below keeps only those
				// whose message variable has this message's type.
				if (variableDefinition.getVariableType().getMessagePartName().equals(partName)) {
					VariableDefinition msgVarDef = variableDefinitions.getVariableDefinition(
							VariableUtil.getMessageVariableNameForPartVariable(variableDefinition));
					if (msgVarDef != null && msgVarDef.getVariableType().getTypeName().equals(messageName)) {
						// type of the part var might have changed
						VariableType varType = null;
						// If the part names both an element and a type, the element takes
						// precedence. If it names neither, the variable is left unchanged.
						if (part.getElementName() != null) {
							varType = new SchemaElement(part.getElementName());
							variableDefinition.setVariableType(varType);
							variablesChanged = true;
						}
						else if (part.getTypeName() != null) {
							QName simpleTypeBaseType = 
								VariableUtil.getSimpleTypeBaseType(part.getTypeName(), allSchemas);
							varType = new SchemaType(part.getTypeName(), simpleTypeBaseType);
							variableDefinition.setVariableType(varType);
							variablesChanged = true;
						}
						
						// The flag is cumulative across the loop, so it stays set once any
						// variable has been changed.
						if (variablesChanged) {
							Tracer.debug("partTypeChanged(): changed type of part variable; new variable definition: " + variableDefinition);
						}
					}
				}
			}
		}
		
		if (variablesChanged) {
			triggerVariablesChanged();
			IBISMessage.getInstance().showInformation(BasePanel.getLangString("EndpointEditor.Info.WorkflowVariablesChanged"));
		}
	}

	/**
	 * Notify observers that the workflow variables have changed.
	 */
	private void triggerVariablesChanged() {
		// The notification is synchronous, so observers have handled it before this method
		// returns.
		ObservationManager.notifySync("WORKFLOW_PROPERTIES_UPDATED_EVENT",
				drawSurface.getCurrentWorkflowTreeNode());
	}
}
