/*
 * Holds two EDI string settings used under the FileViewer.EDI key prefix.
 */
package com.velnonex.ibis.configuration.utils.options;

import com.velnonex.ibis.utils.property.type.StringProperty;

public final class FileViewerOptions
{
    private FileViewerOptions()
    {
    }
    
    /**
     * A single quote and a question mark match the default segment terminator and release
     * character of UN/EDIFACT.
     */
    public static final StringProperty EDISegmentDelimiter = new StringProperty(
            "FileViewer.EDI.SegmentDelimiter", "'"); //$NON-NLS-1$
    
    public static final StringProperty EDIEscapeCharacters = new StringProperty(
            "FileViewer.EDI.EscapeCharacters", "?"); //$NON-NLS-1$
}
