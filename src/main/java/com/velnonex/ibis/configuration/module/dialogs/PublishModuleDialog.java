/*
 * Builds the dialog used to publish a list of modules. It has a table with one row per module and
 * a check-in comment field. The constructor builds the components, then fills the table from the
 * given PublishModuleData. Each row's target directory is shown as a localized label, chosen from
 * the targets the current user may publish to. On confirm, validateDialog writes each shown label
 * back into its row as a WorkflowAndModuleOwner. It fails if any row has no permitted target, and
 * it saves the comment as the last used one. Callers then read getComment and getModulesToPublish.
 */
package com.velnonex.ibis.configuration.module.dialogs;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.configuration.module.ModuleData;
import com.velnonex.ibis.configuration.module.PublishModuleData;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJComboBox;
import com.velnonex.ibis.configuration.ui.components.IBISJTextArea;
import com.velnonex.ibis.configuration.ui.dialog.AbstractDialog;
import com.velnonex.ibis.configuration.ui.dialog.DialogGroupPanel;
import com.velnonex.ibis.configuration.ui.table.AbstractBaseTableModel;
import com.velnonex.ibis.configuration.ui.table.BaseTable;
import com.velnonex.ibis.configuration.ui.table.TableDecorator;
import com.velnonex.ibis.configuration.ui.table.actions.AppendRowsAction;
import com.velnonex.ibis.configuration.ui.table.actions.DeleteRowsAction;
import com.velnonex.ibis.configuration.ui.table.actions.EditRowAction;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.WorkSpace;
import com.velnonex.ibis.configuration.utils.options.WorkbenchOptions;
import com.velnonex.ibis.configuration.utils.options.WorkbenchTreeColors;
import com.velnonex.ibis.configuration.workflowtool.dialogs.PublishWorkflowDialog;
import com.velnonex.ibis.configuration.workflowtool.trees.WorkflowAndModuleOwner;

import java.awt.BorderLayout;
import java.awt.Component;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.DefaultCellEditor;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

public class PublishModuleDialog extends AbstractDialog {

    private IBISJTextArea checkInComment;
    private ModulesTable modulesTable;

    public PublishModuleDialog(Component component, List<PublishModuleData> initialPublishModuleData) {
        // prepareComponents must run after buildDialog, because it uses modulesTable, which
        // createModulesPanel creates while the input pane is built.
        super(component);
        buildDialog();
        setTitle(getDialogTitle());
        prepareComponents(initialPublishModuleData);
    }

    @Override
    protected String getDialogTitle() {
        return getLangString("PublishModules.dialog.title");
    }

    @Override
    protected String getDialogDescription() {
        return null;
    }

    public String getComment() {
        // Leading and trailing whitespace is removed, and this trimmed text is what validateDialog
        // saves for the next use.
        return checkInComment.getText().trim();
    }

    public List<PublishModuleData> getModulesToPublish() {
        // Returns the model's rows, whose owners validateDialog has already set to the targets
        // shown.
        return ((ModulesTableModel) modulesTable.getModel()).getRows();
    }

    @Override
    protected JComponent createInputPane() {
        JPanel panel = new JPanel(new BorderLayout());
        panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

        panel.add(createModulesPanel(), BorderLayout.CENTER);
        panel.add(createCommentPanel(), BorderLayout.SOUTH);

        return panel;
    }

    private JPanel createModulesPanel() {
        modulesTable = new ModulesTable();
        DialogGroupPanel panel = new DialogGroupPanel(getLangString("PublishModules.dialog.group.modules"), new BorderLayout());
        panel.add(new TableDecorator(modulesTable, 5), BorderLayout.CENTER);
        return panel;
    }

    private JPanel createCommentPanel() {
        checkInComment = IBISComponentFactory
                .createTabTextArea(5, 40)
                .withName("CheckinComment");
        // The comment starts with the last saved comment. The caret is put at 0 so the start of a
        // long text is visible.
        checkInComment.setText(WorkSpace.getStringProperty(WorkbenchOptions.LastUsedCheckinComment));
        checkInComment.setCaretPosition(0);

        JScrollPane checkInCommentScrollPane = new JScrollPane(checkInComment);
        checkInCommentScrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        checkInCommentScrollPane.setMinimumSize(checkInComment.getPreferredSize());

        DialogGroupPanel panel = new DialogGroupPanel(getLangString("PublishModules.dialog.group.comment"), new BorderLayout());
        panel.add(checkInCommentScrollPane, BorderLayout.CENTER);

        return panel;
    }

    @Override
    protected JComponent getFirstFocusComponent() {
        return checkInComment;
    }

