/*
 * Notified with the pane and the crumb added to or removed from it.
 */
package com.velnonex.ibis.configuration.ui.crumbcomponent;

import java.util.EventListener;

public interface CrumbListener extends EventListener {
    public void crumbAdded(AbstractCrumbPane crumbPane, Crumb crumb);

    public void crumbRemoved(AbstractCrumbPane crumbPane, Crumb crumb);
}
