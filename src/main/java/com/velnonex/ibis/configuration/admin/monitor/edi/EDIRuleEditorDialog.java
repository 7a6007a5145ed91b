/*
 * Provides a dialog for editing an EDI rule tree and publishing it, either under the target
 * panel's current file name through the OK button or under a name picked in a publish dialog
 * through Save As. createInputPane builds a customized RuleEditorPanel and puts a floatable
 * vertical toolbar to its west. Both save paths first validate the target tree. If validation
 * fails, the dialog is brought to the front and stays open. Otherwise the tree XML and its EDI
 * qualifier are published, the name is kept for getSaveFileName, and the dialog closes as not
 * canceled.
 */
package com.velnonex.ibis.configuration.admin.monitor.edi;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.configuration.ruleeditor.EDIRulePublisher;
import com.velnonex.ibis.configuration.ruleeditor.PublishRuleFileDialog;
import com.velnonex.ibis.configuration.ruleeditor.RuleEditorPanel;
import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.ui.ISMenu;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJButton;
import com.velnonex.ibis.configuration.ui.components.IBISJPanel;
import com.velnonex.ibis.configuration.ui.components.IBISJToolBar;
import com.velnonex.ibis.configuration.ui.dialog.AbstractDialog;
import com.velnonex.ibis.configuration.utils.options.EDIRuleEditorDialogOptions;
import com.velnonex.ibis.plugins.edi.ui.utils.EDIUIUtil;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.SwingConstants;

public class EDIRuleEditorDialog extends AbstractDialog {

    /**
     * Assigned only in createInputPane, and every save, validation and focus method reads it, so
     * the input pane must exist before those run.
     */
    private RuleEditorPanel panel;
    /**
     * Holds the name last passed to uploadRuleFile and stays null until a save happens.
     */
    private String ediRuleFileName;

    /**
     * Returns true when the current user may use either of the two adapter plugins, so one of them
     * is enough.
     */
    public static boolean canAdd() {
        return CurrentUser.canUsePlugin("EDI-XML Adapter") || CurrentUser.canUsePlugin("XML-EDI Adapter");
    }

    public EDIRuleEditorDialog(final Component owner) {
        super(owner);
        buildDialog();
        setPersistableDialogBounds(EDIRuleEditorDialogOptions.Bounds);
    }

    @Override
    protected JComponent createInputPane() {
        final IBISJToolBar toolbar =
            IBISComponentFactory.createToolBar(SwingConstants.VERTICAL).withName("EDIRuleEditor");
        toolbar.setFloatable(true);

        // The anonymous subclass returns the toolbar built here and changes the menus: the
        // publish-on-server hook adds a validate item and a separator instead of a publish entry.
        panel = new RuleEditorPanel(SwingConstants.VERTICAL) {

            @Override
            public IBISJToolBar getCurrentToolBar() {
                return toolbar;
            }

            @Override
            public void addPublishOnServerMenuItemToTarget() {
                addValidateMenuItemToTarget();
                addSeparatorToTarget();
            }

            @Override
            public void addTargetTreePanelOptions() {
                // On the target tree the New item is hidden, and a checkbox item for the template
                // tree is appended whose state starts from the panel's showTemplateTree value.
                hideNewMenuItemOnTarget();
                addClearTreeMenuItemToTarget();
                addPublishOnServerMenuItemToTarget();
                addExportSubMenuToTarget();
                addSeparatorToTarget();
                extendViewMenu(targetTreePanel);
                // Add the menu item toggling the template tree
                ckbShowTemplateTree = ISMenu.createCommandMenuItemWithCheckBox(this, "RETreeTmpl");
                ckbShowTemplateTree.setName("MenuItem:RETreeTmpl");
                ckbShowTemplateTree.setState(showTemplateTree);
                targetTreePanel.addPopup(ckbShowTemplateTree);
            }

            @Override
            public void addSourceTreePanelOptions() {
                addSeparatorToSource();
                addClearTreeMenuItemToSource();
            }
        };
        // The panel is initialized before its EDI toolbar, template tree, saved workspace and EDI
        // rule card are set up, and before it is placed in the layout.
        panel.initialize();
        panel.addEDISpecialToolBar(panel, toolbar);
        panel.showRuleTemplateTree(true);
        panel.restoreWorkSpace();
        panel.showEDIRuleCard();
        final IBISJPanel main = new IBISJPanel(new BorderLayout());
        main.add(panel, BorderLayout.CENTER);
        main.add(toolbar, BorderLayout.WEST);
        return main;
    }

