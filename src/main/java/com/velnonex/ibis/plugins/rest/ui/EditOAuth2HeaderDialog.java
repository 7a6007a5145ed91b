/*
 * Lets the user edit one header row of an OAuth2 parameter table, or build a new row when no row
 * is given. A map from header name to suggested values is built lazily and fills the editable name
 * combo box in sorted order. Each change of the selected name rebuilds the popup next to the value
 * field with "replace" and "add" submenus. validateDialog checks that the name is not empty and
 * parses the values of the four Accept headers with Restlet's PreferenceReader. saveHeader then
 * writes name and value back into the edited row or into a new one.
 */
package com.velnonex.ibis.plugins.rest.ui;

import com.velnonex.ibis.configuration.oauth2.ui.OAuth2ParameterTableRow;
import com.velnonex.ibis.configuration.oauth2.ui.OAuth2ParamsTable;
import com.velnonex.ibis.configuration.ui.MenuButton;
import com.velnonex.ibis.configuration.ui.MenuButtonPanel;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJComboBox;
import com.velnonex.ibis.configuration.ui.components.IBISJTextField;
import com.velnonex.ibis.configuration.ui.dialog.AbstractDialog;
import com.velnonex.ibis.configuration.ui.layout.PropertyLayout;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.plugins.rest.RESTConnectorClient;
import com.velnonex.ibis.utils.ServerConfiguration;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;

import org.restlet.data.Encoding;
import org.restlet.data.Preference;
import org.restlet.engine.application.DecodeRepresentation;
import org.restlet.engine.header.PreferenceReader;

/**
 * The EditOAuth2HeaderDialog allows to edit a single, custom header of the
 * request. The dialog provides a default list of predefined HTTP headers but
 * allows also to specify a custom HTTP header. It validates the default HTTP
 * headers according to the possible values of the headers.
 */
public class EditOAuth2HeaderDialog extends AbstractDialog {

	private static final long serialVersionUID = 1L;
	
	private IBISJComboBox nameComboBox;
	private JLabel descriptionLabel;
	private IBISJTextField valueField;
	private MenuButton valueOptionsMenuButton;
	private JMenu addParamValuesMenu;
	private JMenu replaceParamValuesMenu;
	
	/**
	 * Created on first use by getHeaderValueDefaults and read only through that method, so callers
	 * never see it null.
	 */
	private Map<String, HeaderValueDefaults> headerValueDefaults;
	/**
	 * Null when the dialog creates a new header; saveHeader then returns a fresh row instead of
	 * changing this one.
	 */
	private final OAuth2ParameterTableRow itemToEdit;

	public EditOAuth2HeaderDialog(OAuth2ParamsTable oAuth2ParamsTable, OAuth2ParameterTableRow itemToEdit) {
		super(oAuth2ParamsTable);
		this.itemToEdit = itemToEdit;
		buildDialog();
		// Must run after buildDialog, because it reads nameComboBox, valueField and
		// descriptionLabel, which are assigned in createInputPane.
		setFieldValues();
	}

