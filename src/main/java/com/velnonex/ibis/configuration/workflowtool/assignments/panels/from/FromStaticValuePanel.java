/*
 * Edits a static source value for an assignment as XML, as plain text or as a masked password. Two
 * radio buttons switch an XmlPanel between XML and text mode through showHideXmlPane, which
 * reparses the current text. When the target's property category is "Password", a password field
 * takes the XmlPanel's place. showData loads a FromStaticValue into the widgets,
 * getCurrentFromData writes them back into that object or builds a new one, and clearData resets
 * everything. User edits mark the parent panel changed; edits to XML text go through a timer, so
 * validation runs only once typing pauses.
 */
package com.velnonex.ibis.configuration.workflowtool.assignments.panels.from;

import com.velnonex.ibis.configuration.ui.ISMenu;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJPanel;
import com.velnonex.ibis.configuration.ui.components.IBISJPasswordField;
import com.velnonex.ibis.configuration.ui.components.IBISJRadioButton;
import com.velnonex.ibis.configuration.ui.layout.PropertyLayout;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.utils.IconConstants;
import com.velnonex.ibis.configuration.utils.ImageServer;
import com.velnonex.ibis.configuration.utils.xmltree.MimeTypes;
import com.velnonex.ibis.configuration.utils.xmltree.XmlPanel;
import com.velnonex.ibis.configuration.utils.xmltree.XmlPanelUtil;
import com.velnonex.ibis.configuration.utils.xmltree.XmlTextArea;
import com.velnonex.ibis.configuration.utils.xsd.XsdConstants;
import com.velnonex.ibis.configuration.workflowtool.assignments.panels.AbstractAssignmentPanel;
import com.velnonex.ibis.configuration.workflowtool.assignments.panels.AbstractAssignmentSourceOrTargetPanel;
import com.velnonex.ibis.configuration.workflowtool.assignments.panels.to.AssignmentTargetPanel;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.XmlUtil;
import com.velnonex.ibis.utils.workflow.assignments.I_SingleAssignment;
import com.velnonex.ibis.utils.workflow.assignments.from.FromStaticValue;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.Timer;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.xml.namespace.QName;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;

