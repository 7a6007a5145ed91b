/*
 * Builds a small Swing control that pairs a read-only text field holding a WSDL location with a
 * menu button. The button offers four ways to choose that location: typing a URL, browsing the
 * repository, picking a module, or picking a local file. Every choice goes through loadURL, which
 * parses the WSDL. Only on success does it store the definition, show the URI and tell registered
 * listeners. showContent then either opens a writable repository file in an edit wizard or shows
 * the loaded document in a read-only XML viewer.
 */
package com.velnonex.ibis.plugins.webservice;

import com.velnonex.ibis.configuration.module.ModuleDataSelector;
import com.velnonex.ibis.configuration.module.PluginSelector;
import com.velnonex.ibis.configuration.module.dialogs.SelectModuleDialog;
import com.velnonex.ibis.configuration.repository.GenericRepositoryAccess;
import com.velnonex.ibis.configuration.repository.browser.RepositoryFileBrowserDialog;
import com.velnonex.ibis.configuration.repository.content.views.standard.StandardRepositoryObjectsPanel;
import com.velnonex.ibis.configuration.repository.content.views.standard.wizards.EditRepositoryFileWizard;
import com.velnonex.ibis.configuration.repository.content.views.wsdl.WSDLRepositoryObjectsPanel;
import com.velnonex.ibis.configuration.ui.DialogBounds;
import com.velnonex.ibis.configuration.ui.ISPopupMenu;
import com.velnonex.ibis.configuration.ui.MenuButton;
import com.velnonex.ibis.configuration.ui.components.IBISJMenuItem;
import com.velnonex.ibis.configuration.ui.dialog.RequestValueDialog;
import com.velnonex.ibis.configuration.ui.filechooser.IBISFileChooser;
import com.velnonex.ibis.configuration.ui.filechooser.IBISFileFilter;
import com.velnonex.ibis.configuration.ui.layout.ListLayout;
import com.velnonex.ibis.configuration.ui.util.ComponentUtils;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.Destructor;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.utils.options.XMLEditorDialogOptions;
import com.velnonex.ibis.configuration.utils.xmltree.XmlPanel;
import com.velnonex.ibis.configuration.webservice.WSDLDefinition;
import com.velnonex.ibis.configuration.webservice.WSDLDefinitionImpl;
import com.velnonex.ibis.configuration.webservice.WSDLDefinitionUtil;
import com.velnonex.ibis.protocols.VelnonexURLHandler;
import com.velnonex.ibis.server.repository.RepositoryUtils;
import com.velnonex.ibis.server.repository.types.RepositoryObject;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.UrlUtil;
import com.velnonex.ibis.utils.XmlUtil;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

import org.dom4j.Document;

public class WsdlUriFieldContainer
{

  /**
   * Owner used to position and parent the dialogs this control opens, and the start of the search
   * for an enclosing dialog or frame in showContent.
   */
  private final Component parent;
  
  private final JPanel panel;
  
  private final JTextField uriField;
  
  /**
   * Created once and handed to each repository browser dialog, so every browsing session reuses
   * this same panel.
   */
  private final StandardRepositoryObjectsPanel repositoryObjectsPanel;
  
  /**
   * Called in registration order after each successful loadURL; clear and setData never notify
   * them.
   */
  private final List<SelectionChangedListener> selectionChangedListeners;
  
  /*
   * Transient data.
   */
  private WSDLDefinition wsdlDefinition;
  
  private IBISJMenuItem selectUrlMenuItem;
  
  private IBISJMenuItem selectRepositoryFileMenuItem;
  
  private IBISJMenuItem selectModuleMenuItem;
  
  private IBISJMenuItem selectFileMenuItem;
  
  private IBISJMenuItem displayWSDLContentMenuItem;
  
	private JPopupMenu.Separator displayWSDLContentMenuItemSeparator;
	
  
  public WsdlUriFieldContainer(Component parent)
  {
    this.selectionChangedListeners = new ArrayList<SelectionChangedListener>(1);
    this.parent = parent;
    final ListLayout listLayout = new ListLayout(ListLayout.FILL, ListLayout.FIX);
    listLayout.setHgap(2);
    this.panel = new JPanel(listLayout);
    
    /*
     * The URI field can never be made editable again once it is read-only.
     */
    this.uriField = new JTextField()
    {
    	// Ignores every request to make the field editable, so the URI changes only through
    	// loadURL, setData or clear; the setEditable(false) call in initPanel locks it for good.
    	@Override
    	public void setEditable(boolean editable)
    	{
    		if(editable)
    		{
    			return;
    		}
    		super.setEditable(editable);
    	}
    };
    this.repositoryObjectsPanel = new WSDLRepositoryObjectsPanel(false);
    
    // Must run after uriField exists, because it adds the field to the panel and creates the menu
    // items that the public setters below dereference.
    initPanel();
  }
  