    @Override
    protected boolean validateDialog() {
        ModulesTableModel model = (ModulesTableModel) modulesTable.getModel();

        // Every row is checked, and the first row with no target stops validation with an error
        // naming its module.
        for (int rowIdx = 0; rowIdx < model.getRowCount(); rowIdx++) {
            Object targetDirectory = model.getValueAt(rowIdx, ModulesTableModel.TARGET_DIRECTORY_COLUMN);
            if (targetDirectory == null) {
                String moduleName = (String) model.getValueAt(rowIdx, ModulesTableModel.MODULE_NAME_COLUMN);
                return showError(modulesTable, "PublishModuleNoRights", new String[] {moduleName});
            }
            // Writing the shown value back stores the fallback target that getValueAt may show.
            // For example, a SUPERUSER_GROUP row for a user without the super-group right, but
            // with the user right, shows the user label and becomes USER here.
            model.setValueAt(targetDirectory, rowIdx, ModulesTableModel.TARGET_DIRECTORY_COLUMN);
        }

        // The comment is saved only after every row has passed.
        WorkSpace.setStringProperty(WorkbenchOptions.LastUsedCheckinComment, getComment());

        return true;
    }

    private void prepareComponents(List<PublishModuleData> initialData) {
        ModulesTableModel model = (ModulesTableModel) modulesTable.getModel();
        // Rows are appended in list order. An empty list leaves the table empty, and validation
        // then passes with no rows.
        for (PublishModuleData data : initialData) {
            model.appendRow(data);
        }
    }

    @Override
    public String getComponentName() {
        return "PublishModule";
    }

    /**
     * Read-only apart from the target column. It has no edit, append or delete row actions, and
     * rows are coloured by the module's modified or new state.
     */
    private class ModulesTable extends BaseTable {

        public ModulesTable() {
            super(false, false);
            setModel(new ModulesTableModel());

            // The combo box options come from getTargetDirectories once, when the table is built.
            // getValueAt, by contrast, recomputes the permitted targets on each read.
            @SuppressWarnings("unchecked")
            IBISJComboBox<String> targetDirectoryComboBox = IBISComponentFactory
                    .createComboBox(getTargetDirectories())
                    .withName("PublishTargetDirectory");

            getColumnModel().getColumn(ModulesTableModel.TARGET_DIRECTORY_COLUMN).setCellEditor(new TargetDirectoryCellEditor(targetDirectoryComboBox));
            getColumnModel().getColumn(ModulesTableModel.TARGET_DIRECTORY_COLUMN).setCellRenderer(new PublishWorkflowDialog.TargetDirectoryTableCellRenderer());
        }

        @Override
        public EditRowAction<?> getEditSelectedRowAction() {
            return null;
        }

        @Override
        public AppendRowsAction getAppendRowAction() {
            return null;
        }

        @Override
        public DeleteRowsAction getDeleteSelectedRowsAction() {
            return null;
        }

        @Override
        public Component prepareRenderer(TableCellRenderer renderer, int rowIndex, int colIndex) {
            Component component = super.prepareRenderer(renderer, rowIndex, colIndex);
            PublishModuleData publishWorkflow = ((ModulesTableModel) getModel()).getRow(rowIndex);
            ModuleData workflowData = publishWorkflow.getModuleTreeNode().getModuleData();
            // The modified check comes first, so a module that is both modified and new gets the
            // modified colour.
            if (workflowData.isModified()) {
                component.setForeground(WorkSpace.getColorProperty(WorkbenchTreeColors.ModifiedItemForeground));
            } else if (workflowData.isNew()) {
                component.setForeground(WorkSpace.getColorProperty(WorkbenchTreeColors.NewItemForeground));
            } else {
                // Cells that are neither modified nor new get the table's own foreground, which
                // resets any colour left from an earlier row.
                component.setForeground(getForeground());
            }

            return component;
        }

        @Override
        public String getComponentName() {
            return "PublishModules";
        }

    }

    /**
     * @return a list of the target directories that can be selected
     */
    private List<String> getTargetDirectories() {
        // The user directory needs its right and is ruled out while an additional user group is in
        // use.
        boolean publishToUserFlag = com.velnonex.ibis.common.CurrentUser.hasUseRight("edit_modules_in_userdirectory") && !CurrentUser.isUsingAdditionalUserGroup();
        boolean publishToGroupFlag = com.velnonex.ibis.common.CurrentUser.hasUseRight("edit_modules_in_groupdirectory");
        boolean publishToSuperGroupFlag = com.velnonex.ibis.common.CurrentUser.hasUseRight("edit_modules_in_supergroupdirectory");

        // When the group is also the super group, the super-group target is dropped, so the same
        // directory is not offered twice.
        if (com.velnonex.ibis.common.CurrentUser.getGroup().equals(com.velnonex.ibis.common.CurrentUser.getSuperGroup())) {
            publishToSuperGroupFlag = false;
        }

        // Labels are added in the order user, group, super group. getValueAt falls back to the
        // first one, so the user directory is preferred when it is allowed.
        List<String> targetDirectories = new ArrayList<String>();

        if (publishToUserFlag) {
            targetDirectories.add(BasePanel.getLangString("publish.target.user"));
        }
        if (publishToGroupFlag) {
            targetDirectories.add(BasePanel.getLangString("publish.target.usergroup"));
        }
        if (publishToSuperGroupFlag) {
            targetDirectories.add(BasePanel.getLangString("publish.target.superusergroup"));
        }

        return targetDirectories;
    }

