package com.velnonex.ibis.server.utils.bonapart.model;

import org.dom4j.Element;

/**
 * Relation class which is used to model the 'sequence' between to object node instances in bonapart model.
 * <p>
 * Relation connect the elements of a process model to reflect the information flow or change of state in a workflow or process. When used in an
 * organigram they can visualize the subordination/superordination of persons (or positions).
 * <p>
 * <b>Relation types of interest:</b><br>
 * <ul>
 * <li><b>SYST_ASSOCIATION</b> – This relation type can be used in organigrams to show the subordination/superordination of persons (or positions)
 * to any organizational units.</li>
 * <li><b>SYST_SENDSINFO</b> – Used to create information transfer connections between activities, whether or not this defines some sequential
 * order.</li>
 * <li><b>SYST_READSFROM</b> – Used to create connections of the type "data object -> activity".</li>
 * <li><b>SYST_STORESTO</b> – Used to create connections of the type "activity -> data object", showing that an activity writes (or update) data
 * into a data object.</li>
 * <li><b>SYST_USESPHYSRESOURCE</b> – Used to create connections between an activity and physical resources onto which the activity is performed.</li>
 * <li><b>SYST_USESHUMANRESOURCE</b> – This relation is syntax compatible with the relation type SYST_USESPHYSRESOURCE. Both types can be used to
 * create connections between an activity and resources onto which the activity is performed. In BONAPART meaning SYST_USESHUMANRESOURCE
 * represents more clearly the intention to express users of an activity (i.e. available human resources).</li>
 * </ul>
 * <p>
 * XML-Element Name:
 * 
 * <pre>
 * &lt;bonapart:Relation&gt;
 * </pre>
 * 
 * Example:
 * 
 * <pre>
 * &lt;bonapart:Relation uuid="2df7b768-3aca-4878-942a-847497c71f28"
 * 		target-uuid="bd41f24a-d7d8-4ce9-9ca1-9f7c19a8427b"/&gt;
 * 		type="SYST_SENDSINFO"
 * 		source-uuid="857eb6c0-982f-473f-9f29-430df1b091b8"
 * </pre>
 */
public class BonapartRelation extends BaseBonapartModelNode {

	/**
	 * Unlike source-uuid, which BonapartModel.getTransitions queries directly, this attribute is
	 * read here.
	 */
	private static final String ATTRIBUTE_NAME_TARGETUUID = "target-uuid";

	private static final String TYPE_ASSOCITATION = "SYST_ASSOCIATION";
	private static final String TYPE_SENDSINFO = "SYST_SENDSINFO";
	private static final String TYPE_READSFROM = "SYST_READSFROM";
	private static final String TYPE_STORESTO = "SYST_STORESTO";
	private static final String TYPE_USEPHYSICALRESOURCE = "SYST_USESPHYSRESOURCE";
	private static final String TYPE_USEHUMANRESOURCE = "SYST_USESHUMANRESOURCE";

	/**
	 * Creates a new instance of the BonapartRelation.
	 * 
	 * @param relationElement the relation element
	 */
	public BonapartRelation(Element relationElement) {
		super(relationElement);
	}

	/**
	 * Get the id (UUID) of the transition target - the follower task of the transition.
	 * <p>
	 * attribute name: <code>target-uuid</code>
	 * 
	 * @return UUID of the target
	 */
	public String getTargetUUID() {
		// Returns "" when the attribute is missing, never null.
		return getElement().attributeValue(ATTRIBUTE_NAME_TARGETUUID, "");
	}

	/**
	 * Returns true if the type of this relation is 'Association' (type SYST_ASSOCIATION).
	 */
	public boolean isAssociation() {
		// Each check is an exact, case-sensitive match on the type value.
		return getType().equals(TYPE_ASSOCITATION);
	}

	/**
	 * Returns true if the type of this relation is 'SendsTo' (type SYST_SENDSINFO).
	 */
	public boolean isSendsTo() {
		return getType().equals(TYPE_SENDSINFO);
	}

	/**
	 * Returns true if the type of this relation is 'ReadFrom' (type SYST_READSFROM).
	 */
	public boolean isReadFrom() {
		return getType().equals(TYPE_READSFROM);
	}

	/**
	 * Returns true if the type of this relation is 'StoreIn' (type SYST_STORESTO).
	 */
	public boolean isStoreIn() {
		return getType().equals(TYPE_STORESTO);
	}

	/**
	 * Returns true if the type of this relation is 'UsePhysicalResource' (type SYST_USESPHYSRESOURCE).
	 */
	public boolean isUsePhysicalResource() {
		// Physical and human resource relations are kept as separate checks, so callers that treat
		// them alike must test both.
		return getType().equals(TYPE_USEPHYSICALRESOURCE);
	}

	/**
	 * Returns true if the type of this relation is 'UseHumanResources' (type SYST_USESHUMANRESOURCE).
	 */
	public boolean isUseHumanResources() {
		return getType().equals(TYPE_USEHUMANRESOURCE);
	}

}
