/*
 * Provides a Swing HTML editor and viewer. The pane edits through an HTMLEditorKit, inserts a <br>
 * when Enter is pressed, and builds a formatting toolbar on first request with bold, italic,
 * underline, font size, text color, web link and mail link controls. Static helpers parse HTML
 * strings into documents and strip the body wrapper, the leading standard paragraph and the line
 * breaks; getText and getHTMLTextData chain those helpers over the pane's raw HTML. The link
 * actions read the href of the anchor at the caret, show a dialog and replace the anchor with the
 * edited href. While the pane is read-only, a hyperlink listener opens activated links through an
 * application profile.
 */
package com.velnonex.ibis.configuration.ui.components;

import com.velnonex.ibis.configuration.module.wizard.DimensionUtil;
import com.velnonex.ibis.configuration.profiles.application.ApplicationProfileHelper;
import com.velnonex.ibis.configuration.ui.dialog.AbstractDialog;
import com.velnonex.ibis.configuration.ui.layout.PropertyLayout;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.Colors;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.StringUtil;

import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.io.StringReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.text.DefaultCaret;
import javax.swing.text.DefaultEditorKit;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyledEditorKit;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.HTMLEditorKit;

import org.apache.commons.lang3.StringEscapeUtils;

/**
 * Holds a caller-set name, a mandatory flag, a toolbar created on first use and a hyperlink
 * listener that exists only while the pane is not editable.
 */
public class IBISHTMLComponent extends JTextPane implements I_IBISComponent
{
    private static final IBISTracer Tracer = IBISTracer.getTracer(IBISHTMLComponent.class);

    /**
     * Used by getName to build a fallback name when no Swing name has been set.
     */
    private String componentName = "";
    /**
     * Stays null until getToolBar first runs; after that the same panel is returned each time.
     */
    private JComponent toolBar;
    /**
     * Set by setEditable(false) and cleared again by setEditable(true), so at most one listener
     * instance is registered at a time.
     */
    private HyperlinkController hyperlinkController;

    /**
     * Both helpers are attached to this pane in the constructor.
     */
    protected IBISTextComponentUndoRedoSupport undoRedoSupport = new IBISTextComponentUndoRedoSupport();
    protected IBISTextComponentContextMenuSupport contextMenu = new IBISTextComponentContextMenuSupport();

    /**
     * Only stored and reported by this class; nothing here reads it to change behaviour.
     */
    private boolean isMandatory = false;
    
    /**
     * The HTMLEditorKit must be installed first, because it replaces the document with an
     * HTMLDocument, and getHTMLDocument and getHTMLEditorKit cast to those types.
     */
    public IBISHTMLComponent()
    {
        super();

        setEditorKit(new HTMLEditorKit());

        // Prevent that a <meta /> tag, which contains a charset definition, will change text encoding
        getDocument().putProperty("IgnoreCharsetDirective", Boolean.TRUE);
        // Sets the line separator used when the document is written out, so getText output
        // contains "\n" line ends, which extractNewLines then turns into spaces.
        getDocument().putProperty("__EndOfLine__", "\n");

        // Overrides the Enter key so it adds a <br> line break inside the current paragraph
        // instead of splitting the paragraph.
        getActionMap().put(DefaultEditorKit.insertBreakAction, new AbstractAction()
        {
            public void actionPerformed(ActionEvent e)
            {
                try
                {
                    // The insert position is read before the edit, so the caret can be placed
                    // directly after the new break.
                    int offset = getCaretPosition();

                    // With pop and push depth 0 the break is inserted at the current element
                    // level, without closing or opening any enclosing elements.
                    getHTMLEditorKit().insertHTML(getHTMLDocument(), offset, "<br>", 0, 0, HTML.Tag.BR);
                    // The break takes up one character in the document, so offset + 1 is the
                    // position right after it.
                    setCaretPosition(offset + 1);
                }
                catch (Exception ex)
                {
                    //ignore this error
                }
            }
        });

        // Use the component's font and foreground color for the HTML content.
        putClientProperty("JEditorPane.honorDisplayProperties", Boolean.TRUE);

        // Keep the caret state when the component loses focus.
        setCaret(new DefaultCaret()
        {
            // Do not call super, so losing the focus is ignored
            @Override
            public void focusLost(FocusEvent e)
            {
            }
        });

        // Undo/redo and the context menu are installed after the editor kit, so they attach to the
        // final HTML document.
        undoRedoSupport.installUndoRedoHandlers(this);
        contextMenu.installPopupMenu(this);
        setBackground(Colors.backgroundColor);
    }

