package com.velnonex.ibis.server.utils.bonapart.model;

import java.util.List;

import org.dom4j.Element;

/**
 * Organizational unit of an organigram (or orgchart) in BONAPART.
 * <p>
 * The element type attribute can have the following values:<br>
 * <ul>
 * <li><b>SYST_ORGUNIT</b> – An organizational unit.</li>
 * <li><b>SYST_MANAGER</b> – An organizational unit, which contains a position of a manager.</li>
 * <li><b>SYST_PERSON</b> – A person.</li>
 * <li><b>SYST_POSITION</b> – A role of a person in the structure of the company. Think about a position of a manager. Manager is often reported to
 * be a person. However, it is not the manager himself what is reported but rather the professional record of this particular person who covers a
 * position. In addition, in some cases a responsible person covers several positions (also successively) when he or she allows substitution by
 * another person.</li>
 * </ul>
 */
public class BonapartOrganigramUnit extends BaseBonapartModelNode {

	private static final String TYPE_ORGUNIT = "SYST_ORGUNIT";
	private static final String TYPE_MANAGER = "SYST_MANAGER";
	private static final String TYPE_PERSON = "SYST_PERSON";
	private static final String TYPE_POSITION = "SYST_POSITION";

	private static final String ATTRIBUTE_NAME_DELEGATESTOREFERENCES = "DelegatesToReferences";
	private static final String ATTRIBUTE_NAME_SUPERIOROFREFERENCES = "SuperiorOfReferences";

	/**
	 * Creates a new instance of the BonapartOrganigramUnit.
	 * 
	 * @param orgUnitElement the orgUnit element
	 */
	public BonapartOrganigramUnit(Element orgUnitElement) {
		super(orgUnitElement);
	}

	/**
	 * Returns true if this node is an organizational unit (type SYST_ORGUNIT).
	 */
	public boolean isOrgUnit() {
		return getType().equals(TYPE_ORGUNIT);
	}

	/**
	 * Returns true if this node is a manager (type SYST_MANAGER).
	 */
	public boolean isManager() {
		return getType().equals(TYPE_MANAGER);
	}

	/**
	 * Returns true if this node is a person (type SYST_PERSON).
	 */
	public boolean isPerson() {
		return getType().equals(TYPE_PERSON);
	}

	/**
	 * Returns true if this node is a position (type SYST_POSITION).
	 */
	public boolean isPosition() {
		return getType().equals(TYPE_POSITION);
	}

	/**
	 * Get the list of id's of other organization units that are subordinates.
	 * <p>
	 * If no subordinates exist, the list will be empty.
	 * 
	 * @return list with 0:n Strings:<br>
	 *         [UUID_01,<br>
	 *         UUID_02,<br>
	 *         ...<br>
	 *         UUID_n]
	 */
	public List<String> getTransitionReferences() {
		// Both lists name subordinates. For example, ["A"] in DelegatesToReferences and ["B"] in
		// SuperiorOfReferences gives ["A", "B"]. If both are empty, this returns an empty list.
		List<String> referenceList = getListPropertyValue(ATTRIBUTE_NAME_DELEGATESTOREFERENCES);
		referenceList.addAll(getListPropertyValue(ATTRIBUTE_NAME_SUPERIOROFREFERENCES));
		return referenceList;
	}

}
