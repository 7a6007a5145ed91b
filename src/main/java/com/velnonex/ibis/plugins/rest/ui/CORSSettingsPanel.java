/*
 * Swing panel for editing CORS settings: text fields for comma-separated origins and headers, one
 * checkbox per HTTP method, a credentials checkbox and a max-age spinner in seconds. Field values
 * reach a CORSSettingsModel through savePanel, which replaces the held model. Values come back
 * through setModel, which keeps a copy of the given model and fills the fields from it. getModel
 * builds a model from the fields only when none is held yet, so callers who want the latest edits
 * must call savePanel first.
 */
package com.velnonex.ibis.plugins.rest.ui;

import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJCheckBox;
import com.velnonex.ibis.configuration.ui.components.IBISJLabel;
import com.velnonex.ibis.configuration.ui.components.IBISJPanel;
import com.velnonex.ibis.configuration.ui.components.IBISJSpinner;
import com.velnonex.ibis.configuration.ui.components.IBISJTextField;
import com.velnonex.ibis.configuration.ui.dialog.DialogPanel;
import com.velnonex.ibis.plugins.rest.RESTConnectorClient;
import com.velnonex.ibis.utils.StringUtil;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.SpinnerModel;
import javax.swing.SpinnerNumberModel;

public class CORSSettingsPanel extends DialogPanel {

    /**
     * Shown as the origins field's hint, and shown again when that field is reset to an empty
     * list.
     */
    private static final String ALLOWED_ORIGINS_EXAMPLE = "https://example1.com,https://example2.com";

    /**
     * Shown as the headers field's hint, in the same way as the origins example.
     */
    private static final String ALLOWED_HEADERS_EXAMPLE = "Content-Type,Content-Encoding";

    /**
     * gets the CORS allowed origins from the configuration panel
     */
    private IBISJTextField allowedOrigins;

    /**
     * gets the http method that allowed to access endpoints
     */
	// CheckBox showing GET allowed or not
    private IBISJCheckBox allowedGETCheckbox;

 // CheckBox showing POST allowed or not
	private IBISJCheckBox allowedPOSTCheckbox;

	// CheckBox showing OPTIONS allowed or not
	private IBISJCheckBox allowedOPTIONSCheckbox;

	// CheckBox showing PUT allowed or not
	private IBISJCheckBox allowedPUTCheckbox;

	// CheckBox showing Delete allowed or not
	private IBISJCheckBox allowedDELETECheckbox;

	// CheckBox showing Patch allowed or not
	private IBISJCheckBox allowedPATCHCheckbox;

    /**
     * gets the CORS allowed headers from the configuration panel
     */
    private IBISJTextField allowedHeaders;

    /**
     * gets the CORS allowed credentials from the configuration panel
     */
    private IBISJCheckBox allowedCredentials;

    /**
     * gets the CORS allowed max age from the configuration panel
     */
    private IBISJSpinner allowedMaxAge;

    /**
     * Data model object
     */
    private CORSSettingsModel corsSettingsModel;

    /**
     * init must run first because it creates the components that setDefaults reads and writes.
     */
    public CORSSettingsPanel() {
        init();
        prepareComponents();
    }

    /**
     * Rows appear top to bottom in the order of the addAsRow calls; each label text is followed by
     * " :".
     */
    private void init() {
        Component panelAllowedOrigins = createAllowedOriginsPanel();
        Component panelAllowedMethods = createAllowedMethodsPanel();
        Component panelAllowedHeaders = createAllowedHeadersPanel();
        Component panelAllowedCredentials = createAllowedCredentialsPanel();
        Component panelMaxAge = createMaxActivePanel();
        addAsRow(new IBISJLabel(RESTConnectorClient.getLangString("RESTConnector.ListenerWizardPanel.CORSAllowedOrigins") + " :"),
                panelAllowedOrigins);
        addAsRow(new IBISJLabel(RESTConnectorClient.getLangString("RESTConnector.ListenerWizardPanel.CORSAllowedMethods") + " :"),
                panelAllowedMethods);
        addAsRow(new IBISJLabel(RESTConnectorClient.getLangString("RESTConnector.ListenerWizardPanel.CORSAllowedHeaders") + " :"),
                panelAllowedHeaders);
        addAsRow(new IBISJLabel(RESTConnectorClient.getLangString("RESTConnector.ListenerWizardPanel.CORSAllowedCredentials") + " :"),
                panelAllowedCredentials);
        addAsRow(new IBISJLabel(RESTConnectorClient.getLangString("RESTConnector.ListenerWizardPanel.CORSAllowedMaxAge") + " :"),
                panelMaxAge);
    }

