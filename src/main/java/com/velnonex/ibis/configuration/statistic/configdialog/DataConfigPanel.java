/*
 * Lets the user define where a report's data comes from and how it is grouped, aggregated and
 * filtered. The constructor builds the widgets from the DataConfigPanel.xml form and wires their
 * listeners. It then copies the config's group-by, show-value and condition elements into working
 * Vectors, fills the three lists and selects the saved data source, which loads the column tree.
 * Finally it applies the report type to control visibility and box titles. Each button works on
 * the column selected in the tree and keeps a working Vector and its list model aligned by index.
 * validateData checks the result, and storeConfig writes the Vectors and the data source choice
 * into a ReportConfig.
 */
package com.velnonex.ibis.configuration.statistic.configdialog;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.common.IBISClient;
import com.velnonex.ibis.configuration.form.Form;
import com.velnonex.ibis.configuration.module.ModuleTreeNode;
import com.velnonex.ibis.configuration.module.ServerModules;
import com.velnonex.ibis.configuration.module.wizard.ModulePropertyHandler;
import com.velnonex.ibis.configuration.ui.ISPopupMenu;
import com.velnonex.ibis.configuration.ui.components.IBISJMenuItem;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.utils.IconConstants;
import com.velnonex.ibis.configuration.utils.ImageServer;
import com.velnonex.ibis.configuration.utils.TranslatableText;
import com.velnonex.ibis.configuration.utils.WorkerUtil;
import com.velnonex.ibis.configuration.utils.XmlUtilUI;
import com.velnonex.ibis.server.log.VelnonexLogTableDef;
import com.velnonex.ibis.server.log.VelnonexSystemStatisticLogTableDef;
import com.velnonex.ibis.server.log.VelnonexWorkflowTableDef;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.I_IBISClientInterface;
import com.velnonex.ibis.utils.ServerConfiguration;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.XmlUtil;
import com.velnonex.ibis.utils.charts.ConditionElement;
import com.velnonex.ibis.utils.charts.GroupByElement;
import com.velnonex.ibis.utils.charts.ReportConfig;
import com.velnonex.ibis.utils.charts.ReportDataConfigElement;
import com.velnonex.ibis.utils.charts.ShowValueElement;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.border.CompoundBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;

/**
 * Swing panel that must be built through its constructor, because the listeners and working lists
 * set up in init are needed by every other method; run only writes a trace line.
 */
