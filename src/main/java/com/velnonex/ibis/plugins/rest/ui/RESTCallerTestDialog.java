/*
 * Builds a Swing dialog for sending one test REST request and inspecting the reply. The left side
 * holds the request editor: headers and content type from RequestPropertiesPanel, plus a payload
 * typed into an XML editor or read from a file. The right side holds the response viewer.
 * createInputPane stores the two panels in fields that the Send listener and runTest share. A
 * click saves the editor, opens the payload stream and runs runTest on an IBISWorkerThread under a
 * WorkerDialog. runTest calls RESTConnectorHelper.getTestResults and leaves its result in a
 * one-element list, which ResponseDataPanel renders as an XML tree, plain text or a binary
 * download, depending on the response Content-Type.
 */
package com.velnonex.ibis.plugins.rest.ui;

import com.velnonex.ibis.configuration.ui.FileField;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJButton;
import com.velnonex.ibis.configuration.ui.components.IBISJCheckBox;
import com.velnonex.ibis.configuration.ui.components.IBISJPanel;
import com.velnonex.ibis.configuration.ui.components.IBISJRadioButton;
import com.velnonex.ibis.configuration.ui.components.IBISJTextField;
import com.velnonex.ibis.configuration.ui.dialog.AbstractDialog;
import com.velnonex.ibis.configuration.ui.dialog.DialogButtonsPanel;
import com.velnonex.ibis.configuration.ui.dialog.DialogGroupPanel;
import com.velnonex.ibis.configuration.ui.dialog.DialogPanel;
import com.velnonex.ibis.configuration.ui.dialog.WorkerDialog;
import com.velnonex.ibis.configuration.ui.dialog.cells.DlgCellFixed;
import com.velnonex.ibis.configuration.ui.dialog.cells.DlgCellSpacer;
import com.velnonex.ibis.configuration.ui.factories.ScrollPaneFactory;
import com.velnonex.ibis.configuration.ui.filechooser.IBISFileChooser;
import com.velnonex.ibis.configuration.ui.layout.PropertyLayout;
import com.velnonex.ibis.configuration.ui.panels.CardLayoutPanel;
import com.velnonex.ibis.configuration.ui.table.TableDecorator;
import com.velnonex.ibis.configuration.ui.util.ComponentUtils;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.GradientPanel;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.utils.IBISWorkerThread;
import com.velnonex.ibis.configuration.utils.WorkSpace;
import com.velnonex.ibis.configuration.utils.options.RESTCallerTestDialogOptions;
import com.velnonex.ibis.configuration.utils.options.XMLEditorDialogOptions;
import com.velnonex.ibis.configuration.utils.xmltree.MimeTypes;
import com.velnonex.ibis.configuration.utils.xmltree.XmlPanel;
import com.velnonex.ibis.configuration.utils.xmltree.XmlPanelUtil;
import com.velnonex.ibis.plugins.rest.RESTConnectorClient;
import com.velnonex.ibis.plugins.rest.RESTConnectorHelper;
import com.velnonex.ibis.plugins.rest.caller.TestResultWrapper;
import com.velnonex.ibis.plugins.utils.IBISPluginStreamUtils;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.XmlUtil;
import com.velnonex.ibis.utils.property.type.BooleanProperty;
import com.velnonex.ibis.utils.property.type.FileSizeProperty;
import com.velnonex.ibis.utils.property.type.IBISProperty;
import com.velnonex.ibis.utils.property.type.InternalDocumentProperty;
import com.velnonex.ibis.utils.property.type.MapProperty;
import com.velnonex.ibis.utils.property.type.XMLDocumentProperty;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import javax.mail.internet.ContentDisposition;
import javax.mail.internet.ParseException;
import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JSplitPane;
import javax.swing.UIManager;
import javax.swing.border.Border;

import org.apache.commons.io.IOUtils;
import org.dom4j.Document;
import org.dom4j.Element;
import org.restlet.data.MediaType;
import org.restlet.engine.header.ContentType;

/**
 * Runs in one of two modes. With enableSaveChanges the OK button is shown and validateDialog
 * writes the edits back into the passed property handler; without it, only a Close button is shown
 * and nothing is saved on close.
 */
public class RESTCallerTestDialog extends AbstractDialog {
	private static final long serialVersionUID = 1L;


	private static final IBISTracer Tracer = IBISTracer.getTracer(RESTCallerTestDialog.class);


	/**
	 * Shared empty padding for the request panel, the response panel and the Send button row, so
	 * their insets line up.
	 */
	public static final Border INNER_PANEL_BORDER = BorderFactory.createEmptyBorder(5, 10, 5, 10);


	/**
	 * Module configuration handed both to the request editor, as its initial data, and to
	 * RESTConnectorHelper.getTestResults on every send; the same instance is used throughout,
	 * never replaced.
	 */
	private final IBISPropertyHandler moduleProperties;

	private final boolean enableSaveChanges;

	/**
	 * True only for the parameterless constructor; passed to RequestParamsPanelImpl as
	 * initDefaults so an empty handler is filled with default request settings.
	 */
	private final boolean initWithDefaultRequestProperties;


