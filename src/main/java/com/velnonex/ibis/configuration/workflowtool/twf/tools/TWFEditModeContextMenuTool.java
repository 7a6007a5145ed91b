/*
 * Builds the right-click menus, double-click behaviour and keyboard shortcuts for technical
 * workflow diagrams in edit mode. handlePopupTrigger and handleDoubleClick look at the runtime
 * type of the clicked element, testing subclasses before their base types, and hand it to a
 * builder or handler for that kind of element. Most entries are enabled according to
 * canWorkOnDrawElement(s), which rejects elements outside non-protected areas when the workflow
 * has protected areas. Other entries also check the module, for example whether the user can
 * access it and whether it is new. Several builders are public static so other tools can reuse
 * them, and some menu sections come from TWFTestModeContextMenuTool, ArrangeDrawElementsUtil and
 * StyleableDrawElementUtil.
 */
package com.velnonex.ibis.configuration.workflowtool.twf.tools;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.configuration.module.ModuleData;
import com.velnonex.ibis.configuration.module.ModuleTreeNode;
import com.velnonex.ibis.configuration.module.PluginSelector;
import com.velnonex.ibis.configuration.module.actions.EditTechnicalModuleSettingsAction;
import com.velnonex.ibis.configuration.module.actions.LocalModuleCreateAction;
import com.velnonex.ibis.configuration.module.actions.LocalModuleRenameAction;
import com.velnonex.ibis.configuration.module.actions.ShowTechnicalModuleSettingsAction;
import com.velnonex.ibis.configuration.repository.content.BpmRule;
import com.velnonex.ibis.configuration.repository.content.BpmRuleAccess;
import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.ui.IBISPagingMenu;
import com.velnonex.ibis.configuration.ui.ISMenu;
import com.velnonex.ibis.configuration.ui.ISPopupMenu;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.IconConstants;
import com.velnonex.ibis.configuration.utils.ImageServer;
import com.velnonex.ibis.configuration.workflowtool.ServerWorkflows;
import com.velnonex.ibis.configuration.workflowtool.actions.DiagramPopupHelper;
import com.velnonex.ibis.configuration.workflowtool.actions.GeneralModulePropertiesEditAction;
import com.velnonex.ibis.configuration.workflowtool.actions.ShowAnotherWorkflowAction;
import com.velnonex.ibis.configuration.workflowtool.bpd.tools.BPDContextMenuViewTool;
import com.velnonex.ibis.configuration.workflowtool.designer.AbstractContextMenuTool;
import com.velnonex.ibis.configuration.workflowtool.designer.AnchoredChildren;
import com.velnonex.ibis.configuration.workflowtool.designer.AnchoredDrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.ConnectableAsSourceDrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.ConnectableAsTargetDrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElementValue;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawSurface;
import com.velnonex.ibis.configuration.workflowtool.designer.GroupedDrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.SelectionModel;
import com.velnonex.ibis.configuration.workflowtool.designer.arrange.ArrangeDrawElementsUtil;
import com.velnonex.ibis.configuration.workflowtool.designer.baseshapes.RectangularDrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.generalshapes.Comments;
import com.velnonex.ibis.configuration.workflowtool.designer.generalshapes.ConnectionLine;
import com.velnonex.ibis.configuration.workflowtool.designer.generalshapes.ConnectionLineLabel;
import com.velnonex.ibis.configuration.workflowtool.designer.generalshapes.ElementLabel;
import com.velnonex.ibis.configuration.workflowtool.designer.generalshapes.Frames;
import com.velnonex.ibis.configuration.workflowtool.designer.styleable.StyleableDrawElementUtil;
import com.velnonex.ibis.configuration.workflowtool.designer.tools.ClipboardTool;
import com.velnonex.ibis.configuration.workflowtool.dialogs.ConditionsComponent;
import com.velnonex.ibis.configuration.workflowtool.el.actions.EditFlowConfigurationAction;
import com.velnonex.ibis.configuration.workflowtool.el.actions.EditForEachConfigurationAction;
import com.velnonex.ibis.configuration.workflowtool.el.actions.EditIfConfigurationAction;
import com.velnonex.ibis.configuration.workflowtool.el.actions.EditRepeatUntilConfigurationAction;
import com.velnonex.ibis.configuration.workflowtool.el.actions.EditScopeConfigurationAction;
import com.velnonex.ibis.configuration.workflowtool.el.actions.EditSwitchConfigurationAction;
import com.velnonex.ibis.configuration.workflowtool.el.actions.EditWhileConfigurationAction;
import com.velnonex.ibis.configuration.workflowtool.el.shapes.ELChild;
import com.velnonex.ibis.configuration.workflowtool.el.shapes.ELDrawElement;
import com.velnonex.ibis.configuration.workflowtool.el.shapes.Flow;
import com.velnonex.ibis.configuration.workflowtool.el.shapes.FlowChild;
import com.velnonex.ibis.configuration.workflowtool.el.shapes.ForEach;
import com.velnonex.ibis.configuration.workflowtool.el.shapes.ForEachChild;
import com.velnonex.ibis.configuration.workflowtool.el.shapes.If;
import com.velnonex.ibis.configuration.workflowtool.el.shapes.IfChild;
import com.velnonex.ibis.configuration.workflowtool.el.shapes.Procezz;
import com.velnonex.ibis.configuration.workflowtool.el.shapes.RepeatUntil;
import com.velnonex.ibis.configuration.workflowtool.el.shapes.RepeatUntilChild;
import com.velnonex.ibis.configuration.workflowtool.el.shapes.Scope;
import com.velnonex.ibis.configuration.workflowtool.el.shapes.ScopeHandlerChild;
import com.velnonex.ibis.configuration.workflowtool.el.shapes.Switch;
import com.velnonex.ibis.configuration.workflowtool.el.shapes.SwitchChild;
import com.velnonex.ibis.configuration.workflowtool.el.shapes.While;
import com.velnonex.ibis.configuration.workflowtool.el.shapes.WhileChild;
import com.velnonex.ibis.configuration.workflowtool.links.LinkData;
import com.velnonex.ibis.configuration.workflowtool.links.actions.MarkAllLinkChangesAsDoneAction;
import com.velnonex.ibis.configuration.workflowtool.links.shapes.LinkChangesElement;
import com.velnonex.ibis.configuration.workflowtool.links.shapes.WorkflowLink;
import com.velnonex.ibis.configuration.workflowtool.systemdiagram.SystemDiagramUtil;
import com.velnonex.ibis.configuration.workflowtool.systemdiagram.actions.ViewResourceSettingsAction;
import com.velnonex.ibis.configuration.workflowtool.twf.DrawPanel;
import com.velnonex.ibis.configuration.workflowtool.twf.DrawPanelTechnicalWorkflowBase;
import com.velnonex.ibis.configuration.workflowtool.twf.DrawPanelTechnicalWorkflowTestBase;
import com.velnonex.ibis.configuration.workflowtool.twf.TechnicalWorkflowDrawElementValue;
import com.velnonex.ibis.configuration.workflowtool.twf.actions.AddBreakPointAction;
import com.velnonex.ibis.configuration.workflowtool.twf.actions.AddStartPointAction;
import com.velnonex.ibis.configuration.workflowtool.twf.actions.ChangeModuleversionAction;
import com.velnonex.ibis.configuration.workflowtool.twf.actions.ConnectModulesAction;
import com.velnonex.ibis.configuration.workflowtool.twf.actions.ConnectModulesAsErrorTransitionAction;
import com.velnonex.ibis.configuration.workflowtool.twf.actions.ConnectModulesAsStandbyTransitionAction;
import com.velnonex.ibis.configuration.workflowtool.twf.actions.DisconnectModulesAction;
import com.velnonex.ibis.configuration.workflowtool.twf.actions.EditAnotherWorkflowAction;
import com.velnonex.ibis.configuration.workflowtool.twf.actions.EditDeMuxConfigurationAction;
import com.velnonex.ibis.configuration.workflowtool.twf.actions.EditModuleDataAssignmentsAction;
import com.velnonex.ibis.configuration.workflowtool.twf.actions.EditModuleInTechnicalWorkflowAction;
import com.velnonex.ibis.configuration.workflowtool.twf.actions.EditModuleMetadataAction;
import com.velnonex.ibis.configuration.workflowtool.twf.actions.EditModulePropertyMappingAction;
import com.velnonex.ibis.configuration.workflowtool.twf.actions.EditModuleSchedulerAction;
import com.velnonex.ibis.configuration.workflowtool.twf.actions.EditMuxConfigurationAction;
import com.velnonex.ibis.configuration.workflowtool.twf.actions.EditPartnerManagementConfigurationAction;
import com.velnonex.ibis.configuration.workflowtool.twf.actions.EditSplitterConfigurationAction;
import com.velnonex.ibis.configuration.workflowtool.twf.actions.ModuleAsProcessStarterAction;
import com.velnonex.ibis.configuration.workflowtool.twf.actions.ReplaceModulesWithNewWFCAction;
import com.velnonex.ibis.configuration.workflowtool.twf.actions.ResetTestModeAction;
import com.velnonex.ibis.configuration.workflowtool.twf.actions.ShowErrorMessageAction;
import com.velnonex.ibis.configuration.workflowtool.twf.actions.ShowModuleDataAssignmentsAction;
import com.velnonex.ibis.configuration.workflowtool.twf.actions.ShowModuleInServerTreeAction;
import com.velnonex.ibis.configuration.workflowtool.twf.actions.ShowModulePropertyMappingAction;
import com.velnonex.ibis.configuration.workflowtool.twf.actions.ShowModuleSchedulerAction;
import com.velnonex.ibis.configuration.workflowtool.twf.actions.ShowTestResultsAction;
import com.velnonex.ibis.configuration.workflowtool.twf.actions.StartWorkflowTestWithoutFileAction;
import com.velnonex.ibis.configuration.workflowtool.twf.actions.TWFShowBpmRuleInRepositoryAction;
import com.velnonex.ibis.configuration.workflowtool.twf.actions.TransactionPluginAction;
import com.velnonex.ibis.configuration.workflowtool.twf.actions.TransactionScopeConfigurationEditAction;
import com.velnonex.ibis.configuration.workflowtool.twf.shapes.AdditionalSettingsIndicator;
import com.velnonex.ibis.configuration.workflowtool.twf.shapes.AdditionalSettingsIndicatorRenderer;
import com.velnonex.ibis.configuration.workflowtool.twf.shapes.PartnerManagement;
import com.velnonex.ibis.configuration.workflowtool.twf.shapes.PartnerManagementChild;
import com.velnonex.ibis.configuration.workflowtool.twf.shapes.SchedulerIndicator;
import com.velnonex.ibis.configuration.workflowtool.twf.shapes.TechnicalWorkflowModule;
import com.velnonex.ibis.configuration.workflowtool.twf.shapes.TestModePointDrawElement;
import com.velnonex.ibis.configuration.workflowtool.twf.shapes.TransactionScope;
import com.velnonex.ibis.configuration.workflowtool.twf.shapes.TransactionScopeChild;
import com.velnonex.ibis.configuration.workflowtool.twf.shapes.TransactionScopeHandlerChild;
import com.velnonex.ibis.configuration.workflowtool.twf.shapes.VariablesIndicator;
import com.velnonex.ibis.plugins.compensatescope.IBISCompensateScopeSettingsEditAction;
import com.velnonex.ibis.plugins.reply.IBISReplySettingsEditAction;
import com.velnonex.ibis.plugins.rethrower.IBISRethrowSettingsEditAction;
import com.velnonex.ibis.plugins.thrower.IBISThrowSettingsEditAction;
import com.velnonex.ibis.plugins.validate.IBISValidateSettingsEditAction;
import com.velnonex.ibis.plugins.wait.IBISWaitSettingsEditAction;
import com.velnonex.ibis.plugins.webservice.workflow.WebServiceSettingsEditAction;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.ServerConfiguration;
import com.velnonex.ibis.utils.property.type.IBISProperty;
import com.velnonex.ibis.utils.property.type.MapProperty;
import com.velnonex.ibis.utils.workflow.I_Workflow;
import com.velnonex.ibis.utils.workflow.WorkflowUID;
import com.velnonex.ibis.utils.workflow.assignments.I_Assignments;
import com.velnonex.ibis.utils.workflow.assignments.I_SingleAssignment;
import com.velnonex.ibis.utils.workflow.assignments.from.FromBpmRule;

