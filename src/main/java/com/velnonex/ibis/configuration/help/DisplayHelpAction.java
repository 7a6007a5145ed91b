package com.velnonex.ibis.configuration.help;

import com.velnonex.ibis.configuration.IBISConfigurationSuite;
import com.velnonex.ibis.configuration.browser.Browser;
import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.server.utils.HelpUtils;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * A class to handle context sensitive help
 *
 */
public class DisplayHelpAction extends AbstractToolsetAction {

    private static final long serialVersionUID = 672976856537862276L;

    private static final IBISTracer TRACER = IBISTracer.getTracer(DisplayHelpAction.class);

    /**
     * (Optional) identifier for help topic
     */
    private String helpID = ""; //$NON-NLS-1$

    /**
     * Create a new help action (for internal help id detection)
     */
    public DisplayHelpAction() {
        super();
    }

    /**
     * Create a new help action for a given direct help id
     *
     * @param helpID (optional) help identifier
     */
    public DisplayHelpAction(String helpID) {
        // this() runs the default constructor first, then the empty helpID default is replaced.
        this();
        this.helpID = helpID;
    }

    @Override
    public void perform(ActionEvent evt) throws VelnonexException {

        // A missing help identifier ends in an IllegalArgumentException, and an unparsable help
        // URL in an VelnonexException. In both cases no browser is opened.
        final String helpURL = getHelpURL(helpID);
        openUrlInBrowser(convertToURL(helpURL));
    }

    /**
     * generates the URL to the online help based on the current Context
     *
     * @param helpID (optional) help identifier
     */
    private String getHelpURL(String helpID) {

        final String id = getHelpID(helpID);

        TRACER.debug("Using the help identifier: " + id);

        return HelpUtils.getOnlineHelpURL(id, getHelpLanguage());
    }

    /**
     * An explicit helpID wins. Otherwise the selected tab of the suite is asked, and it supplies
     * an identifier only if it implements I_SupportsHelp.
     */
    private String getHelpID(String helpID) {
        String id;

        /*
         * use local helpID or get helpID from active view in toolset
         */
        if (StringUtil.isSet(helpID)) {
            id = helpID; // use local helpID
        } else {
            // Before login the suite has no tabbed pane yet, so there is no selected component.
            final Component selectedComponent = BasePanel.myIBISConfigurationSuite.getTabbedPane() == null ? null
                : BasePanel.myIBISConfigurationSuite.getTabbedPane().getSelectedComponent();
            id = getHelpID(selectedComponent);
        }
        // An empty identifier from either path is rejected rather than opening help without a
        // topic.
        if (StringUtil.isNotSet(id)) {
            throw new IllegalArgumentException("No help identifier found!"); //$NON-NLS-1$
        }

        return id;
    }

    /**
     * Convert the given help url string to an URL
     *
     * @param filename	help url string
     * @return			URL for the help
     * @throws VelnonexException if the url is malformed
     */
    private URL convertToURL(String filename) throws VelnonexException {

        TRACER.debug("Using the local help href: " + filename); //$NON-NLS-1$

        try {
            return new URL(filename.trim());
        } catch (MalformedURLException e) {
            throw new VelnonexException("Wrong help url: " + filename, e); //$NON-NLS-1$
        }
    }

    /**
     * Let the browser open the url
     *
     * @param url
     */
    private void openUrlInBrowser(final URL url) {

        Browser.open(url);
    }

    /**
     * Shortcut to detect the help language to use.
     *
     * @return "de" for a German toolset, "en" otherwise
     */
    private String getHelpLanguage() {
        // Only a German toolset gets "de". Every other language value, including null, falls back
        // to "en".
        if ("de".equals(IBISConfigurationSuite.myLanguageString)) { //$NON-NLS-1$
            return "de"; //$NON-NLS-1$
        }
        return "en"; //$NON-NLS-1$
    }

    /**
     * Null or any object not implementing I_SupportsHelp yields the empty string, which the caller
     * then rejects.
     */
    private static String getHelpID(Object object) {
        if (TRACER.isDebugEnabled() && object != null) {
            TRACER.debug("F1: object = " + object.getClass().getName());
        }
        if (object instanceof I_SupportsHelp) {
            return ((I_SupportsHelp) object).getHelpIdentifier();
        }
        return ""; //$NON-NLS-1$
    }
}
