/*
 * Abstract drawing surface for system diagrams. The constructor records the workflow mode,
 * registers a renderer for each shape class and installs a layer handler. Dropped shapes are built
 * by SystemDiagramElementFactory and get SystemDiagramDrawElementValue objects as values.
 * showWorkflow drives loading in this order: it clears undo/redo, installs a converted or empty
 * draw model and notifies observers. It then repaints, scrolls and refreshes the status panel,
 * bird view and comment view. Observers are reached through string topics passed to
 * ObservationManager.notifySync.
 */
package com.velnonex.ibis.configuration.workflowtool.systemdiagram;

import com.velnonex.ibis.configuration.utils.observer.ObservationManager;
import com.velnonex.ibis.configuration.workflowtool.WorkflowIdentifier;
import com.velnonex.ibis.configuration.workflowtool.WorkflowMode;
import com.velnonex.ibis.configuration.workflowtool.WorkflowStatus;
import com.velnonex.ibis.configuration.workflowtool.designer.DefaultDrawModel;
import com.velnonex.ibis.configuration.workflowtool.designer.DefaultLayerHandler;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElementValue;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawModel;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawSurface;
import com.velnonex.ibis.configuration.workflowtool.designer.generalshapes.Comments;
import com.velnonex.ibis.configuration.workflowtool.designer.generalshapes.CommentsRenderer;
import com.velnonex.ibis.configuration.workflowtool.designer.generalshapes.ConnectionLineLabel;
import com.velnonex.ibis.configuration.workflowtool.designer.generalshapes.ConnectionLineLabelRenderer;
import com.velnonex.ibis.configuration.workflowtool.designer.generalshapes.ElementLabel;
import com.velnonex.ibis.configuration.workflowtool.designer.generalshapes.ElementLabelRenderer;
import com.velnonex.ibis.configuration.workflowtool.designer.generalshapes.Frames;
import com.velnonex.ibis.configuration.workflowtool.designer.generalshapes.FramesRenderer;
import com.velnonex.ibis.configuration.workflowtool.designer.generalshapes.ImageDrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.generalshapes.RepositoryImage;
import com.velnonex.ibis.configuration.workflowtool.designer.generalshapes.RepositoryImageRenderer;
import com.velnonex.ibis.configuration.workflowtool.designer.generalshapes.TextDrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.generalshapes.TextDrawElementRenderer;
import com.velnonex.ibis.configuration.workflowtool.links.shapes.WorkflowLink;
import com.velnonex.ibis.configuration.workflowtool.systemdiagram.converter.SystemDiagramToDrawModelConverter;
import com.velnonex.ibis.configuration.workflowtool.systemdiagram.shapes.CommunicationCloud;
import com.velnonex.ibis.configuration.workflowtool.systemdiagram.shapes.CommunicationCloudRenderer;
import com.velnonex.ibis.configuration.workflowtool.systemdiagram.shapes.ExtSystem;
import com.velnonex.ibis.configuration.workflowtool.systemdiagram.shapes.ExtSystemRenderer;
import com.velnonex.ibis.configuration.workflowtool.systemdiagram.shapes.Firewall;
import com.velnonex.ibis.configuration.workflowtool.systemdiagram.shapes.FirewallRenderer;
import com.velnonex.ibis.configuration.workflowtool.systemdiagram.shapes.VelnonexIS;
import com.velnonex.ibis.configuration.workflowtool.systemdiagram.shapes.VelnonexISRenderer;
import com.velnonex.ibis.configuration.workflowtool.systemdiagram.shapes.VelnonexRC;
import com.velnonex.ibis.configuration.workflowtool.systemdiagram.shapes.VelnonexRCRenderer;
import com.velnonex.ibis.configuration.workflowtool.systemdiagram.shapes.Partner;
import com.velnonex.ibis.configuration.workflowtool.systemdiagram.shapes.PartnerRenderer;
import com.velnonex.ibis.configuration.workflowtool.systemdiagram.shapes.ResourceLink;
import com.velnonex.ibis.configuration.workflowtool.systemdiagram.shapes.ResourceLinkRenderer;
import com.velnonex.ibis.configuration.workflowtool.systemdiagram.shapes.SDConnectionLine;
import com.velnonex.ibis.configuration.workflowtool.systemdiagram.shapes.SDConnectionLineRenderer;
import com.velnonex.ibis.configuration.workflowtool.systemdiagram.shapes.SystemDiagramWorkflowLinkRenderer;
import com.velnonex.ibis.configuration.workflowtool.systemdiagram.shapes.UserTask;
import com.velnonex.ibis.configuration.workflowtool.systemdiagram.shapes.UserTaskRenderer;
import com.velnonex.ibis.configuration.workflowtool.trees.WorkflowTreeNode;
import com.velnonex.ibis.configuration.workflowtool.twf.shapes.CommentIndicator;
import com.velnonex.ibis.configuration.workflowtool.twf.shapes.CommentIndicatorRenderer;
import com.velnonex.ibis.configuration.workflowtool.twf.shapes.ImageRenderer;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.workflow.I_Workflow;

