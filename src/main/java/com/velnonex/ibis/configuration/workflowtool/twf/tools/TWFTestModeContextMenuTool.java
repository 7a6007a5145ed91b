/*
 * Builds the right-click popup menus and handles double clicks for elements of a technical
 * workflow diagram shown in test mode. handlePopupTrigger and handleDoubleClick dispatch on the
 * clicked element's type. They pass it to add*Menu helpers, which fill one ISPopupMenu that is
 * then shown, or to handle* helpers, which run one action directly. Neither handler does anything
 * unless the surface is a DrawPanelTest. Keyboard shortcuts for starting a test without a file and
 * for renaming a module are bound per surface, and the rename action is cached in a field shared
 * by the shortcut and the menu entry. Several helpers are public or package static so other tools
 * can reuse them, and this class in turn reuses static helpers of TWFEditModeContextMenuTool.
 */
package com.velnonex.ibis.configuration.workflowtool.twf.tools;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.configuration.module.ModuleData;
import com.velnonex.ibis.configuration.module.ModuleTreeNode;
import com.velnonex.ibis.configuration.module.actions.ShowTechnicalModuleSettingsAction;
import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.ui.ISMenu;
import com.velnonex.ibis.configuration.ui.ISPopupMenu;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.ImageServer;
import com.velnonex.ibis.configuration.utils.WorkSpace;
import com.velnonex.ibis.configuration.utils.clipboard.TestResultsClipboard;
import com.velnonex.ibis.configuration.utils.options.WorkbenchDiagramDesignerOptions;
import com.velnonex.ibis.configuration.workflowtool.ServerWorkflows;
import com.velnonex.ibis.configuration.workflowtool.actions.GeneralModulePropertiesViewAction;
import com.velnonex.ibis.configuration.workflowtool.actions.ShowAnotherWorkflowAction;
import com.velnonex.ibis.configuration.workflowtool.bpd.tools.BPDContextMenuViewTool;
import com.velnonex.ibis.configuration.workflowtool.designer.AbstractContextMenuTool;
import com.velnonex.ibis.configuration.workflowtool.designer.AnchoredChildren;
import com.velnonex.ibis.configuration.workflowtool.designer.AnchoredDrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawSurface;
import com.velnonex.ibis.configuration.workflowtool.designer.SelectionModel;
import com.velnonex.ibis.configuration.workflowtool.designer.baseshapes.RectangularDrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.generalshapes.ConnectionLine;
import com.velnonex.ibis.configuration.workflowtool.designer.generalshapes.ConnectionLineLabel;
import com.velnonex.ibis.configuration.workflowtool.designer.generalshapes.ElementLabel;
import com.velnonex.ibis.configuration.workflowtool.designer.generalshapes.Frames;
import com.velnonex.ibis.configuration.workflowtool.diff.actions.GraphicalDiagramsCompareAction;
import com.velnonex.ibis.configuration.workflowtool.el.actions.ShowFlowConfigurationAction;
import com.velnonex.ibis.configuration.workflowtool.el.actions.ShowForEachConfigurationAction;
import com.velnonex.ibis.configuration.workflowtool.el.actions.ShowIfConfigurationAction;
import com.velnonex.ibis.configuration.workflowtool.el.actions.ShowRepeatUntilConfigurationAction;
import com.velnonex.ibis.configuration.workflowtool.el.actions.ShowScopeConfigurationAction;
import com.velnonex.ibis.configuration.workflowtool.el.actions.ShowSwitchConfigurationAction;
import com.velnonex.ibis.configuration.workflowtool.el.actions.ShowWhileConfigurationAction;
import com.velnonex.ibis.configuration.workflowtool.el.shapes.ELChild;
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
import com.velnonex.ibis.configuration.workflowtool.el.shapes.ScopeChild;
import com.velnonex.ibis.configuration.workflowtool.el.shapes.ScopeHandlerChild;
import com.velnonex.ibis.configuration.workflowtool.el.shapes.ScopeTransition;
import com.velnonex.ibis.configuration.workflowtool.el.shapes.Switch;
import com.velnonex.ibis.configuration.workflowtool.el.shapes.SwitchChild;
import com.velnonex.ibis.configuration.workflowtool.el.shapes.While;
import com.velnonex.ibis.configuration.workflowtool.el.shapes.WhileChild;
import com.velnonex.ibis.configuration.workflowtool.links.actions.ShowLinkChangeInformationsAction;
import com.velnonex.ibis.configuration.workflowtool.links.shapes.LinkChangesElement;
import com.velnonex.ibis.configuration.workflowtool.links.shapes.WorkflowLink;
import com.velnonex.ibis.configuration.workflowtool.twf.DrawPanelTechnicalWorkflowTestBase;
import com.velnonex.ibis.configuration.workflowtool.twf.DrawPanelTest;
import com.velnonex.ibis.configuration.workflowtool.twf.TechnicalWorkflowDrawElementValue;
import com.velnonex.ibis.configuration.workflowtool.twf.actions.ActivateOrDeactivateModuleAction;
import com.velnonex.ibis.configuration.workflowtool.twf.actions.AddBreakPointAction;
import com.velnonex.ibis.configuration.workflowtool.twf.actions.AddStartPointAction;
import com.velnonex.ibis.configuration.workflowtool.twf.actions.CopyTestResultToClipboardAction;
import com.velnonex.ibis.configuration.workflowtool.twf.actions.EditModuleInTechnicalWorkflowAction;
import com.velnonex.ibis.configuration.workflowtool.twf.actions.ModuleAsProcessStarterAction;
import com.velnonex.ibis.configuration.workflowtool.twf.actions.RemoveTestModePointAction;
import com.velnonex.ibis.configuration.workflowtool.twf.actions.ResetTestModeAction;
import com.velnonex.ibis.configuration.workflowtool.twf.actions.ResumeWorkflowTestAction;
import com.velnonex.ibis.configuration.workflowtool.twf.actions.SetBreakPointConditionsAction;
import com.velnonex.ibis.configuration.workflowtool.twf.actions.SetFollowWorkflowConnectorsPropertyAction;
import com.velnonex.ibis.configuration.workflowtool.twf.actions.SetTestpointWaitIntervalAction;
import com.velnonex.ibis.configuration.workflowtool.twf.actions.ShowDeMuxConfigurationAction;
import com.velnonex.ibis.configuration.workflowtool.twf.actions.ShowErrorMessageAction;
import com.velnonex.ibis.configuration.workflowtool.twf.actions.ShowModuleDataAssignmentsAction;
import com.velnonex.ibis.configuration.workflowtool.twf.actions.ShowModuleInServerTreeAction;
import com.velnonex.ibis.configuration.workflowtool.twf.actions.ShowModuleMetadataAction;
import com.velnonex.ibis.configuration.workflowtool.twf.actions.ShowModulePropertyMappingAction;
import com.velnonex.ibis.configuration.workflowtool.twf.actions.ShowModuleSchedulerAction;
import com.velnonex.ibis.configuration.workflowtool.twf.actions.ShowMuxConfigurationAction;
import com.velnonex.ibis.configuration.workflowtool.twf.actions.ShowPartnerManagementConfigurationAction;
import com.velnonex.ibis.configuration.workflowtool.twf.actions.ShowSplitterConfigurationAction;
import com.velnonex.ibis.configuration.workflowtool.twf.actions.ShowTestResultsAction;
import com.velnonex.ibis.configuration.workflowtool.twf.actions.StartWorkflowTestWithClipboardAction;
import com.velnonex.ibis.configuration.workflowtool.twf.actions.StartWorkflowTestWithFileAction;
import com.velnonex.ibis.configuration.workflowtool.twf.actions.StartWorkflowTestWithRepositoryFileAction;
import com.velnonex.ibis.configuration.workflowtool.twf.actions.StartWorkflowTestWithoutFileAction;
import com.velnonex.ibis.configuration.workflowtool.twf.actions.TransactionScopeConfigurationViewAction;
import com.velnonex.ibis.configuration.workflowtool.twf.actions.WatchModeActivateAction;
import com.velnonex.ibis.configuration.workflowtool.twf.actions.WatchModeDeactivateAction;
import com.velnonex.ibis.configuration.workflowtool.twf.shapes.AdditionalSettingsIndicator;
import com.velnonex.ibis.configuration.workflowtool.twf.shapes.ErrorTransition;
import com.velnonex.ibis.configuration.workflowtool.twf.shapes.ModuleTransition;
import com.velnonex.ibis.configuration.workflowtool.twf.shapes.PartnerManagementChild;
import com.velnonex.ibis.configuration.workflowtool.twf.shapes.SchedulerIndicator;
import com.velnonex.ibis.configuration.workflowtool.twf.shapes.StandbyTransition;
import com.velnonex.ibis.configuration.workflowtool.twf.shapes.TechnicalWorkflowModule;
import com.velnonex.ibis.configuration.workflowtool.twf.shapes.TestModePointDrawElement;
import com.velnonex.ibis.configuration.workflowtool.twf.shapes.TransactionScope;
import com.velnonex.ibis.configuration.workflowtool.twf.shapes.TransactionScopeChild;
import com.velnonex.ibis.configuration.workflowtool.twf.shapes.TransactionScopeHandlerChild;
import com.velnonex.ibis.configuration.workflowtool.twf.shapes.VariablesIndicator;
import com.velnonex.ibis.configuration.workflowtool.utils.ModuleBlockedDetector;
import com.velnonex.ibis.plugins.compensatescope.IBISCompensateScopeSettingsViewAction;
import com.velnonex.ibis.plugins.reply.IBISReplySettingsViewAction;
import com.velnonex.ibis.plugins.rethrower.IBISRethrowSettingsViewAction;
import com.velnonex.ibis.plugins.thrower.IBISThrowSettingsViewAction;
import com.velnonex.ibis.plugins.validate.IBISValidateSettingsViewAction;
import com.velnonex.ibis.plugins.wait.IBISWaitSettingsViewAction;
import com.velnonex.ibis.plugins.webservice.workflow.WebServiceSettingsViewAction;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.ServerConfiguration;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.property.type.IBISProperty;
import com.velnonex.ibis.utils.property.type.MapProperty;
import com.velnonex.ibis.utils.workflow.I_Workflow;
import com.velnonex.ibis.utils.workflow.WorkflowUID;

