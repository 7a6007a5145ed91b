/*
 * Adapts the generic diagram clipboard to technical workflow diagrams by overriding its hooks for
 * cut, delete, copy, paste and duplicate. Pasting a module element checks it against the panel,
 * keeps only its origin link data, aligns its data assignments with the target workflow, and then
 * either pastes it unchanged or points it at a fresh module copy. That copy is taken from the
 * local module tree or downloaded from the server. Copying stores the variable definitions,
 * schemas and WSDLs that a module's assignments use. Clone bookkeeping pairs the child anchors of
 * compound shapes and rewrites branch and splitter properties to point at cloned ends; delete,
 * cut, paste and duplicate then request a synchronous diagram save.
 */
package com.velnonex.ibis.configuration.workflowtool.twf.tools;

import com.velnonex.ibis.client.globalvariable.GlobalVariableUtil;
import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.configuration.module.LocalModules;
import com.velnonex.ibis.configuration.module.ModuleData;
import com.velnonex.ibis.configuration.module.ModuleKey;
import com.velnonex.ibis.configuration.module.ModuleTreeNode;
import com.velnonex.ibis.configuration.module.ServerModules;
import com.velnonex.ibis.configuration.module.actions.LocalModuleCopyAction;
import com.velnonex.ibis.configuration.module.plugins.I_IBISModuleEditorPlugin;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.utils.WorkSpace;
import com.velnonex.ibis.configuration.utils.observer.ObservationManager;
import com.velnonex.ibis.configuration.workflowtool.assignments.AssignmentsMigrator;
import com.velnonex.ibis.configuration.workflowtool.bpd.indicatorshapes.AnchoredIndicatorDrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.AnchoredDrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElementValue;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawModel;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawSurface;
import com.velnonex.ibis.configuration.workflowtool.designer.LabeledDrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.generalshapes.ConnectionLine;
import com.velnonex.ibis.configuration.workflowtool.designer.generalshapes.ElementLabel;
import com.velnonex.ibis.configuration.workflowtool.designer.tools.ClipboardTool;
import com.velnonex.ibis.configuration.workflowtool.designer.tools.OriginalAndDuplicateContainer;
import com.velnonex.ibis.configuration.workflowtool.designer.undoredo.UndoableAddDrawElementEdit;
import com.velnonex.ibis.configuration.workflowtool.designer.undoredo.UndoableDeleteDrawElementEdit;
import com.velnonex.ibis.configuration.workflowtool.designer.undoredo.UndoableModulePropertiesEdit;
import com.velnonex.ibis.configuration.workflowtool.el.ScopeUtil;
import com.velnonex.ibis.configuration.workflowtool.el.shapes.ELDrawElement;
import com.velnonex.ibis.configuration.workflowtool.el.shapes.IfChild;
import com.velnonex.ibis.configuration.workflowtool.el.shapes.RepeatUntilChild;
import com.velnonex.ibis.configuration.workflowtool.el.shapes.Scope;
import com.velnonex.ibis.configuration.workflowtool.el.shapes.ScopeHandlerChild;
import com.velnonex.ibis.configuration.workflowtool.el.shapes.SwitchChild;
import com.velnonex.ibis.configuration.workflowtool.el.shapes.WhileChild;
import com.velnonex.ibis.configuration.workflowtool.links.LinkData;
import com.velnonex.ibis.configuration.workflowtool.twf.DrawPanel;
import com.velnonex.ibis.configuration.workflowtool.twf.DrawPanelTechnicalWorkflowBase;
import com.velnonex.ibis.configuration.workflowtool.twf.TechnicalWorkflowDrawElementValue;
import com.velnonex.ibis.configuration.workflowtool.twf.actions.ModulePropertiesHelper;
import com.velnonex.ibis.configuration.workflowtool.twf.shapes.PartnerManagement;
import com.velnonex.ibis.configuration.workflowtool.twf.shapes.PartnerManagementChild;
import com.velnonex.ibis.configuration.workflowtool.twf.shapes.TechnicalWorkflowModule;
import com.velnonex.ibis.configuration.workflowtool.twf.shapes.TransactionScope;
import com.velnonex.ibis.configuration.workflowtool.twf.shapes.TransactionScopeHandlerChild;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.workflow.I_Workflow;
import com.velnonex.ibis.utils.workflow.variable.VariableDefinition;
import com.velnonex.ibis.utils.workflow.variable.VariableUtil;
import com.velnonex.ibis.utils.workflow.variable.type.MessagePartType;

