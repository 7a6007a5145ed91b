/*
 * Shows EDI text in a read-only text editor, reformatted by EDIUtils.formatEDIData with a segment
 * delimiter and an escape delimiter that the user picks in two editable combo boxes on the
 * toolbar. The raw text is held separately, so each delimiter change reformats it from scratch,
 * and each change stores both choices as workspace properties, which the constructor reads back.
 * Search highlights every case-insensitive match in the shown text. next and previous then move
 * one selected highlight, painted in a second colour, through that list and scroll to it, while
 * getSearchCount reports the position as one-based.
 */
package com.velnonex.ibis.configuration.workflowtool.twf.testresults;

import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJComboBox;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.GfxUtil;
import com.velnonex.ibis.configuration.utils.ImageServer;
import com.velnonex.ibis.configuration.utils.WorkSpace;
import com.velnonex.ibis.configuration.utils.editor.RTextEditor;
import com.velnonex.ibis.configuration.utils.options.FileViewerOptions;
import com.velnonex.ibis.configuration.utils.xmltree.MimeTypes;
import com.velnonex.ibis.configuration.utils.xmltree.XmlPanelTextChild;
import com.velnonex.ibis.plugins.edi.util.EDIUtils;
import com.velnonex.ibis.utils.StringUtil;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.ItemEvent;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JToolBar.Separator;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultHighlighter;
import javax.swing.text.Highlighter.Highlight;
import javax.swing.text.Highlighter.HighlightPainter;
import javax.swing.text.JTextComponent;
import javax.swing.undo.UndoableEditSupport;

public class EDIXmlPanel extends RTextEditor implements XmlPanelTextChild {

    public static Icon getIcon() {
        return ImageServer.getInstance().getScaledImageIcon(
                "16x16/colored/icon_edi_16.png", 16, 16);
    }

    public static String getTooltipText() {
        return(BasePanel.getLangString("XmlPanelEDI"));
    }

