/*
 * Base draw surface for constraints diagrams: registers a renderer per shape, creates elements and
 * values, and loads a shown workflow into a draw model. When the workflow maps an XSD schema, the
 * first schema's document is chosen and the model is adapted to it. EDIT mode uses the working
 * document; other modes use the repository version recorded on the diagram. A top-bar notice
 * appears when that schema is missing or not at the repository head. showWorkflow sets the adapter
 * context and flags that the notice and accessor methods read afterwards.
 */
package com.velnonex.ibis.configuration.workflowtool.constraintsdiagram;

import com.velnonex.ibis.configuration.IBISConfigurationSuite;
import com.velnonex.ibis.configuration.repository.RepositoryUtils;
import com.velnonex.ibis.configuration.repository.RepositoryVersion;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.FileUtil;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.utils.WorkSpace;
import com.velnonex.ibis.configuration.utils.observer.ObservationManager;
import com.velnonex.ibis.configuration.utils.xsd.XsdDocument;
import com.velnonex.ibis.configuration.utils.xsd.XsdException;
import com.velnonex.ibis.configuration.utils.xsd.impl.XsdHelper;
import com.velnonex.ibis.configuration.workflowtool.WorkflowMode;
import com.velnonex.ibis.configuration.workflowtool.WorkflowStatus;
import com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.converter.ConstraintsDiagramToDrawModelConverter;
import com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.schema.XsdConnectionLineAccessor;
import com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.schema.drawmodeladapter.UMLToXsdAdapterContext;
import com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.shapes.AssociationConnectionLine;
import com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.shapes.AssociationConnectionLineRenderer;
import com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.shapes.ClassDrawElement;
import com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.shapes.ClassDrawElementRenderer;
import com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.shapes.ConstraintsDiagramConnectionLineLabelRenderer;
import com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.shapes.ConstraintsDiagramLinkRenderer;
import com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.shapes.GeneralizationConnectionLine;
import com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.shapes.GeneralizationConnectionLineRenderer;
import com.velnonex.ibis.configuration.workflowtool.designer.DefaultDrawModel;
import com.velnonex.ibis.configuration.workflowtool.designer.DefaultLayerHandler;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElementValue;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawModel;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawSurface;
import com.velnonex.ibis.configuration.workflowtool.designer.Snapper;
import com.velnonex.ibis.configuration.workflowtool.designer.generalshapes.Comments;
import com.velnonex.ibis.configuration.workflowtool.designer.generalshapes.CommentsRenderer;
import com.velnonex.ibis.configuration.workflowtool.designer.generalshapes.ConnectionLineLabel;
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
import com.velnonex.ibis.configuration.workflowtool.trees.WorkflowTreeNode;
import com.velnonex.ibis.configuration.workflowtool.twf.shapes.CommentIndicator;
import com.velnonex.ibis.configuration.workflowtool.twf.shapes.CommentIndicatorRenderer;
import com.velnonex.ibis.configuration.workflowtool.twf.shapes.ImageRenderer;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.ServerConfiguration;
import com.velnonex.ibis.utils.XmlUtil;
import com.velnonex.ibis.utils.workflow.I_Workflow;
import com.velnonex.ibis.utils.workflow.schema.SchemaHelper;
import com.velnonex.ibis.utils.workflow.schema.WorkflowSchema;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.io.File;
import java.util.List;

public abstract class ConstraintsDiagramDrawSurface extends DrawSurface {

	private static final IBISTracer Tracer = IBISTracer.getTracer(ConstraintsDiagramDrawSurface.class);

    /**
     * Workflow property holding the repository version name the diagram was built against. It is
     * compared with the newest repository version to pick the XSD document and the top-bar
     * message.
     */
    public static final String PROPERTY_USED_SCHEMA_REPOSITORY_VERSION = "SCHEMA_REPOSITORY_VERSION";

    /**
     * Fixed at construction. EDIT selects the local schema document and local-view messages; any
     * other mode selects the server-view handling.
     */
    private final WorkflowMode currentMode;

    /**
     * Assigned only when an XSD document was obtained for the shown workflow, and cleared each
     * time showWorkflow runs.
     */
    private UMLToXsdAdapterContext umlToXsdAdapterContext;
    private boolean currentWorkflowHasXsdMapping;
    /**
     * Written only by getServerXsdDocument, so it reflects the last non-EDIT load. False means the
     * diagram's recorded schema version was not found in the repository.
     */
    private boolean isServerXsdDocumentExist;
    private final XsdConnectionLineAccessor xsdConnectionLineAccessor;


