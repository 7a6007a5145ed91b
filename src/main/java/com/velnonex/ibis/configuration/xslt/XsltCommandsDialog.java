/*
 * A dialog for choosing an XSLT instruction and filling in its attributes. A tree on the left
 * lists the commands for the active XSLT version (1.0, 2.0 or 3.0). Picking a command loads its
 * definition from XsltCommands into a two-column name/value table and shows its HTML help. Radio
 * buttons choose where the result goes: before, after, or in place of the current node. setCommand
 * must run first: it sets the version, selects the command in the tree and prefills the table from
 * an existing element. After OK, the caller reads getCommand, isBefore and isAfter. The fields
 * command, version and description are shared with the inner cell editor and renderer, which look
 * up allowed values through them.
 */
package com.velnonex.ibis.configuration.xslt;

import com.velnonex.ibis.configuration.ui.BrowsableTextComponent;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJButton;
import com.velnonex.ibis.configuration.ui.components.IBISJComboBox;
import com.velnonex.ibis.configuration.ui.components.IBISJFrame;
import com.velnonex.ibis.configuration.ui.components.IBISJRadioButton;
import com.velnonex.ibis.configuration.ui.components.IBISJTextArea;
import com.velnonex.ibis.configuration.ui.components.RolloverButton;
import com.velnonex.ibis.configuration.ui.filechooser.IBISFileChooser;
import com.velnonex.ibis.configuration.ui.panels.TopBarWarningPanel;
import com.velnonex.ibis.configuration.ui.quickfind.TreeQuickFindAction;
import com.velnonex.ibis.configuration.ui.table.BaseTableModel;
import com.velnonex.ibis.configuration.ui.table.ISTable;
import com.velnonex.ibis.configuration.ui.table.ObjectArrayTableModel;
import com.velnonex.ibis.configuration.ui.util.ComponentUtils;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.TitlePanelWithGrayToWhiteGradient;
import com.velnonex.ibis.configuration.utils.XmlUtilUI;
import com.velnonex.ibis.configuration.utils.istreetable.ISXslTreeTable;
import com.velnonex.ibis.configuration.utils.xmltree.XmlFileChooser;
import com.velnonex.ibis.configuration.utils.xmltree.XmlTree;
import com.velnonex.ibis.configuration.utils.xpath.XPathAssistantDialog;
import com.velnonex.ibis.utils.StringUtil;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.AbstractCellEditor;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.ToolTipManager;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.text.JTextComponent;
import javax.swing.tree.TreePath;

import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.Element;

public class XsltCommandsDialog extends IBISJFrame {

   /**
    * Component name given to every editor component the attribute cell editor creates, and to the
    * text area the renderer builds for select cells.
    */
   public static final String ATTRIBUTE_CELL_EDITOR = "AttributeCellEditor";
   /**
    * Upper bounds for the window size; the constructor takes 90% of the screen and clamps it to
    * these values.
    */
   public static final int PREFERRED_WIDTH = 730;

   public static final int PREFERRED_HEIGHT = 660;

   /**
    * Initial pixel position of the divider between the command tree and the right-hand side.
    */
   public static final int DEVIDER_LOCATION = 240;

   private final JSplitPane splitPane;
   private final XmlTree commandTree;
   private final JEditorPane help;
   private final JEditorPane attributeHelp;
   private final JTable table;

   /**
    * Definition element for the current command, as returned by XsltCommands.description.
    * getCommand builds its result from it, and the overridden dispose clears it, so a cancelled
    * dialog yields null.
    */
   private Element description;
   /**
    * Element passed to setCommand. edit only overwrites it with a non-null argument, so its
    * attribute values keep prefilling the table when the user picks other commands in the tree.
    */
   private Element givenCommand;
   private final IBISJRadioButton after;
   private final IBISJRadioButton before;
   private final IBISJRadioButton exchange;

   /**
    * Set while setCommand selects a tree node from code, so the selection listener does not run
    * edit with no element before the real edit call.
    */
   private boolean doNotChange = false;

   private final IBISJButton okay;
   private final JSplitPane rightPanel;
   private final JScrollPane tableScrollPane;
   private final JSplitPane helpsSplitter;
   private final JScrollPane attributeHelpScroller;
   /**
    * Combined height of the radio row and the button row. deviderLayout subtracts it to size the
    * table area.
    */
   private final int buttonSpace;

   private final TableCellRenderer renderer;

   /**
    * Name of the command being edited, such as "value-of". The cell editor and renderer use it to
    * look up attribute values and help.
    */
   private String command;

   private final RolloverButton xslt2ViewButton;
   private final RolloverButton xslt1ViewButton;
   private final RolloverButton xslt3ViewButton;

   /**
    * "1.0", "2.0" or "3.0". Any other value, including null before setVersion runs, is treated as
    * 1.0 by isXslt2, isXslt3 and setVersion.
    */
   private String version;

