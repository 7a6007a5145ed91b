/*
 * Variant of RepositoryFileField that works with repository URLs: it preselects the dialog by URL
 * and normalizes every path set into the field through RepositoryUtils.getRepositoryURI.
 */
package com.velnonex.ibis.configuration.ui;

import com.velnonex.ibis.configuration.repository.browser.RepositoryFileBrowserDialog;
import com.velnonex.ibis.server.repository.RepositoryUtils;
import com.velnonex.ibis.utils.StringUtil;

public class RepositoryURLField extends RepositoryFileField {

    public RepositoryURLField(String labelText) {
        super(labelText);
    }

    @Override
    protected void setSelectedRepositoryObject(RepositoryFileBrowserDialog repositoryFileChooser) {
        String fileURL = this.getFile();
        if (StringUtil.isSet(fileURL)) {
            repositoryFileChooser.setSelectedRepositoryURL(fileURL);
        }
    }

    @Override
    public void setFilePath(String filePath) {
        String fileURL = filePath;
        if (StringUtil.isSet(filePath)) {
            // The prefix ending in "//" is tested first because the shorter prefix also matches it
            // and would leave "//" behind; so prefix plus "//a/b.xml" becomes "a/b.xml".
            if (filePath.startsWith("inubitrepository://")) {
                fileURL = filePath.substring("inubitrepository://".length());
            } else if (filePath.startsWith("inubitrepository:")) {
                fileURL = filePath.substring("inubitrepository:".length());
            }
        }
        // An unset value skips the stripping but still goes through the URI conversion.
        fileURL = RepositoryUtils.getRepositoryURI(fileURL, "").toString();
        super.setFilePath(fileURL);
    }

}
