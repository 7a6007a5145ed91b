/*
 * Wizard page for editing the FTP commands run before and after the data transfer. The model
 * stores each list as one string joined by ";;", and the page shows it in a text area with one
 * command per line. initializePanel builds both areas. prepareElementsForModeEdit and
 * prepareElementsForModeView load them from the model, so they must come after initializePanel,
 * and savePanel writes them back. The page after this one is the file panel.
 */
package com.velnonex.ibis.plugins.ftp.ui.module;

import com.velnonex.ibis.configuration.module.wizard.ModuleEditorWizardBasePanel;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJTextArea;
import com.velnonex.ibis.configuration.ui.dialog.DialogGroupPanel;
import com.velnonex.ibis.configuration.ui.dialog.DialogPanel;
import com.velnonex.ibis.configuration.ui.factories.ScrollPaneFactory;
import com.velnonex.ibis.configuration.ui.wizard.WizardErrors;
import com.velnonex.ibis.plugins.ftp.FTPConnectorClient;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.StringUtil;

import java.util.ArrayList;
import java.util.List;

import javax.swing.text.JTextComponent;

public class FTPConnectorCommandPanel extends ModuleEditorWizardBasePanel {
	
	private static final IBISTracer TRACER = IBISTracer.getTracer(FTPConnectorCommandPanel.class);
	
	/**
	 * The same keys are used for reading in setFields and for writing in savePanel, so the stored
	 * property names depend on them.
	 */
	public static final String PROPERTY_KEY_FTP_PRE_COMMANDS ="FTPPreCommands";
	public static final String PROPERTY_KEY_FTP_POST_COMMANDS ="FTPPostCommands";
	
	public static final int PRE_COMMAND_COLUMNS = 45;
	public static final int POST_COMMANDS_COLUMNS = 45;
	

	private IBISJTextArea txtPreTransactionCommands;
	private IBISJTextArea txtPostTransactionCommands;
    
    @Override
    public String getDescription() {
        return FTPConnectorClient.getLangString("FTPConnectorPrePostCommands");
    }

    @Override
    public String getTitle() {
        return FTPConnectorClient.getLangString("FtpConnectorDialogCommandTitle");
    }

    @Override
    public void initializePanel() {
    	if(TRACER.isDebugEnabled()) {
    		TRACER.debug("initializePanel()");
    	}

    	DialogPanel wizardPanel = new DialogPanel();
    	
        DialogGroupPanel preCommandsPanel = new DialogGroupPanel(FTPConnectorClient.getLangString("FTPConnectorPreDataCommands"));
        // Ten visible rows. The name set here identifies the component, for instance in UI tests.
        txtPreTransactionCommands = IBISComponentFactory.createTextArea(10, PRE_COMMAND_COLUMNS).withName("PreDataCommands");
        preCommandsPanel.addAsRow(ScrollPaneFactory.createScrollPane(txtPreTransactionCommands));
        
        DialogGroupPanel postCommandsPanel = new DialogGroupPanel(FTPConnectorClient.getLangString("FTPConnectorPostDataCommands"));
        txtPostTransactionCommands = IBISComponentFactory.createTextArea(10, POST_COMMANDS_COLUMNS).withName("PostDataCommands");
        postCommandsPanel.addAsRow(ScrollPaneFactory.createScrollPane(txtPostTransactionCommands));
        
        wizardPanel.addAsRow(preCommandsPanel);
        wizardPanel.addAsRow(postCommandsPanel);
                
        addScrollable(wizardPanel);
    }

	@Override
	public void prepareComponents() {
	}

	@Override
	public WizardErrors validatePanel() {
		//No validate actions are necessary
		return null;
	}

	@Override
	public void prepareElementsForModeEdit() {
		setFields();
	}

	@Override
	public void prepareElementsForModeView() {
		setFields();
	}
	
	private void setFields() {
		// A missing property falls back to "", which setCommands turns into an empty text area.
		setCommands(txtPreTransactionCommands, getModel().getProperty(PROPERTY_KEY_FTP_PRE_COMMANDS, ""));
		setCommands(txtPostTransactionCommands, getModel().getProperty(PROPERTY_KEY_FTP_POST_COMMANDS, ""));
	}

	@Override
	public void savePanel() {
		if(TRACER.isDebugEnabled()) { TRACER.debug("savePanel()"); }
		getModel().setProperty(PROPERTY_KEY_FTP_PRE_COMMANDS, getCommands(txtPreTransactionCommands));
		getModel().setProperty(PROPERTY_KEY_FTP_POST_COMMANDS, getCommands(txtPostTransactionCommands));
	}

	@Override
	protected void setNextPanel() {
		// Registers FTPConnectorFilePanel as the page after this one in the wizard sequence.
		getSequenceManager().setNext(getClass().getName(), FTPConnectorFilePanel.class.getName());

	}
	
	private void setCommands(JTextComponent component, String commands) {
		ArrayList<String> parts = new ArrayList<String>();
		
		// A blank stored value is not exploded, so the area gets the join of no parts instead of
		// one empty line.
		if(! commands.trim().isEmpty()) {
			// The stored value "CWD in;;NOOP" becomes two entries, which are shown as "CWD in" and
			// "NOOP" on separate lines.
			List<String> lines = StringUtil.explode(";;", commands.trim());
			for (String line : lines) {
				parts.add(line);
			}
		}
		
		component.setText(StringUtil.implode("\n", parts.toArray()));
	}
	
	private String getCommands(JTextComponent component) {
		ArrayList<String> parts = new ArrayList<String>();
		
		// Only the whole text is trimmed. Blank lines between commands and spaces inside a line
		// are kept and saved as entries.
		String text = component.getText().trim();
		if(! text.isEmpty()) {
			List<String> lines = StringUtil.explode("\n", text);
			for (String line : lines) {
				parts.add(line);
			}
		}
		
		// The reverse of setCommands: the lines "CWD in" and "NOOP" are saved as "CWD in;;NOOP". A
		// line that itself holds ";;" is split into several commands on the next load.
		return StringUtil.implode(";;", parts.toArray());
	}

}