   private final TreeQuickFindAction treeQuickFindActon;

   /**
    * True only after OK is pressed during the current showing; setVisible(true) resets it and
    * getCommand requires it.
    */
   private boolean isOkay;

   private final ISXslTreeTable isXslTreeTable;
   /**
    * XPath assistant reused across browse clicks. On OK its namespaces and parameters are inserted
    * into the tree table, then it is dropped.
    */
   private XPathAssistantDialog xPathAssistant;
   /**
    * Namespaces passed to the XPath assistant. They are fetched from the tree table on the first
    * browse, and each assistant run that is not cancelled replaces them.
    */
   private Map<String, String> scriptNamespaces = new HashMap<>();

   private final TopBarWarningPanel warningPanel;

   @SuppressWarnings("serial")
   public XsltCommandsDialog( JFrame owner, ISXslTreeTable isXslTreeTable ) {
      super( owner, true );
      setTitle( BasePanel.getLangString( "XsltCommandsTitle" ) );
      setIconImage( BasePanel.myIBISConfigurationSuite.getIconImage() );

      this.isXslTreeTable = isXslTreeTable;
      warningPanel = new TopBarWarningPanel();
      warningPanel.setText( BasePanel.getLangString( "XPathAssistantDialog.XSLT10Warning" ) );
      warningPanel.setVisible( false );

      splitPane = new JSplitPane( JSplitPane.HORIZONTAL_SPLIT );
      splitPane.setDividerSize( 5 );
      splitPane.setContinuousLayout( true );

      // The tree starts with the 1.0 list; setVersion replaces it later with the list for the
      // requested version.
      commandTree = new XmlTree( "", XsltCommands.getCommandListVersion1() );

      treeQuickFindActon = new TreeQuickFindAction();
      treeQuickFindActon.registerKeyBoardEvents( commandTree );

      commandTree.setShowsRootHandles( false );
      commandTree.expandAll();
      // Selecting a tree node stores its name as the current command and reloads the table via
      // edit, passing no element so the stored givenCommand is kept.
      commandTree.getSelectionModel().addTreeSelectionListener( ( TreeSelectionEvent e ) -> {
         {
            if ( doNotChange ) {
               return;
            }

            // The root nodes carry version labels rather than command names, so selecting one must
            // not load a command.
            if ( "v2.0".equals( e.getPath().getLastPathComponent().toString() )
                  || "v1.0".equals( e.getPath().getLastPathComponent().toString() ) ) {
               return;
            }

            TreePath path = e.getNewLeadSelectionPath();
            if ( path != null ) {
               command = path.getLastPathComponent().toString();
               edit( command, null );
            }
         }
      } );

      xslt1ViewButton = new RolloverButton();
      xslt1ViewButton.setFont( xslt1ViewButton.getFont().deriveFont( Font.PLAIN, (float) ( xslt1ViewButton.getFont().getSize2D() * 0.8 ) ) );
      // Each version button shows or hides the XSLT 1.0 warning, swaps the tree via setVersion,
      // then reloads the current command so the attribute rows are filtered for the new version.
      xslt1ViewButton.setAction( new AbstractAction( " XSLT-1.0 " ) {
         @Override
         public void actionPerformed( ActionEvent e ) {
            warningPanel.setVisible( true );
            setVersion( "1.0" );
            edit( command, null );
         }
      } );

      xslt1ViewButton.setBorder( new EmptyBorder( 1, 1, 1, 1 ) );
      xslt1ViewButton.setToolTipText( BasePanel.getLangString( "XsltCommandsAlphabeticalView" ) );
      xslt1ViewButton.setEnabled( true );

      xslt2ViewButton = new RolloverButton();
      xslt2ViewButton.setFont( xslt2ViewButton.getFont().deriveFont( Font.PLAIN, (float) ( xslt2ViewButton.getFont().getSize2D() * 0.8 ) ) );
      xslt2ViewButton.setAction( new AbstractAction( " XSLT 2.0 " ) {
         @Override
         public void actionPerformed( ActionEvent e ) {
            warningPanel.setVisible( false );
            setVersion( "2.0" );
            edit( command, null );
         }
      } );
      xslt2ViewButton.setBorder( new EmptyBorder( 1, 1, 1, 1 ) );
      xslt2ViewButton.setToolTipText( BasePanel.getLangString( "XsltCommandsHierarchicalView" ) );

      xslt3ViewButton = new RolloverButton();
      xslt3ViewButton.setFont( xslt3ViewButton.getFont().deriveFont( Font.PLAIN, (float) ( xslt3ViewButton.getFont().getSize2D() * 0.8 ) ) );
      xslt3ViewButton.setAction( new AbstractAction( " XSLT 3.0 " ) {
         @Override
         public void actionPerformed( ActionEvent e ) {
            warningPanel.setVisible( false );
            setVersion( "3.0" );
            edit( command, null );
         }
      } );
      xslt3ViewButton.setBorder( new EmptyBorder( 1, 1, 1, 1 ) );
      xslt3ViewButton.setToolTipText( BasePanel.getLangString( "XsltCommandsHierarchicalView" ) );

      final JToolBar toolBar = new JToolBar();
      toolBar.setAlignmentX( Component.LEFT_ALIGNMENT );
      toolBar.setBorderPainted( false );
      toolBar.setBorder( new EmptyBorder( 1, 1, 1, 1 ) );
      toolBar.setFloatable( false );
      toolBar.add( xslt1ViewButton );
      toolBar.addSeparator( new Dimension( 2, 0 ) );
      toolBar.add( xslt2ViewButton );
      toolBar.addSeparator( new Dimension( 2, 0 ) );
      toolBar.add( xslt3ViewButton );

      final JPanel leftPanel = new JPanel( new BorderLayout() );
      leftPanel.add( toolBar, BorderLayout.NORTH );
      leftPanel.add( new JScrollPane( commandTree ), BorderLayout.CENTER );

      rightPanel = new JSplitPane( JSplitPane.VERTICAL_SPLIT );
      rightPanel.setDividerSize( 5 );
      rightPanel.setContinuousLayout( true );

      help = new JEditorPane();
      help.setEditable( false );
      help.setContentType( "text/html" );
      help.setBorder( BorderFactory.createEmptyBorder( 8, 8, 0, 0 ) );

      attributeHelp = new JEditorPane();
      attributeHelp.setEditable( false );
      attributeHelp.setContentType( "text/html" );
      attributeHelp.setBorder( BorderFactory.createEmptyBorder( 8, 8, 0, 0 ) );
      attributeHelp.setOpaque( true );
      attributeHelp.setBackground( Color.white );

      okay = IBISComponentFactory.createButton( BasePanel.getLangString( "MessageDialogOk" ) )
            .withName( "Ok" );

      final JButton cancel = IBISComponentFactory.createButton( BasePanel.getLangString( "MessageDialogCancel" ) )
            .withName( "Cancel" );

      okay.addActionListener( new ActionListener() {
         @Override
         public void actionPerformed( ActionEvent e ) {
            // A cell still in edit mode would lose its typed value, so editing is committed before
            // the dialog closes.
            int row = table.getEditingRow();
            if ( row >= 0 ) {
               table.getCellEditor( row, table.getEditingColumn() ).stopCellEditing();
            }
            // Calls the superclass dispose, not the overridden one, so description survives and
            // getCommand can still build the element.
            XsltCommandsDialog.super.dispose();
            isOkay = true;
            // Any XPath assistant used during this session passes its namespaces and parameters to
            // the tree table, then the assistant and the namespace map are reset for the next use.
            if ( null != xPathAssistant ) {
               isXslTreeTable.insertXPathAssistantNamespacesAndParams( xPathAssistant );
               xPathAssistant = null;
               scriptNamespaces = new HashMap<>();
            }
         }
      } );

      // Goes through the overridden dispose, which clears description. getCommand then returns
      // null.
      cancel.addActionListener( ( ActionEvent e ) -> {
         dispose();
      } );

      table = new ISTable() {
         @Override
         public String getComponentName() {
            return "XSLTCommand";
         }
      };
      table.setBorder( null );
      // When a row is selected, help for that attribute is shown in the lower help pane. The row
      // height is reset to 18 on each selection change.
      table.getSelectionModel().addListSelectionListener( new ListSelectionListener() {
         @Override
         public void valueChanged( ListSelectionEvent e ) {
            int row = table.getSelectedRow();
            table.setRowHeight( 18 );
            if ( row >= 0 ) {
               String attribute = table.getValueAt( row, 0 ).toString();
               String helpText = XsltCommands.getAttributeHelp( command, attribute );

               // edit hides the attribute help pane and sets its divider to zero; the first row
               // selection afterwards shows it again at half height.
               if ( !attributeHelpScroller.isVisible() ) {
                  helpsSplitter.setDividerLocation( 0.5 );
                  helpsSplitter.setDividerSize( 3 );
                  attributeHelpScroller.setVisible( true );
               }

               attributeHelp.setText( "<html><head><style>pre{background-color:#f5f5f5; margin:8 2 8 2; padding:2; font-size:9px;} body{font-family:Dialog; font-size:10px;}</style></head><body><h3>"
                     + attribute + "</h3>" + helpText + "</body></html>" );
               attributeHelp.setCaretPosition( 0 );

               helpsSplitter.validate();
            }
         }
      } );
      ToolTipManager.sharedInstance().registerComponent( table );

      renderer = new XSLTCommandTableCellRenderer();

      // the model grows on demand so that rows can be filled by index
      BaseTableModel tableModel = new ObjectArrayTableModel( new String[]{ "Name", "Value" } ) {
         @Override
         public void setValueAt( Object value, int rowIndex, int colIndex ) {
            // With an empty model, writing row 3 first appends four placeholder rows, indexes 0 to
            // 3. edit then overwrites both cells of each row it fills.
            while ( getRowCount() <= rowIndex ) {
               this.appendRow( new Object[]{ "nothing", "nothing" } );
            }

            super.setValueAt( value, rowIndex, colIndex );
         }

         @Override
         public boolean isCellEditable( int rowIndex, int columnIndex ) {
            // Attribute names in column 0 are fixed; only the value column can be edited.
            return columnIndex != 0;
         }
      };

      table.setModel( tableModel );

      // Only the value column gets the custom editor and renderer; the name column keeps the table
      // defaults.
      TableCellEditor attributesCellEditor = new AttributesCellEditor();

      table.getColumnModel().getColumn( 1 ).setCellEditor( attributesCellEditor );
      table.getColumnModel().getColumn( 1 ).setCellRenderer( renderer );
      tableScrollPane = new JScrollPane( table );
      after = IBISComponentFactory.createRadioButton( BasePanel.getLangString( "XsltCommandsAfter" ) )
            .withName( "After" );
      before = IBISComponentFactory.createRadioButton( BasePanel.getLangString( "XsltCommandsBefore" ) )
            .withName( "Before" );
      exchange = IBISComponentFactory.createRadioButton( BasePanel.getLangString( "XsltCommandsExchange" ) )
            .withName( "Exchange" );

      JPanel buttonPanel = new JPanel( new FlowLayout( FlowLayout.RIGHT ) );
      buttonPanel.add( okay );
      buttonPanel.add( cancel );

      JPanel radioPanel = new JPanel();
      radioPanel.setLayout( new BoxLayout( radioPanel, BoxLayout.LINE_AXIS ) );
      radioPanel.add( before );
      radioPanel.add( exchange );
      radioPanel.add( after );

      // The group makes before, exchange and after mutually exclusive. isBefore and isAfter report
      // false for both when exchange is chosen.
      ButtonGroup bg = new ButtonGroup();
      bg.add( before );
      bg.add( exchange );
      bg.add( after );

      helpsSplitter = new JSplitPane( JSplitPane.VERTICAL_SPLIT );

      JScrollPane helpScroller = new JScrollPane( help );
      helpScroller.setBorder( null );
      helpsSplitter.setTopComponent( helpScroller );

      attributeHelpScroller = new JScrollPane( attributeHelp );
      attributeHelpScroller.setBorder( null );
      helpsSplitter.setBottomComponent( attributeHelpScroller );

      helpsSplitter.setBorder( null );
      helpsSplitter.setContinuousLayout( true );
      // The attribute help pane starts hidden, with a zero-width divider, until a table row is
      // selected.
      helpsSplitter.setDividerSize( 0 );
      attributeHelpScroller.setVisible( false );

      JPanel desc = new JPanel( new BorderLayout() );
      desc.add( helpsSplitter, BorderLayout.CENTER );

      JPanel bottom = new JPanel();
      bottom.setLayout( new BoxLayout( bottom, BoxLayout.PAGE_AXIS ) );
      tableScrollPane.setAlignmentX( Component.LEFT_ALIGNMENT );
      bottom.add( tableScrollPane );
      radioPanel.setAlignmentX( Component.LEFT_ALIGNMENT );
      bottom.add( radioPanel );
      buttonPanel.setAlignmentX( Component.LEFT_ALIGNMENT );
      bottom.add( buttonPanel );

      desc.setBorder( BorderFactory.createEmptyBorder( 5, 5, 5, 5 ) );
      bottom.setBorder( BorderFactory.createEmptyBorder( 5, 5, 5, 5 ) );

      rightPanel.setTopComponent( desc );
      rightPanel.setBottomComponent( bottom );
      rightPanel.setBorder( null );

      splitPane.setLeftComponent( leftPanel );
      splitPane.setDividerLocation( DEVIDER_LOCATION );
      splitPane.setRightComponent( rightPanel );
      splitPane.setBorder( new EmptyBorder( 5, 5, 5, 5 ) );

      TitlePanelWithGrayToWhiteGradient gradientPanel = new TitlePanelWithGrayToWhiteGradient( BasePanel.getLangString( "XsltCommandsGradientTitle" ) );
      JPanel infoPanel = new JPanel( new BorderLayout() );
      infoPanel.add( gradientPanel, BorderLayout.NORTH );
      infoPanel.add( new JSeparator(), BorderLayout.CENTER );
      infoPanel.add( warningPanel, BorderLayout.SOUTH );

      getContentPane().setLayout( new BorderLayout() );
      getContentPane().add( infoPanel, BorderLayout.NORTH );
      getContentPane().add( splitPane, BorderLayout.CENTER );
      pack();

      // Example: a 1366×768 screen gives h = 691 and w = 1229, clamped to 660 and 730. An 800×600
      // screen gives 540 and 720, both under the caps.
      Dimension screen = getToolkit().getScreenSize();

      int h = (int) ( screen.height * 0.9 );
      if ( h > PREFERRED_HEIGHT ) {
         h = PREFERRED_HEIGHT;
      }
      int w = (int) ( screen.width * 0.9 );
      if ( w > PREFERRED_WIDTH ) {
         w = PREFERRED_WIDTH;
      }
      setSize( w, h );

      // Measured after pack(), because the panels only have real heights once they have been laid
      // out.
      buttonSpace = radioPanel.getHeight() + buttonPanel.getHeight();

      addWindowListener( new WindowAdapter() {
         @Override
         public void windowOpened( WindowEvent e ) {
            // The content pane height is only final once the window opens, so the divider is
            // placed again then.
            deviderLayout();
         }
      } );

      // Ctrl+O loads an XML file and, if it parses, replaces XsltCommands.commandsRoot30 with its
      // root element. The tree shown now is not rebuilt here.
      final String OPEN_DESC = "OPEN_DESC";
      KeyStroke key = KeyStroke.getKeyStroke( "control O" );
      getRootPane().getInputMap( JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT ).put( key, OPEN_DESC );
      getRootPane().getActionMap().put( OPEN_DESC, new AbstractAction() {

         @Override
         public void actionPerformed( ActionEvent e ) {
            XmlFileChooser fileChooser = new XmlFileChooser( IBISFileChooser.getLastDirectory()
                  .getAbsolutePath(), getContentPane(), null );
            String fileName = fileChooser.openXml();
            if ( fileName != null ) {
               Document document = XmlUtilUI.getDocumentUI( fileName, XsltCommandsDialog.this );
               if ( document != null ) {
                  XsltCommands.commandsRoot30 = document.getRootElement();
               }
            }
         }
      } );

      // Escape runs the overridden dispose, just as Cancel does, so getCommand returns null
      // afterwards.
      final KeyStroke escKeyStroke = KeyStroke.getKeyStroke( KeyEvent.VK_ESCAPE, 0 );
      final Action escAction = new AbstractAction() {
         @Override
         public void actionPerformed( ActionEvent e ) {
            dispose();
         }
      };
      getRootPane().getInputMap( JComponent.WHEN_IN_FOCUSED_WINDOW ).put( escKeyStroke, "closeDialog" );
      getRootPane().getActionMap().put( "closeDialog", escAction );

   }

