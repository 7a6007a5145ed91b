/*
 * Defines a wizard that leads the user through pages for choosing a JCA library, an interaction
 * spec class and a record, and ends on a summary tree. Once the wizard is finished, load() turns
 * that tree into an XML document. The constructor registers five pages under string keys, and the
 * intro page uses those same keys to decide which page follows it. load() reads the tree XML that
 * the summary page's savePanel stored under its property key. It then passes that XML, the current
 * user name and the template model type to the client's getObject, and wraps a non-empty reply as
 * a text/xml document. A client failure is shown to the user in an error dialog and then rethrown.
 */
package com.velnonex.ibis.plugins.jca.ui.wizards.template;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.common.IBISClient;
import com.velnonex.ibis.configuration.ui.wizard.DefaultWizard;
import com.velnonex.ibis.configuration.ui.wizard.WizardMode;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.utils.ImageServer;
import com.velnonex.ibis.configuration.utils.xmltree.DataContainer;
import com.velnonex.ibis.configuration.utils.xmltree.DefaultDataContainer;
import com.velnonex.ibis.configuration.utils.xmltree.XmlPanelLoader;
import com.velnonex.ibis.plugins.jca.JCAConnectorClient;
import com.velnonex.ibis.utils.I_IBISClientInterface;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.io.StringReader;
import java.net.URI;

import javax.swing.Icon;

public class JCAExplorerWizard extends DefaultWizard implements XmlPanelLoader {
    private static final String TITLE = JCAConnectorClient.getLangString("JCATemplateWizardMenuEntry");

    /**
     * These page keys are the ids passed to addPanel below, and
     * JCAExplorerWizardPanel.setNextPanel uses them to route from the intro page.
     */
    public static final String INTRO_PANEL = "JCAExplorerWizardPanel";
    public static final String CHOOSE_JCA_LIB = "JCAChooseLibExplorerWizardPanel";
    public static final String CHOOSE_JCA_INTERACTION_SPEC_CLASS = "JCAChooseInteractionSpecClassExplorerWizardPanel";
    public static final String CHOOSE_RECORD_PANEL = "JCAChooseRecordExplorerWizardPanel";
    public static final String SUMMARY_TREE_PANEL = "JCASummaryTreeExplorerWizardPanel";

    private static final String ICON_MENU = "16x16/colored/jca_16.png";

    /**
     * Object type passed to getObject in load() along with the saved tree XML.
     */
    public static final String OBJECT_TYPE_JCA_TEMPLATE_MODEL = "jca_template_model";

    private static final int WIZARD_WIDTH = 650;
    private static final int WIZARD_HEIGHT = 500;

    public JCAExplorerWizard() {
        // The wizard is opened in NEW mode.
        super(WizardMode.NEW);

        addPanel(INTRO_PANEL, new JCAExplorerWizardPanel(TITLE));
        addPanel(CHOOSE_JCA_LIB, new JCAChooseLibExplorerWizardPanel(TITLE));
        addPanel(CHOOSE_JCA_INTERACTION_SPEC_CLASS, new JCAChooseInteractionSpecClassExplorerWizardPanel(TITLE));
        addPanel(CHOOSE_RECORD_PANEL, new JCAChooseRecordExplorerWizardPanel());
        addPanel(SUMMARY_TREE_PANEL, new JCASummaryTreeExplorerWizardPanel(TITLE));
    }

    /**
     * returns the Title of the Wizard
     */
    @Override
    public String getMenuEntry() {
        return TITLE;
    }

    /**
     * Returns the menu Icon of the object
     */
    @Override
    public Icon getMenuIcon() {
        return ImageServer.getInstance().getImageIcon(ICON_MENU);
    }

    /**
     * just return null here
     */
    @Override
    public URI getLocationURI() {
        // This null is copied into the result container by load() as its location.
        return null;
    }

    @Override
    public boolean isLicenced() {
        // Licensing is decided per user by the plugin name "JCA Connector".
        return CurrentUser.canUsePlugin("JCA Connector");
    }

    @Override
    protected Dimension getWizardSize() {
        return new Dimension(WIZARD_WIDTH, WIZARD_HEIGHT);
    }

    @Override
    protected String getWizardTitle() {
        return TITLE;
    }

    @Override
    public void userInteraction() {
        showWizard();
    }

    @Override
    public void userInteraction(Component parentComponent) {
        // Callers must pass a Frame, because any other Component fails this cast with a
        // ClassCastException.
        showWizard((Frame) parentComponent);
    }

    @Override
    public DataContainer load() throws VelnonexException {
        DefaultDataContainer result = new DefaultDataContainer();

        // An unfinished or cancelled wizard returns an empty container rather than null.
        if (finished()) {
            String treeDoc = getModel().getProperty(JCASummaryTreeExplorerWizardPanel.PROPERTY_KEY_JCA_TREE, "");

            // If the summary page never saved a tree, or saved an empty one, no client call is
            // made and the container stays empty.
            if (StringUtil.isSet(treeDoc)) {
                try {
                    I_IBISClientInterface client = IBISClient.getInstance();
                    String model = client.getObject(CurrentUser.getName(), treeDoc, OBJECT_TYPE_JCA_TEMPLATE_MODEL);

                    // An empty reply from the client leaves the container empty without raising an
                    // error.
                    if (StringUtil.isSet(model)) {
                        result.setDataAsDocument(new StringReader(model));
                        result.setActiveMimeType("text/xml");
                        result.setLocation(getLocationURI());
                        result.setDocumentName(getDocumentName());
                    }
                } catch (VelnonexException e) {
                    // The user sees the formatted error first, and then the caller still gets an
                    // exception, wrapped with the menu title as context.
                    String title = JCAConnectorClient.getLangString("JCAExplorerWizard.Error.GeneratingXml");
                    String message = e.getFormattedMessageForLog();
                    IBISMessage.getInstance().showError(this, title, message);
                    throw new VelnonexException(getMenuEntry(), e);
                }
            }
        }

        return result;
    }

    @Override
    public String getDocumentName() {
        return getMenuEntry();
    }

    @Override
    public String getComponentName() {
        return "JCAExplorer";
    }
}