    @Override
    protected List<AbstractButton> createLeftSideButtons() {
        final List<AbstractButton> buttons = super.createLeftSideButtons();

        // create saveAs button
        final AbstractToolsetAction saveAsAction = new AbstractToolsetAction(getLangString("RESaveAsFile") + "...") {

            @Override
            public void perform(final ActionEvent event) {
                doSaveAsAction();
            }
        };
        final IBISJButton saveAsButton = IBISComponentFactory.createButton(saveAsAction).withName("SaveAs");

        // Add saveAs button in front of the inherited buttons
        return Stream.concat(Stream.of(saveAsButton), buttons.stream()).toList();
    }

    /**
     * Saves under the name the panel already holds for the target tree, without asking for one.
     */
    @Override
    protected void doOkAction() {
        if (validateDialog()) {
            saveEDIRuleFile(panel.getTargetFileName());
        } else {
            this.toFront();
        }
    }

    private void doSaveAsAction() {
        if (validateDialog()) {
            getNewEdiRuleFileName().ifPresent(this::saveEDIRuleFile);
        } else {
            this.toFront();
        }
    }

    /**
     * Returns empty when the publish dialog is canceled or returns a null or empty name, and in
     * that case Save As saves nothing and the editor stays open.
     */
    private Optional<String> getNewEdiRuleFileName() {
        final PublishRuleFileDialog dialog = new PublishRuleFileDialog(this, true);
        dialog.setRuleDocument(panel.getTargetTree().getXml());
        dialog.setLocationRelativeToOwner();
        dialog.setVisible(true);

        if (dialog.isCanceled()) {
            return Optional.empty();
        }

        final String name = dialog.getRuleFileName();
        return Optional.ofNullable(name).filter(s -> !s.isEmpty());
    }

    /**
     * The rule is uploaded before the dialog is marked not canceled and closed, so the caller sees
     * a successful result only after publishing was called.
     */
    private void saveEDIRuleFile(final String ediRuleFileName) {
        uploadRuleFile(ediRuleFileName);
        setCanceled(false);
        closeDialog();
    }

    private void uploadRuleFile(final String ediRuleFileName) {
        this.ediRuleFileName = ediRuleFileName;
        final EDIRulePublisher publisher = new EDIRulePublisher(getOwner());
        publisher.publishNewEDIRule(panel.getTargetTree().getXml(), panel.getTargetTree().getEDIQualifier(),
            ediRuleFileName);
    }

    public String getSaveFileName() {
        return ediRuleFileName;
    }

    @Override
    protected String getDialogDescription() {
        return EDIUIUtil.getLangString("EDIRuleEditor.Dialog.Description");
    }

    @Override
    protected String getDialogTitle() {
        return EDIUIUtil.getLangString("EDIRuleEditor.Dialog.Title");
    }

    @Override
    protected JComponent getFirstFocusComponent() {
        return panel.getTargetTree();
    }

    @Override
    protected boolean validateDialog() {
        // Only the target tree is validated; the source tree plays no part in whether saving may
        // go ahead.
        return panel.validateRuleTree(panel.getTargetTree());
    }

    @Override
    protected String getOkButtonLabelKey() {
        return "Save";
    }

    @Override
    public String getComponentName() {
        return "EDIRuleEditor";
    }
}