   private boolean isXslt2() {
      return "2.0".equals( version );
   }

   private boolean isXslt3() {
      return "3.0".equals( version );
   }

   /**
    * Loads the command list for the version into the tree and renames the root to "v3.0", "v2.0"
    * or "v1.0". It disables and bolds the active version's button and re-enables the other two.
    * All three fonts derive from xslt1ViewButton's reduced size.
    */
   private void setVersion( String version ) {
      this.version = version;
      if ( isXslt3() ) {
         commandTree.setXml( XsltCommands.getCommandListVersion3() );
         commandTree.getXml().getRootElement().setName( "v3.0" );

         xslt2ViewButton.setEnabled( true );
         xslt2ViewButton.setFont( xslt1ViewButton.getFont().deriveFont( Font.PLAIN ) );

         xslt1ViewButton.setEnabled( true );
         xslt1ViewButton.setFont( xslt1ViewButton.getFont().deriveFont( Font.PLAIN ) );

         xslt3ViewButton.setEnabled( false );
         xslt3ViewButton.setFont( xslt1ViewButton.getFont().deriveFont( Font.BOLD ) );
         warningPanel.setVisible( false );
      } else {
         if ( isXslt2() ) {
            commandTree.setXml( XsltCommands.getCommandListVersion2() );
            commandTree.getXml().getRootElement().setName( "v2.0" );

            xslt2ViewButton.setEnabled( false );
            xslt2ViewButton.setFont( xslt1ViewButton.getFont().deriveFont( Font.BOLD ) );

            xslt1ViewButton.setEnabled( true );
            xslt1ViewButton.setFont( xslt1ViewButton.getFont().deriveFont( Font.PLAIN ) );

            xslt3ViewButton.setEnabled( true );
            xslt3ViewButton.setFont( xslt1ViewButton.getFont().deriveFont( Font.PLAIN ) );
            warningPanel.setVisible( false );
         } else {
            // Fallback for "1.0" and any unknown version; it is the only branch that shows the
            // XSLT 1.0 warning.
            commandTree.setXml( XsltCommands.getCommandListVersion1() );
            commandTree.getXml().getRootElement().setName( "v1.0" );

            xslt2ViewButton.setEnabled( true );
            xslt2ViewButton.setFont( xslt1ViewButton.getFont().deriveFont( Font.PLAIN ) );

            xslt1ViewButton.setEnabled( false );
            xslt1ViewButton.setFont( xslt1ViewButton.getFont().deriveFont( Font.BOLD ) );

            xslt3ViewButton.setEnabled( true );
            xslt3ViewButton.setFont( xslt1ViewButton.getFont().deriveFont( Font.PLAIN ) );
            warningPanel.setVisible( true );
         }
      }
      // Replacing the XML collapses the tree, so it is expanded again to show every command.
      commandTree.expandAll();
   }