import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JMenuItem;

/**
 * Extends AbstractContextMenuTool: it overrides the popup and double-click hooks and adds two
 * shortcuts to the ones the superclass registers.
 */
public class TWFEditModeContextMenuTool extends AbstractContextMenuTool {

  /**
   * Action-map key for the test-without-file shortcut; registration and removal must use the same
   * key together with the same key stroke.
   */
  private static final String START_TEST_WITHOUT_FILE_KEY = "START_TEST_WITHOUT_FILE";
  /**
   * Action-map key for the rename shortcut; unRegisterKeyShortCuts removes the binding under this
   * key and LocalModuleRenameAction.KEY_STROKE.
   */
  private static final String RENAME_MODULE_ACTION_KEY = "RENAME_MODULE";
  /**
   * Parent window for data-assignment editors; it stays null when the no-argument constructor is
   * used, and addEditVariableMappingMenuEntry then picks the action constructor without a frame.
   */
  private JFrame frame;

  /**
   * Keeps the given window so data-assignment dialogs created from menus and double-clicks can use
   * it as their parent.
   */
  public TWFEditModeContextMenuTool(JFrame frame) {
    this.frame = frame;
  }


  /**
   * Leaves frame null, so the variable-mapping popup entry uses the
   * EditModuleDataAssignmentsAction constructor that takes no frame.
   */
  public TWFEditModeContextMenuTool() {
  }

  /**
   * The superclass shortcuts are registered first, then the two extra ones; each extra
   * registration checks the surface type itself and may bind nothing.
   */
  public void registerKeyShortCuts(DrawSurface drawSurface) {
    super.registerKeyShortCuts(drawSurface);
    registerStartTestWithoutFileShortcut(drawSurface);
    registerRenameModuleShortcut(drawSurface);
  }

  /**
   * Mirrors registerKeyShortCuts; the rename binding is removed for any surface type, even though
   * it was bound only on DrawPanel surfaces.
   */
  public void unRegisterKeyShortCuts(DrawSurface drawSurface) {
    super.unRegisterKeyShortCuts(drawSurface);
    unRegisterStartTestWithoutFileShortcut(drawSurface);
    unRegisterKeyShortCut(drawSurface, LocalModuleRenameAction.KEY_STROKE, RENAME_MODULE_ACTION_KEY);
  }

  /**
   * Binds the shortcut only on surfaces that support test runs; the matched testPanel is handed to
   * the hotkey action so it does not have to cast again.
   */
  private void registerStartTestWithoutFileShortcut(DrawSurface drawSurface) {
    if (!(drawSurface instanceof DrawPanelTechnicalWorkflowTestBase testPanel)) {
      return;
    }
    registerKeyShortcut(drawSurface, new StartWorkflowTestWithoutFileHotKeyAction(testPanel), StartWorkflowTestWithoutFileAction.KEY_STROKE, START_TEST_WITHOUT_FILE_KEY);
  }

  /**
   * Removes the binding with the same stroke and key that registration used, for any surface type.
   */
  private void unRegisterStartTestWithoutFileShortcut(DrawSurface drawSurface) {
    unRegisterKeyShortCut(drawSurface, StartWorkflowTestWithoutFileAction.KEY_STROKE, START_TEST_WITHOUT_FILE_KEY);
  }

  /**
   * Binds only on DrawPanel surfaces because the rename action below casts drawSurface to
   * DrawPanel in getDrawPanel.
   */
  private void registerRenameModuleShortcut(DrawSurface drawSurface) {
    if (!(drawSurface instanceof DrawPanel)) {
      return;
    }
    // A new rename action is built each time the key is pressed, using the selection at that
    // moment, so the shortcut always works on the module selected when it fires.
    AbstractToolsetAction action = new AbstractToolsetAction() {
      @Override
      public void perform(ActionEvent e) {
        // The shortcut does nothing unless the diagram shows the head version and exactly one
        // TechnicalWorkflowModule is selected; it gives no message in the other cases.
        if (drawSurface.isWorkflowHeadVersion()) {
          DrawElement drawElement = getSelectedDrawElement(drawSurface);
          if (drawElement instanceof TechnicalWorkflowModule) {
            ModuleData moduleData = getModuleData((TechnicalWorkflowModule) drawElement);
            // The anonymous subclass ties the rename to the selected module: canPerform adds the
            // condition that the module has data and that data is new, and getModuleTreeNode looks
            // that data up in the local module tree.
            LocalModuleRenameAction renameAction = new LocalModuleRenameAction() {
              @Override
              public boolean canPerform() {
                if (super.canPerform()) {
                  // Modules that already exist on the server (isNew false), or modules whose value
                  // is missing, cannot be renamed through the shortcut.
                  return moduleData != null && moduleData.isNew();
                }
                return false;
              }

              @Override
              public ModuleTreeNode getModuleTreeNode() {
                // The tree node is looked up in the local module tree only, so modules that are
                // not in that tree have no node here.
                return BasePanel.getModuleEditorPanel().getLocalModuleTree().getModuleTreeNode(moduleData);
              }

              @Override
              public DrawPanel getDrawPanel() {
                return (DrawPanel) drawSurface;
              }
            };
            // The key event is forwarded as the action event of the rename action.
            renameAction.actionPerformed(e);
          }
        }
      }
    };
    registerKeyShortcut(drawSurface, action, LocalModuleRenameAction.KEY_STROKE, RENAME_MODULE_ACTION_KEY);
  }

  /**
   * Returns the module's data through its TechnicalWorkflowDrawElementValue, or null when the
   * module has no value; the cast assumes that every module value has that type.
   */
  private ModuleData getModuleData(TechnicalWorkflowModule module) {
    TechnicalWorkflowDrawElementValue value = (TechnicalWorkflowDrawElementValue) module.getDrawElementValue();
    if (value != null) {
      return value.getModuleData();
    }
    return null;
  }

  /**
   * Gives the element only when exactly one is selected; with zero or two or more selected ids it
   * returns null, and the rename shortcut then does nothing.
   */
  private DrawElement getSelectedDrawElement(DrawSurface drawSurface) {
    List<String> ids = drawSurface.getIDsOfTheCurrentlySelectedElements();
    if (ids.size() == 1) {
      return drawSurface.getModel().getDrawElementById(ids.get(0));
    }
    return null;
  }

  /**
   * Only DrawPanel surfaces get a popup. The order of the instanceof chain matters because several
   * of these types are subclasses of AnchoredDrawElement and of others tested later. Anything that
   * matches none of the special types goes to addModuleMenu, which also covers an empty canvas.
   */
  @Override
  protected void handlePopupTrigger(final MouseEvent e, final DrawSurface drawSurface, DrawElement drawElement) {
    if (!(drawSurface instanceof DrawPanel drawPanel)) {
      return;
    }

    // A new popup is built for each trigger, so the entries always reflect the current selection
    // and test state.
    final ISPopupMenu thePopup = new ISPopupMenu();

    if (drawElement instanceof ConnectionLine) {
      addConnectionLinePopup(thePopup, e, drawPanel, (ConnectionLine) drawElement);
    } else if (drawElement instanceof ConnectionLineLabel) {
      // A line label passes on to its parent line, so right-clicking the label gives the same menu
      // as the line.
      addConnectionLinePopup(thePopup, e, drawPanel, (ConnectionLine) ((ConnectionLineLabel) drawElement).getParent());
    } else if (drawElement instanceof WorkflowLink) {
      // Holding Ctrl passes server=false, which gives EditAnotherWorkflowAction entries instead of
      // ShowAnotherWorkflowAction entries.
      addWorkflowLinkMenu(thePopup, drawPanel, (WorkflowLink) drawElement, !e.isControlDown());
    } else if (drawElement instanceof LinkChangesElement) {
      addLinkChangesElementMenu(thePopup, drawPanel, (LinkChangesElement) drawElement);
    } else if (drawElement instanceof ElementLabel) { // has to be before AnchoredDrawElement!
      addElementLabelPopup(thePopup, drawPanel, (ElementLabel) drawElement);
    } else if (drawElement instanceof TestModePointDrawElement) { // derived from AnchoredDrawElement so has to stand before!
      // Reuses the test-mode menu for start points and breakpoints, so these points offer the same
      // entries in edit mode as in test mode.
      TWFTestModeContextMenuTool.addTestModePointMenu(thePopup, drawPanel, (TestModePointDrawElement) drawElement);
    } else if (drawElement instanceof PartnerManagementChild) {
      addPartnerManagementMenu(thePopup, drawPanel, (PartnerManagementChild) drawElement);
    } else if (drawElement instanceof ELChild) {
      addELChildrenMenu(thePopup, drawPanel, (ELChild) drawElement);
    } else if (drawElement instanceof ScopeHandlerChild) {
      addScopeHandlerChildrenMenu(thePopup, drawPanel, (ScopeHandlerChild) drawElement);
    } else if (drawElement instanceof VariablesIndicator) {
      addVariablesMenu(thePopup, drawPanel, (VariablesIndicator) drawElement);
    } else if (drawElement instanceof AdditionalSettingsIndicator) {
      addAdditionalSettingsMenu(thePopup, drawPanel, (AdditionalSettingsIndicator) drawElement);
    } else if (drawElement instanceof TransactionScopeChild) {
      addTransactionScopeChildMenu(thePopup, drawPanel, (TransactionScopeChild) drawElement);
    } else if (drawElement instanceof TransactionScopeHandlerChild) {
      // no menu entries for transaction scope handler children
    } else {
      // Catch-all for modules, containers, frames, comments, other shapes and clicks on empty
      // space.
      addModuleMenu(thePopup, drawPanel, drawElement, e);
    }
    // The popup is shown on every path, including the TransactionScopeHandlerChild branch, which
    // adds nothing to it.
    thePopup.show(e);
  }

  /**
   * Wraps the element in List.of, which rejects null, so callers must pass a non-null element.
   */
  public static boolean canWorkOnDrawElement(DrawPanelTechnicalWorkflowBase drawSurface, DrawElement drawElement) {
    return canWorkOnDrawElements(drawSurface, List.of(drawElement));
  }

  /**
   * When the workflow has no protected areas, every element can be worked on. When it has them,
   * the result is true only if all given elements lie in non-protected areas, so a single
   * protected element disables the action for the whole selection.
   */
  public static boolean canWorkOnDrawElements(DrawPanelTechnicalWorkflowBase drawSurface, List<? extends DrawElement> drawElements) {
    if (drawSurface.isWorkflowWithProtectedAreas()) {
      return drawSurface.allElementsBelongToNonProtectedArea(drawElements);
    }
    return true;
  }


  /**
   * A label only offers the general properties of its parent shape, and the entry is enabled
   * according to the label's own area.
   */
  private void addElementLabelPopup(ISPopupMenu thePopup, final DrawPanelTechnicalWorkflowTestBase drawSurface, final ElementLabel elementLabel) {
    boolean canWorkOnDrawElement = canWorkOnDrawElement(drawSurface, elementLabel);

    thePopup.addActionMenuItem(new GeneralModulePropertiesEditAction(drawSurface, elementLabel.getParent()), canWorkOnDrawElement);
  }

  /**
   * The indicator itself carries no module data, so the data is read from its parent module; the
   * cast assumes the parent value is a TechnicalWorkflowDrawElementValue.
   */
  private static void addAdditionalSettingsMenu(final ISPopupMenu thePopup, final DrawPanelTechnicalWorkflowTestBase drawSurface, final AdditionalSettingsIndicator additionalSettingsIndicator) {
    boolean canWorkOnDrawElement = canWorkOnDrawElement(drawSurface, additionalSettingsIndicator);

    TechnicalWorkflowModule technicalWorkflowModule = additionalSettingsIndicator.getParent();
    TechnicalWorkflowDrawElementValue drawElementValue = (TechnicalWorkflowDrawElementValue) technicalWorkflowModule.getDrawElementValue();
    final ModuleData moduleData = drawElementValue.getModuleData();

    addAdditionalSettingsMenuItem(thePopup, drawSurface, technicalWorkflowModule, moduleData, canWorkOnDrawElement);
  }

