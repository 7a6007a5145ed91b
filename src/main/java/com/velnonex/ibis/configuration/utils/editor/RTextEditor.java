package com.velnonex.ibis.configuration.utils.editor;

import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.ui.ISPopupMenu;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJRadioButtonMenuItem;
import com.velnonex.ibis.configuration.ui.components.RolloverButton;
import com.velnonex.ibis.configuration.ui.util.ComponentUtils;
import com.velnonex.ibis.configuration.ui.util.ResourceManager;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.utils.ImageServer;
import com.velnonex.ibis.configuration.utils.dialogs.ReplaceableContent;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.ServerConfiguration;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.text.Document;
import javax.swing.text.Highlighter;

import org.fife.ui.rsyntaxtextarea.RSyntaxTextArea;
import org.fife.ui.rtextarea.RTextScrollPane;
import org.fife.ui.rtextarea.SearchContext;
import org.fife.ui.rtextarea.SearchEngine;

/**
 * <p>RTextEditor extends RTextScrollPane and supports different text encodings
 * as well as syntax highlighting for different mime types</p>
 *
 */
public class RTextEditor extends RTextScrollPane implements ReplaceableContent {

    private static final IBISTracer TRACER = IBISTracer.getTracer(RTextEditor.class);

    /**
     * context button to switch the syntax highlighting of the text area
     */
    private final RolloverButton syntaxHighlighting;

    /**
     * context menu for the syntax highlighting
     */
    private final ISPopupMenu syntaxMenu;

    /**
     * context button to change the encoding of the text area
     */
    private final RolloverButton encodingButton;

    /**
     * context menu for the encoding tool
     */
    private final ISPopupMenu encodingMenu;

    /**
     * all mime type menu items
     */
    private final Set<JRadioButtonMenuItem> syntaxItems = new HashSet<JRadioButtonMenuItem>();

    /**
     * text area: editable, syntax highlighting
     */
    private final RSyntaxTextArea textArea;

    /**
     * localization language pack
     */
    private final transient ResourceManager resourceManager;

    private IBISJRadioButtonMenuItem previousEncodingMenuItem;

    private String contentEncoding = null;

    public RTextEditor() {
        this(0, 0, new WorkbenchSyntaxTextArea(), true);
    }

    /**
     * Creates the text editor, optionally showing a line number gutter.<br>
     * <br>
     * Creates the toolbar buttons and their popup menus for syntax highlighting
     * and encoding.<br>
     * <br>
     * To change type of content and syntax highlighting, use
     * {@link #setSyntaxEditingStyle(String)}.<br>
     * <br>
     *
     * @see #setSyntaxEditingStyle(String)
     */
    private RTextEditor(final int iWidth, final int iHeight,
                        final RSyntaxTextArea textArea, final boolean showGutter) {
        super(textArea, showGutter);
        this.textArea = textArea;
        // Must be set before the buttons are created, because their actions read localized names
        // through getLangString.
        resourceManager = ResourceManager.getInstance(RTextEditor.class, "rtexteditor");
        setPreferredSize(new Dimension(iWidth, iHeight));

        syntaxMenu = new ISPopupMenu();
        syntaxHighlighting = createSyntaxHighlightingButton();

        // Created before the closing setSyntaxEditingStyle call, which may call removeAll on this
        // menu.
        encodingMenu = new ISPopupMenu();
        encodingButton = createEncodingButton();

        setBorder(BorderFactory.createEmptyBorder());
        new RSyntaxTextAreaLayouter(getTextArea()).initLayout();

        // never set null as the mime type!
        setSyntaxEditingStyle("text/xml");
    }

    private RolloverButton createEncodingButton() {
        return ComponentUtils.createButton(
                new EncodingMenuAction(getLangString("ChangeEncoding")),
                "Encoding");
    }

    private RolloverButton createSyntaxHighlightingButton() {
        return ComponentUtils.createButton(
                new SyntaxHighlightingAction(getLangString("ChangeSyntaxHighlighting")),
                "SyntaxHighlighting");
    }

    /**
     * adds a radio button menu item (name and action command = mimeType) to
     * the popup menu with action = set syntax highlighting of the text area
     * @param mimeType
     */
    public void addMimeTypeSupport(final String mimeType) {
        // Name and action command are both the mime type; showSyntaxHighlightingMenu reads the
        // action command to mark the current style.
        final IBISJRadioButtonMenuItem menuItem = IBISComponentFactory
                .createRadioButtonMenuItem(new AbstractAction(mimeType) {
                    @Override
                    public void actionPerformed(final ActionEvent e) {
                        setSyntaxEditingStyle(mimeType);
                    }
                })
                .withName(mimeType);

        syntaxMenu.add(menuItem);
        menuItem.setActionCommand(mimeType);
        // Menu items compare by identity, so adding the same mime type twice gives two separate
        // entries.
        syntaxItems.add(menuItem);
    }

    /**
     * removes all menu items of the syntax highlighting and the encoding
     * menu of this text editor
     */
    public void removeMimeTypeSupport() {
        syntaxMenu.removeAll();
        syntaxItems.clear();
        encodingMenu.removeAll();
    }