   /**
    * Rebuilds the attribute table and help for a command. If XsltCommands has no description for
    * the name, nothing changes and the previous rows stay.
    */
   private void edit( String command, Element givenCommand ) {
      if ( givenCommand != null ) {
         this.givenCommand = givenCommand;
      }

      // Looks up the definition by the parameter, which callers set equal to this.command before
      // calling.
      Element description = XsltCommands.description( command );

      if ( description != null ) {
         ( (BaseTableModel) table.getModel() ).deleteAllRows();

         this.description = description;
         List attributes;
         // Keeps attribute entries with no version tag plus those tagged for the active version,
         // so 3.0-only attributes are hidden in the 1.0 and 2.0 views.
         if ( isXslt3() ) {
            attributes = this.description.selectNodes( "attribute[not(@version) or @version='3.0']" );
         } else if ( isXslt2() ) {
            attributes = this.description.selectNodes( "attribute[not(@version) or @version='2.0']" );
         } else {
            attributes = this.description.selectNodes( "attribute[not(@version) or @version='1.0']" );
         }

         Iterator iterator = attributes.iterator();
         int i = 0;
         while ( iterator.hasNext() ) {
            Element attribute = (Element) iterator.next();

            String name = attribute.attributeValue( "name" );
            // Each row starts with an empty value, so attributes absent from the given element
            // show blank and are left out by getCommand.
            table.setValueAt( name, i, 0 );
            table.setValueAt( "", i, 1 );

            if ( this.givenCommand != null ) {
               Attribute realAttribute = this.givenCommand.attribute( name );

               if ( realAttribute != null ) {
                  table.setValueAt( realAttribute.getText(), i, 1 );
               } else if ( XsltUtil.isXPathAttribute( name ) ) {
                  if ( this.givenCommand.attributeValue( "match" ) != null ) {
                     table.setValueAt( this.givenCommand.attributeValue( "match" ), i, 1 );
                  } else if ( this.givenCommand.attributeValue( "test" ) != null ) {
                     table.setValueAt( this.givenCommand.attributeValue( "test" ), i, 1 );
                  } else if ( this.givenCommand.attributeValue( "select" ) != null ) {
                     table.setValueAt( this.givenCommand.attributeValue( "select" ), i, 1 );
                  } else {
                     String txt = this.givenCommand.getTextTrim();
                     if ( txt.length() > 0 ) {
                        table.setValueAt( txt, i, 1 );
                     } else {
                        table.setValueAt( "*", i, 1 );
                     }
                  }
               }
            }
            i++;
         }

         // Tests the parameter, not the field. Picking from the tree therefore uses the
         // definition's position attribute, where "before" selects Before and anything else,
         // including a missing attribute, selects After.
         if ( givenCommand == null ) {
            String value = this.description.attributeValue( "position" );

            if ( value != null && value.equals( "before" ) ) {
               before.setSelected( true );
            } else {
               after.setSelected( true );
            }
         } else {
            // Existing elements in the XSL Transform namespace default to being replaced; others
            // default to inserting after.
            if ( "http://www.w3.org/1999/XSL/Transform".equals( givenCommand.getQName().getNamespaceURI() ) ) {
               exchange.setSelected( true );
            } else {
               after.setSelected( true );
            }
         }

         // Hides the attribute help from any earlier row selection, because the table now holds
         // different attributes.
         attributeHelpScroller.setVisible( false );
         helpsSplitter.setDividerSize( 0 );
         helpsSplitter.validate();

         help.setText( "<html><head><style>pre{background-color:#f5f5f5; margin:8 2 8 2; padding:2; font-size:9px;} body{font-family:Dialog; font-size:10px;}</style></head><body><h2>"
               + this.command + "</h2>" + XsltCommands.getElementHelp( command ) + "</body></html>" );
         help.setCaretPosition( 0 );

         deviderLayout();
      }
   }

