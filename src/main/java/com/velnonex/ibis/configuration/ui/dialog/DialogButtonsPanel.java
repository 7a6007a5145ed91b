/*
 * Lays out a dialog's button row: a separator across the top and the buttons below it. The varargs
 * constructor equalises button sizes and right-aligns the buttons in a line-axis box. The
 * single-button constructor skips the sizing step and uses a plain panel. The BorderLayout
 * constructor adds nothing and leaves filling the panel to the caller.
 */
package com.velnonex.ibis.configuration.ui.dialog;

import com.velnonex.ibis.configuration.ui.components.IBISJPanel;
import com.velnonex.ibis.configuration.ui.util.ComponentUtils;

import java.awt.BorderLayout;
import java.awt.Dimension;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JPanel;
import javax.swing.JSeparator;

/**
 * Panel with a separator on top and the dialog buttons below it.
 */
@SuppressWarnings( "serial" )
public class DialogButtonsPanel
                extends IBISJPanel
{
  public DialogButtonsPanel( AbstractButton... buttons )
  {
    super( new BorderLayout() );

    // Applied only on this path; a single button passed as new DialogButtonsPanel(b) picks the
    // non-varargs constructor below and skips this step.
    ComponentUtils.setPreferredMaximumSize( buttons );
    add( new JSeparator(), BorderLayout.NORTH );
    add( createButtonsPanel( buttons ), BorderLayout.CENTER );
  }


  public DialogButtonsPanel( BorderLayout borderLayout )
  {
    super( borderLayout );
  }


  /**
   * Java prefers this overload to the varargs one when a single button is passed, as in
   * AbstractInfoDialog.createButtonPane.
   */
  public DialogButtonsPanel( AbstractButton button )
  {
    super( new BorderLayout() );
    add( new JSeparator(), BorderLayout.NORTH );
    add( createButtonsPanel( button ), BorderLayout.CENTER );
  }


  protected JPanel createButtonsPanel( AbstractButton button )
  {
    IBISJPanel buttonsPanel = new IBISJPanel();
    buttonsPanel.add( Box.createRigidArea( new Dimension( 5, 0 ) ) );
    buttonsPanel.add( button );
    return buttonsPanel;
  }


  protected JPanel createButtonsPanel( AbstractButton... buttons )
  {
    IBISJPanel buttonsPanel = new IBISJPanel()
    {
      @Override
      public String getComponentName()
      {
        return "Buttons";
      }
    };
    buttonsPanel.setBorder( BorderFactory.createEmptyBorder( 5, 5, 5, 5 ) );
    buttonsPanel.setLayout( new BoxLayout( buttonsPanel, BoxLayout.LINE_AXIS ) );
    // The leading glue takes all free width and pushes the buttons to the right edge. For example,
    // OK and Cancel give glue, a 5px gap, OK, a 5px gap, Cancel, all inside a 5px empty border.
    buttonsPanel.add( Box.createHorizontalGlue() );

    for( AbstractButton button : buttons )
    {
      buttonsPanel.add( Box.createRigidArea( new Dimension( 5, 0 ) ) );
      buttonsPanel.add( button );
    }
    return buttonsPanel;
  }


  @Override
  public String getComponentName()
  {
    return "DialogButtons";
  }
}
