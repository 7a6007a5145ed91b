package com.velnonex.ibis.configuration.workflowtool.bpd;

import com.velnonex.ibis.configuration.workflowtool.bpd.model.gateways.BPMNGateway;
import com.velnonex.ibis.configuration.workflowtool.bpd.model.gateways.BPMNGatewayType;
import com.velnonex.ibis.configuration.workflowtool.bpd.shapes.Gateway;
import com.velnonex.ibis.configuration.workflowtool.bpd.shapes.SequenceFlow;
import com.velnonex.ibis.configuration.workflowtool.bpd.shapes.Task;
import com.velnonex.ibis.configuration.workflowtool.bpmrules.RuleData;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElementValue;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawSurface;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.property.type.MapProperty;
import com.velnonex.ibis.utils.property.type.StringProperty;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * The class <code>BpmRuleLink</code> provides the information to link a BPD build element with a BpmRule.
 */
public class BpmRuleLink
{
  /**
   * Null until set. A null or unset UUID makes setBpmRuleLink remove the link instead of storing
   * it.
   */
  private String repositoryUUID = null;

  // which rule types are possible for task element
  private static final Set<RuleData.Type> RULE_TYPES_TASKELEMENT = new HashSet<RuleData.Type>(3);
  static
  {
    RULE_TYPES_TASKELEMENT.add(RuleData.Type.TASK_RULE);
    RULE_TYPES_TASKELEMENT.add(RuleData.Type.DECISION_RULE);
    RULE_TYPES_TASKELEMENT.add(RuleData.Type.DATA_RULE);
  }

  // which rule types are possible for sequence flow element
  private static final Set<RuleData.Type> RULE_TYPES_SEQUENCEFLOW = new HashSet<RuleData.Type>(1);
  static
  {
    RULE_TYPES_SEQUENCEFLOW.add(RuleData.Type.DECISION_RULE);
  }

  /**
   * Returns the UUID of the BPM rule which is linked to the specific build element.
   *
   * @return The UUID of the linked BPM rule.
   */
  public String getRepositoryUUID()
  {
    return repositoryUUID;
  }

  /**
   * Sets the UUID of the BPM rule to link.
   *
   * @param repositoryUUID The repository UUID of the BPM rule to link.
   */
  public void setRepositoryUUID(String repositoryUUID)
  {
    this.repositoryUUID = repositoryUUID;
  }

  /**
   * Checks whether draw element value has a <code>BpmRuleLink</code> inside.
   *
   * @param drawElementValue The draw element value to check.
   * @return <code>True</code> iff the given draw element value has a <code>BpmRuleLink</code> inside.
   */
  public static boolean existsIn(DrawElementValue drawElementValue)
  {
    // Short-circuit order matters: a null value or one without properties yields false instead of
    // throwing.
    return (   drawElementValue != null
            && drawElementValue.hasProperties()
            && drawElementValue.getProperties().containsProperty("businessrulelink"));
  }

  /**
   * Returns the <code>BpmRuleLink</code> from the given draw element value or <code>null</code>
   * if the given draw element value does not contain a BpmRuleLink.
   *
   * @param drawElementValue The draw element value of the BpmRuleLink
   * @return the <code>BpmRuleLink</code> from the draw element value or <code>null</code> if there is none inside.
   */
  public static BpmRuleLink getBpmRuleLink(DrawElementValue drawElementValue)
  {
    BpmRuleLink bpmRuleLink = null;

    if (BpmRuleLink.existsIn(drawElementValue))
    {
      // The cast relies on the property being the MapProperty that setBpmRuleLink writes. Any
      // other property type would throw ClassCastException.
      MapProperty bpmRuleLinkProps = (MapProperty) drawElementValue.getProperties().get("businessrulelink");
      bpmRuleLink = BpmRuleLink.getBpmRuleLink(bpmRuleLinkProps);
    }

    return bpmRuleLink;
  }

  /**
   * Returns the <code>BpmRuleLink</code> from the given BPD model elements properties handler or <code>null</code>
   * if the handler does not contain a BpmRuleLink.
   *
   * @param wfModuleProperties The BPD model elements properties handler of the BpmRuleLink
   * @return the <code>BpmRuleLink</code> from the properties handler or <code>null</code> if there is none inside.
   */
  public static BpmRuleLink getBpmRuleLink(IBISPropertyHandler wfModuleProperties)
  {
    BpmRuleLink bpmRuleLink = null;

    if (wfModuleProperties != null && wfModuleProperties.containsProperty("businessrulelink"))
    {
      MapProperty bpmRuleLinkProps = (MapProperty) wfModuleProperties.get("businessrulelink");
      bpmRuleLink = BpmRuleLink.getBpmRuleLink(bpmRuleLinkProps);
    }

    return bpmRuleLink;
  }

