/*
 * Renders a workflow diagram to an image off screen. The workflow type picks a view surface and a
 * converter, and the converter builds a draw model, optionally with links to other workflows. The
 * surface and a scroll pane are sized to the model's extent times the zoom, and the surface is
 * painted into a BufferedImage. The public entry points wrap the core renderer and PNG-encode the
 * first list entry. Every render also writes the chosen language into a static field of
 * IBISConfigurationSuite, so that value stays set after the call returns.
 */
package com.velnonex.ibis.plugins.reportdatacollector;

import com.velnonex.ibis.configuration.IBISConfigurationSuite;
import com.velnonex.ibis.configuration.ui.util.ImageHelper;
import com.velnonex.ibis.configuration.utils.Colors;
import com.velnonex.ibis.configuration.workflowtool.bpd.BPDViewImgGen;
import com.velnonex.ibis.configuration.workflowtool.bpd.converter.BPDToDrawModelConverter;
import com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.ConstraintsDiagramViewImgGen;
import com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.converter.ConstraintsDiagramToDrawModelConverter;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElementRenderer;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawModel;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawSurface;
import com.velnonex.ibis.configuration.workflowtool.designer.scaler.DefaultScaler;
import com.velnonex.ibis.configuration.workflowtool.organigram.OrganigramViewImgGen;
import com.velnonex.ibis.configuration.workflowtool.organigram.converter.OrganigramToDrawModelConverter;
import com.velnonex.ibis.configuration.workflowtool.processmap.ProcessMapViewImgGen;
import com.velnonex.ibis.configuration.workflowtool.processmap.converter.ProcessMapToDrawModelConverter;
import com.velnonex.ibis.configuration.workflowtool.systemdiagram.SystemDiagramViewImgGen;
import com.velnonex.ibis.configuration.workflowtool.systemdiagram.converter.SystemDiagramToDrawModelConverter;
import com.velnonex.ibis.configuration.workflowtool.twf.converter.TechnicalWorkflowToDrawModelConverter;
import com.velnonex.ibis.plugins.reportdatacollector.imagerender.ImageRenderUtil;
import com.velnonex.ibis.plugins.reportdatacollector.imagerender.TechnicalWorkflowImageRenderer;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.workflow.I_Workflow;
import com.velnonex.ibis.utils.workflow.I_Workflows;
import com.velnonex.ibis.utils.workflow.WorkflowSelectorFactory;
import com.keypoint.PngEncoderB;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.swing.JScrollPane;
import javax.swing.RepaintManager;

public class ProcessReferenceHelper
{
    private static final IBISTracer Tracer = IBISTracer
	    .getTracer(ProcessReferenceHelper.class);

    // --------------------------------------------------------------------------------------------------

    public byte[] getWorkflowImage(I_Workflow workflow, String language,
	    I_Workflows allWorkflow, boolean isExternalRestCall, double zoomValue)
    {
	Tracer.debug("getWorkflowImage: language = " + language
		+ ", isExternalRestCall = " + isExternalRestCall
		+ ", zoomValue =" + zoomValue);
	// A null module ID means nothing is selected, so the offsets are zero and only the image is
	// used.
	List<Object> result = getBufferedWorkflowImage(workflow, language,
		null, allWorkflow, isExternalRestCall, zoomValue);
	// An empty list means rendering failed or the exception was logged; a zero-length array is
	// returned instead of null.
	if (result.isEmpty())
	{
	    return new byte[0];
	}
	// Only the image entry is encoded; the offsets and model that follow it are dropped here.
	PngEncoderB enc = new PngEncoderB((BufferedImage) result.get(0), false,
		0, 3);
	return enc.pngEncode();

    }

    // --------------------------------------------------------------------------------------------------

    public List<Object> getWorkflowImage(I_Workflow workflow, String language,
	    String selectedModuleID)
    {
	Tracer.debug("getWorkflowImage: language = " + language);
	// No workflow collection is passed, so no linked workflows are drawn, and the zoom is 1.0.
	List<Object> result = getBufferedWorkflowImage(workflow, language,
		selectedModuleID, false);
	if (result.isEmpty())
	{
	    return result;
	}
	PngEncoderB enc = new PngEncoderB((BufferedImage) result.get(0), false,
		0, 3);
	// The image is replaced in place by its PNG bytes. Business diagrams give [png, x, y, model];
	// technical workflows give only [png].
	result.set(0, enc.pngEncode());
	return result;
    }

    // --------------------------------------------------------------------------------------------------
    List<Object> getBufferedWorkflowImage(I_Workflow workflow, String language,
	    String selectedModuleID, boolean isExternalRestCall)
    {
	// Package-private shortcut without linked workflows, at zoom 1.0.
	return getBufferedWorkflowImage(workflow, language, selectedModuleID,
		null, isExternalRestCall, 1.0);
    }