    /**
     * Edits the target column with a combo box that uses the table's background and has no border,
     * so it blends into the cell.
     */
    public static class TargetDirectoryCellEditor extends DefaultCellEditor {

        public TargetDirectoryCellEditor(IBISJComboBox<String> comboBox) {
            super(comboBox);
        }

        @Override
        public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
            JComponent delegateComponent = (JComponent) super.getTableCellEditorComponent(table, value, isSelected, row, column);

            // remove all the menu borders , background
            delegateComponent.setBackground(table.getBackground());
            delegateComponent.setBorder(null);

            return delegateComponent;
        }
    }

    private class ModulesTableModel extends AbstractBaseTableModel<PublishModuleData> {

        /**
         * Column indexes used by getValueAt, isCellEditable, setValueAt, and the table's editor
         * and renderer setup.
         */
        public static final int MODULE_NAME_COLUMN = 0;
        public static final int PLUGIN_TYPE_COLUMN = 1;
        public static final int TARGET_DIRECTORY_COLUMN = 2;

        public ModulesTableModel() {
            super(new String[] { BasePanel.getLangString("PublishModules.dialog.targetTable.column.modulename"),
                    BasePanel.getLangString("PublishModules.dialog.targetTable.column.plugin"),
                    BasePanel.getLangString("PublishModules.dialog.targetTable.column.target") });
        }

        @Override
        public Class<PublishModuleData> getRowClass() {
            return PublishModuleData.class;
        }

        @Override
        public Object getValueAt(PublishModuleData row, int columnIndex) {
            switch (columnIndex) {
                case MODULE_NAME_COLUMN:
                    return row.getModuleTreeNode().getModuleData().getModuleName();
                case PLUGIN_TYPE_COLUMN:
                    return row.getModuleTreeNode().getPluginName();
                case TARGET_DIRECTORY_COLUMN:
                    String targetDirectoryName = null;

                    // An owner that is not one of the three known ones leaves the label null. Null
                    // is never in the permitted list, so the fallback below applies.
                    if (row.getTargetOwner().equals(WorkflowAndModuleOwner.USER)) {
                        targetDirectoryName = BasePanel.getLangString("publish.target.user");
                    } else if (row.getTargetOwner().equals(WorkflowAndModuleOwner.USER_GROUP)) {
                        targetDirectoryName = BasePanel.getLangString("publish.target.usergroup");
                    } else if (row.getTargetOwner().equals(WorkflowAndModuleOwner.SUPERUSER_GROUP)) {
                        targetDirectoryName = BasePanel.getLangString("publish.target.superusergroup");
                    }

                    // Rebuilt on every read of this column. If the row's owner is not permitted,
                    // the first permitted target is shown, but the row's owner stays unchanged
                    // until the cell is edited or the dialog is confirmed. The result is null only
                    // when nothing is permitted.
                    List<String> possibleTargetDirectories = getTargetDirectories();
                    if (possibleTargetDirectories.contains(targetDirectoryName)) {
                        return targetDirectoryName;
                    } else {
                        if (!possibleTargetDirectories.isEmpty()) {
                            return possibleTargetDirectories.get(0);
                        } else {
                            return null;
                        }
                    }
                default:
                    return null;
            }
        }

        @Override
        public boolean isCellEditable(int rowIndex, int columnIndex) {
            // Only new modules can change their target. Existing modules keep the target shown,
            // though validateDialog may still write a fallback into them.
            if (columnIndex == TARGET_DIRECTORY_COLUMN) {
                PublishModuleData row = getRow(rowIndex);
                return row.isNewModule();
            }

            return false;
        }

        @Override
        public void setValueAt(Object value, int rowIndex, int colIndex) {
            if (colIndex == TARGET_DIRECTORY_COLUMN) {
                PublishModuleData row = getRow(rowIndex);
                String targetDirectory = (String) value;
                // Labels are matched back to owners by comparing localized strings, so the labels
                // here must match those built in getTargetDirectories and getValueAt. Any other
                // value clears the owner.
                if (BasePanel.getLangString("publish.target.user").equals(targetDirectory)) {
                    row.setTargetOwner(WorkflowAndModuleOwner.USER);
                } else if (BasePanel.getLangString("publish.target.usergroup").equals(targetDirectory)) {
                    row.setTargetOwner(WorkflowAndModuleOwner.USER_GROUP);
                } else if (BasePanel.getLangString("publish.target.superusergroup").equals(targetDirectory)) {
                    row.setTargetOwner(WorkflowAndModuleOwner.SUPERUSER_GROUP);
                } else {
                    row.setTargetOwner(null);
                }

                fireTableCellUpdated(rowIndex, colIndex);
            }
        }
    }

    @Override
    public String getHelpIdentifier() {
        return "Publishing.Modules.and.Diagrams";
    }

}