  /**
   * Adds at most one settings editor: the plugin names are tested in order and the first match
   * wins. Modules whose plugin matches none of them get no entry. Every entry needs both user
   * access to the module and a workable area.
   */
  private static void addAdditionalSettingsMenuItem(final ISPopupMenu thePopup, final DrawPanelTechnicalWorkflowTestBase drawSurface, TechnicalWorkflowModule technicalWorkflowModule,
      final ModuleData moduleData, boolean canWorkOnDrawElement) {
    if (moduleData.isPlugin("Reply")) {
      thePopup.addActionMenuItem(new IBISReplySettingsEditAction(drawSurface, technicalWorkflowModule), moduleData.isAccessibleByUser() && canWorkOnDrawElement);
    } else if (moduleData.isPlugin("Compensate Scope")) {
      thePopup.addActionMenuItem(new IBISCompensateScopeSettingsEditAction(drawSurface, technicalWorkflowModule), moduleData.isAccessibleByUser() && canWorkOnDrawElement);
    } else if (moduleData.isPlugin("Validate")) {
      thePopup.addActionMenuItem(new IBISValidateSettingsEditAction(drawSurface, technicalWorkflowModule), moduleData.isAccessibleByUser() && canWorkOnDrawElement);
    } else if (moduleData.isPlugin("Wait")) {
      thePopup.addActionMenuItem(new IBISWaitSettingsEditAction(drawSurface, technicalWorkflowModule), moduleData.isAccessibleByUser() && canWorkOnDrawElement);
    } else if (moduleData.isPlugin("Throw")) {
      thePopup.addActionMenuItem(new IBISThrowSettingsEditAction(drawSurface, technicalWorkflowModule), moduleData.isAccessibleByUser() && canWorkOnDrawElement);
    } else if (moduleData.isPlugin("Rethrow")) {
      thePopup.addActionMenuItem(new IBISRethrowSettingsEditAction(drawSurface, technicalWorkflowModule), moduleData.isAccessibleByUser() && canWorkOnDrawElement);
    } else if (moduleData.isPlugin("Web Services Connector", "Receive", "OnMessage", "Invoke")) {
      thePopup.addActionMenuItem(new WebServiceSettingsEditAction(drawSurface, technicalWorkflowModule, moduleData), moduleData.isAccessibleByUser() && canWorkOnDrawElement);
    }
  }


  /**
   * The workflow's isNewDataAssignmentsInUse flag chooses between the data-assignment editors and
   * the older property-mapping editors. Workability only decides between the edit variant and the
   * read-only show variant. The shortcuts to business rules are added only in the data-assignment
   * case.
   */
  private static void addVariablesMenu(final ISPopupMenu thePopup, final DrawPanelTechnicalWorkflowTestBase drawSurface, final VariablesIndicator variablesIndicator) {
    boolean canWorkOnDrawElement = canWorkOnDrawElement(drawSurface, variablesIndicator);

    TechnicalWorkflowModule technicalWorkflowModule = variablesIndicator.getParent();
    TechnicalWorkflowDrawElementValue drawElementValue = (TechnicalWorkflowDrawElementValue) technicalWorkflowModule.getDrawElementValue();
    I_Workflow wf = drawSurface.getCurrentWorkflowTreeNode().getWorkflow();
    if (wf.isNewDataAssignmentsInUse()) {
      if (canWorkOnDrawElement) {
        thePopup.addActionMenuItem(new EditModuleDataAssignmentsAction(drawSurface, technicalWorkflowModule, drawElementValue));
      } else {
        thePopup.addActionMenuItem(new ShowModuleDataAssignmentsAction(drawSurface, technicalWorkflowModule, drawElementValue));
      }
      addJumpToVarMappingBpmRulesPopupEntry(thePopup, drawElementValue, drawSurface);
    } else {
      if (canWorkOnDrawElement) {
        thePopup.addActionMenuItem(new EditModulePropertyMappingAction(drawSurface, technicalWorkflowModule));
      } else {
        thePopup.addActionMenuItem(new ShowModulePropertyMappingAction(drawSurface, technicalWorkflowModule));
      }
    }
  }

  /**
   * Collects the rule UUIDs from assignments whose source is a business rule. The HashSet removes
   * duplicates, so a rule used by three assignments gets one entry, and the entry order follows
   * the set's iteration, not the assignment order. The submenu is created only when at least one
   * rule UUID was found.
   */
  private static void addJumpToVarMappingBpmRulesPopupEntry(ISPopupMenu thePopup, TechnicalWorkflowDrawElementValue drawElementValue, DrawSurface drawSurface) {
    I_Assignments assignments = drawElementValue.getDataAssignments();
    if (assignments.isEmpty()) {
      return;
    }
    Set<String> ruleUUIDs = new HashSet<>();
    for (I_SingleAssignment assignment : assignments.getAssignmentList()) {
      if (assignment.getFromType() == I_SingleAssignment.From.Type.BUSINESS_RULE) {
        // The cast to FromBpmRule relies on the BUSINESS_RULE type check just above it.
        ruleUUIDs.add(((FromBpmRule) assignment.getFrom()).getRuleUUID());
      }
    }
    if (ruleUUIDs.isEmpty()) {
      return;
    }
    ISMenu subMenu = thePopup.addMenu("TWF.BusinessRule.menu.showInRepository");
    for (String ruleUUID : ruleUUIDs) {
      // Each rule is resolved under the tag of the workflow currently shown, so the entry points
      // to the rule as it is in that tag.
      String tagName = drawSurface.getCurrentWorkflowIdentifier().getWorkflowTag();
      try {
        // A rule whose lookup throws VelnonexException gets no entry; the other rules still do.
        BpmRule bpmRule = BpmRuleAccess.getInstance().get(ruleUUID, tagName);
        // The entry is labelled with the rule's name from the repository rather than with its
        // UUID.
        String actionName = bpmRule.getName();
        subMenu.addActionMenuItem(new TWFShowBpmRuleInRepositoryAction(drawSurface, bpmRule, actionName));
      } catch (VelnonexException e) {}
    }
  }

  /**
   * Connect and disconnect entries come first; they appear only when exactly two elements are
   * selected, and the separator is added either way. Each container test then runs on its own, and
   * the cast in each branch relies on the isInboundChild or isOutboundChild test before it. Flow
   * children use the outbound test and are hidden in EL mode.
   */
  private void addELChildrenMenu(ISPopupMenu thePopup, DrawPanel drawSurface, ELChild<?> elChild) {
    boolean canWorkOnDrawElement = canWorkOnDrawElement(drawSurface, elChild);

    addCreateOrRemoveConnectionLineMenu(thePopup, drawSurface, canWorkOnDrawElement);
    thePopup.addSeparator();

    if (ForEach.isInboundChild(elChild)) {
      thePopup.addActionMenuItem(new EditForEachConfigurationAction(drawSurface, (ForEachChild) elChild), canWorkOnDrawElement);
    }
    if (If.isInboundChild(elChild)) {
      thePopup.addActionMenuItem(new EditIfConfigurationAction(drawSurface, (IfChild) elChild), canWorkOnDrawElement);
    }
    if (While.isInboundChild(elChild)) {
      thePopup.addActionMenuItem(new EditWhileConfigurationAction(drawSurface, (WhileChild) elChild), canWorkOnDrawElement);
    }
    if (RepeatUntil.isInboundChild(elChild)) {
      thePopup.addActionMenuItem(new EditRepeatUntilConfigurationAction(drawSurface, (RepeatUntilChild) elChild), canWorkOnDrawElement);
    }
    if (Switch.isInboundChild(elChild)) {
      thePopup.addActionMenuItem(new EditSwitchConfigurationAction(drawSurface, (SwitchChild) elChild), canWorkOnDrawElement);
    }
    if (Flow.isOutboundChild(elChild) && !drawSurface.isELMode()) {
      thePopup.addActionMenuItem(new EditFlowConfigurationAction(drawSurface, (FlowChild) elChild), canWorkOnDrawElement);
    }
    if (Scope.isInboundChild(elChild)) {
      thePopup.addActionMenuItem(new EditScopeConfigurationAction(drawSurface, elChild), canWorkOnDrawElement);
    }
  }


  /**
   * Fault-handler and on-alarm-handler children both open the scope configuration editor. Handler
   * children of any other type get an empty menu.
   */
  private static void addScopeHandlerChildrenMenu(ISPopupMenu thePopup, DrawPanel drawSurface, ScopeHandlerChild scopeHandlerChild) {
    boolean canWorkOnDrawElement = canWorkOnDrawElement(drawSurface, scopeHandlerChild);

    if (Scope.isFaultHandlerChild(scopeHandlerChild)) {
      thePopup.addActionMenuItem(new EditScopeConfigurationAction(drawSurface, scopeHandlerChild), canWorkOnDrawElement);
    }
    if (Scope.isOnAlarmHandlerChild(scopeHandlerChild)) {
      thePopup.addActionMenuItem(new EditScopeConfigurationAction(drawSurface, scopeHandlerChild), canWorkOnDrawElement);
    }
  }

  /**
   * When the last test run produced an error for this element's id, an error-message entry and a
   * separator come first. The anonymous getErrorMessage reads the test result when the action
   * runs, not when the menu is built.
   */
  private void addPartnerManagementMenu(ISPopupMenu thePopup, final DrawPanel drawSurface, PartnerManagementChild partnerManagementChild) {
    boolean canWorkOnDrawElement = canWorkOnDrawElement(drawSurface, partnerManagementChild);

    final TechnicalWorkflowDrawElementValue drawElementValue = (TechnicalWorkflowDrawElementValue) partnerManagementChild.getDrawElementValue();
    if (drawSurface.isModuleWithErrorTestResult(drawElementValue.getId())) {
      thePopup.addActionMenuItem(new ShowErrorMessageAction() {
        @Override
        public String getErrorMessage() {
          // Looks up the error result again by id, so the message is the stored result at the
          // moment the entry is chosen.
          return drawSurface.getErrorTestResult(drawElementValue.getId()).getErrorFormattedResultMessage();
        }
      });
      thePopup.addSeparator();
    }
    addCreateOrRemoveConnectionLineMenu(thePopup, drawSurface, canWorkOnDrawElement);
    thePopup.addSeparator();

    thePopup.addActionMenuItem(new EditPartnerManagementConfigurationAction(drawSurface, partnerManagementChild), canWorkOnDrawElement);
  }

  /**
   * Connect and disconnect entries are offered for any transaction-scope child, but the
   * configuration editor only for the inbound child.
   */
  private void addTransactionScopeChildMenu(ISPopupMenu thePopup, DrawPanel drawSurface, TransactionScopeChild transactionScopeChild) {
    boolean canWorkOnDrawElement = canWorkOnDrawElement(drawSurface, transactionScopeChild);

    addCreateOrRemoveConnectionLineMenu(thePopup, drawSurface, canWorkOnDrawElement);
    thePopup.addSeparator();

    if (TransactionScope.isInboundChild(transactionScopeChild)) {
      thePopup.addActionMenuItem(new TransactionScopeConfigurationEditAction(drawSurface, transactionScopeChild), canWorkOnDrawElement);
    }
  }

