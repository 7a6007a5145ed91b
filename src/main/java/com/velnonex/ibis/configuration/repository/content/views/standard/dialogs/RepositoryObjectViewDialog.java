/*
 * Shows one stored version of a repository object read-only, together with its version comment.
 * The constructor stores the version, builds the dialog, sets the title and then calls
 * prepareComponent. prepareComponent downloads the version into a temporary file in the user tmp
 * directory and tries to parse it as namespace-aware XML. It then picks a view: the XML view if a
 * document was parsed, a variables table plus data-stream text for watchpoint files, or the raw
 * file text otherwise. The two views are cards of one CardLayout panel, and visibility flags
 * decide which one shows. The temporary file is deleted in a finally block whether loading
 * succeeds or fails.
 */
package com.velnonex.ibis.configuration.repository.content.views.standard.dialogs;

import com.velnonex.ibis.configuration.repository.RepositoryUtils;
import com.velnonex.ibis.configuration.repository.RepositoryVersion;
import com.velnonex.ibis.configuration.repository.content.views.standard.TransLangTableCellRenderer;
import com.velnonex.ibis.configuration.repository.content.views.watchpoint.WatchPointFile;
import com.velnonex.ibis.configuration.repository.content.views.watchpoint.WatchPointRepositoryUtil;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJTextArea;
import com.velnonex.ibis.configuration.ui.dialog.AbstractInfoDialog;
import com.velnonex.ibis.configuration.ui.factories.ScrollPaneFactory;
import com.velnonex.ibis.configuration.utils.FileUtil;
import com.velnonex.ibis.configuration.utils.WorkSpace;
import com.velnonex.ibis.configuration.utils.xmltree.XmlPanel;
import com.velnonex.ibis.configuration.utils.xmltree.XmlPanelWithVariables;
import com.velnonex.ibis.configuration.workflowtool.variable.VariableInstanceTable;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.xml.ns.NamespaceAware;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;

import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * <p>This class is a standard dialog for displaying the content particular repository object instance ( version ) </p>
 */
public class RepositoryObjectViewDialog extends AbstractInfoDialog {

    private final static IBISTracer TRACER = IBISTracer.getTracer(RepositoryObjectViewDialog.class);
    public static final String VARIABLE = "Variable";
    public static final String VALUE = "Value";
    public static final String MESSAGE_DAT = "message.dat";

	/**
	 * Transient, so it is excluded from Java serialization of the dialog.
	 */
	private final transient RepositoryVersion fRepositoryVersion;

	private XmlPanel fXmlPanel;
	private IBISJTextArea fTxtComment;
    private JPanel wpfVariablePanel;
    private JPanel versionViewWithWpfPanel;
    /**
     * Inner XML panel and variable table of the watchpoint view; they are kept so prepareComponent
     * can fill them.
     */
    XmlPanel xmlPanel;
    VariableInstanceTable variablesInstanceTable;

	public RepositoryObjectViewDialog(Component parent, RepositoryVersion repositoryVersion) {
		super(parent);
		fRepositoryVersion = repositoryVersion;
		buildDialog();
		setTitle(getDialogTitle());
		prepareComponent();
	}

	@Override
	protected JComponent createInputPane() {
		JPanel panel = new JPanel(new BorderLayout(5, 5));
        // The version view fills the centre; the comment area sits below it inside a scroll pane.
        versionViewWithWpfPanel = createVersionViewPanel();
        fTxtComment = IBISComponentFactory.createTabTextArea(5, 30).withName("Comment");
		fTxtComment.setToolTipText(getLangString("Repository.table.versions.col.comment"));
		panel.add(versionViewWithWpfPanel, BorderLayout.CENTER);
		panel.add(ScrollPaneFactory.createScrollPane(fTxtComment), BorderLayout.SOUTH);
		return panel;
	}

	private XmlPanel createXMLPanel() {
		// Calls getDialogTitle, which reads fRepositoryVersion. The constructor assigns the
		// version before buildDialog, so that order must stay.
		XmlPanel panel = new XmlPanel(getDialogTitle());
		panel.setEditable(false);
		panel.setGenerateSchemaTemplateItemEnable(false);
		panel.setNeuItemEnable(false);
		panel.setOpenItemEnable(false);
		panel.setSaveItemEnable(false);
		panel.setEditableItemEnable(false);
		return panel;
	}

    private JPanel createVersionViewPanel() {
        wpfVariablePanel = createWpfVarPanel();
        fXmlPanel = createXMLPanel();
        // A CardLayout initially shows the first card added, here the plain XML panel. The
        // watchpoint panel is also hidden explicitly.
        versionViewWithWpfPanel = new JPanel(new CardLayout());
        versionViewWithWpfPanel.add(fXmlPanel);
        versionViewWithWpfPanel.add(wpfVariablePanel);
        wpfVariablePanel.setVisible(false);
        return versionViewWithWpfPanel;
    }