	private IBISJButton sendRequestButton;

	private RequestParamsPanel requestParamsPanel;

	private ResponseDataPanel responseDataPanel;


	/**
	 * One listener instance serves every click, so its in-progress flag can reject a second send
	 * while the first is still running.
	 */
	private RestCallerTestActionListener requestListener = new RestCallerTestActionListener();


	/**
	 * New empty dialog.
	 * 
	 * @param parent
	 */
	public RESTCallerTestDialog(Component parent) {
		super(parent);

		moduleProperties = new IBISPropertyHandler();
		enableSaveChanges = false;
		initWithDefaultRequestProperties = true;

		// The final fields are assigned above, before buildDialog, so any code it runs, such as
		// createRequestParamsPanel, sees their values.
		buildDialog();
	}
	/**
	 * Creates dialog with specified moduleProperties.
	 * 
	 * @param parent
	 * @param moduleProperties
	 * @param enableSaveChanges
	 */
	public RESTCallerTestDialog(Component parent, IBISPropertyHandler moduleProperties, boolean enableSaveChanges) {
		super(parent);

		this.moduleProperties = moduleProperties;
		this.enableSaveChanges = enableSaveChanges;
		initWithDefaultRequestProperties = false;

		buildDialog();
	}


	/**
	 * Creates new non-modal dialog with last used moduleProperties if available.
	 * 
	 * @param parent
	 */
	public static void openNonModalDialog(Component parent) {
		// Reads the last saved request settings from the workspace, so the dialog reopens with the
		// previous request.
		MapProperty userMapProperties = (MapProperty) WorkSpace.getProperty(RESTCallerTestDialogOptions.Properties);
		IBISPropertyHandler userIBISProperties = new IBISPropertyHandler();
		userIBISProperties.setProperties(userMapProperties);

		// The anonymous subclass adds persistence on close: after the normal close it flushes the
		// editor and stores the resulting map back under the same workspace key that was read
		// above.
		RESTCallerTestDialog dialog = new RESTCallerTestDialog(parent, userIBISProperties, false) {
			@Override
			protected void closeDialog() {
				super.closeDialog();
				IBISPropertyHandler updatedProperties = saveAndReturnProperties();
				WorkSpace.setProperty(RESTCallerTestDialogOptions.Properties, updatedProperties.toMapProperty().getMapValue());
			};
		};
		// Modeless, with no exclusion, so the dialog can stay open while the user works in the
		// main window.
		dialog.setModalityType(ModalityType.MODELESS);
		dialog.setModalExclusionType(ModalExclusionType.NO_EXCLUDE);
		dialog.pack();
		// The fixed size set after pack replaces the packed size; pack still lays out the
		// components first.
		dialog.setSize(1600, 900);
		dialog.setLocationRelativeToOwner();
		dialog.setVisible(true);
	}


	/**
	 * Calls saveData first so the returned handler holds what is currently in the editor fields,
	 * not the values loaded at construction.
	 */
	protected IBISPropertyHandler saveAndReturnProperties() {
		requestParamsPanel.saveData();
		return requestParamsPanel.getProperties();
	}


	@Override
	protected JComponent createInputPane() {
		JPanel mainPanel = new JPanel(new BorderLayout());
		mainPanel.setBorder(INPUT_PANE_BORDER);

		JPanel leftPanel = new JPanel(new BorderLayout());
		leftPanel.setBorder(createLeftRightPanelBorder());

		// A hook that subclasses may override. Whatever it returns is cast to JPanel below, so an
		// implementation that is not a JPanel fails here with a ClassCastException.
		requestParamsPanel = createRequestParamsPanel();
		((JPanel) requestParamsPanel).setBorder(INNER_PANEL_BORDER);

		// The anonymous subclass gives each title a component name built from the dialog's own
		// name, for example "<dialogName>.RequestTitle".
		leftPanel.add(new TitlePanel("RESTCallerTestDialog.Request") {
			@Override
			public String getComponentName() {
				return RESTCallerTestDialog.this.getName() + ".RequestTitle";
			}
		}, BorderLayout.NORTH);
		leftPanel.add((JPanel)requestParamsPanel, BorderLayout.CENTER);
		leftPanel.add(buildSendRequestPanel(), BorderLayout.SOUTH);

		JScrollPane scrollPane = ScrollPaneFactory.createScrollPane((JPanel)requestParamsPanel);
		scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
		// With no constraint, BorderLayout places the scroll pane in CENTER, the slot the request
		// panel was first added to, so the scroll pane takes over that slot.
		leftPanel.add(scrollPane);

		JPanel rightPanel = new JPanel(new BorderLayout());

		responseDataPanel = new ResponseDataPanel();
		responseDataPanel.setBorder(INNER_PANEL_BORDER);

		rightPanel.setBorder(createLeftRightPanelBorder());
		rightPanel.add(new TitlePanel("RESTCallerTestDialog.Response") {
			@Override
			public String getComponentName() {
				return RESTCallerTestDialog.this.getName() + ".ResponseTitle";
			}
		}, BorderLayout.NORTH);
		rightPanel.add(responseDataPanel, BorderLayout.CENTER);

		JSplitPane mainSplitPane = (JSplitPane)IBISComponentFactory.createHorizontalSplitPane(leftPanel, rightPanel).withName("Main");
		mainSplitPane.setBorder(BorderFactory.createEmptyBorder());
		// The proportional location is computed from the split pane's current size, giving each
		// side half of the width available at that moment.
		mainSplitPane.setDividerLocation(0.5d);

		mainPanel.add(mainSplitPane, BorderLayout.CENTER);

		return mainPanel;
	}
	protected RequestParamsPanel createRequestParamsPanel() {
		return new RequestParamsPanelImpl(moduleProperties, initWithDefaultRequestProperties);
	}
	/**
	 * Two one-pixel lines in the look-and-feel separator colours, drawn outside then inside, give
	 * the left and right panes a framed look.
	 */
	private Border createLeftRightPanelBorder() {
		Border outsideBorder = BorderFactory.createLineBorder(UIManager.getColor("Separator.foreground"));
		Border insideBorder = BorderFactory.createLineBorder(UIManager.getColor("Separator.background"));
		return BorderFactory.createCompoundBorder(outsideBorder, insideBorder);
	}


