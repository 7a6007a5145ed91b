package com.velnonex.ibis.configuration.ui.dialog;

import com.velnonex.ibis.configuration.ui.border.ComponentTitledBorder;

import java.awt.Component;
import java.awt.LayoutManager;

import javax.swing.BorderFactory;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;

/**
 * A specific DialogPanel for splitting up dialogs into different parts by a border with a title
 * component.
 */
@SuppressWarnings( "serial" )
public class AbstractTitledDialogPanel
        extends DialogPanel
{
  /**
   * The border that should be used as inner border of the title border (that is, directly to the
   * inner panel's edges)
   */
  public static final Border CONTENT_BORDER = BorderFactory.createEmptyBorder( 5, 10, 5, 0 );


  /**
   * @param layout
   *          the layout manager of this panel
   */
  public AbstractTitledDialogPanel( LayoutManager layout )
  {
    super( layout );
  }


  /**
   * Sets a border with the given component as title.
   * 
   * @param component
   *          the component to be displayed within the top line of the border
   */
  public void setBorderWithComponent( Component component )
  {
    // The outer border draws the component in its top line. The inner CONTENT_BORDER pads 5 top
    // and bottom, 10 left, 0 right. Any previous border is replaced.
    setBorder( new CompoundBorder( new ComponentTitledBorder( component, this ), CONTENT_BORDER ) );
  }
  
  /**
   * Sets a border with the given component as title.
   * 
   * @param component
   *          the component to be displayed within the top line of the border
   * @param borderLineVisible
   *          whether the border line is visible
   */
  public void setBorderWithComponent( Component component, boolean borderLineVisible )
  {
    ComponentTitledBorder border = new ComponentTitledBorder( component, this );
	// Only the line visibility differs from the one-argument form; the padding is the same.
	border.setBorderLineVisible( borderLineVisible );
    setBorder( new CompoundBorder( border, CONTENT_BORDER ) );
  }

}
