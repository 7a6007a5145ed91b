/*
 * Builds a Swing user interface from an XML form document and turns the user's input back into
 * XML. showForm must run first: it keeps the root element, turns every Panel element into one card
 * of a CardLayout, and fills each card by walking the XML tree through parse and
 * createXulComponent. The panel names in _panelStack form a navigation history. actionPerformed
 * reads command strings such as "submit(...)", "back()" or a bare panel name, switches cards and
 * checks mandatory and pattern fields. response then replaces the Request element with a Response
 * element built from the enabled, named components. In design mode no actions run, and components
 * get drop targets and drag gesture recognizers instead.
 */
package com.velnonex.ibis.configuration.form;

import com.velnonex.ibis.configuration.profiles.application.ApplicationProfileHelper;
import com.velnonex.ibis.configuration.ui.filechooser.IBISFileChooser;
import com.velnonex.ibis.configuration.ui.wizard.WizardErrors;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.utils.WorkSpace;
import com.velnonex.ibis.configuration.utils.dialogs.instantmessages.InstantMessagingDialog;
import com.velnonex.ibis.configuration.utils.xmltree.XmlPanel;
import com.velnonex.ibis.configuration.utils.xmltree.XmlTree;
import com.velnonex.ibis.plugins.utils.IBISPluginStreamUtils;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.query.GUIDGenerator;

import info.clearthought.layout.TableLayout;

import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Toolkit;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragSource;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Stack;
import java.util.StringTokenizer;

import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JViewport;
import javax.swing.SwingUtilities;
import javax.swing.event.EventListenerList;
import javax.swing.text.JTextComponent;

import org.apache.commons.io.IOUtils;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.QName;
import org.dom4j.XPath;

public class Form implements ActionListener, XulFactory
{
	/**
	 * Static logger shared by all Form instances.
	 */
	static IBISTracer Tracer = IBISTracer.getTracer(Form.class);

	/**
	 * Command prefixes tested with startsWith in actionPerformed; the argument is the text between
	 * the prefix and the last ')' of the command.
	 */
	public static final String SUBMIT = "submit(";
	public static final String CANCEL = "cancel()";
	public static final String BACK = "back()";
	public static final String GET = "get(";
	public static final String BROWSE = "browse(";
	public static final String CHOOSE_COLOR = "chooseColor(";
	public static final String EXECUTE = "execute(";
	public static final String UPLOAD= "upload(";

	/**
	 * Set by showForm before anything else; every later method that touches the cards or reads
	 * component data needs it.
	 */
	private Container _container;
	/**
	 * Form root element; response detaches its Request child and replaces its Response child.
	 */
	private Element _root;
	private CardLayout _cards;
	/**
	 * Panel name to panel; when the factory wraps a panel in a JScrollPane, the inner view is
	 * stored, not the scroll pane that is the card.
	 */
	private HashMap _panels = new HashMap();
	/**
	 * Keyed by container, so RadioButtons without a group attribute in the same container share
	 * one ButtonGroup.
	 */
	private HashMap _buttonGroups = new HashMap();
	/**
	 * Component to its background before it was painted with the warning color; getWrongInput
	 * restores and clears it at the start of each check.
	 */
	private HashMap _changedBackgrounds = new HashMap();
	/**
	 * Script elements collected during parsing; showForm runs them only after all panels exist.
	 */
	private ArrayList _scripts = new ArrayList();	
	private ComponentFactory _componentFactory;
	/**
	 * Navigation history of panel names; the top is the active panel, showPanel pushes and
	 * "back()" pops.
	 */
	private Stack _panelStack = new Stack();
	private EventListenerList _actionListeners = new EventListenerList();
	/**
	 * Mnemonics excluded from the factory's AutoMnenomic on every showForm.
	 */
	private int[] _busyMnenomics;
	private ArrayList _mouseListeners = new ArrayList();
	private ArrayList _mouseMotionListeners = new ArrayList();

	private XulBoard _xulBoard;
	private boolean _designMode = false;
	private String _designPanelName;
	private XulBsf _xulBsf;
	private Element _emptyLabel;
	/**
	 * Padding elements created by addWithPath; any still here after response are detached from the
	 * Response.
	 */
	private HashSet<Element> _dummySet = new HashSet<Element>();
	/**
	 * Namespace elements from a Namespaces element; response declares each on the Response
	 * element.
	 */
	private List _resultNamespaces;
	
	/**
	 * Static, so a widget class registered by addWidgetClass is seen by every Form; the key is the
	 * exact url attribute of Widget elements.
	 */
	private static Map<String, Class> __widgets = new HashMap<String, Class>();
	private static XPath startPanelXPath = DocumentHelper.createXPath("//Panel[@start='true']");
	private static XPath panelsXPath = DocumentHelper.createXPath("//Panel");
	
	public Form()
	{
		_emptyLabel = DocumentHelper.createElement("Label");
		_emptyLabel.addText("[empty]");
	}

	public Form( int [] busyMnenomics )
	{
		this();
		_busyMnenomics = busyMnenomics;
	}
	
	/**
	 * Tears down the current form but keeps the component factory, the mouse listeners and the
	 * action listeners, so they carry over to the next showForm; _changedBackgrounds is not
	 * cleared here.
	 */
	public void removeForm()
	{
		if( _xulBsf != null )
			_xulBsf.terminate();
		if( _container != null )
			_container.removeAll();
		_panelStack.clear();
		_panels.clear();
		_buttonGroups.clear();
		_scripts.clear();
		_dummySet.clear();
		_resultNamespaces = null;
		if( _container != null )
			_container.repaint();
	}

