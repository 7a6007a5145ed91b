package com.velnonex.ibis.plugins.json.impl.strategies;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.List;

/**
 * Strategy interface to process {@link JsonNode}s. 
 */
public interface NodeProcessingStrategy {

  
  /**
   * Processes the given {@link JsonNode} and returns the generated Object
   * 
   * @param attributeName Name of the current Object
   * @param currentJsonNode {@link JsonNode} to process
   * @param parentNode parent Node
   * @return the generated Object or <code>null</code>
   */
  public Object processNode(String attributeName, JsonNode currentJsonNode, Object parentNode);
  
  
  /**
   * Returns a list with all child nodes of the given jsonNode
   * 
   * @param jsonNode JsonNode to return the children from
   * @return a list with all child nodes of the given jsonNode
   */
  public List<NamedJsonNode> getChildNodes(JsonNode jsonNode);
}
