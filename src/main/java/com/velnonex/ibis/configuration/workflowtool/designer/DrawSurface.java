package com.velnonex.ibis.configuration.workflowtool.designer;

import com.velnonex.ibis.client.globalvariable.GlobalVariableUtil;
import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.configuration.IBISConfigurationSuite;
import com.velnonex.ibis.configuration.module.ModuleData;
import com.velnonex.ibis.configuration.ui.components.IBISJToolBar;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.WorkSpace;
import com.velnonex.ibis.configuration.utils.observer.ObservationManager;
import com.velnonex.ibis.configuration.utils.observer.ObservationObserver;
import com.velnonex.ibis.configuration.utils.options.WorkbenchDiagramDesignerOptions;
import com.velnonex.ibis.configuration.versioning.ServerTaglists;
import com.velnonex.ibis.configuration.workflowtool.DesignerLanguageUtil;
import com.velnonex.ibis.configuration.workflowtool.WorkflowIdentifier;
import com.velnonex.ibis.configuration.workflowtool.designer.generalshapes.ConnectionLine;
import com.velnonex.ibis.configuration.workflowtool.designer.generalshapes.ConnectionLineLabel;
import com.velnonex.ibis.configuration.workflowtool.designer.generalshapes.ElementLabel;
import com.velnonex.ibis.configuration.workflowtool.designer.grid.GridPainter;
import com.velnonex.ibis.configuration.workflowtool.designer.grid.I_GridPainter;
import com.velnonex.ibis.configuration.workflowtool.designer.scaler.OneForAllScaler;
import com.velnonex.ibis.configuration.workflowtool.designer.scaler.Scaler;
import com.velnonex.ibis.configuration.workflowtool.designer.styleable.StyleableDrawElementUtil;
import com.velnonex.ibis.configuration.workflowtool.designer.tools.ClipboardTool;
import com.velnonex.ibis.configuration.workflowtool.designer.undoredo.UndoableAddDrawElementEdit;
import com.velnonex.ibis.configuration.workflowtool.designer.undoredo.UndoableDrawElementGroupingEdit;
import com.velnonex.ibis.configuration.workflowtool.el.shapes.ELChild;
import com.velnonex.ibis.configuration.workflowtool.el.shapes.ELDrawElement;
import com.velnonex.ibis.configuration.workflowtool.trees.WorkflowTagTreeNode;
import com.velnonex.ibis.configuration.workflowtool.trees.WorkflowTreeNode;
import com.velnonex.ibis.configuration.workflowtool.trees.WorkflowVersionTreeNode;
import com.velnonex.ibis.configuration.workflowtool.twf.TechnicalWorkflowDrawElementValue;
import com.velnonex.ibis.configuration.workflowtool.twf.shapes.TechnicalWorkflowModule;
import com.velnonex.ibis.configuration.workflowtool.utils.DiagramBlockedDetector;
import com.velnonex.ibis.configuration.workflowtool.utils.LastEditorUserNameExtractor;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.workflow.I_Workflow;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.CellRendererPane;
import javax.swing.JScrollPane;
import javax.swing.RepaintManager;
import javax.swing.SwingUtilities;
import javax.swing.undo.UndoableEdit;

import org.noos.xing.mydoggy.ToolWindow;

/**
 * Base class for all components which allow to show a 2D vector graphic.
 */
