/*
 * Swing dialog for creating a new row of an HTTP headers table or editing an existing one: the
 * user picks or types a header name and enters its value. The name combo box offers the table's
 * default header names minus those already used; each change of name rebuilds the value-options
 * popup and the description label. The popup's suggestions come from a per-header map of
 * ready-made values, built on first use. validateDialog rejects empty or duplicate names and
 * syntax-checks the four Accept-* headers; saveHeader then writes the result into the edited row
 * or returns a new row.
 */
package com.velnonex.ibis.plugins.rest.ui;

import com.velnonex.ibis.configuration.ui.ISPopupMenu;
import com.velnonex.ibis.configuration.ui.MenuButton;
import com.velnonex.ibis.configuration.ui.MenuButtonPanel;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJComboBox;
import com.velnonex.ibis.configuration.ui.components.IBISJLabel;
import com.velnonex.ibis.configuration.ui.components.IBISJPanel;
import com.velnonex.ibis.configuration.ui.components.IBISJTextField;
import com.velnonex.ibis.configuration.ui.dialog.AbstractDialog;
import com.velnonex.ibis.configuration.ui.layout.PropertyLayout;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.plugins.rest.RESTConnectorClient;
import com.velnonex.ibis.utils.ServerConfiguration;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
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

import org.restlet.data.Encoding;
import org.restlet.data.Preference;
import org.restlet.engine.application.DecodeRepresentation;
import org.restlet.engine.header.PreferenceReader;

/**
 * This class implements the dialog for creating or editing an HTTP header.
 */
public class EditHTTPHeaderDialog extends AbstractDialog {

	private static final long serialVersionUID = 1L;
	/**
	 * Editable, so the user may type a name that is not offered; such a name finds no entry in the
	 * defaults map and disables the value-options button.
	 */
	private IBISJComboBox<String> nameComboBox;
	private JLabel descriptionLabel;
	private IBISJTextField valueField;
	private MenuButton valueOptionsMenuButton;
	private JMenu addParamValuesMenu;
	private JMenu replaceParamValuesMenu;
	
	/**
	 * Stays null until getHeaderValueDefaults first runs, which fills it once and keeps it for the
	 * dialog's lifetime.
	 */
	private Map<String, HeaderValueDefaults> headerValueDefaults;
	
    private final HTTPHeadersTable httpHeadersTable;
    /**
     * Null means create mode; otherwise the dialog edits this row in place and it is exempt from
     * the duplicate-name checks.
     */
    private final HTTPHeadersTableRow itemToEdit;
	
    /**
     * Constructor.
     * 
     * @param httpHeadersTable 
     * 	the table the header belongs to
     */
	public EditHTTPHeaderDialog(HTTPHeadersTable httpHeadersTable) {
	    // Passing null puts the dialog in create mode.
	    this(httpHeadersTable, null);
	}
	
	/**
	 * Constructor.
	 * 
	 * @param httpHeadersTable
	 * 	the table the header belongs to
	 * @param itemToEdit
	 * 	the row to edit, or null to create a new header
	 */
	public EditHTTPHeaderDialog(HTTPHeadersTable httpHeadersTable, HTTPHeadersTableRow itemToEdit) {
		super(httpHeadersTable);
		
		this.httpHeadersTable = httpHeadersTable;
		this.itemToEdit = itemToEdit;
		// setFieldValues reads nameComboBox, descriptionLabel and valueField, so the components
		// must already exist when it runs.
		buildDialog();
		setFieldValues();
	}

