/*
 * A toggle button that carries a component name and builds a dotted path name from its parent when
 * no explicit Swing name is set.
 */
package com.velnonex.ibis.configuration.ui.components;

import com.velnonex.ibis.utils.StringUtil;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JToggleButton;

/**
 * Replacement for JToggleButton that registers a component name
 */
public class IBISJToggleButton extends JToggleButton implements I_IBISComponent
{
  /**
   * Empty by default, so an unnamed button yields a path such as "Panel..ToggleButton".
   */
  private String fComponentName = "";

  public IBISJToggleButton()
  {
    super();
  }

  public IBISJToggleButton(final Icon icon)
  {
    super(icon);
  }

  public IBISJToggleButton(final String text)
  {
    super(text);
  }

  public IBISJToggleButton(final Action action)
  {
    super(action);
  }

  public IBISJToggleButton(final Icon icon, final boolean selected)
  {
    super(icon, selected);
  }

  public IBISJToggleButton(final String text, final boolean selected)
  {
    super(text, selected);
  }

  public IBISJToggleButton(final String text, final Icon icon)
  {
    super(text, icon);
  }

  public IBISJToggleButton(final String text, final Icon icon, final boolean selected)
  {
    super(text, icon, selected);
  }

  @Override
  public String getComponentName() {
    return fComponentName;
  }
  
  @Override
  public String getName() {
      // An explicit Swing name wins. Otherwise the parent's name, the component name and the
      // suffix are joined with dots, and "null" is used when there is no parent.
      if (StringUtil.isSet(super.getName()))
      {
          return super.getName();
      }
      else
      {
          String parentName = "null";
          if (getParent() != null)
          {
              parentName = getParent().getName();
          }
          return parentName + "." + getComponentName() + ".ToggleButton";
          
      }
  } // end of getName

  @Override
  public void setComponentName(final String componentName) {
    fComponentName = componentName;
  }
}
