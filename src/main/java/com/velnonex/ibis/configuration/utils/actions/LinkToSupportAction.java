/*
 * Opens the support web page in the browser set up for the application, picking a German page when
 * the suite language is "de" and an English page otherwise. The constructor labels the action from
 * the "SupportRequest" language key and gives it a glyph icon. perform builds the address with
 * getUrl and hands it to ApplicationProfileHelper under the "Browser" profile. A malformed address
 * is traced and reported in an error dialog anchored on parent.
 */
package com.velnonex.ibis.configuration.utils.actions;

import com.velnonex.ibis.configuration.IBISConfigurationSuite;
import com.velnonex.ibis.configuration.profiles.application.ApplicationProfileHelper;
import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.utils.ImageServer;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.net.MalformedURLException;
import java.net.URL;

import javax.swing.ImageIcon;

public class LinkToSupportAction extends AbstractToolsetAction {

    private static final IBISTracer TRACER = IBISTracer.getTracer(LinkToSupportAction.class);
    private static final ImageIcon ICON = ImageServer.getInstance().getScaledImageIcon(Character.toString('\uF82D'), 16, 16);
    private static final String URL_SUPPORT_DE = "https://www.vendor.example/en/customer-success/#support";
    private static final String URL_SUPPORT_OTHERS = "https://www.vendor.example/en/customer-success-en/#support";
    /**
     * Owner used only to position the error dialog in perform.
     */
    private final Component parent;

    public LinkToSupportAction(final Component parent) {
        super(BasePanel.getLangString("SupportRequest"), ICON);
        this.parent = parent;
    }

    @Override
    public void perform(ActionEvent event) throws VelnonexException {
        try {
            URL url = getUrl();
            // The URL goes to the "Browser" application profile rather than straight to a desktop
            // browser call.
            ApplicationProfileHelper.runProfileUI("Browser", url, true);
        } catch (MalformedURLException e) {
            // Traced with the full stack before the user sees the message keyed
            // "MissingInternetConnection".
            TRACER.error(e.getMessage(), e);
            IBISMessage.getInstance().showErrorByKey(parent, "Error", "MissingInternetConnection", e);
        }
    }

    private URL getUrl() throws MalformedURLException {
        // Read on every call, so a language change made after construction takes effect on the
        // next click.
        final String language = IBISConfigurationSuite.myLanguageString;

        // Exact, case-sensitive match; "de".equals also handles a null language, which falls
        // through to the English page.
        if ("de".equals(language)) {
            return new URL(URL_SUPPORT_DE);
        } else {
            return new URL(URL_SUPPORT_OTHERS);
        }
    }
}