	private static abstract class TitlePanel extends GradientPanel {

		private static final long serialVersionUID = 1L;


		/**
		 * Renders a bold single-line heading whose text is looked up from the given language key.
		 */
		public TitlePanel(String langKey) {
			setLayout(new BorderLayout());
			setBorder(BorderFactory.createEmptyBorder(2, 5, 2, 5));

			JLabel titleComponent = new JLabel();
			titleComponent.setFont(getFont().deriveFont(Font.BOLD));
			titleComponent.setText(RESTConnectorClient.getLangString(langKey));

			add(titleComponent, BorderLayout.CENTER);
		}
	}


	/**
	 * A separator row above and, below it, the Send button pushed to the right edge through
	 * BorderLayout.EAST.
	 */
	private JPanel buildSendRequestPanel() {
		JPanel panel = new JPanel(new BorderLayout());
		panel.add(new JSeparator(), BorderLayout.NORTH);


		JPanel buttonPanel = new JPanel(new BorderLayout());
		buttonPanel.setBorder(INNER_PANEL_BORDER);
		sendRequestButton = IBISComponentFactory.createButton(RESTConnectorClient.getLangString("RESTCallerTestDialog.Button.SendRequest")).withName("SendRequest");
		sendRequestButton.addActionListener(requestListener);
		buttonPanel.add(sendRequestButton, BorderLayout.EAST);

		panel.add(buttonPanel, BorderLayout.CENTER);

		return panel;
	}


	/**
	 * Handles the Send button on the event thread. It blocks while the worker runs, then moves the
	 * result into the response panel.
	 */
	private class RestCallerTestActionListener implements ActionListener{

		private boolean currentRequestInProgress = false;

		@Override
		public void actionPerformed(ActionEvent e) {

			//if button is disabled, ignore action event
			if (! okButton.isEnabled()) {
				return;
			}
			
			//refuse doubled request
			if (currentRequestInProgress == true){
				return;
			}

			List<TestResultWrapper> testResults = new ArrayList<TestResultWrapper>();
			// Wipes the previous reply before anything else, so an early return on a payload error
			// does not leave stale data on screen.
			responseDataPanel.clearData();

			currentRequestInProgress = true;
			try{
				// The edits must be saved before getRequestData, which reads the saved properties
				// and the current payload controls.
				requestParamsPanel.saveData();
				InputStream requestData;
				try {
					// May be null when payload sending is hidden or file mode has no file chosen;
					// runTest passes that null straight to the helper. A missing file raises
					// FileNotFoundException, an IOException, and is reported here.
					requestData = requestParamsPanel.getRequestData();
				} catch (IOException ex) {
					Tracer.error("Error parsing request data", ex);
					responseDataPanel.clearData();
					IBISMessage.getInstance().showError(ex);
					return;
				}

				// The anonymous thread captures requestData and testResults, which is allowed
				// because both are assigned only once. The list is the only channel through which
				// the worker hands back its result.
				IBISWorkerThread searchThread = new IBISWorkerThread() {
					@Override
					public void run() {
						runTest(requestData, testResults);
					}
				};

				WorkerDialog progressDialog = new WorkerDialog(RESTCallerTestDialog.this, searchThread);
				progressDialog.setWorkerName(getLangString("ProcessInProgessText"));
				progressDialog.setWorkerInfo(null);
				progressDialog.setCancelable(true);
				progressDialog.setDisplayError(true);

				// The lines after this read testResults, so they rely on show returning only after
				// the worker has finished or the user has cancelled.
				progressDialog.show(getInputPane());

				// On cancel the worker is interrupted and the list is emptied, so a result that
				// arrives late is not displayed; runTest also checks the interrupt flag before
				// adding anything.
				if (progressDialog.isCancelButtonPressed()) {
					searchThread.interrupt();
					testResults.clear();
				}

				// A list holding a null result is still non-empty. updateData then returns at
				// once, which keeps the error text that runTest wrote.
				if (! testResults.isEmpty()) {
					responseDataPanel.updateData(testResults);
				} else {
					responseDataPanel.clearData();
				}
				currentRequestInProgress = false;
			}
			catch(Exception ex)	{
				Tracer.debugf(" Error when performing request");
			}
			finally {
				currentRequestInProgress = false;
			}
		}
	}

	

