package com.velnonex.ibis.configuration.utils.xmltree;

import java.awt.Component;

import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.undo.UndoableEditSupport;

/**
 * This is a view inside an XmlPanel that shows one preferred mime type. It offers search,
 * clipboard actions, editability and undo support.
 */
public interface XmlPanelChild {
    /**
     * search the string searchText from the beginning of the text
     * searchContext can be a JTextPane or a Table or whatever is needed.
     */
    Object search(Object searchContext, String searchText);

    /**
     * search the string searchText from a starting point of the text
     * searchContent can be a JTextPane or a Table or whatever is needed.
     * startingPoint is the last found position where we want to search from.
     */
    Object searchFrom(Object searchContext, Object startingPoint, String searchText);

    /**
     * set cursor to the next found item if available
     */
    Object next();

    /**
     * set cursor to the previous found item if available
     */
    Object previous();

    /**
     * Gets called when the content that this component displays is about to
     * change.
     *
     * @param source
     *            the source from which the content was changed
     * @param text
     *            the text content
     */
    void setData(Object source, String text);

    /**
     * Get the data from this component (used to hand over the data to other
     * components).
     */
    Object getData(String preferredMimeType);

    /**
     * Ask a component to remove currently loaded data.
     */
    void removeData();

    /**
     * Every component only displays one mime type - if the data is not
     * available in this mime type then it can be switched if another component
     * has some data.
     *
     * @return the data for the given mime type
     */
    Object getInitData(String initDataMimeType);

    /**
     * Get the mime type for the document as a string
     */
    String getPreferredMimeType();

    void cut();

    void copy();

    void paste();

    void setEditable(boolean editable);

    boolean isEditable();

    /**
     * XmlPanelDialog focuses the component returned here, unwrapping an XmlTextArea to its inner
     * text area first.
     */
    Component getComponent();

    void setHeader(JScrollPane header);

    JComponent[] getToolBarComponents();

    /**
     * Set an undo support on the panel.
     *
     * @param undoSupport
     *            the undo support
     */
    void setUndoSupport(UndoableEditSupport undoSupport);

    /**
     * Ask whether a mime type can be viewed in the panel.
     *
     * @param mime
     *            the mime type to view
     */
    boolean isViewable(MimeTypes mime);

    /**
     * @return the search count objects of this component (not used by default)
     */
    default int[] getSearchCount()
    {
        // The default returns two zero counts. Callers should check isSearchCountAvailable()
        // first, because these zeros carry no meaning on their own.
        return new int[]{0,0};
    }

    /**
     * @return whether search counts are available (false by default)
     */
    default boolean isSearchCountAvailable()
    {
        return false;
    }
}
