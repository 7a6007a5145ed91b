/*
 * Wizard page where the three editable text resources of a web application module are entered: a
 * login/error page in HTML, a custom script in JavaScript and a custom layout in CSS. A combo box
 * picks which of three editors in a card panel is visible, and it enables the two reset buttons
 * only for the login editor. In new mode the login editor starts with the error template. In edit
 * and view mode, setFields copies the three model properties into the editors. savePanel writes
 * all three editors back under the same keys, and before the page is shown the rights management
 * panel is registered as the next wizard step.
 */
package com.velnonex.ibis.plugins.webapplication.ui.module;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.common.IBISClient;
import com.velnonex.ibis.configuration.module.wizard.ModuleEditorWizardBasePanel;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJButton;
import com.velnonex.ibis.configuration.ui.components.IBISJComboBox;
import com.velnonex.ibis.configuration.ui.components.IBISJPanel;
import com.velnonex.ibis.configuration.ui.dialog.DialogPanel;
import com.velnonex.ibis.configuration.ui.dialog.cells.DlgCellFilled;
import com.velnonex.ibis.configuration.ui.dialog.cells.DlgCellSmallButton;
import com.velnonex.ibis.configuration.ui.panels.CardLayoutPanel;
import com.velnonex.ibis.configuration.ui.wizard.WizardErrors;
import com.velnonex.ibis.configuration.utils.xmltree.MimeTypes;
import com.velnonex.ibis.configuration.utils.xmltree.XmlPanel;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.I_IBISClientInterface;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.ByteArrayOutputStream;

/**
 * configuration wizard - internal resources will be needed if we have a web
 * application module. A web application needs some internal resources like the
 * form template for login page or some JavaScript instruction for error
 * handling.
 */
@SuppressWarnings("serial")
public class WebApplicationInternalResourcesPanel extends ModuleEditorWizardBasePanel {

	/**
	 * Logger for failed downloads of the default login page; the instance initializer below sets
	 * it before the constructor body runs.
	 */
	private final IBISTracer tracer;
	{
		tracer = IBISTracer.getTracer(WebApplicationInternalResourcesPanel.class);
	}

	/**
	 * These strings are shown in the combo box, compared with equals in the item listener and
	 * passed to setSelectedItem in setFields, so a change here affects all three uses; PAGES fixes
	 * their order in the list.
	 */
	private static final String LOGIN_PAGE = "LoginPage/ErrorPage";
	private static final String CUSTOM_SCRIPT_PAGE = "CustomScript";
	private static final String CUSTOM_LAYOUT_PAGE = "CustomLayout";
	private static final String[] PAGES = new String[] {
		LOGIN_PAGE,
		CUSTOM_SCRIPT_PAGE,
		CUSTOM_LAYOUT_PAGE
	};
	
	/**
	 * Card names under which createHTMLEditorPanel registers the three editor panels, and which
	 * showPage later shows.
	 */
	private static final String CARD_LOGIN = "card_login";
	private static final String CARD_SCRIPT = "card_script";
	private static final String CARD_LAYOUT = "card_layout";

	/**
	 * Model property keys, one per editor: setFields reads them and savePanel writes them.
	 */
	private static final String PROPERTY_KEY_WEB_APP_LOGIN_PAGE = "WebAppLoginPage";
	private static final String PROPERTY_KEY_WEB_APP_CUSTOM_SCRIPT = "WebAppCustomScript";
	private static final String PROPERTY_KEY_WEB_APP_CUSTOM_LAYOUT = "WebAppCustomLayout";
	
	/**
	 * Markup written into the login editor by the reset-error-page button and in new mode: a
	 * clickable div with id isErrorMessage whose onclick reloads the current page.
	 */
	public static final String DEFAULT_ERROR_TEMPLATE = "<div "
			+ "style=\"cursor:pointer; color: firebrick; font-family: verdana, arial, sans-serif; font-size: 10pt;\""
			+ " onclick=\"window.location.href=window.location.href\"" + " id=\"isErrorMessage\"></div>";

	private IBISJComboBox cmbResource;
	private IBISJButton btnDefaultLoginPage;
	private IBISJButton btnDefaultErrorPage;
	private XmlPanel loginXmlPanel;
	private XmlPanel scriptXmlPanel;
	private XmlPanel layoutXmlPanel;
	/**
	 * Card panel holding the three editors; only the card last named to showPage is visible.
	 */
	private CardLayoutPanel htmlEditorPanel;

	public WebApplicationInternalResourcesPanel() {
		setTitle(getLangString("WebAppInternalResources"));
	}

	@Override
	public String getDescription() {
		return getLangString("WebAppInternalResourcesDescription");
	}

