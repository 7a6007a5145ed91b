package com.velnonex.ibis.configuration.utils.xmltree;

import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.ui.ISMenu;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.utils.StringUtil;

import java.awt.event.ActionEvent;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JMenuItem;

/**
 * An XmlPanel (=editor) that supports reloading of the previous files.
 *
 * Example:
 * <pre>
 *      XmlPanel.open(&lt;previous file from file-history&gt;)
 * </pre>
 *
 * Behavior when the user opens a new file:
 * <pre>
 *  // Model is: [f1, f2, f3], where f1 is most recent
 *  open("f3"); // &lt;- open() called by the user
 *
 *  // resulting model is f3 moved before f1
 *  // [f3, f1, f2]
 * </pre>
 *
 * Call getFileHistoryEntries() to get the current list.
 */
public class XmlPanelWithFileHistory extends XmlPanel {

    private final ISMenu fileHistoryMenu;

    public XmlPanelWithFileHistory() {
        super("");
        this.getFileChooser().setFileFilter(this.getFileChooser().getAcceptAllFileFilter());
        setEditable(true);

        XmlPanelUtil.addRepositoryLoader(this);
        XmlPanelUtil.addClipboardLoader(this);
        XmlPanelUtil.addSpecialLoaders(this);

        if (this.getLoaderMenu().getItemCount() > 0) {
            this.getLoaderMenu().addSeparator();
        }

        XmlPanelUtil.addURLLoader(this);

        fileHistoryMenu = new ISMenu(BasePanel.getLangString("FileHistory"));
        // Starts disabled and is enabled once it holds at least one entry.
        fileHistoryMenu.setIcon(this._openIcon);
        fileHistoryMenu.setEnabled(false);
        // Placed directly after the loader menu in the popup.
        this.popupMenu.insert(fileHistoryMenu, 1 + this.popupMenu.getComponentIndex(this.loaderMenu));

        // Only successful "open" commands with a known location are recorded.
        this.addActionListener(event -> {
            if (event.getActionCommand().equals("open")) {
                final URI locationURI = this.getLocationURI();
                if (locationURI != null) {
                    addEntryToFileHistory(locationURI.toString());
                }
            }
        });
    }

    /**
     * Add opened file to history
     * @param path The URI as a string
     */
    protected void addEntryToFileHistory(String path) {
        // Removing the duplicate first moves a reopened path to the top instead of listing it
        // twice; trimming to 4 before the insert keeps at most 5 entries.
        removeExistingPathFromFileHistory(path);
        ensureFileHistoryLength();
        addFileToHistory(path);
        activateFileHistory();
    }

    private void activateFileHistory() {
        boolean activate = fileHistoryMenu.getItemCount() > 0;
        fileHistoryMenu.setEnabled(activate);
    }

    private void addFileToHistory(String path) {
        if (path != null) {
            fileHistoryMenu.insert(createReopenAction(path), 0);
        }
    }

    private void ensureFileHistoryLength() {
        // E.g. with 6 items, indices 5 and 4 are removed, leaving 0 to 3.
        for (int i = fileHistoryMenu.getItemCount() - 1; i >= 4; i--) {
            fileHistoryMenu.remove(i);
        }
    }

    private void removeExistingPathFromFileHistory(String path) {
        for (int i = fileHistoryMenu.getItemCount() - 1; i >= 0; i--) {
            final JMenuItem menuItem = fileHistoryMenu.getItem(i);
            // Matches on the item text, which is the path the item was created with; exact string
            // comparison.
            if (menuItem.getText().equals(path)) {
                fileHistoryMenu.remove(menuItem);
            }
        }
    }

    /**
     * Each entry is put at the top, so the last element of the list ends up as the most recent.
     */
    public void addFileHistoryEntries(List<String> fileHistoryEntries) {
        if (fileHistoryEntries != null && !fileHistoryEntries.isEmpty()) {
            for (final String fileHistoryEntry : fileHistoryEntries) {
                addEntryToFileHistory(fileHistoryEntry);
            }
        }
        activateFileHistory();
    }

    private AbstractToolsetAction createReopenAction(String actionName) {
        return new AbstractToolsetAction(actionName) {
            @Override
            public void perform(ActionEvent event) {
                final String filePath = event.getActionCommand();
                XmlPanelWithFileHistory.this.open(filePath);
            }
        };
    }

    /**
     * Get the entries of the file history
     *
     * @return list of entries new to old
     */
    public List<String> getFileHistoryEntries() {
        final List<String> entries = new ArrayList<>();
        for (int i = 0; i < fileHistoryMenu.getItemCount(); i++) {
            final JMenuItem menuItem = fileHistoryMenu.getItem(i);
            final String fileHistoryPath = menuItem.getText();
            // Items with empty text are left out.
            if (StringUtil.isSet(fileHistoryPath)) {
                entries.add(menuItem.getText());
            }
        }
        return entries;
    }
}
