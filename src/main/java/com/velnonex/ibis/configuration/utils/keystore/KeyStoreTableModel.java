/*
 * Table model that mirrors a KeyStore as one KeyStoreEntry row per alias. setKeyStore reads all
 * aliases into rows. setEntry and deleteRows change the key store first and the rows after, so the
 * two stay in step. Rows are built from the key store through createEntry, and a replaced alias is
 * dropped before its new row is added, so aliases never repeat. Sorting compares aliases without
 * regard to case or, in the second column, the end of the certificate's validity.
 */
package com.velnonex.ibis.configuration.utils.keystore;

import com.velnonex.ibis.configuration.ui.table.AbstractBaseTableModel;
import com.velnonex.ibis.configuration.utils.BasePanel;

import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Table model over the entries of a key store: one row per alias, with the alias and the end of
 * the certificate's validity as columns. Changes to the rows are written to the key store.
 */
public class KeyStoreTableModel extends AbstractBaseTableModel<KeyStoreEntry> {

	private KeyStore keyStore;

	public KeyStoreTableModel() {
		super(new String[] { BasePanel.getLangString("UseAlias"),
				BasePanel.getLangString("WebServiceConnectorWSSecurityConfiguration.ValidUntil") });
		// rows are ordered by alias unless the user picks another column
		sortByColumn(0, ASCENDING);
	}

	@Override
	public Class<KeyStoreEntry> getRowClass() {
		return KeyStoreEntry.class;
	}

	@Override
	public Class<?> getColumnClass(int columnIndex) {
		// Every column holds the whole entry, so the renderers are chosen by the entry class.
		return KeyStoreEntry.class;
	}

	@Override
	public boolean isCellEditable(int rowIndex, int columnIndex) {
		// Nothing is edited in place; changes go through setEntry and deleteRows.
		return false;
	}

	/** Both columns show the entry; their renderers pick the alias or the validity. */
	@Override
	public Object getValueAt(KeyStoreEntry row, int columnIndex) {
		return row;
	}

	@Override
	public Comparator<KeyStoreEntry> getSortComparator(int columnIndex, Integer sortOrder) {
		Comparator<KeyStoreEntry> comparator = columnIndex == 0
				? Comparator.comparing(KeyStoreEntry::getAlias, String.CASE_INSENSITIVE_ORDER)
				: Comparator.comparing(e -> e.getCertificate() instanceof X509Certificate
						? ((X509Certificate) e.getCertificate()).getNotAfter().getTime() : Long.MIN_VALUE);
		// Only DESCENDING reverses; a null sort order sorts ascending.
		return DESCENDING.equals(sortOrder) ? comparator.reversed() : comparator;
	}

	public KeyStore getKeyStore() {
		return keyStore;
	}

	/**
	 * Shows the entries of the key store.
	 */
	public void setKeyStore(KeyStore keyStore) {
		this.keyStore = keyStore;
		List<KeyStoreEntry> entries = new ArrayList<>();
		try {
			// A null key store gives an empty table.
			if (keyStore != null) {
				for (String alias : Collections.list(keyStore.aliases())) {
					entries.add(createEntry(alias));
				}
			}
		} catch (KeyStoreException e) {
			// A KeyStoreException, such as from a key store that is not loaded, becomes unchecked.
			throw new IllegalStateException(e);
		}
		setRows(entries);
	}

	public List<String> getAliases() {
		List<String> aliases = new ArrayList<>();
		for (KeyStoreEntry entry : getRows()) {
			aliases.add(entry.getAlias());
		}
		return aliases;
	}

	/** Adds the certificate under the alias, or replaces the entry with that alias. */
	public void setEntry(String alias, Certificate certificate) throws KeyStoreException {
		// keyStore must be set first; the key store is written before the rows, so a failing call
		// leaves the rows as they were.
		keyStore.setCertificateEntry(alias, certificate);
		putRow(alias);
	}

	/** Adds the key with its password and certificate chain under the alias, or replaces it. */
	public void setEntry(String alias, Key key, char[] password, Certificate[] chain) throws KeyStoreException {
		keyStore.setKeyEntry(alias, key, password, chain);
		putRow(alias);
	}

	/** Removes the rows and their entries from the key store. */
	@Override
	public void deleteRows(int[] rowIndexes) {
		try {
			// Deletion stops at the first failing alias, and rows are removed only after every
			// entry was deleted.
			for (KeyStoreEntry entry : getRows(rowIndexes)) {
				keyStore.deleteEntry(entry.getAlias());
			}
		} catch (KeyStoreException e) {
			throw new IllegalStateException(e);
		}
		super.deleteRows(rowIndexes);
	}

	private void putRow(String alias) throws KeyStoreException {
		KeyStoreEntry entry = createEntry(alias);
		List<KeyStoreEntry> rows = new ArrayList<>(getRows());
		// Any row with the same alias is dropped first, so replacing an entry never duplicates it.
		rows.removeIf(e -> e.getAlias().equals(alias));
		rows.add(entry);
		setRows(rows);
	}

	private KeyStoreEntry createEntry(String alias) throws KeyStoreException {
		// The flag and certificate are read back from the key store, so for a key entry the row
		// shows the first certificate of its chain.
		boolean isKey = keyStore.isKeyEntry(alias);
		Certificate certificate = keyStore.getCertificate(alias);
		return new KeyStoreEntry(alias, certificate, isKey);
	}
}