import java.awt.Point;
import java.awt.Rectangle;

public abstract class SystemDiagramDrawSurface extends DrawSurface {
	//Tracer
  private static final IBISTracer     Tracer = IBISTracer.getTracer(SystemDiagramDrawSurface.class);
  
  /**
   * Fixed at construction. It is reported to the status panel only while a workflow is displayed.
   */
  private final WorkflowMode currentMode;  
	
	/**
   * Konstruktor
   * @param currentMode enthält die aktuelle Arbeitsweise
   */
  public SystemDiagramDrawSurface(WorkflowMode currentMode) {
    super();
    this.currentMode = currentMode;
    //Registrieren der diversen Renderer. 
    setDrawElementRenderer(Partner.class, new PartnerRenderer());
    setDrawElementRenderer(VelnonexIS.class, new VelnonexISRenderer());
    setDrawElementRenderer(VelnonexRC.class, new VelnonexRCRenderer());
    setDrawElementRenderer(UserTask.class, new UserTaskRenderer());
    setDrawElementRenderer(ExtSystem.class, new ExtSystemRenderer());
    setDrawElementRenderer(CommunicationCloud.class, new CommunicationCloudRenderer());
    setDrawElementRenderer(Firewall.class, new FirewallRenderer());
    setDrawElementRenderer(SDConnectionLine.class, new SDConnectionLineRenderer());
    setDrawElementRenderer(Frames.class, new FramesRenderer());
    setDrawElementRenderer(Comments.class, new CommentsRenderer());
    setDrawElementRenderer(TextDrawElement.class, new TextDrawElementRenderer());
    setDrawElementRenderer(RepositoryImage.class, new RepositoryImageRenderer());
    setDrawElementRenderer(CommentIndicator.class, new CommentIndicatorRenderer());
    setDrawElementRenderer(ResourceLink.class, new ResourceLinkRenderer());
    // WorkflowLink comes from the links package but is drawn with the system diagram's own
    // renderer class.
    setDrawElementRenderer(WorkflowLink.class, new SystemDiagramWorkflowLinkRenderer());
    setDrawElementRenderer(ElementLabel.class, new ElementLabelRenderer());
    setDrawElementRenderer(ConnectionLineLabel.class, new ConnectionLineLabelRenderer());
    // ImageDrawElement is paired with ImageRenderer from the twf shapes package, not with a
    // generalshapes renderer.
    setDrawElementRenderer(ImageDrawElement.class, new ImageRenderer());
    
 
    // DefaultLayerHandler receives this surface as its owner.
    setLayerHandler(new DefaultLayerHandler(this));
    
  }