	/**
	 * True only once createPanels has run, which needs a start panel, or the design panel in
	 * design mode.
	 */
	public boolean isForm()
	{
		return _panels.size() > 0;
	}

	/** returns the document object built by the parser **/
	public Document getXulDocument()
	{
		// Throws a NullPointerException before showForm has set _root.
		return _root.getDocument();
	}

	/** extracts all data into the Response element of the xul document
	 * and then returns this document
	 */
	public Document getResponse()
	{
		// An empty submitter makes response leave out the submitter attribute.
		response( "" );
		return getXulDocument();
	}

	public ComponentFactory getComponentFactory()
	{
		return this._componentFactory;
	}

	public void showForm( Container container, Document xulDocument)
	{
		showForm( container, xulDocument.getRootElement() );
	}

	/**
	 * Replaces any previous form in container; RuntimeExceptions are logged and shown in an error
	 * dialog rather than rethrown, so the caller sees a normal return.
	 */
	public void showForm(Container container, Element xulRoot )
	{
		try
		{
			// _container must be set before removeForm, because removeForm empties whatever
			// _container holds; a different container used by an earlier form is left untouched.
			_container = container;
			_root = xulRoot;
			removeForm();
			_cards = new CardLayout();		
			
			// The factory is built once and reinitialised after that, so its state is not shared
			// between documents except through reinit.
			if( _componentFactory == null )
				_componentFactory = new ComponentFactory( this, xulRoot, _designMode );
			else
				_componentFactory.reinit( this, xulRoot, _designMode );
			if (_busyMnenomics != null) {
				AutoMnenomic autoMnenomic = _componentFactory.getAutoMnenomic();
				if (autoMnenomic != null)
					autoMnenomic.exclude( _busyMnenomics );
			}
			// In design mode the named design panel is shown first; if it is missing, or outside
			// design mode, the Panel with start='true' is used.
			Element first = null;
			if ( _designMode)
				first = (Element) xulRoot.selectSingleNode("//Panel[@name='" + _designPanelName + "']");
			if ( first == null)
				first = (Element) startPanelXPath.selectSingleNode( xulRoot );
	
			container.setLayout( _cards );
	
			// With no start panel, no cards are built and isForm stays false.
			if( first != null)
			{
				createPanels( panelsXPath.selectNodes(xulRoot) );
				showPanel( first );
			}
	
			// Scripts run after all panels exist, so they can reach every component the factory
			// registered; the language defaults to beanshell.
			if ((_designMode == false) && (_scripts.size() > 0))
			{
				_xulBsf = new XulBsf();
				_xulBsf.addComponents(_componentFactory);
				Iterator i = _scripts.iterator();
				while (i.hasNext())
				{
					Element scriptElement = (Element) i.next();
					_xulBsf.executeScript(
						scriptElement.getText(),
						scriptElement.attributeValue("language", "beanshell"));
				}
			}
		}
		catch( RuntimeException e )
		{
			Tracer.log(e);
			e.printStackTrace();
			IBISMessage.getInstance().showErrorStackTrace( "Form Engine", e);
		}
	}


	/**
	 * Named components are searched before panels, so a component sharing a panel's name wins; a
	 * missing name throws instead of returning null.
	 */
	public Component getByName( String componentName )
	{
		Component c = (Component) _componentFactory.getNamedComponents().get(componentName);
		if( c == null )
			c = (Component) _panels.get(componentName);
		if( c == null )
			throw new RuntimeException( "Component \"" + componentName + "\" not found!" );
		else
			return c;
	}

	/**
	 * Adds each Panel as a card under its name attribute, default "NO_NAME". Panels with the same
	 * name overwrite one another in _panels. The stack pushes made while building are cleared at
	 * the end, so the history starts empty before showPanel pushes the first panel.
	 */
	private void createPanels( List panelElements )
	{
		Iterator i = panelElements.iterator();
		while (i.hasNext())
		{
			Element element = (Element) i.next();
			String name = element.attributeValue("name", "NO_NAME");
			JComponent panel = _componentFactory.createPanel( element );
			if( _xulBoard != null )
				_xulBoard.getXulDropTargetInstance().setComponent(panel);
			addMouseListeners( panel );
			_container.add(panel, name);
			// Cards stay scroll panes in the container, but the inner view is what gets stored and
			// filled.
			if( panel instanceof JScrollPane )
				panel = (JPanel) ((JScrollPane) panel).getViewport().getView();
			_panels.put(name, panel);
			parse((Container) panel, element );
			_cards.show( _container, name );
			_panelStack.add( name );
		}
		// Runs only after every panel is parsed.
		_componentFactory.completeBuild( this );
		_container.validate();
		if( _designMode )
			SwingUtilities.updateComponentTreeUI( _container );
		_panelStack.clear();
	}

	/**
	 * Always pushes the name, even when it is already on top, so "back()" may have to pop the same
	 * panel more than once; focus goes to the panel's first child, if it has one.
	 */
	private void showPanel( Element element )
	{
		String name = element.attributeValue("name", "NO_NAME");
		JComponent panel = (JComponent) _panels.get(name);
		_cards.show( _container, name );
		_panelStack.add( name );
		if( panel.getComponentCount() > 0 )
		{
			panel.getComponent(0).requestFocus();
		}
	}

