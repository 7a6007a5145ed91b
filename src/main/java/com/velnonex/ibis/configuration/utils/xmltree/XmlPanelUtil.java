/*
 * Offers static helpers that create loaders and register them with an XmlPanel. The group methods
 * first call addSeparatorToLoaderMenu, which adds a separator only when the menu already has
 * items, and then register their loaders in a fixed call order. addXmlDiffLoader registers,
 * through addDiffLoader, an anonymous loader that reads another panel's document each time load
 * runs.
 */
package com.velnonex.ibis.configuration.utils.xmltree;

import com.velnonex.ibis.configuration.repository.browser.RepositoryFileLoader;
import com.velnonex.ibis.configuration.ruleeditor.wizards.explorer.RuleFileExplorer;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.ImageServer;
import com.velnonex.ibis.configuration.utils.clipboard.TestResultsClipboardFileLoader;
import com.velnonex.ibis.configuration.utils.db.template.DBTemplateWizard;
import com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.ResourceDiagramLoader;
import com.velnonex.ibis.configuration.xslt.URLLoader;
import com.velnonex.ibis.plugins.jca.ui.wizards.template.JCAExplorerWizard;
import com.velnonex.ibis.plugins.reflection.ui.wizards.template.ReflectionExplorerWizard;
import com.velnonex.ibis.plugins.sap.explorer.SAPExplorer;
import com.velnonex.ibis.plugins.webservice.explorer.WebServicesExplorer;
import com.velnonex.ibis.utils.property.type.StringProperty;

import java.awt.Component;
import java.net.URI;

import javax.swing.Icon;

public final class XmlPanelUtil
{

    /**
     * Registers six loaders in this call order: database, Java reflection, JCA, rule file, SAP and
     * web service.
     */
    public static void addSpecialLoaders(XmlPanel xmlPanel)
    {
        addSeparatorToLoaderMenu(xmlPanel);
        addDatabaseConnectorLoader(xmlPanel);
        addJavaReflectionConnectorLoader(xmlPanel);
        addJCAConnectorLoader(xmlPanel);
        addRuleAdapterLoader(xmlPanel);
        addSAPConnectorLoader(xmlPanel);
        addWebServiceExplorerLoader(xmlPanel);
    }

    // --- Seperator ------------------------------------------------------------

    public static void addSeparatorToLoaderMenu(XmlPanel xmlPanel)
    {
        // Stops an empty menu from starting with a separator, so calling the group methods on a
        // new panel adds none.
        if (xmlPanel.getLoaderMenu().getItemCount() > 0)
        {
            xmlPanel.getLoaderMenu().addSeparator();
        }
    }

    // --- ResourceDiagramAndURLLoaders -----------------------------------------

    public static void addResourceDiagramAndURLLoaders(XmlPanel xmlPanel)
    {
        // Registers the resource diagram loader before the URL loader.
        addSeparatorToLoaderMenu(xmlPanel);
        addResourceDiagramLoader(xmlPanel);
        addURLLoader(xmlPanel);
    }

    public static void addURLLoader(XmlPanel xmlPanel)
    {
        // The URL loader is given the target panel, as is the database wizard below; the other
        // loaders are built without it.
        xmlPanel.addLoader(new URLLoader(xmlPanel));
    }

    public static void addResourceDiagramLoader(XmlPanel xmlPanel)
    {
        xmlPanel.addLoader(new ResourceDiagramLoader());
    }

    // --- Specials -------------------------------------------------------------

    public static void addWebServiceExplorerLoader(XmlPanel xmlPanel)
    {
        xmlPanel.addLoader(new WebServicesExplorer());
    }

    public static void addSAPConnectorLoader(XmlPanel xmlPanel)
    {
        xmlPanel.addLoader(new SAPExplorer());
    }

    public static void addRuleAdapterLoader(XmlPanel xmlPanel)
    {
        xmlPanel.addLoader(new RuleFileExplorer());
    }

    public static void addJCAConnectorLoader(XmlPanel xmlPanel)
    {
        xmlPanel.addLoader(new JCAExplorerWizard());
    }

