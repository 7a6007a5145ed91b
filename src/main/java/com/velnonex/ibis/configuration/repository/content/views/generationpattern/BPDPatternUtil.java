package com.velnonex.ibis.configuration.repository.content.views.generationpattern;

import com.velnonex.ibis.configuration.module.ModuleData;
import com.velnonex.ibis.configuration.workflowtool.bpd.model.connectingobjects.BPMNSequenceFlow;
import com.velnonex.ibis.configuration.workflowtool.bpd.model.connectingobjects.BPMNSequenceFlowType;
import com.velnonex.ibis.configuration.workflowtool.bpd.shapes.Gateway;
import com.velnonex.ibis.configuration.workflowtool.bpd.shapes.SequenceFlow;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElementValue;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawModel;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawSurface;
import com.velnonex.ibis.configuration.workflowtool.designer.generalshapes.ConnectionLine;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.property.type.BooleanProperty;
import com.velnonex.ibis.utils.property.type.IBISProperty;
import com.velnonex.ibis.utils.property.type.MapProperty;
import com.velnonex.ibis.utils.property.type.StringProperty;
import com.velnonex.ibis.utils.property.type.XMLDocumentProperty;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Node;

/**
 * Utility class providing methods that might be useful when writing BPDPatterns.
 */
public class BPDPatternUtil
{
    private static final IBISTracer Tracer = IBISTracer.getTracer(BPDPatternUtil.class);

  /**
   * This method creates an ModuleData object using the given ModuleName.
   *
   * the most commonly used attributes will be set as follows:
   * <br><br/>
   * <ul>PluginName:Empty</ul>
   * <ul>Active:true</ul>
   * <ul>AccessibleByUser:true</ul>
   * <ul>OutputMessageType:*</ul>
   * <ul>InputMessageType:*</ul>
   * <ul>Version:head</ul>
   * <br/><br/>
   *
   * @param moduleName - the modulename for the custom type
   * @return the customized ModuleData
   */
  public static ModuleData createModuleData(String moduleName) {

      ModuleData moduleData = new ModuleData();
      moduleData.setModuleName(moduleName);
      moduleData.setPluginName("Empty");
      moduleData.setAccessibleByUser(true);
      moduleData.setActive(true);
      moduleData.setInputMessageType("*");
      moduleData.setOutputMessageType("*");
      moduleData.setVersion("head");

      return moduleData;
  }

  /**
   * Returns the drawelement of the given drawmodel that has the given moduleId.
   */
  public static DrawElement getDrawElementByModuleID(
          final DrawModel model, final String moduleId)
  {
      return model.getDrawElementById(moduleId);
  }

  /**
   * The method returns the moduleId property from
   * a given DrawElement
   *
   *
   * @param drawElement - the DrawElement
   * @return the moduleID of the drawElement as a String, or "" if it has none
   */
  public static String getModuleID(final DrawElement drawElement)
  {
      if (drawElement == null)
      {
          Tracer.debug("getModuleID: drawElement is null");
          // An empty string instead of null lets callers use the result without a null check; ""
          // therefore also means "no element or no value".
          return "";
      }
      final DrawElementValue drawElementValue = drawElement.getDrawElementValue();
      if (drawElementValue == null)
      {
          Tracer.debug("getModuleID: drawElementValue is null");
          return "";
      }
      return drawElementValue.getId();
  }