public abstract class DrawSurface extends BasePanel
                                  implements DrawModelListener, SelectionListener, MouseMotionListener, ObservationObserver {
    /**
     * Required serialization id.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Standard tracer.
     */
    private static final IBISTracer TRACER = IBISTracer.getTracer(DrawSurface.class);

    /**
     * Event which is sent if the current draw surface has a new workflow.
     */
    public static final String DRAWSURFACE_HAS_NEW_WORKFLOW_EVENT = "DrawSurfaceHasNewWorkflow";

    /**
     * Event which is sent if the server draw model is invalid.
     */
    public static final String SERVER_DRAW_MODEL_IS_INVALID_EVENT = "SERVER_DRAW_MODEL_IS_INVALID_EVENT";

    /**
     * Event which is sent if the local draw model is invalid.
     */
    public static final String LOCAL_DRAW_MODEL_IS_INVALID_EVENT = "LOCAL_DRAW_MODEL_IS_INVALID_EVENT";

    /**
     * A tweak value used by the draw surface in order to have more space in the view when the new rectangles which define the
     * diagram size are drawn. The drawn rectangle will be enlarged by this defined value.
     */
    private static final int DRAW_SURFACE_VIEW_PORT_OFFSET = 60;

    /**
     * An offset to be used for giving a bit more space on the four sides of the rectangle that defines the clipped rectangle of
     * a diagram.
     */
    private static final double CLIPPED_RECTANGLE_OFFSET = 20;

    /**
     * True if pasted modules should be pasted as new modules, false if they should be pasted as the same modules.
     */
    private boolean pasteAsNewModule = false;

    /**
     * The draw model which contains the draw data.
     */
    protected DrawModel drawModel;

    /**
     * The selection model which handles which draw elements are selected.
     */
    protected SelectionModel selectionModel;

    /**
     * The layer handler which handles the correct layer of the draw elements.
     */
    protected LayerHandler layerHandler = null;

    /**
     * The scaler which can be modified in order to zoom the drawn graphic.
     */
    protected Scaler scaler;

    /**
     * The draw element renderers which correlate to the drawable element.<br>
     * Maps from a draw element (in the form of a class) to the renderer of such an element instance.
     */
    private transient Map<Class<?>, DrawElementRenderer> rendererMap = new HashMap<>();

    /**
     * The renderer pane used to paint all draw elements.
     */
    private CellRendererPane cellRendererPane = new DrawSurfaceRendererPane();

    /**
     * The current draw element which is currently hovered. Some draw elements support a different rendering style when the mouse
     * is hovering over them.
     */
    private transient DrawElement hoveredDrawElement = null;

    /**
     * The draw element finder which supports to find a draw element on the draw surface.
     */
    private DrawElementQuickFindAction drawElementFinder = null;

    /**
     * The current scroll pane which encloses the draw surface.<br>
     * To scroll or to move areas of the draw surface, the scroll pane is necessary as enclosing container.
     */
    private JScrollPane scrollPane;

    /**
     * The maximum x coordinate of the current panel.
     */
    private int xPanelMaxCurrent = 0;

    /**
     * The maximum y coordinate of the current panel.
     */
    private int yPanelMaxCurrent = 0;

    /**
     * The current workflow tree node.<br>
     * <code>null</code> means no workflow is displayed.
     */
    private WorkflowTreeNode currentWorkflowTreeNode = null;

    /**
     * Mouse listener which requests the focus on mouse press (click somewhere).
     */
    private transient RequestFocusMouseListener requestFocusMouseListener;

    /**
     * Determines if the model (workflows and modules) are currently invalid or not.
     */
    private boolean moduleModelInvalid = false;

    /**
     * Reusable rectangle for the decorated bounds.
     */
    private final Rectangle reusableDecoratedBounds = new Rectangle();

    /**
     * Intermediated dirty regions.
     */
    private Rectangle reusableDirtyRegions = new Rectangle();

    /**
     * Reusable rectangle to avoid new().
     */
    private final Rectangle reusableVisibleRect = new Rectangle();

    /**
     * Reusable preferred dimension to avoid new().
     */
    private final Dimension reusablePreferredDimension = new Dimension();

    /**
     * The rubber band to select multiple draw elements.
     */
    private transient RubberBand rubberBand = new RubberBand();

    /**
     * The language that should be used inside the draw elements. <code>null</code> means the default language is used.
     */
    private String language = null;

    /**
     * The designer tool window manager which administrates the tool windows of the designer.
     */
    private DesignerToolWindowManager designerToolWindowManager;

    /**
     * The draw surface constructor without any arguments.
     */
    public DrawSurface() {
        super();
        // With focus traversal keys disabled, Tab and Shift+Tab are delivered as key events to the
        // surface instead of moving the focus away.
        this.setFocusTraversalKeysEnabled(false);

        scaler = new OneForAllScaler();

        setLanguage(DesignerLanguageUtil.getUsedLanguage());

        requestFocusMouseListener = new RequestFocusMouseListener();
        addMouseListener(requestFocusMouseListener);

        setOpaque(true);
        setAutoscrolls(true);

        addMouseMotionListener(this);

        // The renderer pane must be a child so CellRendererPane can paint through it.
        // paintChildren is empty, so the pane itself is never painted as a child.
        add(cellRendererPane);
        drawElementFinder = new DrawElementQuickFindAction();
        drawElementFinder.registerKeyBoardEvents(this);

        // Both subjects are unregistered again in destructor(). The "TOOLSET_DESTRUCTOR" event
        // itself calls destructor().
        ObservationManager.register("DesignerLanguageChanged", this);
        ObservationManager.register("TOOLSET_DESTRUCTOR", this);
    }

    /**
     * Destructor method, which dereferences all data which could be referenced.
     */
    public void destructor() {
        TRACER.debug("destructor()");
        // After this method, most calls on the surface throw NullPointerException, because scaler,
        // the models, layerHandler and rubberBand are cleared.
        scaler = null;

        setCurrentWorkflowTreeNode(null);
        scrollPane = null;
        this.removeMouseListener(requestFocusMouseListener);
        requestFocusMouseListener = null;
        // The key bindings are removed while the finder still exists, then the reference is
        // dropped.
        drawElementFinder.unRegisterKeyBoardEvents(this);
        drawElementFinder = null;

        if (drawModel != null) {
            // All listeners are taken off the models before the references are cleared, so the
            // models stop calling back into this surface.
            drawModel.removeAllDrawModelListener();
            drawModel = null;
        }

        if (selectionModel != null) {
            selectionModel.removeAllSelectionListener();
            selectionModel = null;
        }

        currentWorkflowTreeNode = null;
        rendererMap = null;
        cellRendererPane = null;
        hoveredDrawElement = null;
        layerHandler = null;
        rubberBand = null;
        this.removeMouseMotionListener(this);
        ObservationManager.unregister("DesignerLanguageChanged", this);
        ObservationManager.unregister("TOOLSET_DESTRUCTOR", this);
    }

    /**
     * @return the tool window manager which administrates the tool windows of the designer, or <code>null</code> if none is set.
     */
    public DesignerToolWindowManager getDesignerToolWindowManager() {
        return designerToolWindowManager;
    }

    /**
     * Set the designer tool window manager which administrates the tool windows of the designer.
     *
     * @param designerToolWindowManager tool window manager of the designer.
     */
    public void setDesignerToolWindowManager(DesignerToolWindowManager designerToolWindowManager) {
        this.designerToolWindowManager = designerToolWindowManager;
    }

    /**
     * Returns the component of the tool window with the given id.
     *
     * @param toolWindowId an id of the tool window.
     * @return the component of the tool window, or <code>null</code> if no manager is set or no such tool window exists.
     * @see DesignerToolWindowManager#getToolWindowById(String)
     */
    public Component getToolPane(String toolWindowId) {
        // null is returned when no manager is set or no tool window has this id.
        if (this.designerToolWindowManager != null) {
            ToolWindow toolWindow = this.designerToolWindowManager.getToolWindowById(toolWindowId);
            if (toolWindow != null) {
                return toolWindow.getComponent();
            }
        }
        return null;
    }

    /**
     * @return the cellRendererPane (which is the currently running renderer).
     */
    public CellRendererPane getCellRendererPane() {
        return cellRendererPane;
    }

    /**
     * {@inheritDoc}.
     */
    @Override
    public Dimension getPreferredSize() {
        // The same Dimension instance is returned on every call, so callers must not keep or
        // modify it. It stays 0 x 0 until adjustDrawSurfaceSize has changed it during painting.
        reusablePreferredDimension.setSize(this.xPanelMaxCurrent, this.yPanelMaxCurrent);
        return reusablePreferredDimension;
    }

    /**
     * Closes the currently opened workflow so that the designer is empty.
     */
    public void closeCurrentWorkflow() {
        TRACER.debug("closeCurrentWorkflow()");
        // Unlike the soft variant, this also clears the top bar workflow and refreshes the top bar
        // panel.
        this.showWorkflow((WorkflowTreeNode) null, (Rectangle) null);
    }

    /**
     * Closes the current workflow, but it does not show any feedback to the user, there will be no modal dialogs shown.
     */
    public void closeCurrentWorkflowSoftly() {
        TRACER.debug("closeCurrentWorkflowSoftly()");
        // Only the node is dropped; the top bar keeps its last content.
        this.setCurrentWorkflowTreeNode(null);
    }

    /**
     * Show the given workflow.
     *
     * @param workflowTreeNode The workflowTreeNode which should be displayed - if this is null, nothing will be shown.
     * @param scrollTo A rectangle to which needs to be recognized after opening the workflow, also null is accepted.
     */
    public void showWorkflow(WorkflowTreeNode workflowTreeNode, Rectangle scrollTo) {
        if (TRACER.isDebugEnabled()) {
            TRACER.debug("showWorkflow(workflowTreeNode=" + workflowTreeNode + ", scrollTo=" + scrollTo + ")");
        }
        this.setCurrentWorkflowTreeNode(workflowTreeNode);
        this.getWorkflowPanel().getWorkflowTopBarPanel().setWorkflow(workflowTreeNode);
        this.updateTopBarPanel();
    }

    /**
     * @return the scaler which scales the diagram.
     */
    public Scaler getScaler() {
        return scaler;
    }

    /**
     * Set a new scaler, in order to scale the diagram.
     *
     * @param scaler the scaler which scales the diagram.
     */
    public void setScaler(Scaler scaler) {
        this.scaler = scaler;
    }

    /**
     * @return the rubber band which represents the area of selecting elements in the draw surface.
     */
    public RubberBand getRubberBand() {
        return this.rubberBand;
    }

    /**
     * @return the language of the diagram designer.
     */
    public String getLanguage() {
        return this.language;
    }

    /**
     * @param language the language to set; the default language is stored as <code>null</code>.
     */
    public void setLanguage(String language) {
        // The default language is stored as null, so getLanguage returns null for it.
        this.language = DesignerLanguageUtil.isDefaultLanguage(language) ? null : language;
    }

    /**
     * @return the current node of the workflow tree which is also the current workflow displayed in this design surface.
     */
    public WorkflowTreeNode getCurrentWorkflowTreeNode() {
        return currentWorkflowTreeNode;
    }

    /**
     * Set the current workflow tree node which is assigned to this draw surface (it can also be <code>null</code>).
     *
     * @param workflowTreeNode the workflow tree node to be set.
     */
    public void setCurrentWorkflowTreeNode(WorkflowTreeNode workflowTreeNode) {
        this.currentWorkflowTreeNode = workflowTreeNode;
    }

    /**
     * @return the workflow identifier of the current workflow (can be <code>WorkflowIdentifier.NONE</code>, if in the workflow
     *         tree there is currently no workflow selected).
     */
    public WorkflowIdentifier getCurrentWorkflowIdentifier() {
        // Return the none workflow identifier if the workflowTreeNode is not set
        if (this.currentWorkflowTreeNode == null || !this.currentWorkflowTreeNode.isNodeWithWorkflowData()) {
            return WorkflowIdentifier.NONE;
        }
        I_Workflow workflow = this.currentWorkflowTreeNode.getWorkflow();
        return workflow == null ? WorkflowIdentifier.NONE : workflow.getWorkflowIdentifier();
    }

    /**
     * @return true if the current displayed workflow is not equal to <code>WorkflowIdentifier.NONE</code>, what means that a
     *         current workflow is in display (true is returned). None workflow in display (<code>WorkflowIdentifier.None</code> is
     *         displayed) returns false.
     */
    public boolean isWorkflowInDisplay() {
        return !this.getCurrentWorkflowIdentifier().equals(WorkflowIdentifier.NONE);
    }

    /**
     * <b>Architectural note:</b> the whole method hierarchy of *this..* method should not be used if possible, because a
     * administration function is better solved outside the draw surface.
     *
     * @param workflowIdentifier the workflow identifier to check against the current workflow identifier of this draw surface.
     * @return true, if the current workflow is equal to the given workflow (whatever type it is).
     */
    public boolean isThisWorkflowInDisplay(WorkflowIdentifier workflowIdentifier) {
        return this.getCurrentWorkflowIdentifier().equals(workflowIdentifier);
    }

    /**
     * <b>Architectural note:</b> the whole method hierarchy of *this..* method should not be used if possible, because a
     * administration function is better solved outside the draw surface. <br>
     *
     * @param workflowTreeNode the workflow to check against the current workflow tree node of this draw surface.
     * @return true, if the current workflow tree node is set and equal to the given one.
     */
    public boolean isThisWorkflowInDisplay(WorkflowTreeNode workflowTreeNode) {
        if (this.currentWorkflowTreeNode != null) {
            return this.currentWorkflowTreeNode.equals(workflowTreeNode);
        }
        return false;
    }

    /**
     * <b>Architectural note:</b> the whole method hierarchy of *this..* method should not be used if possible, because a
     * administration function is better solved outside the draw surface. <br>
     *
     * @return true, if the workflow is a 'head' version of the workflow; false if no workflow is displayed.
     */
    public boolean isWorkflowHeadVersion() {
        // With no node the version is "", so the result is false. The comparison ignores case.
        String workflowVersion = this.currentWorkflowTreeNode == null ? "" : this.currentWorkflowTreeNode.getVersion();
        return "head".equalsIgnoreCase(workflowVersion);
    }

    /**
     * <b>Architectural note:</b> the whole method hierarchy of *this..* method should not be used if possible, because a
     * administration function is better solved outside the draw surface. <br><br>
     * return true, if the workflow is a tagged workflow.
     */
    public boolean isTaggedWorkflow() {
        return this.currentWorkflowTreeNode != null && this.currentWorkflowTreeNode.isWorkflowTag();
    }

    /**
     * <b>Architectural note:</b> the whole method hierarchy of *this..* method should not be used if possible, because a
     * administration function is better solved outside the draw surface. <br><br>
     * return true, if an active tag is set in the tag list of the owner of the current workflow.
     */
    public boolean existsActiveTag() {
        // A current workflow tree node is required; with none this throws NullPointerException.
        return ServerTaglists.getInstance()
                .getTaglist(this.currentWorkflowTreeNode.getOwnerName())
                .isActiveTagNameSet();
    }

    /**
     * <b>Architectural note:</b> the whole method hierarchy of *this..* method should not be used if possible, because a
     * administration function is better solved outside the draw surface. <br><br>
     * return true, if the workflow is tagged with the active tag.
     */
    public boolean isActiveTagWorkflow() {
        // isTaggedWorkflow is checked first and guards against a null node before existsActiveTag
        // is reached.
        return isTaggedWorkflow() && existsActiveTag() && ServerTaglists.getInstance().
                getTaglist(this.currentWorkflowTreeNode.getOwnerName()).
                getActiveTagName()
                .equals(
                        this.currentWorkflowTreeNode.getWorkflow().getTag()
                );
    }

    /**
     * <b>Architectural note:</b> the whole method hierarchy of *this..* method should not be used if possible, because a
     * administration function is better solved outside the draw surface. <br>
     *
     * @param workflowName the workflow name to check against the current workflow name of this draw surface.
     * @return true, if the current workflow name is equal to the given workflow name (whatever type it is).
     */
    public boolean isThisWorkflowInDisplay(String workflowName) {
        // With no workflow displayed, the name of WorkflowIdentifier.NONE is compared. The
        // comparison ignores case.
        return this.getCurrentWorkflowIdentifier().getWorkflowName().equalsIgnoreCase(workflowName);
    }

    /**
     * Switch to the active tagged workflow in order to switch to the active state.
     */
    public void showActiveTaggedWorkflow() {
        // Only a head version switches, and only when the owner's taglist has an active tag. The
        // target is the same workflow name combined with the active tag name.
        if (this.isWorkflowHeadVersion() && existsActiveTag()) {
            WorkflowIdentifier currentWorkflowIdentifier = this.getCurrentWorkflowIdentifier();

            String nameOfActiveTag = ServerTaglists.getInstance()
                    .getTaglist(this.currentWorkflowTreeNode.getOwnerName())
                    .getActiveTagName();
            WorkflowIdentifier identifierOfActiveTaggedWorkflow = new WorkflowIdentifier(
                    currentWorkflowIdentifier.getWorkflowName(),
                    nameOfActiveTag
            );

            WorkflowTreeNode workflowTreeNodeWithActiveTag =
                    this.getWorkflowPanel().getServerWorkflowTree().getWorkflowTreeNode(identifierOfActiveTaggedWorkflow);
            // If the server tree holds no node for that tag, nothing changes.
            if (workflowTreeNodeWithActiveTag != null) {

                this.getWorkflowPanel().getServerWorkflowTree().showTreeNode(workflowTreeNodeWithActiveTag);
                this.showWorkflow(workflowTreeNodeWithActiveTag, null);
            }
        }
    }

    /**
     * Sets the state of the diagram regarding the validity of the current diagram.<br>
     * When the state is valid the module model reflects the current state of the workflow which is displayed.<br>
     * If the state is in other words invalid, then one or many modules of the local model is not up to date (or one or many of the
     * currently used modules are not up to date).
     *
     * @param state true if the module model is invalid, false if the module model is valid.
     */
    public void setModuleModelInvalid(boolean state) {
        this.moduleModelInvalid = state;
    }

    /**
     * @return true if the state of the module model is invalid, otherwise false.
     */
    public boolean isModuleModelInvalid() {
        return this.moduleModelInvalid;
    }

    /**
     * @return true if the state of the module model is valid, otherwise false.
     */
    public boolean isModuleModelValid() {
        return !this.moduleModelInvalid;
    }

    /**
     * Removes and/or adds menu components from the current menu bar. Does nothing in the default implementation.
     */
    public void initializeMenuBar() {
        // nothing todo here, should be implemented by a subclass (accordingly to a middle way between composition / inheritance).
    }

    /**
     * Should add some specific ToolBar Buttons into the draw surface toolbar, which is necessary for each various type of diagram.
     *
     * @param toolBar the toolbar into which specific components should be appended.
     */
    public void appendSpecificToolBarItems(IBISJToolBar toolBar) {
        // nothing todo here, should be implemented by a subclass (accordingly to a middle way between composition / inheritance).
    }

    /**
     * Only update components in the tool bar. Does nothing in the default implementation.
     */
    public void updateToolBarActions() {
        // nothing todo here, should be implemented by a subclass (accordingly to a middle way between composition / inheritance).
    }

    /**
     * {@inheritDoc}.
     */
    @Override
    public void actionPerformed(ActionEvent event) {
        TRACER.debug("actionPerformed(event=" + event + ")");
        final String sourceText = getSourceText(event);
        final ActionMap actionMap = getActionMap();
        // Commands are matched by source text. A missing action in the ActionMap is silently
        // ignored, and unknown texts go to the base class.
        if ("SelectAll".equals(sourceText)) {
            selectAll();
        } else if ("Remove".equals(sourceText)) {
            Action action = actionMap.get("delete");
            if (action != null) {
                action.actionPerformed(event);
            }
        } else if ("Cut".equals(sourceText)) {
            Action action = actionMap.get("cut");
            if (action != null) {
                action.actionPerformed(event);
            }
        } else if ("Copy".equals(sourceText)) {
            Action action = actionMap.get("copy");
            if (action != null) {
                action.actionPerformed(event);
            }
        } else if ("Paste".equals(sourceText)) {
            Action action = actionMap.get("paste");
            if (action != null) {
                action.actionPerformed(event);
            }
        } else if (getLangString("PasteAsSameModule").equals(sourceText)) {
            // The paste variants set the flag before running the same "paste" action, so that
            // action sees the chosen mode. A plain "Paste" keeps whatever mode was set last.
            pasteAsNewModule = false;
            Action action = actionMap.get("paste");
            if (action != null) {
                action.actionPerformed(event);
            }
        } else if (getLangString("PasteAsNewModule").equals(sourceText)) {
            pasteAsNewModule = true;
            Action action = actionMap.get("paste");
            if (action != null) {
                action.actionPerformed(event);
            }
        } else if ("AutoLayoutDiagram".equals(sourceText)) {
            Action action = actionMap.get("AutoLayoutDiagram");
            if (action != null) {
                action.actionPerformed(event);
            }
        } else if ("ValidateDiagram".equals(sourceText)) {
            Action action = actionMap.get("ValidateDiagram");
            if (action != null) {
                action.actionPerformed(event);
            }
        } else {
            TRACER.debug("actionPerformed not here implemented, call base class");
            super.actionPerformed(event);
        }
    }

    /**
     * Returns the selection model of this diagram.
     *
     * @return selection model
     */
    public SelectionModel getSelectionModel() {
        return selectionModel;
    }

    /**
     * Set a new selection model for this diagram and register this as a listener at the selection model.
     *
     * @param selectionModel - the new selection model
     */
    public void setSelectionModel(SelectionModel selectionModel) {
        this.selectionModel = selectionModel;
        // The new model must not be null. This surface is registered as its listener.
        this.selectionModel.addSelectionListener(this);
    }

    /**
     * Selects all elements in the draw surface except connection lines.
     */
    public void selectAll() {
        ArrayList<DrawElement> drawElementsToSelect = new ArrayList<>();
        for (DrawElement drawElement : drawModel.getDrawElements()) {
            // Subclasses of ConnectionLine are excluded as well.
            if (!(drawElement instanceof ConnectionLine)) {
                drawElementsToSelect.add(drawElement);
            }
        }
        selectionModel.add(drawElementsToSelect);
    }

    /**
     * @return ids of all currently selected draw elements
     */
    public List<String> getIDsOfTheCurrentlySelectedElements() {
        // Null entries and elements without a value are skipped, so the list can be shorter than
        // the selection.
        return getSelectionModel().getAll().stream()
                                  .filter(Objects::nonNull)
                                  .filter(DrawElement::hasDrawElementValue)
                                  .map(d -> d.getDrawElementValue().getId())
                                  .collect(Collectors.toList());
    }

    /**
     * @param elementIDs ids of draw elements to be selected
     */
    public void selectDrawElementsByIDs(List<String> elementIDs) {
        if (elementIDs != null && !elementIDs.isEmpty()) {
            // The found elements are added to the current selection; nothing is deselected first.
            getSelectionModel().add(getModel().getDrawElementsByIDs(elementIDs));
        }
    }

    /**
     * @return the DrawModel of this DrawSurface
     */
    public DrawModel getModel() {
        return this.drawModel;
    }

    /**
     * Compute and return a boundary rectangle that enfolds all {@link DrawElement}s of the draw surface, with an offset of 20 from
     * the outermost point of each side as far as the bounds of the draw surface allow.
     *
     * @return the clipped rectangle
     **/
    public Rectangle2D getClippedRectangle() {
        ArrayList<DrawElement> list = drawModel.getDrawElements();
        if (list.isEmpty()) {
            return new Rectangle();
        }
        double[] xMin = new double[list.size()];
        double[] xMax = new double[list.size()];
        double[] yMin = new double[list.size()];
        double[] yMax = new double[list.size()];
        for (int i = 0; i < list.size(); i++) {
            DrawElement e = list.get(i);
            xMin[i] = e.getBounds2D().getMinX();
            xMax[i] = e.getBounds2D().getMaxX();
            yMin[i] = e.getBounds2D().getMinY();
            yMax[i] = e.getBounds2D().getMaxY();
        }
        Arrays.sort(xMin);
        Arrays.sort(xMax);
        Arrays.sort(yMin);
        Arrays.sort(yMax);
        double xMinCoord = xMin[0];
        double xMaxCoord = xMax[xMax.length - 1];
        double yMinCoord = yMin[0];
        double yMaxCoord = yMax[yMax.length - 1];

        if (xMinCoord < CLIPPED_RECTANGLE_OFFSET) {
            xMinCoord -= xMinCoord / 2;
        } else {
            xMinCoord -= CLIPPED_RECTANGLE_OFFSET;
        }
        // only extend to the right if it stays within the surface bounds
        if (xMaxCoord + CLIPPED_RECTANGLE_OFFSET < this.getBounds().getBounds2D().getMaxX()) {
            xMaxCoord += CLIPPED_RECTANGLE_OFFSET;
        }

        if (yMinCoord < CLIPPED_RECTANGLE_OFFSET) {
            yMinCoord -= yMinCoord / 2;
        } else {
            yMinCoord -= CLIPPED_RECTANGLE_OFFSET;
        }

        // only extend downwards if it stays within the surface bounds
        if (yMaxCoord + CLIPPED_RECTANGLE_OFFSET < this.getBounds().getBounds2D().getMaxY()) {
            yMaxCoord += CLIPPED_RECTANGLE_OFFSET;
        }

        return new Rectangle(new Point((int) xMinCoord, (int) yMinCoord),
                             new Dimension((int) (xMaxCoord - xMinCoord), (int) (yMaxCoord - yMinCoord)));
    }

    /**
     * Set a new {@link DrawModel} for this {@link DrawSurface}.
     *
     * @param drawModel new draw model (may be null)
     */
    public void setModel(DrawModel drawModel) {

        // Replacing a model requires selectionModel and layerHandler to be set. The old model's
        // selection and layers are cleared first, so no element of it stays selected or layered.
        if (this.drawModel != null) {

            selectionModel.removeAll();
            layerHandler.clearLayers();
            this.drawModel.removeDrawModelListener(this);

            if (drawModel != null && this.drawModel.getRecentUnregisteredModuleIds() != null && !this.drawModel.getRecentUnregisteredModuleIds()
                                                                                           .isEmpty()) {
                // Here drawModel is the incoming parameter, not the field: the old model's
                // recently unregistered module ids are carried over to the new model.
                drawModel.setRecentUnregisteredModuleIds(this.drawModel.getRecentUnregisteredModuleIds());
            }
            this.drawModel = null;
        }
        if (drawModel != null) {
            this.drawModel = drawModel;
            this.drawModel.addDrawModelListener(this);

            for (DrawElement drawElement : this.drawModel.getDrawElements()) {
                // Every element of the new model is layered before the levels are recomputed once
                // for all of them.
                layerHandler.addDrawElementToLayer(drawElement);
            }

            layerHandler.updateLayerLevels();
        }
    }

    /**
     * @return the used layer handler
     */
    public LayerHandler getLayerHandler() {
        return layerHandler;
    }

    /**
     * @param layerHandler new layer handler to be used
     */
    public void setLayerHandler(LayerHandler layerHandler) {
        this.layerHandler = layerHandler;
    }

    /**
     * Return the currently used grid painter for the diagram surface. If no grid should be painted it will return
     * <code>null</code>.<br>
     * The default implementation is the grid which is used by the server environment.
     *
     * @return the grid painter if grid support is requested, or <code>null</code> otherwise.
     * @see GridPainter#getServerInstance()
     * @see I_GridPainter
     */
    public I_GridPainter getGridPainter() {
        return GridPainter.getServerInstance();
    }

    /**
     * Return the clipboard tool which is registered as mouse listener on the current draw surface.
     *
     * @return the assigned clipboard tool, or <code>null</code> if no clipboard tool is bound to the draw surface.
     */
    public ClipboardTool getClipboardTool() {
        // The first ClipboardTool among the mouse listeners wins.
        for (MouseListener mouseListener : getMouseListeners()) {
            if (mouseListener instanceof ClipboardTool) {
                return (ClipboardTool) mouseListener;
            }
        }
        return null;

    }

    /**
     * Sets the given {@link DrawElement} as currently hovered. Damages the previously hovered element (if an element was hovered
     * before), and invokes {@link #repaintDrawElement(DrawElement)} on the new element.
     *
     * @param drawElement the draw element, or <code>null</code> in case of commanding the state that currently no draw element is
     *            hovered.
     */
    public void setAsHoveredDrawElement(DrawElement drawElement) {
        // The old element is only queued for repaint, while the new one is painted immediately.
        // Passing the hovered element again does nothing.
        if (hoveredDrawElement == null || !hoveredDrawElement.equals(drawElement)) {
            if (drawElement == null) {
                unsetHoveredDrawElement();
            } else {
                if (hoveredDrawElement != null) {
                    damageDrawElement(hoveredDrawElement);
                }
                hoveredDrawElement = drawElement;
                repaintDrawElement(drawElement);
            }
        }
    }

    /**
     * Unsets the currently hovered draw element and damages its region, if any element is hovered.
     */
    public void unsetHoveredDrawElement() {
        if (hoveredDrawElement != null) {
            this.damageDrawElement(hoveredDrawElement);
            hoveredDrawElement = null;
        }
    }

    /**
     * Checks if the provided draw element is currently hovered.
     *
     * @param drawElement draw element to check.
     * @return <code>True</code>: The given {@link DrawElement} is currently hovered. <code>False</code> otherwise.
     */
    public boolean isCurrentHoveredDrawElement(DrawElement drawElement) {
        return hoveredDrawElement != null && hoveredDrawElement.equals(drawElement);
    }

    /**
     * Returns the current renderer for the given draw element and sets the current draw surface context to the renderer.
     *
     * @param drawElement the given draw element.
     * @return the required renderer that can also be <code>null</code>, if no renderer is known for it.
     */
    public DrawElementRenderer getDrawElementRenderer(DrawElement drawElement) {
        DrawElementRenderer drawElementRenderer = getCurrentRendererWithoutSettingContext(drawElement);

        if (drawElementRenderer != null) {
            // One renderer instance serves every element of its class. setContext rebinds it to
            // this surface and element, so an earlier caller's renderer now points at the new
            // element.
            drawElementRenderer.setContext(this, drawElement);
        }
        return drawElementRenderer;
    }

    /**
     * This method is nearly the same as {@link #getDrawElementRenderer} but no renderer context will be set.<br>
     * The renderer is looked up for the class of the element and its super classes.
     *
     * @param drawElement the given draw element.
     * @return the required renderer that can also be <code>null</code>, if no renderer is known for it.
     */
    public DrawElementRenderer getCurrentRendererWithoutSettingContext(DrawElement drawElement) {
        if (drawElement == null) {
            return null;
        }
        Object o;
        Class<?> itemClass = drawElement.getClass();
        // The lookup walks up the superclass chain and the nearest registered class wins. Example:
        // a subclass without its own entry gets the renderer registered for its parent class.
        // Interfaces are never looked at. After destructor() rendererMap is null and the result is
        // always null.
        while (itemClass != null) {
            if (rendererMap != null && ((o = rendererMap.get(itemClass)) != null)) {
                return (DrawElementRenderer) o;
            }
            itemClass = itemClass.getSuperclass();
        }
        return null;
    }

    /**
     * Sets the draw element renderer (a default one) for de given class {@link DrawElement}.
     *
     * @param itemClass class {@link DrawElement} which can be handled by the renderer.
     * @param renderer default renderer for this item class, or <code>null</code> to remove the renderer for this class.
     */
    public void setDrawElementRenderer(Class<?> itemClass, DrawElementRenderer renderer) {
        if (renderer == null) {
            rendererMap.remove(itemClass);
            return;
        }
        rendererMap.put(itemClass, renderer);
    }

    /**
     * Mark the compound of the ELements as damaged, but do not draw immediately.
     *
     * @param drawElements
     */
    public void damageDrawElements(List<? extends DrawElement> drawElements) {
        if (drawElements != null && !drawElements.isEmpty()) {
            for (DrawElement drawElement : drawElements) {
                damageDrawElement(drawElement);
            }
        }
    }

    /**
     * Mark the decorated bounds of the element as damaged, but do not draw immediately.
     *
     * @param drawElement the draw element which is damaged.
     */
    public void damageDrawElement(DrawElement drawElement) {
        damageRegion(getDecoratedBounds(drawElement));
    }

    /**
     * Repaints the draw element immediately and marks all AnchoredDrawElement children as damaged.
     *
     * @param drawElement
     */
    public void repaintDrawElement(DrawElement drawElement) {
        // The bounds are painted before the children are damaged, because damaging them overwrites
        // the shared bounds rectangle.
        repaintRegion(getDecoratedBounds(drawElement));
        if (drawElement instanceof CompoundDrawElement) {
            CompoundDrawElement compoundDrawElement = (CompoundDrawElement) drawElement;
            List<AnchoredDrawElement> anchoredChildren = compoundDrawElement.getAnchoredChildren().getAllChildren();
            damageDrawElements(anchoredChildren);
        }
    }

    /**
     * Return the decorated bounds of a given draw element.
     *
     * @param drawElement
     * @return the decorated bounds (a reused rectangle), or <code>null</code> if no renderer is known for the element
     */
    public Rectangle getDecoratedBounds(DrawElement drawElement) {
        DrawElementRenderer drawElementRenderer = getDrawElementRenderer(drawElement);
        if (drawElementRenderer == null) {
            TRACER.error("Could not get the renderer for the draw element:" + drawElement);
            return null;
        }
        // The returned rectangle is always the shared reusableDecoratedBounds instance. The next
        // call for any element overwrites it, so a caller must use or copy the result before
        // asking again.
        return (Rectangle) drawElementRenderer.getDecoratedBounds(reusableDecoratedBounds);
    }

    /**
     * Add decorated bounds of the given draw elements and return the resulting rectangle.
     * The elements are processed up to the first <code>null</code> entry.
     *
     * @param drawElements
     * @param reusableRectangle something to reuse
     * @return rectangle (reused)
     */
    public Rectangle getDecoratedUnionBounds(DrawElement[] drawElements, Rectangle reusableRectangle) {
        if (drawElements == null || drawElements.length == 0) {
            return null;
        }
        if (reusableRectangle == null) {
            reusableRectangle = new Rectangle();
        }
        // The loop stops at the first null slot, so an array may be padded with trailing nulls.
        // Hidden VisibilityDrawElements and bounds with zero or negative width or height are
        // skipped.
        boolean boundsSet = false;
        for (int i = 0; i < drawElements.length && drawElements[i] != null; i++) {
            DrawElement drawElement = drawElements[i];
            if (!(drawElement instanceof VisibilityDrawElement) || ((VisibilityDrawElement) drawElement).isVisible(this)) {
                Rectangle decoratedBounds = getDecoratedBounds(drawElement);
                if (decoratedBounds != null && decoratedBounds.width > 0 && decoratedBounds.height > 0) {
                    // Only add if the decorated bounds are proper.
                    if (!boundsSet) {
                        // The first proper bounds reset the rectangle. Every later match is merged
                        // into it.
                        reusableRectangle.setBounds(decoratedBounds);
                        boundsSet = true;
                    } else {
                        reusableRectangle.add(decoratedBounds);
                    }
                }
            }
        }
        return reusableRectangle;
    }

    /**
     * Add decorated bounds of the given draw elements and return the resulting rectangle
     *
     * @param drawElements
     * @param reusableRectangle something to reuse
     * @return rectangle or <code>null</code> (new or reused)
     */
    public Rectangle getDecoratedUnionBounds(List<? extends DrawElement> drawElements, Rectangle reusableRectangle) {
        if (drawElements == null) {
            return null;
        }
        // An empty list becomes an empty array, for which the array overload returns null.
        return getDecoratedUnionBounds(drawElements.toArray(new DrawElement[0]), reusableRectangle);
    }

    /**
     * Final method for repainting the draw surface.<br>
     * Call this method and not the repaint sibling because of the correct tread handling for EDT (event dispatching thread).<br>
     * All execution is done automatically inside the event dispatching thread.<br>
     */
    public final void repaintDrawSurface() {
        // Off the event dispatching thread, the call re-posts itself, so repaint always runs on
        // that thread.
        if (SwingUtilities.isEventDispatchThread()) {
            repaint();
        } else {
            SwingUtilities.invokeLater(this::repaintDrawSurface);
        }
    }

    /**
     * Mark the region as damaged and paint the dirty regions immediately.
     *
     * @see #repaintDrawElement(DrawElement)
     * @param rectangle the region in model coordinates, or <code>null</code> for repainting whole panel.
     */
    public void repaintRegion(Rectangle rectangle) {
        final RepaintManager repaintManager = RepaintManager.currentManager(DrawSurface.this);
        // mark drawSurface dirty
        dirtyRegion(repaintManager, rectangle);
        // paint dirty areas now
        repaintManager.paintDirtyRegions();
    }

    /**
     * Mark the region as damaged
     *
     * @param rectangle the region in model coordinates, or <code>null</code> for repainting whole panel.
     */
    public void damageRegion(Rectangle rectangle) {
        final RepaintManager repaintManager = RepaintManager.currentManager(DrawSurface.this);
        // mark drawSurface dirty
        dirtyRegion(repaintManager, rectangle);
    }

    /**
     * Mark the given region (scaled to screen and grown by 5 pixels) as dirty
     *
     * @param repaintManager
     * @param rectangle the region in model coordinates, or <code>null</code> for marking the whole panel dirty.
     */
    private void dirtyRegion(RepaintManager repaintManager, Rectangle rectangle) {
        if (rectangle == null) {
            repaintManager.markCompletelyDirty(this);
        } else {
            // The model rectangle is converted to screen coordinates and grown by 5 pixels on
            // every side, so the dirty area is 10 pixels wider and higher. Example: at scale 2 the
            // model rectangle (10, 10, 100, 50) becomes (20, 20, 200, 100) and then (15, 15, 210,
            // 110).
            reusableDirtyRegions = scaler.toScreen(rectangle, reusableDirtyRegions);
            reusableDirtyRegions.grow(5, 5);
            // Only the four int values are handed over, so reusableDirtyRegions can be reused on
            // the next call.
            repaintManager.addDirtyRegion(DrawSurface.this, reusableDirtyRegions.x, reusableDirtyRegions.y,
                                          reusableDirtyRegions.width, reusableDirtyRegions.height);
        }
    }

    /**
     * Construct a new instance of a {@link DrawElement} for the given dnd identifiers.
     * This method is required because each diagram knows best what a proper dnd implementation looks like.
     *
     * @param dndIdentifier A string which defines a dragdrop operation.
     * @param dndSubIdentifier the dndsub identifier which is relevant for dnd operations.
     * @param creationPoint x, y coordinates, the creation point
     * @return a new instance of the required draw element, or <code>null</code> if no draw element could be created.
     */
    public abstract DrawElement createDrawElement(String dndIdentifier, String dndSubIdentifier, Point creationPoint);

    /**
     * Creates a new draw element value.
     *
     * @return a new draw element value.
     */
    public abstract DrawElementValue createDrawElementValue();

    /**
     * Add a new draw element from the palette to this draw surface.<br>
     * The {@link DrawElement} will be snapped to grid with respect to the grid properties which are set in the options.
     *
     * @param position position for the draw element
     * @param centered if <code>true</code> the element is moved so that its center lies on the position
     * @param dndIdentifier A string which defines a dragdrop operation.
     * @param dndSubIdentifier the dndsub identifier which is relevant for dnd operations.
     * @param assignToGroupableDrawElement if not <code>null</code> the new draw element is also assigned to the provided layer
     *            of the draw element
     * @param lookForGroupedDrawElement if <code>true</code> a possibly grouped draw element is searched on position and the new
     *            draw element is assigned to the grouped draw element
     * @param undoableAddDrawElementEdit undoable to add element to; if <code>null</code> a new one will be created
     * @param finalizeUndoRedo <code>true</code> notifies the undo/redo handler that a new undoable edit has to be registered
     * @return the {@link DrawElement} which was added (or <code>null</code> if no element was added at all).
     */
    public DrawElement addDrawElement(Point position, boolean centered, String dndIdentifier, String dndSubIdentifier,
                                      GroupedDrawElement assignToGroupableDrawElement, boolean lookForGroupedDrawElement,
                                      UndoableAddDrawElementEdit undoableAddDrawElementEdit, boolean finalizeUndoRedo) {
        TRACER.debug("addDrawElement(position=" + position + ", centered=" + centered + ", dndIdentifier=" + dndIdentifier +
                     ", dndSubIdentifier=" + dndSubIdentifier + ", assignToGroupableDrawElement=..., lookForGroupedDrawElement=" +
                     lookForGroupedDrawElement + ", undoableAddDrawElementEdit=" + undoableAddDrawElementEdit +
                     ", finalizeUndoRedo=" + finalizeUndoRedo + ")");
        DrawElement createdDrawElement = null;

        if (StringUtil.isSet(dndIdentifier)) {
            createdDrawElement = createDrawElement(dndIdentifier, dndSubIdentifier, position);
            if (createdDrawElement != null) {
                // The element is shifted so that its center lands on the drop point. Example: drop
                // at (100, 100) with the current center at (40, 30) gives a translation of (60,
                // 70).
                if (centered) {
                    Point2D currentCenter = createdDrawElement.getCenter(null);
                    double dx = position.getX() - currentCenter.getX();
                    double dy = position.getY() - currentCenter.getY();
                    createdDrawElement.translate(dx, dy);
                }

                StyleableDrawElementUtil.restoreServerDefaults(createdDrawElement);

                // Snapping runs after the centering, so the grid applies to the final position and
                // not to the creation point.
                Snapper.getInstance().snapToGrid(createdDrawElement);

                // add element first, it can support other elements. (Used in nested modules)
                undoableAddDrawElementEdit = (UndoableAddDrawElementEdit) addDrawElement(createdDrawElement,
                                                                                         undoableAddDrawElementEdit, false);

                // The lookup under the drop point runs only when the caller gave no group. Its
                // result is used only if the layer handler accepts the new element in it.
                if (assignToGroupableDrawElement == null && lookForGroupedDrawElement) {
                    GroupedDrawElement groupableDrawElement =
                            getLayerHandler().findGroupedDrawElement(position, List.of(createdDrawElement));
                    if (getLayerHandler().isGroupable(createdDrawElement, groupableDrawElement, null)) {
                        assignToGroupableDrawElement = groupableDrawElement;
                    }
                }

                // any draw element can be grouped in a groupable draw element
                if (assignToGroupableDrawElement != null) {
                    // The old grouping is recorded before assignToGroupedDrawElement and the new
                    // one after updateLayerLevels. Swapping these steps would store the same state
                    // twice in the undo edit.
                    UndoableDrawElementGroupingEdit undoableDrawElementGroupingEdit =
                            new UndoableDrawElementGroupingEdit(this);

                    // old (empty) grouping
                    undoableDrawElementGroupingEdit.keepOldGrouping(new ArrayList<>(List.of(createdDrawElement)));
                    // new grouping
                    getModel().assignToGroupedDrawElement(createdDrawElement, assignToGroupableDrawElement);
                    // Handle the new layer level.
                    getLayerHandler().updateLayerLevels();
                    // save resulting grouping for undo action
                    undoableDrawElementGroupingEdit.keepNewGrouping(new ArrayList<>(List.of(createdDrawElement)));

                    // The grouping edit is attached to the add edit, so both go out together in
                    // the single notification below.
                    undoableAddDrawElementEdit.addOtherEdit(undoableDrawElementGroupingEdit);
                }

                // register the undoable add edit
                if (finalizeUndoRedo) {
                    // This is the only place the combined edit is published. With finalizeUndoRedo
                    // false the caller receives only the element; the edit it passed in then holds
                    // the addition.
                    ObservationManager.notifySync("WORKFLOW_UNDOREDO_ADD", undoableAddDrawElementEdit);
                }
            }
        }
        return createdDrawElement;
    }

    /**
     * Add the new draw element to the draw model.
     *
     * @param drawElement draw element to be added
     * @param undoableAddDrawElementEdit undoable to add element to; if <code>null</code> a new one will be created
     * @param finalizeUndoRedo <code>true</code> notifies the undo/redo handler that a new undoable edit has to be registered
     * @return the undoable edit which contains the added draw element.
     */
    public UndoableEdit addDrawElement(DrawElement drawElement,
                                       UndoableAddDrawElementEdit undoableAddDrawElementEdit,
                                       boolean finalizeUndoRedo) {
        TRACER.debug("addDrawElement(drawElement=" + drawElement + ", undoableAddEdit=" + undoableAddDrawElementEdit +
                     ", finalizeUndoRedo=" + finalizeUndoRedo + ")");

        // register new draw element
        drawModel.add(drawElement);

        // With no edit given, a new one is started. Otherwise the element is appended, so several
        // additions can share one undo step.
        if (undoableAddDrawElementEdit == null) {
            undoableAddDrawElementEdit = new UndoableAddDrawElementEdit(this, drawElement);
        } else {
            undoableAddDrawElementEdit.addDrawElement(drawElement);
        }

        // With false nothing is registered here, and the caller decides when to publish the
        // returned edit.
        if (finalizeUndoRedo) {
            ObservationManager.notifySync("WORKFLOW_UNDOREDO_ADD", undoableAddDrawElementEdit);
        }
        // This goes through repaintDrawSurface, so the call is allowed from any thread.
        repaintDrawSurface();

        return undoableAddDrawElementEdit;
    }

    /**
     * {@inheritDoc}.
     */
    @Override
    public void drawElementAdded(DrawModel model, DrawElement drawElement) {
        damageDrawElement(drawElement);
        layerHandler.addDrawElementToLayer(drawElement);

        // update the global variable usage cache
        if (drawElement instanceof TechnicalWorkflowModule) {
            TechnicalWorkflowDrawElementValue technicalWorkflowDrawElementValue =
                    (TechnicalWorkflowDrawElementValue) drawElement.getDrawElementValue();
            ModuleData moduleData = technicalWorkflowDrawElementValue.getModuleData();

            // The global variable cache key is the current user name, "@" and the module name. For
            // the two plugins named here the module's existing entries are deleted before they are
            // rebuilt. The "XML Diff" branch updates without deleting.
            if (moduleData != null && "XSLT Converter".equals(moduleData.getPluginName())) {
                GlobalVariableUtil.deleteGlobalVariableFromModule(CurrentUser.getName() + "@" + moduleData.getModuleName(), "");
                GlobalVariableUtil.updateXSLTConverterDataToCache(technicalWorkflowDrawElementValue.getModulePropertyHandler(),
                                                                  CurrentUser.getName() + "@" + moduleData.getModuleName());
            } else if (moduleData != null && "Execution Connector".equals(moduleData.getPluginName())) {
                GlobalVariableUtil.deleteGlobalVariableFromModule(CurrentUser.getName() + "@" + moduleData.getModuleName(), "");
                GlobalVariableUtil.addUsageGVExecConnToCache(technicalWorkflowDrawElementValue.getModulePropertyHandler(),
                                                             CurrentUser.getName() + "@" + moduleData.getModuleName());
            } else if (moduleData != null && "XML Diff".equals(moduleData.getPluginName())) {
                GlobalVariableUtil.updateGlobalVariableUsageForModuleProperties(technicalWorkflowDrawElementValue.getModulePropertyHandler(),
                                                                                CurrentUser.getName() + "@" + moduleData.getModuleName(),
                                                                                moduleData.getPluginName());
            }
        }
        // This second update covers technical modules and EL elements with a non-empty property
        // set. It runs only while a workflow is displayed, because the cache is keyed by the
        // workflow name.
        if ((drawElement instanceof TechnicalWorkflowModule ||
             drawElement instanceof ELDrawElement) &&
            drawElement.getDrawElementValue() != null &&
            drawElement.getDrawElementValue().getProperties() != null &&
            !drawElement.getDrawElementValue().getProperties().isEmpty() &&
            this.getCurrentWorkflowTreeNode() != null &&
            this.getCurrentWorkflowTreeNode().getWorkflow() != null) {

            IBISPropertyHandler wfModuleProperties =
                    new IBISPropertyHandler(drawElement.getDrawElementValue().getProperties());

            String moduleId = drawElement.getDrawElementValue().getId();

            // For If elements the id of the inbound child is used
            if ("If".equals(drawElement.getWorkflowModuleIdentifier())) {
                moduleId = getModuleIdForIf(drawElement, moduleId);
            }

            String pluginName = drawElement.getWorkflowModuleIdentifier();
            if (drawElement instanceof TechnicalWorkflowModule) {
                TechnicalWorkflowDrawElementValue technicalWorkflowDrawElementValue =
                        (TechnicalWorkflowDrawElementValue) drawElement.getDrawElementValue();
                ModuleData moduleData = technicalWorkflowDrawElementValue.getModuleData();
                // Unlike the first block, this line reads the module data without a null check, so
                // technical modules reaching this point need module data.
                pluginName = moduleData.getPluginName();
            }

            GlobalVariableUtil.updateGlobalVariableUsageCacheForTools(wfModuleProperties,
                                                                      this.getCurrentWorkflowTreeNode().getWorkflow().getName(),
                                                                      moduleId,
                                                                      pluginName);

            ObservationManager.notifySync("WORKFLOW_PROPERTIES_UPDATED_EVENT",
                                          BasePanel.getWorkflowPanel().getLocalWorkflowTree().getSelectedNode());
        }

        // The bird view and the subclass hook run last, after the element is layered and the
        // caches are updated.
        refreshBirdView();
        drawModelChangedInGeneral(model, drawElement);
    }


    /**
     * Returns the id of the {@link TechnicalWorkflowDrawElementValue} which is connected as an inbound child to the given
     * {@link ELDrawElement}, if there is one; otherwise the given module id.
     *
     * @return moduleId
     */
    private String getModuleIdForIf(DrawElement drawElement, String moduleId) {
        if (!(drawElement instanceof ELDrawElement<?>)) {
            return moduleId;
        }

        // Only EL elements with both an inbound and an outbound child take the child's id. In
        // every other case the given id comes back unchanged.
        ELDrawElement<?> elDrawElement = (ELDrawElement<?>) drawElement;
        if (elDrawElement.hasInboundAndOutboundChilds()) {
            // The inbound child's value must be a TechnicalWorkflowDrawElementValue, otherwise the
            // cast throws ClassCastException.
            TechnicalWorkflowDrawElementValue inboundChildValue =
                    (TechnicalWorkflowDrawElementValue) elDrawElement.getInboundChild().getDrawElementValue();
            if (inboundChildValue != null) {
                return inboundChildValue.getId();
            }
        }

        return moduleId;
    }

    /**
     * {@inheritDoc}.
     */
    @Override
    public void drawElementRemoved(DrawModel model, DrawElement drawElement) {
        damageDrawElement(drawElement);
        layerHandler.removeDrawElementFromLayer(drawElement);
        // Removing the element from the selection fires this surface's selection listener, which
        // damages it and lowers its layer level again.
        selectionModel.remove(drawElement);
        refreshBirdView();
        drawModelChangedInGeneral(model, drawElement);

        if (drawElement instanceof TechnicalWorkflowModule || drawElement instanceof ELDrawElement ||
            drawElement instanceof ELChild || drawElement instanceof ElementLabel) {
            // Any listed element with its own value is removed under its own id. Only an
            // ElementLabel without a value falls through to the branch below, which uses the id of
            // its parent.
            if (drawElement.getDrawElementValue() != null &&
                this.getCurrentWorkflowTreeNode() != null &&
                this.getCurrentWorkflowTreeNode().getWorkflow() != null) {
                GlobalVariableUtil.removeUsedModuleIdFRomGlobalVariable(this.getCurrentWorkflowTreeNode().getWorkflow().getName(),
                                                                        drawElement.getDrawElementValue().getId());
                ObservationManager.notifySync("WORKFLOW_PROPERTIES_UPDATED_EVENT",
                                              BasePanel.getWorkflowPanel().getLocalWorkflowTree().getSelectedNode());
            } else if (drawElement instanceof ElementLabel &&
                       ((ElementLabel) drawElement).getParent() != null &&
                       ((ElementLabel) drawElement).getParent().getDrawElementValue() != null &&
                       this.getCurrentWorkflowTreeNode() != null &&
                       this.getCurrentWorkflowTreeNode().getWorkflow() != null) {
                GlobalVariableUtil.removeUsedModuleIdFRomGlobalVariable(this.getCurrentWorkflowTreeNode().getWorkflow().getName(),
                                                                        ((ElementLabel) drawElement).getParent().getDrawElementValue().getId());
                ObservationManager.notifySync("WORKFLOW_PROPERTIES_UPDATED_EVENT",
                                              BasePanel.getWorkflowPanel().getLocalWorkflowTree().getSelectedNode());
            }
        }
    }

    /**
     * {@inheritDoc}.
     */
    @Override
    public void drawElementUpdated(DrawModel model, DrawElement drawElement) {
        // is updated when label was added or removed
        if (drawElement instanceof LabeledConnectionLine) {
            LabeledConnectionLine labeledConnectionLine = (LabeledConnectionLine) drawElement;
            // A line without a label gets a new ConnectionLineLabel. Adding it to the model fires
            // drawElementAdded for the label.
            if (labeledConnectionLine.getConnectionLineLabel() == null) {
                // new label ... add it
                drawModel.add(new ConnectionLineLabel(labeledConnectionLine));
            }
        }
        // is updated when label was added or removed
        if (drawElement instanceof LabeledDrawElement) {
            LabeledDrawElement labeledDrawElement = (LabeledDrawElement) drawElement;
            // Same for labeled elements: a missing label is created as an ElementLabel and added
            // to the model.
            if (labeledDrawElement.getLabel() == null) {
                // new label ... add it
                drawModel.add(new ElementLabel(labeledDrawElement));
            }
        }

        refreshBirdView();
        drawModelChangedInGeneral(model, drawElement);
    }

    /**
     * {@inheritDoc}
     * @see com.velnonex.ibis.configuration.workflowtool.designer.DrawModelListener#modelChanged(com.velnonex.ibis.configuration.workflowtool.designer.DrawModel)
     */
    @Override
    public void modelChanged(DrawModel model) {
        refreshBirdView();
        drawModelChangedInGeneral(model, null);
    }

    /**
     * A subclass should implement cross-element and overall model checks, which could change the model.
     *
     * @param model
     * @param drawElement
     */
    protected void drawModelChangedInGeneral(DrawModel model, DrawElement drawElement) {
    }

    /**
     * {@inheritDoc}.
     */
    @Override
    public void drawElementAdded(SelectionModel model, DrawElement drawElement) {
        // Selecting raises the element by one layer level and deselecting lowers it by one.
        // Additions and removals must therefore come in pairs, or levels drift.
        layerHandler.adjustLayerLevel(drawElement, 1);
        damageDrawElement(drawElement);
        selectionModelChangedInGeneral();
    }

    /**
     * {@inheritDoc}
     * @see com.velnonex.ibis.configuration.workflowtool.designer.SelectionListener#drawElementsAdded(com.velnonex.ibis.configuration.workflowtool.designer.SelectionModel, java.util.List)
     */
    @Override
    public void drawElementsAdded(SelectionModel model, List<DrawElement> drawElements) {
        // An empty or null list fires no selectionModelChangedInGeneral at all, unlike the
        // single-element variants.
        if (drawElements != null && !drawElements.isEmpty()) {
            for (DrawElement drawElement : drawElements) {
                layerHandler.adjustLayerLevel(drawElement, 1);
                damageDrawElement(drawElement);
            }
            selectionModelChangedInGeneral();
        }
    }

    /**
     * {@inheritDoc}.
     */
    @Override
    public void drawElementRemoved(SelectionModel model, DrawElement drawElement) {
        layerHandler.adjustLayerLevel(drawElement, -1);
        damageDrawElement(drawElement);
        selectionModelChangedInGeneral();
    }

    /**
     * {@inheritDoc}
     * @see com.velnonex.ibis.configuration.workflowtool.designer.SelectionListener#drawElementsRemoved(com.velnonex.ibis.configuration.workflowtool.designer.SelectionModel, java.util.List)
     */
    @Override
    public void drawElementsRemoved(SelectionModel model, List<DrawElement> drawElements) {
        if (drawElements != null && !drawElements.isEmpty()) {
            for (DrawElement drawElement : drawElements) {
                layerHandler.adjustLayerLevel(drawElement, -1);
                damageDrawElement(drawElement);
            }
            selectionModelChangedInGeneral();
        }
    }

    /**
     * A subclass should implement cross-element and model checks, which should change selection state.
     */
    protected void selectionModelChangedInGeneral() {
        refreshBirdView();
        updateCommentView();
    }

    /**
     * Move all given draw elements by the given delta.
     *
     * @param drawElements
     * @param deltaX
     * @param deltaY
     */
    public void moveDrawElements(Collection<? extends DrawElement> drawElements, int deltaX, int deltaY) {
        // With both deltas zero, nothing moves and nothing is damaged.
        if (drawElements != null && !drawElements.isEmpty() && (deltaX != 0 || deltaY != 0)) {
            for (DrawElement drawElement : drawElements) {
                moveDrawElement(drawElement, deltaX, deltaY);
            }
        }
    }

    /**
     * Move a element and mark as damaged
     *
     * @param drawElement
     * @param deltaX
     * @param deltaY
     */
    public void moveDrawElement(DrawElement drawElement, int deltaX, int deltaY) {
        // mark current position dirty
        Rectangle decoratedBounds = getDecoratedBounds(drawElement);
        // This needs a renderer for the element. Without one, getDecoratedBounds returns null and
        // the translate of the bounds below would throw.
        damageRegion(decoratedBounds);

        // move element
        drawElement.translate(deltaX, deltaY);

        // mark new position dirty, but do not repaint all now
        decoratedBounds.translate(deltaX, deltaY);
        // The old bounds are shifted by the same delta instead of being looked up again. Both
        // positions are only queued for painting, not painted now.
        damageRegion(decoratedBounds);
    }

    /**
     * Compute the compound of all Elements related to the given list.
     *
     * @param drawElements
     * @return compound of all related DrawElements or <code>null</code> if null or empty was passed at as argument.
     */
    public List<DrawElement> getRelatedDrawElements(List<DrawElement> drawElements) {
        List<DrawElement> relatedDrawElements = null;
        if (drawElements != null && !drawElements.isEmpty()) {
            for (DrawElement drawElement : drawElements) {
                // get elements explicitly related and add to given list or a new list
                relatedDrawElements = getRelatedDrawElements(drawElement, relatedDrawElements);
            }
        }
        return relatedDrawElements;
    }

    /**
     * Compute the compound of all Elements related to the given one.
     *
     * @param drawElement
     * @return compound of all related DrawElements or <code>null</code> if null was passed at as argument.
     */
    public List<DrawElement> getRelatedDrawElements(DrawElement drawElement) {
        return getRelatedDrawElements(drawElement, null);
    }

    /**
     * Add all draw elements, which are explicity related to the given element, to the given list (create a new list if list is
     * <code>null</code>).
     *
     * @param drawElement
     * @param targetContainer
     * @return modified (or new) list containing all DrawElements explicitly related with given element. Or the given list
     *         if the given element is null.
     */
    private List<DrawElement> getRelatedDrawElements(DrawElement drawElement, List<DrawElement> targetContainer) {
        if (drawElement != null) {

            // get connected ConnectionLines
            List<DrawElement> connectedConnectionLines =
                    exploreConnectionLines(drawElement, null);
            // A new list is built here and its lines are copied over. The contains check stops a
            // line being added twice when several elements share it.
            if (connectedConnectionLines != null) {
                // found some
                if (targetContainer == null) {
                    // create new list if none was given
                    targetContainer = new ArrayList<>();
                }

                // add the ConnectedConnectionList
                for (DrawElement connectedConnectionLine : connectedConnectionLines) {
                    if (!targetContainer.contains(connectedConnectionLine)) {
                        // prevent loops for connected ConnectionLines
                        targetContainer.add(connectedConnectionLine);

                        if (connectedConnectionLine instanceof CompoundDrawElement) {
                            // ConnectionLines with anchored children
                            targetContainer = exploreChildDrawElements((CompoundDrawElement) connectedConnectionLine,
                                                                       targetContainer);
                        }
                    }
                }
            }

            if (drawElement instanceof CompoundDrawElement) {
                // has anchored children?
                targetContainer = exploreChildDrawElements((CompoundDrawElement) drawElement, targetContainer);
            }
            if (drawElement instanceof GroupedDrawElement) {
                // is groupable?
                targetContainer = exploreChildDrawElements((GroupedDrawElement) drawElement, targetContainer);
            }
        }
        return targetContainer;
    }

    /**
     * @param compoundDrawElement element to be explored
     * @param targetContainer list to be enriched (or <code>null</code> to create a new one)
     * @return enriched draw elements with childs of given CompoundDrawElement.
     */
    private List<DrawElement> exploreChildDrawElements(CompoundDrawElement compoundDrawElement,
                                                       List<DrawElement> targetContainer) {
        // Compound-Elements: explore their children recursively
        List<AnchoredDrawElement> children = compoundDrawElement.getAnchoredChildren().getAllChildren();
        if (children != null) {
            for (AnchoredDrawElement aChildren : children) {
                DrawElement child = aChildren;

                if (targetContainer == null) {
                    // create new list if none was given
                    targetContainer = new ArrayList<>();
                }

                if (!targetContainer.contains(child)) {
                    // prevent loop
                    targetContainer.add(child);

                    // --- attached ConnectionLines ---
                    exploreConnectionLines(child, targetContainer);

                    // --- Nested Children ---
                    if (child instanceof CompoundDrawElement) {
                        // targetContainer is non-null at this point, so the recursive calls add
                        // into it in place and their return values can be ignored.
                        exploreChildDrawElements((CompoundDrawElement) child, targetContainer);
                    }
                }
            }
        }
        return targetContainer;
    }

    /**
     * @param groupedDrawElement element to be explored
     * @param targetContainer list to be enriched (or <code>null</code> to create a new one)
     * @return enriched draw elements with childs of given GroupedDrawElement.
     */
    private List<DrawElement> exploreChildDrawElements(GroupedDrawElement groupedDrawElement, List<DrawElement> targetContainer) {
        // GroupedDrawElements: explore their children recursively
        ArrayList<DrawElement> children = layerHandler.getAllChildsOfGroupedDrawElement(groupedDrawElement, null);
        if (children != null) {
            for (DrawElement child : children) {
                if (targetContainer == null) {
                    // create new list if none was given
                    targetContainer = new ArrayList<>();
                }

                if (!targetContainer.contains(child)) {
                    // prevent loop
                    targetContainer.add(child);

                    // --- attached ConnectionLines ---
                    exploreConnectionLines(child, targetContainer);

                    // --- Nested Children ---
                    if (child instanceof CompoundDrawElement) {
                        // Same as for compound elements: the list is already non-null, so the
                        // in-place additions are enough.
                        exploreChildDrawElements((CompoundDrawElement) child, targetContainer);
                    }
                }
            }
        }
        return targetContainer;
    }

    /**
     * Explore all connection line with traversal on possible connected connection lines starting at the given draw element.
     * <code>targetContainer</code> could be <code>null</code>, in this case a new list is created.
     *
     * @param drawElement
     * @param targetContainer
     * @return list of all discoverable connection lines
     */
    private List<DrawElement> exploreConnectionLines(DrawElement drawElement, List<DrawElement> targetContainer) {
        List<ConnectionDrawElement> connectionLines = getConnectedConnectionLines(drawElement);

        if (connectionLines == null) {
            // nothing found
            return targetContainer;
        }

        List<DrawElement> targetDrawElements = targetContainer;
        if (targetDrawElements == null) {
            // no list passed, create new
            targetDrawElements = new ArrayList<>();
        }

        for (ConnectionDrawElement connectionLine : connectionLines) {
            // Connection lines may end on other connection lines. The contains check is what ends
            // the recursion when such lines form a cycle.
            if (!targetDrawElements.contains(connectionLine)) {
                // prevent loops for connected ConnectionLines
                targetDrawElements.add(connectionLine);
                // search also the ConnectedConnectionLines recursively
                exploreConnectionLines(connectionLine, targetDrawElements);
            }
        }
        return targetDrawElements;
    }

    /**
     * Get all ConnectionLines that are connected with the given DrawElement
     *
     * @param drawElement
     * @return list or <code>null</code> if none was found.
     */
    public List<ConnectionDrawElement> getConnectedConnectionLines(DrawElement drawElement) {
        List<ConnectionDrawElement> result = null;

        for (ConnectionLine connectionLine : getModel().getConnectionLines()) {
            // check for target and source
            if (connectionLine.getSource().equals(drawElement) ||
                connectionLine.getTarget().equals(drawElement)) {
                if (result == null) {
                    result = new ArrayList<>();
                }
                if (!result.contains(connectionLine)) {
                    result.add(connectionLine);
                }
            }
        }
        return result;
    }

    /**
     * @param drawElements
     * @return all connected connection lines of given draw elements or <code>null</code>
     */
    public List<ConnectionLine> getConnectedConnectionLines(List<DrawElement> drawElements) {
        List<ConnectionLine> result = null;
        if (drawElements != null) {
            for (DrawElement drawElement : drawElements) {
                List<ConnectionDrawElement> cls = getConnectedConnectionLines(drawElement);
                if (cls != null) {
                    for (ConnectionDrawElement cl : cls) {
                        // Only ConnectionLine instances are collected; other ConnectionDrawElement
                        // kinds are dropped.
                        if (cl instanceof ConnectionLine) {
                            ConnectionLine connectionLine = (ConnectionLine) cl;
                            if (result == null) {
                                result = new ArrayList<>();
                            }
                            if (!result.contains(connectionLine)) {
                                result.add(connectionLine);
                            }
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * return a ConnectionLine that connects the two DrawElements or null none was found
     *
     * @param drawElement1
     * @param drawElement2
     * @return the connection line or <code>null</code> if no connection exists
     */
    public ConnectionLine getConnectionLine(DrawElement drawElement1, DrawElement drawElement2) {
        return getConnectionLine(drawModel, drawElement1, drawElement2);
    }

    /**
     * return a ConnectionLine that connects the two DrawElements or null none was found
     *
     * @param drawModel
     * @param drawElement1
     * @param drawElement2
     * @return the connection line or <code>null</code> if no connection exists
     */
    public static ConnectionLine getConnectionLine(DrawModel drawModel, DrawElement drawElement1,
                                                   DrawElement drawElement2) {
        for (ConnectionLine connectionLine : drawModel.getConnectionLines()) {
            // Direction is ignored, and the first matching line in model order is returned.
            if (areConnectionLinesSourceAndTarget(connectionLine, drawElement1, drawElement2)) {
                return connectionLine;
            }
        }
        return null;
    }

    /**
     * returns a ConnectionLine that connects the two DrawElements in the given direction or null if no such ConnectionLine exists
     *
     * @param fromDrawElement source
     * @param toDrawElement target
     * @return the connection line or <code>null</code> if no connection exists
     */
    public ConnectionLine getConnectionLineDirected(DrawElement fromDrawElement, DrawElement toDrawElement) {
        for (ConnectionLine connectionLine : drawModel.getConnectionLines()) {
            if (connectionLine.isSource(fromDrawElement) && connectionLine.isTarget(toDrawElement)) {
                return connectionLine;
            }
        }
        return null;
    }

    /**
     * Get all connection lines whose source or target is the given connection line.
     *
     * @param connectingThis we look for connection lines connecting this connection line
     * @return lines or <code>null</code> if none was found
     * @see #getConnectionLine(DrawElement, DrawElement)
     */
    public List<ConnectionLine> getConnectionLinesConnectingThisConnectionLine(ConnectionLine connectingThis) {
        List<ConnectionLine> result = null;

        for (ConnectionLine connectionLine : getModel().getConnectionLines()) {
            // A line is matched only if the endpoint in question is itself a connection line equal
            // to the given one.
            if ((connectionLine.getSource() instanceof ConnectionLine && connectionLine.isSource(connectingThis)) ||
                (connectionLine.getTarget() instanceof ConnectionLine && connectionLine.isTarget(connectingThis))) {
                if (result == null) {
                    result = new ArrayList<>();
                }
                if (!result.contains(connectionLine)) {
                    result.add(connectionLine);
                }
            }
        }

        return result;
    }

    /**
     * Get all modules which are connected to the given DrawElement via connection line. The DrawElement is the target of the
     * connection lines.
     *
     * @param targetDrawElement the draw element to which we search the source elements
     * @return connected modules, or <code>null</code> if none was found
     */
    public List<DrawElement> getConnectedModulesWithTarget(DrawElement targetDrawElement) {
        List<DrawElement> result = null;
        for (ConnectionLine connectionLine : getModel().getConnectionLines()) {
            if (connectionLine.isTarget(targetDrawElement)) {
                if (result == null) {
                    result = new ArrayList<>();
                }
                // Sources are not checked for duplicates, so an element joined by two lines
                // appears twice.
                result.add(connectionLine.getSource());
            }
        }

        return result;
    }

    /**
     * Get all modules which are connected to the given DrawElement via connection line, where the DrawElement is the target of
     * the connection line. Connection lines of line type 6 are not considered.
     *
     * @see #getConnectedModulesWithTarget(DrawElement)
     * @param targetDrawElement
     * @return connected modules, or <code>null</code> if none was found.
     */
    public List<DrawElement> getDirectConnectedModulesWithTarget(DrawElement targetDrawElement) {
        List<DrawElement> result = null;
        for (ConnectionLine connectionLine : getModel().getConnectionLines()) {
            // Lines with line type 6 are left out; all other lines count as in
            // getConnectedModulesWithTarget.
            if (connectionLine.isTarget(targetDrawElement) && (connectionLine.getLineType() != 6)) {
                if (result == null) {
                    result = new ArrayList<>();
                }
                result.add(connectionLine.getSource());
            }
        }

        return result;
    }

    /**
     * Get all modules which are connected to the given DrawElement via connection line. The DrawElement is the source of the
     * connection lines.
     *
     * @param sourceDrawElement the draw element to which we search the target elements
     * @return connected modules, or <code>null</code> if none was found
     */
    public List<DrawElement> getConnectedModulesWithSource(DrawElement sourceDrawElement) {
        List<DrawElement> result = null;
        for (ConnectionLine connectionLine : getModel().getConnectionLines()) {
            if (connectionLine.isSource(sourceDrawElement)) {
                if (result == null) {
                    result = new ArrayList<>();
                }
                result.add(connectionLine.getTarget());
            }
        }

        return result;
    }

    /**
     * @param connectionLine
     * @param drawElement1
     * @param drawElement2
     * @return true of the ConnectionLine is between the two DrawElements, false otherwise.
     */
    public static boolean areConnectionLinesSourceAndTarget(ConnectionLine connectionLine, DrawElement drawElement1,
                                                            DrawElement drawElement2) {
        DrawElement connectionLineSource = connectionLine.getSource();
        DrawElement connectionLineTarget = connectionLine.getTarget();

        // The order of the two elements does not matter: a line from 2 to 1 also matches.
        if (connectionLineSource.equals(drawElement1) &&
            connectionLineTarget.equals(drawElement2)) {
            return true;

        }
        return connectionLineSource.equals(drawElement2) &&
               connectionLineTarget.equals(drawElement1);

    }



    /**
     * {@inheritDoc}.
     */
    @Override
    public void mouseDragged(MouseEvent e) {
        if (!getVisibleRect().contains(e.getPoint())) {
            // mouse is outside visible rect
            Rectangle r = new Rectangle(e.getX(), e.getY(), 1, 1);
            // scroll to this area
            scrollRectToVisible(r);
        }
    }

    /**
     * {@inheritDoc}.
     */
    @Override
    public void mouseMoved(MouseEvent e) {
    }

    /**
     * Paints the internal draw elements into the draw surface.
     *
     * @param g the current graphics object.
     */
    @Override
    protected void paintComponent(Graphics g) {
        if (isVisible()) {
            // getDefaultGraphics2D scales the same Graphics object in place. That is why the grid
            // is drawn on the unscaled g before the call, and the layers afterwards at the zoom
            // factor.
            try {
                // Draw the grid first.
                I_GridPainter gridPainter = getGridPainter();
                if (gridPainter != null) {
                    gridPainter.drawGrid(g, this);
                }
                // Get the default graphics 2D with the user space (drawSurface space) -> device space transform
                Graphics2D g2d = getDefaultGraphics2D((Graphics2D) g);

                // Paint order is layers, then the subclass overlay, then the rubber band on top.
                // The size reported by paintLayers drives the resize of the surface.
                final Dimension usedSize = paintLayers(g2d);
                paintAfterLayers(g2d);
                adjustDrawSurfaceSize(usedSize);

                rubberBand.draw(g2d);
            } catch (Exception ex) {
                // Any failure is logged and not rethrown, so one broken element does not end the
                // Swing paint cycle. Steps after the failing one are skipped for this paint.
                TRACER.error("Could not paint the diagram.", ex);
            }
        }
    }

    /**
     * Return the current default graphics2D in the standard user space (drawSurface space) -> device space transform.
     *
     * @param g2d the current graphic object to manipulate, if it is <code>null</code> the current graphics is requested from the
     *            diagram designer.
     * @return the Graphics2D which is in the default state.
     * @see Scaler#getScaleFactor()
     */
    public Graphics2D getDefaultGraphics2D(Graphics2D g2d) {
        // Get the current graphic object in case no graphic object was send.
        if (g2d == null) {
            // When this method is called outside painting, the component's own graphics are used.
            // getGraphics returns null for a component that is not displayable, and then null is
            // returned.
            g2d = (Graphics2D) getGraphics();
        }

        if (g2d != null) {
            // The current scale factor must be set now accordingly to the current state of the drawsurface.
            double currentScaleFactor = scaler.getScaleFactor();
            // Compare the current transform with the current scale factor
            AffineTransform currentTransform = g2d.getTransform();
            // The scale is applied only when the current transform differs from the device scale
            // multiplied by the scaler factor.
            // Example: factor 1.5 on a device transform of 1.0 gives 1.5, and a second call with 1.5
            // leaves it unchanged. Graphics2D.scale multiplies the existing transform.
            // Vector graphics such as the EMF export's have no device configuration; their device
            // transform counts as the identity.
            AffineTransform deviceTransform = g2d.getDeviceConfiguration() != null
                    ? g2d.getDeviceConfiguration().getDefaultTransform() : new AffineTransform();
            if (currentTransform.getScaleX() != deviceTransform.getScaleX() * currentScaleFactor ||
                currentTransform.getScaleY() != deviceTransform.getScaleY() * currentScaleFactor) {
                // Apply the scale factor of the scaler to the graphics.
                g2d.scale(currentScaleFactor, currentScaleFactor);
            }
            // Use antialiasing when the user has enabled high rendering quality.
            if (WorkSpace.getBooleanProperty(WorkbenchDiagramDesignerOptions.HighDiagramRenderingQuality)) {
                g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            }
            // Use always fractional metrics rendering for a consistent model -> view -> model mapping.
            g2d.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
        }
        return g2d;
    }

    /**
     * Painting the corresponding layers into the graphics environment.
     *
     * @param g2d the graphic object
     * @see LayerHandler#paintLayers(Graphics2D)
     */
    protected Dimension paintLayers(Graphics2D g2d) {
        return layerHandler.paintLayers(g2d);
    }

    /**
     * Compute the diagram size by the elements only as the minimum square.
     *
     * @return Dimension of the computed diagram.
     */
    protected Dimension computeDiagramSize() {
        return layerHandler.computeDiagramSize();
    }

    /**
     * Paints any content which needs to be overlayed on the graphic object of the graphic environment (after the layers painted
     * the elements).
     *
     * @param g2d the graphic object
     */
    protected void paintAfterLayers(Graphics2D g2d) {
        // Hook for the sub class implementation.
    }

    /**
     * No border painting necessary.
     *
     * @param g The current graphics.
     */
    @Override
    protected void paintBorder(Graphics g) {
        // Do not paint the border because it is not necessary.
    }

    /**
     * No children are painted.
     *
     * @param g The current graphics.
     */
    @Override
    protected void paintChildren(Graphics g) {
        // Note: no children are used in the draw surface.
    }

    /**
     * Scrolls (delayed on the event dispatching thread) to a visible rectangle centered on the draw element.
     *
     * @param drawElement the draw element to scroll.
     */
    public void scrollToDrawElement(DrawElement drawElement) {
        if (drawElement != null) {
            Rectangle visibleRectangle = getNewVisibleRect(drawElement);

            // a delayed scrolling (but still soon than the user notices)
            SwingUtilities.invokeLater(() -> {
                // The rectangle is computed now and used later on the event dispatching thread. A
                // layout change in between is not taken into account.
                scrollRectToVisible(visibleRectangle);
            });
        }
    }

    /**
     * Executes a "jumping, reset to positioned rectangle" scroll to a visible rectangle centered on the draw element.
     *
     * @param drawElement the draw element to scroll.
     */
    public void scrollToDrawElementAlternative(DrawElement drawElement) {
        if (drawElement != null) {
            Rectangle visibleRectangle = getNewVisibleRect(drawElement);

            resetScrollPane(visibleRectangle);
        }
    }


    /**
     * For the given draw element a new visible rectangle is computed.
     *
     * @param drawElement the draw element to scroll.
     * @return a new visible rect, probably adjusted.
     */
    private Rectangle getNewVisibleRect(DrawElement drawElement) {
        if (drawElement != null) {
            // Element bounds are in model coordinates and are converted to screen coordinates,
            // because the viewport works in pixels.
            Rectangle drawElementBounds = getScaler().toScreen(drawElement.getBounds());
            ExtBounds drawElementExtBounds = new ExtBounds(drawElementBounds);

            // center the origin of the rectangle around the x and y centers of the panel (the view port).
            Rectangle visibleRectangle = getVisibleRect();
            // The origin is placed so that the element's screen center sits in the middle of the
            // viewport, clamped to 0. Example: center (500, 400) with a 300 x 200 viewport gives
            // (350, 300). A center at (100, 50) gives (0, 0).
            int possibleNewX = (int) (drawElementExtBounds.centerX - visibleRectangle.width / 2);
            int possibleNewY = (int) (drawElementExtBounds.centerY - visibleRectangle.height / 2);
            visibleRectangle.setLocation(Math.max(0, possibleNewX), Math.max(0, possibleNewY));

            return visibleRectangle;
        }
        return null;
    }

    /**
     * Select a module in the draw surface and scroll to it
     *
     * @param moduleId the id of the module (can be null)
     * @param moduleName the name of the module (can be null)
     * @param onlyTechnicalModules if true only technical modules are selected
     */
    public void scrollToAndSelectModule(String moduleId, String moduleName, boolean onlyTechnicalModules) {
        if (TRACER.isDebugEnabled()) {
            TRACER.debug("scrollToAndSelectModule(moduleId=" + moduleId + ", moduleName=" + moduleName +
                         ", onlyTechnicalModules=" + onlyTechnicalModules + ")");
        }

        if (moduleId != null || moduleName != null) {
            DrawElement drawElement = null;

            if (moduleId != null) {
                // The id takes precedence over the name, and the name is looked up only if the id
                // finds nothing.
                drawElement = drawModel.getDrawElementById(moduleId);
            }

            List<DrawElement> drawElements = null;

            if (drawElement == null && moduleName != null) {
                drawElements = onlyTechnicalModules
                               ? drawModel.getDrawElementsByNameAndClass(moduleName, TechnicalWorkflowModule.class)
                               : drawModel.getDrawElementsByName(moduleName);

                if (drawElements != null) {
                    // A non-null result of the name lookup must hold at least one element, because
                    // get(0) throws on an empty list. Scrolling goes to the first match while all
                    // matches are selected.
                    drawElement = drawElements.get(0);
                }
            }

            if (drawElement != null) {
                scrollToDrawElement(drawElement);
                // The previous selection is dropped, so only the matches remain selected.
                selectionModel.removeAll();

                if (drawElements != null) {
                    selectionModel.add(drawElements);
                } else {
                    selectionModel.add(drawElement, false);
                }
                repaintDrawSurface();
            }
        }
    }

    /**
     * Set the view position of the scroll pane to the location of the given rectangle (delayed on the event dispatching thread).
     *
     * @param newViewPosition the rectangle whose upper left corner becomes the new view position, or <code>null</code> for the
     *            origin.
     */
    public void resetScrollPane(Rectangle newViewPosition) {
        // Invoked later, so that the diagram is shown when the scroll is attempted.
        SwingUtilities.invokeLater(
                () -> {
                    // Any failure, including a NullPointerException when no scroll pane is set, is
                    // only logged at info level. A null rectangle moves the view to the origin.
                    try {
                        // The main and only action of this lines is to set the right view position.
                        getScrollPane().getViewport()
                                       .setViewPosition(new Point(newViewPosition == null ? 0 : newViewPosition.x,
                                                                  newViewPosition == null ? 0 : newViewPosition.y));
                    } catch (Exception e) {
                        // The scrolling or centering couldn't be executed correctly.
                        TRACER.info("Could not scroll to " + newViewPosition, e);
                    }
                }
                               );
    }

    /**
     * Get the scroll pane where this draw surface is located in
     *
     * @return scroll pane
     */
    public JScrollPane getScrollPane() {
        return scrollPane;
    }

    /**
     * Sets the new scroll pane which surrounds the draw surface and removes its border.
     *
     * @param scrPane the scroll pane to set.
     */
    public void setScrollPane(JScrollPane scrPane) {
        setScrollPane(scrPane, true);
    }

    /**
     * Sets the new scroll pane which surrounds the draw surface. <br>
     * Wheel scrolling of the scroll pane is disabled and the unit increment of the scroll bars is set.
     *
     * @param scrollPane the scroll pane to set.
     * @param removeBorder true if the border of the scroll pane should be replaced by an empty border.
     */
    public void setScrollPane(JScrollPane scrollPane, boolean removeBorder) {
        this.scrollPane = scrollPane;

        if (this.scrollPane != null) {
            if (removeBorder) {
                // Remove the border (a new border should be assigned later).
                this.scrollPane.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
            }
            // Wheel events are not consumed by the scroll pane. Each arrow click on either scroll
            // bar moves 50 pixels.
            this.scrollPane.setWheelScrollingEnabled(false);
            this.scrollPane.getHorizontalScrollBar().setUnitIncrement(50);
            this.scrollPane.getVerticalScrollBar().setUnitIncrement(50);
        }
    }

    /**
     * Assign the new size of the drawn area to the current draw surface so that the surface can fit into the scroll bars.
     *
     * @param newSize the new size of the diagram.
     */
    public void adjustDrawSurfaceSize(Dimension newSize) {
        // This runs from paintComponent, so the surface is resized while it is being painted. An
        // axis is changed only when its condition below holds; the other axis keeps its earlier
        // value.
        final int newXMax = newSize.width;
        final int newYMax = newSize.height;

        // getVisibleRect() creates a new rect object,
        // computeVisibleRect() uses reusableVisibleRect and overwrite it
        computeVisibleRect(reusableVisibleRect);

        // The visible rectangle is written into reusableVisibleRect first. Its size tells whether
        // the surface is currently larger than the viewport, that is, whether it is scrolled.
        int currentWidth = getWidth();
        int currentHeight = getHeight();

        // True means, that the size of the panel (Draw surface) must be adjusted.
        boolean newViewSizeTag = false;

        // Check if the new width is larger than the current width. Or if it is also possible that a part of the diagram was
        // interactively thrown out, that means that the current view has to be adjusted.
        if (newXMax > currentWidth || (newXMax + DRAW_SURFACE_VIEW_PORT_OFFSET < currentWidth &&
                                       reusableVisibleRect.width < currentWidth)) {
            // Growing or shrinking always leaves a margin of DRAW_SURFACE_VIEW_PORT_OFFSET.
            // Example: a diagram 800 wide on a 700 wide panel gives 860. Later, if the diagram is
            // 500 wide and the viewport narrower than 860, the width drops to 560.
            this.xPanelMaxCurrent = newXMax + DRAW_SURFACE_VIEW_PORT_OFFSET;

            newViewSizeTag = true;
        }

        // Check if the new height is larger than the current height. Or if it is also possible that a part of the diagram was
        // interactively thrown out, that means that the current view has to be adjusted.
        if (newYMax > currentHeight || (newYMax + DRAW_SURFACE_VIEW_PORT_OFFSET < currentHeight &&
                                        reusableVisibleRect.height < currentHeight)) {
            // Same rule for the height. Example: a height of 400 on a 300 high panel gives 460.
            this.yPanelMaxCurrent = newYMax + DRAW_SURFACE_VIEW_PORT_OFFSET;

            newViewSizeTag = true;
        }

        if (newViewSizeTag) {
            // Set the new size of the diagram according to the maximum width and height of the diagram.
            setSize(this.xPanelMaxCurrent, this.yPanelMaxCurrent);

            // Without a scroll pane only the surface size changes. getPreferredSize reports the
            // new values in any case.
            if (this.scrollPane != null) {
                // Revalidate the scroll pane so that the scroll components where newly negotiated.
                this.scrollPane.revalidate();
            }
        }
    }

    /**
     * Updates the whole top bar panel data accordingly to the current state of the diagram.<br>
     * In server mode the information is cleared, otherwise the following tasks are done:
     * <ul>
     * <li>set the current warning message (an empty string means that there is no warning)</li>
     * <li>set the current information message</li>
     * <li>set the current workflow</li>
     * </ul>
     *
     * @see #getDiagramWarningToShow(WorkflowTreeNode)
     * @see #getDiagramInformationToShow(WorkflowTreeNode)
     */
    public void updateTopBarPanel() {
        // In server mode only the information text is cleared. In other modes with no node,
        // nothing is updated.
        if (IBISConfigurationSuite.ToolsetInServerMode) {
            // Server mode does not provide additional information outside the standard top information bar.
            hideTopBarPanel();
        } else {
            WorkflowTreeNode node = getCurrentWorkflowTreeNode();
            if (node != null) {
                setTopBarWarning(getDiagramWarningToShow(node));
                setTopBarInformation(getDiagramInformationToShow(node));
                setTopBarWorkflow(node);
            }
        }
    }

    /**
     * Set the given workflow in the top bar panel.
     *
     * @param node the workflow node to show.
     */
    public void setTopBarWorkflow(WorkflowTreeNode node) {
        getWorkflowPanel().getWorkflowTopBarPanel().setWorkflow(node);
    }

    /**
     * Sets the information message for the top bar panel according to the current state of the diagram.
     */
    public void setTopBarInformation(String infoText) {
        getWorkflowPanel().getWorkflowTopBarPanel().setInformation(infoText);
    }

    /**
     * Sets the warning message for the top bar panel according to the current state of the diagram.
     */
    public void setTopBarWarning(String warningText) {
        getWorkflowPanel().getWorkflowTopBarPanel().setWarning(warningText);
    }

    /**
     * @return the warning that the workflow is already checked out by another user if it is blocked, otherwise an empty string.
     */
    protected String getDiagramWarningToShow(WorkflowTreeNode node) {
        WorkflowTreeNode workflowNode = node;
        // A version node's parent and a tag node's grandparent are taken as the workflow node. The
        // casts assume this tree shape.
        if (node instanceof WorkflowVersionTreeNode) {
            workflowNode = (WorkflowTreeNode) node.getParent();
        } else if (node instanceof WorkflowTagTreeNode) {
            workflowNode = (WorkflowTreeNode) node.getParent().getParent();
        }

        // Only real workflow nodes are checked for a checkout block; everything else yields no
        // warning.
        if (workflowNode.isWorkflow()) {
            I_Workflow headWorkflow = workflowNode.getWorkflow();
            DiagramBlockedDetector detector = new DiagramBlockedDetector(headWorkflow);

            if (detector.isBlocked()) {
                LastEditorUserNameExtractor extractor = new LastEditorUserNameExtractor(headWorkflow.getCheckoutUser());
                String userName = extractor.getExtractedUserName();
                return BasePanel.getLangString("Workflow.AlreadyCheckedOut.Warning", userName);
            }
        }
        return "";
    }

    /**
     * Default implementation. This method is intended to be overriden by subclasses.
     *
     * @return the information message for the workflow which gives necessary information to the user.
     */
    protected String getDiagramInformationToShow(WorkflowTreeNode node) {
        return "";
    }

    /**
     * Hide the information top bar panel.
     */
    protected void hideTopBarPanel() {
        setTopBarInformation("");
    }

    /**
     * Hook for updating the status panel. Does nothing in the default implementation.
     */
    public void updateStatusPanel() {
    }

    /**
     * Update the bird view to display the correct world coordinate.
     */
    public void refreshBirdView() {
        TRACER.debug("refreshBirdView()");
        // The notification is synchronous, so bird view observers have run before this returns.
        ObservationManager.notifySync("birdview_update", this);
    }

    /**
     * Update the comment view if a single element or no element is selected.
     */
    public void updateCommentView() {
        TRACER.debug("updateCommentView()");
        // No selection shows the workflow comment in the current language, several selected
        // elements clear the view, and a single element shows its own comment.
        if (selectionModel.size() == 0) {
            if (this.currentWorkflowTreeNode != null &&
                this.currentWorkflowTreeNode.getWorkflow() != null &&
                this.currentWorkflowTreeNode.getWorkflow().getTranslatableComment() != null) {
                // show global comment if nothing is selected
                ObservationManager.notifySync("commentview_set",
                                              this.currentWorkflowTreeNode.getWorkflow().getTranslatableComment()
                                                                          .getText(getLanguage()));
            } else {
                ObservationManager.notifySync("commentview_clear");
            }
        } else if (selectionModel.size() > 1) {
            // reset comment if multiple elements are selected
            ObservationManager.notifySync("commentview_clear");
        } else {
            // show comment for selected element
            DrawElement firstSelectedDrawElement = selectionModel.getAll().get(0);
            DrawElementValue drawElementValue = firstSelectedDrawElement.getDrawElementValue();
            // An element that has a value must also have a non-null comment object.
            String comment = drawElementValue == null ? null : drawElementValue.getComment().getText(getLanguage());
            if (StringUtil.isSet(comment)) {
                ObservationManager.notifySync("commentview_set", comment);
            } else {
                ObservationManager.notifySync("commentview_clear");
            }
        }
    }

    /**
     * actionPerformed sets this flag right before it runs the paste action.
     */
    public void setPasteAsNewModule(boolean pasteAsNewModule) {
        this.pasteAsNewModule = pasteAsNewModule;
    }

    public boolean isPasteAsNewModule() {
        return pasteAsNewModule;
    }

    /**
     * A listener which requests the focus for the drawsurface when a mouse button is pressed on it.
     *
     * @see ClipboardTool
     */
    private class RequestFocusMouseListener extends MouseAdapter {
        /**
         * Invoked when a mouse button has been pressed on a component.
         *
         * @param e The mouse event.
         */
        @Override
        public void mousePressed(MouseEvent e) {
            // Pressing a button takes the focus, so keyboard bindings registered on the surface
            // react afterwards.
            handleFocus();
        }

        /**
         * Requests the focus for the current panel, but only if no focus is applied for the current panel.
         */
        private void handleFocus() {
            if (!hasFocus()) {
                requestFocus();
            }
        }
    }

    /**
     * Handles the designer language change, the toolset destruction and the invalidation of the draw model of the displayed
     * workflow.
     */
    @Override
    public void eventOccurred(String subject, Object object) {
        TRACER.debug("eventOccurred(subject=" + subject + ", object=" + object + ")");
        if (subject.equals("DesignerLanguageChanged")) {
            setLanguage((String) object);
            // Changing the language drops the selection before the repaint and the comment
            // refresh.
            selectionModel.removeAll();
            repaintDrawSurface();
            updateCommentView();
        }
        if (subject.equals("TOOLSET_DESTRUCTOR")) {
            destructor();
        }
        if (subject.equals(DrawSurface.LOCAL_DRAW_MODEL_IS_INVALID_EVENT) ||
            subject.equals(DrawSurface.SERVER_DRAW_MODEL_IS_INVALID_EVENT)) {
            // The model is matched by workflow name, ignoring case. This handler only ever sets
            // the invalid flag; it is never reset here.
            if (object instanceof String) {
                String workflowName = (String) object;
                if (isThisWorkflowInDisplay(workflowName)) {
                    setModuleModelInvalid(true);
                }
            }
        }
    }
}