	/**
	 * Lookups are exact and case-sensitive, so "accept" typed by hand gets no suggestions. Several
	 * entries share one list instance: add and replace options of a header use the same list,
	 * Content-Language reuses the Accept-Language list and Content-Encoding reuses the
	 * Accept-Encoding list, so changing one list changes every entry that holds it.
	 */
	private Map<String, HeaderValueDefaults> getHeaderValueDefaults() {
	    if (headerValueDefaults == null) {
	        headerValueDefaults = new HashMap<String, HeaderValueDefaults>();
	        
	        // Accept header
	        HeaderValueDefaults acceptHeaderDefaults = new HeaderValueDefaults();
	        List<String> valueOptionsAccept = new ArrayList<String>();
	        valueOptionsAccept.add("application/xml");
	        valueOptionsAccept.add("text/xml");
	        valueOptionsAccept.add("application/vnd.mycustomname+xml");
	        valueOptionsAccept.add("*/*");
	        acceptHeaderDefaults.setAddValueOptions(valueOptionsAccept);
	        acceptHeaderDefaults.setReplaceValueOptions(valueOptionsAccept);
	        headerValueDefaults.put("Accept", acceptHeaderDefaults);
	        
	        // Accept-Charset header
	        HeaderValueDefaults acceptCharsetHeaderDefaults = new HeaderValueDefaults();
	        List<String> valueOptionsAcceptCharset = new ArrayList<String>();
	        // Charset suggestions come from the server's short encoding names, so this menu lists
	        // whatever that configuration returns.
	        Collections.addAll(valueOptionsAcceptCharset, ServerConfiguration.getShortServerEncodings());
	        acceptCharsetHeaderDefaults.setAddValueOptions(valueOptionsAcceptCharset);
	        acceptCharsetHeaderDefaults.setReplaceValueOptions(valueOptionsAcceptCharset);
	        headerValueDefaults.put("Accept-Charset", acceptCharsetHeaderDefaults);

            // Accept-Encoding header
	        HeaderValueDefaults acceptEncodingHeaderDefaults = new HeaderValueDefaults();
	        // Encoding suggestions are the names of the encodings Restlet can decode, so the menu
	        // matches what the client can actually handle.
	        List<Encoding> supportedEncodings = DecodeRepresentation.getSupportedEncodings();
	        List<String> valueOptionsAcceptEncoding = new ArrayList<String>(supportedEncodings.size());
	        for (Encoding encoding : supportedEncodings) {
                valueOptionsAcceptEncoding.add(encoding.getName());
            }
            acceptEncodingHeaderDefaults.setAddValueOptions(valueOptionsAcceptEncoding);
            acceptEncodingHeaderDefaults.setReplaceValueOptions(valueOptionsAcceptEncoding);
            headerValueDefaults.put("Accept-Encoding", acceptEncodingHeaderDefaults);
            
            // Accept-Language header
            HeaderValueDefaults acceptLanguageHeaderDefaults = new HeaderValueDefaults();
            List<String> valueOptionsAcceptLanguage = new ArrayList<String>();
            valueOptionsAcceptLanguage.add("de-de");
            valueOptionsAcceptLanguage.add("de");
            valueOptionsAcceptLanguage.add("en-us");
            valueOptionsAcceptLanguage.add("en");
            acceptLanguageHeaderDefaults.setAddValueOptions(valueOptionsAcceptLanguage);
            acceptLanguageHeaderDefaults.setReplaceValueOptions(valueOptionsAcceptLanguage);
            headerValueDefaults.put("Accept-Language", acceptLanguageHeaderDefaults);
            
            // Content-Type header
            HeaderValueDefaults contentTypeHeaderDefaults = new HeaderValueDefaults();
            List<String> valueOptionsContentType = new ArrayList<String>();
            valueOptionsContentType.add("application/xml; charset=UTF-8");
            valueOptionsContentType.add("text/xml; charset=UTF-8");
            valueOptionsContentType.add("application/vnd.mycustomname+xml; charset=UTF-8");
            valueOptionsContentType.add("application/octet-stream");
            // Only replace options are set here; the add list stays empty, so the popup shows just
            // the Replace submenu, since a Content-Type holds a single value.
            contentTypeHeaderDefaults.setReplaceValueOptions(valueOptionsContentType);
            headerValueDefaults.put("Content-Type", contentTypeHeaderDefaults);
            
            // Content-Language header
            HeaderValueDefaults contentLanguageHeaderDefaults = new HeaderValueDefaults();
            // Content-Language gets the same four language codes as Accept-Language, but only for
            // replacing.
            contentLanguageHeaderDefaults.setReplaceValueOptions(valueOptionsAcceptLanguage);
            headerValueDefaults.put("Content-Language", contentLanguageHeaderDefaults);

            // Content-Encoding header
            HeaderValueDefaults contentEncodingHeaderDefaults = new HeaderValueDefaults();
            contentEncodingHeaderDefaults.setAddValueOptions(valueOptionsAcceptEncoding);
            contentEncodingHeaderDefaults.setReplaceValueOptions(valueOptionsAcceptEncoding);
            headerValueDefaults.put("Content-Encoding", contentEncodingHeaderDefaults);            
            
            // Content-Disposition header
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
		return RESTConnectorClient.getLangString("HTTPHeadersTable.EditHTTPHeaderDialog.Title");
	}

	@Override
	protected String getDialogDescription() {
		return RESTConnectorClient.getLangString("HTTPHeadersTable.EditHTTPHeaderDialog.Description");
	}
	
	/**
	 * Fills the fields with the values of the item to edit, if there is one.
	 */
	private void setFieldValues() {
		// In create mode the combo box already shows its first offered name, so the popup and the
		// description are built for that name. A missing language string gives an empty label
		// instead of null.
		if (itemToEdit == null) {
		    updateMenuButtonPopup();
		    String newLabelText = RESTConnectorClient.getLangString("HTTPHeaders.Description." + nameComboBox.getSelectedItem());
	        descriptionLabel.setText(newLabelText != null ? newLabelText : "");
		} else {
			// Selecting the name may fire the item listener, which sets a looked-up description;
			// the next line then overrides it with the row's own description.
			nameComboBox.setSelectedItem(itemToEdit.getHeaderName());
			descriptionLabel.setText(itemToEdit.getHeaderDescription());
			valueField.setText(itemToEdit.getHeaderValue());
			// Called explicitly so the popup matches the edited header even when the selection did
			// not change and no item event fired.
			updateMenuButtonPopup();
		}
	}

	@Override
	protected JComponent createInputPane() {

		IBISJPanel mainPanel = new IBISJPanel(new PropertyLayout());
		mainPanel.setBorder(INPUT_PANE_BORDER);
						
		// The listener keeps the popup and the description label in step with whatever name is
		// chosen or typed.
		nameComboBox = IBISComponentFactory.createComboBox(getRemainingHTTPHeaderOptions()).withName("HTTPHeader");
		nameComboBox.addItemListener((e) -> {
		    updateMenuButtonPopup();
		    String newLabelText = RESTConnectorClient.getLangString("HTTPHeaders.Description." + nameComboBox.getSelectedItem());
            descriptionLabel.setText(newLabelText != null ? newLabelText : "");
		});
		nameComboBox.setEditable(true);
		
		descriptionLabel = new JLabel();

		valueField = IBISComponentFactory.createTextField().withName("Value");
		valueField.setPreferredSize(new Dimension(300, 20));
		
		ISPopupMenu popupMenu = new ISPopupMenu();
		
		// Both submenus are created once and refilled by updateMenuButtonPopup each time the
		// header name changes.
		addParamValuesMenu = new JMenu(RESTConnectorClient.getLangString("HTTPHeadersTable.EditHTTPHeaderDialog.AddValue"));
		replaceParamValuesMenu = new JMenu(RESTConnectorClient.getLangString("HTTPHeadersTable.EditHTTPHeaderDialog.ReplaceValue"));

        // The popup starts empty; updateMenuButtonPopup fills it.
        valueOptionsMenuButton = new MenuButton(popupMenu);

		JPanel valueFieldsPanel = new MenuButtonPanel(valueField, valueOptionsMenuButton);
		
		mainPanel.add(new IBISJLabel(RESTConnectorClient.getLangString("HTTPHeadersTable.EditHTTPHeaderDialog.Field.Name")));
		mainPanel.add(nameComboBox);
		mainPanel.add(descriptionLabel, "FullRow");
		
		mainPanel.add(new IBISJLabel(RESTConnectorClient.getLangString("HTTPHeadersTable.EditHTTPHeaderDialog.Field.Value")));
		mainPanel.add(valueFieldsPanel);
		
		mainPanel.add(new IBISJLabel(" "), "FullRow");

		return mainPanel;
	}

	/**
	 * Rebuilds the popup for the current name, putting Replace before Add. For Accept, both
	 * submenus list the same four media types. For Content-Type, only Replace appears, with four
	 * entries. For an unknown or null name, the map returns null and the button is just disabled.
	 */
	void updateMenuButtonPopup() {
	    String selectedHeaderName = nameComboBox.getSelectedItem();
	    HeaderValueDefaults valueDefaults = getHeaderValueDefaults().get(selectedHeaderName);
	    if (valueDefaults != null) {
	        valueOptionsMenuButton.setEnabled(true);
	        // Clearing first stops submenus from being added twice when the name changes
	        // repeatedly.
	        valueOptionsMenuButton.getPopupMenu().removeAll();
	        
            List<String> replaceOptionsList = valueDefaults.getReplaceValueOptions();
            if (replaceOptionsList != null && !replaceOptionsList.isEmpty()) {
                // The submenu object is reused, so its old items must be removed before adding
                // this header's options.
                replaceParamValuesMenu.removeAll();
                for (String option : replaceOptionsList) {
                    replaceParamValuesMenu.add(new ReplaceParamValueAction(option));
                }
                valueOptionsMenuButton.getPopupMenu().add(replaceParamValuesMenu);
            }
            
            List<String> addOptionsList = valueDefaults.getAddValueOptions();
            if (addOptionsList != null && !addOptionsList.isEmpty()) {
                addParamValuesMenu.removeAll();
                for (String option : addOptionsList) {
                    addParamValuesMenu.add(new AddParamValueAction(option));
                }
                valueOptionsMenuButton.getPopupMenu().add(addParamValuesMenu);
            }
	    } else {
	        valueOptionsMenuButton.setEnabled(false);
	    }
	}
	
	/**
	 * Starts from the table's default names and removes each name already used by a row, comparing
	 * case-sensitively. Example: defaults [Accept, Content-Type, Accept-Language], rows Accept and
	 * Content-Type, editing Content-Type gives [Content-Type, Accept-Language].
	 */
	private List<String> getRemainingHTTPHeaderOptions() {
		List<String> remainingHeaders = new ArrayList<String>(httpHeadersTable.getDefaultHeaderNames());
		for (HTTPHeadersTableRow row : httpHeadersTable.getTM().getRows()) {
			if (itemToEdit != null 
					&& itemToEdit.getHeaderName().equals(row.getHeaderName())) {
				// do not remove the item we currently edit to keep the original list in place
				continue;
			}
			// List.remove drops only the first matching entry; names not in the defaults are
			// ignored.
			remainingHeaders.remove(row.getHeaderName());
		}
		return remainingHeaders;
	}
	
	
    /**
     * Menu action whose label is the suggested value itself; it appends that value to the field.
     */
    private class AddParamValueAction extends AbstractAction {
        private static final long serialVersionUID = 1L;

        private final String value;
        
        public AddParamValueAction(String value) {
            super(value);
            
            this.value = value;
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            if (valueField.getText().trim().isEmpty()) {
                valueField.setText(value);
            } else {
                valueField.setText(valueField.getText() + ", " + value);
            }
        }
    }
    
    /**
     * Menu action that overwrites the whole field with its value, whatever the field held before.
     */
    private class ReplaceParamValueAction extends AbstractAction {
        private static final long serialVersionUID = 1L;

        private final String value;
        
        public ReplaceParamValueAction(String value) {
            super(value);
            
            this.value = value;
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            valueField.setText(value);
        }
    }

    @Override
    public String getComponentName() {
        return "EditHTTPHeader";
    }

    
    @Override
    protected JComponent getFirstFocusComponent() {
        return nameComboBox;
    }


    @Override
    protected boolean validateDialog() {
        // Checks run in order: empty name, then duplicate name, then value syntax; the first
        // failure shows a warning and keeps the dialog open.
        String headerName = nameComboBox.getSelectedItem();
        if (headerName.isEmpty()) {
            IBISMessage.getInstance().showWarning(this, RESTConnectorClient.getLangString("HTTPHeadersTable.EditHTTPHeaderDialog.Error.HeaderNameEmpty"));
            nameComboBox.requestFocusInWindow();
            return false;
        }
        
        // Unlike the case-sensitive filtering of the offered names, duplicates are matched
        // ignoring case. Creating "accept" when "Accept" exists fails. Editing "Accept" into
        // "accept" passes, because the name still matches the edited row's own name.
        for (HTTPHeadersTableRow row : httpHeadersTable.getTM().getRows()) {
            if (row.getHeaderName().equalsIgnoreCase(headerName) 
                    && (itemToEdit == null || !itemToEdit.getHeaderName().equalsIgnoreCase(headerName))) {
                IBISMessage.getInstance().showWarning(this, RESTConnectorClient.getLangString("HTTPHeadersTable.EditHTTPHeaderDialog.Error.HeaderAlreadyExists"));
                return false;
            }
        }
        
        try {
            validateParamValue();
            return true;
        } catch (Exception e) {
            // The parser's message is passed into the localized warning so the user sees what was
            // wrong with the value.
            IBISMessage.getInstance().showWarning(this, RESTConnectorClient.getLangString("HTTPHeadersTable.EditHTTPHeaderDialog.Error.IllegalHeaderValue", e.getMessage()));
            valueField.requestFocusInWindow();
            return false;
        }
    }
    
    /**
     * Only Accept, Accept-Charset, Accept-Encoding and Accept-Language are parsed, each with the
     * matching Restlet preference type; any other header accepts any text.
     */
    private void validateParamValue() throws Exception {
        String headerName = nameComboBox.getSelectedItem();
        String headerValue = valueField.getText();
        // -1 marks "no syntax check"; only the four matched names replace it with a real type.
        int paramType = -1;
        
        if (headerName.equals("Accept")) {
            paramType = PreferenceReader.TYPE_MEDIA_TYPE;
        } else if (headerName.equals("Accept-Charset")) {
            paramType = PreferenceReader.TYPE_CHARACTER_SET;
        } else if (headerName.equals("Accept-Encoding")) {
            paramType = PreferenceReader.TYPE_ENCODING;
        } else if (headerName.equals("Accept-Language")) {
            paramType = PreferenceReader.TYPE_LANGUAGE;
        }
        
        if (paramType > -1) {
            // reading all values checks the syntax of the header value
            PreferenceReader acceptHeaderReader = new PreferenceReader(paramType, headerValue);
            // The loop body is empty because the values are not needed: reading until null makes
            // the whole string pass through the parser, and a syntax error surfaces as an
            // exception that validateDialog reports.
            for (@SuppressWarnings("unused") Preference preference = acceptHeaderReader.readValue();
                    preference != null; 
                    preference = acceptHeaderReader.readValue()) {
                ;  
            }
        }
    }
    
    /**
     * In edit mode the existing row is changed in place and returned as the same instance. In
     * create mode a new row is returned; it is not added to the table here. The edited row's
     * description is not updated.
     */
    public HTTPHeadersTableRow saveHeader() {
        if (itemToEdit != null) {
            itemToEdit.setHeaderName(nameComboBox.getSelectedItem());
            itemToEdit.setHeaderValue(valueField.getText());
            return itemToEdit;
        }
        
        return new HTTPHeadersTableRow(nameComboBox.getSelectedItem(), valueField.getText());
    }
    
    /**
     * Holds two suggestion lists for one header, both empty by default. The setters store the
     * given list itself, not a copy, which is why getHeaderValueDefaults can share one list
     * between entries.
     */
    private static class HeaderValueDefaults {
        private List<String> replaceValueOptions = new ArrayList<String>();
        private List<String> addValueOptions = new ArrayList<String>();
        
        public HeaderValueDefaults() {
        }
        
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

        /**
         * Appends to whichever list is currently stored, so after a setter call it also grows
         * every other entry sharing that list.
         */
        public void addAddValueOption(String addValueOption) {
            this.addValueOptions.add(addValueOption);
        }
        
        public void addReplaceValueOptions(String replaceValueOption) {
            this.replaceValueOptions.add(replaceValueOption);
        }
    }
}
