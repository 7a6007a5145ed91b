/*
 * Shows an icon-only button with a bluish look that switches between a highlighted and a normal
 * background when asked. The constructor applies the look, the highlight colour and the optional
 * tooltip. The overridden init turns off rollover, border painting and fill. highlightButton then
 * picks between highlight and normalize.
 */
package com.velnonex.ibis.configuration.ui.components.componentsui;

import com.velnonex.ibis.configuration.ui.components.RolloverButton;
import com.velnonex.ibis.utils.StringUtil;
import com.l2fprod.common.swing.plaf.blue.BlueishButtonUI;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Insets;

import javax.swing.Icon;
import javax.swing.border.EmptyBorder;

public class IBISHighlightButton extends RolloverButton {

    /**
     * Handed to setHighlightBackground as this button's highlight colour.
     */
    private static final Color BLUEISH_BACKGROUND_HIGHLIGHT = new Color(193, 210, 238);

    public IBISHighlightButton(final Icon icon, final String toolTip) {
        super(icon);
        // Clearing the text leaves the icon as the only content.
        setText(null);
        setUI(new BlueishButtonUI());
        setBorder(new EmptyBorder(1, 1, 1, 1));
        setMargin(new Insets(0, 0, 0, 0));
        // A 15x15 floor stops layouts from shrinking the icon-only button below that size.
        setMinimumSize(new Dimension(15, 15));
        setHighlightBackground(BLUEISH_BACKGROUND_HIGHLIGHT);

        // The tooltip is set only when StringUtil.isSet accepts it; otherwise the call is skipped.
        if (StringUtil.isSet(toolTip)) {
            setToolTipText(toolTip);
        }
    }

    /**
     * Sets up the button without rollover, border painting or background fill.
     */
    @Override
    protected void init() {
        // Disable rollover
        setRolloverEnabled(false);

        // Remove gray border
        setPaintBorder(false);

        // Remove gray fill
        setOpaque(false);

    }

    /**
     * Highlights the button or restores its normal look.
     * 
     * @param highlight
     *            true to highlight, false to normalize
     */
    public void highlightButton(final boolean highlight) {
        if (highlight) {
            highlight();
        } else {
            normalize();
        }

    }

}
