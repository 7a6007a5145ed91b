/*
 * Shows a test result kept in a data-stream file as a read-only XML, text and EDI viewer with
 * validation and workflow variables. setDataStreamFile stores the file and hands it to the inner
 * TestResultPanel. That panel either parses the file into tree and text views or, above the
 * workspace size limit, swaps in streaming text and EDI views. getData reads the file again on
 * demand. When the data is an XmlDiffResult, setData colours deleted, inserted and updated nodes
 * and attributes in the tree. Clipboard, repository and Save As all write the raw file, never the
 * displayed document. setVariableStreamFile supplies the workflow that clipboard saves need, and
 * dispose closes the streaming views.
 */
package com.velnonex.ibis.configuration.workflowtool.twf.testresults;

import com.velnonex.ibis.configuration.repository.browser.RepositoryFileSaver;
import com.velnonex.ibis.configuration.ruleeditor.LicenseUtil;
import com.velnonex.ibis.configuration.ui.filechooser.IBISFileChooser;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.FileUtil;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.utils.WorkSpace;
import com.velnonex.ibis.configuration.utils.clipboard.TestResultsClipboard;
import com.velnonex.ibis.configuration.utils.clipboard.ToClipboardSaver;
import com.velnonex.ibis.configuration.utils.options.TestResultManagerDialogOptions;
import com.velnonex.ibis.configuration.utils.options.XMLEditorDialogOptions;
import com.velnonex.ibis.configuration.utils.validation.XmlValidationPanelWithVariables;
import com.velnonex.ibis.configuration.utils.validation.XmlValidationPanelWrapper;
import com.velnonex.ibis.configuration.utils.xmltree.MimeTypes;
import com.velnonex.ibis.configuration.utils.xmltree.XmlPanelChild;
import com.velnonex.ibis.configuration.utils.xmltree.XmlPanelSaver;
import com.velnonex.ibis.configuration.utils.xmltree.XmlPanelWithVariables;
import com.velnonex.ibis.configuration.utils.xmltree.XmlTree;
import com.velnonex.ibis.configuration.utils.xmltree.XmlTreeCellRenderer;
import com.velnonex.ibis.configuration.utils.xmltree.XmlTreeNode;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.XmlUtil;
import com.velnonex.ibis.utils.workflow.I_Workflow;
import com.velnonex.ibis.utils.workflow.variable.CombinedScopeVariableDefinitions;
import com.velnonex.ibis.utils.workflow.variable.VariableUtil;
import com.velnonex.ibis.utils.xml.ns.NamespaceAware;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JTree;

import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.tree.DefaultDocument;
import org.dom4j.tree.DefaultElement;

public class XmlTestResultPanel extends XmlValidationPanelWithVariables
{

	private static final long serialVersionUID = 1L;

	private static final IBISTracer Tracer = IBISTracer.getTracer(XmlTestResultPanel.class);

	/**
	 * Values of the Type child of each difference entry in an XmlDiffResult, matched in setData
	 * and in the tree renderer.
	 */
	private static final String DELETE = "delete";
	private static final String INSERT = "insert";
	private static final String UPDATE = "update";

	/**
	 * Backing file of the shown result; getData, every save and the large-file check read from it.
	 */
	private File dataStreamFile;
	private File variableFile;

	/**
	 * Workflow from setVariableStreamFile; TestResultsClipboard stores it with the data, so it
	 * stays null until that method has run.
	 */
	private I_Workflow fWorkflow;

	/**
	 * Set by createXmlPanel; activate uses it to hide the error table when a streaming view takes
	 * the centre.
	 */
	private transient XmlValidationPanelWrapper xmlValidationPanelWrapper;

	public XmlTestResultPanel(boolean variableValuesEditable) {
		super(variableValuesEditable);
	}

	/**
	 * only a copy to the clipboard and a save to the repository are supported,
	 * so this button is not present in the test result editor
	 */
	@Override
	protected JButton createButtonOpenFromFile() {
		return null;
	}

	/**
	 * only a copy to the clipboard and a save to the repository are supported,
	 * so this button is not present in the test result editor
	 */
	@Override
	protected JButton createButtonOpenFromRepository() {
		return null;
	}

