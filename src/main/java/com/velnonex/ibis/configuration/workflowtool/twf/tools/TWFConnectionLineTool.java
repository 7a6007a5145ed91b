/*
 * Specializes the generic connection line tool for technical workflows: it picks the line type
 * from the source shape and leaves connectability checks to TWFConnectionLineValidator. It also
 * keeps module workflow properties in step when an existing line is re-attached.
 * addNewConnectionLine validates first. If undoableReallocationEdit holds a reallocation, it
 * compares old and new endpoints and calls connectionLineReassigned, then adds catch-all
 * configuration for scope handler lines, and finally hands over to the base class.
 * connectionLineReassigned is static and takes the surface and every endpoint value as arguments,
 * recording before and after values on the undo edit around each move it makes.
 */
package com.velnonex.ibis.configuration.workflowtool.twf.tools;

import com.velnonex.ibis.configuration.workflowtool.designer.AnchoredDrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElementValue;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawSurface;
import com.velnonex.ibis.configuration.workflowtool.designer.InboundOutboundChild;
import com.velnonex.ibis.configuration.workflowtool.designer.generalshapes.ConnectionLine;
import com.velnonex.ibis.configuration.workflowtool.designer.tools.ConnectionLineTool;
import com.velnonex.ibis.configuration.workflowtool.designer.undoredo.UndoableConnectionLineSourceAndTargetEdit;
import com.velnonex.ibis.configuration.workflowtool.el.shapes.ELChild;
import com.velnonex.ibis.configuration.workflowtool.el.shapes.ForEach;
import com.velnonex.ibis.configuration.workflowtool.el.shapes.If;
import com.velnonex.ibis.configuration.workflowtool.el.shapes.RepeatUntil;
import com.velnonex.ibis.configuration.workflowtool.el.shapes.ScopeHandlerChild;
import com.velnonex.ibis.configuration.workflowtool.el.shapes.ScopeTransition;
import com.velnonex.ibis.configuration.workflowtool.el.shapes.Switch;
import com.velnonex.ibis.configuration.workflowtool.el.shapes.While;
import com.velnonex.ibis.configuration.workflowtool.twf.DrawPanelTechnicalWorkflowTestBase;
import com.velnonex.ibis.configuration.workflowtool.twf.TWFConnectionLineValidator;
import com.velnonex.ibis.configuration.workflowtool.twf.TechnicalWorkflowDrawElementValue;
import com.velnonex.ibis.configuration.workflowtool.twf.actions.ConnectModulesAction;
import com.velnonex.ibis.configuration.workflowtool.twf.actions.ModulePropertiesHelper;
import com.velnonex.ibis.configuration.workflowtool.twf.shapes.ModuleTransition;
import com.velnonex.ibis.configuration.workflowtool.twf.shapes.TechnicalWorkflowModule;
import com.velnonex.ibis.configuration.workflowtool.twf.shapes.TransactionScopeChild;
import com.velnonex.ibis.configuration.workflowtool.twf.shapes.TransactionScopeHandlerChild;
import com.velnonex.ibis.utils.property.type.IBISProperty;

/**
 * Handles connection lines in a technical workflow
 *
 */
public class TWFConnectionLineTool extends ConnectionLineTool {

  /**
   * @inheritDoc
   */
  @Override
  protected ConnectionLine createConnectionLine(DrawElement source, DrawElement target) {
    // Handler children of a scope and of a transaction scope both get a ScopeTransition; every
    // other source gets a ModuleTransition.
    if (source instanceof ScopeHandlerChild) {
      return new ScopeTransition(source, target);
    }
    if (source instanceof TransactionScopeHandlerChild) {
      return new ScopeTransition(source, target);
    }
    return new ModuleTransition(source, target);
  }

