/*
 * Edits a watch point as XML data plus a variable table, then turns the result into a zip stream.
 * Built for an existing row, it preloads the name as read-only, the data and the filtered
 * variables, and records the length of each as a baseline. isDirty compares the current lengths
 * with that baseline. On save, XML text is normalized through a dom4j Document when it parses and
 * otherwise kept as raw text, then zipped with the variables into a temporary file whose stream is
 * returned.
 */
package com.velnonex.ibis.configuration.repository.content.views.watchpoint.dialogs;

import com.velnonex.ibis.configuration.repository.content.views.dialogs.AbstractRepositoryObjectEditDialog;
import com.velnonex.ibis.configuration.repository.content.views.watchpoint.WatchPointFile;
import com.velnonex.ibis.configuration.repository.content.views.watchpoint.WatchPointOverviewTableRow;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJTextField;
import com.velnonex.ibis.configuration.ui.layout.PropertyLayout;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.FileUtil;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.utils.WorkSpace;
import com.velnonex.ibis.configuration.utils.xmltree.XmlPanel;
import com.velnonex.ibis.configuration.utils.xmltree.XmlPanelWithVariables;
import com.velnonex.ibis.configuration.workflowtool.variable.VariableInstanceTable;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.XmlUtil;
import com.velnonex.ibis.utils.workflow.variable.VariableUtil;
import com.velnonex.ibis.xsltext.Misc;

import java.awt.BorderLayout;
import java.awt.Component;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.dom4j.Document;

public class WatchPointEditDialog extends AbstractRepositoryObjectEditDialog{

	private static final IBISTracer Tracer = IBISTracer.getTracer(WatchPointEditDialog.class);
	private IBISJTextField txtFileName = null;
	private XmlPanel xmlPanel;
	private VariableInstanceTable variablesInstanceTable;
	/**
	 * Null when a new watch point is being created; prepareComponents and the size baselines
	 * depend on this.
	 */
	private WatchPointOverviewTableRow watchPointRepositoryObject = null;
    /**
     * Baseline lengths of the serialized data and of the variables' toString output. Both stay 0
     * for a new watch point, so any entered text or non-empty variable output marks the dialog
     * dirty.
     */
    private int fDSContentSize = 0;
    private int fVSContentSize = 0;

	public WatchPointEditDialog(Component parent){
		super(parent);
		init();
	}

	/**
	 * The row must be set before init, because prepareComponents, called from init, reads it to
	 * fill the fields.
	 */
	public WatchPointEditDialog(Component parent, WatchPointOverviewTableRow watchPointObject){
		super(parent);
		setIconImage(BasePanel.myIBISConfigurationSuite.getIconImage());
		setWatchPointObject(watchPointObject);
		init();
	}

	private void setWatchPointObject(WatchPointOverviewTableRow watchPointObject) {
		watchPointRepositoryObject = watchPointObject;

		// watchPointRepositoryObject can be null when a new watchpoint is created
		if (watchPointRepositoryObject != null) {
		    fDSContentSize = getDataStreamContentSize(watchPointObject.getDataStream());
		    fVSContentSize = getVariableStreamContentSize(watchPointObject.getVariablesContent());
		}
	}

	private int getVariableStreamContentSize(IBISPropertyHandler variableStream) {
	    // use the toString method to get the content length, this is sufficient for checking is content has changed
	    return variableStream.toString().length();
    }

    /**
     * A Document is measured after serialization so it can be compared with the text xmlPanel
     * shows. Any other value is cast to String, which is what isDirty passes in from
     * xmlPanel.getText().
     */
    private int getDataStreamContentSize(Object dataStream) {
        if (dataStream instanceof Document) {
	        return XmlUtil.serialize((Document) dataStream).length();
	    }
	    else {
	        return ((String) dataStream).length();
	    }
    }

    private JPanel createEditSettingsPanel(){
		JPanel panel = new JPanel(new BorderLayout(5,5));

		// The XML panel and the variable table come from one combined component. Both references
		// are kept because getInputStreamList and isDirty read them later.
		XmlPanelWithVariables xmlPanelWithVariables = new XmlPanelWithVariables("", true, 1);
		xmlPanel = xmlPanelWithVariables.getXmlPanel();
		variablesInstanceTable = xmlPanelWithVariables.getVariableInstanceTable();
		// Both the variable values and their definitions are editable.
		variablesInstanceTable.setEditable(true);
		variablesInstanceTable.setAllowEditOfVariableDefinitions(true);

		panel.add(xmlPanelWithVariables, BorderLayout.CENTER);

		return panel;
	}

	private JPanel createFileNamePanel() {
		JPanel panel = new JPanel(new PropertyLayout(5,5));

		JLabel lblFileName = new JLabel(getLangString("WatchPointEditDialog.Label.Name") + ":");
		txtFileName = IBISComponentFactory.createTextField("")
				.withName("FileName");

		panel.add(lblFileName);
		panel.add(txtFileName);

		return panel;
	}

