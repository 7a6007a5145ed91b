/*
 * Writes a TreeNode of VFSFile entries into a zip stream, naming each entry by its path relative
 * to the root node. Directories become empty entries ending in a slash and are recursed into right
 * after, so a directory entry always precedes its contents. File contents are copied from their
 * input stream into the entry.
 */
package com.velnonex.ibis.plugins.vfs.api;

import com.hierynomus.smbj.share.File;
import com.velnonex.ibis.plugins.utils.IBISPluginStreamUtils;
import com.velnonex.ibis.plugins.vfs.api.samba.SambaFile;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.TreeNode;

import de.schlichtherle.truezip.zip.ZipEntry;
import de.schlichtherle.truezip.zip.ZipOutputStream;

import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;

public class VFSZipOutputStream extends ZipOutputStream {

    private static final IBISTracer Tracer = IBISTracer.getTracer(VFSZipOutputStream.class);

    public VFSZipOutputStream(OutputStream os, Charset charset) throws UnsupportedEncodingException {
        super(os, charset);
    }

    public void write(TreeNode<VFSFile> rootNode) throws VFSException {
        int basePathLength = rootNode.getContent().getAbsolutePath().length();
        // A root of "/" sets the length to 0 so only the leading slash is cut. Root "/data" gives
        // 5, and child "/data/a.txt" becomes "a.txt" from index 6.
        basePathLength = basePathLength == 1 ? 0 : basePathLength;
        write(rootNode, basePathLength );
    }

    private void write(TreeNode<VFSFile> node, int basePathLength ) throws VFSException{
        Tracer.debug("YYY " + node.getChildCount());
        for(TreeNode<VFSFile> child : node.getChilds()){
            String name = child.getContent().getAbsolutePath();
            // A missing leading slash is added so the offset basePathLength + 1 lines up with the
            // root's path.
            name = name.startsWith("/") ? name : "/" + name;
            name = name.substring(basePathLength + 1, name.length());

            Tracer.debug("XXX " + name);
            try {
                if (child.getContent().isDirectory()) {
                    ZipEntry entry = new ZipEntry(name + "/");
                    entry.setTime(child.getContent().lastModified());
                    // Method 0 is STORED. The directory entry carries no data, so zero is correct
                    // for each value set below.
                    entry.setMethod(0);
                    //Setting those fields is required for the STORED method
                    entry.setCrc(0);
                    entry.setSize(0);
                    entry.setCompressedSize(0);
                    this.putNextEntry(entry);
                    this.closeEntry();
                    this.flush();
                    write(child, basePathLength);
                } else {
                    ZipEntry entry = new ZipEntry(name);
                    entry.setTime(child.getContent().lastModified());
                    // The size is set only for non-empty files; a zero length leaves it unset.
                    if(child.getContent().length() > 0) {
                        entry.setSize(child.getContent().length());
                    }
                    this.putNextEntry(entry);

                    if (child.getContent() instanceof SambaFile) {
                        try(File smbFile = ((SambaFile) child.getContent()).openFile(null)) {
                            IBISPluginStreamUtils.readStream(smbFile.getInputStream(), this);
                        }
                    } else {
                        IBISPluginStreamUtils.readStream(child.getContent().getInputStream(), this);
                    }
                    this.closeEntry();
                    this.flush();
                }
            } catch (Exception e) {
                Tracer.debug(e);
                throw new VFSException(e);
            }
        }
    }
}
