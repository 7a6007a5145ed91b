package com.velnonex.ibis.configuration.utils.xmltree;

import com.velnonex.ibis.configuration.utils.WorkSpace;
import com.velnonex.ibis.configuration.utils.XmlUtilUI;
import com.velnonex.ibis.utils.IBISFileHandler;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.query.GUIDGenerator;

import java.io.File;
import java.net.URI;

import org.dom4j.Document;

/**
 * Helper for writing the data of a xmlpanel to a recover file in the
 * user's temp directory and locating it again.
 */
public class XmlPanelLoaderHelper
{

    /** see getRecoverFile() */
    public String _recoverPath;


    /**
     * Writes a recover file to a temp location
     * restore with a call to getRecoverFile().
     * @param document
     */
    public void writeRecoverFileInTemp(Document document)
    {
        // Each call writes a new GUID-named file and replaces _recoverPath, so only the latest
        // file is found by getRecoverFile.
        _recoverPath = WorkSpace.getDirectoryUserTmp() + GUIDGenerator.createGUIDUnformatted();
        XmlUtilUI.documentToFile(document, _recoverPath, false);
    }

    /**
     * Writes a recover file to a temp location
     * restore with a call to getRecoverFile().
     * @param document
     */
    public void writeRecoverFileInTemp(String document)
    {
        _recoverPath = WorkSpace.getDirectoryUserTmp() + GUIDGenerator.createGUIDUnformatted();
        IBISFileHandler.writeStringToFile(_recoverPath, document);
    }

    /**
     * Locates a former written recover file.
     * @return The URI or null when no recover file was written.
     */
    public URI getRecoverFile()
    {
        // Null until one of the write methods has run.
        if(StringUtil.isNotSet(this._recoverPath))
        {
            return null;
        }
        else
        {
            // Made absolute so the URI does not depend on the current working directory.
            return new File(_recoverPath).getAbsoluteFile().toURI();
        }

    }

}
