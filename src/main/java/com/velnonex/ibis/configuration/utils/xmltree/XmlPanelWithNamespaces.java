package com.velnonex.ibis.configuration.utils.xmltree;

import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJPanel;
import com.velnonex.ibis.configuration.ui.components.IBISJSplitPane;
import com.velnonex.ibis.configuration.ui.table.TableDecorator;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.GradientTitlePanel;
import com.velnonex.ibis.configuration.utils.xpath.NamespaceTable;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.XmlUtil;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.io.StringReader;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JPanel;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;

/**
 * A XMLPanel + a Table to enter namespaces
 */
public class XmlPanelWithNamespaces extends IBISJPanel {
	private static final IBISTracer TRACER = IBISTracer.getTracer(XsltPanel.class);
	private static final int XML_PANEL_PREFERREDWIDTH = 3;
	private static final int XML_PANEL_PREFERREDHEIGHT = 3;
	private static final int NAMESPACE_PANEL_PREFERREDWIDTH = 1;
	private static final int NAMESPACE_PANEL_PREFERREDHEIGHT = 1;
	private String title = "";
	private JPanel documentPanel;
	private Component documentTitle;
	private XmlPanel xmlPanel;
	private JPanel namespacePanel;
	private Component namespaceTitle;
	private NamespaceTable namespaceTable;
	private TableDecorator namespaceTableDecorator;

	/**
	 * Creates a new panel, displaying an xml panel and a namespace table
	 * 
	 * @param title
	 */
	public XmlPanelWithNamespaces(String title) {
		super(new BorderLayout(0, 0));
		this.title = title;
		initPanel();
	}

	/**
	 * Builds this panel
	 */
	private void initPanel() {
		// Arguments are evaluated left to right, so the document panel and its XmlPanel exist
		// before namespaceTable is assigned; the overridden setData needs that table and must not
		// run before createNamespacePanel returns.
		IBISJSplitPane splitPane = IBISComponentFactory.createVerticalSplitPane(createDocumentPanel(), createNamespacePanel()).withName("Split");
		splitPane.setBorder(null);
		// Places the divider from the preferred sizes set in the create methods, which are 3 high
		// for the document panel and 1 high for the namespace panel.
		splitPane.resetToPreferredSizes();
		setLayout(new BorderLayout(0, 0));
		add(splitPane, BorderLayout.CENTER);
	}

	/**
	 * Creates a panel with a title and the namespace table
	 * 
	 * @return
	 */
	private Component createNamespacePanel() {
		namespacePanel = new JPanel(new BorderLayout());
		// Needs namespacePanel already created; it removes any existing title before adding it to
		// the north, so calling it again never adds the title twice.
		hideNamespaceTitle(false);
		// Add the table
		namespaceTable = new NamespaceTable();
		namespaceTableDecorator = new TableDecorator(namespaceTable);
		namespacePanel.add(namespaceTableDecorator, BorderLayout.CENTER);
		// Set size
		namespacePanel.setPreferredSize(new Dimension(
				NAMESPACE_PANEL_PREFERREDWIDTH, NAMESPACE_PANEL_PREFERREDHEIGHT));
		return namespacePanel;
	}

	/**
	 * Creates a panel with a title and a xmlpanel
	 * 
	 * @return
	 */
	private Component createDocumentPanel() {
		documentPanel = new JPanel(new BorderLayout());
		// Needs documentPanel already created, since it removes and re-adds the title there.
		hideDocumentTitle(false);
		// Add the xml panel
		xmlPanel = createXmlPanel(title);
		xmlPanel.setBorder(null);
		applyDefaultSettingsOnXmlPanel();
		documentPanel.add(xmlPanel, BorderLayout.CENTER);
		// Set the preferred size
		documentPanel.setPreferredSize(new Dimension(XML_PANEL_PREFERREDWIDTH,
				XML_PANEL_PREFERREDHEIGHT));
		return documentPanel;
	}

	/**
	 * Creates an XmlPanel and overwrite the setData method for adding found
	 * Namespaces into the NamespaceTable
	 * 
	 * @param title
	 * @return
	 */
	private XmlPanel createXmlPanel(String title) {
		return new XmlPanel(title) {

			@Override
			public void setData(Object data, MimeTypes mimeTypes) {
				super.setData(data, mimeTypes);
				// Namespaces are collected only when the preferred mime type contains neither
				// "text/plain" nor "text/html"; it is a substring match, so parameters after the
				// type still count.
				if (getMimetype(mimeTypes.getPreferredMimeType())) {
					Map<String, String> namespaces = getNamespaceAware()
							.getNamespacesByPrefix();
					// Runs after super.setData so the namespaces come from the data just set.
					getNamespaceTable().addNamespaces(namespaces);
				}
			}
			

			@Override
			public Document getDocument() {
				TRACER.debug("XmlPanel.getDocument()");
				Object getDocData = null;
				String docMimeType = dataMimeTypes.getActiveMimeType();
				try {
					getDocData = getData(docMimeType);
					TRACER.debug("getDocument : docMimeType is " + docMimeType);
					TRACER.debug("getDocument : getDocData is " + getDocData);
					// Empty data of any type, or non-empty data whose active type is text/plain,
					// is replaced by the text/xml representation.
					if ("".equals(getDocData) || getDocMimeType(getDocData, docMimeType, "text/plain")) {
						return (Document) getData("text/xml");
					}
					// Throws ClassCastException when the active data is not a Document, for
					// example a String.
					return (Document) getDocData;
				} catch (ClassCastException e) {
					// Also reached when the text/xml value at the fallback is not a Document.
					return handleClassCaseException(docMimeType, getDocData);
				}
			}
			
			private Document handleClassCaseException(String docMimeType, Object getDocData) {
				// A null value becomes "null" here, not an empty string, so it is not treated as
				// empty.
				if ("text/plain".equalsIgnoreCase(docMimeType) 
						&& String.valueOf(getDocData).isEmpty()) {
					return DocumentHelper.createDocument();
				} else if ("text/html".equalsIgnoreCase(docMimeType)) {
					try {
						return XmlUtil.getDocument(
								new StringReader(String.valueOf(getDocData)));
					} catch (VelnonexException e1) {
						// A parse failure is only logged and falls through to the cast below.
						TRACER.error("Exception in getDocument() : " + e1.getMessage());
					}
				}
				// For any other non-Document value this cast throws again, and the exception
				// reaches the caller.
				return (Document) getDocData;
			}
		};
	}
	