   /**
    * Places the vertical divider so the table, radio row and buttons fit below it. Example:
    * content height 620, buttonSpace 60, four rows of 18 and a 20-pixel header give 620 - 60 - 72
    * - 20 - 50 = 418. An empty table moves it up 9 more.
    */
   private void deviderLayout() {
      int location = getContentPane().getHeight() - buttonSpace - ( table.getRowCount()
            * table.getRowHeight() ) - table.getTableHeader().getHeight() - 50;
      if ( table.getRowCount() == 0 ) {
         location -= 9;
      }
      rightPanel.setDividerLocation( location );
   }

   public boolean isBefore() {
      return before.isSelected();
   }

   public boolean isAfter() {
      return after.isSelected();
   }

   /**
    * Builds the result from description via XsltCommands.create, walking the rows from last to
    * first and adding each attribute whose name and value are both non-empty. It returns null
    * unless OK was pressed and description is still set.
    */
   public Element getCommand() {
      if ( description != null && isOkay ) {
         Element element = XsltCommands.create( description );
         for ( int i = table.getRowCount() - 1; i >= 0; i-- ) {
            Object value = table.getValueAt( i, 1 );
            if ( value != null && value.toString().length() > 0 ) {
               Object name = table.getValueAt( i, 0 );
               if ( name != null && name.toString().length() > 0 ) {
                  element.addAttribute( name.toString(), value.toString() );
               }
            }
         }
         return element;
      } else {
         return null;
      }
   }

