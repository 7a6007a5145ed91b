/*
 * Shows one of three server-side configuration XML files in an editor dialog and uploads the
 * edited version on OK. The constructor maps the configuration name to a download name and fetches
 * the document through the blocking client. If no parsed document comes back, it loads the raw
 * text instead, and it keeps the content at open time as a baseline. isDirty compares the editor
 * against that baseline to decide whether closing asks a question. doOkAction uploads under a
 * matching upload name and closes only when the upload raised no error.
 */
package com.velnonex.ibis.configuration.utils;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.common.IBISClient;
import com.velnonex.ibis.configuration.ui.dialog.AbstractDialog;
import com.velnonex.ibis.configuration.utils.options.XMLEditorDialogOptions;
import com.velnonex.ibis.configuration.utils.xmltree.MimeTypes;
import com.velnonex.ibis.configuration.utils.xmltree.XmlPanelForConfiguration;
import com.velnonex.ibis.configuration.utils.xmltree.XsltErrorDisplayCheck;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.I_IBISClientInterface;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.XmlUtil;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.io.InputStream;

import javax.swing.JComponent;
import javax.swing.JPanel;

import org.apache.commons.lang3.StringUtils;
import org.dom4j.Document;

public class ConfigurationXmlEditorDialog extends AbstractDialog {
	
	private static final String IBIS_DEPLOY_XML = "ibis_deploy.xml";
	private static final String SYSTEMDIAGRAM_CONFIG_XML = "systemdiagram_config.xml";
	private static final String PARTNERMANAGEMENT_CONFIG_XML = "partnermanagement_config.xml";

	private static IBISTracer Tracer = IBISTracer.getTracer(ConfigurationXmlEditorDialog.class);
	
	/**
	 * Created in createInputPane and set to null in destruct, so no method may use it after
	 * destruct.
	 */
	private XmlPanelForConfiguration xmlEditor;
	private final String configurationName;
	/**
	 * Baseline for isDirty; destruct sets it to null, after which isDirty reports false.
	 */
	private String initialContent = "";
	/**
	 * saveInternal sets it when the upload throws, and doOkAction resets it before each attempt,
	 * so it reflects only the latest save.
	 */
	private boolean saveFailed;
	
	private ConfigurationXmlEditorDialog(String configurationName, Component parent) {
        super(parent);
        // xmlEditor is assigned only in createInputPane, so it must already exist when the lines
        // below use it.
        buildDialog();
        setPersistableDialogBounds(XMLEditorDialogOptions.Bounds);
        
        this.configurationName = configurationName;

        // An unknown configuration name gives a blank download name, so no server request is made
        // and doc is null.
        Document doc = getConfigurationXml(configurationName);
        String configurationXmlFileName = getConfigurationXmlFileName(configurationName);
        xmlEditor.setTitle(configurationXmlFileName);
        xmlEditor.setImmutableTitle(configurationXmlFileName);
        if (null != doc) {       	
        	xmlEditor.setDocument(doc);
        	// Stores the serialized document, so isDirty later compares two asXML strings.
        	initialContent = doc.asXML();     	
        } else {
        	String configXmlText = getConfigurationXmlText(configurationName);
        	// Used when no parsed document came back; the MIME type is detected from the text
        	// itself.
        	xmlEditor.setData(configXmlText, MimeTypes.detect(configXmlText));
        	initialContent = configXmlText;
        }
        // Modeless, so the setVisible call in openDialog returns at once and other windows stay
        // usable.
        setModalityType(Dialog.ModalityType.MODELESS);
	}
	
	@Override
	protected String getDialogDescription() {
		return null;
	}

	@Override
	protected String getDialogTitle() {
		return "Editor";
	}
	
    @Override
    public String getHelpIdentifier() {
        return "XMLEditor";
    }	
	
	@Override
	public String getComponentName() {
		return "ConfigurationXmlEditor";
	}
	
    @Override
    protected JComponent getFirstFocusComponent() {
        return xmlEditor;
    }
	
    @Override
    protected boolean validateDialog() {
        return true;
    }
	
    @Override
    protected JComponent createInputPane() {
        JPanel panel = new JPanel(new BorderLayout());
        xmlEditor = new XmlPanelForConfiguration(null);
        xmlEditor.setUndoSupport(this);
        panel.add(xmlEditor, BorderLayout.CENTER);
        return panel;
    }
    
    private Document getConfigurationXml(String configurationName) {
    	Document retVal = null;
    	String downloadName = getConfigurationXmlDownloadName(configurationName);
    	// Blank only for names outside the three known ones; for example, "OpenIbisDeploy" maps to
    	// "ibis_deploy_download".
    	if (StringUtils.isNotBlank(downloadName)) {
          I_IBISClientInterface client = IBISClient.getBlockingInstance();
          Document[] documents = WorkerUtil.getDocuments(client, "", new String[]{downloadName});
          // Only one name was requested, so the first array element is its document.
          retVal = documents[0];
    	}
    	return retVal;
    }

