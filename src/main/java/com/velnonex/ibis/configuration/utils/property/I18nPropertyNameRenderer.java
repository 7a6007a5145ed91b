package com.velnonex.ibis.configuration.utils.property;

import com.velnonex.ibis.utils.property.type.IBISProperty;
import com.l2fprod.common.propertysheet.PropertySheetTableModel;

import java.awt.Component;

import javax.swing.JTable;

/**
 * This renderer displays property names without a trailing colon; subclasses
 * may translate the displayed texts.
 *
 */
public class I18nPropertyNameRenderer extends IBISPropertySheetTable.PropertyNameRenderer {
    private final boolean useRawDisplayNameAsTooltip;

    public I18nPropertyNameRenderer() {
        this(false);
    }

    /**
     * @param useRawDisplayNameAsTooltip use the {@link com.velnonex.ibis.utils.property.type.IBISProperty#getRawDisplayName()}
     *                                   as tooltip text
     */
    public I18nPropertyNameRenderer(boolean useRawDisplayNameAsTooltip) {
        super();

        this.useRawDisplayNameAsTooltip = useRawDisplayNameAsTooltip;
    }

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
        // The super call sets up colours and state, and the text is overwritten afterwards. Items
        // that are not properties keep whatever text the super call set.
        super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);

        // The value must be a PropertySheetTableModel.Item, otherwise this cast throws.
        PropertySheetTableModel.Item item = (PropertySheetTableModel.Item) value;
        if (item.isProperty()) {
            setText((IBISProperty) item.getProperty());
        }

        return this;
    }

    private void setText(IBISProperty property) {
        String displayName = property.getDisplayName();
        setText(getTranslatedText(displayName));
        // With the flag off, no tooltip is set here.
        if (useRawDisplayNameAsTooltip) {
            setToolTipText(property.getRawDisplayName());
        }
    }


    private String getTranslatedText(String displayName) {
        // Only one trailing colon is stripped before translation, for example "Name:" becomes
        // "Name" but "Name::" becomes "Name:".
        if (displayName.endsWith(":")) {
            return translateText(displayName.substring(0, displayName.length() - 1));
        } else {
            return translateText(displayName);
        }
    }

    /**
     * Renderers for other applications may want to override this
     * so that the displayed text is translated to the chosen language
     *
     * @param text the text to translate
     * @return the translated text
     */
    protected String translateText(String text) {
        // The default returns the text unchanged, so only the colon is removed.
        return text;
    }
}
