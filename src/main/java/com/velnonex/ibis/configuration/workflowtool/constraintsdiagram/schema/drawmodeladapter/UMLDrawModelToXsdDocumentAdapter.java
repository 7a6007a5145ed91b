/*
 * Brings the diagram's draw model in line with the XSD document's top level elements, complex
 * types and simple types, and wraps the changes in an undoable edit. The inherited mapping methods
 * create or reuse draw elements and record them in the shared draw object tracker. The tracker's
 * created and used sets then decide which elements the edit records as added and which are
 * removed. Newly created class elements are laid out beside the existing ones, or the whole model
 * is laid out when no class element sits at a positive X position.
 */
package com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.schema.drawmodeladapter;

import com.velnonex.ibis.configuration.utils.dialogs.instantmessages.InstantMessagingDialog;
import com.velnonex.ibis.configuration.utils.xsd.XsdComplexType;
import com.velnonex.ibis.configuration.utils.xsd.XsdElement;
import com.velnonex.ibis.configuration.utils.xsd.XsdSimpleType;
import com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.layouting.ConstraintsDiagramLayouter;
import com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.schema.undoredo.UndoableAdaptUMLToXsdEdit;
import com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.shapes.ClassDrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;
import com.velnonex.ibis.utils.IBISTracer;

import java.util.ArrayList;
import java.util.List;

/**
 * used to adapt UML DrawModel to XSD Document (for correct serialisation)
 */
public class UMLDrawModelToXsdDocumentAdapter extends UMLClassToXsdBitAdapter
{
   private static final IBISTracer Tracer = IBISTracer.getTracer(UMLDrawModelToXsdDocumentAdapter.class);

   /**
    *
    * @param context context used to map DrawElements to/from XSD Bits
    */
   public UMLDrawModelToXsdDocumentAdapter(UMLToXsdAdapterContext context)
   {
      super(context);
   }

   /**
    * Runs one full pass. The tracker is cleared at the start and again after the edit ends, so
    * each call begins with an empty record of created and used objects.
    */
   public UndoableAdaptUMLToXsdEdit adaptDrawModelToXsdDocument()
   {
      // The element list is copied before any mapping, so the list later handed to removal holds
      // only elements present at the start, not ones created during this pass.
      List<DrawElement> initialModuleList = new ArrayList<DrawElement>(context.getDrawModel()
                                                                              .getDrawElements());
      context.clearDrawObjectTracker();

      /*
       * !first initialise top level objects context,
       * so that adapting drawmodel to xsd document creates the correct
       * draw elements!
       */
      initTopLevelObjectsContextFromXsdDocument();

      /* first map the defined Elements */
      Tracer.debug("adaptDrawModelToXsdDocument() mapping top level elements...");
      // Elements are mapped before complex types, and complex types before simple types. Each
      // lookup passes the draw element already registered under that name in the top level
      // context, which the mapper then reuses or replaces.
      for (XsdElement topLevelXsdElement : context.getXsdDocument().getDefinedBits()
                                                  .getElements()
                                                  .values())
      {
         ClassDrawElement drawElement = context.getTopLevelObjectsContext()
                                               .getTopLevelElementDrawElement(topLevelXsdElement.getName());
         mapXsdElementToDrawElement(topLevelXsdElement, drawElement);
      }
      /* then map complex types */
      Tracer.debug("adaptDrawModelToXsdDocument() mapping top level complex types...");
      for (XsdComplexType topLevelXsdComplexType : context.getXsdDocument().getDefinedBits()
                                                          .getComplexTypes()
                                                          .values())
      {
         ClassDrawElement drawElement = context.getTopLevelObjectsContext()
                                               .getTopLevelComplexTypeDrawElement(topLevelXsdComplexType.getName());
         mapXsdComplexTypeToDrawElement(topLevelXsdComplexType, drawElement);
      }
      Tracer.debug("adaptDrawModelToXsdDocument() mapping top level simple types...");
      for (XsdSimpleType topLevelXsdSimpleType : context.getXsdDocument().getDefinedBits()
                                                        .getSimpleTypes()
                                                        .values())
      {
         ClassDrawElement drawElement = context.getTopLevelObjectsContext()
                                               .getTopLevelSimpleTypeDrawElement(topLevelXsdSimpleType.getName());
         mapXsdSimpleTypeToDrawElement(topLevelXsdSimpleType, drawElement);
      }

      //build the undoableEdit to make it possible to undo everything done in the following
      UndoableAdaptUMLToXsdEdit undoableEdit = new UndoableAdaptUMLToXsdEdit(context.getDrawSurface());
      undoableEdit.setCreatedDrawElements(context.getDrawObjectTracker()
                                                 .getCreatedDrawElements());
      // Deletion is worked out from the used set only after all three mapping loops have run, so
      // anything any loop marked as used is kept.
      undoableEdit.setDeletedDrawElements(removeUnusedDrawElements(initialModuleList,
                                                                   context.getDrawObjectTracker()
                                                                          .getUsedDrawElements()));

      //if draw elements have been added layout the model
      if (!context.getDrawObjectTracker()
                  .getCreatedClassDrawElements()
                  .isEmpty())
      {
         Tracer.debug("adaptDrawModelToXsdDocument() draw elements have been added");
         layoutCreatedClassDrawElements();
      }
      undoableEdit.end();
      // Class properties are refreshed only after unused elements have been removed and the
      // tracker cleared, so only the elements that remain are updated.
      context.clearDrawObjectTracker();

      /* update properties for classes that have xsdbits;
       * this is done after removing draw elements */
      updateAllClassDrawElementsPropertiesFromXsdBits();

      // notify listeners that the model has changed
      context.getDrawSurface().modelChanged(context.getDrawModel());

      return undoableEdit;
   }

