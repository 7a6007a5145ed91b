/*
 * Lets a file chooser show only directories and .json files, with the description suffixed by "
 * (*.json)".
 */
package com.velnonex.ibis.configuration.ui.filechooser;

import com.velnonex.ibis.configuration.utils.BasePanel;

public class JSONFileFilter extends IBISFileFilter {

    public static final String FILE_EXTENSION_JSON = ".json";

    public JSONFileFilter() {
        super(new String[] {FILE_EXTENSION_JSON}, BasePanel.getLangString("FileChooser.jsonFiles"));
    }
}
