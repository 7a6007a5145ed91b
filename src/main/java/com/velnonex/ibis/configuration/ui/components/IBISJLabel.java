/*
 * Swing label that applies the shared background colour in each constructor and builds a dotted
 * name from its parent's name and its own component name when none was set with setName.
 */
package com.velnonex.ibis.configuration.ui.components;

import com.velnonex.ibis.configuration.utils.Colors;
import com.velnonex.ibis.utils.StringUtil;

import java.awt.Font;

import javax.swing.Icon;
import javax.swing.JLabel;

/**
 * Label that should be used instead of the standard
 * JLabel 
 */
public class IBISJLabel extends JLabel implements I_IBISComponent {
	
	/**
	 * Middle part of the generated name; left empty, it yields names such as "Dialog..Label".
	 */
	private String componentName = "";

    public IBISJLabel() {
        super();
        this.init();
    }

    public IBISJLabel(String text) {
        super(text);
        this.init();
    }

    public IBISJLabel(Icon image) {
        super(image);
        this.init();
    }

    public IBISJLabel(String text, int horizontalAlignment) {
        super(text, horizontalAlignment);
        this.init();
    }

    public IBISJLabel(Icon image, int horizontalAlignment) {
        super(image, horizontalAlignment);
        this.init();
    }

    public IBISJLabel(String text, Icon icon, int horizontalAlignment) {
        super(text, icon, horizontalAlignment);
        this.init();
    }
    
    private void init(){
    	this.setBackground(Colors.backgroundColor);
    }
    
    public void setFontSize(float fontSize){
    	// deriveFont(float) keeps the family and style and changes only the point size, e.g. from
    	// 12 to 14.
    	Font f = this.getFont().deriveFont(fontSize);
    	this.setFont(f);
    }
    
    public String getComponentName() {
		return componentName;
	}
    
    @Override
    public String getName() {
    	// An explicit setName always wins; otherwise, parent "Dialog" and component name "User"
    	// give "Dialog.User.Label", and with no parent the result is "null.User.Label".
    	if(StringUtil.isSet(super.getName())) {
    		return super.getName();
    	} else {
    		String parentName = "null";
        	if(this.getParent() != null) {
        		parentName = this.getParent().getName();
        	}
        	return parentName + "." + getComponentName() + ".Label";
    	}
    }
    
    public void setComponentName(String componentName) {
		this.componentName = componentName;
	}
}
