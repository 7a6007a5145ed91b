/*
 * Shows properties in a two-column sheet table, with names and category headings in column 0 and
 * values in column 1. The constructor builds two color sets, one for property rows and one for
 * category rows, then installs the renderer and editor registries and the name renderer, hides the
 * header, and rebinds keys so that Enter and Tab both end by editing the value cell of the
 * selected row. getCellEditor and getCellRenderer choose a component for each row. For values, the
 * renderer lookup falls back along the value type's superclass chain. PropertyNameRenderer reads
 * its colors back from the table it is painting, and the optional header listener toggles property
 * sorting in the model.
 */
package com.velnonex.ibis.configuration.utils.property;

import com.velnonex.ibis.configuration.ui.components.I_IBISComponent;
import com.velnonex.ibis.configuration.ui.table.TableColorSet;
import com.velnonex.ibis.configuration.ui.table.TableColors;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.Colors;
import com.velnonex.ibis.configuration.utils.GfxUtil;
import com.velnonex.ibis.configuration.utils.IconConstants;
import com.velnonex.ibis.configuration.utils.ImageServer;
import com.velnonex.ibis.configuration.utils.property.editor.PropertyEditorRegistry;
import com.velnonex.ibis.configuration.utils.property.renderer.PropertyRendererRegistry;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.property.type.IBISProperty;
import com.l2fprod.common.propertysheet.Property;
import com.l2fprod.common.propertysheet.PropertySheetTable;
import com.l2fprod.common.propertysheet.PropertySheetTableModel;
import com.l2fprod.common.swing.HeaderlessColumnResizer;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.beans.PropertyEditor;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.plaf.UIResource;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

/**
 * Besides the table behaviour, this class supplies the I_IBISComponent naming used by getName.
 */
public abstract class IBISPropertySheetTable extends PropertySheetTable implements I_IBISComponent {
	
	private static final IBISTracer Tracer = IBISTracer.getTracer(IBISPropertySheetTable.class);

    private final MyTableHeaderCellRenderer tableHeaderCellRenderer = new MyTableHeaderCellRenderer();
    
    private final transient MouseListener headerMouseListener = new MyHeaderMouseListener();
    
    /**
     * Supplies the foreground, the even and odd backgrounds and the selected colors for property
     * rows.
     */
    private final transient TableColorSet propertyTableColorSet;
    
    /**
     * Derived in the constructor from the property set's even background, so category rows differ
     * from property rows by a brightness change of -30.
     */
    private final transient TableColorSet categoryTableColorSet;

	/**
	 * Used for column 0 of every row and for column 1 of category rows, where it paints an empty
	 * cell.
	 */
	private transient TableCellRenderer nameRenderer;

	private String componentName = "";

    protected IBISPropertySheetTable() {
        // With no model given, an IBISPropertySheetTableModel is used.
        this(new IBISPropertySheetTableModel());
    }

    protected IBISPropertySheetTable(final PropertySheetTableModel tableModel) {
        super(tableModel);

        propertyTableColorSet = TableColors.getDefaultTableColorSet();
        // Must run after propertyTableColorSet is assigned, because it reads that set's even
        // color.
        categoryTableColorSet = TableColors.getTableColorSet(GfxUtil.changeBrightness(propertyTableColorSet.getEven(), -30));
        initTableDefaultColors();

        // Adds 4 pixels to whatever row height the superclass set, giving room around the editors.
        setRowHeight(getRowHeight() + 4);

        getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        setHeaderEnabled(false);
        new HeaderlessColumnResizer(this);
        // Titles are set even though the header starts hidden, so that setHeaderEnabled(true) has
        // text to show.
        getTableHeader().getColumnModel().getColumn(0).setHeaderValue(BasePanel.getLangString("PropertySheetPanelHeaderName"));
        getTableHeader().getColumnModel().getColumn(1).setHeaderValue(BasePanel.getLangString("PropertySheetPanelHeaderValue"));
        getTableHeader().setReorderingAllowed(false);
        
        setRendererFactory(new PropertyRendererRegistry());
        setEditorFactory(new PropertyEditorRegistry());
        setPropertyNameRenderer(new PropertyNameRenderer());

        // A Swing client property that stops a running cell edit when focus leaves the table, so a
        // value being typed is committed or dropped instead of left open.
        putClientProperty("terminateEditOnFocusLost", Boolean.TRUE);
        setColumnSelectionAllowed(false);
        setRowSelectionAllowed(true);
        registerKeyActions();
    }

