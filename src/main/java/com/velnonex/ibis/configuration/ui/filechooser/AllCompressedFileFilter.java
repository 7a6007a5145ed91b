package com.velnonex.ibis.configuration.ui.filechooser;

import com.velnonex.ibis.configuration.utils.BasePanel;

/**
 * This class is a file filter for the JFileChooser. It does file filtering by extension.
 * It displays all files which have one of the extensions defined:
 * <ul>
 * <li>*.zip
 * <li>*.tar
 * <li>*.gz
 * <li>*.tgz
 * <li>*.rar
 * <li>*.jar 
 * </ul>
 */
public class AllCompressedFileFilter extends IBISFileFilter {
	/**
	 * Extensions keep their leading dot, matching the other filters in this package.
	 */
	public static final String FILE_EXTENSION_TAR = ".tar";
	public static final String FILE_EXTENSION_GZ = ".gz";
	public static final String FILE_EXTENSION_TGZ = ".tgz";
	public static final String FILE_EXTENSION_RAR = ".rar";
	public static final String FILE_EXTENSION_JAR= ".jar";
    public AllCompressedFileFilter() {
        // ".zip" comes first, so a save dialog with this filter selected turns the typed name into
        // "name.zip".
        super(new String[] {".zip", 
                            FILE_EXTENSION_TAR, 
                            FILE_EXTENSION_GZ,
                            FILE_EXTENSION_TGZ,
                            FILE_EXTENSION_RAR,  
                            FILE_EXTENSION_JAR}, 
                            BasePanel.getLangString("FileChooser.allCompressedFiles"));
    }
}
