package com.velnonex.ibis.configuration.repository.content.views.standard;

import com.velnonex.ibis.configuration.repository.RepositoryUtils;
import com.velnonex.ibis.configuration.ui.components.IBISJPanel;
import com.velnonex.ibis.configuration.ui.tree.TreeDecorator;
import com.velnonex.ibis.utils.IBISTracer;

import java.awt.BorderLayout;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.restlet.data.MediaType;

/**
 * ZipContentPanel shows the content of a zip file in a tree.
 */
public class ZipContentPanel extends IBISJPanel {

    private static final IBISTracer Tracer = IBISTracer.getTracer(ZipContentPanel.class);

    private ZipTree zipTree;

    private final Map<String, ZipEntryTreeNode> nodesByPath = new HashMap<String, ZipEntryTreeNode>();

    /**
     * Default constructor
     */
    public ZipContentPanel() {
        super(new BorderLayout());
        init();
    }

    private void init() {
        zipTree = new ZipTree();
        add(new TreeDecorator(zipTree), BorderLayout.CENTER);
    }

    /*
     * @see com.velnonex.ibis.configuration.ui.components.IBISJPanel#getComponentName()
     */
    @Override
    public String getComponentName() {
        return "ZipContent";
    }

    /**
     * Shows the compressed content of version
     */
    public void showCompressedFileContent(File zipFile, String contentType) {
        // Every call clears the tree, so it shows only the entries of the file just passed in.
        zipTree.removeAllTreeNodes();
        zipTree.resetRootNode();
        nodesByPath.clear();

        final List<ZipEntry> zipEntries = getZipEntries(zipFile, contentType);
        for (ZipEntry zipEntry : zipEntries) {
            String name = zipEntry.getName();
            // zip entry names always use '/' as path separator
            if (name.contains("/")) {
                // "a/b/c.txt" splits into ["a","b","c.txt"], and "c.txt" is added under "b". A
                // directory entry "a/b/" drops the trailing empty part and adds "b" under "a".
                String[] split = name.split("/");
                int length = split.length;
                addTreeNode(split, length - 1);
            } else {
                //zipentry is an entry at the root level
                addZipEntryIfNotExists(name);
            }
        }

        //expand tree and collapse all childs
        ZipEntryTreeNode rootNode = zipTree.getRootNode();
        // The root is expanded and its direct children collapsed, so at first only the top level
        // is visible.
        zipTree.expand(rootNode);
        int childCount = rootNode.getChildCount();
        for (int i = 0; i < childCount; i++) {
            ZipEntryTreeNode currentNode = (ZipEntryTreeNode) rootNode.getChildAt(i);
            zipTree.collapse(currentNode);
        }
    }

    /**
     * The parent is looked up by its full path. If it is missing, it is created by recursion
     * first. Nodes below the root are always appended as new nodes, and only root-level names are
     * checked for duplicates.
     */
    private ZipEntryTreeNode addTreeNode(String[] split, int index) {
        String entry = split[index];
        if (index > 0) {
            ZipEntryTreeNode parentNode = nodesByPath.get(getPath(split, index - 1));
            if (parentNode == null) {
                //parent node doesn't exist => create it
                parentNode = addTreeNode(split, index - 1);
            }
            ZipEntryTreeNode zipNode = new ZipEntryTreeNode(entry);
            zipTree.appendNode(parentNode, zipNode);
            String path = getPath(split, index);
            if (!nodesByPath.containsKey(path)) {
                nodesByPath.put(path, zipNode);
            }
            return zipNode;
        }

        //zip root node - is root level files
        return addZipEntryIfNotExists(entry);
    }

    private ZipEntryTreeNode addZipEntryIfNotExists(String entry) {
        // If a root-level node with this name already exists, it is returned, so a root-level name
        // appears only once.
        final ZipEntryTreeNode parentNode = nodesByPath.get(entry);
        if (parentNode == null) {
            ZipEntryTreeNode zipNode = new ZipEntryTreeNode(entry);
            zipTree.appendNode(zipNode);
            nodesByPath.put(entry, zipNode);
            return zipNode;
        }

        return parentNode;
    }

    private static String getPath(String[] split, int index) {
        StringBuilder path = new StringBuilder(split[0]);
        for (int i = 1; i <= index; i++) {
            path.append('/').append(split[i]);
        }
        return path.toString();
    }

    private List<ZipEntry> getZipEntries(File zipFile, String contentType) {
        // contentType must be a media type string. Jar types are read with JarFile and all others
        // with ZipFile.
        if (RepositoryUtils.isJarMimeType(new MediaType(contentType))) {
            return getJarFileEntries(zipFile);
        }

        return getZipFileEntries(zipFile);
    }

    /**
     * Entries are copied into a list before the file is closed. If opening or reading fails, the
     * error is logged and an empty list is returned. Errors on close are ignored.
     */
    private List<ZipEntry> getJarFileEntries(File zipFile) {
        JarFile zip = null;
        try {
            zip = new JarFile(zipFile);
            Enumeration<? extends JarEntry> entries = zip.entries();
            final List<ZipEntry> zipEntries = new ArrayList<ZipEntry>();
            while (entries.hasMoreElements()) {
                zipEntries.add(entries.nextElement());
            }
            return zipEntries;
        } catch (IOException e) {
            Tracer.error("Cannot open zip file!", e);
        } finally {
            try {
                if (zip != null) {
                    zip.close();
                }
            } catch (IOException ex) {
                //do nothing
            }
        }

        return Collections.emptyList();
    }

    /**
     * This works like getJarFileEntries, but uses a plain ZipFile.
     */
    private List<ZipEntry> getZipFileEntries(File zipFile) {
        ZipFile zip = null;
        try {
            zip = new ZipFile(zipFile);
            Enumeration<? extends ZipEntry> entries = zip.entries();
            final List<ZipEntry> zipEntries = new ArrayList<ZipEntry>();
            while (entries.hasMoreElements()) {
                zipEntries.add(entries.nextElement());
            }
            return zipEntries;
        } catch (IOException e) {
            Tracer.error("Cannot open zip file!", e);
        } finally {
            try {
                if (zip != null) {
                    zip.close();
                }
            } catch (IOException ex) {
                //do nothing
            }
        }

        return Collections.emptyList();
    }
}
