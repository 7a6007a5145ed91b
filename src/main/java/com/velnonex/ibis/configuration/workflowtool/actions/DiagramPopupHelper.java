/*
 * Supplies labels and icons for popup menu entries that refer to workflows and to links between
 * them. getLabel builds display text from a workflow name and an optional module name. The getIcon
 * overloads map a type string to one of the shared static icons, and decorateIcon puts an up or
 * down arrow before an icon when a direction is given. All members are static, and the icons are
 * loaded once through the ImageServer singleton when the class initialises.
 */
package com.velnonex.ibis.configuration.workflowtool.actions;

import com.velnonex.ibis.configuration.ui.MultiIcon;
import com.velnonex.ibis.configuration.utils.ImageServer;
import com.velnonex.ibis.configuration.workflowtool.links.LinkData;
import com.velnonex.ibis.configuration.workflowtool.links.WorkflowLinkData;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.workflow.I_Workflow;

import javax.swing.Icon;
import javax.swing.ImageIcon;

public class DiagramPopupHelper {

  /**
   * Used only by decorateIcon, where a null direction means no arrow.
   */
  public static enum Direction {UP, DOWN }

  public static final ImageIcon GO_UP_ICON = ImageServer.getInstance().getImageIcon("10x10/arrow-up_10.png");
  public static final ImageIcon GO_DOWN_ICON = ImageServer.getInstance().getImageIcon("10x10/arrow-down_10.png");

  public static final ImageIcon TWF_IMAGEICON = ImageServer.getInstance().getImageIcon("16x16/colored/leaf_technical-workflow_active_16.png");
  public static final ImageIcon SD_IMAGEICON = ImageServer.getInstance().getImageIcon("16x16/colored/leaf_system-diagram_active_16.png");
  public static final ImageIcon ORGANIGRAM_IMAGEICON = ImageServer.getInstance().getImageIcon("16x16/colored/leaf_org_active_16.png");
  public static final ImageIcon RESOURCEDIAGRAM_IMAGEICON = ImageServer.getInstance().getImageIcon("16x16/colored/leaf_bod_active_16.png");
  public static final ImageIcon BPD_IMAGEICON = ImageServer.getInstance().getImageIcon("16x16/colored/leaf_bpd_active_16.png");
  public static final ImageIcon PROCESSMAP_IMAGEICON = ImageServer.getInstance().getImageIcon("16x16/colored/leaf_process-map_active_16.png");

  public static String getLabel(String workflowName, String moduleName) {
    // A null workflowName makes the StringBuilder constructor throw NullPointerException.
    StringBuilder result = new StringBuilder(workflowName);
    // Example: ("Order", "Sales") gives "Order (Sales)", and when StringUtil.isSet rejects the
    // module name the result is just "Order".
    if (StringUtil.isSet(moduleName)) {
      result.append(" (").append(moduleName).append(")");
    }

    return result.toString();
  }

  /**
   * Labels the link by its target, including the target module when one is set.
   */
  public static String getLabel(LinkData workflowLinkData) {
    return getLabel(workflowLinkData.getTargetWorkflowName(), workflowLinkData.getTargetModuleName());
  }

  /**
   * Unlike the LinkData overload, this appends no module name.
   */
  public static String getLabel(WorkflowLinkData workflowLinkData) {
    return workflowLinkData.getWorkflowName();
  }

  public static ImageIcon getIcon(LinkData workflowLinkData) {
    if (workflowLinkData.isTargetWorkflowType("technical")) {
      return TWF_IMAGEICON;
    } else if (workflowLinkData.isTargetWorkflowType("systemdiagram")) {
      return SD_IMAGEICON;
    } else if (workflowLinkData.isTargetWorkflowType("bpd")) {
      return BPD_IMAGEICON;
    } else if (workflowLinkData.isTargetWorkflowType("organigram")) {
      return ORGANIGRAM_IMAGEICON;
    } else if (workflowLinkData.isTargetWorkflowType("processmap")) {
      return PROCESSMAP_IMAGEICON;
    }

    // Any target type other than the five tested, including "constraintsdiagram", yields null, so
    // callers may get no icon.
    return null;
  }

  public static ImageIcon getIcon(WorkflowLinkData workflowLinkData) {
    if (workflowLinkData.isWorkflowType("organigram")) {
      return ORGANIGRAM_IMAGEICON;
    } else if (workflowLinkData.isWorkflowType("constraintsdiagram")) {
      return RESOURCEDIAGRAM_IMAGEICON;
    } else if (workflowLinkData.isWorkflowType("bpd")) {
      return BPD_IMAGEICON;
    } else if (workflowLinkData.isWorkflowType("systemdiagram")) {
      return SD_IMAGEICON;
    } else if (workflowLinkData.isWorkflowType("processmap")) {
      return PROCESSMAP_IMAGEICON;
    } else {
      // Unrecognised types fall back to the technical workflow icon rather than to null.
      return TWF_IMAGEICON;
    }
  }

  public static ImageIcon getIcon(I_Workflow workflow) {
    if (workflow.isType("organigram")) {
      return ORGANIGRAM_IMAGEICON;
    } else if (workflow.isType("bpd")) {
      return BPD_IMAGEICON;
    } else if (workflow.isType("processmap")) {
      return PROCESSMAP_IMAGEICON;
    } else {
      // Only three types are tested here, so any other type string, such as "systemdiagram", gets
      // the technical workflow icon.
      return TWF_IMAGEICON;
    }
  }

  public static Icon decorateIcon(Direction direction, Icon icon) {
    if (direction != null) {
      // Direction has only UP and DOWN, so the else branch means DOWN.
      if (direction == Direction.UP) {
        return decorateIconWithUpIcon(icon);
      } else {
        return decorateIconWithDownIcon(icon);
      }
    }

    return icon;
  }

  private static Icon decorateIconWithUpIcon(Icon icon) {
    if (icon != null) {
      // The arrow is added first, so it comes before the icon in the horizontal composite; when
      // there is no icon the bare arrow is returned.
      MultiIcon multiIcon = new MultiIcon(MultiIcon.Alignment.HORIZONTAL);
      multiIcon.addIcon(GO_UP_ICON);
      multiIcon.addIcon(icon);
      return multiIcon;
    } else {
      return GO_UP_ICON;
    }
  }

  private static Icon decorateIconWithDownIcon(Icon icon) {
    if (icon != null) {
      MultiIcon multiIcon = new MultiIcon(MultiIcon.Alignment.HORIZONTAL);
      multiIcon.addIcon(GO_DOWN_ICON);
      multiIcon.addIcon(icon);
      return multiIcon;
    } else {
      return GO_DOWN_ICON;
    }
  }
}
