/*
 * A FileField whose browse action opens a repository browser dialog instead of a local file
 * chooser, then writes the chosen repository object's path back into the field. Each browse builds
 * a new dialog. It is configured from the field's chooser type and title, the filter panel list,
 * the current field value and any stored initial file name.
 */
package com.velnonex.ibis.configuration.ui;

import com.velnonex.ibis.configuration.repository.browser.RepositoryFileBrowserDialog;
import com.velnonex.ibis.configuration.repository.content.views.AbstractRepositoryFilterPanel;
import com.velnonex.ibis.configuration.repository.content.views.standard.StandardRepositoryObjectsPanel;
import com.velnonex.ibis.server.repository.types.RepositoryObject;
import com.velnonex.ibis.utils.StringUtil;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JFileChooser;

public class RepositoryFileField extends FileField {

    /**
     * Filter panels handed to every dialog. The list starts with one standard objects panel;
     * addRepositoryFilterPanel keeps it, but setRepositoryFilterPanel clears it first.
     */
    private final List<AbstractRepositoryFilterPanel> filterPanel = new ArrayList<>();
    private String initialFileName = "";

    public RepositoryFileField(final String labelText) {
        super(labelText);
        init();
    }

    private void init() {
        filterPanel.add(new StandardRepositoryObjectsPanel(false));
    }

    @Override
    protected void openChooseFileDialog() {
        // When the dialog is canceled, the method returns without changing the field; otherwise
        // the selected object's path replaces the field value.
        RepositoryFileBrowserDialog fileChooser = getRepositoryFileChooser();

        fileChooser.setVisible(true);
        if (fileChooser.isCanceled()) {
            return;
        }
        RepositoryObject selectedFile = fileChooser.getSelectedRepositoryObject();
        setFilePath(selectedFile.getPath());
        this.repaint();
    }

    private RepositoryFileBrowserDialog getRepositoryFileChooser() {
        // browse type of the repository dialog: 1 = open, 2 = save
        int type = 1;
        // Any chooser type other than JFileChooser.SAVE_DIALOG stays at 1.
        if (getFileChooserType() == JFileChooser.SAVE_DIALOG) {
            type = 2;
        }
        RepositoryFileBrowserDialog repositoryFileChooser = new RepositoryFileBrowserDialog(this, type);
        if (StringUtil.isSet(getFileChooserTitle())) {
            repositoryFileChooser.setDialogTitle(getFileChooserTitle());
        }
        repositoryFileChooser.setRepositoryFilterPanel(this.filterPanel);
        // Preselects the current field value in the dialog; subclasses override this hook to
        // preselect in another way.
        setSelectedRepositoryObject(repositoryFileChooser);
        if (StringUtil.isSet(initialFileName)) {
            repositoryFileChooser.setFileName(initialFileName);
        }
        return repositoryFileChooser;
    }

    @Override
    public void setFileName(String fileName) {
        this.initialFileName = fileName;
    }


    protected void setSelectedRepositoryObject(RepositoryFileBrowserDialog repositoryFileChooser) {
        String filePath = this.getFile();
        if (StringUtil.isSet(filePath)) {
            repositoryFileChooser.setSelectedRepositoryObject(filePath);
        }
    }

    public void addRepositoryFilterPanel(List<AbstractRepositoryFilterPanel> filterPanels) {
        this.filterPanel.addAll(filterPanels);
    }

    public void setRepositoryFilterPanel(List<AbstractRepositoryFilterPanel> filterPanels) {
        this.filterPanel.clear();
        this.addRepositoryFilterPanel(filterPanels);
    }
}