import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.ButtonGroup;
import javax.swing.JMenuItem;

/**
 * Context menu and double click handling for a TWF diagram in test mode.
 */

public class TWFTestModeContextMenuTool extends AbstractContextMenuTool
{
    /**
     * Class-wide logger; every debug message below is built only after isDebugEnabled() is
     * checked, so the string concatenation costs nothing when debugging is off.
     */
    private static final IBISTracer Tracer = IBISTracer.getTracer(TWFTestModeContextMenuTool.class);

    /**
     * Binding name for the start-test hotkey; registration and unregistration must use the same
     * name and keystroke pair, or the old binding stays on the surface.
     */
    private static final String START_TEST_WITHOUT_FILE_KEY = "START_TEST_WITHOUT_FILE";

    /**
     * Binding name for the rename shortcut, paired with the rename action's accelerator key in
     * both register and unregister.
     */
    private static final String RENAME_MODULE_FILE_KEY = "RENAME_MODULE";

    /**
     * The four wait intervals offered as radio items by addTestpointWaitInterval. An item is
     * selected only when the current interval equals its value exactly, so a stored interval such
     * as 250 leaves all four unselected.
     */
    private static final int TEST_POINT_INTERVAL_VERY_FAST = 20;
    private static final int TEST_POINT_INTERVAL_FAST = 100;
    private static final int TEST_POINT_INTERVAL_NORMAL = 500;
    private static final int TEST_POINT_INTERVAL_SLOW = 1000;
    
    /**
     * Created lazily by getRenameModuleAction with the first surface passed to it and reused
     * afterwards, both as the key binding and as the popup entry added in head versions.
     */
    private RenameModuleInsideTechnicalWorkflowAction renameModuleAction;

    /**
     * The base class registers its shortcuts first, then the two test-mode shortcuts are added;
     * each of them is bound only when the surface is a DrawPanelTechnicalWorkflowTestBase.
     */
    @Override
	public void registerKeyShortCuts(DrawSurface drawSurface) 
    {
		super.registerKeyShortCuts(drawSurface);

		registerStartTestWithoutFileShortcut(drawSurface);
		registerRenameModuleShortcut(drawSurface);
	} //registerKeyShortCuts   

    /**
     * Mirrors registerKeyShortCuts in the same order. The rename unregistration runs for any
     * surface type and needs the action's accelerator, so it can create the cached action even if
     * it was never registered.
     */
    @Override
	public void unRegisterKeyShortCuts(DrawSurface drawPanel) 
    {
		super.unRegisterKeyShortCuts(drawPanel);

		unRegisterStartTestWithoutFileShortcut(drawPanel);
		unRegisterRenameModuleShortcut(drawPanel);
	} //unRegisterKeyShortCuts
    
	/**
	 * Surfaces that are not technical workflow test panels get no start-test hotkey; the method
	 * returns without changing anything.
	 */
	private void registerStartTestWithoutFileShortcut(DrawSurface drawSurface)
	{
		if (!(drawSurface instanceof DrawPanelTechnicalWorkflowTestBase))
		{
			return;
		} //if
		
		DrawPanelTechnicalWorkflowTestBase testPanel = (DrawPanelTechnicalWorkflowTestBase) drawSurface;
		// The keystroke is taken from StartWorkflowTestWithoutFileAction so the hotkey and the
		// menu entry of that action share one key. The bound action receives the concrete test
		// panel.
		registerKeyShortcut(drawSurface, new StartWorkflowTestWithoutFileHotKeyAction(testPanel), StartWorkflowTestWithoutFileAction.KEY_STROKE, START_TEST_WITHOUT_FILE_KEY);
	} //registerStartTestWithoutFileShortcut

    /**
     * No type check here: unregistering simply removes whatever is bound under this keystroke and
     * name, even if nothing was registered.
     */
    private void unRegisterStartTestWithoutFileShortcut(DrawSurface drawSurface)
	{
		unRegisterKeyShortCut(drawSurface, StartWorkflowTestWithoutFileAction.KEY_STROKE, START_TEST_WITHOUT_FILE_KEY);
	} //unRegisterStartTestWithoutFileShortcut

	/**
	 * The accelerator comes from the action itself, so changing the action's key changes the
	 * shortcut without touching this class.
	 */
	private void registerRenameModuleShortcut(DrawSurface drawSurface)
	{
		if (drawSurface instanceof DrawPanelTechnicalWorkflowTestBase)
		{
			RenameModuleInsideTechnicalWorkflowAction action = getRenameModuleAction(drawSurface);
			registerKeyShortcut(drawSurface, action, action.getAcceleratorKey(), RENAME_MODULE_FILE_KEY);
		}
	} //registerRenameModuleShortcut

	/**
	 * Calls getRenameModuleAction only to learn the accelerator key. That call can instantiate the
	 * cached action for this surface.
	 */
	private void unRegisterRenameModuleShortcut(DrawSurface drawSurface)
	{
		RenameModuleInsideTechnicalWorkflowAction action = getRenameModuleAction(drawSurface);
		unRegisterKeyShortCut(drawSurface, action.getAcceleratorKey(), RENAME_MODULE_FILE_KEY);
	} //unRegisterRenameModuleShortcut
	
    /**
     * Lazy getter for the shared rename action. The drawSurface argument is used only on the first
     * call; later calls return the instance built then, whatever surface they pass.
     */
    private RenameModuleInsideTechnicalWorkflowAction getRenameModuleAction(DrawSurface drawSurface)
	{
		if (renameModuleAction == null)
		{
			renameModuleAction = new RenameModuleInsideTechnicalWorkflowAction(drawSurface);
		} //if
		
		return renameModuleAction;
	} //getRenameModuleAction
    
    /**
     * Unlike the rename action, a new activate/deactivate action is built every time a module menu
     * is assembled.
     */
    private AbstractToolsetAction getActivateDeactivateAction(DrawSurface drawsurface)
    {
    	return new ActivateOrDeactivateModuleAction(drawsurface);
    } //getActivateDeactivateAction

	/**
	 * Entry point for a popup request. It checks the surface, walks an if/else chain on the
	 * element type to fill a fresh ISPopupMenu, and then shows that menu at the event.
	 */
	@Override
    protected void handlePopupTrigger(MouseEvent event, DrawSurface drawSurface, DrawElement drawElement)
    {
        if (Tracer.isDebugEnabled())
        {
            Tracer.debug("handlePopupTrigger(" + event + "): consumed=" + event.isConsumed() + ", isPopupTrigger=" + event.isPopupTrigger());
            Tracer.debug("handlePopupTrigger(" + drawSurface + ")");
            Tracer.debug("handlePopupTrigger(" + drawElement + ")");
        } //if

        // Only DrawPanelTest surfaces get a test-mode popup; any other surface returns with only a
        // debug message.
        if (!(drawSurface instanceof DrawPanelTest))
        {
            if (Tracer.isDebugEnabled())
            {
                Tracer.debug("handlePopupTrigger(): Invalid draw surface!");
            } //if
            return;
        } //if

        if (Tracer.isDebugEnabled())
        {
            Tracer.debug("handlePopupTrigger(): draw surface is in watch mode=" + ((DrawPanelTest) drawSurface).isWatchModeActive());
        } //if

        try
        {
        	DrawPanelTest technicalWorkflowTest = (DrawPanelTest) drawSurface;
            // A new menu is built for every trigger, so no entries carry over from an earlier
            // popup.
            final ISPopupMenu thePopup = new ISPopupMenu();

            // The chain takes the first matching branch, so specific types must come before the
            // general ones. The four transition kinds reuse the connection line menu, and the
            // broad AnchoredDrawElement/Procezz and Frames cases sit near the end. A new element
            // type has to be placed before any branch that would also match it.
            if ( (drawElement instanceof ModuleTransition) ||
            	 (drawElement instanceof ErrorTransition) ||
            	 (drawElement instanceof StandbyTransition) ||
            	 (drawElement instanceof ScopeTransition) )
            {
            	addConnectionLineMenu(thePopup, technicalWorkflowTest,(ConnectionLine) drawElement); //add same popup menu as for connection line elements
            }
            else if (drawElement instanceof ConnectionLineLabel)
            {
            	// A click on a line's label is redirected to the line that owns it, so labels and
            	// lines offer the same entries.
            	addConnectionLineMenu(thePopup, technicalWorkflowTest, (ConnectionLine) ((ConnectionLineLabel) drawElement).getParent()); //add same popup menu as for connection line elements
            }
            else if (drawElement instanceof WorkflowLink)
            {
            	// Workflow links reuse the edit-mode tool's menu builder; the last argument is
            	// true unless Ctrl is held during the click.
            	TWFEditModeContextMenuTool.addWorkflowLinkMenu(thePopup, technicalWorkflowTest, (WorkflowLink) drawElement, !event.isControlDown());
            }
            else if (drawElement instanceof LinkChangesElement)
            {
            	addLinkChangesElementMenu(thePopup, (LinkChangesElement) drawElement);
            }
            else if (drawElement instanceof ElementLabel)
            {
            	addElementLabelPopup(thePopup, technicalWorkflowTest, (ElementLabel) drawElement);
            }
            else if (drawElement instanceof TestModePointDrawElement)
            {
            	addTestModePointMenu(thePopup, technicalWorkflowTest, (TestModePointDrawElement)drawElement);
            }
            else if (drawElement instanceof PartnerManagementChild) 
            {
            	addPartnerManagementMenu(thePopup, technicalWorkflowTest, (PartnerManagementChild) drawElement);
            }
            else if (drawElement instanceof ELChild) 
            {
            	addELChildsMenu(thePopup, technicalWorkflowTest, (ELChild<?>) drawElement);
            }
            else if (drawElement instanceof ScopeHandlerChild)
            {
            	addScopeHandlerChildsMenu(thePopup, technicalWorkflowTest, (ScopeHandlerChild) drawElement);
            }
            else if (drawElement instanceof VariablesIndicator)
            {
            	addVariablesMenu(thePopup, technicalWorkflowTest, (VariablesIndicator) drawElement);
            }
            else if (drawElement instanceof AdditionalSettingsIndicator)
            {
            	addAdditionalSettingsMenu(thePopup, technicalWorkflowTest, (AdditionalSettingsIndicator) drawElement);
            }
            else if (drawElement instanceof TechnicalWorkflowModule)
            {
            	addTechnicalWorkflowModuleMenu(thePopup, technicalWorkflowTest, drawElement);
            }
            else if (drawElement instanceof TransactionScopeChild) 
            {
            	// Only children of a transaction scope reach this branch; the handler child in the
            	// next branch deliberately adds nothing, so the popup is shown empty.
            	addTransactionScopeChildMenu(thePopup, technicalWorkflowTest, (TransactionScopeChild) drawElement);
            }
            else if (drawElement instanceof TransactionScopeHandlerChild) 
            {
    			// no context menu for TransactionScopeHandler
            }
            
            else if (drawElement == null || drawElement instanceof AnchoredDrawElement || drawElement instanceof Procezz)
            {
            	// A null element, any anchored element and a process all get the diagram-wide menu
            	// with no element-specific entries.
            	addGeneralMenu(thePopup, technicalWorkflowTest);
            }
            else if (drawElement instanceof Frames)
            {
            	// Frames get the diagram-wide menu, then a separator and a properties entry for
            	// the frame itself.
            	addGeneralMenu(thePopup, technicalWorkflowTest);
            	thePopup.addSeparator();
            	addGeneralElementMenu(thePopup, technicalWorkflowTest, drawElement);
            }
            else
            {
            	// Any other element gets the follow-connectors and wait-interval submenus plus a
            	// properties entry.
            	addFollowWorkflowConnectorsAndTestPointWaitInterval(thePopup);
            	addGeneralElementMenu(thePopup, technicalWorkflowTest, drawElement);
            } //if

            if (Tracer.isDebugEnabled())
            {
                Tracer.debug("handlePopupTrigger(): show popup menu at " + event.getPoint());
                Tracer.debug("handlePopupTrigger(): popup menu has " + thePopup.getComponentCount() + " entries");
            } //if

			// The menu is shown however many entries it ended up with, including none.
			thePopup.show(event);
        }
        catch (Throwable t)
        {
            // Any Throwable thrown while building or showing the menu is logged and swallowed, so
            // a failing entry results in no popup instead of an exception leaving the mouse
            // handler.
            Tracer.error("handlePopupTrigger()", t);
        } //try
    } //handlePopupTrigger()

