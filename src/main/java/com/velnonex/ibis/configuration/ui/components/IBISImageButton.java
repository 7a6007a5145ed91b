/*
 * Provides a compact icon-only button with a blueish UI, a 1-pixel empty border and no margin. It
 * also takes an optional tooltip and action listener, and can hold an assignment type string that
 * callers store on it.
 */
package com.velnonex.ibis.configuration.ui.components;

import com.velnonex.ibis.utils.StringUtil;
import com.l2fprod.common.swing.plaf.blue.BlueishButtonUI;

import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionListener;

import javax.swing.Icon;
import javax.swing.border.EmptyBorder;

public class IBISImageButton
    extends RolloverButton
{
    /**
     * Caller-defined tag, null until set; nothing in this class reads it.
     */
    private String assignmentType;

    /**
     * The shorter constructors pass null for the tooltip and listener, and the full constructor
     * then skips both.
     */
    public IBISImageButton(Icon icon)
    {
        this(icon, null);
    }

    public IBISImageButton(Icon icon, String tooltipText)
    {
        this(icon, tooltipText, null);
    }

    public IBISImageButton(final Icon icon, final String tooltipText, ActionListener actionListener)
    {
        super(icon);
        // Clears any text so only the icon shows; the minimum size keeps the button at least 15 by
        // 15 pixels.
        setText(null);
        setUI(new BlueishButtonUI());
        setBorder(new EmptyBorder(1, 1, 1, 1));
        setMargin(new Insets(0, 0, 0, 0));
        setMinimumSize(new Dimension(15, 15));

        if (StringUtil.isSet(tooltipText))
        {
            setToolTipText(tooltipText);
        }

        if (actionListener != null)
        {
            addActionListener(actionListener);
        }
    }

    public String getAssignmentType()
    {
        return assignmentType;
    }

    public void setAssignmentType(String assignmentType)
    {
        this.assignmentType = assignmentType;
    }
}
