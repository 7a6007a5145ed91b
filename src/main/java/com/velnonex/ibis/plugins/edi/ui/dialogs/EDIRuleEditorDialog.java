/*
 * Hosts a rule editor panel set up for EDI rules, with a floating vertical toolbar on its left and
 * an OK button that publishes the edited rule. createInputPane builds the panel and stores it in
 * the panel field, which doOkAction later reads, so the input pane must exist before OK is
 * pressed. openNonModalDialog sizes the window and shows it without blocking the caller. On OK the
 * target tree is validated and a publish dialog asks for a file name. Only a confirmed, non-empty
 * name leads to publishing and closing; every other path brings the editor back to the front with
 * its edits intact.
 */
package com.velnonex.ibis.plugins.edi.ui.dialogs;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.configuration.ruleeditor.EDIRulePublisher;
import com.velnonex.ibis.configuration.ruleeditor.PublishRuleFileDialog;
import com.velnonex.ibis.configuration.ruleeditor.RuleEditorPanel;
import com.velnonex.ibis.configuration.ui.ISMenu;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJToolBar;
import com.velnonex.ibis.configuration.ui.dialog.AbstractDialog;
import com.velnonex.ibis.configuration.ui.dialog.DialogButtonsPanel;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.plugins.edi.ui.utils.EDIUIUtil;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import org.apache.commons.lang3.StringUtils;

/**
 * dialog wrapper for the EDIRuleEditor
 * 
 */
public class EDIRuleEditorDialog extends AbstractDialog {
    /** reference to the rule editor panel */
    private RuleEditorPanel panel;
    
    /**
     *
     * @return whether the current user may use one of the EDI adapter plugins
     */
    public static boolean canAdd() {
        // is a plugin available?
        return CurrentUser.canUsePlugin("EDI-XML Adapter") ||
        CurrentUser.canUsePlugin("XML-EDI Adapter");
    }
    
    /**
     * opens the rule editor as a non modal dialog
     */
    public void openNonModalDialog() {
        // non modal dialog, sized relative to the workflow panel or the screen
        setModalityType(Dialog.ModalityType.MODELESS);
        // Width falls back to the screen width unless the workflow panel exists and has a positive
        // width; height is chosen the same way but independently, so the two values may come from
        // different sources.
        double width = getToolkit().getScreenSize().getWidth();
        if (BasePanel.getWorkflowPanel() != null
            && BasePanel.getWorkflowPanel().getWidth() > 0) {
            width = BasePanel.getWorkflowPanel().getWidth();
        }
        double height = getToolkit().getScreenSize().getHeight();
        if (BasePanel.getWorkflowPanel() != null
            && BasePanel.getWorkflowPanel().getHeight() > 0) {
            height = BasePanel.getWorkflowPanel().getHeight();
        }
        // set size
        setSize(new Dimension((int) (width * 0.7), (int) (height * 0.7)));
        setLocationRelativeToOwner();
        setVisible(true);
    }
    
    /**
     *
     * @param owner
     */
    public EDIRuleEditorDialog(final Component owner) {
        super(owner);
        buildDialog();
    }
    