    public static void addJavaReflectionConnectorLoader(XmlPanel xmlPanel)
    {
        xmlPanel.addLoader(new ReflectionExplorerWizard());
    }

    public static void addDatabaseConnectorLoader(XmlPanel xmlPanel)
    {
        xmlPanel.addLoader(new DBTemplateWizard(xmlPanel));
    }

    // --- Helper ---------------------------------------------------------------

    public static void addRepositoryLoader(XmlPanel xmlPanel)
    {
        xmlPanel.addLoader(new RepositoryFileLoader());
    }

    /**
     * Passes the StringProperty to RepositoryFileLoader instead of using the no-argument
     * constructor.
     */
    public static void addRepositoryLoader(XmlPanel xmlPanel, StringProperty selectedNodePersistProperty)
    {
        xmlPanel.addLoader(new RepositoryFileLoader(selectedNodePersistProperty));
    }

    public static void addClipboardLoader(XmlPanel xmlPanel)
    {
        xmlPanel.addLoader(new TestResultsClipboardFileLoader());
    }

    public static void addClipboardLoader(XmlPanel xmlPanel, String mimeType)
    {
        // Passes the given MIME type to the clipboard loader.
        xmlPanel.addLoader(new TestResultsClipboardFileLoader(mimeType));
    }

    // --- XmlDiff -----------------------------------------------------------

    /**
     * Adds a diff loader that loads the document of the given other
     * xmlPanel (=diff base)
     *
     * @param xmlPanel
     * @param otherXmlPanelToCompareWith
     */
    public static void addXmlDiffLoader(XmlPanel xmlPanel, XmlPanel otherXmlPanelToCompareWith)
    {
        // Uses the language string for the "XMLTargetWindow" key and a 14x14 icon as the menu
        // entry.
        addXmlDiffLoader(xmlPanel, otherXmlPanelToCompareWith, BasePanel.getLangString("XMLTargetWindow"), ImageServer.getInstance().getImageIcon("14x14/colored/context-menu_rightend_14.png"));
    }

    /**
     * Adds a diff loader that loads the document of the given other
     * xmlPanel (=diff base)
     *
     * @param xmlPanel
     * @param otherXmlPanelToCompareWith
     * @param menuEntryName
     * @param menuEntryIcon
     */
    public static void addXmlDiffLoader(XmlPanel xmlPanel, final XmlPanel otherXmlPanelToCompareWith, final String menuEntryName, final Icon menuEntryIcon)
    {
        // Goes to addDiffLoader rather than addLoader, so it serves as the diff base rather than a
        // user loader.
        xmlPanel.addDiffLoader(new XmlPanelLoader()
        {

            // Returns the panel captured when the loader was created; it never changes later.
            private XmlPanel getOther()
            {
                return otherXmlPanelToCompareWith;
            }

            public String getMenuEntry()
            {
                return menuEntryName;
            }

            public Icon getMenuIcon()
            {
                return menuEntryIcon;
            }

            public void userInteraction()
            {
                //Not needed - this is not a user-loader
            }

            public void userInteraction(Component comp)
            {
                //Not needed - this is not a user-loader
            }

            // Reads the other panel's document and MIME type at call time, so edits made after
            // registration are included. With no other panel the container is returned empty.
            public DataContainer load()
            {
                DefaultDataContainer result = new DefaultDataContainer();
                if (getOther() != null)
                {
                    result.setDataAsDocument(getOther().getDocument());
                    result.setActiveMimeType(getOther().getDataMimeType());

                    result.setLocation(getLocationURI());
                    result.setDocumentName(getDocumentName());
                }

                return result;
            }

            public boolean isLicenced()
            {
                // True exactly when load has a panel to copy from.
                return getOther() != null;
            }

            public URI getLocationURI()
            {
                // Dereferences the other panel directly; load calls this and getDocumentName only
                // inside its null check.
                return getOther().getLocationURI();
            }

            public String getDocumentName()
            {
                return getOther().getDocumentName();
            }
        });
    }
}