import java.awt.Point;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Relies on the inherited fields selectedDrawElements, drawSurface and
 * lastSuccessfulCopyTimeStamp, and on the base class calling these overrides during its clipboard
 * operations.
 */
public class TWFClipboardTool extends ClipboardTool {

    private static final IBISTracer Tracer = IBISTracer.getTracer(TWFClipboardTool.class);
    
    @Override
    protected boolean canCutSelection() {
        // Starts from the base answer and can only narrow it. Protected areas are checked only
        // when the base allows the cut, a selection exists and the panel reports protected areas;
        // then every selected element must lie outside them.
        boolean result = super.canCutSelection();
        // Supported Safety Area on Generated Workflow
        if (result && selectedDrawElements != null) {
            // The cast throws ClassCastException if this tool is attached to a surface that is not
            // a DrawPanel.
            DrawPanel drawPanel = (DrawPanel) drawSurface;
            if (drawPanel.isWorkflowWithProtectedAreas()) {
                result = drawPanel.allElementsBelongToNonProtectedArea(selectedDrawElements);
            }
        }
        return result;
    }

    @Override
    protected void beforeRemoveDrawElement(DrawModel model, DrawElement drawElement, UndoableDeleteDrawElementEdit undoableEdit) {
        if (drawElement instanceof ConnectionLine) {
            ConnectionLine connectionLine = (ConnectionLine) drawElement;
            // The check fires when at least one end of the line stays on the diagram. A line
            // between two selected elements leaves together with both ends, so nothing is cleared
            // for it.
            if (!selectedDrawElements.contains(connectionLine.getSource()) || !selectedDrawElements.contains(connectionLine.getTarget())) {
                // The property edit is attached to the same undoable delete edit, so both changes
                // are recorded as one step.
                UndoableModulePropertiesEdit undoableModulePropertiesEdit = ModulePropertiesHelper.clearPropertiesOfSpecialModules(
                        (DrawPanel) getDrawSurface(), connectionLine);
                undoableEdit.addOtherEdit(undoableModulePropertiesEdit);
            }
        }
    }