	/**
	 * Adds one submenu per recorded link change. It returns without adding anything when the
	 * element has no parent or reports no link changes. This helper is also used for double
	 * clicks, where the result is shown as a popup.
	 */
	private void addLinkChangesElementMenu(ISPopupMenu thePopup, LinkChangesElement linkChangesElement)
	{
    	DrawElement linkChangesElementParent = linkChangesElement.getParent();
    	
    	if (linkChangesElementParent == null)
    	{
    		return;
    	}
    	
    	if (!linkChangesElement.hasLinkChanges())
    	{
    		return;
    	}
    	
    	// Each entry of the link-changes property is read as a map holding DiagramUID,
    	// DiagramVersion, ModuleId and Reason.
    	IBISProperty[] linkChanges = linkChangesElement.getLinkChangesProperty().getPropertyArray();
    	
    	if (linkChanges.length > 0)
    	{
			for (IBISProperty linkChangeProperty : linkChanges)
			{
				// Every entry is cast to MapProperty.
				MapProperty linkChangeMapProperty = (MapProperty) linkChangeProperty;
				
				String diagramUID = linkChangeMapProperty.getStringPropertyValue("DiagramUID", null);
				String diagramVersion = linkChangeMapProperty.getStringPropertyValue("DiagramVersion", null);
				// The previous version string is derived from the current one by the BPD tool's
				// helper; the comparison entry depends on it.
				String previousDiagramVersion = BPDContextMenuViewTool.getPreviousDiagramVersion(diagramVersion);
				String moduleId = linkChangeMapProperty.getStringPropertyValue("ModuleId", null);
				String reason = linkChangeMapProperty.getStringPropertyValue("Reason", null);
				
				// Both versions are requested from ServerWorkflows while the menu is being built,
				// two requests per link change.
				I_Workflow workflow = ServerWorkflows.getInstance().downloadWorkflowVersion(new WorkflowUID(diagramUID), diagramVersion);
				I_Workflow previousWorkflow = ServerWorkflows.getInstance().downloadWorkflowVersion(new WorkflowUID(diagramUID), previousDiagramVersion);
				
				// An entry whose current version could not be obtained is skipped entirely; a
				// missing previous version only disables the compare entry.
				if(workflow != null)
				{
					addDiagramCompareLinkChangeMenu(thePopup, linkChangeMapProperty, moduleId, reason, workflow, previousWorkflow);
				}
			}
    	}
	}

    /**
     * Public so other tools can build the same submenu. The title is the language string for the
     * given reason, or "???" when no reason is set. The submenu offers opening the workflow at the
     * given module id, a graphical comparison that is enabled only when a previous version exists,
     * and the raw change information.
     */
    public static void addDiagramCompareLinkChangeMenu(ISPopupMenu thePopup, MapProperty linkChangeMapProperty, String moduleId, String reason, I_Workflow workflow, I_Workflow previousWorkflow)
	{
    	ISMenu linkChangeMenu = new ISMenu((StringUtil.isSet(reason)) ? BasePanel.getLangString("LinkChanges.Reason." + reason) : "???");
		thePopup.add(linkChangeMenu);
		
		linkChangeMenu.addActionMenuItem(new ShowAnotherWorkflowAction(workflow, null, moduleId, null, true));
		linkChangeMenu.addActionMenuItem(new GraphicalDiagramsCompareAction(workflow, previousWorkflow), previousWorkflow != null);
		linkChangeMenu.addActionMenuItem(new ShowLinkChangeInformationsAction(linkChangeMapProperty));
	}

	/**
	 * A label opens the general properties of the element it belongs to, not of the label itself.
	 */
	private void addElementLabelPopup(ISPopupMenu thePopup, DrawPanelTechnicalWorkflowTestBase drawSurface, ElementLabel elementLabel)
	{
		if (elementLabel != null)
		{
			thePopup.addActionMenuItem(new GeneralModulePropertiesViewAction(drawSurface, elementLabel.getParent()));
		} //if
	} //addElementLabelPopup

	/**
	 * The null check keeps the properties entry off the menu when there is no element.
	 */
	private void addGeneralElementMenu(ISPopupMenu thePopup, DrawPanelTechnicalWorkflowTestBase drawSurface, DrawElement drawElement)
    {
		if (drawElement != null)
		{
			thePopup.addActionMenuItem(new GeneralModulePropertiesViewAction(drawSurface, drawElement));
		} //if
    } //addGeneralElementMenu
	
	/**
	 * Resolves the indicator to its owning module and that module's data, then delegates to the
	 * item builder shared with the module menu.
	 */
	private void addAdditionalSettingsMenu(ISPopupMenu thePopup, DrawPanelTechnicalWorkflowTestBase drawSurface, AdditionalSettingsIndicator additionalSettingsIndicator)
    {
		TechnicalWorkflowModule technicalWorkflowModule = additionalSettingsIndicator.getParent();
    	// The draw element value is cast to TechnicalWorkflowDrawElementValue; this and the other
    	// helpers assume technical workflow values throughout.
    	TechnicalWorkflowDrawElementValue drawElementValue = (TechnicalWorkflowDrawElementValue) technicalWorkflowModule.getDrawElementValue();
    	ModuleData moduleData = drawElementValue.getModuleData();
    	
    	addAdditionalSettingsMenuItem(thePopup, drawSurface, technicalWorkflowModule, moduleData);
    } //addAdditionalSettingsMenu
	
	/**
	 * Adds at most one settings entry: the first plugin name that matches wins, and modules of
	 * other plugin types get nothing. The entry is enabled only when the user may access the
	 * module. handleAdditionalSettingsIndicatorDoubleClick repeats this chain and has to be kept
	 * in step with it.
	 */
	private void addAdditionalSettingsMenuItem(ISPopupMenu thePopup, DrawPanelTechnicalWorkflowTestBase drawSurface, TechnicalWorkflowModule technicalWorkflowModule, ModuleData moduleData)
	{
		if ( moduleData.isPlugin("Reply") )
		{
			thePopup.addActionMenuItem(new IBISReplySettingsViewAction(drawSurface, technicalWorkflowModule, moduleData), moduleData.isAccessibleByUser());
		} //if
		else if ( moduleData.isPlugin("Compensate Scope") )
		{
			thePopup.addActionMenuItem(new IBISCompensateScopeSettingsViewAction(drawSurface, technicalWorkflowModule, moduleData), moduleData.isAccessibleByUser());
		} //if
		else if ( moduleData.isPlugin("Validate") )
		{
			thePopup.addActionMenuItem(new IBISValidateSettingsViewAction(drawSurface, technicalWorkflowModule, moduleData), moduleData.isAccessibleByUser());
		} //if
		else if ( moduleData.isPlugin("Wait") )
		{
			thePopup.addActionMenuItem(new IBISWaitSettingsViewAction(drawSurface, technicalWorkflowModule, moduleData), moduleData.isAccessibleByUser());
		} //if
		else if ( moduleData.isPlugin("Throw") )
		{
			thePopup.addActionMenuItem(new IBISThrowSettingsViewAction(drawSurface, technicalWorkflowModule, moduleData), moduleData.isAccessibleByUser());
		} //if
		else if ( moduleData.isPlugin("Rethrow") )
		{
			thePopup.addActionMenuItem(new IBISRethrowSettingsViewAction(drawSurface, technicalWorkflowModule, moduleData), moduleData.isAccessibleByUser());
		} //if
		else if ( moduleData.isPlugin("Web Services Connector", "Receive", "OnMessage", "Invoke") )
		{
			thePopup.addActionMenuItem(new WebServiceSettingsViewAction(drawSurface, technicalWorkflowModule, moduleData), moduleData.isAccessibleByUser());
		} //if
	} //addAdditionalSettingsMenuItem
	
