/*
 * Table model listing libraries in two read-only columns, name and type, under localized headers.
 * Each row is a LibraryRow holding a checked name, path and type plus a mutable deleted flag. The
 * path and the flag are kept on the row but shown in no column.
 */
package com.velnonex.ibis.configuration.wizards.imports.library;

import com.velnonex.ibis.configuration.IBISConfigurationSuite;
import com.velnonex.ibis.configuration.ui.table.AbstractBaseTableModel;
import com.velnonex.ibis.server.libraries.LibraryType;
import com.velnonex.ibis.utils.StringUtil;

public class LibraryTableModel extends AbstractBaseTableModel<LibraryTableModel.LibraryRow>
{
	/**
	 * Built once when the class loads; its length sets the column count, so a new header needs a
	 * matching case in getValueAt.
	 */
	static final String[] HEADERS = new String[]
	{
		IBISConfigurationSuite.getLangString("LibraryManagerTable.Header.Name"), //$NON-NLS-1$
		IBISConfigurationSuite.getLangString("LibraryManagerTable.Header.Type") //$NON-NLS-1$
	};

	public LibraryTableModel()
	{
		super(HEADERS);
	}

	@Override
	public Class<LibraryRow> getRowClass()
	{
		return LibraryRow.class;
	}

	@Override
	public Object getValueAt(LibraryRow row, int columnIndex)
	{
		// Column 0 gives the name; every other index, in range or not, falls to the default and
		// gives the type.
		switch(columnIndex)
		{
		case 0:
			return row.getName();
		default:
			return row.getType();
		}
	}

	@Override
	public int getColumnCount()
	{
		return HEADERS.length;
	}

	@Override
	public void setValueAt(Object value, int rowIndex, int columnIndex)
	{
		// Swaps the whole row at rowIndex whatever the column is; a value that is not a LibraryRow
		// fails the cast with ClassCastException.
		rows.set(rowIndex, (LibraryRow) value);
	}

	@Override
	public boolean isCellEditable(int rowIndex, int columnIndex)
	{
		return false;
	}

	public final static class LibraryRow
	{
		private final String name;

		private final String path;

		private final LibraryType type;

		private boolean deletedFlag;

		public LibraryRow(String name, String path, LibraryType type, boolean deletedFlag)
		{
			// A name or path that StringUtil.isNotSet flags, or a null type, throws
			// IllegalArgumentException, so a constructed row always has a type.
			if (StringUtil.isNotSet(name))
				throw new IllegalArgumentException("Parameter 'name' is not set"); //$NON-NLS-1$
			if (StringUtil.isNotSet(path))
				throw new IllegalArgumentException("Parameter 'path' is not set"); //$NON-NLS-1$
			if (type == null)
				throw new IllegalArgumentException("Parameter 'type' is null"); //$NON-NLS-1$

			this.name = name;
			this.path = path;
			this.type = type;
			this.deletedFlag = deletedFlag;
		}

		public String getName()
		{
			return name;
		}

		public String getPath()
		{
			return path;
		}

		public LibraryType getType()
		{
			return type;
		}

		public boolean isDeletedFlag()
		{
			return deletedFlag;
		}

		public void setDeletedFlag(boolean deletedFlag)
		{
			this.deletedFlag = deletedFlag;
		}
	}
}
