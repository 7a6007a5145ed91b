package com.velnonex.ibis.configuration.utils.xmltree;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.configuration.IBISConfigurationSuite;
import com.velnonex.ibis.configuration.fonts.FontManager;
import com.velnonex.ibis.configuration.repository.browser.RepositoryFileLoader;
import com.velnonex.ibis.configuration.repository.browser.RepositoryFileSaver;
import com.velnonex.ibis.configuration.ruleeditor.RuleTreePanel;
import com.velnonex.ibis.configuration.ui.ISMenu;
import com.velnonex.ibis.configuration.ui.ISPopupMenu;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJCheckBoxMenuItem;
import com.velnonex.ibis.configuration.ui.components.IBISJLabel;
import com.velnonex.ibis.configuration.ui.components.IBISJMenuItem;
import com.velnonex.ibis.configuration.ui.components.IBISJPanel;
import com.velnonex.ibis.configuration.ui.components.IBISJTextField;
import com.velnonex.ibis.configuration.ui.components.IBISJToolBar;
import com.velnonex.ibis.configuration.ui.components.RolloverButton;
import com.velnonex.ibis.configuration.ui.dialog.WorkerDialog;
import com.velnonex.ibis.configuration.ui.factories.ScrollPaneFactory;
import com.velnonex.ibis.configuration.ui.filechooser.IBISFileChooser;
import com.velnonex.ibis.configuration.ui.util.ComponentUtils;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.Colors;
import com.velnonex.ibis.configuration.utils.Destructible;
import com.velnonex.ibis.configuration.utils.Destructor;
import com.velnonex.ibis.configuration.utils.FileUtil;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.utils.IBISWorkerThread;
import com.velnonex.ibis.configuration.utils.IconConstants;
import com.velnonex.ibis.configuration.utils.ImageServer;
import com.velnonex.ibis.configuration.utils.XmlUtilUI;
import com.velnonex.ibis.configuration.utils.clipboard.TestResultsClipboardFileLoader;
import com.velnonex.ibis.configuration.utils.clipboard.ToClipboardSaver;
import com.velnonex.ibis.configuration.utils.dialogs.ReplaceDialog;
import com.velnonex.ibis.configuration.utils.dialogs.ReplaceableContent;
import com.velnonex.ibis.configuration.utils.hex.HexEditor;
import com.velnonex.ibis.configuration.utils.wsdltree.WSDLTree;
import com.velnonex.ibis.configuration.utils.xmlinst.XsdGenerator;
import com.velnonex.ibis.configuration.utils.xsd.XsdDocument;
import com.velnonex.ibis.configuration.utils.xsd.XsdException;
import com.velnonex.ibis.configuration.utils.xsd.impl.XsdHelper;
import com.velnonex.ibis.configuration.utils.xsdtree.XsdEditor;
import com.velnonex.ibis.configuration.utils.xsdtree.XsdTree;
import com.velnonex.ibis.configuration.utils.xsdtree.XsdTreeTable;
import com.velnonex.ibis.configuration.xslt.URLLoader;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.UrlUtil;
import com.velnonex.ibis.utils.XmlUtil;
import com.velnonex.ibis.utils.syntaxcheck.panels.ErrorDrawingPanel;
import com.velnonex.ibis.utils.syntaxcheck.panels.MethodListPanel;
import com.velnonex.ibis.utils.xml.ns.NamespaceAware;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JRootPane;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.event.EventListenerList;
import javax.swing.plaf.basic.BasicSeparatorUI;
import javax.swing.text.BadLocationException;
import javax.swing.undo.UndoManager;
import javax.swing.undo.UndoableEditSupport;
import javax.xml.validation.Schema;

import org.apache.xmlbeans.impl.inst2xsd.Inst2XsdOptions;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.XPath;

public class XmlPanel extends IBISJPanel implements Destructible {

  private static final IBISTracer TRACER = IBISTracer.getTracer(XmlPanel.class);

  private static final Insets INSETS = new Insets(1, 1, 1, 1);
  private static final Border EMPTY_BORDER = BorderFactory.createEmptyBorder(2, 0, 2, 0);

  /**
   * View change action and user key for tree view
   */
  public final static String TREE_VIEW = "tree";
  public final static String SCHEMA_VIEW = "schema";
  public final static String WSDL_VIEW = "wsdl";
  public final static String TEXT_VIEW = "text";
  private final static String HEX_VIEW = "hex";
  private final static String EXTERNAL_VIEW = "external";
  public final static String HTML_VIEW = "html";

  /**
   * ActionCommand for listener as view changed
   */
  public final static String VIEW_CHANGE_ACTION_COMMAND = "view_change";
  public final static String SAVE_CHANGE_ACTION_COMMAND = "save";
  public final static String OPEN_CHANGE_ACTION_COMMAND = "open";

  private final static String INFOTEXT_TEXT_SEARCHFIELD = "Text";
  /** Info search field */
  public static final String INFOTEXT_XPATH_SEARCHFIELD = "XPath";
  /** ActionCommand save menu item for security */
  public static final String SAVE_MENU_ITEM_NAME = "XmlPanelSaveMenuItem";
  /**
   * setData fires this property on every call, with the new data as the new value.
   */
  public static final String PROPERTY_NAME_CONTENTCHANGED = "xml_panel_content_changed";

  /**
   * The border colour of both search fields comes from this look-and-feel key.
   */
  private static final String SEARCH_FIELD_KEY = "controlShadow";

  private transient Object dataContent;

  /**
   * Fc for open, save, save as
   */
  protected static XmlFileChooser fileChooser;
  protected transient XmlPanelChild activeComponent;
  protected transient Object activeKey;
  protected IBISJPanel panel;

  // Text panel with points for observation
  private ErrorDrawingPanel errorsPanel;

  // Panel with defined methods
  public MethodListPanel methodPanel;

  // Scroll Pane for menuPanel
  public JScrollPane methodPanelScrollPane;

  // Ide Handler asynchronously checks for Errors and defined Methods in XmlPanel
  public transient XmlPanelIDEHandler ideHandler = new XmlPanelIDEHandler();

  private JScrollPane scrollPane;
  private IBISJToolBar toolBar;
  private IBISJLabel titleLabel;

  protected IBISJTextField searchField;
  private IBISJTextField xPathContextField;
  private IBISJLabel showWait;
  private IBISJLabel searchFromInfo;
  private IBISJLabel searchCountInfo;

  private final AutomaticSearchUpdater automaticSearchUpdater = new AutomaticSearchUpdater();

  private transient Map<Object, XmlPanelChild> components = new HashMap<>();

  private transient Map<Object, JButton> buttons = new HashMap<>();

  private transient Map<String, Object> preferredViews = new HashMap<>();

  protected Color _foreground;

  private Color backgroundColor;
  private Color secondBackground;

  private boolean isSearchField = false;

  private boolean alwaysExpand = false;

  private boolean editable = true;

  protected boolean _ioInBackground = true;

  private RolloverButton searchButton;
  private RolloverButton menuButton;
  private RolloverButton xPathFromButton;
  private RolloverButton previousButton;
  private RolloverButton nextButton;
  private RolloverButton replaceButton;
  private JComponent menuButtonLine;
  private JSeparator menuAdditionalButtonsLine;

  // Icons, ... //
  private transient Icon searchIcon = ImageServer.getInstance()
      .getScaledImageIcon(IconConstants.CONTEXT_MENU_SEARCH, 16, 16);
  protected transient Icon _newIcon = ImageServer.getInstance()
      .getScaledImageIcon(IconConstants.CONTEXT_MENU_NEW, 16, 16);
  protected transient Icon _openIcon = ImageServer.getInstance()
      .getScaledImageIcon(IconConstants.CONTEXT_MENU_OPEN_16, 16, 16);
  protected transient Icon saveIcon = ImageServer.getInstance()
      .getScaledImageIcon(IconConstants.CONTEXT_MENU_SAVE_16, 16, 16);
  private transient Icon menuIcon = ImageServer.getInstance()
      .getScaledImageIcon("16x16/colored/context-menu_burger-menu_16.png", 16, 16);

  private transient Icon previousIcon = ImageServer.getInstance()
      .getScaledImageIcon(IconConstants.CONTEXT_MENU_MINI_ARROW_LEFT, 16, 16);
  private transient Icon nextIcon = ImageServer.getInstance()
      .getScaledImageIcon(IconConstants.CONTEXT_MENU_MINI_ARROW_RIGHT, 16, 16);

  private transient Icon xPathOpenIcon = ImageServer.getInstance()
      .getScaledImageIcon(IconConstants.CONTEXT_MENU_MINI_ARROW_DOWN, 16, 16);
  private transient Icon xPathCloseIcon = ImageServer.getInstance()
      .getScaledImageIcon(IconConstants.CONTEXT_MENU_MINI_ARROW_UP, 16, 16);

  private transient Icon replaceIcon = ImageServer.getInstance()
      .getScaledImageIcon("16x16/colored/refactoring_16.png", 16, 16);
  // END - Icons //

  private IBISJPanel fieldsPanel;

  protected ISPopupMenu popupMenu;
  protected ISMenu loaderMenu;
  private ISMenu saverMenu;
  protected ISMenu diffMenu;

  protected IBISJCheckBoxMenuItem xPathSearchCheckBox;
  protected IBISJCheckBoxMenuItem editableCheckBox;
  protected IBISJMenuItem saveMenuItem;
  protected IBISJMenuItem saveAsMenuItem;
  protected IBISJMenuItem refreshViewItem;
  protected IBISJMenuItem generateXsdTemplate;
  protected ISMenu newMenu;
  private List<String> newMenuMimeTypes = new ArrayList<>();

  private boolean actionAdded = false;

  /** Title of document */
  private String title;

  /** Title prefix */
  private String titlePrefix;

  /** URI of current path or null */
  private URI locationURI;

  /**
   * Current mime type
   */
  protected transient MimeTypes dataMimeTypes = new MimeTypes("text/xml");

  /**
   * Checks / parses my namespaces
   */
  protected NamespaceAware namespaceAware = new NamespaceAware();

  private EventListenerList actionListeners = new EventListenerList();

  /**
   * -1 marks an unknown size.
   */
  private long size = -1L;

  private transient UndoableEditSupport undoableEditSupport;

  /**
   * Special buttons for children
   */
  private JComponent[] additionalToolbarComponents;

  private transient XmlPanelFileLoader xmlPanelFileLoader;

  // flag for setAtWork()
  private boolean isAtWork = false;

  /**
   * This is null until the panel is first disabled.
   */
  private BitSet enabledStateBak = null;

  /**
   * Create new XML panel with default initial XML
   */
  protected XmlPanel() {
    init();
  }

  public XmlPanel(String title) {
    this(title, Color.black, Color.white, Colors.DEFAULT_TREE_BACKGROUND);
  }

  public XmlPanel(String title, Color foreground, Color background, Color secondBackground) {
    this(null, title, foreground, background, secondBackground);
  }

  /**
   * Create new XML panel and set title. Set color of foreground, background and second background.
   *
   * @param componentName ActionCommand for this panel, <code>null</code> for default
   * @param title title of this panel
   * @param foreground foreground color for tree, <code>null</code> for default
   * @param background background color for tree, <code>null</code> for default
   * @param secondBackground second background color for tree, <code>null</code> for default
   */
  public XmlPanel(String componentName, String title, Color foreground, Color background,
      Color secondBackground) {
    // The colours must be set before init and defaults, because the tree and text views read them
    // when they are created.
    _foreground = foreground;
    backgroundColor = background;
    this.secondBackground = secondBackground;

    setName(componentName);
    // init creates editableCheckBox, which setEditable updates, so it has to come first.
    init();

    setEditable(true);
    setTitle(title);

    // defaults registers the views and activates the tree view; the protected constructor skips
    // this step, so no view is active afterwards.
    defaults();
  }

  /**
   * Get currently used data object
   *
   * @return current document as document object or
   */
  public Object getData() {
    return dataContent;
  }

  public Color getSecondBackground() {
    return secondBackground;
  }

  /**
   * Define color for second background
   *
   * @param secondBackground second background color
   */
  public void setSecondBackground(Color secondBackground) {
    this.secondBackground = secondBackground;
  }

