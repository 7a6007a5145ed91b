/*
 * Extends the generic dragging tool with diagram rules: it limits which elements may be dragged
 * and, after a drag, swaps a connection line's kind when its two ends now sit in the same pool or
 * in different pools. changeTypeIfNecessary compares the pools of both ends to pick the new kind.
 * changeConnectionLineType then clones any label, removes the old line, builds a SequenceFlow or
 * MessageFlow on the same source and target, and adds it back with the label clone. Both the
 * removal and the addition are recorded as sub-edits of the bounds edit passed in, so one undo
 * reverts the drag and the type change together.
 */
package com.velnonex.ibis.configuration.workflowtool.bpd.tools;

import com.velnonex.ibis.configuration.workflowtool.bpd.BPDDrawElementValue;
import com.velnonex.ibis.configuration.workflowtool.bpd.BPDUtil;
import com.velnonex.ibis.configuration.workflowtool.bpd.model.connectingobjects.BPMNSequenceFlow;
import com.velnonex.ibis.configuration.workflowtool.bpd.model.connectingobjects.BPMNSequenceFlowType;
import com.velnonex.ibis.configuration.workflowtool.bpd.shapes.MessageFlow;
import com.velnonex.ibis.configuration.workflowtool.bpd.shapes.Pool;
import com.velnonex.ibis.configuration.workflowtool.bpd.shapes.PoolLane;
import com.velnonex.ibis.configuration.workflowtool.bpd.shapes.SequenceFlow;
import com.velnonex.ibis.configuration.workflowtool.designer.AnchoredDrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.CompoundDrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElementUtil;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElementValue;
import com.velnonex.ibis.configuration.workflowtool.designer.LabeledConnectionLine;
import com.velnonex.ibis.configuration.workflowtool.designer.generalshapes.ConnectionLine;
import com.velnonex.ibis.configuration.workflowtool.designer.generalshapes.ConnectionLineLabel;
import com.velnonex.ibis.configuration.workflowtool.designer.tools.BorderDetector;
import com.velnonex.ibis.configuration.workflowtool.designer.tools.DraggingTool;
import com.velnonex.ibis.configuration.workflowtool.designer.undoredo.UndoableAddDrawElementEdit;
import com.velnonex.ibis.configuration.workflowtool.designer.undoredo.UndoableBoundsEdit;
import com.velnonex.ibis.configuration.workflowtool.designer.undoredo.UndoableDeleteDrawElementEdit;

import java.awt.geom.Point2D;

public class BPDDraggingTool extends DraggingTool
{
  @Override
  protected boolean draggingPossible(DrawElement draggedItem, Point2D modelPoint) {
    // A drag is allowed only for a non-null element that is not a connection line. It must not be
    // anchored to another element unless it is a pool lane, and it must already be selected. An
    // element that may only be dragged by its border must also be grabbed inside its border
    // dragging area.
    return ((draggedItem != null)
        && !(draggedItem instanceof ConnectionLine))
        && ((!(draggedItem instanceof AnchoredDrawElement)) || (draggedItem instanceof PoolLane))
        && drawSurface.getSelectionModel().contains(draggedItem)
        && (!DrawElementUtil.isBorderOnlyDraggableDrawElement(draggedItem) ||
            BorderDetector.isInDraggingArea(draggedItem, modelPoint));
  }

  @Override
  protected void changeTypeIfNecessary(ConnectionLine connectionLine,
      UndoableBoundsEdit undoableEdit) {
    // Equal pools at both ends call for a sequence flow and different pools for a message flow. A
    // line that already has the matching kind, or that is neither a MessageFlow nor a
    // SequenceFlow, fails both checks and is left unchanged.
    if(shouldChangeToSequenceFlow(connectionLine)) {
      changeConnectionLineType(connectionLine, "BPD_Normal_Sequence_Flow", undoableEdit);
    } else if(shouldChangeToMessageFlow(connectionLine)) {
      changeConnectionLineType(connectionLine, "BPD_Message_Flow", undoableEdit);
    }
  }

  private void changeConnectionLineType(ConnectionLine connectionLine, String type,
      UndoableBoundsEdit undoableEdit) {
    // The old value and the label clone are taken before the old line is removed, so the name,
    // comment and label can be carried over to the replacement.
    DrawElementValue oldConnectionLineValue = connectionLine.getDrawElementValue();
    ConnectionLineLabel connectionLineLabelClone = cloneConnectionLineLabel(connectionLine);
    // The delete sub-edit is added to the bounds edit before the add sub-edit, so the two are
    // recorded in the same order the changes were made.
    removeOldConnectionLine(connectionLine, undoableEdit);
    connectionLine = createNewConnectionLine(connectionLine, type, oldConnectionLineValue);
    addNewConnectionLine(connectionLine, undoableEdit, connectionLineLabelClone);
  }

  private void removeOldConnectionLine(ConnectionLine connectionLine,
      UndoableBoundsEdit undoableEdit) {
    // The delete edit is created while the line is still in the model; the model removal follows
    // it.
    UndoableDeleteDrawElementEdit undoableDeleteConnectionLineEdit =
        new UndoableDeleteDrawElementEdit(drawSurface, connectionLine);
    drawSurface.getModel().remove(connectionLine);
    undoableEdit.addOtherEdit(undoableDeleteConnectionLineEdit);
  }

