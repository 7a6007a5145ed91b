package com.velnonex.ibis.configuration.workflowtool.dialogs;

import com.velnonex.ibis.configuration.ui.dialog.DialogGroupPanel;
import com.velnonex.ibis.configuration.ui.list.ListDecorator;
import com.velnonex.ibis.configuration.ui.list.buttons.CheckBoxList;
import com.velnonex.ibis.configuration.utils.BasePanel;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JPanel;

/**
 * A panel that has a panel including a {@link ListDecorator} with a {@link CheckBoxList}
 * of the given business process roles. The roles for already selected roles can be marked.
 * The roles for group coworkers can also be marked.
 */
public class PortalProcessRolesPanel extends JPanel {

  private static final long serialVersionUID = 1L;

    /** 
   * List of all portal process roles allowed to choose
   */
  private CheckBoxList allPortalProcessRolesCBList;

  /**
   * List of portal process roles of workflow group coworkers
   */
  private List<String> superiorPortalProcessRoles = null;

  /**
   * Creates a permission panel with the given list of process roles.
   * 
   * @param allPortalProcessRoles
   *            Names of all allowed business process roles.
   */
  public PortalProcessRolesPanel(List<String> allPortalProcessRoles) {
    // The check box list is created before any branch, so it exists even for a null or empty role
    // list.
    super(new BorderLayout());
    allPortalProcessRolesCBList = new CheckBoxList();
    // A null or empty list gives a panel with no check boxes.
    if (allPortalProcessRoles != null && allPortalProcessRoles.isEmpty() == false) {
      for (String portalProcessRole : allPortalProcessRoles) {
        allPortalProcessRolesCBList.addButton(portalProcessRole, false);
      }
    }
    DialogGroupPanel panel = new DialogGroupPanel(BasePanel.getLangString("AccessPermissions"), new BorderLayout());
    JPanel innerPanel = new ListDecorator(allPortalProcessRolesCBList);
    panel.add(innerPanel, BorderLayout.CENTER);
    this.add(panel, BorderLayout.CENTER);
  }

  /**
   * Sets the portal process roles of the workflow coworkers group workflows
   * superior to the edited business process. The corresponding names
   * (if any) will be marked.
   * 
   * @param superiorPortalProcessRoles
   *            Names of the superior business process roles
   */
  public void setSuperiorPortalProcessRoles(List<String> superiorPortalProcessRoles) {
    // A null or empty list returns without changing the stored roles. Earlier superior roles
    // therefore stay both stored and checked.
    if (superiorPortalProcessRoles != null && superiorPortalProcessRoles.isEmpty() == false) {
      this.superiorPortalProcessRoles = superiorPortalProcessRoles;
      for (String workflowGroupPortalProcessRole : superiorPortalProcessRoles) {
        allPortalProcessRolesCBList.setSelectedButton(workflowGroupPortalProcessRole, true, true, false);
      }
    }
  }

  /**
   * Sets all given portal process roles as checked in the all portal process
   * roles list, excluding already selected in superiorPortalProcessRoles roles
   * 
   * @param alreadyAssignedPortalProcessRoles
   *            The portal process roles to be marked as already selected
   */
  public void setSelectedPortalProcessRoles(List<String> alreadyAssignedPortalProcessRoles) {
    // Call setSuperiorPortalProcessRoles first. Until it has been called, nothing here is treated
    // as superior, so no role is skipped.
    if (alreadyAssignedPortalProcessRoles != null && alreadyAssignedPortalProcessRoles.isEmpty() == false) {
      for (String alreadyAssignedPortalProcessRole : alreadyAssignedPortalProcessRoles) {
        if (!isSuperiorRole(alreadyAssignedPortalProcessRole)) {
          allPortalProcessRolesCBList.setSelectedButton(alreadyAssignedPortalProcessRole, true, true);
        }
      }
    }
  }

  /**
   * Return all selected roles except superiorPortalProcessRoles.
   * 
   * @return a List of business process roles names
   */
  public ArrayList<String> getSelectedPortalProcessRoles() {
    // Superior roles are left out even when checked. The result holds only the roles assigned to
    // this process itself.
    ArrayList<String> results = new ArrayList<String>();
    // copy the selected permissions in new list to not modify the permissions
    for (String processRole : allPortalProcessRolesCBList
        .getSelectedButtonTexts()) {
      if (!isSuperiorRole(processRole)) {
        results.add(processRole);
      }
    }
    return results;
  }

  /**
   * Check if "role" is a superiorPortalProcessRole
   * 
   * @param role
   *            - the role to be checked
   * @return true if superiorPortalProcessRoles contains role
   */
  private boolean isSuperiorRole(String role) {
    // This is false for every role while no superior roles have been set.
    return superiorPortalProcessRoles != null && superiorPortalProcessRoles.contains(role);
  }

  @Override
  public void setEnabled(boolean enabled) {
    super.setEnabled(enabled);
    allPortalProcessRolesCBList.setEnabled(enabled);
  }

  /**
   * deselects all permissions in the list.
   */
  public void deselectAll() {
    // This also unchecks superior roles, but keeps the stored list. getSelectedPortalProcessRoles
    // therefore still filters them out.
    allPortalProcessRolesCBList.deselectAllButtons();
  }

  /**
   * @return portal processes roles of coworkers of this group workflow
   */
  public List<String> getSuperiorPortalProcessRoles() {
    // Returns the stored reference. It is null until a non-empty list has been set.
    return superiorPortalProcessRoles;
  }


}
