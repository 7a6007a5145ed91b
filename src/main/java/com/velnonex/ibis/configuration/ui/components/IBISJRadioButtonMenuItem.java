/*
 * A radio-button menu item that every constructor gives the shared background and an empty 7-pixel
 * border on all sides, and whose Swing name, when not set explicitly, is built from the parent's
 * name, the component name and a fixed suffix.
 */
package com.velnonex.ibis.configuration.ui.components;

import com.velnonex.ibis.configuration.utils.Colors;
import com.velnonex.ibis.utils.StringUtil;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JRadioButtonMenuItem;

/**
 * Extends a {@link JRadioButtonMenuItem} with name and styling capabilities.
 *
 */
public class IBISJRadioButtonMenuItem extends JRadioButtonMenuItem implements I_IBISComponent {

	/**
	 * Empty by default, so the built name then has two dots in a row, as in
	 * "menu..RadioButtonMenuItem".
	 */
	private String componentName = "";

	public IBISJRadioButtonMenuItem() {
		super();
		this.init();
	}

	public IBISJRadioButtonMenuItem(Icon icon) {
		super(icon);
		this.init();
	}

	public IBISJRadioButtonMenuItem(String text) {
		super(text);
		this.init();
	}

	public IBISJRadioButtonMenuItem(Action a) {
		super(a);
		this.init();
	}

	public IBISJRadioButtonMenuItem(String text, Icon icon) {
		super(text, icon);
		this.init();
	}

	public IBISJRadioButtonMenuItem(String text, boolean selected) {
		super(text, selected);
		this.init();
	}

	public IBISJRadioButtonMenuItem(Icon icon, boolean selected) {
		super(icon, selected);
		this.init();
	}

	public IBISJRadioButtonMenuItem(String text, Icon icon,
			boolean selected) {
		super(text, icon, selected);
		this.init();
	}
	
  private void init() {
    this.setBackground(Colors.backgroundColor);
    // The empty border only adds 7 pixels of padding on each side; it paints nothing.
    this.setBorder(BorderFactory.createEmptyBorder(7, 7, 7, 7));
  }

	@Override
	public String getComponentName() {
		return componentName;
	}

  @Override
  public String getName() {
    if( StringUtil.isSet(super.getName())) return super.getName();
        
    // Without a parent the prefix is the literal "null", e.g. "null.sort.RadioButtonMenuItem" for
    // component name "sort".
    String parentName = "null";
    if (getParent() != null)
    {
      parentName = getParent().getName();
    }
    return parentName + "." + this.getComponentName() + ".RadioButtonMenuItem";
  }

	@Override
	public void setComponentName(String componentName) {
		this.componentName = componentName;
	}
}