	/**
	 * Offers either the data assignments view or the older property mapping view, depending on the
	 * workflow's isNewDataAssignmentsInUse flag. The module menu and the double-click handler make
	 * the same choice.
	 */
	private void addVariablesMenu(ISPopupMenu thePopup, DrawPanelTechnicalWorkflowTestBase drawSurface, VariablesIndicator variablesIndicator)
    {
		final TechnicalWorkflowModule technicalWorkflowModule = variablesIndicator.getParent();
        final TechnicalWorkflowDrawElementValue drawElementValue = (TechnicalWorkflowDrawElementValue) technicalWorkflowModule.getDrawElementValue();
        ModuleData moduleData = drawElementValue.getModuleData();
		
    	I_Workflow wf = drawSurface.getCurrentWorkflowTreeNode().getWorkflow();
    	if(wf.isNewDataAssignmentsInUse())
    	{
			thePopup.addActionMenuItem(new ShowModuleDataAssignmentsAction(drawSurface, technicalWorkflowModule, drawElementValue), moduleData.isAccessibleByUser());
    	}
    	else
    	{
    		thePopup.addActionMenuItem(new ShowModulePropertyMappingAction(drawSurface, technicalWorkflowModule), moduleData.isAccessibleByUser());
    	}
    } //addVariablesMenu

	/**
	 * Builds the menu for a child of an EL construct: an error entry first if the module has an
	 * error test result, then a configuration entry for each construct kind that recognizes the
	 * child.
	 */
	private void addELChildsMenu(ISPopupMenu thePopup, final DrawPanelTest drawSurface, ELChild<?> elChild)
	{
		TechnicalWorkflowDrawElementValue drawElementValue = (TechnicalWorkflowDrawElementValue) elChild.getDrawElementValue();
		
		if (drawSurface.isModuleWithErrorTestResult(drawElementValue.getId()))
		{
			// The anonymous action looks up the error result only when getErrorMessage is called,
			// so it reads whatever result the panel holds at that moment. The captured values must
			// stay effectively final.
			thePopup.addActionMenuItem(new ShowErrorMessageAction() 
			{
				@Override
				public String getErrorMessage()
				{
					return drawSurface.getErrorTestResult(drawElementValue.getId()).getErrorFormattedResultMessage();
				} //getErrorMessage
			});
			
			thePopup.addSeparator();
		}
		
		// These are independent ifs, not else-ifs: a child recognized by several constructs gets
		// one entry from each. Each cast relies on the matching isInboundChild check.
		if (ForEach.isInboundChild(elChild))
		{
			thePopup.addActionMenuItem(new ShowForEachConfigurationAction(drawSurface, (ForEachChild) elChild));
		} //if
		
		if (If.isInboundChild(elChild))
		{
			thePopup.addActionMenuItem(new ShowIfConfigurationAction(drawSurface, (IfChild) elChild));
		} //if

		if (While.isInboundChild(elChild))
		{
			thePopup.addActionMenuItem(new ShowWhileConfigurationAction(drawSurface, (WhileChild) elChild));
		} //if
		
		if (RepeatUntil.isInboundChild(elChild))
		{
			thePopup.addActionMenuItem(new ShowRepeatUntilConfigurationAction(drawSurface, (RepeatUntilChild) elChild));
		} //if

		// Flow is the only construct matched on its outbound child. Its entry is suppressed while
		// the panel is in EL mode.
		if (Flow.isOutboundChild(elChild))
		{
			// no flows in embedded flowlayouts
			if (!drawSurface.isELMode()) // TODO - check for nested hierarchy
			{
				thePopup.addActionMenuItem(new ShowFlowConfigurationAction(drawSurface, (FlowChild) elChild));
			}
		} //if

		if (Scope.isInboundChild(elChild))
		{
			thePopup.addActionMenuItem(new ShowScopeConfigurationAction(drawSurface, (ScopeChild) elChild));
		} //if
	} //addELChildsMenu

	/**
	 * Fault handler children and on-alarm handler children both open the scope configuration; a
	 * child recognized as both would get the entry twice.
	 */
	private void addScopeHandlerChildsMenu(ISPopupMenu thePopup, DrawPanelTest drawSurface, ScopeHandlerChild scopeHandlerChild)
	{
		if (Scope.isFaultHandlerChild(scopeHandlerChild))
		{
			thePopup.addActionMenuItem(new ShowScopeConfigurationAction(drawSurface, scopeHandlerChild));
		} //if

		if (Scope.isOnAlarmHandlerChild(scopeHandlerChild))
		{
			thePopup.addActionMenuItem(new ShowScopeConfigurationAction(drawSurface, scopeHandlerChild));
		} //if
	} //addScopeHandlerChildsMenu

	/**
	 * Shows the error entry and a separator when this module failed in the last test; the partner
	 * management configuration entry is added in every case.
	 */
	private void addPartnerManagementMenu( ISPopupMenu thePopup, final DrawPanelTest drawSurface, PartnerManagementChild partnerManagementChild )
	{
		final TechnicalWorkflowDrawElementValue drawElementValue = (TechnicalWorkflowDrawElementValue) partnerManagementChild.getDrawElementValue();
		
		if (drawSurface.isModuleWithErrorTestResult(drawElementValue.getId()))
		{
			thePopup.addActionMenuItem(new ShowErrorMessageAction() 
			{
				@Override
				public String getErrorMessage()
				{
					return drawSurface.getErrorTestResult(drawElementValue.getId()).getErrorFormattedResultMessage();
				} //getErrorMessage
			});
			
			thePopup.addSeparator();
		}
		
		thePopup.addActionMenuItem(new ShowPartnerManagementConfigurationAction(drawSurface, partnerManagementChild));
	}  //addPartnerManagementMenu
	
	/**
	 * The configuration entry appears only for the inbound child of the transaction scope; other
	 * children show at most the error entry.
	 */
	private void addTransactionScopeChildMenu(ISPopupMenu thePopup, final DrawPanelTest drawSurface, TransactionScopeChild transactionScopeChild) 
	{
		final TechnicalWorkflowDrawElementValue drawElementValue = (TechnicalWorkflowDrawElementValue) transactionScopeChild.getDrawElementValue();
		if (drawSurface.isModuleWithErrorTestResult(drawElementValue.getId())) 
		{
			thePopup.addActionMenuItem(new ShowErrorMessageAction() 
			{
				@Override
				public String getErrorMessage() 
				{
					return drawSurface.getErrorTestResult(drawElementValue.getId()).getErrorFormattedResultMessage();
				} //getErrorMessage
			});

			thePopup.addSeparator();
		}

		if (TransactionScope.isInboundChild(transactionScopeChild)) 
		{
			thePopup.addActionMenuItem(new TransactionScopeConfigurationViewAction(drawSurface, transactionScopeChild));
		} //if
	} //addTransactionScopeChildMenu
	
	/**
	 * Adds the test mode point menu.
	 *
	 * @param thePopup the the popup
	 * @param testPanel the test panel
	 * @param testModePointDrawElement the test mode point draw element
	 */
	public static void addTestModePointMenu(ISPopupMenu thePopup, DrawPanelTechnicalWorkflowTestBase testPanel, TestModePointDrawElement testModePointDrawElement)
	{
		// Trace for a non-break watch point on a connection line with a stored result, outside
		// watch mode: results, copy, separator, add start point, remove, add break point. In watch
		// mode only the first two entries remain.
		DrawElement parentDrawElement = testModePointDrawElement.getParent();	

		// The result entries come first and are the only ones kept in watch mode, because the
		// method returns right after them.
		if (ShowTestResultsAction.existsTestResult(testPanel, testModePointDrawElement))
		{
			// menu for test mode points and results
			thePopup.addActionMenuItem(new ShowTestResultsAction(testPanel, testModePointDrawElement));
			thePopup.addActionMenuItem(new CopyTestResultToClipboardAction(testPanel, testModePointDrawElement));
		}

		if ( (testPanel instanceof DrawPanelTest) && ((DrawPanelTest) testPanel).isWatchModeActive() ) // skip if in watch mode
		{
			return;
		} //if
		
		thePopup.addSeparator();
		
		// A start point offers the test-start entries only in the head version or a tagged
		// workflow, and can always be removed.
		if (testModePointDrawElement.isStartPoint())
		{
			if (testPanel.isWorkflowHeadVersion() || testPanel.isTaggedWorkflow())
			{
				addStartWorkflowTestModeMenuItems(thePopup, testPanel);
				thePopup.addSeparator();
			}
			
			thePopup.addActionMenuItem(new RemoveTestModePointAction(testPanel, testModePointDrawElement));
		}
		else if (testModePointDrawElement.isInputWatchPoint() || parentDrawElement instanceof ConnectionLine)
		{
			thePopup.addActionMenuItem(new AddStartPointAction(testPanel, parentDrawElement));
		} //if

		// The point type checks are not exclusive, so a point with several flags set can receive
		// more than one remove entry.
		if (testModePointDrawElement.isInputWatchPoint() || testModePointDrawElement.isWatchPoint())
		{
			thePopup.addActionMenuItem(new RemoveTestModePointAction(testPanel, testModePointDrawElement));
		}

		// A break point can be removed or given conditions. Resume is offered only when a test
		// result exists and the point sits on a connection line.
		if (testModePointDrawElement.isBreakPoint())
		{
			thePopup.addActionMenuItem(new RemoveTestModePointAction(testPanel, testModePointDrawElement));
			thePopup.addActionMenuItem(new SetBreakPointConditionsAction(testPanel, testModePointDrawElement));

			if ((ShowTestResultsAction.existsTestResult(testPanel, testModePointDrawElement)) && (testModePointDrawElement.getParent() instanceof ConnectionLine))
			{
				thePopup.addActionMenuItem(new ResumeWorkflowTestAction(testPanel, testModePointDrawElement));
			}
		}
		else
		{
			// Non-break points default to offering a break point. Only scope transitions ask the
			// edit-mode tool whether their source may carry one.
			boolean addBreakPoint = true;
			
			if (parentDrawElement instanceof ScopeTransition)
			{
				ScopeTransition scopeTransition = (ScopeTransition) parentDrawElement;
				addBreakPoint = TWFEditModeContextMenuTool.isAddBreakPoint((RectangularDrawElement) scopeTransition.getSource());
			}
			
			if (addBreakPoint)
			{
				thePopup.addActionMenuItem(new AddBreakPointAction(testPanel, parentDrawElement));				
			}
		}
	}

