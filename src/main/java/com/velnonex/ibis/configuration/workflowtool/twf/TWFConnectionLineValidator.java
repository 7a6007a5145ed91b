/*
 * Decides whether a connection line may be drawn between two elements on a workflow design
 * surface, returning a yes/no answer or an error key. isConnectableAsSource and
 * isConnectableAsTarget check one end of a line, and canConnect runs both with no line.
 * canAddConnectionLine checks a whole proposed line: it runs the end checks, the Pick and
 * Compensate rules and then either the plugin-based module rules or the container and handler
 * rules, and it shows exactly one warning or question whenever it rejects. Every check asks the
 * draw surface given to the constructor which lines already exist, so results depend on its
 * current contents.
 */
package com.velnonex.ibis.configuration.workflowtool.twf;

import com.velnonex.ibis.configuration.module.ModuleData;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.workflowtool.designer.ConnectableAsSourceDrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.ConnectableAsTargetDrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.ConnectionLineValidator;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawSurface;
import com.velnonex.ibis.configuration.workflowtool.designer.InboundOutboundChild;
import com.velnonex.ibis.configuration.workflowtool.designer.generalshapes.ConnectionLine;
import com.velnonex.ibis.configuration.workflowtool.el.shapes.Flow;
import com.velnonex.ibis.configuration.workflowtool.el.shapes.ForEach;
import com.velnonex.ibis.configuration.workflowtool.el.shapes.If;
import com.velnonex.ibis.configuration.workflowtool.el.shapes.Pick;
import com.velnonex.ibis.configuration.workflowtool.el.shapes.RepeatUntil;
import com.velnonex.ibis.configuration.workflowtool.el.shapes.Scope;
import com.velnonex.ibis.configuration.workflowtool.el.shapes.ScopeHandlerChild;
import com.velnonex.ibis.configuration.workflowtool.el.shapes.ScopeTransition;
import com.velnonex.ibis.configuration.workflowtool.el.shapes.Switch;
import com.velnonex.ibis.configuration.workflowtool.el.shapes.While;
import com.velnonex.ibis.configuration.workflowtool.twf.shapes.ErrorTransition;
import com.velnonex.ibis.configuration.workflowtool.twf.shapes.PartnerManagement;
import com.velnonex.ibis.configuration.workflowtool.twf.shapes.PartnerManagementChild;
import com.velnonex.ibis.configuration.workflowtool.twf.shapes.StandbyTransition;
import com.velnonex.ibis.configuration.workflowtool.twf.shapes.TechnicalWorkflowModule;
import com.velnonex.ibis.configuration.workflowtool.twf.shapes.TransactionScope;
import com.velnonex.ibis.configuration.workflowtool.twf.shapes.TransactionScopeHandlerChild;
import com.velnonex.ibis.utils.StringUtil;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import javax.swing.JOptionPane;

public class TWFConnectionLineValidator implements ConnectionLineValidator
{
   /**
    * Source of every "already connected" answer; it is set once in the constructor and read by the
    * checks and by the upstream walk.
    */
   private DrawSurface drawSurface;

   /**
    * Error results of the module checks. Each key other than ERROR_NONE is also passed to
    * BasePanel.getLangString to get the text shown to the user. ERROR_NONE means the line is
    * allowed.
    */
   public static final String ERROR_NONE = "";
   public static final String ERROR_CONNECTION_ALREADY_EXISTS = "ConnectionAlreadyExists";
   /**
    * canAddConnectionLine treats this key and the two connector keys below as soft errors: the
    * user may confirm the line anyway.
    */
   public static final String ERROR_CONNECTION_WITH_WRONG_MESSAGE_TYPES = "OutAndInMessageTypeNotSame";
   public static final String ERROR_CONNECTION_IS_INPUT = "ConnectToInputConnectorNotAllowed";
   public static final String ERROR_CONNECTION_IS_OUTPUT = "ConnectFromOutputConnectorNotAllowed";
   public static final String ERROR_CONNECT_NOT_POSSIBLE = "ConnectNotPossible";
   
   public TWFConnectionLineValidator(DrawSurface drawSurface)
   {
      this.drawSurface = drawSurface;
   }