    /**
     * Create a {@code HTMLDocument} from a given html {@code String}
     * @param html the html {@code String}.
     * @return {@code HTMLDocument} or {@code null}, if an exception was thrown
     */
    public static HTMLDocument createHTMLDocument(final String html)
    {
        // Callers must handle a null result; asPlainText checks for it before reading the text.
        HTMLDocument htmlDocument = null;
        try
        {
            htmlDocument = new HTMLDocument();
            StringReader reader = new StringReader(html);
            HTMLEditorKit kit = new HTMLEditorKit();
            // Parses the whole string into the fresh document starting at offset 0, using the same
            // kit type as the pane.
            kit.read(reader, htmlDocument, 0);
        }
        catch (Exception ex)
        {
            Tracer.error("Could not create a HTMLDocument from the given html String.", ex);
        }

        return htmlDocument;
    }

    /**
     * Get the given html fragment as plain text.
     * HTML line breaks are kept by replacing them with a marker before parsing.
     *
     * @param htmlFragment a string with html content
     * @return the formated text, without any html tags. HTML line breaks will be replaces with javas \n
     */
    public static String asPlainText(final String htmlFragment)
    {
        // A null or empty input is returned unchanged, without any parsing.
        String result = htmlFragment;

        if (StringUtil.isSet(result))
        {
            try
            {
                // Only the exact lowercase "<br>" is protected; forms such as "<BR>" or "<br/>"
                // are parsed as normal tags. For example, "a<br>b" becomes "a@@@BR@@@b", parses to
                // text containing that marker, and ends as "a\nb" after the marker is replaced and
                // the text trimmed.
                result = StringUtil.replace(result, "<br>", "@@@BR@@@");

                HTMLDocument htmlDocument = createHTMLDocument(result);
                if (htmlDocument != null)
                {
                    // Reads the text of the whole document, which also includes the line breaks
                    // that the parser adds at block ends; the trim below removes those at the
                    // edges.
                    result = htmlDocument.getText(0, htmlDocument.getLength());
                    result = StringUtil.replace(result, "@@@BR@@@", "\n");
                    result = result.trim();
                }
            }
            catch (Exception ex)
            {
                Tracer.error("Could not get the given html fragment as plain text.", ex);
            }
        }

        return result;
    }

    public String getComponentName()
    {
        return componentName;
    }

    public void setComponentName(String componentName)
    {
        this.componentName = componentName;
    }

    /**
     * If no Swing name is set, builds one from the parent's name and componentName. For example,
     * parent "form" and componentName "notes" give "form.notes.HTMLComponent"; without a parent
     * the result is "null.notes.HTMLComponent".
     */
    public String getName()
    {
        if (StringUtil.isSet(super.getName()))
        {
            return super.getName();
        }
        else
        {
            String parentName = "null";
            if (getParent() != null)
            {
                parentName = getParent().getName();
            }
            return parentName + "." + getComponentName() + ".HTMLComponent";
        }
    }

    public void setMandatory(boolean isMandatory) {
		this.isMandatory=isMandatory;
	}
    
    public boolean isMandatory () {
    	return isMandatory;
    }
    
    /**
     * Creates the toolbar on the first call only; every later call returns the same panel, so
     * callers can embed it once.
     */
    public JComponent getToolBar()
    {
        if (toolBar == null)
        {
            toolBar = createHTMLToolbar();
        }
        return toolBar;
    }

    /**
     * Keeps the hyperlink listener in step with the editable state. The null checks stop a second
     * listener from being added and stop a remove call on a listener that was never added.
     */
    public void setEditable(boolean editable)
    {
        super.setEditable(editable);

        if (editable)
        {
            if (hyperlinkController != null)
            {
                removeHyperlinkListener(hyperlinkController);
                hyperlinkController = null;
            }
        }
        else
        {
            if (hyperlinkController == null)
            {
                hyperlinkController = new HyperlinkController();
                addHyperlinkListener(hyperlinkController);
            }
        }
    }

    /**
     * Valid only while the kit set in the constructor is still installed; a different kit would
     * cause a ClassCastException here.
     */
    private HTMLEditorKit getHTMLEditorKit()
    {
        return (HTMLEditorKit) getEditorKit();
    }

    /**
     * Valid only while the document is the HTMLDocument created by the HTML kit.
     */
    private HTMLDocument getHTMLDocument()
    {
        return (HTMLDocument) getDocument();
    }

