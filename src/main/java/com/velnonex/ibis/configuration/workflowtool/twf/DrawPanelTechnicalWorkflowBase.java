/*
 * Shows a workflow as an editable diagram on a Swing draw surface. The constructor links each
 * shape class to its renderer. showWorkflow turns the chosen tree node's workflow into a draw
 * model through TechnicalWorkflowToDrawModelConverter, after it reveals the node in the active
 * tree and clears undo/redo through the ObservationManager. The protected-area checks read
 * editable meta info from element values and climb the model's parent chain to decide whether a
 * selection may be edited. The "Remove" action first deletes the selected modules' repository
 * objects, and the connection queries gather transitions that touch an element, returning null
 * instead of an empty list.
 */
package com.velnonex.ibis.configuration.workflowtool.twf;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.common.IBISClient;
import com.velnonex.ibis.configuration.module.ModuleKey;
import com.velnonex.ibis.configuration.module.ServerModules;
import com.velnonex.ibis.configuration.module.wizard.ModulePropertyHandler;
import com.velnonex.ibis.configuration.repository.RepositoryClient;
import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.ui.components.IBISJToolBar;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.WorkSpace;
import com.velnonex.ibis.configuration.utils.observer.ObservationManager;
import com.velnonex.ibis.configuration.utils.options.WorkbenchDiagramDesignerOptions;
import com.velnonex.ibis.configuration.workflowtool.bpd.MetaInfo;
import com.velnonex.ibis.configuration.workflowtool.designer.AnchoredDrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.DefaultDrawModel;
import com.velnonex.ibis.configuration.workflowtool.designer.DefaultLayerHandler;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElementValue;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawModel;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawSurface;
import com.velnonex.ibis.configuration.workflowtool.designer.generalshapes.Comments;
import com.velnonex.ibis.configuration.workflowtool.designer.generalshapes.CommentsRenderer;
import com.velnonex.ibis.configuration.workflowtool.designer.generalshapes.ConnectionLine;
import com.velnonex.ibis.configuration.workflowtool.designer.generalshapes.ConnectionLineLabel;
import com.velnonex.ibis.configuration.workflowtool.designer.generalshapes.ElementLabel;
import com.velnonex.ibis.configuration.workflowtool.designer.generalshapes.ElementLabelRenderer;
import com.velnonex.ibis.configuration.workflowtool.designer.generalshapes.Frames;
import com.velnonex.ibis.configuration.workflowtool.designer.generalshapes.FramesRenderer;
import com.velnonex.ibis.configuration.workflowtool.designer.generalshapes.ImageDrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.generalshapes.TextDrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.generalshapes.TextDrawElementRenderer;
import com.velnonex.ibis.configuration.workflowtool.el.shapes.Flow;
import com.velnonex.ibis.configuration.workflowtool.el.shapes.FlowChild;
import com.velnonex.ibis.configuration.workflowtool.el.shapes.FlowChildRenderer;
import com.velnonex.ibis.configuration.workflowtool.el.shapes.FlowRenderer;
import com.velnonex.ibis.configuration.workflowtool.el.shapes.ForEach;
import com.velnonex.ibis.configuration.workflowtool.el.shapes.ForEachChild;
import com.velnonex.ibis.configuration.workflowtool.el.shapes.ForEachChildRenderer;
import com.velnonex.ibis.configuration.workflowtool.el.shapes.ForEachRenderer;
import com.velnonex.ibis.configuration.workflowtool.el.shapes.If;
import com.velnonex.ibis.configuration.workflowtool.el.shapes.IfChild;
import com.velnonex.ibis.configuration.workflowtool.el.shapes.IfChildRenderer;
import com.velnonex.ibis.configuration.workflowtool.el.shapes.IfRenderer;
import com.velnonex.ibis.configuration.workflowtool.el.shapes.Pick;
import com.velnonex.ibis.configuration.workflowtool.el.shapes.PickChild;
import com.velnonex.ibis.configuration.workflowtool.el.shapes.PickChildRenderer;
import com.velnonex.ibis.configuration.workflowtool.el.shapes.PickRenderer;
import com.velnonex.ibis.configuration.workflowtool.el.shapes.Procezz;
import com.velnonex.ibis.configuration.workflowtool.el.shapes.ProcezzRenderer;
import com.velnonex.ibis.configuration.workflowtool.el.shapes.RepeatUntil;
import com.velnonex.ibis.configuration.workflowtool.el.shapes.RepeatUntilChild;
import com.velnonex.ibis.configuration.workflowtool.el.shapes.RepeatUntilChildRenderer;
import com.velnonex.ibis.configuration.workflowtool.el.shapes.RepeatUntilRenderer;
import com.velnonex.ibis.configuration.workflowtool.el.shapes.Scope;
import com.velnonex.ibis.configuration.workflowtool.el.shapes.ScopeChild;
import com.velnonex.ibis.configuration.workflowtool.el.shapes.ScopeChildRenderer;
import com.velnonex.ibis.configuration.workflowtool.el.shapes.ScopeHandlerChild;
import com.velnonex.ibis.configuration.workflowtool.el.shapes.ScopeHandlerChildRenderer;
import com.velnonex.ibis.configuration.workflowtool.el.shapes.ScopeRenderer;
import com.velnonex.ibis.configuration.workflowtool.el.shapes.ScopeTransition;
import com.velnonex.ibis.configuration.workflowtool.el.shapes.ScopeTransitionRenderer;
import com.velnonex.ibis.configuration.workflowtool.el.shapes.Switch;
import com.velnonex.ibis.configuration.workflowtool.el.shapes.SwitchChild;
import com.velnonex.ibis.configuration.workflowtool.el.shapes.SwitchChildRenderer;
import com.velnonex.ibis.configuration.workflowtool.el.shapes.SwitchRenderer;
import com.velnonex.ibis.configuration.workflowtool.el.shapes.While;
import com.velnonex.ibis.configuration.workflowtool.el.shapes.WhileChild;
import com.velnonex.ibis.configuration.workflowtool.el.shapes.WhileChildRenderer;
import com.velnonex.ibis.configuration.workflowtool.el.shapes.WhileRenderer;
import com.velnonex.ibis.configuration.workflowtool.links.shapes.LinkChangesElement;
import com.velnonex.ibis.configuration.workflowtool.links.shapes.LinkChangesElementRenderer;
import com.velnonex.ibis.configuration.workflowtool.links.shapes.WorkflowLink;
import com.velnonex.ibis.configuration.workflowtool.trees.WorkflowTreeNode;
import com.velnonex.ibis.configuration.workflowtool.twf.converter.TechnicalWorkflowToDrawModelConverter;
import com.velnonex.ibis.configuration.workflowtool.twf.shapes.AdditionalSettingsIndicator;
import com.velnonex.ibis.configuration.workflowtool.twf.shapes.AdditionalSettingsIndicatorRenderer;
import com.velnonex.ibis.configuration.workflowtool.twf.shapes.CommentIndicator;
import com.velnonex.ibis.configuration.workflowtool.twf.shapes.CommentIndicatorRenderer;
import com.velnonex.ibis.configuration.workflowtool.twf.shapes.ErrorTransition;
import com.velnonex.ibis.configuration.workflowtool.twf.shapes.ErrorTransitionRenderer;
import com.velnonex.ibis.configuration.workflowtool.twf.shapes.ImageRenderer;
import com.velnonex.ibis.configuration.workflowtool.twf.shapes.ModuleTransition;
import com.velnonex.ibis.configuration.workflowtool.twf.shapes.ModuleTransitionRenderer;
import com.velnonex.ibis.configuration.workflowtool.twf.shapes.PartnerManagement;
import com.velnonex.ibis.configuration.workflowtool.twf.shapes.PartnerManagementChild;
import com.velnonex.ibis.configuration.workflowtool.twf.shapes.PartnerManagementChildRenderer;
import com.velnonex.ibis.configuration.workflowtool.twf.shapes.PartnerManagementRenderer;
import com.velnonex.ibis.configuration.workflowtool.twf.shapes.SchedulerIndicator;
import com.velnonex.ibis.configuration.workflowtool.twf.shapes.SchedulerIndicatorRenderer;
import com.velnonex.ibis.configuration.workflowtool.twf.shapes.StandbyTransition;
import com.velnonex.ibis.configuration.workflowtool.twf.shapes.StandbyTransitionRenderer;
import com.velnonex.ibis.configuration.workflowtool.twf.shapes.TechnicalWorkflowConnectionLineLabelRenderer;
import com.velnonex.ibis.configuration.workflowtool.twf.shapes.TechnicalWorkflowLinkRenderer;
import com.velnonex.ibis.configuration.workflowtool.twf.shapes.TechnicalWorkflowModule;
import com.velnonex.ibis.configuration.workflowtool.twf.shapes.TechnicalWorkflowModuleRenderer;
import com.velnonex.ibis.configuration.workflowtool.twf.shapes.TestModePointDrawElement;
import com.velnonex.ibis.configuration.workflowtool.twf.shapes.TestModePointDrawElementRenderer;
import com.velnonex.ibis.configuration.workflowtool.twf.shapes.TransactionScope;
import com.velnonex.ibis.configuration.workflowtool.twf.shapes.TransactionScopeChild;
import com.velnonex.ibis.configuration.workflowtool.twf.shapes.TransactionScopeChildRenderer;
import com.velnonex.ibis.configuration.workflowtool.twf.shapes.TransactionScopeHandlerChild;
import com.velnonex.ibis.configuration.workflowtool.twf.shapes.TransactionScopeHandlerChildRenderer;
import com.velnonex.ibis.configuration.workflowtool.twf.shapes.TransactionScopeRenderer;
import com.velnonex.ibis.configuration.workflowtool.twf.shapes.VariablesIndicator;
import com.velnonex.ibis.configuration.workflowtool.twf.shapes.VariablesIndicatorRenderer;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.workflow.I_Workflow;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JCheckBox;

