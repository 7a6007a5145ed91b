/*
 * Provides the XML and text editing area of an XmlPanel, on top of RTextEditor. Content set
 * through setText or setData is sniffed for its MIME type, and the result drives the syntax style.
 * The style in turn tells the owning panel which MIME set to use and whether its EDI and html
 * children stay compatible. Search results are kept as a list of highlight handles with a current
 * index, which search, next, previous and getSearchCount share. The pretty-print and line-wrap
 * popup items are created in the constructor and must exist before any non-null setText call,
 * because setText updates both.
 */
package com.velnonex.ibis.configuration.utils.xmltree;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJCheckBoxMenuItem;
import com.velnonex.ibis.configuration.ui.components.IBISJMenuItem;
import com.velnonex.ibis.configuration.ui.util.ResourceManager;
import com.velnonex.ibis.configuration.utils.GfxUtil;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.utils.WorkSpace;
import com.velnonex.ibis.configuration.utils.XmlUtilUI;
import com.velnonex.ibis.configuration.utils.editor.RTextEditor;
import com.velnonex.ibis.configuration.utils.options.XMLEditorDialogOptions;
import com.velnonex.ibis.configuration.utils.xsd.XsdDocument;
import com.velnonex.ibis.configuration.workflowtool.twf.testresults.EDIXmlPanel;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.XmlUtil;
import com.velnonex.ibis.utils.mime.IBISContentType;
import com.velnonex.ibis.utils.xml.ns.NamespaceAware;

import java.awt.Color;
import java.awt.Component;
import java.awt.FontMetrics;
import java.awt.Toolkit;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetAdapter;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.event.ActionEvent;
import java.awt.geom.Rectangle2D;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.JMenuItem;
import javax.swing.event.UndoableEditListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultHighlighter;
import javax.swing.text.Highlighter;
import javax.swing.text.JTextComponent;
import javax.swing.undo.UndoableEditSupport;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.io.OutputFormat;

/**
 * This is a special Text Area used to display and edit XML data in the XML Tab
 * of the {@link XmlPanel}. It extends the {@link RTextEditor} by adding XML
 * specific features like search highlighting, pretty printing and Syntax Highlighting.
 *
 */
public class XmlTextArea extends RTextEditor implements XmlPanelTextChild {
    private static final IBISTracer TRACER = IBISTracer.getTracer(XmlTextArea.class);
    private final XmlPanel myPanel;

    private final transient ResourceManager resourceManager = ResourceManager.getInstance(XmlTextArea.class, "xmltextarea");
    /**
     * Two painters: one for every search match and one that marks the currently selected match.
     */
    private final transient Highlighter.HighlightPainter highlighter, selectHighlighter;
    /**
     * Highlight handles for the current search, in increasing offset order because doSearchText
     * scans the text forward; highlightIndex points into this list.
     */
    private final List<Highlighter.Highlight> myHighlights = new ArrayList<>();
    private transient UndoableEditListener undoableEditListener;
    /**
     * Zero-based index of the selected match in myHighlights; getSearchCount reports it one-based.
     */
    private int highlightIndex = 0;
    private JMenuItem prettyPrintMenuItem;
    private Map<String, String> declaredNamespaces;

    /**
     * Set only by setType and never cleared here; once true, setSyntaxEditingStyle stops changing
     * the editor style but still updates the panel.
     */
    private boolean isStaticContentStyle = false;
    /**
     * Number of matches from the last completed doSearchText; an interrupted search leaves the
     * previous value.
     */
    private int totalSearchCount;

    private IBISJCheckBoxMenuItem lineWrapCheckboxMenuItem;