    @Override
    protected boolean doPaste(DrawSurface drawSurface, DrawElement drawElementClone, Point translate,
            UndoableAddDrawElementEdit undoableEdit) {
        Tracer.debug("doPaste(drawSurface=..., drawElementClone=" + drawElementClone + ", translate=" + translate + ", undoableEdit=...)");
        DrawPanel drawPanel = (DrawPanel) drawSurface;
        // The panel check comes before any change to the clone, so a refused element leaves the
        // workflow and the module trees untouched.
        if (!drawPanel.cannAddDrawElementToDrawPanel(drawElementClone, true)) {
            return false;
        }
        DrawElementValue drawElementValueClone = drawElementClone.getDrawElementValue();
        if ((drawElementClone instanceof TechnicalWorkflowModule) && (drawElementValueClone instanceof TechnicalWorkflowDrawElementValue)) {
            // pasted modules keep only their origin link data
            TechnicalWorkflowDrawElementValue technicalWorkflowDrawElementValue = (TechnicalWorkflowDrawElementValue) drawElementValueClone;
            if (technicalWorkflowDrawElementValue.getLinkDataContainer().hasLinkDatas()) {
                ArrayList<LinkData> twlds = technicalWorkflowDrawElementValue.getLinkDataContainer().getLinkDatas();
                // The loop runs backwards so that removing index i never shifts an index still to
                // be visited. For [origin, other, origin], i=2 is kept, i=1 is removed and i=0 is
                // kept.
                for (int i = twlds.size() - 1; i >= 0; i--) {
                    LinkData twld = twlds.get(i);
                    if (!twld.isOrigin()) {
                        twlds.remove(i);
                    }
                }
            }
            ModuleData moduleData = technicalWorkflowDrawElementValue.getModuleData();
            // A module without ModuleData, or one marked deleted on the server, skips every branch
            // below and reaches the final return false, so it is never pasted.
            if (moduleData != null && !moduleData.isDeletedOnServer()) {
                // ensure that module has dataAssignments only if its workflow is using new assignments as well
                I_Workflow workflow = drawPanel.getCurrentWorkflowTreeNode().getWorkflow();
                boolean wfHasNewDataAssignments = workflow.isNewDataAssignmentsInUse();
                boolean pastedModuleHasAssignments = technicalWorkflowDrawElementValue.hasDataAssignments();
                // Only a mismatch triggers migration. A module with assignments in an old-style
                // workflow migrates the whole workflow model, and a module without them in a
                // new-style workflow migrates just this module. If both use the same style,
                // nothing changes.
                if (pastedModuleHasAssignments && !wfHasNewDataAssignments) {
                    new AssignmentsMigrator().migrateWorkflow(drawSurface.getModel(), workflow);
                } else if (!pastedModuleHasAssignments && wfHasNewDataAssignments) {
                    new AssignmentsMigrator().migrateWorkflowModule(technicalWorkflowDrawElementValue, workflow);
                }
                // if the module cannot be added as is: protected modules (except System Connectors and
                // Workflow Starters) are pasted unchanged, all others are pasted as a new module copy
                if (drawPanel.canAddModuleToDrawPanel(moduleData, false)) {
                    // The paste-as-new flag comes from the surface, so the same clipboard content
                    // can give either outcome depending on the target surface.
                    if (!drawSurface.isPasteAsNewModule()) {
                        return super.doPaste(drawSurface, drawElementClone, translate, undoableEdit);
                    } else {
                        if (newModuleCreation(technicalWorkflowDrawElementValue, moduleData)) {
                            return super.doPaste(drawSurface, drawElementClone, translate, undoableEdit);
                        }
                    }
                } else if (moduleData.isProtected() && !moduleData.isPluginGroup("System Connector")
                        && !moduleData.isPlugin("Workflow Starter")) {
                    return super.doPaste(drawSurface, drawElementClone, translate, undoableEdit);
                } else {
                    // RuntimeLicense check: new module items cannot be created
                    if (CurrentUser.isOnServerWithRuntimeLicense()) {
                        IBISMessage.getInstance().showInformation(BasePanel.getLangString("RuntimeLicense.Modules.NoCreate"));
                        return false;
                    }
                    if (newModuleCreation(technicalWorkflowDrawElementValue, moduleData)) {
                        return super.doPaste(drawSurface, drawElementClone, translate, undoableEdit);
                    }
                }
            }
            // Reached when the module data is missing or deleted on the server, or when creating
            // the module copy failed.
            return false;
        } else if ((ScopeUtil.isScope(drawElementClone) || (drawElementClone instanceof TransactionScope) || (drawElementClone instanceof PartnerManagement)) 
                && (drawElementValueClone instanceof TechnicalWorkflowDrawElementValue)) {
            String newName = ScopeUtil.getNextUniqueName(drawSurface.getModel(), drawElementClone);
            drawElementValueClone.getName().setDefaultLanguageText(newName);
            if (drawElementClone instanceof LabeledDrawElement) {
                LabeledDrawElement labeledDrawElementClone = (LabeledDrawElement) drawElementClone;
                // A clone with no label gets a new ElementLabel added to the model before the
                // clone itself goes through the base doPaste.
                if (labeledDrawElementClone.getLabel() == null) {
                    drawSurface.getModel().add(new ElementLabel(labeledDrawElementClone));
                }
            }
        }
        return super.doPaste(drawSurface, drawElementClone, translate, undoableEdit);
    }

