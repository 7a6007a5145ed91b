/*
 * Provides a view-mode system diagram surface that, when built, gets a default draw model and
 * selection model, installs five interaction tools and subscribes to the server draw-model-invalid
 * event. destructor undoes this: it runs the superclass teardown, uninstalls the tools,
 * unregisters the subscription and nulls the tool fields, so the view is not usable afterwards.
 * exploreDiagramsWithLinksToThisDiagram scans every system diagram with the same workflow tag and
 * fills a shared list with one LinkData per workflow link whose target is the viewed diagram. The
 * getter and the existence check only read that list.
 */
package com.velnonex.ibis.configuration.workflowtool.systemdiagram;

import com.velnonex.ibis.configuration.help.I_SupportsHelp;
import com.velnonex.ibis.configuration.ui.components.IBISJToolBar;
import com.velnonex.ibis.configuration.utils.observer.ObservationManager;
import com.velnonex.ibis.configuration.workflowtool.WorkflowIdentifier;
import com.velnonex.ibis.configuration.workflowtool.WorkflowMode;
import com.velnonex.ibis.configuration.workflowtool.designer.DefaultDrawModel;
import com.velnonex.ibis.configuration.workflowtool.designer.DefaultSelectionModel;
import com.velnonex.ibis.configuration.workflowtool.designer.Tool;
import com.velnonex.ibis.configuration.workflowtool.designer.tools.MouseWheelScrollerTool;
import com.velnonex.ibis.configuration.workflowtool.designer.tools.SelectionTool;
import com.velnonex.ibis.configuration.workflowtool.designer.tools.ZoomTool;
import com.velnonex.ibis.configuration.workflowtool.links.LinkData;
import com.velnonex.ibis.configuration.workflowtool.systemdiagram.tools.SystemDiagramContextMenuViewTool;
import com.velnonex.ibis.configuration.workflowtool.systemdiagram.tools.SystemDiagramTooltipTool;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.workflow.I_Workflow;
import com.velnonex.ibis.utils.workflow.I_WorkflowLink;
import com.velnonex.ibis.utils.workflow.I_WorkflowModule;
import com.velnonex.ibis.utils.workflow.ModuleSelectorFactory;

import java.util.ArrayList;
import java.util.Collection;

/**
 * This class contains and manage the system diagram view,
 * installing/uninstalling the corresponding tools, setting
 * the draw and select models and setting the mode and the view
 */
public class SystemDiagramView extends SystemDiagramDrawSurface implements I_SupportsHelp {

  private static final IBISTracer TRACER = IBISTracer
    .getTracer(SystemDiagramView.class);

  // Tools
  private Tool tooltipTool = new SystemDiagramTooltipTool();
  private Tool selectionTool = new SelectionTool();
  private Tool contextMenuTool = new SystemDiagramContextMenuViewTool();
  private Tool zoomTool = new ZoomTool();
  private Tool mouseWheelScrollerTool = new MouseWheelScrollerTool();
  
  /**
   * Filled only by exploreDiagramsWithLinksToThisDiagram. The getter returns this same list
   * object, so callers see later refreshes and can change its contents.
   */
  private final ArrayList<LinkData> diagramsWithLinksToThisDiagram = new ArrayList<LinkData>();

  public SystemDiagramView () {
    super(WorkflowMode.VIEW);
    setModel(new DefaultDrawModel());
    setSelectionModel(new DefaultSelectionModel());
    installTools();
    // Registers this view as the listener, with events arriving through eventOccurred; destructor
    // undoes the registration with the same subject string.
    ObservationManager.register("SERVER_DRAW_MODEL_IS_INVALID_EVENT", this);
  }
  
  @Override
  public void destructor() {
		TRACER.debug("destructor()");
		super.destructor();
		// Uninstalling needs the tool fields still set, which is why cleanToolsReferences runs
		// last.
		uninstallTools();
		ObservationManager.unregister("SERVER_DRAW_MODEL_IS_INVALID_EVENT", this);
		// Must stay after uninstallTools, which dereferences every field and would throw
		// NullPointerException once they are null.
		cleanToolsReferences();
	}

  /**
   * Key this view reports through I_SupportsHelp.
   */
  public String getHelpIdentifier() {
    return "Designer.SystemDiagram.View";
  }

  /**
   * This method installs the tools to the view
   */
  private void installTools() {
    tooltipTool.install(this);
    selectionTool.install(this);
    contextMenuTool.install(this);
    zoomTool.install(this);
    mouseWheelScrollerTool.install(this);
  }
  
  /**
	 * This method uninstalls the tools from the view
	 */
	private void uninstallTools() {
		tooltipTool.uninstall(this);
		selectionTool.uninstall(this);
		contextMenuTool.uninstall(this);
		zoomTool.uninstall(this);
		mouseWheelScrollerTool.uninstall(this);
	}

	/**
	 * This method clean the references to the desginer tools
	 */
	private void cleanToolsReferences() {
		tooltipTool = null;
		selectionTool = null;
		contextMenuTool = null;
		zoomTool = null;
		mouseWheelScrollerTool = null;
	}
	
  /**
   * The view adds no toolbar items of its own and has no toolbar actions to refresh.
   */
  public void appendSpecificToolBarItems(IBISJToolBar toolBar) {}

  public void updateToolBarActions() {}
  
  /**
	 * @return the LinkData information of the links pointing on this system diagram (workflow-links)
	 */
	public ArrayList<LinkData> getDiagramsWithLinksToThisDiagram () {
		return diagramsWithLinksToThisDiagram;
	}
	
	public boolean existDiagramsWithLinksToThisDiagram () {
		// True only after an exploration found at least one matching link.
		return ((diagramsWithLinksToThisDiagram != null) && (!diagramsWithLinksToThisDiagram.isEmpty()));
	}
	
	@Override
	public void exploreDiagramsWithLinksToThisDiagram (WorkflowIdentifier workflowIdentifier) {
		TRACER.debug("exploreDiagramsWithLinksToThisDiagram(workflowIdentifier="+workflowIdentifier+")");
		
		// Cleared first so a repeated call replaces earlier results instead of appending to them.
		this.diagramsWithLinksToThisDiagram.clear();
		
		// get all system diagrams for the tag
		Collection<I_Workflow> systemDiagrams = getWorkflowPanel().getServerWorkflowTree().getAllWorkflows(new String[] { "systemdiagram" }, workflowIdentifier.getWorkflowTag());
		// for each system diagram, find the linked diagrams
		for (I_Workflow systemDiagram : systemDiagrams) {
			// for all modules with workflow-links check their destination
			for (I_WorkflowModule module : systemDiagram.getModules(ModuleSelectorFactory.onlyModulesWithWorkflowLinks())) {
				for (I_WorkflowLink workflowLink : module.getWorkflowLinks()) {
					// Names compare case-insensitively, and each matching link adds its own entry:
					// a module with links to "Main" and "MAIN" while "main" is viewed yields two
					// LinkData entries for the same diagram and module.
					if (workflowIdentifier.getWorkflowName().equalsIgnoreCase(workflowLink.getWorkflowName())) {
						LinkData linkData = new LinkData(false, systemDiagram, module);
						this.diagramsWithLinksToThisDiagram.add(linkData);
					}
				}
			}
		}
	}

	public void eventOccurred (String subject, Object object) {
		TRACER.debug("eventOccurred(subject="+subject+", object="+object+")");
		// Only traces the event; handling, including the draw-model-invalid subject registered
		// above, is done by the superclass.
		super.eventOccurred(subject, object);
	}

	public String getComponentName() {
		return "SystemDiagramView";
	}
}