    /**
     * Changes the syntax highlighting of the text area. If the new style is XML and
     * the text area is empty, the encoding menu is cleared.
     * @param type the new syntax style
     */
    public void setSyntaxEditingStyle(final String type) {
        if (TRACER.isDebugEnabled()) {
            TRACER.debug("setSyntaxEditingStyle:" + type);
        }

        getTextArea().setSyntaxEditingStyle(type);

        // The comparison ignores case, so "TEXT/XML" also clears the menu. The menu is rebuilt
        // anyway whenever the encoding button is clicked.
        if (getTextArea().getSyntaxEditingStyle().equalsIgnoreCase("text/xml") && getTextArea().getText().isEmpty()) {
            encodingMenu.removeAll();
        }
    }

    /**
     * gets the current syntax highlighting of the text area
     * @return the current syntax style
     */
    public String getSyntaxEditingStyle() {
        return getTextArea().getSyntaxEditingStyle();
    }

    /**
     * gets the tool bar components to change
     *
     * - the syntax highlighting style
     * - the encoding of the text area
     * @return the tool buttons for the text area as array of components
     */
    public JComponent[] getToolBarComponents() {
        return new JComponent[] { syntaxHighlighting,
                                  encodingButton};
    }

    /**
     * Opens the encoding popup, which lists the server encodings as one radio group.
     */
    private class EncodingMenuAction extends AbstractToolsetAction {
        public EncodingMenuAction(String name) {
            super(name, ImageServer.getInstance().getScaledImageIcon(
                                "14x14/colored/icon_ruleset_14.png",
                                16, 16));
        }

        @Override
        public void perform(ActionEvent ev) {
            buildPopupMenu();
            // Converting the button's own screen position back into its coordinates yields (0, 0),
            // so the menu opens at y = button height, just below the left edge. The button must be
            // showing, or getLocationOnScreen throws.
            Point loc = encodingButton.getLocationOnScreen();
            SwingUtilities.convertPointFromScreen(loc, encodingButton);
            encodingMenu.show(encodingButton, loc.x, loc.y + encodingButton.getBounds().height);
        }

        private void buildPopupMenu() {
            encodingMenu.removeAll();

            // Items are recreated on every open, so the selection always reflects the current
            // contentEncoding.
            List<JMenuItem> menuItems = Arrays.stream(ServerConfiguration.getShortServerEncodings())
                    .sorted()
                    .map(encoding -> createMenuItem(encoding, getContentEncoding()))
                    .map(encodingMenu::add)
                    .collect(Collectors.toUnmodifiableList());

            // Grouped only after all items exist, so selecting one deselects the others.
            ComponentUtils.group(menuItems.toArray(JMenuItem[]::new));
        }

        private IBISJRadioButtonMenuItem createMenuItem(String encoding, String currentEncoding) {
            IBISJRadioButtonMenuItem menuItem = 
                    IBISComponentFactory.createRadioButtonMenuItem(new EncodingMenuItemAction(encoding))
                    .withName(encoding);
            // The listener is added before setSelected, but setSelected(true) fires SELECTED,
            // which savePreviousEncoding ignores.
            menuItem.addItemListener(this::savePreviousEncoding);
            // Never null here, because getContentEncoding falls back to UTF-8. The comparison
            // ignores case, so "utf-8" matches "UTF-8".
            menuItem.setSelected(currentEncoding.equalsIgnoreCase(encoding));
            return menuItem;
        }

        private void savePreviousEncoding(final ItemEvent event) {
            // Only the item losing the selection is kept, so a cancelled switch can restore it.
            if (event.getStateChange() == ItemEvent.DESELECTED) {
                previousEncodingMenuItem = (IBISJRadioButtonMenuItem) event.getItem();
            }
        }

        private String getContentEncoding() {
            // Until setContentEncoding is called with a non-null value, the text counts as
            // "UTF-8".
            return Optional.ofNullable(contentEncoding).orElse(StandardCharsets.UTF_8.name());
        }
    }

    /**
     * Action for one encoding entry. After the user confirms, it reinterprets the current text in
     * that charset.
     */
    private class EncodingMenuItemAction extends AbstractToolsetAction {
        private final String encoding;

        public EncodingMenuItemAction(String encoding) {
            super(encoding);
            this.encoding = encoding;
        }

        @Override
        public void perform(ActionEvent aeEvent) {
            // By the time this runs, the clicked item is already selected. On Cancel, the item
            // deselected by that click is reselected and the text stays as it is.
            boolean switchConfirmed = askUserToConfirmEncodingSwitch();
            if (!switchConfirmed) {
                selectPreviousEncoding();
                return;
            }
            String content = getTextArea().getText();
            if (content == null) {
                return;
            }
            try {
                Charset charset = Charset.forName(encoding);
                // getBytes() encodes with the JVM default charset, and those bytes are then
                // decoded with the chosen charset, so characters can change.
                getTextArea().setText(new String(content.getBytes(), charset));

                // Reached only if the charset exists. An unknown or illegal name throws an
                // IllegalArgumentException subtype, which leaves text and encoding untouched.
                setContentEncoding(encoding);
            } catch (IllegalArgumentException e) {
                TRACER.info(String.format("Switching to charset %s failed.", encoding), e);
            }
        }

