/*
 * Supplies the tag-list step of the repository deploy wizard. It returns the tag list it was built
 * with, along with three description labels for repository files.
 */
package com.velnonex.ibis.configuration.wizards.deployments.repository;

import com.velnonex.ibis.configuration.versioning.TagList;
import com.velnonex.ibis.configuration.wizards.AbstractTagListWizardPanel;

/**
 * tag list panel for the repository deploy wizard
 *
 */
public class RepositoryTagListWizardPanel extends AbstractTagListWizardPanel {

    /**
     * Set once by the constructor and returned unchanged by getTagList.
     */
    private final TagList tagList;

    /**
     * creates a new RepositoryTagListWizardPanel
     *
     * @param tagList the containing tag list
     */
    public RepositoryTagListWizardPanel(TagList tagList) {
        this.tagList = tagList;

    }

    @Override
    public TagList getTagList() {
        return tagList;
    }

    @Override
    protected String[] getDescriptionTypes() {
        // The order is singular file, plural files, then the upper-case plural that covers files
        // and folders together.
        String[] types = new String[3];
        types[0] = getLangString("RepositoryTagListWizardPanel.Type.File");
        types[1] = getLangString("RepositoryTagListWizardPanel.Type.Files");
        types[2] = getLangString("RepositoryTagListWizardPanel.Type.FilesUpper"); // both single
                                                                                  // Files
                                                                                  // (FILE+FOLDER)
        return types;
    }
}
