package com.velnonex.ibis.utils.workflow.partnerlink;

import com.velnonex.ibis.configuration.webservice.DefinitionUtil;
import com.velnonex.ibis.configuration.webservice.EndpointWSDLDefinition;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.property.type.IBISProperty;
import com.velnonex.ibis.utils.property.type.MapProperty;
import com.velnonex.ibis.utils.property.type.StringProperty;

import java.util.List;
import java.util.Map;

import javax.wsdl.Binding;
import javax.wsdl.BindingOperation;
import javax.wsdl.Definition;
import javax.wsdl.Part;
import javax.xml.namespace.QName;

/**
 * Wraps a MapProperty keyed per operation: "<op>_INPUT_BODY"/"<op>_OUTPUT_BODY" hold space-joined
 * body part names, "<op>_INPUT_HEADER"/"<op>_OUTPUT_HEADER" map part name to message QName text.
 * E.g. operation "getQuote" with body parts a and b stores "getQuote_INPUT_BODY" = "a b".
 */
public class BindingMessagePartsMap {

  /**
   * Must match the key AbstractEndpointPropertiesImpl looks up to find the cached map.
   */
  public static final String MAPPROPERTY_NAME = "BindingMessagePartsCache";
  private final MapProperty wrappedMapProperty;

  public BindingMessagePartsMap() {
    this.wrappedMapProperty = new MapProperty(MAPPROPERTY_NAME);
  }

  /**
   * The given property is used directly, so every change made here lands in it.
   */
  public BindingMessagePartsMap(final MapProperty wrappedMapProperty) {
    this.wrappedMapProperty = wrappedMapProperty;
  }

  public MapProperty getMapProperty() {
    return wrappedMapProperty;
  }

  /**
   * refreshes the map properties entry from the given WSDL.
   *
   * @param wsdlDefinition
   *          the WSDL definition; nothing is done if it is null
   */
  public void initFromWSDL(final EndpointWSDLDefinition wsdlDefinition) {
    if (wsdlDefinition == null) {
      return;
    }
    initFromWSDL(wsdlDefinition.getDefinition(), wsdlDefinition.getBinding());
  }


  public void initFromWSDL(final Definition definition, final Binding binding) {
    // Cleared first so entries from an earlier WSDL never survive; a null definition or binding
    // leaves the map empty.
    wrappedMapProperty.clear();
    if ((definition == null) || (binding == null)) {
      return;
    }
    final List<BindingOperation> bindingOperations = binding.getBindingOperations();
    for (final BindingOperation bindingOperation : bindingOperations) {
      // get input elements
      if (bindingOperation.getBindingInput() != null) {
        // get input body parts
        final List<String> bodyParts = DefinitionUtil
                .getSOAPBodyParts(bindingOperation.getBindingInput().getExtensibilityElements());
        // Without a body entry, isPartUsedInBody treats every part of the operation as a body
        // part.
        if (bodyParts != null) {
          final StringProperty opInputBodyPartsList = new StringProperty(bindingOperation.getName() + "_INPUT_BODY");
          opInputBodyPartsList.setValue(StringUtil.implode(" ", bodyParts));
          wrappedMapProperty.setProperty(opInputBodyPartsList);
        }
        // get input header parts
        final Map<Part, QName> partsOfInputSOAPHeaders = DefinitionUtil.getPartsOfSOAPHeaders(definition,
                                                                                              bindingOperation
                                                                                                      .getBindingInput()
                                                                                                      .getExtensibilityElements());
        // Header entries are created only with at least one part, so an existing header key always
        // means a header part exists.
        if (!partsOfInputSOAPHeaders.isEmpty()) {
          // at least one header part
          final MapProperty opInputHeaderPartsMap = new MapProperty(bindingOperation.getName() + "_INPUT_HEADER");
          addToHeaderPartsMapProperty(opInputHeaderPartsMap, partsOfInputSOAPHeaders);
          wrappedMapProperty.setProperty(opInputHeaderPartsMap);
        }
      }
      // get output elements
      if (bindingOperation.getBindingOutput() != null) {
        // get output body parts
        final List<String> bodyParts = DefinitionUtil
                .getSOAPBodyParts(bindingOperation.getBindingOutput().getExtensibilityElements());
        if (bodyParts != null) {
          final StringProperty opOutputBodyPartsList = new StringProperty(bindingOperation.getName() + "_OUTPUT_BODY");
          opOutputBodyPartsList.setValue(StringUtil.implode(" ", bodyParts));
          wrappedMapProperty.setProperty(opOutputBodyPartsList);
        }
        // get output header parts
        final Map<Part, QName> partsOfOutputSOAPHeaders = DefinitionUtil.getPartsOfSOAPHeaders(definition,
                                                                                               bindingOperation
                                                                                                       .getBindingOutput()
                                                                                                       .getExtensibilityElements());
        if (!partsOfOutputSOAPHeaders.isEmpty()) {
          // at least one header part
          final MapProperty opOutputHeaderPartsMap = new MapProperty(bindingOperation.getName() + "_OUTPUT_HEADER");
          addToHeaderPartsMapProperty(opOutputHeaderPartsMap, partsOfOutputSOAPHeaders);
          wrappedMapProperty.setProperty(opOutputHeaderPartsMap);
        }
      }
    }
  }

