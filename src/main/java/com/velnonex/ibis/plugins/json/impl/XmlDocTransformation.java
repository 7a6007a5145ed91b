package com.velnonex.ibis.plugins.json.impl;

import com.fasterxml.jackson.databind.JsonNode;
import com.velnonex.ibis.plugins.json.types.generated.ArrayType;
import com.velnonex.ibis.plugins.json.types.generated.ObjectFactory;
import com.velnonex.ibis.plugins.json.types.generated.ObjectType;

/**
 * Holds the state of one transformation: the JSON representation, the first root node and the
 * factory used to wrap nodes.
 */
public class XmlDocTransformation {

  private final ObjectFactory objectFactory = new ObjectFactory();
  private Object rootNode;

  private JsonNode jsonRepresentation;

  /**
   * @return the jsonRepresentation
   */
  public JsonNode getJsonRepresentation() {
    return this.jsonRepresentation;
  }


  /**
   * @param jsonRepresentation the jsonRepresentation to set
   */
  public void setJsonRepresentation(JsonNode jsonRepresentation) {
    this.jsonRepresentation = jsonRepresentation;
  }



  /**
   * Returns the root node
   * 
   * @return the rootNode
   */
  public Object getRootNode() {
    return rootNode;
  }

  /**
   * Sets the root node, if it has not been set before.
   * 
   * @param rootNode root node
   */
  public void setRootNodeIfNotSet(Object rootNode) {
    // Only the first non-null root is kept; later calls and null arguments leave it unchanged.
    if (this.rootNode == null && rootNode != null) {
      this.rootNode = rootNode;
    }
  }

  /**
   * Returns the {@link ObjectFactory}
   * 
   * @return the {@link ObjectFactory}
   */
  public ObjectFactory getObjectFactory() {
    return objectFactory;
  }

  /**
   * Returns the rootNode for JSON Serialization
   * 
   * @return the rootNode for JSON Serialization
   */
  public Object getRootSerializationNode() {
    // Only ArrayType and ObjectType roots are wrapped for serialization; any other root, or no
    // root, yields null.
    if (rootNode instanceof ArrayType) {
      return objectFactory.createArray((ArrayType) rootNode);
    } else if (rootNode instanceof ObjectType) {
      return objectFactory.createObject((ObjectType) rootNode);
    }

    return null;
  }
}