	/**
	 * Contract between the dialog and its request editor. Call saveData before getProperties or
	 * getRequestData so both reflect the current edits; getRequestData may return null when there
	 * is no payload to send.
	 */
	public interface RequestParamsPanel {
		
		public void saveData();

		public IBISPropertyHandler getProperties();

		public InputStream getRequestData() throws IOException;
	}


	/**
	 * Runs on the worker thread. On success testResult holds the helper's result; on a
	 * VelnonexException it stays null, and the status and body fields receive the error text
	 * instead.
	 */
	private void runTest(InputStream requestData, List<TestResultWrapper> testResults) {
		TestResultWrapper testResult = null;
		try {
			testResult = RESTConnectorHelper.getTestResults(requestData, getModuleProperties());
		}
		catch (VelnonexException e) {
			String conRef = "Connection refused";
			Tracer.error("runTest error", e);

			// A message containing "Connection refused" shows exactly that phrase as the status.
			// Any other failure shows a fixed 500 status, with the full message placed in the body
			// viewer.
			if (e.getMessage().contains(conRef)) {
				responseDataPanel.statusField.setText(conRef);

			} else {    //show other error message
				responseDataPanel.statusField.setText("500  500");
			}
			responseDataPanel.dataXmlPanel.setText(e.getMessage());
		}
		//return only if not cancelled
		if (! Thread.currentThread().isInterrupted() ) {
			testResults.clear();
			testResults.add(testResult);
		}
	}



	@Override
	protected String getDialogTitle() {
		return RESTConnectorClient.getLangString("RESTCallerTestDialog.Title");
	}
	/**
	 * No description line is shown under the dialog title.
	 */
	@Override
	protected String getDialogDescription() {
		return null;
	}
	@Override
	protected JComponent getFirstFocusComponent() {
		return sendRequestButton;
	}

	/**
	 * Always returns true, so closing is never blocked; edits are written back only in save mode.
	 */
	@Override
	protected boolean validateDialog() {
		if (enableSaveChanges) {
			requestParamsPanel.saveData();
		}
		return true;
	}


	/**
	 * The OK button always carries the SaveChanges label; in non-save mode createButtonPane leaves
	 * that button out.
	 */
	@Override
	protected String getOkButtonLabelKey() {
		//allow saving changes in configuration ui and text editor
		//if not enableSaveChanges => close
		return "SaveChanges";
	}

	@Override
	protected String getOkButtonLabelMnemonicKey() {
		return null;
	}


	@Override
	protected String getCancelButtonLabelKey() {
		return "Close";
	}

	@Override
	protected String getCancelButtonLabelMnemonicKey() {
		return null;
	}


	/**
	 * Builds the default button row first, then in non-save mode discards it for a row holding
	 * only the cancel button, whose label is "Close".
	 */
	@Override
	protected JComponent createButtonPane() {
		JComponent buttonPane =  super.createButtonPane();

		if (enableSaveChanges) {
			return buttonPane;
		}
		return new DialogButtonsPanel(cancelButton);
	}


	public IBISPropertyHandler getModuleProperties() {
		return moduleProperties;
	}


	/**
	 * Request editor used by this dialog. It reuses RequestPropertiesPanel for the headers and
	 * content type, and adds a choice between an inline XML payload and a payload read from a
	 * file.
	 */
	private static class RequestParamsPanelImpl extends RequestPropertiesPanel implements RequestParamsPanel{
		private static final long serialVersionUID = 1L;

		private JPanel requestDataFromFilePanel;
		private XmlPanel requestDataXmlPanel;
		private FileField requestDataFromFileField;

		private IBISJRadioButton dataFromFileRB;
		private IBISJRadioButton dataFromXMLPanelRB;

		public RequestParamsPanelImpl(IBISPropertyHandler moduleProperties, boolean initDefaults) {
			super();

			// Enables the key field only for multipart types. "multipart/form-data; boundary=x"
			// contains the marker and enables it, while "application/json" or an empty selection
			// disables it.
			contentTypeHeaderPanel.mediaTypeCB.addItemListener(e -> { //onMediaTypeChanged
				String selectedValue = contentTypeHeaderPanel.mediaTypeCB.getSelectedItem();
				enableDisableFields(StringUtil.isSet(selectedValue) && selectedValue.contains("multipart/form-data"));
			});

			// Removes the input-stream and file-URL options from the content-type panel, so the
			// payload source is chosen only through this panel's radio buttons.
			contentTypeHeaderPanel.remove(contentTypeHeaderPanel.getUseInputStreamRB());
			contentTypeHeaderPanel.remove(contentTypeHeaderPanel.getUseFileUrlRB());
			contentTypeHeaderPanel.remove(contentTypeHeaderPanel.getFileURL());
			contentTypeHeaderPanel.remove(contentTypeHeaderPanel.getFileName());

			// Runs after the listener is attached, so a media type selected while loading also
			// sets whether the key field is enabled.
			setData(moduleProperties, initDefaults);
		}