    /**
     * Same as getHTMLTextData, except that HTML entities are unescaped first, so "&lt;" comes back
     * as "<".
     */
    public String getText()
    {
        // Returns only the body content, without the standard paragraph and with newlines replaced by spaces.
        return extractNewLines(extractStandardParagraph(extractHTMLBody(getHTML()).trim()).trim());
    }

    /**
     * Get the body content of the raw html text of the component, without the
     * standard paragraph. HTML entities are not unescaped; newlines are replaced by spaces.
     *
     * @return the html text content of the component
     */
    public String getHTMLTextData()
    {
        // For example, raw text "<html><body><p style=\"margin-top: 0\">Hi\n
        // there</p></body></html>" gives the body, then "Hi\n  there" once the paragraph is
        // removed, then "Hi there". Entities such as "&lt;" stay escaped here.
        return extractNewLines(extractStandardParagraph(extractHTMLBody(getHTMLText()).trim()).trim());
    }

    /**
     * A helper method to extract the body content from a complete html content.
     * @param htmlContent the complete html content.
     * @return The extracted body content
     */
    public static String extractHTMLBody(final String htmlContent)
    {
        // Null or empty input gives "", so the chained calls in getText and getHTMLTextData always
        // receive a non-null string.
        if (StringUtil.isNotSet(htmlContent))
        {
            return "";
        }

        // Only the all-lowercase and all-uppercase tag spellings are found; a mixed-case "<Body"
        // leaves the opening part in place.
        int bodyTagPos = htmlContent.indexOf("<body");
        if (bodyTagPos < 0)
        {
            bodyTagPos = htmlContent.indexOf("<BODY");
        }

        String result = htmlContent;
        if (bodyTagPos >= 0)
        {
            // Skips past the '<' and then past the next '>', so any attributes on the body tag are
            // dropped along with the tag.
            result = result.substring(bodyTagPos + 1);

            bodyTagPos = result.indexOf(">");
            if (bodyTagPos >= 0)
            {
                result = result.substring(bodyTagPos + 1);
            }
        }

        // The closing tag is searched for even when no opening tag was found, so content with only
        // "</body>" is still cut before it.
        bodyTagPos = result.indexOf("</body");
        if (bodyTagPos < 0)
        {
            bodyTagPos = result.indexOf("</BODY");
        }

        if (bodyTagPos >= 0)
        {
            result = result.substring(0, bodyTagPos);
        }

         return result;
    }

    /**
     * A helper method to extract the initial and final standard paragraph, which may has been inserted by this component,
     * from a string with simple html content, optionally inside its body
     * @param htmlContent a string with html content, optionally inside its body
     * @return the content without the enclosing standard paragraph
     */
    public static String extractStandardParagraph(final String htmlContent)
    {
        // The opening paragraph must match this exact string at the very start. If it matches but
        // the string does not end in "</p>", only the opening part is removed; for example "<p
        // style=\"margin-top: 0\">x" becomes "x".
        String result = htmlContent;

        if (StringUtil.isSet(htmlContent))
        {
            final String standardStartParagraph = "<p style=\"margin-top: 0\">";
            final String standardEndParagraph = "</p>";

            if (result.startsWith(standardStartParagraph))
            {
                result = result.substring(standardStartParagraph.length());
                if (result.endsWith(standardEndParagraph))
                {
                    result = result.substring(0, result.length() - standardEndParagraph.length());
                    result = result.trim();
                }
            }
        }


        return result;
    }

    /**
     * Helper method to replace new lines with whitespaces.
     *
     * @param htmlContent the html content from the display area
     * @return a string which does not contain new lines
     */
    private static String extractNewLines(final String htmlContent)
    {
        // Each "\n" and the whitespace that follows it become a single space; for example "a\n
        // b" becomes "a b". Input must be non-null.
        return htmlContent.replaceAll("\\n\\s*", " ");
    }

    /**
     * Returns the html code rather than the flattened text, with HTML entities unescaped.
     * @return the unescaped html code of this component
     */
    public String getHTML()
    {
        // unescapeHtml3 covers the HTML 3.2 entity set, so "&lt;b&gt;" comes back as "<b>"; the
        // result is no longer safe to parse as the same markup.
        return StringEscapeUtils.unescapeHtml3(super.getText());
    }

    public String getHTMLText()
    {
        // Returns the document serialized by the HTML kit, including the html, head and body
        // wrapper and escaped entities.
        return super.getText();
    }

