/*
 * Adds a single EDI rule to the rule management table through a guided flow. A wizard produces the
 * rule document, and rules built from scratch or from an SAP schema file are first opened in an
 * editor dialog. The compact qualifier list is then merged into the rule root, and the generated
 * file name is checked against the server. After the overwrite question and validation, the rule
 * is published, selected in the table, and events are fetched. Subclasses supply the table through
 * getBaseTable; getTable casts it to EDIRuleManagementTable, so it has to be one.
 */
package com.velnonex.ibis.configuration.admin.monitor.edi;

import com.velnonex.ibis.configuration.ruleeditor.EDIRuleDownloader;
import com.velnonex.ibis.configuration.ruleeditor.EDIRuleNameGenerator;
import com.velnonex.ibis.configuration.ruleeditor.EDIRulePublisher;
import com.velnonex.ibis.configuration.ruleeditor.RuleEditorPanel;
import com.velnonex.ibis.configuration.ruleeditor.wizards.newrule.RuleEditorWizard;
import com.velnonex.ibis.configuration.ui.table.BaseTable;
import com.velnonex.ibis.configuration.ui.table.actions.AppendRowsAction;
import com.velnonex.ibis.configuration.ui.util.ResourceManager;
import com.velnonex.ibis.configuration.utils.IBISEventWorkerThread;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.plugins.edi.util.EDIUtils;

import javax.swing.JOptionPane;

import org.dom4j.Document;
import org.dom4j.Element;

abstract class AddEDIRuleAction extends AppendRowsAction {

    /**
     * Texts come from the ediRuleManagement bundle and are read through the getLangString
     * overrides at the end of the class.
     */
    private final ResourceManager bundle = ResourceManager.getInstance(AddEDIRuleAction.class,
            "ediRuleManagement");

    protected AddEDIRuleAction() {
        super();
    }

    @Override
    public void appendTableRow() {
        // step 1: open wizard
        RuleEditorWizard wizard = new RuleEditorWizard(1);
        wizard.showWizard();

        // step 1.1: get document and qualifier data from wizard
        Document ruleDocument = wizard.getDocument();
        Document qualifierList = EDIUtils.getQualifierDocumentFromRule(ruleDocument);

        // A null document ends the action before any editing, naming, server check or upload.
        if (ruleDocument == null) {
            return;
        }

        // step 2: determine whether rule should be edited
        if (isNewRule(wizard) || isRuleFromSAPSchemaFile(wizard)) {
            editCustomRule(ruleDocument, qualifierList);
        }

        // Runs after the optional editing step. It adds nothing when there is no qualifier list or
        // when the root already holds an element with the same qualified name.
        addQualifierToRuleDocument(qualifierList, ruleDocument);

        // step 3: generate file name, construction kind of rulename
        EDIRuleNameGenerator generator = new EDIRuleNameGenerator();
        // The name is derived from the root element after editing and the qualifier merge, and the
        // same name is used for the server check, validation, upload and table selection.
        String ediRuleFileName = generator.createFileName(ruleDocument.getRootElement());

        // step 3.1: check if rule name alreay exists on server, if so, have user decide whether to overwrite or not
        EDIRuleDownloader downloader = new EDIRuleDownloader();
        // Only YES_OPTION continues and uploads under the existing name. Any other answer, also
        // closing the question, stops here.
        if (downloader.ruleExistOnServer(ediRuleFileName)) {
            String questionText = String.format("%s%n%n%s",
                    getLangString("Rule.Exists.On.Server", new Object[]{ediRuleFileName}),
                    getLangString("Rule.Exists.On.Server.Overwrite"));
            int result = IBISMessage.getInstance().showQuestion(wizard, questionText);
            if (result != JOptionPane.YES_OPTION)
                return;
        }

        // step 3: validate
        RuleEditorPanel ruleEditorPanel = new RuleEditorPanel(1);
        // Validation runs after the overwrite question, so a confirmed overwrite can still be
        // stopped here when validation returns false.
        boolean isValid = validateEDIRule(ediRuleFileName, ruleDocument, qualifierList, ruleEditorPanel);
        if (!isValid) {
            return;
        }
        // step 4: upload rule
        EDIRulePublisher publisher = new EDIRulePublisher(wizard);
        publisher.publishNewEDIRule(ruleDocument, qualifierList, ediRuleFileName);

        // The table selects the new rule by the same file name it was published under.
        getTable().selectEDIRule(ediRuleFileName);

        // step 5: force event handling to get modified rule list
        IBISEventWorkerThread.getInstance().getEventsImmediately();
    }

    /** Rule has been created from an SAP schema file. */
    private boolean isRuleFromSAPSchemaFile(RuleEditorWizard wizard) {
        return wizard.getModel().containsProperty("IDOCSchemaFile");
    }

    /**
     * Rule has been created from scratch.
     */
    private boolean isNewRule(RuleEditorWizard wizard) {
        return wizard.getModel().containsProperty("NewRuleRoot");
    }

    private boolean validateEDIRule(String ediRuleFileName, Document ruleDocument,
            Document qualifierList,
            RuleEditorPanel ruleEditorPanel) {
        EDIRuleValidator validator = new EDIRuleValidator(getTable());
        return validator.validate(ruleDocument, ediRuleFileName, qualifierList, ruleEditorPanel);
    }

    /**
     * qualifier has to be a child of the rule root
     */
    private void addQualifierToRuleDocument(Document qualifierList, Document ruleDocument) {
        // Three cases leave the rule unchanged: a missing qualifier list, a conversion that
        // returns null, or a root that already holds an element with the compact qualifier's
        // qualified name. Repeated calls therefore add at most one such element.
        if (qualifierList == null) {
            return;
        }

        Element compactQ = EDIUtils.convertQualifierList2Compact(qualifierList.getRootElement());

        if (compactQ == null) {
            return;
        }
        if (ruleDocument.getRootElement().element(compactQ.getQName()) != null) {
            return;
        }

        ruleDocument.getRootElement().add(compactQ);
    }

    private void editCustomRule(Document doc, Document qualifierList) {
        // The dialog is parented on the rule table and loads the rule as the target document under
        // the generated file name.
        EDIRuleEditorDialog dialog = new EDIRuleEditorDialog(getTable());
        dialog.setLocationRelativeToOwner();
        // Relies on the editor panel being component 0 of the input pane; the cast fails if
        // another component sits there.
        RuleEditorPanel editorPanel = (RuleEditorPanel) dialog.getInputPane().getComponent(0);
        EDIRuleNameGenerator generator = new EDIRuleNameGenerator();
        String fileName = generator.createFileName(doc.getRootElement());

        // The target file name is set and the location URI cleared only when setDocument reports
        // success; the dialog is shown in either case.
        if (editorPanel.setDocument(doc, RuleEditorPanel.TARGET_DOC, fileName, qualifierList, false)) {
            editorPanel.setTargetFileName(fileName);
            editorPanel.getTargetTreePanel().setLocationURI(null);
        }
        dialog.setVisible(true);
    }

    private EDIRuleManagementTable getTable() {
        return (EDIRuleManagementTable) getBaseTable();
    }

    protected abstract BaseTable getBaseTable();

    @Override
    protected String getLangString(String keyString) {
        return bundle.getString(keyString);
    }

    @Override
    protected String getLangString(String keyString, Object[] params) {
        return bundle.getMessage(keyString, params);
    }

}