public class FromStaticValuePanel extends AbstractAssignmentSourceOrTargetPanel implements
		AssignmentSourcePanel, ActionListener {
	private static final long serialVersionUID = 1L;

	/**
	 * The assignment being edited. It is null until showData or getCurrentFromData sets it and
	 * again after clearData; panelActivated reads null as a new assignment.
	 */
	private FromStaticValue fromSV;
	private final IBISJRadioButton xmlButton;
	private final IBISJRadioButton textButton;
	private final XmlPanel srcStaticValueXmlPanel;
	/**
	 * Popup entries added in the constructor that setReadOnly removes again.
	 */
	private final List<JMenuItem> editModeXmlPanelMenuItems = new ArrayList<JMenuItem>();
	private final JLabel srcStaticValuePasswordLabel;
	private final IBISJPasswordField srcStaticValuePasswordText;
	/**
	 * Kept so that showPasswordField does not re-enable the radio buttons after setReadOnly.
	 */
	private boolean readOnly = false;
	/**
	 * Set while code itself changes the radio selection, so the xmlButton listener does not run
	 * showHideXmlPane again in the middle of that change.
	 */
	private boolean disableXmlButtonListener = false;
	/**
	 * Created only when the parent is editable, so every use checks it for null.
	 */
	private DeferredChangeNotifier xmlTextChangedNotifier;

	protected static final String CMD_SAMPLE_FROM_TARGETTYPE = "ModuleDataAssignments.Edit.Dialog.CreateSampleForTargetType";

	public FromStaticValuePanel(AbstractAssignmentPanel parent) {
		super(parent, I_SingleAssignment.From.Type.STATIC_VALUE, BasePanel
				.getLangString("ModuleDataAssignments.Edit.Dialog.Type.StaticValue"));

		setLayout(new BorderLayout());

		IBISJPanel topPanel = new IBISJPanel(new PropertyLayout());
		IBISJPanel firstRow = new IBISJPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
		firstRow.add(new JLabel(BasePanel.getLangString("ModuleDataAssignments.Edit.Dialog.Type")
				+ " "));
		ButtonGroup group = new ButtonGroup();

		xmlButton = IBISComponentFactory.createRadioButton(
				BasePanel.getLangString("ModuleDataAssignments.Edit.Dialog.TypeXml") + " ")
				.withName("XML");
		// Only xmlButton has a listener. Because both buttons share one ButtonGroup, selecting
		// textButton deselects xmlButton and fires this listener with isSelected false, which
		// switches to text mode.
		xmlButton.addItemListener(e -> {
			if (disableXmlButtonListener) {
				return;
			}
			Tracer.debug("xmlButton itemStateChanged");
			showHideXmlPane(xmlButton.isSelected());
		});
		textButton = IBISComponentFactory.createRadioButton(
				BasePanel.getLangString("ModuleDataAssignments.Edit.Dialog.TypeText") + " ")
				.withName("Text");
		textButton.setEnabled(true);

		firstRow.add(xmlButton);
		firstRow.add(textButton);

		group.add(xmlButton);
		group.add(textButton);

		topPanel.add(firstRow, "FullRow");

		srcStaticValuePasswordLabel = new JLabel(BasePanel
				.getLangString("ModuleDataAssignments.Edit.Dialog.Value"));
		srcStaticValuePasswordLabel.setAlignmentY(Component.TOP_ALIGNMENT);
		srcStaticValuePasswordLabel.setVisible(false);
		topPanel.add(srcStaticValuePasswordLabel);
		srcStaticValuePasswordText = IBISComponentFactory.createPasswordField()
				.withName("StaticValuePassword");
		srcStaticValuePasswordText.setVisible(false);
		topPanel.add(srcStaticValuePasswordText);

		add(topPanel, BorderLayout.NORTH);

		srcStaticValueXmlPanel = new XmlPanel(
				BasePanel.getLangString("ModuleDataAssignments.Edit.Dialog.Value"));
		// TODO Muss das so global sein??
		srcStaticValueXmlPanel.setUndoSupport(getParentPanel().getParentDialog());
		// if creating this menu item here is ok, then in AbstractAssignmentSourceOrTargetPanel
		// as well!
		JMenuItem createSampleMenuItem = createSampleMenuItem();
		editModeXmlPanelMenuItems.add(createSampleMenuItem);
		srcStaticValueXmlPanel.addPopup(createSampleMenuItem, 1);
		XmlPanelUtil.addRepositoryLoader(srcStaticValueXmlPanel);
		XmlPanelUtil.addClipboardLoader(srcStaticValueXmlPanel);
		srcStaticValueXmlPanel.getLoaderMenu().addSeparator();
		XmlPanelUtil.addURLLoader(srcStaticValueXmlPanel);
		editModeXmlPanelMenuItems.add(srcStaticValueXmlPanel.getLoaderMenu());
		srcStaticValueXmlPanel.setVisible(true);

		srcStaticValueXmlPanel.setPreferredSize(new Dimension(0, 107));
		add(srcStaticValueXmlPanel, BorderLayout.CENTER);
		// Runs last because the listeners attach to the fields built above.
		installChangeListeners();
	}

	private void installChangeListeners() {
		/*
		 * make sure the workflow is only modified when this occurred through user modification
		 */
		if (getParentPanel().isReadOnly()) {
			return;
		}

		DocumentListener docListener = new DocumentListener() {
			// Attribute changes do not alter the value, so they are not reported.
			@Override
			public void changedUpdate(DocumentEvent e) {
			}

			@Override
			public void insertUpdate(DocumentEvent e) {
				getParentPanel().setChanged();
			}

			@Override
			public void removeUpdate(DocumentEvent e) {
				getParentPanel().setChanged();
			}
		};

		srcStaticValuePasswordText.getDocument().addDocumentListener(docListener);

		xmlTextChangedNotifier = new DeferredChangeNotifier();
		DocumentListener xmlPanelDocListener = new DocumentListener() {
			@Override
			public void changedUpdate(DocumentEvent e) {
			}

			@Override
			public void insertUpdate(DocumentEvent e) {
				// In XML mode the change goes to the notifier, which calls setChangedAndValidate
				// after a pause. In text mode the parent is marked changed at once, without
				// validation.
				if (xmlButton.isSelected()) {
					xmlTextChangedNotifier.setChanged();
				} else {
					getParentPanel().setChanged();
				}
			}

			@Override
			public void removeUpdate(DocumentEvent e) {
				if (xmlButton.isSelected()) {
					xmlTextChangedNotifier.setChanged();
				} else {
					getParentPanel().setChanged();
				}
			};
		};
		srcStaticValueXmlPanel.getTextComponent().getDocument()
				.addDocumentListener(xmlPanelDocListener);

		// Edits in the XmlPanel's tree view mark the parent changed at once.
		srcStaticValueXmlPanel.getTreeComponent().getModel()
				.addTreeModelListener(new TreeModelListener() {
					@Override
					public void treeNodesChanged(TreeModelEvent e) {
						getParentPanel().setChanged();
					}

					@Override
					public void treeNodesInserted(TreeModelEvent e) {
						getParentPanel().setChanged();
					}

					@Override
					public void treeNodesRemoved(TreeModelEvent e) {
						getParentPanel().setChanged();
					}

					@Override
					public void treeStructureChanged(TreeModelEvent e) {
						getParentPanel().setChanged();
					}
				});

	}

	/**
	 * The command string equals CMD_SAMPLE_FROM_TARGETTYPE, and this panel is the listener, so the
	 * item's clicks arrive in actionPerformed.
	 */
	protected final JMenuItem createSampleMenuItem() {
		ImageIcon newIcon = ImageServer.getInstance().getImageIcon(
				IconConstants.CONTEXT_MENU_NEW);
		return ISMenu.createCommandMenuItem(this,
				"ModuleDataAssignments.Edit.Dialog.CreateSampleForTargetType", newIcon);
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		String sourceText = BasePanel.getSourceText(e);

		// Commands with any other source text are ignored.
		if (sourceText.equals(CMD_SAMPLE_FROM_TARGETTYPE)) {
			AssignmentTargetPanel targetPanel = getParentPanel().getActiveTargetPanel();
			if (targetPanel != null) {
				// An XML sample is preferred and a text sample is the fallback. If the target
				// offers neither, the value is left alone, but the parent is still marked changed
				// and validated.
				Document doc = targetPanel.getSampleXmlForContentType();
				if (doc != null) {
					srcStaticValueXmlPanel.setData(doc, MimeTypes.xmlMimeType);
					// The flag stops the radio listener from running showHideXmlPane, which would
					// reparse the text and replace the document just set.
					disableXmlButtonListener = true;
					xmlButton.setSelected(true);
					disableXmlButtonListener = false;
				} else {
					String sampleString = targetPanel.getSampleStringForContentType();
					if (sampleString != null) {
						srcStaticValueXmlPanel.setData(sampleString, MimeTypes.textMimeType);
						disableXmlButtonListener = true;
						textButton.setSelected(true);
						disableXmlButtonListener = false;
					}
				}
				getParentPanel().setChangedAndValidate();
			}
		}
	}

	/**
	 * Switches to XML mode when doShow is true, otherwise to text mode.
	 * 
	 * @param doShow
	 *            true to show the value as XML
	 */
	private void showHideXmlPane(boolean doShow) {
		// The flag covers the whole method because the method selects buttons itself; it is
		// cleared at the end.
		disableXmlButtonListener = true;
		// Becomes false when the text fails to parse as XML; the error is then shown and the
		// buttons go back to text mode.
		boolean flag = true;
		((XmlTextArea) srcStaticValueXmlPanel.getComponent("text")).removeMimeTypeSupport();
		if (doShow) {
			((XmlTextArea) srcStaticValueXmlPanel.getComponent("text")).addMimeTypeSupportForXml();
			Document documentToShow = null;
			String currentStringValue = (String) srcStaticValueXmlPanel
					.getData("text/plain");

			// A null or empty value becomes an empty Document with no root element, so an empty
			// value can always switch to XML.
			if (currentStringValue != null && !currentStringValue.isEmpty()) {
				try {
					documentToShow = XmlUtil.getDocument(new StringReader(currentStringValue));

				} catch (VelnonexException e) {
					/**
					 * TODO: Use support by the XKruemel for all this?
					 */
					flag = false;
					IBISMessage.getInstance().showError(this, e.getMessage());
				}

			} else {
				// TODO; What then if .unmarshalled == false;
				// TODO: add invisible text comments to get CAMEL BODY type bind? Flag to use this
				// optionally?
				documentToShow = DocumentHelper.createDocument();
			}
			if (flag) {
				xmlButton.setSelected(true);
				textButton.setSelected(false);
				srcStaticValueXmlPanel.setDocument(documentToShow);
			} else {
				textButton.setSelected(true);
				xmlButton.setSelected(false);
			}

		} else {
			textModeStaticHandling();
		}
		// Runs after each switch, including the one made by clearData.
		getParentPanel().setChangedAndValidate();
		disableXmlButtonListener = false;
	}

	private void textModeStaticHandling() {
		String currentStringValue = (String) srcStaticValueXmlPanel.getData("text/plain");
		// The declaration is stripped only when the whole text starts with "<?xml" and ends with
		// "?>\n". The lazy (.+?) removes each declaration up to its first "?>", then trim drops
		// the newline; for example "<?xml version=\"1.0\"?>\n" becomes "".
		if (currentStringValue != null && currentStringValue.startsWith("<?xml")
				&& currentStringValue.endsWith("?>\n")) {
			// remove the markup statement when switching from XML to text mode
			// also remove leading new line, possibly other whitespace/non-whitespace before?
			// (see regex stuff in Java)
			// TODO: make this a utility class
			currentStringValue = currentStringValue.replaceAll("\\<\\?xml(.+?)\\?\\>", "").trim();
		}
		((XmlTextArea) srcStaticValueXmlPanel.getComponent("text")).addMimeTypeSupportForText();

		srcStaticValueXmlPanel.setData(currentStringValue, MimeTypes.textMimeType);

		// Called only from showHideXmlPane, whose flag keeps these selection changes from
		// re-entering it.
		if (xmlButton.isSelected()) {
			xmlButton.setSelected(false);
		}
		textButton.setSelected(true);

	}

	private void showPasswordField(boolean doShow) {
		if (!doShow) {
			// Hiding the password field switches back to text mode. When showing it, selecting
			// textButton deselects xmlButton if it was selected, and the listener then switches to
			// text mode as well.
			showHideXmlPane(false);
		} else {
			textButton.setSelected(true);

		}
		srcStaticValuePasswordLabel.setVisible(doShow);
		srcStaticValuePasswordText.setVisible(doShow);
		srcStaticValueXmlPanel.setVisible(!doShow);
		// The radio buttons stay disabled while the password field shows and after setReadOnly.
		xmlButton.setEnabled(!doShow && !readOnly);
		textButton.setEnabled(!doShow && !readOnly);
	}

	@Override
	public void clearData() {
		if (xmlTextChangedNotifier != null) {
			// Stops any pending deferred validation and turns deferral off until showData turns it
			// on again.
			xmlTextChangedNotifier.setTimerEnabled(false);
		}
		// Cleared first so the next getCurrentFromData builds a new assignment.
		fromSV = null;
		showHideXmlPane(false);
		srcStaticValueXmlPanel.setData("", MimeTypes.textMimeType);
		srcStaticValuePasswordText.setText("");
		showPasswordField(false);
	}

	@Override
	public I_SingleAssignment.From getCurrentFromData() {
		Document documentValue = null;
		String stringValue = null;

		// The value comes from whichever widget is in use: first the password field, then the XML
		// view, otherwise the text.
		if (srcStaticValuePasswordText.isVisible()) {
			char pw[] = srcStaticValuePasswordText.getPassword();
			stringValue = new String(pw);
		} else if (xmlButton.isSelected()) {
			// Unparseable XML text gives a Document with no root element. The check below then
			// stores stringValue, which is still null on this path, as a text value.
			// getInvalidPanelDataErrorMsg reports the same parse error.
			if (srcStaticValueXmlPanel.getView().equals("text")
					&& ((XmlTextArea) srcStaticValueXmlPanel.getTextComponent())
							.getXmlParsingError() != null) {
				// even if XML content cannot be parsed a XML assignment shall be
				// generated. So we have a document with no root element.
				documentValue = DocumentHelper.createDocument();
			} else {
				documentValue = (Document) srcStaticValueXmlPanel.getData("text/xml");
			}
		} else {
			stringValue = (String) srcStaticValueXmlPanel.getData("text/plain");
		}

		// An existing assignment is updated in place; otherwise a new one is created with the
		// matching constructor.
		if (fromSV != null) {
			if (documentValue != null && documentValue.getRootElement() != null) {
				fromSV.setElementValue(documentValue);
			} else {
				fromSV.setTextValue(stringValue);
			}
		} else {
			// no "from" data was passed so we create a new assignment
			if (documentValue != null && documentValue.getRootElement() != null) {
				fromSV = new FromStaticValue(documentValue);
			} else {
				fromSV = new FromStaticValue(stringValue);
			}
		}

		// The mask flag follows the password field's visibility, so both paths set it.
		fromSV.setPasswordOrMaskedString(srcStaticValuePasswordText.isVisible());

		return fromSV;
	}

	@Override
	public void showData(I_SingleAssignment.From from) {
		// The caller must pass a FromStaticValue; any other From type fails this cast.
		fromSV = (FromStaticValue) from;

		// The mode is switched first, while the old content is still loaded, and the new value is
		// written afterwards.
		showHideXmlPane(!fromSV.isTextInformationItem());

		if (fromSV.isTextInformationItem()) {
			if (fromSV.isPasswordOrMaskedString()) {
				srcStaticValuePasswordText.setText(fromSV.getTextValue());
				showPasswordField(true);
			} else {
				srcStaticValueXmlPanel.setData(fromSV.getTextValue(), MimeTypes.textMimeType);
			}
		} else {
			srcStaticValueXmlPanel.setDocument(fromSV.getElementValue());
		}

		// Deferral is turned on only after loading, so loading the value does not schedule a
		// deferred validation.
		if (xmlTextChangedNotifier != null) {
			xmlTextChangedNotifier.setTimerEnabled(true);
		}
	}

	@Override
	public void panelActivated() {
		// Only a new assignment guesses its mode from the target, for example password mode for a
		// "Password" category. This call requires an active target panel.
		if (fromSV == null) {
			// use allowed target type to guess assignment type
			String targetPropertyCategory = getParentPanel().getActiveTargetPanel()
					.getPropertyCategory();
			targetPropertyCategoryChanged(targetPropertyCategory);
		}
	}

	@Override
	public String getInvalidPanelDataErrorMsg() {
		// make sure wrong XML is not saved into the variable definition
		if (!srcStaticValuePasswordText.isVisible() && xmlButton.isSelected()
				&& srcStaticValueXmlPanel.getView().equals("text")) {
			return ((XmlTextArea) srcStaticValueXmlPanel.getTextComponent()).getXmlParsingError();
		} else {
			return null;
		}
	}

	@Override
	public void setReadOnly() {
		srcStaticValueXmlPanel.setEditable(false);
		srcStaticValueXmlPanel.setEditableItemEnable(false);
		srcStaticValueXmlPanel.setOpenItemEnable(false);
		srcStaticValuePasswordText.setEnabled(false);
		xmlButton.setEnabled(false);
		textButton.setEnabled(false);
		readOnly = true;
		// Removes the sample, repository, clipboard and URL loader entries, so a read-only value
		// cannot be replaced through the popup.
		for (JMenuItem menuItem : editModeXmlPanelMenuItems) {
			srcStaticValueXmlPanel.removePopup(menuItem);
		}
	}

	@Override
	public String getPropertyCategory() {
		if (srcStaticValuePasswordText.isVisible()) {
			// This is the same string that targetPropertyCategoryChanged checks for.
			return "Password";
		}
		return super.getPropertyCategory();
	}

	@Override
	public QName getSchemaBaseType() {
		// return appropriate types for items, which will be
		// inserted into the mapping editor tree
		if (xmlButton.isSelected()) {
			return XsdConstants.QNAME_IS_ANYELEMENT;
		} else {
			return XsdConstants.QNAME_XSD_STRING;
		}
	}

	@Override
	public void targetPropertyCategoryChanged(String propertyCategory) {
		// Acts only when the category moves into or out of "Password". Either move clears both the
		// XML panel and the password field; the same category again changes nothing.
		if ("Password".equals(propertyCategory)) {
			if (!srcStaticValuePasswordText.isVisible()) {
				srcStaticValueXmlPanel.setData("", MimeTypes.textMimeType);
				srcStaticValuePasswordText.setText("");
				showPasswordField(true);
			}
		} else {
			if (srcStaticValuePasswordText.isVisible()) {
				srcStaticValueXmlPanel.setData("", MimeTypes.textMimeType);
				srcStaticValuePasswordText.setText("");
				showPasswordField(false);
			}

		}
	}

	/**
	 * Defers model updates triggered by text changes until no further change
	 * has occurred for a short delay.
	 */
	class DeferredChangeNotifier {

		/**
		 * A single-shot timer; null while none has been created or after it is disabled.
		 */
		private Timer timer;
		private boolean timerEnabled = false;

		public void setTimerEnabled(boolean enabled) {
			// Disabling stops a pending timer and drops it, so the delayed validation does not
			// fire.
			if (!enabled && timer != null) {
				timer.stop();
				timer = null;
			}
			this.timerEnabled = enabled;
		}

		public void setChanged() {
			// Each change restarts a 1.2 second wait, and validation runs once at its end. For
			// example, edits at 0 s, 1 s and 2 s validate once at about 3.2 s.
			if (timerEnabled == false) {
				return;
			}
			if (timer == null) {
				// Delay in milliseconds before setChangedAndValidate runs.
				int delay = 1200; // 1.2 seconds

				ActionListener taskPerformer = new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent evt) {
						getParentPanel().setChangedAndValidate();
					}
				};

				timer = new Timer(delay, taskPerformer);
				timer.setRepeats(false);
				timer.start();
			} else {
				timer.restart();
			}
		}

	}

}
