/*
 * A Swing options panel for how a REST listener answers POST requests, and through the PUT
 * subclass also PUT requests: whether the workflow starts asynchronously, whether response data is
 * sent with a Content-Type header, and which status code is returned. The constructor fills the
 * status list, then initPanel builds and wires the controls. setData loads the prefixed properties
 * from the wizard model into the controls, validateData checks that the status code parses as an
 * integer, and saveData writes the values back. The async and response-data checkboxes drive the
 * enabled state of the other controls and the preselected status.
 */
package com.velnonex.ibis.plugins.rest.ui;

import com.velnonex.ibis.configuration.module.wizard.ModuleEditorWizard;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJCheckBox;
import com.velnonex.ibis.configuration.ui.components.IBISJComboBox;
import com.velnonex.ibis.configuration.ui.layout.ListLayout;
import com.velnonex.ibis.configuration.ui.wizard.WizardErrors;
import com.velnonex.ibis.plugins.rest.RESTConnectorClient;
import com.velnonex.ibis.utils.IBISTracer;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.plaf.basic.BasicComboBoxRenderer;

import org.restlet.data.Status;

/**
 * Configuration panel for REST-Listeners for POST requests.
 */
public class ListenerMethodPOSTOptionsPanel extends ListenerMethodOptionsPanel {
	private static final long serialVersionUID = 1L;

	private static final IBISTracer Tracer = IBISTracer.getTracer(ListenerMethodPOSTOptionsPanel.class);

	private IBISJCheckBox startWorkflowAsyncCB;
	private IBISJCheckBox setResponseDataCB;
	private ContentTypeHeaderPanel contentTypeHeaderPanel;
	private IBISJComboBox<String> statusCodeCB;
	/**
	 * Holds the status codes as strings in the order they are offered. The constructor adds 200,
	 * 201, 202 and 204, and updateStatusCBEntries may append a stored code. The list is sorted as
	 * strings, which matches numeric order only for codes of equal length.
	 */
	private final List<String> statusItems = new ArrayList<String>();
    private JLabel statusCodeInfoLabel;

	public ListenerMethodPOSTOptionsPanel(ModuleEditorWizard parentPanel) {
		this("RESTConnector.ListenerWizardPanel2.MethodOptions.POST", parentPanel);
	}

	/**
	 * The title key is a parameter so the PUT subclass can reuse this panel. statusItems must be
	 * filled before initPanel, because the combo box is created from that list there.
	 */
	protected ListenerMethodPOSTOptionsPanel(String titleLangKey, ModuleEditorWizard parentPanel) {
		super(titleLangKey, parentPanel);
		statusItems.add(Integer.toString(Status.SUCCESS_OK.getCode()));
		statusItems.add(Integer.toString(Status.SUCCESS_CREATED.getCode()));
		statusItems.add(Integer.toString(Status.SUCCESS_ACCEPTED.getCode()));
		statusItems.add(Integer.toString(Status.SUCCESS_NO_CONTENT.getCode()));
		initPanel();
	}