    /**
     * Creates the text area for the given panel and sets up the drop target,
     * the highlight painters and the popup menu items.
     */
    public XmlTextArea(XmlPanel myPanel) {
        this.myPanel = myPanel;
        addMimeTypeSupportForXml();
        addMimeTypeSupportForText();

        // The drop target accepts copy or move drags of tree nodes and places the caret under the
        // mouse while dragging.
        setDropTarget(new DropTarget(this, DnDConstants.ACTION_COPY_OR_MOVE, new DropTargetAdapter() {

            @Override
            public void dragEnter(DropTargetDragEvent evt) {
                evt.acceptDrag(evt.getDropAction());
            }

            @Override
            public void drop(DropTargetDropEvent event) {
                try {
                    XmlProcessingTreeNode treeNode = (XmlProcessingTreeNode) event.getTransferable().getTransferData(XmlNodeTransferable.getSerializedDataFlavor());

                    // A read-only area rejects nothing explicitly; the node text is inserted at
                    // the caret only when editable.
                    if (isEditable()) {
                        event.acceptDrop(event.getDropAction());
                        getDocument().insertString(getCaretPosition(), treeNode.getXmlNode().asXML(), null);
                    }

                } catch (Exception e) {
                    // A transferable that cannot give a tree node, or a failed insert, ends up
                    // here.
                    event.rejectDrop();
                }
                event.dropComplete(true);
            }

            @Override
            public void dragOver(DropTargetDragEvent event) {
                // Finds the caret by measuring ever longer prefixes of the whole text until their
                // pixel width reaches the mouse x; e.g. with 7-pixel glyphs and x=20 the loop
                // stops after the prefix width reaches 21, so the index stays within the text
                // length.
                FontMetrics m = getGraphics().getFontMetrics();
                int i = 0;
                int x = 0;
                while ((x < event.getLocation().x) && (i <= getText().length())) {
                    x = m.stringWidth(getText().subSequence(0, i).toString());
                    i++;
                }
                requestFocus();
                setCaretPosition(Math.min(i, getText().length()));
            }
        }));

        // The match painter uses the current background passed through GfxUtil.changeBrightness
        // with -25; the selection painter uses a fixed RGB color.
        highlighter = new DefaultHighlighter.DefaultHighlightPainter(GfxUtil.changeBrightness(getBackground(), -25));
        selectHighlighter = new DefaultHighlighter.DefaultHighlightPainter(new Color(246, 229, 162));
        // Order matters: both popup items must exist before setText can run with non-null text.
        setPrettyPrintMenuItem();
        setLineWrapMenuItem();
    }

    /**
     * Only stored and returned here; the text area itself does not read this map.
     */
    public void setDeclaredNamespaces(Map<String, String> map) {
        declaredNamespaces = map;
    }

    public Map<String, String> getDeclaredNamespaces() {
        return declaredNamespaces;
    }

    public void addMimeTypeSupportForXml() {
        addMimeTypeSupport("text/xml");
    }

    /**
     * Registers each supported type with the base editor so the syntax highlighting menu can offer
     * it.
     */
    public void addMimeTypeSupportForText() {
        addMimeTypeSupport("text/javascript");
        addMimeTypeSupport("text/java");
        addMimeTypeSupport("application/json");
        addMimeTypeSupport("text/html");
        addMimeTypeSupport("text/css");
        addMimeTypeSupport("text/sql");
        addMimeTypeSupport("text/plain");
    }

    @Override
    protected void showSyntaxHighlightingMenu() {
        // Choosing a style from the menu can change whether pretty printing applies, so the item's
        // visibility is recomputed.
        super.showSyntaxHighlightingMenu();
        setPrettyPrintMenuItem();
    }

    /**
     * Used for both JavaScript and JSON; if the formatter throws, setText is never reached, so the
     * text stays unchanged and the error is shown.
     */
    private void runJavaScriptBeautifier(String jsScriptStyle) {
        try {
            JavaScriptFormatter jsf = new JavaScriptFormatter();
            setText(jsf.formatJavaScript(this.getText()));
            setSyntaxEditingStyle(jsScriptStyle);
            setPrettyPrintMenuItem();
        } catch (Exception e) {
            IBISMessage.getInstance().showError(e);
        }
    }