/**
 * A {@link DrawSurface} implementation which is displaying {@link I_Workflow} as a {@link DrawModel}.
 */
public abstract class DrawPanelTechnicalWorkflowBase extends DrawSurface {


	/**
	 * One tracer shared by all instances and by the static restoreWorkSpace, so it is a
	 * class-level constant.
	 */
	private static final IBISTracer TRACER = IBISTracer.getTracer( DrawPanelTechnicalWorkflowBase.class );


	/**
	 * creates an empty DrawPanel
	 */
	public DrawPanelTechnicalWorkflowBase() {
		super();
		// Each call registers the renderer the surface uses to draw elements of that shape class,
		// so a new shape type needs its own entry here.
		setDrawElementRenderer(TechnicalWorkflowModule.class, new TechnicalWorkflowModuleRenderer());
		setDrawElementRenderer(ModuleTransition.class, new ModuleTransitionRenderer());
		setDrawElementRenderer(ErrorTransition.class, new ErrorTransitionRenderer());
		setDrawElementRenderer(StandbyTransition.class, new StandbyTransitionRenderer());
		setDrawElementRenderer(ScopeTransition.class, new ScopeTransitionRenderer());
		setDrawElementRenderer(CommentIndicator.class, new CommentIndicatorRenderer());
		setDrawElementRenderer(VariablesIndicator.class, new VariablesIndicatorRenderer());
		setDrawElementRenderer(SchedulerIndicator.class, new SchedulerIndicatorRenderer());
		setDrawElementRenderer(AdditionalSettingsIndicator.class, new AdditionalSettingsIndicatorRenderer());
		setDrawElementRenderer(WorkflowLink.class, new TechnicalWorkflowLinkRenderer());
		setDrawElementRenderer(LinkChangesElement.class, new LinkChangesElementRenderer());
		setDrawElementRenderer(TestModePointDrawElement.class, new TestModePointDrawElementRenderer());
		setDrawElementRenderer(ElementLabel.class, new ElementLabelRenderer());
		// Connection line labels are generic shapes, but here they are drawn by a
		// workflow-specific renderer instead of a generic one.
		setDrawElementRenderer(ConnectionLineLabel.class, new TechnicalWorkflowConnectionLineLabelRenderer());
		setDrawElementRenderer(Frames.class, new FramesRenderer());
		setDrawElementRenderer(Comments.class, new CommentsRenderer());
		setDrawElementRenderer(TextDrawElement.class, new TextDrawElementRenderer());

		//EL
		setDrawElementRenderer(PartnerManagement.class, new PartnerManagementRenderer());
		setDrawElementRenderer(PartnerManagementChild.class, new PartnerManagementChildRenderer());

		setDrawElementRenderer(Procezz.class, new ProcezzRenderer());

		// Block shapes come as a container plus a child renderer. Scope and TransactionScope also
		// register a separate handler-child renderer, and each needs an entry for its parts to be
		// drawn.
		setDrawElementRenderer(Scope.class, new ScopeRenderer());
		setDrawElementRenderer(ScopeChild.class, new ScopeChildRenderer());
		setDrawElementRenderer(ScopeHandlerChild.class, new ScopeHandlerChildRenderer());

		setDrawElementRenderer(Flow.class, new FlowRenderer());
		setDrawElementRenderer(FlowChild.class, new FlowChildRenderer());

		setDrawElementRenderer(Pick.class, new PickRenderer());
		setDrawElementRenderer(PickChild.class, new PickChildRenderer());

		setDrawElementRenderer(Switch.class, new SwitchRenderer());
		setDrawElementRenderer(SwitchChild.class, new SwitchChildRenderer());

		setDrawElementRenderer(If.class, new IfRenderer());
		setDrawElementRenderer(IfChild.class, new IfChildRenderer());

		setDrawElementRenderer(While.class, new WhileRenderer());
		setDrawElementRenderer(WhileChild.class, new WhileChildRenderer());

		setDrawElementRenderer(RepeatUntil.class, new RepeatUntilRenderer());
		setDrawElementRenderer(RepeatUntilChild.class, new RepeatUntilChildRenderer());

		setDrawElementRenderer(ForEach.class, new ForEachRenderer());
		setDrawElementRenderer(ForEachChild.class, new ForEachChildRenderer());

		setDrawElementRenderer(TransactionScope.class, new TransactionScopeRenderer());
		setDrawElementRenderer(TransactionScopeChild.class, new TransactionScopeChildRenderer());
		setDrawElementRenderer(TransactionScopeHandlerChild.class, new TransactionScopeHandlerChildRenderer());

		// Image elements from the generic shapes package are drawn by the renderer in this
		// package's shapes.
		setDrawElementRenderer(ImageDrawElement.class, new ImageRenderer());

        // The layer handler is built with this surface as its argument and is installed after all
        // renderers are registered.
        setLayerHandler(new DefaultLayerHandler(this));
    }

