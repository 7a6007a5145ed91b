/*
 * Server-side state of one download: the request that started it, the source stream, its size and
 * MD5, the time of last access and a finished flag. A handler's init fills in the stream, the size
 * and optionally the MD5. createDownloadInfo then reports the transaction ID, size and MD5. finish
 * closes the stream, deletes a file given through setInputFile and marks the download done.
 */
package com.velnonex.ibis.server.utils.multipart;

import com.velnonex.ibis.utils.IBISTracer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.Date;

import org.apache.commons.io.IOUtils;

public class MultipartDownload
{
    private static final IBISTracer Tracer = IBISTracer.getTracer(MultipartDownload.class);
    private MultipartDownloadRequest downloadRequest;
    /**
     * Set on construction and refreshed by each call to lastAccessed(); nothing in this class
     * reads it.
     */
    private Date lastAccessed;
    private boolean finished;
    private InputStream is;
    /**
     * Stays 0, and md5 stays null, until a handler sets them.
     */
    private long size;
    private String md5;
    /**
     * Non-null only after setInputFile; that file belongs to the download and is deleted in
     * finish.
     */
    private File file;

    public MultipartDownload()
    {
        this.lastAccessed();
    }

    public Date getLastAccessed()
    {
        return lastAccessed;
    }

    public void lastAccessed()
    {
        lastAccessed = new Date();
    }

    public void setDownloadRequest(MultipartDownloadRequest did)
    {
        downloadRequest = did;
    }

    public MultipartDownloadRequest getDownloadRequest()
    {
        return downloadRequest;
    }

    /**
     * The file is recorded before it is opened, so it is recorded even when opening throws
     * FileNotFoundException.
     */
    public void setInputFile(File input) throws FileNotFoundException
    {
        file = input;
        is = new FileInputStream(input);
    }

    /**
     * Replaces the stream but keeps any file set by setInputFile, so finish still deletes that
     * file.
     */
    public void setInputStream(InputStream is)
    {
        this.is = is;
    }

    public InputStream getInputStream()
    {
        return is;
    }

    public void finish()
    {
        if (Tracer.isDebugEnabled())
        {
            Tracer.debug("finish " + downloadRequest);
        }
        // Closing quietly lets finish run on a null or already closed stream without throwing.
        IOUtils.closeQuietly(is);
        if ( file != null )
        {
            // A failed delete is logged, not thrown, so the download is still marked finished.
            boolean isDeleted = file.delete();
            if ( !isDeleted )
            {
                Tracer.error("Unable to delete file : " + file);
            }
        }
        finished = true;
    }

    public boolean isFinished()
    {
        return finished;
    }

    public String getMd5()
    {
        return md5;
    }

    public void setMD5(String md5)
    {
        this.md5 = md5;
    }

    public long getSize()
    {
        return this.size;
    }

    public void setSize(long size)
    {
        this.size = size;
    }

    /**
     * The download request must be set first, since its transaction ID is read here.
     */
    public MultipartDownloadInfo createDownloadInfo()
    {
        return new MultipartDownloadInfo(getDownloadRequest().getTransactionID(), getSize(), getMd5());
    }
}
