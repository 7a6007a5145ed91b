/*
 * Shows directories and .wpf files; the label comes from the "Repository.View.WatchPoint" string
 * plus " (*.wpf)".
 */
package com.velnonex.ibis.configuration.ui.filechooser;

import com.velnonex.ibis.configuration.utils.BasePanel;

public class WatchPointFileFilter extends IBISFileFilter {

    public static final String FILE_EXTENSION_WPF = ".wpf";

    public WatchPointFileFilter() {
        super(FILE_EXTENSION_WPF, BasePanel.getLangString("Repository.View.WatchPoint"));
    }
}
