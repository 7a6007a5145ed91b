/*
 * Shows a string or XML document as a read-only hex dump. setData turns the input into text,
 * setHexData cuts that text into 16-character rows, and setToRow fills a HexTableRow in the
 * HexTable model with each character's code in hex plus a printable copy of the text. When a
 * location URI outside the repository scheme has been set, setData ignores the data it is given
 * and reads the text from that URI instead. In that case a toolbar button offers a radio menu of
 * server encodings that reloads the URI with the chosen charset. Searching stores the last search
 * string so next and previous can repeat it forwards or backwards through the table's search
 * action.
 */
package com.velnonex.ibis.configuration.utils.hex;

import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.ui.ISPopupMenu;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJRadioButtonMenuItem;
import com.velnonex.ibis.configuration.ui.components.RolloverButton;
import com.velnonex.ibis.configuration.ui.util.ComponentUtils;
import com.velnonex.ibis.configuration.ui.util.ResourceManager;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.utils.ImageServer;
import com.velnonex.ibis.configuration.utils.XmlUtilUI;
import com.velnonex.ibis.configuration.utils.xmltree.MimeTypes;
import com.velnonex.ibis.configuration.utils.xmltree.XmlPanelChild;
import com.velnonex.ibis.plugins.utils.IBISPluginStreamUtils;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.ServerConfiguration;
import com.velnonex.ibis.utils.XmlUtil;
import com.velnonex.ibis.utils.mime.IBISContentType;

import java.awt.Component;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.URI;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.charset.UnsupportedCharsetException;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.undo.UndoableEditSupport;

import org.apache.commons.io.IOUtils;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;

/**
 * HEX editor implementation
 */
public class HexEditor implements XmlPanelChild {

    private static final IBISTracer TRACER = IBISTracer.getTracer(HexEditor.class);

    /**
     * Number of characters per row
     */
    private static final int ROW_LENGTH = 16;

    /**
     * Width of icons
     */
    private static final int ICON_WIDTH = 16;

    /**
     * Height of icons
     */
    private static final int ICON_HEIGHT = 16;

    /**
     * Characters having codes below this value are never printable.
     */
    public static final int NON_PRINTABLE_ASCII_INDEX = 32;

    /**
     * Table to show hex data
     */
    private final HexTable hexTable;

    /**
     * Button to handle encoding menu
     */
    private final RolloverButton encodingButton;

    /**
     * Resource Manger for internationalized data.
     */
    private final ResourceManager resourceManager;

    /**
     * Provides access to the hex image in view menu
     * 
     * @return the image
     */
    public static Icon getIcon() {
        return ImageServer.getInstance().getScaledImageIcon("16x16/colored/icon_data_hex_16.png", ICON_WIDTH, ICON_HEIGHT);
    }

    /**
     * Gets the tooltip text.
     * 
     * @return An internationalized tooltip text for hex view.
     */
    public static String getTooltipText() {
        return BasePanel.getLangString("XmlPanelHex");
    }

    /**
     * the data set to the editor
     */
    private Object data = null;

    /**
     * Last string given to search or searchFrom. next and previous reuse it. It stays empty until
     * a String search is made.
     */
    private String searchValue = "";

    /**
     * Source of the data when HexUtil.isSetDataFromURI accepts it, that is, when it is non-null
     * and, after lowercasing, does not start with the repository prefix. It then takes priority
     * over the data passed to setData and makes the encoding button appear.
     */
    private URI locationURI = null;

    /**
     * Encoding of the current content, shown as the selected entry of the encoding menu. The menu
     * treats null as UTF-8.
     */
    private String contentEncoding;

    /**
     * Default hex editor implementation
     */
    public HexEditor() {
        super();
        resourceManager = ResourceManager.getInstance(HexEditor.class, "hexeditor");
        hexTable = new HexTable();
        // With auto-resize off, the table keeps the fixed column widths HexTable sets instead of
        // stretching or squeezing them to the viewport width.
        hexTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);

