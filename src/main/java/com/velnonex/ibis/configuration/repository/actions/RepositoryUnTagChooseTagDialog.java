/*
 * Dialog listing a TagList's tags in a SelectTagTable so the user can choose tags to delete. The
 * active tag and, when revisions are enabled, tags with a release state are shown but made
 * unselectable. Validation rejects an empty selection, and getTagName returns one selected name.
 */
package com.velnonex.ibis.configuration.repository.actions;

import com.velnonex.ibis.configuration.ui.dialog.AbstractDialog;
import com.velnonex.ibis.configuration.ui.table.TableDecorator;
import com.velnonex.ibis.configuration.versioning.Revision;
import com.velnonex.ibis.configuration.versioning.SelectTagTable;
import com.velnonex.ibis.configuration.versioning.TagList;
import com.velnonex.ibis.utils.ServerConfiguration;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;

import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * Dialog to choose which tags should get deleted
 * 
 *
 */
public class RepositoryUnTagChooseTagDialog extends AbstractDialog {
    
    /**
     * Source of the tag names, descriptions, release states and active tag shown in the table.
     */
    private final TagList tagList;
    /**
     * Assigned in createInputPane, and read by validateDialog and getTagName.
     */
    private SelectTagTable selectTagTable;

    /**
     * Creates the dialog offering the tags of the given tag list for selection.
     * 
     * @param parent
     * @param tagList
     */
    public RepositoryUnTagChooseTagDialog(final Component parent, final TagList tagList) {
        super(parent);
        // The tag list is stored before buildDialog runs, so any use of createInputPane while
        // building sees it.
        this.tagList = tagList;
        
        buildDialog();

        setTitle(getDialogTitle());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected String getDialogTitle() {
        return getLangString("Tagging.DeleteTags.dialog.title");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected String getDialogDescription() {
        return getLangString("Repository.Untagging.TagSelectionDesc");
    }

    public String getTagName() {
    	// Returns a single selected name, while validation looks at the whole set of selected
    	// names.
    	return selectTagTable.getSelectedTagName();
    }
    /**
     * {@inheritDoc}
     */
    @Override
    protected JComponent getFirstFocusComponent() {
        // Returning null sets no particular component as the first to get focus.
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected boolean validateDialog() {
        // With no tag selected, the result of showError for the validation key becomes the
        // outcome.
        if (this.selectTagTable.getSelectedTagNames().isEmpty()) {
            return showError(null, "Tagging.DeleteTags.validation.NoTagsSelected");
        }
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected JComponent createInputPane() {
        this.selectTagTable = new SelectTagTable(false, true);
        selectTagTable.setPreferredSize(new Dimension(400, 200));
        //add Tags to Menu
        if (tagList.hasTagNames()) {
            for (final String existingTagName : tagList.getTagNames()) {
                // Each row shows the tag's description and release state and marks whether it is
                // the active tag.
                this.selectTagTable.addEntry(
                        existingTagName,
                        tagList.getDescriptionOfTag(existingTagName),
                        tagList.getTagReleaseStates().get(existingTagName),
                        existingTagName.equals(tagList.getActiveTagName())
                );
                // With revisions enabled, a tag that has a release state cannot be selected for
                // deletion.
                if (     ServerConfiguration.isRevisionEnabled()
                        && tagList.getTagReleaseStates() != null
                        && tagList.getTagReleaseStates().get(existingTagName) != null) {
                	selectTagTable.setTagUnselectable(existingTagName);
                }
                // The active tag can not be deleted
                if (existingTagName.equals(tagList.getActiveTagName())) {
                    selectTagTable.setTagUnselectable(existingTagName);
                }
                // Select the first tag entry by default:
                if (selectTagTable.getSelectedRow() == -1) {
                    selectTagTable.setSelectedTagName(existingTagName);
                }
            }
        }
        
        final JPanel panel = new JPanel(new BorderLayout());
        panel.setBorder(AbstractDialog.INPUT_PANE_BORDER);
        
        // The table is added only when tags exist; otherwise the dialog shows an empty bordered
        // panel.
        if (tagList != null && tagList.hasTagNames()) {
            panel.add(new TableDecorator(selectTagTable), BorderLayout.CENTER);
        }
        
        return panel;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getComponentName() {
        return "RepositoryUnTagChooseTag";
    }

}