    @Override
    public void setText(String text) {
        // The caret is remembered because replacing the text resets it.
        int p = getCaretPosition();
        super.setText(text);
        if (text != null) {
            // The type is sniffed from the raw bytes; plain text that passes the JavaScript
            // heuristic is upgraded to text/javascript.
            IBISContentType ibisContentType = IBISContentType.newInstance(text.getBytes());
            String mimeType = ibisContentType.toString();
            if (mimeType.equals("text/plain") && (isJavascript(text))) {
                mimeType = ("text/javascript");
            }
            if (isTextAreaMime(mimeType)) {
                setSyntaxEditingStyle(mimeType);
            } else {
                // For types outside the editor's list, the text counts as JSON if Jackson can
                // parse it; otherwise it falls back to plain text.
                try {
                    ObjectMapper objMapper = new ObjectMapper();
                    objMapper.readTree(text);
                    setSyntaxEditingStyle("application/json");
                } catch (Exception e) {
                    setSyntaxEditingStyle("text/plain");
                }
            }

            // The detected charset is also passed on to the editor, and the popup items are synced
            // to the new style and wrap state.
            setContentEncoding(ibisContentType.getCharset());
            setPrettyPrintMenuItem();
            updateLineWrapPopupMenuItem();
        }
        // Restores the old caret; if the new text is shorter, setCaretPosition throws and the
        // caret stays where super.setText put it.
        try {
            setCaretPosition(Math.max(p, 0));
        } catch (Exception e) {
            // the previous caret position may no longer exist in the new text
        }
    }

    @Override
    public JTextComponent getTextComponent() {
        return getTextArea();
    }

    /**
     * A cheap keyword test, e.g. "function f() { return 1; }" passes, while text with "function"
     * but neither "var" nor "return" does not.
     */
    private boolean isJavascript(String text) {
        return (text.contains("function") && (text.contains("var") || text.contains("return")));
    }

    /**
     * Fixes the editor style to the given type, so later automatic detection cannot change it.
     */
    @Override
    public void setType(String contentType) {
        this.isStaticContentStyle = true;
        super.setSyntaxEditingStyle(contentType);
    }

    /**
     * A substring test on the subtype, so "application/json" and "text/xml" match;
     * "text/javascript" also matches through "/java".
     */
    private boolean isTextAreaMime(String mimeType) {
        return ((mimeType.contains("/xml")) || (mimeType.contains("/json"))
                || (mimeType.contains("/java")) || (mimeType.contains("/javascript"))
                || (mimeType.contains("/css"))
                || (mimeType.contains("/sql")) || (mimeType.contains("/html"))
                || (mimeType.contains("/plain")));
    }

    /**
     * Unrecognized styles are ignored entirely, so neither the editor nor the panel changes.
     */
    @Override
    public void setSyntaxEditingStyle(String style) {
        if (isTextAreaMime(style)) {
            String st = style;
            // All JSON subtypes are normalized, e.g. "application/json" becomes "text/json", which
            // is the value the pretty-print code compares against.
            if (st.endsWith("/json")) {
                st = "text/json";
            }
            if (!this.isStaticContentStyle) {
                super.setSyntaxEditingStyle(st);
            }
            if (myPanel != null) {
                // The panel switches to the XML MIME set only when it is not already on an XML
                // type; any non-XML style selects the text set.
                boolean hideEdiAndHtml = false;
                if ((st.endsWith("/xml")) && (!myPanel.getDataMimeType().endsWith("xml"))) {
                    myPanel.dataMimeTypes = MimeTypes.xmlMimeType;
                } else if (!st.endsWith("/xml")) {
                    myPanel.dataMimeTypes = MimeTypes.textMimeType;
                }
                if (st.endsWith("/json")) {
                    hideEdiAndHtml = true;
                }
                // JSON content marks the EDI and html children as incompatible; every other style
                // marks them compatible again.
                if (myPanel.getComponent("EDI") != null) {
                    ((EDIXmlPanel) myPanel.getComponent("EDI")).setMimeCompatibility(!hideEdiAndHtml);
                }
                if (myPanel.getComponent("html") != null) {
                    ((HtmlEditorChild) myPanel.getComponent("html")).setMimeCompatibility(!hideEdiAndHtml);
                }
                myPanel.refreshButtons();
                myPanel.setIDE(st);
            }
        }
    }

    /**
     * Goes through the inner text area and keeps the popup checkbox in step with the real wrap
     * state.
     */
    @Override
    public void setLineWrap(boolean value) {
        getTextArea().setLineWrap(value);
        updateLineWrapPopupMenuItem();
    }

    /**
     * The checkbox field is assigned before setLineWrap runs, because setLineWrap reads it; the
     * initial value comes from the workspace line-wrap option.
     */
    private void setLineWrapMenuItem() {
        lineWrapCheckboxMenuItem = IBISComponentFactory.createCheckBoxMenuItem(new AbstractToolsetAction(getLangString("WrapLines")) {

            @Override
            public void perform(ActionEvent event) {
                setLineWrap(lineWrapCheckboxMenuItem.isSelected());
            }
        }).withName("LineWrap");
        getTextArea().getPopupMenu().add(lineWrapCheckboxMenuItem);
        boolean lineWrap = WorkSpace.getBooleanProperty(XMLEditorDialogOptions.LINE_WRAP);
        setLineWrap(lineWrap);
    }

