/*
 * Checks an organigram drawing model and records each problem it finds through addResult under a
 * message key. doValidation runs three passes in order: the tree-shape and connection-type checks,
 * the label check on every organigram element, and then a ModelLinkValidator over the same model.
 * The helpers never stop early, so one run reports every issue it finds. The getFactory hook lets
 * callers create a validator for a given model, name and workflow without naming this class.
 */
package com.velnonex.ibis.configuration.workflowtool.organigram.validation;

import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawModel;
import com.velnonex.ibis.configuration.workflowtool.designer.generalshapes.ConnectionLine;
import com.velnonex.ibis.configuration.workflowtool.designer.validation.AbstractModelValidator;
import com.velnonex.ibis.configuration.workflowtool.designer.validation.I_ModelValidatorFactory;
import com.velnonex.ibis.configuration.workflowtool.designer.validation.ModelLinkValidator;
import com.velnonex.ibis.configuration.workflowtool.organigram.shapes.BaseOrganigramDrawElement;
import com.velnonex.ibis.configuration.workflowtool.organigram.shapes.OrgChiefRole;
import com.velnonex.ibis.configuration.workflowtool.organigram.shapes.OrgPerson;
import com.velnonex.ibis.configuration.workflowtool.organigram.shapes.OrgRole;
import com.velnonex.ibis.configuration.workflowtool.organigram.shapes.OrgSubstitutePerson;
import com.velnonex.ibis.configuration.workflowtool.organigram.shapes.OrgUnit;
import com.velnonex.ibis.utils.workflow.I_Workflow;

import java.util.LinkedList;
import java.util.List;

/**
 * validation for organigram models
 * 
 *
 */
public class OrganigramValidator extends AbstractModelValidator {

	public OrganigramValidator(DrawModel model, String modelName,
			I_Workflow workflow) {
		super(model, modelName, workflow);
	}

	public static I_ModelValidatorFactory getFactory() {
		// Each createValidator call builds a fresh validator bound to the model, name and workflow
		// it is passed, so no state is shared between runs.
		return new I_ModelValidatorFactory() {
			public AbstractModelValidator createValidator(DrawModel model,
					String modelName, I_Workflow workflow) {
				return new OrganigramValidator(model, modelName, workflow);
			}
		};
	}
    
	@Override
	protected String getMessagePropertiesIDPrefix() {
		return "ORG";
	}

	@Override
	protected void doValidation() {
		validateStructure();
		validateLabeling();
		// The link validator is given this validator's own result collection, so its findings end
		// up in the same list as the organigram checks.
		new ModelLinkValidator(getModel(), getValidationResults(), getMessageProperties(), getModelName()).doValidation();
	}

	private void validateStructure() {
		validateTreeStructure();
		validateConnections();
	}
	
	/**
	 * Each organigram element falls into exactly one case: no lines at all, only outgoing lines (a
	 * root candidate), or more than one incoming line. Elements with exactly one incoming line
	 * pass. For example, if A→B and C→D exist, then A and C are both roots, and a single
	 * multipleRoots result lists both of them.
	 */
	private void validateTreeStructure() {
		List<DrawElement> nodesWithoutIncomingEdges = new LinkedList<DrawElement>();
		for (DrawElement element : getModel().getDrawElements()) {
			if (!(element instanceof BaseOrganigramDrawElement)) {
				continue;
			}
			// Both helpers scan every connection line in the model, so this pass costs elements ×
			// lines comparisons.
			List<ConnectionLine> outgoing = outgoingLines(element);
			List<ConnectionLine> incoming = incomingLines(element);
			if (outgoing.isEmpty() && incoming.isEmpty()) {
				addResult("unconnectedNode", element);
			} else if (incoming.isEmpty()) {
				nodesWithoutIncomingEdges.add(element);
			} else if (incoming.size() > 1) {
				addResult("multipleIncomingEdges", element);
			}
		}
		if (nodesWithoutIncomingEdges.size() > 1) {
			addResult("multipleRoots", nodesWithoutIncomingEdges);
		}
	}
	
	private List<ConnectionLine> outgoingLines(DrawElement node) {
		List<ConnectionLine> outgoing = new LinkedList<ConnectionLine>();
		for (ConnectionLine line : getModel().getConnectionLines()) {
			if (line.getSource().equals(node)) {
				outgoing.add(line);
			}
		}
		return outgoing;
	}
	
	private List<ConnectionLine> incomingLines(DrawElement node) {
		List<ConnectionLine> incoming = new LinkedList<ConnectionLine>();
		for (ConnectionLine line : getModel().getConnectionLines()) {
			if (line.getTarget().equals(node)) {
				incoming.add(line);
			}	
		}
		return incoming;
	}
	
	/**
	 * Lines are judged only by the type of their source element; lines from any other source type
	 * are not checked here.
	 */
	private void validateConnections() {
		for (ConnectionLine connection : getModel().getConnectionLines()) {
			DrawElement source = connection.getSource();
			if (source instanceof OrgUnit) {
				validateConnectionFromOrgUnit(connection);
			} else if ((source instanceof OrgRole) || (source instanceof OrgChiefRole)) {
				validateConnectionFromRole(connection);
			} else if ((source instanceof OrgPerson) || (source instanceof OrgSubstitutePerson)) {
				validateConnectionFromPerson(connection);
			}
		}
	}
	
	private void validateConnectionFromOrgUnit(ConnectionLine connection) {
		DrawElement target = connection.getTarget();
		// A unit may lead only to another unit, a role or a chief role.
		if (!(target instanceof OrgUnit) && !(target instanceof OrgRole) && !(target instanceof OrgChiefRole)) {
			addResult("illegalConnectionFromOrgUnit", connection);
		}
	}
	
	private void validateConnectionFromRole(ConnectionLine connection) {
		DrawElement target = connection.getTarget();
		// A role or chief role may lead only to a person or a substitute person.
		if (!(target instanceof OrgPerson) && !(target instanceof OrgSubstitutePerson)) {
			addResult("illegalConnectionFromRole", connection);
		}
	}
	
	private void validateConnectionFromPerson(ConnectionLine connection) {
		// Persons must be leaves, so any line leaving one is reported, whatever its target.
		addResult("illegalConnectionFromPerson", connection);
	}
	
	private void validateLabeling() {
		for (DrawElement element : getModel().getDrawElements()) {
			if (!(element instanceof BaseOrganigramDrawElement)) {
				continue;
			}
			// The conditions are ordered so each later call runs only after the earlier ones
			// passed the null checks. A missing value, a missing name, no default-language text,
			// or empty default-language text each marks the element as unlabeled.
			if (element.getDrawElementValue() == null || element.getDrawElementValue().getName() == null 
					|| !element.getDrawElementValue().getName().hasDefaultLanguageText()
					|| element.getDrawElementValue().getName().getDefaultLanguageText().equals("")) {
				addResult("unlabeledNode", element);
			}
		}
	}
}
