/*
 * Maps each XML token of the BuiltinNodeType schema type to an enum constant, so JAXB reads and
 * writes these node kinds as camel-case strings rather than constant names. Each constant carries
 * its token twice: in @XmlEnumValue, which JAXB uses for XML, and in the value field, which
 * value() returns and fromValue() searches. value() and fromValue() are inverses of each other
 * only while every annotation string and constructor argument stay identical, as they are in every
 * entry here.
 */
package com.velnonex.ibis.external.userGroup;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "BuiltinNodeType")
@XmlEnum
public enum BuiltinNodeType {

    /**
     * The annotation string and the constructor argument must be spelled the same; if they drifted
     * apart, fromValue() would reject the very token JAXB writes for this constant.
     */
    @XmlEnumValue("boClass")
    BO_CLASS("boClass"),
    @XmlEnumValue("sdPartner")
    SD_PARTNER("sdPartner"),
    @XmlEnumValue("sdVelnonexIS")
    SD_VELNONEX_IS("sdVelnonexIS"),
    @XmlEnumValue("sdVelnonexRC")
    SD_VELNONEX_RC("sdVelnonexRC"),
    @XmlEnumValue("sdExtSystem")
    SD_EXT_SYSTEM("sdExtSystem"),
    @XmlEnumValue("sdCommunicationCloud")
    SD_COMMUNICATION_CLOUD("sdCommunicationCloud"),
    @XmlEnumValue("sdFirewall")
    SD_FIREWALL("sdFirewall"),
    @XmlEnumValue("sdUserTask")
    SD_USER_TASK("sdUserTask"),
    @XmlEnumValue("sdVisualRulesSuite")
    SD_VISUAL_RULES_SUITE("sdVisualRulesSuite"),
    @XmlEnumValue("orgUnit")
    ORG_UNIT("orgUnit"),
    @XmlEnumValue("orgRole")
    ORG_ROLE("orgRole"),
    @XmlEnumValue("orgChiefRole")
    ORG_CHIEF_ROLE("orgChiefRole"),
    @XmlEnumValue("orgPerson")
    ORG_PERSON("orgPerson"),
    @XmlEnumValue("orgSubstitutePerson")
    ORG_SUBSTITUTE_PERSON("orgSubstitutePerson"),
    @XmlEnumValue("label")
    LABEL("label"),
    @XmlEnumValue("comment")
    COMMENT("comment"),
    @XmlEnumValue("repositoryImage")
    REPOSITORY_IMAGE("repositoryImage"),
    @XmlEnumValue("twProcess")
    TW_PROCESS("twProcess"),
    @XmlEnumValue("twScope")
    TW_SCOPE("twScope"),
    @XmlEnumValue("twSwitchLoop")
    TW_SWITCH_LOOP("twSwitchLoop"),
    @XmlEnumValue("twWhileLoop")
    TW_WHILE_LOOP("twWhileLoop"),
    @XmlEnumValue("twRepeatUntilLoop")
    TW_REPEAT_UNTIL_LOOP("twRepeatUntilLoop"),
    @XmlEnumValue("twForEachLoop")
    TW_FOR_EACH_LOOP("twForEachLoop"),
    @XmlEnumValue("twIf")
    TW_IF("twIf"),
    @XmlEnumValue("twFlow")
    TW_FLOW("twFlow"),
    @XmlEnumValue("twPick")
    TW_PICK("twPick"),
    @XmlEnumValue("twEndLoop")
    TW_END_LOOP("twEndLoop"),
    @XmlEnumValue("twError")
    TW_ERROR("twError"),
    @XmlEnumValue("twStandBy")
    TW_STAND_BY("twStandBy"),
    @XmlEnumValue("twPartnerManagement")
    TW_PARTNER_MANAGEMENT("twPartnerManagement"),
    @XmlEnumValue("twTransactionScope")
    TW_TRANSACTION_SCOPE("twTransactionScope"),
    @XmlEnumValue("bpdStartEvent")
    BPD_START_EVENT("bpdStartEvent"),
    @XmlEnumValue("bpdIntermediateEvent")
    BPD_INTERMEDIATE_EVENT("bpdIntermediateEvent"),
    @XmlEnumValue("bpdStopEvent")
    BPD_STOP_EVENT("bpdStopEvent"),
    @XmlEnumValue("bpdCallActivity")
    BPD_CALL_ACTIVITY("bpdCallActivity"),
    @XmlEnumValue("bpdTask")
    BPD_TASK("bpdTask"),
    @XmlEnumValue("bpdSubProcess")
    BPD_SUB_PROCESS("bpdSubProcess"),
    @XmlEnumValue("bpdGateway")
    BPD_GATEWAY("bpdGateway"),
    @XmlEnumValue("bpdDataObject")
    BPD_DATA_OBJECT("bpdDataObject"),
    @XmlEnumValue("bpdDataStore")
    BPD_DATA_STORE("bpdDataStore"),
    @XmlEnumValue("bpdDataInput")
    BPD_DATA_INPUT("bpdDataInput"),
    @XmlEnumValue("bpdDataOutput")
    BPD_DATA_OUTPUT("bpdDataOutput"),
    @XmlEnumValue("bpdMessage")
    BPD_MESSAGE("bpdMessage"),
    @XmlEnumValue("bpdGroup")
    BPD_GROUP("bpdGroup"),
    @XmlEnumValue("bpdTextAnnotation")
    BPD_TEXT_ANNOTATION("bpdTextAnnotation"),
    @XmlEnumValue("bpdPoolHorizontal")
    BPD_POOL_HORIZONTAL("bpdPoolHorizontal"),
    @XmlEnumValue("bpdPoolVertical")
    BPD_POOL_VERTICAL("bpdPoolVertical"),
    @XmlEnumValue("bpdPoolBlackBox")
    BPD_POOL_BLACK_BOX("bpdPoolBlackBox"),
    @XmlEnumValue("bpdPoolLane")
    BPD_POOL_LANE("bpdPoolLane"),
    @XmlEnumValue("bpdCommunication")
    BPD_COMMUNICATION("bpdCommunication"),
    @XmlEnumValue("bpdSubConversation")
    BPD_SUB_CONVERSATION("bpdSubConversation"),
    @XmlEnumValue("bpdCallConversation")
    BPD_CALL_CONVERSATION("bpdCallConversation"),
    @XmlEnumValue("bpdChoreographyTask")
    BPD_CHOREOGRAPHY_TASK("bpdChoreographyTask"),
    @XmlEnumValue("bpdChoreographySubProcess")
    BPD_CHOREOGRAPHY_SUB_PROCESS("bpdChoreographySubProcess"),
    @XmlEnumValue("bpdCallChoreographyActivity")
    BPD_CALL_CHOREOGRAPHY_ACTIVITY("bpdCallChoreographyActivity"),
    @XmlEnumValue("smFrame")
    SM_FRAME("smFrame"),
    @XmlEnumValue("smApplication")
    SM_APPLICATION("smApplication"),
    @XmlEnumValue("smUser")
    SM_USER("smUser"),
    @XmlEnumValue("smComponent")
    SM_COMPONENT("smComponent"),
    @XmlEnumValue("smUnknownArea")
    SM_UNKNOWN_AREA("smUnknownArea"),
    @XmlEnumValue("smProblem")
    SM_PROBLEM("smProblem"),
    @XmlEnumValue("smGroup")
    SM_GROUP("smGroup"),
    @XmlEnumValue("pmProcess")
    PM_PROCESS("pmProcess"),
    @XmlEnumValue("pmProcessGroup")
    PM_PROCESS_GROUP("pmProcessGroup"),
    @XmlEnumValue("pmRoundRectangle")
    PM_ROUND_RECTANGLE("pmRoundRectangle"),
    @XmlEnumValue("pmArrowDown")
    PM_ARROW_DOWN("pmArrowDown"),
    @XmlEnumValue("pmArrowUp")
    PM_ARROW_UP("pmArrowUp"),
    @XmlEnumValue("pmProcessUser")
    PM_PROCESS_USER("pmProcessUser");
    /**
     * Token set once by the constructor and never changed; it is what value() returns and what
     * fromValue() compares against.
     */
    private final String value;

    BuiltinNodeType(String v) {
        value = v;
    }

    /**
     * Returns the XML token, not the Java name: BO_CLASS.value() gives "boClass", whereas name()
     * would give "BO_CLASS".
     */
    public String value() {
        return value;
    }

    /**
     * Walks the constants in declaration order and compares each token to v with case-sensitive
     * equals, so fromValue("twIf") returns TW_IF while "TwIf" or "TW_IF" match nothing. Each call
     * costs up to one comparison per constant, with no lookup map.
     */
    public static BuiltinNodeType fromValue(String v) {
        for (BuiltinNodeType c: BuiltinNodeType.values()) {
            if (c.value.equals(v)) {
                return c;
            }
        }
        // Reached only when no token matched, which includes a null argument because equals(null)
        // is false for every token; the exception message is the rejected input itself.
        throw new IllegalArgumentException(v);
    }

}