    // --------------------------------------------------------------------------------------------------

    /**
     * 
     * @param workflow
     * @param language
     * @param selectedModuleID
     * @param allWorkflows
     * @return the rendered image i8n the first spot in the list, and the x and y Offset (the position in the visible point) for the Point of Interest
     */
    public List<Object> getBufferedWorkflowImage(I_Workflow workflow,
	    String language, String selectedModuleID, I_Workflows allWorkflows)
    {
	// Not treated as an external REST call, and rendered at zoom 1.0.
	return getBufferedWorkflowImage(workflow, language, selectedModuleID,
		allWorkflows, false, 1.0);
    }

    // --------------------------------------------------------------------------------------------------

    /**
     * 
     * @param workflow
     * @param language
     * @param selectedModuleID
     * @param allWorkflows
     * @return the rendered image i8n the first spot in the list, and the x and y Offset (the position in the visible point) for the Point of Interest
     */
    public List<Object> getBufferedWorkflowImage(I_Workflow workflow,
	    String language, String selectedModuleID, I_Workflows allWorkflows,
	    boolean isExternalRestCall, double zoomValue)
    {
	List<Object> result = new ArrayList<Object>();
	// The language is set globally before any converter runs, so it is in place for the whole
	// render.
	IBISConfigurationSuite.handleLocales();
	IBISConfigurationSuite.myLanguageString = language;
	// Declared outside the try so the finally block can destroy whichever surface was created.
	DrawSurface drawSurfacePanel = null;
	try
	{
	    JScrollPane workflowViewScrollPane = new JScrollPane();
	    DrawModel drawModel = null;
	    // The type checks are separate ifs. If none matches, the surface stays null, setScrollPane
	    // below throws, and the catch returns an empty list.
	    if (workflow.isType("organigram"))
	    {
		drawSurfacePanel = new OrganigramViewImgGen();
		drawModel = getBuffereDWorkflowOrgani(workflow, allWorkflows);
	    }
	    if (workflow.isType("systemdiagram"))
	    {
		drawSurfacePanel = new SystemDiagramViewImgGen();
		drawModel = getBufferedWorkflowSystemDia(workflow, allWorkflows);
	    }
	    if (workflow.isType("constraintsdiagram"))
	    {
		drawSurfacePanel = new ConstraintsDiagramViewImgGen();
		drawModel = getBufferedWorkflowResource(workflow, allWorkflows);
	    }
	    if (workflow.isType("bpd"))
	    {
		drawSurfacePanel = new BPDViewImgGen();
		drawModel = getBufferedWorkflowBPD(workflow, allWorkflows);
	    }
	    if (workflow.isType("processmap"))
	    {
		drawSurfacePanel = new ProcessMapViewImgGen();
		drawModel = getBufferedWorkflowProcessMap(workflow, allWorkflows);
	    }

	    // Technical workflows leave early through their own renderer. The selected module ID is
	    // ignored, and the list holds only the image.
	    if (workflow.isType("technical"))
	    {
		return getBufferedWorkflowTechnical(workflow, allWorkflows,
			result, language, isExternalRestCall, zoomValue);
	    }

	    drawSurfacePanel.setScrollPane(workflowViewScrollPane);

	    drawSurfacePanel.setModel(drawModel);
	    drawSurfacePanel.setScaler(new DefaultScaler());
	    // Any casing of "default" leaves the surface's own language untouched; a null language
	    // throws here and ends in the catch.
	    if (!language.equalsIgnoreCase("default"))
	    {
		drawSurfacePanel.setLanguage(language);
	    }
	    workflowViewScrollPane.getViewport().setBackground(
		    Colors.businessWorkflowFrameBackgroundColor);
	    workflowViewScrollPane.setViewportView(drawSurfacePanel);

	    Dimension size = getWorkflowSize(drawModel, drawSurfacePanel);

	    // Scales the content extent by the zoom, for example 400x300 at zoom 1.5 becomes 600x450.
	    size.setSize(size.width * zoomValue, size.height * zoomValue);
	    drawSurfacePanel.setSize(size);
	    drawSurfacePanel.setMinimumSize(size);
	    // The image is later created from the scroll pane's size, so the pane must be sized as
	    // well as the surface.
	    workflowViewScrollPane.setSize(size);
	    workflowViewScrollPane.setMinimumSize(size);

	    Rectangle2D bounds = null;

	    if (selectedModuleID != null)
	    {
		DrawElement elem = drawModel.getDrawElementById(selectedModuleID);

		if (elem != null)
		{

		    // The element is added to the surface's selection model before painting, and its
		    // decorated bounds give the offset returned to callers.
		    drawSurfacePanel.getSelectionModel().add(elem);
		    DrawElementRenderer renderer = drawSurfacePanel
			    .getDrawElementRenderer(elem);
		    // These bounds are read before the scale factor is set further down.
		    bounds = renderer.getDecoratedBounds(new Rectangle());
		}
	    }

	    drawSurfacePanel.setVisible(true);

	    BufferedImage img = ImageHelper.createImage(workflowViewScrollPane
		    .getWidth(), workflowViewScrollPane.getHeight());
	    Graphics2D graphics = img.createGraphics();
	    graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
		    RenderingHints.VALUE_ANTIALIAS_ON);
	    graphics.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
		    RenderingHints.VALUE_TEXT_ANTIALIAS_ON);