        encodingButton = createEncodingButton();
    }

    @Override
    public void copy() {

    }

    @Override
    public void cut() {

    }

    @Override
    public Component getComponent() {
        return hexTable;
    }

    @Override
    public Object getData(String mimeType) {
        // Converts the stored data only where the type asks for it. A Document is serialized for
        // text/plain, and a String is parsed for text/xml, with an empty string becoming a new
        // empty Document. Every other combination, including a String requested as text/plain,
        // returns the stored object unchanged.
        if ("text/plain".equals(mimeType)) {
            if (data instanceof Document)
                return XmlUtil.serialize((Document) data);
        } else if ("text/xml".equals(mimeType)) {
            if (data instanceof Document)
                return data;
            else if (data instanceof String) {
                // check for empty string
                // convert string to xml document
                if (((String) data).isEmpty()) {
                    return DocumentHelper.createDocument();
                }

                return XmlUtilUI.getDocumentUI(new StringReader((String) data));
            }
        }

        return data;
    }

    @Override
    public Object getInitData(String mimeType) {
        return data;
    }

    @Override
    public String getPreferredMimeType() {
        return "text/plain";
    }

    @Override
    public JComponent[] getToolBarComponents() {
        // show encoding button only if data is read from the location URI
        if (HexUtil.isSetDataFromURI(locationURI)) {
            return new JComponent[] { encodingButton };
        } else {
            return new JComponent[] {};
        }
    }

    private RolloverButton createEncodingButton() {
        // Created once in the constructor and reused by getToolBarComponents. Clicking it runs
        // EncodingMenuAction, which builds the popup.
        return ComponentUtils.createButton(new EncodingMenuAction(getLangString("ChangeEncoding")), "Encoding");
    }

    @Override
    public boolean isEditable() {
        return false;
    }

    @Override
    public boolean isViewable(MimeTypes mimeTypes) {
        return true;
    }

    @Override
    public Object next() {
        // The work is delegated to the table's search action using the stored value. This method
        // returns null whatever the search finds.
        hexTable.getSearchRowsAction().searchForward(searchValue);
        return null;
    }

    @Override
    public void paste() {

    }

    @Override
    public Object previous() {
        hexTable.getSearchRowsAction().searchBackward(searchValue);
        return null;
    }

    @Override
    public void removeData() {
    }

    @Override
    public Object search(Object value, String mimeType) {
        // Only String values start a search. Any other value leaves the previous search string in
        // place and searches nothing. The mime type is not used.
        if (value instanceof String) {
            searchValue = (String) value;
            next();
        }

        return null;
    }

    @Override
    public Object searchFrom(Object from, Object value, String mimeType) {
        // Behaves like search: the from position and the mime type are not used.
        if (value instanceof String) {
            searchValue = (String) value;
            next();
        }

        return null;
    }

    @Override
    public void setData(Object data, String mimeType) {
        // The raw object is kept for getData and getInitData before it is rendered. If rendering
        // throws for an unsupported type, the field already holds the new object.
        this.data = data;
        setData(data);
    }

    /**
     * Sets data to be converted from text to hex in form of a {@link String} or {@link Document} object.
     * 
     * @param data
     */
    private void setData(Object data) {
        // A URI source wins over the passed data. It is first read with the platform default
        // charset, and the encoding menu can reload it with another charset later.
        if (HexUtil.isSetDataFromURI(locationURI)) {
            setDataFromLocationURI(Charset.defaultCharset());
        } else if (data instanceof String) {
            // For a String, the encoding recorded for the menu is the charset IBISContentType
            // reports for its UTF-8 bytes. The table itself shows the string's characters.
            setContentEncoding(IBISContentType.newInstance(((String) data).getBytes(StandardCharsets.UTF_8)).getCharset());
            setHexData((String) data);
        } else if (data instanceof Document) {
            // A Document supplies its declared XML encoding and is shown in serialized form.
            setContentEncoding(((Document) data).getXMLEncoding());
            setHexData(XmlUtil.serialize((Document) data));
        } else {
            // When no URI source is set, any other type, including null, ends in a
            // RuntimeException.
            throw new RuntimeException("Cannot parse data [" + data + "]!");
        }
    }

    private void setDataFromLocationURI(Charset encoding) {
        InputStream is = null;

        try {
            // The whole stream is decoded into one string with the given charset before anything
            // reaches the table, so decoded characters, not raw bytes, become the hex cells.
            URL url = locationURI.toURL();
            is = url.openStream();
            final String content = IOUtils.toString(is, encoding);
            setHexData(content);
            // The encoding is recorded only after the table was filled, so a failed read keeps the
            // previous encoding selected in the menu.
            setContentEncoding(encoding.name());
        } catch (IOException e) {
            // Read failures are only logged. Since setHexData was not reached, the table keeps
            // what it showed before.
            TRACER.error("setDataFromLocationURI()", e);
        } catch (UnsupportedCharsetException e) {
            TRACER.error("setDataFromLocationURI()", e);
            IBISMessage.getInstance().showWarning(BasePanel.getLangString("XmlInvalidEncoding"));
        } finally {
            // The stream is closed on every path, including after a failed read.
            IBISPluginStreamUtils.close(is);
        }
    }

    /**
     * Sets some {@link String} data to hex table.
     * 
     * @param data
     *            {@link String} of data
     */
    private void setHexData(String data) {
        // Clearing first makes each call replace the previous dump rather than append to it.
        hexTable.getBaseTableModel().deleteAllRows();

        // add rows to table
        int dataLength = data.length();

        // add full rows containing ROW_LENGTH elements
        int idx;
        // The strict comparison leaves the final 16 or fewer characters to the block below. For 40
        // characters, this loop adds rows 0-15 and 16-31, stops at idx 32, and the tail adds
        // 32-39. For exactly 32 characters, it adds one row and the tail adds 16-31. An empty
        // string adds no rows.
        for (idx = 0; (dataLength - idx) > ROW_LENGTH; idx += ROW_LENGTH) {
            String rowData = data.substring(idx, idx + ROW_LENGTH);
            addTableRow(rowData);
        }

        // add only elements in last row
        if (dataLength - idx > 0) {
            String rowData = data.substring(idx, dataLength);
            addTableRow(rowData);
        }
    }

    /**
     * Adds a row to table containing hex data from given {@link String}.
     * 
     * @param rowData
     *            {@link String} containing the characters of the row
     */
    private void addTableRow(String rowData) {
        final HexTableRow newRow = new HexTableRow();
        // The row is filled completely before it is appended to the model.
        setToRow(newRow, rowData);
        ((HexTableModel) hexTable.getBaseTableModel()).appendRow(newRow);
    }

    /**
     * Sets given {@link String} data as hex to row.
     * 
     * @param tableRow
     *            row to add hex data to
     * @param rowData
     *            {@link String} containing the characters of the row
     */
    private void setToRow(HexTableRow tableRow, String rowData) {
        // Each character becomes one hex cell at its position, using its UTF-16 code value. 'A'
        // (65) gives 41, a line feed (10) gives 0A, and a code above 255 gives three or four
        // digits. A short row leaves the remaining slots as their initial empty strings.
        final StringBuilder text = new StringBuilder(rowData.length());

        for (int i = 0; i < rowData.length(); ++i) {
            int c = rowData.charAt(i);
            tableRow.setHexValueAt(i, HexUtil.integerToHexString(c));
            if (isNonPrintableCharacter(c)) {
                text.append(".");
            } else {
                text.append(rowData.charAt(i));
            }
        }

        // set text from content column
        tableRow.setText(text.toString());
    }

    /**
     * Checks if given character is printable or not.
     * 
     * @param c
     *            character to check
     * @return true, if character is not printable or false otherwise
     */
    private boolean isNonPrintableCharacter(int c) {
        // Only codes 0 to 31 count as non-printable here and appear as a dot. Every code from 32
        // upward is copied into the text column unchanged.
        return c < NON_PRINTABLE_ASCII_INDEX;
    }

    @Override
    public void setEditable(boolean editable) {

    }

    @Override
    public void setHeader(JScrollPane scrollpane) {

    }

    @Override
    public void setUndoSupport(UndoableEditSupport undoableEditSupport) {

    }

    /**
     * Must be set before setData for the URI to be used as the source. It also decides whether
     * getToolBarComponents shows the encoding button.
     */
    public void setLocationURI(URI locationURI) {
        this.locationURI = locationURI;
    }

    /**
     * Set from setData and after URI reads. In this class, the value only feeds the selected entry
     * of the encoding menu.
     */
    public void setContentEncoding(String contentEncoding) {
        this.contentEncoding = contentEncoding;
    }

    /**
     * Helper method to access internationalized language strings
     */
    private String getLangString(String key) {
        return resourceManager.getString(key);
    }

    /**
     * Builds the popup anew on each click, so its selected entry reflects the contentEncoding at
     * that moment.
     */
    private class EncodingMenuAction extends AbstractToolsetAction {

        public EncodingMenuAction(String name) {
            super(name, ImageServer.getInstance().getScaledImageIcon("14x14/colored/icon_ruleset_14.png", ICON_WIDTH, ICON_HEIGHT));
        }

        @Override
        public void perform(ActionEvent event) {
            final ISPopupMenu encodingMenu = createPopupMenu();

            Point locationOnScreen = encodingButton.getLocationOnScreen();
            // Converting the button's screen location into its own coordinates yields its top-left
            // corner. Adding the button height then places the menu directly under it.
            SwingUtilities.convertPointFromScreen(locationOnScreen, encodingButton);

            encodingMenu.show(encodingButton, locationOnScreen.x, locationOnScreen.y + encodingButton.getBounds().height);
        }

        private ISPopupMenu createPopupMenu() {
            ISPopupMenu encodingMenu = new ISPopupMenu();
            // Server encodings are sorted by name. Each becomes a radio item that is selected when
            // it matches the current encoding case-insensitively, and each item is added to the
            // menu as it is mapped.
            List<JMenuItem> menuItems = Arrays.stream(ServerConfiguration.getShortServerEncodings()).sorted().map(encoding -> createMenuItem(encoding, getContentEncoding())).map(encodingMenu::add).collect(Collectors.toUnmodifiableList());

            // All items of the menu go to ComponentUtils.group in a single call.
            ComponentUtils.group(menuItems.toArray(JMenuItem[]::new));
            return encodingMenu;
        }

        private IBISJRadioButtonMenuItem createMenuItem(String encoding, String currentEncoding) {
            IBISJRadioButtonMenuItem menuItem = IBISComponentFactory.createRadioButtonMenuItem(new EncodingMenuItemAction(encoding)).withName(encoding);
            menuItem.setSelected(currentEncoding.equalsIgnoreCase(encoding));
            return menuItem;
        }

        private String getContentEncoding() {
            // With no known encoding, UTF-8 is shown as selected.
            return Optional.ofNullable(contentEncoding).orElse(StandardCharsets.UTF_8.name());
        }

    }

    /**
     * Menu entry action that rereads the location URI with its encoding. It relies on a URI being
     * set, because the button only appears when one is.
     */
    private class EncodingMenuItemAction extends AbstractToolsetAction {

        private final String encoding;

        public EncodingMenuItemAction(String encoding) {
            super(encoding);
            this.encoding = encoding;
        }

        @Override
        public void perform(ActionEvent event) {
            try {
                // Charset.forName throws IllegalCharsetNameException, an IllegalArgumentException,
                // for a malformed name. convertEncodingToCharset does not catch it, so it arrives
                // here and is only logged, and the view stays unchanged.
                setDataFromLocationURI(convertEncodingToCharset(encoding));
            } catch (IllegalArgumentException e) {
                TRACER.info(String.format("Switching to charset %s failed.", encoding), e);
            }
        }
    }

    /**
     * Null, empty or unsupported names fall back to the platform default charset instead of
     * failing. A syntactically illegal name still throws from Charset.forName.
     */
    private Charset convertEncodingToCharset(String encoding) {
        if (encoding == null || encoding.isEmpty()) {
            return Charset.defaultCharset();
        }
        try {
            return Charset.forName(encoding);
        } catch (UnsupportedCharsetException e) {
            return Charset.defaultCharset();
        }
    }
}
