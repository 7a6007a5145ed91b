/*
 * Combines an XML source tree (top) and a namespace prefix table (bottom) in a vertical split
 * pane, for picking XPath expressions. A subclass of XmlPanel copies the namespaces found in each
 * loaded data set into the table. Its getDocument resolves a dom4j Document from whichever MIME
 * view is active and falls back to handleClassCaseException when the data is not a Document.
 * Clicking a tree node computes that node's path and passes it to setSelectionXpath, which writes
 * it to the search field and runs the search. getSelectionXpath reads that field first and uses
 * the tree selection only as a fallback. The divider position is restored from a workspace
 * property when one is given.
 */
package com.velnonex.ibis.configuration.utils.xpath;

import com.velnonex.ibis.configuration.ui.table.TableDecorator;
import com.velnonex.ibis.configuration.ui.util.ComponentUtils;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.Colors;
import com.velnonex.ibis.configuration.utils.WorkSpace;
import com.velnonex.ibis.configuration.utils.xmltree.MimeTypes;
import com.velnonex.ibis.configuration.utils.xmltree.XmlPanel;
import com.velnonex.ibis.configuration.utils.xmltree.XmlPanelUtil;
import com.velnonex.ibis.configuration.utils.xmltree.XmlProcessingTreeNode;
import com.velnonex.ibis.configuration.utils.xmltree.XmlTreeNode;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.XmlUtil;
import com.velnonex.ibis.utils.property.type.IntegerProperty;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSplitPane;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.InvalidXPathException;
import org.dom4j.Node;
import org.dom4j.XPath;

/**
 * Used to visually explore XML documents via XPath.
 *
 */
