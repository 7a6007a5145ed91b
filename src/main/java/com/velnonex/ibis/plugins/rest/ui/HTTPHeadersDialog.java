/*
 * Dialog for editing HTTP header properties in one headers table, either for a single property
 * prefix or, via createForMultiplePropertySets, for several named prefixes picked through a combo
 * box. Callers call setData with a property handler, let the user edit, then call
 * writeDataToPropertyHandler to store the result. In multi-set mode a private copy of the handler
 * keeps the edits of sets that are not currently shown: switching the combo writes the table into
 * the copy under the old prefix and reloads the table from the copy under the new one. On
 * write-back the shown set comes from the table and every other set is restored from the copy.
 */
package com.velnonex.ibis.plugins.rest.ui;

import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJComboBox;
import com.velnonex.ibis.configuration.ui.components.IBISJPanel;
import com.velnonex.ibis.configuration.ui.dialog.AbstractDialog;
import com.velnonex.ibis.configuration.ui.layout.PropertyLayout;
import com.velnonex.ibis.configuration.ui.table.TableDecorator;
import com.velnonex.ibis.plugins.rest.RESTConnectorClient;
import com.velnonex.ibis.utils.IBISPropertyHandler;

import java.awt.Component;
import java.awt.event.ItemEvent;
import java.util.Collections;
import java.util.Map;
import java.util.Set;

import javax.swing.JComponent;
import javax.swing.JLabel;

public class HTTPHeadersDialog extends AbstractDialog {

    private static final long serialVersionUID = 1L;

    private IBISJComboBox<String> choosePropertySetCB;
    private HTTPHeadersTable headersTable;

    /**
     * Fixed by the constructor used: false with a single prefix, true with the prefix map.
     */
    private final boolean useMultiplePropertySets;
    private final Set<String> defaultHeaderNames;

    /**
     * Set only in single-set mode; null in multi-set mode.
     */
    private final String headerPropertiesPrefix;
    /**
     * Maps a displayed set name to its property prefix; empty in single-set mode.
     */
    private final Map<String, String> propertySetNameToPropertyPrefixMap;

    /**
     * Taken in setData; in multi-set mode it holds the edits of sets not currently shown in the
     * table. Null until setData runs.
     */
    private IBISPropertyHandler propertyHandlerCopy;

    public HTTPHeadersDialog(Component parent, String headerPropertiesPrefix, Set<String> defaultHeaderNames) {
        super(parent);
        this.headerPropertiesPrefix = headerPropertiesPrefix;
        this.propertySetNameToPropertyPrefixMap = Collections.emptyMap();
        this.defaultHeaderNames = defaultHeaderNames;
        this.useMultiplePropertySets = false;
        buildDialog();
    }

    /**
     * Private constructor, use static createForMultiplePropertySets() instead.
     * 
     * @param parent
     * @param propertySetNameToPropertyPrefixMap
     * @param defaultHeaderNames
     */
    private HTTPHeadersDialog(Component parent, Map<String, String> propertySetNameToPropertyPrefixMap, Set<String> defaultHeaderNames) {
        super(parent);
        // Multi-set mode needs at least one set to fill the combo box, so a null or empty map is
        // rejected.
        if(propertySetNameToPropertyPrefixMap == null || propertySetNameToPropertyPrefixMap.isEmpty()) {
            throw new IllegalArgumentException("propertySetNameToPropertyPrefixMap must not be empty");
        }
        this.propertySetNameToPropertyPrefixMap = propertySetNameToPropertyPrefixMap;
        this.headerPropertiesPrefix = null;
        this.defaultHeaderNames = defaultHeaderNames;
        this.useMultiplePropertySets = true;

        buildDialog();
    }

    /**
     * Creates a new HTTPHeadersDialog that can handle multiple header properties sets. A dropdown box
     * will be displayed which allows the user to specify in which set the added header must be stored.
     * 
     * @param parent
     * @param propertySetNameToPropertyPrefixMap A map with its keys being names of property sets and its values
     *        being the property prefixes of the property sets.
     * @param defaultHeaderNames a set of default header names passed to the headers table
     * @return the HTTPHeadersDialog
     */
    public static HTTPHeadersDialog createForMultiplePropertySets(Component parent,
            Map<String, String> propertySetNameToPropertyPrefixMap,
            Set<String> defaultHeaderNames) {
        return new HTTPHeadersDialog(parent, propertySetNameToPropertyPrefixMap, defaultHeaderNames);
    }