    private JComponent createHTMLToolbar()
    {
        // Each size becomes a combo item and is looked up as a "font-size-" action name when
        // selected.
        int[] fontSizes = {8, 10, 12, 14, 16, 24};
        Color[] colors = {Color.black, Colors.VELNONEX_RED, Colors.VELNONEX_YELLOW, Colors.VELNONEX_BLUE, Colors.VELNONEX_BEIGE,
            Colors.VELNONEX_GREEN, Colors.VELNONEX_DARK, Color.red, Color.blue, Color.green, Color.yellow,
            Color.orange, Color.magenta, Color.cyan, Color.pink, Color.gray};

        // -- Buttons -- //

        JButton boldButton = (JButton) IBISComponentFactory.createImageButton(
            "16x16/colored/edit_format_bold_16.png",
            BasePanel.getLangString("HTMLEditor.toolbar.tooltip.bold"),
            new BoldAction()).withName("Bold");

        JButton italicButton = (JButton) IBISComponentFactory.createImageButton(
            "16x16/colored/edit_format_italic_16.png",
            BasePanel.getLangString("HTMLEditor.toolbar.tooltip.italic"),
            new ItalicAction()).withName("Italic");

        JButton underlineButton = (JButton) IBISComponentFactory.createImageButton(
            "16x16/colored/edit_format_underline_16.png",
            BasePanel.getLangString("HTMLEditor.toolbar.tooltip.underline"),
            new UnderlineAction()).withName("Underline");

        // -- Combo boxes -- //

        IBISJComboBox<String> fontSizesCB = createFontSizeComboBox(fontSizes);
        // Index 3 of fontSizes is "14", which the combo shows as the starting size.
        fontSizesCB.setSelectedIndex(3);
        fontSizesCB.setPreferredSize(DimensionUtil.COMBOBOX_DIMENSION);

        IBISJComboBox<Color> colorsCB = createColorComboBox(colors);
        // Index 0 is black, the first entry of colors.
        colorsCB.setSelectedIndex(0);

        // -- HREFs -- //

        JButton urlButton = (JButton) IBISComponentFactory.createImageButton(
            "16x16/colored/edit_url_16.png",
            BasePanel.getLangString("HTMLEditor.toolbar.tooltip.url"),
            new UrlAction()).withName("URL");

        JButton mailButton = (JButton) IBISComponentFactory.createImageButton(
            "16x16/colored/edit_mail_16.png",
            BasePanel.getLangString("HTMLEditor.toolbar.tooltip.email"),
            new EMailAction()).withName("Mail");

        // Zero gaps in the FlowLayout keep the buttons flush; the struts below add the only
        // spacing, 10 pixels between groups and 5 between the two combo boxes.
        JPanel toolbar = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        toolbar.setBorder(null);

        toolbar.add(boldButton);
        toolbar.add(italicButton);
        toolbar.add(underlineButton);
        toolbar.add(Box.createHorizontalStrut(10));

        toolbar.add(fontSizesCB);
        toolbar.add(Box.createHorizontalStrut(5));
        toolbar.add(colorsCB);
        toolbar.add(Box.createHorizontalStrut(10));

        toolbar.add(urlButton);
        toolbar.add(mailButton);

        return toolbar;
    }

    /**
     * This action and the two below run the standard styled-text toggle and then return focus to
     * the pane, so typing can continue right after a toolbar click.
     */
    private class BoldAction extends StyledEditorKit.BoldAction
    {
        public void actionPerformed(ActionEvent e)
        {
            super.actionPerformed(e);
            IBISHTMLComponent.this.requestFocus();
        }
    }

    private class ItalicAction extends StyledEditorKit.ItalicAction
    {
        public void actionPerformed(ActionEvent e)
        {
            super.actionPerformed(e);
            IBISHTMLComponent.this.requestFocus();
        }
    }

    private class UnderlineAction extends StyledEditorKit.UnderlineAction
    {
        public void actionPerformed(ActionEvent e)
        {
            super.actionPerformed(e);
            IBISHTMLComponent.this.requestFocus();
        }
    }

    private IBISJComboBox<String> createFontSizeComboBox(final int[] fontSizes)
    {
        // The factory result is cast to the combo type; the cast fails if the factory returns a
        // different class.
        IBISJComboBox<String> comboBox = (IBISJComboBox) IBISComponentFactory.createComboBox().withName("FontSizes");
        comboBox.setToolTipText(BasePanel.getLangString("HTMLEditor.toolbar.tooltip.fontSize"));

        for (int fontSize : fontSizes)
        {
            comboBox.addItem(Integer.toString(fontSize));
        }

        // Looks up the action by name, so each listed size needs a matching "font-size-<n>" entry
        // in the action map; a missing entry causes a NullPointerException here.
        comboBox.addActionListener(e ->
        {
            String selectedSize = comboBox.getSelectedItemString();
            getActionMap().get("font-size-" + selectedSize).actionPerformed(null);
            requestFocus();
         });

        return comboBox;
    }

