/*
 * Shows a KeyStore property as the number of its key and certificate entries, and edits it in a
 * KeyStoreEditorDialog. editDialog gives the dialog a JKS copy made by storing the current store
 * into memory and loading it back. Because of that copy, cancelling leaves the held store
 * untouched. On OK the dialog's store replaces it and a change fires with the old and new stores.
 */
package com.velnonex.ibis.configuration.utils.property.editor;

import com.velnonex.ibis.configuration.ui.dialog.AbstractDialog;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.utils.property.IBISPropertySheetTable;
import com.velnonex.ibis.utils.FastByteArrayOutputStream;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.property.type.IBISProperty;
import com.l2fprod.common.propertysheet.PropertySheetTableModel;

import java.awt.Component;
import java.security.KeyStore;
import java.util.Enumeration;

import javax.swing.JTable;

public class KeyStoreEditor extends ComplexEditor
{
	private final static IBISTracer Tracer = IBISTracer.getTracer(KeyStoreEditor.class);
	
	/**
	 * setValue ignores null and any value that is not a KeyStore, so this keeps the last KeyStore
	 * that was set.
	 */
	private KeyStore keyStore;
	
	public KeyStoreEditor()
	{
		super();
		
		
		getTextField().setEditable(false);
		getTextField().setBorder(null);
		getTextField().setBackground(DEFAULT_BACKGROUND_COLOR);
		getEditButton().setEnabled(true);
		getEditButton().setVisible(true);
	}

	@Override
	public Object getValue()
	{
		return keyStore;
	}

	@Override
	public void setValue(Object value)
	{
		if (value instanceof KeyStore)
		{
			keyStore = (KeyStore)value;
			try
			{
				int keyCnt = 0;
				int certCnt = 0;
				Enumeration<String> en = keyStore.aliases();
				// Each alias counts once, as a key or as a certificate. With 2 key entries and 3
				// trusted certificates the arguments are "2" and "3".
				while (en.hasMoreElements())
				{
					String alias = en.nextElement();
					if (keyStore.isKeyEntry(alias))
						keyCnt++;
					else if (keyStore.isCertificateEntry(alias))
						certCnt++;
				}
				getTextField().setText(BasePanel.getLangString("PropertyEditorKeyStoreValueInfo",
						new String[]{String.valueOf(keyCnt), String.valueOf(certCnt)}));
			}
			catch (Throwable t)
			{
				// On error the text keeps its previous summary.
				Tracer.error(t);
			}
		}
	}
	
	/* (non-Javadoc)
	 * @see javax.swing.table.TableCellRenderer#getTableCellRendererComponent(javax.swing.JTable, java.lang.Object, boolean, boolean, int, int)
	 */
	public Component getTableCellRendererComponent(JTable table, Object value,
			boolean isSelected, boolean hasFocus, int row, int column)
	{
		// The value argument is ignored; the value comes from the row's property itself.
		IBISProperty prop = (IBISProperty)((PropertySheetTableModel.Item)table.getValueAt(row, 0)).getProperty();
		setValue(prop.getValue());
		getTextField().setBackground(((IBISPropertySheetTable)table).getPropertyBackgroundColorForRow(row));
		
		return editor;
	}
	
	protected void openDialog()
	{
		// do nothing
	}
	
	protected void editDialog()
	{
		KeyStoreEditorDialog myDialog = (KeyStoreEditorDialog)createDialog();
		try
		{
			KeyStore ksCopy = this.keyStore;
			if (this.keyStore != null)
			{
				FastByteArrayOutputStream fos = new FastByteArrayOutputStream();
				
				// The copy is saved with an empty password and loaded with a null one, which skips
				// the integrity check on load.
				this.keyStore.store(fos, new char[0]);
				
				ksCopy = KeyStore.getInstance("jks");
				ksCopy.load(fos.getInputStream(), null);
			}
			// If copying fails, the error is shown and the dialog still opens without a store set.
			myDialog.setValue(ksCopy);
		}
		catch (Throwable t)
		{
			Tracer.debug(t);
			IBISMessage.getInstance().showError(getOwner(), t);
		}
		myDialog.pack();
		myDialog.setLocationRelativeToOwner();
		myDialog.setVisible(true);

		if (myDialog.isCanceled())
			return;

		Object old = this.keyStore;
		// The dialog's result goes through setValue, which also refreshes the entry count text.
		setValue(myDialog.getValue());

		firePropertyChange(old, this.keyStore);
	}
	
	public AbstractDialog createDialog()
	{
		return new KeyStoreEditorDialog(getOwner());
	}
}