  /**
   * Returns the module properties of the given {@link DrawElement}.
   * If the drawElement is a sequence flow that can repeat unlimited,
   * then a ModulePropertiesContainer XML property is generated, that encodes
   * the properties of the given pattern-source-DrawElement.
   *
   * @param patternSourceDrawElement the drawElement in the pattern-source-BPD
   * @param createContainerPropertyIfIsRepeatSequence wether or not the container property should be generated, see above.
   * @return the modulePropertiesHandler of this drawElement
   */
  public static IBISPropertyHandler getModulePropertiesFromPatternSourceDrawElement
      (DrawElement patternSourceDrawElement, boolean createContainerPropertyIfIsRepeatSequence)
  {
      if (patternSourceDrawElement == null)
      {
          Tracer.debug("getModulePropertiesFromPatternSourceDrawElement: patternSourceDrawElement is null");
          return new IBISPropertyHandler();
      }
      // The container is built only when the flag is set and the element is a sequence flow that
      // can repeat unlimited. It then holds a single child for this element.
      if (createContainerPropertyIfIsRepeatSequence
                && isSequenceFlowWithRepeat(patternSourceDrawElement))
        return getMultipleDrawElementsModulePropertiesContainer(
                new HashSet<DrawElement>(Collections.singletonList(patternSourceDrawElement)));
      return getModulePropertiesFromDrawElementWithNoSequenceCheck(patternSourceDrawElement);
  }

  /**
   * Returns the module properties of the given {@link DrawElement}
   * as a {@link IBISPropertyHandler}.
   *
   * @param drawElement the drawElement whose properties are returned
   * @param patternSourceDrawElement the reference drawElement for determine {@link #isSequenceFlowWithRepeat}
   * @return the modulePropertiesHandler of this drawElement
   */
  public static IBISPropertyHandler getModulePropertiesFromDrawElement
      (DrawElement drawElement, DrawElement patternSourceDrawElement, boolean createContainerPropertyIfIsRepeatSequence)
  {
      if (drawElement == null)
      {
          Tracer.debug("getModulePropertiesFromDrawElement: drawElement is null");
          return new IBISPropertyHandler();
      }
      // The repeat check looks at the pattern-source element, but the properties come from
      // drawElement. A null patternSourceDrawElement is not an instance of SequenceFlow, so it
      // just gives the plain properties.
      if (createContainerPropertyIfIsRepeatSequence
              && isSequenceFlowWithRepeat(patternSourceDrawElement))
        return getMultipleDrawElementsModulePropertiesContainer(
                new HashSet<DrawElement>(Collections.singletonList(drawElement)));
      return getModulePropertiesFromDrawElementWithNoSequenceCheck(drawElement);
  }


  private static IBISPropertyHandler getModulePropertiesFromDrawElementWithNoSequenceCheck(
          DrawElement drawElement)
  {
      if (drawElement == null)
      {
          Tracer.debug("getModulePropertiesFromDrawElementWithNoSequenceCheck: drawElement is null");
          return new IBISPropertyHandler();
      }

      final DrawElementValue drawElementValue = drawElement.getDrawElementValue();
      final IBISPropertyHandler pHandler = new IBISPropertyHandler();
      // With no value, the result is an empty handler rather than null.
      if (drawElementValue == null)
      {
          Tracer.debug("getModulePropertiesFromDrawElementWithNoSequenceCheck: drawElementValue is null");
          return pHandler;
      }

      // Both the default-language text and the translatable map form are stored, under separate
      // keys, for the name and for the comment alike.
      pHandler.setProperty(PROPERTY_KEY_NAME, drawElementValue.getName().getDefaultLanguageText());
      pHandler.setProperty(drawElementValue.getName().asMapProperty(PROPERTY_KEY_TRANSLATABLE_NAME));
      pHandler.setProperty(PROPERTY_KEY_COMMENT, drawElementValue.getComment().getDefaultLanguageText());
      pHandler.setProperty(drawElementValue.getComment().asMapProperty(PROPERTY_KEY_TRANSLATABLE_COMMENT));
      final MapProperty prop = drawElementValue.getProperties();

      // The element's own module properties are copied in after name and comment, one entry at a
      // time.
      setProperties(pHandler, prop);
      return pHandler;
  }



    public static boolean isSequenceFlowWithRepeat(DrawElement drawElement)
    {
        if (drawElement instanceof SequenceFlow)
        {
            SequenceFlow seqFlow = (SequenceFlow) drawElement;
            // Only SequenceFlow instances are checked; any other element, or null, gives false.
            return seqFlow.getModuleSpecificDataObject().canRepeatUnlimited();
        }
        return false;
    }


