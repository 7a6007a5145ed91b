/*
 * Keeps the list model in step with the workflow by rebuilding it from the workflow's partner
 * links after every change. Button states follow from whether a workflow is set and a row is
 * selected. setData swaps the workflow and refills the list, and clear is setData(null), which
 * empties the list and disables both buttons. Adding and removing change the workflow's partner
 * links at once, while save only writes link types into the WSDLs.
 */
package com.velnonex.ibis.configuration.workflowtool.el;

import com.velnonex.ibis.configuration.ui.dialog.DialogTitlePanel;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawSurface;
import com.velnonex.ibis.utils.workflow.I_Workflow;
import com.velnonex.ibis.utils.workflow.partnerlink.WorkflowPartnerLink;

import java.awt.BorderLayout;
import java.awt.FlowLayout;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

/**
 * Lists the partner links of a workflow by name and, unless read-only,
 * lets new ones be added through the {@link NewPartnerLinkDialog} and selected ones be removed.
 * Changes go straight to the workflow; saving stores the partner link types in its WSDLs.
 */
public class PartnerLinksPanel extends JPanel implements ELDefinitionsToolPanePanel {

  private static final long serialVersionUID = 1L;

  private final DrawSurface drawSurface;
  private final boolean readOnly;
  /**
   * Null until setData is called. The button handlers use it without a check and rely on the
   * buttons being disabled while it is null.
   */
  private I_Workflow workflow;

  private final DefaultListModel<String> partnerLinkNames = new DefaultListModel<String>();
  private final JList<String> partnerLinkList = new JList<String>(partnerLinkNames);
  private final JButton addButton = new JButton(BasePanel.getLangString("PartnerLinksPanel.Add"));
  private final JButton removeButton = new JButton(BasePanel.getLangString("PartnerLinksPanel.Remove"));

  public PartnerLinksPanel(DrawSurface drawSurface, boolean readOnly) {
    super(new BorderLayout());
    this.drawSurface = drawSurface;
    this.readOnly = readOnly;
    add(new DialogTitlePanel(BasePanel.getLangString("PartnerLinksPanel.Title"),
        BasePanel.getLangString("PartnerLinksPanel.Description")), BorderLayout.NORTH);
    partnerLinkList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    add(new JScrollPane(partnerLinkList), BorderLayout.CENTER);
    JPanel buttons = new JPanel(new FlowLayout(FlowLayout.LEFT));
    buttons.add(addButton);
    buttons.add(removeButton);
    // Read-only mode hides the buttons instead of disabling them. updateButtons may still enable
    // them, but hidden buttons cannot be clicked.
    buttons.setVisible(!readOnly);
    add(buttons, BorderLayout.SOUTH);
    addButton.addActionListener(e -> addPartnerLink());
    removeButton.addActionListener(e -> removeSelectedPartnerLink());
    // Keeps the remove button's state in step with the selection.
    partnerLinkList.addListSelectionListener(e -> updateButtons());
    // No workflow is set yet, so both buttons start disabled.
    updateButtons();
  }

  private void updateButtons() {
    addButton.setEnabled(workflow != null);
    removeButton.setEnabled(workflow != null && partnerLinkList.getSelectedIndex() >= 0);
  }

  private void addPartnerLink() {
    // The result is read right after setVisible, which assumes setVisible returns only once the
    // dialog is closed.
    NewPartnerLinkDialog dialog = new NewPartnerLinkDialog(drawSurface, workflow.getPartnerLinks(), workflow.getWsdls());
    dialog.setLocationRelativeTo(drawSurface);
    dialog.setVisible(true);
    if (!dialog.isCanceled()) {
      workflow.getPartnerLinks().addPartnerLink(dialog.getNewPartnerLink());
      fillList();
    }
  }

  private void removeSelectedPartnerLink() {
    // The link is identified by its name, which is what the list shows.
    String selected = partnerLinkList.getSelectedValue();
    if (selected != null) {
      workflow.getPartnerLinks().removePartnerLink(selected);
      fillList();
    }
  }

  private void fillList() {
    // Clearing first keeps stale names out of the list, and with no workflow the list stays empty.
    partnerLinkNames.clear();
    if (workflow != null) {
      for (WorkflowPartnerLink partnerLink : workflow.getPartnerLinks().getPartnerLinks()) {
        partnerLinkNames.addElement(partnerLink.getName());
      }
    }
    // Runs after the refill because rebuilding the model can change the selection.
    updateButtons();
  }

  @Override
  public void setData(I_Workflow workflow) {
    this.workflow = workflow;
    fillList();
  }

  /** Stores the types of the partner links in the workflow's WSDLs. */
  @Override
  public void save() {
    // Nothing is written when read-only or when no workflow is set.
    if (workflow != null && !readOnly) {
      workflow.getPartnerLinks().storePartnerLinkTypeDataInWSDLs(workflow.getName(), workflow.getWsdls());
    }
  }

  @Override
  public void clear() {
    setData(null);
  }
}