	private final void initPanel() {
		startWorkflowAsyncCB = IBISComponentFactory
		        .createCheckBox(RESTConnectorClient.getLangString("RESTConnector.ListenerWizardPanel2.POST.StartWorkflowAsync"))
		        .withName("StartWorkflowAsync");
		// Checking async disables the response-data box, the status box and the header panel,
		// unchecks response data and selects 202. Unchecking async re-enables them, checks
		// response data and selects 201. The listener refers to fields assigned further down, so
		// it relies on initPanel having finished before any click.
		startWorkflowAsyncCB.addActionListener(new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				setResponseDataCB.setEnabled(!startWorkflowAsyncCB.isSelected());
                statusCodeCB.setEnabled(!startWorkflowAsyncCB.isSelected());
				setResponseDataCB.setSelected(!startWorkflowAsyncCB.isSelected());
				contentTypeHeaderPanel.setEnabled(!startWorkflowAsyncCB.isSelected());
				if (startWorkflowAsyncCB.isSelected()) {
					statusCodeCB.setSelectedItem(Integer.toString(Status.SUCCESS_ACCEPTED.getCode()));
				} else {
					statusCodeCB.setSelectedItem(Integer.toString(Status.SUCCESS_CREATED.getCode()));
				}
			}
		});

		setResponseDataCB = IBISComponentFactory
		        .createCheckBox(RESTConnectorClient.getLangString("RESTConnector.ListenerWizardPanel2.POST.SetResponseData"))
		        .withName("SetResponseData");
		// Every toggle, on or off, resets the status to 201. The header panel is enabled only
		// while response data is checked.
		setResponseDataCB.addActionListener(new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				statusCodeCB.setSelectedItem(Integer.toString(Status.SUCCESS_CREATED.getCode()));
				contentTypeHeaderPanel.setEnabled(setResponseDataCB.isSelected());
			}
		});
		contentTypeHeaderPanel = new ContentTypeHeaderPanel();
		// The header panel starts disabled; setData later sets its real state from the model.
		contentTypeHeaderPanel.setEnabled(false);
		contentTypeHeaderPanel.setBorder(BorderFactory.createEmptyBorder(0, 22, 0, 0));

		statusCodeCB = IBISComponentFactory.createComboBox(statusItems).withName("StatusCode");
		statusCodeCB.addItemListener(new ItemListener() {

      @Override
      public void itemStateChanged(ItemEvent e)
      {
        updateStatusCodeInfoLabel();
      }
		  
    });
		// Being editable lets the user type a code that is not in the list, so the renderer, the
		// info label and validateData all have to handle text that does not parse.
		statusCodeCB.setEditable(true);
		statusCodeCB.setRenderer(new BasicComboBoxRenderer() {
			private static final long serialVersionUID = 1L;

			@Override
			public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
				// A numeric entry is shown with its reason phrase, for example "201 (Created)". A
				// non-numeric or null value makes parseInt throw, and the default text is kept.
				Component component = super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
				try {
					int code = Integer.parseInt((String) value);
					Status status = Status.valueOf(code);
					this.setText(status.getCode() + " (" + status.getReasonPhrase() + ")");
				} catch (NumberFormatException e) {
					// ignore
				}
				return component;
			}
		});

		statusCodeInfoLabel = new JLabel();
		JPanel statusCodePanel = new JPanel(new ListLayout(ListLayout.FIX, ListLayout.FILL));
		statusCodePanel.add(statusCodeCB);
		statusCodePanel.add(statusCodeInfoLabel);

		add(startWorkflowAsyncCB, "FullRow");
		add(setResponseDataCB, "FullRow");
		add(contentTypeHeaderPanel, "FullRow");
		add(new JLabel(RESTConnectorClient.getLangString("RESTConnector.ListenerWizardPanel2.POST.Field.ResponseStatus")));
		add(statusCodePanel);
	}

	/**
	 * Shows the reason phrase of the selected code in quotes, for example "Accepted" for 202. If
	 * the text does not parse, or the reason phrase is null, it shows the localized invalid-code
	 * message instead.
	 */
	private void updateStatusCodeInfoLabel() {
	    String statusName = null;
        try
        {
          int code = Integer.parseInt(statusCodeCB.getSelectedItem());
          statusName = Status.valueOf(code).getReasonPhrase();
        }
        catch (NumberFormatException e)
        {
          // ignore
        }

        statusCodeInfoLabel.setText((statusName != null) ? "\""+statusName+"\"" : RESTConnectorClient.getLangString("RESTConnector.ListenerWizardPanel2.POST.Error.InvalidStatusCode"));
    }

	@Override
	public void setData() {
		// Defaults are response data on, async off and status 201 when the model has no value.
		final boolean setResponseData = parentPanel.getModel().getBoolProperty(getPropertyPrefix() + "SetResponseEntity", true);
		this.setResponseDataCB.setSelected(setResponseData);
		this.contentTypeHeaderPanel.setEnabled(setResponseDataCB.isSelected());
		contentTypeHeaderPanel.setData(getContentTypePropertyName(), parentPanel.getModel());

		// Async is applied after response data so that it overrides it: a stored async true leaves
		// response data unchecked and the header panel disabled, whatever SetResponseEntity says.
		boolean startWFAsync = parentPanel.getModel().getBoolProperty(getPropertyPrefix() + "StartWorkflowAsync", false);
		startWorkflowAsyncCB.setSelected(startWFAsync);
		setResponseDataCB.setEnabled(!startWorkflowAsyncCB.isSelected());
		if (startWorkflowAsyncCB.isSelected()) {
			setResponseDataCB.setSelected(false);
			contentTypeHeaderPanel.setEnabled(false);
		}

		// If reading the stored code throws NumberFormatException, the combo box keeps its current
		// selection and the label is not refreshed.
		try {
			int statusCode = parentPanel.getModel().getIntProperty(getPropertyPrefix() + "Response.StatusCode", Status.SUCCESS_CREATED.getCode());
			// The stored code is added to the list before it is selected; a stored 418, for
			// example, becomes 200, 201, 202, 204, 418.
			updateStatusCBEntries(statusCode);
			statusCodeCB.setSelectedItem(Integer.toString(statusCode));
            updateStatusCodeInfoLabel();
		} catch (NumberFormatException e) {
			// ignore
		}
	}

	/**
	 * Does nothing when the code is already listed, so repeated loads never create duplicates.
	 */
	private void updateStatusCBEntries(int newStatusCode) {
		if (statusItems.contains(Integer.toString(newStatusCode))) {
			return;
		}
		statusItems.add(Integer.toString(newStatusCode));
		Collections.sort(statusItems);
	}

	@Override
	public void validateData(WizardErrors errors) {
		try {
			Integer.parseInt(statusCodeCB.getSelectedItem().toString());
		} catch (NumberFormatException e) {
			errors.addError(RESTConnectorClient.getLangString("RESTConnector.ListenerWizardPanel2.POST.Error.InvalidStatusCode"), statusCodeCB);
		}
	}

	@Override
	public void saveData() {
		this.parentPanel.getModel().setProperty(getPropertyPrefix() + "SetResponseEntity", this.setResponseDataCB.isSelected());
		if(this.setResponseDataCB.isSelected()) {
			contentTypeHeaderPanel.saveData(getContentTypePropertyName(), parentPanel.getModel());
		} else {
			parentPanel.getModel().removeProperty(getContentTypePropertyName());
		}

		this.parentPanel.getModel().setProperty(getPropertyPrefix() + "StartWorkflowAsync", this.startWorkflowAsyncCB.isSelected());
		// 200 is stored if the text does not parse, which validateData is meant to rule out before
		// saving.
		int statusCode = 200;
		try {
			statusCode = Integer.parseInt(statusCodeCB.getSelectedItem().toString());
		} catch (NumberFormatException e) {
			// validate should have prevented that one...
		}
		parentPanel.getModel().setProperty(getPropertyPrefix() + "Response.StatusCode", statusCode);
	}

	/**
	 * Every key this panel reads or writes starts with this prefix, for example
	 * "POST.Response.StatusCode".
	 */
	@Override
	public String getPropertyPrefix() {
		return "POST.";
	}

	private String getContentTypePropertyName() {
		// This gives "POST.Response.Header.Content-Type" here, or the PUT equivalent in the
		// subclass.
		return getPropertyPrefix() + "Response.Header.Content-Type";
	}
}