    /**
     * Shared by both combos: a shadow-coloured line with one pixel of top padding inside it.
     */
    private static final Border COMBOBOX_BORDER = BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(UIManager.getColor("controlShadow")), BorderFactory.createEmptyBorder(1, 0, 0, 0));

    private static final Dimension COMBOBOX_DIMENSION = new Dimension(80, 20);

    /**
     * Its items are shown as typed, e.g. "\\n", and cleanupDelimiter turns them into real control
     * characters before use.
     */
    private IBISJComboBox<String> fCmbSegmentDelimiter;

    private IBISJComboBox<String> fCmbEscapeDelimiter;

    //full edi content data
    private String fOriginalText = "";

    /**
     * Highlights of the last search in the order found, which is ascending offset; highlightIndex
     * points into this list.
     */
    private final ArrayList<Highlight> fHighlights = new ArrayList<Highlight>();

    /**
     * Paints ordinary matches in a colour derived from the editor background.
     */
    private final transient HighlightPainter fHighlighter;

    /**
     * Paints only the match at highlightIndex, so the current hit stands out from the rest.
     */
    private final transient HighlightPainter fSelectHighlighter;

    private int highlightIndex = 0;

    /**
     * Once setType has fixed a style, this makes setSyntaxEditingStyle ignore later calls,
     * including the one in setText.
     */
    private boolean fIsStaticContentStyle = false;

    /**
     * This flag denotes whether this panel may be shown for the supported
     * mime type. When set to true, the panel is viewable for plain text.
     */
    private boolean mimeCompatibility = true;

    /**
     * Total number of search count
     */
    private int totalSearchCount = 0;

    /**
     * Constructor
     */
    public EDIXmlPanel() {
        // Both combos must exist before loadProperties, because selecting the stored values there
        // fires their listeners, which reformat and save.
        super();
        addMimeTypeSupport("text/plain");
        createEscapeDelimiter();
        createSegmentDelimiter();
        // The painters are created after the combos but before loadProperties, so they exist when
        // those listeners run.
        this.fHighlighter = new DefaultHighlighter.DefaultHighlightPainter(
                GfxUtil.changeBrightness(getBackground(), -25));

        this.fSelectHighlighter = new DefaultHighlighter.DefaultHighlightPainter(
                new Color(246, 229, 162));
        loadProperties();

    }

    @Override
    public void addHighlight(int start, int stop) {
        addHighlight(start, stop, this.fHighlighter);
    }

    /**
     * If the offsets lie outside the document, no highlight is added or tracked, and the search
     * count still counts the match.
     */
    private void addHighlight(final int start, final int stop,
            final HighlightPainter painter) {
        try {
            this.fHighlights.add((Highlight) getHighlighter().addHighlight(
                    start, stop, painter));
        } catch (BadLocationException e) {
            //just ignore exception
        }
    }

    /**
     * Turns typed escape sequences into real characters, e.g. the four characters "\\r\\n" become
     * CR LF; any other value, including a lone backslash, is returned unchanged.
     */
    private String cleanupDelimiter(final String delimiter) {
        String newDelimiter = delimiter;
        if (StringUtil.isSet(newDelimiter)) {
            if (newDelimiter.equals("\\r\\n")) {
                newDelimiter = "\r\n";
            } else if (newDelimiter.equals("\\n")) {
                newDelimiter = "\n";
            } else if (newDelimiter.equals("\\r")) {
                newDelimiter = "\r";
            } else if (newDelimiter.equals("\\t")) {
                newDelimiter = "\t";
            }
        }

        return newDelimiter;
    }

    @Override
    public void clearHighlights() {
        // Removes every highlight on the editor, not only the tracked ones, then empties the list
        // so indexes start fresh.
        getHighlighter().removeAllHighlights();
        this.fHighlights.clear();
    }

    private void createEscapeDelimiter() {
        // Index 1 makes "?" the default. It is selected before the listener is attached, so that
        // choice fires no reformat.
        String[] escapeDelimiter = { "", "?", "\\" };
        this.fCmbEscapeDelimiter = IBISComponentFactory.createComboBox(escapeDelimiter)
                .withName("EscapeDelimiter");
        this.fCmbEscapeDelimiter.setBorder(EDIXmlPanel.COMBOBOX_BORDER);
        this.fCmbEscapeDelimiter.setPreferredSize(EDIXmlPanel.COMBOBOX_DIMENSION);
        this.fCmbEscapeDelimiter.setSize(EDIXmlPanel.COMBOBOX_DIMENSION);
        this.fCmbEscapeDelimiter.setMaximumSize(EDIXmlPanel.COMBOBOX_DIMENSION);
        this.fCmbEscapeDelimiter.setMinimumSize(new Dimension(0, 0));
        this.fCmbEscapeDelimiter.setToolTipText(BasePanel
                .getLangString("EDIXmlPanel.Tooltip.EscapeDelimiter"));
        this.fCmbEscapeDelimiter.setSelectedIndex(1);
        this.fCmbEscapeDelimiter.setEditable(true);
        this.fCmbEscapeDelimiter.addItemListener(e -> {
            if (e.getStateChange() == ItemEvent.SELECTED) {
                escapeDelimiterChanged(fCmbEscapeDelimiter.getSelectedItem());
            }
        });
    }

    private void createSegmentDelimiter() {
        // Default is index 1, the apostrophe. Items written as "\\n" or "\\r\\n" mean line breaks
        // once passed through cleanupDelimiter.
        String[] segmentDelimiter = { "", "'", "\\n", "\\r\\n", ";", ":", "+",
                "\"", "|", "?", "#", "@", "^", "&", "*" };
        this.fCmbSegmentDelimiter = IBISComponentFactory.createComboBox( segmentDelimiter)
                .withName("SegmentDelimiter");
        this.fCmbSegmentDelimiter.setBorder(EDIXmlPanel.COMBOBOX_BORDER);
        this.fCmbSegmentDelimiter.setPreferredSize(EDIXmlPanel.COMBOBOX_DIMENSION);
        this.fCmbSegmentDelimiter.setSize(EDIXmlPanel.COMBOBOX_DIMENSION);
        this.fCmbSegmentDelimiter.setMaximumSize(EDIXmlPanel.COMBOBOX_DIMENSION);
        this.fCmbSegmentDelimiter.setMinimumSize(new Dimension(0, 0));
        this.fCmbSegmentDelimiter.setToolTipText(BasePanel
                .getLangString("EDIXmlPanel.Tooltip.SegmentDelimiter"));
        this.fCmbSegmentDelimiter.setSelectedIndex(1);
        this.fCmbSegmentDelimiter.setEditable(true);
        this.fCmbSegmentDelimiter.addItemListener(e -> {
            if (e.getStateChange() == ItemEvent.SELECTED) {
                segmentDelimiterChanged(fCmbSegmentDelimiter
                        .getSelectedItem());
            }
        });
    }

    /**
     * Search and text are both lower-cased, and each search resumes at the end of the previous
     * match, so matches never overlap: "aa" in "aaaa" gives offsets 0 and 2, a count of 2.
     */
    private void doSearchText(String search) {

        final int length = search.length();
        final String text = getText().toLowerCase();

        //local highlight counter
        int hilightCount = 0;

        // An empty search adds no highlights and sets the count to 0.
        if (length > 0) {

            int end = 0;
            int from = 0;

            search = search.toLowerCase();

            for (;;) {
                // On interruption it returns before totalSearchCount is updated, so the previous
                // count remains; Thread.interrupted also clears the flag.
                if (Thread.interrupted()) {
                    return;
                }

                from = text.indexOf(search, end);
                if (from < 0) {
                    break;
                }
                end = from + length;
                addHighlight(from, end);

                //increment hilight count
                hilightCount++;

            }
        }

        // update class variable with local variable
        totalSearchCount = hilightCount;

    }

    /**
     * Keeps the current segment delimiter, reformats the raw text and saves both choices.
     */
    private void escapeDelimiterChanged(final String escapeDelimiter) {
        updateContent(this.fOriginalText, getSelectedSegmentDelimiter(),
                cleanupDelimiter(escapeDelimiter));
        saveProperties();

    }

    private IBISJComboBox<String> getCmbEscapeDelimiter() {
        return this.fCmbEscapeDelimiter;
    }

    private IBISJComboBox<String> getCmbSegmentDelimiter() {
        return this.fCmbSegmentDelimiter;
    }

    @Override
    public Component getComponent() {
        return this;
    }

    @Override
    public Object getData(final String mimeType) {
        // Returns the raw text, not the reformatted text on screen.
        return this.fOriginalText;
    }

    @Override
    public Object getInitData(final String mimeType) {
        return "";
    }

    @Override
    public String getPreferredMimeType() {
        return "text/plain";
    }

    private String getSelectedEscapeDelimiter() {
        return cleanupDelimiter(this.fCmbEscapeDelimiter.getSelectedItem());
    }

    private String getSelectedSegmentDelimiter() {
        return cleanupDelimiter(this.fCmbSegmentDelimiter.getSelectedItem());
    }

    @Override
    public JComponent[] getToolBarComponents() {
        // The toolbar gets the segment combo, a separator, the escape combo and another separator;
        // the separators take the segment combo's current height.
        final List<JComponent> toolbarCompList = new ArrayList<JComponent>(
                2);
        toolbarCompList.add(getCmbSegmentDelimiter());
        toolbarCompList.add(new Separator(new Dimension(5, getCmbSegmentDelimiter().getHeight())));
        toolbarCompList.add(getCmbEscapeDelimiter());
        toolbarCompList.add(new Separator(new Dimension(5, getCmbSegmentDelimiter().getHeight())));
        return toolbarCompList.toArray(new JComponent[0]);
    }

    @Override
    public boolean isEditable() {
        return false;
    }

    @Override
    public boolean isViewable(final MimeTypes mimeTypes) {
        // Needs both a text/plain mime type and the flag set through setMimeCompatibility.
        return mimeTypes.containsMimeType("text/plain")
                && this.mimeCompatibility;

    }

    private void loadProperties() {
        final String escDelim = WorkSpace
                .getStringProperty(FileViewerOptions.EDIEscapeCharacters);
        // Read before the escape combo's listener saves both settings, which would store the
        // default segment delimiter over the user's.
        final String segDelim = WorkSpace
                .getStringProperty(FileViewerOptions.EDISegmentDelimiter);
        this.fCmbEscapeDelimiter.setSelectedItem(escDelim);

        this.fCmbSegmentDelimiter.setSelectedItem(segDelim);
    }

    @Override
    public Object next() {
        Highlight hilight = null;
        // Does nothing and returns null when the selected match is already the last one.
        if (this.highlightIndex + 1 < this.fHighlights.size()) {

            //unselect old one
            unselectHighlight(this.highlightIndex);

            //select new one
            ++this.highlightIndex;
            hilight = selectHighlight(this.highlightIndex);

            //scroll to hilight
            scrollToPosition(hilight.getStartOffset());
        }

        return hilight;
    }

    @Override
    public Object previous() {
        Highlight hilight = null;
        // Returns null at the first match, mirroring next.
        if (this.highlightIndex - 1 >= 0) {
            //unselect old one
            unselectHighlight(this.highlightIndex);

            //select new one
            --this.highlightIndex;
            hilight = selectHighlight(this.highlightIndex);

            //scroll to hilight
            scrollToPosition(hilight.getStartOffset());
        }

        return hilight;
    }

    @Override
    public void removeData() {
        // Goes through setText, so the raw text is emptied as well as the display.
        setText("");

    }

    private void saveProperties() {
        // Both values are stored after cleanupDelimiter, so typed sequences are saved as real
        // characters.
        WorkSpace.setProperty(
                FileViewerOptions.EDIEscapeCharacters,
                getSelectedEscapeDelimiter());
        WorkSpace.setProperty(
                FileViewerOptions.EDISegmentDelimiter,
                getSelectedSegmentDelimiter());
    }

    /**
     * Scrolls the text area until the given offset is visible; offsets outside the document are
     * ignored.
     */
    private void scrollToPosition(final int position) {
        try {
            final Rectangle2D rect = getTextArea().modelToView2D(position);
            if (rect != null) {
                getTextArea().scrollRectToVisible(rect.getBounds());
            }
        } catch (final BadLocationException bl) {

            //just ignore exception
        }
    }

    @Override
    public Object search(final Object value, final String mimeType) {

        // Highlights and index are reset before searching, so a new search always starts at the
        // first match. value must not be null, since its toString is taken.
        clearHighlights();

        this.highlightIndex = 0;
        doSearchText(value.toString());

        if (!this.fHighlights.isEmpty()) {
            final Highlight hilight = selectHighlight(this.highlightIndex);
            scrollToPosition(hilight.getStartOffset());
        }

        // Returns a Boolean that is true when at least one match was highlighted.
        return !this.fHighlights.isEmpty();
    }

    @Override
    public int[] getSearchCount() {
        // Returns {current one-based position, total}, e.g. highlightIndex 2 of 5 matches gives
        // {3, 5}; with no matches it gives {0, 0}.
        int[] countStatus = { 0, 0 };

        int currentIndex = highlightIndex;
        currentIndex++; // value can never be -1

        countStatus[0] = (totalSearchCount > 0) ? currentIndex : 0;
        countStatus[1] = totalSearchCount;

        return countStatus;
    }

    @Override
    public boolean isSearchCountAvailable() {
        return true;
    }

    @Override
    public Object searchFrom(final Object from, final Object value,
            final String mimeType) {
        return null;
    }

    private void segmentDelimiterChanged(final String segmentDelimiter) {
        // The caret is restored afterwards through the length check, since reformatting can
        // shorten the text.
        int origCaretPos = getCaretPosition();
        updateContent(this.fOriginalText, cleanupDelimiter(segmentDelimiter),
                getSelectedEscapeDelimiter());
        setCaretPositionWithDocLengthCheck(origCaretPos);
        saveProperties();

    }

    /**
     * Swaps the highlight at index for one painted with the selection painter at the same offsets;
     * unselectHighlight does the reverse.
     */
    private Highlight selectHighlight(final int index) {

        final Highlight hilight = this.fHighlights.get(index);
        final int start = hilight.getStartOffset();
        final int end = hilight.getEndOffset();

        getHighlighter().removeHighlight(hilight);
        try {
            this.fHighlights.set(index, (Highlight) getHighlighter()
                    .addHighlight(start, end, this.fSelectHighlighter));
        } catch (final BadLocationException e) {
            Toolkit.getDefaultToolkit().beep();
        }

        return hilight;
    }

    @Override
    public void setData(final Object data, final String mimeType) {
        // Strings are set directly and other objects through toString; null is ignored, so the
        // current text stays.
        if (data instanceof String) {
            setText((String) data);
        } else if (data != null) {
            setText(data.toString());
        }
    }

    @Override
    public void setLineWrap(final boolean value) {
        getTextArea().setLineWrap(value);

    }

    @Override
    public void setText(final String text) {
        int origCaretPos = getCaretPosition();
        // The original is captured on every call, so delimiter changes reformat the latest text,
        // and removeData's setText("") clears it.
        this.fOriginalText = text;
        updateContent(text, getSelectedSegmentDelimiter(),
                getSelectedEscapeDelimiter());
        setSyntaxEditingStyle("text/plain");
        setCaretPositionWithDocLengthCheck(origCaretPos);

    }

    private void setCaretPositionWithDocLengthCheck(int caretPos) {
        int caretPosition = 0;
        // Keeps the caret only when it still lies in the new document, otherwise uses 0, e.g.
        // caret 15 with length 10 gives 0 and caret 10 gives 10.
        if ((caretPos > 0) && (caretPos <= getTextArea().getDocument().getLength())) {
            caretPosition = caretPos;
        }
        setCaretPosition(caretPosition);
    }

    @Override
    public void setType(final String type) {
        // Fixes the syntax style permanently; nothing in this class sets the flag back.
        this.fIsStaticContentStyle = true;
        super.setSyntaxEditingStyle(type);
    }

    @Override
    public void setSyntaxEditingStyle(final String type) {
        if (!this.fIsStaticContentStyle) {
            super.setSyntaxEditingStyle(type);
        }
    }

    /**
     * Undo support is never attached, matching isEditable, which always reports false.
     */
    @Override
    public void setUndoSupport(final UndoableEditSupport undoableEdit) {
        //do nothing
    }

    private void unselectHighlight(final int index) {

        final Highlight hilight = this.fHighlights.get(index);
        final int start = hilight.getStartOffset();
        final int end = hilight.getEndOffset();

        getHighlighter().removeHighlight(hilight);
        try {
            this.fHighlights.set(index, (Highlight) getHighlighter()
                    .addHighlight(start, end, this.fHighlighter));
        } catch (final BadLocationException e) {
            Toolkit.getDefaultToolkit().beep();
        }
    }

    private void updateContent(final String text,
            final String segmentDelimiter, final String escapeDelimiter) {
        // Calls the superclass setText directly, so the overridden setText does not replace the
        // raw text with the reformatted one.
        super.setText(EDIUtils.formatEDIData(text, segmentDelimiter,
                escapeDelimiter));
    }

    /**
     * Set the state of the compatibility flag, refer to field {@link EDIXmlPanel#mimeCompatibility}
     * @param mimeCompatibility the mime compatibility flag
     */
    public void setMimeCompatibility(boolean mimeCompatibility) {
        // Read by isViewable.
        this.mimeCompatibility = mimeCompatibility;
    }

    @Override
    public JTextComponent getTextComponent() {
        // Exposes the inner text area, the same component that scrolling and caret checks use.
        return getTextArea();
    }
}