    /**
     * Returns true once the pasted value points at a new module named after the old one. The local
     * head version is copied when it exists; otherwise the server module is downloaded and copied.
     * False comes only from an exception on the server path, which is logged.
     */
    private boolean newModuleCreation(TechnicalWorkflowDrawElementValue technicalWorkflowDrawElementValue, ModuleData moduleData) {
        String oldModuleName = moduleData.getModuleName();
        // The suffix is the current millisecond count, so a module named Mapper pasted when the
        // clock reads 12345 becomes Mapper-12345.
        String newModuleName = oldModuleName + "-" + String.valueOf(System.currentTimeMillis());
        // Only the head version in the local tree is looked up. A module that exists locally in
        // some other version falls through to the server path.
        ModuleTreeNode localModuleTreeNode = BasePanel.getModuleEditorPanel().getLocalModuleTree().getModuleTreeNode(oldModuleName, "head");
        if (localModuleTreeNode != null) {
            LocalModuleCopyAction.createModuleCopyFile(newModuleName, localModuleTreeNode);
            // point the pasted element to the new module
            technicalWorkflowDrawElementValue.setModuleKey(new ModuleKey(newModuleName, "head"));
            technicalWorkflowDrawElementValue.getName().setDefaultLanguageText(newModuleName);
            return true;
        } else {
            try {
                ModuleTreeNode serverModuleTreeNode = BasePanel.getModuleEditorPanel().getServerModuleTree().getModuleTreeNode(moduleData);
                createLocalCopyOfServerModule(serverModuleTreeNode, newModuleName);
                // point the pasted element to the new module
                technicalWorkflowDrawElementValue.setModuleKey(new ModuleKey(newModuleName, "head"));
                technicalWorkflowDrawElementValue.getName().setDefaultLanguageText(newModuleName);
                return true;
            } catch (Exception ex) {
                Tracer.error(ex);
                return false;
            }
        }
    }

    /**
     * Public and static, so it can be called with no tool instance. The order is: download through
     * the module's editor plugin, copy under the new name, refuse an existing local name, build
     * local ModuleData, adjust its properties file, then register it in LocalModules and both
     * trees. Failures surface as an Exception thrown to the caller.
     */
    public static void createLocalCopyOfServerModule(ModuleTreeNode serverModuleTreeNode, String newModuleName) throws Exception {
        if (Tracer.isDebugEnabled()) {
            Tracer.debug("createLocalCopyOfServerModule(serverModuleTreeNode=" + serverModuleTreeNode + ", newModuleName=" + newModuleName
                    + ")");
        }
        ModuleData moduleData = serverModuleTreeNode.getModuleData();
        // The plugin is chosen from the ServerModules entry found by the node's module key, and
        // that entry is also the template cloned below.
        ModuleData serverModuleData = ServerModules.getInstance().getModuleData(moduleData.getModuleKey());
        I_IBISModuleEditorPlugin moduleEditorPlugin = BasePanel.getModuleEditorPanel().getModuleEditorPlugin(serverModuleData);
        moduleEditorPlugin.download(serverModuleTreeNode);
        // copy the module under the new name
        if (newModuleName != null && !moduleData.getModuleName().equals(newModuleName)) {
            moduleEditorPlugin.copy(serverModuleTreeNode, newModuleName);
            moduleEditorPlugin.deleteLocalWorkingFiles(serverModuleTreeNode);
        }
        ModuleKey localModuleKey = new ModuleKey(newModuleName, "head");
        ModuleData localModuleData = LocalModules.getInstance().getModuleData(localModuleKey);
        // A duplicate local name throws. In newModuleCreation this is caught, logged and turns
        // into a rejected paste.
        if (localModuleData != null) {
            throw new Exception("A local module with the name '" + newModuleName + "' already exists!");
        }
        // The clone is given a local identity: status new, a fresh last-update time, the new name,
        // the head version and an empty UId.
        localModuleData = (ModuleData) serverModuleData.clone();
        localModuleData.setStatus("new");
        localModuleData.actualizeLastUpdate();
        localModuleData.setModuleName(newModuleName);
        localModuleData.setVersion("head");
        localModuleData.setModuleUId("");
        // set Modulestatus depending on Moduletype
        if (moduleData.isPluginGroup("System Connector")) {
            localModuleData.setActive(false); // System Connectors/Consumers are disabled on default (to be configured right)
        } else {
            localModuleData.setActive(true); // default for other module types
        }
        // system connector and workflow starter are not favourite
        if (moduleData.isPluginGroup("System Connector") || moduleData.isPlugin("Workflow Starter")) {
            localModuleData.setFavourite(false);
        }
        // deactivate the module in its properties file if the property is present
        try {
            IBISPropertyHandler modulePropertyHandler = new IBISPropertyHandler(WorkSpace.getModulePropertiesFilePath(
                    localModuleData.getModuleName()));
            if (modulePropertyHandler.containsProperty("IsActive")) {
                modulePropertyHandler.setProperty("IsActive", false);
                modulePropertyHandler.save();
            }
        } catch (Exception ex) {
            // ignored
        }

        // add the new local moduleData into the treeData
        LocalModules.getInstance().addModuleData(localModuleData);

        // add the new local moduleTreeNode into the tree model
        boolean showAddedModuleTreeNode = true;
        // The new node is added to the drag-and-drop tree of the workflow panel and to the module
        // editor's local tree. Both use the server node's user and user group and are shown at
        // once.
        BasePanel.getWorkflowPanel().getLocalModulesTreeForDragAndDrop().addModuleTreeNode(serverModuleTreeNode.getUser(),
                serverModuleTreeNode.getUserGroup(), localModuleData, showAddedModuleTreeNode);
        BasePanel.getModuleEditorPanel().getLocalModuleTree().addModuleTreeNode(serverModuleTreeNode.getUser(),
                serverModuleTreeNode.getUserGroup(), localModuleData, showAddedModuleTreeNode);
    }

