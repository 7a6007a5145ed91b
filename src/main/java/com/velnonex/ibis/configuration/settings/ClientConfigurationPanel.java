/*
 * Settings screen that pairs a tree of configuration categories with a property sheet. Selecting a
 * node loads that node's properties from the tree model into the sheet, through viewerRegistry for
 * information nodes and editorRegistry for the rest. Edits stay in the property objects until
 * storeChanges walks all nodes, writes each changed property into the WorkSpace, saves it, and
 * then reapplies the settings that act at runtime: the auto-save timer and the event subscription
 * retry interval. The tree's selection callback writes into propertySheetPanel, so a node may be
 * selected only after both components exist.
 */
package com.velnonex.ibis.configuration.settings;

import com.velnonex.ibis.configuration.settings.actions.ResetDefaultsAction;
import com.velnonex.ibis.configuration.ui.ISPopupMenu;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJPanel;
import com.velnonex.ibis.configuration.ui.tree.TreeDecorator;
import com.velnonex.ibis.configuration.ui.tree.TreeUIUtil;
import com.velnonex.ibis.configuration.ui.util.ResourceManager;
import com.velnonex.ibis.configuration.utils.IBISEventWorkerThread;
import com.velnonex.ibis.configuration.utils.WorkSpace;
import com.velnonex.ibis.configuration.utils.options.SystemUserOptions;
import com.velnonex.ibis.configuration.utils.property.I18nPropertyNameRenderer;
import com.velnonex.ibis.configuration.utils.property.IBISPropertySheetPanel;
import com.velnonex.ibis.configuration.utils.property.IBISPropertySheetTable;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.property.type.IBISProperty;
import com.l2fprod.common.propertysheet.PropertyEditorRegistry;

import java.awt.BorderLayout;
import java.awt.Component;
import java.util.Enumeration;

import javax.swing.JPopupMenu;
import javax.swing.JSplitPane;
import javax.swing.tree.TreeNode;

public class ClientConfigurationPanel extends IBISJPanel {
    private static final IBISTracer TRACER = IBISTracer.getTracer(ClientConfigurationPanel.class);

    private ClientConfigurationTree clientConfigurationTree;
    private IBISPropertySheetPanel propertySheetPanel;

    private final transient ResourceManager bundle = ResourceManager.getInstance(ClientConfigurationPanel.class, "bundle");
    private final transient PropertyEditorRegistry viewerRegistry = new SettingsPropertyViewerFactory();
    private final transient PropertyEditorRegistry editorRegistry = new SettingsPropertyEditorFactory();

    public ClientConfigurationPanel( ) {
        super(new BorderLayout(5, 5));
        initializePanel();
    }

    private void initializePanel() {
        // Arguments are evaluated left to right, so the tree is built before propertySheetPanel is
        // assigned; nothing may select a node until the selection below.
        JSplitPane mainSplitPane = (JSplitPane) IBISComponentFactory.createHorizontalSplitPane(createConfigurationTree(), createPropertySheetPanel()).withName("Split");
        add(mainSplitPane, BorderLayout.CENTER);

        // Selecting the root's first child on open fills the sheet at once, through the same
        // callback a user click triggers.
        TreeUIUtil.selectAndScrollTo(clientConfigurationTree, (ClientConfigurationTreeNode) clientConfigurationTree.getRootNode().getFirstChild());
    }

    private Component createConfigurationTree() {
        // Anonymous subclass hooks the selection; a null selection loads an empty array, so the
        // previous node's rows do not stay visible.
        clientConfigurationTree = new ClientConfigurationTree() {
            @Override
            public void showDetailsForSelectedNode(ClientConfigurationTreeNode selectedNode) {
                if (selectedNode == null) {
                    propertySheetPanel.setProperties(new IBISProperty[0]);
                    refreshPropertyPanel();
                    return;
                }

                // The same sheet shows either kind of node; only the registry passed below decides
                // how the rows are rendered and edited.
                IBISProperty[] properties = ClientConfigurationPanel.this.getTreeModel().getProperties(selectedNode);
                if (selectedNode.isInformationNode()) {
                    showPropertyDetails(properties, viewerRegistry);
                } else {
                    showPropertyDetails(properties, editorRegistry);
                }
                refreshPropertyPanel();
            }
        };
        // The decorator, not the bare tree, goes into the split pane; the field keeps the bare
        // tree for selection and model access.
        return new TreeDecorator(clientConfigurationTree);
    }

    private void showPropertyDetails(IBISProperty[] properties, PropertyEditorRegistry registry) {
        // The factory is swapped before setProperties, so the new rows are built with the registry
        // chosen for this node.
        propertySheetPanel.getTable().setEditorFactory(registry);
        propertySheetPanel.setMode(0);
        propertySheetPanel.setProperties(properties);
    }