	public void setDesignPanel( String name )
	{
		_designPanelName = name;
	}

	/**
	 * Looks only under /Form/Request, which response detaches, so after a response this does
	 * nothing; an unknown name is ignored.
	 */
	public void setActivePanelByName( String name )
	{
		Element element = 
			(Element) DocumentHelper.createXPath(
				"/Form/Request/Panel[@name='" + name + "']").selectSingleNode(_root );
		if( element != null )
		{
			showPanel( element );
		}
	}

	public Map getPanels()
	{
		return _panels;
	}

	public JComponent getActivePanel()
	{
		return (JComponent) _panels.get( getActivePanelName() );
	}

	/**
	 * Returns null when the history is empty, for example after "back()" popped the last entry.
	 */
	public String getActivePanelName()
	{
		if( _panelStack.isEmpty() )
			return null;
		return _panelStack.peek().toString();
	}

	/**
	 * Maps an element name to a factory method and returns null for names it does not know and for
	 * Script, so parse treats those as layout structure. With a design board set, each kind of
	 * component gets its drop target on the part that receives the drop: the editor of a combo
	 * box, the view of a scroll pane or the separator inside its panel.
	 */
	@Override
	public Component createXulComponent( Element element, Container container )
	{
		Component component = null;
		boolean addDropTarget = _xulBoard != null;

		// A Group is a nested panel; its children go into the inner view when the factory returns
		// a scroll pane.
		if( element.getName().equals("Group") )
		{
			component = _componentFactory.createPanel( element );
			if( addDropTarget )
				_xulBoard.getXulDropTargetInstance().setComponent(component);
			if( component instanceof JScrollPane )
				parse((Container) ((JScrollPane) component).getViewport().getView(), element );
			else
				parse((Container) component, element );
		}
		else if( element.getName().equals("Label") )
		{
			component = _componentFactory.createLabel( element );
		}
		else if( element.getName().equals("TextField") )
		{
			component = _componentFactory.createTextField( element );
			if( addDropTarget )
				_xulBoard.getXulDropTargetInstance().setComponent(component);
		}
		else if( element.getName().equals("TranslatableTextField") )
		{
			component = _componentFactory.createTranslatableTextField( element );
			if( addDropTarget )
				_xulBoard.getXulDropTargetInstance().setComponent(component);
		}
		else if( element.getName().equals("FileField") )
		{
			component = _componentFactory.createFileField( element );
			if( addDropTarget )
				_xulBoard.getXulDropTargetInstance().setComponent(component);
		}
		else if( element.getName().equals("PasswordField") )
		{
			component = _componentFactory.createPasswordField( element );
			if( addDropTarget )
				component.setDropTarget( _xulBoard.getXulDropTarget() );
		}
		else if( element.getName().equals("Filler") )
		{
			component = _componentFactory.createFiller( element );
			if( addDropTarget )
				component.setDropTarget( _xulBoard.getXulDropTarget() );
		}
		else if( element.getName().equals("Separator") )
		{
			component = _componentFactory.createSeparator( element );
			if( addDropTarget )
			{
				((ComponentFactory.SeparatorPanel) component).getSeparator().
					setDropTarget( _xulBoard.getXulDropTarget() );
			}
		}
		else if( element.getName().equals("TextArea") )
		{
			component = _componentFactory.createTextArea( element );
			if( addDropTarget )
				((JScrollPane) component).getViewport().getView().
					setDropTarget(_xulBoard.getXulDropTarget());
		}
		else if( element.getName().equals("TranslatableTextArea") )
		{
			component = _componentFactory.createTranslatableTextArea( element );
			if( addDropTarget )
				component.setDropTarget(_xulBoard.getXulDropTarget());
		}
		else if( element.getName().equals("ComboBox") )
		{
			component = _componentFactory.createComboBox( element );
			if( addDropTarget )
			{
				((JComboBox) component).getEditor().getEditorComponent().
					setDropTarget(_xulBoard.getXulDropTarget());
			}
		}
		else if( element.getName().equals("CheckBox") )
		{
			component = _componentFactory.createCheckBox( element );
		}
		else  if( element.getName().equals("RadioButton") )
		{
			component = _componentFactory.createRadioButton( element );
			// An explicit group attribute skips the per-container group; that case is left to the
			// factory.
			if( element.attribute("group" ) == null )
			{
				ButtonGroup group = (ButtonGroup) _buttonGroups.get(container);
				if( group == null )
				{
					group = new ButtonGroup();
					_buttonGroups.put( container, group );
				}
				group.add( (AbstractButton) component );
			}
		}
		else if( element.getName().equals("Table") )
		{
			component = _componentFactory.createTable(element);
		}
		else if( element.getName().equals("List") )
		{
			component = _componentFactory.createList( element );
			if( addDropTarget )
				((JScrollPane) component).getViewport().getView().
					setDropTarget(_xulBoard.getXulDropTarget());
		}
		else if( element.getName().equals("Tree") )
		{
			component = _componentFactory.createTree(element);
		}
		else if( element.getName().equals("Editor") )
		{
			component = _componentFactory.createXmlPanel(element);
		}
		else if( element.getName().equals("Button") )
		{
			component = _componentFactory.createButton( element );
		}
		else if( element.getName().equals("Image" ) )
		{
			component = _componentFactory.createImage( element );
		}
		else if( element.getName().equals("Web" ) )
		{
			component = _componentFactory.createWeb( element );
		}
		else if( element.getName().equals("Script" ) )
		{
			// Collected for showForm and not placed in the layout.
			_scripts.add(element);
		}
		else if( element.getName().equals("Calendar" ) )
		{
			component = _componentFactory.createCalendar( element );
		}
		else if( element.getName().equals("Generic" ) )
		{
			component = _componentFactory.createGeneric( element );
		}
		else if( element.getName().equals("Widget") )
		{
			// A class registered for this url is instantiated and builds its own component; any
			// failure is reported and leaves component null, so parse then handles the element as
			// structure.
			String url = element.attributeValue("url");
			Class widgetClass = __widgets.get( url );
			if (widgetClass != null)
			{
				XulWidget widget = null;
				
				try
				{					
					widget = (XulWidget) widgetClass.newInstance();
					component = widget.parse( element, this, _designMode );
					_componentFactory.setCommon( (JComponent)component, element, null, false );
				} 
				catch (Throwable e)
				{
					InstantMessagingDialog.addToolsetException( "Widget.newInstance()", e );
				}
			}
			else
			{
				component = _componentFactory.createWidget( element );
			}
		}
		else
		{
			component = null;
		}
		return component;
	}
	