    /**
     * Reacts only to ACTIVATED events and ignores enter and exit events. The URL is null when the
     * href could not be formed into a URL, and such links do nothing.
     */
    private static class HyperlinkController implements HyperlinkListener
    {
        public void hyperlinkUpdate(HyperlinkEvent event)
        {
            if(event.getEventType() == HyperlinkEvent.EventType.ACTIVATED)
            {
                URL url = event.getURL();
                if (url != null)
                {
                    String profileName = "Browser";
                    // Links with the "mailto:" scheme go to the mail client profile; every other
                    // URL goes to the browser profile.
                    if (url.toExternalForm().startsWith("mailto:"))
                    {
                        profileName = "eMail Client";
                    }

                    ApplicationProfileHelper.runProfileUI(profileName, url, true);
                }
            }
        }
    }

    private IBISJComboBox<Color> createColorComboBox(final Color[] colors)
    {
        IBISJComboBox<Color> comboBox = (IBISJComboBox) IBISComponentFactory.createComboBox().withName("Colors");
        comboBox.setToolTipText(BasePanel.getLangString("HTMLEditor.toolbar.tooltip.fontColor"));
        // The renderer draws each entry as a colored swatch instead of the Color's text form.
        comboBox.setRenderer(new ColorComboBoxRenderer());

        for (Color color : colors)
        {
            comboBox.addItem(color);
        }

        comboBox.addActionListener(event ->
        {
            Color selectedColor = comboBox.getSelectedItem();
            // This pane is the event source, so the styled-text action finds this editor through
            // the source and applies the color to the current selection and the input attributes.
            // The name "Color" is only the action's label.
            new StyledEditorKit.ForegroundAction("Color", selectedColor).actionPerformed(new ActionEvent(this, -1, ""));
            requestFocus();
        });

        return comboBox;
    }

    /**
     * The color field keeps the last rendered value between getListCellRendererComponent and
     * paint.
     */
    private static class ColorComboBoxRenderer extends DefaultListCellRenderer
    {
        private Color color = Color.black;

        @Override
        public void paint(final Graphics g)
        {
            // Applies the stored color again just before painting, so the swatch keeps its color
            // even if the background changed after the cell was configured.
            setBackground(color);
            super.paint(g);
        }

        public Component getListCellRendererComponent(JList list, final Object value, final int index,
                boolean isSelected, boolean cellHasFocus)
        {
            // The superclass call sets up selection colors and the border first; the Color branch
            // then overrides the background and the text.
            super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);

            if (value instanceof Color)
            {
                // Three spaces give the cell a visible width with no readable text; values that
                // are not Colors keep the default rendering.
                setText("   ");
                color = (Color)value;
                setBackground(color);
            }