    private void updateLineWrapPopupMenuItem() {
        lineWrapCheckboxMenuItem.setSelected(getTextArea().getLineWrap());
    }


    /**
     * Each search starts over: old highlights are dropped, every match is highlighted, and the
     * first one is selected and scrolled into view. The result is a Boolean telling whether
     * anything matched.
     */
    @Override
    public Object search(Object value, String mimeType) {
        clearHighlights();
        highlightIndex = 0;
        doSearchText(value.toString());
        if (!myHighlights.isEmpty()) {
            scrollToPosition(selectHighlight(highlightIndex).getStartOffset());
        }
        return !myHighlights.isEmpty();
    }

    @Override
    public boolean isSearchCountAvailable() {
        return true;
    }

    /**
     * Returns {current, total} with current one-based, e.g. three matches with highlightIndex 0
     * give {1, 3}; no matches give {0, 0}.
     */
    @Override
    public int[] getSearchCount() {
        int[] countStatus = new int[]{0, 0};
        int index = highlightIndex;
        countStatus[0] = totalSearchCount > 0 ? ++index : 0;
        countStatus[1] = totalSearchCount;
        return countStatus;
    }

    /**
     * Searching from a given position is not provided by this area and always yields null.
     */
    @Override
    public Object searchFrom(Object from, Object value, String mimeType) {
        return null;
    }

    /**
     * Stops at the first match; null tells the caller there is no earlier one.
     */
    @Override
    public Object previous() {
        if ((highlightIndex - 1) >= 0) {
            Highlighter.Highlight highlight = selectHighlight(--highlightIndex);
            scrollToPosition(highlight.getStartOffset());
            return highlight;
        }
        return null;
    }

    @Override
    public Object next() {
        // The upper bound is the count of the search matches only.
        if ((highlightIndex + 1) < myHighlights.size()) {
            Highlighter.Highlight highlight = selectHighlight(++highlightIndex);
            scrollToPosition(highlight.getStartOffset());
            return highlight;
        }
        return null;
    }

    /**
     * Repaints the match at index with the selection painter and stores the new handle in the
     * list. The returned object is the handle read before the swap, whose offsets are the same.
     */
    private Highlighter.Highlight selectHighlight(int index) {
        Highlighter.Highlight highlight = myHighlights.get(index);
        int start = highlight.getStartOffset();
        int end = highlight.getEndOffset();
        getHighlighter().removeHighlight(highlight);
        try {
            myHighlights.set(index, (Highlighter.Highlight) getHighlighter().addHighlight(start, end, selectHighlighter));
        } catch (BadLocationException e) {
            Toolkit.getDefaultToolkit().beep();
        }
        return highlight;
    }

    /**
     * Performs the case-insensitive search for the search text and highlights
     * every match.
     */
    private void doSearchText(String value) {
        int text_length = value.length();
        String text = getText().toLowerCase();
        int count = 0;
        if (text_length > 0) {
            int from = 0, result = 0;
            value = value.toLowerCase();
            while (true) {
                // Checking the interrupt flag lets a long search be cancelled between matches; it
                // also clears the flag.
                if (!Thread.interrupted()) {
                    result = text.indexOf(value, from);
                } else {
                    return;
                }
                if (result < 0)
                    break;

                // Continuing after the whole match makes matches non-overlapping, e.g. "aa" in
                // "aaaa" is found at 0 and 2 only.
                from = result + text_length;
                addHighlight(result, result + text_length);
                count++;
            }
        }
        // An empty search string skips the loop, so the count becomes 0.
        totalSearchCount = count;
    }

    /**
     * Scrolls only when the offset maps to a visible rectangle; invalid offsets are ignored.
     */
    private void scrollToPosition(int position) {
        try {
            Rectangle2D rect = getTextArea().modelToView2D(position);
            if (rect != null) {
                getTextArea().scrollRectToVisible(rect.getBounds());
            }
        } catch (BadLocationException e) {
        }
    }

