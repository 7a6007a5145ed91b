/*
 * Forward-search toolbar action bound to plain F3 that passes the work to the search action
 * supplied by the subclass, whose searchForward() reads the current search value and searches with
 * it. The decorator's forward button uses a subclass that returns the decorator's own search
 * action.
 */
package com.velnonex.ibis.configuration.ui;

import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.IconConstants;
import com.velnonex.ibis.configuration.utils.ImageServer;
import com.velnonex.ibis.utils.VelnonexException;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.Icon;
import javax.swing.KeyStroke;

public abstract class AbstractSearchForwardAction extends AbstractToolsetAction {

  /** The search icon. */
  private static final Icon SEARCH_FORWARD_ICON =  ImageServer.getInstance().getImageIcon(IconConstants.CONTEXT_MENU_MINI_ARROW_RIGHT);

  /** The search forward keystroke. */
  private final KeyStroke searchForwardKeyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_F3, 0);

  public AbstractSearchForwardAction() {
    super(BasePanel.getLangString("SearchForward"), SEARCH_FORWARD_ICON);

    // The decorator shows this keystroke in the button's tool tip, for example "F3".
    setAcceleratorKey(searchForwardKeyStroke);
  }

  @Override
  public void perform(ActionEvent e) throws VelnonexException {
    AbstractSearchAction searchAction = getSearchAction();
    // With no search action, the action does nothing.
    if (searchAction != null) {
      searchAction.searchForward();
    }
  }

  /**
   * 
   * @return the search action to use
   */
  protected abstract AbstractSearchAction getSearchAction();
}
