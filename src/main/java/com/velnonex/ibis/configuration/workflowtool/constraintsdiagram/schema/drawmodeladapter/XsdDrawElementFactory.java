package com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.schema.drawmodeladapter;

import com.velnonex.ibis.configuration.utils.xsd.XsdBit;
import com.velnonex.ibis.configuration.utils.xsd.XsdBuildinType;
import com.velnonex.ibis.configuration.utils.xsd.XsdComplexType;
import com.velnonex.ibis.configuration.utils.xsd.XsdElement;
import com.velnonex.ibis.configuration.utils.xsd.XsdSimpleType;
import com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.ConstraintsDiagramDrawElementValue;
import com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.schema.uml.BaseXsdUMLClass;
import com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.schema.uml.XsdBuiltInTypeUMLClass;
import com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.schema.uml.XsdComplexTypeUMLClass;
import com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.schema.uml.XsdElementUMLClass;
import com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.schema.uml.XsdSimpleTypeUMLClass;
import com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.shapes.AssociationConnectionLine;
import com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.shapes.ClassDrawElement;
import com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.shapes.GeneralizationConnectionLine;
import com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.uml.UMLAssociation;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawModel;
import com.velnonex.ibis.configuration.workflowtool.designer.generalshapes.ConnectionLine;
import com.velnonex.ibis.configuration.workflowtool.designer.generalshapes.ConnectionLineLabel;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.StringUtil;

import java.awt.Point;

/**
 * creates draw elements (shapes and lines) for elements of the xml schema uml;
 * the draw elements will be added to the draw model
 */
public class XsdDrawElementFactory
{

   /**
    * Tracer calls run on every create, so the xsdBit passed in must not be null.
    */
   private final static IBISTracer Tracer = IBISTracer.getTracer(XsdDrawElementFactory.class);

   private final DrawModel drawModel;

   private final DrawObjectTracker drawObjectTracker = new DrawObjectTracker();

   public XsdDrawElementFactory(DrawModel drawModel)
   {
      this.drawModel = drawModel;
   }

   /**
    * creates a new draw element (shape) for the given xsd bit (which must represent an external
    * element, type or built-in type);
    * the draw element will be added to the draw model
    */
   public ClassDrawElement createDrawElementForExternalXsdBit(XsdBit xsdBit)
   {
      return createDrawElementForXsdBit(xsdBit, true);
   }

   /**
    * creates a new draw element (shape) for the given xsd bit (which must represent an internal
    * element, type or built-in type);
    * the draw element will be added to the draw model
    */
   public ClassDrawElement createDrawElementForXsdBit(XsdBit xsdBit)
   {
      return createDrawElementForXsdBit(xsdBit, false);
   }

   /**
    * creates a new draw element (shape) for the given xsd bit (which must represent an element, type or built-in type).
    * 
    * the draw element will be added to the draw model
    */
   private ClassDrawElement createDrawElementForXsdBit(XsdBit xsdBit, boolean isExternal)
   {
      Tracer.debug("createDrawElementForXsdBit() xsdBit '" + xsdBit.getName() + "' (category: "
                  + xsdBit.getCategoryName() + ")");

      // first create the value object
      ConstraintsDiagramDrawElementValue drawElementValue = new ConstraintsDiagramDrawElementValue();

      // and then create and initialize the uml class (which is encapsulated in the value object)
      // categories: 1 = element, 5 = complex type, 4 = simple type, 3 = built-in type
      BaseXsdUMLClass umlClass;
      // The category decides both the UML class and the cast. A bit whose category does not match
      // its Java type fails with a ClassCastException.
      if (xsdBit.getCategory() == XsdBit.ELEMENT_NODE)
      {
         umlClass = new XsdElementUMLClass((XsdElement)xsdBit);
      }
      else
      {
         if (xsdBit.getCategory() == XsdBit.COMPLEX_TYPE)
         {
            umlClass = new XsdComplexTypeUMLClass((XsdComplexType)xsdBit);
         }
         else if (xsdBit.getCategory() == XsdBit.SIMPLE_TYPE)
         {
            umlClass = new XsdSimpleTypeUMLClass((XsdSimpleType)xsdBit);
         }
         else if (xsdBit.getCategory() == XsdBit.BUILDIN_TYPE)
         {
            umlClass = new XsdBuiltInTypeUMLClass((XsdBuildinType)xsdBit);
         }
         else
         {
            // Any other category is rejected before anything is created, tracked or added to the
            // draw model.
            throw new IllegalArgumentException("Illegal value for xsdBit");
         }
      }

      // Set before the class is attached to the value object, so the flag is in place when its
      // values are written.
      umlClass.setExternal(isExternal);

      drawElementValue.setUMLElement(umlClass);
      // Keep this order: the value object holds the UML class before the class writes its values
      // into it.
      umlClass.setValuesTo(drawElementValue);

      // next create the elements-draw-element
      ClassDrawElement module = new ClassDrawElement(new Point(0, 0));
      module.setDrawElementValue(drawElementValue);

      if (drawObjectTracker != null)
      {
         // Each new shape is recorded as both created and used by this factory.
         drawObjectTracker.addCreatedClassDrawElement(module);
         drawObjectTracker.addUsedClassDrawElement(module);
      }

      // The shape is tracked before it joins the model, so the returned element is already part of
      // both.
      drawModel.add(module);
      Tracer.debug("createDrawElementForXsdBit() created drawElement: " + module);
      return module;
   }

