/*
 * Lists LoginEntry items, and fireAllContentsChanged sorts the list from getAllEntries by
 * LoginEntry's natural order, then signals a change over indices 0 to getSize().
 */
package com.velnonex.ibis.configuration.login;

import com.velnonex.ibis.configuration.ui.list.AbstractBaseListModel;

import java.util.Collections;

public class LoginListModel extends AbstractBaseListModel<LoginEntry> {

  @Override
  public Class<LoginEntry> getEntryClass() {
    return LoginEntry.class;
  }

  /**
   * sorts and fires the contentsChanged event
   */
  void fireAllContentsChanged() {
    Collections.sort(getAllEntries());
    fireContentsChanged(this, 0, getSize());
  }

}