    public ConstraintsDiagramDrawSurface(WorkflowMode currentMode) {
		super();
		this.currentMode = currentMode;
        this.xsdConnectionLineAccessor = new XsdConnectionLineAccessor(this);
		// Renderers are looked up by element class, so every shape type the factory can create
		// needs an entry here to be drawn.
		setDrawElementRenderer(ClassDrawElement.class, new ClassDrawElementRenderer());
		setDrawElementRenderer(Frames.class, new FramesRenderer());
		setDrawElementRenderer(Comments.class, new CommentsRenderer());
		setDrawElementRenderer(RepositoryImage.class, new RepositoryImageRenderer());
		setDrawElementRenderer(TextDrawElement.class, new TextDrawElementRenderer());
		setDrawElementRenderer(GeneralizationConnectionLine.class, new GeneralizationConnectionLineRenderer());
        setDrawElementRenderer(AssociationConnectionLine.class, new AssociationConnectionLineRenderer());
        setDrawElementRenderer(WorkflowLink.class, new ConstraintsDiagramLinkRenderer());
        setDrawElementRenderer(ElementLabel.class, new ElementLabelRenderer());
        setDrawElementRenderer(ConnectionLineLabel.class, new ConstraintsDiagramConnectionLineLabelRenderer());
        setDrawElementRenderer(CommentIndicator.class, new CommentIndicatorRenderer());
		setDrawElementRenderer(ImageDrawElement.class, new ImageRenderer());
		setLayerHandler(new DefaultLayerHandler(this));
	}
	
	@Override
    public void destructor()
	{
		Tracer.debug("destructor()");
		super.destructor();
	}
    
	/**
	 * Returns a draw element instance.
	 * @param dndIdentifier String
     * @param dndSubIdentifier String
	 * @param position Point
	 * @return DrawElement
	 */
    @Override
    public DrawElement createDrawElement(String dndIdentifier, String dndSubIdentifier, Point position)
	{
		// dndSubIdentifier is ignored; the factory selects the element from the main identifier
		// and the drop position alone.
		return ConstraintsDiagramElementFactory.createDrawElement(dndIdentifier, position);
	}


    /**
     * Returns a new DrawElementValue instance
     * @return DrawElementValue
     */
    @Override
    public DrawElementValue createDrawElementValue() {
    	return new ConstraintsDiagramDrawElementValue();
    }

    @Override
    public void showWorkflow(WorkflowTreeNode workflowTreeNode, Rectangle scrollTo) {
    	super.showWorkflow(workflowTreeNode, scrollTo);
    	// Context and flag are cleared before loading, so a null node or a workflow without
    	// mapping never keeps values from the previously shown workflow.
    	umlToXsdAdapterContext = null;
    	currentWorkflowHasXsdMapping = false;

    	// clear the undo/redo history
    	ObservationManager.notifySync("WORKFLOW_UNDOREDO_CLEAR");

    	if (getCurrentWorkflowTreeNode() == null) {
    		// With no node selected, an empty model is installed so the repaint, status and
    		// bird-view calls below still operate on a model.
    		setModel(new DefaultDrawModel());
    	}
    	else {
    		I_Workflow newWorkflow = getCurrentWorkflowTreeNode().getWorkflow();
    		DrawModel newDrawModel = ConstraintsDiagramToDrawModelConverter.convert(newWorkflow, true);

            // The mapping is applied to the converted model before setModel, so the adapted model
            // is the one installed on the surface.
            if (workflowHasXsdMapping(newWorkflow)) {
                this.currentWorkflowHasXsdMapping = true;
                try {
                    initXsdMapping(newWorkflow, newDrawModel);
                }
                catch (XsdException e) {
                	// A schema error is logged and shown to the user but does not stop loading;
                	// the draw model is still installed.
                	Tracer.warn("showWorkflow()", e);
                    IBISMessage.getInstance().showError(this, e);
                }
            }

    		setModel(newDrawModel);
    	}

    	//first notify all then repaint all!
        ObservationManager.notifySync("DrawSurfaceHasNewWorkflow", this);

    	repaintDrawSurface();
    	resetScrollPane(scrollTo);
    	updateStatusPanel();
    	refreshBirdView();
    	updateCommentView();
    }
    