	/**
	 * Builds the map only on the first call, then returns the cached map. Where one list is passed
	 * to both setters, the add and replace menus show the same options from a single shared list.
	 * Headers given only replace options keep the empty addValueOptions list from
	 * HeaderValueDefaults' field initializer, so updateMenuButtonPopup shows no Add submenu for
	 * them. For example, Content-Type gets one Replace submenu with four entries, while Accept
	 * gets Replace and Add submenus with the same four entries each.
	 */
	private Map<String, HeaderValueDefaults> getHeaderValueDefaults() {
		if(headerValueDefaults == null) {
			headerValueDefaults = new HashMap<String, HeaderValueDefaults>();
			HeaderValueDefaults acceptHeaderDefaults = new HeaderValueDefaults();
			List<String> valueOptionsAccept = new ArrayList<String>();
			valueOptionsAccept.add("application/xml");
			valueOptionsAccept.add("text/xml");
			valueOptionsAccept.add("application/vnd.mycustomname+xml");
			valueOptionsAccept.add("*/*");
			acceptHeaderDefaults.setAddValueOptions(valueOptionsAccept);
			acceptHeaderDefaults.setReplaceValueOptions(valueOptionsAccept);
			headerValueDefaults.put("Accept", acceptHeaderDefaults);
			
			HeaderValueDefaults acceptCharsetHeaderDefaults = new HeaderValueDefaults();
			List<String> valueOptionsAcceptCharset = new ArrayList<String>();
			// Charset suggestions come from the server's configured short encoding names rather
			// than a fixed list.
			Collections.addAll(valueOptionsAcceptCharset, ServerConfiguration.getShortServerEncodings());
			acceptCharsetHeaderDefaults.setAddValueOptions(valueOptionsAcceptCharset);
			acceptCharsetHeaderDefaults.setReplaceValueOptions(valueOptionsAcceptCharset);
			headerValueDefaults.put("Accept-Charset", acceptCharsetHeaderDefaults);
			
			HeaderValueDefaults acceptEncodingHeaderDefaults = new HeaderValueDefaults();
			// Encoding suggestions are the names of the encodings Restlet's DecodeRepresentation
			// reports it can decode. The same list is reused below for Content-Encoding.
			List<Encoding> supportedEncodings = DecodeRepresentation.getSupportedEncodings();
			List<String> valueOptionsAcceptEncoding = new ArrayList<String>(supportedEncodings.size());
			for(Encoding encoding : supportedEncodings) {
				valueOptionsAcceptEncoding.add(encoding.getName());
			}
			acceptEncodingHeaderDefaults.setAddValueOptions(valueOptionsAcceptEncoding);
			acceptEncodingHeaderDefaults.setReplaceValueOptions(valueOptionsAcceptEncoding);
			headerValueDefaults.put("Accept-Encoding", acceptEncodingHeaderDefaults);
			
			HeaderValueDefaults acceptLanguageHeaderDefaults = new HeaderValueDefaults();
			List<String> valueOptionsAcceptLanguage = new ArrayList<String>();
			valueOptionsAcceptLanguage.add("de-de");
			valueOptionsAcceptLanguage.add("de");
			valueOptionsAcceptLanguage.add("en-us");
			valueOptionsAcceptLanguage.add("en");
			acceptLanguageHeaderDefaults.setAddValueOptions(valueOptionsAcceptLanguage);
			acceptLanguageHeaderDefaults.setReplaceValueOptions(valueOptionsAcceptLanguage);
			headerValueDefaults.put("Accept-Language", acceptLanguageHeaderDefaults);

			HeaderValueDefaults contentTypeHeaderDefaults = new HeaderValueDefaults();
			List<String> valueOptionsContentType = new ArrayList<String>();
			valueOptionsContentType.add("application/xml; charset=UTF-8");
			valueOptionsContentType.add("text/xml; charset=UTF-8");
			valueOptionsContentType.add("application/vnd.mycustomname+xml; charset=UTF-8");
			valueOptionsContentType.add("application/octet-stream");
			//content-type doesn't allow multiple values
			contentTypeHeaderDefaults.setReplaceValueOptions(valueOptionsContentType);
			headerValueDefaults.put("Content-Type", contentTypeHeaderDefaults);
			
			HeaderValueDefaults contentLanguageHeaderDefaults = new HeaderValueDefaults();
			//content-language doesn't allow multiple values
			contentLanguageHeaderDefaults.setReplaceValueOptions(valueOptionsAcceptLanguage);
			headerValueDefaults.put("Content-Language", contentLanguageHeaderDefaults);
			
			HeaderValueDefaults contentEncodingHeaderDefaults = new HeaderValueDefaults();
			contentEncodingHeaderDefaults.setAddValueOptions(valueOptionsAcceptEncoding);
			contentEncodingHeaderDefaults.setReplaceValueOptions(valueOptionsAcceptEncoding);
			headerValueDefaults.put("Content-Encoding", contentEncodingHeaderDefaults);
			
			HeaderValueDefaults contentDispositionHeaderDefaults = new HeaderValueDefaults();
			List<String> valueOptionsContentDisposition = new ArrayList<String>();
			valueOptionsContentDisposition.add("attachment; filename=myFileName.txt");
			contentDispositionHeaderDefaults.setReplaceValueOptions(valueOptionsContentDisposition);
			headerValueDefaults.put("Content-Disposition", contentDispositionHeaderDefaults);
		}
		return headerValueDefaults;
	}

	@Override
	protected String getDialogTitle() {
		return RESTConnectorClient.getLangString("OAuth2ParamsTable.EditHTTPHeaderDialog.Title");
	}

	@Override
	protected String getDialogDescription() {
		return RESTConnectorClient.getLangString("OAuth2ParamsTable.EditHTTPHeaderDialog.Description");
	}

	/**
	 * For a new header, the name, description and popup are filled in directly. For an existing
	 * row, its stored name and value are loaded first, and the popup is then rebuilt for that
	 * name.
	 */
	private void setFieldValues() {
		if (itemToEdit == null) {
			updateMenuButtonPopup();
			String newLabelText = RESTConnectorClient.getLangString("HTTPHeaders.Description."
							+ nameComboBox.getSelectedItem());
					descriptionLabel.setText(newLabelText != null ? newLabelText : "");
			return;
		}
		// Changing the selection fires the combo box listener, which also updates the description
		// label for the new name.
		nameComboBox.setSelectedItem(itemToEdit.getName());
		valueField.setText(itemToEdit.getValue().toString());
		updateMenuButtonPopup();
	}

