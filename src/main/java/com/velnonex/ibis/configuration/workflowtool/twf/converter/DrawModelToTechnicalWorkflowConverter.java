package com.velnonex.ibis.configuration.workflowtool.twf.converter;

import com.google.re2j.Matcher;
import com.google.re2j.Pattern;
import com.velnonex.ibis.client.globalvariable.GlobalVariableUtil;
import com.velnonex.ibis.configuration.module.ModuleData;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.observer.ObservationManager;
import com.velnonex.ibis.configuration.workflowtool.designer.AnchoredDrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElementValue;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawModel;
import com.velnonex.ibis.configuration.workflowtool.designer.LabeledConnectionLine;
import com.velnonex.ibis.configuration.workflowtool.designer.converter.DrawModelToWorkflowConverter;
import com.velnonex.ibis.configuration.workflowtool.designer.generalshapes.Comments;
import com.velnonex.ibis.configuration.workflowtool.designer.generalshapes.ConnectionLine;
import com.velnonex.ibis.configuration.workflowtool.designer.generalshapes.ConnectionLineLabel;
import com.velnonex.ibis.configuration.workflowtool.designer.generalshapes.Frames;
import com.velnonex.ibis.configuration.workflowtool.designer.generalshapes.TextDrawElement;
import com.velnonex.ibis.configuration.workflowtool.el.shapes.ELDrawElement;
import com.velnonex.ibis.configuration.workflowtool.el.shapes.Flow;
import com.velnonex.ibis.configuration.workflowtool.el.shapes.ForEach;
import com.velnonex.ibis.configuration.workflowtool.el.shapes.If;
import com.velnonex.ibis.configuration.workflowtool.el.shapes.Pick;
import com.velnonex.ibis.configuration.workflowtool.el.shapes.Procezz;
import com.velnonex.ibis.configuration.workflowtool.el.shapes.RepeatUntil;
import com.velnonex.ibis.configuration.workflowtool.el.shapes.Scope;
import com.velnonex.ibis.configuration.workflowtool.el.shapes.ScopeHandlerChild;
import com.velnonex.ibis.configuration.workflowtool.el.shapes.ScopeTransition;
import com.velnonex.ibis.configuration.workflowtool.el.shapes.Switch;
import com.velnonex.ibis.configuration.workflowtool.el.shapes.While;
import com.velnonex.ibis.configuration.workflowtool.twf.TechnicalWorkflowDrawElementValue;
import com.velnonex.ibis.configuration.workflowtool.twf.actions.ScopeConfigurationEditDialog;
import com.velnonex.ibis.configuration.workflowtool.twf.shapes.ErrorTransition;
import com.velnonex.ibis.configuration.workflowtool.twf.shapes.ModuleTransition;
import com.velnonex.ibis.configuration.workflowtool.twf.shapes.PartnerManagement;
import com.velnonex.ibis.configuration.workflowtool.twf.shapes.StandbyTransition;
import com.velnonex.ibis.configuration.workflowtool.twf.shapes.TechnicalWorkflowModule;
import com.velnonex.ibis.configuration.workflowtool.twf.shapes.TransactionScope;
import com.velnonex.ibis.configuration.workflowtool.twf.shapes.TransactionScopeHandlerChild;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.property.type.IBISProperty;
import com.velnonex.ibis.utils.workflow.I_Workflow;
import com.velnonex.ibis.utils.workflow.I_WorkflowModule;
import com.velnonex.ibis.utils.workflow.I_WorkflowObject;
import com.velnonex.ibis.utils.workflow.I_WorkflowTransition;
import com.velnonex.ibis.utils.workflow.ModuleSelectorFactory;
import com.velnonex.ibis.utils.workflow.ScopeWorkflowModule;

import java.util.ArrayList;
import java.util.Collection;

public class DrawModelToTechnicalWorkflowConverter extends DrawModelToWorkflowConverter {

  private static IBISTracer Tracer = IBISTracer.getTracer(DrawModelToTechnicalWorkflowConverter.class);

  private DrawModel fromDrawModel;
  private I_Workflow toWorkflow;
  private ArrayList<Class> workflowModuleTypes;

