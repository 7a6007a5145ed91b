/*
 * Draws process-map connection lines as either standard lines or comment lines. A type given to
 * the constructor stays fixed. Without one, each new target that is handled may swap the dragged
 * line for the other kind when a ProcessMapComments or ProcessMapProcessUser element is involved.
 * canConnect holds the pairing rules, and the context menu tool also calls it to enable its
 * connect entries.
 */
package com.velnonex.ibis.configuration.workflowtool.processmap.tools;

import com.velnonex.ibis.configuration.workflowtool.designer.CompoundDrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.ConnectableAsSourceDrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.ConnectableAsTargetDrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElementValue;
import com.velnonex.ibis.configuration.workflowtool.designer.LabeledConnectionLine;
import com.velnonex.ibis.configuration.workflowtool.designer.generalshapes.ConnectionLine;
import com.velnonex.ibis.configuration.workflowtool.designer.generalshapes.ConnectionLineLabel;
import com.velnonex.ibis.configuration.workflowtool.designer.tools.ConnectionLineTool;
import com.velnonex.ibis.configuration.workflowtool.processmap.ProcessMapConnectionLineType;
import com.velnonex.ibis.configuration.workflowtool.processmap.shapes.ProcessMapComments;
import com.velnonex.ibis.configuration.workflowtool.processmap.shapes.ProcessMapCommentsConnectionLine;
import com.velnonex.ibis.configuration.workflowtool.processmap.shapes.ProcessMapConnectionLine;
import com.velnonex.ibis.configuration.workflowtool.processmap.shapes.ProcessMapProcessUser;

import java.awt.geom.Point2D;

public class ProcessMapConnectionLineTool extends ConnectionLineTool {
   /*
    * Fields
    */
   private ProcessMapConnectionLineType connectionLineType = null;
   /**
    * True only when no type was fixed at construction; the type is then worked out while dragging.
    */
   private boolean autodetectionMode = true;

   /*
    * Constructors
    */
   public ProcessMapConnectionLineTool() {
      this(null);
   }

   public ProcessMapConnectionLineTool(ProcessMapConnectionLineType connectionLineType) {
      this.connectionLineType = connectionLineType;
      autodetectionMode = connectionLineType == null;
   }

   /*
    * Methods
    */
   @Override
   protected ConnectionLine createConnectionLine(DrawElement source, DrawElement target) {
      // Any type other than Comments, including null before autodetection has run, gives a
      // standard line.
      if(connectionLineType == ProcessMapConnectionLineType.Comments) {
         return new ProcessMapCommentsConnectionLine(source, target);
      } else {
         return new ProcessMapConnectionLine(ProcessMapConnectionLineType.Standard, source, target);
      }
   }

   @Override
   public boolean isConnectableAsSource(DrawElement sourceDrawElement) {
      // With a line in progress, the candidate source is checked against the line's current target
      // by canConnect; before that, any ConnectableAsSourceDrawElement qualifies.
      if(connectionLine != null) {
         return canConnect(sourceDrawElement, connectionLine.getTarget(), connectionLineType);
      } else {
         return sourceDrawElement instanceof ConnectableAsSourceDrawElement;
      }
   }

   @Override
   public boolean isConnectableAsTarget(DrawElement targetDrawElement) {
      // Mirror of the source check, pairing the candidate with the line's source.
      if(connectionLine != null) {
         return canConnect(connectionLine.getSource(), targetDrawElement, connectionLineType);
      } else {
         return targetDrawElement instanceof ConnectableAsTargetDrawElement;
      }
   }

   /**
    * Both ends must be connectable. For Comments, exactly one end must be a ProcessMapComments, or
    * else exactly one end must be a ProcessMapProcessUser. Any other type, null included, refuses
    * every pair that touches either kind. Example: a comment as source and a user as target pass
    * as Comments through the first test but fail as Standard.
    */
   public static boolean canConnect(DrawElement source, DrawElement target, ProcessMapConnectionLineType withConnectionLineType) {
      if(!(source instanceof ConnectableAsSourceDrawElement) || !(target instanceof ConnectableAsTargetDrawElement)) {
         return false;
      } else {
         if(withConnectionLineType == ProcessMapConnectionLineType.Comments) {
            // use case comments

            if((source instanceof ProcessMapComments && !(target instanceof ProcessMapComments)) ||
                  (!(source instanceof ProcessMapComments) && target instanceof ProcessMapComments)) {
               return true;
            } else if((source instanceof ProcessMapProcessUser && !(target instanceof ProcessMapProcessUser)) ||
                  (!(source instanceof ProcessMapProcessUser) && target instanceof ProcessMapProcessUser)) {
               return true;
            } else {
               return false;
            }
         } else {
            // all other use cases

            if((source instanceof ProcessMapComments || target instanceof ProcessMapComments) ||
                  (source instanceof ProcessMapProcessUser || target instanceof ProcessMapProcessUser)) {
               return false;
            } else {
               return true;
            }
         }
      }
   }