  /**
   * The menu has three sections: test points, line editing, then configuration editors chosen by
   * the kind of source and target. If a test point is already anchored on the line, that point's
   * test-mode menu takes the place of the two add entries. Start-point and breakpoint entries are
   * not tied to area workability.
   */
  private void addConnectionLinePopup(final ISPopupMenu thePopup, MouseEvent e, final DrawPanel drawSurface, final ConnectionLine connectionLine) {
    boolean canWorkOnDrawElement = canWorkOnDrawElement(drawSurface, connectionLine);

    TestModePointDrawElement existingTestModePointDrawElement = AnchoredChildren.getTestModePoint(connectionLine);
    if (existingTestModePointDrawElement == null) {
      thePopup.addActionMenuItem(new AddStartPointAction(drawSurface, connectionLine));
      boolean addBreakPoint = true;
      // Lines leaving scope or transaction-scope handlers may refuse breakpoints; isAddBreakPoint
      // decides this from the handler type.
      if (connectionLine.getSource() instanceof ScopeHandlerChild || connectionLine.getSource() instanceof TransactionScopeHandlerChild) {
        addBreakPoint = isAddBreakPoint((RectangularDrawElement) connectionLine.getSource());
      }
      if (addBreakPoint) {
        thePopup.addActionMenuItem(new AddBreakPointAction(drawSurface, connectionLine));
      }
    } else {
      TWFTestModeContextMenuTool.addTestModePointMenu(thePopup, drawSurface, existingTestModePointDrawElement);
    }
    thePopup.addSeparator();

    thePopup.addActionMenuItem(new DisconnectModulesAction(drawSurface, connectionLine), canWorkOnDrawElement);
    // The same create-new-module submenu as on the empty canvas; new modules are placed at the
    // mouse position of this click.
    addCreateNewModuleMenu(thePopup, e, drawSurface, canWorkOnDrawElement);
    thePopup.addSeparator();

    DrawElement source = connectionLine.getSource();
    DrawElement target = connectionLine.getTarget();

    // Both values are cast before the type checks below, but they are only used inside those
    // checks.
    TechnicalWorkflowDrawElementValue sourceValue = (TechnicalWorkflowDrawElementValue) source.getDrawElementValue();
    TechnicalWorkflowDrawElementValue targetValue = (TechnicalWorkflowDrawElementValue) target.getDrawElementValue();

    if (source instanceof TechnicalWorkflowModule) {
      ModuleData sourceModuleData = sourceValue.getModuleData();
      // Demultiplexer lines also get a shortcut to the routing rule. Splitter and Multiplexer
      // lines get only their editor.
      if(sourceModuleData.isPlugin("Demultiplexer")) {
        thePopup.addActionMenuItem(new EditDeMuxConfigurationAction(drawSurface, connectionLine), canWorkOnDrawElement);
        addJumpToBpmRulePopupEntry(thePopup, connectionLine, drawSurface);
      }
      if(sourceModuleData.isPlugin("Splitter")) {
        thePopup.addActionMenuItem(new EditSplitterConfigurationAction(drawSurface, connectionLine), canWorkOnDrawElement);
      }
    }
    if (target instanceof TechnicalWorkflowModule) {
      ModuleData targetModuleData = targetValue.getModuleData();
      if (targetModuleData.isPlugin("Multiplexer")) {
        thePopup.addActionMenuItem(new EditMuxConfigurationAction(drawSurface, connectionLine), canWorkOnDrawElement);
      }
    }
    // One editor per matching structure. Switch, If, While and RepeatUntil lines also get the
    // routing-rule shortcut; ForEach and Flow lines do not.
    if (Scope.isFaultHandlerChild(source) || Scope.isOnAlarmHandlerChild(source)) {
      thePopup.addActionMenuItem(new EditScopeConfigurationAction(drawSurface, connectionLine), canWorkOnDrawElement);
    }
    if (Switch.isInboundChild(source)) {
      thePopup.addActionMenuItem(new EditSwitchConfigurationAction(drawSurface, connectionLine), canWorkOnDrawElement);
      addJumpToBpmRulePopupEntry(thePopup, connectionLine, drawSurface);
    }
    if (If.isInboundChild(source)) {
      thePopup.addActionMenuItem(new EditIfConfigurationAction(drawSurface, connectionLine), canWorkOnDrawElement);
      addJumpToBpmRulePopupEntry(thePopup, connectionLine, drawSurface);
    }
    if (While.isInboundChild(source)) {
      thePopup.addActionMenuItem(new EditWhileConfigurationAction(drawSurface, connectionLine), canWorkOnDrawElement);
      addJumpToBpmRulePopupEntry(thePopup, connectionLine, drawSurface);
    }
    if (RepeatUntil.isInboundChild(source)) {
      thePopup.addActionMenuItem(new EditRepeatUntilConfigurationAction(drawSurface, connectionLine), canWorkOnDrawElement);
      addJumpToBpmRulePopupEntry(thePopup, connectionLine, drawSurface);
    }
    if (ForEach.isInboundChild(source)) {
      thePopup.addActionMenuItem(new EditForEachConfigurationAction(drawSurface, connectionLine), canWorkOnDrawElement);
    }
    // Flow is tested on the target's outbound side, not on the source, and the entry is hidden in
    // EL mode, the same as for Flow children.
    if (Flow.isOutboundChild(target) && !drawSurface.isELMode()) {
      thePopup.addActionMenuItem(new EditFlowConfigurationAction(drawSurface, connectionLine), canWorkOnDrawElement);
    }
    thePopup.addSeparator();
    thePopup.addCommandMenuItem(drawSurface, "SelectAll");
  }

  /**
   * Returns true except for two kinds of handler: scope fault and compensation handlers, and
   * rollback handlers of transaction scopes. An on-alarm handler child, for example, returns true,
   * so the popup offers a breakpoint on its outgoing line.
   */
  public static boolean isAddBreakPoint(RectangularDrawElement drawElement) {
    boolean addBreakPoint = true;
    if (drawElement instanceof ScopeHandlerChild && (((ScopeHandlerChild)drawElement).getType().equals(ScopeHandlerChild.Type.FAULT_HANDLER) ||
        ((ScopeHandlerChild)drawElement).getType().equals(ScopeHandlerChild.Type.COMPENSATION_HANDLER))) {
      addBreakPoint = false;
    }
    if (drawElement instanceof TransactionScopeHandlerChild && ((TransactionScopeHandlerChild)drawElement).getType().equals(TransactionScopeHandlerChild.Type.ROLLBACK_HANDLER)) {
      addBreakPoint = false;
    }
    return addBreakPoint;
  }

  /**
   * Offers the rule shortcut only when the line's condition refers to a routing rule; a null UUID
   * means there is no rule and no entry is added.
   */
  private static void addJumpToBpmRulePopupEntry(ISPopupMenu thePopup, ConnectionLine connectionLine, DrawSurface drawSurface) {
    String ruleUUID = ConditionsComponent.getRoutingRuleUUIDUsedInConnectionLine(connectionLine);
    if (ruleUUID != null) {
      thePopup.addActionMenuItem(new TWFShowBpmRuleInRepositoryAction(drawSurface, ruleUUID));
    }
  }

  /**
   * Adds one entry for each link the parent module holds. Links marked as origin point DOWN and
   * the others point UP. The server flag chooses between read-only show actions and edit actions.
   * Nothing is added when the parent has no value or no links.
   */
  public static void addWorkflowLinkMenu(final ISPopupMenu thePopup, DrawSurface drawSurface, final WorkflowLink workflowLink, boolean server) {
    DrawElement workflowLinkParent = workflowLink.getParent();

    TechnicalWorkflowDrawElementValue workflowLinkParentDrawElementValue = (TechnicalWorkflowDrawElementValue) workflowLinkParent.getDrawElementValue();
    if (workflowLinkParentDrawElementValue != null) {
      if (workflowLinkParentDrawElementValue.getLinkDataContainer().hasLinkDatas()) {
        // All entries take the tag of the workflow currently shown.
        String currentWorkflowTag = drawSurface.getCurrentWorkflowIdentifier().getWorkflowTag();
        for (LinkData workflowLinkData : workflowLinkParentDrawElementValue.getLinkDataContainer().getLinkDatas()) {
          if (server) {
            thePopup.addActionMenuItem(new ShowAnotherWorkflowAction(workflowLinkData, currentWorkflowTag, workflowLinkData.isOrigin() ? DiagramPopupHelper.Direction.DOWN : DiagramPopupHelper.Direction.UP));
          } else {
            thePopup.addActionMenuItem(new EditAnotherWorkflowAction(workflowLinkData, currentWorkflowTag, workflowLinkData.isOrigin() ? DiagramPopupHelper.Direction.DOWN : DiagramPopupHelper.Direction.UP));
          }
        }
      }
    }
  }


  /**
   * Each link change is a MapProperty holding DiagramUID, DiagramVersion, ModuleId and Reason. For
   * each change the linked diagram is downloaded twice, at the given version and at the version
   * before it. Both downloads happen while the menu is being built.
   */
  public static void addLinkChangesElementMenu(ISPopupMenu thePopup, DrawSurface drawSurface, LinkChangesElement linkChangesElement) {
    DrawElement linkChangesElementParent = linkChangesElement.getParent();
    if (linkChangesElementParent != null) {
      if (linkChangesElement.hasLinkChanges()) {
        IBISProperty[] linkChanges = linkChangesElement.getLinkChangesProperty().getPropertyArray();
        if (linkChanges.length > 0) {
          for (IBISProperty linkChangeProperty : linkChanges) {
            MapProperty linkChangeMapProperty = (MapProperty) linkChangeProperty;
            String diagramUID = linkChangeMapProperty.getStringPropertyValue("DiagramUID", null);
            String diagramVersion = linkChangeMapProperty.getStringPropertyValue("DiagramVersion", null);
            // The previous version is worked out from the current version string by
            // BPDContextMenuViewTool, so both download calls below use the same diagram UID.
            String previousDiagramVersion = BPDContextMenuViewTool.getPreviousDiagramVersion(diagramVersion);
            String moduleId = linkChangeMapProperty.getStringPropertyValue("ModuleId", null);
            String reason = linkChangeMapProperty.getStringPropertyValue("Reason", null);

            I_Workflow workflow = ServerWorkflows.getInstance().downloadWorkflowVersion(new WorkflowUID(diagramUID), diagramVersion);
            I_Workflow previousWorkflow = ServerWorkflows.getInstance().downloadWorkflowVersion(new WorkflowUID(diagramUID), previousDiagramVersion);

            // A compare entry is added only when the current version could be downloaded;
            // previousWorkflow may be null and is passed on as it is.
            if (workflow != null) {
              TWFTestModeContextMenuTool.addDiagramCompareLinkChangeMenu(thePopup, linkChangeMapProperty, moduleId, reason, workflow, (previousWorkflow));
            }
          }
          // The mark-all entry is added whenever the list of changes is not empty, even if no
          // compare entries were added because every download returned null.
          thePopup.addSeparator();
          thePopup.addActionMenuItem(new MarkAllLinkChangesAsDoneAction(drawSurface, linkChangesElementParent, linkChangesElement));
        }
      }
    }
  }