   /**
    * creates and returns a generalization relationship between the given contents 
    */
   public ConnectionLine createGeneralization(DrawElement childModule, DrawElement parentModule)
   {
      Tracer.debug("createGeneralization() childModule: " + childModule);
      // Generalization lines get no draw element value, unlike association lines.
      ConnectionLine connectionLine = new GeneralizationConnectionLine(childModule, parentModule);

      if (drawObjectTracker != null)
      {
         drawObjectTracker.addCreatedConnectionLine(connectionLine);
         drawObjectTracker.addUsedConnectionLine(connectionLine);
      }

      drawModel.add(connectionLine);
      Tracer.debug("createGeneralization() created drawElement: " + connectionLine);
      return connectionLine;
   }

   /**
    * creates and returns an association connection line between the given contents 
    */
   public ConnectionLine createAssociation(DrawElement sourceModule, DrawElement targetModule, String name)
   {
      return createCDAssociation(sourceModule, targetModule, name, "association");
   }

   /**
    * creates and returns an aggregation connection line between the given contents 
    */
   public ConnectionLine createAggregation(DrawElement sourceModule, DrawElement targetModule, String name)
   {
      return createCDAssociation(sourceModule, targetModule, name, "aggregation");
   }

   /**
    * creates and returns a composition connection line between the given contents 
    */
   public ConnectionLine createComposition(DrawElement sourceModule, DrawElement targetModule, String name)
   {
      return createCDAssociation(sourceModule, targetModule, name, "composition");
   }

   /**
    * this method creates and returns an association, aggregation or composition connection line between the given contents;
    * a label is added if a name is set
    */
   private ConnectionLine createCDAssociation(DrawElement sourceModule, DrawElement targetModule, String name,
            String umlAssociationType)
   {
      Tracer.debug("createCDAssociation() type:" + umlAssociationType + ", sourceModule: " + sourceModule);
      ConstraintsDiagramDrawElementValue valueObject = new ConstraintsDiagramDrawElementValue();
      UMLAssociation umlAssociation = new UMLAssociation(valueObject);
      umlAssociation.setName(name);
      // Only "association", "aggregation" or "composition" reach here, via the three public
      // methods.
      umlAssociation.setType(umlAssociationType);
      // Same order as for shapes: the value object holds the association before it writes its
      // values.
      valueObject.setUMLElement(umlAssociation);
      umlAssociation.setValuesTo(valueObject);

      AssociationConnectionLine connectionLine = new AssociationConnectionLine(sourceModule, targetModule);
      connectionLine.setDrawElementValue(valueObject);

      if (drawObjectTracker != null)
      {
         drawObjectTracker.addCreatedConnectionLine(connectionLine);
         drawObjectTracker.addUsedConnectionLine(connectionLine);
      }

      drawModel.add(connectionLine);
      Tracer.debug("createCDAssociation() created drawElement: " + connectionLine);

      // No label is made when the name is not set, for example when it is null. The label is added
      // to the model but not to the draw object tracker.
      if (StringUtil.isSet(name))
      {
         ConnectionLineLabel connectionLineLabel = new ConnectionLineLabel(connectionLine, 50.0);
         drawModel.add(connectionLineLabel);
      }

      return connectionLine;
   }

   /**
    * Returns the factory's own tracker, so clearDrawObjectTracker empties what callers hold.
    */
   public DrawObjectTracker getDrawObjectTracker()
   {
      return drawObjectTracker;
   }

   public void clearDrawObjectTracker()
   {
      drawObjectTracker.clear();
   }
}
