/*
 * Callback that receives a TagChangeEvent from TagChangeSupport.fireTagChange.
 */
package com.velnonex.ibis.server.versioning;

import java.util.EventListener;

public interface TagChangeListener extends EventListener {
  void tagChanged(TagChangeEvent event);
}
