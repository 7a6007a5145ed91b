/*
 * Shows an XmlPanel in a frame with OK and Cancel buttons and makes that frame behave like a
 * blocking modal dialog. Showing it turns every visible modal JDialog non-modal and shows its
 * glass pane. It then blocks the caller until the frame is hidden: on the event thread by pumping
 * the event queue itself, elsewhere by waiting on the frame's monitor. dispose restores the
 * suspended dialogs and wakes waiting threads, after which callers read isCanceled and getText.
 */
package com.velnonex.ibis.configuration.utils.xmltree;

import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJButton;
import com.velnonex.ibis.configuration.ui.dialog.DialogButtonsPanel;
import com.velnonex.ibis.configuration.ui.frame.AbstractFrame;
import com.velnonex.ibis.configuration.ui.util.ComponentUtils;
import com.velnonex.ibis.configuration.ui.util.KeyStrokeBinder;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.XmlUtil;

import java.awt.AWTEvent;
import java.awt.ActiveEvent;
import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.MenuComponent;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

import org.dom4j.Document;

/**
 * This class implements a dialog that uses a XmlPanel for displaying it's
 * contents.
 */
public class XmlPanelDialog extends JFrame {

    private final XmlPanel xmlPanel = new XmlPanel("");
    private final IBISJButton cancelButton;
    private final IBISJButton okayButton;

    /**
     * Dialogs suspended by the last setVisible(true); dispose makes them modal again.
     */
    private final List<JDialog> modalDialogs = new ArrayList<>();

    private boolean allowOnlyValidXMLResult;
    /**
     * Starts true so that closing the window and cancelling both report a cancel; only the OK
     * action sets it to false.
     */
    private boolean canceled = true;
    /**
     * When true, setVisible(true) does not return until the frame is hidden.
     */
    private boolean modal = true;
    private boolean isReadOnly = false;

    public XmlPanelDialog() {
        this(null, null);
    }

    public XmlPanelDialog(Point location, Dimension size, String content) {
        this(location, size);
        xmlPanel.setText(content);
    }

    public XmlPanelDialog(Point location, Dimension size, String content, boolean newItem,
            boolean saveAsItem) {
        this(location, size);
        xmlPanel.setText(content);
        xmlPanel.setSaveItemEnable(saveAsItem);
        xmlPanel.setNeuItemEnable(newItem);
        xmlPanel.setEditableItemEnable(false);
        // isReadOnly is still false at this point, so the panel starts editable unless setReadOnly
        // is called later.
        xmlPanel.setEditable(!isReadOnly);
    }

    public XmlPanelDialog(String content) {
        this(null, null);
        xmlPanel.setText(content);
    }

    public XmlPanelDialog(Document xmlDocument) {
        this(null, null);
        xmlPanel.setDocument(xmlDocument);
    }

    /**
     * @param location
     *            null for default location
     * @param size
     *            null for default size
     */
    private XmlPanelDialog(Point location, Dimension size) {
        // Closing through the window frame goes through dispose, so suspended dialogs are restored
        // and a blocked caller resumes with canceled still true.
        addWindowListener(new WindowAdapter() {

            @Override
			public void windowClosing(WindowEvent evt) {
                dispose();
            }
        });

        okayButton = createOkButton();
        cancelButton = createCancelButton();

        xmlPanel.setBorder(AbstractFrame.INPUT_PANE_BORDER);
        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(xmlPanel, BorderLayout.CENTER);
        getContentPane().add(new DialogButtonsPanel(okayButton, cancelButton),
                BorderLayout.SOUTH);

        Dimension screenSize = getToolkit().getScreenSize();
        updateLocation(location, screenSize);
        updateSize(size, screenSize);
    }

    private IBISJButton createCancelButton() {
        AbstractToolsetAction action = createCancelAction();
        IBISJButton button = IBISComponentFactory.createButton(action)
                .withName("Cancel");

        // The cancel action, with its Escape accelerator, is registered on the frame's root pane
        // rather than only on the button.
        KeyStrokeBinder keyStrokeBinder = new KeyStrokeBinder();
        keyStrokeBinder.registerKeyBinding(getRootPane(), action);
        return button;
    }

    private IBISJButton createOkButton() {
        AbstractToolsetAction action = createOkAction();
        IBISJButton button = IBISComponentFactory.createButton(action).withName("Ok");

        // Same registration as for cancel, here for the Ctrl+Enter accelerator of OK.
        KeyStrokeBinder keyStrokeBinder = new KeyStrokeBinder();
        keyStrokeBinder.registerKeyBinding(getRootPane(), action);
        return button;
    }