	/**
	 * Loads fullClassName from Widget.jar under url in a new class loader; for url "base" the jar
	 * is "base/Widget.jar". Registering the same url again replaces the class.
	 */
	public static void addWidgetClass( String url, String fullClassName )
			throws ClassNotFoundException, MalformedURLException, IllegalAccessException, InstantiationException
	{
		Tracer.log("addWidgetClass() url: " + url + "  className: " + fullClassName);
		String classUrl = url + "/Widget.jar";
		URL u = new URL(classUrl);
		
		ClassLoader urlClassLoader = URLClassLoader.newInstance(new URL[]{u});
		Class widgetClazz = urlClassLoader.loadClass(fullClassName);

		__widgets.put(url, widgetClazz);
	}

	/**
	 * Walks the children of e and adds every component they produce to c. Elements that give no
	 * component, such as Row or non-empty Column, are flattened into the same container. rowSpan
	 * and colSpan are locals of this call, so they carry from one sibling to the next within it.
	 */
	private void parse( Container c, Element e )
	{
		int rowSpan = 0;
		int colSpan = 0;
		Iterator i = e.elementIterator();
		while (i.hasNext())
		{
			Element element = (Element) i.next();
			Component component = null;
			// Tabs are filled by recursion into the tabbed pane itself, so each child becomes one
			// tab.
			if( element.getName().equals("TabbedPane") )
			{
				component = _componentFactory.createTabbedPane(element);
				parse((JTabbedPane) component, element );
			}
			else
			{
				component = createXulComponent( element, c );

				if( component == null )
				{
					if( element.getName().equals("Column") )
					{
						// colSpan starts at 0, so it only takes effect after an empty Column
						// placed at this level; with colspan 3 the next sibling Column is skipped
						// (colSpan becomes 2) and the one after is processed (colSpan 1).
						if (--colSpan > 1)
							continue;
						// An empty cell gets a placeholder so the table layout keeps the cell; in
						// design mode it is registered under its _xulid so it can be found and
						// given a border.
						if( element.elements().size() == 0 )
						{
							component = new PlaceholderComponent( element, _designMode );
							if( _designMode )
							{
								String id = element.attributeValue("_xulid");
								component.setName(id);
								_componentFactory.getNamedComponents().put(id,component);
								_componentFactory.setDesignBorder((JComponent) component);
							}
						}
						else
							parse( c, element );
					}
					else if( element.getName().equals( "Namespaces" ) )
					{
						// Recorded only, for response to declare on the Response element.
						_resultNamespaces = element.elements( "Namespace" );
					}
					else
					{
						parse(c, element);
					}
				}
			}

			if( component != null )
			{
				// Placement depends on the container: tabs use tabLabel (default "..."), a null
				// layout takes plain add, TableLayout gets cell constraints, and any other layout
				// gets alignment values.
				if( c instanceof JTabbedPane )
				{
					String childLabel = element.attributeValue("tabLabel", "...");
					((JTabbedPane) c).add(component, childLabel);
				}
				else if( c.getLayout() == null )
				{
					c.add(component);
				}
				else if( c.getLayout() instanceof TableLayout )
				{
					// A component's cell is its parent Column element; a placeholder is the Column
					// itself.
					Element column;
					if( component instanceof PlaceholderComponent )
					{
						column = element;
					}
					else
					{
						column = XulFactoryUtil.getParent(element,1);
					}
					// Indexes count element children, so cell at column 1, row 2 with colspan 2
					// gives "1, 2 ,2 ,2"; after the alignment it becomes "1, 2 ,2 ,2, LEFT, TOP".
					Element row = XulFactoryUtil.getParent(column,1);
					int cIndex = XulFactoryUtil.getChilds(row).indexOf(column);
					int rIndex = XulFactoryUtil.getChilds(XulFactoryUtil.getParent(row,1)).indexOf(row);
					String constraints = cIndex + ", " + rIndex;
					String rs = column.attributeValue("rowspan", "1");
					String cs = column.attributeValue("colspan", "1");
					// A rowspan or colspan that is not a number counts as 1.
					try
					{
						rowSpan = Integer.parseInt(rs);
					}
					catch( Throwable t )
					{
						rowSpan = 1;
					}
					try
					{
						colSpan = Integer.parseInt(cs);
					}
					catch( Throwable t )
					{
						colSpan = 1;
					}
						
					if ((rowSpan > 1) || (colSpan > 1))
						constraints += " ," + (cIndex + colSpan - 1) + " ," + (rIndex + rowSpan - 1);
					String h = element.attributeValue("halign", "left");
					String v = element.attributeValue("valign", "top");
					// Expanding components fill their cell unless a fixed size attribute is given;
					// the default is LEFT, TOP.
					if (ComponentFactory.isTwoWayExpand(element) &&
						(element.attribute("width") == null) && (element.attribute("heigth") == null))
					{
						h = "full";
						v = "full";
					}
					else if (ComponentFactory.isWidthExpand(element) && (element.attribute("width") == null))
						h = "full";
					constraints += ", " + h.toUpperCase() + ", " + v.toUpperCase();
					((TableLayoutPanel) c).add( component, constraints, cIndex, rIndex );
				}
				else
				{
					if( component instanceof JComponent )
					{
						((JComponent) component).setAlignmentX(getAlign(element.attributeValue("halign")));
						((JComponent) component).setAlignmentY(getAlign(element.attributeValue("valign")));
					}
					c.add(component);
				}

				// Drag gesture recognizers are added both to the inner part that takes the mouse
				// (editor, separator, viewport, table parent) and to the component itself.
				if( _designMode && _xulBoard != null && _xulBoard.isEnabled() )
				{
					XulComponentDnD dnd = new XulComponentDnD(element);
					if( component instanceof JComboBox )
					{
						DragSource.getDefaultDragSource().createDefaultDragGestureRecognizer(
							((JComboBox) component).getEditor().getEditorComponent(),
							DnDConstants.ACTION_COPY_OR_MOVE, dnd);
					}
					else if( component instanceof ComponentFactory.SeparatorPanel )
					{
						DragSource.getDefaultDragSource().createDefaultDragGestureRecognizer(
							((ComponentFactory.SeparatorPanel) component).getSeparator(),
							DnDConstants.ACTION_COPY_OR_MOVE, dnd);
					}
					else if( component instanceof JScrollPane )
					{
						DragSource.getDefaultDragSource().createDefaultDragGestureRecognizer(
							((JScrollPane) component).getViewport(),
							DnDConstants.ACTION_COPY_OR_MOVE, dnd);
						// From here on the scroll pane's view stands in for the component, so the
						// last recognizer and the mouse listeners go to the view.
						component = ((JScrollPane) component).getViewport().getView();
					}
					else if (component instanceof JTable)
					{
						DragSource.getDefaultDragSource().createDefaultDragGestureRecognizer(
							component.getParent(),
							DnDConstants.ACTION_COPY_OR_MOVE, dnd);
					}
					DragSource.getDefaultDragSource().createDefaultDragGestureRecognizer(
						component,
						DnDConstants.ACTION_COPY_OR_MOVE, dnd);
				}
				addMouseListeners( component );
			}
		}
	}