    public static IBISPropertyHandler getMultipleDrawElementsModulePropertiesContainer(Set<DrawElement> drawElements)
    {
        Document document = createMultipleDrawElementsModulePropertiesXML(drawElements);
        IBISPropertyHandler pHandler = new IBISPropertyHandler();
        pHandler.setProperty(new XMLDocumentProperty(PROPERTY_KEY_MODULE_PROPERTIES_CONTAINER, document));
        return pHandler;
    }

    private static Document createMultipleDrawElementsModulePropertiesXML(Set<DrawElement> drawElements)
    {
        // The root element has the same name as the property key the document is stored under.
        Document document = DocumentHelper.createDocument(
                DocumentHelper.createElement(PROPERTY_KEY_MODULE_PROPERTIES_CONTAINER));
        // The set is iterated in its own order, which for a HashSet is unspecified, so the order
        // of children in the container is not fixed.
        for (DrawElement drawElement : drawElements)
        {
            // Uses the helper that skips the repeat check. Calling a public variant with the
            // container flag set would come back here for a repeating sequence flow and recurse
            // without end.
            IBISPropertyHandler propertyHandler = getModulePropertiesFromDrawElementWithNoSequenceCheck(drawElement);
            // Handlers from a null element or a null value are empty and add no child, so the
            // container can hold fewer children than the set has elements, or none.
            if (!propertyHandler.isEmpty())
            {
                // A dom4j node can belong to only one parent, so each handler's root element is
                // detached before being added; adding it while still attached would fail. The
                // temporary handler is thrown away afterwards.
                document.getRootElement().add(
                    propertyHandler.getDocument().getRootElement().detach());
            }
        }
        return document;
    }


  /**
   * Returns the metadata properties of the given
   * {@link DrawElement}
   * as a {@link IBISPropertyHandler}.
   *
   * @param drawElement the drawElement.
   * @return the metadata properties of this drawElement
   */
  public static IBISPropertyHandler getMetaDataPropertiesFromDrawElement(final DrawElement drawElement)
  {
      if (drawElement == null)
      {
          Tracer.debug("getMetaDataPropertiesFromDrawElement: drawElement is null");
          return new IBISPropertyHandler();
      }

      final DrawElementValue drawElementValue = drawElement.getDrawElementValue();
      IBISPropertyHandler pHandler = new IBISPropertyHandler();
      if (drawElementValue == null)
      {
          return pHandler;
      }

      pHandler.setProperties(drawElementValue.getMetadata());
      return pHandler;
  }

  /**
   * Returns a {@link IBISPropertyHandler} containing all of the default
   * ConnectionLine-specific properties the target drawsurface is expected to contain.
   *
   * Will currently return a IBISPropertyHandler only containing one Property
   * called Conditions of type {@link MapProperty}.
   * Conditions contains:
   * <ul>-a property called Condition of type {@link MapProperty}, holding a property called ExpressionBody of type Stringproperty with the value ""</ul>
   * <ul>-a Property called ExpressionNamespaces of type {@link MapProperty} but without any values in it.</ul>
   *
   *
   * @return the default properties as {@link IBISPropertyHandler}
   */
  public static IBISPropertyHandler getPatternTargetDefaultConnectionLinePropertyHandler()
  {
      IBISPropertyHandler connectionLinePropertyHandler = new IBISPropertyHandler();
      connectionLinePropertyHandler.setProperty(getEmptyConditionsProperty());
      return connectionLinePropertyHandler;
  }

