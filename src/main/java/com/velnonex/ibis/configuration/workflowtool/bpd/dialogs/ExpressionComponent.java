/*
 * Provides a dialog group panel for editing a BPMN expression: an optional documentation text area
 * and a checkbox-guarded formal expression section with a fixed language field and an XPath body
 * editor. setExpression copies an expression's documentation, formal flag, language, body and
 * namespaces into the widgets, and getExpression builds a fresh BPMNExpression back from them with
 * trimmed text. The body text area is wrapped in an XPathField, which also holds the XPath
 * namespaces. Ticking the formal expression checkbox is the only thing that makes the body
 * editable.
 */
package com.velnonex.ibis.configuration.workflowtool.bpd.dialogs;

import com.velnonex.ibis.configuration.ui.XPathField;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJTextArea;
import com.velnonex.ibis.configuration.ui.components.IBISJTextField;
import com.velnonex.ibis.configuration.ui.dialog.CheckBoxedGroupPanel;
import com.velnonex.ibis.configuration.ui.dialog.DialogGroupPanel;
import com.velnonex.ibis.configuration.ui.factories.ScrollPaneFactory;
import com.velnonex.ibis.configuration.workflowtool.bpd.model.common.BPMNExpression;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.border.TitledBorder;
import javax.swing.text.JTextComponent;

public class ExpressionComponent extends DialogGroupPanel {

    private static final long serialVersionUID = 1L;

    private JComponent documentation;
    protected CheckBoxedGroupPanel formalExpressionPanel;
    protected JComponent language;
    protected IBISJTextArea body;

    /**
     * Wraps the body text area, so text set on body shows here and namespaces live here rather
     * than in the expression text.
     */
    protected XPathField bodyComponent;

    public ExpressionComponent(String title) {
        super(title, true);
        initComponent(title);
    }

    private void initComponent(String title) {
        setBorder(new TitledBorder(title));
        documentation = createDocumentationComponent("Documentation");
        language = createLanguageComponent("Language");
        body = IBISComponentFactory.createTextArea("").withName("XMLModule");
        bodyComponent = createBodyComponent(body);
        // The size is taken from this panel before any rows are added to it.
        bodyComponent.setPreferredSize(getPreferredSize());

        formalExpressionPanel = createFormalExpressionPanel("FormalExpression");
        formalExpressionPanel.addAsRow("BPD.Expression.Language", language);
        formalExpressionPanel.addAsRow("BPD.Expression.Body", bodyComponent);

        // Subclasses may return null from createDocumentationComponent; the documentation row is
        // then left out and the documentation getter and setter fall back to no-ops.
        if (documentation != null) {
            addAsRow("BPD.Expression.Documentation", ScrollPaneFactory.createScrollPane(documentation));
        }
        addAsRow(formalExpressionPanel);
    }

    private CheckBoxedGroupPanel createFormalExpressionPanel(String panelName) {
        final CheckBoxedGroupPanel panel = new CheckBoxedGroupPanel(
                getLangString("BPD.Expression.FormalExpression"),
                true) {

            @Override
            public String getComponentName() {
                return panelName;
            }

            @Override
            public void setContentEnabledOrDisabled() {
                // Only the body follows the checkbox; the language field stays read-only in both
                // states.
                setFormalExpressionPanelEnabled(isSelected());
            }
        };
        panel.addItemListener(new ItemListener() {

            @Override
            public void itemStateChanged(ItemEvent e) {
                // Without this listener, toggling the checkbox would not change the body's
                // editability until something else called setContentEnabledOrDisabled.
                panel.setContentEnabledOrDisabled();
            }
        });
        return panel;
    }

    protected void setFormalExpressionPanelEnabled(boolean isSelected) {
        bodyComponent.setEditable(isSelected);
    }

    protected XPathField createBodyComponent(JTextComponent txtBody) {

        XPathField txtBodyComponent = BPDXPathUtil.createXPathFieldForModuleSpecificPane(txtBody);

        // The body starts read-only and becomes editable only through
        // setFormalExpressionPanelEnabled when the checkbox is ticked.
        txtBodyComponent.setEditable(false);
        return txtBodyComponent;
    }

    protected JComponent createDocumentationComponent(String componentName) {
        IBISJTextArea txtDocumentation = IBISComponentFactory.createTabTextArea(3).withName(componentName);
        txtDocumentation.setText("");
        return txtDocumentation;
    }

    protected JComponent createLanguageComponent(String componentName) {
        // The field is created holding "XPath" and kept read-only, so its text changes only
        // through setLanguage.
        IBISJTextField languageComp = IBISComponentFactory.createTextField("XPath").withName(componentName);
        languageComp.setEditable(false);
        return languageComp;
    }

    public void setXPathNamespaces(Map<String, String> namespaces) {
        bodyComponent.setXPathNamespaces(namespaces);
    }

    public Map<String, String> getXPathNamespaces () {
        return bodyComponent.getXPathNamespaces();
    }

    /**
     * A null expression leaves every field as it was rather than clearing it.
     */
    public void setExpression(BPMNExpression expression) {

        if (expression != null) {
            setDocumentation(expression.getDocumentation());
            formalExpressionPanel.setSelected(expression.isFormalExpression());
            setLanguage(expression.getLanguage());
            body.setText(expression.getBody());
            setXPathNamespaces(expression.getNamespaces());
        }
    }

    public void setDocumentation(String documentationText) {
        if (documentation instanceof IBISJTextArea) {
            ((IBISJTextArea) documentation).setText(documentationText);
            ((IBISJTextArea) documentation).setCaretPosition(0);
        }
    }

    public String getDocumentation() {
        // Any other component type yields an empty string, so getExpression never gets null
        // documentation.
        if (documentation instanceof IBISJTextArea) {
            return ((IBISJTextArea) documentation).getText().trim();
        }
        return "";
    }

    public void setLanguage(String languageText) {
        if (language instanceof IBISJTextField) {
            ((IBISJTextField) language).setText(languageText);
        }
    }

    public String getLanguage() {
        if (language instanceof IBISJTextField) {
            return ((IBISJTextField) language).getText().trim();
        }
        return "";
    }

    /**
     * Returns a new object on every call, so callers never share state with an expression
     * previously passed to setExpression.
     */
    public BPMNExpression getExpression() {
        BPMNExpression expression = new BPMNExpression();
        expression.setDocumentation(getDocumentation());
        expression.setFormalExpression(formalExpressionPanel.isSelected());
        expression.setLanguage(getLanguage());
        expression.setBody(body.getText().trim());
        expression.setNamespaces(getXPathNamespaces());
        return expression;
    }

    @Override
    public String getComponentName() {
        return "Expression";
    }
}