public class XPathSelectorPane extends JSplitPane
	{

	/**
	 * Package-visible and static, so the anonymous XmlPanel subclass below can log through
	 * XPathSelectorPane.Tracer.
	 */
	static IBISTracer Tracer = IBISTracer.getTracer(XPathSelectorPane.class);

	private XmlPanel _xmlPanel = null;
	private NamespaceTable _nsTable = null;

	/**
	 * When this is null the divider starts at 320 pixels and nothing is restored from the
	 * workspace.
	 */
	private IntegerProperty _dividerLocationProperty = null;

	public XPathSelectorPane()
	   {
	   this(null);
	   }


	public XPathSelectorPane(IntegerProperty dividerLocationProperty)
		{
		super(JSplitPane.VERTICAL_SPLIT);
		setBorder(null);

		_dividerLocationProperty = dividerLocationProperty;

		_nsTable = new NamespaceTable();

		_xmlPanel = new XmlPanel(BasePanel.getLangString("XMLSourceWindow"),
						Colors.SOURCE_TREE, Colors.backgroundColor,
						Colors.SOURCE_TREE_BACKGROUND)
			{
			private static final long serialVersionUID = 1L;

			@Override
			public void setData(Object data, MimeTypes mimeTypes) {
				super.setData(data, mimeTypes);
				// After the base class has loaded the data, the namespaces declared in it, keyed
				// by prefix, are added to the table, so the user can reuse those prefixes in XPath
				// expressions.
				Map<String, String> namespaces = _xmlPanel.getNamespaceAware().getNamespacesByPrefix();
				_nsTable.addNamespaces(namespaces);
			}
			@Override
			public Document getDocument() {
				XPathSelectorPane.Tracer.debug("XmlPanel.getDocument()");
				Object getDocData = null;
				String docMimeType = null;
				try {
					// If the active MIME type's data is the empty string, or the active type is
					// text/plain, the text/xml view of the same data is returned. Otherwise the
					// active data is cast to Document.
					docMimeType = dataMimeTypes.getActiveMimeType();
					getDocData = getData(docMimeType);
					XPathSelectorPane.Tracer.debug("getDocument : getDocData is " + getDocData);

					if ("".equals(getDocData))
					{
						XPathSelectorPane.Tracer.debug("getDocument : docMimeType is " + docMimeType);
						return (Document) getData("text/xml");
					}

					else if (!("".equals(getDocData)) && (docMimeType.equalsIgnoreCase("text/plain")))
					{
						XPathSelectorPane.Tracer.debug("getDocument : docMimeType is " + docMimeType);
						return (Document) getData("text/xml");
					}
					XPathSelectorPane.Tracer.debug("getDocument : after if condition");
					XPathSelectorPane.Tracer.debug("getDocument : return DocData is " + (Document) getDocData);
					return (Document) getDocData;

				} catch (ClassCastException e) {
					// The cast fails when the active view holds something other than a Document;
					// for example, text/html data loaded as a string is then parsed by the
					// handler.
					return handleClassCaseException(docMimeType, getDocData);
				}
			}
		};
		_xmlPanel.setBorder(null);
		XmlPanelUtil.addRepositoryLoader(_xmlPanel);
		XmlPanelUtil.addClipboardLoader(_xmlPanel);
		_xmlPanel.setEditable(false);
		_xmlPanel.setXPathSearchItemEnable(true);
		_xmlPanel.setXPathSearchItemSelected(true);

		// The tree is read-only: drag is off, attributes are shown as rows, and node values are
		// not shown as rows.
		_xmlPanel.getTreeComponent().getTreeModel().setDistinct(false);
		_xmlPanel.getTreeComponent().getTreeModel().setValuesAsRows(false);
		_xmlPanel.getTreeComponent().getTreeModel().setAttributesAsRows(true);
		_xmlPanel.getTreeComponent().setDrag(false);

		_xmlPanel.getTreeComponent().addMouseListener(new MouseAdapter()
	        {
	        /**
	         * Sets the selected element's XPath expression in the search field.
	         */
	        @Override
			public void mouseClicked(MouseEvent e)
	           {
	           XmlProcessingTreeNode treeNode = _xmlPanel.getTreeComponent().getSelectedNode();
	           if(treeNode != null)
	              {
	              // The false flag requests the plain path, not the unique form used by
	              // getUniqueSelectionXpath; setSelectionXpath then both shows the path and runs
	              // the search.
	              String xpath = _xmlPanel.getNamespaceAware().getChangedPathToRoot(treeNode.getXmlNode(), false);
	              setSelectionXpath(xpath);
	              }
	           }
	        });

		_xmlPanel.addActionListener(new ActionListener()
	        {
	        /**
	         * Sets the <code>_xmlPanel</code>'s title and expands the first row after opening.
	         */
	        @Override
	        public void actionPerformed(ActionEvent e)
	           {
	           // Only the "open" command updates the title. Expanding row 0 shows the root's
	           // children right after a file is loaded.
	           if(e.getActionCommand().equals("open"))
	              {
	              _xmlPanel.setTitle(BasePanel.getLangString("XMLSourceFile") +
	                              ": " + _xmlPanel.getDocumentName());
	              _xmlPanel.getTreeComponent().expandRow(0);
	              }
	           }
	        });

		JPanel _treePanel = new JPanel();
		_treePanel.setBorder(null);
		_treePanel.setLayout(new BorderLayout());
		_treePanel.add(_xmlPanel, BorderLayout.CENTER);

		JPanel nsTablePanel = new JPanel(new BorderLayout());
		JPanel lbPanel = new JPanel(new FlowLayout(FlowLayout.LEADING));
		JLabel nsLabel = new JLabel(BasePanel.getLangString("XpathNamespaceTable"));

		lbPanel.add(nsLabel);
		nsTablePanel.add(lbPanel, BorderLayout.NORTH);
		nsTablePanel.add(new TableDecorator(_nsTable), BorderLayout.CENTER);

		// set pane into splitpane
		setOneTouchExpandable(true);
		setDividerSize(10);
		// A resize weight of .7 gives 70% of any extra height to the tree and 30% to the namespace
		// table.
		setResizeWeight(.7);

		if (_dividerLocationProperty == null)
		   {
		   setDividerLocation(320);
		   }
		else
		   {
		   // restore the persisted divider location
		   setDividerLocation(WorkSpace.getIntegerProperty(_dividerLocationProperty));
		   }

		setPreferredSize(new Dimension(600, 450));
		// "top" and "bottom" are the constraint values JSplitPane uses for its two sides.
		add(_treePanel, "top");
		add(nsTablePanel, "bottom");
		}

	/**
	 * This method handles class cast exception when the MimeType is wrong or selected
	 * as "auto" and the loaded content doesn't match to its MimeType.
	 * @param docMimeType the active mime type
	 * @param getDocData the loaded data
	 * @return the document for the loaded data
	 */
	private Document handleClassCaseException(String docMimeType, Object getDocData){
		// Empty text/plain data and empty text/html data both become a new empty Document.
		// Non-empty HTML text is parsed as XML, and if parsing fails an empty Document is
		// returned. For any other MIME type the data is cast and returned unchanged.
		if (("text/plain".equalsIgnoreCase(docMimeType)&&(String.valueOf(getDocData).isEmpty()))) {
			return DocumentHelper.createDocument();
		}
		else if("text/html".equalsIgnoreCase(docMimeType))
		{
			if(String.valueOf(getDocData).isEmpty()) {
				return DocumentHelper.createDocument();
			}
			else
			{
				try {
					return XmlUtil.getDocument(new StringReader(String.valueOf(getDocData)));
				} catch (VelnonexException e1) {
					// A parse failure is logged and an empty document is returned.
					Tracer.error("Exception in getDocument() : "+e1.getMessage());
					return DocumentHelper.createDocument();
				}
			}
		}
		Tracer.debug("getDocument : return DocData is " + (Document) getDocData);
		return (Document) getDocData;
	}

	/**
	 * Returns the <code>XmlPanel</code> file name.
	 */
	public String getFileName()
		{
		return _xmlPanel.getFileName();
		}

	/**
	 * Sets the <code>XmlPanel</code> file.
	 */
	public void setFile(String fileName)
		{
		_xmlPanel.open(fileName);
		}

	/**
	 * opens a dialog to browse for a file.
	 */
	public void openFile()
	   {
	   _xmlPanel.open();
	   }

	/**
	 * @return the unique selected XPath expression.
	 */
	public String getUniqueSelectionXpath()
		{
		String xpath = null;
		Object selection = _xmlPanel.getTreeComponent().getLastSelectedPathComponent();
		if(selection instanceof XmlTreeNode)
			{
			// The true flag asks NamespaceAware for the unique form of the path, unlike
			// getSelectionXpath, which passes false.
			xpath = _xmlPanel.getNamespaceAware().getChangedPathToRoot(((XmlTreeNode)selection).getXmlNode(), true);
			}
		return xpath;
		}

	/**
	 * @return the selected XPath expression.
	 */
	public String getSelectionXpath()
		{
		String xpath = null;
		// The search field text is used only while the field is visible. The literal "XPath"
		// counts as empty, so in that case the path of the selected tree node is returned; with no
		// field text and no node selected, the result may be null or empty.
		if(_xmlPanel.getSearchFieldComponent().isVisible())
			xpath = _xmlPanel.getSearchFieldComponent().getText().trim();
		if ("XPath".equals(xpath))
			xpath = "";
		if(StringUtil.isNotSet(xpath))
			{
			Object selection = _xmlPanel.getTreeComponent().getLastSelectedPathComponent();
			if(selection instanceof XmlTreeNode)
				{
				xpath = _xmlPanel.getNamespaceAware().getChangedPathToRoot(((XmlTreeNode)selection).getXmlNode(), false);
				}
			}
		return xpath;
		}

	/**
	 * @return the selected element or attribute.
	 */
	public Node getSelectionNode()
		{
		Node sNode = null;
		Object selection = _xmlPanel.getTreeComponent().getLastSelectedPathComponent();
		if(selection instanceof XmlTreeNode)
			{
			sNode = ((XmlTreeNode)selection).getXmlNode();
			}
		return sNode;
		}

	/**
	 * @param xpath the XPath expression to select.
	 */
	public void setSelectionXpath(String xpath)
		{
		// The search field is opened even when xpath is empty. Text is set only for a non-empty
		// expression, and the search runs only when a document is loaded. An invalid expression
		// stays in the field without any search being run.
		_xmlPanel.openSearchField(true);
		if(StringUtil.isSet(xpath))
			{
			_xmlPanel.getSearchFieldComponent().setText(xpath);

			if(_xmlPanel.getNamespaceAware().getDocument() != null)
				{
				try
					{
					XPath xpathObject = _xmlPanel.getNamespaceAware().getXPath(xpath);
					_xmlPanel.search(xpathObject);
					}
				catch(InvalidXPathException e)
					{
					// do nothing
					}
				}
			}
		}

    /**
    * resets the namespace prefixes table.
    */
	public void resetNamespaces()
	   {
	   _nsTable.getTM().deleteAllRows();
	   }

    /**
    * sets the namespace prefixes and their URIs, ie. user defined.
    */
	public void setNamespaces(Map<String,String> namespaces)
	   {
		// The map is copied, and null becomes an empty map, so later changes to the caller's map
		// do not reach the table.
		Map<String, String> namespacesToSet = namespaces!=null?new HashMap<String, String>(namespaces):new HashMap<String, String>();
	   _nsTable.setNamespaces(namespacesToSet);
	   }

	public Map<String,String> getNamespaces()
      {
      return _nsTable.getNamespaces();
      }

	 /**
	 * hides the namespaces prefixes table.
	 */
	public void hideNamespaceTable() {
		ComponentUtils.clickSplitPaneButton(this, true);
	}

	/**
	 * shows the namespaces prefixes table.
	 */
	public void showNamespacesTable() {
		// Reopens the table only when the divider lies beyond the maximum location, meaning the
		// table is collapsed, and the pane reports a positive maximum.
		if(getMaximumDividerLocation() < getDividerLocation() && getMaximumDividerLocation() > 0)
			ComponentUtils.clickSplitPaneButton(this, false);
	}

	public NamespaceTable getNamespaceTableComponent()
      {
      return _nsTable;
      }

	 public XmlPanel getXmlPanelComponent()
	    {
	    return _xmlPanel;
	    }
	}
