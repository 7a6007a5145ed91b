package com.velnonex.ibis.configuration.utils.xpath;

import com.velnonex.ibis.configuration.ui.dialog.AbstractDialog;
import com.velnonex.ibis.configuration.utils.WorkSpace;
import com.velnonex.ibis.utils.property.type.IntegerProperty;
import com.velnonex.ibis.utils.xml.ns.NamespaceAware;

import java.awt.Dialog;
import java.awt.Frame;
import java.util.Map;

import javax.swing.JComponent;

import org.dom4j.Document;
import org.dom4j.Node;

/**
 * Allows to visually explore XML documents via XPath.
 *
 */
public class XPathSelector extends AbstractDialog
   {
	
	public static final String NAMESPACES_MAP_PROPERTY = "namespacesMap";
   private XPathSelectorPane _xpathPane = null;

   private String _dialogTitle = null;
   private IntegerProperty _dividerLocationProperty = null;

   /**
    * Creates a new dialog.
    * @param parent The parent frame.
    * @param title The dialog title.
    */
   public XPathSelector(Frame parent, String title)
      {
      // This constructor has no divider property, so the pane opens with its default divider
      // location.
      super(parent);
      _dialogTitle = title;
      _dividerLocationProperty = null;
      buildDialog();
      }

   /**
    * Creates a new dialog.
    * @param parent The parent using a dialog.
    * @param title The dialog title.
    */
   public XPathSelector(Dialog parent, String title)
      {
      this(parent, title, null);
      }

   /**
    * Creates a new dialog.
    * @param parent The parent using a dialog.
    * @param title The dialog title.
    */
   public XPathSelector(Dialog parent, String title, IntegerProperty dividerLocationProperty)
      {
      super(parent);
      _dialogTitle = title;
      _dividerLocationProperty = dividerLocationProperty;
      buildDialog();
      }

   /**
    * Creates the dialog content.
    * @return the content of the dialog.
    */
   @Override
   protected JComponent createInputPane()
      {
      // _xpathPane is assigned only here; every delegating method below depends on this having
      // run.
      _xpathPane = new XPathSelectorPane(_dividerLocationProperty);
      return _xpathPane;
      }

   /**
    * @return the dialog title.
    */
   @Override
   protected String getDialogTitle()
      {
      return _dialogTitle;
      }

   /**
    * @return null.
    */
   @Override
   protected String getDialogDescription()
      {
    	return null;
      }

   /**
    * @return null.
    */
   @Override
   protected JComponent getFirstFocusComponent()
      {
    	return null;
      }

   /**
    * @return true always.
    */
   @Override
   protected boolean validateDialog()
      {
      return true;
      }
   /**
    * Returns the <code>XmlPanel</code> file name.
    */
   public String getFileName()
      {
      return _xpathPane.getFileName();
      }

   /**
    * Sets the <code>XmlPanel</code> file.
    */
   public void setFile(String fileName)
      {
      _xpathPane.getXmlPanelComponent().open(fileName);
      }

   /**
    * Builds namespace information from the given document and installs it on the XML panel,
    * separately from whatever content the panel has loaded.
    */
   public void setDocument(Document document)
   	{
   	// generate namespace aware object independent of loading
   	NamespaceAware namespaceAware = new NamespaceAware();
   	namespaceAware.parse(document);

   	// set the namespace
		_xpathPane.getXmlPanelComponent().setNamespaceAware(namespaceAware);
   	}

	/**
    * returns the document in its DOM representation.
    */
   public Document getDocument()
      {
      return _xpathPane.getXmlPanelComponent().getDocument();
      }

   /**
    * @return the selected XPath expression.
    */
   public String getSelectionXpath()
      {
      return _xpathPane.getSelectionXpath();
      }

   /**
    * @return the selected element or attribute.
    */
   public Node getSelectionNode()
      {
      return _xpathPane.getSelectionNode();
      }

   /**
    * @param selectionXPath the XPath expression to select.
    */
   public void setSelectionXpath(String selectionXPath)
      {
      _xpathPane.setSelectionXpath(selectionXPath);
      }

   /**
    * @return the unique selected XPath expression.
    */
   public String getUniqueSelectionXpath()
      {
      return _xpathPane.getUniqueSelectionXpath();
      }

    /**
    * sets the namespace prefixes and their URIs, ie. user defined.
    */
   public void setNamespaces(Map<String,String> namespaces)
      {
      _xpathPane.setNamespaces(namespaces);
      }

    public Map<String, String> getNamespaces()
      {
      return _xpathPane.getNamespaces();
      }

    public XPathSelectorPane getXPathSelectorPaneComponent()
      {
      return _xpathPane;
      }

   @Override
   protected void closeDialog()
   	{
   	// Settings are saved before the superclass closes the dialog.
   	persistSettings();
   	super.closeDialog();
   	}

   /**
    * Saves the component settings to our workspace.
    */
   public void persistSettings()
   	{
   	// A NullPointerException here leaves the divider location unsaved and does not stop the dialog
   	// from closing.
   	try
   		{
   		WorkSpace.setIntegerProperty(_dividerLocationProperty, _xpathPane.getDividerLocation());
   		}
   	catch (NullPointerException ex)
   		{
   		// ignore empty property
   		}
   	}

   @Override
   public String getComponentName()
      {
      // A fixed name, independent of the dialog title.
      return "XPathSelector";
      }
	}