  /**
   * The general menu for modules, containers, other shapes and the empty canvas, where drawElement
   * is null. Workability is worked out for the whole selection, not just for the clicked element.
   * The sections are added in order: test start, entries for one element, connecting, styling and
   * arranging, creating modules, clipboard, select-all and module properties.
   */
  private void addModuleMenu(final ISPopupMenu thePopup, final DrawPanel drawSurface, DrawElement drawElement, MouseEvent e) {
    final SelectionModel selectionModel = drawSurface.getSelectionModel();
    ArrayList<DrawElement> selectedDrawElements = selectionModel.getAll();

    boolean canWorkOnDrawElements = canWorkOnDrawElements(drawSurface, selectedDrawElements);

    // Test-run start entries appear on the empty canvas or when exactly one Procezz, frame or
    // module is selected.
    if ((selectionModel.size() == 0)
        || (selectionModel.size() == 1 && (selectionModel.contains(Procezz.class) || selectionModel.contains(Frames.class) || selectionModel.contains(TechnicalWorkflowModule.class)))) {
      addStartWorkflowTestModeItems(thePopup, drawSurface);
    }

    ModuleData technicalWorkflowModuleData = null;
    // Entries for a single element only when one element is selected, something was clicked, and
    // the selection is not a Procezz. The value cast assumes the clicked element carries a
    // TechnicalWorkflowDrawElementValue.
    if (selectionModel.size() == 1 && drawElement != null && !selectionModel.contains(Procezz.class)) {
      final TechnicalWorkflowDrawElementValue drawElementValue = (TechnicalWorkflowDrawElementValue) drawElement.getDrawElementValue();
      // General properties are only for plain shapes; modules have their own editors and anchored
      // children have their own menus.
      if (!(drawElement instanceof TechnicalWorkflowModule) && !(drawElement instanceof AnchoredDrawElement)) {
        thePopup.addActionMenuItem(new GeneralModulePropertiesEditAction(drawSurface, drawElement), canWorkOnDrawElements);
      }
      if (drawElement instanceof TechnicalWorkflowModule) {
        TechnicalWorkflowModule technicalWorkflowModule = (TechnicalWorkflowModule) drawElement;
        // Remembered so the module-properties entry can be added at the end of the menu.
        technicalWorkflowModuleData = drawElementValue.getModuleData();
        // The error entry appears only when the last test run recorded an error for this module's
        // id, and it reads the message when chosen.
        if (drawSurface.isModuleWithErrorTestResult(drawElementValue.getId())) {
          thePopup.addActionMenuItem(new ShowErrorMessageAction() {
            @Override
            public String getErrorMessage() {
              return drawSurface.getErrorTestResult(drawElementValue.getId()).getErrorFormattedResultMessage();
            }
          });
        }

        // AddStartPoint/AddBreakPoint
        boolean startPointMenuAdded = addStartPointMenuEntryBeforeElement(thePopup, drawSurface, drawElement);
        // Each helper returns whether it added an entry; the separator is added only when at least
        // one of them did.
        boolean breakPointMenuAdded = addBreakPointMenuEntryAfterElement(thePopup, drawSurface, drawElement);
        if (startPointMenuAdded || breakPointMenuAdded) {
          thePopup.addSeparator();
        }

        // Passes true instead of the workability flag, so Edit Module stays enabled even when the
        // module lies in a protected area.
        addEditModuleMenuEntryAfterElement(thePopup, drawSurface, technicalWorkflowModule, true);
        addShowModuleInServerTreeMenuEntryAfterElement(thePopup, technicalWorkflowModule, technicalWorkflowModuleData);
        thePopup.addSeparator();

        // This call shares addAdditionalSettingsMenuItem with the indicator popup, so both places
        // offer the same plugin editor under the same conditions.
        addAdditionalSettingsMenuItem(thePopup, drawSurface, technicalWorkflowModule, technicalWorkflowModuleData, canWorkOnDrawElements);
        addShowResourceSettingsMenuItem(thePopup, drawSurface, technicalWorkflowModuleData);
        addEditVariableMappingMenuEntry(thePopup, drawSurface, canWorkOnDrawElements, drawElementValue, technicalWorkflowModule);
        addEditModuleMetadataEntryAfterElement(thePopup, drawSurface, technicalWorkflowModule, canWorkOnDrawElements);
        addEditModuleVersionEntryAfterElement(thePopup, drawSurface, technicalWorkflowModule, technicalWorkflowModuleData, canWorkOnDrawElements);
        addRenameModuleEntryAfterElement(thePopup, drawSurface, technicalWorkflowModuleData, canWorkOnDrawElements);

        // One toggle entry: Remove when the module already has the transaction flag, Enable when
        // it does not.
        if (technicalWorkflowModuleData != null && technicalWorkflowModuleData.isTransactionPlugin()) {
          if (TransactionPluginAction.hasTransactionFlag(technicalWorkflowModule)) {
            thePopup.addActionMenuItem(new TransactionPluginAction(TransactionPluginAction.Mode.Remove, drawSurface, technicalWorkflowModule), canWorkOnDrawElements);
          } else {
            thePopup.addActionMenuItem(new TransactionPluginAction(TransactionPluginAction.Mode.Enable, drawSurface, technicalWorkflowModule), canWorkOnDrawElements);
          }
        }

        // The process-starter entry exists only when a portal is available, and it is enabled only
        // for accessible modules in workable areas.
        if (technicalWorkflowModuleData != null && ServerConfiguration.isPortalAvailable()) {
          thePopup.addActionMenuItem(new ModuleAsProcessStarterAction(ModuleAsProcessStarterAction.Mode.Edit, drawSurface, technicalWorkflowModule), technicalWorkflowModuleData.isAccessibleByUser() && canWorkOnDrawElements);
        }
      }
    }
    // Connect and disconnect entries apply to every selection but appear only when exactly two
    // elements are selected.
    addCreateOrRemoveConnectionLineMenu(thePopup, drawSurface, canWorkOnDrawElements);
    // Styling is offered only for plain shapes, and it is applied to the whole current selection,
    // not just to the clicked element.
    if (drawElement != null && !(drawElement instanceof TechnicalWorkflowModule) && !(drawElement instanceof AnchoredDrawElement)) {

      StyleableDrawElementUtil.addContextMenu(thePopup, drawSurface, drawElement, selectionModel.getAll());
    }
    ArrangeDrawElementsUtil.addContextMenu(thePopup, drawSurface, drawElement, selectedDrawElements);
    // The replace entry is listed for any non-empty selection in a technical workflow, but it is
    // enabled only when the clicked element is a module.
    addReplaceByWFCMenuEntryAfterElement(thePopup, drawSurface, selectedDrawElements, drawElement, canWorkOnDrawElements);
    // Creating a module is offered on the empty canvas or when one container-like element is
    // selected: an EL shape, frame, comment, Procezz, partner management or transaction scope.
    if ((selectionModel.size() == 0) //
        || (selectionModel.size() == 1 && (drawElement instanceof ELDrawElement //
            || selectionModel.contains(Frames.class)//
            || selectionModel.contains(Comments.class) //
            || selectionModel.contains(Procezz.class)//
            || selectionModel.contains(PartnerManagement.class)//
            || selectionModel.contains(TransactionScope.class)))) {
      addCreateNewModuleMenu(thePopup, e, drawSurface, canWorkOnDrawElements);
    }
    thePopup.addSeparator();


    // Test-mode options for following workflow connectors and the wait interval at test points are
    // added on every path through this method.
    TWFTestModeContextMenuTool.addFollowWorkflowConnectorsAndTestPointWaitInterval(thePopup);


    // Anchored children get no clipboard or remove entries.
    if (!(drawElement instanceof AnchoredDrawElement)) {
      thePopup.addSeparator();
      if (selectionModel.size() > 0) {
        // Remove and Cut need a clicked element, a workable selection, and no Scope inside a
        // workflow with protected areas. Cut and Copy are also disabled for Procezz, and Copy
        // skips the Scope check.
        thePopup.addCommandMenuItem(drawSurface, "Remove", ImageServer.getInstance().getImageIcon(IconConstants.CONTEXT_MENU_DELETE_16), drawElement != null && canWorkOnDrawElements && isScopeNotInGeneratedTWF(drawSurface, drawElement));
        thePopup.addSeparator();
        thePopup.addCommandMenuItem(drawSurface, "Cut", ImageServer.getInstance().getImageIcon("16x16/colored/context-menu_mini-cut_16.png"), drawElement != null && !(drawElement instanceof Procezz) && canWorkOnDrawElements && isScopeNotInGeneratedTWF(drawSurface, drawElement));
        thePopup.addCommandMenuItem(drawSurface, "Copy", ImageServer.getInstance().getImageIcon("16x16/colored/context-menu_mini-copy_16.png"), drawElement != null && !(drawElement instanceof Procezz) && canWorkOnDrawElements);
      }
      // Paste is offered on the empty canvas or on a grouped element. The clipboard state is read
      // from static fields of ClipboardTool, which are shared by every panel.
      if (selectionModel.size() == 0 || drawElement instanceof GroupedDrawElement) {
        boolean isCutPerformed = false;
        ArrayList<ClipboardTool.ClipboardEntry> clipboard = null;
        if ((drawSurface instanceof DrawPanelTechnicalWorkflowBase)) {
          isCutPerformed = ClipboardTool.twfCutPerformed;
          clipboard = ClipboardTool.twfClipboard;
        }
        // After a cut, a single Paste command is shown. Otherwise a submenu with two paste
        // variants is built, and the clipboard contents decide which variants are enabled.
        if (isCutPerformed) {
          thePopup.addCommandMenuItem(drawSurface, "Paste", ImageServer.getInstance().getImageIcon("16x16/colored/context-menu_mini-paste_16.png"), canWorkOnDrawElements);
        } else {
          boolean pasteAsSameModuleDisable;
          boolean pasteAsNewModuleDisable;
          if (clipboard.size() > 0) {
            // Counts the clipboard entries. Modules that are not deleted on the server are split
            // into system connectors (including Workflow Starter) and other modules. Non-module
            // entries with a technical workflow value count as tools. Modules with no data or
            // deleted on the server are not counted.
            int countOfSystemConnector = 0;
            int countOfOtherModules = 0;
            int countOfTools = 0;
            for (ClipboardTool.ClipboardEntry clipboardEntry : clipboard) {
              DrawElement newDrawElement = clipboardEntry.getDrawElement();
              DrawElementValue drawElementValueClone = newDrawElement.getDrawElementValue();
              if (newDrawElement instanceof TechnicalWorkflowModule && drawElementValueClone instanceof TechnicalWorkflowDrawElementValue technicalWorkflowDrawElementValue) {
                ModuleData moduleData = technicalWorkflowDrawElementValue.getModuleData();
                if (moduleData != null && !moduleData.isDeletedOnServer()) {
                  if (moduleData.isPluginGroup("System Connector") || moduleData.isPlugin("Workflow Starter")) {
                    countOfSystemConnector++;
                  } else {
                    countOfOtherModules++;
                  }
                }
              } else if (drawElementValueClone instanceof TechnicalWorkflowDrawElementValue) {
                countOfTools++;
              }
            }
            // In effect, paste-as-same is enabled only when at least one ordinary module is on the
            // clipboard, and paste-as-new is enabled when anything at all was counted. Example:
            // two system connectors and one tool give same disabled and new enabled, and a
            // clipboard with no countable entries disables both.
            if (countOfSystemConnector > 0 && countOfOtherModules == 0 && countOfTools == 0) {
              pasteAsSameModuleDisable = true;
              pasteAsNewModuleDisable = false;
            } else if (countOfSystemConnector == 0 && countOfOtherModules == 0 && countOfTools > 0) {
              pasteAsSameModuleDisable = true;
              pasteAsNewModuleDisable = false;
            } else if (countOfSystemConnector > 0 && countOfOtherModules == 0 && countOfTools > 0) {
              pasteAsSameModuleDisable = true;
              pasteAsNewModuleDisable = false;
            } else if (countOfSystemConnector == 0 && countOfOtherModules == 0 && countOfTools == 0) {
              pasteAsSameModuleDisable = true;
              pasteAsNewModuleDisable = true;
            } else {
              pasteAsSameModuleDisable = false;
              pasteAsNewModuleDisable = false;
            }
          } else {
            // An empty clipboard disables both paste variants; the submenu itself still follows
            // the workability flag.
            pasteAsSameModuleDisable = true;
            pasteAsNewModuleDisable = true;
          }
          // drawSurface is the ActionListener for both paste items.
          addPasteMenu(thePopup, BasePanel.getLangString("Paste"), drawSurface, ImageServer.getInstance().getImageIcon("16x16/colored/context-menu_mini-paste_16.png"), canWorkOnDrawElements,
              pasteAsSameModuleDisable, pasteAsNewModuleDisable);
        }
      }
    }
    // Select All is added only when nothing is selected; connection lines add it as well.
    if (selectionModel.size() == 0) {
      thePopup.addSeparator();
      thePopup.addCommandMenuItem(drawSurface, "SelectAll");
    }
    // Module properties come last, and only when a module's data was recorded in the
    // single-element section.
    if (technicalWorkflowModuleData != null) {
      thePopup.addSeparator();
      addEditModulePropertiesMenuEntryAfterElement(thePopup, technicalWorkflowModuleData, canWorkOnDrawElements);
    }
  }