    @Override
    protected void addToClipboardRelatedData(DrawElementValue drawElementValue) {
        // Called for each copied element's value. Only technical workflow values add data;
        // anything else leaves the shared clipboard data unchanged.
        ClipboardRelatedData clipboardRelatedData = getClipboardRelatedData();
        // for all copied modules, we have to insert the variableTypes they are using
        if (drawElementValue instanceof TechnicalWorkflowDrawElementValue) {
            // Definitions come from the workflow on the current surface at copy time, so a later
            // paste into another workflow can bring them along.
            I_Workflow srcWorkflow = getDrawSurface().getCurrentWorkflowTreeNode().getWorkflow();
            TechnicalWorkflowDrawElementValue technicalWorkflowDrawElementValue = (TechnicalWorkflowDrawElementValue) drawElementValue;

            Set<String> usedVariableNames = technicalWorkflowDrawElementValue.getDataAssignments().getUsedVariableNames();
            List<VariableDefinition> varDefs = new ArrayList<VariableDefinition>();

            // Names with no definition in the source workflow are skipped. A message part variable
            // also pulls in its message variable, which is added once for every part variable that
            // names it because varDefs is a plain list.
            for (String variableName : usedVariableNames) {
                VariableDefinition varDef = srcWorkflow.getVariableDefinitions().getVariableDefinition(variableName);
                if (varDef != null) {
                    varDefs.add(varDef);
                    // for message part variables, also add the message variable if it exists
                    if (varDef.getVariableType() instanceof MessagePartType) {
                        VariableDefinition msgVarDef = srcWorkflow.getVariableDefinitions().getVariableDefinition(
                                VariableUtil.getMessageVariableNameForPartVariable(varDef));
                        if (msgVarDef != null) {
                            varDefs.add(msgVarDef);
                        }
                    }
                }
            }
            clipboardRelatedData.addVariableDefinitions(varDefs);
            // Schemas and WSDLs are selected from the source workflow's own collections, based on
            // the gathered definitions only.
            clipboardRelatedData.addSchemas(VariableUtil.getSchemasForVariables(varDefs, srcWorkflow.getSchemas()));
            clipboardRelatedData.addWsdls(VariableUtil.getWSDLsForVariables(varDefs, srcWorkflow.getWsdls()));
        }
    }