  public void addSelectionChangedListener(final SelectionChangedListener selectionChangedListener)
  {
    this.selectionChangedListeners.add(selectionChangedListener);
  }
  
  public void setReadonly(final boolean readonly)
  {
  	// Hides the three selection items and the separator; the show-content item is left alone, so
  	// content can still be viewed in read-only mode.
  	selectUrlMenuItem.setVisible(!readonly);
  	selectRepositoryFileMenuItem.setVisible(!readonly);
  	selectModuleMenuItem.setVisible(!readonly);
  	// The file item keeps its current visibility when leaving read-only mode, so after
  	// setReadonly(true) then setReadonly(false) it stays hidden until
  	// showFileSelectionOption(true) is called again.
  	selectFileMenuItem.setVisible(!readonly && selectFileMenuItem.isVisible());
  	displayWSDLContentMenuItemSeparator.setVisible(!readonly);
  }
  
  public void showFileSelectionOption(final boolean showFileSelectionOption)
  {
  	selectFileMenuItem.setVisible(showFileSelectionOption);
  }

  public void enableFileSelectionOption(final boolean enableFileSelectionOption)
  {
  	selectFileMenuItem.setEnabled(enableFileSelectionOption);
  }
  
  /**
   * Resets both the text and the definition without notifying listeners.
   */
  public void clear()
  {
  	uriField.setText("");
  	wsdlDefinition = null;
  }
  
  public JPanel getPanel()
  {
    return this.panel;
  }
  
  public String getWsdlUri()
  {
    return this.uriField.getText();
  }
  
  public WSDLDefinition getWsdlDefinition()
  {
    return wsdlDefinition;
  }
  
  /**
   * Stores the URI and definition as given, without parsing, without checking that they belong
   * together and without notifying listeners.
   */
  public void setData(final String wsdlUri, final WSDLDefinition wsdlDefinition)
  {
    this.uriField.setText(wsdlUri);
    this.wsdlDefinition = wsdlDefinition;
  }
  
  private void initPanel()
  {
    final ISPopupMenu popupMenu = new ISPopupMenu();
    
    Action selectPlainUrlAction = new AbstractAction(BasePanel.getLangString("WebServiceConnector.SelectWsdlUriComponentContainer.ItemUrl"), null)
    {
      private static final long serialVersionUID = 1L;

      @Override
      public void actionPerformed(final ActionEvent e)
      {
      	selectUrl();
      }
    };
    this.selectUrlMenuItem = new IBISJMenuItem(selectPlainUrlAction);
    popupMenu.add(selectUrlMenuItem);
    
    Action selectRepositoryFileAction = new AbstractAction(BasePanel.getLangString("WebServiceConnector.SelectWsdlUriComponentContainer.ItemRepositoryFile"), null)
    {
      private static final long serialVersionUID = 1L;

      @Override
      public void actionPerformed(final ActionEvent e)
      {
      	selectRepositoryFile();
      }
    };
    this.selectRepositoryFileMenuItem = new IBISJMenuItem(selectRepositoryFileAction);
    popupMenu.add(selectRepositoryFileMenuItem);
    
    Action selectModuleAction = new AbstractAction(BasePanel.getLangString("WebServiceConnector.SelectWsdlUriComponentContainer.ItemModule"), null)
    {
      private static final long serialVersionUID = 1L;

      @Override
      public void actionPerformed(final ActionEvent e)
      {
      	selectModule();
      }
    };
    this.selectModuleMenuItem = new IBISJMenuItem(selectModuleAction);
    popupMenu.add(selectModuleMenuItem);
    
    Action selectFileAction = new AbstractAction(BasePanel.getLangString("WebServiceConnector.SelectWsdlUriComponentContainer.ItemFile"), null)
    {
      private static final long serialVersionUID = 1L;

      @Override
      public void actionPerformed(final ActionEvent e)
      {
      	selectFile();
      }
    };
    this.selectFileMenuItem = new IBISJMenuItem(selectFileAction);
		popupMenu.add(selectFileMenuItem);
		
    displayWSDLContentMenuItemSeparator = new JPopupMenu.Separator();
    popupMenu.add(displayWSDLContentMenuItemSeparator);
    
    Action displayWSDLContentAction = new AbstractAction(BasePanel.getLangString("WebServiceConnector.SelectWsdlUriComponentContainer.ItemShowContent"), null)
    {
      private static final long serialVersionUID = 1L;

      @Override
      public void actionPerformed(final ActionEvent e)
      {
        showContent();
      }
    };
    this.displayWSDLContentMenuItem = new IBISJMenuItem(displayWSDLContentAction);
    popupMenu.add(displayWSDLContentMenuItem);
    
    /*
     * Show menu, enable 'Show...' item, depending on existence of
     * WSDL definition. 
     */
    MenuButton menuButton = new MenuButton(popupMenu);
    // The enabled state is decided each time the button is pressed, so the show-content item is
    // disabled whenever no definition is held, even when the field holds a repository URI.
    menuButton.addActionListener(e-> displayWSDLContentMenuItem.setEnabled(wsdlDefinition != null));
    
    // Locks the field; any later setEditable(true) is swallowed by the override above.
    uriField.setEditable(false);
    getPanel().add(this.uriField);
    getPanel().add(menuButton);
  }
  