  /**
   * Init content of panel
   */
  protected void init() {
    setMinimumSize(new Dimension(0, 0));
    toolBar = new IBISJToolBar();
    toolBar.setName(getName() + ".ToolBar");
    toolBar.setMargin(INSETS);

    titleLabel = new IBISJLabel();

    searchField = IBISComponentFactory.createTextField().withName("SearchValue");
    searchField.setBorder(BorderFactory.createCompoundBorder(
        BorderFactory.createLineBorder(UIManager.getColor(SEARCH_FIELD_KEY)),
        BorderFactory.createEmptyBorder(1, 0, 0, 0)));

    xPathContextField = IBISComponentFactory.createTextField().withName("XPathContext");
    xPathContextField.setBorder(BorderFactory.createCompoundBorder(
        BorderFactory.createLineBorder(UIManager.getColor(SEARCH_FIELD_KEY)),
        BorderFactory.createEmptyBorder(1, 0, 0, 0)));
    searchFromInfo = new IBISJLabel(BasePanel.getLangString("XmlPanelContext") + ": ");
    searchFromInfo.setVisible(false);
    fieldsPanel = new IBISJPanel(new BorderLayout());
    fieldsPanel.setBorder(null);
    fieldsPanel.add(searchField, BorderLayout.CENTER);
    fieldsPanel.add(searchFromInfo, BorderLayout.WEST);

    panel = new IBISJPanel(new BorderLayout());
    scrollPane = new JScrollPane();
    scrollPane.getViewport().setBackground(Colors.backgroundColor);
    panel.add(scrollPane, BorderLayout.CENTER);

    showWait = new IBISJLabel(
        "       " + BasePanel.getLangString("XmlPanelWait"));
    showWait.setFont(new FontManager().getLargerFont(4));
    showWait.setForeground(Color.gray);
    showWait.setAlignmentX(Component.CENTER_ALIGNMENT);

    setBackground(Color.white);

    toolBar.setAlignmentX(IBISJToolBar.LEFT_ALIGNMENT);
    toolBar.setBorderPainted(false);
    toolBar.setBorder(null);
    toolBar.setFloatable(false);

    // Dropdown menu //
    menuButton = ComponentUtils
        .createButton(new AbstractAction("Menu", menuIcon) {

          @Override
          public void actionPerformed(ActionEvent e) {
            showDropDownMenu();
          }
        }, "ShowDropDownMenu");

    menuButton.setMargin(INSETS);
    menuButton.setBorder(EMPTY_BORDER);
    toolBar.add(menuButton);

    // This separator is shown and hidden together with the menu button.
    menuButtonLine = new JToolBar.Separator(new Dimension(5, 10));
    toolBar.add(menuButtonLine);

    // Spacer
    JToolBar.Separator line = new JToolBar.Separator(new Dimension(8, 10));
    toolBar.add(line);
    // END - Dropdown menu //

    // Search button //
    searchButton = ComponentUtils.createButton(new AbstractAction(
        BasePanel.getLangString("XmlPanelSearch"), searchIcon) {

      @Override
      public void actionPerformed(ActionEvent e) {
        toggleSearchField();
      }
    }, "SearchField");

    searchButton.setMargin(INSETS);
    searchButton.setMargin(INSETS);
    searchButton.setBorder(EMPTY_BORDER);
    toolBar.add(searchButton);
    // END - Search button //

    popupMenu = new ISPopupMenu();

    newMenu = new ISMenu(BasePanel.getLangString("XmlPanelNew"));
    newMenu.setIcon(_newIcon);
    popupMenu.add(newMenu);

    //
    // Loader menu
    //
    xmlPanelFileLoader = new XmlPanelFileLoader(this);
    // addLoader creates the Open menu lazily on first use, so it lands in the popup right after
    // the New menu. The Save menu follows from populateSaverMenu.
    addLoader(xmlPanelFileLoader);

    //
    // Saver menu
    //
    populateSaverMenu();

    popupMenu.addSeparator();

    // Refresh view and generate Schema items in drop down menu (popup) //
    refreshViewItem = popupMenu
        .addActionMenuItem(new AbstractAction(BasePanel.getLangString("XmlPanelRefreshView")) {

          @Override
          public void actionPerformed(ActionEvent e) {
            refreshMimeType();
          }
        });

    generateXsdTemplate = popupMenu
        .addActionMenuItem(new AbstractAction(BasePanel.getLangString("XmlPanelGenerateSchemaTemplate")) {

          @Override
          public void actionPerformed(ActionEvent e) {
            generateSchemaTemplate();
          }
        });
    // END - Refresh view and generate Schema items in drop down menu (popup) //

    //
    // Diff menu
    //
    diffMenu = new ISMenu(BasePanel.getLangString("XmlPanelDiffWith"));
    popupMenu.add(diffMenu);
    // The diff menu uses its own file loader instance, separate from the one behind Open.
    addDiffLoader(new XmlPanelFileLoader(this));
    if (CurrentUser.hasUseRight("Repository")) {
      addDiffLoader(new RepositoryFileLoader());
    }
    addDiffLoader(new TestResultsClipboardFileLoader());

    xPathSearchCheckBox = new IBISJCheckBoxMenuItem(
        BasePanel.getLangString("XmlPanelXPathSearch"));
    popupMenu.add(xPathSearchCheckBox);

    editableCheckBox = new IBISJCheckBoxMenuItem(
        new AbstractAction(BasePanel.getLangString("XmlPanelEditable")) {

          @Override
          public void actionPerformed(ActionEvent e) {
            setEditable(editableCheckBox.isSelected());
          }
        });

    editableCheckBox.setSelected(isEditable());
    popupMenu.add(editableCheckBox);

    // This must run after searchButton exists, because the search field copies its minimum height.
    initializeSearchFieldAndTitle();

    // From context button //
    xPathFromButton = ComponentUtils
        .createButton(new AbstractAction("", xPathOpenIcon) {

          @Override
          public void actionPerformed(ActionEvent e) {
            // The visibility of searchFromInfo is the context-mode flag. Opening the mode moves
            // the current text into the context field and starts the relative expression at "*".
            // Closing it puts the context text back and drops the relative expression.
            if (!searchFromInfo.isVisible()) {
              fieldsPanel.add(searchField, BorderLayout.NORTH);
              fieldsPanel.add(xPathContextField, BorderLayout.CENTER);

              xPathContextField.setText(searchField.getText());
              searchField.setText("*");
              searchFromInfo.setVisible(true);
              searchField.requestFocus();
              xPathFromButton.setIcon(xPathCloseIcon);
            } else {
              fieldsPanel.remove(searchField);
              fieldsPanel.add(searchField, BorderLayout.CENTER);
              fieldsPanel.remove(xPathContextField);
              searchField.setText(xPathContextField.getText());
              searchFromInfo.setVisible(false);
              xPathFromButton.setIcon(xPathOpenIcon);
            }
          }
        }, "XPath");

    xPathFromButton.setToolTipText(BasePanel.getLangString("XmlPanelContextSearchStart"));
    fieldsPanel.add(xPathFromButton, BorderLayout.EAST);

    xPathFromButton.setMargin(INSETS);
    xPathFromButton.setBorder(EMPTY_BORDER);
    // END - Xpath from button //

    // Replace button //
    replaceButton = ComponentUtils
        .createButton(new AbstractAction("", replaceIcon) {

          @Override
          public void actionPerformed(ActionEvent e) {
            // The cast relies on the replace button being shown only while the active view
            // implements ReplaceableContent.
            ReplaceableContent component = (ReplaceableContent) getActiveComponent();

            new ReplaceDialog(
                XmlPanel.this)
                    .replace(component, searchField.getText(), "");
          }
        }, "Replace");

    replaceButton.setToolTipText(BasePanel.getLangString("XmlPanelReplace"));
    toolBar.add(replaceButton);

    replaceButton.setMargin(INSETS);
    replaceButton.setBorder(EMPTY_BORDER);
    replaceButton.setVisible(false);
    // END - Replace button //

    // Previous button //
    previousButton = ComponentUtils
        .createButton(new AbstractAction("", previousIcon) {

          @Override
          public void actionPerformed(ActionEvent e) {
            getActiveComponent().previous();

            // The counter is shown as the two getSearchCount values joined by "/", only when the
            // view reports counts.
            if (getActiveComponent().isSearchCountAvailable()) {
              searchCountInfo.setText(getActiveComponent().getSearchCount()[0] + "/"
                  + getActiveComponent().getSearchCount()[1]);
            }
          }

        }, "PreviousSearchResult");

    previousButton.setToolTipText(BasePanel.getLangString("SearchBackward") + " (" + BasePanel.getLangString("XmlTreeUp")
        + ")");
    toolBar.add(previousButton);

    previousButton.setMargin(INSETS);
    previousButton.setBorder(EMPTY_BORDER);
    previousButton.setVisible(false);
    // END - Previous button //

    // Next button //
    nextButton = ComponentUtils
        .createButton(new AbstractAction("", nextIcon) {

          @Override
          public void actionPerformed(ActionEvent e) {
            getActiveComponent().next();

            if (getActiveComponent().isSearchCountAvailable()) {
              searchCountInfo.setText(getActiveComponent().getSearchCount()[0] + "/"
                  + getActiveComponent().getSearchCount()[1]);
            }
          }
        }, "NextSearchResult");

    nextButton.setToolTipText(BasePanel.getLangString("SearchForward") + " (" + BasePanel.getLangString("XmlTreeDown")
        + ")");
    toolBar.add(nextButton);

    nextButton.setMargin(INSETS);
    nextButton.setBorder(EMPTY_BORDER);
    nextButton.setVisible(false);
    // END - Next button //

    setLayout(new BorderLayout());
    add(toolBar, BorderLayout.NORTH);
    add(panel, BorderLayout.CENTER);

    errorsPanel = new ErrorDrawingPanel(this);
    errorsPanel.setSize(10, 10);
    errorsPanel.setVisible(false);
    add(errorsPanel, BorderLayout.EAST);

    methodPanel = new MethodListPanel(this);
    methodPanelScrollPane = ScrollPaneFactory
        .createScrollPane(methodPanel);
    methodPanel.setVisible(false);
    methodPanelScrollPane.setVisible(false);

    add(methodPanelScrollPane, BorderLayout.WEST);
  }

  // - Initialize search field and title // 
  private void initializeSearchFieldAndTitle() {
    // Search //
    keyPressSearchActions();
    // - END Search - //

    // Automated search selection dependent on search result updater // 
    searchField.addKeyListener(new KeyAdapter() {

      // The first key event only enables the timer; from the next event on, each event restarts
      // it. No shown code disables it again.
      public void searchAction() {
        getSearchResultUpdater().setUpdateNeeded();
        getSearchResultUpdater().setTimerEnabled(true);
      }

      @Override
      public void keyTyped(KeyEvent event) {
        searchAction();
      }

      @Override
      public void keyReleased(KeyEvent event) {
        searchAction();
      }

      @Override
      public void keyPressed(KeyEvent event) {
        searchAction();
      }
    });

    // END - Automated search selection //
    searchField.setFont(new Font(searchField.getFont().getName(), Font.PLAIN, 10));
    xPathContextField.setFont(searchField.getFont());
    searchFromInfo.setFont(searchField.getFont());
    // A preferred width of 0 lets the field stretch; the height matches the search button.
    searchField
        .setPreferredSize(new Dimension(0, searchButton.getMinimumSize().height));

    titleLabel.setFont(new Font(searchField.getFont().getName(), Font.PLAIN, 10));

    toolBar.addSeparator(new Dimension(2, 0));
    toolBar.add(titleLabel);

    // The field panel is inserted just before the title label, the last toolbar item at this
    // point. toggleSearchField swaps the two, so the search field takes the title's place.
    toolBar.add(fieldsPanel, toolBar.getComponentCount() - 1);
    fieldsPanel.setVisible(false);

    searchCountInfo = new IBISJLabel(" ", null, SwingConstants.LEADING);
    searchCountInfo.setBorder(null);
    toolBar.add(searchCountInfo);
    searchCountInfo.setVisible(false);
    searchCountInfo.setFont(searchField.getFont());
  }

  // - Key press actions for search // 
  private void keyPressSearchActions() {
    
    searchField.addKeyListener(new KeyAdapter() {

      @Override
      public void keyPressed(KeyEvent e) {
        // Enter searches at once and resets the red no-hit colour; Escape closes the search field.
        // Up and Down step through hits and give focus back to the field.
        if (e.getKeyChar() == '\n') {
          searchField.setForeground(Color.black);
          searchCountInfo.setText("");
          search();
          e.consume();
        } else if (e.getKeyChar() == '\u001b') {
          toggleSearchField();
          e.consume();
        } else if (e.getKeyCode() == KeyEvent.VK_DOWN) {
          // move forward if down key is pressed
          getActiveComponent().next();

          if (getActiveComponent().isSearchCountAvailable()) {
            searchCountInfo.setText(getActiveComponent().getSearchCount()[0]
                + "/" + getActiveComponent().getSearchCount()[1]);
          }

          ComponentUtils
              .requestFocus(searchField);
        } else if (e.getKeyCode() == KeyEvent.VK_UP) {
          // move backward if up key is pressed
          getActiveComponent().previous();

          if (getActiveComponent().isSearchCountAvailable()) {
            searchCountInfo.setText(getActiveComponent().getSearchCount()[0]
                + "/" + getActiveComponent().getSearchCount()[1]);
          }

          ComponentUtils
              .requestFocus(searchField);
        } else {
          searchField.setForeground(Color.black);
        }
      }
    });
  }
  // - Action performer and timer which automatically updates search selection // 
  private class AutomaticSearchUpdater implements Serializable {

    /**
     * Timer for automatically updating search selection
     */
    private final Timer timer;
    private boolean timerEnabled = false;

    public AutomaticSearchUpdater() {
      // begin waiting until updater update the search selection after the first key is pressed
      int delay = 1200; // in ms

      // The timer does not repeat and is restarted on every key event once enabled, so search()
      // runs 1200 ms after the last key event.
      ActionListener taskPerformer = evt -> search();

      timer = new Timer(delay, taskPerformer);
      timer.setRepeats(false);
    }

    /**
     * Disabling also stops a pending search.
     */
    public void setTimerEnabled(boolean enabled) {
      if (!enabled) {
        timer.stop();
      }
      this.timerEnabled = enabled;
    }

    public void setUpdateNeeded() {
      if (timerEnabled) {
        timer.restart();
      }
    }
  }
  
  protected AutomaticSearchUpdater getSearchResultUpdater() {
    return automaticSearchUpdater;
  }