	@Override
	protected void initializePanel() {
		// createButtonPanel runs before the editors exist, but its listeners only reach the
		// editors when events fire, and by then both halves have been built.
		IBISJPanel panel = new IBISJPanel(new BorderLayout(5, 5));
		panel.add(createButtonPanel(), BorderLayout.NORTH);
		panel.add(createHTMLEditorPanel(), BorderLayout.CENTER);

		addCentered(panel);
	}

	private IBISJPanel createButtonPanel() {
		DialogPanel panel = new DialogPanel();

		this.cmbResource = (IBISJComboBox) IBISComponentFactory.createComboBox(PAGES).withName("Resource");
		cmbResource.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				// Only SELECTED events act, so the DESELECTED event of the previous item is
				// ignored. Both reset buttons are disabled first and re-enabled only for the login
				// entry, because both write into the login editor.
				if (e.getStateChange() == ItemEvent.SELECTED) {
					btnDefaultErrorPage.setEnabled(false);
					btnDefaultLoginPage.setEnabled(false);
					if (e.getItem().equals(LOGIN_PAGE)) {
						btnDefaultErrorPage.setEnabled(true);
						btnDefaultLoginPage.setEnabled(true);
						showLoginPage();
					}
					else if (e.getItem().equals(CUSTOM_SCRIPT_PAGE)) {
						showScriptPage();
					} else {
						showLayoutPage();
					}
				}
			}
		});

		btnDefaultLoginPage = IBISComponentFactory.createButton(
				getLangString("WebAppResetLoginPage")).withName
						("DefaultLoginPage");
		btnDefaultLoginPage.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// With no client instance the click does nothing.
				I_IBISClientInterface client = IBISClient.getInstance();
				if (client != null) {
					try {
						/* read content of Login.html */
						ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
						// Downloads Login.html from config.form for the current user into memory;
						// the editor is overwritten only after the download returns without an
						// exception.
						client.downloadFile(CurrentUser.getName(), "Login.html", "config.form", outputStream);
						// toString decodes the downloaded bytes with the platform default charset.
						String loginPage = outputStream.toString();
						/* set loginpage content into panel */
						loginXmlPanel.getTextComponent().setText(loginPage);
					} catch (VelnonexException ex) {
						// On failure the editor keeps its previous text and only a warning is
						// logged.
						tracer.warn("Read default login page: ", ex);
					}
				}
			}
		});

		btnDefaultErrorPage = IBISComponentFactory.createButton(getLangString("WebAppResetErrorPage"))
				.withName("DefaultErrorPage");
		btnDefaultErrorPage.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				setDefaultErrorPageContent();
			}
		});

		// One row holding the label key, the combo filling the width, then the two small buttons.
		panel.addAsRow("WebAppResourceLabel", new DlgCellFilled(cmbResource), new DlgCellSmallButton(btnDefaultLoginPage),
				new DlgCellSmallButton(btnDefaultErrorPage));

		return panel;
	}

	private IBISJPanel createHTMLEditorPanel() {
		// Cards are added in the order login, script, layout, and their names must match the CARD_
		// constants used by showPage.
		htmlEditorPanel = new CardLayoutPanel(5, 5);
		htmlEditorPanel.addCard(createLoginPage(), CARD_LOGIN);
		htmlEditorPanel.addCard(createScriptPage(), CARD_SCRIPT);
		htmlEditorPanel.addCard(createLayoutPage(), CARD_LAYOUT);
		
		return htmlEditorPanel;
	}

	private IBISJPanel createLoginPage() {
		IBISJPanel panel = new IBISJPanel(new BorderLayout());
		// Text-only HTML editor: the menu is turned off, the tree view is removed and the text
		// view is selected, starting from empty data.
		loginXmlPanel = new XmlPanel("");
		loginXmlPanel.setMenuEnable(false);
		loginXmlPanel.removeView("tree");
		loginXmlPanel.setView("text");
		loginXmlPanel.setData("", MimeTypes.textMimeType);
		loginXmlPanel.setSyntaxEditingStyle(null, "text/html");
		panel.add(loginXmlPanel, BorderLayout.CENTER);
		
		return panel;
	}
	
	private IBISJPanel createScriptPage() {
		IBISJPanel panel = new IBISJPanel(new BorderLayout());
		// Same setup as the login editor, but with JavaScript highlighting.
		scriptXmlPanel = new XmlPanel("");
		scriptXmlPanel.setMenuEnable(false);
		scriptXmlPanel.removeView("tree");
		scriptXmlPanel.setView("text");
		scriptXmlPanel.setData("", MimeTypes.textMimeType);
		scriptXmlPanel.setSyntaxEditingStyle(null, "text/javascript");
		panel.add(scriptXmlPanel, BorderLayout.CENTER);
		
		return panel;
	}
	
	private IBISJPanel createLayoutPage() {
		IBISJPanel panel = new IBISJPanel(new BorderLayout());
		// Same setup as the login editor, but with CSS highlighting.
		layoutXmlPanel = new XmlPanel("");
		layoutXmlPanel.setMenuEnable(false);
		layoutXmlPanel.removeView("tree");
		layoutXmlPanel.setView("text");
		layoutXmlPanel.setData("", MimeTypes.textMimeType);
		layoutXmlPanel.setSyntaxEditingStyle(null, "text/css");
		panel.add(layoutXmlPanel, BorderLayout.CENTER);
		
		return panel;
	}
	
	void showLoginPage() {
		showPage(CARD_LOGIN);
	}
	
	
	void showScriptPage() {
		showPage(CARD_SCRIPT);
	}
	
	
	void showLayoutPage() {
		showPage(CARD_LAYOUT);
	}

	private void showPage(String pageName) {
		htmlEditorPanel.showCard(pageName);
	}

	/**
	 * Sets the right management panel as the next panel
	 */
	@Override
	protected void setNextPanel() {
		// The link is keyed by class names, so the sequence manager finds both panels by their
		// fully qualified names.
		this.getSequenceManager().setNext(WebApplicationInternalResourcesPanel.class.getName(),
				WebApplicationRightManagementPanel.class.getName());
	}

	/**
	 * Sets the default error page content
	 */
	void setDefaultErrorPageContent() {
		// Replaces the whole text of the login editor, so any login page content typed or
		// downloaded there is lost.
		loginXmlPanel.getTextComponent().setText(DEFAULT_ERROR_TEMPLATE);
	}

	/**
	 * is called to prepare all components that we need.
	 */
	@Override
	protected void prepareComponents() {

	}

	/**
	 * sets default content of login page.
	 */
	@Override
	public void prepareElementsForModeNew() {
		super.prepareElementsForModeNew();
		// New modules start with the error template in the login editor; this call leaves the
		// script and layout editors untouched.
		setDefaultErrorPageContent();
	}

	@Override
	public void prepareElementsForModeEdit() {
		super.prepareElementsForModeEdit();
		setFields();
	}

	@Override
	public void prepareBeforeShow() {
		// This runs before every showing, so the next-panel link is registered again each time the
		// page appears.
		prepareComponents();
		setNextPanel();
	}

	@Override
	public void prepareElementsForModeView() {
		super.prepareElementsForModeView();
		setFields();
	}

	//TODO check if there is at least one content
	private void setFields() {
		// Each key that is present overwrites its editor, even with an empty value. The combo
		// selection follows the last non-empty resource in the order login, script, layout: with
		// login and layout content set, layout is selected last. If the selection changes, the
		// item listener shows the matching card. If no resource has content, the selection stays
		// as it was.
		if (getModel().containsProperty(PROPERTY_KEY_WEB_APP_LOGIN_PAGE)) {
			String loginPageContent = getModel().getProperty(PROPERTY_KEY_WEB_APP_LOGIN_PAGE, "");
			loginXmlPanel.getTextComponent().setText(loginPageContent);
			if (StringUtil.isSet(loginPageContent)) {
				cmbResource.setSelectedItem(LOGIN_PAGE);
			}
		}
		
		if (getModel().containsProperty(PROPERTY_KEY_WEB_APP_CUSTOM_SCRIPT)) {
			String customScriptContent = getModel().getProperty(PROPERTY_KEY_WEB_APP_CUSTOM_SCRIPT, "");
			scriptXmlPanel.getTextComponent().setText(customScriptContent);
			if (StringUtil.isSet(customScriptContent)) {
				cmbResource.setSelectedItem(CUSTOM_SCRIPT_PAGE);
			}
		}
		
		if (getModel().containsProperty(PROPERTY_KEY_WEB_APP_CUSTOM_LAYOUT)) {
			String customLayoutContent = getModel().getProperty(PROPERTY_KEY_WEB_APP_CUSTOM_LAYOUT, "");
			layoutXmlPanel.getTextComponent().setText(customLayoutContent);
			if (StringUtil.isSet(customLayoutContent)) {
				cmbResource.setSelectedItem(CUSTOM_LAYOUT_PAGE);
			}
		}
	}

	/**
	 * returns null (no validation required).
	 */
	@Override
	public WizardErrors validatePanel() {
		return null;
	}

	@Override
	public void savePanel() {
		// All three keys are written on every save, including those of empty editors, so a later
		// setFields finds every key present.
		saveLoginPage();
		saveCustomScriptPage();
		saveCustomLayoutPage();
	}
	
	private void saveLoginPage() {
		getModel().setProperty(PROPERTY_KEY_WEB_APP_LOGIN_PAGE, loginXmlPanel.getText());
	}
	
	private void saveCustomScriptPage() {
		getModel().setProperty(PROPERTY_KEY_WEB_APP_CUSTOM_SCRIPT, scriptXmlPanel.getText());
	}
	
	private void saveCustomLayoutPage() {
		getModel().setProperty(PROPERTY_KEY_WEB_APP_CUSTOM_LAYOUT, layoutXmlPanel.getText());
	}
}
