/*
 * Shows a read-only summary of one stored module version: module name, version, check-in user and
 * date, tags, and the check-in comment. All fields are built once in createInputPane from the
 * node's ModuleData and VersionData. The tags row is added only when versioning is licensed for
 * the current user. Most of the work is turning the raw check-in comment into display text: "@@@"
 * markers split off extra lines, and "###" separates a language key from its arguments.
 */
package com.velnonex.ibis.configuration.module.dialogs;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.configuration.module.ModuleData;
import com.velnonex.ibis.configuration.module.ModuleVersionTreeNode;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJTextField;
import com.velnonex.ibis.configuration.ui.crumbcomponent.CrumbPane;
import com.velnonex.ibis.configuration.ui.dialog.AbstractInfoDialog;
import com.velnonex.ibis.configuration.ui.dialog.DialogPanel;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.versioning.VersionData;
import com.velnonex.ibis.utils.StringUtil;

import java.awt.Component;
import java.awt.Dimension;

import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.UIManager;

public class ModuleVersionDialog extends AbstractInfoDialog {

   
    private ModuleVersionTreeNode moduleVersionTreeNode;
    /**
     * Splits the raw check-in comment. Text before the first marker is the main comment, and each
     * piece between two consecutive markers becomes an extra line.
     */
    private static final String USER_COMMENT_SEPERATOR = "@@@";
    /**
     * Separates a language key from its encoded arguments inside the main comment part.
     */
    private static final String COMMENT_SEPARATOR = "###";

    public ModuleVersionDialog(Component owner, ModuleVersionTreeNode moduleVersionTreeNode) {
        super(owner);
        this.moduleVersionTreeNode = moduleVersionTreeNode;

        // The node is stored before the dialog is built because createInputPane reads it while the
        // content is assembled.
        buildDialog();
    }
  
    @Override
    protected String getDialogTitle() {
      return getLangString("ModuleVersionDialog.title");
    }
    
    @Override
    protected String getDialogDescription() {
      return getLangString("ModuleVersionDialog.description");
    }