	@Override
	public void destructor() {

    	// Adds no cleanup of its own; teardown is left entirely to the base surface.
    	super.destructor();
	}

	/**
	 * creates a new {@link DrawElement} based on the given meta information
	 *
	 * @see com.velnonex.ibis.configuration.workflowtool.designer.DrawPalette
	 *
	 * @param dndIdentifier the id of the element
	 * @param dndSubIdentifier an optional sub id, not used here
	 * @param position The position inside the current panel
	 * @return the created {@link DrawElement}
	 */
	@Override
	public DrawElement createDrawElement(String dndIdentifier, String dndSubIdentifier, Point position) {
		// The palette identifier alone picks the element type. The sub-identifier is ignored, and
		// the drop position goes to the factory unchanged.
		return TWFElementFactory.createDrawElement( dndIdentifier, position );
	}

	@Override
	public DrawElementValue createDrawElementValue() {
		// New element values are always marked as local-diagram values, whatever getDiagramType
		// reports on this surface.
		return new TechnicalWorkflowDrawElementValue(TechnicalWorkflowToDrawModelConverter.DiagramType.LocalDiagram);
	}

	public TechnicalWorkflowToDrawModelConverter.DiagramType getDiagramType() {
		// The base reports a server diagram, and subclasses override this to report a local one.
		// Both localMode and the conversion in showWorkflow depend on this value.
		return TechnicalWorkflowToDrawModelConverter.DiagramType.ServerDiagram;
	}

