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
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import javax.jcr.RepositoryException;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;

/**
 * An output stream used to export a tag of an object into a ZIP file in a
 * context related manner.
 * 
 * 
 */
public class ExportOutputStream extends FilterOutputStream {

	private static final IBISTracer Tracer = IBISTracer.getTracer(ExportOutputStream.class);

	/**
	 * Field initializers run after the super constructor, so super.out already holds the
	 * ZipOutputStream created there, and this field shadows it with the zip type.
	 */
	protected ZipOutputStream out = (ZipOutputStream) super.out;

	/**
	 * Names starting with a dot are left out when exporting user, group or global nodes.
	 */
	private static final IBISNode.NameFilter HIDDEN_FILTER = new IBISNode.NameFilter() {
		@Override
		public boolean accept(String name) {
			return !name.startsWith(".");
		}
	};

	public ExportOutputStream(OutputStream os) throws IOException {
		super(new ZipOutputStream(os, StandardCharsets.UTF_8));
		this.out.setComment("5.3");
	}

	/**
	 * Write an object resp. children of the specified node into the ZIP file. If
	 * <code>tagName</code> is specified, then only the version with this tag are
	 * written into the ZIP file.
	 * 
	 * @param node
	 * @param tagName
	 * @throws RepositoryException
	 * @throws IOException
	 * @throws VelnonexException
	 */
	public void write(IBISNode node, String tagName) throws RepositoryException, IOException, VelnonexException {
		if (Tracer.isDebugEnabled()) {
			Tracer.debug("write " + node.getIBISInternalPath() + " " + tagName);
		}
		// Object and directory nodes are handled directly, user, group and global nodes export
		// their non-hidden children, and any other type is rejected.
		if (node.isObject()) {
			writeObject(node, tagName);
		} else if (node.isDirectory()) {
			writeDirectory(node, tagName);
		} else if (node.isUser() || node.isGroup() || node.isGlobal()) {

			// Here directories come before objects, the reverse of the order in writeDirectory.
			List<IBISNode> exportList = node.getIBISDirectories(HIDDEN_FILTER);
			exportList.addAll(node.getIBISObjects(HIDDEN_FILTER));

			for (IBISNode exportNode : exportList) {
				write(exportNode, tagName);
			}
		} else {
			throw new IllegalArgumentException("Only object or directory nodes are supported.");
		}
	}

	/**
	 * Writes all objects which are children of the specified node into the ZIP
	 * file. Writes first the objects and then all directories.
	 * 
	 * @param node
	 * @param tagName
	 * @throws RepositoryException
	 * @throws IOException
	 * @throws VelnonexException
	 */
	protected void writeDirectory(IBISNode node, String tagName) throws RepositoryException, IOException, VelnonexException {
		if (Tracer.isDebugEnabled()) {
			Tracer.debug("writeDir " + node.getIBISInternalPath());
		}
		ZipEntry entry = new ZipEntry(getArchivePath(node) + "/");
		this.out.putNextEntry(entry);
		this.out.closeEntry();

		for (IBISNode objNode : node.getIBISObjects()) {
			// Propagate object deploy information from containing directory to the
			// object being deployed
			objNode.setDeploySourceUser(node.getDeploySourceUser());
			objNode.setDeploySourceDate(node.getDeploySourceDate());
			objNode.setDeploySourceSystem(node.getDeploySourceSystem());
			write(objNode, tagName);
		}

		for (IBISNode dirNode : node.getIBISDirectories()) {
			write(dirNode, tagName);
		}
	}

	/**
	 * Export an object and the data from the specified version/tag into the ZIP
	 * file.
	 * 
	 * @param node
	 * @param tagName
	 * @throws RepositoryException
	 * @throws IOException
	 * @throws VelnonexException
	 */
	protected void writeObject(IBISNode node, String tagName) throws RepositoryException, IOException, VelnonexException {
		if (Tracer.isDebugEnabled()) {
			Tracer.debug("writeObj " + node.getIBISInternalPath());
		}
		
		// Objects in the attic are never exported, even when requested directly.
		if (node.insideAttic()) {
			if(Tracer.isDebugEnabled()) {
				Tracer.debug("Node inside Attic, skipping...");
			}
			return;
		}
		
		// With a tag, an object lacking that label is skipped without error, and the tagged
		// version replaces node for both XML and content; with null the current node is written.
		if (tagName != null) {
			if(!node.getVersionHistory().hasVersionLabel(tagName)) {
				if(Tracer.isDebugEnabled()) {
					Tracer.debug("Tagname not available, skipping...");
				}
				return;
			}
			
			node = IBISWorkspaceHandler.getNodeOfTag(node, tagName);
		}
		RepositoryObject obj = IBISWorkspaceHandler.deserializeProperty(node);
		Document doc = DocumentHelper.createDocument(PropertyHelper.toElement(obj));

		// Taken from the tagged version node when a tag was given.
		String exportPath = getArchivePath(node);
		
		if(Tracer.isDebugEnabled()) {
			Tracer.debug("Apply object to export archive: " + exportPath);
		}
	
		// Unlike in a backup the entry has no version suffix, so path a/b gives a/b.xml and
		// a/b.dat.
		ZipEntry entry = new ZipEntry(exportPath + ".xml");
		entry.setTime(obj.getModified().getTime());
		this.out.putNextEntry(entry);
		this.out.write(XmlUtil.serializeUTF8(doc).getBytes("UTF-8"));
		this.out.closeEntry();

		if (node.hasIBISContent()) {
			entry = new ZipEntry(exportPath + ".dat");
			this.out.putNextEntry(entry);

			XSLTNameSpaceConverter xsltNameSpaceConverter = new XSLTNameSpaceConverter();
			InputStream dataInputStream;
			// Only content whose path ends in .xsl or .xslt goes through the namespace converter,
			// and all other content is streamed as stored.
			if (node.getIBISPath().endsWith(".xsl") || node.getIBISPath().endsWith(".xslt")) {
				dataInputStream = xsltNameSpaceConverter.updateNamespace(node.getIBISContentStream());
			} else {
				dataInputStream = node.getIBISContentStream();
			}
			IBISPluginStreamUtils.readStream(dataInputStream, this.out);

			this.out.closeEntry();
		}
	}

	/**
	 * Return the path which is used as unique identifier of the specified node.
	 * Does not contain the path to the root node!
	 * 
	 * @param node
	 *          The node to export.
	 * @return The path inside a zip file for the specified node.
	 * @throws RepositoryException
	 */
	protected String getArchivePath(IBISNode node) throws RepositoryException {
		// remove leading slash
		return node.getIBISPath().substring(1);
	}

}