   /**
    * Accepts only ConnectableAsSourceDrawElement instances. When a line is passed, handler
    * children are limited to error transitions, and a pair of container children is judged only by
    * areInboundOutboundChildsConnectable. With a null line, as from canConnect, those
    * line-dependent rules are skipped.
    */
   public boolean isConnectableAsSource(DrawElement sourceDrawElement,
         ConnectionLine existingConnectionLine)
   {
      if (sourceDrawElement instanceof ConnectableAsSourceDrawElement)
      {
         // Only these five container kinds are limited here. An inbound child of any of them may
         // start at most one line of any kind.
         if ((While.isInboundChild(sourceDrawElement)
               || RepeatUntil.isInboundChild(sourceDrawElement)
               || ForEach.isInboundChild(sourceDrawElement)
               || Scope.isInboundChild(sourceDrawElement)
               || TransactionScope.isInboundChild(sourceDrawElement))
         && isModuleAlreadyConnectionSource(sourceDrawElement))
            //One can't connect an inbound child which is already a source.
            return false;
         
         // An outbound child of any container may also start only one line.
         if ((sourceDrawElement instanceof InboundOutboundChild && ((InboundOutboundChild)sourceDrawElement).isOutbound() && isModuleAlreadyConnectionSource(sourceDrawElement)))
            return false;

         if (existingConnectionLine != null)
         {
            // Handler children of a Scope or TransactionScope may only start an ErrorTransition.
            // Any other line kind from them is refused.
            if ((sourceDrawElement instanceof ScopeHandlerChild || sourceDrawElement instanceof TransactionScopeHandlerChild)
                  && !(existingConnectionLine instanceof ErrorTransition))
               //A scope handler can only be the source of an error transition.
               return false;

            // The pair rule below needs the other end, taken from the given line's current target.
            DrawElement connectionLineTarget = existingConnectionLine.getTarget();

            if (sourceDrawElement instanceof InboundOutboundChild
                  && connectionLineTarget instanceof InboundOutboundChild)
            {
               // The pair rule alone decides here, once the earlier limits have passed.
               if (areInboundOutboundChildsConnectable((InboundOutboundChild)sourceDrawElement, (InboundOutboundChild)connectionLineTarget))
                  return true;
               return false;
            }
         }
         return true;
      }
      return false;
   } 
   
   /**
    * Mirrors isConnectableAsSource for the target end: only ConnectableAsTargetDrawElement
    * instances qualify, and the given line's source is paired with this target.
    */
   public boolean isConnectableAsTarget(DrawElement targetDrawElement,
         ConnectionLine existingConnectionLine)
   {
      if (targetDrawElement instanceof ConnectableAsTargetDrawElement)
      {
         // The value must be a TechnicalWorkflowDrawElementValue or null, or the cast throws. A
         // null value skips the starter check.
         TechnicalWorkflowDrawElementValue targetValue = (TechnicalWorkflowDrawElementValue)targetDrawElement.getDrawElementValue();
         // A Workflow Starter module can never receive a line.
         if (targetValue != null && targetValue.isPlugin("Workflow Starter"))
            return false;
         
         // An inbound container child may receive only one incoming line.
         if ((targetDrawElement instanceof InboundOutboundChild && ((InboundOutboundChild)targetDrawElement).isInbound()) && isModuleAlreadyConnectionTarget(targetDrawElement))
            //One can't connect a target which is already connected, if it is an inbound child.
            return false;

         if (existingConnectionLine != null)
         {
            DrawElement connectionLineSource = existingConnectionLine.getSource();
            if (connectionLineSource instanceof InboundOutboundChild && targetDrawElement instanceof InboundOutboundChild)
            {
               if (areInboundOutboundChildsConnectable((InboundOutboundChild)connectionLineSource, (InboundOutboundChild)targetDrawElement))
                  return true;
               return false;
            }
         }
         return true;
      }
      return false;
   }

   public boolean canConnect(DrawElement sourceDrawElement,
         DrawElement targetDrawElement)
   {
      // Both ends are checked without a line, so the handler-child and pair rules do not apply
      // here.
      return isConnectableAsSource(sourceDrawElement, null)
            && isConnectableAsTarget(targetDrawElement, null);
   }