	public boolean localMode() {
		// True only when a subclass returns LocalDiagram from getDiagramType; in this base it is
		// always false.
		return this.getDiagramType() == TechnicalWorkflowToDrawModelConverter.DiagramType.LocalDiagram;
	}

	public boolean isTechnicalWorkflow() {
		// Needs a current workflow tree node, because the node and its workflow are dereferenced
		// without a check.
		return getCurrentWorkflowTreeNode().getWorkflow().isOfType("technical");
	}

	public boolean isELMode() {
		// EL mode is off in this base; a subclass can override this to switch it on.
		return false;
	}

    public boolean isWorkflowWithProtectedAreas() {
        // Stays false when no tree node is shown, so a blank surface counts as having no protected
        // areas.
        boolean result = false;
        WorkflowTreeNode currentWorkflowTreeNode = getCurrentWorkflowTreeNode();
        if (currentWorkflowTreeNode != null) {
            result = currentWorkflowTreeNode.getWorkflow().isWithProtectedAreas();
        }

        return result;
    }

	/**
	 * True only if the workflow has protected areas, the element is not null, and its value
	 * carries non-empty meta info whose isEditable is true. Every other case returns false.
	 */
	public boolean isNonProtectedElementInProtectedWorkflow(DrawElement drawElement) {
		boolean result = false;

		// In a workflow without protected areas this always returns false. So
		// allElementsBelongToNonProtectedArea then returns false for any non-empty list.
		if (this.isWorkflowWithProtectedAreas() && drawElement != null) {
			TechnicalWorkflowDrawElementValue twfDrawElementValue;
			// An anchored element such as a label or indicator has no editable status of its own,
			// so its parent's value is checked instead. The cast assumes the value is a
			// TechnicalWorkflowDrawElementValue, or a ClassCastException is thrown.
			if (drawElement instanceof AnchoredDrawElement) {
				twfDrawElementValue = (TechnicalWorkflowDrawElementValue) (((AnchoredDrawElement) drawElement).getParent().getDrawElementValue());
			} else {
				twfDrawElementValue = (TechnicalWorkflowDrawElementValue) (drawElement.getDrawElementValue());
			}
			// A value that is missing or has empty meta info yields null here, so such elements
			// count as protected.
			MetaInfo metaInfo = twfDrawElementValue != null && StringUtil.isSet(twfDrawElementValue.getMetaInfo()) ? MetaInfo.getInstance(twfDrawElementValue.getMetaInfo()) : null;
			result = metaInfo != null && metaInfo.isEditable();
		}

		return result;
	}