   /**
    * Entry point before showing the dialog; command must not be null. It sets the version, makes
    * OK the default button and selects the matching tree node.
    */
   public void setCommand( Element command, String version ) {
      setVersion( version );
      getRootPane().setDefaultButton( okay );

      // A qualified name starting with "xsl" is edited as that command with Exchange preselected.
      // Any other element is edited as value-of, so its values still prefill matching rows.
      if ( command.getQualifiedName().startsWith( "xsl" ) ) {
         this.command = command.getName();
         exchange.setSelected( true );
      } else {
         this.command = "value-of";
      }

      // The XPath search selects the node in the tree; the flag keeps the listener from running
      // edit before the call below passes the element.
      doNotChange = true;
      commandTree.searchXPath( null, "//*[local-name()='" + this.command + "']", true );
      doNotChange = false;
      edit( this.command, command );
   }

   @Override
   public void setVisible( boolean b ) {
      // Resets isOkay on each showing, so an OK from an earlier showing cannot make getCommand
      // return a stale element.
      if ( b ) {
         isOkay = false;
      }

      super.setVisible( b );
      ComponentUtils.requestFocus( commandTree );
   }

   /**
    * Cancel and Escape use this override. It clears the edited definition and the XPath assistant
    * state, so a later setCommand starts fresh.
    */
   @Override
   public void dispose() {
      super.dispose();
      description = null;
      xPathAssistant = null;
      scriptNamespaces = new HashMap<>();
   }

