/*
 * Holds a concat-mode string and tests it against four fixed codes. At most one check can be true.
 * Any other value, including "", makes every check false.
 */
package com.velnonex.ibis.server.utils.bonapart.model;

public class BonapartGateway {
  private static final String GATEWAY_XOR = "XOR";
  private static final String GATEWAY_AND = "AND";
  private static final String GATEWAY_OR = "OR";
  private static final String GATEWAY_COMPLEX = "CMPLX";
  
  private String fGateway = "";
  
  public BonapartGateway(String gateway) {
    fGateway = gateway;
  }
  
  public boolean isXORGateway() {
    return fGateway.equals(GATEWAY_XOR);
  }
  
  public boolean isANDGateway() {
    return fGateway.equals(GATEWAY_AND);
  }
  
  public boolean isORGateway() {
    return fGateway.equals(GATEWAY_OR);
  }
  
  public boolean isComplexGateway() {
    return fGateway.equals(GATEWAY_COMPLEX);
  }
}
