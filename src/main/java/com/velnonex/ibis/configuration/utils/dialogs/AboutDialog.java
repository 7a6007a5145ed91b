/*
 * Builds a four-tab About dialog (general, license, third-party and workbench information) whose
 * panels start empty and are filled later. The constructor creates the shared "aboutDialog"
 * resource bundle and hands it to every panel. It then builds the dialog, whose input pane wraps
 * those panels in a tabbed pane. Callers push data in through prepareComponents and
 * setThirdPartyInformation, which only forward to the panels' setContent methods. The two calls
 * are independent, so third-party data can arrive separately from the server and license data.
 */
package com.velnonex.ibis.configuration.utils.dialogs;

import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJTabbedPane;
import com.velnonex.ibis.configuration.ui.dialog.AbstractInfoDialog;
import com.velnonex.ibis.configuration.ui.util.ResourceManager;
import com.velnonex.ibis.licensing.License;
import com.velnonex.ibis.utils.property.type.IBISProperty;
import com.velnonex.ibis.utils.sbom.SBOMLibrary;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

/**
 * AboutDialog.java
 *
 * Handles the GUI for the "About" Dialog.
 */
public class AboutDialog extends AbstractInfoDialog {

    // =========================================================================
    // members
    // =========================================================================

    private final transient ResourceManager bundle;
    /**
     * The four panels are created once in the constructor and reused as tabs, so each later
     * setContent call changes what the open dialog shows.
     */
    private final AboutGeneralInformationPanel generalInformationPanel;
    private final AboutLicenseInformationPanel licenseInformationPanel;
    private final AboutThirdPartyInformationPanel thirdPartyInformationPanel;
    private final AboutWorkbenchInformationPanel workbenchInformationPanel;

    /**
     * Initialize the dialog and prepare all necessary components
     *
     * @param parent the parent component
     */
    public AboutDialog(Component parent) {
        super(parent);
        // The bundle has to exist before the panels are created, because each panel receives it
        // for its own text lookups.
        bundle = ResourceManager.getInstance(AboutDialog.class, "aboutDialog");
        generalInformationPanel = new AboutGeneralInformationPanel(bundle);
        licenseInformationPanel = new AboutLicenseInformationPanel(bundle);
        thirdPartyInformationPanel = new AboutThirdPartyInformationPanel(bundle);
        workbenchInformationPanel = new AboutWorkbenchInformationPanel(bundle);

        // Runs only after all four panel fields are assigned, since createTabbedPane places those
        // panels into the tabs.
        buildDialog();
        // The title is set after the dialog is built and is read from this dialog's bundle through
        // getLangString.
        setTitle(getDialogTitle());
        setSize(new Dimension(640, 480));
        setLocationRelativeToOwner();
    }

    /**
     * The single confirming button is labelled by the key "Close" and, below, reuses the cancel
     * icon, so it reads as a close button.
     */
    @Override
    protected String getOkButtonLabelKey() {
        return "Close";
    }

    @Override
    protected String getOkButtonImageIconName() {
        return getCancelButtonImageIconName();
    }

    @Override
    protected JComponent createInputPane() {
        final JPanel panel = new JPanel(new BorderLayout());
        panel.add(createTabbedPane(), BorderLayout.CENTER);
        return panel;
    }

    /**
     * Tab order follows the addTab calls: general, license, third-party, workbench. The scroll tab
     * layout keeps the tabs in one row instead of wrapping them when the dialog is narrow.
     */
    private Component createTabbedPane() {
        final IBISJTabbedPane tabbedPane = IBISComponentFactory
                .createTabbedPane(JTabbedPane.TOP, JTabbedPane.SCROLL_TAB_LAYOUT)
                .withName("Details");

        tabbedPane.addTab(getLangString("Tab.Title.GeneralInformation"), generalInformationPanel);
        tabbedPane.addTab(getLangString("Tab.Title.LicenseInformation"), licenseInformationPanel);
        tabbedPane.addTab(getLangString("Tab.Title.3rdPartyInformation"), thirdPartyInformationPanel);
        tabbedPane.addTab(getLangString("Tab.Title.WorkbenchInformation"), workbenchInformationPanel);

        return tabbedPane;
    }

    /**
     * The description is empty; all content of this dialog lives in the tabs.
     */
    @Override
    protected String getDialogDescription() {
        return "";
    }

    @Override
    protected String getDialogTitle() {
        return getLangString("Title");
    }

    // =========================================================================
    // public methods
    // =========================================================================

    /**
     * Write the server's license and server information to the dialog.
     *
     * @param license                  the current server license. Must not be null!
     * @param serverOSName             The operating system name of the server machine.
     * @param serverOSArchitectureName The operating system architecture of the server machine.
     * @param workbenchProperties      A list of the workbench properties.
     */
    public void prepareComponents(License license,
                                  String serverOSName,
                                  String serverOSArchitectureName,
                                  List<IBISProperty> workbenchProperties) {

        // The license panel dereferences license at once, so a null license fails here. The
        // third-party tab is not touched and keeps whatever setThirdPartyInformation last put in.
        generalInformationPanel.setContent(serverOSName, serverOSArchitectureName);
        licenseInformationPanel.setContent(license);
        workbenchInformationPanel.setContent(workbenchProperties);
    }

    /**
     * Make third parties names and license info visible
     */
    public void setThirdPartyInformation(List<SBOMLibrary> thirdPartyLibraries) {
        // Replaces the third-party table rows with the given libraries rather than adding to them.
        thirdPartyInformationPanel.setContent(thirdPartyLibraries);
    }

    @Override
    public String getComponentName() {
        return "About";
    }

    /**
     * Overridden so that every key this dialog uses, such as "Title" and the tab titles, resolves
     * against the "aboutDialog" bundle.
     */
    @Override
    protected String getLangString(String key) {
        return bundle.getString(key);
    }

}
