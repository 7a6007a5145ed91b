/*
 * Maps system-diagram type identifiers to draw elements and their values through static methods.
 * createDrawElement builds a shape at a point from a drag-and-drop identifier, matched
 * case-insensitively, and attaches a value from createDrawElementValue that carries a default
 * name. createDrawElementForWorkflowModule builds the shape from a stored module's style sheet
 * instead. getFilledDrawElementValue copies id, name, comment, metadata, properties and, for
 * modules, link data from a workflow object. General shapes such as labels, comments, text and
 * images receive the system-diagram child arranger, and unknown identifiers yield null.
 */
package com.velnonex.ibis.configuration.workflowtool.systemdiagram;

import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.converter.WorkflowToDrawModelConverter;
import com.velnonex.ibis.configuration.workflowtool.designer.generalshapes.Comments;
import com.velnonex.ibis.configuration.workflowtool.designer.generalshapes.Frames;
import com.velnonex.ibis.configuration.workflowtool.designer.generalshapes.ImageDrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.generalshapes.RepositoryImage;
import com.velnonex.ibis.configuration.workflowtool.designer.generalshapes.TextDrawElement;
import com.velnonex.ibis.configuration.workflowtool.systemdiagram.shapes.CommunicationCloud;
import com.velnonex.ibis.configuration.workflowtool.systemdiagram.shapes.ExtSystem;
import com.velnonex.ibis.configuration.workflowtool.systemdiagram.shapes.Firewall;
import com.velnonex.ibis.configuration.workflowtool.systemdiagram.shapes.VelnonexIS;
import com.velnonex.ibis.configuration.workflowtool.systemdiagram.shapes.VelnonexRC;
import com.velnonex.ibis.configuration.workflowtool.systemdiagram.shapes.Partner;
import com.velnonex.ibis.configuration.workflowtool.systemdiagram.shapes.SDChildArranger;
import com.velnonex.ibis.configuration.workflowtool.systemdiagram.shapes.UserTask;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.workflow.I_WorkflowModule;
import com.velnonex.ibis.utils.workflow.I_WorkflowObject;

import java.awt.Point;

public class SystemDiagramElementFactory
{

  private static final IBISTracer Tracer = IBISTracer.getTracer(SystemDiagramElementFactory.class);

  /**
   * This method creates a new DrawElement based on the given drag and drop identifier
   */
  public static DrawElement createDrawElement(final String dndIdentifier, final Point position)
  {
    Tracer.debug("createDrawElement(dndIdentifier=" + dndIdentifier + ", position=" + position + ")");

    // Stays null for any identifier not listed below, including "Image", which only
    // createDrawElementForWorkflowModule handles. Because matching ignores case, "sdpartner" still
    // creates a Partner.
    DrawElement result = null;

    if (dndIdentifier.equalsIgnoreCase("sdPartner"))
    {
      result = new Partner(position);
    }
    else if (dndIdentifier.equalsIgnoreCase("sdVelnonexIS"))
    {
      result = new VelnonexIS(position);
    }
    else if (dndIdentifier.equalsIgnoreCase("sdVelnonexRC"))
    {
      result = new VelnonexRC(position);
    }
    else if (dndIdentifier.equalsIgnoreCase("sdExtSystem"))
    {
      result = new ExtSystem(position);
    }
    else if (dndIdentifier.equalsIgnoreCase("sdUserTask"))
    {
      result = new UserTask(position);
    }
    else if (dndIdentifier.equalsIgnoreCase("sdCommunicationCloud"))
    {
      result = new CommunicationCloud(position);
    }
    else if (dndIdentifier.equalsIgnoreCase("sdFirewall"))
    {
      result = new Firewall(position);
    }
    else if (dndIdentifier.equalsIgnoreCase("Label"))
    {
      // The identifier "Label" produces a Frames element, and the type check in
      // createDrawElementForWorkflowModule maps it the same way.
      result = new Frames(position, SDChildArranger.getInstance());
    }
    else if (dndIdentifier.equalsIgnoreCase("Comment"))
    {
      result = new Comments(position, SDChildArranger.getInstance());
    }
    else if (dndIdentifier.equalsIgnoreCase("Text"))
    {
      result = new TextDrawElement(position, SDChildArranger.getInstance());
    }
    else if (dndIdentifier.equalsIgnoreCase("RepositoryImage"))
    {
      result = new RepositoryImage(position, SDChildArranger.getInstance());
    }

    if (result != null)
    {
      // A value is attached only when a shape was created, so an unknown identifier returns null
      // without building a value.
      result.setDrawElementValue(createDrawElementValue(dndIdentifier));
    }

    return result;
  }