	/**
	 * True only for non-empty data whose type equals the given one, ignoring case; a null
	 * docMimeType throws NullPointerException.
	 */
	private boolean getDocMimeType(Object getDocData, String docMimeType, String mimeTypes) {
		return !"".equals(getDocData) && docMimeType.equalsIgnoreCase(mimeTypes);
	}
	
	private boolean getMimetype(String mimeTypes) {
		return !mimeTypes.contains("text/plain") && !mimeTypes.contains("text/html");
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		getXmlPanel().setEnabled(enabled);
		namespaceTableDecorator.setEnabled(enabled);
	}

	/**
	 * Returns the configured table
	 * 
	 * @return
	 */
	public NamespaceTable getNamespaceTable() {
		return namespaceTable;
	}

	/**
	 * Applies all default settings on the xml panel inside
	 */
	private void applyDefaultSettingsOnXmlPanel() {
		XmlPanelUtil.addRepositoryLoader(xmlPanel);
		XmlPanelUtil.addClipboardLoader(xmlPanel);
		xmlPanel.getTreeComponent().getTreeModel().setDistinct(false);
		xmlPanel.getTreeComponent().getTreeModel().setValuesAsRows(true);
		xmlPanel.getTreeComponent().getTreeModel().setAttributesAsRows(true);
		xmlPanel.getTreeComponent().setDrag(false);
		xmlPanel.setSaveItemEnable(true);
		xmlPanel.setSaveAsItemEnable(true);
		xmlPanel.setOpenItemEnable(true);
		xmlPanel.setEditableItemEnable(true);
		xmlPanel.setGenerateSchemaTemplateItemEnable(true);
		xmlPanel.setXPathSearchItemEnable(true);
	}

	/**
	 * Hide or show the title for the document
	 */
	public void hideDocumentTitle(boolean hide) {
		// Hiding swaps the title for a gray border; showing again does not remove that border.
		documentPanel.remove(getDocumentTitleComponent());
		if (hide) {
			documentPanel.setBorder(BorderFactory.createLineBorder(Color.GRAY));
		} else {
			documentPanel.add(getDocumentTitleComponent(), BorderLayout.NORTH);
		}
	}

	/**
	 * Hide or show the title for the namespace
	 */
	public void hideNamespaceTitle(boolean hide) {
		namespacePanel.remove(getNamespaceTitleComponent());
		if (hide) {
			namespacePanel.setBorder(BorderFactory.createLineBorder(Color.GRAY));
		} else {
			namespacePanel.add(getNamespaceTitleComponent(), BorderLayout.NORTH);
		}
	}

	/**
	 * Returns the title component for the namespace table. Returns always the
	 * same instance.
	 * 
	 * @return
	 */
	private Component getNamespaceTitleComponent() {
		// Created once, so the remove call in hideNamespaceTitle always refers to the same
		// instance that was added.
		if (namespaceTitle == null) {
			namespaceTitle = createNamespaceTitleComponent(getNamespaceComponentTitle());
		}
		return namespaceTitle;
	}

	/**
	 * Returns the text for the title component for namespace table
	 * 
	 * @return
	 */
	public String getNamespaceComponentTitle() {
		return BasePanel.getLangString("XMLFormatterDialog.Table.ColumnHeader");
	}

	/**
	 * Returns the namespaces of the namespace table
	 * 
	 * @return
	 */
	public Map<String, String> getNamespaces() {
		return namespaceTable.getNamespaces();
	}

	/**
	 * Returns the title component for the document panel. Returns always the
	 * same instance.
	 * 
	 * @return
	 */
	private Component getDocumentTitleComponent() {
		// Created once, so remove in hideDocumentTitle finds the instance that was added.
		if (documentTitle == null) {
			documentTitle = createDocumentTitleComponent(getDocumentComponentTile());
		}
		return documentTitle;
	}

	/**
	 * Returns the text for the title component for document panel
	 * 
	 * @return
	 */
	public String getDocumentComponentTile() {
		return BasePanel
				.getLangString("ModuleDataAssignments.TestModePanel.DataStreamContent");
	}

	/**
	 * Returns the title component for document panel.
	 * 
	 * @param title
	 * @return
	 */
	private Component createDocumentTitleComponent(String title) {
		return new GradientTitlePanel(title) {
			@Override
			public String getComponentName() {
				return "MessageContent";
			}
		};
	}

	/**
	 * Returns the title component for namespace table.
	 * 
	 * @param title
	 * @return
	 */
	private Component createNamespaceTitleComponent(String title) {
		return new GradientTitlePanel(title) {
			@Override
			public String getComponentName() {
				return "Namespaces";
			}
		};
	}

	public XmlPanel getXmlPanel() {
		return xmlPanel;
	}

	@Override
	public String getComponentName() {
		return "XmlPanelWithNamespaces";
	}
}
