package com.velnonex.ibis.configuration.ui.filechooser;

import com.velnonex.ibis.configuration.utils.BasePanel;

/**
 * A file filter which only allows jar and zip files.
 *
 */
public class JarFileFilter extends IBISFileFilter {

    public static final String FILE_EXTENSION_JAR = ".jar";

    public JarFileFilter() {
        // Zip archives are accepted alongside jars. The order here sets the description: "(*.jar,
        // *.zip)".
        super(
                new String[] {
                        FILE_EXTENSION_JAR, ".zip" },
                BasePanel.getLangString("ConnectionManagerJarZipLibraries"));
    }
}
