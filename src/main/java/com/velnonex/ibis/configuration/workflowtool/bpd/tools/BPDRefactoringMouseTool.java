/*
 * Offers a mouse tool for the BPD designer that, when the pointer moves over a visible refactoring
 * indicator, opens a popup of radio-button choices for changing the type of the shape the
 * indicator belongs to. install and uninstall attach one shared MouseHandler to a DrawSurface. Its
 * mouseMoved hit-tests the model point, activates the indicator, builds a fresh popup in thePopup
 * and passes it to the overload of addRefactoringMenuEntries that matches the parent shape. Each
 * overload fills thePopup with one action per type the current BPD profile allows and preselects
 * the element's current type. thePopup is the shared state: it must be assigned before any builder
 * runs, and it is reset to null once a shown popup has been hidden.
 */
package com.velnonex.ibis.configuration.workflowtool.bpd.tools;

import com.velnonex.ibis.configuration.ui.ISPopupMenu;
import com.velnonex.ibis.configuration.workflowtool.bpd.BPDDragAndDropButtonIdentifier;
import com.velnonex.ibis.configuration.workflowtool.bpd.actions.ChangeAssociationDirectionAction;
import com.velnonex.ibis.configuration.workflowtool.bpd.actions.ChangeEndEventTypeAction;
import com.velnonex.ibis.configuration.workflowtool.bpd.actions.ChangeGatewayTypeAction;
import com.velnonex.ibis.configuration.workflowtool.bpd.actions.ChangeIntermediateEventTypeAction;
import com.velnonex.ibis.configuration.workflowtool.bpd.actions.ChangeSequenceFlowTypeAction;
import com.velnonex.ibis.configuration.workflowtool.bpd.actions.ChangeStartEventTypeAction;
import com.velnonex.ibis.configuration.workflowtool.bpd.actions.ChangeTaskTypeAction;
import com.velnonex.ibis.configuration.workflowtool.bpd.indicatorshapes.RefactoringIndicator;
import com.velnonex.ibis.configuration.workflowtool.bpd.model.activities.BPMNTask;
import com.velnonex.ibis.configuration.workflowtool.bpd.model.activities.BPMNTaskType;
import com.velnonex.ibis.configuration.workflowtool.bpd.model.connectingobjects.BPMNAssociation;
import com.velnonex.ibis.configuration.workflowtool.bpd.model.connectingobjects.BPMNAssociationDirection;
import com.velnonex.ibis.configuration.workflowtool.bpd.model.connectingobjects.BPMNSequenceFlow;
import com.velnonex.ibis.configuration.workflowtool.bpd.model.connectingobjects.BPMNSequenceFlowType;
import com.velnonex.ibis.configuration.workflowtool.bpd.model.events.BPMNEndEvent;
import com.velnonex.ibis.configuration.workflowtool.bpd.model.events.BPMNEndEventType;
import com.velnonex.ibis.configuration.workflowtool.bpd.model.events.BPMNIntermediateEvent;
import com.velnonex.ibis.configuration.workflowtool.bpd.model.events.BPMNIntermediateEventType;
import com.velnonex.ibis.configuration.workflowtool.bpd.model.events.BPMNStartEvent;
import com.velnonex.ibis.configuration.workflowtool.bpd.model.events.BPMNStartEventType;
import com.velnonex.ibis.configuration.workflowtool.bpd.model.gateways.BPMNGateway;
import com.velnonex.ibis.configuration.workflowtool.bpd.model.gateways.BPMNGatewayType;
import com.velnonex.ibis.configuration.workflowtool.bpd.shapes.Association;
import com.velnonex.ibis.configuration.workflowtool.bpd.shapes.EndEvent;
import com.velnonex.ibis.configuration.workflowtool.bpd.shapes.Gateway;
import com.velnonex.ibis.configuration.workflowtool.bpd.shapes.IntermediateEvent;
import com.velnonex.ibis.configuration.workflowtool.bpd.shapes.SequenceFlow;
import com.velnonex.ibis.configuration.workflowtool.bpd.shapes.StartEvent;
import com.velnonex.ibis.configuration.workflowtool.bpd.shapes.Task;
import com.velnonex.ibis.configuration.workflowtool.designer.AbstractTool;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawSurface;

import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;

import javax.swing.ButtonGroup;
import javax.swing.event.MouseInputAdapter;

/**
 * A tool for refactoring drawelements (events, tasks, gateways,
 * sequence flows and associations)
 * in the BPD doc.
 * Displays a popup menu to trigger the refactoring on mouseOver.
 */
