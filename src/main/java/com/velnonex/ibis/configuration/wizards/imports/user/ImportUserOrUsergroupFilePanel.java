package com.velnonex.ibis.configuration.wizards.imports.user;

import com.velnonex.ibis.configuration.ui.FileField;
import com.velnonex.ibis.configuration.ui.dialog.DialogGroupPanel;
import com.velnonex.ibis.configuration.ui.filechooser.ZipFileFilter;
import com.velnonex.ibis.configuration.ui.wizard.DefaultWizardBasePanel;
import com.velnonex.ibis.configuration.ui.wizard.WizardErrors;
import com.velnonex.ibis.configuration.user.trees.users.UserTreeNode;
import com.velnonex.ibis.configuration.wizards.imports.panels.BaseChooseUserOrUserGroupPanel;
import com.velnonex.ibis.configuration.wizards.imports.panels.ChooseUserOrUserGroupPanel;

import java.awt.BorderLayout;
import java.awt.Component;
import java.util.List;

import javax.swing.JPanel;

/**
 * Panel to select the file to import a user or user group.
 */
public class ImportUserOrUsergroupFilePanel extends DefaultWizardBasePanel {

    // the user file property key to hold the import file path onto properties.
    public static final String  PROPERTY_KEY_USERFILE  = "property_userfile";

    // integer id for user import
    public static final int     IMPORT_USER            = 0;

    // integer id for user group import
    public static final int     IMPORT_USERGROUP       = 1;

    // stores the instance of selection panel for a file on the file system.
    private FileField           fImportFileFile;

    // stores the instance of ChooseUserOrUserGroupPanel
    private ChooseUserOrUserGroupPanel fChooseUserOrGroupPanel;

    // the default panel is user import
    private int                 fImportMode            = IMPORT_USER;
    
    // stores the group preselected from the selected tree nodes.
    private UserTreeNode groupNode;

    /**
     * Creates the panel with the given title and import mode, which is used to
     * represent whether a user or a user group has to be imported.
     * 
     * @param title
     *        The title of the panel.
     * @param importMode
     *        The mode used for the import process.
     * @param selectedNodes
     *        the selected tree nodes in the user tree.
     */
    public ImportUserOrUsergroupFilePanel(String title, int importMode, List<UserTreeNode> selectedNodes) {
        fImportMode = importMode;
        // This static call sets the import selection on BaseChooseUserOrUserGroupPanel for all
        // instances. It must happen before initializePanel creates the chooser.
        BaseChooseUserOrUserGroupPanel.setImportSelection(fImportMode);
        // Only the first selected node counts. A group is preselected directly, and a user
        // contributes its parent group. Any other node leaves groupNode null, so the chooser keeps
        // its own default selection.
        if(selectedNodes != null && !selectedNodes.isEmpty()){
        	//take only the first selected node
        	UserTreeNode userTreeNode = selectedNodes.get(0);        	
        	if(userTreeNode.isUserGroup()){
        		groupNode = userTreeNode;
        	} else if(userTreeNode.isUser()){
        		// Relies on a user's parent in the tree being a UserTreeNode.
        		groupNode = (UserTreeNode) userTreeNode.getParent();
        	}
        }
        setTitle(title);
    }

    /**
     * Creates the DialogGroupPanel with the component used to choose the
     * user or user group file.
     * 
     * @return A DialogGroupPanel with the component to choose the import file. 
     */
    private Component createChooseFilePanel() {
        String filePanelTitle = getLangString("ImportUserOrUsergroupFilePanel.Panel.UserFile");
        if (fImportMode == IMPORT_USERGROUP) {
            filePanelTitle = getLangString("ImportUserOrUsergroupFilePanel.Panel.UserGroupFile");
        }

        DialogGroupPanel panel = new DialogGroupPanel(filePanelTitle);
        fImportFileFile = new FileField(getLangString("File") + ":", FileField.FILECHOOSER_TYPE_OPEN);
        // The chooser offers only zip files, which finishWizard then checks with
        // ImportZipValidation.
        fImportFileFile.setFileFilter(new ZipFileFilter());
        panel.addAsRow(fImportFileFile);

        return panel;
    }

    public String getDescription() {
        if (fImportMode == IMPORT_USER) {
            return getLangString("ImportUserOrUsergroupFilePanel.User.Description");
        }
        return getLangString("ImportUserOrUsergroupFilePanel.UserGroup.Description");
    }

    @Override
    protected void initializePanel() {
        JPanel panel = new JPanel(new BorderLayout(5, 5));
        fChooseUserOrGroupPanel = new ImportUserChooseUserOrGroupPanel();
        // This is applied after the chooser has been constructed, so it replaces the selection the
        // chooser made during its own construction.
        if(groupNode != null){
        	fChooseUserOrGroupPanel.setSelectedUserGroup(groupNode.getUserGroup());
        }
        panel.add(createChooseFilePanel(), BorderLayout.NORTH);
        panel.add(fChooseUserOrGroupPanel, BorderLayout.CENTER);
        addCentered(panel);
    }

    @Override
    protected void prepareComponents() {

    }

    @Override
    public void savePanel() {
        // The wizard reads the file path back under PROPERTY_KEY_USERFILE in
        // getAffectedReportFile. The chooser then stores the selected group.
        getModel().setProperty(PROPERTY_KEY_USERFILE, fImportFileFile.getFile());
        fChooseUserOrGroupPanel.savePanel(getModel());
    }

    @Override
    public WizardErrors validatePanel() {
        // File errors are returned alone. The tree selection is only checked once the file field
        // has no errors, and null is treated as no errors.
        WizardErrors errors = fImportFileFile.validateFileFieldWizardErrors();

        if (errors != null && errors.existErrors()) {
            return errors;
        }

        return fChooseUserOrGroupPanel.validatePanel();
    }
}
