package com.velnonex.ibis.configuration.utils.keystore;

import com.velnonex.ibis.configuration.ui.dialog.DialogPanel;
import com.velnonex.ibis.configuration.ui.table.TableDecorator;
import com.velnonex.ibis.utils.StringUtil;

import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.List;

/**
 * Panel containing a {@link KeyStoreTable} to manage {@link KeyStoreEntry} objects.
 */
public class KeyStoreEditorPanel extends DialogPanel
{
    private final KeyStoreTable table;
    
    /**
     * Creates a panel with a new {@link KeyStoreTable}.
     */
    public KeyStoreEditorPanel()
    {
        // The table is given a reference to this panel.
        this.table = new KeyStoreTable(this);
        initPanel();
    }
    
    /**
     * @param table    The {@link KeyStoreTable} to use as content of this panel.
     */
    public KeyStoreEditorPanel(KeyStoreTable table)
    {
        this.table = table;
        initPanel();
    }
    
    /**
     * Creates the UI.
     */
    public void initPanel()
    {
        TableDecorator dec = new TableDecorator(table);
        dec.hideToolBar(true);
        addAsRow(dec);
    }

    /**
     * @return The used {@link KeyStoreTable} object.
     */
    public KeyStoreTable getKeyStoreTable()
    {
        return table;
    }

    /**
     * Sets a {@link KeyStore} to edit.
     * @param value    A {@link KeyStore} to edit.
     */
    public void setKeyStore(KeyStore value)
    {
        table.setKeyStore(value);
    }
    
    /**
     * Selects a given alias.
     * @param aliasToSelect    An alias.
     * @return {@code True}, if the alias could be selected, {@code false} if not.
     */
    public boolean selectAlias(String aliasToSelect)
    {
        // An unset alias returns false without scanning the rows.
        if(StringUtil.isSet(aliasToSelect))
        {
            for (int i = 0; i < table.getRowCount(); i++)
            {
                // Column 0 is expected to hold the KeyStoreEntry of each row.
                KeyStoreEntry entry = (KeyStoreEntry) table.getValueAt(i, 0);
                if(entry != null)
                {
                    if(StringUtil.isSet(entry.getAlias()))
                    {
                        // Surrounding whitespace is ignored on both sides, but case must match;
                        // the first matching row wins.
                        if(entry.getAlias().trim().equals(aliasToSelect.trim()))
                        {
                            table.setSelectedRow(i, true);
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }
    
    /**
     * @return The {@link Certificate} object of the first
     *            selected row or {@code null}, if no row is selected.
     */
    public Certificate getFirstSelectedCertificate()
    {
        List<KeyStoreEntry> entries = table.getSelectedKeyStoreEntries();
        // A null or empty selection yields null; with several rows selected only the first entry's
        // certificate is returned.
        if(entries != null && entries.size() > 0)
        {
            return entries.get(0).getCertificate();
        }
        return null;
    }
    
    /**
     * @return The used {@link KeyStore}.
     */
    public KeyStore getKeyStore()
    {
        return table.getKeyStore();
    }
}
