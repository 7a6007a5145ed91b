/*
 * Final wizard page, showing and saving the template tree. createDocument builds a dom4j tree
 * rooted at "jca", with an InteractionSpec child and a Record child. InteractionSpec holds an
 * element named after the reflection class name property, and Record holds the parsed XML of the
 * "record" property. The tree widget is created once in createCenterPanel and gets a fresh
 * document each time prepareComponents runs. savePanel stores the tree's XML under jca_tree, which
 * JCAExplorerWizard.load() reads.
 */
package com.velnonex.ibis.plugins.jca.ui.wizards.template;

import com.velnonex.ibis.configuration.ui.factories.ScrollPaneFactory;
import com.velnonex.ibis.configuration.ui.wizard.WizardErrors;
import com.velnonex.ibis.configuration.utils.xmltree.XmlTreeModel;
import com.velnonex.ibis.plugins.jca.JCAConnectorClient;
import com.velnonex.ibis.plugins.jca.ui.wizards.template.tree.JCATree;
import com.velnonex.ibis.plugins.reflection.ui.wizards.template.ReflectionTreeExplorerWizardPanel;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.XmlUtil;
import com.velnonex.ibis.utils.property.type.XMLDocumentProperty;

import java.awt.BorderLayout;
import java.io.StringReader;

import javax.swing.JPanel;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class JCASummaryTreeExplorerWizardPanel extends ReflectionTreeExplorerWizardPanel {

    private static final IBISTracer TRACER = IBISTracer.getTracer(JCASummaryTreeExplorerWizardPanel.class);

    public static final String PROPERTY_KEY_JCA_TREE = "jca_tree";

    // Constants ---------------------------------------------------------------

    private static final String NODE_NAME_ROOT = "jca";

    // Attributes --------------------------------------------------------------

    private JCATree tree = null;

    // Constructors ------------------------------------------------------------

    public JCASummaryTreeExplorerWizardPanel(String title) {
        super(title);
    }

    @Override
    protected JPanel createCenterPanel() {
        final JPanel panel = new JPanel(new BorderLayout(5, 5));

        // createDocument ignores its argument and reads the class name and record from the model,
        // so passing "" here has no effect.
        tree = new JCATree(createDocument(""));
        panel.add(ScrollPaneFactory.createScrollPane(tree), BorderLayout.CENTER);

        return panel;
    }

    @Override
    protected Document createDocument(String className) {
        final Element rootElement = DocumentHelper.createElement(NODE_NAME_ROOT);

        final Element iSpecElement = rootElement.addElement("InteractionSpec");

        // With class name "Foo" this yields <InteractionSpec><Foo/></InteractionSpec>, and with no
        // class name the InteractionSpec element stays empty.
        if (StringUtil.isSet(getClassName())) {
            iSpecElement.addElement(getClassName());
        }

        final Element recordElement = rootElement.addElement("Record");

        try {
            // Record XML from the "record" property; on VelnonexException the error is only traced
            // and Record stays empty, so the page still opens.
            final String recordDoc = getModel().getProperty("record", "");
            final Document recordDocument = XmlUtil.getDocument(new StringReader(recordDoc));
            // The parsed record's root element becomes the only child of Record.
            recordElement.add(recordDocument.getRootElement());
        } catch (VelnonexException e) {
            TRACER.error("createDocument()", e);
        }

        return DocumentHelper.createDocument(rootElement);
    }

    private String getClassName() {
        // Reads the class name stored under the reflection key "java.reflection.classname", with
        // "" as the fallback.
        return getModel().getProperty("java.reflection.classname", "");
    }

    @Override
    public String getDescription() {
        return JCAConnectorClient.getLangString("JCATemplateWizardTreePanelDescription");
    }

    @Override
    protected void prepareComponents() {
        ((XmlTreeModel) tree.getModel()).setDocument(createDocument(getClassName()));
        // Expanding every node lets the whole InteractionSpec and Record structure be seen without
        // clicking.
        tree.expandAll();
    }

    @Override
    public void savePanel() {
        // Saves the tree's current document, including any edits made in the widget, under
        // PROPERTY_KEY_JCA_TREE.
        Document doc = tree.getXml();
        getModel().setProperty(new XMLDocumentProperty(PROPERTY_KEY_JCA_TREE, doc));
    }

    @Override
    public WizardErrors validatePanel() {
        return null;
    }

}