	    // The zoom is applied to the scaler only now, after sizing and the bounds lookup, just
	    // before painting.
	    drawSurfacePanel.getScaler().setScaleFactor(zoomValue);
	    // Double buffering is switched off around the paint so the surface draws straight into the
	    // image's graphics. It is switched back on afterwards.
	    RepaintManager.currentManager(drawSurfacePanel)
		    .setDoubleBufferingEnabled(false);
	    drawSurfacePanel.paint(graphics);
	    RepaintManager.currentManager(drawSurfacePanel)
		    .setDoubleBufferingEnabled(true);
	    graphics.dispose();
	    result.add(img);
	    // The offsets are Doubles when an element was found and Integer zeros otherwise, so
	    // callers should read them as Number.
	    if (bounds != null)
	    {
		result.add(bounds.getX());
		result.add(bounds.getY());
	    }
	    else
	    {
		result.add(0);
		result.add(0);
	    }
	    // The draw model is the fourth entry. The surface is destroyed in finally, but the model
	    // is still returned.
	    result.add(drawModel);

	    return result;

	}
	catch (Exception ex)
	{
	    // Any exception is only logged, and the method falls through to return an empty list.
	    Tracer.error(ex);
	}
	finally
	{
	    if (drawSurfacePanel != null)
		drawSurfacePanel.destructor();
	}
	return new ArrayList<Object>();
    }

    // --------------------------------------------------------------------------------------------------

    private List<Object> getBufferedWorkflowTechnical(I_Workflow workflow,
	    I_Workflows allWorkflows, List<Object> result, String language,
	    boolean isExternalRestCall, double zoomValue)
    {
	// The render engines are initialised on every call before the renderer is built.
	ImageRenderUtil.initRenderEngines();
	TechnicalWorkflowImageRenderer renderer = new TechnicalWorkflowImageRenderer();
	BufferedImage img;
	// Linked workflows, language and zoom are used only when a collection is given and the call is
	// external. Otherwise the plain render ignores all three.
	if (allWorkflows != null && isExternalRestCall)
	{
	    Collection<I_Workflow> linkedWorkflows = allWorkflows
		    .getWorkflows(WorkflowSelectorFactory
			    .onlyOfType(TechnicalWorkflowToDrawModelConverter.ALL_DIAGRAMTYPES_WITH_POSSIBLE_WORKFLOW_LINKS));
	    img = renderer.render(workflow, false, linkedWorkflows, language,
		    true, allWorkflows, zoomValue);
	}
	else
	{
	    img = renderer.render(workflow, false);
	}

	// Only the image is appended, with no offsets or model, unlike the other diagram types.
	result.add(img);
	return result;
    }

    // --------------------------------------------------------------------------------------------------

    private DrawModel getBufferedWorkflowProcessMap(I_Workflow workflow,
	    I_Workflows allWorkflows)
    {
	DrawModel drawModel;

	// With a workflow collection, only workflows of types that may be linked from a process map
	// are passed to the converter; without one, the map is converted alone.
	if (allWorkflows != null)
	{
	    Collection<I_Workflow> linkedWorkflows = allWorkflows
		    .getWorkflows(WorkflowSelectorFactory
			    .onlyOfType(ProcessMapToDrawModelConverter.getAllDiagramtypesWithPossibleWorkflowLinks()));
	    drawModel = ProcessMapToDrawModelConverter.convert(workflow, true,
		    linkedWorkflows);
	}
	else
	{
	    drawModel = ProcessMapToDrawModelConverter.convert(workflow, true);
	}
	return drawModel;
    }

    // --------------------------------------------------------------------------------------------------

    private DrawModel getBufferedWorkflowBPD(I_Workflow workflow,
	    I_Workflows allWorkflows)
    {
	DrawModel drawModel;
	// The linked path uses the four-argument BPD converter, while the unlinked path uses the
	// one-argument form.
	if (allWorkflows != null)
	{
	    Collection<I_Workflow> linkedWorkflows = allWorkflows
		    .getWorkflows(WorkflowSelectorFactory
			    .onlyOfType(BPDToDrawModelConverter.getAllDiagramtypesWithPossibleWorkflowLinks()));
	    drawModel = BPDToDrawModelConverter.convert(workflow, true,
		    linkedWorkflows, false);
	}
	else
	{
	    drawModel = BPDToDrawModelConverter.convert(workflow);
	}
	return drawModel;
    }

    // --------------------------------------------------------------------------------------------------

    private DrawModel getBufferedWorkflowResource(I_Workflow workflow,
	    I_Workflows allWorkflows)
    {
	DrawModel drawModel;
	if (allWorkflows != null)
	{
	    Collection<I_Workflow> linkedWorkflows = allWorkflows
		    .getWorkflows(WorkflowSelectorFactory
			    .onlyOfType(ConstraintsDiagramToDrawModelConverter.ALL_DIAGRAMTYPES_WITH_POSSIBLE_WORKFLOW_LINKS));
	    drawModel = ConstraintsDiagramToDrawModelConverter.convert(workflow,
		    true, linkedWorkflows);
	}
	else
	{
	    // Unlike the linked call, this one passes false as its flag.
	    drawModel = ConstraintsDiagramToDrawModelConverter.convert(workflow,
		    false);
	}
	return drawModel;
    }

    // --------------------------------------------------------------------------------------------------

    private DrawModel getBufferedWorkflowSystemDia(I_Workflow workflow,
	    I_Workflows allWorkflows)
    {
	DrawModel drawModel;
	// Same pattern as the other diagram types: filter the collection to linkable types when it is
	// given, otherwise convert the diagram alone.
	if (allWorkflows != null)
	{
	    Collection<I_Workflow> linkedWorkflows = allWorkflows
		    .getWorkflows(WorkflowSelectorFactory
			    .onlyOfType(SystemDiagramToDrawModelConverter.ALL_DIAGRAMTYPES_WITH_POSSIBLE_WORKFLOW_LINKS));
	    drawModel = SystemDiagramToDrawModelConverter.convert(workflow, true,
		    linkedWorkflows);
	}
	else
	{
	    drawModel = SystemDiagramToDrawModelConverter.convert(workflow, true);
	}
	return drawModel;
    }

    // --------------------------------------------------------------------------------------------------

    private DrawModel getBuffereDWorkflowOrgani(I_Workflow workflow,
	    I_Workflows allWorkflows)
    {
	DrawModel drawModel;
	// Without a collection, the organigram is converted with no links.
	if (allWorkflows != null)
	{
	    Collection<I_Workflow> linkedWorkflows = allWorkflows
		    .getWorkflows(WorkflowSelectorFactory
			    .onlyOfType(OrganigramToDrawModelConverter.ALL_DIAGRAMTYPES_WITH_POSSIBLE_WORKFLOW_LINKS));

	    // use the workflow and its links to gain the drawModel:
	    drawModel = OrganigramToDrawModelConverter.convert(workflow, true,
		    linkedWorkflows);
	}
	else
	{
	    // use only the workflow
	    drawModel = OrganigramToDrawModelConverter.convert(workflow, true);
	}
	return drawModel;
    }

    // --------------------------------------------------------------------------------------------------

    public Dimension getWorkflowSize(DrawModel drawModel, DrawSurface drawSurface)
    {

	// Both maxima start at 0, so elements lying wholly at negative coordinates add nothing, and an
	// empty model gives 10x10.
	double maxWidth = 0;
	double maxHeight = 0;

	for (DrawElement elem : drawModel.getDrawElements())
	{
	    DrawElementRenderer renderer = drawSurface
		    .getDrawElementRenderer(elem);
	    // The renderer component is requested before the bounds are read; its return value is
	    // discarded.
	    renderer.getRendererComponent(0);

	    Rectangle2D bounds = renderer.getDecoratedBounds(new Rectangle());

	    // Extent is the furthest right and bottom edge. Elements at x=20 with width 100 and at
	    // x=200 with width 50 give a maxWidth of 250.
	    if (bounds.getX() + bounds.getWidth() > maxWidth)
	    {
		maxWidth = bounds.getX() + bounds.getWidth();
	    }
	    if (bounds.getY() + bounds.getHeight() > maxHeight)
	    {
		maxHeight = bounds.getY() + bounds.getHeight();
	    }

	}

	// The fractional part is truncated and a 10-pixel margin added, so a maxWidth of 250.7 becomes
	// 260.
	return new Dimension((int) maxWidth + 10, (int) maxHeight + 10);

    }
}