    @Override
    protected void keepAssociationBetweenOriginalAndClone(
            OriginalAndDuplicateContainer<DrawElement> assocDrawElementsAndClones, DrawElement drawElement, DrawElement drawElementClone) {
        // The base pairing runs first; the extra pairs then map each child anchor of a compound
        // shape to the matching child of its clone. The casts assume the clone has the same type
        // as the original.
        super.keepAssociationBetweenOriginalAndClone(assocDrawElementsAndClones, drawElement, drawElementClone);
        if (drawElement instanceof ELDrawElement) {
            ELDrawElement original = (ELDrawElement) drawElement;
            ELDrawElement clone = (ELDrawElement) drawElementClone;
            // EL inbound and outbound children are paired only when the original has them. The
            // three scope handlers are each paired only when present.
            if (original.hasInboundAndOutboundChilds()) {
                assocDrawElementsAndClones.keep(original.getInboundChild(), clone.getInboundChild());
                assocDrawElementsAndClones.keep(original.getOutboundChild(), clone.getOutboundChild());
            }
            if (drawElement instanceof Scope) {
                Scope originalScope = (Scope) drawElement;
                Scope clonedScope = (Scope) drawElementClone;
                if (originalScope.hasFaultHandlerChild()) {
                    assocDrawElementsAndClones.keep(originalScope.getFaultHandlerChild(), clonedScope.getFaultHandlerChild());
                }
                if (originalScope.hasCompensationHandlerChild()) {
                    assocDrawElementsAndClones.keep(originalScope.getCompensationHandlerChild(), clonedScope.getCompensationHandlerChild());
                }
                if (originalScope.hasOnAlarmHandlerChild()) {
                    assocDrawElementsAndClones.keep(originalScope.getOnAlarmHandlerChild(), clonedScope.getOnAlarmHandlerChild());
                }
            }
        }
        // Partner management children and the inbound, outbound and rollback handler children of
        // transaction scopes are paired without any presence check.
        if (drawElement instanceof PartnerManagement) {
            PartnerManagement original = (PartnerManagement) drawElement;
            PartnerManagement clone = (PartnerManagement) drawElementClone;
            assocDrawElementsAndClones.keep(original.getChild(), clone.getChild());
        }
        if (drawElement instanceof TransactionScope) {
            TransactionScope original = (TransactionScope) drawElement;
            TransactionScope clone = (TransactionScope) drawElementClone;
            assocDrawElementsAndClones.keep(original.getInboundChild(), clone.getInboundChild());
            assocDrawElementsAndClones.keep(original.getOutboundChild(), clone.getOutboundChild());
            assocDrawElementsAndClones.keep(original.getRollbackHandlerChild(), clone.getRollbackHandlerChild());
        }
    }

