/*
 * Builds a group panel whose title area holds a check box with an info button below it that shows
 * a balloon tip. The title component reaches the parent class through getTitleComponent rather
 * than through a border set here. The check box and the info button are created once in the
 * constructor, and both are named after getComponentName. The other methods mirror the plain
 * check-box group: selection and listeners go to the box, and setContentEnabled works on this
 * panel's children.
 */
package com.velnonex.ibis.configuration.ui.dialog;

import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJCheckBox;
import com.velnonex.ibis.configuration.ui.components.InfoButtonWithBalloonTip;
import com.velnonex.ibis.configuration.ui.layout.PropertyLayout;
import com.velnonex.ibis.configuration.ui.util.ComponentUtils;

import java.awt.Component;
import java.awt.LayoutManager;
import java.awt.event.ItemListener;

import javax.swing.BoxLayout;
import javax.swing.UIManager;

public abstract class CheckboxedGroupPanelWithInfoButton
                extends AbstractComplexTitledDialogPanel
{
  private static final long serialVersionUID = 1L;

  private InfoButtonWithBalloonTip infoButton;

  protected IBISJCheckBox checkBox;

  public CheckboxedGroupPanelWithInfoButton( String checkBoxTitle, String infoText )
  {
    this( checkBoxTitle, infoText, new PropertyLayout() );
  }


  public CheckboxedGroupPanelWithInfoButton( String checkBoxTitle, String infoText,
                  LayoutManager layoutManager )
  {
    super( layoutManager );
    checkBox = IBISComponentFactory.createCheckBox( checkBoxTitle ).withName( getComponentName() );
    // use the titled border font for the check box
    checkBox.setFont( UIManager.getFont( "TitledBorder.font" ) );
    // The info button is named "InfoButton." plus the component name; for example, a component
    // name of "Proxy" gives "InfoButton.Proxy".
    infoButton = IBISComponentFactory.createInfoButtonWithBalloonTip(
            infoText ).withName( "InfoButton." + getComponentName() );
  }


  @Override
  protected Component getTitleComponent()
  {
    // PAGE_AXIS stacks the check box on top and the info button below it. Each call builds a new
    // wrapper panel around the same two components.
    return DialogPanel.createBoxLayoutPanel( BoxLayout.PAGE_AXIS, new Component[] { checkBox,
        infoButton } );
  }


  public void setInfoText( String infoText )
  {
    infoButton.setBalloonTipText( infoText );
  }


  public InfoButtonWithBalloonTip getInfoButton()
  {
    return infoButton;
  }


  public void setTitle( String title )
  {
    // Only the text changes; unlike CheckBoxedGroupPanel, no border is rebuilt here, since the box
    // sits inside the title component.
    checkBox.setText( title );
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
    ComponentUtils.setEnableComponents( getComponents(), enabled );
  }


  public void setContentEnabledOrDisabled()
  {
    setContentEnabled( isSelected() );
  }


  public IBISJCheckBox getCheckBox()
  {
    return checkBox;
  }


  /**
   * @return whether the check box is enabled
   */
  @Override
  public boolean isEnabled()
  {
    // Reports the box's state, so setCbEnabled(false) makes this return false while the panel
    // stays enabled.
    return checkBox.isEnabled();
  }


  /**
   * Enables or disables this panel and the check box.
   */
  @Override
  public void setEnabled( boolean enabled )
  {
    super.setEnabled( enabled );
    // Sets the box directly, which has the same effect as calling setCbEnabled.
    checkBox.setEnabled( enabled );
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