  private void addNewConnectionLine(ConnectionLine connectionLine,
      UndoableBoundsEdit undoableEdit, ConnectionLineLabel connectionLineLabelClone) {
    UndoableAddDrawElementEdit undoableAddConnectionLineEdit =
        new UndoableAddDrawElementEdit(drawSurface, connectionLine);
    drawSurface.getModel().add(connectionLine);
    

    // The label clone is attached only after the new line has been added to the model.
    addConnectionLineLabelClone(connectionLine, connectionLineLabelClone);

    undoableEdit.addOtherEdit(undoableAddConnectionLineEdit);
  }

  private ConnectionLine createNewConnectionLine(ConnectionLine connectionLine,
      String type, DrawElementValue currentConnectionLineValue) {
    // Only the two type strings passed by changeTypeIfNecessary reach here. A new sequence flow
    // gets a freshly built value, while a new message flow gets no value set here, so the old name
    // and comment are not copied to it.
    if("BPD_Normal_Sequence_Flow".equals(type)) {
      connectionLine = new SequenceFlow(connectionLine.getSource(), connectionLine.getTarget());
      BPDDrawElementValue newConnectionLineValue = createSequenceFlowValue(currentConnectionLineValue);
      connectionLine.setDrawElementValue(newConnectionLineValue);
    } else if("BPD_Message_Flow".equals(type)) {
      connectionLine = new MessageFlow(connectionLine.getSource(), connectionLine.getTarget());
    }
    return connectionLine;
  }

  private BPDDrawElementValue createSequenceFlowValue(DrawElementValue currentConnectionLineValue) {
    BPDDrawElementValue newConnectionLineValue = new BPDDrawElementValue();
    BPMNSequenceFlow bpmnSequenceFlow = new BPMNSequenceFlow();
    // The new sequence flow always starts with condition type None. Only the name and comment are
    // copied from the old value, and only when an old value exists.
    bpmnSequenceFlow.setConditionType(BPMNSequenceFlowType.None);
    bpmnSequenceFlow.saveSettingsTo(newConnectionLineValue);
    if(currentConnectionLineValue != null) {
      newConnectionLineValue.setName(currentConnectionLineValue.getName());
      newConnectionLineValue.setComment(currentConnectionLineValue.getComment());
    }
    return newConnectionLineValue;
  }

  private ConnectionLineLabel cloneConnectionLineLabel(ConnectionLine connectionLine) {
    ConnectionLineLabel connectionLineLabelClone = null;
    // Returns null when the line is not a LabeledConnectionLine or has no label; otherwise a clone
    // is returned, not the original label.
    if(connectionLine instanceof LabeledConnectionLine) {
      ConnectionLineLabel originalConnectionLineLabel =
          ((LabeledConnectionLine)connectionLine).getConnectionLineLabel();
      if(originalConnectionLineLabel != null) {
        connectionLineLabelClone = (ConnectionLineLabel) originalConnectionLineLabel.clone();
      }
    }
    return connectionLineLabelClone;
  }

  private void addConnectionLineLabelClone(DrawElement connectionLine,
      ConnectionLineLabel connectionLineLabelClone) {
    // A clone exists only when the old line was labeled. It is parented to the new line,
    // registered as one of its anchored children and added to the model.
    if(connectionLineLabelClone != null) {
      connectionLineLabelClone.setParent((LabeledConnectionLine)connectionLine);
      ((CompoundDrawElement)connectionLine).getAnchoredChildren().addChild(connectionLineLabelClone);
      drawSurface.getModel().add(connectionLineLabelClone);
    }
  }

  private boolean shouldChangeToMessageFlow(ConnectionLine connectionLine) {
    // Pools are compared by identity. For example, a SequenceFlow whose target was dragged into
    // another pool gives poolOfSource != poolOfTarget, so this returns true; a MessageFlow in the
    // same case returns false.
    if(connectionLine instanceof MessageFlow || connectionLine instanceof SequenceFlow) {
      Pool poolOfSource = BPDUtil.getPoolOfDrawElement(drawSurface, connectionLine.getSource());
      Pool poolOfTarget = BPDUtil.getPoolOfDrawElement(drawSurface, connectionLine.getTarget());
      return (poolOfSource != poolOfTarget) && !(connectionLine instanceof MessageFlow);
    }
    return false;
  }

  private boolean shouldChangeToSequenceFlow(ConnectionLine connectionLine) {
    // Mirror of the message-flow check: a MessageFlow whose ends are both moved into one pool
    // returns true here, while a SequenceFlow in the same case returns false.
    if(connectionLine instanceof MessageFlow || connectionLine instanceof SequenceFlow) {
      Pool poolOfSource = BPDUtil.getPoolOfDrawElement(drawSurface, connectionLine.getSource());
      Pool poolOfTarget = BPDUtil.getPoolOfDrawElement(drawSurface, connectionLine.getTarget());
      return (poolOfSource == poolOfTarget) && !(connectionLine instanceof SequenceFlow);
    }
    return false;
  }
}
