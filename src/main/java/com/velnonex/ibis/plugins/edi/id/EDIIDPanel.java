/*
 * Builds a dialog page where the user views and edits the last used ID of each EDI message. On
 * construction it downloads the message strings through EDIMessages, parses each into an
 * EDIMessage and fills a list on the left of a split pane, while the right side holds one text
 * field. A change of selection first validates the field and writes its value into the previously
 * selected message, then shows the newly selected message's ID. savePanel does the same write-back
 * and, when a message is selected, hands the whole list to EDIMessages for upload. It also stores
 * the divider position in the workspace.
 */
package com.velnonex.ibis.plugins.edi.id;

import com.velnonex.ibis.configuration.help.I_SupportsHelp;
import com.velnonex.ibis.configuration.ui.GridBagConstraintsFactory;
import com.velnonex.ibis.configuration.ui.ISPopupMenu;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJSplitPane;
import com.velnonex.ibis.configuration.ui.components.IBISJTextField;
import com.velnonex.ibis.configuration.ui.components.IBISJToolBar;
import com.velnonex.ibis.configuration.ui.dialog.AbstractDialog;
import com.velnonex.ibis.configuration.ui.dialog.DialogGroupPanel;
import com.velnonex.ibis.configuration.ui.dialog.DialogPanel;
import com.velnonex.ibis.configuration.ui.factories.ScrollPaneFactory;
import com.velnonex.ibis.configuration.ui.layout.PropertyLayout;
import com.velnonex.ibis.configuration.ui.list.ListDecorator;
import com.velnonex.ibis.configuration.ui.util.ComponentUtils;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.utils.WorkSpace;
import com.velnonex.ibis.configuration.utils.options.ApplicationProfileOptions;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.xml.XmlW3CUtil;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.io.IOException;
import java.util.Vector;

