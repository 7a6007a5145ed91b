/*
 * Produces the content of one download: init fills a MultipartDownload with its stream and size.
 */
package com.velnonex.ibis.server.utils.multipart;

import com.velnonex.ibis.utils.VelnonexException;

public interface MultipartDownloadHandler
{
    MultipartDownloadRequest getDownloadRequest();

    void init(MultipartDownload dl) throws VelnonexException;
}