  /**
   * @inheritDoc
   */
  @Override
  protected boolean addNewConnectionLine(ConnectionLine connectionLine) {
    // A new validator is built from the current drawSurface on each call; if it rejects the line,
    // none of the property moves below run and the base class is never asked to add it.
    TWFConnectionLineValidator validator = new TWFConnectionLineValidator(drawSurface);
    if (!validator.canAddConnectionLine(connectionLine)) {
      return false;
    }
    // undoableReallocationEdit is non-null when the end of an existing line is being re-attached,
    // and its old values hold the endpoints from before the drag. Each endpoint value is cast to
    // TechnicalWorkflowDrawElementValue, so an endpoint carrying another value type throws
    // ClassCastException here.
    if (undoableReallocationEdit != null) {
      UndoableConnectionLineSourceAndTargetEdit.ConnectionLineSourceAndTarget oldValues = undoableReallocationEdit.getOldValues();
      DrawElement oldSource = oldValues.getSource();
      TechnicalWorkflowDrawElementValue oldSourceValue = (TechnicalWorkflowDrawElementValue) oldSource.getDrawElementValue();
      DrawElement oldTarget = oldValues.getTarget();
      TechnicalWorkflowDrawElementValue oldTargetValue = (TechnicalWorkflowDrawElementValue) oldTarget.getDrawElementValue();
      DrawElement newSource = connectionLine.getSource();
      TechnicalWorkflowDrawElementValue newSourceValue = (TechnicalWorkflowDrawElementValue) newSource.getDrawElementValue();
      DrawElement newTarget = connectionLine.getTarget();
      TechnicalWorkflowDrawElementValue newTargetValue = (TechnicalWorkflowDrawElementValue) newTarget.getDrawElementValue();
      // Compared by reference: dropping an end back on the element it came from skips every
      // property move.
      if (oldSource != newSource || oldTarget != newTarget) {
        connectionLineReassigned(drawSurface, 
            oldSource, oldSourceValue, 
            oldTarget, oldTargetValue, 
            newSource, newSourceValue, 
            newTarget, newTargetValue, 
            undoableReallocationEdit);
      }
    }
    // Only scope handler sources get catch-all configuration; a ScopeTransition from a
    // TransactionScopeHandlerChild gets none.
    if (connectionLine instanceof ScopeTransition && connectionLine.getSource() instanceof ScopeHandlerChild) {
      ConnectModulesAction.addCatchAllConfiguration(drawSurface, (ScopeTransition) connectionLine);
    }
    // The property changes above are already applied by the time the base class decides the result
    // returned here.
    return super.addNewConnectionLine(connectionLine);
  }

