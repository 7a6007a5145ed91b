package com.velnonex.ibis.configuration.workflowtool.organigram;

import com.velnonex.ibis.configuration.workflowtool.designer.AbstractElementType;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * This class defines all Organigram-specific EntryTypes.
 */
public class OrganigramElementType extends AbstractElementType implements Serializable {

	/**
	 * The first argument is the drag-and-drop identifier and must equal a string that
	 * OrganigramElementFactory.createDrawElement recognizes. The frame type, for example, uses
	 * "Label".
	 */
	public static OrganigramElementType OrgUnit = new OrganigramElementType("orgUnit", "22x22/colored/ORG-tool_unit_22.png", "OrganigramTooltipUnit");
    public static OrganigramElementType OrgRole = new OrganigramElementType("orgRole", "22x22/colored/ORG-tool_role_22.png", "OrganigramTooltipRole");
    public static OrganigramElementType OrgChiefRole = new OrganigramElementType("orgChiefRole", "22x22/colored/ORG-tool_supervisor-role_22.png", "OrganigramTooltipRolePro");
    public static OrganigramElementType OrgPerson = new OrganigramElementType("orgPerson", "22x22/colored/ORG-tool_person_22.png", "OrganigramTooltipPerson");
    public static OrganigramElementType OrgSubstitutePerson = new OrganigramElementType("orgSubstitutePerson", "22x22/colored/ORG-tool_substitute_22.png", "OrganigramTooltipPersonPro");
  	public static OrganigramElementType RepositoryImage = new OrganigramElementType("RepositoryImage", "22x22/colored/Diagram-tool_Artifact_image_22.png", "RepositoryImage.Tooltip");
    public static OrganigramElementType Frame = new OrganigramElementType("Label", "22x22/colored/Diagram-tool_Artifact_frame_22.png", "BusinessWorkflowTooltipFrame");
    public static OrganigramElementType Comment = new OrganigramElementType("Comment", "22x22/colored/Diagram-tool_Artifact_comment_22.png", "BusinessWorkflowTooltipComment");
    public static OrganigramElementType Text = new OrganigramElementType("Text", "22x22/colored/Diagram-tool_Artifact_text-mono_22.png", "BusinessWorkflowTooltipText");
    
    /**
     * The lookup list for valueOf. A type left out of it cannot be found by identifier or restored
     * when deserialized.
     */
    public static List<OrganigramElementType> availableValues = Collections.unmodifiableList(Arrays.asList(
      OrganigramElementType.OrgUnit,
      OrganigramElementType.OrgRole,
      OrganigramElementType.OrgChiefRole,
      OrganigramElementType.OrgPerson,
      OrganigramElementType.OrgSubstitutePerson,
      OrganigramElementType.RepositoryImage,
      OrganigramElementType.Frame,
      OrganigramElementType.Comment,
      OrganigramElementType.Text));

    /**
	 * Constructor of the class
	 * 
	 * @param  dragAndDropIdentifier  the string used in drag-and-drop to identify the elements of this type
	 * @param  toolIconPath           the path to the tool icons for this element type
	 * @param  displayNameKey         the key identifying the element value in the language file
	 */
	public OrganigramElementType(String dragAndDropIdentifier, String toolIconPath, String displayNameKey) {
        // The drag-and-drop identifier doubles as the model value, so saved diagrams and tool
        // buttons use the same string.
        super(dragAndDropIdentifier, toolIconPath, displayNameKey, dragAndDropIdentifier);
	}
    
    /**
     * Returns the instance of OrganigramElementType with the given identifier.
     * 
     * @param elementTypeIdentifier The identifier of the element type.
     * @return The {@link OrganigramElementType} if the identifier is valid.
     */
    public static OrganigramElementType valueOf(String elementTypeIdentifier) {
    	return valueOf(elementTypeIdentifier, availableValues);
    }
    
	  /**
	   * Deserialization returns the shared constant with the same model value, so the instances in
	   * availableValues stay the only ones in use.
	   */
	  private Object readResolve() throws ObjectStreamException {
		  return OrganigramElementType.valueOf(getModelValue());
	  }
}
