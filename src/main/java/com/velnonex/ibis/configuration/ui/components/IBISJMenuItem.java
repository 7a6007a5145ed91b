/*
 * Swing menu item that gets the shared background and a 7-pixel empty border from each
 * constructor, and derives its name from its parent's name plus its component name unless one was
 * set explicitly.
 */
package com.velnonex.ibis.configuration.ui.components;

import com.velnonex.ibis.configuration.utils.Colors;
import com.velnonex.ibis.utils.StringUtil;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JMenuItem;

public class IBISJMenuItem extends JMenuItem implements I_IBISComponent {
	
	private String componentName = "";
	
    public IBISJMenuItem() {
        super();
        this.init();
        
    }

    public IBISJMenuItem(Icon icon) {
        super(icon);
        this.init();
    }

    public IBISJMenuItem(String text) {
        super(text);
        this.init();
    }

    public IBISJMenuItem(Action a) {
        super(a);
        this.init();
    }

    public IBISJMenuItem(String text, Icon icon) {
        super(text, icon);
        this.init();
    }

    public IBISJMenuItem(String text, int mnemonic) {
        super(text, mnemonic);
        this.init();
    }
    
    private void init(){
    	this.setBackground(Colors.backgroundColor);
    	
    	// Pads the item 7 pixels on every side, replacing whatever border the look and feel
    	// installed.
    	this.setBorder(BorderFactory.createEmptyBorder(7,7,7,7));
    	
    }
    
    public String getComponentName() {
		return componentName;
	}
    
    @Override
    public String getName() {
    	// The composed form joins parent name, component name and "MenuItem" with dots, e.g.
    	// "FileMenu.Open.MenuItem"; an item with no parent yields "null.Open.MenuItem".
    	if(StringUtil.isSet(super.getName())) {
    		return super.getName();
    	} else {
    		String parentName = "null";
    		if(this.getParent() != null) {
    			parentName = this.getParent().getName();
    		}
    		
    		return parentName + "." + getComponentName() + ".MenuItem";
    	}
    }
    
    public void setComponentName(String componentName) {
		this.componentName = componentName;
	}   
}
