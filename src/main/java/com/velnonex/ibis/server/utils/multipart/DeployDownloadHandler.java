/*
 * Serves a file from the deploy folder under the IBIS configuration directory, or from its plugins
 * or shared subfolder, as a multipart download. init picks the folder from the file type and
 * rejects names that resolve outside it. It then reads the whole file once to compute its MD5, and
 * sets that hash, the file length and a fresh stream on the download. That stream stays open after
 * init; MultipartDownload.finish closes it.
 */
package com.velnonex.ibis.server.utils.multipart;

import com.velnonex.ibis.plugins.utils.IBISPluginStreamUtils;
import com.velnonex.ibis.server.IBISController;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.io.MD5OutputStream;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class DeployDownloadHandler implements MultipartDownloadHandler {
    private static final IBISTracer TRACER = IBISTracer.getTracer(DeployDownloadHandler.class);
    private final String fileName;
    private final MultipartDownloadRequest id;
    private final String fileType;

    public DeployDownloadHandler(MultipartDownloadRequest id, String fileName, String fileType) {
        this.fileName = fileName;
        this.id = id;
        this.fileType = fileType;
    }

    @Override
    public MultipartDownloadRequest getDownloadRequest() {
        return this.id;
    }

    @Override
    public void init(MultipartDownload dl) throws VelnonexException {
        // "deploy_plugin" gives deploy/plugins, "deploy_shared" gives deploy/shared, and any other
        // type stays at deploy; a null type throws at equals.
        File path = new File(IBISController.getIBISConfDirectory(), "deploy");
        if (fileType.equals("deploy_plugin")) {
            path = new File(path, "plugins");
        }
        if (fileType.equals("deploy_shared")) {
            path = new File(path, "shared");
        }
        TRACER.debug("Read file for download: " + path + "/" + fileName);
        File file = new File(path, fileName);
        try {
            // A name such as "../other" resolves outside path and is refused before any file is
            // opened.
            if (!isInsideDirectory(path, file)) {
                throw new VelnonexException("Invalid file name: " + fileName);
            }
            // The first stream only feeds the MD5 and is closed by try-with-resources; the second,
            // opened after hashing, is the one the download reads from.
            try (FileInputStream fis = new FileInputStream(file)) {
                MD5OutputStream mos = new MD5OutputStream();
                IBISPluginStreamUtils.readStream(fis, mos);
                dl.setMD5(mos.getHash());
                dl.setSize(file.length());
                dl.setInputStream(new FileInputStream(file));
            }
        } catch (Exception ex) {
            // Every failure here, including a refused name and a missing file, is rethrown with
            // this "not found" message and the original cause.
            throw new VelnonexException("File with name " + fileName + " not found: " + file.getAbsolutePath(), ex);
        }
    }

    /**
     * Compares canonical paths, which resolve ".." and symbolic links; the added trailing
     * separator keeps a sibling such as deploy/plugins2 from passing as inside deploy/plugins.
     */
    private static boolean isInsideDirectory(File dir, File file) throws IOException {
        String dirPath = dir.getCanonicalPath();
        if (!dirPath.endsWith(File.separator)) {
            dirPath = dirPath + File.separator;
        }
        return file.getCanonicalPath().startsWith(dirPath);
    }
}
