package com.velnonex.ibis.configuration.ui.components;

import com.velnonex.ibis.configuration.utils.Colors;
import com.velnonex.ibis.utils.StringUtil;

import java.awt.Component;

import javax.swing.JSplitPane;
import javax.swing.UIManager;

/**
 * Extends a {@link JSplitPane} by name and styling capabilities.
 *
 */
public class IBISJSplitPane extends JSplitPane implements I_IBISComponent {

	 private String componentName = "";
	 
	  /** Creates a new instance of IBISJSplitPane */
	  public IBISJSplitPane(int aType)
	  {
	    // Continuous layout is on, so the child components are redrawn while the divider is
	    // dragged.
	    super(aType, true);
	    this.init();
	  }

	  /** Creates a new instance of IBISJSplitPane */
	  public IBISJSplitPane(int aType, Component aLeftComponent, Component aRightComponent)
	  {
	   super(aType, true, aLeftComponent, aRightComponent);
	    this.init();
	  }

	  private void init()
	  {
	    this.setOneTouchExpandable(true);
	    this.setDividerSize(10);
	    // 150 pixels from the left or top edge, depending on the orientation.
	    this.setDividerLocation(150);
	    // Not opaque, so the parent shows through around the children.
	    this.setOpaque(false);
	    this.setBackground(Colors.transparentBackgroundColor);
	    
	  }

	    /**
	     * Resets the UI property with a value from the current look and feel.
	     *
	     * @see javax.swing.JComponent#updateUI
	     */
	    @Override
	    public void updateUI()
	    {
	      // UIManager.put changes the global defaults, so every split pane whose UI is updated
	      // afterwards gets these colors. They must be set before super.updateUI, which reads
	      // them. JSplitPane's constructor already calls updateUI, so this runs before init.
	      UIManager.put("SplitPane.background", Colors.transparentBackgroundColor);
	      UIManager.put("SplitPane.foreground", Colors.TEXT_COLOR);
	      super.updateUI();
	    }

	@Override
	public String getComponentName() {
		return this.componentName;

	}

	@Override
	public void setComponentName(String aName) {
		this.componentName = aName;
	}

	  @Override
	  public String getName() {
	    if( StringUtil.isSet(super.getName())) return super.getName();	    
	    String parentName = "null";
	    if (getParent() != null)
	    {
	      parentName = getParent().getName();
	    }
	    return parentName + "." + this.getComponentName() + ".SplitPane";
	  }
}