	/**
	 * Returns false for a null or empty list. Otherwise it returns true only if every element, or
	 * one of its ancestors in the model, is editable.
	 */
	public boolean allElementsBelongToNonProtectedArea(List<? extends DrawElement> drawElements) {
		boolean result = false;

		if (drawElements != null && !drawElements.isEmpty()) {
			// Each element is first replaced by the elements that carry editability. A connection
			// line becomes its source and target, and an anchored element becomes its parent. For
			// example, a line from module A to module B becomes [A, B], and both must pass.
			ArrayList<DrawElement> checkElements = new ArrayList<>();
			for (DrawElement drawElement : drawElements) {
				if (drawElement instanceof ConnectionLine) {
					checkElements.add(((ConnectionLine) drawElement).getSource());
					checkElements.add(((ConnectionLine) drawElement).getTarget());
				} else if (drawElement instanceof AnchoredDrawElement) {
					checkElements.add(((AnchoredDrawElement) drawElement).getParent());
				} else {
					checkElements.add(drawElement);
				}
			}

			// Starts optimistic, and the first element that fails sets false and stops the scan.
			result = true;
			for (DrawElement checkDrawElement : checkElements) {
				DrawElement de = checkDrawElement;
				boolean nonProtected = false;
				// The do-while tests the element itself before any ancestor. For example, if A has
				// no meta info but sits inside an editable frame F, the second pass tests F and A
				// counts as non-protected.
				do {
					if (this.isNonProtectedElementInProtectedWorkflow(de)) {
						nonProtected = true;
					}
				} while (nonProtected == false && (de = this.getModel().getParentDrawElement(de)) != null);
				// No editable element was found anywhere on this element's parent chain, so the
				// whole selection fails.
				if (nonProtected == false) {
					result = false;
					break;
				}
			}
		}

		return result;
	}

