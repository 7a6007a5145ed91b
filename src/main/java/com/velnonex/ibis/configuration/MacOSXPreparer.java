/*
 * On Mac OS X only, sets the system properties that move the Swing menu bar to the screen menu bar
 * and name the application menu; on other systems adjust does nothing.
 */
package com.velnonex.ibis.configuration;

import java.util.Locale;

public class MacOSXPreparer {

    private final String osName;

    {
        // Read once, when the instance is created.
        osName = System.getProperty("os.name");
    }

    public void adjust()
    {
        if (isNotMacOSX())
        {
            return;
        }
        moveSwingMenuBarToMacMenuBar();
        putApplicationNameOnMenuBar("velnonex Workbench");
    }

    private boolean isNotMacOSX()
    {
        return !osName.toLowerCase(Locale.ENGLISH).startsWith("mac os x");
    }

    private void moveSwingMenuBarToMacMenuBar()
    {
        System.setProperty("apple.laf.useScreenMenuBar", "true");
    }

    private void putApplicationNameOnMenuBar(String title)
    {
        System.setProperty("com.apple.mrj.application.apple.menu.about.name", title);
    }
}