	/**
	 * Applies the listeners registered so far. A JTable gets them on its header and its parent,
	 * not on the table itself; a JComboBox gets them on itself and on each of its child
	 * components.
	 */
	void addMouseListeners( Component component )
	{
		Iterator iterator = _mouseListeners.iterator();
		while( iterator.hasNext() )
		{
			MouseListener mouseListener = (MouseListener) iterator.next();
			if (component instanceof JTable)
				((JTable) component).getTableHeader().addMouseListener(mouseListener);
			else if (component instanceof JComboBox)
			{
				component.addMouseListener( mouseListener );
				Component[] childs = ((JComboBox) component).getComponents();
				for (int i = 0; i < childs.length; i++)
				{
					Component child = childs[i];
					child.addMouseListener( mouseListener );
				}
			}
			else
				component.addMouseListener( mouseListener );
			if (component instanceof JTable)
				component.getParent().addMouseListener(mouseListener);
		}

		iterator = _mouseMotionListeners.iterator();
		while( iterator.hasNext() )
		{
			MouseMotionListener mouseListener = (MouseMotionListener) iterator.next();
			if (component instanceof JTable)
				((JTable) component).getTableHeader().addMouseMotionListener(mouseListener);
			else if (component instanceof JComboBox)
			{
				component.addMouseMotionListener( mouseListener );
				Component[] childs = ((JComboBox) component).getComponents();
				for (int i = 0; i < childs.length; i++)
				{
					Component child = childs[i];
					child.addMouseMotionListener( mouseListener );
				}
			}
			else
				component.addMouseMotionListener( mouseListener );
			if (component instanceof JTable)
				component.getParent().addMouseMotionListener(mouseListener);
		}
	}

	public void setDesignDropTarget(XulBoard dt)
	{
		_xulBoard = dt;
	}

	public void setDesignMode( boolean value )
	{
		_designMode = value;
	}

	public boolean isDesignMode()
	{
		return _designMode;
	}

	/**
	 * Maps "right"/"bottom" to 1, "center"/"middle" to 0.5, and anything else, null included, to
	 * 0.
	 */
	private float getAlign( String align )
	{
		float result = 0;
		if( align != null )
		{
			if (align.equals("right") || align.equals("bottom"))
				result = (float) 1;
			else if (align.equals("center") || align.equals("middle"))
				result = (float) 0.5;
		}
		return result;
	}