  /**
   * Populate saver menu
   */
  protected void populateSaverMenu() {
    saveMenuItem = getSaverMenu().addActionMenuItem(
        new AbstractAction(BasePanel.getLangString("XmlPanelFile"), saveIcon) {

          @Override
          public void actionPerformed(ActionEvent e) {
            save();
          }
        });
    saveMenuItem.setName(SAVE_MENU_ITEM_NAME);
    saveAsMenuItem = getSaverMenu().addActionMenuItem(new AbstractAction(BasePanel.getLangString("XmlPanelSaveAs"),
        saveIcon) {

      @Override
      public void actionPerformed(ActionEvent e) {
        saveAs();
      }
    });

    addRepositorySaver();
    addSaver(getToClipboardSaver());
  }

  /**
   * Add repository saver
   */
  protected void addRepositorySaver() {
    if (CurrentUser.hasUseRight("Repository")) {
      addSaver(getRepositoryFileSaver());
    }
  }

  /**
   * Return to clipboard saver
   *
   * @return to clipboard saver
   */
  protected XmlPanelSaver getToClipboardSaver() {
    return new ToClipboardSaver();
  }

  /**
   * Return repository file saver
   *
   * @return repository file saver
   */
  protected XmlPanelSaver getRepositoryFileSaver() {
    return new RepositoryFileSaver(this);
  }

  /**
   * Show dropdown menu (popup menu)
   */
  private void showDropDownMenu() {
    // The menu opens just below the menu button: its x position and height are converted from
    // toolbar to button coordinates.
    Point position = new Point(menuButton.getBounds().x,
        menuButton.getBounds().height);
    Point p = SwingUtilities.convertPoint(toolBar, position, menuButton);
    popupMenu.show(menuButton, p.x, p.y);
  }

  /**
   * Fire only actions
   *
   * @param actionEvent given action event
   */
  protected void fireAction(ActionEvent actionEvent) {
    // EventListenerList stores class and listener in pairs, and each listener follows its class
    // entry.
    Object[] listeners = actionListeners.getListenerList();

    for (int i = 0; i < listeners.length; i++) {
      if (listeners[i] == ActionListener.class) {
        ((ActionListener) listeners[i + 1]).actionPerformed(actionEvent);
      }
    }
  }

  /**
   * Toggle search field
   */
  public void toggleSearchField() {
    if (!isSearchField) {
      fieldsPanel.setVisible(true);
      searchCountInfo.setVisible(true);
      searchCountInfo.setText("");
      nextButton.setVisible(true);
      previousButton.setVisible(true);

      // The replace button appears only for a view that supports replacing and only while the
      // panel is editable.
      if (activeComponent instanceof ReplaceableContent) {
        replaceButton.setVisible(isEditable());
      }

      titleLabel.setVisible(false);
      isSearchField = true;
      // The hint text is preselected so the first typed character replaces it.
      searchField.setText(xPathSearchCheckBox.isSelected()
          ? INFOTEXT_XPATH_SEARCHFIELD
          : INFOTEXT_TEXT_SEARCHFIELD);
      searchField.setSelectionStart(0);
      searchField.setSelectionEnd(searchField.getText().length());
      searchField.requestFocus();
    } else {
      fieldsPanel.setVisible(false);
      searchCountInfo.setVisible(false);
      searchCountInfo.setText("");
      nextButton.setVisible(false);
      previousButton.setVisible(false);
      replaceButton.setVisible(false);
      titleLabel.setVisible(true);
      isSearchField = false;

      if (activeComponent instanceof JComponent) {
        ((JComponent) activeComponent).requestFocus();
      }
    }
    // The context button is shown only in XPath mode.
    xPathFromButton.setVisible(xPathSearchCheckBox.isSelected());
    fieldsPanel.invalidate();
    toolBar.validate();
    toolBar.repaint();
  }

  /**
   * Open or close optional search field
   *
   * @param value <code>true</code> for visible, <code>false</code> for not visible
   */
  public void openSearchField(boolean value) {
    if (isSearchField != value) {
      toggleSearchField();
    }
  }

  /**
   * Return visibility of search field
   *
   * @return <code>true</code> if search field is visible, <code>false</code> otherwise
   */
  public boolean isSearchFieldVisible() {
    return isSearchField;
  }

  /**
   * Search searchValue with mimeType searchValue can be a String or an XPath or null with one returns either a Boolean for
   * string search or a list of XmlNodes in case of XPath search or null or throws an Exception
   *
   * @param value if null selected component will reset
   * @param mimeType given mime type or <code>null</code> for depend on active data
   * @return search result
   */
  public Object search(Object value, String mimeType) {
    return activeComponent.search(value, mimeType);
  }

  /**
   * Search content of active data
   *
   * @param value new value of active data
   * @return search result
   */
  public Object search(Object value) {
    return search(value, dataMimeTypes.getActiveMimeType());
  }

  /**
   * Search content of XmlPanel with given search field
   */
  protected void search() {
    String value = searchField.getText();

    TRACER.debugf("XmlPanel.search(): Search value="
        + value);

    // In XPath mode an invalid expression shows the error and is replaced by the expression
    // "_nothing", so the active view still receives a search call.
    if (xPathSearchCheckBox.isSelected()) {
      XPath xpath;

      try {
        xpath = getNamespaceAware().getXPath(value);
      } catch (Exception t) {
        IBISMessage.getInstance().showError(XmlPanel.this, t);
        xpath = DocumentHelper.createXPath("_nothing");
      }

      if (searchFromInfo.isVisible()) {
        // The context search does not update the hit counter.
        activeComponent.searchFrom(xPathContextField.getText(), xpath,
            "text/xml");
      } else {
        activeComponent.search(xpath, "text/xml");

        // For number Count Status of Search Results
        String countStatus = activeComponent.getSearchCount()[0] + "/"
            + activeComponent.getSearchCount()[1];
        searchCountInfo.setText(countStatus);
      }
    } else {
      searchWhenXPathSearchNotChecked(value);
    }
    TRACER.debugf("XmlPanel.search(): Search completed");

    searchField.requestFocus();
  }

  private void searchWhenXPathSearchNotChecked(String value) {
    Object result = activeComponent.search(value, "text/plain");

    // For number Count Status of Search Results
    String countStatus = activeComponent.getSearchCount()[0] + "/"
        + activeComponent.getSearchCount()[1];

    // Red text marks an empty list or Boolean.FALSE. Other result types leave the colour
    // unchanged, and the next key press sets it back to black.
    if (result instanceof List<?>) {
      if (((List<?>) result).isEmpty()) {
        searchField.setForeground(Color.red);
        searchCountInfo.setText(countStatus);
      } else {
        searchCountInfo.setText(countStatus);
      }
    } else if (result instanceof Boolean) {
      if (Boolean.FALSE.equals(result)) {
        searchField.setForeground(Color.red);
        searchCountInfo.setText(countStatus);
      } else {
        searchCountInfo.setText(countStatus);
      }
    }
  }

  /**
   * Init default values
   */
  protected void defaults() {
    // Because addView inserts at toolbar index 2, the call order here sets the button order in
    // reverse. The tree view is made active last.
    defaultHtmlEditor();
    defaultExternalEditor();
    defaultHexEditor();
    defaultTextEditor();
    defaultTreeEditor();
    defaultSchemaEditor();

    // XsltPanel has its own definition!
    if (!(this instanceof XsltPanel)) {
      // XsltPanel registers its own WSDL handling, so the default WSDL tree is skipped there.
      defaultWsdlEditor();
    }

    setView(XmlPanel.TREE_VIEW);
  }

  /**
   * Default schema tree
   */
  protected void defaultSchemaEditor() {
    XsdEditor xsdEditor = new XsdEditor();
    addView(SCHEMA_VIEW, xsdEditor, ImageServer.getInstance().getScaledImageIcon(
        "16x16/colored/xml_schema_16.png", 16, 16), BasePanel
            .getLangString("XmlPanelSchemaTree"));
    // setData chooses this view for XSD documents through getPreferredView.
    setPreferredView("application/x-xsd+xml", SCHEMA_VIEW);
  }

  /**
   * Default WSDL tree
   */
  protected void defaultWsdlEditor() {
    WSDLTree wsdlTree = new WSDLTree();
    addView(WSDL_VIEW, wsdlTree, ImageServer.getInstance().getScaledImageIcon(
        "16x16/colored/wsdl_16.png", 16, 16), BasePanel
            .getLangString("XmlPanelWSDLTree"));
    setPreferredView("application/wsdl+xml", WSDL_VIEW);
  }

  /**
   * Default text editing
   */
  protected void defaultTextEditor() {
    XmlTextArea textArea = new XmlTextArea(this);
    textArea.setForeground(_foreground);
    addView(TEXT_VIEW, textArea, ImageServer.getInstance().getScaledImageIcon(
        "16x16/colored/fc_txt_16.png", 16, 16), BasePanel
            .getLangString("XmlPanelText"));
    setPreferredView("text/plain", TEXT_VIEW);
  }

  /**
   * Default hex editor
   */
  protected void defaultHexEditor() {
    HexEditor hexEditor = new HexEditor();
    // The hex view has no preferred mime type, so getPreferredView never picks it.
    addView(HEX_VIEW, hexEditor, HexEditor.getIcon(), HexEditor.getTooltipText());
  }

  /**
   * Default Editor
   */
  protected void defaultExternalEditor() {
    XmlExternalEditorPanel editorPanel = new XmlExternalEditorPanel(this);
    addView(EXTERNAL_VIEW, editorPanel, ImageServer.getInstance().getScaledImageIcon(
        "16x16/colored/flash_16.png", 16, 16), BasePanel
            .getLangString("XmlPanelEditor"));
    JButton button = getComponentButton(EXTERNAL_VIEW);
    button.addMouseListener(editorPanel.getMenuMouseListener(button));

  }

  /**
   * Default tree editor
   */
  protected void defaultTreeEditor() {
    XmlTree tree = new XmlTree("", null, _foreground, backgroundColor,
        secondBackground);
    addView(TREE_VIEW, tree, ImageServer.getInstance().getScaledImageIcon(
        "16x16/colored/context-menu_tree_16.png", 16, 16), BasePanel
            .getLangString("XmlPanelTree"));
    setPreferredView("text/xml", TREE_VIEW);
    tree.addMouseListener(new MouseAdapter() {

      @Override
      public void mouseClicked(MouseEvent e) {
        // While the search field is open, clicking a tree node copies its XPath path in XPath mode
        // or its label otherwise.
        if (fieldsPanel.isVisible()) {
          XmlProcessingTreeNode treeNode = tree.getSelectedNode();

          if (treeNode != null) {
            if (xPathSearchCheckBox.isSelected()) {
              searchField.setText(treeNode.getXmlNode().getPath());
            } else {
              searchField.setText(treeNode.toString());
            }
          }
        }
      }
    });
  }

  /**
   * Default html editor
   */
  protected void defaultHtmlEditor() {
    HtmlEditorChild html = new HtmlEditorChild();
    addView(HTML_VIEW, html, ImageServer.getInstance().getScaledImageIcon(
        "16x16/colored/edit_url_16.png", 16, 16), "HTML Editor");
    setPreferredView("text/html", HTML_VIEW);
  }

  /**
   * Refresh enabled states and visibilities of buttons depends on supported mime types in background
   */
  private void refreshButtonsInternal() {
    // This defers the refresh to a later turn of the Swing event queue.
    SwingUtilities.invokeLater(this::refreshButtons);
  }

  /**
   * Refresh enabled states and visibilities of buttons depends on supported mime types
   */
  public void refreshButtons() {
    // Invoked after super's constructor!
    if (null != buttons) {
      JButton activeButton = buttons.get(activeKey);
      Set<Map.Entry<Object, XmlPanelChild>> entries = components.entrySet();

      for (Map.Entry<Object, XmlPanelChild> entry : entries) {
        JButton button = buttons.get(entry.getKey());
        XmlPanelChild component = entry.getValue();
        // A button is hidden when its view cannot show the current mime types. The active view's
        // button is disabled so it cannot be selected again.
        button.setVisible(component.isViewable(dataMimeTypes));
        button.setEnabled(button != activeButton);
      }
      toolBar.invalidate();
      toolBar.revalidate();
      toolBar.repaint();
    }
  }

  /**
   * Set initial undo support
   *
   * @param undoableEditSupport initial undo object with edit change listener
   */
  public void setUndoSupport(UndoableEditSupport undoableEditSupport) {
    this.undoableEditSupport = undoableEditSupport;

    // This replaces any earlier undo support on every existing child; views added later get it
    // from addView.
    for (XmlPanelChild child : components.values()) {
      child.setUndoSupport(undoableEditSupport);
    }
  }