	/**
	 * only traces the call
	 */
	public static void restoreWorkSpace(){
		// Has no effect besides the debug trace.
		TRACER.debug("restoreWorkSpace()");
	}

	/**
	 * On "Remove" while the server workflow tree is selected, the repository objects of the
	 * selected elements are removed before the base class handles the event.
	 */
	@Override
	public void actionPerformed( ActionEvent event ) {
		TRACER.debug("actionPerformed(...)");

		// The action is told apart by its source text, and only the exact text "Remove" gets
		// special handling.
		String sourceText = getSourceText(event);

		if ( "Remove".equals(sourceText)) {
			// Repository objects are deleted only while the server workflow tree tab is selected;
			// for local workflows, Remove goes straight to the base class.
			if ( BasePanel.getWorkflowPanel().isServerWorkflowTreeTabbedPaneSelected() ) {
				// Runs before the base handler, so it reads the selection as it stood when the
				// event arrived.
				removeRepository();
			}
			super.actionPerformed(event);
		} else {
			TRACER.debug("actionPerformed not here implemented, call base class");
			super.actionPerformed(event);
		}
	}

	/**
	 * If an element (or any elements) is selected, this method can be used to remove these elements from repository.
	 */
	private void removeRepository() {	
		// Each selected element with a value is treated as a module. Its name and the key "head"
		// look up the module's properties, and its "JS.repopath" property gives the repository
		// path to delete.
		List<DrawElement> all = getSelectionModel().getAll();

		for (DrawElement element : all) {
			// Elements without a value have no module name to look up and are skipped.
			if (element.getDrawElementValue() == null)
				continue;
			String s = element.getDrawElementValue().getName().toString();
			ModulePropertyHandler head = ServerModules.getInstance().getModulePropertyHandler(new ModuleKey(s, "head"));
			String property = head.getProperty("JS.repopath");
			// Deletes one object per module. A VelnonexException from one deletion is logged, and
			// the loop goes on with the next element.
			removeRepositoryObject(property);
		}

	}

	/**
	 * remove an object from repository
	 * @param repoPath the repository path of the object
	 */
	private void removeRepositoryObject(String repoPath) {
		// A new repository client is built on every call from the non-blocking client instance and
		// the current user's name, client UID and additional user group.
		RepositoryClient repositoryClient = new RepositoryClient(IBISClient.getNonBlockingInstance(), CurrentUser.getName(),
          CurrentUser.getClientUID(), CurrentUser.getUsedAdditionalUserGroup());
		try {
			repositoryClient.deleteObject(repoPath);
		} catch (VelnonexException e) {
			TRACER.warn("Remove repository object failed.", e);
		}
	}