  /**
   * Returns the <code>BpmRuleLink</code> from the map property.
   *
   * @param bpmRuleLinkProps The map property which contains the rule link information.
   * @return the <code>BpmRuleLink</code> from the map property.
   */
  private static BpmRuleLink getBpmRuleLink(MapProperty bpmRuleLinkProps)
  {
    // Expects a "repository_uuid" entry, which setBpmRuleLink always writes together with the map.
    String repoistoryUUID =  bpmRuleLinkProps.get("repository_uuid").getStringValue();

    BpmRuleLink bpmRuleLink = new BpmRuleLink();
    bpmRuleLink.setRepositoryUUID(repoistoryUUID);

    return bpmRuleLink;
  }
  /**
   * Sets the given <code>BpmRuleLink<code> into the given draw element value.
   *
   * @param bpmRuleLink The <code>BpmRuleLink<code> to set. If its <code>null</code> or has an invalid repository UUID,
   * this will remove the BPM rule link.
   * @param drawElementValue The draw element value.
   */
  public static void setBpmRuleLink(BpmRuleLink bpmRuleLink, DrawElementValue drawElementValue)
  {
    // A null draw element value is ignored without any change.
    if (drawElementValue != null)
    {
      // null or has an invalid repository UUID means to remove the BpmRuleLink
      if (bpmRuleLink != null && !StringUtil.isNotSet(bpmRuleLink.getRepositoryUUID()))
      {
        MapProperty bpmRuleLinkProps = new MapProperty("businessrulelink");
        bpmRuleLinkProps.setProperty(new StringProperty("repository_uuid", bpmRuleLink.getRepositoryUUID()));

        drawElementValue.getProperties().setProperty(bpmRuleLinkProps);
      }
      else
      {
        removeBpmRuleLink(drawElementValue);
      }
    }
  }

  /**
   * Removes the <code>BpmRuleLink<code> from the given draw element  value.
   *
   * @param drawElementValue The draw element value.
   */
  public static void removeBpmRuleLink(DrawElementValue drawElementValue)
  {
    if (existsIn(drawElementValue))
    {
      drawElementValue.getProperties().removeProperty("businessrulelink");
    }
  }

  /**
   * Checks whether the given BPD model element is in fact a task or a sequence flow behind an exclusive,
   * inclusive or complex gateway.
   *
   * @param drawElement The BPD model element to be checked.
   *
   * @return True iff yes.
   */
  public static boolean canBeUsedFor(DrawElement drawElement)
  {
    // Tasks accept a link whatever they are connected to.
    if (drawElement instanceof Task)
      // it is a task
      return true;

    if (drawElement instanceof SequenceFlow)
    {
      // it is a sequence flow
      // so check whether is behind an exclusive, inclusive or complex gateway
      SequenceFlow sequenceFlow = (SequenceFlow)drawElement;
      DrawElement sequenceFlowSource = sequenceFlow.getSource();
      // Flows whose source is not a gateway never qualify, and neither do flows from other gateway
      // types.
      if (sequenceFlowSource instanceof Gateway)
      {
        Gateway gateway = (Gateway) sequenceFlowSource;
        BPMNGateway bpmnGateway = gateway.getModuleSpecificDataObject();
        return ( bpmnGateway.isGatewayType(BPMNGatewayType.ExclusiveDataBased)
              || bpmnGateway.isGatewayType(BPMNGatewayType.Inclusive)
              || bpmnGateway.isGatewayType(BPMNGatewayType.Complex) );
      }
    }
    return false;
  }

  /**
   * Returns the possible rule type for tha given element and the BPD model.
   *
   * @param drawSurface Is the draw surface of the BPD model.
   * @param drawElement Is the element to which the rules should be linked to and to which will be checked which rule types are allowed.
   *
   * @return The set of possible rule types for this element in this model.
   */
  public static Set<RuleData.Type> getPossibleBpmRuleTypes(DrawSurface drawSurface, DrawElement drawElement)
  {
    // The returned sets are the shared static instances, so changing them changes the result of
    // every later call. Other surfaces and other element types get an empty set.
    if (drawSurface instanceof BPDBaseDrawSurface)
    {
      if (drawElement instanceof Task)
      {
        return RULE_TYPES_TASKELEMENT;
      }
      else if (drawElement instanceof SequenceFlow)
      {
        // The gateway condition from canBeUsedFor is not checked here. Every sequence flow on a
        // BPD surface gets the decision rule type.
        return RULE_TYPES_SEQUENCEFLOW;
      }
    }
    return Collections.emptySet();
  }
}