  /**
   * This method creates a {@link SystemDiagramDrawElementValue} based on the
   * given drag and drop identifier
   */
  public static SystemDiagramDrawElementValue createDrawElementValue(final String dndIdentifier)
  {
    final SystemDiagramDrawElementValue systemDiagramDrawElementValue = new SystemDiagramDrawElementValue();
    // The name stays empty for RepositoryImage and for unknown identifiers, just as for the types
    // listed explicitly with "". Only Text gets a localized default label.
    String name = "";

    if (dndIdentifier.equalsIgnoreCase("sdPartner"))
    {
      name = "Partner";
    }
    else if (dndIdentifier.equalsIgnoreCase("sdVelnonexIS"))
    {
      name = "velnonex BPM";
    }
    else if (dndIdentifier.equalsIgnoreCase("sdVelnonexRC"))
    {
      name = "velnonex RC";
    }
    else if (dndIdentifier.equalsIgnoreCase("sdExtSystem"))
    {
      name = "Ext.System";
    }
    else if (dndIdentifier.equalsIgnoreCase("sdUserTask") || dndIdentifier.equalsIgnoreCase("sdCommunicationCloud") || dndIdentifier.equalsIgnoreCase("sdFirewall") || dndIdentifier.equalsIgnoreCase("Label") || dndIdentifier.equalsIgnoreCase("Comment"))
    {
      name = "";
    }
    else if (dndIdentifier.equalsIgnoreCase("Text"))
    {
      name = BasePanel.getLangString("TextDrawElement.DefaultLabelValue");
    }
    else if (dndIdentifier.equalsIgnoreCase("RepositoryImage"))
    {

    }

    // The name is always set as default-language text, even when it is empty.
    systemDiagramDrawElementValue.getName().setDefaultLanguageText(name);

    return systemDiagramDrawElementValue;
  }

  /**
   * This method creates a new DrawElement based on a given WorkflowModule
   */
  public static DrawElement createDrawElementForWorkflowModule(final I_WorkflowModule workflowModule)
  {
    // Each type is tested once and the first match returns. Unlike createDrawElement, this method
    // also recognizes "Image", and it builds shapes from the module's style sheet rather than from
    // a point.
    if (workflowModule.isType("sdPartner"))
    {
      return new Partner(workflowModule.getStyleSheet());
    }
    else if (workflowModule.isType("sdVelnonexIS"))
    {
      return new VelnonexIS(workflowModule.getStyleSheet());
    }
    else if (workflowModule.isType("sdVelnonexRC"))
    {
      return new VelnonexRC(workflowModule.getStyleSheet());
    }
    else if (workflowModule.isType("sdExtSystem"))
    {
      return new ExtSystem(workflowModule.getStyleSheet());
    }
    else if (workflowModule.isType("sdCommunicationCloud"))
    {
      return new CommunicationCloud(workflowModule.getStyleSheet());
    }
    else if (workflowModule.isType("sdFirewall"))
    {
      return new Firewall(workflowModule.getStyleSheet());
    }
    else if (workflowModule.isType("sdUserTask"))
    {
      return new UserTask(workflowModule.getStyleSheet());
    }
    else if (workflowModule.isType("Label"))
    {
      return new Frames(workflowModule.getStyleSheet(), SDChildArranger.getInstance());
    }
    else if (workflowModule.isType("Comment"))
    {
      return new Comments(workflowModule.getStyleSheet(), SDChildArranger.getInstance());
    }
    else if (workflowModule.isType("Text"))
    {
      return new TextDrawElement(workflowModule.getStyleSheet(), SDChildArranger.getInstance());
    }
    else if (workflowModule.isType("RepositoryImage"))
    {
      return new RepositoryImage(workflowModule.getStyleSheet(), SDChildArranger.getInstance());
    }
    else if (workflowModule.isType("Image"))
    {
      return new ImageDrawElement(workflowModule.getStyleSheet(), SDChildArranger.getInstance());
    }

    // Unrecognized module types return null, so callers must handle a missing shape.
    return null;
  }

  /**
   * Returns a filled instance of {@link SystemDiagramDrawElementValue} for a {@link I_WorkflowObject}.
   */
  public static SystemDiagramDrawElementValue getFilledDrawElementValue(final I_WorkflowObject workflowObject)
  {
    // Builds a fresh value on every call, and the id, translatable name and comment come straight
    // from the workflow object.
    final SystemDiagramDrawElementValue drawElementValue = new SystemDiagramDrawElementValue();
    drawElementValue.setId(workflowObject.getId());
    drawElementValue.setName(workflowObject.getTranslatableName());
    drawElementValue.setComment(workflowObject.getTranslatableComment());
    // set workflow metadata and properties
    drawElementValue.setMetadata(workflowObject);
    drawElementValue.setProperties(workflowObject);

    // Only workflow modules carry link data. For other workflow objects the value's link container
    // is left as created.
    if (workflowObject instanceof I_WorkflowModule)
    {
      final I_WorkflowModule workflowModule = (I_WorkflowModule) workflowObject;
      // set the associated workflow link data
      WorkflowToDrawModelConverter.fillDrawElementValueWorkflowLinks(drawElementValue, workflowModule);
    }

    return drawElementValue;
  }
}
