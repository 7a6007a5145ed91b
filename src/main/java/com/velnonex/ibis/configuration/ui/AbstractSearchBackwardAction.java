/*
 * Backward-search toolbar action bound to Shift+F3 that passes the work to the search action
 * supplied by the subclass, whose searchBackward() reads the current search value and searches
 * with it. The decorator's backward button uses a subclass that returns the decorator's own search
 * action.
 */
package com.velnonex.ibis.configuration.ui;

import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.IconConstants;
import com.velnonex.ibis.configuration.utils.ImageServer;
import com.velnonex.ibis.utils.VelnonexException;

import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.Icon;
import javax.swing.KeyStroke;

public abstract class AbstractSearchBackwardAction extends AbstractToolsetAction {

  /** The search backward icon. */
  private static final Icon SEARCH_BACKWARD_ICON =  ImageServer.getInstance().getImageIcon(IconConstants.CONTEXT_MENU_MINI_ARROW_LEFT);

  /** The search backward keystroke. */
  private final KeyStroke searchBackwardKeyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_F3, InputEvent.SHIFT_DOWN_MASK);

  public AbstractSearchBackwardAction() {
    super(BasePanel.getLangString("SearchBackward"), SEARCH_BACKWARD_ICON);

    // The decorator binds this keystroke on the search field and decorated component only while
    // the search field is shown.
    setAcceleratorKey(searchBackwardKeyStroke);
  }

  @Override
  public void perform(ActionEvent e) throws VelnonexException {
    AbstractSearchAction searchAction = getSearchAction();
    // With no search action, the action does nothing.
    if (searchAction != null) {
      searchAction.searchBackward();
    }
  }

  /**
   * 
   * @return the search action to use
   */
  protected abstract AbstractSearchAction getSearchAction();
}