    private JPanel createWpfVarPanel() {
        XmlPanelWithVariables fXmlPanelWithVariables = new XmlPanelWithVariables("", true, 1);
        xmlPanel = fXmlPanelWithVariables.getXmlPanel();
        // Every edit and file action of the inner panel and the variable table is switched off to
        // keep the view read-only.
        xmlPanel.setEditable(false);
        xmlPanel.setNeuItemEnable(false);
        xmlPanel.setEditableItemEnable(false);
        xmlPanel.setOpenItemEnable(false);
        xmlPanel.setGenerateSchemaTemplateItemEnable(false);
        variablesInstanceTable = fXmlPanelWithVariables.getVariableInstanceTable();
        variablesInstanceTable.setEditable(false);
        return fXmlPanelWithVariables;
    }

	@Override
	protected String getDialogDescription() {
		return getLangString("Repository.View.Dialog.Description");
	}

	@Override
	protected String getDialogTitle() {
		// Example: object "order.xml" at version "2" gives the title "order.xml (Version: 2)".
		return fRepositoryVersion.getObject().getName() + " (Version: " + fRepositoryVersion.getName() + ")";
	}

	/**
	 * Initialize the component.
	 */
	private void prepareComponent() {
		setPreferredSize(new Dimension(640, 480));
		if (fRepositoryVersion == null) {
			return;
		}

		String repositoryObjectName = fRepositoryVersion.getObject().getName();
		// For the same example, the copy is written as "order.xml_2.tmp" in the user tmp
		// directory.
		File tmpFile = new File(WorkSpace.getDirectoryUserTmp() + repositoryObjectName + "_" + fRepositoryVersion.getName() + ".tmp");
		try {
			RepositoryUtils.downloadFile(tmpFile, fRepositoryVersion);
			NamespaceAware nsa;
			// The stream is closed right after parsing, before the file is reopened or deleted
			// below.
			try (FileInputStream tempFileInputStream = new FileInputStream(tmpFile)) {
                nsa = new NamespaceAware(tempFileInputStream);
            }
			// A null document means the content did not parse as XML. The object name's extension
			// then decides between the watchpoint view and raw text.
			if (nsa.getDocument() == null) {
				//eg. message.dat
				if (WatchPointRepositoryUtil.isWatchPointFileExtension(repositoryObjectName)) {
					fXmlPanel.setVisible(false);
					wpfVariablePanel.setVisible(true);
					fRepositoryVersion.getObject().setVersion(fRepositoryVersion.getName());
				    // Both the stream and the WatchPointFile are closed by try-with-resources, in
				    // reverse order of opening.
				    try (InputStream versionFile = new FileInputStream(tmpFile);final WatchPointFile watchPointFile = new WatchPointFile(versionFile)) {
                        variablesInstanceTable.initialize(watchPointFile.getVariables());
                        xmlPanel.setText(watchPointFile.getDataStreamFileContent());
				    }
				} else {
					//fallback - java XML parser failed for any reason ( also by invalid XML without any warning or exception )
					fXmlPanel.setVisible(true);
					wpfVariablePanel.setVisible(false);
					fXmlPanel.setText(FileUtil.readFile(tmpFile, true));
				}
			}else { //nsa can handle the content
				// The parsed document goes to the XML panel. Visibility is left unchanged, so the
				// XML card shown since construction stays in front.
				fXmlPanel.setNamespaceAware(nsa);
			}
		} catch (VelnonexException e) {
            TRACER.error("prepareComponent(): Repository object not found!", e);
		} catch (IOException e) {
            TRACER.error("prepareComponent(): Temporary repository file not found!", e);
		} finally {
	        try {
				// Runs after success or failure. A failed delete only logs a warning and does not
				// stop the dialog.
				Files.deleteIfExists(tmpFile.toPath());
			} catch (IOException e) {
				TRACER.warn("Unable to delete :"+e.getMessage());
			}
		}

		String comment = fRepositoryVersion.getComment();
		// An unset comment becomes an empty string before translation.
		if (StringUtil.isNotSet(comment)) {
			comment = "";
		}
		// The comment is translated the same way as in the version table renderer, then locked
		// against editing.
		fTxtComment.setText(TransLangTableCellRenderer.getTranslatedString(comment));
		fTxtComment.setEditable(false);
		fXmlPanel.refreshButtons();
	}

	@Override
	protected void destruct() {
		// The base class is torn down first, then the XML panel; its reference is cleared
		// afterwards.
		super.destruct();
		fXmlPanel.destruct();
		fXmlPanel = null;
	}

	@Override
	public String getComponentName() {
		return "RepositoryObjectView";
	}
}