	@Override
	protected JComponent createInputPane() {
		JPanel mainPanel = new JPanel(new PropertyLayout());
		mainPanel.setBorder(INPUT_PANE_BORDER);

		nameComboBox = new IBISJComboBox();
		// Header names are sorted alphabetically, so the list starts with Accept and ends with
		// Content-Type.
		List<String> headerNames = new ArrayList<String>(getHeaderValueDefaults().keySet());
		Collections.sort(headerNames);
		for (String headerName : headerNames) {
			nameComboBox.addItem(headerName);
		}
		// Swing sends item events for both deselection and selection, so this handler can run
		// twice per change. This is harmless because updateMenuButtonPopup clears the menus before
		// refilling them.
		nameComboBox.addItemListener(new ItemListener() {
			
			@Override
			public void itemStateChanged(ItemEvent e) {
				updateMenuButtonPopup();
				// The description is looked up by a key built from the header name. A name without
				// a description, such as a typed custom header, ends up showing an empty label.
				String newLabelText = RESTConnectorClient.getLangString("HTTPHeaders.Description."
						+ nameComboBox.getSelectedItem());
				descriptionLabel.setText(newLabelText != null ? newLabelText : "");
			}
		});
		
		// Editable so that custom header names can be typed in. Such names have no defaults, and
		// updateMenuButtonPopup disables the menu button for them.
		nameComboBox.setEditable(true);
		descriptionLabel = new JLabel();
		valueField = IBISComponentFactory.createTextField().withName("Value");
		valueField.setPreferredSize(new Dimension(300, 20));
		// Starts empty. updateMenuButtonPopup puts the Replace and Add submenus into this popup
		// for each selected header.
		JPopupMenu popupMenu = new JPopupMenu();
		addParamValuesMenu = new JMenu(RESTConnectorClient.getLangString("OAuth2ParamsTable.EditHTTPHeaderDialog.AddValue"));
		replaceParamValuesMenu = new JMenu(RESTConnectorClient.getLangString("OAuth2ParamsTable.EditHTTPHeaderDialog.ReplaceValue"));
		valueOptionsMenuButton = new MenuButton(popupMenu);
		JPanel valueFieldsPanel = new MenuButtonPanel(valueField, valueOptionsMenuButton);
		
		mainPanel.add(new JLabel(RESTConnectorClient.getLangString("OAuth2ParamsTable.EditHTTPHeaderDialog.Field.Name")));
		mainPanel.add(nameComboBox);
		mainPanel.add(descriptionLabel, "FullRow");
		mainPanel.add(new JLabel(RESTConnectorClient.getLangString("OAuth2ParamsTable.EditHTTPHeaderDialog.Field.Value")));
		mainPanel.add(valueFieldsPanel);
		mainPanel.add(new JLabel(" "), "FullRow");
		
		return mainPanel;
	}
	
	/**
	 * Looks up the selected name in the defaults map and empties the popup and each submenu before
	 * refilling it, so repeated calls never add duplicate entries. Replace options come before Add
	 * options. A name that is not in the map, such as "X-Custom", only disables the button, and
	 * the popup's old contents stay in place.
	 */
	void updateMenuButtonPopup() {
		String selectedHeaderName = (String)nameComboBox.getSelectedItem();
		HeaderValueDefaults valueDefaults = getHeaderValueDefaults().get(selectedHeaderName);
		if (valueDefaults != null) {
			valueOptionsMenuButton.setEnabled(true);
			valueOptionsMenuButton.getPopupMenu().removeAll();
			List<String> replaceOptionsList = valueDefaults.getReplaceValueOptions();
			if(replaceOptionsList != null && !replaceOptionsList.isEmpty()) {
				replaceParamValuesMenu.removeAll();
				for(String option : replaceOptionsList) {
					replaceParamValuesMenu.add(new ReplaceParamValueAction(option));
				}
				valueOptionsMenuButton.getPopupMenu().add(replaceParamValuesMenu);
			}
			List<String> addOptionsList = valueDefaults.getAddValueOptions();
			if(addOptionsList != null && !addOptionsList.isEmpty()) {
				addParamValuesMenu.removeAll();
				for(String option : addOptionsList) {
					addParamValuesMenu.add(new AddParamValueAction(option));
				}
				valueOptionsMenuButton.getPopupMenu().add(addParamValuesMenu);
			}
		}
		// Custom headers have no predefined values, so the value options are disabled.
		else {
			valueOptionsMenuButton.setEnabled(false);
		}
	}