    /**
     * creates the dialog's input panel
     */
    @Override
    protected JComponent createInputPane() {
        // The toolbar is created first because the anonymous panel below captures it and returns
        // it from getCurrentToolBar.
        IBISJToolBar tb = IBISComponentFactory.createToolBar(SwingConstants.VERTICAL)
                .withName("EDIRuleEditor");
        tb.setFloatable(true);
        panel = new RuleEditorPanel(1) {
            @Override
            public IBISJToolBar getCurrentToolBar() {
                return tb;
            }
            
            // Instead of a publish-on-server entry, the target menu gets a validate entry and a
            // separator; publishing goes through this dialog's OK button.
            @Override
            public void addPublishOnServerMenuItemToTarget() {
                addValidateMenuItemToTarget();
                addSeparatorToTarget();
            }
            
            // Target tree popup: New is hidden, then come clear, validate (through the override
            // above), the export submenu, view extensions and a template-tree checkbox whose state
            // starts from showTemplateTree.
            @Override
            public void addTargetTreePanelOptions() {
                hideNewMenuItemOnTarget();
                addClearTreeMenuItemToTarget();
                addPublishOnServerMenuItemToTarget();
                addExportSubMenuToTarget();
                addSeparatorToTarget();
                extendViewMenu(targetTreePanel);
                ckbShowTemplateTree = ISMenu.createCommandMenuItemWithCheckBox(this, "RETreeTmpl");
                ckbShowTemplateTree.setName("MenuItem:RETreeTmpl");
                ckbShowTemplateTree.setState(showTemplateTree);
                targetTreePanel.addPopup(ckbShowTemplateTree);
            }
            
            // The source tree popup only gets a separator followed by the clear entry.
            @Override
            public void addSourceTreePanelOptions() {
                addSeparatorToSource();
                addClearTreeMenuItemToSource();
            }
        };
        // The panel is initialized before the EDI toolbar is attached and the template tree is
        // shown, and only then is the saved workspace restored and the EDI rule card displayed.
        panel.initialize();
        panel.addEDISpecialToolBar(panel, tb);
        panel.showRuleTemplateTree(true);
        // restore old desktop
        panel.restoreWorkSpace();
        panel.showEDIRuleCard();
        // the dialog view
        JPanel dialog = new JPanel(new BorderLayout());
        dialog.add(panel, BorderLayout.CENTER);
        dialog.add(tb, BorderLayout.WEST);
        return dialog;
    }
    
    /** validates and publishes the edited rule file */
    @Override
    protected void doOkAction() {
        // This is called before any validation, so it runs even when validation fails and the
        // dialog stays open.
        RuleEditorPanel.disablePublishRuleFolder();
        // validateDialog always returns true here, so the outcome rests on validateRuleTree for
        // the target tree.
        if (validateDialog() && panel.validateRuleTree(panel.getTargetTree())) {
            PublishRuleFileDialog publishDialog = new PublishRuleFileDialog(this, true);
            publishDialog.setRuleDocument(panel.getTargetTree().getXml());
            publishDialog.setLocationRelativeToOwner();
            publishDialog.setVisible(true);
            // StringUtils.isEmpty treats a null name and an empty name alike, so a confirmed
            // dialog without a file name counts as a cancel.
            if (publishDialog.isCanceled() || StringUtils.isEmpty(publishDialog.getRuleFileName())) {
                toFront();
                return;
            }
            // The XML is read from the target tree again here, together with its EDI qualifier and
            // the chosen file name.
            new EDIRulePublisher(getOwner()).publishNewEDIRule(panel.getTargetTree().getXml(),
                panel.getTargetTree().getEDIQualifier(), publishDialog.getRuleFileName());
            // The canceled flag is cleared before closing, so it reads false once the save has
            // gone through.
            setCanceled(false);
            closeDialog();
        } else {
            toFront();
        }
    }
    
    /**
     * return the language-dependent dialog description
     *
     * @return - the dialog description
     */
    @Override
    protected String getDialogDescription() {
        return EDIUIUtil.getLangString("EDIRuleEditor.Dialog.Description");
    }
    
    /**
     * returns the language-dependent dialog title
     *
     * @return the dialog title
     */
    @Override
    protected String getDialogTitle() {
        return EDIUIUtil.getLangString("EDIRuleEditor.Dialog.Title");
    }
    
    /**
     *
     * @return the component to focus is the dialog opens
     */
    @Override
    protected JComponent getFirstFocusComponent() {
        // no component gets the initial focus
        return null;
    }
    
    /**
     * checks if the input values are valid
     *
     * @return if values are valid
     */
    @Override
    protected boolean validateDialog() {
        return true;
    }
    
    /**
     * @return the language key of the OK button label
     * @see com.velnonex.ibis.configuration.ui.dialog.AbstractDialog#getOkButtonLabelKey()
     */
    @Override
    protected String getOkButtonLabelKey() {
        return "Save";
    }
    
    @Override
    protected JComponent createButtonPane() {
        // The left-side buttons from createLeftSideButtons are converted to an array for the
        // DialogButtonsPanel constructor.
        List<AbstractButton> list = createLeftSideButtons();
        return new DialogButtonsPanel(list.toArray(new AbstractButton[list.size()]));
    }
    
    /**
     *
     * @return the component name
     * @see com.velnonex.ibis.configuration.ui.ISComponent#getComponentName()
     */
    @Override
    public String getComponentName() {
        return "EDIRuleEditor";
    }
}
