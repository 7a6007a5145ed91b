package com.velnonex.ibis.server.utils.bonapart.model;

import org.dom4j.Element;

/**
 * Organigram scenario extracted from BONAPART document.
 * 
 * Organigrams/Orgcharts in BONAPART is an organigram of a particular organization unit. It is used for hierarchical modeling of human or physical
 * resources, processing activities, and process elements. Organigram allows modeling of subordination and superordination between its elements. It
 * allows depicting the competence limits, control interdependence, and scope within the company, airport, land area, etc.
 * <p>
 * Organigram diagram in BONAPART: <code>&lt;bonapart:Diagram&gt;</code>
 * 
 * <pre>
 * &lt;bonapart:Diagram title="${Diagram name}" uuid="${Diagram UUID}" type="SYST_ORGCHART" object="${Object assigned to the diagram}"&gt;
 * </pre>
 */
public class OrganigramScenario extends BaseScenario {

	/**
	 * Creates a new instance of the OrganigramScenario.
	 * 
	 * @param organigramScenarioElement the organigram scenario element
	 * @param objectElement the object element
	 */
	public OrganigramScenario(Element organigramScenarioElement, Element objectElement) {
		// BonapartModel passes the Diagram element with type SYST_ORGCHART and the Data object
		// that carries the same uuid as that diagram.
		super(organigramScenarioElement, objectElement);
	}

}