   public ProcessMapConnectionLineType getConnectionLineType() {
      return connectionLineType;
   }

   @Override
   protected boolean handleNewTarget(Point2D modelPoint, DrawElement drawElementBeneathMouse) {
      // The type is settled before the base class handles the target, so that handling works on
      // the line kind that fits the element under the mouse.
      if(autodetectionMode) {
         changeConnectionLineTypeOnTheFly(modelPoint, drawElementBeneathMouse);
      }

      boolean attached = super.handleNewTarget(modelPoint, drawElementBeneathMouse);
      if(attached) {
         postProcessConnectableWithOtherConnectionLineAsNewTarget(modelPoint, drawElementBeneathMouse);
      }

      return attached;
   }

   private void changeConnectionLineTypeOnTheFly(Point2D modelPoint, DrawElement drawElementBeneathMouse) {
      // A comment or process user at either end, or under the mouse, calls for a comment line,
      // else a standard one. The line is rebuilt only when its class does not match; otherwise
      // only the type field changes.
      if(connectionLine != null && (connectionLine.getSource() instanceof ProcessMapComments ||
            connectionLine.getTarget() instanceof ProcessMapComments ||
            drawElementBeneathMouse instanceof ProcessMapComments ||

            connectionLine.getSource() instanceof ProcessMapProcessUser ||
            connectionLine.getTarget() instanceof ProcessMapProcessUser ||
            drawElementBeneathMouse instanceof ProcessMapProcessUser)) {

         if(!(connectionLine instanceof ProcessMapCommentsConnectionLine)) {
            newConnectionLineType(ProcessMapConnectionLineType.Comments);
         } else {
            connectionLineType = ProcessMapConnectionLineType.Comments;
         }
      } else {
         if(!(connectionLine instanceof ProcessMapConnectionLine)) {
            newConnectionLineType(ProcessMapConnectionLineType.Standard);
         } else {
            connectionLineType = ProcessMapConnectionLineType.Standard;
         }
      }
   }

   /**
    * Swaps the dragged line for one of the new type that keeps the old source, name, comment and a
    * copy of the label; the new line ends at virtualDrawElement, not at the old target.
    */
   private void newConnectionLineType(ProcessMapConnectionLineType newConnectionLineType) {
      connectionLineType = newConnectionLineType;

      DrawElementValue currentConnectionLineValue = connectionLine.getDrawElementValue();
      ConnectionLineLabel connectionLineLabelClone = null;

      if(connectionLine instanceof LabeledConnectionLine) {
         // A clone of the label, not the original, moves to the new line, and it is taken before
         // the old line leaves the model.
         ConnectionLineLabel originalConnectionLineLabel = ((LabeledConnectionLine)connectionLine).getConnectionLineLabel();
         if(originalConnectionLineLabel != null) {
            connectionLineLabelClone = (ConnectionLineLabel)originalConnectionLineLabel.clone();
         }
      }

      drawSurface.getModel().remove(connectionLine);
      // The source is read from the old line before the field is reassigned to the new one.
      connectionLine = createConnectionLine(connectionLine.getSource(), virtualDrawElement);

      DrawElementValue newConnectionLineValue = connectionLine.getDrawElementValue();
      // Either value may be null, and then nothing is carried over.
      if(currentConnectionLineValue != null && newConnectionLineValue != null) {
         // carry name and comment over to the replacing line
         newConnectionLineValue.setName(currentConnectionLineValue.getName());
         newConnectionLineValue.setComment(currentConnectionLineValue.getComment());
      }

      drawSurface.getModel().add(connectionLine);

      // The clone is tied to the new line through its parent, the line's anchored children and the
      // model; the casts rely on the new line being labeled and compound.
      if(connectionLineLabelClone != null) {
         connectionLineLabelClone.setParent((LabeledConnectionLine)connectionLine);
         ((CompoundDrawElement)connectionLine).getAnchoredChildren().addChild(connectionLineLabelClone);
         drawSurface.getModel().add(connectionLineLabelClone);
      }
   }

}