  /**
   * Private constructor, use {@link #convert(DrawModel, I_Workflow)}.
   *
   * @param drawModel the model from which the drawElements are to be read
   * @param currentWorkflow the workflow to which the modules and transitions are added
   */
  private DrawModelToTechnicalWorkflowConverter(DrawModel drawModel, I_Workflow currentWorkflow) {
    this.fromDrawModel = drawModel;
    this.toWorkflow = currentWorkflow;

    // These are the exact shape classes that become modules; see addModules.
    workflowModuleTypes = new ArrayList<Class>();
    workflowModuleTypes.add(TechnicalWorkflowModule.class);
    workflowModuleTypes.add(Frames.class);
    workflowModuleTypes.add(Comments.class);
    workflowModuleTypes.add(TextDrawElement.class);
    workflowModuleTypes.add(PartnerManagement.class);
    workflowModuleTypes.add(Scope.class);
    workflowModuleTypes.add(Switch.class);
    workflowModuleTypes.add(Flow.class);
    workflowModuleTypes.add(If.class);
    workflowModuleTypes.add(While.class);
    workflowModuleTypes.add(RepeatUntil.class);
    workflowModuleTypes.add(ForEach.class);
    workflowModuleTypes.add(Pick.class);
    workflowModuleTypes.add(Procezz.class);
    workflowModuleTypes.add(TransactionScope.class);

  }

  /**
   * Triggers the conversion from the given <i>drawModel</i> into the given
   * <i>toWorkflow</i>. Note, that the drawModel may be extended by additional
   * attributes in order to ensure unique drawElementId's.
   *
   * @param fromDrawModel the model from which the drawElements are to be read
   * @param toWorkflow the workflow to which the modules and transitions are added
   * @throws VelnonexException if the conversion fails
   */
  public static void convert(DrawModel fromDrawModel, I_Workflow toWorkflow) throws VelnonexException {
    Tracer.debug("convert(fromDrawModel=..., toWorkflow=...)");
    DrawModelToTechnicalWorkflowConverter converter = new DrawModelToTechnicalWorkflowConverter(fromDrawModel, toWorkflow);
    converter.convert();
  }

  /**
   *
   * Converts a drawmodel to a workflow. At first all existing modules and
   * transitions will be removed. Then all workflow modules and transitions will
   * be generated on the base of the drawModel.
   *
   * @throws VelnonexException
   *
   */
  private void convert() throws VelnonexException {
    Tracer.debug("convert()");

    this.toWorkflow.clean();
    TechnicalWorkflowToDrawModelConverter.removeAllObsoleteWorkflowModuleProperties(this.fromDrawModel);
    // Modules must exist before transitions. addModules caches each shape against its module, and
    // addModuleTransitions resolves both line ends through that cache with getWorkflowModule. Only
    // the elements that did not become modules are handed on.
    Collection<DrawElement> unprocessedAfterModules = this.addModules();
    this.addModuleTransitions(unprocessedAfterModules);
    groupDrawElements(this.fromDrawModel);
    // This runs after the transitions are added because it checks each EL module's references
    // against its outgoing modules. Run earlier, every reference would look dangling and be
    // removed.
    cleanElProperties();
    // This runs last so it sees the ids that addModules may have just generated and written back
    // into the shapes.
    updateGlobalVariableCacheForMuxDeMux();
  }

  /**
   * Updates the Global Variable cache for MUX and DeMUX elements.
   *
   */
  private void updateGlobalVariableCacheForMuxDeMux() {
    // Iterate over the draw elements in the draw model.
    for (DrawElement drawElement : fromDrawModel.getDrawElements()) {
      // The cast requires every shape's value to be a TechnicalWorkflowDrawElementValue or null.
      TechnicalWorkflowDrawElementValue drawElementValue = (TechnicalWorkflowDrawElementValue) drawElement.getDrawElementValue();
      // Handle valid draw element values.
      if (null != drawElementValue) {
        // Retrieve the module data.
        ModuleData moduleData = drawElementValue.getModuleData();
        // Only Multiplexer and Demultiplexer plugins are handled, and a properties-updated
        // notification is sent once for each such element.
        if (null != moduleData) {
          // Handle mux and demux plugin.
          if (moduleData.isPlugin("Multiplexer") || moduleData.isPlugin("Demultiplexer")) {
            // Update the global variable cache.
            GlobalVariableUtil.updateGlobalVariableUsageCacheForTools(new IBISPropertyHandler(drawElementValue.getProperties()), toWorkflow.getName(),
                drawElementValue.getId(), moduleData.getPluginName());
            BasePanel.getWorkflowPanel();
            // Update the status of the GV icons.
            ObservationManager.notifySync("WORKFLOW_PROPERTIES_UPDATED_EVENT",
                BasePanel.getWorkflowPanel().getLocalWorkflowTree().getSelectedNode());
          }
        }
      }
    }
  }

