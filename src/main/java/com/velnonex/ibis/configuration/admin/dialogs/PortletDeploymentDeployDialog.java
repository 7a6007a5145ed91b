/*
 * Asks which archive name a portlet archive should be deployed under. It offers the existing
 * archive names plus the proposed name in an editable combo box. The constructor builds that list
 * with the proposed name last and preselected. A listener keeps selectedArchiveName in step with
 * the box, so validateDialog() and getSelectedArchiveName() read the current choice without
 * querying the box. Any choice must be set, and one that is not in the list must also match the
 * allowed name pattern.
 */
package com.velnonex.ibis.configuration.admin.dialogs;

import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJComboBox;
import com.velnonex.ibis.configuration.ui.components.IBISJTextField;
import com.velnonex.ibis.configuration.ui.dialog.AbstractDialog;
import com.velnonex.ibis.configuration.ui.dialog.DialogPanel;
import com.velnonex.ibis.utils.StringUtil;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.util.Arrays;
import java.util.Set;

import javax.swing.JComboBox;
import javax.swing.JComponent;

@SuppressWarnings("serial")
public class PortletDeploymentDeployDialog extends AbstractDialog {

    private final String newArchiveName;
    /**
     * The existing names plus the proposed name, which appears exactly once and always at the end.
     */
    private final String[] archiveNames;
    private IBISJTextField newArchiveNameTextField;
    private IBISJComboBox<String> archiveNamesBox;
    private String selectedArchiveName;

    public PortletDeploymentDeployDialog(Frame frame, String newArchiveName,
                                         Set<String> existingArchiveNames) {
        super(frame);
        setName("Dialog:PortletDeploymentRenameArchive");
        this.newArchiveName = newArchiveName;
        // Example with existing names iterated as a, b, c. Proposing b gives [a, c, b] in an array
        // of size 3. Proposing x takes the other branch and gives [a, b, c, x] in an array of size
        // 4.
        if (existingArchiveNames.contains(newArchiveName)) {
            // the new archive name goes last
            archiveNames = new String[existingArchiveNames.size()];
            int i = 0;
            for (String an : existingArchiveNames) {
                if (!newArchiveName.equals(an)) {
                    archiveNames[i++] = an;
                }
            }
            archiveNames[i++] = newArchiveName;
        } else {
            archiveNames = new String[existingArchiveNames.size() + 1];
            // toArray fills the first size slots of the larger array; the last slot is then set to
            // the proposed name.
            existingArchiveNames.toArray(archiveNames);
            archiveNames[existingArchiveNames.size()] = newArchiveName;      
        }
        // Starts as the proposed name, so validation has a value even if the box never fires an
        // event.
        selectedArchiveName = newArchiveName;
        buildDialog();
    }

    @Override
    protected String getDialogTitle() {
        return getLangString("DeployPortletDialogDeployArchiveDialogTitle");
    }

    @Override
    protected String getDialogDescription() {
        return getLangString("DeployPortletDialogDeployArchiveDialogDescription");
    }

    /**
     * Returns the proposed name given to the constructor, not a name chosen in the dialog.
     */
    public String getOldArchiveName() {
        return newArchiveName;
    }

    public String getNewArchiveName() {
        return newArchiveNameTextField.getText().trim();
    }

    @Override
    protected JComponent getFirstFocusComponent() {
        return newArchiveNameTextField;
    }

    @Override
    protected boolean validateDialog() {
        // The choice comes from selectedArchiveName, which follows the combo box or a value set
        // through setSelectedArchiveName().
        String archiveName = selectedArchiveName;
        if (StringUtil.isNotSet(archiveName)) {
            return showError(archiveNamesBox,
                             "DeployPortletDialogArchiveDialogErrorNoArchiveName");
        }
        // A name offered in the box is taken as it is. A typed one must pass the text field's
        // filter (no leading dot, inner spaces allowed) without the spaces the field trimmed.
        if (!Arrays.asList(archiveNames).contains(archiveName)
                && !archiveName.matches("[-_a-zA-Z0-9]([-_a-zA-Z0-9. ]*[-_a-zA-Z0-9.])?")) {
            // For example, the pattern accepts a typed "my app.war" but rejects ".hidden" and
            // "name " (with its trailing space).
            return showError(archiveNamesBox, "LimitedIdentifierString");
        }
        return true;
    }

    @Override
    protected JComponent createInputPane() {
        newArchiveNameTextField = IBISComponentFactory.createTextField(newArchiveName, 25).withName("NewArchiveName");
        newArchiveNameTextField.setAllowWhitespaces(false);
        newArchiveNameTextField.setFilter("/^\\.|[^-_a-zA-Z0-9\\. ]+/i",
                                          getLangString("LimitedIdentifierString"));
        newArchiveNameTextField.selectAll();
        DialogPanel panel = new DialogPanel();
        panel.setBorder(INPUT_PANE_BORDER);
        archiveNamesBox = (IBISJComboBox)IBISComponentFactory.createComboBox(archiveNames).withName("ArchiveNames");
        archiveNamesBox.setEditable(true);
        // Each pick, or each edit committed in the box, replaces selectedArchiveName through this
        // listener.
        archiveNamesBox.addActionListener(this::updateSelectedArchiveName);
        archiveNamesBox.setSelectedItem(newArchiveName);
        panel.addAsRow("DeployPortletDialogDeployArchiveDialogNewArchiveText",
                       archiveNamesBox);
        return panel;
    }
    
    private void updateSelectedArchiveName(ActionEvent e) {
        @SuppressWarnings("unchecked")
        JComboBox<String> theBox = (JComboBox<String>)e.getSource();
        selectedArchiveName = (String)theBox.getSelectedItem();
    }

    public String getSelectedArchiveName() {
        return selectedArchiveName;
    }

    /**
     * Lets the caller replace the choice that validateDialog() checks and getSelectedArchiveName()
     * returns.
     */
    public void setSelectedArchiveName(String selectedArchiveName) {
        this.selectedArchiveName = selectedArchiveName;
    }

    @Override
    public String getComponentName() {
        return "PortletDeploymentDeploy";
    }
}
