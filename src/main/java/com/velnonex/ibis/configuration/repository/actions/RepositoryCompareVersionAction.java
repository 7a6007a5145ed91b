/*
 * Abstract action that shows an XML diff of two versions selected in a versions table supplied by
 * a subclass. canCompare requires exactly two selected rows with an XML content type. perform then
 * downloads each version to a temporary file, parses it into a dom4j Document and gives both to an
 * XmlDiffPanel, whose dialog is shown only if setDocuments returns true.
 */
package com.velnonex.ibis.configuration.repository.actions;

import com.velnonex.ibis.configuration.repository.RepositoryUtils;
import com.velnonex.ibis.configuration.repository.RepositoryVersion;
import com.velnonex.ibis.configuration.repository.content.views.standard.VersionsTable;
import com.velnonex.ibis.configuration.repository.content.views.standard.VersionsTableModel;
import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.WorkSpace;
import com.velnonex.ibis.configuration.utils.xmltree.XmlDiffPanel;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.xml.ns.NamespaceAware;

import java.awt.event.ActionEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

import org.dom4j.Document;
import org.restlet.data.MediaType;

public abstract class RepositoryCompareVersionAction extends AbstractToolsetAction {
	
	private static final IBISTracer TRACER = IBISTracer.getTracer(RepositoryCompareVersionAction.class);	

	public RepositoryCompareVersionAction() {
		super(BasePanel.getLangString("diff.diagram.treePopup"));
	}

	@Override
	public void perform(ActionEvent e) throws VelnonexException {
		// Nothing happens unless the action is enabled and canCompare holds.
		if(isEnabled() && canCompare()){
			XmlDiffPanel diffPanel = new XmlDiffPanel();
			diffPanel.setChooseAlgorithmCBVisible(true);
			int[] rowsIdx = getRepositoryVersionTable().getSelectedRows();
			// canCompare required two selected rows, so rows.get(0) and rows.get(1) exist here.
			List<RepositoryVersion> rows = ((VersionsTableModel) getRepositoryVersionTable().getModel()).getRows(rowsIdx) ;
			boolean showDialog = diffPanel.setDocuments(getRepositoryObjectContent(rows.get(0)),
					getRepositoryObjectContent(rows.get(1)));
			if (showDialog) {
				diffPanel.showDialog();
			}
		}	
	}
	
	/**
	 * Downloads the version into the user tmp directory as objectName_versionName.tmp, for example
	 * "flow.xml_1.2.tmp", and parses it. Content that yields no document raises an exception
	 * naming the version. An IOException is wrapped in a VelnonexException. The finally block
	 * deletes the file whether parsing succeeds or fails.
	 */
	private Document getRepositoryObjectContent(RepositoryVersion version) throws VelnonexException {
		String repositoryObjectName = version.getObject().getName();
		File f = new File(WorkSpace.getDirectoryUserTmp() + repositoryObjectName + "_" + version.getName() + ".tmp");
		try {
			// download version to file before reading it
			RepositoryUtils.downloadFile(f, version);
			try (FileInputStream in = new FileInputStream(f)) {
				NamespaceAware nsa = new NamespaceAware(in);
				if (nsa.getDocument() == null) {
					throw new VelnonexException("RepositoryCompareVersionAction.Error.NoXMLContent", version.getName());
				}
				return nsa.getDocument();
			}
		} catch (IOException e) {
			TRACER.error("prepareComponent(): Temporary repository file not found!", e);
			throw new VelnonexException("getRepositoryObjectContent()", e);
		}finally{
			// delete the temp file
			try {
				// A failed delete is only logged as a warning, so it never hides the result or the
				// exception.
				Files.deleteIfExists(f.toPath());
			} catch (IOException e) {
				TRACER.warn("Unable to delete :" + e.getMessage());
			}
		}
	}

	public boolean canCompare() {
		if (getRepositoryVersionTable() != null && getRepositoryVersionTable().getSelectedRowCount() == 2) {
			// check the content type of the selected row
			int rowsIdx = getRepositoryVersionTable().getSelectedRow();
			RepositoryVersion row = ((VersionsTableModel) getRepositoryVersionTable().getModel()).getRow(rowsIdx);
			String contentType = row.getObject().getContentType();
			return RepositoryUtils.isXMLMimeType(new MediaType(contentType));
		}
		return false;
	}

	/**
	 * Subclasses supply the table, and null makes canCompare return false.
	 */
	public abstract VersionsTable getRepositoryVersionTable();
}