    private String getConfigurationXmlText(String configurationName) {
    	String retVal = null;
    	String downloadName = getConfigurationXmlDownloadName(configurationName);

    	if (StringUtils.isNotBlank(downloadName)) {
          I_IBISClientInterface client = IBISClient.getBlockingInstance();
    	  String configurationXmlText = WorkerUtil.getXmlDocumentText(client, "", downloadName);
    	  retVal = configurationXmlText;
    	}
    	return retVal;
    }
    
    /**
     * The three known names are matched here, in getConfigurationXmlFileName and in saveInternal;
     * a new configuration needs an entry in all three places.
     */
    private String getConfigurationXmlDownloadName(String configurationName) {
    	if ("OpenIbisDeploy".equals(configurationName)) {
    		return "ibis_deploy_download";
    	} else if ("OpenSystemdiagramConfig".equals(configurationName)) {
            return "systemdiagram_config_download";
    	} else if ("OpenPartnermanagementConfig".equals(configurationName)) {
            return "partnermanagement_config_download";
    	} else {
    		return "";
    	}
    }

    private String getConfigurationXmlFileName(String configurationName) {
    	if ("OpenIbisDeploy".equals(configurationName)) {
    		return IBIS_DEPLOY_XML;
    	} else if ("OpenSystemdiagramConfig".equals(configurationName)) {
            return SYSTEMDIAGRAM_CONFIG_XML;
    	} else if ("OpenPartnermanagementConfig".equals(configurationName)) {
            return PARTNERMANAGEMENT_CONFIG_XML;
    	} else {
    		return "";
    	}
    }
    
    @Override
	protected void destruct() {
		// Cleared before the editor goes away, so isDirty then returns false instead of reading a
		// discarded editor.
		initialContent = null;
		super.destruct();
		
		xmlEditor.destruct();
		xmlEditor = null;
	}
    
    private void saveInternal(Document document) {
    	String fileName = null;
    	if ("OpenIbisDeploy".equals(configurationName)) {
    		fileName = "ibis_deploy_upload";
    	} else if ("OpenSystemdiagramConfig".equals(configurationName)) {
    		fileName = "systemdiagram_config_upload";
    	} else if ("OpenPartnermanagementConfig".equals(configurationName)) {
    		fileName = "partnermanagement_config_upload";
    	}
    	
    	// A name outside the three known ones leaves fileName null, so nothing is uploaded and
    	// saveFailed stays false.
    	if (fileName != null) {
    		InputStream is = null;
    		try {
    		  	I_IBISClientInterface client = IBISClient.getBlockingInstance();
    		  	is = XmlUtil.documentToInputStream(document);
    		  	client.uploadFile(CurrentUser.getName(), fileName, "", is);
    		} catch (VelnonexException e) {
    			Tracer.error("uploadConfig() of "+fileName, e);
    			saveFailed = true;
    			// Reported to the user here; saveFailed tells doOkAction to keep the dialog open.
    			IBISMessage.getInstance().showError(this, e);
    		} finally {
    			// Runs on success and on failure alike, so the stream is released after every
    			// upload attempt.
    			FileUtil.close(is);
    		}
    	}
    }
	
	public static void openDialog(String configurationName, Component parent) {
		// Rejected up front; any other unknown name still opens an editor, but with an empty
		// title.
		if (configurationName == null) {
	         throw new IllegalArgumentException("Parameter 'configurationName' is null");
		}
		
		ConfigurationXmlEditorDialog dialog = new ConfigurationXmlEditorDialog(configurationName, parent);
		dialog.setVisible(true);
	}
	
	/**
	 * Checks if the xml document in the editor if different to the document prior to opening the dialog.
	 *
	 * @return true if the editor contains another xml document than prior to the dialog display, false otherwise.
	 */
	protected boolean isDirty() {
		if (initialContent != null) {
			Document document = xmlEditor.getDocument();
			if (document != null) {
				// Any textual difference in the serialized XML counts as a change, including a
				// change of formatting only.
				return !initialContent.equals(document.asXML());
			}
		}
		
		// Also reached when the editor holds no document, so that case never triggers the close
		// question.
		return false;
	}
	
	@Override
	protected boolean showCloseDialogQuestion() {
		return isDirty();
	}

	@Override
	protected void doOkAction() {
		XsltErrorDisplayCheck.getInstance().setXsltErrorDisplayFlag(true);
		Document document = xmlEditor.getDocument();
		// With no document there is nothing to upload, so the dialog stays open and comes to the
		// front.
		if (document != null) {
			saveFailed = false;
			saveInternal(document);
			if (saveFailed) {
				toFront();
				return;
			}
			// Marks the dialog as confirmed; this is reached only after an upload that raised no
			// error.
			setCanceled(false);
			closeDialog();
		} else {
			toFront();
		}
	}
}