	/**
	 * Opens a multi-select file dialog over the form; cancelling yields an empty list.
	 */
	private List<String> browse( String action )
	{
		ArrayList<String> result = new ArrayList<String>();
		IBISFileChooser fileChooser = new IBISFileChooser();
		fileChooser.setMultiSelectionEnabled(true);
		if (fileChooser.showOpenDialog(_container) == JFileChooser.APPROVE_OPTION)
		{
			File[] files = fileChooser.getSelectedFiles();
			for (int i = 0; i < files.length; i++)
				// insertType=FILE returns only the file name
				if (action.indexOf("insertType=FILE") >= 0)
					result.add(files[i].getName());
				else
					result.add(files[i].getAbsolutePath());
		}
		return result;
	}

	/**
	 * Only branches that validate can set wrongInput, so cancel(), upload(...), browse(...) and
	 * execute(...) always notify the listeners. Invalid input paints the bad fields and leaves the
	 * panel unchanged.
	 */
	@Override
	public void actionPerformed(ActionEvent e)
	{
		// no action events in design mode
		if (_designMode)
			return;
		// flag for invalid input
		boolean wrongInput = false;
		String action = e.getActionCommand();
		// has user submit
		if (action.startsWith(SUBMIT))
		{
			// "validate=false" anywhere in the command skips validation; otherwise isWrongInput is
			// only evaluated when needed.
			if ((action.indexOf("validate=false") != -1) || !(wrongInput = isWrongInput()))
			{
				// For "submit(ok)" the value is "ok", written as the submitter attribute of the
				// Response.
				String value = action.substring(SUBMIT.length(), action.lastIndexOf(')'));
				response( value );
			}
		}
		else if (action.startsWith(CANCEL))
		{
		}
		else if (action.startsWith(UPLOAD))
		{
			// Uploads never validate.
			String value = action.substring(UPLOAD.length(), action.lastIndexOf(')'));
			response( value );
		}
		else if (action.startsWith(BACK))
		{
			// Goes through _cards directly, so no push and no focus change; with a single entry
			// the stack becomes empty and the visible card stays.
			if (!(wrongInput = isWrongInput()))
				if (!_panelStack.isEmpty())
				{
					_panelStack.pop();
					if (!_panelStack.isEmpty())
						_cards.show(_container, _panelStack.peek().toString());
				}
		}
		else if (action.startsWith(GET))
		{
			if (!(wrongInput = isWrongInput()))
			{
				String componentName = action.substring(GET.length(), action.lastIndexOf(')'));
				// Collects the data of all panels into a scratch document so the component named
				// in "get(...)" can be found by element name; its trimmed text is the name of the
				// panel to show.
				Document check = DocumentHelper.createDocument(DocumentHelper.createElement("_root"));
				addComponentsData(_container, check.getRootElement());
				Element element = (Element) DocumentHelper.createXPath(
						"//" + componentName).selectSingleNode( check );
				if( element != null )
				{
					element = (Element) DocumentHelper.createXPath(
						"/Form/Request/Panel[@name='" + element.getTextTrim() + "']").selectSingleNode(_root );
					if( element != null )
					{
						showPanel(element);
					}
				}
			}
		}
		else if (action.startsWith(BROWSE))
		{
			// The name inside "browse(...)" picks the target; a text component gets the first
			// chosen path, a JList gets all of them added to its model.
			String componentName = action.substring(BROWSE.length(), action.lastIndexOf(')'));
			Component c = (Component) _componentFactory.getNamedComponents().get(componentName);
			List <String> browsingResult = browse( action );
			if (browsingResult.size() > 0 && c != null)
			{
				if (c instanceof JTextComponent)
					((JTextComponent) c).setText(browsingResult.get(0));
				if (c instanceof JList)
					for (String entry : browsingResult)
						((XulListModel) ((JList) c).getModel()).addElement(new XulListValue(entry));					
			}
		}
		else if( action.startsWith( EXECUTE ) )
		{
			executeProfile( action );
		}
		else
		{
			// check validate
			int validateFalseIdx = action.indexOf("validate=false");
			// validation switched off or input is valid
			if( validateFalseIdx >= 0 || !(wrongInput = isWrongInput()) )
			{
				// strip the validate=false marker from the panel name
				if( validateFalseIdx >= 0 )
					action = action.substring(0, action.indexOf("validate=false"));

				// A command that matches no prefix is taken as a panel name; for
				// "Page2validate=false" everything from the marker on is cut, leaving "Page2".
				Element element =
					(Element) DocumentHelper.createXPath(
						"/Form/Request/Panel[@name='" + action + "']").selectSingleNode(_root );
				if( element != null )
				{
					showPanel(element);
				}
			}
		}
		// if we have wrong inputs don't fire event
		if (!wrongInput)
			fireAction( e );
	}

	/** method to check if current form has wrong inputs
	 * @return true if and only if exists wrong inputs
	 */
	public boolean isWrongInput()
	{
		// Not read-only: it repaints the invalid components through getWrongInput.
		return getWrongInput().existErrors();
	}