  public static void connectionLineReassigned(DrawSurface drawSurface, 
      DrawElement oldSource, TechnicalWorkflowDrawElementValue oldSourceValue, 
      DrawElement oldTarget, TechnicalWorkflowDrawElementValue oldTargetValue, 
      DrawElement newSource, TechnicalWorkflowDrawElementValue newSourceValue, 
      DrawElement newTarget, TechnicalWorkflowDrawElementValue newTargetValue, 
      UndoableConnectionLineSourceAndTargetEdit undoableEdit) {
    
    // Once set, alreadyReassigned makes the Demultiplexer, Splitter and Multiplexer move blocks
    // exclusive of each other. It also skips every later block except the test points notification
    // at the end.
    boolean alreadyReassigned = false;
    boolean otherSource = oldSource != newSource;
    boolean otherTarget = oldTarget != newTarget;
    
    /*
     * Demultiplexer / Splitter source moved to another module of the same kind
     */
    if (!alreadyReassigned && otherSource && oldSource instanceof TechnicalWorkflowModule && newSource instanceof TechnicalWorkflowModule) {
      // When a Demultiplexer source is swapped for another Demultiplexer, the properties removed
      // from the old source for the old target are set unchanged on the new source. Example:
      // moving the start of a line from Demultiplexer A to Demultiplexer B carries A's entries for
      // that target over to B.
      if (oldSourceValue.isPlugin("Demultiplexer") && newSourceValue.isPlugin("Demultiplexer")) {
        // move the module workflow properties from the old to the new source
        alreadyReassigned = true;
        // Each changed element is snapshotted before and after its change, so the undo edit can
        // restore both old and new source; with a null edit the moves happen unrecorded.
        if (undoableEdit != null) {
          undoableEdit.keepAdditionalOldDrawElementValues(oldSource);
        }
        IBISProperty[] oldProps = ModulePropertiesHelper.removeAllModuleWorkflowProperties(oldSourceValue, oldTargetValue);
        if (undoableEdit != null) {
          undoableEdit.keepAdditionalNewDrawElementValues(oldSource);
        }
        if (undoableEdit != null) {
          undoableEdit.keepAdditionalOldDrawElementValues(newSource);
        }
        newSourceValue.getProperties().setProperties(oldProps);
        if (undoableEdit != null) {
          undoableEdit.keepAdditionalNewDrawElementValues(newSource);
        }
      }
    }
    if (!alreadyReassigned && otherSource && oldSource instanceof TechnicalWorkflowModule && newSource instanceof TechnicalWorkflowModule) {
      // Same move as the Demultiplexer block, for Splitter modules; it can run only if that block
      // did not match.
      if (oldSourceValue.isPlugin("Splitter") && newSourceValue.isPlugin("Splitter")) {
        // move the module workflow properties from the old to the new source
        alreadyReassigned = true;
        if (undoableEdit != null) {
          undoableEdit.keepAdditionalOldDrawElementValues(oldSource);
        }
        IBISProperty[] oldProps = ModulePropertiesHelper.removeAllModuleWorkflowProperties(oldSourceValue, oldTargetValue);
        if (undoableEdit != null) {
          undoableEdit.keepAdditionalNewDrawElementValues(oldSource);
        }
        if (undoableEdit != null) {
          undoableEdit.keepAdditionalOldDrawElementValues(newSource);
        }
        newSourceValue.getProperties().setProperties(oldProps);
        if (undoableEdit != null) {
          undoableEdit.keepAdditionalNewDrawElementValues(newSource);
        }
      }
    }

    /*
     * --> Multiplexer
     */
    if (!alreadyReassigned && otherTarget && oldTarget instanceof TechnicalWorkflowModule && newTarget instanceof TechnicalWorkflowModule) {
      // Mirror of the source cases: the entries the old Multiplexer target holds for the old
      // source are removed (note the swapped argument order) and set on the new Multiplexer
      // target.
      if (oldTargetValue.isPlugin("Multiplexer") && newTargetValue.isPlugin("Multiplexer")) {
        // move the module workflow properties from the old to the new target
        alreadyReassigned = true;
        if (undoableEdit != null) {
          undoableEdit.keepAdditionalOldDrawElementValues(oldTarget);
        }
        IBISProperty[] oldProps = ModulePropertiesHelper.removeAllModuleWorkflowProperties(oldTargetValue, oldSourceValue);
        if (undoableEdit != null) {
          undoableEdit.keepAdditionalNewDrawElementValues(oldTarget);
        }
        if (undoableEdit != null) {
          undoableEdit.keepAdditionalOldDrawElementValues(newTarget);
        }
        newTargetValue.getProperties().setProperties(oldProps);
        if (undoableEdit != null) {
          undoableEdit.keepAdditionalNewDrawElementValues(newTarget);
        }
      }
    }

    /*
     * X --> Y
     */
    if (!alreadyReassigned && newSource instanceof TechnicalWorkflowModule && newTarget instanceof TechnicalWorkflowModule) {
      
      // Reached only when no like-for-like move happened and both new endpoints are modules. A
      // Splitter or Demultiplexer new source that gets a different target has its entries
      // rewritten from the old target to the new one. An old source of those kinds that lost the
      // line has its entries for the old target removed.
      if (otherTarget) {
        if (newSourceValue.isPlugin("Splitter")) {
          ModulePropertiesHelper.modify(newSourceValue, oldTargetValue, newTargetValue);
        }
      }
      if (otherSource) {
        if (oldSourceValue.isPlugin("Splitter")) {
          ModulePropertiesHelper.removeAllModuleWorkflowProperties(oldSourceValue, oldTargetValue);
        }
      }
      
      if (otherTarget) {
        if (newSourceValue.isPlugin("Demultiplexer")) {
          ModulePropertiesHelper.modify(newSourceValue, oldTargetValue, newTargetValue);
        }
      }
      if (otherSource) {
        if (oldSourceValue.isPlugin("Demultiplexer")) {
          ModulePropertiesHelper.removeAllModuleWorkflowProperties(oldSourceValue, oldTargetValue);
        }
      }
      
      // For a Multiplexer the roles swap: a new Multiplexer target renames its entry from the old
      // source to the new, and an old Multiplexer target that lost the line drops the entry for
      // the old source.
      if (otherSource) {
        if (newTargetValue.isPlugin("Multiplexer")) {
          ModulePropertiesHelper.modify(newTargetValue, oldSourceValue, newSourceValue);
        }
      }
      if (otherTarget) {
        if (oldTargetValue.isPlugin("Multiplexer")) {
          ModulePropertiesHelper.removeAllModuleWorkflowProperties(oldTargetValue, oldSourceValue);
        }
      }
    }
    
    // The X --> Y block does not set alreadyReassigned, so this block can run after it too.
    if (!alreadyReassigned && otherTarget) {
      // inbound or scope handler children reassign the properties of their parent
      if (oldSource instanceof InboundOutboundChild && ((InboundOutboundChild)oldSource).isInbound()) {
        DrawElement parentElement = ((InboundOutboundChild)oldSource).getParent();
        DrawElementValue parentElementValue = parentElement.getDrawElementValue();
        // For inbound and handler children the parent's value, not the child's, is passed to
        // modify.
        ModulePropertiesHelper.modify(parentElementValue, oldTargetValue, newTargetValue);
      }
      if (oldSource instanceof ScopeHandlerChild || oldSource instanceof TransactionScopeHandlerChild) {
        DrawElement parentElement = ((AnchoredDrawElement)oldSource).getParent();
        DrawElementValue parentElementValue = parentElement.getDrawElementValue();
        ModulePropertiesHelper.modify(parentElementValue, oldTargetValue, newTargetValue);
      }
      // A Demultiplexer or Splitter source whose line end is moved onto an inbound or outbound
      // child updates its own entry from the old target to the new one.
      if (oldSource instanceof TechnicalWorkflowModule && oldSourceValue.isPlugin("Demultiplexer") && newTarget instanceof InboundOutboundChild) {
        ModulePropertiesHelper.modify(oldSourceValue, oldTargetValue, newTargetValue);
      }
      if (oldSource instanceof TechnicalWorkflowModule && oldSourceValue.isPlugin("Splitter") && newTarget instanceof InboundOutboundChild) {
        ModulePropertiesHelper.modify(oldSourceValue, oldTargetValue, newTargetValue);
      }
    }

    /*
     * * --> Multiplexer
     */
    if (!alreadyReassigned && otherSource && oldTarget instanceof TechnicalWorkflowModule) {
      // When the source end of a line into a Multiplexer moves to an EL child or a transaction
      // scope child, the Multiplexer renames its entry from the old source to the new one.
      if (oldTargetValue.isPlugin("Multiplexer")) {
        if (newSource instanceof ELChild || newSource instanceof TransactionScopeChild) {
          ModulePropertiesHelper.modify(oldTargetValue, oldSourceValue, newSourceValue);
        }
      }
    }
    // Not guarded by alreadyReassigned, so a test mode panel is told about every reassignment,
    // with the ids of all four endpoint values.
    if (drawSurface instanceof DrawPanelTechnicalWorkflowTestBase) {
      DrawPanelTechnicalWorkflowTestBase testModePanel = (DrawPanelTechnicalWorkflowTestBase) drawSurface;
      // inform the test points container about the reassigned connection line
      testModePanel.getTestPointsContainer().connectionLineReassigned(drawSurface.getCurrentWorkflowIdentifier(), oldSourceValue.getId(), oldTargetValue.getId(), newSourceValue.getId(), newTargetValue.getId(), drawSurface);
    }
  }

