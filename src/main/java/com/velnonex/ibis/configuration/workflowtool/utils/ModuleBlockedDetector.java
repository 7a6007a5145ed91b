package com.velnonex.ibis.configuration.workflowtool.utils;

import com.velnonex.ibis.configuration.module.ModuleData;

import java.util.List;

/**
 * This object can be used to determine if potentially blocked modules are truly blocked or not.
 *
 * When checkin of blocked module shall be prevented in UI, the UI forwards all provided information to this class
 * and calls its is<Elem>Blocked() method (e.g. {@link #isBlocked()}).
 *
 */
public class ModuleBlockedDetector extends AbstractElementBlockedDetector<ModuleData> {

    /**
     * Creates a detector with given potentially blocked module.
     *
     * The blocked status is calculated by using the provided data.
     *
     * @param potentiallyBlockedModule the potentially blocked module to check
     */
    public ModuleBlockedDetector(ModuleData potentiallyBlockedModule) {
        super(potentiallyBlockedModule);
    }

    /**
     * Creates a detector with given potentially blocked modules.
     *
     * The blocked status is calculated by using the provided data.
     *
     * @param potentiallyBlockedModules the potentially blocked modules to check
     */
    public ModuleBlockedDetector(List<ModuleData> potentiallyBlockedModules) {
        super(potentiallyBlockedModules);
    }

    /**
     * Only the raw checkout string is returned here; the base class strips any CheckoutUser markup
     * and appended data.
     */
    @Override
    protected String getCheckoutUser(ModuleData moduleData) {
        // A null module yields an empty checkout user, so it is treated as not checked out and
        // never blocks a checkin.
        if (moduleData != null) {
            return moduleData.getCheckoutUser();
        }
        return "";
    }
}