    private Component createPropertySheetPanel() {
        propertySheetPanel = new PropertySheetPanel();
        propertySheetPanel.setSortingCategories(false);
        propertySheetPanel.setSortingProperties(false);
        propertySheetPanel.setToolBarVisible(false);
        propertySheetPanel.setDescriptionVisible(true);
        configurePropertySheetTable(propertySheetPanel.getTable());
        // A property change only repaints the sheet; nothing reaches the WorkSpace until
        // storeChanges.
        propertySheetPanel.addPropertySheetChangeListener(event -> {
            if (event.getSource() instanceof IBISProperty) {
                refreshPropertyPanel();
            }
        });
        return propertySheetPanel;
    }

    private void configurePropertySheetTable(IBISPropertySheetTable table) {
        table.setPropertyNameRenderer(new I18nPropertyNameRenderer() {
            @Override
            protected String translateText(String text) {
                // When the bundle has no entry, the raw key is shown instead of a missing label.
                String value = bundle.getString(text);
                if (value == null) {
                    return text;
                }
                return value;
            }
        });
        table.setHeaderEnabled(true);
        table.getTableHeader().getColumnModel().getColumn(0).setHeaderValue(getLangString("ConfigurationColumnName"));
        table.getTableHeader().getColumnModel().getColumn(1).setHeaderValue(getLangString("ConfigurationColumnValue"));
    }

    private void refreshPropertyPanel() {
        propertySheetPanel.validate();
        propertySheetPanel.invalidate();
        propertySheetPanel.repaint();
    }

    /**
     * Visits every node breadth-first, the root included; information nodes are skipped in
     * storeProperties. Both save calls come after all setProperty calls, and the timer and
     * subscription are refreshed last, so they read the values just stored.
     */
    public void storeChanges() {
        ClientConfigurationTreeNode rootNode = clientConfigurationTree.getRootNode();
        Enumeration<TreeNode> enumeration = rootNode.breadthFirstEnumeration();
        while (enumeration.hasMoreElements()) {
            ClientConfigurationTreeNode node = (ClientConfigurationTreeNode) enumeration.nextElement();
            storeProperties(node);
        }
        WorkSpace.saveRootProperties();
        WorkSpace.saveProperties();

        AutoSaveLocalArtifacts.getInstance().triggerOrDisableAutoSave();

        // Subscribes again to WorkflowEvent, using the retry interval from the settings just
        // saved.
        IBISEventWorkerThread.getInstance().subscribe(null, "WorkflowEvent", WorkSpace.getIntegerProperty(SystemUserOptions.EventRetryInterval));
    }

    private void storeProperties(ClientConfigurationTreeNode node) {
        if (node.isInformationNode()) {
            return;
        }
        IBISProperty[] properties = getTreeModel().getProperties(node);
        for (IBISProperty property : properties) {
            storeProperty(property);
        }
    }

    private void storeProperty(IBISProperty property) {
        if (isPropertyUnchanged(property)) {
            return;
        }
        // Only the exact string "0" is filtered: the previous interval stays, because a zero
        // period would make the auto-save timer fail to schedule.
        if (property.getName().equals("ArtifactsAutoSaveInterval") && property.getStringValue().equals("0")) {
            return;
        }
        // The original is looked up only for the debug message, so the extra lookup is skipped
        // when debug logging is off.
        if (TRACER.isDebugEnabled()) {
            IBISProperty original = WorkSpace.getProperty(property);
            TRACER.debugf("Save property %s with value %s (original value: %s)", property.getName(), property.getStringValue(),
                original.getStringValue());
        }
        WorkSpace.setProperty(property);
    }

    private boolean isPropertyUnchanged(IBISProperty property) {
        // Looked up by name: a lookup with the edited property itself would store a copy of it in
        // the workspace when it does not hold the setting yet, past the interval check.
        String original = WorkSpace.getProperty(property.getName());
        // Compares string forms; if original is null, equals yields false and the property counts
        // as changed.
        return property.getStringValue().equals(original);
    }

    @Override
    public String getComponentName() {
        return "ClientConfiguration";
    }

    private ClientConfigurationTreeModel getTreeModel() {
        return (ClientConfigurationTreeModel) clientConfigurationTree.getTreeModel();
    }

    /**
     * Inner class, so the popup can reach the tree selection and the translation bundle of the
     * enclosing panel.
     */
    private class PropertySheetPanel extends IBISPropertySheetPanel {
        @Override
        protected JPopupMenu getPopupMenu() {
            // Read each time the menu opens, so the reset action targets the node and table row
            // selected at that moment.
            ClientConfigurationTreeNode selectedTreeNode = clientConfigurationTree.getSelectedNode();

            ISPopupMenu popup = new ISPopupMenu();
            popup.addOrNotActionMenuItem(
                new ResetDefaultsAction(getLangString("ResetToDefaultValue.Action.Name"), getTreeModel(), selectedTreeNode, getTable().getSelectedProperty()));
            return popup;
        }

        @Override
        protected String translateText(String value) {
            // Same fallback as the name renderer: a missing bundle entry shows the raw key.
            String text = bundle.getString(value);
            if (text == null) {
                return value;
            }
            return text;
        }
    }

    private String getLangString(String i18nKey) {
        return bundle.getString(i18nKey);
    }
}
