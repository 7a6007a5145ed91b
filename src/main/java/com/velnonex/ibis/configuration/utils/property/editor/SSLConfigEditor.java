/*
 * Edits an SSL configuration that is held as a map of named properties inside a property-sheet
 * cell. A read-only text field shows a one-line summary, and the edit button opens a trust-store
 * dialog. setValue copies the incoming entries into the editor's own map and rebuilds the summary.
 * editDialog turns that map into connection data, lets the user change it, writes the result back
 * into the same map and fires a change. The table renderer reads the row's property and reuses
 * setValue, so each repaint refreshes both the map and the summary.
 */
package com.velnonex.ibis.configuration.utils.property.editor;

import com.velnonex.ibis.configuration.ui.dialog.security.SSLConfigDialog;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.ConnectionData;
import com.velnonex.ibis.configuration.utils.SSLConnectionData;
import com.velnonex.ibis.configuration.utils.property.IBISPropertySheetTable;
import com.velnonex.ibis.utils.property.type.BooleanProperty;
import com.velnonex.ibis.utils.property.type.IBISProperty;
import com.velnonex.ibis.utils.property.type.KeyStoreProperty;
import com.velnonex.ibis.utils.property.type.SSLStoreProperty;
import com.l2fprod.common.propertysheet.PropertySheetTableModel;

import java.awt.Component;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.JTable;

public class SSLConfigEditor extends ComplexEditor {

    /**
     * Editor-owned configuration, keyed by names such as "ClientAuth", "ServerAuth", "KeyStore"
     * and "TrustStore". Entries are only put, never removed, so a key stored by an earlier
     * setValue stays when a later map lacks it.
     */
    private final Map<String, IBISProperty> value = new LinkedHashMap<String, IBISProperty>();

    public SSLConfigEditor() {
        // Set-Up text-Field
        getTextField().setEditable(false);
        getTextField().setBorder(null);
        getTextField().setBackground(DEFAULT_BACKGROUND_COLOR);
        // Set-up editButton
        getEditButton().setEnabled(true);
        getEditButton().setVisible(true);
    }

    @Override
    public Object getValue() {
        return value;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void setValue(Object o) {
        // Generate ToString
        StringBuilder msg = new StringBuilder();
        // Anything other than a map, including null, leaves the internal map untouched, and the
        // text shows "empty".
        if (o instanceof Map<?, ?>) {
            Map<String, IBISProperty> map = (Map<String, IBISProperty>) o;
            // First copy stuff into internal map
            for (String key : map.keySet()) {
                // Stores the result of copy() rather than the caller's property object; a null
                // value in the incoming map fails here.
                value.put(key, map.get(key).copy());
            }
            // The map must hold "ClientAuth" and "ServerAuth" as BooleanProperty; a missing key
            // gives null, and getBoolean then throws. Example: ClientAuth true and ServerAuth
            // false gives "KeyStore [...] " with a trailing space, while both false leaves the
            // builder empty.
            BooleanProperty clientAuth = (BooleanProperty) value.get("ClientAuth");
            if (clientAuth.getBoolean()) {
                KeyStoreProperty keyStore = (KeyStoreProperty) value.get("KeyStore");
                String[] keyStoreInfo = SSLStoreProperty.getKeyStoreInfo(keyStore.getKeyStore());
                msg.append("KeyStore ["); //$NON-NLS-1$
                msg.append(BasePanel.getLangString("PropertyEditorKeyStoreValueInfo", keyStoreInfo)); //$NON-NLS-1$
                msg.append("]");
                msg.append(" ");
            }
            BooleanProperty serverAuth = (BooleanProperty) value.get("ServerAuth");
            if (serverAuth.getBoolean()) {
                KeyStoreProperty trustStore = (KeyStoreProperty) value.get("TrustStore");
                String[] keyStoreInfo = SSLStoreProperty.getKeyStoreInfo(trustStore.getKeyStore());
                msg.append("Truststore ["); //$NON-NLS-1$
                msg.append(BasePanel.getLangString("PropertyEditorKeyStoreValueInfo", keyStoreInfo)); //$NON-NLS-1$
                msg.append("]");
            }
        }
        if (msg.length() == 0) {
            msg.append("empty");
        }
        getTextField().setText(msg.toString());
    }

    @Override
    protected void editDialog() {
        SSLConnectionData connectionData = SSLStoreProperty.toConnectionData(value);
        SSLConfigDialog configDialog = SSLConfigDialog.buildOnlyTrustStoreDialog(getOwner(), connectionData);
        configDialog.setVisible(true);
        // Only a confirmed dialog writes back. The new data is copied into the existing map
        // instance, so getValue keeps returning the same object, and that map is fired as the new
        // value.
        if (!configDialog.isCanceled()) {
            ConnectionData newConnectionData = configDialog.getConnectionData();
            SSLStoreProperty.copyProperties(newConnectionData, value);
            firePropertyChange(null, value);
        }
    }

    @Override
    protected void openDialog() {
        // do nothing
    }

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
            int row, int column) {
        // The value argument is ignored; the property is read from column 0 of the row, so that
        // cell must hold an SSLStoreProperty item.
        SSLStoreProperty prop = (SSLStoreProperty) ((PropertySheetTableModel.Item) table.getValueAt(row, 0)).getProperty();
        getTextField().setBackground(((IBISPropertySheetTable) table).getPropertyBackgroundColorForRow(row));
        // Reusing setValue reloads the internal map from this row's property, so a later edit
        // starts from the data just rendered.
        setValue(prop.getMapValue());
        return editor;
    }
}
