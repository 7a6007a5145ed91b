package com.velnonex.ibis.configuration.ui.table;

import com.velnonex.ibis.configuration.ui.components.I_IBISComponent;

import java.awt.Component;
import java.awt.Container;

import javax.swing.JTable;
import javax.swing.JViewport;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableModel;

/**
 * Base class for tables applying the default table color set.
 */
public abstract class ISTable extends JTable implements I_IBISComponent
{
	private boolean defaultTableColorSetEnabled = true;

	private String componentName = "Base";

	protected ISTable()
	{
		super();

		this.setGridColor( TableColors.getGridColor( ) );
	}

	protected ISTable(TableModel tableModel)
	{
		super( tableModel );

		this.setGridColor( TableColors.getGridColor( ) );
	}

	/**
	 * Indicates whether the default table color set should be applied
	 * by every cell renderer. Please note that if the default color set
	 * is disabled, the underlying cell renderer has to care itself
	 * to apply an individual color set.
	 * @return true if the default table color set is applied
	 */
	public boolean isDefaultTableColorSetEnabled( )
	{
		return defaultTableColorSetEnabled;
	}


	public void setDefaultTableColorSetEnabled( boolean defaultTableColorSetEnabled )
	{
		this.defaultTableColorSetEnabled = defaultTableColorSetEnabled;
	}


	/**
	 * The table stretches to fill the viewport only while its rows are shorter than the viewport.
	 * Outside a JViewport it never stretches.
	 */
	@Override
	public boolean getScrollableTracksViewportHeight() {
		Container viewport = this.getParent( );

		if ( ! ( viewport instanceof JViewport ) )
		{
			return false;
		}

		return this.getPreferredSize( ).height < viewport.getHeight( );
	}

	@Override
	public Component prepareRenderer( TableCellRenderer renderer, int row, int colm )
	{
		// Default colors are applied after the renderer has prepared the component, so they
		// override the renderer's own colors. Subclasses that change colors after calling this
		// method take precedence.
		Component component = super.prepareRenderer( renderer, row, colm );

		this.applyTableColors( component, row, colm );

		return component;
	}

	private void applyTableColors( Component component, int row, int colm )
	{
		if ( this.isDefaultTableColorSetEnabled( ) )
		{
			TableColors.applyDefaultTableColorSet( component, row, this.isCellSelected( row, colm ) );
		}
	}


	@Override
	public String getComponentName()
	{
		return this.componentName;
	}

	/**
	 * The name is derived from the parent's name. For example, parent "Panel" with component name
	 * "Base" gives "Panel.Base.Table", and with no parent it gives "null.Base.Table".
	 */
	@Override
	public String getName()
	{
		String parentName = "null";

		if ( this.getParent( ) != null )
		{
			parentName = getParent().getName();
		}

		return parentName + "." + this.getComponentName( ) + ".Table";
	}

	@Override
	public void setComponentName( String componentName )
	{
		this.componentName = componentName;
	}
}