    @Override
    protected void updateConfigurations(ArrayList<ClipboardEntry> clipboard, DrawModel drawModel, ConnectionLine originalConnectionLine,
            ConnectionLine clonedConnectionLine) {
        // Runs per cloned connection line. The owner of the configuration is either the branching
        // parent of an anchored child or a module at one end, and the helper gets the owner's
        // value together with the original and cloned value of the other end.
        DrawElement clonedSourceDrawElement = clonedConnectionLine.getSource();
        DrawElement clonedTargetDrawElement = clonedConnectionLine.getTarget();
        // update properties in according to new ConnectionLine
        if (clonedSourceDrawElement instanceof AnchoredDrawElement) {
            // A line leaving a switch, if, while, scope handler, transaction scope handler or
            // partner management child changes its parent's configuration, using the target ends
            // of the original and cloned lines.
            if (clonedSourceDrawElement instanceof SwitchChild || clonedSourceDrawElement instanceof IfChild
                    || clonedSourceDrawElement instanceof WhileChild || clonedSourceDrawElement instanceof ScopeHandlerChild
                    || clonedSourceDrawElement instanceof TransactionScopeHandlerChild || clonedSourceDrawElement instanceof PartnerManagementChild) {
                DrawElement parentDrawElement = ((AnchoredDrawElement) clonedSourceDrawElement).getParent();
                DrawElementValue configDrawElementValue = parentDrawElement.getDrawElementValue();
                DrawElementValue originalTargetDrawElementValue = originalConnectionLine.getTarget().getDrawElementValue();
                DrawElementValue clonedTargetDrawElementValue = clonedTargetDrawElement.getDrawElementValue();
                ModulePropertiesHelper.modify(configDrawElementValue, originalTargetDrawElementValue, clonedTargetDrawElementValue);
            }
            // A line entering a RepeatUntilChild changes that loop's parent using the source ends
            // instead. This case is checked only inside the anchored-source branch, so it applies
            // only when the source is also anchored.
            if (clonedTargetDrawElement instanceof RepeatUntilChild) {
                DrawElement parentDrawElement = ((AnchoredDrawElement) clonedTargetDrawElement).getParent();
                DrawElementValue configDrawElementValue = parentDrawElement.getDrawElementValue();
                DrawElementValue originalSourceDrawElementValue = originalConnectionLine.getSource().getDrawElementValue();
                DrawElementValue clonedSourceDrawElementValue = clonedSourceDrawElement.getDrawElementValue();
                ModulePropertiesHelper.modify(configDrawElementValue, originalSourceDrawElementValue, clonedSourceDrawElementValue);
            }
        }
        // A Splitter or Demultiplexer module at the source is changed with the target ends. For
        // example, with a Splitter A linked to B copied as A' linked to B', the helper receives
        // A', B and B'.
        if (clonedSourceDrawElement instanceof TechnicalWorkflowModule) {
            TechnicalWorkflowDrawElementValue configDrawElementValue = (TechnicalWorkflowDrawElementValue) clonedSourceDrawElement.getDrawElementValue();
            ModuleData configModuleData = configDrawElementValue.getModuleData();
            DrawElementValue originalTargetDrawElementValue = originalConnectionLine.getTarget().getDrawElementValue();
            DrawElementValue clonedTargetDrawElementValue = clonedTargetDrawElement.getDrawElementValue();
            if (configModuleData.isPlugin("Splitter")) {
                ModulePropertiesHelper.modify(configDrawElementValue, originalTargetDrawElementValue, clonedTargetDrawElementValue);
            } else if (configModuleData.isPlugin("Demultiplexer")) {
                ModulePropertiesHelper.modify(configDrawElementValue, originalTargetDrawElementValue, clonedTargetDrawElementValue);
            }
        }
        // A Multiplexer at the target is changed with the source ends, mirroring the splitter
        // case.
        if (clonedTargetDrawElement instanceof TechnicalWorkflowModule) {
            TechnicalWorkflowDrawElementValue configDrawElementValue = (TechnicalWorkflowDrawElementValue) clonedTargetDrawElement.getDrawElementValue();
            ModuleData configModuleData = configDrawElementValue.getModuleData();
            DrawElementValue originalSourceDrawElementValue = originalConnectionLine.getSource().getDrawElementValue();
            DrawElementValue clonedSourceDrawElementValue = clonedSourceDrawElement.getDrawElementValue();
            if (configModuleData.isPlugin("Multiplexer")) {
                ModulePropertiesHelper.modify(configDrawElementValue, originalSourceDrawElementValue, clonedSourceDrawElementValue);
            }
        }
    }
    
