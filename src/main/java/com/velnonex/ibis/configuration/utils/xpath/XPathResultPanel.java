/*
 * Displays the result of an XPath query in one center slot, either as read-only text or as an XML
 * tree inside a scroll pane. showXPathResult turns the result into a text string or a dom4j branch
 * built from copies of the matched nodes. It then places the matching view in the container and
 * returns the original matched nodes. clearResultPanel empties the container, and showText or
 * showXPathResult later puts one view back and revalidates. The tree is created on the first tree
 * result and reused afterwards, and the nodes the user had expanded stay expanded.
 */
package com.velnonex.ibis.configuration.utils.xpath;

import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJTextArea;
import com.velnonex.ibis.configuration.ui.factories.ScrollPaneFactory;
import com.velnonex.ibis.configuration.utils.xmltree.XmlTree;
import com.velnonex.ibis.configuration.utils.xmltree.XmlTreeModel;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.xpath.XPathResult;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.JScrollPane;

import net.sf.saxon.s9api.Processor;
import net.sf.saxon.s9api.Serializer;
import net.sf.saxon.s9api.XdmNode;
import net.sf.saxon.tree.tiny.TinyNodeImpl;

import org.dom4j.Branch;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;

public class XPathResultPanel extends JPanel
{
    private static final IBISTracer Tracer = IBISTracer.getTracer(XPathResultPanel.class);

	/**
	 * UID
	 */
	private static final long serialVersionUID = 1L;
	/**
	 * The BorderLayout center of this container holds whichever view is currently shown: the text
	 * scroll pane or the tree scroll pane.
	 */
	private JPanel resultContainerPanel;
	private JScrollPane xmlResultScrollPane;
	/**
	 * Stays null until the first result that needs a tree, so a panel that has only shown text has
	 * no tree to return from getResultXmlTree.
	 */
	private XmlTree resultXmlTree = null;
	private JScrollPane resultTextAreaScrollPane;
	protected IBISJTextArea resultTextArea;
	
	public XPathResultPanel()
	{
		super(new BorderLayout());
		initPanel();
	}

	private void initPanel()
	{		
		resultContainerPanel = new JPanel(new BorderLayout());
		
		// The text area is 2 rows by 30 columns and read-only, because it only displays results.
		resultTextArea = IBISComponentFactory.createTextArea(2, 30).withName("XPathResultTextArea");
		resultTextArea.setEditable(false);
		resultTextAreaScrollPane = ScrollPaneFactory.createScrollPane(resultTextArea);		
		resultContainerPanel.add(resultTextAreaScrollPane, BorderLayout.CENTER);
		
		// Its viewport stays empty until showXPathResult builds a tree, and clearResultPanel
		// empties it again.
		xmlResultScrollPane = new JScrollPane();
		xmlResultScrollPane.setRowHeaderView(null);
		xmlResultScrollPane.setColumnHeaderView(null);

		add(resultContainerPanel, BorderLayout.CENTER);
	}
	
	public void clearResultPanel()
	{
		// After this call neither view is attached, so the panel stays blank until showText or
		// showXPathResult adds one.
		resultContainerPanel.removeAll();		
		resultTextArea.setText("");
		xmlResultScrollPane.setViewportView(null);
	}
	
	public void showText(String text)
	{
		resultTextArea.setText(text);
		resultContainerPanel.add(resultTextAreaScrollPane, BorderLayout.CENTER);
		resultContainerPanel.revalidate();
		resultContainerPanel.repaint();
	}
	
