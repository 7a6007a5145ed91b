/*
 * Table model listing RepositoryObject rows in two localized columns, name and a type derived from
 * the name's last extension. No cell is ever editable.
 */
package com.velnonex.ibis.configuration.repository;

import com.velnonex.ibis.configuration.ui.table.AbstractBaseTableModel;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.server.repository.types.RepositoryObject;

public class RepositorySearchResultTableModel extends AbstractBaseTableModel<RepositoryObject>
{

	private static final int COLUMN_NAME = 0;

	private static final int COLUMN_TYPE = 1;

	public RepositorySearchResultTableModel()
	{
		super(new String[]
		{ BasePanel.getLangString("Repository.table.objects.col.name"),
				BasePanel.getLangString("Repository.table.objects.col.type") });
	}

	@Override
	public Class<RepositoryObject> getRowClass()
	{
		return RepositoryObject.class;
	}

	@Override
	public Object getValueAt(final RepositoryObject row, final int columnIndex)
	{

		switch (columnIndex)
		{
		case COLUMN_NAME:
			return row.getName();
		case COLUMN_TYPE:
			// Uses the last dot, so "a.tar.gz" gives "GZ" and a name without a dot gives an empty
			// type.
			final int idx = row.getName().lastIndexOf(".");
			if (idx == -1)
			{
				return "";
			}
			String type = BasePanel.getLangString("Repository.table.objects.col.typeending");
			// A localized suffix starting with "-" is appended directly; any other suffix gets a
			// space, e.g. "report.xml" gives "XML" plus a space plus the suffix.
			if (!type.startsWith("-"))
			{
				type = " " + type;
			}
			return row.getName().substring(idx + 1).toUpperCase() + type;
		}
		// Any column index other than name or type yields a placeholder Object.
		return new Object();
	}

	@Override
	public boolean isCellEditable(final int rowIndex, final int columnIndex)
	{
		return false;
	}

}