   /**
    * Reads the rightmost edge before the created elements are sized. It then either moves just the
    * created elements into a block to the right of that edge or lays out the whole model.
    */
   private void layoutCreatedClassDrawElements()
   {
      //get rightmost x position of any existing class draw element
      double rightMostXPos = getRightMostXPosOfAllClassDrawElements();

      //fix the drawElement sizes of all created drawElements
      initDrawElementSizes(context.getDrawObjectTracker()
                                  .getCreatedClassDrawElements());

      //layout
      try
      {
         ConstraintsDiagramLayouter layouter = new ConstraintsDiagramLayouter();

         //place the created drawElements to the right of the existing ones
         if (rightMostXPos > 0)
         {
            Tracer.debug("adaptDrawModelToXsdDocument() calling layout() for createdDrawElements");
            // Example: if the rightmost existing edge is at 400, the new elements are laid out
            // starting at x 450, y 65.
            double targetXPos = rightMostXPos + 50;
            double targetYPos = 65;
            //layout just the new elements
            layouter.layoutAndMove(context.getDrawSurface(),
            		               getDrawElementsToLayout(context.getDrawObjectTracker().getCreatedDrawElements()),
                                   null,
                                   targetXPos,
                                   targetYPos);
         }
         else
         {
            // otherwise layout the whole diagram
            Tracer.debug("adaptDrawModelToXsdDocument() calling layout() for whole drawModel");
            // Reached when no class element has an X above zero, for example a model that was
            // empty or had every element at X 0.
            layouter.layout(context.getDrawModel());
         }
      }
      catch (Exception e)
      {
         // A layout failure is logged and shown to the user, but the mapping already done and the
         // edit are kept.
         Tracer.error("error layouting diagram", e);
         InstantMessagingDialog.addToolsetException("Could not layout the diagram.", e);
      }
   }

   /**
    * Returns the largest X plus width over class elements whose X is above zero, or 0 when there
    * are none. For example, elements at X 100 width 120 and X 300 width 80 give 380. Elements at X
    * 0 or below never push new elements to the right.
    */
   private double getRightMostXPosOfAllClassDrawElements()
   {
      double xPos = 0;
      for (DrawElement drawElement : context.getDrawModel().getDrawElements())
      {
         if (drawElement instanceof ClassDrawElement)
         {
            ClassDrawElement classDrawElement = (ClassDrawElement) drawElement;
            if (classDrawElement.getX() > 0)
            {
               double drawElementRightXPos = classDrawElement.getX() + classDrawElement.getWidth();
               if (drawElementRightXPos > xPos)
               {
                  xPos = drawElementRightXPos;
               }
            }
         }
      }
      return xPos;
   }
}
