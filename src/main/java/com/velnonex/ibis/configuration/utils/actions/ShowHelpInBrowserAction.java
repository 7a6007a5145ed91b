package com.velnonex.ibis.configuration.utils.actions;

import com.velnonex.ibis.configuration.IBISConfigurationSuite;
import com.velnonex.ibis.configuration.browser.Browser;
import com.velnonex.ibis.configuration.help.I_SupportsHelp;
import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.ui.util.ResourceManager;
import com.velnonex.ibis.configuration.utils.ImageServer;
import com.velnonex.ibis.server.utils.HelpUtils;
import com.velnonex.ibis.utils.VelnonexException;

import java.awt.Component;
import java.awt.KeyboardFocusManager;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Optional;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.KeyStroke;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Show Online Help for object or dialog in default Browser.
 * The browser is opened with the help URL of the focused object.
 */
public class ShowHelpInBrowserAction extends AbstractToolsetAction {
    /**
     * Glyph icon scaled to 16x16 pixels and shared by all instances.
     */
    private static final Icon ICON =
            ImageServer.getInstance().getScaledImageIcon(
                    Character.toString((char) 0xf02d), 16, 16);

    private final ResourceManager bundle =
            ResourceManager.getInstance(ShowHelpInBrowserAction.class, "actions");
    private final Logger logger = LoggerFactory.getLogger(ShowHelpInBrowserAction.class);

    /**
     * The label starts empty and is then read from this class's own "actions" bundle. That bundle
     * is an instance field, set once super() returns, so getLangString can use it in this body.
     */
    public ShowHelpInBrowserAction() {
        super("", ICON);
        // Plain F1 with no modifier keys triggers the action.
        setAcceleratorKey(KeyStroke.getKeyStroke(KeyEvent.VK_F1, 0));
        setName(getLangString("ShowHelpInBrowserAction.Menu"));
    }

    @Override
    protected String getLangString(String keyString) {
        return bundle.getString(keyString);
    }

    @Override
    public void perform(ActionEvent e) throws VelnonexException {
        // The focused component wins, and the event source is used only when nothing has focus.
        // The cast widens the Optional to Object so that orElse can accept the event source.
        Object component = Optional.ofNullable(KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner())
                .map(Object.class::cast)
                .orElse(e.getSource());
        // The id may be "" when no help target is found; a URL is still built and opened for it.
        String helpID = getHelpID(component);
        String helpURL = getHelpURL(helpID);
        Browser.open(convertToURL(helpURL));
    }

    /**
     * Returns the help identifier from the given object.
     * <ul>
     * <li>If the given object is a string, it will use that as identifier</li>
     * <li>If the given object supports help, the identifier will be returned. An object
     * can support help by implementing the {@linkplain I_SupportsHelp} interface</li>
     * <li>If the given object is a component, the component and its parent components
     * will be searched recursively for a component implementing the
     * {@linkplain I_SupportsHelp} interface</li>
     * </ul>
     *
     * @param object the object to get the help identifier from.
     * @return will never be {@code null}, instead an empty string will be returned
     * if no help identifier can be determined
     */
    private String getHelpID(final Object object) {
        // The null check keeps getClass from throwing. The debug check skips building the message
        // when debug logging is off.
        if (logger.isDebugEnabled() && object != null) {
            logger.debug("F1: object={} - value={}", object.getClass().getName(), object);
        }
        if (object instanceof String) {
            return (String) object;
        }
        if (object instanceof I_SupportsHelp) {
            return ((I_SupportsHelp) object).getHelpIdentifier();
        }
        if (object instanceof JComponent) {
            return findHelpComponent((JComponent) object)
                    .map(I_SupportsHelp::getHelpIdentifier)
                    .orElse("");
        }
        return "";
    }

    private String getHelpURL(String helpID) {
        // A non-null string passes through unchanged, and a null identifier becomes "".
        String id = getHelpID(helpID);
        logger.info("Using the help identifier: {}", id);
        return HelpUtils.getOnlineHelpURL(id, getHelpLanguage());
    }

    private URL convertToURL(String url) throws VelnonexException {
        logger.debug("Using the local help href: {}", url);
        try {
            // Trimmed first because surrounding whitespace makes URI parsing fail. Both parse
            // errors are rethrown with the offending text.
            return new URI(url.trim()).toURL();
        } catch (MalformedURLException | URISyntaxException e) {
            throw new VelnonexException("Wrong help url: " + url, e);
        }
    }

    private String getHelpLanguage() {
        // Only "de" selects German; any other value, including null, falls back to "en".
        return "de".equals(IBISConfigurationSuite.myLanguageString) ? "de" : "en";
    }

    /**
     * Recursively searches from the given component for a help component
     * by searching for a component that implements the {@linkplain I_SupportsHelp}
     * interface in the component itself and its parent components.
     *
     * @param fromComponent the component to start searching from
     * @return the help component or {@link Optional#empty()} if none could be found
     */
    private Optional<I_SupportsHelp> findHelpComponent(final Component fromComponent) {
        logger.debug("Find help comp: {}", fromComponent);
        // Checks the component and its direct parent, then repeats one level up. Returns empty at
        // the top of the hierarchy, where getParent is null; recursion depth follows nesting
        // depth.
        Optional<I_SupportsHelp> helpComponent = getSupportsHelp(fromComponent)
                .or(() -> getSupportsHelp(fromComponent.getParent()));

        if (helpComponent.isPresent())
            return helpComponent;

        if (fromComponent.getParent() != null)
            return findHelpComponent(fromComponent.getParent());

        return Optional.empty();
    }

    private Optional<I_SupportsHelp> getSupportsHelp(final Component fromComponent) {
        if (fromComponent instanceof I_SupportsHelp) {
            return Optional.of((I_SupportsHelp) fromComponent);
        }
        return Optional.empty();
    }
}
