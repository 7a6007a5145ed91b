package com.velnonex.ibis.configuration.workflowtool.organigram;

import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.shapes.ConstraintsDiagramChildArranger;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElementValue;
import com.velnonex.ibis.configuration.workflowtool.designer.converter.WorkflowToDrawModelConverter;
import com.velnonex.ibis.configuration.workflowtool.designer.generalshapes.Comments;
import com.velnonex.ibis.configuration.workflowtool.designer.generalshapes.Frames;
import com.velnonex.ibis.configuration.workflowtool.designer.generalshapes.ImageDrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.generalshapes.RepositoryImage;
import com.velnonex.ibis.configuration.workflowtool.designer.generalshapes.TextDrawElement;
import com.velnonex.ibis.configuration.workflowtool.organigram.shapes.OrgChiefRole;
import com.velnonex.ibis.configuration.workflowtool.organigram.shapes.OrgChildArranger;
import com.velnonex.ibis.configuration.workflowtool.organigram.shapes.OrgPerson;
import com.velnonex.ibis.configuration.workflowtool.organigram.shapes.OrgRole;
import com.velnonex.ibis.configuration.workflowtool.organigram.shapes.OrgSubstitutePerson;
import com.velnonex.ibis.configuration.workflowtool.organigram.shapes.OrgUnit;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.workflow.I_WorkflowModule;
import com.velnonex.ibis.utils.workflow.I_WorkflowObject;

import java.awt.Point;

/**
 * This class is used to create OrganigramSpecific DrawElements.
 */
public class OrganigramElementFactory {
	
	/** The tracer instance of this class. **/
	private static IBISTracer Tracer = IBISTracer.getTracer(OrganigramElementFactory.class);
	
	/**
	 * Returns a DrawElement depending on the given identifier String.
	 * 
	 * @param dndIdentifier The identifier String.
	 * @param position The Position to add the new DrawElement.
	 * 
	 * @return A Organigram-Specific DrawElement, or <code>null</code> if the identifier is unknown.
	 */
	public static DrawElement createDrawElement(String dndIdentifier,
			                                    Point position) {
		Tracer.debug("createDrawElement(dndIdentifier=" + dndIdentifier + ", position=" + position + ")");
		
	    DrawElement result = null;
	    // Identifiers are compared case-insensitively and match the drag-and-drop identifiers of
	    // OrganigramElementType.
	    if (dndIdentifier.equalsIgnoreCase("orgUnit")) {
	      result = new OrgUnit(position);
	    } else if (dndIdentifier.equalsIgnoreCase("orgRole")) {
	      result = new OrgRole(position);
	    } else if (dndIdentifier.equalsIgnoreCase("orgChiefRole")) {
	      result = new OrgChiefRole(position);
	    } else if (dndIdentifier.equalsIgnoreCase("orgPerson")) {
	      result = new OrgPerson(position);
	    } else if (dndIdentifier.equalsIgnoreCase("orgSubstitutePerson")) {
	      result = new OrgSubstitutePerson(position);
	    } else if (dndIdentifier.equalsIgnoreCase("Label")) {
	      result = new Frames(position, OrgChildArranger.getInstance());
	    } else if (dndIdentifier.equalsIgnoreCase("Comment")) {
	      result = new Comments(position, OrgChildArranger.getInstance());
	    } else if (dndIdentifier.equalsIgnoreCase("Text")) {
		// Text, like the frame, comment and repository image, uses the organigram child arranger.
		result = new TextDrawElement(position, OrgChildArranger.getInstance());
    } else if (dndIdentifier.equalsIgnoreCase("RepositoryImage")) {
      result = new RepositoryImage(position, OrgChildArranger.getInstance());
	    }
   
	    // An unknown identifier yields null and no value is created. Every known element gets its
	    // own new value.
	    if (result != null) {
	      result.setDrawElementValue(createDrawElementValue(result));
	    }
	    return result;
	}
	