   /**
    * Editor for the value column. It picks a component per cell from the allowed values returned
    * by XsltCommands.getAttributeValues. getCellEditorValue reads back from whichever component
    * getTableCellEditorComponent returned last, tracked by the two flags.
    */
   class AttributesCellEditor extends AbstractCellEditor implements TableCellEditor {
      private final IBISJComboBox comboBox;
      private final IBISJTextArea textField;
      private final BrowsableTextComponent textBrowseButtonField;
      private boolean multiValues;
      private boolean isTextBrowseButtonShown;

      public AttributesCellEditor() {
         comboBox = IBISComponentFactory.createComboBox()
               .withName( ATTRIBUTE_CELL_EDITOR );
         comboBox.setBorder( null );
         comboBox.setBounds( 0, 0, 0, 0 );
         comboBox.addItemListener( new ItemListener() {
            @Override
            public void itemStateChanged( ItemEvent e ) {
               // Items wrapped in double quotes are fixed literals. Choosing one makes the combo
               // read-only and commits the edit at once; any other item leaves free typing
               // enabled.
               boolean editable = !comboBox.getSelectedItem().toString().startsWith( "\"" );
               comboBox.setEditable( editable );
               if ( !editable ) {
                  stopCellEditing();
               }
            }
         } );

         textField = IBISComponentFactory.createTextArea()
               .withName( ATTRIBUTE_CELL_EDITOR );
         textField.setBorder( null );
         textField.setBounds( 0, 0, 0, 0 );

         // Text field with a browse button that opens the XPath assistant, used for select
         // attributes.
         textBrowseButtonField = new BrowsableTextComponent(
               (JTextComponent) IBISComponentFactory.createTextArea( "" )
                     .withName( ATTRIBUTE_CELL_EDITOR ), null, new AbstractAction() {
               @Override
               public void actionPerformed( ActionEvent e ) {
                  // Namespaces are read from the tree table only once; after that the assistant's
                  // own namespaces are reused.
                  if ( scriptNamespaces.isEmpty() ) {
                     scriptNamespaces = isXslTreeTable.getNamespaces();
                  }

                  // Passing the previous assistant lets the tree table reuse it across clicks. The
                  // text currently in the field becomes the assistant's starting XPath.
                  xPathAssistant = isXslTreeTable.getXPathAssistantDialog(
                        textBrowseButtonField.getTextComponent().getText(),
                        textBrowseButtonField.getParent(),
                        xPathAssistant, scriptNamespaces );

                  xPathAssistant.initAutoCompletion();
                  xPathAssistant.saveAndShowFrame();
                  // A cancelled assistant leaves both the field text and the stored namespaces
                  // unchanged.
                  if ( !xPathAssistant.isCanceled() ) {
                     textBrowseButtonField.getTextComponent().setText( xPathAssistant.getXPath() );
                     scriptNamespaces = xPathAssistant.getNamespaces();
                  }
               }
            } );

         textBrowseButtonField.setBorder( null );
         textBrowseButtonField.setBounds( 0, 0, 0, 0 );

      }

