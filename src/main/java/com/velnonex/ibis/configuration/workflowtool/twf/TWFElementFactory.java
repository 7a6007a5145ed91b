/*
 * Turns a tool's identifier string into a new drawing element for the technical workflow designer,
 * placed at a given point. createDrawElement compares the identifier against a fixed set of names,
 * ignoring case, and builds the matching shape; frames, comments and text also receive the
 * TechnicalWorkflowChildArranger singleton. The names are the same drag-and-drop identifiers that
 * TWFElementType declares.
 */
package com.velnonex.ibis.configuration.workflowtool.twf;

import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.generalshapes.Comments;
import com.velnonex.ibis.configuration.workflowtool.designer.generalshapes.Frames;
import com.velnonex.ibis.configuration.workflowtool.designer.generalshapes.TextDrawElement;
import com.velnonex.ibis.configuration.workflowtool.el.shapes.Flow;
import com.velnonex.ibis.configuration.workflowtool.el.shapes.ForEach;
import com.velnonex.ibis.configuration.workflowtool.el.shapes.If;
import com.velnonex.ibis.configuration.workflowtool.el.shapes.Pick;
import com.velnonex.ibis.configuration.workflowtool.el.shapes.Procezz;
import com.velnonex.ibis.configuration.workflowtool.el.shapes.RepeatUntil;
import com.velnonex.ibis.configuration.workflowtool.el.shapes.Scope;
import com.velnonex.ibis.configuration.workflowtool.el.shapes.Switch;
import com.velnonex.ibis.configuration.workflowtool.el.shapes.While;
import com.velnonex.ibis.configuration.workflowtool.twf.shapes.PartnerManagement;
import com.velnonex.ibis.configuration.workflowtool.twf.shapes.TechnicalWorkflowChildArranger;
import com.velnonex.ibis.configuration.workflowtool.twf.shapes.TransactionScope;
import com.velnonex.ibis.utils.IBISTracer;

import java.awt.Point;

/**
 * Factory providing methods to create new DrawElements for a Technical Workflow model.
 *
 */
public class TWFElementFactory {
   
   private static IBISTracer Tracer = IBISTracer.getTracer( TWFElementFactory.class);

   /**
    * Creates a new DrawElement, based on the given model value.
    * 
    * @param identifier The model value of the DrawElement.
    * @param position The location the new element should be placed at.
    * @return The new DrawElement, or null if the identifier is unknown
    */
   public static DrawElement createDrawElement(String identifier, Point position) {
      // Every call is traced at debug level, including those with unknown identifiers that end up
      // returning null.
      Tracer.debug("createDrawElement(identifier=" + identifier + ", position=" + position + ")");
      // The result stays null unless one branch matches, and callers must handle that null.
      DrawElement result = null;
      
      //comments / frames
      //-----------------
      if( identifier.equalsIgnoreCase("Label") ) {
         // The identifier "Label" produces a Frames element, in line with TWFElementType.Frame,
         // which is registered under "Label".
         result =  new Frames( position, TechnicalWorkflowChildArranger.getInstance() );
      } else if (identifier.equalsIgnoreCase("Comment")) {
        result = new Comments(position, TechnicalWorkflowChildArranger.getInstance());
      } else if( identifier.equalsIgnoreCase("Text") ) {
         result = new TextDrawElement(position, TechnicalWorkflowChildArranger.getInstance());
      } else if( identifier.equalsIgnoreCase("PartnerManagement") ) {
         // From this branch on, the shapes are built from the position alone, with no child
         // arranger.
         result = new PartnerManagement( position );
      } 
      else if( identifier.equalsIgnoreCase("Scope") ) {
         result = new Scope( position );
      } else if( identifier.equalsIgnoreCase("SwitchLoop") ) {
         // "SwitchLoop", "WhileLoop", "RepeatUntilLoop" and "ForEachLoop" carry a Loop suffix that
         // their shape classes do not.
         result = new Switch( position );
      } else if( identifier.equalsIgnoreCase("Flow") ) {
         result = new Flow( position );
      } else if( identifier.equalsIgnoreCase("If") ) {
         result = new If( position);
      } else if( identifier.equalsIgnoreCase("WhileLoop") ) {
         result = new While( position );
      } else if( identifier.equalsIgnoreCase("RepeatUntilLoop") ) {
         result = new RepeatUntil( position );
      } else if( identifier.equalsIgnoreCase("ForEachLoop") ) {
         result = new ForEach( position );
      } else if( identifier.equalsIgnoreCase("Pick") ) {
         result = new Pick( position );
      } else if( identifier.equalsIgnoreCase("Process") ) {
         result = new Procezz( position );
      } else if (identifier.equalsIgnoreCase("TransactionScope")){
    	  result = new TransactionScope(position);
      }
      
      
      // A null identifier never gets here, because the first equalsIgnoreCase call on it throws a
      // NullPointerException.
      return result;
   }
   
}