   /**
    * Allowed direction pairs are inbound→inbound, outbound→inbound and outbound→outbound. For
    * example, an inbound child linked to an outbound child matches none of them and is refused.
    * Two children whose parents are the same object are always refused, whatever their directions.
    */
   private boolean areInboundOutboundChildsConnectable(InboundOutboundChild fromChild, InboundOutboundChild toChild)
   {
      if (((fromChild.isInbound() && toChild.isInbound()) 
            || (fromChild.isOutbound() && toChild.isInbound()) 
            || (fromChild.isOutbound() && toChild.isOutbound())) 
            && fromChild.getParent() != toChild.getParent())
      {
         return true;
      }
      return false;
   }
   /**
    * Runs the checks in a fixed order and stops at the first failure: the pair rule, the end
    * checks, the Pick and Compensate rules, the module rules, and then the soft-error
    * confirmation. Returns true only when no error is left.
    */
   @SuppressWarnings("unused")
   public boolean canAddConnectionLine(ConnectionLine connectionLine)
   {
      // Standby and error lines skip the generic end checks below. They also skip the message-type
      // and connector checks in canConnectTechnicalWorkflowModules.
      boolean connectAsStandbyConnector = connectionLine instanceof StandbyTransition;
      boolean connectAsErrorBranch = connectionLine instanceof ErrorTransition;
      String error = ERROR_NONE;

      DrawElement sourceDrawElement = connectionLine.getSource();
      DrawElement targetDrawElement = connectionLine.getTarget();

      // The pair rule applies to every line kind, including standby and error lines.
      if (sourceDrawElement instanceof InboundOutboundChild
            && targetDrawElement instanceof InboundOutboundChild)
      {
         if (!areInboundOutboundChildsConnectable((InboundOutboundChild)sourceDrawElement,
               (InboundOutboundChild)targetDrawElement))
         {
            // A rejection from the pair rule shows the general "not possible" warning.
            IBISMessage.getInstance().showWarning(
                  BasePanel.getLangString(ERROR_CONNECT_NOT_POSSIBLE));
            return false;
         }
      }
      // Both ends are checked without the line, so handler children are not limited to error
      // transitions at this point.
      if (!connectAsStandbyConnector
            && !connectAsErrorBranch
            && (!isConnectableAsSource(sourceDrawElement, null) || !isConnectableAsTarget(targetDrawElement, null)))
      {
         IBISMessage.getInstance().showWarning(
               BasePanel.getLangString(ERROR_CONNECT_NOT_POSSIBLE));
         return false;
      }

      // A null value gives null module data, which lets the Pick and Compensate rules below pass
      // for that end.
      TechnicalWorkflowDrawElementValue sourceDrawElementValue = (TechnicalWorkflowDrawElementValue) sourceDrawElement
            .getDrawElementValue();
      ModuleData sourceModuleData = sourceDrawElementValue == null ? null : sourceDrawElementValue
            .getModuleData();

      TechnicalWorkflowDrawElementValue targetDrawElementValue = (TechnicalWorkflowDrawElementValue) targetDrawElement
            .getDrawElementValue();
      ModuleData targetModuleData = targetDrawElementValue == null ? null : targetDrawElementValue
            .getModuleData();
      
      // A line leaving a Pick's inbound child may only lead to an OnMessage module. A target
      // without module data is let through.
      if (Pick.isInboundChild(sourceDrawElement)
            && targetModuleData != null && !targetModuleData.isPlugin("OnMessage"))
      {
         IBISMessage.getInstance().showWarning(
               BasePanel.getLangString("ConnectionAfterInboundPickOnlyOnMessage"));
         return false;
      }
      else if (!(connectionLine instanceof ScopeTransition)
            && targetModuleData != null && targetModuleData.isPlugin("Compensate", "Compensate Scope")
            && !isInitiatedByScopeTransition(drawSurface, sourceDrawElement))
      {
         // Reached when the target is a Compensate or Compensate Scope module, the line is not
         // itself a ScopeTransition, and no ScopeTransition lies anywhere upstream of the line's
         // source.
         IBISMessage.getInstance().showWarning(
               BasePanel.getLangString("ConnectionOnlyScopeTransitions"));
         return false;
      }

      // The module rules run only on a DrawPanel. On any other surface the error stays ERROR_NONE,
      // and a line that passed the checks above is accepted. Two TechnicalWorkflowModule ends get
      // the plugin-based rules; any other pair gets the container and handler rules.
      if ((drawSurface instanceof DrawPanel)
            && (sourceDrawElement instanceof TechnicalWorkflowModule)
            && (targetDrawElement instanceof TechnicalWorkflowModule))
      {
         error = canConnectTechnicalWorkflowModules((TechnicalWorkflowModule) sourceDrawElement,
               (TechnicalWorkflowModule) targetDrawElement, connectAsStandbyConnector,
               connectAsErrorBranch);
      } else if (drawSurface instanceof DrawPanel) {
         error = canConnectModules(sourceDrawElement, targetDrawElement);
      }
      
      // A soft error becomes a yes/no question that appends the ConfirmWrongConnection text to the
      // error's own text.
      if (StringUtil.isOneOf(error, ERROR_CONNECTION_IS_INPUT, ERROR_CONNECTION_IS_OUTPUT, ERROR_CONNECTION_WITH_WRONG_MESSAGE_TYPES))
      {
         String strQuestion = BasePanel.getLangString(error) + "\n\n"
               + BasePanel.getLangString("ConfirmWrongConnection");
         // A yes answer clears the error and the line is accepted. Any other result rejects it
         // without a second warning.
         if (JOptionPane.YES_OPTION == IBISMessage.getInstance().showQuestion(strQuestion,
               BasePanel.getLangString("DesignWarning"), JOptionPane.YES_NO_OPTION))
            error = ERROR_NONE;
         else
            return false;
      }
      // Any error key still set here is a hard error: its text is shown and the line is refused.
      if (error.equals(ERROR_NONE))
         return true;

      IBISMessage.getInstance().showWarning(BasePanel.getLangString(error),
            BasePanel.getLangString(ERROR_CONNECT_NOT_POSSIBLE));

      return false;
   }

