package com.velnonex.ibis.external.base;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for BuiltinNodeType.
 * 
 * <p>
 * The following schema fragment specifies the expected content contained within
 * this class.
 * <p>
 * 
 * <pre>
 * &lt;simpleType name="BuiltinNodeType">
 *   &lt;restriction base="{http://www.w3.org/2001/XMLSchema}string">
 *     &lt;enumeration value="boClass"/>
 *     &lt;enumeration value="sdPartner"/>
 *     &lt;enumeration value="sdVelnonexIS"/>
 *     &lt;enumeration value="sdVelnonexRC"/>
 *     &lt;enumeration value="sdExtSystem"/>
 *     &lt;enumeration value="sdCommunicationCloud"/>
 *     &lt;enumeration value="sdFirewall"/>
 *     &lt;enumeration value="sdUserTask"/>
 *     &lt;enumeration value="sdVisualRulesSuite"/>
 *     &lt;enumeration value="orgUnit"/>
 *     &lt;enumeration value="orgRole"/>
 *     &lt;enumeration value="orgChiefRole"/>
 *     &lt;enumeration value="orgPerson"/>
 *     &lt;enumeration value="orgSubstitutePerson"/>
 *     &lt;enumeration value="label"/>
 *     &lt;enumeration value="comment"/>
 *     &lt;enumeration value="repositoryImage"/>
 *     &lt;enumeration value="twProcess"/>
 *     &lt;enumeration value="twScope"/>
 *     &lt;enumeration value="twSwitchLoop"/>
 *     &lt;enumeration value="twWhileLoop"/>
 *     &lt;enumeration value="twRepeatUntilLoop"/>
 *     &lt;enumeration value="twForEachLoop"/>
 *     &lt;enumeration value="twIf"/>
 *     &lt;enumeration value="twFlow"/>
 *     &lt;enumeration value="twPick"/>
 *     &lt;enumeration value="twEndLoop"/>
 *     &lt;enumeration value="twError"/>
 *     &lt;enumeration value="twStandBy"/>
 *     &lt;enumeration value="twPartnerManagement"/>
 *     &lt;enumeration value="twTransactionScope"/>
 *     &lt;enumeration value="bpdStartEvent"/>
 *     &lt;enumeration value="bpdIntermediateEvent"/>
 *     &lt;enumeration value="bpdStopEvent"/>
 *     &lt;enumeration value="bpdCallActivity"/>
 *     &lt;enumeration value="bpdTask"/>
 *     &lt;enumeration value="bpdSubProcess"/>
 *     &lt;enumeration value="bpdGateway"/>
 *     &lt;enumeration value="bpdDataObject"/>
 *     &lt;enumeration value="bpdDataStore"/>
 *     &lt;enumeration value="bpdDataInput"/>
 *     &lt;enumeration value="bpdDataOutput"/>
 *     &lt;enumeration value="bpdMessage"/>
 *     &lt;enumeration value="bpdGroup"/>
 *     &lt;enumeration value="bpdTextAnnotation"/>
 *     &lt;enumeration value="bpdPoolHorizontal"/>
 *     &lt;enumeration value="bpdPoolVertical"/>
 *     &lt;enumeration value="bpdPoolBlackBox"/>
 *     &lt;enumeration value="bpdPoolLane"/>
 *     &lt;enumeration value="bpdCommunication"/>
 *     &lt;enumeration value="bpdSubConversation"/>
 *     &lt;enumeration value="bpdCallConversation"/>
 *     &lt;enumeration value="bpdChoreographyTask"/>
 *     &lt;enumeration value="bpdChoreographySubProcess"/>
 *     &lt;enumeration value="bpdCallChoreographyActivity"/>
 *     &lt;enumeration value="smFrame"/>
 *     &lt;enumeration value="smApplication"/>
 *     &lt;enumeration value="smUser"/>
 *     &lt;enumeration value="smComponent"/>
 *     &lt;enumeration value="smUnknownArea"/>
 *     &lt;enumeration value="smProblem"/>
 *     &lt;enumeration value="smGroup"/>
 *     &lt;enumeration value="pmProcess"/>
 *     &lt;enumeration value="pmProcessGroup"/>
 *     &lt;enumeration value="pmRoundRectangle"/>
 *     &lt;enumeration value="pmArrowDown"/>
 *     &lt;enumeration value="pmArrowUp"/>
 *     &lt;enumeration value="pmProcessUser"/>
 *   &lt;/restriction>
 * &lt;/simpleType>
 * </pre>
 * 
 */
