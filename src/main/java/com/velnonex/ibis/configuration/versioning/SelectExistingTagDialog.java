/*
 * Lets the user pick one or more existing tags from a multi-select table and hands back their
 * names. createInputPane fills the table from tagList; when revisions are enabled it leaves out
 * every tag that already has a release state. It then preselects the names passed in.
 * validateDialog refuses an empty selection, and the caller reads the result through
 * getSelectedTagNames.
 */
package com.velnonex.ibis.configuration.versioning;

import com.velnonex.ibis.configuration.ui.dialog.AbstractDialog;
import com.velnonex.ibis.configuration.ui.table.TableDecorator;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.utils.ServerConfiguration;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.swing.JComponent;
import javax.swing.JPanel;

public class SelectExistingTagDialog extends AbstractDialog {

    private final TagList tagList;
    private SelectTagTable tagListTable;
    /**
     * Must not be null, since createInputPane calls size() on it; an empty set means nothing is
     * preselected.
     */
    private Set<String> selectedTagNames;

    public SelectExistingTagDialog(Dialog owner, TagList tagList,Set<String> selectedTagName) {
        super(owner);
        this.tagList = tagList;
        this.selectedTagNames=selectedTagName;
        buildDialog();
        setPersistableDialogBounds(com.velnonex.ibis.configuration.utils.options.SelectExistingTagDialog.Bounds);
    }

    @Override
    protected String getDialogTitle() {
        return getLangString("Tagging.SelectExistingTag.dialog.title");
    }

    @Override
    protected String getDialogDescription() {
        // The description switches with the same revision flag that filters the tag list in
        // createInputPane, so its text can explain why some tags are missing.
        if(ServerConfiguration.isRevisionEnabled()){
            return getLangString("Tagging.SelectExistingTag.dialog.description.Revision");
        }
        return getLangString("Tagging.SelectExistingTag.dialog.description");
    }

    public List<String> getSelectedTagNames() {
        // Names come back in the table's current row order, not in the order they were selected.
        return tagListTable.getSelectedTagNames();
    }

    @Override
    protected JComponent getFirstFocusComponent() {
        return tagListTable;
    }

    @Override
    protected boolean validateDialog() {
        // An empty selection shows a warning and returns false, so the dialog is not accepted.
        if (tagListTable.getSelectedTagNames().isEmpty()) {
            IBISMessage.getInstance().showWarning(BasePanel.getLangString("Tagging.SelectExistingTag.dialog.error.NoSelection"));
            return false;
        }
        return true;
    }


    @Override
    protected JComponent createInputPane() {
        // Multi-select without mandatory selection, so the user can also clear every row.
        tagListTable = new SelectTagTable(true);

        // A null or empty tag list leaves the table without rows.
        if (tagList != null && tagList.hasTagNames()) {
            for (String tagName : tagList.getTagNames()) {
                // with revision enabled, only tags without a release state are added
                if(ServerConfiguration.isRevisionEnabled()){
                    // Only tags with no key in the release-state map are listed here, so the state
                    // passed to addEntry in this branch is always null.
                    if(!tagList.getTagReleaseStates().containsKey(tagName)){
                        tagListTable.addEntry(tagName, tagList.getDescriptionOfTag(tagName),
                                tagList.getTagReleaseStates().get(tagName),tagList.isActiveTagNameSet() && tagList.getActiveTagName().equals(tagName));
                    }
                } else{
                    // Without revisions every tag is listed, with its release state or null if it
                    // has none.
                    tagListTable.addEntry(tagName, tagList.getDescriptionOfTag(tagName),
                            tagList.getTagReleaseStates().get(tagName),tagList.isActiveTagNameSet() && tagList.getActiveTagName().equals(tagName));
                }
            }
        }

        // Names that match no row are ignored by setSelectedTagNames.
        if(selectedTagNames.size()>0){
            tagListTable.setSelectedTagNames(new ArrayList<>(selectedTagNames));
        }

        JPanel panel = new JPanel(new BorderLayout());
        panel.setBorder(INPUT_PANE_BORDER);
        panel.add(new TableDecorator(tagListTable), BorderLayout.CENTER);

        return panel;
    }

    @Override
    public String getComponentName() {
        return "SelectExistingTag";
    }

}
