/*
 * Edits one mapping row of an EDI auto-detection setup: a mapping name, a rule chosen in a browse
 * dialog, and name/value fields whose names are paths picked from a rule tree. Each edit goes
 * straight back into the bound MappingsSetsRow. The name is saved by a debounced timer or on focus
 * loss, the fields on every table change, and the rule name when the dialog is confirmed. Callers
 * bind a row with showMappingDetails and fill the tree with setMappingTreeDocument. Subclasses
 * decide whether rules are listed from a repository path.
 */
package com.velnonex.ibis.plugins.edi.ui.wizards.module;

import com.velnonex.ibis.configuration.ruleeditor.SelectServerRuleDialog;
import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.ui.BrowsableTextComponent;
import com.velnonex.ibis.configuration.ui.ISPopupMenu;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJButton;
import com.velnonex.ibis.configuration.ui.components.IBISJTextField;
import com.velnonex.ibis.configuration.ui.dialog.DialogGroupPanel;
import com.velnonex.ibis.configuration.ui.dialog.DialogPanel;
import com.velnonex.ibis.configuration.ui.dialog.WorkerDialog;
import com.velnonex.ibis.configuration.ui.table.TableDecorator;
import com.velnonex.ibis.configuration.ui.table.actions.AppendRowsAction;
import com.velnonex.ibis.configuration.ui.table.actions.DeleteRowsAction;
import com.velnonex.ibis.configuration.ui.table.property.PropertyTable;
import com.velnonex.ibis.configuration.ui.table.property.PropertyTableModel;
import com.velnonex.ibis.configuration.ui.tree.TreeDecorator;
import com.velnonex.ibis.configuration.ui.tree.actions.AppendTreeNodeAction;
import com.velnonex.ibis.configuration.ui.tree.actions.DeleteTreeNodesAction;
import com.velnonex.ibis.configuration.ui.tree.actions.EditTreeNodeAction;
import com.velnonex.ibis.configuration.ui.tree.xml.nodes.XmlBaseTreeNode;
import com.velnonex.ibis.configuration.ui.tree.xml.nodes.XmlElementTreeNode;
import com.velnonex.ibis.configuration.ui.util.ComponentUtils;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.utils.IconConstants;
import com.velnonex.ibis.configuration.utils.ImageServer;
import com.velnonex.ibis.plugins.edi.model.EDIFormat;
import com.velnonex.ibis.plugins.edi.model.Field;
import com.velnonex.ibis.plugins.edi.ui.editors.rule.trees.EDIRuleTree;
import com.velnonex.ibis.plugins.edi.ui.utils.EDIUIUtil;
import com.velnonex.ibis.plugins.edi.ui.wizards.module.tables.MappingsSetsRow;
import com.velnonex.ibis.plugins.edi.util.EDIRuleDetails;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.property.type.IBISProperty;
import com.velnonex.ibis.utils.property.type.StringProperty;
import com.l2fprod.common.propertysheet.Property;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.Timer;

import org.apache.commons.lang3.StringUtils;
import org.dom4j.Document;

/**
 * Abstract because the three repository settings read by the rule dialog come from the subclass.
 */
public abstract class RuleAutoDetectionMappingDetailsPanel extends DialogGroupPanel {

    // Saves the mapping name shortly after the user stopped typing.
    private class TextResultUpdater {

        /**
         * Single-shot timer; it is restarted on each key release, so the save runs only after
         * typing pauses for the full delay.
         */
        private final Timer timer;
        /**
         * Starts disabled so that no save can be scheduled before the constructor has built all
         * components and enabled it.
         */
        private boolean timerEnabled = false;