    @Override
    public void clearHighlights() {
        getHighlighter().removeAllHighlights();
        myHighlights.clear();
    }

    @Override
    public void addHighlight(int start, int stop) {
        addHighlight(start, stop, highlighter);
    }

    private void addHighlight(int start, int stop, Highlighter.HighlightPainter painter) {
        try {
            // Offsets outside the document are skipped silently, so that match gets no entry in
            // myHighlights.
            myHighlights.add((Highlighter.Highlight) getHighlighter().addHighlight(start, stop,
                    painter));
        } catch (BadLocationException e) {
            // do nothing
        }

    }

    /**
     * The four XML types are serialized from a dom4j document; html and any other type are shown
     * as their toString text.
     */
    @Override
    public void setData(Object data, String mimeType) {
        if (mimeType.equals("text/xml")
                || mimeType.equals("application/xslt+xml")
                || mimeType.equals("application/x-xsd+xml")
                || mimeType.equals("application/wsdl+xml")) {
            prettyPrintMenuItem.setVisible(true);
            // A null or unsupported data object gives a null document, which leads to empty text.
            Document document = getDocument(data);

            // The undo listener is detached while the content is replaced, so loading data is not
            // recorded as an undoable edit.
            if (undoableEditListener != null) {
                getDocument().removeUndoableEditListener(undoableEditListener);
            }
            if (document != null && document.getRootElement() != null) {
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                try {
                    XmlUtil.documentToOutputStream(document, output);
                } catch (Exception e) {
                    TRACER.debug("setData", e);
                }
                try {
                    // Serializes in the document's declared encoding, or UTF-8 if none. If Java
                    // does not know that name, the platform default is used instead.
                    setText(output.toString(getEncoding(document)));
                } catch (UnsupportedEncodingException e) {
                    Toolkit.getDefaultToolkit().beep();
                    setText(output.toString());
                }
                setCaretPosition(0);
            } else {
                setText("");
            }

            if (undoableEditListener != null) {
                getDocument().addUndoableEditListener(undoableEditListener);
            }

            // Set after setText, so it overrides whatever setText detected; in the other branches
            // the style is set first and setText's detection wins.
            setSyntaxEditingStyle("text/xml");
        } else if (mimeType.equals("text/html")) {
            setSyntaxEditingStyle("text/xml");
            setPrettyPrintMenuItem();
            if (data == null) {
                setText("");
            } else {
                setText(data.toString());
            }
        } else {
            setSyntaxEditingStyle("text/plain");
            setPrettyPrintMenuItem();
            if (data == null) {
                setText("");
            } else {
                setText(data.toString());
            }
        }
    }

    /**
     * Gets a Document object out of the given data parameter. It is assumed
     * that the data parameter contains a NamspaceAware object, XsdDocument of Document.
     *
     * @param data
     * @return Returns the Dom4J Document.
     */
    private Document getDocument(Object data) {
        Document document;
        if (data instanceof NamespaceAware) {
            document = ((NamespaceAware) data).getDocument();
        } else if (data instanceof XsdDocument) {
            document = ((XsdDocument) data).getXmlDefinition();
        } else {
            // Here data is expected to be a dom4j Document; null passes the cast and yields null,
            // while any other type throws ClassCastException.
            document = (Document) data;
        }
        return document;
    }

