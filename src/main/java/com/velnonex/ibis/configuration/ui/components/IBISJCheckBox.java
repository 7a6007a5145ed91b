/*
 * Check box that paints with the shared application background colour, shows a JMultiLineToolTip
 * in place of the default tooltip, and carries a logical component name for building a dotted
 * Swing name. Every constructor calls the matching JCheckBox constructor and then init, so the
 * background is set however the box is built.
 */
package com.velnonex.ibis.configuration.ui.components;

import com.velnonex.ibis.configuration.ui.JMultiLineToolTip;
import com.velnonex.ibis.configuration.utils.Colors;
import com.velnonex.ibis.utils.StringUtil;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.JToolTip;

public class IBISJCheckBox
    extends JCheckBox
    implements I_IBISComponent
{
    private String fComponentName = "";
    
    public IBISJCheckBox()
    {
        super();
        init();
    }

    public IBISJCheckBox(Action actionListener)
    {
        super(actionListener);
        init();
    }

    public IBISJCheckBox(Icon imageOff)
    {
        super(imageOff);
        init();
    }

    public IBISJCheckBox(String buttonText)
    {
        super(buttonText);
        init();
    }

    public IBISJCheckBox(Icon imageOff, boolean selected)
    {
        super(imageOff, selected);
        init();
    }

    public IBISJCheckBox(String buttonText, boolean selected)
    {
        super(buttonText, selected);
        init();
    }

    public IBISJCheckBox(String buttonText, Icon imageOff)
    {
        super(buttonText, imageOff);
        init();
    }

    public IBISJCheckBox(String buttonText, Icon imageOff, boolean selected)
    {
        super(buttonText, imageOff, selected);
        init();
    }
    
    /**
     * Runs last in each constructor, so this background replaces whatever the superclass
     * constructor set.
     */
    private void init(){
        this.setBackground(Colors.backgroundColor);
    }

    public String getComponentName()
    {
        return this.fComponentName;
    }

    /**
     * Example: component name "Active" inside a panel named "Options" gives
     * "Options.Active.CheckBox", and with no parent gives "null.Active.CheckBox"; an explicitly
     * set Swing name is returned unchanged.
     */
    public String getName()
    {
        return StringUtil.isSet(super.getName()) ? super.getName()
            : ((this.getParent() != null ? this.getParent().getName() : "null") + "."
                + this.getComponentName() + ".CheckBox");
    }

    public void setComponentName(String componentName)
    {
        this.fComponentName = componentName;
    }

    /**
     * Swing calls this when a tooltip is needed, so JMultiLineToolTip replaces the default
     * JToolTip; setComponent ties the tip to this box.
     */
    @Override
    public JToolTip createToolTip()
    {
        JMultiLineToolTip tip = new JMultiLineToolTip();
        tip.setComponent(this);
        return tip;
    }
}