  /**
   * @inheritDoc
   */
  @Override
  public boolean isConnectableAsSource(DrawElement sourceDrawElement) {
    // A fresh validator per call, given the tool's current connectionLine field along with the
    // candidate element.
    TWFConnectionLineValidator validator = new TWFConnectionLineValidator(drawSurface);
    return validator.isConnectableAsSource(sourceDrawElement, connectionLine);
  }

  /**
   * @inheritDoc
   */
  @Override
  public boolean isConnectableAsTarget(DrawElement targetDrawElement) {
    TWFConnectionLineValidator validator = new TWFConnectionLineValidator(drawSurface);
    return validator.isConnectableAsTarget(targetDrawElement, connectionLine);
  }

  /**
   * @inheritDoc
   */
  @Override
  protected boolean isConnectionLineSourceDraggable(ConnectionLine connectionLine) {
    DrawElement sourceDrawElement = connectionLine.getSource();
    // Handler children never let the source end move; the checks below do the same for inbound
    // children of the five control-flow shapes.
    if (sourceDrawElement instanceof ScopeHandlerChild || sourceDrawElement instanceof TransactionScopeHandlerChild) {
      return false;
    }
    // Forbid dragging the source for inbound child shapes.
    if (While.isInboundChild(sourceDrawElement)) {
      return false;
    }
    if (Switch.isInboundChild(sourceDrawElement)) {
      return false;
    }
    if (If.isInboundChild(sourceDrawElement)) {
      return false;
    }
    if (RepeatUntil.isInboundChild(sourceDrawElement)) {
      return false;
    }
    if (ForEach.isInboundChild(sourceDrawElement)) {
      return false;
    }
    // Every other source, modules included, may be dragged.
    return true;
  }

  /**
   * @inheritDoc
   */
  @Override
  protected boolean isConnectionLineTargetDraggable(ConnectionLine connectionLine) {
    // Target ends are always draggable; whether a drop is accepted is decided by
    // isConnectableAsTarget and the validator in addNewConnectionLine.
    return true;
  }
  
}