@XmlType(name = "BuiltinNodeType")
@XmlEnum
public enum BuiltinNodeType {

	@XmlEnumValue("boClass")
	BO_CLASS("boClass"), @XmlEnumValue("sdPartner")
	SD_PARTNER("sdPartner"), @XmlEnumValue("sdVelnonexIS")
	SD_VELNONEX_IS("sdVelnonexIS"), @XmlEnumValue("sdVelnonexRC")
	SD_VELNONEX_RC("sdVelnonexRC"), @XmlEnumValue("sdExtSystem")
	SD_EXT_SYSTEM("sdExtSystem"), @XmlEnumValue("sdCommunicationCloud")
	SD_COMMUNICATION_CLOUD("sdCommunicationCloud"), @XmlEnumValue("sdFirewall")
	SD_FIREWALL("sdFirewall"), @XmlEnumValue("sdUserTask")
	SD_USER_TASK("sdUserTask"), @XmlEnumValue("sdVisualRulesSuite")
	SD_VISUAL_RULES_SUITE("sdVisualRulesSuite"), @XmlEnumValue("orgUnit")
	ORG_UNIT("orgUnit"), @XmlEnumValue("orgRole")
	ORG_ROLE("orgRole"), @XmlEnumValue("orgChiefRole")
	ORG_CHIEF_ROLE("orgChiefRole"), @XmlEnumValue("orgPerson")
	ORG_PERSON("orgPerson"), @XmlEnumValue("orgSubstitutePerson")
	ORG_SUBSTITUTE_PERSON("orgSubstitutePerson"), @XmlEnumValue("label")
	LABEL("label"), @XmlEnumValue("comment")
	COMMENT("comment"), @XmlEnumValue("repositoryImage")
	REPOSITORY_IMAGE("repositoryImage"), @XmlEnumValue("twProcess")
	TW_PROCESS("twProcess"), @XmlEnumValue("twScope")
	TW_SCOPE("twScope"), @XmlEnumValue("twSwitchLoop")
	TW_SWITCH_LOOP("twSwitchLoop"), @XmlEnumValue("twWhileLoop")
	TW_WHILE_LOOP("twWhileLoop"), @XmlEnumValue("twRepeatUntilLoop")
	TW_REPEAT_UNTIL_LOOP("twRepeatUntilLoop"), @XmlEnumValue("twForEachLoop")
	TW_FOR_EACH_LOOP("twForEachLoop"), @XmlEnumValue("twIf")
	TW_IF("twIf"), @XmlEnumValue("twFlow")
	TW_FLOW("twFlow"), @XmlEnumValue("twPick")
	TW_PICK("twPick"), @XmlEnumValue("twEndLoop")
	TW_END_LOOP("twEndLoop"), @XmlEnumValue("twError")
	TW_ERROR("twError"), @XmlEnumValue("twStandBy")
	TW_STAND_BY("twStandBy"), @XmlEnumValue("twPartnerManagement")
	TW_PARTNER_MANAGEMENT("twPartnerManagement"), @XmlEnumValue("twTransactionScope")
	TW_TRANSACTION_SCOPE("twTransactionScope"), @XmlEnumValue("bpdStartEvent")
	BPD_START_EVENT("bpdStartEvent"), @XmlEnumValue("bpdIntermediateEvent")
	BPD_INTERMEDIATE_EVENT("bpdIntermediateEvent"), @XmlEnumValue("bpdStopEvent")
	BPD_STOP_EVENT("bpdStopEvent"), @XmlEnumValue("bpdCallActivity")
	BPD_CALL_ACTIVITY("bpdCallActivity"), @XmlEnumValue("bpdTask")
	BPD_TASK("bpdTask"), @XmlEnumValue("bpdSubProcess")
	BPD_SUB_PROCESS("bpdSubProcess"), @XmlEnumValue("bpdGateway")
	BPD_GATEWAY("bpdGateway"), @XmlEnumValue("bpdDataObject")
	BPD_DATA_OBJECT("bpdDataObject"), @XmlEnumValue("bpdDataStore")
	BPD_DATA_STORE("bpdDataStore"), @XmlEnumValue("bpdDataInput")
	BPD_DATA_INPUT("bpdDataInput"), @XmlEnumValue("bpdDataOutput")
	BPD_DATA_OUTPUT("bpdDataOutput"), @XmlEnumValue("bpdMessage")
	BPD_MESSAGE("bpdMessage"), @XmlEnumValue("bpdGroup")
	BPD_GROUP("bpdGroup"), @XmlEnumValue("bpdTextAnnotation")
	BPD_TEXT_ANNOTATION("bpdTextAnnotation"), @XmlEnumValue("bpdPoolHorizontal")
	BPD_POOL_HORIZONTAL("bpdPoolHorizontal"), @XmlEnumValue("bpdPoolVertical")
	BPD_POOL_VERTICAL("bpdPoolVertical"), @XmlEnumValue("bpdPoolBlackBox")
	BPD_POOL_BLACK_BOX("bpdPoolBlackBox"), @XmlEnumValue("bpdPoolLane")
	BPD_POOL_LANE("bpdPoolLane"), @XmlEnumValue("bpdCommunication")
	BPD_COMMUNICATION("bpdCommunication"), @XmlEnumValue("bpdSubConversation")
	BPD_SUB_CONVERSATION("bpdSubConversation"), @XmlEnumValue("bpdCallConversation")
	BPD_CALL_CONVERSATION("bpdCallConversation"), @XmlEnumValue("bpdChoreographyTask")
	BPD_CHOREOGRAPHY_TASK("bpdChoreographyTask"), @XmlEnumValue("bpdChoreographySubProcess")
	BPD_CHOREOGRAPHY_SUB_PROCESS("bpdChoreographySubProcess"), @XmlEnumValue("bpdCallChoreographyActivity")
	BPD_CALL_CHOREOGRAPHY_ACTIVITY("bpdCallChoreographyActivity"), @XmlEnumValue("smFrame")
	SM_FRAME("smFrame"), @XmlEnumValue("smApplication")
	SM_APPLICATION("smApplication"), @XmlEnumValue("smUser")
	SM_USER("smUser"), @XmlEnumValue("smComponent")
	SM_COMPONENT("smComponent"), @XmlEnumValue("smUnknownArea")
	SM_UNKNOWN_AREA("smUnknownArea"), @XmlEnumValue("smProblem")
	SM_PROBLEM("smProblem"), @XmlEnumValue("smGroup")
	SM_GROUP("smGroup"), @XmlEnumValue("pmProcess")
	PM_PROCESS("pmProcess"), @XmlEnumValue("pmProcessGroup")
	PM_PROCESS_GROUP("pmProcessGroup"), @XmlEnumValue("pmRoundRectangle")
	PM_ROUND_RECTANGLE("pmRoundRectangle"), @XmlEnumValue("pmArrowDown")
	PM_ARROW_DOWN("pmArrowDown"), @XmlEnumValue("pmArrowUp")
	PM_ARROW_UP("pmArrowUp"), @XmlEnumValue("pmProcessUser")
	PM_PROCESS_USER("pmProcessUser");

	/**
	 * This is the schema enumeration string, as distinct from name(); for example, BPD_TASK has
	 * value "bpdTask".
	 */
	private final String value;

	BuiltinNodeType(String v) {
		value = v;
	}

	/**
	 * Returns the XML form. Use this, not name() or toString(), when writing the string the schema
	 * expects.
	 */
	public String value() {
		return value;
	}

	/**
	 * Linear scan with an exact, case-sensitive match on the XML string. fromValue("bpdTask")
	 * returns BPD_TASK, but fromValue("BPD_TASK") and fromValue("BpdTask") both throw. A null
	 * argument never matches, so it also ends in the exception below, with the message "null".
	 */
	public static BuiltinNodeType fromValue(String v) {
		for (BuiltinNodeType c : BuiltinNodeType.values()) {
			if (c.value.equals(v)) {
				return c;
			}
		}
		// The message is only the rejected input, with no list of accepted values.
		throw new IllegalArgumentException(v);
	}

}
