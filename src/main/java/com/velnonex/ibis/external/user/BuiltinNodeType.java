package com.velnonex.ibis.external.user;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for BuiltinNodeType.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * <p>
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
@XmlType(name = "BuiltinNodeType", namespace = "velnonex.com/ibis/external/base")
@XmlEnum
public enum BuiltinNodeType {

    /**
     * Business Object, Class / component
     * 
     */
    @XmlEnumValue("boClass")
    BO_CLASS("boClass"),

    /**
     * Partner or System
     * 
     */
    @XmlEnumValue("sdPartner")
    SD_PARTNER("sdPartner"),

    /**
     * velnonex Integration Server
     * 
     */
    @XmlEnumValue("sdVelnonexIS")
    SD_VELNONEX_IS("sdVelnonexIS"),

    /**
     * velnonex Repository Cache
     * 
     */
    @XmlEnumValue("sdVelnonexRC")
    SD_VELNONEX_RC("sdVelnonexRC"),

    /**
     * Shadow object for external system, always pending in communication cloud
     * 
     */
    @XmlEnumValue("sdExtSystem")
    SD_EXT_SYSTEM("sdExtSystem"),

    /**
     * Communication cloud between two partners
     * 
     */
    @XmlEnumValue("sdCommunicationCloud")
    SD_COMMUNICATION_CLOUD("sdCommunicationCloud"),

    /**
     * Firewall
     * 
     */
    @XmlEnumValue("sdFirewall")
    SD_FIREWALL("sdFirewall"),

    /**
     * User Task (User with nothing more)
     * 
     */
    @XmlEnumValue("sdUserTask")
    SD_USER_TASK("sdUserTask"),

    /**
     * Visual Rules Suite
     * 
     */
    @XmlEnumValue("sdVisualRulesSuite")
    SD_VISUAL_RULES_SUITE("sdVisualRulesSuite"),

    /**
     * Organisational Unit in a company
     * 
     */
    @XmlEnumValue("orgUnit")
    ORG_UNIT("orgUnit"),

    /**
     * Role in a company
     * 
     */
    @XmlEnumValue("orgRole")
    ORG_ROLE("orgRole"),

    /**
     * Top level Role
     * 
     */
    @XmlEnumValue("orgChiefRole")
    ORG_CHIEF_ROLE("orgChiefRole"),

    /**
     * Person in an Organisational Unit
     * 
     */
    @XmlEnumValue("orgPerson")
    ORG_PERSON("orgPerson"),

    /**
     * Substitute Person/Worker
     * 
     */
    @XmlEnumValue("orgSubstitutePerson")
    ORG_SUBSTITUTE_PERSON("orgSubstitutePerson"),

    /**
     * A label
     * 
     */
    @XmlEnumValue("label")
    LABEL("label"),

    /**
     * An embedded or nested comment
     * 
     */
    @XmlEnumValue("comment")
    COMMENT("comment"),

    /**
     * Image Shape
     * 
     */
    @XmlEnumValue("repositoryImage")
    REPOSITORY_IMAGE("repositoryImage"),

    /**
     * Start TaskWave
     * 
     */
    @XmlEnumValue("twProcess")
    TW_PROCESS("twProcess"),

    /**
     * Scope or other element like Assign, Copy, Invoke, etc
     * 
     */
    @XmlEnumValue("twScope")
    TW_SCOPE("twScope"),

    /**
     * Switch or While or Repeat
     * 
     */
    @XmlEnumValue("twSwitchLoop")
    TW_SWITCH_LOOP("twSwitchLoop"),

    /**
     * While
     * 
     */
    @XmlEnumValue("twWhileLoop")
    TW_WHILE_LOOP("twWhileLoop"),

    /**
     * Repeat
     * 
     */
    @XmlEnumValue("twRepeatUntilLoop")
    TW_REPEAT_UNTIL_LOOP("twRepeatUntilLoop"),

    /**
     * ForEach
     * 
     */
    @XmlEnumValue("twForEachLoop")
    TW_FOR_EACH_LOOP("twForEachLoop"),

    /**
     * If or IfElse or IfElseIf
     * 
     */
    @XmlEnumValue("twIf")
    TW_IF("twIf"),

    /**
     * Flow
     * 
     */
    @XmlEnumValue("twFlow")
    TW_FLOW("twFlow"),

    /**
     * Pick or OnMessage or OnAlarm
     * 
     */
    @XmlEnumValue("twPick")
    TW_PICK("twPick"),