    private AbstractToolsetAction createOkAction() {
        return new OkAction() {

            @Override
            public boolean canPerform() {
                // With allowOnlyValidXMLResult set, OK can only run while the panel returns a
                // document; without it OK can always run.
                return !allowOnlyValidXMLResult || xmlPanel.getDocument() != null;
            }

            @Override
            public void perform(ActionEvent event) {
                XmlPanelDialog.this.canceled = false;
                XmlPanelDialog.this.dispose();
            }
        };
    }

    private AbstractToolsetAction createCancelAction() {
        return new CancelAction(allowOnlyValidXMLResult, xmlPanel) {

            @Override
            public void perform(ActionEvent event) {
                XmlPanelDialog.this.canceled = true;
                XmlPanelDialog.this.dispose();
            }
        };
    }

    private void updateLocation(Point location, Dimension screenSize) {
        // Without a location the frame is placed a quarter of the screen width in and 30 pixels
        // down; a 1920-pixel-wide screen gives x = 480, y = 30.
        Point newLocation = Objects.requireNonNullElseGet(location,
                () -> new Point((int) (screenSize.width * .25), 30));
        setLocation(newLocation);
    }

    private void updateSize(Dimension size, Dimension screenSize) {
        // The default size is half the screen width and the screen height less 60 pixels, e.g. 960
        // x 1020 on a 1920 x 1080 screen, which with the 30-pixel top offset leaves 30 pixels
        // below.
        Dimension newSize = Objects.requireNonNullElseGet(size,
                () -> new Dimension((int) (screenSize.width * .5), screenSize.height - 60));
        setSize(newSize);
    }

    public void setOkayButtonVisible(boolean visible) {
        okayButton.setVisible(visible);
    }

    public void setCancelButtonVisible(boolean visible) {
        cancelButton.setVisible(visible);
    }

    /**
     * Forces only if the text is valid XML that a change can be aborted (if
     * okay is selected)
     */
    public void setAllowOnlyValidXMLResult(boolean allowOnlyValidXMLResult) {
        this.allowOnlyValidXMLResult = allowOnlyValidXMLResult;
    }

    @Override
    public void setVisible(boolean visible) {
        // Modal dialogs are suspended before the frame appears, since a visible modal dialog would
        // keep blocking input to this frame.
        if (visible) {
            makeAllWindowsNonModal();
        }

        super.setVisible(visible);

        // Hiding wakes any thread blocked in startModal.
        if (!visible) {
            stopModal();
        }

        // Focus is requested before blocking, because startModal does not return until the frame
        // is hidden.
        if (visible) {
            gainBackFocus();
            if (modal) {
                startModal();
            } else {
                // In non-modal mode this only notifies waiters, and setVisible returns at once.
                stopModal();
            }
        }
    }

    private void gainBackFocus() {
        Component componentToFocus = xmlPanel.getActiveComponent().getComponent();
        // Focus is sent to the inner component returned by getTextArea rather than to the
        // XmlTextArea itself.
        if (componentToFocus instanceof XmlTextArea) {
            componentToFocus = ((XmlTextArea) componentToFocus).getTextArea();
        }

        ComponentUtils.requestFocus(componentToFocus);
    }

    private void makeAllWindowsNonModal() {
        // The list is rebuilt on every show, so only dialogs that are visible and modal at this
        // moment are restored later.
        modalDialogs.clear();

        for (Window window : getWindows()) {
            if (isModalDialog(window)) {
                JDialog dialog = (JDialog) window;
                modalDialogs.add(dialog);
                dialog.setModal(false);
                dialog.getGlassPane().setVisible(true);
                dialog.getGlassPane().setVisible(true);
            }
        }
    }

    private static boolean isModalDialog(Window window) {
        // Only visible modal JDialogs count; hidden or modeless dialogs and other window types are
        // left alone.
        return window instanceof JDialog && window.isVisible() && ((JDialog) window).isModal();
    }

    public XmlPanel getXmlPanel() {
        return xmlPanel;
    }

    public boolean isCanceled() {
        return canceled;
    }

    public void setSyntaxEditingStyle(String styleKey) {
        xmlPanel.setSyntaxEditingStyle(null, styleKey);
    }

