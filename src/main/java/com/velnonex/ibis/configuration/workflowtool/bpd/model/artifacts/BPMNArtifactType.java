/*
 * Fixed set of artifact kinds, each pairing a type identifier with a tool icon path and a
 * display-name key for the designer. The constants are gathered into an unmodifiable list, and
 * valueOf searches that list. readResolve uses the same lookup, so a deserialized value is swapped
 * for the matching shared constant.
 */
package com.velnonex.ibis.configuration.workflowtool.bpd.model.artifacts;

import com.velnonex.ibis.configuration.workflowtool.designer.AbstractElementType;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class BPMNArtifactType extends AbstractElementType implements Serializable
{
  public static BPMNArtifactType DataObject = new BPMNArtifactType("DataObject", "22x22/colored/BPD-tool_Artifact_data-object_22.png", "BPD_DataObject");

  public static BPMNArtifactType DataStore = new BPMNArtifactType("DataStore", "22x22/colored/BPD-tool_Artifact_data-store_22.png", "BPD_DataStore");

  public static BPMNArtifactType DataInput = new BPMNArtifactType("DataInput", "22x22/colored/BPD-tool_Artifact_data-input_22.png", "BPD_DataInput");

  public static BPMNArtifactType DataOutput = new BPMNArtifactType("DataOutput", "22x22/colored/BPD-tool_Artifact_data-output_22.png", "BPD_DataOutput");

  public static BPMNArtifactType Group = new BPMNArtifactType("Group", "22x22/colored/BPD-tool_Artifact_group_22.png", "BPD_Group");

  public static BPMNArtifactType Annotation = new BPMNArtifactType("Annotation", "22x22/colored/BPD-tool_Artifact_text-annotation_22.png", "BPD_TextAnnotation");

  /**
   * valueOf and readResolve look values up only in this list, so a new constant must be added here
   * as well.
   */
  public static List<BPMNArtifactType> availableValues = Collections.unmodifiableList(Arrays.asList(DataObject, DataStore, DataInput, DataOutput, Group, Annotation));

  /**
   * Private, so the constants above are the only instances made here. The display-name key fills
   * both the first and third slots of the parent constructor, and the type identifier goes last.
   */
  private BPMNArtifactType(String type, String toolIconPath, String displayNameKey)
  {
    super(displayNameKey, toolIconPath, displayNameKey, type);
  }

  public static BPMNArtifactType valueOf(String elementTypeIdentifier)
  {
    return valueOf(elementTypeIdentifier, availableValues);
  }

  /**
   * Java serialization calls this after reading an object. Returning the looked-up constant keeps
   * identity comparisons such as == working after a round trip.
   */
  private Object readResolve() throws ObjectStreamException
  {
    return valueOf(getModelValue());
  }
}