  /**
   * Set initial undo support for dialog
   *
   * @param dialog dialog in which undo support used
   * @return undoable edit support
   */
  public UndoableEditSupport setUndoSupport(JDialog dialog) {
    final UndoableEditSupport undoableEditSupport = new UndoableEditSupport();
    setUndoSupport(undoableEditSupport);

    final UndoManager undoManager = new UndoManager();
    // At most 20 edits are kept. Calling this again on the same window replaces both the key
    // bindings and the previous manager.
    undoManager.setLimit(20);
    undoableEditSupport.addUndoableEditListener(e -> undoManager.addEdit(e.getEdit()));

    JRootPane rootPane = dialog.getRootPane();

    if (rootPane != null) {
      // The strokes fire on key release and apply anywhere in the focused window.
      rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW)
          .put(
              KeyStroke.getKeyStroke(KeyEvent.VK_Z, KeyEvent.CTRL_DOWN_MASK,
                  true),
              "Undo");
      rootPane.getActionMap().put("Undo", new AbstractAction() {

        @Override
        public void actionPerformed(ActionEvent e) {
          if (undoManager.canUndo()) {
            undoManager.undo();
          }
        }
      });
      rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW)
          .put(
              KeyStroke.getKeyStroke(KeyEvent.VK_Y, KeyEvent.CTRL_DOWN_MASK,
                  true),
              "Redo");
      rootPane.getActionMap().put("Redo", new AbstractAction() {

        @Override
        public void actionPerformed(ActionEvent e) {
          if (undoManager.canRedo()) {
            undoManager.redo();
          }
        }
      });
    }
    return undoableEditSupport;
  }

  /**
   * Set initial undo support for frame
   *
   * @param frame frame in which undo support used
   * @return undoable edit support
   */
  public UndoableEditSupport setUndoSupport(JFrame frame) {
    final UndoableEditSupport undoableEditSupport = new UndoableEditSupport();
    setUndoSupport(undoableEditSupport);
    final UndoManager undoManager = new UndoManager();
    undoManager.setLimit(20);
    undoableEditSupport.addUndoableEditListener(e -> undoManager.addEdit(e.getEdit()));
    JRootPane rootPane = frame.getRootPane();

    if (rootPane != null) {
      rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW)
          .put(
              KeyStroke.getKeyStroke(KeyEvent.VK_Z, KeyEvent.CTRL_DOWN_MASK,
                  true),
              "Undo");
      rootPane.getActionMap().put("Undo", new AbstractAction() {

        @Override
        public void actionPerformed(ActionEvent e) {
          if (undoManager.canUndo()) {
            undoManager.undo();
          }
        }
      });
      rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW)
          .put(
              KeyStroke.getKeyStroke(KeyEvent.VK_Y, KeyEvent.CTRL_DOWN_MASK,
                  true),
              "Redo");
      rootPane.getActionMap().put("Redo", new AbstractAction() {

        @Override
        public void actionPerformed(ActionEvent e) {
          if (undoManager.canRedo()) {
            undoManager.redo();
          }
        }
      });
    }
    return undoableEditSupport;
  }

  /**
   * Set true for always expand tree on initial value, otherwise false
   *
   * @param value <code>true</code> for expand always, otherwise <code>false</code>
   */
  public void setAlwaysExpand(boolean value) {
    alwaysExpand = value;
  }

  /**
   * Is always expand set?
   *
   * @return <code>true</code> for always expand, otherwise <code>false</code>
   */
  public boolean isAlwaysExpand() {
    return alwaysExpand;
  }

  /**
   * Set title prefix
   *
   * @param titlePrefix title prefix, <code>null</code> if no title prefix available.
   */
  public void setTitlePrefix(String titlePrefix) {
    this.titlePrefix = titlePrefix;
    setTitle(title);
  }

  /**
   * Set title of XML panel
   *
   * @param title new title of this xml panel
   */
  public void setTitle(String title) {
    this.title = title;

    String titleLabelText;

    if (StringUtil.isSet(this.title)) {
      // The prefix "Input" with the title "a.xml" gives "Input: a.xml". With no title the text is
      // "Input", and with neither it is empty.
      titleLabelText = StringUtil.isSet(titlePrefix)
          ? titlePrefix + ": " + this.title
          : this.title;
    } else {
      titleLabelText = StringUtil.isSet(titlePrefix) ? titlePrefix : "";
    }

    titleLabel.setText(titleLabelText);
    titleLabel.setToolTipText(titleLabelText);
  }

  public String getTitle() {
    return title != null ? title : "";
  }

  /**
   * Get ( if not yet created) create file chooser object
   *
   * @return current file chooser
   */
  public XmlFileChooser getFileChooser() {
    // The chooser is static and shared by every panel. It is created with the first caller as
    // parent and starts in IBISFileChooser's last directory; destruct clears it for all panels.
    if (fileChooser == null) {
      fileChooser = getDefaultFileChooser(this);
    }
    return fileChooser;
  }

  /**
   * Return new default file chooser for given parent
   *
   * @param parent given parent
   * @return a new file chooser instance
   */
  public static XmlFileChooser getDefaultFileChooser(Component parent) {
    return new XmlFileChooser(IBISFileChooser.getLastDirectory()
        .getAbsolutePath(), parent, null);
  }

  /**
   * Clear content of active panel
   */
  public void clear() {
    activeComponent.removeData();
  }

  /**
   * Get data size
   *
   * @param force set <code>true</code> for force size re evaluation, <code>false</code> if size could use cached value
   * @return current size of data
   */
  public long getDataSize(boolean force) {
    // -1 means not yet measured. getDataSize counts characters, while save and saveAs store the
    // file length in bytes.
    if ((size == -1) || force) {
      size = getText().length();
    }
    return size;
  }

  /**
   * Set component internal
   *
   * @param key given key
   */
  private void internalSetComponent(Object key) {
    // Only the active view is switched here; no data moves between views.
    activeKey = key;
    activeComponent = getComponent(activeKey);

    activate();
    refreshButtons();
  }

  /**
   * Return preferred view of given mime type
   *
   * @param mimeTypes given mime types
   * @return preferred view or <code>null</code> if none available
   */
  public Object getPreferredView(MimeTypes mimeTypes) {
    // The preferred mime type wins. Otherwise the first additional mime type with a registered
    // view is used, and that type is written into the given MimeTypes as the active type. The
    // result is null when nothing matches.
    Object preferredViewKey = null;

    if (!preferredViews.containsKey(mimeTypes.getPreferredMimeType())) {
      String[] types = mimeTypes.getAdditionalMimeTypes();

      for (String type : types) {
        if (preferredViews.containsKey(type)) {
          preferredViewKey = preferredViews.get(type);
          mimeTypes.setActiveMimeType(type);
          break;
        }
      }
    } else {
      preferredViewKey = preferredViews.get(mimeTypes
          .getPreferredMimeType());
    }
    return preferredViewKey;
  }

  /**
   * Set preferred view with key
   *
   * @param mimeType given mime type
   * @param key given key
   */
  public void setPreferredView(String mimeType, Object key) {
    preferredViews.put(mimeType, key);
  }

  public void setSyntaxEditingStyle(String fileName, String mimeType) {
    if (StringUtil.isSet(mimeType)) {
      getTextComponent().setSyntaxEditingStyle(mimeType);
    }

    // A matching file extension overrides the style set from the mime type, and the check ignores
    // case. "Main.JAVA" gets text/java whatever mime type was passed.
    if (StringUtil.isSet(fileName)) {
      // syntax editing style derived from the file extension
      if (fileName.toUpperCase().endsWith(".JS")) {
        getTextComponent().setSyntaxEditingStyle("text/javascript");
      } else if (fileName.toUpperCase().endsWith(".JAVA")) {
        getTextComponent().setSyntaxEditingStyle("text/java");
      } else if (fileName.toUpperCase().endsWith(".JSON")) {
        getTextComponent().setSyntaxEditingStyle("text/json");
      } else if (fileName.toUpperCase().endsWith(".CSS")) {
        getTextComponent().setSyntaxEditingStyle("text/css");
      } else if (fileName.toUpperCase().endsWith(".HTML")) {
        getTextComponent().setSyntaxEditingStyle("text/html");
      } else if (fileName.toUpperCase().endsWith(".SQL") || fileName.toUpperCase()
          .endsWith(".DDL")) {
        getTextComponent().setSyntaxEditingStyle("text/sql");
      } else if (fileName.toUpperCase().endsWith(".XML")
          || fileName.toUpperCase().endsWith(".XSL")
          || fileName.toUpperCase().endsWith(".XSLT")
          || fileName.toUpperCase().endsWith(".XSD")
          || fileName.toUpperCase().endsWith(".XHTML")) {
        getTextComponent().setSyntaxEditingStyle("text/xml");
      }
    }

    // Activate Error Checker, Popup Menu and popup with defined methods // 
    if (StringUtil.isSet(mimeType) && mimeType.equalsIgnoreCase("text/javascript")
        || StringUtil.isSet(fileName) && fileName.toUpperCase().endsWith(".JS")) {
      // The error panel and method list appear only for JavaScript, by mime type or by the .js
      // extension.
      setIDE("text/javascript");
    } else {
      setIDE(null);
    }
  }

  /**
   * Set Integrated Development Environment (IDE) components visible/invisible
   * @param mimeType needed to remove all components when mime type is not text/javascript
   */
  public void setIDE(String mimeType) {
    // Set visible if the flag are true
    boolean enableIDE = ((StringUtil.isSet(mimeType) && mimeType.equalsIgnoreCase("text/javascript")));

    // Enabling also schedules a syntax check; disabling hides the panels without clearing them.
    errorsPanel.setVisible(enableIDE);
    methodPanel.setVisible(enableIDE);
    methodPanelScrollPane.setVisible(enableIDE);

    // If Error Panel was just visible, start a syntax check
    if (enableIDE) {
      ideHandler.setSyntaxCheckNeeded(this);
    }
  }

  /**
   * Set data
   *
   * @param data given data
   * @param mimeTypes used mime types
   */
  public void setData(Object data, MimeTypes mimeTypes) {
    // The namespace cache is cleared only when new data is a different object from its parsed
    // document. loadFromDataContainer installs the container's NamespaceAware first, so its
    // prefixes survive this call.
    if (data != namespaceAware.getDocument()) {
      namespaceAware.clear();
    }

    boolean isViewable = false;
    Object componentKey = null;

    // The active view is kept when it can show the new mime types and the active mime type is
    // unchanged. Otherwise the preferred view for the mime types is looked up.
    if (activeComponent.isViewable(mimeTypes)
        && mimeTypes.getActiveMimeType().equals(dataMimeTypes
            .getActiveMimeType())) {
      isViewable = true;
    } else {
      componentKey = getPreferredView(mimeTypes);

      // With no preferred view, the data is accepted if any registered view can show it, but the
      // active view is not switched.
      if (componentKey == null) {
        for (Map.Entry<Object, XmlPanelChild> entry : components.entrySet()) {
          XmlPanelChild component = entry.getValue();

          if (component.isViewable(mimeTypes)) {
            isViewable = true;
            break;
          }
        }
      } else {
        isViewable = true;
      }
    }

    // When no view accepts the mime types, nothing is stored and dataMimeTypes keeps its old
    // value. Validation and the change event below still run.
    if (isViewable) {
      dataMimeTypes = mimeTypes;

      if ((componentKey != null) && (activeComponent != components
          .get(componentKey))) {
        internalSetComponent(componentKey);
      } else {
        refreshButtonsInternal();
      }

      setLocationURIInActiveComponent();

      if (generateXsdTemplate.isEnabled()) {
        generateXsdTemplate.setVisible("text/xml".equals(dataMimeTypes
            .getPreferredMimeType()));
      }

      // Remove possibly previously set schema from tree model.
      if (activeComponent.getClass() == XmlTree.class) {
        ((XmlTree) activeComponent).getTreeModel().setSchema((Schema) null);
      }

      // Only the active child keeps data; every other child is emptied. setView therefore has to
      // read the data back from the active child before switching.
      for (Map.Entry<Object, XmlPanelChild> entry : components.entrySet()) {
        XmlPanelChild child = entry.getValue();
        if (child != activeComponent) {
          child.removeData();
        }
      }
      activeComponent.setData(data, mimeTypes.getActiveMimeType());
    }

    // perform schema validation
    try {
      // Validation runs only when the active view is exactly XmlTree, never a subclass. An XSD
      // document is checked against the schema for schemas; a WSDL gets no schema. Any failure
      // here is swallowed.
      if (activeComponent.getClass() == XmlTree.class
          && ("application/x-xsd+xml".equals(dataMimeTypes.getPreferredMimeType())
              || "application/wsdl+xml".equals(dataMimeTypes.getPreferredMimeType()))) {
        Schema schema;
        if ("application/x-xsd+xml".equals(dataMimeTypes.getPreferredMimeType())) {
          schema = XsdHelper.getSchemaSchema();
          getTreeComponent().getTreeModel().setSchema(schema);
        } else if ("application/wsdl+xml".equals(dataMimeTypes.getPreferredMimeType())) {
          // no schema is set for WSDL
        }
        getTreeComponent().getTreeModel().performSchemaValidationIfPossible();
      }
    } catch (Exception e) {
      // ignore
    }
    // The old value is always null, so listeners are notified on every call, even when nothing was
    // accepted.
    firePropertyChange(XmlPanel.PROPERTY_NAME_CONTENTCHANGED, null, data);
  }

  /**
   * Matching is on the exact class, so subclasses of these views do not receive the location URI.
   */
  private void setLocationURIInActiveComponent() {
    if (activeComponent.getClass() == XmlTree.class) {
      ((XmlTree) activeComponent).setLocationURI(getLocationURI());
    } else if (activeComponent.getClass() == XsdEditor.class) {
      ((XsdEditor) activeComponent).getXsdTree().setLocationURI(
          getLocationURI());
    } else if (activeComponent.getClass() == XsdTree.class) {
      ((XsdTree) activeComponent).setLocationURI(getLocationURI());
    } else if (activeComponent.getClass() == XsdTreeTable.class) {
      ((XsdTree) ((XsdTreeTable) activeComponent).getTree()).setLocationURI(
          getLocationURI());
    } else if (activeComponent.getClass() == WSDLTree.class) {
      ((WSDLTree) activeComponent).setLocationURI(getLocationURI());
    }
  }

  /**
   * Get data as mime type
   *
   * @param mimeType current mime type
   * @return data as mime type
   */
  public Object getData(String mimeType) {
    return activeComponent.getData(mimeType);
  }

  /**
   * Get mime type of data
   *
   * @return mime type
   */
  public String getDataMimeType() {
    return this.dataMimeTypes.getActiveMimeType();
  }

  /**
   * The namespace cache is cleared first, so setData parses prefixes from the new document.
   */
  public void setDocument(Document document) {
    namespaceAware.clear();
    setData(document, MimeTypes.detect(document));
  }

  public void setNamespaceAware(NamespaceAware nsa) {
    namespaceAware = nsa;
    try {
      if (nsa != null && nsa.getDocument() != null) {
        setData(nsa.getDocument(), MimeTypes.detect(nsa.getDocument()));
      }
    } catch (XsdException e) {
      if (getView().equals(XmlPanel.SCHEMA_VIEW)) {
        setView(XmlPanel.TREE_VIEW);
      }
    }
  }

  /**
   * Get document object (only if used mime type is text/xml)
   *
   * @return parsed document object or <code>null</code>
   */
  public Document getDocument() {
    TRACER.debug("XmlPanel.getDocument()");
    Object getDocData = null;

    try {
      String docMimeType = dataMimeTypes.getActiveMimeType();
      getDocData = getData(docMimeType);
      TRACER.debug("getDocument : getDocData is " + getDocData);

      // Empty data or a plain-text active mime type makes the active view convert its content to
      // text/xml.
      if ("".equals(getDocData) || docMimeType
          .equalsIgnoreCase("text/plain")) {
        TRACER.debug("getDocument : docMimeType is " + docMimeType);
        return (Document) getData("text/xml");
      }

      TRACER.debug("getDocument : after if condition");
    } catch (ClassCastException e) {
      TRACER.error("Exception in getDocument() : " + e.getMessage());
    }

    TRACER.debug("getDocument : return DocData is " + getDocData);

    // This cast is outside the try, so non-Document data of any other mime type reaches the caller
    // as ClassCastException. addDiffLoader catches it.
    return (Document) getDocData;
  }

  /**
   * Set xml panel on plain XML text
   *
   * @param text given text
   */
  public void setText(String text) {
    // Text that parses as XML is shown as a document. Any other text is shown as plain text, and
    // the diff menu and XPath search are hidden until setView re-enables them.
    try {
      namespaceAware.parseText(text);
      Document document = namespaceAware.getDocument();
      setData(document, MimeTypes.xmlMimeType);
    } catch (Exception e) {
      // Disable diff and xpath search menu item
      setXmlDiffItemEnable(false);
      setXPathSearchItemEnable(false);

      setData(text, MimeTypes.textMimeType);
    }
  }

  /**
   * Get text as String
   *
   * @return current xml as string (plain text, if mime type is xml, than XMl string, otherwise empty string)
   */
  public String getText() {
    String text = (String) getData("text/plain");

    if (text == null) {
      return "";
    } else {
      // An XML document holding only a prolog or whitespace counts as empty text, so hasData
      // reports false for it.
      if (getDataMimeType().equals("text/xml")
          && XmlUtil.stringContainsJustXMLPrologOrWhitespace(text)) {
        return "";
      } else {
        return text;
      }
    }
  }

  /**
   * Add diff loader (text/plain oder text/xml)
   *
   * @param panelLoader given diff loader
   */
  public void addDiffLoader(XmlPanelLoader panelLoader) {
    // Only licensed loaders get an entry. A diff needs the current content as an XML document and
    // the loaded data as one too; otherwise a warning is shown.
    if (panelLoader.isLicenced()) {
      diffMenu.add(new AbstractAction(panelLoader.getMenuEntry(),
          panelLoader.getMenuIcon()) {

        @Override
        public void actionPerformed(ActionEvent e) {
          Document xmlPanelDocument = null;

          try {
            xmlPanelDocument = getDocument();
          } catch(Exception ex) {
            IBISMessage.getInstance().showWarning(XmlPanel.this, BasePanel.getLangString("XmlPanelDiffNoXml"));
          }

          try {
            if (xmlPanelDocument != null) {
              panelLoader.userInteraction();
              DataContainer dataContainer = panelLoader.load();

              if (dataContainer != null) {
                XmlDiffPanel diffPanel = new XmlDiffPanel();
                diffPanel.setChooseAlgorithmCBVisible(true);
                Document document = dataContainer.getDataAsDocument().getDocument();
                if (document == null) {
                  IBISMessage.getInstance().showWarning(
                      XmlPanel.this,
                      BasePanel.getLangString("XmlPanelDiffNoXml"));
                } else {
                  // The dialog opens only when the diff panel accepts both documents.
                  if (diffPanel.setDocuments(xmlPanelDocument, document)) {
                    diffPanel.showDialog(XmlPanel.this);
                  }
                }
              }
            }
          } catch(VelnonexException ex) {
             IBISMessage.getInstance().showError(XmlPanel.this, ex);
          }
        }
      });
    }
  }

  /**
   * Add loader (text/plain oder text/xml)
   *
   * @param panelLoader given loader
   */
  public void addLoader(XmlPanelLoader panelLoader) {
    addLoader(getLoaderMenu(), panelLoader);
  }

  /**
   * Add loader (text/plain oder text/xml) to a different menu
   *
   * @param menu menu to add to the given view panel loader
   * @param panelLoader given loader
   */
  public void addLoader(ISMenu menu, XmlPanelLoader panelLoader) {
    if (panelLoader.isLicenced()) {
      menu.addActionMenuItem(new AbstractAction(panelLoader
          .getMenuEntry(), panelLoader.getMenuIcon()) {

            @Override
            public void actionPerformed(ActionEvent e) {
              loadFrom(panelLoader);
            }
          });
    }
  }

  /**
   * Load document from file
   *
   * @param panelLoader current file loader
   */
  protected void loadFrom(XmlPanelLoader panelLoader) {
    // In background mode userInteraction still runs on the calling thread, so any dialog it opens
    // appears before the worker starts. Only load() runs in doInBackground.
    if (_ioInBackground) {
      setAtWork(true);
      panelLoader.userInteraction(ComponentUtils.getTopParentFrame(this));

      SwingWorker<Void, Void> sw = new SwingWorker<>() {

        private Throwable throwable;
        private DataContainer dataContainer;

        @Override
        protected Void doInBackground() {
          try {
            dataContainer = panelLoader.load();
          } catch (Exception e) {
            throwable = e;
          }
          return null;
        }

        @Override
        protected void done() {
          // done() runs on the event thread, so the error handling and the long-line check touch
          // Swing from there. setAtWork(false) runs after both success and failure.
          if (throwable != null) {
            handleLoadFromFailed(throwable, panelLoader.getDocumentName());
          } else {
            if (dataContainer != null) {
              handleDataLoad(dataContainer);
            }
          }
          setAtWork(false);
        }
      };
      sw.execute();
    } else {
      // The foreground path loads straight into the panel; it skips the long-line question and the
      // progress dialog of the background path.
      try {
        panelLoader.userInteraction(ComponentUtils.getTopParentFrame(this));
        loadFromDataContainer(panelLoader.load());
      } catch (Exception e) {
        handleLoadFromFailed(e, panelLoader.getDocumentName());
      }
    }
  }

  /**
   * Checks load for long lines, ask for option and load with progress dialog or only load with progress dialog
   * @param dataContainer the data load result
   */
  private void handleDataLoad(DataContainer dataContainer) {
    int maxLineLength = getMaxLineLength(dataContainer);
    // A single line longer than 450000 characters triggers a question first. Only answer 0 loads
    // the data; any other answer drops it.
    if (maxLineLength > 450000) {
      int returnVal = IBISMessage.getInstance().showQuestion(XmlPanel.this,
          BasePanel.getLangString("XmlPanelLoadLongLines"), JOptionPane.YES_NO_OPTION);

      if (returnVal == JOptionPane.YES_OPTION) {
        showFileLoadProgressDialog(dataContainer);
      }
    } else {
      showFileLoadProgressDialog(dataContainer);
    }
  }

  /**
   * Find the line with the maximal length to check against a defined limit
   * @param dataContainer result of data load
   * @return the maximal line length
   */
  private int getMaxLineLength(DataContainer dataContainer) {
    // The length is measured on the serialized XML when the container holds a document, otherwise
    // on the raw string. Example: "ab\ncdef" gives 4. A null string gives 0.
    String text;
    if (null != dataContainer.getDataAsDocument().getDocument()) {
      text = dataContainer.getDataAsDocument().getDocument().asXML();
    } else {
      text = dataContainer.getDataAsString();
    }
    int maxLineLength = 0;
    if (null != text) {
      maxLineLength = text.lines().mapToInt(String::length).max().orElse(0);
    }
    return maxLineLength;
  }

  /**
   * Start a progress dialog which loads the file in a worker thread
   * @param dataContainer the data load result
   */
  private void showFileLoadProgressDialog(DataContainer dataContainer) {
    IBISWorkerThread fileLoaderThread = new IBISWorkerThread() {
      @Override
      public void run() {
        loadFromDataContainer(dataContainer);
      }
    };

    WorkerDialog progressDialog = new WorkerDialog(ComponentUtils.getTopParentFrame(this),
        fileLoaderThread);
    progressDialog.setWorkerName(BasePanel.getLangString("XmlPanelWait"));
    progressDialog.setWorkerInfo(null);
    // The progress dialog cannot be cancelled and does not display errors itself.
    progressDialog.setCancelable(false);
    progressDialog.setDisplayError(false);
    progressDialog.show(XmlPanel.this);
  }

  /**
   * Can be overwritten from subclasses when anything happens during 'load from a loader'.
   *
   * @param e exception that happened
   * @param nameOfDocumentToBeLoaded name or uri that could not be loaded
   */
  protected void handleLoadFromFailed(Throwable e, String nameOfDocumentToBeLoaded) {
    // On failure the title shows the error prefix plus the document name. The tooltip gets the
    // short message for VelnonexException, and the active view is emptied.
    TRACER.debug("Could not load '" + nameOfDocumentToBeLoaded + "':" + e.getMessage());

    if (StringUtil.isSet(nameOfDocumentToBeLoaded)) {
      setTitle(BasePanel.getLangString("XmlPanelLoadingErrorPrefixForToolbar") + ": "
          + nameOfDocumentToBeLoaded);
    } else {
      setTitle(BasePanel.getLangString("XmlPanelLoadingErrorTextForToolbar"));
    }
    titleLabel.setToolTipText(e instanceof VelnonexException
        ? ((VelnonexException) e).getShortMessage(false)
        : e.getMessage());
    clear();
  }

  /**
   * Load Xml from data container
   *
   * @param dataContainer given data container
   */
  protected void loadFromDataContainer(DataContainer dataContainer) {
    // Containers that report not loaded are ignored completely: no title change and no open event.
    if (dataContainer.isLoaded()) {
      // The location is set before setData so that setLocationURIInActiveComponent hands the new
      // URI to the tree or schema view.
      setLocationURI(dataContainer.getLocation());
      // Installing the container's NamespaceAware before setData keeps its parsed prefixes,
      // because setData clears the cache only for a different document object.
      namespaceAware = dataContainer.getDataAsDocument();

      Object dataObject = dataContainer.getDataAsDocument().getDocument();

      if (dataObject == null) {
        dataObject = dataContainer.getDataAsString();
      }
      try {
        setData(dataObject, dataContainer.getMimeTypes());
      } catch (XsdException e) {
        if (getView().equals(XmlPanel.SCHEMA_VIEW)) {
          setView(XmlPanel.TREE_VIEW);
        }
      }
      setTitle(dataContainer.getDocumentName());
      setSyntaxEditingStyle(dataContainer.getDocumentName(), dataContainer.getMimeTypes().getActiveMimeType());
      // The open event fires last, after data, title and syntax style are all in place.
      fireAction(new ActionEvent(this, 0, OPEN_CHANGE_ACTION_COMMAND));
    }
  }

  /**
   * Return loader menu
   *
   * @return loader menu
   */
  public ISMenu getLoaderMenu() {
    // The menu is appended to the popup when first requested, so its position depends on when that
    // first call happens.
    if (loaderMenu == null) {
      loaderMenu = new ISMenu(BasePanel.getLangString("XmlPanelOpen"));
      loaderMenu.setIcon(_openIcon);
      popupMenu.add(loaderMenu);
    }
    return loaderMenu;
  }

  /**
   * Return new menu
   *
   * @return new menu
   */
  public JMenu getNewMenu() {
    if (newMenu == null) {
      newMenu = new ISMenu(BasePanel.getLangString("XmlPanelNew"));
      newMenu.setIcon(_newIcon);
      popupMenu.add(newMenu);
    }
    return newMenu;
  }

  /**
   * Add panel saver
   *
   * @param panelSaver given panel saver
   */
  protected void addSaver(XmlPanelSaver panelSaver) {
    if (panelSaver.isLicenced()) {
      getSaverMenu().addActionMenuItem(
          new AbstractAction(panelSaver.getMenuEntry(), panelSaver
              .getMenuIcon()) {

            @Override
            public void actionPerformed(ActionEvent e) {
              saveTo(panelSaver);
            }
          });
    }
  }

  /**
   * Save XML panel to depend on a given panel saver object
   *
   * @param panelSaver given panel saver
   */
  protected void saveTo(XmlPanelSaver panelSaver) {
    Object data = activeComponent.getData(dataMimeTypes.getActiveMimeType());

    // A document is saved with the active mime type. A string is saved with the text view's syntax
    // style, where any JSON style becomes application/json. Other data types are not saved.
    if (data instanceof Document) {
      panelSaver.save(this, ((Document) data), getFileName(),
          dataMimeTypes.getActiveMimeType());
    } else if (data instanceof String) {
      String mimeType = getTextComponent().getSyntaxEditingStyle();
      panelSaver.save(this, ((String) data), getFileName(),
          mimeType.contains("json") ? "application/json" : mimeType);
    }
  }

  /**
   * Return saver menu
   *
   * @return saver menu
   */
  public ISMenu getSaverMenu() {
    if (saverMenu == null) {
      saverMenu = new ISMenu(BasePanel.getLangString("XmlPanelSave"));
      saverMenu.setIcon(saveIcon);
      popupMenu.add(saverMenu);
    }
    return saverMenu;
  }

  /**
   * This holds the caret offset before the last scrollToPosition jump, or -1 when there has been
   * none.
   */
  public int positionBeforeJump = -1;

  /**
   * Scrolls to the given position.
   * @param scrollToLine scroll to this line
   * @param scrollToChar scroll to this char
   */
  public void scrollToPosition(int scrollToLine, int scrollToChar) {
    // Lines are 1-based; values of 0 or less do nothing, and only an XmlTextArea view is scrolled.
    // The caret position before the jump is kept in positionBeforeJump.
    if (scrollToLine > 0) {
      //Scroll to line parameter
      if (TRACER.isDebugEnabled()) {
        TRACER.debug("scrollToPosition - line:" + scrollToLine + " chr:" + scrollToChar);
      }

      XmlPanelChild child = getActiveComponent();

      if (child instanceof XmlTextArea) {
        positionBeforeJump = ((XmlTextArea) child).getTextArea().getCaretPosition();
        int cursorCharPos = 0;
        int scrollToCharPos = 0;
        String jsCode = getData("text/plain").toString();

        try (BufferedReader br = new BufferedReader(new StringReader(jsCode))) {
          int lineNr = 0;
          String line;
          while ((line = br.readLine()) != null) {
            ++lineNr;
            if (lineNr >= scrollToLine + 10) {
              break;
            } else if (lineNr < scrollToLine) {
              // Each line counts its length plus 1 for a one-character line break.
              cursorCharPos += line.length() + 1;
            }
            scrollToCharPos += line.length() + 1;
          }
        } catch (IOException ex) {
          TRACER.error(ex);
        }
        try {
          Rectangle rect = ((XmlTextArea) child).getTextArea().modelToView(scrollToCharPos);
          // Add a buffer to see something above as well
          if (rect.y < ((XmlTextArea) child).getTextArea().getVisibleRect().y && rect.y > 200) {
            // When jumping upward, 200 pixels are kept above the target so that some context is
            // visible.
            rect.y -= 200;
          }
          ((XmlTextArea) child).getTextArea().scrollRectToVisible(rect);
          ((XmlTextArea) child).getTextArea().requestFocus();
          // Go one character back to include the character at the click point
          if (scrollToChar > 0) {
            --scrollToChar;
          }
          ((XmlTextArea) child).getTextArea().setCaretPosition(cursorCharPos + scrollToChar);
        } catch (BadLocationException e) {
        }
      }
    }
  }

  /**
   * Add view
   *
   * @param key used key for this child
   * @param component given child component
   * @param icon current icon
   * @param toolTip used tooltip text
   */
  public void addView(Object key, final XmlPanelChild component, Icon icon, String toolTip) {
    // Views are kept by key in components, with their buttons in buttons under the same key; the
    // button name is key.toString().
    components.put(key, component);

    RolloverButton button = ComponentUtils
        .createButton(new AbstractAction("", icon) {

          @Override
          public void actionPerformed(ActionEvent event) {
            // Clicking the text view while the data is plain text reapplies the current syntax
            // style before switching.
            if (key.toString().equalsIgnoreCase(TEXT_VIEW) && getDataMimeType()
                .equals("text/plain")) {
              String mimeType = getTextComponent().getSyntaxEditingStyle();
              getTextComponent().setSyntaxEditingStyle(mimeType);
            }
            XsltErrorDisplayCheck.getInstance().setXsltErrorDisplayFlag(true);
            setView(key);
          }
        }, key.toString());
    button.setToolTipText(toolTip);
    button.setMargin(INSETS);
    button.setBorder(EMPTY_BORDER);
    buttons.put(key, button);
    // Inserting at index 2 puts each view button right after the menu button and its separator,
    // ahead of earlier view buttons. After HTML, external and hex views are added, the order reads
    // menu, separator, hex, external, HTML, spacer, search.
    toolBar.add(button, 2);

    // Views added later inherit the panel's current editable flag and undo support.
    component.setEditable(editable);

    if (undoableEditSupport != null) {
      component.setUndoSupport(undoableEditSupport);
    }

    // add key listener for ctrl+c, etc.
    Component c = component.getComponent();

    if (c != null) {
      c.addKeyListener(new KeyAdapter() {

        @Override
        public void keyPressed(KeyEvent event) {
          // The modifier mask must equal Ctrl alone, so Ctrl+Shift+C and similar combinations fall
          // through to the component.
          if (event.getModifiersEx() == KeyEvent.CTRL_DOWN_MASK) {
            int keyCode = event.getKeyCode();
            if (keyCode == KeyEvent.VK_X) {
              cut();
              event.consume();
            } else if (keyCode == KeyEvent.VK_C) {
              copy();
              event.consume();
            } else if (keyCode == KeyEvent.VK_V) {
              paste();
              event.consume();
            } else if (keyCode == KeyEvent.VK_F) {
              toggleSearchField();
              event.consume();
            } else if (keyCode == KeyEvent.VK_M) {
              showDropDownMenu();
              event.consume();
            }
          }
        }
      });
    }

    // The New menu gets one entry per preferred mime type, however many views share it. The label
    // comes from the language strings, and the raw mime type is used when that string is empty.
    if (!newMenuMimeTypes.contains(component.getPreferredMimeType())) {
      String display = BasePanel.getLangString(component.getPreferredMimeType());

      if (display.isEmpty()) {
        display = component.getPreferredMimeType();
      }
      newMenu.add(new AbstractAction(display, icon) {

        @Override
        public void actionPerformed(ActionEvent e) {
          // Unsaved content triggers a question: answer 0 saves first, answer 2 cancels, and any
          // other answer discards.
          if (hasData()) {
            int rv = IBISMessage.getInstance().showQuestion(
                XmlPanel.this,
                BasePanel.getLangString("XmlPanelShouldSave"),
                JOptionPane.YES_NO_CANCEL_OPTION);

            if (rv == JOptionPane.YES_OPTION) {
              save();
            } else if (rv == JOptionPane.CANCEL_OPTION) {
              return;
            }
          }

          // The title is cleared only when it still ends with the current document's name, so a
          // title set elsewhere survives.
          if ((getLocationURI() != null) && getTitle().endsWith(
              getDocumentName())) {
            setTitle("");
          }
          setLocationURI(null);

          XmlPanelChild xmlPanelChildComponent = getComponent(key);
          if (xmlPanelChildComponent != null) {
            Object initObject = xmlPanelChildComponent.getInitData(component
                .getPreferredMimeType());
            // Unlike setView, the switch does not carry data over; the view's own init data is
            // loaded and the cached size is reset.
            internalSetComponent(key);
            setData(initObject, new MimeTypes(component.getPreferredMimeType()));
            setTextAreaMimeType(key.toString());
          }
          size = -1;
        }
      });
      newMenuMimeTypes.add(component.getPreferredMimeType());
    }
  }

  /**
   * Set appropriate mime types for text area component according to the type of file selected
   */
  public void setTextAreaMimeType(String component) {
    // View keys map to HTML, XML, XSD or WSDL styles. Any other key, including the text and hex
    // views, gets text/plain.
    XmlTextArea textArea = (XmlTextArea) getTextComponent();
    String mimeType = "text/plain";

    if (component.equalsIgnoreCase(HTML_VIEW)) {
      mimeType = "text/html";
    } else if (component.equalsIgnoreCase(TREE_VIEW)) {
      mimeType = "text/xml";
    } else if (component.equalsIgnoreCase(SCHEMA_VIEW)) {
      mimeType = "application/x-xsd+xml";
    } else if (component.equalsIgnoreCase(WSDL_VIEW)) {
      mimeType = "application/wsdl+xml";
    }
    textArea.setSyntaxEditingStyle(mimeType);
  }

  /**
   * Update ui of popup menu and toolbar if already created
   *
   * @see javax.swing.JComponent#updateUI()
   */
  @Override
  public void updateUI() {
    super.updateUI();

    // JPanel's constructor calls updateUI before this class's fields are assigned, so popupMenu
    // and toolBar can still be null here.
    if (popupMenu != null) {
      SwingUtilities.updateComponentTreeUI(popupMenu);
    }

    if (toolBar != null) {
      SwingUtilities.updateComponentTreeUI(toolBar);
    }
  }

  /**
   * Cut in currently active component
   */
  public void cut() {
    // Cut and paste beep instead of acting when the panel is read-only; copy always works.
    if (isEditable()) {
      getActiveComponent().cut();
    } else {
      Toolkit.getDefaultToolkit().beep();
    }
  }

  /**
   * Copy in currently active component
   */
  public void copy() {
    getActiveComponent().copy();
  }

  /**
   * Paste in currently active component
   */
  public void paste() {
    if (isEditable()) {
      getActiveComponent().paste();
    } else {
      Toolkit.getDefaultToolkit().beep();
    }
  }

  /**
   * Remove a view from this panel
   *
   * @param key view to remove
   */
  public void removeView(Object key) {
    XmlPanelChild componentToRemove = components.get(key);

    if (componentToRemove == null) {
      return;
    }

    // The mime type stays registered for the New menu while another view still shares it.
    boolean otherHasMimeToo = false;
    for (XmlPanelChild child : components.values()) {
      if (child != componentToRemove
          && componentToRemove.getPreferredMimeType().equals(child.getPreferredMimeType())) {
        otherHasMimeToo = true;
        break;
      }
    }

    if (!otherHasMimeToo) {
      newMenuMimeTypes.remove(components.get(key).getPreferredMimeType());
    }
    components.remove(key);
    JButton button = buttons.get(key);

    if (button != null) {
      toolBar.remove(button);
    }
    buttons.remove(key);
  }

  /**
   * Set view child
   *
   * @param key given key
   * @param child given child
   */
  public void setViewChild(Object key, XmlPanelChild child) {
    // Unknown keys are ignored. The existing button keeps working because it refers to the key,
    // not to the child.
    if (components.containsKey(key)) {
      components.put(key, child);
      setView(key);
    }
  }

  /**
   * Change view
   *
   * @param key
   */
  public void setView(Object key) {
    // The data is taken from the currently active child in the current mime type before the
    // switch. If that child returns null, the view change is abandoned and no event fires.
    if (activeComponent != null) {
      dataContent = activeComponent
          .getData(dataMimeTypes.getActiveMimeType());

      if (dataContent == null) {
        return;
      }

      activeKey = key;
      activeComponent = components.get(activeKey);

      if ((activeComponent instanceof HexEditor) && (getLocationURI() != null)) {
        ((HexEditor) activeComponent).setLocationURI(getLocationURI());
      }

      if ((activeComponent instanceof XmlExternalEditorPanel)
          && (getLocationURI() != null)) {
        getExternalEditorComponent().setLocationURI(getLocationURI());
      }

      try {
        // setData may move away from the requested view again: if the new child cannot show the
        // active mime type, the preferred view for that mime type becomes active instead.
        setData(dataContent, dataMimeTypes);
      } catch (XsdException e) {
        // XsdException is unchecked here, because setData declares nothing. A schema that cannot
        // be shown sends the panel back to the tree view with the error message.
        if (getView().equals(XmlPanel.SCHEMA_VIEW)) {
          setView(XmlPanel.TREE_VIEW);
          IBISMessage.getInstance().showError(this, e.getLocalizedMessage());
        }
      }

      refreshButtons();
      activate();
    } else {
      internalSetComponent(key);
    }

    // The view-change event fires only when the requested key actually became active, not when
    // setData moved on to another view.
    if (key == activeKey) {
      fireAction(new ActionEvent(this, 0,
          VIEW_CHANGE_ACTION_COMMAND));
    }

    activeComponent.getComponent().requestFocus();

    // A view that cannot show plain text counts as XML-capable. Only then do the separator above
    // the diff menu, the diff menu and the XPath search item stay available.
    boolean canDisplayXml = !activeComponent.isViewable(MimeTypes.textMimeType);

    if (canDisplayXml) {
      Component separator = getPreviousSeparatorComponent(diffMenu);
      if (separator != null) {
        separator.setVisible(true);
      }
    } else {
      Component comp = getPreviousVisiblePopupComponent(diffMenu);
      if (comp instanceof JSeparator) {
        comp.setVisible(false);
      }
    }

    setXPathSearchItemEnable(canDisplayXml);
    setXmlDiffItemEnable(canDisplayXml);
  }

  /**
   * Get previous separator component, if it exists
   *
   * @param menuItem given menu item
   * @return component
   */
  private Component getPreviousSeparatorComponent(JMenuItem menuItem) {
    // The popup is walked backwards from the item to the nearest separator, or null when there is
    // none.
    for (int idx = popupMenu.getComponentIndex(menuItem); idx > 0; idx--) {
      Component comp = popupMenu.getComponent(idx - 1);

      if (comp instanceof JSeparator) {
        return comp;
      }
    }
    return null;
  }

  /**
   * Get visible previous component
   *
   * @param menuItem given menu item
   * @return visible component
   */
  private Component getPreviousVisiblePopupComponent(JMenuItem menuItem) {
    for (int idx = popupMenu.getComponentIndex(menuItem); idx > 0; idx--) {
      Component comp = popupMenu.getComponent(idx - 1);

      if (comp.isVisible()) {
        return comp;
      }

    }
    return null;
  }

  /**
   * Key listener for the text view; it is registered at most once per text area.
   */
  private final transient KeyAdapter textAreaKeyListener = new KeyAdapter() {

    @Override
    public void keyPressed(KeyEvent e) {
      // In the text view, F3 jumps between a call and its definition; any other key
      // schedules a syntax check.
      int keyCode = e.getKeyCode();
      if (keyCode == KeyEvent.VK_F3) {
        methodPanel.jumpToImplementationOrJumpBack();
      } else {
        ideHandler.setSyntaxCheckNeeded(XmlPanel.this);
      }
    }
  };

  /**
   * Activating a view shows its component in the scroll pane, swaps the view-specific toolbar
   * items, and shows replace only when search is open and the panel is editable.
   */
  protected void activate() {
    replaceButton.setVisible(activeComponent instanceof ReplaceableContent
        && searchField.isShowing() && isEditable());

    activeComponent.getComponent().setVisible(true);
    // The previous view's row and column headers are removed before the new view installs its own.
    scrollPane.setRowHeaderView(null);
    scrollPane.setColumnHeaderView(null);
    scrollPane.setViewportView(activeComponent.getComponent());
    activeComponent.setHeader(scrollPane);

    // The previous view's extra toolbar components and their spacer are removed before the new
    // view's components are added.
    if (additionalToolbarComponents != null) {
      for (JComponent component : additionalToolbarComponents) {
        toolBar.remove(component);
      }
      if (menuAdditionalButtonsLine != null) {
        toolBar.remove(menuAdditionalButtonsLine);
      }
      additionalToolbarComponents = null;
    }

    additionalToolbarComponents = activeComponent.getToolBarComponents();

    if ((additionalToolbarComponents != null)
        && (additionalToolbarComponents.length > 0)) {
      menuAdditionalButtonsLine = new JSeparator(SwingConstants.VERTICAL);
      // This separator only adds space; painting is suppressed.
      menuAdditionalButtonsLine.setUI(new BasicSeparatorUI() {
        @Override
        public void paint(Graphics g, JComponent c) {
          // paint nothing!
        }
      });
      toolBar.add(menuAdditionalButtonsLine);

      for (JComponent component : additionalToolbarComponents) {
        if (component instanceof AbstractButton) {
          ((AbstractButton) component).setMargin(INSETS);
        }

        component.setBorder(EMPTY_BORDER);
        toolBar.add(component);
      }
      toolBar.invalidate();
      toolBar.revalidate();
      toolBar.repaint();
    }

    if (activeComponent instanceof XmlTextArea) {
      ((XmlTextArea) activeComponent).getTextArea()
          .removeKeyListener(textAreaKeyListener);
      ((XmlTextArea) activeComponent).getTextArea()
          .addKeyListener(textAreaKeyListener);
    }
  }

  /**
   * Get preferred size
   *
   * @return preferred size @see java.awt.Component#getPreferredSize()
   */
  @Override
  public Dimension getPreferredSize() {
    // Without an explicit preferred size, the width is the viewport's width and the height is the
    // viewport plus the toolbar.
    if (isPreferredSizeSet()) {
      return super.getPreferredSize();
    }

    Dimension preferredSize = new Dimension(0, 0);
    Dimension scrollPaneSize = scrollPane.getViewport().getPreferredSize();

    if (scrollPaneSize != null) {
      preferredSize.height = scrollPaneSize.height;
      preferredSize.width = scrollPaneSize.width;
    }

    if (toolBar.getPreferredSize() != null) {
      preferredSize.height += toolBar.getPreferredSize().height;
    }
    return preferredSize;
  }

  /**
   * Get active view
   *
   * @return key from active view
   */
  public Object getView() {
    return activeKey;
  }

  /**
   * Get component for given key
   *
   * @param key given key
   * @return component for given key
   */
  public XmlPanelChild getComponent(Object key) {
    return components.get(key);
  }

  /**
   * Get active component
   *
   * @return active component
   */
  public XmlPanelChild getActiveComponent() {
    return activeComponent;
  }

  /**
   * Get button for given key
   *
   * @param key given key
   * @return component button for given key
   */
  public JButton getComponentButton(Object key) {
    return buttons.get(key);
  }

  /**
   * Set editable flag
   *
   * @param flag <code>true</code> for editable, otherwise <code>false</code>
   */
  public void setEditable(boolean flag) {
    // The check box, every view and the New menu's visibility all follow the editable flag.
    editableCheckBox.setSelected(flag);
    editable = flag;
    for (XmlPanelChild xmlPanelChild : components.values()) {
      xmlPanelChild.setEditable(flag);
    }
    setNeuItemEnable(flag);
  }

  /**
   * While loading, the wait label replaces the centre panel and the toolbar is hidden.
   */
  protected void setAtWork(boolean work) {
    this.isAtWork = work;
    activeComponent.getComponent().setVisible(!work);
    toolBar.setVisible(!work);
    panel.setVisible(!work);
    showWait.setVisible(work);

    if (!work) {
      remove(showWait);
      add(panel, BorderLayout.CENTER);
    } else {
      remove(panel);
      add(showWait, BorderLayout.CENTER);
    }
    activeComponent.getComponent().invalidate();
    revalidate();
  }

  public boolean isAtWork() {
    return this.isAtWork;
  }

  /**
   * Check for editable flag
   *
   * @return <code>true</code> for editable, otherwise <code>false</code>
   */
  public boolean isEditable() {
    return editable;
  }

  /**
   * Save current panel
   *
   * @return <code>null</code> or given filename
   */
  public String save() {
    String fileName = getFileName();

    // RuleTreePanel saves only to file locations; any other location falls through to Save As.
    if (this instanceof RuleTreePanel) {
      try {
        if (UrlUtil.isFileURI(getLocationURI())) {
          fileName = new File(getLocationURI()).getPath();
        } else {
          fileName = null;
        }
      } catch (Exception exception) {
        TRACER.debug("save()", exception);
      }
    }

    if (fileName == null) {
      return saveAs();
    } else if (dataMimeTypes.getActiveMimeType().equals("text/plain")) {
      FileUtil.writeToFile(new File(fileName), getData("text/plain")
          .toString());
    } else {
      Document document = (Document) getData("text/xml");

      // Non-plain data that does not convert to a document returns null without writing or firing
      // an event.
      if (document == null) {
        return null;
      } else {
        XmlUtilUI.documentToFile(document, fileName, true);
      }
    }

    // The cached size becomes the file length on disk, and the save event follows.
    size = new File(fileName).length();
    this.fireAction(new ActionEvent(this, 0, SAVE_CHANGE_ACTION_COMMAND));
    return fileName;
  }

  /**
   * Save to new file
   *
   * @return <code>null</code> or given filename
   */
  public String saveAs() {
    String newFileName;

    if (dataMimeTypes.getActiveMimeType().equals("text/plain")) {
      newFileName = getFileChooser()
          .saveRaw(getData("text/plain").toString());
    } else {
      Document dataAsDocument = (Document) getData("text/xml");

      if (dataAsDocument != null) {
        newFileName = getFileChooser().saveXml(dataAsDocument);
      } else { 
         // A non-plain mime type without a document is saved as raw text.
         newFileName = getFileChooser().saveRaw(getData("text/plain").toString());
      }
    }

    // A null name means the chooser was cancelled, so title, location and size stay unchanged.
    if (newFileName != null) {
      IBISMessage.getInstance().showSuccess(this,
          BasePanel.getLangString("SaveFileSuccessMessage"), newFileName);
      setFileName(newFileName);
      setTitle(newFileName);
      size = new File(newFileName).length();
      this.fireAction(new ActionEvent(this, 0, SAVE_CHANGE_ACTION_COMMAND));
    }
    return newFileName;
  }

  // ---------------------------------------------------------------------------------------------------------------

  /**
   * Set mime type back to detected mime type
   */
  private void refreshMimeType() {
    String dataAsString = (String) getData("text/plain");
    setDataAndItsMime(dataAsString);
  }

  private void setDataAndItsMime(String dataAsString) {
    // Text that parses becomes a document; otherwise it stays a string. The mime types are then
    // detected from that data.
    Document document = parseAsDocumentAndLoadNamespaces(dataAsString);
    Object data = document != null ? document : dataAsString;
    MimeTypes mimeTypes = MimeTypes.detect(data);

    setData(data, mimeTypes);
    refreshButtonsInternal();
  }

  private Document parseAsDocumentAndLoadNamespaces(String data) {
    try {
      namespaceAware.parseText(data);
    } catch (Exception e) {
      // ignore
    }
    return namespaceAware.getDocument();
  }

  /**
   * Open xml file
   */
  public void open() {
    loadFrom(xmlPanelFileLoader);
  }

  public void open(String fileNameOrURI) {
    if (isUriWithScheme(fileNameOrURI)) {
      openURI(fileNameOrURI);
    } else {
      xmlPanelFileLoader.setFilePath(fileNameOrURI);
      loadFrom(xmlPanelFileLoader);
    }
  }

  private static boolean isUriWithScheme(String fileNameOrURI) {
    // Only a string with a colon and no backslash can count as a URI, and it must parse with a
    // scheme. Anything else, such as "a.xml" or "C:\in\a.xml", is opened as a file path.
    if (!StringUtil.isNotSet(fileNameOrURI) && fileNameOrURI.contains(":") && !fileNameOrURI.contains("\\")) {
      try {
        URI uri = new URI(fileNameOrURI);
        return uri.getScheme() != null;
      } catch (URISyntaxException e) {
        return false;
      }
    }
    return false;
  }

  public void openURI(final URI uri) {
    try {
      loadFrom(new URLLoader(this) {

        @Override
        public void userInteraction() {
          try {
            // The URL comes from the given URI instead of asking the user; a malformed URL is
            // rethrown unchecked. Errors from loadFrom are swallowed.
            this.url = uri.toURL();
          } catch (MalformedURLException e) {
            throw new RuntimeException(e);
          }
        }
      });
    } catch (Exception e1) {
      // ignore
    }
  }

  public void openURI(String uri) {
    try {
      openURI(new URI(uri));
    } catch (URISyntaxException e) {
      // ignore
    }
  }

  /**
   * Set I/O operations in background (using swing worker)
   *
   * @param flag <code>true</code> for background, otherwise foreground
   */
  public void setIOInBackground(boolean flag) {
    _ioInBackground = flag;
  }

  /**
   * Get I/O operations in background (using swing worker)
   *
   * @return <code>true</code> for background, otherwise foreground
   */
  public boolean getIOInBackground() {
    return _ioInBackground;
  }

  /**
   * Return filename of file
   *
   * @return filename of file
   */
  public String getFileName() {
    // Only file URIs give a file name; any other location yields null.
    if (UrlUtil.isFileURI(getLocationURI())) {
      try {
        return new File(getLocationURI()).getPath();
      } catch (Exception e) {
        TRACER.debug("getFileName()", e);
        return null;
      }
    } else {
      return null;
    }
  }

  /**
   * Set filename
   *
   * @param fileName
   */
  public void setFileName(String fileName) {
    URI newLocationURI = null;
    // A null or empty name clears the location; otherwise the path is made absolute first.
    if (StringUtil.isSet(fileName)) {
      newLocationURI = new File(fileName).getAbsoluteFile().toURI();
    }
    setLocationURI(newLocationURI);
  }

  public URI getLocationURI() {
    return locationURI;
  }

  /**
   * Set location URI
   *
   * @param locationURI locationURI or <code>null</code>
   */
  public void setLocationURI(URI locationURI) {
    this.locationURI = locationURI;
  }

  /**
   * Get document name
   *
   * @return document name, if document is new without a name, <code>""</code> (empty string) is returned
   */
  public String getDocumentName() {
    // A new document without a location has the name "". Non-file locations use the full URI text.
    if (getLocationURI() == null) {
      return "";
    }
    String fileName = getFileName();
    return fileName != null ? fileName : getLocationURI().toString();
  }

  /**
   * Return dropdown menu button, may be <code>null</code>
   *
   * @return dropdown menu button
   */
  public JButton getDropDownMenuButton() {
    return menuButton;
  }

  /**
   * Set enable state of menu button.
   *
   * @param flag enable state
   */
  public void setMenuEnable(boolean flag) {
    menuButton.setVisible(flag);
    menuButtonLine.setVisible(flag);
  }

  /**
   * Izs menu enabled?
   *
   * @return <code>true</code> if dropdown menu enabled, otherwise <code>false</code>
   */
  public boolean isMenuEnable() {
    return menuButton.isVisible();
  }

  /**
   * Set saveas item enabled
   *
   * @param flag
   */
  public void setSaveAsItemEnable(boolean flag) {
    saveAsMenuItem.setVisible(flag);
  }

  /**
   * Check for saveas item enabled
   *
   * @return
   */
  public boolean isSaveAsItemEnable() {
    return saveAsMenuItem.isVisible();
  }

  /**
   * Set save item (in file menu) visible or invisible
   *
   * @param flag
   */
  public void setSaveItemEnable(boolean flag) {
    saveMenuItem.setVisible(flag);
  }

  /**
   * Check for save item (in file menu) visible or invisible
   *
   * @return
   */
  public boolean isSaveItemEnable() {
    return saveMenuItem.isVisible();
  }

  /**
   * Set generate schema template enabled.
   *
   * @param flag enable state
   */
  public void setGenerateSchemaTemplateItemEnable(boolean flag) {
    generateXsdTemplate.setEnabled(flag);
    generateXsdTemplate.setVisible(flag);
  }

  /**
   * Is generate schema template item enabled?
   *
   * @return <code>true</code> if schema template item is enabled, otherwise <code>false</code>
   */
  public boolean isGenerateSchemaTemplateItemEnable() {
    return generateXsdTemplate.isEnabled();
  }

  public void setOpenItemEnable(boolean flag) {
    getLoaderMenu().setVisible(flag);
  }

  public boolean isOpenItemEnable() {
    return getLoaderMenu().isVisible();
  }

  public void setNeuItemEnable(boolean flag) {
    newMenu.setVisible(flag);
  }

  public boolean isNeuItemEnable() {
    return newMenu.isVisible();
  }

  public void setEditableItemEnable(boolean flag) {
    editableCheckBox.setVisible(flag);
  }

  public boolean isEditableItemEnable() {
    return editableCheckBox.isVisible();
  }

  public void setXmlDiffItemEnable(boolean flag) {
    diffMenu.setVisible(flag);
  }

  public void setXPathSearchItemEnable(boolean enable) {
    // Disabling also unchecks the item, so search() falls back to text search.
    if (!enable) {
      xPathSearchCheckBox.setSelected(enable);
    }
    xPathSearchCheckBox.setVisible(enable);
  }

  public void setXPathSearchItemSelected(boolean flag) {
    xPathSearchCheckBox.setSelected(flag);
  }

  public void setRefreshViewItemEnable(boolean flag) {
    refreshViewItem.setVisible(flag);
  }

  public boolean isXPathSearchItemEnable() {
    return xPathSearchCheckBox.isVisible();
  }

  /**
   * Has Xml Panel content
   *
   * @return <code>true</code> if XML panel has content, otherwise <code>false</code>
   */
  public boolean hasData() {
    // text/xml needs a document with content, and an XSD needs roots or content. Every other mime
    // type falls back to a non-empty getText().
    if (dataMimeTypes.getActiveMimeType().equals("text/xml")) {
      Document document = (Document) getData("text/xml");
      return document != null && document.hasContent();
    } else if (dataMimeTypes.getActiveMimeType().equals("application/x-xsd+xml")) {
      Object data = getData("application/x-xsd+xml");
      if (data instanceof XsdDocument) {
        return ((XsdDocument) data).getAllRoots() != null;
      } else if (data instanceof Document) {
        return ((Document) data).hasContent();
      }
    }
    String text = getText();
    return text != null && !text.isEmpty();
  }

  /**
   * Add popup action
   *
   * @param action given action for popup
   * @return popup menu item
   */
  public IBISJMenuItem addPopup(Action action) {
    // A single separator goes in before the first item added through these methods. The overload
    // that takes an index adds none.
    if (!actionAdded) {
      popupMenu.addSeparator();
      actionAdded = true;
    }
    return popupMenu.addActionMenuItem(action);
  }

  /**
   * Add popup action
   *
   * @param action given action for popup
   * @param index adding of action at index
   * @return jmenu item
   */
  public JMenuItem addPopup(Action action, int index) {
    JMenuItem actionMenuItem = new IBISJMenuItem(action);
    popupMenu.add(actionMenuItem, index);
    return actionMenuItem;
  }

  /**
   * Add popup item
   *
   * @param menuItem given popup
   */
  public JMenuItem addPopup(JMenuItem menuItem) {
    // add Separator
    if (!actionAdded) {
      popupMenu.addSeparator();
      actionAdded = true;
    }
    return popupMenu.add(menuItem);
  }

  /**
   * Add popup item at index
   *
   * @param menuItem given popup item
   * @param index index for adding
   */
  public void addPopup(JMenuItem menuItem, int index) {
    // add Separator
    if (!actionAdded) {
      popupMenu.addSeparator();
      actionAdded = true;
    }
    popupMenu.add(menuItem, index);
  }

  /**
   * Remove popup menu
   *
   * @param item popup menu
   */
  public void removePopup(JMenuItem item) {
    // Any separator directly above the item is removed, and the next addPopup inserts a fresh one.
    int idx = popupMenu.getComponentIndex(item);

    // remove Separator
    if ((idx > 0) && (popupMenu.getComponent(idx - 1) instanceof JSeparator)) {
      popupMenu.remove(popupMenu.getComponent(idx - 1));
      actionAdded = false;
    }
    // remove Action
    popupMenu.remove(item);
  }

  /**
   * Returns the Index of the popup menu
   *
   * @param item popup menu
   * @return index of popup menu
   */
  public int getIndexOfPopup(JMenuItem item) {
    return popupMenu.getComponentIndex(item);
  }

  /**
   * Provides namespace aware
   *
   * @return namespace aware
   */
  public NamespaceAware getNamespaceAware() {
    // Namespaces are parsed lazily from the current document when nothing is cached.
    if (namespaceAware.getDocument() == null) {
      Document currentDocument = getDocument();

      if (currentDocument != null) {
        namespaceAware.parse(currentDocument);
      }
    }
    return namespaceAware;
  }

  /**
   * Get current tree component
   *
   * @return tree component, may be <code>null</code> if it no tree is available
   */
  public XmlTree getTreeComponent() {
    return (XmlTree) getComponent(TREE_VIEW);
  }

  /**
   * Get current schema component
   *
   * @return schema component, may be <code>null</code> if it no schema is available
   */
  public XsdEditor getSchemaComponent() {
    return (XsdEditor) getComponent(SCHEMA_VIEW);
  }

  /**
   * Get current WSDL component
   *
   * @return WSDL component, may be <code>null</code> if it no WSDL is available
   */
  public WSDLTree getWSDLComponent() {
    return (WSDLTree) getComponent(WSDL_VIEW);
  }

  /**
   * Get current text component (can be also an html component).
   *
   * @return text component, may be <code>null</code> if it no text component is available
   */
  public XmlPanelTextChild getTextComponent() {
    return (XmlPanelTextChild) getComponent(TEXT_VIEW);
  }

  /**
   * Get current external component
   *
   * @return external component, may be <code>null</code> if it no external component is available
   */
  public XmlExternalEditorPanel getExternalEditorComponent() {
    return (XmlExternalEditorPanel) getComponent(EXTERNAL_VIEW);
  }

  /**
   * Returns search field component
   *
   * @return search field component
   */
  public JTextField getSearchFieldComponent() {
    return searchField;
  }

  /**
   * Add listener only for some actions
   *
   * @param listener given action listener
   */
  public void addActionListener(ActionListener listener) {
    actionListeners.add(ActionListener.class, listener);
  }

  /**
   * Remove listener for some actions
   *
   * @param listener given action listener
   */
  public void removeActionChangeListener(ActionListener listener) {
    actionListeners.remove(ActionListener.class, listener);
  }

  /**
   * Add focus listener to components
   *
   * @param listener focus listener to add
   */
  @Override
  public void addFocusListener(FocusListener listener) {
    // Focus listeners go to child views that are Components themselves, not to the panel.
    // components is null after destruct.
    if (components != null) {
      for (XmlPanelChild child : components.values()) {
        if (child instanceof Component) {
          ((Component) child).addFocusListener(listener);
        }
      }
    }
  }

  /**
   * Remove focus listener from components
   *
   * @param listener focus listener to remove
   */
  @Override
  public void removeFocusListener(FocusListener listener) {
    if (components != null) {
      for (XmlPanelChild child : components.values()) {
        if (child instanceof Component) {
          ((Component) child).removeFocusListener(listener);
        }
      }
    }
  }

  /**
   * Add a mouse listener
   *
   * @param listener mouse listener
   */
  @Override
  public void addMouseListener(MouseListener listener) {
    for (XmlPanelChild child : components.values()) {
      if (child instanceof Component) {
        ((Component) child).addMouseListener(listener);
      }
    }
  }

  /**
   * Remove a mouse listener
   *
   * @param listener mouse listener
   */
  @Override
  public void removeMouseListener(MouseListener listener) {
    for (XmlPanelChild child : components.values()) {
      if (child instanceof Component) {
        ((Component) child).removeMouseListener(listener);
      }
    }
  }

  /**
   * Generate schema template from uses XML content
   */
  private void generateSchemaTemplate() {
    if (IBISMessage
        .getInstance().showQuestion(
            this,
            BasePanel.getLangString("XmlPanelGenerateSchemaQuestion")) == JOptionPane.YES_OPTION) {
      // The preferred mime type is XSD only while the document is read; afterwards it is set to
      // text/xml whatever it was before.
      dataMimeTypes.setPreferredMimeType("application/x-xsd+xml");
      Document document = getDocument();
      dataMimeTypes.setPreferredMimeType("text/xml");

      if ((document != null) && (document.getRootElement() != null)) {
        NamespaceAware nsa = new NamespaceAware();
        nsa.parse(document);

        try {
          IBISConfigurationSuite.longRunner(true, true);

          Inst2XsdOptions options = new Inst2XsdOptions();
          // Enumerations are written into the schema only for up to 10 distinct values.
          options
              .setDesign(Inst2XsdOptions.DESIGN_VENETIAN_BLIND);
          // save enumeration in schema if not more than 10
          options.setUseEnumerations(10);

          List<Document> results = XsdGenerator
              .generateXsdDocuments(
                  XmlUtil
                      .documentToInputStream(document),
                  nsa
                      .getNamespacesByPrefix(),
                  options);
          IBISConfigurationSuite.longRunner(false, true);

          if (!results.isEmpty()) {
            // More than one generated schema is reported as an error and nothing is replaced.
            if (results.size() > 1) {
              IBISMessage
                  .getInstance().showError(
                      this,
                      new VelnonexException(
                          "XMLEditor.multipleSchemas"));
            } else {
              // save the current xml before replacing it with the generated schema
              save();

              // set our new schema on the tree
              setDocument(results.get(0));
              // The XML is saved first, possibly through Save As. Clearing the file name
              // afterwards keeps a later save from overwriting that XML with the schema.
              setFileName(null);
            }
          }
        } catch (VelnonexException e) {
          IBISMessage.getInstance().showError(this, e);
        }
      }
    }
  }

  /**
   * @see javax.swing.JComponent#setEnabled(boolean)
   */
  @Override
  public void setEnabled(boolean enabled) {
    // Repeated calls with the same state return early so the saved states are not overwritten with
    // the already disabled ones.
    if (super.isEnabled() == enabled) {
      return;
    }

    if (enabled) {
      if (enabledStateBak != null) {
        setEditable(enabledStateBak.get(0));
        setEditableItemEnable(enabledStateBak.get(1));
        setNeuItemEnable(enabledStateBak.get(2));
        setOpenItemEnable(enabledStateBak.get(3));
      }
    } else {
      // Bit 0 stores the editable flag, bit 1 the visibility of the Editable item, bit 2 the New
      // menu and bit 3 the Open menu. They are restored in the same order when the panel is
      // enabled.
      enabledStateBak = new BitSet(4);
      enabledStateBak.set(0, isEditable());
      enabledStateBak.set(1, isEditableItemEnable());
      enabledStateBak.set(2, isNeuItemEnable());
      enabledStateBak.set(3, isOpenItemEnable());

      setEditable(false);
      setEditableItemEnable(false);
      setNeuItemEnable(false);
      setOpenItemEnable(false);
    }

    super.setEnabled(enabled);
  }

  /**
   * @see com.velnonex.ibis.configuration.utils.Destructible#destruct()
   */
  @Override
  public void destruct() {
    Destructor.destruct(getTreeComponent());
    Destructor.destruct(undoableEditSupport);
    undoableEditSupport = null;
    Destructor.destruct(panel);
    panel = null;
    Destructor.destruct(fieldsPanel);
    fieldsPanel = null;
    components.clear();
    components = null;
    buttons.clear();
    buttons = null;
    preferredViews.clear();
    preferredViews = null;
    newMenuMimeTypes.clear();
    newMenuMimeTypes = null;
    namespaceAware.clear();
    namespaceAware = null;
    // The static chooser is shared, so this clears it for every panel. After destruct the panel
    // cannot be used again.
    fileChooser = null;
    activeComponent = null;
    activeKey = null;

    panel = null;
    scrollPane = null;
    toolBar = null;
    titleLabel = null;
    searchField = null;
    xPathContextField = null;
    showWait = null;
    searchFromInfo = null;

    _foreground = null;
    backgroundColor = null;
    secondBackground = null;

    searchButton = null;
    menuButton = null;
    xPathFromButton = null;
    previousButton = null;
    nextButton = null;
    replaceButton = null;
    menuButtonLine = null;
    menuAdditionalButtonsLine = null;

    // Icons, ... //
    searchIcon = null;
    _newIcon = null;
    _openIcon = null;
    saveIcon = null;
    menuIcon = null;
    previousIcon = null;
    nextIcon = null;

    xPathOpenIcon = null;
    xPathCloseIcon = null;

    replaceIcon = null;
    // END - Icons //

    popupMenu = null;
    loaderMenu = null;
    saverMenu = null;
    diffMenu = null;
    xPathSearchCheckBox = null;
    editableCheckBox = null;
    saveMenuItem = null;
    saveAsMenuItem = null;
    refreshViewItem = null;
    generateXsdTemplate = null;
    newMenu = null;

    locationURI = null;

    dataMimeTypes = null;
    actionListeners = null;
    additionalToolbarComponents = null;
    xmlPanelFileLoader = null;

    enabledStateBak = null;
  }

  /**
   * Only the field is replaced; buttons and view data are not refreshed.
   */
  public void setDataMimeType(MimeTypes mimetype) {
    dataMimeTypes = mimetype;
  }

}