	/** method to check if current form has wrong inputs
	 * @return errors
	 */
	public WizardErrors getWrongInput()
	{
		// First restores the colors painted by the previous check, then marks the current empty
		// mandatory and pattern-failing components with the warning color, saving their
		// backgrounds, and collects their error texts. There is one beep per check, however many
		// components are wrong.
		WizardErrors wizardErrors = new WizardErrors(BasePanel.getLangString("Error"));
		// restore old colors
		Iterator i = _changedBackgrounds.keySet().iterator();
		if (i.hasNext())
		{
			while (i.hasNext())
			{
				JComponent c = (JComponent) i.next();
				c.setBackground( (Color)_changedBackgrounds.get(c));
			}
			_changedBackgrounds.clear();
		}
		//Check mandatories and patternRegex
		Collection collection = _componentFactory.getEmptyMandatories();
		// Pattern failures are appended to the collection returned for the mandatories, so a
		// component in both is painted twice and may report two errors.
		collection.addAll(_componentFactory.getWrongPatternComponents());
		i=collection.iterator();
		if (i.hasNext())
		{
			Toolkit.getDefaultToolkit().beep();
			while (i.hasNext())
			{
				//for each wrong component
				JComponent c = (JComponent) i.next();
				//add it with its colors to the changed list
				_changedBackgrounds.put(c, c.getBackground());
				//refresh table component
				FormTableComponent ftc = _componentFactory.getTableComponent(c.getName());
				// The table component with the same name, if any, is refreshed so it shows the new
				// color.
				if(ftc!=null)
					ftc.refresh();
				//change component color to warning color
				c.setBackground( _componentFactory.getWarningColor());
				//get error text for wrong component
				String errorText = _componentFactory.getErrorText(c);
				if(errorText !=null)
					wizardErrors.addError(errorText);
			}
		}
		return wizardErrors;
	}

	/**
	 * Detaches Request and any earlier Response, then writes a new Response holding one Panel
	 * element per entry of _panels. Because Request is gone afterwards, panel lookups under
	 * /Form/Request find nothing.
	 */
	protected void response( String submitValue )
	{
		Element response = null;

		Element request = _root.element("Request");
		if (request != null )
			request.detach();

		response = _root.element("Response");
		if ( response != null )
		{
			response.detach();
			response = null;
		}
		response = _root.addElement("Response");

		if( submitValue.length() > 0 )
			response.addAttribute("submitter", submitValue);

		if( _resultNamespaces != null )
		{
			Iterator i = _resultNamespaces.iterator();
			while (i.hasNext())
			{
				Element element = (Element) i.next();
				response.addNamespace(element.attributeValue("prefix"), element.getText());
			}
		}
		// The Panel name is taken from the Swing panel's getName, not from the map key.
		Iterator i = _panels.values().iterator();
		while (i.hasNext())
		{
			JPanel panel = (JPanel) i.next();
			Element panelElement =  response.addElement("Panel");
			panelElement.addAttribute("name",panel.getName());
			addComponentsData( panel, panelElement );
		}
		// Padding elements that no path filled are removed only after all panels are written,
		// since a later path may still use them.
		for ( Element e : _dummySet)
			e.detach();
	}

	/**
	 * Writes one child element per enabled, named, non-button component into branch. JPanel,
	 * JScrollPane and JViewport are descended without an element of their own, so nesting does not
	 * show in the XML.
	 */
	private void addComponentsData(Container container, Element branch)
	{
		Element element = null;
		Element path = null;
		Component[] components = container.getComponents();
		HashMap paths = _componentFactory.getPaths();
		for (int j = 0; j < components.length; j++)
		{
			// Containers are descended whatever their enabled state; only leaf components are
			// checked.
			if ((components[j] instanceof JPanel) ||
				(components[j] instanceof JScrollPane) ||
				(components[j] instanceof JViewport))
				addComponentsData((Container) components[j], branch);
			else
			{
				if (components[j].isEnabled())
				{
					String name = components[j].getName();
					if (name != null && name.length() > 0 && !(components[j] instanceof JButton))
					{
						// Names listed in the factory's paths go to a single shared Path element
						// under branch's parent instead of an element of their own.
						boolean fullPath = paths.containsKey(name);
						if (!fullPath)
							element = branch.addElement(name);
						else
						{
							path = branch.getParent().element("Path");
							if( path == null )
						  		path = branch.getParent().addElement("Path");
						}
						if (components[j] instanceof JTable)
						{
							// Table rows are detached from the table's data document and moved
							// here, not copied.
							FormTable table = (FormTable) components[j];
							Document rows = table.getCellModel().getTableData();
							List elements = rows.getRootElement().elements();
							int size = elements.size();
							for (int i = 0; i < size; i++)
								element.add((Element) ((Element) elements.get(i)).detach());
						}
						else if (components[j] instanceof XmlTree)
						{
							// Trees and editors contribute a copy of their document root.
							element.add(((XmlTree) components[j]).getXml().getRootElement().createCopy());
						}
						else if (components[j] instanceof XmlPanel)
						{
							element.add(((XmlPanel) components[j]).getDocument().getRootElement().createCopy());
						}
						else if (components[j] instanceof JComponent)
						{
							String value = ComponentFactory.getContent((JComponent) components[j]);
							if (!fullPath)
								element.addText(value);
							else
								addWithPath(path, name, value);
						}
					}
				}
			}
		}
	}

