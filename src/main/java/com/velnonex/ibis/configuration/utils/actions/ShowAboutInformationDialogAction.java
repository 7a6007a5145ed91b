/*
 * Shows the About dialog with license data, server OS name and architecture, workbench properties
 * and a list of third-party libraries. A SwingWorker fetches the libraries from the server while
 * the dialog is filled and shown, and hands them to the dialog when it finishes. The fetch first
 * tries a list of CycloneDX SBOM JSON documents, falls back to a single document, and yields an
 * empty collection when both fail. With no parent given, the focused component becomes the owner.
 */
package com.velnonex.ibis.configuration.utils.actions;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.common.IBISClient;
import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.ui.util.ResourceManager;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.utils.ImageServer;
import com.velnonex.ibis.configuration.utils.dialogs.AboutDialog;
import com.velnonex.ibis.configuration.utils.options.WorkbenchGeneralInfos;
import com.velnonex.ibis.licensing.License;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.I_IBISClientInterface;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.ServerConfiguration;
import com.velnonex.ibis.utils.property.type.MapProperty;
import com.velnonex.ibis.utils.sbom.CycloneDXSBOMReader;
import com.velnonex.ibis.utils.sbom.SBOMLibrary;

import java.awt.Component;
import java.awt.KeyboardFocusManager;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutionException;
import java.util.stream.Collectors;

import javax.swing.ImageIcon;
import javax.swing.KeyStroke;
import javax.swing.SwingWorker;

public class ShowAboutInformationDialogAction extends AbstractToolsetAction {

    private static final IBISTracer TRACER = IBISTracer.getTracer(ShowAboutInformationDialogAction.class);
    private static final ImageIcon ICON = ImageServer.getInstance().getScaledImageIcon(Character.toString('\uf30f'), 16, 16);

    private final Component parent;
    /**
     * getLangString reads its texts from the "aboutDialog" resources of AboutDialog, so the
     * action's name and its error message come from the About dialog's texts.
     */
    private final transient ResourceManager bundle;

    public ShowAboutInformationDialogAction() {
        this(null);
    }

    public ShowAboutInformationDialogAction(Component parent) {
        super("", ICON);
        this.parent = parent;
        this.bundle = ResourceManager.getInstance(AboutDialog.class, "aboutDialog");
        // Alt+H triggers the action.
        this.setAcceleratorKey(KeyStroke.getKeyStroke(KeyEvent.VK_H, KeyEvent.ALT_DOWN_MASK));
        // For example, a "Title" text of "About" gives the name "About...".
        this.setName(getLangString("Title") + "...");
    }


    @Override
    public void perform(ActionEvent event) {
        AboutDialog dialog = new AboutDialog(getParent());

        // The worker starts before the dialog is filled and shown, so the server request overlaps
        // with that work. done() runs on the event dispatch thread and may fill in the list before
        // or after the dialog becomes visible.
        new SwingWorker<Collection<SBOMLibrary>, Void>() {
            @Override
            protected Collection<SBOMLibrary> doInBackground() {
                return getThirdPartyLibrariesFromServer();
            }

            @Override
            protected void done() {
                try {
                    // Names are compared in lowercase using English rules, so "apache" sorts
                    // before "Zlib" whatever the default locale is.
                    List<SBOMLibrary> thirdPartyLibraries = get().stream()
                        .sorted(Comparator.comparing(sbomLibrary -> sbomLibrary.getName().toLowerCase(Locale.ENGLISH)))
                        .collect(Collectors.toUnmodifiableList());
                    dialog.setThirdPartyInformation(thirdPartyLibraries);
                } catch (InterruptedException | ExecutionException e) {
                    TRACER.warn("Loading 3rd party information failed.", e);
                    IBISMessage.getInstance().showWarning(dialog, getLangString("Error.FailedToLoad.3rdPartyInformation"));
                }
            }
        }.execute();

        MapProperty serverInformation = ServerConfiguration.getProperty(ServerConfiguration.ServerInformationDefault);
        dialog.prepareComponents(License.getInstance(),
            serverInformation.get(ServerConfiguration.ServerOSName).getStringValue(),
            serverInformation.get(ServerConfiguration.ServerOSArch).getStringValue(),
            WorkbenchGeneralInfos.getWorkbenchProperties());
        dialog.setVisible(true);
    }

    private Collection<SBOMLibrary> getThirdPartyLibrariesFromServer() {
        // Tries the list request first. On VelnonexException it falls back to fetching a single JSON
        // document.
        I_IBISClientInterface client = IBISClient.getInstanceIgnoreConnectionErrors();
        try {
            List<String> jsonList = client.getObjectList(CurrentUser.getName(), "", "ThirdPartyLibraries");
            // Each JSON string is parsed on its own and the results are merged into a set, so a
            // library that is equal across documents appears once.
            return jsonList.stream().map(this::getLibraries).flatMap(Collection::stream).collect(Collectors.toUnmodifiableSet());
        } catch (VelnonexException e) {
            // Only a VelnonexException triggers the single-document fallback; other exceptions
            // reach the worker and surface in done().
            return getThirdPartyLibrariesFromServerBackwardCompatible(client);
        }
    }

    private Collection<SBOMLibrary> getThirdPartyLibrariesFromServerBackwardCompatible(I_IBISClientInterface client) {
        try {
            String json = client.getObject(CurrentUser.getName(), "", "ThirdPartyLibraries");
            return getLibraries(json);
        } catch (VelnonexException ex) {
            // When both requests fail, the result is an empty list rather than an error, so the
            // dialog shows no libraries and no warning.
            return Collections.emptyList();
        }
    }

    private List<SBOMLibrary> getLibraries(String json) {
        // A null or empty response yields no libraries without calling the parser.
        if (json == null || json.isEmpty()) {
            return Collections.emptyList();
        }
        try {
            return new CycloneDXSBOMReader(new ByteArrayInputStream(json.getBytes(StandardCharsets.UTF_8))).getUsedLibraries();
        } catch (VelnonexException e) {
            return Collections.emptyList();
        }
    }

    @Override
    protected String getLangString(String key) {
        return bundle.getString(key);
    }

    private Component getParent() {
        if (parent != null) {
            return parent;
        }
        // This returns null when no component of this application has keyboard focus.
        return KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
    }
}