	/**
	 * creates a drawmodel from the given workflowtreenode
	 */
	@Override
	public void showWorkflow(WorkflowTreeNode workflowTreeNode, Rectangle scrollTo) {

		// The base class handles the node first; the tree sync, undo clearing and model
		// replacement below follow it.
		super.showWorkflow(workflowTreeNode, scrollTo);

		// Reveals the node in whichever tree tab is active, either server or local.
		if ( BasePanel.getWorkflowPanel().isServerWorkflowTreeTabbedPaneSelected() ) {
			BasePanel.getWorkflowPanel().getServerWorkflowTree().showTreeNode(workflowTreeNode);
		} else {
			BasePanel.getWorkflowPanel().getLocalWorkflowTree().showTreeNode(workflowTreeNode);
		}

		// Clears the module-model-invalid flag whenever a workflow is shown.
		if(isModuleModelInvalid()){
			setModuleModelInvalid(false);
		}

		
		// Sent synchronously before the model is replaced, so undo/redo listeners have cleared
		// their history before the new model is set.
		ObservationManager.notifySync( "WORKFLOW_UNDOREDO_CLEAR" );
		// A null node, or a node without workflow data, gets an empty DefaultDrawModel instead of
		// a converted one.
		if ( workflowTreeNode != null && workflowTreeNode.isNodeWithWorkflowData() ) {

			I_Workflow workflow = workflowTreeNode.getWorkflow();
			
			boolean processWorkflowConnectorLinks =
					WorkSpace.getBooleanProperty(WorkbenchDiagramDesignerOptions.ProcessWorkflowConnectorLinks);

            // The conversion uses this surface's diagram type and the workspace option for
            // workflow connector links; the other flags are always passed as true.
            DrawModel newDrawModel = TechnicalWorkflowToDrawModelConverter.convert(workflow, getDiagramType(), true, processWorkflowConnectorLinks, true, true, true);
            setModel(newDrawModel);
            // Runs after the new model is set, so the workflow's module variable information is
            // loaded for the diagram just shown.
            workflow.getVariableDefinitions().ensureModuleVariableInfosAreLoaded();
		} else {
			setModel(new DefaultDrawModel());
		}
		// Sent in both branches with this surface as the argument, so listeners always learn that
		// the shown model changed, even when it is empty.
		ObservationManager.notifySync( "DrawSurfaceHasNewWorkflow", this );

	}

	
	/**
	 * Adds three check boxes bound to workspace display options. addOrNotActionCheckBox returns an
	 * Optional, and only when a box was added is its initial state read from the WorkSpace.
	 * Toggling a box writes the option and repaints the surface.
	 */
	protected void addModuleInfoMenu(IBISJToolBar toolbar) {
		toolbar.addSeparator();

		toolbar.addOrNotActionCheckBox(new AbstractToolsetAction(getLangString("ShowModuleNames")) {

			@Override
			public void perform(ActionEvent e) {
				// The event source is cast to JCheckBox, so this action is only for check-box
				// components.
				boolean selected = ((JCheckBox)e.getSource()).isSelected();
				WorkSpace.setBooleanProperty(WorkbenchDiagramDesignerOptions.ShowModuleNames, selected);
				// Repaints so the whole diagram is redrawn with the changed option.
				DrawPanelTechnicalWorkflowBase.this.repaint();
			}
		}, "ShowModuleNames")
		.ifPresent(checkBox -> {
			checkBox.setSelected(WorkSpace.getBooleanProperty(WorkbenchDiagramDesignerOptions.ShowModuleNames));
		});

		toolbar.addOrNotActionCheckBox(new AbstractToolsetAction(getLangString("ShowModuleVersions")) {

			@Override
			public void perform(ActionEvent e) {
				boolean selected = ((JCheckBox)e.getSource()).isSelected();
				WorkSpace.setBooleanProperty(WorkbenchDiagramDesignerOptions.ShowModuleVersions, selected);
				DrawPanelTechnicalWorkflowBase.this.repaint();
			}
		}, "ShowModuleVersion")
		.ifPresent(checkbox -> {
			checkbox.setSelected(WorkSpace.getBooleanProperty(WorkbenchDiagramDesignerOptions.ShowModuleVersions));
		});

		toolbar.addOrNotActionCheckBox(new AbstractToolsetAction(getLangString("ShowModuleIds")) {

			@Override
			public void perform(ActionEvent e) {
				boolean selected = ((JCheckBox)e.getSource()).isSelected();
				WorkSpace.setBooleanProperty(WorkbenchDiagramDesignerOptions.ShowModuleIDs, selected);
				DrawPanelTechnicalWorkflowBase.this.repaint();
			}
		}, "ShowModuleIDs")
		 .ifPresent(checkbox -> {
			checkbox.setSelected(WorkSpace.getBooleanProperty(WorkbenchDiagramDesignerOptions.ShowModuleIDs));
		});
	}