    /**
     * With true, every default branch in setDefaults runs, whatever the fields hold.
     */
    private void prepareComponents() {
    	setDefaults(true);
    }

    private Component createAllowedOriginsPanel() {
        allowedOrigins = IBISComponentFactory.createTextField()
                .withName("AllowedOrigins");
        // Whitespace is refused here; values read back are still trimmed after splitting on
        // commas.
        allowedOrigins.setAllowWhitespaces(false);
        allowedOrigins.setHint(ALLOWED_ORIGINS_EXAMPLE);
        allowedOrigins.setToolTipText(RESTConnectorClient.getLangString("RESTConnector.ListenerWizardPanel.CORSAllowedOrigins.ToolTip"));
        return allowedOrigins;
    }

	/**
	 * GET, POST and OPTIONS start checked and PUT, PATCH and DELETE start unchecked, so a fresh
	 * panel saves ["GET","POST","OPTIONS"].
	 */
	private Component createAllowedMethodsPanel() {
		allowedGETCheckbox = IBISComponentFactory.createCheckBox("GET").withName("AllowedMethodGET");
		allowedGETCheckbox.setSelected(true);
		allowedPOSTCheckbox = IBISComponentFactory.createCheckBox("POST").withName("AllowedMethodPOST");
		allowedPOSTCheckbox.setSelected(true);
		allowedOPTIONSCheckbox = IBISComponentFactory.createCheckBox("OPTIONS").withName("AllowedMethodPOST");
		allowedOPTIONSCheckbox.setSelected(true);
		allowedPUTCheckbox = IBISComponentFactory.createCheckBox("PUT").withName("AllowedMethodPUT");
		allowedPATCHCheckbox = IBISComponentFactory.createCheckBox("PATCH").withName("AllowedMethodPATCH");
		allowedDELETECheckbox = IBISComponentFactory.createCheckBox("DELETE").withName("AllowedMethodDELETE");
		IBISJPanel boxes = new IBISJPanel(new FlowLayout());
		boxes.add(allowedGETCheckbox);
		boxes.add(allowedPOSTCheckbox);
		boxes.add(allowedOPTIONSCheckbox);
		boxes.add(allowedPUTCheckbox);
		boxes.add(allowedPATCHCheckbox);
		boxes.add(allowedDELETECheckbox);
		return boxes;
	}

    private Component createAllowedHeadersPanel() {
        allowedHeaders = IBISComponentFactory.createTextField()
                .withName("AllowedHeaders");
        allowedHeaders.setAllowWhitespaces(false);
        allowedHeaders.setHint(ALLOWED_HEADERS_EXAMPLE);
        allowedHeaders.setToolTipText(RESTConnectorClient.getLangString("RESTConnector.ListenerWizardPanel.CORSAllowedHeaders.ToolTip"));
        return allowedHeaders;
    }
    private Component createAllowedCredentialsPanel() {
    	// The box has an empty caption; its meaning comes from the row label added in init.
    	allowedCredentials = IBISComponentFactory.createCheckBox("").withName("AllowedCredentials");
    	return allowedCredentials;
    }
    /**
     * The initial 600 matches the model's default max age. The range is 0 to Integer.MAX_VALUE in
     * steps of 1, so negative ages cannot be entered.
     */
    private Component createMaxActivePanel() {
        int minValue = 0;
        int maxValue = Integer.MAX_VALUE;
        int stepSize = 1;
        SpinnerModel model = new SpinnerNumberModel(600, minValue, maxValue, stepSize);
        allowedMaxAge = IBISComponentFactory.createSpinner(model).withName("AllowedMaxAge");
        IBISJPanel panel = new IBISJPanel(new BorderLayout(5, 5));
        panel.add(allowedMaxAge, BorderLayout.CENTER);
        // The label states the unit; the stored value is the bare number of seconds.
        panel.add(new IBISJLabel(" sec"), BorderLayout.EAST);
        return panel;
    }
    /**
     * Sets the default values for components
     */
    public void setDefaults(boolean addDefaultsForAllFields) {
        // With false, each branch runs only for a field that is empty or unchecked. The methods
        // branch runs if any one box is unchecked, and the credentials branch only when the box is
        // clear, where it sets it clear again.
        if (addDefaultsForAllFields || allowedOrigins.getText().isEmpty() ) {
        	setAllowedOrigins(" ");
        }
        if (addDefaultsForAllFields || !allowedGETCheckbox.isSelected() || !allowedPOSTCheckbox.isSelected() || !allowedOPTIONSCheckbox.isSelected() || !allowedPUTCheckbox.isSelected() || !allowedPATCHCheckbox.isSelected() || !allowedDELETECheckbox.isSelected()) {
        	setAllowedMethods();
        }
        if (addDefaultsForAllFields || allowedHeaders.getText().isEmpty()) {
        	setAllowedHeaders(" ");
        }
        if (addDefaultsForAllFields || !allowedCredentials.isSelected()) {
        	setAllowedCredentials();
        }
    }