	/**
	 * Create a {@link DrawElementValue} for the type of the given draw element.
	 * 
	 * @param drawElement  the draw element to create a value for
	 * @return the created draw element value
	 */
	private static DrawElementValue createDrawElementValue(DrawElement drawElement) {
	  OrganigramDrawElementValue drawElementValue = new OrganigramDrawElementValue();
	  // Only text elements get a default label, taken from the language file; all other values
	  // start empty.
	  if (drawElement instanceof TextDrawElement) {
	    drawElementValue.getName().setDefaultLanguageText(BasePanel.getLangString("TextDrawElement.DefaultLabelValue"));
	  }
	  return drawElementValue;
	}

	/**
	 * Returns a DrawElement depending on the type of the given workflow module.
	 * 
	 * @param workflowModule The workflow module to create the DrawElement for.
	 * 
	 * @return A Organigram DrawElement, or <code>null</code> if the type is unknown.
	 */
	public static DrawElement createDrawElement(I_WorkflowModule workflowModule) {
	    // Unlike the identifier variant, elements built here get no value; callers set one, for
	    // example from getFilledDrawElementValue.
	    if (workflowModule.isType("orgUnit"))
	      return new OrgUnit(workflowModule.getStyleSheet());
	    else if (workflowModule.isType("orgRole"))
	      return new OrgRole(workflowModule.getStyleSheet());
	    else if (workflowModule.isType("orgChiefRole"))
	      return new OrgChiefRole(workflowModule.getStyleSheet());
	    else if (workflowModule.isType("orgPerson"))
	      return new OrgPerson(workflowModule.getStyleSheet());
	    else if (workflowModule.isType("orgSubstitutePerson"))
	      return new OrgSubstitutePerson(workflowModule.getStyleSheet());
	    else if (workflowModule.isType("Label"))
	      return new Frames(workflowModule.getStyleSheet(), OrgChildArranger.getInstance());
	    else if (workflowModule.isType("Comment"))
	      return new Comments(workflowModule.getStyleSheet(), OrgChildArranger.getInstance());
	    else if (workflowModule.isType("Text"))
	      return new TextDrawElement(workflowModule.getStyleSheet(), OrgChildArranger.getInstance());
	    else if (workflowModule.isType("RepositoryImage"))
	      return new RepositoryImage(workflowModule.getStyleSheet(), OrgChildArranger.getInstance());
        else if (workflowModule.isType("Image"))
            return new ImageDrawElement(workflowModule.getStyleSheet(), ConstraintsDiagramChildArranger.getInstance());
	    // Reached for any module type not listed above.
	    return null;
	}
	
	
	/**
	 * Creates an organigram {@link DrawElementValue} from the
	 * passed workflow object.
	 * @param workflowObject The {@link I_WorkflowObject}.
	 * @return A filled {@link DrawElementValue}.
	 */
	public static OrganigramDrawElementValue getFilledDrawElementValue(I_WorkflowObject workflowObject) {
		OrganigramDrawElementValue drawElementValue = new OrganigramDrawElementValue();
		drawElementValue.setId(workflowObject.getId());
		drawElementValue.setName(workflowObject.getTranslatableName());
		drawElementValue.setComment(workflowObject.getTranslatableComment());
        // The assignment comes from the module's "assignment" property, not from a dedicated
        // accessor.
        drawElementValue.setAssignment(workflowObject.getProperties().getProperty("assignment"));
		drawElementValue.setMetadata(workflowObject);
		drawElementValue.setProperties(workflowObject);

		// Only modules carry diagram links; other workflow objects get a value without them.
		if (workflowObject instanceof I_WorkflowModule) {
			WorkflowToDrawModelConverter.fillDrawElementValueWorkflowLinks(drawElementValue, (I_WorkflowModule) workflowObject);
		}
		
		return drawElementValue;
	}
}
