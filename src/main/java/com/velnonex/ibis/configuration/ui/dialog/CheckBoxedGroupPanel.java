/*
 * Builds a group panel whose border title is a check box, so the box can switch a block of
 * settings on and off. Every constructor ends in the four-argument one, which creates the box,
 * gives it the titled-border font and installs the border. The title setters rebuild that border
 * around the same box. Enabling is split three ways: setEnabled covers the panel and the box,
 * setCbEnabled covers only the box, and setContentEnabled covers only the panel's children, which
 * setContentEnabledOrDisabled ties to the box's selection.
 */
package com.velnonex.ibis.configuration.ui.dialog;

import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJCheckBox;
import com.velnonex.ibis.configuration.ui.layout.PropertyLayout;
import com.velnonex.ibis.configuration.ui.util.ComponentUtils;

import java.awt.LayoutManager;
import java.awt.event.ItemListener;

import javax.swing.UIManager;

/**
 * A titled group panel whose title is a check box.
 */
@SuppressWarnings( "serial" )
public abstract class CheckBoxedGroupPanel
                extends AbstractTitledDialogPanel
{
  /**
   * Created once per panel and reused by every border rebuild, so listeners added through
   * addItemListener stay attached when the title changes.
   */
  private final IBISJCheckBox checkBox;


  public CheckBoxedGroupPanel( String checkBoxTitle )
  {
    this( checkBoxTitle, new PropertyLayout() );
  }
  
  public CheckBoxedGroupPanel( String checkBoxTitle, boolean borderLineVisible )
  {
    this( checkBoxTitle, new PropertyLayout(), borderLineVisible );
  }


  public CheckBoxedGroupPanel( String checkBoxTitle, LayoutManager layoutManager )
  {
    this( checkBoxTitle, layoutManager, true );
  }
  
  public CheckBoxedGroupPanel( String checkBoxTitle, LayoutManager layoutManager, boolean borderLineVisible )
  {
    super( layoutManager );
    // The component name comes from the subclass's getComponentName, which is called while the
    // panel is still being constructed.
    this.checkBox = IBISComponentFactory.createCheckBox( checkBoxTitle ).withName(
            getComponentName() );
    // use the titled border font for the check box
    checkBox.setFont( UIManager.getFont( "TitledBorder.font" ) );

    setTitle( checkBoxTitle, borderLineVisible );

  }


  public void setTitle( String title )
  {
    checkBox.setText( title );
    // The one-argument setBorderWithComponent sets no line visibility, so a false passed to a
    // constructor is not kept after this call.
    setBorderWithComponent( checkBox );
  }
  
  public void setTitle( String title, boolean borderLineVisible )
  {
    checkBox.setText( title );
    setBorderWithComponent( checkBox, borderLineVisible );
  }


  public void addItemListener( ItemListener l )
  {
    checkBox.addItemListener( l );
  }


  public void removeItemListener( ItemListener l )
  {
    checkBox.removeItemListener( l );
  }


  public void setSelected( boolean selected )
  {
    checkBox.setSelected( selected );
  }


  public boolean isSelected()
  {
    return checkBox.isSelected();
  }


  public void setContentEnabled( boolean enabled )
  {
    // Hands this panel's child components to the shared helper; the check box's own enabled flag
    // is set through setCbEnabled instead.
    ComponentUtils.setEnableComponents( getComponents(), enabled );
  }


  public void setContentEnabledOrDisabled()
  {
    // With the box unticked, isSelected is false and the content is disabled; ticking it enables
    // the content again.
    setContentEnabled( isSelected() );
  }


  public IBISJCheckBox getCheckBox()
  {
    return checkBox;
  }


  @Override
  public abstract String getComponentName();


  /**
   * @return whether the check box is enabled
   */
  @Override
  public boolean isEnabled()
  {
    // Reports the check box, not the panel, so after setCbEnabled(false) this returns false even
    // though the panel itself is still enabled.
    return checkBox.isEnabled();
  }


  /**
   * Enables or disables this panel and the check box.
   */
  @Override
  public void setEnabled( boolean enabled )
  {
    super.setEnabled( enabled );
    setCbEnabled( enabled );
  }


  /**
   * Enables ONLY the check box.
   * 
   * @param enabled
   */
  public void setCbEnabled( boolean enabled )
  {
    checkBox.setEnabled( enabled );
  }


}