        private void selectPreviousEncoding() {
            if (previousEncodingMenuItem != null) {
                previousEncodingMenuItem.setSelected(true);
            }
        }

        private boolean askUserToConfirmEncodingSwitch() {
            int selection = IBISMessage
                .getInstance()
                .showWarningOkCancel(
                        RTextEditor.this,
                        getLangString("EncodingWarningQuestion"),
                        getLangString("EncodingTitle"));
            // 0 = OK
            return selection == 0;
        }

    }

    /**
     * button action for the syntax highlighting button
     */
    private class SyntaxHighlightingAction extends AbstractToolsetAction {
        public SyntaxHighlightingAction(String name) {
            super(name, ImageServer.getInstance().getScaledImageIcon(
                                "16x16/colored/context-menu_info_16.png",
                                16, 16));
        }

        @Override
        public void perform(ActionEvent aeEvent) {
            showSyntaxHighlightingMenu();
        }
    }

    /**
     * opens menu for the syntax highlighting of the text area in order to select
     * one mime type.
     * The item matching the current style is selected.
     */
    protected void showSyntaxHighlightingMenu() {
        // Only the part from '/' on is compared, so "application/xml" and "text/xml" both match as
        // "/xml". Styles and action commands must contain '/', or substring(-1) throws.
        final String currentType = getTextArea().getSyntaxEditingStyle().substring(
                getTextArea().getSyntaxEditingStyle().indexOf('/'));

        for ( final JRadioButtonMenuItem it : syntaxItems ) {
            String sType = it.getActionCommand().substring(it.getActionCommand().indexOf('/'));
            it.setSelected(sType.equals(currentType));
        }

        final Point loc = syntaxHighlighting.getLocationOnScreen();
        SwingUtilities.convertPointFromScreen(loc, syntaxHighlighting);
        syntaxMenu.show(syntaxHighlighting, loc.x, loc.y + syntaxHighlighting.getBounds().height);
    }

    public void setHeader(final JScrollPane header) {
    }

    public Document getDocument() {
        return textArea.getDocument();
    }

    public void cut() {
        textArea.cut();
    }

    public void copy() {
        textArea.copy();
    }

    public void paste() {
        textArea.paste();
    }

    public void setEditable(final boolean editable) {
        textArea.setEditable(editable);
    }

    public boolean isEditable() {
        return textArea.isEditable();
    }

    @Override
    public RSyntaxTextArea getTextArea() {
        return textArea;
    }

    public int getCaretPosition() {
        return textArea.getCaretPosition();
    }

    public void setCaretPosition(final int pPos) {
        textArea.setCaretPosition(pPos);
    }

    public String getText() {
        return getTextArea().getText();
    }

    public void setText(final String pText) {
        if (pText != null) {
            // Empty text yields 0 through orElse, so folding is left alone.
            int longestLineLength = pText.lines()
                    .mapToInt(String::length)
                    .max()
                    .orElse(0);
            // A single 500000-character line turns folding off. Nothing here turns it back on for
            // later, shorter texts. The check runs before setText, so folding is already off when
            // the new text arrives.
            if (longestLineLength > 450000) {
                //do not fold a document with long lines to not block the UI
                getTextArea().setCodeFoldingEnabled(false);
            }
        }
        // A null text is passed on without the line check.
        getTextArea().setText(pText);
    }

    public Highlighter getHighlighter() {
        return textArea.getHighlighter();
    }

    @Override
    public void replace(final String searchText, final String replaceText,
                        final boolean replaceAll, final boolean caseSense,
                        final boolean isWholeWord, final boolean isRegEx,
                        final boolean isSearchForward) {
        // One atomic edit makes a replace-all a single undo step, so undoReplace reverts it in one
        // call. The finally block closes the edit even if the search throws, for example on an
        // invalid regular expression.
        textArea.beginAtomicEdit();
        try {
            final SearchContext sx = new SearchContext();
            sx.setSearchFor(searchText);
            sx.setReplaceWith(replaceText);
            sx.setMatchCase(caseSense);
            sx.setWholeWord(isWholeWord);
            sx.setRegularExpression(isRegEx);
            sx.setSearchForward(isSearchForward);
            if (replaceAll) {
                SearchEngine.replaceAll(textArea, sx);
            } else {
                SearchEngine.replace(textArea, sx);
            }
        } finally {
            textArea.endAtomicEdit();
        }
    }

    @Override
    public void undoReplace() {
        // Undoes whatever the last action was; if the user typed after the replace, that typing is
        // undone instead.
        textArea.undoLastAction();
    }

    /**
     * Only records the name, which preselects the encoding menu; the text itself is not converted.
     */
    public void setContentEncoding(final String encoding) {
        this.contentEncoding = encoding;
    }

    private String getLangString(final String key) {
        return resourceManager.getString(key);
    }
}
