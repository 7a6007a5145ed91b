/*
 * Stores a single long counter as the text of the tagName element under an "IBISIdFile" root in an
 * XML file, and copies the file to ".bak" after each save. readId falls back to the backup when
 * the main file cannot be read or lacks the element, and writes a fresh document holding 0 when
 * neither has it. saveId writes the whole cached document in the server encoding and calls readId
 * first if nothing is loaded yet. Both methods share the cached document and element fields
 * without their own locking; IOFactory hands out one instance per identifier.
 */
package com.velnonex.ibis.server.io;

import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.ServerConfiguration;
import com.velnonex.ibis.utils.XmlUtil;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;

import org.apache.commons.io.FileUtils;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;

public class IOIdFile implements IOId {
	/**
	 * The tracer is keyed to IOSyncFile, so this class logs under that category.
	 */
	static final IBISTracer Tracer = IBISTracer.getTracer(IOSyncFile.class);
	
	public File IdFile;
	Document IdDocument;
	Node IdElement;
	String tagName;
	
	public IOIdFile(File persister, String tagName) {
		this.IdFile = persister;
		this.tagName = tagName;
	}
	
	@Override
	public String getIdTagName() {
		return tagName;
	}
	
	@Override
	public long readId() {
		if (Tracer.isDebugEnabled()) {
			Tracer.debug("readId from:" + IdFile.getAbsolutePath() + " of tagName:" + tagName);
		}
		// A null result is treated as an unreadable or missing file, and the backup is tried next.
		IdDocument = XmlUtil.getDocument(IdFile);
		if (IdDocument == null) {
			IdDocument = XmlUtil.getDocument(IdFile.getAbsolutePath() + ".bak");
			if (IdDocument == null) {
				// createIdDocument saves 0, which writes a new main file and a new backup.
				createIdDocument();
				return 0;
			}
		}
		
		// For tagName T the path is /IBISIdFile/T.
		IdElement = IdDocument.selectSingleNode("/IBISIdFile/" + tagName);
		if (IdElement == null) {
			// Kept aside because IdDocument is overwritten with the backup attempt below.
			Document mainDocument = IdDocument;
			// try to load from backup file
			IdDocument = XmlUtil.getDocument(IdFile.getAbsolutePath() + ".bak");
			IdElement = IdDocument == null ? null : IdDocument.selectSingleNode("/IBISIdFile/" + tagName);
			if (IdElement == null) {
				Element root = mainDocument.getRootElement();
				// With the right root the element is added to the existing document, so other
				// elements already in the file survive the save of 0.
				if (root != null && "IBISIdFile".equals(root.getName())) {
					IdDocument = mainDocument;
					IdElement = root.addElement(tagName);
					saveId(0);
				} else {
					createIdDocument();
				}
				return 0;
			} else {
				// IdDocument is now the backup document, so the next saveId writes the backup's
				// contents over the main file.
				return Long.parseLong(IdElement.getText());
			}
		}
		// Long.parseLong throws NumberFormatException for non-numeric text, which is not caught
		// here.
		return Long.parseLong(IdElement.getText());
	}
	
	private void createIdDocument() {
		Tracer.debug("createIdDocument:");
		IdDocument = DocumentHelper.createDocument();
		Element e = IdDocument.addElement("IBISIdFile");
		// Version marker written into every newly created id file.
		e.addAttribute("version", "3.1");
		IdElement = e.addElement(tagName);
		saveId(0);
	}

	@Override
	public void saveId(long id) {
		if (Tracer.isDebugEnabled()) {
			Tracer.debug("saveId: id = " + id);
		}
		// A first call before readId loads or creates the document; creating it already saves 0,
		// after which the requested id is written below.
		if (IdFile == null || IdDocument == null || IdElement == null) {
			readId();
		}
		

		// Failures are only logged, so the caller cannot tell whether the id was persisted.
		try {
			IdElement.setText(String.valueOf(id));
			OutputStreamWriter out = new OutputStreamWriter(
											IOFactory.openFileOutputStream(IdFile), 
											ServerConfiguration.getServerEncoding());
			IdDocument.write(out);
			out.flush();
			out.close();
			// Copied only after the main write succeeds, so ".bak" mirrors the last successful
			// save.
			FileUtils.copyFile(IdFile, new File(IdFile.getAbsolutePath() + ".bak"));
		} catch (Exception ex) {
			Tracer.error("saveId:", ex);
		}
	}

	/**
	 * These stream openers are IOSync operations and do not touch the id document.
	 */
	@Override
	public OutputStream openOutputStream(File file) throws IOException {
		return IOFactory.openFileOutputStream(file);
	}
	
	@Override
	public OutputStream openOutputStream(String path) throws IOException {
		return openOutputStream(new File(path));
	}
}