	@Override
	public List<DrawElement> getConnectedModulesWithSource(DrawElement sourceDrawElement) {
		// Applies the static helper to the model currently shown.
		return getModuleTransitionConnectedModulesWithSource(getModel(), sourceDrawElement);
	}


	/**
	 * Returns the targets of every module transition that starts at the given element. It returns
	 * null, not an empty list, when there are none. A target reached by two transitions appears
	 * twice.
	 */
	public static List<DrawElement> getModuleTransitionConnectedModulesWithSource(DrawModel drawModel, DrawElement sourceDrawElement) {
		List<DrawElement> result = null;

		for (ModuleTransition moduleTransition : drawModel.getConnectionLinesByClass(ModuleTransition.class)) {
			if (moduleTransition.isSource(sourceDrawElement)) {
				// The list is created on the first match, which keeps null as the "no transitions"
				// result.
				if (result == null) {
					result = new ArrayList<>();
				}
				result.add(moduleTransition.getTarget());
			}
		}

		return result;
	}

	/**
	 * The element is matched as the target of each module transition, and the transitions' sources
	 * are returned. As with the source variant, the result is null when nothing matches.
	 */
	public static ArrayList<DrawElement> getModuleTransitionConnectedModulesWithTarget(DrawModel drawModel, DrawElement sourceDrawElement) {
		ArrayList<DrawElement> result = null;

		for (ModuleTransition moduleTransition : drawModel.getConnectionLinesByClass(ModuleTransition.class)) {
			if (moduleTransition.isTarget(sourceDrawElement)) {
				if (result == null) {
					result = new ArrayList<>();
				}
				result.add(moduleTransition.getSource());
			}
		}

		return result;
	}

	public ArrayList<ScopeTransition> getScopeTransitionConnectedWithScopeHandlerChildAsSource(ScopeHandlerChild sourceDrawElement) {
		// Returns the scope transitions that leave the given handler child, or null if there are
		// none.
		return getConnectionLines(ScopeTransition.class, sourceDrawElement, true);
	}

	/**
	 * Returns module transitions leaving the element, or null if it has none.
	 */
	public ArrayList<ModuleTransition> getModuleTransitionsWithSource(DrawElement sourceDrawElement) {
		return getConnectionLines(ModuleTransition.class, sourceDrawElement, true);
	}

	/**
	 * Returns module transitions entering the element, or null if it has none.
	 */
	public ArrayList<ModuleTransition> getModuleTransitionsWithTarget(DrawElement targetDrawElement) {
		return getConnectionLines(ModuleTransition.class, targetDrawElement, false);
	}


	/**
	 * @param searchForSource either search for ConnectionLines with "drawElement" as source (<code>true</code>) - or as target (<code>false</code>)
	 *
	 * @return the matching connection lines, or <code>null</code> if there are none
	 */
	public <T> ArrayList<T> getConnectionLines(Class<T> connectionLineClass, DrawElement drawElement, boolean searchForSource) {
		// The result list is created lazily, so callers must handle null when nothing matches. For
		// example, if an element is the source of two of five ModuleTransitions, the search with
		// searchForSource true returns those two.
		ArrayList<T> result = null;
		ArrayList<T> connectionLines = this.getModel().getConnectionLinesByClass(connectionLineClass);
		if (connectionLines.isEmpty() == false) {
			for (T connectionLine1 : connectionLines) {
				// Each entry is cast to ConnectionLine, so connectionLineClass must be a
				// connection line subtype, or a ClassCastException is thrown.
				ConnectionLine connectionLine = (ConnectionLine) connectionLine1;
				// searchForSource picks which end is compared: true tests the source end and false
				// tests the target end.
				if ((searchForSource && connectionLine.isSource(drawElement)) || (!searchForSource && connectionLine.isTarget(drawElement))) {
					if (result == null) {
						result = new ArrayList<T>();
					}
					result.add(connectionLineClass.cast(connectionLine));
				}
			}
		}

		return result;
	}



}