		private void enableDisableFields(boolean flag) {
			contentTypeHeaderPanel.keyLabel.setEnabled(flag);
			contentTypeHeaderPanel.key.setEnabled(flag);
		}

		@Override
		protected IBISJPanel buildRequestDataPanel(ContentTypeHeaderPanel contentTypeHeaderPanelToUse, IBISJCheckBox ckbSendPayload) {

			DialogGroupPanel mainPanel = new DialogGroupPanel(RESTConnectorClient.getLangString("RESTConnector.CallerWizardPanel.RequestData"), new BorderLayout());

			// Turning "send payload" off disables both source choices and both inputs together;
			// turning it on enables all four again.
			ckbSendPayload.addItemListener(event -> {

				if(ckbSendPayload.isSelected()) {
					dataFromXMLPanelRB.setEnabled(true);
					dataFromFileRB.setEnabled(true);
					requestDataXmlPanel.setEnabled(true);
					requestDataFromFileField.setEnabled(true);
				}
				else {
					dataFromXMLPanelRB.setEnabled(false);
					dataFromFileRB.setEnabled(false);
					requestDataXmlPanel.setEnabled(false);
					requestDataFromFileField.setEnabled(false);
				}

			});

			DialogPanel topPanel = new DialogPanel();
			topPanel.addAsRow(ckbSendPayload);
			topPanel.addAsRow(contentTypeHeaderPanelToUse);

			dataFromXMLPanelRB = IBISComponentFactory.createRadioButton(RESTConnectorClient.getLangString("RESTCallerTestDialog.Field.RequestData.UseXMLPanel")).withName("LoadDataFromFile");
			// XML input is the default source, which is why the file panel is created hidden
			// further down.
			dataFromXMLPanelRB.setSelected(true);

			dataFromFileRB = IBISComponentFactory.createRadioButton(RESTConnectorClient.getLangString("RESTCallerTestDialog.Field.RequestData.UseFileSelection")).withName("LoadDataFromFile");
			ItemListener rbListener = new ItemListener() {
				@Override
				public void itemStateChanged(ItemEvent e) {
					showMatchingDataPanel();
				}
			};
			dataFromXMLPanelRB.addItemListener(rbListener);
			dataFromFileRB.addItemListener(rbListener);
			// Grouping makes the two sources mutually exclusive. One switch fires the listener for
			// both buttons, and showMatchingDataPanel gives the same result each time.
			ComponentUtils.group(dataFromXMLPanelRB, dataFromFileRB);

			JLabel dataLabel = new JLabel(RESTConnectorClient.getLangString("RESTCallerTestDialog.Field.RequestData"));
			topPanel.addAsRow(dataLabel, new DlgCellFixed(dataFromXMLPanelRB), new DlgCellFixed(dataFromFileRB), new DlgCellSpacer());



			requestDataXmlPanel = new XmlPanel("");
			XmlPanelUtil.addRepositoryLoader(requestDataXmlPanel);
			XmlPanelUtil.addClipboardLoader(requestDataXmlPanel);
			requestDataXmlPanel.setVisible(true);
			requestDataXmlPanel.setEditable(true);
			// A preferred width of zero leaves the width to BorderLayout; only the height of 87
			// pixels is requested.
			requestDataXmlPanel.setPreferredSize(new Dimension(0, 87));

			requestDataFromFilePanel = new JPanel(new BorderLayout());
			requestDataFromFileField = new FileField();
			requestDataFromFilePanel.add(requestDataFromFileField, BorderLayout.NORTH);
			requestDataFromFilePanel.setVisible(false);

			JPanel requestDataContainerPanel = new JPanel(new BorderLayout());
			requestDataContainerPanel.add(requestDataFromFilePanel, BorderLayout.NORTH);
			requestDataContainerPanel.add(requestDataXmlPanel, BorderLayout.CENTER);

			mainPanel.add(topPanel, BorderLayout.NORTH);
			mainPanel.add(requestDataContainerPanel, BorderLayout.CENTER);

			return mainPanel;
		}
		/**
		 * Shows exactly one input: the file field when file mode is selected, the XML editor
		 * otherwise.
		 */
		protected void showMatchingDataPanel() {

			requestDataFromFilePanel.setVisible(! dataFromXMLPanelRB.isSelected());
			requestDataXmlPanel.setVisible(dataFromXMLPanelRB.isSelected());
		}