    /**
     * Black Box End Container of Loops
     * 
     */
    @XmlEnumValue("twEndLoop")
    TW_END_LOOP("twEndLoop"),

    /**
     * Throw, Rethrow, Exit
     * 
     */
    @XmlEnumValue("twError")
    TW_ERROR("twError"),

    /**
     * Wait or Compensate or Validate
     * 
     */
    @XmlEnumValue("twStandBy")
    TW_STAND_BY("twStandBy"),

    /**
     * Partnermanagement
     * 
     */
    @XmlEnumValue("twPartnerManagement")
    TW_PARTNER_MANAGEMENT("twPartnerManagement"),

    /**
     * Transaction Scope
     * 
     */
    @XmlEnumValue("twTransactionScope")
    TW_TRANSACTION_SCOPE("twTransactionScope"),

    /**
     * BPD Start Event
     * 
     */
    @XmlEnumValue("bpdStartEvent")
    BPD_START_EVENT("bpdStartEvent"),

    /**
     * BPD Intermediate Event
     * 
     */
    @XmlEnumValue("bpdIntermediateEvent")
    BPD_INTERMEDIATE_EVENT("bpdIntermediateEvent"),

    /**
     * BPD Stop Event
     * 
     */
    @XmlEnumValue("bpdStopEvent")
    BPD_STOP_EVENT("bpdStopEvent"),

    /**
     * BPD Call Activity
     * 
     */
    @XmlEnumValue("bpdCallActivity")
    BPD_CALL_ACTIVITY("bpdCallActivity"),

    /**
     * BPD Task
     * 
     */
    @XmlEnumValue("bpdTask")
    BPD_TASK("bpdTask"),

    /**
     * BPD Sub Process
     * 
     */
    @XmlEnumValue("bpdSubProcess")
    BPD_SUB_PROCESS("bpdSubProcess"),

    /**
     * BPD Gateway
     * 
     */
    @XmlEnumValue("bpdGateway")
    BPD_GATEWAY("bpdGateway"),

    /**
     * BPD data object
     * 
     */
    @XmlEnumValue("bpdDataObject")
    BPD_DATA_OBJECT("bpdDataObject"),

    /**
     * BPD data store
     * 
     */
    @XmlEnumValue("bpdDataStore")
    BPD_DATA_STORE("bpdDataStore"),

    /**
     * BPD data input
     * 
     */
    @XmlEnumValue("bpdDataInput")
    BPD_DATA_INPUT("bpdDataInput"),

    /**
     * BPD data output
     * 
     */
    @XmlEnumValue("bpdDataOutput")
    BPD_DATA_OUTPUT("bpdDataOutput"),

    /**
     * BPD message
     * 
     */
    @XmlEnumValue("bpdMessage")
    BPD_MESSAGE("bpdMessage"),

    /**
     * Group (BPDM)
     * 
     */
    @XmlEnumValue("bpdGroup")
    BPD_GROUP("bpdGroup"),

    /**
     * Text Annotation (BPDM)
     * 
     */
    @XmlEnumValue("bpdTextAnnotation")
    BPD_TEXT_ANNOTATION("bpdTextAnnotation"),

    /**
     * Horizontal Pool with Lanes
     * 
     */
    @XmlEnumValue("bpdPoolHorizontal")
    BPD_POOL_HORIZONTAL("bpdPoolHorizontal"),

    /**
     * Vertical Pool with Lanes
     * 
     */
    @XmlEnumValue("bpdPoolVertical")
    BPD_POOL_VERTICAL("bpdPoolVertical"),

    /**
     * Collapsed Pool
     * 
     */
    @XmlEnumValue("bpdPoolBlackBox")
    BPD_POOL_BLACK_BOX("bpdPoolBlackBox"),

    /**
     * Lane (with black box pool)
     * 
     */
    @XmlEnumValue("bpdPoolLane")
    BPD_POOL_LANE("bpdPoolLane"),

    /**
     * Connecting messages
     * 
     */
    @XmlEnumValue("bpdCommunication")
    BPD_COMMUNICATION("bpdCommunication"),

    /**
     * SubConversation (as Connection Point)
     * 
     */
    @XmlEnumValue("bpdSubConversation")
    BPD_SUB_CONVERSATION("bpdSubConversation"),

