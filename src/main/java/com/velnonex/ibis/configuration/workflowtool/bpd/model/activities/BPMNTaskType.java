/*
 * Defines the BPMN task types as a fixed set of shared constants instead of a Java enum. Each
 * constant carries an internal name, a tool icon path, a display-text key and an optional SVG
 * marker painter built once at class load. valueOf resolves a stored identifier against
 * availableValues through the inherited lookup. readResolve does the same after deserialization,
 * so identity comparisons such as those in BPMNTask keep working.
 */
package com.velnonex.ibis.configuration.workflowtool.bpd.model.activities;

import com.velnonex.ibis.configuration.ui.SvgPainter;
import com.velnonex.ibis.configuration.workflowtool.bpd.shapes.BPDSvgUtil;
import com.velnonex.ibis.configuration.workflowtool.designer.AbstractElementType;
import com.velnonex.ibis.utils.StringUtil;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Describes the type of a BPMN task
 *
 * The original values of the BPMN are:
 * 
 * <table>
 * <tr><td>None</td><td>-</td></tr>
 * <tr><td>User</td><td>-</td></tr>
 * <tr><td>Script</td><td>-</td></tr>
 * <tr><td>Service</td><td>-</td></tr>
 * <tr><td>Manual</td><td>-</td></tr>
 * <tr><td>Business Rule</td><td>-</td></tr>
 * <tr><td>Send</td><td>-</td></tr>
 * <tr><td>Receive</td><td>-</td></tr>
 * </table>
 * 
 * This class extends this selection and adds an additional task type: "Custom"
 */
public class BPMNTaskType extends AbstractElementType implements Serializable
{
  //                                             InternalName, tool-icon,                                            Text,        SVG-icon
  public static BPMNTaskType None = new BPMNTaskType("None", "22x22/colored/BPD-tool_Process-Activity_default-task_22.png", "BPD_Task", null);
  public static BPMNTaskType Service = new BPMNTaskType("Service", "22x22/colored/BPD-tool_Process-Activity_service_22.png", "BPD_Task_Service", "28x28/colored/BPD-modeling-area_Marker_task-service_28.svg");
  public static BPMNTaskType Send = new BPMNTaskType("Send", "22x22/colored/BPD-tool_Process-Activity_send_22.png", "BPD_Task_Send", "28x28/colored/BPD-modeling-area_Marker_task-send_28.svg");
  public static BPMNTaskType Receive = new BPMNTaskType("Receive", "22x22/colored/BPD-tool_Process-Activity_receive_22.png", "BPD_Task_Receive", "28x28/colored/BPD-modeling-area_Marker_task-receive_28.svg");
  /**
   * Shares the internal name, tool icon and text of Receive but uses a different marker SVG. It is
   * left out of availableValues, the only list valueOf searches here, so it is reached only by
   * referring to the constant directly.
   */
  public static BPMNTaskType ReceiveInstantiate = new BPMNTaskType("Receive", "22x22/colored/BPD-tool_Process-Activity_receive_22.png", "BPD_Task_Receive", "28x28/colored/BPD-modeling-area_Marker_task-receive-instantiate_28.svg");
  public static BPMNTaskType User = new BPMNTaskType("User", "22x22/colored/BPD-tool_Process-Activity_user_22.png", "BPD_Task_User", "28x28/colored/BPD-modeling-area_Marker_task-user_28.svg");
  public static BPMNTaskType Manual = new BPMNTaskType("Manual", "22x22/colored/BPD-tool_Process-Activity_manual_22.png", "BPD_Task_Manual", "28x28/colored/BPD-modeling-area_Marker_task-manual_28.svg");
  /**
   * The constant is called BpmRule, but its internal name is "BusinessRule".
   */
  public static BPMNTaskType BpmRule = new BPMNTaskType("BusinessRule", "22x22/colored/BPD-tool_Process-Activity_business-rule_22.png", "BPD_Task_BusinessRule", "28x28/colored/BPD-modeling-area_Marker_task-business-rule_28.svg");
  public static BPMNTaskType Script = new BPMNTaskType("Script", "22x22/colored/BPD-tool_Process-Activity_script_22.png", "BPD_Task_Script", "28x28/colored/BPD-modeling-area_Marker_task-script_28.svg");

  public static BPMNTaskType Custom = new BPMNTaskType("Custom", "22x22/colored/BPD-tool_Process-Activity_custom_22.png", "BPD_Task_Custom", null);

  /**
   * The lookup list used by valueOf and readResolve. It is unmodifiable, so valueOf can never
   * return a type that is not listed here.
   */
  public static List<BPMNTaskType> availableValues = Collections.unmodifiableList(Arrays.asList(None, Service, Send, Receive, User, Manual, BpmRule, Script, Custom));

  private SvgPainter markerPainter;

  /**
   * The constructor is private, so the only instances are the constants above and whatever
   * deserialization creates, which readResolve then replaces.
   */
  private BPMNTaskType(final String internalName, final String toolIcon, final String displayText, final String svgIconPath)
  {
    super(displayText, toolIcon, displayText, internalName);
    // None and Custom pass no SVG path, so their marker painter is null and callers of
    // getMarkerPainter must allow for that.
    markerPainter = StringUtil.isNotSet(svgIconPath) ? null : BPDSvgUtil.createSvgPainter(svgIconPath);
  }

  public SvgPainter getMarkerPainter()
  {
    return markerPainter;
  }

  public static BPMNTaskType valueOf(final String elementTypeIdentifier)
  {
    return valueOf(elementTypeIdentifier, availableValues);
  }

  private Object readResolve() throws ObjectStreamException
  {
    // Replaces a deserialized copy with the constant whose model value matches, so identity checks
    // keep working after serialization.
    return BPMNTaskType.valueOf(getModelValue());
  }

}