  /**
   * If the element is an EL element (scope, if,) it takes care of the EL element
   * references (errors, transitions, identifiers, outgoing modules, default, etc)
   * to keep them valid after elements operations like copy/paste, group, ungroup,
   * etc.
   *
   */
  private void cleanElProperties() {
    Tracer.debug("cleanElProperties()");

    //Reference to the module id from the properties
    Pattern decoratedModuleNameAndId = Pattern.compile("(.*)\\(([0-9]*)\\)");

    //For the module errors, e.g. error@@@ModuleName(1234)
    Pattern errorScopePattern = Pattern.compile("error@@@(.*)\\(([0-9]*)\\)");

    // This has the same shape as above, but the brackets are captured as groups too, so the id is
    // group 3, not group 2.
    Pattern generalPattern = Pattern.compile("(.*)(\\()([0-9]*)(\\))");

    //The el modules that can contain references
    String[] elModuleTypes = { "Scope", "SwitchLoop", "If", "WhileLoop", "RepeatUntilLoop" };

    // Only these EL types are cleaned, and only modules that actually have properties.
    Collection<I_WorkflowModule> elModules = this.toWorkflow.getModules(ModuleSelectorFactory.onlyOfType(elModuleTypes),
        ModuleSelectorFactory.onlyModulesWithProperties());

    for (I_WorkflowModule elModule : elModules) {
      try {
        //Get the properties of the el module
        IBISPropertyHandler modulePropertyHandler = elModule.getProperties();
        IBISProperty[] moduleProperties = modulePropertyHandler.getPropertyArray();
        for (IBISProperty moduleProperty : moduleProperties) {
          String propertyName = moduleProperty.getName();
          String propertyValue = moduleProperty.getStringValue();
          // This property is left untouched whatever it holds.
          if (ScopeConfigurationEditDialog.ERROR_SUPPRESSION.equals(propertyName)) {
            continue;
          } else if ("DefaultOutput".equals(propertyName)) {
            // remove the default property if the linked module no more exists.
            Matcher matcher = decoratedModuleNameAndId.matcher(propertyValue);
            // For DefaultOutput and CatchAll the reference sits in the property value. A value
            // without a bracketed number keeps the property.
            if (matcher.find()) {
              String moduleName = matcher.group(1);
              String moduleId = matcher.group(2);
              //check if the default exist
              if (!containsModule(elModule.getOutgoingModules(), moduleName, moduleId)) {
                modulePropertyHandler.removeProperty(propertyName);
              }
            }
          } else if ("error@@@CatchAll".equals(propertyName)) {
            //Remove the catch all if the linked module no longer exist
            Matcher matcher = decoratedModuleNameAndId.matcher(propertyValue);
            if (matcher.find()) {
              String moduleName = matcher.group(1);
              String moduleId = matcher.group(2);
              //check if the module exist
              if (!containsModule(elModule.getOutgoingModules(), moduleName, moduleId)) {
                modulePropertyHandler.removeProperty(propertyName);
              }
            }
          } else if (propertyName.startsWith("error@@@")) {
            //Remove the property if the linked module no more exists
            Matcher matcher = errorScopePattern.matcher(propertyName);
            // Other error properties carry the reference in their name, e.g.
            // error@@@ModuleName(1234). CatchAll is matched earlier, so it never reaches this
            // branch.
            if (matcher.find()) {
              String moduleName = matcher.group(1);
              String moduleId = matcher.group(2);
              //check if the module exist
              if (!containsModule(elModule.getOutgoingModules(), moduleName, moduleId)) {
                modulePropertyHandler.removeProperty(propertyName);
              }
            }
          } else {
            //Check for references to faultHandlers
            Matcher matcher = generalPattern.matcher(propertyName);
            // A property whose name holds a bracketed number is treated as a reference and kept
            // only while that module is still an outgoing module.
            if (matcher.find()) {
              String moduleName = matcher.group(1);
              String moduleId = matcher.group(3);
              //check if the module exist
              if (!containsModule(elModule.getOutgoingModules(), moduleName, moduleId)) {
                modulePropertyHandler.removeProperty(propertyName);
              }
            } else {
              //ElementProperty not supported
              if (!"namespacesMap".equals(propertyName)) {
                // Every other property is removed, except namespacesMap.
                modulePropertyHandler.removeProperty(propertyName);
              }
            }
          }
        }
        // Update the global variable cache.
        if (null != elModule && null != elModule.getWorkflow()) {
          // The cache is refreshed after the cleanup so it reflects the properties removed above.
          GlobalVariableUtil.updateGlobalVariableUsageCacheForTools(modulePropertyHandler, elModule.getWorkflow().getName(), elModule.getId(),
              elModule.getType());
          BasePanel.getWorkflowPanel();
          // Update the status of the GV icons.
          ObservationManager.notifySync("WORKFLOW_PROPERTIES_UPDATED_EVENT",
              BasePanel.getWorkflowPanel().getLocalWorkflowTree().getSelectedNode());
        }
      } catch (Exception ex) {
        // A failure on one module is only traced at debug level, and the loop goes on with the
        // next module. Properties already removed from that module stay removed.
        if (Tracer.isDebugEnabled()) {
          Tracer.debug("Could not clean the properties of the el element:" + elModule, ex);
        }
      }
    }
  }