    /**
     * True only on a technical workflow surface with protected areas whose selection holds an
     * element of exactly class Scope. Subclasses of Scope do not match because getClass equality
     * is used, and null entries are skipped.
     */
    private boolean isScopeInGeneratedTWF(DrawSurface currentDrawSurface) {
        if (currentDrawSurface instanceof DrawPanelTechnicalWorkflowBase) {
            ArrayList<DrawElement> drawElements = currentDrawSurface.getSelectionModel().getAll();
            if (drawElements != null && !drawElements.isEmpty()) {
                for (DrawElement drawElement : drawElements) {
                    if (drawElement != null && drawElement.getClass().equals(Scope.class)
                            && ((DrawPanelTechnicalWorkflowBase) currentDrawSurface).isWorkflowWithProtectedAreas()) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    @Override
    protected boolean canDelete() {
        // The base rule comes first. A passing selection is still refused when it holds a plain
        // Scope in a workflow with protected areas.
        if (super.canDelete()) {
            // a scope in a workflow with protected areas cannot be deleted
            return !isScopeInGeneratedTWF(drawSurface);
        }
        return false;
    }

    @Override
    protected void doAfterDelete() {
        Tracer.debug("doAfterDelete()");
        // Each delete is followed by a synchronous save request for the current diagram. Cut,
        // paste and duplicate do the same below.
        ObservationManager.notifySync("SAVE_CURRENT_DIAGRAM");
    }

    @Override
    protected void doAfterCut() {
        Tracer.debug("doAfterCut()");
        ObservationManager.notifySync("SAVE_CURRENT_DIAGRAM");
    }

    @Override
    protected boolean canCut() {
        // Same rule as canDelete, so a scope in a protected workflow can be neither cut nor
        // deleted.
        if (super.canCut()) {
            // a scope in a workflow with protected areas cannot be cut
            return !isScopeInGeneratedTWF(drawSurface);
        }
        return false;
    }

    @Override
    protected void doAfterCopy() {
        Tracer.debug("doAfterCopy()");
        // Copy does not change the diagram, so no save is requested; only the inherited copy time
        // is set, in milliseconds since the epoch.
        lastSuccessfulCopyTimeStamp = System.currentTimeMillis();
    }

    @Override
    protected void doAfterPaste() {
        Tracer.debug("doAfterPaste()");
        ObservationManager.notifySync("SAVE_CURRENT_DIAGRAM");
    }

    @Override
    protected void doAfterDuplicate() {
        Tracer.debug("doAfterDuplicate()");
        ObservationManager.notifySync("SAVE_CURRENT_DIAGRAM");
    }

    @Override
    protected void removeDrawElement(DrawModel model, DrawElement drawElement, UndoableDeleteDrawElementEdit undoableEdit) {
        // Elements no longer in the model are ignored, so a repeated call for the same element
        // does nothing.
        if (model.getDrawElements().contains(drawElement)) {
            // add the TWGDrawElement to the undoableEdit
            if (drawElement instanceof AnchoredIndicatorDrawElement)
                ;
            else
                undoableEdit.addDrawElement(drawElement);
            model.remove(drawElement);
            drawSurface.damageDrawElement(drawElement);

            I_Workflow workflow = drawSurface.getCurrentWorkflowTreeNode().getWorkflow();
            // remove the module's usage from the global variables and refresh the workflow's global variable definitions
            if (drawElement instanceof TechnicalWorkflowModule) {
                // Removing a module drops its id from the global variable usage recorded under
                // this workflow's name.
                GlobalVariableUtil.removeUsedModuleIdFRomGlobalVariable(workflow.getName(), ((TechnicalWorkflowModule) drawElement)
                        .getDrawElementValue().getId());
                // Every global definition is removed from the workflow and the current global set
                // is then put back. The workflow therefore ends with exactly the definitions
                // GlobalVariableUtil now returns, and local variables are left alone.
                for (VariableDefinition vdef : drawSurface.getCurrentWorkflowTreeNode().getWorkflow().getVariableDefinitions()
                        .getVariableDefinitionsList()) {
                    if (vdef.isGlobalVariable()) {
                        workflow.getVariableDefinitions().removeVariableDefinition(vdef.getName());
                    }
                }
                workflow.getVariableDefinitions().putAll(GlobalVariableUtil.getGlobalVariableDefinitions());
                // The bird view is redrawn and the workflow tree node is announced as updated, so
                // views of the workflow's properties can refresh.
                drawSurface.refreshBirdView();
                ObservationManager.notifySync("WORKFLOW_PROPERTIES_UPDATED_EVENT", drawSurface.getCurrentWorkflowTreeNode());
            }

        }
    }

}
