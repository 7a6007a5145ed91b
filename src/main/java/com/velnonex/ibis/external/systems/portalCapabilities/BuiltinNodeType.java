/*
 * Maps a fixed set of node-kind tokens to Java constants for XML binding. The tokens fall into
 * prefix families: a data class, service deployment, organisational, special, teamwork, BPMN, sm
 * and pm kinds. JAXB reads and writes the @XmlEnumValue string of each constant, while value() and
 * fromValue give the same mapping to ordinary code. Constants appear in schema order, which is
 * also the order fromValue searches. Adding a kind needs a constant, its annotation and its
 * constructor string, all spelled identically.
 */
package com.velnonex.ibis.external.systems.portalCapabilities;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for BuiltinNodeType.
 * 
 * <p>
 * The following schema fragment specifies the expected content contained within this class.
 * <p>
 * 
 * <pre>
 * &lt;simpleType name="BuiltinNodeType">
 *   &lt;restriction base="{http://www.w3.org/2001/XMLSchema}token">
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

    /**
     * a data node representing an object class
     * 
     */
    @XmlEnumValue("boClass")
    BO_CLASS("boClass"),

    /**
     * a service deployment node representing a partner (webservice)
     * 
     */
    @XmlEnumValue("sdPartner")
    SD_PARTNER("sdPartner"),

    /**
     * a service deployment node representing the velnonex IS service
     * 
     */
    @XmlEnumValue("sdVelnonexIS")
    SD_VELNONEX_IS("sdVelnonexIS"),

    /**
     * a service deployment node representing the velnonex RC service
     * 
     */
    @XmlEnumValue("sdVelnonexRC")
    SD_VELNONEX_RC("sdVelnonexRC"),

    /**
     * a service deployment node representing an external system
     * 
     */
    @XmlEnumValue("sdExtSystem")
    SD_EXT_SYSTEM("sdExtSystem"),

    /**
     * a service deployment node representing a communication cloud
     * 
     */
    @XmlEnumValue("sdCommunicationCloud")
    SD_COMMUNICATION_CLOUD("sdCommunicationCloud"),

    /**
     * a service deployment node representing a firewall
     * 
     */
    @XmlEnumValue("sdFirewall")
    SD_FIREWALL("sdFirewall"),

    /**
     * a service deployment node representing a user task
     * 
     */
    @XmlEnumValue("sdUserTask")
    SD_USER_TASK("sdUserTask"),

    /**
     * a service deployment node representing a visual rules suite
     * 
     */
    @XmlEnumValue("sdVisualRulesSuite")
    SD_VISUAL_RULES_SUITE("sdVisualRulesSuite"),

    /**
     * an organizational node representing an unit
     * 
     */
    @XmlEnumValue("orgUnit")
    ORG_UNIT("orgUnit"),

    /**
     * an organizational node representing a role
     * 
     */
    @XmlEnumValue("orgRole")
    ORG_ROLE("orgRole"),

    /**
     * an organizational node representing a chief role
     * 
     */
    @XmlEnumValue("orgChiefRole")
    ORG_CHIEF_ROLE("orgChiefRole"),

    /**
     * an organizational node representing a person
     * 
     */
    @XmlEnumValue("orgPerson")
    ORG_PERSON("orgPerson"),

    /**
     * an organizational node representing a substitute person
     * 
     */
    @XmlEnumValue("orgSubstitutePerson")
    ORG_SUBSTITUTE_PERSON("orgSubstitutePerson"),

    /**
     * a special node representing a label
     * 
     */
    @XmlEnumValue("label")
    LABEL("label"),

    /**
     * a special node representing a comment
     * 
     */
    @XmlEnumValue("comment")
    COMMENT("comment"),

    /**
     * a special node representing an image
     * 
     */
    @XmlEnumValue("repositoryImage")
    REPOSITORY_IMAGE("repositoryImage"),

    /**
     * a teamwork node representing a process
     * 
     */
    @XmlEnumValue("twProcess")
    TW_PROCESS("twProcess"),

    /**
     * a teamwork node representing a scope
     * 
     */
    @XmlEnumValue("twScope")
    TW_SCOPE("twScope"),

    /**
     * a teamwork node representing a switch loop
     * 
     */
    @XmlEnumValue("twSwitchLoop")
    TW_SWITCH_LOOP("twSwitchLoop"),

    /**
     * a teamwork node representing a while loop
     * 
     */
    @XmlEnumValue("twWhileLoop")
    TW_WHILE_LOOP("twWhileLoop"),

    /**
     * a teamwork node representing a repeat-until loop
     * 
     */
    @XmlEnumValue("twRepeatUntilLoop")
    TW_REPEAT_UNTIL_LOOP("twRepeatUntilLoop"),

    /**
     * a teamwork node representing a for-each loop
     * 
     */
    @XmlEnumValue("twForEachLoop")
    TW_FOR_EACH_LOOP("twForEachLoop"),

    /**
     * a teamwork node representing an if block
     * 
     */
    @XmlEnumValue("twIf")
    TW_IF("twIf"),

    /**
     * a teamwork node representing a flow block
     * 
     */
    @XmlEnumValue("twFlow")
    TW_FLOW("twFlow"),

    /**
     * a teamwork node representing a pick block
     * 
     */
    @XmlEnumValue("twPick")
    TW_PICK("twPick"),

    /**
     * a teamwork node representing an end loop activity
     * 
     */
    @XmlEnumValue("twEndLoop")
    TW_END_LOOP("twEndLoop"),

    /**
     * a teamwork node representing an error activity
     * 
     */
    @XmlEnumValue("twError")
    TW_ERROR("twError"),

    /**
     * a teamwork node representing a stand-by activity
     * 
     */
    @XmlEnumValue("twStandBy")
    TW_STAND_BY("twStandBy"),

    /**
     * a teamwork node representing a partner management activity
     * 
     */
    @XmlEnumValue("twPartnerManagement")
    TW_PARTNER_MANAGEMENT("twPartnerManagement"),

    /**
     * a teamwork node representing a transaction scope
     * 
     */
    @XmlEnumValue("twTransactionScope")
    TW_TRANSACTION_SCOPE("twTransactionScope"),

    /**
     * a BPMN node representing a start event
     * 
     */
    @XmlEnumValue("bpdStartEvent")
    BPD_START_EVENT("bpdStartEvent"),

    /**
     * a BPMN node representing an intermediate event
     * 
     */
    @XmlEnumValue("bpdIntermediateEvent")
    BPD_INTERMEDIATE_EVENT("bpdIntermediateEvent"),

    /**
     * a BPMN node representing a stop event
     * 
     */
    @XmlEnumValue("bpdStopEvent")
    BPD_STOP_EVENT("bpdStopEvent"),

    /**
     * a BPMN node representing a call activity
     * 
     */
    @XmlEnumValue("bpdCallActivity")
    BPD_CALL_ACTIVITY("bpdCallActivity"),

    /**
     * a BPMN node representing a task activity
     * 
     */
    @XmlEnumValue("bpdTask")
    BPD_TASK("bpdTask"),

    /**
     * a BPMN node representing a subprocess
     * 
     */
    @XmlEnumValue("bpdSubProcess")
    BPD_SUB_PROCESS("bpdSubProcess"),

    /**
     * a BPMN node representing a gateway
     * 
     */
    @XmlEnumValue("bpdGateway")
    BPD_GATEWAY("bpdGateway"),

    /**
     * a BPMN node representing a data object
     * 
     */
    @XmlEnumValue("bpdDataObject")
    BPD_DATA_OBJECT("bpdDataObject"),

    /**
     * a BPMN node representing a data store
     * 
     */
    @XmlEnumValue("bpdDataStore")
    BPD_DATA_STORE("bpdDataStore"),

    /**
     * a BPMN node representing an data input
     * 
     */
    @XmlEnumValue("bpdDataInput")
    BPD_DATA_INPUT("bpdDataInput"),

    /**
     * a BPMN node representing an data output
     * 
     */
    @XmlEnumValue("bpdDataOutput")
    BPD_DATA_OUTPUT("bpdDataOutput"),

    /**
     * a BPMN node representing a message
     * 
     */
    @XmlEnumValue("bpdMessage")
    BPD_MESSAGE("bpdMessage"),

    /**
     * a BPMN (grouping) node representing a group
     * 
     */
    @XmlEnumValue("bpdGroup")
    BPD_GROUP("bpdGroup"),

    /**
     * a BPMN node representing a text annotation
     * 
     */
    @XmlEnumValue("bpdTextAnnotation")
    BPD_TEXT_ANNOTATION("bpdTextAnnotation"),

    /**
     * a BPMN (grouping) node representing a horizontal pool
     */
    @XmlEnumValue("bpdPoolHorizontal")
    BPD_POOL_HORIZONTAL("bpdPoolHorizontal"),

    /**
     * a BPMN (grouping) node representing a vertical pool
     * 
     */
    @XmlEnumValue("bpdPoolVertical")
    BPD_POOL_VERTICAL("bpdPoolVertical"),

    /**
     * a BPMN (grouping) node representing a blackbox pool
     * 
     */
    @XmlEnumValue("bpdPoolBlackBox")
    BPD_POOL_BLACK_BOX("bpdPoolBlackBox"),

    /**
     * a BPMN (grouping) node representing a lane
     * 
     */
    @XmlEnumValue("bpdPoolLane")
    BPD_POOL_LANE("bpdPoolLane"),

    /**
     * a BPMN node representing an communication node
     * 
     */
    @XmlEnumValue("bpdCommunication")
    BPD_COMMUNICATION("bpdCommunication"),

    /**
     * a BPMN node representing a sub conversation node
     * 
     */
    @XmlEnumValue("bpdSubConversation")
    BPD_SUB_CONVERSATION("bpdSubConversation"),

    /**
     * a BPMN node representing a call conversation node
     * 
     */
    @XmlEnumValue("bpdCallConversation")
    BPD_CALL_CONVERSATION("bpdCallConversation"),

    /**
     * a BPMN node representing a choreography task node
     * 
     */
    @XmlEnumValue("bpdChoreographyTask")
    BPD_CHOREOGRAPHY_TASK("bpdChoreographyTask"),

    /**
     * a BPMN node representing a choreography sub process node
     * 
     */
    @XmlEnumValue("bpdChoreographySubProcess")
    BPD_CHOREOGRAPHY_SUB_PROCESS("bpdChoreographySubProcess"),

    /**
     * a BPMN node representing a choreography call activity node
     * 
     */
    @XmlEnumValue("bpdCallChoreographyActivity")
    BPD_CALL_CHOREOGRAPHY_ACTIVITY("bpdCallChoreographyActivity"),

    /**
     * a node representing a frame
     * 
     */
    @XmlEnumValue("smFrame")
    SM_FRAME("smFrame"),

    /**
     * a node representing an application
     * 
     */
    @XmlEnumValue("smApplication")
    SM_APPLICATION("smApplication"),

    /**
     * a node representing a user
     * 
     */
    @XmlEnumValue("smUser")
    SM_USER("smUser"),

    /**
     * a node representing a component
     * 
     */
    @XmlEnumValue("smComponent")
    SM_COMPONENT("smComponent"),

    /**
     * a node representing an unknown area
     * 
     */
    @XmlEnumValue("smUnknownArea")
    SM_UNKNOWN_AREA("smUnknownArea"),

    /**
     * a node representing a problem
     * 
     */
    @XmlEnumValue("smProblem")
    SM_PROBLEM("smProblem"),

    /**
     * a special node representing a generic group
     * 
     */
    @XmlEnumValue("smGroup")
    SM_GROUP("smGroup"),

    /**
     * a node representing a process
     * 
     */
    @XmlEnumValue("pmProcess")
    PM_PROCESS("pmProcess"),

    /**
     * a node representing a process group
     * 
     */
    @XmlEnumValue("pmProcessGroup")
    PM_PROCESS_GROUP("pmProcessGroup"),

    /**
     * a node drawn as a round rectangle
     * 
     */
    @XmlEnumValue("pmRoundRectangle")
    PM_ROUND_RECTANGLE("pmRoundRectangle"),

    /**
     * a node drawn as a downward arrow
     * 
     */
    @XmlEnumValue("pmArrowDown")
    PM_ARROW_DOWN("pmArrowDown"),

    /**
     * a node drawn as an upward arrow
     * 
     */
    @XmlEnumValue("pmArrowUp")
    PM_ARROW_UP("pmArrowUp"),

    /**
     * a node representing a process user
     * 
     */
    @XmlEnumValue("pmProcessUser")
    PM_PROCESS_USER("pmProcessUser");
    /**
     * Holds the exact schema token, set once per constant when the enum class initialises. It
     * differs from name(), for example BPD_POOL_LANE against "bpdPoolLane". Code that stores or
     * compares tokens must therefore use value(), not name() or toString().
     */
    private final String value;

    BuiltinNodeType(String v) {
        // The token is stored without any check, and nothing enforces uniqueness. If two constants
        // shared a token, fromValue would always return the one declared first.
        value = v;
    }

    /**
     * Inverse of fromValue: while tokens are unique, fromValue(x.value()) returns x for every
     * constant.
     */
    public String value() {
        return value;
    }

    /**
     * Reverse lookup with an exact, case-sensitive match. For example, "sdFirewall" is compared
     * against boClass, sdPartner, sdVelnonexIS, sdVelnonexRC, sdExtSystem and
     * sdCommunicationCloud, and then returns SD_FIREWALL on the seventh comparison.
     */
    public static BuiltinNodeType fromValue(String v) {
        // Walks the constants in declaration order with no cached map. The cost grows with the
        // enum, reaching 68 comparisons for pmProcessUser, the last constant.
        for (BuiltinNodeType c : BuiltinNodeType.values()) {
            // The receiver is the constant's own non-null token, so a null argument simply never
            // matches instead of throwing here. Differing case or surrounding spaces, such as
            // "TWIF" or " twIf", also miss.
            if (c.value.equals(v)) {
                // Returns the first match, which cannot be ambiguous as long as tokens stay
                // unique.
                return c;
            }
        }
        // Reached only after every constant has failed to match. The message is the rejected
        // input, which is null when the argument was null. The exception is unchecked, so callers
        // that want lenient parsing must catch it themselves.
        throw new IllegalArgumentException(v);
    }

}