   /**
    * Starts a fresh visited set, so each call walks the surface from scratch.
    */
   private boolean isInitiatedByScopeTransition(DrawSurface drawSurface, DrawElement targetModule) {
      return isInitiatedByScopeTransition(drawSurface, targetModule, new HashSet<DrawElement>());
   }

   /**
    * Walks lines backwards, depth first. Example: A→B is a ScopeTransition and B→C is a plain
    * line. Starting at C, the line from B is plain, so the walk recurses into B; there the line
    * from A is a ScopeTransition, and the result is true. The visited set is shared across
    * branches, so an element reached a second time adds nothing.
    */
   private boolean isInitiatedByScopeTransition(DrawSurface drawSurface, DrawElement targetModule, Set<DrawElement> visitedModules) {
      // each element is walked once, so a loop of lines upstream ends the walk
      if (!visitedModules.add(targetModule)) {
         return false;
      }
      // Null or empty means nothing leads into this element, so the element is not initiated by a
      // scope transition.
      List<DrawElement> sourceModules =  drawSurface.getConnectedModulesWithTarget(targetModule);
      if (sourceModules != null && !sourceModules.isEmpty()) {
         for (DrawElement sourceModule : sourceModules) {
            // The line joining this pair decides directly. Otherwise the walk continues upstream
            // from the pair's source.
            ConnectionLine connectionLine = drawSurface.getConnectionLine(sourceModule, targetModule);
            if (connectionLine instanceof ScopeTransition || isInitiatedByScopeTransition(drawSurface, sourceModule, visitedModules))
               return true;
         }
      }
      return false;
   }