    @Override
    public void updateTopBarPanel() {
        super.updateTopBarPanel();
        if (getCurrentWorkflowTreeNode() != null) {
            I_Workflow workflow = getCurrentWorkflowTreeNode().getWorkflow();
            // In server mode no schema notice is shown and the top bar is hidden, as for diagrams
            // without a mapping. Only the first schema of the workflow is examined.
            if (workflowHasXsdMapping(workflow) && !IBISConfigurationSuite.ToolsetInServerMode) {
                WorkflowSchema workflowSchema = workflow.getSchemas().getSchemasIterator().next();
                this.updateXsdDiagramNotUpToDateNotification(workflow, workflowSchema);
            }
            else {
                hideTopBarPanel();
            }
        }
        else{
            hideTopBarPanel();
        }
    }

    /**
     * Returns true only for a non-null workflow of type "constraintsdiagram" with at least one
     * schema. Null and other types return false.
     */
    public static boolean workflowHasXsdMapping(I_Workflow workflow) {
        if ((workflow != null) && workflow.isOfType("constraintsdiagram")) {
            return !workflow.getSchemas().isEmpty();
        }
        return false;
    }


    private boolean isDeployedFromNonLocalServer(I_Workflow workflow) {
        String serverName = ServerConfiguration.getServerName();
        // The check-in comment is read as fields separated by "@@@", the third holding a
        // "name:server" pair. Example: "a@@@b@@@x:srvA" read on server srvB gives splitServer[1] =
        // "srvA", which differs, so the result is true. Fewer than three fields, or no colon in
        // the third, yields false.
        String[] splitComment = workflow.getCheckinComment().split("@@@");
        if (splitComment.length > 2) {
            String[] splitServer = splitComment[2].split(":");
            if (splitServer.length > 1) {
                if (!serverName.equals(splitServer[1])) {
                    return true;
                }
                return false;
            }
        }
        return false;
    }

    private void initXsdMapping(I_Workflow workflow, DrawModel drawModelToAdapt) throws XsdException {
        // The same server-mode and mapping guard as updateTopBarPanel, so in server mode
        // showWorkflow sets the mapping flag but creates no adapter context.
        if (workflowHasXsdMapping(workflow) && !IBISConfigurationSuite.ToolsetInServerMode) {
            WorkflowSchema workflowSchema = workflow.getSchemas().getSchemasIterator().next();
            workflowSchema.unloadReferencedSchema();
            XsdDocument xsdDocument = null;
            // EDIT mode always uses the schema's own document. Other modes choose by the version
            // stored in the diagram property, which defaults to an empty string when the property
            // is absent.
            if(currentMode.equals(WorkflowMode.EDIT)) {
                xsdDocument = workflowSchema.getXsdDocument();
            }
            else {
                RepositoryVersion newestRepositoryVersion = SchemaHelper.getUsedRepositoryVersion(workflowSchema);
                String repositoryVersionOfDiagram = workflow.getProperties().getProperty(PROPERTY_USED_SCHEMA_REPOSITORY_VERSION, "");
                xsdDocument = getServerXsdDocument(workflowSchema, newestRepositoryVersion, repositoryVersionOfDiagram);
            }
            // A null document, for example after a failed download, leaves the context null and
            // the model unadapted, but the notice below is still refreshed.
            if (xsdDocument != null) {
                this.umlToXsdAdapterContext = new UMLToXsdAdapterContext(this, drawModelToAdapt, xsdDocument);
                umlToXsdAdapterContext.getUMLDrawModelToXsdDocumentAdapter().adaptDrawModelToXsdDocument();
            }
            // This must run after getServerXsdDocument, because the notice reads the
            // isServerXsdDocumentExist flag that method sets.
            updateXsdDiagramNotUpToDateNotification(workflow, workflowSchema);
        }
    }

