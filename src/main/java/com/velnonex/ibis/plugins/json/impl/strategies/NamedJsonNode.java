package com.velnonex.ibis.plugins.json.impl.strategies;

import com.fasterxml.jackson.databind.JsonNode;

/**
 * Helper Class to store Name and Json Node for later processing
 */
public class NamedJsonNode {

  /**
   * Pairs a JSON node with its name for later processing. Neither field is checked for null, and
   * both may be replaced through the setters.
   */
  private JsonNode jsonNode;
  private String nodeName;
  
  /**
   * Creates a new Instance of {@link NamedJsonNode}
   * 
   * @param jsonNode Json Node
   * @param nodeName Name of the Node
   */
  public NamedJsonNode(JsonNode jsonNode, String nodeName){
    this.jsonNode = jsonNode;
    this.nodeName = nodeName;
  }
  /**
   * @return the jsonNode
   */
  public JsonNode getJsonNode() {
    return this.jsonNode;
  }
  /**
   * @param jsonNode the jsonNode to set
   */
  public void setJsonNode(JsonNode jsonNode) {
    this.jsonNode = jsonNode;
  }
  /**
   * @return the nodeName
   */
  public String getNodeName() {
    return this.nodeName;
  }
  /**
   * @param nodeName the nodeName to set
   */
  public void setNodeName(String nodeName) {
    this.nodeName = nodeName;
  }
  
  
}