		@Override
		public InputStream getRequestData() throws IOException {

			IBISPropertyHandler ibisPropertyHandler = getProperties();
			if(!requestDataGroupPanel.isVisible())
				return null;
			ibisPropertyHandler.setProperty(new BooleanProperty("UseFileUrl", dataFromFileRB.isSelected()));

			ibisPropertyHandler.setProperty("UseFileUrl", contentTypeHeaderPanel.useFileUrlRB.isSelected());
			if (dataFromXMLPanelRB.isSelected()) {
				// The editor text is encoded with the charset chosen in the content-type panel,
				// for example UTF-8, or with the JVM default charset when none is chosen.
				String selectedCharset = contentTypeHeaderPanel.getSelectedCharset();
				if(StringUtil.isSet(selectedCharset))
					return IOUtils.toInputStream(requestDataXmlPanel.getText(), selectedCharset);
				else
					return IOUtils.toInputStream(requestDataXmlPanel.getText(), Charset.defaultCharset());
			}
			else if(StringUtil.isSet(requestDataFromFileField.getFile())) {
				// The trimmed path from the file field is stored as FileUrl before the file is
				// opened.
				ibisPropertyHandler.setProperty("FileUrl", requestDataFromFileField.getTextField().getText().trim());
				return new FileInputStream(new File(requestDataFromFileField.getFile()));
			}
			
			// Reached in file mode when no file has been chosen, so the request is sent without a
			// body.
			return null;
		}
	}


	/**
	 * Read-only response viewer: a status line, a header table and a card panel. One card holds an
	 * XML or text view, the other a binary summary with a save button.
	 */
	private static class ResponseDataPanel extends JPanel {

		private static final long serialVersionUID = 1L;

		private static final String CARD_XMLPANEL = "CardXMLPanel";
		private static final String CARD_BINARYDATAPANEL = "CardBinaryDataPanel";


		private IBISJTextField statusField;

		private IBISJTextField contentTypeField;

		private IBISJTextField contentDispositionField;

		private HTTPHeadersTable headersTable;
		private CardLayoutPanel dataPanel;
		private XmlPanel dataXmlPanel;
		/**
		 * Holds the binary payload between showDataAsBinary and the next clear, so the Save button
		 * can write it later.
		 */
		private SaveDataButtonAction saveDataButtonAction;


		private JLabel contentDispositionFieldLabel;


		public ResponseDataPanel() {
			super(new BorderLayout());
			initPanel();
		}

		private void initPanel() {
			//responseStatusPanel
			JPanel topPanel = new JPanel(new PropertyLayout());

			statusField = IBISComponentFactory.createTextField().withName("Status");
			statusField.setEditable(false);

			// The header table and its decorator are disabled, so the headers can be viewed but
			// not edited.
			headersTable = new HTTPHeadersTable(true);
			TableDecorator responseHeadersTableDecorator = new TableDecorator(headersTable, 5);
			responseHeadersTableDecorator.setEnabled(false);
			headersTable.setEnabled(false);

			dataPanel = new CardLayoutPanel();

			dataPanel.setBorder(BorderFactory.createEmptyBorder(2, 0, 0, 0));

			dataXmlPanel = new XmlPanel("");
			dataXmlPanel.setEditable(false);
			dataXmlPanel.setEnabled(false);
			dataXmlPanel.setOpenItemEnable(false);
			dataXmlPanel.setEditableItemEnable(false);
			dataPanel.addCard(dataXmlPanel, CARD_XMLPANEL);

			JPanel responseBinaryDataPanel = new JPanel(new PropertyLayout());
			responseBinaryDataPanel.setBorder(BorderFactory.createEmptyBorder(0, 10, 0, 10));

			contentTypeField = IBISComponentFactory.createTextField().withName("ContentType");
			contentTypeField.setEditable(false);

			contentDispositionField = IBISComponentFactory.createTextField().withName("ContentDisposition");
			contentDispositionField.setEditable(false);
			// The Content-Disposition field and its label start hidden; showDataAsBinary shows
			// them only when the reply names an attachment file.
			contentDispositionField.setVisible(false);

			contentDispositionFieldLabel = new JLabel(RESTConnectorClient.getLangString("RESTCallerTestDialog.Field.ContentDisposition"));
			contentDispositionFieldLabel.setVisible(false);

			saveDataButtonAction = new SaveDataButtonAction();
			IBISJButton saveDataButton = IBISComponentFactory.createButton(saveDataButtonAction).withName("SaveData");
			JPanel saveDataButtonPanel = new JPanel(new BorderLayout());
			saveDataButtonPanel.add(saveDataButton, BorderLayout.WEST);

			responseBinaryDataPanel.add(new JLabel(RESTConnectorClient.getLangString("RESTCallerTestDialog.Field.Content-Type")));
			responseBinaryDataPanel.add(contentTypeField);
			responseBinaryDataPanel.add(saveDataButtonPanel, "FullRow");

			dataPanel.addCard(responseBinaryDataPanel, CARD_BINARYDATAPANEL);

			topPanel.add(new JLabel(RESTConnectorClient.getLangString("RESTCallerTestDialog.Field.ResponseStatus")));
			topPanel.add(statusField);

			topPanel.add(new JLabel(RESTConnectorClient.getLangString("RESTCallerTestDialog.Field.ResponseHeaders")), "FullRow");
			topPanel.add(responseHeadersTableDecorator, "FullRow");
			topPanel.add(new JLabel(RESTConnectorClient.getLangString("RESTCallerTestDialog.Field.ResponseData")), "FullRow");

			add(topPanel, BorderLayout.NORTH);
			add(dataPanel, BorderLayout.CENTER);
		}