	/**
	 * Builds the menu for a connection line or a transition. The test point entries come first and
	 * only in the head version or a tagged workflow, then a separator, then configuration entries
	 * chosen from the source and target kinds.
	 */
	private void addConnectionLineMenu(ISPopupMenu thePopup, DrawPanelTest drawSurface, ConnectionLine connectionLine)
	{
		DrawElement source = connectionLine.getSource();
		DrawElement target = connectionLine.getTarget();
		// Both values are cast before the source and target types are checked; the module data is
		// read only for the sides that are TechnicalWorkflowModules.
		TechnicalWorkflowDrawElementValue sourceValue = (TechnicalWorkflowDrawElementValue) source.getDrawElementValue();
		TechnicalWorkflowDrawElementValue targetValue = (TechnicalWorkflowDrawElementValue) target.getDrawElementValue();
		
		// check if start point (and stop sequence/break point source and end)
		
		if(drawSurface.isWorkflowHeadVersion() || drawSurface.isTaggedWorkflow())
		{		
			// A connection line carries at most the one test mode point returned here, and which
			// branch runs below depends on whether it exists.
			TestModePointDrawElement existingTestModePointDrawElement = AnchoredChildren.getTestModePoint(connectionLine);

			// In watch mode only existing results may be viewed; no test points can be added or
			// changed.
			if (drawSurface.isWatchModeActive())
			{
				if (ShowTestResultsAction.existsTestResult(drawSurface, existingTestModePointDrawElement))
				{
					thePopup.addActionMenuItem(new ShowTestResultsAction(drawSurface, existingTestModePointDrawElement));
				} //if
			} //if
			else if (existingTestModePointDrawElement == null)
			{
				thePopup.addActionMenuItem(new AddStartPointAction(drawSurface, connectionLine));
				
				boolean addBreakPoint = true;
				if ((connectionLine.getSource() instanceof ScopeHandlerChild) || 
					(connectionLine.getSource() instanceof TransactionScopeHandlerChild)) {
					addBreakPoint = TWFEditModeContextMenuTool.isAddBreakPoint((RectangularDrawElement) connectionLine.getSource());
				} //if
				if (addBreakPoint)
				{
					thePopup.addActionMenuItem(new AddBreakPointAction(drawSurface, connectionLine));
				} //if
			} //if
			else
			{
				// A line that already has a test point gets exactly the same entries as a click on
				// the point itself.
				addTestModePointMenu(thePopup, drawSurface, existingTestModePointDrawElement);
			} //if
			
		} //if in head version or a tagged workflow (not archived)

		thePopup.addSeparator();

		
		// Demultiplexer and Splitter settings belong to the source module's outgoing lines, while
		// Multiplexer settings belong to the target module's incoming lines.
		if (source instanceof TechnicalWorkflowModule)
		{
			ModuleData sourceModuleData = sourceValue.getModuleData();
			
			if ( sourceModuleData.isPlugin("Demultiplexer") )
			{
				thePopup.addActionMenuItem(new ShowDeMuxConfigurationAction(drawSurface, connectionLine));
			} //if

			if ( sourceModuleData.isPlugin("Splitter") )
			{
				thePopup.addActionMenuItem(new ShowSplitterConfigurationAction(drawSurface, connectionLine));
			} //if			
		} //if

		if (target instanceof TechnicalWorkflowModule)
		{
			ModuleData targetModuleData = targetValue.getModuleData();
			
			if ( targetModuleData.isPlugin("Multiplexer") )
			{
				thePopup.addActionMenuItem(new ShowMuxConfigurationAction(drawSurface, connectionLine));
			} //if
		} //if

		// The construct checks below are independent, so a line whose source or target belongs to
		// several constructs gets an entry for each of them.
		if (Scope.isFaultHandlerChild(source) || Scope.isOnAlarmHandlerChild(source))
		{
			thePopup.addActionMenuItem(new ShowScopeConfigurationAction(drawSurface, connectionLine));		
		} //if
		
		if (Switch.isInboundChild(source))
		{
			thePopup.addActionMenuItem(new ShowSwitchConfigurationAction(drawSurface, connectionLine));
		} //if

		if (If.isInboundChild(source))
		{
			thePopup.addActionMenuItem(new ShowIfConfigurationAction(drawSurface, connectionLine));
		} //if

		if (While.isInboundChild(source))
		{
			thePopup.addActionMenuItem(new ShowWhileConfigurationAction(drawSurface, connectionLine));
		} //if

		if (RepeatUntil.isInboundChild(source))
		{
			thePopup.addActionMenuItem(new ShowRepeatUntilConfigurationAction(drawSurface, connectionLine));
		} 

		if (ForEach.isInboundChild(source))
		{
			thePopup.addActionMenuItem(new ShowForEachConfigurationAction(drawSurface, connectionLine));
		} //if

		if (Flow.isOutboundChild(target))
		{
			// no flows in embedded flowlayouts
			if (!drawSurface.isELMode()) // TODO - check for nested hierarchy
			{
				thePopup.addActionMenuItem(new ShowFlowConfigurationAction(drawSurface, connectionLine));
			}
		} //if
	}

