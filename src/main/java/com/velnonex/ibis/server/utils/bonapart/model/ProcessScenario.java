package com.velnonex.ibis.server.utils.bonapart.model;

import org.dom4j.Element;

/**
 * Process scenario extracted from BONAPART document.
 * <p>
 * BONAPART process diagram is used for modeling of business process (or work processes, production and administrative processes, etc.) and its
 * context.
 * <p>
 * Process diagram in BONAPART: <code>&lt;bonapart:Diagram&gt;</code>
 * <p>
 * Example:
 * 
 * <pre>
 * &lt;bonapart:Diagram title="${Diagram name}" uuid="${Diagram UUID}" type="SYST_PROCESS" object="${Object assigned to the diagram}"&gt;
 * </pre>
 */
public class ProcessScenario extends BaseScenario {

	/**
	 * Creates a new instance of the ProcessScenario.
	 * 
	 * @param processScenarioElement the process scenario element
	 * @param objectElement the object element
	 */
	public ProcessScenario(Element processScenarioElement, Element objectElement) {
		// BonapartModel passes a SYST_PROCESS Diagram element and the Data object that carries the
		// diagram's uuid.
		super(processScenarioElement, objectElement);
	}

}