		/**
		 * Reads only element 0 of the list. A null entry marks a failed call, and returning early
		 * keeps the error text runTest wrote. Otherwise it fills the status and headers, then
		 * picks a view from the Content-Type.
		 */
		public void updateData(List<TestResultWrapper> testResults) {
			TestResultWrapper testResult = testResults.get(0);
			if (testResult == null)
				return;
			saveDataButtonAction.clearData();

			IBISPropertyHandler variableData =  testResult.getWorkflowSystemProperties();
			String statusCode = variableData.getProperty("restConnector.responseStatusCode");
			String statusDescription = variableData.getProperty("restConnector.responseStatusDescription");

			statusField.setText(statusCode +" "+statusDescription);

			IBISPropertyHandler responseHeadersProperties = new IBISPropertyHandler();

			IBISProperty responseHeadersXMLProperty = variableData.get("restConnector.responseHeaders");
			if (responseHeadersXMLProperty instanceof XMLDocumentProperty) {
				Document responseHeadersDocument = ((XMLDocumentProperty)responseHeadersXMLProperty).documentValue();
				@SuppressWarnings("unchecked")
				List<Element> headerElements = responseHeadersDocument.getRootElement().elements();
				for (Element headerElement : headerElements) {
					String headerName = headerElement.attributeValue("name");
					// A header element without a name attribute falls back to its element name.
					// Names are lowercased, so "Content-Type" is stored and later looked up as
					// "content-type".
					if (StringUtil.isNotSet(headerName)) {
						headerName = headerElement.getName();
					}

					responseHeadersProperties.setProperty(headerName.toLowerCase(), headerElement.getText());
				}
			}

			headersTable.setData(responseHeadersProperties, "");

			if (testResult.getResultData() != null) {
			
				// A missing Content-Length counts as 0, and a missing Content-Type becomes
				// application/octet-stream, which leads to the binary view.
				long contentLength = responseHeadersProperties.getLongProperty("Content-Length".toLowerCase(), 0L);
				String contentTypeHeaderContent = responseHeadersProperties.getProperty("Content-Type".toLowerCase(), MediaType.APPLICATION_OCTET_STREAM.getName());
				ContentType contentType = new ContentType(contentTypeHeaderContent);
				MediaType contentMediaType = contentType.getMediaType();

				// XML types are checked before text types, so text/xml reaches this branch even
				// though TEXT_ALL would also match it.
				if (isXmlMediaType(contentMediaType)) {
					// Large XML is shown as text instead of a tree: with Content-Length 2000000
					// and an XML editor limit of 1000000, the text view is used. A missing length
					// of 0 always gets the tree.
					if (contentLength > ((FileSizeProperty) WorkSpace.getProperty(XMLEditorDialogOptions.MaxFileSize)).longValue()) {
						showDataAsText(testResult.getResultData().getInputStream(), contentType);
					} else {
						showDataAsXML(testResult.getResultData().getInputStream());
					}
				} else if (isTextMediaType(contentMediaType)) {
					showDataAsText(testResult.getResultData().getInputStream(), contentType);
				} else {
					// Anything neither XML nor text, for example image/png, goes to the binary
					// card; the Content-Disposition value supplies the suggested file name.
					String contentDispositionHeaderContent = responseHeadersProperties.getProperty("Content-Disposition".toLowerCase());
					showDataAsBinary(testResult.getResultData(), contentType, contentDispositionHeaderContent);
				}
			} else {
				//clear old data (if they exist)
				dataXmlPanel.clear();
				dataXmlPanel.setEnabled(false);
			}
		}
		/**
		 * Matches text/xml and the application XML family through Restlet's isCompatible checks.
		 */
		private boolean isXmlMediaType(MediaType contentMediaType) {
			return contentMediaType.isCompatible(MediaType.TEXT_XML) || contentMediaType.isCompatible(MediaType.APPLICATION_ALL_XML);
		}
		private boolean isTextMediaType(MediaType contentMediaType) {
			return contentMediaType.isCompatible(MediaType.TEXT_ALL)
					|| contentMediaType.isCompatible(MediaType.APPLICATION_ALL_JSON)
					|| contentMediaType.isCompatible(MediaType.APPLICATION_JAVASCRIPT)
					|| contentMediaType.isCompatible(MediaType.APPLICATION_XML_DTD)
					|| contentMediaType.isCompatible(MediaType.APPLICATION_WWW_FORM)
					|| contentMediaType.isCompatible(MediaType.APPLICATION_XHTML);
		}