    private XsdDocument getServerXsdDocument(WorkflowSchema workflowSchema, RepositoryVersion newestRepositoryVersion,
            String repositoryVersionOfDiagram) {
        XsdDocument xsdDocument;
        // The flag starts true and is cleared only when the diagram's recorded version cannot be
        // matched in the repository.
        this.isServerXsdDocumentExist = true;
        // Example: with recorded version "3" and newest "3", the current document is used. With
        // recorded "3" and newest "5", version 3 is downloaded if the repository still has it.
        // Otherwise the current document is used and the flag is cleared. A null newest version
        // also uses the current document.
        if ((newestRepositoryVersion == null) || newestRepositoryVersion.getName().equals(repositoryVersionOfDiagram)) {
            xsdDocument = workflowSchema.getXsdDocument();
        }
        else {
            RepositoryVersion repositoryVersion = RepositoryUtils.getMatchingRepositoryVersion(workflowSchema.getRepositoryObject(),
                    repositoryVersionOfDiagram);
            if (repositoryVersion != null) {
                xsdDocument = getXsdDocumentFromVersion(workflowSchema, repositoryVersion);
            }
            else {
                this.isServerXsdDocumentExist = false;
                xsdDocument = workflowSchema.getXsdDocument();
            }
        }
        return xsdDocument;
    }

    private XsdDocument getXsdDocumentFromVersion(WorkflowSchema workflowSchema, RepositoryVersion repositoryVersion) {
        XsdDocument xsdDocument = null;
        // The downloaded schema goes to a temporary file in the user's tmp directory. The finally
        // block deletes it whether parsing succeeds or fails.
        File tmpFile = new File(WorkSpace.getDirectoryUserTmp() + repositoryVersion.getName() + "_" + repositoryVersion.getName() + ".tmp");
        try {
            RepositoryUtils.downloadFile(tmpFile, repositoryVersion);
            xsdDocument = XsdHelper.createDocument(XmlUtil.getDocument(tmpFile), workflowSchema.getSchemaURI());
        }
        catch (Exception e) {
        	Tracer.warn("initXsdMapping()", e);
            IBISMessage.getInstance().showError(this, e);
        }
        finally {
            FileUtil.delete(tmpFile);
        }
        return xsdDocument;
    }


    private void updateXsdDiagramNotUpToDateNotification(I_Workflow workflow, WorkflowSchema workflowSchema) {
        // infoText stays null when no case below produces a message, and the top bar is then
        // hidden at the end.
        String infoText = null;
        RepositoryVersion newestRepositoryVersion = SchemaHelper.getUsedRepositoryVersion(workflowSchema);
        // First case: the mapped schema has no version in the repository. The base message is
        // extended with one extra line chosen by mode and, in EDIT mode, by whether a local copy
        // exists.
        if (newestRepositoryVersion == null) {
            infoText = BasePanel.getLangString(
                    "ConstraintsDiagram.MappedSchemaDoesNotExistInRepository", 
                    new String[]{workflowSchema.getLocation()});
            if(currentMode.equals(WorkflowMode.EDIT)){
                if(workflowSchema.isLocalCopy()) {
                    infoText += "\n" + BasePanel.getLangString("ConstraintsDiagram.MappedSchemaDoesNotExistInRepository.LocalViewWithLocalCopy");
                }
                else {
                    infoText += "\n" + BasePanel.getLangString("ConstraintsDiagram.MappedSchemaDoesNotExistInRepository.LocalViewNoLocalCopy");
                }
            }
            else {
                infoText += "\n" + BasePanel.getLangString("ConstraintsDiagram.MappedSchemaDoesNotExistInRepository.ServerView");
            }
        }
        else if (!currentMode.equals(WorkflowMode.EDIT) || workflowSchema.isLocalCopy()) {
            String repositoryVersionOfDiagram;
            if(workflowSchema.isLocalCopy()){
                repositoryVersionOfDiagram = workflowSchema.getLocalCopyVersion();
            }
            else {
                repositoryVersionOfDiagram = workflow.getProperties().getProperty(PROPERTY_USED_SCHEMA_REPOSITORY_VERSION, "");
            }
            if(!newestRepositoryVersion.getName().equals(repositoryVersionOfDiagram)){
                if(currentMode.equals(WorkflowMode.EDIT)) {
                    infoText = BasePanel.getLangString(
                        "ConstraintsDiagram.MappedSchemaIsNotOfRepositoryHeadVersion.LocalView", 
                        new String[]{workflowSchema.getLocation()});
                }
                else {
                    // When the recorded version was not found, the message is suppressed if the
                    // check-in comment names a server other than this one. A diagram whose
                    // check-in comment names this server, or gives no server, still reports it.
                    if(!isServerXsdDocumentExist) {
                        if (!isDeployedFromNonLocalServer(workflow)) {
                            infoText = BasePanel.getLangString(
                                    "ConstraintsDiagram.MappedSchemaVersionIsNotInRepository.ServerView", workflowSchema
                                            .getLocation());
                        }
                    }
                    else {
                        // Example: recorded version "3" with head "5" and the version-3 document
                        // available gives the head-version message filled with "3" and the schema
                        // location.
                        infoText = BasePanel.getLangString(
                            "ConstraintsDiagram.MappedSchemaIsNotOfRepositoryHeadVersion.ServerView", 
                            new String[]{repositoryVersionOfDiagram,
                            workflowSchema.getLocation()});
                    }
                }
            }
        }
        if (infoText != null) {
            setTopBarInformationForBOD(infoText);
        } else {
            hideTopBarPanel();
        }
    }
    
