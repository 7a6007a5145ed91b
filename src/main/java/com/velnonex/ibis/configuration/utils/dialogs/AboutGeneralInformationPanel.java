/*
 * Shows a read-only, word-wrapped text with the server and Workbench versions, optional build
 * branch lines, an information text and a legal notice. setContent joins the private helpers'
 * strings in a fixed order and replaces the whole text, so calling it again does not append.
 * Server version and build data come from static fields of IBISConfigurationSuite, and client data
 * from IBISVersion and WorkbenchGeneralInfos. Those values must therefore be filled before
 * setContent runs.
 */
package com.velnonex.ibis.configuration.utils.dialogs;

import com.velnonex.ibis.configuration.IBISConfigurationSuite;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJPanel;
import com.velnonex.ibis.configuration.ui.components.IBISJTextArea;
import com.velnonex.ibis.configuration.ui.factories.ScrollPaneFactory;
import com.velnonex.ibis.configuration.ui.util.ResourceManager;
import com.velnonex.ibis.configuration.utils.options.WorkbenchGeneralInfos;
import com.velnonex.ibis.utils.IBISVersion;
import com.velnonex.ibis.utils.StringUtil;

import java.awt.BorderLayout;

import javax.swing.BorderFactory;

class AboutGeneralInformationPanel extends IBISJPanel {

    private final transient ResourceManager bundle;
    private final IBISJTextArea generalInformation;

    /**
     * The bundle is the dialog's shared one and is used only for text lookups.
     */
    AboutGeneralInformationPanel(ResourceManager bundle) {
        super(new BorderLayout(5, 5));
        this.bundle = bundle;
        generalInformation = IBISComponentFactory
                .createTextArea("", 25, 45)
                .withName("Main");

        // The empty border keeps text off the edges, and word wrapping lets long notices fit the
        // fixed column width without horizontal scrolling.
        generalInformation.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        generalInformation.setWrapStyleWord(true);
        generalInformation.setLineWrap(true);
        generalInformation.setEditable(false);
        add(ScrollPaneFactory.createStrippedScrollPane(generalInformation), BorderLayout.CENTER);
    }

    /**
     * Output order: the server line, then the server build line if any. Next come a blank line and
     * the Workbench line, then the client build line if any. Last come the info text and the legal
     * notice, each after a blank line.
     */
    public void setContent(String serverOSName, String serverOSArchitectureName) {
        generalInformation.setText(getServerVersion(serverOSName, serverOSArchitectureName)
                + getServerBranchName()
                + getClientVersion()
                + getClientBranchName()
                + getVirtimoInformation()
                + getLegalNotice());
    }

    private String getServerVersion(String serverOSName, String serverOSArchitectureName) {
        // The line ends with the platform line separator; e.g. the label, the version, "Linux" and
        // "amd64" give "<label> <version> - Linux (amd64)" and a newline.
        return String.format("%s %s - %s (%s)%n", getLangString("Tab.GeneralInformation.PEVersion"), IBISConfigurationSuite.myServerVersion,
                serverOSName, serverOSArchitectureName);
    }

    private String getClientVersion() {
        return String.format("%n%s %s - %s (%s)%n", getLangString("Tab.GeneralInformation.WorkbenchVersion"), IBISVersion.getActualVersion().toString(),
                WorkbenchGeneralInfos.ClientOSName.getStringValue(), WorkbenchGeneralInfos.ClientOSArch.getStringValue());
    }

    private String getServerBranchName() {
        final String serverBranchName = IBISConfigurationSuite.myServerBuildBranch;
        final String serverBuildTime = IBISConfigurationSuite.myServerBuildTime;
        return getBuildBranchName(serverBranchName, serverBuildTime);
    }

    private String getClientBranchName() {
        final String clientBuildBranchName = IBISConfigurationSuite.myClientBuildBranch;
        final String clientBuildTime = IBISConfigurationSuite.myClientBuildTime;
        return getBuildBranchName(clientBuildBranchName, clientBuildTime);
    }

    /**
     * A line is produced only for a set branch other than "Head". For example, branch "feature-x"
     * with build time "t1" gives "Build: feature-x (t1)" and a newline. An unset branch or "Head"
     * gives an empty string, so no line appears.
     */
    private String getBuildBranchName(String buildBranchName, String buildTime) {
        if (StringUtil.isSet(buildBranchName) && !buildBranchName.equals("Head")) {
            return String.format("Build: %s (%s)%n", buildBranchName, buildTime);
        }
        return "";
    }

    private String getLegalNotice() {
        // The two leading separators put a blank line between this block and the text before it.
        return String.format("%n%n%s", getLangString("Tab.GeneralInformation.Attention"));
    }

    private String getVirtimoInformation() {
        return String.format("%n%n%s", getLangString("Tab.GeneralInformation.InfoText"));
    }

    private String getLangString(String key) {
        return bundle.getString(key);
    }

}