            return this;
        }
    }

    /**
     * Reads the anchor from the kit's input attributes, that is, the attributes at the caret, so
     * an existing mail link is prefilled only when the caret is inside it.
     */
    private static class EMailAction extends StyledEditorKit.StyledTextAction
    {
        public EMailAction()
        {
            super("edit-email-href");
        }

        public void actionPerformed(ActionEvent event)
        {
            JEditorPane editor = getEditor(event);
            if (editor != null)
            {
                StyledEditorKit kit = getStyledEditorKit(editor);
                MutableAttributeSet attr = kit.getInputAttributes();
                // An A attribute whose value is not an attribute set, or whose href is not a
                // String, is treated as having no existing link text.
                boolean anchor = (attr.isDefined(HTML.Tag.A));
                String existingMailto = null;
                if (anchor)
                {
                    Object aTagObject = attr.getAttribute(HTML.Tag.A);
                    if (aTagObject instanceof SimpleAttributeSet)
                    {
                        SimpleAttributeSet aTag = (SimpleAttributeSet) aTagObject;

                        Object hrefObject = aTag.getAttribute(HTML.Attribute.HREF);
                        if (hrefObject instanceof String)
                        {
                            existingMailto = (String) hrefObject;
                        }
                    }
                }

                EMailDialog dialog = new EMailDialog(editor, existingMailto);
                dialog.pack();
                dialog.pack();
                dialog.setLocationRelativeTo(dialog.getOwner());
                dialog.setVisible(true);
                // Focus goes back to the editor whether the dialog was cancelled or confirmed.
                editor.requestFocus();

                if (dialog.isCanceled())
                {
                    return;
                }

                // Any previous anchor is removed before the new one is added, so only the dialog's
                // href remains.
                if (anchor)
                {
                    attr.removeAttribute(HTML.Tag.A);
                }

                SimpleAttributeSet aTagAttributes = new SimpleAttributeSet();
                aTagAttributes.addAttribute(HTML.Attribute.HREF, dialog.getAsHREFValue());
                attr.addAttribute(HTML.Tag.A, aTagAttributes);
                // With replace set to false, the anchor is merged into the existing character
                // attributes of the selection, and other styling is kept.
                setCharacterAttributes(editor, attr, false);
            }
        }
    }

    /**
     * Converts between a mailto string and five separate input fields, in both directions.
     */
    private static class EMailDialog extends AbstractDialog
    {
        private final IBISJTextField to = IBISComponentFactory.createTextField().withName("To");
        private final IBISJTextField cc = IBISComponentFactory.createTextField().withName("CC");
        private final IBISJTextField bcc = IBISComponentFactory.createTextField().withName("BCC");
        private final IBISJTextField subject = IBISComponentFactory.createTextField().withName("Subject");
        private final IBISJTextArea body = IBISComponentFactory.createTabTextArea(4, 40).withName("Body");

        public EMailDialog(final Component parent, final String mailto)
        {
            super(getTopParentFrame(parent));

            // Only strings that start with "mailto:" are parsed; anything else leaves all fields
            // empty. For example, "mailto:x?cc=y&subject=Hi%20all" fills To with "x", CC with "y"
            // and Subject with "Hi all".
            if (StringUtil.isSet(mailto) && mailto.startsWith("mailto:"))
            {
                String toValue = "";
                String ccValue = "";
                String bccValue = "";
                String subjectValue = "";
                String bodyValue = "";

                String remainder = mailto.substring("mailto:".length());
                int questionMarkIdx = remainder.indexOf('?');
                if (questionMarkIdx == -1)
                {
                    toValue = remainder;
                }
                else
                {
                    toValue = remainder.substring(0, questionMarkIdx);
                    remainder = remainder.substring(questionMarkIdx + 1);
                    // Parameters without '=' and unknown keys are skipped. Keys are matched
                    // case-sensitively, and a repeated key keeps its last value.
                    List<String> params = StringUtil.explode("&", remainder);
                    for (String param : params)
                    {
                        int equalsSignIdx = param.indexOf('=');
                        if (equalsSignIdx != -1)
                        {
                            String key = param.substring(0, equalsSignIdx);
                            String value = param.substring(equalsSignIdx + 1);
                            if (key.equals("cc"))
                            {
                                ccValue = value;
                            }
                            if (key.equals("bcc"))
                            {
                                bccValue = value;
                            }
                            if (key.equals("subject"))
                            {
                                subjectValue = value;
                            }
                            if (key.equals("body"))
                            {
                                bodyValue = value;
                            }
                        }
                    }
                }
                
                // Values are stored with percent escapes, so they are decoded before being shown.
                this.to.setText(unmaskHTML(toValue));
                this.cc.setText(unmaskHTML(ccValue));
                this.bcc.setText(unmaskHTML(bccValue));
                this.subject.setText(unmaskHTML(subjectValue));
                this.body.setText(unmaskHTML(bodyValue));
            }

            buildDialog();
        }

        /**
         * Rebuilds the href as "mailto:" plus the escaped recipient, then adds "?" and the
         * non-empty parameters in the fixed order cc, bcc, subject, body. For example, To "x" and
         * Subject "Hi all" give "mailto:x?subject=Hi%20all"; all fields empty give just "mailto:".
         */
        public String getAsHREFValue()
        {
            String toValue = this.to.getText();
            String ccValue = this.cc.getText();
            String bccValue = this.bcc.getText();
            String subjectValue = this.subject.getText();
            String bodyValue = this.body.getText();

            StringBuilder result = new StringBuilder("mailto:");
            if (StringUtil.isSet(toValue))
            {
                result.append(maskHTML(toValue));
            }
            
            // The "?" is added only when at least one parameter has a value, so a recipient-only
            // link has no trailing "?".
            if (StringUtil.isSet(ccValue) 
                    || StringUtil.isSet(bccValue) 
                    || StringUtil.isSet(subjectValue)
                    || StringUtil.isSet(bodyValue))
            {
                result.append("?");
                List<String> params = new ArrayList<>();
                if (StringUtil.isSet(ccValue))
                {
                    params.add("cc=" + maskHTML(ccValue));
                }
                if (StringUtil.isSet(bccValue))
                {
                    params.add("bcc=" + maskHTML(bccValue));
                }
                if (StringUtil.isSet(subjectValue))
                {
                    params.add("subject=" + maskHTML(subjectValue));
                }
                if (StringUtil.isSet(bodyValue))
                {
                    params.add("body=" + maskHTML(bodyValue));
                }
                
                result.append(StringUtil.implode("&", params.toArray(new String[0])));
            }

            return result.toString();
        }
        
        protected String getDialogTitle()
        {
            return getLangString("HTMLEditor.dialog.email.title");
        }

        protected String getDialogDescription()
        {
            return getLangString("HTMLEditor.dialog.email.description");
        }

        protected JComponent getFirstFocusComponent()
        {
            return this.to;
        }

        /**
         * Any input, including all-empty fields, is accepted.
         */
        protected boolean validateDialog()
        {
            return true;
        }

        protected JComponent createInputPane()
        {
            // The label cells keep their natural size. Value fields fill the rest of the row
            // horizontally, because REMAINDER ends the row, and the body area also takes all extra
            // height through weighty 1.0.
            GridBagConstraints labelCol = new GridBagConstraints(GridBagConstraints.RELATIVE, GridBagConstraints.RELATIVE, 1, 1, 0.0D, 0.0D, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(0, 0, 5, 0), 0, 0);
            GridBagConstraints valueCol = new GridBagConstraints(GridBagConstraints.RELATIVE, GridBagConstraints.RELATIVE, GridBagConstraints.REMAINDER, 1, 1.0D, 0.0D, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 10, 5, 0), 0, 0);
            GridBagConstraints valueTACol = new GridBagConstraints(GridBagConstraints.RELATIVE, GridBagConstraints.RELATIVE, GridBagConstraints.REMAINDER, 1, 1.0D, 1.0D, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 10, 5, 0), 0, 0);

            JPanel panel = new IBISJPanel(new GridBagLayout());
            panel.setBorder(INPUT_PANE_BORDER);

            panel.add(new IBISJLabel(getLangString("HTMLEditor.dialog.email.label.recipient")), labelCol);
            panel.add(this.to, valueCol);
            panel.add(new IBISJLabel(getLangString("HTMLEditor.dialog.email.label.cc")), labelCol);
            panel.add(this.cc, valueCol);
            panel.add(new IBISJLabel(getLangString("HTMLEditor.dialog.email.label.bcc")), labelCol);
            panel.add(this.bcc, valueCol);
            panel.add(new IBISJLabel(getLangString("HTMLEditor.dialog.email.label.subject")), labelCol);
            panel.add(this.subject, valueCol);
            panel.add(new IBISJLabel(getLangString("HTMLEditor.dialog.email.label.content")), labelCol);
            JScrollPane bodyScrollPane = new JScrollPane(this.body);
            panel.add(bodyScrollPane, valueTACol);
            
            return panel;
        }

        private String maskHTML(String str) 
        {
            if (str == null)
            {
                return null;
            }
            
            StringBuilder buf = new StringBuilder();
            char[] chars = str.toCharArray();

            for (char c : chars)
            {
                switch(c)
                {
                    case '\n':
                        buf.append("%0A");
                        break;

                    case '\r':
                        buf.append("%0D");
                        break;

                    case '*':
                        buf.append("%2A");
                        break;

                    case '\u00fc':
                        buf.append("%FC");
                        break;

                    case '\u00df':
                        buf.append("%DF");
                        break;

                    case '\u00c4':
                        buf.append("%C4");
                        break;

                    case '\u00e4':
                        buf.append("%E4");
                        break;

                    case '\u00d6':
                        buf.append("%D6");
                        break;

                    case '\u00f6':
                        buf.append("%F6");
                        break;

                    case '\u00dc':
                        buf.append("%DC");
                        break;

                    case '!':
                        buf.append("%21");
                        break;

                    case '#':
                        buf.append("%23");
                        break;

                    case '/':
                        buf.append("%2F");
                        break;

                    case '%':
                        buf.append("%25");
                        break;

                    case '&':
                        buf.append("%26");
                        break;

                    case '?':
                        buf.append("%3F");
                        break;

                    case '>':
                        buf.append("%3E");
                        break;
                    
                    case '<':
                        buf.append("%3C");
                        break;
                        
                    case ' ':
                        buf.append("%20");
                        break;
                        
                    default:
                        buf.append(c);
                        break;
                }
            }
            
            return buf.toString();
        }
        
        /**
         * Replaces each listed escape throughout the whole string, one code after another; escapes
         * not in this list, such as "%40", stay as they are.
         */
        private String unmaskHTML(String str)
        {
            String result = str;
            
            result = StringUtil.replace(result, "%0A", "\n");
            result = StringUtil.replace(result, "%0D", "\r");
            result = StringUtil.replace(result, "%20", " ");
            result = StringUtil.replace(result, "%21", "!");
            result = StringUtil.replace(result, "%23", "#");
            result = StringUtil.replace(result, "%26", "&");
            result = StringUtil.replace(result, "%25", "%");
            result = StringUtil.replace(result, "%2A", "*");
            result = StringUtil.replace(result, "%2F", "/");
            result = StringUtil.replace(result, "%3C", "<");
            result = StringUtil.replace(result, "%3E", ">");
            result = StringUtil.replace(result, "%3F", "?");
            
            result = StringUtil.replace(result, "%C4", "\u00c4");
            result = StringUtil.replace(result, "%E4", "\u00e4");
            result = StringUtil.replace(result, "%D6", "\u00d6");
            result = StringUtil.replace(result, "%F6", "\u00f6");
            result = StringUtil.replace(result, "%DC", "\u00dc");
            result = StringUtil.replace(result, "%FC", "\u00fc");
            result = StringUtil.replace(result, "%DF", "\u00df");
            
            return result;
        }
        
        /**
         * Fixed name for this dialog, used in place of a caller-set one.
         */
        public String getComponentName()
        {
            return "EMail";
        }
    }

    /**
     * Follows the same steps as the mail action, but the href is edited as a single free-text
     * field, with no scheme check or escaping.
     */
    private static class UrlAction extends StyledEditorKit.StyledTextAction
    {
        public UrlAction()
        {
            super("edit-general-href");
        }

        public void actionPerformed(ActionEvent event)
        {
            JEditorPane editor = getEditor(event);
            if (editor != null)
            {
                StyledEditorKit kit = getStyledEditorKit(editor);
                MutableAttributeSet attr = kit.getInputAttributes();
                boolean anchor = (attr.isDefined(HTML.Tag.A));
                String existingUrl = null;
                if (anchor)
                {
                    Object aTagObject = attr.getAttribute(HTML.Tag.A);
                    if (aTagObject instanceof SimpleAttributeSet)
                    {
                        SimpleAttributeSet aTag = (SimpleAttributeSet) aTagObject;

                        Object hrefObject = aTag.getAttribute(HTML.Attribute.HREF);
                        if (hrefObject instanceof String)
                        {
                            existingUrl = (String) hrefObject;
                        }
                    }
                }

                UrlDialog dialog = new UrlDialog(editor, existingUrl);
                dialog.pack();
                dialog.pack();
                dialog.setLocationRelativeTo(dialog.getOwner());
                dialog.setVisible(true);
                editor.requestFocus();

                if (dialog.isCanceled())
                {
                    return;
                }

                if (anchor)
                {
                    attr.removeAttribute(HTML.Tag.A);
                }

                SimpleAttributeSet aTagAttributes = new SimpleAttributeSet();
                aTagAttributes.addAttribute(HTML.Attribute.HREF, dialog.getAsHREFValue());
                attr.addAttribute(HTML.Tag.A, aTagAttributes);
                setCharacterAttributes(editor, attr, false);
            }
        }
    }

    private static class UrlDialog extends AbstractDialog
    {
        private final IBISJTextField href;

        public UrlDialog(final Component parent, final String href)
        {
            super(getTopParentFrame(parent));
            // The text field is prefilled with the existing href of the anchor at the caret and is
            // created before buildDialog runs.
            this.href = IBISComponentFactory.createTextField(href, 40).withName("HRef");
            buildDialog();
        }

        public String getAsHREFValue()
        {
            // Returned exactly as typed; an empty field produces an anchor with an empty href.
            return this.href.getText();
        }

        protected String getDialogTitle()
        {
            return getLangString("HTMLEditor.dialog.url.title");
        }

        protected String getDialogDescription()
        {
            return getLangString("HTMLEditor.dialog.url.description");
        }

        protected JComponent getFirstFocusComponent()
        {
            return this.href;
        }

        protected boolean validateDialog()
        {
            // No check is made on the address, so any text is accepted as the link target.
            return true;
        }

        protected JComponent createInputPane()
        {
            JPanel panel = new IBISJPanel(new PropertyLayout());
            panel.setBorder(INPUT_PANE_BORDER);

            panel.add(new JLabel(getLangString("HTMLEditor.dialog.url.label.hrefAddress")));
            panel.add(this.href);

            return panel;
        }

        public String getComponentName()
        {
            // Fixed name for this dialog, used in place of a caller-set one.
            return "URL";
        }
    }
}