   /**
    * Applies the rules for container children, scope handlers and partner management children,
    * checked in sequence. It returns the first error key found, or ERROR_NONE when every rule
    * passes.
    */
   @SuppressWarnings("unused")
   private String canConnectModules(DrawElement sourceDrawElement, DrawElement targetDrawElement)
   {
      String error = ERROR_NONE;
      // The target is an inbound child of any of the nine container kinds. Such a target takes one
      // incoming line, and a module source may not start a second line unless it fans out as a
      // Demultiplexer or Splitter.
      if(TransactionScope.isInboundChild(targetDrawElement) 
            || Scope.isInboundChild(targetDrawElement) 
            || Switch.isInboundChild(targetDrawElement)
            || Flow.isInboundChild(targetDrawElement) 
            || If.isInboundChild(targetDrawElement) 
            || While.isInboundChild(targetDrawElement) 
            || RepeatUntil.isInboundChild(targetDrawElement) 
            || ForEach.isInboundChild(targetDrawElement) 
            || Pick.isInboundChild(targetDrawElement))
      {
         if (isModuleAlreadyConnectionTarget(targetDrawElement))
            return ERROR_CONNECTION_ALREADY_EXISTS;

         //We can have a demultiplexer or splitter and create some sub branches
         if (sourceDrawElement instanceof TechnicalWorkflowModule &&  !isDemultiplexerOrSplitter((TechnicalWorkflowModule)sourceDrawElement) && isModuleAlreadyConnectionSource(sourceDrawElement)) //Other sources can't have two outgoing connections
            return ERROR_CONNECTION_ALREADY_EXISTS;
      }
      // The source is an inbound child of a looping or scope container. It may start one line, and
      // its target may not already have an incoming line unless that target joins branches as a
      // Multiplexer or Joiner.
      if(TransactionScope.isInboundChild(sourceDrawElement) 
            || Scope.isInboundChild(sourceDrawElement) 
            || While.isInboundChild(sourceDrawElement) 
            || RepeatUntil.isInboundChild(sourceDrawElement) 
            || ForEach.isInboundChild(sourceDrawElement))
      {
         if (isModuleAlreadyConnectionSource(sourceDrawElement))
            //An inbound child which is already connected, can't have a second connection.
            return ERROR_CONNECTION_ALREADY_EXISTS;
         if (targetDrawElement instanceof TechnicalWorkflowModule && !isMultiplexerOrJoiner((TechnicalWorkflowModule)targetDrawElement) && isModuleAlreadyConnectionTarget(targetDrawElement))
            //We can have a multiplexer or joiner and join some sub branches into one branch
            return ERROR_CONNECTION_ALREADY_EXISTS;
      }
      // The same two limits apply when the source is an outbound child of any of the nine
      // container kinds.
      if(TransactionScope.isOutboundChild(sourceDrawElement) 
            || Scope.isOutboundChild(sourceDrawElement) 
            || Switch.isOutboundChild(sourceDrawElement)
            || Flow.isOutboundChild(sourceDrawElement) 
            || If.isOutboundChild(sourceDrawElement) 
            || While.isOutboundChild(sourceDrawElement) 
            || RepeatUntil.isOutboundChild(sourceDrawElement) 
            || ForEach.isOutboundChild(sourceDrawElement) 
            || Pick.isOutboundChild(sourceDrawElement))
      {
         if (isModuleAlreadyConnectionSource(sourceDrawElement))
            //An outbound child which is already connected, can't have a second connection.
            return ERROR_CONNECTION_ALREADY_EXISTS;
         if (targetDrawElement instanceof TechnicalWorkflowModule && !isMultiplexerOrJoiner((TechnicalWorkflowModule)targetDrawElement) && isModuleAlreadyConnectionTarget(targetDrawElement))
            //The target can't have a second incoming connection unless it is a multiplexer or joiner.
            return ERROR_CONNECTION_ALREADY_EXISTS;

      }
      // An outbound child of these five container kinds accepts only one incoming line of any
      // kind.
      if((TransactionScope.isOutboundChild(targetDrawElement)
            || Scope.isOutboundChild(targetDrawElement)
            || While.isOutboundChild(targetDrawElement)
            || RepeatUntil.isOutboundChild(targetDrawElement)
            || ForEach.isOutboundChild(targetDrawElement))
            && isModuleAlreadyConnectionTarget(targetDrawElement))
         return ERROR_CONNECTION_ALREADY_EXISTS;
            
      // Only the target limit is checked for a Scope's fault handler. Unlike the handlers below,
      // its own outgoing lines are not counted here.
      if(Scope.isFaultHandlerChild(sourceDrawElement))
      {
         if(targetDrawElement instanceof TechnicalWorkflowModule 
               && !isMultiplexerOrJoiner((TechnicalWorkflowModule)targetDrawElement) && isModuleAlreadyConnectionTarget(targetDrawElement))
         { 
            error = ERROR_CONNECTION_ALREADY_EXISTS;
            return error; //case fault handler
         }
      }
            
      // The cast assumes these handler children are ScopeHandlerChild instances, and it throws
      // otherwise. Only ScopeTransition lines from the handler count toward its single outgoing
      // line.
      if(Scope.isCompensationHandlerChild(sourceDrawElement)
            || Pick.isOnAlarmHandlerChild(sourceDrawElement)) 
      {
         if (isModuleAlreadyScopeHandlerConnected((ScopeHandlerChild)sourceDrawElement))
            //There can't be two connections starting from a scope handler
            return ERROR_CONNECTION_ALREADY_EXISTS;

         if(targetDrawElement instanceof TechnicalWorkflowModule 
          && !isMultiplexerOrJoiner((TechnicalWorkflowModule)targetDrawElement) && isModuleAlreadyConnectionTarget(targetDrawElement))
            return ERROR_CONNECTION_ALREADY_EXISTS; // case compensation-, on-alarm-handler
      }
      
      // Rollback handlers of a TransactionScope follow the same two limits. Again only
      // ScopeTransition lines are counted.
      if(TransactionScope.isRollbackHandlerChild(sourceDrawElement))
      {
         if (isModuleAlreadyTransactionScopeHandlerConnected((TransactionScopeHandlerChild)sourceDrawElement))
            //There can't be two connections starting from a scope handler
            return ERROR_CONNECTION_ALREADY_EXISTS;

         if(targetDrawElement instanceof TechnicalWorkflowModule 
          && !isMultiplexerOrJoiner((TechnicalWorkflowModule)targetDrawElement) && isModuleAlreadyConnectionTarget(targetDrawElement))
            return ERROR_CONNECTION_ALREADY_EXISTS; //case rollback handler
      }
      
      // A PartnerManagementConfiguration built from the child tells whether that child acts as
      // inbound or outbound.
      if (PartnerManagement.isChild(sourceDrawElement))
      {
         PartnerManagementChild partnerManagementChild = (PartnerManagementChild) sourceDrawElement;
       
         PartnerManagementConfiguration partnerManagementConfiguration = new PartnerManagementConfiguration(partnerManagementChild);
         
         //Outbound child can't have two outgoing connections.
         if (partnerManagementConfiguration.isOutbound() && isModuleAlreadyConnectionSource(partnerManagementChild))
            return ERROR_CONNECTION_ALREADY_EXISTS;
       
         //Outbound child: a 2nd incoming connection on the target is only allowed for multiplexer/joiner.
         if (partnerManagementConfiguration.isOutbound() && targetDrawElement instanceof TechnicalWorkflowModule
               && !isMultiplexerOrJoiner((TechnicalWorkflowModule)targetDrawElement) && isModuleAlreadyConnectionTarget(targetDrawElement))
            return ERROR_CONNECTION_ALREADY_EXISTS;
       
         //Inbound child can only be connected to System Connector modules, and to each System Connector plugin only once.
         if (partnerManagementConfiguration.isInbound())
         {
            // An inbound partner child may only lead to a module in the "System Connector" plugin
            // group.
            TechnicalWorkflowDrawElementValue targetDrawElementValue = (TechnicalWorkflowDrawElementValue) targetDrawElement
            .getDrawElementValue();
            ModuleData targetModuleData = targetDrawElementValue == null ? null : targetDrawElementValue.getModuleData();
            
            if (null == targetModuleData || !targetModuleData.isPluginGroup("System Connector"))
               return ERROR_CONNECT_NOT_POSSIBLE;
            
            // The plugin name is compared case-insensitively with every module this child already
            // leads to. For example, if the child already reaches a module with plugin "X", a new
            // target with plugin "x" is refused.
            String systemConnectorPlugin = targetModuleData.getPluginName();
            
            List<DrawElement> connectedModules = drawSurface.getConnectedModulesWithSource(partnerManagementChild);
            if (connectedModules != null)
            {
               for (DrawElement connectedModule : connectedModules)
               {
                  TechnicalWorkflowDrawElementValue connectedModuleValue = (TechnicalWorkflowDrawElementValue) connectedModule
                  .getDrawElementValue();
                  // Each connected module's value is dereferenced without a null check, so every
                  // module already reached from this child must carry a value.
                  ModuleData connectedModuleData = connectedModuleValue.getModuleData();
                  if (systemConnectorPlugin.equalsIgnoreCase(connectedModuleData.getPluginName()))
                     return ERROR_CONNECT_NOT_POSSIBLE;
               }
            }
         }
      }
      
      // An inbound partner management child can never be a line's target, whatever the source.
      if (PartnerManagement.isChild(targetDrawElement))
      {
         PartnerManagementChild partnerManagementChild = (PartnerManagementChild) targetDrawElement;
         
         PartnerManagementConfiguration partnerManagementConfiguration = new PartnerManagementConfiguration(partnerManagementChild);
         
         //An inbound partner management child can't be a connection target.
         if (partnerManagementConfiguration.isInbound())
            return ERROR_CONNECT_NOT_POSSIBLE;
         
      }

      return ERROR_NONE;
   }