      @Override
      public Component getTableCellEditorComponent( JTable table, Object value, boolean isSelected, int row,
                                                    int column ) {
         String attribute = table.getValueAt( row, 0 ).toString();
         // The value list is '|'-separated and depends on command and version. More than one token
         // means a fixed choice set, shown as an editable combo box.
         String values = XsltCommands.getAttributeValues( command, attribute, version );
         String[] tokens = StringUtil.tokenizeWithTrim( values, "|" );

         if ( tokens.length > 1 ) {
            comboBox.setModel( new DefaultComboBoxModel<>( tokens ) );
            comboBox.setEditable( true );
            comboBox.setSelectedItem( value );
            isTextBrowseButtonShown = false;
            multiValues = true;
            return comboBox;
         } else {
            // A single-valued select attribute gets the XPath browse field. Every other
            // single-valued or free attribute gets a plain text area.
            if ( attribute.equals( "select" ) ) {
               isTextBrowseButtonShown = true;
               multiValues = false;

               textBrowseButtonField.getTextComponent().setText( value.toString() );
               return textBrowseButtonField;
            }

            textField.setText( value.toString() );
            multiValues = false;
            isTextBrowseButtonShown = false;
            return textField;
         }
      }

      @Override
      public Object getCellEditorValue() {
         if ( multiValues ) {
            if ( !comboBox.isEditable() ) {
               String s = comboBox.getSelectedItem().toString();
               // Strips the surrounding quotes of a literal item; for example, a selected item
               // "\"yes\"" returns yes.
               return s.substring( 1, s.length() - 1 );
            } else {
               return comboBox.getEditor().getItem().toString();
            }
         } else {
            if ( isTextBrowseButtonShown ) {
               return textBrowseButtonField.getTextComponent().getText();
            }
            return textField.getText();
         }
      }
   }

   /**
    * Renderer for the value column that shows the allowed attribute values as a tooltip.
    */
   private class XSLTCommandTableCellRenderer extends DefaultTableCellRenderer {

      @Override
      public Component getTableCellRendererComponent( JTable table, Object value, boolean isSelected, boolean hasFocus,
                                                      int row, int column ) {
         Component c;
         c = super.getTableCellRendererComponent( table, value, isSelected, hasFocus, row,
               column );

         if ( column == 0 ) {
            if ( !isSelected ) {
               if ( XsltCommands.isAttributeNecessary( command, value.toString() ) ) {
                  setFont( getFont().deriveFont( Font.BOLD ) );
               } else {
                  setFont( getFont().deriveFont( Font.PLAIN ) );
               }
            }
         } else {
            // Looks up the attribute name from column 0 of the same row; a null name is treated as
            // empty, which never equals "select".
            Object object = table.getValueAt( row, 0 );
            String attributeName = object == null ? "" : object.toString();
            if ( attributeName.equals( "select" ) ) {
               IBISJTextArea textField = IBISComponentFactory.createTextArea( value.toString() )
                     .withName( ATTRIBUTE_CELL_EDITOR );

               textField.setForeground( c.getForeground() );

               // A new text area and browse component are built on every paint, so select cells
               // look like their editor. The button's action does nothing, because renderer
               // components only paint.
               BrowsableTextComponent textBrowseButton = new BrowsableTextComponent( textField, null, new AbstractAction() {
                  @Override
                  public void actionPerformed( ActionEvent e ) {
                  }
               } );
               textBrowseButton.setBorder( null );
               textBrowseButton.setBounds( 0, 0, 0, 0 );

               textBrowseButton
                     .setToolTipText( XsltCommands.getAttributeValues( command, attributeName, version ) );
               return textBrowseButton;
            }
            ( (JComponent) c ).setToolTipText( XsltCommands.getAttributeValues( command, attributeName, version ) );
         }
         return c;
      }
   }

   /**
    * Manual launch: shows the dialog with no tree table, prints the resulting command's XML, then
    * shows a host frame that ends the program when closed.
    */
   public static void main( String[] args ) {
      JFrame frame = new JFrame();
      XsltCommandsDialog dialog = new XsltCommandsDialog( frame, null );
      dialog.setVisible( true );
      System.out.println( dialog.getCommand().asXML() );
      class WindowClosingListener extends WindowAdapter {
         @Override
         public void windowClosing( WindowEvent evt ) {
            frame.dispose();
            System.exit( 0 );
         }
      }
      frame.addWindowListener( new WindowClosingListener() );
      frame.setSize( 800, 600 );
      frame.setVisible( true );

   }
}