public class DataConfigPanel
  extends JPanel
  implements Runnable
{

  private final static IBISTracer TRACER = IBISTracer
    .getTracer(DataConfigPanel.class);
  /**
   * Display label of the built-in log source. It is also the key compared, ignoring case, in
   * refreshTableView and storeConfig, where it becomes the "VelnonexLog" data source type.
   */
  private static final String DATA_SOURCE_IS_LOG = "IS Log Database";

  /** the config to be displayed */
  private ReportConfig myConfig;

  /**
   * Tree of tables and their columns for the current data source; the three add buttons read its
   * selected column, and refreshTableView replaces its content whenever the data source changes.
   */
  private SQLTableTree mySQLTableTree;

  /**
   * Group-by list; its model holds one display string per entry of myGroupByElements, at the same
   * index, so both must always be changed together.
   */
  private JList<String> myGroupByList;

  private JButton myGroupBySortButton;
  private JCheckBox myDoGroupingOnEqualValues;


  /**
   * Display strings for myGroupByElements, built by getListViewName; the list shows these strings
   * and never the elements themselves.
   */
  private DefaultListModel<String> myGroupByListModel;

  private JComboBox<String> myDateScaleComboBox;
  private JLabel myDateScaleLabel;

  /**
   * Either "category" or "timeserie" as returned by ReportConfig.getGroupByConfigType; it decides
   * which group-by controls are visible, whether the sort dialog opens and whether validateData
   * checks the column type.
   */
  private String myCurrentGroupByType;
  /**
   * Set only in reportTypeChanged, so it stays null until the constructor reaches that call;
   * addShowValueButtonClicked and showValueElementDetailsClicked read it.
   */
  private String myCurrentReportType;

  /**
   * Index 0 is always the built-in log entry, followed by the Database Connector and then the
   * Business Object Connector module names found in the module tree.
   */
  private JComboBox<String> myDataSourceComboBox;

  private JList<String> myShowValueList;

  /**
   * Display strings for myShowValueElements, index for index; GroupingOnEqualValuesIsSelected and
   * its counterpart rebuild it completely.
   */
  private DefaultListModel<String> myShowValueListModel;
  private JButton myShowValueDetailsButton;

  private JList<String> myConditionList;
  /**
   * Display strings for myConditionElements, index for index; every condition editor handler
   * rewrites the string at the selected index after changing the element.
   */
  private DefaultListModel<String> myConditionListModel;

  /**
   * Holds eleven localized compare mode labels; conditionCompareModeComboBoxSelected maps the
   * chosen label to an internal mode name and conditionListSelectionChanged maps it back.
   */
  private JComboBox<String> myConditionCompareModeComboBox;
  private JComboBox<String> myConditionCompareInTimeframeComboBox;
  private JTextField myConditionCompareValue2TextField;
  private JTextField myConditionCompareValue1TextField;
  private JLabel myConditionCompareAndLabel;
  /**
   * Panel that holds the value text fields, the "and" label and the timeframe combo; it is laid
   * out again after their visibility changes.
   */
  private JPanel myConditionValueGroup;
  /**
   * Hidden at start; shown only while a condition is selected and ServerConfiguration reports the
   * process user server as available.
   */
  private JButton myConditionPortalRolesButton;

  private JCheckBox myShowSQLTypes;

  private JPanel mySerieGroupBox;

  private JPanel myGroupGroupBox;

  /**
   * Static, so the "show SQL types" choice is shared by every panel in the JVM; initFields copies
   * it into the new checkbox and tree, and the choice therefore carries over to the next panel
   * opened.
   */
  public static boolean showSQLTypes = false;

  /**
   * Working copies of the config's three element lists, filled in init; a change made here reaches
   * a ReportConfig only when storeConfig is called.
   */
  private Vector<ShowValueElement> myShowValueElements;
  private Vector<GroupByElement> myGroupByElements;
  private Vector<ConditionElement> myConditionElements;
  /**
   * addGroupByButtonClicked refuses a second entry, so at most one group-by element exists and the
   * date scale and timeserie code always read the element at index 0.
   */
  private static final int GROUP_BY_ELEM_INDEX = 0;

  /**
   * Creates a new DataConfigPanel.
   */
  public DataConfigPanel (ReportConfig config, String reportType)
  {
    super ();
    TRACER.log ("DataConfigPanel: ");

    // A failure at any step is only traced, which leaves the panel partly built; the later
    // handlers expect init to have completed.
    try
    {
      // Set before initFields because selecting the first group-by entry there fires
      // groupByListSelectionChanged, which compares this field; reportTypeChanged sets it again
      // afterwards.
      myCurrentGroupByType = ReportConfig.getGroupByConfigType(reportType);
      myConfig = config;
      init ();
      initFields ();
      reportTypeChanged(reportType);
    }
    catch (Exception ex)
    {
      TRACER.log (ex);
    }
  }

  /**
   * Returns a localized message for the first rule that is broken, or null when the data is
   * usable. The rules are: at least one group-by and one show value; for a time series, a numeric
   * or date column to group by; and all columns from a single table.
   */
  public String validateData ()
  {
    if (myGroupByElements.isEmpty ())
    {
      return BasePanel.getLangString("ChartDlgPleaseEnterTableFieldForGrouping");
    }
    if (myShowValueElements.isEmpty ())
    {
      return BasePanel.getLangString("ChartDlgPleaseEnterTableFieldForValues");
    }

    // Only the type of the single group-by element is checked, and only the ten listed
    // java.sql.Types pass; a VARCHAR column, for example, returns the timeserie message.
    if (myCurrentGroupByType.equals ("timeserie"))
    {
      GroupByElement elem = myGroupByElements.elementAt (GROUP_BY_ELEM_INDEX);
      if (!(elem.getSqlType () == java.sql.Types.NUMERIC
          || elem.getSqlType () == java.sql.Types.BINARY
          || elem.getSqlType () == java.sql.Types.DATE
          || elem.getSqlType () == java.sql.Types.DECIMAL
          || elem.getSqlType () == java.sql.Types.INTEGER
          || elem.getSqlType () == java.sql.Types.SMALLINT
          || elem.getSqlType () == java.sql.Types.TIME
          || elem.getSqlType () == java.sql.Types.TIMESTAMP
          || elem.getSqlType () == java.sql.Types.TINYINT
          || elem.getSqlType () == java.sql.Types.BIGINT))
      {
        return BasePanel.getLangString("ChartDlgPleaseUseNumericOrDateFieldForTimeserie");
      }
    }

    //ensure all elements are from the same table
    Vector<String> tableNames = new Vector<String> ();

    for (int i = 0; i < myGroupByElements.size (); i++)
    {
      GroupByElement groupByElement = myGroupByElements.elementAt (i);
      if (!tableNames.contains (groupByElement.getTableName ()))
      {
        tableNames.add (groupByElement.getTableName ());
      }
    }

    for (int i = 0; i < myShowValueElements.size (); i++)
    {
      ShowValueElement showValueElement = myShowValueElements.elementAt (i);
      if (!tableNames.contains (showValueElement.getTableName ()))
      {
        tableNames.add (showValueElement.getTableName ());
      }
    }

    for (int i = 0; i < myConditionElements.size (); i++)
    {
      ConditionElement conditionElement = myConditionElements.elementAt (i);
      if (!tableNames.contains (conditionElement.getTableName ()))
      {
        tableNames.add (conditionElement.getTableName ());
      }
    }

    if (tableNames.size () > 1)
    {
      return BasePanel.getLangString("ChartDlgPleaseUseOnlyOneTable");
    }
    else
    {
      return null;
    }
  }


  /**
   * Builds the form, looks up every named widget, fills the fixed combo items, attaches the
   * listeners and copies the element lists; a widget missing from DataConfigPanel.xml, or of
   * another type, makes a lookup or cast fail here.
   */
  private void init ()
  {
    TRACER.log ("init()");

    Form form = new Form ();
    // The form XML is loaded relative to the runtime class, so it has to sit in the same package
    // as this class.
    Document formDocument = XmlUtilUI.getDocumentUI (getClass ().getResourceAsStream ("DataConfigPanel.xml"));
    form.showForm (this, formDocument);

    myDoGroupingOnEqualValues = (JCheckBox) form.getByName ("doGroupingOnEqualValuesCheckBox");
    // Starts hidden unless the config's own report type is "Table"; reportTypeChanged later sets
    // the visibility again from the report type passed to the constructor.
    if (!myConfig.getReportType ().equals ("Table"))
    {
      myDoGroupingOnEqualValues.setVisible (false);
    }

    JButton addGroupByButton = (JButton) form.getByName ("addGroupDataButton");
    myDateScaleLabel = (JLabel) form.getByName ("dateScaleLabel");
    myDataSourceComboBox = (JComboBox) form.getByName ("dataSourceComboBox");
    JButton removeGroupByButton = (JButton) form.getByName ("removeGroupDataButton");
    myGroupByList = (JList) form.getByName ("groupDataList");
    myDateScaleComboBox = (JComboBox) form.getByName ("dateScaleComboBox");
    myGroupBySortButton = (JButton) form.getByName ("groupBySortButton");
    JButton addShowValueButton = (JButton) form.getByName ("addShowValueButton");
    JButton removeShowValueButton = (JButton) form.getByName ("removeShowValueButton");
    JButton addConditionButton = (JButton) form.getByName ("addConditionButton");
    JButton removeConditionButton = (JButton) form.getByName ("removeConditionButton");
    myConditionList = (JList) form.getByName ("conditionList");
    myShowValueList = (JList) form.getByName ("showValueList");
    myShowValueDetailsButton = (JButton) form.getByName ("showValueDetailsButton");
    myConditionCompareModeComboBox = (JComboBox) form.getByName ("conditionCompareModeComboBox");
    myConditionCompareInTimeframeComboBox = (JComboBox) form.getByName ("conditionCompareInTimeframeComboBox");
    myConditionCompareValue2TextField = (JTextField) form.getByName ("conditionCompareValue2TextField");
    myConditionCompareValue1TextField = (JTextField) form.getByName ("conditionCompareValue1TextField");
    myConditionCompareAndLabel = (JLabel) form.getByName ("conditionCompareAndLabel");
    myConditionValueGroup = (JPanel) form.getByName ("conditionValueGroup");
    myConditionPortalRolesButton = (JButton) form.getByName ("conditionPortalRolesButton");


    mySerieGroupBox = (JPanel) form.getByName ("SerieGroupBox");
    myGroupGroupBox = (JPanel) form.getByName ("GroupGroupBox");
    myShowSQLTypes = (JCheckBox) form.getByName ("showSQLTypesCheckBox");


    // Toggling the checkbox updates both the tree's type display and the static flag, so the next
    // panel starts with the same setting.
    myShowSQLTypes.addActionListener ((ActionEvent e) ->
    {
        showSQLTypesClicked ();
    });
    // Added before the module names so the log source is always the first entry; initFields and
    // storeConfig find it by this label.
    myDataSourceComboBox.addItem(DATA_SOURCE_IS_LOG);


    // Without a module editor panel no module names can be read, so only the log entry is offered.
    if (BasePanel.getModuleEditorPanel () != null)
    {
      // Modules of the Database Connector plugin come first, then those of the Business Object
      // Connector; both are stored later as a "DBConnector" source with the module name as
      // reference.
      Vector<String> existingModules = BasePanel.getModuleEditorPanel ().getServerModuleTree ().getModuleNamesOfPlugin ("Database Connector");

      for (String existingModule : existingModules)
      {
        myDataSourceComboBox.addItem(existingModule);
      }
      existingModules = BasePanel.getModuleEditorPanel ().getServerModuleTree ().getModuleNamesOfPlugin ("Business Object Connector");

      for (String existingModule : existingModules)
      {
        myDataSourceComboBox.addItem(existingModule);
      }
    }
    // The listener is attached only after all items are added, so filling the combo loads no
    // tables; the first load comes from setSelectedItem in initFields.
    myDataSourceComboBox.addActionListener ((ActionEvent event) ->
    {
      dataSourceSelected ();
    });


    mySQLTableTree = new SQLTableTree ();
    JScrollPane treeScrollPane = new JScrollPane (mySQLTableTree);
    JPanel mySQLTableTreeGroup = (JPanel) form.getByName ("sqlTableTreeGroup");
    // Caps the tree group at 220 pixels wide and 700 high so the tree does not squeeze the three
    // list groups.
    mySQLTableTreeGroup.setMaximumSize (new Dimension (220, 700));
    mySQLTableTreeGroup.add (treeScrollPane);

    addGroupByButton.addActionListener ((ActionEvent event) ->
    {
      addGroupByButtonClicked ();
    });
    // Each add/remove button is shown as an arrow icon without text: east means move the tree
    // column into the list, west means take the selected entry out.
    addGroupByButton.setText ("");
    addGroupByButton.setIcon (ImageServer.getInstance ().getImageIcon (IconConstants.CONTEXT_MENU_ARROW_EAST));
    removeGroupByButton.addActionListener ((ActionEvent event) ->
    {
      removeGroupByButtonClicked ();
    });
    removeGroupByButton.setText ("");
    removeGroupByButton.setIcon (ImageServer.getInstance ().getImageIcon (IconConstants.CONTEXT_MENU_ARROW_WEST));

    //always show the scrollpane for these lists
    JScrollPane s = (JScrollPane) myGroupByList.getParent ().getParent ();
    s.setVerticalScrollBarPolicy (JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);

    // Stays disabled until a group-by entry is selected; dateScaleComboBoxSelected and
    // groupByListSelectionChanged translate between these seven labels and the scale names.
    myDateScaleComboBox.setEnabled (false);
    myDateScaleComboBox.addItem (BasePanel.getLangString("ChartForEveryMinute"));
    myDateScaleComboBox.addItem (BasePanel.getLangString("ChartForEveryHour"));
    myDateScaleComboBox.addItem (BasePanel.getLangString("ChartForEveryDay"));
    myDateScaleComboBox.addItem (BasePanel.getLangString("ChartForEveryWeek"));
    myDateScaleComboBox.addItem (BasePanel.getLangString("ChartForEveryMonth"));
    myDateScaleComboBox.addItem (BasePanel.getLangString("ChartForEveryQuarter"));
    myDateScaleComboBox.addItem (BasePanel.getLangString("ChartForEveryYear"));

    // Min and max width are both set to 150, with the preferred height, so the layout keeps the
    // combo at a fixed width.
    myDateScaleComboBox.setMaximumSize (new Dimension (150, (int) myDateScaleComboBox.getPreferredSize ().getHeight ()));
    myDateScaleComboBox.setMinimumSize (new Dimension (150, (int) myDateScaleComboBox.getPreferredSize ().getHeight ()));

    myDateScaleComboBox.addActionListener ((ActionEvent event) ->
    {
      dateScaleComboBoxSelected ();
    });
    myGroupBySortButton.addActionListener ((ActionEvent event) ->
    {
      groupBySortDetailsClicked ();
    });
    // The sort button and the grouping checkbox stay disabled until groupByListSelectionChanged
    // sees a selected entry.
    myGroupBySortButton.setEnabled (false);

    myDoGroupingOnEqualValues.setEnabled (false);

    myGroupByListModel = new DefaultListModel<> ();
    myGroupByList.setModel (myGroupByListModel);
    myGroupByList.addListSelectionListener ((ListSelectionEvent event) ->
    {
      groupByListSelectionChanged ();
    });
    // A double click opens the same sort dialog as the button; groupBySortDetailsClicked itself
    // returns early when nothing is selected or the group-by type is not "category".
    myGroupByList.addMouseListener (new MouseAdapter()
    {
      @Override
      public void mouseClicked(MouseEvent e)
      {
        //detect double clicks
        if (e.getClickCount() == 2)
        {
          groupBySortDetailsClicked();
        }
      }
    });


    addShowValueButton.addActionListener ((ActionEvent event) ->
    {
      addShowValueButtonClicked ();
    });
    addShowValueButton.setText ("");
    addShowValueButton.setIcon (ImageServer.getInstance ().getImageIcon (IconConstants.CONTEXT_MENU_ARROW_EAST));
    removeShowValueButton.addActionListener ((ActionEvent event) ->
    {
      removeShowValueButtonClicked ();
    });
    removeShowValueButton.setText ("");
    removeShowValueButton.setIcon (ImageServer.getInstance ().getImageIcon (IconConstants.CONTEXT_MENU_ARROW_WEST));

    s = (JScrollPane) myShowValueList.getParent ().getParent ();
    s.setVerticalScrollBarPolicy (JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);

    myShowValueListModel = new DefaultListModel<> ();
    myShowValueList.setModel (myShowValueListModel);
    myShowValueList.addListSelectionListener ((ListSelectionEvent event) ->
    {
      showValueListSelectionChanged ();
    });
    // A double click opens the details dialog; a right click selects the entry under the pointer
    // and offers move up and move down.
    myShowValueList.addMouseListener (new MouseAdapter()
    {
      @Override
      public void mouseClicked(MouseEvent e)
      {
        //detect double clicks
        if (e.getClickCount() == 2)
        {
          showValueElementDetailsClicked();
        } else if ( SwingUtilities.isRightMouseButton(e)) {
          showValueListPopup(e);
        }
      }
    });

    myShowValueDetailsButton.addActionListener ((ActionEvent event) ->
    {
      showValueElementDetailsClicked ();
    });
    // Enabled by showValueListSelectionChanged only while a show value is selected.
    myShowValueDetailsButton.setEnabled (false);

    s = (JScrollPane) myConditionList.getParent ().getParent ();
    s.setVerticalScrollBarPolicy (JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);

    myConditionListModel = new DefaultListModel<> ();
    myConditionList.setModel (myConditionListModel);
    // Selecting a condition loads its compare mode into the combo; clearing the selection resets
    // and hides the editor widgets.
    myConditionList.addListSelectionListener ((ListSelectionEvent event) ->
        {
          conditionListSelectionChanged ();
        });

    addConditionButton.addActionListener ((ActionEvent event) ->
    {
      addConditionButtonClicked ();
    });
    addConditionButton.setText ("");
    addConditionButton.setIcon (ImageServer.getInstance ().getImageIcon (IconConstants.CONTEXT_MENU_ARROW_EAST));

    removeConditionButton.addActionListener ((ActionEvent event) ->
    {
      removeConditionButtonClicked ();
    });
    removeConditionButton.setText ("");
    removeConditionButton.setIcon (ImageServer.getInstance ().getImageIcon (IconConstants.CONTEXT_MENU_ARROW_WEST));
    myConditionPortalRolesButton.addActionListener ((ActionEvent event) ->
    {
      conditionPortalRolesButtonClicked ();
    });
    // Hidden until conditionListSelectionChanged shows it for a selected condition.
    myConditionPortalRolesButton.setVisible (false);

    // Disabled until a condition is selected. The item order here does not matter to the code,
    // because the labels are matched by text and not by index.
    myConditionCompareModeComboBox.setEnabled (false);

    myConditionCompareModeComboBox.addItem (BasePanel.getLangString("ChartComparemodeAny"));
    myConditionCompareModeComboBox.addItem (BasePanel.getLangString("ChartComparemodeIsEqual"));
    myConditionCompareModeComboBox.addItem (BasePanel.getLangString("ChartComparemodeIsNotEqual"));
    myConditionCompareModeComboBox.addItem (BasePanel.getLangString("ChartComparemodeIsLesser"));
    myConditionCompareModeComboBox.addItem (BasePanel.getLangString("ChartComparemodeIsLesserEqual"));
    myConditionCompareModeComboBox.addItem (BasePanel.getLangString("ChartComparemodeIsGreater"));
    myConditionCompareModeComboBox.addItem (BasePanel.getLangString("ChartComparemodeIsGreaterEqual"));
    myConditionCompareModeComboBox.addItem (BasePanel.getLangString("ChartComparemodeIsBetween"));
    myConditionCompareModeComboBox.addItem (BasePanel.getLangString("ChartComparemodeContains"));
    myConditionCompareModeComboBox.addItem (BasePanel.getLangString("ChartComparemodeContainsNot"));
    myConditionCompareModeComboBox.addItem (BasePanel.getLangString("ChartComparemodeIsInTimeframe"));

    myConditionCompareModeComboBox.addActionListener ((ActionEvent event) ->
    {
      conditionCompareModeComboBoxSelected ();
    });

    myConditionCompareInTimeframeComboBox.addItem (BasePanel.getLangString("ChartTimeframeCurrentDay"));
    myConditionCompareInTimeframeComboBox.addItem (BasePanel.getLangString("ChartTimeframeCurrentWeek"));
    myConditionCompareInTimeframeComboBox.addItem (BasePanel.getLangString("ChartTimeframeCurrentMonth"));
    myConditionCompareInTimeframeComboBox.addItem (BasePanel.getLangString("ChartTimeframeCurrentQuarter"));
    myConditionCompareInTimeframeComboBox.addItem (BasePanel.getLangString("ChartTimeframeCurrentYear"));
    myConditionCompareInTimeframeComboBox.addItem (BasePanel.getLangString("ChartTimeframeLast24Hours"));
    myConditionCompareInTimeframeComboBox.addItem (BasePanel.getLangString("ChartTimeframeLast7Days"));
    myConditionCompareInTimeframeComboBox.addItem (BasePanel.getLangString("ChartTimeframeLast30Days"));
    myConditionCompareInTimeframeComboBox.addItem (BasePanel.getLangString("ChartTimeframeLast365Days"));
    myConditionCompareInTimeframeComboBox.addItem (BasePanel.getLangString("ChartTimeframeLastWeek"));
    myConditionCompareInTimeframeComboBox.addItem (BasePanel.getLangString("ChartTimeframeLastMonth"));
    myConditionCompareInTimeframeComboBox.addItem (BasePanel.getLangString("ChartTimeframeLastQuarter"));
    myConditionCompareInTimeframeComboBox.addItem (BasePanel.getLangString("ChartTimeframeLastYear"));


    // Visible only while the selected condition uses the IsInTimeframe mode; its labels map to
    // keys such as "Last7Days" stored in compare value 1.
    myConditionCompareInTimeframeComboBox.addActionListener ((ActionEvent event) ->
    {
      conditionCompareInTimeframeComboBoxSelected ();
    });
    myConditionCompareInTimeframeComboBox.setVisible (false);

    // Document events also fire on setText calls made by conditionCompareModeComboBoxSelected, not
    // only on typing; each event writes the whole text into the selected condition and refreshes
    // its list string.
    myConditionCompareValue1TextField.getDocument ().addDocumentListener (new DocumentListener ()
    {
      public void changedUpdate (DocumentEvent e)
      {
        conditionCompareValue1TextFieldChanged ();
      }

      public void insertUpdate (DocumentEvent e)
      {
        conditionCompareValue1TextFieldChanged ();
      }


      public void removeUpdate (DocumentEvent e)
      {
        conditionCompareValue1TextFieldChanged ();
      }
    });
    myConditionCompareValue1TextField.setVisible (false);

    // Second value field, used only by the IsBetween mode; it writes compare value 2 on every
    // change, in the same way as the first field.
    myConditionCompareValue2TextField.getDocument ().addDocumentListener (new DocumentListener ()
    {
      public void changedUpdate (DocumentEvent e)
      {
        conditionCompareValue2TextFieldChanged ();
      }

      public void insertUpdate (DocumentEvent e)
      {
        conditionCompareValue2TextFieldChanged ();
      }


      public void removeUpdate (DocumentEvent e)
      {
        conditionCompareValue2TextFieldChanged ();
      }
    });
    myConditionCompareValue2TextField.setVisible (false);
    myConditionCompareAndLabel.setVisible (false);

    // New Vectors are built for all three lists, so adding, removing or reordering entries here
    // leaves the config's own lists as they are until storeConfig.
    myShowValueElements = new Vector<> ();

    for (int i = 0; i < myConfig.getDataConfig ().getShowValueElements ().size (); i++)
    {
      ShowValueElement showValueElement = myConfig.getDataConfig ().getShowValueElements ().elementAt (i);
      myShowValueElements.add (new ShowValueElement (showValueElement));
    }

    myGroupByElements = new Vector<> ();
    for (int i = 0; i < myConfig.getDataConfig ().getGroupByElements ().size (); i++)
    {
      GroupByElement groupByElement = myConfig.getDataConfig ().getGroupByElements ().elementAt (i);
      myGroupByElements.add (new GroupByElement (groupByElement));
    }

    myConditionElements = new Vector<> ();
    for (int i = 0; i < myConfig.getDataConfig ().getConditionElements ().size (); i++)
    {
      ConditionElement conditionElement = myConfig.getDataConfig ().getConditionElements ().elementAt (i);
      myConditionElements.add (new ConditionElement (conditionElement));
    }

    // Only mouse clicks reach this listener, so the setSelected calls in
    // groupByListSelectionChanged and initFields do not rebuild the calculate modes; a click that
    // checks the box switches show values to Count/Sum, and one that unchecks it switches them to
    // Original.
    myDoGroupingOnEqualValues.addMouseListener (new MouseAdapter()
    {
      @Override
      public void mouseClicked(MouseEvent e)
      {
        if(myDoGroupingOnEqualValues.isSelected()){
          GroupingOnEqualValuesIsSelected ();
        }
        else{
          GroupingOnEqualValuesIsDeselected();
        }
      }

    });
  }

  /**
   * Edits the portal roles of the selected condition in a ConditionConfigDialog; a cancel keeps
   * the element as it was, and otherwise the roles are stored and the list string is rebuilt, so
   * they appear after " : ".
   */
  private void conditionPortalRolesButtonClicked ()
  {
    ConditionElement elem = myConditionElements.elementAt (myConditionList.getSelectedIndex ());
    JFrame frame = BasePanel.myIBISConfigurationSuite.getParentFrame ();
    ConditionConfigDialog dialog = new ConditionConfigDialog (frame, elem);
    dialog.setPreferredSize (new Dimension (300, 300));
    dialog.pack ();
    dialog.setLocationRelativeTo (frame);
    dialog.setVisible (true);
    if (dialog.isCanceled ())
    {
      return;
    }
    dialog.storeConfig (elem);
    myConditionListModel.set (myConditionList.getSelectedIndex (), getListViewName (elem));
  }

  /**
   * The entry under the pointer is selected first, because both move actions act on the list
   * selection rather than on the click point. Move up is disabled at index 0 and move down at the
   * last index; with three entries and the pointer on index 2, only move up is enabled.
   */
  private void showValueListPopup (MouseEvent e)
  {
    ISPopupMenu popup = new ISPopupMenu();

    myShowValueList.setSelectedIndex(myShowValueList.locationToIndex(e.getPoint()));
    int index = myShowValueList.getSelectedIndex ();
    // locationToIndex returns -1 for an empty list, so no popup appears there.
    if (index == -1)
    {
      return;
    }
    ShowValueElement elem = myShowValueElements.elementAt(index);
    IBISJMenuItem moveUp = new IBISJMenuItem();
    moveUp.setAction(new MoveUpShowValueElementAction());
    popup.add(moveUp);
    moveUp.setEnabled(index > 0);
    IBISJMenuItem moveDown = new IBISJMenuItem();
    moveDown.setAction(new MoveDownShowValueElementAction());
    popup.add(moveDown);
    moveDown.setEnabled(index + 1 < myShowValueListModel.size());

    popup.show (myShowValueList, e.getX(), e.getY());
  }

  /**
   * Moves the selected show value one place up by removing it and inserting it again one index
   * earlier. With [a, b, c] and b selected: removal leaves [a, c], inserting at 0 gives [b, a, c],
   * and index 0 is selected.
   */
  private class MoveUpShowValueElementAction extends AbstractAction {
    public MoveUpShowValueElementAction(){
      super(BasePanel.getLangString("ChartShowValueMoveUp"),
          ImageServer.getInstance ().getImageIcon (IconConstants.CONTEXT_MENU_ARROW_NORTH));
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
      // The popup disables this item at index 0, which keeps index-1 from becoming -1 below.
      int index = myShowValueList.getSelectedIndex ();
      if (index == -1)
      {
        return;
      }
      ShowValueElement elem = myShowValueElements.elementAt(index);
      // Removes the entry from both the element Vector and the model at once, so the two stay
      // aligned before the insert.
      removeShowValueButtonClicked();
      myShowValueElements.add(index-1, elem);
      myShowValueListModel.insertElementAt(getListViewName(elem), index-1);
      myShowValueList.setSelectedIndex(index-1);
    }
  }

  /**
   * Moves the selected show value one place down in the same way. With [a, b, c] and a selected:
   * removal leaves [b, c], inserting at 1 gives [b, a, c], and index 1 is selected.
   */
  private class MoveDownShowValueElementAction extends AbstractAction {
    public MoveDownShowValueElementAction() {
      super(BasePanel.getLangString("ChartShowValueMoveDown"),
          ImageServer.getInstance().getImageIcon(IconConstants.CONTEXT_MENU_ARROW_SOUTH));
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
      int index = myShowValueList.getSelectedIndex ();
      if (index == -1)
      {
        return;
      }
      ShowValueElement elem = myShowValueElements.elementAt(index);
      removeShowValueButtonClicked();
      // index+1 is counted in the list after the removal, which is the slot just past the old
      // neighbour below.
      myShowValueElements.add(index+1, elem);
      myShowValueListModel.insertElementAt(getListViewName(elem), index+1);
      myShowValueList.setSelectedIndex(index+1);
    }
  }

  private void showSQLTypesClicked ()
  {
    mySQLTableTree.setShowSQLTypes (myShowSQLTypes.isSelected ());
    showSQLTypes = myShowSQLTypes.isSelected ();
  }

  /**
   * Removes the selected condition from the element Vector and the model at the same index, then
   * tries to select the entry before it. For example, removing index 2 of 3 leaves 2 entries and
   * selects index 1.
   */
  private void removeConditionButtonClicked ()
  {
    TRACER.log ("removeConditionButtonClicked: ");
    try
    {
      int index = myConditionList.getSelectedIndex ();
      if (index == -1)
      {
        return;
      }
      myConditionElements.remove (index);
      myConditionListModel.removeElementAt (index);

      if (myConditionListModel.size () > index - 1)
      {
        myConditionList.setSelectedIndex (index - 1);
      }
    }
    catch (Exception ex)
    {
      TRACER.error (ex);
    }
  }

  /**
   * A new condition starts in IsAny mode with an empty value and the column's SQL type. Selecting
   * it as the last entry fires conditionListSelectionChanged, which enables the compare mode
   * editor for it.
   */
  private void addConditionButtonClicked ()
  {
    TRACER.log ("addConditionButtonClicked: ");

    SQLTableColumn col = mySQLTableTree.getSelectedSQLTableColumn ();
    if (col == null)
    {
      return;
    }

    ConditionElement elem = new ConditionElement (col.getTableName (), col.getColumnName (), "IsAny", "");
    // For the three built-in log tables this stores the SQL expression behind the display column;
    // for other tables it sets nothing.
    setSQLViewCommandsForVelnonexViews(elem, col);
    elem.setSqlType (col.getSqlType ());
    myConditionElements.add (elem);
    myConditionListModel.addElement (getListViewName (elem));
    myConditionList.setSelectedIndex (myConditionListModel.size () - 1);
  }

  /**
   * Writes the second text field into compare value 2 of the selected condition and refreshes its
   * list string; a condition must be selected, because the index is used directly.
   */
  private void conditionCompareValue2TextFieldChanged ()
  {
    TRACER.log ("conditionCompareValue2TextFieldChanged: ");

    ConditionElement elem = myConditionElements.elementAt (myConditionList.getSelectedIndex ());
    if (myConditionCompareValue2TextField.getText () == null)
    {
      elem.setCompareValue2 ("");
    }
    else
    {
      elem.setCompareValue2 (myConditionCompareValue2TextField.getText ());
    }
    myConditionListModel.set (myConditionList.getSelectedIndex (), getListViewName (elem));
  }

  /**
   * Writes the first text field into compare value 1 of the selected condition and refreshes its
   * list string, which for most modes shows this value in quotes.
   */
  private void conditionCompareValue1TextFieldChanged ()
  {
    TRACER.log ("conditionCompareValue1TextFieldChanged: ");

    ConditionElement elem = myConditionElements.elementAt (myConditionList.getSelectedIndex ());
    if (myConditionCompareValue1TextField.getText () == null)
    {
      elem.setCompareValue1 ("");
    }
    else
    {
      elem.setCompareValue1 (myConditionCompareValue1TextField.getText ());
    }
    myConditionListModel.set (myConditionList.getSelectedIndex (), getListViewName (elem));
  }

  /**
   * Turns the localized timeframe label into the key kept in compare value 1, for example the
   * "last 7 days" label into "Last7Days". A label that matches none leaves the value unchanged.
   * setSelectedItem calls in conditionCompareModeComboBoxSelected also lead here, so the key is
   * written back at that point too.
   */
  private void conditionCompareInTimeframeComboBoxSelected ()
  {
    String timeframe = (String) myConditionCompareInTimeframeComboBox.getSelectedItem ();
    ConditionElement elem = myConditionElements.elementAt (myConditionList.getSelectedIndex ());

    if (timeframe.equals (BasePanel.getLangString("ChartTimeframeCurrentDay")))
    {
      elem.setCompareValue1 ("CurrentDay");
    }
    else if (timeframe.equals (BasePanel.getLangString("ChartTimeframeCurrentWeek")))
    {
      elem.setCompareValue1 ("CurrentWeek");
    }
    else if (timeframe.equals (BasePanel.getLangString("ChartTimeframeCurrentMonth")))
    {
      elem.setCompareValue1 ("CurrentMonth");
    }
    else if (timeframe.equals (BasePanel.getLangString("ChartTimeframeCurrentQuarter")))
    {
      elem.setCompareValue1 ("CurrentQuarter");
    }
    else if (timeframe.equals (BasePanel.getLangString("ChartTimeframeCurrentYear")))
    {
      elem.setCompareValue1 ("CurrentYear");
    }
    else if (timeframe.equals (BasePanel.getLangString("ChartTimeframeLast24Hours")))
    {
      elem.setCompareValue1 ("Last24Hours");
    }
    else if (timeframe.equals (BasePanel.getLangString("ChartTimeframeLast7Days")))
    {
      elem.setCompareValue1 ("Last7Days");
    }
    else if (timeframe.equals (BasePanel.getLangString("ChartTimeframeLast30Days")))
    {
      elem.setCompareValue1 ("Last30Days");
    }
    else if (timeframe.equals (BasePanel.getLangString("ChartTimeframeLast365Days")))
    {
      elem.setCompareValue1 ("Last365Days");
    }
    else if (timeframe.equals (BasePanel.getLangString("ChartTimeframeLastWeek")))
    {
      elem.setCompareValue1 ("LastWeek");
    }
    else if (timeframe.equals (BasePanel.getLangString("ChartTimeframeLastMonth")))
    {
      elem.setCompareValue1 ("LastMonth");
    }
    else if (timeframe.equals (BasePanel.getLangString("ChartTimeframeLastQuarter")))
    {
      elem.setCompareValue1 ("LastQuarter");
    }
    else if (timeframe.equals (BasePanel.getLangString("ChartTimeframeLastYear")))
    {
      elem.setCompareValue1 ("LastYear");
    }
    myConditionListModel.set (myConditionList.getSelectedIndex (), getListViewName (elem));
  }

  /**
   * Lays out the value widgets for the chosen mode and then stores the mode in the selected
   * condition. Value modes show the first field, IsBetween adds the second field and the "and"
   * label, and IsInTimeframe shows the timeframe combo. It returns early when there is no
   * condition or no selection, which also happens while the combo is being reset.
   */
  private void conditionCompareModeComboBoxSelected ()
  {
    TRACER.log ("conditionCompareModeComboBoxSelected: ");
    if (myConditionListModel.size () == 0)
    {
      return;
    }
    if (myConditionList.getSelectedIndex () == -1)
    {
      return;
    }
    ConditionElement elem = myConditionElements.elementAt (myConditionList.getSelectedIndex ());
    String compareMode = (String) myConditionCompareModeComboBox.getSelectedItem ();

    // Every value widget is hidden first, so only the ones that the chosen mode needs are shown
    // again below.
    myConditionCompareInTimeframeComboBox.setVisible (false);
    myConditionCompareValue1TextField.setVisible (false);
    myConditionCompareValue2TextField.setVisible (false);
    myConditionCompareAndLabel.setVisible (false);

    if (!compareMode.equals (BasePanel.getLangString("ChartComparemodeAny")) && !compareMode.equals (BasePanel.getLangString("ChartComparemodeIsInTimeframe")))
    {
      // elem still holds the previous mode here, because setCompareMode runs further down. When
      // the previous mode was IsInTimeframe, value 1 holds a timeframe key such as "CurrentDay",
      // so it is cleared rather than shown as a comparison value.
      if (elem.getCompareMode ().equals ("IsInTimeframe"))
      {
        myConditionCompareValue1TextField.setText ("");
        elem.setCompareValue1 ("");
      }
      else
      {
        myConditionCompareValue1TextField.setText (elem.getCompareValue1 ());
      }
      myConditionCompareValue1TextField.setVisible (true);
      myConditionCompareValue1TextField.requestFocus ();
    }
    if (compareMode.equals (BasePanel.getLangString("ChartComparemodeIsBetween")))
    {
      myConditionCompareValue2TextField.setText (elem.getCompareValue2 ());
      myConditionCompareValue2TextField.setVisible (true);
      myConditionCompareAndLabel.setVisible (true);
    }
    // Selects the label that matches the stored key. An unknown key, such as the "" left by a
    // value mode, falls through to the current-day label.
    if (compareMode.equals (BasePanel.getLangString("ChartComparemodeIsInTimeframe")))
    {
      myConditionCompareInTimeframeComboBox.setVisible (true);

      if (elem.getCompareValue1 ().equals ("CurrentDay"))
      {
        myConditionCompareInTimeframeComboBox.setSelectedItem (BasePanel.getLangString("ChartTimeframeCurrentDay"));
      }
      else
        if (elem.getCompareValue1 ().equals ("CurrentWeek"))
        {
          myConditionCompareInTimeframeComboBox.setSelectedItem (BasePanel.getLangString("ChartTimeframeCurrentWeek"));
        }
        else
          if (elem.getCompareValue1 ().equals ("CurrentMonth"))
          {
            myConditionCompareInTimeframeComboBox.setSelectedItem (BasePanel.getLangString("ChartTimeframeCurrentMonth"));
          }
          else
            if (elem.getCompareValue1 ().equals ("CurrentQuarter"))
            {
              myConditionCompareInTimeframeComboBox.setSelectedItem (BasePanel.getLangString("ChartTimeframeCurrentQuarter"));
            }
            else
              if (elem.getCompareValue1 ().equals ("CurrentYear"))
              {
                myConditionCompareInTimeframeComboBox.setSelectedItem (BasePanel.getLangString("ChartTimeframeCurrentYear"));
              }
              else
                if (elem.getCompareValue1 ().equals ("Last24Hours"))
                {
                  myConditionCompareInTimeframeComboBox.setSelectedItem (BasePanel.getLangString("ChartTimeframeLast24Hours"));
                }
                else
                  if (elem.getCompareValue1 ().equals ("Last7Days"))
                  {
                    myConditionCompareInTimeframeComboBox.setSelectedItem (BasePanel.getLangString("ChartTimeframeLast7Days"));
                  }
                  else
                    if (elem.getCompareValue1 ().equals ("Last30Days"))
                    {
                      myConditionCompareInTimeframeComboBox.setSelectedItem (BasePanel.getLangString("ChartTimeframeLast30Days"));
                    }
                    else
                      if (elem.getCompareValue1 ().equals ("Last365Days"))
                      {
                        myConditionCompareInTimeframeComboBox.setSelectedItem (BasePanel.getLangString("ChartTimeframeLast365Days"));
                      }
                      else
                        if (elem.getCompareValue1 ().equals ("LastMonth"))
                        {
                          myConditionCompareInTimeframeComboBox.setSelectedItem (BasePanel.getLangString("ChartTimeframeLastMonth"));
                        }
                        else
                          if (elem.getCompareValue1 ().equals ("LastQuarter"))
                          {
                            myConditionCompareInTimeframeComboBox.setSelectedItem (BasePanel.getLangString("ChartTimeframeLastQuarter"));
                          }
                          else
                            if (elem.getCompareValue1 ().equals ("LastWeek"))
                            {
                              myConditionCompareInTimeframeComboBox.setSelectedItem (BasePanel.getLangString("ChartTimeframeLastWeek"));
                            }
                            else
                              if (elem.getCompareValue1 ().equals ("LastYear"))
                              {
                                myConditionCompareInTimeframeComboBox.setSelectedItem (BasePanel.getLangString("ChartTimeframeLastYear"));
                              }
                              else
                              {
                                myConditionCompareInTimeframeComboBox.setSelectedItem (BasePanel.getLangString("ChartTimeframeCurrentDay"));
                              }
    }
    // Maps the label to the internal mode name: the lesser and greater labels become "IsLessThan",
    // "IsLessEqualThan", "IsGreaterThan" and "IsGreaterEqualThan", and the rest keep their own
    // names. A label that matches none leaves the mode as it was.
    if (compareMode.equals (BasePanel.getLangString("ChartComparemodeAny")))
    {
      elem.setCompareMode ("IsAny");
    }
    else
      if (compareMode.equals (BasePanel.getLangString("ChartComparemodeIsEqual")))
      {
        elem.setCompareMode ("IsEqual");
      }
      else
        if (compareMode.equals (BasePanel.getLangString("ChartComparemodeIsNotEqual")))
        {
          elem.setCompareMode ("IsNotEqual");
        }
        else
          if (compareMode.equals (BasePanel.getLangString("ChartComparemodeIsLesser")))
          {
            elem.setCompareMode ("IsLessThan");
          }
          else
            if (compareMode.equals (BasePanel.getLangString("ChartComparemodeIsLesserEqual")))
            {
              elem.setCompareMode ("IsLessEqualThan");
            }
            else
              if (compareMode.equals (BasePanel.getLangString("ChartComparemodeIsGreater")))
              {
                elem.setCompareMode ("IsGreaterThan");
              }
              else
                if (compareMode.equals (BasePanel.getLangString("ChartComparemodeIsGreaterEqual")))
                {
                  elem.setCompareMode ("IsGreaterEqualThan");
                }
                else
                  if (compareMode.equals (BasePanel.getLangString("ChartComparemodeIsBetween")))
                  {
                    elem.setCompareMode ("IsBetween");
                  }
                  else
                    if (compareMode.equals (BasePanel.getLangString("ChartComparemodeIsInTimeframe")))
                    {
                      elem.setCompareMode ("IsInTimeframe");
                    }
                    else
                      if (compareMode.equals (BasePanel.getLangString("ChartComparemodeContains")))
                      {
                        elem.setCompareMode ("Contains");
                      }
                      else
                        if (compareMode.equals (BasePanel.getLangString("ChartComparemodeContainsNot")))
                        {
                          elem.setCompareMode ("ContainsNot");
                        }
    // The value group is validated and repainted because its children's visibility changed above;
    // otherwise the newly shown fields might not be laid out.
    myConditionValueGroup.validate ();
    myConditionValueGroup.invalidate ();
    myConditionValueGroup.updateUI ();
    myConditionListModel.set (myConditionList.getSelectedIndex (), getListViewName (elem));
  }


  /**
   * With a selection, enables the mode combo and selects the label for the condition's stored
   * mode, which leads to conditionCompareModeComboBoxSelected laying out the value widgets.
   * Without one, it resets the combo to the "any" label and hides every value widget and the roles
   * button.
   */
  private void conditionListSelectionChanged ()
  {
    TRACER.log ("conditionListSelectionChanged: ");
    if (myConditionList.getSelectedIndex () != -1)
    {
      myConditionCompareModeComboBox.setEnabled (true);

      ConditionElement elem = myConditionElements.elementAt (myConditionList.getSelectedIndex ());
      if (elem.getCompareMode ().equals ("IsAny"))
      {
        myConditionCompareModeComboBox.setSelectedItem (BasePanel.getLangString("ChartComparemodeAny"));
      }
      if (elem.getCompareMode ().equals ("IsEqual"))
      {
        myConditionCompareModeComboBox.setSelectedItem (BasePanel.getLangString("ChartComparemodeIsEqual"));
      }
      if (elem.getCompareMode ().equals ("IsNotEqual"))
      {
        myConditionCompareModeComboBox.setSelectedItem (BasePanel.getLangString("ChartComparemodeIsNotEqual"));
      }
      if (elem.getCompareMode ().equals ("IsLessThan"))
      {
        myConditionCompareModeComboBox.setSelectedItem (BasePanel.getLangString("ChartComparemodeIsLesser"));
      }
      if (elem.getCompareMode ().equals ("IsLessEqualThan"))
      {
        myConditionCompareModeComboBox.setSelectedItem (BasePanel.getLangString("ChartComparemodeIsLesserEqual"));
      }
      if (elem.getCompareMode ().equals ("IsGreaterThan"))
      {
        myConditionCompareModeComboBox.setSelectedItem (BasePanel.getLangString("ChartComparemodeIsGreater"));
      }
      if (elem.getCompareMode ().equals ("IsGreaterEqualThan"))
      {
        myConditionCompareModeComboBox.setSelectedItem (BasePanel.getLangString("ChartComparemodeIsGreaterEqual"));
      }
      if (elem.getCompareMode ().equals ("IsBetween"))
      {
        myConditionCompareModeComboBox.setSelectedItem (BasePanel.getLangString("ChartComparemodeIsBetween"));
      }
      if (elem.getCompareMode ().equals ("IsInTimeframe"))
      {
        myConditionCompareModeComboBox.setSelectedItem (BasePanel.getLangString("ChartComparemodeIsInTimeframe"));
      }
      if (elem.getCompareMode ().equals ("Contains"))
      {
        myConditionCompareModeComboBox.setSelectedItem (BasePanel.getLangString("ChartComparemodeContains"));
      }
      if (elem.getCompareMode ().equals ("ContainsNot"))
      {
        myConditionCompareModeComboBox.setSelectedItem (BasePanel.getLangString("ChartComparemodeContainsNot"));
      }
      // The roles button is shown only while ServerConfiguration reports the process user server
      // as available; otherwise it stays hidden even with a selection.
      if (ServerConfiguration.isProcessUserServerAvailable ())
      {
        myConditionPortalRolesButton.setVisible (true);
      }
    }
    else
    {
      myConditionCompareModeComboBox.setSelectedItem (BasePanel.getLangString("ChartComparemodeAny"));
      myConditionCompareModeComboBox.setEnabled (false);
      myConditionCompareInTimeframeComboBox.setVisible (false);
      myConditionCompareValue1TextField.setVisible (false);
      myConditionCompareValue2TextField.setVisible (false);
      myConditionCompareAndLabel.setVisible (false);
      myConditionPortalRolesButton.setVisible (false);
    }
  }

  /**
   * Turns the localized scale label into a name such as "EveryDay" on group-by element 0; it needs
   * that element to exist. The setSelectedItem in groupByListSelectionChanged also leads here.
   */
  private void dateScaleComboBoxSelected ()
  {
    TRACER.log ("dateScaleComboBoxSelected: ");
    GroupByElement elem = myGroupByElements.elementAt (GROUP_BY_ELEM_INDEX);
    String scale = (String) myDateScaleComboBox.getSelectedItem ();

    if (scale.equals (BasePanel.getLangString("ChartForEveryMinute")))
    {
      elem.setDateScale ("EveryMinute");
    }
    if (scale.equals (BasePanel.getLangString("ChartForEveryHour")))
    {
      elem.setDateScale ("EveryHour");
    }
    if (scale.equals (BasePanel.getLangString("ChartForEveryDay")))
    {
      elem.setDateScale ("EveryDay");
    }
    if (scale.equals (BasePanel.getLangString("ChartForEveryWeek")))
    {
      elem.setDateScale ("EveryWeek");
    }
    if (scale.equals (BasePanel.getLangString("ChartForEveryMonth")))
    {
      elem.setDateScale ("EveryMonth");
    }
    if (scale.equals (BasePanel.getLangString("ChartForEveryQuarter")))
    {
      elem.setDateScale ("EveryQuarter");
    }
    if (scale.equals (BasePanel.getLangString("ChartForEveryYear")))
    {
      elem.setDateScale ("EveryYear");
    }
  }

  /**
   * Adds the tree's selected column as the single group-by element. A second add returns early,
   * and with no column selected nothing happens. The localized "Other" label is set as the join
   * group name, and selecting index 0 enables the group-by controls.
   */
  private void addGroupByButtonClicked ()
  {
    TRACER.log ("addGroupByButtonClicked()");

    SQLTableColumn col = mySQLTableTree.getSelectedSQLTableColumn ();
    if (col == null)
    {
      return;
    }

    // only one group by element is supported
    if (myGroupByListModel.getSize () == 1)
    {
      return;
    }

    GroupByElement elem = new GroupByElement(col.getTableName(), col.getColumnName());
    elem.setSqlType(col.getSqlType());
    elem.setJoinOtherToGroupName(BasePanel.getLangString("ChartOther"));
    setSQLViewCommandsForVelnonexViews(elem, col);

    myGroupByElements.add (elem);
    myGroupByListModel.addElement (getListViewName (elem));
    myGroupByList.setSelectedIndex (GROUP_BY_ELEM_INDEX);
  }

  /**
   * Compares the table name against the three built-in log table names that refreshTableView
   * creates; user and database tables match none and get no special SQL view.
   */
  private void setSQLViewCommandsForVelnonexViews(ReportDataConfigElement elem, SQLTableColumn col){
    if (col.getTableName ().equals ("Workflow log"))
    {
      setSQLViewCommandForWorkflowLogView(elem, col);
    }
    if (col.getTableName ().equals ("Module log"))
    {
      setSQLViewCommandForModuleLogView(elem, col);
    }
    if (col.getTableName ().equals ("System statistic log"))
    {
      setSQLViewCommandForSystemLogView(elem, col);
    }
  }

  /**
   * Removes the selected group-by entry from the model and the element Vector at the same index;
   * unlike the other remove handlers, it selects no neighbour afterwards.
   */
  private void removeGroupByButtonClicked ()
  {
    TRACER.log ("removeGroupByButtonClicked()");
    int index = myGroupByList.getSelectedIndex ();
    if (index == -1)
    {
      return;
    }
    myGroupByListModel.removeElementAt (index);
    myGroupByElements.remove (index);
  }


  public void run ()
  {
    TRACER.log ("run");
  }

  /**
   * Fills the three list models from the working Vectors and selects the saved data source, which
   * triggers the first table load. The grouping checkbox is set after setSelectedIndex(0), because
   * that call fires groupByListSelectionChanged, which forces the box checked; the later line puts
   * back the element's stored flag.
   */
  private void initFields ()
  {
    TRACER.log ("initFields()");

    for (int i = 0; i < myGroupByElements.size (); i++)
    {
      GroupByElement groupByElement = myGroupByElements.elementAt (i);
      myGroupByListModel.addElement (getListViewName (groupByElement));
      myGroupByList.setSelectedIndex (GROUP_BY_ELEM_INDEX);
      myDoGroupingOnEqualValues.setSelected(groupByElement.isDoGroupingOnEqualValues());
    }

    for (int i = 0; i < myShowValueElements.size (); i++)
    {
      ShowValueElement showValueElement = myShowValueElements.elementAt (i);
      myShowValueListModel.addElement (getListViewName (showValueElement));
      // Selects the first show value once at least one exists, so the details button is enabled;
      // conditions are added without a selection.
      myShowValueList.setSelectedIndex (0);
    }

    for (int i = 0; i < myConditionElements.size (); i++)
    {
      ConditionElement conditionElement = myConditionElements.elementAt (i);
      myConditionListModel.addElement (getListViewName (conditionElement));
    }

    // Copies the static flag into the checkbox and tree, so a panel opened later shows types the
    // same way as the last one.
    myShowSQLTypes.setSelected (showSQLTypes);
    mySQLTableTree.setShowSQLTypes (showSQLTypes);

    // A null, "VelnonexLog" or "SystemLog" type selects the log source, and "DBConnector" selects
    // the stored module name. Setting the item fires dataSourceSelected, which loads the table
    // tree. Any other type selects nothing here, so no tables are loaded.
    if (!(myConfig.getDataConfig ().getDataSourceType () == null
        || myConfig.getDataConfig ().getDataSourceType ().equalsIgnoreCase ("VelnonexLog")
        || myConfig.getDataConfig ().getDataSourceType ().equalsIgnoreCase ("SystemLog")))
    {
      if (myConfig.getDataConfig ().getDataSourceType ().equalsIgnoreCase ("DBConnector"))
      {
        myDataSourceComboBox.setSelectedItem (myConfig.getDataConfig ().getDataSourceReference ());
      }
    }
    else
    {
      myDataSourceComboBox.setSelectedItem (DATA_SOURCE_IS_LOG);
    }
  }

  /**
   * Reloads the column tree for the combo's current entry; this runs on every action event of the
   * data source combo.
   */
  private void dataSourceSelected ()
  {
    TRACER.log ("dataSourceSelected()");

    String item = (String) myDataSourceComboBox.getSelectedItem ();
    refreshTableView(item);
  }

  /**
   * Fills the tree with a table-name-to-columns map built in insertion order. The log entry gives
   * the built-in log tables and, with the "Process Data Logger" right, the server's logger tables;
   * any other name is read as a module and its database metadata is loaded. On an exception an
   * error is shown and setTables is skipped.
   */
  private void refreshTableView (String name)
  {
    TRACER.log ("refreshTableView(" + name + ")");
    // The tree is put into its loading state before any server call, so the user sees a pending
    // load while the tables are fetched.
    mySQLTableTree.setLoadingState ();
    if (name.equalsIgnoreCase (DATA_SOURCE_IS_LOG))
    {
      LinkedHashMap<String, Vector<SQLTableColumn>> tableMap = new LinkedHashMap<> ();


      try
      {
        I_IBISClientInterface client = IBISClient.getInstanceIgnoreConnectionErrors();

        // The three built-in tables need the "System Log" use right; without it the log source
        // offers only the logger tables, or nothing at all.
        if (CurrentUser.hasUseRight ("System Log"))
        {
          Vector<SQLTableColumn> columns = new Vector<> ();
          //Create the built-in IS log tables
          columns.add (new SQLTableColumn ("Module log", "Name", java.sql.Types.VARCHAR));
          columns.add (new SQLTableColumn ("Module log", "Start", java.sql.Types.BIGINT));
          columns.add (new SQLTableColumn ("Module log", "Duration", java.sql.Types.BIGINT));
          columns.add (new SQLTableColumn ("Module log", "Message", java.sql.Types.VARCHAR));
          columns.add (new SQLTableColumn ("Module log", "Node", java.sql.Types.VARCHAR));
          tableMap.put ("Module log", columns);

          columns = new Vector<> ();
          // The system statistic columns are created under localized names, so
          // setSQLViewCommandForSystemLogView has to compare against localized strings too.
          columns.add (new SQLTableColumn ("System statistic log", BasePanel.getLangString("ChartColumnLogTime"), java.sql.Types.BIGINT));
          columns.add (new SQLTableColumn ("System statistic log", BasePanel.getLangString("ChartColumnCPUUsage"), java.sql.Types.BIGINT));
          columns.add (new SQLTableColumn ("System statistic log", BasePanel.getLangString("ChartColumnMemoryUsage"), java.sql.Types.BIGINT));
          columns.add (new SQLTableColumn ("System statistic log", BasePanel.getLangString("ChartColumnISMemoryUsage"), java.sql.Types.BIGINT));
          columns.add (new SQLTableColumn ("System statistic log", BasePanel.getLangString("ChartColumnHarddiscUsage"), java.sql.Types.BIGINT));
          columns.add (new SQLTableColumn ("System statistic log", BasePanel.getLangString("ChartColumnSwapUsage"), java.sql.Types.BIGINT));
          columns.add (new SQLTableColumn ("System statistic log", BasePanel.getLangString("ChartColumnProcessingWorkflows"), java.sql.Types.BIGINT));
          columns.add (new SQLTableColumn ("System statistic log", BasePanel.getLangString("ChartColumnConcurrentUser"), java.sql.Types.BIGINT));
          columns.add (new SQLTableColumn ("System statistic log", BasePanel.getLangString("ChartColumnNode"), java.sql.Types.VARCHAR));
          columns.add (new SQLTableColumn ("System statistic log", BasePanel.getLangString("ChartColumnISNonHeapMemoryUsage"), java.sql.Types.BIGINT));
          columns.add (new SQLTableColumn ("System statistic log", BasePanel.getLangString("ChartColumnFreeHardDiskSize"), java.sql.Types.BIGINT));
          columns.add (new SQLTableColumn ("System statistic log", BasePanel.getLangString("ChartColumnVelnonexSize"), java.sql.Types.BIGINT));
          tableMap.put ("System statistic log", columns);

          columns = new Vector<> ();
          columns.add (new SQLTableColumn ("Workflow log", "Name", java.sql.Types.VARCHAR));
          columns.add (new SQLTableColumn ("Workflow log", "Start", java.sql.Types.BIGINT));
          columns.add (new SQLTableColumn ("Workflow log", "Duration", java.sql.Types.BIGINT));
          columns.add (new SQLTableColumn ("Workflow log", "Message", java.sql.Types.VARCHAR));
          columns.add (new SQLTableColumn ("Workflow log", "Status", java.sql.Types.BIGINT));
          columns.add (new SQLTableColumn ("Workflow log", "Owner", java.sql.Types.VARCHAR));
          columns.add (new SQLTableColumn ("Workflow log", "Priority", java.sql.Types.BIGINT));
          columns.add (new SQLTableColumn ("Workflow log", "Node", java.sql.Types.VARCHAR));
          tableMap.put ("Workflow log", columns);
        }

        if (CurrentUser.hasUseRight ("Process Data Logger"))
        {
          // Asks the server for the logger table names, then for each table asks for its column
          // description with a key made of "alltablesnosize", "@@@" and the table name.
          Vector<String> tables = client.getObjectList (CurrentUser.getName (), "", "log_tables_names");


          for (int i = 0; i < tables.size (); i++)
          {
            String tableName = tables.elementAt (i);
            TRACER.log ("TABLE:" + tableName);

            Vector<SQLTableColumn> columns = new Vector<> ();
            String columnsStr = client.getObject (CurrentUser.getName (), "",
                "alltablesnosize" + "@@@" + tableName);

            // The response string is turned into bytes with the server encoding before it is
            // parsed into a dom4j document.
            Document columnsDoc = XmlUtil.getDocument(columnsStr.getBytes(ServerConfiguration.getServerEncoding()));


            List<Node> cols = columnsDoc.selectNodes ("/Response/Column");
            for (Node col : cols)
            {
              Element elem = (Element) col;
              // Each Column element needs a numeric SQLtype attribute; a missing or non-numeric
              // value throws, and the whole load ends in the catch with no tables set.
              int sqlType = Integer.parseInt (elem.attributeValue ("SQLtype"));

              columns.add (new SQLTableColumn (tableName, elem.attributeValue ("name"), sqlType));
            }
            tableMap.put (tableName, columns);
          }
        }

        mySQLTableTree.setTables (tableMap);

      }
      catch (Exception ex)
      {
        IBISMessage.getInstance ().showErrorByKey ("ErrorOccured", ex);
      }
    }
    else
    {
      LinkedHashMap<String, Vector<SQLTableColumn>> tableMap = new LinkedHashMap<> ();

      try
      {
        // Returns null when the module cannot be found; calling asXML on it then throws, and the
        // failure ends in the error message below.
        Document tableData = getTableMetadata (name);

        TRACER.log (tableData.asXML ());

        // Table elements sit two levels below the MetaData root, and each child of a table element
        // is one column whose name is the column name and whose DATA_TYPE child holds the
        // java.sql.Types code.
        List<Node> tableNodes = tableData.getRootElement ().selectNodes ("/MetaData/*/*");

        for (Node tableNode : tableNodes)
        {
          String tname = tableNode.getName ();

          // A table reported under the "InvalidXmlName" element name is left out of the tree.
          if ("InvalidXmlName".equals (tname))
            continue;

          Vector<SQLTableColumn> columns = new Vector<> ();

          List<Node> columnNodes = tableNode.selectNodes ("*");
          for (Node columnNode : columnNodes)
          {
            String cName = columnNode.getName ();
            int cType = Integer.parseInt (columnNode.selectSingleNode ("DATA_TYPE").getText ());

            columns.add (new SQLTableColumn (tname, cName, cType));
          }

          tableMap.put (tname, columns);
        }

        mySQLTableTree.setTables (tableMap);
      }
      catch (Exception ex)
      {
        IBISMessage.getInstance ().showErrorByKey ("ErrorOccured", ex);
      }
    }
  }


  /**
   * Asks a worker for a database module's table metadata. The request is a DB_Wizard element with
   * Action METADATA, carrying a copy of the module's property document under ConnectionProperties;
   * it is compressed and sent as the "db_wizard_action" action. It returns the first result
   * document, or null when there is no module editor, no module node or no property handler.
   */
  protected Document getTableMetadata (String moduleName)
  {
    Document meta = null;
    if (BasePanel.getModuleEditorPanel () != null)
    {
      ModuleTreeNode moduleTreeNode = BasePanel.getModuleEditorPanel ().getServerModuleTree ().findModuleTreeNode (moduleName);
      if (moduleTreeNode != null)
      {
        ModulePropertyHandler moduleProperties = ServerModules.getInstance ().getModulePropertyHandler (moduleTreeNode);
        
        if (moduleProperties != null)
        {
          
          String fileName = "db_wizard_action";
          Document inputParam = DocumentHelper.createDocument (DocumentHelper.createElement ("DB_Wizard"));

          inputParam.getRootElement ().addAttribute ("Action", "METADATA");

          Document properties = moduleProperties.getDocument();

          Element prop = DocumentHelper.createElement ("ConnectionProperties");

          // createCopy puts a copy of the properties root into the request, so adding it under
          // ConnectionProperties does not detach it from the module's own document.
          prop.add (properties.getRootElement ().createCopy ());
          inputParam.getRootElement ().add (prop);

          String fileType = XmlUtil.compressDocument (inputParam, "DB_Wizard");

          Document[] result = WorkerUtil.getDocuments (fileType, new String[]{fileName});

          meta = result[0];
        }
      }
    }

    return (meta);
  }



  private String getListViewName (GroupByElement elem)
  {
    return elem.getTableAndColumnName ();
  }

  /**
   * Builds the condition's list string from the table-and-column name, the mode and its values.
   * IsEqual with value 5 gives the name followed by = "5", IsBetween with 1 and 9 gives "1" <=
   * name <= "9", IsInTimeframe appends the localized timeframe in parentheses, and IsAny shows the
   * name alone.
   */
  private String getListViewName (ConditionElement elem)
  {
    String name = elem.getTableAndColumnName ();

    if (elem.getCompareMode ().equals ("IsEqual"))
    {
      name = elem.getTableAndColumnName () + " = \"" + elem.getCompareValue1 () + "\"";
    }
    else
      if (elem.getCompareMode ().equals ("IsGreaterEqualThan"))
      {
        name = elem.getTableAndColumnName () + " >= \"" + elem.getCompareValue1 () + "\"";
      }
      else
        if (elem.getCompareMode ().equals ("Contains"))
        {
          name = elem.getTableAndColumnName () + " " + BasePanel.getLangString("ChartComparemodeContains") + " \"" + elem.getCompareValue1 () + "\"";
        }
        else
          if (elem.getCompareMode ().equals ("ContainsNot"))
          {
            name = elem.getTableAndColumnName () + " " + BasePanel.getLangString("ChartComparemodeContainsNot") + " \"" + elem.getCompareValue1 () + "\"";
          }
          else
            if (elem.getCompareMode ().equals ("IsGreaterThan"))
            {
              name = elem.getTableAndColumnName () + " > \"" + elem.getCompareValue1 () + "\"";
            }
            else
              if (elem.getCompareMode ().equals ("IsLessEqualThan"))
              {
                name = elem.getTableAndColumnName () + " <= \"" + elem.getCompareValue1 () + "\"";
              }
              else
                if (elem.getCompareMode ().equals ("IsLessThan"))
                {
                  name = elem.getTableAndColumnName () + " < \"" + elem.getCompareValue1 () + "\"";
                }
                else
                  if (elem.getCompareMode ().equals ("IsNotEqual"))
                  {
                    name = elem.getTableAndColumnName () + " != \"" + elem.getCompareValue1 () + "\"";
                  }
                  else
                    if (elem.getCompareMode ().equals ("IsBetween"))
                    {
                      name = "\"" + elem.getCompareValue1 () + "\" <= " + elem.getTableAndColumnName () + " <= \"" + elem.getCompareValue2 () + "\"";
                    }
                    else
                      if (elem.getCompareMode ().equals ("IsInTimeframe"))
                      {
                        if (elem.getCompareValue1 ().equals ("CurrentDay"))
                        {
                          name = elem.getTableAndColumnName () + " ( " + BasePanel.getLangString("ChartTimeframeCurrentDay")+" )";
                        }
                        else
                          if (elem.getCompareValue1 ().equals ("CurrentWeek"))
                          {
                            name = elem.getTableAndColumnName () + " ( " + BasePanel.getLangString("ChartTimeframeCurrentWeek")+" )";
                          }
                          else
                            if (elem.getCompareValue1 ().equals ("CurrentMonth"))
                            {
                              name = elem.getTableAndColumnName () + " ( " + BasePanel.getLangString("ChartTimeframeCurrentMonth")+" )";
                            }
                            else
                              if (elem.getCompareValue1 ().equals ("CurrentQuarter"))
                              {
                                name = elem.getTableAndColumnName () + " ( " + BasePanel.getLangString("ChartTimeframeCurrentQuarter")+" )";
                              }
                              else
                                if (elem.getCompareValue1 ().equals ("CurrentYear"))
                                {
                                  name = elem.getTableAndColumnName () + " ( " + BasePanel.getLangString("ChartTimeframeCurrentYear")+" )";
                                }
                                else
                                  if (elem.getCompareValue1 ().equals ("Last24Hours"))
                                  {
                                    name = elem.getTableAndColumnName () + " ( " + BasePanel.getLangString("ChartTimeframeLast24Hours")+" )";
                                  }
                                  else
                                    if (elem.getCompareValue1 ().equals ("Last30Days"))
                                    {
                                      name = elem.getTableAndColumnName () + " ( " + BasePanel.getLangString("ChartTimeframeLast30Days")+" )";
                                    }
                                    else
                                      if (elem.getCompareValue1 ().equals ("Last365Days"))
                                      {
                                        name = elem.getTableAndColumnName () + " ( " + BasePanel.getLangString("ChartTimeframeLast365Days")+" )";
                                      }
                                      else
                                        if (elem.getCompareValue1 ().equals ("Last7Days"))
                                        {
                                          name = elem.getTableAndColumnName () + " ( " + BasePanel.getLangString("ChartTimeframeLast7Days")+" )";
                                        }
                                        else
                                          if (elem.getCompareValue1 ().equals ("LastMonth"))
                                          {
                                            name = elem.getTableAndColumnName () + " ( " + BasePanel.getLangString("ChartTimeframeLastMonth")+" )";
                                          }
                                          else
                                            if (elem.getCompareValue1 ().equals ("LastQuarter"))
                                            {
                                              name = elem.getTableAndColumnName () + " ( " + BasePanel.getLangString("ChartTimeframeLastQuarter")+" )";
                                            }
                                            else
                                              if (elem.getCompareValue1 ().equals ("LastYear"))
                                              {
                                                name = elem.getTableAndColumnName () + " ( " + BasePanel.getLangString("ChartTimeframeLastYear")+" )";
                                              }
                                              else
                                                if (elem.getCompareValue1 ().equals ("LastWeek"))
                                                {
                                                  name = elem.getTableAndColumnName () + " ( " + BasePanel.getLangString("ChartTimeframeLastWeek")+" )";
                                                }
                      }
    // Portal roles are appended after " : " and separated by commas, so roles [a, b] add " : a,
    // b"; an empty list adds nothing.
    List<String> roles = elem.getPortalRoles ();
    if (!roles.isEmpty ())
    {
      name = name + " : ";
      for (int i = 0; i < roles.size (); i++)
      {
        String role = roles.get (i);
        name = name + role;
        if (i != roles.size () - 1)
        {
          name = name + ", ";
        }
      }
    }
    return name;
   }

  /**
   * Puts the localized label of the calculate mode in front of the column name; Sum, for example,
   * gives the "sum of" label, a space and the table-and-column name. A mode that matches none of
   * the six gives no prefix and no space.
   */
  private String getListViewName (ShowValueElement showValueElement)
  {
    String name = "";
    if (showValueElement.getCalculateMode ().equals ("Average"))
    {
      name = BasePanel.getLangString("ChartAverageOf");
    }
    if (showValueElement.getCalculateMode ().equals ("Count"))
    {
      name = BasePanel.getLangString("ChartCountOf");
    }
    if (showValueElement.getCalculateMode ().equals ("MaxValue"))
    {
      name = BasePanel.getLangString("ChartMaxOf");
    }
    if (showValueElement.getCalculateMode ().equals ("MinValue"))
    {
      name = BasePanel.getLangString("ChartMinOf");
    }
    if (showValueElement.getCalculateMode ().equals ("Sum"))
    {
      name = BasePanel.getLangString("ChartSumOf");
    }
    if (showValueElement.getCalculateMode ().equals ("Original"))
    {
      name = BasePanel.getLangString("ChartOriginalValuesOf");
    }
    if (StringUtil.isSet (name))
    {
      name = name + " ";
    }

    name = name + showValueElement.getTableAndColumnName ();
    return name;
  }

  /**
   * With a selection, enables the sort button, the grouping checkbox and the date scale, and
   * checks the grouping box. For a time series it also selects the label of element 0's stored
   * scale; a scale that matches none of the seven leaves the combo as it was. With no selection,
   * all of these are cleared and disabled.
   */
  private void groupByListSelectionChanged ()
  {
    TRACER.log ("groupByListSelectionChanged: ");

    if (myGroupByList.getSelectedIndex () != -1)
    {
      myGroupBySortButton.setEnabled (true);
      myDoGroupingOnEqualValues.setEnabled(true);
      // Checking the box here overrides the element's stored flag, which is why initFields sets
      // the stored value again right after it selects the entry.
      myDoGroupingOnEqualValues.setSelected(true);
      myDateScaleComboBox.setEnabled (true);
      myDateScaleLabel.setEnabled (true);

      if (myCurrentGroupByType.equals ("timeserie"))
      {
        GroupByElement elem = myGroupByElements.elementAt (GROUP_BY_ELEM_INDEX);
        if (elem.getDateScale ().equals ("EveryMinute"))
        {
          myDateScaleComboBox.setSelectedItem (BasePanel.getLangString("ChartForEveryMinute"));
        }
        else
          if (elem.getDateScale ().equals ("EveryHour"))
          {
            myDateScaleComboBox.setSelectedItem (BasePanel.getLangString("ChartForEveryHour"));
          }
          else
            if (elem.getDateScale ().equals ("EveryDay"))
            {
              myDateScaleComboBox.setSelectedItem (BasePanel.getLangString("ChartForEveryDay"));
            }
            else
              if (elem.getDateScale ().equals ("EveryWeek"))
              {
                myDateScaleComboBox.setSelectedItem (BasePanel.getLangString("ChartForEveryWeek"));
              }
              else
                if (elem.getDateScale ().equals ("EveryMonth"))
                {
                  myDateScaleComboBox.setSelectedItem (BasePanel.getLangString("ChartForEveryMonth"));
                }
                else
                  if (elem.getDateScale ().equals ("EveryQuarter"))
                  {
                    myDateScaleComboBox.setSelectedItem (BasePanel.getLangString("ChartForEveryQuarter"));
                  }
                  else
                    if (elem.getDateScale ().equals ("EveryYear"))
                    {
                      myDateScaleComboBox.setSelectedItem (BasePanel.getLangString("ChartForEveryYear"));
                    }
      }
    }
    else
    {
      myGroupBySortButton.setEnabled (false);
      myDoGroupingOnEqualValues.setSelected(false);
      myDoGroupingOnEqualValues.setEnabled(false);
      myDateScaleComboBox.setEnabled (false);
      myDateScaleLabel.setEnabled (false);
    }
  }

  /**
   * The details button is usable only while a show value is selected, because
   * showValueElementDetailsClicked edits the selected element.
   */
  private void showValueListSelectionChanged ()
  {
    if (myShowValueList.getSelectedIndex () != -1)
    {
      myShowValueDetailsButton.setEnabled (true);
    }
    else
    {
      myShowValueDetailsButton.setEnabled (false);
    }
  }

  /**
   * Adds the selected tree column as a show value and picks its calculate mode. In a Table report
   * with grouping unchecked it uses "Original"; otherwise a numeric column such as BIGINT or
   * DOUBLE gets "Sum", and any other type, such as VARCHAR, gets "Count". The new entry is then
   * selected.
   */
  private void addShowValueButtonClicked ()
  {
    TRACER.log ("addShowValueButtonClicked()");

    SQLTableColumn col = mySQLTableTree.getSelectedSQLTableColumn ();

    if (col == null)
    {
      return;
    }

    String calculateMode = null;

    //for table with kept original values the "original" mode is set
    if (myCurrentReportType.equals ("Table")
        && !myDoGroupingOnEqualValues.isSelected())
    {
      calculateMode = "Original";
    }
    else
    {
      calculateMode = "Count";
      TRACER.log ("TYPE:" + col.getSqlType ());
      // sql types for numeric values
      if (col.getSqlType () == java.sql.Types.BIGINT
          || col.getSqlType () == java.sql.Types.DECIMAL
          || col.getSqlType () == java.sql.Types.DOUBLE
          || col.getSqlType () == java.sql.Types.FLOAT
          || col.getSqlType () == java.sql.Types.INTEGER
          || col.getSqlType () == java.sql.Types.NUMERIC
          || col.getSqlType () == java.sql.Types.REAL
          || col.getSqlType () == java.sql.Types.SMALLINT
          || col.getSqlType () == java.sql.Types.TINYINT)
      {
        calculateMode = "Sum";
      }
    }
    TRACER.log ("calculate:" + calculateMode);
    ShowValueElement elem = new ShowValueElement(col.getTableName(), col.getColumnName(), calculateMode);
    setSQLViewCommandsForVelnonexViews(elem, col);
    // The translatable view name is taken from the list string built now, so it carries the
    // calculate mode label of the moment the value was added.
    elem.setTranslatableViewName (new TranslatableText (getListViewName (elem)));
    elem.setSqlType (col.getSqlType ());
    myShowValueElements.add (elem);
    myShowValueListModel.addElement (getListViewName (elem));
    myShowValueList.setSelectedIndex (myShowValueListModel.size () - 1);
  }

  //switches all show values to their original values
  private void GroupingOnEqualValuesIsDeselected ()
  {
    if (myShowValueElements.size() > 0)
    {
      // rebuild the list with the new calculate modes
      myShowValueListModel.clear();
      myShowValueList.clearSelection();
    }

    for (int i = 0; i < myShowValueElements.size (); i++)
    {
      ShowValueElement showValueElement =
        myShowValueElements.elementAt(i);

      showValueElement.setCalculateMode("Original");
      myShowValueListModel.addElement(getListViewName(showValueElement));
    }
    myShowValueList.setSelectedIndex(myShowValueListModel.size() - 1);
  }

  /**
   * Gives every show value the mode that a fresh add would choose, "Sum" for the nine numeric SQL
   * types and "Count" for all others, and rebuilds the list strings; earlier modes are
   * overwritten.
   */
  private void GroupingOnEqualValuesIsSelected ()
  {

    if (myShowValueElements.size() > 0)
    {
      // rebuild the list with the new calculate modes
      myShowValueListModel.clear();
      myShowValueList.clearSelection();
    }

    for (int i = 0; i < myShowValueElements.size (); i++)
    {
      ShowValueElement showValueElement =
             myShowValueElements.elementAt(i);

      String calculateMode = "Count";
     TRACER.log("TYPE:" + showValueElement.getSqlType());
     if (showValueElement.getSqlType() == java.sql.Types.BIGINT
             || showValueElement.getSqlType()  == java.sql.Types.DECIMAL
             || showValueElement.getSqlType() == java.sql.Types.DOUBLE
             || showValueElement.getSqlType() == java.sql.Types.FLOAT
             || showValueElement.getSqlType()  == java.sql.Types.INTEGER
             || showValueElement.getSqlType() == java.sql.Types.NUMERIC
             || showValueElement.getSqlType() == java.sql.Types.REAL
             || showValueElement.getSqlType() == java.sql.Types.SMALLINT
             || showValueElement.getSqlType() == java.sql.Types.TINYINT)
     {
       calculateMode = "Sum";
     }
     showValueElement.setCalculateMode(calculateMode);
     myShowValueListModel.addElement(getListViewName(showValueElement));
   }

   myShowValueList.setSelectedIndex (myShowValueListModel.size () - 1);
  }

  /**
   * Flags the element as a special SQL view and stores the qualified log-table expression for its
   * display column. "Duration" becomes end time minus start time, joined with "-". A column name
   * that matches none of these keeps the flag but gets no command.
   */
  private void setSQLViewCommandForWorkflowLogView(ReportDataConfigElement elem, SQLTableColumn col)
  {
    elem.setSpecialSQLView(true);

    if (col.getColumnName ().equals ("GlobalProcessID"))
    {
      elem.setSpecialSQLViewCommand(
          VelnonexLogTableDef.IS_GLOBAL_PID.qualified());
    }
    if (col.getColumnName ().equals ("ProcessID"))
    {
      elem.setSpecialSQLViewCommand(
          VelnonexLogTableDef.IS_WORKFLOW_ID.qualified());
    }
    if (col.getColumnName ().equals ("Name"))
    {
      elem.setSpecialSQLViewCommand(
          VelnonexLogTableDef.IS_WORKFLOW_NAME.qualified());
    }
    if (col.getColumnName ().equals ("Start"))
    {
      elem.setSpecialSQLViewCommand(VelnonexLogTableDef.IS_START_TIME.qualified());
    }
    if (col.getColumnName ().equals ("Duration"))
    {
      elem.setSpecialSQLViewCommand(VelnonexLogTableDef.IS_ENDTIME.qualified() + "-" + VelnonexLogTableDef.IS_START_TIME.qualified());
    }
    if (col.getColumnName ().equals ("Message"))
    {
      elem.setSpecialSQLViewCommand(
          VelnonexLogTableDef.IS_MESSAGE.qualified());
    }
    if (col.getColumnName ().equals ("Status"))
    {
      elem.setSpecialSQLViewCommand(
          VelnonexLogTableDef.IS_SUCCESS.qualified());
    }
    if (col.getColumnName ().equals ("Owner"))
    {
      elem.setSpecialSQLViewCommand(
          VelnonexLogTableDef.IS_OWNER.qualified());
    }
    if (col.getColumnName ().equals ("Priority"))
    {
      elem.setSpecialSQLViewCommand(
          VelnonexLogTableDef.IS_PRIORITY.qualified());
    }
    if (col.getColumnName ().equals ("Node"))
    {
      elem.setSpecialSQLViewCommand(
          VelnonexLogTableDef.IS_NODE.qualified());
    }
  }

  /**
   * Same mapping as the workflow log, using the VelnonexWorkflowTableDef columns for the "Module
   * log" display names; "Duration" is again end time minus start time.
   */
  private void setSQLViewCommandForModuleLogView(ReportDataConfigElement elem, SQLTableColumn col)
  {
    elem.setSpecialSQLView(true);

      if (col.getColumnName ().equals ("Name"))
      {
        elem.setSpecialSQLViewCommand(
            VelnonexWorkflowTableDef.IS_MODULE_NAME.qualified());
      }
      if (col.getColumnName ().equals ("Start"))
      {
        elem.setSpecialSQLViewCommand(
            VelnonexWorkflowTableDef.IS_START_TIME.qualified());
      }
      if (col.getColumnName ().equals ("Duration"))
      {
        elem.setSpecialSQLViewCommand(
            VelnonexWorkflowTableDef.IS_END_TIME.qualified() +
            "-" + VelnonexWorkflowTableDef.IS_START_TIME.qualified());
      }
      if (col.getColumnName ().equals ("Message"))
      {
        elem.setSpecialSQLViewCommand(
            VelnonexWorkflowTableDef.IS_MESSAGE.qualified());
      }
      if (col.getColumnName ().equals ("Node"))
      {
        elem.setSpecialSQLViewCommand(
            VelnonexWorkflowTableDef.IS_NODE.qualified());
      }
  }

  /**
   * Maps the i18n key of each system statistic column label to its qualified column; the keys
   * match those refreshTableView uses when it creates the columns.
   */
  private static final Map<String, String> chartColumnNameI18nKey2SpecialSqlView =
      new HashMap<>();

  static {
    chartColumnNameI18nKey2SpecialSqlView.put("ChartColumnLogTime",
        VelnonexSystemStatisticLogTableDef.IS_LOG_TIME.qualified());
    chartColumnNameI18nKey2SpecialSqlView.put("ChartColumnCPUUsage",
        VelnonexSystemStatisticLogTableDef.IS_CPU_USAGE.qualified());
    chartColumnNameI18nKey2SpecialSqlView.put("ChartColumnMemoryUsage",
        VelnonexSystemStatisticLogTableDef.IS_MEMORY_USAGE.qualified());
    chartColumnNameI18nKey2SpecialSqlView.put("ChartColumnISMemoryUsage",
        VelnonexSystemStatisticLogTableDef.IS_ISMEMORY_USAGE.qualified());
    chartColumnNameI18nKey2SpecialSqlView.put("ChartColumnHarddiscUsage",
        VelnonexSystemStatisticLogTableDef.IS_HARDDISK_USAGE.qualified());
    chartColumnNameI18nKey2SpecialSqlView.put("ChartColumnSwapUsage",
        VelnonexSystemStatisticLogTableDef.IS_SWAP_USAGE.qualified());
    chartColumnNameI18nKey2SpecialSqlView.put("ChartColumnProcessingWorkflows",
        VelnonexSystemStatisticLogTableDef.IS_ISPROCESSING_WORKFLOWS.qualified());
    chartColumnNameI18nKey2SpecialSqlView.put("ChartColumnConcurrentUser",
        VelnonexSystemStatisticLogTableDef.IS_CONCURRENT_USER.qualified());
    chartColumnNameI18nKey2SpecialSqlView.put("ChartColumnNode",
        VelnonexSystemStatisticLogTableDef.IS_NODE.qualified());
    chartColumnNameI18nKey2SpecialSqlView.put("ChartColumnISNonHeapMemoryUsage",
        VelnonexSystemStatisticLogTableDef.IS_NON_HEAP_ISMEMORY_USAGE.qualified());
    chartColumnNameI18nKey2SpecialSqlView.put("ChartColumnFreeHardDiskSize",
        VelnonexSystemStatisticLogTableDef.IS_FREEHARDDISKSIZE.qualified());
    chartColumnNameI18nKey2SpecialSqlView.put("ChartColumnVelnonexSize",
        VelnonexSystemStatisticLogTableDef.IS_INUBITSIZE.qualified());
  }

  /**
   * Looks up each key's localized label and compares it with the column name, because the columns
   * were created under localized names; the first match sets the command, and a column that
   * matches none keeps only the special view flag.
   */
  private void setSQLViewCommandForSystemLogView(ReportDataConfigElement elem, SQLTableColumn col)
  {
    elem.setSpecialSQLView(true);

    for (Map.Entry<String, String> entry : chartColumnNameI18nKey2SpecialSqlView.entrySet()) {
      if (BasePanel.getLangString(entry.getKey()).equals(col.getColumnName())) {
        elem.setSpecialSQLViewCommand(entry.getValue());
        break;
      }
    }
  }

  /**
   * Also used by the move actions, which depend on it removing the entry at the same index from
   * both the model and the Vector before they reinsert it.
   */
  private void removeShowValueButtonClicked ()
  {
    int index = myShowValueList.getSelectedIndex ();
    if (index == -1)
    {
      return;
    }
    myShowValueListModel.removeElementAt (index);
    myShowValueElements.remove (index);

    if (myShowValueListModel.size () > index - 1)
    {
      myShowValueList.setSelectedIndex (index - 1);
    }
  }

  /**
   * Copies the current grouping checkbox state into the selected show value before opening
   * ShowValueDetailsDialog, so the dialog sees whether values are grouped. If the dialog is not
   * canceled, its settings are stored in the element and the list string is rebuilt.
   */
  private void showValueElementDetailsClicked ()
  {
    int index = myShowValueList.getSelectedIndex ();
    if (index == -1)
    {
      return;
    }
    ShowValueElement elem = myShowValueElements.elementAt (index);
    elem.setDoGroupingOnEqualValues(
        myDoGroupingOnEqualValues.isSelected());

    JFrame frame = BasePanel.myIBISConfigurationSuite.getParentFrame ();
    ShowValueDetailsDialog dialog = new ShowValueDetailsDialog (frame, elem, myCurrentReportType);
    dialog.pack ();
    dialog.setLocationRelativeTo (frame);

     // Pie, Pie3D, Ring and Dialchart reports get the smaller 340x330 dialog and all others
     // 570x440; setSize after pack replaces the packed size.
     if (!myCurrentReportType.equalsIgnoreCase("Dialchart") &&
        !myCurrentReportType.equalsIgnoreCase("Pie") &&
        !myCurrentReportType.equalsIgnoreCase("Pie3D") &&
        !myCurrentReportType.equalsIgnoreCase("Ring"))
    {
      dialog.setSize (570, 440);
    }
    else
    {
      dialog.setSize (340, 330);
    }

    dialog.setVisible (true);
    if (dialog.isCanceled ())
    {
      return;
    }
    dialog.storeConfig (elem);
    myShowValueListModel.set (index, getListViewName (elem));
  }


  /**
   * Opens the sort dialog for the selected group-by element, and only for "category" grouping. The
   * current show value strings are passed so the dialog can list them; table reports get a
   * 425-pixel-high dialog and others 395.
   */
  private void groupBySortDetailsClicked ()
  {
    int index = myGroupByList.getSelectedIndex ();
    if (index == -1)
    {
      return;
    }

    if(!myCurrentGroupByType.equals("category"))
    {
      return;
    }

    GroupByElement elem = myGroupByElements.elementAt (index);
    JFrame frame = BasePanel.myIBISConfigurationSuite.getParentFrame ();
    Vector<String> showValueNames = new Vector<> ();

    for (int i = 0; i < myShowValueElements.size (); i++)
    {
      ShowValueElement showValueElement = myShowValueElements.elementAt (i);
      showValueNames.add (getListViewName (showValueElement));
    }
    GroupByCategorySortDialog dialog = new GroupByCategorySortDialog (frame, elem, showValueNames, myConfig);
    dialog.pack ();
    dialog.setLocationRelativeTo (frame);

    if (myConfig.getMajorType ().equals (ReportConfig.ReportMajorType.TABLE))
    {
      dialog.setSize (390, 425);
    }
    else
    {
      dialog.setSize (390, 395);
    }

    dialog.setVisible (true);
    if (dialog.isCanceled ())
    {
      return;
    }
    dialog.storeConfig (elem);
    myGroupByListModel.set (index, getListViewName (elem));
  }

  /**
   * Writes the working lists and the data source choice into the given config. For a Table report
   * with category grouping, the checkbox state is first stored in the selected group-by element,
   * since clicks on the box alone only change the show value modes.
   */
  public void storeConfig (ReportConfig config)
  {
    if(myConfig.getReportType().equals("Table")){
      int index = myGroupByList.getSelectedIndex();
      if (index != -1 && myCurrentGroupByType.equals("category"))
      {
        GroupByElement elem = myGroupByElements.elementAt(index);
        elem.setDoGroupingOnEqualValues(myDoGroupingOnEqualValues.isSelected());
      }
    }

    config.getDataConfig ().setGroupByElements (myGroupByElements);
    config.getDataConfig ().setShowValueElements (myShowValueElements);
    config.getDataConfig ().setConditionElements (myConditionElements);

    // The log source is always stored as "VelnonexLog", so a config loaded as "SystemLog" is saved
    // as "VelnonexLog". Any other entry is stored as "DBConnector" with the module name as
    // reference.
    if (((String) myDataSourceComboBox.getSelectedItem ()).equalsIgnoreCase (DATA_SOURCE_IS_LOG))
    {
      config.getDataConfig ().setDataSourceType ("VelnonexLog");
    }
    else
    {
      config.getDataConfig ().setDataSourceType ("DBConnector");
      config.getDataConfig ().setDataSourceReference ((String) myDataSourceComboBox.getSelectedItem ());
    }
  }

  /**
   * Applies a report type: category grouping shows the sort button, and the grouping checkbox only
   * for "Table"; time series shows the date scale instead. It also retitles the group-by and value
   * boxes. Existing elements are not checked or changed, so validateData is what catches a
   * group-by column that does not suit a time series.
   */
  public void reportTypeChanged (String reportType)
  {
    TRACER.log ("reportTypeChanged: " + reportType);

    //based on the reportType the title for the groupby group must be changed
    String groupByType = ReportConfig.getGroupByConfigType (reportType);
    myCurrentGroupByType = groupByType;
    myCurrentReportType = reportType;

    try
    {
      //show/hide the sort and date scale controls
      if (groupByType.equals ("category"))
      {
        myGroupBySortButton.setVisible (true);

        //display the doGroupingOnEqualValues only if it is a table
        if (reportType.equals ("Table"))
        {
          myDoGroupingOnEqualValues.setVisible (true);
        }
        else
        {
          myDoGroupingOnEqualValues.setVisible (false);
        }
        myDateScaleComboBox.setVisible (false);
        myDateScaleLabel.setVisible (false);
      }
      if (groupByType.equals ("timeserie"))
      {
        myGroupBySortButton.setVisible (false);
        myDoGroupingOnEqualValues.setVisible (false);
        myDateScaleComboBox.setVisible (true);
        myDateScaleLabel.setVisible (true);
      }

      TRACER.debug ("CLASSNAME" + myGroupGroupBox.getBorder ().getClass ().getName ());

      // Both group boxes must have a CompoundBorder with a TitledBorder inside; any other border
      // makes the cast throw, the exception is traced and the titles keep their old text.
      CompoundBorder ctg = (CompoundBorder) myGroupGroupBox.getBorder ();
      TitledBorder tg = (TitledBorder) ctg.getInsideBorder ();

      CompoundBorder cts = (CompoundBorder) mySerieGroupBox.getBorder ();
      TitledBorder ts = (TitledBorder) cts.getInsideBorder ();

      // Tables use "group by" and "columns"; Pie, Pie3D, Ring and Dialchart use "group by" and
      // "show values"; every other chart names the boxes after the X and Y axes.
      if (ReportConfig.getMajorType (reportType).equals (ReportConfig.ReportMajorType.TABLE))
      {
        tg.setTitle (BasePanel.getLangString("ChartDlgGroupBy"));
        ts.setTitle (BasePanel.getLangString("ChartDlgColumns"));
        myShowValueDetailsButton.setText (BasePanel.getLangString("ChartDlgShowValuesDetailTable"));
      }
      else
      {
        myShowValueDetailsButton.setText (BasePanel.getLangString("ChartDlgShowValuesDetail"));

        if ((reportType.equals ("Pie"))
            || (reportType.equals ("Pie3D"))
            || (reportType.equals ("Ring"))
            || (reportType.equals ("Dialchart")))
        {
          tg.setTitle (BasePanel.getLangString("ChartDlgGroupBy"));
          ts.setTitle (BasePanel.getLangString("ChartDlgShowValues"));
        }
        else
        {
          tg.setTitle (BasePanel.getLangString("ChartDlgGroupByXAxis"));
          ts.setTitle (BasePanel.getLangString("ChartDlgShowValuesYAxis"));
        }
      }
    }
    catch (Exception ex)
    {
      TRACER.log (ex);
    }

  }
}