	/**
	 * Builds the module menu in fixed groups separated by separators: error and test control,
	 * watch mode, global test options, and module actions. Nothing is added when the selection is
	 * empty or there is no element.
	 */
	private void addTechnicalWorkflowModuleMenu(ISPopupMenu thePopup, DrawPanelTest drawSurface, DrawElement drawElement)
	{
		SelectionModel selectionModel = drawSurface.getSelectionModel();
		
        if (selectionModel.size() > 0 && drawElement != null)
        {
            TechnicalWorkflowDrawElementValue drawElementValue = (TechnicalWorkflowDrawElementValue) drawElement.getDrawElementValue();
            ModuleData moduleData = drawElementValue.getModuleData();
            
    		// Computed before the menu is built and used only at the end, to decide whether the
    		// settings view may switch to edit mode.
    		final boolean canWorkOnDrawElement = TWFEditModeContextMenuTool.canWorkOnDrawElement(drawSurface, drawElement);
    		
            // check if start point (and stop sequence/break point source and end)

            if (drawSurface.isWorkflowHeadVersion() || drawSurface.isTaggedWorkflow())
            {
				// The error entry appears only in the head version or a tagged workflow, even
				// though test results could exist in other versions.
				if (drawSurface.isModuleWithErrorTestResult(drawElementValue.getId()))
				{
					thePopup.addActionMenuItem(new ShowErrorMessageAction() 
					{
						@Override
						public String getErrorMessage()
						{
							return drawSurface.getErrorTestResult(drawElementValue.getId()).getErrorFormattedResultMessage();
						} //getErrorMessage
					});
				}

				if (!drawSurface.isWatchModeActive())
                {
                	addStartWorkflowTestModeMenuItems(thePopup, drawSurface);

                	// Reset is offered as soon as any test point or any test result exists on the
                	// panel.
                	if (!drawSurface.getTestPointsContainer().isEmpty() || !drawSurface.getTestResultsContainer().isEmpty())
                    {
                        thePopup.addActionMenuItem(new ResetTestModeAction(drawSurface));
                    } //if
                    
                    // Puts an extra separator after the start entries when start points are set; a
                    // separator follows in every case.
                    if (drawSurface.checkIfStartPointsSet())
                    {
                    	thePopup.addSeparator();
                    } //if
                    
                    thePopup.addSeparator();

                    List<DrawElement> withTargetConnectedModules = drawSurface.getConnectedModulesWithTarget(drawElement);

                    // A start point is offered only when getConnectedModulesWithTarget returns
                    // null, not merely an empty list, and the module has no start point yet.
                    // Multiplexer modules still show the entry, but it is disabled.
                    if (withTargetConnectedModules == null && !drawSurface.existsStartPoint(drawElementValue.getId()))
                    {
                        JMenuItem startPointMenuEntry = thePopup.addActionMenuItem(new AddStartPointAction(drawSurface, drawElement));
                        
                        if (moduleData != null && (moduleData.isPlugin("Multiplexer")))
                        {
                        	startPointMenuEntry.setEnabled(false);
                        } //if
                    } //if

                    List<DrawElement> withSourceConnectedModules = drawSurface.getConnectedModulesWithSource(drawElement);

                    // The break point entry follows the same rule with the source-connected list
                    // and the existing break points.
                    if (withSourceConnectedModules == null && !drawSurface.existsBreakPoint(drawElementValue.getId()))
                    {
                        thePopup.addActionMenuItem(new AddBreakPointAction(drawSurface, drawElement));
                    } //if
                }
            }

            thePopup.addSeparator();

            // check for watch modes (head/archive version only)

            if (drawSurface.isWorkflowHeadVersion() ||drawSurface.isActiveTagWorkflow())
            {
            	if (drawSurface.isWorkflowHeadVersion() || drawSurface.isTaggedWorkflow())
            	{
            		thePopup.addActionMenuItem(new WatchModeActivateAction(drawSurface, drawElement), !drawSurface.isWatchModeActive());
            	}
            	
                if (drawSurface.isWatchModeActive())
                {
                    thePopup.addActionMenuItem(new WatchModeDeactivateAction(drawSurface));
                }
                else
                {
                	// When watch mode is off, the panel-wide activate action is offered twice,
                	// once with false and once with true as its flag.
                	thePopup.addActionMenuItem(new WatchModeActivateAction(drawSurface, false));
                	thePopup.addActionMenuItem(new WatchModeActivateAction(drawSurface, true));
                } //if
            } //if in head version or active tag workflow (not archived)

            thePopup.addSeparator();

            addFollowWorkflowConnectorsAndTestPointWaitInterval(thePopup);
            
            if (drawElement instanceof TechnicalWorkflowModule)
            {
            	TechnicalWorkflowModule technicalWorkflowModule = (TechnicalWorkflowModule) drawElement;
            	// The server tree lookup is skipped when the module is known to be inaccessible,
            	// which leaves the node null and disables the show-in-tree entry. Null module data
            	// still goes to the lookup.
            	ModuleTreeNode moduleTreeNode = ((moduleData != null) && (!moduleData.isAccessibleByUser())) ? null : BasePanel.getModuleEditorPanel().getServerModuleTree().getModuleTreeNode(moduleData);
            	
            	thePopup.addSeparator();
        		thePopup.addActionMenuItem(new EditModuleInTechnicalWorkflowAction(drawSurface, technicalWorkflowModule));
        		thePopup.addActionMenuItem(new ShowModuleInServerTreeAction(technicalWorkflowModule), moduleTreeNode != null);

        		thePopup.addSeparator();
        		// Copy is added as a command routed to the draw surface, not as an action object.
        		thePopup.addCommandMenuItem(drawSurface, "Copy", ImageServer.getInstance().getImageIcon(
						"16x16/colored/context-menu_mini-copy_16.png"), true);
        		thePopup.addSeparator();

        		if (moduleData != null)
                {
                	addAdditionalSettingsMenuItem(thePopup, drawSurface, technicalWorkflowModule, moduleData);
                } //if
        		
        		// The resource settings entry comes from the edit-mode tool and receives the
        		// module data even when it is null.
        		TWFEditModeContextMenuTool.addShowResourceSettingsMenuItem(thePopup,
        				drawSurface, moduleData);

        		final I_Workflow wf = drawSurface.getCurrentWorkflowTreeNode().getWorkflow();
            	if(wf.isNewDataAssignmentsInUse())
            	{
        			// Each of these entries is enabled only when module data exists and the user
        			// may access it.
        			thePopup.addActionMenuItem(new ShowModuleDataAssignmentsAction(drawSurface, technicalWorkflowModule, drawElementValue), (moduleData != null) && (moduleData.isAccessibleByUser()));
            	}
            	else
            	{
            		thePopup.addActionMenuItem(new ShowModulePropertyMappingAction(drawSurface, technicalWorkflowModule), (moduleData != null) && (moduleData.isAccessibleByUser()));
            	}
        		
				thePopup.addActionMenuItem(new ShowModuleMetadataAction(drawSurface, technicalWorkflowModule), (moduleData != null) && (moduleData.isAccessibleByUser()));
				
				// The process starter view is added only when the server configuration reports a
				// portal.
				if(ServerConfiguration.isPortalAvailable())
	            {
	            	thePopup.addActionMenuItem(new ModuleAsProcessStarterAction(ModuleAsProcessStarterAction.Mode.View, drawSurface, technicalWorkflowModule),
	            		(moduleData != null) && (moduleData.isAccessibleByUser()));
	            }
				
				thePopup.addSeparator();
				// Rename and activate/deactivate change the module, so they are limited to the
				// head version. The rename entry reuses the cached action that is also bound to
				// the shortcut.
				if(drawSurface.isWorkflowHeadVersion())
				{
					thePopup.addActionMenuItem(getRenameModuleAction(drawSurface));
					thePopup.addOrNotActionMenuItem(getActivateDeactivateAction(drawSurface));
				} //if
				thePopup.addSeparator();
				
				ModuleBlockedDetector detector = new ModuleBlockedDetector(moduleData);
				
				// Switching from the settings view into edit mode is allowed only when the
				// edit-mode rules permit work on this element and the module is not blocked.
				final boolean allowSwitchToEditMode = canWorkOnDrawElement && (! detector.isBlocked());
				
				// The anonymous subclass hands the captured module data to the settings action
				// instead of letting it look up a selection.
				ShowTechnicalModuleSettingsAction showSettingsAction = new ShowTechnicalModuleSettingsAction(allowSwitchToEditMode) {

					@Override
					public ModuleData getSelectedModuleData() 
					{
						return moduleData;
					} //getSelectedModuleData
				};
				
				thePopup.addActionMenuItem(showSettingsAction);
            } //if
        } //if selection size > 0
	} //addTechnicalWorkflowModuleMenu

	/**
	 * Diagram-wide menu, built only for the head version or a tagged workflow; for other versions
	 * it adds nothing, and the popup may be shown empty.
	 */
	private void addGeneralMenu(ISPopupMenu thePopup, DrawPanelTest drawSurface) 
	{
		if (drawSurface.isWorkflowHeadVersion() ||drawSurface.isTaggedWorkflow())
        {
        	addStartWorkflowTestModeMenuItems(thePopup, drawSurface);

        	if (!drawSurface.getTestPointsContainer().isEmpty() || !drawSurface.getTestResultsContainer().isEmpty())
            {
                thePopup.addActionMenuItem(new ResetTestModeAction(drawSurface));
            } //if
            
            thePopup.addSeparator();

            // Watch mode toggles are limited further, to the head version or the active tag, as in
            // the module menu.
            if (drawSurface.isWorkflowHeadVersion() ||drawSurface.isActiveTagWorkflow())
            {
            	if (drawSurface.isWatchModeActive())
                {
                    thePopup.addActionMenuItem(new WatchModeDeactivateAction(drawSurface));
                }
                else
                {
                	thePopup.addActionMenuItem(new WatchModeActivateAction(drawSurface, false));
                	thePopup.addActionMenuItem(new WatchModeActivateAction(drawSurface, true));
                } //if
            } //if

            thePopup.addSeparator();

            addFollowWorkflowConnectorsAndTestPointWaitInterval(thePopup);
        } //if
	} //addGeneralMenu

    /**
     * Public helper shared with other tools: the follow-connectors submenu, the wait interval
     * submenu and a closing separator, in that order.
     */
    public static void addFollowWorkflowConnectorsAndTestPointWaitInterval(final ISPopupMenu thePopup)
    {
        addFollowWorkflowConnectorsMenuItems(thePopup);
        addTestpointWaitInterval(thePopup);
        
        thePopup.addSeparator();
    } //addFollowWorkflowConnectorsAndTestPointWaitInterval

    /**
     * Test-start entries appear only when at least one start point is set and the panel holds a
     * technical workflow. The with-file and without-file variants are always included, clipboard
     * only when a result file is on the test results clipboard, and repository only for users
     * holding the "Repository" use right.
     */
    public static void addStartWorkflowTestModeMenuItems(ISPopupMenu thePopup, DrawPanelTechnicalWorkflowTestBase testPanel)
    {
    	
		if (testPanel.checkIfStartPointsSet() && testPanel.isTechnicalWorkflow())
        {
			thePopup.addActionMenuItem(new StartWorkflowTestWithFileAction(testPanel));
			thePopup.addActionMenuItem(new StartWorkflowTestWithoutFileAction(testPanel));
			
			if (TestResultsClipboard.existsTestResultFile()) {
				thePopup.addActionMenuItem(new StartWorkflowTestWithClipboardAction(testPanel));
			}

            if (CurrentUser.hasUseRight("Repository"))
            {
                thePopup.addActionMenuItem(new StartWorkflowTestWithRepositoryFileAction(testPanel));
            } //if
        } //if
    } //addStartWorkflowTestModeMenuItems
    