import javax.swing.JLabel;
import javax.swing.JPanel;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class EDIIDPanel extends DialogPanel implements I_SupportsHelp
{
	private static final IBISTracer	Tracer = IBISTracer.getTracer(EDIIDPanel.class);
	
	/**
	 * Shows and edits the ID of currentlySelectedMessage; its text is copied into the message only
	 * after validateEDIId passes.
	 */
	private IBISJTextField lastMessageId;
	private EDIMessageList messagesList;
	private IBISJSplitPane splitPane;
	/**
	 * Message whose ID the field currently shows; null until the first selection, and set back to
	 * null for a moment when a selection change is rejected.
	 */
	private EDIMessage currentlySelectedMessage;
	
	
	public EDIIDPanel() 
	{
		super(new BorderLayout(5,5));
		if(Tracer.isDebugEnabled()) Tracer.debug("EDIIDPanel()"); //$NON-NLS-1$
		// initializePanel must run first because it creates messagesList and splitPane, which
		// readEDIMessageList and restoreSettings use.
		initializePanel();
		prepareComponents();
	}
	
	private void initializePanel(){
		JPanel messageListPanel 	= createMessageListPanel();
		JPanel messageIDPanel 	= createMessageIDPanel();
		
		this.splitPane = IBISComponentFactory.createHorizontalSplitPane(messageListPanel, messageIDPanel).withName("Split");//$NON-NLS-1$
		// Width of the list side until restoreSettings applies the saved position.
		this.splitPane.setDividerLocation(150);
		add(this.splitPane ,BorderLayout.CENTER);
	}
	
	private JPanel createMessageIDPanel(){
		JPanel panel = new JPanel(new PropertyLayout(5,5));
		panel.setBorder(AbstractDialog.INPUT_PANE_BORDER);
		DialogGroupPanel serverSettingsPanel = new DialogGroupPanel("EDI Id", new GridBagLayout());
		
		this.lastMessageId = IBISComponentFactory.createTextField().withName("LastMessageID");
		
		int row = 0;
		
		serverSettingsPanel.add(new JLabel(getLangString("LastMessageID")), GridBagConstraintsFactory.create(0, row, GridBagConstraints.WEST)); //$NON-NLS-1$
		// The label sits in row 0 and the field in row 1, where its weight of 1.0 gives it all
		// extra horizontal space.
		serverSettingsPanel.add(lastMessageId, GridBagConstraintsFactory.create(0, ++row, 1.0,0.0, GridBagConstraints.HORIZONTAL, 10, 5, 5));
		
		panel.add(serverSettingsPanel, "FullRow");
		JPanel detailsPanel = new JPanel(new BorderLayout(5,5));
		detailsPanel.add(ScrollPaneFactory.createStrippedScrollPane(panel) ,BorderLayout.CENTER);
		
		return detailsPanel;
	}
	

	private JPanel createMessageListPanel() {
		JPanel panel = new JPanel(new BorderLayout());
		this.messagesList = new EDIMessageList() {
			// Routes every list selection to the panel so the edited ID is validated before the
			// new selection is taken over.
			public void showDetailsOfSelectedEntry(EDIMessage selectedEntry) {
				ediMessageSelectionChanged(selectedEntry);
			};
			
			protected void appendOtherActionsToContextMenu(ISPopupMenu popupMenu) {
				super.appendOtherActionsToContextMenu(popupMenu);
				popupMenu.addSeparator();
			};
		}; 
		
		ListDecorator decorator = new ListDecorator(messagesList){
			@Override
			public void addActionsToToolBar(IBISJToolBar toolBar) {
				super.addActionsToToolBar(toolBar);
				int idx = toolBar.getComponentCount() - 2;
				
				addToolBarSeparator(toolBar, idx++);
			}
		};
		
		panel.add(decorator,BorderLayout.CENTER);
		return panel;
	}
	
	

	

	
	@Override
	public String getHelpIdentifier() {
		return "EDI Messages";
	}
	
	private void prepareComponents() {
		readEDIMessageList();
		restoreSettings();
	}
	
	/**
	 * Called when the selected EDI message changes; keeps the old selection
	 * if the entered ID is not valid.
	 */
	void ediMessageSelectionChanged(EDIMessage selectedMessage) {
		
		if(this.currentlySelectedMessage != null){
			if(validateEDIId()){
				updateEDIMessageOnClient(this.currentlySelectedMessage);
				this.currentlySelectedMessage = selectedMessage;
				showEDIMessages();

			}
			else{
				// The field holds an invalid ID, so the list is moved back to the message that was
				// being edited.
				int selectedIndex = this.messagesList.getListModel().indexOf(this.currentlySelectedMessage);
				// With this cleared, the next call of this method takes the else branch and
				// accepts its argument without validating again.
				currentlySelectedMessage = null;
				messagesList.setSelectedIndex(selectedIndex);
			}
		}
		else{
			this.currentlySelectedMessage = selectedMessage;
			showEDIMessages();
		}
	}

	private void readEDIMessageList(){
		if(this.messagesList != null && !this.messagesList.getListModel().isEmpty()){
			// Emptying the model before filling it keeps a reload from duplicating entries.
			this.messagesList.getListModel().deleteAllEntries();
		}
		// Clearing the cache forces getEdiMessageList to download the list from the server again.
		EDIMessages.getInstance().clearCache();
		Vector<String> ediMessageList = EDIMessages.getInstance().getEdiMessageList();
		
		// When the download failed or returned nothing, the list stays empty and nothing is
		// selected.
		if(ediMessageList == null || (ediMessageList != null && ediMessageList.isEmpty())) return;
		EDIMessage ediMessage;
		for (String string : ediMessageList) {
			ediMessage = getEDIMessage(string);
			if(ediMessage != null){
				this.messagesList.getListModel().appendEntry(ediMessage);
			}
		}
		this.messagesList.setSelectedIndex(0);
	}
	
	/**
	 * Splits a downloaded string at its first "<": the part before it is a path and the rest is an
	 * XML document. The name is the path, the file separator and the name of the document's first
	 * child node; the ID is the text of the first LastID element. For example
	 * "a/b<Order>...<LastID>17</LastID></Order>" with "/" as separator gives name "a/b/Order" and
	 * ID "17".
	 */
	private EDIMessage getEDIMessage(String ediMessage){
		EDIMessage message;
		Document document;
		String messageName = null;
		String messageID= null;
		try {
			document = XmlW3CUtil.getDocument(ediMessage.substring(ediMessage.indexOf("<")));
			Node rootTag = document.getFirstChild();
			messageName = rootTag.getNodeName();
			NodeList lastID = document.getElementsByTagName("LastID");
			messageID = lastID.item(0).getTextContent();

		} catch (IOException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		}
		message = new EDIMessage(ediMessage.substring(0, ediMessage.indexOf("<")) + System.getProperty("file.separator") + messageName);
		message.setEDIId(messageID);
		return message;
	}
	
	
	private void restoreSettings() {
		// Replaces the starting position of 150 with the one savePanel stored.
		this.splitPane.setDividerLocation(
				WorkSpace.getIntegerProperty(ApplicationProfileOptions.DividerLocation));
	}
	
	/**
	 * While a message is selected and its ID is invalid, this returns false and saves nothing.
	 * Otherwise it writes the field
	 * into the selected message, uploads all entries and stores the divider position.
	 */
	public boolean savePanel() {
		
		if(currentlySelectedMessage != null){
			if(!validateEDIId()) return false;
			
			// The field's value must reach the message before the upload, because
			// storeCurrentlySelectedEdiMessage sends the entries held in the list model.
			updateEDIMessageOnClient(currentlySelectedMessage);
		}
		storeCurrentlySelectedEdiMessage();
		
		// Reached only when validation passed, so a rejected save leaves the stored divider
		// position unchanged.
		WorkSpace.setIntegerProperty(ApplicationProfileOptions.DividerLocation,
				this.splitPane.getDividerLocation());
		
		return true;
	}
	
	
	/**
	 * Checks in order that the field is not empty, holds only digits, fits an int and is not below
	 * the message's stored ID; each failure shows a warning, focuses the field and returns false.
	 * With a stored ID of "40", "39" is rejected while "40" and "41" pass; "99999999999" passes
	 * the digit test but fails the range test. Needs currentlySelectedMessage to be non-null,
	 * which both callers check first.
	 */
	private boolean validateEDIId(){
		if(StringUtil.isNotSet(lastMessageId.getText())){
			IBISMessage.getInstance().showWarning(this, getLangString("EdiIDNotEmpty"));
			if(lastMessageId != null){
				ComponentUtils.requestFocus(lastMessageId);
			}
			return false;
		}
		else if(!lastMessageId.getText().matches("\\d+")){
			IBISMessage.getInstance().showWarning(this,getLangString("OnlyNumberAllowed"));
			ComponentUtils.requestFocus(lastMessageId);
			return false;
		}
		else if(!IsNumberInRange(lastMessageId.getText())){
			IBISMessage.getInstance().showWarning(this, getLangString("IntegerRange"));
			ComponentUtils.requestFocus(lastMessageId);
			return false;
		}
		else if(Integer.parseInt(lastMessageId.getText()) < Integer.parseInt(currentlySelectedMessage.getEDIId())){
			IBISMessage.getInstance().showWarning(this, getLangString("EdiIDUnique"));
			if(lastMessageId != null){
				ComponentUtils.requestFocus(lastMessageId);
			}
			return false;
		}
		return true;
	}
	
	/**
	 * Returns whether the text parses as an int; parseInt throws for values above 2147483647.
	 */
	private boolean IsNumberInRange(String text){
		try {
			Integer.parseInt(text);
		} catch (NumberFormatException e) {
			if(Tracer.isDebugEnabled()) Tracer.debug("Provided number is not in range of integer " + e.getMessage());
			return false;
		}

		return true;
	}
	
	private void updateEDIMessageOnClient(EDIMessage fCurrentlySelectedMessage){
		int index = this.messagesList.getListModel().indexOf(fCurrentlySelectedMessage);
		// The list entry is updated only when the ID actually changed.
		if(!fCurrentlySelectedMessage.getEDIId().equals(this.lastMessageId.getText())){
			fCurrentlySelectedMessage.setEDIId(lastMessageId.getText());
			this.messagesList.getListModel().updateEntry(index, fCurrentlySelectedMessage);
		}

	}
	
	/**
	 * Shows the last ID of the selected EDI message
	 */
	private void showEDIMessages() {
		try {
			// Emptying the field first leaves it blank when no message is selected.
			lastMessageId.setText("");
			
			if(currentlySelectedMessage == null) return;
			lastMessageId.setText(currentlySelectedMessage.getEDIId());
		} 
		finally {
			// Runs on the early return as well, so the layout is refreshed either way.
			invalidate();
			revalidate();
			repaint();
		}
	}

	protected void storeCurrentlySelectedEdiMessage(){
	
		// Without a selected message nothing is uploaded.
		if(currentlySelectedMessage == null){
			return;
		}

		// Clearing the cache makes the next read download the list again instead of reusing the
		// old one.
		EDIMessages.getInstance().clearCache();
		EDIMessages.getInstance().uploadEDIMessages(messagesList);
	}

	@Override
	public String getComponentName() {
		return "EDIMessages";
	}

}