    private void registerKeyActions() {
        final InputMap inputMap = getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        // enter key triggers the tab action
        final KeyStroke tab = KeyStroke.getKeyStroke(KeyEvent.VK_TAB, 0);
        final KeyStroke enter = KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0);
        // Enter is bound to the same action key as Tab, so the TabAction wrapper installed below
        // serves both keys.
        inputMap.put(enter, inputMap.get(tab));
        
        // disable right-arrow key:
        final KeyStroke right = KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, 0);
        inputMap.put(right, "none");

        // remap original tab action:
        final Action oldTabAction = getActionMap().get(inputMap.get(tab));
        // If the look and feel defines no Tab action, nothing is wrapped, and Enter stays bound to
        // an action key that has no action.
        if (oldTabAction != null) {
            final Action tabAction = new TabAction(oldTabAction);
            getActionMap().put(inputMap.get(tab), tabAction);
        }
    }
    
    /**
     * Pushes both color sets into the superclass's property and category color properties, which
     * PropertyNameRenderer later reads through the table's getters.
     */
    private void initTableDefaultColors() {
        setPropertyForeground(propertyTableColorSet.getForeground());
        setSelectedPropertyForeground(propertyTableColorSet.getForegroundSelected());
        setPropertyBackground(propertyTableColorSet.getEven());
        setSelectedPropertyBackground(propertyTableColorSet.getSelectedEven());

        setCategoryForeground(categoryTableColorSet.getForeground());
        setSelectedCategoryForeground(categoryTableColorSet.getForegroundSelected());
        setCategoryBackground(categoryTableColorSet.getEven());
        setSelectedCategoryBackground(categoryTableColorSet.getSelectedEven());

        setGridColor(TableColors.getGridColor());
    }

    /**
     * A fresh adapter is built on every call. Category rows, and properties for which the registry
     * returns no editor, get null, and such a cell is not edited.
     */
    @Override
    public TableCellEditor getCellEditor(int row, int column) {
        // no Cell-Editor for the name column:
        if (column == 0)
            return null;

        final PropertySheetTableModel.Item item = getSheetModel().getPropertySheetElement(row);
        if (item.isProperty()) {
            IBISCellEditorAdapter adapter = null;
            final Property property = item.getProperty();
            final PropertyEditor editor = getEditorFactory().createPropertyEditor(property);
            if (editor != null) {
                adapter = new IBISCellEditorAdapter(editor);
            }
            return adapter;
        }

        return null;
    }

    @Override
    public TableCellRenderer getCellRenderer(int row, int column) {
        // Column 0 always uses nameRenderer. Column 1 asks the registry first, then the type-based
        // fallback.
        final PropertySheetTableModel.Item item = getSheetModel().getPropertySheetElement(row);
        switch (column) {
            case 0:
                return nameRenderer;
            case 1:
                return getValueColumnRenderer(item);
            default:
                return super.getCellRenderer(row, column);
        }
    }

    /**
     * Category rows fall back to nameRenderer, which blanks column 1 so the category band spans
     * the whole row.
     */
    private TableCellRenderer getValueColumnRenderer(final PropertySheetTableModel.Item item) {
        if (!item.isProperty()) {
            return nameRenderer;
        }

        final Property property = item.getProperty();
        TableCellRenderer renderer = getRendererFactory().createTableCellRenderer(property);
        if (renderer == null) {
            renderer = getTableCellRenderer(property.getType());
        }
        return renderer;
    }

    /**
     * Walks up the superclass chain until the registry answers. For example, Integer is tried,
     * then Number, then Object, then null, which ends the recursion. The default Object renderer
     * is used only when every level fails, so a non-null renderer is always returned.
     */
    private TableCellRenderer getTableCellRenderer(Class<?> type) {
        TableCellRenderer renderer = getRendererFactory().createTableCellRenderer(type);
        if (renderer == null && type != null) {
            renderer = getTableCellRenderer(type.getSuperclass());
        }
        if (renderer == null) {
            renderer = super.getDefaultRenderer(Object.class);
        }
        return renderer;
    }
    
    /**
     * Returns null when no row is selected or when the selected row is a category. Column 0 of the
     * model holds the row's Item.
     */
    public IBISProperty getSelectedProperty() {
		IBISProperty selectedProperty = null;
		
		final int row = getSelectedRow();
		if (row != -1) {
			final PropertySheetTableModel.Item item = (PropertySheetTableModel.Item) getModel().getValueAt(row, 0);
			if (item.isProperty()) {
				selectedProperty =(IBISProperty) item.getProperty();
			}
		}
		Tracer.debug("Selected property:"+selectedProperty);
		return selectedProperty;
	}
    
    public Color getPropertyBackgroundOdd() {
		return this.propertyTableColorSet.getOdd();
	}

	/**
	 * Follows the same rule as PropertyNameRenderer: the selected color wins, even rows use the
	 * even background and odd rows the odd one. For example, an unselected row 3 gets
	 * getPropertyBackgroundOdd().
	 */
	public Color getPropertyBackgroundColorForRow(int row) {
		if (getSelectedRow() == row)
			return getSelectedPropertyBackground();
		else if (row % 2 == 0)
			return getPropertyBackground();
		return getPropertyBackgroundOdd();
	}
	
	/**
	 * When enabled, installs the custom header renderer and fixes the preferred, minimum and
	 * maximum sizes to a width of 18 and a height of one row. When disabled, all three sizes are
	 * zero and the header is hidden.
	 */
	public void setHeaderEnabled(boolean enabled) {
		if (enabled) {
			getTableHeader().setDefaultRenderer(tableHeaderCellRenderer);

			Dimension dim = new Dimension(0,
					getRowHeight());

			dim.width = 18;
			getTableHeader().setPreferredSize(dim);
			getTableHeader().setMinimumSize(dim);
			getTableHeader().setMaximumSize(dim);

			getTableHeader().revalidate();
			getTableHeader().setVisible(true);
		} else {
			Dimension nullSize = new Dimension(0,
					0);
			getTableHeader().setPreferredSize(nullSize);
			getTableHeader().setMinimumSize(nullSize);
			getTableHeader().setMaximumSize(nullSize);

			getTableHeader().setVisible(false);
		}
	}
	
	public void setPropertyNameRenderer(TableCellRenderer nameRenderer) {
        this.nameRenderer = nameRenderer;
    }
	
	public TableCellRenderer getPropertyNameRenderer() {
		return nameRenderer;
	}
	
	/**
	 * Only adds or removes the click listener that toggles sorting. The sort icon itself comes
	 * from MyTableHeaderCellRenderer.
	 */
	public void setHeaderSortingEnabled(boolean enabled) {
		if (enabled)
			getTableHeader().addMouseListener(headerMouseListener);
		else
			getTableHeader().removeMouseListener(headerMouseListener);
	}
	
	/**
	 * One instance paints many cells. It keeps the table from the latest call in a field, and its
	 * color helpers read from that table, so they only work during getTableCellRendererComponent.
	 */
	public static class PropertyNameRenderer extends DefaultTableCellRenderer {

		private IBISPropertySheetTable table;

		@Override
		public Component getTableCellRendererComponent(JTable table,
				Object value, boolean isSelected, boolean hasFocus, int row,
				int column) {
			// Passes false for hasFocus so no focus border is drawn. The call also resets the font
			// from the table, which undoes the bold set for an earlier category cell.
			super.getTableCellRendererComponent(table, value, isSelected, false, row, column);
			this.table = (IBISPropertySheetTable) table;
			final PropertySheetTableModel.Item item = (PropertySheetTableModel.Item) value;

			final Color background = getBackground(item.isProperty(), isSelected, row);

			// The value cell of a category row gets only the category background and no text.
			if (column == 1 && !item.isProperty()) {
				setBackground(background);
				setText("");
				return this;
			}

			setBackground(background);

			boolean isDeprecated = false;
			boolean isNew = false;
			if (item.isProperty()) {
			    final IBISProperty p = (IBISProperty) item.getProperty();
			    isDeprecated = p.isDeprecated();
			    isNew = p.isNew();
			} else {
			    setFont(getFont().deriveFont(Font.BOLD));
			}

			final Color foreground = getForeground(item.isProperty(), isSelected, isDeprecated, isNew);
			setForeground(foreground);

			// Non-editable properties are painted disabled (greyed) unless the row is selected.
			// Category rows are always enabled.
			final boolean enabled = isSelected || item.isProperty() == false || item.getProperty().isEditable();
			setEnabled(enabled);

			if (item.isProperty()) {
				setText(item.getProperty().getName());
			} else {
				setText(item.getName());
			}

			return this;
		}

        private Color getForeground(final boolean isProperty, final boolean isSelected, final boolean isDeprecated, final boolean isNew) {
            if (isProperty) {
                return getPropertyForeground(isSelected, isDeprecated, isNew);
            } else {
                if (isSelected) {
                    return table.getSelectedCategoryForeground();
                } else {
                    return table.getCategoryForeground();
                }
            }
        }

        /**
         * Deprecated takes precedence over new, and both colors, red and blue, from Colors, ignore
         * selection. Only plain properties switch to the selected foreground.
         */
        private Color getPropertyForeground(final boolean isSelected, final boolean isDeprecated, final boolean isNew) {
            if (isDeprecated) {
                return Colors.VELNONEX_RED;
            } else if (isNew) {
                return Colors.VELNONEX_BLUE;
            } else {
                return isSelected ? table.getSelectedPropertyForeground() : table.getPropertyForeground();
            }
        }

		private Color getBackground(final boolean isProperty, final boolean isSelected, final int row) {
			if (isProperty) {
				return getPropertyBackgroundColor(isSelected, row);
			} else if (isSelected) {
			    return table.getSelectedCategoryBackground();
			} else {
				return table.getCategoryBackground();
			}
		}

		private Color getPropertyBackgroundColor(final boolean isSelected, final int row) {
			if (isSelected) {
				return table.getSelectedPropertyBackground();
			} else if (row % 2 == 0) {
				return table.getPropertyBackground();
			} else {
				return table.getPropertyBackgroundOdd();
			}
		}
	}
	
    private static class MyTableHeaderCellRenderer extends DefaultTableCellRenderer implements UIResource {

        /**
         * An upward-arrow icon, shown on the name column while properties are sorted.
         */
        private final Icon mySortAscIcon = ImageServer.getInstance().getImageIcon(IconConstants.CONTEXT_MENU_ARROW_NORTH);

        @Override
        public Component getTableCellRendererComponent(final JTable table, final Object value, final boolean isSelected, final boolean hasFocus,
            final int row, final int column) {
            if (table != null) {
                final JTableHeader header = table.getTableHeader();
                if (header != null) {
                    setForeground(header.getForeground());
                    setBackground(header.getBackground());
                    setFont(header.getFont());
                }
            }

            setText((value == null) ? "" : value.toString());
            setBorder(UIManager.getBorder("TableHeader.cellBorder"));

            // headers are centered:
            setHorizontalAlignment(SwingConstants.CENTER);

            // Only column 0 can show an icon. The icon is cleared on every path because the
            // renderer instance is reused between columns.
            if (column != 0) {
                setIcon(null);
                return this;
            }

            setIcon(null);
            if (table != null) {
                final PropertySheetTableModel model = (PropertySheetTableModel) table.getModel();
                
                // The icon shows only when properties are sorted and categories are not.
                if (model.isSortingProperties() && !model.isSortingCategories()) {
                    setIcon(mySortAscIcon);
                }
            }

            return this;
        }
    }
    
    /**
     * Left clicks on the name column flip the model's property sorting, then revalidate and
     * repaint the header so the icon follows the new state.
     */
    class MyHeaderMouseListener extends MouseAdapter {

        @Override
        public void mouseClicked(final MouseEvent e) {
            if (SwingUtilities.isLeftMouseButton(e)) {
                if (columnAtPoint(e.getPoint()) == 0) {
                    ((PropertySheetTableModel) getModel()).setSortingProperties(!((PropertySheetTableModel) getModel()).isSortingProperties());
                    getTableHeader().revalidate();
                    getTableHeader().repaint();
                }
            }
        }
    }
    
    /**
     * Action to set the selection and start editing in column 1.
     */
    private static class TabAction extends AbstractAction {

        private final transient Action originalAction;

        public TabAction(final Action originalAction) {
            this.originalAction = originalAction;
        }

        @Override
        public void actionPerformed(final ActionEvent e) {
            // The original action runs first and moves the selection. The wrapper then forces the
            // selection into column 1 of the new row and starts editing there if the cell is
            // editable, so the name column is skipped.
            originalAction.actionPerformed(e);

            final JTable table = (JTable) e.getSource();
            final int row = table.getSelectedRow();
            table.changeSelection(row, 1, false, false);
            if (table.isCellEditable(row, 1)) {
                table.editCellAt(row, 1);
            }
        }
    }

    @Override
	public String getComponentName() {
		return this.componentName;
	}
	
	/**
	 * Builds a dotted path from the parent's name, the component name and ".Table". A parent named
	 * "main" and a component name of "general" give "main.general.Table". Without a parent, the
	 * prefix is the literal text "null".
	 */
	@Override
	public String getName() {
		String parentName = "null";
		if (getParent() != null)
			parentName = getParent().getName();
		return parentName + "." + getComponentName() + ".Table";
	}

	@Override
	public void setComponentName(String componentName) {
		this.componentName = componentName;
	}
}