  /**
   * The entry is enabled only when the module has at least one anchored VariablesIndicator and the
   * area is workable. The frame is passed only when one was given at construction, and the older
   * property-mapping editor is used when the workflow does not use data assignments.
   */
  private void addEditVariableMappingMenuEntry(final ISPopupMenu thePopup, final DrawPanel drawSurface, boolean canWorkOnDrawElements, final TechnicalWorkflowDrawElementValue drawElementValue, final TechnicalWorkflowModule technicalWorkflowModule) {
    boolean canUseVariables = !technicalWorkflowModule.getAnchoredChildren().getChildsOfClass(VariablesIndicator.class).isEmpty();
    I_Workflow wf = drawSurface.getCurrentWorkflowTreeNode().getWorkflow();
    if (wf.isNewDataAssignmentsInUse()) {
      if (null == frame) {
        thePopup.addActionMenuItem(new EditModuleDataAssignmentsAction(drawSurface, technicalWorkflowModule, drawElementValue), canUseVariables && canWorkOnDrawElements);
      } else {
        thePopup.addActionMenuItem(new EditModuleDataAssignmentsAction(drawSurface, technicalWorkflowModule, drawElementValue, frame), canUseVariables && canWorkOnDrawElements);
      }
    } else {
      thePopup.addActionMenuItem(new EditModulePropertyMappingAction(drawSurface, technicalWorkflowModule), canUseVariables && canWorkOnDrawElements);
    }
  }

  /**
   * Returns false only for an element whose class is exactly Scope in a workflow with protected
   * areas, which disables Remove and Cut for it. The exact-class test means subclasses of Scope,
   * null arguments and all other elements return true.
   */
  private boolean isScopeNotInGeneratedTWF(DrawPanelTechnicalWorkflowBase drawSurface, DrawElement drawElement) {
    if (drawSurface != null && drawElement != null && drawElement.getClass().equals(Scope.class)) {
      return !drawSurface.isWorkflowWithProtectedAreas();
    }
    return true;
  }

  /**
   * Module metadata editing is enabled by the workability flag alone.
   */
  protected void addEditModuleMetadataEntryAfterElement(ISPopupMenu thePopup, final DrawPanel drawSurface, final TechnicalWorkflowModule technicalWorkflowModule, boolean canWorkOnModule) {
    thePopup.addActionMenuItem(new EditModuleMetadataAction(drawSurface, technicalWorkflowModule), canWorkOnModule);
  }

  /**
   * Listed only in technical workflows with a non-empty selection; the clicked element is passed
   * as well and must be a module for the entry to be enabled.
   */
  protected void addReplaceByWFCMenuEntryAfterElement(ISPopupMenu thePopup, final DrawPanel drawSurface, final ArrayList<DrawElement> selectedDrawElements, DrawElement drawElement, boolean canWorkOnModule) {
    if (drawSurface.isTechnicalWorkflow()) {
      if (!selectedDrawElements.isEmpty()) {
        thePopup.addActionMenuItem(new ReplaceModulesWithNewWFCAction(drawSurface, selectedDrawElements, drawElement), drawElement instanceof TechnicalWorkflowModule && canWorkOnModule);
      }
    }
  }

  /**
   * Renaming is offered only for new modules that are found in the local module tree. The
   * anonymous canPerform checks workability first and only then consults the superclass. The
   * action goes through addOrNotActionMenuItem, while the other entries use addActionMenuItem.
   */
  protected void addRenameModuleEntryAfterElement(ISPopupMenu thePopup, final DrawPanel drawSurface, ModuleData moduleData, boolean canWorkOnModule) {
    if (moduleData.isNew()) {
      final ModuleTreeNode localModuleTreeNode = BasePanel.getModuleEditorPanel().getLocalModuleTree().getModuleTreeNode(moduleData);
      if (localModuleTreeNode != null) {
        LocalModuleRenameAction renameAction = new LocalModuleRenameAction() {
          public ModuleTreeNode getModuleTreeNode() {
            return localModuleTreeNode;
          }

          @Override
          public DrawPanel getDrawPanel() {
            return drawSurface;
          }

          @Override
          public boolean canPerform() {
            if (canWorkOnModule) {
              return super.canPerform();
            }
            return false;
          }
        };

        thePopup.addOrNotActionMenuItem(renameAction);
      }
    }
  }

  /**
   * Only modules that already exist (not new) can switch version, and only when the user can
   * access them and the area is workable.
   */
  protected void addEditModuleVersionEntryAfterElement(ISPopupMenu thePopup, final DrawPanel drawSurface, final TechnicalWorkflowModule technicalWorkflowModule, ModuleData moduleData, boolean canWorkOnModule) {
    if (!moduleData.isNew()) {
      thePopup.addActionMenuItem(new ChangeModuleversionAction(drawSurface, technicalWorkflowModule), moduleData.isAccessibleByUser() && canWorkOnModule);
    }
  }

  /**
   * Enabled only for accessible modules that exist on the server: not new and not deleted there.
   */
  protected void addShowModuleInServerTreeMenuEntryAfterElement(ISPopupMenu thePopup, TechnicalWorkflowModule technicalWorkflowModule, ModuleData moduleData) {
    thePopup.addActionMenuItem(new ShowModuleInServerTreeAction(technicalWorkflowModule), moduleData.isAccessibleByUser() && !moduleData.isNew() && !moduleData.isDeletedOnServer());
  }

  /**
   * The flag given here decides whether the entry is enabled; addModuleMenu passes true.
   */
  protected void addEditModuleMenuEntryAfterElement(ISPopupMenu thePopup, final DrawPanelTechnicalWorkflowBase drawSurface, final TechnicalWorkflowModule technicalWorkflowModule, boolean canWorkOnModule) {
    thePopup.addActionMenuItem(new EditModuleInTechnicalWorkflowAction(drawSurface, technicalWorkflowModule), canWorkOnModule);
  }

  /**
   * When the module is workable, an edit action is bound to a tree node: the local tree is
   * searched by module name first, then the server tree by module data. Otherwise a read-only
   * settings view is bound straight to the module data.
   */
  protected void addEditModulePropertiesMenuEntryAfterElement(ISPopupMenu thePopup, ModuleData technicalWorkflowModuleData, boolean canWorkOnModule) {
    if (canWorkOnModule) {
      ModuleTreeNode moduleTreeNode = BasePanel.getModuleEditorPanel().getLocalModuleTree().getModuleTreeNode(technicalWorkflowModuleData.getModuleName(), null);
      if (moduleTreeNode == null) {
        moduleTreeNode = BasePanel.getModuleEditorPanel().getServerModuleTree().getModuleTreeNode(technicalWorkflowModuleData);
      }
      final ModuleTreeNode moduleTreeNodeToUse = moduleTreeNode;
      EditTechnicalModuleSettingsAction showAction = new EditTechnicalModuleSettingsAction("") {
        @Override
        public ModuleTreeNode getSelectedModuleTreeNode() {
          return moduleTreeNodeToUse;
        }
      };
      thePopup.addActionMenuItem(showAction);
    } else {
      final ModuleData finalTechnicalWorkflowModuleData = technicalWorkflowModuleData;
      ShowTechnicalModuleSettingsAction showSettingsAction = new ShowTechnicalModuleSettingsAction(false) {
        @Override
        public ModuleData getSelectedModuleData() {
          return finalTechnicalWorkflowModuleData;
        }
      };
      thePopup.addActionMenuItem(showSettingsAction);
    }
  }

  /**
   * Test start entries come first. Reset appears only when test points or test results exist, and
   * the closing separator is always added.
   */
  protected void addStartWorkflowTestModeItems(ISPopupMenu thePopup, DrawPanelTechnicalWorkflowTestBase drawSurface) {
    TWFTestModeContextMenuTool.addStartWorkflowTestModeMenuItems(thePopup, drawSurface);
    if (!drawSurface.getTestPointsContainer().isEmpty() || !drawSurface.getTestResultsContainer().isEmpty()) {
      thePopup.addActionMenuItem(new ResetTestModeAction(drawSurface));
    }
    thePopup.addSeparator();
  }

  /**
   * Acts only when exactly two elements are selected; the first in selection order is treated as
   * source and the second as target. An existing line gives a disconnect entry. Otherwise connect
   * entries are offered only if the source can start lines and the target can end them.
   */
  private void addCreateOrRemoveConnectionLineMenu(ISPopupMenu thePopup, final DrawPanel drawSurface, boolean canWorkOnModule) {
    final SelectionModel selectionModel = drawSurface.getSelectionModel();
    if (selectionModel.size() == 2) {
      final ArrayList<DrawElement> selectedDrawElements = selectionModel.getAll();

      DrawElement source = selectedDrawElements.get(0);
      DrawElement target = selectedDrawElements.get(1);

      ConnectionLine connectionLine = drawSurface.getConnectionLine(source, target);
      if (connectionLine != null) {
        thePopup.addActionMenuItem(new DisconnectModulesAction(drawSurface, connectionLine), canWorkOnModule);
      } else if (source instanceof ConnectableAsSourceDrawElement && target instanceof ConnectableAsTargetDrawElement) {
        if (source instanceof TechnicalWorkflowModule && target instanceof TechnicalWorkflowModule) {
          TechnicalWorkflowModule fromModule = (TechnicalWorkflowModule) source;
          TechnicalWorkflowModule toModule = (TechnicalWorkflowModule) target;
          TechnicalWorkflowDrawElementValue fromModuleValue = (TechnicalWorkflowDrawElementValue) fromModule.getDrawElementValue();
          TechnicalWorkflowDrawElementValue toModuleValue = (TechnicalWorkflowDrawElementValue) toModule.getDrawElementValue();
          ModuleData fromModuleData = fromModuleValue.getModuleData();
          ModuleData toModuleData = toModuleValue.getModuleData();
          // Null here is taken to mean that nothing is connected into the target yet, and the
          // rules below depend on that.
          List<DrawElement> withToModuleConnectedModules = drawSurface.getConnectedModulesWithTarget(toModule);
          // A normal connection is allowed when the target has nothing connected into it, or when
          // it is a Multiplexer or Joiner. For example, a Joiner that already has one input still
          // accepts both normal and error connections, and a Multiplexer that already has an input
          // accepts only a normal one.
          if (withToModuleConnectedModules == null || (toModuleData.isPlugin("Multiplexer", "Joiner"))) {
            thePopup.addActionMenuItem(new ConnectModulesAction(drawSurface, fromModule, toModule), canWorkOnModule);
          }
          if (!toModuleData.isPlugin("Multiplexer") && (withToModuleConnectedModules == null || (toModuleData.isPlugin("Joiner")))) {
            thePopup.addActionMenuItem(new ConnectModulesAsErrorTransitionAction(drawSurface, fromModule, toModule), canWorkOnModule);
          }
          // Standby transitions are possible only between two modules of the System Connector
          // group, and only when nothing is connected into the target yet.
          if (fromModuleData.isPluginGroup("System Connector") && toModuleData.isPluginGroup("System Connector")) {
            if (withToModuleConnectedModules == null) {
              thePopup.addActionMenuItem(new ConnectModulesAsStandbyTransitionAction(drawSurface, fromModule, toModule), canWorkOnModule);
            }
          }
        } else {
          // When at least one end is not a module, only a plain connection is offered, with no
          // error or standby options.
          thePopup.addActionMenuItem(new ConnectModulesAction(drawSurface, source, target), canWorkOnModule);
        }
      }
    }
  }

  /**
   * A start point is offered only when nothing is connected into the element and no start point
   * exists yet for its id. For a Multiplexer the entry is added but disabled, and the method still
   * returns true, so the caller's separator appears.
   */
  protected boolean addStartPointMenuEntryBeforeElement(final ISPopupMenu thePopup, final DrawPanelTechnicalWorkflowTestBase drawSurface, DrawElement drawElement) {
    List<DrawElement> withTargetConnectedModules = drawSurface.getConnectedModulesWithTarget(drawElement);
    if (withTargetConnectedModules == null) {
      TechnicalWorkflowDrawElementValue drawElementValue = (TechnicalWorkflowDrawElementValue) drawElement.getDrawElementValue();
      if (drawElementValue != null && !drawSurface.existsStartPoint(drawElementValue.getId())) {
        JMenuItem startPointMenuEntry = thePopup.addActionMenuItem(new AddStartPointAction(drawSurface, drawElement));

        // TODO This should be done in the Selectionmodel, for the Test mode
        // and Edit mode
        ModuleData moduleData = drawElementValue.getModuleData();
        if (moduleData != null) {
          if (moduleData.isPlugin("Multiplexer")) {
            startPointMenuEntry.setEnabled(false);
          }
        }
        return true;
      }
    }
    return false;
  }

