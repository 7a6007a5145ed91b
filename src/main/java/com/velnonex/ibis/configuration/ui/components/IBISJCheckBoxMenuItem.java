/*
 * Check-box menu item styled with the shared background colour and a 7-pixel empty border on every
 * side, with a logical component name for building a dotted Swing name. Each constructor calls the
 * matching JCheckBoxMenuItem constructor and then init, so the styling is the same however the
 * item is created.
 */
package com.velnonex.ibis.configuration.ui.components;

import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.utils.Colors;
import com.velnonex.ibis.utils.StringUtil;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JCheckBoxMenuItem;

public class IBISJCheckBoxMenuItem
    extends JCheckBoxMenuItem
    implements I_IBISComponent
{
    private static final long serialVersionUID = 1L;
    private String componentName = "";

    public IBISJCheckBoxMenuItem()
    {
        super();
        init();
    }

    public IBISJCheckBoxMenuItem(Icon icon)
    {
        super(icon);
        init();
    }

    public IBISJCheckBoxMenuItem(String text)
    {
        super(text);
        init();
    }

    public IBISJCheckBoxMenuItem(Action action)
    {
        super(action);
        init();
    }

    /**
     * The selection is set after super(action), so the given state replaces any selected state
     * taken from the action; init runs afterwards.
     */
    public IBISJCheckBoxMenuItem(AbstractToolsetAction action, boolean selected)
    {
        super(action);
        this.setSelected(selected);
        init();
    }

    public IBISJCheckBoxMenuItem(String text, Icon icon)
    {
    	super(text, icon);
    	init();
    }
    
    public IBISJCheckBoxMenuItem(String text, boolean b)
    {
        super(text, b);
        init();
    }

    /**
     * Passes null text, so only the icon and the selected state are applied.
     */
    public IBISJCheckBoxMenuItem(Icon icon, boolean selected)
    {
    	super(null, icon, selected);
    	init();
    }

    public IBISJCheckBoxMenuItem(String text, Icon icon, boolean b)
    {
    	super(text, icon, b);
    	init();
    }

    /**
     * Runs after the superclass constructor on every path, so the background and border always
     * hold these values once the item is built.
     */
    private void init()
    {
        this.setBackground(Colors.backgroundColor);
        this.setBorder(BorderFactory.createEmptyBorder(7, 7, 7, 7));
    }

    public String getComponentName()
    {
        return this.componentName;
    }

    /**
     * Falls back to the parent name, component name and "CheckBoxMenuItem" joined by dots, e.g. an
     * unnamed item under a menu named "View" gives "View..CheckBoxMenuItem".
     */
    public String getName()
    {
        return StringUtil.isSet(super.getName()) ? super.getName()
            : ((this.getParent() != null ? this.getParent().getName() : "null") + "."
                + this.getComponentName() + ".CheckBoxMenuItem");
    }

    public void setComponentName(String componentName)
    {
        this.componentName = componentName;
    }
}