		/**
		 * Parses the body into a DOM tree. If parsing fails, the error is shown and the panel is
		 * cleared; the XML card is shown in both cases.
		 */
		private void showDataAsXML(InputStream data) {
			try {
				Document document = XmlUtil.getDocument(data);
				dataXmlPanel.setDocument(document);
				dataXmlPanel.setEnabled(true);
			} catch (VelnonexException e) {
				IBISMessage.getInstance().showError(e);
				//clear old data (if they exist)
				dataXmlPanel.clear();
			}

			dataPanel.showCard(CARD_XMLPANEL);
		}
		/**
		 * Decodes the body with the charset from the Content-Type, such as charset=ISO-8859-1, or
		 * with the JVM default. If reading fails, the error is shown and an empty text is
		 * displayed.
		 */
		private void showDataAsText(InputStream data, ContentType contentType) {
			String resultString = "";

			try {
				if(contentType.getCharacterSet() != null)
					resultString = IOUtils.toString(data, contentType.getCharacterSet().getName());
				else
					resultString = IOUtils.toString(data, Charset.defaultCharset());
			} catch (IOException e) {
				IBISMessage.getInstance().showError(e);
			}
			// HTML is passed with the HTML mime type so the panel can treat it as HTML; all other
			// text is set as plain text.
			if (contentType.getMediaType().isCompatible(MediaType.TEXT_HTML)) {
				dataXmlPanel.setData(resultString, MimeTypes.htmlMimeType);
			} else {
				dataXmlPanel.setText(resultString);
			}
			dataXmlPanel.setEnabled(true);
			dataPanel.showCard(CARD_XMLPANEL);
		}
		/**
		 * Shows the media type and, when present, the attachment name, then arms the save action
		 * with the payload and that name before switching to the binary card.
		 */
		private void showDataAsBinary(InternalDocumentProperty dataProperty, ContentType contentType, String contentDispositionHeaderContent) {

			String attachmentFileName = getAttachmentFileName(contentDispositionHeaderContent);

			contentTypeField.setText(contentType.getMediaType().getName());
			contentDispositionField.setVisible(attachmentFileName!=null);
			contentDispositionFieldLabel.setVisible(attachmentFileName!=null);
			if (attachmentFileName != null) {
				contentDispositionField.setText(attachmentFileName);
			}
			saveDataButtonAction.setData(dataProperty, attachmentFileName);
			dataPanel.showCard(CARD_BINARYDATAPANEL);
		}
		/**
		 * For "attachment; filename=report.pdf" this returns "report.pdf". A header with no
		 * filename parameter returns null, and an unparsable value only logs a warning before
		 * returning null.
		 */
		private static String getAttachmentFileName(String contentDispositionHeaderContent) {
			ContentDisposition contentDisposition = null;
			try {
				contentDisposition = new ContentDisposition(contentDispositionHeaderContent);
			} catch (ParseException e1) {
				Tracer.warn("error parsing 'Content-Disposition' header value " + contentDispositionHeaderContent);
			}
			return contentDisposition != null ? contentDisposition.getParameter("filename") : null;
		}

		/**
		 * Resets the status, the headers, the body and the binary summary, and disarms the save
		 * action, so the Save button does nothing until a new binary reply arrives. It returns to
		 * the XML card.
		 */
		public void clearData() {
			statusField.setText("");
			headersTable.getTM().deleteAllRows();

			//clear old data (if they exist)
			dataXmlPanel.clear();

			contentTypeField.setText("");
			saveDataButtonAction.clearData();

			dataPanel.showCard(CARD_XMLPANEL);
		}

		/**
		 * Save button action. It does nothing while no payload is set; otherwise it asks for a
		 * target file and copies the payload stream into it.
		 */
		private class SaveDataButtonAction extends AbstractAction {
			private static final long serialVersionUID = 1L;


			private InternalDocumentProperty dataProperty;
			private String suggestedFileName;

			public SaveDataButtonAction() {
				super(RESTConnectorClient.getLangString("RESTCallerTestDialog.Button.SaveData"));
			}

			@Override
			public void actionPerformed(ActionEvent e) {
				if (dataProperty == null) {
					return;
				}

				IBISFileChooser fileChooser = new IBISFileChooser(BasePanel.getLangString("Save"));

				if (StringUtil.isSet(suggestedFileName)) {
					// Pre-fills the chooser with the suggested attachment name inside the
					// chooser's current directory.
					fileChooser.setSelectedFile(new File(fileChooser.getCurrentDirectory() + File.separator + suggestedFileName));
				}

				if( fileChooser.showSaveDialog(ResponseDataPanel.this)== JFileChooser.APPROVE_OPTION ){
					File file = fileChooser.getSelectedFile();
					FileOutputStream fos = null;
					try {
						// Opening the file or copying the stream may fail; any exception is shown
						// to the user, and the output stream is closed in finally either way.
						fos = new FileOutputStream(file);
						IBISPluginStreamUtils.readStream(dataProperty.getInputStream(), fos);
					} catch(Exception ex) {
						IBISMessage.getInstance().showError(ex);
					} finally {
						IBISPluginStreamUtils.close(fos);
					}
				}
			}

			public void setData(InternalDocumentProperty dataProperty, String suggestedFileName) {
				this.dataProperty =  dataProperty;
				this.suggestedFileName = suggestedFileName;
			}
			public void clearData() {
				this.dataProperty =  null;
				this.suggestedFileName = null;
			}
		}
	}

	/**
	 * Fixed name for this dialog; the title panels build their names from getName, not from this
	 * value.
	 */
	@Override
	public String getComponentName() {
		return "RestCallerTest";
	}
}