	@Override
	protected JComponent createInputPane() {
		JPanel panel = new JPanel(new BorderLayout(5,5));
		panel.setBorder(INPUT_PANE_BORDER);

		panel.add(createFileNamePanel(), BorderLayout.NORTH);
		panel.add(createEditSettingsPanel(), BorderLayout.CENTER);

		return panel;
	}

	/**
	 * Provides an InputStream to the zipped watchpoint dataStream
	 * @return InputStream of a zip file
	 */
	@Override
	public InputStream getDataInputStream() {
		try {
			// A fresh guid directory under the user tmp directory keeps each generated zip
			// separate.
			String tmp = WorkSpace.getDirectoryUserTmp() + File.separator + Misc.guid();

			File zipFile = new File(tmp, "watchpoint_tmp.zip");

			// The entries come from getInputStreamList in data-then-variables order and are named
			// by WatchPointFile's content list.
			FileUtil.zipFiles(zipFile, getInputStreamList(), WatchPointFile.getWatchPointFileContentList());

			return new FileInputStream(zipFile);
		} catch (FileNotFoundException ex) {
			Tracer.error("getDataInputStream()", ex);
			IBISMessage.getInstance().showError(ex);
		}

		return null;
	}


	@Override
	protected String getDialogDescription() {
		return getLangString("WatchPointEditDialog.Description");
	}

	@Override
	protected String getDialogTitle() {
		return getLangString("WatchPointEditDialog.Title");
	}

	public String getFileName(){
		return txtFileName.getText();
	}

	@Override
	protected JComponent getFirstFocusComponent() {
		return txtFileName;
	}

	/** creates array of inputstreams for data and variables
	 *
	 * @return inputstreams of data and variables
	 */
	public InputStream[] getInputStreamList(){
		InputStream[] in = new InputStream[2];

		String text = xmlPanel.getText();

		// Empty editor text gives an empty data entry instead of a parse attempt.
		if ( StringUtil.isNotSet( text ) ) {
			in[0] = new ByteArrayInputStream( "".getBytes() );
		}
		else {
			try {
				// Well-formed XML is parsed and re-serialized, so it is stored in document form
				// rather than as typed.
				Document doc = XmlUtil.getDocument( new StringReader( text ) );
				in[0] = XmlUtil.documentToInputStream( doc );
			}
			catch ( VelnonexException e ) {
				try {
					in[0] = new ByteArrayInputStream( text.getBytes( "UTF-8" ) );
				}
				catch ( UnsupportedEncodingException ex ) {
					in[0] = new ByteArrayInputStream( text.getBytes() );
				}
			}
		}

		in[1] = variablesInstanceTable.getVariables().getInputStream();

		return in;
	}

	private void init() {
		// The components must exist before prepareComponents fills them, since txtFileName,
		// xmlPanel and variablesInstanceTable are assigned only in the panel builders.
		buildDialog();
		setTitle(getDialogTitle());
		setPersistableDialogBounds(com.velnonex.ibis.configuration.utils.options.WatchPointEditDialog.Bounds);
		prepareComponents();
	}

	@Override
	protected boolean isDirty() {
	    // dialog can be first opened then closed again, therefor checking the dirty state
	    // must return false in this case, or the question is shown if it really should be closed
	    if (fDSContentSize != getDataStreamContentSize(xmlPanel.getText())) {
	        return true;
	    }

	    return fVSContentSize != getVariableStreamContentSize(variablesInstanceTable.getVariables());
	}

	private void prepareComponents() {

		IBISPropertyHandler pHandler = new IBISPropertyHandler();

		if (watchPointRepositoryObject != null) {
			txtFileName.setText(watchPointRepositoryObject.getName());
			txtFileName.setEditable(false); //TODO: add the possibility to change the name in future

			Object data = watchPointRepositoryObject.getDataStream();

			if (data instanceof Document) {
			    xmlPanel.setDocument((Document)data);
			}
			else {
			    xmlPanel.setText((String)data);
			}

			// The table is initialized from copy() of the filtered variable values rather than
			// from the row's handler itself.
			pHandler = VariableUtil.getFilteredVariableValues(watchPointRepositoryObject.getVariablesContent()).copy();
		}

		// For a new watch point the table starts from an empty property handler.
		variablesInstanceTable.initialize( pHandler );
	}

	@Override
	protected boolean validateEditDialog() {
		// A blank name blocks closing, shows the error and puts focus back on the name field.
		if(StringUtil.isNotSet(getFileName())) {
			IBISMessage.getInstance().showError(this, getLangString("WatchPointEditDialog.Error.FileNameNotSet"));
			txtFileName.requestFocus();
			return false;
		}

		return true;
	}

	@Override
	public String getRepositoryObjectName() {
		return "";
	}

	@Override
	public String getNewRepositoryObjectParentPath() {
		return null;
	}

	@Override
	public String getComponentName() {
		return "WatchPointEdit";
	}
}