    /**
     * Radio submenu for the workspace FollowWorkflowConnectors option. Each item is selected when
     * the stored value equals its value ignoring case, so "ASK" selects the ask item and an
     * unknown value selects none. The button group keeps at most one selected.
     */
    public static void addFollowWorkflowConnectorsMenuItems(final ISPopupMenu thePopup) 
    {
    	String followWorkflowConnectorsProperty = WorkSpace.getStringProperty(WorkbenchDiagramDesignerOptions.FollowWorkflowConnectors);
    	
		ISMenu menu = thePopup.addMenu("WorkflowConnectors.follow");

		ButtonGroup bg = new ButtonGroup();
		menu.addRadioButtonMenuItem(new SetFollowWorkflowConnectorsPropertyAction("WorkflowConnectors.follow.always", "always"), followWorkflowConnectorsProperty.equalsIgnoreCase("always"), bg);
		menu.addRadioButtonMenuItem(new SetFollowWorkflowConnectorsPropertyAction("WorkflowConnectors.follow.never", "never"), followWorkflowConnectorsProperty.equalsIgnoreCase("never"), bg);
		menu.addRadioButtonMenuItem(new SetFollowWorkflowConnectorsPropertyAction("WorkflowConnectors.follow.ask", "ask"), followWorkflowConnectorsProperty.equalsIgnoreCase("ask"), bg);
	} //addFollowWorkflowConnectorsMenuItems

    
	/**
	 * Radio submenu for the global test point wait interval read from
	 * DrawPanelTechnicalWorkflowTestBase; for example, a current interval of 500 selects the
	 * normal item.
	 */
	public static void addTestpointWaitInterval(final ISPopupMenu thePopup) 
	{
		long testpointWaitInterval = DrawPanelTechnicalWorkflowTestBase.getTestpointWaitInterval();
		
		ISMenu menu = thePopup.addMenu("TestpointWaitInterval");
		
		ButtonGroup bg = new ButtonGroup();
		menu.addRadioButtonMenuItem(new SetTestpointWaitIntervalAction("TestpointWaitInterval.veryfast", TEST_POINT_INTERVAL_VERY_FAST), testpointWaitInterval == TEST_POINT_INTERVAL_VERY_FAST, bg);
		menu.addRadioButtonMenuItem(new SetTestpointWaitIntervalAction("TestpointWaitInterval.fast", TEST_POINT_INTERVAL_FAST), testpointWaitInterval == TEST_POINT_INTERVAL_FAST, bg);
		menu.addRadioButtonMenuItem(new SetTestpointWaitIntervalAction("TestpointWaitInterval.normal", TEST_POINT_INTERVAL_NORMAL), testpointWaitInterval == TEST_POINT_INTERVAL_NORMAL, bg);
		menu.addRadioButtonMenuItem(new SetTestpointWaitIntervalAction("TestpointWaitInterval.slow", TEST_POINT_INTERVAL_SLOW), testpointWaitInterval == TEST_POINT_INTERVAL_SLOW, bg);
	} //addTestpointWaitInterval

	/**
	 * Runs the single action that fits the double-clicked element, passing a null ActionEvent.
	 * Type checks come first, then the construct predicates, and the first match wins. Anything
	 * not matched falls through to the general properties view.
	 */
	@Override
	protected void handleDoubleClick(MouseEvent e, DrawSurface drawSurface, DrawElement drawElement)
    {
        if (Tracer.isDebugEnabled())
        {
            Tracer.debug("handleDoubleClick(" + e + ")");
            Tracer.debug("handleDoubleClick(" + drawSurface + ")");
            Tracer.debug("handleDoubleClick(" + drawElement + ")");
        } //if
        
        if(drawSurface instanceof DrawPanelTest)
        {
        	DrawPanelTest drawPanelTest = (DrawPanelTest)drawSurface;
        	
        	// Lines and their labels may show a choice popup instead of running one action; see
        	// handleConnectionLineDoubleClick.
        	if ( drawElement instanceof ConnectionLine ) 
        	{
        		handleConnectionLineDoubleClick(e, drawPanelTest, (ConnectionLine) drawElement);
        	}
        	else if ( drawElement instanceof ConnectionLineLabel ) 
        	{
        		handleConnectionLineDoubleClick(e, drawPanelTest, (ConnectionLine) ((ConnectionLineLabel) drawElement).getParent());
        	}
        	else if ( drawElement instanceof AdditionalSettingsIndicator ) 
        	{
        		handleAdditionalSettingsIndicatorDoubleClick(drawPanelTest, (AdditionalSettingsIndicator) drawElement);
        	}
        	else if ( drawElement instanceof VariablesIndicator ) 
        	{
        		handleVariablesIndicatorDoubleClick(drawPanelTest, (VariablesIndicator) drawElement);
        	}
        	else if ( drawElement instanceof SchedulerIndicator ) 
        	{
        		handleSchedulerIndicatorDoubleClick((SchedulerIndicator) drawElement);
        	}
        	else if ( drawElement instanceof TechnicalWorkflowModule ) 
        	{
        		handleTechnicalWorkflowModuleDoubleClick(e, drawPanelTest, (TechnicalWorkflowModule) drawElement);
        	}
        	else if ( drawElement instanceof TestModePointDrawElement ) 
        	{
        		// A test point opens its results directly, without the existence check used for
        		// connection lines.
        		new ShowTestResultsAction(drawPanelTest, (TestModePointDrawElement) drawElement).actionPerformed(null);
        	}
        	else if ( drawElement instanceof WorkflowLink ) 
        	{
        		TWFEditModeContextMenuTool.handleWorkflowLinkDoubleClick(e, drawPanelTest, (WorkflowLink) drawElement);
        	}
        	else if ( drawElement instanceof LinkChangesElement ) 
        	{
        		handleLinkChangesElementDoubleClick(e, (LinkChangesElement) drawElement);
        	}
        	else if ( drawElement instanceof ElementLabel ) 
        	{
        		// Like the popup, a label opens the properties of its parent element.
        		new GeneralModulePropertiesViewAction(drawSurface, ((ElementLabel) drawElement).getParent()).actionPerformed(null);
        	}
        	else if ( drawElement instanceof PartnerManagementChild ) 
        	{
        		new ShowPartnerManagementConfigurationAction(drawPanelTest, (PartnerManagementChild) drawElement).actionPerformed(null);
        	}
			else if (ForEach.isInboundChild(drawElement)) 
			{
				new ShowForEachConfigurationAction(drawPanelTest, (ForEachChild) drawElement).actionPerformed(null);
			}
			else if (If.isInboundChild(drawElement)) 
			{
				new ShowIfConfigurationAction(drawPanelTest, (IfChild) drawElement).actionPerformed(null);
			}
			else if (While.isInboundChild(drawElement)) 
			{
				new ShowWhileConfigurationAction(drawPanelTest, (WhileChild) drawElement).actionPerformed(null);
			}
			else if (RepeatUntil.isInboundChild(drawElement)) 
			{
				new ShowRepeatUntilConfigurationAction(drawPanelTest, (RepeatUntilChild) drawElement).actionPerformed(null);
			}
			else if (Switch.isInboundChild(drawElement)) 
			{
				new ShowSwitchConfigurationAction(drawPanelTest, (SwitchChild) drawElement).actionPerformed(null);
			}
			else if (Flow.isOutboundChild(drawElement)) 
			{
				// no flows in embedded flowlayouts
				if (!drawPanelTest.isELMode()) // TODO - check for nested hierarchy
				{
					new ShowFlowConfigurationAction(drawPanelTest, (FlowChild) drawElement).actionPerformed(null);
				}
			}
			else if (Scope.isFaultHandlerChild(drawElement)) 
			{
				new ShowScopeConfigurationAction(drawPanelTest, (ScopeHandlerChild) drawElement).actionPerformed(null);
			}
			else if (Scope.isInboundChild(drawElement)) 
			{
				new ShowScopeConfigurationAction(drawPanelTest, (ScopeChild) drawElement).actionPerformed(null);
			}
			else if (Scope.isOnAlarmHandlerChild(drawElement)) 
			{
				new ShowScopeConfigurationAction(drawPanelTest, (ScopeHandlerChild) drawElement).actionPerformed(null);
			}
			else if (TransactionScope.isInboundChild(drawElement)) 
			{
				new TransactionScopeConfigurationViewAction(drawPanelTest, (TransactionScopeChild) drawElement).actionPerformed(null);
			}
			else if (TransactionScope.isRollbackHandlerChild(drawElement)) 
			{
				// no double click action for TransactionScopeHandler
				return;
			}
        	else if(drawElement instanceof AnchoredDrawElement || drawElement instanceof Procezz)
        	{
        		// no double click action for anchored draw elements and processes
        		return;
        	}
        	else // default action
        	{
        		// Default for element types without a dedicated handler.
        		new GeneralModulePropertiesViewAction(drawSurface, drawElement).actionPerformed(null);
        	}
        }
    } //handleDoubleClick()
	
	/**
	 * Opens the module scheduler only for modules the user may access; otherwise the double click
	 * does nothing.
	 */
	private void handleSchedulerIndicatorDoubleClick(SchedulerIndicator schedulerIndicator)
	{
        final TechnicalWorkflowModule technicalWorkflowModule = schedulerIndicator.getParent();
        final TechnicalWorkflowDrawElementValue drawElementValue = (TechnicalWorkflowDrawElementValue) technicalWorkflowModule.getDrawElementValue();
        ModuleData moduleData = drawElementValue.getModuleData();

		if (moduleData.isAccessibleByUser())
		{
			new ShowModuleSchedulerAction(technicalWorkflowModule).actionPerformed(null);
		} //if
	} //handleSchedulerIndicatorDoubleClick

