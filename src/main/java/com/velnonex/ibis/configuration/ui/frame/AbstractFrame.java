package com.velnonex.ibis.configuration.ui.frame;

import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.ui.DialogBounds;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJButton;
import com.velnonex.ibis.configuration.ui.components.IBISJFrame;
import com.velnonex.ibis.configuration.ui.dialog.DialogButtonsPanel;
import com.velnonex.ibis.configuration.ui.dialog.DialogTitlePanel;
import com.velnonex.ibis.configuration.ui.util.ComponentUtils;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.Colors;
import com.velnonex.ibis.configuration.utils.Destructor;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.property.type.BoundsProperty;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;

/**
 * A abstract implementation of a JFrame acting as a dialog.
 *
 */
public abstract class AbstractFrame extends IBISJFrame {

    /**
     * 15 pixels top and bottom, 10 pixels left and right. Shared by subclasses for their input
     * panes.
     */
    public static final Border INPUT_PANE_BORDER = BorderFactory.createEmptyBorder(15, 10, 15, 10);

    /**
     * Escape with no modifiers, matched on key press rather than release.
     */
    private final KeyStroke escKeyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0, false);

    protected DialogTitlePanel titlePanel;
    protected JComponent inputPane;

    //this flag signals, if an ESC-keybinding is already set up (which
    //happens in the event of the first setVisible(true) - invocation):
    private boolean listenersAlreadyInstalled = false;
    /**
     * Makes installListeners run only on the first setVisible(true), once the buttons exist.
     */
    private boolean firstSetVisible = true;

    /**
     * Stays false until doCancelAction runs. doOkAction resets it to false.
     */
    private boolean canceled = false;

    protected static final String OK_BUTTON_COMPONENT_NAME = "Ok";
    protected static final String CANCEL_BUTTON_COMPONENT_NAME = "Cancel";

    protected IBISJButton okButton;
    protected IBISJButton cancelButton;
    protected AbstractAction okAction;
    protected AbstractAction cancelAction;

    private DialogBounds persistableDialogBounds;

    /**
     * Focus listener registered on the owner while this frame is displayable.
     */
    private WindowAdapter ownerFocusListener;

    /**
     * To build a parent by given frame
     * @param owner
     * @param modal
     */
    public AbstractFrame(Frame owner, boolean modal) {
        super(owner, modal);
        AbstractFrame abstractFrame = this;
        // The frame stays on top only while its owner has focus, so it drops behind when the user
        // switches away.
        onTopAndBehindOfWorkbench(owner, abstractFrame);
    }

    private void onTopAndBehindOfWorkbench(Window owner, AbstractFrame abstractFrame) {
        // A null owner gets no focus listener, so always-on-top is never toggled.
        if(null != owner){
            ownerFocusListener = new WindowAdapter() {
                @Override
                public void windowLostFocus(WindowEvent e) {
                    abstractFrame.setAlwaysOnTop(false);
                };

                @Override
                public void windowGainedFocus(WindowEvent e) {
                    abstractFrame.setAlwaysOnTop(true);
                };
            };
            owner.addWindowFocusListener(ownerFocusListener);
        }
    }

    /**
     * To build a parent by given dialog
     *
     * @param owner    - owner
     * @param modal    - modal
     */
    public AbstractFrame(Dialog owner, boolean modal) {
        super(owner, modal);
        AbstractFrame abstractFrame = this;
        onTopAndBehindOfWorkbench(owner, abstractFrame);
    }
    /**
     * To build a parent with the help of parent frame for given component
     *
     * @param owner the parent component for this dialog
     * @param modal
     */
    public AbstractFrame(Component owner, boolean modal) {
        // If owner is not itself a Frame, its nearest Frame ancestor is used. With no such
        // ancestor the owner is null.
        this(owner instanceof Frame ? (Frame) owner : (Frame) SwingUtilities.getAncestorOfClass(Frame.class, owner), modal);
    }

    /**
     * To build a parent with the help of parent frame for given component
     * This constructor is needed if owner can be null
     *
     * @param owner the parent component for this dialog
     * @param modal
     */
    public AbstractFrame(Component owner, boolean modal, boolean isBusy) {
        // Unlike the Frame and Dialog constructors, this one installs no owner focus listener.
        super((owner instanceof Frame ? (Frame) owner : (Frame) SwingUtilities.getAncestorOfClass(Frame.class, owner)), modal,
                isBusy);
    }

    /**
     * To build a parent with the help of parent frame for given component
     * This constructor is needed if owner can be null
     *
     * @param owner the parent component for this dialog
     * @param modal
     */
    public AbstractFrame(Component owner, boolean modal, boolean isBusy, boolean isBusyHidden) {
        super((owner instanceof Frame ? (Frame) owner : (Frame) SwingUtilities.getAncestorOfClass(Frame.class, owner)), modal,
                isBusy, isBusyHidden);
    }

    public DialogTitlePanel getTitlePanel() {
        return titlePanel;
    }

    /**
     * Set the title for the dialog
     * @param dialogTitle
     */
    public void setDialogTitle(String dialogTitle) {
        // Only the first title is kept. A title set before buildDialog is not overwritten by
        // getDialogTitle().
        if (StringUtil.isNotSet(getTitle())) {
            setTitle(dialogTitle);
        }
    }

    /**
     * Set the description for the dialog
     * @param dialogDescription
     */
    public void setDialogDescription(String dialogDescription) {
        // Does nothing until buildDialog has created the title panel.
        if(titlePanel != null){
            titlePanel.setDescription(dialogDescription);
        }
    }

    protected abstract String getDialogTitle();

    protected abstract String getDialogDescription();

    /**
     * Shows the titlepanel component if the description is not empty
     */
    public void showTitlePanelIfDescriptionIsSet() {
        // Requires titlePanel, so this must run after buildDialog or createTitlePane.
        if (StringUtil.isNotSet(getDialogDescription())) {
            titlePanel.setVisible(false);
        } else {
            setDialogDescription(getDialogDescription());
            titlePanel.setVisible(true);
            // The layout is recomputed so the panel that just appeared gets space.
            invalidate();
            repaint();
        }
    }

    @Override
    public Container getContentPane() {
        Container pane = super.getContentPane();
        // The content pane is renamed after the frame on every access, so it always carries the
        // current name.
        pane.setName(getName());
        return pane;
    }

    protected void buildDialog() {
        // Title and input panes are created before anything is added to the content pane.
        titlePanel = createTitlePane();
        inputPane = createInputPane();
        setBackground(Colors.backgroundColor);
        getContentPane().setLayout(new BorderLayout());
        getContentPane().setBackground(Colors.backgroundColor);
        getContentPane().add(titlePanel, BorderLayout.NORTH);
        getContentPane().add(inputPane, BorderLayout.CENTER);
        // The south pane comes from createCancelButtonPane, which holds only the OK button.
        getContentPane().add(createCancelButtonPane(), BorderLayout.SOUTH);
        // Closing through the window frame goes to the windowClosing listener, which cancels.
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        setDialogTitle(getDialogTitle());
        // Hides the title panel when the subclass gives no description.
        showTitlePanelIfDescriptionIsSet();
    }

    /**
     * Sets a DialogBounds object that can be used to store and restore this dialog's bounds. Use
     * {@link #setPersistableDialogBounds(BoundsProperty)} for integration into our property system.
     *
     * @param persistableDialogBounds may be <code>null</code> to disable bounds restoring/storing
     */
    public void setPersistableDialogBounds(DialogBounds persistableDialogBounds) {
        this.persistableDialogBounds = persistableDialogBounds;
    }

    /**
     * Sets a DialogBounds based on a BoundsProperty that can be used to store and restore this
     * dialog's bounds. Use {@link #setPersistableDialogBounds(DialogBounds)} for full control over
     * the DialogBounds object.
     *
     * @param persistableBoundsProperty the property holding the bounds to store and restore
     */
    public void setPersistableDialogBounds(BoundsProperty persistableBoundsProperty) {
        setPersistableDialogBounds(new DialogBounds(persistableBoundsProperty));
    }

    /**
     * @return canceled The canceled flag to get know if the user presses cancel or ok button.
     */
    public boolean isCanceled() {
        return canceled;
    }

    /**
     * Sets the canceled flag.
     *
     * @param value
     *             the new flag.
     */
    protected void setCanceled(boolean value) {
        canceled = value;
    }

    /**
     * returns the first component that should receive input focus.
     */
    protected abstract JComponent getFirstFocusComponent();

    /**
     * Validate dialog.
     *
     * @return true if validation succeeded and closing the dialog shall continue.
     */
    protected abstract boolean validateDialog();

    protected DialogTitlePanel createTitlePane() {
        // The title text is left empty here. The window title carries it instead.
        return new DialogTitlePanel("", getDialogDescription());
    }

    protected abstract JComponent createInputPane();

    protected JComponent getInputPane() {
        return inputPane;
    }

    protected List<AbstractButton> createButtons() {

        okAction = new OkAction();
        // The cast relies on withName returning the IBISJButton built by the factory.
        okButton = IBISComponentFactory.createButton(okAction).withName(OK_BUTTON_COMPONENT_NAME);

        cancelAction = new CancelAction();
        cancelButton = IBISComponentFactory.createButton(cancelAction).withName(CANCEL_BUTTON_COMPONENT_NAME);

        // OK is added before Cancel, and DialogButtonsPanel receives them in that order.
        List<AbstractButton> buttons = new ArrayList<AbstractButton>(2);

        buttons.add(okButton);
        buttons.add(cancelButton);

        return buttons;
    }

    /**
     * Only OK is built. cancelAction and cancelButton keep whatever value they had before.
     */
    protected List<AbstractButton> createButton() {

        okAction = new OkAction();
        okButton = IBISComponentFactory.createButton(okAction).withName(OK_BUTTON_COMPONENT_NAME);

        List<AbstractButton> buttons = new ArrayList<AbstractButton>(1);

        buttons.add(okButton);

        return buttons;
    }

    protected JComponent createButtonPane() {
        List<AbstractButton> buttons = createButtons();
        return new DialogButtonsPanel(buttons.toArray(new AbstractButton[buttons.size()]));
    }

    private void installListeners() {
        // Guards against adding the window listeners twice.
        if (listenersAlreadyInstalled) {
            return; //listeners already in place..
        }
        listenersAlreadyInstalled = true;
        // Enter triggers OK. okButton must already exist, so buttons are built before the first
        // show.
        getRootPane().setDefaultButton(okButton);
        registerEscapeKeyBinding();
        this.addWindowListener(new WindowAdapter() {
            public void windowOpened(WindowEvent e) {
                requestFocus(getFirstFocusComponent());
            }

            public void windowClosing(WindowEvent e) {
                // Closing with the window control counts as cancel and sets the canceled flag.
                toFront();
        	    doCancelAction();
            }
        });
        // Subclass hook. Runs once, after the base listeners are in place.
        installDialogSpecificListeners();
    }

    protected JComponent createCancelButtonPane() {
        List<AbstractButton> buttons = createButton();
        return new DialogButtonsPanel(buttons.toArray(new AbstractButton[buttons.size()]));
    }

    private void registerEscapeKeyBinding() {
    }

    /**
     * Can be implemented by subclasses for dialog specific listeners
     */
    protected void installDialogSpecificListeners() {
    }

    /**
     * Removes all listeners and components which might cause a memory leak.
     */
    protected void destruct() {
        // Called from removeNotify, while the root pane is still attached.
        Destructor.removeAllGUIListener(getRootPane());
        Destructor.removeListeners(getRootPane());
    }

    protected static String getLangString(String keyString) {
        return BasePanel.getLangString(keyString);
    }

    protected static String getLangString(String keyString, Object[] params) {
        return BasePanel.getLangString(keyString, params);
    }

    protected static Integer getLangMnemonic(String keyString) {
        return BasePanel.getLangMnemonic(keyString);
    }

    protected static Frame getTopParentFrame(Component c) {
        return ComponentUtils.getTopParentFrame(c);
    }

    public void setLocationRelativeToOwner() {
        setLocationRelativeTo(getOwner());
    }

    public boolean showError(JComponent componentWithError, String i18nKey) {
        IBISMessage.getInstance().showWarning(this, getLangString(i18nKey));
        if (componentWithError != null) {
            requestFocus(componentWithError);
        }
        return false; // to allow usage like "return showError(comp, key);"
    }

    public boolean showError(JComponent componentWithError, String i18nKey, Object[] params) {
        IBISMessage.getInstance().showWarning(this, getLangString(i18nKey, params));
        if (componentWithError != null) {
            requestFocus(componentWithError);
        }
        return false; // to allow usage like "return showError(comp, key, params);"
    }

    protected static void requestFocus(final JComponent component) {
        ComponentUtils.requestFocus(component);
    }

    public static void setEnableComponents(Component c, boolean enabled) {
        ComponentUtils.setEnableComponents(c, enabled);
    }

    protected String getOkButtonLabelKey() {
        return OK_BUTTON_COMPONENT_NAME;
    }

    protected String getOkButtonLabelMnemonicKey() {
        return "Ok_MNEMONIC";
    }

    protected String getOkButtonImageIconName() {
        return "16x16/colored/submit_16.png";
    }

    protected String getCancelButtonLabelKey() {
        return CANCEL_BUTTON_COMPONENT_NAME;
    }

    protected String getCancelButtonLabelMnemonicKey() {
        return "Cancel_MNEMONIC";
    }

    protected String getCancelButtonImageIconName() {
        return "16x16/colored/cancel_16.png";
    }



    protected IBISJButton getOkButton() {
        return okButton;
    }

    protected IBISJButton getCancelButton() {
        return cancelButton;
    }

    protected class OkAction extends AbstractToolsetAction {


        public OkAction() {
            super(BasePanel.getLangString(getOkButtonLabelKey()));

            // A subclass can return an unset key to leave the button without a mnemonic.
            if (StringUtil.isSet(getOkButtonLabelMnemonicKey())) {
                putValue(MNEMONIC_KEY, getLangMnemonic(getOkButtonLabelMnemonicKey()));
            }

        }

        public void perform(ActionEvent event) throws VelnonexException {
            doOkAction();
        }
    }

    /**
     * When the dialog is to be closed by the OK button.
     *
     * Implementors may override this. This default implementation will validate the dialog, then set the
     * canceled flag to false and close the dialog if validation was successful.
     */
    protected void doOkAction() {
        if (validateDialog()) {
            // canceled is set to false before closing so callers checking isCanceled() see the OK
            // result.
            setCanceled(false);
            closeDialog();
        }
        else {
            // When validation fails the dialog stays open and is brought forward. The canceled
            // flag is left unchanged.
            toFront();
        }
    }

    protected class CancelAction extends AbstractToolsetAction {


        public CancelAction() {

            super(BasePanel.getLangString(getCancelButtonLabelKey()));

            if (StringUtil.isSet(getCancelButtonLabelMnemonicKey())) {
                putValue(MNEMONIC_KEY, getLangMnemonic(getCancelButtonLabelMnemonicKey()));
            }

        }

        public void perform(ActionEvent event) {
            doCancelAction();
        }


    }

    protected void doCancelAction() {
        // The flag is set before closing so code reacting to the close sees the cancel.
        setCanceled(true);
        closeDialog();
    }

    public void setVisible(boolean visible) {
        // Listeners are installed on first show rather than in the constructor, so subclass
        // buttons and panes exist by then.
        if (visible && firstSetVisible) {
            firstSetVisible = false;
            installListeners();
        }
        if (persistableDialogBounds != null) {
            // Saved bounds are applied before showing.
            if (visible)
                persistableDialogBounds.setTo(this);
            else
                // If this method is called with "visible" being false, we store our current bounds:
                persistableDialogBounds.keepFrom(this);
        }
        // The busy-hidden state is cleared on every show and hide.
        super.setBusyHidden(false);
        super.setVisible(visible);
    }

    @Override
    public void addNotify() {
        super.addNotify();
        Window owner = getOwner();
        if (ownerFocusListener != null && owner != null) {
            owner.removeWindowFocusListener(ownerFocusListener);
            owner.addWindowFocusListener(ownerFocusListener);
        }
    }

    @Override
    public void removeNotify() {
        Window owner = getOwner();
        if (ownerFocusListener != null && owner != null) {
            owner.removeWindowFocusListener(ownerFocusListener);
        }
        // Leak cleanup and destruct run before super.removeNotify, while the components are still
        // attached.
        Destructor.resolveMemoryLeaks(this);
        destruct();
        super.removeNotify();
    }

}