  /**
   * Checks if the connectedModules contain the module with specific id
   *
   * @param connectedModules
   * @param moduleName
   * @param moduleId
   * @return true if a module with the given id is contained
   */
  private static boolean containsModule(Collection<I_WorkflowModule> connectedModules, String moduleName, String moduleId) {
    Tracer.debug("containsModule(connectedModules=..., moduleName=" + moduleName + ", moduleId=" + moduleId + ")");
    boolean contains = false;
    if (connectedModules != null && !connectedModules.isEmpty()) {
      if (moduleId != null) {
        for (I_WorkflowModule wfModule : connectedModules) {
          // Only the id is compared; moduleName appears in the trace alone. A null or empty
          // collection, or a null id, gives false.
          if (wfModule.getId().equals(moduleId)) {
            contains = true;
            break;
          }
        }
      }
    }
    return contains;
  }

  /**
   *
   * @returns all drawElements which could not be converted into modules
   *
   */
  private ArrayList<DrawElement> addModules() {
    Tracer.debug("addModules()");
    ArrayList<DrawElement> unprocessedElements = new ArrayList<DrawElement>();

    for (DrawElement drawElement : this.fromDrawModel.getDrawElements()) {
      String workflowModuleType = drawElement.getWorkflowModuleIdentifier();
      // Membership uses the exact runtime class. A subclass of a listed shape that is not itself
      // listed is not turned into a module and goes to the transition pass instead. A shape also
      // needs a non-empty module identifier.
      if (StringUtil.isSet(workflowModuleType) && workflowModuleTypes.contains(drawElement.getClass())) {
        TechnicalWorkflowDrawElementValue technicalWorkflowModuleValue =
            (TechnicalWorkflowDrawElementValue) drawElement.getDrawElementValue();
        String moduleId = technicalWorkflowModuleValue == null ? null : technicalWorkflowModuleValue.getId();
        if (moduleId == null) {
          //No module id, so create a new id and register it
          moduleId = this.fromDrawModel.getAndRegisterNextDrawElementId();
          if (technicalWorkflowModuleValue != null) {
            //also set the new id to the draw element
            technicalWorkflowModuleValue.setId(moduleId);
          }
        }

        /*
         * The If's outbound/inbound modules are not directly linked on the If,
         * therefore the id of the workflow module generate from the inboundChild
         * must be used instead of the generated one.
         */
        if ("If".equals(workflowModuleType)) {
          if ((drawElement instanceof ELDrawElement)) {
            ELDrawElement elDrawElement = (ELDrawElement) drawElement;
            // The generated or stored id is kept when the If has no child pair or its inbound
            // child has no value.
            if (elDrawElement.hasInboundAndOutboundChilds()) {
              TechnicalWorkflowDrawElementValue inboundChildValue =
                  (TechnicalWorkflowDrawElementValue) elDrawElement.getInboundChild().getDrawElementValue();
              if (inboundChildValue != null) {
                moduleId = inboundChildValue.getId();
              }
            }
          }
        }

        I_WorkflowModule wfModule = this.toWorkflow.createModule(moduleId, workflowModuleType);

        setDrawElementValues(drawElement, wfModule);
        setWorkflowModuleData(drawElement, wfModule);

        if (drawElement instanceof TechnicalWorkflowModule) {
          if (null != technicalWorkflowModuleValue) {
            // getModuleKey is dereferenced without a check, so a module shape's value must carry a
            // module key.
            wfModule.setVersion(technicalWorkflowModuleValue.getModuleKey().getModuleVersion());
            wfModule.setTag(technicalWorkflowModuleValue.getModuleTag());
          }
          cacheModules(drawElement, wfModule);
        } else if (drawElement instanceof ELDrawElement) {
          ELDrawElement elDrawElement = (ELDrawElement) drawElement;
          cacheModules(elDrawElement, wfModule);
          if (elDrawElement.hasInboundAndOutboundChilds()) {
            TechnicalWorkflowDrawElementValue outboundChildValue =
                (TechnicalWorkflowDrawElementValue) elDrawElement.getOutboundChild().getDrawElementValue();
            String outboundChildId = outboundChildValue != null ? outboundChildValue.getId() : null;
            // The closing half of the block becomes a separate endLoop module that carries the
            // outbound child's id. If that child has no value, the id passed is null.
            I_WorkflowModule endLoop = this.toWorkflow.createModule(outboundChildId, "endLoop");
            wfModule.setEndLoop(endLoop);
            // The inbound child maps to the block module and the outbound child to its endLoop.
            // Lines leaving the outbound child therefore start at endLoop, and lines into the
            // inbound child end at the block itself.
            cacheModules(((ELDrawElement) drawElement).getInboundChild(), wfModule);
            cacheModules(((ELDrawElement) drawElement).getOutboundChild(), endLoop);
          }
          if (elDrawElement instanceof Scope) {
            ArrayList<AnchoredDrawElement> anchoredChildren = elDrawElement.getAnchoredChildren().getAllChildren();
            if (anchoredChildren != null) {
              int numberOfChildren = anchoredChildren.size();
              for (int i = 0; i < numberOfChildren; i++) {
                DrawElement anchoredChild = anchoredChildren.get(i);
                // Only handler children are mapped onto the scope module, so lines leaving a
                // fault, compensation or alarm handler start at the scope. Other anchored children
                // stay unmapped.
                if (anchoredChild instanceof ScopeHandlerChild) {
                  cacheModules(anchoredChild, wfModule);
                }
              }
            }
          }
        } else if (drawElement instanceof PartnerManagement) {
          // outbound child of partner management
          PartnerManagement partnerManagementDrawElement = (PartnerManagement) drawElement;
          cacheModules(partnerManagementDrawElement, wfModule);
          cacheModules(partnerManagementDrawElement.getChild(), wfModule);
        } else if (drawElement instanceof TransactionScope) {
          TransactionScope transactionScope = (TransactionScope) drawElement;
          cacheModules(transactionScope, wfModule);
          // A transaction scope is expected to always have an outbound child here, since its value
          // is read without a hasInboundAndOutboundChilds check.
          TechnicalWorkflowDrawElementValue outboundChildValue =
              (TechnicalWorkflowDrawElementValue) transactionScope.getOutboundChild().getDrawElementValue();
          String outboundChildId = outboundChildValue != null ? outboundChildValue.getId() : null;
          I_WorkflowModule endLoop = this.toWorkflow.createModule(outboundChildId, "endLoop");
          wfModule.setEndLoop(endLoop);
          cacheModules(transactionScope.getInboundChild(), wfModule);
          cacheModules(transactionScope.getOutboundChild(), endLoop);
          // The rollback handler maps to the scope module, not to endLoop, so rollback lines start
          // at the scope.
          cacheModules(transactionScope.getRollbackHandlerChild(), wfModule);
        } else {
          cacheModules(drawElement, wfModule);
        }
      } else {
        //all non workflowModule-elements, as transitions, can not be added at this time.
        unprocessedElements.add(drawElement);
      }
    }
    return unprocessedElements;
  }

