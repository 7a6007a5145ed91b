/*
 * Converts gateway modules to XPDL Route activities and back. The constructor runs setExportTo,
 * which picks one of two GatewayType vocabularies from the conversion settings for export. On
 * import, createGatewayModule accepts values from both vocabularies. It stores a normalized value
 * under "GatewayType" in a "ModuleSpecific" map property, the same structure that createGateway
 * reads. The second vocabulary uses "Exclusive" for both data- and event-based gateways, so an
 * ExclusiveType attribute decides between them.
 */
package com.velnonex.ibis.server.utils.xpdl.exporter;

import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.property.type.IBISProperty;
import com.velnonex.ibis.utils.property.type.MapProperty;
import com.velnonex.ibis.utils.property.type.StringProperty;
import com.velnonex.ibis.utils.workflow.I_Workflow;
import com.velnonex.ibis.utils.workflow.I_WorkflowModule;

import java.util.LinkedHashMap;
import java.util.List;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.QName;

public class XPDLGatewayFactory extends XPDLElementFactory {

  /**
   * These four export values are instance fields filled by setExportTo; they must be refreshed by
   * calling it again if the settings change.
   */
  private String DATABASED_TYPE;
  /**
   * Data- and event-based share "Exclusive" in this vocabulary, which is why createGateway also
   * writes ExclusiveType "Data" or "Event".
   */
  private static final String DATABASED_TYPE_TIBCO = "Exclusive";
  private static final String DATABASED_TYPE_BIZAGI = "XOR";

  private String EVENTBASED_TYPE;
  private static final String EVENTBASED_TYPE_BIZAGI = "EventBasedXOR";
  private static final String EVENTBASED_TYPE_TIBCO = "Exclusive";

  private String OR_TYPE;
  private static final String OR_TYPE_BIZAGI = "OR";
  private static final String OR_TYPE_TIBCO = "Inclusive";

  private String AND_TYPE;
  private static final String AND_TYPE_BIZAGI = "AND";
  private static final String AND_TYPE_TIBCO = "Parallel";

  private static final String COMPLEX_TYPE = "Complex";

  /**
   * Normalized values stored in the module property, independent of the XPDL vocabulary.
   */
  private static final String VALUE_EXCLUSIVE_DATABASED = "ExclusiveDataBased";
  private static final String VALUE_EXCLUSIVE_EVENTBASED = "ExclusiveEventBased";

  private static final String ELEMENT_TRANSITIONSRESTICTIONS = "TransitionRestrictions";
  private static final String ELEMENT_TRANSITIONSRESTICTION = "TransitionRestriction";
  private static final String ELEMENT_SPLIT = "Split";

  public XPDLGatewayFactory(com.velnonex.ibis.server.utils.xpdl.XPDLConversionSettings dto) {
    super(dto);
    setExportTo();
  }

  public Element createGateway(I_WorkflowModule gateway) {
    // init variables
    Element activity = DocumentHelper.createElement("Activity");
    Element route = activity.addElement("Route");

    IBISPropertyHandler propHandler = gateway.getProperties();
    // The module must carry a "ModuleSpecific" map property with a "GatewayType" string entry.
    IBISProperty prop = propHandler.get("ModuleSpecific");

    @SuppressWarnings("unchecked")
    LinkedHashMap<String, StringProperty> map = (LinkedHashMap<String, StringProperty>)prop.getValue();

    StringProperty type = map.get("GatewayType");
    String gatewayType = type.getStringValue();

    // A stored type matching none of these five values leaves Route without a GatewayType
    // attribute.
    if(gatewayType.equals("Parallel")) {
      route.addAttribute("GatewayType", AND_TYPE);
    } else if(gatewayType.equals("Inclusive")) {
      route.addAttribute("GatewayType", OR_TYPE);
    } else if(gatewayType.equals("Complex")) {
      route.addAttribute("GatewayType", COMPLEX_TYPE);
    } else if(gatewayType.equals("ExclusiveDataBased")) {
      route.addAttribute("GatewayType", DATABASED_TYPE);
      route.addAttribute("ExclusiveType", "Data");
    } else if(gatewayType.equals("ExclusiveEventBased")) {
      route.addAttribute("GatewayType", EVENTBASED_TYPE);
      route.addAttribute("ExclusiveType", "Event");
    }

    // gateway description
    activity.addAttribute("Id", gateway.getId());
    activity.addAttribute("Name", gateway.getName());

    Element graphicInformation = setGraphicInformation(gateway);
    activity.add(graphicInformation);

    return activity;
  }