   /**
    * Splits into four cases by whether the source or the target fans out as a Demultiplexer or
    * Splitter, and then applies the connector checks to plain lines. It returns the first error
    * key found.
    */
   private String canConnectTechnicalWorkflowModules(TechnicalWorkflowModule sourceModule,
         TechnicalWorkflowModule targetModule, boolean connectAsStandbyConnector,
         boolean connectAsErrorConnector)
   {
      TechnicalWorkflowDrawElementValue sourceDrawElementValue = (TechnicalWorkflowDrawElementValue) sourceModule
            .getDrawElementValue();
      TechnicalWorkflowDrawElementValue targetDrawElementValue = (TechnicalWorkflowDrawElementValue) targetModule
            .getDrawElementValue();

      // Both values are dereferenced directly, so both modules must have one. The module data
      // itself may be null.
      ModuleData sourceModuleData = sourceDrawElementValue.getModuleData();
      ModuleData targetModuleData = targetDrawElementValue.getModuleData();

      // This repeats the starter rule for standby and error lines, because those skipped
      // isConnectableAsTarget.
      if  (targetModuleData != null && targetModuleData.isPlugin("Workflow Starter"))
         return ERROR_CONNECT_NOT_POSSIBLE;
      
      // Neither end fans out. A Multiplexer or Joiner target accepts many incoming lines; any
      // other target takes one incoming line and one outgoing line per kind.
      if (!isDemultiplexerOrSplitter(sourceModuleData) && !isDemultiplexerOrSplitter(targetModuleData))
      {
         // The only refusal for a joining target is a source that already starts a line. For
         // example, a standby line from such a source is refused, while an error line is allowed.
         if(isMultiplexerOrJoiner(targetModuleData))
         {
            if (isModuleAlreadyConnectionSource(sourceModule) && !connectAsErrorConnector)
               return ERROR_CONNECTION_ALREADY_EXISTS;
         }
         //Target is not a multiplexer or joiner
         else
         {
            // A source may have at most one standby line and at most one error line.
            if (connectAsStandbyConnector && isModuleAlreadyStandbyConnectionSource(sourceModule)) //only one standby connector per source
               return ERROR_CONNECTION_ALREADY_EXISTS;
            if (connectAsErrorConnector && isModuleAlreadyErrorConnectionSource(sourceModule)) //only one error connector per source
               return ERROR_CONNECTION_ALREADY_EXISTS;
            
            // isModuleAlreadyConnectionSource counts lines of every kind, so a plain line needs a
            // source with no outgoing line at all.
            if(!connectAsErrorConnector && !connectAsStandbyConnector && isModuleAlreadyConnectionSource(sourceModule)) //can't out at the same point 
               return ERROR_CONNECTION_ALREADY_EXISTS;

            // Any incoming line on a non-joining target blocks the new line, whatever the new
            // line's kind.
            if (isModuleAlreadyConnectionTarget(targetModule))
               return ERROR_CONNECTION_ALREADY_EXISTS;
            
            // Message types are compared only for plain lines where both ends have module data.
            if(!connectAsStandbyConnector && !connectAsErrorConnector && (null != sourceModuleData) && (null != targetModuleData)
                  && !compatibleMessageTypes(sourceModuleData, targetModuleData))
               return ERROR_CONNECTION_WITH_WRONG_MESSAGE_TYPES;
         }
      } else if ((isDemultiplexerOrSplitter(sourceModuleData)
            && isDemultiplexerOrSplitter(targetModuleData)))
      {
         //Demultiplexer/splitter -> demultiplexer/splitter
         if (isModuleAlreadyConnectionTarget(targetModule))
            // there are connections out of a demultiplexer to several targets but only one in
            return ERROR_CONNECTION_ALREADY_EXISTS;

      } else if (isDemultiplexerOrSplitter(sourceModuleData))
      {
         //Demultiplexer/splitter -> Target. allowed if a normal target.
         if ((!isMultiplexerOrJoiner(targetModuleData) && isModuleAlreadyConnectionTarget(targetModule)))
            // there are connections out of a demultiplexer to several targets but only one in
            return ERROR_CONNECTION_ALREADY_EXISTS;
      } else if (isDemultiplexerOrSplitter(targetModuleData))
      {
         // Source -> Demultiplexer/splitter. Only one incoming connection is allowed.
         if (isModuleAlreadyConnectionTarget(targetModule))
            return ERROR_CONNECTION_ALREADY_EXISTS;
         // Source → Demultiplexer/Splitter case. Message types are checked here for every line
         // kind, and a source without module data counts as a mismatch.
         if (null == sourceModuleData || !compatibleMessageTypes(sourceModuleData, targetModuleData))
            return ERROR_CONNECTION_WITH_WRONG_MESSAGE_TYPES;
         // An error line needs a source with no other error line. Any other line, standby
         // included, needs a source with no outgoing line.
         if (connectAsErrorConnector)
         {
            if(isModuleAlreadyErrorConnectionSource(sourceModule)) 
               return ERROR_CONNECTION_ALREADY_EXISTS;
         } else {
            if(isModuleAlreadyConnectionSource(sourceModule))
               return ERROR_CONNECTION_ALREADY_EXISTS;
         }
      }

      // Runs after any of the four cases passes, and only for plain lines. The output-connector
      // source is checked first, so when both ends are connectors the OUTPUT key is the one
      // returned.
      if (!connectAsStandbyConnector && !connectAsErrorConnector)
      {
         if ((null != sourceModuleData) && sourceModuleData.isOutputConnector())
            return ERROR_CONNECTION_IS_OUTPUT;
         else if ((null != targetModuleData) && targetModuleData.isInputConnector())
            return ERROR_CONNECTION_IS_INPUT;
      }


      return ERROR_NONE;

   }