  private static void addToHeaderPartsMapProperty(final MapProperty headerPartsMap,
          final Map<Part, QName> partsOfSOAPHeaders) {
    for (final Part part : partsOfSOAPHeaders.keySet()) {
      // QName.toString gives the "{namespace}local" form that isPartUsedInHeader compares against;
      // a repeated part name keeps the last value.
      headerPartsMap.setProperty(new StringProperty(part.getName(), partsOfSOAPHeaders.get(part).toString()));
    }
  }

  /**
   * check if the given part is used in the body of the operation's message. Returns true if the operation is
   * unknown.
   *
   * @param partName
   *          the name of the part
   * @param operationName
   *          the name of the operation
   * @param isResponse
   *          true for output, false for input messages
   * @return true if the part is used in the body or the operation is unknown
   */
  public boolean isPartUsedInBody(final String partName, final String operationName, final boolean isResponse) {
    // Key example: operation "getQuote" with isResponse true reads "getQuote_OUTPUT_BODY".
    final String operationMapKey = operationName + ((isResponse) ? "_OUTPUT" : "_INPUT") + "_BODY";
    final StringProperty opBodyPartsList = (StringProperty)wrappedMapProperty.get(operationMapKey);
    if (opBodyPartsList == null) {
      // there's no body entry for the given operation - treat the part as a body part
      return true;
    }
    else {
      final List<String> bodyParts = StringUtil.explode(" ", opBodyPartsList.getStringValue());
      // does it contain the given part?
      if (bodyParts.contains(partName)) {
        return true;
      }
    }
    return false;
  }



  /**
   * check if the given part / message is part of a header of the operation's message
   *
   * @param messageQName
   *          the name of the message the part belongs to
   * @param partName
   *          the name of the part
   * @param operationName
   *          the name of the operation
   * @param isResponse
   *          true for output, false for input messages
   * @return true if the part of the given message is used in a header; false if unknown
   */
  public boolean isPartUsedInHeader(final QName messageQName, final String partName, final String operationName,
          final boolean isResponse) {
    final String operationMapKey = operationName + ((isResponse) ? "_OUTPUT" : "_INPUT") + "_HEADER";
    final MapProperty opHeaderPartsMap = (MapProperty)wrappedMapProperty.get(operationMapKey);
    if (opHeaderPartsMap == null) {
      return false;
    }
    final IBISProperty partProperty = opHeaderPartsMap.get(partName);
    if (partProperty == null) {
      return false;
    }
    // A match needs the same message QName too, not just the same part name.
    if (!partProperty.valueIsNull() && partProperty.getValue().equals(messageQName.toString())) {
      return true;
    }
    return false;
  }

  /**
   * Check whether the operation's message has any header part
   *
   * @param operationName
   *          the name of the operation
   * @param isResponse
   *          true for output, false for input messages
   * @return true if the header part exists
   */
  public boolean isPartUsedInHeader(final String operationName, final boolean isResponse) {
    // Only the presence of the header entry is checked; part names are ignored.
    final String operationMapKey = operationName + ((isResponse) ? "_OUTPUT" : "_INPUT") + "_HEADER";
    final MapProperty opHeaderPartsMap = (MapProperty)wrappedMapProperty.get(operationMapKey);
    if (opHeaderPartsMap == null) {
      return false;
    }
    return true;
  }

}
