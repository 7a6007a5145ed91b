/*
 * A table model whose rows are Object arrays. getValueAt returns null for a row or column out of
 * range, or for a row shorter than the column index. setAllEditable(true) makes every cell
 * editable, overriding the base rule.
 */
package com.velnonex.ibis.configuration.ui.table;

public class ObjectArrayTableModel extends AbstractBaseTableModel<Object[]>
{
	private boolean allEditable = false;
	
	public ObjectArrayTableModel( String tableHeader )
	{
		super( tableHeader );
	}

	public ObjectArrayTableModel( String[] tableHeaders )
	{
		super( tableHeaders );
	}


	public void setAllEditable( boolean enabled )
	{
		this.allEditable = enabled;
	}


	@Override
	public boolean isCellEditable( int rowIndex, int colIndex )
	{
		if ( this.allEditable )
		{
			return true;
		}
		else
		{
			return super.isCellEditable( rowIndex, colIndex );
		}
	}

	@Override
	public Class<Object[]> getRowClass()
	{
		return Object[].class;
	}

	@Override
	public Object getValueAt( int rowIndex, int colIndex )
	{
		if ( ( rowIndex < 0 ) || ( rowIndex > this.getRowCount() - 1 ) )
		{
			return null;
		}

		if ( ( colIndex < 0 ) || ( colIndex > this.getColumnCount() - 1 ) )
		{
			return null;
		}

		Object[] row = this.getRow( rowIndex );

		if ( colIndex >= row.length )
		{
			return null;
		}

		return row[colIndex];
	}

	@Override
	public void setValueAt( Object value, int rowIndex, int colIndex )
	{
		Object[] row = this.getRow( rowIndex );
		// Unlike getValueAt, there is no range check: the row must exist and its array must reach
		// colIndex.
		row[colIndex] = value;

		this.fireTableCellUpdated( rowIndex, colIndex );
	}

}