	/**
	 * Shows the result of an XPath query either as an XML tree or, for
	 * results that cannot be represented as XML, as plain text.
	 *
	 * @param xPathResult the results of a xpath query
	 * @return the nodes found by the query
	 */
	protected List<Node> showXPathResult(XPathResult xPathResult)
	{
		String textResult = null;
		Branch resultTreeBranch = null;
		// Collects the original matched nodes for the caller, while the tree shows only copies, so
		// the source document is never reparented.
		List<Node> foundNodes = new ArrayList<>();
		if (xPathResult.isList())
		{
			// For a list, every item goes under a synthetic "root" element; for example, two
			// matched elements and the string "x" give root with two element copies and the text
			// x, and an empty list gives empty text.
			List<XPathResult> resultList = xPathResult.getListValuesAsResultObjects();
			if (resultList.isEmpty())
			{
				textResult = "";
			}
			else
			{
				Document tmpDoc = DocumentHelper.createDocument();
				Element rootElement = tmpDoc.addElement("root");
				for (XPathResult resultItem : resultList)
				{
					if (resultItem.isDocument())
					{
						// A document item without a root element is skipped: it is not returned
						// and it adds nothing to the tree.
						if (resultItem.getDocumentValue().getRootElement() != null)
						{
							foundNodes.add(resultItem.getNodeValue());
							// A dom4j node can have only one parent, so a copy is added under the
							// wrapper instead of the node itself.
							rootElement.add(resultItem.getDocumentValue().getRootElement().createCopy());
						}
					}
					else if (resultItem.isNode())
					{
						foundNodes.add(resultItem.getNodeValue());
						rootElement.add((Node) resultItem.getNodeValue().clone());
					}
					else
					{
						rootElement.addText(resultItem.getStringValue());
					}
				}
				resultTreeBranch = rootElement;
			}
		}
		else if (xPathResult.isNode())
		{
			// A document with no root element leaves both the text and the branch null, so the
			// final else branch clears the text area.
			foundNodes.add(xPathResult.getNodeValue());
			if (xPathResult.isDocument())
			{
				if (xPathResult.getDocumentValue().getRootElement() != null)
				{
					Document tmpDoc = DocumentHelper.createDocument();
					tmpDoc.add(xPathResult.getDocumentValue().getRootElement().createCopy());
					resultTreeBranch = tmpDoc;
				}
			}
			else
			{
				// A single non-document node is wrapped in a "root" element, like list items, so
				// the tree always has an element to start from.
				Document tmpDoc = DocumentHelper.createDocument();
				Element rootElement = tmpDoc.addElement("root");
				rootElement.add((Node) xPathResult.getNodeValue().clone());
				resultTreeBranch = rootElement;
			}
		}
		else if (xPathResult.isTinyNodeImpl())
		{
			// A Saxon tiny node is serialized to indented XML and then parsed again with dom4j. If
			// serialization throws, the node's string value is shown. If parsing fails, the raw
			// XML text is shown. If serialization returns an empty string, empty text is shown.
			String xmlResult = null;
			TinyNodeImpl tinyNode = (TinyNodeImpl) xPathResult.getObject();

			// serialize the Saxon node as indented XML
			Processor processor = new Processor(false);
			Serializer serializer = processor.newSerializer();
			serializer.setOutputProperty(Serializer.Property.OMIT_XML_DECLARATION, "no");
			serializer.setOutputProperty(Serializer.Property.INDENT , "yes");

			XdmNode xdmNode = new XdmNode(tinyNode);
			try
			{
				xmlResult = serializer.serializeNodeToString(xdmNode);
			}
			catch (Exception e)
			{
				textResult = tinyNode.getStringValue();
				Tracer.debugf(e.getMessage());
			}

			if (StringUtil.isSet(xmlResult))
			{
				try
				{
					Document tmpDoc = DocumentHelper.parseText(xmlResult);
					resultTreeBranch = tmpDoc;
				}
				catch (Exception e)
				{
					//we can not parse the result as xml
					textResult = xmlResult;
					Tracer.debugf(e.getMessage());
				}
			}
			else if (textResult == null)
			{
				textResult = xmlResult;
			}
		}
		else
		{
			textResult = xPathResult.getStringValue();
		}

		//textResult => result not a Node or List. Only a plain text is shown
		if (textResult != null)
		{
			resultTextArea.setText(textResult);
			resultContainerPanel.add(resultTextAreaScrollPane, BorderLayout.CENTER);
		}
		else if (resultTreeBranch != null)
		{
			// reuse an existing tree and keep its expanded nodes
			List<String> expandedNodesXPaths = null;
			if (resultXmlTree == null)
			{
				resultXmlTree = new XmlTree("",
						resultTreeBranch);
			}
			else
			{
				// The expanded paths are read before the model is replaced, because setModel
				// discards the old tree state; they are restored only after the tree is back in
				// the viewport.
				expandedNodesXPaths = resultXmlTree.getExpandedNodesXPaths();

				resultXmlTree.setModel(new XmlTreeModel(resultTreeBranch));
			}

			// The reused tree gets a fresh XmlTreeModel each time, so these row flags must be set
			// again on every call.
			resultXmlTree.getTreeModel().setValuesAsRows(true);
			resultXmlTree.getTreeModel().setAttributesAsRows(true);

			xmlResultScrollPane.setViewportView(resultXmlTree);
			if (expandedNodesXPaths != null)
			{
				resultXmlTree.setExpandedNodesXPaths(expandedNodesXPaths);
			}

			resultContainerPanel.add(xmlResultScrollPane, BorderLayout.CENTER);
		}
		else
		{
			resultTextArea.setText("");
			resultContainerPanel.add(resultTextAreaScrollPane, BorderLayout.CENTER);
		}
		// Revalidation and repainting are needed because the container's children changed after it
		// was displayed.
		resultContainerPanel.revalidate();
		resultContainerPanel.repaint();
		return foundNodes;
	}

	/**
	 * @return the resultXmlTree
	 */
	protected XmlTree getResultXmlTree()
	{
		return resultXmlTree;
	}
}