    @Override
    protected String getDialogTitle() {
        return RESTConnectorClient.getLangString("HTTPHeadersDialog.Title");
    }

    @Override
    protected String getDialogDescription() {
        return RESTConnectorClient.getLangString("HTTPHeadersDialog.Description");
    }

    @Override
    protected JComponent createInputPane() {
        IBISJPanel mainPanel = new IBISJPanel(new PropertyLayout());
        mainPanel.setBorder(INPUT_PANE_BORDER);

        if(this.useMultiplePropertySets) {
            // Combo entries are the map keys, in the map's own iteration order.
            String[] values = this.propertySetNameToPropertyPrefixMap.keySet().toArray(String[]::new);
            choosePropertySetCB = IBISComponentFactory.createComboBox(values).withName("ChoosePropertySet");
            choosePropertySetCB.addItemListener(e -> {
                // e.getItem() is the set name being deselected or selected, so this resolves to
                // that set's prefix.
                String propertyNamePrefixToUse = this.propertySetNameToPropertyPrefixMap.get(e.getItem());
                // A combo box reports the deselection of the old item before the selection of the
                // new one, so the table's edits are saved to the copy under the old prefix before
                // the table is refilled from the copy under the new prefix.
                if(e.getStateChange() == ItemEvent.DESELECTED) {
                    this.headersTable.writeDataToPropertyHandler(this.propertyHandlerCopy, propertyNamePrefixToUse);
                }
                else {
                    this.headersTable.setData(this.propertyHandlerCopy, propertyNamePrefixToUse);
                }
            });
            mainPanel.add(new JLabel(RESTConnectorClient.getLangString("HTTPHeadersDialog.SelectPropertySet")));
            mainPanel.add(choosePropertySetCB);
        }

        headersTable = new HTTPHeadersTable();
        headersTable.setDefaultHeaderNames(defaultHeaderNames);
        mainPanel.add(new TableDecorator(headersTable, 5), "FullRow");

        return mainPanel;
    }

    @Override
    protected JComponent getFirstFocusComponent() {
        return headersTable;
    }

    @Override
    protected boolean validateDialog() {
        // No checks: any table content is accepted.
        return true;
    }

    public void setData(IBISPropertyHandler properties) {
        // The copy is taken before the table is filled, so it starts with the handler's values as
        // passed in.
        propertyHandlerCopy = properties.copy();
        String propertyNamePrefixToUse = this.headerPropertiesPrefix;
        if(this.useMultiplePropertySets) {
            // Uses whichever set the combo box currently shows.
            String selectedItem = this.choosePropertySetCB.getSelectedItem();
            propertyNamePrefixToUse = this.propertySetNameToPropertyPrefixMap.get(selectedItem);
        }
        // If no prefix resolves, e.g. a null single prefix, the table keeps its previous rows;
        // otherwise it loads from the passed handler, which at this point holds the same values as
        // the copy.
        if(propertyNamePrefixToUse != null) {
            headersTable.setData(properties, propertyNamePrefixToUse);
        }
    }

    public void writeDataToPropertyHandler(IBISPropertyHandler properties) {
        if(this.useMultiplePropertySets) {
            String selectedItem = this.choosePropertySetCB.getSelectedItem();
            String selectedPropertyNamePrefix = this.propertySetNameToPropertyPrefixMap.get(selectedItem);
            
            // Each set is handled in turn: the shown set is written from the table, every other
            // set is restored from the copy.
            for(String prefix : this.propertySetNameToPropertyPrefixMap.values()) {
                if(prefix.equals(selectedPropertyNamePrefix)) {
                    headersTable.writeDataToPropertyHandler(properties, prefix);
                }
                else {
                    // Properties under the prefix are cleared before copying back, so a header
                    // deleted while its set was shown, and therefore absent from the copy, does
                    // not survive in the target handler.
                    for(String propertyName : properties.getPropertyNames()) {
                        if(propertyName.startsWith(prefix)) {
                            properties.removeProperty(propertyName);
                        }
                    }
                    for(String propertyName : propertyHandlerCopy.getPropertyNames()) {
                        if(propertyName.startsWith(prefix)) {
                            properties.setProperty(propertyHandlerCopy.get(propertyName));
                        }
                    }
                }
            }
        }
        else {
            // Single-set mode: the table replaces all properties under the one prefix.
            headersTable.writeDataToPropertyHandler(properties, this.headerPropertiesPrefix);
        }
    }

    @Override
    public String getComponentName() {
        return "HTTPHeaders";
    }
}