  protected void selectUrl()
  {
  	// The input dialog is placed at the parent's location converted to screen coordinates.
  	Point p = new Point(parent.getLocation());
  	SwingUtilities.convertPointToScreen(p, parent);
  	RequestValueDialog dialog = new RequestValueDialog(p, 
  			BasePanel.getLangString("url.loader.dialog.title"),
  			BasePanel.getLangString("url.loader.dialog.description"),
  			BasePanel.getLangString("url.loader.dialog.urlInputLabel"), parent);
  	// Nothing loads on cancel; an empty entry is rejected quietly by loadURL.
  	if(!dialog.isCanceled())
  	{
  		loadURL(dialog.getText());
  	}
  }
  
  protected void selectRepositoryFile()
  {
  	boolean hideUserFiles = false;
  	
  	RepositoryFileBrowserDialog dialog = 
  			new RepositoryFileBrowserDialog(parent, repositoryObjectsPanel, hideUserFiles);
  	dialog.setVisible(true);
  	if(!dialog.isCanceled())
  	{
  		RepositoryObject selectedRepositoryObject = dialog.getSelectedRepositoryObject();
  		if(selectedRepositoryObject != null)
  		{
  			// The chosen object becomes its repository URL, which showContent later recognises by
  			// its scheme to open the file for editing.
  			loadURL(RepositoryUtils.getRepositoryURL(selectedRepositoryObject).toString());
  		}
  	}
  }
  
  protected void selectModule()
  {
  	// No module is preselected, and the dialog lists only modules accepted by the selectors in
  	// SelectWSConnectorDialog.
  	SelectWSConnectorDialog dialog = new SelectWSConnectorDialog(parent, null);
  	dialog.setSize(new Dimension(500, 400));
  	dialog.setLocationRelativeToOwner();
  	dialog.setVisible(true);
  	if(!dialog.isCanceled())
  	{
  		loadURL(UrlUtil.getModuleURLString(dialog.getSelectedModuleName()));
  	}
  }
  
  protected void selectFile()
  {
  	IBISFileChooser fileChooser = new IBISFileChooser(BasePanel.getLangString("WebServiceConnectorSelectWsdlFile"));
  	fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
  	fileChooser.setFileFilter(
  			new IBISFileFilter(".wsdl", BasePanel.getLangString("WSDLDefinitionPanel.WSDLFileDescription")));
  	int returnVal = fileChooser.showOpenDialog(parent);
  	if(returnVal == JFileChooser.APPROVE_OPTION)
  	{
  		// The file is parsed here before loading so a broken document is reported right away; on a
  		// parse failure wsdlDocument stays null and nothing else happens.
  		Document wsdlDocument = null;
			try
			{
				wsdlDocument = XmlUtil.getDocumentThrowing(fileChooser.getSelectedFile());
			}
			catch (VelnonexException e)
			{
				IBISMessage.getInstance().showError(e);
			}
			if(wsdlDocument != null)
			{
				// Files with relative imports are refused with a notice instead of being loaded,
				// and the current selection stays unchanged.
				if(WSDLDefinitionUtil.containsRelativeLocations(wsdlDocument))
				{
					IBISMessage.getInstance().showInformation(parent,
						BasePanel.getLangString("WebServiceConnector.SelectWsdlUriComponentContainer.FileContainsRelativeImports"));
				}
				else
				{
					// Loads through the file's URI string, a file: URI.
					loadURL(fileChooser.getSelectedFile().toURI().toString());
				}
			}
  	}
  }
  