	/**
	 * only a copy to the clipboard and a save to the repository are supported,
	 * so this button is not present in the test result editor
	 */
	@Override
	protected JButton createButtonPasteFromClipboard() {
		return null;
	}

	@Override
	protected XmlPanelWithVariables.VariablesXmlPanel createXmlPanel(String title, Color foreground, Color backgroundColor, Color secondBackground) {
		// Anonymous TestResultPanel that redirects data access and saving to the backing file and
		// adds diff highlighting.
		TestResultPanel xmlPanel = new TestResultPanel(title, foreground, backgroundColor, secondBackground) {
			// Becomes true after the first setData; until then getData never serves XSD data from
			// the active view.
			boolean dataIsInitialized = false;

			@Override
			protected void activate() {
				super.activate();
				// A streaming view has to be placed in the centre of the panel by hand, replacing
				// whatever was there. Its content was never validated, so the error table is
				// hidden.
				if (activeKey.equals("EDI") || activeKey.equals("text")) {
					Component comp = activeComponent.getComponent();
					if (comp instanceof LargeTextFileXmlPanel) {
						Component centerComp = ((BorderLayout) panel.getLayout()).getLayoutComponent(BorderLayout.CENTER);
						if (centerComp != null) {
							panel.remove(centerComp);
						}
						panel.add(activeComponent.getComponent(), BorderLayout.CENTER);
						if (xmlValidationPanelWrapper != null) {
							xmlValidationPanelWrapper.hideErrorTable(true);
						}
					}
				}
			}

			@Override
			public Object getData(String mimeType) {
				// XSD data comes from the active view when it has some, because the backing file
				// may hold something else.
				if (dataIsInitialized && activeComponent != null && mimeType.equals("application/x-xsd+xml") && activeComponent.getData(mimeType) != null) {
					return activeComponent.getData(mimeType);
				}

				// With no readable backing file (null, missing or unreadable), the inherited
				// behaviour decides.
				if (!isAccessible(getDataStreamFile())) {
					return super.getData(mimeType);
				}

				// Plain text gets the serialized document or the raw file text. XML types get only
				// a parsed Document, and any other case yields null. A file over the size limit
				// comes back as "", so text/plain then returns an empty string.
				Object obj = getDataStreamFileContentAsDocumentOrString();
				if (mimeType.equals("text/plain")) {
					if (obj instanceof Document) {
						return XmlUtil.serialize((Document) obj);
					} else if (obj instanceof String) {
						return obj;
					}
				}

				if (isXmlMimeType(mimeType)) {
					if (obj instanceof Document) {
						return obj;
					}
				}
				return null;
			}

			private String getXpathWithOutNamespace(String nodePath) {
				StringBuilder nodePathResult = new StringBuilder();
				String tmp = "";
				for (String s : nodePath.split("/")) {
					if (!s.isEmpty()) {
						if (s.contains(":")) {
							tmp = s.substring(s.indexOf(":") + 1);
							if (s.contains("@")) {
								// A predicate such as "[2]" is moved outside the quoted name by
								// replacing "[" with "'][", giving "Item'][2]".
								nodePathResult.append("@*[local-name() ='").append((tmp.contains("[") ? (tmp.replace("[", "']["))
										: (tmp + "']"))).append("/");
							} else {
								nodePathResult.append("*[local-name() ='").append((tmp.contains("[") ? (tmp.replace("[", "']["))
										: (tmp + "']"))).append("/");
							}
						} else {
							if (s.startsWith("*[") && s.endsWith("]")) {
								nodePathResult.append(s).append("/");
							} else if (s.contains("@") || s.contains("()")) {
								nodePathResult.append(s);
							} else {
								nodePathResult.append(s).append("/");
							}
						}
					}
				}
				// Every element step adds a trailing "/", and the last one is trimmed here.
				if (nodePathResult.substring(nodePathResult.length() - 1).equals("/")) {
					return nodePathResult.substring(0, nodePathResult.length() - 1);
				} else {
					return nodePathResult.toString();
				}
			}

			@Override
			public void setData(Object data, MimeTypes mimeTypes) {
				super.setData(data, mimeTypes);
				dataIsInitialized = true;
				Map<String, String> attributeUri = new HashMap<String, String>();

				// Highlighting is applied only when the data is an XmlDiffResult and the tree view
				// is active.
				if (activeComponent.getComponent() instanceof XmlTree && (((DefaultDocument) data).getRootElement() != null)
						&& (((DefaultDocument) data).getRootElement().getName().equals("XmlDiffResult"))) {
					XmlTree xmlTree = (XmlTree) activeComponent.getComponent();

					// The root's children are read by position: 0 holds the difference list, 2 the
					// basic document and 3 the comparative document. Fewer than four children
					// means no highlighting.
					if (xmlTree.getNodeAt(0).getXmlChildCount() > 3) {
						XmlTreeNode differenceTreeNode = (XmlTreeNode) xmlTree.getNodeAt(0).getChildList().get(0);
						XmlTreeNode basicDocumentTreeNode = (XmlTreeNode) xmlTree.getNodeAt(0).getChildList().get(2);
						XmlTreeNode comparativeDocumentTreeNode = (XmlTreeNode) xmlTree.getNodeAt(0).getChildList().get(3);

						for (Object n : differenceTreeNode.getChildList()) {

							if (((XmlTreeNode) n).getUserObject() instanceof Element) {
								// Each difference carries Path, NodeType and Type children. The
								// leading "/" is dropped before the namespace-free XPath is built.
								String path = ((Element) ((XmlTreeNode) n).getUserObject()).selectSingleNode("Path").getStringValue()
										.replaceFirst("/", "");
								String xpathWithOutNamespace = getXpathWithOutNamespace(path);
								Node node = ((Element) basicDocumentTreeNode.getUserObject()).selectSingleNode(xpathWithOutNamespace);

								// The node is looked up in the basic document first. A node that
								// exists only in the comparative document, such as an insert, is
								// then found there.
								if (node == null) {
									node = ((Element) comparativeDocumentTreeNode.getUserObject()).selectSingleNode(xpathWithOutNamespace);
								}

								String elementType = ((Element) ((XmlTreeNode) n).getUserObject()).selectSingleNode("NodeType")
										.getStringValue();
								// Changed attributes cannot be marked on a tree node. Their unique
								// path is recorded with the operation, and the renderer below
								// colours the attribute text.
								if (elementType.equalsIgnoreCase("attribute")) {
									String operationType = ((Element) ((XmlTreeNode) n).getUserObject()).selectSingleNode("Type")
											.getStringValue();
									if (node.getStringValue() != null) {
										switch (operationType) {
										case DELETE:
											attributeUri.put(node.getUniquePath(), operationType);
											break;
										// Inserts and updates are looked up again in the
										// comparative document, so the stored path points to the
										// copy that appears in that subtree.
										case INSERT:
											node = ((Element) comparativeDocumentTreeNode.getUserObject())
													.selectSingleNode(xpathWithOutNamespace);
											attributeUri.put(node.getUniquePath(), operationType);
											break;
										case UPDATE:
											node = ((Element) comparativeDocumentTreeNode.getUserObject())
													.selectSingleNode(xpathWithOutNamespace);
											attributeUri.put(node.getUniquePath(), operationType);
											break;
										}
									}
								} else {
									String operationType = ((Element) ((XmlTreeNode) n).getUserObject()).selectSingleNode("Type")
											.getStringValue();
									if (node.getStringValue() != null) {
										// Changed elements are marked on their tree node, and the
										// renderer paints the background from these flags.
										switch (operationType) {
										case DELETE:
											xmlTree.getTreeModel().getTreeNode(node).setDeleted(true);
											break;
										case INSERT:
											node = ((Element) comparativeDocumentTreeNode.getUserObject())
													.selectSingleNode(xpathWithOutNamespace);
											xmlTree.getTreeModel().getTreeNode(node).setInserted(true);
											break;
										case UPDATE:
											node = ((Element) comparativeDocumentTreeNode.getUserObject())
													.selectSingleNode(xpathWithOutNamespace);
											xmlTree.getTreeModel().getTreeNode(node).setUpdated(true);
											break;
										}
									}
								}
							}
						}
						// The renderer is installed after all flags and attribute paths are
						// collected, because it reads them through the captured attributeUri map.
						xmlTree.setCellRenderer(new XmlTreeCellRenderer() {
							@Override
							public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected,
									boolean expanded, boolean leaf, int row, boolean hasFocus) {

								XmlTreeNode treeNode = (XmlTreeNode) value;
								Node node = treeNode.getXmlNode();
								String label;
								label = treeNode.getTextForNode(expanded, doubts);

								Component renderedItem = super.getTreeCellRendererComponent(tree, value, selected, expanded,
										leaf, row, hasFocus);

								if (node instanceof Element) {
									// Check if the current Element has an attribute
									if (((DefaultElement) node).attributeCount() > 0) {
										List<? extends Attribute> attributes = ((DefaultElement) node).attributes();
										for (Attribute attribute : attributes) {
											// Obtain the attribute path from the current Element
											String path = attribute.getUniquePath();
											String attrValue = attribute.getValue();
											String attrName = attribute.getName();
											String attrOperation = attributeUri.get(path);
											if (attrOperation != null) {
												// The coloured span starts at the attribute name and
												// covers the name, the value and two more
												// characters. For id="42" it runs from the index of
												// "id" to that index plus 2 + 2 + 2.
												int lenght = label.indexOf(attrName);
												switch (attrOperation) {
												case DELETE:
													// Attribute colouring is skipped when the whole node
													// already has the same background colour.
													if (!treeNode.isDeleted()) {
														renderer.setColors(lenght, label.indexOf(attrName)
																+ attrName.length() + attrValue.length() + 2,
																new Color(208, 103, 173));
													}
													break;
												case INSERT:
													if (!treeNode.isInserted()) {
														renderer.setColors(lenght, label.indexOf(attrName)
																+ attrName.length() + attrValue.length() + 2,
																new Color(174, 219, 125));
													}
													break;
												case UPDATE:
													if (!treeNode.isUpdated()) {
														renderer.setColors(lenght, label.indexOf(attrName)
																+ attrName.length() + attrValue.length() + 2,
																new Color(111, 185, 226));
													}
													break;
												}
											}
										}

									}
									// Node backgrounds use the same three colours as the attribute
									// spans: deleted, inserted, updated.
									if (treeNode.isDeleted()) {
										renderedItem.setBackground(new Color(208, 103, 173));
									} else if (treeNode.isInserted()) {
										renderedItem.setBackground(new Color(174, 219, 125));
									} else if (treeNode.isUpdated()) {
										renderedItem.setBackground(new Color(111, 185, 226));
									}
								}
								return renderedItem;
							}
						});
					}
				}
			}

			@Override
			public String saveAs() {
				// Save As copies the backing file rather than serializing the displayed content.
				return saveDataStreamToFile();
			}

			@Override
			protected XmlPanelSaver getToClipboardSaver() {
				return new WatchpointDataStreamToClipboardSaver();
			}

			@Override
			protected XmlPanelSaver getRepositoryFileSaver() {
				return new WatchpointDataStreamToRepositorySaver();
			}
		};
		// The wrapper is built before the menu items are disabled. Open, save, Save As and editing
		// are all turned off because the viewer is read-only.
		xmlValidationPanelWrapper = new XmlValidationPanelWrapper(xmlPanel);
		xmlPanel.setOpenItemEnable(false);
		xmlPanel.setSaveItemEnable(false);
		xmlPanel.setSaveAsItemEnable(false);
		xmlPanel.setEditableItemEnable(false);
		// Tree settings for display only: no distinct merging, values not shown as rows, no
		// dragging.
		xmlPanel.getTreeComponent().getTreeModel().setDistinct(false);
		xmlPanel.getTreeComponent().getTreeModel().setValuesAsRows(false);
		xmlPanel.getTreeComponent().setDrag(false);
		xmlPanel.setEditable(false);
		return xmlPanel;
	}

	boolean isXmlMimeType(String mimeType)
	{
		// XML-like types for which a parsed Document is returned or an encoding is taken from the
		// document.
		return StringUtil.isOneOf(mimeType, "text/html", "application/wsdl+xml", "text/xml",
				"application/x-xsd+xml", "application/xslt+xml");
	}

	/**
	 * To be invoked to free resources like file handles to temporary files
	 */
	public void dispose()
	{
		// Only the streaming views hold the backing file open, so only those are closed. Call this
		// once the panel is no longer used.
		XmlPanelChild textPanel = getXmlPanel().getComponent("text");
		if (textPanel instanceof LargeTextFileXmlPanel) {
			((LargeTextFileXmlPanel) textPanel).close();
		}

		XmlPanelChild ediPanel = getXmlPanel().getComponent("EDI");
		if (ediPanel instanceof LargeEDITextFileXmlPanel) {
			((LargeEDITextFileXmlPanel) ediPanel).close();
		}
	}

	/**
	 * @return the dataStreamFile
	 */
	public File getDataStreamFile()
	{
		return dataStreamFile;
	}

	@Override
	protected InputStream getDataStreamContent()
	{
		try {
			// Opens a new stream on each call, and the caller must close it. A null or missing
			// file is logged as a warning and gives null.
			return new FileInputStream(getDataStreamFile());
		} catch (Exception e) {
			Tracer.warn("getDataStreamContent()", e);
			return null;
		}
	}

	@Override
	public IBISPropertyHandler getVariables()
	{
		// A new handler is built from the variable file on each call, unfiltered, unlike the
		// values passed to setVariables.
		return new IBISPropertyHandler(getVariableStreamFile());
	}

	protected Object getDataStreamFileContentAsDocumentOrString()
	{
		try {
			// A file over the size limit is not parsed at all. An empty string stands for its
			// content so it is never loaded into memory.
			if (isLargeFile(getDataStreamFile())) {
				return "";
			}
			return XmlUtil.getDocumentThrowing(getDataStreamFile());
		} catch (VelnonexException e) {
			// A file that fails to parse as XML is returned as its plain text.
			return FileUtil.readFile(getDataStreamFile(), true);
		} catch (OutOfMemoryError oom) {
			// free some memory in any case
			Runtime.getRuntime().gc();
			// Running out of memory while parsing also gives an empty string.
			return "";
		}
	}

	private IBISPropertyHandler getFilteredVariableValues(File variableFile)
	{
		IBISPropertyHandler variableValues = new IBISPropertyHandler(variableFile);
		// Runs the values through VariableUtil.filterVariableValues before they are shown.
		VariableUtil.filterVariableValues(variableValues);
		return variableValues;
	}

	/**
	 * @return the variableFile
	 */
	public File getVariableStreamFile()
	{
		return variableFile;
	}

	public void restoreSettings()
	{
		// Restores the divider position stored by saveSettings.
		getSplitPane().setDividerLocation(WorkSpace.getIntegerProperty(TestResultManagerDialogOptions.Divider));
	}

	String saveDataStreamToFile()
	{
		// Only files can be selected, not directories.
		IBISFileChooser chooser = new IBISFileChooser(BasePanel.getLangString("SaveMessageToFile"));
		chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);

		int result = chooser.showSaveDialog(this);
		if (result == JFileChooser.APPROVE_OPTION) {
			File selectedFile = chooser.getSelectedFile();

			// copy it to there
			FileUtil.copyFile(getDataStreamFile(), selectedFile);
			String selectedFileAbsolutePath = selectedFile.getAbsolutePath();
			IBISMessage.getInstance().showSuccess(this, BasePanel.getLangString("SaveFileSuccessMessage"), selectedFileAbsolutePath);
			return selectedFileAbsolutePath;
		}
		// Cancelling the dialog returns an empty string instead of a path.
		return "";
	}

	public void saveSettings()
	{
		WorkSpace.setIntegerProperty(TestResultManagerDialogOptions.Divider, getSplitPane().getDividerLocation());
	}

	protected void saveOnlyDataStreamToClipboard()
	{
		// Copies only the backing file. The inherited saveToClipboard receives no variables and
		// bypasses this class's override.
		InputStream is = getDataStreamContent();
		if (is == null) {
			IBISMessage.getInstance().showError(this, getLangString("XmlTestResultPanel.Error.UnableToSaveContent"));
			return;
		}
		super.saveToClipboard(is, null);
	}

	@Override
	public void saveToClipboard(InputStream dataStream, IBISPropertyHandler variables)
	{
		try {
			// Stores the stream together with the variables and the workflow from
			// setVariableStreamFile.
			TestResultsClipboard.keep(dataStream, variables, fWorkflow);
			IBISMessage.getInstance().showInformationOrNotAgain(this, null, null, BasePanel.getLangString("CopyToClipboard.done"),
					"HideInformationDialog.TestResults.CopyToClipBoard.Done");
		} catch (VelnonexException ex) {
			IBISMessage.getInstance().showErrorByKey(this, "", "SaveAsError", ex);
		}
	}

	protected void saveOnlyDataStreamToRepository()
	{
		InputStream is = getDataStreamContent();
		if (is == null) {
			IBISMessage.getInstance().showError(this, getLangString("XmlTestResultPanel.Error.UnableToSaveContent"));
			return;
		}

		// Works out the repository MIME type from the active view.
		String dataMimeType = getXmlPanel().getDataMimeType();
		String encoding = null;
		// For plain text the editor's syntax style decides. A style containing "json" becomes
		// "application/json", another style is used as it is, and plain text passes null.
		if ("text/plain".equals(dataMimeType)) {
			String mimeType = getXmlPanel().getTextComponent().getSyntaxEditingStyle();
			if (!mimeType.equals("text/plain")) {
				dataMimeType = mimeType.contains("json") ? "application/json" : mimeType;
			} else {
				dataMimeType = null;
			}
		} else if (isXmlMimeType(dataMimeType)) {
			Document document = getXmlPanel().getDocument();
			if (document != null) {
				encoding = document.getXMLEncoding();
			}
		}
		new RepositoryFileSaver().save(this, is, getXmlPanel().getFileName(), dataMimeType, encoding);
	}

	/**
	 * @param dataStreamFile
	 *            the dataStreamFile to set
	 */
	public void setDataStreamFile(File dataStreamFile)
	{
		// The field must be set before the inner panel loads, because getData and the large-file
		// check read it back through getDataStreamFile.
		this.dataStreamFile = dataStreamFile;
		getTestResultPanel().setDataStreamFile(dataStreamFile);
	}

	/**
	 * @param variableFile
	 *            the variableFile to set
	 */
	public void setVariableStreamFile(File variableFile, CombinedScopeVariableDefinitions variables, I_Workflow workflow,
			boolean workflowIsLocal)
	{
		// The workflow is kept for clipboard saves, and the filtered values are the ones shown in
		// the variable view.
		this.variableFile = variableFile;
		fWorkflow = workflow;
		IBISPropertyHandler values = getFilteredVariableValues(variableFile);
		setVariables(variables, workflow, workflowIsLocal, values);
	}

	boolean isAccessible(File dataStreamFile) {
		// Null, missing and unreadable files all count as inaccessible.
		return dataStreamFile != null && dataStreamFile.exists() && dataStreamFile.canRead();
	}

	private TestResultPanel getTestResultPanel() {
		// The cast holds because createXmlPanel always builds a TestResultPanel subclass.
		return (TestResultPanel) getXmlPanel();
	}

	boolean isLargeFile(File dataStreamFile) {
		if (isAccessible(dataStreamFile)) {
			// Compares the length in bytes with the workspace MaxFileSize option. With a
			// 10,000,000 limit, a 12,000,000-byte file is large. An inaccessible file never counts
			// as large.
			return dataStreamFile.length() > WorkSpace.getProperty(XMLEditorDialogOptions.MaxFileSize).longValue();
		} else {
			return false;
		}
	}

	/**
	 * Inner panel that swaps between streaming views for large files and the normal parsed editors
	 * for the rest.
	 */
	class TestResultPanel extends VariablesXmlPanel
	{
		public TestResultPanel(String title, Color foreground, Color background, Color secondBackground)
		{
			super(title, foreground, background, secondBackground);
		}

		public void setDataStreamFile(File dataStreamFile) {
			setLocationURI(dataStreamFile.toURI());
			// Picks the view set by file size, so a panel that once showed a large file gets its
			// normal editors back.
			if (isLargeFile(dataStreamFile)) {
				setLargeDataStreamFile(dataStreamFile);
			} else {
				setNormalEditors();
				setXml(dataStreamFile);
			}
		}

		private void setLargeDataStreamFile(File dataStreamFile) {
			setLocationURI(dataStreamFile.toURI());
			// The HTML view is removed, and the text and EDI views are replaced with streaming
			// versions that read the file directly.
			removeHTMLView();
			setLargeTextView(dataStreamFile);
			setLargeEDIView(dataStreamFile);

			// reset divider to preferred sizes
			XmlTestResultPanel.this.getSplitPane().resetToPreferredSizes();
			setPreferredView("text/plain", "text");

			// Only the absolute path is passed as text data. The streaming views read the content
			// themselves.
			setData(dataStreamFile.getAbsolutePath(), MimeTypes.textMimeType);
		}

		private void setLargeEDIView(File dataStreamFile) {
			removeEDIView();
			if (canAddEDIView()) {
				addView("EDI", new LargeEDITextFileXmlPanel(dataStreamFile), LargeEDITextFileXmlPanel.getIcon(),
						LargeEDITextFileXmlPanel.getTooltipText());
			}
		}

		private void setLargeTextView(File dataStreamFile) {
			removeTextView();
			addView("text", new LargeTextFileXmlPanel(dataStreamFile), LargeTextFileXmlPanel.getIcon(),
					LargeTextFileXmlPanel.getTooltipText());
		}

		private void setXml(File dataStreamFile) {
			NamespaceAware nsa = new NamespaceAware(dataStreamFile.getAbsolutePath());
			// A file that does not parse as namespace-aware XML is shown as UTF-8 text with its
			// own line delimiter, with the text view preferred. Parsed XML goes to the tree view.
			if (nsa.getDocument() == null) {
				try {
					setData(
							FileUtil.readInputStreamWithLineDelimiter(new FileInputStream(dataStreamFile), true, "UTF-8",
									FileUtil.getLineDelimiter(dataStreamFile)), MimeTypes.textMimeType);
					setPreferredView("text/plain", "text");
				} catch (FileNotFoundException e) {
				}
			} else {
				setNamespaceAware(nsa);
				setPreferredView("text/xml", "tree");
			}
			// Buttons are refreshed in either case so their state matches the new data.
			refreshButtons();
		}

		private void setNormalEditors() {
			// remove large file views
			removeTextView();
			// Restores the default text and tree editors in place of any streaming views.
			defaultTextEditor();

			removeEDIView();
			// The EDI view is added only when at least one EDI format is licensed.
			if (canAddEDIView()) {
				addView("EDI", new EDIXmlPanel(), EDIXmlPanel.getIcon(), EDIXmlPanel.getTooltipText());
			}
			removeTreeView();
			defaultTreeEditor();
		}

		private void removeEDIView() {
			removeView("EDI");
		}

		private void removeTextView() {
			removeView("text");
		}

		private void removeTreeView() {
			removeView("tree");
		}

		private void removeHTMLView() {
			removeView("html");
		}

		@Override
		public boolean canAddEDIView() {
			return !LicenseUtil.getLicensedEDIFormats().isEmpty();
		}

	}

	/**
	 * Both overloads ignore the document or string they are given and copy the backing file
	 * instead.
	 */
	class WatchpointDataStreamToClipboardSaver extends ToClipboardSaver
	{

		@Override
		public void save(Component parent, Document document, String name, String mimeType)
		{
			saveOnlyDataStreamToClipboard();
		}

		@Override
		public void save(Component parent, String data, String name, String mimeType)
		{
			saveOnlyDataStreamToClipboard();
		}

	}

	/**
	 * Both overloads ignore the document or string they are given and save the backing file to the
	 * repository.
	 */
	class WatchpointDataStreamToRepositorySaver extends RepositoryFileSaver
	{

		@Override
		public void save(Component parent, Document document, String name, String mimeType)
		{
			saveOnlyDataStreamToRepository();
		}

		@Override
		public void save(Component parent, String data, String name, String mimeType)
		{
			saveOnlyDataStreamToRepository();
		}

	}
}
