package com.velnonex.ibis.server.repository;

import com.velnonex.ibis.plugins.utils.IBISPluginStreamUtils;
import com.velnonex.ibis.server.repository.types.RepositoryObject;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.XmlUtil;
import com.velnonex.ibis.utils.property.PropertyHelper;

import de.schlichtherle.truezip.zip.ZipEntry;
import de.schlichtherle.truezip.zip.ZipOutputStream;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.RepositoryException;
import javax.jcr.version.Version;
import javax.jcr.version.VersionHistory;
import javax.jcr.version.VersionIterator;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;

/**
 * An output stream used to write properties and data of all objects from the
 * IBIS repository into a ZIP file.
 * 
 * 
 */
public class BackupOutputStream extends FilterOutputStream {

	private static final IBISTracer Tracer = IBISTracer.getTracer(BackupOutputStream.class);

	/**
	 * Field initializers run after the super constructor, so super.out already holds the
	 * ZipOutputStream created there, and this field shadows it with the zip type.
	 */
	protected ZipOutputStream out = (ZipOutputStream) super.out;

	public BackupOutputStream(OutputStream os) throws IOException {
		super(new ZipOutputStream(os, StandardCharsets.UTF_8));
		this.out.setComment("backup###6.0");
	}

	/**
	 * Writes all objects which are direct or indirect children of the specified
	 * node into the ZIP file. If <code>node</code> is not an object then all of
	 * its <i>object</i> children are written. If <code>node</code> is an object
	 * then only this object is written.
	 * 
	 * @param node
	 * @throws RepositoryException
	 * @throws IOException
	 * @throws VelnonexException
	 */
	public void write(IBISNode node) throws RepositoryException, IOException, VelnonexException {
		if (Tracer.isDebugEnabled()) {
			Tracer.debug("write " + node.getIBISInternalPath());
		}
		if (node.isObject()) {
			writeObject(BackupIBISNode.valueOf(node));
		} else if (node.isRoot()) {
			// From the root only ibis:Group and ibis:User children are written, and other root
			// children are left out of the backup.
			for (NodeIterator it = node.getNodes(new String[] { "ibis:Group", "ibis:User" }); it.hasNext();) {
				writeDirectory(BackupIBISNode.valueOf(it.nextNode()));
			}
		} else {
			writeDirectory(BackupIBISNode.valueOf(node));
		}
	}

	/**
	 * Writes all objects which are children of the specified node into the ZIP
	 * file. Writes first the directories and then all objects.
	 * 
	 * @param node
	 * @throws RepositoryException
	 * @throws IOException
	 * @throws VelnonexException
	 */
	protected void writeDirectory(BackupIBISNode node) throws RepositoryException, IOException, VelnonexException {
		if (Tracer.isDebugEnabled()) {
			Tracer.debug("writeDir " + node.getIBISInternalPath());
		}
		// A zero-length entry ending in "/" records the directory itself, so empty directories
		// still appear in the archive.
		ZipEntry entry = new ZipEntry(getArchivePath(node) + "/");
		this.out.putNextEntry(entry);
		this.out.closeEntry();

		// users, groups and the global node also have their attic written
		if (node.isUser() || node.isGroup()) {
			// The attic is written right after its owner's entry, before the ordinary
			// subdirectories.
			writeDirectory(BackupIBISNode.valueOf(node.getIBISAttic()));
		} else if (node.isGlobal()) {
			writeDirectory(BackupIBISNode.valueOf(node.getIBISAttic()));
		}

		// At each level subdirectories are written depth first, before the objects.
		for (IBISNode dirNode : node.getIBISDirectories()) {
			writeDirectory(BackupIBISNode.valueOf(dirNode));
		}

		for (IBISNode objNode : node.getIBISObjects()) {
			writeObject(BackupIBISNode.valueOf(objNode));
		}
	}

	/**
	 * Write an object and the history data into the ZIP file.
	 * 
	 * @param node
	 * @throws RepositoryException
	 * @throws IOException
	 * @throws VelnonexException
	 */
	protected void writeObject(BackupIBISNode node) throws RepositoryException, IOException, VelnonexException {
		if (Tracer.isDebugEnabled()) {
			Tracer.debug("writeObj " + node.getIBISInternalPath());
		}

		String exportPath = getArchivePath(node);

		// Every version is written, not just the latest, each under entries suffixed with the
		// version name.
		VersionHistory vh = node.getVersionHistory();
		String previousMD5 = null;
		for (VersionIterator it = vh.getAllVersions(); it.hasNext();) {
			Version v = it.nextVersion();
			if ("jcr:rootVersion".equals(v.getName())) { // dummy entry
				continue;
			}
			IBISNode vNode = IBISWorkspaceHandler.getNodeOfVersion(node, v.getName());
			RepositoryObject obj = IBISWorkspaceHandler.deserializeProperty(vNode);
			Document doc = DocumentHelper.createDocument(PropertyHelper.toElement(obj));

			if (Tracer.isDebugEnabled()) {
				Tracer.debug("Apply object to backup archive: " + exportPath);
			}

			// Each version label becomes one Tag element in that version's XML.
			for (String tagName : vh.getVersionLabels(v)) {
				doc.getRootElement().addElement("Tag").addAttribute("name", tagName);
			}

			// For version 1.2 of path a/b this gives the entry a/b.xml.1.2.
			ZipEntry entry = new ZipEntry(exportPath + ".xml." + v.getName());
			// The entry time is the object's modified date, not the time of the backup.
			entry.setTime(obj.getModified().getTime());
			this.out.putNextEntry(entry);
			this.out.write(XmlUtil.serializeUTF8(doc).getBytes("UTF-8"));
			this.out.closeEntry();

			if (node.hasIBISContent()) {
				// content is only written when it differs from the previous version
				String vNodeMD5 = vNode.getIBISContentMD5();
				// previousMD5 is null for the first real version, so its data is always written,
				// and a skipped version has the same MD5 as the last .dat entry before it.
				if (previousMD5 == null || !previousMD5.equals(vNodeMD5)) { // data changed
					entry = new ZipEntry(exportPath + ".dat." + v.getName());
					this.out.putNextEntry(entry);
					IBISPluginStreamUtils.readStream(vNode.getIBISContentStream(), this.out);
					this.out.closeEntry();
					previousMD5 = vNodeMD5;
				}
			} else {
				previousMD5 = null;
			}
		}
	}

	/**
	 * Return the path which is used as unique identifier of the specified node
	 * when no version/tag is specified.
	 * 
	 * @param node
	 * @return
	 * @throws RepositoryException
	 */
	protected String getArchivePath(BackupIBISNode node) throws RepositoryException {
		// Drops the leading slash so archive paths are relative, e.g. /a/b becomes a/b.
		return node.getIBISInternalPath().substring(1);
	}

	private static class BackupIBISNode extends IBISNode {

		protected BackupIBISNode(Node node) {
			super(node);
		}

		public static BackupIBISNode valueOf(Node node) {
			return new BackupIBISNode(node);
		}

		public static BackupIBISNode valueOf(IBISNode node) {
			return new BackupIBISNode(node);
		}

		@Override
		public String getIBISInternalPath() throws RepositoryException {
			// Root and global nodes give just a slash and their name; other nodes append their
			// name to the parent's path, so parent /g and name d give /g/d.
			if (isRoot() || isGlobal()) {
				return "/" + getIBISName();
			} else {
				return getParent().getIBISInternalPath() + "/" + getIBISName();
			}
		}

	}

}
