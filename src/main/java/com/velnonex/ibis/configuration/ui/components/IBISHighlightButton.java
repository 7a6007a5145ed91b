/*
 * Builds a borderless, icon-only button whose highlighted look is switched on and off by callers,
 * not by mouse rollover.
 */
package com.velnonex.ibis.configuration.ui.components;

import com.velnonex.ibis.utils.StringUtil;
import com.l2fprod.common.swing.plaf.blue.BlueishButtonUI;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Insets;

import javax.swing.Icon;
import javax.swing.border.EmptyBorder;

public class IBISHighlightButton
    extends RolloverButton
{
    private static final Color BLUEISH_BACKGROUND_HIGHLIGHT = new Color(0xC1D2EE);

    public IBISHighlightButton(Icon defaultIcon, String tooltipText)
    {
        super(defaultIcon);
        setText(null);
        setUI(new BlueishButtonUI());
        setBorder(new EmptyBorder(1, 1, 1, 1));
        setMargin(new Insets(0, 0, 0, 0));
        setMinimumSize(new Dimension(15, 15));
        // Background that the inherited highlight() uses when highlightButton(true) is called.
        setHighlightBackground(BLUEISH_BACKGROUND_HIGHLIGHT);

        if (StringUtil.isSet(tooltipText))
        {
            setToolTipText(tooltipText);
        }
    }

    /**
     * Turns off rollover effects, border painting and opacity, so hovering the mouse does not
     * change the button's look.
     */
    protected void init()
    {
        setRolloverEnabled(false);
        setPaintBorder(false);
        setOpaque(false);
    }

    /**
     * Maps a boolean onto the inherited highlight() or normalize() call.
     */
    public void highlightButton(boolean highlight)
    {
        if (highlight)
        {
            highlight();
        }
        else
        {
            normalize();
        }
    }
}
