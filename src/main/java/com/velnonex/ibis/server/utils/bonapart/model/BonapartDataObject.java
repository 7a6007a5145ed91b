/*
 * Model node for a process or system object. Its type checks compare the type attribute with fixed
 * SYST_ codes. The gateway methods read the OutputConcatMode or InputConcatMode simple property on
 * each call, so nothing is cached beyond the inherited name and comment.
 */
package com.velnonex.ibis.server.utils.bonapart.model;

import org.dom4j.Element;

public class BonapartDataObject extends BaseBonapartModelNode {
  private static final String ATTRIBUTE_NAME_OUTPUTCONCATMODE = "OutputConcatMode";
  private static final String ATTRIBUTE_NAME_INPUTCONCATMODE = "InputConcatMode";
  
  private static final String MODE_XOR = "XOR";
  private static final String MODE_OR = "OR";
  private static final String MODE_AND = "AND";
  
  public BonapartDataObject(Element activityElement) {
    super(activityElement);
    
  }

  public boolean isActivity() {
    return getType().equals("SYST_ACTIVITY");
  }
  
  public boolean isBuffer() {
    return getType().equals("SYST_BUFFER");
  }
  
  public boolean isEntryPoint() {
    return getType().equals("SYST_ENTRYPOINT");
  }
  
  public boolean isExitPoint() {
    return getType().equals("SYST_EXITPOINT");
  }
  
  public boolean isPhysicalResource() {
    return getType().equals("SYST_PHYSICALRESOURCE");
  }

  public boolean isXORGateway() {
    // Only the output mode is tested. For example, OutputConcatMode "XOR" makes this true and the
    // AND and OR checks false. A missing property reads as "", so all three return false.
    return getSimplePropertyValue(ATTRIBUTE_NAME_OUTPUTCONCATMODE).equals(MODE_XOR);
  }
  
  public boolean isANDGateway() {
    return getSimplePropertyValue(ATTRIBUTE_NAME_OUTPUTCONCATMODE).equals(MODE_AND);
  }
  
  public boolean isOrGateway() {
    return getSimplePropertyValue(ATTRIBUTE_NAME_OUTPUTCONCATMODE).equals(MODE_OR);
  }
  
  public BonapartGateway getInputGateway() {
    // The input mode is wrapped as read. A missing property gives a gateway whose checks all
    // return false. Unlike the three output checks above, BonapartGateway also recognises "CMPLX".
    return new BonapartGateway(getSimplePropertyValue(ATTRIBUTE_NAME_INPUTCONCATMODE));
  }
  
  public BonapartGateway getOutputGateway() {
    return new BonapartGateway(getSimplePropertyValue(ATTRIBUTE_NAME_OUTPUTCONCATMODE));
  }
  
}