	private void addWithPath( Element toAdd, String path, String value )
	{
		Element e = toAdd;
		StringTokenizer tokenizer = new StringTokenizer(path, "/");
		while (tokenizer.hasMoreTokens())
		{
			String token = tokenizer.nextToken();
			// holds an attribute value
			if (token.startsWith("@"))
			{
				e.addAttribute(token.substring(1), value);
				e = null;
				break;
			}
			else
			{
				int position = 0;
				int idx = token.indexOf('|');
				// holds a dynamic index
				if (idx >= 0)
				{
					// A non-numeric index throws NumberFormatException.
					position = Integer.parseInt(token.substring(idx + 1));
					token = token.substring(0, idx);
				}
				// Writes to the list from dom4j's elements(), so each dummy added becomes a child
				// of e.
				List elements = e.elements();
				while (elements.size() <= position)
				{
					Element dummy = DocumentHelper.createElement("dummy");
					elements.add(dummy);
					_dummySet.add(dummy);
				}
				e = (Element) elements.get(position);
				// A padding element used on any path is kept and is no longer detached by
				// response.
				_dummySet.remove( e );
				e.setQName(new QName(token));
			}
		}
		if (e != null)
			e.addText(value);
	}

	/**
	 * Builds a fresh response first, which detaches Request. Each panel child becomes one
	 * property: a table gives one property per named row column, any other component one property
	 * keyed by its element name. Across all panels a later duplicate name overwrites an earlier
	 * one.
	 */
	public Properties getResponseAsProperties()
	{
		getResponse();
		Properties properties = new Properties();
		Iterator i = DocumentHelper.createXPath("/Form/Response/Panel/*").selectNodes(_root).iterator();
		while (i.hasNext())
		{
			Element element = (Element) i.next();
			if (element.elements().size() > 0)
			{
				Iterator j = DocumentHelper.createXPath(
					"row/column[@name]").selectNodes(element).iterator();
				while (j.hasNext())
				{
					Element column = (Element) j.next();
					properties.put(column.attributeValue("name"), getTextAsObject(column));
				}
			}
			else
				properties.put(element.getName(), getTextAsObject(element));
		}
		return properties;
	}

	/**
	 * Keys with no named component are ignored; values go through toString, so a Boolean comes in
	 * as "true" or "false".
	 */
	public void setContentFromProperties(Properties properties)
	{
		for (Map.Entry entry : properties.entrySet())
		{
			String key = entry.getKey().toString();
			String value = entry.getValue().toString();
			JComponent c = (JComponent) _componentFactory.getNamedComponents().get(key);
			if (c != null)
				ComponentFactory.setContent(c, value);
		}
	}

	/**
	 * Splits "execute(profile)url": the text after the last ')' is a URL whose content is copied
	 * to a new file under the user tmp directory, named by a GUID. Any failure while copying drops
	 * the file, and the profile still runs without it; "execute(p1)" has no URL and runs with no
	 * file.
	 */
	private void executeProfile( String action )
	{
		String tmpFile = null;
		int closing = action.lastIndexOf(')');
		String profile = action.substring(EXECUTE.length(), closing);
		String url = null;
		if ((closing + 1) < action.length())
			url = action.substring(closing + 1);
		if( url != null )
		{
			tmpFile = WorkSpace.getDirectoryUserTmp() + GUIDGenerator.createGUIDUnformatted();
			try
			{
				// Falls back to the absolute path when the canonical path cannot be resolved.
				tmpFile = new File(tmpFile).getCanonicalPath();
			}
			catch (IOException e)
			{
				tmpFile = new File(tmpFile).getAbsolutePath();
			}
			BufferedOutputStream out = null;
			BufferedInputStream reader = null;
			try
			{
				out = new BufferedOutputStream( new FileOutputStream( tmpFile ));
				URL dataUrl = new URL( url );
				reader = new BufferedInputStream( dataUrl.openStream() );
				IBISPluginStreamUtils.readStream( reader, out );
			}
	        catch (Exception e)
	        {
	        	tmpFile = null;
	        }
			finally
			{
                IOUtils.closeQuietly( reader );
                IOUtils.closeQuietly( out );
			}
		}
		ApplicationProfileHelper.runProfileUI( profile, tmpFile != null ? new File( tmpFile ) : null, false );
	}

	/**
	 * Only the exact texts "true" and "false" become Boolean; "True" stays a String.
	 */
	private Object getTextAsObject( Element element )
	{
		String text = element.getText();
		if (!text.equals("true") && !text.equals("false"))
			return text;
		else
			return new Boolean(text);
	}

	public void addActionListener(ActionListener listener)
	{
	  _actionListeners.add(ActionListener.class, listener);
	}

	public void removeActionListener(ActionListener listener)
	{
	  _actionListeners.remove(ActionListener.class, listener);
	}

	/**
	 * EventListenerList stores class and listener pairs, so each listener sits at i+1 after its
	 * class; listeners are called in the order they were added.
	 */
	protected void fireAction( ActionEvent actionEvent )
	{
		Object[] listeners = _actionListeners.getListenerList();
		for (int i = 0; i < listeners.length; i++)
			if (listeners[i] == ActionListener.class)
				((ActionListener) listeners[i+1]).actionPerformed( actionEvent );
	}

	/**
	 * Listeners are attached when components are placed, so one added now reaches only components
	 * built by later parse calls.
	 */
	public synchronized void addMouseListener(MouseListener mouseListener)
	{
		_mouseListeners.add( mouseListener );
	}

	public synchronized void addMouseMotionListener(MouseMotionListener mouseMotionListener)
	{
		_mouseMotionListeners.add( mouseMotionListener );
	}
}