  /**
   * Returns an empty Conditions property as {@link IBISProperty}
   */
  public static IBISProperty getEmptyConditionsProperty()
  {
      // Builds Conditions holding one Condition with an empty ExpressionBody, plus an empty
      // ExpressionNamespaces map.
      final MapProperty conditionsProperty = new MapProperty(PROPERTY_KEY_CONDITIONS);
      final MapProperty singleConditionProperty = new MapProperty("Condition");

      singleConditionProperty.setProperty(new StringProperty("ExpressionBody", ""));

      conditionsProperty.setProperty(singleConditionProperty);
      conditionsProperty.setProperty(new MapProperty("ExpressionNamespaces"));

      return conditionsProperty;
  }


  /**
   * Checks if the given moduleID refers to a transition/connectionline
   * in the given drawSurface
   */
  public static boolean isTransition(final DrawSurface drawSurface,
          final String moduleID)
  {
      if (drawSurface == null)
      {
          return false;
      }
      // The id is looked up in the surface's model; an unknown id gives no element and so false.
      final DrawElement drawElement = drawSurface.getModel().getDrawElementById(moduleID);
      if (drawElement == null)
      {
          return false;
      }
      // Any ConnectionLine subclass counts as a transition, not only sequence flows.
      return (drawElement instanceof ConnectionLine);
  }


  /**
   * Selects the drawElement specified by moduleId in the given drawSurface
   * @param drawSurface the drawsurface that contains the element to be selected
   * @param moduleId the id of the element to be selected
   */
  public static void selectModule(DrawSurface drawSurface, String moduleId)
  {
      // Uses the same model lookup as getModuleID's callers; an unknown id is logged and nothing
      // is selected.
      final DrawElement drawElement = getDrawElementByModuleID(drawSurface.getModel(), moduleId);
      if (drawElement == null)
      {
          Tracer.debug("selectModule: no drawElement found with id " + moduleId);
          return;
      }
      drawSurface.getSelectionModel().add(drawElement, true);
  }


  private static void setProperties(IBISPropertyHandler pHandler, MapProperty prop)
  {
      if (pHandler == null)
      {
          return;
      }
      if (prop == null)
      {
          return;
      }
      // Each property is taken from the map by name and set on the handler.
      List<String> propNameList = prop.getPropertyNames();
      for (String propName : propNameList)
      {
          IBISProperty property = prop.get(propName);
          pHandler.setProperty(property);
      }
  }

  /** false by default */
  public static boolean isTWFStartModule(DrawElement drawElement)
  {
      // The hasProperties guard means a null element, a null value or a value without properties
      // all give false.
      if (hasProperties(drawElement))
      {
          return getDrawElementProperty(drawElement, PROPERTY_KEY_STARTEVENT);
      }
      return false;
  }

  /** false by default */
  public static boolean isTWFEndModule(DrawElement drawElement)
  {
      if (hasProperties(drawElement))
      {
          return getDrawElementProperty(drawElement, PROPERTY_KEY_ENDEVENT);
      }
      return false;
  }

  private static boolean hasProperties(DrawElement drawElement)
  {
      if (drawElement == null)
      {
          return false;
      }
      final DrawElementValue drawElementValue = drawElement.getDrawElementValue();
      if (drawElementValue == null)
      {
          return false;
      }

      return drawElementValue.hasProperties();
  }

  /** false by default */
  private static boolean getDrawElementProperty(DrawElement drawElement, String propertyKey)
  {
      if (drawElement == null)
      {
          return false;
      }
      final DrawElementValue drawElementValue = drawElement.getDrawElementValue();
      if (drawElementValue == null)
      {
          return false;
      }

      // A missing key reads as false, so only an explicit true marks a start or end module.
      return drawElementValue.getProperties().getBooleanPropertyValue(propertyKey, false);
  }

  /**
   * sets the EndEvent-property to true in the given drawElementValue
   */
  public static void markAsTWFEndModule(DrawElementValue drawElementValue)
  {
      setDrawElementValueProperty(drawElementValue, PROPERTY_KEY_ENDEVENT);
  }