    @Override
    protected JComponent createInputPane() {
        ModuleData moduleData = moduleVersionTreeNode.getModuleData();
        VersionData versionData = moduleVersionTreeNode.getVersionData();
        
        IBISJTextField workflowName = IBISComponentFactory
                .createTextField(moduleData.getModuleName())
                .withName("WorkflowName");
        workflowName.setEditable(false);
        
        IBISJTextField workflowVersion = IBISComponentFactory
                .createTextField(versionData.getVersion())
                .withName("WorkflowVersion");
        workflowVersion.setEditable(false);
        
        // The user value is first tried as a language key, and the raw name is shown when that
        // lookup gives nothing usable.
        String checkinUser = getLangString(versionData.getCheckinUser());
        checkinUser = StringUtil.isNotSet(checkinUser) ? versionData.getCheckinUser() : checkinUser;
        
        IBISJTextField workflowCheckinUser = IBISComponentFactory
                .createTextField(checkinUser)
                .withName("workflowCheckinUser");
        workflowCheckinUser.setEditable(false);
        
        IBISJTextField workflowCheckinDate = IBISComponentFactory
                .createTextField(versionData.getCheckinDateTime())
                .withName("workflowCheckinDate");
        workflowCheckinDate.setEditable(false);
        
        // Tags are shown as disabled crumbs in a fixed 200x70 area, so they can be seen but not
        // edited.
        CrumbPane versionTags = new CrumbPane(true);
        versionTags.setPreferredSize(new Dimension(200, 70));
        versionTags.setEnabled(false);
        if (versionData.hasTags()) {
            versionTags.addCrumbs(versionData.getTags());
        }

        JTextArea checkinComment = new JTextArea(5, 35);
        // Giving the area the panel background makes the read-only comment look like panel text
        // rather than an input field.
        checkinComment.setBackground(UIManager.getColor("Panel.background"));
        checkinComment.setLineWrap(true);
        checkinComment.setWrapStyleWord(true);
        checkinComment.setEditable(false);

        String rawCheckinComment = versionData.getCheckinComment();
        String checkinCommentNew = rawCheckinComment;
        String checkinCommentAdditional = "";

        // getCheckinComment must not be null here, since indexOf is called on it directly.
        int firstSeparatorIndex = rawCheckinComment.indexOf(USER_COMMENT_SEPERATOR);

        // With no marker, the whole comment is the main part and no extra lines are added.
        if (firstSeparatorIndex != -1) {
            checkinCommentNew = rawCheckinComment.substring(0, firstSeparatorIndex);
            // Extra lines are collected only when a closing marker exists. Text after the last
            // marker is dropped. For example, "A@@@B@@@C@@@D" gives main "A" and extra "\nB\nC",
            // and "D" is discarded.
            int secondSeparatorIndex = rawCheckinComment.indexOf(USER_COMMENT_SEPERATOR, firstSeparatorIndex + USER_COMMENT_SEPERATOR.length());
            if (secondSeparatorIndex != -1) {
                checkinCommentAdditional = "\n" + rawCheckinComment.substring(firstSeparatorIndex + USER_COMMENT_SEPERATOR.length(), secondSeparatorIndex);
                // Each pass appends the text between the previous marker and the next one, then
                // moves on to that marker until none are left.
                while (rawCheckinComment.indexOf(USER_COMMENT_SEPERATOR, secondSeparatorIndex + USER_COMMENT_SEPERATOR.length()) != -1) {
                    final int nextSeparatorIndex = rawCheckinComment.indexOf(USER_COMMENT_SEPERATOR, secondSeparatorIndex + USER_COMMENT_SEPERATOR.length());
                    if (nextSeparatorIndex != -1) {
                        checkinCommentAdditional += "\n" + rawCheckinComment.substring(secondSeparatorIndex + USER_COMMENT_SEPERATOR.length(), nextSeparatorIndex);
                    }
                    secondSeparatorIndex = nextSeparatorIndex;
                }
            }
            // Import comments also get the user comment in front of the extra lines, as " : text".
            // This happens only when at least one "@@@" marker was present.
            if (rawCheckinComment.startsWith("DefaultCommitCommentImport") && !versionData.getUserComment().isEmpty()) {
                checkinCommentAdditional = " : " + versionData.getUserComment() + checkinCommentAdditional;
            }
        }

        if (checkinCommentNew.contains(COMMENT_SEPARATOR)) {

            // The first piece is the language key. Everything after the first "###" is decoded
            // into the arguments for that key.
            String[] comment = StringUtil.convertStringArray(StringUtil.explode(COMMENT_SEPARATOR, checkinCommentNew));
            int nextCommentIndex = comment[0].length() + COMMENT_SEPARATOR.length();

            String[] nextComment = VersionData.parseDefaultSystemComment(checkinCommentNew.substring(nextCommentIndex));
            checkinComment.setText(getLangString(comment[0], nextComment) + checkinCommentAdditional);
        } else {

            // The two default commit keys are formatted with one empty argument. This fills their
            // placeholder when the raw comment carries no arguments.
            if (checkinCommentNew.equals("DefaultCommitCommentDeploy") || checkinCommentNew.equals("DefaultCommitCommentImport")) {
                checkinComment.setText(BasePanel.getLangString(checkinCommentNew, new String[] {""}) + checkinCommentAdditional);
            } else {
                // When the lookup gives a single space, the raw comment is shown as it is and the
                // extra lines are left off.
                if (getLangString(checkinCommentNew).equalsIgnoreCase(" ")) {
                    checkinComment.setText(checkinCommentNew);
                } else {
                    checkinComment.setText(getLangString(checkinCommentNew) + checkinCommentAdditional);
                }
            }
        }

        JScrollPane checkinCommentScrollPane = new JScrollPane(checkinComment);
        checkinCommentScrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        // The minimum size is the text area's preferred size, so the 5x35 area does not shrink in
        // tight layouts.
        checkinCommentScrollPane.setMinimumSize(checkinComment.getPreferredSize());

        DialogPanel panel = new DialogPanel();
        panel.setBorder(INPUT_PANE_BORDER);
        panel.addAsRow("ModuleVersionDialog.name", workflowName);
        panel.addAsRow("ModuleVersionDialog.version", workflowVersion);
        panel.addAsRow("ModuleVersionDialog.user", workflowCheckinUser);
        panel.addAsRow("ModuleVersionDialog.date", workflowCheckinDate);
        // The tags component is always built, but its row is added only with a versioning licence.
        if (CurrentUser.hasVersioningLicensed()) {
            panel.addAsRow("ModuleVersionDialog.tags", versionTags);
        }
        panel.addAsRow("ModuleVersionDialog.comment", checkinCommentScrollPane);
        return panel;
    }

    @Override
    public String getComponentName() {
        return "ModuleVersion";
    }
}