  /**
   * The breakpoint mirror: offered only when nothing leaves the element and no breakpoint exists
   * for its id. It returns true whenever the entry was added.
   */
  protected boolean addBreakPointMenuEntryAfterElement(final ISPopupMenu thePopup, final DrawPanelTechnicalWorkflowTestBase drawSurface, DrawElement drawElement) {
    List<DrawElement> withSourceConnectedModules = drawSurface.getConnectedModulesWithSource(drawElement);
    if (withSourceConnectedModules == null) {
      TechnicalWorkflowDrawElementValue drawElementValue = (TechnicalWorkflowDrawElementValue) drawElement.getDrawElementValue();
      if (drawElementValue != null && !drawSurface.existsBreakPoint(drawElementValue.getId())) {
        thePopup.addActionMenuItem(new AddBreakPointAction(drawSurface, drawElement));
        return true;
      }
    }
    return false;
  }

  /**
   * Adds the resource-settings entry only when a system diagram link exists for the module's name
   * and version; it is public static so other tools can reuse it.
   */
  public static void addShowResourceSettingsMenuItem(ISPopupMenu thePopup, DrawSurface drawSurface, ModuleData moduleData) {
    if (moduleData != null) {
      String moduleName = moduleData.getModuleName();
      String moduleVersion = moduleData.getVersion();
      LinkData systemDiagramLink = SystemDiagramUtil.getLinkDataFromSystemDiagramElementsForTechnicalWorkflowModule(moduleName, moduleVersion, null);
      if (systemDiagramLink != null) {
        thePopup.addActionMenuItem(ViewResourceSettingsAction.createViewResourceSettingsAction(drawSurface, moduleName, moduleVersion));
      }
    }
  }

  /**
   * The submenu exists only when the user has plugin groups, and it is enabled by the workability
   * flag. The Administration Tools group is skipped, compared without regard to case. Each group's
   * submenu is created when its first accepted plugin is found, so groups with no accepted plugins
   * do not appear.
   */
  protected void addCreateNewModuleMenu(ISPopupMenu thePopup, MouseEvent e, final DrawPanel drawPanel, boolean canWorkOnModule) {
    if (CurrentUser.hasPluginGroups()) {
      IBISPagingMenu createNewModuleMenu = new IBISPagingMenu(BasePanel.getLangString("CreateNewModule.popup"));
      createNewModuleMenu.setEnabled(canWorkOnModule);
      thePopup.add(createNewModuleMenu);

      PluginSelector pluginSelector = getPluginSelector();

      // The click point is kept so the new module is placed where the user right-clicked.
      final Point pt = e.getPoint();
      for (String pluginGroupName : CurrentUser.getPluginGroups()) {
        if (!pluginGroupName.equalsIgnoreCase("Administration Tools")) {
          JMenuItem pluginGroupMenu = null;
          for (String pluginName : CurrentUser.getPluginNames(pluginGroupName)) {
            // With the default getPluginSelector, which returns null, every plugin the user has is
            // accepted.
            if (pluginSelector == null || pluginSelector.select(pluginName)) {
              if (pluginGroupMenu == null) {
                pluginGroupMenu = createNewModuleMenu.add(new IBISPagingMenu(pluginGroupName));
              }

              pluginGroupMenu.add(new JMenuItem(new CreateNewModuleAction(pt, drawPanel, pluginGroupName, pluginName)));
            }
          }
        }
      }
    }
  }

  /**
   * Builds the Paste submenu with two items. The item labelled PasteAsSameModule follows
   * pasteAsSameModuleDisable and the one labelled PasteAsNewModule follows
   * pasteAsNewModuleDisable. A disabled item gets no listener, and each item carries its label as
   * its component name.
   */
  protected void addPasteMenu(ISPopupMenu thePopup, String strCmd, ActionListener listener, ImageIcon imageIcon, boolean enabled, boolean pasteAsSameModuleDisable, boolean pasteAsNewModuleDisable) {
    IBISPagingMenu createPasteMenu = new IBISPagingMenu(strCmd);
    createPasteMenu.setEnabled(enabled);

    JMenuItem pasteAsNew = (JMenuItem) IBISComponentFactory.createMenuItem(BasePanel.getLangString("PasteAsSameModule"), imageIcon).withName(BasePanel.getLangString("PasteAsSameModule"));
    if (!pasteAsSameModuleDisable) {
      pasteAsNew.addActionListener(listener);
    } else {
      pasteAsNew.setEnabled(false);
    }

    JMenuItem pasteAsSame = (JMenuItem) IBISComponentFactory.createMenuItem(BasePanel.getLangString("PasteAsNewModule"), imageIcon).withName(BasePanel.getLangString("PasteAsNewModule"));
    if (!pasteAsNewModuleDisable) {
      pasteAsSame.addActionListener(listener);
    } else {
      pasteAsSame.setEnabled(false);
    }

    createPasteMenu.add(pasteAsNew);
    createPasteMenu.add(pasteAsSame);

    thePopup.add(createPasteMenu);
  }


  /**
   * Hook for subclasses to limit which plugins appear under Create New Module; null means no
   * filtering.
   */
  protected PluginSelector getPluginSelector() {
    return null;
  }

  /**
   * A menu action that creates a local module for one plugin and drops it on the panel at the
   * saved point. The plugin name is the item's label, and its icon is the plugin's tree icon.
   */
  private static class CreateNewModuleAction extends AbstractAction {

    private final Point pt;
    private final DrawPanel drawPanel;
    private final String pluginGroupName;
    private final String pluginName;

    public CreateNewModuleAction(Point pt, DrawPanel drawPanel, String pluginGroupName, String pluginName) {
      super(pluginName, ImageServer.getInstance().getTreeIconForPlugin(pluginName, true));
      this.pt = pt;
      this.drawPanel = drawPanel;
      this.pluginGroupName = pluginGroupName;
      this.pluginName = pluginName;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
      // Nothing is placed when createModule returns null.
      ModuleTreeNode createdNode = LocalModuleCreateAction.createModule(pluginGroupName, pluginName, false);
      if (createdNode != null) {
        // The new module's data is dropped at the point where the context menu was opened.
        drawPanel.droppingTechnicalWorkflowModule(pt, createdNode.getModuleData(), false);
      }
    }
  }

  /**
   * Only DrawPanel surfaces react, and workability is worked out once for the clicked element.
   * Type checks come first, then the static child tests of each container. Variables indicators,
   * scheduler indicators and modules fall back to read-only views when the element is not
   * workable; most other kinds then do nothing.
   */
  @Override
  protected void handleDoubleClick(MouseEvent e, DrawSurface drawSurface, DrawElement drawElement) {
    if (drawSurface instanceof DrawPanel technicalWorkflowEdit) {
      boolean canWorkOnDrawElement = canWorkOnDrawElement(technicalWorkflowEdit, drawElement);
      
      if (drawElement instanceof ConnectionLine) {
        if (canWorkOnDrawElement) {
          handleConnectionLineDoubleClick(e, technicalWorkflowEdit, (ConnectionLine) drawElement);
        }
      } else if (drawElement instanceof ConnectionLineLabel) {
        if (canWorkOnDrawElement) {
          handleConnectionLineDoubleClick(e, technicalWorkflowEdit, (ConnectionLine) ((ConnectionLineLabel) drawElement).getParent());
        }
      } else if (drawElement instanceof AdditionalSettingsIndicator) {
        if (canWorkOnDrawElement) {
          handleAdditionSettingsIndicatorDoubleClick(technicalWorkflowEdit, (AdditionalSettingsIndicator) drawElement);
        }
      } else if (drawElement instanceof VariablesIndicator) {
        // Always opens something: the editor when the element is workable, the read-only view when
        // it is not.
        handleVariablesIndicatorDoubleClick(technicalWorkflowEdit, (VariablesIndicator) drawElement, canWorkOnDrawElement);
      } else if (drawElement instanceof SchedulerIndicator) {
        handleSchedulerIndicatorDoubleClick((SchedulerIndicator) drawElement, canWorkOnDrawElement);
      } else if (drawElement instanceof TechnicalWorkflowModule) {
        handleTechnicalWorkflowModuleDoubleClick(e, technicalWorkflowEdit, (TechnicalWorkflowModule) drawElement, canWorkOnDrawElement);
      } else if (drawElement instanceof TestModePointDrawElement) {
        // Test point results are shown whatever the workability.
        new ShowTestResultsAction(technicalWorkflowEdit, (TestModePointDrawElement) drawElement).actionPerformed(null);
      } else if (drawElement instanceof WorkflowLink) {
        // Workflow links and link changes ignore workability, because they only open other
        // diagrams or compare views.
        handleWorkflowLinkDoubleClick(e, drawSurface, (WorkflowLink) drawElement);
      } else if (drawElement instanceof LinkChangesElement) {
        handleLinkChangesElementDoubleClick(e, drawSurface, (LinkChangesElement) drawElement);
      } else if (drawElement instanceof ElementLabel) { // has to stand before
        // AnchoredDrawElement!
        if (canWorkOnDrawElement) {
          new GeneralModulePropertiesEditAction(drawSurface, ((ElementLabel) drawElement).getParent()).actionPerformed(null);
        }
      } else if (drawElement instanceof PartnerManagementChild) {
        if (canWorkOnDrawElement) {
          new EditPartnerManagementConfigurationAction(technicalWorkflowEdit, (PartnerManagementChild) drawElement).actionPerformed(null);
        }
      } else if (ForEach.isInboundChild(drawElement)) {
        if (canWorkOnDrawElement) {
          new EditForEachConfigurationAction(technicalWorkflowEdit, (ForEachChild) drawElement).actionPerformed(null);
        }
      } else if (If.isInboundChild(drawElement)) {
        if (canWorkOnDrawElement) {
          new EditIfConfigurationAction(technicalWorkflowEdit, (IfChild) drawElement).actionPerformed(null);
        }
      } else if (While.isInboundChild(drawElement)) {
        if (canWorkOnDrawElement) {
          new EditWhileConfigurationAction(technicalWorkflowEdit, (WhileChild) drawElement).actionPerformed(null);
        }
      } else if (RepeatUntil.isInboundChild(drawElement)) {
        if (canWorkOnDrawElement) {
          new EditRepeatUntilConfigurationAction(technicalWorkflowEdit, (RepeatUntilChild) drawElement).actionPerformed(null);
        }
      } else if (Switch.isInboundChild(drawElement)) {
        if (canWorkOnDrawElement) {
          new EditSwitchConfigurationAction(technicalWorkflowEdit, (SwitchChild) drawElement).actionPerformed(null);
        }
      } else if (Flow.isOutboundChild(drawElement)) {
        if (canWorkOnDrawElement && !technicalWorkflowEdit.isELMode()) {
          new EditFlowConfigurationAction(technicalWorkflowEdit, (FlowChild) drawElement).actionPerformed(null);
        }
      } else if (Scope.isFaultHandlerChild(drawElement)) {
        if (canWorkOnDrawElement) {
          new EditScopeConfigurationAction(technicalWorkflowEdit, (ScopeHandlerChild) drawElement).actionPerformed(null);
        }
      } else if (Scope.isInboundChild(drawElement)) {
        if (canWorkOnDrawElement) {
          new EditScopeConfigurationAction(technicalWorkflowEdit, (ELChild) drawElement).actionPerformed(null);
        }
      } else if (Scope.isOnAlarmHandlerChild(drawElement)) {
        if (canWorkOnDrawElement) {
          new EditScopeConfigurationAction(technicalWorkflowEdit, (ScopeHandlerChild) drawElement).actionPerformed(null);
        }
      } else if (TransactionScope.isInboundChild(drawElement)) {
        if (canWorkOnDrawElement) {
          new TransactionScopeConfigurationEditAction(technicalWorkflowEdit, (TransactionScopeChild) drawElement).actionPerformed(null);
        }
      } else if (TransactionScope.isRollbackHandlerChild(drawElement)) {
        // no action for rollback handler children
      } else if (!(drawElement instanceof AnchoredDrawElement) && !(drawElement instanceof Procezz) ) {
        if (canWorkOnDrawElement) {
          new GeneralModulePropertiesEditAction(drawSurface, drawElement).actionPerformed(null);
        }
      }
    }
  }