    /**
     * Call Conversation (E.q. Call Activity)
     * 
     */
    @XmlEnumValue("bpdCallConversation")
    BPD_CALL_CONVERSATION("bpdCallConversation"),

    /**
     * BPD Choreography Task
     * 
     */
    @XmlEnumValue("bpdChoreographyTask")
    BPD_CHOREOGRAPHY_TASK("bpdChoreographyTask"),

    /**
     * BPD Choreography Sub Process
     * 
     */
    @XmlEnumValue("bpdChoreographySubProcess")
    BPD_CHOREOGRAPHY_SUB_PROCESS("bpdChoreographySubProcess"),

    /**
     * BPD Call Choreography Activity
     * 
     */
    @XmlEnumValue("bpdCallChoreographyActivity")
    BPD_CALL_CHOREOGRAPHY_ACTIVITY("bpdCallChoreographyActivity"),

    /**
     * Frame of a context nodes group or other components
     * 
     */
    @XmlEnumValue("smFrame")
    SM_FRAME("smFrame"),

    /**
     * A simple Application or e.g. Database
     * 
     */
    @XmlEnumValue("smApplication")
    SM_APPLICATION("smApplication"),

    /**
     * A simple User (means human) in a process
     * 
     */
    @XmlEnumValue("smUser")
    SM_USER("smUser"),

    /**
     * Simple component or object (e.g PDA)
     * 
     */
    @XmlEnumValue("smComponent")
    SM_COMPONENT("smComponent"),

    /**
     * Unknown or other area
     * 
     */
    @XmlEnumValue("smUnknownArea")
    SM_UNKNOWN_AREA("smUnknownArea"),

    /**
     * Problem- / To do-Shape
     * 
     */
    @XmlEnumValue("smProblem")
    SM_PROBLEM("smProblem"),

    /**
     * Group (context nodes)
     * 
     */
    @XmlEnumValue("smGroup")
    SM_GROUP("smGroup"),

    /**
     * Process Element for Process Guidance Modeling
     * 
     */
    @XmlEnumValue("pmProcess")
    PM_PROCESS("pmProcess"),

    /**
     * Process Group for Process Guidance Modeling
     * 
     */
    @XmlEnumValue("pmProcessGroup")
    PM_PROCESS_GROUP("pmProcessGroup"),

    /**
     * Basic Rounded Rectangle Element for Process Guidance Modeling
     * 
     */
    @XmlEnumValue("pmRoundRectangle")
    PM_ROUND_RECTANGLE("pmRoundRectangle"),

    /**
     * Arrow Down Element for Process Guidance Modeling
     * 
     */
    @XmlEnumValue("pmArrowDown")
    PM_ARROW_DOWN("pmArrowDown"),

    /**
     * Arrow Up Element for Process Guidance Modeling
     * 
     */
    @XmlEnumValue("pmArrowUp")
    PM_ARROW_UP("pmArrowUp"),

    /**
     * User for a Process Element inside Process Guidance Modeling
     * 
     */
    @XmlEnumValue("pmProcessUser")
    PM_PROCESS_USER("pmProcessUser");
    /**
     * Holds the exact schema string, such as "boClass". It differs from the constant name
     * BO_CLASS, so name() and valueOf cannot convert to or from the XML form; use value() and
     * fromValue() instead.
     */
    private final String value;

    BuiltinNodeType(String v) {
        value = v;
    }

    /**
     * Returns the schema string. For example, SD_VELNONEX_IS.value() gives "sdVelnonexIS" and
     * TW_FOR_EACH_LOOP.value() gives "twForEachLoop".
     */
    public String value() {
        return value;
    }

    /**
     * Maps a schema string back to its constant. The match is exact and case-sensitive, so
     * "BoClass" or " boClass" is rejected. There is no fallback constant for values outside the
     * list.
     */
    public static BuiltinNodeType fromValue(String v) {
        // Walks the 68 constants in declaration order, so a lookup costs up to 68 comparisons.
        // Every string is unique today. If a later constant reused a string, the earlier one would
        // always win.
        for (BuiltinNodeType c : BuiltinNodeType.values()) {
            // Comparison runs as constant-value.equals(v). A null argument therefore matches
            // nothing and causes no NullPointerException; it falls through to the exception below.
            if (c.value.equals(v)) {
                return c;
            }
        }
        // Thrown for unknown and for null input alike, with the rejected string as the message (so
        // "null" for null). Callers reading strings from outside the schema must catch it.
        throw new IllegalArgumentException(v);
    }

}