  /**
   * @param urlString
   * @return true if successfully loaded, false otherwise.
   */
  public boolean loadURL(String urlString)
  {
  	// Null or unset input returns false quietly, with no error message and no change to the
  	// current state.
  	if(StringUtil.isNotSet(urlString))
  	{
  		return false;
  	}
  	
  	WSDLDefinition newWSDLDefinition;
  	boolean loadSuccessful = false;
  	try
  	{
  		// Any exception here, from URI creation or parsing, is shown to the user and leaves the
  		// previous definition and field text in place, because both are assigned only after
  		// construction succeeds.
  		newWSDLDefinition = new WSDLDefinitionImpl(UrlUtil.createURIFromURLString(urlString));
  		wsdlDefinition = newWSDLDefinition;
  		uriField.setText(urlString);
  		loadSuccessful = true;
  	}
  	catch (final Exception e)
  	{
  		IBISMessage.getInstance().showError(e);
  	}
  	
  	// Listeners fire after both fields are updated, so a listener calling getWsdlDefinition or
  	// getWsdlUri sees the new values.
  	if(loadSuccessful)
  	{
  		/*
  		 * Notify listeners.
  		 */
  		for(SelectionChangedListener selectionChangeListener : selectionChangedListeners)
  		{
  			selectionChangeListener.selectionChanged();
  		}
  	}
  	
  	return loadSuccessful;
  }
  
  public void showContent()
  {
  	// Works from the field text rather than the stored definition, so the repository check below
  	// also covers a URI set through setData.
  	String urlString = uriField.getText();
  	if(StringUtil.isNotSet(urlString))
  	{
  		return;
  	}
  	
  	RepositoryObject repositoryObject;
  	boolean repositoryFileIsWritable;
  	// For repository URIs the file is looked up by path; if the lookup or the writability check
  	// fails, an error is shown and nothing opens.
  	if(VelnonexURLHandler.isRepositoryScheme(urlString))
  	{
  		String repositoryFilePath = RepositoryUtils.getRepositoryFilePath(urlString);
  		String tagName = null;
  		try
			{
  			repositoryObject = GenericRepositoryAccess.getInstance().getRepositoryObjectByPath(repositoryFilePath, tagName);
  			repositoryFileIsWritable = GenericRepositoryAccess.getInstance().isWritable(repositoryFilePath);
			}
			catch (VelnonexException e)
			{
				IBISMessage.getInstance().showError(parent, e);
				return;
			}
  		// Writable repository files open in the edit wizard and skip the viewer; read-only ones
  		// fall through to the viewer below.
  		if(repositoryFileIsWritable)
  		{
  			EditRepositoryFileWizard repositoryFileWizard = new EditRepositoryFileWizard(repositoryObject);
    		repositoryFileWizard.showAsDialog();
    		return;
  		}
  	}

		// Without a held definition nothing is shown, whatever the field text is.
		if(wsdlDefinition != null)
  	{
			XMLViewerDialog dialog;
  		// Prefers an enclosing dialog as owner so the viewer belongs to it; otherwise it uses the
  		// parent itself when that is a Frame, or the parent's nearest Frame ancestor.
  		Dialog parentDialog = ComponentUtils.getDialog(parent);
  		if(parentDialog != null)
  		{
  			dialog = new XMLViewerDialog(parentDialog);
  		}
  		else
  		{
  			dialog = new XMLViewerDialog(
  					parent instanceof Frame ? (Frame)parent : 
  						(Frame)SwingUtilities.getAncestorOfClass(Frame.class, parent));
  		}
  		// Displays the stored document, titled with the field text.
  		dialog.getXmlPanel().setDocument(wsdlDefinition.getWSDLDocument());
  		dialog.getXmlPanel().setTitle(urlString);
  		dialog.setVisible(true);
  	}
  }
  