public class BPDRefactoringMouseTool extends AbstractTool
  {
      
      /**
       * One handler instance serves as both the mouse listener and the mouse motion listener, and
       * uninstall removes that same reference. Replacing the field between install and uninstall
       * would leave the old handler registered on the surface.
       */
      private MouseHandler mouseHandler = new MouseHandler();
      /**
       * Holds the popup built for an indicator, or null when none has been opened. A popup that is
       * set and visible blocks a new one. A popup that is set but hidden was closed since the last
       * mouse move. The menu builders add their items to this field, so it must be assigned before
       * they are called.
       */
      private ISPopupMenu thePopup = null;

      /**
       * Registers the handler for both listener kinds. Only mouseMoved is overridden, so motion
       * events drive the tool, while plain mouse events reach the adapter's empty defaults.
       */
      @Override
      public void install(DrawSurface drawSurface)
        {
          drawSurface.addMouseListener(mouseHandler);
          drawSurface.addMouseMotionListener(mouseHandler);
        }

      /**
       * Removes the same handler instance that install added. It should get the same DrawSurface
       * that was passed to install, because removing the handler from another surface leaves the
       * first registrations in place.
       */
      @Override
      public void uninstall(DrawSurface drawSurface)
        {
          drawSurface.removeMouseListener(mouseHandler);
          drawSurface.removeMouseMotionListener(mouseHandler);
        }
      
      /**
       * Checks if the given DrawElement can be used for refactoring
       * 
       * @param drawElement the element to check, may be null
       * @return true if the element can be refactored
       */
      public static boolean canBeUsedForDrawElement(DrawElement drawElement)
        {
          // A null element skips both branches and reaches the final false.
          if (drawElement != null)
            {
              if (drawElement instanceof Task)
                {
                  Task task = (Task) drawElement;
                  // The task's BPMN data object decides whether the task is a stereotype. The cast
                  // above is safe because of the instanceof test.
                  BPMNTask bpmnTask = task.getModuleSpecificDataObject();
                  // Both conditions must hold. A stereotype task returns false without the profile
                  // being consulted, because && short-circuits. A non-stereotype task is accepted
                  // only when the profile allows the task identifiers as a group.
                  return !bpmnTask.isStereotype() &&
                         BPDToolUtility.canUseByCurrentBPDProfile
                              (BPDDragAndDropButtonIdentifier.BPD_TASK_IDENTIFIERS);
                }
              else if (drawElement instanceof StartEvent ||
                       drawElement instanceof IntermediateEvent ||
                       drawElement instanceof EndEvent ||
                       drawElement instanceof Gateway ||
                       drawElement instanceof SequenceFlow ||
                       drawElement instanceof Association)
                {
                  // These six kinds are accepted with no profile check here. The profile is
                  // applied later, type by type, when the menu entries are built, so a shape can
                  // be accepted even when the profile hides some or all of its types.
                  return true;
                }
            }
          // Reached for null and for any element that is none of the seven kinds tested above.
          return false;
        }

      /**
       * A non-static inner class, so it can read and assign thePopup and call the enclosing tool's
       * private menu builders. It relies on MouseInputAdapter for no-op versions of every other
       * mouse callback.
       */
      protected class MouseHandler extends MouseInputAdapter
        {
          @Override
          public void mouseMoved(MouseEvent e)
            {
              // The cast holds because install registers this handler only on a DrawSurface.
              // Adding it as a listener to another kind of component would make this line throw
              // ClassCastException.
              DrawSurface drawSurface = (DrawSurface) e.getSource();
              // The surface's scaler converts the event position from screen to model coordinates,
              // which are the coordinates findDrawElement receives.
              Point2D modelPoint = drawSurface.getScaler().fromScreen(e);
              // May be null when nothing lies under the pointer. A null result fails the
              // instanceof test below and ends the call.
              DrawElement drawElement = drawSurface.getLayerHandler().findDrawElement(
                      modelPoint);

              // if the popup has already been shown and the user selected
              // another type the popup is not visible anymore but
              // thePopup is still not null. Therefore, a popup
              // was open but has been closed in the meantime by the user.
              // so its content should be reset
              if (thePopup != null && !thePopup.isVisible())
                {
                  // Clearing the field here lets the rest of this same call go on and open a fresh
                  // popup if the pointer is already over an indicator, without waiting for another
                  // move event.
                  thePopup = null;
                }

              // popup has already been shown. So don't create a new one
              if (thePopup != null)
                {
                  // While the popup stays visible, every mouse move returns here. Moving across
                  // the surface or onto another indicator therefore neither rebuilds nor
                  // repositions the open menu.
                  return;
                }

              // Only indicator shapes open the menu. Hovering over the task, event, gateway or
              // connection itself does nothing, and a null hit also returns here.
              if (!(drawElement instanceof RefactoringIndicator))
                {
                  return;
                }
              final RefactoringIndicator indicator = (RefactoringIndicator) drawElement;
              // The hit test can return a hidden indicator, so visibility is checked before
              // anything is activated or shown.
              if (!indicator.isVisible())
                {
                  return;
                }
              if (!indicator.isActive())
                {
                  // Marks the indicator active and repaints only that element, so the highlight
                  // appears before the popup opens. An indicator that is already active is left
                  // alone and not repainted.
                  indicator.setActive(true);
                  drawSurface.repaintDrawElement(indicator);
                }
              // The anonymous subclass ties the indicator's active state to the popup. Whenever
              // setVisible(false) is called on it, the indicator is deactivated and repainted,
              // undoing the activation above. That same hidden state is what the check near the
              // top of mouseMoved uses to drop thePopup on the next move.
              thePopup = new ISPopupMenu()
                {
                  @Override
                  public void setVisible(boolean visible)
                    {
                      // The superclass call runs first, so the popup's own visibility has already
                      // changed when the indicator is updated.
                      super.setVisible(visible);
                      if (!visible)
                        {
                          // Runs on every hide, whether the user picked an entry or dismissed the
                          // menu in some other way, so the highlight never outlives the popup.
                          indicator.setActive(false);
                          drawSurface.repaintDrawElement(indicator);
                        }
                    }
                };
              
              // The indicator's parent is the shape being refactored. The chain below picks the
              // builder overload from the parent's runtime type.
              DrawElement parentDrawElement = indicator.getParent();
              
              // Each branch casts to the static type that selects one overload of
              // addRefactoringMenuEntries. A parent that matches none of the seven types, or is
              // null, gets no entries, but the popup is still shown, empty.
              if (parentDrawElement instanceof StartEvent)
                {
                  addRefactoringMenuEntries(drawSurface, (StartEvent) parentDrawElement);
                }
              else if (parentDrawElement instanceof IntermediateEvent)
                {
                  addRefactoringMenuEntries(drawSurface, (IntermediateEvent) parentDrawElement);
                }
              else if (parentDrawElement instanceof EndEvent)
                {
                  addRefactoringMenuEntries(drawSurface, (EndEvent) parentDrawElement);
                }
              else if (parentDrawElement instanceof Task)
                {
                  addRefactoringMenuEntries(drawSurface, (Task) parentDrawElement);
                }
              else if (parentDrawElement instanceof Gateway)
                {
                  addRefactoringMenuEntries(drawSurface, (Gateway) parentDrawElement);
                }
              else if (parentDrawElement instanceof SequenceFlow)
                {
                  addRefactoringMenuEntries(drawSurface, (SequenceFlow) parentDrawElement);
                }
              else if (parentDrawElement instanceof Association)
                {
                  addRefactoringMenuEntries(drawSurface, (Association) parentDrawElement);                  
                }
              
              // render the popup
              // show the popup just below the bottom left corner of the indicator
              Point2D screenPt = drawSurface.getScaler().toScreen(
                      new Point2D.Double(indicator.x, indicator.y + indicator.height + 2));
              // The anchor is two model units below the indicator's bottom edge, at its left x,
              // converted to the screen through the scaler. For an indicator at x=100, y=40,
              // height=16 the model point is (100, 58). With a scaler that only doubled values,
              // the popup would open at (200, 116). The coordinates are truncated to int and taken
              // relative to drawSurface.
              thePopup.show(drawSurface, (int) screenPt.getX(), (int) screenPt.getY());
            }
        }
      
      /**
       * Builds the start-event choices, up to ten types. Like every builder below, it adds items
       * to thePopup, so it must run only after mouseMoved has assigned a new popup. The order of
       * the if blocks is the order of the menu items.
       */
      private void addRefactoringMenuEntries(DrawSurface drawSurface,
        StartEvent startEvent)
        {
          // Read once so that each entry can be tested for whether it starts selected.
          BPMNStartEvent bpmnStartEvent = startEvent.getModuleSpecificDataObject();

          // A fresh group per build keeps the radio items of this popup mutually exclusive:
          // selecting one start-event type deselects the others. The group is not shared with any
          // other popup.
          ButtonGroup bg = new ButtonGroup();
          // A type the current profile does not allow gets no item at all. If the event's present
          // type is disallowed, no item starts selected.
          if (BPDToolUtility.canUseByCurrentBPDProfile
                (BPMNStartEventType.None))
            {
              // The action carries the surface, the shape and the target type. The second argument
              // marks the item selected when the event already has that trigger type; for example,
              // a Timer start event shows Timer checked.
              thePopup.addRadioButtonMenuItem(new ChangeStartEventTypeAction(
                      drawSurface, startEvent, BPMNStartEventType.None),
                      bpmnStartEvent.isTriggerType(BPMNStartEventType.None), bg);
            }
          if (BPDToolUtility.canUseByCurrentBPDProfile
               (BPMNStartEventType.Message))
            {
              thePopup.addRadioButtonMenuItem(new ChangeStartEventTypeAction(
                      drawSurface, startEvent, BPMNStartEventType.Message),
                      bpmnStartEvent.isTriggerType(BPMNStartEventType.Message), bg);
            }
          if (BPDToolUtility.canUseByCurrentBPDProfile
               (BPMNStartEventType.Timer))
            {
              thePopup.addRadioButtonMenuItem(new ChangeStartEventTypeAction(
                      drawSurface, startEvent, BPMNStartEventType.Timer),
                      bpmnStartEvent.isTriggerType(BPMNStartEventType.Timer), bg);
            }
          if (BPDToolUtility.canUseByCurrentBPDProfile(
               (BPMNStartEventType.Error)))
            {
              thePopup.addRadioButtonMenuItem(new ChangeStartEventTypeAction(
                      drawSurface, startEvent, BPMNStartEventType.Error),
                      bpmnStartEvent.isTriggerType(BPMNStartEventType.Error), bg);
            }
          if (BPDToolUtility.canUseByCurrentBPDProfile(
               (BPMNStartEventType.Escalation)))
            {
              thePopup.addRadioButtonMenuItem(new ChangeStartEventTypeAction(
                      drawSurface, startEvent, BPMNStartEventType.Escalation),
                      bpmnStartEvent.isTriggerType(BPMNStartEventType.Escalation), bg);
            }
          if (BPDToolUtility.canUseByCurrentBPDProfile(
               (BPMNStartEventType.Compensation)))
            {
              thePopup.addRadioButtonMenuItem(new ChangeStartEventTypeAction(
                      drawSurface, startEvent, BPMNStartEventType.Compensation),
                      bpmnStartEvent.isTriggerType(BPMNStartEventType.Compensation), bg);
            }
          if (BPDToolUtility.canUseByCurrentBPDProfile(
               (BPMNStartEventType.Conditional)))
            {
              thePopup.addRadioButtonMenuItem(new ChangeStartEventTypeAction(
                      drawSurface, startEvent, BPMNStartEventType.Conditional),
                      bpmnStartEvent.isTriggerType(BPMNStartEventType.Conditional), bg);
            }
          if (BPDToolUtility.canUseByCurrentBPDProfile(
               (BPMNStartEventType.Signal)))
            {
              thePopup.addRadioButtonMenuItem(new ChangeStartEventTypeAction(
                      drawSurface, startEvent, BPMNStartEventType.Signal),
                      bpmnStartEvent.isTriggerType(BPMNStartEventType.Signal), bg);
            }
          if (BPDToolUtility.canUseByCurrentBPDProfile(
               (BPMNStartEventType.Multiple)))
            {
              thePopup.addRadioButtonMenuItem(new ChangeStartEventTypeAction(
                      drawSurface, startEvent, BPMNStartEventType.Multiple),
                      bpmnStartEvent.isTriggerType(BPMNStartEventType.Multiple), bg);
            }
          if (BPDToolUtility.canUseByCurrentBPDProfile(
               (BPMNStartEventType.ParallelMultiple)))
            {
              thePopup.addRadioButtonMenuItem(new ChangeStartEventTypeAction(
                      drawSurface, startEvent, BPMNStartEventType.ParallelMultiple),
                      bpmnStartEvent.isTriggerType(BPMNStartEventType.ParallelMultiple), bg);
            }
        }
      
      /**
       * Builds the intermediate-event choices in the same way, up to eighteen types. Catching and
       * throwing variants, such as Message and MessageThrowing, are separate values, and the
       * profile gates each one on its own, so one can be offered without the other.
       */
      private void addRefactoringMenuEntries(DrawSurface drawSurface,
        IntermediateEvent intermediateEvent)
        {
          // Its isTriggerType result decides which of the eighteen possible items starts selected.
          BPMNIntermediateEvent bpmnIntermediateEvent = intermediateEvent.getModuleSpecificDataObject();

          // One group spans every intermediate type added below, so at most one of them is
          // selected at a time.
          ButtonGroup bg = new ButtonGroup();
          if (BPDToolUtility.canUseByCurrentBPDProfile
                (BPMNIntermediateEventType.None))
            {
              // Each entry pairs a change action with a preselection from isTriggerType, as in the
              // start-event builder.
              thePopup.addRadioButtonMenuItem(new ChangeIntermediateEventTypeAction(
                      drawSurface, intermediateEvent, BPMNIntermediateEventType.None),
                      bpmnIntermediateEvent.isTriggerType(BPMNIntermediateEventType.None), bg);
            }
          if (BPDToolUtility.canUseByCurrentBPDProfile
               (BPMNIntermediateEventType.Message))
            {
              thePopup.addRadioButtonMenuItem(new ChangeIntermediateEventTypeAction(
                      drawSurface, intermediateEvent, BPMNIntermediateEventType.Message),
                      bpmnIntermediateEvent.isTriggerType(BPMNIntermediateEventType.Message), bg);
            }
          if (BPDToolUtility.canUseByCurrentBPDProfile
               (BPMNIntermediateEventType.MessageThrowing))
            {
              // The throwing variant gets its own action and selection test, separate from the
              // catching Message entry above.
              thePopup.addRadioButtonMenuItem(new ChangeIntermediateEventTypeAction(
                      drawSurface, intermediateEvent, BPMNIntermediateEventType.MessageThrowing),
                      bpmnIntermediateEvent.isTriggerType(BPMNIntermediateEventType.MessageThrowing), bg);
            }
          if (BPDToolUtility.canUseByCurrentBPDProfile
               (BPMNIntermediateEventType.Timer))
            {
              thePopup.addRadioButtonMenuItem(new ChangeIntermediateEventTypeAction(
                      drawSurface, intermediateEvent, BPMNIntermediateEventType.Timer),
                      bpmnIntermediateEvent.isTriggerType(BPMNIntermediateEventType.Timer), bg);
            }
          if (BPDToolUtility.canUseByCurrentBPDProfile
               (BPMNIntermediateEventType.Error))
            {
              thePopup.addRadioButtonMenuItem(new ChangeIntermediateEventTypeAction(
                      drawSurface, intermediateEvent, BPMNIntermediateEventType.Error),
                      bpmnIntermediateEvent.isTriggerType(BPMNIntermediateEventType.Error), bg);
            }
          if (BPDToolUtility.canUseByCurrentBPDProfile
               (BPMNIntermediateEventType.Escalation))
            {
              thePopup.addRadioButtonMenuItem(new ChangeIntermediateEventTypeAction(
                      drawSurface, intermediateEvent, BPMNIntermediateEventType.Escalation),
                      bpmnIntermediateEvent.isTriggerType(BPMNIntermediateEventType.Escalation), bg);
            }
          if (BPDToolUtility.canUseByCurrentBPDProfile
               (BPMNIntermediateEventType.EscalationThrowing))
            {
              thePopup.addRadioButtonMenuItem(new ChangeIntermediateEventTypeAction(
                      drawSurface, intermediateEvent, BPMNIntermediateEventType.EscalationThrowing),
                      bpmnIntermediateEvent.isTriggerType(BPMNIntermediateEventType.EscalationThrowing), bg);
            }
          if (BPDToolUtility.canUseByCurrentBPDProfile
               (BPMNIntermediateEventType.Cancel))
            {
              thePopup.addRadioButtonMenuItem(new ChangeIntermediateEventTypeAction(
                      drawSurface, intermediateEvent, BPMNIntermediateEventType.Cancel),
                      bpmnIntermediateEvent.isTriggerType(BPMNIntermediateEventType.Cancel), bg);
            }
          if (BPDToolUtility.canUseByCurrentBPDProfile
               (BPMNIntermediateEventType.Compensation))
            {
              thePopup.addRadioButtonMenuItem(new ChangeIntermediateEventTypeAction(
                      drawSurface, intermediateEvent, BPMNIntermediateEventType.Compensation),
                      bpmnIntermediateEvent.isTriggerType(BPMNIntermediateEventType.Compensation), bg);
            }
          if (BPDToolUtility.canUseByCurrentBPDProfile
               (BPMNIntermediateEventType.CompensationThrowing))
            {
              thePopup.addRadioButtonMenuItem(new ChangeIntermediateEventTypeAction(
                      drawSurface, intermediateEvent, BPMNIntermediateEventType.CompensationThrowing),
                      bpmnIntermediateEvent.isTriggerType(BPMNIntermediateEventType.CompensationThrowing), bg);
            }
          if (BPDToolUtility.canUseByCurrentBPDProfile
               (BPMNIntermediateEventType.Conditional))
            {
              thePopup.addRadioButtonMenuItem(new ChangeIntermediateEventTypeAction(
                      drawSurface, intermediateEvent, BPMNIntermediateEventType.Conditional),
                      bpmnIntermediateEvent.isTriggerType(BPMNIntermediateEventType.Conditional), bg);
            }
          if (BPDToolUtility.canUseByCurrentBPDProfile
               (BPMNIntermediateEventType.Link))
            {
              // Link and LinkThrowing are offered as two separate entries, each checked against
              // the profile.
              thePopup.addRadioButtonMenuItem(new ChangeIntermediateEventTypeAction(
                      drawSurface, intermediateEvent, BPMNIntermediateEventType.Link),
                      bpmnIntermediateEvent.isTriggerType(BPMNIntermediateEventType.Link), bg);
            }
          if (BPDToolUtility.canUseByCurrentBPDProfile
               (BPMNIntermediateEventType.LinkThrowing))
            {
              thePopup.addRadioButtonMenuItem(new ChangeIntermediateEventTypeAction(
                      drawSurface, intermediateEvent, BPMNIntermediateEventType.LinkThrowing),
                      bpmnIntermediateEvent.isTriggerType(BPMNIntermediateEventType.LinkThrowing), bg);
            }
          if (BPDToolUtility.canUseByCurrentBPDProfile
               (BPMNIntermediateEventType.Signal))
            {
              thePopup.addRadioButtonMenuItem(new ChangeIntermediateEventTypeAction(
                      drawSurface, intermediateEvent, BPMNIntermediateEventType.Signal),
                      bpmnIntermediateEvent.isTriggerType(BPMNIntermediateEventType.Signal), bg);
            }
          if (BPDToolUtility.canUseByCurrentBPDProfile
               (BPMNIntermediateEventType.SignalThrowing))
            {
              thePopup.addRadioButtonMenuItem(new ChangeIntermediateEventTypeAction(
                      drawSurface, intermediateEvent, BPMNIntermediateEventType.SignalThrowing),
                      bpmnIntermediateEvent.isTriggerType(BPMNIntermediateEventType.SignalThrowing), bg);
            }
          if (BPDToolUtility.canUseByCurrentBPDProfile
               (BPMNIntermediateEventType.Multiple))
            {
              thePopup.addRadioButtonMenuItem(new ChangeIntermediateEventTypeAction(
                      drawSurface, intermediateEvent, BPMNIntermediateEventType.Multiple),
                      bpmnIntermediateEvent.isTriggerType(BPMNIntermediateEventType.Multiple), bg);
            }
          if (BPDToolUtility.canUseByCurrentBPDProfile
               (BPMNIntermediateEventType.MultipleThrowing))
            {
              thePopup.addRadioButtonMenuItem(new ChangeIntermediateEventTypeAction(
                      drawSurface, intermediateEvent, BPMNIntermediateEventType.MultipleThrowing),
                      bpmnIntermediateEvent.isTriggerType(BPMNIntermediateEventType.MultipleThrowing), bg);
            }
          if (BPDToolUtility.canUseByCurrentBPDProfile
               (BPMNIntermediateEventType.ParallelMultiple))
            {
              thePopup.addRadioButtonMenuItem(new ChangeIntermediateEventTypeAction(
                      drawSurface, intermediateEvent, BPMNIntermediateEventType.ParallelMultiple),
                      bpmnIntermediateEvent.isTriggerType(BPMNIntermediateEventType.ParallelMultiple), bg);
            }
        }
      
      /**
       * Builds the end-event choices, up to nine types. The current entry is marked with
       * isResultType rather than a trigger test; otherwise the pattern matches the other builders.
       */
      private void addRefactoringMenuEntries(DrawSurface drawSurface,
        EndEvent endEvent)
        {
          BPMNEndEvent bpmnEndEvent = endEvent.getModuleSpecificDataObject();
          
          // A new group for this popup keeps the end-event entries mutually exclusive.
          ButtonGroup bg = new ButtonGroup();
          if (BPDToolUtility.canUseByCurrentBPDProfile
                (BPMNEndEventType.None))
            {
              // Selected when the end event's result type is None.
              thePopup.addRadioButtonMenuItem(new ChangeEndEventTypeAction(
                      drawSurface, endEvent, BPMNEndEventType.None),
                      bpmnEndEvent.isResultType(BPMNEndEventType.None), bg);
            }
          if (BPDToolUtility.canUseByCurrentBPDProfile
               (BPMNEndEventType.Message))
            {
              thePopup.addRadioButtonMenuItem(new ChangeEndEventTypeAction(
                      drawSurface, endEvent, BPMNEndEventType.Message),
                      bpmnEndEvent.isResultType(BPMNEndEventType.Message), bg);
            }
          if (BPDToolUtility.canUseByCurrentBPDProfile
               (BPMNEndEventType.Error))
            {
              thePopup.addRadioButtonMenuItem(new ChangeEndEventTypeAction(
                      drawSurface, endEvent, BPMNEndEventType.Error),
                      bpmnEndEvent.isResultType(BPMNEndEventType.Error), bg);
            }
          if (BPDToolUtility.canUseByCurrentBPDProfile
               (BPMNEndEventType.Escalation))
            {
              thePopup.addRadioButtonMenuItem(new ChangeEndEventTypeAction(
                      drawSurface, endEvent, BPMNEndEventType.Escalation),
                      bpmnEndEvent.isResultType(BPMNEndEventType.Escalation), bg);
            }
          if (BPDToolUtility.canUseByCurrentBPDProfile
               (BPMNEndEventType.Cancel))
            {
              thePopup.addRadioButtonMenuItem(new ChangeEndEventTypeAction(
                      drawSurface, endEvent, BPMNEndEventType.Cancel),
                      bpmnEndEvent.isResultType(BPMNEndEventType.Cancel), bg);
            }
          if (BPDToolUtility.canUseByCurrentBPDProfile
               (BPMNEndEventType.Compensation))
            {
              thePopup.addRadioButtonMenuItem(new ChangeEndEventTypeAction(
                      drawSurface, endEvent, BPMNEndEventType.Compensation),
                      bpmnEndEvent.isResultType(BPMNEndEventType.Compensation), bg);
            }
          if (BPDToolUtility.canUseByCurrentBPDProfile
               (BPMNEndEventType.Signal))
            {
              thePopup.addRadioButtonMenuItem(new ChangeEndEventTypeAction(
                      drawSurface, endEvent, BPMNEndEventType.Signal),
                      bpmnEndEvent.isResultType(BPMNEndEventType.Signal), bg);
            }
          if (BPDToolUtility.canUseByCurrentBPDProfile
               (BPMNEndEventType.Terminate))
            {
              // Terminate appears only in this builder; neither the start-event nor the
              // intermediate-event lists include it.
              thePopup.addRadioButtonMenuItem(new ChangeEndEventTypeAction(
                      drawSurface, endEvent, BPMNEndEventType.Terminate),
                      bpmnEndEvent.isResultType(BPMNEndEventType.Terminate), bg);
            }
          if (BPDToolUtility.canUseByCurrentBPDProfile
               (BPMNEndEventType.Multiple))
            {
              thePopup.addRadioButtonMenuItem(new ChangeEndEventTypeAction(
                      drawSurface, endEvent, BPMNEndEventType.Multiple),
                      bpmnEndEvent.isResultType(BPMNEndEventType.Multiple), bg);
            }
        }
      
      /**
       * Builds the task choices, up to eight types, and marks the current one with isTaskType.
       * This builder does not test isStereotype itself; that test is applied only in
       * canBeUsedForDrawElement.
       */
      private void addRefactoringMenuEntries(DrawSurface drawSurface, Task task)
        {
          BPMNTask bpmnTask = task.getModuleSpecificDataObject();
          
          ButtonGroup bg = new ButtonGroup();
          // Each task type is checked against the profile individually here, whereas
          // canBeUsedForDrawElement checks the task identifiers as a group.
          if (BPDToolUtility.canUseByCurrentBPDProfile(BPMNTaskType.None))
            {
              // The action receives the target task type, and the item is checked when the task
              // already has type None.
              thePopup.addRadioButtonMenuItem(new ChangeTaskTypeAction(
                      drawSurface, task, BPMNTaskType.None),
                      bpmnTask.isTaskType(BPMNTaskType.None), bg);
            }
          if (BPDToolUtility.canUseByCurrentBPDProfile(BPMNTaskType.Service))
            {
              thePopup.addRadioButtonMenuItem(new ChangeTaskTypeAction(
                      drawSurface, task, BPMNTaskType.Service),
                      bpmnTask.isTaskType(BPMNTaskType.Service), bg);
            }
          if (BPDToolUtility.canUseByCurrentBPDProfile(BPMNTaskType.Send))
            {
              thePopup.addRadioButtonMenuItem(new ChangeTaskTypeAction(
                      drawSurface, task, BPMNTaskType.Send),
                      bpmnTask.isTaskType(BPMNTaskType.Send), bg);
            }
          if (BPDToolUtility.canUseByCurrentBPDProfile(BPMNTaskType.Receive))
            {
              thePopup.addRadioButtonMenuItem(new ChangeTaskTypeAction(
                      drawSurface, task, BPMNTaskType.Receive),
                      bpmnTask.isTaskType(BPMNTaskType.Receive), bg);
            }
          if (BPDToolUtility.canUseByCurrentBPDProfile(BPMNTaskType.User))
            {
              thePopup.addRadioButtonMenuItem(new ChangeTaskTypeAction(
                      drawSurface, task, BPMNTaskType.User),
                      bpmnTask.isTaskType(BPMNTaskType.User), bg);
            }
          if (BPDToolUtility.canUseByCurrentBPDProfile(BPMNTaskType.Manual))
            {
              thePopup.addRadioButtonMenuItem(new ChangeTaskTypeAction(
                      drawSurface, task, BPMNTaskType.Manual),
                      bpmnTask.isTaskType(BPMNTaskType.Manual), bg);
            }
          if (BPDToolUtility.canUseByCurrentBPDProfile(BPMNTaskType.BpmRule))
            {
              thePopup.addRadioButtonMenuItem(new ChangeTaskTypeAction(
                      drawSurface, task, BPMNTaskType.BpmRule),
                      bpmnTask.isTaskType(BPMNTaskType.BpmRule), bg);
            }
          if (BPDToolUtility.canUseByCurrentBPDProfile(BPMNTaskType.Script))
            {
              thePopup.addRadioButtonMenuItem(new ChangeTaskTypeAction(
                      drawSurface, task, BPMNTaskType.Script),
                      bpmnTask.isTaskType(BPMNTaskType.Script), bg);
            }
        }
      
      /**
       * Builds the gateway choices, up to five types, with isGatewayType marking the current one.
       * The order is fixed by the if blocks: ExclusiveDataBased first, Parallel last.
       */
      private void addRefactoringMenuEntries(DrawSurface drawSurface, 
        Gateway gateway)
        {
          BPMNGateway bpmnGateway = gateway.getModuleSpecificDataObject();
          
          // A group of its own keeps a single gateway type selected in the popup.
          ButtonGroup bg = new ButtonGroup();
          if (BPDToolUtility.canUseByCurrentBPDProfile(BPMNGatewayType.ExclusiveDataBased))
            {
              // Checked when the gateway is already ExclusiveDataBased; choosing it hands that
              // type to the change action.
              thePopup.addRadioButtonMenuItem(new ChangeGatewayTypeAction(
                      drawSurface, gateway, BPMNGatewayType.ExclusiveDataBased),
                      bpmnGateway.isGatewayType(BPMNGatewayType.ExclusiveDataBased), bg);
            }
          if (BPDToolUtility.canUseByCurrentBPDProfile(BPMNGatewayType.EventBased))
            {
              thePopup.addRadioButtonMenuItem(new ChangeGatewayTypeAction(
                      drawSurface, gateway, BPMNGatewayType.EventBased),
                      bpmnGateway.isGatewayType(BPMNGatewayType.EventBased), bg);
            }
          if (BPDToolUtility.canUseByCurrentBPDProfile(BPMNGatewayType.Inclusive))
            {
              thePopup.addRadioButtonMenuItem(new ChangeGatewayTypeAction(
                      drawSurface, gateway, BPMNGatewayType.Inclusive),
                      bpmnGateway.isGatewayType(BPMNGatewayType.Inclusive), bg);
            }
          if (BPDToolUtility.canUseByCurrentBPDProfile(BPMNGatewayType.Complex))
            {
              thePopup.addRadioButtonMenuItem(new ChangeGatewayTypeAction(
                      drawSurface, gateway, BPMNGatewayType.Complex),
                      bpmnGateway.isGatewayType(BPMNGatewayType.Complex), bg);
            }
          if (BPDToolUtility.canUseByCurrentBPDProfile(BPMNGatewayType.Parallel))
            {
              thePopup.addRadioButtonMenuItem(new ChangeGatewayTypeAction(
                      drawSurface, gateway, BPMNGatewayType.Parallel),
                      bpmnGateway.isGatewayType(BPMNGatewayType.Parallel), bg);
            }
        }
      
      /**
       * Builds the sequence-flow condition choices None, Expression and Default, with
       * isConditionType marking the current one. If the profile allows none of the three, the
       * popup opens with no items.
       */
      private void addRefactoringMenuEntries(DrawSurface drawSurface, 
        SequenceFlow sequenceFlow)
        {
          BPMNSequenceFlow bpmnSequenceFlow = sequenceFlow.getModuleSpecificDataObject();
          
          // One group covers the three condition types, so at most one is checked.
          ButtonGroup bg = new ButtonGroup();
          if (BPDToolUtility.canUseByCurrentBPDProfile(BPMNSequenceFlowType.None))
            {
              // Checked when the flow's condition type is None.
              thePopup.addRadioButtonMenuItem(new ChangeSequenceFlowTypeAction(
                drawSurface, sequenceFlow, BPMNSequenceFlowType.None),
                bpmnSequenceFlow.isConditionType(BPMNSequenceFlowType.None), bg);
            }
          if (BPDToolUtility.canUseByCurrentBPDProfile(BPMNSequenceFlowType.Expression))
            {
              thePopup.addRadioButtonMenuItem(new ChangeSequenceFlowTypeAction(
                drawSurface, sequenceFlow, BPMNSequenceFlowType.Expression),
                bpmnSequenceFlow.isConditionType(BPMNSequenceFlowType.Expression), bg);
            }
          if (BPDToolUtility.canUseByCurrentBPDProfile(BPMNSequenceFlowType.Default))
            {
              thePopup.addRadioButtonMenuItem(new ChangeSequenceFlowTypeAction(
                drawSurface, sequenceFlow, BPMNSequenceFlowType.Default),
                bpmnSequenceFlow.isConditionType(BPMNSequenceFlowType.Default), bg);
            }
        }
      
      /**
       * Builds the association direction choices None, One and Both, with isDirection marking the
       * current one. Each choice passes its direction to ChangeAssociationDirectionAction along
       * with the surface and the association.
       */
      private void addRefactoringMenuEntries(DrawSurface drawSurface, 
        Association association)
        {
          BPMNAssociation bpmnAssociation = association.getModuleSpecificDataObject();
          
          // A group of its own makes the three direction entries mutually exclusive.
          ButtonGroup bg = new ButtonGroup();
          if (BPDToolUtility.canUseByCurrentBPDProfile(BPMNAssociationDirection.None))
            {
              thePopup.addRadioButtonMenuItem(new ChangeAssociationDirectionAction(
                drawSurface, association, BPMNAssociationDirection.None),
                bpmnAssociation.isDirection(BPMNAssociationDirection.None), bg);
            }
          if (BPDToolUtility.canUseByCurrentBPDProfile(BPMNAssociationDirection.One))
            {
              thePopup.addRadioButtonMenuItem(new ChangeAssociationDirectionAction(
                drawSurface, association, BPMNAssociationDirection.One),
                bpmnAssociation.isDirection(BPMNAssociationDirection.One), bg);
            }
          if (BPDToolUtility.canUseByCurrentBPDProfile(BPMNAssociationDirection.Both))
            {
              // Checked when the association already has direction Both; choosing it requests that
              // direction through the action.
              thePopup.addRadioButtonMenuItem(new ChangeAssociationDirectionAction(
                drawSurface, association, BPMNAssociationDirection.Both),
                bpmnAssociation.isDirection(BPMNAssociationDirection.Both), bg);
            }
        }

  }