  @Override
  public void destructor() {
    // Traces the call, then leaves all teardown to the base class.
    Tracer.debug("destructor()");
    super.destructor();
  }

  
  @Override
  public DrawElement createDrawElement(String dndIdentifier, String dndSubIdentifier, Point position) {
    // dndSubIdentifier is ignored. Only the main identifier and the drop position decide what the
    // factory builds.
    return SystemDiagramElementFactory.createDrawElement(dndIdentifier, position);
  }

  @Override
  public DrawElementValue createDrawElementValue() {
    // Every element value created here is a SystemDiagramDrawElementValue, so each new element
    // carries link containers and an assignment slot.
    return new SystemDiagramDrawElementValue();
  }
  
  /**
   * aktualisiert das Layout nach dem Öffnen eines neuen Workflows
   * und benachrichtigt alle Beobachter über den neuen Workflow
   * 
   * @param workflowTreeNode
   */
  @Override
  public void showWorkflow(WorkflowTreeNode workflowTreeNode, Rectangle scrollTo) {
    // The base handling runs before the undo history is cleared and the model is replaced.
    super.showWorkflow(workflowTreeNode, scrollTo);
    
    // notifySync means observers of this topic have run before the new model is set.
    ObservationManager.notifySync("WORKFLOW_UNDOREDO_CLEAR");
    
    // Neuen Workflow nach dem DrawModel konvertieren
    WorkflowIdentifier currentWorkflowIdentifier = getCurrentWorkflowIdentifier();
    // With no workflow node, an empty DefaultDrawModel replaces the old model, so the previous
    // diagram is not left on screen.
    if (getCurrentWorkflowTreeNode() == null) {
      // Wenn kein Workflow vorhanden ist
      setModel(new DefaultDrawModel());
    }
    else {
      // Nachschauen welche Diagramme auf den aktuellen Workflow zeigen
      exploreDiagramsWithLinksToThisDiagram( currentWorkflowIdentifier );

      // Wenn ein Workflow angezeigt werden soll
      I_Workflow newWorkflow = getCurrentWorkflowTreeNode().getWorkflow();
      DrawModel newDrawModel = SystemDiagramToDrawModelConverter.convert(newWorkflow, true);
      // The converted model replaces the whole previous model rather than merging into it.
      setModel(newDrawModel);                
    }
    // Benachrichtigung über den aktuellen Workflow
    ObservationManager.notifySync("DrawSurfaceHasNewWorkflow", this);
       
    // Repaint and scroll happen after observers were notified, on the model set above.
    repaintDrawSurface();
    resetScrollPane(scrollTo);
    
    // Update der StatusPanel Informationen
    updateStatusPanel();
    refreshBirdView();
    updateCommentView();
  }
  
  /**
   * Called from showWorkflow only when a workflow node is current, and receives that workflow's
   * identifier.
   */
  public void exploreDiagramsWithLinksToThisDiagram(WorkflowIdentifier workflowIdentifier ) {
    // Leere Standardimplementierung; Unterklassen können sie überschreiben.
  }

  /** 
   * Sammelt die wichtigsten Infos über das aktuell angezeigt Diagramm und benachrichtigt darüber 
   */
  public void updateStatusPanel() {
    Tracer.debug("updateStatusPanel()");
    // A fresh WorkflowStatus is built on every call, so no values from an earlier diagram carry
    // over.
    WorkflowStatus workflowStatus = new WorkflowStatus();
    // When nothing is displayed, none of the fields below are set, and listeners get the status as
    // the constructor left it.
    if (isWorkflowInDisplay() ) {
      I_Workflow currentWorkflow = getCurrentWorkflowTreeNode().getWorkflow();   
      // The workflow's type is what the panel shows as its name.
      workflowStatus.setWorkflowName(currentWorkflow.getType());
      workflowStatus.setWorkflowVersion(currentWorkflow.getVersion());
      workflowStatus.setWorkflowTagname(currentWorkflow.getTag());
      workflowStatus.setWorkflowMode(this.currentMode);
    } 
    // Sent on every call, whether or not a workflow is displayed.
    ObservationManager.notifySync("workflow_status_panel_update_property", workflowStatus);
  }

}