	/**
	 * A value counted as not set by StringUtil only refreshes the hint; the current text is left
	 * untouched in that case.
	 */
	public void setAllowedOrigins(String allowedOriginsValue) {
    	if (StringUtil.isNotSet(allowedOriginsValue)) {
    		allowedOrigins.setHint(ALLOWED_ORIGINS_EXAMPLE);
    	} else {
    		allowedOrigins.setText(allowedOriginsValue);
    	}
    }

	/**
	 * Each box is given its own current state, so the selections stay exactly as they were.
	 */
	public void setAllowedMethods() {
		allowedGETCheckbox.setSelected(allowedGETCheckbox.isSelected());
		allowedPOSTCheckbox.setSelected(allowedPOSTCheckbox.isSelected());
		allowedOPTIONSCheckbox.setSelected(allowedOPTIONSCheckbox.isSelected());
		allowedPUTCheckbox.setSelected(allowedPUTCheckbox.isSelected());
		allowedPATCHCheckbox.setSelected(allowedPATCHCheckbox.isSelected());
		allowedDELETECheckbox.setSelected(allowedDELETECheckbox.isSelected());
	}

	public void setAllowedHeaders(String allowedHeadersValue) {
		if (StringUtil.isNotSet(allowedHeadersValue)) {
			allowedHeaders.setHint(ALLOWED_HEADERS_EXAMPLE);
		} else {
			allowedHeaders.setText(allowedHeadersValue);
		}
	}

	/**
	 * Used only as a default; loading a model sets the box from the model instead.
	 */
	public void setAllowedCredentials() {
		allowedCredentials.setSelected(false);
	}

    /**
     * The model is built from the fields only on the first call with none held. Later calls return
     * the same object, even if the fields have since changed.
     */
    public CORSSettingsModel getModel() {
        if (corsSettingsModel == null) {
            savePanel();
        }
        return corsSettingsModel;
    }

    public void savePanel() {
        // Each save makes a new model with its own property handler, so a model returned earlier
        // is not updated by later saves.
        corsSettingsModel = new CORSSettingsModel();
        corsSettingsModel.setCORSAllowedOrigins(getAllowedOrigins());
        corsSettingsModel.setCORSAllowedMethods(getAllowedMethods());
        // Despite its name, getAllowedStrings reads the headers field.
        corsSettingsModel.setCORSAllowedHeaders(getAllowedStrings());
        corsSettingsModel.setCORSAllowCredentials(getAllowedCredentials());
        corsSettingsModel.setCORSAllowedMaxAge(getAllowedMaxAge());
    }

    private String[] getAllowedOrigins() {
    	String allowedOriginsText = allowedOrigins.getText();
		if (StringUtil.isSet(allowedOriginsText)) {
        String[] split = allowedOriginsText.split(",");
        return Arrays.stream(split).map(String::trim).toArray(String[]::new);
		}
		return new String[] {};
    }

	/**
	 * The order is always GET, POST, OPTIONS, PUT, PATCH, DELETE, whatever order the boxes were
	 * ticked in. With nothing ticked, the result is an empty array.
	 */
	private String[] getAllowedMethods() {
		List<String> list = new ArrayList<String>();
		if (allowedGETCheckbox.isSelected()) {
			list.add("GET");
		}
		if (allowedPOSTCheckbox.isSelected()) {
			list.add("POST");
		}
		if (allowedOPTIONSCheckbox.isSelected()) {
			list.add("OPTIONS");
		}
		if (allowedPUTCheckbox.isSelected()) {
			list.add("PUT");
		}
		if (allowedPATCHCheckbox.isSelected()) {
			list.add("PATCH");
		}
		if (allowedDELETECheckbox.isSelected()) {
			list.add("DELETE");
		}
		return list.toArray(new String[] {});
	}

