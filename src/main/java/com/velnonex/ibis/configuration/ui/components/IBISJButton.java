/*
 * Plain JButton that carries a logical component name and builds a dotted Swing name from it when
 * no name was set explicitly.
 */
package com.velnonex.ibis.configuration.ui.components;

import com.velnonex.ibis.utils.StringUtil;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JButton;

public class IBISJButton
    extends JButton
    implements I_IBISComponent
{
    /**
     * Empty by default, so an unnamed button inside a parent named "Toolbar" reports the name
     * "Toolbar..Button".
     */
    private String componentName = "";

    public IBISJButton()
    {
        super();
    }

    public IBISJButton(Action actionListener)
    {
        super(actionListener);
    }

    public IBISJButton(Icon icon)
    {
        super(icon);
    }

    public IBISJButton(String buttonText)
    {
        super(buttonText);
    }

    public IBISJButton(String buttonText, Icon icon)
    {
        super(buttonText, icon);
    }

    public String getComponentName()
    {
        return this.componentName;
    }

    /**
     * An explicit Swing name wins; otherwise the parent's name (or the literal "null" when there
     * is no parent), the component name and "Button" are joined with dots.
     */
    public String getName()
    {
        return StringUtil.isSet(super.getName()) ? super.getName()
            : ((this.getParent() != null ? this.getParent().getName() : "null") + "."
                + this.getComponentName() + ".Button");
    }

    public void setComponentName(String componentName)
    {
        this.componentName = componentName;
    }
}