  public I_WorkflowModule createGatewayModule(String id, Element activityElement, I_Workflow workflow) {
    Element gatewayElement = 
      activityElement.elements(new QName("Route", getNamespace())).get(0);
    I_WorkflowModule gateway = 
      workflow.createModule( //
        null, "Gateway");
    // i18nIgnoreStart
    String type = gatewayElement.attributeValue("GatewayType", "");
    StringProperty typeProp = new StringProperty("GatewayType");
    if(type.equals(COMPLEX_TYPE)) {
      typeProp.setValue(type);
    } else if(type.equals(EVENTBASED_TYPE_BIZAGI)) {
      typeProp.setValue(VALUE_EXCLUSIVE_EVENTBASED);
    } else if(type.equals(DATABASED_TYPE_BIZAGI)) {
      typeProp.setValue(VALUE_EXCLUSIVE_DATABASED);
    } else if(type.equals(DATABASED_TYPE_TIBCO)) {
      String exType = getExclusiveType(activityElement);
      // The Route's own ExclusiveType is consulted only when getExclusiveType returns null,
      // meaning the Split path is absent.
      if(exType == null) {
        exType = gatewayElement.attributeValue("ExclusiveType", "");
      }
      if(exType.equals("Data")) {
        typeProp.setValue(VALUE_EXCLUSIVE_DATABASED);
      } else {
        typeProp.setValue(VALUE_EXCLUSIVE_EVENTBASED);
      }
    } else if(type.equals(OR_TYPE_BIZAGI) || type.equals(OR_TYPE_TIBCO)) {
      typeProp.setValue("Inclusive");
    } else if(type.equals(AND_TYPE_BIZAGI) || type.equals(AND_TYPE_TIBCO)) {
      typeProp.setValue("Parallel");
    } else {
      typeProp.setValue("ExclusiveDataBased");
    }
    // i18nIgnoreEnd

    MapProperty mapProperty = new MapProperty();
    mapProperty.setName("ModuleSpecific");
    mapProperty.setProperty(typeProp);
    gateway.getProperties().setProperty(mapProperty);
    return gateway;
  }

  /**
   * Follows TransitionRestrictions, TransitionRestriction and Split, taking the first child at
   * each level.
   */
  private String getExclusiveType(Element gatewayElement) {

    String exType = null;

    List<Element> transitionRestrictionsList = 
      gatewayElement.elements(new QName(ELEMENT_TRANSITIONSRESTICTIONS, getNamespace()));

    // Returns null when any level is missing, but an empty string when Split exists without
    // ExclusiveType; only null triggers the Route fallback.
    if(transitionRestrictionsList.isEmpty()) {
      return exType;
    }

    Element transRestrictions = transitionRestrictionsList.get(0);

    List<Element> transitionRestrictionList = 
      transRestrictions.elements(new QName(ELEMENT_TRANSITIONSRESTICTION, getNamespace()));

    if(transitionRestrictionList.isEmpty()) {
      return exType;
    }

    Element transRestriction = transitionRestrictionList.get(0);

    List<Element> splitList = transRestriction.elements(new QName(ELEMENT_SPLIT, getNamespace()));

    if(splitList.isEmpty()) {
      return exType;
    }

    Element split = splitList.get(0);
    exType = split.attributeValue("ExclusiveType", "");

    return exType;
  }

  public void setExportTo() {
    // Switches every export value between the two constant sets at once.
    if(getConversionSettings().isBizAgiGateways()) {
      // BizAgi gateway types
      DATABASED_TYPE = DATABASED_TYPE_BIZAGI;
      EVENTBASED_TYPE = EVENTBASED_TYPE_BIZAGI;
      OR_TYPE = OR_TYPE_BIZAGI;
      AND_TYPE = AND_TYPE_BIZAGI;
    } else {
      // TIBCO gateway types
      DATABASED_TYPE = DATABASED_TYPE_TIBCO;
      EVENTBASED_TYPE = EVENTBASED_TYPE_TIBCO;
      OR_TYPE = OR_TYPE_TIBCO;
      AND_TYPE = AND_TYPE_TIBCO;
    }
  }
}