        public TextResultUpdater() {
            final int delay = 300;
            ActionListener taskPerformer = new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent evt) {
                    // javax.swing.Timer fires on the event dispatch thread, so the save may touch
                    // the Swing components directly.
                    saveMappingName();
                }
            };
            timer = new Timer(delay, taskPerformer);
            // Without this the timer would keep saving every 300 ms after one keystroke.
            timer.setRepeats(false);
        }

        /**
         * Disabling also cancels any save already pending, so nothing fires after the switch-off.
         */
        public void setTimerEnabled(boolean enabled) {
            if (!enabled) {
                stopUpdateNeeded();
            }
            this.timerEnabled = enabled;
        }

        /**
         * Restarting resets the countdown; with key releases at 0, 200 and 400 ms the single save
         * runs at about 700 ms.
         */
        public void setUpdateNeeded() {
            if (timerEnabled) {
                timer.restart();
            }
        }

        public void stopUpdateNeeded() {
            timer.stop();
        }
    }

    /**
     * One updater per panel; the key and focus listeners of the mapping name field share it.
     */
    private final TextResultUpdater textResultUpdater = new TextResultUpdater();

    /**
     * EDIFACT is used until setMappingTreeDocument supplies another format; the value is passed to
     * each rule dialog when it is created.
     */
    private EDIFormat format = EDIFormat.getFORMAT_EDIFACT();
    /**
     * Null means no mapping is shown; every method that writes into the row checks for null first.
     */
    private MappingsSetsRow mappingRow;
    private EDIRuleTree ruleTree;
    private PropertyTable segmentPropertyTable;
    private IBISJTextField txtMappingName;
    private IBISJTextField txtRuleName;


    public RuleAutoDetectionMappingDetailsPanel() {
        super(EDIUIUtil.getLangString("EDIAdapter.ExtendedAutoDetection.AssignMapping.Panel.Title"));
        initializePanel();
        // Enabled last, so the name field only schedules saves once it and the table exist.
        getTextResultUpdater().setTimerEnabled(true);
    }

    private void initializePanel() {
        String mappingNameKey = "EDIAdapter.ExtendedAutoDetection.AssignMapping.Panel.MappingName";
        JLabel lblMappingName = new JLabel(EDIUIUtil.getLangString(mappingNameKey)+":");
        String assignMappingKey = "EDIAdapter.ExtendedAutoDetection.AssignMapping.Panel.MappingAssignment";
        JLabel lblMapping = new JLabel(EDIUIUtil.getLangString(assignMappingKey)+":");
        lblMapping.setAlignmentY(Component.TOP_ALIGNMENT);
        String ruleNameKey = "EDIAdapter.ExtendedAutoDetection.AssignMapping.Panel.RuleName";
        JLabel lblRuleName = new JLabel(EDIUIUtil.getLangString(ruleNameKey)+":");

        // The order of these calls gives the order of the rows on screen: name, rule, then the
        // tree/table assignment.
        addAsRow(lblMappingName, createMappingNamePanel());
        addAsRow(lblRuleName, createChooseRulePanel());
        addAsRow(lblMapping, createMappingAssignmentPanel());
    }

    private Component createMappingNamePanel() {
        txtMappingName = IBISComponentFactory.createTextField().withName("MappingName");
        txtMappingName.setMandatory(true);
        String hintKey = "EDIAdapter.ExtendedAutoDetection.AssignMapping.Panel.MappingName.Hint";
        txtMappingName.setHint(EDIUIUtil.getLangString(hintKey));
        txtMappingName.addKeyListener(new KeyAdapter() {
            @Override
            public void keyReleased(KeyEvent e) {
                // Typing schedules a save only while a row is bound; with no row the keystrokes
                // are just text.
                if (mappingRow != null) {
                    getTextResultUpdater().setUpdateNeeded();
                }
            }
        });
        txtMappingName.addFocusListener(new FocusListener() {
            @Override public void focusGained(FocusEvent e) {}
            @Override
            public void focusLost(FocusEvent e) {
                // Cancels the pending timer before saving at once, so leaving the field does not
                // save the same name a second time 300 ms later.
                getTextResultUpdater().stopUpdateNeeded();
                saveMappingName();
            }
        });
        return txtMappingName;
    }

    private TextResultUpdater getTextResultUpdater() {
        return textResultUpdater;
    }

    private DialogPanel createMappingAssignmentPanel() {
        DialogPanel panel = new DialogPanel(new GridBagLayout());
        // Tree in column 0 and table in column 2 each span four grid rows with equal horizontal
        // weight. The two buttons in column 1 span two rows each, anchored south and north, so
        // they sit together in the middle.
        panel.add(createRuleHeaderTree(),
                new GridBagConstraints(0, 0, 1, 4, 1, 1,
                        GridBagConstraints.WEST, GridBagConstraints.BOTH,
                        new Insets(0, 0, 0, 5), 0, 0));

        panel.add(createSetTreeNodesToTableButton(),
                new GridBagConstraints(1, 0, 1, 2, 0, 1,
                        GridBagConstraints.SOUTH, GridBagConstraints.NONE,
                        new Insets(0, 0, 2, 0), 0, 0));

        panel.add(createRemoveTableEntriesButton(),
                new GridBagConstraints(1, 2, 1, 2, 0, 1,
                        GridBagConstraints.NORTH, GridBagConstraints.NONE,
                        new Insets(2, 0, 0, 0), 0, 0));

        panel.add(createSegmentsPropertyTablePanel(),
                new GridBagConstraints(2, 0, 1, 4, 1, 1,
                        GridBagConstraints.WEST, GridBagConstraints.BOTH,
                        new Insets(0, 5, 0, 0), 0, 0));

        panel.setMinimumSize(new Dimension(300, 200));
        panel.setPreferredSize(new Dimension(600, 200));
        return panel;
    }

    private IBISJButton createRemoveTableEntriesButton() {
        ImageIcon imageIcon = ImageServer.getInstance().getImageIcon(IconConstants.CONTEXT_MENU_ARROW_WEST);
        // Removes the selected table rows and writes the remaining rows into the mapping row.
        IBISJButton btnSetTableEntriesToTree = IBISComponentFactory.createButton(imageIcon).withName("SetTableEntriesToTree");
        layoutButton(btnSetTableEntriesToTree);
        String tooltipKey = "EDIAdapter.ExtendedAutoDetection.AssignMapping.Panel.RemoveTableEntries.Button.Tooltip";
        btnSetTableEntriesToTree.setToolTipText(EDIUIUtil.getLangString(tooltipKey));
        btnSetTableEntriesToTree.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                int[] rows = getPropertyTable().getSelectedRows();
                getPropertyTableModel().deleteRows(rows);
                setPropertiesToMappingRow();
            }
        });
        return btnSetTableEntriesToTree;
    }

    private IBISJButton createSetTreeNodesToTableButton() {
        ImageIcon imageIcon = ImageServer.getInstance().getImageIcon(IconConstants.CONTEXT_MENU_ARROW_EAST);
        IBISJButton btnSetSelectedTreeNodesToTable = IBISComponentFactory.createButton(imageIcon).withName("AddSelectedTreeNodesToTable");
        layoutButton(btnSetSelectedTreeNodesToTable);
        String tooltipKey = "EDIAdapter.ExtendedAutoDetection.AssignMapping.Panel.AppendSelectedTreeNodesToTable.Button.Tooltip";
        btnSetSelectedTreeNodesToTable.setToolTipText(EDIUIUtil.getLangString(tooltipKey));
        btnSetSelectedTreeNodesToTable.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Each selected tree node becomes a table row named by its path without the
                // leading slash, with an empty value. Paths already in the table are skipped, so
                // pressing twice adds no duplicates. Afterwards all rows are written to the
                // mapping row and the rows of the selected nodes are selected.
                List<XmlBaseTreeNode> selectedNodes = ruleTree.getSelectedNodes();
                for (XmlBaseTreeNode selectedNode : selectedNodes) {
                    String path = getPath(selectedNode);
                    if (path.startsWith("/")) {
                        path = path.substring(1);
                    }
                    if (notExistsPropertyTableRow(path)) {
                        addPropertyToTable(new StringProperty(path, ""));
                    }
                }
                setPropertiesToMappingRow();
                selectPropertiesInTable(selectedNodes);
            }

            private void selectPropertiesInTable(List<XmlBaseTreeNode> selectedNodes) {
                // One entry per selected node, in selection order, including nodes whose rows
                // existed before this click.
                int[] rowsToSelect = new int[selectedNodes.size()];
                for (int i = 0; i < selectedNodes.size(); i++) {
                    XmlBaseTreeNode node = selectedNodes.get(i);
                    String path = getPath(node);
                    // rows are stored without the leading slash
                    if (path.startsWith("/")) {
                        path = path.substring(1);
                    }
                    int rowIdx = getPropertyTableRowForPath(path);
                    rowsToSelect[i] = rowIdx;
                }
                getPropertyTable().setSelectedRows(rowsToSelect);
            }

            // Linear search returning the index of the first row whose name equals the path, or -1
            // when none matches.
            private int getPropertyTableRowForPath(String path) {
                List<IBISProperty> rows = getPropertyTableModel().getRows();
                for (int i = 0; i < rows.size(); i++) {
                    IBISProperty row = rows.get(i);
                    if (row.getName().equals(path)) {
                        return i;
                    }
                }
                return -1;
            }

            // Compares names exactly, so "a/b" and "/a/b" would count as different rows; hence
            // both callers strip the slash first.
            private boolean notExistsPropertyTableRow(String path) {
                List<IBISProperty> rows = getPropertyTableModel().getRows();
                for (IBISProperty row : rows) {
                    if (row.getName().equals(path)) {
                        return false;
                    }
                }
                return true;
            }
        });
        return btnSetSelectedTreeNodesToTable;
    }

    /**
     * Builds the path by recursing up the parent chain; the null parent above the root yields "",
     * so each level adds "/" plus its part. Element nodes contribute their "id" attribute instead
     * of their name. For a parent named "p" and a child element with id "x" the result is "/p/x",
     * stored in the table as "p/x".
     */
    private String getPath(XmlBaseTreeNode node) {
        if (node != null) {
            String path = getPath((XmlBaseTreeNode) node.getParent());
            String nodeName = node.getName();
            if (node instanceof XmlElementTreeNode) {
                nodeName = ((XmlElementTreeNode) node).getAttributeValue("id");
            }
            return path + "/" + nodeName;
        } else {
            return "";
        }
    }

    /**
     * Setting minimum, maximum and preferred to the same 36x22 keeps GridBagLayout from stretching
     * or shrinking the arrow buttons.
     */
    private void layoutButton(IBISJButton button) {
        button.setMinimumSize(new Dimension(36, 22));
        button.setMaximumSize(new Dimension(36, 22));
        button.setPreferredSize(new Dimension(36, 22));
    }

    private Component createRuleHeaderTree() {
        // Read-only tree: copy/paste and node movement are off, the append, edit and delete
        // actions are null, and the context menu gets no create entries, so the tree serves only
        // as a source of paths.
        ruleTree = new EDIRuleTree() {
            @Override
            public boolean isCopyPasteEnabled() {
                return false;
            }

            @Override
            public boolean isNodeLevelMovementEnabled() {
                return false;
            }

            @Override
            public boolean isNodeMovementEnabled() {
                return false;
            }

            @Override
            public AppendTreeNodeAction<XmlBaseTreeNode> getAppendNodeAction() {
                return null;
            }

            @Override
            public EditTreeNodeAction<XmlBaseTreeNode> getEditSelectedNodeAction() {
                return null;
            }

            @Override
            public DeleteTreeNodesAction<XmlBaseTreeNode> getDeleteSelectedNodesAction() {
                return null;
            }

            @Override
            protected void appendCreateActionsToContextMenu(ISPopupMenu popupMenu) {
            }
        };
        // Lets the user select several nodes in one go for the add button.
        ruleTree.setMultipleIntervalSelection();
        TreeDecorator decorator = new TreeDecorator(ruleTree) {
            @Override
            public boolean hasToolBarComponents() {
                return true;
            }
        };
        return decorator;
    }

    private Component createSegmentsPropertyTablePanel() {
        TableDecorator decorator = new TableDecorator(getPropertyTable());
        return decorator;
    }

    /**
     * Created lazily on first use, so the decorator, the buttons and the model accessor all share
     * this one instance.
     */
    private PropertyTable getPropertyTable() {
        if (segmentPropertyTable == null) {
            String columnNameKey = "EDIAdapter.ExtendedAutoDetection.AssignMapping.Panel.MappingTable.Column.Name";
            String columnValueKey = "EDIAdapter.ExtendedAutoDetection.AssignMapping.Panel.MappingTable.Column.Value";
            PropertyTableModel tableModel = new PropertyTableModel(EDIUIUtil.getLangString(columnNameKey), EDIUIUtil.getLangString(columnValueKey)) {
                @Override
                public boolean isCellEditable(int row, int column) {
                    // Only the value column is editable; row names are tree paths and change only
                    // through the arrow buttons.
                    return isValueColumn(column);
                }

                @Override
                public void setValueAt(Object value, IBISProperty row, int columnIndex) {
                    // Whitespace-only input is stored as an empty string. Each accepted edit
                    // rewrites the full field list of the mapping row.
                    String text = value.toString();
                    if (StringUtils.isWhitespace(text)) {
                        text = "";
                    }
                    super.setValueAt(text, row, columnIndex);
                    setPropertiesToMappingRow();
                }
            };
            // Copy/paste is off and the append and delete row actions are null, so rows change
            // only through the arrow buttons and showMappingDetails.
            segmentPropertyTable = new PropertyTable(tableModel) {
                @Override
                public boolean isCopyPasteEnabled() {
                    return false;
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
                public String getComponentName() {
                    return "SegmentProperty";
                }
            };
        }
        return segmentPropertyTable;
    }

    private PropertyTableModel getPropertyTableModel() {
        // The cast relies on the base model being the PropertyTableModel created in
        // getPropertyTable.
        return (PropertyTableModel) getPropertyTable().getBaseTableModel();
    }

    private Component createChooseRulePanel() {
        txtRuleName = IBISComponentFactory.createTextField().withName("RuleName");
        txtRuleName.setMandatory(true);
        String hintKey = "EDIAdapter.ExtendedAutoDetection.AssignMapping.Panel.RuleName.Hint";
        txtRuleName.setHint(EDIUIUtil.getLangString(hintKey));
        // Read-only, so the rule name can only come from the browse dialog.
        txtRuleName.setEditable(false);
        BrowsableTextComponent browse = new BrowsableTextComponent(txtRuleName, "...", new AbstractToolsetAction() {
            @Override
            public void perform(ActionEvent event) throws VelnonexException {
                openEDIRuleBrowserDialog();
            }
        });
        return browse;
    }

    private void openEDIRuleBrowserDialog() {
        // Does nothing when no row is bound. In repository mode an empty path shows an error and
        // the dialog is not opened.
        if (mappingRow != null) {
            if (isLoadRuleFromRepository() && StringUtils.isEmpty(getEDIRuleRepositoryPath())) {
                String errorMessage = EDIUIUtil.getLangString("EDIAdapter.ExtendedAutoDetection.AssignMapping.Panel.RuleName.Dialog.Error.RepositoryPathMissing");
                IBISMessage.getInstance().showError(this, errorMessage);
                return;
            }
            SelectServerRuleDialog dialog = getSelectRuleDialog();
            dialog.pack();
            // The size set after pack overrides the packed size, so the dialog always opens at
            // 700x450.
            dialog.setSize(700, 450);
            dialog.setLocationRelativeToOwner();
            dialog.setVisible(true);
            // On confirmation the chosen rule name goes into both the row and the field; on cancel
            // both keep their values.
            if (!dialog.isCanceled()) {
                String ruleName = dialog.getSelectedEDIRuleFile();
                mappingRow.setRuleName(ruleName);
                txtRuleName.setText(ruleName);
            }
        }
    }

    private SelectServerRuleDialog getSelectRuleDialog() {
        // A new dialog is built on each browse, so it always receives the current format.
        return new SelectServerRuleDialog(this, format) {

            @Override
            public String getTitle() {
                return EDIUIUtil.getLangString("EDIAdapter.ExtendedAutoDetection.AssignMapping.Panel.RuleName.Dialog.Title");
            }

            @Override
            protected List<EDIRuleDetails> getEDIRuleListFromServer() throws VelnonexException {
                // The default worker is used unless repository loading is on; then it is replaced
                // by one given the repository path and the recursive-search flag.
                EDIRuleListWorkerThread tw = new EDIRuleListWorkerThread();
                if (RuleAutoDetectionMappingDetailsPanel.this.isLoadRuleFromRepository()) {
                    tw = new EDIRuleListWorkerThread(RuleAutoDetectionMappingDetailsPanel.this.getEDIRuleRepositoryPath(),
                            RuleAutoDetectionMappingDetailsPanel.this.searchRepositoryPathRecursively());
                }
                String workerName = EDIUIUtil.getLangString("EDIAdapter.ExtendedAutoDetection.AssignMapping.Panel.RuleName.Dialog.ProgressInfo");
                WorkerDialog progressDialog = new WorkerDialog(this, tw);
                progressDialog.setWorkerName(workerName+"...");
                progressDialog.setWorkerInfo(null);
                // The progress dialog cannot be cancelled and does not show errors itself. A
                // worker failure is rethrown as VelnonexException to the caller.
                progressDialog.setCancelable(false);
                progressDialog.setDisplayError(false);
                progressDialog.show(this);
                // Checked after show returns so that a worker failure reaches the dialog as an
                // exception instead of an empty list.
                if (tw.exceptionOccured()) {
                    throw (VelnonexException) tw.getException();
                }
                return tw.getEdiRuleList();
            }
        };
    }

    /**
     * Passed to the rule list worker together with the repository path when rules are loaded from
     * the repository.
     */
    protected abstract boolean searchRepositoryPathRecursively();

    /**
     * An empty value while repository loading is on blocks the rule dialog with an error message.
     */
    protected abstract String getEDIRuleRepositoryPath();

    /**
     * Chooses between the default rule list worker and the repository worker, and enables the
     * empty-path check.
     */
    protected abstract boolean isLoadRuleFromRepository();

    /**
     * Sets the format for later rule dialogs and shows the document fully expanded in the tree.
     */
    public void setMappingTreeDocument(EDIFormat format, Document doc) {
        this.format = format;
        ruleTree.setDocument(doc);
        ruleTree.expandAll();
    }

    /**
     * Binds the given row and copies its name, fields and rule name into the components; null
     * clears all three and unbinds, so later edits write nowhere.
     */
    public void showMappingDetails(MappingsSetsRow mappingRow) {
        this.mappingRow = mappingRow;
        if (mappingRow == null) {
            txtMappingName.setText("");
            removeAllPropertiesFromTable();
            txtRuleName.setText("");
        } else {
            txtMappingName.setText(mappingRow.getMappingName());
            setFieldsToTable(mappingRow.getFields());
            txtRuleName.setText(mappingRow.getRuleName());
        }
    }

    /**
     * After the recursive enable or disable, the rule field is set read-only again, so it stays
     * settable only through the dialog.
     */
    protected void enablePanel(boolean enabled) {
        ComponentUtils.setEnableComponent(this, enabled);
        txtRuleName.setEditable(false);
    }

    /**
     * Replaces the whole field list of the row with the table rows in table order, so deletions in
     * the table also remove the fields.
     */
    void setPropertiesToMappingRow() {
        if (mappingRow != null) {
            List<IBISProperty> properties = getPropertyTableModel().getRows();
            mappingRow.setFields(getFields(properties));
        }
    }

    private List<Field> getFields(List<IBISProperty> properties) {
        List<Field> fields = new ArrayList<Field>(properties.size());
        for (Property property : properties) {
            // The cast holds because this class adds only StringProperty rows to the table.
            StringProperty prop = (StringProperty) property;
            Field field = new Field(prop.getName(), prop.getStringValue());
            fields.add(field);
        }
        return fields;
    }

    private void setFieldsToTable(List<Field> fields) {
        // Clears first so rows of the previously shown mapping do not remain next to the new ones.
        removeAllPropertiesFromTable();
        for (Field field : fields) {
            IBISProperty property = new StringProperty(field.getPath(), field.getValue());
            addPropertyToTable(property);
        }
    }

    private int addPropertyToTable(IBISProperty property) {
        PropertyTableModel tableModel = getPropertyTableModel();
        return tableModel.appendRow(property);
    }

    private void removeAllPropertiesFromTable() {
        getPropertyTableModel().deleteAllRows();
    }

    void saveMappingName() {
        // Saves only while a row is bound and the field is editable. Empty text is ignored, so the
        // row keeps its previous name.
        if (mappingRow != null && txtMappingName.isEditable()) {
            String mappingName = txtMappingName.getText();
            if (StringUtils.isNotEmpty(mappingName)) {
                mappingRow.setMappingName(mappingName);
                // Focus is requested back on the name field after each non-empty save, including a
                // save started by focus loss.
                ComponentUtils.requestFocus(txtMappingName);
            }
        }
    }

    /**
     * Lets the enclosing wizard put the cursor into the mapping name field.
     */
    public void focusMappingName() {
        ComponentUtils.requestFocus(txtMappingName);
    }


}