  /**
   * Signals that a new WSDL loaded successfully; it carries no arguments, so listeners query
   * getWsdlUri or getWsdlDefinition themselves.
   */
  public static interface SelectionChangedListener
  {
    void selectionChanged();
  }
  
  
  /**
	 * Read-only dialog showing an XML document in an {@link XmlPanel}.
	 */
	public static class XMLViewerDialog extends JDialog
  {
		/**
		 * Assigned in init, which both constructors run.
		 */
		private XmlPanel xmlPanel;
	
		public XMLViewerDialog(Frame frame)
		{
		  // Non-modal, so showing the viewer does not block the code that opened it.
		  super(frame, "Editor", false);
		  init();
		}
	
		public XMLViewerDialog(Dialog dialog)
		{
		  super(dialog, "Editor", false);
		  init();
		}
		
		private void init()
		{
			// Escape and the window close button both route to closeDialog, so either path saves
			// the bounds and disposes the dialog; the same action is also added to the panel's
			// popup menu.
			Action closeDialogAction = new AbstractAction(BasePanel.getLangString("Close"))
			{
				@Override
				public void actionPerformed(ActionEvent e) 
				{
			    closeDialog();
				}
		  };
		  getRootPane().registerKeyboardAction(closeDialogAction, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE,0),
		      JComponent.WHEN_IN_FOCUSED_WINDOW);
		  addWindowListener(new WindowAdapter()
			{
		    @Override
				public void windowClosing(WindowEvent e)
		    {
			    closeDialog();
			  }
			});
		  
		  setLayout(new BorderLayout());

		  xmlPanel = new XmlPanel("");
		  // Editing, the editable toggle and opening other files are switched off, which keeps the
		  // viewer read-only.
		  xmlPanel.setEditable(false);
		  xmlPanel.setEditableItemEnable(false);
		  xmlPanel.setOpenItemEnable(false);
		  
		  xmlPanel.addPopup(closeDialogAction);
		  
		  add(xmlPanel, BorderLayout.CENTER);
		  xmlPanel.setUndoSupport(this);
		}
		
		public XmlPanel getXmlPanel()
		{
			return xmlPanel;
		}
		
		void closeDialog()
		{
			// Hiding first goes through the setVisible override, which records the bounds before
			// dispose releases the window.
			setVisible(false);
			dispose();
		}
	
	  @Override
	  public void setVisible(boolean visible)
	  {
	    // Every viewer reads and writes bounds under the same option key, so a viewer restores the
	    // stored bounds before showing and saves its current bounds when hidden, letting the next
	    // one open where the last closed.
	    DialogBounds dialogBounds = new DialogBounds(XMLEditorDialogOptions.Bounds);
	    if (visible)
	    {
	      dialogBounds.setTo(this);
	    }
	    else
	    {
	      dialogBounds.keepFrom(this);
	    }
	    
	    super.setVisible(visible);
	  }
	  
	  @Override
	  public void removeNotify()
	  {
	    // Runs the memory cleanup while the dialog is still attached, before the superclass
	    // removes its native resources.
	    Destructor.resolveMemoryLeaks(this);
	    super.removeNotify();
	  }
	}
	
	
  
  public static class SelectWSConnectorDialog extends SelectModuleDialog
  {
    private static final long serialVersionUID = 1L;

		public SelectWSConnectorDialog(final Component parent, final String moduleName)
    {
      super(parent, getPluginSelector(), getModuleDataSelector(), moduleName);
    }
    
    private static PluginSelector getPluginSelector()
    {
      // Accepts only the plugin whose name equals this string exactly, case included.
      return pluginName -> "Web Services Connector".equals(pluginName);
    }
    
    private static ModuleDataSelector getModuleDataSelector()
    {
      // Accepts a module only when its type is unset or equals "technical" ignoring case, and it
      // also belongs to that plugin; for example a module typed "Technical" passes, one typed
      // "business" does not.
      return moduleData ->
      {
        final String moduleType = moduleData.getType();
        return (StringUtil.isNotSet(moduleType) || "technical".equalsIgnoreCase(moduleType))
        		&& moduleData.isPlugin("Web Services Connector");
      };
    }
   }

}
