/*
 * A property-sheet editor for Color values. It shows a small color swatch to the left of a
 * read-only text field and picks new colors through IBISColorChooser when the edit button is
 * pressed. setValue keeps the swatch, the text and the stored Color in step, and only accepts
 * Color instances. The table renderer reuses the same panel for each row and redraws the swatch
 * with that row's background.
 */
package com.velnonex.ibis.configuration.utils.property.editor;

import com.velnonex.ibis.configuration.ui.IBISColorChooser;
import com.velnonex.ibis.configuration.utils.property.IBISPropertySheetTable;
import com.velnonex.ibis.utils.property.PropertyHelper;
import com.velnonex.ibis.utils.property.type.IBISProperty;
import com.l2fprod.common.propertysheet.PropertySheetTableModel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;

import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.UIManager;

/**
 * Basic editor for displaying colors, as well as letting the user choose colors.
 *
 */
public class ColorEditor extends ComplexEditor {

	private Color myValue;

	/**
	 * Its preferred size is 28 by 14 pixels. paintComponent draws the color box inside this area.
	 */
	private ColorComponent colorComponent = new ColorComponent(28, 14);

	/**
	 * Basic constructor.
	 */
	public ColorEditor() {
		super();
		getEditButton().setVisible(true);
		getEditButton().setEnabled(true);
		getTextField().setEditable(false);
		((ComplexEditorPanel) editor).add(colorComponent, BorderLayout.WEST);
	}

	@Override
	public Component getTableCellRendererComponent(final JTable table, final Object value, final boolean isSelected, final boolean hasFocus, final int row,
			final int column) {
		IBISProperty prop = (IBISProperty) ((PropertySheetTableModel.Item) table.getValueAt(row, 0)).getProperty();
		// The renderer sets the text field's editability from the row's property, which overrides
		// the false set in the constructor.
		getTextField().setEditable(prop.isEditable());
		getTextField().setBorder(null);
		getTextField().setBackground(((IBISPropertySheetTable) table).getPropertyBackgroundColorForRow(row));
		// While rendering, the text comes from the property's toString, whereas setValue formats
		// it through PropertyHelper.
		getTextField().setText(prop.toString());
		colorComponent.setColor((Color) value);
		colorComponent.setBackground(((IBISPropertySheetTable) table).getPropertyBackgroundColorForRow(row));
		return editor;
	}

	@Override
	public Object getValue() {
		return myValue;
	}

	@Override
	public void setValue(final Object value) {
		// Values that are not Color instances, null included, are ignored. The previous color,
		// swatch and text stay as they were.
		if (value instanceof Color) {
			myValue = (Color) value;
			colorComponent.setColor((Color) value);
			getTextField().setText(PropertyHelper.getStringFormattedValue(myValue));
		}
	}

	@Override
	protected void openDialog() {

	}

	@Override
	protected void editDialog() {
		final Color chosenColor = IBISColorChooser.showDialog(this.getOwner(), myValue);
		// A null result from the chooser leaves the value unchanged and fires no event.
		if (chosenColor != null) {
			setValue(chosenColor);
			// The old value is passed as null. By this point myValue already holds the chosen
			// color.
			firePropertyChange(null, myValue);
			return;
		}
	}

	@SuppressWarnings("serial")
	protected static class ColorComponent extends JComponent {
		private Color color;

		public ColorComponent(final int width, final int height) {
			setOpaque(false);
			setPreferredSize(new Dimension(width, height));
		}

		public void setColor(final Color color) {
			this.color = color;
		}

		@Override
		protected void paintComponent(final Graphics g) {
			Color oldColor = g.getColor();
			g.setColor(getBackground());
			g.fillRect(0, 0, getWidth(), getHeight());
			g.setColor(color);
			// The inner box is inset 2 pixels from the top-left corner. At the preferred 28 by 14
			// size it is 18 by 9 pixels, leaving a background-colored margin on the right and
			// bottom.
			g.fillRect(2, 2, getWidth() - 10, getHeight() - 5);
			g.setColor(UIManager.getColor("controlDkShadow"));
			g.drawRect(2, 2, getWidth() - 10, getHeight() - 5);
			// The caller's color is restored so later painting with the same Graphics is not
			// affected.
			g.setColor(oldColor);
		}
	}
}
