/*
 * Checks an edi_id_backup.xml entry inside a backup zip before a restore. The entry is extracted
 * into the backup temp directory and, if readable, goes through three checks in order. First it is
 * validated against an XSD loaded next to EdiMigrate, then every LastID value must parse as a
 * long, and then every KEY value must end in the platform separator followed by
 * ListOfGeneratedEDIIds.xml. A failing check raises a VelnonexException naming the file, and the
 * extracted copy is deleted only once all three checks pass.
 */
package com.velnonex.ibis.server.backup.validation;

import com.velnonex.ibis.configuration.utils.FileUtil;
import com.velnonex.ibis.server.backup.IBISBackup;
import com.velnonex.ibis.server.backup.edi.EdiMigrate;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.XMLProcessorUtil;
import com.velnonex.ibis.utils.XmlUtil;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.List;

import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;
import javax.xml.validation.Validator;

import org.dom4j.Document;
import org.dom4j.Element;
import org.xml.sax.SAXException;

public class EdiFileValidator implements BackupValidator {

	@Override
	public void validate(final File ibisRootDir, final File backupZipFile) throws IOException,
			VelnonexException {
		File targetIdFile = new File(IBISBackup.getBackupTmpDir(), "edi_id_backup.xml");
		File ediIdFile = FileUtil.getFileFromZipArchive(backupZipFile, "edi_id_backup.xml", targetIdFile);
		// The checks run only when the extracted file is readable; otherwise the method returns
		// without validating anything and without throwing.
		if (ediIdFile.canRead()) {
			// The schema check runs first, so the two element scans below work on a document
			// already known to match the XSD.
			checkXmlStructure(ediIdFile);
			checkLastIDs(ediIdFile);
			checkCacheKeys(ediIdFile);
			FileUtil.delete(ediIdFile);
		}
	}

	protected void checkCacheKeys(File ediIdFile) throws VelnonexException{
		Document doc = XmlUtil.getDocument(ediIdFile);
		List<Element> lastIdElements = XmlUtil.getElements(doc.getRootElement(), "KEY");
		for (Element lastIdElement : lastIdElements) {
			String key = lastIdElement.getText();
			// With a Unix separator, a key such as a/b/ListOfGeneratedEDIIds.xml passes, while
			// a\b\ListOfGeneratedEDIIds.xml or a bare ListOfGeneratedEDIIds.xml fails.
			String keySuffix = File.separator + "ListOfGeneratedEDIIds.xml";
			if (!key.endsWith(keySuffix)) {
				throw new VelnonexException("Error while validating cache keys of manually crated EDI ID file: " + ediIdFile.getName());
			}
		}
	}

	protected void checkLastIDs(File ediIdFile) throws VelnonexException{
		Document doc = XmlUtil.getDocument(ediIdFile);
		List<Element> lastIdElements = XmlUtil.getElements(doc.getRootElement(), "LastID");
		for (Element lastIdElement : lastIdElements) {
			String id = lastIdElement.getText();
			try {
				// Only whether the text parses matters and the value is thrown away, so -5 passes
				// while 12a or an empty element fails.
				Long.parseLong(id);
			} catch (NumberFormatException e) {
				throw new VelnonexException("Error while validating IDs of manually crated EDI ID file: " + ediIdFile.getName(), e);
			}
		}
	}
	
	protected void checkXmlStructure(File ediIdFile) throws VelnonexException{
		try {
			Validator validator = this.getValidator();
			validator.validate(new StreamSource(ediIdFile));
		} catch (IOException | SAXException e) {
			throw new VelnonexException("Error while validating xml structure of manually crated EDI ID file: " + ediIdFile.getName(), e);
		}
	}
	
	private Validator getValidator() throws SAXException{
        // The schema is resolved from EdiMigrate's package resources, and a new Validator is built
        // on every call.
        URL schemaUrl = EdiMigrate.class.getResource("edi_id_backup.xsd");
        SchemaFactory schemaFactory = XMLProcessorUtil.getSchemaFactory();
        Schema schema = schemaFactory.newSchema(schemaUrl);
        return schema.newValidator();
	}
}