    private void setTopBarInformationForBOD(String infoText) {
        getWorkflowPanel().getWorkflowTopBarPanel().setInformation(infoText, true);
    }

    public boolean hasXsdMapping() {
        // True whenever the last shown workflow has a schema mapping. It is set even in server
        // mode and even when no document could be loaded, so it does not imply a non-null adapter
        // context.
        return currentWorkflowHasXsdMapping;
    }

    public void ensureXsdIsInCheckout() {
        // Does nothing when no workflow is shown, the workflow has no schema, or the first schema
        // already has a local copy.
        if (isWorkflowInDisplay()) {
            I_Workflow currentWorkflow = getCurrentWorkflowTreeNode().getWorkflow();
            if (!currentWorkflow.getSchemas().isEmpty()) {
                WorkflowSchema schema = currentWorkflow.getSchemas().getSchemasIterator().next();
                if (!schema.isLocalCopy()) {
                    schema.createLocalCopy();
                }
            }
        }
    }

    public UMLToXsdAdapterContext getUMLToXsdAdapterContext() {
        // Null when no workflow is shown, the workflow has no mapping, the toolset runs in server
        // mode, or no XSD document could be obtained.
        return umlToXsdAdapterContext;
    }




    public XsdConnectionLineAccessor getXsdConnectionLineAccessor() {
        // Created once in the constructor with this surface, so the same accessor instance serves
        // every workflow shown.
        return xsdConnectionLineAccessor;
    }

    public void setToPreferredSize(ClassDrawElement classDrawElement) {
        // Related elements are collected before resizing so the areas they currently cover can be
        // damaged as well.
        List<DrawElement> relatedDrawElements = this.getRelatedDrawElements(classDrawElement);
        ClassDrawElementRenderer drawElementRenderer = (ClassDrawElementRenderer) this.getDrawElementRenderer(classDrawElement);
        Dimension preferredSize = drawElementRenderer.getPreferredSize();
        Rectangle previousDrawElementBounds = classDrawElement.getBounds();
        // Only width and height change; the top-left corner stays unless grid snapping moves it.
        // Example: bounds (40,60,100,50) with a preferred size of 180x90 become (40,60,180,90).
        Rectangle newDrawElementBounds = new Rectangle(previousDrawElementBounds.x, previousDrawElementBounds.y, 
                preferredSize.width, preferredSize.height);
        // Damage is recorded while the old bounds still apply. Then the bounds change, snapping
        // runs if enabled, and the element is repainted at its new size.
        this.damageDrawElement(classDrawElement);
        this.damageDrawElements(relatedDrawElements);
        classDrawElement.setBounds(newDrawElementBounds);
        if (Snapper.getInstance().isSnapToGrid()) {
            Snapper.getInstance().snapToGrid(classDrawElement);
        }
        this.repaintDrawElement(classDrawElement);
    }

    @Override
    public void updateStatusPanel() {
        Tracer.debug("updateStatusPanel()");
        // With no workflow displayed, an empty WorkflowStatus is still published. Otherwise the
        // workflow's type, version, tag and this surface's mode are filled in.
        WorkflowStatus workflowStatus = new WorkflowStatus();
        if (isWorkflowInDisplay()) {
            I_Workflow currentWorkflow = getCurrentWorkflowTreeNode().getWorkflow();
            workflowStatus.setWorkflowName(currentWorkflow.getType());
            workflowStatus.setWorkflowVersion(currentWorkflow.getVersion());
            workflowStatus.setWorkflowTagname(currentWorkflow.getTag());
            workflowStatus.setWorkflowMode(currentMode);
        }
        ObservationManager.notifySync("workflow_status_panel_update_property", workflowStatus);
    }
}