  /**
   * Runs only when the module has additional settings in the current EL or non-EL mode and the
   * user can access it. The plugin checks are separate ifs rather than a chain, so each matching
   * check opens its editor.
   */
  private static void handleAdditionSettingsIndicatorDoubleClick(DrawPanel technicalWorkflowEdit, AdditionalSettingsIndicator additionalSettingsIndicator) {
    TechnicalWorkflowModule technicalWorkflowModule = additionalSettingsIndicator.getParent();
    TechnicalWorkflowDrawElementValue drawElementValue = (TechnicalWorkflowDrawElementValue) technicalWorkflowModule.getDrawElementValue();
    ModuleData moduleData = drawElementValue.getModuleData();

    if (AdditionalSettingsIndicatorRenderer.isModuleWithAdditionalSettings(moduleData, technicalWorkflowEdit.isELMode()) && moduleData.isAccessibleByUser()) {
      if (moduleData.isPlugin("Reply")) {
        new IBISReplySettingsEditAction(technicalWorkflowEdit, technicalWorkflowModule).actionPerformed(null);
      }
      if (moduleData.isPlugin("Compensate Scope")) {
        new IBISCompensateScopeSettingsEditAction(technicalWorkflowEdit, technicalWorkflowModule).actionPerformed(null);
      }
      if (moduleData.isPlugin("Validate")) {
        new IBISValidateSettingsEditAction(technicalWorkflowEdit, technicalWorkflowModule).actionPerformed(null);
      }
      if (moduleData.isPlugin("Wait")) {
        new IBISWaitSettingsEditAction(technicalWorkflowEdit, technicalWorkflowModule).actionPerformed(null);
      }
      if (moduleData.isPlugin("Throw")) {
        new IBISThrowSettingsEditAction(technicalWorkflowEdit, technicalWorkflowModule).actionPerformed(null);
      }
      if (moduleData.isPlugin("Rethrow")) {
        new IBISRethrowSettingsEditAction(technicalWorkflowEdit, technicalWorkflowModule).actionPerformed(null);
      }
      if (moduleData.isPlugin("Web Services Connector", "Receive", "OnMessage", "Invoke")) {
        new WebServiceSettingsEditAction(technicalWorkflowEdit, technicalWorkflowModule, moduleData).actionPerformed(null);
      }
    }
  }

  /**
   * Ctrl alone edits the module inside the workflow, Ctrl+Shift shows it in the server tree, and a
   * plain double-click opens the settings dialog, or a read-only view when not workable. The two
   * Ctrl variants do not check workability; each action runs only if its canPerform allows it.
   */
  private static void handleTechnicalWorkflowModuleDoubleClick(MouseEvent e, DrawPanel technicalWorkflowEdit, TechnicalWorkflowModule technicalWorkflowModule, boolean canWorkOnModule) {
    TechnicalWorkflowDrawElementValue drawElementValue = (TechnicalWorkflowDrawElementValue) technicalWorkflowModule.getDrawElementValue();
    final ModuleData moduleData = drawElementValue.getModuleData();
    if (e.isControlDown() && !e.isShiftDown()) {
      EditModuleInTechnicalWorkflowAction action = new EditModuleInTechnicalWorkflowAction(technicalWorkflowEdit, technicalWorkflowModule);
      if (action.canPerform()) {
        action.actionPerformed(null);
      }
    } else if (e.isControlDown() && e.isShiftDown()) {
      ShowModuleInServerTreeAction action = new ShowModuleInServerTreeAction(technicalWorkflowModule);
      if (action.canPerform()) {
        action.actionPerformed(null);
      }
    } else if (canWorkOnModule) {
      openEditModuleSettingsDialog(moduleData, "");
    } else {
      ShowTechnicalModuleSettingsAction action = new ShowTechnicalModuleSettingsAction(false) {
        @Override
        public ModuleData getSelectedModuleData() {
          return moduleData;
        }
      };
      if (action.canPerform()) {
        action.actionPerformed(null);
      }
    }
  }

  /**
   * Looks up the module in the local tree by name, then in the server tree by data.
   * panelToNavigate goes to the action's constructor, and the double-click handler passes an empty
   * string.
   */
  public static void openEditModuleSettingsDialog(ModuleData moduleData, String panelToNavigate) {
    ModuleTreeNode moduleTreeNode = BasePanel.getModuleEditorPanel().getLocalModuleTree().getModuleTreeNode(moduleData.getModuleName(), null);
    if (moduleTreeNode == null) {
      moduleTreeNode = BasePanel.getModuleEditorPanel().getServerModuleTree().getModuleTreeNode(moduleData);
    }
    final ModuleTreeNode moduleTreeNodeToUse = moduleTreeNode;
    EditTechnicalModuleSettingsAction action = new EditTechnicalModuleSettingsAction(panelToNavigate) {
      @Override
      public ModuleTreeNode getSelectedModuleTreeNode() {
        return moduleTreeNodeToUse;
      }
    };
    if (action.canPerform()) {
      action.actionPerformed(null);
    }
  }

  /**
   * Opens the editor when workable, otherwise the read-only scheduler view.
   */
  private void handleSchedulerIndicatorDoubleClick(SchedulerIndicator schedulerIndicator, boolean canWorkOnModule) {
    TechnicalWorkflowModule technicalWorkflowModule = schedulerIndicator.getParent();

    if (canWorkOnModule) {
      new EditModuleSchedulerAction(technicalWorkflowModule).actionPerformed(null);
    } else {
      new ShowModuleSchedulerAction(technicalWorkflowModule).actionPerformed(null);
    }

  }


  /**
   * Same editor choice as the variables popup, except that the edit variant always gets the frame
   * field.
   */
  private void handleVariablesIndicatorDoubleClick(DrawPanel technicalWorkflowEdit, VariablesIndicator variablesIndicator, boolean canWorkOnModule) {
    TechnicalWorkflowModule technicalWorkflowModule = variablesIndicator.getParent();
    TechnicalWorkflowDrawElementValue drawElementValue = (TechnicalWorkflowDrawElementValue) technicalWorkflowModule.getDrawElementValue();
    I_Workflow wf = technicalWorkflowEdit.getCurrentWorkflowTreeNode().getWorkflow();
    if (wf.isNewDataAssignmentsInUse()) {
      if (canWorkOnModule) {
        new EditModuleDataAssignmentsAction(technicalWorkflowEdit, technicalWorkflowModule, drawElementValue, frame).actionPerformed(null);
      } else {
        new ShowModuleDataAssignmentsAction(technicalWorkflowEdit, technicalWorkflowModule, drawElementValue).actionPerformed(null);
      }
    } else {
      if (canWorkOnModule) {
        new EditModulePropertyMappingAction(technicalWorkflowEdit, technicalWorkflowModule).actionPerformed(null);
      } else {
        new ShowModulePropertyMappingAction(technicalWorkflowEdit, technicalWorkflowModule).actionPerformed(null);
      }
    }
  }

  /**
   * Collects every editor that applies to the line, the same set as the popup but without the rule
   * shortcuts. The list, which may be empty, is passed to
   * TWFTestModeContextMenuTool.performActionOrShowPopup.
   */
  private static void handleConnectionLineDoubleClick(MouseEvent e, DrawPanel technicalWorkflowEdit, ConnectionLine connectionLine) {
    DrawElement source = connectionLine.getSource();
    DrawElement target = connectionLine.getTarget();
    ArrayList<AbstractToolsetAction> doubleClickActions = new ArrayList<AbstractToolsetAction>();

    if (Scope.isFaultHandlerChild(source) || Scope.isOnAlarmHandlerChild(source)) {
      doubleClickActions.add(new EditScopeConfigurationAction(technicalWorkflowEdit, connectionLine));
    }
    if (Switch.isInboundChild(source)) {
      doubleClickActions.add(new EditSwitchConfigurationAction(technicalWorkflowEdit, connectionLine));
    }
    if (If.isInboundChild(source)) {
      doubleClickActions.add(new EditIfConfigurationAction(technicalWorkflowEdit, connectionLine));
    }
    if (While.isInboundChild(source)) {
      doubleClickActions.add(new EditWhileConfigurationAction(technicalWorkflowEdit, connectionLine));
    }
    if (RepeatUntil.isInboundChild(source)) {
      doubleClickActions.add(new EditRepeatUntilConfigurationAction(technicalWorkflowEdit, connectionLine));
    }
    if (ForEach.isInboundChild(source)) {
      doubleClickActions.add(new EditForEachConfigurationAction(technicalWorkflowEdit, connectionLine));
    }
    if (Flow.isOutboundChild(target) && !technicalWorkflowEdit.isELMode()) {
      doubleClickActions.add(new EditFlowConfigurationAction(technicalWorkflowEdit, connectionLine));
    }

    if (source instanceof TechnicalWorkflowModule) {
      TechnicalWorkflowDrawElementValue sourceValue = (TechnicalWorkflowDrawElementValue) source.getDrawElementValue();
      ModuleData sourceModuleData = sourceValue.getModuleData();
      if (sourceModuleData.isPlugin("Demultiplexer")) {
        doubleClickActions.add(new EditDeMuxConfigurationAction(technicalWorkflowEdit, connectionLine));
      }
      if (sourceModuleData.isPlugin("Splitter")) {
        doubleClickActions.add(new EditSplitterConfigurationAction(technicalWorkflowEdit, connectionLine));
      }

    }
    if (target instanceof TechnicalWorkflowModule) {
      TechnicalWorkflowDrawElementValue targetValue = (TechnicalWorkflowDrawElementValue) target.getDrawElementValue();
      ModuleData targetModuleData = targetValue.getModuleData();
      if (targetModuleData.isPlugin("Multiplexer")) {
        doubleClickActions.add(new EditMuxConfigurationAction(technicalWorkflowEdit, connectionLine));
      }
    }
    TWFTestModeContextMenuTool.performActionOrShowPopup(e, doubleClickActions);
  }

  /**
   * With exactly one link the other workflow opens directly, edited with Ctrl and shown without
   * it, and no direction is given. With several links a popup is built through addWorkflowLinkMenu
   * using the same Ctrl rule. With no links nothing happens.
   */
  public static void handleWorkflowLinkDoubleClick(MouseEvent e, DrawSurface drawSurface, WorkflowLink workflowLink) {
    DrawElement workflowLinkParent = workflowLink.getParent();

    TechnicalWorkflowDrawElementValue workflowLinkParentDrawElementValue = (TechnicalWorkflowDrawElementValue) workflowLinkParent.getDrawElementValue();
    if (workflowLinkParentDrawElementValue != null) {
      if (workflowLinkParentDrawElementValue.getLinkDataContainer().hasLinkDatas()) {
        ArrayList<LinkData> linkDataList = workflowLinkParentDrawElementValue.getLinkDataContainer().getLinkDatas();
        if (linkDataList.size() == 1) {
          String currentWorkflowTag = drawSurface.getCurrentWorkflowIdentifier().getWorkflowTag();
          LinkData linkData = linkDataList.get(0);
          if (e.isControlDown()) {
            new EditAnotherWorkflowAction(linkData, currentWorkflowTag, null).actionPerformed(null);
          } else {
            new ShowAnotherWorkflowAction(linkData, currentWorkflowTag, null).actionPerformed(null);
          }
        } else if (linkDataList.size() > 1) {
          final ISPopupMenu thePopup = new ISPopupMenu();
          addWorkflowLinkMenu(thePopup, drawSurface, workflowLink, !e.isControlDown());
          thePopup.show(e);
        }
      }
    }
  }

  /**
   * Always shows the popup built by addLinkChangesElementMenu, even when that method added no
   * entries.
   */
  public static void handleLinkChangesElementDoubleClick(MouseEvent e, DrawSurface drawSurface, LinkChangesElement linkChangesElement) {
    final ISPopupMenu thePopup = new ISPopupMenu();
    addLinkChangesElementMenu(thePopup, drawSurface, linkChangesElement);
    thePopup.show(e);
  }
}
