/*
 * Edits a BPMN task's REST request URI and HTTP method. The URI can be typed directly or picked
 * from a REST connector resource chooser opened from a popup menu button; the method comes from a
 * fixed four-item combo box. setUIFieldsFrom loads the task's values into the fields, and
 * setUIFieldsTo writes them back, clearing both when the URI is blank. The chooser removes the
 * "/ibis/rest/rc" prefix before preselecting a row and adds it back to the chosen template, so the
 * dialog works with relative URI templates while the field holds the full path.
 */
package com.velnonex.ibis.configuration.workflowtool.bpd.dialogs.bpdtask;

import com.velnonex.ibis.configuration.ui.ISPopupMenu;
import com.velnonex.ibis.configuration.ui.MenuButton;
import com.velnonex.ibis.configuration.ui.MenuButtonPanel;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJComboBox;
import com.velnonex.ibis.configuration.ui.components.IBISJMenuItem;
import com.velnonex.ibis.configuration.ui.components.IBISJTextField;
import com.velnonex.ibis.configuration.ui.dialog.DialogPanel;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.workflowtool.bpd.model.activities.BPMNTask;
import com.velnonex.ibis.plugins.rest.ui.SelectRESTConnectorResourceDialog;
import com.velnonex.ibis.utils.StringUtil;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public class SelectRESTResourcePane extends DialogPanel {

    private static final long serialVersionUID = 1L;

    protected IBISJTextField selectedResourceURIField;
    protected IBISJComboBox<String> selectedRequestMethodField;

    public SelectRESTResourcePane() {

        // uri field + action for selecting a REST connector resource
        this.selectedResourceURIField = IBISComponentFactory.createTextField("")
                .withName("SelectedResourceURI");
        this.selectedResourceURIField.setEditable(true);  // allow to enter the URI directly
        
        selectedRequestMethodField = IBISComponentFactory.createComboBox(new String[] {"GET", "POST", "PUT", "DELETE"})
                .withName("SelectedOperation");
        // A non-editable combo restricts the method to GET, POST, PUT or DELETE.
        this.selectedRequestMethodField.setEditable(false);
     
        ISPopupMenu popupMenu = new ISPopupMenu();
        
        AbstractAction selectRESTConnectorAction = new AbstractAction(BasePanel.getLangString("BPD.AdditionalTaskSettings.SendReceiveService.AssignedRESTRequestURI.ChooseRESTConnectorTooltip")){
            private static final long serialVersionUID = 1L;

            @Override
            public void actionPerformed(ActionEvent e) {
                String previousResourceURI = selectedResourceURIField.getText();
                String newResourceURI = chooseRESTConnectorResource(previousResourceURI);
                // A cancelled chooser returns null, so the field is left as it was; only a
                // non-empty result that differs from the current text replaces it.
                if (StringUtil.isSet(newResourceURI)) {
                    if ((previousResourceURI == null || !previousResourceURI.equals(newResourceURI))) {
                        selectedResourceURIField.setText(newResourceURI);
                    }
                }
            }
        };
        
        popupMenu.add(new IBISJMenuItem(selectRESTConnectorAction));
        
        this.addAsRow("BPD.AdditionalTaskSettings.SendReceiveService.AssignedRESTRequestURI",
                new MenuButtonPanel(selectedResourceURIField, 
                        new MenuButton(popupMenu)));

        this.addAsRow("BPD.AdditionalTaskSettings.SendReceiveService.AssignedRESTRequestMethod", selectedRequestMethodField);

    }

    public void setUIFieldsFrom(BPMNTask moduleSpecificDataObject) {
        this.selectedResourceURIField.setText(moduleSpecificDataObject.getRestRequestURI());
        // The method is applied only when the task has one; otherwise the combo keeps whatever it
        // currently shows.
        if (StringUtil.isSet(moduleSpecificDataObject.getRestRequestMethod())) {
            this.selectedRequestMethodField.setSelectedItem(moduleSpecificDataObject.getRestRequestMethod());
        }
    }

    public void setUIFieldsTo(BPMNTask moduleSpecificDataObject) {
        // assign resource selection
        if (StringUtil.isSet(this.selectedResourceURIField.getText().trim())) {
            moduleSpecificDataObject.setRestRequestURI(this.selectedResourceURIField.getText().trim());
            moduleSpecificDataObject.setRestRequestMethod(this.selectedRequestMethodField.getSelectedItem());
        } else {
            // remove from object in-case previous assigned
            moduleSpecificDataObject.setRestRequestURI(null);
            moduleSpecificDataObject.setRestRequestMethod(null);
        }
    }

    String chooseRESTConnectorResource(String currentResourceUri) {
        SelectRESTConnectorResourceDialog dialog = new SelectRESTConnectorResourceDialog(this);
        String relPath = currentResourceUri;
        // Expects a non-null URI, which the caller gets from getText. For example,
        // "/ibis/rest/rc/orders/{id}" becomes "/orders/{id}" for row preselection, while a URI
        // without the prefix is passed on unchanged.
        if (relPath.startsWith("/ibis/rest/rc")) {
            relPath = relPath.substring("/ibis/rest/rc".length());
        }
        dialog.selectRowWithURITemplate(relPath);
        
        dialog.setSize(700, 450);
        dialog.setLocationRelativeToOwner();
        dialog.setVisible(true);
        
        // Returns null on cancel, which the popup action treats as "keep the current text".
        if (dialog.isCanceled()) {
            return null;
        } else {
            // Re-adds the prefix, so the template "/orders/{id}" comes back as
            // "/ibis/rest/rc/orders/{id}".
            return "/ibis/rest/rc" + dialog.getSelectedResourceURITemplate();
        }
    }

}