	@Override
	protected JComponent getFirstFocusComponent() {
		return nameComboBox;
	}

	@Override
	protected boolean validateDialog() {
		// The name is read from the editable combo box, so it may be typed text rather than one of
		// the predefined headers.
		String headerName = (String)nameComboBox.getSelectedItem();
		if (headerName.isEmpty()) {
			IBISMessage.getInstance().showWarning(this,
					RESTConnectorClient.getLangString("OAuth2ParamsTable.EditHTTPHeaderDialog.Error.HeaderNameEmpty"));
			nameComboBox.requestFocusInWindow();
			return false;
		}
		// Any exception from parsing is shown with its message, and focus moves to the value field
		// so the user can correct it.
		try {
			validateParamValue();
		} catch (Exception e) {
			IBISMessage.getInstance().showWarning(this,
					RESTConnectorClient.getLangString("OAuth2ParamsTable.EditHTTPHeaderDialog.Error.IllegalHeaderValue", e.getMessage()));
			valueField.requestFocusInWindow();
			return false;
		}
		return true;
	}

	/**
	 * Only Accept, Accept-Charset, Accept-Encoding and Accept-Language are checked. For every
	 * other header, paramType stays -1 and the value is accepted unchanged. The value is checked
	 * only by reading it; the parsed preferences are thrown away.
	 */
	private void validateParamValue() throws Exception {
		String headerName = (String)nameComboBox.getSelectedItem();
		String headerValue = valueField.getText();
		int paramType = -1;
		if(headerName.equals("Accept")) {
			paramType = PreferenceReader.TYPE_MEDIA_TYPE;
		}
		else if(headerName.equals("Accept-Charset")) {
			paramType = PreferenceReader.TYPE_CHARACTER_SET;
		}
		else if(headerName.equals("Accept-Encoding")) {
			paramType = PreferenceReader.TYPE_ENCODING;
		}
		else if(headerName.equals("Accept-Language")) {
			paramType = PreferenceReader.TYPE_LANGUAGE;
		}
		if(paramType > -1) {
			PreferenceReader acceptHeaderReader = new PreferenceReader(paramType, headerValue);
			Preference<?> preference = acceptHeaderReader.readValue();
	
			while (preference != null) {
				preference = acceptHeaderReader.readValue();
			}
		}
	}
	
	/**
	 * When editing, the existing row is changed in place and the same instance is returned.
	 * Otherwise a new row is built from the current name and value.
	 */
	public OAuth2ParameterTableRow saveHeader() {
		if (itemToEdit != null) {
			itemToEdit.setName((String)nameComboBox.getSelectedItem());
			itemToEdit.setValue(valueField.getText());
			return itemToEdit;
		}
		return new OAuth2ParameterTableRow((String)nameComboBox.getSelectedItem(), valueField.getText());
	}
	
	private class AddParamValueAction extends AbstractAction {

		private static final long serialVersionUID = 1L;
		
		private final String value;

		public AddParamValueAction(String value) {
			super(value);
			this.value = value;
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			if(valueField.getText().trim().isEmpty()){
				valueField.setText(value);
			}
			else {
				valueField.setText(valueField.getText() + ", " + value);
			}
		}
	}

	private class ReplaceParamValueAction extends AbstractAction {

		private static final long serialVersionUID = 1L;
		
		private final String value;

		public ReplaceParamValueAction(String value) {
			super(value);
			this.value = value;
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			// Overwrites whatever the value field holds, which suits headers that take a single
			// value.
			valueField.setText(value);
		}
	}
	
	/**
	 * Holds the suggested values for one header. Both lists start empty, and the setters store the
	 * given list itself, so a list passed for several headers or for both roles is shared.
	 */
	private static class HeaderValueDefaults {
		
		private List<String> replaceValueOptions = new ArrayList<String>();
		private List<String> addValueOptions = new ArrayList<String>();

		public List<String> getReplaceValueOptions() {
			return replaceValueOptions;
		}

		public List<String> getAddValueOptions() {
			return addValueOptions;
		}

		public void setReplaceValueOptions(List<String> replaceValueOptions) {
			this.replaceValueOptions = replaceValueOptions;
		}

		public void setAddValueOptions(List<String> addValueOptions) {
			this.addValueOptions = addValueOptions;
		}
		
		public void addAddValueOption(String addValueOption) {
			addValueOptions.add(addValueOption);
		}

		public void addReplaceValueOptions(String replaceValueOption) {
			replaceValueOptions.add(replaceValueOption);
		}
	}

    @Override
    public String getComponentName() { return "EditHTTPHeader"; }
}