  /**
   * @params: connections to work on
   *
   * @returns: elements which could not be converted into transitions.
   *
   * private method to convert all connections into moduletransitions.
   *
   * @throws VelnonexException
   *
   */
  private ArrayList<DrawElement> addModuleTransitions(Collection<DrawElement> drawElementToProcess) throws VelnonexException {
    Tracer.debug("addModuleTransitions(...)");
    ArrayList<DrawElement> unprocessedElements = new ArrayList<DrawElement>();
    for (DrawElement drawElement : drawElementToProcess) {
      if (drawElement instanceof ConnectionLine) {
        ConnectionLine connectionLine = (ConnectionLine) drawElement;
        DrawElementValue drawElementValue = connectionLine.getDrawElementValue();
        // Both ends resolve through the cache filled by addModules.
        I_WorkflowObject source = getWorkflowModule(connectionLine.getSource());
        I_WorkflowObject target = getWorkflowModule(connectionLine.getTarget());
        // -1 means no label position. It stays when the line is not labeled or has no label shape.
        double transitionLabelPos = -1;

        if (connectionLine instanceof LabeledConnectionLine) {
          ConnectionLineLabel connectionLineLabel = ((LabeledConnectionLine) connectionLine).getConnectionLineLabel();
          transitionLabelPos = connectionLineLabel == null ? -1 : connectionLineLabel.getPercentFromSource();
        }
        String connectionLineId = drawElementValue == null ? null : drawElementValue.getId();
        // The same id rule as for modules applies: generate and register an id, and write it back
        // only if the line has a value object.
        if (connectionLineId == null) {
          //No connection id available, generate one, register it and set it to the drawElement(if possible)
          connectionLineId = this.fromDrawModel.getAndRegisterNextDrawElementId();
          if (drawElementValue != null) {
            drawElementValue.setId(connectionLineId);
          }
        }

        I_WorkflowTransition transition = null;
        if (connectionLine instanceof ModuleTransition) {
          transition = this.toWorkflow.addTransition(connectionLineId, (I_WorkflowModule) source, (I_WorkflowModule) target);
        } else if (connectionLine instanceof ErrorTransition) {
          transition = this.toWorkflow.addErrorTransition((I_WorkflowModule) source, (I_WorkflowModule) target);
        } else if (connectionLine instanceof StandbyTransition) {
          transition = this.toWorkflow.addStandbyTransition((I_WorkflowModule) source, (I_WorkflowModule) target);
        } else if (connectionLine instanceof ScopeTransition) {
          ScopeTransition scopeTransition = (ScopeTransition) connectionLine;
          transition = this.toWorkflow.addTransition(connectionLineId, (I_WorkflowModule) source, (I_WorkflowModule) target);
          //If the transition is connected as one of the scopeHandlerChild, it receive the correct type for this scopehandler
          if (scopeTransition.getSource() instanceof ScopeHandlerChild) {
            ScopeHandlerChild scopeChild = (ScopeHandlerChild) scopeTransition.getSource();
            // The handler kind decides the type: a fault handler gives "error", compensation gives
            // "compensation", on-alarm gives "alarm". A handler child of none of these keeps the
            // type addTransition assigned.
            if (Scope.isFaultHandlerChild(scopeChild)) {
              transition.setType("error");
            } else if (Scope.isCompensationHandlerChild(scopeChild)) {
              transition.setType("compensation");
            } else if (Scope.isOnAlarmHandlerChild(scopeChild)) {
              transition.setType("alarm");
            }
          }
          // This check is independent of the block above. If a source matches both, this runs last
          // and "transaction" wins.
          if (scopeTransition.getSource() instanceof TransactionScopeHandlerChild) {
            TransactionScopeHandlerChild transactionScopeChild = (TransactionScopeHandlerChild) scopeTransition.getSource();
            if (TransactionScope.isRollbackHandlerChild(transactionScopeChild)) {
              transition.setType("transaction");
            }
          }
          DrawElementValue sourceChildValue = scopeTransition.getSource().getDrawElementValue();
          if (sourceChildValue != null) {
            String scopeChildId = sourceChildValue.getId();
            if (StringUtil.isSet(scopeChildId)) {
              // The transition records which handler child it leaves from, but only when that
              // child has a non-empty id.
              transition.setScopeChildId(scopeChildId);
            }
          }
        }
        // ConnectionLine subclasses not handled above yield no transition. For them
        // setDrawElementValues below returns at once.
        if (transition != null) {
          // Junctures are appended to whatever the style sheet already holds, not replaced.
          transition.getStyleSheet().getJunctures().addAll(connectionLine.getJunctures());
          transition.getStyleSheet().setTransitionLabelPos(transitionLabelPos);
        }
        setDrawElementValues(connectionLine, transition);
      } else {
        //not a connection line, so it can not be converted into a transition
        unprocessedElements.add(drawElement);
      }
    }
    return unprocessedElements;
  }