	/**
	 * If the line's test point has a result, the result opens and no configuration is offered.
	 * Otherwise every configuration action that fits the line is collected, in this order, and
	 * handed to performActionOrShowPopup.
	 */
	private void handleConnectionLineDoubleClick(MouseEvent e, DrawPanelTest drawPanelTest, ConnectionLine connectionLine)
	{
        TestModePointDrawElement testModePointDrawElement = AnchoredChildren.getTestModePoint(connectionLine);
        
		if (ShowTestResultsAction.existsTestResult(drawPanelTest, testModePointDrawElement))
		{
			new ShowTestResultsAction(drawPanelTest, testModePointDrawElement).actionPerformed(null);
		}
		else
		{
			DrawElement source = connectionLine.getSource();
			DrawElement target = connectionLine.getTarget();
			// The list order is the order of entries in the choice popup when more than one action
			// applies.
			ArrayList<AbstractToolsetAction> doubleClickActions = new ArrayList<AbstractToolsetAction>();
			
			if (Scope.isFaultHandlerChild(source) || Scope.isOnAlarmHandlerChild(source))
			{
				doubleClickActions.add(new ShowScopeConfigurationAction(drawPanelTest, connectionLine));
			} //if
			
			if (Switch.isInboundChild(source))
			{
				doubleClickActions.add(new ShowSwitchConfigurationAction(drawPanelTest, connectionLine));
			} //if

			if (If.isInboundChild(source))
			{
				doubleClickActions.add(new ShowIfConfigurationAction(drawPanelTest, connectionLine));
			} //if

			if (While.isInboundChild(source))
			{
				doubleClickActions.add(new ShowWhileConfigurationAction(drawPanelTest, connectionLine));
			} //if

			if (RepeatUntil.isInboundChild(source))
			{
				doubleClickActions.add(new ShowRepeatUntilConfigurationAction(drawPanelTest, connectionLine));
			} //if
			
			if (ForEach.isInboundChild(source))
			{
				doubleClickActions.add(new ShowForEachConfigurationAction(drawPanelTest, connectionLine));
			} //if
			
			if (Flow.isOutboundChild(target))
			{
				// no flows in embedded flowlayouts
				if (!drawPanelTest.isELMode()) // TODO - check for nested hierarchy
				{
					doubleClickActions.add(new ShowFlowConfigurationAction(drawPanelTest, connectionLine));
				}
			} //if

			// The plugin checks mirror addConnectionLineMenu: Demultiplexer and Splitter on the
			// source side, Multiplexer on the target side.
			if (source instanceof TechnicalWorkflowModule)
			{
				TechnicalWorkflowDrawElementValue sourceValue = (TechnicalWorkflowDrawElementValue) source.getDrawElementValue();
				ModuleData sourceModuleData = sourceValue.getModuleData();
				
				if ( sourceModuleData.isPlugin("Demultiplexer") )
				{
					doubleClickActions.add(new ShowDeMuxConfigurationAction(drawPanelTest, connectionLine));
				} //if

				if ( sourceModuleData.isPlugin("Splitter") )
				{
					doubleClickActions.add(new ShowSplitterConfigurationAction(drawPanelTest, connectionLine));						
				} //if
			} //if
			
			if (target instanceof TechnicalWorkflowModule)
			{
				TechnicalWorkflowDrawElementValue targetValue = (TechnicalWorkflowDrawElementValue) target.getDrawElementValue();
				ModuleData targetModuleData = targetValue.getModuleData();
				
				if ( targetModuleData.isPlugin("Multiplexer") )
				{
					doubleClickActions.add(new ShowMuxConfigurationAction(drawPanelTest, connectionLine));
				} //if
			} //if

			performActionOrShowPopup(e, doubleClickActions);
		}		
	} //handleConnectionLineDoubleClick
	
	/**
	 * Does nothing for an empty list, runs the action directly when there is exactly one, and
	 * otherwise shows a popup listing them all. For example, a line from a Switch child into a
	 * Multiplexer module yields two actions and therefore a popup.
	 */
	static void performActionOrShowPopup(MouseEvent e,
			ArrayList<AbstractToolsetAction> doubleClickActions) {
		
		if (doubleClickActions.size() == 1)
		{
			AbstractToolsetAction doubleClickAction = doubleClickActions.get(0);
			doubleClickAction.actionPerformed(null);
		}
		else if (doubleClickActions.size() > 1)
		{
			ISPopupMenu doubleClickPopup = new ISPopupMenu();
			
			for (AbstractToolsetAction doubleClickAction : doubleClickActions) {
				doubleClickPopup.addActionMenuItem(doubleClickAction);
			}
			
			doubleClickPopup.show(e);
		}
	} //performActionOrShowPopup

	/**
	 * Double-click counterpart of addAdditionalSettingsMenuItem. It checks the plugins in the same
	 * order and does nothing when the user cannot access the module or no plugin matches.
	 */
	private void handleAdditionalSettingsIndicatorDoubleClick(DrawPanelTest drawPanelTest, AdditionalSettingsIndicator additionalSettingsIndicator) 
	{
		TechnicalWorkflowModule technicalWorkflowModule = additionalSettingsIndicator.getParent();
        TechnicalWorkflowDrawElementValue drawElementValue = (TechnicalWorkflowDrawElementValue) technicalWorkflowModule.getDrawElementValue();
        ModuleData moduleData = drawElementValue.getModuleData();
		
		if ((moduleData.isAccessibleByUser()))
		{
			if ( moduleData.isPlugin("Reply") )
			{
				new IBISReplySettingsViewAction(drawPanelTest, technicalWorkflowModule, moduleData).actionPerformed(null);
			} //if
			else if ( moduleData.isPlugin("Compensate Scope") )
			{
				new IBISCompensateScopeSettingsViewAction(drawPanelTest, technicalWorkflowModule, moduleData).actionPerformed(null);
			} //if
			else if ( moduleData.isPlugin("Validate") )
			{
				new IBISValidateSettingsViewAction(drawPanelTest, technicalWorkflowModule, moduleData).actionPerformed(null);
			} //if
			else if ( moduleData.isPlugin("Wait") )
			{
				new IBISWaitSettingsViewAction(drawPanelTest, technicalWorkflowModule, moduleData).actionPerformed(null);
			} //if
			else if ( moduleData.isPlugin("Throw") )
			{
				new IBISThrowSettingsViewAction(drawPanelTest, technicalWorkflowModule, moduleData).actionPerformed(null);
			} //if
			else if ( moduleData.isPlugin("Rethrow") )
			{
				new IBISRethrowSettingsViewAction(drawPanelTest, technicalWorkflowModule, moduleData).actionPerformed(null);
			} //if
			else if ( moduleData.isPlugin("Web Services Connector", "Receive", "OnMessage", "Invoke") )
			{
				new WebServiceSettingsViewAction(drawPanelTest, technicalWorkflowModule, moduleData).actionPerformed(null);
			} //if
		} //if
	} //handleAdditionalSettingsIndicatorDoubleClick

	/**
	 * Opens either data assignments or property mapping, chosen as in addVariablesMenu, and only
	 * for modules the user may access.
	 */
	private void handleVariablesIndicatorDoubleClick(DrawPanelTest drawPanelTest, VariablesIndicator variablesIndicator)
	{
        final TechnicalWorkflowModule technicalWorkflowModule = variablesIndicator.getParent();
        final TechnicalWorkflowDrawElementValue drawElementValue = (TechnicalWorkflowDrawElementValue) technicalWorkflowModule.getDrawElementValue();
        ModuleData moduleData = drawElementValue.getModuleData();

		if (moduleData.isAccessibleByUser())
		{
			final I_Workflow wf = drawPanelTest.getCurrentWorkflowTreeNode().getWorkflow();
			if(wf.isNewDataAssignmentsInUse())
			{
				new ShowModuleDataAssignmentsAction(drawPanelTest, technicalWorkflowModule, drawElementValue).actionPerformed(null);
			}
			else
			{
				new ShowModulePropertyMappingAction(drawPanelTest, technicalWorkflowModule).actionPerformed(null);
			}
		} //if
	} //handleVariablesIndicatorDoubleClick

	/**
	 * The modifier keys pick the action: Ctrl alone edits the module, Ctrl with Shift shows it in
	 * the server tree, and any other combination opens the module settings. Each action runs only
	 * if its canPerform check passes.
	 */
	private void handleTechnicalWorkflowModuleDoubleClick(MouseEvent event, DrawPanelTest drawPanelTest, TechnicalWorkflowModule technicalWorkflowModule)
	{
        final TechnicalWorkflowDrawElementValue drawElementValue = (TechnicalWorkflowDrawElementValue) technicalWorkflowModule.getDrawElementValue();
        ModuleData moduleData = drawElementValue.getModuleData();
        
		if (event.isControlDown() && (!event.isShiftDown()))
		{
			// edit module
			EditModuleInTechnicalWorkflowAction action = new EditModuleInTechnicalWorkflowAction(drawPanelTest, technicalWorkflowModule);
			
			if (action.canPerform())
			{
				action.actionPerformed(null);
			} //if
		}
		else if (event.isControlDown() && event.isShiftDown())
		{
			// show module in tree
			ShowModuleInServerTreeAction action = new ShowModuleInServerTreeAction(technicalWorkflowModule);
			
			if (action.canPerform())
			{
				action.actionPerformed(null);
			} //if
		}
		else
		{
    		// Same edit-mode permission as in the module popup: the edit-mode rules must allow
    		// work on the module and it must not be blocked.
    		final boolean canWorkOnDrawElement = TWFEditModeContextMenuTool.canWorkOnDrawElement(drawPanelTest, technicalWorkflowModule);
    		ModuleBlockedDetector detector = new ModuleBlockedDetector(moduleData);
    		
			final boolean allowSwitchToEditMode = canWorkOnDrawElement && (! detector.isBlocked());
			
			ShowTechnicalModuleSettingsAction action = new ShowTechnicalModuleSettingsAction(allowSwitchToEditMode) {

				@Override
				public ModuleData getSelectedModuleData() 
				{
					return moduleData;
				} //getSelectedModuleData
				
			};
			
			if (action.canPerform())
			{
				action.actionPerformed(null);
			} //if
		} //if
	} //handleTechnicalWorkflowModuleDoubleClick
	
	/**
	 * Builds the same link-change submenus as the popup and shows them at the click. If the
	 * element has no parent or no changes, the menu is shown empty.
	 */
	private void handleLinkChangesElementDoubleClick(MouseEvent event,
			LinkChangesElement linkChangesElement) 
	{
		ISPopupMenu thePopup = new ISPopupMenu();
		
		addLinkChangesElementMenu(thePopup, linkChangesElement);
		
		thePopup.show(event);
	} //handleLinkChangesElementDoubleClick
}