  /**
   * sets the StartEvent-property to true in the given drawElementValue
   */
  public static void markAsTWFStartModule(DrawElementValue drawElementValue)
  {
      setDrawElementValueProperty(drawElementValue, PROPERTY_KEY_STARTEVENT);
  }

  private static void setDrawElementValueProperty(DrawElementValue drawElementValue, String propertyKey)
  {
      if (drawElementValue == null)
      {
          return;
      }
      // This only ever writes TRUE; a null value is silently ignored.
      drawElementValue.getProperties().setProperty(new BooleanProperty(propertyKey, Boolean.TRUE));

  }




  /**
   * Sets the repeat of the given connection line to "1" if it is a SequenceFlow
   * without condition type, connected to a Gateway, whose repeat is not yet set.
   */
  public static void checkAndSetDefaultRepeat(ConnectionLine connectionLine)
  {
      if (connectionLine instanceof SequenceFlow)
      {
        checkAndSetDefaultRepeat((SequenceFlow) connectionLine);
      }
  }

  public static void checkAndSetDefaultRepeat(SequenceFlow sequenceFlow)
  {
      // All three must hold: the flow's condition type is None, its source or its target is a
      // Gateway, and its repeat is not yet set.
      if (isCorrectSequenceFlowWithoutCardinality(sequenceFlow))
      {
          BPMNSequenceFlow bpmnSequenceFlow = sequenceFlow.getModuleSpecificDataObject();
          bpmnSequenceFlow.setRepeat("1");
          // The changed data object is handed back through the setter so the flow holds the new
          // repeat value.
          sequenceFlow.setModuleSpecificDataObject(bpmnSequenceFlow);
      }
  }

  private static boolean isCorrectSequenceFlowWithoutCardinality(SequenceFlow sequenceFlow)
  {
      if (isCorrectSequenceFlow(sequenceFlow) &&
              (isRepeatableDrawElement(sequenceFlow.getSource())
              || isRepeatableDrawElement(sequenceFlow.getTarget())))
      {
          BPMNSequenceFlow bpmnSequenceFlow = sequenceFlow.getModuleSpecificDataObject();
          String repeat = bpmnSequenceFlow.getRepeat();
          // Only an unset repeat counts, so a repeat already given on the flow is never replaced
          // by "1".
          return StringUtil.isNotSet(repeat);
      }
      return false;
  }

  /**
   * False for a null flow or a null data object, so the callers above need no null checks of their
   * own.
   */
  private static boolean isCorrectSequenceFlow(SequenceFlow sequenceFlow)
  {
      if (sequenceFlow != null)
      {
          BPMNSequenceFlow bpmnSequenceFlow = sequenceFlow.getModuleSpecificDataObject();
          if (bpmnSequenceFlow != null)
          {
              return bpmnSequenceFlow.isConditionType(BPMNSequenceFlowType.None);
          }
      }
      return false;
  }

  private static boolean isRepeatableDrawElement(DrawElement drawElement)
  {
      // Only Gateway instances, subclasses included, count as repeatable endpoints.
      return drawElement instanceof Gateway;
  }


  /**
   * Public keys under which name, comment and the properties container are stored in the returned
   * handlers.
   */
  public static final String PROPERTY_KEY_NAME = "Name";
  public static final String PROPERTY_KEY_TRANSLATABLE_NAME = "TranslatableName";
  public static final String PROPERTY_KEY_COMMENT = "Comment";
  public static final String PROPERTY_KEY_TRANSLATABLE_COMMENT = "TranslatableComment";
  public static final String PROPERTY_KEY_MODULE_PROPERTIES_CONTAINER = "ModulePropertiesContainer";

  /**
   * Boolean keys read by isTWFStartModule/isTWFEndModule and written by the mark methods.
   */
  private static final String PROPERTY_KEY_ENDEVENT = "EndEvent";
  private static final String PROPERTY_KEY_STARTEVENT = "StartEvent";

  public static final String PROPERTY_KEY_CONDITIONS = "Conditions";

}
