/*
 * A radio button that every constructor sets to the shared background color, that can render its
 * label struck through, and that builds a dotted Swing name from its parent's name and its own
 * component name whenever no explicit name is set.
 */
package com.velnonex.ibis.configuration.ui.components;

import com.velnonex.ibis.configuration.utils.Colors;
import com.velnonex.ibis.utils.StringUtil;

import java.awt.Font;
import java.awt.font.TextAttribute;
import java.util.Map;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JRadioButton;

/**
 * Extends a {@link JRadioButton} with name and styling capabilities
 *
 */
public class IBISJRadioButton extends JRadioButton implements I_IBISComponent {
	
   /**
    * Starts empty, so an unnamed button in a panel named "form" reports "form..RadioButton".
    */
   private String fComponentName = "";

	public IBISJRadioButton() {
		super();
		this.init();
	}

	public IBISJRadioButton(Action a) {
		super(a);
		this.init();
	}

	public IBISJRadioButton(Icon icon) {
		super(icon);
		this.init();
	}

	public IBISJRadioButton(String text) {
		super(text);
		this.init();
	}

	public IBISJRadioButton(Icon icon, boolean selected) {
		super(icon, selected);
		this.init();
	}

	public IBISJRadioButton(String text, boolean selected) {
		super(text, selected);
		this.init();
	}

	public IBISJRadioButton(String text, Icon icon) {
		super(text, icon);
		this.init();
	}

	public IBISJRadioButton(String text, Icon icon, boolean selected) {
		super(text, icon, selected);
		this.init();
	}
	
  private void init() {
    this.setBackground(Colors.backgroundColor);
  }
  
  /**
   * Takes the current font's attributes, adds strikethrough and sets a font derived with them, so
   * family and size carry over; a later setFont call replaces the struck-through font.
   */
  public void setDeprecated() {
    Font font = this.getFont();
    @SuppressWarnings("unchecked")
    Map<TextAttribute, Object> attributes = (Map<TextAttribute, Object>) font.getAttributes();
    attributes.put(TextAttribute.STRIKETHROUGH, TextAttribute.STRIKETHROUGH_ON);
    this.setFont(font.deriveFont(attributes));
  }

	@Override
	public String getComponentName() {
		return fComponentName;
	}

  @Override
  public String getName() {
    // An explicit Swing name, as judged by StringUtil.isSet, takes precedence over the built name.
    if( StringUtil.isSet(super.getName())) return super.getName();
        
    // With no parent, or a parent whose name is null, the prefix reads "null"; for example
    // component name "ok" gives "form.ok.RadioButton" under a panel named "form" and
    // "null.ok.RadioButton" without a parent.
    String parentName = "null";
    if (getParent() != null)
    {
      parentName = getParent().getName();
    }
    return parentName + "." + this.getComponentName() + ".RadioButton";
  }

	@Override
	public void setComponentName(String componentName) {
		this.fComponentName = componentName;  
	}
  
  
}