   /**
    * A type that StringUtil.isSet reports as unset on either side means incompatible. Equal types,
    * compared case-sensitively, match, and "*" on either side matches anything. For example, "A"
    * to "*" is compatible, while "A" to "B" is not.
    */
   private boolean compatibleMessageTypes(ModuleData sourceModuleData,
         ModuleData targetModuleData)
   {
      String sourceOutputMessageType = sourceModuleData.getOutputMessageType();
      String targetInputMessageType = targetModuleData.getInputMessageType();
      
      if (!StringUtil.isSet(sourceOutputMessageType) || !StringUtil.isSet(targetInputMessageType))
         return false;
      if (sourceOutputMessageType.equals(targetInputMessageType))
         return true;
      if ("*".equals(sourceOutputMessageType))
         return true;
      if ("*".equals(targetInputMessageType))
         return true;
      return false;
   }

   /**
    * Any non-null list, even an empty one, counts as connected, and lines of every kind count.
    */
   private boolean isModuleAlreadyConnectionTarget(DrawElement drawElement)
   {
      return drawSurface.getConnectedModulesWithTarget(drawElement) != null;
   }

   /**
    * Same rule for outgoing lines: any non-null list means the element already starts a line.
    */
   private boolean isModuleAlreadyConnectionSource(DrawElement drawElement)
   {
      return drawSurface.getConnectedModulesWithSource(drawElement) != null;
   }   
   
