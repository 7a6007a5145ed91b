/*
 * Writes repository nodes into an open backup zip, one entry per requested node, in the
 * __RepositoryExport/<dir>/<name>_repository.zip layout that RepositoryReader walks on restore.
 * write looks up each node through the workspace handler and skips missing ones. It then lets the
 * handler stream the node into the current entry. A failure either propagates or is recorded in
 * the archive settings, depending on their fail-on-error flag.
 */
package com.velnonex.ibis.server.backup.repository;

import com.velnonex.ibis.server.backup.ArchiveSettings;
import com.velnonex.ibis.server.log.Migration;
import com.velnonex.ibis.server.repository.IBISNode;
import com.velnonex.ibis.server.repository.IBISWorkspaceHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;

import de.schlichtherle.truezip.zip.ZipEntry;
import de.schlichtherle.truezip.zip.ZipOutputStream;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javax.jcr.RepositoryException;

public class RepositoryWriter {

    private static final IBISTracer Tracer = IBISTracer.getTracer(Migration.class);
    private final IBISWorkspaceHandler wsh;
    private final ArchiveSettings archiveSettings;

    public RepositoryWriter(IBISWorkspaceHandler wsh, ArchiveSettings archiveSettings) {
        this.wsh = wsh;
        this.archiveSettings = archiveSettings;
    }

    /**
     * Each element of exportNodePathes holds a directory name at index 0 and a node name at index
     * 1; for example, {smith, smith} becomes the entry
     * __RepositoryExport/smith/smith_repository.zip.
     */
    public void write(ZipOutputStream zipOutputStream, List<String[]> exportNodePathes) throws IOException, RepositoryException, VelnonexException {
        // handle repository data
        Tracer.info("");
        Tracer.info("backup Repository:");
        for (String[] exportNodePath : exportNodePathes) {
            try {
                List<IBISNode> nodes = new ArrayList<>();

                // A true result means the node was not found, so no zip entry is opened for it.
                if (validateRepositoryNodes(exportNodePath, nodes)){
                    continue;
                }

                //  ZIP ENTRY: "__RepositoryExport/user/user_repository.zip"
                zipOutputStream.putNextEntry(new ZipEntry(RepositoryFileConstants.BACKUP_REPOSITORY_DIRECTORY_NAME
                        + "/" + exportNodePath[0] + "/" + exportNodePath[1] + "_repository.zip"));

                // write user repository into zip
                wsh.backupElement(nodes, zipOutputStream);
            } catch (Exception ex) {
                Tracer.error("Error while backup of Repository data. Exception was:  " + ex);
                // An exception for one node either aborts the whole backup or, when not failing on
                // error, is recorded while the loop moves on to the next node.
                if (archiveSettings.isFailOnError()) {
                    throw ex;
                }
                archiveSettings.appendErrorMessage("Error while backup of Repository data. Exception was:  " + ex.getMessage());
            }
        }
    }

    /**
     * The literal path /Global is looked up by path and any other name as a user node. A found
     * node is added to the caller's list and false is returned; a missing one is logged and yields
     * true.
     */
    private boolean validateRepositoryNodes(String[] exportNodePath, List<IBISNode> nodes) throws RepositoryException {
        Optional<IBISNode> nodeOptional;
        if (exportNodePath[1].equals("/Global")) {
            Tracer.info("- export Global node");
            nodeOptional = Optional.ofNullable(wsh.getIBISNodeByPath(exportNodePath[1]));
        } else { // user node
            Tracer.info("- export user node '" + exportNodePath[1] + "'");
            nodeOptional = Optional.ofNullable(wsh.getUserNode(exportNodePath[1]));
        }
        if (!nodeOptional.isPresent()) {
            Tracer.info("  " + (exportNodePath[1].equals("/Global") ? "Global" : "User") + " node not found.");
            return true;
        }

        nodes.add(nodeOptional.get());
        return false;
    }
}
