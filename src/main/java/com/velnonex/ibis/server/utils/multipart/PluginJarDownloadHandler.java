/*
 * Serves a file from the ext folder under the IBIS plugin directory as a multipart download. init
 * refuses names that resolve outside that folder and hashes the whole file once for the MD5. It
 * then sets the hash, the length and a new open stream on the download, which
 * MultipartDownload.finish later closes. Any failure is rethrown as a VelnonexException with an
 * empty message and the original cause.
 */
package com.velnonex.ibis.server.utils.multipart;

import com.velnonex.ibis.plugins.utils.IBISPluginStreamUtils;
import com.velnonex.ibis.server.IBISController;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.io.MD5OutputStream;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class PluginJarDownloadHandler implements MultipartDownloadHandler
{

    private final String fileName;
    private final MultipartDownloadRequest id;

    public PluginJarDownloadHandler(MultipartDownloadRequest id, String fileName)
    {
        this.fileName = fileName;
        this.id = id;
    }

    @Override
    public MultipartDownloadRequest getDownloadRequest()
    {
        return this.id;
    }

    @Override
    public void init(MultipartDownload dl) throws VelnonexException
    {
        File deployDir = new File(new File(IBISController.getIBISPluginDirectory()), "ext");
        File file = new File(deployDir, fileName);
        try {
            if (!isInsideDirectory(deployDir, file))
            {
                throw new VelnonexException("Invalid file name: " + fileName);
            }
            // The first stream only computes the hash and is closed here; the second, opened
            // afterwards, is left open for the download.
            try (FileInputStream fis =new FileInputStream(file)){
                MD5OutputStream mos = new MD5OutputStream();
                IBISPluginStreamUtils.readStream(fis, mos);
                dl.setMD5(mos.getHash());
                dl.setSize(file.length());
                dl.setInputStream(new FileInputStream(file));
            }
        }
        catch (Exception ex)
        {
            // The cause carries all the detail, since the message itself is empty.
            throw new VelnonexException("", ex);
        }
    }

    /**
     * Canonical paths resolve ".." and links, and the added separator stops a folder such as
     * "ext2" from matching as inside "ext".
     */
    private static boolean isInsideDirectory(File dir, File file) throws IOException
    {
        String dirPath = dir.getCanonicalPath();
        if (!dirPath.endsWith(File.separator))
        {
            dirPath = dirPath + File.separator;
        }
        return file.getCanonicalPath().startsWith(dirPath);
    }

}