   /**
    * Scans every ScopeTransition in the surface's model; only lines of that class are considered.
    */
   private boolean isModuleAlreadyScopeHandlerConnected(ScopeHandlerChild drawElement)
   {
      for (ScopeTransition transition : drawSurface.getModel().getConnectionLinesByClass(ScopeTransition.class))
         if (transition.isSource(drawElement))
            return true;
      return false;
   }

   /**
    * Same scan as above, for transaction scope handler children.
    */
   private boolean isModuleAlreadyTransactionScopeHandlerConnected(TransactionScopeHandlerChild drawElement)
   {
      for (ScopeTransition transition : drawSurface.getModel().getConnectionLinesByClass(ScopeTransition.class))
         if (transition.isSource(drawElement))
            return true;
      return false;
   }

   /**
    * Scans the model's standby lines for one that starts at this module.
    */
   private boolean isModuleAlreadyStandbyConnectionSource(TechnicalWorkflowModule drawElement)
   {
      for (StandbyTransition transition : drawSurface.getModel().getConnectionLinesByClass(StandbyTransition.class))
         if (transition.isSource(drawElement))
            return true;
      return false;
   }
   
   /**
    * Scans the model's error lines for one that starts at this module.
    */
   private boolean isModuleAlreadyErrorConnectionSource(TechnicalWorkflowModule drawElement)
   {
      for (ErrorTransition transition : drawSurface.getModel().getConnectionLinesByClass(ErrorTransition.class))
         if (transition.isSource(drawElement))
            return true;
      return false;
   }

   /**
    * The module's value is dereferenced, so it must be non-null. Null module data is handled by
    * the overload below.
    */
   private boolean isDemultiplexerOrSplitter(TechnicalWorkflowModule source)
   {
      TechnicalWorkflowDrawElementValue drawElementValue = (TechnicalWorkflowDrawElementValue) source
            .getDrawElementValue();
      return isDemultiplexerOrSplitter(drawElementValue.getModuleData());
   }
   
   /**
    * Null module data never counts as fanning out. Either plugin name qualifies.
    */
   private boolean isDemultiplexerOrSplitter(ModuleData management)
   {
      return management != null 
            && (management.isPlugin("Demultiplexer", "Splitter"));
   }

   /**
    * Same dereference rule as isDemultiplexerOrSplitter.
    */
   private boolean isMultiplexerOrJoiner(TechnicalWorkflowModule source)
   {
      TechnicalWorkflowDrawElementValue drawElementValue = (TechnicalWorkflowDrawElementValue) source
            .getDrawElementValue();
      return isMultiplexerOrJoiner(drawElementValue.getModuleData());
   }
   
   /**
    * Null module data never counts as joining. Either plugin name qualifies.
    */
   private boolean isMultiplexerOrJoiner(ModuleData management)
   {
      return management != null 
            && (management.isPlugin("Multiplexer", "Joiner"));
   }

}
