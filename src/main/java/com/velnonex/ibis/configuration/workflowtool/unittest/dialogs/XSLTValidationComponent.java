/*
 * A unit-test breakpoint condition row that holds an XSLT script and puts an edit button where the
 * parent would place a conditions combo box. Clicking the button opens an XSLT editor dialog,
 * which is seeded from a repository template when no script is set yet. The edited text is stored
 * only when the dialog is not canceled. Validation runs the parent checks first, then requires a
 * non-empty script that parses as XML. One field holds the script and is shared by the setter, the
 * getter, the dialog and validation.
 */
package com.velnonex.ibis.configuration.workflowtool.unittest.dialogs;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.configuration.repository.GenericRepositoryAccess;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJButton;
import com.velnonex.ibis.configuration.ui.components.IBISJComboBox;
import com.velnonex.ibis.configuration.ui.components.IBISJPanel;
import com.velnonex.ibis.configuration.ui.util.ComponentUtils;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;
import com.velnonex.ibis.configuration.workflowtool.dialogs.XSLTEditorDialog;
import com.velnonex.ibis.configuration.workflowtool.twf.DrawPanelTechnicalWorkflowBase;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.XmlUtil;
import com.velnonex.ibis.utils.workflow.I_Workflow;
import com.velnonex.ibis.utils.workflow.schema.WorkflowSchemas;
import com.velnonex.ibis.utils.workflow.variable.CombinedScopeVariableDefinitions;
import com.velnonex.ibis.utils.workflow.variable.VariableDefinitions;

import java.awt.BorderLayout;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;

public class XSLTValidationComponent extends SchemaValidationComponent {

    private final static IBISTracer TRACER = IBISTracer.getTracer(XSLTValidationComponent.class);

    /**
     * Current script text; the constructor overwrites this default with whatever the caller
     * passes, which may itself be empty.
     */
    private String xsltScript = "";

    private IBISJButton editXSLT;

    public XSLTValidationComponent(DrawPanelTechnicalWorkflowBase aDrawSurface, DrawElement aDrawElement,
            String initialXSLTScript, VariableDefinitions variableDefinitions) {
        super(aDrawSurface, aDrawElement, variableDefinitions);
        // An unset value here is what later makes openXSLTEditorDialog load the template instead
        // of showing an empty editor.
        xsltScript = initialXSLTScript;
    }

    @Override
    protected IBISJComboBox<String> createConditionsComboBox() {
        // This row has no conditions combo box; the XSLT edit button takes its place on the right.
        return null;
    }

    @Override
    protected IBISJPanel createRightToggleButtonPanel() {
        editXSLT = IBISComponentFactory.createButton(BasePanel.getLangString("UnitTests.TestCase.BreakPoint.Dialog.Edit.Button.xsltscript")).withName("EditXSLTSkript");
        // The listener reads xsltScript when it runs, so setXSLTScript calls made after
        // construction are what the dialog shows.
        editXSLT.addActionListener((e) -> openXSLTEditorDialog());

        IBISJPanel panel = new IBISJPanel(new BorderLayout());
        panel.add(editXSLT, BorderLayout.CENTER);
        return panel;
    }

    @Override
    protected void addRightToggleButtonPanel() {
        // Relies on createRightToggleButtonPanel having run first, since that is where editXSLT is
        // created; otherwise a null button would be added.
        addFixed(editXSLT);
        addSeparator(5);
    }

    public String getXSLTScript() {
        return xsltScript;
    }

    private void openXSLTEditorDialog() {
        // Collects the workflow, its schemas, local mode and the variables visible from this
        // element, all of which feed the variable table set up below.
        I_Workflow workflow = getDrawSurface().getCurrentWorkflowTreeNode().getWorkflow();
        boolean workflowIsLocal = getDrawSurface().localMode();
        WorkflowSchemas schemas = workflow.getSchemas();
        VariableDefinitions variables = new CombinedScopeVariableDefinitions(workflow, getDrawSurface(), getDrawElement());
        // Passed to hideDataStreamPanel, so with false the source panel's data stream part is not
        // hidden.
        boolean showOnlyVariables = false;

        // The template is loaded only when no script exists, so an edited script is never replaced
        // by it.
        if (StringUtil.isNotSet(xsltScript)) {
            // Template XSLTScript
            InputStream is;
            try {
                String repositoryFilePath = "/Global/System/Utilities/AssertionFunctionsTemplate.xsl";
                is = GenericRepositoryAccess.getInstance(CurrentUser.getName()).getInputStream(repositoryFilePath, null);
                // The template is parsed and serialized again, so the editor receives normalized
                // XML text rather than the raw file bytes.
                xsltScript = XmlUtil.serialize(XmlUtil.getDocument(is));
            } catch (IOException | VelnonexException e) {
                // A failed load is only logged; xsltScript stays unset and the editor falls back
                // to the neuforce branch below.
                TRACER.error("openXSLTEditorDialog()", e);
            }
        }


        XSLTEditorDialog dialog = new XSLTEditorDialog(this, "com.saxonica.config.EnterpriseTransformerFactory");

        // Example: a row with no script whose template loads fine takes this branch and shows the
        // template text.
        if (StringUtil.isSet(xsltScript)) {
            dialog.getMapperPanel().getScriptPanel().setText(xsltScript);
        } else {
            dialog.getMapperPanel().getScriptPanel().neuforce();
        }
        dialog.getMapperPanel().getSourcePanel().hideDataStreamPanel(showOnlyVariables);
        // Gives the dialog's variable table the combined-scope variables, the workflow, its
        // schemas and local mode.
        dialog.getMapperPanel().getSourcePanel().getVariableInstanceTable().initialize(variables, workflow, workflowIsLocal, schemas, null, true);

        dialog.pack();
        dialog.pack();

        dialog.setLocationRelativeToOwner();
        dialog.saveAndShowFrame();

        // On cancel the field keeps its value, which can be template text loaded above even though
        // the user never accepted it.
        if (!dialog.isCanceled()) {
            xsltScript = dialog.getXSLString();
        }
    }

    public void setXSLTScript(String xsltScript) {
        this.xsltScript = xsltScript;
    }

    @Override
    public boolean validateComponent() {
        // Parent checks come first, so a row failing them never reaches the script checks.
        if (!super.validateComponent()) {
            return false;
        } else if (StringUtil.isNotSet(getXSLTScript())) {
            IBISMessage.getInstance().showError(this, BasePanel.getLangString("UnitTests.TestCase.BreakPoint.Dialog.Edit.Error.XsltScriptNotSet"));
            ComponentUtils.requestFocus(editXSLT);
            return false;
        } else {
            try {
                // Parsing only checks that the script is well-formed XML; the resulting document
                // is discarded.
                XmlUtil.getDocument(new StringReader(getXSLTScript()));
            } catch (VelnonexException ex) {
                TRACER.error("validateComponent()", ex);
                // The parser's message is shown with the error, and focus moves to the edit button
                // so the user can fix the script.
                IBISMessage.getInstance().showError(this, BasePanel.getLangString("UnitTests.TestCase.BreakPoint.Dialog.Edit.Error.XsltScriptNotValid"),
                        ex.getMessage());
                ComponentUtils.requestFocus(editXSLT);
                return false;
            }
        }
        return true;
    }

    @Override
    public String getComponentName() {
        return "XSLTValidation";
    }
}