	private String[] getAllowedStrings() {
		String allowedHeadersText = allowedHeaders.getText();
		if (StringUtil.isSet(allowedHeadersText)) {
			// Parsed the same way as origins: "Content-Type, Content-Encoding" gives
			// ["Content-Type","Content-Encoding"].
			String[] split = allowedHeadersText.split(",");
			return Arrays.stream(split).map(String::trim).toArray(String[]::new);
		}
		return new String[] {};
	}

	private boolean getAllowedCredentials() {
		return allowedCredentials.isSelected();
	}

	private int getAllowedMaxAge() {
		// The spinner's number model was created with int values, so the value is an Integer and
		// the cast unboxes it.
		return (int) allowedMaxAge.getValue();
	}

    /**
     * With null, the held model and all fields stay unchanged.
     */
    public void setModel(CORSSettingsModel model) {
        if (model != null) {
        	// A copy is kept, so later saves or edits here do not write into the caller's model.
        	corsSettingsModel = model.getCORSSettingsModel();
        }
        // Fields are filled from the caller's model; it holds the same values as the stored copy.
        setPropertiesToFields(model);
    }

    /**
     * Sets CORS related values to related fields
     *
     * @param model
     */
    private void setPropertiesToFields(CORSSettingsModel model) {
    	if (model == null) {
			return;
		}
    	setCORSAllowedOriginsField(model.getCORSAllowedOrigins());
    	setAllowedMethodsField(model.getCORSAllowedMethods());
    	setAllowedHeadersField(model.getCORSAllowedHeaders());
    	setAllowedCredentialsField(model.getCORSAllowCredentials());
    	setAllowedMaxAgeField(model.getCORSAllowedMaxAge());
    }

	private void setCORSAllowedOriginsField(String[] allowedOrigins) {
		// The joined text uses commas without spaces, for example ["a","b"] becomes "a,b", which
		// getAllowedOrigins splits back into the same two entries.
		String list = String.join(",", allowedOrigins);
		if (StringUtil.isNotSet(list)) {
			// The text is cleared before the hint is set so stale origins are not left showing.
			this.allowedOrigins.setText("");
			this.allowedOrigins.setHint(ALLOWED_ORIGINS_EXAMPLE);
		} else {
			this.allowedOrigins.setText(list);
		}
	}

	private void setAllowedMethodsField(String[] allowedMethods) {
		// All boxes are cleared first, then each method in the array is checked. Unknown names and
		// other spellings, such as "get", are ignored.
		allowedGETCheckbox.setSelected(false);
		allowedPOSTCheckbox.setSelected(false);
		allowedOPTIONSCheckbox.setSelected(false);
		allowedPUTCheckbox.setSelected(false);
		allowedPATCHCheckbox.setSelected(false);
		allowedDELETECheckbox.setSelected(false);
		Arrays.stream(allowedMethods).forEach(method -> {
			if ("GET".equals(method)) {
				allowedGETCheckbox.setSelected(true);
			} else if ("POST".equals(method)) {
				allowedPOSTCheckbox.setSelected(true);
			} else if ("PUT".equals(method)) {
				allowedPUTCheckbox.setSelected(true);
			} else if ("OPTIONS".equals(method)) {
				allowedOPTIONSCheckbox.setSelected(true);
			} else if ("PATCH".equals(method)) {
				allowedPATCHCheckbox.setSelected(true);
			} else if ("DELETE".equals(method)) {
				allowedDELETECheckbox.setSelected(true);
			}
		});
	}

	private void setAllowedHeadersField(String[] allowedHeaders) {
    	// Joined and cleared in the same way as the origins field.
    	String list = String.join(",", allowedHeaders);
    	if (StringUtil.isNotSet(list)) {
			this.allowedHeaders.setText("");
			this.allowedHeaders.setHint(ALLOWED_HEADERS_EXAMPLE);
		} else {
			this.allowedHeaders.setText(list);
		}
    }

	private void setAllowedCredentialsField(boolean allowCredentials) {
		allowedCredentials.setSelected(allowCredentials);
	}

    private void setAllowedMaxAgeField(int maxAge) {
    	// The spinner model's 0 to Integer.MAX_VALUE bounds apply to the value loaded here.
    	allowedMaxAge.setValue(maxAge);
    }

    /**
     * No field is checked, so the dialog's OK is never blocked by this panel.
     */
    public boolean validateDialog() {
        return true;
    }

}