    private void setPrettyPrintMenuItem() {
        // The item is created once; later calls only update its visibility.
        if (prettyPrintMenuItem == null) {
            IBISJMenuItem prettyPrintAction = IBISComponentFactory.createMenuItem(new AbstractToolsetAction(getLangString("PrettyPrint")) {

                @Override
                public void perform(ActionEvent event) throws VelnonexException {
                    int position = getCaretPosition();
                    // JavaScript and JSON go through the formatter; every other style is parsed as
                    // XML and rewritten with dom4j's pretty-print format.
                    if (getSyntaxEditingStyle().equals("text/javascript")
                            || getSyntaxEditingStyle().equals("text/json")) {
                        runJavaScriptBeautifier(getSyntaxEditingStyle());
                    } else {
                        // If the text does not parse, the document is null and the text is left
                        // unchanged.
                        Document document = XmlUtilUI.getDocumentUI(new StringReader(getText()));
                        if (document != null) {
                            String encoding = getEncoding(document);
                            OutputFormat outputFormat = OutputFormat
                                    .createPrettyPrint();
                            // The encoding is kept so the re-serialized text keeps its declared
                            // charset.
                            outputFormat.setEncoding(encoding);
                            try {
                                ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                                XmlUtil.documentToOutputStream(document, outputStream, outputFormat);
                                setText(outputStream.toString(encoding));
                            } catch (IOException e) {
                                throw new VelnonexException("Error", e);
                            }
                        }
                    }
                    // Restores the caret; if the formatted text is shorter than the old position,
                    // the exception is ignored.
                    try {
                        setCaretPosition(position);
                    } catch (IllegalArgumentException e) {
                        //do nothing here - just a pretty print issue
                    }
                }
            }).withName("PrettyPrint");
            prettyPrintMenuItem = getTextArea().getPopupMenu().add(prettyPrintAction);
        }
        String style = getSyntaxEditingStyle();
        // Pretty printing is offered only for XML, JavaScript and JSON styles.
        prettyPrintMenuItem.setVisible(style.equals("text/xml") || style.equals("text/javascript") || style.equals("text/json"));
    }

    /**
     * Falls back to UTF-8 when the document declares no encoding.
     */
    private String getEncoding(Document document) {
        if (document.getXMLEncoding() == null) {
            return StandardCharsets.UTF_8.name();
        }
        return document.getXMLEncoding();
    }

    @Override
    public Object getData(String mimeType) {
        String textAreaText = getText();
        if (mimeType.equals("text/xml")
                || mimeType.equals("application/xslt+xml")
                || mimeType.equals("application/x-xsd+xml")
                || mimeType.equals("application/wsdl+xml")) {
            // Whitespace or a bare prolog gives an empty dom4j document rather than a parse error.
            if (XmlUtil.stringContainsJustXMLPrologOrWhitespace(textAreaText)) {
                Document doc = DocumentHelper.createDocument();
                return doc;
            }
            NamespaceAware namespaceAware = new NamespaceAware();
            try {
                namespaceAware.parse(new StringReader(textAreaText));
            } catch (Exception e) {
                // The parse error is shown once while the shared flag is set, and the flag is then
                // cleared so repeated calls do not keep showing it. The caller gets null either
                // way.
                if (XsltErrorDisplayCheck.getInstance().isXsltErrorDisplayFlag()) {
                    IBISMessage.getInstance().showError(this, e.getLocalizedMessage());
                    XsltErrorDisplayCheck.getInstance().setXsltErrorDisplayFlag(false);
                }
                return null;
            }
            return namespaceAware.getDocument();
        } else {
            return textAreaText;
        }
    }

    /**
     * Returns the parser's message for the current text, or null when it parses or is just a
     * prolog or whitespace.
     */
    public String getXmlParsingError() {
        String textAreaText = getText();

        if (XmlUtil.stringContainsJustXMLPrologOrWhitespace(textAreaText)) {
            return null;
        }

        try {
            NamespaceAware namespaceAware = new NamespaceAware();
            namespaceAware.parse(new StringReader(textAreaText));
        } catch (Exception e) {
            return e.getLocalizedMessage();
        }
        return null;

    }

    /**
     * Clearing the text is kept out of the undo history by detaching the listener around it.
     */
    @Override
    public void removeData() {
        if (undoableEditListener != null) {
            getDocument().removeUndoableEditListener(undoableEditListener);
        }
        setText(null);
        if (undoableEditListener != null) {
            getDocument().addUndoableEditListener(undoableEditListener);
        }
    }

    @Override
    public Object getInitData(String mimeType) {
        return "";
    }

    @Override
    public String getPreferredMimeType() {
        return "text/plain";
    }

    @Override
    public Component getComponent() {
        return this;
    }

    /**
     * Forwards each edit on the current document to the shared undo support; a null support leaves
     * undo unconnected.
     */
    @Override
    public void setUndoSupport(UndoableEditSupport undoableEditSupport) {
        if (undoableEditSupport != null) {
            undoableEditListener = evt -> undoableEditSupport.postEdit(evt.getEdit());
            getDocument().addUndoableEditListener(undoableEditListener);
        }
    }

    @Override
    public boolean isViewable(MimeTypes mimeTypes) {
        return true;
    }

    private String getLangString(String key) {
        return resourceManager.getString(key);
    }

}