    public void setText(String text) {
        xmlPanel.setText(text);
        xmlPanel.getActiveComponent().getComponent().requestFocus();
    }

    public String getText() {
        String text = xmlPanel.getText();

        // If the text parses, only the root element's XML is returned, so anything outside the
        // root element, such as the XML declaration, is dropped; unparseable text is returned
        // unchanged.
        Document document = getDocumentFromContent(text);
        if (document != null && document.getRootElement() != null) {
            text = document.getRootElement().asXML();
        }

        return text;
    }

    private Document getDocumentFromContent(String text) {
        try {
            return XmlUtil.getDocument(new StringReader(text));
        } catch (VelnonexException e) {
            return null;
        }
    }

    @Override
    public void dispose() {
        // Each suspended dialog is made modal again with its glass pane hidden. The suite's glass
        // pane is hidden later on the event thread. Waiting threads are woken once the frame is hidden.
        SwingUtilities.invokeLater(() -> BasePanel.myIBISConfigurationSuite.getGlassPane().setVisible(false));

        for (JDialog dialog : modalDialogs) {
            dialog.getGlassPane().setVisible(false);
            dialog.setModal(true);
        }

        super.dispose();
        // stopModal must follow super.dispose: a woken thread rechecks isVisible and would wait
        // again if the frame were still showing.
        stopModal();
    }

    public void setModal(boolean modal) {
        this.modal = modal;
    }

    public boolean isModal() {
        return modal;
    }

    /**
     * synchronized because wait needs the frame's monitor; the event-thread branch never waits, so
     * the UI keeps running while the caller is held in the loop.
     */
    private synchronized void startModal() {
        try {
            if (SwingUtilities.isEventDispatchThread()) {
                dispatchEvent();
            } else {
                while (isVisible()) {
                    wait();
                }
            }
        } catch (InterruptedException ex) {
        }
    }

    private void dispatchEvent() throws InterruptedException {
        EventQueue theQueue = getToolkit().getSystemEventQueue();
        // Runs a nested event loop that takes each event off the system queue and dispatches it
        // here until the frame is hidden, so the event thread can block here and still serve the
        // UI.
        while (isVisible()) {
            AWTEvent event = theQueue.getNextEvent();
            Object queueSource = event.getSource();

            // ActiveEvents such as invokeLater runnables dispatch themselves, and component and
            // menu events go to their source; an event with any other source is removed without
            // being dispatched.
            if (event instanceof ActiveEvent) {
                ((ActiveEvent) event).dispatch();
            } else if (queueSource instanceof Component) {
                ((Component) queueSource).dispatchEvent(event);
            } else if (queueSource instanceof MenuComponent) {
                ((MenuComponent) queueSource).dispatchEvent(event);
            }
        }
    }

    private synchronized void stopModal() {
        notifyAll();
    }

    public boolean isReadOnly() {
        return isReadOnly;
    }

    public void setReadOnly(boolean readOnly) {
        this.isReadOnly = readOnly;
        // Editability follows the flag at once; no constructor sets the flag, so it stays false
        // until this is called.
        this.xmlPanel.setEditable(!isReadOnly);
    }

    private static abstract class OkAction extends AbstractToolsetAction {

        private static final String OK_MNEMONIC = "Ok_MNEMONIC";

        public OkAction() {
            super(BasePanel.getLangString("Ok"));
            setAcceleratorKey(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, InputEvent.CTRL_DOWN_MASK));
            putValue(MNEMONIC_KEY, BasePanel.getLangMnemonic(OK_MNEMONIC));
        }
    }

    private static abstract class CancelAction extends AbstractToolsetAction {

        private static final String CANCEL_MNEMONIC = "Cancel_MNEMONIC";
        private final boolean allowOnlyValidXMLResult;
        private final XmlPanel xmlPanel;

        public CancelAction(boolean allowOnlyValidXMLResult, XmlPanel xmlPanel) {
            super(BasePanel.getLangString("Cancel"));
            this.allowOnlyValidXMLResult = allowOnlyValidXMLResult;
            this.xmlPanel = xmlPanel;
            setAcceleratorKey(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0));
            putValue(MNEMONIC_KEY, BasePanel.getLangMnemonic(CANCEL_MNEMONIC));
        }

        @Override
        public boolean canPerform() {
            // Uses the flag value passed in at construction, not the dialog's current field.
            return !allowOnlyValidXMLResult || xmlPanel.getDocument() != null;
        }
    }
}