  /**
   * Sets the following one-to-one mappings from shape properties to workflow module
   * properties:
   * <ul>
   * <li>translatable name</li>
   * <li>translatable comment</li>
   * <li>metadata</li>
   * <li>properties</li>
   * <li>system properties mapping</li>
   * <li>data assignments</li>
   * <li>variable definitions</li>
   * <li>meta info</li>
   * </ul>
   *
   * @param drawElement the shape
   * @param workflowObject the workflow module
   */
  private static void setDrawElementValues(DrawElement drawElement, I_WorkflowObject workflowObject) {
    // Either argument being null means nothing is copied; this is the case for lines that produced
    // no transition.
    if (drawElement == null || workflowObject == null) {
      return;
    }
    // The same cast rule applies as for the global variable update: the value must be a
    // TechnicalWorkflowDrawElementValue or null.
    TechnicalWorkflowDrawElementValue drawElementValue = (TechnicalWorkflowDrawElementValue) drawElement.getDrawElementValue();
    if (drawElementValue != null) {
      workflowObject.getTranslatableName().setValues(drawElementValue.getName());
      workflowObject.getTranslatableComment().setValues(drawElementValue.getComment(), true);
      workflowObject.getMetadata().setProperties(drawElementValue.getMetadata());

      // When the shape has no properties, the object's properties are cleared, so properties
      // deleted on the shape do not survive on the workflow object. System property mapping and
      // data assignments below follow the same rule.
      if (drawElementValue.hasProperties()) {
        workflowObject.getProperties().setProperties(drawElementValue.getProperties());
      } else if (workflowObject.hasProperties()) {
        workflowObject.getProperties().clear();
      }

      if (workflowObject instanceof I_WorkflowModule) {
        I_WorkflowModule workflowModule = (I_WorkflowModule) workflowObject;
        if (drawElementValue.hasSystemPropertiesMapping()) {
          workflowModule.putAllSystemPropertyMapping(drawElementValue.getSystemPropertiesMapping());
        } else if (workflowModule.hasSystemPropertiesMapping()) {
          workflowModule.getSystemPropertiesMapping().clear();
        }

        if (drawElementValue.hasDataAssignments()) {
          workflowModule.setDataAssignments(drawElementValue.getDataAssignments());
        } else if (workflowModule.hasDataAssignments()) {
          workflowModule.clearDataAssignments();
        }

        if (workflowObject instanceof ScopeWorkflowModule) {
          ScopeWorkflowModule scopeWorkflowObject = (ScopeWorkflowModule) workflowObject;
          if (drawElementValue.hasVariableDefinitions()) {
            scopeWorkflowObject.setVariableDefinitions(drawElementValue.getVariableDefinitions());
          } else {
            // Absent variable definitions are explicitly reset to null.
            scopeWorkflowObject.setVariableDefinitions(null);
          }
        }

        // Unlike the other values, meta info is only ever set, never cleared when the shape has
        // none.
        if (drawElementValue.getMetaInfo() != null) {
          workflowModule.setMetaInfo(drawElementValue.getMetaInfo());
        }
      }
    }
  }

}
